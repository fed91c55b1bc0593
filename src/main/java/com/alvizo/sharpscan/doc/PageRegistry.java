/*
 * Read side of a page map: iterates keys, maps pages to keys and back, and registers change
 * listeners.
 */
package com.alvizo.sharpscan.doc;

public interface PageRegistry extends Iterable<String> {
    public interface ChangeListener {
        public void onChanged();
    }

    public String findKey(ScanDocPage page);
    public ScanDocPage getPage(String key);
    public void addChangeListener(ChangeListener listener);
    public void removeChangeListener(ChangeListener listener);
}
