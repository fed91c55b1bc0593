/*
 * Maps the horizontal direction of a fling to two abstract callbacks whose result becomes
 * onFling's result: a negative velocityX (leftward) calls onDragEnd, and a positive one calls
 * onDragStart.
 */
package com.alvizo.sharpscan.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a horizontal fling into a swipe: towards the start (leftwards) is onDragStart, towards the
 * end is onDragEnd. A fling that is more vertical than horizontal is not a swipe.
 */
public abstract class DragGestureListener extends GestureDetector.SimpleOnGestureListener {

    public abstract boolean onDragStart();

    public abstract boolean onDragEnd();

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Ties count as vertical too, so a fling with equal speeds on both axes returns false
        // without calling either callback.
        if (Math.abs(velocityX) <= Math.abs(velocityY)) {
            return false;
        }
        return velocityX < 0 ? onDragEnd() : onDragStart();
    }
}
