/*
 * Keeps three matrices in step. updateTransform rebuilds the turn, the fit-and-zoom matrix and
 * their product whenever the base matrix, zoom, image size or view size changes, hands the product
 * to ImageView, and calls onImageChanged. ImageTransform reads the same matrices to convert points
 * for overlays and taps, and zoomAt and alignImagePoint use it to hold a focus point still by
 * scrolling. onTouchEvent runs a long-press timer and an optional drag mode in front of the
 * superclass's gesture handling.
 */
package com.alvizo.sharpscan.widget.imageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * Shows the image turned by a base matrix (its EXIF orientation), fitted into the view and zoomed
 * from there; a zoomed image scrolls. Image coordinates are those of the stored pixels (the
 * drawable), view coordinates are the view's content (scrolled) coordinates. It also turns touches
 * into the long press, drag and touch-up hooks that object selection needs.
 */
public class ZoomableImageView extends ScrollImageView {
    /**
     * The zoom zoomAt uses when it is given a scale of 0 or less.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;
    /**
     * Upper clamp for zoom; the lower clamp is 1, the fitted size.
     */
    private static final float MAX_ZOOM = 8f;

    /** Stored pixels to the turned image, whose bounds start at (0, 0). */
    private final Matrix baseMatrix = new Matrix();
    /** The turned image to the view: fitted, then zoomed. */
    private final Matrix viewMatrix = new Matrix();
    /** Stored pixels to the view: the turn, then viewMatrix. */
    private final Matrix imageMatrix = new Matrix();
    private final RectF imageBounds = new RectF();
    /**
     * 1 means fitted; zoomAt keeps it within 1 to MAX_ZOOM.
     */
    private float zoom = 1;
    /**
     * The posted long-press callback, null when none is pending, it has run, or it was dropped.
     */
    private Runnable longPress;
    private PointF downPoint;
    /**
     * Null while no drag is running; otherwise the point the next onScrolled delta is measured
     * from.
     */
    private PointF dragPoint;
    private float dragSlop;

    /**
     * The mapping between image and view coordinates.
     */
    public class ImageTransform {
        public boolean isValid() {
            // False before an image is set, before layout gives the view a size, or when the image
            // has no area, because viewMatrix is then only the identity.
            return hasImage() && getWidth() > 0 && getHeight() > 0 && !imageBounds.isEmpty();
        }

        public PointF toView(float x, float y) {
            final float[] point = {x, y};
            // Stored pixels go through the turn and then the fit and zoom, giving content
            // (scrolled) coordinates.
            imageMatrix.mapPoints(point);
            return new PointF(point[0], point[1]);
        }

        public PointF toImage(float x, float y) {
            final Matrix inverse = new Matrix();
            // If imageMatrix can't be inverted, invert returns false and leaves the new identity
            // matrix, so the point comes back unchanged.
            imageMatrix.invert(inverse);
            final float[] point = {x, y};
            inverse.mapPoints(point);
            return new PointF(point[0], point[1]);
        }

        /** Where the image is shown, in view coordinates. */
        public RectF getVisibleRect() {
            final RectF rect = new RectF(imageBounds);
            // imageBounds is already turned and placed at the origin, so only viewMatrix applies;
            // the result includes the centring offset.
            viewMatrix.mapRect(rect);
            return rect;
        }
    }

    protected final ImageTransform imageTransform = new ImageTransform();

