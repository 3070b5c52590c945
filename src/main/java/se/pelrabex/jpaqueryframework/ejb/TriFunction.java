/*
 * A three-argument function, here used for custom parameter validations.
 */
package se.pelrabex.jpaqueryframework.ejb;

@FunctionalInterface
public interface TriFunction<A, B, C, R> {
    R apply(A values, B restrictionMap, C queryDataBuilder);
}
