/*
 * Imports any pictures named in the system property, then starts HomeActivity and lets main-looper
 * time pass until it starts its next screen. That next screen is built from the started intent and
 * given a moment for background loading. Its window is then measured and laid out at 480 by 800,
 * its texts are printed, and it is drawn into a bitmap written as PNG.
 */
package com.alvizo.sharpscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.doc.ScanDocRoot;
import com.alvizo.sharpscan.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.UUID;

/**
 * Starts the app as its host does, at HomeActivity, follows it to the document list, prints what
 * that screen shows and draws it to target/start/doc_root.png. Run it with the README's start
 * command; the test command leaves it out. With -Dpictures=a.jpg,b.jpg those pictures are first
 * imported into a document (behind the licence, as tests begin).
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        final String pictures = System.getProperty("pictures");
        if (pictures != null) {
            // Names are split on commas without trimming; each is made absolute so that a path
            // relative to the working directory still resolves.
            final String[] files = pictures.split(",");
            final Uri[] uris = new Uri[files.length];
            for (int i = 0; i < files.length; ++i) {
                uris[i] = Uri.fromFile(new File(files[i]).getAbsoluteFile());
            }
            final ScanDocRoot root = openLibrary();
            final UUID[] pages = root.saveImages(app(), uris, false, System.currentTimeMillis(), null, null, null, false);
            // One import makes one document, so waiting on the first page's document waits on
            // every picture.
            waitForProcessed(((ScanDocPage) root.findNestedByUuid(pages[0])).getDocument());
        }
        final Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Five seconds of main-looper time let HomeActivity's posted or delayed start of the next
        // screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        final Intent next = shadowOf(home).getNextStartedActivity();
        // The screen is built from the intent's class and with the intent itself, so it receives
        // its extras.
        final Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        // Half a second of real time lets background loading finish, and idle then delivers its
        // results.
        Thread.sleep(500);
        idle();

        final View window = activity.getWindow().getDecorView();
        // Nothing lays out the decor view in a test, so it is measured and laid out by hand before
        // printing and drawing.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        System.out.println("Screen: " + screen.getSimpleName() + ", title: " + activity.getTitle());
        print(activity.findViewById(R.id.app_content_container));

        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        final File png = new File("target/start/doc_root.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + png.getAbsolutePath());
    }

    /** Prints the texts shown, a list's rows one per line. */
    private static void print(View view) {
        // Only visible, non-empty texts print, and a hidden group skips its whole subtree.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup && view.getVisibility() == View.VISIBLE) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                // Inside a list each child is a row, so a numbered row label is printed before
                // that row's texts.
                if (view instanceof RecyclerView) {
                    System.out.println(" row " + (i + 1) + ":");
                }
                print(group.getChildAt(i));
            }
        }
    }
}
