package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MultivaluedMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Abstract base class for all API resources.
 * <p>
 * This class implements the {@link SimpleApiResource} interface
 *
 * @param <T> represents the JPA entity type of the resource
 */
public abstract class AbstractApiResource<T> extends ApiResourcePart<T> implements SimpleApiResource<T> {

    /**
     * The attribute representing the ID of the resource.
     */
    protected final ResourceSingularAttribute<? super T, ?> idAttribute;
    
    /**
     * The attribute representing the parent relation of the resource.
     */
    protected final Attribute<? super T, ?> parentRelationAttribute;
    
    /**
     * A collection of projections defined for the resource.
     */

    protected final Map<Projection, Set<String>> projections = new HashMap<>();
    
    /**
     * The default sort attribute for queries on this resource.
     */
    protected final String defaultSortAttribute;

    /**
     * A list of functions that can modify the restrictions of the query.
     */
    private final List<Function<QueryDataBuilder, RequestValidation>> restrictionModifiers = new ArrayList<>();
    
    /**
     * A map of query aliases for the resource.
     */
    private final Map<String, String> queryAliases = new HashMap<>();
    
    /**
     * A map of custom query parameters with their validation functions.
     */
    private final Map<String, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>, String>,QueryDataBuilder, RequestValidation>> customQueryParams = new HashMap<>();

    /**
     * Constructor for AbstractApiResource.
     *
     * @param type       The type of the entity represented by this resource.
     * @param idAttribute The attribute representing the ID of the entity.
     */
    protected AbstractApiResource(Class<T> type, ResourceSingularAttribute<? super T, ?> idAttribute) {
        // Chains to the five-argument constructor with no parent relation, no default sort
        // attribute and no required role.
        this(type, idAttribute, null, null);
    }

    /**
     * Constructor for AbstractApiResource.
     *
     * @param type                  The type of the entity represented by this resource.
     * @param idAttribute           The attribute representing the ID of the entity.
     */
    protected AbstractApiResource(Class<T> type, ResourceSingularAttribute<? super T, ?> idAttribute, Attribute<? super T, ?> parentRelationAttribute) {
        this(type, idAttribute, parentRelationAttribute, null);
    }

    /**
     * Passes a null required role, so this overload adds no role on top of what the attribute
     * definitions require.
     */
    protected AbstractApiResource(Class<T> type, ResourceSingularAttribute<? super T, ?> idAttribute, Attribute<? super T, ?> parentRelationAttribute, String defaultSortAttribute) {
        this(type, idAttribute, parentRelationAttribute, defaultSortAttribute, null);
    }

    /**
     * Constructor for AbstractApiResource.
     *
     * @param type                  The type of the entity represented by this resource.
     * @param idAttribute           The attribute representing the ID of the entity.
     * @param parentRelationAttribute The attribute representing the parent relation.
     * @param defaultSortAttribute  The default sort attribute for the resource.
     * @param requiredRole          The role required to access this resource.
     */
    protected AbstractApiResource(Class<T> type, ResourceSingularAttribute<? super T, ?> idAttribute, Attribute<? super T, ?> parentRelationAttribute, String defaultSortAttribute, String requiredRole) {
        // The superclass also receives the default sort attribute. The copy kept here is what
        // subclasses read through the protected field.
        super(type, requiredRole, defaultSortAttribute);
        this.idAttribute = idAttribute;
        this.parentRelationAttribute = parentRelationAttribute;
        this.defaultSortAttribute = defaultSortAttribute;
    }

    /**
     * Validates a projection.
     *
     * @param projection The projection to validate.
     * @return The result of the validation.
     */
    @Override
    public QueryValidationResult validateProjection(Projection projection) {
        // ALL and DEFAULT always validate, even when no projection was registered for them. Any
        // other projection is valid only after addProjection has been called for it.
        if (projection != Projection.ALL && projection != Projection.DEFAULT && !projections.containsKey(projection)) {
            return QueryValidationResult.projectionDoesNotExist().withDetails(projection.toString());
        }

        return QueryValidationResult.validationSuccess();
    }

