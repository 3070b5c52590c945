/*
 * Tree node for a single resource that takes its parent entity type from that resource's parent
 * relation attribute.
 */
package se.pelrabex.jpaqueryframework.ejb.apitree;

import jakarta.persistence.metamodel.PluralAttribute;

import se.pelrabex.jpaqueryframework.ejb.SimpleApiResource;

public class SimpleResourceApiTreeNode<T> extends AbstractApiTreeNode {
    public SimpleResourceApiTreeNode(final String name, SimpleApiResource<T> apiResource) {
        super(apiResource, name);
    }

    @Override
    public SimpleApiResource<T> getApiResource() {
        // The constructor requires a SimpleApiResource of the same type, so this cast matches what
        // was stored.
        return (SimpleApiResource<T>) this.apiResource;
    }

    @Override
    public Class<?> getParentEntityType() {
        // Null when the resource has no parent relation attribute. A plural relation yields its
        // element type.
        var parentAttribute = getApiResource().getParentRelationAttribute();
        // instanceof is false for null, so a missing attribute falls through to the null check
        // below.
        if (parentAttribute instanceof PluralAttribute<?, ?, ?> pluralAttribute) {
            return pluralAttribute.getElementType().getJavaType();
        }
        return parentAttribute == null ? null : parentAttribute.getJavaType();
    }
}
