/*
 * Builds a registry of components and serves providers for them by interface type. The constructor
 * gathers an event-bus component, every registrar's components and any extra ones, then passes the
 * list through j.a. It registers one provider per component under each of its interfaces, and only
 * then checks required dependencies, so a dependency on a component later in the list still
 * passes. a(boolean) requests the eager components and then calls eventBus.a().
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class i implements b {
  private final k eventBus;
  private final List<a<?>> allComponents;
  /**
   * Keyed by interface; when two components list the same interface, the later put replaces the
   * earlier provider.
   */
  private final Map<Class<?>, m<?>> providers = new HashMap<>();

  public i(
      Executor executor,
      Iterable<e> registrars,
      a<?>... additionalComponents) {
    eventBus = new k(executor);
    List<a<?>> components = new ArrayList<>();
    components.add(
        a.a(eventBus, k.class, com.google.firebase.a.d.class, com.google.firebase.a.c.class));

    for (e registrar : registrars) {
      components.addAll(registrar.getComponents());
    }

    Collections.addAll(components, additionalComponents);
    allComponents = Collections.unmodifiableList(j.a(components));

    for (a<?> component : allComponents) {
      a(component);
    }
    a();
  }

  @Override
  public final <T> com.google.firebase.b.a<T> b(Class<T> type) {
    Preconditions.checkNotNull(type, "Null interface requested.");
    // HashMap.get returns null for a type that no component registered.
    return (com.google.firebase.b.a<T>) providers.get(type);
  }

  // Requests every eager component; some are eager only in the default app.
  public final void a(boolean isDefaultApp) {
    for (a<?> component : allComponents) {
      if (component.e() || (component.f() && isDefaultApp)) {
        // Each eager component is requested through the first interface its a() yields, via
        // a(Class) and c.a.
        a((Class) component.a().iterator().next());
      }
    }
    eventBus.a();
  }

  // Registers one provider under each interface of the component.
  private <T> void a(a<T> component) {
    // The same provider object goes under every interface, so each of the component's interface
    // keys maps to it.
    m<T> provider =
        new m<>(component.c(), new o(component, this));
    for (Class<? super T> i : component.a()) {
      providers.put(i, provider);
    }
  }

  // Fails when a required dependency has no registered provider.
  private void a() {
    for (a<?> component : allComponents) {
      for (f dependency : component.b()) {
        // Dependencies whose b() is false are not checked here; the message names the component
        // and the missing type.
        if (dependency.b() && !providers.containsKey(dependency.a())) {
          throw new MissingDependencyException(
              String.format(
                  "Unsatisfied dependency for component %s: %s",
                  component, dependency.a()));
        }
      }
    }
  }

  @Override
  public final Object a(Class type) {
    return c.a(this, type);
  }
}
