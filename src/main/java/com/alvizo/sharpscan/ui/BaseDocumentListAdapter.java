/*
 * Shows ScanDocuments in a RecyclerView. The RecyclerView callbacks are forwarded to public
 * create, bind and recycle methods that subclasses can override, and each row holder fills its
 * views from one document. Selection state comes from SelectableAdapter. The filter text set
 * through setFilterText makes every bound title, date and size highlight its matches in red. The
 * placeholder, the date format and the size format are read once in the constructor and shared by
 * all rows.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocument;
import com.alvizo.sharpscan.util.IntPair;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.ImageCheckBox;
import com.alvizo.sharpscan.widget.list.SelectableAdapter;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapt list of documents.
 */
public class BaseDocumentListAdapter extends SelectableAdapter {

    /**
     * The themed empty_preview drawable, shown in rows whose document has no cached preview; a
     * single instance is shared by all rows.
     */
    private final Drawable placeholderDrawable;
    /**
     * Formatted with the byte size text as its only argument.
     */
    private final String sizeFormat;
    /**
     * Formats every row's document date.
     */
    private final DateFormat dateFormat;

    /**
     * These overrides route RecyclerView callbacks to overridable methods typed with
     * DocumentViewHolder. The casts hold only while every holder comes from
     * createDocumentViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindViewHolder((DocumentViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDocumentViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((DocumentViewHolder) holder);
    }

    /////////////////// DocumentViewHolder ///////////////////

    protected abstract class DocumentViewHolder extends RecyclerView.ViewHolder {

        DocumentViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Called from recycleViewHolder when the holder is recycled.
         */
        abstract void unbind();

