/*
 * Collects the settings of a ResourceConstantAttribute, an attribute of parent type P that has a
 * fixed value of type T, and passes them to that class's constructor in build(). A builder starts
 * either from a name and a value or by copying an existing attribute, whose optional settings are
 * unwrapped to nulls. Each with-method sets one field and returns the same builder, so calls can
 * be chained before build().
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class ConstantAttributeBuilder<P, T> {

    private final Class<P> parentType;
    private final Class<T> valueType;
    private String name;
    private T constantValue;
    private final List<String> path;
    private String requiredRole = null;
    private boolean mandatory = false;
    private boolean flatten = true;
    private Function<Object, Object> resultTransformation = null;


    ConstantAttributeBuilder(String name, T constantValue, Class<P> parentType, Class<T> valueType) {
        this.parentType = parentType;
        this.constantValue = constantValue;
        this.valueType = valueType;
        this.name = name;
        // A builder made from a name and a value has a null path; only the copy constructor
        // supplies a path list.
        this.path = null;
    }

    ConstantAttributeBuilder(ResourceConstantAttribute<P, T> toCopy) {
        this.parentType = toCopy.getParentType();
        this.valueType = toCopy.getValueType();
        this.name = toCopy.getName();
        // Empty optionals become null here, which matches the field defaults above.
        this.constantValue = toCopy.getConstantValue().orElse(null);
        // A new list is made so that the builder does not hold the copied attribute's own path
        // list.
        this.path = new ArrayList<>(toCopy.getPath());
        this.requiredRole = toCopy.getRequiredRole().orElse(null);
        this.mandatory = toCopy.isMandatory();
        this.flatten = toCopy.isFlatten();
        this.resultTransformation = toCopy.getResultTransformation().orElse(null);
    }

    public ConstantAttributeBuilder<P, T> withRequiredRole(String requiredRole) {
        this.requiredRole = requiredRole;
        return this;
    }

    public ConstantAttributeBuilder<P, T> withMandatory(boolean mandatory) {
        this.mandatory = mandatory;
        return this;
    }

    public ConstantAttributeBuilder<P, T> withFlatten(boolean flatten) {
        this.flatten = flatten;
        return this;
    }

    public ConstantAttributeBuilder<P, T> withResultTransformation(Function<Object, Object> resultTransformation) {
        this.resultTransformation = resultTransformation;
        return this;
    }

    /**
     * Each call creates a new attribute from the current fields and passes the same path list
     * object, not a copy.
     */
    public ResourceConstantAttribute<P, T> build() {
        return new ResourceConstantAttribute<>(this.parentType, this.valueType, this.name, this.constantValue, this.path,
            this.requiredRole, this.mandatory, this.flatten, this.resultTransformation);
    }
}
