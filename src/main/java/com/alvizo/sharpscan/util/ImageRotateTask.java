/*
 * Applies one matrix to each given bitmap on a background thread, then shows the last result in an
 * ImageView if that view still exists. The view is held only weakly, so a pending task does not
 * keep it alive.
 */
package com.alvizo.sharpscan.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImageRotateTask extends AsyncTask<Bitmap, Void, Bitmap[]> {

    final WeakReference<ImageView> viewRef;
    final Matrix matrix;

    public ImageRotateTask(ImageView view, Matrix matrix) {
        viewRef = new WeakReference<>(view);
        this.matrix = matrix;
    }

    // Transform images in background.
    @Override
    protected Bitmap[] doInBackground(Bitmap... params) {
        return rotateBitmaps(params);
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap[] bitmap) {
        showBitmaps(bitmap);
    }

    protected Bitmap[] rotateBitmaps(Bitmap... params) {
        Bitmap[] bitmaps = new Bitmap[params.length];
        for (int i = 0; i < params.length; ++i) {
            // A null input stays null, and a null or identity matrix returns the input itself, so
            // the result array may share bitmaps with the parameters.
            bitmaps[i] = ExifOrientation.applyMatrix(params[i], matrix, false);
        }
        return bitmaps;
    }

    protected void showBitmaps(Bitmap[] bitmaps) {
        super.onPostExecute(bitmaps);

        final ImageView imageView = viewRef.get();
        if (imageView != null) {
            // Only the last bitmap is shown. At least one bitmap must be passed, or
            // bitmaps.length-1 is -1 and the lookup throws.
            Utils.setImageWithMatrix(imageView, bitmaps[bitmaps.length-1], null);
        }
    }
}