        /**
         * Called from bindViewHolder each time the holder is bound to a position.
         */
        abstract void bind(ScanDocument document);
    }

    /**
     * Row holder for one document. bind must set every view because holders are reused for other
     * documents.
     */
    private class DocumentRowViewHolder extends DocumentViewHolder {

        final ImageView thumbnail;
        final TextView titleView;
        final TextView sizeView;
        final TextView dateView;
        final TextView pageCountView;
        final ImageView warningIcon;
        final ImageCheckBox checkBox;
        final ProgressBar progressBar;
        final View waitCanvas;

        DocumentRowViewHolder(View convertView) {
            super(convertView);

            checkBox = (ImageCheckBox) convertView.findViewById(R.id.document_row_check);
            thumbnail = (ImageView) convertView.findViewById(R.id.document_row_image);
            waitCanvas = convertView.findViewById(R.id.document_row_wait_canvas);
            progressBar = (ProgressBar) convertView.findViewById(R.id.document_row_wait_indicator);
            titleView = (TextView) convertView.findViewById(R.id.document_row_title);
            sizeView = (TextView) convertView.findViewById(R.id.document_row_size);
            dateView = (TextView) convertView.findViewById(R.id.document_row_date);
            warningIcon = (ImageView) convertView.findViewById(R.id.document_row_warning);
            pageCountView = (TextView) convertView.findViewById(R.id.document_row_page_count);
            // Hands the row view to attachItemView once, when the holder is created rather than on
            // each bind.
            BaseDocumentListAdapter.this.attachItemView(convertView);
        }

        @Override
        void bind(ScanDocument document) {

            // Both branches set the check box and the selected flag, so a reused row never keeps
            // another document's selection.
            if (BaseDocumentListAdapter.this.isSelectionMode()) {
                // The checked state comes from the adapter's selection, looked up by document.
                final boolean isSelected = isChecked(document);
                this.checkBox.setVisibility(View.VISIBLE);
                this.checkBox.setChecked(isSelected);
                this.itemView.setSelected(isSelected);
            }
            else {
                checkBox.setVisibility(View.GONE);
                this.itemView.setSelected(false);
            }

            final Bitmap cachedThumb = document.getPreview();
            if (cachedThumb != null) {
                this.thumbnail.setImageBitmap(cachedThumb);
            } else {
                // Without a cached preview, show the themed placeholder so a reused row does not
                // keep the previous thumbnail.
                this.thumbnail.setImageDrawable(placeholderDrawable);
            }
            this.titleView.setText(highlightMatches(document.getTitle()));
            final int pageCount = document.getPagesCount();
            // A document with zero pages shows an empty count instead of "0".
            final String pageCountTitle = (pageCount == 0 ? "" : Integer.toString(pageCount));
            this.pageCountView.setText(pageCountTitle);

            final Date date = document.getDocumentDate();
            if (date != null) {
                // The date text is highlighted too, so the filter can match dates as they are
                // displayed.
                this.dateView.setText(highlightMatches(dateFormat.format(date)));
            }
            else {
                // Just clear text
                this.dateView.setText("");
            }
            String sizeTitle = null;
            final long size = document.getSize();
            // A size of 0 or less leaves sizeTitle null, which highlightMatches passes through, so
            // the view is cleared.
            if (size > 0) {
                final String str = Utils.formatByteSize(size);
                sizeTitle = String.format(sizeFormat, str);
            }
            this.sizeView.setText(highlightMatches(sizeTitle));
            // The warning icon is set on every bind, so a reused row does not keep it.
            warningIcon.setVisibility(document.hasWaitingPages() ? View.VISIBLE : View.GONE);

            final int processing = document.getProcessingCount();
            // When no page is processing, both the progress bar and its canvas are hidden.
            if (processing == 0) {
                waitCanvas.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else {
                // Progress counts pages already finished. For example, 5 pages with 2 still
                // processing shows 3 of 5.
                progressBar.setMax(pageCount);
                progressBar.setProgress(pageCount - processing);
                waitCanvas.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        void unbind() {
            // Nothing to clean now
        }
    }

    ///////////////////////////////////////////////////////////

    private String filterText;

    public void setFilterText(String filterText) {
        // TextUtils.equals treats two nulls as equal, so setting the same filter again skips the
        // full rebind; null and an empty string still count as different.
        if (!TextUtils.equals(this.filterText, filterText)) {
            this.filterText = filterText;
            // Every row is rebound, because any title, date or size may gain or lose highlights.
            notifyDataSetChanged();
        }
    }

    /**
     * Empty text yields null, which clears the view. With no filter the text is returned
     * unchanged, without spans.
     */
    private CharSequence highlightMatches(String text) {
        if (TextUtils.isEmpty(text)) return null;
        else if (TextUtils.isEmpty(filterText)) return text;
        else {
            // Each pair gives a span's start (first) and end (second) within the text.
            final List<IntPair> ranges = Utils.matchRanges(text, filterText);
            if (!ranges.isEmpty()) {
                final android.text.SpannableStringBuilder builder = new android.text.SpannableStringBuilder(text);
                // A span each, because setting one span again only moves it.
                for (IntPair pair : ranges) {
                    builder.setSpan(new android.text.style.ForegroundColorSpan(Color.RED), pair.first, pair.second, android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                return builder;
            }
            else {
                // Without a match, the plain text is returned without spans.
                return text;
            }
        }
    }

    public BaseDocumentListAdapter(Context context) {
        // Reads the empty_preview theme attribute once. The TypedArray must be recycled after use.
        final TypedArray themesAttributes = context.obtainStyledAttributes(new int[]{R.attr.empty_preview});
        this.placeholderDrawable = themesAttributes.getDrawable(0);
        themesAttributes.recycle();
        // Medium date format of the device locale.
        this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        this.sizeFormat = context.getString(R.string.document_size_format);
    }

    public DocumentViewHolder createDocumentViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_document, parent, false);
        return new DocumentRowViewHolder(convertView);
    }

    public void bindViewHolder(DocumentViewHolder holder, int position) {
        // The adapter position is used directly as the item position. Subclasses that add
        // non-document rows override this method.
        final ScanDocument document = (ScanDocument)getItem(position);
        holder.bind(document);
    }

    public void recycleViewHolder(DocumentViewHolder holder) {
        // Calls the SelectableAdapter recycling step first, then lets the holder release its own
        // state.
        super.onViewRecycled(holder);
        // Runs after the SelectableAdapter step, so the holder releases its state last.
        holder.unbind();
    }
}
