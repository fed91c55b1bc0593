/*
 * Robolectric tests of the single-page screens: the viewer, the crop screen, the colour screen,
 * and the image view they load pictures into. start() builds a screen, waits until its picture is
 * loaded and the holder has left wait mode, then lays the window out at 480 by 800 pixels. The
 * touch helpers swipe, fling and drag assume that size and send events with explicit times, so
 * speeds and long presses come out the same each run. Screens opened from the viewer's menu are
 * started from the intent the viewer recorded. Tests that change a page wait with waitForProcessed
 * before comparing its products.
 */
package com.alvizo.sharpscan.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.alvizo.sharpscan.AppTestBase;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocCorners;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.doc.ScanDocRoot;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.util.ExifOrientation;
import com.alvizo.sharpscan.widget.SimpleSwitch;
import com.alvizo.sharpscan.widget.imageview.AsyncLoadImageView;
import com.alvizo.sharpscan.widget.imageview.DocPageImageHolder;
import com.alvizo.sharpscan.widget.imageview.DocPageImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class PageScreensTest extends AppTestBase {

    /** Starts a page screen and waits until its picture is shown. */
    static <T extends PageIntents> ActivityController<T> start(Class<T> screen, Intent intent) throws Exception {
        // The controller is returned rather than the activity so a test can drive later lifecycle
        // steps such as pause, stop and destroy.
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        final View window = controller.get().getWindow().getDecorView();
        // A picture alone is not enough: the holder must also have left wait mode before the
        // screen is ready for touches.
        waitFor(() -> view(controller.get()).hasImage() && !holder(controller.get()).getWaitMode());
        // Measuring and laying out at exactly 480 by 800 fixes the view's size. Every hard-coded
        // coordinate in this class, such as y 400 for the middle, depends on it.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        return controller;
    }

    static DocPageImageHolder holder(PageIntents activity) {
        return activity.findViewById(R.id.page_image_holder);
    }

    static DocPageImageView view(PageIntents activity) {
        return holder(activity).getDocImageView();
    }

    private static void touch(View view, int action, float x, float y, long downTime, long time) {
        // Unlike the page-list helper, the event time is passed in, so the gap between events, and
        // with it the gesture's speed, is set by the caller.
        final MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A quick swipe across the picture, leftwards for true. */
    private static void swipe(View view, boolean left) {
        // A leftward swipe runs from x 400 to x 80 along y 400. Its four moves are 80 pixels and
        // 10 ms apart, with the release at 50 ms, so 320 pixels pass in 50 ms.
        final long t = SystemClock.uptimeMillis();
        final float from = left ? 400 : 80, to = left ? 80 : 400;
        touch(view, MotionEvent.ACTION_DOWN, from, 400, t, t);
        for (int i = 1; i <= 4; ++i) {
            touch(view, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, 400, t, t + 10 * i);
        }
        touch(view, MotionEvent.ACTION_UP, to, 400, t, t + 50);
        // idle() lets the page change that the swipe triggers run before the caller asks for the
        // current page.
        idle();
    }

    /**
     * A leftward swipe goes to the next page, and a rightward one goes back.
     */
    @Test
    public void theViewerShowsAPageAndSwipesToTheNextAndBack() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 2);
        final ScanDocPage[] pages = doc.getPageArray();
        final DocPageMainActivity activity = start(DocPageMainActivity.class, PageIntents.intentFor(app(), pages[0])).get();
        assertEquals(pages[0], activity.findCurrentPage());
        swipe(view(activity), true);
        assertEquals(pages[1], activity.findCurrentPage());
        swipe(view(activity), false);
        assertEquals(pages[0], activity.findCurrentPage());
    }

    /** A fling upwards across the view, and where it has scrolled the picture once it ends. */
    private static int fling(DocPageImageView view) {
        final long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; ++i) {
            // Events go from y 600 up to y 200 in 80-pixel steps, 20 ms apart. The release comes
            // at 120 ms, 20 ms after the last move.
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 240, 600 - 80 * i, t, t + 20 * i);
        }
        touch(view, MotionEvent.ACTION_UP, 240, 200, t, t + 120);
        // Two seconds of idling let any fling run out. computeScroll() then applies the final
        // position before scrollY is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.computeScroll();
        return view.getScrollY();
    }

    /**
     * A 1200 by 1600 picture is flung twice. Unzoomed it must not scroll at all. After zoomAt at
     * the view's centre (240, 400), the upward fling must move the content, so scrollY goes above
     * 0.
     */
    @Test
    public void aDragScrollsAPageOnlyWhileItIsZoomed() throws Exception {
        final ScanDocPage page = importPicture(openLibrary(), pictureUri(Bitmap.createScaledBitmap(turned(pagePicture(), 90), 1200, 1600, true)));
        final DocPageImageView view = view(start(DocPageMainActivity.class, PageIntents.intentFor(app(), page)).get());
        assertEquals(0, fling(view));
        view.zoomAt(0, new PointF(240, 400));
        assertTrue(fling(view) > 0);
    }

    /** Turns the page in the viewer, leaves, and waits until it is processed again. */
    private static void turn(ScanDocument doc, int button) throws Exception {
        final DocPageMainActivity activity = start(DocPageMainActivity.class, PageIntents.intentFor(app(), doc.getPageArray()[0])).get();
        // Both rectangles start as the drawable's bounds. before is mapped through the image
        // matrix ahead of the click and after is mapped behind it, so they capture the shown shape
        // before and after the turn.
        final RectF before = new RectF(view(activity).getDrawable().getBounds()), after = new RectF(before);
        view(activity).getImageMatrix().mapRect(before);
        activity.findViewById(button).performClick();
        view(activity).getImageMatrix().mapRect(after);
        // The comparisons bind before !=, so this checks that the shown shape flipped between
        // landscape and portrait, whichever way it started.
        assertTrue("shown turned", before.width() > before.height() != after.width() > after.height());
        // Finishing the viewer lets the turn be processed, and the caller compares products only
        // after waitForProcessed.
        activity.finish();
        waitForProcessed(doc);
    }

    @Test
    public void aTurnShowsAtOnceAndTheProductsFollowIt() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        final ScanDocPage page = doc.getPageArray()[0];
        // Mode 4 is the value the colour test's colour switch sets. The page is saved and
        // processed so a product exists before any turn.
        page.setProcessingMode(4);
        app().getDocRoot().enqueueSave(page, false);
        waitForProcessed(doc);
        final Bitmap colour = product(page, 512);
        turn(doc, R.id.page_rotate_right);
        // A right turn must turn the product by 90 degrees. The left turn after it must give back
        // the first picture, so the turns undo each other.
        assertSamePicture(turned(colour, 90), product(page, 512));
        turn(doc, R.id.page_rotate_left);
        assertSamePicture(colour, product(page, 512));
    }

    /** Deletes the page shown, and waits until the viewer shows another of the pages left. */
    private static void delete(DocPageMainActivity activity, ScanDocPage page, int left) throws Exception {
        // The menu item only opens a dialog tagged "delete-page". idle() lets it show so it can be
        // found and confirmed.
        shadowOf(activity).clickMenuItem(R.id.page_delete);
        idle();
        final DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete-page");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends only when the document has the expected number of pages and the viewer
        // shows some page other than the deleted one.
        waitFor(() -> page.getDocument().getPageArray().length == left && activity.findCurrentPage() != null && activity.findCurrentPage() != page);
    }

    /**
     * The viewer starts on the middle of three pages. Deleting it moves on to the following page,
     * now shown as "2 / 2". Deleting that one falls back to the only page left, and the screen
     * stays open.
     */
    @Test
    public void thePageIsDeletedAfterConfirmationAndTheViewerGoesOn() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 3);
        final ScanDocPage[] pages = doc.getPageArray();
        final DocPageMainActivity activity = start(DocPageMainActivity.class, PageIntents.intentFor(app(), pages[1])).get();
        delete(activity, pages[1], 2);
        assertEquals(pages[2], activity.findCurrentPage());
        assertEquals("2 / 2", ((android.widget.TextView) activity.findViewById(R.id.page_number_info)).getText().toString());
        // The last page but one goes too: the viewer shows the one that is left.
        delete(activity, pages[2], 1);
        assertEquals(pages[0], activity.findCurrentPage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aViewerWithoutAPageClosesAndAClosedOneFollowsNoPages() throws Exception {
        // Built without an intent, the viewer has no page and finishes during setup.
        assertTrue(Robolectric.buildActivity(DocPageMainActivity.class).setup().get().isFinishing());

        final ScanDocRoot root = openLibrary();
        final ScanDocument doc = importPictures(root, null, null, 2);
        final ActivityController<DocPageMainActivity> viewer = start(DocPageMainActivity.class, PageIntents.intentFor(app(), doc.getPageArray()[0]));
        // The viewer is taken through pause, stop and destroy before the document changes.
        viewer.pause().stop().destroy();
        // Passing the document's UUID imports the new page into that same document. settle() then
        // lets the change spread before the closed viewer is asked for its page.
        importPictures(root, doc.getUuid(), null, 1);
        settle();
        assertNull(viewer.get().findCurrentPage());
    }

    @Test
    public void aPictureShownFromMemoryIsNotReplacedByAnEarlierLoadEndingLater() throws Exception {
        final ScanDocPage[] pages = importPictures(openLibrary(), null, null, 2).getPageArray();
        // The view is built directly on the application context, with no screen around it.
        final AsyncLoadImageView view = new AsyncLoadImageView(app());
        final File first = pages[0].getPictureFile(513), second = pages[1].getPictureFile(513);
        view.loadImage(first, null, false);
        waitFor(view::hasImage);
        // The second load starts, then the first picture is asked for again while the second is
        // still under way. The bitmap shown at that point is recorded before settle() lets the
        // second load finish, and it must still be the one shown afterwards.
        view.loadImage(second, null, false);
        view.loadImage(first, null, false);
        final Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        settle();
        assertSame(shown, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    /** The screen the viewer's menu item opens for its result. */
    private static Intent fromViewerMenu(ScanDocPage page, int item) throws Exception {
        final DocPageMainActivity viewer = start(DocPageMainActivity.class, PageIntents.intentFor(app(), page)).get();
        // The click must start a screen for a result. getNextStartedActivityForResult returns null
        // if nothing was started, and .intent then throws a NullPointerException.
        shadowOf(viewer).clickMenuItem(item);
        return shadowOf(viewer).getNextStartedActivityForResult().intent;
    }

    /** The corners the crop screen shows, in the picture's pixels. */
    private static ScanDocCorners shown(DocPageCropActivity crop, ScanDocPage page) {
        // The copy of the stored crop corners serves as the buffer that readCorners fills with the
        // shown corners. The orientation passed lets the view convert them into picture pixels.
        // The assertion requires readCorners to return true.
        final ScanDocCorners corners = ScanDocCorners.copyOf(page.getCropCorners());
        assertTrue(view(crop).readCorners(corners, page.getPictureOrientation(256)));
        return corners;
    }

    private static void assertCorners(Point[] expected, ScanDocCorners corners) {
        for (int i = 0; i < 4; ++i) {
            // Each coordinate may be off by up to 3 pixels, so rounding in the view's matrix does
            // not fail the test.
            assertEquals("x" + i, expected[i].x, corners.points[i].x, 3);
            assertEquals("y" + i, expected[i].y, corners.points[i].y, 3);
        }
    }

    /**
     * Drags the top-left corner, then expands, reverts, drags again and closes the screen,
     * checking the shown corners at each step and the page's effective corners at the end.
     */
    @Test
    public void theCropScreenMovesACornerRevertsExpandsAndKeepsTheCorners() throws Exception {
        final ScanDocPage page = importPictures(openLibrary(), null, null, 1).getPageArray()[0];
        final DocPageCropActivity crop = start(DocPageCropActivity.class, fromViewerMenu(page, R.id.page_adjust_crop)).get();
        assertCorners(PAGE, shown(crop, page));

        // Hold the top-left corner, then drag it down and right by 30 pixels of the picture.
        final DocPageImageView view = view(crop);
        drag(view, PAGE[0], 30);
        // Only the first corner moves, by 30 pixels in both x and y. The other three must stay as
        // they were.
        final Point[] moved = {new Point(PAGE[0].x + 30, PAGE[0].y + 30), PAGE[1], PAGE[2], PAGE[3]};
        assertCorners(moved, shown(crop, page));

        crop.findViewById(R.id.crop_expand).performClick();
        // Expand spreads the corners over the whole picture: (0, 0), (400, 0), (0, 300) and (400,
        // 300).
        assertCorners(new Point[]{new Point(0, 0), new Point(400, 0), new Point(0, 300), new Point(400, 300)}, shown(crop, page));
        crop.findViewById(R.id.crop_revert).performClick();
        // Revert returns to the original PAGE corners, not to the dragged ones.
        assertCorners(PAGE, shown(crop, page));

        drag(view, PAGE[0], 30);
        crop.finish();
        // Finishing the screen stores the dragged corners as the page's effective corners.
        assertCorners(moved, page.getEffectiveCorners());
    }

    @Test
    public void theCropScreenOfATurnedPageMovesTheCornerUnderTheFinger() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        final ScanDocPage page = doc.getPageArray()[0];
        // The page is given a 90-degree orientation and processed before the crop screen opens, so
        // the drag happens on a turned picture.
        page.setPictureOrientation(256, ExifOrientation.ORIENTATION_ROTATE_90);
        app().getDocRoot().enqueueSave(page, false);
        waitForProcessed(doc);
        final DocPageCropActivity crop = start(DocPageCropActivity.class, fromViewerMenu(page, R.id.page_adjust_crop)).get();
        drag(view(crop), PAGE[0], 30);
        crop.finish();
        float nearest = Float.MAX_VALUE;
        // After the turn, the moved corner may sit at any index. So the closest of the four
        // effective corners to PAGE[0] + (30, 30) must lie within 3 pixels.
        for (PointF corner : page.getEffectiveCorners().getPoints(null)) {
            nearest = Math.min(nearest, PointF.length(corner.x - PAGE[0].x - 30, corner.y - PAGE[0].y - 30));
        }
        assertTrue(nearest < 3);
    }

    /** Holds a point of the picture until the long press, then drags it by the given pixels. */
    private static void drag(DocPageImageView view, Point point, int by) {
        // idle() first lets pending layout settle, so the image matrix used next is the one on
        // screen.
        idle();
        final float[] at = {point.x, point.y, point.x + by, point.y + by};
        // Both the start point and the end point are mapped from picture pixels to view
        // coordinates, so the same drag works on any zoom or turn.
        view.getImageMatrix().mapPoints(at);
        final long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, at[0], at[1], t, t);
        // Holding 50 ms past the long-press timeout lets the long press fire before the first
        // move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        final long moved = SystemClock.uptimeMillis();
        for (int i = 1; i <= 5; ++i) {
            // Five moves go 20 ms apart, counted from the moment after the hold, and the release
            // follows 20 ms after the last move.
            touch(view, MotionEvent.ACTION_MOVE, at[0] + (at[2] - at[0]) * i / 5, at[1] + (at[3] - at[1]) * i / 5, t, moved + i * 20);
        }
        touch(view, MotionEvent.ACTION_UP, at[2], at[3], t, moved + 120);
    }

    /** Taps a control of the colour screen, and waits until the page is processed again. */
    private static void choose(DocPageColorActivity colour, ScanDocument doc, int control) throws Exception {
        colour.findViewById(control).performClick();
        waitForProcessed(doc);
        // The screen may not take the next tap until it can edit the page again, so the test waits
        // for both processing and canEditPage.
        waitFor(colour::canEditPage);
    }

    /**
     * Checks that each colour control sets its mode on the page, that gray and strong shadows also
     * become the app's defaults, and that cancel and the switch's background keep their rules.
     */
    @Test
    public void theColourScreenAppliesModesAndShadowsAndCancelRestoresThePage() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        final ScanDocPage page = doc.getPageArray()[0];
        final DocPageColorActivity colour = start(DocPageColorActivity.class, fromViewerMenu(page, R.id.page_change_color)).get();
        choose(colour, doc, R.id.page_color_gray);
        // Gray is mode 3 on both the page and the app's stored default. Strong shadows likewise
        // sets the page and the app.
        assertEquals(3, page.getProcessingMode());
        assertEquals(3, app().loadProcessingMode());
        assertTrue(page.getPictureFile(513).isFile());
        choose(colour, doc, R.id.color_strong_shadows);
        assertTrue(page.isStrongShadows());
        assertTrue(app().isStrongShadows());
        choose(colour, doc, R.id.page_color_color);
        // The other switches give colour 4, original 1 and binary 2.
        assertEquals(4, page.getProcessingMode());
        choose(colour, doc, R.id.page_color_original);
        assertEquals(1, page.getProcessingMode());
        choose(colour, doc, R.id.page_color_binary);
        assertEquals(2, page.getProcessingMode());

        choose(colour, doc, R.id.page_color_gray);
        colour.findViewById(R.id.action_cancel).performClick();
        // After cancel the page keeps mode 2 and has no strong shadows, although strong shadows
        // were switched on earlier on this screen.
        assertEquals(2, page.getProcessingMode());
        assertFalse(page.isStrongShadows());

        // A switch given a new background keeps its checked look until it is unchecked.
        final SimpleSwitch binary = colour.findViewById(R.id.page_color_binary);
        // While the switch is checked, a background set on it is held back. The held background
        // appears once the switch is unchecked.
        binary.setChecked(true);
        final Drawable checked = binary.getBackground();
        binary.setBackgroundColor(Color.GREEN);
        assertSame(checked, binary.getBackground());
        binary.setChecked(false);
        assertEquals(Color.GREEN, ((ColorDrawable) binary.getBackground()).getColor());
        binary.setChecked(true);
        // A background resource set while checked likewise replaces the checked look once the
        // switch is unchecked.
        binary.setBackgroundResource(R.drawable.wait_canvas);
        binary.setChecked(false);
        assertNotSame(checked, binary.getBackground());
    }

    @Test
    public void theMenuOpensPagePropertiesAndSharesThePageAndViewingChangesNothing() throws Exception {
        // Installing a mail app gives the share step a target, and shareTo picks the first one.
        new ShareTest().installAMailApp();
        final ScanDocPage page = importPictures(openLibrary(), null, null, 1).getPageArray()[0];
        // The header of page.xml in the page's folder is read before viewing and again at the end,
        // and it must be unchanged.
        final String header = header(page.getPictureFile(256).getParentFile(), "page.xml");
        final DocPageMainActivity activity = start(DocPageMainActivity.class, PageIntents.intentFor(app(), page)).get();
        shadowOf(activity).clickMenuItem(R.id.page_props);
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("properties"));
        shadowOf(activity).clickMenuItem(R.id.page_share);
        final Intent sent = ShareTest.shareTo(activity, 0);
        // The page is shared as PNG, and its bytes must equal the picture file the page keeps.
        assertEquals("image/png", sent.getType());
        assertArrayEquals(Files.readAllBytes(page.getPictureFile(513).toPath()), ShareTest.read(sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        activity.finish();
        // Waiting for processing after the viewer closes ensures any save it might start has run
        // before the header is compared.
        waitForProcessed(page.getDocument());
        assertEquals(header, header(page.getPictureFile(256).getParentFile(), "page.xml"));
    }
}
