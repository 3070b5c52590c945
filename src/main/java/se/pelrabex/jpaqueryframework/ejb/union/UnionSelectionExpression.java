/*
 * Functional contract turning an alias and a parameter-placeholder function into SQL text.
 */
package se.pelrabex.jpaqueryframework.ejb.union;

import java.util.function.Function;

@FunctionalInterface
public interface UnionSelectionExpression {
    String build(String alias, Function<Object, String> nextParameterIndex);
}
