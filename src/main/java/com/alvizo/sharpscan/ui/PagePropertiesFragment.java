/*
 * Dialog for choosing the paper size of one scanned page, built on PaperSelectionDialog.
 * newInstance records the page UUID, and setupContent fetches the page. setPaperAdapter labels the
 * auto entry with the paper the page was detected as, and onPaperSelected stores the chosen key on
 * the page.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.PageSize;
import com.alvizo.sharpscan.doc.ScanDocPage;

import java.util.UUID;

public class PagePropertiesFragment extends PaperSelectionDialog {
	private ScanDocPage page;

	@Override
	public CharSequence getDialogTitle() {
		return getString(R.string.page_props_title);
	}

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_page_properties, container);
    }

	@Override
	protected void setPaperAdapter(PaperSizeAdapter adapter) {
		final Context context = getDialogContext();
		// When the repository does not know the detected id, autoTitle stays null and the auto
		// entry keeps its own name.
		final String detectedId = ((ScanDocPage)getDocItem()).
				getDetectedPaperId();
		final PageSize detected = adapter.getRepository().findById(detectedId);
		final String autoTitle;
		if(detected != null){
			autoTitle = String.format(context.getString(R.string.paper_size_auto_def),
					detected.getDisplayName());
		} else {
			autoTitle = null;
		}
		// Auto is listed and mixed is not.
		adapter.setOptions(true, false, autoTitle);
	}

	@Override
	protected void setupContent(Bundle savedInstanceState, View contentView, AlertDialog.Builder builder) {
		super.setupContent(savedInstanceState, contentView, builder);
		// The page to edit
		this.page = (ScanDocPage)getDocItem();
	}

	@Override
	protected boolean onPaperSelected(PageSize paper) {
		// A null choice or the mixed entry leaves the page's paper id unchanged; the dialog still
		// returns true.
		if(paper != null && !"mixed".equals(paper.getKey())){
			page.setPaperId(paper.getKey());
		}
		return true;
	}

	public static PagePropertiesFragment newInstance(final UUID pageUUID){
		// A page UUID is required, and null fails here rather than later when the dialog looks up
		// its page.
		if(pageUUID == null){
			throw new IllegalArgumentException("pageUUID == null");
		}
		final PagePropertiesFragment frag = new PagePropertiesFragment();
		frag.setDocItemUuid(pageUUID);
		return frag;
	}
}
