/*
 * Static entry points: create() starts a builder that combines restrictions, and create(attribute)
 * starts a builder for the values of one attribute.
 */
package se.pelrabex.jpaqueryframework.ejb.restrictions;

import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;

public class SecurityRestrictionFactory {

    public static SecurityRestrictionBuilder create() {
        return new SecurityRestrictionBuilder();
    }

    public static AttributeSecurityRestrictionBuilder create(ResourceSingleAttribute<?, ?> attribute) {
        return new AttributeSecurityRestrictionBuilder(attribute);
    }
}
