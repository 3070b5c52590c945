package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.EntityManager;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Logger;

import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.PageResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Turns raw request parameters into QueryData through QueryValidator, then runs it with
 * QueryExecutor for SimpleApiResource paths or UnionQueryExecutor for CompoundApiResource paths.
 */
public class QueryBean {
    private static final Logger LOG = Logger.getLogger(QueryBean.class.getName());

    private final EntityManager em;
    private final ApiResourceProvider apiResourceProvider;
    private final AccessController accessController;

    /**
     * Leaves accessController null, so validate() builds QueryValidator without an access
     * controller.
     */
    public QueryBean(final EntityManager em, ApiResourceProvider apiResourceProvider) {
        this(em, apiResourceProvider, null);
    }

    public QueryBean(final EntityManager em, ApiResourceProvider apiResourceProvider, AccessController accessController) {
        this.em = em;
        this.apiResourceProvider = apiResourceProvider;
        this.accessController = accessController;
    }

    /**
     * Get a list of resources matching the resource path.
     *
     * @param path The URI path.
     * @param projectionParameter The projection of data on the resource.
     * @param fieldsParameter The attributes explicitly selected.
     * @param startAtParameter The offset of results to fetch.
     * @param maxResultsParameter The maximum number of results to fetch.
     * @param sortBy The field to sort on.
     * @param ascending Sorting order.
     * @param filter The free text search parameter.
     * @param uriInfo The URI info.
     * @param securityContext The security context.
     * @param httpServletRequest The servlet request.
     *
     * @return A list of resources matching the resource path.
     */
    public Response getResources(
            String path,
            String projectionParameter,
            String fieldsParameter,
            String startAtParameter,
            String maxResultsParameter,
            String sortBy,
            String ascending,
            String filter,
            UriInfo uriInfo,
            SecurityContext securityContext,
            HttpServletRequest httpServletRequest
    ) {
        // Passing null for filterFields means none were given, so filtering falls back to the
        // fetched attributes.
        return getResources(path, projectionParameter, fieldsParameter, startAtParameter, maxResultsParameter, sortBy,
                ascending, filter, null, uriInfo, securityContext, httpServletRequest);
    }

    /**
     * Get a list of resources matching the resource path.
     *
     * @param path The URI path.
     * @param projectionParameter The projection of data on the resource.
     * @param fieldsParameter The attributes explicitly selected.
     * @param startAtParameter The offset of results to fetch.
     * @param maxResultsParameter The maximum number of results to fetch.
     * @param sortBy The field to sort on.
     * @param ascending Sorting order.
     * @param filter The free text search parameter.
     * @param filterFields The fields on which to apply free text search.
     * @param uriInfo The URI info.
     * @param securityContext The security context.
     * @param httpServletRequest The servlet request.
     *
     * @return A list of resources matching the resource path.
     */
    public Response getResources(
            String path,
            String projectionParameter,
            String fieldsParameter,
            String startAtParameter,
            String maxResultsParameter,
            String sortBy,
            String ascending,
            String filter,
            String filterFields,
            UriInfo uriInfo,
            SecurityContext securityContext,
            HttpServletRequest httpServletRequest
    ) {
        // Only raw strings are collected here; parsing and rejection happen in validate().
        // Restriction keys are lower-cased by withRestrictions.
        var queryContext = new QueryContext(path, securityContext, httpServletRequest, apiResourceProvider)
                .withProjection(projectionParameter)
                .withSelection(fieldsParameter)
                .withStartAt(startAtParameter)
                .withMaxResult(maxResultsParameter)
                .withSortBy(sortBy).withAscending(ascending)
                .withFilter(filter).withFilterFields(filterFields)
                .withRestrictions(uriInfo.getQueryParameters())
                .withDefaultRequiredRole(apiResourceProvider.getDefaultRequiredRole());
        var validation = validate(queryContext);

        // A failed validation returns before any database query is run.
        if(validation.failed()) {
            return validation.apiErrorResponse();
        } else {
            var queryData = (QueryData) validation.entity(QueryValidator.VALIDATION_QUERY_DATA_KEY);
            // The page and the total are two separate queries over the same restrictions and
            // joins, so total counts all matches and not just this page.
            return PageResponse.ok(get(queryData))
                    .total(count(queryData))
                    .startAt(queryData.getStartAt())
                    .maxResults(queryData.getMaxResults())
                    .build();
        }
    }

