/*
 * Builds Greeter components with two helpers, hands them to i through registrars on a direct
 * executor, and checks the outcomes. It checks which greeter wins, when factories run and that a
 * provider gives one shared instance. It also checks how a required and an optional dependency on
 * a missing Clock are treated.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

public class ComponentContainerTest {
    interface Clock {
        long now();
    }

    interface Greeter {
        String greet();
    }

    /**
     * Runs each task at once on the calling thread, so anything given to it has finished before
     * execute returns.
     */
    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    /**
     * Shared by all tests and never emptied on its own, so a test that reads it must clear it
     * first.
     */
    private static final List<String> created = new ArrayList<>();

    /**
     * The Clock is looked up on each greet(), not in the factory, so making a Greeter never needs
     * it. With CLOCK registered, "second" greets as "second at 42".
     */
    private static a<Greeter> greeter(final String name, int instantiation, f... dependencies) {
        return new a<>(Collections.<Class<? super Greeter>>singleton(Greeter.class), new HashSet<>(Arrays.asList(dependencies)),
                instantiation, new d<Greeter>() {
            @Override
            public Greeter a(final b container) {
                created.add(name);
                return new Greeter() {
                    @Override
                    public String greet() {
                        return name + " at " + container.a(Clock.class).now();
                    }
                };
            }
        });
    }

    private static e registrar(final a<?>... components) {
        return new e() {
            @Override
            public List<a<?>> getComponents() {
                return Arrays.asList(components);
            }
        };
    }

    private static final Clock CLOCK = new Clock() {
        @Override
        public long now() {
            return 42;
        }
    };

    @Test
    public void registrarsProvideOneComponentPerInterfaceAndEagerOnesAreMade() {
        created.clear();
        // Both greeters provide Greeter and require Clock. a.a(CLOCK, Clock.class) adds a lazy
        // component with no dependencies whose factory returns CLOCK.
        final i container = new i(DIRECT, Arrays.asList(
                registrar(greeter("first", a.LAZY, new f(Clock.class, true))),
                registrar(greeter("second", a.EAGER, new f(Clock.class, true)), a.a(CLOCK, Clock.class))));
        assertEquals(Collections.emptyList(), created);
        container.a(false);
        // The later component replaced the earlier one, and the eager one was made at once.
        assertEquals(Collections.singletonList("second"), created);
        assertEquals("second at 42", ((Greeter) container.a(Greeter.class)).greet());
        // Two provider lookups and two a() calls are expected to yield the same Greeter object.
        assertSame(container.b(Greeter.class).a(), container.b(Greeter.class).a());
        assertNull(container.b(Runnable.class));
    }

    @Test(expected = MissingDependencyException.class)
    public void aRequiredDependencyWithoutProviderIsRefused() {
        new i(DIRECT, Collections.singletonList(registrar(greeter("lonely", a.LAZY, new f(Clock.class, true)))));
    }

    @Test
    public void anOptionalDependencyMayStayMissing() {
        // The Clock dependency is optional here, so building is expected to succeed. greet() is
        // never called, so the missing Clock is never looked up.
        final i container = new i(DIRECT, Collections.singletonList(registrar(greeter("lonely", a.LAZY, new f(Clock.class, false)))));
        assertNotNull(container.b(Greeter.class));
    }
}
