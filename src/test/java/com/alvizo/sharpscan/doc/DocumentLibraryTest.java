/*
 * Exercises the scan library end to end under Robolectric: pictures are imported into documents,
 * processed, reordered, copied, moved, deleted, exported and read back after a simulated restart.
 * Most tests start from openLibrary and importPictures from the shared base class. They then check
 * the objects in memory, the header files written into each folder, or a library rebuilt by
 * reopen. Background work is awaited with idle, settle, waitFor or waitForProcessed before
 * anything on disk is checked, so each assertion sees the state after the queued saves have run.
 */
package com.alvizo.sharpscan.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.format.DateFormat;

import com.alvizo.sharpscan.AppTestBase;
import com.alvizo.sharpscan.util.ExifOrientation;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class DocumentLibraryTest extends AppTestBase {

    /** The library as a new process finds it on disk. */
    private static ScanDocRoot reopen() throws Exception {
        // Restarting first makes openLibrary build the root from what was written, so assertions
        // made after reopen only pass on state that actually reached disk.
        restartApp();
        return openLibrary();
    }

    @Test
    public void openingTheLibraryMakesItsFolderAndHeader() throws Exception {
        final ScanDocRoot root = openLibrary();
        // The library lives in a Documents folder under the app's private files dir. root.xml must
        // carry a root-header element, and a sink subfolder must exist even while the library
        // holds no documents.
        assertEquals(new File(app().getFilesDir(), "Documents"), root.getDirectory());
        assertTrue(header(root.getDirectory(), "root.xml").contains("<root-header>"));
        assertTrue(new File(root.getDirectory(), "sink").isDirectory());
        assertEquals(0, root.getDocCount());
    }

    @Test
    public void picturesGoIntoANewDocumentOrAfterAGivenPage() throws Exception {
        final ScanDocRoot root = openLibrary();
        // With no document and no page given, the two pictures become one new document whose title
        // begins with the first page's date in the device's medium date format.
        final ScanDocument doc = importPictures(root, null, null, 2);
        assertEquals(1, root.getDocCount());
        assertTrue(doc.getTitle().startsWith(DateFormat.getMediumDateFormat(app()).format(doc.getPageArray()[0].getDate())));
        final ScanDocPage first = doc.getPageArray()[0];
        final ScanDocPage second = doc.getPageArray()[1];
        assertTrue(new File(first.getDirectory(), "original.jpg").isFile());
        assertTrue(header(first.getDirectory(), "page.xml").contains("<uuid>" + first.getUuid() + "</uuid>"));
        assertTrue(header(doc.getDirectory(), "document.xml").contains("<pages-count>2</pages-count>"));

        // Passing the document and its first page inserts the picture right after that page, so
        // the former second page slides from order 1 to order 2 and the orders stay 0..n-1 without
        // gaps.
        importPictures(root, doc.getUuid(), first.getUuid(), 1);
        final ScanDocPage[] pages = doc.getPageArray();
        assertEquals(3, pages.length);
        assertEquals(first, pages[0]);
        assertEquals(second, pages[2]);
        assertEquals(1, pages[1].getOrder());
        assertEquals(2, second.getOrder());

        // A page moved after a later one lands right behind it.
        doc.movePageAfter(first, pages[1]);
        assertArrayEquals(new ScanDocPage[]{pages[1], first, second}, doc.getPageArray());
    }

    /** An album app's provider: it serves its pictures, but its queries find no rows. */
    public static class AlbumProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * An empty cursor with the requested columns gives the importer no name or path, so the
         * picture can only come through openFile.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI's last path segment is resolved against the cache dir and opened read only,
            // which is why the test builds its URI from the last segment of pictureUri().
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void aPictureFromAnAlbumAppThatKnowsNoPathIsImported() throws Exception {
        Robolectric.setupContentProvider(AlbumProvider.class, "album");
        final ScanDocRoot root = openLibrary();
        final Uri picture = Uri.parse("content://album/" + pictureUri().getLastPathSegment());
        final ScanDocPage page = importPicture(root, picture);
        assertEquals(3, page.getPageState());
        // A width of 270 within 3 pixels is the same cropped size the direct import gives in
        // processingAPageBehindTheLicenceCropsItAndWritesItsProducts, so the picture came through
        // the provider intact.
        assertEquals(270, BitmapFactory.decodeFile(page.getPictureFile(512).getPath()).getWidth(), 3);
    }

    @Test
    public void processingAPageBehindTheLicenceCropsItAndWritesItsProducts() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        final ScanDocPage page = doc.getPageArray()[0];
        assertEquals(3, page.getPageState());
        final ScanDocCorners crop = page.getCropCorners();
        // Each of the four detected corners must match the PAGE point with the same index from the
        // base class, within 3 pixels on each axis.
        for (int i = 0; i < 4; ++i) {
            assertEquals(PAGE[i].x, crop.points[i].x, 3);
            assertEquals(PAGE[i].y, crop.points[i].y, 3);
        }
        // Black and white by default: a JPEG and a 1-bit PNG of the cropped page, and its PDF.
        final BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds, only the image header is read, so the width is checked without
        // decoding the whole bitmap.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(page.getPictureFile(512).getPath(), size);
        assertEquals(270, size.outWidth, 3);
        // Byte 24 of a PNG is the IHDR bit depth: an 8-byte signature is followed by 4 bytes each
        // of chunk length, chunk type, width and height. A value of 1 therefore means a 1-bit
        // image.
        assertEquals(1, Files.readAllBytes(page.getPictureFile(513).toPath())[24]);
        assertTrue(page.getPictureFile(514).isFile());
        // updatePreview is called before the preview file and bitmap are checked, so the test does
        // not rely on the import alone to have made them.
        page.updatePreview();
        assertTrue(page.getPictureFile(4608).isFile());
        assertNotNull(page.getPreviewBitmap());
        assertTrue(page.getSizeBytes() > 0);
    }

    @Test
    public void aPhotoStoredSidewaysIsCroppedToItsPageUpright() throws Exception {
        final ScanDocRoot root = openLibrary();
        final Uri sideways = pictureUri(turned(pagePicture(), 270));
        // The pixels are turned 270 degrees and the EXIF tag says ROTATE_90; the two add up to a
        // full turn, so honouring the tag gives back the upright page, and both imports must yield
        // the same 513 product.
        ExifOrientation.writeExifOrientation(new File(sideways.getPath()), ExifOrientation.ORIENTATION_ROTATE_90);
        assertSamePicture(product(importPicture(root, pictureUri()), 513), product(importPicture(root, sideways), 513));
    }

    @Test
    public void aWalkOverTheDocumentsPagesOutlivesANewPage() throws Exception {
        final ScanDocRoot root = openLibrary();
        final ScanDocument doc = importPictures(root, null, null, 1);
        // The iterator is taken before the second import, so it must keep walking the set it was
        // built over: it yields one key, the first page's UUID as a string, and then stops,
        // without failing when the document gains a page.
        final Iterator<String> keys = new SortedPageSet(doc).iterator();
        importPictures(root, doc.getUuid(), null, 1);
        assertEquals(doc.getPageArray()[0].getUuid().toString(), keys.next());
        assertFalse(keys.hasNext());
    }

    @Test
    public void aShareOfPagesAllGoneSendsNothing() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        // The pages checked for the share are deleted by then.
        new ScanDocShareTask(app(), new ComponentName("com.example.mail", "com.example.mail.Send"))
                .shareItems(new IScanDocExport.ExportFormat("image/*", 0, doc.getUuid(), new UUID[]{UUID.randomUUID()}));
        // idle runs the share task's queued work. No started activity means that nothing was sent
        // when none of the requested pages exist.
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void withoutTheLicenceNoPageIsProcessed() throws Exception {
        // Unlike the other tests, this one opens the root directly with openDocRoot(null) rather
        // than through openLibrary.
        final ScanDocRoot root = app().openDocRoot(null);
        final UUID[] pages = root.saveImages(app(), new Uri[]{pictureUri()}, false, System.currentTimeMillis(), null, null, null, false);
        // The half-second sleep and idle give any background processing time to run, so the
        // unprocessed state and the missing 512 file are not just a race.
        Thread.sleep(500);
        idle();
        final ScanDocPage page = (ScanDocPage) root.findNestedByUuid(pages[0]);
        assertFalse(ScanDocPage.isProcessed(page.getPageState()));
        assertFalse(page.getPictureFile(512).exists());
    }

    @Test
    public void theLibraryIsReadBackFromDisk() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 2);
        doc.setTitle("Receipts");
        // touchModified follows setTitle before the restart, because reopen can only see a title
        // that reached document.xml.
        doc.touchModified();
        final ScanDocPage[] pages = doc.getPageArray();

        final ScanDocRoot reopened = reopen();
        final ScanDocument again = reopened.findByUuid(doc.getUuid());
        assertEquals("Receipts", again.getTitle());
        assertEquals(2, again.getPagesCount());
        // The reopened root already knows the title and page count from the headers. Its pages are
        // only read by loadDocument, which works in the background until isBusy turns false.
        app().loadDocument(again, null);
        waitFor(() -> !again.isBusy());
        final ScanDocPage[] read = again.getPageArray();
        for (int i = 0; i < pages.length; ++i) {
            assertEquals(pages[i].getUuid(), read[i].getUuid());
            assertEquals(i, read[i].getOrder());
            assertEquals(pages[i].getCropCorners(), read[i].getCropCorners());
            assertEquals(3, read[i].getPageState());
        }
    }

    @Test
    public void aPageAndADocumentAreDeleted() throws Exception {
        final ScanDocRoot root = openLibrary();
        final ScanDocument doc = importPictures(root, null, null, 2);
        final ScanDocPage page = doc.getPageArray()[0];
        final File pageDir = page.getDirectory();
        // commit on this page removes it: its folder vanishes asynchronously, hence the waitFor on
        // the directory before the page count is checked.
        page.commit();
        waitFor(() -> !pageDir.exists());
        assertEquals(1, doc.getPageArray().length);

        final File docDir = doc.getDirectory();
        // touch on the emptied document likewise ends with its folder gone. reopen then confirms
        // that the deletion reached disk.
        doc.touch();
        waitFor(() -> !docDir.exists());
        assertEquals(0, root.getDocCount());
        assertEquals(0, reopen().getDocCount());
    }

    @Test
    public void pagesAreCopiedToAnotherDocumentAndMovedToANewOne() throws Exception {
        final ScanDocRoot root = openLibrary();
        final ScanDocument source = importPictures(root, null, null, 2);
        final ScanDocument target = importPictures(root, null, null, 1);
        final ScanDocPage[] pages = source.getPageArray();

        // With true, both pages are copied: the source keeps its two pages, and the copies land
        // after target's own page. Index 1 therefore holds the copy of pages[0], with equal crop
        // corners and a 512 file of its own.
        new DocumentItemsUpdater(target.getUuid(), true).processItems(new UUID[]{pages[0].getUuid(), pages[1].getUuid()});
        waitFor(() -> target.getPageArray().length == 3);
        assertEquals(2, source.getPageArray().length);
        final ScanDocPage copy = target.getPageArray()[1];
        assertEquals(pages[0].getCropCorners(), copy.getCropCorners());
        assertTrue(copy.getPictureFile(512).isFile());

        final UUID newDocument = UUID.randomUUID();
        // With false and a UUID no document has yet, the page is moved: a document with that UUID
        // appears, the source drops to one page, and the library counts three documents.
        new DocumentItemsUpdater(newDocument, false).processItems(new UUID[]{pages[1].getUuid()});
        waitFor(() -> root.findByUuid(newDocument) != null && source.getPageArray().length == 1);
        assertEquals(1, root.findByUuid(newDocument).getPageArray().length);
        assertEquals(3, root.getDocCount());
    }

    @Test
    public void aNewPageOrderIsKeptOnDisk() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 2);
        final ScanDocPage first = doc.getPageArray()[0];
        final ScanDocPage second = doc.getPageArray()[1];
        // A drag of the second page over the first one, as the page list does it.
        first.setOrder(1);
        second.setOrder(0);
        // sortPages(true) puts the pages in their new order and writes each page's order into its
        // page.xml, as the two header checks below require.
        doc.sortPages(true);
        assertTrue(header(second.getDirectory(), "page.xml").contains("<order>0</order>"));
        assertTrue(header(first.getDirectory(), "page.xml").contains("<order>1</order>"));

        final ScanDocument again = reopen().findByUuid(doc.getUuid());
        app().loadDocument(again, null);
        waitFor(() -> !again.isBusy());
        assertEquals(second.getUuid(), again.getPageArray()[0].getUuid());
        assertEquals(first.getUuid(), again.getPageArray()[1].getUuid());
    }

    @Test
    public void pagesThatClaimOnePlaceArePutInOrderOnLoadingWhichChangesNothingElse() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 2);
        final File second = doc.getPageArray()[1].getDirectory();
        // settle lets pending saves finish first, so no late write overwrites the edited header.
        // After the edit, both pages claim order 0 on disk.
        settle();
        Files.write(new File(second, "page.xml").toPath(),
                header(second, "page.xml").replace("<order>1</order>", "<order>0</order>").getBytes(StandardCharsets.UTF_8));
        final ScanDocument again = reopen().findByUuid(doc.getUuid());
        // The modified date is taken after reopen but before loading, so any save caused by
        // repairing the order would show up as a changed date.
        final Date modified = again.getDateModified();
        app().loadDocument(again, null);
        waitFor(() -> !again.isBusy());
        assertEquals(1, again.getPageArray()[1].getOrder());
        assertEquals(modified, again.getDateModified());
    }

    @Test
    public void aDocumentIsExportedAsPdfAndPagesAsPngAndJpeg() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 2);
        // Exporting the whole document as PDF must give one PDF page per scanned page, counted by
        // loading the file with PDFBox.
        final IScanDocExport.ExportFile pdf = doc.export("application/pdf", 0, null);
        try (PDDocument read = Loader.loadPDF(pdf.file)) {
            assertEquals(2, read.getNumberOfPages());
        }

        final ScanDocPage page = doc.getPageArray()[0];
        final IScanDocExport.ExportFile png = page.export("image/*", 0, null);
        assertEquals("image/png", png.mimeType);
        assertEquals(1, Files.readAllBytes(png.file.toPath())[24]);

        // After the processing mode is switched and the save is queued again, the same request
        // yields JPEG. The exported file is the page's own 512 picture, not a separate path.
        page.setProcessingMode(4);
        app().getDocRoot().enqueueSave(page, false);
        waitForProcessed(doc);
        final IScanDocExport.ExportFile jpeg = page.export("image/*", 0, null);
        assertEquals("image/jpeg", jpeg.mimeType);
        assertEquals(page.getPictureFile(512), jpeg.file);
    }

    @Test
    public void aChangedDocumentDropsTheChecksumOfItsPdf() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        // The page's last notice, after its processing, changes the document too.
        settle();
        // The first export stores a checksum in document.xml, so the empty element is absent until
        // touchModified clears it.
        assertNotNull(doc.export("application/pdf", 0, null));
        assertFalse(header(doc.getDirectory(), "document.xml").contains("<export-pdf-checksum />"));
        doc.touchModified();
        // The header must not call the old PDF valid, or a restart would share it again.
        assertTrue(header(doc.getDirectory(), "document.xml").contains("<export-pdf-checksum />"));
    }

    @Test
    public void aCustomPaperIsKeptInTheLibrary() throws Exception {
        openLibrary();
        // add returns the new paper's id. Adding a second paper called Card gets the display name
        // Card - 1, so names stay distinct.
        final String id = app().getPaperSizes().add("card", "Card", 0, 90, 50);
        app().getPaperSizes().save();
        assertEquals("Card - 1", app().getPaperSizes().findById(app().getPaperSizes().add("card", "Card", 0, 1, 1)).getDisplayName());

        // After the restart, only the paper saved before the second add is found; card-1 is not
        // found, while the built-in a4 still is.
        reopen();
        final PageSize paper = app().getPaperSizes().findById(id);
        assertEquals("Card", paper.getDisplayName());
        assertEquals(90, paper.getWidth(), 0);
        assertEquals(50, paper.getHeight(), 0);
        assertNull(app().getPaperSizes().findById("card-1"));
        assertNotNull(app().getPaperSizes().findById("a4"));
    }

    @Test
    public void aDamagedCornerInAPageHeaderIsReadAsNoCorners() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        final File pageDir = doc.getPageArray()[0].getDirectory();
        // The pattern keeps the x attribute of the top-left corner and drops its y, so that corner
        // can no longer be read in full.
        final String header = header(pageDir, "page.xml").replaceFirst("<top-left x=\"(\\d+)\" y=\"\\d+\" />", "<top-left x=\"$1\" />");
        Files.write(new File(pageDir, "page.xml").toPath(), header.getBytes(StandardCharsets.UTF_8));

        final ScanDocument again = reopen().findByUuid(doc.getUuid());
        app().loadDocument(again, null);
        waitFor(() -> !again.isBusy());
        final ScanDocPage page = again.getPageArray()[0];
        assertEquals(doc.getPageArray()[0].getUuid(), page.getUuid());
        // The page is found again from the picture.
        waitForProcessed(again);
        // The damaged header yields no corners, so processing runs again and finds new ones;
        // waitForProcessed must come before this check.
        assertNotNull(page.getCropCorners());
    }
}
