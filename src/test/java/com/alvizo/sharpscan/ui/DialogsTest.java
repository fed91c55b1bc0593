/*
 * Drives the document and page screens under Robolectric to check their dialogs: the batch dialog
 * for processing and rotation, the name and paper fields of the properties dialogs, the custom
 * paper editor, and the move or copy dialog. Each test imports pictures, opens an activity, and
 * finds a dialog by its fragment tag once the main looper has run. It then fills in or clicks the
 * dialog's views, presses an AlertDialog button, and checks the pages, the library, or what
 * survives restartApp. checkAndPick enters the page list's selection with a long click on the
 * first row, adds the other rows with plain clicks, and then picks an action mode item.
 */
package com.alvizo.sharpscan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvizo.sharpscan.AppTestBase;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.PageSize;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.doc.ScanDocRoot;
import com.alvizo.sharpscan.doc.ScanDocument;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends AppTestBase {

    /** Checks the given rows of the open document's page list and picks an item of the action mode. */
    private static void checkAndPick(DocumentActivity activity, int item, int... rows) throws Exception {
        // The first row in rows is long-clicked to start selecting, so the caller must list that
        // row first. The remaining rows are reached through layout(list) and clicked once
        // selecting is on.
        final RecyclerView list = list(activity.findViewById(R.id.app_content_container));
        list.getChildAt(rows[0]).performLongClick();
        for (int i = 1; i < rows.length; ++i) {
            layout(list).getChildAt(rows[i]).performClick();
        }
        DocumentListTest.pick(DocumentListTest.actionMode(activity.getSupportFragmentManager().findFragmentById(R.id.app_content_container)), item);
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // idle first runs the pending fragment transactions, so a dialog that was just requested
        // can be found by its tag.
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    private static void type(DialogFragment dialog, int field, String text) {
        ((EditText) dialog.getDialog().findViewById(field)).setText(text);
    }

    private static Spinner papers(DialogFragment dialog) {
        return (Spinner) dialog.getDialog().findViewById(R.id.props_paper_size);
    }

    private static PageSize selectedPaper(DialogFragment dialog) {
        return (PageSize) papers(dialog).getSelectedItem();
    }

    /** The batch dialog on pages 1 and 3 of the document, with the given controls tapped, then OK. */
    private static DialogFragment batch(ScanDocument doc, int... controls) throws Exception {
        // Rows 0 and 2 are checked, so pages 1 and 3 get the change and the middle page is left
        // alone. Each control id is clicked in the given order before OK.
        final DocumentActivity activity = PageListTest.open(doc);
        checkAndPick(activity, R.id.checked_pages_batch, 0, 2);
        final DialogFragment batch = dialog(activity, "batch");
        for (int control : controls) {
            batch.getDialog().findViewById(control).performClick();
        }
        press(batch, AlertDialog.BUTTON_POSITIVE);
        return batch;
    }

    @Test
    public void theBatchDialogSetsGreyOnTheCheckedPages() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 3);
        final ScanDocPage[] pages = doc.getPageArray();
        // A null dialog shows that OK closed it. Mode 3 reaches both checked pages and is also
        // returned by loadProcessingMode, while the middle page keeps another mode. The color mode
        // is checked only after processing.
        assertNull(batch(doc, R.id.batch_change_profile, R.id.batch_color_gray).getDialog());
        assertEquals(3, pages[0].getProcessingMode());
        assertEquals(3, pages[2].getProcessingMode());
        assertEquals(3, app().loadProcessingMode());
        assertFalse(3 == pages[1].getProcessingMode());
        waitForProcessed(doc);
        assertEquals(3, pages[0].getColorMode());
        assertEquals(3, pages[2].getColorMode());
    }

    @Test
    public void theBatchDialogTurnsTheCheckedPagesRight() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 3);
        final ScanDocPage[] pages = doc.getPageArray();
        // The middle page's product, taken before the batch, is the upright reference. The checked
        // pages must match it turned by 90 degrees, and the middle page must stay as it was.
        final Bitmap upright = product(pages[1], 513);
        batch(doc, R.id.batch_rotate_pages, R.id.batch_rotate_right);
        waitForProcessed(doc);
        assertSamePicture(turned(upright, 90), product(pages[0], 513));
        assertSamePicture(turned(upright, 90), product(pages[2], 513));
        assertSamePicture(upright, product(pages[1], 513));
    }

    @Test
    public void aDocumentIsRenamedAndAnEmptyNameIsRefused() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        final String title = doc.getTitle();
        final DocumentActivity activity = PageListTest.open(doc);
        shadowOf(activity).clickMenuItem(R.id.document_props);
        final DialogFragment props = dialog(activity, "props");
        assertEquals(title, ((EditText) props.getDialog().findViewById(R.id.doc_props_name)).getText().toString());
        // An empty name is refused: a toast shows the warning string, the dialog stays open, and
        // the title stays unchanged.
        type(props, R.id.doc_props_name, "");
        press(props, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.doc_props_empty_name_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(props.getDialog().isShowing());
        assertEquals(title, doc.getTitle());

        // A valid name closes the dialog and reaches the document, the activity title and, after
        // restartApp, the library read from disk.
        type(props, R.id.doc_props_name, "Receipts");
        press(props, AlertDialog.BUTTON_POSITIVE);
        assertNull(props.getDialog());
        assertEquals("Receipts", doc.getTitle());
        assertEquals("Receipts", activity.getTitle().toString());
        restartApp();
        assertEquals("Receipts", openLibrary().findByUuid(doc.getUuid()).getTitle());
    }

    /** Selects a paper in a properties dialog. */
    private static void choose(DialogFragment dialog, String paper) {
        final Spinner papers = papers(dialog);
        // Every entry is scanned, and the one whose key matches is selected. An unknown key leaves
        // the selection as it was.
        for (int i = 0; i < papers.getCount(); ++i) {
            if (paper.equals(((PageSize) papers.getItemAtPosition(i)).getKey())) {
                papers.setSelection(i);
            }
        }
    }

    @Test
    public void aDocumentKeepsThePaperChosenInItsPropertiesForItsNewPages() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        final DocumentActivity activity = PageListTest.open(doc);
        shadowOf(activity).clickMenuItem(R.id.document_props);
        final DialogFragment props = dialog(activity, "props");
        choose(props, "a5");
        press(props, AlertDialog.BUTTON_POSITIVE);
        // After the restart, the document is loaded again and gets a new page; its description
        // still reads a5, so the paper chosen in the properties was saved with the document.
        restartApp();
        final ScanDocRoot root = openLibrary();
        final ScanDocument again = root.findByUuid(doc.getUuid());
        app().loadDocument(again, null);
        waitFor(() -> !again.isBusy());
        importPictures(root, again.getUuid(), null, 1);
        assertEquals(2, again.getPageArray().length);
        assertEquals("a5", again.getDescription());
    }

    @Test
    public void aPageGetsThePaperChosenInItsProperties() throws Exception {
        final ScanDocPage page = importPictures(openLibrary(), null, null, 1).getPageArray()[0];
        final DocPageMainActivity activity = Robolectric.buildActivity(DocPageMainActivity.class, PageIntents.intentFor(app(), page)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.page_props);
        final DialogFragment props = dialog(activity, "properties");
        final Spinner papers = papers(props);
        for (int i = 0; i < papers.getCount(); ++i) {
            // The page's own paper list must not offer an entry keyed mixed.
            assertFalse("mixed".equals(((PageSize) papers.getItemAtPosition(i)).getKey()));
        }
        choose(props, "a5");
        press(props, AlertDialog.BUTTON_POSITIVE);
        assertEquals("a5", page.getDescription());
    }

    @Test
    public void aCustomPaperIsAddedEditedAndDeleted() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        final DocumentActivity activity = PageListTest.open(doc);
        shadowOf(activity).clickMenuItem(R.id.document_props);
        final DialogFragment props = dialog(activity, "props");
        final Spinner papers = papers(props);
        choose(props, "letter");
        // A new paper starts from the chosen one, in its units, under a name of its own.
        props.getDialog().findViewById(R.id.props_new_custom_paper).performClick();
        DialogFragment paper = dialog(activity, "new_paper");
        // Starting from Letter, the proposed name is Letter - 1 and the width is 8.5, in Letter's
        // inch units.
        assertEquals("Letter - 1", ((EditText) paper.getDialog().findViewById(R.id.custom_paper_name)).getText().toString());
        assertEquals("8.5", ((EditText) paper.getDialog().findViewById(R.id.custom_paper_width)).getText().toString());
        // The name A4 is refused, since the dialog stays open after OK. Renaming to Half letter
        // with a height of 5.5 is then accepted.
        type(paper, R.id.custom_paper_name, "A4");
        press(paper, AlertDialog.BUTTON_POSITIVE);
        assertTrue(paper.getDialog().isShowing());
        type(paper, R.id.custom_paper_name, "Half letter");
        type(paper, R.id.custom_paper_height, "5.5");
        press(paper, AlertDialog.BUTTON_POSITIVE);
        assertNull(paper.getDialog());
        // The new paper becomes the spinner's selection; its key is kept to find it again after
        // editing and deleting.
        final String key = selectedPaper(props).getKey();
        assertEquals("Half letter", selectedPaper(props).getDisplayName());

        // Edited, it keeps its name, and the units switch turns inches into millimetres.
        props.getDialog().findViewById(R.id.props_edit_custom_paper).performClick();
        paper = dialog(activity, "edit_paper");
        assertEquals("Half letter", ((EditText) paper.getDialog().findViewById(R.id.custom_paper_name)).getText().toString());
        paper.getDialog().findViewById(R.id.custom_paper_units).performClick();
        // Switching units converts the 5.5 in height to 139.7 mm (5.5 × 25.4). Saving then stores
        // unit 0 with that height.
        assertEquals("139.7", ((EditText) paper.getDialog().findViewById(R.id.custom_paper_height)).getText().toString());
        press(paper, AlertDialog.BUTTON_POSITIVE);
        assertNull(paper.getDialog());
        final PageSize edited = app().getPaperSizes().findById(key);
        assertEquals("Half letter", edited.getDisplayName());
        assertEquals(0, edited.getUnit());
        assertEquals(139.7f, edited.getHeight(), 0.01f);

        // Deleted, the selection goes to the paper before it.
        final int position = papers.getSelectedItemPosition();
        props.getDialog().findViewById(R.id.props_edit_custom_paper).performClick();
        // The edit dialog's neutral button deletes the paper. The selection moves up one entry,
        // and the deletion survives restartApp.
        press(dialog(activity, "edit_paper"), AlertDialog.BUTTON_NEUTRAL);
        assertNull(app().getPaperSizes().findById(key));
        assertEquals(position - 1, papers.getSelectedItemPosition());
        restartApp();
        assertNull(app().getPaperSizes().findById(key));
    }

    @Test
    public void pagesAreCopiedIntoAnotherDocumentAndMovedIntoANewOne() throws Exception {
        final ScanDocRoot root = openLibrary();
        final ScanDocument target = importPictures(root, null, null, 1);
        final ScanDocument doc = importPictures(root, null, null, 3);
        final ScanDocPage[] pages = doc.getPageArray();
        final DocumentActivity activity = PageListTest.open(doc);
        checkAndPick(activity, R.id.checked_pages_copy, 0, 1);
        DialogFragment move = dialog(activity, "move_pages");
        // Turning the copy switch on shows its message. The target document is then searched for
        // by title among the rows after the first one.
        move.getView().findViewById(R.id.move_pages_copy).performClick();
        assertTrue(move.getView().findViewById(R.id.move_pages_copy_message).isShown());
        final RecyclerView documents = list(move.getView());
        // The first row, "New document", shows its icon and title only.
        for (int id : new int[]{R.id.document_row_check, R.id.document_row_wait_canvas, R.id.document_row_wait_indicator, R.id.document_row_warning}) {
            assertFalse(documents.getChildAt(0).findViewById(id).isShown());
        }
        for (int i = 1; i < documents.getChildCount(); ++i) {
            if (text(documents.getChildAt(i), R.id.document_row_title).equals(target.getTitle())) {
                documents.getChildAt(i).performClick();
            }
        }
        // Copying pages 1 and 2 puts them after target's own page and leaves doc with all three
        // pages. The size of the 256 file matches between the original and its copy.
        waitFor(() -> target.getPageArray().length == 3);
        assertEquals(3, doc.getPageArray().length);
        assertEquals(pages[0].getPictureFile(256).length(), target.getPageArray()[1].getPictureFile(256).length());

        // The switch remembers copying; turned off, the page moves into a new document.
        final int count = root.getDocCount();
        // The action mode is still open with the same rows checked, so the copy item can be picked
        // again at once. Clicking the remembered switch turns copying off, and the first row moves
        // the checked pages into a new document.
        DocumentListTest.pick(DocumentListTest.actionMode(activity.getSupportFragmentManager().findFragmentById(R.id.app_content_container)), R.id.checked_pages_copy);
        move = dialog(activity, "move_pages");
        move.getView().findViewById(R.id.move_pages_copy).performClick();
        list(move.getView()).getChildAt(0).performClick();
        waitFor(() -> root.getDocCount() == count + 1 && doc.getPageArray().length == 1);
        // Only the unchecked third page stays behind.
        assertEquals(pages[2], doc.getPageArray()[0]);
    }

    @Test
    public void theMoveDialogKeepsItsPagesAfterARotation() throws Exception {
        final ScanDocRoot root = openLibrary();
        final ScanDocument doc = importPictures(root, null, null, 2);
        // The activity is built through a controller so it can be recreated as a rotation would.
        // recreate replaces the activity, so the dialog is looked up again on controller.get().
        final ActivityController<DocumentActivity> controller = Robolectric.buildActivity(DocumentActivity.class, DocumentActivity.newIntent(app(), doc, null)).setup();
        checkAndPick(controller.get(), R.id.checked_pages_copy, 1);
        assertNotNull(dialog(controller.get(), "move_pages"));
        controller.recreate();
        // The list on top, which the dialog joins.
        list(dialog(controller.get(), "move_pages").getChildFragmentManager().findFragmentById(R.id.move_page_list).getView()).getChildAt(0).performClick();
        // The first row creates a new document and the checked second page leaves doc, so the
        // recreated dialog still holds the pages it was given.
        waitFor(() -> root.getDocCount() == 2 && doc.getPageArray().length == 1);
    }
}
