package stubs.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the device's camera (a device, not rebuilt here), over Robolectric's ShadowCamera:
 * one back camera, turned 90 degrees, that sees the picture the run names with the system property
 * camera.picture. While the preview runs, that picture comes as an NV21 preview frame at the preview
 * size every FRAME_MS of the main looper's clock; takePicture stops the preview, as a device does,
 * and hands the picture's JPEG bytes over.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    public static final long FRAME_MS = 100;

    @RealObject
    private Camera camera;
    private Camera.PreviewCallback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onPreviewFrame(frame(), camera);
            }
            main.postDelayed(this, FRAME_MS);
        }
    };

    private static String picture() {
        final String picture = System.getProperty("camera.picture");
        if (picture == null) {
            throw new IllegalStateException("No picture named for the camera (-Dcamera.picture)");
        }
        return picture;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    /**
     * cameraId is ignored: every id reports one back camera turned 90 degrees.
     */
    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        this.callback = callback;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        main.removeCallbacks(nextFrame);
        main.post(nextFrame);
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        main.removeCallbacks(nextFrame);
    }

    @Override
    @Implementation
    protected void release() {
        super.release();
        main.removeCallbacks(nextFrame);
    }

    /**
     * The JPEG callback runs at once, on this thread, with the file's bytes, where Camera delivers
     * it later through its handler. The file is read even when jpeg is null.
     */
    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        main.removeCallbacks(nextFrame);
        try {
            final byte[] data = Files.readAllBytes(Paths.get(picture()));
            if (jpeg != null) {
                jpeg.onPictureTaken(data, camera);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the camera's picture", e);
        }
    }

    /** The picture at the preview size, as NV21: luminance, then subsampled chroma. */
    private byte[] frame() {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final Bitmap seen = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picture()), size.width, size.height, true);
        final int[] pixels = new int[size.width * size.height];
        seen.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        final byte[] nv21 = new byte[pixels.length * 3 / 2];
        for (int i = 0; i < pixels.length; ++i) {
            final int c = pixels[i];
            nv21[i] = (byte) ((66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c) + 128 >> 8) + 16);
        }
        // Chroma comes from the top-left pixel of each 2x2 block, V before U as NV21 stores them.
        // For example, a 4x2 frame gets 8 luma and 4 chroma bytes.
        for (int y = 0; y < size.height; y += 2) {
            for (int x = 0; x < size.width; x += 2) {
                final int c = pixels[y * size.width + x];
                final int at = pixels.length + y / 2 * size.width + x;
                nv21[at] = (byte) ((112 * Color.red(c) - 94 * Color.green(c) - 18 * Color.blue(c) + 128 >> 8) + 128);
                nv21[at + 1] = (byte) ((-38 * Color.red(c) - 74 * Color.green(c) + 112 * Color.blue(c) + 128 >> 8) + 128);
            }
        }
        return nv21;
    }
}
