/*
 * Renders one SELECT of a SQL UNION for a single entity table, so that every member yields the
 * same columns in the same order. Callers register root selections, expressions, joins and
 * restrictions, and build turns them into SQL that aliases the table eN and its joins eNjM,
 * through createJoin, createSelectString, the restriction steps and buildQuery. Join objects and
 * join-and-security restrictions are shared state that each build mutates: join identities are
 * assigned first and are then read by selections and restrictions. Restrictions with MAX_EQ become
 * correlated MAX subqueries aliased sN, built last because they reassign the same joins.
 */
package se.pelrabex.jpaqueryframework.ejb.union;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.jpaqueryframework.ejb.QueryExecutor;
import se.pelrabex.jpaqueryframework.ejb.QueryOperator;
import se.pelrabex.jpaqueryframework.ejb.QueryUtils;

public class UnionEntity {

	/**
	 * Column holding the type name literal, so each union row carries the entity type it came
	 * from.
	 */
	public static final String UNION_ENTITY_TYPE_COLUMN = "UNION_ENTITY_TYPE";
	private final String typeName;
	private final String tableName;
	private final String entityIdColumnName;
	/**
	 * When null, no resource id column is selected; the three-argument constructor leaves it null.
	 */
	private final String dbIdColumnName;
	/**
	 * When true, build selects only the aliases of the having restrictions instead of the
	 * requested selection aliases.
	 */
	private boolean count;
	/**
	 * Keyed by select alias, so adding an alias again replaces its selection. Entries holding a
	 * constant value are selected as quoted literals, and they are skipped when having parts are
	 * copied into subqueries.
	 */
	private final Map<String, UnionSelection> rootSelections = new HashMap<>();
	/**
	 * These win over a root selection with the same alias, but only when an entity identity is
	 * given, so count queries never use them.
	 */
	private final Map<String, UnionSelectionExpression> selectionExpressions = new HashMap<>();
	private final List<UnionJoin> joins = new ArrayList<>();
	/**
	 * Each keeps its QueryOperator: build turns MAX_EQ into a subquery and NOT_IN into a negated
	 * comparison, and anything else into an equality or IN.
	 */
	private final List<BasicRestriction> whereRestrictions = new ArrayList<>();
	/**
	 * Resolved in place on every build: restrictions with a join permanent id get that join's
	 * identities, and the rest get the entity identity.
	 */
	private final List<UnionRestriction> joinAndSecurityRestrictions = new ArrayList<>();

	public UnionEntity(String typeName, String tableName, String entityIdColumnName, String dbIdColumnName) {

		this.typeName = typeName;
		this.tableName = tableName;
		this.entityIdColumnName = entityIdColumnName;
		this.dbIdColumnName = dbIdColumnName;
	}

	public UnionEntity(String typeName, String tableName, String entityIdColumnName) {

		this(typeName, tableName, entityIdColumnName, null);
	}

	public void addSelection(String alias, String name, String value, Class<?> type) {

		rootSelections.put(alias, new UnionSelection(name, value, type));
	}

	public void addSelectionExpression(String alias, UnionSelectionExpression expression) {

		selectionExpressions.put(alias, expression);
	}

	public void addJoin(UnionJoin join) {

		joins.add(join);
	}

	/**
	 * A single value is stored as IN, which renders as an equality because only one value remains.
	 */
	public void addBasicRestriction(String alias, String value) {

		whereRestrictions.add(new BasicRestriction(alias, List.of(value), QueryOperator.IN));
	}

	public void addBasicRestriction(String alias, List<Object> values) {

		whereRestrictions.add(new BasicRestriction(alias, values, QueryOperator.IN));
	}

	public void addBasicRestriction(String alias, List<Object> values, QueryOperator operator) {

		whereRestrictions.add(new BasicRestriction(alias, values, operator));
	}

	public void addJoinOrSecurityRestriction(UnionRestriction restriction) {

		joinAndSecurityRestrictions.add(restriction);
	}

	public void setCount(boolean count) {

		this.count = count;
	}

