/*
 * Asks for a rating at level 2: "enjoy yes" opens the store page and moves to NEW_VERSION, while
 * "answer no" moves to RATE_US_NO.
 */
package com.alvizo.sharpscan;

class RateUsState extends AppRater.RaterState {
	final AppRater appRater;
	RateUsState(AppRater appRater, AppRater.State ownState) {
		appRater.super(ownState);
		this.appRater = appRater;
	}

	@Override
	public void onExit() {
		super.onExit();
		appRater.setLevel(2);
	}

	@Override
	public void onEnter() {
		if (getEvent().equals("answer no")) {
			transitionTo(AppRater.State.RATE_US_NO);
		} else if (getEvent().equals("enjoy yes")) {
			appRater.openRateUs();
			transitionTo(AppRater.State.NEW_VERSION);
		}
	}
}
