package com.google.common.a;

import java.math.RoundingMode;

/**
 * Replacement for a Guava internal under its shrunk name: the argument checks of the integer maths.
 */
final class b {
    private b() {
    }

    static int a(String role, int x) {
        if (x <= 0) {
            throw new IllegalArgumentException(role + " (" + x + ") must be > 0");
        }
        return x;
    }

    static void a(boolean exact) {
        if (!exact) {
            throw new ArithmeticException("mode was " + RoundingMode.UNNECESSARY + ", but rounding was necessary");
        }
    }
}
