/*
 * Gives document objects access to the application: its context, string resources, a
 * service-directory check and a Handler for posting work. scanFiles collects absolute paths and
 * posts a media-scanner request for them through that Handler.
 */
package com.alvizo.sharpscan.doc;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;

import com.alvizo.sharpscan.SharpScanApp;

import java.io.File;
import java.util.List;

public class ScanDocContext {
	private final SharpScanApp app;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this context, so
	 * posted actions run there.
	 */
	private final Handler worker = new Handler();

	public ScanDocContext(SharpScanApp app) { this.app = app; }

	public SharpScanApp getApp() { return app; }

	public Context getAppContext() { return app; }

	public String getString(int resId) { return app.getString(resId); }

	public boolean checkFile(File docDir) { return app.isServiceDir(docDir); }

	public synchronized void post(Runnable action) { worker.post(action); }

	/**
	 * A null or empty list posts nothing. Paths are copied into an array first, so the runnable
	 * never reads the list.
	 */
	void scanFiles(List<File> files) {
		if (files == null || files.isEmpty()) {
			return;
		}
		final String[] path = new String[files.size()];
		for(int i=0;i<files.size();++i)
			path[i] = files.get(i).getAbsolutePath();

		post(new Runnable() {
			@Override
			public void run() {
				MediaScannerConnection.scanFile(getAppContext(),path,null,null);
			}
		});
	}
}
