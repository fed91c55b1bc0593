/*
 * Pair of two ints, stored boxed as Integer first and second.
 */
package com.alvizo.sharpscan.util;

import android.support.v4.util.Pair;

public class IntPair extends Pair<Integer, Integer> {
    public IntPair(int left, int right) {
        super(left, right);
    }
}
