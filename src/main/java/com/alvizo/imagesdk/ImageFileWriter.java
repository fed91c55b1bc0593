package com.alvizo.imagesdk;

import android.support.annotation.IntDef;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class ImageFileWriter writes image to a separate file.
 * To obtain the writer instance use {@link ImageSdkLibrary#newImageWriterInstance(int)}.
 */
public class ImageFileWriter extends ImageWriterNative {

    /**
     * Source retention only, so nothing is enforced at run time and writeFile must check the type
     * itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = false, value = { ImageFileWriter.IMAGE_FILE_JPEG, ImageFileWriter.IMAGE_FILE_PNG,
            ImageFileWriter.IMAGE_FILE_UNKNOWN })
    public @interface ImageFileType {}
    /** Specifies the image type as a JPEG image file. */
    public static final int IMAGE_FILE_JPEG = 0;
    /** Specifies the image type as a PNG image file. */
    public static final int IMAGE_FILE_PNG = 1;
    /** Specifies the undefined type of a image file. */
    public static final int IMAGE_FILE_UNKNOWN = -1;

    /** Native implementation. See {@link ImageFileWriter#writeFile(String, int, int)} for more details. */
    private static native String nativeWriteFile(long handle, String filename, int type, int options);

    /**
     * Package-private, so instances come from ImageSdkLibrary.
     */
    ImageFileWriter(LicenseStore config, int type) {
        super(config, type);
    }

    /**
     * Writes image to file.
     * @param imageFile a name or full path of the image file.
     * @param type Selects limited file type (being supported).
     * @param options options passed to the native writer.
     * @return the name of written file.
     * @throws ImageWriterException Unsupported type or the file cannot be written.
     */
    public String writeFile(String imageFile, int type, int options) throws ImageWriterException {
        // Only JPEG and PNG get through. IMAGE_FILE_UNKNOWN and any other value throw before
        // native code is called.
        switch (type) {
        case IMAGE_FILE_JPEG:
        case IMAGE_FILE_PNG:
            break;
        default:
            throw new ImageWriterException("Image type " + type + " is not supported");
        }
        // native_instance is inherited from ImageWriterNative and was created with the writer type
        // given to the constructor.
        final String filename = nativeWriteFile(native_instance, imageFile, type, options);
        // A null or empty name means failure. mFileName is whatever open() last set, and is null
        // if open() was never called or close() ran since.
        if (TextUtils.isEmpty(filename)) {
            throw new ImageWriterException("Cannot write image " + imageFile + " to file " + mFileName);
        }
        return filename;
    }
}
