package calculator;

import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Computes the arithmetic written in a chat message: numbers, + - * / (and \ as division) and
 * parentheses. Words, spaces and "=" are left out.
 */
public class Calculator {

    /**
     * Returns the result as text, without ".0" when it is whole, or "" when there is nothing to
     * compute or it can't be computed. For example "how much is 12*(3+4)?" gives "84".
     */
    public String evaluate(String text) {
        // The backslash becomes division before the filter runs, or the filter would drop it:
        // "10\4=" becomes "10/4".
        String expression = text.replace('\\', '/').replaceAll("[^0-9.+\\-*/()]", "");
        // Operators with no digit, as "a/b" leaves "/", count as nothing to compute.
        if (!expression.matches(".*[0-9].*"))
            return "";
        try {
            double result = new ExpressionBuilder(expression).build().evaluate();
            if (Double.isNaN(result) || Double.isInfinite(result))
                return "";
            if (result == Math.rint(result))
                return String.valueOf((long) result);
            return String.valueOf(result);
        } catch (RuntimeException err) {
            return "";
        }
    }
}
