/*
 * Application object that holds process-wide state: one weakly referenced instance, private
 * preferences, preview size, processing and shadow settings, the paper size list, and the document
 * root with its load tasks. onCreate must run first; it registers the instance, loads paper sizes
 * and the image library, and picks the base directory under which initDocRoot later creates the
 * document root and sink directories. openDocRoot creates the root and starts loading it once, and
 * the lock guards creating and reading the root. Activity results go through a
 * NullActivityHandler.
 */
package com.alvizo.sharpscan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.Log;

import com.alvizo.imagesdk.ImageSdkLibrary;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.PaperSizeList;
import com.alvizo.sharpscan.doc.ScanDocContext;
import com.alvizo.sharpscan.doc.ScanDocLoadTask;
import com.alvizo.sharpscan.doc.ScanDocObject;
import com.alvizo.sharpscan.doc.ScanDocRoot;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.doc.Loadable;
import com.alvizo.sharpscan.ui.AppPreferenceActivity;
import com.alvizo.sharpscan.util.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

public class SharpScanApp extends android.support.multidex.MultiDexApplication {
	private static final String LOGTAG = "SharpScan";

	/**
	 * Set once in onCreate; getInstance throws UnsupportedOperationException while it is still
	 * null.
	 */
	private static WeakReference<SharpScanApp> instance;
	private String prefsName;

	/**
	 * Dummy handler if Activity does not handles ActivityResult events
	 */
	private final NullActivityHandler activityHandlers = new NullActivityHandler(this);

	public final AppRater startupHelper = new AppRater(this);

	public static SharpScanApp getInstance() {
		if (instance == null) {
			throw new UnsupportedOperationException("Access to SharpScanApp object before loading");
		}
		return instance.get();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A second onCreate in the same process throws instead of replacing the registered
		// instance.
		if (instance != null) {
			throw new IllegalStateException("SharpScanApp instance already exists");
		}
		instance = new WeakReference<>(this);

		startupHelper.initialize(!AppPreferenceActivity.isMarketAvailable());
		paperSizes.load(getResources().getXml(R.xml.paper_size));
		ImageSdkLibrary.load(this);
		// A resource flag picks external app storage, which must be mounted or startup fails, or
		// internal app storage; initDocRoot resolves its directories under this baseDir.
		if (getResources().getBoolean(R.bool.doc_root_share_storage)) {
			if (!Utils.isExternalStorageMounted()) {
				// Setup error: No access to external storage
				throw new UnsupportedOperationException("Cannot access to external storage");
			}
			baseDir = getExternalFilesDir(null /*no subdir*/);
		} else {
			baseDir = getFilesDir();
		}
	}

	public String getPrefsName() {
		if (prefsName == null) {
			prefsName = getString(R.string.app_prefs_name);
		}
		return prefsName;
	}

