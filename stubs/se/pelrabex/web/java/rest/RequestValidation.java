/*
 * Stand-in for the maker's REST helper library (se.pelrabex.web.java.rest), which no registry
 * serves: only the members that jpaqueryframework calls.
 */
package se.pelrabex.web.java.rest;

import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The outcome of a request check: ok, holding entities stored under keys, or failed with a status
 * and a message.
 */
public final class RequestValidation {
    private final Response.Status status;
    private final String message;
    private final Map<String, Object> entities = new HashMap<>();

    private RequestValidation(Response.Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public static RequestValidation ok() {
        return new RequestValidation(null, null);
    }

    public static RequestValidation ok(String key, Object entity) {
        return ok().storeEntity(key, entity);
    }

    public static RequestValidation failed(Response.Status status) {
        return failed(status, status.getReasonPhrase());
    }

    public static RequestValidation failed(Response.Status status, String message) {
        return new RequestValidation(status, message);
    }

    public boolean failed() {
        return status != null;
    }

    /**
     * Runs the next check only when this one has not failed.
     */
    public RequestValidation and(Function<RequestValidation, RequestValidation> next) {
        return failed() ? this : next.apply(this);
    }

    public RequestValidation storeEntity(String key, Object entity) {
        entities.put(key, entity);
        return this;
    }

    public Object entity(String key) {
        return entities.get(key);
    }

    public Response apiErrorResponse() {
        return ApiErrorResponse.of(status, message);
    }
}
