/*
 * Dialog that lets the user pick a target document for a set of scanned items, with the logic in a
 * MovePagesPresenter that works through the Host interface. newInstance stores the items as a
 * parcelable array under ITEMS_UUIDS. createContentView inflates the layout and adds a
 * DocListSelectFragment right away. setupContent then passes the presenter either the saved state
 * or, on first creation, the argument items.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocObject;
import com.alvizo.sharpscan.widget.BaseDialogFragment;

import java.util.List;

public class MovePagesDialog extends BaseDialogFragment
		implements MovePagesPresenter.Host {

	private View contentView;
	/**
	 * Created with the dialog, so it already exists when setupContent calls init.
	 */
	private final MovePagesPresenter presenter = new MovePagesPresenter(this);

	/**
	 * Throws IllegalArgumentException on a null context, because the context is needed to resolve
	 * the title string.
	 */
	public static MovePagesDialog newInstance(Context context, final List<? extends ScanDocObject> docObjects) {
		if (context == null)
			throw new IllegalArgumentException("context is null");

		final MovePagesDialog instance = new MovePagesDialog();
		instance.setDialogTitle(context.getString(R.string.move_pages_title));

		// Setup dialog arguments
		final Bundle args = new Bundle();
		args.putParcelableArray("ITEMS_UUIDS", ScanDocObject.toParcelableArray(docObjects));
		instance.setArguments(args);

		return instance;
	}

	@Override
	protected AlertDialog.Builder createDialogBuilder() {
		return null;
	}

	@Override
	protected View createContentView(final LayoutInflater inflater,
			final ViewGroup parent) {
		try {
			View view = inflater.inflate(R.layout.dialog_move_pages, parent);

			// Create document list fragment
			BaseDocumentListFragment fragment = new DocListSelectFragment();
			fragment.setOverrideContext(getDialogContext());

			// Add list fragment to content
			final FragmentTransaction fragmentTransaction =
					getChildFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.move_page_list, fragment);
			fragmentTransaction.commit();

			// Runs the commit right away so the presenter's findChildFragment call in setupContent
			// can find the list.
			getChildFragmentManager().executePendingTransactions();

			return view;

		} catch (Exception e) {
			Log.d("SharpScan", "inflate error", e);
			// Logs the failure and rethrows it, so inflation errors still propagate.
			throw e;
		}
	}

	@Override
	protected void setupContent(final Bundle savedInstanceState,
			final View layoutResult, final AlertDialog.Builder builder) {
		// Argument items are passed only on first creation; when recreated, the presenter reads
		// them from the saved Bundle that onSaveInstanceState fills.
		Parcelable[] originalItems = savedInstanceState == null
				? getArguments().getParcelableArray("ITEMS_UUIDS")
				: null;

		contentView = layoutResult;
		presenter.init(savedInstanceState, originalItems);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the original items under the key MovePagesPresenter.init reads from saved state.
		outState.putParcelableArray("ITEMS_UUIDS", getArguments().getParcelableArray("ITEMS_UUIDS"));
	}

	@Override
	public View findViewById(final int id) {
		// Only works after setupContent has stored the content view.
		return contentView.findViewById(id);
	}

	@Override
	public Fragment findChildFragment(final int id) {
		return getChildFragmentManager().findFragmentById(id);
	}

	@Override
	public SharedPreferences getPreferences() {
		return app.getPrefs();
	}

	@Override
	public SharedPreferences.Editor getPreferencesEditor() {
		return app.editPrefs();
	}

	@Override
	public void dismissDialog() {
		dismiss();
	}

}
