/*
 * Lists the documents under the root from app.openDocRoot(null), shown through a
 * DocumentListAdapter in a RecyclerView whose size is fixed.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.alvizo.sharpscan.doc.ScanDocContainer;

public class DocListSelectFragment extends BaseDocumentListFragment {

    @Override
    protected BaseDocumentListAdapter createAdapter() {
        return new DocumentListAdapter(getContext());
    }

    @Override
    protected ScanDocContainer createRepository(Context context) {
        return app.openDocRoot(null);
    }

    @Override
    protected void setupRecyclerView(RecyclerView recyclerView) {
        super.setupRecyclerView(recyclerView);
        // Item changes do not alter the RecyclerView's own size, so it skips a full relayout of
        // its parent.
        recyclerView.setHasFixedSize(true);
    }
}
