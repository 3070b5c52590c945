package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;
import java.util.function.Function;

/**
 * An attribute for a constant value.
 * 
 * @param <P>
 *            The attribute's parent type.
 * @param <T>
 *            The attribute's value type.
 */
public class ResourceConstantAttribute<P, T> extends ResourceSingleAttribute<P, T> {

    /**
     * Constructor.
     * 
     * @param parentType
     * @param valueType
     * @param name
     * @param constantValue
     * @param path
     * @param roleRequired
     * @param mandatory
     * @param flatten
     */
    protected ResourceConstantAttribute(Class<P> parentType, Class<T> valueType, String name, T constantValue, List<String> path,
                    String roleRequired, boolean mandatory, boolean flatten, Function<Object, Object> resultTransformation) {
        // A constant has no JPA mapping, so the underlying attribute is null. includeNull is
        // forced to true, so the field stays in the response even when the constant itself is
        // null.
        super(null, parentType, valueType, name, constantValue, path, roleRequired, mandatory, true, flatten, resultTransformation);
    }

    /**
     * Gets flag indicating whether the attribute is simple (non-association).
     * 
     * @return True
     */
    @Override
    public boolean isSimple() {
        // Always simple, because there is no mapping that could be an association.
        return true;
    }

}
