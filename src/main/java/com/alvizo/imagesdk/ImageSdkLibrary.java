package com.alvizo.imagesdk;

import android.app.Application;
import android.support.annotation.IntDef;
import android.text.TextUtils;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class ImageSdkLibrary is the factory and root entry point for whole SDK.
 *
 * To get started you should call the static method {@link ImageSdkLibrary#load(Application)}
 * or {@link ImageSdkLibrary#load(Application, String)}, then create ImageSdkLibrary
 * and get various instances using appropriate functions.
 */
public class ImageSdkLibrary {

    /** A JPEG image document writer of type {@link ImageWriterType}. */
    public static final int IMAGE_WRITER_JPEG = 0;

    /** A PNG image document writer of type {@link ImageWriterType}. */
    public static final int IMAGE_WRITER_PNG = 1;

    /** A WEBP document writer of type {@link ImageWriterType}. */
    public static final int IMAGE_WRITER_WEBP = 2;

    /**
     * An image document writer with TIFF format specification of type
     * {@link ImageWriterType}.
     */
    public static final int IMAGE_WRITER_TIFF = 0x101;

    /**
     * An image document writer with PDF format specification of type
     * {@link ImageWriterType}.
     */
    public static final int IMAGE_WRITER_PDF = 0x102;

    /**
     * 0x103 is 259, the same value as ImageWriterNative.TYPE_PNG.
     */
    public static final int IMAGE_WRITER_PNG_EXT = 0x103;

    /**
     * Error code that can be returned as ImageWriter writerType.
     */
    public static final int IMAGE_WRITER_UNKNOWN = -1;


    /**
     * Covers both the single-file types 0 to 2 and the document types 0x101 to 0x103.
     * IMAGE_WRITER_UNKNOWN is outside the set.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({IMAGE_WRITER_JPEG, IMAGE_WRITER_PNG, IMAGE_WRITER_WEBP, IMAGE_WRITER_PNG_EXT, IMAGE_WRITER_TIFF, IMAGE_WRITER_PDF })
    public @interface ImageWriterType {}

    /* Key of DocumentCutout boolean parameter to check fullness */
    public static final String SDK_DOCUMENT_FULLNESS_CHECKED = "fullness-checked";

    /* Key of DocumentCutout boolean parameter to check if distortion present */
    public static final String SDK_DOCUMENT_DISTORTION_CHECKED = "distortion-checked";

    /* Key of DocumentCutout boolean parameter to check geometry of document outlines */
    public static final String SDK_CHECK_DOCUMENT_GEOMETRY = "check-geometry";

    @Deprecated
    public static final String SDK_IS_SMART_CROP = "isSmartCropMode";

    public static final String version = "2.3";

    /**
     * Written only by the static initializer. Every factory method checks it before creating an
     * instance.
     */
    private static boolean nativeLoaded = false;

    static {
        try {
            // Runs once, when the class is initialised. Failure is logged rather than rethrown, so
            // load() returns false and each factory throws IllegalStateException.
            System.loadLibrary("scanning");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError err) {
            Log.d("ImageSDK", "Cannot load native library", err);
        }
    }

    /**
     * A helper static method that stores the license key read from the application's license file.
     *
     * @param application application context.
     * @return true if the native library has been loaded, false if it was not loaded
     *      or the license key cannot be read.
     */
    public static boolean load(final Application application) {
        // A null or empty key returns false without touching the global holder, even if the native
        // library did load.
        final String licenseKey = LicenseStore.loadLicenseKey(application);
        if (!TextUtils.isEmpty(licenseKey)) {
            return load(application, licenseKey);
        } else {
            Log.e("ScanningSDK", "Cannot read license key from file");
            return false;
        }
    }

    /**
     * A helper static method that stores the given license key.
     *
     * @param application application context.
     * @param license SDK license key string.
     * @return true if the native library has been loaded.
     */
    public static boolean load(final Application application, final String license) {
        // The license is stored even when the native library failed to load. The return value
        // reports only the load result.
        LicenseStore.LicenseHolder.INSTANCE.initialize(application, license);
        return nativeLoaded;
    }

    /**
     * A helper static method that stores the license key given by a string resource.
     *
     * @param application application context.
     * @param licenseResId a resource id of string value that specifies sdk license.
     * @return true if the native library has been loaded.
     */
    public static boolean load(Application application, int licenseResId) {
        // An unknown resource id makes getString throw Resources.NotFoundException before anything
        // is stored.
        return load(application, application.getString(licenseResId));
    }

    private final LicenseStore sdkConfig;

    /**
     * Creates a new ImageSdkLibrary instance that have been previously configured
     * by {@link ImageSdkLibrary#load(android.app.Application)} method.
     */
    public ImageSdkLibrary() {
        super();
        // Null here means no load(...) call has stored a license yet, so the constructor refuses
        // to continue.
        this.sdkConfig = LicenseStore.LicenseHolder.INSTANCE.getLicense();
        if (this.sdkConfig == null) {
            throw new IllegalStateException("Method ImageSdkLibrary.load() must be called before");
        }
    }

    /**
     * Creates a new ImageSdkLibrary instance that have been configured
     * by License key read from the application's license file. This call
     * doesn't change the state {@link ImageSdkLibrary#load(android.app.Application)}.
     *
     * @param application application context.
     */
    public ImageSdkLibrary(final Application application) {
        super();
        // The key is used as read. Unlike load(Application), an empty key is not rejected here,
        // and the global holder is not changed.
        this.sdkConfig = new LicenseStore(application, LicenseStore.loadLicenseKey(application));
    }

    /**
     * Creates a new ImageSdkLibrary instance that have been configured
     * by specified License key. This call doesn't change the state
     * {@link ImageSdkLibrary#load(android.app.Application)}.
     *
     * @param application application context.
     * @param license SDK license key string.
     */
    public ImageSdkLibrary(final Application application, final String license) {
        super();
        this.sdkConfig = new LicenseStore(application, license);
    }

    /**
     * Creates a new ImageSdkLibrary instance that have been configured
     * by specified License key resource id. This call doesn't change the
     * state {@link ImageSdkLibrary#load(android.app.Application)}.
     *
     * @param application application context.
     * @param licenseResId a resource id of string value that specifies sdk license.
     */
    public ImageSdkLibrary(final Application application, final int licenseResId) {
        super();
        this.sdkConfig = new LicenseStore(application, licenseResId);
    }

    /**
     * Gets an instance to use document processing functionality.
     *
     * @return {@link ImageProcessing} instance.
     */
    public ImageProcessing newProcessingInstance() {
        // Every factory repeats this check because the static initializer only logs a load
        // failure.
        if (!nativeLoaded) {
            throw new IllegalStateException("Native library \"ImageProcessing\" was not loaded");
        }
        return new ImageProcessing(this.sdkConfig);
    }

    /**
     * Gets an instance to use to create an image document files.
     *
     * @param writerType is type of image writer which can take values
     * {@link ImageSdkLibrary#IMAGE_WRITER_JPEG}, {@link ImageSdkLibrary#IMAGE_WRITER_PNG},
     * {@link ImageSdkLibrary#IMAGE_WRITER_WEBP}, {@link ImageSdkLibrary#IMAGE_WRITER_TIFF},
     * {@link ImageSdkLibrary#IMAGE_WRITER_PDF} or {@link ImageSdkLibrary#IMAGE_WRITER_PNG_EXT}.
     *
     * @return {@link ImageWriter} instance that depends on a {@code type} value.
     *
     * @throws IllegalStateException library was not loaded.
     * @throws ImageWriterException unknown writer type.
     */
    public ImageWriter newImageWriterInstance(@ImageWriterType int writerType) throws ImageWriterException {
        if (!nativeLoaded) {
            throw new IllegalStateException("Native library \"ImageProcessing\" was not loaded");
        }
        // Public codes map to writers as follows. JPEG, PNG and WEBP keep their public code. TIFF
        // 0x101 (257), PDF 0x102 (258) and PNG_EXT 0x103 (259) equal the ImageWriterNative TYPE_
        // values. PDF alone goes through ImageFileWriter.
        switch (writerType) {
        case IMAGE_WRITER_JPEG: case IMAGE_WRITER_PNG: case IMAGE_WRITER_WEBP:
            return new BitmapFileWriter(this.sdkConfig, writerType);
        case IMAGE_WRITER_TIFF:
            return new ImageWriterNative(this.sdkConfig, ImageWriterNative.TYPE_TIFF);
        case IMAGE_WRITER_PDF:
            return new ImageFileWriter(this.sdkConfig, ImageWriterNative.TYPE_PDF);
        case IMAGE_WRITER_PNG_EXT:
            return new ImageWriterNative(this.sdkConfig, ImageWriterNative.TYPE_PNG);
        default:
            // Also reached by IMAGE_WRITER_UNKNOWN (-1).
            throw new ImageWriterException("Unknown ImageWriter type " + writerType);
        }
    }

    /**
     * Gets instance of DocumentCutout class.
     */
    public DocumentCutout newDocumentCutoutInstance() {
        if (!nativeLoaded) {
            throw new IllegalStateException("Native library \"ImageProcessing\" was not loaded");
        }
        return new DocumentCutout();
    }

    /**
     * Gets instance of CutoutAverageF class.
     */
    public CutoutAverageF newCutoutAverageInstance(int averageSize) {
        if (!nativeLoaded) {
            throw new IllegalStateException("Native library \"ImageProcessing\" was not loaded");
        }
        // A stride of 1 samples every point. averageSize becomes the history length.
        return new CutoutAverageF(1, averageSize);
    }

    /**
     * Same loaded-library check as the other factories.
     */
    public AutoShotDetector newAutoShotDetectorInstance() {
        if (!nativeLoaded) {
            throw new IllegalStateException("Native library \"ImageProcessing\" was not loaded");
        }
        return new AutoShotDetector();
    }

    /**
     * @param sdk ignored.
     *
     * @deprecated use of the function is meaningless.
     * @return instance itself.
     */
    @Deprecated
    public ImageSdkLibrary usingSdk(int sdk) {
        // Do nothing
        return this;
    }
}
