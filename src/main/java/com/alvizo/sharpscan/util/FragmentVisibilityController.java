/*
 * Keeps a fragment present or absent to follow a wanted visibility, asking a host to find, create
 * or remove it and for the container view to show or hide. start and stop bracket when
 * setUserVisible applies changes, and load adopts a fragment that already exists. A missing
 * container view or a failed creation sets unusable, which is never cleared, so updateVisibility
 * does nothing from then on.
 */
package com.alvizo.sharpscan.util;

import android.support.v4.app.Fragment;
import android.view.View;

public class FragmentVisibilityController<F extends Fragment> {
    private final FragmentHost<F> host;

    private boolean active;
    private boolean visible;
    private boolean unusable;
    private F fragment;

    public FragmentVisibilityController(FragmentHost<F> host) {
        this.host = host;
    }

    public void start() {
        active = true;
    }

    public void load() {
        if (active) {
            fragment = host.findFragment();
            // Overwrites the wanted visibility with whether a fragment was found.
            visible = fragment != null;
        }
    }

    public void stop() {
        active = false;
    }

    public void onDestroy() {

    }

    public void setUserVisible(boolean visible) {
        this.visible = visible;
        // While stopped, the value is only stored, and a later updateVisibility call applies it.
        if (active) {
            updateVisibility();
        }
    }

    public void updateVisibility() {
        if (unusable)
            return;

        // True only when wish and state disagree: visible with no fragment means create, and
        // hidden with a fragment means remove.
        if (visible == (fragment == null)) {
            final View fragmentView = host.getFragmentView();
            if (fragmentView == null) {
                unusable = true;
                return;
            }

            if (visible) {
                fragment = host.createFragment();
                if (fragment == null) {
                    unusable = true;
                    fragmentView.setVisibility(View.GONE);
                    return;
                }
                fragmentView.setVisibility(View.VISIBLE);
            } else {
                if (fragment != null) {
                    host.removeFragment(fragment);
                    fragment = null;
                }
                fragmentView.setVisibility(View.GONE);
            }
        }
    }

    public interface FragmentHost<F extends Fragment> {
        F findFragment();

        F createFragment();

        void removeFragment(F fragment);

        View getFragmentView();
    }
}
