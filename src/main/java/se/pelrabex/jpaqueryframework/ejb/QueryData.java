/*
 * Carries the parsed, typed form of a query request: path data, projection, selected and filter
 * attribute names, restrictions, sort restrictions, paging, sorting and the free-text filter. A
 * QueryDataBuilder fills it, and QueryBean reads it to choose attributes, restrictions and joins
 * for the query executors. The list fields are final and their setters append, so calling a setter
 * twice adds to the first values instead of replacing them, and the getters hand out those same
 * lists.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class QueryData {
    private QueryPathData pathData;
    private Projection projection = null;
    private final List<String> selectionAttributes = new ArrayList<>();
    private final List<String> filterAttributes = new ArrayList<>();
    /**
     * Lets an explicitly given but empty filter field list differ from no list at all:
     * setFilterAttributes(List.of()) makes hasFilterAttributes true with no names, whereas
     * QueryBean falls back to the attributes it fetches only when this flag is false.
     */
    private boolean filterAttributesProvided = false;
    private final List<QueryRestriction<String>> restrictionAttributes = new ArrayList<>();
    private final List<QuerySortRestriction> sortRestrictions = new ArrayList<>();
    /**
     * Boxed, so startAt and maxResults stay null until set; QueryBean passes them to the executors
     * and the page response as they are.
     */
    private Integer startAt;
    private Integer maxResults;
    private String sortBy;
    /**
     * Defaults to false, unlike QueryContext, whose ascending string defaults to "true".
     */
    private boolean ascending;
    private String filter;

    QueryData() {
    }

    public QueryPathData getPathData() {
        return pathData;
    }

    public void setPathData(QueryPathData pathData) {
        this.pathData = pathData;
    }

    /**
     * Get the request attributes.
     *
     * @return The request attributes.
     */
    public List<String> getSelectionAttributes() {
        // Returns the internal list itself, so changes made by a caller show up in this object.
        return selectionAttributes;
    }

    /**
     * Adds to any names already present and throws NullPointerException for a null list.
     */
    void setSelectionAttributes(List<String> attributes) {
        this.selectionAttributes.addAll(Objects.requireNonNull(attributes, "Selection attributes list cannot be null"));
    }

    /**
     * Get the filter attributes.
     *
     * @return The filter attributes.
     */
    public List<String> getFilterAttributes() {
        return filterAttributes;
    }

    public boolean hasFilterAttributes() {
        return filterAttributesProvided;
    }

    void setFilterAttributes(List<String> attributes) {
        this.filterAttributesProvided = true;
        this.filterAttributes.addAll(Objects.requireNonNull(attributes, "Filter attributes list cannot be null"));
    }

    /**
     * Get the request restrictions.
     *
     * @return The request restrictions.
     */
    public List<QueryRestriction<String>> getRestrictions() {
        return restrictionAttributes;
    }

    void setRestrictions(List<QueryRestriction<String>> restrictions) {
        this.restrictionAttributes.addAll(Objects.requireNonNull(restrictions, "Restrictions list cannot be null"));
    }

    /**
     * Get the request sort restrictions.
     *
     * @return The request sort restrictions.
     */
    public List<QuerySortRestriction> getSortRestrictions() {
        return sortRestrictions;
    }

    void setSortRestrictions(List<QuerySortRestriction> restrictions) {
        this.sortRestrictions.addAll(Objects.requireNonNull(restrictions, "Sort restrictions list cannot be null"));
    }

    /**
     * Get the projection, if one has been specified.
     *
     * @return The projection, or an empty optional if none has been specified.
     */
    public Optional<Projection> getProjection() {
        return Optional.ofNullable(projection);
    }

    /**
     * Rejects null, so once a projection is set it can't be cleared and getProjection stays
     * present.
     */
    void setProjection(Projection projection) {
        this.projection = Objects.requireNonNull(projection, "Projection cannot be null");
    }

    public boolean hasProjection() {
        return getProjection().isPresent();
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public Integer getStartAt() {
        return startAt;
    }

    public void setStartAt(Integer startAt) {
        this.startAt = startAt;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    @Override
    public String toString() {
        return "QueryData{" +
                "ascending=" + ascending +
                ", projection=" + projection +
                ", attributes=" + selectionAttributes +
                ", filterAttributes=" + filterAttributes +
                ", restrictions=" + restrictionAttributes +
                ", sortRestrictions=" + sortRestrictions +
                ", startAt=" + startAt +
                ", maxResults=" + maxResults +
                ", sortBy=" + sortBy +
                ", filter=" + filter +
                '}';
    }
}
