/*
 * Wraps one native writer handle, which the constructor creates from the writer type and which
 * destroy or finalize releases. Calls go open, then write, then close: open records the file name
 * before the native open, write returns the name the native side reports, and configure passes its
 * Bundle straight through. Each native failure, reported as false or as a null or empty name,
 * becomes an ImageWriterException.
 */
package com.alvizo.imagesdk;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

class ImageWriterNative extends ImageWriter {

    /**
     * PNG Image writer type that can be used as the type parameter in
     * {@link ImageSdkLibrary#newImageWriterInstance(int)}.
     */
    @Keep
    static final int TYPE_PNG = 259;
    /**
     * TIFF Image writer type that can be used as the type parameter in
     * {@link ImageSdkLibrary#newImageWriterInstance(int)} function.
     */
    @Keep
    static final int TYPE_TIFF = 257;
    /**
     * PDF Image writer type that can be used as the type parameter in
     * {@link ImageSdkLibrary#newImageWriterInstance(int)} function.
     */
    @Keep static final int TYPE_PDF = 258;

    /** Native handle of ImageWriter implementation. */
    @Keep protected long native_instance;
    /**
     * Holds the name given to the last open call; it appears only in error messages and is cleared
     * by close.
     */
    @Keep String mFileName;

    ImageWriterNative(final LicenseStore config, int writerType) {
        super(config);
        // Unlike the other natives, nativeInit is an instance method; it gets the writer type from
        // the library factory, for example TYPE_TIFF 257.
        this.native_instance = nativeInit(writerType);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            nativeDestroy(this.native_instance);
            this.native_instance = 0L;
        } finally {
            super.finalize();
        }
    }

    @Override
    public void open(String filename) throws ImageWriterException {
        mFileName = filename;
        if (!nativeOpen(native_instance, mFileName)) {
            throw new ImageWriterException("Cannot open file "+ mFileName);
        }
    }

    @Override
    public String write(MetaImage image) throws ImageWriterException {
        String filename = nativeWrite(native_instance, image);
        if (TextUtils.isEmpty(filename)) {
            throw new ImageWriterException("Cannot write page to file " + mFileName);
        }
        return filename;
    }

    @Override
    public void configure(Bundle config) throws ImageWriterException {
        if (!nativeConfigure(native_instance, config)) {
            throw new ImageWriterException("Some parameters are invalid");
        }
    }

    @Override
    public void close() throws ImageWriterException {
        try {
            if (!nativeClose(native_instance)) {
                throw new ImageWriterException("Cannot close image file " + mFileName);
            }
        } finally {
            // Runs in a finally block, so the file name is cleared even when the native close
            // fails and throws.
            mFileName = null;
        }
    }

    @Override
    @Deprecated
    public void destroy() throws ImageWriterException {
        try {
            // The finally block still frees the handle if close throws, and zeroing it means a
            // later finalize passes 0 to nativeDestroy rather than the freed handle.
            close();
        } finally {
            nativeDestroy(this.native_instance);
            this.native_instance = 0L;
        }
    }

    private native long nativeInit(int writerType);
    private static native boolean nativeConfigure(long handle, Bundle config);
    private static native boolean nativeOpen(long handle, String filename);
    private static native String nativeWrite(long handle, MetaImage source);
    private static native boolean nativeClose(long handle);
    private static native void nativeDestroy(long handle);
}
