/*
 * Restores the saved state named by an "init:NAME" event and sets restored so that state keeps its
 * counters. An unknown name is logged and ignored. An empty name, INIT itself or any other event
 * leads to INSTALLED.
 */
package com.alvizo.sharpscan;

import android.util.Log;

class InitState extends AppRater.RaterState {
	final AppRater appRater;
	InitState(AppRater appRater, AppRater.State ownState) {
		appRater.super(ownState);
		this.appRater = appRater;
	}

	@Override
	public void onEnter() {
		final String state = AppRater.stripPrefix(getEvent(), "init:");
		if (!state.isEmpty() && !state.equals(getOwnState().name())) {
			try {
				AppRater.State s = AppRater.State.valueOf(state);
				appRater.restored = true;
				transitionTo(s);
			} catch (IllegalArgumentException e) {
				Log.w(appRater.tag, String.format("Init state %s not found", state), e);
			}
		} else {
			transitionTo(AppRater.State.INSTALLED);
		}
	}

	@Override
	public void onExit() {
		// Do nothing
	}
}
