/*
 * Lets the user pick a processing colour mode (the values 1 to 4, one per switch) and a
 * strong-shadows option for the pages being edited. When the page is applied from an intent, the
 * mode, the shadows flag and the orientations are captured, and Cancel restores these captured
 * values. Each choice is saved as the app default, written to every page through forEachPage and
 * committed. A colour of -1 only forces the shadows setting and redraws. The current and captured
 * values are saved with the instance state so they survive recreation.
 */
package com.alvizo.sharpscan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.widget.SimpleSwitch;

public class DocPageColorActivity extends PageIntents {
    /**
     * Bundle keys; the trailing comments give the stored type.
     */
    private static final String STATE_PAGE_COLOR = "PAGE_COLOR"; //int
    private static final String STATE_INIT_PAGE_COLOR = "INIT_PAGE_COLOR"; //int
    private static final String STATE_INIT_PAGE_STRONG = "INIT_PAGE_STRONG_SHADOWS"; //boolean
    private static final String STATE_INIT_ORIENTATION = "INIT_ORIENTATIONS"; //int[]

    @Override
    protected ActivityConfig createConfig() {
        final ActivityConfig config = super.createConfig();
        config.toolbarLayoutRes = R.layout.button_bar_page_color;
        config.contentLayoutRes = R.layout.fragment_docpage_color;
        return config;
    }

    /**
     * Current mode, 1 to 4 for the four switches; -1 means no mode is applied.
     */
    private int pageColor;
    /**
     * The init fields hold the state at launch and are what Cancel restores.
     */
    private int initPageColor;
    private boolean strongShadows;
    private boolean initStrongShadows;
    /**
     * Holds two entries, filled by getOrientations and handed back to setOrientations.
     */
    private int[] initOrientations = new int[2];

    View colorToolbar;
    View buttonBarColor;
    View cancelButton;
    SimpleSwitch originalSwitch;
    SimpleSwitch binarySwitch;
    SimpleSwitch graySwitch;
    SimpleSwitch colorSwitch;
    CheckBox strongShadowsCheckBox;

    @Override
    protected void applyIntentOrientations(ScanDocPage page, Intent intent) {
        super.applyIntentOrientations(page, intent);
        this.pageColor = page.getColorMode();
        this.strongShadows = page.isStrongShadows();
        // Only a call with an intent refreshes the Cancel snapshot; any other call updates the
        // current values and leaves the snapshot alone.
        if (intent != null) {
            this.initPageColor = this.pageColor;
            this.initStrongShadows = this.strongShadows;
            // getOrientations fills the two-element array that Cancel later passes to
            // setOrientations.
            getOrientations(this.initOrientations);
        }
    }

    @Override
    protected void bindButtons() {
        super.bindButtons();
        setHomeUpEnabled(false);
        this.cancelButton = this.toolbar.findViewById(R.id.action_cancel);
        this.cancelButton.findViewById(R.id.action_cancel).setOnClickListener(this);
        colorToolbar = findViewById(R.id.color_toolbar);
        this.strongShadowsCheckBox = colorToolbar.findViewById(R.id.color_strong_shadows);
        this.strongShadowsCheckBox.setOnClickListener(this);
        this.strongShadowsCheckBox.setChecked(this.strongShadows);

        buttonBarColor = findViewById(R.id.button_bar_color);
        originalSwitch = buttonBarColor.findViewById(R.id.page_color_original);
        originalSwitch.setOnClickListener(this);
        binarySwitch = buttonBarColor.findViewById(R.id.page_color_binary);
        binarySwitch.setOnClickListener(this);
        graySwitch = buttonBarColor.findViewById(R.id.page_color_gray);
        graySwitch.setOnClickListener(this);
        colorSwitch = buttonBarColor.findViewById(R.id.page_color_color);
        colorSwitch.setOnClickListener(this);
    }

