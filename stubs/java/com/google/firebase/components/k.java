package com.google.firebase.components;

import java.util.concurrent.Executor;

/**
 * Replacement for a Firebase library internal under its shrunk name: the container's event bus,
 * which runs on its executor and is enabled once the eager components exist.
 */
final class k implements com.google.firebase.a.d, com.google.firebase.a.c {
    private boolean enabled;

    /**
     * The executor is ignored here, while Firebase's event bus keeps it to deliver events.
     */
    k(Executor executor) {
    }

    synchronized void a() {
        enabled = true;
    }
}
