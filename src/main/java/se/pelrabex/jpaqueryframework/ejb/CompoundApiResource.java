/*
 * Defines a resource made of a main resource plus child resources, each child stored with a map of
 * string attributes. It also names and lists its own attributes, marks which ones need a role or
 * are mandatory, and validates selections, restrictions and projections against them. The three
 * custom query parameter defaults agree that none exist: an empty map, a null handler and false.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.web.java.rest.RequestValidation;

public interface CompoundApiResource extends ApiResource {

	/**
	 * The returned map is immutable, so implementations that support custom parameters must
	 * override this method.
	 */
	default Map<String, TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>, String>, QueryDataBuilder, RequestValidation>> getCustomQueryParams() {
		return Map.of();
	}

	/**
	 * Returns null by default, so callers should check `hasCustomQueryParam` first. Overriding one
	 * of these three methods without the others leaves them out of step.
	 */
	default TriFunction<List<String>, MultivaluedMap<ResourceSingleAttribute<?, ?>, String>, QueryDataBuilder, RequestValidation> getCustomQueryParam(String key) {
		return null;
	}

	default boolean hasCustomQueryParam(final String key) {
		return false;
	}

	/**
	 * Each child keeps its own attribute map, which `getChildResources` returns keyed by that
	 * child.
	 */
	void addChildResource(final SimpleApiResource<?> childResource, final Map<String, String> attributes);

	Map<SimpleApiResource<?>, Map<String, String>> getChildResources();

	String getName();
	
	void setName(final String name);
	
	List<String> getAttributes();
	
	List<String> getAttributesFor(Projection projection);
	
	/**
	 * The result is a `LinkedHashMap`, so attribute order is kept alongside each attribute's
	 * required role.
	 */
	LinkedHashMap<String, String> getAttributesWithSecurity();
	
	boolean hasAttribute(final String attribute);

	void addAttribute(final String attribute);

	/**
	 * Pairs the attribute with the role needed to see it.
	 */
	void addAttribute(final String attribute, final String requiredRole);

	SimpleApiResource<?> getMainResource();

	Attribute<?, ?> getMainParentRelationAttribute();

	@Override
	QueryValidationResult validateSelectionAttribute(final String attribute);

	@Override
	String getDefaultSortAttribute();
	
	QueryValidationResult validateProjection(final Projection projection);
	
	LinkedHashMap<String, String> getSecuredAttributesFor(final List<String> attributes);

	LinkedHashMap<String, String> getSecuredAttributesFor(final Projection projection);
	
	Set<String> getStringAttributesFor(final Projection projection);
	
	@Override
	QueryValidationResult validateSelectionAttributes(final List<String> attributes);

	@Override
	QueryValidationResult validateRestrictionAttribute(final String propertyPath, final String value);

	void addMandatoryAttribute(final String path);

	Set<String> getMandatoryAttributes();

	List<String> sortAttributes(final List<String> select);

	String getAttributeWithCase(final String key);

	Map<String, String> getQueryAliases();

	Optional<ResultTransformation> getResultTransformation();

}
