/*
 * Image button that keeps a checked state in a CheckState helper and shows it through the checked
 * drawable state. Clicks toggle the state only while the view is focusable, and setChecked redraws
 * only when the helper reports a change.
 */
package com.alvizo.sharpscan.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * CheckBox that use only image for display
 */
public class ImageCheckBox extends AppCompatImageButton implements Checkable {
	private final CheckState checkState = new CheckState(this);

	public ImageCheckBox(Context context) {
		super(context);
		checkState.readAttributes(context, null, 0, 0);
		setFocusable(checkState.isFocusableAttr());
	}

	/**
	 * Uses the platform checkbox style as the default style, both for the button and for the
	 * attributes CheckState reads.
	 */
	public ImageCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.checkboxStyle);
		checkState.readAttributes(context, attrs, android.R.attr.checkboxStyle, 0);
		setFocusable(checkState.isFocusableAttr());
	}

	public ImageCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		checkState.readAttributes(context, attrs, defStyle, 0);
		setFocusable(checkState.isFocusableAttr());
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Reserves room for the checked state. checkState can be null here because the superclass
		// constructor may ask for drawable state before field initializers run.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + CheckState.CHECKED_STATE.length);

		if (checkState != null && checkState.isChecked()) {
			mergeDrawableStates(drawableState, CheckState.CHECKED_STATE);
		}
		return drawableState;
	}

	@Override
	public boolean performClick() {
		// A non-focusable box ignores the click and returns false without calling click listeners.
		if (isFocusable()) {
			checkState.toggle();
			return super.performClick();
		} else {
			return false;
		}
	}

	@Override
	public boolean isChecked() {
		return checkState.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		if (checkState.updateChecked(checked)) {
			refreshDrawableState();
			invalidate();
		}
	}

	@Override
	public void toggle() {
		checkState.toggle();
	}
}