    /**
     * Get a single resource matching the resource path.
     *
     * @param path The URI path.
     * @param projectionParameter The projection of data on the resource.
     * @param fieldsParameter The attributes explicitly selected.
     * @param uriInfo The URI info.
     * @param securityContext The security context.
     * @param httpServletRequest The servlet request.
     *
     * @return The single resource matching the resource path.
     */
    public Response getSingleResource(
            String path,
            String projectionParameter,
            String fieldsParameter,
            UriInfo uriInfo,
            SecurityContext securityContext,
            HttpServletRequest httpServletRequest
    ) {
        var queryContext = new QueryContext(path, securityContext, httpServletRequest, apiResourceProvider)
                .withProjection(projectionParameter)
                .withSelection(fieldsParameter)
                .withRestrictions(uriInfo.getQueryParameters())
                .withDefaultRequiredRole(apiResourceProvider.getDefaultRequiredRole());
        var validation = validate(queryContext);
        if(validation.failed()) {
            return validation.apiErrorResponse();
        } else {
            var data = get((QueryData) validation.entity(QueryValidator.VALIDATION_QUERY_DATA_KEY));
            // An empty result can mean the resource is missing or that security restrictions hide
            // it. A second query with the security override tells the two apart.
            if(data.isEmpty()) {
                // This context sets no paging, sort or filter, so only the path, projection,
                // selection and restrictions decide the lookup.
                queryContext = new QueryContext(path, securityContext, httpServletRequest, apiResourceProvider)
                        .withSecurityOverride(true)
                        .withProjection(projectionParameter)
                        .withSelection(fieldsParameter)
                        .withDefaultRequiredRole(apiResourceProvider.getDefaultRequiredRole())
                        .withRestrictions(uriInfo.getQueryParameters());
                validation = validate(queryContext);
                data = get((QueryData) validation.entity(QueryValidator.VALIDATION_QUERY_DATA_KEY));
                if(data.isEmpty()) {
                    // Nothing matches even without security, so the resource does not exist.
                    return ApiErrorResponse.notFound(uriInfo.getRequestUri().toString());
                } else {
                    // The resource exists but is hidden from this caller.
                    return ApiErrorResponse.forbidden();
                }
            } else if(data.size() > 1) {
                // A single-resource path must match at most one row, so more is treated as a
                // server error and logged with the path.
                LOG.severe("Expected only one result but got %s during call to %s"
                        .formatted(data.size(), path));
                return ApiErrorResponse.internalServerError();
            } else {
                return Response.ok(data.getFirst()).build();
            }
        }
    }

    private RequestValidation validate(QueryContext queryContext) {
        // With access control, the validator also receives the AccessController.
        var validator = hasAccessControl() ? new QueryValidator(queryContext, this.accessController) : new QueryValidator(queryContext);

        return validator.validate();
    }

    /**
     * Any ApiResource that is neither simple nor compound fails with a RuntimeException, both here
     * and in count().
     */
    private List<LinkedHashMap<String, Object>> get(QueryData queryData) {
        var resource = queryData.getPathData().apiResource();

        if (resource instanceof SimpleApiResource<?>) {
            return getSimpleQuery(queryData);
        } else if (resource instanceof CompoundApiResource) {
            return getCompoundQuery(queryData);
        } else {
            throw new RuntimeException("Unknown ApiResource type %s".formatted(resource.getClass().getSimpleName()));
        }
    }

    private long count(QueryData queryData) {
        var resource = queryData.getPathData().apiResource();

        if (resource instanceof SimpleApiResource<?>) {
            return countSimpleQuery(queryData);
        } else if (resource instanceof CompoundApiResource) {
            return countCompoundQuery(queryData);
        } else {
            throw new RuntimeException("Unknown ApiResource type %s".formatted(resource.getClass().getSimpleName()));
        }
    }

