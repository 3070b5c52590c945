/*
 * Holds the raw, still unparsed parameters of one query request as strings, together with the
 * security context, servlet request and resource provider it runs under. QueryBean creates one per
 * request, chains the with-methods (each returns this), and hands it to a QueryValidator, which
 * reads it back through the getters. In getSingleResource, QueryBean builds a second context with
 * the security override set, so it can tell a missing resource from one the caller may not see.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.SecurityContext;

import java.util.List;
import java.util.Map;

final class QueryContext {
    private final SecurityContext securityContext;
    private final HttpServletRequest httpServletRequest;
    private final ApiResourceProvider apiResourceProvider;
    /**
     * Stays false unless withSecurityOverride(true) is called; QueryBean does that only for its
     * second lookup after a single-resource query came back empty.
     */
    private boolean securityOverride = false;
    private String defaultRequiredRole = null;
    private final String path;

    private String startAt = null;
    private String maxResults = null;
    private String sortBy = null;
    /**
     * Stored as the string "true", so sorting is ascending unless withAscending supplies another
     * value; getSingleResource never calls it, and withAscending(null) replaces the default with
     * null.
     */
    private String ascending = String.valueOf(true);
    /**
     * Starts as an empty string rather than null, but withFilter stores whatever it is given,
     * including null.
     */
    private String filter = "";
    private String filterFields = null;
    private String projectionString = null;
    private String selectionAttributes = null;
    /**
     * Null until withRestrictions runs; both QueryBean entry points call it.
     */
    private MultivaluedMap<String, String> restrictions = null;

    QueryContext(String path, SecurityContext securityContext, HttpServletRequest httpServletRequest, ApiResourceProvider apiResourceProvider) {
        this.path = path;
        this.securityContext = securityContext;
        this.httpServletRequest = httpServletRequest;
        this.apiResourceProvider = apiResourceProvider;
    }

    public QueryContext withSecurityOverride(boolean securityOverride) {
        this.securityOverride = securityOverride;
        return this;
    }

    QueryContext withStartAt(String startAt) {
        this.startAt = startAt;
        return this;
    }

    QueryContext withMaxResult(String maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    QueryContext withSortBy(String sortBy) {
        this.sortBy = sortBy;
        return this;
    }

    QueryContext withAscending(String ascending) {
        this.ascending = ascending;
        return this;
    }

    QueryContext withFilter(String filter) {
        this.filter = filter;
        return this;
    }

    QueryContext withFilterFields(String filterFields) {
        this.filterFields = filterFields;
        return this;
    }

    QueryContext withProjection(String projection) {
        this.projectionString = projection;
        return this;
    }

    QueryContext withSelection(String selectionAttributes) {
        this.selectionAttributes = selectionAttributes;
        return this;
    }

    /**
     * Builds a new map on each call, so a second call discards earlier restrictions, and a null
     * argument throws NullPointerException at entrySet. Keys are lower-cased, so ?Status=a becomes
     * "status"; if ?Status=a and ?status=b both arrive, put keeps only the list of whichever entry
     * is iterated last.
     */
    QueryContext withRestrictions(MultivaluedMap<String, String> restrictions) {
        this.restrictions = new MultivaluedHashMap<>();

        for(Map.Entry<String, List<String>> entry : restrictions.entrySet()) {
            this.restrictions.put(entry.getKey().toLowerCase(), entry.getValue());
        }

        return this;
    }

    QueryContext withDefaultRequiredRole(String defaultRequiredRole) {
        this.defaultRequiredRole = defaultRequiredRole;
        return this;
    }

    SecurityContext getSecurityContext() {
        return securityContext;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public ApiResourceProvider getApiResourceProvider() {
        return apiResourceProvider;
    }

    public boolean isSecurityOverride() {
        return securityOverride;
    }

    String getDefaultRequiredRole() {
        return defaultRequiredRole;
    }

    String getPath() {
        return path;
    }

    String getStartAt() {
        return startAt;
    }

    String getMaxResults() {
        return maxResults;
    }

    String getSortBy() {
        return sortBy;
    }

    String getAscending() {
        return ascending;
    }

    String getFilter() {
        return filter;
    }

    String getFilterFields() {
        return filterFields;
    }

    String getProjectionString() {
        return projectionString;
    }

    String getSelectionAttributes() {
        return selectionAttributes;
    }

    MultivaluedMap<String, String> getRestrictions() {
        return restrictions;
    }
}
