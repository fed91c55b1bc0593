package com.google.firebase.components;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Replacement for a Firebase library internal under its shrunk name: orders components so that each
 * comes after the components it depends on, keeping their order otherwise, and refuses a cycle.
 */
final class j {
    private j() {
    }

    static List<a<?>> a(List<a<?>> components) {
        List<a<?>> pending = new ArrayList<>(components);
        List<a<?>> sorted = new ArrayList<>(components.size());
        Set<Class<?>> provided = new HashSet<>();
        while (!pending.isEmpty()) {
            a<?> next = null;
            for (a<?> component : pending) {
                if (dependenciesReady(component, pending, provided)) {
                    next = component;
                    break;
                }
            }
            if (next == null) {
                // A cycle gives IllegalArgumentException here, whereas the Firebase cycle detector
                // throws its own DependencyCycleException.
                throw new IllegalArgumentException("Dependency cycle among components " + pending);
            }
            pending.remove(next);
            sorted.add(next);
            provided.addAll(next.a());
        }
        return sorted;
    }

    // A dependency is ready when it is provided already or by no pending component.
    private static boolean dependenciesReady(a<?> component, List<a<?>> pending, Set<Class<?>> provided) {
        for (f dependency : component.b()) {
            if (provided.contains(dependency.a())) {
                continue;
            }
            for (a<?> other : pending) {
                if (other.a().contains(dependency.a())) {
                    return false;
                }
            }
        }
        return true;
    }
}
