package se.pelrabex.jpaqueryframework.ejb;

import se.pelrabex.jpaqueryframework.ejb.apitree.ApiTreeNode;

/**
 * An ApiResourceProvider holds the nodes of the API tree.
 */
public interface ApiResourceProvider {
    void add(ApiTreeNode apiTreeNode);

    /**
     * Returns the tree node for the given path.
     */
    ApiTreeNode get(String path);

    String getDefaultRequiredRole();
}
