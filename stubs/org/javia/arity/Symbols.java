/*
 * Stand-in for org.javia.arity.Symbols (the arity library is not served by any Maven repository).
 * It holds only the members the app calls and hands the evaluation on to exp4j.
 */
package org.javia.arity;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.operator.Operator;

public class Symbols {

    /** Postfix percent, as in arity: "x%" is x/100, binding tighter than any other operator. */
    private static final Operator PERCENT = new Operator("%", 1, true, Operator.PRECEDENCE_POWER + 1) {
        @Override
        public double apply(double... operands) {
            return operands[0] / 100d;
        }
    };

    /** Evaluates an arithmetic expression; a malformed one throws IllegalArgumentException. */
    public double eval(String expression) {
        return new ExpressionBuilder(expression).operator(PERCENT).build().evaluate();
    }
}
