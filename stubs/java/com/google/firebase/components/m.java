package com.google.firebase.components;

/**
 * Replacement for a Firebase library internal under its shrunk name: a provider that creates its
 * component's instance on first request and then keeps it.
 */
final class m<T> implements com.google.firebase.b.a<T> {
    private final d<T> factory;
    private final b container;
    private volatile T instance;

    m(d<T> factory, b container) {
        this.factory = factory;
        this.container = container;
    }

    @Override
    public T a() {
        // A null result leaves the instance unset, so the factory runs again. Firebase's lazy
        // provider marks the unset state with a sentinel and runs it once.
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = factory.a(container);
                }
            }
        }
        return instance;
    }
}