    /**
     * Attribute lists are ordered with sortAttributes before execution; countSimpleQuery passes
     * them unsorted.
     */
    private <T> List<LinkedHashMap<String, Object>> getSimpleQuery(QueryData queryData) {
        @SuppressWarnings("unchecked")
        var apiResource = (ApiResourceSnippet<T>) queryData.getPathData().apiResource();
        var attributesToGet = apiResource
                .sortAttributes(calculateAttributesToGetForSimpleQuery(queryData));
        var filterAttributes = apiResource
                .sortAttributes(calculateFilterAttributesForSimpleQuery(queryData));
        @SuppressWarnings("unchecked")
        var queryExecutor = new QueryExecutor<T>(em, apiResource);

        // The WHERE clause gets the path restrictions, but joins are computed from request
        // restrictions only; path joins come from pathData.joins() inside joinsFrom.
        return queryExecutor.get(
                attributesToGet, filterAttributes,
                restrictionsFrom(queryData, true),
                sortRestrictionsFrom(queryData, (SimpleApiResource<?>) apiResource),
                queryData.getPathData().securityRestrictions(),
                joinsFrom(apiResource, queryData, attributesToGet, filterAttributes, restrictionsFrom(queryData, false)),
                queryData.getPathData().securityJoins(),
                queryData.getStartAt(), queryData.getMaxResults(),
                queryData.getSortBy(), queryData.isAscending(), queryData.getFilter());
    }

    /**
     * Must use the same restrictions, security restrictions, joins and filter as getSimpleQuery,
     * or the reported total will not match the rows returned. Paging and sorting are left out.
     */
    private <T> long countSimpleQuery(QueryData queryData) {
        @SuppressWarnings("unchecked")
        var apiResource = (ApiResourceSnippet<T>) queryData.getPathData().apiResource();
        var attributesToGet = calculateAttributesToGetForSimpleQuery(queryData);
        var filterAttributes = calculateFilterAttributesForSimpleQuery(queryData);
        @SuppressWarnings("unchecked")
        var queryExecutor = new QueryExecutor<T>(em, apiResource);
        return queryExecutor.count(
                attributesToGet,
                filterAttributes,
                restrictionsFrom(queryData, true),
                queryData.getPathData().securityRestrictions(),
                joinsFrom(apiResource, queryData, attributesToGet, filterAttributes, restrictionsFrom(queryData, false)),
                queryData.getPathData().securityJoins(),
                queryData.getFilter()
        );
    }

    /**
     * Sort restrictions go to UnionQueryExecutor as raw QuerySortRestriction values, and joins
     * come only from the path data.
     */
    private List<LinkedHashMap<String, Object>> getCompoundQuery(QueryData queryData) {
        var apiResource = (CompoundApiResource) queryData.getPathData().apiResource();
        var attributesToGet = apiResource.sortAttributes(calculateAttributesToGetForCompoundQuery(queryData));
        var filterAttributes = apiResource.sortAttributes(calculateFilterAttributesForCompoundQuery(queryData));
        var queryExecutor = new UnionQueryExecutor(em, apiResource);
        return queryExecutor.get(attributesToGet, filterAttributes, restrictionsFrom(queryData, true),
                queryData.getSortRestrictions(), queryData.getPathData().securityRestrictions(),
                queryData.getPathData().joins(), queryData.getPathData().securityJoins(), queryData.getStartAt(),
                queryData.getMaxResults(), UnionQueryExecutor.sortByFrom(queryData.getSortBy()), queryData.isAscending(),
                queryData.getFilter());
    }

    private long countCompoundQuery(QueryData queryData) {
        var apiResource = (CompoundApiResource) queryData.getPathData().apiResource();
        var attributesToGet = apiResource.sortAttributes(calculateAttributesToGetForCompoundQuery(queryData));
        var filterAttributes = apiResource.sortAttributes(calculateFilterAttributesForCompoundQuery(queryData));
        var queryExecutor = new UnionQueryExecutor(em, apiResource);
        return queryExecutor.count(attributesToGet, filterAttributes, restrictionsFrom(queryData, true),
                queryData.getPathData().securityRestrictions(), queryData.getPathData().joins(),
                queryData.getPathData().securityJoins(), queryData.getFilter());
    }

