/*
 * Restriction that pairs one attribute with several converted values, built when more than one
 * value is given.
 */
package se.pelrabex.jpaqueryframework.ejb.restrictions;

import java.util.List;

import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;

public record PluralSecurityRestriction(ResourceSingleAttribute<?, ?> attribute, List<Object> values)
        implements SecurityRestriction {
}
