/*
 * Base for list fragments that show the items of one scanned-document container. onCreate recovers
 * the container UUID from saved state or arguments and passes it to the subclass's loadDocument,
 * which attaches a container through setDocument. documentListener then turns added, replaced and
 * updated notices into setItems, updateItem and updateTitle calls, handed to a Handler through
 * Utils.postOrRun. The lock guards the document field across those callbacks, setDocument,
 * getDocumentItems and onDestroy, which detaches the listener and clears the document so late
 * notices do nothing.
 */
package com.alvizo.sharpscan.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.doc.PageListener;
import com.alvizo.sharpscan.doc.ScanDocContainer;
import com.alvizo.sharpscan.doc.ScanDocObject;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.list.ActionModeController;
import com.alvizo.sharpscan.widget.list.ItemDividerDecoration;

import java.util.List;
import java.util.UUID;

public abstract class ScanDocListFragment<ScanDocType extends ScanDocObject> extends ActionModeController {
	protected final SharpScanApp app = SharpScanApp.getInstance();
	private UUID documentUuid;

	/**
	 * Guarded by lock in the listener callbacks, setDocument, getDocumentItems, attachListener and
	 * onDestroy.
	 */
	private ScanDocContainer<ScanDocType> document;

	// Lock object to avoid concurrent access to document
	private final Object lock = new Object();
	// Handler
	private final Handler handler = new Handler();

	private final PageListener documentListener = new PageListener.PageListenerAdapter(){

		@Override
		public void onPageUpdated(ScanDocObject docObj) {
			Utils.postOrRun(handler, new Runnable() {
				public void run() {
					synchronized(lock){
						// Skips the work if onDestroy has cleared the document in the meantime.
						if(document != null){
							updateTitle();
						}
					}
				}
			});
		}

		@Override
		public void onPageAdded(ScanDocObject docObj) {
			Utils.postOrRun(handler, new Runnable() {
				public void run() {
					synchronized(lock){
						if(document != null){
							// Each addition reloads the full copied item list instead of inserting
							// one item.
							final List<ScanDocType> items = ScanDocListFragment.this.getDocumentItems();
							setItems(items);
							onItemsLoaded(items);
						}
					}
				}
			});
		}

		@Override
		public void onPageReplaced(ScanDocObject oldObj, final ScanDocObject newObj) {
			Utils.postOrRun(handler, new Runnable() {
				public void run() {
					synchronized(lock){
						if(document != null){
							// The cast is unchecked; newObj is taken to be of the list's item
							// type.
							updateItem((ScanDocType)newObj);
						}
					}
				}
			});
		}

	};

	/**
	 * A retained instance is kept across configuration changes, so the attached document and its
	 * listener stay in place through them.
	 */
	public ScanDocListFragment(){
		// Retain fragment
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restore parameters from new or old Bundle
		if(savedInstanceState != null){
			// Saved state is checked before arguments, so a recreated fragment reloads the same
			// container.
			this.documentUuid = Utils.parcelableToUuid(savedInstanceState.getParcelable("scan_doc_list_uuid"));
		} else if(getArguments() != null && getArguments().containsKey("scan_doc_list_uuid")){
			this.documentUuid = Utils.parcelableToUuid(getArguments().getParcelable("scan_doc_list_uuid"));
		}

		// Check document UUID always if arguments are defined
		if(getArguments() != null && documentUuid == null){
			// Only warns: loadDocument still runs and receives null.
			Log.w("SharpScan", "ScanDocListFragment can't define item list UUID");
		}

		// Try to load a document
		loadDocument(this.documentUuid);
	}

	protected abstract void loadDocument(UUID uuid);

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final RecyclerView recyclerView = getRecyclerView();
		if(recyclerView != null) {
			setupRecyclerView(recyclerView);
		}

		// Attach listener
		attachListener();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved without a UUID, so recreation falls back to the arguments.
		if(this.documentUuid != null){
			outState.putParcelable("scan_doc_list_uuid", new ParcelUuid(this.documentUuid));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized(lock) {
			// Removing the listener and clearing the document under the lock means that runnables
			// still queued see null and skip their work.
			if (this.document != null) {
				// Remove listener
				this.document.removeListener(this.documentListener);
				this.document = null;
			}
		}
	}

	// Derived class must implement this method to update title's content
	protected abstract void updateTitle();
	protected abstract void setItems(List<ScanDocType> items);
	protected abstract void updateItem(ScanDocType newItem);

	/**
	 * Called after each change of the item list was handed to setItems.
	 */
	protected void onItemsLoaded(List<ScanDocType> items) {
	}

	@Override
	protected void setupRecyclerView(RecyclerView recyclerView) {
		super.setupRecyclerView(recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(new ItemDividerDecoration(getContext()));
	}

	// Document functions

	protected void setDocument(ScanDocContainer<ScanDocType> doc){
		synchronized(lock){
			// doc must not be null, since addListener is called on it at once.
			document = doc;
			document.addListener(documentListener);
		}
	}

	protected boolean hasDocument(){
		// Read without the lock; it only checks whether a container is set.
		return document != null;
	}

	protected ScanDocContainer<ScanDocType> getDocument(){
		return document;
	}

	protected List<ScanDocType> getDocumentItems(){
		synchronized(lock){
			// Returns the result of copyDocs, or null when no document is attached.
			return document != null? document.copyDocs() : null;
		}
	}

	protected UUID getDocumentUuid(){
		return documentUuid;
	}

	/**
	 * Passes documentListener to queryHeader and queryNestedList. It is called from onViewCreated,
	 * so anything these queries report reaches a built view. Does nothing until a document is
	 * attached.
	 */
	protected void attachListener(){
		synchronized(lock){
			if(document != null){
				document.queryHeader(documentListener);
				document.queryNestedList(documentListener);
			}
		}
	}
}