	/**
	 * The identity numbers this member's alias: 0 gives e0, with joins e0j0, e0j1. Placeholders
	 * come from nextIndexedParameter in the order parts are rendered: selection expressions first,
	 * then subquery conditions, then the outer WHERE, then HAVING. filter must not be null; a
	 * blank filter adds no condition.
	 */
	String build(
			int identity, Function<Object, String> nextIndexedParameter, List<String> selectionAliases,
			MultivaluedMap<String, Object> havingRestrictions, Set<String> notInHavingAliases, String filter) {

		String entityIdentity = "e" + identity;
		StringBuilder selectBuilder = new StringBuilder("'%s' AS %s".formatted(typeName, UNION_ENTITY_TYPE_COLUMN));
		// When set, the resource id column always comes second, right after the type column.
		if (dbIdColumnName != null) {
			selectBuilder.append(", %s AS %s".formatted(
					entityIdentity + "." + dbIdColumnName, QueryExecutor.RESOURCE_ID_ALIAS));
		}
		StringBuilder joinBuilder = new StringBuilder();
		List<UnionRestriction> whereParts = new ArrayList<>();
		List<UnionRestriction> havingParts = new ArrayList<>();
		List<String> joinStrings = new ArrayList<>();
		for (int j = 0; j < joins.size(); j++) {
			UnionJoin join = joins.get(j);
			String joinIdentity = "j" + j;
			// This must run before the selections and the join and security restrictions are
			// resolved, because createJoin assigns the identities those read.
			createJoin(entityIdentity, joinIdentity, join, joinStrings);
		}
		if (!joinStrings.isEmpty()) {
			// LEFT JOIN table eXjY ON eXjY.columnA = eX.columnB
			joinBuilder.append(String.join(" LEFT JOIN ", joinStrings));
		}
		List<String> selectStrings = new ArrayList<>();
		// Aliases are selected in the caller's order, so passing the same list to every member
		// keeps the union columns aligned; an alias this member lacks becomes NULL.
		if (!count) {
			for (String alias : selectionAliases) {
				selectStrings.add(createSelectString(alias, entityIdentity, nextIndexedParameter));
			}
		} else {
			// Count selects only the aliases used in having restrictions
			havingRestrictions.keySet().forEach(alias -> selectStrings.add(createSelectString(alias, null, nextIndexedParameter)));
		}
		if (!selectStrings.isEmpty()) {
			// The ", " prefix follows the type column, giving for example "'Course' AS
			// UNION_ENTITY_TYPE, e0.name AS 'name'".
			selectBuilder.append(selectStrings.stream().collect(Collectors.joining(", ", ", ", "")));
		}
		String from = tableName;
		List<UnionRestriction> subqueryRestrictions = new ArrayList<>();
		if (!whereRestrictions.isEmpty()) {
			for (BasicRestriction restriction : whereRestrictions) {
				// The values go into a set, so duplicates collapse: [5, 5] becomes {5} and renders
				// as an equality rather than IN.
				Set<Object> values = new HashSet<>(restriction.values());
				UnionRestriction unionRestriction = new UnionRestriction(entityIdentity, restriction.alias(), values);
				// MAX_EQ restrictions are held back until the WHERE parts are final, because each
				// subquery copies those parts.
				if (restriction.operator() == QueryOperator.MAX_EQ) {
					subqueryRestrictions.add(unionRestriction);
				} else {
					if (restriction.operator() == QueryOperator.NOT_IN) {
						unionRestriction.withComparisonOperator(UnionOperator.NOT_IN);
					}
					whereParts.add(unionRestriction);
				}
			}
		}
		if (!havingRestrictions.isEmpty()) {
			for (Map.Entry<String, List<Object>> restriction : havingRestrictions.entrySet()) {
				Set<Object> values = new HashSet<>(restriction.getValue());
				// Having restrictions refer to the select alias without identity
				UnionRestriction unionRestriction = new UnionRestriction("", restriction.getKey(), values);
				// Aliases in notInHavingAliases render as "(alias IS NULL OR alias NOT IN ...)";
				// every other alias renders as an equality or IN.
				if (notInHavingAliases.contains(restriction.getKey())) {
					unionRestriction.withComparisonOperator(UnionOperator.NOT_IN);
				}
				havingParts.add(unionRestriction);
			}
		}
		if (!filter.isBlank()) {
			Set<UnionRestriction> filterParts = new HashSet<>();
			// The pattern is lower-cased to match the LOWER() that build puts around the column
			// under LIKE.
			String filterPattern = QueryUtils.toAsteriskLikePattern(filter, true).pattern().toLowerCase();
			for (Map.Entry<String, UnionSelection> entry : rootSelections.entrySet()) {
				UnionSelection selection = entry.getValue();
				// Filter only on string values
				if (selection.getType().isAssignableFrom(String.class)) {
					filterParts.add(new UnionRestriction(entityIdentity, selection.getName(), Set.of(filterPattern))
							.withComparisonOperator(UnionOperator.LIKE));
				}
			}
			if (!filterParts.isEmpty()) {
				// Grouping the LIKE parts into one OR restriction keeps them parenthesised, so the
				// AND between WHERE parts does not split them.
				whereParts.add(new UnionRestriction(filterParts, UnionOperator.OR));
			}
		}
		// Taken before the join and security restrictions are added, because the subquery receives
		// those separately and resolves them against its own join identities.
		List<UnionRestriction> wherePartsWithoutSubqueryRestrictions = new ArrayList<>(whereParts);
		// Mutates the shared restriction objects, which are then added as the same instances, so
		// the outer WHERE reads the eN identities set here.
		updateJoinAndSecurityRestrictions(joinAndSecurityRestrictions, entityIdentity);
		whereParts.addAll(joinAndSecurityRestrictions);
		List<UnionRestriction> havingPartsWithoutSubqueryRestrictions = new ArrayList<>(havingParts);
		// Runs last because each subquery calls createJoin on the shared joins and reassigns them
		// to sN. The join string, the join selections and the join restrictions above must already
		// hold their eN values. Subquery numbers start at s0 for each member.
		for (int s = 0; s < subqueryRestrictions.size(); s++) {
			UnionRestriction restriction = subqueryRestrictions.get(s);
			whereParts.add(createSubqueryRestriction(
					entityIdentity, nextIndexedParameter, s, restriction, from,
					wherePartsWithoutSubqueryRestrictions, havingPartsWithoutSubqueryRestrictions, joinAndSecurityRestrictions));
		}
		return buildQuery(entityIdentity, nextIndexedParameter, selectBuilder, from, joinBuilder, whereParts, havingParts);
	}

