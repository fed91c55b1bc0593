/*
 * Shows a document page image with an editable crop quadrilateral and keeps the crop corners in
 * the coordinates of the image currently shown. setupCorners loads corners from a ScanDocCorners
 * into the shared cornerPoints array and the overlay, and readCorners writes them back.
 * onImageSizeChanged rescales that same array in place whenever the image size changes. viewSize
 * is the size the points are scaled to, and cornersSize is the origin size they came from. Across
 * save and restore, the points are stored in origin scale and converted once the first image size
 * arrives.
 */
package com.alvizo.sharpscan.widget.imageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.alvizo.imagesdk.ImageProcessing;
import com.alvizo.imagesdk.ImageSdkLibrary;
import com.alvizo.sharpscan.doc.ScanDocCorners;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.util.Utils;

import java.util.ArrayList;

public class DocPageImageView extends SelectableImageView {

    private final ArrayList<Object> pendingObjects = new ArrayList<Object>();

    /**
     * One overlay instance is reused for the view's lifetime. It is attached through setSelectable
     * only while corners exist and detached with setSelectable(null).
     */
    private final CropOverlay overlay = new CropOverlay();

    /** Image size the corner points are currently scaled to */
    private Point viewSize;

    /** Origin size of the corners set up */
    private Point cornersSize;

    /** Corners scaled to the view size */
    private PointF[] cornerPoints;

    public DocPageImageView(Context context) {
        super(context);
        init(context);
    }

    public DocPageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DocPageImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DocPageImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * This anonymous NoOpListener subclass overrides nothing. Field initializers run before the
     * constructor bodies, so it is already non-null when init(Context) passes it to the overlay.
     */
    private CropOverlay.CropListener listener = new CropOverlay.NoOpListener() {
    };

    /**
     * Every constructor calls this, so the overlay has a context and listener before any corners
     * are set.
     */
    private void init(Context context) {
        overlay.initContext(context);
        overlay.setListener(this.listener);
    }

    private Point getImageBounds() {
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            final Rect bounds = drawable.getBounds();
            return new Point(bounds.width(), bounds.height());
        }
        return null;
    }

    /**
     * Setups corners
     */
    public void setupCorners(final ScanDocCorners corners) {
        // A null argument clears the selection and detaches the overlay, so readCorners then
        // returns false until corners are set up again.
        if (corners == null) {
            this.cornerPoints = null;
            this.cornersSize = null;
            setSelectable(null);
            return;
        }

        // Convert corners to the view size, swapping the last two points
        final PointF[] docPoints = corners.getPoints(this.viewSize);
        this.cornerPoints = new PointF[] {docPoints[0], docPoints[1], docPoints[3], docPoints[2]};
        // The origin size is kept so that onSaveInstanceState can convert the points back to
        // origin scale.
        this.cornersSize = corners.getOriginSize();

        // The overlay receives the very array held in cornerPoints, not a copy made here.
        this.overlay.setPoints(this.cornerPoints);
        setSelectable(this.overlay);
    }

    /**
     * This resets only the selection state. viewSize is kept, so a later setupCorners still scales
     * to the current image.
     */
    public void init() {
        this.cornerPoints = null;
        this.cornersSize = null;
        this.overlay.setPoints((PointF[])null);
        setSelectable(null);
    }

    /**
     * Read corners from selection
     * @param orientation of image
     * @return false if corners are not set up.
     */
    public boolean readCorners(final ScanDocCorners corners, final int orientation) {
        if (corners == null) throw new IllegalArgumentException("corners is null");

        if (this.cornerPoints == null) {
            return false;
        }

        // Set corners from selector view. Corners are in the view size
        corners.setPoints(Utils.copyPoints(this.cornerPoints), orientation, this.viewSize);
        return true;
    }

    @Override
    protected void onImageSizeChanged(final Point size) {
        super.onImageSizeChanged(size);

        if (size != null) {
            // Rescale corners if Bitmap size changed
            if (this.cornersSize != null) {
                // From the old image size to the new one.
                if(this.viewSize != null && !this.viewSize.equals(size)) {
                    for (PointF cornerPoint : cornerPoints) {
                        cornerPoint.set(
                                cornerPoint.x * size.x / this.viewSize.x,
                                cornerPoint.y * size.y / this.viewSize.y);
                    }
                }

                // A null viewSize means no size has been seen since the corners were set, as after
                // a restore, so the points are still in origin scale. For example, with
                // cornersSize 2000x1500 and size 1000x750, the point (500,375) becomes
                // (250,187.5). The overlay is attached only now that the points match the image.
                if(this.viewSize == null) {
                    for (PointF cornerPoint : cornerPoints) {
                        cornerPoint.set(cornerPoint.x * size.x / this.cornersSize.x,
                                cornerPoint.y * size.y / this.cornersSize.y);
                    }
                    this.overlay.setPoints(this.cornerPoints);
                    setSelectable(this.overlay);
                }
            }

            // Update imageSize at any way
            this.viewSize = size;
        }
    }

    @Override
    protected Bitmap transformBitmap(Object object, Bitmap bitmap) {
        ImageProcessing processing = null;
        try{
            // A fresh processing instance serves each call, and the finally block destroys it even
            // if scaling throws.
            processing = new ImageSdkLibrary().newProcessingInstance();

            final Point limits = ScanDocPage.getLimitedSize(bitmap);
            return ScanDocPage.scaleBitmap(bitmap, processing, limits);
        }
        finally {
            if(processing != null) {
                processing.destroy();
            }
        }
    }

    public static class SavedState extends View.BaseSavedState {

        PointF[] corners;
        Point size;

        /**
         * Constructor called from {@link DocPageImageView#onSaveInstanceState()}
         */
        SavedState(Parcelable superState) {
            super(superState);
        }


        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The reader below accepts version 1, which has corners only, and version 2, which
            // adds the origin size.
            out.writeInt(2);    // version
            out.writeParcelableArray(corners, 0);
            out.writeParcelable(size, 0);
        }

        //required field that makes Parcelables from a Parcel
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            int version = in.readInt();
            if(version >= 1){
                // The parcel returns a Parcelable[], copy it into a PointF[]
                Parcelable[] points = in.readParcelableArray(null);
                if (points != null) {
                    corners = new PointF[points.length];
                    // readParcelableArray returns a Parcelable[], so the elements are copied into
                    // a typed array for the cornerPoints field.
                    System.arraycopy(points, 0, corners, 0, points.length);
                }
            }
            if(version >= 2){
                size = in.readParcelable(null);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Stores the corners in origin scale, together with the origin size they came from: a
        // restored view has no image size yet, and scales them to its image when it comes.
        ss.corners = Utils.copyPoints(this.cornerPoints);
        // This is the inverse of the view scaling. For example, with cornersSize 2000x1500 and
        // viewSize 800x600, the point (200,150) is stored as (500,375).
        if (ss.corners != null && this.viewSize != null && this.cornersSize != null) {
            for (PointF cornerPoint : ss.corners) {
                cornerPoint.set(cornerPoint.x * this.cornersSize.x / this.viewSize.x,
                        cornerPoint.y * this.cornersSize.y / this.viewSize.y);
            }
        }
        ss.size = this.cornersSize;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Selection
        this.cornerPoints = ss.corners;
        this.cornersSize = ss.size;
        if (this.cornerPoints != null) {
            overlay.setPoints(this.cornerPoints);
            setSelectable(this.overlay);
        }
        else {
            setSelectable(null);
        }
    }
}
