/*
 * Wraps a List so that every change made through its mutating List methods is announced to
 * registered listeners. All access is guarded by one lock object, which can be shared with other
 * code. Each mutating call runs under the lock in the same order: beforeChange, the change on the
 * delegate, an index callback (onInserted, onSet, onRemoved or a range variant), then afterChange.
 * Read calls just forward under the lock. Two static helpers work on plain lists: collate
 * rearranges a target list to match a filtered reference list, and sortIfUnsorted sorts only when
 * it finds an inversion.
 */
package com.alvizo.sharpscan.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ObservableList<E> implements List<E> {

    /**
     * Callbacks arrive while the list's lock is held. Item arguments are null for bulk operations,
     * and null for removals before the removal happens. Insert indices refer to the list after the
     * change; removal indices refer to it before.
     */
    public interface ChangeListener<E> {

        void beforeChange(ObservableList<E> target, E item);
        void afterChange(ObservableList<E> target, E item);
        void onInserted(int index);
        void onSet(int index);
        void onRemoved(int index);
        void onRangeInserted(int index, int count);
        void onRangeRemoved(int index, int count);
    }

    public static class ChangeListenerAdapter<E> implements ChangeListener<E> {
        /**
         * ObservableList never reads this flag; only isEnabled returns it, and the empty callbacks
         * here ignore it.
         */
        private boolean enabled = true;

        public boolean setEnabled(boolean on){
            boolean last = enabled;
            enabled = on;
            return last;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void beforeChange(ObservableList<E> target, E item) {}
        @Override
        public void afterChange(ObservableList<E> target, E item) {}
        @Override
        public void onInserted(int index) {}
        @Override
        public void onRemoved(int index) {}
        @Override
        public void onSet(int index) {}
        @Override
        public void onRangeInserted(int index, int count) {}
        @Override
        public void onRangeRemoved(int index, int count) {}
    }

    private final List<E> delegate;
    private final Object lock;
    /**
     * Guarded by lock. The notify loops iterate it while holding the lock, so a callback that adds
     * a listener on the same thread changes the list mid-iteration and ArrayList throws
     * ConcurrentModificationException.
     */
    private final ArrayList<ChangeListener<E>> listeners = new ArrayList<>();

    public void addListener(ChangeListener<E> listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    /**
     * The lock is reentrant, so this works both from inside the mutators, which already hold it,
     * and from outside code.
     */
    public void notifyBefore(E item) {
        synchronized (lock) {
            for (ChangeListener<E> l : listeners) {
                l.beforeChange(this, item);
            }
        }
    }

    public void notifyAfter(E item) {
        synchronized (lock) {
            for (ChangeListener<E> l : listeners) {
                l.afterChange(this, item);
            }
        }
    }

    public ObservableList() {
        this(null);
    }

    public ObservableList(Object lock) {
        this(lock, new ArrayList<E>());
    }

    /**
     * The delegate is stored as given, not copied, so changes made to it directly bypass the
     * listeners. With no lock given, a private Object is used, reachable through getLock.
     */
    public ObservableList(Object lock, List<E> delegate) {
        this.delegate = delegate;
        this.lock = lock != null ? lock : new Object();
    }

    public Object getLock() {
        return this.lock;
    }

    /**
     * An index of -1 means append: it is replaced by the current size before add(int, E) runs.
     */
    public E insertAt(int index, E obj) {
        synchronized (lock) {
            add(index == -1 ? size() : index, obj);
            return obj;
        }
    }

    // Collection
    @Override
    public boolean add(E object) {
        synchronized (lock) {
            notifyBefore(object);
            boolean retvalue = delegate.add(object);
            for (ChangeListener<E> l : listeners) {
                // Reported after the add, so size()-1 is the new item's index; from 3 items, the
                // new one is at 3.
                l.onInserted(delegate.size()-1);
            }
            notifyAfter(object);
            return retvalue;
        }
    }

    @Override
    public void add(int location, E object) {
        synchronized (lock) {
            notifyBefore(object);
            delegate.add(location, object);
            for (ChangeListener<E> l : listeners) {
                l.onInserted(location);
            }
            notifyAfter(object);
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        synchronized (lock) {
            notifyBefore(null);
            boolean retvalue = delegate.addAll(collection);
            for (ChangeListener<E> l : listeners) {
                // The start is worked out after the add: from 3 items, adding 2 gives size 5 and
                // onRangeInserted(3, 2). The callback fires even for an empty collection, with a
                // count of 0.
                l.onRangeInserted(delegate.size() - collection.size(), collection.size());
            }
            notifyAfter(null);
            return retvalue;
        }
    }

    @Override
    public boolean addAll(int location, Collection<? extends E> collection) {
        synchronized (lock) {
            notifyBefore(null);
            boolean retvalue = delegate.addAll(location, collection);
            for (ChangeListener<E> l : listeners) {
                l.onRangeInserted(location, collection.size());
            }
            notifyAfter(null);
            return retvalue;
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            notifyBefore(null);
            int size = delegate.size();
            delegate.clear();
            // beforeChange and afterChange fire even on an empty list, but onRangeRemoved fires
            // only when something was removed.
            if (size > 0) {
                for (ChangeListener<E> l : listeners) {
                    l.onRangeRemoved(0, size);
                }
            }
            notifyAfter(null);
        }
    }

    @Override
    public boolean contains(Object object) {
        synchronized (lock) {
            return delegate.contains(object);
        }
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        synchronized (lock) {
            return delegate.containsAll(collection);
        }
    }

    @Override
    public E get(int location) {
        synchronized (lock) {
            return delegate.get(location);
        }
    }

    @Override
    public int indexOf(Object object) {
        synchronized (lock) {
            return delegate.indexOf(object);
        }
    }

    @Override
    public boolean isEmpty() {
        synchronized (lock) {
            return delegate.isEmpty();
        }
    }

    @Override
    public Iterator<E> iterator() {
        synchronized (lock) {
            // The iterator escapes the lock and works on the delegate directly. To keep other
            // threads' changes out while iterating, the caller has to hold getLock(), and its
            // remove sends no notifications. The same holds for listIterator and subList.
            return delegate.iterator();
        }
    }

    @Override
    public int lastIndexOf(Object object) {
        synchronized (lock) {
            return delegate.lastIndexOf(object);
        }
    }

    @Override
    public ListIterator<E> listIterator(int location) {
        synchronized (lock) {
            return delegate.listIterator(location);
        }
    }

    @Override
    public ListIterator<E> listIterator() {
        synchronized (lock) {
            return delegate.listIterator();
        }
    }

    @Override
    public E remove(int location) {
        synchronized (lock) {
            // beforeChange gets null because the item isn't known yet; afterChange gets the
            // removed item.
            notifyBefore(null);
            E removedItem = delegate.remove(location);
            for (ChangeListener<E> l : listeners) {
                l.onRemoved(location);
            }
            notifyAfter(removedItem);
            return removedItem;
        }
    }

    @Override
    public boolean remove(Object object) {
        synchronized (lock) {
            notifyBefore(null);
            // The index is looked up before removal because the item can't be found afterwards.
            // indexOf and remove both act on the first equal element, so the index matches the one
            // removed.
            int removedIndex = delegate.indexOf(object);
            boolean retvalue = delegate.remove(object);
            // A miss still fires beforeChange and afterChange, but no onRemoved.
            if (retvalue) {
                for (ChangeListener<E> l : listeners) {
                    l.onRemoved(removedIndex);
                }
            }
            notifyAfter(null);
            return retvalue;
        }
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        synchronized (lock) {
            notifyBefore(null);
            int removedCount = 0;
            {
                // Indices are recorded before removal, because afterwards the removed items can no
                // longer be found. Every occurrence goes, so every index is recorded.
                int[] removedIndices = new int[delegate.size()];
                for (int index = 0; index < delegate.size(); ++index) {
                    if (collection.contains(delegate.get(index))) {
                        removedIndices[removedCount++] = index;
                    }
                }

                boolean retvalue = delegate.removeAll(collection);
                IntPair[] ranges = Utils.consecutiveRanges(removedIndices, removedCount);
                // Ranges are reported from last to first, so each index still refers to the list
                // before removal for listeners that apply them one by one. For example, removed
                // indices 1, 2 and 5 give onRemoved(5), then onRangeRemoved(1, 2).
                for (int i = ranges.length - 1; i >= 0; i--) {
                    IntPair pairs = ranges[i];
                    if (pairs.first.equals(pairs.second)) {
                        for (ChangeListener<E> l : listeners) {
                            l.onRemoved(pairs.first.intValue());
                        }
                    } else {
                        for (ChangeListener<E> l : listeners) {
                            // Each pair is an inclusive first..second run, so its length is second
                            // - first + 1.
                            l.onRangeRemoved(pairs.first.intValue(), pairs.second.intValue() - pairs.first.intValue() + 1);
                        }
                    }
                }
                notifyAfter(null);
                return retvalue;
            }
        }
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        synchronized (lock) {
            notifyBefore(null);
            // The indices of the items retainAll will drop are recorded first, as in removeAll,
            // and reported from last to first for the same reason.
            int[] removedIndices = new int[delegate.size()];
            int removedCount = 0;
            for (int i = 0; i < delegate.size(); i++) {
                if (!collection.contains(delegate.get(i))) {
                    removedIndices[removedCount++] = i;
                }
            }

            boolean retvalue = delegate.retainAll(collection);
            IntPair[] ranges = Utils.consecutiveRanges(removedIndices, removedCount);
            for (int i = ranges.length - 1; i >= 0; i--) {
                IntPair pairs = ranges[i];
                if (pairs.first.equals(pairs.second)) {
                    for (ChangeListener<E> l : listeners) {
                        l.onRemoved(pairs.first.intValue());
                    }
                } else {
                    for (ChangeListener<E> l : listeners) {
                        l.onRangeRemoved(pairs.first.intValue(), pairs.second.intValue() - pairs.first.intValue() + 1);
                    }
                }
            }
            notifyAfter(null);
            return retvalue;
        }
    }

    @Override
    public E set(int location, E object) {
        synchronized (lock) {
            notifyBefore(object);
            // onSet reports only the position. afterChange gets the new item; the replaced one is
            // only in the return value.
            E retValue = delegate.set(location, object);
            for (ChangeListener<E> l : listeners) {
                l.onSet(location);
            }
            notifyAfter(object);
            return retValue;
        }
    }

    @Override
    public int size() {
        synchronized (lock) {
            return delegate.size();
        }
    }

    @Override
    public List<E> subList(int start, int end) {
        synchronized (lock) {
            return delegate.subList(start, end);
        }
    }

    public <T> T[] toArray(T[] array) {
        synchronized (lock) {
            return delegate.toArray(array);
        }
    }

    @Override
    public Object[] toArray() {
        synchronized (lock) {
            return delegate.toArray();
        }
    }

    /**
     * Returns p1 if set, else p2; if both are null it throws IllegalStateException.
     */
    public static <E> E firstNonNull(E p1, E p2) {
        E r = p1 != null ? p1 : p2;
        if (r != null) {
            return r;
        }

        throw new IllegalStateException("Invalid usage Accept filter.");
    }

    /**
     * Reorders target to hold exactly the reference items the filter accepts, in reference order
     * or in the order comparator's order, and returns whether target changed. For example, with
     * reference [A, B, C, D] and target [C, X, A], X is removed and sorting gives [A, C]. Then B
     * is inserted at 1 and D at 3, giving [A, B, C, D], and the result is true. Items are matched
     * by equals and hashCode. A duplicate accepted reference item, or duplicates in target, end in
     * IllegalStateException.
     */
    public static <E> boolean collate(final List<E> target, final List<E> reference, final Comparator<? super E> order, Comparator<? super E> filter) {
        // The filter is a Comparator used as a predicate: compare(item, null) != 0 accepts. The
        // default returns 1 for every item.
        if (filter == null) {
            filter = new Comparator<E>() {
                @Override
                public int compare(E lhs, E rhs) {
                    return 1; // Accept all
                }
            };
        }
        // Maps each accepted reference item to the index it must end up at. LinkedHashMap keeps
        // insertion order, which is ascending index, and the fill step below depends on that.
        Map<E, Integer> buffer = new LinkedHashMap<>(reference.size());
        // Number of reference items accepted by the filter
        int count = 0;
        for (int i = 0; i < reference.size(); ++i) {
            E obj = reference.get(i);
            if (filter.compare(obj, null) != 0) {
                if (buffer.put(obj, count++) != null) {
                    throw new IllegalStateException("collateList() fails, duplicate objects");
                }
            }
        }

        // With an order comparator, the accepted items are sorted and renumbered 0, 1, 2... in
        // that order, replacing their reference positions.
        if (order != null) {
            ArrayList<E> items = new ArrayList<>(buffer.keySet().size());
            items.addAll(buffer.keySet());
            Collections.sort(items, order);
            buffer.clear();
            int ordinalPosition = 0;
            for (E obj : items) {
                buffer.put(obj, ordinalPosition++);
            }
        }

        final boolean[] modified = { false };

        for (int i = 0; i < target.size(); ++i) {
            E obj = target.get(i);
            // Items that aren't accepted leave target, and --i revisits the slot the next item has
            // shifted into. remove(Object) drops the first equal element, which is this one, since
            // any earlier equal element was already removed.
            if (buffer.get(obj) == null) {
                target.remove(obj);
                modified[0] = true;
                --i;
            }
        }

        // Modified only when the sort moves something: a comparison alone tells nothing.
        final List<E> unsorted = new ArrayList<>(target);
        // Sorts by the index from buffer; the MAX_VALUE fallback puts an item without an index at
        // the end.
        Collections.sort(target, new Comparator<E>() {
            @Override
            public int compare(E lhs, E rhs) {
                Integer ln = buffer.get(lhs);
                if (ln == null) {
                    ln = Integer.MAX_VALUE;
                    Log.w("SharpScan", "Sorting unknown item " + lhs.toString());
                }
                Integer ld = buffer.get(rhs);
                if (ld == null) {
                    ld = Integer.MAX_VALUE;
                    Log.w("SharpScan", "Sorting unknown item " + rhs.toString());
                }

                if (ln < ld) {
                    return -1;
                }
                if (ln > ld) {
                    return 1;
                }
                return 0;
            }
        });
        if (!unsorted.equals(target)) {
            modified[0] = true;
        }

        // What stays in buffer afterwards are the accepted items target lacks, still keyed by
        // their final index.
        for (int i = 0; i < target.size(); ++i) {
            E obj = target.get(i);
            buffer.remove(obj);
        }

        // Holds only when target had no duplicates: kept items plus missing items must equal the
        // accepted count.
        if (target.size() + buffer.size() != count) {
            throw new IllegalStateException("collateList() fails");
        }

        if (!buffer.isEmpty()) {
            modified[0] = true;
            // Filling skipped items
            for (Map.Entry<E,Integer> e : buffer.entrySet()) {
                // Items are inserted in ascending index order, so every smaller index is already
                // filled. Each item therefore lands at its final index, never past the end.
                target.add(e.getValue(), e.getKey());
            }
        }

        if (target.size() != count) {
            throw new IllegalStateException("collateList() fails");
        }

        return modified[0];
    }

    /**
     * Scans adjacent pairs and sorts the whole list at the first inversion. Equal neighbours don't
     * count as an inversion. An ordered list, or one with fewer than two items, is left untouched
     * and gives false.
     */
    public static <E> boolean sortIfUnsorted(final List<E> items, final Comparator<? super E> order) {
        for (int i = 1; i < items.size(); ++i) {
            if (order.compare(items.get(i-1), items.get(i)) > 0) {
                Collections.sort(items, order);
                return true;
            }
        }
        return false;
    }

}