    public ZoomableImageView(Context context) {
        super(context);
        // ImageView applies setImageMatrix only with the MATRIX scale type, so each constructor
        // sets it.
        setScaleType(ScaleType.MATRIX);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Sets the turn of the stored pixels, for example ExifOrientation.orientationMatrix.
     */
    public void setBaseMatrix(Matrix matrix) {
        // Matrix.set copies the values, so later changes to the caller's matrix have no effect
        // until this is called again.
        baseMatrix.set(matrix);
        updateTransform();
    }

    public boolean isFitToScreen() {
        // An exact comparison works because zoomAt clamps with Math.max(1, ...), so zooming all
        // the way out stores exactly 1.
        return zoom == 1;
    }

    public void fitToScreen() {
        zoom = 1;
        // The scroll is reset along with the zoom, so the refitted image is not left scrolled past
        // its new size.
        scrollTo(0, 0);
        updateTransform();
    }

    /**
     * Back to the whole image fitted into the view.
     */
    public void reset() {
        fitToScreen();
    }

    /**
     * Zooms to scale times the fitted size (0 for the double-tap zoom), keeping the image point
     * under focus (view coordinates, unscrolled) where it is.
     */
    public void zoomAt(float scale, PointF focus) {
        // Read before the zoom changes, so it is the image point under the focus at the old scale.
        final PointF imagePoint = viewToImage(focus);
        // Example: scale 0 gives 2.5, scale 10 gives 8, scale 0.5 gives 1; a negative scale also
        // takes the double-tap zoom.
        zoom = Math.max(1, Math.min(MAX_ZOOM, scale > 0 ? scale : DOUBLE_TAP_ZOOM));
        updateTransform();
        alignImagePoint(imagePoint, focus);
    }

    public PointF viewToImage(PointF viewPoint) {
        // Shifting by the scroll turns an on-screen point into content coordinates, which is what
        // imageMatrix maps to.
        return imageTransform.toImage(viewPoint.x + getScrollX(), viewPoint.y + getScrollY());
    }

    /**
     * Scrolls so that the image point shows at the view point (unscrolled).
     */
    public void alignImagePoint(PointF imagePoint, PointF viewPoint) {
        final PointF shown = imageTransform.toView(imagePoint.x, imagePoint.y);
        final RectF visible = imageTransform.getVisibleRect();
        // The scroll puts the shown point at viewPoint, kept between 0 and the amount by which the
        // shown image exceeds the view. Example: a shown width of 2000 in a view 1000 wide, with
        // shown.x 1500 and viewPoint.x 300, asks for 1200 and gets 1000; an image narrower than
        // the view gives a negative maximum, so its scroll is 0.
        scrollTo(Math.round(clamp(shown.x - viewPoint.x, visible.width() - getWidth())),
                Math.round(clamp(shown.y - viewPoint.y, visible.height() - getHeight())));
    }

    private static float clamp(float value, float max) {
        return Math.max(0, Math.min(max, value));
    }

    private void updateTransform() {
        final Drawable drawable = getDrawable();
        // viewMatrix is a final field, so it is null only while a superclass constructor is still
        // running, before this class's initializers; a call from there returns early.
        if (drawable == null || viewMatrix == null) {
            return;
        }
        // Works on a copy so that baseMatrix keeps only the turn.
        final Matrix turn = new Matrix(baseMatrix);
        imageBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        turn.mapRect(imageBounds);
        // Moves the turned image so its bounds start at (0, 0). For example, a 90 degree turn
        // about the origin sends a w by h image to x in -h to 0; this moves it back by h, leaving
        // bounds of h by w.
        turn.postTranslate(-imageBounds.left, -imageBounds.top);
        imageBounds.offsetTo(0, 0);

        viewMatrix.reset();
        // With no size yet or an empty image, viewMatrix stays identity; the next onSizeChanged
        // runs this again.
        if (getWidth() > 0 && getHeight() > 0 && !imageBounds.isEmpty()) {
            // Fit scale times zoom. Example: a 3000 by 4000 turned image in a 1080 by 1920 view
            // gives min(0.36, 0.48) = 0.36 at zoom 1, shown 1080 by 1440 and moved down by 240; at
            // zoom 2 it is 2160 by 2880, and both offsets clamp to 0.
            final float scale = zoom * Math.min(getWidth() / imageBounds.width(), getHeight() / imageBounds.height());
            viewMatrix.setScale(scale, scale);
            // Centred while smaller than the view, from the top left when larger (then it scrolls).
            viewMatrix.postTranslate(Math.max(0, (getWidth() - imageBounds.width() * scale) / 2),
                    Math.max(0, (getHeight() - imageBounds.height() * scale) / 2));
        }
        imageMatrix.set(turn);
        // postConcat applies viewMatrix after the turn, so stored pixels are turned first and then
        // fitted.
        imageMatrix.postConcat(viewMatrix);
        // Whoever set the image (Utils.setImageToFit among them) may have left another scale type.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(imageMatrix);
        onImageChanged();
    }

    @Override
    protected void onImageSizeChanged(Point size) {
        super.onImageSizeChanged(size);
        // A new drawable size changes the bounds and the fit scale.
        updateTransform();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so a resize refits at the same zoom.
        updateTransform();
    }

    /** Called whenever the image or its transform changes. */
    public void onImageChanged() {
        invalidate();
    }

    public boolean isUnselected() {
        return true;
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        onDrawOverlay(canvas);
    }

    protected void onDrawOverlay(Canvas canvas) {
    }

    @Override
    protected boolean handleSingleTap(float x, float y) {
        // The superclass handler always runs, and runs first; onTap then gets the same point, and
        // either result marks the tap as handled.
        final boolean scrollFinished = super.handleSingleTap(x, y);
        return onTap(x, y) || scrollFinished;
    }

    public boolean onTap(float x, float y) {
        return false;
    }

    @Override
    protected boolean onScaleStarted(float focusX, float focusY) {
        // A pinch starts zooming only when an image is set.
        return hasImage();
    }

    @Override
    protected boolean onScaleChanged(float scaleFactor, float focusX, float focusY) {
        // The pinch factor multiplies the current zoom, so small factors build up over a gesture;
        // zoomAt clamps the product.
        zoomAt(zoom * scaleFactor, new PointF(focusX, focusY));
        return true;
    }

    /** A press held still for the long-press time, in view coordinates. */
    protected void onLongPress(float x, float y) {
    }

    /** The finger left the view. */
    protected boolean onTouchUp() {
        return false;
    }

    /**
     * Keeps the parent from taking the touches that follow. False when there is no parent.
     */
    boolean startTouchCapture() {
        final ViewParent parent = getParent();
        if (parent == null) {
            return false;
        }
        // Until stopTouchCapture, the parent does not intercept, so an enclosing scroller can't
        // take over the gesture.
        parent.requestDisallowInterceptTouchEvent(true);
        return true;
    }

    void stopTouchCapture() {
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * From here until the finger leaves, each move of more than slop from the last reported point
     * goes to onScrolled, instead of waiting for the gesture detector's own slop.
     */
    void startDrag(float slop, PointF from) {
        dragSlop = slop;
        dragPoint = new PointF(from.x, from.y);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Each press starts a new long-press timer; the runnable reads downPoint when it
            // fires.
            downPoint = new PointF(event.getX(), event.getY());
            longPress = new Runnable() {
                @Override
                public void run() {
                    // Cleared first, so later moves and the touch-up find no pending press.
                    longPress = null;
                    onLongPress(downPoint.x, downPoint.y);
                }
            };
            postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
        } else if (action == MotionEvent.ACTION_MOVE && longPress != null
                && Math.hypot(event.getX() - downPoint.x, event.getY() - downPoint.y) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            // A move farther than the platform touch slop from the press point means the press is
            // not a long one, so its timer is removed.
            dropLongPress();
        }
        // In drag mode, moves skip the superclass entirely and are always consumed.
        if (dragPoint != null && action == MotionEvent.ACTION_MOVE) {
            if (Math.hypot(event.getX() - dragPoint.x, event.getY() - dragPoint.y) > dragSlop) {
                // The delta is the last point minus the new one. Example with slop 8 from (100,
                // 100): a move to (105, 104) is about 6.4 away and is ignored; a move to (110,
                // 100) reports (-10, 0), and (110, 100) becomes the new point.
                onScrolled(dragPoint.x - event.getX(), dragPoint.y - event.getY());
                dragPoint.set(event.getX(), event.getY());
            }
            return true;
        }
        final boolean handled;
        if (dragPoint != null && action == MotionEvent.ACTION_UP) {
            // The detectors saw no move of the drag: for them it is cancelled, not a tap.
            final MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            handled = super.onTouchEvent(cancel);
            cancel.recycle();
        } else {
            handled = super.onTouchEvent(event);
        }
        // Both ending actions drop the timer and the drag and tell the subclass, after the
        // superclass has seen the event.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dropLongPress();
            dragPoint = null;
            onTouchUp();
        }
        return handled;
    }

    private void dropLongPress() {
        if (longPress != null) {
            removeCallbacks(longPress);
            longPress = null;
        }
    }
}
