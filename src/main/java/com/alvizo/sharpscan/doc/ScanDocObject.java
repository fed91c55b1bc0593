/*
 * Base for scan document objects, each stored as an XML header file in a directory its owner
 * supplies. loadHeader reads known child elements through readField, skips the rest, and rewrites
 * the file with save when reading failed or when the file was missing but may be created. Each
 * object forwards its events to its owner by registering the owner's internal listener at
 * construction. That listener turns child updates into onPageReplaced and child removals into
 * onPageMoved on the owner's own listeners. Fields are guarded by lock and listeners by their own
 * list, and notifications run on a copy outside both.
 */
package com.alvizo.sharpscan.doc;

import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.alvizo.sharpscan.util.ObservableList;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.util.XmlReader;
import com.alvizo.sharpscan.util.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public abstract class ScanDocObject implements Loadable, Comparable {
	/*
	 * An object that can be stored as a file in a folder
	 */

	public UUID getUuid() { synchronized (lock) { return uuid; } }

	public void setUuid(UUID uuid) { synchronized (lock) { this.uuid = uuid; } }

	public final String getTitle() { synchronized (lock) { return title; } }

	/**
	 * Notifies only when the title actually changes; it does not save the header.
	 */
	public void setTitle(String title) {
		boolean dirty;
		synchronized (lock) {
			if (!TextUtils.equals(this.title, title)) {
				this.title = title;
				dirty = true;
			}
			else {
				dirty = false;
			}
		}
		if (dirty) {
			notifyChanged();
		}
	}

	public void setDate(Date date) { synchronized (lock) { this.date = date; }}

	public Date getDate() { synchronized (lock) { return this.date; }}

	/**
	 * Returns false only when no header file exists and canCreate refuses. Otherwise the object
	 * ends loaded, and the file is written when it was missing, unreadable or marked as failed.
	 */
	@Override
	public boolean loadHeader() {
		// Starts true so that a missing but creatable header gets written.
		boolean dirty = true;
		synchronized (lock) {
			beforeLoad();
			loaded = false;

			final File docDir = getDirectory();
			final File headerFile = new File(docDir, getFileName());
			if (headerFile.exists()) {
				try (FileInputStream headerStream = new FileInputStream(headerFile)) {
					final String headerName = getXmlTag();
					final XmlReader reader = new XmlReader(headerStream, headerName);
					while (true) {
						XmlReader.Element child = reader.getRoot().nextChild();
						if (child == null) {
							break;
						}
						// This loaded is a local that shadows the field. false means readField
						// didn't handle the element.
						boolean loaded = readField(child);
						if (!loaded) {
							// Skip unknown items
							child.skip();
						}
					}
					// Set dirty flag if failed
					dirty = reader.getRoot().isFailed();
				} catch (IOException e) {
					Log.d("SharpScan", "Error load header XML", e);
					dirty = true;
				}
			}
			else if (!canCreate()) {
				// The loaded field stays false here, because it was reset above.
				return false;
			}

			if (dirty) {
				save();
			}
			loaded = true;
		}
		return true;
	}

	@Override
	public void onHeaderLoaded(boolean complete) { notifyChanged(); }

	public String getDescription() { return null; }

	public int size() { return 0; }

	public String getHeaderName() { return getXmlTag(); }

	/**
	 * Assigns fields without taking the lock, since loadHeader calls it while already holding it.
	 * Returns false for names it doesn't handle, which loadHeader then skips.
	 */
	protected boolean readField(XmlReader.Element child) throws IOException {
		if (child.isNamed("uuid")) {
			uuid = child.readUuid(uuid);
			return true;
		}
		if (child.isNamed("order")) {
			order = child.readLong(order);
			return true;
		}
		if (child.isNamed("title")) {
			title = child.readString(title);
			return true;
		}
		if (child.isNamed("date")) {
			date = child.readDate(date);
			return true;
		}
		if (child.isNamed("removed")) {
			removed = child.readBoolean(removed);
			return true;
		}
		return false;
	}

	/**
	 * Writes the same five elements that readField reads, so a saved header loads back into the
	 * same fields.
	 */
	protected void writeField(XmlWriter.TagWriter root) throws IOException {
		root.startChild("uuid").writeText(getUuid().toString()).end();
		root.startChild("order").writeLong(getOrder()).end();
		root.startChild("title").writeText(getTitle()).end();
		root.startChild("date").writeDate(getDate()).end();
		root.startChild("removed").writeBoolean(isRemoved()).end();
	}

	/**
	 * Marks the object loaded even when writing fails, and failures are only logged. The XML is
	 * built in memory first, so the file is opened and truncated only after serialization
	 * succeeded.
	 */
	public void save() {
		synchronized (lock) {
			loaded = true;
			final File headerFile = new File(getDirectory(), getFileName());
			try {
				final StringWriter buffer = new StringWriter();
				final String headerName = getXmlTag();
				final XmlWriter writer = new XmlWriter(buffer, headerName);
				writeField(writer.getRoot());
				writer.finish();
				try (OutputStream stream = new FileOutputStream(headerFile);
						OutputStreamWriter streamWriter = new OutputStreamWriter(stream, writer.getEncoding())) {
					streamWriter.write(buffer.toString());
				}
			} catch (IOException e) {
				Log.d("SharpScan", "Error on save header XMK", e);
			}
		}
	}

	public boolean isRemoved() { synchronized (lock) { return removed; }}

	/**
	 * Sends onPageUpdated at once only when the header is loaded; false tells the caller it isn't
	 * loaded yet.
	 */
	public boolean queryHeader(PageListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Null listener for queryHeader()");
		}
		if (isLoaded()) {
			listener.onPageUpdated(this);

			return true;
		}
		return false;
	}

	public boolean isLoaded() { synchronized (lock) { return loaded; }}

	/**
	 * A null list returns null, not an empty array.
	 */
	public static UUID[] toUuidArray(List<? extends ScanDocObject> items) {
		UUID[] uuids = null;
		if (items != null) {
			uuids = new UUID[items.size()];
			for (int i = 0; i < uuids.length; ++i) {
				uuids[i] = items.get(i).getUuid();
			}
		}
		return uuids;
	}

	public static Parcelable[] toParcelableArray(List<? extends ScanDocObject> items) {
		Parcelable[] array = null;
		if (items != null) {
			UUID _uuids[] = toUuidArray(items);
			array = Utils.uuidsToParcelables(_uuids);
		}
		return array;
	}

	public void addListener(PageListener pageListener) {
		if (pageListener == null) {
			throw new IllegalArgumentException("Cannot add null listener to scan document object");
		}

		synchronized (listeners) {
			listeners.add(pageListener);
		}
	}
	public void removeListener(PageListener pageListener) {
		if (pageListener == null) {
			throw new IllegalArgumentException("Cannot remove null listener to scan document object");
		}

		synchronized (listeners) {
			listeners.remove(pageListener);
		}
	}

	/**
	 * Listeners are called on a snapshot. Callbacks can then add or remove listeners and run
	 * without holding lock. The list has a lock of its own: a child forwards its events while it
	 * holds its own lock, and must not wait there for the lock of an owner that is searching it.
	 */
	protected ArrayList<PageListener> copyListeners() {
		synchronized (listeners) {
			return new ArrayList<>(listeners);
		}
	}

	@Override
	public int compareTo(Object another) {
		return compareByOrder((ScanDocObject)another);
	}

	/**
	 * Registers the owner's forwarding listener, so every notification this object sends also
	 * reaches its owner.
	 */
	protected ScanDocObject(final ScanDocObject owner, final String folderName) {
		this.owner = owner;
		this.folderName = folderName;
		if (this.owner != null) {
			// Report changes to the owner
			addListener(this.owner.listener);
		}
	}

	protected ScanDocObject getOwner() {
		if (owner == null) {
			throw new IllegalStateException("ScanDoc object owner is null");
		}
		return owner;
	}

	protected String getFolderName() {
		return folderName;
	}

	/**
	 * Sets the flag without saving. The owner's forwarding listener turns onPageRemoved into
	 * notifyChildRemoved, which in a container drops this object from the list.
	 */
	protected void markRemoved() {
		synchronized (lock) {
			removed = true;
		}

		// Notify without saving header
		notifyRemoved();
	}

	/**
	 * Undoes the constructor's registration, so later events from this object no longer reach the
	 * owner.
	 */
	protected void detach() {
		if (owner != null) {
			// Detach from owner
			removeListener(owner.listener);
		}
	}

	protected void beforeLoad() {}

	public void notifyChanged() {
		for (PageListener listener : copyListeners()) {
			listener.onPageUpdated(this);
		}
	}

	public void notifyRemoved() {
		for (PageListener listener : copyListeners()) {
			listener.onPageRemoved(this);
		}
	}

	/**
	 * The list argument is ignored; listeners receive this object itself.
	 */
	protected void notifyAdded(ObservableList list) {
		for (PageListener listener : copyListeners()) {
			listener.onPageAdded(this);
		}
	}

	protected abstract String getFileName();
	protected abstract String getXmlTag();

	/**
	 * Throws IllegalStateException for an object without an owner unless a subclass overrides
	 * this.
	 */
	protected File getDirectory() { return getOwner().getChildDir(this); }

	protected abstract File getChildDir(ScanDocObject child);

	protected abstract ScanDocContext getContext();
	protected abstract boolean canCreate();

	/**
	 * compareTo casts its argument before calling this, so comparing with a non-ScanDocObject
	 * throws ClassCastException.
	 */
	public int compareByOrder(ScanDocObject other) {
		return Utils.compareLongs(getOrder(), other.getOrder());
	}

	public long getOrder() { synchronized (lock) { return order; }}


	public void setOrder(long order) { synchronized (lock) { this.order = order; }}

	/**
	 * Guards the header fields and the loaded and removed flags. Subclasses share it, and the
	 * container's child list is built on it.
	 */
	protected final Object lock = new Object();

	private final ScanDocObject owner;
	private final String folderName;

	private boolean loaded;
	private boolean removed;

	/**
	 * A fresh random UUID per instance, replaced when a header with a uuid element is read.
	 */
	private UUID uuid = UUID.randomUUID();
	private long order;
	private String title;
	private Date date = new Date();

	/**
	 * Guarded by synchronizing on the list itself rather than on lock.
	 */
	private final ArrayList<PageListener> listeners = new ArrayList<>();

	// Attached to nested objects to forward their events
	private final PageListener listener = new PageListener.PageListenerAdapter()
	{
		// A child's update reaches this object's listeners as onPageReplaced(this, child).
		@Override
		public void onPageUpdated(ScanDocObject item) {
			notifyChildAdded(item);
		}

		@Override
		public void onPageRemoved(ScanDocObject item) {
			notifyChildRemoved(item);
		}

		// Ignored, so a nested container's list changes go no further up.
		@Override
		public void onPageAdded(ScanDocObject item) {
		}
	};

	protected void notifyChildAdded(ScanDocObject item) {
		final ArrayList<PageListener> listeners = copyListeners();
		for (PageListener listener : listeners) {
			listener.onPageReplaced(this, item);
		}
	}

	/**
	 * The base version reports onPageMoved(this, child). ScanDocContainer calls it first and then
	 * removes the child.
	 */
	protected void notifyChildRemoved(ScanDocObject item) {
		final ArrayList<PageListener> listeners = copyListeners();
		for (PageListener listener : listeners) {
			listener.onPageMoved(this, item);
		}
	}
}
