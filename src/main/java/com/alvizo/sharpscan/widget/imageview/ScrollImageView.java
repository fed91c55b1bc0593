package com.alvizo.sharpscan.widget.imageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.OverScroller;

import com.alvizo.sharpscan.util.Utils;

/**
 * A view that supports scrolling
 */
public class ScrollImageView extends GestureImageView {
    private OverScroller scroller;

    private boolean touchScrollEnabled = true;
    private boolean pendingFinalScroll;

    public ScrollImageView(Context context) {
        super(context);
        this.initDetectors();
    }

    public ScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initDetectors();
    }

    public ScrollImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initDetectors();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScrollImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initDetectors();
    }

    private void initDetectors() {
        // Scroller
        this.scroller = new OverScroller(getContext());
        // Default setting
        this.setHorizontalScrollBarEnabled(touchScrollEnabled);
        this.setVerticalScrollBarEnabled(touchScrollEnabled);
    }

//region Scroll enable
    public void setEnableTouchScroll(final boolean enable) {
        // Scrollbar visibility follows the flag and changes only when the flag actually changes.
        if( enable != this.touchScrollEnabled ) {
            this.touchScrollEnabled = enable;
            this.setHorizontalScrollBarEnabled(this.touchScrollEnabled);
            this.setVerticalScrollBarEnabled(this.touchScrollEnabled);
        }
    }

    public boolean getEnableTouchScroll() {
        return this.touchScrollEnabled;
    }

    public boolean canTouchScroll() {
        return this.touchScrollEnabled && this.hasImage();
    }
//endregion

//region Scroll Bounds
    private Rect scrollBounds; // to custom limits scrolling

    public void setScrollBounds(final Rect scrollBounds) {
        this.scrollBounds = scrollBounds;
    }

    /**
     * Default limits are the content range minus the view size: content 1500 wide in a 1000 view
     * gives right = 500. A custom Rect is returned as-is, not copied.
     */
    protected Rect getScrollLimits() {
        return (scrollBounds == null)
                ? new Rect(0, 0, computeHorizontalScrollRange() - getWidth(), computeVerticalScrollRange() - getHeight())
                : scrollBounds;
    }

    protected boolean isScrollable() {
        return this.canTouchScroll() &&
                (this.computeHorizontalScrollRange() > this.getWidth() || this.computeVerticalScrollRange() > this.getHeight());
    }
//endregion

//region Gesture detectors

    @Override
    protected boolean onTouchDown(final float x, final float y) {
        // Stop fling by first touch
        this.stopFling();
        return true;
    }

    @Override
    protected void onScrolled(final float offsetX, final float offsetY) {
        if( this.canTouchScroll() ){
            // Offsets are rounded to whole pixels. Scrolling needs touch scroll enabled and an
            // image.
            this.scrollByClamped(Math.round(offsetX), Math.round(offsetY), true);
        }
    }

    @Override
    protected boolean onFlingGesture(final float velocityX, final float velocityY) {
        if( this.isScrollable() ){
            this.fling(velocityX, velocityY);
            return true;
        }
        return false;
    }

//endregion

//region Scroll/Fling helper
    protected void scrollToPoint(final int tx, final int ty, final boolean animate) {
        if( null != this.scroller && this.canTouchScroll() ) {
            if (animate) {
                // Scroll to the exact target once the animation ends
                pendingFinalScroll = true;
                this.scrollByClamped(tx - this.getScrollX(), ty - this.getScrollY(), animate);
            } else {
                this.scroller.abortAnimation();
                this.scrollTo(tx, ty);
            }
        }
        else {
            this.scrollTo(tx, ty);
        }
    }

    protected void scrollByClamped(final int dx, final int dy, final boolean animate) {
        if( null != this.scroller && this.canTouchScroll()) {
            if (animate) {
                // Stop previous fling
                this.scroller.forceFinished(true);

                final int currX = this.getScrollX();
                final int currY = this.getScrollY();
                // The delta is clamped to the limits. Any cut-off part is reported as an edge hit
                // so the scroller can show overscroll. For example, currX 480, right 500, dx 50
                // gives 20, with 30 reported as overscroll.
                final Point gotDelta = this.clampScrollDelta(currX, currY, dx, dy);
                if( gotDelta.x != dx ) {
                    this.scroller.notifyHorizontalEdgeReached(currX, currX+gotDelta.x, Math.abs(gotDelta.x-dx));
                }
                if( gotDelta.y != dy ) {
                    this.scroller.notifyVerticalEdgeReached(currY, currY+gotDelta.y, Math.abs(gotDelta.y-dy));
                }
                // Zero duration makes the scroller reach the target on the next
                // computeScrollOffset.
                this.scroller.startScroll(currX, currY, gotDelta.x, gotDelta.y, 0);
                this.postInvalidateOnAnimation();
            } else {
                this.scroller.abortAnimation();
                this.scrollBy(dx, dy);
            }
        }
        else {
            this.scrollBy(dx, dy);
        }
    }

    protected void stopFling() {
        // Stop previous fling
        if( null != this.scroller ) {
            this.scroller.forceFinished(true);
            this.postInvalidateOnAnimation();
        }
    }

    protected void fling(final float velocityX, final float velocityY) {
        if( null != this.scroller ) {
            // Stop previous
            this.scroller.forceFinished(true);
            final Rect bounds = this.getScrollLimits();
            // Velocities are negated because content scrolls opposite to the finger's motion. The
            // fling stays inside the scroll limits.
            this.scroller.fling(this.getScrollX(), this.getScrollY(),
                    -Math.round(velocityX), -Math.round(velocityY),
                    bounds.left, bounds.right, bounds.top, bounds.bottom);
            this.postInvalidateOnAnimation();
        }
    }

    /**
     * Validation to avoid offset scroll out of bounds
     * @param currX
     * @param currY
     * @param dx
     * @param dy
     * @return Returns a modified delta point
     */
    protected Point clampScrollDelta(final int currX, final int currY, final int dx, final int dy) {
        final Rect bounds = this.getScrollLimits();
        // Calc clamped scroll to bounds
        final int clampedCurrX = Utils.clampInt(bounds.left, bounds.right, currX + dx);
        final int clampedCurrY = Utils.clampInt(bounds.top, bounds.bottom, currY + dy);
        // The result is the part of the delta that fits: currX 10, dx -30, left 0 gives -10.
        return new Point(clampedCurrX-currX, clampedCurrY-currY);
    }


