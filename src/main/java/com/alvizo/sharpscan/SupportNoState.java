/*
 * Publishes level 0 after support is declined, and on an app start at least 5 starts and 7 days
 * after entry goes back to ENJOY.
 */
package com.alvizo.sharpscan;

class SupportNoState extends AppRater.RaterState {
	final AppRater appRater;
	SupportNoState(AppRater appRater, AppRater.State ownState) {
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
		if (getEvent().equals("start application")) {
			if (isCountReached(5) && isTimeReached(7)) {
				transitionTo(AppRater.State.ENJOY);
			}
		}
	}
}
