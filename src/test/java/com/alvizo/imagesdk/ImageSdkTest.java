package com.alvizo.imagesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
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

    private static ImageProcessing processing() {
        loadLicence();
        return new ImageSdkLibrary().newProcessingInstance();
    }

    @Test
    public void findsTheCornersOfALightPageOnADarkGround() {
        Bundle info = new Bundle();
        Corners corners = processing().detectDocumentCorners(new MetaImage(pagePicture()), info);
        for (int i = 0; i < 4; ++i) {
            assertEquals(PAGE[i].x, corners.points[i].x, 3);
            assertEquals(PAGE[i].y, corners.points[i].y, 3);
        }
        assertTrue(info.getBoolean("isSmartCropMode"));

        Bitmap empty = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        empty.eraseColor(Color.GRAY);
        assertNull(processing().detectDocumentCorners(new MetaImage(empty), new Bundle()));
    }

    @Test
    public void warpsThePageToAnUprightRectangleKeepingItsOrientation() {
        MetaImage source = new MetaImage(pagePicture());
        source.setExifOrientation(MetaImage.ExifRotate90);
        MetaImage page = processing().correctDocument(source, new Corners(PAGE));
        Bitmap out = page.getBitmap();
        assertEquals(270, out.getWidth(), 2);
        assertEquals(210, out.getHeight(), 2);
        assertEquals(MetaImage.ExifRotate90, page.getExifOrientation());
        // The ground is gone: the edges are page, the line of text is kept.
        assertTrue(Color.red(out.getPixel(3, 3)) > 180);
        assertTrue(Color.red(out.getPixel(out.getWidth() - 4, out.getHeight() - 4)) > 180);
        assertTrue(Color.red(out.getPixel(125, 80)) < 80);
    }

    @Test
    public void colourModesMakeBlackAndWhiteGreyAndColourPages() {
        ImageProcessing processing = processing();
        MetaImage page = processing.correctDocument(new MetaImage(pagePicture()), new Corners(PAGE));
        assertNull(processing.imageBWBinarization(null));

        MetaImage bw = processing.imageBWBinarization(page);
        assertEquals(MetaImage.COLOR_1BIT, bw.getColorHint());
        Bitmap b = bw.getBitmap();
        for (int x = 0; x < b.getWidth(); x += 7) {
            for (int y = 0; y < b.getHeight(); y += 7) {
                int c = b.getPixel(x, y);
                assertTrue(c == Color.BLACK || c == Color.WHITE);
            }
        }
        assertEquals(Color.BLACK, b.getPixel(125, 80));
        assertEquals(Color.WHITE, b.getPixel(30, 30));

        Bitmap grey = processing.imageGrayBinarization(page).getBitmap();
        int c = grey.getPixel(80, 160);
        assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
        assertEquals(255, Color.red(grey.getPixel(30, 30)), 10);

        MetaImage colour = processing.imageColorBinarization(page);
        assertEquals(MetaImage.COLOR_RGBA, colour.getColorHint());
        int red = colour.getBitmap().getPixel(80, 160);
        assertTrue(Color.red(red) > Color.green(red) + 100);
    }

    @Test
    public void writesAPdfOfTwoPagesOnTheConfiguredPaper() throws Exception {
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
        pdf.writeFile(jpeg.getPath(), ImageFileWriter.IMAGE_FILE_JPEG, MetaImage.ExifRotate90);
        pdf.write(new MetaImage(pagePicture()));
        pdf.close();

        try (PDDocument doc = Loader.loadPDF(file)) {
            assertEquals(2, doc.getNumberOfPages());
            assertEquals(595.3f, doc.getPage(1).getMediaBox().getWidth(), 0.5f);
            assertEquals(841.9f, doc.getPage(1).getMediaBox().getHeight(), 0.5f);
        }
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
        assertEquals("bit depth", 1, bytes[24]);
        assertEquals(400, android.graphics.BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test(expected = IllegalStateException.class)
    public void refusesALibraryWhileNoLicenceIsLoaded() {
        new ImageSdkLibrary();
    }
}