	public SharedPreferences getPrefs() {
		return getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor editPrefs() {
		return getPrefs().edit();
	}

	private Point previewSize;

	public Point getPreviewSize() {
		if (previewSize == null) {
			previewSize = new Point(
					getResources().getDimensionPixelSize(R.dimen.preview_width_max),
					getResources().getDimensionPixelSize(R.dimen.preview_height_max));
		}
		return previewSize;
	}

	private static final String PREF_PROCESSING_MODE = "CURRENT_PROCESSING_MODE";
	private int processingMode = 2;

	public int loadProcessingMode() {
		// The cached value is the default, so the result is 2 until some value has been stored.
		processingMode = getPrefs().getInt(PREF_PROCESSING_MODE, processingMode);
		return  processingMode;
	}
	public void setProcessingMode(int processingMode) {
		// Writes only when the value differs from the cached field, and uses commit, which writes
		// synchronously, while setStrongShadows uses apply.
		if (this.processingMode != processingMode) {
			this.processingMode = processingMode;
			SharedPreferences.Editor prefs = editPrefs();
			prefs.putInt(PREF_PROCESSING_MODE, this.processingMode);
			prefs.commit();
		}
	}

	private boolean strongShadows = false;
	public static final String PREF_SHADOWS_MODE = "CURRENT_STRONG_SHADOWS";

	public boolean isStrongShadows() {
		// Reads the stored value again on each call and refreshes the cache, using the cached
		// value (false at first) when nothing is stored.
		strongShadows = getPrefs().getBoolean(PREF_SHADOWS_MODE, strongShadows);
		return strongShadows;
	}

	public void setStrongShadows(boolean shadows) {
		if (strongShadows != shadows) {
			strongShadows = shadows;
			SharedPreferences.Editor prefs = editPrefs();
			prefs.putBoolean(PREF_SHADOWS_MODE, strongShadows);
			prefs.apply();
		}
	}

	private static final String PREF_DOC_ROOT_DIR_NAME = "DOC_ROOT_DIR_NAME";

	private File baseDir;
	private File docRootDir;
	private File sinkDir;
	public boolean isServiceDir(File file) {
		if (file == null) {
			throw new IllegalArgumentException("Null directory for SharpScanApp.isServiceDir");
		}
		// False until initDocRoot has set the sink directory; File.equals compares path text, so
		// the same folder written another way does not match.
		return sinkDir != null && sinkDir.equals(file);
	}

	public ScanDocument getDocument(final UUID uuid) {
		// Both lookups return null, rather than throwing, while no root has been created.
		ScanDocRoot docRoot = peekDocRoot();
		if (docRoot == null) {
			return null;
		}
		return docRoot.findByUuid(uuid);
	}

	public ScanDocObject getItem(UUID uuid) {
		ScanDocRoot docRoot = peekDocRoot();
		if (docRoot == null) {
			return null;
		}
		return docRoot.findNestedByUuid(uuid);
	}

	private ScanDocRoot peekDocRoot() {
		synchronized (lock) {
			return docRoot;
		}
	}
	public ScanDocRoot getDocRoot() {
		ScanDocRoot docRoot = peekDocRoot();
		if (docRoot == null) {
			throw new IllegalStateException("No document root for the Application.initDocRoot() must be called.");
		}
		return docRoot;
	}

	private void initDocRoot() throws IOException {
		synchronized (lock) {
			// The check runs under the lock, so callers on several threads create at most one
			// root.
			if (docRoot != null) {
				return;	// Nothing todo, already initialized
			}

			// Create document root directory
			String docRootDirName = getPrefs().getString(PREF_DOC_ROOT_DIR_NAME,
					getString(R.string.doc_root_default_dir));
			docRootDir = new File(baseDir, docRootDirName);
			if (!docRootDir.exists()) {
				if (!docRootDir.mkdirs()) {
					// A failed mkdirs leaves docRoot null, so getDocRoot keeps throwing and
					// openDocRoot returns null.
					throw new IOException("Document root directory is invalid " + docRootDir.toString());
				}
			}
			// Create sink directory
			String sinkDirName = getString(R.string.doc_root_sink_dir);
			// The sink directory sits inside the document root directory, which is why that one is
			// created first.
			sinkDir = new File(docRootDir, sinkDirName);
			if (!sinkDir.exists()) {
				if (!sinkDir.mkdirs()) {
					throw new IOException("Document root sink directory is invalid " + sinkDir.toString());
				}
			}
			docRoot = new ScanDocRoot(new ScanDocContext(this), docRootDir, sinkDir);
		}
	}

	public ScanDocRoot openDocRoot(final ScanDocLoadTask.Listener listener) {
		synchronized (lock) {
			// Only the first successful call creates the root and starts loading it; later calls
			// return the existing root and ignore their listener.
			if (docRoot == null) {
				try {
					initDocRoot();
					loadItems(new ScanDocObject[]{docRoot}, 3, listener);
				} catch (IOException ex) {
					// An I/O failure is only logged, so callers must handle a null return.
					Log.d(LOGTAG, "Cannot setup application's documents root", ex);
				}
			}
			return docRoot;
		}
	}

	public void loadDocument(final ScanDocument document, final ScanDocLoadTask.Listener listener) {
		loadItems(new ScanDocObject[]{document}, 2, listener);
	}

	private final Object lock = new Object();
	private final ArrayList<ScanDocLoadTask> loadingTasks = new ArrayList<>();
	private ScanDocRoot docRoot;
	private boolean docRootLoading = false;

	public ScanDocLoadTask loadItems(
			final ScanDocObject[] items,
			final int flags,
			final ScanDocLoadTask.Listener listener) {
		if (items == null) {
			throw new IllegalArgumentException("Null item for ScanDocApp.loadItem()");
		}
		final ScanDocLoadTask task = new ScanDocLoadTask(flags);
		task.addListener(new ScanDocLoadTask.ListenerAdapter() {
			@Override
			public void onLoadFinished(ScanDocLoadTask scanDocLoadTask, Loadable[] values, boolean completed) {
				// Removes the task from loadingTasks once it finishes, whether or not it
				// completed.
				loadingTasks.remove(scanDocLoadTask);
			}
		});
		if (listener != null) {
			task.addListener(listener);
		}
		loadingTasks.add(task);
		task.execute(items);
		return task;
	}

	private final PaperSizeList paperSizes = new PaperSizeList();
	public PaperSizeList getPaperSizes() {
		return paperSizes;
	}

	public ActivityHandler getActivityHandler() {
		return this.activityHandlers.asHandler();
	}

	public void setActivityHandler(final ActivityHandler handler) {
		this.activityHandlers.setActivityHandler(handler);
	}

	public boolean isLaunchResultOk() {
		ActivityHandler handler = getActivityHandler();
		final boolean[] recorded = {false};
		// The listener has to run before the return below reads recorded; NullActivityHandler
		// calls it at once with 0, so the result is false.
		handler.addResultListener(new ResultListener() {
			@Override
			public void onResult(int result) {
				// Only a result code of 2 counts as success.
				recorded[0] = (result == 2);
			}
		});
		setActivityHandler(handler);
		return recorded[0];
	}

	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public int getVersionCode() {
		int versionCode = 0;
		PackageInfo packageInfo = getPackageInfo();
		if (packageInfo != null) {
			versionCode = packageInfo.versionCode;
		}
		return versionCode;
	}

	public long getInstallTime() {
		long installTime = 0;
		PackageInfo packageInfo = getPackageInfo();
		if (packageInfo != null) {
			// Prefers the last update time and falls back to firstInstallTime only when that is 0
			// or below; 0 is returned when package info is unavailable.
			if (packageInfo.lastUpdateTime > 0) {
				installTime = packageInfo.lastUpdateTime;
			} else {
				installTime = packageInfo.firstInstallTime;
			}
		}
		return installTime;
	}

}
