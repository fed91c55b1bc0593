/*
 * An ActivityHandler that does nothing: it handles no activity result, starts no purchase, and
 * answers each new listener at once with result code 0.
 */
package com.alvizo.sharpscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class NullActivityHandler implements ActivityHandler {
    NullActivityHandler(Context context) {

    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        return false;
    }

    @Override
    public void addResultListener(ResultListener listener) {
        // The listener is called before this method returns and is not kept, so removing it later
        // has nothing to undo.
        listener.onResult(0);
    }

    @Override
    public void removeResultListener(ResultListener listener) {

    }

    @Override
    public void attach(Activity activity) {

    }

    /**
     * There is no purchase here: the result stays 0 (unpaid).
     */
    @Override
    public void startRemoveAds(Activity activity) {

    }

    public ActivityHandler asHandler() {
        return this;
    }

    public void setActivityHandler(final ActivityHandler handler) {

    }
}
