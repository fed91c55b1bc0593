/*
 * Offers support at level 3: "enjoy yes" opens the support email and moves to NEW_VERSION, while
 * "answer no" publishes level 0 at once and moves to SUPPORT_NO.
 */
package com.alvizo.sharpscan;

class SupportState extends AppRater.RaterState {
	final AppRater appRater;
	SupportState(AppRater appRater, AppRater.State ownState) {
		appRater.super(ownState);
		this.appRater = appRater;
	}

	@Override
	public void onExit() {
		super.onExit();
		appRater.setLevel(3);
	}

	@Override
	public void onEnter() {
		if (getEvent().equals("answer no")) {
			appRater.setLevel(0);
			transitionTo(AppRater.State.SUPPORT_NO);
		} else if (getEvent().equals("enjoy yes")) {
			appRater.openSupportPage();
			transitionTo(AppRater.State.NEW_VERSION);
		}
	}
}
