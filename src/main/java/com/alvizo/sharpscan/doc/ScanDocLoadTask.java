package com.alvizo.sharpscan.doc;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loads document headers and nested lists in the background. Listener callbacks arrive through
 * onProgressUpdate, onPostExecute or onCancelled, which AsyncTask runs on the UI thread.
 */
public class ScanDocLoadTask extends AsyncTask<Loadable, ScanDocLoadTask.Progress, Loadable[]> {

	public abstract class Progress {}
	public static class ListenerAdapter implements Listener {
		@Override public void onLoadFinished(ScanDocLoadTask task, Loadable docs[], boolean completed) {}
		@Override public void onNestedListInit(ScanDocLoadTask task, Loadable parentDoc) {}
		@Override public void onNestedItemComplete(ScanDocLoadTask task, Loadable parentDoc, Loadable childDoc) {}
		@Override public void onHeaderLoaded(ScanDocLoadTask task, Loadable doc, boolean complete) {}
	}

	public interface Listener {
		/**
		 * Called after all items are processed
		 *
		 * @param completed 	false for cancelled task
		 */
		void onLoadFinished(ScanDocLoadTask task, Loadable docs[], boolean completed);
		/**
		 * Called immediately after doc header loaded
		 *
		 * @param complete true if header was loaded
		 */
		void onHeaderLoaded(ScanDocLoadTask task, Loadable doc, boolean complete);
		/**
		 * Called immediately after nested list initialized
		 *
		 * @param doc the doc it self or parent
		 */
		void onNestedListInit(ScanDocLoadTask task, Loadable doc);
		/**
		 * Called after item completely initialized
		 *
		 * @param listDoc Parent list
		 * @param item newly initialized item
		 */
		void onNestedItemComplete(ScanDocLoadTask task, Loadable listDoc, Loadable item);
	}

	private enum Kind {
		HEADER_COMPLETE,
		HEADER_INCOMPLETE,
		NESTED_LIST_INIT,
		NESTED_ITEM_COMPLETE,
	}

	private class ProgressEvent extends Progress {
		private Kind kind;
		private Loadable doc;
		private Loadable nestedDoc;
		ProgressEvent(Kind k, Loadable d) {
			kind = k;
			doc = d;
		}

		ProgressEvent(Kind k, Loadable d, Loadable n) {
			this(k, d);
			nestedDoc = n;
		}

		final Kind getKind() { return kind; }
		final Loadable getDoc() { return doc; }
		final Loadable getNestedDoc() { return nestedDoc; }
	}

	private final Object lock = new Object();
	private final List<Listener> listeners = new ArrayList<>();
	private final int flags;

	protected void dispatchCancelled(Loadable[] docs) {
		// Dispatch onLoadFinished event for cancelled task
		synchronized (lock) {
			for (Listener listener : listeners) {
				listener.onLoadFinished(this, docs, false);
			}
		}
	}

	protected void dispatchComplete(Loadable[] docs) {
		// This methods dispatch onLoadFinished event
		synchronized (lock) {
			for (Listener listener : listeners) {
				listener.onLoadFinished(this, docs, true);
			}
		}
	}

	/**
	 * Each publishProgress() call passes one event, so only values[0] is read. Listeners are
	 * called while lock is held.
	 */
	protected void dispatchProgress(Progress... values) {
		ProgressEvent event = (ProgressEvent)values[0];
		Listener listener;
		switch (event.getKind()) {
			case NESTED_LIST_INIT:
				// Nested list initialized
				synchronized (lock) {
					for (Listener l : listeners) {
						listener = l;
						listener.onNestedListInit(this, event.getDoc());
					}
				}
				break;
			case HEADER_INCOMPLETE:
			case HEADER_COMPLETE:
				// Doc header loaded
				synchronized (lock) {
					for (Listener l : listeners) {
						listener = l;
						listener.onHeaderLoaded(this, event.getDoc(), event.getKind() == Kind.HEADER_COMPLETE);
					}
				}
				break;
			case NESTED_ITEM_COMPLETE:
				// Nested item loaded
				synchronized (lock) {
					for (Listener l : listeners) {
						listener = l;
						listener.onNestedItemComplete(this, event.getDoc(), event.getNestedDoc());
					}
				}
				break;
		}
	}

	@Override
	protected Loadable[] doInBackground(Loadable... params) {
		return loadDocs(params);
	}

	@Override
	protected void onProgressUpdate(Progress... values) {
		dispatchProgress(values);
	}

	/**
	 * AsyncTask calls either this or onPostExecute, so listeners get exactly one onLoadFinished.
	 */
	@Override
	protected void onCancelled(Loadable[] docs) {
		dispatchCancelled(docs);
	}

	@Override
	protected void onPostExecute(Loadable[] docs) {
		dispatchComplete(docs);
	}

	public void addListener(Listener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Listener for ScanDocLoadTask.addListener() cannot be null");
		}
		synchronized (lock) {
			listeners.add(listener);
		}
	}

	public ScanDocLoadTask(int flags) {
		this.flags = flags;
	}

	/**
	 * Flag bit 1 loads headers and bit 2 loads nested lists. Cancellation is checked after every
	 * published event. It stops the current doc and skips the docs that follow.
	 */
	protected Loadable[] loadDocs(Loadable ... docs) {
		for (Loadable doc : docs) {
			// Used for check cancellation
			boolean isCancelled = false;
			// Load headers
			if ((flags & 1) != 0) {
				// ScanDocObject.loadHeader() returns true once the header is loaded or created, and
				// that is reported as HEADER_COMPLETE.
				boolean headerChanged = doc.loadHeader();
				doc.onHeaderLoaded(headerChanged);

				publishProgress(new ProgressEvent(
						headerChanged ? Kind.HEADER_COMPLETE : Kind.HEADER_INCOMPLETE,
						doc
				));
				// Check for cancel
				if (isCancelled()) {
					isCancelled = true;
				}
			}

			// Following code can be already cancelled
			if (!isCancelled && (flags & 2) != 0) {
				// Load nested list
				Iterator<Object> parents = doc.nestedRefs();

				// Published even when nestedRefs() returns null. In that case no nested items follow.
				publishProgress(new ProgressEvent(Kind.NESTED_LIST_INIT, doc));
				if (isCancelled()) {
					isCancelled = true;
				}

				while (!isCancelled && parents != null && parents.hasNext() && !isCancelled()) {
					Object parent = parents.next();
					// Load item
					Loadable nestedContainer = doc.loadNested(parent);
					// Fire event
					publishProgress(new ProgressEvent(Kind.NESTED_ITEM_COMPLETE, doc, nestedContainer));

					// Check for cancel
					if (isCancelled()) {
						isCancelled = true;
						break;
					}
				}
			}

			// Receives whether this doc's loading was cut short by cancellation. Docs after a
			// cancelled one are not reached.
			doc.finishLoading(isCancelled);

			// Check for cancel
			if (isCancelled()) {
				break;
			}
		}

		// Returns the same array that was passed in, including docs not processed after
		// cancellation.
		return docs;
	}
}
