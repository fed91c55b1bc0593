/*
 * Exercises the image library on pictures drawn in code. It covers corner detection, perspective
 * correction into an upright page, the black-and-white, grey and colour modes, and the PDF, JPEG
 * and PNG writers. Work is done only after a licence is loaded through processing(), and the base
 * class drops that licence after each test. Expected places come from the page that pagePicture()
 * draws, whose corners are PAGE.
 */
package com.alvizo.imagesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;

import com.alvizo.sharpscan.AppTestBase;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class ImageSdkTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Loads the licence before building the library, so the instance returned can do work. Tests
     * that need only a writer call it for the licence and discard the result.
     */
    private static ImageProcessing processing() {
        loadLicence();
        return new ImageSdkLibrary().newProcessingInstance();
    }

    @Test
    public void findsTheCornersOfALightPageOnADarkGround() {
        Bundle info = new Bundle();
        // The detector fills the info bundle as a side channel, and once a page is found it must
        // report smart crop mode there.
        Corners corners = processing().detectDocumentCorners(new MetaImage(pagePicture()), info);
        for (int i = 0; i < 4; ++i) {
            // Corners come back in PAGE's order, each within 3 pixels of where the page was drawn.
            assertEquals(PAGE[i].x, corners.points[i].x, 3);
            assertEquals(PAGE[i].y, corners.points[i].y, 3);
        }
        assertTrue(info.getBoolean("isSmartCropMode"));

        // A plain grey picture has no edge to find, so detection must give null rather than the
        // whole frame.
        Bitmap empty = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        empty.eraseColor(Color.GRAY);
        assertNull(processing().detectDocumentCorners(new MetaImage(empty), new Bundle()));
    }

    @Test
    public void aPictureStoredSidewaysIsFoundAndWarpedUprightWithCleanEdges() {
        // The stored pixels are turned 270 clockwise, which is a quarter anticlockwise, and the
        // EXIF value asks for a quarter turn to show them, so the shown picture is upright as
        // drawn.
        MetaImage source = new MetaImage(turned(pagePicture(), 270));
        source.setExifOrientation(MetaImage.ExifRotate90);
        Corners corners = processing().detectDocumentCorners(source, new Bundle());
        // Corners are expected in the shown orientation, not the stored one, so they match PAGE
        // unchanged.
        for (int i = 0; i < 4; ++i) {
            assertEquals(PAGE[i].x, corners.points[i].x, 3);
            assertEquals(PAGE[i].y, corners.points[i].y, 3);
        }
        MetaImage page = processing().correctDocument(source, corners);
        Bitmap out = page.getBitmap();
        // The size follows the page's edges: x from 60 to 330 gives 270 wide, and y from about 45
        // to 255 gives 210 high.
        assertEquals(270, out.getWidth(), 2);
        assertEquals(210, out.getHeight(), 2);
        // The result's pixels are already upright, so it carries the normal orientation and is
        // never turned twice.
        assertEquals(MetaImage.ExifNormal, page.getExifOrientation());
        // The ground is gone, up to every edge; the line of text is kept.
        for (int x = 0; x < out.getWidth(); ++x) {
            // The y step is 1 only in the first and last column; elsewhere it jumps by height
            // minus one, so with a height of 210 each inner column checks only y 0 and 209.
            for (int y = 0; y < out.getHeight(); y += x == 0 || x == out.getWidth() - 1 ? 1 : out.getHeight() - 1) {
                assertTrue(x + "," + y, Color.red(out.getPixel(x, y)) > 180);
            }
        }
        // The text bar, drawn at 120..280 by 120..135, lands near 60..220 by 70..85 once the
        // page's corner at about (60, 50) is taken off, so (125, 80) is inside it.
        assertTrue(Color.red(out.getPixel(125, 80)) < 80);
    }

    @Test
    public void colourModesMakeBlackAndWhiteGreyAndColourPages() {
        ImageProcessing processing = processing();
        // Correcting with the known corners skips detection, so every mode below works on the same
        // upright page.
        MetaImage page = processing.correctDocument(new MetaImage(pagePicture()), new Corners(PAGE));
        // Null input gives null back, not an exception.
        assertNull(processing.imageBWBinarization(null));

        MetaImage bw = processing.imageBWBinarization(page);
        assertEquals(MetaImage.COLOR_1BIT, bw.getColorHint());
        Bitmap b = bw.getBitmap();
        for (int x = 0; x < b.getWidth(); x += 7) {
            for (int y = 0; y < b.getHeight(); y += 7) {
                int c = b.getPixel(x, y);
                // Sampling every seventh pixel each way: a 1-bit result may hold only pure black
                // or pure white.
                assertTrue(c == Color.BLACK || c == Color.WHITE);
            }
        }
        // (125, 80) lies in the text bar and (30, 30) on bare paper above it.
        assertEquals(Color.BLACK, b.getPixel(125, 80));
        assertEquals(Color.WHITE, b.getPixel(30, 30));

        Bitmap grey = processing.imageGrayBinarization(page).getBitmap();
        // (80, 160) falls inside the red mark, drawn at 120..160 by 180..220 and shifted by the
        // page's corner, so grey mode must give it equal channels.
        int c = grey.getPixel(80, 160);
        assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
        assertEquals(255, Color.red(grey.getPixel(30, 30)), 10);

        // A shadow across a note stays in grey, unless strong shadows even the background.
        Bitmap note = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(note);
        canvas.drawColor(Color.rgb(235, 232, 225));
        // A new Paint is opaque black, so the bar at 40..260 by 40..50 is the note's ink.
        Paint ink = new Paint();
        canvas.drawRect(40, 40, 260, 50, ink);
        Paint shadow = new Paint();
        // The shadow fades from black at alpha 150 at x 0 to nothing at x 200, and CLAMP keeps it
        // clear beyond, so x 10 is deep in shadow and x 290 has none.
        shadow.setShader(new LinearGradient(0, 0, 200, 0, Color.argb(150, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 300, 200, shadow);
        MetaImage shadowed = new MetaImage(note);
        assertTrue(Color.red(processing.imageGrayBinarization(shadowed).getBitmap().getPixel(10, 150)) < 150);
        // The flag is set on the same MetaImage, so the second call differs from the first only by
        // it.
        shadowed.setStrongShadows(true);
        grey = processing.imageGrayBinarization(shadowed).getBitmap();
        // Shadowed and unshadowed paper on one row must now come out within 15 of each other.
        assertEquals(Color.red(grey.getPixel(290, 150)), Color.red(grey.getPixel(10, 150)), 15);

        // Colour keeps a mark's hue, even with no other ink on the note.
        note.eraseColor(Color.rgb(235, 232, 225));
        // eraseColor cleared both the line and the shadow, so the red square drawn next is the
        // note's only ink.
        ink.setColor(Color.rgb(200, 30, 30));
        canvas.drawRect(120, 80, 160, 120, ink);
        MetaImage colour = processing.imageColorBinarization(new MetaImage(note));
        assertEquals(MetaImage.COLOR_RGBA, colour.getColorHint());
        int mark = colour.getBitmap().getPixel(140, 100);
        assertTrue(Color.red(mark) > Color.green(mark) + 100);
    }

    @Test
    public void writesAPdfOfTwoPagesOnTheConfiguredPaper() throws Exception {
        // The picture is saved as a JPEG first, so writeFile can add an already encoded file by
        // its path.
        File jpeg = folder.newFile("page.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            pagePicture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        processing();
        ImageFileWriter pdf = (ImageFileWriter) new ImageSdkLibrary().newImageWriterInstance(ImageSdkLibrary.IMAGE_WRITER_PDF);
        File file = new File(folder.getRoot(), "doc.pdf");
        pdf.open(file.getPath());
        Bundle a4 = new Bundle();
        a4.putFloat(ImageWriter.CONFIG_PAGE_WIDTH, 210);
        a4.putFloat(ImageWriter.CONFIG_PAGE_HEIGHT, 297);
        pdf.configure(a4);
        // The first page comes from the JPEG file, marked for a quarter turn, and the second from
        // a bitmap.
        pdf.writeFile(jpeg.getPath(), ImageFileWriter.IMAGE_FILE_JPEG, MetaImage.ExifRotate90);
        pdf.write(new MetaImage(pagePicture()));
        pdf.close();

        try (PDDocument doc = Loader.loadPDF(file)) {
            assertEquals(2, doc.getNumberOfPages());
            // getPage counts from zero, so this is the bitmap page; 210 mm at 72 points per inch
            // is 210 / 25.4 × 72 ≈ 595.3, and 297 mm gives ≈ 841.9.
            assertEquals(595.3f, doc.getPage(1).getMediaBox().getWidth(), 0.5f);
            assertEquals(841.9f, doc.getPage(1).getMediaBox().getHeight(), 0.5f);
        }
    }

    @Test
    public void writesEachImageAfterOneOpenToAFileOfItsOwn() throws Exception {
        processing();
        ImageWriter jpeg = new ImageSdkLibrary().newImageWriterInstance(ImageSdkLibrary.IMAGE_WRITER_JPEG);
        File file = new File(folder.getRoot(), "page.jpg");
        jpeg.open(file.getPath());
        assertEquals(file.getPath(), jpeg.write(new MetaImage(pagePicture())));
        // Only the first write uses the opened path as given; the next is named page0001.jpg
        // beside it, so one open serves a series of files.
        assertEquals(new File(folder.getRoot(), "page0001.jpg").getPath(), jpeg.write(new MetaImage(pagePicture())));
        jpeg.close();
    }

    @Test
    public void aCopyKeepsTheMetadata() {
        // Binarization sets the 1-bit hint and the page number is set by hand, so the copy
        // constructor must carry both.
        MetaImage page = processing().imageBWBinarization(new MetaImage(pagePicture()));
        page.setPageNumber(2);
        MetaImage copy = new MetaImage(page);
        assertEquals(MetaImage.COLOR_1BIT, copy.getColorHint());
        assertEquals(2, copy.getPageNumber());
    }

    @Test
    public void writesA1BitPngForA1BitImage() throws Exception {
        ImageProcessing processing = processing();
        MetaImage bw = processing.imageBWBinarization(new MetaImage(pagePicture()));
        ImageWriter png = new ImageSdkLibrary().newImageWriterInstance(ImageSdkLibrary.IMAGE_WRITER_PNG_EXT);
        File file = new File(folder.getRoot(), "page.png");
        png.open(file.getPath());
        png.write(bw);
        png.close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A PNG starts with an 8-byte signature, then the IHDR chunk's length and type, then width
        // and height, 4 bytes each, so byte 24 is the bit depth.
        assertEquals("bit depth", 1, bytes[24]);
        // The result is 400 wide because binarization ran on the whole uncropped picture.
        assertEquals(400, android.graphics.BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void nothingIsDoneWithoutALicenceKey() throws Exception {
        // No licence has been loaded in this test and the base class dropped the last one, so the
        // no-argument constructor refuses.
        try {
            new ImageSdkLibrary();
            fail();
        } catch (IllegalStateException refused) {
        }
        // The app ships no key file: a library made from it, or from an empty key, does no work.
        for (ImageSdkLibrary library : new ImageSdkLibrary[]{new ImageSdkLibrary(app()), new ImageSdkLibrary(app(), "")}) {
            // Each processing call gives null rather than throwing, and the writer refuses only
            // when it is opened.
            ImageProcessing processing = library.newProcessingInstance();
            assertNull(processing.detectDocumentCorners(new MetaImage(pagePicture()), new Bundle()));
            assertNull(processing.correctDocument(new MetaImage(pagePicture()), new Corners(PAGE)));
            assertNull(processing.imageColorBinarization(new MetaImage(pagePicture())));
            try {
                library.newImageWriterInstance(ImageSdkLibrary.IMAGE_WRITER_PDF).open(new File(folder.getRoot(), "doc.pdf").getPath());
                fail();
            } catch (ImageWriterException refused) {
            }
        }
    }
}
