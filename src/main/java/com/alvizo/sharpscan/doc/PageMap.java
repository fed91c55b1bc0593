/*
 * Keeps an insertion-ordered map from page UUID strings to pages, which subclasses rebuild
 * wholesale through replacePages; each rebuild notifies the registered change listeners. The map
 * and the listener list share one lock, so lookups, listener changes and rebuilds never
 * interleave. Iteration walks a snapshot of the entries taken when the iterator is made.
 */
package com.alvizo.sharpscan.doc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PageMap implements PageRegistry {
    /**
     * Guards pagesByKey and listeners; KeyIterator locks it too.
     */
    private final Object lock = new Object();
    private final LinkedHashMap<String, ScanDocPage> pagesByKey = new LinkedHashMap<String, ScanDocPage>();
    private final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

    /**
     * Clears and refills the map, then notifies listeners while still holding the lock, so a
     * listener sees the finished map. With duplicate UUIDs, the later page replaces the earlier
     * one's value but keeps the earlier position, as LinkedHashMap put does on an existing key.
     */
    protected void replacePages(ScanDocPage[] pages) {
        synchronized (this.lock) {
            pagesByKey.clear();
            for (ScanDocPage page : pages) {
                final String key = this.keyOf(page);
                pagesByKey.put(key, page);
            }

            for (ChangeListener listener : listeners) {
                listener.onChanged();
            }
        }
    }

    /**
     * A null page gives a null key, which findKey treats as not found.
     */
    protected String keyOf(ScanDocPage page) {
        return page != null ? page.getUuid().toString() : null;
    }

    //region (implement PageRegistry)
    @Override
    public synchronized String findKey(ScanDocPage page) {
        // Matching is by UUID string, so a different page object with the same UUID still yields
        // the stored key.
        final String key = this.keyOf(page);
        if (key == null) {
            return null;
        }

        if (page == null) {
            return null;
        }

        synchronized (this.lock) {
            return this.pagesByKey.containsKey(key) ? key : null;
        }
    }

    @Override
    public synchronized ScanDocPage getPage(String key) {
        if (key == null) {
            return null;
        }

        synchronized (this.lock) {
            return this.pagesByKey.get(key);
        }
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        synchronized (this.lock) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        synchronized (this.lock) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public Iterator<String> iterator() {
        return new KeyIterator();
    }

    //endregion (implement PageRegistry)

    /**
     * Walks a copy of the entries taken under the lock, so a replacePages on another thread cannot
     * break the walk; remove() still drops the last key from the map.
     */
    private class KeyIterator implements Iterator<String> {
        private final Iterator<Map.Entry<String, ScanDocPage>> entries;
        /**
         * Last key returned by next, used by remove.
         */
        private String key;
        KeyIterator() {
            synchronized (PageMap.this.lock) {
                this.entries = new ArrayList<>(PageMap.this.pagesByKey.entrySet()).iterator();
            }
        }
        @Override
        public boolean hasNext() {
            synchronized (PageMap.this.lock) {
                return this.entries.hasNext();
            }
        }

        @Override
        public String next() {
            synchronized (PageMap.this.lock) {
                return this.key = this.entries.next().getKey();
            }
        }

        @Override
        public void remove() {
            synchronized (PageMap.this.lock) {
                this.entries.remove();
                PageMap.this.pagesByKey.remove(this.key);
            }
        }
    }

}
