package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.PluralAttribute;

import java.util.List;
import java.util.function.Function;

/**
 * An attribute for collections.
 * 
 * @param <P>
 *            The attribute's parent type.
 * @param <T>
 *            The attribute's value type.
 */
public class ResourcePluralAttribute<P, T> extends AbstractResourceAttribute<P, T> {

    /**
     * The resource part defining how to return the object.
     */
    protected final ApiResourcePart<T> resourcePart;

    /**
     * Null when the relationship has no inverse-side attribute.
     */
    protected final Attribute<?, ?> reverseAssociation;

    /**
     * Constructor.
     * 
     * @param pluralAttribute
     * @param reverseAssociation
     * @param parentType
     * @param valueType
     * @param attributes
     *            The attributes to include in the output for the resource.
     * @param name
     *            The resource name.
     * @param path
     * @param roleRequired
     * @param sortBy
     *            The name of the field to sort by.
     */
    protected ResourcePluralAttribute(PluralAttribute<P, ?, T> pluralAttribute, Attribute<?, ?> reverseAssociation,
                    Class<P> parentType,
                    Class<T> valueType, List<ResourceAttribute<? super T, ?>> attributes, String name,
                    List<String> path, String roleRequired, String sortBy, Function<Object, Object> resultTransformation) {
        // A collection has no constant and is never mandatory or flattened. includeNull is true so
        // the field is still emitted when the collection is null.
        super(pluralAttribute, parentType, valueType, name, null, path, roleRequired, false, true, false,
                        resultTransformation);
        // The part is typed by the element type, and sortBy orders the collection's elements
        // rather than this attribute.
        this.resourcePart = new ApiResourcePart<>(pluralAttribute.getBindableJavaType(), roleRequired, sortBy);
        this.reverseAssociation = reverseAssociation;
        // Children are added after resourcePart is set, since addAttribute needs it. addAttribute
        // is overridable, so an override runs before the subclass's own fields are initialised.
        attributes.forEach(this::addAttribute);
    }

    @SuppressWarnings("unchecked")
    public PluralAttribute<P, ?, T> getPluralAttribute() {
        // The cast holds because the constructor passes a PluralAttribute<P, ?, T> to super.
        return (PluralAttribute<P, ?, T>) getAttribute();
    }

    /**
     * Gets the associated resource part.
     * 
     * @return The resource part, not null.
     */
    public ApiResourcePart<T> getResourcePart() {
        return resourcePart;
    }

    /**
     * Gets the optional reverse association attribute. This is the attribute on the inverse side of
     * the relationship.
     * 
     * @return The reverse association attribute, may be null.
     */
    public Attribute<?, ?> getReverseAssociation() {
        return reverseAssociation;
    }

    /**
     * Adds an attribute to the resource part.
     * 
     * @param attribute
     */
    protected void addAttribute(ResourceAttribute<? super T, ?> attribute) {
        resourcePart.addAttribute(attribute);
    }

    /**
     * Gets flag indicating whether the attribute is a single value (non-collection).
     * 
     * @return False
     */
    @Override
    public boolean isSingle() {
        return false;
    }

    /**
     * Gets flag indicating whether the attribute is simple (non- association).
     * 
     * @return False
     */
    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public void addPathFirst(String pathPart) {
        // path must be mutable, otherwise addFirst throws UnsupportedOperationException.
        path.addFirst(pathPart);
        // Every nested attribute gets the same prefix, so nested paths stay rooted with their
        // parent. Each call prepends again, so calling twice doubles the prefix.
        getResourcePart().getAllAttributes().forEach(attribute -> attribute.addPathFirst(pathPart));
    }

}
