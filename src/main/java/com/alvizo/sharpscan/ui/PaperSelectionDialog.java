/*
 * Base dialog for picking a paper size for one document object, found by UUID in the app's
 * document tree; subclasses configure the adapter in setPaperAdapter and decide in onPaperSelected
 * what OK does. setDocItemUuid must be called before the dialog is shown, or setupContent throws;
 * the UUID is saved and restored across recreation. New and Edit open CustomPaperEditDialog with
 * this dialog as target, and its onPaperSaved and onPaperDeleted callbacks refill the spinner and
 * reselect an entry. Edit is enabled only while a fixed paper is selected.
 */
package com.alvizo.sharpscan.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.PageSize;
import com.alvizo.sharpscan.doc.ScanDocObject;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.BaseDialogFragment;

import java.util.UUID;

public abstract class PaperSelectionDialog extends BaseDialogFragment implements CustomPaperEditDialog.PaperListener {
    private UUID docItemUuid;
    private ScanDocObject item;
    private Spinner paperSpinner;
    private PaperSizeAdapter paperAdapter;
    private Button newPaperButton;
    private Button editPaperButton;
    private DialogInterface.OnClickListener okListener;

    /**
     * Keeps the Edit button in step with the selection: enabled only for a fixed paper, and
     * disabled when nothing is selected.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (null != editPaperButton) {
                final PageSize paper = paperAdapter.getItem(position);
                editPaperButton.setEnabled(paper.isFixed());
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (null != editPaperButton) {
                editPaperButton.setEnabled(false);
            }
        }
    };

    protected abstract void setPaperAdapter(PaperSizeAdapter adapter);
    protected abstract boolean onPaperSelected(PageSize paper);

    @Override
    protected void setupContent(Bundle savedInstanceState, View contentView, AlertDialog.Builder builder) {
        // Restore instance UUID
        if (savedInstanceState != null) {
            docItemUuid = Utils.parcelableToUuidOrDefault(savedInstanceState.getParcelable("DOC_ITEM_UUID"), docItemUuid);
        }
        // Either a set UUID or a restored one is required, and it must resolve to an object in the
        // document tree; otherwise IllegalStateException is thrown.
        if (docItemUuid == null) {
            throw new IllegalStateException("Cannot show properties for unknown document item");
        }

        item = SharpScanApp.getInstance().getDocRoot().findNestedByUuid(docItemUuid);
        if (null == item) {
            throw new IllegalStateException("Cannot find document object for UUID " + docItemUuid.toString());
        }

        if (builder != null) {
            builder.setPositiveButton(getString(R.string.button_ok), okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Set paper size and save paper sizes
                    PageSize paper = (PageSize) paperSpinner.getSelectedItem();
                    // The dialog closes only when the subclass accepts the paper; onStart
                    // registers this listener through keepOpenOnClick.
                    if (onPaperSelected(paper)) {
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        paperSpinner = (Spinner) contentView.findViewById(R.id.props_paper_size);
        if (null != paperSpinner) {
            paperAdapter = new PaperSizeAdapter(getDialogContext());
            // The subclass gets the adapter before populate fills it.
            setPaperAdapter(paperAdapter);
            paperAdapter.populate();
            paperAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            paperSpinner.setAdapter(paperAdapter);
            paperSpinner.setOnItemSelectedListener(itemSelectedListener);
            // The item's description is looked up in the list; a negative position, meaning it was
            // not found, is clamped to 0, the first entry.
            final int paper = Math.max(0, paperAdapter.getPaperPosition(item.getDescription()));
            paperSpinner.setSelection(paper);
        }
        newPaperButton = (Button) contentView.findViewById(R.id.props_new_custom_paper);
        if (null != newPaperButton) {
            newPaperButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PageSize paper = (PageSize) paperSpinner.getSelectedItem();
                    // Passes the selected paper's key with newPaper true, so the editor copies
                    // that paper's values into a new, uniquely named one.
                    CustomPaperEditDialog.newInstance(PageSize.keyOf(paper), true, PaperSelectionDialog.this)
                            .show(getActivity().getSupportFragmentManager(), "new_paper");
                }
            });
        }
        editPaperButton = (Button) contentView.findViewById(R.id.props_edit_custom_paper);
        if (null != editPaperButton) {
            editPaperButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PageSize paper = (PageSize) paperSpinner.getSelectedItem();
                    // With nothing selected there is no paper to edit, so the click is ignored.
                    if (null == paper) {
                        return;
                    }
                    CustomPaperEditDialog.newInstance(paper.getKey(), false, PaperSelectionDialog.this)
                            .show(getActivity().getSupportFragmentManager(), "edit_paper");
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // okListener is set only when a builder was supplied to setupContent.
        if (okListener != null) {
            keepOpenOnClick(DialogInterface.BUTTON_POSITIVE, okListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("DOC_ITEM_UUID", new ParcelUuid(docItemUuid));
    }

    /**
     * Null until setupContent has resolved the UUID.
     */
    protected ScanDocObject getDocItem() {
        return item;
    }

    /**
     * Set property object UUID
     * @param docItemUuid Check doc for items with the UUID
     * @throws IllegalArgumentException if UUID is null
     */
    protected void setDocItemUuid(UUID docItemUuid) {
        if (docItemUuid != null) {
            this.docItemUuid = docItemUuid;
        } else {
            throw new IllegalArgumentException("Doc Item UUID is null");
        }
    }

    @Override
    public void onPaperSaved(@Nullable final String paperId) {
        if (null != paperSpinner) {
            paperAdapter.clear();
            paperAdapter.populate();
            // The saved paper is selected by its key; a null key or a key that is not found falls
            // back to position 0.
            final int paper = Math.max(0, paperId != null ? paperAdapter.getPaperPosition(paperId) : -1);
            paperSpinner.setSelection(paper);
        }
    }

    @Override
    public void onPaperDeleted(String paperId) {
        if (null != paperSpinner) {
            // The paper is already gone from the list, so the old position is the spinner's. Selection
            // moves to the entry before it, clamped at 0. Example: deleting at 3 selects 2.
            final int oldPosition = paperSpinner.getSelectedItemPosition();
            paperAdapter.clear();
            paperAdapter.populate();
            // Clamping keeps the first entry selected when the deleted paper was at position 0.
            final int newPosition = Math.max(0, oldPosition - 1);
            paperSpinner.setSelection(newPosition);
        }
    }
}
