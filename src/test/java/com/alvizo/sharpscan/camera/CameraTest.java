/*
 * Tests the camera screen from each place that opens it: the document list, a document and the
 * page viewer. The camera's picture is the JPEG named by the camera.picture property, which see()
 * replaces to change the scene. Preview frames are searched on the activity's detector thread,
 * which hold() steps by hand along with the main looper. Shots are checked through the library
 * that openLibrary() returns, and shake comes from sensor events sent to a shadowed sensor
 * manager.
 */
package com.alvizo.sharpscan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvizo.sharpscan.AppTestBase;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.doc.ScanDocRoot;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.ui.DocPageMainActivity;
import com.alvizo.sharpscan.ui.DocRootActivity;
import com.alvizo.sharpscan.ui.DocumentActivity;
import com.alvizo.sharpscan.ui.PageIntents;

import stubs.camera.PictureCamera;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.UUID;

public class CameraTest extends AppTestBase {

    @Before
    public void namePictureAndGrantCamera() throws Exception {
        // Each test starts with pagePicture() as the camera's picture and with the camera
        // permission already granted.
        System.setProperty("camera.picture", new File(pictureUri().getPath()).getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The camera screen that the activity's camera button starts. */
    private static CameraActivity camera(Activity from, View button) {
        // The click only records an intent; the camera screen is then built with it, so it gets
        // the extras the caller sent.
        button.performClick();
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        final CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        idle();
        return camera;
    }

    /** A page on a dark ground, at the given place, is what the camera sees. */
    private static void see(int left, int top, int right, int bottom) throws Exception {
        final Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Uses the same ground and paper colours as pagePicture(), with the page a plain rectangle
        // at the given place.
        picture.eraseColor(Color.rgb(40, 40, 45));
        final Paint paint = new Paint();
        paint.setColor(Color.rgb(225, 222, 215));
        new Canvas(picture).drawRect(left, top, right, bottom, paint);
        final File file = new File(app().getCacheDir(), UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.setProperty("camera.picture", file.getPath());
    }

    /** The camera held over its picture for the given preview frames, each searched before the next. */
    private static void hold(CameraActivity camera, int frames) {
        // The detector thread is read by its field name, so renaming that field breaks this
        // helper.
        final Looper detector = ((HandlerThread) ReflectionHelpers.getField(camera, "detectorThread")).getLooper();
        for (int i = 0; i < frames; ++i) {
            // Advancing the main clock by one frame period lets the next preview frame arrive; the
            // detector then searches it on its own looper, and the last idle runs the results
            // posted back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PictureCamera.FRAME_MS));
            shadowOf(detector).idle();
            idle();
        }
    }

    private static void shoot(CameraActivity camera) {
        camera.findViewById(R.id.camera_shoot).performClick();
        idle();
    }

    @Test
    public void twoPagesShotFromTheListMakeANewDocumentThatOpens() throws Exception {
        final ScanDocRoot root = openLibrary();
        final DocRootActivity list = Robolectric.buildActivity(DocRootActivity.class).setup().get();
        final CameraActivity camera = camera(list, list.findViewById(R.id.app_floating_action));
        shoot(camera);
        shoot(camera);
        // Two shots in one session go into a single new document.
        assertEquals(1, root.getDocCount());
        final ScanDocument doc = root.getDocs().get(0);
        assertEquals(2, doc.getPageArray().length);
        camera.findViewById(R.id.camera_done).performClick();
        assertTrue(camera.isFinishing());
        // The document screen starts after the camera finishes, in posted work, so the test waits
        // for it.
        waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
        final Intent opened = shadowOf(camera).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(new ParcelUuid(doc.getUuid()), opened.getParcelableExtra("scan_doc_list_uuid"));
        waitForProcessed(doc);
        // The stored picture keeps the 300-pixel height of the 400 by 300 picture that was shot.
        assertEquals(300, doc.getPageArray()[0].loadBitmap(256).getHeight());
    }

    @Test
    public void aPageShotFromADocumentGoesIntoIt() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        final DocumentActivity document = Robolectric.buildActivity(DocumentActivity.class, DocumentActivity.newIntent(app(), doc, null)).setup().get();
        final CameraActivity camera = camera(document, document.findViewById(R.id.app_floating_action));
        shoot(camera);
        assertEquals(2, doc.getPageArray().length);
        camera.findViewById(R.id.camera_done).performClick();
        idle();
        // Done from a document starts no new screen.
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    @Test
    public void aPageShotFromTheViewerLandsAfterTheShownOne() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 2);
        final ScanDocPage[] pages = doc.getPageArray();
        final DocPageMainActivity viewer = Robolectric.buildActivity(DocPageMainActivity.class, PageIntents.intentFor(app(), pages[0])).setup().get();
        final CameraActivity camera = camera(viewer, viewer.findViewById(R.id.page_camera));
        // The viewer closes as the camera opens.
        assertTrue(viewer.isFinishing());
        shoot(camera);
        final ScanDocPage[] now = doc.getPageArray();
        assertEquals(3, now.length);
        assertEquals(pages[0], now[0]);
        // The new page goes after the shown first page: the old second page moves to index 2 and
        // the new page takes order 1.
        assertEquals(pages[1], now[2]);
        assertEquals(1, now[1].getOrder());
    }

    private static void accelerate(SensorManager sensors, float x) {
        final Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The x axis carries the shake, while z holds gravity at 9.8.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{x, 0, 9.8f}).build());
        idle();
    }

    @Test
    public void aShotWaitsWhileTheCameraShakes() throws Exception {
        final ScanDocRoot root = openLibrary();
        final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        final DocRootActivity list = Robolectric.buildActivity(DocRootActivity.class).setup().get();
        final CameraActivity camera = camera(list, list.findViewById(R.id.app_floating_action));
        accelerate(sensors, 0);
        // A jump from 0 to 5 on x counts as a shake, so the shot is held back.
        accelerate(sensors, 5);
        shoot(camera);
        assertEquals(0, root.getDocCount());
        // Thirty equal readings in a row count as steady, and the held shot is then taken.
        for (int i = 0; i < 30; ++i) {
            accelerate(sensors, 5);
        }
        assertEquals(1, root.getDocCount());
    }

    @Test
    public void theOverlayOutlinesThePageFoundInAPreviewFrame() throws Exception {
        openLibrary();
        final DocRootActivity list = Robolectric.buildActivity(DocRootActivity.class).setup().get();
        final CameraActivity camera = camera(list, list.findViewById(R.id.app_floating_action));
        final CameraOverlay overlay = camera.findViewById(R.id.camera_overlay);
        final Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        // The overlay is redrawn into a cleared bitmap on each poll until a preview frame's
        // outline crosses the middle of the page's top edge.
        waitFor(() -> {
            drawn.eraseColor(Color.TRANSPARENT);
            overlay.draw(new Canvas(drawn));
            return Color.alpha(drawn.getPixel(edge(overlay, 0), edge(overlay, 1))) > 0;
        });
        // Nothing is drawn in the middle of the page.
        assertEquals(0, Color.alpha(drawn.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2)));
    }

    @Test
    public void anAutoShotTakesASteadyPageOnceAndTheNextPageOnceItSettles() throws Exception {
        final ScanDocRoot root = openLibrary();
        final DocRootActivity list = Robolectric.buildActivity(DocRootActivity.class).setup().get();
        final CameraActivity camera = camera(list, list.findViewById(R.id.app_floating_action));
        camera.findViewById(R.id.camera_auto_shot).performClick();
        // Twenty frames over the same page give one page only: a page already shot is not shot
        // again.
        hold(camera, 20);
        assertEquals(1, root.getDocs().get(0).getPageArray().length);
        // A page at a new place counts as the next page, and once it holds still it is shot too.
        see(150, 40, 380, 280);
        hold(camera, 20);
        assertEquals(2, root.getDocs().get(0).getPageArray().length);
    }

    @Test
    public void aPageFarAwayIsToldUprightToComeCloser() throws Exception {
        openLibrary();
        // The page covers 100 by 80 of the 400 by 300 frame, about 7 per cent of it.
        see(150, 110, 250, 190);
        final DocRootActivity list = Robolectric.buildActivity(DocRootActivity.class).setup().get();
        final CameraActivity camera = camera(list, list.findViewById(R.id.app_floating_action));
        hold(camera, 1);
        final View console = camera.findViewById(R.id.camera_console);
        // The console's height is left AT_MOST 800 so that it sizes to its content.
        console.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        console.layout(0, 0, 480, console.getMeasuredHeight());
        final TextView hint = ((ViewGroup) console).getChildAt(0).findViewById(android.R.id.text1);
        assertEquals(camera.getString(R.string.camera_move_closer), hint.getText().toString());
        // The hint must keep its normal rotation even though the preview is turned.
        assertEquals(0, hint.getRotation(), 0);
    }

    /**
     * Where the middle of the page's top edge shows on the overlay: the picture fills the
     * preview frame, turned a quarter clockwise.
     */
    private static int edge(View overlay, int coordinate) {
        // With PAGE[0] at (60, 50) and PAGE[1] at (330, 40), the top edge's middle lies at x 195 /
        // 400 = 0.4875 and y 45 / 300 = 0.15 of the picture.
        final float x = (PAGE[0].x + PAGE[1].x) / 2f / 400, y = (PAGE[0].y + PAGE[1].y) / 2f / 300;
        // A quarter turn clockwise sends picture (x, y) to overlay (1 − y, x), so the point lies
        // 0.85 of the width across and 0.4875 of the height down.
        return Math.round(coordinate == 0 ? (1 - y) * overlay.getWidth() : x * overlay.getHeight());
    }
}
