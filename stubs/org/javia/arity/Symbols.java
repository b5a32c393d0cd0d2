/*
 * Stand-in for org.javia.arity.Symbols (the arity library is not served by any Maven repository).
 * It holds only the members the app calls and hands the evaluation on to exp4j.
 */
package org.javia.arity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /** A closing "a + p%" or "a - p%": p percent of a is added or taken off, as a calculator's % key does. */
    private static final Pattern PERCENT_OF_BASE = Pattern.compile("(.*[0-9.)%])([+-])([0-9.]+)%");

    /**
     * Evaluates an arithmetic expression; a malformed one throws IllegalArgumentException. The
     * keypads' display operators ×, ÷ and − read as *, / and -.
     */
    public double eval(String expression) {
        String ascii = expression.replace('×', '*').replace('÷', '/').replace('−', '-').replace(" ", "");
        Matcher percentOfBase = PERCENT_OF_BASE.matcher(ascii);
        if (percentOfBase.matches()) {
            ascii = "(" + percentOfBase.group(1) + ")*(1" + percentOfBase.group(2) + percentOfBase.group(3) + "/100)";
        }
        return new ExpressionBuilder(ascii).operator(PERCENT).build().evaluate();
    }
}
