package com.alvizo.imagesdk;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class Corners represents corners of document outline.
 */
public class Corners implements Parcelable, Cloneable {
    /**
     * Count of corner points.
    */
    public static final int LENGTH = 4;

    /**
     * Points of document outline.
     */
    public Point points[];

    /** Required by interface Parcelable. */
    public static final Creator<Corners> CREATOR = new Creator<Corners>() {

        @Override
        public Corners createFromParcel(Parcel source) {
            // Delegates to createCorners so the parcel read order stays defined in one place.
            return createCorners(source);
        }

        @Override
        public Corners[] newArray(int size) {
            return createCornersArray(size);
        }

        public Corners createCorners(Parcel source) {
            return new Corners(source);
        }

        public Corners[] createCornersArray(int size) {
            return new Corners[size];
        }
    };

    /** Creates a new and empty instance. */
    public Corners() {
        super();
        // Each slot gets its own Point, so later set() calls fill these objects and never share a
        // caller's points.
        points = new Point[]{new Point(),new Point(),new Point(),new Point()};
    }

    /**
     * Creates a new instance with given points.
     * @param topLeft a point of top-left the corner.
     * @param topRight a point of top-right the corner.
     * @param bottomLeft a point of bottom-left the corner.
     * @param bottomRight a point of bottom-right the corner.
     */
    public Corners(final Point topLeft, final Point topRight, final Point bottomLeft, final Point bottomRight) {
        super();
        // Coordinates are copied rather than the Point references, so later changes to the
        // arguments do not reach this instance. A null argument throws NullPointerException.
        points = new Point[]{new Point(),new Point(),new Point(),new Point()};
        points[0].set(topLeft.x, topLeft.y);
        points[1].set(topRight.x, topRight.y);
        points[2].set(bottomLeft.x, bottomLeft.y);
        points[3].set(bottomRight.x, bottomRight.y);
    }

    /**
     * Reads eight ints as x then y for corners 0 to 3. This must stay in the same order as
     * writeToParcel.
     */
    protected Corners(final Parcel source) {
        super();
        points = new Point[]{new Point(),new Point(),new Point(),new Point()};
        for (int i=0; i < Corners.LENGTH; ++i) {
            points[i].x = source.readInt();
            points[i].y = source.readInt();
        }
    }

    /**
     * Creates a new instance with points from other instance.
     * @param other an instance to be copied
     */
    public Corners(final Corners other) {
        super();
        points = new Point[]{new Point(),new Point(),new Point(),new Point()};
        // Copies coordinates from other, so the two instances do not share Point objects.
        setCorners(other.points);
    }

    /**
     * Creates a new instance with given points.
     * @param corners a collection of corner points, must have {@link Corners#LENGTH} length.
     */
    public Corners(final Point[] corners) {
        super();
        points = new Point[]{new Point(),new Point(),new Point(),new Point()};
        setCorners(corners);
    }

    /**
     * Copies points from the collection to the instance.
     * @param corners a collection of corner points, must have {@link Corners#LENGTH} length.
     */
    public void setCorners(final Point[] corners) {
        // Only arrays of exactly four points are accepted. A null array, or a null element inside
        // it, throws NullPointerException instead.
        if (corners.length != Corners.LENGTH) {
            throw new IllegalArgumentException("Corners array must be " + Corners.LENGTH + " length");
        }
        for (int i = 0; i < Corners.LENGTH; ++i) {
            points[i].x = corners[i].x;
            points[i].y = corners[i].y;
        }
    }

    /**
     * Copies points from the instance to the instance.
     * @param other an instance to points be copied.
     */
    public void setCorners(final Corners other) {
        setCorners(other.points);
    }

    /** Sets all points of the instance to zeroes. */
    public void reset() {
        // Zeroes the existing Point objects in place, so the array and its elements keep their
        // identity.
        for (Point p : this.points) p.set(0, 0);
    }

    /**
     * Creates a copy of reference instance.
     * @param src an instance to be cloned.
     * @return a copy of input instance or 'null' if null reference has been passed.
     */
    public static Corners safeClone(final Corners src) {
        // Null passes through as null. Otherwise a deep copy is made through the copy constructor.
        return (src != null) ? new Corners(src) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof Corners)) {
            return false;
        }
        final Corners other = (Corners)o;
        // Compares corners index by index, so the same four points in a different order are not
        // equal.
        for (int i = 0; i < LENGTH; ++i) {
            if (!this.points[i].equals(other.points[i])) {
                return false;
            }
        }
        return true;
    }

    /** Agrees with equals: equal corners hash alike. */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(points);
    }

    @Override
    public Corners clone() {
        Corners other;
        try {
            other = (Corners)super.clone();
            if (other != null) {
                // The copy gets its own points instead of sharing this instance's array.
                other.points = new Point[]{new Point(),new Point(),new Point(),new Point()};
                other.setCorners(this.points);
            }
        } catch (CloneNotSupportedException err) {
            // Never get here
            other = null;
        }
        return other;
    }

    /** Required by interface Parcelable, describeContents() always returns 0. */
    @Override
    public int describeContents() {
        return 0;
    }

    /** Required by interface Parcelable. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes x then y for each corner in index order, eight ints in all. The Parcel
        // constructor reads them back in exactly this order.
        for (int i=0; i < Corners.LENGTH; ++i) {
            dest.writeInt(points[i].x);
            dest.writeInt(points[i].y);
        }
    }
}
