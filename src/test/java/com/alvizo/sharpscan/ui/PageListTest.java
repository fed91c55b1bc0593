/*
 * Robolectric tests of the page list inside DocumentActivity. open() starts the screen for a
 * document, and the tests read page rows by number and summary. They tap a row to open the viewer,
 * delete checked pages through the action mode, and drag a row with a long press to reorder it.
 * The new order must survive an app restart. Selection is driven through
 * DocumentListTest.actionMode and pick, and asynchronous changes are awaited with waitFor before
 * rows are checked.
 */
package com.alvizo.sharpscan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.alvizo.sharpscan.AppTestBase;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.doc.ScanDocument;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class PageListTest extends AppTestBase {

    static DocumentActivity open(ScanDocument doc) {
        // The activity is built from the intent DocumentActivity.newIntent makes for the document
        // and taken through setup(), so its list fragment is in place on return.
        return Robolectric.buildActivity(DocumentActivity.class, DocumentActivity.newIntent(app(), doc, null)).setup().get();
    }

    /**
     * The title is set before the activity opens, so the screen's title must read it from the
     * document.
     */
    @Test
    public void pagesShowInOrderUnderTheDocumentTitleAndOpenOnTap() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 3);
        doc.setTitle("Invoices");
        final DocumentActivity activity = open(doc);
        final RecyclerView list = list(activity.findViewById(R.id.app_content_container));
        assertEquals("Invoices", activity.getTitle().toString());
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; ++i) {
            // Row numbers start at 1, so row i shows i + 1.
            assertEquals(Integer.toString(i + 1), text(list.getChildAt(i), R.id.page_row_number));
            assertFalse(text(list.getChildAt(i), R.id.page_row_summary).isEmpty());
        }
        list.getChildAt(1).performClick();
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocPageMainActivity.class.getName(), opened.getComponent().getClassName());
        // The viewer gets the page's UUID as a string under "PAGE_MONIKER". The second row maps to
        // index 1 of getPageArray().
        assertEquals(doc.getPageArray()[1].getUuid().toString(), opened.getStringExtra("PAGE_MONIKER"));
    }

    @Test
    public void checkedPagesAreDeletedAfterConfirmationAndTheRestRenumbered() throws Exception {
        // Three pages are imported, and the middle one is the page that must survive.
        final ScanDocument doc = importPictures(openLibrary(), null, null, 3);
        final ScanDocPage kept = doc.getPageArray()[1];
        final DocumentActivity activity = open(doc);
        final RecyclerView list = list(activity.findViewById(R.id.app_content_container));
        // The long press checks the first row. In selection mode the following tap on the third
        // row adds it, so two pages are checked and the title reads "2".
        list.getChildAt(0).performLongClick();
        // layout() runs first so that getChildAt(2) returns a laid-out third row.
        layout(list).getChildAt(2).performClick();
        final ActionMode mode = DocumentListTest.actionMode(activity.getSupportFragmentManager().findFragmentById(R.id.app_content_container));
        assertEquals("2", mode.getTitle().toString());
        DocumentListTest.pick(mode, R.id.checked_pages_delete);
        final DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete-pages");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The removal completes asynchronously, so the model is awaited first and the list second.
        waitFor(() -> doc.getPageArray().length == 1);
        assertEquals(kept, doc.getPageArray()[0]);
        waitFor(() -> layout(list).getChildCount() == 1);
        // The survivor, once page 2, is renumbered to 1.
        assertEquals("1", text(list.getChildAt(0), R.id.page_row_number));
    }

    private static void touch(View view, int action, float x, float y, long downTime) {
        // Every event of a gesture shares the same downTime. The event time is the current uptime,
        // and the meta state is 0. recycle() hands the event back to MotionEvent's pool after
        // dispatch.
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The pages the rows show, and their numbers. */
    private static void assertRows(RecyclerView list, ScanDocPage... pages) {
        layout(list);
        for (int i = 0; i < pages.length; ++i) {
            // Order is compared by UUID through the adapter's items, and the visible number must
            // be the 1-based position. Rows beyond pages.length are not checked.
            assertEquals(pages[i].getUuid(), ((ScanDocPage) ((PageListAdapter) list.getAdapter()).getItem(i)).getUuid());
            assertEquals(Integer.toString(i + 1), text(list.getChildAt(i), R.id.page_row_number));
        }
    }

    /**
     * Drags the first page below the third, checks the new order, then restarts and reloads to
     * show the order was saved.
     */
    @Test
    public void aLongPressDragsAPageAndItsPlaceIsKept() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 3);
        final ScanDocPage[] pages = doc.getPageArray();
        final DocumentActivity activity = open(doc);
        final RecyclerView list = list(activity.findViewById(R.id.app_content_container));
        // Row 1 held until the long press, then dragged below row 3 and dropped.
        final float x = list.getWidth() / 2f, from = list.getChildAt(0).getHeight() / 2f, to = list.getChildAt(2).getBottom() + 10;
        // t serves as the downTime of every event in this drag.
        final long t = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, from, t);
        // Idling the main looper past the long-press timeout lets the long press fire, which
        // starts the drag and also checks the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Fewer than 20 moves: Robolectric's pooled VelocityTracker keeps older moves after clear().
        for (int i = 1; i <= 10; ++i) {
            // Each step moves a tenth of the way from the first row's centre to 10 pixels below
            // the third row's bottom. layout() after each step keeps the row positions in step
            // with the drag.
            touch(list, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, t);
            layout(list);
        }
        // After the release, one second of idling lets the drop and the saving it starts finish
        // before the order is read.
        touch(list, MotionEvent.ACTION_UP, x, to, t);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The long press also put the list in selection mode with one page checked, hence the
        // title "1".
        assertEquals("1", DocumentListTest.actionMode(activity.getSupportFragmentManager().findFragmentById(R.id.app_content_container)).getTitle().toString());
        // Page 0 moved to the end, and the other two shift up in their old order.
        assertRows(list, pages[1], pages[2], pages[0]);

        restartApp();
        // The document is fetched again by UUID from the reopened library, so the order is read
        // from storage rather than from the old object.
        final ScanDocument again = openLibrary().findByUuid(doc.getUuid());
        final RecyclerView reloaded = list(open(again).findViewById(R.id.app_content_container));
        // The reloaded rows appear asynchronously, so the test waits for all three before checking
        // them.
        waitFor(() -> layout(reloaded).getChildCount() == 3);
        assertRows(reloaded, pages[1], pages[2], pages[0]);
    }
}
