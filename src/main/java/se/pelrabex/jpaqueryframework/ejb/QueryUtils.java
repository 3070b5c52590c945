/*
 * Static helpers for query handling: splitting restriction values, telling numeric types apart,
 * case-insensitive map lookups, copying multivalued maps, turning asterisk wildcards into LIKE
 * patterns, and finding the path restriction of a named tree node.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class QueryUtils {

	private static final Set<Class<?>> NUMBER_REFLECTED_PRIMITIVES = Set.of(
		byte.class, short.class, int.class, long.class, float.class, double.class);

	/**
	 * An empty value is kept as one empty string instead of being passed on, so an empty parameter
	 * still yields a value; others go through SimpleValidationStrategy.extractAttributesFrom and
	 * the results are flattened in order.
	 */
	static List<String> extractRestrictionValues(List<String> parameters) {
		return parameters.stream().flatMap(value -> {
			if (value.isEmpty())
				return Stream.of("");
			else
				return SimpleValidationStrategy.extractAttributesFrom(List.of(value)).stream();
		}).toList();
	}

	/**
	 * True for Number and any subclass of it, plus the six numeric primitives; char and boolean
	 * are not counted.
	 */
	public static boolean isReflectedAsNumber(Class<?> type) {
        return Number.class.isAssignableFrom(type) || NUMBER_REFLECTED_PRIMITIVES.contains(type);
    }

	/**
	 * Reverse lookup: returns the first key whose value equals the given one ignoring case, or
	 * null; with several matches the map's iteration order decides.
	 */
	public static String keyByCaseInsensitive(Map<String, String> map, String value) {
	    return map.entrySet()
	            .stream()
	            .filter(entry -> Objects.equals(entry.getValue().toLowerCase(), value.toLowerCase()))
	            .map(Map.Entry::getKey).findFirst().orElse(null);
	}

	public static String valueByCaseInsensitive(Map<String, String> map, String key) {
	    return map.entrySet()
	            .stream()
	            .filter(entry -> Objects.equals(entry.getKey().toLowerCase(), key.toLowerCase()))
	            .map(Map.Entry::getValue).findFirst().orElse(null);
	}

	public static boolean containsCaseInsensitive(Map<String, String> map, String key) {
	    return map.entrySet()
	        .stream()
	        .anyMatch(entry -> Objects.equals(entry.getKey().toLowerCase(), key.toLowerCase()));
	}

	/**
	 * Each key gets a new list holding the source values, so adding to or removing from the copy's
	 * lists leaves the source's lists as they are.
	 */
	public static <T, U> MultivaluedMap<T, U> copyMultiValuedMap(final MultivaluedMap<T, U> mapToCopy) {
		final MultivaluedMap<T, U> copy = new MultivaluedHashMap<T, U>();
		mapToCopy.forEach(copy::addAll);
		return copy;
	}

	public record AsteriskPattern(String pattern, boolean hasWildcard) {}

	/**
	 * Example: "a*b" gives "a%b" with hasWildcard true; "ab" with defaultContains gives "%ab%";
	 * "a\*" gives "a*" with no wildcard, so it too is wrapped when defaultContains is set. Literal
	 * % and _ are passed through unchanged.
	 */
	public static AsteriskPattern toAsteriskLikePattern(String input, boolean defaultContains) {
		boolean hasWildcard = false;
		StringBuilder patternBuilder = new StringBuilder();
		
		// Loop through the input string
		for (int i = 0; i < input.length(); i++) {
			char current = input.charAt(i);
			
			// Escape character
			if (current == '\\') {
				// Check if there is anything following the escape-char
				if (i+1 < input.length()) {
					// Skip current escape-char, append following char as-is
					patternBuilder.append(input.charAt(i+1));
					i++;
				} else {
					// No following char, just append as-is
					patternBuilder.append(current);
				}
			}
			// Wildcard
			else if (current == '*') {
				hasWildcard = true;
				patternBuilder.append('%');
			}
			// Alphanumeric or SQL wildcard or special char
			else {
				patternBuilder.append(current);
			}
		}
		String pattern = patternBuilder.toString();
		if (!hasWildcard && defaultContains) {
			pattern = "%" + pattern + "%";
		}
		
		return new AsteriskPattern(pattern, hasWildcard);
	}

	/**
	 * Takes the first restriction whose path begins with the node prefix plus the node name; empty
	 * paths are skipped first so getFirst cannot throw.
	 */
	public static Optional<QueryRestriction<String>> findPathRestriction(List<QueryRestriction<String>> pathRestrictions, String nodeName) {
        String nodeKey = QueryExecutor.NODE_PATH_PREFIX + nodeName;
        return pathRestrictions.stream()
                .filter(res -> !res.attribute().getPath().isEmpty())
                .filter(res -> nodeKey.equals(res.attribute().getPath().getFirst()))
                .findFirst();
    }

    public static Optional<String> findPathRestrictionValue(List<QueryRestriction<String>> pathRestrictions, String nodeName) {
        return findPathRestriction(pathRestrictions, nodeName)
                .filter(res -> !res.values().isEmpty())
                .map(res -> res.values().getFirst());
    }

}
