/*
 * Counts references to an object and calls onDispose once, when the last one is released. The
 * count starts at 1 for the creator. After disposal, acquire and release throw
 * IllegalStateException.
 */
package com.alvizo.sharpscan.util;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class RefCounted {

    private final AtomicInteger count = new AtomicInteger(1);

    public RefCounted() {
    }

    protected abstract void onDispose();

    public void acquire() {
        if (isDisposed()) {
            throw new IllegalStateException("Disposed object in use!");
        }
        count.incrementAndGet();
    }

    public void release() {
        if (isDisposed()) {
            throw new IllegalStateException("Disposed object in use!");
        }
        // Only the release that takes the count from 1 to 0 calls onDispose.
        if (count.decrementAndGet() == 0) {
            onDispose();
        }
    }

    public boolean isDisposed() {
        return count.get() == 0;
    }
}
