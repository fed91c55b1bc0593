/*
 * Routes the launcher to the document list, showing a splash layout for 5000 ms only on the first
 * launch in this process.
 */
package com.alvizo.sharpscan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.alvizo.sharpscan.app.pro.R;

public class HomeActivity extends AppCompatActivity {

    /**
     * Static, so it stays false across activity recreation and relaunches until the process
     * restarts.
     */
    private static boolean firstLaunch = true;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (firstLaunch) {
            firstLaunch = false;
            setContentView(R.layout.activity_home);
            //Show splash screen with delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchDocRoot(false);
                }
            }, 5000);
        } else {
            // Works fast. No splash screen needed
            launchDocRoot(true);
        }
    }

    private void launchDocRoot(boolean nohistory) {
        final Intent intent = new Intent(getApplicationContext(), DocRootActivity.class);
        // Later launches reorder an existing list activity to the front instead of stacking a new
        // one.
        if (nohistory) intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        // Finished, so Back never returns to the splash.
        finish();
    }
}