	private void addJoinToMap(Map<String, UnionJoin> joinMap, UnionJoin join) {

		// Only joins with a permanent id are indexed, recursing into sub-joins; a later join with
		// the same id replaces an earlier one.
		join.getPermanentId().ifPresent(id -> joinMap.put(id, join));
		join.getSubJoins().forEach(j -> addJoinToMap(joinMap, j));
	}

	private void updateJoinOrSecurityRestriction(UnionRestriction restriction, Map<String, UnionJoin> joinMap, String entityIdentity) {

		// With a join id, the left side becomes the join's full alias, for example e0j0 or e0j0j0
		// for a sub-join, which build forms as leftIdentity plus leftJoinIdentity.
		restriction.getUnionJoinPermanentId().ifPresentOrElse(joinId -> {
					UnionJoin join = joinMap.get(joinId);
					restriction.setLeftIdentity(join.getEntityIdentity());
					restriction.withLeftJoinIdentity(join.getJoinIdentity());
		}, () -> {
			// No join id, restriction is on parent entity
			restriction.setLeftIdentity(entityIdentity);
			// Children are resolved one by one, so a group on the entity can hold conditions on
			// different joins.
			restriction.getChildRestrictions().forEach(
					r -> updateJoinOrSecurityRestriction(r, joinMap, entityIdentity));
		});
	}

	private void updateJoinAndSecurityRestrictions(List<UnionRestriction> joinAndSecurityRestrictions, String entityIdentity) {

		// Rebuilt on each call from the joins' current identities, so it must follow the
		// createJoin calls of the same query or subquery.
		Map<String, UnionJoin> joinMap = new HashMap<>();
		joins.forEach(join -> addJoinToMap(joinMap, join));
		joinAndSecurityRestrictions.forEach(restriction -> updateJoinOrSecurityRestriction(restriction, joinMap, entityIdentity));
	}