    /**
     * Retrieves all attributes for a specified projection.
     *
     * @param projection The projection for which to retrieve attributes.
     * @return A list of {@link ResourceAttribute} representing the attributes for the specified projection.
     */
    @Override
    public List<ResourceAttribute<?, ?>> getAttributesFor(Projection projection) {
        // A registered projection wins over the ALL/DEFAULT fallback, so registering DEFAULT
        // narrows it. Unknown names in a projection are not rejected at registration; they only
        // fail here, when getAttribute looks them up.
        if (projections.containsKey(projection)) {
            return getAttributesWithFlattened(projections.get(projection).stream().map(this::getAttribute).collect(Collectors.toList()));
        }
        if (Projection.ALL == projection || Projection.DEFAULT == projection) {
            return getAllAttributes();
        }
        // Unregistered projections give an empty list rather than an error; callers that need to
        // reject them should call validateProjection first.
        return Collections.emptyList();
    }

    /**
     * Retrieves all attributes for a specified list of attribute keys.
     *
     * @param attributeKeys A list of attribute keys for which to retrieve attributes.
     * @return A list of {@link ResourceAttribute} representing the attributes for the specified keys.
     */
    @Override
    public List<ResourceAttribute<?, ?>> getAttributesFor(List<String> attributeKeys) {
        // Unlike the projection overload, this returns the attributes as looked up, without the
        // flattening step.
        return attributeKeys.stream().map(this::getAttribute).collect(Collectors.toList());
    }

    /**
     * Retrieves the attribute representing the ID of the resource.
     *
     * @return The attribute representing the ID of the resource.
     */
    @Override
    public ResourceSingularAttribute<? super T, ?> getIdAttribute() {
        return idAttribute;
    }

    /**
     * Retrieves the attribute representing the parent relation of the resource.
     *
     * @return The attribute representing the parent relation of the resource.
     */
    @Override
    public Attribute<? super T, ?> getParentRelationAttribute() {
        return parentRelationAttribute;
    }

    /**
     * Validates an attribute for selection.
     *
     * @param attribute The attribute to validate.
     * @return The result of the validation.
     */
    @Override
    public QueryValidationResult validateSelectionAttribute(String attribute) {
        // getAttribute reports an unknown name by throwing BadRequestException. This method turns
        // that into a result, so callers can validate without catching.
        try {
            getAttribute(attribute);
            return QueryValidationResult.validationSuccess();
        } catch (BadRequestException e) {
            return QueryValidationResult.attributeDoesNotExist().withDetails(attribute);
        }
    }

    /**
     * Validates a list of attributes for selection.
     *
     * @param attributes The list of attributes to validate.
     * @return The result of the validation.
     */
    @Override
    public QueryValidationResult validateSelectionAttributes(List<String> attributes) {
        // Stops at the first invalid name and reports only that one. For example, ["a", "x", "y"]
        // with x and y unknown reports "x".
        return attributes.stream().filter(attribute -> !validateSelectionAttribute(attribute).isSuccess())
                .findFirst().map(details -> QueryValidationResult.attributeDoesNotExist().withDetails(details))
                .orElse(QueryValidationResult.validationSuccess());
    }

