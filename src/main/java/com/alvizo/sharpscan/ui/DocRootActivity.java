/*
 * Top-level screen that hosts the document list fragment and turns its callbacks into dialogs or
 * activities for opening, batch processing, sharing and moving documents. The options menu
 * restores the checked sort item from the fragment's sort mode and writes new sort modes back to
 * it. Album images are saved as a new document, and the floating button opens the camera for a
 * fresh document UUID.
 */
package com.alvizo.sharpscan.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.camera.CameraActivity;
import com.alvizo.sharpscan.doc.ScanDocument;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class DocRootActivity extends BaseActivity implements BaseDocumentListFragment.DocumentListCallback {

    private DocRootFragment documentList;

    @Override
    protected ActivityConfig  createConfig() {
        ActivityConfig config = new ActivityConfig();
        config.menuRes = R.menu.menu_docroot;
        config.loadFabIcon(DocRootActivity.this, R.attr.doc_root_create_new_document);
        return config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start; after recreation the framework restores it,
        // so it is looked up by its container id.
        if (null == savedInstanceState) {
            // Create List for the first time
            documentList = new DocRootFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.app_content_container, documentList).commit();
        } else {
            // or get back
            documentList = (DocRootFragment) getSupportFragmentManager().findFragmentById(R.id.app_content_container);
        }

        // Fails fast if the restored fragment could not be found, since every callback below uses
        // it.
        if (null == documentList) throw new IllegalStateException("Cannot find Document List fragment");

        // Startup work runs only on a fresh start, not on rotation or other recreation.
        if (null == savedInstanceState) {
            // Start first time working
            app.startupHelper.onAppStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setFabVisible(hasCameraPermission());
    }

    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
        // The floating button is hidden during selection mode and whenever camera permission is
        // missing.
        setFabVisible(!selectionMode && hasCameraPermission());
    }

    @Override
    public void onDocumentSelected(ScanDocument document) {
        // Open selected document
        final Intent intent = DocumentActivity.newIntent(getApplicationContext(), document, null);
        startActivity(intent);
    }

    @Override
    public void onDocumentsBatch(List<ScanDocument> list) {
        BatchProcessingDialog.createBatchDialog(getApplicationContext(), list).show(getSupportFragmentManager(), "batch");
    }

    @Override
    public void onDocumentsShared(List<ScanDocument> documents) {
        // Create dialog
        final ShareDialog f = ShareDialog.createShareDialogFromResource(getApplicationContext(), R.string.share_documents_title, documents, null);
        if (f != null) {
            // Show dialog
            f.show(getSupportFragmentManager(), "share");
        }
    }

    @Override
    public void onDocumentsCopied(List<ScanDocument> documents) {
        final MovePagesDialog f = MovePagesDialog.newInstance(getApplicationContext(), documents);
        f.show(getSupportFragmentManager(), "move_pages");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Expand submenu
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.hasSubMenu()) {
                final SubMenu subMenu = item.getSubMenu();
                subMenu.setHeaderTitle(item.getTitle());
                subMenu.setHeaderIcon(item.getIcon());
            }
        }

        // Restore sort mode
        final int[] sortList = { R.id.doc_root_list_sort_name, 1,
                R.id.doc_root_list_sort_last_created, 3,
                R.id.doc_root_list_sort_last_modified, 4};

        // Walks the table two entries at a time: for i = 1 it checks item sortList[2] against mode
        // 3. The codes 1, 3 and 4 must match those set in onOptionsItemSelected.
        for (int i = 0; i < sortList.length / 2; i++) {
            final MenuItem item = menu.findItem(sortList[i * 2]);
            if (item != null) {
                item.setChecked(documentList.getSortMode() == sortList[i * 2 + 1]);
            }
        }

        MenuItem item;

        item = menu.findItem(R.id.doc_root_select);
        // Select is offered only when the list has items.
        if (item != null) item.setVisible(documentList.hasItems());

        item = menu.findItem(R.id.doc_root_add_from_album);
        if (item != null) item.setVisible(hasStoragePermission());

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_settings) {
            final Intent intent = AppPreferenceActivity.createIntent(getApplicationContext(), app.getPrefsName());
            startActivity(intent);
            return true;
        }
        else if(id == R.id.doc_root_add_from_album) {
            pickImagesWithTitle(R.string.title_select_picture, true);
            return true;
        }
        else if(id == R.id.doc_root_select) {
            documentList.enterSelectionMode(-1);
            return true;
        }

        // Sort modes
        if (id == R.id.doc_root_list_sort_name) {
            // Each sort item sets its mode code and falls through to return true; any other id
            // goes to the base class.
            documentList.setSortMode(1);
        } else if (id == R.id.doc_root_list_sort_last_created) {
            documentList.setSortMode(3);
        } else if (id == R.id.doc_root_list_sort_last_modified) {
            documentList.setSortMode(4);
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onFabClick() {
        onClickCamera(null);
    }

    @Override
    protected void onImagesPicked(Uri[] result) {
        // Import images to new document
        try {
            // A null document UUID is passed; a failed save is only logged, with nothing shown to
            // the user.
            app.getDocRoot().saveImages(this, result, false, System.currentTimeMillis(), null, null, null, true);
        } catch (IOException e) {
            Log.e("SharpScan", "Cannot save selected picture", e);
        }
    }

    public void onClickCamera(View aView) {
        // Every tap targets a new random UUID, and the last flag is true here but false in
        // DocumentActivity.
        final Intent cameraIntent = CameraActivity.newIntent(this, app.getDocRoot(), app.getPrefsName(), UUID.randomUUID(), null, null, true);
        startActivity(cameraIntent);
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Search text goes straight to the list filter, which decides whether the query is
        // handled.
        return documentList.filterByText(text);
    }
}
