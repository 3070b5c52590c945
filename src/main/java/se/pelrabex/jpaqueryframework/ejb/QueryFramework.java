/*
 * Returns a new yyyy-MM-dd format per call for parsing Date restriction values.
 */
package se.pelrabex.jpaqueryframework.ejb;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public interface QueryFramework {
    static DateFormat getDefaultDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
