/*
 * Checks evaluate on text with words around the arithmetic, backslash division, decimal and
 * negative results, and the empty answer for bad input.
 */
package calculator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalculatorTest {
    private final Calculator calculator = new Calculator();

    @Test
    public void computesTheArithmeticInTheText() {
        assertEquals("14", calculator.evaluate("2+3*4"));
        assertEquals("84", calculator.evaluate("how much is 12*(3+4)?"));
        assertEquals("2.5", calculator.evaluate("10\\4="));
        assertEquals("0.3", calculator.evaluate("1.5/5"));
        assertEquals("-1", calculator.evaluate("2-3"));
    }

    @Test
    public void givesNothingWhenThereIsNothingToCompute() {
        // "well-known" strips to "-" and "a/b" to "/"; with no digit left, evaluate returns before
        // parsing.
        assertEquals("", calculator.evaluate("well-known"));
        assertEquals("", calculator.evaluate("a/b"));
        assertEquals("", calculator.evaluate("1/0"));
        assertEquals("", calculator.evaluate("(2+3"));
        assertEquals("", calculator.evaluate("2+"));
    }
}
