/*
 * Turns raw touches on an image view into tap, double-tap, drag, scroll, fling and pinch-scale
 * callbacks. onTouchEvent feeds each event to a ScaleGestureDetector first, and to the
 * GestureDetector only while no pinch is in progress, so taps and scrolls are not reported
 * mid-pinch. Taps, double taps and drag start/end are fanned out to the registered TouchListeners.
 * Scroll, fling, scale and overlay drawing go to empty protected hooks that subclasses override.
 * The scrolled flag, set on each scroll step, makes onScrollFinished run once per scroll, from
 * whichever of tap-up or finger-lift handling sees it first.
 */
package com.alvizo.sharpscan.widget.imageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.alvizo.sharpscan.widget.DragGestureListener;

import java.util.ArrayList;

public class GestureImageView extends AsyncLoadImageView {
    /**
     * Handlers receive this view as src; tap points are in view coordinates, as reported by the
     * MotionEvent.
     */
    public interface TouchListener {
        // Each handler returns true if it processed the event
        boolean onDragStart(ImageView src);

        boolean onDragEnd(ImageView src);

        boolean onSingleTap(ImageView src, PointF pt);

        boolean onDoubleTap(ImageView src, PointF pt);
     }

    /**
     * Listeners are never removed, and adding the same one twice makes it run twice per event.
     */
    private final ArrayList<TouchListener> listeners = new ArrayList<>();
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Adapts GestureDetector callbacks onto this view's hooks and listener dispatch; it also
     * receives double-tap callbacks because SimpleOnGestureListener implements the double-tap
     * interface.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return onTouchDown(e.getX(), e.getY());
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
            GestureImageView.this.onShowPressed(e.getX(), e.getY());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return handleSingleTap(e.getX(), e.getY());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // When swiping is enabled, the fling is offered to the drag listener first; if it
            // consumes the fling, onFlingGesture is not called.
            if (enableTouchSwipe && dragListener.onFling(e1, e2, velocityX, velocityY))
                return true;
            return onFlingGesture(velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Scrolling always counts as handled, and the flag stays set until onScrollFinished is
            // called.
            onScrolled(distanceX, distanceY);
            scrolled = true;
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return dispatchDoubleTap(e.getX(), e.getY());
        }

        // The detector sends this only once it is clear no second tap follows, so listeners never
        // see both a single and a double tap for the same taps.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return dispatchSingleTap(e.getX(), e.getY());
        }
    };

    boolean enableTouchSwipe;
    private boolean scrolled;

    /**
     * Only fling events reach this listener here; its drag start and end notifications go to every
     * TouchListener.
     */
    private final GestureDetector.OnGestureListener dragListener = new DragGestureListener()
    {
        @Override
        public boolean onDragStart()
        {
            return dispatchDragStart();
        }

        @Override
        public boolean onDragEnd()
        {
            return dispatchDragEnd();
        }
    };

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return onScaleStarted(detector.getFocusX(), detector.getFocusY());
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Outside an active scale the event is accepted without calling the hook. The hook's
            // return value tells the detector whether to restart the factor from this event:
            // returning false makes the next factor relative to the last accepted event.
            if (detector.isInProgress())
                return GestureImageView.this.onScaleChanged(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            else
                return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            onScaleFinished(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        }
    };

    public GestureImageView(Context context) {
        super(context);
        initDetectors();
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors();
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDetectors();
    }

    @TargetApi(21)
    public GestureImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDetectors();
    }

    /**
     * Called by every constructor, so both detectors always exist before the first touch arrives.
     */
    private void initDetectors()
    {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        // With long press disabled, a finger held still and then moved still produces scroll
        // events instead of being swallowed by a long press.
        gestureDetector.setIsLongpressEnabled(false);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
    }

    public void addListener(final TouchListener listener)
    {
        listeners.add(listener);
    }

    public void setEnableTouchSwipe(boolean enabled)
    {
        enableTouchSwipe = enabled;
    }

    public boolean getEnableTouchSwipe()
    {
        return enableTouchSwipe;
    }

    /**
     * Ignores the coordinates: a tap-up right after a scroll only ends that scroll, otherwise it
     * returns false and the tap is left for onSingleTapConfirmed.
     */
    protected boolean handleSingleTap(float x, float y) {
        if (scrolled) {
            scrolled = false;
            return onScrollFinished();
        }
        else
            return false;
    }

    /**
     * Every listener is called even after one has returned true; the result is true if any did,
     * e.g. listeners returning false then true give true.
     */
    public boolean dispatchSingleTap(float x, float y) {
        PointF tap = new PointF(x, y);
        boolean processed = false;
        for (TouchListener listener : listeners)
            if (listener.onSingleTap(this, tap))
                processed = true;
        return processed;
    }

    public boolean dispatchDoubleTap(float x, float y)
    {
        PointF tap = new PointF(x, y);
        boolean processed = false;
        for (TouchListener listener : listeners)
            if (listener.onDoubleTap(this, tap))
                processed = true;
        return processed;
    }

    public boolean dispatchDragStart()
    {
        boolean processed = false;
        for (TouchListener listener : listeners)
            if (listener.onDragStart(this))
                processed = true;
        return processed;
    }

    public boolean dispatchDragEnd()
    {
        boolean processed = false;
        for (TouchListener listener : listeners)
            if (listener.onDragEnd(this))
                processed = true;
        return processed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, the event is left unconsumed and neither detector sees it.
        if (isTouchDisabled())
            return false;

        // Pass touch to GestureDetector
        scaleDetector.onTouchEvent(event);
        // During a pinch the gesture detector gets no events, so finger movement is not also
        // treated as a scroll.
        if (!scaleDetector.isInProgress())
            gestureDetector.onTouchEvent(event);
        // Finish a scroll when the finger is lifted
        if ( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && scrolled) {
            onScrollFinished();
            scrolled = false;
        }
        // Always consuming the event keeps the following move and up events of the gesture coming
        // to this view.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Custom onDraw can be done by overriding drawOverlay() of subclass
        drawOverlay(canvas);
    }

    protected void drawOverlay(Canvas canvas) {
        // Override this for draw(ImageView) overlay
    }

    /**
     * The GestureDetector's result from onDown is ignored by onTouchEvent, so this return value
     * does not decide whether the gesture continues.
     */
    protected boolean onTouchDown(float x, float y) {
        // Override this
        return false;
    }

    /**
     * Default true lets each scale factor be measured from the previous event.
     */
    protected boolean onScaleChanged(float scaleFactor, float focusX, float focusY) {
        // Override this
        return true;
    }

    /**
     * Returning false, the default, makes the scale detector ignore the pinch, so onScaleChanged
     * and onScaleFinished are never called and the gesture detector keeps receiving events.
     */
    protected boolean onScaleStarted(float focusX, float focusY)
    {
        // Override this
        return false;
    }

    protected void onScaleFinished(float scaleFactor, float focusX, float focusY) {
        // Override this
    }

    protected void onScrolled(float distanceX, float distanceY) {
        // Override this
    }

    protected boolean onScrollFinished() {
        // Override this
        return false;
    }

    protected boolean onFlingGesture(float velocityX, float velocityY) {
        return false;
    }

    /**
     * When a subclass returns true, onTouchEvent drops every touch event.
     */
    protected boolean isTouchDisabled() {
        return false;
    }
    protected void onShowPressed(float x, float y) {}
}
