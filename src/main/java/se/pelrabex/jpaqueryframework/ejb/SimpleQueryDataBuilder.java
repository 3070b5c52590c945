/*
 * Accumulates query settings by writing each value straight into one QueryData held from
 * construction, so the with methods can be chained and called in any order. build and getQueryData
 * return that same instance rather than a copy, so a with call made after build still changes the
 * object already handed out. Instances come only from create, since the constructor is private.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;

/**
 * Simple {@link QueryDataBuilder} implementation.
 */
public class SimpleQueryDataBuilder implements QueryDataBuilder {

    /**
     * Created once per builder and never replaced; every with method, query method and build call
     * works on it.
     */
    private final QueryData queryData = new QueryData();

    /**
     * Constructor.
     */
    private SimpleQueryDataBuilder() {
        // Do nothing
    }

    /**
     * Creates a new query data builder instance.
     *
     * @return The builder.
     */
    public static SimpleQueryDataBuilder create() {
        // Each call yields a builder with its own fresh QueryData, so separate builders never
        // share state.
        return new SimpleQueryDataBuilder();
    }

    @Override
    public QueryData build() {
        return this.queryData;
    }

    @Override
    public SimpleQueryDataBuilder withPathData(QueryPathData pathData) {
        queryData.setPathData(pathData);
        return this;
    }

    @Override
    public SimpleQueryDataBuilder withProjection(Projection projection) {
        queryData.setProjection(projection);
        return this;
    }

    @Override
    public SimpleQueryDataBuilder withSelectionAttributes(List<String> attributes) {
        queryData.setSelectionAttributes(attributes);
        return this;
    }

    @Override
    public SimpleQueryDataBuilder withFilterAttributes(List<String> attributes) {
        queryData.setFilterAttributes(attributes);
        return this;
    }

    @Override
    public SimpleQueryDataBuilder withRestrictions(List<QueryRestriction<String>> restrictions) {
        queryData.setRestrictions(restrictions);
        return this;
    }

    @Override
    public SimpleQueryDataBuilder withSortRestrictions(List<QuerySortRestriction> restrictions) {
        queryData.setSortRestrictions(restrictions);
        return this;
    }

    @Override
    public SimpleQueryDataBuilder withStartAt(Integer startAt) {
        queryData.setStartAt(startAt);
        return this;
    }

    @Override
    public SimpleQueryDataBuilder withMaxResults(Integer maxResults) {
        queryData.setMaxResults(maxResults);
        return this;
    }

    @Override
    public SimpleQueryDataBuilder withSortBy(String sortBy) {
        queryData.setSortBy(sortBy);
        return this;
    }

    @Override
    public SimpleQueryDataBuilder withAscending(boolean ascending) {
        queryData.setAscending(ascending);
        return this;
    }

    @Override
    public SimpleQueryDataBuilder withFilter(String filter) {
        queryData.setFilter(filter);
        return this;
    }

    @Override
    public boolean hasProjection() {
        // True only when the shared data currently holds a projection.
        return queryData.getProjection().isPresent();
    }

    @Override
    public boolean hasSelectionAttributes() {
        // An empty list counts as no selection, so withSelectionAttributes(List.of()) leaves this
        // false.
        return !queryData.getSelectionAttributes().isEmpty();
    }

    @Override
    public QueryPathData getPathData() {
        return queryData.getPathData();
    }

    @Override
    public QueryData getQueryData() {
        // The same object that build returns.
        return queryData;
    }

}
