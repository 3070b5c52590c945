package se.pelrabex.jpaqueryframework.ejb;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestrictionFactory;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * A resource is a REST resource that can be accessed via one of the query resources.
 */
public interface ApiResource {
    /**
     * Returns the optional required role for this resource.
     */
    Optional<String> getRequiredRole();

    String getDefaultSortAttribute();

    /**
     * Returns the security restrictions for the given userId and the groups the user is a member
     * of.
     */
    default SecurityRestriction getSecurityRestrictions(String userId, List<String> groups) {
        // By default a resource has no restrictions: an empty restriction built from a new
        // factory. Override this to limit results per user or group.
        return SecurityRestrictionFactory.create().build();
    }

    /**
     * Returns a list of security joins for this resource used for filtering the query according to
     * the userId.
     */
    default List<ResourceAttribute<?, ?>> getSecurityJoins(boolean useGroups) {
        // By default there are no joins, whatever the value of useGroups.
        return Collections.emptyList();
    }

    /**
     * Validates the resource.
     */
    void validate();

    QueryValidationResult validateSelectionAttribute(String attribute);

    QueryValidationResult validateSelectionAttributes(List<String> attributeString);

    QueryValidationResult validateRestrictionAttribute(String attribute, String value);

    /**
     * Modifiers are kept per resource. Each one receives the query builder and returns its own
     * validation result.
     */
    void addRestrictionModifier(
            Function<QueryDataBuilder, RequestValidation> restrictionModifier);

    List<Function<QueryDataBuilder, RequestValidation>> getRestrictionModifiers();
}
