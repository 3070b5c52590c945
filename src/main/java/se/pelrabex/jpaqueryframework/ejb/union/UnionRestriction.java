/*
 * Models one SQL condition and renders it with build: a column compared with values, with another
 * column or with a subquery, or a parenthesised group of child conditions joined by one operator.
 * Identities can be set or changed after construction, so UnionEntity can point the same condition
 * at eN, at a join such as e0j0 or at a subquery alias sN before rendering. createCopy gives a
 * deep copy that can be retargeted without touching the original.
 */
package se.pelrabex.jpaqueryframework.ejb.union;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class UnionRestriction {

	/**
	 * A blank value makes build print the bare column, which is how having aliases are rendered.
	 */
	private String leftIdentity = null;
	private final String leftColumn;
	private String rightIdentity = null;
	private final String rightColumn;
	/**
	 * A set, so duplicate values collapse. Its size chooses between a single comparison, an IN
	 * list, and a column comparison when it is empty.
	 */
	private final Set<Object> rightValues = new HashSet<>();
	/**
	 * When set, this takes precedence over both the values and the right column.
	 */
	private final String rightSubquery;
	// Several values are compared with IN, or NOT IN for NOT_IN
	private UnionOperator comparisonOperator = UnionOperator.EQUALS;
	// Identity for one of joins connected to this entity
	private String leftJoinIdentity = null;
	/**
	 * Rendered in set iteration order, which need not match the order the children were added in.
	 */
	private final Set<UnionRestriction> childRestrictions = new HashSet<>();
	// No operator if restriction is not composite and has no children
	private final UnionOperator childOperator;
	/**
	 * When present, UnionEntity replaces the left identity with the identities of the join
	 * carrying this id.
	 */
	private final String unionJoinPermanentId;

	public UnionRestriction(
			String unionJoinPermanentId,
			String leftIdentity,
			String leftColumn,
			String rightIdentity,
			String rightColumn) {

		this(unionJoinPermanentId, leftIdentity, leftColumn, rightIdentity, rightColumn,
				Collections.emptySet(),
				null,
				Collections.emptySet(),
				null);
	}

	/**
	 * Column to column, for example "e0.id = s0.id" under the default EQUALS.
	 */
	public UnionRestriction(
			String leftIdentity,
			String leftColumn,
			String rightIdentity,
			String rightColumn) {

		this(null, leftIdentity, leftColumn, rightIdentity, rightColumn);
	}

	public UnionRestriction(
			String unionJoinPermanentId,
			String leftIdentity,
			String leftColumn,
			Set<Object> rightValues) {

		this(unionJoinPermanentId, leftIdentity, leftColumn, null, null,
				rightValues,
				null,
				Collections.emptySet(),
				null);
	}

	public UnionRestriction(
			String leftIdentity,
			String leftColumn,
			Set<Object> rightValues) {

		this(null, leftIdentity, leftColumn, rightValues);
	}

	public UnionRestriction(
			String leftIdentity,
			String leftColumn,
			String rightSubquery) {

		this(null, leftIdentity, leftColumn, null, null,
				Collections.emptySet(),
				rightSubquery,
				Collections.emptySet(),
				null);
	}

	public UnionRestriction(Set<UnionRestriction> childRestrictions, UnionOperator childOperator) {

		this(null, null, null, null, null,
				Collections.emptySet(),
				null,
				childRestrictions,
				childOperator);
	}

	private UnionRestriction(
			String unionJoinPermanentId,
			String leftIdentity,
			String leftColumn,
			String rightIdentity,
			String rightColumn,
			Set<Object> rightValues,
			String rightSubquery,
			Set<UnionRestriction> childRestrictions,
			UnionOperator childOperator) {

		this.unionJoinPermanentId = unionJoinPermanentId;
		this.leftIdentity = leftIdentity;
		this.leftColumn = leftColumn;
		this.rightIdentity = rightIdentity;
		this.rightColumn = rightColumn;
		this.rightValues.addAll(rightValues);
		this.rightSubquery = rightSubquery;
		this.childOperator = childOperator;
		this.childRestrictions.addAll(childRestrictions);
	}

	/**
	 * Children are overwritten as well, so a child that needs its own join identity has to be
	 * resolved after this call.
	 */
	public void setLeftIdentity(String leftIdentity) {

		this.leftIdentity = leftIdentity;
		// Update all children recursively
		childRestrictions.forEach(r -> r.setLeftIdentity(leftIdentity));
	}

	public void setRightIdentity(String rightIdentity) {

		this.rightIdentity = rightIdentity;
	}

	public String getLeftIdentity() {

		return leftIdentity;
	}

	public String getLeftColumn() {

		return leftColumn;
	}

	public String getRightIdentity() {

		return rightIdentity;
	}

	public String getRightColumn() {

		return rightColumn;
	}

	public Set<Object> getRightValues() {

		return rightValues;
	}

	public Set<UnionRestriction> getChildRestrictions() {

		return childRestrictions;
	}

	public Optional<String> getUnionJoinPermanentId() {

		return Optional.ofNullable(unionJoinPermanentId);
	}

	public UnionRestriction withLeftJoinIdentity(String leftJoinIdentity) {

		this.leftJoinIdentity = leftJoinIdentity;
		return this;
	}

	/**
	 * Sets the comparison operator, EQUALS by default.
	 * LIKE compares the lower-cased left side, NOT_IN negates the comparison.
	 *
	 * @param operator comparison operator
	 */
	public UnionRestriction withComparisonOperator(UnionOperator operator) {

		this.comparisonOperator = operator;
		return this;
	}

	/**
	 * Values and children are copied into new sets, and each child is copied in turn, so
	 * retargeting the copy leaves the original's identities unchanged.
	 */
	public UnionRestriction createCopy() {

		Set<UnionRestriction> childRestrictionsCopy = childRestrictions.stream()
				.map(original -> original.createCopy()
						.withComparisonOperator(original.comparisonOperator))
				.collect(Collectors.toSet());
		return new UnionRestriction(
				unionJoinPermanentId,
				leftIdentity,
				leftColumn,
				rightIdentity,
				rightColumn,
				rightValues,
				rightSubquery,
				childRestrictionsCopy,
				childOperator)
				.withLeftJoinIdentity(leftJoinIdentity)
				.withComparisonOperator(comparisonOperator);
	}

	public String build(Function<Object, String> nextIndexedParameter) {

		// Children a and b with OR render as "(a OR b)". Among the public constructors, only the
		// composite one sets childOperator.
		if (!childRestrictions.isEmpty()) {
			return "(%s)".formatted(
					childRestrictions.stream()
							.map(childRestriction -> childRestriction.build(nextIndexedParameter))
							.collect(Collectors.joining(" " + childOperator.getOperator() + " ")));
		} else {
			String leftString = leftIdentity.isBlank()
					// Select alias needs no identity
					? leftColumn
					: "%s.%s".formatted(
							leftJoinIdentity == null ? leftIdentity : leftIdentity + leftJoinIdentity,
							leftColumn);
			if (comparisonOperator == UnionOperator.LIKE) {
				leftString = "LOWER(%s)".formatted(leftString);
			}
			String rightString;
			// Cases are tried in this order: subquery, then a single value as one placeholder,
			// then several values as a list, then the right column.
			if (rightSubquery != null) {
				rightString = "(%s)".formatted(rightSubquery);
			} else if (rightValues.size() == 1) {
				rightString = nextIndexedParameter.apply(rightValues.iterator().next());
			} else if (rightValues.size() > 1) {
				rightString = rightValues.stream()
						.map(nextIndexedParameter)
						.collect(Collectors.joining(", ", "(", ")"));
			} else {
				rightString = "%s.%s".formatted(rightIdentity, rightColumn);
			}
			// With NOT_IN and values {1, 2} this gives "(e0.x IS NULL OR e0.x NOT IN (p1, p2))",
			// where p1 and p2 are the returned placeholders. The IS NULL branch keeps rows whose
			// column is NULL, which a SQL NOT IN would drop.
			if (rightValues.size() > 1) {
				if (comparisonOperator == UnionOperator.NOT_IN) {
					return "(%s IS NULL OR %s NOT IN %s)".formatted(leftString, leftString, rightString);
				} else {
					return "%s IN %s".formatted(leftString, rightString);
				}
			} else {
				// A single value under NOT_IN uses <>. Any other operator prints its own symbol,
				// so LIKE gives "LOWER(e0.name) LIKE p1".
				if (comparisonOperator == UnionOperator.NOT_IN) {
					return "(%s IS NULL OR %s <> %s)".formatted(leftString, leftString, rightString);
				} else {
					return "%s %s %s".formatted(leftString, comparisonOperator.getOperator(), rightString);
				}
			}
		}
	}

}
