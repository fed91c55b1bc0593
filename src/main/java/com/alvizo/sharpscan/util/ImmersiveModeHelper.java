/*
 * Switches an activity between a normal look and an immersive full-screen look by hiding or
 * showing its action bar and setting system UI flags on the first child of the content frame.
 * Entering hides the action bar at once and applies the hiding flags after 250 ms. Leaving sets
 * layout-only flags at once and shows the action bar after 250 ms. Each switch cancels the
 * opposite switch's pending step, so the latest direction wins.
 */
package com.alvizo.sharpscan.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

public class ImmersiveModeHelper {
    private final Activity activity;
    private boolean immersive;
    private View contentView;

    /**
     * Built with no looper argument, so it posts to the thread that constructs the helper, and
     * both runnables run there.
     */
    private final Handler handler = new Handler();

    public ImmersiveModeHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Call after the activity's layout is set; until then contentView is null and no system UI
     * flags are applied, though the action bar still changes.
     */
    public void findContentView() {
        final ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        if (contentView != null) {
            this.contentView = contentView.getChildAt(0);
        } else {
            this.contentView = null;
        }
    }

    public boolean isImmersive() {
        return immersive;
    }

    public boolean setImmersiveIfChanged(boolean immersive) {
        if (this.immersive != immersive) {
            setImmersive(immersive);
            return true;
        }
        return false;
    }

    public void toggleImmersive() {
        setImmersive(!isImmersive());
    }

    private void setActionBarHidden(boolean hidden) {
        // AppCompat activities expose their bar through getSupportActionBar and others through the
        // framework bar; a missing bar is skipped.
        if (activity instanceof AppCompatActivity) {
            final android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                if (hidden) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        } else {
            final android.app.ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                if (hidden) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        }
    }

    /**
     * Runs even when the value is unchanged, unlike setImmersiveIfChanged. Example: true and then
     * false within 250 ms removes the pending hide step, so the hiding flags never apply and the
     * action bar reappears 250 ms after the second call.
     */
    public void setImmersive(boolean immersive) {
        this.immersive = immersive;
        if (this.immersive) {
            setActionBarHidden(true);
            handler.removeCallbacks(showRunnable);
            handler.postDelayed(hideRunnable, 250);
        } else {
            // Keeps the two layout flags but drops the hiding ones, so content stays laid out as
            // if the bars were absent while the bars show again.
            if (contentView != null) {
                contentView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(showRunnable, 250);
        }
        onImmersiveChanged(this.immersive);
    }

    /**
     * Hook for subclasses, called after every setImmersive call with the new value.
     */
    protected void onImmersiveChanged(boolean immersive) {}

    private final Runnable hideRunnable = new Runnable() {
        @SuppressLint("InlinedApi") // There is just new flags
        @Override
        public void run() {
            if (contentView != null) {
                contentView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    };

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            setActionBarHidden(false);
        }
    };
}
