package com.alvizo.imagesdk;

import android.graphics.Point;
import android.os.Bundle;

/**
 * Class ImageProcessing represents basic Image Engine functionality.
 * To obtain the instance use {@link ImageSdkLibrary#newProcessingInstance()}.
 */
public class ImageProcessing extends ImageSdkInstance {

    /**
     * These natives are instance methods, unlike the static ones elsewhere, so native code
     * receives this object.
     */
    private native Point[] nativeDetectDocumentCorners(MetaImage source, Bundle options);
    private native MetaImage nativeCorrectDocument(MetaImage source, Point[] corners);
    private native MetaImage nativeImageWithoutRotation(MetaImage source);
    private native MetaImage nativeImageBWBinarization(MetaImage source);
    private native MetaImage nativeImageColorBinarization(MetaImage source);
    private native MetaImage nativeImageGrayBinarization(MetaImage source);

    ImageProcessing(LicenseStore config) {
        super(config);
    }

    /**
     * No native handle is held here, so there is nothing to release.
     */
    public void destroy() {
        // Does nothing
    }

    /**
     * Detects corners of document in the specified image.
     *
     * @param source The source image where document corners should be found.
     * @param options Detection options.
     * @return The {@link Corners} object containing corners coordinates, or null if none were detected.
     */
    public Corners detectDocumentCorners(MetaImage source, Bundle options) {
        final Corners corners;
        // A null result means nothing was found. A non-null array must hold exactly four points,
        // or the Corners constructor throws IllegalArgumentException.
        Point[] points = nativeDetectDocumentCorners(source, options);
        if (points != null) {
            corners = new Corners(points);
        } else {
            corners = null;
        }
        return corners;
    }

    @Deprecated
    public static boolean validateDocumentCorners(final Corners corners, final Point size) {
        // Kept for compatibility and forwards unchanged to DocumentCutout.
        return DocumentCutout.validateCorners(corners, size);
    }

    /**
     * Corrects input image using found document corners.
     *
     * @param source The source color image.
     * @param corners Coordinates of pre-detected corners.
     * @return The resulting color image.
     */
    public MetaImage correctDocument(MetaImage source, Corners corners) {
        // Passes the instance's live points array. A null corners throws NullPointerException.
        return nativeCorrectDocument(source, corners.points);
    }

    @Deprecated
    public Point supportImageSize(Point size) {
        // Returns the argument itself, unchanged.
        return size;
    }

    /**
     * @param source The source image.
     * @return The image without rotation.
     */
    public MetaImage imageOriginal(MetaImage source) {
        return nativeImageWithoutRotation(source);
    }

    /**
     * Returns the image without rotation.
     *
     * @param source The source image.
     * @return The resulting image.
     */
    @Deprecated
    public MetaImage imageWithoutRotation(MetaImage source) {
        // Same native call as imageOriginal.
        return nativeImageWithoutRotation(source);
    }

    /**
     * Makes ‘Black&White’ binarization of image.
     *
     * @param source The source image.
     * @return The resulting image.
     */
    public MetaImage imageBWBinarization(MetaImage source) {
        return nativeImageBWBinarization(source);
    }

    /**
     * Makes grayscale binarization of image.
     *
     * @param source The source image.
     * @return The resulting image.
     */
    public MetaImage imageGrayBinarization(MetaImage source) {
        return nativeImageGrayBinarization(source);
    }

    /**
     * Makes color binarization of image.
     *
     * @param source The source image.
     * @return The resulting image.
     */
    public MetaImage imageColorBinarization(MetaImage source) {
        return nativeImageColorBinarization(source);
    }

    @Deprecated
    public boolean validate() {
        // Always true, whatever the license or library state.
        return true;
    }
}
