/*
 * Drives a capture session with the camera. onCreate reads the target document and page ids from
 * the intent and, when the image SDK is available, sets up a background detector thread. onResume
 * requests the camera permission and opens the camera, and onPause releases it. Preview frames go
 * to the detector thread one at a time, and each result returns on the main thread to update the
 * overlay, the console hints and the auto shot detector. Shots are gated by the shaking and
 * takingPicture flags, and each saved JPEG goes to DocumentStorage with the shared afterPage
 * reference.
 */
package com.alvizo.sharpscan.camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.alvizo.imagesdk.AutoShotDetector;
import com.alvizo.imagesdk.Corners;
import com.alvizo.imagesdk.DocumentCutout;
import com.alvizo.imagesdk.ImageProcessing;
import com.alvizo.imagesdk.ImageSdkLibrary;
import com.alvizo.imagesdk.MetaImage;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.util.PermissionHelper;
import com.alvizo.sharpscan.util.ShareableValue;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.SimpleSwitch;
import com.alvizo.sharpscan.widget.console.ConsoleView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shoots pages into a document of a DocumentStorage. The preview shows the document's outline as
 * found in the preview frames; a shot waits while the camera shakes, and with auto shot on, a
 * steady outline shoots by itself. Each JPEG is written to the storage's directory and imported
 * into the document, replacing the page given or following the page given and then each other.
 */
public class CameraActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback, View.OnClickListener {
    private static final String EXTRA_STORAGE = "CAMERA_STORAGE";
    private static final String EXTRA_PREFS_NAME = "CAMERA_PREFS_NAME";
    private static final String EXTRA_DOCUMENT = "CAMERA_DOCUMENT";
    private static final String EXTRA_REPLACE_PAGE = "CAMERA_REPLACE_PAGE";
    private static final String EXTRA_AFTER_PAGE = "CAMERA_AFTER_PAGE";
    private static final String EXTRA_SHOW_DOCUMENT = "CAMERA_SHOW_DOCUMENT";
    private static final String PREF_AUTO_SHOT = "camera-auto-shot";
    /** Acceleration left after gravity, in m/s², above which the camera counts as shaking. */
    private static final double SHAKE_LIMIT = 1.0;
    /**
     * The frame count given to the SDK's cutout average, which is handed to the overlay.
     */
    private static final int AVERAGE_FRAMES = 5;

    private DocumentStorage storage;
    private UUID documentUuid;
    private UUID replacePage;
    /**
     * The same reference goes to every saveImages call, so a value stored in it carries over to
     * the next shot.
     */
    private AtomicReference<UUID> afterPage;
    private boolean showDocument;
    /**
     * Counts imported pictures; finish opens the document only when this is above zero.
     */
    private int shots;

    private SurfaceView preview;
    private CameraOverlay overlay;
    private ConsoleView console;
    private SimpleSwitch autoShotSwitch;
    private ShakeDetector shakeDetector;
    private Camera camera;
    /**
     * The sensor orientation in degrees. It sets the preview turn and the JPEG rotation, and it
     * maps detected points onto the overlay.
     */
    private int displayOrientation;
    /**
     * The last state reported through onShake.
     */
    private boolean shaking;
    /**
     * Set when a shot is requested while the camera is shaking; onShake fires the shot once
     * shaking ends.
     */
    private boolean shotPending;
    /**
     * True from takePicture until its callback runs, which blocks further shots.
     */
    private boolean takingPicture;

