package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.SingularAttribute;

import java.util.List;
import java.util.function.Function;

/**
 * Base class for single-value attributes, i.e. singular attributes and constants.
 * 
 * @param <P>
 *            The attribute's parent type.
 * @param <T>
 *            The attribute's value type.
 */
public abstract class ResourceSingleAttribute<P, T> extends AbstractResourceAttribute<P, T> {

    /**
     * Constructor.
     * 
     * @param attribute
     *            The underlying attribute.
     * @param parentType
     * @param valueType
     * @param name
     *            The field name.
     * @param constantValue
     *            The constant, if any.
     * @param path
     * @param roleRequired
     * @param mandatory
     * @param includeNull
     *            Flag indicating whether a null object should still be included in the response.
     * @param flatten
     */
    protected ResourceSingleAttribute(SingularAttribute<P, T> attribute, Class<P> parentType, Class<T> valueType, String name,
                    T constantValue, List<String> path, String roleRequired, boolean mandatory, boolean includeNull,
                    boolean flatten, Function<Object, Object> resultTransformation) {
        super(attribute, parentType, valueType, name, constantValue, path, roleRequired, mandatory, includeNull, flatten,
                        resultTransformation);
    }

    /**
     * Gets flag indicating whether the attribute is a single value (non-collection).
     * 
     * @return True
     */
    @Override
    public boolean isSingle() {
        // Constants and singular attributes both yield at most one value.
        return true;
    }

    @Override
    public void addPathFirst(String pathPart) {
        // Only this attribute's own path is prefixed, and path must be a mutable list. Subclasses
        // that hold nested attributes override this to pass the prefix down.
        path.addFirst(pathPart);
    }

}
