/*
 * Holds one resource type's queryable attributes and resolves names, dotted paths and segment
 * lists against them, descending into the nested parts of singular and plural attributes. The
 * attributes are keyed by lowercased name and kept in insertion order. Listing methods either
 * expand nested parts fully or inline only attributes marked flatten, so that their children
 * appear as if declared here. Failed lookups throw BadRequestException naming the resource type,
 * and hasAttribute turns that into a boolean. addAttribute also rebuilds the comparator used by
 * sortAttributes, and an optional result transformation is stored and exposed through
 * getResultTransformation.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * A resource part is a part of a resource that can be accessed via one of the query resources.
 * The order of the attributes is the same as the order in which the attributes are added to the
 * resource part.
 */
public class ApiResourcePart<T> implements ApiResourceSnippet<T> {
    /**
     * Keys are lowercased names, so lookups through this map are case-insensitive. Re-adding a
     * name replaces the attribute but keeps its original position.
     */
    protected final LinkedHashMap<String, ResourceAttribute<? super T, ?>> attributes = new LinkedHashMap<>();
    protected final String requiredRole;
    protected final String defaultSortAttribute;
    /**
     * Null until the first addAttribute call, after which it is rebuilt on each addition.
     */
    private ResourceAttributeComparator attributeComparator = null;
    protected final Class<T> resourceType;
    /**
     * Set by addTransform or addContextTransform; the last call wins.
     */
    private ResultTransformation resultTransformation = null;
    /**
     * Null until setName is called.
     */
    private String name;

    protected ApiResourcePart(Class<T> resourceType) {
        this(resourceType, null, null);
    }

