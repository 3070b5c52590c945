/*
 * Describes the steps for assembling a QueryData. Each with-method returns the builder so calls
 * can be chained. hasProjection and hasSelectionAttributes let a caller check what has already
 * been supplied, and getPathData exposes the path data given so far.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.List;

public interface QueryDataBuilder {
    QueryDataBuilder withPathData(QueryPathData pathData);
    QueryDataBuilder withProjection(Projection projection);
    QueryDataBuilder withSelectionAttributes(List<String> attributes);
    QueryDataBuilder withFilterAttributes(List<String> filterAttributes);
    QueryDataBuilder withRestrictions(List<QueryRestriction<String>> restrictions);
    QueryDataBuilder withSortRestrictions(List<QuerySortRestriction> sortRestrictions);
    QueryDataBuilder withStartAt(Integer startAt);
    QueryDataBuilder withMaxResults(Integer maxResults);
    QueryDataBuilder withSortBy(String sortBy);
    QueryDataBuilder withAscending(boolean ascending);
    QueryDataBuilder withFilter(String filter);
    boolean hasProjection();
    boolean hasSelectionAttributes();
    QueryData getQueryData();
    QueryData build();
    QueryPathData getPathData();
}
