/*
 * Groups nested restrictions under one operator, AND or OR, as assembled by
 * SecurityRestrictionBuilder.
 */
package se.pelrabex.jpaqueryframework.ejb.restrictions;

import jakarta.persistence.criteria.Predicate;

import java.util.List;

public record ComplexSecurityRestriction(List<SecurityRestriction> securityRestrictions,
                                         Predicate.BooleanOperator operator) implements SecurityRestriction {

}
