/*
 * Stand-in for the maker's REST helper library (se.pelrabex.web.java.rest), which no registry
 * serves: only the members that jpaqueryframework calls.
 */
package se.pelrabex.web.java.rest;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a 200 response whose JSON body holds one page of rows with the total, startAt and
 * maxResults.
 */
public final class PageResponse {
    private final Map<String, Object> body = new LinkedHashMap<>();

    private PageResponse(List<?> rows) {
        body.put("results", rows);
    }

    public static PageResponse ok(List<?> rows) {
        return new PageResponse(rows);
    }

    public PageResponse total(long total) {
        body.put("total", total);
        return this;
    }

    public PageResponse startAt(Integer startAt) {
        body.put("startAt", startAt);
        return this;
    }

    public PageResponse maxResults(Integer maxResults) {
        body.put("maxResults", maxResults);
        return this;
    }

    public Response build() {
        return Response.ok(body, MediaType.APPLICATION_JSON_TYPE).build();
    }
}
