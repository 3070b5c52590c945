/*
 * Carries no data; SecurityRestrictionBuilder returns it when it has no restrictions.
 */
package se.pelrabex.jpaqueryframework.ejb.restrictions;

public record EmptySecurityRestriction() implements SecurityRestriction {
}
