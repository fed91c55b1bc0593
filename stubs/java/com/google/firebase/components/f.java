package com.google.firebase.components;

/**
 * Replacement for a Firebase library internal under its shrunk name: one dependency of a
 * component on an interface, required or optional.
 */
public final class f {
    private final Class<?> type;
    private final boolean required;

    public f(Class<?> type, boolean required) {
        this.type = type;
        this.required = required;
    }

    public Class<?> a() {
        return type;
    }

    public boolean b() {
        return required;
    }

    @Override
    public String toString() {
        return type.getName() + (required ? " (required)" : " (optional)");
    }
}
