/*
 * Gathers static helpers used across the app: converting UUIDs to and from Parcelables, a base-32
 * string and URL-safe Base64; formatting byte sizes; copying, moving, deleting and checksumming
 * files; normalizing angles; and scaling, saving and showing bitmaps. Saving goes through
 * savePicture, which picks a JPEG quality, writes the file with compressToFile and then, for JPEG,
 * stamps the EXIF orientation. Showing goes through setImageToFit, which measures the view with
 * contentRect, builds a fitting matrix with fitMatrix and applies it with setImageWithMatrix,
 * waiting for a layout pass when the view has no size yet. Reflection helpers walk class
 * hierarchies through findField to show menu icons and to hand menu inflaters a themed context.
 * Nothing is cached between calls apart from the precompiled word pattern.
 */
package com.alvizo.sharpscan.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.R;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvizo.sharpscan.SharpScanApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class Utils {

    /**
     * Makes a string usable as a single file name. Each slash, ampersand, percent, asterisk,
     * colon, pipe, double quote, angle bracket, dot and space becomes an underscore. Dots are
     * replaced too, so callers add any extension after sanitizing.
     */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("filename is null");
        }

        // For example, "scan 1.jpg" becomes "scan_1_jpg".
        return name.replaceAll("[/\\&%*:|\"<>. ]", "_");
    }

    /**
     * The bounds may be passed in either order because they are swapped when max < min, so
     * clampFloat(10, 0, 15) returns 10. A NaN value passes through Math.min and Math.max and comes
     * back as NaN.
     */
    public static float clampFloat(float min, float max, float value) {
        float temp = min;
        if( max < min ){
            min = max;
            max = temp;
        }

        return Math.max(min, Math.min(max, value));
    }

    /**
     * Integer form of clampFloat with the same swap, so clampInt(10, 0, 15) is 10 and clampInt(0,
     * 10, -3) is 0.
     */
    public static int clampInt(int min, int max, int value) {
        int temp = min;
        if( max < min ){
            min = max;
            max = temp;
        }

        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns null for a null Parcelable or one holding a null UUID.
     */
    public static UUID parcelableToUuid(Parcelable p) {
        return parcelableToUuidOrDefault(p, null);
    }

    /**
     * Wraps the parsed UUID in a new AtomicReference, or returns null when there is no UUID to
     * wrap.
     */
    public static AtomicReference<UUID> parcelableToAtomicUuid(Parcelable p) {
        return uuidToAtomicReference(parcelableToUuid(p));
    }

    public static AtomicReference<UUID> uuidToAtomicReference(UUID uuid) {
        return uuid != null ? new AtomicReference<UUID>(uuid) : null;
    }

    /**
     * The argument must be a ParcelUuid; any other Parcelable type makes the cast throw
     * ClassCastException. The default covers both a null argument and a null UUID inside it.
     */
    public static UUID parcelableToUuidOrDefault(Parcelable p, UUID def) {
        if (p == null) {
            return def;
        }
        UUID value = ((ParcelUuid)p).getUuid();
        return (value != null) ? value : def;
    }

    public static Parcelable uuidToParcelable(UUID uuid) {
        if (uuid == null) return null;
        return new ParcelUuid(uuid);
    }

    /**
     * Keeps length and positions, so a null UUID becomes a null entry at the same index; a null
     * array gives null.
     */
    public static Parcelable[] uuidsToParcelables(UUID[] uuids) {
        if (uuids == null) return null;
        final int length = uuids.length;
        Parcelable[] parcelables = new Parcelable[length];
        for (int i = 0; i < length; ++i) {
            parcelables[i] = uuidToParcelable(uuids[i]);
        }
        return parcelables;
    }

    /**
     * Reverse of uuidsToParcelables: null entries, and entries holding no UUID, come back as null
     * at the same index.
     */
    public static UUID[] parcelablesToUuids(Parcelable[] parcelables) {
        if (parcelables == null) return null;
        final int length = parcelables.length;
        UUID[] uuids = new UUID[length];
        for (int i = 0; i < length; ++i) {
            uuids[i] = parcelableToUuid(parcelables[i]);
        }
        return uuids;
    }

    /**
     * Builds a new UUID from the same two halves, so the copy is equal to the source but a
     * separate instance.
     */
    public static UUID copyUuid(UUID uuid) {
        return (uuid == null) ? null : new UUID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    /**
     * Counts how many unsigned right shifts it takes to reach zero, minus one: 32 gives 5, 31
     * gives 4, 1 gives 0. Because the shift is unsigned, any negative input counts all 32 bits and
     * gives 31.
     */
    public static final int floorLog2(int v) {
        if (v == 0) {
            throw new IllegalArgumentException("call binaryRadix(0)");
        }

        int r = (-1);
        while (v != 0) {
            v >>>= 1; // v /= 2
            r += 1;
        }
        return r;
    }

    /**
     * Appends a 26-character base-32 form of the UUID to dst and returns the combined string. Each
     * character encodes 5 bits, and the most significant group comes first.
     */
    public static String appendUuidBase32(final String dst, final UUID uuid) {
        final String alpha = "0123456789ABCDEFGHIJKLMNOPQRSTUV";
        final int alphaRadix = alpha.length();

        // The alphabet has 32 symbols, so this is 5 bits per character.
        final int radix = floorLog2(alphaRadix);

        final long[] longs = { uuid.getLeastSignificantBits(), uuid.getMostSignificantBits() };
        // The two longs give 128 bits; ordering least-significant first lets bit j be read as bit
        // j % 64 of longs[j / 64].
        final int DLEN = 64/*long*/ * longs.length;
        final int STEP = radix;

        // Rounds up: (128 + 4) / 5 = 26 characters, the last one holding only the top 3 bits (125
        // to 127).
        final int count = (DLEN+STEP-1)/STEP;

        final StringBuilder result = new StringBuilder(dst);
        // Grows the builder to its final length so each character can be set by index below; every
        // reserved position is overwritten by the loop.
        result.setLength(dst.length() + count);
        for (int i = 0; i < count; ++i) {
            int curBit = i*STEP;
            // Group i covers bits i*5 up to, but not including, i*5+5, capped at 128 for the final
            // short group.
            int nextBit = Math.min(DLEN, curBit + STEP);

            long word = 0;
            for (int j = curBit; j < nextBit; ++j) {
                int idx = j / 64;
                long bit;
                try {
                    bit = (longs[idx] >> (j % 64)) & 1;
                }
                catch(IndexOutOfBoundsException e) {
                    throw e;
                }
                // Packs the group with its lowest bit at position 0, so word stays within 0..31
                // and indexes the alphabet directly.
                word |= (bit << (j-curBit));
            }
            char c;
            try {
                c = alpha.charAt((int)word);
            }
            catch(IndexOutOfBoundsException e) {
                throw e;
            }
            // Writes from the end backwards: group 0, the lowest bits, becomes the last character,
            // so the string reads most significant first.
            result.setCharAt(result.length() - i - 1, c);
        } // for i in count

        return result.toString();
    }

    /**
     * Packs each UUID as 16 bytes, high half then low half, both big-endian, and encodes the whole
     * run as URL-safe Base64 on one line. An empty array yields an empty string. IOException
     * cannot really come from an in-memory stream, but it is mapped to null.
     */
    public static String uuidsToBase64(UUID[] uuids) {
        ByteArrayOutputStream bytes = null;
        DataOutputStream data = null;
        try {
            bytes = new ByteArrayOutputStream();
            data = new DataOutputStream(bytes);
            for (UUID uuid: uuids) {
                data.writeLong(uuid.getMostSignificantBits());
                data.writeLong(uuid.getLeastSignificantBits());
            }
            return Base64.encodeToString(bytes.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
        }
        catch(IOException e) {
            return null;
        } finally {
            closeQuietly(data);
            closeQuietly(bytes);
        }
    }

    /**
     * Decodes the URL-safe Base64 produced by uuidsToBase64 back into UUIDs, reading the high half
     * first to match the write order.
     */
    public static UUID[] base64ToUuids(String base64) {
        ByteArrayInputStream bytes = null;
        DataInputStream data = null;
        try {
            bytes = new ByteArrayInputStream(Base64.decode(base64, Base64.URL_SAFE | Base64.NO_WRAP));
            data = new DataInputStream(bytes);
            List<UUID> uuids = new ArrayList<>();
            // Only whole 16-byte records are read; trailing bytes shorter than one UUID are
            // ignored.
            while (data.available() >= 16) {
                uuids.add(new UUID(data.readLong(), data.readLong()));
            }
            // Input that decodes to fewer than 16 bytes yields null rather than an empty array.
            return uuids.isEmpty() ? null : uuids.toArray(new UUID[uuids.size()]);
        }
        catch(IOException e) {
            return null;
        } finally {
            closeQuietly(data);
            closeQuietly(bytes);
        }
    }

    /**
     * Turns a byte count into a short label with K, M or G. Zero and negative counts give an empty
     * string, and counts below 1000 are shown plainly with no suffix.
     */
    public static String formatByteSize(long value) {
        if (value <= 0) {
            return "";
        }
        if (value < 1000) {
            return Long.toString(value);
        }
        // The range limits are decimal while the divisor is 1024, so 1000 bytes shows as "0.98K"
        // and 1500 bytes (1.4648) as "1.46K".
        if (value < 1000000) {
            return formatDecimal(value/1024., 3, "K");
        }
        // For example, 5,000,000 bytes is 4.768 in units of 1024 squared and formats as "4.77M".
        if (value < 1000000000) {
            return formatDecimal(value/(1024.*1024.), 3, "M");
        }
        return formatDecimal(value/(1024.*1024.*1024.), 3, "G");
    }

    private static final int[] DECIMAL_LIMITS = { 9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, Integer.MAX_VALUE };
    /**
     * Keeps about digits significant figures. 1.46 has one whole digit, so the pattern is
     * "##0.00". 976.6 has three, so it gets no fraction; 0.977 keeps its leading zero.
     */
    private static String formatDecimal(double value, int digits, String suffix) {
        // Counts digits before the point: 1.46 passes only the 10^0 test, so wholeDigits is 1;
        // 976.6 passes three tests and gives 3; values under 1 give 0.
        int wholeDigits = 0;
        while ((1.0 * Math.pow(10.0, wholeDigits)) <= Math.abs(value)) {
            ++wholeDigits;
        }
        if (wholeDigits == 0) {
            // The forced leading "0" of a value under 1 uses up one of the significant figures, so
            // the fraction gets one digit fewer.
            --digits;
        }
        StringBuilder pattern = new StringBuilder("##0");
        // Adds a fraction only when whole digits leave room: with 3 digits and 1 whole digit the
        // pattern gains two zeros, and with 3 or more whole digits it stays "##0".
        if (wholeDigits < digits) {
            pattern.append('.');
            char[] fill = new char[digits-wholeDigits];
            Arrays.fill(fill, '0');
            pattern.append(fill);
        }
        // DecimalFormat built from a pattern alone uses the default locale, so the decimal
        // separator may be a comma.
        return new DecimalFormat(pattern.toString()).format(value) + suffix;
    }

    /**
     * Returns the text from the last dot to the end, dot included: "a/b.tar.gz" gives ".gz". A
     * path with no dot gives "", and null gives null.
     */
    public static String fileExtension(String path) {
        if(path == null){
            return null;
        }
        int idx = path.lastIndexOf('.');
        return idx != -1? path.substring(idx): "";
    }

    /**
     * Copies srcFile to dstFile, or moves it when copy is false, keeping the source's
     * last-modified time on the result. Returns dstFile on success and null when either file is
     * null; copy failures are thrown as IOException.
     */
    public static File copyOrMoveFile(File srcFile, File dstFile, boolean copy) throws IOException {
        if (srcFile == null || dstFile == null) {
            return null;
        }

        if (!copy) {
            // Try move
            final long lastModified = srcFile.lastModified();
            // A rename is tried first for moves; when it fails, for example across file systems,
            // the code falls through to a copy followed by deleting the source.
            if (srcFile.renameTo(dstFile)) {
                if (dstFile.lastModified() != lastModified) {
                    dstFile.setLastModified(lastModified);
                }
                return dstFile;
            }
        }

        // Read before streaming so the destination can be stamped with the source's time after the
        // copy.
        final long lastModified = srcFile.lastModified();

        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(srcFile);
            output = new FileOutputStream(dstFile);

            byte[] buffer = new byte[4096];
            int len;
            // Streams in 4 KB chunks until read reports the end with -1.
            while((len = input.read(buffer)) > 0){
                output.write(buffer, 0, len);
            }
        } catch(IOException e) {
            // Removes the partial destination before rethrowing, so a failed copy leaves no
            // truncated file. A destination never opened is left as it was.
            if (output != null) {
                dstFile.delete();
            }
            throw e;
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }

        // Stamping happens after both streams are closed, so the final close does not change the
        // time again.
        dstFile.setLastModified(lastModified);
        if (!copy) {
            // The source is removed only after the copy has completed without an exception.
            srcFile.delete();
        }
        return dstFile;
    }

    /**
     * Deletes a file, or a directory and everything below it, depth first. A path that does not
     * exist counts as success; the walk stops and returns false at the first entry that cannot be
     * deleted, leaving the rest in place.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("dir is null");
        }

        if (!dir.exists()) {
            return true;
        }

        if (dir.isDirectory()) {
            // Children must go first because a directory can only be deleted once it is empty.
            for (String child : dir.list()) {
                if (!deleteRecursively(new File(dir, child))) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns a new map whose iteration order follows the values, ascending or descending.
     * Collections.sort is stable, so entries with equal values keep the order they had in the
     * input map.
     */
    public static Map<Camera.Size, Integer> sortByValue(Map<Camera.Size, Integer> unsortMap, final boolean ascending) {

        // 1. Convert Map to List of Map
        List<Map.Entry<Camera.Size, Integer>> list =
                new LinkedList<Map.Entry<Camera.Size, Integer>>(unsortMap.entrySet());

        // 2. Sort list with Collections.sort(), provide a custom Comparator
        Collections.sort(list, new Comparator<Map.Entry<Camera.Size, Integer>>() {
            // Descending order comes from swapping the operands instead of negating the result.
            public int compare(Map.Entry<Camera.Size, Integer> o1,
                               Map.Entry<Camera.Size, Integer> o2) {
                if (ascending) {
                    return (o1.getValue()).compareTo(o2.getValue());
                } else {
                    return (o2.getValue()).compareTo(o1.getValue());
                }
            }
        });

        // 3. Loop the sorted list and put it into a new insertion order Map LinkedHashMap
        Map<Camera.Size, Integer> sortedMap = new LinkedHashMap<Camera.Size, Integer>();
        // A LinkedHashMap is used because it keeps the sorted insertion order when the map is
        // iterated.
        for (Map.Entry<Camera.Size, Integer> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * Returns a new map that iterates in the opposite order of the given one; this is only
     * meaningful for a map with a defined order, such as the one from sortByValue.
     */
    public static Map<Camera.Size, Integer> reverseMap(Map<Camera.Size, Integer> map) {
        // 1. Convert Map to List of Map
        List<Map.Entry<Camera.Size, Integer>> list =
                new LinkedList<Map.Entry<Camera.Size, Integer>>(map.entrySet());

        Collections.reverse(list);

        // 2. Loop the reversed list and put it into a new insertion order Map LinkedHashMap
        Map<Camera.Size, Integer> sortedMap = new LinkedHashMap<Camera.Size, Integer>();
        for (Map.Entry<Camera.Size, Integer> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    // Returns [0, 359]
    public static int normalizeAngle(int value) {
        // Java's % keeps the sign of the dividend, so it is applied twice: -90 % 360 is -90, plus
        // 360 is 270, and 270 % 360 stays 270.
        return (((value % 360) + 360) % 360);
    }

    // Returns [-179, 180]
    // 0 -> 0, 1 -> 1, 181 -> -179, -1 -> -1
    public static int toSignedAngle(int value) {
        value = normalizeAngle(value);
        assert( value>=0 );
        // Integer division truncates toward zero, so (0 - 1) / 180 is 0 and 0 stays 0; 180 gives
        // 179 / 180 = 0 and stays 180; 181 gives 1 and becomes 181 - 360 = -179; 359 becomes -1.
        return value - ((value - 1) / 180) * 360;
    }

    /**
     * Snaps an angle to a multiple of quantum after shifting it by offset, returning 0..359. An
     * offset of half the quantum turns the truncation into rounding to the nearest step.
     */
    public static int quantizeAngle(int angle, int quantum, int offset) {
        if (quantum == 0) {
            throw new IllegalArgumentException("Cannot quantize angle to 0");
        }
        angle = normalizeAngle(angle) + offset;
        // For angle 100, quantum 90 and offset 45: 145 / 90 * 90 is 90. Integer division truncates
        // toward zero, so a shifted value of -30 also gives 0.
        return normalizeAngle(angle / quantum * quantum);
    }

    //-------------------------------------------------------------------------

    public static void runAfterLayout(final View view, final Runnable action) {
        // Runs action once, after the next global layout of view. The listener removes itself on
        // the first callback, so later layouts do not run the action again.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                action.run();
            }
        });
        // Forcing a layout pass ensures the callback fires even when the view has already been
        // laid out and nothing else would trigger layout.
        view.requestLayout();
    }

    /**
     * Returns the largest rectangle with the aspect ratio of point that fits inside rect, centred
     * in it. Both point sides must be positive; integer arithmetic truncates the computed side.
     */
    public static Rect inscribeRect(Rect rect, Point point) {
        if (rect == null || point == null || point.x <= 0 || point.y <= 0) {
            throw new IllegalArgumentException("Null or bad argument(s) for inscribeRect");
        }

        Rect result = new Rect(rect);

        // Cross-multiplying compares the aspect ratios without division: rect is relatively taller
        // than point when width * py < height * px, so width limits the result.
        if (rect.width() * point.y < rect.height() * point.x) {
            // use scaleX
            final int height = rect.width() * point.y / point.x;
            result.top += (rect.height() - height) / 2;
            result.bottom = result.top + height;
        }
        else {
            // use scaleY
            final int width = rect.height() * point.x / point.y;
            result.left += (rect.width() - width) / 2;
            result.right = result.left + width;
        }

        return result;
    }

    /**
     * Writes a copy of src shrunk or grown to fit inside size, keeping its aspect ratio and EXIF
     * orientation. Returns false when src is missing, cannot be decoded or the save fails.
     */
    public static boolean scaleImageFile(File src, File dest, Point size) {
        if (!src.exists()) {
            return false;
        }

        // Read image Exif orientation
        int orientation = ExifOrientation.readExifOrientation(src);

        // Read original image
        Bitmap bitmap = BitmapFactory.decodeFile(src.getPath());
        if (bitmap == null) {
            return false;
        }

        // Resize (inscribe)
        Rect target = inscribeRect( new Rect(0, 0, size.x, size.y), new Point(bitmap.getWidth(), bitmap.getHeight()));
        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, target.width(), target.height(), true/*filter*/);

        // Save result into destination
        return (Utils.savePicture(scaled, orientation, dest, 0, false) != null);
    }

    /**
     * Decodes a picture file, returning null when the file is missing, cannot be decoded or
     * decoding runs out of memory.
     */
    public static Bitmap loadBitmap(File pictureFile) {
        if (pictureFile == null) {
            throw new IllegalArgumentException("pictureFile is null");
        }

        if (pictureFile.exists()) {
            try {
                return BitmapFactory.decodeFile(pictureFile.getPath());
            }
            catch(OutOfMemoryError e) {
                Log.d("SharpScan", "Out of memory on loading picture file " + pictureFile.toString(), e);
                // The failed decode is caught and logged, and a collection is requested before
                // returning null.
                System.gc();
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Save image in JPEG format with EXIF orientation, or in PNG format with the orientation
     * applied to the pixels when alpha is set.
     *
     * @param bitmap      Bitmap to save
     * @param orientation EXIF orientation to apply.
     *                    See {@link android.media.ExifInterface#TAG_ORIENTATION ExifInterface.TAG_ORIENTATION}
     * @param fileName    Path name
     * @param quality     Quality mode: 0 - normal (75), 1 - high (100), 2 - from preferences
     * @param alpha       Save as PNG instead of JPEG
     * @return fileName in case of success or null in case of error
     * @throws IllegalStateException if fileName is null
     */
    public static File savePicture(Bitmap bitmap, int orientation, File fileName, int quality,
            boolean alpha) {
        // A null bitmap is reported as a failed save before fileName is checked, so that case
        // returns null instead of throwing.
        if (bitmap == null) {
            return null;
        }

        if (fileName == null) {
            throw new IllegalStateException("null fileName");
        }

        // An existing file is removed first; if it cannot be removed, the save fails without
        // writing anything.
        if (fileName.exists() && !fileName.delete()) {
            return null;
        }

        // Each branch below assigns the quality, so this starting value is never the one used.
        int compressQuality = 100;
        switch (quality) {
            case 1:
                compressQuality = 100;
                break;
            case 2:
                // Mode 2 reads the stored preference under this key and falls back to 100 when
                // none is set.
                compressQuality = SharpScanApp.getInstance().getPrefs().getInt("Utils.savePicture",
                        100);
                break;
            case 0:
            default:
                // Unknown modes are logged and then treated like mode 0, quality 75.
                if (quality != 0) {
                    Log.w("SharpScan", "Unknown quality mode " + Integer.toString(quality));
                }
                compressQuality = 75;
                break;
        }

        // PNG output does not get an EXIF orientation written, so the rotation is applied to the
        // pixels before saving; JPEG keeps the pixels and records the orientation instead.
        bitmap = alpha ? ExifOrientation.applyOrientation(bitmap, orientation) : bitmap;
        // Short-circuit order matters: the EXIF tag is only written after the compressed file
        // exists, and it is skipped entirely for PNG.
        if (compressToFile(bitmap, fileName, compressQuality, alpha) &&
                (alpha || setExifOrientation(fileName, orientation))) {
            return fileName;
        }

        // On any failure the partly written file is removed, so a returned null never leaves a
        // broken picture behind.
        fileName.delete();
        return null;
    }

    /**
     * Writes the bitmap as PNG or JPEG and returns the result of compress. An IOException,
     * including failing to open the file, is logged and reported as false.
     */
    private static boolean compressToFile(Bitmap bitmap, File file, int quality, boolean alpha) {
        if (bitmap == null) {
            return false;
        }

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            return bitmap.compress(alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    quality, stream);
        }
        catch(IOException e) {
            Log.d("SharpScan", "Cannot write picture to file " + file.toString(), e);
            return false;
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch(IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Turns an IOException from the EXIF write into false so savePicture can treat it like any
     * other failure.
     */
    private static boolean setExifOrientation(File file, int orientation) {
        try {
            return ExifOrientation.writeExifOrientation(file, orientation);
        }
        catch(IOException e) {
            return false;
        }
    }

    /**
     * CRC32 over the raw pixel bytes, so the result depends on the pixel configuration and
     * dimensions as well as the image content. A null bitmap gives 0.
     */
    public static long bitmapChecksum(Bitmap bitmap) {
        if (bitmap == null) { return 0; }

        // The buffer is sized from getByteCount so it holds every pixel byte that
        // copyPixelsToBuffer writes.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);

        CRC32 crc32 = new CRC32();
        crc32.update(buffer.array());
        return crc32.getValue();
    }

    /**
     * CRC32 over the file contents, read in 32 KB chunks. A null file or any read error gives 0.
     */
    public static long fileChecksum(File file) {
        if (file == null) { return 0; }

        CRC32 crc32 = new CRC32();
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[32*1024];
            int len;
            while ( (len = in.read(buffer)) > 0 ) {
                crc32.update(buffer, 0, len);
            }
            return crc32.getValue();
        }
        catch(IOException e) {
            return 0;
        } finally {
            Utils.closeQuietly(in);
        }
    }

    /**
     * A missing or null file never matches, whatever checksum is expected.
     */
    public static boolean checksumMatches(File file, long checksum) {
        return (file != null && file.exists()) ? (checksum == fileChecksum(file)) : false;
    }

    //-------------------------------------------------------------------------

    private static RectF contentRect(View view, boolean excludePadding) {
        // Returns the view's content area, or null when it is empty, as it is before the first
        // layout. With excludePadding the area is moved to start at 0,0 and only shrunk by the
        // padding; otherwise it keeps its position inside the padding.
        RectF rect = new RectF(0, 0, view.getWidth(), view.getHeight());
        if (excludePadding) {
            rect.right -= (float)(view.getPaddingLeft() + view.getPaddingRight());
            rect.bottom -= (float)(view.getPaddingTop() + view.getPaddingBottom());
        }
        else {
            rect.left += view.getPaddingLeft();
            rect.top += view.getPaddingTop();
            rect.right -= view.getPaddingRight();
            rect.bottom -= view.getPaddingBottom();
        }

        return (!rect.isEmpty()) ? rect : null;
    }

    /**
     * Shows bitmap in imageView transformed by matrix and scaled to fit the view's content area. A
     * null bitmap clears the image, and a missing or identity matrix falls back to FIT_CENTER.
     */
    public static void setImageToFit(final ImageView imageView, final Bitmap bitmap, final Matrix matrix) {

        if (imageView == null) {
            throw new IllegalArgumentException("Null imageView for setImageToFit");
        }

        if (bitmap == null) {
            setImageWithMatrix(imageView, null, null);
            return;
        }

        if (matrix == null || matrix.isIdentity()) {
            setImageWithMatrix(imageView, bitmap, null);
            return;
        }

        // Views that adjust their bounds are handed to ImageRotateTask with the bitmap and matrix
        // instead of having an image matrix set.
        if (imageView.getAdjustViewBounds()) {
            // Long way
            new ImageRotateTask(imageView, matrix).execute(bitmap);
            return;
        }

        // Uses the padding-excluded size starting at 0,0 as the target area for fitMatrix.
        RectF dstRect = contentRect(imageView, true);
        if (dstRect != null) {
            Matrix result = fitMatrix(bitmap, matrix, dstRect);
            setImageWithMatrix(imageView, bitmap, result);
        }
        else {
            // ImageView is not laid out yet -- wait for layout to know its size
            Log.w("SharpScan", "Set image to non-expanded ImageView");
            // Defers the fit until the next layout gives the view a size; if it still has none
            // then, the work goes to ImageRotateTask as for views that adjust their bounds.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so this one-time fit is not repeated on later layouts.
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    RectF dstRect = contentRect(imageView, true);
                    if (dstRect != null) {
                        Matrix result = fitMatrix(bitmap, matrix, dstRect);
                        setImageWithMatrix(imageView, bitmap, result);
                    }
                    else {
                        Log.w("SharpScan", "Even TreeViewObserver cannot expand ImageView");
                        new ImageRotateTask(imageView, matrix).execute(bitmap);
                    }
                }
            });
        }
    }

    /**
     * With adjustViewBounds set the view keeps its current scale type, and only the bitmap is
     * replaced. Otherwise a matrix selects MATRIX scaling and a null matrix selects FIT_CENTER.
     */
    static void setImageWithMatrix(ImageView imageView, Bitmap bitmap, Matrix matrix) {
        if (!imageView.getAdjustViewBounds()) {
            if (matrix != null) {
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageMatrix(matrix);
            }
            else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }
        // Clear any scrolling effects of per-matrix modifications
        imageView.scrollTo(0, 0);

        // Set after the scale type and matrix so the new image is laid out with the matrix already
        // in place.
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Builds a matrix that applies matrix, then scales the transformed image uniformly to fit
     * dstRect and centres it. The caller's matrix is copied and left unchanged.
     */
    private static Matrix fitMatrix(Bitmap bitmap, Matrix matrix, RectF dstRect) {
        if (matrix == null) {
            matrix = new Matrix();
        }

        RectF srcRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Maps the bitmap bounds through the matrix to get the bounding box of the transformed
        // image, which may have negative coordinates after a rotation.
        matrix.mapRect(srcRect);

        // Takes the smaller of the two ratios by cross-multiplying. A 400x200 bitmap rotated 90
        // degrees has 200x400 bounds; in a 300x300 area 300 * 400 is not below 300 * 200, so scale
        // is 300 / 400 = 0.75, giving 150x300.
        final float scale =
                (dstRect.width() * srcRect.height() < dstRect.height() * srcRect.width()) ?
                        (dstRect.width() / srcRect.width()) :
                        (dstRect.height() / srcRect.height());

        Matrix result = new Matrix(matrix);
        // Post-concatenation applies these in order: move the box centre to the origin, scale
        // about it, then move it to the centre of dstRect.
        result.postTranslate(-srcRect.centerX(), -srcRect.centerY());
        result.postScale(scale, scale);
        result.postTranslate(dstRect.centerX(), dstRect.centerY());

        return result;
    }

    /**
     * Closes without throwing and returns the IOException instead, or null when closing succeeded
     * or closeable was null.
     */
    public static IOException closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
            return null;
        }
        catch(IOException e) {
            return e;
        }
    }

    /**
     * Returns the same instance when it is already mutable or null, and otherwise a new mutable
     * copy in the same configuration, so the caller may own a different bitmap than it passed in.
     */
    public static Bitmap mutableCopy(Bitmap bitmap) {
        return (bitmap == null || bitmap.isMutable()) ? bitmap : bitmap.copy(bitmap.getConfig(), true);
    }

    /**
     * Replaces origin, read as a width and height, with the size of its bounding box after matrix.
     * A 400x200 size rotated 90 degrees maps to a box from (-200,0) to (0,400), so origin becomes
     * 200x400.
     */
    public static void mapSize(final Matrix matrix, PointF origin, boolean afterPosition) {
        if (matrix == null) {
            throw new IllegalArgumentException("matrix is null");
        }

        if (origin == null) {
            throw new IllegalArgumentException("origin is null");
        }

        RectF rect = new RectF(0, 0, origin.x, origin.y);
        matrix.mapRect(rect);

        if (afterPosition) {
            // When afterPosition is set, the caller's matrix is changed so the mapped box starts
            // at 0,0; in the rotation example it gains a translation of (200, 0).
            matrix.postTranslate(-rect.left, -rect.top);
        }

        origin.x = rect.width();
        origin.y = rect.height();
    }

    /**
     * Transforms each point in place through matrix. Identity matrices and empty arrays return
     * early without touching the points.
     */
    public static void mapPoints(final Matrix matrix, final PointF[] points) {
        if (matrix == null) {
            throw new IllegalArgumentException("matrix is null");
        }

        if (points == null) {
            throw new IllegalArgumentException("points is null");
        }

        if (matrix.isIdentity() || points.length == 0) {
            return;
        }

        int length = points.length;

        // Points are packed into one flat x,y array because Matrix.mapPoints works on interleaved
        // coordinates; the second loop unpacks them in the same order.
        float val[] = new float[length * 2];
        for (int idx = 0; idx < length; ++idx) {
            val[2 * idx] = points[idx].x;
            val[2 * idx + 1] = points[idx].y;
        }

        matrix.mapPoints(val);

        for (int idx = 0; idx < length; ++idx) {
            points[idx].x = val[2 * idx];
            points[idx].y = val[2 * idx + 1];
        }
    }

    /**
     * Deep copy: each PointF is newly created, so changing the copy never changes the source
     * array's points.
     */
    public static PointF[] copyPoints(PointF[] points) {
        if (points != null) {
            PointF[] dst = new PointF[points.length];
            for (int idx = 0; idx < dst.length; ++idx) {
                dst[idx] = new PointF(points[idx].x, points[idx].y);
            }
            return dst;
        }
        else {
            return null;
        }
    }

    /**
     * Matches by simple name only, starting with clazz itself and walking up to Object; classes
     * with the same simple name in different packages all match.
     */
    public static boolean hasSuperclassNamed(final Class clazz, String name) {
        Class checkedClass = clazz;
        while (checkedClass != null) {
            if (checkedClass.getSimpleName().equals(name)) {
                return true;
            }
            checkedClass = checkedClass.getSuperclass();
        }

        return false;
    }

    /**
     * Lets a caller veto a found field, which makes findField keep searching the superclasses.
     */
    private interface FieldFilter {
        public boolean accept(Field field);
    }

    /**
     * Searches clazz and then each superclass for a declared field of that name, including private
     * ones. Returns the first field the filter accepts, or null when none is found or accepted.
     */
    private static Field findField(Class clazz, String name, FieldFilter filter) {
        if (clazz == null) {
            return null;
        }

        try {
            Field found = clazz.getDeclaredField(name);
            // A rejected field is treated like a missing one, so the search goes on up the
            // hierarchy.
            return (filter == null || filter.accept(found)) ? found : findField(clazz.getSuperclass(), name, filter);
        }
        catch(NoSuchFieldException e) {
            return findField(clazz.getSuperclass(), name, filter);
        }
    }

    // Returns the object held in the "mWrappedObject" field of a menu wrapper
    private static Object unwrapMenuBuilder(final Object map) {
        // Gives null for null input and for any failure to find or read the field; failures are
        // logged, not thrown.
        if (map == null) {
            return null;
        }

        try {
            // The lookup walks superclasses, so the field is found wherever it is declared in the
            // wrapper's hierarchy.
            Field wrapperField = findField(map.getClass(), "mWrappedObject", null);
            if (wrapperField != null) {
                wrapperField.setAccessible(true);
                return wrapperField.get(map);
            }

            Log.d("SharpScan", "Cannot find wrapped field");
        }
        catch(Exception e) {
            Log.d("SharpScan", "Cannot get wrapped object", e);
        }

        return null;
    }

    /**
     * Turns on optional icons for a menu by reflection, returning true when the call was made. If
     * the object is not of a class named MenuBuilder, the object it wraps is tried instead,
     * repeatedly, until a MenuBuilder is found or unwrapping yields null.
     */
    public static boolean setMenuIconsVisible(final Object map) {
        if (map == null) {
            return false;
        }

        if (hasSuperclassNamed(map.getClass(), "MenuBuilder")) {
            try {
                // Make the menu icons visible (this would already be done
                // for us if this were a normal options menu).
                // Calls MenuBuilder.setOptionalIconsVisible
                Method m = map.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                // getDeclaredMethod looks only at the runtime class, so the method must be
                // declared there; otherwise NoSuchMethodException is logged and false returned.
                // Other reflection failures are rethrown wrapped in RuntimeException.
                m.invoke(map, true);
                return true;
            }
            catch(NoSuchMethodException e) {
                Log.e("SharpScan", "onMenuOpened", e);
                return false;
            }
            catch(Exception e) {
                // Wrap and pass
                throw new RuntimeException(e);
            }
        }

        // Recursion ends because unwrapMenuBuilder returns null when there is nothing to unwrap,
        // which the null check above turns into false.
        return setMenuIconsVisible(unwrapMenuBuilder(map));
    }

    /**
     * Sets context on the inflater's "mContext" fields by reflection and returns the same
     * inflater; the result of findField is not used.
     */
    private static MenuInflater withContext(final MenuInflater mif, final Context context) {

        // The filter replaces the inflater's "mContext" value on every matching field
        findField(mif.getClass(), "mContext", new FieldFilter() {
            @Override
            public boolean accept(Field field) {
                try {
                    field.setAccessible(true);
                    field.set(mif, context);
                }
                catch(IllegalAccessException e) {
                    Log.d("SharpScan", "Cannot change menu inflater context", e);
                }

                // Rejecting every field forces findField to visit the whole hierarchy, so a
                // "mContext" declared at any level is overwritten.
                return false;
            }
        });

        return mif;
    }

    public static MenuInflater inflaterForToolbar(View view) {
        if (view == null) {
            return null;
        }

        Context baseContext = view.getContext();
        if (view instanceof Toolbar) {
            // appcompat library toolbar
            final int resId = ((Toolbar)view).getPopupTheme();
            // The inflater is built on the plain context and then given the context themed with
            // the toolbar's popup theme, so inflated menus take the popup styling.
            Context popupContext = new ContextThemeWrapper(baseContext, resId);

            // NOTE: Context of inflater should  be themed
            return withContext(new SupportMenuInflater(baseContext), popupContext);
        }
        else if (view instanceof android.widget.Toolbar) {
            android.widget.Toolbar widgetToolbar = (android.widget.Toolbar) view;
            // The framework toolbar's popup theme is only read on Lollipop and later; older
            // versions, and any view that is not a toolbar, get null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final int resId = widgetToolbar.getPopupTheme();
                Context popupContext = new android.view.ContextThemeWrapper(baseContext, resId);

                return withContext(new MenuInflater(baseContext), popupContext);
            }

            Log.d("SharpScan", "Incompatible toolbar version");
            return null;
        }
        else {
            Log.d("SharpScan", "Unknown toolbar class " + view.getClass().getName());
            return null;
        }
    }

    /**
     * Chooses a menu inflater for an action mode that uses the activity's action bar popup theme.
     * Whenever the theme attribute, the action bar or its themed context is missing, it falls back
     * to the action mode's own inflater.
     */
    public static MenuInflater inflaterForActivity(ActionMode mode, Activity activity) {
        if (activity instanceof AppCompatActivity) {

            // Reads one attribute; the array is recycled right after reading because TypedArray
            // instances are pooled.
            TypedArray array = activity.obtainStyledAttributes(new int[]{R.attr.actionBarPopupTheme});
            final int resId = array.getResourceId(0 ,-1);
            array.recycle();

            // -1 is the default passed above, meaning the theme does not set this attribute.
            if (resId == -1) {
                return mode.getMenuInflater();
            }

            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab == null) {
                return mode.getMenuInflater();
            }

            final Context context = ab.getThemedContext();
            if (context == null) {
                return mode.getMenuInflater();
            }

            // Built on the action bar's themed context, then given the activity wrapped with the
            // popup theme.
            return withContext(new SupportMenuInflater(context), new ContextThemeWrapper(activity, resId));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Framework counterpart of the branch above, for non-AppCompat activities on Lollipop
            // or later.
            TypedArray array = activity.obtainStyledAttributes(new int[]{android.R.attr.actionBarPopupTheme});
            final int resId = array.getResourceId(0, -1);
            array.recycle();

            if (resId == -1) {
                return mode.getMenuInflater();
            }

            android.app.ActionBar ab = activity.getActionBar();
            if (ab == null) {
                return mode.getMenuInflater();
            }

            final Context context = ab.getThemedContext();
            if (context == null) {
                return mode.getMenuInflater();
            }

            return withContext(new MenuInflater(context), new android.view.ContextThemeWrapper(activity, resId));
        }
        else {
            Log.d("SharpScan", String.format("Unsupported activity class %s for API level %d", activity.getClass().getName(), Build.VERSION.SDK_INT));
            // Activities on older versions that are not AppCompat get the activity's own inflater,
            // unthemed.
            return activity.getMenuInflater();
        }
    }

    public static boolean isOffMainThread() {
        // A thread with no Looper has a null myLooper, which differs from the main looper and so
        // counts as off the main thread.
        return Looper.myLooper() != Looper.getMainLooper();
    }

    /**
     * Posts to handler from background threads; on the main thread the runnable runs at once,
     * synchronously, before this method returns.
     */
    public static void postOrRun(Handler handler, Runnable runnable) {
        if (isOffMainThread()) {
            handler.post(runnable);
        }
        else {
            runnable.run();
        }
    }

    // null goes before any string
    public static int compareStrings(String a, String b, boolean ignoreCase) {
        // Two nulls compare equal and a single null sorts first; otherwise the order is the usual
        // lexicographic one, optionally ignoring case.
        if (a == null || b == null) {
            if (a == b) {
                return 0;
            }

            return (a == null) ? -1 : 1;
        }
        else {
            return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
        }
    }

    public static <T> boolean isNullOrEmpty(T[] array) {
        return (array == null || array.length == 0);
    }

    public static String safeToString(Object object) {
        // Never returns null, so it can be concatenated or logged directly.
        return (object == null) ? "<null>" : object.toString();
    }

    /**
     * Returns the element that follows the first one equal to element. When the match is last,
     * rageAround returns the first element, wrapping around, and otherwise null; no match gives
     * null. With [a, b, c]: after b is c, after c is a when wrapping.
     */
    public static <T>T elementAfter(Iterable<T> values, T element, boolean rageAround) {
        boolean found = false;
        T candidate = null;
        Iterator<T> iter = values.iterator();
        while (iter.hasNext()) {
            T iterElement = iter.next();
            // Remembers the first element so the wrap case has it ready when the end is reached
            // after the match.
            if (rageAround && candidate == null) {
                candidate = iterElement;
            }

            if (found) {
                return iterElement;
            }

            if (iterElement.equals(element)) {
                found = true;
            }

            // Note: if found is not true -- returns null
        }
        // Reached only when nothing followed the match, or there was no match; candidate is still
        // null when wrapping is off.
        return found ? candidate : null;
    }

    /**
     * Returns the element before the first one equal to element. When the match is first and
     * ringBefore is set, the scan runs on and returns the last element, wrapping around; without
     * it a first match gives null. With [a, b, c]: before b is a, before a is c; in [a] with
     * wrapping, a is its own neighbour.
     */
    public static <T>T elementBefore(Iterable<T> values, T element, boolean ringBefore) {
        boolean found = false;
        T prevElement = null;
        Iterator<T> iter = values.iterator();
        while (iter.hasNext()) {
            T iterElement = iter.next();
            if (!found && iterElement.equals(element)) {
                // A null previous element signals the match is at the head of the sequence, which
                // is where wrapping applies.
                if (ringBefore && prevElement == null) {
                    // Element is the first one: alone, it is its own neighbour
                    found = true;
                    prevElement = iterElement;
                    // Search for last
                    continue;
                }
                found = true;
                break;
            }
            prevElement = iterElement;
        }
        // After a wrapping match, prevElement has been advanced to the final element by the
        // remaining iterations.
        return found ? prevElement : null;
    }

    /**
     * Removes only the first element equal to element through the iterator, so the iterator must
     * support remove. Returns whether anything was removed.
     */
    public static <T>boolean removeFirstMatch(Iterable<T> values, T element) {
        Iterator<T> iter = values.iterator();
        while (iter.hasNext()) {
            if (iter.next().equals(element)) {
                iter.remove();
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the index of the first match and the total count. A missing element gives a position
     * equal to the length, such as (3, 3) for three elements.
     */
    public static <T>IntPair locate(Iterable<T> values, T element) {
        int length = 0;
        int pos = 0;
        boolean found = false;
        Iterator<T> iter = values.iterator();
        while (iter.hasNext()) {
            T iterElement = iter.next();
            // The whole sequence is always traversed, even after a match, so the length is the
            // full count.
            ++length;
            if (!found) {
                if (iterElement.equals(element)) {
                    found = true;
                }
                else {
                    ++pos;
                }
            }
        }

        return new IntPair(pos, length);
    }

    /**
     * Returns the element after the first match, or, when the match is last, the element before
     * it; no match gives null. removeFound removes the matched element through the iterator. With
     * [a, b, c]: for b the result is c, for c it is b.
     */
    public static <T>T takeNextAfter(Iterable<T> values, T element, boolean removeFound) {
        boolean found = false;
        T next = null;
        Iterator<T> iter = values.iterator();
        while (iter.hasNext()) {
            T iterElement = iter.next();
            if (found) {
                return iterElement;
            }

            if (iterElement.equals(element)) {
                if (removeFound) {
                    iter.remove();
                }
                found = true;
                continue;
            }

            // Tracks the latest element that is not the match, which becomes the result when
            // nothing follows the match.
            next = iterElement;
        }

        return found ? next : null;
    }

    public static boolean almostEquals( float left, float right, float epsilon ) {
        if( epsilon < 0 ){
            throw new IllegalArgumentException("epsilon must be >= 0");
        }

        // The comparison is inclusive, so a difference exactly equal to epsilon counts as equal;
        // any NaN operand makes it false.
        return Math.abs(left-right) <= epsilon;
    }

    private static final Pattern WORD_PATTERN = Pattern.compile("\\w+");
    /**
     * Returns each run of word characters as a start and an exclusive end offset into str. Null or
     * empty input gives an empty list.
     */
    public static List<IntPair> wordRanges(String str) {
        List<IntPair> ranges = new ArrayList<>();
        if(TextUtils.isEmpty(str)){
            return ranges;
        }

        Matcher mc = WORD_PATTERN.matcher(str);
        while(mc.find()){
            int start = mc.start();
            int end = mc.end();
            ranges.add(new IntPair(start, end));
        }

        return ranges;
    }

    /**
     * For each word of str, finds the first case-insensitive occurrence of match inside that word
     * and returns its start and exclusive end in str. For "Hello world" and "or" the result is (7,
     * 9). A match crossing a word boundary is never found, and null or empty input gives an empty
     * list.
     */
    public static List<IntPair> matchRanges(String str, String match) {
        if(TextUtils.isEmpty(str) || TextUtils.isEmpty(match)) {
            return new ArrayList<>();
        }

        List<IntPair> words = wordRanges(str);
        List<IntPair> ranges = new ArrayList<>();
        String matchLower = match.toLowerCase();
        for(IntPair wordRange : words){
            // IntPair.first and second hold the word's start and exclusive end, so the substring
            // is exactly that word.
            int idx = TextUtils.substring(str, wordRange.first, wordRange.second).toLowerCase().indexOf(matchLower);
            if(idx != -1){
                // The index is relative to the word, so the word's start offset turns it back into
                // a position in str.
                int start = idx + wordRange.first;
                int end = matchLower.length() + start;
                ranges.add(new IntPair(start, end));
            }
        }
        return ranges;
    }

    /**
     * Groups the first indexCount values into runs of consecutive integers and returns each run's
     * first and last value, both inclusive. Sorts that part of the caller's array in place. [5, 1,
     * 2, 3, 7] becomes (1,3), (5,5), (7,7); zero count gives an empty array.
     */
    public static IntPair[] consecutiveRanges(int[] indexes, int indexCount){
        Arrays.sort(indexes, 0, indexCount);
        List<IntPair> bulkRanges = new ArrayList<>();
        int bulkStart = 0;
        for(int i = 0; i < indexCount; ++i){
            // Within a run, value minus position stays constant: sorted 1, 2, 3, 5, 7 at positions
            // 0 to 4 give 1, 1, 1, 2, 3, so each change of that difference starts a new run.
            // Duplicates also change it, so [2, 2] gives two separate (2, 2) runs.
            if( (indexes[i] - i) != (indexes[bulkStart] - bulkStart)){
                bulkRanges.add(new IntPair(indexes[bulkStart], indexes[i-1]));
                bulkStart = i;
            }
        }
        if(indexCount > 0){
            // The last run is never closed inside the loop, so it is added here.
            bulkRanges.add(new IntPair(indexes[bulkStart], indexes[indexCount-1]));
        }

        return bulkRanges.toArray(new IntPair[bulkRanges.size()]);
    }

    /**
     * Returns the name of the highest version code constant not greater than the running SDK
     * level, or "" when none qualifies.
     */
    public static String androidVersionName() {
        Field[] fields = Build.VERSION_CODES.class.getFields();

        TreeMap<Integer, String> buildCodeNames = new TreeMap<>();
        for (Field field : fields) {
            int buildCode = 0;
            String buildCodeName;
            try {
                // These are static fields, so the object passed is ignored; fields that are not
                // int constants throw and are skipped. When two names share a code, the one met
                // later in getFields order replaces the earlier one.
                buildCode = field.getInt(new Object());
                buildCodeName = field.getName();
                buildCodeNames.put(buildCode, buildCodeName);
            }
            catch(IllegalAccessException | IllegalArgumentException e) {
                // Pass: not an int constant (a host may add fields of its own)
            }
        }

        // Filter current build
        String versionName = "";
        // The TreeMap iterates codes in ascending order, so the last name kept before exceeding
        // SDK_INT is the closest one.
        for (Map.Entry<Integer, String> entry : buildCodeNames.entrySet()) {
            if (entry.getKey() > Build.VERSION.SDK_INT) {
                break;
            }
            versionName = entry.getValue();
        }

        return versionName;
    }

    /**
     * Resource ids are positive, so zero or a negative id clears the text instead of resolving a
     * string; a null view is ignored.
     */
    public static void setTextOrClear(TextView view, int stringId) {
        if (view != null) {
            if (stringId > 0) {
                view.setText(stringId);
            }
            else {
                view.setText(null);
            }
        }
    }

    /**
     * Returns exactly -1, 0 or 1 for less, equal and greater.
     */
    public static int compareLongs(long lhs, long rhs) {
        if (lhs < rhs) {
            return -1;
        }

        if (lhs > rhs) {
            return 1;
        }

        return 0;
    }
}
