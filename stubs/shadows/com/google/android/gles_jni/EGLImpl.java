package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's GPU behind EGL (a device, not rebuilt here), in place of the platform
 * class that EGLContext.getEGL() makes, whose natives the host lacks. It has one display with one
 * configuration, whose largest pixel buffer is 4096 pixels wide, and draws nothing.
 */
public class EGLImpl implements EGL10 {
    private static final int MAX_PBUFFER_WIDTH = 4096;
    private static final EGLDisplay DISPLAY = new EGLDisplay() {
    };
    private static final EGLConfig CONFIG = new EGLConfig() {
    };

    /**
     * Ignores the native display and always returns the one fixed display.
     */
    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    /**
     * Reports version 1.4 for any display, where the platform reports what the driver supports.
     */
    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        majorMinor[0] = 1;
        majorMinor[1] = 4;
        return true;
    }

    /**
     * Always counts one configuration, and fills slot 0 only when configs has room.
     */
    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        numConfig[0] = 1;
        if (configs != null && configSize > 0) {
            configs[0] = CONFIG;
        }
        return true;
    }

    /**
     * Answers only EGL_MAX_PBUFFER_WIDTH, with 4096 for any config. Any other attribute gives
     * false where the platform gives its value.
     */
    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        if (attribute != EGL_MAX_PBUFFER_WIDTH) {
            return false;
        }
        value[0] = MAX_PBUFFER_WIDTH;
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public int eglGetError() {
        return EGL_SUCCESS;
    }

    private static UnsupportedOperationException noGpu() {
        return new UnsupportedOperationException("No GPU on this host");
    }

    /**
     * From here on every call throws UnsupportedOperationException instead of acting on a GPU.
     */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] num) {
        throw noGpu();
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        throw noGpu();
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        throw noGpu();
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        throw noGpu();
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
        throw noGpu();
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        throw noGpu();
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        throw noGpu();
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        throw noGpu();
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        throw noGpu();
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        throw noGpu();
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        throw noGpu();
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        throw noGpu();
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        throw noGpu();
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        throw noGpu();
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        throw noGpu();
    }

    @Override
    public boolean eglReleaseThread() {
        throw noGpu();
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        throw noGpu();
    }

    @Override
    public boolean eglWaitGL() {
        throw noGpu();
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        throw noGpu();
    }
}
