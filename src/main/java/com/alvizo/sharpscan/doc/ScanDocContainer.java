/*
 * Base for document objects that hold an ordered, observable list of children built on the
 * object's lock. Any list change marks the container dirty and sends onPageAdded for the container
 * to its listeners. When a child reports removal through the owner listener set up in
 * ScanDocObject, notifyChildRemoved drops it from the list, unhooks it, calls the onDocRemoved
 * hook and notifies again. UUID lookups search direct children first, then recurse into children
 * that are containers themselves.
 */
package com.alvizo.sharpscan.doc;

import android.util.Log;

import com.alvizo.sharpscan.util.ObservableList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class ScanDocContainer<ScanDocType extends ScanDocObject> extends ScanDocObject {
	/*
	 * List of the pages and documents
	 */
	protected final ObservableList<ScanDocType> docs = new ObservableList<>(lock);

	public ScanDocContainer(final ScanDocObject owner, final String folderName) {
		super(owner, folderName);
		// Runs after every list change and passes false for saveRoot.
		docs.addListener(new ObservableList.ChangeListenerAdapter<ScanDocType>() {
			@Override
			public void afterChange(ObservableList<ScanDocType> list, ScanDocType doc) {
				// Save list on change
				markDirty(false);
				// Notify host
				notifyAdded(list);
			}
		});
	}

	public Object getListLock() { return docs.getLock(); }

	public List<ScanDocType> getDocs() { return docs; }

	/**
	 * The snapshot is taken under the list lock, so callers can iterate it without holding the
	 * lock while the live list changes.
	 */
	public List<ScanDocType> copyDocs() {
		synchronized (docs.getLock()) {
			final ArrayList<ScanDocType> list = new ArrayList<>(docs.size());
			list.addAll(docs);
			return list;
		}
	}

	public int getDocCount() { synchronized (lock) { return docs.size(); }}

	/**
	 * Reports the container itself as added, not each child.
	 */
	public void queryNestedList(PageListener pageListener) {
		if (pageListener == null) {
			throw new IllegalArgumentException("Null listener for ScanDocList.queryNestedList()");
		}

		pageListener.onPageAdded(this);
	}

	@Override
	protected void notifyChildRemoved(ScanDocObject item) {
		super.notifyChildRemoved(item);

		if (!item.isRemoved()) {
			Log.w("SharpScan", "Remove non-removed page?");
		}

		// Remove item
		boolean empty;
		synchronized (lock) {
			docs.remove(item);
			empty = docs.isEmpty();
		}
		item.detach();
		onDocRemoved((ScanDocType)item, empty);

		// Dispatch data set changed
		notifyAdded(docs);
	}

	public ScanDocType findByUuid(UUID uuid) {
		if (uuid == null) return null;
		synchronized (docs.getLock()) {
			for (final ScanDocType doc : docs) {
				if (doc.getUuid().equals(uuid)) {
					return doc;
				}
			}
		}
		return null;
	}

	/**
	 * Matches this object first, then direct children, then searches depth-first into nested
	 * containers. The list lock is held for the whole recursive search.
	 */
	public ScanDocObject findNestedByUuid(final UUID uuid) {
		if (uuid == null) return null;
		if (uuid.equals(getUuid())) {
			return this;
		}

		synchronized (docs.getLock()) {
			final ScanDocType doc = findByUuid(uuid);
			if (doc != null) {
				return doc;
			}

			for (final ScanDocType item : docs) {
				if (item instanceof ScanDocContainer) {
					@SuppressWarnings("unchecked")
					final ScanDocObject nestedDoc = ((ScanDocContainer<ScanDocType>) item).findNestedByUuid(uuid);
					if (nestedDoc != null) {
						return nestedDoc;
					}
				}
			}
		}

		return null;
	}

	/**
	 * order is set to the count before insertion, so children appended this way get 0, 1, 2 and so
	 * on. Counting and adding share one lock hold, so two concurrent adds can't get the same
	 * order.
	 */
	protected void addDoc(final ScanDocType doc) {
		if (doc == null) {
			throw new IllegalArgumentException("item == null");
		}
		synchronized (docs.getLock()) {
			doc.setOrder(docs.size());
			docs.add(doc);
		}
	}

	protected void removeDoc(final ScanDocType doc) {
		synchronized (docs.getLock()) {
			docs.remove(doc);
		}
	}

	/**
	 * Hook with an empty default; isListEmpty is the list state right after the removal.
	 */
	protected void onDocRemoved(ScanDocType doc, boolean isListEmpty) {
	}

	protected void onPageInserted(ScanDocType item, boolean executed) {
	}

	protected abstract void markDirty(boolean saveRoot);
}
