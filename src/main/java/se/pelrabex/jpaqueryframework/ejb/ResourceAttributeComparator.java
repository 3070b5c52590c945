/*
 * Orders resource attributes by where their lowercased path appears in a depth-first walk of a
 * resource's attributes, flattened ones included. The list is built once in the constructor and
 * compare looks up both paths in it.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ResourceAttributeComparator implements Comparator<ResourceAttribute<?, ?>>, Serializable {

	private final List<String> orderedPaths;

	public ResourceAttributeComparator(ApiResourceSnippet<?> apiResource) {
		orderedPaths = new ArrayList<>();
		addAttributes(apiResource);
	}

	private void addAttributes(ApiResourceSnippet<?> apiResource) {
		for (var attribute : apiResource.getAllAttributesWithFlattened()) {
			if (attribute instanceof ResourceSingleAttribute<?, ?> singleAttribute) {
				if (singleAttribute instanceof ResourceSingularAttribute<?, ?> singularAttribute
					&& !singularAttribute.isSimple()) {
					// A non-simple singular attribute is not listed itself; only the attributes of
					// its resource part are, and nothing when it has none.
					singularAttribute.getResourcePart().ifPresent(part -> addAttributes(part));
				} else {
					orderedPaths.add(attribute.getPathString().toLowerCase());
				}
			} else if (attribute instanceof ResourcePluralAttribute<?, ?> pluralAttribute){
				// A plural attribute is listed just before the attributes of its resource part.
				orderedPaths.add(pluralAttribute.getPathString().toLowerCase());
				addAttributes(pluralAttribute.getResourcePart());
			}
		}
	}

	@Override
	public int compare(final ResourceAttribute<?, ?> attribute1, final ResourceAttribute<?, ?> attribute2) {
		return Integer.compare(indexOf(attribute1), indexOf(attribute2));
	}

	/**
	 * Lookup ignores case; an unlisted path throws IllegalArgumentException, so sorting fails
	 * instead of placing it anywhere.
	 */
	private int indexOf(final ResourceAttribute<?, ?> attribute) {
		final var index = orderedPaths.indexOf(attribute.getPathString().toLowerCase());
		if (index == -1) {
			throw new IllegalArgumentException("Cannot sort by attribute with path '" + attribute.getPathString() + "' since it does not exist.");
		}
		return index;
	}
}
