/*
 * Static entry points that turn JPA metamodel attributes, or plain names and types, into builders
 * for singular, plural, coalesce, case and constant resource attributes. copy rebuilds an existing
 * resource attribute through the copy builders so the result is a separate instance.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.PluralAttribute;
import jakarta.persistence.metamodel.SingularAttribute;

import java.util.List;

public interface AttributeFactory {
    static <P, T> SingularAttributeBuilder<P, T> create(SingularAttribute<P, T> singularAttribute) {
        return new SingularAttributeBuilder<>(singularAttribute);
    }

    /**
     * The reverse association is handed to the builder together with the plural attribute.
     */
    static <P, T> PluralAttributeBuilder<P, T> create(
            PluralAttribute<P, ?, T> pluralAttribute, Attribute<?, ?> reverseAssociation) {

        return new PluralAttributeBuilder<>(pluralAttribute, reverseAssociation);
    }

    @SafeVarargs
    static <P, T> CoalesceAttributeBuilder<P, T> createCoalesce(
            String name, Class<P> parentType,
            ResourceSingularAttribute<?, T>... resourceSingularAttributes) {
        // List.of makes the attributes an unmodifiable list and throws NullPointerException for a
        // null element.
        return new CoalesceAttributeBuilder<>(name, List.of(resourceSingularAttributes), parentType);
    }

    static <P, T> CasesAttributeBuilder<P, T> createCases(
            String name, Class<P> parentType, Class<T> valueType) {

        return new CasesAttributeBuilder<>(name, parentType, valueType);
    }

    /**
     * The constant value and its value type are passed separately.
     */
    static <P, T> ConstantAttributeBuilder<P, T> createConstant(
            String name, T constantValue, Class<P> parentType, Class<T> valueType) {

        return new ConstantAttributeBuilder<>(name, constantValue, parentType, valueType);
    }

    static <P, T> ResourceAttribute<? super P, T> copy(ResourceAttribute<? super P, T> resourceAttribute) {
        // Only singular, plural and constant attributes can be copied; any other kind throws
        // RuntimeException. A null argument fails the assert when assertions are on, and otherwise
        // throws NullPointerException while the message is built.
        return switch (resourceAttribute) {
            case ResourceSingularAttribute<? super P, T> singularAttribute -> createCopyBuilder(
                    singularAttribute).build();
            case ResourcePluralAttribute<? super P, T> pluralAttribute -> createCopyBuilder(
                    pluralAttribute).build();
            // Constant attributes are copied through the builder's copying constructor rather than
            // through a createCopyBuilder overload.
            case ResourceConstantAttribute<? super P, T> constantAttribute -> new ConstantAttributeBuilder<>(
                    constantAttribute).build();
            case null, default -> {
                assert resourceAttribute != null;
                throw new RuntimeException(String.format("Unknown resourceAttribute: %s",
                        resourceAttribute
                                .getValueType()
                                .getName()));
            }
        };
    }

    /**
     * Seeded from an existing resource attribute rather than from a JPA metamodel attribute; copy
     * calls build on the result directly.
     */
    static <P, T> SingularAttributeBuilder<? super P, T> createCopyBuilder(
            ResourceSingularAttribute<? super P, T> resourceSingularAttribute) {

        return new SingularAttributeBuilder<>(resourceSingularAttribute);
    }

    /**
     * Plural counterpart used by copy.
     */
    static <P, T> PluralAttributeBuilder<? super P, T> createCopyBuilder(
            ResourcePluralAttribute<? super P, T> resourcePluralAttribute) {

        return new PluralAttributeBuilder<>(resourcePluralAttribute);
    }
}
