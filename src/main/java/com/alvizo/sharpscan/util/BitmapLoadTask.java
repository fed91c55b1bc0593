/*
 * Decodes one image file on a worker thread with Utils.loadBitmap and lets the listener transform
 * the bitmap while still on that thread. The result then goes to the listener's onBitmapLoaded on
 * the main thread through onPostExecute; with no listener, nobody is told.
 */
package com.alvizo.sharpscan.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;

public class BitmapLoadTask extends AsyncTask<File, Void, Bitmap> {
    public interface Listener {
        void onBitmapLoaded(BitmapLoadTask task, Bitmap bitmap);
        Bitmap transform(BitmapLoadTask task, Bitmap source);
    }

    private final Listener listener;

    public BitmapLoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(File... files) {
        return decode(files);
    }

    @Override
    protected void onPostExecute(Bitmap resultBitmap) {
        notifyResult(resultBitmap);
    }

    protected Bitmap decode(File... files) {
        // Only files[0] is read, so later files are ignored and an empty array throws.
        Bitmap bitmap = Utils.loadBitmap(files[0]);
        if (listener != null) {
            bitmap = listener.transform(this, bitmap);
        }
        return bitmap;
    }

    protected void notifyResult(Bitmap bitmap) {
        if (listener != null) {
            listener.onBitmapLoaded(this, bitmap);
        }
    }
}
