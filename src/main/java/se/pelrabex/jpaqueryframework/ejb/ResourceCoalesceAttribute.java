/*
 * Single attribute whose value comes from a list of singular attributes sharing its value type;
 * like the cases attribute it has no JPA attribute of its own and always reports itself simple.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;
import java.util.function.Function;

public class ResourceCoalesceAttribute<P, T> extends ResourceSingleAttribute<P, T> {

	protected final List<ResourceSingularAttribute<?, T>> attributes;

	protected ResourceCoalesceAttribute(
		List<ResourceSingularAttribute<?, T>> attributes,
		Class<P> parentType,
		Class<T> valueType,
		String name,
		List<String> path,
		String roleRequired,
		boolean mandatory,
		boolean includeNull,
		Function<Object, Object> resultTransformation) {

		super(null, parentType, valueType, name, null, path, roleRequired, mandatory, includeNull, true, resultTransformation);
		this.attributes = attributes;
	}

	public List<ResourceSingularAttribute<?, T>> getAttributes() {
		return attributes;
	}

	@Override
	public boolean isSimple() {
		return true;
	}

}
