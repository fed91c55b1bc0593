/*
 * Binds the pages of a scanned document into RecyclerView rows and keeps their order values in
 * step while a row is dragged. The RecyclerView callbacks forward to the public create, bind and
 * recycle methods. Each PageViewHolder fills its row from one ScanDocPage: a check box tied to the
 * selection state, a number taken from the page order, a preview or placeholder thumbnail, a
 * date/time/size summary and state indicators. During a drag, moveItem swaps the order values of
 * the two pages at each step, and finishMove has the owning document re-sort its pages once the
 * gesture ends.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.ScanDocPage;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.ImageCheckBox;
import com.alvizo.sharpscan.widget.list.SelectableAdapter;

import java.text.DateFormat;
import java.util.Date;

public class PageListAdapter extends SelectableAdapter {
	private final DateFormat mediumDateFormat;
	private final DateFormat timeFormat;
	/**
	 * Chosen in bind when the page reports a size of 0 bytes.
	 */
	private final String titleFormat; // (date;time)
	private final String titleSizeFormat; // (date;time;size)
	/**
	 * Shared by every holder: the thumbnail drawable of the first inflated row, shown for pages
	 * that draw no preview.
	 */
	private Drawable placeholderDrawable;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindPageHolder((PageViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createPageHolder(parent, viewType);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		recyclePageHolder((PageViewHolder)holder);
	}

	public PageListAdapter(Context context, SelectionListener listener) {
		super(listener);
		// Both formats follow the locale and the 12/24-hour setting read from the given context.
		this.mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		this.titleFormat = context.getString(R.string.page_title_format);
		this.titleSizeFormat = context.getString(R.string.page_title_size_format);
	}


	public PageViewHolder createPageHolder(ViewGroup parent, int viewType){
		final View v = LayoutInflater.from(parent.getContext()).
				inflate(R.layout.list_row_page, parent, false);
		return new PageViewHolder(v);
	}

	public void bindPageHolder(PageViewHolder holder, int position){
		holder.bind((ScanDocPage)getItem(position));
	}

	/**
	 * Drops the thumbnail image when a row is recycled so the holder keeps no reference to the
	 * page's image; bind sets an image again when the holder is reused.
	 */
	public void recyclePageHolder(PageViewHolder holder){
		super.onViewRecycled(holder);
		holder.clearThumbnail();
	}

	@Override
	public void moveItem(int from, int to) {
		// Runs after the base move. The pages that getItem returns at from and to trade their
		// order values, so for a one-row step orders 2 and 3 become 3 and 2, and the numbers shown
		// as order + 1 follow the rows.
		super.moveItem(from, to);
		ScanDocPage p1 = (ScanDocPage)getItem(from);
		ScanDocPage p2 = (ScanDocPage)getItem(to);

		long order = p1.getOrder();
		p1.setOrder(p2.getOrder());
		p2.setOrder(order);
	}

	@Override
	public void finishMove(int from, int to) {
		// Once the drag ends, the document that owns the page at from re-sorts its pages through
		// sortPages(true).
		super.finishMove(from, to);
		((ScanDocPage)getItem(from)).getDocument().sortPages(true);
	}

	class PageViewHolder extends RecyclerView.ViewHolder {
		final ImageCheckBox checkBox;
		final ImageView thumbnail;
		final TextView numberView;
		final TextView summaryView;
		final ProgressBar progressIndicator;
		final View waitCanvas;
		final ImageView warningIcon;

		private PageViewHolder(View itemView){
			super(itemView);
			this.checkBox = (ImageCheckBox)itemView.findViewById(R.id.page_row_check);
			this.numberView = (TextView)itemView.findViewById(R.id.page_row_number);
			this.thumbnail = (ImageView)itemView.findViewById(R.id.page_row_image);
			this.waitCanvas = itemView.findViewById(R.id.page_row_wait_canvas);
			this.progressIndicator = (ProgressBar)itemView.findViewById(R.id.page_row_indicator);
			this.summaryView = (TextView)itemView.findViewById(R.id.page_row_summary);
			this.warningIcon = (ImageView)itemView.findViewById(R.id.page_row_warning);

			// Only the first holder captures the layout's default thumbnail drawable; later
			// holders reuse it.
			if(placeholderDrawable == null){
				placeholderDrawable = this.thumbnail.getDrawable();
			}

			attachItemView(itemView);
		}

		private void bind(ScanDocPage page){
			final boolean selectionMode = isSelectionMode();
			// A row counts as checked only in selection mode, so checks left over from an earlier
			// selection are not drawn outside it.
			final boolean checked = selectionMode && isChecked(page);
			// Setup check mark
			if(selectionMode){
				this.checkBox.setVisibility(View.VISIBLE);
				this.checkBox.setChecked(checked);
				this.itemView.setSelected(checked);
			} else {
				// Holders are reused, so the unchecked, unselected state is set explicitly instead
				// of being left over from a previous page.
				this.checkBox.setVisibility(View.GONE);
				this.checkBox.setChecked(false);
				this.itemView.setSelected(false);
			}
			// Order is zero-based: a page with order 0 is shown as 1.
			this.numberView.setText(Long.toString(page.getOrder()+1));
			// When showPreview returns false, the placeholder replaces whatever image the reused
			// view still showed.
			if(!page.showPreview(this.thumbnail)) {
				this.thumbnail.setImageDrawable(placeholderDrawable);
			}
			final Date date = page.getDate();
			final String dateStr = mediumDateFormat.format(date);
			final String timeStr = timeFormat.format(date);
			final int pageState = page.getPageState();
			final long bytes = page.getSizeBytes();
			final String summaryTitle;
			// A size of 0 leaves the size out of the summary; otherwise the third argument is the
			// byte count formatted by Utils.formatByteSize.
			if(bytes == 0){
				summaryTitle = String.format(titleFormat, dateStr, timeStr);
			} else {
				summaryTitle = String.format(
						titleSizeFormat,
						dateStr,
						timeStr,
						Utils.formatByteSize(bytes));
			}

			this.summaryView.setText(summaryTitle);
			// Pages that are not yet exportable get the wait overlay and the spinner; exportable
			// pages hide both.
			if(ScanDocPage.isExportable(pageState)){
				this.waitCanvas.setVisibility(View.GONE);
				this.progressIndicator.setVisibility(View.GONE);
			} else {
				this.waitCanvas.setVisibility(View.VISIBLE);
				this.progressIndicator.setVisibility(View.VISIBLE);
			}

			// The warning icon shows only while the page state counts as pending.
			this.warningIcon.setVisibility(ScanDocPage.isPending(pageState)?
					View.VISIBLE : View.GONE);
		}

		private void clearThumbnail(){
			this.thumbnail.setImageDrawable(null);
		}
	}
}
