package com.alvizo.sharpscan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;

import com.alvizo.sharpscan.AppTestBase;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.doc.ScanDocument;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PageListTest extends AppTestBase {

    static DocumentActivity open(ScanDocument doc) {
        return Robolectric.buildActivity(DocumentActivity.class, DocumentActivity.newIntent(app(), doc, null)).setup().get();
    }

    @Test
    public void pagesShowInOrderUnderTheDocumentTitleAndOpenOnTap() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 3);
        doc.setTitle("Invoices");
        final DocumentActivity activity = open(doc);
        final RecyclerView list = list(activity.findViewById(R.id.app_content_container));
        assertEquals("Invoices", activity.getTitle().toString());
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; ++i) {
            assertEquals(Integer.toString(i + 1), text(list.getChildAt(i), R.id.page_row_number));
            assertFalse(text(list.getChildAt(i), R.id.page_row_summary).isEmpty());
        }
        list.getChildAt(1).performClick();
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocPageMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(doc.getPageArray()[1].getUuid().toString(), opened.getStringExtra("PAGE_MONIKER"));
    }

    @Test
    public void checkedPagesAreDeletedAfterConfirmation() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 3);
        final ScanDocPage kept = doc.getPageArray()[2];
        final DocumentActivity activity = open(doc);
        final RecyclerView list = list(activity.findViewById(R.id.app_content_container));
        list.getChildAt(0).performLongClick();
        layout(list).getChildAt(1).performClick();
        final ActionMode mode = DocumentListTest.actionMode(activity.getSupportFragmentManager().findFragmentById(R.id.app_content_container));
        assertEquals("2", mode.getTitle().toString());
        DocumentListTest.pick(mode, R.id.checked_pages_delete);
        final DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete-pages");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> doc.getPageArray().length == 1);
        assertEquals(kept, doc.getPageArray()[0]);
        assertEquals(1, layout(list).getChildCount());
    }

    @Test
    public void aDraggedPageStaysInPlaceAfterAReload() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 3);
        final ScanDocPage first = doc.getPageArray()[0];
        final RecyclerView list = list(open(doc).findViewById(R.id.app_content_container));
        final PageListAdapter adapter = (PageListAdapter) list.getAdapter();
        // The steps of a drag of the first row to the last place, and its drop.
        adapter.moveItem(0, 1);
        adapter.moveItem(1, 2);
        adapter.finishMove(0, 2);

        restartApp();
        final ScanDocument again = openLibrary().findByUuid(doc.getUuid());
        final RecyclerView reloaded = list(open(again).findViewById(R.id.app_content_container));
        waitFor(() -> layout(reloaded).getChildCount() == 3);
        assertEquals("3", text(reloaded.getChildAt(2), R.id.page_row_number));
        assertEquals(first.getUuid(), ((ScanDocPage) ((PageListAdapter) reloaded.getAdapter()).getItem(2)).getUuid());
    }
}
