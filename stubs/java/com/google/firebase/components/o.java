package com.google.firebase.components;

import java.util.HashSet;
import java.util.Set;

/**
 * Replacement for a Firebase library internal under its shrunk name: the container a component's
 * factory sees, which serves only the interfaces the component declared as dependencies.
 */
final class o implements b {
    private final Set<Class<?>> allowed = new HashSet<>();
    private final b container;

    o(a<?> component, b container) {
        for (f dependency : component.b()) {
            allowed.add(dependency.a());
        }
        this.container = container;
    }

    @Override
    public <T> T a(Class<T> type) {
        check(type);
        return container.a(type);
    }

    @Override
    public <T> com.google.firebase.b.a<T> b(Class<T> type) {
        check(type);
        return container.b(type);
    }

    private void check(Class<?> type) {
        if (!allowed.contains(type)) {
            throw new IllegalArgumentException("Undeclared dependency on " + type.getName());
        }
    }
}
