/*
 * Tree node for a compound resource that takes its parent entity type from its child resources
 * rather than from its own resource.
 */
package se.pelrabex.jpaqueryframework.ejb.apitree;

import jakarta.persistence.metamodel.PluralAttribute;

import se.pelrabex.jpaqueryframework.ejb.CompoundApiResource;
import se.pelrabex.jpaqueryframework.ejb.SimpleApiResource;

public class CompoundResourceApiTreeNode extends AbstractApiTreeNode {
    public CompoundResourceApiTreeNode(final String name, CompoundApiResource apiResource) {
        super(apiResource, name);
    }

    @Override
    public CompoundApiResource getApiResource() {
        // The constructor only accepts a CompoundApiResource, so this cast matches what was
        // stored.
        return (CompoundApiResource) this.apiResource;
    }

    /**
     * Which child counts as first follows the key set's iteration order. With no children, or with
     * a first child that has no parent relation attribute, the result is null.
     */
    @Override
    public Class<?> getParentEntityType() {
        // The parent type comes from the first child resource's parent relation;
        // for plural relations the element type is used.
        return getApiResource().getChildResources().keySet().stream()
                .findFirst()
                .map(SimpleApiResource::getParentRelationAttribute)
                .map(parentAttribute -> {
                    if (parentAttribute instanceof PluralAttribute<?, ?, ?> pluralAttribute) {
                        return pluralAttribute.getElementType().getJavaType();
                    }
                    return parentAttribute.getJavaType();
                })
                .orElse(null);
    }
}
