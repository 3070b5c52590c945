package se.pelrabex.jpaqueryframework.ejb.union;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A LEFT JOIN from a parent alias to one table, with nested sub-joins. The identities are mutable
 * and reassigned for every query and subquery that uses the join.
 */
public class UnionJoin {

	private final String permanentId;
	// Identity of the parent in the query, for example e0; reassigned for each query and subquery
	private String entityIdentity;
	// For example, j0
	private String joinIdentity;
	// For example, courses, whose primary_course_allocation_id refers to course_allocations
	private final String joinTable;
	// For example, primary_course_allocation_id, read on the entity identity
	private final String joinColumn;
	// For example, course_allocations, the table this join adds
	private final String parentTable;
	// For example, id (primary key), read on the join's own identity
	private final String parentColumn;
	private final Map<String, UnionSelection> selections;
	private final List<UnionJoin> subJoins = new ArrayList<>();

	public UnionJoin(
			String permanentId,
			String entityIdentity,
			String joinIdentity,
			String joinTable,
			String joinColumn,
			String parentTable,
			String parentColumn,
			Map<String, UnionSelection> selections) {

		this.permanentId = permanentId;
		this.entityIdentity = entityIdentity;
		this.joinIdentity = joinIdentity;
		this.joinTable = joinTable;
		this.joinColumn = joinColumn;
		this.parentTable = parentTable;
		this.parentColumn = parentColumn;
		this.selections = selections;
	}

	public UnionJoin(
			String permanentId,
			String joinTable,
			String joinColumn,
			String parentTable,
			String parentColumn,
			Map<String, UnionSelection> selections) {

		this(permanentId, null, null, joinTable, joinColumn, parentTable, parentColumn, selections);
	}

	public UnionJoin withEntityIdentity(String entityIdentity) {

		this.entityIdentity = entityIdentity;
		return this;
	}

	public UnionJoin withJoinIdentity(String joinIdentity) {

		this.joinIdentity = joinIdentity;
		return this;
	}

	public UnionJoin withSubJoin(UnionJoin subJoin) {

		subJoins.add(subJoin);
		return this;
	}

	public Optional<String> getPermanentId() {

		return Optional.ofNullable(permanentId);
	}

	public String getEntityIdentity() {

		return entityIdentity;
	}

	public String getJoinIdentity() {

		return joinIdentity;
	}

	public String getJoinTable() {

		return joinTable;
	}

	public Map<String, UnionSelection> getSelections() {

		return selections;
	}

	public List<UnionJoin> getSubJoins() {

		return subJoins;
	}

	/**
	 * entityIdentity and joinIdentity must be set first. With e0 and j1 this yields "parentTable
	 * e0j1 ON e0j1.parentColumn = e0.joinColumn". Sub-join i is then aliased e0j1ji, for example
	 * e0j1j0. The first entry has no LEFT JOIN prefix; callers add it.
	 */
	public List<String> build() {

		String fullIdentity = entityIdentity + joinIdentity;
		List<String> joins = new ArrayList<>();
		// table eXjY ON eXjY.columnA = eX.columnB
		joins.add("%s %s ON %s.%s = %s.%s".formatted(parentTable, fullIdentity, fullIdentity, parentColumn, entityIdentity, joinColumn));
		for (int i = 0; i < subJoins.size(); i++) {
			String subJoinIdentity = "j" + i;
			joins.addAll(subJoins.get(i)
					.withEntityIdentity(fullIdentity)
					.withJoinIdentity(subJoinIdentity)
					.build());
		}
		return joins;
	}

}
