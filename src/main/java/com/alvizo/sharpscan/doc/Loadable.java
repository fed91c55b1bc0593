/*
 * Interface for items that load a header and nested items separately, with callbacks that report
 * whether the header was complete and whether loading was cancelled.
 */
package com.alvizo.sharpscan.doc;

import java.util.Iterator;

public interface Loadable {
    /**
     * Returns the nested item loaded from ref, or null when it is dropped.
     */
    Loadable loadNested(Object ref);
    void onHeaderLoaded(boolean complete);
    void finishLoading(boolean cancelled);
    boolean loadHeader();
    Iterator<Object> nestedRefs();
}
