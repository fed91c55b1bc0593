package com.google.firebase.b;

/**
 * Replacement for a Firebase library internal under its shrunk name: a provider of one value.
 */
public interface a<T> {
    T a();
}
