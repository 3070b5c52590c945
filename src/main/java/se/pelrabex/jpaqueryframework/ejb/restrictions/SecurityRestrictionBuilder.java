/*
 * Combines restrictions under one boolean operator. Each and or or call sets both the list and the
 * operator, and build turns the result into a combined restriction or an empty one.
 */
package se.pelrabex.jpaqueryframework.ejb.restrictions;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SecurityRestrictionBuilder {
    /**
     * The list starts empty, so calling build before any and or or call gives an
     * EmptySecurityRestriction.
     */
    private List<SecurityRestriction> securityRestrictions = new ArrayList<>();
    private Predicate.BooleanOperator operator;

    public SecurityRestrictionBuilder and(SecurityRestriction... securityRestrictions) {
        return and(Arrays.asList(securityRestrictions));
    }

    public SecurityRestrictionBuilder and(List<SecurityRestriction> securityRestrictions) {
        // This replaces rather than appends: a later and or or call discards the restrictions
        // given earlier, and the last call decides the operator.
        this.securityRestrictions = securityRestrictions;
        this.operator = Predicate.BooleanOperator.AND;
        return this;
    }


    public SecurityRestrictionBuilder or(SecurityRestriction... securityRestrictions) {
        return or(Arrays.asList(securityRestrictions));
    }

    public SecurityRestrictionBuilder or(List<SecurityRestriction> securityRestrictions) {
        this.securityRestrictions = securityRestrictions;
        this.operator = Predicate.BooleanOperator.OR;
        return this;
    }

    public SecurityRestriction build() {
        if (securityRestrictions.isEmpty()) {
            return new EmptySecurityRestriction();
        } else {
            return new ComplexSecurityRestriction(securityRestrictions, operator);
        }
    }
}
