package com.google.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Replacement for a Firebase library internal under its shrunk name: the description of one
 * component, the interfaces it provides, what it depends on, when it is created and its factory.
 */
public final class a<T> {
    /** Created on first request. */
    public static final int LAZY = 0;
    /** Created when the container initialises its eager components. */
    public static final int EAGER = 1;
    /** Eager in the default app only. */
    public static final int EAGER_IN_DEFAULT_APP = 2;

    private final Set<Class<? super T>> interfaces;
    private final Set<f> dependencies;
    private final int instantiation;
    private final d<T> factory;

    public a(Set<Class<? super T>> interfaces, Set<f> dependencies, int instantiation, d<T> factory) {
        this.interfaces = Collections.unmodifiableSet(new LinkedHashSet<>(interfaces));
        this.dependencies = Collections.unmodifiableSet(new HashSet<>(dependencies));
        this.instantiation = instantiation;
        this.factory = factory;
    }

    /**
     * A component that provides an existing instance under its interface and more.
     */
    @SafeVarargs
    public static <T> a<T> a(final T instance, Class<T> type, Class<? super T>... more) {
        Set<Class<? super T>> interfaces = new LinkedHashSet<>();
        interfaces.add(type);
        interfaces.addAll(Arrays.asList(more));
        return new a<>(interfaces, Collections.<f>emptySet(), LAZY, new d<T>() {
            @Override
            public T a(b container) {
                return instance;
            }
        });
    }

    public Set<Class<? super T>> a() {
        return interfaces;
    }

    public Set<f> b() {
        return dependencies;
    }

    public d<T> c() {
        return factory;
    }

    public boolean e() {
        return instantiation == EAGER;
    }

    public boolean f() {
        return instantiation == EAGER_IN_DEFAULT_APP;
    }

    @Override
    public String toString() {
        return "Component" + interfaces + " dependencies " + dependencies;
    }
}
