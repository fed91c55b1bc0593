/*
 * Writes a series of MetaImages as separate bitmap files through the ImageWriter lifecycle. open
 * sets the base path and resets the counter, configure may change the quality, each write picks
 * the next path and compresses the image, and close forgets the path. The path and the counter are
 * state shared by these calls, so open must come before the first write. The compression format is
 * fixed when the writer is constructed.
 */
package com.alvizo.imagesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

class BitmapFileWriter extends ImageWriter {
    private final Context context;
    private final Bitmap.CompressFormat format;

    private String outputPath;
    /**
     * Counts the images written since open. It advances only after a successful write, so a failed
     * write reuses the same path on the next call.
     */
    private int fileCounter;
    /**
     * Kept across open and close; only configure changes it.
     */
    private int quality = 100;

    BitmapFileWriter(@NonNull LicenseStore licenseStore, int dstFormat) {
        super(licenseStore);
        // The context is taken from the inherited application field and passed to every
        // MetaImage.write call.
        context = application;
        // dstFormat is an ordinal of Bitmap.CompressFormat. A value outside its range throws
        // ArrayIndexOutOfBoundsException.
        format = Bitmap.CompressFormat.values()[dstFormat];
    }

    @Override
    public void open(String dstPath) {
        // Reopening restarts the numbering, so the first image again takes dstPath unchanged.
        fileCounter = 0;
        outputPath = dstPath;
    }

    @Override
    public void configure(Bundle params) throws ImageWriterException {
        // A missing key keeps the current quality, which starts at 100. Accepted values are 1 to
        // 100 for any format, despite the message naming JPEG.
        int newQuality = params.getInt(ImageWriter.compressionConfigKey, quality);
        if (newQuality <= 0 || newQuality > 100) {
            throw new ImageWriterException("Invalid JPEG compression value " + newQuality);
        }
        quality = newQuality;
    }

    @Override
    @Nullable
    public String write(@NonNull MetaImage metaImage) throws ImageWriterException {
        // Create output file
        String imagePath;
        // The first image takes the path as given; each later one gets its page index appended,
        // because MetaImage.write refuses existing files.
        if (fileCounter == 0) {
            imagePath = outputPath;
        } else {
            imagePath = appendPageIndex(outputPath, fileCounter);
        }
        try {
            metaImage.write(new File(imagePath), format, quality, context);
            ++fileCounter;
            return imagePath;
        } catch (IOException e) {
            // The IOException is wrapped with the target path, so callers only see
            // ImageWriterException.
            throw new ImageWriterException("Cannot write image " + imagePath, e);
        }
    }

    @Override
    public void close() {
        // After close the path is null, so open must be called again before the next write.
        outputPath = null;
        fileCounter = 0;
    }

    @Override
    @Deprecated
    public void destroy() {
        // Has no work of its own; it delegates to close.
        close();
    }
}
