package com.alvizo.sharpscan.camera;

import android.graphics.PointF;

/**
 * Callback for camera state changes
 */
public interface OverlayCallback {
    void setDetecting(boolean isDetecting);
    /**
     * CameraOverlay draws these corners only while detecting is on.
     */
    void setDocumentCorners(PointF[] corners);
}
