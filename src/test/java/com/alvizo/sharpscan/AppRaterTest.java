/*
 * Drives the rating prompt that leads the document list, both through the list's rows and through
 * the answer methods on app().startupHelper. Each test makes the install look old and adds three
 * documents, then restarts so a new app object decides at start whether to prompt. level() reads
 * the state the rater reports: the tests expect 1 for the enjoy question, 3 after a no to it, and
 * 0 once no prompt should show. Restarts check which states outlive the process.
 */
package com.alvizo.sharpscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocRoot;
import com.alvizo.sharpscan.ui.DocRootActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AppRaterTest extends AppTestBase {
    /**
     * Milliseconds in a day, worked in long: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * This is the package manager's own mutable record, so later reads of package info see the
     * install time and version code the tests change.
     */
    private static PackageInfo packageInfo() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Three documents made four days after install, then the app starts again. */
    private static void threeDocumentsAfterThreeDays() throws Exception {
        // Moving lastUpdateTime back makes the install look older than it is.
        packageInfo().lastUpdateTime = System.currentTimeMillis() - 4 * DAY;
        final ScanDocRoot root = openLibrary();
        for (int i = 0; i < 3; ++i) {
            importPictures(root, null, null, 1);
        }
        // The restart makes a new app object read the documents and the install age at its start.
        restartApp();
    }

    /**
     * The listener must be called with the current level while it is being added; if it is not, -1
     * comes back.
     */
    private static int level() {
        final int[] level = {-1};
        app().startupHelper.addListener(l -> level[0] = l);
        return level[0];
    }

    /** The document list as it starts, with its prompt row. */
    private static RecyclerView startList() throws Exception {
        // setup() takes the activity to resumed, and list() then waits until it has rows.
        return list(Robolectric.buildActivity(DocRootActivity.class).setup().get().findViewById(R.id.app_content_container));
    }

    private static String prompt(RecyclerView list) {
        // The list is laid out again so that rows rebuilt after an answer are attached as
        // children.
        list.layout(0, 0, 480, 800);
        final TextView message = list.getChildAt(0).findViewById(android.R.id.message);
        // Gives null when the first row has no message view, that is, when no prompt row leads the
        // list.
        return message == null ? null : message.getText().toString();
    }

    private static void answer(RecyclerView list, int button) {
        list.getChildAt(0).findViewById(button).performClick();
        // A click posts its work to the main looper, and idle runs it before the test reads the
        // outcome.
        idle();
    }

    @Test
    public void enjoyedLeadsToTheStoreAndThePromptGoes() throws Exception {
        threeDocumentsAfterThreeDays();
        final RecyclerView list = startList();
        assertEquals("Do you enjoy SharpScan?", prompt(list));
        // button1 is the positive answer to each question and button2 the negative one.
        answer(list, android.R.id.button1);
        assertEquals("Would you rate us in the store?", prompt(list));
        answer(list, android.R.id.button1);
        final Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.alvizo.sharpscan.app.pro", store.getDataString());
        // Once the store opens the prompt is gone, and the list holds only the three documents.
        assertEquals(0, level());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void notEnjoyedAsksForSupportEvenAfterARestart() throws Exception {
        threeDocumentsAfterThreeDays();
        final RecyclerView list = startList();
        answer(list, android.R.id.button2);
        assertEquals("Would you tell us what to improve?", prompt(list));
        // The restart checks that the support request survives a new process and is not held only
        // in memory.
        restartApp();
        openLibrary();
        assertEquals(3, level());
        // At level 3, onEnjoyYes acts as yes to the support request and starts a mail.
        app().startupHelper.onEnjoyYes();
        idle();
        final Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("mailto:support@sharpscan.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("API 35"));
    }

    @Test
    public void aClosedListNoLongerFollowsThePrompt() throws Exception {
        threeDocumentsAfterThreeDays();
        final ActivityController<DocRootActivity> screen = Robolectric.buildActivity(DocRootActivity.class).setup();
        final boolean[] changed = {false};
        // The observer records any change notice the adapter sends.
        list(screen.get().findViewById(R.id.app_content_container)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        changed[0] = true;
                    }

                    @Override
                    public void onItemRangeChanged(int positionStart, int itemCount) {
                        changed[0] = true;
                    }
                });
        // The screen is destroyed before the answer, so no change notice may reach its adapter
        // afterwards.
        screen.pause().stop().destroy();
        app().startupHelper.onEnjoyYes();
        idle();
        assertFalse(changed[0]);
    }

    @Test
    public void noToRatingHidesThePromptForGood() throws Exception {
        threeDocumentsAfterThreeDays();
        openLibrary();
        app().startupHelper.onEnjoyYes();
        // A yes to enjoying followed by a no to rating closes the prompt, and it stays closed
        // after a restart.
        app().startupHelper.onAnswerNo();
        idle();
        assertEquals(0, level());
        restartApp();
        openLibrary();
        assertEquals(0, level());
    }

    @Test
    public void aNewVersionAsksAgainAfterARating() throws Exception {
        threeDocumentsAfterThreeDays();
        openLibrary();
        app().startupHelper.onEnjoyYes();
        // The first yes answers the enjoy question and the second agrees to rate.
        app().startupHelper.onEnjoyYes();
        idle();
        assertEquals(0, level());
        restartApp();
        openLibrary();
        assertEquals(0, level());

        // A higher version code makes the next start ask again, beginning at the first question.
        packageInfo().versionCode = 2;
        restartApp();
        openLibrary();
        assertEquals(1, level());
    }

    @Test
    public void aQuestionAskedAgainCountsItsStartsFromThen() throws Exception {
        threeDocumentsAfterThreeDays();
        openLibrary();
        final AppRater rater = app().startupHelper;
        assertEquals(1, level());
        // Calling onAppStart directly counts as a start without a restart.
        for (int i = 0; i < 3; ++i) {
            rater.onAppStart();
        }
        idle();
        // Three starts without an answer put the question off.
        assertEquals(0, level());
        // Moving the recorded state time three days back makes the deferred question due again.
        app().editPrefs().putLong("app-rater-state-time", System.currentTimeMillis() - 3 * DAY).commit();
        for (int i = 0; i < 3; ++i) {
            rater.onAppStart();
        }
        idle();
        assertEquals(1, level());
        rater.onAppStart();
        idle();
        // After the question comes back, one more start must not put it off again: its count of
        // starts begins when it was asked again.
        assertEquals(1, level());
    }
}
