package com.alvizo.sharpscan;

import android.app.Activity;
import android.content.Intent;

/**
 * Implementations decide whether addResultListener calls back at once, as NullActivityHandler does
 * with result 0.
 */
public interface ActivityHandler {
	/*
	 * Return true if result for the Activity was handled
	 */
	boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);

	/*
	 * Adds a listener for the Activity result event
	 */
	void addResultListener(ResultListener listener);

	/*
	 * Removes the listener for the Activity result event
	 */
	void removeResultListener(ResultListener listener);

	/*
	 * Attach the handler to the Activity
	 */
	void attach(Activity activity);

	/*
	 * Starts the purchase that removes the ads; its result comes back through onActivityResult
	 */
	void startRemoveAds(Activity activity);
}