    /**
     * Calculate the fields from the database that need to be selected.<br>
     * Those can be either:<br>
     * <ul>
     * <li>Fields associated with explicitly selected fields.</li>
     * <li>Fields associated with selected projection.</li>
     * <li>The default fields if neither are explicitly defined.</li>
     * </ul>
     *
     * @param queryData                Data on the parsed user request.
     * @return                         A list of all the fields to get from the database.
     */
    private static List<ResourceAttribute<?, ?>> calculateAttributesToGetForSimpleQuery(QueryData queryData) {
        var apiResource = (SimpleApiResource<?>) queryData.getPathData().apiResource();
        var fieldAttributes = apiResource.getAttributesFor(queryData.getSelectionAttributes());
        // Projection attributes come first, then selected fields not already present, so there are
        // no duplicates. Example: projection [id, name] and fields name,type give [id, name,
        // type].
        var attributesToGet = queryData.getProjection()
                .<List<ResourceAttribute<?, ?>>>map(apiResource::getAttributesFor)
                .map(ArrayList::new)
                .orElseGet(ArrayList::new);

        if (!fieldAttributes.isEmpty()) {
            // Only the explicitly selected fields are expanded with their flattened attributes;
            // projection attributes are added as they are.
            apiResource.getAttributesWithFlattened(fieldAttributes)
                    .stream()
                    .filter(Predicate.not(attributesToGet::contains))
                    .forEach(attributesToGet::add);
        } else if (attributesToGet.isEmpty()) {
            attributesToGet.addAll(apiResource.getAttributesWithFlattened(apiResource.getAttributesFor(Projection.DEFAULT)));
        }

        return attributesToGet;
    }

    private static List<ResourceAttribute<?, ?>> calculateFilterAttributesForSimpleQuery(QueryData queryData) {
        var apiResource = (SimpleApiResource<?>) queryData.getPathData().apiResource();

        // True whenever filter fields were supplied, even as an empty list; free text search is
        // then limited to exactly those fields.
        if(queryData.hasFilterAttributes()) {
            var filterFieldAttributes = apiResource.getAttributesFor(queryData.getFilterAttributes());
            return apiResource.getAttributesWithFlattened(filterFieldAttributes);
        } else {
            // Without filter fields, the free text filter searches the same attributes that are
            // fetched.
            return calculateAttributesToGetForSimpleQuery(queryData);
        }
    }

    /**
     * Calculate the fields from the database that need to be selected.<br>
     * Those can be either:<br>
     * <ul>
     * <li>Fields associated with explicitly selected fields.</li>
     * <li>Fields associated with selected projection.</li>
     * <li>The default fields if neither are explicitly defined.</li>
     * </ul>
     *
     * @param queryData                Data on the parsed user request.
     * @return                         A list of all the fields to get from the database.
     */
    private static List<String> calculateAttributesToGetForCompoundQuery(QueryData queryData) {
        var apiResource = (CompoundApiResource) queryData.getPathData().apiResource();
        var fieldAttributes = queryData.getSelectionAttributes();
        var attributesToGet = queryData.getProjection()
          .<List<String>>map(apiResource::getAttributesFor)
        .map(ArrayList::new)
                .orElseGet(ArrayList::new);

        if (!fieldAttributes.isEmpty()) {
            fieldAttributes.stream()
                    .filter(Predicate.not(attributesToGet::contains))
                    .forEach(attributesToGet::add);
        } else if (attributesToGet.isEmpty()) {
            attributesToGet.addAll(apiResource.getAttributesFor(Projection.DEFAULT));
        }

        return attributesToGet;
    }

    private static List<String> calculateFilterAttributesForCompoundQuery(QueryData queryData) {
        if(queryData.hasFilterAttributes()) {
            return queryData.getFilterAttributes();
        } else {
            return calculateAttributesToGetForCompoundQuery(queryData);
        }
    }

