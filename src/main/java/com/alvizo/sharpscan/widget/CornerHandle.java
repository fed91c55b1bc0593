/*
 * Precomputes the bounding oval and angles of a filled sector around a crop corner, so draw only
 * passes them to Canvas.drawArc; setPaint swaps the paint without rebuilding the geometry.
 */
package com.alvizo.sharpscan.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The mark of one crop corner: the sector of a circle around the corner between its two edges.
 * Angles are in degrees, y downwards, as Canvas.drawArc takes them.
 */
public class CornerHandle {
    private final RectF oval;
    private final float startAngle;
    private final float sweepAngle;
    private Paint paint;

    public CornerHandle(PointF corner, float radius, float angleToPrevious, float angleToNext, Paint paint) {
        this.oval = new RectF(corner.x - radius, corner.y - radius, corner.x + radius, corner.y + radius);
        this.startAngle = angleToNext;
        // The sweep runs from the next edge round to the previous one, wrapped by 360: next 270
        // and previous 0 give (0 - 270 + 360) % 360 = 90, and equal angles give 0, which draws
        // nothing.
        this.sweepAngle = (angleToPrevious - angleToNext + 360) % 360;
        this.paint = paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void draw(Canvas canvas) {
        // useCenter true closes the arc through the centre, so a pie slice is filled.
        canvas.drawArc(oval, startAngle, sweepAngle, true, paint);
    }
}
