/*
 * Keeps the shown items and the checked ones as two lists of the same objects, matched by equals,
 * so checks follow items through sorting, filtering and drag moves. Subclasses bind rows and may
 * add header rows by overriding the position-to-index mapping, which getItem, updateItem and the
 * move methods all go through. Check changes notify with the REBIND payload, while replacing or
 * reordering items notifies the whole data set. A linked ActionModeController receives taps and
 * long presses from the rows passed to attachItemView.
 */
package com.alvizo.sharpscan.widget.list;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * RecyclerView adapter over a list of items with a selection mode, in which rows are checked. Items
 * may sit after header rows: subclasses map adapter positions to item indexes.
 */
public abstract class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Told about the rows of an adapter. */
    public interface SelectionListener {
    }

    /** Lets the rows of an adapter be dragged through the given ItemTouchHelper. */
    public static class ItemDragController implements SelectionListener {
        private final ItemTouchHelper itemTouchHelper;

        public ItemDragController(ItemTouchHelper itemTouchHelper) {
            this.itemTouchHelper = itemTouchHelper;
        }
    }

    /**
     * A change payload: rows are bound again in the view holders they have, so a row that is being
     * dragged stays dragged.
     */
    private static final Object REBIND = new Object();

    /**
     * Items in shown order; header rows are not in this list.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Checked items in the order they were checked; contains and remove compare with equals and
     * scan the list.
     */
    private final List<Object> checkedItems = new ArrayList<>();
    private final SelectionListener selectionListener;
    private boolean selectionMode;
    private RecyclerView recyclerView;
    /**
     * Set and cleared by ActionModeController.setListAdapter; while it is null, row taps go
     * nowhere.
     */
    ActionModeController controller;

    public SelectableAdapter() {
        this(null);
    }

    public SelectableAdapter(SelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so the click listeners can turn a row view into its adapter position.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public boolean isDocumentPosition(int position) {
        // The defaults assume no header rows: every position is an item, and positions equal
        // indexes.
        return true;
    }

    public int toDocumentIndex(int position) {
        return position;
    }

    public int toAdapterPosition(int index) {
        return index;
    }

    public int getDataCount() {
        return items.size();
    }

    @Override
    public int getItemCount() {
        // Header rows are not counted unless a subclass overrides this.
        return getDataCount();
    }

    /**
     * The item at an adapter position, or null for a header row.
     */
    public Object getItem(int position) {
        if (!isDocumentPosition(position)) {
            return null;
        }
        final int index = toDocumentIndex(position);
        // An index outside the list also gives null rather than throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public void setItems(List items) {
        setItems(items, null, null);
    }

    /**
     * Keeps the items that accept matches (accept.compare(item, null) != 0), in sort order. Checks
     * stay on the items still listed.
     */
    public void setItems(List items, Comparator sort, Comparator accept) {
        this.items.clear();
        for (Object item : items) {
            // With accept null every item is kept; a comparator that returns 0 for an item drops
            // it.
            if (accept == null || accept.compare(item, null) != 0) {
                this.items.add(item);
            }
        }
        if (sort != null) {
            Collections.sort(this.items, sort);
        }
        // Checks on items that are no longer listed are dropped, matched by equals.
        checkedItems.retainAll(this.items);
        notifyDataSetChanged();
    }

    public void updateItem(Object item) {
        final int index = items.indexOf(item);
        if (index >= 0) {
            // Mapped to an adapter position so header rows are allowed for; this is a plain change
            // without the REBIND payload.
            notifyItemChanged(toAdapterPosition(index));
        }
    }

    public void sort(Comparator comparator) {
        // Checks are held by item, so they survive the reorder.
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Leaving selection mode clears the checks.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (this.selectionMode != selectionMode) {
            this.selectionMode = selectionMode;
            // Entering or leaving clears the checks, so each mode starts with none.
            checkedItems.clear();
            // Every row rebinds to show or hide its check.
            notifyItemRangeChanged(0, getItemCount(), REBIND);
        }
    }

    public boolean isChecked(Object item) {
        return checkedItems.contains(item);
    }

    public int getCheckedCount() {
        return checkedItems.size();
    }

    public void toggleChecked(int position) {
        final Object item = getItem(position);
        if (item != null) {
            // remove returns false when the item wasn't checked, which makes this a toggle in one
            // call.
            if (!checkedItems.remove(item)) {
                checkedItems.add(item);
            }
            notifyItemChanged(position, REBIND);
        }
    }

    public void checkAll() {
        // Clearing first keeps an item from being listed twice.
        checkedItems.clear();
        checkedItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The checked items in list order, in a new list.
     */
    public <T> List<T> getCheckedItems() {
        final List<T> checked = new ArrayList<>();
        // Walks items rather than checkedItems, so the order is list order; the cast is unchecked,
        // so a wrong T fails only where an element is used.
        for (Object item : items) {
            if (checkedItems.contains(item)) {
                checked.add((T) item);
            }
        }
        return checked;
    }

    /**
     * Taps and long presses on the row go to the list's controller.
     */
    protected void attachItemView(View itemView) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null && recyclerView != null) {
                    // The position may be NO_POSITION, which onRowClick ignores.
                    controller.onRowClick(recyclerView, v, recyclerView.getChildAdapterPosition(v));
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (controller != null && recyclerView != null) {
                    controller.onItemLongClick(recyclerView, v, recyclerView.getChildAdapterPosition(v));
                    // The long press is consumed only when a controller and a list are present.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Moves one item of a drag step.
     */
    public void moveItem(int from, int to) {
        // Example: with one header row, a step from position 3 to 4 swaps indexes 2 and 3; for
        // single-row steps a swap is the same as a move.
        Collections.swap(items, toDocumentIndex(from), toDocumentIndex(to));
        notifyItemMoved(from, to);
    }

    /**
     * Called once when a drag ends: the rows it moved are bound again.
     */
    public void finishMove(int from, int to) {
        // Both ends are included: from 5 to 2 rebinds positions 2 to 5 (start 2, count 4).
        notifyItemRangeChanged(Math.min(from, to), Math.abs(to - from) + 1, REBIND);
    }
}
