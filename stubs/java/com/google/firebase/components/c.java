package com.google.firebase.components;

/**
 * Replacement for a Firebase library internal under its shrunk name: gets an instance from a
 * container through its provider.
 */
public final class c {
    private c() {
    }

    /**
     * The instance of type, or null when no component provides it.
     */
    public static <T> T a(b container, Class<T> type) {
        com.google.firebase.b.a<T> provider = container.b(type);
        return provider == null ? null : provider.a();
    }
}
