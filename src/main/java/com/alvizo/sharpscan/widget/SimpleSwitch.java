/*
 * A button that keeps a checked flag, flips it on each click, and swaps its background between a
 * normal drawable and a checked drawable. The public background setters record the normal
 * drawable, while updateBackground calls super.setBackground directly, so showing the checked
 * drawable never overwrites the stored normal one. The initial checked state and the checked
 * drawable come from styled attributes, and the checked state is saved and restored with the view
 * state.
 */
package com.alvizo.sharpscan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.alvizo.sharpscan.camera.CameraStyleables;

public class SimpleSwitch extends AppCompatButton implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private Drawable checkedBackground;
    private Drawable normalBackground;
    private boolean checked;


    public SimpleSwitch(Context context)
    {
        super(context);
        initAttributes(null, 0, 0);
    }
    public SimpleSwitch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(attrs, 0, 0);
    }
    public SimpleSwitch(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, defStyleAttr, 0);
    }

    @Override
    public void setChecked(boolean checked) {
        // Redraws only on an actual change, so setting the same value does nothing.
        if (checked != this.checked) {
            this.checked = checked;
            updateBackground();
        }
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }

    @Override
    public boolean performClick() {
        // Toggles before the base click handling, so click listeners already see the new state.
        toggle();

        return super.performClick();
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        // Records whatever was just set as the normal drawable, then shows the checked one again
        // if the switch is checked.
        this.normalBackground = getBackground();
        updateBackground();
    }

    /**
     * A new drawable through setBackground: the platform would recolour the drawable shown, which
     * may be the checked one.
     */
    @Override
    public void setBackgroundColor(int color) {
        setBackground(new ColorDrawable(color));
    }

    /**
     * The platform sets the drawable through setBackground, which keeps it as the normal one.
     */
    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
    }

    public Drawable getCheckedBackground() {
        return this.checkedBackground;
    }

    public void setCheckedBackground(Drawable background) {
        this.checkedBackground = background;
        updateBackground();
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Captures the background the base constructor already applied from the layout attributes.
        this.normalBackground = getBackground();

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, CameraStyleables.SimpleSwitch, defStyleAttr, defStyleRes);
        // Indices follow the order of the CameraStyleables.SimpleSwitch array: 0 is the checked
        // flag and 1 is the checked drawable.
        Drawable checkedBackground = attributes.getDrawable(1);
        if (checkedBackground != null) {
            this.checkedBackground = checkedBackground;
        }

        // The field starts false, so the background is redrawn here only when the attribute is
        // true.
        setChecked(attributes.getBoolean(0, false));

        attributes.recycle();
    }

    private void updateBackground() {
        if (this.checked) {
            // A null checked drawable leaves the checked switch with no background.
            super.setBackground(this.checkedBackground);
        }
        else {
            super.setBackground(this.normalBackground);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.checked = this.checked;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state was produced by onSaveInstanceState above.
        SavedState ss = (SavedState)state;

        super.onRestoreInstanceState(ss.getSuperState());
        setChecked(ss.checked);
        requestLayout();
    }

    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        boolean checked;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel source) {
            super(source);
            // Reads the boxed Boolean written by writeValue, after the base state and in the same
            // order as writeToParcel.
            this.checked = (boolean)source.readValue(null);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(this.checked);
        }

        @Override
        public String toString() {
            return "SimpleSwitch.SavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " checked=" + this.checked + "}";
        }
    }
}
