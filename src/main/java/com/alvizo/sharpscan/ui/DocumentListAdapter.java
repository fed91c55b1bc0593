/*
 * Lists documents after one fixed header row that stands for creating a new document. Every
 * adapter position is shifted by headerCount, so position 0 is the header and position p of 1 or
 * more is document index p - 1. getItemViewType marks document rows 0 and the header 1,
 * createDocumentViewHolder builds a NewDocumentViewHolder for type 1, and that holder shows the
 * theme's new-document icon and title whatever it is bound to.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocument;

/**
 * List adapter object for all documents
 */
public class DocumentListAdapter extends BaseDocumentListAdapter {
    /**
     * Number of rows before the first document; every position conversion below adds or subtracts
     * it.
     */
    private final int headerCount = 1;
    private final Bitmap newIcon;
    private final String newTitle;

    public DocumentListAdapter(Context context) {
        super(context);
        final TypedValue value = new TypedValue();
        // The icon comes from a theme attribute, so its resolved resource id is decoded into a
        // bitmap once, here, and reused for each header bind.
        context.getTheme().resolveAttribute(R.attr.document_new, value, true);
        this.newIcon = BitmapFactory.decodeResource(context.getResources(), value.resourceId);
        this.newTitle = context.getString(R.string.document_new_title);
    }

    @Override
    public Object getItem(final int position) {
        // Returns null for the header row rather than a document.
        return getDocument(position);
    }

    public ScanDocument getDocument(final int position) {
        if (isDocumentPosition(position)) {
            return (ScanDocument) super.getItem(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // One more than the number of documents, so an empty list still shows the header.
        return getDataCount() + headerCount;
    }

    @Override
    public int getItemViewType(int position) {
        return isDocumentPosition(position) ? 0 : 1;
    }

    @Override
    public DocumentViewHolder createDocumentViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == 0) {
            return super.createDocumentViewHolder(parent, viewType);
        }
        if (viewType == 1) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_document, parent, false);
            return new NewDocumentViewHolder(view);
        }
        // Only view types 0 and 1 are produced by getItemViewType; any other value is rejected.
        throw new IllegalArgumentException("Unknown viewType " + viewType);
    }

    @Override
    public void bindViewHolder(final DocumentViewHolder holder, final int position) {
        if (isDocumentPosition(position)) {
            super.bindViewHolder(holder, position);
        } else {
            // The header is bound with null; NewDocumentViewHolder ignores the argument.
            holder.bind(null);
        }
    }

    @Override
    public boolean isDocumentPosition(final int position) {
        return position >= headerCount;
    }

    @Override
    public int toDocumentIndex(final int position) {
        // Example: adapter position 3 is document index 2, and toAdapterPosition(2) gives 3 back.
        return position - headerCount;
    }

    @Override
    public int toAdapterPosition(final int index) {
        return index + headerCount;
    }

    class NewDocumentViewHolder extends BaseDocumentListAdapter.DocumentViewHolder {
        final ImageView thumbnail;
        final TextView titleView;

        NewDocumentViewHolder(final View rootView) {
            super(rootView);
            // Set views
            this.thumbnail = rootView.findViewById(R.id.document_row_image);
            this.titleView = rootView.findViewById(R.id.document_row_title);
            // Listeners
            attachItemView(rootView);
        }

        @Override
        void bind(final ScanDocument document) {
            // Same bitmap and title for every header bind, so unbind has nothing to release.
            thumbnail.setImageBitmap(newIcon);
            titleView.setText(newTitle);
        }

        @Override
        void unbind() {
            // NOP
        }
    }
}
