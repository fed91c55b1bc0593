package com.alvizo.imagesdk;

import android.graphics.PointF;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Calculates average value of float points (image corners) in process of video stream.
 */
public class CutoutAverageF {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    /**
     * Stays 0 until the first non-null append. Every method checks it, so calls made before then
     * do nothing.
     */
    private long nativeHandle;
    /**
     * Both settings are kept only until the native instance is created in append.
     */
    private final int sampleStride;
    private final int historySize;

    /**
     *  Constructor of CutoutAverageF class.
     *
     * @param sampleStride Try to use every N stream's point.
     * @param historySize Average by last M captured stream's points.
     */
    CutoutAverageF(int sampleStride, int historySize) {
        super();
        this.sampleStride = sampleStride;
        this.historySize = historySize;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // The guard is needed because the native instance may never have been created.
            if (nativeHandle != 0L) {
                destroy(nativeHandle);
                // Cleared after release, so a second pass does not destroy the instance again.
                nativeHandle = 0L;
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Put next float points to a queue for average.
     * The native instance is created on the first non-null input.
     * @param points are new corners obtained from the frame's detected outlines.
     */
    public void append(PointF []points) {
        // The first non-null array fixes the point count passed to create. Later arrays go to the
        // same instance whatever their length. A null array before creation is ignored; after
        // creation it is passed on to the native append.
        if (nativeHandle == 0 && points != null) {
            nativeHandle = create(sampleStride, points.length, historySize);
        }
        if (nativeHandle != 0L) {
            append(nativeHandle, points);
        }
    }

    /** Requests current captured frame's points duplication. */
    public void duplicate() {
        if (nativeHandle != 0L) {
            duplicate(nativeHandle);
        }
    }

    /**
     * Resets current state of average.
     * @param eraseHistory erase history that is stored last average points.
     */
    public void reset(boolean eraseHistory) {
        if (nativeHandle != 0L) {
            reset(nativeHandle, eraseHistory);
        }
    }

    /** @return average points from last obtained outlines, or null if nothing was appended yet.
     */
    public PointF[] average() {
        PointF []avg = null;
        if (nativeHandle != 0L) {
            // Before the first append this returns null rather than an empty array.
            avg = average(nativeHandle);
        }
        return avg;
    }

    /**
     * @param maxValue the value given when every frame in the history found corners.
     * @return fullness value reported by the native instance, or 0 if nothing was appended yet.
     */
    public int fullness(int maxValue) {
        int result = 0;
        if (nativeHandle != 0L) {
            // Before the first append this returns 0 without calling native code.
            result = fullness(nativeHandle, maxValue);
        }
        return result;
    }

    private static native long create(int stride, int length, int history);
    private static native void destroy(long handle);
    private static native void append(long handle, PointF []points);
    private static native void duplicate(long handle);
    private static native void reset(long handle, boolean bErase);
    private static native PointF []average(long handle);
    private static native int fullness(long handle, int maxValue);
}
