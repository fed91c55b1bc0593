package stubs.scanning;

import android.graphics.Point;

import com.alvizo.imagesdk.DocumentCutout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "scanning" (libscanning.so, outside code that can't be had): the
 * checks of a document outline. An outline is valid when it is a convex quadrilateral inside the
 * image covering at least a twentieth of it; it is full when it covers a fifth, and undistorted
 * when its opposite sides differ by less than a third.
 */
@Implements(DocumentCutout.class)
public class ShadowDocumentCutout {

    static final class Checks {
        boolean full;
        boolean undistorted;
    }

    @Implementation
    protected static long native_create(long handle) {
        return Handles.add(new Checks());
    }

    @Implementation
    protected static boolean validateCorners(Point[] points, int width, int height) {
        for (Point p : points) {
            if (p.x < 0 || p.y < 0 || p.x > width || p.y > height) {
                return false;
            }
        }
        return isConvex(points) && ShadowImageProcessing.quadArea(points) * 20 >= (double) width * height;
    }

    @Implementation
    protected static void checkGeometry(long handle, Point[] points, int width, int height) {
        final Checks checks = Handles.get(handle);
        checks.full = ShadowImageProcessing.quadArea(points) * 5 >= (double) width * height;
        checks.undistorted = isConvex(points)
                && similar(length(points[0], points[1]), length(points[2], points[3]))
                && similar(length(points[0], points[2]), length(points[1], points[3]));
    }

    @Implementation
    protected static boolean isDistortionChecked(long handle) {
        return Handles.<Checks>get(handle).undistorted;
    }

    @Implementation
    protected static boolean isFullnessChecked(long handle) {
        return Handles.<Checks>get(handle).full;
    }

    /** The turns along top-left, top-right, bottom-right, bottom-left all go the same way. */
    private static boolean isConvex(Point[] c) {
        final Point[] ring = {c[0], c[1], c[3], c[2]};
        int sign = 0;
        for (int i = 0; i < 4; ++i) {
            final Point a = ring[i], b = ring[(i + 1) % 4], d = ring[(i + 2) % 4];
            final long cross = (long) (b.x - a.x) * (d.y - b.y) - (long) (b.y - a.y) * (d.x - b.x);
            final int s = Long.signum(cross);
            if (s == 0 || (sign != 0 && s != sign)) {
                return false;
            }
            sign = s;
        }
        return true;
    }

    private static double length(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    private static boolean similar(double a, double b) {
        return Math.min(a, b) * 3 >= Math.max(a, b) * 2;
    }
}
