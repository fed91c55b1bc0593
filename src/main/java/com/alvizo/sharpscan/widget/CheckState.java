/*
 * Holds a checked flag and a focusable flag for an owner view, both read once from styled
 * attributes. toggle flips the flag and asks the owner to refresh its drawable state.
 * updateChecked only records the value and reports whether it changed, without refreshing.
 * CHECKED_STATE is the drawable state set for the checked case.
 */
package com.alvizo.sharpscan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

/**
 * The checked state of a view that is not a CompoundButton, read from android:checked and
 * android:focusable. Changing it refreshes the view's drawable state.
 */
public class CheckState {
    public static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private static final int[] ATTRS = {android.R.attr.focusable, android.R.attr.checked};

    private final View owner;
    private boolean checked;
    private boolean focusable = true;

    public CheckState(View owner) {
        this.owner = owner;
    }

    public void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Indexes 0 and 1 follow the order of ATTRS.
        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes);
        // A missing attribute keeps the field's current value, so focusable defaults to true and
        // checked to false.
        focusable = a.getBoolean(0, focusable);
        checked = a.getBoolean(1, checked);
        a.recycle();
    }

    public boolean isFocusableAttr() {
        return focusable;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Returns true if the state changed.
     */
    public boolean updateChecked(boolean checked) {
        if (this.checked == checked) {
            return false;
        }
        this.checked = checked;
        return true;
    }

    public void toggle() {
        checked = !checked;
        owner.refreshDrawableState();
    }
}
