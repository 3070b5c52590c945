/*
 * Collects the settings of a ResourcePluralAttribute, which joins a collection-valued JPA
 * metamodel attribute with the attributes of its elements, and passes them to that class's
 * constructor in build(). A builder starts either from a PluralAttribute, taking the parent type,
 * element type and name from the metamodel, or from an existing attribute, each of whose
 * first-level children is passed through AttributeFactory.copy. build() calls addPathFirst with
 * the current name on every child, so the name must be settled before build() is called.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.PluralAttribute;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

public final class PluralAttributeBuilder<P, T> {

    private final PluralAttribute<P, ?, T> pluralAttribute;
    private final Attribute<?, ?> reverseAssociation;
    private final Class<P> parentType;
    private final Class<T> valueType;
    private final List<ResourceAttribute<? super T, ?>> childAttributes;
    private List<String> path;
    private String name;
    private String requiredRole = null;
    private String sortBy = null;
    private Function<Object, Object> resultTransformation = null;

    PluralAttributeBuilder(PluralAttribute<P, ?, T> pluralAttribute, Attribute<?, ?> reverseAssociation) {
        this.pluralAttribute = pluralAttribute;
        this.reverseAssociation = reverseAssociation;
        this.parentType = pluralAttribute.getDeclaringType().getJavaType();
        // For a plural attribute this is the element type, for example Order for a Set<Order>, not
        // the collection type.
        this.valueType = pluralAttribute.getBindableJavaType();
        this.name = pluralAttribute.getName();
        this.path = null;
        this.childAttributes = new ArrayList<>();
    }

    PluralAttributeBuilder(ResourcePluralAttribute<P, T> toCopy) {
        this.pluralAttribute = toCopy.getPluralAttribute();
        this.reverseAssociation = toCopy.getReverseAssociation();
        this.parentType = toCopy.getParentType();
        this.valueType = toCopy.getValueType();
        this.name = toCopy.getName();
        this.path = new ArrayList<>(toCopy.getPath());
        this.requiredRole = toCopy.getRequiredRole().orElse(null);
        // The copied sort attribute is read from the resource part rather than from the attribute
        // itself.
        this.sortBy = toCopy.getResourcePart().getDefaultSortAttribute();
        this.resultTransformation = toCopy.getResultTransformation().orElse(null);
        this.childAttributes = new ArrayList<>();
        for (ResourceAttribute<? super T, ?> childAttribute : toCopy.getResourcePart().getAllFirstLevelAttributes()) {
            this.childAttributes.add(AttributeFactory.copy(childAttribute));
        }
    }

    public PluralAttributeBuilder<P, T> withName(String name) {
        this.name = name;
        return this;
    }


    public PluralAttributeBuilder<P, T> withRequiredRole(String requiredRole) {
        this.requiredRole = requiredRole;
        return this;
    }

    public PluralAttributeBuilder<P, T> withSortBy(String sortByAttribute) {
        this.sortBy = sortByAttribute;
        return this;
    }

    public PluralAttributeBuilder<P, T> withResultTransformation(Function<Object, Object> resultTransformation) {
        this.resultTransformation = resultTransformation;
        return this;
    }


    /**
     * Children add up over calls, and the set removes repeats only within a single call, so an
     * attribute passed in two calls is added twice.
     */
    @SafeVarargs
    public final PluralAttributeBuilder<? super P, T> withAttributes(ResourceAttribute<? super T, ?>... attributes) {
        // Argument order is kept and a repeated argument is added once. List.of rejects null
        // arguments.
        this.childAttributes.addAll(new LinkedHashSet<>(List.of(attributes)));
        return this;
    }

    public ResourcePluralAttribute<P, T> build() {
        // This changes the child attributes themselves, and a second call to build() runs
        // addPathFirst on them again.
        this.childAttributes.forEach(attribute -> attribute.addPathFirst(name));
        return new ResourcePluralAttribute<>(this.pluralAttribute, this.reverseAssociation, this.parentType, this.valueType,
            this.childAttributes, this.name, this.path, this.requiredRole, this.sortBy, this.resultTransformation);
    }

    /**
     * The given list is stored as it is, without a copy; null is allowed and is already the value
     * for a builder made from a metamodel attribute.
     */
    public PluralAttributeBuilder<P, T> withPath(List<String> path) {
        this.path = path;
        return this;
    }
}
