/*
 * Lists the documents of the app's document root and lets the user check several of them through
 * an action mode. The base list fragment loads items from the repository that createRepository
 * returns and reports them to onItemsLoaded, which switches an empty-list background on or off. A
 * long press starts the action mode with this fragment's callback. The callback keeps the title
 * and menu in step with the checked count and hands the adapter's checked documents to the
 * listener for batch, copy and share, or asks for confirmation before touching them on delete. The
 * adapter is kept in a field so onDestroy can release it.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocContainer;
import com.alvizo.sharpscan.doc.ScanDocRoot;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.AlertDialogFragmentBuilder;
import com.alvizo.sharpscan.widget.list.SelectableAdapter;
import com.alvizo.sharpscan.widget.list.ActionModeController;

import java.util.Collections;
import java.util.List;

public class DocRootFragment extends BaseDocumentListFragment {
    private View emptyView;
    private AppRaterListAdapter raterAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FrameLayout content = getContentFrame();
        // Inflating with the content frame as root attaches the background layout to that frame
        // and returns the frame, so the text1 lookup below searches the whole frame.
        this.emptyView = getLayoutInflater(savedInstanceState).inflate(R.layout.recycler_text_background, content);
        if (this.emptyView != null) {
            // The first visibility comes from hasItems() at view creation; onItemsLoaded keeps it
            // in step once loading reports.
            this.emptyView.setVisibility(hasItems()? View.GONE: View.VISIBLE);
            final Spanned text = Html.fromHtml(getString(R.string.doc_root_background_empty_list).toString());
            final TextView textView = (TextView)this.emptyView.findViewById(android.R.id.text1);
            textView.setText(text);
        }
    }

    @Override
    protected BaseDocumentListAdapter createAdapter() {
        // The reference is kept so onDestroy releases this same adapter.
        return this.raterAdapter = new AppRaterListAdapter(getOverrideContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is retained over a rotation, so its adapter follows the rater until here.
        if (this.raterAdapter != null) {
            this.raterAdapter.release();
        }
    }

    @Override
    protected ScanDocContainer createRepository(final Context context) {
        // A missing root is only logged; null is still handed back to the base class.
        final ScanDocRoot root = app.openDocRoot(null);
        if (root==null) {
            Log.d("SharpScan", "No document root defined for DocRootFragment");
        }
        return root;
    }

    @Override
    protected void onItemsLoaded(List<ScanDocument> items) {
        // Change state
        super.onItemsLoaded(items);
        // The base class's empty view and this fragment's background switch together; the null
        // check covers a load that arrives with no background inflated.
        if (items.isEmpty()) {
            showEmptyView();
            if (this.emptyView != null) {
                this.emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            hideEmptyView();
            if (this.emptyView != null) {
                this.emptyView.setVisibility(View.GONE);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Handle action mode
    ///////////////////////////////////////////////////////////////////////////
    private final ActionModeController.ActionModeCallback callback = new ActionModeController.ActionModeCallback() {
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Utils.setMenuIconsVisible(menu);
            // The document check menu is inflated into the action mode's own menu after its icons
            // are made visible.
            Utils.inflaterForActivity(mode, getActivity()).inflate(R.menu.menu_check_document, menu);
            return true;
        }

        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int checkCount = getCheckedCount();
            // The title shows how many items are checked, e.g. "3" with three documents checked.
            mode.setTitle(Integer.toString(checkCount));

            // Delete, batch, copy and share show only when at least one item is checked; save
            // stays hidden in every case for this list.
            boolean hasCheckedItems = checkCount > 0;
            // batch, delete items
            menu.findItem(R.id.checked_documents_delete).setVisible(hasCheckedItems);
            menu.findItem(R.id.checked_documents_batch).setVisible(hasCheckedItems);
            menu.findItem(R.id.checked_documents_copy).setVisible(hasCheckedItems);
            menu.findItem(R.id.checked_documents_save).setVisible(false);
            menu.findItem(R.id.checked_documents_share).setVisible(hasCheckedItems);
            // The listener hears true on every prepare, not only on creation; false comes only
            // from onDestroyActionMode.
            DocRootFragment.this.listener.onSelectionModeChanged(true);
            return true;
        }

        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int itemId = item.getItemId();
            if (itemId == R.id.checked_documents_select_all) {
                // Select-all passes -1 to checkItem rather than a list position.
                DocRootFragment.this.checkItem(-1);
                return true;
            }

            if (itemId == R.id.checked_documents_delete) {
                final List<ScanDocument> list = getCheckedDocuments();
                // With nothing checked no dialog appears, yet the click still counts as handled.
                if (!list.isEmpty()) {
                    final AlertDialogFragmentBuilder builder = new AlertDialogFragmentBuilder();
                    builder.setTitle(item.getTitle());
                    builder.setIconAttr(android.R.attr.alertDialogIcon);
                    builder.setMessageId(R.string.checked_documents_delete_warning);
                    // Button 0 runs touch() on each document in the list taken when the menu item
                    // was clicked; button 1 only dismisses.
                    builder.setButton(0, R.string.button_ok,
                            new AlertDialogFragmentBuilder.DismissListener(new Runnable() {
                                @Override public void run() {
                                    for (ScanDocument document: list) {
                                        document.touch();
                                    }
                                }
                            }));
                    builder.setButton(1, R.string.button_cancel, new AlertDialogFragmentBuilder.DismissListener());
                    // The tag names this dialog in the activity's fragment manager.
                    builder.show(getActivity().getSupportFragmentManager(), "delete-documents");
                }
                return true;
            }

            if (itemId == R.id.checked_documents_batch) {
                List<ScanDocument> list = getCheckedDocuments();
                DocRootFragment.this.listener.onDocumentsBatch(list);
                return true;
            }

            if (itemId == R.id.checked_documents_copy) {
                List<ScanDocument> list = getCheckedDocuments();
                // Without a comparator the list is passed on in the order the adapter returns it.
                if (DocRootFragment.this.comparator != null) {
                    Collections.sort(list, DocRootFragment.this.comparator);
                }
                DocRootFragment.this.listener.onDocumentsCopied(list);
                return true;
            }

            if (itemId == R.id.checked_documents_share) {
                List<ScanDocument> list = getCheckedDocuments();
                if (DocRootFragment.this.comparator != null) {
                    Collections.sort(list, DocRootFragment.this.comparator);
                }
                DocRootFragment.this.listener.onDocumentsShared(list);
                return true;
            }
            // Returning false leaves unknown items to other handlers of the action mode.
            return false;
        }

        @Override public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            DocRootFragment.this.listener.onSelectionModeChanged(false);
        }
    };

    final List<ScanDocument> getCheckedDocuments() {
       // The cast relies on the selectable adapter being the BaseDocumentListAdapter made by
       // createAdapter.
       final BaseDocumentListAdapter adapter = (BaseDocumentListAdapter) getSelectableAdapter();
       return adapter.getCheckedItems();
    }

    @Override public void onItemLongClick(RecyclerView parent, View view, int position) {
        final SelectableAdapter adapter = getSelectableAdapter();
        // In selection mode a long press toggles the item. Otherwise it starts selection with it;
        // a tap opens the item.
        if (adapter != null && adapter.isSelectionMode()) {
            adapter.toggleChecked(position);
        } else {
            enterSelectionMode(position);
        }
    }

    /**
     * Starts selection at the given position using this fragment's action-mode callback;
     * onItemLongClick calls it when no selection is active.
     */
    public void enterSelectionMode(int position) {
        startActionMode(position, this.callback);
    }

}
