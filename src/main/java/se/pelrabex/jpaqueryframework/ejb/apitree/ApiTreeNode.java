/*
 * Contract for the named nodes of a resource tree: linking parents and children, looking up a
 * child by name, and reporting the entity type of the parent relation.
 */
package se.pelrabex.jpaqueryframework.ejb.apitree;

import java.util.Optional;

import se.pelrabex.jpaqueryframework.ejb.ApiResource;

public interface ApiTreeNode {
    void addChild(ApiTreeNode child);

    String getName();

    ApiResource getApiResource();

    ApiTreeNode getParent();

    void setParent(ApiTreeNode node);

    Class<?> getParentEntityType();

    Optional<ApiTreeNode> getChildBy(String name);

    boolean hasChild(String resourceName);
}
