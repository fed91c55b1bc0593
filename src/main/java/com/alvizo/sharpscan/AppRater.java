/*
 * Drives prompts that ask the user whether they enjoy the app, then ask them to rate it or contact
 * support, using a state machine whose progress is saved. Public calls such as onAppStart,
 * onDocumentsCount, onEnjoyYes and onAnswerNo become string events, which postEvent hands to the
 * StateMachine. The RaterState subclasses react to each event in onEnter and move between State
 * values. Their onExit overrides publish a prompt level to LevelListener instances through
 * setLevel. SharedPreferences keep the current state, its entry start count and time, the app
 * start count and the last version code. The init event from initialize must reach the machine
 * first, because while in INIT any other event is treated as a fresh install.
 */
package com.alvizo.sharpscan;

import android.content.SharedPreferences;
import android.os.Handler;

import com.alvizo.sharpscan.ui.AppPreferenceActivity;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.util.fsm.MachineState;
import com.alvizo.sharpscan.util.fsm.StateMachine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This class discusses the question of rating application by users or providing alternatives like vote application or get support from developers.
 */
public class AppRater {
	/**
	 * Log tag shared by the state classes.
	 */
	public final String tag = "SharpScan";
	enum State {
		INIT,
		INSTALLED,
		ENJOY,
		ENJOY_CANCEL,
		RATE_US,
		RATE_US_NO,
		SUPPORT,
		SUPPORT_NO,
		NEW_VERSION,
		FINISH,
	}

	/**
	 * All ten states are inner RaterState instances bound to this rater, so they share its
	 * counters, its restored flag and its preferences.
	 */
	private final StateMachine<State, String> stateMachine = new StateMachine<>(
			new InitState(this, State.INIT),
			new InstalledState(this, State.INSTALLED),
			new EnjoyState(this, State.ENJOY),
			new EnjoyCancelState(this, State.ENJOY_CANCEL),
			new RateUsState(this, State.RATE_US),
			new RateUsNoState(this, State.RATE_US_NO),
			new SupportState(this, State.SUPPORT),
			new SupportNoState(this, State.SUPPORT_NO),
			new NewVersionState(this, State.NEW_VERSION),
			new FinishState(this, State.FINISH)
	);

	/**
	 * Listener of remark level
	 */
	public interface LevelListener {
		void onLevelChanged(int level);
	}

	private int level = 0;
	private final ArrayList<LevelListener> listeners = new ArrayList<>();
	/**
	 * Running count of app starts kept by onAppStart; each state's entry count is measured against
	 * it.
	 */
	private long startCount;
	/**
	 * Held in memory only, so "documents created" is posted at most once per AppRater instance.
	 */
	private boolean documentsReported;
	/**
	 * Built with the constructing thread's Looper, so an AppRater must be created on a thread that
	 * has one.
	 */
	private final Handler handler = new Handler();
	final WeakReference<SharpScanApp> appRef;

	public AppRater(SharpScanApp scanApp) {
		appRef = new WeakReference<>(scanApp);
	}

	/**
	 * Returns the text after prefix, or "" if it is absent: "init:ENJOY" gives "ENJOY", and "start
	 * application" gives "".
	 */
	static String stripPrefix(String event, String prefix) {
		if (event.startsWith(prefix)) {
			return event.substring(prefix.length());
		}
		return "";
	}

	/**
	 * The new listener is called at once with the current level, so it does not wait for the next
	 * change.
	 */
	public synchronized void addListener(LevelListener listener) {
		listeners.add(listener);
		listener.onLevelChanged(level);
	}

