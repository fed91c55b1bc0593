/*
 * Base activity that builds a shared screen frame from the ActivityConfig a subclass returns.
 * onCreate asks for the config first, then sets the layout, wires the toolbar and floating button,
 * attaches to the app-wide ActivityHandler and inflates the content layout into the content
 * container. A FragmentVisibilityController manages a banner fragment slot: the handler's results
 * decide whether it is shown, and the activity's start, resume, pause and state saving drive its
 * lifecycle. Image picking asks for storage permission, then opens a chooser with request code
 * 100, and the picked Uris are passed to onImagesPicked. Subclasses react through the empty hook
 * methods and the search query listener.
 */
package com.alvizo.sharpscan.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvizo.sharpscan.ActivityHandler;
import com.alvizo.sharpscan.ResultListener;
import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.fragment.PlaceholderFragment;
import com.alvizo.sharpscan.util.ColorAttributes;
import com.alvizo.sharpscan.util.FragmentVisibilityController;
import com.alvizo.sharpscan.util.PermissionHelper;
import com.alvizo.sharpscan.util.Utils;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity
		implements SearchView.OnQueryTextListener {

	/**
	 * Settings returned by createConfig; a resource id of 0 or less means that layout, menu,
	 * toolbar extra or icon is not used, while layoutRes defaults to activity_app_base.
	 */
	protected static class ActivityConfig {
		public int layoutRes = R.layout.activity_app_base;
		public int contentLayoutRes;
		public int menuRes;
		public int toolbarLayoutRes;
		public int fabIconRes;
		/**
		 * When set, this drawable wins over fabIconRes in setupFab.
		 */
		public @Nullable
		Drawable fabIcon;
		public boolean homeUpEnabled;
		public boolean showTitle = true;

		/**
		 * Resolves the drawable from a theme attribute; it only takes effect if called before
		 * onCreate reaches setupFab.
		 */
		void loadFabIcon(Context context, final int iconAttr) {
			fabIcon = ColorAttributes.getThemeDrawable(context, iconAttr);
		}
	}

	protected final SharpScanApp app = SharpScanApp.getInstance();
	/**
	 * Taken from the app in setupSession and handed back to it in releaseSession.
	 */
	protected ActivityHandler session;
	@Nullable protected Toolbar toolbar;
	@Nullable protected SearchView searchView;

	private FloatingActionButton fab;
	private FloatingActionButton.OnVisibilityChangedListener fabListener;

	/**
	 * Banner slot; the host callbacks let the controller find R.id.app_banner_container and add or
	 * remove a PlaceholderFragment there.
	 */
	private final FragmentVisibilityController<Fragment> bannerSlot
			= new FragmentVisibilityController<>(new FragmentVisibilityController.FragmentHost() {
		@Override
		public View getFragmentView() {
			return findViewById(R.id.app_banner_container);
		}

		@Override
		public Fragment findFragment() {
			return getSupportFragmentManager().findFragmentById(R.id.app_banner_container);
		}

		@Override
		public Fragment createFragment() {
			// commit() is asynchronous, so the returned fragment may not be attached yet when the
			// controller receives it.
			final Fragment newFragment = new PlaceholderFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.app_banner_container, newFragment)
					.commit();
			return newFragment;
		}

		@Override
		public void removeFragment(final Fragment fragment) {
			getSupportFragmentManager()
					.beginTransaction()
					.remove(fragment)
					.commit();
		}
	});

	/**
	 * True when onCreate received a Bundle, meaning the activity is being recreated rather than
	 * started fresh.
	 */
	protected boolean hasSavedState;

	protected final int contentContainerId = R.id.app_content_container;

	/**
	 * Static, so the AppsFlyer setup below runs once per process rather than once per activity.
	 */
	private static boolean appsFlyerInitialized = false;

	// Attributes to paint status bar in action mode
	private static final int[] STATUS_BAR_ATTRS = { android.support.v7.appcompat.R.attr.colorPrimaryDark };

	private FirebaseAnalytics analytics;
	private ActivityConfig config;

	/**
	 * Any non-zero handler result shows the banner, for example 1 shows it and 0 hides it.
	 */
	private final ResultListener sessionListener = new ResultListener() {
		@Override
		public void onResult(final int result) {
			bannerSlot.setUserVisible(result != 0);
		}
	};

	/**
	 * Called once at the very start of onCreate, before setContentView, so implementations cannot
	 * rely on views.
	 */
	protected abstract ActivityConfig createConfig();

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasSavedState = savedInstanceState != null;

		// Create configuration for toolbar
		config = createConfig();

		// Set layout
		if (config.layoutRes > 0) {
			// Must come before setupToolbar, setupFab and the content inflation, which all look up
			// views by id in this layout.
			setContentView(config.layoutRes);
		}

		// Setup toolbar
		setupToolbar();

		// Setup fab (if available)
		setupFab();

		// Setup session
		setupSession();

		// The content layout is added into the content container, so the layout set above must
		// contain R.id.app_content_container.
		if (config.contentLayoutRes > 0) {
			getLayoutInflater().inflate(config.contentLayoutRes,
					(ViewGroup) findViewById(R.id.app_content_container));
		}

		// Obtain the FirebaseAnalytics instance.
		analytics = FirebaseAnalytics.getInstance(this);

		// Init Crashlytics
		Fabric.with(this, new Crashlytics());

		// Init AppsFlyer
		if (!appsFlyerInitialized) {
			getString(R.string.apps_flyer_project_number);
			final String appsFlyerDevKey = getString(R.string.apps_flyer_developer_key);
			AppsFlyerLib.getInstance().init(appsFlyerDevKey, null, getApplicationContext());
			AppsFlyerLib.getInstance().startTracking(getApplication());
			// Set only after both calls succeed, so if one throws, the next activity's onCreate
			// runs the setup again.
			appsFlyerInitialized = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The banner is loaded each time the activity becomes visible.
		bannerSlot.load();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Visibility is recomputed on both resume and pause, so the slot follows the foreground
		// state.
		bannerSlot.updateVisibility();

		// Send analytics data
		if (analytics != null) {
			// One SELECT_CONTENT event per resume, identifying the screen by package and local
			// class name.
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, getPackageName());
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getLocalClassName());
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
			analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		bannerSlot.updateVisibility();

		// On platforms up to API 10, onStop may never run before the process is killed, so a
		// finishing activity releases the session here instead.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1
				&& isFinishing()) {
			releaseSession();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An activity recreated for a configuration change releases it too; its successor takes
		// the session again in onCreate.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
				&& (isFinishing() || isChangingConfigurations())) {
			releaseSession();
		}
	}

	/**
	 * Removes the banner listener and returns the handler to the app so the next activity's
	 * setupSession gets it; session is only set once setupSession has run.
	 */
	protected void releaseSession() {
		session.removeResultListener(sessionListener);
		app.setActivityHandler(session);
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		super.onSupportActionModeStarted(mode);

		// Window.setStatusBarColor exists only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Paint status bar with the theme's primary dark color
			final ColorAttributes colors = new ColorAttributes(this, STATUS_BAR_ATTRS);
			getWindow().setStatusBarColor(colors.getColor(STATUS_BAR_ATTRS[0]));
		}
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		super.onSupportActionModeFinished(mode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// With a menuRes of 0, the menu is left to the superclass.
		if (config.menuRes > 0) {
			// use icons if possible
			MenuInflater menuInflater = Utils.setMenuIconsVisible(menu)
					? Utils.inflaterForToolbar(toolbar)
					: null;
			// Falls back to the activity's inflater when icons cannot be shown or no toolbar
			// inflater is returned.
			if (menuInflater == null) {
				menuInflater = getMenuInflater();
			}
			menuInflater.inflate(config.menuRes, menu);


			// Only menus with an action_search item get a SearchView, and its text events reach
			// onQueryTextChange and onQueryTextSubmit below.
			final MenuItem action_search = menu.findItem(R.id.action_search);
			if (action_search != null) {
				searchView = (SearchView) action_search.getActionView();
				if (searchView != null) {
					searchView.setOnQueryTextListener(this);
				}
			}

			return true;
		}

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the request code launchPicker uses; results for other codes only reach super.
		if (requestCode == 100 && resultCode == RESULT_OK) {

			final ArrayList<Uri> result = new ArrayList<>();
			// Multiple picks arrive as ClipData and a single pick as the data Uri, with ClipData
			// checked first; for example, three images give a three-element array, and no
			// selection still calls onImagesPicked with an empty array.
			if (data.getClipData() != null) {
				final ClipData clipData = data.getClipData();
				for (int i = 0; i < clipData.getItemCount(); i++) {
					result.add(clipData.getItemAt(i).getUri());
				}
			} else if (data.getData() != null) {
				result.add(data.getData());
			} else {
				Log.w("SharpScan", "No pictures selected");
			}

			onImagesPicked(result.toArray(new Uri[result.size()]));
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The banner controller is torn down before super saves state and stopped after it; when
		// the activity is recreated, setupSession starts it again.
		bannerSlot.onDestroy();

		super.onSaveInstanceState(outState);

		bannerSlot.stop();
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);

        // Mark the state when the persistent state is empty
        if (outPersistentState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }
    }

    /**
     * Returns the support action bar, or null when the layout has no R.id.app_toolbar, in which
     * case the toolbar field stays null.
     */
    protected ActionBar setupToolbar() {
		ActionBar actionBar = null;
		toolbar = findViewById(R.id.app_toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(config.homeUpEnabled);
				actionBar.setDisplayShowTitleEnabled(config.showTitle);
			}

			// Extra toolbar views are inflated into the toolbar itself using its themed context.
			if (config.toolbarLayoutRes > 0) {
				LayoutInflater.from(toolbar.getContext()).inflate(
						config.toolbarLayoutRes, toolbar);
			}

			// Taps on the toolbar reach the onToolbarClick hook.
			toolbar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onToolbarClick();
				}
			});
		}

		return actionBar;
	}

	protected void setupFab() {
		// Setup Floating button
		fab = findViewById(R.id.app_floating_action);
		if (fab != null) {
			// Move fab to initial position
			Utils.runAfterLayout(fab,
					new Runnable() {
						@Override
						public void run() {
							fab.setTranslationY(0);
						}
					});

			fabListener = new FloatingActionButton.OnVisibilityChangedListener() {
				@Override
				public void onHidden(FloatingActionButton fab) {
					super.onHidden(fab);
					onFabVisibilityChanged(fab, false);
				}

				@Override
				public void onShown(FloatingActionButton fab) {
					super.onShown(fab);
					onFabVisibilityChanged(fab, true);
				}
			};

			// The fab is kept only when the config supplies an icon; otherwise it is removed from
			// its parent and the field is nulled, which makes setFabVisible do nothing.
			if (config.fabIconRes > 0 || config.fabIcon != null) {
				// Set icon
				if (config.fabIcon != null) {
					fab.setImageDrawable(config.fabIcon);
				} else {
					fab.setImageResource(config.fabIconRes);
				}
				// Make clickable if icon is set
				fab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onFabClick();
					}
				});
			} else {
				// No icon - remove fab
				final ViewGroup parent = (ViewGroup) fab.getParent();
				if (parent != null) {
					parent.removeView(fab);
					fab = null;
				}
			}
		}
	}

	@CallSuper
	protected void onFabVisibilityChanged(final FloatingActionButton fab, final boolean isVisible) {
	}

	/**
	 * Runs inside onCreate after the toolbar and fab are set up; it starts the banner slot, then
	 * takes the shared handler.
	 */
	protected void setupSession() {
		bannerSlot.start();

		session = app.getActivityHandler();
		// From here on, handler results update banner visibility through sessionListener until
		// releaseSession removes it.
		session.addResultListener(sessionListener);
	}

	@CallSuper
	protected void onImagesPicked(Uri[] imageUri) {
	}

	@CallSuper
	protected void onToolbarClick() {
	}

	@CallSuper
	protected void onFabClick() {
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	public void pickImagesWithTitle(final int titleRes, final boolean allowMultiple) {
		// The resolved text becomes the chooser title in launchPicker.
		final String rationale = getString(titleRes);

		requestStorageAndPick(rationale, allowMultiple);
	}

	public boolean hasCameraPermission() {
		// Any PermissionHelper status other than 2 counts as having the permission.
		return PermissionHelper.getPermissionStatus(this, Manifest.permission.CAMERA) != 2;
	}

	protected void setHomeUpEnabled(boolean enabled) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(enabled);
		}
	}

	public boolean hasStoragePermission() {
		return PermissionHelper.getPermissionStatus(this, Manifest.permission.READ_EXTERNAL_STORAGE) != 2;
	}

	private void launchPicker(String title, boolean allowMultiple) {
		// Execute action
		final Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		// EXTRA_ALLOW_MULTIPLE exists from API 18; below that the picker returns at most one
		// image.
		if (allowMultiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		// Request code 100 routes the result to onActivityResult above.
		startActivityForResult(Intent.createChooser(intent, title), 100);
	}

	public void requestStorageAndPick(final String title, final boolean allowMultiple) {
		// The picker opens only after READ_EXTERNAL_STORAGE is granted; if it is denied, nothing
		// happens.
		PermissionHelper.getInstance().requestPermissionWithRationaleRes(this, Manifest.permission.READ_EXTERNAL_STORAGE,
				R.string.permission_query_read_storage,
				new PermissionHelper.PermissionCallback() {
					@Override
					public void onPermissionResult(String permission, boolean granted) {
						if (granted) {
							launchPicker(title, allowMultiple);
						}
					}
				});

	}

	@CallSuper
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding lets PermissionHelper complete pending callbacks, such as the one in
		// requestStorageAndPick.
		PermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void setFabVisible(final boolean isVisible) {
		if (fab != null) {
			if (isVisible) {
				// Passing fabListener makes show and hide report to onFabVisibilityChanged.
				fab.show(fabListener);
			} else {
				fab.hide(fabListener);
			}
		}
	}

}
