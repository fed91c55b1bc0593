/*
 * Shows the image of a file, taking it from a cache shared by every instance or passing the file
 * to a BitmapLoadTask and showing the result when it arrives. The current task is kept in
 * loadTask, so results from a load that a later call replaced are dropped. Listeners hear of each
 * load twice: once when it starts and once with the resulting bitmap. Subclasses can reshape
 * decoded bitmaps and react to the image size. Saved instance state keeps the file and preview
 * flag, and restoring reloads the file.
 */
package com.alvizo.sharpscan.widget.imageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.alvizo.sharpscan.util.BitmapLoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Loads images asynchronously and caches decoded bitmaps per file.
 */
public class AsyncLoadImageView extends ImageView {

    /**
     * Keys are held weakly, so an entry lasts only while its File key object is strongly
     * referenced somewhere. Lookup uses equals, so an equal File finds the entry while it lasts.
     */
    private static WeakHashMap<File, Bitmap> bitmapCache = new WeakHashMap<>();
    /**
     * Cached in place of a null decode result so a file that failed is not decoded again.
     * loadImage turns it back into null.
     */
    private static Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    private final ArrayList<ImageLoadListener> listeners = new ArrayList<ImageLoadListener>();
    private File file;
    /**
     * Holds the bitmap last passed to setImageBitmap, or null after a drawable is set. loadImage
     * compares it by identity to skip setting the same bitmap again.
     */
    private Bitmap bitmap;
    private boolean hasBitmap;
    private boolean previewMode;
    private BitmapLoadTask loadTask;

    public AsyncLoadImageView(Context context) {
        super(context);
    }

    public AsyncLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncLoadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AsyncLoadImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void addListener(ImageLoadListener listener) {
        listeners.add(listener);
    }

    private Bitmap getCachedBitmap(File file) {
        return bitmapCache.get(file);
    }

    private void cacheBitmap(File file, Bitmap bitmap) {
        if (bitmap == null) {
            bitmap = placeholder;
        }
        bitmapCache.put(file, bitmap);
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void loadImage(final File file, final Object tag, boolean force) {
        // force ignores the cache and always starts a new decode, whose result then overwrites the
        // cache entry.
        Bitmap bitmap = force? null: getCachedBitmap(file);
        if (bitmap != null) {
            if (bitmap == placeholder) {
                bitmap = null;
            }
            this.file = file;
            // A decode still running for an earlier file must not replace this image.
            loadTask = null;

            // actual is true only when a real bitmap is already at hand. A cached failed decode
            // reports false here and null on completion.
            notifyLoading(tag, bitmap != null);

            if (bitmap != this.bitmap) {
                setImageBitmap(bitmap);
            }

            notifyLoaded(tag, bitmap);
        } else {
            // The task created below replaces any earlier one, so the earlier result fails the
            // check in onBitmapLoaded.
            this.file = file;

            notifyLoading(tag, false);

            loadTask = new BitmapLoadTask(new BitmapLoadTask.Listener() {
                @Override
                public Bitmap transform(BitmapLoadTask task, Bitmap decoded) {
                    // Each decoded bitmap passes through transformBitmap with this call's tag. A
                    // cache hit skips this step.
                    return AsyncLoadImageView.this.transformBitmap(tag, decoded);
                }

                @Override
                public void onBitmapLoaded(BitmapLoadTask task, Bitmap decoded) {
                    // Ignore results of a task superseded by a newer load
                    if (task == loadTask) {
                        loadTask = null;
                        // Caches under the file given to this call. A null result is stored as the
                        // placeholder.
                        cacheBitmap(file, decoded);
                        setImageBitmap(decoded);
                        notifyLoaded(tag, decoded);
                    }
                }
            });
            loadTask.execute(file);
       }
    }

    /**
     * Drops the current file's cache entry and forgets the file. The next load of it decodes
     * again, and saved state then holds no file.
     */
    public void unload() {
        bitmapCache.remove(file);
        file = null;
    }

    protected void notifyLoading(Object tag, boolean actual) {
        for (ImageLoadListener listener: listeners) {
            listener.onLoadingChanged(this, tag, actual);
        }
    }

    protected void notifyLoaded(Object tag, Bitmap bitmap) {
        for (ImageLoadListener listener: listeners) {
            listener.onImageLoaded(this, tag, bitmap);
        }
    }

    /**
     * Hook receiving the new image's size, or null when the image is cleared. It does nothing
     * here.
     */
    protected void onImageSizeChanged(Point size) {
    }

    protected Bitmap transformBitmap(Object tag, Bitmap bitmap) {
        return bitmap;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // hasImage then reports whether a bitmap is shown, and the stored bitmap is what loadImage
        // compares against.
        hasBitmap = (bm != null);
        bitmap = bm;
        if (bitmap != null) {
            onImageSizeChanged(new Point(bitmap.getWidth(), bitmap.getHeight()));
        } else {
            onImageSizeChanged(null);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        hasBitmap = (drawable != null);
        bitmap = null;
        if (drawable != null) {
            Rect bounds = drawable.getBounds();
            // Uses the drawable's bounds, which may be empty if nothing has set them yet.
            onImageSizeChanged(new Point(bounds.width(), bounds.height()));
        } else {
            onImageSizeChanged(null);
        }
    }

    public boolean hasImage() {
        return hasBitmap;
    }

    //
    // Instance state
    //

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        savedState.file = file;
        savedState.previewMode = previewMode;

        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;

        super.onRestoreInstanceState(savedState.getSuperState());

        previewMode = savedState.previewMode;
        // Restore old file, if one was loaded
        if (savedState.file != null) {
            // Reloads with the view itself as tag and without forcing, so a still-cached file
            // shows at once.
            loadImage(savedState.file, this, false);
        }
    }

    public static class SavedState extends View.BaseSavedState {
        File file;
        boolean previewMode;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            // The version is written first. The reading constructor accepts version 1 or lower and
            // otherwise leaves both fields at their defaults.
            int version = 1;
            out.writeInt(version);
            out.writeInt(previewMode? 1: 0);

            if (file != null) {
                out.writeString(file.getPath());
            } else {
                // A null string marks that no file was shown, and reading it back leaves file
                // null.
                out.writeString(null);
            }
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
        	@Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);

            int version = in.readInt();
            if (version <= 1) {
                previewMode = in.readInt() != 0;
                String fileName = in.readString();
                if (fileName != null) {
                    file = new File(fileName);
                }
            }
        }
    }

    public interface ImageLoadListener {
        /**
         * actual says whether a real bitmap is already available when loading starts.
         * onImageLoaded receives null when decoding produced nothing.
         */
        void onLoadingChanged(AsyncLoadImageView view, Object tag, boolean actual);
        void onImageLoaded(AsyncLoadImageView view, Object tag, Bitmap bitmap);
    }


}
