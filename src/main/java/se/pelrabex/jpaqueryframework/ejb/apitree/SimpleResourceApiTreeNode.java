package se.pelrabex.jpaqueryframework.ejb.apitree;

import se.pelrabex.jpaqueryframework.ejb.SimpleApiResource;

/**
 * Tree node that wraps a single SimpleApiResource.
 */
public class SimpleResourceApiTreeNode<T> extends AbstractApiTreeNode {
    public SimpleResourceApiTreeNode(final String name, SimpleApiResource<T> apiResource) {
        super(apiResource, name);
    }

    @Override
    public SimpleApiResource<T> getApiResource() {
        return (SimpleApiResource<T>) this.apiResource;
    }

    @Override
    public Class<?> getParentEntityType() {
        // Null when the resource has no parent relation attribute.
        return getApiResource().getParentRelationAttribute() == null ? null
                : getApiResource().getParentRelationAttribute().getJavaType();
    }
}
