/*
 * JUnit checks of the a.a overloads in this package against java.math.RoundingMode. They cover the
 * result expected under each mode, the one-argument overload's answers, and the exceptions
 * expected for a zero argument and for inexact results under UNNECESSARY.
 */
package com.google.common.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.RoundingMode;

public class IntMathTest {

    @Test
    public void log2RoundsAsAsked() {
        assertEquals(3, a.a(10, RoundingMode.FLOOR));
        assertEquals(4, a.a(10, RoundingMode.CEILING));
        assertEquals(3, a.a(8, RoundingMode.UP));
        // HALF_UP is expected to give 3 for 11 but 4 for 12, so these two cases fix where half-way
        // rounding turns upward.
        assertEquals(3, a.a(11, RoundingMode.HALF_UP));
        assertEquals(4, a.a(12, RoundingMode.HALF_UP));
        assertEquals(3, a.a(8, RoundingMode.UNNECESSARY));
    }

    @Test
    public void divisionRoundsAsAsked() {
        // The expected values are how RoundingMode rounds -3.5: FLOOR -4, CEILING -3, HALF_EVEN -4
        // (the even neighbour), HALF_DOWN -3 (toward zero on a tie).
        assertEquals(-4, a.a(-7, 2, RoundingMode.FLOOR));
        assertEquals(-3, a.a(-7, 2, RoundingMode.CEILING));
        assertEquals(-4, a.a(-7, 2, RoundingMode.HALF_EVEN));
        assertEquals(-3, a.a(-7, 2, RoundingMode.HALF_DOWN));
        assertEquals(3, a.a(7, 2, RoundingMode.DOWN));
        assertEquals(3, a.a(6, 2, RoundingMode.UNNECESSARY));
        assertTrue(a.a(64));
        assertFalse(a.a(0));
        assertFalse(a.a(Integer.MIN_VALUE));
    }

    @Test(expected = IllegalArgumentException.class)
    public void log2OfANonPositiveNumberIsRefused() {
        a.a(0, RoundingMode.FLOOR);
    }

    @Test(expected = ArithmeticException.class)
    public void anInexactUnnecessaryLog2IsRefused() {
        a.a(10, RoundingMode.UNNECESSARY);
    }

    @Test(expected = ArithmeticException.class)
    public void anInexactUnnecessaryDivisionIsRefused() {
        a.a(7, 2, RoundingMode.UNNECESSARY);
    }
}
