/*
 * Contract for a named resource part. It covers attribute lookup by name, dotted path or segment
 * list, and listings of first-level attributes, fully expanded attributes or attributes with
 * flattened parts inlined. It also exposes sorting, the required role, the default sort attribute,
 * the resource type and an optional result transformation.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;
import java.util.Optional;

public interface ApiResourceSnippet<T> {
    String getName();

    void setName(String name);

    List<ResourceAttribute<?, ?>> getAllAttributes();

    /**
     * Takes an explicit list instead of the snippet's own attributes, so a chosen subset can be
     * expanded.
     */
    List<ResourceAttribute<?, ?>> getAttributesWithFlattened(List<ResourceAttribute<?, ?>> attributes);

    List<ResourceAttribute<?, ?>> getAllAttributesWithFlattened();

    List<ResourceSingleAttribute<?, ?>> getAllSingleAttributes();

    ResourceAttribute<?, ?> getAttribute(List<String> attributePath);

    ResourceAttribute<?, ?> getAttribute(String attributeString);

    boolean hasAttribute(String attributeString);

    ResourceSingleAttribute<?, ?> getSingleAttribute(String attributeString);

    ResourceSingleAttribute<?, ?> getFirstLevelSingleAttribute(String attributeString);

    ResourceAttribute<?, ?> getFirstLevelAttribute(String attributeString);

    ResourceSingleAttribute<?, ?> getSingleAttributeIncludingFlattened(String attributeString);

    Optional<ResultTransformation> getResultTransformation();

    /**
     * In ApiResourcePart this checks direct names only, while getFirstLevelAttribute also searches
     * flattened children.
     */
    boolean hasFirstLevelAttribute(String attributeString);

    List<ResourceAttribute<? super T, ?>> getAllFirstLevelAttributes();

    List<ResourceAttribute<?, ?>> getAllFirstLevelAttributesWithFlattened();

    List<ResourceAttribute<?, ?>> sortAttributes(List<ResourceAttribute<?, ?>> listToSort);

    Optional<String> getRequiredRole();

    Class<T> getResourceType();

    String getDefaultSortAttribute();
}
