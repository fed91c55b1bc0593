/*
 * Converts between Exif orientation codes, rotation degrees and graphics matrices, and reads and
 * writes the code stored in an image file. Codes are plain ints taken from ExifInterface. The
 * rotate and flip tables map one code to another. buildOrientationMatrix turns a code into a
 * Matrix, and applyMatrix, applyOrientation, transformPoints and isLandscapeAfterOrientation use
 * that matrix on bitmaps, points and sizes. Wherever isNormalOrientation decides, UNDEFINED and
 * NORMAL are treated alike, so a missing tag means no transform. All members are static and no
 * state is shared.
 */
package com.alvizo.sharpscan.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public abstract class ExifOrientation {

    /**
     * The constants keep ExifInterface's TAG_ORIENTATION numbering, from UNDEFINED (0) up to
     * ROTATE_270 (8). The range checks in isNormalOrientation and isValidOrientation rely on
     * UNDEFINED being the lowest value and ROTATE_270 the highest.
     */
    public static final int ORIENTATION_UNDEFINED = ExifInterface.ORIENTATION_UNDEFINED;
    public static final int ORIENTATION_NORMAL = ExifInterface.ORIENTATION_NORMAL;
    public static final int ORIENTATION_FLIP_HORIZONTAL = ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
    public static final int ORIENTATION_ROTATE_180 = ExifInterface.ORIENTATION_ROTATE_180;
    public static final int ORIENTATION_FLIP_VERTICAL = ExifInterface.ORIENTATION_FLIP_VERTICAL;
    /**
     * TRANSVERSE is named here for its matrix: rotate 90, then mirror vertically; TRANSPOSE is
     * rotate 90, then mirror horizontally.
     */
    public static final int ORIENTATION_FLIP_VERTICAL_ROTATE_90 = ExifInterface.ORIENTATION_TRANSVERSE;
    public static final int ORIENTATION_ROTATE_90 = ExifInterface.ORIENTATION_ROTATE_90;
    public static final int ORIENTATION_FLIP_HORIZONTAL_ROTATE_90 = ExifInterface.ORIENTATION_TRANSPOSE;
    public static final int ORIENTATION_ROTATE_270 = ExifInterface.ORIENTATION_ROTATE_270;


    /**
     * Both codes are first folded so that UNDEFINED and anything below NORMAL become NORMAL. So
     * sameOrientation(0, 1) is true, while two different mirrored codes stay different.
     */
    public static boolean sameOrientation(int a, int b) {
        return normalizeOrientation(a) == normalizeOrientation(b);
    }

    public static int normalizeOrientation(int orientation) {
        return isNormalOrientation(orientation) ? ORIENTATION_NORMAL : orientation;
    }

    public static int readExifOrientation(File file) {
        // A default of 0 is ORIENTATION_UNDEFINED, which isNormalOrientation treats as no
        // rotation.
        return readExifOrientation(file, 0);
    }

    public static int readExifOrientation(File file, int defaultValue) {
        final String filePath = file.getPath();
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // getAttributeInt returns defaultValue when the file has no orientation tag. A read
            // error is logged and yields the same default, so callers can't tell a missing tag
            // from an unreadable file.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, defaultValue);
            return orientation;
        } catch (IOException e) {
            Log.w("SharpScan", "Cannot read exif orientation from file " + file, e);
        }
        return defaultValue;
    }

    public static boolean writeExifOrientation(File file, int orientation) throws IOException {
        final String filePath = file.getPath();
        // Values outside 0..8 return false without opening the file. An IOException from reading
        // or saving propagates to the caller.
        if (isValidOrientation(orientation)) {
            ExifInterface exif = new ExifInterface(filePath);
            String orientationString = Integer.toString(orientation);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientationString);
            // saveAttributes writes the changed tag back to the file at filePath.
            exif.saveAttributes();
            return true;
        }
        return false;
    }

    /**
     * Table lookup that steps a code one quarter turn counterclockwise. It is the inverse of
     * rotateOrientationCw: NORMAL goes to ROTATE_270, and rotateOrientationCw brings that back to
     * NORMAL. UNDEFINED stays UNDEFINED, and any code outside the table throws
     * IllegalArgumentException.
     */
    public static int rotateOrientationCcw(int orientation) {
        switch (orientation) {
            case ORIENTATION_UNDEFINED:
                return ORIENTATION_UNDEFINED;
            case ORIENTATION_NORMAL:
                return ORIENTATION_ROTATE_270;
            case ORIENTATION_FLIP_HORIZONTAL:
                return ORIENTATION_FLIP_HORIZONTAL_ROTATE_90;
            case ORIENTATION_ROTATE_180:
                return ORIENTATION_ROTATE_90;
            case ORIENTATION_FLIP_VERTICAL:
                return ORIENTATION_FLIP_VERTICAL_ROTATE_90;
            case ORIENTATION_FLIP_VERTICAL_ROTATE_90:
                return ORIENTATION_FLIP_HORIZONTAL;
            case ORIENTATION_ROTATE_90:
                return ORIENTATION_NORMAL;
            case ORIENTATION_FLIP_HORIZONTAL_ROTATE_90:
                return ORIENTATION_FLIP_VERTICAL;
            case ORIENTATION_ROTATE_270:
                return ORIENTATION_ROTATE_180;
        }
        throw new IllegalArgumentException("Unknown Exif orientation " + Integer.toString(orientation));
    }

    /**
     * Four calls return the starting code: NORMAL → ROTATE_90 → ROTATE_180 → ROTATE_270 → NORMAL.
     * Mirrored codes cycle the same way: FLIP_HORIZONTAL → FLIP_VERTICAL_ROTATE_90 → FLIP_VERTICAL
     * → FLIP_HORIZONTAL_ROTATE_90.
     */
    public static int rotateOrientationCw(int orientation) {
        switch (orientation) {
            case ORIENTATION_UNDEFINED:
                return ORIENTATION_UNDEFINED;
            case ORIENTATION_NORMAL:
                return ORIENTATION_ROTATE_90;
            case ORIENTATION_FLIP_HORIZONTAL:
                return ORIENTATION_FLIP_VERTICAL_ROTATE_90;
            case ORIENTATION_ROTATE_180:
                return ORIENTATION_ROTATE_270;
            case ORIENTATION_FLIP_VERTICAL:
                return ORIENTATION_FLIP_HORIZONTAL_ROTATE_90;
            case ORIENTATION_FLIP_VERTICAL_ROTATE_90:
                return ORIENTATION_FLIP_VERTICAL;
            case ORIENTATION_ROTATE_90:
                return ORIENTATION_ROTATE_180;
            case ORIENTATION_FLIP_HORIZONTAL_ROTATE_90:
                return ORIENTATION_FLIP_HORIZONTAL;
            case ORIENTATION_ROTATE_270:
                return ORIENTATION_NORMAL;
        }
        throw new IllegalArgumentException( "Unknown Exif orientation " + Integer.toString(orientation) );
    }

    /**
     * Adds a half turn; each result equals two rotateOrientationCw steps, so applying it twice
     * gives back the input (e.g. FLIP_HORIZONTAL becomes FLIP_VERTICAL). Codes outside the table
     * throw.
     */
    public static int flipOrientation(int orientation) {
        switch (orientation) {
            case ORIENTATION_UNDEFINED:
                return ORIENTATION_UNDEFINED;
            case ORIENTATION_NORMAL:
                return ORIENTATION_ROTATE_180;
            case ORIENTATION_FLIP_HORIZONTAL:
                return ORIENTATION_FLIP_VERTICAL;
            case ORIENTATION_ROTATE_180:
                return ORIENTATION_NORMAL;
            case ORIENTATION_FLIP_VERTICAL:
                return ORIENTATION_FLIP_HORIZONTAL;
            case ORIENTATION_FLIP_VERTICAL_ROTATE_90:
                return ORIENTATION_FLIP_HORIZONTAL_ROTATE_90;
            case ORIENTATION_ROTATE_90:
                return ORIENTATION_ROTATE_270;
            case ORIENTATION_FLIP_HORIZONTAL_ROTATE_90:
                return ORIENTATION_FLIP_VERTICAL_ROTATE_90;
            case ORIENTATION_ROTATE_270:
                return ORIENTATION_ROTATE_90;
        }
        throw new IllegalArgumentException( "Unknown Exif orientation " + Integer.toString(orientation) );
    }

    public static Matrix orientationMatrix(int orientation) {
        return buildOrientationMatrix(orientation, null, false);
    }

    /**
     * UNDEFINED, NORMAL and lower values give null, so callers can skip the transform entirely
     * instead of applying an identity matrix.
     */
    public static Matrix orientationMatrixOrNull(int orientation) {
        return isNormalOrientation(orientation)
                ? null
                : orientationMatrix(orientation);
    }

    /**
     * Rotations are about the origin with no translation, so mapped coordinates can become
     * negative. For example, ROTATE_90 sends (w, 0) to (0, w) and (0, h) to (-h, 0). UNDEFINED and
     * any code outside the table fall through the switch and yield the identity matrix.
     */
    public static Matrix buildOrientationMatrix(int orientation, PointF orientationSize, boolean inverse) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ORIENTATION_NORMAL:
                break;
            case ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ORIENTATION_FLIP_VERTICAL_ROTATE_90:
                matrix.setRotate(90);
                // postScale applies after the rotation, so the mirror acts on the rotated image.
                // Scaling first and then rotating would give the other transposed code.
                matrix.postScale(1, -1);
                break;
            case ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ORIENTATION_FLIP_HORIZONTAL_ROTATE_90:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
        }
        // The size is passed to Utils.mapSize together with the inverse flag; the returned matrix
        // itself is never inverted here.
        if (orientationSize != null) {
            // Get orientation size
            Utils.mapSize(matrix, orientationSize, inverse);
        }
        return matrix;
    }

    public static Bitmap applyMatrix(Bitmap sourceBitmap, Matrix matrix, boolean mustBeMutable) {
        if (sourceBitmap == null) {
            return null;
        }

        // A null or identity matrix returns the same Bitmap instance rather than a copy, so the
        // caller may end up holding one object under two names.
        if (matrix == null || matrix.isIdentity()) {
            return sourceBitmap;
        }

        Bitmap target = null;
        try {
            // filter is false, so there is no bilinear filtering: the quarter-turn and mirror
            // matrices built above move pixels without blending them.
            target = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, false);
            if (mustBeMutable) {
                // When the caller needs to draw into the result, the immutable bitmap from
                // createBitmap goes through Utils.mutableCopy.
                return Utils.mutableCopy(target);
            } else {
                return target;
            }
        } catch (Exception ex) {
            Log.d("SharpScan", "createBitmap fails", ex);
            // The failure is logged and rethrown unchanged, so callers still see the same
            // exception.
            throw ex;
        }
    }

    public static Bitmap applyOrientation(Bitmap sourceBitmap, int sourceOrientation) {
        if (sourceBitmap == null) {
            return null;
        }
        // Normal orientations return the input bitmap itself, which may be immutable; only the
        // transformed path is forced mutable.
        return isNormalOrientation(sourceOrientation)
                ? sourceBitmap
                : applyMatrix(sourceBitmap, orientationMatrix(sourceOrientation), true);
    }

    /**
     * Correct points according to orientation
     * @param orientation original orientation
     * @param points Matrix of points for example PointF[4] of {{0,0},{0,w},{h,0},{h,w}}
     */
    public static void transformPoints(PointF[] points, int orientation, boolean inverse, PointF orientationSize) {
        // UNDEFINED, NORMAL and lower codes leave the points untouched.
        if (points == null || orientation <= ORIENTATION_NORMAL) {
            return;
        }
        // The size is always mapped with inverse true. The method's own inverse flag only decides
        // whether the points go through the matrix or through its inverse. Each matrix built here
        // is a quarter turn, half turn, mirror or identity, so invert always succeeds.
        Matrix matrix = buildOrientationMatrix(orientation, orientationSize, true);
        if (inverse) {
            Matrix newMatrix = new Matrix();
            matrix.invert(newMatrix);
            matrix = newMatrix;
        }
        Utils.mapPoints(matrix, points);
    }

    public static boolean isLandscapeAfterOrientation(int orientation, Point size) {
        if (size == null) {
            throw new IllegalArgumentException("image size is null");
        }

        // mapRect replaces the rectangle with the bounds of its mapped corners, so sign changes
        // from the rotation don't matter. For example, 4000x3000 with ROTATE_90 becomes 3000 wide
        // by 4000 high and returns false. A square is never landscape because the test is strict.
        RectF r = new RectF(0, 0, size.x, size.y);
        Matrix m = ExifOrientation.orientationMatrix(orientation);
        m.mapRect(r);
        return r.width() > r.height();
    }

    public static boolean isNormalOrientation(int orientation) {
        // Covers UNDEFINED (0) and every negative value as well as NORMAL.
        return orientation <= ORIENTATION_NORMAL;
    }

    public static boolean isValidOrientation(int orientation) {
        // Accepts exactly the codes 0..8 defined above.
        return orientation >= ORIENTATION_UNDEFINED && orientation <= ORIENTATION_ROTATE_270;
    }

    /**
     * Only pure rotations have a degree value, and UNDEFINED counts as 0. The four mirrored codes,
     * like any unknown value, return Integer.MIN_VALUE, which callers must test for before using
     * the result as an angle.
     */
    public static int exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * @return Valid Exif orientation or 0 if the degrees argument is invalid.
     */
    public static int degreesToExif(int degrees) {
        // Only the listed values map, with 360 treated as 0; values such as -90 or 450 get
        // UNDEFINED. degreesToExif(exifToDegrees(c)) returns c for NORMAL and the three rotation
        // codes.
        switch (degrees) {
            case 0:
            case 360:
                return ExifInterface.ORIENTATION_NORMAL;
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }
}
