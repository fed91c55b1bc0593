/*
 * Image button that, when clicked, empties the EditText named by the target_id XML attribute,
 * focuses it and asks for the soft keyboard. The id is read in the constructors. The view is
 * looked up from the root view on the first global layout after inflation, once the rest of the
 * layout is attached. Until that lookup finds an EditText, a click only does the default button
 * handling.
 */
package com.alvizo.sharpscan.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.alvizo.sharpscan.app.pro.R;

/**
 * Reset value of target {@link EditText}
 */
public class ClearButton extends ImageButton {
	private int targetId;
	/* package */ EditText target;

	public ClearButton(Context context) {
		super(context);
		readAttributes(context, null, 0, 0);
	}

	public ClearButton(Context context, AttributeSet set) {
		super(context, set);
		readAttributes(context, set, 0, 0);
	}

	public ClearButton(Context context, AttributeSet set, int defStyleAttr) {
		super(context, set, defStyleAttr);
		readAttributes(context, set, defStyleAttr, 0);
	}

	@TargetApi(21)
	public ClearButton(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
		super(context, set, defStyleAttr, defStyleRes);
		readAttributes(context, set, defStyleAttr, defStyleRes);
	}

	/**
	 * Without an AttributeSet, as with the single-argument constructor, targetId stays 0 and no
	 * target is ever looked up.
	 */
	private void readAttributes(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
		if (context != null && set != null) {
			TypedArray a = context.obtainStyledAttributes(set, R.styleable.ClearButton, defStyleAttr, defStyleRes);
			try {
				targetId = a.getResourceId(R.styleable.ClearButton_target_id, targetId);
			} finally {
				a.recycle();
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The listener removes itself on its first call, so the lookup runs only once; a missing
		// view, or one that is not an EditText, leaves target null.
		if (targetId != 0) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
					View view = getRootView().findViewById(targetId);
					if (view instanceof EditText) {
						target = (EditText)view;
					} else {
						target = null;
					}
				}
			});
		}
	}

	@Override
	public boolean performClick() {
		if (target != null) {
			target.setText("");
			target.requestFocus();
			final InputMethodManager imm =
					(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
		}
		// Runs even without a target, so any click listener still fires and its result is
		// returned.
		return super.performClick();
	}
}
