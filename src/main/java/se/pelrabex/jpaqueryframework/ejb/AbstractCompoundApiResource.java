package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Abstract base class for compound API resources.
 * <p>
 * This class implements the {@link CompoundApiResource} interface
 */
public abstract class AbstractCompoundApiResource implements CompoundApiResource {

    /**
     * The name of the compound resource.
     */
    private String name;

    /**
     * The required role for accessing this resource.
     */
    protected final String requiredRole;

    /**
     * A map of secured attributes with their required roles.
     */
    private final LinkedHashMap<String, String> securedAttributes = new LinkedHashMap<>();

    /**
     * A map from lowercased attribute names to their original casing.
     */
    private final LinkedHashMap<String, String> casedAttributeNames = new LinkedHashMap<>();

    /**
     * A map of projections defined for the resource.
     */
    protected final Map<Projection, Set<String>> projections = new HashMap<>();

    /**
     * A collection of child resources associated with this compound resource.
     */
    private final Map<SimpleApiResource<?>, Map<String, String>> childResources = new HashMap<>();
    
    /**
     * The main child resource for this compound resource.
     */
    private final SimpleApiResource<?> mainChildResource;
    
    /**
     * The default sort attribute for queries on this compound resource.
     */
    protected final String defaultSortAttribute;

    /**
     * A set of mandatory attributes required for this resource.
     */
    private final Set<String> mandatoryAttributes = new HashSet<>();

    /**
     * A map of query aliases for the resource.
     */
    private final Map<String, String> queryAliases = new HashMap<>();

    /**
     * A list of functions that can modify the restrictions of the query.
     */
    private final List<Function<QueryDataBuilder, RequestValidation>> restrictionModifiers = new ArrayList<>();
    
    /**
     * A map of custom query parameters with their validation functions.
     */
    private final Map<String, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>, String>,QueryDataBuilder, RequestValidation>> customQueryParams = new HashMap<>();

    /**
     * The result transformation function for the resource.
     */
    private ResultTransformation resultTransformation = null;

    /**
     * Constructor for AbstractCompoundApiResource.
     *
     * @param mainChildResource The main child resource for the compound resource.
     */
    public AbstractCompoundApiResource(SimpleApiResource<?> mainChildResource){
        // No default sort attribute is set.
        this(mainChildResource, null);
    }

    /**
     * Constructor for AbstractCompoundApiResource.
     *
     * @param mainChildResource    The main child resource for the compound resource.
     * @param defaultSortAttribute The default sort attribute for the compound resource.
     */
    public AbstractCompoundApiResource(SimpleApiResource<?> mainChildResource, String defaultSortAttribute){
        this.mainChildResource = mainChildResource;
        this.defaultSortAttribute = defaultSortAttribute;
        this.requiredRole = null;
    }

    /**
     * Gets the name of the compound resource.
     *
     * @return The name of the compound resource.
     */
    @Override
    public String getName() {
        return name;
    }


