/*
 * Presenter for the move/copy pages dialog. It reaches views and child fragments through Host and
 * keeps a copy-mode flag in step with a switch and two message views, saving the flag in shared
 * preferences under Page_Copy_Mode. When the list fragment reports a chosen document,
 * DocumentItemsUpdater moves or copies the items whose UUIDs came from the host into it, and the
 * dialog is dismissed. init must run once the host's content view exists and before any callback
 * arrives.
 */
package com.alvizo.sharpscan.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.DocumentItemsUpdater;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.util.Utils;

import java.util.List;
import java.util.UUID;

public class MovePagesPresenter implements BaseDocumentListFragment.DocumentListCallback {

	public interface Host {
		View findViewById(@IdRes int id);
		Fragment findChildFragment(@IdRes int fragmentId);

		SharedPreferences getPreferences();
		SharedPreferences.Editor getPreferencesEditor();
		void dismissDialog();
	}

	// Data
	private boolean copyMode;
	/**
	 * Checked for null before any update is made.
	 */
	private UUID[] selectedUuids;
	private final Host host;

	// Views
	private View moveMessageView, copyMessageView;
	private SwitchCompat copySwitch;
	private DocListSelectFragment listFragment;

	public MovePagesPresenter(final Host host) {
		this.host = host;
	}

	public void init(@Nullable Bundle savedInstanceState,
			@Nullable Parcelable[] originalItems) {

		moveMessageView = host.findViewById(R.id.move_pages_move_message);
		copyMessageView = host.findViewById(R.id.move_pages_copy_message);

		copySwitch = (SwitchCompat) host.findViewById(R.id.move_pages_copy);
		// Each toggle rereads the mode from the switch and swaps the visible message.
		copySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {
				readCopyMode();
				// Update controls states
				updateViews();
			}
		});

		// On recreation the mode is read from the switch; on first creation the stored preference
		// is used, false if absent, and updateViews applies it to the switch and messages.
		if (savedInstanceState != null) {
			// Restore copyMode from view
			readCopyMode();
		} else {
			// Use copyMode from preferences
			copyMode = host.getPreferences().getBoolean("Page_Copy_Mode", copyMode);

			updateViews();
		}

		// If the fragment is absent, no document selection ever reaches this presenter.
		listFragment = (DocListSelectFragment) host.findChildFragment(R.id.move_page_list);
		if (listFragment != null) {
			listFragment.setListener(this);
		}

		// Image items array
		final Parcelable[] itemsParcelable = savedInstanceState == null
				? originalItems
				: savedInstanceState.getParcelableArray("ITEMS_UUIDS");
		selectedUuids = Utils.parcelablesToUuids(itemsParcelable);
	}

	private void updateViews() {
		// setChecked fires the change listener only when the state changes, and that listener
		// rereads the same value.
		copySwitch.setChecked(copyMode);
		if (copyMode) {
			moveMessageView.setVisibility(View.GONE);
			copyMessageView.setVisibility(View.VISIBLE);
		} else {
			copyMessageView.setVisibility(View.GONE);
			moveMessageView.setVisibility(View.VISIBLE);
		}
	}

	private void readCopyMode() {
		copyMode = copySwitch.isChecked();
	}

	@Override
	public void onDocumentSelected(@Nullable final ScanDocument document) {
		// The switch decides the mode at the moment of selection.
		readCopyMode();

		// Save preferences
		final SharedPreferences.Editor editor = host.getPreferencesEditor();
		editor.putBoolean("Page_Copy_Mode", copyMode);
		// commit writes the preference synchronously before the items are processed.
		editor.commit();

		if (selectedUuids != null) {
			// Update move/copy
			final UUID targetUuid = document != null
					? document.getUuid()
					: UUID.randomUUID();
			new DocumentItemsUpdater(targetUuid, copyMode).processItems(selectedUuids);
		}

		// Close dialog
		host.dismissDialog();
	}

	/**
	 * Batch, share, copy and selection-mode events are not used by this dialog.
	 */
	@Override
	public void onDocumentsBatch(final List<ScanDocument> documents) {
		// Do nothing
	}

	@Override
	public void onDocumentsShared(final List<ScanDocument> dst) {
		// Do nothing
	}

	@Override
	public void onDocumentsCopied(final List<ScanDocument> documents) {
		// Do nothing
	}

	@Override
	public void onSelectionModeChanged(final boolean selectionMode) {
		// Do nothing
	}

}
