package stubs.scanning;

import android.graphics.Point;

import com.alvizo.imagesdk.AutoShotDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "scanning" (libscanning.so, outside code that can't be had): the
 * outline is stable once its corners have stayed within 8 pixels for 5 frames in a row. That frame
 * is the moment for an auto shot: the answer is true for it alone, and again only after the outline
 * has moved and settled anew.
 */
@Implements(AutoShotDetector.class)
public class ShadowAutoShotDetector {
    private static final int FRAMES = 5;
    private static final int TOLERANCE = 8;

    static final class Detector {
        Point[] anchor;
        int still;
    }

    @Implementation
    protected static long create() {
        return Handles.add(new Detector());
    }

    @Implementation
    protected static boolean addDetectedCorners(long handle, Point[] corners) {
        final Detector detector = Handles.get(handle);
        if (corners == null) {
            detector.anchor = null;
            detector.still = 0;
            return false;
        }
        boolean moved = detector.anchor == null;
        for (int i = 0; !moved && i < corners.length; ++i) {
            moved = Math.abs(corners[i].x - detector.anchor[i].x) > TOLERANCE
                    || Math.abs(corners[i].y - detector.anchor[i].y) > TOLERANCE;
        }
        if (moved) {
            detector.anchor = new Point[corners.length];
            for (int i = 0; i < corners.length; ++i) {
                detector.anchor[i] = new Point(corners[i]);
            }
            detector.still = 0;
        }
        return ++detector.still == FRAMES;
    }
}
