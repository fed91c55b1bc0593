/*
 * Shows one scanned document's pages in a list and turns row gestures into calls on the hosting
 * activity. On first creation it can open a single page named in its arguments. loadDocument
 * builds the adapter and attaches the document, either at once from the app or when the document
 * root finishes loading. A tap reports the page, and a long press starts or extends
 * multi-selection. The action mode menu hands the checked pages to the listener for batch, copy or
 * share, or runs commit on them after a confirmation dialog. Long-press drags reorder rows through
 * an ItemTouchHelper whose callback tracks each gesture's start and end so the move is finished
 * once.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocComparator;
import com.alvizo.sharpscan.doc.ScanDocLoadTask;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.doc.Loadable;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.AlertDialogFragmentBuilder;
import com.alvizo.sharpscan.widget.list.ActionModeController;
import com.alvizo.sharpscan.widget.list.SelectableAdapter;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PageListFragment extends ScanDocListFragment<ScanDocPage> {
	private final SharpScanApp app = SharpScanApp.getInstance();
	private PageListAdapter adapter;

	public final UUID getDocumentId() {
		return getDocumentUuid();
	}

	public interface PageListListener {
		public void onPageClicked(ScanDocPage page);
		public void onPagesShared(ScanDocument document, List<ScanDocPage> list);
		public void onPagesBatch(List<ScanDocPage> list);
		public void onPagesCopied(List<ScanDocPage> list);
		public void onSelectionModeChanged(boolean active);
	}

	/**
	 * No-op listener used before attach and after detach, so calls on listener need no null check.
	 */
	private static PageListListener emptyListener = new PageListListener() {
		@Override
		public void onPageClicked(ScanDocPage page) {
		}

		@Override
		public void onPagesShared(ScanDocument document, List<ScanDocPage> list) {
		}

		@Override
		public void onSelectionModeChanged(boolean active) {}

		@Override
		public void onPagesBatch(List<ScanDocPage> list) {
		}

		@Override
		public void onPagesCopied(List<ScanDocPage> list) {
		}
	};

	public PageListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Check for arguments
        if(savedInstanceState == null && getArguments().containsKey("open_page_uuid")){
        	// Reached only on first creation and not on recreation from saved state, so a page
        	// named by open_page_uuid is opened once; the page is found only if the app already
        	// holds its document.
        	final UUID pageUuid = Utils.parcelableToUuid(getArguments().getParcelable("open_page_uuid"));
        	if(pageUuid != null){
            	// Check for document
        		final ScanDocument doc = app.getDocument(this.getDocumentId());
            	if(doc != null){
                	// Find page
            		final ScanDocPage page = (ScanDocPage)doc.findNestedByUuid(pageUuid);
            		if(page != null){
            	    	// Execute Intent
                		final Intent intent = PageIntents.intentFor(getContext(), page);
            	    	getContext().startActivity(intent);
            		}
            	}
        	}
        }
	}

	@Override
	protected void loadDocument(final UUID documentUuid) {
		if(documentUuid != null){
			// The adapter is created before any document is attached so setItems has one to fill.
			// Its drag controller wraps itemTouchHelper, which is already set because onCreate
			// runs after field initialization.
			adapter = new PageListAdapter(getActivity(), new SelectableAdapter.ItemDragController(itemTouchHelper));
			// Attach document
			ScanDocument doc = app.getDocument(documentUuid);
			// A document the app already holds is attached and loaded at once. Otherwise the
			// document root is opened, and the first loaded item whose UUID matches is attached
			// and loaded; hasDocument keeps a later match from attaching it again.
			if(doc != null){
				setDocument(doc);
				app.loadDocument(doc, null);
			} else {
				// Load document
				app.openDocRoot(new ScanDocLoadTask.ListenerAdapter() {
					@Override
					public void onNestedItemComplete(ScanDocLoadTask task,
							Loadable oldRoot, Loadable newRoot) {
						if(!hasDocument()){
							ScanDocument doc = (ScanDocument)newRoot;
							if(doc != null && documentUuid.equals(doc.getUuid())){
								setDocument(doc);
								app.loadDocument(doc, null);
							}
						}
					}
				});
			}
		} else {
			// Do not load document
			Log.w("SharpScan", "No document UUID defined for PageListFragment");
		}
	}

	@Override
	protected void updateTitle() {
		// Uses the attached document's title; the base class calls this only while a document is
		// set.
		getActivity().setTitle(getDocument().getTitle());
	}

	@Override
	protected void setItems(List<ScanDocPage> items) {
        // Until loadDocument has created the adapter nothing is bound, but the empty view is still
        // toggled below.
        if(adapter != null){
            adapter.setItems(items);
            setListAdapter(adapter);
        }
        // items must not be null here: an empty list shows the empty view, and any other list
        // hides it.
        if(items.isEmpty()){
        	showEmptyView();
        } else {
        	hideEmptyView();
        }
	}

	@Override
	protected void updateItem(ScanDocPage item) {
        if(adapter != null) {
            adapter.updateItem(item);
            setListAdapter(adapter);
        }
	}

	@Override
	protected void setupRecyclerView(RecyclerView recyclerView) {
		super.setupRecyclerView(recyclerView);
		// Fixed size tells the list that adapter changes do not resize it. The touch helper is
		// attached here because the RecyclerView exists only once the view is created.
		recyclerView.setHasFixedSize(true);
		itemTouchHelper.attachToRecyclerView(getRecyclerView());
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Setup listener
		if(activity instanceof PageListListener){
			// The host must implement PageListListener; any other host fails at once with
			// IllegalStateException.
			this.listener = (PageListListener)activity;
		} else {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}

	@Override
	public void onDetach() {
		// Afterwards the no-op listener takes over, so callbacks that arrive after detach reach no
		// activity.
		super.onDetach();
		// Reset listener
		this.listener = emptyListener;
	}

	PageListListener listener = emptyListener;

	@Override
	protected void onItemClick(RecyclerView parent, View view, int position) {
		// Item selected
		SelectableAdapter adapter = this.getSelectableAdapter();
		// Uses the base class's selectable adapter rather than the adapter field; with none set,
		// the tap is ignored.
		if(adapter != null){
			final ScanDocPage page = (ScanDocPage)adapter.getItem(position);
			listener.onPageClicked(page);
		}
	}

	@Override
	protected void onItemLongClick(RecyclerView parent, View view, int position) {
		// In selection mode a long press toggles the row; otherwise the pressed position is passed
		// to startActionMode to begin selection.
		if(adapter.isSelectionMode()) {
			adapter.toggleChecked(position);
		} else {
			enterSelectionMode(position);
		}
	}

	private final ActionModeController.ActionModeCallback actionModeCallback = new ActionModeController.ActionModeCallback(){

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			Utils.setMenuIconsVisible(menu);
			Utils.inflaterForActivity(mode, getActivity()).inflate(R.menu.menu_check_pages, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The title is the number of checked pages. With 0 checked, delete, batch, copy and
			// share are hidden, and save is hidden whatever the count. The listener is told true
			// on every prepare, so it can hear true more than once in one mode.
			final int countChecked = getCheckedCount();
			mode.setTitle(Integer.toString(countChecked));
			final boolean active = countChecked > 0;
			menu.findItem(R.id.checked_pages_delete).setVisible(active);
			menu.findItem(R.id.checked_pages_batch).setVisible(active);
			menu.findItem(R.id.checked_pages_copy).setVisible(active);
			menu.findItem(R.id.checked_pages_save).setVisible(false);
			menu.findItem(R.id.checked_pages_share).setVisible(active);
			// Setup mode
			listener.onSelectionModeChanged(true);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final int menuId = item.getItemId();

			// Select all pages
			if(R.id.checked_pages_select_all == menuId){
				checkItem(-1);
				return true;
			}

			// Delete checked pages
			if(R.id.checked_pages_delete == menuId){
				// The OK action iterates the list obtained here; with nothing checked, no dialog
				// is shown.
				final List<ScanDocPage> checked = getCheckedPages();
				if(!checked.isEmpty()){
					final AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder();
					builder.setTitle(item.getTitle());
					builder.setIconAttr(android.R.attr.alertDialogIcon);
					builder.setMessageId(R.string.checked_pages_delete_warning);
					// Only the OK button's runnable calls commit on each checked page; cancel just
					// dismisses.
					builder.setButton(0, R.string.button_ok, new AlertDialogFragmentBuilder.DismissListener(new Runnable() {
						public void run() {
							for(final ScanDocPage page: checked){
								page.commit();
							}
						}
					}));
					builder.setButton(1, R.string.button_cancel, new AlertDialogFragmentBuilder.DismissListener());
					builder.show(getActivity().getSupportFragmentManager(), "delete-pages");
				}
				return true;
			}

			// Batch process checked pages
			if(R.id.checked_pages_batch == menuId){
				final List<ScanDocPage> checked = getCheckedPages();
				// Batch gets the pages in the order getCheckedPages returns them, while copy and
				// share sort them with ScanDocComparator first.
				listener.onPagesBatch(checked);
				return true;
			}

			// Copy checked pages
			if(R.id.checked_pages_copy == menuId){
				final List<ScanDocPage> checked = getCheckedPages();
				Collections.sort(checked, new ScanDocComparator());
				listener.onPagesCopied(checked);
				return true;
			}

			// Share checked pages
			if(R.id.checked_pages_share == menuId){
				List<ScanDocPage> checked = getCheckedPages();
				Collections.sort(checked, new ScanDocComparator());
				listener.onPagesShared((ScanDocument)getDocument(), checked);
				return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending the mode tells the listener that selection is off, pairing with the true sent
			// from onPrepareActionMode.
			super.onDestroyActionMode(mode);
			listener.onSelectionModeChanged(false);
		}
	};

	public void enterSelectionMode(final int position){
		startActionMode(position, actionModeCallback);
	}

	final List<ScanDocPage> getCheckedPages() {
		// Assumes the selectable adapter is a PageListAdapter.
		return ((PageListAdapter)getSelectableAdapter()).getCheckedItems();
	}

	/**
	 * Allows up and down drags and no swipe directions, so rows can be reordered but not swiped
	 * away.
	 */
	private final ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
		// Track when drag operation started and ended
		private int dragFrom = -1;
		// Both hold -1 between gestures; clearView resets them.
		private int dragTo = -1;

		@Override
		public boolean isLongPressDragEnabled() {
			return true;
		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return false;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
			final int from = source.getAdapterPosition();
			final int to = target.getAdapterPosition();
			// Remember from where we picked up the item.
			if (dragFrom == -1) {
				// Only the first move of a gesture records the start, while dragTo follows each
				// step: dragging row 1 to 2 and then to 3 leaves dragFrom 1 and dragTo 3.
				dragFrom = from;
			}
			dragTo = to;
			// Update ui
			adapter.moveItem(from, to);
			return true;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			// Do nothing
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			super.onSelectedChanged(viewHolder, actionState);
			if(viewHolder != null) {
				// Marks the row as selected while it is dragged; ItemTouchHelper passes a null
				// holder when it returns to idle.
				viewHolder.itemView.setSelected(actionState == ItemTouchHelper.ACTION_STATE_DRAG);
			}
		}

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			super.clearView(recyclerView, viewHolder);
			// If the starting position and ending position is the same, don't do anything
			if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
				// finishMove runs once per gesture with the overall start and end, such as
				// finishMove(1, 3) for the drag above; a drag that ends where it started does
				// nothing.
				adapter.finishMove(dragFrom, dragTo);
			}
			dragTo = dragFrom = -1;
		}

	};

	/**
	 * Declared after dragCallback because fields initialize in textual order, so the callback is
	 * already set when the helper is built.
	 */
	private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragCallback);
}
