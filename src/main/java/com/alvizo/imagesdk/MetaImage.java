/*
 * Wraps a Bitmap with capture metadata (orientation, ISO, flash, platform, color hint, page
 * number, shadows flag) and fills that metadata from a source chosen by constructor: Android
 * defaults, a content Uri resolved through MediaStore and then EXIF, or a file path read through
 * EXIF. The copy constructor shares the Bitmap by reference, so the recycle helpers compare
 * instances before recycling. write compresses the bitmap into a new file, stores the orientation
 * tag for JPEG output, and, given a Context, asks the media scanner to index the file.
 */
package com.alvizo.imagesdk;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.IntDef;
import android.support.annotation.Keep;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <h3>Image file reference with metadata:</h3>
 */
@Keep
public class MetaImage {

    @Keep
    public enum DevicePlatform {
        DevicePlatformUnknown,      // Unknown or not defined
        DevicePlatformPhone4,       // iPhone 4
        DevicePlatformPhone4S,      // iPhone 4S
        DevicePlatformPhone5,       // iPhone 5
        DevicePlatformPad,          // iPad
        DevicePlatformAndroid       // Some Android device
    }
    @Keep
    public enum FlashMode {
        FM_Undefined,               // Undefined or not defined
        FM_NotFired,                // Flash not fired
        FM_Fired                    // Flash fired
    }
    /**
     * Values 0 to 8 equal the ExifInterface ORIENTATION_* constants, which is why the loaders
     * assign those constants straight into orientation; -1 marks an invalid value.
     */
    public static final int ExifInvalid = -1;
    public static final int ExifUndefined = 0;
    public static final int ExifNormal = 1;
    public static final int ExifFlipHorizontal = 2;     // left right reversed mirror
    public static final int ExifRotate180 = 3;
    public static final int ExifFlipVertical = 4;       // upside down mirror
    public static final int ExifTranspose = 5;          // flipped about top-left <--> bottom-right axis
    public static final int ExifRotate90 = 6;           // rotate 90 cw to right it
    public static final int ExifTransverse = 7;         // flipped about top-right <--> bottom-left axis
    public static final int ExifRotate270 = 8;          // rotate 270 to right it

