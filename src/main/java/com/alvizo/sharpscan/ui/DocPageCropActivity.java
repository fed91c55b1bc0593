/*
 * Lets the user adjust the crop corners of the pages being edited on top of the original image.
 * When the page is applied, a copy of its effective corners is kept; this copy is shown in the
 * view, saved with the instance state, and reset by Expand or by Cancel. Expand sets it to the
 * full rectangle and swaps the Expand button for Revert, and Revert shows the page's crop corners
 * again. Whatever path closes the screen, finish() reads the corners back from the view and stores
 * them on each page as user corners.
 */
package com.alvizo.sharpscan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocCorners;
import com.alvizo.sharpscan.doc.ScanDocPage;

public class DocPageCropActivity extends PageIntents {
    /**
     * Bundle keys; the trailing comments give the stored type.
     */
    private final String STATE_CROP_CORNERS = "CROP_CORNERS"; //ScanDocCorners
    private final String STATE_REVERT_ACTIVE = "REVERT_ACTIVE"; //boolean

    @Override
    protected ActivityConfig createConfig() {
        final ActivityConfig config = super.createConfig();
        config.toolbarLayoutRes = R.layout.button_bar_page_crop;
        config.contentLayoutRes = R.layout.fragment_docpage_crop;
        return config;
    }

    private ScanDocCorners corners; // Setup original crop state everytime load page
    /**
     * True after Expand; it decides which of Revert and Expand is visible and is saved with the
     * instance state.
     */
    boolean revertActive = false;

    View cropToolbar;
    View cancelButton;
    View revertButton;
    View expandButton;

    @Override
    protected void applyIntentOrientations(ScanDocPage page, Intent intent) {
        super.applyIntentOrientations(page, intent);
        this.corners = ScanDocCorners.copyOf(page.getEffectiveCorners());
    }

    @Override
    protected void bindButtons() {
        super.bindButtons();
        setHomeUpEnabled(true);
        // The corners belong to the original picture, so that is the one shown.
        setForceOriginal(true);
        this.cancelButton = this.toolbar.findViewById(R.id.action_cancel);
        this.cancelButton.findViewById(R.id.action_cancel).setOnClickListener(this);

        this.cropToolbar = findViewById(R.id.crop_toolbar);

        this.revertButton = this.cropToolbar.findViewById(R.id.crop_revert);
        if (this.revertButton != null) {
            this.revertButton.setOnClickListener(this);
        }
        this.expandButton = this.cropToolbar.findViewById(R.id.crop_expand);
        if (this.expandButton  != null) {
            this.expandButton.setOnClickListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CROP_CORNERS, this.corners);
        outState.putBoolean(STATE_REVERT_ACTIVE, this.revertActive);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.corners = savedInstanceState.getParcelable(STATE_CROP_CORNERS);
        this.revertActive = savedInstanceState.getBoolean(STATE_REVERT_ACTIVE, this.revertActive);
    }

    @Override
    protected void onPageBound() {
        // Once finish() has run, isFinishing() is true and the view keeps its corners instead of
        // being reset.
        if (!isFinishing()) {
            resetCorners();
        }
    }

    private void resetCorners() {
        // Reset other parts of the view
        pageHolder.getDocImageView().reset();
        // A page without stored corners lets the view set up its own corners through init().
        if (corners != null) {
            pageHolder.getDocImageView().setupCorners(this.corners);
        }
        else {
            pageHolder.getDocImageView().init();
        }
    }

    @Override
    protected void refreshPage() {
        super.refreshPage();
        final boolean ready = canEditPage();
        this.cancelButton.setEnabled(ready);
        if (this.revertButton != null) {
            this.revertButton.setEnabled(ready);
            // Exactly one of Revert and Expand is visible at a time, chosen by revertActive.
            this.revertButton.setVisibility(this.revertActive ? View.VISIBLE : View.GONE);
        }
        if (this.expandButton != null) {
            this.expandButton.setEnabled(ready);
            this.expandButton.setVisibility(!this.revertActive ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The base class sees every click first; the ids below are handled after it.
        super.onClick(view);
        final boolean ready = canEditPage();
        final int view_id = view.getId();
        if (view_id == R.id.action_cancel) {
            if (ready) {
                // Discard all changes
                forEachPage(p -> {
                    // Mark as not modified
                    applyIntentOrientations(p, getIntent());
                    setPageModified(false);
                });
                // The preview is reloaded before the corners are pushed back into the view.
                loadPreview(false);
                resetCorners();
            }
        }
        else if (view_id == R.id.crop_revert) {
            if (ready) {
                // Try get page state corners
                ScanDocCorners corners = null;
                final ScanDocPage page = findCurrentPage();
                if (page != null) {
                    corners = ScanDocCorners.copyOf(page.getCropCorners());
                }
                // The page's crop corners are preferred; if there is no current page or no copy,
                // the stored corners are used.
                pageHolder.getDocImageView().setupCorners(corners != null ? corners : this.corners);
                this.revertActive = false;
                refreshPage();
            }
        }
        else if (view_id == R.id.crop_expand) {
            // A page without corners has nothing to expand.
            if (ready && this.corners != null) {
                // The stored copy is changed in place, so after Expand it holds the full
                // rectangle; Revert takes its corners from the page.
                this.corners.resetToFullRect();
                pageHolder.getDocImageView().setupCorners(this.corners);
                this.revertActive = true;
                refreshPage();
            }
        }
    }

    @Override
    public void finish() {
        // Corners are written before the activity closes, so every way out, Cancel included, saves
        // what the view shows.
        saveCorners();
        super.finish();
    }

    private void saveCorners() {
        if (this.corners != null) {
            final int orientation = currentOrientation();
            // The page is updated only when the view holds corners. A false result leaves the page
            // unchanged.
            if (this.pageHolder.getDocImageView().readCorners(this.corners, orientation)) {
                forEachPage(p -> p.setUserCorners(this.corners));
            }
        }
        else {
            // Logged under the tag "SharpScan"; nothing is saved in this case.
            Log.w("SharpScan", "No page corners defined");
        }
    }
}
