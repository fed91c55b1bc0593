/*
 * Shows the pages of one document, whose UUID comes from the "scan_doc_list_uuid" intent extra and
 * is held both here and by the hosted page list fragment. Menu items, the toolbar tap and the
 * floating button act on that UUID: properties, sharing, album import into this document and
 * camera capture. Page list events open a page screen or a batch, move or share dialog.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.camera.CameraActivity;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.util.Utils;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class DocumentActivity extends BaseActivity implements PageListFragment.PageListListener {

    private UUID documentUuid;
    private PageListFragment pageList;

    /**
     * A null document throws; the page UUID is optional and, when given, is passed on so the list
     * can open that page.
     */
    public static Intent newIntent(Context context, ScanDocument docs, UUID pageUuid) {
        if (docs == null) throw new IllegalArgumentException("document == null");
        final Intent intent = new Intent(context, DocumentActivity.class);
        intent.putExtra("scan_doc_list_uuid", new ParcelUuid(docs.getUuid()));
        if (pageUuid != null) intent.putExtra("open_page_uuid", new ParcelUuid(pageUuid));
        return intent;
    }

    @Override
    protected ActivityConfig createConfig() {
        ActivityConfig config = new ActivityConfig();
        config.menuRes = R.menu.menu_document;
        config.homeUpEnabled = true;
        config.loadFabIcon(DocumentActivity.this, R.attr.document_create_new_page);
        return config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start the document UUID comes from the intent, and both extras are copied
        // unchanged into the fragment's arguments.
        if (null == savedInstanceState) {
            // Create Document Page List for the first time
            documentUuid = Utils.parcelableToUuid(getIntent().getParcelableExtra("scan_doc_list_uuid"));

            // Create fragment
            final Intent intent = getIntent();
            final Bundle args = new Bundle();
            args.putParcelable("scan_doc_list_uuid", intent.getParcelableExtra("scan_doc_list_uuid"));
            args.putParcelable("open_page_uuid", intent.getParcelableExtra("open_page_uuid"));
            final Fragment fragment = new PageListFragment();
            fragment.setArguments(args);

            // Add fragment
            getSupportFragmentManager().beginTransaction().add(R.id.app_content_container, fragment).commit();
            pageList = (PageListFragment)fragment;
        } else {
            // or get back the List
            pageList = (PageListFragment) getSupportFragmentManager().findFragmentById(R.id.app_content_container);
            // On recreation the UUID is read back from the restored fragment, not from the saved
            // bundle.
            documentUuid = pageList.getDocumentId();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even though onCreate restores the UUID from the fragment.
        outState.putParcelable("scan_doc_list_uuid", new ParcelUuid(documentUuid));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.document_select_pages);
        // Page selection is offered only when the list has pages.
        if (item != null) item.setVisible(pageList.hasItems());

        item = menu.findItem(R.id.document_add_from_album);
        if (item != null) item.setVisible(hasStoragePermission());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (android.R.id.home == id) {
            // Up navigation just finishes this activity instead of starting a parent.
            finish();
            return true;
        } else if(id == R.id.document_select_pages) {
            pageList.enterSelectionMode(-1);
            return true;
        }
        else if(id == R.id.document_add_from_album) {
            pickImagesWithTitle(R.string.title_select_picture, true);
            return true;
        }
        else if (id == R.id.document_props) {
            showProperties();
            return true;
        } else if (id == R.id.document_share) {
            // Get document
            final ScanDocument document = app.getDocument(documentUuid);
            // Create share dialog
            final ShareDialog shareDialog = ShareDialog.createShareDialogForItemResource(getApplicationContext(), R.string.share_document_title, document);
            if (shareDialog != null) {
                shareDialog.show(getSupportFragmentManager(), "share");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the menu action and the tap on the toolbar.
     */
    private void showProperties() {
        final DocumentPropertiesDialog f = DocumentPropertiesDialog.newInstance(getApplicationContext(), documentUuid);
        f.show(getSupportFragmentManager(), "props");
    }

    @Override
    protected void onToolbarClick() {
        showProperties();
    }

    @Override
    protected void onFabClick() {
        onClickCamera(null);
    }

    @Override
    protected void onImagesPicked(Uri[] result) {
        // Import images to new document
        try {
            // Images are saved with this document's UUID, unlike the root screen, which passes
            // null; failures are only logged.
            app.getDocRoot().saveImages(this, result, false, System.currentTimeMillis(), documentUuid, null, null, true);
        } catch (IOException ex) {
            Log.e("SharpScan", "Cannot save selected picture", ex);
        }
    }

    public void onClickCamera(View aView) {
        // The camera adds to this document. No result is read, so it is not started for one:
        // request code 100 belongs to the album picker.
        final Intent cameraIntent = CameraActivity.newIntent(this, app.getDocRoot(), app.getPrefsName(), documentUuid, null, null, false);
        startActivity(cameraIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The floating button follows camera permission on each resume and is hidden during
        // selection.
        setFabVisible(hasCameraPermission());
    }

    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
        setFabVisible(!selectionMode && hasCameraPermission());
    }

    @Override
    public void onPageClicked(ScanDocPage page) {
        // Create intent
        final Intent intent = PageIntents.intentFor(getApplicationContext(), page);
        // Start intent
        startActivity(intent);
    }

    @Override
    public void onPagesBatch(List<ScanDocPage> selected) {
        // The selected pages go to a batch dialog, as the root screen does for whole documents.
        BatchProcessingDialog.createBatchDialog(getApplicationContext(), selected).show(getSupportFragmentManager(), "batch");
    }

    @Override
    public void onPagesCopied(List<ScanDocPage> pages) {
        final MovePagesDialog f = MovePagesDialog.newInstance(getApplicationContext(), pages);
        f.show(getSupportFragmentManager(), "move_pages");
    }

    @Override
    public void onPagesShared(ScanDocument document, List<ScanDocPage> pages) {
        // Create share dialog
        final ShareDialog shareDialog = ShareDialog.createShareDialogFromResource(getApplicationContext(), R.string.share_pages_title, pages, document);
        if (shareDialog != null) {
            shareDialog.show(getSupportFragmentManager(), "share");
        }
    }
}
