package stubs.scanning;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.alvizo.imagesdk.MetaImage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.util.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native library "scanning" (libscanning.so, outside code that can't be had): the
 * image writers behind ImageWriterNative. Type 258 writes a PDF through Apache PDFBox, a page per
 * image, on the configured page size in mm; type 259 writes a PNG, upright, in 1 bit, grey or colour
 * by the image's colour hint. A writer without a licence key opens no file.
 */
@Implements(className = "com.alvizo.imagesdk.ImageWriterNative")
public class ShadowImageWriterNative {
    static final int TYPE_PDF = 258;
    private static final float POINTS_PER_MM = 72f / 25.4f;
    // Page size of an image when none is configured: 150 pixels per inch.
    private static final float POINTS_PER_PIXEL = 72f / 150f;

    @RealObject
    private Object real;

    static final class Writer {
        final int type;
        boolean licensed;
        String path;
        PDDocument pdf;
        float pageWidth;
        float pageHeight;
        String footerText;
        String footerUrl;
        float footerHeight;

        Writer(int type) {
            this.type = type;
        }
    }

    @Implementation
    protected long nativeInit(int writerType) {
        final Writer writer = new Writer(writerType);
        writer.licensed = !TextUtils.isEmpty((String) ReflectionHelpers.getField(real, "licenseKey"));
        return Handles.add(writer);
    }

    @Implementation
    protected static boolean nativeConfigure(long handle, Bundle config) {
        final Writer writer = Handles.get(handle);
        if (config.containsKey("footer-height")) {
            if (writer.footerHeight > 0) {
                return false;   // one footer per document
            }
            writer.footerText = config.getString("footer-text");
            writer.footerUrl = config.getString("footer-url");
            writer.footerHeight = config.getFloat("footer-height");
        }
        if (config.containsKey("page-width")) {
            writer.pageWidth = config.getFloat("page-width");
            writer.pageHeight = config.getFloat("page-height");
        }
        return true;
    }

    @Implementation
    protected static boolean nativeOpen(long handle, String filename) {
        final Writer writer = Handles.get(handle);
        final File parent = new File(filename).getAbsoluteFile().getParentFile();
        if (!writer.licensed || parent == null || !parent.isDirectory()) {
            return false;
        }
        writer.path = filename;
        if (writer.type == TYPE_PDF) {
            writer.pdf = new PDDocument();
        }
        return true;
    }

    @Implementation
    protected static String nativeWrite(long handle, MetaImage source) {
        final Writer writer = Handles.get(handle);
        try {
            final BufferedImage image = toImage(writer.type == TYPE_PDF ? source.getBitmap() : ShadowImageProcessing.upright(source), source.getColorHint());
            if (writer.type != TYPE_PDF) {
                return ImageIO.write(image, "png", new File(writer.path)) ? writer.path : null;
            }
            final PDImageXObject xObject = source.getColorHint() == MetaImage.COLOR_1BIT
                    || source.getColorHint() == MetaImage.COLOR_MONO
                    ? LosslessFactory.createFromImage(writer.pdf, image)
                    : JPEGFactory.createFromImage(writer.pdf, image, 0.9f);
            addPage(writer, xObject, source.getExifOrientation());
            return writer.path;
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static boolean nativeClose(long handle) {
        final Writer writer = Handles.get(handle);
        if (writer.pdf == null) {
            return writer.type != TYPE_PDF;
        }
        try {
            writer.pdf.save(writer.path);
            writer.pdf.close();
            writer.pdf = null;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Adds the image as a page, shown in the EXIF orientation given, fitted into the page size. */
    static void addPage(Writer writer, PDImageXObject image, int orientation) throws IOException {
        final boolean turned = orientation >= 5 && orientation <= 8;
        final float shownWidth = turned ? image.getHeight() : image.getWidth();
        final float shownHeight = turned ? image.getWidth() : image.getHeight();
        final float footer = writer.footerHeight * POINTS_PER_MM;
        float width = shownWidth * POINTS_PER_PIXEL, height = shownHeight * POINTS_PER_PIXEL;
        if (writer.pageWidth > 0) {
            width = writer.pageWidth * POINTS_PER_MM;
            // A height of -1 (extensible) or none follows the image.
            height = writer.pageHeight > 0 ? writer.pageHeight * POINTS_PER_MM : width * shownHeight / shownWidth;
        }
        final PDPage page = new PDPage(new PDRectangle(width, height + footer));
        writer.pdf.addPage(page);
        final float scale = Math.min(width / shownWidth, height / shownHeight);
        final float boxWidth = shownWidth * scale, boxHeight = shownHeight * scale;
        final float x0 = (width - boxWidth) / 2, y0 = footer + (height - boxHeight) / 2;
        try (PDPageContentStream content = new PDPageContentStream(writer.pdf, page)) {
            // The unit square of the image goes to the box, turned and flipped as EXIF says.
            final float[] p00 = place(orientation, 0, 1, x0, y0, boxWidth, boxHeight);
            final float[] p10 = place(orientation, 1, 1, x0, y0, boxWidth, boxHeight);
            final float[] p01 = place(orientation, 0, 0, x0, y0, boxWidth, boxHeight);
            content.drawImage(image, new Matrix(p10[0] - p00[0], p10[1] - p00[1],
                    p01[0] - p00[0], p01[1] - p00[1], p00[0], p00[1]));
            if (footer > 0 && writer.footerText != null) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), footer * 0.8f);
                content.newLineAtOffset(footer, footer * 0.2f);
                content.showText(writer.footerText);
                content.endText();
            }
        }
        if (footer > 0 && writer.footerUrl != null) {
            final PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle(0, 0, width, footer));
            final PDActionURI action = new PDActionURI();
            action.setURI(writer.footerUrl);
            link.setAction(action);
            page.getAnnotations().add(link);
        }
    }

    /**
     * Page position of the raw image point (u, v), both 0..1 with v downwards, once the image is
     * shown in the EXIF orientation in the box.
     */
    private static float[] place(int orientation, float u, float v, float x0, float y0, float width, float height) {
        final float su, sv;
        switch (orientation) {
            case 2: su = 1 - u; sv = v; break;
            case 3: su = 1 - u; sv = 1 - v; break;
            case 4: su = u; sv = 1 - v; break;
            case 5: su = v; sv = u; break;
            case 6: su = 1 - v; sv = u; break;
            case 7: su = 1 - v; sv = 1 - u; break;
            case 8: su = v; sv = 1 - u; break;
            default: su = u; sv = v; break;
        }
        return new float[]{x0 + su * width, y0 + (1 - sv) * height};
    }

    /** 1 bit for a 1-bit hint, 8-bit grey for a mono hint, colour otherwise. */
    static BufferedImage toImage(Bitmap bitmap, int colorHint) {
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        final int type = colorHint == MetaImage.COLOR_1BIT ? BufferedImage.TYPE_BYTE_BINARY
                : colorHint == MetaImage.COLOR_MONO ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
        final BufferedImage image = new BufferedImage(w, h, type);
        if (type == BufferedImage.TYPE_INT_RGB) {
            image.setRGB(0, 0, w, h, pixels, 0, w);
            return image;
        }
        for (int i = 0; i < pixels.length; ++i) {
            int l = ShadowImageProcessing.luminance(pixels[i]);
            if (type == BufferedImage.TYPE_BYTE_BINARY) {
                l = l < 128 ? 0 : 1;
            }
            image.getRaster().setSample(i % w, i / w, 0, l);
        }
        return image;
    }
}
