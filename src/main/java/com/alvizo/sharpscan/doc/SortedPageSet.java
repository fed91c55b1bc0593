/*
 * Mirrors a ScanDocument's pages in ScanDocComparator order, rebuilding the map whenever a page is
 * added; other page events do not trigger a rebuild.
 */
package com.alvizo.sharpscan.doc;

import java.util.Arrays;

public class SortedPageSet extends PageMap {
    private final ScanDocument pages;
    private final PageListener.PageListenerAdapter listener = new PageListener.PageListenerAdapter() {
        @Override
        public void onPageAdded(ScanDocObject object) {
            refresh();
        }
    };

    public SortedPageSet(ScanDocument pages) {
        this.pages = pages;
        this.pages.addListener(this.listener);
        refresh();
    }

    private void refresh() {
        final ScanDocPage[] array = this.pages.getPageArray();
        this.replacePages(array);
    }

    @Override
    protected void replacePages(ScanDocPage[] pages) {
        // Sorts the passed array in place before storing it.
        Arrays.sort(pages, new ScanDocComparator());
        super.replacePages(pages);
    }
}
