/*
 * Carries the rows to transform together with the selected attribute names and optional
 * projection.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

public record ResultTransformContext(List<LinkedHashMap<String, Object>> result, List<String> selectedAttributes,
                Optional<Projection> projection) {

}
