/*
 * Gathers the settings for a ResourceSingularAttribute built around a JPA metamodel
 * SingularAttribute and creates it in build. One constructor starts from the metamodel attribute
 * with defaults: its own name, null values included, flattening on, not mandatory and no role. The
 * other copies an existing ResourceSingularAttribute, including copies of its first-level children
 * made through AttributeFactory.copy. Child attributes are accepted only for associations, and
 * build prefixes their paths with this attribute's name.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.SingularAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

public class SingularAttributeBuilder<P, T> {
    private final SingularAttribute<P, T> attribute;
    /**
     * Both class fields are read from the metamodel attribute, so they always match it.
     */
    private final Class<P> parentType;
    private final Class<T> valueType;
    private String name;
    private T constantValue;
    private String requiredRole = null;
    private boolean mandatory = false;
    private boolean includeNull = true;
    private boolean flatten = true;
    /**
     * Child attributes, which are only allowed for associations; build prefixes their paths.
     */
    private final List<ResourceAttribute<? super T, ?>> childAttributes;
    /**
     * Stays null for a new attribute until withPath is called; copies take a new list.
     */
    private List<String> path;
    private Function<Object, Object> resultTransformation = null;

    SingularAttributeBuilder(SingularAttribute<P, T> singularAttribute) {
        this.attribute = singularAttribute;
        this.parentType = this.attribute.getDeclaringType().getJavaType();
        this.valueType = this.attribute.getJavaType();
        this.name = singularAttribute.getName();
        this.constantValue = null;
        this.path = null;
        this.childAttributes = new ArrayList<>();
    }

    /**
     * Child attributes are copied one by one, so changing a child here leaves the source
     * attribute's children unchanged.
     */
    SingularAttributeBuilder(ResourceSingularAttribute<P, T> toCopy) {
        this.attribute = toCopy.getSingularAttribute();
        this.parentType = this.attribute.getDeclaringType().getJavaType();
        this.valueType = this.attribute.getJavaType();
        this.name = toCopy.getName();
        this.constantValue = toCopy.getConstantValue().orElse(null);
        this.path = new ArrayList<>(toCopy.getPath());
        this.requiredRole = toCopy.getRequiredRole().orElse(null);
        this.mandatory = toCopy.isMandatory();
        this.includeNull = toCopy.isNullIncluded();
        this.flatten = toCopy.isFlatten();
        this.resultTransformation = toCopy.getResultTransformation().orElse(null);
        this.childAttributes = new ArrayList<>();
        // A source without a resource part contributes no children.
        for (var childAttribute : toCopy.getResourcePart().map(ApiResourcePart::getAllFirstLevelAttributes).stream()
                .flatMap(Collection::stream)
                .toList()) {
            this.childAttributes.add(AttributeFactory.copy(childAttribute));
        }
    }

    public SingularAttributeBuilder<P, T> withName(String name) {
        this.name = name;
        return this;
    }

    public SingularAttributeBuilder<P, T> withConstantValue(T constantValue) {
        this.constantValue = constantValue;
        return this;
    }

    public SingularAttributeBuilder<P, T> withRequiredRole(String requiredRole) {
        this.requiredRole = requiredRole;
        return this;
    }

    public SingularAttributeBuilder<P, T> withMandatory(boolean mandatory) {
        this.mandatory = mandatory;
        return this;
    }

    public SingularAttributeBuilder<P, T> withIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
        return this;
    }

    public SingularAttributeBuilder<P, T> withFlatten(boolean flatten) {
        this.flatten = flatten;
        return this;
    }

    public SingularAttributeBuilder<P, T> withResultTransformation(Function<Object, Object> resultTransformation) {
        this.resultTransformation = resultTransformation;
        return this;
    }

    /**
     * Keeps the given list itself rather than a copy.
     */
    public SingularAttributeBuilder<P, T> withPath(List<String> path) {
        this.path = path;
        return this;
    }

    @SafeVarargs
    public final SingularAttributeBuilder<P, T> withAttributes(ResourceAttribute<? super T, ?>... attributes) {
        // Child attributes cannot be added to a basic or embedded attribute; doing so throws a
        // RuntimeException naming it.
        if (!this.attribute.isAssociation()) {
            throw new RuntimeException(String.format(
                    "Cannot add child attributes to attribute '%s' since it is not an association to another entity.",
                    this.attribute.getName()));
        }
        // Argument order is kept and a repeated argument is added once. List.of throws on null
        // arguments.
        childAttributes.addAll(new LinkedHashSet<>(List.of(attributes)));
        return this;
    }

    public ResourceSingularAttribute<P, T> build() {
        // Children get their prefix here rather than when added, so a name set later through
        // withName is the one used.
        this.childAttributes.forEach(attribute -> attribute.addPathFirst(this.name));
        return new ResourceSingularAttribute<>(
                this.attribute,
                this.parentType,
                this.valueType,
                this.name,
                this.constantValue,
                this.path,
                this.requiredRole,
                this.mandatory,
                this.includeNull,
                this.flatten,
                this.resultTransformation,
                this.childAttributes);
    }
}