    /**
     * Sets the name of the compound resource and propagates the name to child resources.
     *
     * @param name The name to set for the compound resource.
     */
    @Override
    public void setName(String name){
        this.name = name;
        // Only children added before this call receive the name. A child added later keeps its own
        // name until setName runs again.
        childResources.keySet().forEach(child -> child.setName(name));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> getRequiredRole() {
        return Optional.ofNullable(requiredRole);
    }

    /**
     * Adds a child resource to the compound resource.
     *
     * @param snippet The child resource to add.
     * @param childResources A map of String to the childResource defining the relations.
     */
    @Override
    public void addChildResource(SimpleApiResource<?> snippet, Map<String, String> childResources) {
        // Adding the same child again replaces its mapping. The mapping goes from a compound
        // attribute name to that child's attribute name, as validateRestrictionAttribute reads it.
        this.childResources.put(snippet, childResources);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<SimpleApiResource<?>, Map<String, String>> getChildResources() {
        return childResources;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate() {
        childResources.keySet().forEach(SimpleApiResource::validate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SimpleApiResource<?> getMainResource() {
        return mainChildResource;
    }

    @Override
    public Attribute<?, ?> getMainParentRelationAttribute() {
        return mainChildResource.getParentRelationAttribute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAttributes() {
        // The list follows the order of the first addAttribute for each name. sortAttributes
        // relies on this order.
        return securedAttributes.sequencedKeySet().stream().toList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LinkedHashMap<String, String> getAttributesWithSecurity() {
        return securedAttributes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasAttribute(String attribute) {
        // Names are stored lowercased, so this check ignores case.
        return securedAttributes.containsKey(attribute.toLowerCase());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAttribute(String attribute) {
        addAttribute(attribute, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addAttribute(String attribute, String requiredRole) {
        // Re-adding a name in a different case overwrites its role and original casing but keeps
        // its first position, because LinkedHashMap keeps insertion order on re-put.
        securedAttributes.put(attribute.toLowerCase(), requiredRole);
        casedAttributeNames.put(attribute.toLowerCase(), attribute);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryValidationResult validateSelectionAttribute(String attribute) {
        // Accepts a declared attribute, ignoring case, or any target value of an alias, matched
        // exactly. Alias keys themselves are not accepted here.
        return (!hasAttribute(attribute) && !getQueryAliases().containsValue(attribute)) ? QueryValidationResult.attributeDoesNotExist().withDetails(attribute) : QueryValidationResult.validationSuccess();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultSortAttribute() {
        return defaultSortAttribute;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryValidationResult validateProjection(Projection projection) {
        if (projection != Projection.ALL && projection != Projection.DEFAULT && !projections.containsKey(projection)) {
            return QueryValidationResult.projectionDoesNotExist().withDetails(projection.toString());
        }

        return QueryValidationResult.validationSuccess();
    }

    /**
     * Adds a projection with the specified attributes.
     *
     * @param projection The projection to add.
     * @param attributes The attributes to include in the projection.
     */
    protected void addProjection(Projection projection, String... attributes) {
        projections.put(projection, Set.of(attributes));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getStringAttributesFor(Projection projection) {
        if (projections.containsKey(projection)) {
            return projections.get(projection);
        }
        if (Projection.ALL == projection || Projection.DEFAULT == projection) {
            // Returns a live view of the lowercased names, not a copy.
            return securedAttributes.keySet();
        }
        return Collections.emptySet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LinkedHashMap<String, String> getSecuredAttributesFor(List<String> attributeKeys) {
        LinkedHashMap<String, String> projectionAttributes = new LinkedHashMap<>();
        // Names are looked up lowercased, as they are stored. Names that were never declared map to
        // null, the same as a declared name with no required role.
        attributeKeys.forEach(attribute -> projectionAttributes.put(attribute, securedAttributes.get(attribute.toLowerCase())));
        return projectionAttributes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LinkedHashMap<String, String> getSecuredAttributesFor(Projection projection) {
        if (projections.containsKey(projection)) {
            // The iteration order of Set.of is unspecified, so this map's order is not the
            // declaration order.
            return getSecuredAttributesFor(projections.get(projection).stream().toList());
        }
        if (Projection.ALL == projection || Projection.DEFAULT == projection) {
            // Returns the internal map itself, so changes through it alter this resource.
            return securedAttributes;
        }
        return new LinkedHashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryValidationResult validateSelectionAttributes(List<String> attributes) {
        return attributes.stream().filter(attribute -> !validateSelectionAttribute(attribute).isSuccess())
                .findFirst().map(details -> QueryValidationResult.attributeDoesNotExist().withDetails(details))
                .orElse(QueryValidationResult.validationSuccess());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryValidationResult validateRestrictionAttribute(String attributeString, String valueString) {
        QueryValidationResult attributeValidation = validateSelectionAttribute(attributeString);
        if (attributeValidation.isSuccess()) {
            for (Map.Entry<SimpleApiResource<?>, Map<String, String>> childResource : childResources.entrySet()) {
                SimpleApiResource<?> resource = childResource.getKey();
                // This lookup is case-sensitive, unlike hasAttribute. Child mapping keys must
                // match the casing used in the request.
                if (childResource.getValue().containsKey(attributeString)) {
                    // Every child that maps the attribute checks the value under its own attribute
                    // name. If several fail, HashMap iteration order decides which failure is
                    // returned.
                    QueryValidationResult singleResourceValidation = resource.validateRestrictionAttribute(childResource.getValue().get(attributeString), valueString);
                    if (!singleResourceValidation.isSuccess()){
                        return singleResourceValidation;
                    }
                }
            }
        }

        return attributeValidation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addMandatoryAttribute(String attribute) {
        mandatoryAttributes.add(attribute);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getMandatoryAttributes() {
        return mandatoryAttributes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getAttributesFor(Projection projection) {
        if (projections.containsKey(projection)) {
            // The copy follows Set order; pass it through sortAttributes to get declaration order.
            return new ArrayList<>(projections.get(projection));
        }
        if (Projection.ALL == projection || Projection.DEFAULT == projection) {
            return getAttributes();
        }
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> sortAttributes(List<String> listToSort) {
        List<String> sortedAttributes = new ArrayList<>(listToSort);
        // Names are compared lowercased, as they are stored. indexOf returns -1 for undeclared
        // names, so these sort first, keeping their relative order. getAttributes rebuilds its
        // list on every comparison.
        sortedAttributes.sort(Comparator.comparingInt(name -> getAttributes().indexOf(name.toLowerCase())));
        return sortedAttributes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAttributeWithCase(String attribute) {
        // Returns null for names that were never declared.
        return casedAttributeNames.get(attribute.toLowerCase());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getQueryAliases() {
        return queryAliases;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addRestrictionModifier(Function<QueryDataBuilder, RequestValidation> restrictionModifier) {
        restrictionModifiers.add(restrictionModifier);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Function<QueryDataBuilder, RequestValidation>> getRestrictionModifiers() {
        return restrictionModifiers;
    }

    /**
     * Adds a query alias to the resource.
     *
     * @param alias The alias to add.
     * @param queryParam The query parameter corresponding to the alias.
     */
    protected void addQueryAlias(String alias, String queryParam) {
        queryAliases.put(alias.toLowerCase(), queryParam);
    }

    /**
     * Adds a custom query parameter to the resource.
     *
     * @param queryParam The query parameter to add.
     */
    protected void addCustomQueryParam(String queryParam) {
        // Lowercasing happens only in the delegate here.
        addCustomQueryParam(queryParam, null);
    }

    /**
     * Adds a custom query parameter to the resource.
     *
     * @param queryParam The query parameter to add.
     * @param customQueryValidation A function for custom validation logic.
     */
    protected void addCustomQueryParam(String queryParam, TriFunction<List<String> , MultivaluedMap<ResourceSingleAttribute<?, ?>,String> ,QueryDataBuilder, RequestValidation> customQueryValidation) {
        customQueryParams.put(queryParam.toLowerCase(), customQueryValidation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>,String>, QueryDataBuilder, RequestValidation>> getCustomQueryParams() {
        return customQueryParams;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>,String> , QueryDataBuilder, RequestValidation> getCustomQueryParam(String key) {
        for (Map.Entry<String, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>,String>, QueryDataBuilder, RequestValidation>> entry : customQueryParams.entrySet()) {
            // Each "|"-separated part is compared ignoring case. The first matching entry in
            // HashMap order wins.
            if (List.of(entry.getKey().split("\\|")).stream().anyMatch(attribute-> attribute.equalsIgnoreCase(key))) {
                return  entry.getValue();
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasCustomQueryParam(String key) {
        return customQueryParams.keySet().stream().flatMap(attribute -> List.of(attribute.split("\\|")).stream()).anyMatch(attribute-> attribute.equalsIgnoreCase(key));
    }

    protected void addTransform(Function<Object, List<LinkedHashMap<String, Object>>> resultTransformation){
        // Only one transformation is held; addTransform and addContextTransform replace each
        // other, and the last call wins. This wrapper passes only the context's result to the
        // function.
        this.resultTransformation = (context) -> resultTransformation.apply(context.result());
    }

    protected void addContextTransform(ResultTransformation resultTransformation) {
        this.resultTransformation = resultTransformation;
    }

    @Override
    public Optional<ResultTransformation> getResultTransformation() {
        return Optional.ofNullable(resultTransformation);
    }
}
