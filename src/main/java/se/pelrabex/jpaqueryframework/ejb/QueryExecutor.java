/*
 * Builds and runs JPA Criteria queries for one API resource. get turns select, filter,
 * restriction, security and sort inputs into a tuple query and turns its rows into nested
 * LinkedHashMaps; count builds the same WHERE clause around COUNT(root). Joins are left joins kept
 * in joinMap under keys derived from attribute paths, and every path lookup goes through that map,
 * so createJoins must run before selections, predicates or ordering are built. Restrictions and
 * filters whose path crosses a plural attribute become correlated EXISTS subqueries. Selected
 * plural attributes are fetched row by row afterwards by a new QueryExecutor on the plural's
 * resource part, keyed by an id column that the main query selects under a RESOURCE_ID_ALIAS name.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Tuple;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.From;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Selection;
import jakarta.persistence.criteria.Subquery;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.PluralAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.ws.rs.BadRequestException;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.jpaqueryframework.ejb.restrictions.ComplexSecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.EmptySecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.PluralSecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestrictionFactory;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SimpleSecurityRestriction;

/**
 * T is the entity class at the root of the query; the snippet's resource type gives the Criteria
 * root.
 */
public class QueryExecutor<T> {

    /**
     * Prefix of synthetic id columns and map keys. Any name or path segment starting with it
     * counts as a resource id, so path walks skip it and addPluralAttributes strips such keys once
     * a plural has been attached.
     */
    public static final String RESOURCE_ID_ALIAS = "RESOURCE_ID_ALIAS";
    /**
     * Path segments starting with this name join nodes, not resource attributes. The root is
     * registered under this prefix plus the resource join name, and such a first segment is not
     * looked up in the snippet unless it is also a first-level attribute.
     */
    public static final String NODE_PATH_PREFIX = "NODE_";
    /**
     * Treated like NODE_PATH_PREFIX when deciding whether a path can be walked through the
     * snippet; paths starting with it skip plural detection and fail resource-part validation.
     */
    public static final String SECURITY_PATH_PREFIX = "SECURITY_";
    /**
     * Forms the join key NODE_PARENT, which nested plural queries use for the join back to the
     * owning entity.
     */
    public static final String PARENT_PATH_SUFFIX = "PARENT";
    /**
     * Used to build queries, to read the metamodel for id attributes, and handed to nested
     * executors for plural fetches.
     */
    private final EntityManager em;

    private final ApiResourceSnippet<T> resourceSnippet;
    private final CriteriaBuilder builder;

    /**
     * Reassigned by each get or count. createSubQuery correlates its MAX subquery with this field,
     * so it must hold the current query's root while predicates are built.
     */
    private Root<T> root;

    /**
     * Handed to every path-building helper together with joinMap.
     */
    private final Map<Attribute<?, ?>, Path<?>> pathCache = new HashMap<>();
    /**
     * Maps a join key to its From: NODE_<resource join name> for the root, a dotted attribute path
     * such as customer.address for ordinary joins, or a bare NODE_ segment for node joins.
     * fromFrom computes the same keys when resolving an attribute's parent.
     */
    private final Map<String, From<?, ?>> joinMap = new HashMap<>();

    /**
     * The CriteriaBuilder is taken once here and shared by every query this instance builds.
     */
    public QueryExecutor(EntityManager em, ApiResourceSnippet<T> resourceSnippet) {
        this.em = em;
        this.resourceSnippet = resourceSnippet;
        this.builder = em.getCriteriaBuilder();
    }

    /**
     * Builds the select query in a fixed order: root, sort attribute, joins, sort ON restrictions,
     * selections, predicates, ordering and paging, then plural fetches and the optional resource
     * transformation. filter must not be null, because isBlank is called on it. selectAttributes
     * must be mutable, because id attributes may be prepended to it. A null sortBy leaves the
     * query unordered.
     */
    List<LinkedHashMap<String, Object>> get(
            List<ResourceAttribute<?, ?>> selectAttributes, List<ResourceAttribute<?, ?>> filterAttributes,
            List<QueryRestriction<Object>> restrictions, List<QueryRestriction<Object>> sortRestrictions,
            SecurityRestriction securityRestrictions,
            List<ResourceAttribute<?, ?>> joinAttributes, List<ResourceAttribute<?, ?>> securityJoinAttributes,
            int startAt, int maxResults, String sortBy, boolean ascending, String filter) {
        /**
         * Create query and root
         */
        final CriteriaQuery<Tuple> criteriaQuery = builder.createTupleQuery();
        // The new root replaces any earlier one; createSubQuery reads this field.
        this.root = criteriaQuery.from(resourceSnippet.getResourceType());

        // Resolved before the joins, because a sort path through associations or plurals needs
        // joins of its own.
        final ResourceSingleAttribute<?, ?> sortByAttribute = sortBy == null ? null : sortByFrom(sortBy);
        
        // Copied so that the caller's join list is not extended by the security and sort joins.
        final List<ResourceAttribute<?, ?>> joinAttributesList = new ArrayList<>(joinAttributes);
        joinAttributesList.addAll(securityJoinAttributes);

        if (sortByAttribute != null) {
            // Adds the association and plural prefixes of the sort path, skipping any whose path
            // string is already listed. A repeat would add a second join, since createJoins joins
            // before it checks the key.
            sortJoinsFrom(sortByAttribute).stream()
                    .filter(attribute -> joinAttributesList.stream()
                            .noneMatch(existing -> existing.getPathString().equals(attribute.getPathString())))
                    .forEach(joinAttributesList::add);
        }

        // Must run before anything calls pathFrom, which resolves every attribute's From through
        // joinMap.
        createJoins(resourceSnippet, joinMap, root, joinAttributesList);
        // Needs the plural join created just above. It narrows that join's ON clause with
        // restrictions on the same plural, so ordering only sees matching elements.
        applySortRestrictions(criteriaQuery, sortRestrictions, sortByAttribute);

        // When any selected attribute is plural, directly or inside a non-simple singular, id
        // columns are prepended so that each row carries the key the per-row plural queries filter
        // on.
        boolean hasPluralAttribute = false;
        if (hasAnyPluralAttribute(selectAttributes)) {
            addIdAttributes(selectAttributes);
            hasPluralAttribute = true;
        }

        /**
         * Create selections
         */
        final List<ResourceAttribute<?, ?>> attributesForThisQuery = filterOutPlural(selectAttributes);
        final List<ResourceAttribute<?, ?>> filterAttributesForQuery = filterOutPlural(filterAttributes);
        final List<Selection<?>> selection = createSelection(attributesForThisQuery);
        // Each selection is aliased by its path string, which jpaTupleToMap uses to find the
        // attribute again.
        criteriaQuery.multiselect(selection);

        /**
         * Create predicates
         */
        final List<QueryRestriction<Object>> restrictionsForQuery = filterOutPluralRestrictions(restrictions);
        // Adds security and non-plural restrictions with an empty filter, so no LIKE terms are
        // added here. The filter is handled below so that root and plural matches can be ORed
        // together.
        final Set<Predicate> predicates = restrictionsToPredicates(
                criteriaQuery, this.root, joinMap, joinAttributesList, filterAttributesForQuery, restrictionsForQuery,
                securityRestrictions, "", true);
        // Adds one EXISTS per plural reached by a restriction, so a row qualifies when some
        // element meets all restrictions on that plural.
        predicates.addAll(pluralPredicates(criteriaQuery, this.root, filterAttributes, restrictions, "", false));

        // The free-text filter becomes one OR group of root-level LIKEs and plural EXISTS
        // subqueries, so a row matches if any searchable field does. The group is then ANDed with
        // the other predicates.
        if (!filter.isBlank()) {
            final Set<Predicate> allFilterPredicates = new HashSet<>(filterPredicatesForRoot(filterAttributesForQuery, filter));
            allFilterPredicates.addAll(pluralPredicates(criteriaQuery, root, filterAttributes, restrictions, filter, true));
            if (!allFilterPredicates.isEmpty()) {
                predicates.add(joinPredicates(allFilterPredicates, Predicate.BooleanOperator.OR));
            }
        }
        // Skipped when there are no predicates, which leaves the query unrestricted.
        if (!predicates.isEmpty()) {
            criteriaQuery.where(joinPredicates(predicates, Predicate.BooleanOperator.AND));
        }

        /**
         * Create order by
         */
        if (sortBy != null) {
            // createOrderBy receives the resolved attribute; when sortBy equals RESOURCE_ID_ALIAS,
            // that attribute is the entity id.
            criteriaQuery.orderBy(createOrderBy(ascending, sortByAttribute));
        }

        /**
         * Create query, map result and transform if required.
         */
        final TypedQuery<Tuple> query = em.createQuery(criteriaQuery);
        // startAt is the zero-based first row and maxResults the page size; nested plural queries
        // pass 0 and Integer.MAX_VALUE.
        query.setFirstResult(startAt)
                .setMaxResults(maxResults)
                .setHint("eclipselink.result-type", "Map"); // Base results
        // The attribute map is keyed by path string, matching the selection aliases. Two select
        // attributes with the same path string make Collectors.toMap throw IllegalStateException.
        final List<LinkedHashMap<String, Object>> baseResultMap = jpaTuplesToMaps(query.getResultStream(), singularAttributesMapFrom(attributesForThisQuery));
        final List<LinkedHashMap<String, Object>> finalResultMap;
        // Plural values are filled in per base row, using the root entity's id attribute together
        // with the id column prepended earlier.
        if(hasPluralAttribute){
            finalResultMap = addPluralAttributes(baseResultMap, getIdAttribute(root.getModel()), selectAttributes, restrictions);
        } else {
            finalResultMap = baseResultMap;
        }
        /**
         * Apply result transformation if required
         */
        final List<String> selectedAttributeNames = selectAttributes.stream()
                .filter(attribute -> !isResourceIdAttribute(attribute.getName()))
                .map(ResourceAttribute::getName)
                .distinct()
                .toList();
        // The resource-level transformation receives the whole list plus the selected names
        // without synthetic id names, and its result is cast back to the list type.
        return resourceSnippet.getResultTransformation()
                .map(transformation -> (List<LinkedHashMap<String, Object>>) transformation.apply(
                        new ResultTransformContext(finalResultMap, selectedAttributeNames, Optional.empty())))
                .orElse(finalResultMap);

    }    

