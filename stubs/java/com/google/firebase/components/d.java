package com.google.firebase.components;

/**
 * Replacement for a Firebase library internal under its shrunk name: the factory of a component,
 * which builds its instance from the container it may depend on.
 */
public interface d<T> {
    T a(b container);
}
