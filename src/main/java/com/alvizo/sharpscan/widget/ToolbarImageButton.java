/*
 * An image button that, on long press, shows its title attribute as a short toast placed near the
 * button. The title is read from CameraStyleables.ToolbarImageButton when the button is inflated
 * with attributes. The button registers itself as its own long-click listener, so a later
 * setOnLongClickListener replaces this behaviour.
 */
package com.alvizo.sharpscan.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alvizo.sharpscan.camera.CameraStyleables;

public class ToolbarImageButton extends ImageButton implements View.OnLongClickListener {
    private String title;

    public ToolbarImageButton(Context context)
    {
        super(context);
        initAttributes(null, 0, 0);
    }
    public ToolbarImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(attrs, 0, 0);
    }
    public ToolbarImageButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs, defStyleAttr, 0);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ToolbarImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs, defStyleAttr, defStyleRes);
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setOnLongClickListener(this);

        // Without attributes, as when built from code, the title stays null and the toast has no
        // text.
        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, CameraStyleables.ToolbarImageButton, defStyleAttr, defStyleRes);
            this.title = attributes.getString(0);
            attributes.recycle();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (isLongClickDisabled()) {
            return false;
        }

        int[] loc = new int[2];
        Rect viewRect = new Rect();

        getLocationOnScreen(loc);
        // The visible display frame excludes system bars, and its height decides below whether the
        // toast sits at the top or at the bottom.
        getWindowVisibleDisplayFrame(viewRect);

        Context context = getContext();
        int width = getWidth();
        int height = getHeight();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // These are the screen coordinates of the button's centre.
        int midy = loc[1] + height / 2;
        int midx = loc[0] + width / 2;

        if (ViewCompat.getLayoutDirection(v) == ViewCompat.LAYOUT_DIRECTION_LTR) {
            // In left-to-right layouts END is the right edge, so x becomes the distance from the
            // right edge of the screen. For example, on a 1080-pixel-wide screen a centre at 1000
            // gives an offset of 80.
            midx = screenWidth - midx;
        }

        Toast toast = Toast.makeText(context, getTitle(), Toast.LENGTH_SHORT);

        // When the centre lies within the visible frame's height, the toast goes at the top,
        // offset by the button's height; otherwise it is centred at the bottom.
        if (midy < viewRect.height()) {
            toast.setGravity(Gravity.TOP | Gravity.END, midx, height);
        }
        else {
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
        }

        toast.show();

        // Returning true consumes the long press, so no further long-click handling follows.
        return true;
    }

    private String getTitle() {
        return this.title;
    }

    private boolean isLongClickDisabled() {
        return false;
    }
};
