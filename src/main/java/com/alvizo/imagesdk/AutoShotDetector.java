package com.alvizo.imagesdk;

import android.graphics.Point;
import android.os.Bundle;

/**
 * Class AutoShotDetector determines stableness of detected document outlines.
 * See {@link AutoShotDetector#addDetectedCorners(Point[])}.
 * @see ImageProcessing#detectDocumentCorners(MetaImage, Bundle)
 */
public class AutoShotDetector {

    /**
     * Set once from create() and never changed, so every call below and finalize use the same
     * native instance.
     */
    private final long nativeHandle;

    public AutoShotDetector() {
        super();
        // The native detector is created eagerly, so addDetectedCorners and setParams always have
        // a handle to pass.
        nativeHandle = create();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the native detector when the object is collected. The handle is final, so
            // it is not cleared afterwards.
            destroy(nativeHandle);
        } finally {
            super.finalize();
        }
    }

    /**
     * Updates detector state using a new array of the detected corners.
     * See {@link ImageProcessing#detectDocumentCorners(MetaImage, Bundle)}.
     * Use {@link #setParams(Bundle)} to configure the detector.
     * @param corners A reference to corners of interest.
     * @return the result reported by the native detector.
     */
    public boolean addDetectedCorners(Point[] corners) {
        return addDetectedCorners(nativeHandle, corners);
    }

    /**
     * Sets parameters of the detector.
     *
     * @param bundle of parameters to be set.
     */
    public void setParams(Bundle bundle) {
        setParams(nativeHandle, bundle);
    }

    private static native long create();
    private static native void destroy(long handle);

    private static native boolean addDetectedCorners(long handle, Point[] corners);
    private static native void setParams(long handle, Bundle bundle);
}
