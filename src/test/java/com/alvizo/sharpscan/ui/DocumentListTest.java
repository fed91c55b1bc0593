/*
 * Robolectric tests of the document list screen. Each test first creates documents in the library
 * with documents(), then starts DocRootActivity with start() and reads the rows of its
 * RecyclerView through titles() or the shared text() helper. It drives the screen through taps,
 * long presses, options-menu clicks and the selection action mode. actionMode() and pick() are
 * package-visible so PageListTest can drive the page list's selection the same way. A menu item's
 * fragments can only be looked up after pick() has idled the main looper.
 */
package com.alvizo.sharpscan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alvizo.sharpscan.AppTestBase;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocRoot;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.list.ActionModeController;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DocumentListTest extends AppTestBase {

    /** Documents with the given titles, made in this order, with one page each but the first with two. */
    private static List<ScanDocument> documents(String... titles) throws Exception {
        // All documents go into the one library root, so the list shows exactly the titles passed,
        // in creation order.
        final ScanDocRoot root = openLibrary();
        final List<ScanDocument> docs = new ArrayList<>();
        for (String title : titles) {
            // docs.isEmpty() is true only on the first pass. So documents("Alpha", "Beta") gives
            // Alpha two pages and Beta one, which is why the row test expects a page count of "2".
            final ScanDocument doc = importPictures(root, null, null, docs.isEmpty() ? 2 : 1);
            doc.setTitle(title);
            // Touching each document right after creating it makes the last-modified order the
            // same as the creation order. The sort test relies on this when it expects the same
            // list for both date sorts.
            doc.touchModified();
            docs.add(doc);
            // The short sleep keeps successive documents from sharing a timestamp, so sorting by
            // date has one strict order rather than ties.
            Thread.sleep(5);
        }
        return docs;
    }

    private static DocRootActivity start() {
        // setup() takes the activity through create, start, resume and visible, so its list
        // fragment exists before the test looks for it.
        return Robolectric.buildActivity(DocRootActivity.class).setup().get();
    }

    private static List<String> titles(RecyclerView list) {
        // layout() runs before reading so rows reflect the latest sort or filter. getChildCount()
        // counts only the laid-out rows, so the result lists visible titles from the top down.
        layout(list);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); ++i) {
            titles.add(text(list.getChildAt(i), R.id.document_row_title));
        }
        return titles;
    }

    /** The selection mode's action mode, whose items the tests pick. */
    static ActionMode actionMode(Object fragment) throws Exception {
        // The field belongs to ActionModeController. The object passed in must be that controller
        // or a subclass of it, or field.get throws IllegalArgumentException. setAccessible lets
        // reflection read the field whatever its access modifier.
        final Field field = ActionModeController.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment);
    }

    static void pick(ActionMode mode, int item) {
        // With flags 0 the item's action runs as if chosen from the menu. idle() then drains
        // posted main-looper work, so any dialog fragment the item shows can be found by tag right
        // after.
        mode.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Uses a single document, which documents() gives two pages. The size is checked against
     * Utils.formatByteSize so the row and the formatter must agree exactly.
     */
    @Test
    public void eachDocumentShowsItsTitleDateSizeAndPageCount() throws Exception {
        final ScanDocument doc = documents("Alpha").get(0);
        final RecyclerView list = list(start().findViewById(R.id.app_content_container));
        final View row = list.getChildAt(0);
        assertEquals("Alpha", text(row, R.id.document_row_title));
        assertFalse(text(row, R.id.document_row_date).isEmpty());
        // This guards the next assertion: it must compare the text of a real, non-empty size.
        assertTrue(doc.getSize() > 0);
        assertEquals(Utils.formatByteSize(doc.getSize()), text(row, R.id.document_row_size));
        assertEquals("2", text(row, R.id.document_row_page_count));
    }

    /**
     * Checks three sort orders, the title filter, and that the chosen sort survives a restart.
     */
    @Test
    public void theListSortsAndFiltersByTitle() throws Exception {
        documents("beta", "Alpha", "Gamma");
        final DocRootActivity activity = start();
        final RecyclerView list = list(activity.findViewById(R.id.app_content_container));
        // By name the order ignores case. A plain String comparison would put "Gamma" before
        // "beta", since upper-case letters sort first; here "beta" sits between "Alpha" and
        // "Gamma".
        shadowOf(activity).clickMenuItem(R.id.doc_root_list_sort_name);
        assertEquals(java.util.Arrays.asList("Alpha", "beta", "Gamma"), titles(list));
        // Newest first: Gamma was created and touched last, and beta first.
        shadowOf(activity).clickMenuItem(R.id.doc_root_list_sort_last_modified);
        assertEquals(java.util.Arrays.asList("Gamma", "Alpha", "beta"), titles(list));
        shadowOf(activity).clickMenuItem(R.id.doc_root_list_sort_last_created);
        assertEquals(java.util.Arrays.asList("Gamma", "Alpha", "beta"), titles(list));
        // "gam" matches "Gamma" regardless of case, and no other title contains it, so exactly one
        // row stays.
        activity.onQueryTextChange("gam");
        assertEquals(java.util.Collections.singletonList("Gamma"), titles(list));
        // An empty query removes the filter, and all three rows return.
        activity.onQueryTextChange("");
        assertEquals(3, titles(list).size());
        // The sort submenu marks the order in use, and so after a restart.
        assertSortMarked(activity, R.id.doc_root_list_sort_last_created);
        // After the restart, a freshly started activity must still mark the creation-date sort, so
        // the choice is stored and not only held in the activity.
        restartApp();
        assertSortMarked(start(), R.id.doc_root_list_sort_last_created);
    }

    private static void assertSortMarked(DocRootActivity activity, int sort) {
        // A fresh MenuBuilder is filled by onCreateOptionsMenu and onPrepareOptionsMenu. The check
        // marks therefore come from the activity's current sort setting, not from the shadow menu
        // that clickMenuItem used.
        final MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Exactly one of the three sort items may be checked: the one passed in.
        for (int item : new int[]{R.id.doc_root_list_sort_name, R.id.doc_root_list_sort_last_created, R.id.doc_root_list_sort_last_modified}) {
            assertEquals(item == sort, menu.findItem(item).isChecked());
        }
    }

    @Test
    public void aTapOpensTheDocument() throws Exception {
        final ScanDocument doc = documents("Alpha").get(0);
        final DocRootActivity activity = start();
        // A tap, not a long press, outside selection mode opens the document.
        list(activity.findViewById(R.id.app_content_container)).getChildAt(0).performClick();
        // getNextStartedActivity returns the intent the shadow recorded. If nothing was started it
        // returns null and the next line fails with a NullPointerException.
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        // The document travels as a ParcelUuid under "scan_doc_list_uuid", so the receiving screen
        // must read the same key and type.
        assertEquals(new ParcelUuid(doc.getUuid()), opened.getParcelableExtra("scan_doc_list_uuid"));
    }

    @Test
    public void checkedDocumentsAreDeletedAfterConfirmation() throws Exception {
        final List<ScanDocument> docs = documents("Alpha", "Beta");
        final DocRootActivity activity = start();
        final RecyclerView list = list(activity.findViewById(R.id.app_content_container));
        // The long press enters selection mode with the pressed row checked, and the mode title
        // shows the checked count.
        list.getChildAt(0).performLongClick();
        final Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.app_content_container);
        final ActionMode mode = actionMode(fragment);
        assertEquals("1", mode.getTitle().toString());
        // Select all checks both documents, so the title goes from "1" to "2".
        pick(mode, R.id.checked_documents_select_all);
        assertEquals("2", mode.getTitle().toString());
        // Delete only opens a confirmation dialog tagged "delete-documents". Nothing is removed
        // until its positive button is clicked.
        pick(mode, R.id.checked_documents_delete);
        final DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete-documents");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion finishes off the main thread, so the test polls until both documents report
        // removed and the root holds none.
        waitFor(() -> docs.get(0).isRemoved() && docs.get(1).isRemoved() && app().getDocRoot().getDocCount() == 0);
        assertEquals(0, app().getDocRoot().getDocCount());
    }

    @Test
    public void checkedDocumentsGoToBatchCopyAndShare() throws Exception {
        documents("Alpha", "Beta");
        final DocRootActivity activity = start();
        // Only the second row is long-pressed, so one document is checked. The same mode object
        // then serves all three picks, so it must stay open after each one.
        list(activity.findViewById(R.id.app_content_container)).getChildAt(1).performLongClick();
        final ActionMode mode = actionMode(activity.getSupportFragmentManager().findFragmentById(R.id.app_content_container));
        pick(mode, R.id.checked_documents_batch);
        // Each item shows a fragment under its own tag: "batch", "move_pages" and "share".
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("batch"));
        pick(mode, R.id.checked_documents_copy);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("move_pages"));
        pick(mode, R.id.checked_documents_share);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("share"));
    }
}
