/*
 * Restriction on one resource attribute made of a value list and an operator, with factories for
 * IN, NOT_IN and MAX_EQ, which takes no values.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record QueryRestriction<T>(ResourceSingleAttribute<?, ?> attribute, List<T> values, QueryOperator operator) {

	public QueryRestriction {
		// A null list becomes empty and any other is copied into an unmodifiable list, so later
		// edits to the caller's list do not reach the record; List.copyOf rejects null elements.
		values = (values == null) ? Collections.emptyList() : List.copyOf(values);
	}

	public static QueryRestriction<String> in(ResourceSingleAttribute<?, ?> attribute, List<String> values) {
		return new QueryRestriction<>(attribute, new ArrayList<>(values), QueryOperator.IN);
	}

	public static QueryRestriction<String> notIn(ResourceSingleAttribute<?, ?> attribute, List<String> values) {
		return new QueryRestriction<>(attribute, new ArrayList<>(values), QueryOperator.NOT_IN);
	}

	public static QueryRestriction<String> maxEq(ResourceSingleAttribute<?, ?> attribute) {
		return new QueryRestriction<>(attribute, Collections.emptyList(), QueryOperator.MAX_EQ);
	}

}
