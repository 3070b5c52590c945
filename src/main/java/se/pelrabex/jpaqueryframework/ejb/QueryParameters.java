/*
 * Holds the separators, paging and sort defaults and request parameter names used by the query
 * code, plus a check that tells whether a name is one of the eight reserved parameter names.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.Set;

public interface QueryParameters {

	String QUERY_PATH_SEPARATOR = "/";

	String ATTRIBUTE_SEPARATOR = ",";
	
	String RESOURCE_SEPARATOR = ".";

	Integer DEFAULT_PAGE_SIZE = 10;

	boolean DEFAULT_SORT_ASC = true;

	String QUERY_PARAM_NAME_PROJECTION       = "projection";
	String QUERY_PARAM_NAME_ATTRIBUTES       = "fields";
	String QUERY_PARAM_NAME_START_AT         = "startAt";
	String QUERY_PARAM_NAME_MAX_RESULTS      = "maxResults";
	String QUERY_PARAM_NAME_SORT_BY          = "sortBy";
	String QUERY_PARAM_NAME_ASCENDING        = "ascending";
	String QUERY_PARAM_NAME_FILTER           = "filter";
	String QUERY_PARAM_NAME_FILTER_FIELDS    = "filterFields";

	public static final Set<String> RESERVED_QUERY_PARAM_NAMES = Set.of(
			QUERY_PARAM_NAME_PROJECTION,
			QUERY_PARAM_NAME_ATTRIBUTES,
			QUERY_PARAM_NAME_START_AT,
			QUERY_PARAM_NAME_MAX_RESULTS,
			QUERY_PARAM_NAME_SORT_BY,
			QUERY_PARAM_NAME_ASCENDING,
			QUERY_PARAM_NAME_FILTER,
			QUERY_PARAM_NAME_FILTER_FIELDS
		);

	/**
	 * Matching ignores case, so "STARTAT" or "Fields" counts as reserved; a null name matches
	 * nothing, since equalsIgnoreCase returns false for null.
	 */
	public static boolean isReservedQueryParam(String attributeName) {
		return RESERVED_QUERY_PARAM_NAMES.stream().anyMatch(paramName -> paramName.equalsIgnoreCase(attributeName));
	}

}
