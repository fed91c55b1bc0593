/*
 * Couples a fragment's list to a SelectableAdapter in both directions. setListAdapter makes this
 * fragment the adapter's controller and watches its change notifications, and the adapter sends
 * row taps and long presses back through onRowClick and onItemLongClick. startActionMode starts
 * the action mode and turns on selection mode; the ActionModeCallback turns it off when the mode
 * ends, and each check change invalidates the mode so its menu is prepared again. The adapter
 * outlives the views, which onCreateView builds and onDestroyView drops.
 */
package com.alvizo.sharpscan.widget.list;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A list fragment: a RecyclerView over a content frame that shows behind it (the empty list's
 * background), a SelectableAdapter, and a selection mode run as a support ActionMode. In selection
 * mode a tap checks or unchecks the row.
 */
public abstract class ActionModeController extends Fragment {
    /**
     * The view fields are set only while the fragment has a view.
     */
    private FrameLayout contentFrame;
    private RecyclerView recyclerView;
    private SelectableAdapter adapter;
    /**
     * Non-null from startActionMode until the callback's onDestroyActionMode, so only one mode is
     * started at a time.
     */
    private ActionMode actionMode;

    /** Keeps the action mode's title and items in step with the checks. */
    private final RecyclerView.AdapterDataObserver checksObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            invalidateActionMode();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // The support library's payload variant forwards here by default, so REBIND
            // notifications from toggleChecked also invalidate the mode; inserts, moves and
            // removals are not watched.
            invalidateActionMode();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(inflater.getContext());
        contentFrame = new FrameLayout(inflater.getContext());
        root.addView(contentFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The content frame is added first, so the list draws over it.
        recyclerView = new RecyclerView(inflater.getContext());
        root.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // An adapter set before the view existed is attached now.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the views are dropped; the adapter and its checks stay for the next view.
        recyclerView = null;
        contentFrame = null;
    }

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected FrameLayout getContentFrame() {
        return contentFrame;
    }

    protected void setupRecyclerView(RecyclerView recyclerView) {
    }

    protected void setListAdapter(SelectableAdapter adapter) {
        // Registration moves only when the adapter differs, so calling again with the same adapter
        // doesn't register the observer twice; the old adapter loses its controller link and no
        // longer invalidates the mode.
        if (this.adapter != adapter) {
            if (this.adapter != null) {
                this.adapter.unregisterAdapterDataObserver(checksObserver);
                this.adapter.controller = null;
            }
            this.adapter = adapter;
            adapter.controller = this;
            adapter.registerAdapterDataObserver(checksObserver);
        }
        // Attaches to the current view if there is one and it shows something else; otherwise
        // onCreateView attaches it later.
        if (recyclerView != null && recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        }
    }

    protected SelectableAdapter getSelectableAdapter() {
        return adapter;
    }

    public boolean hasItems() {
        // Counts through getDataCount rather than getItemCount.
        return adapter != null && adapter.getDataCount() > 0;
    }

    protected void showEmptyView() {
        if (contentFrame != null) {
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    protected void hideEmptyView() {
        if (contentFrame != null) {
            contentFrame.setVisibility(View.GONE);
        }
    }

    protected void onItemClick(RecyclerView parent, View view, int position) {
    }

    protected void onItemLongClick(RecyclerView parent, View view, int position) {
    }

    void onRowClick(RecyclerView parent, View view, int position) {
        // getChildAdapterPosition gives NO_POSITION for a row with no current position, such as
        // one being removed; such a tap is ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (adapter.isSelectionMode()) {
            adapter.toggleChecked(position);
        } else {
            onItemClick(parent, view, position);
        }
    }

    public int getCheckedCount() {
        return adapter != null ? adapter.getCheckedCount() : 0;
    }

    /**
     * Checks the row at position, or every row for -1.
     */
    public void checkItem(int position) {
        if (position < 0) {
            adapter.checkAll();
        } else if (!adapter.isChecked(adapter.getItem(position))) {
            // Only an unchecked item is toggled, so this never unchecks. A header position has a
            // null item, which isChecked reports as unchecked, and toggleChecked then does
            // nothing.
            adapter.toggleChecked(position);
        }
    }

    /**
     * Enters selection mode with the row at position checked (none for -1).
     */
    protected void startActionMode(int position, ActionModeCallback callback) {
        if (adapter == null) {
            return;
        }
        if (actionMode == null) {
            // The host must be an AppCompatActivity, or the cast throws. Selection mode is turned
            // on only when a new mode starts; later calls only check the row.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(callback);
            adapter.setSelectionMode(true);
        }
        if (position >= 0) {
            checkItem(position);
        }
    }

    private void invalidateActionMode() {
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    /**
     * The selection mode's callback: ending the mode leaves selection mode.
     */
    public abstract class ActionModeCallback implements ActionMode.Callback {
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so that the next startActionMode starts a new mode.
            actionMode = null;
            if (adapter != null) {
                // Leaving selection mode also clears the adapter's checks.
                adapter.setSelectionMode(false);
            }
        }
    }
}
