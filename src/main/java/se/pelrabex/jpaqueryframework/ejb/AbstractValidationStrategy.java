/*
 * Base class for request validation that checks a query's parameters in a fixed sequence and
 * records the accepted values in a shared QueryDataBuilder. validate combines the resource,
 * simple-parameter, sort, projection, selection, filter and restriction steps with
 * RequestValidation.and. Subclasses supply every step except the simple-parameter one. The simple
 * step parses startAt, maxResults, ascending and filter from the QueryContext and writes them into
 * the same builder that the subclass steps and restriction modifiers receive.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import se.pelrabex.web.java.rest.RequestValidation;

abstract class AbstractValidationStrategy implements ValidationStrategy {
    /**
     * Shared with subclasses; queryDataBuilder collects the values accepted by each validation
     * step.
     */
    protected final QueryContext queryContext;
    protected final ApiResourceProvider apiResourceProvider;
    protected final QueryPath queryPath;
    protected final QueryDataBuilder queryDataBuilder;

    AbstractValidationStrategy(
            QueryContext queryContext, ApiResourceProvider apiResourceProvider,
            QueryPath queryPath, QueryDataBuilder queryDataBuilder) {

        this.queryContext = queryContext;
        this.apiResourceProvider = apiResourceProvider;
        this.queryPath = queryPath;
        this.queryDataBuilder = queryDataBuilder;
    }

    @Override
    public RequestValidation validate() {
        // Each later step is wrapped in a lambda, so RequestValidation.and decides whether it is
        // evaluated; the order also fixes which step writes to the builder first.
        RequestValidation validation = validateResource()
                .and(previous -> validateSimpleParameters())
                .and(previous -> validateSortBy())
                .and(previous -> validateProjection())
                .and(previous -> validateSelectionAttributes())
                .and(previous -> validateFilterAttributes())
                .and(previous -> validateRestrictions());

        // A failure is returned as it is, so its status and message reach the caller; any success
        // is replaced by a fresh ok result.
        if (validation.failed()) {
            return validation;
        }

        return RequestValidation.ok();
    }

    protected abstract RequestValidation validateResource();

    /**
     * Runs the resource's restriction modifiers in order; the first failure stops the rest.
     */
    protected RequestValidation validateRestrictionModifiers(
            List<Function<QueryDataBuilder, RequestValidation>> restrictionModifiers) {
        for (var restrictionModifier : restrictionModifiers) {
            // Every modifier receives the same shared builder that validateSimpleParameters has
            // already filled.
            RequestValidation validationResult = restrictionModifier.apply(this.queryDataBuilder);
            if (validationResult.failed()) {
                return validationResult;
            }
        }
        return RequestValidation.ok();
    }

    /**
     * All three checks run before anything is written to the builder, so a bad value leaves the
     * builder untouched and integerFrom never sees an unparsable string.
     */
    protected RequestValidation validateSimpleParameters() {
        if (!validateIntegerString(queryContext.getStartAt(), 0)) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                            "StartAt query parameter must contain an integer value");
        }

        // The minimum of 1 rejects "0" and negative sizes, while startAt accepts 0.
        if (!validateIntegerString(queryContext.getMaxResults(), 1)) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                            "MaxResults query parameter must contain a positive integer value");
        }

        String ascending = queryContext.getAscending();
        if (ascending != null && !validateBooleanString(ascending)) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                            "Ascending query parameter must be either <true> or <false>");
        }

        // Absent values fall back to defaults: with no maxResults the page size is
        // QueryParameters.DEFAULT_PAGE_SIZE. Boolean.parseBoolean ignores case, so "TRUE" becomes
        // true.
        queryDataBuilder.withStartAt(integerFrom(queryContext.getStartAt(), 0))
                        .withMaxResults(integerFrom(
                                queryContext.getMaxResults(), QueryParameters.DEFAULT_PAGE_SIZE))
                        .withAscending(Boolean.parseBoolean(ascending == null
                                                            ? String.valueOf(QueryParameters.DEFAULT_SORT_ASC)
                                                            : ascending)).withFilter(queryContext
                                                                                             .getFilter()
                                                                                             .toLowerCase());
        return RequestValidation.ok();
    }

    protected abstract RequestValidation validateSortBy();

    protected abstract RequestValidation validateProjection();

    protected abstract RequestValidation validateSelectionAttributes();

    protected abstract RequestValidation validateFilterAttributes();

    protected abstract RequestValidation validateRestrictions();

    private boolean validateBooleanString(String booleanString) {
        if (booleanString == null) {
            return false;
        }

        return "true".equalsIgnoreCase(booleanString) || "false".equalsIgnoreCase(booleanString);
    }

    /**
     * A null input counts as valid because the parameter is optional. For example, "abc" or an
     * out-of-range "99999999999" throws NumberFormatException and yields false, and "-1" with
     * minimum 0 yields false.
     */
    private boolean validateIntegerString(String integerString, int minimumValue) {
        if (integerString == null) {
            return true;
        }

        try {
            return Integer.parseInt(integerString) >= minimumValue;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private Integer integerFrom(String integerString, Integer defaultValue) {
        // Safe to call only on strings that validateIntegerString has accepted.
        return integerString == null ? defaultValue : Integer.valueOf(integerString);
    }

    String stringOrDefault(String inputString, String defaultValue) {
        if (inputString == null) {
            return defaultValue;
        } else {
            return inputString;
        }
    }

    protected static List<String> splitPath(String path) {
        // The separator is treated as a regular expression by String.split, and the result is
        // copied into an ArrayList so callers can add or remove segments.
        return new ArrayList<>(Arrays.asList(path.split(QueryParameters.QUERY_PATH_SEPARATOR)));
    }
}
