/*
 * Callbacks for pages added, replaced, removed, moved or updated, each passing the affected
 * ScanDocObject instances; the nested adapter lets a listener override only the events it needs.
 */
package com.alvizo.sharpscan.doc;

public interface PageListener {
    void onPageAdded(ScanDocObject page);
    void onPageReplaced(ScanDocObject oldPage, ScanDocObject newPage);
    void onPageRemoved(ScanDocObject page);
    void onPageMoved(ScanDocObject before, ScanDocObject after);
    void onPageUpdated(ScanDocObject page);

    /**
     * Every method is empty, so events that are not overridden are ignored.
     */
    class PageListenerAdapter implements PageListener {
        @Override
        public void onPageAdded(ScanDocObject page)
        {}

        @Override
        public void onPageReplaced(ScanDocObject oldPage, ScanDocObject newPage)
        {}

        @Override
        public void onPageRemoved(ScanDocObject page)
        {}

        @Override
        public void onPageMoved(ScanDocObject before, ScanDocObject after)
        {}

        @Override
        public void onPageUpdated(ScanDocObject page)
        {}
    }
}