    /**
     * These stay null when setup throws IllegalStateException. A null detector stops
     * onPreviewFrame before any of the others is used.
     */
    private ImageProcessing processing;
    private DocumentCutout cutout;
    private AutoShotDetector autoShot;
    private HandlerThread detectorThread;
    private Handler detector;
    /**
     * Set when a frame is posted and cleared through the main handler when its result arrives, so
     * at most one frame is searched at a time.
     */
    private boolean detecting;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the launch intent. The storage travels as a parcelable through ShareableValue, and
     * null page ids are read back as null in onCreate.
     */
    public static Intent newIntent(Context context, DocumentStorage storage, String prefsName, UUID documentUuid,
                                   UUID pageToReplace, UUID insertAfterPage, boolean showDocument) {
        final Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra(EXTRA_STORAGE, ShareableValue.toParcelable(storage));
        intent.putExtra(EXTRA_PREFS_NAME, prefsName);
        intent.putExtra(EXTRA_DOCUMENT, documentUuid);
        intent.putExtra(EXTRA_REPLACE_PAGE, pageToReplace);
        intent.putExtra(EXTRA_AFTER_PAGE, insertAfterPage);
        intent.putExtra(EXTRA_SHOW_DOCUMENT, showDocument);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        final Intent intent = getIntent();
        storage = (DocumentStorage) ShareableValue.fromParcelable(intent.getParcelableExtra(EXTRA_STORAGE));
        documentUuid = (UUID) intent.getSerializableExtra(EXTRA_DOCUMENT);
        replacePage = (UUID) intent.getSerializableExtra(EXTRA_REPLACE_PAGE);
        afterPage = new AtomicReference<>((UUID) intent.getSerializableExtra(EXTRA_AFTER_PAGE));
        showDocument = intent.getBooleanExtra(EXTRA_SHOW_DOCUMENT, false);
        // Without storage or a document there is nothing to save into, so the activity ends before
        // any views, sensors or the detector are set up.
        if (storage == null || documentUuid == null) {
            Log.w("SharpScan", "Camera without a document to shoot into");
            finish();
            return;
        }

        preview = findViewById(R.id.camera_preview);
        preview.getHolder().addCallback(this);
        overlay = findViewById(R.id.camera_overlay);
        console = findViewById(R.id.camera_console);
        findViewById(R.id.camera_shoot).setOnClickListener(this);
        findViewById(R.id.camera_done).setOnClickListener(this);
        autoShotSwitch = findViewById(R.id.camera_auto_shot);
        // The auto shot switch starts from the saved preference, which is read from the
        // preferences file named in the intent.
        autoShotSwitch.setChecked(getPrefs().getBoolean(PREF_AUTO_SHOT, false));
        autoShotSwitch.setOnClickListener(this);

        shakeDetector = new ShakeDetector(this);
        shakeDetector.setListener(new ShakeDetector.Listener() {
            @Override
            public void onMotionChanged(ShakeDetector detector, double shakeAmplitude) {
                // Only whether the amplitude exceeds SHAKE_LIMIT is passed on; onShake ignores
                // repeats of the same state.
                onShake(shakeAmplitude > SHAKE_LIMIT);
            }
        });

        // Live detection is part of the image SDK, so it works only behind its licence.
        try {
            final ImageSdkLibrary sdk = new ImageSdkLibrary();
            processing = sdk.newProcessingInstance();
            cutout = sdk.newDocumentCutoutInstance();
            autoShot = sdk.newAutoShotDetectorInstance();
            overlay.setAverage(sdk.newCutoutAverageInstance(AVERAGE_FRAMES));
            // Detection runs on its own looper thread, so the preview callback returns at once;
            // onDestroy quits this thread.
            detectorThread = new HandlerThread("CameraDetector");
            detectorThread.start();
            detector = new Handler(detectorThread.getLooper());
        } catch (IllegalStateException e) {
            Log.w("SharpScan", "No live document detection", e);
        }
    }

