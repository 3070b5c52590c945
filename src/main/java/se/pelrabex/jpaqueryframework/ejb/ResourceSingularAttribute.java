package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.SingularAttribute;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * An attribute for a single value.
 * 
 * @param <P>
 *            The attribute's parent type.
 * @param <T>
 *            The attribute's value type.
 */
public class ResourceSingularAttribute<P, T> extends ResourceSingleAttribute<P, T> {

    /**
     * The resource part defining how to return the object.
     */
    protected final ApiResourcePart<T> resourcePart;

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
     * @param flatten
     * @param resultTransformation
     * @param attributes
     *            The resource attributes.
     */
    protected ResourceSingularAttribute(SingularAttribute<P, T> attribute, Class<P> parentType, Class<T> valueType, String name,
                    T constantValue, List<String> path, String roleRequired, boolean mandatory, boolean includeNull,
                    boolean flatten, Function<Object, Object> resultTransformation,
                    List<ResourceAttribute<? super T, ?>> attributes) {
        super(attribute, parentType, valueType, name, constantValue, path, roleRequired, mandatory, includeNull, flatten,
                        resultTransformation);
        // A null list means a plain value with no nested part. An empty list still creates a part,
        // just one with no attributes.
        if (attributes == null) {
            this.resourcePart = null;
        }
        else {
            // A single nested object has no ordering, so sortBy is null. The part is typed by the
            // value type itself.
            this.resourcePart = new ApiResourcePart<>(valueType, roleRequired, null);
            attributes.forEach(this.resourcePart::addAttribute);
        }
    }

    /**
     * Gets the underlying singular attribute.
     * 
     * @return The singular attribute, not null.
     */
    public SingularAttribute<P, T> getSingularAttribute() {
        // The cast holds because the constructor only accepts a SingularAttribute.
        return (SingularAttribute<P, T>) getAttribute();
    }

    /**
     * Gets the associated resource part.
     * 
     * @return The resource part if available; otherwise the Optional is empty.
     */
    public Optional<ApiResourcePart<T>> getResourcePart() {
        return Optional.ofNullable(this.resourcePart);
    }

    /**
     * Gets flag indicating whether the attribute is simple -- i.e., not an association.
     * 
     * @return True if simple.
     */
    @Override
    public boolean isSimple() {
        // Any association counts as non-simple, even when no nested resource part was supplied.
        return !this.attribute.isAssociation();
    }

    @Override
    public void addPathFirst(String pathPart) {
        path.addFirst(pathPart);
        // The prefix reaches nested attributes only when a resource part exists; otherwise only
        // this path changes.
        getResourcePart().ifPresent(resourcePart -> resourcePart.getAllAttributes()
                        .forEach(attribute -> attribute.addPathFirst(pathPart)));

    }

}
