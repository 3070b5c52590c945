/*
 * Checks a request's query parameters against one simple resource and records each accepted
 * setting in the shared query data builder: sort, projection, selection, filter and restriction
 * settings. validate runs the inherited validation first and then the nested sort qualifier check,
 * which reads what the earlier steps stored in the builder. Only if every check passes does it
 * attach the built query data under the shared key. Each step stops at the first problem and
 * returns a failed RequestValidation with status 400, 403 or 404 and a message.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import se.pelrabex.web.java.rest.RequestValidation;

final class SimpleValidationStrategy extends AbstractValidationStrategy {
    /**
     * The resource from the path data, narrowed to the simple kind; every check in this class
     * consults it.
     */
    private final SimpleApiResource<?> apiResource;

    public SimpleValidationStrategy(
            QueryContext queryContext,
            ApiResourceProvider apiResourceProvider,
            QueryPath queryPath,
            QueryDataBuilder queryDataBuilder) {
        super(queryContext, apiResourceProvider, queryPath, queryDataBuilder);
        // The cast throws ClassCastException if the path resolved to a resource of another kind.
        this.apiResource = (SimpleApiResource<?>) queryDataBuilder.getPathData().apiResource();
    }

    @Override
    public RequestValidation validate() {
        RequestValidation validation = super.validate();
        if (validation.failed()) {
            return validation;
        }
        // Must run after the inherited validation, because it reads the sort attribute and sort
        // restrictions already held by the builder.
        validation = this.validateNestedSortQualifier();
        if (validation.failed()) {
            return validation;
        }
        // The query data is built and stored only once all checks have passed.
        return validation.storeEntity(ValidationStrategy.VALIDATION_QUERY_DATA_KEY, queryDataBuilder.build());
    }

    @Override
    protected RequestValidation validateResource() {
        try {
            // The resource's own role wins, and the context default is used only when the resource
            // has none. With no role at all, access is allowed through orElse(true).
            return apiResource
                    .getRequiredRole()
                    .or(() -> Optional.ofNullable(queryContext.getDefaultRequiredRole()))
                    .map(queryContext.getSecurityContext()::isUserInRole)
                    .orElse(true)
                    ? RequestValidation.ok()
                    : RequestValidation.failed(Response.Status.FORBIDDEN, "Not allowed to access this resource");
        } catch (NoSuchElementException e) {
            // A NoSuchElementException raised while the role is resolved is reported as 404, not
            // 403.
            return RequestValidation.failed(Response.Status.NOT_FOUND);
        }
    }

    @Override
    protected RequestValidation validateSortBy() {
        String sortBy = this.queryContext.getSortBy();
        // An absent sortBy skips both checks and goes straight to the fallback below.
        if (sortBy != null) {
            QueryValidationResult attributeValidation = this.apiResource.validateSelectionAttribute(sortBy);
            if (!attributeValidation.isSuccess()) {
                return RequestValidation.failed(
                        Response.Status.BAD_REQUEST, QueryValidator.failedValidationToMessage(attributeValidation));
            }
            var attribute = this.apiResource.getAttribute(sortBy);
            // Rejects plural attributes and non-simple values, such as nested objects, because
            // rows can only be ordered by a scalar value.
            if (!(attribute instanceof ResourceSingleAttribute<?, ?>) || !attribute.isSimple()) {
                return RequestValidation.failed(
                        Response.Status.BAD_REQUEST, "Sort attribute must resolve to a scalar value: " + sortBy);
            }
        }
        // stringOrDefault is given the resource's default sort attribute for the case where no
        // sortBy was sent.
        this.queryDataBuilder.withSortBy(stringOrDefault(sortBy, this.apiResource.getDefaultSortAttribute()));
        return RequestValidation.ok();
    }

    /**
     * Example: if "orders" is plural, sortBy "orders.amount" needs exactly one sort restriction
     * with exactly one value whose path starts with "orders.", such as "orders.type" with one
     * value. That value is then checked as an ordinary restriction value of that path.
     */
    private RequestValidation validateNestedSortQualifier() {
        String sortBy = this.queryDataBuilder.getQueryData().getSortBy();
        if (sortBy == null || !containsPluralAttribute(this.apiResource, sortBy)) {
            return RequestValidation.ok();
        }
        List<QuerySortRestriction> qualifiers = this.queryDataBuilder.getQueryData().getSortRestrictions();
        // The three conditions reject zero or several qualifiers, a qualifier with several values,
        // and a qualifier on another root.
        if (qualifiers.size() != 1
                || qualifiers.getFirst().values().size() != 1
                || !sharesPluralRoot(sortBy, qualifiers.getFirst().attributePath())) {
            return RequestValidation.failed(
                    Response.Status.BAD_REQUEST,
                    "Sorting through a plural attribute requires one single-valued sort qualifier on the same attribute");
        }
        QuerySortRestriction qualifier = qualifiers.getFirst();
        QueryValidationResult validation = this.apiResource.validateRestrictionAttribute(
                qualifier.attributePath(), qualifier.values().getFirst());
        return validation.isSuccess()
                ? RequestValidation.ok()
                : RequestValidation.failed(Response.Status.BAD_REQUEST, QueryValidator.failedValidationToMessage(validation));
    }

    /**
     * Looks up every growing prefix of the dotted path. For "a.b.c" it checks ["a"], ["a","b"] and
     * ["a","b","c"], and returns true at the first one that is plural.
     */
    private static boolean containsPluralAttribute(ApiResourceSnippet<?> resource, String attributePath) {
        List<String> parts = new ArrayList<>();
        for (String part : attributePath.split("\\.")) {
            parts.add(part);
            // Each lookup gets its own copy, so later additions to parts never reach the resource.
            if (resource.getAttribute(new ArrayList<>(parts)) instanceof ResourcePluralAttribute<?, ?>) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only the first segment plus its dot, ignoring case. For sortBy "Orders.amount" the
     * prefix is "Orders." (7 characters), so "orders.type" matches. A sortBy with no dot always
     * gives false.
     */
    private static boolean sharesPluralRoot(String sortBy, String qualifier) {
        return sortBy.contains(".")
                && qualifier.regionMatches(true, 0, sortBy.substring(0, sortBy.indexOf('.') + 1), 0, sortBy.indexOf('.') + 1);
    }

    @Override
    protected RequestValidation validateProjection() {
        String projectionString = this.queryContext.getProjectionString();
        // An absent projection passes and records nothing; validateSelectionAttributes then
        // decides whether the default projection applies.
        if (projectionString != null) {
            if (projectionString.isBlank()) {
                return RequestValidation.failed(
                        Response.Status.BAD_REQUEST, "Projection query parameter must contain a value");
            } else {
                try {
                    // Locale.ROOT keeps upper-casing independent of the server locale. valueOf
                    // throws IllegalArgumentException for a name that is not a Projection
                    // constant.
                    Projection projection = Projection.valueOf(projectionString.trim().toUpperCase(Locale.ROOT));
                    QueryValidationResult projectionValidation = this.apiResource.validateProjection(projection);

                    if (projectionValidation.isSuccess()) {
                        // A projection is refused with 403 if the user lacks the role of any
                        // attribute it covers.
                        QueryValidationResult requiredRolesValidation =
                                this.validateRequiredRoles(this.apiResource.getAttributesFor(projection));
                        if (requiredRolesValidation.isSuccess()) {
                            this.queryDataBuilder.withProjection(projection);
                            return RequestValidation.ok();
                        }
                        return RequestValidation.failed(
                                Response.Status.FORBIDDEN,
                                QueryValidator.failedValidationToMessage(requiredRolesValidation));
                    }
                    return RequestValidation.failed(
                            Response.Status.BAD_REQUEST,
                            QueryValidator.failedValidationToMessage(projectionValidation));
                } catch (IllegalArgumentException e) {
                    // The message quotes the raw parameter, before trimming or upper-casing.
                    return RequestValidation.failed(
                            Response.Status.BAD_REQUEST,
                            String.format("Projection <%s> does not exist", projectionString));
                }
            }
        } else {
            return RequestValidation.ok();
        }
    }

    @Override
    protected RequestValidation validateSelectionAttributes() {
        String selectionAttributes = this.queryContext.getSelectionAttributes();
        if (selectionAttributes != null) {
            // Input such as only separators or spaces leaves an empty list, which is rejected
            // below with 400.
            List<String> attributes = extractAttributesFrom(selectionAttributes);
            if (!attributes.isEmpty()) {
                QueryValidationResult attributesExistValidation =
                        this.apiResource.validateSelectionAttributes(attributes);

                if (attributesExistValidation.isSuccess()) {
                    QueryValidationResult requiredRolesValidation =
                            this.validateRequiredRoles(this.apiResource.getAttributesFor(attributes));
                    if (requiredRolesValidation.isSuccess()) {
                        // Mandatory attributes are added to the list only here, after the role
                        // check on the requested ones.
                        this.queryDataBuilder.withSelectionAttributes(ensureMandatoryAttributes(attributes));
                        return RequestValidation.ok();
                    }
                    return RequestValidation.failed(
                            Response.Status.FORBIDDEN,
                            QueryValidator.failedValidationToMessage(requiredRolesValidation));
                }
                return RequestValidation.failed(
                        Response.Status.BAD_REQUEST,
                        QueryValidator.failedValidationToMessage(attributesExistValidation));
            }
            return RequestValidation.failed(
                    Response.Status.BAD_REQUEST, String.format("%s query parameter must contain values", QueryParameters.QUERY_PARAM_NAME_ATTRIBUTES));
        } else if (this.queryContext.getProjectionString() == null) {
            this.queryDataBuilder.withProjection(Projection.DEFAULT);
            return RequestValidation.ok();
        } else {
            return RequestValidation.ok();
        }
    }

    /**
     * Follows the same steps as selection: split, check existence, check roles. Existence is
     * checked with the selection-attribute rule, and no mandatory attributes are added.
     */
    @Override
    protected RequestValidation validateFilterAttributes() {
        String filterAttributes = this.queryContext.getFilterFields();
        if (filterAttributes != null) {
            List<String> attributes = extractAttributesFrom(filterAttributes);
            if (!attributes.isEmpty()) {
                QueryValidationResult attributesExistValidation =
                        this.apiResource.validateSelectionAttributes(attributes);

                if (attributesExistValidation.isSuccess()) {
                    QueryValidationResult requiredRolesValidation =
                            this.validateRequiredRoles(this.apiResource.getAttributesFor(attributes));
                    if (requiredRolesValidation.isSuccess()) {
                        this.queryDataBuilder.withFilterAttributes(attributes);
                        return RequestValidation.ok();
                    }
                    return RequestValidation.failed(
                            Response.Status.FORBIDDEN,
                            QueryValidator.failedValidationToMessage(requiredRolesValidation));
                }
                return RequestValidation.failed(
                        Response.Status.BAD_REQUEST,
                        QueryValidator.failedValidationToMessage(attributesExistValidation));
            }
            return RequestValidation.failed(
                    Response.Status.BAD_REQUEST, "filterFields query parameter must contain values");
        } else {
            return RequestValidation.ok();
        }
    }

    @Override
    protected RequestValidation validateRestrictions() {
        // Provided restrictions are collected first, then defaults for custom parameters that were
        // not sent, then the resource's modifiers are checked. The list reaches the builder only
        // after all three pass.
        List<QueryRestriction<String>> restrictions = new ArrayList<>();

        if (this.queryContext.getRestrictions() != null) {
            var validation = this.validateProvidedRestrictions(restrictions);
            if (validation.failed()) {
                return validation;
            }
        }

        var validation = this.validateCustomDefaults(restrictions);
        if (validation.failed()) {
            return validation;
        }

        validation = this.validateRestrictionModifiers(this.apiResource.getRestrictionModifiers());
        if (validation.failed()) {
            return validation;
        }

        this.queryDataBuilder.withRestrictions(restrictions);
        return RequestValidation.ok();
    }

    private RequestValidation validateCustomDefaults(List<QueryRestriction<String>> restrictions) {
        var customValidationMap = this.apiResource.getCustomQueryParams();
        for (var customValidationEntry : customValidationMap.entrySet()) {
            String attribute = customValidationEntry.getKey();
            // A key may name alternatives joined by "|", such as "from|to". If none of them was
            // sent, the custom function runs with an empty value list and can add default
            // restrictions.
            List<String> attributes = List.of(attribute.split("\\|"));
            if (attributes.stream().noneMatch(this::hasProvidedRestrictionFor)) {
                var customValidation = customValidationEntry.getValue();
                // Custom parameters with no function have no default to apply.
                if (customValidation == null) {
                    continue;
                }

                MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictionMap = new MultivaluedHashMap<>();
                RequestValidation validationResult =
                        customValidation.apply(Collections.emptyList(), restrictionMap, this.queryDataBuilder);

                if (validationResult.failed()) {
                    return validationResult;
                }
                restrictionMap.forEach(
                        (restrictionAttribute, values) -> restrictions.add(QueryRestriction.in(restrictionAttribute, values)));
            }
        }
        return RequestValidation.ok();
    }

    private RequestValidation validateProvidedRestrictions(List<QueryRestriction<String>> restrictions) {
        for (Map.Entry<String, List<String>> entry :
                this.queryContext.getRestrictions().entrySet()) {
            // The operator prefix is removed before alias resolution, so "not.alias" resolves the
            // alias and keeps NOT_IN.
            RestrictionKey restrictionKey = parseRestrictionKey(entry.getKey());
            String attributeName = getAttributeName(restrictionKey.attributeName());

            var customValidation = this.apiResource.getCustomQueryParam(attributeName);
            // Reserved parameters are skipped after alias resolution, so an alias that maps to a
            // reserved name is ignored too.
            if (QueryParameters.isReservedQueryParam(attributeName)) {
                continue;
            }

            // Custom parameters are split like attribute lists, which lower-cases values and
            // removes duplicates. Other parameters go through the general restriction value
            // parser.
            List<String> parameterValues = customValidation != null
                    ? extractAttributesFrom(entry.getValue())
                    : QueryUtils.extractRestrictionValues(entry.getValue());

            if (customValidation != null) {
                // A single-resource path allows only one value for each custom parameter.
                if (this.queryPath.isSingleResourcePath() && parameterValues.size() > 1) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, "Single resource queries can only have one parameter value each");
                }
                // Use a map to collect possibly multiple resource attributes and their values.
                MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictionMap = new MultivaluedHashMap<>();
                RequestValidation validation = customValidation.apply(parameterValues, restrictionMap, this.queryDataBuilder);
                if (validation.failed()) {
                    return validation;
                }
                restrictionMap.forEach(
                        (attribute, values) -> restrictions.add(new QueryRestriction<>(attribute, values, restrictionKey.operator())));
                continue;
            }

            RequestValidation validation = validateRestriction(restrictions, attributeName, parameterValues, restrictionKey.operator());
            if (validation.failed()) {
                return validation;
            }
        }
        return RequestValidation.ok();
    }

    /**
     * Keys without an alias are returned unchanged.
     */
    private String getAttributeName(String key) {
        Map<String, String> pathAliases = this.apiResource.getQueryAliases();
        return pathAliases.getOrDefault(key, key);
    }

    /**
     * Removes duplicates only within each entry. ["a<sep>b", "b"] gives [a, b, b].
     */
    public static List<String> extractAttributesFrom(final List<String> attributeParameterList) {
        return attributeParameterList.stream()
                .map(SimpleValidationStrategy::extractAttributesFrom)
                .flatMap(Collection::stream)
                .toList();
    }

    private QueryValidationResult validateRequiredRoles(final List<ResourceAttribute<?, ?>> attributes) {
        for (final ResourceAttribute<?, ?> attribute : attributes) {
            // Attributes without a required role always pass. The first attribute whose role the
            // user lacks produces a forbidden result naming that attribute.
            if (!attribute
                    .getRequiredRole()
                    .map(this.queryContext.getSecurityContext()::isUserInRole)
                    .orElse(true)) {
                return QueryValidationResult.attributeForbidden().withDetails(attribute.getName());
            }
        }

        return QueryValidationResult.validationSuccess();
    }

    /**
     * Keeps the requested order and appends the missing mandatory names, flattened attributes
     * included. Matching is exact string equality against the lower-cased requested names.
     */
    private List<String> ensureMandatoryAttributes(final List<String> attributes) {
        List<String> newAttributes = new ArrayList<>(attributes);
        this.apiResource.getAllAttributesWithFlattened().stream()
                .filter(ResourceAttribute::isMandatory)
                .map(ResourceAttribute::getName)
                .filter(Predicate.not(newAttributes::contains))
                .forEach(newAttributes::add);
        return newAttributes;
    }

    private RequestValidation validateRestriction(
            List<QueryRestriction<String>> restrictions,
            String attributeName,
            List<String> attributeValues,
            QueryOperator operator) {
        // MAX_EQ ignores any values. It needs a selectable singular attribute with a numeric Java
        // type and is stored with an empty value list.
        if (operator == QueryOperator.MAX_EQ) {
            QueryValidationResult attributeValidation = this.apiResource.validateSelectionAttribute(attributeName);
            if (!attributeValidation.isSuccess()) {
                return RequestValidation.failed(
                        Response.Status.BAD_REQUEST, QueryValidator.failedValidationToMessage(attributeValidation));
            }
            var attribute = this.apiResource.getSingleAttribute(attributeName);
            if (attribute instanceof ResourceSingularAttribute<?, ?> singularAttribute
                    && QueryUtils.isReflectedAsNumber(singularAttribute.getSingularAttribute().getJavaType())) {
                restrictions.add(new QueryRestriction<>(attribute, Collections.emptyList(), QueryOperator.MAX_EQ));
                return RequestValidation.ok();
            }
            return RequestValidation.failed(
                    Response.Status.BAD_REQUEST, "MAX_EQ can only be used for numeric singular attributes");
        }
        if (!attributeValues.isEmpty()) {
            // Every value is validated before anything is added, so one bad value leaves the list
            // untouched.
            for (String attributeValue : attributeValues) {
                QueryValidationResult attributeValidation =
                        this.apiResource.validateRestrictionAttribute(attributeName, attributeValue);
                if (attributeValidation.isSuccess()) {
                    continue;
                }
                return RequestValidation.failed(
                        Response.Status.BAD_REQUEST, QueryValidator.failedValidationToMessage(attributeValidation));
            }
            var attribute = this.apiResource.getSingleAttribute(attributeName);
            restrictions.add(new QueryRestriction<>(attribute, attributeValues, operator));
            return RequestValidation.ok();
        }
        // Reached when a non-MAX_EQ key arrives with no usable values.
        return RequestValidation.failed(
                Response.Status.BAD_REQUEST, String.format("Query parameter <%s> must contain a value", attributeName));
    }

    /**
     * Examples: "not.status" gives ("status", NOT_IN), "maxeq.price" gives ("price", MAX_EQ), and
     * "status" gives ("status", IN). Prefix matching is case-sensitive, and at most one prefix is
     * removed.
     */
    private RestrictionKey parseRestrictionKey(String rawKey) {
        if (rawKey.startsWith("not.")) {
            return new RestrictionKey(rawKey.substring(4), QueryOperator.NOT_IN);
        }
        if (rawKey.startsWith("maxeq.")) {
            return new RestrictionKey(rawKey.substring(6), QueryOperator.MAX_EQ);
        }
        return new RestrictionKey(rawKey, QueryOperator.IN);
    }

    /**
     * Compares key names after alias resolution. Without restrictions nothing was provided.
     */
    private boolean hasProvidedRestrictionFor(String attributeName) {
        if (this.queryContext.getRestrictions() == null) {
            return false;
        }
        // Uses case-sensitive equals, so a key differing from the custom name only in case does
        // not count as provided.
        return this.queryContext.getRestrictions().keySet().stream()
                .map(this::parseRestrictionKey)
                .map(RestrictionKey::attributeName)
                .map(this::getAttributeName)
                .anyMatch(attributeName::equals);
    }

    /**
     * Holds the attribute name after prefix removal but before alias resolution, with the operator
     * the prefix chose.
     */
    private record RestrictionKey(String attributeName, QueryOperator operator) {
    }

    /**
     * String.split takes the separator as a regular expression. Tokens are stripped and
     * lower-cased with the default locale, then empty tokens and bare separators are dropped.
     * Duplicates are removed, keeping the first occurrence in place.
     */
    private static List<String> extractAttributesFrom(final String attributeParameter) {
        return Stream.of(attributeParameter.split(QueryParameters.ATTRIBUTE_SEPARATOR))
                .map(String::strip)
                .map(String::toLowerCase)
                .filter(Predicate.not(String::isEmpty))
                .filter(s -> !QueryParameters.ATTRIBUTE_SEPARATOR.equals(s))
                .distinct()
                .toList();
    }
}
