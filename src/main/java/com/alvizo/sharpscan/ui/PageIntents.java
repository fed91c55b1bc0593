/*
 * Shows one page of a scanned document and lets the user rotate it, toggle full screen, or retake
 * it with the camera, while subclasses supply the layout and extra behaviour through hooks.
 * onCreate takes a page registry and a page moniker from saved state or from the launching intent,
 * resolves the current page under a lock, and registers listeners on both the page and the
 * registry. Two orientations, one paired with picture type 256 and one with 512, are rotated
 * together by the buttons and applied to the image as a matrix. saveOrientations writes them back
 * to the page on finish and on page switches. Page updates re-check whether the product is
 * complete and reload the preview when that changes, while registry changes move to the next live
 * moniker or close the activity.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.camera.CameraActivity;
import com.alvizo.sharpscan.doc.PageListener;
import com.alvizo.sharpscan.doc.PageRegistry;
import com.alvizo.sharpscan.doc.ScanDocObject;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.doc.SinglePageMap;
import com.alvizo.sharpscan.doc.SortedPageSet;
import com.alvizo.sharpscan.util.ExifOrientation;
import com.alvizo.sharpscan.util.GuardedValue;
import com.alvizo.sharpscan.util.ImmersiveModeHelper;
import com.alvizo.sharpscan.util.ShareableValue;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.ToolbarImageButton;
import com.alvizo.sharpscan.widget.imageview.AsyncLoadImageView;
import com.alvizo.sharpscan.widget.imageview.DocPageImageHolder;
import com.alvizo.sharpscan.widget.imageview.GestureImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class PageIntents extends BaseActivity implements View.OnClickListener, AsyncLoadImageView.ImageLoadListener, GestureImageView.TouchListener {

    /**
     * True once the current page's state counts as processed; canEditPage then allows editing
     * whatever isExportable says.
     */
    boolean productComplete;
    protected DocPageImageHolder pageHolder;
    ToolbarImageButton rotateLeftButton;
    ToolbarImageButton rotateRightButton;
    ToolbarImageButton cameraButton;
    /** Parsed argument values - page enumerator*/
    protected PageRegistry pages;
    protected String pageMoniker;
    /**
     * Set when loading stops or delivers no bitmap; it forces wait mode and blocks editing.
     */
    protected boolean imageMissing;
    /**
     * Edited in memory by the rotate buttons and setOrientations; the page sees them only once
     * saveOrientations runs.
     */
    private int originalOrientation;
    private int productOrientation;
    /**
     * When true, loadPreview uses picture type 256 whatever the page's preview type is.
     */
    private boolean forceOriginal = false;
    /**
     * Chooses which of the two orientations currentOrientation returns, and keeps commitPage from
     * unloading the image while set.
     */
    private boolean showOriginal = false;
    /**
     * Only setPageModified changes it; while true, up and back leave the activity open.
     */
    private boolean modified;
    View pageButtonBar;
    private final ImmersiveModeHelper immersive = new ImmersiveModeHelper(this) {
        @Override
        protected void onImmersiveChanged(boolean immersive) {
            onFullScreenChanged(immersive);
        }
    };
    /**
     * Snapshot of the registry's monikers, rebuilt by refreshMonikers and consumed entry by entry
     * by nextPageMoniker.
     */
    protected final ArrayList<String> pageMonikers = new ArrayList<String>();

    /**
     * Guards currentPage and the moniker snapshot; Java monitors are reentrant, so forEachPage can
     * call findCurrentPage while holding it.
     */
    private final Object lock = new Object();
    private final GuardedValue<ScanDocPage> currentPage = new GuardedValue<ScanDocPage>(lock);

    /**
     * Both callbacks defer their work to the UI thread via runOnUiThread before touching activity
     * state.
     */
    private final PageListener pageListener = new PageListener.PageListenerAdapter() {
        @Override public void onPageRemoved(final ScanDocObject object) {
            final ScanDocPage page = (ScanDocPage)object;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    synchronized (lock) {
                        // The identity check ignores a removal reported for a page that is no
                        // longer current, such as after showPage switched away.
                        if (currentPage.get() == page) {
                            // Check conditions
                            if (currentPage.get().isRemoved()) {
                                // Remove page
                                onPageLost();
                            }
                        }
                    }
                }
            });
        }

        // Whatever object was updated, the state of the current page is re-evaluated. forEachPage
        // does nothing when the current page itself is gone.
        @Override public void onPageUpdated(ScanDocObject object) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    forEachPage(new PageAction() {
                        @Override public void apply(ScanDocPage page) {
                            onPageStateChanged(page.getPageState());
                        }
                    });
                }
            });
        }
    };

    final private PageRegistry.ChangeListener registryListener = new PageRegistry.ChangeListener() {
        @Override public void onChanged() {
            // Remove current key and try to get next page
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    // A moniker that is still present is kept; otherwise the snapshot is walked to
                    // the next live one. The snapshot is rebuilt only after a match, because the
                    // walk consumes entries of the old one.
                    String moniker = nextPageMoniker(pageMoniker);
                    if (moniker != null) {
                        refreshMonikers();
                        showPage(moniker);
                    } else {
                        pageMoniker = null; // Do not save
                        finish();
                    }
                }
            });
        }
    };

    @Override
    protected ActivityConfig createConfig() {
        // Enables the up button and hides the title.
        ActivityConfig config = new ActivityConfig();
        config.homeUpEnabled = true;
        config.showTitle = false;
        return config;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        // Saved state wins over the intent, so a recreated activity reopens the page last shown
        // through showPage rather than the one it was launched with.
        if (hasSavedState) {
            this.pages = (PageRegistry) ShareableValue.getShareable(savedInstanceState, "ENUM_PAGES");
            this.pageMoniker = savedInstanceState.getString("PAGE_MONIKER");
        } else {
            this.pages = (PageRegistry) ShareableValue.fromParcelable(intent.getParcelableExtra("ENUM_PAGES"));
            this.pageMoniker = intent.getStringExtra("PAGE_MONIKER");
        }

        // check not-nulls
        if (this.pages==null || this.pageMoniker==null) {
            Log.d("SharpScan", "No page enumerator or moniker for activity");
            finish();
            // Returning right after finish matters, since the rest dereferences pages and no views
            // are bound yet.
            return;
        }

        // Register listeners
        this.pages.addChangeListener(this.registryListener);
        refreshMonikers();
        bindViews();
        bindButtons();

        this.immersive.findContentView();
        // Full screen comes back only from saved state; a fresh launch starts out of it.
        this.immersive.setImmersive(savedInstanceState != null && savedInstanceState.getBoolean("FULL_SCREEN"));

        // Find current page
        this.currentPage.setIfChanged(this.pages.getPage(this.pageMoniker), 0);
        // Null here means the registry has no page for the moniker or the page is removed.
        ScanDocPage page = findCurrentPage();
        if (page == null) {
            Log.w("SharpScan", String.format("Open %s without page", getLocalClassName()));
            finish();
            return;
        }

        // Add listener for current page
        page.addListener(this.pageListener);

        // On recreation the orientations come from onRestoreInstanceState instead, which runs
        // after onCreate.
        if (!hasSavedState) {
            applyIntentOrientations(page, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // With unsaved changes, up is reported unhandled and the activity stays open.
            if (!hasUnsavedChanges()) {
                finish();
                return true;
            }
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // finish does not detach the page listener, so onImagesPicked and the camera button can
        // still reach the current page through forEachPage after calling it.
        super.finish();
        // Nothing is bound yet when onCreate leaves early.
        if (pageHolder != null) {
            saveOrientations();
            commitPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraButton != null) {
            // Rechecked on every resume, as the runtime permission can be granted or revoked while
            // the activity is paused.
            cameraButton.setVisibility(hasCameraPermission()?
                    View.VISIBLE: // has it
                    View.GONE); // missing
        }
        // Load Image
        final int state = currentPageState();
        // After recreation, onPageStateChanged compares the state with the restored
        // productComplete and reloads the preview only if that flag changed; a fresh launch loads
        // the cached preview and notifies subclasses.
        if (hasSavedState) {
            onPageStateChanged(state);
        } else {
            loadPreview(false);
            onStateChanged(state);
        }
    }

    /**
     * Throws when page is null or the registry has no key for it; a null registry becomes a
     * one-page SinglePageMap. Orientation extras are added only when both are valid, so the -1, -1
     * passed by the static intentFor leaves them out and the opened activity falls back to the
     * page's stored values.
     */
    protected static Intent buildIntent(Context context, Class clazz, PageRegistry pages, ScanDocPage page, boolean cropEnabled, int originalOrientation, int productOrientation) {
        if (page==null) {
            throw new IllegalArgumentException("page is null");
        }
        // get or build enumeration
        if (pages == null) {
            pages = new SinglePageMap(page);
        }
        final String pageMoniker = pages.findKey(page);
        if (pageMoniker == null) {
            throw new IllegalArgumentException("The enumeration haven't the page");
        }

        final Intent intent = new Intent(context, clazz);
        intent.putExtra("ENUM_PAGES", ShareableValue.toParcelable(pages));
        intent.putExtra("PAGE_MONIKER", pageMoniker);
        if (ExifOrientation.isValidOrientation(originalOrientation) && ExifOrientation.isValidOrientation(productOrientation)) {
            // Valid orientation
            intent.putExtra("ORIGINAL_ORIENTATION", originalOrientation);
            intent.putExtra("PRODUCT_ORIENTATION", productOrientation);
        }
        return intent;
    }

    protected Intent intentFor(Class clazz) {
        final ScanDocPage page = findCurrentPage();
        // Passes the in-memory orientations on, so an unsaved rotation carries into the next
        // activity; null when no page is bound.
        if (page != null) {
            return buildIntent(getApplicationContext(), clazz, new SinglePageMap(page), page, false, this.originalOrientation, this.productOrientation);
        } else {
            return null;
        }
    }

    protected static Intent intentFor(Context context, PageRegistry pages, ScanDocPage page, boolean cropEnabled) {
        // cropEnabled only chooses between the crop and main page activities.
        return buildIntent(context, cropEnabled? DocPageCropActivity.class : DocPageMainActivity.class, pages, page, false, -1, -1);
    }

    public static Intent intentFor(Context context, ScanDocPage page) {
        // The opened activity gets every page of the document as a SortedPageSet registry, so
        // registry changes can move it to another page.
        final ScanDocument doc = page.getDocument();
        return intentFor(context, new SortedPageSet(doc), page, false);
    }

    protected void applyIntentOrientations(ScanDocPage page, Intent intent) {
        // Stored page values are the defaults, and intent extras override them when present; a
        // null intent, as from showPage or onPageStateChanged, keeps the stored values.
        this.originalOrientation = page.getPictureOrientation(256);
        this.productOrientation = page.getPictureOrientation(512);
        if (intent != null) {
            this.originalOrientation = intent.getIntExtra("ORIGINAL_ORIENTATION", this.originalOrientation);
            this.productOrientation = intent.getIntExtra("PRODUCT_ORIENTATION", this.productOrientation);
        }
        // Drop the previously displayed picture
        if (pageHolder != null) {
            // Clears the displayed drawable so the previous picture is not shown under the new
            // orientation.
            pageHolder.getImageView().setImageDrawable(null);
        }
    }

    protected void bindViews() {
        final View view = findViewById(R.id.page_image_holder);
        // A layout without a DocPageImageHolder under this id fails at once.
        if (view == null || !(view instanceof DocPageImageHolder)) {
            throw new IllegalStateException("Display view null or is not DocPageImageView");
        }
        pageHolder = (DocPageImageHolder)view;
        // The casts pick which addListener overload registers this activity.
        pageHolder.getDocImageView().addListener((AsyncLoadImageView.ImageLoadListener)this);
        pageHolder.getDocImageView().addListener((GestureImageView.TouchListener)this);
    }

    protected void bindButtons() {
        // Bind buttons
        this.pageButtonBar = findViewById(R.id.button_bar_doc_page);
        // The button bar and each button are optional; missing ones are simply left unbound.
        if (this.pageButtonBar != null) {
            this.rotateLeftButton = (ToolbarImageButton)this.pageButtonBar.findViewById(R.id.page_rotate_left);
            if (this.rotateLeftButton != null) {
                this.rotateLeftButton.setOnClickListener(this);
            }
            this.rotateRightButton = (ToolbarImageButton)this.pageButtonBar.findViewById(R.id.page_rotate_right);
            if (this.rotateRightButton != null) {
                this.rotateRightButton.setOnClickListener(this);
            }
            this.cameraButton = (ToolbarImageButton)this.pageButtonBar.findViewById(R.id.page_camera);
            if (this.cameraButton != null) {
                this.cameraButton.setOnClickListener(this);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle inState) {
        // Runs after onCreate, so these values replace what onCreate left; the defaults keep the
        // current values for keys that were not saved.
        super.onRestoreInstanceState(inState);
        this.showOriginal = inState.getBoolean("SHOW_ORIGINAL", this.showOriginal);
        this.productComplete = inState.getBoolean("PRODUCT_COMPLETE", this.productComplete);
        this.originalOrientation = inState.getInt("ORIGINAL_ORIENTATION", this.originalOrientation);
        this.productOrientation = inState.getInt("PRODUCT_ORIENTATION", this.productOrientation);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key via ShareableValue.getShareable.
        ShareableValue.putShareable(outState, "ENUM_PAGES", this.pages);
        outState.putString("PAGE_MONIKER", this.pageMoniker);
        outState.putBoolean("FULL_SCREEN", this.immersive.isImmersive());
        outState.putBoolean("SHOW_ORIGINAL", this.showOriginal);
        outState.putBoolean("PRODUCT_COMPLETE", this.productComplete);
        outState.putInt("ORIGINAL_ORIENTATION", this.originalOrientation);
        outState.putInt("PRODUCT_ORIENTATION", this.productOrientation);
    }

    @Override
    public void onBackPressed() {
        if (!handleBack()) {
            super.onBackPressed();
        }
    }

    protected boolean handleBack() {
        // Leave full screen first
        if (this.immersive.setImmersiveIfChanged(false)) {
            // The first back press only leaves full screen; true means the press is consumed.
            return true;
        }
        // While there are unsaved changes, back is consumed and does nothing.
        return hasUnsavedChanges();
    }

    protected boolean hasUnsavedChanges() {
        return modified;
    }

    protected void setPageModified(boolean modified) {
        this.modified = modified;
    }

    protected void commitPage() {
        // An unprocessed page is queued for saving on the document root; a processed one only
        // marks productComplete.
        forEachPage(new PageAction() {
            @Override public void apply(ScanDocPage page) {
                if (!ScanDocPage.isProcessed(page.getPageState())) {
                    app.getDocRoot().enqueueSave(page, true);
                } else {
                    productComplete = true;
                }
            }
        });
        // Release original picture
        if (!this.showOriginal) {
            pageHolder.getDocImageView().unload();
        }
        // Refresh page views
        refreshPage();
    }

    /**
     * Hook run after an image loaded by loadPreview has had its orientation applied.
     */
    protected void onPageBound() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        detachPageListener();
        if (this.pages != null) {
            this.pages.removeChangeListener(this.registryListener);
        }
    }

    protected void onPageLost() {
        // Detaching clears currentPage, so afterwards findCurrentPage returns null and forEachPage
        // does nothing.
        detachPageListener();
    }

    private void detachPageListener() {
        synchronized (this.lock) {
            if (!this.currentPage.isEmpty()) {
                this.currentPage.get().removeListener(this.pageListener);
                this.currentPage.setIfChanged(null, 0);
            }
        }
    }

    @Override protected void onImagesPicked(Uri[] uris) {
        // finish runs first, but the page stays bound, so the picked images are still saved into
        // the current page's document against this page's uuid; a failed save is only logged.
        finish();
        this.forEachPage(new PageAction() {
            @Override public void apply(ScanDocPage page) {
                final ScanDocument document = page.getDocument();
                try {
                    app.getDocRoot().saveImages(PageIntents.this, uris, false, System.currentTimeMillis(), document.getUuid(), null, Utils.uuidToAtomicReference(page.getUuid()), true);
                } catch (IOException e) {
                    Log.e("SharpScan", "Cannot save selected picture", e);
                }
            }
        });
    }

    protected ScanDocPage findCurrentPage() {
        synchronized (this.lock) {
            // A removed page counts as no page.
            if (this.currentPage.isEmpty() || this.currentPage.get().isRemoved()) {
                return null;
            }
            return this.currentPage.get();
        }
    }

    protected interface PageAction {
        void apply(ScanDocPage page);
    }

    /**
     * Runs the action on the current page at most once, holding the lock for the whole call; with
     * no live page nothing runs.
     */
    protected void forEachPage(PageAction action) {
        synchronized (this.lock) {
            final ScanDocPage page = findCurrentPage();
            if (page != null) {
                action.apply(page);
            }
        }
    }

    /**
     * -1 when no current page is bound, and onResume passes that value on as the state.
     */
    protected int currentPageState() {
        final ScanDocPage page = findCurrentPage();
        return page!=null? page.getPageState(): -1;
    }

    protected void setForceOriginal(boolean force) {
        this.forceOriginal = force;
    }

    protected void getOrientations(int[] orientations) {
        // Writes the original orientation into index 0 and the product orientation into index 1,
        // so the array needs at least two slots.
        if (orientations == null || orientations.length < 2) {
            throw new IllegalArgumentException("orientations is null or length less that two");
        }
        orientations[0] = originalOrientation;
        orientations[1] = productOrientation;
    }

    protected boolean canEditPage() {
        // Checks in order: a missing image or no page blocks editing, a complete product allows
        // it, and otherwise the page state must be exportable.
        if (this.imageMissing) {
            return false;
        }
        final ScanDocPage page = findCurrentPage();
        if (page == null) {
            return false;
        } else if (this.productComplete) {
            return true; // Use saved product
        } else {
            return ScanDocPage.isExportable(page.getPageState());
        }
    }

    protected void saveOrientations() {
        // Save orientation
        forEachPage(new PageAction() {
            @Override public void apply(ScanDocPage page) {
                page.setPictureOrientation(256, originalOrientation);
                page.setPictureOrientation(512, productOrientation);
            }
        });
    }

    protected void applyOrientation() {
        // The matrix follows currentOrientation, so it uses the original or the product value
        // depending on showOriginal.
        final Matrix imageTransformation = ExifOrientation.orientationMatrix(currentOrientation());
        pageHolder.getDocImageView().setBaseMatrix(imageTransformation);
        logOrientation("[ORNT %d %d %d]", this.originalOrientation, this.productOrientation, currentOrientation());
    }

    protected void setOrientations(int[] orientations) {
        // Mirror of getOrientations; the values show on screen at once but reach the page only
        // through saveOrientations.
        if (orientations == null || orientations.length < 2) {
            throw new IllegalArgumentException("orientations is null or length less that two");
        }
        this.originalOrientation = orientations[0];
        this.productOrientation = orientations[1];
        applyOrientation();
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        // Every button, the camera included, is ignored while the page cannot be edited.
        if (!canEditPage()) {
            return;
        }
        boolean doRotate = false;
        // Both orientations turn by the same step, so whichever picture is shown reflects the
        // rotation.
        if (viewId == R.id.page_rotate_left) {
            // Rotate left
            this.originalOrientation = ExifOrientation.rotateOrientationCcw(this.originalOrientation);
            this.productOrientation = ExifOrientation.rotateOrientationCcw(this.productOrientation);
            doRotate = true;
        } else if (viewId == R.id.page_rotate_right) {
            // Rotate right
            this.originalOrientation = ExifOrientation.rotateOrientationCw(this.originalOrientation);
            this.productOrientation = ExifOrientation.rotateOrientationCw(this.productOrientation);
            doRotate = true;
        }
        if (doRotate) {
            // Apply changes
            applyOrientation();
            // Rotation only changes the display here; finish or a page switch writes it back to
            // the page.
            return;
        }

        if (viewId == R.id.page_camera) {
            // Finish current activity and post to camera
            finish();
            // Finishing first saves the orientations and commits the page before the camera opens
            // for the same document and page uuid.
            final PageIntents self = this;
            this.forEachPage(new PageAction()
            {
                @Override
                public void apply(ScanDocPage page)
                {
                    Intent intent = CameraActivity.newIntent(self, app.getDocRoot(), app.getPrefsName(), page.getDocument().getUuid(), null, page.getUuid(), true);
                    startActivity(intent);
                }
            });
            return;
        }
    }

    void logOrientation(String format, Object... args) {
    }

    @Override
    public boolean onDragStart(ImageView v) {
        return false;
    }

    @Override
    public boolean onDragEnd(ImageView v) {
        return false;
    }

    @Override
    public boolean onSingleTap(ImageView v, PointF tap) {
        // Only a zoomed image keeps a pin point: the image point under the tap is read before full
        // screen changes the view size, then moved back under the same tap.
        if (v == this.pageHolder.getImageView()) {
            // Keep original pinpoint
            PointF pinPoint = null;
            if (!this.pageHolder.getDocImageView().isFitToScreen()) {
                pinPoint = this.pageHolder.getDocImageView().viewToImage(tap);
            }
            this.immersive.toggleImmersive();
            if (pinPoint != null) {
                // Compensate screen scale
                this.pageHolder.getDocImageView().alignImagePoint(pinPoint, tap);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(ImageView v, PointF tap) {
        if (v == this.pageHolder.getDocImageView()) {
            // A fitted image zooms in at the tap with the scale argument 0.0F; a zoomed one fits
            // back to the screen.
            if (pageHolder.getDocImageView().isFitToScreen()) {
                this.pageHolder.getDocImageView().zoomAt(0.0F, tap);
            } else {
                this.pageHolder.getDocImageView().fitToScreen();
            }
            return true;
        }
        return false;
    }

    protected void onFullScreenChanged(boolean full) {
        // notify descendants
    }

    @Override
    public void onLoadingChanged(AsyncLoadImageView v, Object tag, boolean doLoading) {
        // Loading that stops without a result marks the image missing; onImageLoaded sets the flag
        // again from whether a bitmap arrived.
        if (!doLoading) {
            this.imageMissing = true;
            refreshPage();
        }
    }

    @Override
    public void onImageLoaded(AsyncLoadImageView v, Object tag, Bitmap bitmap) {
        this.imageMissing = bitmap == null;
        // loadPreview passes this activity to loadImage, so only those loads apply the orientation
        // and call onPageBound; every load refreshes the page.
        if (tag == this) {
            applyOrientation();
            onPageBound();
        }
        refreshPage();
    }

    protected void refreshPage() {
        // Update buttons
        supportInvalidateOptionsMenu();

        // Switch display type
        final boolean canEdit = canEditPage();
        // Wait mode shows while the image is missing or the page cannot be edited.
        pageHolder.setWaitMode(this.imageMissing || !canEdit);
        // With no image loaded yet, the page's own preview is drawn in preview mode.
        if(!pageHolder.getDocImageView().hasImage()) {
            forEachPage(new PageAction() {
                @Override
                public void apply(ScanDocPage page) {
                    // Show client preview
                    pageHolder.getDocImageView().setPreviewMode(true);
                    page.showPreview(pageHolder.getImageView());
                }
            });
        }
    }

    protected int currentOrientation() {
        return this.showOriginal? this.originalOrientation : this.productOrientation;
    }

    protected void loadPreview(final boolean reload) {
        // Load preview picture
        final PageIntents self = this;
        forEachPage(new PageAction() {
            @Override public void apply(ScanDocPage page) {
                boolean bypassCache = reload;
                // Example: with forceOriginal false and a preview type of 512, showOriginal
                // becomes false and reload decides whether the cache is bypassed; type 256 always
                // reads from the cache.
                final int prev = self.forceOriginal? 256: page.getPreviewType();
                if (prev == 256) {
                    showOriginal = true;
                    bypassCache = false; // An original picture does not change
                } else {
                    showOriginal = false;
                }

                final File file = page.getPictureFile(prev);
                // With no file nothing is loaded, but the page is still refreshed so the fallback
                // preview can show.
                if (file != null) {
                    pageHolder.getDocImageView().loadImage(file, self, bypassCache);
                }

                refreshPage();
            }
        });
    }

    protected void onPageStateChanged(int state) {
        // Is product?
        final boolean complete = ScanDocPage.isProcessed(state);
        // Trace: with productComplete false, a processed state sets it true, re-reads the
        // orientations from the page without intent overrides, and reloads bypassing the cache. A
        // change from processed to unprocessed reloads from the cache, and no change only
        // refreshes.
        if (complete != this.productComplete) {
            this.productComplete = complete;
            if (this.productComplete) {
                // Let apply orientation from freshly product picture
                forEachPage(new PageAction() {
                    @Override public void apply(ScanDocPage page) {
                        applyIntentOrientations(page, null);
                    }
                });
            }
            loadPreview(complete); // Reload preview if changed - later on state false to true
        } else {
            refreshPage();
        }
        // Subclasses hear every state, changed or not.
        onStateChanged(state);
    }

    protected boolean showPage(String moniker) {
        // Nothing to switch with less than two pages, unless the page shown is gone
        final Pair<Integer,Integer> range = Utils.locate(this.pages, null);
        if (range.second < 2 && moniker.equals(this.pageMoniker)) {
            return true;
        }

        // Save orientation and commit changes for old page
        saveOrientations();
        commitPage();

        // Activate new page
        final ScanDocPage page = this.pages.getPage(moniker);
        // A missing or removed page returns false, leaving the old page current although it is
        // already committed.
        if (page != null && !page.isRemoved()) {
            synchronized (lock) {
                // The listener moves from the old page to the new one inside the lock, so the
                // listener callbacks, which also take the lock, see either the old page or the new
                // one.
                if (!currentPage.isEmpty()) {
                    currentPage.get().removeListener(this.pageListener);
                }
                currentPage.setIfChanged(page, 0);
                this.pageMoniker = moniker;
                currentPage.get().addListener(this.pageListener);
            }

            // The new page starts from its stored orientations and its cached preview.
            applyIntentOrientations(page, null);
            loadPreview(false);
            return true;
        } else {
            return false;
        }
    }

    protected void refreshMonikers() {
        // Copies every key the registry iterates into the snapshot under the lock, replacing the
        // old contents.
        synchronized (this.lock) {
            this.pageMonikers.clear();
            for (final String moniker: this.pages) {
                this.pageMonikers.add(moniker);
            }
        }
    }

    /**
     * Null in gives null out. The given moniker is returned when Utils.locate reports first <
     * second for it. Otherwise the search steps to the snapshot entry after it, dropping it from
     * the snapshot.
     */
    protected String nextPageMoniker(String moniker) {
        // Find valid page
        if (moniker == null) {
            return null;
        }
        synchronized (this.lock) {
            for (;;) {
                final Pair<Integer,Integer> pos = Utils.locate(this.pages, moniker);
                if (pos.first < pos.second) {
                    return moniker;
                }
                // A moniker found gone leaves the snapshot, so the search moves on past it.
                moniker = Utils.takeNextAfter(this.pageMonikers, moniker, true);
                if (null == moniker) {
                    return null; // No more pages or not found
                }
            }
        }
    }

    /**
     * Hook for subclasses, called from onResume on a fresh launch and after every
     * onPageStateChanged.
     */
    protected void onStateChanged(int state) {
    }

}
