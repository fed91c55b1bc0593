/*
 * Waits for "documents created" and moves to ENJOY only if more than 3 days have passed since
 * install; otherwise it stays.
 */
package com.alvizo.sharpscan;

class InstalledState extends AppRater.RaterState {
	final AppRater appRater;
	InstalledState(AppRater appRater, AppRater.State ownState) {
		appRater.super(ownState);
		this.appRater = appRater;
	}

	@Override
	public void onEnter() {
		if (getEvent().equals("documents created")) {
			if (isDaysElapsed(3, appRater.appRef.get().getInstallTime())) {
				transitionTo(AppRater.State.ENJOY);
			}
		}
	}
}
