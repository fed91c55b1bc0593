package com.alvizo.imagesdk;

import android.graphics.Point;

/**
 * Class DocumentCutout checks detected document outlines stored in {@link Corners} class.
 * The instance is stateful and its state is modified by calling {@link DocumentCutout#checkGeometry(Corners, Point)}.
 * Checking result can be obtained by validators {@link DocumentCutout#isDistortionChecked()} and {@link DocumentCutout#isFullnessChecked()}.
 */
public class DocumentCutout {

    /**
     * Created in the constructor and set to 0 once finalize has released it.
     */
    private long nativeHandle;

    static native long native_create(long handle);
    private static native void finalizer(long handle);
    private static native boolean validateCorners(Point[] points, int width, int height);
    private static native boolean regulateCorners(Point[] points);
    private static native void checkGeometry(long handle, Point[] points, int width, int height);
    private static native boolean isDistortionChecked(long handle);
    private static native boolean isFullnessChecked(long handle);

    public DocumentCutout() {
        super();
        // Created eagerly, so checkGeometry and both validators always have an instance to query.
        this.nativeHandle = native_create(0);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the native state. The field is then zeroed so the released handle is not
            // kept.
            finalizer(nativeHandle);
            nativeHandle = 0;
        } finally {
            super.finalize();
        }
    }

    /** Validate the document outlines.
     * @param corners obtained outlines.
     * @param size is size of image that was used for generating the outlines.
     * @return true if corners are really the document outlines and not a distortion noise.
     */
    public static boolean validateCorners(final Corners corners, final Point size) {
        // Passes size.x as width and size.y as height. A null corners or size throws
        // NullPointerException.
        return validateCorners(corners.points, size.x, size.y);
    }

    /** Correct the document outlines.
     * @param corners modified in-place corners
     * @param size size of image that was used for generating the outlines (not passed to the native code).
     * @return the result reported by the native code.
     * Hence, that function modifies points of outline in-place, thus, you should call it on copy
     * of corners for keeping unmodified original.
     */
    public static boolean regulateCorners(final Corners corners, final Point size) {
        // size is not used. The live points array is handed to native code and changed in place,
        // so pass a copy made with new Corners(other) or safeClone to keep the original.
        return regulateCorners(corners.points);
    }

    /**
     * Call this after new outline has been calculated in order to determine stableness of outline.
     * @param cutout of document outlines that has been previously returned by calculation routine.
     * @param size size of image that was used for generating the cutout.
     */
    public void checkGeometry(final Corners cutout, final Point size) {
        // The check result is stored in the native instance. isFullnessChecked and
        // isDistortionChecked report on the last call made here.
        checkGeometry(nativeHandle, cutout.points, size.x, size.y);
    }

    /**
     * @return fullness check result of the outlines that were set by method
     * {@link DocumentCutout#checkGeometry(Corners, Point)}.
     */
    public boolean isFullnessChecked() {
        // Reflects only the most recent checkGeometry call on this instance.
        return isFullnessChecked(nativeHandle);
    }

    /**
     * @return distortion check result of the outlines that were set by method
     * {@link DocumentCutout#checkGeometry(Corners, Point)}.
     */
    public boolean isDistortionChecked() {
        return isDistortionChecked(nativeHandle);
    }
}
