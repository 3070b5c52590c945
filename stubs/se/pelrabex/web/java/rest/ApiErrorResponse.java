/*
 * Stand-in for the maker's REST helper library (se.pelrabex.web.java.rest), which no registry
 * serves: only the members that jpaqueryframework calls.
 */
package se.pelrabex.web.java.rest;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Error responses whose JSON body holds the status and a message.
 */
public final class ApiErrorResponse {
    private ApiErrorResponse() {
    }

    public static Response notFound(String uri) {
        return of(Response.Status.NOT_FOUND, "No resource found at " + uri);
    }

    public static Response forbidden() {
        return of(Response.Status.FORBIDDEN, "Not allowed to access this resource");
    }

    public static Response internalServerError() {
        return of(Response.Status.INTERNAL_SERVER_ERROR, "Internal server error");
    }

    static Response of(Response.Status status, String message) {
        return Response.status(status)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new ErrorBody(status.getStatusCode(), message))
                .build();
    }

    private record ErrorBody(int status, String message) {
    }
}
