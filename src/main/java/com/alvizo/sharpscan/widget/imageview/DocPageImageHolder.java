/*
 * Wraps an image view and a wait overlay, inflated into this frame, so a page image can be shown
 * with a progress spinner on top. Styled attributes on the holder are forwarded to the inner image
 * view. The touch options are forwarded only when that view is a DocPageImageView. The holder also
 * hands its own background and focusability to the image view. setWaitMode shows or hides the
 * spinner and its backing canvas together.
 */
package com.alvizo.sharpscan.widget.imageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.camera.CameraStyleables;

public class DocPageImageHolder extends FrameLayout {
   private Context context;
    private boolean waitMode;
    DocPageImageView docImageView;
    ImageView imageView;
    View waitCanvas;
    ProgressBar progressBar;

    public DocPageImageHolder(Context context) {
        super(context);

        init(context, null, 0, 0);
    }

    public DocPageImageHolder(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0, 0);
    }

    public DocPageImageHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DocPageImageHolder(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        init(context, attrs, defStyle, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        this.context = context;

        // Maps attribute values to ScaleType ordinals, so values 0 to 7 index this table. For
        // example, 3 picks FIT_CENTER and 6 picks CENTER_CROP.
        final int[] scaleTypes = {
                ImageView.ScaleType.MATRIX.ordinal(),
                ImageView.ScaleType.FIT_XY.ordinal(),
                ImageView.ScaleType.FIT_START.ordinal(),
                ImageView.ScaleType.FIT_CENTER.ordinal(),
                ImageView.ScaleType.FIT_END.ordinal(),
                ImageView.ScaleType.CENTER.ordinal(),
                ImageView.ScaleType.CENTER_CROP.ordinal(),
                ImageView.ScaleType.CENTER_INSIDE.ordinal(),
        };


        // Attaches the inflated children to this frame, so the lookups below find them inside this
        // holder.
        LayoutInflater.from(this.context).inflate(R.layout.image_holder, this, true);

        setMeasureAllChildren(true);

        requestLayout();

        imageView = (ImageView)findViewById(R.id.image_holder_display);
        waitCanvas = findViewById(R.id.image_holder_wait_canvas);
        progressBar = (ProgressBar)findViewById(R.id.image_holder_wait_progress);

        // docImageView stays null unless the layout's display view is a DocPageImageView. The
        // touch attributes below and getDocImageView depend on this.
        if (imageView instanceof DocPageImageView) {
            docImageView = (DocPageImageView)imageView;
        }

        TypedArray ta = this.context.obtainStyledAttributes(attrs, CameraStyleables.DocPageImageHolder, defStyle, defStyleRes);

        // adjustViewBounds
        if (ta.hasValue(0)) {
            // The image view's current value is only a fallback, since hasValue already confirmed
            // the attribute is set.
            boolean adjust = ta.getBoolean(0, imageView.getAdjustViewBounds());
            imageView.setAdjustViewBounds(adjust);
        }

        // cropToPadding
        if (ta.hasValue(1)) {
            boolean crop = ta.getBoolean(1, imageView.getCropToPadding());
            imageView.setCropToPadding(crop);
        }

        // scaleType
        if (ta.hasValue(4)) {
            int type = ta.getInt(4, -1);
            // A negative value leaves the scale type as inflated.
            if (type >= 0) {
                imageView.setScaleType(ImageView.ScaleType.values()[scaleTypes[type]]);
            }
        }

        // src
        if (ta.hasValue(5)) {
            Drawable drawable = ta.getDrawable(5);
            imageView.setImageDrawable(drawable);
        }

        if (docImageView != null) {
            // enableTouchScroll
            if (ta.hasValue(2)) {
                boolean enable = ta.getBoolean(2, docImageView.getEnableTouchScroll());
                docImageView.setEnableTouchScroll(enable);
            }

            // enableTouchSwipe
            if (ta.hasValue(3)) {
                boolean enable = ta.getBoolean(3, docImageView.getEnableTouchSwipe());
                docImageView.setEnableTouchSwipe(enable);
            }
        }

        ta.recycle();

        // Focus and background move to the inner image view. The holder's own background is
        // cleared so only the image view draws it.
        boolean isFocusable = isFocusable();
        imageView.setFocusable(isFocusable);
        Drawable background = getBackground();
        setBackground(null);
        imageView.setBackground(background);
        // waitMode starts false, so the overlay begins hidden.
        updateWaitVisibility();
    }

    private void updateWaitVisibility() {
        // INVISIBLE rather than GONE keeps the overlay laid out. With measure-all-children on, the
        // frame sizes itself against hidden children too.
        progressBar.setVisibility(waitMode? VISIBLE: INVISIBLE);
        waitCanvas.setVisibility(waitMode? VISIBLE: INVISIBLE);
        requestLayout();
    }

    public void setWaitMode(boolean wait) {
        if (wait != waitMode) {
            waitMode = wait;
            updateWaitVisibility();
        }
    }

    public boolean getWaitMode() {
        return waitMode;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public DocPageImageView getDocImageView() {
        // Returns null unless the display view is a DocPageImageView; see the check in init.
        return docImageView;
    }
}
