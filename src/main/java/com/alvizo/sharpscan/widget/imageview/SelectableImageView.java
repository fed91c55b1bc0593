package com.alvizo.sharpscan.widget.imageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

/**
 * A view that supports object selection
 */

@SuppressWarnings("unused")
public class SelectableImageView extends ZoomableImageView {
    // Indicate a selected object (Null if not selected);
    private Object selected;
    private boolean dragStarted;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SelectableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.init();
    }

    public SelectableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    public SelectableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public SelectableImageView(Context context) {
        super(context);
        this.init();
    }

    private void init() {
    };

    @Override
    public boolean canTouchScroll(){
        // While something is selected, finger movement drags the selection instead of scrolling
        // the content.
        if( this.hasSelection() ) {
            return false;
        }
        return super.canTouchScroll();
    }

//region Mapper

    // Calls back from selectable to provide calculate image coordinates in view
    private final ImageMapper mapper = new ImageMapper() {
        @Override
        public boolean isReady() {
            return SelectableImageView.this.imageTransform.isValid();
        }

        @Override
        public PointF mapToView(float x, float y) {
            return SelectableImageView.this.imageTransform.toView(x, y);
        }

        @Override
        public PointF mapToImage(float x, float y) {
            return SelectableImageView.this.imageTransform.toImage(x, y);
        }

        @Override
        public RectF getVisibleBounds() {
            return SelectableImageView.this.imageTransform.getVisibleRect();
        }
    };
//endregion

//region Selectable support

    private static final Selectable EMPTY_SELECTABLE = new Selectable() {
        @Override
        public Object hitTest(final PointF pos) {
            return null;
        }

        @Override
        public void draw(final Canvas canvas) {
        }

        @Override
        public void setCoordinates(final ImageMapper coordinates) {
        }

        @Override
        public void update(final Object selected) {
        }

        @Override
        public boolean move(final Object selected, final PointF delta) {
            return false;
        }

        @Override
        public void release(final Object selected) {
        }
    };

    public interface Selectable {
        /**
         * Called to make a decision about possible object selection
         *
         * @param pos Touched point
         * @return Returns appropriate selected object or {@code null} if point out of selectable area
         */
        Object hitTest(final PointF pos);

        /**
         * Default methods to proceed
         *
         * @param canvas Host view canvas
         */
        void draw(final Canvas canvas);

        /**
         * Called when view ready to use (can start calculate with image)
         *
         * @param coordinates
         */
        void setCoordinates(final ImageMapper coordinates);

        /**
         * Called to update existence objects.
         * Notice that proceeded object was previously passed to
         *
         * @param model Existence model or {@code null} if nothing to update
         * @see #hitTest(PointF) and {@link #move(Object, PointF)} and {@link #release(Object)}
         */
        void update(final Object model);

        /**
         * Called while object is moving
         *
         * @param model Object to move  (may be null)
         * @param delta Offset to move
         * @return True if object may be accepted or {@code false} to discard. New object will call {@link #hitTest(PointF)}
         */
        boolean move(final Object model, final PointF delta);

        /**
         * Called after all actions (move and release) with result
         *
         * @param model Object to information proceeded
         */
        void release(final Object model);
    }
    private Selectable selectable = EMPTY_SELECTABLE;

    /**
     * Install selectable provider
     * @param selectable New selectable provider (may be null to remove)
     */
    public void setSelectable(final Selectable selectable) {
        // The old token is dropped, since it belongs to the previous provider.
        this.selected = null;
        if( null == selectable ) {
            this.selectable = EMPTY_SELECTABLE;
        }
        else {
            this.selectable = selectable;
        }
        // Every provider receives the mapper, including the empty one.
        this.selectable.setCoordinates(mapper);
        this.invalidate();
    }

    public Selectable getSelectable() {
        return this.selectable;
    }

    @Override
    public boolean isUnselected() {
        return !this.hasSelection();
    }

//endregion


    private boolean dragSelectEnabled = true;

    protected boolean hasSelection() {
        return (null != this.selected);
    }

    protected boolean selectAt(final PointF pos) {
        final float scrollX = this.getScrollX();
        final float scrollY = this.getScrollY();
        // hitTest works in content coordinates (view position plus scroll). The aligned position
        // is converted back to view coordinates. For example, scroll (0,300) and a touch at
        // (50,40) test at (50,340).
        final PointF scrollTrPos = new PointF(pos.x+scrollX, pos.y + scrollY);
        selected = this.selectable.hitTest(scrollTrPos);
        if (null != selected) {
            pos.x = scrollTrPos.x - scrollX;
            pos.y = scrollTrPos.y - scrollY;
        }
        this.invalidate();
        return (null != selected);
    }

    protected void moveSelected(final PointF delta) {
        if( null != this.selected ) {
            // A false from move drops the selection through deselect, which also calls release.
            if( !this.selectable.move( this.selected, delta) ) {
                // remove token
                this.deselect();
            }
            this.invalidate();
        }
    }

    protected boolean deselect() {
        final boolean ret = (null != this.selected);
        // release is called even with no selection, passing null.
        this.selectable.release( this.selected);
        this.selected = null;
        this.invalidate();
        return ret;
    }

    @Override
    protected boolean onTouchDown(final float x, final float y) {
        // super stops any fling; the return value tells whether drag-select may start.
        super.onTouchDown(x, y); // still movable in drag-select at the same time
        return this.dragSelectEnabled;
    }

    @Override
    protected void onLongPress(final float x, final float y) {
        super.onLongPress(x, y);
        this.beginSelection(x, y);
    }

    @Override
    protected boolean onTouchUp() {
        super.onTouchUp();
        return this.endSelection();
    }

    @Override
    public boolean onTap(final float x, final float y) {
        // A tap during a drag ends the drag instead of acting as a plain tap.
        if( this.dragStarted ){
            return this.endSelection();
        }
        else {
            return super.onTap(x, y);
        }
    }

    @Override
    public void onImageChanged() {
        super.onImageChanged();
        // Re-runs update with the current token so the provider rebuilds for the new transform.
        this.selectable.update(this.selected);
    }

    @Override
    protected void onDrawOverlay(final Canvas canvas) {
        super.onDrawOverlay(canvas);
        this.selectable.draw(canvas);
    }

    protected void beginSelection(final float x, final float y) {
        if (this.dragSelectEnabled) {
            final PointF downPoint = new PointF(x, y);
            selectAt(downPoint);
            // A drag starts only when touch capture is granted and the hit found something.
            if( this.hasSelection() && this.startTouchCapture()){
                // prevent scroll while drag & drop is goes
                dragStarted = true;
                // Selected and activate move to prevent non-reaction coordinates
                this.startDrag(0.0f, downPoint);
            }
        }
    }

    protected boolean endSelection() {
        // deselect
        final boolean ret = (null != selected);
        if (this.dragSelectEnabled) {
            this.deselect();
        }
        // Touch capture is released only if beginSelection took it.
        if (dragStarted){
            this.stopTouchCapture();
            dragStarted = false;
        }
        return ret;
    }

    @Override
    protected void onScrolled(final float offsetX, final float offsetY) {
        super.onScrolled(offsetX, offsetY);
        if(this.dragSelectEnabled) {
            // The offsets are scroll amounts that the parent passes to scrollBy, so they are
            // negated to get the touch movement in view coordinates.
            final PointF delta = new PointF(-offsetX, -offsetY);
            this.moveSelected(delta);
        }
    }
}
