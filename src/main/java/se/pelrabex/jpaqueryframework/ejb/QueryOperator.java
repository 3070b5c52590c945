/*
 * Operator that each query restriction applies to its values.
 */
package se.pelrabex.jpaqueryframework.ejb;

public enum QueryOperator {
    IN, NOT_IN, MAX_EQ
}
