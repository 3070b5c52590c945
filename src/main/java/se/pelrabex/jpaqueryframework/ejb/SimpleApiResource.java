package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.List;
import java.util.Map;

import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Simple resource API, corresponding to a resource based on a single entity.
 *
 * @param <T>
 *            The underlying type of objects the resource manages.
 */
public interface SimpleApiResource<T> extends ApiResource, ApiResourceSnippet<T> {

    /**
     * Gets the ID attribute for the resource.
     *
     * @return The ID attribute, not null.
     */
    ResourceSingularAttribute<? super T, ?> getIdAttribute();

    /**
     * Gets the attribute that defines a parent relationship, if any.
     *
     * @return The parent relationship attribute.
     */
    Attribute<? super T, ?> getParentRelationAttribute();

    /**
     * Validates the projection against the resource.
     *
     * @param projection
     *            The projection to validate.
     * @return The validation result.
     */
    QueryValidationResult validateProjection(Projection projection);

    /**
     * Validates the resource definition.
     */
    void validate();

    /**
     * Gets the list of attributes from a list of field names.
     *
     * @param fields
     *            A list of field names. May be empty, in which case the resource definition is
     *            used.
     * @return A list of associated attribute definitions, matching the field names.
     */
    List<ResourceAttribute<?, ?>> getAttributesFor(List<String> fields);

    /**
     * Gets the list of attributes from a projection. If no projection is available, the default
     * projection may be loaded; e.g. for a list fetch, the list projection may be returned.
     *
     * @param projection
     *            The projection to load. May be empty, in which case the resource definition is
     *            used.
     * @return The attribute list. May return an empty list.
     */
    List<ResourceAttribute<?, ?>> getAttributesFor(Projection projection);

    /**
     * Gets the API's field name aliases for the REST query when fetching a list of entities.
     *
     * @return The aliases; may be empty.
     */
    Map<String, String> getQueryAliases();

    /**
     * Gets the API's custom query parameters for the REST query when fetching a list of
     * entities.
     *
     * @return The custom query parameters.
     */
    Map<String, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>, String>, QueryDataBuilder, RequestValidation>> getCustomQueryParams();

    /**
     * The handler takes a list of strings, a multimap from single attributes to string values, and
     * the query builder, and returns a RequestValidation. This interface does not define the
     * result for an unregistered name, so check hasCustomQueryParam first.
     */
    TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>, String>, QueryDataBuilder, RequestValidation> getCustomQueryParam(
                    String paramName);

    /**
     * Use this as a guard before getCustomQueryParam, because an unregistered name has no defined
     * handler.
     */
    boolean hasCustomQueryParam(String paramName);

}