	private String buildQuery(
			String identity,
			Function<Object, String> nextIndexedParameter,
			StringBuilder selectBuilder,
			String from,
			StringBuilder joinBuilder,
			List<UnionRestriction> whereParts,
			List<UnionRestriction> havingParts) {

		// Gives for example "SELECT ... FROM table e0 LEFT JOIN ... WHERE a AND b HAVING c", with
		// the parts joined by AND in list order.
		StringBuilder queryBuilder = new StringBuilder("SELECT " + selectBuilder + " FROM " + from + " " + identity);
		if (!joinBuilder.isEmpty()) {
			queryBuilder.append(" LEFT JOIN ").append(joinBuilder);
		}
		if (!whereParts.isEmpty()) {
			queryBuilder.append(" WHERE ")
					.append(String.join(
							" " + UnionOperator.AND.getOperator() + " ",
							whereParts.stream().map(wherePart -> wherePart.build(nextIndexedParameter)).toList()));
		}
		if (!havingParts.isEmpty()) {
			queryBuilder.append(" HAVING ")
					.append(String.join(
							" " + UnionOperator.AND.getOperator() + " ",
							havingParts.stream().map(havingPart -> havingPart.build(nextIndexedParameter)).toList()));
		}
		return queryBuilder.toString();
	}

	private String buildSubQuery(
			// Unique identity for this subquery
			String subQueryIdentity,
			Function<Object, String> nextIndexedParameter,
			String selectColumn,
			String from,
			// Table joins only for this subquery
			StringBuilder joinBuilder,
			// Table filters
			List<UnionRestriction> whereParts,
			List<UnionRestriction> havingParts) {

		// The subquery selects only the MAX of the restricted column, read on sN.
		StringBuilder selectBuilder = new StringBuilder("MAX(%s.%s)".formatted(subQueryIdentity, selectColumn));
		return buildQuery(subQueryIdentity, nextIndexedParameter, selectBuilder, from, joinBuilder, whereParts, havingParts);
	}

	private UnionRestriction createSubqueryRestriction(
			String parentEntityIdentity,
			Function<Object, String> nextIndexedParameter,
			int subqueryIdentityNumber,
			UnionRestriction restriction,
			String from,
			List<UnionRestriction> whereParts,
			List<UnionRestriction> havingParts,
			List<UnionRestriction> joinAndSecurityRestrictions) {

		StringBuilder joinBuilder = new StringBuilder();
		String subqueryIdentity = "s" + subqueryIdentityNumber;
		// Copies of the outer where parts are pointed at sN, so the MAX is taken only over rows
		// that pass the same filters, and the originals keep their eN identity.
		List<UnionRestriction> subQueryUnionRestrictions = new ArrayList<>(whereParts.stream().map(
				wherePart -> {
					UnionRestriction copy = wherePart.createCopy();
					copy.setLeftIdentity(subqueryIdentity);
					return copy;
				}
		).toList());
		// Having parts become plain where conditions in the subquery, with the alias read as a
		// column of sN. A constant has no column there; the outer HAVING decides it for all of
		// this member's rows.
		subQueryUnionRestrictions.addAll(havingParts.stream().filter(havingPart -> Optional.ofNullable(
				rootSelections.get(havingPart.getLeftColumn())).flatMap(UnionSelection::getValue).isEmpty()).map(
				havingPart -> {
					UnionRestriction copy = havingPart.createCopy();
					copy.setLeftIdentity(subqueryIdentity);
					return copy;
				}
		).toList());
		List<UnionRestriction> subQueryJoinAndSecurityRestrictions = new ArrayList<>(joinAndSecurityRestrictions.stream().map(
				joinRestriction -> {
					UnionRestriction copy = joinRestriction.createCopy();
					copy.setLeftIdentity(subqueryIdentity);
					return copy;
				}
		).toList());
		List<String> joinStrings = new ArrayList<>();
		for (int j = 0; j < joins.size(); j++) {
			UnionJoin join = joins.get(j);
			String joinIdentity = "j" + j;
			// Reassigns the shared joins to sN, giving for example s0j0. The subquery selects only
			// the MAX.
			createJoin(subqueryIdentity, joinIdentity, join, joinStrings);
		}
		if (!joinStrings.isEmpty()) {
			joinBuilder.append(String.join(" LEFT JOIN ", joinStrings));
		}
		// Runs after the joins above have been reassigned to sN, so copies naming a join resolve
		// to aliases such as s0j0.
		updateJoinAndSecurityRestrictions(subQueryJoinAndSecurityRestrictions, subqueryIdentity);
		subQueryUnionRestrictions.addAll(subQueryJoinAndSecurityRestrictions);
		// Connect subquery to parent query
		// eX.id = sY.id
		subQueryUnionRestrictions.add(new UnionRestriction(
				// eX
				parentEntityIdentity,
				// id
				entityIdColumnName,
				// sY
				subqueryIdentity,
				// id
				entityIdColumnName));
		// Renders as "eN.column = (SELECT MAX(sN.column) FROM table sN ... WHERE ... AND eN.id =
		// sN.id)"; the left identity here is eN because build created the restriction with it.
		return new UnionRestriction(
				restriction.getLeftIdentity(),
				restriction.getLeftColumn(),
				buildSubQuery(subqueryIdentity, nextIndexedParameter, restriction.getLeftColumn(), from, joinBuilder, subQueryUnionRestrictions, Collections.emptyList()));
	}

