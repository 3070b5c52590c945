/*
 * Contract for request validation, with a shared key for validated query data.
 */
package se.pelrabex.jpaqueryframework.ejb;

import se.pelrabex.web.java.rest.RequestValidation;

interface ValidationStrategy {
    /**
     * Key under which a successful validation stores the built query data.
     */
    String VALIDATION_QUERY_DATA_KEY = "QUERY_DATA";

    RequestValidation validate();
}
