/*
 * Reached after the user rates the app or contacts support; it publishes level 0 and returns to
 * INSTALLED when "new version" arrives.
 */
package com.alvizo.sharpscan;

class NewVersionState extends AppRater.RaterState {
	final AppRater appRater;
	NewVersionState(AppRater appRater, AppRater.State ownState) {
		appRater.super(ownState);
		this.appRater = appRater;
	}
	@Override
	public void onExit() {
		super.onExit();
		appRater.setLevel(0);
	}

	@Override
	public void onEnter() {
		if (getEvent().equals("new version")) {
			transitionTo(AppRater.State.INSTALLED);
		}
	}
}
