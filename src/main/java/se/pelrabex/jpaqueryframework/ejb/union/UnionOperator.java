/*
 * SQL keywords and symbols that UnionRestriction uses to join child conditions or compare a
 * column.
 */
package se.pelrabex.jpaqueryframework.ejb.union;

public enum UnionOperator {

	AND("AND"),
	OR("OR"),
	LIKE("LIKE"),
	NOT_IN("NOT IN"),
	EQUALS("=");

	private final String operator;

	UnionOperator(String operator) {
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}

}