    /**
     * SOURCE retention means the IntDef is only a lint check, so setExifOrientation still accepts
     * any int at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            ExifInvalid, // -1
            ExifUndefined,
            ExifNormal,
            ExifFlipHorizontal,
            ExifRotate180,
            ExifFlipVertical,
            ExifTranspose,
            ExifRotate90,
            ExifTransverse,
            ExifRotate270
    })
    public @interface ExifOrientation {
    }

    /**
     * No loader sets colorHint, so it keeps the field default 0, which is COLOR_UNDEFINED, until
     * setColorHint is called.
     */
    public static final int COLOR_UNDEFINED = 0;
    public static final int COLOR_1BIT = 1;
    public static final int COLOR_MONO = 2;
    public static final int COLOR_RGBA = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            COLOR_UNDEFINED,
            COLOR_1BIT,
            COLOR_MONO,
            COLOR_RGBA
    })
    public @interface ColorHint {
    }

    /**
     * Stays 0 when no source supplies an ISO value, matching the EXIF fallback used below.
     */
    @Keep
    private int iso;
    @Keep
    private FlashMode flashMode = FlashMode.FM_Undefined;
    @Keep
    private DevicePlatform devicePlatform = DevicePlatform.DevicePlatformUnknown;
    /**
     * Starts as ExifNormal; the Uri loader keeps this value when MediaStore reports an angle it
     * does not map.
     */
    @Keep
    private int orientation = ExifNormal;
    @Keep
    private boolean strongShadows;
    @Keep
    private int colorHint;
    @Keep
    private int pageNumber;
    /**
     * Remains null for the bitmap-only constructor, in which case getMetadataPath has nothing to
     * resolve.
     */
    @Keep
    private Uri metadataUri;
    @Keep
    private Bitmap bitmap;

    /**
     * Creates MetaImage object from existing Bitmap.
     * Metadata is set to Android device defaults.
     */
    @Keep
    public MetaImage(Bitmap imgBitmap) {
        bitmap = imgBitmap;
        // Leaves metadataUri null and sets only platform, orientation, ISO and flash.
        loadMetadataFromDevice();
    }

    /**
     * @param imgBitmap Existing Bitmap
     * @param resolver  Image metadata resolver
     * @param meta      Image metadata URI
     */
    public MetaImage(Bitmap imgBitmap, ContentResolver resolver, Uri meta) {
        bitmap = imgBitmap;
        metadataUri = meta;
        // metadataUri is assigned before loading so it is kept even if metadata loading logs a
        // failure and returns early.
        loadMetadataFromUri(resolver, meta);
    }

    /**
     * @param imgBitmap Existing Bitmap
     * @param path      Path to metadata file
     */
    public MetaImage(Bitmap imgBitmap, String path) {
        bitmap = imgBitmap;
        // The path is stored as a file Uri, while the metadata itself is read directly from the
        // path through EXIF.
        metadataUri = Uri.fromFile(new File(path));
        loadMetadataFromPath(path);
    }

    /**
     * Copy MetaData and Bitmap reference. The new MetaImage object shares Bitmap. An application should recycle
     * shared resources above.
     */
    public MetaImage(MetaImage imgSrc) {
        // Both objects then hold the same Bitmap instance, so recycling through either one
        // invalidates it for both.
        bitmap = imgSrc.bitmap;
        devicePlatform = imgSrc.devicePlatform;
        flashMode = imgSrc.flashMode;
        iso = imgSrc.iso;
        orientation = imgSrc.orientation;
        strongShadows = imgSrc.strongShadows;
        colorHint = imgSrc.colorHint;
        pageNumber = imgSrc.pageNumber;
        metadataUri = imgSrc.metadataUri;
    }

    public int getIso() {
        return iso;
    }

    public void setIso(int iso) {
        this.iso = iso;
    }

    public FlashMode getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(FlashMode flashMode) {
        this.flashMode = flashMode;
    }

    public DevicePlatform getDevicePlatform() {
        return devicePlatform;
    }

    public void setDevicePlatform(DevicePlatform devicePlatform) {
        this.devicePlatform = devicePlatform;
    }

    @ExifOrientation
    public int getExifOrientation() {
        return orientation;
    }

    public void setExifOrientation(@ExifOrientation int orientation) {
        this.orientation = orientation;
    }

    public boolean getStrongShadows() {
        return strongShadows;
    }

    public void setStrongShadows(boolean strongShadows) {
        this.strongShadows = strongShadows;
    }

    @ColorHint
    public int getColorHint() {
        return colorHint;
    }

    public void setColorHint(@ColorHint int colorHint) {
        this.colorHint = colorHint;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setMetadataUri(Uri metadataUri) {
        this.metadataUri = metadataUri;
    }

    public Uri getMetadataUri() {
        return metadataUri;
    }

    public String getMetadataPath(ContentResolver resolver) {
        // Returns null when metadataUri cannot be resolved, because getRealPathFromURI turns query
        // failures into null.
        return getRealPathFromURI(resolver, metadataUri);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Point getBitmapBounds() {
        if (bitmap != null) {
            // The Point carries width in x and height in y; without a bitmap the caller gets null.
            return new Point(bitmap.getWidth(), bitmap.getHeight());
        } else {
            return null;
        }
    }

    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            // Clearing the reference makes repeated calls no-ops and makes safeGetBitmap return
            // null afterwards.
            bitmap = null;
        }
    }

    public static void safeRecycleBitmap(MetaImage src, MetaImage dst) {
        // released must go first
        if (src != null) {
            // safely get and dispose Bitmap
            Bitmap dstBitmap = dst != null ? dst.bitmap : null;
            // Recycles src's bitmap only when it is not the very instance dst holds; for example,
            // after dst = new MetaImage(src) both share one bitmap and nothing is recycled, while
            // a null dst means src's bitmap is always recycled. A null src does nothing.
            if (src.bitmap != dstBitmap)
                src.recycleBitmap();
        }
    }

    public static Bitmap safeGetBitmap(MetaImage image) {
        return image != null ? image.bitmap : null;
    }

    public void ensureBitmapMutable() {
        // The copy keeps the original config, and the immutable original is recycled, so any copy
        // that shared it must not use that bitmap afterwards.
        if (bitmap != null && !bitmap.isMutable()) {
            // Create mutable bitmap
            final Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), true);
            // Get rid of current bitmap
            bitmap.recycle();
            // Assign useable bitmap
            bitmap = mutableBitmap;
        }
    }

    private void loadMetadataFromPath(String metaPath) {
        // The platform is set before EXIF is read, so it is Android even when reading fails;
        // missing tags fall back to normal orientation, ISO 0 and flash -1, which maps to
        // FM_Undefined.
        devicePlatform = DevicePlatform.DevicePlatformAndroid;
        try {
            ExifInterface exif = new ExifInterface(metaPath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            iso = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0);
            flashMode = flashModeFromExif(exif.getAttributeInt(ExifInterface.TAG_FLASH, -1 /*Invalid*/));
        } catch (IOException ex) {
            Log.e("ImageSDK", "Unable to get image exif", ex);
        }
    }

    private void loadMetadataFromUri(ContentResolver resolver, Uri meta) {
        devicePlatform = DevicePlatform.DevicePlatformAndroid;
        // Returns -1 when the query gives no cursor or no row; exceptions from the query itself
        // are not caught and reach the constructor.
        int exifOrientation = getOrientationAngleFromMediaStore(resolver, meta);
        // Maps the MediaStore angle to an EXIF constant, e.g. 90 becomes ORIENTATION_ROTATE_90
        // (6); -1 and any other angle leave orientation at its current value.
        switch (exifOrientation) {
        default:
            // Unknown
            break;
        case 0:
            orientation = ExifInterface.ORIENTATION_NORMAL;
            break;
        case 90:
            orientation = ExifInterface.ORIENTATION_ROTATE_90;
            break;
        case 180:
            orientation = ExifInterface.ORIENTATION_ROTATE_180;
            break;
        case 270:
            orientation = ExifInterface.ORIENTATION_ROTATE_270;
            break;
        }
        try {
            String metadataPath = getRealPathFromURI(resolver, meta);
            if (metadataPath == null) {
                Log.e("ImageSDK", String.format("Failed to load metadata for image %s", meta.toString()));
                // On this early return orientation may already come from MediaStore, but ISO and
                // flash keep their defaults.
                return;
            }
            ExifInterface exif = new ExifInterface(metadataPath);
            // The EXIF orientation is read only when MediaStore gave no angle, so any non-negative
            // MediaStore value, even an unmapped one, wins over EXIF.
            if (exifOrientation < 0) {
                // Retrieve from EXIF
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            iso = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0);
            flashMode = flashModeFromExif(exif.getAttributeInt(ExifInterface.TAG_FLASH, -1 /*Invalid*/));
        } catch (IOException ex) {
            Log.e("ImageSDK", "Unable to get image exif", ex);
        }
    }

    private void loadMetadataFromDevice() {
        // No source is read here; the values are fixed defaults for a bitmap captured on this
        // device.
        devicePlatform = DevicePlatform.DevicePlatformAndroid;
        orientation = ExifInterface.ORIENTATION_NORMAL;
        iso = 0;
        flashMode = FlashMode.FM_Undefined;
    }

    public static String getRealPathFromURI(ContentResolver resolver, Uri contentUri) {
        String path = null;
        Cursor cursor = null;
        try {
            // Only the DATA column is requested; when the resolver returns no cursor the method
            // returns null.
            cursor = resolver.query(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor == null) {
                return path;
            }
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(columnIndex);
            return path;
        } catch (Exception e) {
            Log.e("ImageSDK", String.format("Cannot retrieve real path for URI %s.", String.valueOf(contentUri)));
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The method retrieves image orientation on CW in degrees: 0, 90, 180, 270
     *
     * @return -1 if image safely was not found or returns image orientation on success.
     */
    private static int getOrientationAngleFromMediaStore(ContentResolver resolver, Uri imageUri) {
        // Reads the first column of the first row, the only column requested; an empty result
        // keeps -1.
        Cursor cur = resolver.query(imageUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        int result = -1;
        if (cur != null) {
            if (cur.moveToFirst()) {
                result = cur.getInt(0);
            }
            cur.close();
        }

        return result;
    }

    private FlashMode flashModeFromExif(int exifMode) {

        switch (exifMode) {
        // -1 is the default passed by both loaders when the flash tag is absent.
        case -1 /* Invalid tag */:
            return FlashMode.FM_Undefined;
            // Flash did not fire
        case 0x00 /*No*/:
        case 0x08 /*On*/:
        case 0x10 /*Off*/:
        case 0x14 /*Off (no strobe)*/:
        case 0x18 /*Auto*/:
        case 0x20 /*No flash*/:
        case 0x30 /*Off*/:
        case 0x50 /*Auto*/:
        case 0x58 /*Auto*/:
            return FlashMode.FM_NotFired;
            // Flash fired
        case 0x01 /*Yes*/:
        case 0x05 /*Yes (no strobe)*/:
        case 0x07 /*Yes (strobe)*/:
        case 0x09 /*Yes*/:
        case 0x0d /*Yes (no strobe)*/:
        case 0x0f /*Yes (strobe)*/:
        case 0x19 /*Auto*/:
        case 0x1d /*Auto (no strobe)*/:
        case 0x1f /*Auto (strobe)*/:
        case 0x41 /*Yes (<>) */:
        case 0x45 /*Yes (<>) */:
        case 0x47 /*Yes (<>) */:
        case 0x49 /*Yes (<>) */:
        case 0x4d /*Yes (<>) */:
        case 0x4f /*Yes (<>) */:
        case 0x59 /*Auto (<>) */:
        case 0x5d /*Auto (<>) */:
        case 0x5f /*Auto (<>) */:
            return FlashMode.FM_Fired;
        // Values not listed above are logged in hex and treated as FM_Undefined, the same result
        // as a missing tag.
        default:
            Log.w("ImageSDK", String.format("Undefinded Exif flash mode 0x%08x", exifMode));
            return FlashMode.FM_Undefined;
        }
    }

    /*package*/ void write(File output, Bitmap.CompressFormat format, int quality, Context context)
            throws IOException {
        // Create file
        if (!output.createNewFile()) {
            // createNewFile returns false when the file already exists, so write refuses to
            // overwrite and the caller must supply a path that does not exist yet.
            throw new ImageWriterException("Cannot create file " + output.getAbsolutePath());
        }

        // Compress image
        FileOutputStream outstream = new FileOutputStream(output);
        // The bitmap must be non-null here; quality is applied by lossy formats such as JPEG.
        bitmap.compress(format, quality, outstream);
        outstream.close();

        // Update Exif
        if (Bitmap.CompressFormat.JPEG.equals(format) && orientation > 0) {
            // The tag is written only for JPEG output with a positive orientation, so invalid (-1)
            // and undefined (0) are skipped; a failure is only logged and the compressed file is
            // kept.
            try {
                ExifInterface outExif = new ExifInterface(output.getAbsolutePath());
                outExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                outExif.saveAttributes();
            } catch (IOException e) {
                Log.w("ImageSDK", String.format("Cannot write orientation %d to file %s", orientation, output.getAbsolutePath()), e);
            }
        }

        // A null Context skips the media scan; the scan is started without a callback, so write
        // does not wait for it.
        if (context != null) {
            MediaScannerConnection.scanFile(context, new String[]{output.getAbsolutePath()}, null, null);
        }
    }
}