    /**
     * Converts each string value to the attribute's value type. Only a Date parse failure becomes
     * a BadRequestException; a bad integer, long or UUID throws NumberFormatException or
     * IllegalArgumentException instead.
     */
    private static List<QueryRestriction<Object>> transformRestrictions(List<QueryRestriction<String>> restrictions) {
        List<QueryRestriction<Object>> typedRestrictions = new ArrayList<>();

        for (var restriction : restrictions) {
            ResourceSingleAttribute<?, ?> singleAttribute = restriction.attribute();
            List<Object> typedValues = new ArrayList<>();

            for(var stringValue : restriction.values()) {
                Object value;
                Class<?> fieldClass = singleAttribute.getValueType();

                if (fieldClass.isEnum()) {
                    var converter = new EnumConverter<>(fieldClass);
                    value = converter.convert(stringValue);
                } else if (fieldClass.equals(Integer.class) || fieldClass.equals(int.class)) {
                    value = Integer.parseInt(stringValue);
                } else if (fieldClass.equals(Long.class) || fieldClass.equals(long.class)) {
                    value = Long.parseLong(stringValue);
                } else if (fieldClass.equals(Boolean.class) || fieldClass.equals(boolean.class)) {
                    // Any value other than a case-insensitive "true" becomes false, so it is never
                    // rejected.
                    value = Boolean.parseBoolean(stringValue);
                } else if (fieldClass.equals(UUID.class)) {
                    value = UUID.fromString(stringValue);
                } else if (fieldClass.equals(Date.class)) {
                    try {
                        // Values must match the yyyy-MM-dd pattern of the default date format.
                        value = QueryFramework.getDefaultDateFormat().parse(stringValue);
                    } catch (ParseException e) {
                        throw new BadRequestException(
                                "Value %s not valid for attribute %s".formatted(stringValue, singleAttribute.getName()),
                                e
                        );
                    }
                } else {
                    // cast succeeds only when the value type is String or a supertype of String;
                    // any other type throws ClassCastException.
                    value = fieldClass.cast(stringValue);
                }

                typedValues.add(value);
            }

            typedRestrictions.add(
                    new QueryRestriction<>(
                            singleAttribute,
                            typedValues,
                            restriction.operator()
                    )
            );
        }

        return typedRestrictions;
    }

    /**
     * Resolves each sort restriction's attribute path to a single attribute, then types its values
     * like an ordinary restriction.
     */
    private static List<QueryRestriction<Object>> sortRestrictionsFrom(QueryData queryData, SimpleApiResource<?> resource) {
        List<QueryRestriction<String>> restrictions = queryData.getSortRestrictions().stream()
                .map(restriction ->
                        new QueryRestriction<>(
                                resource.getSingleAttribute(restriction.attributePath()),
                                restriction.values(),
                                restriction.operator()
                        )
                )
                .toList();

        return transformRestrictions(restrictions);
    }

    /**
     * Request restrictions always come first; pass false to leave out the path restrictions, as
     * join calculation does.
     */
    private static List<QueryRestriction<Object>> restrictionsFrom(QueryData queryData, boolean includePathRestrictions) {
        List<QueryRestriction<Object>> restrictions = new ArrayList<>(transformRestrictions(queryData.getRestrictions()));
        if(includePathRestrictions) {
            restrictions.addAll(transformRestrictions(queryData.getPathData().pathRestrictions()));
        }

        return restrictions;
    }

    private static <T> List<ResourceAttribute<?, ?>> joinsFrom(
            ApiResourceSnippet<T> apiResource,
            QueryData queryData,
            List<ResourceAttribute<?, ?>> attributesToGet,
            List<ResourceAttribute<?, ?>> filterAttributes,
            List<QueryRestriction<Object>> restrictions) {
        // Path joins come first, followed by the joins needed for the fetched attributes, the
        // filter attributes that are not fetched and the request restrictions.
        List<ResourceAttribute<?, ?>> joins = new ArrayList<>(queryData.getPathData().joins());
        List<ResourceAttribute<?, ?>> attributes = new ArrayList<>(attributesToGet);
        filterAttributes.stream().filter(Predicate.not(attributes::contains)).forEach(attributes::add);

        joins.addAll(QueryExecutor.joinsFrom(
                apiResource, attributes, restrictions, ""));

        return joins;
    }

    private boolean hasAccessControl() {
        return accessController != null;
    }
}
