/*
 * Drives the app's activities under Robolectric to check how the screens connect: home to the
 * document list, the menu to settings, the help and about entries, the album picker that imports
 * pictures, and the document menu. Each test builds activities through Robolectric controllers,
 * then takes the next started intent from an activity's or the application's shadow queue. Each
 * read removes one intent, so intents are consumed in the order they were started. Work posted to
 * the main looper is drained with idle(), or polled with waitFor() when it finishes later, before
 * anything is asserted.
 */
package com.alvizo.sharpscan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import com.alvizo.sharpscan.AppTestBase;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocRoot;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.widget.preference.NumberPickerPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class ScreensTest extends AppTestBase {

    /**
     * Reads the application's queue rather than one activity's, so it also sees intents started
     * from a settings fragment; each call removes one intent.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * setup() runs the activity through create, start and resume, so the preference fragment is
     * attached at android.R.id.content before it is looked up; the intent carries the same
     * preferences name the app itself uses.
     */
    private static PreferenceFragmentCompat settings() {
        final AppPreferenceActivity activity = Robolectric.buildActivity(AppPreferenceActivity.class,
                AppPreferenceActivity.createIntent(app(), app().getPrefsName())).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Calls the preference's click listener directly, so no list rows need to be laid out; a
     * missing key or a preference without a listener throws a NullPointerException. idle() then
     * lets the posted dialog commits and activity starts run.
     */
    private static void click(PreferenceFragmentCompat settings, String key) {
        final Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    @Test
    public void theAppStartsAtHomeAndLandsOnTheDocumentList() throws Exception {
        final Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first start shows the splash for a while.
        assertEquals("SharpScan", ((TextView) shadowOf(home).getContentView()).getText().toString());
        // Moves the main looper's clock 5 seconds ahead so the delayed hand-off to the list runs;
        // the test therefore needs the splash delay to be no longer than that.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        final Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(DocRootActivity.class.getName(), list.getComponent().getClassName());
        // Home finishes itself once it has started the list.
        assertTrue(home.isFinishing());
        final DocRootActivity docRoot = Robolectric.buildActivity(DocRootActivity.class, list).setup().get();
        // The empty-list text is added after setup returns, so the test polls for the view before
        // reading it.
        waitFor(() -> ((TextView) docRoot.findViewById(android.R.id.text1)) != null);
        assertTrue(((TextView) docRoot.findViewById(android.R.id.text1)).getText().toString().startsWith("No documents yet."));
        // A later start goes straight to the list.
        final Activity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A new home instance starts the list at once, without the looper advancing, so the first
        // start must be recorded in state that outlives the activity.
        assertEquals(DocRootActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMenuOpensTheSettings() throws Exception {
        final DocRootActivity activity = Robolectric.buildActivity(DocRootActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        // The extra under "PREFERENCES_NAME" is the same name settings() passes to createIntent,
        // so both routes open the same preferences file.
        assertEquals(app().getPrefsName(), settings.getStringExtra("PREFERENCES_NAME"));
        // The screen has a bar with its title and an Up that goes back.
        final AppPreferenceActivity screen = Robolectric.buildActivity(AppPreferenceActivity.class, settings).setup().get();
        assertEquals(activity.getString(R.string.action_settings), screen.getSupportActionBar().getTitle().toString());
        // DISPLAY_HOME_AS_UP is one bit of the display options mask, so it is tested with a
        // bitwise AND.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // android.R.id.home is the menu id the action bar reports for the Up button.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void helpOpensTheFaqTheSupportMailAndTheStore() throws Exception {
        final PreferenceFragmentCompat settings = settings();
        click(settings, "Prefs.Help.FAQ");
        final Intent faq = next();
        assertEquals(WebViewActivity.class.getName(), faq.getComponent().getClassName());
        // The page address travels as the intent's data; the web activity then loads that same
        // address into its WebView.
        assertEquals("https://sharpscan.example/faq", faq.getDataString());
        final WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, faq).setup().get();
        assertEquals("https://sharpscan.example/faq", shadowOf((android.webkit.WebView) web.findViewById(R.id.app_web_view)).getLastLoadedUrl());

        click(settings, "Prefs.Help.Support");
        final Intent mail = next();
        // The support intent is addressed as a mailto data URI, with a fixed subject and a body
        // that includes the device model.
        assertEquals("mailto:support@sharpscan.example", mail.getDataString());
        assertEquals("SharpScan support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(android.os.Build.MODEL));

        click(settings, "Prefs.Help.Rate_Us");
        // The store link is built from the package id of the pro build.
        assertEquals("market://details?id=com.alvizo.sharpscan.app.pro", next().getDataString());
    }

    @Test
    public void aboutShowsTheVersionAndNoAdsAreSold() throws Exception {
        final PreferenceFragmentCompat settings = settings();
        // The billing stand-in answers unpaid: the ads entry is gone.
        assertNull(settings.findPreference("Prefs.Category.Ads"));
        click(settings, "Prefs.Help.About");
        // The about dialog is found by its "about" tag; the idle() inside click() has already
        // committed the transaction.
        final DialogFragment about = (DialogFragment) settings.getActivity().getSupportFragmentManager().findFragmentByTag("about");
        final TextView message = about.getDialog().findViewById(android.R.id.message);
        // The message carries the version name followed by the version code in brackets.
        assertTrue(message.getText().toString().contains("Version 1.0 (1)"));
        assertNotNull(((android.widget.ImageView) about.getDialog().findViewById(android.R.id.icon)).getDrawable());
    }

    @Test
    public void aNumberSettingShowsItsValueInItsSummary() {
        // A preference built from an empty attribute set has no summary until one is set.
        final NumberPickerPreference pages = new NumberPickerPreference(app(), Robolectric.buildAttributeSet().build());
        assertNull(pages.getSummary());
        // A summary holding %d is used as a format for the current value, which starts at 0, so
        // "%d pages" reads "0 pages".
        pages.setSummary("%d pages");
        assertEquals("0 pages", pages.getSummary().toString());
    }

    /** Asks for the storage permission, grants it, and hands back two pictures from the picker. */
    private static void pickTwoPictures(BaseActivity activity) throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        // With the permission granted first, the pick goes straight to the chooser instead of
        // asking for permission.
        shadow.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.pickImagesWithTitle(R.string.title_select_picture, true);
        // The picker is wrapped in a chooser intent started for a result; the same intent object
        // is needed to deliver the result.
        final Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent picked = new Intent();
        // The clip holds the same picture twice, as one initial item plus one added item, so two
        // pages are expected; the same URI twice is not merged.
        final ClipData clip = ClipData.newRawUri("", pictureUri());
        clip.addItem(new ClipData.Item(pictureUri()));
        picked.setClipData(clip);
        // receiveResult routes the result to the activity's onActivityResult through the request
        // that started the chooser.
        shadow.receiveResult(chooser, Activity.RESULT_OK, picked);
        idle();
    }

    @Test
    public void picturesFromTheAlbumMakeANewDocumentThatOpens() throws Exception {
        // openLibrary gives the document root that the list activity imports into.
        final ScanDocRoot root = openLibrary();
        final ActivityController<DocRootActivity> controller = Robolectric.buildActivity(DocRootActivity.class).setup();
        pickTwoPictures(controller.get());
        // Both pictures go into a single new document rather than one document each.
        assertEquals(1, root.getDocCount());
        final ScanDocument doc = root.getDocs().get(0);
        // The document is opened only after the import finishes; peek does not consume the intent,
        // so the next line can still take it.
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        final Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        // The opened document is named by its UUID, wrapped in a ParcelUuid under
        // "scan_doc_list_uuid".
        assertEquals(new ParcelUuid(doc.getUuid()), opened.getParcelableExtra("scan_doc_list_uuid"));
        assertEquals(2, doc.getPageArray().length);
    }

    @Test
    public void picturesFromTheAlbumGoIntoTheOpenDocument() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        final ActivityController<DocumentActivity> controller = Robolectric.buildActivity(DocumentActivity.class,
                DocumentActivity.newIntent(app(), doc, null)).setup();
        pickTwoPictures(controller.get());
        // The one existing page plus the two picked ones give 3, so pictures are appended to the
        // open document.
        assertEquals(3, doc.getPageArray().length);
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertEquals(DocumentActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedStoragePermissionHidesTheAlbum() throws Exception {
        final DocRootActivity activity = Robolectric.buildActivity(DocRootActivity.class).setup().get();
        assertTrue(activity.hasStoragePermission());
        activity.pickImagesWithTitle(R.string.title_select_picture, true);
        // Without a grant, the pick asks for the storage permission, which Robolectric records as
        // an activity started for a result; its request code is the one answered below.
        final int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // hasStoragePermission reports true before any answer; a denial for that request code
        // turns it false.
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // No picker opens, and the album entry goes.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(!activity.hasStoragePermission());
    }

    @Test
    public void theDocumentMenuOpensPropertiesAndShare() throws Exception {
        final ScanDocument doc = importPictures(openLibrary(), null, null, 1);
        final DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, DocumentActivity.newIntent(app(), doc, null)).setup().get();
        // The menu items show dialogs tagged "props" and "share"; idle() lets each transaction
        // commit before the lookup.
        shadowOf(activity).clickMenuItem(R.id.document_props);
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("props"));
        shadowOf(activity).clickMenuItem(R.id.document_share);
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("share"));
        // A tap on the title opens the properties too.
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("props")).dismiss();
        idle();
        activity.findViewById(R.id.app_toolbar).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("props"));
    }
}
