/*
 * Shows the documents of a container in a list through a BaseDocumentListAdapter, sorted by a
 * DocumentComparator and filtered by a DocumentAcceptFilter. In onCreate, the comparator and
 * filter come from saved instance state or are created new; a new comparator takes its settings
 * from shared preferences. onSaveInstanceState writes both back. loadDocument gets the container
 * from the subclass's createRepository and creates the adapter before setDocument. setItems,
 * updateItem and filterByText do nothing until that adapter exists. List events go to a
 * DocumentListCallback, which by default does nothing, is taken from the host activity on attach,
 * and is reset on detach.
 */
package com.alvizo.sharpscan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alvizo.sharpscan.doc.DocumentAcceptFilter;
import com.alvizo.sharpscan.doc.DocumentComparator;
import com.alvizo.sharpscan.doc.ScanDocContainer;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.widget.list.SelectableAdapter;

import java.util.List;
import java.util.UUID;

public abstract class BaseDocumentListFragment extends ScanDocListFragment<ScanDocument> {
    public interface DocumentListCallback {
        void onSelectionModeChanged(boolean inSelection);

        void onDocumentsShared(List<ScanDocument> docs);

        void onDocumentsCopied(List<ScanDocument> docs);

        // Single document selected
        void onDocumentSelected(ScanDocument doc);

        void onDocumentsBatch(List<ScanDocument> docs);

    }

    /**
     * A shared no-op callback, so events can be sent without null checks while no real listener is
     * connected; onAttach also compares against it to tell whether a listener was set.
     */
    private static DocumentListCallback emptyListener = new DocumentListCallback() {
        public void onSelectionModeChanged(boolean inSelection) {}
        public void onDocumentsShared(List<ScanDocument> docs) {}
        public void onDocumentsCopied(List<ScanDocument> docs) {}
        public void onDocumentSelected(ScanDocument doc) {}
        public void onDocumentsBatch(List<ScanDocument> docs) {}
    };

    private Context overrideContext;

    public void setOverrideContext(Context context) {
        this.overrideContext = context;
    }

    protected Context getOverrideContext() {
        // Falls back to the fragment's own context when no override was given; both the adapter
        // and the repository are created with it.
        return this.overrideContext != null ? this.overrideContext : getContext();
    }

    protected DocumentListCallback listener = emptyListener;

    public void setListener(DocumentListCallback listener) {
        this.listener = listener;
    }

    // Document sort order
    protected DocumentComparator comparator;

    private BaseDocumentListAdapter adapter;

    private DocumentAcceptFilter acceptFilter;

    /**
     * Does nothing when the mode is unchanged. Otherwise it applies the mode, saves it and calls
     * attachListener. It throws if called before onCreate has created the comparator.
     */
    public void setSortMode(int mode) {
        if (this.comparator != null) {
            if (this.comparator.getSortMode() != mode) {
                this.comparator.setSortMode(mode);
                // Save modified settings
                SharedPreferences.Editor prefs = app.editPrefs();
                // Stores the mode read back from the comparator, which is what the next onCreate
                // will load.
                prefs.putInt("document-list-sort-mode", this.comparator.getSortMode());
                // commit writes synchronously, so the new mode is on disk before attachListener
                // runs.
                prefs.commit();
                this.attachListener();
            }
        }
        else {
            throw new IllegalStateException("Document comparator is null");
        }
    }

    public int getSortMode() {
        if (this.comparator != null) {
            return this.comparator.getSortMode();
        }
        throw new IllegalStateException("Document comparator is null");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On state restore
        if (savedInstanceState != null) {
            // Restored objects take precedence; preferences are only read when no comparator was
            // saved.
            this.comparator = savedInstanceState.getParcelable("document-list-comparator");
            this.acceptFilter = savedInstanceState.getParcelable("accept-filter");
        }
        if (this.comparator == null) {
            this.comparator = new DocumentComparator();
            // load from stored preferences
            final SharedPreferences prefs = app.getPrefs();
            // Each preference falls back to the comparator's own default when its key was never
            // written.
            this.comparator.setSortMode(prefs.getInt("document-list-sort-mode", this.comparator.getSortMode()));
            this.comparator.setReversed(prefs.getBoolean("document-list-reverse-order", this.comparator.isReversed()));
            this.comparator.setIgnoreCase(prefs.getBoolean("document-list-ignore_case", this.comparator.isIgnoreCase()));
        }
        if(this.acceptFilter == null) {
            this.acceptFilter = new DocumentAcceptFilter();
        }
    }

    /**
     * Subclasses may override this to return a specialised adapter such as AppRaterListAdapter.
     */
    protected BaseDocumentListAdapter createAdapter() {
        return new BaseDocumentListAdapter(getOverrideContext());
    }

    protected abstract ScanDocContainer createRepository(Context context);

    @Override
    protected void loadDocument(UUID uuid) {
        final ScanDocContainer container = createRepository(getOverrideContext());
        if (container != null) {
            // A new adapter is made for each loaded container and exists before setDocument, so
            // the list updates that follow have an adapter to fill.
            this.adapter = createAdapter();
            setDocument(container);
        }
    }

    @Override
    protected void setItems(List<ScanDocument> documents) {
        if (this.adapter != null) {
            this.adapter.setItems(getDocumentItems(), this.comparator, this.acceptFilter);
            setListAdapter(this.adapter);
        }
    }

    /**
     * Update a modified document in the adapter and sort the list again
     */
    @Override
    protected void updateItem(ScanDocument document) {
        if (this.adapter != null) {
            this.adapter.updateItem(document);
            // Sorting again after the update, because a changed document can move to another place
            // in the order.
            this.adapter.sort(this.comparator);
            setListAdapter(this.adapter);
        }
    }

    @Override
    protected void updateTitle() {
        // Do not update title for enclosed list
    }

    /**
     * Use the host activity as listener if no listener was set
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Connect real listener
        if (this.emptyListener.equals(this.listener) && activity instanceof DocumentListCallback) {
            this.listener = (DocumentListCallback) activity;
        }
    }

    /**
     * Called then this Fragment removed from parent Activity
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Reset listener
        this.listener = emptyListener;
    }

    /**
     * This can be called to implement single selection
     */
    @Override
    protected void onItemClick(RecyclerView recyclerView, View view, int position) {
        // Delegate request to the listener
        SelectableAdapter selectableAdapter = getSelectableAdapter();
        if (selectableAdapter != null) {
            // The item at the clicked position is cast directly to ScanDocument and passed to the
            // listener as the single selection.
            final ScanDocument doc = (ScanDocument) selectableAdapter.getItem(position);
            this.listener.onDocumentSelected(doc);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.comparator != null) {
            outState.putParcelable("document-list-comparator", this.comparator);
        }
        if (this.acceptFilter != null) {
            outState.putParcelable("accept-filter", this.acceptFilter);
        }
    }

    /**
     * Returns false only when no adapter has been created yet. When no document is loaded it
     * returns true without changing anything. The query is kept in the accept filter, so it is
     * saved and restored with instance state.
     */
    public boolean filterByText(String query) {
        if (this.adapter == null) return false;
        if (getDocument() != null) {
            this.acceptFilter.setQuery(query);
            this.adapter.setItems(getDocumentItems(), this.comparator, this.acceptFilter);

            // Setup highlight text
            this.adapter.setFilterText(query);
        }
        return true;
    }

}
