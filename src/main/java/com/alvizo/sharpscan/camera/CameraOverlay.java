/*
 * Draws a stroked outline of detected document corners over a camera preview, and tints it on
 * demand. Corner points arrive through setDocumentCorners and are fed into a CutoutAverageF
 * wrapped by the inner CornerTracker; onDraw then strokes the tracker's averaged points. While
 * detecting, the tracker re-posts itself every TRACKER_REFRESH_TIMEOUT ms, so the outline keeps
 * refreshing between corner updates. Nothing is drawn until setAverage supplies an averager, and
 * the outline shows only while detecting is true.
 */
package com.alvizo.sharpscan.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.alvizo.imagesdk.CutoutAverageF;
import com.alvizo.sharpscan.app.pro.R;

/**
 * An overlay for a camera preview
 */
public class CameraOverlay extends View implements OverlayCallback {

    /**
     * Shared by all drawing. readAttributes sets its stroke style once, and onDraw changes only
     * its color and alpha.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CornerTracker tracker;

    private float strokeWidth = 5;

    private int normalColor = Color.WHITE;
    private int dimColor = Color.GRAY;
    private int highlightColor = Color.BLUE;

    /**
     * Gates both drawing and the tracker's self-reposting refresh loop.
     */
    private boolean detecting;
    private boolean highlighted;

    public CameraOverlay(Context context) {
        super(context);
        readAttributes(null, 0, 0);
    }

    public CameraOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0, 0);
    }

    public CameraOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public CameraOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(tracker != null) {
            // setColor also sets alpha from the chosen color. The tracker may then override that
            // alpha with the averager's fullness, scaled from this color's alpha.
            final int color = highlighted ? highlightColor : normalColor;
            paint.setColor(color);
            tracker.draw(canvas, paint, Color.alpha(color));
        }
    }

    @Override
    public void setDetecting(boolean isDetecting) {
        // Only a real change acts, so repeated calls neither reset the averager nor redraw. The
        // averager is reset only when detection turns on, so a new session does not average in
        // corners from the last one.
        if(detecting != isDetecting) {
            detecting = isDetecting;
            if(detecting && tracker != null)
                tracker.reset();
            invalidate();
        }
    }

    public void highlight(boolean isHighlight, int duration) {
        // A pending timed reset is cancelled first, so an earlier highlight's timer cannot clear
        // this one early. If isHighlight is false, or duration is 0 or less, no timer is set; a
        // true highlight then stays until the next call.
        removeCallbacks(resetHighlight);
        highlighted = isHighlight;
        invalidate();
        if(highlighted && duration > 0)
            postDelayed(resetHighlight, duration);
    }

    @Override
    public void setDocumentCorners(PointF[] corners) {
        // Corner updates are ignored until setAverage supplies an averager.
        if(tracker != null)
            tracker.update(corners, detecting);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Attributes missing from the style keep the field defaults above. The TypedArray is
        // recycled once its values are read.
        final TypedArray style = getContext().obtainStyledAttributes(attrs,
                R.styleable.CameraOverlay, defStyleAttr, defStyleRes);
        strokeWidth = style.getDimension(3, strokeWidth);
        normalColor = style.getColor(2, normalColor);
        dimColor = style.getColor(1, dimColor);
        highlightColor = style.getColor(0, highlightColor);
        style.recycle();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private final Runnable resetHighlight = new Runnable() {
        @Override
        public void run() {
            highlighted = false;
            invalidate();
        }
    };

    /**
     * Delay in ms between self-posted tracker refreshes.
     */
    private static final int TRACKER_REFRESH_TIMEOUT = 50;

    private class CornerTracker implements Runnable {
        private final CutoutAverageF averager;
        private final Path path = new Path();
        private PointF[] corners;

        public CornerTracker(CutoutAverageF averager) {
            this.averager = averager;
        }

        @Override
        public void run() {
            // Runs from postDelayed. refresh(detecting) re-posts only while detecting, so the loop
            // stops by itself on the first tick after detection turns off.
            averager.duplicate();
            refresh(detecting);
        }

        void reset() {
            averager.reset(true);
        }

        private void append(PointF[] corners, boolean duplicate) {
            averager.append(corners);
            refresh(duplicate);
        }

        void refresh(boolean duplicate) {
            corners = averager.average();
            if(duplicate)
                postDelayed(this, TRACKER_REFRESH_TIMEOUT);
            invalidate();
        }

        void update(PointF[] corners, boolean duplicate) {
            // Any pending self-post is dropped first, so at most one refresh is queued. append
            // then refreshes at once and re-posts only if duplicate is true.
            removeCallbacks(this);
            append(corners, duplicate);
        }

        void draw(Canvas canvas, Paint paint, int alpha) {
            if(detecting && corners != null) {
                path.reset();
                // Traces corners 0, 1, 3, 2 and back to 0, so indices 2 and 3 are not neighbours
                // on the outline. The array needs at least four points.
                path.moveTo(corners[0].x, corners[0].y);
                path.lineTo(corners[1].x, corners[1].y);
                path.lineTo(corners[3].x, corners[3].y);
                path.lineTo(corners[2].x, corners[2].y);
                path.lineTo(corners[0].x, corners[0].y);
                path.close();
                // With a fully transparent color, the alpha stays 0 as set by setColor.
                if(alpha != 0)
                    paint.setAlpha(averager.fullness(alpha));
                canvas.drawPath(path, paint);
            }
        }

    }

    void setAverage(CutoutAverageF average) {
        // Passing null disables drawing and drops later corner updates.
        if(average != null)
            tracker = new CornerTracker(average);
        else
            tracker = null;
    }
}
