/*
 * Binds the shared list-read query parameters of a JAX-RS request into text fields and exposes
 * them through getters, without parsing or checking them. The OpenAPI annotations only describe
 * the parameters for generated documentation; their schema defaults are not applied by JAX-RS, so
 * only ascending and filter get server-side defaults through @DefaultValue. Callers read each
 * value as a raw String and must convert and validate it themselves.
 */
package se.pelrabex.jpaqueryframework.ejb;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * Class containing the top-level QueryParam which are used as shared parameters for the read
 * methods returning lists.
 */
public class ResourceListParameters {

    @QueryParam("startAt")
    @Parameter(description = "The index to start fetching results from, with 0 representing the "
            + "first index and maxResults - 1 being the last index.", //
                    schema = @Schema(implementation = String.class, defaultValue = "0", minimum = "0"), //
                    example = "0")
    private String startAt;

    /**
     * Also null when absent; the documented default of 10 must be applied by whoever reads it.
     */
    @QueryParam("maxResults")
    @Parameter(description = "The maximum number of results to fetch.", //
                    schema = @Schema(implementation = String.class, defaultValue = "10"), //
                    example = "10")
    private String maxResults;

    /**
     * Null when absent; the documented default "Insertion order" is descriptive text, not a field
     * name.
     */
    @QueryParam("sortBy")
    @Parameter(description = "The field to sort by.", //
                    schema = @Schema(implementation = String.class, defaultValue = "Insertion order"), //
                    example = "field1")
    private String sortBy;

    /**
     * Becomes "true" when omitted, but any other text such as "yes" is passed through unchanged.
     */
    @QueryParam("ascending")
    @DefaultValue("true")
    @Parameter(description = "True to sort in ascending order and false to sort in descending order.", //
                    schema = @Schema(implementation = String.class, defaultValue = "true", allowableValues = { "true",
                                    "false" }), //
                    example = "true")
    private String ascending;

    /**
     * An omitted filter arrives as the empty string rather than null.
     */
    @QueryParam("filter")
    @DefaultValue("")
    @Parameter(description = "A string to filter all text fields on. If filterFields is provided, "
            + "only those fields are filtered; otherwise the selected fields "
            + "(projection + fields) are used. Use '\\*' as a wildcard "
            + "(e.g. \\*text\\*). Escape a literal '\\*' with a backslash "
            + "(\\\\\\*).", //
                    schema = @Schema(implementation = String.class), //
                    example = "*filter text*")
    private String filter;

    /**
     * Null when absent; the comma-separated text is not split here.
     */
    @QueryParam("filterFields")
    @Parameter(description = "Optional comma-separated list of fields to use for filtering. "
            + "When provided, the filter parameter only applies to these fields; "
            + "otherwise it applies to the selected fields. "
            + "Wildcard matching uses the '*' rules of the filter parameter.", //
                    schema = @Schema(implementation = String.class), //
                    example = "title,description")
    private String filterFields;

    /**
     * @return the startAt
     */
    public String getStartAt() {
        return startAt;
    }

    /**
     * @return the maxResults
     */
    public String getMaxResults() {
        return maxResults;
    }

    /**
     * @return the sortBy
     */
    public String getSortBy() {
        return sortBy;
    }

    /**
     * @return the ascending
     */
    public String getAscending() {
        return ascending;
    }

    /**
     * @return the filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return the filterFields
     */
    public String getFilterFields() {
        return filterFields;
    }

}