    /**
     * Mirrors get's joins and WHERE clause but selects COUNT(root), with no sort joins, sort ON
     * restrictions, paging or plural fetches. filter must not be null.
     */
    long count(List<ResourceAttribute<?, ?>> selectAttributes, List<ResourceAttribute<?, ?>> filterAttributes,
            List<QueryRestriction<Object>> restrictions,
            SecurityRestriction securityRestrictions,
            List<ResourceAttribute<?, ?>> joinAttributes, List<ResourceAttribute<?, ?>> securityJoinAttributes,
            String filter) {
        final CriteriaQuery<Long> criteriaQuery = builder.createQuery(Long.class);
        this.root = criteriaQuery.from(resourceSnippet.getResourceType());
        
        final List<ResourceAttribute<?, ?>> joinAttributesList = new ArrayList<>(joinAttributes);
        joinAttributesList.addAll(securityJoinAttributes);

        createJoins(resourceSnippet, joinMap, this.root, joinAttributesList);

        criteriaQuery.select(builder.count(root));

        // Same split as in get: restrictions reachable without crossing a plural apply directly,
        // and the rest become EXISTS subqueries below.
        final List<QueryRestriction<Object>> restrictionsForQuery = filterOutPluralRestrictions(restrictions);
        final Set<Predicate> predicates = restrictionsToPredicates(
                criteriaQuery, this.root, joinMap, joinAttributesList,
                filterOutPlural(filterAttributes), restrictionsForQuery, securityRestrictions, "", true);
        predicates.addAll(pluralPredicates(criteriaQuery, this.root, filterAttributes, restrictions, "", false));

        // Same OR grouping of root LIKEs and plural EXISTS filters as in get.
        if (!filter.isBlank()) {
            final Set<Predicate> allFilterPredicates = new HashSet<>(
                    filterPredicatesForRoot(filterOutPlural(filterAttributes), filter));
            allFilterPredicates.addAll(pluralPredicates(criteriaQuery, this.root, filterAttributes, restrictions, filter, true));
            if (!allFilterPredicates.isEmpty()) {
                predicates.add(joinPredicates(allFilterPredicates, Predicate.BooleanOperator.OR));
            }
        }
        if (!predicates.isEmpty()) {
            criteriaQuery.where(joinPredicates(predicates, Predicate.BooleanOperator.AND));
        }
        return em.createQuery(criteriaQuery)
                .getSingleResult();
    }

    /**
     * Turns each select attribute into one aliased selection: a path for singular attributes, a
     * CASE or COALESCE expression, or a literal for constants. Any other kind, such as a plural
     * attribute, adds nothing. The aliases are path strings, so tuple elements can be mapped back.
     */
    @SuppressWarnings("unchecked")
    private List<Selection<?>> createSelection(List<ResourceAttribute<?, ?>> selectAttributes) {
        List<Selection<?>> selection = new ArrayList<>();
        for (ResourceAttribute<?, ?> selectAttribute : selectAttributes) {
            switch (selectAttribute) {
                case ResourceSingularAttribute<?,?> resourceSingularAttribute ->
                    selection.add(pathFrom(joinMap, pathCache, (ResourceSingularAttribute<?, Object>) resourceSingularAttribute, resourceJoinName(resourceSnippet))
                            .alias(resourceSingularAttribute.getPathString()));
                case ResourceCoalesceAttribute<?,?> resourceCoalesceAttribute ->
                    selection.add(createCoalesceExpression(builder, joinMap, pathCache, (ResourceCoalesceAttribute<?, Object>) resourceCoalesceAttribute)
                            .alias(resourceCoalesceAttribute.getPathString()));
                case ResourceCasesAttribute<?,?> resourceCasesAttribute ->
                    selection.add(createCaseExpression(builder, joinMap, pathCache, (ResourceCasesAttribute<?, Object>) resourceCasesAttribute)
                            .alias(resourceCasesAttribute.getPathString()));
                // orElseThrow throws NoSuchElementException for a constant attribute that has no
                // value.
                case ResourceConstantAttribute<?, ?> constantAttribute ->
                    selection.add(builder.literal(constantAttribute.getConstantValue().orElseThrow()).alias(constantAttribute.getPathString()));
                default -> {
                    // No-op
                }
            }
        }
        return selection;

    }

    /**
     * Keeps single attributes that can be read in this query. A singular attribute below a plural,
     * such as orders.total, is dropped and handled by the plural query.
     */
    private List<ResourceAttribute<?, ?>> filterOutPlural(List<ResourceAttribute<?, ?>> baseAttributes) {
        return baseAttributes.stream()
                .filter(attribute -> attribute.isSingle() && canBeFetchedInThisQuery(attribute))
                .collect(Collectors.toList());
    }

    /**
     * Restriction attributes are always single, so only the plural check is needed.
     */
    private List<QueryRestriction<Object>> filterOutPluralRestrictions(List<QueryRestriction<Object>> baseQueryRestrictions) {
        return baseQueryRestrictions.stream()
                .filter(r -> canBeFetchedInThisQuery(r.attribute()))
                .toList();
    }

    /**
     * Builds CASE WHEN ... THEN ... in getCases iteration order. Each entry tests its attribute
     * with IS NOT NULL, EQUALS or IN, and yields the attribute's constant if it has one, otherwise
     * the attribute's own value. For example, an EQUALS entry with value A and constant Active
     * gives WHEN path = A THEN Active. A condition type outside these three adds no WHEN.
     */
    private <T> CriteriaBuilder.Case<T> createCaseExpression(CriteriaBuilder builder,
            Map<String, From<?, ?>> joinMap, Map<Attribute<?, ?>, Path<?>> pathCache, ResourceCasesAttribute<?, T> resourceCasesAttribute) {
        final CriteriaBuilder.Case<T> selectCase = builder.selectCase();
        for (Map.Entry<ResourceSingularAttribute<?, T>, CaseWhenExpression> caseWhenEntry : resourceCasesAttribute.getCases().entrySet()) {
            final ResourceSingularAttribute<?, T> resourceAttribute = caseWhenEntry.getKey();
            final CaseWhenExpression caseWhenExpression = caseWhenEntry.getValue();
            final CaseWhenExpression.CaseWhenExpressionType caseWhenExpressionType = caseWhenExpression.getType();
            final Path<T> attributePath = pathFrom(joinMap, pathCache, resourceAttribute, resourceJoinName(resourceSnippet));
            if (caseWhenExpressionType.equals(CaseWhenExpression.CaseWhenExpressionType.IS_NOT_NULL)) {
                resourceAttribute.getConstantValue().ifPresentOrElse(constantValue ->
                        selectCase.when(builder.isNotNull(attributePath), constantValue),
                        () -> selectCase.when(builder.isNotNull(attributePath), attributePath));
            } else if (caseWhenExpressionType.equals(CaseWhenExpression.CaseWhenExpressionType.EQUALS)) {
                final Object equalValue = caseWhenExpression.getValue();
                resourceAttribute.getConstantValue().ifPresentOrElse(constantValue ->
                        selectCase.when(builder.equal(attributePath, equalValue), constantValue),
                        () -> selectCase.when(builder.equal(attributePath, equalValue), attributePath));
            } else if (caseWhenExpressionType.equals(CaseWhenExpression.CaseWhenExpressionType.IN)) {
                final List<Object> inValues = caseWhenExpression.getMultipleValues();
                resourceAttribute.getConstantValue().ifPresentOrElse(constantValue ->
                        selectCase.when(attributePath.in(inValues), constantValue),
                        () -> selectCase.when(attributePath.in(inValues), attributePath));
            }
        }
        // The optional else attribute yields ELSE the same way. Without one, the CASE gives null
        // when no WHEN matches.
        resourceCasesAttribute.getElse().ifPresent(elseResourceAttribute -> {
            final Path<T> elseAttributePath = pathFrom(joinMap, pathCache, elseResourceAttribute, resourceJoinName(resourceSnippet));
            elseResourceAttribute.getConstantValue().ifPresentOrElse(selectCase::otherwise, () -> selectCase.otherwise(elseAttributePath));
        });
        return selectCase;
    }

    /**
     * COALESCE over the member attributes in list order, so the first non-null member supplies the
     * value.
     */
    private <T> CriteriaBuilder.Coalesce<T> createCoalesceExpression(CriteriaBuilder builder,
            Map<String, From<?, ?>> joinMap, Map<Attribute<?, ?>, Path<?>> pathCache, ResourceCoalesceAttribute<?, T> resourceCoalesceAttribute) {
        final CriteriaBuilder.Coalesce<T> coalesceExpression = builder.coalesce();
        final String resourceJoinName = resourceJoinName(resourceSnippet);
        for (ResourceSingularAttribute<?, T> resourceSingularAttribute : resourceCoalesceAttribute.getAttributes()) {
            coalesceExpression.value(pathFrom(joinMap, pathCache, resourceSingularAttribute, resourceJoinName));
        }
        return coalesceExpression;
    }

    /**
     * Resolves an attribute to a Path on the From registered for its parent path. When no From
     * matches, a one-segment path falls back to the first From the map iterates to, as long as
     * joinMap has at most two entries; otherwise IllegalArgumentException is thrown. The attribute
     * is then read by name from that From.
     */
    @SuppressWarnings("unchecked")
    private static <T> Path<T> pathFrom(Map<String, From<?, ?>> joinMap, Map<Attribute<?, ?>, Path<?>> pathCache,
            ResourceSingularAttribute<?, T> resourceAttribute, String resourceName) {
        final SingularAttribute<?, ?> attribute = resourceAttribute.getSingularAttribute();
        From<?, ?> joinFrom = fromFrom(joinMap, resourceAttribute.getPath(), resourceName);
        if (joinFrom == null) {
            if (resourceAttribute.getPath().size() == 1 && joinMap.size() <= 2) {
                joinFrom = joinMap.values().iterator().next();
            } else {
                throw new IllegalArgumentException(
                        "Can't find a class to join attribute %s on."
                                .formatted(attribute.getName()));
            }
        }
        return (Path<T>) joinFrom.get(attribute.getName());
    }

    /**
     * Computes the joinMap key of an attribute's parent. A path ending in a NODE_ segment maps to
     * its first segment when it has more than one, otherwise to the root. Any other path joins its
     * segments before the last with dots, and a single segment maps to the root. Examples:
     * [customer, address, city] gives customer.address, [NODE_PARENT, id] gives NODE_PARENT, and
     * [name] gives NODE_<resource>. An empty path makes removeLast throw NoSuchElementException.
     */
    private static From<?, ?> fromFrom(Map<String, From<?, ?>> joinMap, List<String> paths, String resourceName) {
        List<String> mutablePaths = new ArrayList<>(paths);
        final var lastPath = mutablePaths.removeLast();
        String joinKey = NODE_PATH_PREFIX + resourceName;
        if (lastPath.startsWith(NODE_PATH_PREFIX)) {
            if (paths.size() > 1) {
                joinKey = paths.getFirst();
            }
        } else if (!mutablePaths.isEmpty()) {

            joinKey = String.join(".", mutablePaths);
        }
        return joinMap.get(joinKey);
    }

