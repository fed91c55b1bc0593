/*
 * A PageMap holding just the given page, keyed by its UUID.
 */
package com.alvizo.sharpscan.doc;

public class SinglePageMap extends PageMap {
    public SinglePageMap(ScanDocPage page) {
        this.replacePages(new ScanDocPage[]
        {
            page
        });
    }
}
