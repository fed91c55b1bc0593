/*
 * Asks whether the user enjoys the app, at level 1. "enjoy yes" leads to RATE_US, "answer no"
 * leads to SUPPORT, and "enjoy canceled" leads to ENJOY_CANCEL. Three app starts without an answer
 * also lead to ENJOY_CANCEL.
 */
package com.alvizo.sharpscan;

class EnjoyState extends AppRater.RaterState {
	final AppRater appRater;
	EnjoyState(AppRater appRater, AppRater.State ownState) {
		appRater.super(ownState);
		this.appRater = appRater;
	}

	@Override
	public void onExit() {
		super.onExit();
		appRater.setLevel(1);
	}

	@Override
	public void onEnter() {
		if (getEvent().equals("enjoy canceled")) {
			transitionTo(AppRater.State.ENJOY_CANCEL);
		} else if (getEvent().equals("answer no")) {
			transitionTo(AppRater.State.SUPPORT);
		} else if (getEvent().equals("enjoy yes")) {
			transitionTo(AppRater.State.RATE_US);
		}

		if (getEvent().equals("start application")) {
			if (isCountReached(3)) {
				transitionTo(AppRater.State.ENJOY_CANCEL);
			}
		}
	}
}