    /**
     * Validates a restriction attribute.
     *
     * @param attributeString The name of the attribute to validate.
     * @param valueString The value of the attribute to validate.
     * @return The result of the validation.
     */
    @Override
    public QueryValidationResult validateRestrictionAttribute(String attributeString, String valueString) {
        QueryValidationResult attributeValidation = validateSelectionAttribute(attributeString);
        if(attributeValidation.isSuccess()){
            ResourceAttribute<?, ?> attribute = getAttribute(attributeString);
            // Only single, simple attributes get their value checked. Any other existing attribute
            // passes on its name alone, whatever the value.
            if(attribute instanceof ResourceSingleAttribute<?, ?> singleAttribute && attribute.isSimple()) {
                Class<?> attributeClass = singleAttribute.getValueType();
                QueryValidationResult validationFailure = QueryValidationResult.attributeValueNotValid()
                        .withDetails(String.format("Attribute: <%s> Value: <%s>", attributeString, valueString));
                // An empty value is accepted only for String attributes. For numbers, dates, enums
                // and other types it fails before any parsing.
                if (valueString.isEmpty() && !String.class.equals(attributeClass)) {
                    return validationFailure;
                }
                try {
                    if (attributeClass.isEnum()) {
                        // The converter's null result counts as an unknown constant and fails
                        // validation.
                        if (new EnumConverter<>(attributeClass).convert(valueString) == null) {
                            return validationFailure;
                        }
                    } else if (attributeClass.equals(int.class) || attributeClass.equals(Integer.class)) {
                        // The parsed value is discarded; only a parse failure matters. Both "12a"
                        // and "2147483648" (out of int range) throw NumberFormatException.
                        Integer.parseInt(valueString);
                    } else if (attributeClass.equals(long.class) || attributeClass.equals(Long.class)) {
                        Long.parseLong(valueString);
                    } else if (attributeClass.equals(boolean.class) || attributeClass.equals(Boolean.class)) {
                        // parseBoolean never throws, so every value passes here. Any text other
                        // than "true", in any case, simply reads as false.
                        Boolean.parseBoolean(valueString);
                    } else if (attributeClass.equals(UUID.class)) {
                        // A malformed UUID throws IllegalArgumentException.
                        UUID.fromString(valueString);
                    } else if (attributeClass.equals(Date.class)) {
                        // Dates must match the framework's shared default format; a mismatch
                        // surfaces as ParseException.
                        QueryFramework.getDefaultDateFormat().parse(valueString);
                    } else {
                        // Casting a String succeeds only when the attribute type can hold a
                        // String, such as Object. Any other type throws ClassCastException and
                        // fails.
                        attributeClass.cast(valueString);
                    }
                } catch (ClassCastException | ParseException | IllegalArgumentException e) {
                    return validationFailure;
                }
                return QueryValidationResult.validationSuccess();
            }
        }

        // The result of the name check: a failure for unknown names, and success for existing
        // attributes whose values are not checked.
        return attributeValidation;
    }

    /**
     * Validates all coalesce attributes in the resource.
     * Throws an exception if any coalesce attribute has an invalid path.
     */
    @Override
    public void validate() {
        // Throws IllegalArgumentException at the first coalesce attribute with a plural step in
        // its path. Call this before serving queries.
        for (ResourceAttribute<? super T, ?> attribute : attributes.values()) {
            if (attribute instanceof ResourceCoalesceAttribute<? super T, ?> coalesceAttribute) {
                validateCoalesceAttribute(coalesceAttribute);
            }
        }
    }

    /**
     * Retrieves a map of query aliases.
     *
     * @return A map of query aliases.
     */
    @Override
    public Map<String, String> getQueryAliases() {
        return queryAliases;
    }

    /**
     * Adds a query alias to the resource.
     *
     * @param alias The alias to add.
     * @param queryParam The query parameter corresponding to the alias.
     */
    protected void addQueryAlias(String alias, String queryParam) {
        // Only the alias key is lowercased; the target parameter is stored exactly as given.
        queryAliases.put(alias.toLowerCase(), queryParam);
    }

    /**
     * Adds a custom query parameter to the resource.
     *
     * @param queryParam The query parameter to add.
     */
    protected void addCustomQueryParam(String queryParam) {
        // The delegate lowercases again, which changes nothing.
        addCustomQueryParam(queryParam.toLowerCase(), null);
    }

