/*
 * Extends the SDK Corners with the source image's EXIF orientation and pixel size, so crop corners
 * can be converted for display, saving and transfer. getPoints and setPoints move points between
 * frames and scales, and setPoints also rounds and reorders them. setOrientation rebuilds the
 * points through that pair. writeTo, readFrom and the Parcelable methods store the points,
 * orientation and size, with point indices 0 to 3 being top-left, top-right, bottom-left and
 * bottom-right.
 */
package com.alvizo.sharpscan.doc;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvizo.imagesdk.Corners;
import com.alvizo.sharpscan.util.ExifOrientation;
import com.alvizo.sharpscan.util.XmlReader;
import com.alvizo.sharpscan.util.XmlWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Corner points kept in the coordinates of the source image turned upright by its EXIF orientation
 * (the frame the image SDK works in), with that orientation and the stored source size. getPoints
 * and setPoints convert them to and from the stored pixels' optionally scaled coordinates.
 */
public class ScanDocCorners extends Corners implements Parcelable {
    /**
     * An EXIF orientation code; getPoints and setPoints ask ExifOrientation whether a turn is
     * needed for it.
     */
    private int orientation;
    /**
     * Pixel width and height of the stored source image, used both as the bounds of the turn and
     * as the base for scaling.
     */
    private Point originSize;

    public ScanDocCorners() {
    }

    public ScanDocCorners(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, int orientation, int width, int height) {
        super(topLeft, topRight, bottomLeft, bottomRight);
        this.orientation = orientation;
        this.originSize = new Point(width, height);
    }


    public ScanDocCorners(Corners corners, int orientation, int width, int height) {
        super(corners);
        this.orientation = orientation;
        this.originSize = new Point(width, height);
    }

    /**
     * Needs a source with originSize set; the Point is copied so the two instances do not share
     * it.
     */
    public ScanDocCorners(ScanDocCorners corners) {
        super(corners);
        this.orientation = corners.orientation;
        this.originSize = new Point(corners.originSize);
    }

    @Override
    public ScanDocCorners clone() {
        // A null from the base clone is returned as is; otherwise originSize gets its own Point,
        // so changes to one copy's size do not reach the other.
        ScanDocCorners copy = (ScanDocCorners)super.clone();
        if (copy != null) {
            copy.orientation = this.orientation;
            copy.originSize = new Point(this.originSize);
        }
        return copy;
    }

    @Override
    public boolean equals(Object object) {
        // The point comparison is left to Corners.equals, and only after it passes is the object
        // cast to compare orientation and originSize.
        return super.equals(object)
        && this.orientation == (((ScanDocCorners)object)).orientation
        && this.originSize.equals((((ScanDocCorners)object)).originSize);
    }


    public static ScanDocCorners copyOf(ScanDocCorners corners) {
        return corners != null ? new ScanDocCorners(corners) : null;
    }

    /**
     * Returns new points in the stored pixels' coordinates. A non-null scaleBounds maps originSize
     * onto it; with originSize 2000x1000 and bounds 500x250, (800,400) becomes (200,100). Null
     * leaves pixel values.
     */
    public PointF[] getPoints(Point scaleBounds) {
        PointF[] points = new PointF[4];
        for (int iPoint=0; iPoint<points.length; ++iPoint) {
            points[iPoint] = new PointF(this.points[iPoint]);
        }

        if (!ExifOrientation.isNormalOrientation(this.orientation)) {
            ExifOrientation.transformPoints(points, this.orientation, true,
                    new PointF(this.originSize.x, this.originSize.y));
        }

        if (scaleBounds != null) {
            for (PointF point: points) {
                point.set(
                        point.x * scaleBounds.x / this.originSize.x,
                        point.y * scaleBounds.y / this.originSize.y
                );
            }
        }

        return points;
    }

