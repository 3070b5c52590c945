/*
 * Sort restriction keyed by an attribute path string instead of an attribute object; like
 * QueryRestriction it keeps an unmodifiable copy of its values, empty when given null.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record QuerySortRestriction(String attributePath, List<String> values, QueryOperator operator) {

	public QuerySortRestriction {
		values = (values == null) ? Collections.emptyList() : List.copyOf(values);
	}

	public static QuerySortRestriction in(String attributePath, List<String> values) {
		return new QuerySortRestriction(attributePath, new ArrayList<>(values), QueryOperator.IN);
	}

}