    protected ApiResourcePart(Class<T> resourceType, String requiredRole, String defaultSortAttribute) {
        this.resourceType = resourceType;
        this.requiredRole = requiredRole;
        this.defaultSortAttribute = defaultSortAttribute;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Non-simple singular attributes are replaced by their part's full expansion and do not appear
     * themselves, while plural attributes appear followed by their part's expansion. For example,
     * [id, owner(part: name, email), tags(part: label)] gives [id, name, email, tags, label].
     */
    @Override
    public List<ResourceAttribute<?, ?>> getAllAttributes() {
        List<ResourceAttribute<?, ?>> allAttributes = new ArrayList<>();
        for (ResourceAttribute<?, ?> resourceAttribute : attributes.values()) {
            if (resourceAttribute instanceof ResourceSingularAttribute<?, ?> singularAttribute &&
                    !singularAttribute.isSimple()) {
                // A singular attribute without a resource part contributes nothing.
                singularAttribute.getResourcePart()
                                 .ifPresent(resourcePart -> allAttributes.addAll(resourcePart.getAllAttributes()));
            } else if (resourceAttribute instanceof ResourcePluralAttribute<?, ?> pluralAttribute) {
                allAttributes.add(pluralAttribute);
                allAttributes.addAll(pluralAttribute.getResourcePart().getAllAttributes());
            } else {
                allAttributes.add(resourceAttribute);
            }
        }

        return allAttributes;
    }


    /**
     * Works like getAllAttributes, but a flattened singular attribute contributes only its part's
     * first-level attributes, with nested flattening applied, instead of a full recursive
     * expansion.
     */
    @Override
    public List<ResourceAttribute<?, ?>> getAttributesWithFlattened(List<ResourceAttribute<?, ?>> attributes) {
        List<ResourceAttribute<?, ?>> allAttributes = new ArrayList<>();
        for (ResourceAttribute<?, ?> resourceAttribute : attributes) {
            if (resourceAttribute instanceof ResourceSingularAttribute<?, ?> singularAttribute &&
                    !singularAttribute.isSimple()) {
                if (singularAttribute.isFlatten()) {
                    // Flattened attributes are expected to carry a resource part; Optional.get
                    // throws NoSuchElementException if they do not.
                    allAttributes.addAll(singularAttribute.getResourcePart().get().getAllFirstLevelAttributesWithFlattened());
                } else {
                    singularAttribute.getResourcePart()
                                     .ifPresent(resourcePart -> allAttributes.addAll(
                                             resourcePart.getAllAttributesWithFlattened()));
                }
            } else if (resourceAttribute instanceof ResourcePluralAttribute<?, ?> pluralAttribute) {
                allAttributes.add(pluralAttribute);
                allAttributes.addAll(pluralAttribute.getResourcePart().getAllAttributesWithFlattened());
            } else {
                allAttributes.add(resourceAttribute);
            }
        }

        return allAttributes;
    }

    @Override
    public List<ResourceAttribute<?, ?>> getAllAttributesWithFlattened() {
        // sequencedValues gives the attributes in insertion order.
        return getAttributesWithFlattened(new ArrayList<>(this.attributes.sequencedValues()));
    }

    @Override
    public List<ResourceSingleAttribute<?, ?>> getAllSingleAttributes() {
        // Filters the fully expanded list, so single attributes nested in singular and plural
        // parts are included.
        return new ArrayList<>(getAllAttributes().stream()
                                                 .filter(
                                                         attribute -> attribute instanceof ResourceSingleAttribute<?, ?>)
                                                 .map(attribute -> (ResourceSingleAttribute<?, ?>) attribute)
                                                 .toList());
    }

    /**
     * Expects at least one segment. The first segment is resolved here case-insensitively, and the
     * remaining segments are passed to the matched attribute's nested part. For example, ["owner",
     * "name"] looks up "owner" and then asks owner's part for "name".
     */
    @Override
    public ResourceAttribute<?, ?> getAttribute(List<String> attributePath) {
        // A lone segment goes through the string overload, which splits it again if it contains
        // dots.
        if (attributePath.size() == 1) {
            return getAttribute(attributePath.getFirst());
        }

        // Copied so that removing the first segment does not change the caller's list.
        List<String> attributePathCopy = new ArrayList<>(attributePath);
        String firstPart = attributePathCopy.removeFirst();
        ResourceAttribute<?, ?> attribute = attributes.get(firstPart.toLowerCase());
        if (attribute == null) {
            throw new BadRequestException(String.format("Attribute '%s' is not a valid part of '%s'",
                                                        firstPart,
                                                        getResourceType().getSimpleName()));
        }

        String secondPart = attributePathCopy.getFirst();
        if (attribute instanceof ResourceSingularAttribute<?, ?> singularAttribute) {
            // Recurses with the shortened path until a single segment remains. A singular
            // attribute with no part fails, and the message names the next segment.
            attribute = singularAttribute.<ResourceAttribute<?, ?>> getResourcePart()
                                         .map(resourcePart -> attributePathCopy.size() == 1
                                                              ? resourcePart.getAttribute(secondPart)
                                                              : resourcePart.getAttribute(attributePathCopy))
                                         .orElseThrow(() -> new BadRequestException(String.format(
                                                 "Attribute '%s' is not a valid part of '%s'",
                                                 secondPart,
                                                 getResourceType().getSimpleName())));
        } else if (attribute instanceof ResourcePluralAttribute<?, ?> pluralAttribute) {
            ApiResourcePart<?> pluralPart = pluralAttribute.getResourcePart();
            attribute = attributePathCopy.size() == 1
                        ? pluralPart.getAttribute(secondPart)
                        : pluralPart.getAttribute(attributePathCopy);
        }

        if (attribute == null) {
            throw new BadRequestException(String.format("Attribute '%s' is not a valid part of '%s'",
                                                        secondPart,
                                                        getResourceType().getSimpleName()));
        }

        return attribute;
    }

    @Override
    public ResourceAttribute<?, ?> getAttribute(String attributeString) {
        // "owner.name" is split into ["owner", "name"] and resolved through the list overload.
        if (attributeString.contains(".")) {
            return getAttribute(new ArrayList<>(Arrays.asList(attributeString.split("\\."))));
        }
        ResourceAttribute<?, ?> attribute = attributes.get(attributeString.toLowerCase());
        if (attribute == null) {
            throw new BadRequestException(String.format("Attribute '%s' is not a valid part of '%s'",
                                                        attributeString,
                                                        getResourceType().getSimpleName()));
        }

        return attribute;
    }

    @Override
    public boolean hasAttribute(String attributeString) {
        // Uses the full dotted-path resolution, so nested names count as present.
        try {
            getAttribute(attributeString);
            return true;
        } catch (BadRequestException e) {
            return false;
        }
    }

    @Override
    public ResourceSingleAttribute<?, ?> getSingleAttribute(String attributeString) {
        // Resolution errors from getAttribute propagate. A resolved attribute that is not a single
        // attribute gets its own BadRequestException.
        ResourceAttribute<?, ?> attribute = getAttribute(attributeString);
        if (attribute instanceof ResourceSingleAttribute<?, ?> singleAttribute) {
            return singleAttribute;
        }

        throw new BadRequestException("Attribute " + attributeString + " is not a single attribute");
    }

    @Override
    public ResourceSingleAttribute<?, ?> getFirstLevelSingleAttribute(String attributeString) {
        ResourceAttribute<?, ?> attribute = getFirstLevelAttribute(attributeString);
        if (attribute instanceof ResourceSingleAttribute<?, ?> singleAttribute) {
            return singleAttribute;
        } else {
            throw new BadRequestException(
                    "Attribute " + attributeString + " is not a first level single attribute");
        }
    }

    @Override
    public ResourceAttribute<?, ?> getFirstLevelAttribute(String attributeString) {
        // Direct keys are tried first, case-insensitively. Only when that fails are children of
        // flattened attributes searched, and that search compares names exactly. For example, with
        // a flattened "address" holding "city", "city" resolves but "City" does not.
        ResourceAttribute<?, ?> attribute = this.attributes.get(attributeString.toLowerCase());
        if (attribute == null) {
            attribute = findFlattenedAttribute(attributeString).orElseThrow(() -> new BadRequestException(
                    "Attribute " + attributeString + " is not a first level attribute"));

        }

        return attribute;
    }

    /**
     * Gets the attribute with the given first level name, parsing the attribute part as a flattened referent, if relevant.
     */
    @Override
    public ResourceSingleAttribute<?, ?> getSingleAttributeIncludingFlattened(String attributeString) {
        // The first segment must exist here and be either non-single or flattened. The rest of the
        // path is re-joined with dots and resolved by the nested part, so flattening applies at
        // every level. For example, "address.city" asks address's part for "city".
        if (attributeString.contains(".")) {
            List<String> attributePathCopy = new ArrayList<>(Arrays.asList(attributeString.split("\\.")));
            String firstPart = attributePathCopy.removeFirst();
            ResourceAttribute<?, ?> attribute = this.attributes.get(firstPart.toLowerCase());
            if (attribute != null && (!attribute.isSingle() || attribute.isFlatten())) {
                String secondPart = attributePathCopy.getFirst();
                if (attribute instanceof ResourceSingularAttribute<?, ?> singularAttribute) {
                    return singularAttribute.<ResourceSingleAttribute<?, ?>> getResourcePart()
                                            .map(resourcePart -> resourcePart.getSingleAttributeIncludingFlattened(
                                                    String.join(".",
                                                                attributePathCopy)))
                                            .orElseThrow(() -> new BadRequestException(String.format(
                                                    "Attribute '%s' is not a valid simple part of '%s'",
                                                    secondPart,
                                                    getResourceType().getSimpleName())));
                } else if (attribute instanceof ResourcePluralAttribute<?, ?> pluralAttribute) {
                    ApiResourcePart<?> pluralPart = pluralAttribute.getResourcePart();
                    return pluralPart.getSingleAttributeIncludingFlattened(
                            String.join(".", attributePathCopy));
                } else if (attribute instanceof ResourceSingleAttribute<?, ?> singleAttribute) {
                    return singleAttribute;
                }

                throw new BadRequestException(String.format("Attribute '%s' is not a valid part of '%s'",
                                                            secondPart,
                                                            getResourceType().getSimpleName()));
            } else {
                throw new BadRequestException(String.format(
                        "Attribute '%s' is not a valid simple part of '%s'",
                        firstPart,
                        getResourceType().getSimpleName()));
            }
        } else {
            // An undotted name uses the first-level lookup, which includes children of flattened
            // attributes.
            return getFirstLevelSingleAttribute(attributeString);
        }
    }

    @Override
    public boolean hasFirstLevelAttribute(String attributeString) {
        // Checks direct keys only; unlike getFirstLevelAttribute, it does not look into flattened
        // children.
        return attributes.containsKey(attributeString.toLowerCase());
    }

    @Override
    public List<ResourceAttribute<? super T, ?>> getAllFirstLevelAttributes() {
        // Stream.toList returns an unmodifiable list in insertion order.
        return this.attributes.sequencedValues()
                              .stream()
                              .toList();
    }

    @Override
    public List<ResourceAttribute<?, ?>> getAllFirstLevelAttributesWithFlattened() {
        List<ResourceAttribute<?, ?>> firstLevelAttributes = new ArrayList<>();
        for (ResourceAttribute<?, ?> attribute : this.attributes.sequencedValues()) {
            // Only flattened non-simple singular attributes are expanded, recursively through
            // chains of flattened parts. Non-flattened singular and plural attributes stay as
            // themselves.
            if (attribute instanceof ResourceSingularAttribute<?, ?> singularAttribute &&
                    !singularAttribute.isSimple() &&
                    singularAttribute.isFlatten()) {
                firstLevelAttributes.addAll(singularAttribute.getResourcePart()
                                                             .get()
                                                             .getAllFirstLevelAttributesWithFlattened());
            } else {
                firstLevelAttributes.add(attribute);
            }

        }

        return firstLevelAttributes;
    }

    @Override
    public List<ResourceAttribute<?, ?>> sortAttributes(List<ResourceAttribute<?, ?>> listToSort) {
        // Sorts a copy, so the caller's list keeps its order.
        List<ResourceAttribute<?, ?>> sortedAttributes = new ArrayList<>(listToSort);
        sortedAttributes.sort(this.attributeComparator);
        return sortedAttributes;
    }

    @Override
    public Optional<String> getRequiredRole() {
        // A null role given at construction becomes an empty Optional.
        return Optional.ofNullable(requiredRole);
    }

    @Override
    public String getDefaultSortAttribute() {
        return this.defaultSortAttribute;
    }

    @Override
    public Class<T> getResourceType() {
        return resourceType;
    }

    protected void addAttribute(ResourceAttribute<? super T, ?> attribute) {
        // The lowercased key matches the lowercasing done by every lookup in this class.
        this.attributes.put(attribute.getName().toLowerCase(), attribute);
        // A new comparator is built from this part after every addition.
        this.attributeComparator = new ResourceAttributeComparator(this);
    }

    protected void addTransform(Function<Object, List<LinkedHashMap<String, Object>>> resultTransformation) {
        // Adapts a function of the raw result into a ResultTransformation that reads
        // context.result(), replacing any earlier transformation.
        this.resultTransformation = context -> resultTransformation.apply(context.result());
    }

    protected void addContextTransform(ResultTransformation resultTransformation) {
        this.resultTransformation = resultTransformation;
    }

    @Override
    public Optional<ResultTransformation> getResultTransformation() {
        return Optional.ofNullable(this.resultTransformation);
    }

    /**
     * Resolves every prefix of each constituent attribute's path and rejects a coalesce whose path
     * passes through a plural attribute. For example, for ["orders", "total"] where orders is
     * plural, the prefix ["orders"] triggers IllegalArgumentException.
     */
    private void validateCoalesceAttribute(ResourceCoalesceAttribute<?, ?> attribute) {
        for (ResourceSingleAttribute<?, ?> singularAttribute : attribute.getAttributes()) {
            List<String> attributePath = singularAttribute.getPath();
            List<String> pathSoFar = new ArrayList<>();
            for (String pathPart : attributePath) {
                pathSoFar.add(pathPart);
                ResourceAttribute<?, ?> pathAttribute = getAttribute(pathSoFar);

                if (!pathAttribute.isSingle()) {
                    throw new IllegalArgumentException(String.format(
                            "Coalesce attribute '%s' contains an attribute '%s' that has the plural attribute '%s' in its path [%s]. This is not allowed.",
                            attribute.getName(),
                            singularAttribute.getName(),
                            pathAttribute.getName(),
                            attribute.getPathString()));
                }
            }
        }
    }

    private Optional<ResourceAttribute<?, ?>> findFlattenedAttribute(String attributeString) {
        // Returns the first match in insertion order among the first-level attributes, with
        // flattening applied, of each flattened singular attribute.
        for (ResourceAttribute<?, ?> attribute : this.attributes.values()) {
            if (attribute instanceof ResourceSingularAttribute<?, ?> singularAttribute &&
                    isNonSimpleAndFlattened(attribute)) {
                for (ResourceAttribute<?, ?> childAttribute : singularAttribute.getResourcePart()
                                                                               .get()
                                                                               .getAllFirstLevelAttributesWithFlattened()) {
                    if (attributeString.equals(childAttribute.getName())) {
                        return Optional.of(childAttribute);
                    }
                }
            }
        }

        return Optional.empty();
    }

    private boolean isNonSimpleAndFlattened(ResourceAttribute<?, ?> attribute) {
        return !attribute.isSimple() && attribute.isFlatten();
    }
}