    private android.content.SharedPreferences getPrefs() {
        return getSharedPreferences(getIntent().getStringExtra(EXTRA_PREFS_NAME), Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shake tracking runs only while the activity is resumed; onPause stops it.
        shakeDetector.start();
        // The camera opens only once the permission is granted; a refusal ends the activity.
        PermissionHelper.getInstance().requestPermission(this, Manifest.permission.CAMERA, null,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(String permission, boolean granted) {
                        if (granted) {
                            openCamera();
                        } else {
                            finish();
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        shakeDetector.stop();
        // The camera is released on every pause, and onResume reopens it through the permission
        // request.
        closeCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (detectorThread != null) {
            detectorThread.quit();
        }
    }

    private void openCamera() {
        // Prevents opening the camera twice when resume or the permission callback repeats, and
        // prevents opening while the activity is finishing.
        if (camera != null || isFinishing()) {
            return;
        }
        try {
            // Camera.open throws RuntimeException when the camera cannot be opened and returns
            // null when there is no back-facing camera; both cases end the activity below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e("SharpScan", "Cannot open the camera", e);
        }
        if (camera == null) {
            finish();
            return;
        }
        final Camera.CameraInfo info = new Camera.CameraInfo();
        // The sensor orientation of camera id 0 sets both the preview turn and the picture
        // rotation.
        Camera.getCameraInfo(0, info);
        displayOrientation = info.orientation;
        camera.setDisplayOrientation(displayOrientation);
        final Camera.Parameters parameters = camera.getParameters();
        // When the camera reports no sizes, largest returns null and the camera's default size is
        // kept.
        final Camera.Size pictureSize = largest(parameters.getSupportedPictureSizes());
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }
        final Camera.Size previewSize = largest(parameters.getSupportedPreviewSizes());
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        // The JPEG carries the turn that shows it upright.
        parameters.setRotation(displayOrientation);
        camera.setParameters(parameters);
        camera.setPreviewCallback(this);
        startPreview();
    }

    /**
     * Keys each size by its pixel area (for example 1920 × 1080 = 2,073,600). It returns the first
     * key of the map as Utils.sortByValue orders it with false, and returns null for a null or
     * empty list.
     */
    private static Camera.Size largest(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        final Map<Camera.Size, Integer> areas = new HashMap<>();
        for (Camera.Size size : sizes) {
            areas.put(size, size.width * size.height);
        }
        return Utils.sortByValue(areas, false).keySet().iterator().next();
    }

    private void startPreview() {
        try {
            // A failure to attach the surface is only logged. This can run before the surface
            // exists, so surfaceCreated calls startPreview again once it does.
            camera.setPreviewDisplay(preview.getHolder());
        } catch (IOException e) {
            Log.e("SharpScan", "Cannot show the camera preview", e);
        }
        camera.startPreview();
        // The overlay shows detection only when processing was set up.
        overlay.setDetecting(processing != null);
    }

    private void closeCamera() {
        if (camera != null) {
            // The preview callback is removed before release, so no frame is delivered for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        overlay.setDetecting(false);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * A frame (NV21) is searched for the document's outline on the detector thread, one frame at
     * a time; frames arriving meanwhile are skipped.
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Skips frames when there is no detector, when another frame is still being searched, or
        // when there is no data.
        if (detector == null || detecting || data == null) {
            return;
        }
        // The preview size is read here, before posting, because the camera may already be
        // released when the detector runs.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        detecting = true;
        detector.post(new Runnable() {
            @Override
            public void run() {
                final Point frameSize = new Point(size.width, size.height);
                final Corners corners = findCorners(data, frameSize);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread, where onPreviewFrame set it.
                        detecting = false;
                        onCornersFound(corners, frameSize);
                    }
                });
            }
        });
    }

    /** The outline in a frame, from its luminance, or null when there is no document. */
    private Corners findCorners(byte[] nv21, Point size) {
        // In NV21 the first width × height bytes are the Y plane, so only those are read. Each
        // byte becomes an opaque grey pixel; for example, Y 0x80 gives 0xFF808080.
        final int[] pixels = new int[size.x * size.y];
        for (int i = 0; i < pixels.length; ++i) {
            final int y = nv21[i] & 0xFF;
            pixels[i] = 0xFF000000 | y << 16 | y << 8 | y;
        }
        final Bitmap frame = Bitmap.createBitmap(pixels, size.x, size.y, Bitmap.Config.ARGB_8888);
        final Corners corners = processing.detectDocumentCorners(new MetaImage(frame), new Bundle());
        // The frame bitmap is recycled as soon as detection returns, because a new bitmap is built
        // for every searched frame.
        frame.recycle();
        // Corners that fail DocumentCutout.validateCorners for this frame size are treated as no
        // document.
        return corners != null && DocumentCutout.validateCorners(corners, size) ? corners : null;
    }

    private void onCornersFound(Corners corners, Point frameSize) {
        // With no document, the overlay is cleared, null is fed to the auto shot detector and the
        // cutout hint is removed.
        if (corners == null) {
            overlay.setDocumentCorners(null);
            autoShot.addDetectedCorners(null);
            console.getConsole().remove(cutout);
            return;
        }
        overlay.setDocumentCorners(toOverlay(corners, frameSize));
        cutout.checkGeometry(corners, frameSize);
        // Only one hint is shown, keyed by the cutout object. Fullness is checked first, then
        // distortion, and the hint is removed when both pass.
        if (!cutout.isFullnessChecked()) {
            console.getConsole().addResource(cutout, R.string.camera_move_closer, Long.MAX_VALUE);
        } else if (!cutout.isDistortionChecked()) {
            console.getConsole().addResource(cutout, R.string.camera_hold_straight, Long.MAX_VALUE);
        } else {
            console.getConsole().remove(cutout);
        }
        // The corners always reach autoShot, because its call comes first in the condition; the
        // shot fires only while the switch is on.
        if (autoShot.addDetectedCorners(corners.points) && autoShotSwitch.isChecked()) {
            shoot();
        }
    }

    /** Frame points turned as the preview shows them and scaled to the overlay. */
    private PointF[] toOverlay(Corners corners, Point frameSize) {
        // At 90 or 270 degrees the shown width and height swap. For example, at 90° a 1920×1080
        // frame point (100, 200) becomes (1080 − 200, 100) = (880, 100). It is then scaled by the
        // overlay width over 1080 and the overlay height over 1920.
        final boolean turned = displayOrientation == 90 || displayOrientation == 270;
        final float shownWidth = turned ? frameSize.y : frameSize.x;
        final float shownHeight = turned ? frameSize.x : frameSize.y;
        final PointF[] points = new PointF[corners.points.length];
        for (int i = 0; i < points.length; ++i) {
            final float x = corners.points[i].x, y = corners.points[i].y;
            final PointF shown;
            switch (displayOrientation) {
                case 90: shown = new PointF(frameSize.y - y, x); break;
                case 180: shown = new PointF(frameSize.x - x, frameSize.y - y); break;
                case 270: shown = new PointF(y, frameSize.x - x); break;
                default: shown = new PointF(x, y); break;
            }
            points[i] = new PointF(shown.x * overlay.getWidth() / shownWidth, shown.y * overlay.getHeight() / shownHeight);
        }
        return points;
    }

    private void onShake(boolean shake) {
        // Acts only on a change of state, so the hint is not added again on every sensor event.
        if (shake == shaking) {
            return;
        }
        shaking = shake;
        if (shaking) {
            console.getConsole().addResource(shakeDetector, R.string.camera_hold_still, Long.MAX_VALUE);
        } else {
            console.getConsole().remove(shakeDetector);
            // A shot requested during the shake fires as soon as the shake ends.
            if (shotPending) {
                shoot();
            }
        }
    }

    /** Takes the picture now, or once the camera stops shaking. */
    private void shoot() {
        // With no camera, or with a picture already in progress, the request is dropped rather
        // than queued.
        if (camera == null || takingPicture) {
            return;
        }
        if (shaking) {
            shotPending = true;
            return;
        }
        shotPending = false;
        takingPicture = true;
        overlay.highlight(true, 300);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // takePicture leaves the preview stopped, so it is restarted here if the camera is
                // still open. takingPicture is cleared first so a later shot is allowed.
                takingPicture = false;
                savePicture(data);
                if (CameraActivity.this.camera != null) {
                    CameraActivity.this.camera.startPreview();
                }
            }
        });
    }

    private void savePicture(byte[] jpeg) {
        // Each picture gets a unique name in the storage's cache directory, built from a random
        // UUID with the prefix C.
        final File file = new File(storage.getCacheDirectory(), Utils.appendUuidBase32("C", UUID.randomUUID()) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            // When the write fails, the import is skipped and the shot is not counted.
            Log.e("SharpScan", "Cannot write the picture " + file, e);
            return;
        }
        try {
            // The picture is moved into the document, not copied.
            storage.saveImages(this, new Uri[]{Uri.fromFile(file)}, true, System.currentTimeMillis(),
                    documentUuid, replacePage, afterPage, false);
            // Counted only after a successful import.
            ++shots;
        } catch (IOException e) {
            Log.e("SharpScan", "Cannot import the picture " + file, e);
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.camera_shoot) {
            shoot();
        } else if (id == R.id.camera_done) {
            finish();
        } else if (id == R.id.camera_auto_shot) {
            // The switch state is saved at once, so the next session starts with the same setting.
            getPrefs().edit().putBoolean(PREF_AUTO_SHOT, autoShotSwitch.isChecked()).apply();
        }
    }

    @Override
    public void finish() {
        // With pages shot, the document opens on leaving.
        if (showDocument && shots > 0) {
            try {
                storage.saveImages(this, null, false, System.currentTimeMillis(), documentUuid, replacePage, null, true);
            } catch (IOException e) {
                Log.e("SharpScan", "Cannot open the document", e);
            }
        }
        // super.finish always runs, even when opening the document fails.
        super.finish();
    }
}
