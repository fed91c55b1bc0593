package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Part of the stand-in for the device's GPU (see EGLImpl): an EGL context that has no GL to give,
 * in place of the platform class, which loads the GL natives the host lacks.
 */
public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {
    }

    /**
     * Throws where the platform class hands back the context's GL; the constructor also ignores
     * its handle.
     */
    @Override
    public GL getGL() {
        throw new UnsupportedOperationException("No GPU on this host");
    }
}
