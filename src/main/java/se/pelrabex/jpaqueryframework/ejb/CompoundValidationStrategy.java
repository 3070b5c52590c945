/*
 * Validates a query request against a compound resource, which joins several child resources, each
 * with its own map from compound attribute names to child attribute paths. validate runs the
 * inherited checks first, then the nested sort qualifier check, and on success stores the built
 * query data. The overridden hooks check sorting, projection, selection, filter fields and
 * restrictions against every child, and write accepted values into the shared queryDataBuilder.
 * validateNestedSortQualifier reads sortBy and the sort restrictions back from that builder, so it
 * needs them stored first. Each step returns its first failure as a RequestValidation carrying an
 * HTTP status and a message.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.web.java.rest.RequestValidation;

final class CompoundValidationStrategy extends AbstractValidationStrategy {
    /**
     * The compound resource whose child map drives every check; taken from the builder's path data
     * in the constructor.
     */
    private final CompoundApiResource apiResource;

    public CompoundValidationStrategy(QueryContext queryContext, ApiResourceProvider apiResourceProvider,
                                      QueryPath queryPath, QueryDataBuilder queryDataBuilder) {
        super(queryContext, apiResourceProvider, queryPath, queryDataBuilder);
        // The cast throws ClassCastException at construction when the path data does not hold a
        // CompoundApiResource.
        this.apiResource = (CompoundApiResource) queryDataBuilder.getPathData().apiResource();
    }

    @Override
    public RequestValidation validate() {
        // The inherited checks must pass before the nested qualifier check runs, because that
        // check reads sortBy and sort restrictions from queryDataBuilder.
        RequestValidation validation = super.validate();
        if (validation.failed()) {
            return validation;
        }

        validation = validateNestedSortQualifier();
        if (validation.failed()) {
            return validation;
        }

        // The built query data is attached to the successful validation only after every check has
        // passed, so a failed request never carries partial query data.
        return validation
            .storeEntity(ValidationStrategy.VALIDATION_QUERY_DATA_KEY, queryDataBuilder.build());
    }

    @Override
    protected RequestValidation validateResource() {
        // Access is denied when any child needs a role the user lacks. A child's own required role
        // wins; if it has none, the context's default role applies; a child with neither counts as
        // allowed.
        if (apiResource.getChildResources().keySet().stream()
                .anyMatch(resource -> resource.getRequiredRole()
                        .or(() -> Optional.ofNullable(queryContext.getDefaultRequiredRole()))
                        .map(role -> !queryContext.getSecurityContext().isUserInRole(role))
                        .orElse(false))) {
            return RequestValidation.failed(Response.Status.FORBIDDEN,
                    "Not allowed to access this resource");
        }
        return RequestValidation.ok();
    }

    @Override
    protected RequestValidation validateSortBy() {
        // A requested sort attribute must be mapped by every child, resolve to a simple single
        // attribute in each, and have the same value type in all of them; the first child that
        // breaks any rule ends the check.
        String sortBy = queryContext.getSortBy();
        if (sortBy != null) {
            Class<?> sortType = null;
            for (Map.Entry<SimpleApiResource<?>, Map<String, String>> child : apiResource.getChildResources().entrySet()) {
                String childPath = mappedChildPath(child.getValue(), sortBy);
                // Example: with the mapping {created -> createdAt}, sortBy "Created.year" maps to
                // "createdAt.year"; a child with no "created" key gets null and the request fails.
                if (childPath == null) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Sort attribute is not mapped for every compound resource: " + sortBy);
                }

                ResourceAttribute<?, ?> attribute;
                try {
                    attribute = child.getKey().getAttribute(childPath);
                } catch (RuntimeException e) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Sort attribute does not exist: " + sortBy);
                }
                if (!(attribute instanceof ResourceSingleAttribute<?,?> singleAttribute) || !singleAttribute.isSimple()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Sort attribute must resolve to a scalar value: " + sortBy);
                }

                // The first child sets sortType; each later child must report an equal Class, so
                // two different classes fail even when their values could be compared.
                if (sortType != null && !sortType.equals(attribute.getValueType())) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Sort attribute has incompatible types across compound resources: " + sortBy);
                }
                sortType = attribute.getValueType();
            }
        }
        // Runs only when no earlier rule failed; sortBy is passed through stringOrDefault together
        // with the compound resource's default sort attribute.
        queryDataBuilder.withSortBy(stringOrDefault(sortBy, apiResource.getDefaultSortAttribute()));
        return RequestValidation.ok();
    }

    /**
     * When the sort path crosses a plural attribute in any child, the sort must be narrowed by
     * exactly one sort restriction with exactly one value, on the same first path segment, and
     * every child must accept that restriction.
     */
    private RequestValidation validateNestedSortQualifier() {
        String sortBy = queryDataBuilder.getQueryData().getSortBy();
        if (sortBy == null || !compoundSortContainsPlural(sortBy)) {
            return RequestValidation.ok();
        }

        List<QuerySortRestriction> qualifiers = queryDataBuilder.getQueryData().getSortRestrictions();
        // The prefix test compares case-insensitively up to and including the first dot of sortBy;
        // for sortBy "tags.name" the prefix is "tags." (length 5), so a qualifier on "Tags.type"
        // passes.
        if (qualifiers.size() != 1 || qualifiers.getFirst().values().size() != 1 ||
                !qualifiers.getFirst().attributePath().regionMatches(true, 0,
                        sortBy.substring(0, sortBy.indexOf('.') + 1), 0, sortBy.indexOf('.') + 1)) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                    "Sorting through a plural attribute requires one single-valued sort qualifier" +
                            " on the same attribute");
        }

        // The qualifier path goes through each child's mapping, and its one value must pass that
        // child's restriction check; an unmapped path fails just like a rejected value.
        for (Map.Entry<SimpleApiResource<?>, Map<String, String>> child : apiResource.getChildResources().entrySet()) {
            String childPath = mappedChildPath(child.getValue(), qualifiers.getFirst().attributePath());
            if (childPath == null || !child.getKey().validateRestrictionAttribute(childPath,
                    qualifiers.getFirst().values().getFirst()).isSuccess()) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                        "Invalid compound sort qualifier: " + qualifiers.getFirst().attributePath());
            }
        }
        return RequestValidation.ok();
    }

    /**
     * True as soon as any one child's mapped sort path passes through a plural attribute; children
     * that do not map the path count as false.
     */
    private boolean compoundSortContainsPlural(String sortBy) {
        return apiResource.getChildResources().entrySet().stream()
                .anyMatch(child -> childPathContainsPlural(child.getKey(), child.getValue(), sortBy));
    }

    private boolean childPathContainsPlural(SimpleApiResource<?> childResource,
                                            Map<String, String> mapping, String compoundPath) {
        String childPath = mappedChildPath(mapping, compoundPath);
        if (childPath == null) {
            return false;
        }
        List<String> parts = new ArrayList<>();
        // Grows the path one segment at a time: "a.b.c" checks ["a"], then ["a","b"], then
        // ["a","b","c"], and stops at the first plural attribute.
        for (String part : childPath.split("\\.")) {
            parts.add(part);
            // Each call gets a fresh copy of the prefix, so appending the next segment never
            // changes a list already handed to getAttribute.
            if (childResource.getAttribute(new ArrayList<>(parts)) instanceof ResourcePluralAttribute) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first segment is looked up, case-insensitively, in the mapping; the remainder is
     * appended unchanged. The result is null when the root is unmapped, and if several keys differ
     * only by case, the map's iteration order picks the match.
     */
    private static String mappedChildPath(Map<String, String> mapping, String compoundPath) {
        // The limit of 2 keeps every later dot in the remainder, so "a.b.c" splits into "a" and
        // "b.c".
        String[] parts = compoundPath.split("\\.", 2);
        String root = mapping.entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase(parts[0]))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
        return root == null ? null : parts.length == 1 ? root : root + "." + parts[1];
    }

    @Override
    protected RequestValidation validateProjection() {
        // An absent projection passes; a blank one fails. A named projection must exist, pass the
        // compound resource's check (400 if not) and pass the role checks (403 if not) before it
        // is stored.
        String projectionString = queryContext.getProjectionString();
        if (projectionString != null) {
            if (projectionString.isBlank()) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                        "Projection query parameter must contain a value");
            }

            try {
                // The name is trimmed and upper-cased with the root locale before the enum lookup,
                // so " default " matches DEFAULT; an unknown name throws IllegalArgumentException.
                Projection projection = Projection.valueOf(projectionString.trim().toUpperCase(Locale.ROOT));
                QueryValidationResult projectionValidation = apiResource.validateProjection(projection);
                if (projectionValidation.isSuccess()) {
                    QueryValidationResult requiredRolesValidation = validateRequiredRoles(apiResource.getSecuredAttributesFor(projection));
                    if (requiredRolesValidation.isSuccess()) {
                        queryDataBuilder.withProjection(projection);
                        return RequestValidation.ok();
                    }
                    return RequestValidation.failed(Response.Status.FORBIDDEN,
                            QueryValidator.failedValidationToMessage(requiredRolesValidation));
                }
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                        QueryValidator.failedValidationToMessage(projectionValidation));
            } catch (IllegalArgumentException e) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                        String.format("Projection <%s> does not exist", projectionString));
            }
        }
        return RequestValidation.ok();
    }

    @Override
    protected RequestValidation validateSelectionAttributes() {
        // Requested attributes must exist and their roles must be held; the mandatory attributes
        // are then appended before storing. With no attributes and no projection parameter, the
        // default projection is stored instead.
        String selectionAttributes = queryContext.getSelectionAttributes();
        if (selectionAttributes != null) {
            List<String> attributes = extractAttributesFrom(selectionAttributes);
            if (!attributes.isEmpty()) {
                QueryValidationResult attributesExistValidation = apiResource.validateSelectionAttributes(attributes);

                if (attributesExistValidation.isSuccess()) {
                    QueryValidationResult requiredRolesValidation = validateRequiredRoles(apiResource.getSecuredAttributesFor(attributes));
                    if (requiredRolesValidation.isSuccess()) {
                        queryDataBuilder.withSelectionAttributes(ensureMandatoryAttributes(attributes));
                        return RequestValidation.ok();
                    }
                    return RequestValidation.failed(Response.Status.FORBIDDEN,
                            QueryValidator.failedValidationToMessage(requiredRolesValidation));
                }
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                        QueryValidator.failedValidationToMessage(attributesExistValidation));
            }
            // Reached when the parameter is present but splits into no attributes, for example
            // only separators and spaces.
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                    String.format("%s query parameter must contain values",
                            QueryParameters.QUERY_PARAM_NAME_ATTRIBUTES));
        } else if (queryContext.getProjectionString() == null) {
            queryDataBuilder.withProjection(Projection.DEFAULT);
            return RequestValidation.ok();
        }
        return RequestValidation.ok();
    }

    @Override
    protected RequestValidation validateFilterAttributes() {
        // Filter fields use the same existence and role checks as selection attributes, but no
        // mandatory attributes are added before storing.
        String filterAttributes = queryContext.getFilterFields();
        if (filterAttributes != null) {
            List<String> attributes = extractAttributesFrom(filterAttributes);
            if (!attributes.isEmpty()) {
                QueryValidationResult attributesExistValidation = apiResource.validateSelectionAttributes(attributes);
                if (attributesExistValidation.isSuccess()) {
                    QueryValidationResult requiredRolesValidation = validateRequiredRoles(apiResource.getSecuredAttributesFor(attributes));
                    if (requiredRolesValidation.isSuccess()) {
                        queryDataBuilder.withFilterAttributes(attributes);
                        return RequestValidation.ok();
                    }
                    return RequestValidation.failed(Response.Status.FORBIDDEN,
                            QueryValidator.failedValidationToMessage(requiredRolesValidation));
                }
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                        QueryValidator.failedValidationToMessage(attributesExistValidation));
            }
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                    "filterFields query parameter must contain values");
        }
        return RequestValidation.ok();
    }

    @Override
    protected RequestValidation validateRestrictions() {
        // Restrictions from every step collect in this one list, which reaches queryDataBuilder
        // only after all steps succeed; a failure partway leaves the builder's restrictions unset.
        List<QueryRestriction<String>> restrictions = new ArrayList<>();
        if (queryContext.getRestrictions() != null) {
            RequestValidation validation = validateProvidedRestrictions(restrictions);
            if (validation.failed()) {
                return validation;
            }
        }

        // Defaults run after the provided restrictions, and each default handler is only called
        // for names that the request did not supply.
        RequestValidation validation = validateCustomDefaults(restrictions);
        if (validation.failed()) {
            return validation;
        }

        // The resource's restriction modifiers run last.
        validation = validateRestrictionModifiers(apiResource.getRestrictionModifiers());
        if (validation.failed()) {
            return validation;
        }

        queryDataBuilder.withRestrictions(restrictions);
        return RequestValidation.ok();
    }

    /**
     * The compound resource's own custom parameters are applied first, then each child's in
     * iteration order, all appending to the same list; the first failure stops the rest.
     */
    private RequestValidation validateCustomDefaults(List<QueryRestriction<String>> restrictions) {
        RequestValidation compoundValidation = applyCustomDefaults(apiResource.getCustomQueryParams(), restrictions);
        if (compoundValidation.failed()) {
            return compoundValidation;
        }

        for (Map.Entry<SimpleApiResource<?>, Map<String, String>> childResource : apiResource.getChildResources().entrySet()) {
            SimpleApiResource<?> resource = childResource.getKey();
            Map<String, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>, String>, QueryDataBuilder, RequestValidation>> customValidationMap = resource.getCustomQueryParams();
            RequestValidation validation = applyCustomDefaults(customValidationMap, restrictions);
            if (validation.failed()) {
                return validation;
            }
        }
        return RequestValidation.ok();
    }

    private RequestValidation applyCustomDefaults(Map<String, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>, String>,
            QueryDataBuilder, RequestValidation>> customValidationMap, List<QueryRestriction<String>> restrictions) {
        for (Map.Entry<String, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>, String>,
                QueryDataBuilder, RequestValidation>> customValidationEntry : customValidationMap.entrySet()) {
            String attribute = customValidationEntry.getKey();
            // A key may name several parameters separated by '|'. Example: for the key "from|to",
            // a request containing "to" skips this default, even though "from" is missing.
            List<String> attributes = List.of(attribute.split("\\|"));
            if (attributes.stream().noneMatch(this::hasProvidedRestrictionFor)) {
                TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>, String>, QueryDataBuilder, RequestValidation> customValidation = customValidationEntry.getValue();
                if (customValidation == null) {
                    continue;
                }

                MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictionMap = new MultivaluedHashMap<>();
                // The handler gets an empty value list and fills restrictionMap; each filled
                // attribute becomes an IN restriction with the handler's values.
                RequestValidation validationResult = customValidation.apply(Collections.emptyList(), restrictionMap, queryDataBuilder);
                if (validationResult.failed()) {
                    return validationResult;
                }

                restrictionMap.forEach((restrictionAttribute, values) -> restrictions.add(QueryRestriction.in(restrictionAttribute, values)));
            }
        }
        return RequestValidation.ok();
    }

    private RequestValidation validateProvidedRestrictions(List<QueryRestriction<String>> restrictions) {
        // Each request parameter is split into an operator prefix and a name, and the name goes
        // through the compound alias map. A compound custom handler, when present, fully handles
        // the parameter; otherwise each child that maps the name handles it.
        for (Map.Entry<String, List<String>> entry : queryContext.getRestrictions().entrySet()) {
            RestrictionKey restrictionKey = parseRestrictionKey(entry.getKey());
            String compoundAttributeName = apiResource.getQueryAliases().getOrDefault(
                    restrictionKey.attributeName(), restrictionKey.attributeName());
            if (!QueryParameters.isReservedQueryParam(compoundAttributeName)
                    && apiResource.hasCustomQueryParam(compoundAttributeName)) {
                TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>, String>, QueryDataBuilder, RequestValidation> customValidation = apiResource.getCustomQueryParam(compoundAttributeName);
                if (customValidation != null) {
                    List<String> parameterValues = extractAttributesFrom(entry.getValue());
                    MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictionMap = new MultivaluedHashMap<>();
                    RequestValidation validation = customValidation.apply(parameterValues, restrictionMap, queryDataBuilder);
                    if (validation.failed()) {
                        return validation;
                    }

                    restrictionMap.forEach((attribute, values) -> restrictions.add(
                            new QueryRestriction<>(attribute, values, restrictionKey.operator())));
                    continue;
                }
            }

            // A parameter that no child maps and no handler claims adds no restriction and raises
            // no error. validateRestriction adds the restriction for every child that maps the
            // name, so it runs once for each name.
            Set<String> restrictedNames = new HashSet<>();
            for (Map.Entry<SimpleApiResource<?>, Map<String, String>> childResource : apiResource.getChildResources().entrySet()) {
                SimpleApiResource<?> resource = childResource.getKey();
                // Each child may alias the compound name again, so one parameter can reach
                // different attribute names in different children.
                String attributeName = resource.getQueryAliases().getOrDefault(compoundAttributeName, compoundAttributeName);
                if (!isMappedToChildAttribute(childResource, attributeName) &&
                        !resource.hasCustomQueryParam(attributeName)) {
                    continue;
                }

                TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>, String>, QueryDataBuilder, RequestValidation> customValidation = resource.getCustomQueryParam(attributeName);
                // A name that is reserved after the child alias is applied is skipped for that
                // child, even when it has a custom handler.
                if (QueryParameters.isReservedQueryParam(attributeName)) {
                    continue;
                }
                // Custom handlers get values split as attribute lists (stripped, lower-cased,
                // duplicates dropped); ordinary restrictions get the values from
                // QueryUtils.extractRestrictionValues.
                List<String> parameterValues = customValidation != null ?
                        extractAttributesFrom(entry.getValue()) :
                        QueryUtils.extractRestrictionValues(entry.getValue());
                if (customValidation != null) {
                    // On a single-resource path, a child handler may receive at most one value;
                    // the compound-level handler above has no such limit.
                    if (queryPath.isSingleResourcePath() && parameterValues.size() > 1) {
                        return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                "Single resource queries can only have one parameter value each");
                    }

                    MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictionMap = new MultivaluedHashMap<>();
                    RequestValidation validation = customValidation.apply(parameterValues, restrictionMap, queryDataBuilder);
                    if (validation.failed()) {
                        return validation;
                    }

                    restrictionMap.forEach((attribute, values) -> restrictions.add(
                            new QueryRestriction<>(attribute, values, restrictionKey.operator())));
                    continue;
                }

                if (!restrictedNames.add(attributeName)) {
                    continue;
                }
                RequestValidation validation = validateRestriction(restrictions, attributeName, parameterValues, restrictionKey.operator());
                if (validation.failed()) {
                    return validation;
                }
            }
        }
        return RequestValidation.ok();
    }

    /**
     * Flattens each parameter string into attributes. Duplicates are dropped within each string
     * but not across strings, so two strings that both hold "b" give "b" twice.
     */
    public static List<String> extractAttributesFrom(List<String> attributeParameterList) {
        return attributeParameterList.stream()
                .map(CompoundValidationStrategy::extractAttributesFrom)
                .flatMap(Collection::stream)
                .toList();
    }


    /**
     * Checks first the compound resource's own role map, in insertion order, naming the first
     * attribute whose required role the user lacks (a null role needs nothing). Then each child
     * re-validates the secured names it maps, translated to its own names.
     */
    private QueryValidationResult validateRequiredRoles(LinkedHashMap<String, String> securedAttributes) {
        for (Map.Entry<String, String> attribute : securedAttributes.entrySet()) {
            String attributeName = attribute.getKey();
            String requiredRole = attribute.getValue();
            if (requiredRole != null && !queryContext.getSecurityContext().isUserInRole(requiredRole)) {
                return QueryValidationResult.attributeForbidden().withDetails(attributeName);
            }
        }

        for (Map.Entry<SimpleApiResource<?>, Map<String, String>> childResource : apiResource.getChildResources().entrySet()) {
            SimpleApiResource<?> resource = childResource.getKey();
            Set<String> childAttributes = childResource.getValue().keySet();
            // The key match here is exact and case-sensitive, unlike the case-insensitive lookups
            // used elsewhere in this class.
            List<String> resourceAttributeList = securedAttributes.keySet().stream()
                    .filter(childAttributes::contains)
                    .map(childAttribute -> resolveChildMappedAttributeName(resource, childResource.getValue(), childAttribute))
                    .collect(Collectors.toList());
            QueryValidationResult childResult = resource.validateSelectionAttributes(resourceAttributeList);
            if (!childResult.isSuccess()) {
                return childResult;
            }
        }
        return QueryValidationResult.validationSuccess();
    }

    /**
     * Keeps the requested order and appends any missing mandatory attribute at the end; attributes
     * already requested are not added twice.
     */
    private List<String> ensureMandatoryAttributes(List<String> attributes) {
        List<String> newAttributes = new ArrayList<>(attributes);
        apiResource.getMandatoryAttributes().stream()
                .filter(Predicate.not(newAttributes::contains))
                .forEach(newAttributes::add);
        return newAttributes;
    }

    /**
     * MAX_EQ ignores the values and needs every mapping child to resolve to a numeric singular
     * attribute, adding one empty-valued restriction for each. Other operators need at least one
     * value, and each value must pass each mapping child's check. Restrictions added before a
     * later failure stay in the list, which the caller then discards.
     */
    private RequestValidation validateRestriction(List<QueryRestriction<String>> restrictions, String attributeName,
                                                  List<String> attributeValues, QueryOperator operator) {
        if (operator == QueryOperator.MAX_EQ) {
            boolean matchedChildAttribute = false;
            for (Map.Entry<SimpleApiResource<?>, Map<String, String>> childResource : apiResource.getChildResources().entrySet()) {
                SimpleApiResource<?> resource = childResource.getKey();
                if (isMappedToChildAttribute(childResource, attributeName)) {
                    matchedChildAttribute = true;
                    String childAttributeName = resolveChildMappedAttributeName(resource, childResource.getValue(), attributeName);
                    ResourceSingleAttribute<?, ?> singleAttribute = resource
                            .getSingleAttributeIncludingFlattened(childAttributeName);
                    if (singleAttribute instanceof ResourceSingularAttribute<?, ?> singularAttribute &&
                            QueryUtils.isReflectedAsNumber(singularAttribute.getSingularAttribute().getJavaType())) {
                        restrictions.add(new QueryRestriction<>(singleAttribute,
                                Collections.emptyList(), QueryOperator.MAX_EQ));
                    } else {
                        return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                "MAX_EQ can only be used for numeric singular attributes");
                    }
                }
            }
            // A name that no child maps fails as a non-existent attribute rather than being
            // skipped.
            if (!matchedChildAttribute) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                        QueryValidator.failedValidationToMessage(
                                QueryValidationResult.attributeDoesNotExist().withDetails(attributeName)));
            }
            return RequestValidation.ok();
        }

        if (!attributeValues.isEmpty()) {
            boolean matchedChildAttribute = false;
            for (Map.Entry<SimpleApiResource<?>, Map<String, String>> childResource : apiResource.getChildResources().entrySet()) {
                SimpleApiResource<?> resource = childResource.getKey();
                if (isMappedToChildAttribute(childResource, attributeName)) {
                    matchedChildAttribute = true;
                    String childAttributeName = resolveChildMappedAttributeName(resource, childResource.getValue(), attributeName);
                    for (String attributeValue : attributeValues) {
                        QueryValidationResult attributeValidation = resource.validateRestrictionAttribute(childAttributeName,
                                attributeValue);
                        if (!attributeValidation.isSuccess()) {
                            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                    QueryValidator.failedValidationToMessage(attributeValidation));
                        }
                    }
                    // One restriction is added per mapping child, so a name mapped by three
                    // children adds three restrictions with the same values and operator.
                    ResourceSingleAttribute<?, ?> singleAttribute = resource.getSingleAttributeIncludingFlattened(childAttributeName);
                    restrictions.add(new QueryRestriction<>(singleAttribute, attributeValues, operator));
                }
            }
            if (!matchedChildAttribute) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                        QueryValidator.failedValidationToMessage(
                                QueryValidationResult.attributeDoesNotExist().withDetails(attributeName)));
            }
            return RequestValidation.ok();
        }

        // Only non-MAX_EQ operators reach this point, and only with an empty value list.
        return RequestValidation.failed(Response.Status.BAD_REQUEST,
                String.format("Query parameter <%s> must contain a value", attributeName));
    }

    /**
     * A name counts as mapped when it is a key of the child's mapping (ignoring case), when it is
     * a value in the child's alias map (exact case), or when it begins with a mapped child path
     * followed by a dot; for example, with a mapping to "person", "Person.name" matches.
     */
    private boolean isMappedToChildAttribute(Map.Entry<SimpleApiResource<?>, Map<String, String>> childResource, String attributeName) {
        if (QueryUtils.valueByCaseInsensitive(childResource.getValue(), attributeName) != null
                || childResource.getKey().getQueryAliases().containsValue(attributeName)) {
            return true;
        }

        String lowerAttributeName = attributeName.toLowerCase();
        return childResource.getValue().values().stream()
                .filter(Objects::nonNull)
                .map(String::toLowerCase)
                .anyMatch(mappedAttribute -> lowerAttributeName.startsWith(mappedAttribute + "."));
    }

    /**
     * With the mapping {price -> amount}, "price" resolves to "amount.price" if the child has that
     * attribute and to "amount" otherwise; an unmapped name is returned unchanged, which covers
     * the prefix and alias cases.
     */
    private String resolveChildMappedAttributeName(SimpleApiResource<?> resource, Map<String, String> childAttributeMap,
                                                   String providedAttributeName) {
        String mappedAttributeName = QueryUtils.valueByCaseInsensitive(childAttributeMap, providedAttributeName);
        if (mappedAttributeName == null) {
            return providedAttributeName;
        }
        String nestedMappedName = mappedAttributeName + "." + providedAttributeName;
        if (resource.hasAttribute(nestedMappedName)) {
            return nestedMappedName;
        }
        return mappedAttributeName;
    }

    /**
     * Prefixes are case-sensitive and only one is removed: "not.status" gives ("status", NOT_IN),
     * "maxeq.version" gives ("version", MAX_EQ), and anything else is IN. The substring offsets 4
     * and 6 equal the prefix lengths.
     */
    private RestrictionKey parseRestrictionKey(String rawKey) {
        if (rawKey.startsWith("not.")) {
            return new RestrictionKey(rawKey.substring(4), QueryOperator.NOT_IN);
        }
        if (rawKey.startsWith("maxeq.")) {
            return new RestrictionKey(
                    rawKey.substring(6),
                    QueryOperator.MAX_EQ);
        }
        return new RestrictionKey(rawKey, QueryOperator.IN);
    }

    private boolean hasProvidedRestrictionFor(String attributeName) {
        if (queryContext.getRestrictions() == null) {
            return false;
        }
        // A registered name may list several names separated by '|'
        List<String> registeredNames = List.of(attributeName.split("\\|"));
        // Each provided key loses its operator prefix and goes through the compound alias map (key
        // lookup ignoring case) before the case-insensitive comparison with the registered names.
        return queryContext.getRestrictions().keySet().stream()
                .map(this::parseRestrictionKey)
                .map(RestrictionKey::attributeName)
                .map(providedName -> Optional.ofNullable(QueryUtils.valueByCaseInsensitive(
                        apiResource.getQueryAliases(), providedName)).orElse(providedName))
                .anyMatch(providedName -> registeredNames.stream()
                        .anyMatch(registeredName -> registeredName.equalsIgnoreCase(providedName)));
    }

    /**
     * A parsed restriction parameter: the name without its operator prefix, and the operator that
     * prefix selected.
     */
    private record RestrictionKey(String attributeName, QueryOperator operator) {}

    /**
     * The separator is used as a regular expression by split. Tokens are stripped and lower-cased
     * with the default locale; empty tokens and tokens equal to the separator are dropped, and
     * duplicates are removed, keeping the first one's position.
     */
    private static List<String> extractAttributesFrom(String attributeParameter) {
        return Stream.of(attributeParameter.split(QueryParameters.ATTRIBUTE_SEPARATOR))
                .map(String::strip)
                .map(String::toLowerCase)
                .filter(Predicate.not(String::isEmpty))
                .filter(s -> !QueryParameters.ATTRIBUTE_SEPARATOR.equals(s))
                .distinct().toList();
    }
}
