package stubs.scanning;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;

import com.alvizo.imagesdk.ImageProcessing;
import com.alvizo.imagesdk.MetaImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Stand-in for the native library "scanning" (libscanning.so, outside code that can't be had): the
 * image processing natives of ImageProcessing, done in Java, for an instance that holds a licence
 * key only. Each works on the picture turned upright by its EXIF orientation and gives upright
 * results. A document is the largest light region of the picture; its corners are its extreme
 * points, in the order top-left, top-right, bottom-left, bottom-right.
 */
@Implements(ImageProcessing.class)
public class ShadowImageProcessing {
    @RealObject
    private ImageProcessing real;

    private boolean licensed() {
        return !TextUtils.isEmpty((String) ReflectionHelpers.getField(real, "licenseKey"));
    }

    @Implementation
    protected Point[] nativeDetectDocumentCorners(MetaImage source, Bundle options) {
        if (source == null || !licensed()) {
            return null;
        }
        final Bitmap bitmap = upright(source);
        final int step = Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight()) / 512);
        final int w = bitmap.getWidth() / step, h = bitmap.getHeight() / step;
        final int[] lum = new int[w * h];
        final int[] row = new int[bitmap.getWidth()];
        for (int y = 0; y < h; ++y) {
            bitmap.getPixels(row, 0, row.length, 0, y * step, row.length, 1);
            for (int x = 0; x < w; ++x) {
                lum[y * w + x] = luminance(row[x * step]);
            }
        }
        final int threshold = otsuThreshold(lum);
        // Label the largest 4-connected region brighter than the threshold.
        final int[] label = new int[w * h];
        final int[] stack = new int[w * h];
        int best = 0, bestSize = 0;
        for (int start = 0, next = 1; start < lum.length; ++start) {
            if (label[start] != 0 || lum[start] <= threshold) {
                continue;
            }
            int size = 0, top = 0;
            stack[top++] = start;
            label[start] = next;
            while (top > 0) {
                final int p = stack[--top];
                ++size;
                final int px = p % w, py = p / w;
                final int[] neighbours = {px > 0 ? p - 1 : -1, px < w - 1 ? p + 1 : -1, py > 0 ? p - w : -1, py < h - 1 ? p + w : -1};
                for (int q : neighbours) {
                    if (q >= 0 && label[q] == 0 && lum[q] > threshold) {
                        label[q] = next;
                        stack[top++] = q;
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size;
                best = next;
            }
            ++next;
        }
        if (bestSize < lum.length / 50 || bestSize > lum.length * 98 / 100) {
            options.putBoolean("isSmartCropMode", false);
            return null;
        }
        // Extreme points: smallest x+y, largest x-y, largest y-x, largest x+y.
        final Point[] corners = new Point[4];
        final int[] score = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int p = 0; p < label.length; ++p) {
            if (label[p] != best) {
                continue;
            }
            final int x = p % w, y = p / w;
            final int[] s = {-x - y, x - y, y - x, x + y};
            for (int i = 0; i < 4; ++i) {
                if (s[i] > score[i]) {
                    score[i] = s[i];
                    corners[i] = new Point(x, y);
                }
            }
        }
        for (Point corner : corners) {
            corner.set(corner.x * step, corner.y * step);
        }
        // Sure of the outline when the region fills its quadrilateral.
        final double area = quadArea(corners) / ((double) step * step);
        options.putBoolean("isSmartCropMode", area > 0 && bestSize / area > 0.9);
        return corners;
    }

    /** The page warped to a rectangle, cut a little inside its outline so no ground shows. */
    @Implementation
    protected MetaImage nativeCorrectDocument(MetaImage source, Point[] c) {
        if (source == null || !licensed()) {
            return null;
        }
        final float width = Math.max(distance(c[0], c[1]), distance(c[2], c[3]));
        final float height = Math.max(distance(c[0], c[2]), distance(c[1], c[3]));
        final float margin = Math.max(2, Math.max(width, height) / 256);
        final Bitmap out = Bitmap.createBitmap(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)), Bitmap.Config.ARGB_8888);
        final Matrix matrix = new Matrix();
        matrix.setPolyToPoly(
                new float[]{c[0].x, c[0].y, c[1].x, c[1].y, c[2].x, c[2].y, c[3].x, c[3].y}, 0,
                new float[]{-margin, -margin, width + margin, -margin, -margin, height + margin, width + margin, height + margin}, 0, 4);
        new Canvas(out).drawBitmap(upright(source), matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return derive(source, out, source.getColorHint());
    }

    @Implementation
    protected MetaImage nativeImageWithoutRotation(MetaImage source) {
        return source == null || !licensed() ? null : derive(source, upright(source), source.getColorHint());
    }

    /** Black on white: a pixel is black when it is darker than its neighbourhood's mean. */
    @Implementation
    protected MetaImage nativeImageBWBinarization(MetaImage source) {
        if (source == null || !licensed()) {
            return null;
        }
        final Bitmap bitmap = upright(source);
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final int[] lum = luminance(pixels(bitmap));
        final long[] integral = integral(lum, w, h);
        final int radius = Math.max(2, Math.max(w, h) / 32);
        final int percent = source.getStrongShadows() ? 75 : 85;
        final int[] out = new int[w * h];
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                final boolean dark = lum[y * w + x] * 100L < localMean(integral, w, h, x, y, radius) * percent;
                out[y * w + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
        return derive(source, Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888), MetaImage.COLOR_1BIT);
    }

    /** Grey levels stretched over the whole range; with strong shadows the background is evened first. */
    @Implementation
    protected MetaImage nativeImageGrayBinarization(MetaImage source) {
        if (source == null || !licensed()) {
            return null;
        }
        final Bitmap bitmap = upright(source);
        final int[] lum = luminance(evened(source, bitmap));
        final int[] range = percentiles(lum);
        final int[] out = new int[lum.length];
        for (int i = 0; i < lum.length; ++i) {
            final int g = stretch(lum[i], range);
            out[i] = Color.rgb(g, g, g);
        }
        return derive(source, Bitmap.createBitmap(out, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888), MetaImage.COLOR_MONO);
    }

    /**
     * Brightness stretched as in grey, each pixel keeping its colour's difference from its grey,
     * so a mark keeps its hue; with strong shadows the background is evened first.
     */
    @Implementation
    protected MetaImage nativeImageColorBinarization(MetaImage source) {
        if (source == null || !licensed()) {
            return null;
        }
        final Bitmap bitmap = upright(source);
        final int[] pixels = evened(source, bitmap);
        final int[] lum = luminance(pixels.clone());
        final int[] range = percentiles(lum);
        for (int i = 0; i < pixels.length; ++i) {
            final int shift = stretch(lum[i], range) - lum[i];
            final int p = pixels[i];
            pixels[i] = Color.rgb(clamp(Color.red(p) + shift), clamp(Color.green(p) + shift), clamp(Color.blue(p) + shift));
        }
        return derive(source, Bitmap.createBitmap(pixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888), MetaImage.COLOR_RGBA);
    }

    /** The pixels, with strong shadows each divided by the brightness around it. */
    private static int[] evened(MetaImage source, Bitmap bitmap) {
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final int[] pixels = pixels(bitmap);
        if (source.getStrongShadows()) {
            final long[] integral = integral(luminance(pixels.clone()), w, h);
            final int radius = Math.max(2, Math.max(w, h) / 16);
            for (int y = 0; y < h; ++y) {
                for (int x = 0; x < w; ++x) {
                    final long mean = Math.max(1, localMean(integral, w, h, x, y, radius));
                    final int p = pixels[y * w + x];
                    pixels[y * w + x] = Color.rgb(
                            (int) Math.min(255, Color.red(p) * 255L / mean),
                            (int) Math.min(255, Color.green(p) * 255L / mean),
                            (int) Math.min(255, Color.blue(p) * 255L / mean));
                }
            }
        }
        return pixels;
    }

    /** The stored pixels turned upright as the source's EXIF orientation says. */
    static Bitmap upright(MetaImage source) {
        final Bitmap bitmap = source.getBitmap();
        final Matrix matrix = new Matrix();
        switch (source.getExifOrientation()) {
            case MetaImage.ExifFlipHorizontal: matrix.setScale(-1, 1); break;
            case MetaImage.ExifRotate180: matrix.setRotate(180); break;
            case MetaImage.ExifFlipVertical: matrix.setScale(1, -1); break;
            case MetaImage.ExifTranspose: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case MetaImage.ExifRotate90: matrix.setRotate(90); break;
            case MetaImage.ExifTransverse: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            case MetaImage.ExifRotate270: matrix.setRotate(-90); break;
            default: return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /** A result keeps the source's metadata, and is upright. */
    private static MetaImage derive(MetaImage source, Bitmap bitmap, int colorHint) {
        final MetaImage result = new MetaImage(source);
        result.setBitmap(bitmap);
        result.setExifOrientation(MetaImage.ExifNormal);
        result.setColorHint(colorHint);
        result.setPageNumber(source.getPageNumber());
        return result;
    }

    static int luminance(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    private static int[] pixels(Bitmap bitmap) {
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** Turns the pixels into their brightness, in place. */
    private static int[] luminance(int[] pixels) {
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = luminance(pixels[i]);
        }
        return pixels;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** The threshold that best splits the histogram in two classes. */
    private static int otsuThreshold(int[] lum) {
        final long[] histogram = new long[256];
        long sum = 0;
        for (int l : lum) {
            ++histogram[l];
            sum += l;
        }
        long weightBelow = 0, sumBelow = 0;
        double bestVariance = -1;
        int threshold = 127;
        for (int t = 0; t < 256; ++t) {
            weightBelow += histogram[t];
            sumBelow += (long) t * histogram[t];
            final long weightAbove = lum.length - weightBelow;
            if (weightBelow == 0 || weightAbove == 0) {
                continue;
            }
            final double meanBelow = (double) sumBelow / weightBelow;
            final double meanAbove = (double) (sum - sumBelow) / weightAbove;
            final double variance = (double) weightBelow * weightAbove * (meanBelow - meanAbove) * (meanBelow - meanAbove);
            if (variance > bestVariance) {
                bestVariance = variance;
                threshold = t;
            }
        }
        return threshold;
    }

    private static long[] integral(int[] values, int w, int h) {
        final long[] integral = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; ++y) {
            long rowSum = 0;
            for (int x = 0; x < w; ++x) {
                rowSum += values[y * w + x];
                integral[(y + 1) * (w + 1) + x + 1] = integral[y * (w + 1) + x + 1] + rowSum;
            }
        }
        return integral;
    }

    private static long localMean(long[] integral, int w, int h, int x, int y, int radius) {
        final int x0 = Math.max(0, x - radius), y0 = Math.max(0, y - radius);
        final int x1 = Math.min(w, x + radius + 1), y1 = Math.min(h, y + radius + 1);
        final long sum = integral[y1 * (w + 1) + x1] - integral[y0 * (w + 1) + x1]
                - integral[y1 * (w + 1) + x0] + integral[y0 * (w + 1) + x0];
        return sum / ((long) (x1 - x0) * (y1 - y0));
    }

    /** The 1st and 99th percentiles. */
    private static int[] percentiles(int[] values) {
        final int[] sorted = Arrays.copyOf(values, values.length);
        Arrays.sort(sorted);
        return new int[]{sorted[sorted.length / 100], sorted[sorted.length - 1 - sorted.length / 100]};
    }

    private static int stretch(int value, int[] range) {
        if (range[1] <= range[0]) {
            return value;
        }
        return Math.max(0, Math.min(255, (value - range[0]) * 255 / (range[1] - range[0])));
    }

    private static float distance(Point a, Point b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    /** Area of the quadrilateral top-left, top-right, bottom-right, bottom-left. */
    static double quadArea(Point[] c) {
        final Point[] ring = {c[0], c[1], c[3], c[2]};
        double twice = 0;
        for (int i = 0; i < 4; ++i) {
            final Point a = ring[i], b = ring[(i + 1) % 4];
            twice += (double) a.x * b.y - (double) b.x * a.y;
        }
        return Math.abs(twice) / 2;
    }
}
