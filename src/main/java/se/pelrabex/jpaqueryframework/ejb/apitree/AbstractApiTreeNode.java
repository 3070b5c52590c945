/*
 * Base tree node that holds a name, an optional resource, a parent link and an ordered child list.
 * addChild sets both directions of the link, so getParent and getChildBy stay consistent with each
 * other.
 */
package se.pelrabex.jpaqueryframework.ejb.apitree;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import se.pelrabex.jpaqueryframework.ejb.ApiResource;

public abstract class AbstractApiTreeNode implements ApiTreeNode {
    protected final ApiResource apiResource;

    private final String name;
    private ApiTreeNode parent = null;
    private final List<ApiTreeNode> children = new ArrayList<>();

    public AbstractApiTreeNode(ApiResource apiResource, String name) {
        // A null resource is accepted and not validated; any other resource is validated before
        // the node is stored.
        if (apiResource != null) {
            apiResource.validate();
        }
        this.apiResource = apiResource;
        this.name = name;
    }

    @Override
    public void addChild(ApiTreeNode child) {
        // The back reference is set before the append, so the child already points here once it
        // can be reached through the list.
        child.setParent(this);
        this.children.add(child);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ApiResource getApiResource() {
        return apiResource;
    }

    @Override
    public ApiTreeNode getParent() {
        return parent;
    }

    @Override
    public void setParent(final ApiTreeNode parent) {
        this.parent = parent;
    }

    @Override
    public Optional<ApiTreeNode> getChildBy(String name) {
        // This is a linear scan in insertion order. addChild does not reject duplicate names, so
        // the earliest match wins.
        return this.children.stream()
                .filter(child -> child.getName().equals(name))
                .findFirst();
    }

    @Override
    public boolean hasChild(String name) {
        return getChildBy(name).isPresent();
    }
}
