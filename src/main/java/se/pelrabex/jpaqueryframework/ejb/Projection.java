/*
 * Names three projection levels and parses one from a string without regard to case.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.ws.rs.BadRequestException;

import java.util.Locale;

public enum Projection {
    DEFAULT, ALL, SIMPLE;

    public static Projection fromString(String projectionString) {
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale; a null or unknown
            // string becomes a BadRequestException.
            return valueOf(projectionString.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            throw new BadRequestException("Invalid projection '%s'".formatted(projectionString));
        }
    }
}
