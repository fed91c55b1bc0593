package com.alvizo.sharpscan.util;

public class GuardedValue<T> {
    private final Object lock;
    private T value;
    /**
     * FILTER_NONE (0) means no tag is held, and setIfTagMatches then accepts any tag. Once a
     * non-zero tag is stored, only that same tag passes.
     */
    private int tag = FILTER_NONE;

    private static final int FILTER_NONE = 0; // Special matchesTag value

    public GuardedValue(Object lock) {
        // A null lock makes this object its own lock.
        this.lock = lock != null ? lock : this;
    }

    public GuardedValue(Object lock, T value) {
        this(lock);
        this.value = value;
    }

    public boolean isEmpty() {
        synchronized (lock) {
            return value == null;
        }
    }

    public T get() {
        synchronized (lock) {
            return value;
        }
    }

    public T getOr(T other) {
        synchronized (lock) {
            return value != null ? value : other;
        }
    }

    private boolean matchesTag(int tag) {
        // tag == FILTER_NONE is special case. It's always ok.
        return this.tag == FILTER_NONE || tag == this.tag;
    }

    public boolean hasTag(int tag) {
        synchronized (lock) {
            return tag == this.tag;
        }
    }

    /**
     * Update internal value
     * @param value new value
     * @param tag matching tag
     * @return true if the stored value differs from provided one
     */
    public boolean setIfChanged(T value, int tag) {
        synchronized (lock) {
            return storeIfChanged(value, tag);
        }
    }

    private boolean storeIfChanged(T value, int tag) {
        // The tag is stored even when the value is unchanged, so this call can take the tag
        // without changing the value.
        this.tag = tag;
        if (this.value != null ? !this.value.equals(value) : value != null) {
            // State has been changed
            this.value = value;
            return true;
        }
        return false;
    }

    public boolean setIfTagMatches(T value, int tag) {
        synchronized (lock) {
            if (matchesTag(tag)) {
                this.value = value;
                this.tag = tag;
                return true;
            }
        }
        return false;
    }
}
