/*
 * Edits a document's title and paper size, built on the paper selection dialog. setupContent loads
 * the document whose UUID newInstance stored and fills the name field with its title. When a paper
 * size is chosen, onPaperSelected checks the name, applies the paper size and any title change,
 * and saves the document. With an empty name it shows a warning and returns false.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.PageSize;
import com.alvizo.sharpscan.doc.ScanDocument;

import java.util.UUID;

public class DocumentPropertiesDialog extends PaperSelectionDialog {
    private EditText nameEdit;
    private ScanDocument document;

    public String getTitle() {
        return getString(R.string.doc_props_title);
    }

    @Override
    public CharSequence getDialogTitle() {
        return getTitle();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.dialog_document_properties, parent);
    }

    @Override
    protected void setPaperAdapter(final PaperSizeAdapter paperAdapter) {
        paperAdapter.setOptions(true, true, null);
    }

    @Override
    protected void setupContent(Bundle savedState, View contentView, AlertDialog.Builder builder) {
        super.setupContent(savedState, contentView, builder);
        // The item resolved from the stored UUID must be a ScanDocument, or the cast fails.
        this.document = (ScanDocument) getDocItem();
        this.nameEdit = (EditText)contentView.findViewById(R.id.doc_props_name);
        this.nameEdit.setText(this.document.getTitle());
    }

    @Override
    protected boolean onPaperSelected(PageSize pageSize) {
        final Context context = getDialogContext();
        // The title is taken as typed, so a name of only spaces passes the empty check.
        final String title = this.nameEdit.getText().toString();
        if (!TextUtils.isEmpty(title)) {
            // Do not store mixed paper size
            if (pageSize != null && !"mixed".equals(pageSize.getKey())) {
                // Update paper size
                this.document.setPaperId(pageSize.getKey());
            }
            // An unchanged title keeps the modification time. touchModified runs before save so
            // the new modification time is stored.
            if (!TextUtils.equals(title, this.document.getTitle())) {
                // The modification time is touched only when the title really changed.
                this.document.setTitle(title);
                this.document.touchModified();
            }
            // Saved with the paper size and the title
            this.document.save();
            // True reports a saved change to the paper selection dialog; the empty-name branch
            // below returns false without saving anything.
            return true;
        }
        // Uses the dialog context rather than the fragment context to show the warning.
        Toast.makeText(context, R.string.doc_props_empty_name_warning, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * The UUID is only stored here; the document itself is looked up later in setupContent. A null
     * UUID is rejected at once.
     */
    public static DocumentPropertiesDialog newInstance(Context context, final UUID documentUUID) {
        if (documentUUID == null) throw new IllegalArgumentException("documentUUID == null");
        DocumentPropertiesDialog dialog = new DocumentPropertiesDialog();
        dialog.setDocItemUuid(documentUUID);
        return dialog;
    }
}
