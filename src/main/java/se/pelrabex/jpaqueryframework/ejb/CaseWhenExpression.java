/*
 * Describes one WHEN test of a CASE expression: a test kind plus the values it compares against.
 * It is built through the static factories, then filled by the chained `with...` methods, which
 * change and return the same instance.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.ArrayList;
import java.util.List;

public class CaseWhenExpression {

	public enum CaseWhenExpressionType {
		EQUALS,
		IN,
		IS_NOT_NULL
	}
	
	private final CaseWhenExpressionType type;
	
	public static CaseWhenExpression equals() {
		return new CaseWhenExpression(CaseWhenExpressionType.EQUALS);
	}

	public static CaseWhenExpression in() {
		return new CaseWhenExpression(CaseWhenExpressionType.IN);
	}
	
	public static CaseWhenExpression isNotNull() {
		return new CaseWhenExpression(CaseWhenExpressionType.IS_NOT_NULL);
	}
	
	private final List<Object> values = new ArrayList<>();
	
	CaseWhenExpression(final CaseWhenExpressionType type) {
		this.type = type;
	}

	public CaseWhenExpressionType getType() {
		return type;
	}

	public Object getValue() {
		// `List.getFirst` throws `NoSuchElementException` when no value was added, for example on
		// an `isNotNull()` expression.
		return values.getFirst();
	}

	public List<Object> getMultipleValues() {
		return values;
	}

	public CaseWhenExpression withValue(final Object value) {
		// Prepends, so repeated calls leave the most recent value first, and that is what
		// `getValue` returns.
		values.addFirst(value);
		return this;
	}
	
	public CaseWhenExpression withMultipleValues(final Object ...values) {
		// Appends after any earlier values; `List.of` throws on a null element, so null values
		// cannot be passed here.
		this.values.addAll(List.of(values));
		return this;
	}
	
}
