/*
 * Assembles a native SQL query that joins the SQL of several entities with UNION ALL, optionally
 * wrapped in a row count or followed by an ORDER BY. Callers first register entities, selection
 * aliases and HAVING restrictions, then call build. Build hands each entity its position, the
 * shared aliases, restrictions, filter and a callback for binding values. Values bound through
 * that callback collect in one shared map under increasing positional indexes, so getQueryParams
 * returns the full set only after build has run.
 */
package se.pelrabex.jpaqueryframework.ejb.union;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.jpaqueryframework.ejb.QueryExecutor;
import se.pelrabex.jpaqueryframework.ejb.QueryOperator;

public class UnionSql {
    /**
     * Order matters: each entity's position in this list is the index passed to its build call.
     */
    private final List<UnionEntity> entities = new ArrayList<>();
    private final List<String> selectionAliases = new ArrayList<>();
    private final MultivaluedMap<String, Object> havingRestrictions = new MultivaluedHashMap<>();
    private final Set<String> notInHavingAliases = new HashSet<>();
    private final String orderBy;
    private final Boolean asc;
    private final String filter;
    private final boolean count;

    private final Map<Integer, Object> indexedQueryParams = new HashMap<>();
    /**
     * Positional indexes start at 1, matching placeholders such as "?1".
     */
    private Integer queryParameterIndex = 1;

    public UnionSql(String orderBy, Boolean asc, String filter, boolean count) {
        this.orderBy = orderBy;
        this.asc = asc;
        this.filter = filter;
        this.count = count;
    }

    public void addEntity(UnionEntity entity) {
        // Every entity is given this query's count flag before it is stored.
        entity.setCount(count);
        entities.add(entity);
    }

    public void addSelectionAlias(String alias) {
        selectionAliases.add(alias);
    }

    public void addHavingRestriction(String alias, Object value) {
        havingRestrictions.add(alias, value);
    }

    public void addHavingRestriction(String alias, List<Object> value, QueryOperator operator) {
        havingRestrictions.addAll(alias, value);
        // Only NOT_IN marks the alias; values for any other operator are kept without a marker.
        if (operator == QueryOperator.NOT_IN) {
            notInHavingAliases.add(alias);
        }
    }

    public String build() {
        final List<String> entitySqls = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            entitySqls.add(entities.get(i).build(i, this::nextIndexedParameter, selectionAliases, havingRestrictions,
                    notInHavingAliases, filter));
        }

        final StringBuilder querySql = new StringBuilder();
        if (count) {
            querySql.append("SELECT COUNT(*) FROM (");
        }

        // With no entities this appends nothing, so a non-count query is an empty string.
        querySql.append(String.join(" UNION ALL ", entitySqls));

        if (count) {
            querySql.append(") AS count_table");
        } else if (orderBy != null) {
            // orderBy is inserted as text, not bound, so it must be a registered selection alias
            // or the database id that every entity selects when no sort is given.
            if (!selectionAliases.contains(orderBy) && !QueryExecutor.RESOURCE_ID_ALIAS.equals(orderBy)) {
                throw new IllegalArgumentException("Unknown order by column: " + orderBy);
            }
            // For orderBy "name" and asc false this appends " ORDER BY name DESC"; a count query
            // never gets ORDER BY.
            querySql.append(" ORDER BY %s %s".formatted(orderBy, asc ? "ASC" : "DESC"));
        }

        return querySql.toString();
    }

    public Map<Integer, Object> getQueryParams() {
        return indexedQueryParams;
    }

    // Stores the value under the next positional index and returns its placeholder, e.g. "?1".
    String nextIndexedParameter(Object parameterValue) {
        indexedQueryParams.put(queryParameterIndex, parameterValue);
        return "?" + queryParameterIndex++;
    }
}
