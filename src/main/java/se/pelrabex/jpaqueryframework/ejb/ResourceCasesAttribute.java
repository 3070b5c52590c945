/*
 * Single attribute whose value is defined by cases: each case pairs a singular attribute with a
 * CaseWhenExpression, and an optional else attribute can be given.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class ResourceCasesAttribute<P, T> extends ResourceSingleAttribute<P, T> {

	protected final Map<ResourceSingularAttribute<?, T>, CaseWhenExpression> cases;
	protected ResourceSingularAttribute<?, T> orElse;

	protected ResourceCasesAttribute(
		Map<ResourceSingularAttribute<?, T>, CaseWhenExpression> cases,
		ResourceSingularAttribute<?, T> orElse,
		Class<P> parentType,
		Class<T> valueType,
		String name,
		List<String> path,
		String roleRequired,
		boolean mandatory,
		boolean includeNull,
		Function<Object, Object> resultTransformation) {

		// No single JPA attribute backs this one: null is passed for it and for the argument after
		// the name, and true for the flag before the transformation.
		super(null, parentType, valueType, name, null, path, roleRequired, mandatory, includeNull, true, resultTransformation);
		this.cases = cases;
		this.orElse = orElse;
	}

	public Map<ResourceSingularAttribute<?, T>, CaseWhenExpression> getCases() {
		return cases;
	}

	public Optional<ResourceSingularAttribute<?, T>> getElse() {
		return Optional.ofNullable(orElse);
	}

	@Override
	public boolean isSimple() {
		return true;
	}

}
