/*
 * Rewrites query result rows, given the rows and their selection context.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.util.LinkedHashMap;
import java.util.List;

@FunctionalInterface
public interface ResultTransformation {

    List<LinkedHashMap<String, Object>> apply(ResultTransformContext context);

}
