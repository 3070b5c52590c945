/*
 * Carries the result of path validation: target resource, parent joins, path id restrictions,
 * security joins and restriction, and whether one item is addressed.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;

import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;

public record QueryPathData(
	ApiResource apiResource,
	List<ResourceAttribute<?, ?>> joins,
	List<QueryRestriction<String>> pathRestrictions,
	List<ResourceAttribute<?, ?>> securityJoins,
	SecurityRestriction securityRestrictions,
	boolean isSingleResource
	) {}