    /**
     * Rescales from scaleBounds back to originSize, turns the points into the upright frame by the
     * given orientation, rounds them into this object's points and reorders them. The caller's
     * PointF objects are changed in place. With originSize 2000x1000 and bounds 500x250, (200,100)
     * becomes (800,400) before the turn. A zero width or height in scaleBounds is rejected because
     * it would divide by zero.
     */
    public void setPoints(PointF[] points, int orientation, Point scaleBounds) {
        if (scaleBounds != null) {
            if (scaleBounds.x * scaleBounds.y == 0) {
                throw new IllegalArgumentException("Illegal scaleBounds: " + scaleBounds.toString());
            }

            for (PointF point: points) {
                point.set(
                        point.x * this.originSize.x / scaleBounds.x,
                        point.y * this.originSize.y / scaleBounds.y
                );
            }
        }

        // Maps the stored pixels' points into the turned picture, the reverse of getPoints.
        if (!ExifOrientation.isNormalOrientation(orientation)) {
            ExifOrientation.transformPoints(points, orientation, false,
                    new PointF(this.originSize.x, this.originSize.y));
        }

        // Stored so that later getPoints calls reverse this same turn.
        this.orientation = orientation;
        for (int iPoint=0; iPoint<4; ++iPoint) {
            // Math.round on a float yields an int, so 799.6 becomes 800.
            this.points[iPoint].set(Math.round(points[iPoint].x), Math.round(points[iPoint].y));
        }

        // Order points: top pair first, then bottom pair, each pair left to right
        Arrays.sort(this.points, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByY((Point)o1, (Point)o2);
            }

            // Orders by y only; with y values 10, 12, 500 and 505, the two smallest form the top
            // pair. Arrays.sort on objects is stable, so equal y values keep their earlier order.
            private int compareByY(Point p1, Point p2) {
                if (p1.y < p2.y) {
                    return -1;
                } else if (p1.y > p2.y) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // Puts the smaller x first in the top pair; top points at x 900 and 100 are swapped so
        // index 0 is top-left.
        if (this.points[0].x > this.points[1].x) {
            final Point tmp = this.points[0];
            this.points[0] = this.points[1];
            this.points[1] = tmp;
        }

        if (this.points[2].x > this.points[3].x) {
            final Point tmp = this.points[2];
            this.points[2] = this.points[3];
            this.points[3] = tmp;
        }
    }

    /**
     * Rejects codes that ExifOrientation does not accept. Otherwise it reads the points in stored
     * pixel coordinates with the old orientation and writes them back with the new one, so the
     * same pixels are marked in a different frame; the points are also rounded and reordered on
     * the way.
     */
    public void setOrientation(int orientation) {
        if (!ExifOrientation.isValidOrientation(orientation)) {
            throw new IllegalArgumentException("Illegal orientation " + Integer.toString(orientation));
        }

        if (ExifOrientation.sameOrientation(this.orientation, orientation)) {
            return;
        }

        PointF[] points = this.getPoints(null);
        this.setPoints(points, orientation, null);
    }

    /**
     * Compares with exact float equality against the originSize rectangle in stored pixel
     * coordinates, so a one-pixel inset makes it false.
     */
    public boolean isFullRect() {
        PointF[] points = this.getPoints(null);
        return points[0].x == 0 && points[0].y == 0
            && points[1].x == this.originSize.x && points[1].y == 0
            && points[2].x == 0 && points[2].y == this.originSize.y
            && points[3].x == this.originSize.x && points[3].y == this.originSize.y;
    }

    public static boolean isFullRect(ScanDocCorners corners) {
        return corners != null && corners.isFullRect();
    }

    /**
     * Stores the full source rectangle and resets orientation to normal.
     */
    public void resetToFullRect() {
        // Because orientation becomes normal, getPoints returns these values unturned, and
        // isFullRect then reports true.
        this.points[0].set(0, 0);
        this.points[1].set(this.originSize.x, 0);
        this.points[2].set(0, this.originSize.y);
        this.points[3].set(this.originSize.x, this.originSize.y);

        this.orientation = ExifOrientation.ORIENTATION_NORMAL;
    }

    public Point getOriginSize() {
        // Returns a copy, so callers cannot change the stored size.
        return this.originSize != null ? new Point(this.originSize) : null;
    }

    /**
     * Writes one child element with the four corners in index order, then orientation and origin
     * size; readFrom accepts these children in any order.
     */
    public void writeTo(XmlWriter.TagWriter tagWriter, String tagName) throws IOException {
        tagWriter = tagWriter.startChild(tagName);
        tagWriter.startChild("top-left").writePoint(this.points[0]).end();
        tagWriter.startChild("top-right").writePoint(this.points[1]).end();
        tagWriter.startChild("bottom-left").writePoint(this.points[2]).end();
        tagWriter.startChild("bottom-right").writePoint(this.points[3]).end();
        tagWriter.startChild("orientation").writeInt(this.orientation).end();
        tagWriter.startChild("origin-size").writePoint(this.originSize).end();
        tagWriter.end();
    }

    /**
     * Collects the six children by tag name and skips unknown ones. Integer.MIN_VALUE marks
     * orientation as missing, and it is also the default passed to readInt, so an unreadable value
     * stays missing. Any missing part or failed child marks tagElement failed and returns null.
     */
    static public ScanDocCorners readFrom(XmlReader.Element tagElement) throws IOException {
        Point topLeft = null;
        Point topRight = null;
        Point bottomLeft = null;
        Point bottomRight = null;
        int orientation = Integer.MIN_VALUE;
        Point originSize = null;

        boolean success = true;
        XmlReader.Element child;
        for (;;) {
            child = tagElement.nextChild();
            if (child == null) {
                break;
            }

            if (child.isNamed("top-left")) {
                topLeft = child.readPoint(null);
            } else if (child.isNamed("top-right")) {
                topRight = child.readPoint(null);
            } else if (child.isNamed("bottom-left")) {
                bottomLeft = child.readPoint(null);
            } else if (child.isNamed("bottom-right")) {
                bottomRight = child.readPoint(null);
            } else if (child.isNamed("orientation")) {
                orientation = child.readInt(orientation);
            } else if (child.isNamed("origin-size")) {
                originSize = child.readPoint(null);
            } else {
                child.skip();
            }

            // One failed child fails the whole element; the other children are still read, so
            // the parser leaves the element at its end.
            if (child.isFailed()) {
                success = false;
            }
        }

        if (success) {
            if (topLeft == null || topRight == null || bottomLeft == null || bottomRight == null
                || orientation == Integer.MIN_VALUE || originSize == null) {
                success = false;
            }
        }

        if (success) {
            return new ScanDocCorners(topLeft, topRight, bottomLeft, bottomRight, orientation, originSize.x, originSize.y);
        }

        tagElement.markFailed();
        return null;
    }

    /**
     * Null corners give null instead of a new object.
     */
    public static ScanDocCorners fromCorners(Corners corners, int orientation, int width, int height) {
        if (corners != null) {
            return new ScanDocCorners(corners, orientation, width, height);
        }

        return null;
    }

    /**
     * Builds a rectangle from the origin to size, where size is the PointF handed to
     * ExifOrientation.buildOrientationMatrix and read back after that call, then rounded to whole
     * pixels.
     */
    public static ScanDocCorners createForSize(int orientation, int width, int height) {
        final PointF size = new PointF(width, height);
        ExifOrientation.buildOrientationMatrix(orientation, size, true);
        final Corners corners = new Corners(
                new Point(0, 0),
                new Point(Math.round(size.x), 0),
                new Point(0, Math.round(size.y)),
                new Point(Math.round(size.x), Math.round(size.y)));
        return new ScanDocCorners(corners, orientation, width, height);
    }

    /**
     * Reads the fields in the order writeToParcel writes them: base points, orientation, then
     * origin x and y.
     */
    private ScanDocCorners(Parcel parcel) {
        super(parcel);
        this.orientation = parcel.readInt();
        this.originSize = new Point(parcel.readInt(), parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.orientation);
        parcel.writeInt(this.originSize.x);
        parcel.writeInt(this.originSize.y);
    }

    /**
     * Creator required by Parcelable; newArray only allocates the array.
     */
    public static final Parcelable.Creator<ScanDocCorners> CREATOR = new Parcelable.Creator<ScanDocCorners>() {
        @Override
        public ScanDocCorners createFromParcel(Parcel parcel) {
            return new ScanDocCorners(parcel);
        }

        @Override
        public ScanDocCorners[] newArray(int i) {
            return new ScanDocCorners[i];
        }
    };
}
