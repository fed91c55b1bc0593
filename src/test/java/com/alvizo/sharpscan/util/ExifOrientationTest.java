/*
 * Checks the EXIF orientation helpers against plain geometry. For each of the eight orientation
 * codes, the matrix for the code after a turn or a flip must map two sample points to the same
 * place as the original matrix followed by that rotation. Degree conversion and the pixel-level
 * application of an orientation are checked on a 2 by 1 bitmap.
 */
package com.alvizo.sharpscan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.alvizo.sharpscan.AppTestBase;

import org.junit.Test;

public class ExifOrientationTest extends AppTestBase {

    private static float[] mapped(Matrix matrix) {
        // The points (3, 1) and (-2, 5) are not symmetric, so different matrices map them to
        // different places. For example, a clockwise quarter turn sends (3, 1) to (-1, 3).
        final float[] points = {3, 1, -2, 5};
        matrix.mapPoints(points);
        return points;
    }

    @Test
    public void rotateAndFlipTablesTurnTheOrientationMatrices() {
        for (int o = 1; o <= 8; ++o) {
            final Matrix cw = ExifOrientation.orientationMatrix(o);
            cw.postRotate(90);
            // A tolerance of 1e-4 absorbs float rounding in the rotated matrices.
            assertArrayEquals("cw " + o, mapped(cw), mapped(ExifOrientation.orientationMatrix(ExifOrientation.rotateOrientationCw(o))), 1e-4f);
            final Matrix half = ExifOrientation.orientationMatrix(o);
            half.postRotate(180);
            // flipOrientation is checked against a half turn, so here a flip means a 180 degree
            // rotation.
            assertArrayEquals("flip " + o, mapped(half), mapped(ExifOrientation.orientationMatrix(ExifOrientation.flipOrientation(o))), 1e-4f);
            assertEquals(o, ExifOrientation.rotateOrientationCcw(ExifOrientation.rotateOrientationCw(o)));
        }
        // An undefined orientation passes through a turn unchanged rather than being refused.
        assertEquals(ExifOrientation.ORIENTATION_UNDEFINED, ExifOrientation.rotateOrientationCw(ExifOrientation.ORIENTATION_UNDEFINED));
        assertEquals(90, ExifOrientation.exifToDegrees(ExifOrientation.degreesToExif(90)));
        // Negative degrees are not wrapped around, so -90 gives an undefined orientation instead
        // of 270.
        assertEquals(ExifOrientation.ORIENTATION_UNDEFINED, ExifOrientation.degreesToExif(-90));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownCodeIsRefused() {
        // Only codes 1 to 8 are accepted; 9 throws an IllegalArgumentException.
        ExifOrientation.rotateOrientationCw(9);
    }

    @Test
    public void applyOrientationTurnsThePixelsUpright() {
        // A 2 by 1 bitmap with red on the left and blue on the right makes each pixel's
        // destination visible.
        final Bitmap stored = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        stored.setPixel(0, 0, Color.RED);
        stored.setPixel(1, 0, Color.BLUE);
        final Bitmap upright = ExifOrientation.applyOrientation(stored, ExifOrientation.ORIENTATION_ROTATE_90);
        // The quarter turn swaps the dimensions, so 2 by 1 becomes 1 by 2.
        assertEquals(1, upright.getWidth());
        assertEquals(2, upright.getHeight());
        // Turned a quarter clockwise, the left pixel goes to the top.
        assertEquals(Color.RED, upright.getPixel(0, 0));
        assertEquals(Color.BLUE, upright.getPixel(0, 1));

        // Transposed about the main diagonal, the left pixel goes to the top; about the other
        // diagonal, to the bottom.
        final Bitmap transposed = ExifOrientation.applyOrientation(stored, ExifInterface.ORIENTATION_TRANSPOSE);
        assertEquals(Color.RED, transposed.getPixel(0, 0));
        assertEquals(Color.BLUE, transposed.getPixel(0, 1));
        final Bitmap transverse = ExifOrientation.applyOrientation(stored, ExifInterface.ORIENTATION_TRANSVERSE);
        assertEquals(Color.BLUE, transverse.getPixel(0, 0));
        assertEquals(Color.RED, transverse.getPixel(0, 1));
    }
}
