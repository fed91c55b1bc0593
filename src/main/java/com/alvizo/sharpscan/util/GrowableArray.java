/*
 * Keeps a typed array plus a count of used slots. The array is filled by add, shrunk by removeAt,
 * and walked by an iterator that can remove as it goes. Both fields are public, and toArray swaps
 * the backing array for a trimmed copy.
 */
package com.alvizo.sharpscan.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class GrowableArray<T> implements Iterable<T>{

    public int count;
    public T[] elements;

    public GrowableArray(Class<T[]> cls, int initialSize){
        final Class<?> c = cls.getComponentType();
        // Array.newInstance with the component type creates a real T[], so toArray can hand it out
        // as T[].
        elements = cls.cast(Array.newInstance(c, initialSize));
    }

    public void add(T item){
        // Nothing resizes here: the caller must keep count below elements.length, else the write
        // throws ArrayIndexOutOfBoundsException.
        elements[count++] = item;
    }

    public void removeAt(int index){
        if (index < 0 || index >= count) {
            throw new IllegalArgumentException("Cannot remove item " + index);
        }
        // Shifts the tail left over the removed slot. For example, with count 4 and index 1, count
        // becomes 3 and elements 2..3 move to 1..2.
        System.arraycopy(elements, index+1, elements, index, --count - index);
    }

    public T get(int index){
        return elements[index];
    }

    public T[] toArray(){
        // After trimming, elements.length equals count, so the next add throws. The returned array
        // is the live backing array, not a copy.
        if( count != elements.length)
            elements = Arrays.copyOf(elements, count);
        return elements;
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayIterator();
    }

    private class ArrayIterator implements Iterator<T>{
        private int position;

        @Override
        public boolean hasNext() {
            return position < count;
        }

        @Override
        public T next() {
            if (!hasNext()) throw new NoSuchElementException("There are no elements. count = " + count);
            T result = get(position);
            ++position;
            return result;
        }

        @Override
        public void remove() {
            if( position <= 0 )
                throw new IllegalStateException("You can't delete element before first next() method call");
            // Steps back so that the element shifting into the removed slot is the one the next
            // call to next returns.
            --position;
            removeAt(position);
        }
    }
}
