/*
 * Runtime-retained, documented marker for types, carrying one required string value that can be
 * read by reflection.
 */
package se.pelrabex.jpaqueryframework.ejb.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiNode {
    String value();
}
