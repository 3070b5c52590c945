/*
 * Builds and runs one native SQL UNION over the tables of a compound resource's child entities,
 * one branch per child, and returns rows as ordered maps keyed by the compound aliases. get
 * normalizes restriction paths and decides which work the SQL can do (paging, ordering, nested
 * sort by subquery) and which must happen in memory (text filter, plural restrictions, some plural
 * sorts). It builds a UnionEntity per child with its joins, selections and restrictions, then
 * combines them in UnionSql. Plural attributes stay out of the union: after the main query,
 * addPluralAttributes runs a separate QueryExecutor per row and plural attribute, keyed by the
 * row's entity type and database id. count reuses get when in-memory work is needed and otherwise
 * builds the same entities for a count query.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.Table;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.PluralAttribute;
import jakarta.persistence.metamodel.SingularAttribute;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.jpa.metamodel.PluralAttributeImpl;
import org.eclipse.persistence.internal.jpa.metamodel.SingularAttributeImpl;
import org.eclipse.persistence.internal.sessions.ArrayRecord;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.ManyToManyMapping;
import org.eclipse.persistence.mappings.ManyToOneMapping;
import org.eclipse.persistence.mappings.OneToManyMapping;

import se.pelrabex.jpaqueryframework.ejb.restrictions.ComplexSecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.EmptySecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.PluralSecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestrictionFactory;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SimpleSecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.union.UnionEntity;
import se.pelrabex.jpaqueryframework.ejb.union.UnionJoin;
import se.pelrabex.jpaqueryframework.ejb.union.UnionOperator;
import se.pelrabex.jpaqueryframework.ejb.union.UnionRestriction;
import se.pelrabex.jpaqueryframework.ejb.union.UnionSelection;
import se.pelrabex.jpaqueryframework.ejb.union.UnionSelectionExpression;
import se.pelrabex.jpaqueryframework.ejb.union.UnionSql;

/**
 * An instance is bound to one EntityManager and one compound resource and keeps no other state
 * between calls.
 */
public class UnionQueryExecutor {

    /**
     * Internal output key holding each row's value for a dotted sort path; it is either selected
     * in SQL or filled in memory, and get strips it from every row it returns.
     */
    private static final String NESTED_SORT_VALUE_ALIAS = "__JPA_QUERY_SORT_VALUE";

    private final EntityManager em;
    /**
     * Its getChildResources maps each child SimpleApiResource to a map from compound alias to that
     * child's attribute path; almost every method below walks this map.
     */
    private final CompoundApiResource resource;

    public UnionQueryExecutor(EntityManager em, CompoundApiResource resource) {
        this.em = em;
        this.resource = resource;
    }

    /**
     * Returns one page of compound rows. startAt and maxResults select the page, sortBy is an
     * alias or a dotted path, the first sort restriction qualifies which plural entry a dotted
     * sort reads, and filter is free text matched against filterAttributes. Work that could change
     * which rows fall on a page forces the query to return every row, and the page is then cut in
     * memory.
     */
    List<LinkedHashMap<String, Object>> get(
            List<String> selectAttributes,
            List<String> filterAttributes,
            List<QueryRestriction<Object>> restrictions,
            List<QuerySortRestriction> sortRestrictions,
            SecurityRestriction securityRestriction,
            List<ResourceAttribute<?, ?>> joinAttributes,
            List<ResourceAttribute<?, ?>> securityJoinAttributes,
            int startAt,
            int maxResults,
            String sortBy,
            boolean ascending,
            String filter
    ) {
        // Paths are normalized before anything is classified, so the plural check,
        // filterOutPluralRestrictions and the per-child restrictions all see one form; a
        // restriction on city that only exists inside a plural addresses part becomes
        // addresses.city here.
        List<QueryRestriction<Object>> normalizedRestrictions = restrictions.stream()
                .map(this::normalizePluralRestrictionPath)
                .toList();

        // A dotted sortBy such as addresses.city is a nested sort; with a sort restriction it is a
        // plural nested sort, and only the first sort restriction is used to build the per-child
        // subquery expressions.
        boolean nestedSort = sortBy != null && sortBy.contains(".");
        boolean pluralNestedSort = nestedSort && !sortRestrictions.isEmpty();
        String nestedSortRoot = nestedSort ? sortBy.substring(0, sortBy.indexOf(".")) : null;
        Map<SimpleApiResource<?>, UnionSelectionExpression> databaseSortExpressions = pluralNestedSort
                ? qualifiedSortExpressions(sortBy, sortRestrictions.getFirst())
                : Collections.emptyMap();
        // qualifiedSortExpressions puts at most one entry per child, so equal sizes mean every
        // union branch can compute the sort value in SQL; with three children and two expressions
        // the sort falls back to memory.
        boolean databasePluralNestedSort = pluralNestedSort
                && databaseSortExpressions.size() == resource.getChildResources().size();
        boolean inMemoryPluralNestedSort = pluralNestedSort && !databasePluralNestedSort;

        // Aliases are brought to the resource's own casing because several later lookups in the
        // child maps use exact keys.
        List<String> selectAttributesCaseList = selectAttributes.stream()
                .map(resource::getAttributeWithCase).collect(Collectors.toList());
        List<String> filterAttributesCaseList = filterAttributes.stream()
                .map(resource::getAttributeWithCase)
                .toList();
        // A non-blank filter is matched in memory; the SQL then receives an empty filter.
        boolean useInMemoryFilter = !filter.isBlank();

        // Restrictions that cross a plural attribute are not put into the union SQL; they are
        // checked later on the fetched plural values.
        List<QueryRestriction<Object>> pluralRestrictions = normalizedRestrictions.stream()
                .filter(r -> pluralAttributeInPath(r.attribute()))
                .toList();

        // When rows can still be removed or reordered after the query, the database must return
        // all rows, because paging first would give short or misplaced pages, for example a page
        // of 10 from which the filter then drops 3.
        boolean useInMemoryPagination = useInMemoryFilter || !pluralRestrictions.isEmpty()
                || inMemoryPluralNestedSort;

        // Filter attributes are selected too, so the in-memory filter can read them. Duplicates
        // are skipped and the order is kept. The rows keep them until the filter has run.
        List<String> rootSelectAttributes = new ArrayList<>(selectAttributesCaseList);
        List<String> filterOnlyAttributes = new ArrayList<>();
        for (String filtered : filterAttributesCaseList) {
            if (!rootSelectAttributes.contains(filtered)) {
                rootSelectAttributes.add(filtered);
                filterOnlyAttributes.add(filtered);
            }
        }

        // An in-memory plural sort counts as plural because its sort values are fetched through
        // addPluralAttributes, which needs each row's entity type and database id.
        boolean hasPluralAttribute = hasAnyPluralAttribute(rootSelectAttributes) || inMemoryPluralNestedSort;
        // The database id column is needed to fetch plural children by parent id and to sort by
        // the resource id alias.
        boolean selectDbId = (sortBy != null && sortBy.equals(QueryExecutor.RESOURCE_ID_ALIAS))
                || hasPluralAttribute;
        // Plural aliases and plural restrictions are stripped from the union; plural values are
        // fetched per row afterwards.
        List<String> rootSelectAttributesWithoutPlural = filterOutPlural(rootSelectAttributes);
        List<QueryRestriction<Object>> rootRestrictions = filterOutPluralRestrictions(normalizedRestrictions);
        // The dotted sortBy reaches a child only for a database nested sort, and a child gets a
        // qualified subquery only if qualifiedSortExpressions built one for it; otherwise
        // createUnionEntity joins down the sort path itself.
        List<UnionEntity> unionEntities = resource.getChildResources().entrySet().stream()
                .map(childResource -> createUnionEntity(childResource.getKey(), childResource.getValue(),
                        rootSelectAttributesWithoutPlural, selectDbId, rootRestrictions,
                        securityRestriction,
                        joinAttributes, securityJoinAttributes,
                        nestedSort && !inMemoryPluralNestedSort ? sortBy : null,
                        databaseSortExpressions.get(childResource.getKey())))
                .toList();

        // Ordering column: the nested sort alias for a database nested sort, none for an in-memory
        // plural sort since those rows are sorted later, otherwise sortBy as given. The final
        // false asks for rows, not a count.
        UnionSql unionSql = createUnionSql(unionEntities, rootSelectAttributesWithoutPlural, rootRestrictions,
                useInMemoryFilter ? "" : filter,
                nestedSort && !inMemoryPluralNestedSort ? NESTED_SORT_VALUE_ALIAS
                        : (inMemoryPluralNestedSort ? null : sortBy),
                ascending, false);
        // The sort alias is registered after the regular aliases so the union output carries the
        // column the ordering names.
        if (nestedSort && !inMemoryPluralNestedSort) {
            unionSql.addSelectionAlias(NESTED_SORT_VALUE_ALIAS);
        }
        // UnionSql collects parameter values while it renders the SQL, so build must run before
        // setQueryParams binds them.
        Query query = em.createNativeQuery(unionSql.build());
        setQueryParams(query, unionSql);

        // With in-memory pagination the query starts at 0 with no effective limit, and startAt and
        // maxResults are applied only after filtering and sorting.
        query.setFirstResult(useInMemoryPagination ? 0 : startAt);
        query.setMaxResults(useInMemoryPagination ? Integer.MAX_VALUE : maxResults);
        // This EclipseLink hint makes each row a record readable by column alias, which
        // jpaRecordsToMaps relies on when it reads the results as ArrayRecord.
        query.setHint("eclipselink.result-type", "Map");

        // Rows carry the entity type and database id keys only when plural attributes follow,
        // since addPluralAttributes reads them to find the child and the parent id.
        List<LinkedHashMap<String, Object>> baseResultMap = jpaRecordsToMaps(query.getResultList(),
                rootSelectAttributesWithoutPlural, hasPluralAttribute);
        List<LinkedHashMap<String, Object>> finalResultMap;
        // addPluralAttributes builds new maps in rootSelectAttributes order, leaving out the
        // entity type and id keys and adding each plural attribute's fetched value.
        if (hasPluralAttribute) {
            finalResultMap = addPluralAttributes(baseResultMap, rootSelectAttributes, normalizedRestrictions);
        } else {
            finalResultMap = baseResultMap;
        }

        // Each row gets its sort value under the internal alias. If the sort root is not a
        // selected attribute it is fetched separately; sortRows still lines up with finalResultMap
        // by index because addPluralAttributes returns one map per input row in the same order.
        if (inMemoryPluralNestedSort) {
            String casedSortRoot = resource.getAttributeWithCase(nestedSortRoot);
            boolean sortRootAlreadySelected = selectAttributesCaseList.stream()
                    .anyMatch(attribute -> attribute.equalsIgnoreCase(casedSortRoot));
            List<LinkedHashMap<String, Object>> sortRows = sortRootAlreadySelected
                    ? finalResultMap
                    : addPluralAttributes(baseResultMap, List.of(casedSortRoot), Collections.emptyList());
            QuerySortRestriction qualifier = sortRestrictions.getFirst();
            for (int i = 0; i < finalResultMap.size(); i++) {
                finalResultMap.get(i).put(NESTED_SORT_VALUE_ALIAS,
                        nestedSortValue(sortRows.get(i), sortBy, qualifier));
            }
        }

        // The resource-level transformation runs before plural restrictions and the text filter,
        // so both operate on transformed rows.
        List<LinkedHashMap<String, Object>> transformedResult = resource.getResultTransformation()
                .map(transformation -> transformation.apply(
                        new ResultTransformContext(finalResultMap, selectAttributesCaseList, Optional.empty())))
                .orElse(finalResultMap);

        List<LinkedHashMap<String, Object>> filteredResult = transformedResult;
        // Plural restrictions are checked on rows that now hold the fetched plural values.
        if (!pluralRestrictions.isEmpty()) {
            filteredResult = inMemoryRestrictByPluralAttributes(filteredResult, pluralRestrictions);
        }

        // Database pagination: the query already returned exactly the page, so only the internal
        // keys are stripped from a copy of the list.
        if (!useInMemoryPagination) {
            List<LinkedHashMap<String, Object>> page = new ArrayList<>(filteredResult);
            if (nestedSort) {
                page.forEach(item -> item.remove(NESTED_SORT_VALUE_ALIAS));
            }
            page.forEach(item -> item.keySet().removeAll(filterOnlyAttributes));
            return page;
        }

        // Filter, then sort, then slice, so the page is cut from the final filtered ordering.
        if (useInMemoryFilter) {
            filteredResult = inMemoryFilter(filteredResult, filterAttributesCaseList, filter);
        }
        if (inMemoryPluralNestedSort) {
            filteredResult = sortByNestedAttribute(filteredResult, ascending);
        }

        // The bounds are clamped to the list: with 25 rows, startAt 20 and maxResults 10 give 20
        // to 25, and startAt 30 gives 25 to 25, an empty page.
        int from = Math.min(startAt, filteredResult.size());
        int to = Math.min(from + maxResults, filteredResult.size());
        List<LinkedHashMap<String, Object>> page = new ArrayList<>(filteredResult.subList(from, to));
        // The sort value and the filter-only columns are internal and are removed from every
        // returned row.
        page.forEach(item -> item.remove(NESTED_SORT_VALUE_ALIAS));
        page.forEach(item -> item.keySet().removeAll(filterOnlyAttributes));
        return page;
    }

