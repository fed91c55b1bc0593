package com.google.firebase.components;

/**
 * Replacement for a Firebase library internal under its shrunk name: a component container that
 * hands out an instance, or a provider, per interface.
 */
public interface b {
    <T> T a(Class<T> type);

    <T> com.google.firebase.b.a<T> b(Class<T> type);
}
