/*
 * Restriction that pairs one attribute with one value already converted to the attribute's type.
 */
package se.pelrabex.jpaqueryframework.ejb.restrictions;

import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;

public record SimpleSecurityRestriction(ResourceSingleAttribute<?, ?> attribute, Object value)
        implements SecurityRestriction {

}
