/*
 * Writes PDF output through the imaging SDK's ImageWriter, passing page-size and footer options in
 * Bundles. An instance keeps one writer: the caller opens the output file, adds pages from image
 * files with writeFile or from MetaImage objects with writePage, and then calls close. saveImage
 * writes one MetaImage in a single call with its own writer, which it configures, opens, writes
 * and closes.
 */
package com.alvizo.sharpscan.util;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;

import com.alvizo.imagesdk.ImageFileWriter;
import com.alvizo.imagesdk.ImageSdkLibrary;
import com.alvizo.imagesdk.ImageWriter;
import com.alvizo.imagesdk.ImageWriterException;
import com.alvizo.imagesdk.MetaImage;

import java.io.File;

public class PdfWriter {
    private final ImageWriter writer;

    /**
     * Throws when the SDK cannot create the writer, so every constructed instance holds one.
     */
    public PdfWriter() throws ImageWriterException {
        final ImageSdkLibrary sdk = new ImageSdkLibrary();
        // writeFile casts this writer to ImageFileWriter, so the format code passed here must
        // produce that type.
        writer = sdk.newImageWriterInstance(ImageSdkLibrary.IMAGE_WRITER_PDF);
    }

    public void open(File outFile) throws ImageWriterException {
        final String strPath = outFile.getAbsolutePath();
        writer.open(strPath);
    }

    /**
     * A rejected configuration is only logged, so the caller gets no sign that the footer was not
     * applied.
     */
    public void setFooter(String text, String url, float height) {
        final Bundle options = new Bundle();
        options.putString("footer-text", text);
        options.putString("footer-url", url);
        options.putFloat("footer-height", height);
        try {
            writer.configure(options);
        } catch (ImageWriterException e) {
            Log.d("SharpScan", "The PDF footer already defined");
        }
    }

    /**
     * The page size is set again before each image, so pages of one PDF can differ in size.
     */
    public void writeFile(File imageFile, int orientation, boolean isPng, float width, float height) throws ImageWriterException {
        final Bundle options = new Bundle();
        options.putFloat("page-width", width);
        options.putFloat("page-height", height);
        writer.configure(options);

        final String strPath = imageFile.getAbsolutePath();
        final ImageFileWriter imageWriter = (ImageFileWriter) writer;
        // The SDK takes the file type and, as its options, the EXIF orientation.
        imageWriter.writeFile(strPath, isPng ? ImageFileWriter.IMAGE_FILE_PNG : ImageFileWriter.IMAGE_FILE_JPEG, orientation);
    }

    /**
     * Like writeFile, but takes an in-memory MetaImage, and the size options apply to this page.
     */
    public void writePage(MetaImage metaImage, float pageWidth, float pageHeight) throws ImageWriterException {
        final Bundle bundle = new Bundle();
        bundle.putFloat("page-width", pageWidth);
        bundle.putFloat("page-height", pageHeight);
        writer.configure(bundle);

        writer.write(metaImage);
    }

    /**
     * Reports a failed close as false instead of throwing; the error goes only to the debug log.
     */
    public boolean close() {
        try {
            writer.close();
            return true;
        } catch (ImageWriterException e) {
            Log.d("SharpScan", "Failed to close PDF writer", e);
        }
        return false;
    }

    public static boolean saveImage(MetaImage image, File file, PointF pageSize, Footer footer) {
        // Passes format code 259 unchanged to the SDK, and every failure comes back as false.
        return saveImageWithFormat(image, file, 259, pageSize, footer);
    }

    private static boolean saveImageWithFormat(MetaImage image, File file, int format, PointF pageSize, Footer footer) {
        try {
            final ImageWriter writer = new ImageSdkLibrary().newImageWriterInstance(format);
            // A Bundle is built only when there is a footer or a page size, so configure is
            // skipped when both are null.
            Bundle options = null;

            if (footer != null) {
                if (options == null) {
                    options = new Bundle();
                }
                footer.applyTo(options);
            }

            if (pageSize != null) {
                if (options == null) {
                    options = new Bundle();
                }
                options.putFloat("page-width", pageSize.x);
                options.putFloat("page-height", pageSize.y);
            }

            if (options != null) {
                // A rejected configuration does not stop the write; the image is still written.
                try {
                    writer.configure(options);
                } catch (ImageWriterException e) {
                    // Do nothing
                }
            }

            writer.open(file.getAbsolutePath());
            // The finally makes close run even when write throws, before the outer catch logs and
            // returns false.
            try {
                writer.write(image);
            } finally {
                writer.close();
            }

            return true;
        } catch (ImageWriterException e) {
            Log.d("SharpScan", "Cannot write image to " + format, e);
        }
        return false;
    }

    /**
     * Footer text, link and height, written under the same Bundle keys that setFooter uses.
     */
    public static class Footer {
        public String text;
        public String url;
        public float height;

        public void applyTo(Bundle options) {
            options.putString("footer-text", text);
            options.putString("footer-url", url);
            options.putFloat("footer-height", height);
        }
    }
}