	private void createJoin(String entityIdentity, String joinIdentity, UnionJoin join, List<String> joinStrings) {

		// Assign the identities of this query to the join
		join.withEntityIdentity(entityIdentity).withJoinIdentity(joinIdentity);
		// join.build renders the join and its sub-joins, and gives the sub-joins identities below
		// this one, for example e0j0j0.
		joinStrings.addAll(join.build());
	}

	private String createSelectString(String alias, String entityIdentity, Function<Object, String> nextIndexedParameter) {

		String selectString;
		// An expression needs an identity, so under count's null identity the alias falls through
		// to the root or join selections.
		if (selectionExpressions.containsKey(alias) && entityIdentity != null) {
			selectString = "%s AS '%s'".formatted(selectionExpressions.get(alias).build(entityIdentity, nextIndexedParameter), alias);
		} else if (rootSelections.containsKey(alias)) {
			selectString = selectString(rootSelections.get(alias), entityIdentity, alias);
		} else {
			// Selected in its place from the join, or sub-join, that holds it, so that every member
			// of the union has its columns in the same order. Children in this union does not have
			// selection, selected as NULL to be same column count in all unions
			selectString = joinSelectString(alias).orElse("NULL AS '%s'".formatted(alias));
		}
		return selectString;
	}

	/**
	 * A constant is selected as its quoted value, and a column through the identity when there is
	 * one.
	 */
	private static String selectString(UnionSelection selection, String identity, String alias) {

		// A value of Active gives "'Active' AS 'status'". Without a value and with a null
		// identity, the bare column name is used, as in count mode.
		String value = selection.getValue()
				.map(v -> "'" + v + "'")
				.orElse(identity != null ? identity + "." + selection.getName() : selection.getName());
		return "%s AS '%s'".formatted(value, alias);
	}

	/**
	 * The first join, or sub-join, whose selections hold the alias (compared ignoring case)
	 * selects it. createJoin must have assigned the join identities first.
	 */
	private Optional<String> joinSelectString(String alias) {

		// Joins are searched in list order, depth-first.
		return joins.stream().flatMap(join -> joinSelectString(join, alias).stream()).findFirst();
	}

	private Optional<String> joinSelectString(UnionJoin join, String alias) {

		for (Map.Entry<String, UnionSelection> entry : join.getSelections().entrySet()) {
			// A join's own selections are checked before its sub-joins.
			if (entry.getKey().equalsIgnoreCase(alias)) {
				return Optional.of(selectString(entry.getValue(), join.getEntityIdentity() + join.getJoinIdentity(), alias));
			}
		}
		return join.getSubJoins().stream().flatMap(subJoin -> joinSelectString(subJoin, alias).stream()).findFirst();
	}

	/**
	 * Holds an added WHERE restriction until build converts it into a UnionRestriction.
	 */
	private record BasicRestriction(String alias, List<Object> values, QueryOperator operator) {
	}

}
