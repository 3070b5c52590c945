/*
 * Query-parameter bean for choosing which fields to return: JAX-RS fills fields and projection
 * from the request, and the getters return an empty Optional when a parameter is absent.
 */
package se.pelrabex.jpaqueryframework.ejb;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.QueryParam;

import java.util.Optional;

public class AttributeSelectionParameters {
    /**
     * Kept as the raw comma-separated string; nothing here splits it.
     */
    @QueryParam("fields")
    @Parameter(
            description = "An optional comma separated list of fields to get. If no fields are provided, the projection is used. If both fields and a projection are provided, the union of the fields provided and the fields in the projection will be used.",
            schema = @Schema(
                    implementation = String.class),
            example = "field1,field2")
    private String fields;

    /**
     * The schema default only documents DEFAULT. No JAX-RS default is declared, so an absent
     * parameter leaves this null and getProjection returns an empty Optional.
     */
    @QueryParam("projection")
    @Parameter(
            description = "An optional projection to get. If no projection is provided,the DEFAULT projection will be used.",
            schema = @Schema(
                    implementation = Projection.class,
                    defaultValue = "DEFAULT"),
            example = "SIMPLE")
    private Projection projection;

    public Optional<String> getFields() {

        return Optional.ofNullable(fields);
    }

    public Optional<Projection> getProjection() {
        return Optional.ofNullable(projection);
    }
}
