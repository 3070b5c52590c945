/*
 * Common contract for resource attributes: a wrapped JPA attribute with parent and value types,
 * name, optional constant, role and result transformation, several flags, and a mutable path of
 * name segments.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public interface ResourceAttribute<P, T> {

	String getName();

	Optional<T> getConstantValue();

	Optional<String> getRequiredRole();

	Attribute<P, ?> getAttribute();

	Class<P> getParentType();

	Class<T> getValueType();

	boolean isMandatory();

	boolean isNullIncluded();

	Optional<Function<Object, Object>> getResultTransformation();

	boolean isSingle();

	boolean isSimple();

	boolean isFlatten();

	void setFlatten(boolean flatten);

	List<String> getPath();

	String getPathString();

	void addPathToEnd(String path);

	void addPathFirst(String path);

	String popPath();

	void setPath(List<String> path);
}
