/*
 * Holds references to four R.styleable arrays as public constants. The arrays themselves are
 * shared, not copied, and the private constructor prevents instances.
 */
package com.alvizo.sharpscan.camera;

import com.alvizo.sharpscan.app.pro.R;

/**
 * The styleable attribute arrays the camera's and the page screens' views read by index.
 */
public final class CameraStyleables {
    public static final int[] ToolbarImageButton = R.styleable.ToolbarImageButton;
    public static final int[] SimpleSwitch = R.styleable.SimpleSwitch;
    public static final int[] DocPageImageHolder = R.styleable.DocPageImageHolder;
    public static final int[] ConsoleView = R.styleable.ConsoleView;

    private CameraStyleables() {
    }
}
