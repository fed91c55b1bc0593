package com.alvizo.imagesdk;

import android.os.Bundle;
import android.support.annotation.IntDef;

import java.io.Closeable;
import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base class ImageWriter is an abstract to write image to file either of single image files
 * or as page in document.
 */
public abstract class ImageWriter extends ImageSdkInstance implements Closeable {

    /** Scales paper units to millimeters. */
    public static final int Millimeters = 0;
    /** Scales paper units to inches. */
    public static final int Inches = 1;
    /** Special value of height (in units) that means 'extensible paper`. */
    public static final float Extensible = -1.0f;

    /** TIFF or PDF page or image is size of ISO A4. */
    public static final int PAPER_A4 = 1;
    /** TIFF or PDF page or image is size of ISO A5. */
    public static final int PAPER_A5 = 2;
    /** TIFF or PDF page or image is size of ISO A6. */
    public static final int PAPER_A6 = 3;
    /** TIFF or PDF page or image is size of U.S. half letter. */
    public static final int PAPER_HALF_LETTER = 4;
    /** TIFF or PDF page or image is size of Letter. */
    public static final int PAPER_LETTER = 5;
    /** TIFF or PDF page or image is size of U.S. Legal. */
    public static final int PAPER_LEGAL = 6;
    /** TIFF or PDF page or image is size of U.S. Junior Legal. */
    public static final int PAPER_JUNIOR_LEGAL = 7;
    /** TIFF or PDF page or image is size of U.S. Leger, U.S. Ledger. */
    public static final int PAPER_LEDGER = 8;
    /** TIFF or PDF page or image is size of business Card. */
    public static final int PAPER_BUSINESS_CARD = 9;
    /** TIFF or PDF page or image is size of business Card (alternate). */
    public static final int PAPER_BUSINESS_CARD2 = 10;
    /** TIFF or PDF page or image is size of mobile receipt. */
    public static final int PAPER_RECEIPT_MOBILE = 11;
    /** TIFF or PDF page or image is size of station receipt. */
    public static final int PAPER_RECEIPT_STATION = 12;
    /** TIFF or PDF page or image is size of kitchen receipt. */
    public static final int PAPER_RECEIPT_KITCHEN = 13;

    /**
     * Source retention only. Values are not checked at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = false, value = { ImageWriter.Millimeters, ImageWriter.Inches })
    public @interface Units {}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = false, value = { ImageWriter.PAPER_A4, ImageWriter.PAPER_A5, ImageWriter.PAPER_A6,
            ImageWriter.PAPER_HALF_LETTER, ImageWriter.PAPER_LETTER, ImageWriter.PAPER_LEGAL,
            ImageWriter.PAPER_JUNIOR_LEGAL, ImageWriter.PAPER_LEDGER, ImageWriter.PAPER_BUSINESS_CARD,
            ImageWriter.PAPER_BUSINESS_CARD2, ImageWriter.PAPER_RECEIPT_MOBILE,
            ImageWriter.PAPER_RECEIPT_STATION, ImageWriter.PAPER_RECEIPT_KITCHEN })
    public @interface Paper {}

    /**
     * Keys for the Bundle given to configure(). Their values are interpreted by the native writer.
     */
    public static final String CONFIG_PAGE_PAPER = "page-paper";
    public static final String CONFIG_PAGE_UNITS = "page-units";
    public static final String CONFIG_PAGE_WIDTH = "page-width";
    public static final String CONFIG_PAGE_HEIGHT = "page-height";
    /** Key of Bundle parameter to configure used compression*/
    static final String compressionConfigKey = "config-compression";

    /**
     * Package-private, so only writers in this package can extend it.
     */
    ImageWriter(final LicenseStore config) {
        super(config);
    }

    /**
     * Opens a new page or file for write.
     * @param targetFile the name of file to be created.
     * @throws ImageWriterException Invalid filename or unable to create.
     */
    public abstract void open(String targetFile) throws ImageWriterException;

    /**
     * Writes an image to the opened file.
     *
     * @param image A source image to be written.
     * @return the name of written file.
     * @throws ImageWriterException the image cannot be written.
     */
    public abstract String write(final MetaImage image) throws ImageWriterException;

    /**
     * Configures image writer. Set parameters depending on file type. For example,
     * {@link ImageWriter#CONFIG_PAGE_HEIGHT} and other or {@link ImageWriter#CONFIG_PAGE_PAPER}.
     *
     * @param config is Bundle of keys and values of configurable parameters.
     */
    public abstract void configure(Bundle config) throws ImageWriterException;

    /**
     * Closes current file or page.
     */
    @Override
    public abstract void close() throws ImageWriterException;

    /**
     * Closes current file or page and releases the writer.
     */
    @Deprecated
    public abstract void destroy() throws ImageWriterException;

    /**
     * Helper function appends the page index to image file name.
     * @param fileName target file name.
     * @param index is a page index.
     * @return a modified file name.
     */
    protected String appendPageIndex(final String fileName, final int index) {
        // -1 when the name has no dot at all.
        final int extensionIndex = fileName.lastIndexOf('.');
        final String fileBase, fileExt;
        // A dot counts as an extension only if it comes after the last separator. For example,
        // "/a.b/page" has its dot at 2 and separator at 4, so it has no extension. Without a
        // separator any dot qualifies, so ".x" gives an empty base.
        if (extensionIndex > fileName.lastIndexOf(File.separator)) {
            // Inserts page counter before extension
            fileBase = fileName.substring(0, extensionIndex);
            // The extension keeps its leading dot.
            fileExt = fileName.substring(extensionIndex);
        } else {
            // File name without extension
            fileBase = fileName;
            fileExt = "";
        }

        // Pads to at least four digits. For example, ("scan.jpg", 3) gives "scan0003.jpg" and
        // index 12345 gives five digits.
        return fileBase + String.format("%04d", index) + fileExt;
    }
}
