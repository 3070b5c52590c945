/*
 * Collects the settings for a COALESCE-style attribute over a list of singular attributes, then
 * hands them to a `ResourceCoalesceAttribute` in `build()`. The value type is not given by the
 * caller. It is taken from the first attribute in the list.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;
import java.util.function.Function;

public class CoalesceAttributeBuilder<P, T> {
	
	/**
	 * Stores the caller's list as given, keeping its order; no copy is made.
	 */
	protected final List<ResourceSingularAttribute<?, T>> attributes;
	protected final Class<P> parentType;
	protected final Class<T> valueType;
	protected String name;
	protected String requiredRole = null; 
	protected boolean mandatory = false;
	protected boolean includeNull = true;
	/**
	 * Assigned only in the constructor, to null, so `build()` always passes a null path.
	 */
	private final List<String> path;
	private Function<Object, Object> resultTransformation = null;
	
	CoalesceAttributeBuilder(String name, List<ResourceSingularAttribute<?, T>> resourceSingularAttributes, Class<P> parentType) {
		this.attributes = resourceSingularAttributes;
		this.parentType = parentType;
		// Example: if the first attribute maps a `String` field, `valueType` is `String.class`. An
		// empty list makes `getFirst` throw `NoSuchElementException`, so at least one attribute is
		// required.
		this.valueType = resourceSingularAttributes.getFirst().getSingularAttribute().getJavaType();
		this.name = name;
		this.path = null;
	}

	public CoalesceAttributeBuilder<P, T> withRequiredRole(String requiredRole) {
		this.requiredRole = requiredRole;
		return this;
	}

	public CoalesceAttributeBuilder<P, T> withMandatory(boolean mandatory) {
		this.mandatory = mandatory;
		return this;
	}

	public CoalesceAttributeBuilder<P, T> withIncludeNull(boolean includeNull) {
		this.includeNull = includeNull;
		return this;
	}

	public CoalesceAttributeBuilder<P, T> withResultTransformation(Function<Object, Object> resultTransformation) {
		this.resultTransformation = resultTransformation;
		return this;
	}

	public ResourceCoalesceAttribute<P, T> build() {
		return new ResourceCoalesceAttribute<>(
			attributes, 
			parentType, 
			valueType, 
			name,
			path, 
			requiredRole, 
			mandatory, 
			includeNull, 
			resultTransformation
		);
	}
	
}