    /**
     * Adds a custom query parameter to the resource.
     *
     * @param queryParam The query parameter to add.
     * @param customQueryValidation A function for custom validation logic.
     */
    protected void addCustomQueryParam(String queryParam, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>,String>, QueryDataBuilder, RequestValidation> customQueryValidation) {
        // One key may list several names separated by "|", such as "from|to". The lookup methods
        // split on that separator.
        customQueryParams.put(queryParam.toLowerCase(), customQueryValidation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>,String> , QueryDataBuilder, RequestValidation>> getCustomQueryParams() {
        return customQueryParams;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>,String> , QueryDataBuilder, RequestValidation> getCustomQueryParam(String key) {
        // Stored keys are lowercase and the probe is lowercased, so matching ignores case. A null
        // result covers both "not registered" and "registered without a validator"; use
        // hasCustomQueryParam to tell them apart.
        for(Map.Entry<String, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>,String>  , QueryDataBuilder, RequestValidation>> customValidationEntry : customQueryParams.entrySet()){
            String attribute = customValidationEntry.getKey();
            List<String> attributes = List.of(attribute.split("\\|"));
            if(attributes.contains(key.toLowerCase())){
                return customValidationEntry.getValue();
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasCustomQueryParam(String key) {
        for(Map.Entry<String, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>,String> , QueryDataBuilder, RequestValidation>> customValidationEntry : customQueryParams.entrySet()){
            String attribute = customValidationEntry.getKey();
            List<String> attributes = List.of(attribute.split("\\|"));
            if(attributes.contains(key.toLowerCase())){
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a projection with the specified attributes.
     *
     * @param projection The projection to add.
     * @param attributes The attributes to include in the projection.
     */
    protected void addProjection(Projection projection, String... attributes) {
        // Replaces any earlier definition of the same projection. Set.of throws
        // IllegalArgumentException on duplicate names and NullPointerException on null names.
        projections.put(projection, Set.of(attributes));
    }

    /**
     * Adds a projection using attribute objects.
     *
     * @param projection The projection to add.
     * @param attributes The attributes to include in the projection.
     */
    @SafeVarargs
    protected final void addProjection(Projection projection, Attribute<? super T, ?>... attributes) {
        // Unlike the String overload, duplicate attributes collapse here instead of throwing.
        projections.put(projection, Arrays.stream(attributes).map(Attribute::getName).collect(Collectors.toSet()));
    }

    /**
     * Adds a function to modify the restrictions of the query.
     *
     * @param restrictionModifier A function that modifies the query data builder.
     */
    @Override
    public void addRestrictionModifier(Function<QueryDataBuilder, RequestValidation> restrictionModifier) {
        // Modifiers are kept in the order they were added.
        restrictionModifiers.add(restrictionModifier);
    }

    /**
     * Retrieves a list of restriction modifiers.
     *
     * @return A list of restriction modifiers.
     */
    @Override
    public List<Function<QueryDataBuilder, RequestValidation>> getRestrictionModifiers() {
        return restrictionModifiers;
    }

    /**
     * Validates a coalesce attribute, ensuring that all paths are valid.
     *
     * @param attribute The coalesce attribute to validate.
     * @throws IllegalArgumentException if the coalesce attribute has an invalid path.
     */
    private void validateCoalesceAttribute(ResourceCoalesceAttribute<?, ?> attribute) {
        // Every prefix of each path is checked. For a path [owner, groups, name] the checks are
        // owner, owner.groups and owner.groups.name; a plural attribute at any step rejects the
        // coalesce attribute.
        for (ResourceSingleAttribute<?, ?> singularAttribute : attribute.getAttributes()) {
            List<String> attributePath = singularAttribute.getPath();
            List<String> pathSoFar = new ArrayList<>();
            for (String pathPart : attributePath) {
                pathSoFar.add(pathPart);
                ResourceAttribute<?, ?> pathAttribute = getAttribute(pathSoFar);
                if (!pathAttribute.isSingle()) {
                    throw new IllegalArgumentException(
                            String.format("Coalesce attribute '%s' contains an attribute '%s' that has the plural attribute '%s' in its path [%s]. This is not allowed.",
                                    attribute.getName(), singularAttribute.getName(), pathAttribute.getName(), String.join(".", attributePath)
                            )
                    );
                }
            }
        }
    }
}