//endregion

//region Scrollable implementation
    /**
     * Scroll to a specific location (x,y) changing the scroll position.
     * @param x The position where to scroll
     * @param y The position where to scroll
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        this.pendingFinalScroll = false; // Just in case
    }

    /**
     * Called by a parent to request that a child update its values for mScrollX
     * and mScrollY if necessary. This will typically be done if the child is
     * animating a scroll.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (null != scroller && this.canTouchScroll()) {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
            }
            else {
                // Scroll is finished
                if (pendingFinalScroll) {
                    // Normally scroll or fling has finished. Make sure scroll is final
                    scrollTo(scroller.getFinalX(), scroller.getFinalY());
                } else {
                    final Rect bounds = this.getScrollLimits();
                    // Not animating: springBack pulls an over-scrolled position back inside the
                    // limits, and does nothing when already inside them.
                    scroller.springBack(this.getScrollX(), this.getScrollY(),
                            bounds.left, bounds.right, bounds.top, bounds.bottom);
                }
            }
        }
    }

    /**
     * View must return the scroll range (width) of its content.
     *
     * @return Scrollable range (horisontal)
     */
    @Override
    protected int computeHorizontalScrollRange() {
        if ( !this.canTouchScroll() ) {
            return super.computeHorizontalScrollRange();
        }

        if (null != this.scrollBounds) {
            return this.scrollBounds.width();
        }
        else if (this.getScaleType() == ScaleType.MATRIX) {
            final Matrix current = this.getImageMatrix();
            final RectF imgArea = new RectF(this.getDrawable().getBounds());
            current.mapRect(imgArea);
            return Math.round(imgArea.width());
        } else {
            return this.getDrawable().getBounds().width();
        }
    }

    /**
     * View must return the vertical scroll range.
     */
    @Override
    protected int computeVerticalScrollRange() {
        if ( !this.canTouchScroll() ) {
            return super.computeVerticalScrollRange();
        }

        if (null != this.scrollBounds) {
            return this.scrollBounds.height();
        }
        else if (getScaleType() == ScaleType.MATRIX) {
            final Matrix current = this.getImageMatrix();
            final RectF imgArea = new RectF(this.getDrawable().getBounds());
            current.mapRect(imgArea);
            return Math.round(imgArea.height());
        } else {
            return this.getDrawable().getBounds().height();
        }
    }

    /**
     * The scroll offset is the X or Y pixel offset to the top of the content that is scrolled
     */
    @Override
    protected int computeHorizontalScrollOffset() {
        if ( this.canTouchScroll() && null != this.scrollBounds) {
            // The offset is measured from the custom bounds' left edge, so scrollbars start at 0.
            return this.getScrollX() - this.scrollBounds.left;
        }
        else {
            return super.computeHorizontalScrollOffset();
        }
    }

    /** @see #computeHorizontalScrollOffset() */
    @Override
    protected int computeVerticalScrollOffset() {
        if ( this.canTouchScroll() && null != scrollBounds) {
            return this.getScrollY() - this.scrollBounds.top;
        }
        else {
            return super.computeVerticalScrollOffset();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        this.isScrollable();
        return handled;
    }
//endregion
}