    /**
     * Recurses into the first-level attributes of non-simple singular attributes, so a plural
     * nested at any depth below associations counts. getResourcePart() must be present for such
     * attributes.
     */
    private static boolean hasAnyPluralAttribute(List<? extends ResourceAttribute<?, ?>> attributes) {
        return attributes.stream().anyMatch(resourceAttribute -> {
            if (resourceAttribute instanceof ResourcePluralAttribute) {
                return true;
            } else if (resourceAttribute instanceof ResourceSingularAttribute<?, ?> resourceSingularAttribute &&
                    !resourceSingularAttribute.isSimple()) {
                return hasAnyPluralAttribute(resourceSingularAttribute.getResourcePart().get().getAllFirstLevelAttributes());
            }
            return false;
        });
    }

    /**
     * Decides whether an attribute is a column of this query. Id attributes may cross one plural,
     * since their value is the key of a plural's owner. Other attributes pass at once when their
     * first segment is a NODE_ or SECURITY_ name, or the path has one segment, and that segment is
     * not a first-level attribute. Otherwise each prefix, including the full path, is looked up,
     * and any plural makes the answer false.
     */
    private boolean canBeFetchedInThisQuery(ResourceAttribute<?, ?> resourceAttribute) {
        if (isResourceIdAttribute(resourceAttribute)) {
            return countPluralAttributesInPath(resourceAttribute) <= 1;
        } else {
            final var paths = resourceAttribute.getPath();
            if ((paths.getFirst().startsWith(NODE_PATH_PREFIX) || paths.getFirst().startsWith(SECURITY_PATH_PREFIX) || paths.size() == 1)
                    && !resourceSnippet.hasFirstLevelAttribute(paths.getFirst())) {
                return true;
            } else {
                List<String> pathSoFar = new ArrayList<>();
                for (String path : paths) {
                    pathSoFar.add(path);
                    ResourceAttribute<?, ?> attribute = resourceSnippet.getAttribute(pathSoFar);
                    if (isPluralAttribute(attribute)) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * The same shortcut as canBeFetchedInThisQuery returns 0. Otherwise it counts plural prefixes,
     * skipping id segments: for [orders, RESOURCE_ID_ALIAS_x] with orders plural, only [orders] is
     * looked up and the result is 1.
     */
    private int countPluralAttributesInPath(ResourceAttribute<?, ?> resourceAttribute) {
        final var paths = resourceAttribute.getPath();
        if ((paths.getFirst().startsWith(NODE_PATH_PREFIX) || paths.getFirst().startsWith(SECURITY_PATH_PREFIX) || paths.size() == 1)
                && !resourceSnippet.hasFirstLevelAttribute(paths.getFirst())) {
            return 0;
        } else {
            List<String> pathSoFar = new ArrayList<>();
            int count = 0;
            for (String path : paths) {
                if (isResourceIdAttribute(path)) {
                    // Resource id attributes are skipped
                    continue;
                }
                pathSoFar.add(path);
                ResourceAttribute<?, ?> attribute = resourceSnippet.getAttribute(pathSoFar);
                if (isPluralAttribute(attribute)) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Registers the root, then left-joins each attribute by name from the From its parent path
     * resolves to. The join is stored under its path string or, if the last segment is a NODE_
     * name, under that segment. Parents must come before children: [customer] yields key customer
     * from the root, then [customer, address] finds customer and yields customer.address. A parent
     * missing from the map leaves joinFrom null.
     */
    private static void createJoins(ApiResourceSnippet<?> resourceSnippet, Map<String, From<?, ?>> joinMap, From<?, ?> root,
            List<ResourceAttribute<?, ?>> joinAttributes) {
        joinMap.put(NODE_PATH_PREFIX + resourceJoinName(resourceSnippet), root);
        for (ResourceAttribute<?, ?> joinAttribute : joinAttributes) {
            final Attribute<?, ?> attribute = joinAttribute.getAttribute();
            List<String> joinKeyPath = new ArrayList<>(joinAttribute.getPath());
            final var lastPath = joinKeyPath.removeLast();
            final String newJoinKey;
            if (lastPath.startsWith(NODE_PATH_PREFIX)) {
                newJoinKey = lastPath;
            } else {
                newJoinKey = joinAttribute.getPathString();
            }
            final From<?, ?> joinFrom = fromFrom(joinMap, joinAttribute.getPath(), resourceJoinName(resourceSnippet));
            final From<?, ?> newJoin = joinFrom.join(attribute.getName(), JoinType.LEFT);
            // The join is added to the query before this check, so a repeated key still adds a
            // join while the map keeps the first one.
            joinMap.computeIfAbsent(newJoinKey, ignored -> newJoin);
        }
    }

    /**
     * Builds EXISTS subqueries for restrictions and filter attributes whose path crosses a plural,
     * one per outermost plural. Restriction copies keep only the part after the plural, so
     * [orders, status] becomes [status] under orders. Filter copies keep their path and are
     * normalized in pluralExistsPredicate. With filterPredicatesOnly set, plurals without filter
     * attributes are skipped, so the result holds only filter matches, each still carrying that
     * plural's restrictions.
     */
    private Set<Predicate> pluralPredicates(CriteriaQuery<?> baseQuery, Root<T> root,
            List<ResourceAttribute<?, ?>> filterAttributes,
            List<QueryRestriction<Object>> restrictions,
            String filter,
            boolean filterPredicatesOnly) {
        Set<Predicate> predicates = new HashSet<>();
        Map<ResourcePluralAttribute<?, ?>, List<QueryRestriction<Object>>> pluralRestrictionsMap = new HashMap<>();
        for (QueryRestriction<Object> restrictionEntry : restrictions) {
            ResourceSingleAttribute<?, ?> attribute = restrictionEntry.attribute();
            ResourcePluralAttribute<?, ?> resourcePluralAttribute = findFirstPluralAttribute(attribute);
            if (resourcePluralAttribute == null) {
                continue;
            }
            attribute = (ResourceSingleAttribute<?, ?>) AttributeFactory.copy(attribute);
            popPathUntil(attribute, resourcePluralAttribute.getName());
            List<QueryRestriction<Object>> pluralRestrictions =
                    pluralRestrictionsMap.computeIfAbsent(resourcePluralAttribute, ignored -> new ArrayList<>());
            pluralRestrictions.add(new QueryRestriction<>(attribute, restrictionEntry.values(), restrictionEntry.operator()));
        }

        Map<ResourcePluralAttribute<?, ?>, List<ResourceSingularAttribute<?, ?>>> pluralFilterMap = new HashMap<>();
        // Filter attributes are gathered only for a non-blank filter, and only simple singular
        // ones, because LIKE needs a column.
        if (!filter.isBlank()) {
            for (ResourceAttribute<?, ?> filterAttribute : filterAttributes) {
                if (!(filterAttribute instanceof ResourceSingularAttribute<?, ?> singularAttribute) || !singularAttribute.isSimple()) {
                    continue;
                }
                ResourcePluralAttribute<?, ?> resourcePluralAttribute = findFirstPluralAttribute(filterAttribute);
                if (resourcePluralAttribute == null) {
                    continue;
                }
                ResourceSingularAttribute<?, ?> pluralAttributeCopy = (ResourceSingularAttribute<?, ?>) AttributeFactory.copy(singularAttribute);
                pluralFilterMap.computeIfAbsent(resourcePluralAttribute, ignored -> new ArrayList<>()).add(pluralAttributeCopy);
            }
        }

        Set<ResourcePluralAttribute<?, ?>> pluralAttributes = new HashSet<>();
        pluralAttributes.addAll(pluralRestrictionsMap.keySet());
        pluralAttributes.addAll(pluralFilterMap.keySet());

        for (ResourcePluralAttribute<?, ?> resourcePluralAttribute : pluralAttributes) {
            List<QueryRestriction<Object>> pluralRestrictions = pluralRestrictionsMap.getOrDefault(resourcePluralAttribute, Collections.emptyList());
            List<ResourceSingularAttribute<?, ?>> pluralFilterAttributes = pluralFilterMap.getOrDefault(resourcePluralAttribute, Collections.emptyList());
            if (filterPredicatesOnly && pluralFilterAttributes.isEmpty()) {
                continue;
            }
            Predicate existsPredicate = pluralExistsPredicate(baseQuery, root, resourcePluralAttribute, pluralRestrictions, pluralFilterAttributes, filter);
            if (existsPredicate != null) {
                predicates.add(existsPredicate);
            }
        }
        return predicates;
    }

    /**
     * Builds case-insensitive LIKE predicates for the free-text filter: the pattern is lowercased
     * and compared with lower(column). Only simple singular String attributes that cross no
     * plural, and CASE attributes whose value type is String, take part. A non-text column
     * therefore never matches the filter.
     */
    private Set<Predicate> filterPredicatesForRoot(List<ResourceAttribute<?, ?>> filterAttributes, String filter) {
        Set<Predicate> predicates = new HashSet<>();
        final var filterPatternString = QueryUtils.toAsteriskLikePattern(filter, true).pattern().toLowerCase();
        for (ResourceAttribute<?, ?> filterAttribute : filterAttributes) {
            if (filterAttribute instanceof ResourceSingularAttribute<?, ?> singularAttribute
                    && singularAttribute.isSimple()
                    && countPluralAttributesInPath(filterAttribute) == 0) {
                Path<?> attributePath = pathFrom(joinMap, pathCache, singularAttribute, resourceJoinName(resourceSnippet));
                if (attributePath.getJavaType().isInstance(filter)) {
                    @SuppressWarnings("unchecked")
                    Path<String> stringAttributePath = (Path<String>) attributePath;
                    predicates.add(builder.like(builder.lower(stringAttributePath), filterPatternString));
                }
            } else if (filterAttribute instanceof ResourceCasesAttribute<?, ?> resourceCasesAttribute
                    && resourceCasesAttribute.getValueType().isInstance(filter)) {
                CriteriaBuilder.Case<String> caseExpression = createCaseExpression(builder, joinMap, pathCache, (ResourceCasesAttribute<?, String>) resourceCasesAttribute);
                predicates.add(builder.like(builder.lower(caseExpression), filterPatternString));
            }
        }
        return predicates;
    }

    /**
     * Builds EXISTS (select 1 from <element> join <reverse association> where parent id = outer
     * root id and ...), so a root row matches when at least one element meets all restrictions
     * and, if given, one of the filter LIKEs. Returns null when there is neither a restriction nor
     * a usable filter attribute, or when a filter is given and none of the filter attributes is a
     * String, and callers then add nothing.
     */
    private Predicate pluralExistsPredicate(CriteriaQuery<?> baseQuery, Root<T> rootEntity, ResourcePluralAttribute<?, ?> resourcePluralAttribute,
            List<QueryRestriction<Object>> restrictions,
            List<ResourceSingularAttribute<?, ?>> filterAttributes,
            String filter) {
        // Filter attributes are copied, made relative to the plural's resource part, and kept only
        // if that part can resolve the path.
        final ApiResourceSnippet<?> resourcePart = resourcePluralAttribute.getResourcePart();
        final List<ResourceSingularAttribute<?, ?>> targetFilterAttributes = new ArrayList<>();
        for (ResourceSingularAttribute<?, ?> filterAttribute : filterAttributes) {
            ResourceSingularAttribute<?, ?> filterAttributeCopy = (ResourceSingularAttribute<?, ?>) AttributeFactory.copy(filterAttribute);
            normalizePluralPath(filterAttributeCopy, resourcePluralAttribute.getName());
            if (isValidResourcePartPath(resourcePart, filterAttributeCopy)) {
                targetFilterAttributes.add(filterAttributeCopy);
            }
        }
        if (restrictions.isEmpty() && targetFilterAttributes.isEmpty()) {
            return null;
        }

        // The subquery has its own root, join map and path map, so its joins never enter the outer
        // joinMap.
        final Subquery<Long> subquery = baseQuery.subquery(Long.class);
        final Root<?> subqueryRoot = subquery.from(resourcePart.getResourceType());
        final Map<String, From<?, ?>> subqueryJoinMap = new HashMap<>();
        final Map<Attribute<?, ?>, Path<?>> subqueryPathCache = new HashMap<>();

        // Joins needed by the filter attributes and restrictions, normalized like the filter
        // attributes and dropped when the resource part cannot resolve them.
        List<ResourceAttribute<?, ?>> joins = joinsFrom(
                resourcePart,
                new ArrayList<>(targetFilterAttributes),
                restrictions,
                "");
        final List<ResourceAttribute<?, ?>> normalizedJoins = new ArrayList<>();
        for (ResourceAttribute<?, ?> join : joins) {
            ResourceAttribute<?, ?> joinCopy = AttributeFactory.copy(join);
            normalizePluralPath(joinCopy, resourcePluralAttribute.getName());
            if (isValidResourcePartPath(resourcePart, joinCopy)) {
                normalizedJoins.add(joinCopy);
            }
        }
        joins = normalizedJoins;

        createJoins(resourcePart, subqueryJoinMap, subqueryRoot, joins);

        List<Predicate> predicates = new ArrayList<>();
        final SingularAttribute<? super T, ?> idAttribute = getIdAttribute(rootEntity.getModel());
        final Attribute<?, ?> reverseAttribute = resourcePluralAttribute.getReverseAssociation();
        // Correlation: the element joins back to its owner through the reverse association, and
        // the owner's id must equal the outer root's id, so the subquery only sees elements of the
        // current row.
        final From<?, ?> parentJoin = subqueryRoot.join(reverseAttribute.getName(), JoinType.LEFT);
        predicates.add(builder.equal(parentJoin.get(idAttribute.getName()), rootEntity.get(idAttribute.getName())));
        for (QueryRestriction<Object> restrictionEntry : restrictions) {
            ResourceSingleAttribute<?, ?> attribute = restrictionEntry.attribute();
            List<Object> values = restrictionEntry.values();
            // Only singular restriction attributes are applied; CASE, COALESCE and constant
            // restrictions on plural paths add nothing here.
            if (attribute instanceof ResourceSingularAttribute<?, ?> singularAttribute) {
                Expression<?> path = pathFrom(subqueryJoinMap, subqueryPathCache, singularAttribute, resourceJoinName(resourcePart));
                Predicate predicate = predicateFrom(builder, path, values, restrictionEntry.operator());
                predicates.add(predicate);
            }
        }

        // The filter LIKEs are ORed together and then ANDed with the restrictions, so a single
        // element has to satisfy both.
        if (!filter.isBlank() && !targetFilterAttributes.isEmpty()) {
            final Set<Predicate> filterPredicates = new HashSet<>();
            final var filterPatternString = QueryUtils.toAsteriskLikePattern(filter, true).pattern().toLowerCase();
            for (ResourceSingularAttribute<?, ?> filterAttribute : targetFilterAttributes) {
                Path<?> attributePath = pathFrom(subqueryJoinMap, subqueryPathCache, filterAttribute, resourceJoinName(resourcePart));
                if (attributePath.getJavaType().isInstance(filter)) {
                    @SuppressWarnings("unchecked")
                    Path<String> stringAttributePath = (Path<String>) attributePath;
                    filterPredicates.add(builder.like(builder.lower(stringAttributePath), filterPatternString));
                }
            }
            if (filterPredicates.isEmpty()) {
                return null;
            }
            predicates.add(joinPredicates(filterPredicates, Predicate.BooleanOperator.OR));
        }

        if (predicates.isEmpty()) {
            return null;
        }

        subquery.select(builder.literal(1L))
                .where(joinPredicates(new HashSet<>(predicates), Predicate.BooleanOperator.AND));
        return builder.exists(subquery);
    }

    /**
     * Returns the outermost plural on the path, skipping id segments. Returns null when the path
     * reaches no plural or takes the NODE_/SECURITY_/single-segment shortcut. For [orders, lines,
     * sku] with both orders and lines plural, it returns orders.
     */
    private ResourcePluralAttribute<?, ?> findFirstPluralAttribute(ResourceAttribute<?, ?> resourceAttribute) {
        final var paths = resourceAttribute.getPath();
        if ((paths.getFirst().startsWith(NODE_PATH_PREFIX) || paths.getFirst().startsWith(SECURITY_PATH_PREFIX) || paths.size() == 1)
                && !resourceSnippet.hasFirstLevelAttribute(paths.getFirst())) {
            return null;
        } else {
            List<String> pathSoFar = new ArrayList<>();
            for (String path : paths) {
                if (isResourceIdAttribute(path)) {
                    // Resource id attributes are skipped
                    continue;
                }
                pathSoFar.add(path);
                ResourceAttribute<?, ?> attribute = resourceSnippet.getAttribute(pathSoFar);
                if (isPluralAttribute(attribute)) {
                    return (ResourcePluralAttribute<?, ?>) attribute;
                }
            }
            return null;
        }
    }

    /**
     * A path is usable in a plural subquery only if it is non-empty, does not start with a node or
     * security segment, and resolves in the resource part; a failed resolution shows up as
     * BadRequestException.
     */
    private static boolean isValidResourcePartPath(ApiResourceSnippet<?> resourcePart, ResourceAttribute<?, ?> attribute) {
        final List<String> paths = attribute.getPath();
        if (paths.isEmpty()) {
            return false;
        }
        if (paths.getFirst().startsWith(NODE_PATH_PREFIX) || paths.getFirst().startsWith(SECURITY_PATH_PREFIX)) {
            return false;
        }
        try {
            resourcePart.getAttribute(paths);
            return true;
        } catch (BadRequestException e) {
            return false;
        }
    }

    /**
     * Drops a leading segment equal to the plural's name, turning [orders, status] into [status];
     * other paths are left as they are.
     */
    private static void normalizePluralPath(ResourceAttribute<?, ?> attribute, String pluralName) {
        if (!attribute.getPath().isEmpty() && attribute.getPath().getFirst().equals(pluralName)) {
            attribute.popPath();
        }
    }

    /**
     * Name used in the root's NODE_ key; it falls back to the entity's simple class name when the
     * snippet's name is null or blank.
     */
    private static String resourceJoinName(ApiResourceSnippet<?> resourceSnippet) {
        String name = resourceSnippet.getName();
        if (name == null || name.isBlank()) {
            return resourceSnippet.getResourceType().getSimpleName();
        }
        return name;
    }

    /**
     * Non-simple singular attributes are associations that need a join rather than a column.
     */
    static boolean isJoinAttribute(ResourceAttribute<?, ?> attribute) {
        return attribute instanceof ResourceSingularAttribute<?, ?> singularAttribute && !singularAttribute.isSimple();
    }

    static boolean isPluralAttribute(ResourceAttribute<?, ?> attribute) {
        return attribute instanceof ResourcePluralAttribute;
    }

    /**
     * Converts a security restriction tree into a predicate. Complex nodes combine their
     * children's non-null predicates with their operator, and an empty child set becomes an
     * always-true conjunction. Simple and plural restrictions become IN tests. An empty
     * restriction yields null, so no security predicate is added, and a null restriction throws
     * IllegalArgumentException.
     */
    private Predicate restrictionToPredicate(SecurityRestriction restriction, Map<String, From<?, ?>> joinMap) {
        switch (restriction) {
            case ComplexSecurityRestriction(List<SecurityRestriction> securityRestrictions, Predicate.BooleanOperator operator) -> {
                Set<Predicate> predicates = securityRestrictions.stream()
                    .map(securityRestriction -> restrictionToPredicate(securityRestriction, joinMap))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
                return joinPredicates(predicates, operator);
            }
            case SimpleSecurityRestriction(ResourceSingleAttribute<?, ?> attribute, Object value) -> {
                return restrictionToPredicate(attribute, Collections.singletonList(value), joinMap);
            }
            case PluralSecurityRestriction(ResourceSingleAttribute<?, ?> attribute, List<Object> values) -> {
                return restrictionToPredicate(attribute, values, joinMap);
            }
            case EmptySecurityRestriction ignored -> {
                return null;
            }
            case null, default -> throw new IllegalArgumentException("Invalid restriction: " + restriction);
        }
    }

    /**
     * Singular attributes are tested with IN against the values. A Boolean constant attribute
     * gives a predicate independent of the row: an empty conjunction (always true) for true, an
     * empty disjunction (always false) for false. A non-Boolean constant throws
     * IllegalStateException.
     */
    private Predicate restrictionToPredicate(ResourceSingleAttribute<?, ?> attribute, List<Object> values,
            Map<String, From<?, ?>> joinMap) {
        if (attribute instanceof ResourceSingularAttribute<?, ?> singularAttribute) {
            final Path<?> path = pathFrom(joinMap, pathCache, singularAttribute, resourceJoinName(resourceSnippet));
            return predicateFrom(builder, path, values, QueryOperator.IN);
        } else if (attribute instanceof ResourceConstantAttribute<?, ?> constantAttribute) {
            if(!constantAttribute.getValueType().equals(Boolean.class)){
                throw new IllegalStateException("Constant attribute '" + constantAttribute.getName() + "' is not of type Boolean");
            }
            Boolean constantValue = constantAttribute.getConstantValue().map(v -> (Boolean) v).orElseThrow();
            if(constantValue){
                return builder.and();
            } else {
                return builder.or();
            }
        }
        throw new IllegalStateException("Unreachable");
    }

    /**
     * Collects the security predicate, one predicate per restriction and, for a non-blank filter,
     * an OR group of LIKEs. A MAX_EQ restriction on a numeric singular attribute compares the
     * column with a correlated MAX subquery when allowAggregateSubqueries is set. createSubQuery
     * passes false, so that subquery does not nest another. Any other attribute type throws
     * RuntimeException.
     */
    private Set<Predicate> restrictionsToPredicates(CriteriaQuery<?> baseQuery, Root<T> root, Map<String, From<?, ?>> joinMap,
            List<ResourceAttribute<?, ?>> joinAttributes, List<ResourceAttribute<?, ?>> filterAttributes, List<QueryRestriction<Object>> restrictions,
            SecurityRestriction securityRestrictions, String filter,
            boolean allowAggregateSubqueries) {
        final Set<Predicate> predicates = new HashSet<>();
        final Predicate securityPredicate = restrictionToPredicate(securityRestrictions, joinMap);
        if(securityPredicate != null){
            predicates.add(securityPredicate);
        }
        for (QueryRestriction<Object> restriction : restrictions) {
            ResourceSingleAttribute<?, ?> attribute = restriction.attribute();
            List<Object> values = restriction.values();
            QueryOperator operator = restriction.operator();
            Predicate predicate = switch (attribute) {
                // CASE and COALESCE restrictions compare the whole expression; predicateFrom picks
                // string or plain comparison from the expression's Java type.
                case ResourceCasesAttribute<?, ?> resourceCasesAttribute ->
                    predicateFrom(builder, (Expression<?>) createCaseExpression(builder, joinMap, pathCache, (ResourceCasesAttribute<?, String>) resourceCasesAttribute)
                            .alias(resourceCasesAttribute.getPathString()), values, operator);
                case ResourceCoalesceAttribute<?, ?> resourceCoalesceAttribute ->
                    predicateFrom(builder, (Expression<?>) createCoalesceExpression(builder, joinMap, pathCache, (ResourceCoalesceAttribute<?, String>) resourceCoalesceAttribute)
                            .alias(resourceCoalesceAttribute.getPathString()), values, operator);
                case ResourceSingularAttribute<?, ?> resourceSingularAttribute -> {
                    Expression<?> expression = pathFrom(joinMap, pathCache, resourceSingularAttribute, resourceJoinName(resourceSnippet));
                    if (allowAggregateSubqueries &&
                        operator == QueryOperator.MAX_EQ &&
                        QueryUtils.isReflectedAsNumber(resourceSingularAttribute.getSingularAttribute().getJavaType())) {
                            @SuppressWarnings("unchecked")
                            Subquery<Number> subquery = createSubQuery(resourceSnippet, baseQuery,
                                    (ResourceSingularAttribute<?, Number>) resourceSingularAttribute, joinAttributes, restrictions, securityRestrictions, filter);
                            yield builder.equal(expression, subquery);
                    }
                    yield predicateFrom(builder, expression, values, operator);
                }
                case null, default -> throw new RuntimeException("Unknown attribute type: " + attribute);
            };
            predicates.add(predicate);
        }
        // get and count pass an empty filter here; only createSubQuery forwards a real one.
        if (!filter.isBlank()) {
            final Set<Predicate> filterPredicates = new HashSet<>();
            final var filterPatternString = QueryUtils.toAsteriskLikePattern(filter, true).pattern().toLowerCase();
            for (ResourceAttribute<?, ?> filterAttribute : filterAttributes) {
                if (filterAttribute instanceof ResourceSingularAttribute<?, ?> singularAttribute
                        && singularAttribute.isSimple()
                        && countPluralAttributesInPath(filterAttribute) == 0) {
                    Path<?> attributePath = pathFrom(joinMap, pathCache, singularAttribute, resourceJoinName(resourceSnippet));
                    if (attributePath.getJavaType().isInstance(filter)) {
                        @SuppressWarnings("unchecked")
                        Path<String> stringAttributePath = (Path<String>) attributePath;
                        filterPredicates.add(builder.like(builder.lower(stringAttributePath), filterPatternString));
                    }
                } else if (filterAttribute instanceof ResourceCasesAttribute<?, ?> resourceCasesAttribute
                        && resourceCasesAttribute.getValueType().isInstance(filter)) {
                    CriteriaBuilder.Case<String> caseExpression = createCaseExpression(builder, joinMap, pathCache, (ResourceCasesAttribute<?, String>) resourceCasesAttribute);
                    filterPredicates.add(builder.like(builder.lower(caseExpression), filterPatternString));
                }
            }
            if (!filterPredicates.isEmpty()) {
                predicates.add(joinPredicates(filterPredicates, Predicate.BooleanOperator.OR));
            }
        }
        return predicates;
    }

    /**
     * Turns values and operator into one predicate. MAX_EQ yields an always-false disjunction,
     * since its real condition is the subquery from restrictionsToPredicates. String expressions
     * go to predicateFromString. Otherwise one value gives equality and several give IN, and every
     * operator except NOT_IN and MAX_EQ is treated as inclusion. NOT_IN becomes null OR NOT(...),
     * so rows with a null column also match.
     */
    @SuppressWarnings("unchecked")
    private Predicate predicateFrom(CriteriaBuilder builder, Expression<?> expression, List<Object> values, QueryOperator operator) {
        if (operator == QueryOperator.MAX_EQ) {
            return builder.or();
        } else if (String.class.equals(expression.getJavaType())) {
            return predicateFromString(builder, (Expression<String>) expression, values, operator);
        }
        Predicate predicate = values.size() == 1
                ? builder.equal(expression, values.getFirst())
                : expression.in(values);
        if (operator == QueryOperator.NOT_IN) {
            return builder.or(builder.isNull(expression), builder.not(predicate));
        } else {
            return predicate;
        }
    }

    /**
     * Splits string values into exact matches and wildcard patterns using the asterisk pattern
     * helper without lowercasing, so matching keeps case, unlike the filter. Exact values form one
     * equality or IN, each pattern forms one LIKE, and all are ORed: values [abc, ab*] give col =
     * abc OR col LIKE <pattern of ab*>. Non-String values are ignored, and if nothing is left the
     * result is always false. NOT_IN wraps the result as in predicateFrom.
     */
    private Predicate predicateFromString(CriteriaBuilder builder, Expression<String> expression, List<Object> values, QueryOperator operator) {
        List<String> exactValues = new ArrayList<>();
        List<String> patterns = new ArrayList<>();

        for (Object value : values) {
            if (value instanceof String stringValue) {
                final var pattern = QueryUtils.toAsteriskLikePattern(stringValue, false);
                if (pattern.hasWildcard()) {
                    patterns.add(pattern.pattern());
                } else {
                    exactValues.add(pattern.pattern());
                }
            }
        }

        Set<Predicate> predicates = new HashSet<>();

        if (!exactValues.isEmpty()) {
            Predicate exactPredicate = exactValues.size() == 1
                    ? builder.equal(expression, exactValues.getFirst())
                    : expression.in(exactValues);
            predicates.add(exactPredicate);
        }

        for (String pattern : patterns) {
            predicates.add(builder.like(expression, pattern));
        }

        if (predicates.isEmpty()) {
            return builder.or();
        }

        Predicate combined = predicates.size() == 1
                ? predicates.iterator().next()
                : joinPredicates(predicates, Predicate.BooleanOperator.OR);
        if (operator == QueryOperator.NOT_IN) {
            return builder.or(builder.isNull(expression), builder.not(combined));
        } else {
            return combined;
        }
    }

    /**
     * Builds SELECT MAX(attribute) over the same entity, applying all other restrictions and the
     * security restriction. It is correlated with the outer root on the id attribute unless a
     * restriction already targets the id. The max attribute is read directly from the subquery
     * root. resource must be a SimpleApiResource; otherwise a RuntimeException wraps the
     * ClassCastException.
     */
    private Subquery<Number> createSubQuery(
            ApiResourceSnippet<T> resource,
            CriteriaQuery<?> baseQuery,
            ResourceSingularAttribute<?, Number> maxResourceAttribute,
            List<ResourceAttribute<?, ?>> joinAttributes,
            List<QueryRestriction<Object>> restrictions,
            SecurityRestriction securityRestrictions, String filter) {
        List<QueryRestriction<Object>> otherRestrictions = new ArrayList<>(restrictions);
        // The MAX_EQ restriction itself is removed so that the subquery does not refer to its own
        // result.
        otherRestrictions.removeIf(r -> r.attribute().equals(maxResourceAttribute));

        SingularAttribute<?, Number> maxAttribute = maxResourceAttribute.getSingularAttribute();
        ResourceSingleAttribute<? super T, ?> idAttribute;
        try {
            SimpleApiResource<T> simpleApiResource = (SimpleApiResource<T>) resource;
            idAttribute = simpleApiResource.getIdAttribute();
        } catch (ClassCastException e) {
            throw new RuntimeException("Subqueries can only be used on SimpleApiResources, not ApiResourceSnippets", e);
        }
        final Subquery<Number> subquery = baseQuery.subquery(Number.class);
        final Root<T> subqueryRoot = subquery.from(resource.getResourceType());
        subquery.select(builder.max(subqueryRoot.get(maxAttribute.getName())));
        boolean containsResourceId = false;
        // An explicit id restriction already pins the rows, so the id correlation is left out.
        for (QueryRestriction<Object> restriction : otherRestrictions) {
            ResourceSingleAttribute<?,?> attribute = restriction.attribute();
            if (attribute.equals(idAttribute)) {
                containsResourceId = true;
                break;
            }
        }
        final Map<String, From<?, ?>> subQueryJoinMap = new HashMap<>();
        // Joins are rebuilt on the subquery root in a separate map, so they do not replace the
        // outer query's joins.
        createJoins(resourceSnippet, subQueryJoinMap, subqueryRoot, new ArrayList<>(joinAttributes));
        final var predicates = new HashSet<>(restrictionsToPredicates(baseQuery, subqueryRoot, subQueryJoinMap, joinAttributes, Collections.emptyList(),
            filterOutPluralRestrictions(otherRestrictions), securityRestrictions, filter, false));
        if (!containsResourceId) {
            predicates.add(builder.equal(subqueryRoot.get(idAttribute.getName()), root.get(idAttribute.getName())));
        }
        subquery.where(joinPredicates(predicates, Predicate.BooleanOperator.AND));
        return subquery;
    }

    /**
     * Orders by a path, CASE or COALESCE expression; constant or other attribute kinds throw
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private Order createOrderBy(boolean ascending, ResourceSingleAttribute<?, ?> sortByAttribute) {
        Order order;
        final Expression<?> pathExpression = switch (sortByAttribute) {
            case ResourceSingularAttribute<?,?> resourceSingularAttribute -> pathFrom(joinMap, pathCache,
                    (ResourceSingularAttribute<?, Object>) resourceSingularAttribute, resourceJoinName(resourceSnippet));
            case ResourceCasesAttribute<?,?> resourceCasesAttribute ->
                    createCaseExpression(builder, joinMap, pathCache, (ResourceCasesAttribute<?, Object>) resourceCasesAttribute);
            case ResourceCoalesceAttribute<?,?> resourceCoalesceAttribute ->
                    createCoalesceExpression(builder, joinMap, pathCache, (ResourceCoalesceAttribute<?, Object>) resourceCoalesceAttribute);
            default -> throw new IllegalArgumentException("Unsupported sort attribute type: " + sortByAttribute.getName());
        };
        if (ascending) {
            order = builder.asc(pathExpression);
        } else {
            order = builder.desc(pathExpression);
        }
        return order;

    }

    /**
     * Combines predicates: none gives an always-true conjunction, one is returned unchanged, and
     * more are ANDed or ORed. The input is a set, so the order of terms is unspecified.
     */
    private Predicate joinPredicates(Set<Predicate> predicates, Predicate.BooleanOperator operator) {
        return switch (predicates.size()) {
            case 0 -> builder.and(); // No predicates, return a trivially true condition
            case 1 -> predicates.iterator().next(); // Single predicate remains unchanged
            default -> switch (operator) {
                case AND -> builder.and(predicates.toArray(Predicate[]::new));
                case OR -> builder.or(predicates.toArray(Predicate[]::new));
            };
        };
    }

    /**
     * Rebuilds each base row in select-attribute order. Single attributes readable here are copied
     * under their name, or under their first non-flattened parent key; the first attribute named
     * with the resource id alias supplies idValue instead of being copied. Top-level plurals are
     * fetched with idValue, which is already set because addIdAttributes prepends the id
     * attributes. Plurals nested below a parent are fetched with the id stored under that parent
     * in the row and attached to the parent's map, and the parent's id keys are then removed.
     */
    private <U> List<LinkedHashMap<String, Object>> addPluralAttributes(List<LinkedHashMap<String, Object>> baseResultList,
            SingularAttribute<? super T, ?> idAttribute,
            List<ResourceAttribute<?, ?>> selectAttributes,
            List<QueryRestriction<Object>> restrictions) {
        final List<LinkedHashMap<String, Object>> finalResultList = new ArrayList<>();
        for (LinkedHashMap<String, Object> result : baseResultList) {
            final LinkedHashMap<String, Object> modifiedResult = new LinkedHashMap<>();
            Object idValue = null;
            for (ResourceAttribute<?, ?> selectAttribute : selectAttributes) {
                if (selectAttribute instanceof ResourceSingleAttribute<?, ?> resourceSingleAttribute) {
                    String attributeName = getNonSimpleAndNotFlattenedProperty(selectAttribute, new HashMap<>());
                    if(attributeName == null){
                        attributeName = resourceSingleAttribute.getName();
                    }
                    if (canBeFetchedInThisQuery(selectAttribute)) {
                        if (idValue == null
                                && resourceSingleAttribute.getName().equals(getResourceIdAlias(resourceSnippet.getName()))) {
                            idValue = result.get(attributeName);
                        } else if (result.containsKey(attributeName)) {
                            modifiedResult.put(attributeName, result.get(attributeName));
                        }
                    } else {
                        ResourcePluralAttribute<U, ?> pluralAttribute = (ResourcePluralAttribute<U, ?>) getMostAncientPluralAttributeInPath(selectAttribute);
                        if (pluralAttribute.getName().equals(selectAttribute.getPath().getFirst())) {
                            // A plural at this query's top level has been already added
                            continue;
                        }
                        List<String> parentPath = new ArrayList<>(pluralAttribute.getPath());
                        parentPath.removeLast();
                        // The parent map must already be in modifiedResult, which holds when an
                        // attribute of that parent appeared earlier in selectAttributes.
                        LinkedHashMap<String, Object> parentMap = (LinkedHashMap<String, Object>) getAttributeFromResult(modifiedResult, parentPath);
                        if (parentMap.containsKey(pluralAttribute.getName())) {
                            // Our plural already exists in our parent, ignore
                            continue;
                        }
                        ResourceAttribute<?, ?> pluralParent = getParent(resourceSnippet, pluralAttribute);

                        final List<String> pluralIdPath = new ArrayList<>();
                        if (pluralParent == null) {
                            pluralIdPath.add(getResourceIdAlias(resourceSnippet.getName()));
                        } else {
                            pluralIdPath.addAll(pluralParent.getPath());
                            pluralIdPath.addLast(getResourceIdAliasFromParent(resourceSnippet, pluralAttribute));
                        }
                        // The parent's id was selected under RESOURCE_ID_ALIAS_<parent path
                        // string> beneath the parent's path in the base row.
                        Object pluralId = getAttributeFromResult(result, pluralIdPath);
                        SingularAttribute<? super U, ?> pluralIdAttribute = getIdAttribute(em.getMetamodel().entity(pluralAttribute.getParentType()));

                        Object pluralAttributeResult = getPluralAttribute(pluralAttribute, pluralIdAttribute, pluralId, selectAttributes, restrictions);

                        // Keys are collected first, because removing them while iterating keySet
                        // would throw ConcurrentModificationException.
                        final List<String> keysToRemove = new ArrayList<>();
                        parentMap.keySet().forEach(key -> {
                            if (key.startsWith(RESOURCE_ID_ALIAS)) {
                                keysToRemove.add(key);
                            }
                        });
                        keysToRemove.forEach(parentMap::remove);
                        parentMap.put(pluralAttribute.getName(), pluralAttributeResult);
                    }
                } else {
                    if (selectAttribute.getParentType().equals(resourceSnippet.getResourceType())) {
                        ResourcePluralAttribute<T, ?> resourcePluralAttribute = (ResourcePluralAttribute<T, ?>) selectAttribute;
                        Object pluralAttributeResult = getPluralAttribute(resourcePluralAttribute, idAttribute, idValue, selectAttributes, restrictions);
                        modifiedResult.put(resourcePluralAttribute.getName(), pluralAttributeResult);
                    }
                }
            }
            finalResultList.add(modifiedResult);
        }
        return finalResultList;
    }

    /**
     * Follows the path through nested maps: [a, b, c] reads result.a.b.c. Every intermediate value
     * must be a LinkedHashMap, and a missing one makes the cast or get fail.
     */
    @SuppressWarnings("unchecked")
    private Object getAttributeFromResult(Map<String, Object> resultMap, List<String> path) {
        Object value = resultMap.get(path.getFirst());
        if(path.size() == 1){
            return value;
        }
        for(int i = 0; i < path.size() - 2; i++){
            value = ((LinkedHashMap<String, Object>) value).get(path.get(i + 1));
        }
        return ((LinkedHashMap<String, Object>) value).get(path.getLast());
    }

    /**
     * Checks every proper prefix from longest to shortest and keeps the last plural found, which
     * is the outermost: for [orders, lines, sku] it checks [orders, lines], then [orders]. The
     * attribute itself is not checked, and null means no plural prefix.
     */
    private ResourcePluralAttribute<?, ?> getMostAncientPluralAttributeInPath(ResourceAttribute<?, ?> resourceAttribute) {
        ResourcePluralAttribute<?, ?> pluralAttribute = null;
        ResourceAttribute<?, ?> current = resourceAttribute;
        List<String> paths = new ArrayList<>(current.getPath());
        while (paths.size() > 1) {
            current = resourceSnippet.getAttribute(paths.subList(0, paths.size() - 1));
            if (isPluralAttribute(current)) {
                pluralAttribute = (ResourcePluralAttribute<?, ?>) current;
            }
            paths.removeLast();
        }
        return pluralAttribute;
    }

    /**
     * Narrows the select attributes and restrictions to those whose path contains the plural's
     * name, copies them, and cuts their paths to the part after that name. Those left empty, which
     * is the plural itself, are dropped before the nested query runs. The name is matched anywhere
     * in a path, not only at its start.
     */
    private <P> Object getPluralAttribute(ResourcePluralAttribute<P, ?> resourcePluralAttribute,
            SingularAttribute<? super P, ?> pluralParentIdAttribute, Object pluralParentId,
            List<ResourceAttribute<?, ?>> selectAttributes, List<QueryRestriction<Object>> restrictions) {
        final List<ResourceAttribute<?, ?>> pluralAttributeSelectAttributes = selectAttributes.stream()
                .filter(selectAttribute -> selectAttribute.getPath().contains(resourcePluralAttribute.getName()))
                .map(AttributeFactory::copy)
                .peek(selectAttribute -> popPathUntil(selectAttribute, resourcePluralAttribute.getName()))
                .filter(attribute -> !attribute.getPath().isEmpty()) // If nested property of the same plural, don't add it
                .collect(Collectors.toList());
        final List<QueryRestriction<Object>> pluralAttributeRestrictions = restrictions.stream()
                .filter(restriction -> restriction.attribute().getPath().contains(resourcePluralAttribute.getName()))
                .map(restriction -> {
                    ResourceSingleAttribute<?, ?> attributeCopy = (ResourceSingleAttribute<?, ?>) AttributeFactory.copy(restriction.attribute());
                    popPathUntil(attributeCopy, resourcePluralAttribute.getName());
                    return new QueryRestriction<>(attributeCopy, restriction.values(), restriction.operator());
                })
                .filter(restriction -> !restriction.attribute().getPath().isEmpty())
                .collect(Collectors.toList());
        return getPluralAttribute(resourcePluralAttribute, pluralParentIdAttribute, pluralParentId,
                pluralAttributeSelectAttributes, pluralAttributeRestrictions, em);
    }

    /**
     * Pops segments until one equal to name has been popped or the path is empty; a name not in
     * the path empties it.
     */
    private void popPathUntil(ResourceAttribute<?, ?> attribute, String name) {
        while (!attribute.getPath().isEmpty()) {
            String pop = attribute.popPath();
            if (pop.equals(name)) {
                break;
            }
        }
    }

    /**
     * Runs a nested get on the plural's resource part. Joins are derived relative to the plural,
     * and a join back to the owner through the reverse association is added under NODE_PARENT. A
     * restriction limits rows to owner id = pluralId; its path [NODE_PARENT, id] resolves to that
     * join through fromFrom. No security, filter or paging applies, and rows are sorted ascending
     * by the part's default sort attribute. restrictions is appended to, so the list must be
     * mutable.
     */
    private static <P, T> Object getPluralAttribute(ResourcePluralAttribute<P, T> resourcePluralAttribute,
            SingularAttribute<? super P, ?> pluralIdAttribute, Object pluralId,
            List<ResourceAttribute<?, ?>> selectAttributes, List<QueryRestriction<Object>> restrictions, EntityManager em) {
        final ApiResourceSnippet<T> pluralResource = resourcePluralAttribute.getResourcePart();
        List<ResourceAttribute<?, ?>> joins = joinsFrom(pluralResource, selectAttributes, restrictions, resourcePluralAttribute.getName());

        String joinName = NODE_PATH_PREFIX + PARENT_PATH_SUFFIX;
        Attribute<?, ?> reverseAssociation = resourcePluralAttribute.getReverseAssociation();
        // A singular and a plural reverse association are built through different factory calls; a
        // reverse association of neither kind adds no parent join.
        if (reverseAssociation instanceof SingularAttribute<?, ?> reverseSingularAttribute) {
            ResourceAttribute<?, ?> pluralParentReference = AttributeFactory
                    .create(reverseSingularAttribute)
                    .withPath(List.of(joinName))
                    .build();
            joins.add(pluralParentReference);
        } else if (reverseAssociation instanceof PluralAttribute<?, ?, ?> reversePluralAttribute) {
            ResourceAttribute<?, ?> pluralParentReference = AttributeFactory
                    .create(reversePluralAttribute, resourcePluralAttribute.getPluralAttribute())
                    .withPath(List.of(joinName))
                    .build();
            joins.add(pluralParentReference);
        }
        // Its path makes fromFrom resolve it to the NODE_PARENT join, and its RESOURCE_ID_ALIAS
        // name marks it as an id attribute.
        ResourceSingularAttribute<?, ?> pluralIdResourceAttribute = AttributeFactory.create(pluralIdAttribute)
                .withPath(List.of(joinName, pluralIdAttribute.getName()))
                .withName(getResourceIdAlias(pluralIdAttribute.getName()))
                .build();
        restrictions.add(new QueryRestriction<>(pluralIdResourceAttribute, List.of(pluralId), QueryOperator.IN));

        QueryExecutor<T> queryExecutor = new QueryExecutor<>(em, pluralResource);
        Object pluralAttributeResult = queryExecutor.get(selectAttributes, Collections.emptyList(), restrictions, Collections.emptyList(), SecurityRestrictionFactory.create().build(),
                joins, Collections.emptyList(), 0, Integer.MAX_VALUE, pluralResource.getDefaultSortAttribute(), true, "");
        // The plural's own transformation is applied to the nested result after the part's
        // resource-level one inside get.
        if (resourcePluralAttribute.getResultTransformation().isPresent()) {
            pluralAttributeResult = resourcePluralAttribute.getResultTransformation().get().apply(pluralAttributeResult);
        }
        return pluralAttributeResult;
    }

    /**
     * Converts one tuple into a map. Each element's alias is a path string that finds the select
     * attribute. Values pass through modifyDbValue, and null values are kept only for attributes
     * that include nulls. A value goes to the top level under the attribute name, unless an
     * ancestor is a non-flattened association; then the maps along the path down to that
     * ancestor's key are created as needed and the value goes inside. For [customer, name] with
     * customer not flattened, the value lands at customer.name.
     */
    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Object> jpaTupleToMap(Tuple tuple,
            Map<String, ResourceAttribute<?, ?>> selectAttributes) {
        final LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        final Map<String, Function<Object, Object>> nonSimpleAndNotFlattenedProperties = new HashMap<>();
        tuple.getElements()
                .forEach(col -> {
                    final var value = modifyDbValue(tuple.get(col));
                    final var queryAliasName = col.getAlias();
                    final var attribute = selectAttributes.get(queryAliasName);
                    final var aliasName = attribute.getName();
                    if (value != null || attribute.isNullIncluded()) {
                        final var path = attribute.getPath();
                        LinkedHashMap<String, Object> mapToPutValuesIn = null;
                        LinkedHashMap<String, Object> current = result;
                        String unFlattenProperty = getNonSimpleAndNotFlattenedProperty(attribute, nonSimpleAndNotFlattenedProperties);
                        if (unFlattenProperty != null) {
                            for (int i = 0; i < path.size() - 1; i++) {
                                String key = path.get(i);
                                if (key.equals(unFlattenProperty)) {
                                    mapToPutValuesIn = (LinkedHashMap<String, Object>) current.computeIfAbsent(key, k -> new LinkedHashMap<>());
                                    break;
                                }
                                current = (LinkedHashMap<String, Object>) current.computeIfAbsent(key, k -> new LinkedHashMap<>());
                            }
                        } else {
                            mapToPutValuesIn = result;
                        }

                        putValueInMap(mapToPutValuesIn, aliasName, value, attribute);
                    }
                });

        // Transformations of non-flattened associations run after all values are placed, so each
        // one sees its complete nested map.
        for (Map.Entry<String, Function<Object, Object>> nonSimpleAndNotFlattenedProperty : nonSimpleAndNotFlattenedProperties.entrySet()) {
            String k = nonSimpleAndNotFlattenedProperty.getKey();
            result.put(k, nonSimpleAndNotFlattenedProperty.getValue().apply(result.get(k)));
        }
        return result;
    }

    /**
     * LocalDateTime values are read as UTC, and Timestamp values are converted through their
     * instant; both become a ZonedDateTime at UTC, and other values pass through unchanged.
     */
    static Object modifyDbValue(Object value) {
        if(value instanceof LocalDateTime localDateTime){
            return localDateTime.atZone(ZoneOffset.UTC);
        } else if (value instanceof Timestamp sqlTimestamp){
            return sqlTimestamp.toInstant().atZone(ZoneOffset.UTC);
        } else {
            return value;
        }
    }

    /**
     * Walks the ancestors from nearest to outermost. A simple ancestor ends the search with null,
     * and a flattened association is skipped. The first non-flattened association's name is
     * returned, after its result transformation, if any, is recorded in the given map. For [a, b,
     * c] it checks [a, b] first and reaches [a] only if [a, b] is flattened.
     */
    private String getNonSimpleAndNotFlattenedProperty(ResourceAttribute<?, ?> selectAttribute,
            Map<String, Function<Object, Object>> nonSimpleAndNotFlattenedProperties) {
        final var path = new ArrayList<>(selectAttribute.getPath());
        if (path.size() <= 1) {
            return null;
        }
        while (path.size() > 1) {
            path.removeLast();
            final var pathAttribute = resourceSnippet.getAttribute(path);
            if (pathAttribute.isSimple()) {
                return null;
            } else {

                if (!pathAttribute.isFlatten()) {
                    final var pathAlias = pathAttribute.getName();
                    pathAttribute.getResultTransformation().ifPresent(f -> nonSimpleAndNotFlattenedProperties.put(pathAlias, f));
                    return pathAlias;
                }
            }
        }
        return null;
    }

    private List<LinkedHashMap<String, Object>> jpaTuplesToMaps(Stream<Tuple> tuples, Map<String, ResourceAttribute<?, ?>> selectAttributes) {
        return tuples.map(tuple -> jpaTupleToMap(tuple, selectAttributes)).collect(Collectors.toList());
    }

    /**
     * Uses the id declared on the entity. When getDeclaredId rejects it, the id is taken from the
     * direct supertype, so an id declared further up is not found.
     */
    @SuppressWarnings("unchecked")
    private static <T> SingularAttribute<? super T, ?> getIdAttribute(EntityType<T> model) {
        Class<?> idClass = model.getIdType().getJavaType();
        try {
            return (SingularAttribute<? super T, ?>) model.getDeclaredId(idClass);
        } catch (IllegalArgumentException e) {
            return (SingularAttribute<? super T, ?>) model.getSupertype().getDeclaredId(idClass);
        }
    }

    /**
     * Only single attributes are kept, keyed by path string like the selection aliases.
     */
    private static Map<String, ResourceAttribute<?, ?>> singularAttributesMapFrom(List<ResourceAttribute<?, ?>> selectAttributes) {
        return selectAttributes.stream()
                .filter(ResourceAttribute::isSingle)
                .collect(Collectors.toMap(ResourceAttribute::getPathString, x -> x));
    }

    /**
     * Gathers the singular attributes behind the select list and the restrictions, expanding CASE
     * attributes to their WHEN attributes and COALESCE attributes to their members, then derives
     * joins from them. Attributes whose first segment is an id alias are skipped, as are plural
     * and constant attributes. The ELSE attribute of a CASE is not included.
     */
    static <T> List<ResourceAttribute<?, ?>> joinsFrom(ApiResourceSnippet<T> resourcePart,
            List<ResourceAttribute<?, ?>> selectAttributes, List<QueryRestriction<Object>> restrictions,
            String pluralAttributeName) {
        final List<ResourceAttribute<?, ?>> attributes = new ArrayList<>();
        final List<ResourceAttribute<?, ?>> allAttributes = new ArrayList<>();
        allAttributes.addAll(selectAttributes);
        allAttributes.addAll(restrictions.stream().map(QueryRestriction::attribute).toList());
        for (ResourceAttribute<?, ?> attribute : allAttributes) {
            String firstPath = attribute.getPath().getFirst();
            if(isResourceIdAttribute(firstPath)){
                continue;
            }
            switch (attribute) {
                case ResourceSingularAttribute<?,?> singularAttribute -> attributes.add(singularAttribute);
                case ResourceCasesAttribute<?,?> casesAttribute -> attributes.addAll(casesAttribute.getCases().keySet());
                case ResourceCoalesceAttribute<?,?> coalesceAttribute ->
                        attributes.addAll(coalesceAttribute.getAttributes());
                default -> {
                    // No-op
                }
            }
        }
        return joinsFrom(resourcePart, attributes, pluralAttributeName);
    }

    /**
     * Derives joins from attribute paths. A path containing a node or security segment is not
     * walked; the attribute itself is added only if it is an association or a plural. Otherwise
     * each prefix that is an association is added, and the walk stops at the first plural, whose
     * contents belong to a separate query. Duplicates are not removed. With a plural name given,
     * each added copy loses the segments up to and including that name.
     */
    static <T> List<ResourceAttribute<?, ?>> joinsFrom(ApiResourceSnippet<T> resourcePart,
                                                       List<ResourceAttribute<?, ?>> attributes, String pluralAttributeName) {
        List<ResourceAttribute<?, ?>> joinAttributes = new ArrayList<>();
        for (ResourceAttribute<?, ?> attribute : attributes) {
            List<String> paths = attribute.getPath();
            if (paths.stream().anyMatch(path -> path.startsWith(NODE_PATH_PREFIX) || path.startsWith(SECURITY_PATH_PREFIX))) {
                if (isJoinAttribute(attribute) || isPluralAttribute(attribute)) {
                    joinAttributes.add(attribute);
                }
                continue;
            }
            List<String> pathSoFar = new ArrayList<>();
            for (String path : paths) {
                pathSoFar.add(path);
                ResourceAttribute<?, ?> pathAttribute = resourcePart.getAttribute(pathSoFar);
                if (isJoinAttribute(pathAttribute)) {
                    if(pluralAttributeName.isBlank()) {
                        joinAttributes.add(pathAttribute);
                    } else {
                        ResourceAttribute<?, ?> attributeCopy = AttributeFactory.copy(pathAttribute);
                        List<String> innerPaths = new ArrayList<>(attributeCopy.getPath());
                        // The copy and the name list are popped together, so the copy's path ends
                        // up relative to the plural: [orders, product] with plural orders becomes
                        // [product].
                        while (!innerPaths.isEmpty()) {
                            attributeCopy.popPath();
                            String pop = innerPaths.removeFirst();
                            if (pop.equals(pluralAttributeName)) {
                                break;
                            }
                        }
                        joinAttributes.add(attributeCopy);
                    }
                } else if (isPluralAttribute(pathAttribute)) {
                        break;
                }
            }
        }
        return joinAttributes;
    }

    /**
     * Resolves the sort name. RESOURCE_ID_ALIAS sorts by the entity id, and a dotted name is
     * looked up as a full path. A plain name uses the first-level attribute; a singular one is
     * copied with its path cut to the last segment, so that fromFrom maps it to the root. If the
     * snippet rejects the name, a singular entity attribute of that name is used, and if the
     * entity has none, a BadRequestException names the entity.
     */
    private ResourceSingleAttribute<?, ?> sortByFrom(String sortBy) {
        if (sortBy != null && !sortBy.equals(RESOURCE_ID_ALIAS)) {
            final ResourceSingleAttribute<?, ?> sortByAttribute;
            try {
                if(sortBy.contains(".")) {
                    sortByAttribute = resourceSnippet.getSingleAttribute(sortBy);
                } else {
                    final var attr = resourceSnippet.getFirstLevelSingleAttribute(sortBy);
                    if(attr instanceof ResourceSingularAttribute<?, ?> singularAttr) {
                        ResourceSingleAttribute<?, ?> attributeCopy = (ResourceSingleAttribute<?, ?>) AttributeFactory.copy(singularAttr);
                        attributeCopy.setPath(List.of(singularAttr.getPath().getLast()));
                        sortByAttribute = attributeCopy;
                    } else {
                        sortByAttribute = attr;
                    }
                }
            } catch (BadRequestException e) {
                EntityType<T> entityType = em.getMetamodel().entity(resourceSnippet.getResourceType());
                try {
                    return AttributeFactory.create(entityType.getSingularAttribute(sortBy)).build();
                } catch (IllegalArgumentException e2) {
                    throw new BadRequestException("Can't sort by '" + sortBy + "' since it is not an attribute of " + entityType.getName(), e2);
                }
            }
            return sortByAttribute;
        } else {
            EntityType<T> entityType = em.getMetamodel().entity(resourceSnippet.getResourceType());
            return AttributeFactory.create(getIdAttribute(entityType)).build();
        }
    }

    /**
     * Every proper prefix of the sort path that is a plural or an association needs a join: for
     * [customer, name] that is customer, and a one-segment path needs none.
     */
    private List<ResourceAttribute<?, ?>> sortJoinsFrom(ResourceSingleAttribute<?, ?> sortByAttribute) {
        List<ResourceAttribute<?, ?>> joinAttributes = new ArrayList<>();
        final List<String> partialPath = new ArrayList<>();
        List<String> sortByPath = sortByAttribute.getPath();
        for (String path : sortByPath.subList(0, Math.max(0, sortByPath.size() - 1))) {
            partialPath.add(path);
            ResourceAttribute<?, ?> attribute = resourceSnippet.getAttribute(new ArrayList<>(partialPath));
            if (attribute instanceof ResourcePluralAttribute<?, ?> pluralAttribute) {
                joinAttributes.add(pluralAttribute);
            } else if (attribute instanceof ResourceSingularAttribute<?, ?> singularAttribute && !singularAttribute.isSimple()) {
                joinAttributes.add(singularAttribute);
            }
        }
        return joinAttributes;
    }

    /**
     * For the first plural prefix of the sort path, restrictions under the same prefix are added
     * to that join's ON clause, so the LEFT JOIN used for ordering keeps only matching elements.
     * For sort [orders, total] and restriction orders.status IN X, the join becomes LEFT JOIN
     * orders ON status IN X. Only the first plural is handled, and its join must exist under the
     * dotted prefix.
     */
    private void applySortRestrictions(CriteriaQuery<?> baseQuery, List<QueryRestriction<Object>> restrictions, ResourceSingleAttribute<?, ?> sortByAttribute) {
        if (sortByAttribute == null || restrictions.isEmpty()) {
            return;
        }
        final List<String> sortByPath = sortByAttribute.getPath();
        for (int i = 0; i < sortByPath.size(); i++) {
            final List<String> partialPath = sortByPath.subList(0, i + 1);
            ResourceAttribute<?, ?> attribute = resourceSnippet.getAttribute(new ArrayList<>(partialPath));
            if (!(attribute instanceof ResourcePluralAttribute<?, ?>)) {
                continue;
            }
            From<?, ?> from = joinMap.get(String.join(".", partialPath));
            if (!(from instanceof Join<?, ?> join)) {
                throw new BadRequestException("Unable to create the plural join needed for sorting");
            }
            for (QueryRestriction<Object> restriction : restrictions) {
                List<String> restrictionPath = restriction.attribute().getPath();
                if (restrictionPath.size() <= i || !restrictionPath.subList(0, i + 1).equals(partialPath)) {
                    continue;
                }
                Object currentPath = join;
                List<String> currentPartialPath = new ArrayList<>(partialPath);
                for (int j = i + 1; j < restrictionPath.size(); j++) {
                    currentPartialPath.add(restrictionPath.get(j));
                    ResourceAttribute<?, ?> nestedAttribute = resourceSnippet.getAttribute(new ArrayList<>(currentPartialPath));
                    // If the segment right after the plural is an association and more segments
                    // follow, the condition becomes an EXISTS subquery on the association's entity
                    // instead of a path through it.
                    if (j == i + 1
                            && j < restrictionPath.size() - 1
                            && nestedAttribute instanceof ResourceSingularAttribute<?, ?> singularAttribute
                            && !singularAttribute.isSimple()) {
                        Predicate associationPredicate = associationSortPredicate(baseQuery, join, singularAttribute, restriction, j + 1);
                        join.on(join.getOn() == null
                                ? associationPredicate
                                : builder.and(join.getOn(), associationPredicate));
                        currentPath = null;
                        break;
                    }
                    // Deeper segments are navigated with get, starting from the plural join.
                    currentPath = ((Path<?>) currentPath).get(nestedAttribute.getAttribute().getName());
                }
                if (currentPath == null) {
                    continue;
                }
                Predicate predicate = predicateFrom(builder, (Expression<?>) currentPath, restriction.values(), restriction.operator());
                join.on(join.getOn() == null ? predicate : builder.and(join.getOn(), predicate));
            }
            return;
        }
    }

    /**
     * Builds EXISTS (SELECT 1 FROM association target WHERE rest-of-path condition AND target =
     * join.association). index is the first segment after the association: restriction [orders,
     * customer, name] gives index 2 and tests the target's name.
     */
    private Predicate associationSortPredicate(CriteriaQuery<?> baseQuery, Join<?, ?> join,
            ResourceSingularAttribute<?, ?> singularAttribute, QueryRestriction<Object> restriction, int index) {
        Subquery<Long> subquery = baseQuery.subquery(Long.class);
        Root<?> subqueryRoot = subquery.from(singularAttribute.getAttribute().getJavaType());
        Object currentPath = subqueryRoot;
        List<String> restrictionPath = restriction.attribute().getPath();
        for (int j = index; j < restrictionPath.size(); j++) {
            currentPath = ((Path<?>) currentPath).get(
                    resourceSnippet.getAttribute(new ArrayList<>(restrictionPath.subList(0, j + 1))).getAttribute().getName());
        }
        Predicate predicate = predicateFrom(builder, (Expression<?>) currentPath, restriction.values(), restriction.operator());
        Predicate joinPredicate = builder.equal(subqueryRoot, join.get(singularAttribute.getAttribute().getName()));
        subquery.select(builder.literal(1L))
                .where(builder.and(predicate, joinPredicate));
        return builder.exists(subquery);
    }

    /**
     * A constant attribute always yields its constant; otherwise the value passes through the
     * attribute's transformation, if it has one.
     */
    private void putValueInMap(LinkedHashMap<String, Object> mapToPutValuesIn, String resultAliasName, Object value,
            ResourceAttribute<?, ?> resourceAttribute) {
        resourceAttribute.getConstantValue()
                .ifPresentOrElse(
                        constValue -> mapToPutValuesIn.put(resultAliasName, constValue),
                        () -> mapToPutValuesIn.put(resultAliasName, resourceAttribute.getResultTransformation()
                                .map(f -> f.apply(value))
                                .orElse(value)));
    }

    /**
     * For each plural select attribute that is the outermost plural on its path, adds the id of
     * its parent type. The id is named RESOURCE_ID_ALIAS_<resource name> at top level, or
     * RESOURCE_ID_ALIAS_<parent name> under the parent's name. The map keys ids by alias, so
     * plurals sharing a parent add one id. They are prepended so that addPluralAttributes reads
     * the id before any plural that needs it.
     */
    private void addIdAttributes(List<ResourceAttribute<?, ?>> selectAttributes) {
        final Map<String, ResourceAttribute<?, ?>> idAttributes = new HashMap<>();
        for (ResourceAttribute<?, ?> selectAttribute : selectAttributes) {
            if (selectAttribute instanceof ResourcePluralAttribute && countPluralAttributesInPath(selectAttribute) == 1) {
                final var pluralParent = getParent(resourceSnippet, selectAttribute);
                final List<String> paths = new ArrayList<>();
                final String idAlias;
                if (pluralParent == null) {
                    idAlias = getResourceIdAlias(resourceSnippet.getName());
                } else {
                    idAlias = getResourceIdAlias(pluralParent.getName());
                    paths.add(pluralParent.getName());
                }
                paths.addLast(idAlias);
                idAttributes.put(idAlias, AttributeFactory
                        .create(getIdAttribute(em.getMetamodel().entity(selectAttribute.getParentType())))
                        .withName(idAlias)
                        .withPath(paths)
                        .build());
            }
        }
        idAttributes.values().forEach(selectAttributes::addFirst);
    }

    /**
     * Returns the attribute at the path minus its last segment, or null for a top-level attribute.
     */
    private static ResourceAttribute<?, ?> getParent(ApiResourceSnippet<?> resourceSnippet, ResourceAttribute<?, ?> resourceAttribute) {
        final var paths = resourceAttribute.getPath();
        if (paths.size() < 2) {
            return null;
        } else {
            List<String> parentPath = paths.subList(0, paths.size() - 1);
            return resourceSnippet.getAttribute(parentPath);
        }
    }

    /**
     * Returns RESOURCE_ID_ALIAS_ plus the parent's path string, or plus the resource name when
     * there is no parent.
     */
    private static String getResourceIdAliasFromParent(ApiResourceSnippet<?> resourceSnippet, ResourceAttribute<?, ?> resourceAttribute) {
        ResourceAttribute<?, ?> parentResourceAttribute = getParent(resourceSnippet, resourceAttribute);
        return RESOURCE_ID_ALIAS + "_" + (parentResourceAttribute == null ? resourceSnippet.getName() : parentResourceAttribute.getPathString());
    }

    /**
     * For example, the name orders gives RESOURCE_ID_ALIAS_orders.
     */
    public static String getResourceIdAlias(String name) {
        return RESOURCE_ID_ALIAS + '_' + name;
    }

    private static boolean isResourceIdAttribute(ResourceAttribute<?, ?> resourceAttribute) {
        return isResourceIdAttribute(resourceAttribute.getName());
    }

    /**
     * A prefix test only; attributeName must not be null.
     */
    public static boolean isResourceIdAttribute(String attributeName) {
        return attributeName.startsWith(RESOURCE_ID_ALIAS);
    }

}
