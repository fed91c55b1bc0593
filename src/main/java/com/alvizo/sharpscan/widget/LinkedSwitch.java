/*
 * Switch that shows or hides another view, named by the linked_id attribute, according to its
 * checked state; the inverted attribute reverses the rule. The linked view is resolved on the
 * first global layout after inflation. Its visibility is recomputed at that point, whenever the
 * switch's window visibility changes, and on every setChecked call.
 */
package com.alvizo.sharpscan.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.alvizo.sharpscan.app.pro.R;

/**
 * Toggle visibility of some view.
 */

public class LinkedSwitch extends SwitchCompat {
	private int linkedId;
	private boolean inverted;
	/* package */ View linkedView;

	public LinkedSwitch(Context context) {
		super(context);
		readAttributes(context, null, 0, 0);
	}

	public LinkedSwitch(Context context, AttributeSet set) {
		super(context, set);
        readAttributes(context, set, 0, 0);
	}

	public LinkedSwitch(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
        readAttributes(context, set, defStyle, 0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LinkedSwitch(Context context, AttributeSet set, int defStyle, int defStyleRes) {
		super(context, set, defStyle);
        readAttributes(context, set, defStyle, defStyleRes);
	}

	private void readAttributes(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
		if (context != null && set != null) {
			TypedArray a = context.obtainStyledAttributes(set, R.styleable.LinkedSwitch, defStyleAttr, defStyleRes);
			try {
				linkedId = a.getResourceId(R.styleable.LinkedSwitch_linked_id, linkedId);
				inverted = a.getBoolean(R.styleable.LinkedSwitch_inverted, inverted);
			} finally {
				a.recycle();
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (linkedId != 0) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removes itself so that the lookup runs only once, then syncs the linked view
					// right away.
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
					linkedView = getRootView().findViewById(linkedId);
					updateLinkedView();
				}
			});
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		updateLinkedView();
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		updateLinkedView();
	}

    /**
     * When shown, the linked view copies the switch's own visibility; when hidden it is GONE. With
     * inverted false, checked gives true ^ true = false, so the view follows the switch, while
     * unchecked gives true, so it is GONE; inverted true flips both cases. Calls made before
     * linkedView is resolved do nothing.
     */
    private void updateLinkedView() {
        if (linkedView != null) {
            int visibility = getVisibility();
            if (isChecked() ^ (!inverted)) {
                visibility = View.GONE;
            }
            linkedView.setVisibility(visibility);
        }
    }
}
