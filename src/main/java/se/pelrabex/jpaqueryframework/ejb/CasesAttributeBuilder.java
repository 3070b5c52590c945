/*
 * Collects the settings for a CASE-based attribute through chained setters on one mutable
 * instance, then hands them all to a `ResourceCasesAttribute` in `build()`. Each case pairs an
 * attribute with a WHEN test, and `withElse` sets the fallback attribute. Nothing is validated
 * here, so a build with no cases or no else is passed on as it stands.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class CasesAttributeBuilder<P, T> {
	
	/**
	 * A `LinkedHashMap` keeps the cases in the order they were added; adding the same attribute
	 * again replaces its test but keeps its first position.
	 */
	protected final Map<ResourceSingularAttribute<?, T>, CaseWhenExpression> cases = new LinkedHashMap<>();
	/**
	 * Stays null unless `withElse` is called; a later call replaces the earlier attribute.
	 */
	protected ResourceSingularAttribute<?, T> orElse = null;
	protected final Class<P> parentType;
	protected final Class<T> valueType;
	protected String name;
	/**
	 * Defaults: no role required, not mandatory, nulls included.
	 */
	protected String requiredRole = null; 
	protected boolean mandatory = false;
	protected boolean includeNull = true;
	/**
	 * Only the constructor assigns this, and it sets null, so `build()` always passes a null path.
	 */
	private final List<String> path;
	private Function<Object, Object> resultTransformation = null;
	
	CasesAttributeBuilder(String name, Class<P> parentType, Class<T> valueType) {
		this.parentType = parentType;
		this.valueType = valueType;
		this.name = name;
		this.path = null;
	}

	public CasesAttributeBuilder<P, T> withRequiredRole(String requiredRole) {
		this.requiredRole = requiredRole;
		return this;
	}

	public CasesAttributeBuilder<P, T> withMandatory(boolean mandatory) {
		this.mandatory = mandatory;
		return this;
	}

	public CasesAttributeBuilder<P, T> withIncludeNull(boolean includeNull) {
		this.includeNull = includeNull;
		return this;
	}

	public CasesAttributeBuilder<P, T> withResultTransformation(Function<Object, Object> resultTransformation) {
		this.resultTransformation = resultTransformation;
		return this;
	}

	public final CasesAttributeBuilder<P, T> withCaseEquals(final ResourceSingularAttribute<?, T> attribute, Object value) {
		// Wraps the single value in an EQUALS test, whose `getValue` then returns it.
		this.cases.put(attribute, CaseWhenExpression.equals().withValue(value));
		return this;
	}

	public final CasesAttributeBuilder<P, T> withCaseIsNotNull(final ResourceSingularAttribute<?, T> attribute) {
		this.cases.put(attribute, CaseWhenExpression.isNotNull());
		return this;
	}
	public final CasesAttributeBuilder<P, T> withElse(final ResourceSingularAttribute<?, T> attribute) {
		orElse = attribute;
		return this;
	}
	
	/**
	 * The builder's own map is passed, so cases added after `build()` go into that same map
	 * object.
	 */
	public ResourceCasesAttribute<P, T> build() {
		return new ResourceCasesAttribute<>(
			cases,
			orElse,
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
