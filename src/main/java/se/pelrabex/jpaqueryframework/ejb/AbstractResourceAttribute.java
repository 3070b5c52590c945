package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Abstract base class for resource attributes.
 *
 * @param <P> The parent type.
 * @param <T> The type of the attribute value.
 */
public abstract class AbstractResourceAttribute<P, T> implements ResourceAttribute<P, T> {

    /** The name of the attribute. */
    private final String name;

    /** The path of the attribute. */
    protected List<String> path = new ArrayList<>();

    /** The associated JPA attribute. */
    protected final Attribute<P, ?> attribute;

    /** The constant value of the attribute (if applicable). */
    private final T constantValue;

    /** The required role to access this attribute. */
    private final String roleRequired;

    /** The class type of the parent. */
    private final Class<P> parentType;

    /** The class type of the value. */
    private final Class<T> valueType;

    /** Indicates if the attribute is mandatory. */
    private final boolean mandatory;

    /** Indicates if the attribute includes null values. */
    private final boolean includeNull;

    /** Indicates if the attribute should be flattened. */
    private boolean flatten = true;

    /** The result transformation function. */
    private final Function<Object, Object> resultTransformation;

    /**
     * Constructor for AbstractResourceAttribute.
     *
     * @param attribute          The JPA attribute associated with this resource attribute.
     * @param parentType         The class type of the parent entity.
     * @param valueType          The class type of the attribute value.
     * @param name               The name of the attribute.
     * @param constantValue      The constant value of the attribute (if applicable).
     * @param path               The path of the attribute.
     * @param roleRequired       The role required to access this attribute.
     * @param mandatory          Indicates if the attribute is mandatory.
     * @param includeNull        Indicates if the attribute includes null values.
     * @param flatten            Indicates if the attribute should be flattened.
     * @param resultTransformation A function to transform the result of this attribute.
     */
    protected AbstractResourceAttribute(Attribute<P, ?> attribute, Class<P> parentType, Class<T> valueType,
                                        String name, T constantValue, List<String> path, String roleRequired,
                                        boolean mandatory, boolean includeNull, boolean flatten,
                                        Function<Object, Object> resultTransformation) {
        // The flatten field's initial value of true is always overwritten by the argument.
        this.name = name;
        this.constantValue = constantValue;
        this.roleRequired = roleRequired;
        this.attribute = attribute;
        this.parentType = parentType;
        this.valueType = valueType;
        this.mandatory = mandatory;
        this.includeNull = includeNull;
        this.flatten = flatten;
        this.resultTransformation = resultTransformation;
        // A given path is copied, so later changes to the caller's list do not reach this
        // attribute. A null path defaults to the single element [name].
        if (path != null) {
            this.path.addAll(path);
        } else {
            this.path.add(name);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<T> getConstantValue() {
        return Optional.ofNullable(constantValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> getRequiredRole() {
        return Optional.ofNullable(roleRequired);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Attribute<P, ?> getAttribute() {
        return attribute;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<P> getParentType() {
        return parentType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<T> getValueType() {
        return valueType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNullIncluded() {
        return includeNull;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFlatten() {
        return flatten;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFlatten(boolean flatten) {
        this.flatten = flatten;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<Function<Object, Object>> getResultTransformation() {
        return Optional.ofNullable(resultTransformation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPathString() {
        // Joins the path with dots, such as [owner, name] giving "owner.name". An empty path gives
        // "".
        return String.join(".", path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getPath() {
        // Returns the live list, so changes made through it affect getPathString and popPath.
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPathToEnd(String pathPart) {
        path.add(pathPart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String popPath() {
        // Removes and returns the first element, such as "owner" from [owner, name], leaving
        // [name]. Throws NoSuchElementException on an empty path.
        return path.removeFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPath(List<String> path) {
        // Copies the argument, so later changes to the passed list do not reach this attribute.
        this.path = new ArrayList<>(path);
    }
}
