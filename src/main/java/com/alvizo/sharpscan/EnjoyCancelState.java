/*
 * Cool-down state after the enjoy prompt is dismissed: it publishes level 0, and on an app start
 * at least 3 starts and 2 days after entry it returns to ENJOY.
 */
package com.alvizo.sharpscan;

class EnjoyCancelState extends AppRater.RaterState {
	final AppRater appRater;
	EnjoyCancelState(AppRater appRater, AppRater.State ownState) {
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
			if (isCountReached(3) && isTimeReached(2)) {
				transitionTo(AppRater.State.ENJOY);
			}
		}
	}
}
