/*
 * Shows one scanned page, with a menu for album import, delete, properties, share, crop and color,
 * and a page-number label that fades out after each page change. Each time orientations are
 * applied from an intent, the label is refreshed. Crop and color screens return through
 * onActivityResult, which re-reads the page state and re-applies orientations from the returned
 * intent. When the page first becomes exportable with only automatic corners, the crop screen
 * opens by itself once, and the cropDone flag survives recreation through the saved state. Drag
 * callbacks step to the previous or next page, and full-screen mode keeps the label shown.
 */
package com.alvizo.sharpscan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.util.IntPair;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.AlertDialogFragmentBuilder;

public class DocPageMainActivity extends PageIntents {

    private final Handler handler = new Handler();
    private TextView pageNumberInfo;
    private int animDuration;
    private int showDelay;
    private boolean infoPinned;
    private Runnable hideRunnable;
    private ViewPropertyAnimator infoAnimator;

    private boolean cropDone;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // A null bundle means a fresh start, so the flag is false; a restored flag keeps the
        // automatic crop from opening again after recreation.
        cropDone = savedState != null && savedState.getBoolean("USER_CROP_DONE");
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Pairs with onCreate, under the same key.
        savedState.putBoolean("USER_CROP_DONE", cropDone);
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        pageNumberInfo = findViewById(R.id.page_number_info);
        // The label may be absent from the layout; its timings are read only when it exists, and
        // otherwise updatePageInfo does nothing.
        if (pageNumberInfo != null) {
            animDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
            showDelay = getResources().getInteger(R.integer.page_info_show_delay);
        }
    }

    @Override
    protected void applyIntentOrientations(ScanDocPage page, Intent intent) {
        super.applyIntentOrientations(page, intent);
        // Refreshes the label after the base class applies the orientations, so it matches the
        // page just shown.
        updatePageInfo(page);
    }

    @Override
    protected ActivityConfig createConfig() {
        final ActivityConfig config = super.createConfig();
        config.menuRes = R.menu.menu_docpage;
        config.toolbarLayoutRes = R.layout.button_bar_page_base;
        config.contentLayoutRes = R.layout.fragment_docpage_main;
        return config;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu == null) return true;

        // Crop and color depend on camera permission, while album import depends on storage
        // permission.
        final boolean hasCamera = hasCameraPermission();

        MenuItem item = menu.findItem(R.id.page_add_from_album);
        if (item != null) item.setVisible(hasStoragePermission());

        item = menu.findItem(R.id.page_adjust_crop);
        if (item != null) item.setVisible(hasCamera);

        item = menu.findItem(R.id.page_change_color);
        if (item != null) item.setVisible(hasCamera);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if(id == R.id.page_add_from_album) {
            pickImagesWithTitle(R.string.title_select_picture, true);
            return true;
        }
        else if (id == R.id.page_delete) {
            // A confirmation dialog titled with the menu item's title; only the OK button (index
            // 0) carries an action, and Cancel just dismisses.
            final AlertDialogFragmentBuilder f = new AlertDialogFragmentBuilder();
            f.setTitle(item.getTitle());
            f.setIconAttr(android.R.attr.alertDialogIcon);
            f.setMessageId(R.string.page_delete_warning);
            f.setButton(0, R.string.button_ok,
                    new AlertDialogFragmentBuilder.DismissListener(new Runnable() {
                        @Override
                        public void run() {
                            forEachPage(new PageAction() {
                                @Override
                                public void apply(ScanDocPage page) {
                                    page.commit();
                                }
                            });
                        }
                    }));
            f.setButton(1, R.string.button_cancel,
                    new AlertDialogFragmentBuilder.DismissListener());
            f.show(getSupportFragmentManager(), "delete-page");
            return true;
        }
        else if (id == R.id.page_props) {
            // Orientations are saved and the page is committed before the session is released; the
            // properties dialog is then opened by page UUID.
            saveOrientations();
            commitPage();
            releaseSession();
            forEachPage(page -> PagePropertiesFragment.newInstance(page.getUuid())
                    .show(getSupportFragmentManager(), "properties"));
            return true;
        }
        else if (id == R.id.page_share) {
            // Same save, commit and release order as properties, before the share dialog is built
            // from the page.
            saveOrientations();
            commitPage();
            releaseSession();
            forEachPage(page -> {
                final ShareDialog shareDialog = ShareDialog.createShareDialogForItemResource(getApplicationContext(),
                        R.string.share_page_title, page);
                if (shareDialog != null) {
                    shareDialog.show(getSupportFragmentManager(), "share");
                }
            });
            return true;
        }
        else if (id == R.id.page_adjust_crop) {
            // intentFor may return null; the item is then still reported as handled, but nothing
            // starts.
            final Intent intent = intentFor(DocPageCropActivity.class);
            if (intent != null) {
                // Request code 1 is crop and 2 is color; onActivityResult treats both the same,
                // and the automatic crop also uses 1.
                startActivityForResult(intent, 1);
            }
            return true;
        }
        else if (id == R.id.page_change_color) {
            final Intent intent = intentFor(DocPageColorActivity.class);
            if (intent != null) {
                startActivityForResult(intent, 2);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so a cancelled crop or color screen also triggers a re-read
        // of the page state.
        if (requestCode == 1 || requestCode == 2) {
            // Update intent
            forEachPage(new PageAction() {
                @Override
                public void apply(ScanDocPage page) {
                    final int state = page.getPageState();
                    // An unset state is passed on as a state change; otherwise the returned
                    // intent's orientations are applied and the page is marked as not modified.
                    if (ScanDocPage.isUnset(state)) {
                        onPageStateChanged(state);
                    }
                    else {
                        applyIntentOrientations(page, data);
                        setPageModified(false);
                    }
                }
            });
        }
    }

    @Override
    protected void onPageStateChanged(int state) {
        super.onPageStateChanged(state);

        // The automatic crop runs at most once per activity, including across recreation, and only
        // for an exportable page that has only automatic corners.
        if (!cropDone && ScanDocPage.isExportable(state)) {
            forEachPage(new PageAction() {
                @Override
                public void apply(ScanDocPage page) {
                    if (page.hasAutoCornersOnly()) {
                        final Intent intent = PageIntents.intentFor(DocPageMainActivity.this,
                                pages, page, true);
                        startActivityForResult(intent, 1);
                        // Set right after starting, so later state changes do not open the crop
                        // screen again.
                        cropDone = true;
                    }
                }
            });
        }
    }

    private String formatPageInfo(ScanDocPage page) {
        // The pair's second value acts as the page count: with second 5 and order 2, the format
        // gets 3 and 5; a count of 1 or less gives null, and the label is hidden.
        final IntPair pagePos = Utils.locate(pages, pageMoniker);
        return pagePos.second.intValue() > 1 ? String.format(getString(R.string.page_toolbar_format),
                page.getOrder() + 1, pagePos.second) : null;
    }

    private void updatePageInfo(ScanDocPage page) {

        // Remove callback
        if (hideRunnable != null) {
            // Any pending hide and any running fade are cleared first, so repeated page changes
            // never stack timers or let an old fade hide the new text.
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }

        // Cancel old animator
        if (infoAnimator != null) {
            infoAnimator.cancel();
            infoAnimator = null;
        }

        if (pageNumberInfo != null) {
            final String pageInfo = formatPageInfo(page);
            if (pageInfo == null) {
                pageNumberInfo.setVisibility(View.GONE);
            } else if (showDelay == 0) {
                pageNumberInfo.setAlpha(1);
                pageNumberInfo.setText(pageInfo);
                pageNumberInfo.setVisibility(infoPinned ? View.VISIBLE : View.GONE);
            } else {

                // Show label when page changed
                pageNumberInfo.setAlpha(1);
                pageNumberInfo.setText(pageInfo);
                pageNumberInfo.setVisibility(View.VISIBLE);

                // When pinned, the label stays visible; otherwise, after showDelay ms it fades to
                // alpha 0 over animDuration ms and then becomes GONE.
                if (!infoPinned) {
                    hideRunnable = new Runnable() {
                        @Override
                        public void run() {
                            infoAnimator = pageNumberInfo.animate();
                            infoAnimator.alpha(0);
                            infoAnimator.setDuration(animDuration);
                            infoAnimator.setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator aAnimation) {
                                    // A cancelled fade finds hideRunnable already cleared.
                                    if (hideRunnable != null) {
                                        pageNumberInfo.setVisibility(View.GONE);
                                        infoAnimator = null;
                                        hideRunnable = null;
                                    }
                                }
                            });
                        }
                    };
                    handler.postDelayed(hideRunnable, showDelay);
                }
            }
        }
    }

    @Override
    public boolean onDragStart(ImageView imageView) {
        // Keeps stepping backwards: a page that showPage cannot display is removed from pages, and
        // the loop retries from the same moniker until one shows or none is left.
        while (imageView == pageHolder.getDocImageView()) {
            final String newUuid = Utils.elementBefore(pages, pageMoniker, true);
            if (newUuid == null) return false;
            if (showPage(newUuid)) return true;

            // Remove not usable page
            Utils.removeFirstMatch(pages, newUuid);
        }
        return false;
    }

    @Override
    public boolean onDragEnd(ImageView imageView) {
        while (imageView == pageHolder.getDocImageView()) {
            // Same as onDragStart, but steps to the following page.
            final String newUuid = Utils.elementAfter(pages, pageMoniker, true);
            if (newUuid == null) return false;
            if (showPage(newUuid)) return true;

            // Remove not usable page
            Utils.removeFirstMatch(pages, newUuid);
        }
        return false;
    }

    @Override
    protected void onFullScreenChanged(boolean full) {
        super.onFullScreenChanged(full);
        // Full screen pins the label, and the refresh below shows or hides it to match.
        infoPinned = full;
        forEachPage(new PageAction() {
            @Override
            public void apply(ScanDocPage page) {
                updatePageInfo(page);
            }
        });
    }
}
