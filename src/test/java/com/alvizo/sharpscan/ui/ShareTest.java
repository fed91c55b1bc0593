/*
 * Checks the share dialog end to end, from the menu to the intent that reaches a receiving app.
 * Before each test a fake receiving activity is registered with the package manager, with a filter
 * that accepts single and multiple sends of any type. The tests open the dialog, pick a row on one
 * of its pager tabs, and then check the intent delivered to the receiver. Its streams are opened
 * through the content resolver and either parsed as a PDF or compared byte for byte with the page
 * picture files. Other cases cover a share that must wait for page processing, target ranking kept
 * in preferences, and sharing only the checked pages.
 */
package com.alvizo.sharpscan.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ActionMode;
import android.view.View;

import com.alvizo.sharpscan.AppTestBase;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.doc.ScanDocument;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ShareTest extends AppTestBase {
    /**
     * The default receiver; sent() without arguments expects every share to reach this component.
     */
    private static final ComponentName TARGET = new ComponentName("com.example.mail", "com.example.mail.Send");

    /** An app that takes any file to send. */
    @Before
    public void installAMailApp() {
        install(TARGET);
    }

    private static void install(ComponentName target) {
        // The activity has to be known to the package manager before a filter can be attached to
        // it; the dialog then finds it when it queries for SEND and SEND_MULTIPLE.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    /** Picks the mail app on a tab (0 image, 1 PDF) of the share dialog, and returns what is sent. */
    static Intent shareTo(android.support.v4.app.FragmentActivity activity, int tab) throws Exception {
        pick(activity, tab, 0);
        return sent();
    }

    /**
     * The tabs are pages of a ViewPager, whose page fragments are created only once the pager is
     * laid out. The dialog window is therefore measured with at most 480 by 800 pixels and laid
     * out at its measured size. FragmentPagerAdapter tags each page "android:switcher:<pager
     * id>:<position>", and the lookup depends on that format. The row click is made directly with
     * a null view and id 0, which the dialog has to tolerate.
     */
    private static void pick(android.support.v4.app.FragmentActivity activity, int tab, int row) {
        idle();
        final Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("share");
        final View window = ((android.support.v4.app.DialogFragment) dialog).getDialog().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        idle();
        final ListFragment list = (ListFragment) dialog.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.share_pager + ":" + tab);
        list.onListItemClick(list.getListView(), null, row, 0);
    }

    private static Intent sent() throws Exception {
        return sent(TARGET);
    }

    private static Intent sent(ComponentName target) throws Exception {
        // The intent is started only after the shared files are prepared, so the test polls for
        // it; the component check shows the row picked was the expected app.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        final Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(target, sent.getComponent());
        return sent;
    }

    /**
     * Reads the whole stream behind a URI in 8 KiB chunks until read returns a value that is not
     * positive; try-with-resources closes the stream on every path.
     */
    static byte[] read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * A single send carries one Uri in EXTRA_STREAM and a multiple send carries an ArrayList of
     * them; both are returned as a list so the tests can treat them alike.
     */
    private static List<Uri> streams(Intent sent) {
        if (Intent.ACTION_SEND.equals(sent.getAction())) {
            final List<Uri> one = new ArrayList<>();
            one.add(sent.getParcelableExtra(Intent.EXTRA_STREAM));
            return one;
        }
        return sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void aDocumentIsSharedAsPdfAndAsImages() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 2);
        final DocumentActivity activity = PageListTest.open(doc);
        list(activity.findViewById(R.id.app_content_container));
        shadowOf(activity).clickMenuItem(R.id.document_share);
        final Intent pdf = shareTo(activity, 1);
        assertEquals(Intent.ACTION_SEND, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // The PDF bytes are parsed with PDFBox, and its page count must match the document's two
        // pages.
        try (PDDocument read = Loader.loadPDF(read(streams(pdf).get(0)))) {
            assertEquals(2, read.getNumberOfPages());
        }

        shadowOf(activity).clickMenuItem(R.id.document_share);
        final Intent images = shareTo(activity, 0);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
        final List<Uri> uris = streams(images);
        assertEquals(2, uris.size());
        for (int i = 0; i < 2; ++i) {
            // Each shared image must equal the document's picture file returned for 513, byte for
            // byte, in page order.
            assertArrayEquals(Files.readAllBytes(doc.getPageArray()[i].getPictureFile(513).toPath()), read(uris.get(i)));
        }
    }

    @Test
    public void aShareWaitsUntilThePageIsProcessed() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        final ScanDocPage page = doc.getPageArray()[0];
        final DocumentActivity activity = PageListTest.open(doc);
        list(activity.findViewById(R.id.app_content_container));
        // A new colour mode: the page must be processed again before it can be sent.
        page.setProcessingMode(3);
        shadowOf(activity).clickMenuItem(R.id.document_share);
        pick(activity, 0, 0);
        // The sleep and the idle give the share every chance to run; no intent yet shows that it
        // is held back while the page is unprocessed.
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Queuing the page for saving runs the processing, and the held share is then sent.
        app().getDocRoot().enqueueSave(page, false);
        final Intent sent = sent();
        // After processing, the page's colour mode is the mode that was set, and the shared file
        // is the newly produced one.
        assertEquals(3, page.getColorMode());
        assertArrayEquals(Files.readAllBytes(page.getPictureFile(513).toPath()), read(streams(sent).get(0)));
    }

    @Test
    public void anAppPickedCatchesUpWithTheOneRankedOverItAndPassesIt() throws Exception {
        final ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Send");
        install(chat);
        // "shares-preferred" maps each flattened component name to a rank. Here the mail app is
        // ranked 2 and the chat app 1, so the mail app comes first in the list.
        final JSONObject ranks = new JSONObject();
        ranks.put(TARGET.flattenToString(), 2);
        ranks.put(chat.flattenToString(), 1);
        app().editPrefs().putString("shares-preferred", ranks.toString()).commit();
        final DocumentActivity activity = PageListTest.open(importPictures(openLibrary(), null, null, 1));
        list(activity.findViewById(R.id.app_content_container));
        shadowOf(activity).clickMenuItem(R.id.document_share);
        // Row 1 on the PDF tab is the chat app, because the higher-ranked mail app holds row 0.
        pick(activity, 1, 1);
        sent(chat);
        final JSONObject after = new JSONObject(app().getPrefs().getString("shares-preferred", null));
        // After one pick the chat app's rank is above the mail app's, so a pick moves an app past
        // the one ranked over it.
        assertTrue(after.getInt(chat.flattenToString()) > after.getInt(TARGET.flattenToString()));
    }

    @Test
    public void twoCheckedPagesAreSharedAsImages() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 3);
        final ScanDocPage[] pages = doc.getPageArray();
        final DocumentActivity activity = PageListTest.open(doc);
        final android.support.v7.widget.RecyclerView rows = list(activity.findViewById(R.id.app_content_container));
        // A long click on the third row starts the selection and checks it; the rows are laid out
        // again before the first row is clicked to add it.
        rows.getChildAt(2).performLongClick();
        layout(rows).getChildAt(0).performClick();
        final ActionMode mode = DocumentListTest.actionMode(activity.getSupportFragmentManager().findFragmentById(R.id.app_content_container));
        DocumentListTest.pick(mode, R.id.checked_pages_share);
        final List<Uri> uris = streams(shareTo(activity, 0));
        assertEquals(2, uris.size());
        // The shared order follows page order, not click order: page 1 comes before page 3 even
        // though page 3 was checked first.
        assertArrayEquals(Files.readAllBytes(pages[0].getPictureFile(513).toPath()), read(uris.get(0)));
        assertArrayEquals(Files.readAllBytes(pages[2].getPictureFile(513).toPath()), read(uris.get(1)));
    }
}
