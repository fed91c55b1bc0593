package com.alvizo.sharpscan.widget.imageview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.util.ColorAttributes;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.CornerHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Crop quadrilateral overlay drawn over a SelectableImageView
 */

public class CropOverlay implements SelectableImageView.Selectable {
    private ImageMapper coordinates;
    private Context context;

    private PointF[] points;

    @Override
    public void setCoordinates(ImageMapper coordinates) {
        // Called from SelectableImageView
        this.coordinates = coordinates;
        if (this.coordinates.isReady()) {
            this.rebuildOverlay(-1);
        }
    }

    /**
     * @brief called from clients to initialize context-related resources
     * It is started method due to must be called first
     * @param context Context. Must be non-null
     */
    public void initContext(final Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context == null");
        }

        this.context = context;

        // Init touchRadius
        final int initRadius = this.context.getResources().getDimensionPixelSize(R.dimen.crop_touch_radius);
        // A non-positive dimension leaves the previous radius in place.
        if (initRadius > 0) {
            this.touchRadius = initRadius;
        }
    }

    /**
     * Implement this interface to be able to observe crop actions.
     *
     * Observer is attached via @see {@link CropOverlay#setListener(CropOverlay.CropListener)}
     */
    public interface CropListener {
        /**
         * Override this method to observe crop selection.
         *
         * @param overlay
         */
        void onSelected(CropOverlay overlay, Object selection);

        /**
         * Override this method to observe crop movements.
         *
         * @param overlay
         */
        void onMoved(CropOverlay overlay, Object selection);

        /**
         * Override this method to observe crop retained.
         *
         * @param overlay
         */
        void onReleased(CropOverlay overlay, Object selection);
    }
    
    public static class NoOpListener implements CropListener {
        @Override
        public void onSelected(CropOverlay overlay, Object selection) {}
        @Override
        public void onMoved(CropOverlay overlay, Object selection) {}
        @Override
        public void onReleased(CropOverlay overlay, Object selection) {}
    }
    private static final CropListener NO_OP_LISTENER = new NoOpListener();
    private CropListener listener = NO_OP_LISTENER;

    public void setListener(final CropListener listener) {
        if (null != listener) {
            this.listener = listener;
        }
        else {
            this.listener = NO_OP_LISTENER;
        }
    }
    /**
     * Set crop points to display
     *
     * @param points Crop points to display
     */
    public void setPoints(final PointF[] points) {
        // The array is kept by reference; release writes moved points back into it.
        this.points = points;
        if( null != this.coordinates && this.coordinates.isReady() ){
            this.rebuildOverlay(-1);
        }
    }

    private PointF[] viewPoints;
    private final RectF tmpRect = new RectF();

    /**
     * Returns the closest view point that lies strictly within allowedDist, or -1. allowedDist
     * shrinks to the best distance so far, so ties keep the lower index. viewPoints must already
     * be built by rebuildOverlay.
     */
    public int findNearestPoint(final PointF pos, double allowedDist)
    {
        int idx = -1;
        for (int ic=0; ic<this.viewPoints.length; ++ic) {
            final double dist = Math.sqrt(
                    (pos.x - viewPoints[ic].x) * (pos.x - viewPoints[ic].x) +
                    (pos.y - viewPoints[ic].y) * (pos.y - viewPoints[ic].y));
            if (dist < allowedDist)
            {
                allowedDist = dist;
                idx = ic;
            }
        }
        return idx;
    }

    Paint edgePaint, activeEdgePaint, invalidEdgePaint;
    Paint cornerPaint, invalidCornerPaint, activeCornerPaint;

    private static PointF vectorBetween(final PointF from, final PointF to)
    {
        return new PointF( to.x - from.x, to.y - from.y);
    }

    private static float crossProduct(final PointF v1, final PointF v2)
    {
        return (v1.x*v2.y - v2.x*v1.y);
    }

    /**
     * Returns false if any point lies outside bounds (edges count as inside). Otherwise it sums
     * the sign of the cross product at every vertex, and the shape is convex only when all turns
     * share one sign. This holds for either winding.
     */
    private static boolean isConvexInside(final PointF[] points_, final RectF bounds)
    {
        // First check inside or not
        for (final PointF point : points_) {
            final double x = point.x;
            if (x < bounds.left || x > bounds.right) return false;
            final double y = point.y;
            if (y < bounds.top || y > bounds.bottom) return false;
        }

        final int cnt = points_.length;
        int dir = 0;
        for (int ip=0; ip<cnt; ++ip)
        {
            // get 2 vectors
            final int id2 = (ip - 1 + cnt) % cnt;
            final int id3 = (ip + 1) % cnt;
            final PointF v12 = vectorBetween( points_[ip], points_[id2] );
            final PointF v13 = vectorBetween( points_[ip], points_[id3] );
            final float cpv = crossProduct(v12, v13);
            // The cross product is rounded before taking its sign, so a nearly collinear vertex
            // (|cpv| < 0.5) counts as 0 and breaks the required sum.
            final int scpv = Integer.signum(Math.round(cpv));
            dir += scpv;
        }

        // For example, the square (0,0),(10,0),(10,10),(0,10) gives -100 at every vertex, so dir =
        // -4 = -cnt. A bowtie mixes signs and fails.
        if( dir == cnt || dir == -cnt )
        {
            // Convex
            return true;
        }
        else
        {
            // Not convex
            return false;
        }
    }

    /**
     * Angle in degrees in [0,360), in view space where y grows downward. From (0,0), the point
     * (0,10) gives 90 and (0,-10) gives -90+360 = 270.
     */
    private final float angleBetween(final PointF vertex, final PointF endPoint)
    {
        float angle = (float)(Math.atan2(endPoint.y - vertex.y, endPoint.x - vertex.x) * 180.0 / Math.PI);
        if( angle < 0 ){
            angle += 360;
        }
        return angle;
    }

    List<CornerHandle> corners = null;
    List<Drawable> thumbs = null;
    Path outlinePath;

    boolean inside; // true if crop inside an image (has effect for visual highlighting)

    private void initPaints()
    {
        final Resources resources = this.context.getResources();
        final ColorAttributes colors = new ColorAttributes(this.context, new int[]{
                R.attr.color_crop_edge,
                R.attr.color_crop_edge_active,
                R.attr.color_crop_edge_invalid,
                R.attr.color_crop_corner,
                R.attr.color_crop_corner_active,
                R.attr.color_crop_corner_invalid,
                R.attr.color_crop_thumb,
                R.attr.color_crop_thumb_active,
                R.attr.color_crop_thumb_invalid,
                R.attr.color_crop_thumb_border,
                R.attr.color_crop_thumb_border_active,
                R.attr.color_crop_thumb_border_invalid,
        });

        if (this.edgePaint == null) {
            this.edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.edgePaint.setColor(colors.getColor(R.attr.color_crop_edge));
            this.edgePaint.setStyle(Paint.Style.STROKE);
            this.edgePaint.setStrokeWidth(resources.getDimension(R.dimen.crop_edge_width));
        }

        if (this.activeEdgePaint == null) {
            this.activeEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.activeEdgePaint.setColor(colors.getColor(R.attr.color_crop_edge_active));
            this.activeEdgePaint.setStyle(Paint.Style.STROKE);
            this.activeEdgePaint.setStrokeWidth(resources.getDimension(R.dimen.crop_edge_width));
        }

        if (this.invalidEdgePaint == null) {
            this.invalidEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.invalidEdgePaint.setColor(colors.getColor(R.attr.color_crop_edge_invalid));
            this.invalidEdgePaint.setStyle(Paint.Style.STROKE);
            this.invalidEdgePaint.setStrokeWidth(resources.getDimension(R.dimen.crop_edge_width));
        }

        if (this.cornerPaint == null) {
            this.cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.cornerPaint.setColor(colors.getColor(R.attr.color_crop_corner));
            this.cornerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        if (this.invalidCornerPaint == null) {
            this.invalidCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.invalidCornerPaint.setColor(colors.getColor(R.attr.color_crop_corner_invalid));
            this.cornerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
        if (this.activeCornerPaint == null) {
            this.activeCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.activeCornerPaint.setColor(colors.getColor(R.attr.color_crop_corner_active));
            this.activeCornerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
    }

    /**
     * initialize drawing elements
     * @param activePointIdx Index of point to be active (-1 if nothing to active)
     */
    public void rebuildOverlay(final int activePointIdx)
    {
        // init safe null elements
        final int count = (null != this.points) ? this.points.length : 0;
        // With null or empty points, the drawing elements are cleared, so draw skips corners and
        // thumbs.
        if (count == 0) {
            this.outlinePath = null;
            this.corners = null;
            this.thumbs = null;
            this.viewPoints = null;
            return;
        }

        // Requires initContext first, because paints and resources come from context. Paints are
        // created once and then reused.
        this.initPaints();
        final Resources resources = this.context.getResources();
        PointF[] points = this.points; // to avoid xxx[i], use ref var
        PointF point = new PointF();

        // build point_view to point_orig map
        this.viewPoints = new PointF[count];
        // get view coordinates for every point
        for (int ip = 0; ip < points.length; ip++) {
            this.viewPoints[ip] = this.coordinates.mapToView(points[ip].x, points[ip].y);
        }

        // Check verge of image and crop area
        final RectF bounds = this.coordinates.getVisibleBounds();
        // dragBounds works as a vector: left/top hold the touch-down position and right/bottom
        // gather every move, so width/height is the total finger displacement. For example, a down
        // at (100,200) followed by moves of (+5,-3) and (+10,+1) gives (15,-2). The point keeps
        // its offset from the finger instead of jumping under it.
        if( null != this.dragBounds && activePointIdx >= 0 ){
            // Now drawer is active and we can fix viewPoints

            // Add delta from captured corner
            // Use RectF as vector
            this.viewPoints[activePointIdx].offset(this.dragBounds.width(), this.dragBounds.height());

            // limit point with bounds.
            this.viewPoints[activePointIdx].x = Utils.clampFloat(bounds.left, bounds.right, viewPoints[activePointIdx].x);
            // Clamping applies only to this frame's copy, because viewPoints are remapped from
            // points on every rebuild. dragBounds can keep growing past the edge while the point
            // stays pinned.
            this.viewPoints[activePointIdx].y = Utils.clampFloat(bounds.top, bounds.bottom, viewPoints[activePointIdx].y);
        }
        // Inside calculated after adjustment, so it may used later
        this.inside = isConvexInside(this.viewPoints, bounds);
        // set outline
        if( null == this.outlinePath ){
            this.outlinePath = new Path();
        }
        else {
            this.outlinePath.rewind();
        }
        // The path starts at the last point, so the lineTo loop draws every edge in order, ending
        // back at the last point.
        this.outlinePath.moveTo(this.viewPoints[count - 1].x, this.viewPoints[count - 1].y);
        for (int ip = 0; ip < this.viewPoints.length; ip++) {
            this.outlinePath.lineTo(this.viewPoints[ip].x, this.viewPoints[ip].y);
        }
        this.outlinePath.close();

        // Corners
        if( null == corners ){
            this.corners = new ArrayList<>();
        }
        else {
            this.corners.clear();
        }
        final float radius = resources.getDimension(R.dimen.crop_corner_radius);
        for( int ic = 0; ic < count; ++ic ) {
            final PointF corner = this.viewPoints[ic];
            // Neighbour corners for vector signs
            final int ic_prev = (ic + count - 1) % count; // to avoid negative below 0
            final int ic_next = (ic + 1) % count;
            this.corners.add(new CornerHandle(corner, radius,
                    this.angleBetween(this.viewPoints[ic], this.viewPoints[ic_prev]),
                    this.angleBetween(this.viewPoints[ic], this.viewPoints[ic_next]),
                    this.cornerPaint));
        }


        // activate corner (if requested)
        if( activePointIdx >= 0 ){
            // activePointIdx must be below count, since it indexes corners.
            this.corners.get(activePointIdx).setPaint(this.activeCornerPaint);
        }

        //make thumbs
        if (null == this.thumbs) {
            this.thumbs = new ArrayList<>();
        }
        else {
            this.thumbs.clear();
        }
        for (int ip = 0; ip < count; ++ip) {
            point = this.viewPoints[ip];
            // The dragged point gets no thumb, so only its active corner handle marks it.
            if (ip == activePointIdx) {
                continue;
            }
            // Each thumb needs its own bounds, so a separate drawable is fetched per point.
            final Drawable pointImage = resources.getDrawable(R.drawable.crop_thumb);
            if (pointImage != null){
                final int w = pointImage.getIntrinsicWidth();
                final int h = pointImage.getIntrinsicHeight();
                Rect r = new Rect(0, 0, w, h);
                // shift a rectangle
                r.offset(Math.round(point.x - 0.5f * w), Math.round(point.y - 0.5f * h));
                pointImage.setBounds(r);
                this.thumbs.add(pointImage);
            }
        }
    }

    /***
     * Call from {@link com.alvizo.sharpscan.widget.imageview.SelectableImageView#onDrawOverlay(Canvas)}
     * @param canvas Host view canvas
     */
    @Override
    public void draw(final Canvas canvas) {
        // Edge colour depends on inside, which was computed by the last rebuildOverlay.
        Paint edgePaint = this.inside ? this.edgePaint : this.invalidEdgePaint;
        // draw lines
        if (null != this.viewPoints) { // do not check for points because it is updated in rebuildOverlay
            final int count = viewPoints.length;
            for (int ic=0; ic<count; ++ic)
            {
                final int ic1 = (ic) % count;
                final float x1 = viewPoints[ic1].x;
                final float y1 = viewPoints[ic1].y;
                final int ic2 = (ic+1) % count;
                final float x2 = viewPoints[ic2].x;
                final float y2 = viewPoints[ic2].y;
                canvas.drawLine(x1, y1, x2, y2, edgePaint);
            }
        }

        // draw picture (first corners. then points)
        if (null != this.corners) {
            for (final CornerHandle corner : this.corners) {
                corner.draw(canvas);
            }
        }
        if (null != this.thumbs) {
            for (final Drawable drawable : this.thumbs) {
                drawable.draw(canvas);
            }
        }
    }

    /**
     * Touch down in overlay.
     * Find a most nearest indexed point associated with @pos.
     * It is important to use this dragBounds, because if user select point than
     * this point will jump under the finger.
     * But if user use dragBounds than active point will be seen movable
     *
     * @param pos In: View coodinates: where user clicks. Out: Aligned to the associated point
     * @return Index of the found point as Integer, or null if no point is near enough
     *
     * Called from {@link com.alvizo.sharpscan.widget.imageview.SelectableImageView#selectAt(PointF)}
     */
    @Override
    public Object hitTest(final PointF pos) {
        // find for a closer active point
        final int idx = this.findNearestPoint(pos, this.touchRadius);

        Integer selected = null; // return just idx
        if (idx != -1) {
            // found
            this.dragBounds = new RectF(pos.x, pos.y, pos.x, pos.y);
            this.rebuildOverlay(idx);; // Will set as  just created

            selected = idx; // Indicate index as found token

            // Align pos to #viewPoints[idx] coordinates
            final PointF foundPosView = this.viewPoints[idx];
            pos.x = foundPosView.x;
            pos.y = foundPosView.y;
        }
        else {
            this.dragBounds = null;
            this.rebuildOverlay(-1);
        }
        // Fires on a miss too, with a null selection.
        this.listener.onSelected(this, selected);
        return selected;
    }

    /**
     * Deserialize an Integer thumb idx
     * @param selection An Integer or null
     * @return An integer or -1 if selection is void
     */
    private static int toIndex(final Object selection) {
        // Null or a non-Integer gives -1, which rebuildOverlay treats as no active point.
        return (null != selection && (selection instanceof Integer)) ? ((Integer)selection).intValue() : -1;
    }

    /**
     * Rebuilds the overlay keeping the given selection active
     * @param selection Token returned from {@link #hitTest(PointF)} or null
     */
    @Override
    public void update(final Object selection) {
        if (null != this.coordinates && this.coordinates.isReady()) {
            this.rebuildOverlay(toIndex(selection));
        }
    }

    /**
     * This rectangle used as a vector at corner coordinate.
     * This vector represents how to move corner from click point.
     * dragBounds is not is image coordinates but in view coordinates (because use inside rebuildOverlay)
     */
    RectF dragBounds;

    /**
     * This metod called when point is moved.
     *
     * @param selection Token returned from {@link #hitTest(PointF)}
     * @param delta View coordinates. Point to move
     * @return Always true
     *
     * Called from {@link com.alvizo.sharpscan.widget.imageview.SelectableImageView#moveSelected(PointF)}
     */
    @Override
    public boolean move(final Object selection, final PointF delta) {
        // Add delta in view coordinates
        if( null != selection ){
            // Use RectF as vector
            this.dragBounds.right += delta.x;
            // Only right/bottom grow; left/top stay at the touch-down position, so width/height
            // stays the total displacement.
            this.dragBounds.bottom += delta.y;
            this.rebuildOverlay(toIndex(selection));
            this.listener.onMoved(this, selection);
        }
        // The host never drops the selection because of a move.
        return true;
    }

    /**
     * Called when selection retained
     * @param selection Token returned from {@link #hitTest(PointF)}
     */
    @Override
    public void release(final Object selection) {
        // Written back only after a hit set dragBounds. The clamped view position is converted to
        // image coordinates and replaces the entry in the array given to setPoints, which is held
        // by reference.
        if( null != selection && null != this.dragBounds) {
            final int idx = toIndex(selection);

            // Map coordinate back to image
            final PointF viewPoint = this.viewPoints[idx];
            final PointF imagePoint = this.coordinates.mapToImage(viewPoint.x, viewPoint.y);
            this.points[idx] = imagePoint;
        }

        // Reset move state
        this.dragBounds = null;
        // With dragBounds cleared, the point is redrawn from its stored image coordinates.
        this.rebuildOverlay(-1);

        this.listener.onReleased(this, selection);
    }

    /**
     * Until initContext reads a positive crop_touch_radius, any touch selects the nearest point,
     * however far away it is.
     */
    private double touchRadius = Double.MAX_VALUE;
    
}
