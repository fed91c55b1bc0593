/*
 * A shared base for the app's tests: it draws pictures and writes files to import, drives the
 * document library, and restarts the app on the same files. Work on background threads posts
 * results to the main thread, so waitFor and idle are how a test sees it. settle and the @After
 * hook keep one test's late work out of the next test and leave no app instance or licence behind.
 * Helpers are static and reach the app through app().
 */
package com.alvizo.sharpscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvizo.imagesdk.ImageSdkLibrary;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alvizo.sharpscan.doc.ScanDocLoadTask;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.doc.ScanDocRoot;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.doc.Loadable;
import com.alvizo.sharpscan.util.ExifOrientation;
import com.alvizo.sharpscan.util.WorkerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Robolectric makes a new SharpScanApp for every test in one JVM, and the app refuses a second
 * instance while the static one is set: each test drops it, and the image SDK's licence, when it
 * ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The corners of the page in pagePicture(). */
    public static final Point[] PAGE = {new Point(60, 50), new Point(330, 40), new Point(70, 260), new Point(340, 250)};

    /**
     * Reads the static instance, so after a restart it gives the new app object.
     */
    protected static SharpScanApp app() {
        return SharpScanApp.getInstance();
    }

    /** A light page with a dark line of text and a red mark, on a dark ground. */
    public static Bitmap pagePicture() {
        final Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The dark ground is drawn first and the page is painted over it.
        canvas.drawColor(Color.rgb(40, 40, 45));
        final Path page = new Path();
        // The outline goes 0, 1, 3, 2 because PAGE lists top-left, top-right, bottom-left,
        // bottom-right; taken in that order the path would cross itself.
        page.moveTo(PAGE[0].x, PAGE[0].y);
        page.lineTo(PAGE[1].x, PAGE[1].y);
        page.lineTo(PAGE[3].x, PAGE[3].y);
        page.lineTo(PAGE[2].x, PAGE[2].y);
        page.close();
        final Paint paint = new Paint();
        paint.setColor(Color.rgb(225, 222, 215));
        canvas.drawPath(page, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        // The text bar at 120..280 by 120..135 and the red mark at 120..160 by 180..220 both lie
        // inside the page.
        canvas.drawRect(120, 120, 280, 135, paint);
        paint.setColor(Color.rgb(200, 30, 30));
        canvas.drawRect(120, 180, 160, 220, paint);
        return bitmap;
    }

    /** The picture turned clockwise by the given degrees. */
    public static Bitmap turned(Bitmap bitmap, int degrees) {
        final Matrix matrix = new Matrix();
        // setRotate turns about the origin, and createBitmap places the turned result at its
        // bounds, so a 400 by 300 picture turned 90 or 270 comes out 300 by 400.
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /** Two pictures of one size, alike but for a few pixels (JPEG and resampling). */
    public static void assertSamePicture(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        int differ = 0;
        for (int y = 0; y < expected.getHeight(); ++y) {
            for (int x = 0; x < expected.getWidth(); ++x) {
                final int a = expected.getPixel(x, y), b = actual.getPixel(x, y);
                // A pixel counts as differing when the summed channel distance exceeds 120; for
                // example 50 in red, 40 in green and 40 in blue make 130.
                if (Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) > 120) {
                    ++differ;
                }
            }
        }
        // Fewer than one pixel in fifty may differ, which for 400 by 300 means fewer than 2,400.
        assertTrue(differ + " pixels differ", differ < expected.getWidth() * expected.getHeight() / 50);
    }

    /** A product of the page as it shows: its pixels turned by its EXIF orientation. */
    protected static Bitmap product(ScanDocPage page, int type) {
        final File file = page.getPictureFile(type);
        // The file may hold its pixels turned, so the EXIF value read from the file is applied to
        // show the page as it is seen.
        return ExifOrientation.applyOrientation(BitmapFactory.decodeFile(file.getPath()), ExifOrientation.readExifOrientation(file));
    }

    /** pagePicture() as a JPEG file, handed over as the album picker does. */
    protected static Uri pictureUri() throws IOException {
        return pictureUri(pagePicture());
    }

    protected static Uri pictureUri(Bitmap picture) throws IOException {
        // A random name keeps each call's file apart, so the pictures of one import never
        // overwrite each other.
        final File file = new File(app().getCacheDir(), UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Imports one picture into a new document and waits until it is processed. */
    protected static ScanDocPage importPicture(ScanDocRoot root, Uri picture) throws Exception {
        // Only one picture is passed, so pages[0] is the id of its page.
        final UUID[] pages = root.saveImages(app(), new Uri[]{picture}, false, System.currentTimeMillis(), null, null, null, false);
        final ScanDocPage page = (ScanDocPage) root.findNestedByUuid(pages[0]);
        waitForProcessed(page.getDocument());
        return page;
    }

    /** Opens the document library, behind the licence, and waits until it is loaded. */
    protected static ScanDocRoot openLibrary() throws Exception {
        // The licence is loaded first so the processing of imported pages can run.
        loadLicence();
        final boolean[] loaded = {false};
        final ScanDocRoot root = app().openDocRoot(new ScanDocLoadTask.ListenerAdapter() {
            @Override
            public void onLoadFinished(ScanDocLoadTask task, Loadable[] docs, boolean completed) {
                loaded[0] = true;
            }
        });
        // The listener runs on the main looper, so waitFor's idle is what lets the flag become
        // true.
        waitFor(() -> loaded[0]);
        return root;
    }

    /** Imports pictures into a document (a new one for null) and waits until they are processed. */
    protected static ScanDocument importPictures(ScanDocRoot root, UUID document, UUID after, int count) throws Exception {
        final Uri[] uris = new Uri[count];
        for (int i = 0; i < count; ++i) {
            uris[i] = pictureUri();
        }
        final UUID[] pages = root.saveImages(app(), uris, false, System.currentTimeMillis(), document, null,
                after == null ? null : new AtomicReference<>(after), false);
        // With no document given, the new document is found through the first imported page.
        final ScanDocument doc = root.findByUuid(document != null ? document : ((ScanDocPage) root.findNestedByUuid(pages[0])).getDocument().getUuid());
        waitForProcessed(doc);
        return doc;
    }

    /** Waits until every page is processed, in memory and in its header. */
    protected static void waitForProcessed(final ScanDocument doc) throws Exception {
        waitFor(() -> {
            for (ScanDocPage page : doc.getPageArray()) {
                // A page counts only when its in-memory state is processed and its page.xml,
                // beside its picture file, already holds page state 3, so a restart that follows
                // reads finished headers.
                if (!ScanDocPage.isProcessed(page.getPageState())
                        || !header(page.getPictureFile(256).getParentFile(), "page.xml").contains("<page-state>3</page-state>")) {
                    return false;
                }
            }
            return true;
        });
    }

    protected static String header(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** The first RecyclerView in the view, laid out on a phone-sized screen once it has items. */
    protected static RecyclerView list(View root) throws Exception {
        // The view tree is searched on every poll because the list may appear after the first
        // search.
        waitFor(() -> findList(root) != null && findList(root).getAdapter() != null && findList(root).getAdapter().getItemCount() > 0);
        return layout(findList(root));
    }

    protected static RecyclerView layout(RecyclerView list) {
        idle();
        // Exact 480 by 800 specs make rows bind and attach as they would on a phone screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static RecyclerView findList(View view) {
        // The search is depth first in child order, and the view itself counts as a match.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                final RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The app of the last restart: SharpScanApp keeps itself only by a weak reference. */
    private static SharpScanApp restarted;

    /** A new process on the same files and preferences: a new app object starts. */
    protected static SharpScanApp restartApp() throws Exception {
        // The base context is taken before the instance is dropped, while app() still gives the
        // running app.
        final Context base = app().getBaseContext();
        dropInstance();
        final SharpScanApp next = new SharpScanApp();
        // attachBaseContext is protected on ContextWrapper, so reflection gives the new app the
        // same files and preferences.
        final Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(next, base);
        // onCreate is called by hand after attaching, in the order the system uses.
        next.onCreate();
        // Kept here so the new app is not collected while the test runs.
        restarted = next;
        return next;
    }

    private static void dropInstance() throws Exception {
        // The static instance is cleared so that a new app object may be made.
        final Field instance = SharpScanApp.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Tests begin behind the licence, with a key of their own. */
    protected static void loadLicence() {
        ImageSdkLibrary.load(app(), "test licence");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background work posts its results there. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after twenty seconds; each round sleeps 10 ms for worker threads, then runs
        // what they posted.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Lets the app's background work end while this test's activities live: what it posts to the
     * main thread later would run in the next test's start, without them.
     */
    protected static void settle() throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        // Ends after three quiet checks in a row, 20 ms apart, or after ten seconds; a busy check
        // sets the count back to zero.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only worker and AsyncTask threads count, and only while running or blocked on a
            // lock; a thread parked waiting for work is quiet.
            if ((thread instanceof WorkerThread || thread.getName().startsWith("AsyncTask"))
                    && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    @After
    public void dropAppAndLicence() throws Exception {
        // settle runs first so that late results land while this test's objects still exist.
        settle();
        dropInstance();
        restarted = null;
        // The licence sits in a field of the holder enum's first constant; clearing it makes the
        // next test start unlicensed, which nothingIsDoneWithoutALicenceKey relies on.
        final Field license = Class.forName("com.alvizo.imagesdk.LicenseStore$LicenseHolder").getDeclaredField("license");
        license.setAccessible(true);
        license.set(Class.forName("com.alvizo.imagesdk.LicenseStore$LicenseHolder").getEnumConstants()[0], null);
    }
}
