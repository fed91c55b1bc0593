package com.google.common.base;

/**
 * Replacement for a Guava internal under its shrunk name: the null check.
 */
public final class f {
    private f() {
    }

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
