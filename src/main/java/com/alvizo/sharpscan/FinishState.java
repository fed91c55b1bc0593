package com.alvizo.sharpscan;

import android.util.Log;

class FinishState extends AppRater.RaterState {
	final AppRater appRater;
	FinishState(AppRater appRater, AppRater.State ownState) {
		appRater.super(ownState);
		this.appRater = appRater;
	}

	@Override
	public void onExit() {
		// Doesn't call super, so the state is not saved
		Log.d(appRater.tag, "AppRater goes to FINISH state");
		// Leaving this state resets the level to 0.
		appRater.setLevel(0);
	}

	/**
	 * FINISH reacts to no event.
	 */
	@Override
	public void onEnter() {
		// Do nothing
	}
}
