package com.alvizo.sharpscan.doc;

import android.os.AsyncTask;

import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.util.GrowableArray;

import java.io.IOException;
import java.util.UUID;

/**
 * Performs asynchronous document items update according to request
 */
public class DocumentItemsUpdater
{
	/**
	 * Holds whichever task is running: first the load task, then the update task. It is cleared
	 * when loading finishes.
	 */
	private AsyncTask task;
	private SharpScanApp app = SharpScanApp.getInstance();
	private final UUID docUuid;
	private final boolean detached;

	public DocumentItemsUpdater(UUID docUuid, boolean detached)
	{
		// Document Uuid will be used after update ended
		this.docUuid = docUuid;
		this.detached = detached;
	}

	/**
	 * Looks up each UUID in the document root, skipping any that are not found or are not
	 * DocumentStore. Only busy stores are loaded first, but every store found is saved afterwards.
	 * A null array throws.
	 */
	public void processItems(UUID[] itemsUUIDs)
	{
		if (itemsUUIDs == null)
		{
			throw new IllegalArgumentException("itemsUUIDs == null");
		}

		// Collecting pages
		final GrowableArray<DocumentStore> stores = new GrowableArray<DocumentStore>(DocumentStore[].class, itemsUUIDs.length);
		final GrowableArray<ScanDocObject> toUpdate = new GrowableArray<ScanDocObject>(ScanDocObject[].class, itemsUUIDs.length);

		for (UUID uuid: itemsUUIDs)
		{
			ScanDocObject item = this.app.getDocRoot().findNestedByUuid(uuid);
			if (item instanceof DocumentStore)
			{
				DocumentStore store = (DocumentStore)item;
				stores.add(store);
				if (store.isBusy())
				{
					// Processing item need to be loaded only
					toUpdate.add(item);
				}
			}
		}

		// Finish collecting
		stores.toArray();
		toUpdate.toArray();

		// Start document's items loading if required
		this.task = this.app.loadItems(toUpdate.elements, 2, new ScanDocLoadTask.ListenerAdapter()
		{
			@Override
			public void onLoadFinished(ScanDocLoadTask task, Loadable[] objects, boolean loaded)
			{
				// Clear link to the task
				DocumentItemsUpdater.this.task = null;
				// If loading did not complete, nothing is saved and the pages are not re-sorted.
				if (loaded)
				{
					// Execute task
					executeTask(stores.elements);
				}
			}
		});
	}

	private void executeTask(DocumentStore[] items)
	{
		// Create new Asynchronous task
		ItemsUpdateTask task = new ItemsUpdateTask();
		// Store a link to the task
		this.task = task;
		// Start the task
		task.execute(items);
	}

	private class ItemsUpdateTask extends AsyncTask<DocumentStore, Void, Void>
	{
		@Override
		protected Void doInBackground(DocumentStore... items)
		{
			return processPages(items);
		}

		@Override
		protected void onPostExecute(Void nothing)
		{
			finishUpdate(nothing);
		}

		/**
		 * Runs on the background thread. Cancellation stops before the next item, and items
		 * already saved stay saved. An IOException skips only that item.
		 */
		protected Void processPages(DocumentStore... items)
		{
			for (DocumentStore item: items)
			{
				// Check cancellation status
				if (isCancelled())
				{
					break;
				}

				try
				{
					// Save updated item
					item.save(detached, docUuid);
				}
				catch (IOException e)
				{
					// Failed item is skipped
				}
			}
			return null;
		}

		/**
		 * Called from onPostExecute on the UI thread. Pages are re-sorted only if the document is
		 * still in the root.
		 */
		protected void finishUpdate(Void nothing)
		{
			super.onPostExecute(nothing);
			// Get document
			final ScanDocument doc = app.getDocRoot().findByUuid(docUuid);
			if (doc != null)
			{
				// Resort document pages
				doc.sortPages(true);
			}
		}
	}
}