    @Override
    protected void refreshPage() {
        super.refreshPage();
        // Every control is disabled while the page cannot be edited, and each click handler checks
        // the same condition again.
        final boolean ready = canEditPage();
        this.cancelButton.setEnabled(ready);
        originalSwitch.setEnabled(ready);
        binarySwitch.setEnabled(ready);
        graySwitch.setEnabled(ready);
        colorSwitch.setEnabled(ready);
        this.strongShadowsCheckBox.setEnabled(ready);
        // Only the switch matching pageColor is checked; for example 3 checks only the gray
        // switch, and -1 checks none.
        this.originalSwitch.setChecked(this.pageColor == 1);
        this.binarySwitch.setChecked(this.pageColor == 2);
        this.graySwitch.setChecked(this.pageColor == 3);
        this.colorSwitch.setChecked(this.pageColor == 4);
        this.strongShadowsCheckBox.setChecked(this.strongShadows);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE_COLOR, this.pageColor);
        outState.putInt(STATE_INIT_PAGE_COLOR, this.initPageColor);
        outState.putBoolean(STATE_INIT_PAGE_STRONG, this.initStrongShadows);
        outState.putIntArray(STATE_INIT_ORIENTATION, this.initOrientations);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to the current value when the key is absent.
        this.pageColor = savedInstanceState.getInt(STATE_PAGE_COLOR, this.pageColor);
        this.initPageColor = savedInstanceState.getInt(STATE_INIT_PAGE_COLOR);
        this.initStrongShadows = savedInstanceState.getBoolean(STATE_INIT_PAGE_STRONG);
        // Replaces the array with the saved one, so Cancel after recreation restores the
        // orientations from the first launch.
        this.initOrientations = savedInstanceState.getIntArray(STATE_INIT_ORIENTATION);
    }

    @Override
    protected void onPageBound() {
        super.onPageBound();
        // Reset other parts of the view
        this.pageHolder.getDocImageView().reset();
    }

    @Override
    public void onClick(View view) {
        final int view_id = view.getId();
        final boolean ready = canEditPage();
        if (view_id == R.id.action_cancel) {
            // Cancel button pressed
            if (ready) {
                // Orientations are restored first, then applyPageColor writes the initial colour
                // and shadows and commits.
                setOrientations(this.initOrientations);
                applyPageColor(this.initPageColor, this.initStrongShadows);
            }
        }

        else if (view_id == R.id.page_color_original) {
            if (ready) {
                applyPageColor(1, this.strongShadows);
            }
        }
        else if (view_id == R.id.page_color_binary) {
            if (ready) {
                applyPageColor(2, this.strongShadows);
            }
        }
        else if (view_id == R.id.page_color_gray) {
            if (ready) {
                applyPageColor(3, this.strongShadows);
            }
        }
        else if (view_id == R.id.page_color_color) {
            if (ready) {
                applyPageColor(4, this.strongShadows);
            }
        }
        else if (view_id == R.id.color_strong_shadows) {
            if (ready) {
                // The checkbox has already toggled when the click arrives, so isChecked returns
                // the new value while the colour stays as it is.
                applyPageColor(this.pageColor, this.strongShadowsCheckBox.isChecked());
            }
        }

        else {
            // Any other view id goes to the base class handler.
            super.onClick(view);
        }
    }

    /**
     * Stores the values first, so refreshPage and a later save see them even on the -1 path.
     */
    private void applyPageColor(int color, boolean shadows) {
        this.pageColor = color;
        this.strongShadows = shadows;
        // With a real mode the choice also becomes the app default and is committed; with -1 the
        // pages are only redrawn with the forced shadows value.
        if (this.pageColor != -1) {
            // Memorize the settings
            app.setProcessingMode(this.pageColor);
            app.setStrongShadows(this.strongShadows);

            // The orientations are stored before the page edit, which commitPage then processes.
            saveOrientations();
            forEachPage(p -> {
                p.setProcessingMode(this.pageColor);
                p.setStrongShadows(this.strongShadows);
            });
            commitPage();
        }
        else {
            // Only change the effective strong shadows
            forEachPage(p -> p.forceStrongShadows(this.strongShadows));
            refreshPage();
        }

    }
}