    /**
     * Values are the Strings written by nestedSortValue; comparison ignores case and puts rows
     * without a value last. Reversing the whole comparator for descending also moves those rows
     * first.
     */
    private List<LinkedHashMap<String, Object>> sortByNestedAttribute(
            List<LinkedHashMap<String, Object>> result,
            boolean ascending) {
        Comparator<LinkedHashMap<String, Object>> comparator = Comparator.comparing(
                item -> (String) item.get(NESTED_SORT_VALUE_ALIAS),
                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)
        );
        if (!ascending) {
            comparator = comparator.reversed();
        }
        return result.stream().sorted(comparator).toList();
    }

    /**
     * Walks a dotted sort path through one row. The first segment is read ignoring case, the
     * qualifier values then pick one entry of that plural value, and each later segment descends
     * through a Map or Jackson node; any other value ends the walk with null. Example:
     * phones.number with qualifier home on {phones={home={number=123}}} gives "123".
     */
    private String nestedSortValue(Map<String, Object> item, String sortBy, QuerySortRestriction qualifier) {
        String[] sortParts = sortBy.split("\\.");
        Object value = caseInsensitiveValue(item, sortParts[0]);
        if (!qualifier.values().isEmpty()) {
            value = qualifiedPluralValue(value, qualifier.values());
        }
        for (int i = 1; i < sortParts.length && value != null; i++) {
            if (value instanceof Map<?, ?> map) {
                value = caseInsensitiveValue(map, sortParts[i]);
            } else if (isJacksonNode(value)) {
                value = jacksonFieldByCaseInsensitive(value, sortParts[i]);
            } else {
                value = null;
            }
        }
        return value == null ? null : asComparableString(value);
    }

    /**
     * Qualifier values are tried in order and the first whose key matches ignoring case wins: with
     * work and home and only a home entry, the home value is returned. A value that is neither a
     * Map nor a Jackson node gives null at once.
     */
    private Object qualifiedPluralValue(Object value, List<String> qualifierValues) {
        for (String qualifierValue : qualifierValues) {
            if (value instanceof Map<?, ?> pluralMap) {
                Object matchingValue = pluralMap.entrySet().stream()
                        .filter(entry -> String.valueOf(entry.getKey()).equalsIgnoreCase(qualifierValue))
                        .map(Map.Entry::getValue)
                        .findFirst()
                        .orElse(null);
                if (matchingValue != null) {
                    return matchingValue;
                }
            } else if (isJacksonNode(value)) {
                Object matchingValue = jacksonFieldByCaseInsensitive(value, qualifierValue);
                if (matchingValue != null) {
                    return matchingValue;
                }
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Children for which qualifiedSortExpression declines are simply absent from the map, which
     * get reads as the signal to sort in memory.
     */
    private Map<SimpleApiResource<?>, UnionSelectionExpression> qualifiedSortExpressions(
            String compoundSortPath,
            QuerySortRestriction qualifier) {
        Map<SimpleApiResource<?>, UnionSelectionExpression> expressions = new HashMap<>();
        for (Map.Entry<SimpleApiResource<?>, Map<String, String>> child : resource.getChildResources().entrySet()) {
            qualifiedSortExpression(child.getKey(), child.getValue(), compoundSortPath, qualifier)
                    .ifPresent(expression -> expressions.put(child.getKey(), expression));
        }
        return expressions;
    }

    /**
     * A SQL sort expression is built only in one shape: an IN qualifier with exactly one value,
     * both paths mapped into this child, a two-segment sort path (plural, then column), a
     * qualifier path starting at the same plural, and that plural mapped OneToMany. Every segment
     * between the plural and the qualifier's last segment must be a non-simple ManyToOne
     * association, and each becomes a join.
     */
    private Optional<UnionSelectionExpression> qualifiedSortExpression(
            SimpleApiResource<?> childResource,
            Map<String, String> selectionMap,
            String compoundSortPath,
            QuerySortRestriction qualifier) {
        if (qualifier.operator() != QueryOperator.IN || qualifier.values().size() != 1) {
            return Optional.empty();
        }
        Optional<String> childSortPath = mappedChildPathIfPresent(selectionMap, compoundSortPath);
        Optional<String> childQualifierPath = mappedChildPathIfPresent(selectionMap, qualifier.attributePath());
        if (childSortPath.isEmpty() || childQualifierPath.isEmpty()) {
            return Optional.empty();
        }

        ResourceSingleAttribute<?, ?> sortAttribute = childResource.getSingleAttribute(childSortPath.get());
        ResourceSingleAttribute<?, ?> qualifierAttribute = childResource.getSingleAttribute(childQualifierPath.get());
        List<String> sortPath = sortAttribute.getPath();
        List<String> qualifierPath = qualifierAttribute.getPath();
        if (sortPath.size() != 2 || qualifierPath.size() < 2
                || !sortPath.getFirst().equalsIgnoreCase(qualifierPath.getFirst())) {
            return Optional.empty();
        }

        ResourceAttribute<?, ?> pluralPathAttribute =
                childResource.getAttribute(List.of(sortPath.getFirst()));
        if (!(pluralPathAttribute instanceof ResourcePluralAttribute<?, ?>)
                || !(pluralPathAttribute.getAttribute() instanceof PluralAttributeImpl<?, ?, ?> pluralAttribute)
                || !(pluralAttribute.getMapping() instanceof OneToManyMapping pluralMapping)) {
            return Optional.empty();
        }

        // Only the first source key and first target foreign key column are used, so the subquery
        // correlates on one column pair.
        DatabaseField parentKey = (DatabaseField) pluralMapping.getSourceKeyFields().getFirst();
        DatabaseField pluralForeignKey = (DatabaseField) pluralMapping.getTargetForeignKeyFields().getFirst();
        String pluralTable = pluralForeignKey.getTableName();
        String sortColumn = columnNameFrom(sortAttribute);
        List<QualifiedSortJoin> qualifierJoins = new ArrayList<>();
        List<String> qualifierPrefix = new ArrayList<>();
        qualifierPrefix.add(qualifierPath.getFirst());
        // Indexes 1 to size minus 2 are the intermediate associations; the last segment is the
        // qualifier column. For a qualifier path phones.kind.code one join is added for
        // phones.kind, and code is read from the joined table.
        for (int i = 1; i < qualifierPath.size() - 1; i++) {
            qualifierPrefix.add(qualifierPath.get(i));
            ResourceAttribute<?, ?> association = childResource.getAttribute(new ArrayList<>(qualifierPrefix));
            if (!(association instanceof ResourceSingularAttribute<?, ?> singularAssociation)
                    || singularAssociation.isSimple()
                    || !(association.getAttribute() instanceof SingularAttributeImpl<?, ?> singularAttribute)
                    || !(singularAttribute.getMapping() instanceof ManyToOneMapping associationMapping)) {
                return Optional.empty();
            }
            // The association's first foreign key to primary key pair gives the join's source
            // column and the target table and column.
            Map.Entry<DatabaseField, DatabaseField> keyMapping =
                    associationMapping.getSourceToTargetKeyFields().entrySet().iterator().next();
            qualifierJoins.add(new QualifiedSortJoin(
                    keyMapping.getKey().getName(),
                    keyMapping.getValue().getTableName(),
                    keyMapping.getValue().getName()));
        }
        String qualifierColumn = columnNameFrom(qualifierAttribute);
        // The values are fixed here because the expression below is rendered later, after this
        // method has returned.
        List<String> qualifierValues = List.copyOf(qualifier.values());

        // The expression is a correlated scalar subquery, rendered with the branch's root alias
        // and a function that turns the qualifier value into a parameter placeholder. With plural
        // table PHONE, sort column NUMBER, foreign key PERSON_ID, parent key ID, qualifier column
        // KIND and no joins it reads (SELECT qs0.NUMBER FROM PHONE qs0 WHERE qs0.PERSON_ID =
        // root.ID AND qs0.KIND = placeholder).
        return Optional.of((rootAlias, parameterFor) -> {
            String pluralAlias = "qs0";
            String currentAlias = pluralAlias;
            StringBuilder expression = new StringBuilder("(SELECT ")
                    .append(pluralAlias).append('.').append(sortColumn)
                    .append(" FROM ").append(pluralTable).append(' ').append(pluralAlias);
            for (int i = 0; i < qualifierJoins.size(); i++) {
                QualifiedSortJoin join = qualifierJoins.get(i);
                // Each join gets the next alias qs1, qs2 and so on and chains from the previous
                // alias, so the qualifier condition lands on the last joined table.
                String nextAlias = "qs" + (i + 1);
                expression.append(" JOIN ").append(join.targetTable()).append(' ').append(nextAlias)
                        .append(" ON ").append(currentAlias).append('.').append(join.sourceColumn())
                        .append(" = ").append(nextAlias).append('.').append(join.targetColumn());
                currentAlias = nextAlias;
            }
            expression.append(" WHERE ").append(pluralAlias).append('.').append(pluralForeignKey.getName())
                    .append(" = ").append(rootAlias).append('.').append(parentKey.getName())
                    .append(" AND ").append(currentAlias).append('.').append(qualifierColumn)
                    .append(" = ").append(parameterFor.apply(qualifierValues.getFirst()));
            return expression.append(')').toString();
        });
    }

    /**
     * One step of the qualifier chain: the column on the previous alias, and the table and column
     * it joins to.
     */
    private record QualifiedSortJoin(String sourceColumn, String targetTable, String targetColumn) {
    }

    /**
     * Rewrites a restriction written against an attribute of a plural part so its path starts with
     * that plural's name: [city] becomes [addresses, city] when some child's plural addresses part
     * resolves city and no child has city at its first level. Empty paths, internal-prefix paths
     * and single-segment first-level attributes come back untouched. Children and attributes are
     * scanned in iteration order, and the first plural that resolves the path wins.
     */
    private QueryRestriction<Object> normalizePluralRestrictionPath(QueryRestriction<Object> restriction) {
        ResourceSingleAttribute<?, ?> restrictionAttribute = restriction.attribute();
        List<String> originalPath = restrictionAttribute.getPath();
        if (originalPath.isEmpty()) {
            return restriction;
        }

        boolean hasInternalPrefix = originalPath.getFirst().startsWith(QueryExecutor.NODE_PATH_PREFIX)
                || originalPath.getFirst().startsWith(QueryExecutor.SECURITY_PATH_PREFIX);
        if (hasInternalPrefix) {
            return restriction;
        }

        List<String> path = new ArrayList<>(restrictionAttribute.getPath());
        String firstPathPart = path.getFirst();

        // Root-level attributes of the child entities are left unchanged.
        if (path.size() == 1) {
            boolean isKnownFirstLevelAttribute = resource.getChildResources().keySet().stream()
                    .anyMatch(c -> c.hasFirstLevelAttribute(firstPathPart));
            if (isKnownFirstLevelAttribute) {
                return restriction;
            }
        }

        // If the first element already points to a plural attribute, keep it as is.
        for (SimpleApiResource<?> restrictionChild : resource.getChildResources().keySet()) {
            for (ResourceAttribute<?, ?> resourceAttribute : restrictionChild.getAllAttributes()) {
                if (!(resourceAttribute instanceof ResourcePluralAttribute<?, ?> pluralAttribute)) {
                    continue;
                }
                String pluralName = pluralAttribute.getName();
                // A path that already begins with the plural's name is returned as it is.
                if (pluralName.equalsIgnoreCase(firstPathPart)) {
                    // Already in the expected form.
                    if (path.equals(restrictionAttribute.getPath())) {
                        return restriction;
                    }
                    ResourceSingleAttribute<?, ?> normalizedAttribute =
                            (ResourceSingleAttribute<?, ?>) AttributeFactory.copy(restrictionAttribute);
                    normalizedAttribute.setPath(path);
                    return new QueryRestriction<>(normalizedAttribute, restriction.values(), restriction.operator());
                }

                // The whole path is tried inside the plural part; a RuntimeException from
                // getAttribute counts as not found, except that a single segment the part has at
                // its first level still counts.
                List<String> pluralInnerPath = new ArrayList<>(path);
                boolean existsInPluralPart;
                try {
                    pluralAttribute.getResourcePart().getAttribute(pluralInnerPath);
                    existsInPluralPart = true;
                } catch (RuntimeException ex) {
                    existsInPluralPart = pluralInnerPath.size() == 1
                            && pluralAttribute.getResourcePart()
                            .hasFirstLevelAttribute(pluralInnerPath.getFirst());
                }
                // The copy gets the plural name in front; values and operator are carried over
                // unchanged.
                if (existsInPluralPart) {
                    ResourceSingleAttribute<?, ?> normalizedAttribute =
                            (ResourceSingleAttribute<?, ?>) AttributeFactory.copy(restrictionAttribute);
                    List<String> normalizedPath = new ArrayList<>();
                    normalizedPath.add(pluralName);
                    normalizedPath.addAll(pluralInnerPath);
                    normalizedAttribute.setPath(normalizedPath);
                    return new QueryRestriction<>(normalizedAttribute, restriction.values(), restriction.operator());
                }
            }
        }

        return restriction;
    }

    /**
     * Counts compound rows. With a text filter or a plural restriction the count is only known
     * after in-memory work, so get runs over all rows without sorting and its list size is
     * returned; otherwise the same per-child entities are built, without database id or sort, and
     * UnionSql renders a count query.
     */
    long count(List<String> selectAttributes,
             List<String> filterAttributes,
             List<QueryRestriction<Object>> restrictions,
             SecurityRestriction securityRestriction,
             List<ResourceAttribute<?, ?>> joinAttributes,
             List<ResourceAttribute<?, ?>> securityJoinAttributes,
             String filter
    ) {
        List<QueryRestriction<Object>> normalizedRestrictions = restrictions.stream()
                .map(this::normalizePluralRestrictionPath)
                .toList();

        List<QueryRestriction<Object>> pluralRestrictions = normalizedRestrictions.stream()
                .filter(r -> pluralAttributeInPath(r.attribute()))
                .toList();

        List<String> selectAttributesCaseList = selectAttributes.stream()
                .map(resource::getAttributeWithCase).toList();
        List<String> filterAttributesCaseList = filterAttributes.stream()
                .map(resource::getAttributeWithCase).toList();
        boolean useInMemoryFilter = !filter.isBlank();
        boolean useInMemoryCount = useInMemoryFilter || !pluralRestrictions.isEmpty();

        if (useInMemoryCount) {
            return get(selectAttributes, filterAttributes, normalizedRestrictions, Collections.emptyList(),
                    securityRestriction, joinAttributes, securityJoinAttributes, 0,
                    Integer.MAX_VALUE, null, true, filter).size();
        }

        // Filter aliases are added as in get, so joins and selections are built the same way as
        // for the row query.
        List<String> rootSelectAttributes = new ArrayList<>(selectAttributesCaseList);
        for (String filtered : filterAttributesCaseList) {
            if (!rootSelectAttributes.contains(filtered)) {
                rootSelectAttributes.add(filtered);
            }
        }

        List<String> rootSelectAttributesWithoutPlural = filterOutPlural(rootSelectAttributes);
        List<QueryRestriction<Object>> rootRestrictions = filterOutPluralRestrictions(normalizedRestrictions);
        List<UnionEntity> unionEntities = resource.getChildResources().entrySet().stream()
                .map(childResource -> createUnionEntity(childResource.getKey(), childResource.getValue(),
                        rootSelectAttributesWithoutPlural, false, rootRestrictions, securityRestriction,
                        joinAttributes, securityJoinAttributes, null, null))
                .toList();
        UnionSql unionSql = createUnionSql(unionEntities, rootSelectAttributesWithoutPlural, rootRestrictions,
                filter, null, null, true);
        Query query = em.createNativeQuery(unionSql.build());
        setQueryParams(query, unionSql);
        // The native count comes back as whatever Number type the driver uses, so it is read
        // through Number.
        return ((Number) query.getSingleResult()).longValue();
    }

    /**
     * The filter becomes a LIKE-style pattern through QueryUtils.toAsteriskLikePattern, is
     * lowercased and turned into one anchored regex compiled once for all rows; a row stays if any
     * filter attribute's value matches.
     */
    private List<LinkedHashMap<String, Object>> inMemoryFilter(
            List<LinkedHashMap<String, Object>> result,
            List<String> filterAttributes,
            String filter) {
        Pattern likeRegex = likePatternToRegex(QueryUtils.toAsteriskLikePattern(filter, true).pattern().toLowerCase());
        return result.stream()
                .filter(item -> matchesAnyFilterAttribute(item, filterAttributes, likeRegex))
                .toList();
    }

    private boolean matchesAnyFilterAttribute(
            Map<String, Object> item,
            List<String> filterAttributes,
            Pattern likeRegex) {
        for (String filterAttribute : filterAttributes) {
            Object value = caseInsensitiveValue(item, filterAttribute);
            if (value != null && matchesAnyStringValue(value, likeRegex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strings are matched in lower case. Maps are searched through their values and iterables
     * through their elements, recursively, so a plural list of maps matches on any nested string.
     * Anything still unmatched, containers included, is tried once more as its whole
     * String.valueOf text, so the number 42 matches a pattern for 42.
     */
    private boolean matchesAnyStringValue(Object value, Pattern likeRegex) {
        if (value instanceof String s) {
            return likeRegex.matcher(s.toLowerCase()).matches();
        }
        if (value instanceof Map<?, ?> map) {
            for (Object nested : map.values()) {
                if (matchesAnyStringValue(nested, likeRegex)) {
                    return true;
                }
            }
        }
        if (value instanceof List<?> list) {
            for (Object nested : list) {
                if (matchesAnyStringValue(nested, likeRegex)) {
                    return true;
                }
            }
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object nested : iterable) {
                if (matchesAnyStringValue(nested, likeRegex)) {
                    return true;
                }
            }
        }
        return likeRegex.matcher(String.valueOf(value).toLowerCase()).matches();
    }

    /**
     * A row stays only if every plural restriction holds for it.
     */
    private List<LinkedHashMap<String, Object>> inMemoryRestrictByPluralAttributes(
            List<LinkedHashMap<String, Object>> result,
            List<QueryRestriction<Object>> pluralRestrictions
    ) {
        return result.stream()
                .filter(item -> pluralRestrictions.stream().allMatch(r -> matchesPluralRestriction(item, r)))
                .toList();
    }

    /**
     * The first path segment is read from the row and the rest through valuesAtPath. If nothing is
     * found along the path, the restriction values are searched as substrings of the root value's
     * text instead. NOT_IN inverts the outcome and every other operator is treated as a match
     * test, so a row without the plural key fails an IN restriction and passes NOT_IN.
     */
    private boolean matchesPluralRestriction(Map<String, Object> item, QueryRestriction<Object> restriction) {
        List<String> path = restriction.attribute().getPath();
        if (path.isEmpty()) {
            return true;
        }

        Object rootValue = caseInsensitiveValue(item, path.getFirst());
        List<Object> valuesAtPath = valuesAtPath(rootValue, path, 1);
        if (valuesAtPath.isEmpty()) {
            boolean serializedMatch = matchesRestrictionInSerializedValue(rootValue, restriction.values());
            return restriction.operator() == QueryOperator.NOT_IN ? !serializedMatch : serializedMatch;
        }

        boolean matches = valuesAtPath.stream()
                .anyMatch(candidate -> matchesRestrictionValue(candidate, restriction.values()));
        return restriction.operator() == QueryOperator.NOT_IN ? !matches : matches;
    }

    /**
     * A value with a wildcard becomes an anchored regex compared in lower case; one without is
     * compared with equalsIgnoreCase, so ABC12 matches abc12. One matching value is enough, and
     * null values are skipped, so a list holding only null never matches.
     */
    private boolean matchesRestrictionValue(Object candidate, List<Object> restrictionValues) {
        if (candidate == null) {
            return false;
        }

        String candidateString = asComparableString(candidate);

        for (Object value : restrictionValues) {
            if (value == null) {
                continue;
            }
            QueryUtils.AsteriskPattern pattern = QueryUtils.toAsteriskLikePattern(String.valueOf(value), false);
            if (pattern.hasWildcard()) {
                Pattern wildcardPattern = likePatternToRegex(pattern.pattern().toLowerCase());
                if (wildcardPattern.matcher(candidateString.toLowerCase()).matches()) {
                    return true;
                }
            } else if (candidateString.equalsIgnoreCase(String.valueOf(value))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fallback test on the lower-cased String.valueOf text of the root value. Each pattern is
     * padded with % at both ends so it matches anywhere in that text, so a pattern ab becomes
     * %ab%. Empty values are skipped because a bare %% would match any text.
     */
    private boolean matchesRestrictionInSerializedValue(Object value, List<Object> restrictionValues) {
        if (value == null) {
            return false;
        }
        String serialized = String.valueOf(value).toLowerCase();
        for (Object restrictionValue : restrictionValues) {
            if (restrictionValue == null) {
                continue;
            }
            String valueString = String.valueOf(restrictionValue).toLowerCase();
            if (valueString.isEmpty()) {
                continue;
            }
            QueryUtils.AsteriskPattern pattern = QueryUtils.toAsteriskLikePattern(valueString, true);
            String likePattern = pattern.pattern();
            if (!likePattern.startsWith("%")) {
                likePattern = "%" + likePattern;
            }
            if (!likePattern.endsWith("%")) {
                likePattern = likePattern + "%";
            }
            Pattern wildcardPattern = likePatternToRegex(likePattern);
            if (wildcardPattern.matcher(serialized).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every value reachable along path from index on, with keys compared ignoring case.
     * When a Map or Jackson node lacks the segment, all its children are searched at the same
     * index, so {home={number=1}, work={number=2}} gives [1, 2] for segment number. Iterables are
     * searched element by element at the same index, and a scalar reached before the path ends
     * gives nothing. The caller resolves index 0, so the walk starts at 1.
     */
    private List<Object> valuesAtPath(Object current, List<String> path, int index) {
        if (current == null) {
            return Collections.emptyList();
        }
        if (index >= path.size()) {
            return List.of(current);
        }

        String segment = path.get(index);
        List<Object> result = new ArrayList<>();

        if (current instanceof Map<?, ?> mapCurrent) {
            Object directValue = caseInsensitiveValue(mapCurrent, segment);
            if (directValue != null) {
                result.addAll(valuesAtPath(directValue, path, index + 1));
            } else {
                for (Object mapValue : mapCurrent.values()) {
                    result.addAll(valuesAtPath(mapValue, path, index));
                }
            }
            return result;
        }

        if (isJacksonNode(current)) {
            Object directValue = jacksonFieldByCaseInsensitive(current, segment);
            if (directValue != null) {
                result.addAll(valuesAtPath(directValue, path, index + 1));
            } else {
                for (Object child : jacksonChildren(current)) {
                    result.addAll(valuesAtPath(child, path, index));
                }
            }
            return result;
        }

        if (current instanceof Iterable<?> iterableCurrent) {
            for (Object iterableValue : iterableCurrent) {
                result.addAll(valuesAtPath(iterableValue, path, index));
            }
            return result;
        }

        return Collections.emptyList();
    }

    /**
     * null gives an empty string. A Jackson value node gives its asText through reflection, so a
     * text node reads abc rather than its quoted JSON form; other nodes, or a failed reflective
     * call, fall back to String.valueOf.
     */
    private String asComparableString(Object value) {
        if (value == null) {
            return "";
        }
        if (!isJacksonNode(value)) {
            return String.valueOf(value);
        }

        try {
            Method isValueNode = value.getClass().getMethod("isValueNode");
            if (Boolean.TRUE.equals(isValueNode.invoke(value))) {
                Method asText = value.getClass().getMethod("asText");
                Object text = asText.invoke(value);
                return text == null ? "" : String.valueOf(text);
            }
        } catch (ReflectiveOperationException ignored) {
            // Fallback to string conversion below.
        }

        return String.valueOf(value);
    }

    /**
     * Jackson is recognised by class name and used only through reflection, so no Jackson type
     * appears in this code.
     */
    private boolean isJacksonNode(Object value) {
        return value != null && value.getClass().getName().startsWith("com.fasterxml.jackson.databind.");
    }

    /**
     * Returns the first field whose name equals fieldName ignoring case, read through the node's
     * get(String). No such field, a fieldNames result that is not an Iterator, or a reflective
     * failure all give null.
     */
    private Object jacksonFieldByCaseInsensitive(Object node, String fieldName) {
        try {
            Method fieldNamesMethod = node.getClass().getMethod("fieldNames");
            Object iteratorObj = fieldNamesMethod.invoke(node);
            if (!(iteratorObj instanceof Iterator<?> iterator)) {
                return null;
            }
            while (iterator.hasNext()) {
                Object key = iterator.next();
                if (key instanceof String stringKey && stringKey.equalsIgnoreCase(fieldName)) {
                    Method getMethod = node.getClass().getMethod("get", String.class);
                    return getMethod.invoke(node, stringKey);
                }
            }
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
        return null;
    }

    /**
     * A Jackson node is Iterable, so its children are copied from its own iteration; a node that
     * is not Iterable, or throws while iterating, gives an empty list.
     */
    private List<Object> jacksonChildren(Object node) {
        try {
            if (node instanceof Iterable<?> iterable) {
                List<Object> children = new ArrayList<>();
                for (Object child : iterable) {
                    children.add(child);
                }
                return children;
            }
        } catch (RuntimeException ignored) {
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * Linear scan for the first String key equal ignoring case; non-String keys are skipped, and a
     * key mapped to null looks the same as a missing key.
     */
    private Object caseInsensitiveValue(Map<?, ?> map, String key) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() instanceof String entryKey && entryKey.equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Only % is a wildcard; the listed regex metacharacters are escaped and the result is
     * anchored, so the whole text must match. ab%.c becomes ^ab.*\.c$, which matches abXY.c but
     * not abXYzc. Characters not in the list, such as _, stay literal.
     */
    private Pattern likePatternToRegex(String likePattern) {
        StringBuilder regex = new StringBuilder("^");
        for (char c : likePattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if ("[](){}.*+?$^|#\\".indexOf(c) >= 0) {
                regex.append("\\").append(c);
            } else {
                regex.append(c);
            }
        }
        regex.append("$");
        return Pattern.compile(regex.toString());
    }

    /**
     * An alias is dropped when the first child that maps it, ignoring case, to an attribute it has
     * resolves that attribute to a non-single one or one under a plural path. Aliases that no
     * child maps to a known attribute are kept for the union.
     */
    private List<String> filterOutPlural(List<String> attributes) {
        return attributes.stream().filter(attribute -> {
            for (Map.Entry<SimpleApiResource<?>, Map<String, String>> childResource :
                    resource.getChildResources().entrySet()) {
                String childAttributeName = QueryUtils.valueByCaseInsensitive(childResource.getValue(), attribute);
                if (childAttributeName != null && childResource.getKey().hasAttribute(childAttributeName)) {
                    ResourceAttribute<?, ?> resourceAttribute = childResource.getKey()
                            .getAttribute(childAttributeName);
                    return resourceAttribute.isSingle()
                            && noPluralAttributeInPath(childResource.getKey(), resourceAttribute);
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * Keeps exactly the restrictions that get and count put into their plural restriction lists'
     * complement.
     */
    private List<QueryRestriction<Object>> filterOutPluralRestrictions(
            List<QueryRestriction<Object>> restrictAttributes) {
        return restrictAttributes.stream()
                .filter(r -> !pluralAttributeInPath(r.attribute()))
                .toList();
    }

    /**
     * Asks each child that has the attribute's path, as filterOutPlural does for selections. A
     * path that no child has, such as an internal or id path, counts as non-plural.
     */
    private boolean pluralAttributeInPath(ResourceAttribute<?, ?> resourceAttribute) {
        return resource.getChildResources().keySet().stream()
                .filter(childResource -> childResource.hasAttribute(resourceAttribute.getPathString()))
                .anyMatch(childResource -> !noPluralAttributeInPath(childResource, resourceAttribute));
    }

    /**
     * Unlike filterOutPlural this uses exact alias keys and checks only whether the mapped
     * attribute itself is plural, not whether it lies under a plural.
     */
    private boolean hasAnyPluralAttribute(List<String> resourceAttributes) {
        return resourceAttributes.stream()
                .anyMatch(attribute ->
                        resource.getChildResources().entrySet().stream()
                                .filter(child -> child.getValue().containsKey(attribute))
                                .map(child -> child.getKey()
                                        .getAttribute(child.getValue().get(attribute)))
                                .anyMatch(resourceAttribute -> resourceAttribute instanceof ResourcePluralAttribute<?, ?>)
                );
    }

    /**
     * Id attributes never count as plural. The path is walked prefix by prefix only when it has
     * more than one segment and no internal prefix, or when its first segment is a first-level
     * attribute; any prefix resolving to a plural gives false, so [addresses, city] with a plural
     * addresses fails on the first prefix. Every other path counts as non-plural.
     */
    private static boolean noPluralAttributeInPath(ApiResourceSnippet<?> apiResource,
                                            ResourceAttribute<?, ?> resourceAttribute) {
        if (QueryExecutor.isResourceIdAttribute(resourceAttribute.getName())) {
            return true;
        }
        List<String> attributePath = resourceAttribute.getPath();
        if ((!attributePath.getFirst().startsWith(QueryExecutor.NODE_PATH_PREFIX) && !attributePath.getFirst().startsWith(QueryExecutor.SECURITY_PATH_PREFIX)
                && attributePath.size() != 1) || apiResource.hasFirstLevelAttribute(attributePath.getFirst())) {
            List<String> pathSoFar = new ArrayList<>();
            for (String pathPart : attributePath) {
                pathSoFar.add(pathPart);
                ResourceAttribute<?, ?> attribute = apiResource.getAttribute(pathSoFar);
                if (isPluralAttribute(attribute)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Builds one child's join tree. Candidates come from selections and restrictions, through
     * joinsFrom, which also removes the aliases of non-simple joins from selectAttributes, plus
     * the explicit join attributes. Each is keyed by newJoinKey and nested under the join that its
     * parent key names, or kept at the top level. A parent must come earlier in the list than its
     * children for joinFrom to find it.
     */
    private List<UnionJoin> createJoins(Map<String, UnionJoin> joinMap,
                                List<ResourceAttribute<?, ?>> joinAttributes,
                                List<String> selectAttributes,
                                List<QueryRestriction<Object>> restrictions,
                                Class<?> resourceType) {
        List<UnionJoin> joins = new ArrayList<>();
        List<ResourceAttribute<?, ?>> allJoinAttributes = joinsFrom(selectAttributes, restrictions);
        allJoinAttributes.addAll(joinAttributes);

        for (ResourceAttribute<?, ?> joinAttribute : allJoinAttributes) {
            String newJoinKey = newJoinKey(joinAttribute);
            // A repeated key keeps the join first created, unless the new attribute belongs to
            // this child's own type; then the earlier join is dropped and rebuilt from the new
            // attribute.
            if (joinMap.containsKey(newJoinKey)) {
                if (!joinAttribute.getParentType().equals(resourceType)) {
                    continue;
                }
                joins.remove(joinMap.get(newJoinKey));
                joinMap.remove(newJoinKey);
            }
            UnionJoin newJoin = createJoin(joinAttribute, newJoinKey);
            joinMap.put(newJoinKey, newJoin);
            joinFrom(joinMap, joinAttribute.getPath()).ifPresentOrElse(parentJoin -> parentJoin.withSubJoin(newJoin),
                    () -> joins.add(newJoin));
        }
        return joins;
    }

    /**
     * A restriction whose parent path names an existing join becomes a join restriction on that
     * join's key and column with its value set; only NOT_IN changes the comparison operator. Moved
     * restrictions are removed from the caller's list so createUnionEntity does not add them again
     * as basic restrictions. The security restriction, if it yields anything, is appended last.
     */
    private List<UnionRestriction> findRestrictionsForJoinsAndSecurity(Map<String, UnionJoin> joinMap,
                                                                       List<QueryRestriction<Object>> restrictions,
                                                                       SecurityRestriction securityRestriction) {
        List<UnionRestriction> joinRestrictions = new ArrayList<>();
        List<QueryRestriction<Object>> restrictionsToRemove = new ArrayList<>();
        for (QueryRestriction<Object> restriction : restrictions) {
            ResourceSingleAttribute<?, ?> restrictionAttribute = restriction.attribute();
            Optional<String> restrictionFromKey = parentIdentity(restrictionAttribute.getPath());
            if (restrictionFromKey.isPresent() && joinMap.containsKey(restrictionFromKey.get())) {
                UnionRestriction joinRestriction = new UnionRestriction(restrictionFromKey.get(), "SHOULD_BE_REPLACED",
                        columnNameFrom(restrictionAttribute), new HashSet<>(restriction.values()));
                if (restriction.operator() == QueryOperator.NOT_IN) {
                    joinRestriction.withComparisonOperator(UnionOperator.NOT_IN);
                }
                joinRestrictions.add(joinRestriction);
                restrictionsToRemove.add(restriction);
            }
        }
        restrictionsFrom(joinMap, securityRestriction).ifPresent(joinRestrictions::add);
        restrictions.removeAll(restrictionsToRemove);
        return joinRestrictions;
    }

    /**
     * BooleanOperator has only AND and OR, so the exception is reached only by null.
     */
    private UnionOperator unionOperatorFrom(Predicate.BooleanOperator operator) {
        if (operator == Predicate.BooleanOperator.AND) {
            return UnionOperator.AND;
        } else if (operator == Predicate.BooleanOperator.OR) {
            return UnionOperator.OR;
        } else {
            throw new IllegalArgumentException("Invalid operator for security restriction: " + operator);
        }
    }

    /**
     * This works recursively. A complex restriction becomes a group of its children joined by AND
     * or OR, and children that are empty drop out, as does a group left without children. Simple
     * and plural restrictions filter one column by their values. Empty gives nothing, and any
     * other type throws.
     */
    private Optional<UnionRestriction> restrictionsFrom(Map<String, UnionJoin> joinMap,
                                                        SecurityRestriction securityRestriction) {
        if (securityRestriction instanceof ComplexSecurityRestriction(List<SecurityRestriction> securityRestrictions, Predicate.BooleanOperator operator)) {
            Set<UnionRestriction> childRestrictions = securityRestrictions.stream()
                    .map(restriction -> restrictionsFrom(joinMap, restriction))
                    .flatMap(Optional::stream)
                    .collect(Collectors.toSet());
            return childRestrictions.isEmpty() ? Optional.empty()
                    : Optional.of(new UnionRestriction(childRestrictions, unionOperatorFrom(operator)));
        } else if (securityRestriction instanceof SimpleSecurityRestriction(ResourceSingleAttribute<?, ?> attribute, Object value)) {
            // The join id is null when the attribute's parent path has no join in this child.
            return Optional.of(new UnionRestriction(
                    permanentJoinIdFrom(joinMap, attribute),
                    "SHOULD_BE_REPLACED",
                    columnNameFrom(attribute), Collections.singleton(value)));
        } else if (securityRestriction instanceof PluralSecurityRestriction(ResourceSingleAttribute<?, ?> attribute, List<Object> values)) {
            return Optional.of(new UnionRestriction(
                    permanentJoinIdFrom(joinMap, attribute),
                    "SHOULD_BE_REPLACED",
                    columnNameFrom(attribute), new HashSet<>(values)));
        } else if (securityRestriction instanceof EmptySecurityRestriction) {
            return Optional.empty();
        }
        throw new IllegalArgumentException("Invalid restriction: " + securityRestriction);
    }

    /**
     * Gives the attribute's parent join key when joinMap holds it, else null.
     */
    private String permanentJoinIdFrom(Map<String, UnionJoin> joinMap,
                                       ResourceSingleAttribute<?, ?> attribute) {
        Optional<String> restrictionFromKey = parentIdentity(attribute.getPath());
        String joinId = null;
        if (restrictionFromKey.isPresent() && joinMap.containsKey(restrictionFromKey.get())) {
            joinId = restrictionFromKey.get();
        }
        return joinId;
    }

    private UnionJoin createJoin(ResourceAttribute<?, ?> joinAttribute, String newJoinKey) {
        Map<String, UnionSelection> joinSelections = findSelectionsForJoin(joinAttribute);
        return createJoin(joinAttribute, newJoinKey, joinSelections);
    }

    /**
     * Turns a mapped association into a UnionJoin. A singular attribute must be mapped ManyToOne,
     * or the cast fails, and uses its first foreign key to primary key pair. A OneToMany joins its
     * source key to the target's foreign key. A ManyToMany becomes an unkeyed join into the
     * relation table with a keyed sub-join to the target table, both holding the same selections
     * map; joinFrom finds such a sub-join by its key.
     */
    private UnionJoin createJoin(ResourceAttribute<?, ?> joinAttribute, String newJoinKey,
                                 Map<String, UnionSelection> selections) {
        Attribute<?, ?> attribute = joinAttribute.getAttribute();
        UnionJoin join;
        if (attribute instanceof SingularAttributeImpl<?, ?> singularAttribute) {
            ManyToOneMapping dbMapping = (ManyToOneMapping) singularAttribute.getMapping();
            Map<DatabaseField, DatabaseField> foreignKeysToPrimaryKeys = dbMapping.getSourceToTargetKeyFields();
            Map.Entry<DatabaseField, DatabaseField> mappingField = foreignKeysToPrimaryKeys.entrySet().iterator().next();
            String joinTable = mappingField.getKey().getTableName();
            String joinColumn = mappingField.getKey().getName();
            String parentTable = mappingField.getValue().getTableName();
            String parentColumn = mappingField.getValue().getName();
            join = new UnionJoin(newJoinKey, joinTable, joinColumn, parentTable, parentColumn, selections);
        } else if (attribute instanceof PluralAttributeImpl<?, ?, ?> pluralAttribute) {
            DatabaseMapping dbMapping = pluralAttribute.getMapping();
            if (dbMapping instanceof OneToManyMapping mapping) {
                String sourceTable = mapping.getSourceKeyFields().getFirst().getTableName();
                String sourceColumn = mapping.getSourceKeyFields().getFirst().getName();
                String targetTable = mapping.getTargetForeignKeyFields().getFirst().getTableName();
                String targetColumn = mapping.getTargetForeignKeyFields().getFirst().getName();
                join = new UnionJoin(newJoinKey, sourceTable, sourceColumn, targetTable, targetColumn, selections);
            } else if (dbMapping instanceof ManyToManyMapping mapping) {
                String sourceTable = mapping.getSourceKeyFields().getFirst().getTableName();
                String sourceColumn = mapping.getSourceKeyFields().getFirst().getName();
                String relationTable = mapping.getSourceRelationKeyFields().getFirst().getTableName();
                String relationSourceColumn = mapping.getSourceRelationKeyFields().getFirst().getName();
                String relationKeyColumn = mapping.getTargetRelationKeyFields().getFirst().getName();
                String targetTable = mapping.getTargetKeyFields().getFirst().getTableName();
                String targetColumn = mapping.getTargetKeyFields().getFirst().getName();
                UnionJoin newJoin = new UnionJoin(null, sourceTable, sourceColumn, relationTable, relationSourceColumn, selections);
                UnionJoin subJoin = new UnionJoin(newJoinKey, relationTable, relationKeyColumn, targetTable, targetColumn, selections);
                newJoin.withSubJoin(subJoin);
                join = newJoin;
            } else {
                throw new IllegalArgumentException("Can't handle plural attribute during create joins: " + pluralAttribute.getName());
            }
        } else {
            throw new IllegalArgumentException("Can't handle attribute during create joins: " + joinAttribute.getName());
        }
        return join;
    }

    /**
     * Maps each sub-attribute name of the joined part to its column and Java type, with no
     * constant value. Every sub-attribute must be a ResourceSingleAttribute for the cast to hold;
     * a simple singular attribute has no part and gets no selections.
     */
    private Map<String, UnionSelection> findSelectionsForJoin(ResourceAttribute<?, ?> joinAttribute) {
        Map<String, UnionSelection> selections = new HashMap<>();
        List<ResourceAttribute<?, ?>> subAttributes = new ArrayList<>();
        if (joinAttribute instanceof ResourceSingularAttribute<?, ?> resourceSingularAttribute &&
                !resourceSingularAttribute.isSimple()) {
            subAttributes = resourceSingularAttribute.getResourcePart().get().getAllAttributes();
        } else if (joinAttribute instanceof ResourcePluralAttribute<?, ?> resourcePluralAttribute) {
            subAttributes  = resourcePluralAttribute.getResourcePart().getAllAttributes();
        }
        if (!subAttributes.isEmpty()) {
            for (ResourceAttribute<?, ?> subResourceAttribute : subAttributes) {
                selections.put(subResourceAttribute.getName(), new UnionSelection(columnNameFrom((
                        (ResourceSingleAttribute<?, ?>) subResourceAttribute)), null, subResourceAttribute.getAttribute().getJavaType()));
            }
        }
        return selections;
    }

    /**
     * Finds the join owning a path's parent key: the top-level entry if its id equals the key,
     * otherwise one of its direct sub-joins with that id, as built for a ManyToMany. A key missing
     * from joinMap, or a path without a parent, gives empty.
     */
    private Optional<UnionJoin> joinFrom(Map<String, UnionJoin> joinMap, List<String> path) {
        return parentIdentity(path).flatMap(parentId ->
                Optional.ofNullable(joinMap.get(parentId)).map(parentUnion -> {
                    if (parentUnion.getPermanentId().isPresent() && parentUnion.getPermanentId().get().equals(parentId)) {
                        return parentUnion;
                    }
                    return parentUnion.getSubJoins().stream()
                            .filter(subJoin -> subJoin.getPermanentId().isPresent() &&
                                    subJoin.getPermanentId().get().equals(parentId))
                            .findFirst()
                            .orElse(null);
                }));
    }

    /**
     * [author, name] gives author, [a, b, c] gives a.b, and a single [name] gives empty. A last
     * segment with the internal node prefix is itself a join key: alone it is returned, otherwise
     * the path's first segment is. An empty path throws from removeLast.
     */
    private Optional<String> parentIdentity(List<String> path) {
        List<String> pathCopy = new ArrayList<>(path);
        String lastPathPart = pathCopy.removeLast();
        String fromJoinKey;
        if (lastPathPart.startsWith(QueryExecutor.NODE_PATH_PREFIX)) {
            if (path.size() > 1) {
                fromJoinKey = path.getFirst();
            } else {
                fromJoinKey = lastPathPart;
            }
        } else {
            if (pathCopy.isEmpty()) {
                return Optional.empty();
            }
            fromJoinKey = String.join(".", pathCopy);
        }
        return Optional.of(fromJoinKey);
    }

    /**
     * For a one-segment internal path naming this child's plural parent relation, with the prefix
     * stripped and case ignored, builds a join attribute from that relation and the child's id,
     * keeping the internal name as its path, so restrictions on such paths get their join.
     * Anything else gives empty.
     */
    private Optional<ResourceAttribute<?, ?>> parentRelationJoinAttribute(SimpleApiResource<?> childResource,
                                                                          ResourceAttribute<?, ?> restrictionAttribute) {
        if (restrictionAttribute instanceof ResourceSingleAttribute<?, ?> singleAttribute) {
            List<String> path = singleAttribute.getPath();
            if (path.size() == 1 && path.getFirst().startsWith(QueryExecutor.NODE_PATH_PREFIX)) {
                Attribute<?, ?> parentRelationAttribute = childResource.getParentRelationAttribute();
                if (parentRelationAttribute instanceof PluralAttribute<?, ?, ?> pluralAttribute) {
                    String internalRelationName = path.getFirst().substring(QueryExecutor.NODE_PATH_PREFIX.length());
                    if (!pluralAttribute.getName().equalsIgnoreCase(internalRelationName)) {
                        return Optional.empty();
                    }
                    ResourceAttribute<?, ?> joinAttribute =
                            AttributeFactory.create(pluralAttribute, childResource.getIdAttribute().getAttribute())
                                    .withPath(List.of(path.getFirst()))
                                    .build();
                    return Optional.of(joinAttribute);
                }
            }
        }
        return Optional.empty();
    }


    /**
     * The last segment when it carries the internal node prefix, else the full dotted path such as
     * author.publisher; this agrees with parentIdentity, so a restriction on author.publisher.name
     * finds the key author.publisher.
     */
    private String newJoinKey(ResourceAttribute<?, ?> joinAttribute) {
        List<String> joinKeyPath = new ArrayList<>(joinAttribute.getPath());
        String lastPathPart = joinKeyPath.removeLast();
        String newJoinKey;
        if (lastPathPart.startsWith(QueryExecutor.NODE_PATH_PREFIX)) {
            newJoinKey = lastPathPart;
        } else {
            newJoinKey = joinAttribute.getPathString();
        }
        return newJoinKey;
    }

    /**
     * Only a non-simple singular attribute whose part has at least one attribute is joined; plural
     * attributes never pass.
     */
    static boolean isJoinAttribute(ResourceAttribute<?, ?> resourceAttribute) {
        return resourceAttribute instanceof ResourceSingularAttribute<?, ?> singularAttribute &&
                (!singularAttribute.isSimple() && !singularAttribute.getResourcePart().get().getAllAttributes().isEmpty());
    }

    static boolean isPluralAttribute(ResourceAttribute<?, ?> resourceAttribute) {
        return resourceAttribute instanceof ResourcePluralAttribute<?, ?>;
    }

    /**
     * For each row, the child is found by the entity type column matching the child's simple class
     * name, and no match throws. A new map holds only the requested aliases in order: single
     * values are copied when present, and each plural attribute is fetched by its own query keyed
     * by the row's database id, so n rows with one plural attribute cost n extra queries.
     * Restrictions whose first segment equals the plural's name exactly and go deeper are made
     * relative to the plural part by popping that segment.
     */
    private <T> List<LinkedHashMap<String, Object>> addPluralAttributes(List<LinkedHashMap<String, Object>> baseResultMap,
                                                                        List<String> selectAttributes,
                                                                        List<QueryRestriction<Object>> restrictions) {
        List<LinkedHashMap<String, Object>> result = new ArrayList<>();
        for (LinkedHashMap<String, Object> item : baseResultMap) {
            LinkedHashMap<String, Object> itemCopy = new LinkedHashMap<>();
            Object idValue = item.get(QueryExecutor.RESOURCE_ID_ALIAS);
            Object entityType = item.get(UnionEntity.UNION_ENTITY_TYPE_COLUMN);
            Map.Entry<SimpleApiResource<?>, Map<String, String>> child =
                    resource.getChildResources().entrySet().stream().filter(entry ->
                            entry.getKey().getResourceType().getSimpleName().equals(entityType)).findFirst().orElseThrow();
            SimpleApiResource<T> childResource = (SimpleApiResource<T>) child.getKey();
            Map<String, String> attributesMap = child.getValue();
            for (String selectAttributeString : selectAttributes) {
                if (!attributesMap.containsKey(selectAttributeString)) {
                    continue;
                }
                ResourceAttribute<?, ?> selectAttribute = childResource.getAttribute(attributesMap.get(selectAttributeString));
                if (selectAttribute instanceof ResourceSingleAttribute<?, ?>) {
                    if (item.containsKey(selectAttributeString)) {
                        itemCopy.put(selectAttributeString, item.get(selectAttributeString));
                    }
                } else if (selectAttribute instanceof ResourcePluralAttribute<?, ?> untypedPluralAttribute) {
                    ResourcePluralAttribute<T, ?> pluralAttribute = (ResourcePluralAttribute<T, ?>) untypedPluralAttribute;
                    List<ResourceAttribute<?, ?>> pluralSelectAttributes =
                            pluralAttribute.getResourcePart().getAllAttributes().stream()
                                    .map(this::pluralSelectionAttributesFrom)
                                    .flatMap(Collection::stream).collect(Collectors.toList());
                    List<QueryRestriction<Object>> pluralRestrictions = new ArrayList<>();
                    restrictions.forEach(restriction -> {
                        ResourceSingleAttribute<?, ?> restrictAttribute = restriction.attribute();
                        if (restrictAttribute.getPath().getFirst().equals(pluralAttribute.getName()) &&
                                restrictAttribute.getPath().size() > 1) {
                            ResourceAttribute<?, ?> attributeCopy = AttributeFactory.copy(restrictAttribute);
                            attributeCopy.popPath();
                            pluralRestrictions.add(new QueryRestriction<>((ResourceSingleAttribute<?, ?>) attributeCopy,
                                    restriction.values(), restriction.operator()));
                        }
                    });
                    // The parent id attribute comes from the JPA metamodel of the child's entity
                    // class; its value is the row's database id.
                    Object pluralResult = getPluralAttribute(pluralAttribute,
                            getIdAttribute(em.getMetamodel().entity(childResource.getResourceType())), idValue,
                            pluralSelectAttributes, pluralRestrictions);
                    itemCopy.put(pluralAttribute.getName(), pluralResult);
                }
            }
            result.add(itemCopy);
        }
        return result;
    }

    /**
     * Flattens a plural part's attributes into leaf attributes, descending into non-simple
     * singular parts and nested plurals. Each leaf is copied with its first path segment popped,
     * making its path relative to the plural part.
     */
    private List<ResourceAttribute<?, ?>> pluralSelectionAttributesFrom(ResourceAttribute<?, ?> resourceAttribute) {
        if (!resourceAttribute.isSimple() && resourceAttribute instanceof ResourceSingularAttribute<?, ?> singularAttribute) {
            return singularAttribute.getResourcePart().get().getAllAttributes().stream()
                    .map(this::pluralSelectionAttributesFrom)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        } else if (resourceAttribute instanceof ResourcePluralAttribute<?, ?> pluralAttribute) {
            return pluralAttribute.getResourcePart().getAllAttributes().stream()
                    .map(this::pluralSelectionAttributesFrom)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        } else {
            ResourceAttribute<?, ?> attributeCopy = AttributeFactory.copy(resourceAttribute);
            attributeCopy.popPath();
            return List.of(attributeCopy);
        }
    }

    /**
     * Runs a QueryExecutor over the plural part for one parent. A join back to the parent under
     * the internal parent key comes from the reverse association, singular or plural, and a
     * restriction on that key's id IN the parent id limits rows to this parent; restrictAttributes
     * is extended in place. There is no security restriction and no text filter, all rows are
     * read, sorted ascending by the part's default sort attribute or the id alias, and the part's
     * transformation is applied to the whole result.
     */
    private <P, T> Object getPluralAttribute(ResourcePluralAttribute<P, T> pluralAttribute,
                                             SingularAttribute<? super P, ?> parentIdAttribute,
                                             Object parentIdValue,
                                             List<ResourceAttribute<?, ?>> selections,
                                             List<QueryRestriction<Object>> restrictAttributes) {
        ApiResourcePart<T> resourcePart = pluralAttribute.getResourcePart();
        List<ResourceAttribute<?, ?>> joinAttributes = QueryExecutor.joinsFrom(resourcePart, selections,
                restrictAttributes, pluralAttribute.getName());
        String joinKey = QueryExecutor.NODE_PATH_PREFIX + QueryExecutor.PARENT_PATH_SUFFIX;
        Attribute<?, ?> reverseAssociation = pluralAttribute.getReverseAssociation();
        if (reverseAssociation instanceof SingularAttribute<?, ?> singularReverseAttribute) {
            joinAttributes.add(AttributeFactory.create(singularReverseAttribute)
                    .withPath(List.of(joinKey)).build());
        } else if (reverseAssociation instanceof PluralAttribute<?, ?, ?> pluralReverseAttribute) {
            joinAttributes.add(AttributeFactory.create(pluralReverseAttribute,
                            pluralAttribute.getPluralAttribute())
                    .withPath(List.of(joinKey)).build());
        }
        ResourceSingularAttribute<?, ?> parentIdResourceAttribute = AttributeFactory.create(parentIdAttribute)
                .withPath(List.of(joinKey, parentIdAttribute.getName()))
                .withName(QueryExecutor.getResourceIdAlias(parentIdAttribute.getName()))
                .build();
        restrictAttributes.add(new QueryRestriction<>(parentIdResourceAttribute, List.of(parentIdValue),
                QueryOperator.IN));
        QueryExecutor<T> queryExecutor = new QueryExecutor<>(em, resourcePart);
        Object pluralResult = queryExecutor.get(selections,
                Collections.emptyList(),
                restrictAttributes,
                Collections.emptyList(),
                SecurityRestrictionFactory.create().build(),
                joinAttributes,
                Collections.emptyList(),
                0,
                Integer.MAX_VALUE,
                sortByFrom(resourcePart.getDefaultSortAttribute()),
                true,
                "");
        if (pluralAttribute.getResultTransformation().isPresent()) {
            pluralResult = pluralAttribute.getResultTransformation().get().apply(pluralResult);
        }
        return pluralResult;
    }

    /**
     * Values pass through QueryExecutor.modifyDbValue and are kept only for aliases this row's
     * child maps, so a column another union branch supplies never becomes a key of this row. A
     * null is kept only if the attribute includes nulls; a constant replaces the read value,
     * otherwise the attribute's transformation, if any, is applied.
     */
    private LinkedHashMap<String, Object> jpaRecordToMap(ArrayRecord record, List<String> selectAttributes,
                                                         boolean hasPluralAttribute) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        String entityType = (String) record.get(UnionEntity.UNION_ENTITY_TYPE_COLUMN);
        if (hasPluralAttribute) {
            result.put(UnionEntity.UNION_ENTITY_TYPE_COLUMN, entityType);
            result.put(QueryExecutor.RESOURCE_ID_ALIAS, record.get(QueryExecutor.RESOURCE_ID_ALIAS));
        }
        Map.Entry<SimpleApiResource<?>, Map<String, String>> child = resource.getChildResources().entrySet()
                .stream().filter(entry ->
                        entry.getKey().getResourceType().getSimpleName().equals(entityType)).findFirst().orElseThrow();
        SimpleApiResource<?> childResource = child.getKey();
        Map<String, String> attributesMap = child.getValue();
        for (String attributeString : selectAttributes) {
            Object value = QueryExecutor.modifyDbValue(record.get(attributeString));
            if (attributesMap.containsKey(attributeString)) {
                ResourceAttribute<?, ?> attribute = childResource.getAttribute(attributesMap.get(attributeString));
                ResourceAttribute<?, ?> transformedAttribute = resolveUnionValueAttribute(attribute, attributeString);
                if (value != null || transformedAttribute.isNullIncluded()) {
                    transformedAttribute.getConstantValue().ifPresentOrElse(constantValue ->
                            result.put(attributeString, constantValue),
                            () -> result.put(attributeString, transformedAttribute.getResultTransformation()
                                    .map(transformation -> transformation.apply(value)).orElse(value))
                    );
                }
            }
        }
        return result;
    }

    /**
     * An alias naming a flattened sub-attribute of a non-simple singular attribute uses that
     * sub-attribute's constant, transformation and null rules; otherwise the attribute itself is
     * used.
     */
    private ResourceAttribute<?, ?> resolveUnionValueAttribute(ResourceAttribute<?, ?> attribute, String alias) {
        if (attribute instanceof ResourceSingularAttribute<?, ?> singularAttribute && !singularAttribute.isSimple()) {
            return singularAttribute.getResourcePart()
                    .map(ApiResourcePart::getAllFirstLevelAttributesWithFlattened)
                    .orElse(List.of())
                    .stream()
                    .filter(candidate -> candidate.getName().equalsIgnoreCase(alias))
                    .findFirst()
                    .orElse(attribute);
        }
        return attribute;
    }

    private List<LinkedHashMap<String, Object>> jpaRecordsToMaps(List<ArrayRecord> records,
                                                                 List<String> selectAttributes,
                                                                 boolean hasPluralAttribute) {
        return records.stream().map(record -> jpaRecordToMap(record, selectAttributes, hasPluralAttribute))
                .collect(Collectors.toList());
    }

    /**
     * getDeclaredId throws IllegalArgumentException when the id is inherited, and then the direct
     * supertype's declared id is used; only one supertype level is tried.
     */
    private static <T> SingularAttribute<? super T, ?> getIdAttribute(EntityType<T> entityType) {
        Class<?> idType = entityType.getIdType().getJavaType();
        try {
            return entityType.getDeclaredId(idType);
        } catch (IllegalArgumentException e) {
            return entityType.getSupertype().getDeclaredId(idType);
        }
    }

    /**
     * This removes names of non-simple joins from selectionAttributes, because their columns come
     * from the join's own selections.
     */
    private List<ResourceAttribute<?, ?>> joinsFrom(List<String> selectionAttributes,
                                                    List<QueryRestriction<Object>> restrictions) {
        List<ResourceAttribute<?, ?>> joins = new ArrayList<>();
        // Per child, the aliases it maps are expanded into join candidates and passed to
        // QueryExecutor.joinsFrom; selectionAttributes is the caller's list and is changed in
        // place.
        for (Map.Entry<SimpleApiResource<?>, Map<String, String>> childResource : resource.getChildResources().entrySet()) {
            SimpleApiResource<?> childApiResource = childResource.getKey();
            List<ResourceAttribute<?, ?>> attributesToCheck = new ArrayList<>();
            for (String attributeString : selectionAttributes) {
                if (childResource.getValue().containsKey(attributeString)) {
                    String childAlias = childResource.getValue().get(attributeString);
                    attributesToCheck.addAll(findPossibleJoinAttributesFrom(childApiResource.getAttribute(childAlias)));
                }
            }
            List<ResourceAttribute<?, ?>> childJoins = QueryExecutor.joinsFrom(childApiResource, attributesToCheck, "");
            joins.addAll(childJoins);
            for (ResourceAttribute<?, ?> join : childJoins) {
                if (!join.isSimple()) {
                    selectionAttributes.remove(QueryUtils.keyByCaseInsensitive(childResource.getValue(), join.getName()));
                }
            }
        }
        List<ResourceAttribute<?, ?>> attributesToCheck = new ArrayList<>();
        // Restriction attributes are expanded the same way, and each child may add a join for a
        // restriction on its internal parent relation.
        for (QueryRestriction<Object> restriction : restrictions) {
            ResourceAttribute<?, ?> restrictionAttribute = restriction.attribute();
            attributesToCheck.addAll(findPossibleJoinAttributesFrom(restrictionAttribute));
            resource.getChildResources().keySet().stream()
                    .map(childResource -> parentRelationJoinAttribute(childResource, restrictionAttribute))
                    .flatMap(Optional::stream)
                    .forEach(attributesToCheck::add);
        }
        // Each child walks the restriction paths it has, as for the selections, so that a
        // restriction below a join (author.name) gets that join too.
        List<ResourceAttribute<?, ?>> restrictionJoins = new ArrayList<>();
        for (SimpleApiResource<?> childResource : resource.getChildResources().keySet()) {
            restrictionJoins.addAll(QueryExecutor.joinsFrom(childResource, attributesToCheck.stream()
                    .filter(attribute -> childResource.hasAttribute(attribute.getPathString())).toList(), ""));
        }
        // Restriction attributes that are themselves join attributes are also added directly.
        restrictionJoins.addAll(joinsFrom(attributesToCheck));
        joins.addAll(restrictionJoins);
        restrictionJoins.removeIf(join -> !join.isSimple());
        return joins;
    }

    /**
     * A singular attribute is its own candidate, a cases attribute contributes its case keys and a
     * coalesce attribute its members; any other kind contributes nothing.
     */
    private List<ResourceAttribute<?, ?>> findPossibleJoinAttributesFrom(ResourceAttribute<?, ?> attribute) {
        List<ResourceAttribute<?, ?>> attributesToCheck = new ArrayList<>();
        if (attribute instanceof ResourceSingularAttribute<?, ?> singularAttribute) {
            attributesToCheck.add(singularAttribute);
        } else if (attribute instanceof ResourceCasesAttribute<?, ?> casesAttribute) {
            attributesToCheck.addAll(casesAttribute.getCases().keySet());
        } else if (attribute instanceof ResourceCoalesceAttribute<?, ?> coalesceAttribute) {
            attributesToCheck.addAll(coalesceAttribute.getAttributes());
        }
        return attributesToCheck;
    }

    private List<ResourceAttribute<?, ?>> joinsFrom(List<ResourceAttribute<?, ?>> resourceAttributes) {
        List<ResourceAttribute<?, ?>> joins = new ArrayList<>();
        for (ResourceAttribute<?, ?> resourceAttribute : resourceAttributes) {
            if (isJoinAttribute(resourceAttribute)) {
                joins.add(resourceAttribute);
            }
        }
        return joins;
    }

    /**
     * A missing sort becomes the resource id alias.
     */
    public static String sortByFrom(String sortByString) {
        return sortByString == null ? QueryExecutor.RESOURCE_ID_ALIAS : sortByString;
    }

    /**
     * Collects the lowercased filter, every child entity, every output alias in order, and a
     * HAVING restriction for each restriction on a constant attribute; non-constant restrictions
     * are handled per child in createUnionEntity.
     */
    private UnionSql createUnionSql(List<UnionEntity> unionEntities,
                                    List<String> selectAttributes,
                                    List<QueryRestriction<Object>> restrictions,
                                    String filter,
                                    String sortBy,
                                    Boolean ascending,
                                    boolean count) {
        UnionSql unionSql = new UnionSql(sortBy, ascending, filter.toLowerCase(), count);
        unionEntities.forEach(unionSql::addEntity);
        selectAttributes.forEach(unionSql::addSelectionAlias);
        restrictions.forEach(restriction -> {
            ResourceSingleAttribute<?, ?> restrictionResourceAttribute = restriction.attribute();
            List<Object> values = restriction.values();
            if (restrictionResourceAttribute instanceof ResourceConstantAttribute<?, ?> constantAttribute) {
                unionSql.addHavingRestriction(constantAttribute.getName(), values, restriction.operator());
            }
        });
        return unionSql;
    }

    private UnionEntity createUnionEntity(SimpleApiResource<?> childResource,
                                          Map<String, String> selectionMap,
                                          List<String> selectAttributes,
                                          boolean selectDbId,
                                          List<QueryRestriction<Object>> restrictions,
                                          SecurityRestriction securityRestriction,
                                          List<ResourceAttribute<?, ?>> joinAttributes,
                                          List<ResourceAttribute<?, ?>> securityJoinAttributes,
                                          String nestedSortBy,
                                          UnionSelectionExpression nestedSortExpression) {
        selectAttributes = new ArrayList<>(selectAttributes);
        restrictions = new ArrayList<>(restrictions);
        Class<?> resourceClass = childResource.getResourceType();
        String tableName;
        if (resourceClass.getAnnotation(Table.class) != null) {
            tableName = resourceClass.getAnnotation(Table.class).name();
        } else {
            tableName = resourceClass.getSuperclass().getAnnotation(Table.class).name();
        }
        UnionEntity entity;
        // The database id is selected beside the resource id only when get needs it for plural
        // fetches or id sorting.
        if (selectDbId) {
            SingularAttribute<?, ?> dbIdAttribute = getIdAttribute(em.getMetamodel().entity(resourceClass));
            entity = new UnionEntity(resourceClass.getSimpleName(), tableName,
                    columnNameFrom(childResource.getIdAttribute()), columnNameFrom(dbIdAttribute));
        } else {
            entity = new UnionEntity(resourceClass.getSimpleName(), tableName,
                    columnNameFrom(childResource.getIdAttribute()));
        }
        if (resourceClass.getAnnotation(DiscriminatorValue.class) != null) {
            String discriminatorValue = resourceClass.getAnnotation(DiscriminatorValue.class).value();
            String discriminatorColumn;
            if (resourceClass.getAnnotation(DiscriminatorColumn.class) != null) {
                discriminatorColumn = resourceClass.getAnnotation(DiscriminatorColumn.class).name();
            } else {
                discriminatorColumn = resourceClass.getSuperclass()
                        .getAnnotation(DiscriminatorColumn.class).name();
            }
            entity.addBasicRestriction(discriminatorColumn, discriminatorValue);
        }

        List<ResourceAttribute<?, ?>> joinAttributesList = new ArrayList<>(joinAttributes);
        joinAttributesList.addAll(securityJoinAttributes);
        ResourceSingleAttribute<?, ?> nestedSortAttribute = null;
        // Without a qualified expression, the dotted sort path is mapped into this child and any
        // joins it needs are added unless one with the same path string is already present.
        if (nestedSortBy != null && nestedSortExpression == null) {
            String childSortPath = mappedChildPath(selectionMap, nestedSortBy);
            nestedSortAttribute = childResource.getSingleAttribute(childSortPath);
            QueryExecutor.joinsFrom(childResource, List.of(nestedSortAttribute), "").stream()
                    .filter(attribute -> joinAttributesList.stream()
                            .noneMatch(existing -> existing.getPathString().equals(attribute.getPathString())))
                    .forEach(joinAttributesList::add);
        }

        Map<String, UnionJoin> joinMap = new HashMap<>();
        List<UnionJoin> joins = createJoins(joinMap, joinAttributesList, selectAttributes, restrictions,
                resourceClass);
        joins.forEach(entity::addJoin);
        // The sort value comes from the qualified subquery, or from the join that owns the sort
        // path, or straight from the root table when no join owns it.
        if (nestedSortExpression != null) {
            entity.addSelectionExpression(NESTED_SORT_VALUE_ALIAS, nestedSortExpression);
        } else if (nestedSortAttribute != null) {
            UnionSelection sortSelection = new UnionSelection(columnNameFrom(nestedSortAttribute), null,
                    nestedSortAttribute.getValueType());
            Optional<UnionJoin> sortJoin = joinFrom(joinMap, nestedSortAttribute.getPath());
            if (sortJoin.isPresent()) {
                sortJoin.get().getSelections().put(NESTED_SORT_VALUE_ALIAS, sortSelection);
            } else {
                entity.addSelection(NESTED_SORT_VALUE_ALIAS, columnNameFrom(nestedSortAttribute),
                        null, nestedSortAttribute.getValueType());
            }
        }

        // Each alias this child maps becomes a root selection unless the join owning its path
        // already selects a key equal to the alias ignoring case; constant attributes pass their
        // value as a string.
        selectAttributes.forEach(alias -> {
            if (QueryUtils.containsCaseInsensitive(selectionMap, alias)) {
                String attributeName = QueryUtils.valueByCaseInsensitive(selectionMap, alias);
                ResourceSingleAttribute<?, ?> resourceAttribute = childResource.getSingleAttribute(attributeName);
                boolean handledByJoin = joinFrom(joinMap, resourceAttribute.getPath())
                        .map(join -> join.getSelections().keySet().stream()
                                .anyMatch(key -> key.equalsIgnoreCase(alias)))
                        .orElse(false);
                if (handledByJoin) {
                    return;
                }
                String columnName = columnNameFrom(resourceAttribute);
                String value = resourceAttribute.getConstantValue().map(String::valueOf).orElse(null);
                entity.addSelection(alias, columnName, value, resourceAttribute.getValueType());
            }
        });

        // Runs after createJoins because it reads joinMap, and before the loop below because it
        // removes the restrictions it moves from the list.
        List<UnionRestriction> joinAndSecurityRestrictions = findRestrictionsForJoinsAndSecurity(joinMap, restrictions,
                securityRestriction);
        joinAndSecurityRestrictions.forEach(entity::addJoinOrSecurityRestriction);

        Attribute<?, ?> idAttribute = childResource.getIdAttribute().getAttribute();
        // Remaining restrictions become basic restrictions when they target the child's id or an
        // attribute the child has by name; those without a JPA attribute are skipped, and MAX_EQ
        // is passed with no values.
        for (QueryRestriction<Object> restriction : restrictions) {
            ResourceSingleAttribute<?, ?> restrictionResourceAttribute = restriction.attribute();
            List<Object> values = restriction.values();
            Attribute<?, ?> restrictionAttribute = restrictionResourceAttribute.getAttribute();
            if (restrictionAttribute == null) {
                continue;
            }
            if (restrictionAttribute.equals(idAttribute) ||
                    childResource.hasAttribute(restrictionResourceAttribute.getName())) {
                if (restriction.operator() == QueryOperator.MAX_EQ) {
                    entity.addBasicRestriction(columnNameFrom(restrictionResourceAttribute),
                            Collections.emptyList(), QueryOperator.MAX_EQ);
                } else {
                    entity.addBasicRestriction(columnNameFrom(restrictionResourceAttribute),
                            values, restriction.operator());
                }
            }
        }

        return entity;
    }

    /**
     * Throws NoSuchElementException when the child does not map the first segment.
     */
    private static String mappedChildPath(Map<String, String> mapping, String compoundPath) {
        return mappedChildPathIfPresent(mapping, compoundPath).orElseThrow();
    }

    /**
     * Only the first segment is looked up, ignoring case, and the rest is appended: phones.number
     * with phones mapped to phoneNumbers gives phoneNumbers.number.
     */
    private static Optional<String> mappedChildPathIfPresent(Map<String, String> mapping, String compoundPath) {
        String[] parts = compoundPath.split("\\.", 2);
        return mapping.entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase(parts[0]))
                .map(Map.Entry::getValue)
                .findFirst()
                .map(root -> parts.length == 1 ? root : root + "." + parts[1]);
    }

    /**
     * Constant attributes have no column and give null; otherwise a blank name throws, naming the
     * member and the entity.
     */
    private static String columnNameFrom(ResourceSingleAttribute<?, ?> resourceAttribute) {
        if (resourceAttribute instanceof ResourceConstantAttribute<?, ?>) {
            return null;
        }
        String columnName = columnNameFrom(resourceAttribute.getAttribute());
        if (columnName.isBlank()) {
            throw new RuntimeException("Can't find the column name of the member %s for the entity %s"
                    .formatted(resourceAttribute.getName(), resourceAttribute.getParentType().getSimpleName()));
        }
        return columnName;
    }

    private static String columnNameFrom(Attribute<?, ?> attribute) {
        String columnName = "";
        Member member = attribute.getJavaMember();
        if (member instanceof Field || member instanceof Method) {
            Column column = ((AnnotatedElement) member).getAnnotation(Column.class);
            if (column != null) {
                columnName = column.name();
            } else {
                columnName = ((SingularAttributeImpl<?, ?>) attribute).getMapping().getFields().getFirst().getName();
            }
        }
        return columnName;
    }

    /**
     * Binds each parameter UnionSql collected, keyed by position.
     */
    private void setQueryParams(Query query, UnionSql unionSql) {
        for (Map.Entry<Integer, Object> param : unionSql.getQueryParams().entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
    }
}
