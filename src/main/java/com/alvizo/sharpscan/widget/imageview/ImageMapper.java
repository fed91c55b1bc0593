package com.alvizo.sharpscan.widget.imageview;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The ImageMapper encapsulate functions associated with coordinates mapping for SelectableImageView.
 * Used as interface for customizer.
 */

public interface ImageMapper {
    /**
     * @return Returns true if image is ready and bitmap and matrices are allocated. False otherwise
     */
    boolean isReady();

    /**
     * @param x X in image coordinates
     * @param y Y in image coordinates
     * @return view coordinates associated with image coordinates
     */
    PointF mapToView(float x, float y);

    /**
     * @param x X in view coordinates
     * @param y Y in view coordinates
     * @return image coordinates associated with view coordinates
     */
    PointF mapToImage(float x, float y);

    /**
     * @return Returns RectF in view coordinates to which image with applied transformation can fit.
     * This may be useful to calculated valid inner position
     */
    RectF getVisibleBounds();
}