	public synchronized void removeListener(LevelListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners(int level) {
		for (LevelListener listener : listeners) {
			listener.onLevelChanged(level);
		}
	}

	/**
	 * Every public trigger funnels its event string here, and handleEvent is invoked through
	 * Utils.postOrRun with this handler.
	 */
	private void postEvent(final String event) {
		Utils.postOrRun(handler, new Runnable() {
			@Override
			public void run() {
				stateMachine.handleEvent(event);
			}
		});
	}

	class RaterState extends MachineState<State, String> {
		public RaterState(State ownState) {
			super(ownState);
		}

		/**
		 * Fired on the state just entered: stores it. Counters restart unless this state was just
		 * restored, and the flag is cleared after one entry. The counters are read again on entry.
		 */
		@Override
		public void onExit() {
			super.onExit();
			saveState(getOwnState(), !restored);
			restored = false;
			countersLoaded = false;
		}

		// State counters

		private long stateTime;
		private long stateCount;
		private boolean countersLoaded;

		/**
		 * Read once per entry. A value of -1 marks a missing key, which is filled with the current
		 * startCount or the current time and written back.
		 */
		private void loadCounters() {
			if (!this.countersLoaded) {
				SharedPreferences prefs = appRef.get().getPrefs();
				this.stateCount = prefs.getLong(PREF_APP_RATER_STATE_COUNT, -1);
				this.stateTime = prefs.getLong(PREF_APP_RATER_STATE_TIME, -1);
				if (this.stateCount == -1 || this.stateTime == -1) {
					SharedPreferences.Editor editor = prefs.edit();
					if (this.stateCount == -1) {
						this.stateCount = startCount;
						editor.putLong(PREF_APP_RATER_STATE_COUNT, this.stateCount);
					}
					if (this.stateTime == -1) {
						this.stateTime = System.currentTimeMillis();
						editor.putLong(PREF_APP_RATER_STATE_TIME, this.stateTime);
					}
					editor.apply();
				}
				this.countersLoaded = true;
			}
		}

		protected boolean isCountReached(int count) {
			loadCounters();
			// Example: a state entered at start 4 reaches count 3 once startCount is 7.
			return startCount >= this.stateCount + count;
		}

		protected boolean isTimeReached(int days) {
			loadCounters();
			return isDaysElapsed(days, this.stateTime);
		}

		protected boolean isDaysElapsed(int days, long time) {
			// Example: for days = 2, the current time must be more than 172,800,000 ms past time.
			return System.currentTimeMillis() > time + days * 24 * 3600 * 1000;
		}
	}

	private static final String PREF_APP_RATER_STATE = "app-rater-state";
	private static final String PREF_APP_RATER_STATE_COUNT = "app-rater-state-count";
	private static final String PREF_APP_RATER_STATE_TIME = "app-rater-state-time";
	private static final String PREF_APP_VERSION_CODE = "app-version-code";
	private static final String PREF_APP_START_COUNT = "app-start-count";

	/**
	 * Set by InitState just before it jumps to a saved state, so that entry keeps its stored
	 * counters.
	 */
	boolean restored;

	/**
	 * Resetting stores the current time and startCount as the new baseline for isCountReached and
	 * isTimeReached.
	 */
	synchronized void saveState(State state, boolean resetCounters) {
		SharedPreferences.Editor editor = appRef.get().editPrefs();
		editor.putString(PREF_APP_RATER_STATE, state.name());
		if (resetCounters) {
			editor.putLong(PREF_APP_RATER_STATE_TIME, System.currentTimeMillis());
			editor.putLong(PREF_APP_RATER_STATE_COUNT, startCount);
		}
		editor.apply();
	}

	synchronized public void initialize(boolean first) {
		// The FINISH state shows no prompts and is never saved, so a later non-first run restores
		// the earlier saved state or INSTALLED.
		if (first) {
			postEvent("init:" + State.FINISH.name());
		} else {
			SharedPreferences prefs = appRef.get().getPrefs();
			// A missing saved state yields "init:", which InitState sends to INSTALLED.
			postEvent("init:" + prefs.getString(PREF_APP_RATER_STATE, ""));

			// Posted after the init event, so the restored state receives "new version"; only
			// NEW_VERSION reacts to it. The stored code defaults to 0, so the first recorded run
			// also counts as new.
			int lastVersion = prefs.getInt(PREF_APP_VERSION_CODE, 0);
			int appVersion = appRef.get().getVersionCode();
			if (lastVersion != appVersion) {
				postEvent("new version");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(PREF_APP_VERSION_CODE, appVersion);
				editor.apply();
			}
		}
	}

	synchronized public void onDocumentsCount(int count) {
		if (!documentsReported && count >= 3) {
			documentsReported = true;
			postEvent("documents created");
		}
	}

	synchronized public void onAppStart() {
		SharedPreferences prefs = appRef.get().getPrefs();
		// The stored count wins, and the in-memory value is only the default. The count is bumped
		// and saved before the event is posted, so states compare against the new value.
		startCount = prefs.getLong(PREF_APP_START_COUNT, startCount);
		++startCount;
		prefs.edit().putLong(PREF_APP_START_COUNT, startCount).apply();
		postEvent("start application");
	}

	/**
	 * ENJOY publishes 1, RATE_US 2 and SUPPORT 3; the other states publish 0.
	 */
	final void setLevel(int level) {
		this.level = level;
		notifyListeners(this.level);
	}

	/**
	 * ENJOY, RATE_US and SUPPORT each read "enjoy yes" and "answer no" as their own yes or no.
	 */
	synchronized public void onEnjoyYes() {
		postEvent("enjoy yes");
	}

	synchronized public void onAnswerNo() {
		postEvent("answer no");
	}

	final void openRateUs() {
		AppPreferenceActivity.openPlayStore(SharpScanApp.getInstance());
	}

	final void openSupportPage() {
		AppPreferenceActivity.sendSupportEmail(SharpScanApp.getInstance());
	}
}
