/*
 * Publishes level 0 after the rating request is declined, and on an app start at least 5 starts
 * and 7 days after entry asks again through RATE_US.
 */
package com.alvizo.sharpscan;

class RateUsNoState extends AppRater.RaterState {
	final AppRater appRater;
	RateUsNoState(AppRater appRater, AppRater.State ownState) {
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
				transitionTo(AppRater.State.RATE_US);
			}
		}
	}
}
