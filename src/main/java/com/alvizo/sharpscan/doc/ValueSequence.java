package com.alvizo.sharpscan.doc;

import java.util.Iterator;

public interface ValueSequence {
    /**
     * Returns a sequence, so calls can be chained.
     */
    ValueSequence add(Object value);
    void setReversed(boolean reversed);
    void setEnabled(boolean enabled);
    boolean isEmpty();
    Iterator<Object> values();
}
