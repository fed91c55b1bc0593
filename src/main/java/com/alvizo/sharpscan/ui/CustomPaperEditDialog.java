/*
 * Edits an existing custom paper size, or creates a new one, in the app's shared paper list, and
 * reports the saved or deleted paper id to the target fragment through PaperListener. newInstance
 * stores the paper id and the new flag. setupContent restores them after recreation, adds OK and
 * Cancel (plus Delete when editing), and fills the name, width, height and units from the paper
 * with that id. For a new paper that id names the paper to copy from, and the name is made unique
 * in the list. onStart passes the OK listener to keepOpenOnClick, and that listener dismisses only
 * when savePaper returns true.
 */
package com.alvizo.sharpscan.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.PageSize;
import com.alvizo.sharpscan.doc.PaperSizeList;
import com.alvizo.sharpscan.widget.BaseDialogFragment;

public class CustomPaperEditDialog extends BaseDialogFragment  {

    public interface PaperListener {
        /**
         * Callback to notify paper has been saved
         * @param paperId Saved paper identifier
         */
        void onPaperSaved(@Nullable String paperId);

        /**
         * Callback to notify paper has been deleted
         * @param paperId Deleted paper identifier
         */
        void onPaperDeleted(@Nullable String paperId);
    }

    /**
     * Id of the paper being edited, or of the paper a new one is copied from; may be null.
     */
    private String paperId;
    private boolean newPaper;
    private EditText nameField;
    private EditText widthField;
    private EditText heightField;
    private SwitchCompat unitsSwitch;
    private DialogInterface.OnClickListener okListener;

    /**
     * Taken from the app singleton when the fragment is constructed and shared with every other
     * user of the paper list.
     */
    private final PaperSizeList paperRepository = SharpScanApp.getInstance().getPaperSizes();

    private CompoundButton.OnCheckedChangeListener unitsListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The switch's new state gives the target units and its old state is the opposite.
            // Example: turning it on with width "210" converts 0 to 1, giving about 8.2677 inches;
            // an empty or unparsable field is cleared, because convertUnits returns null.
            final int oldUnits = unitsToIndex(!isChecked), newUnits = unitsToIndex(isChecked);
            String newValue = widthField.getText().toString();
            newValue = convertUnits(newValue, oldUnits, newUnits);
            widthField.setText(newValue);
            newValue = heightField.getText().toString();
            newValue = convertUnits(newValue, oldUnits, newUnits);
            heightField.setText(newValue);
        }
    };

    // 1 for inches, 0 for millimeters
    private int unitsToIndex(boolean inches) {
        return inches ? 1 : 0;
    }

    @Override
    public CharSequence getDialogTitle() {
        return getTitleText();
    }

    /**
     * A null id always counts as new, even when newPaper is false.
     */
    private boolean isNewPaper() {
        return newPaper || paperId == null;
    }

    private PageSize getPaper() {
        if (paperId != null) {
            return paperRepository.findById(paperId);
        }
        return null;
    }

    public static CustomPaperEditDialog newInstance(@Nullable final String paperId, final boolean newPaper, final Fragment target) {
        final CustomPaperEditDialog fragment = new CustomPaperEditDialog();
        fragment.paperId = paperId;
        fragment.newPaper = newPaper;
        // The target fragment is how savePaper and deletePaper find the listener to call.
        fragment.setTargetFragment(target, 1);
        return fragment;
    }

    public String getTitleText() {
        return isNewPaper() ? getString(R.string.custom_paper_title_new) : getString(R.string.custom_paper_title_edit);
    }

    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container) {
        return inflater.inflate(R.layout.dialog_custom_paper, container);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState, View contentView, AlertDialog.Builder builder) {
        // Restore paper state after recreation
        if (savedInstanceState != null) {
            // The current field values serve as defaults when the bundle lacks a key.
            paperId = savedInstanceState.getString("PAPER_ID", paperId);
            newPaper = savedInstanceState.getBoolean("NEW_PAPER", newPaper);
        }
        builder.setPositiveButton(R.string.button_ok, okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (savePaper()) {
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Delete is offered only for an existing paper, so deletePaper never runs for a new one.
        if (!isNewPaper()) {
            builder.setNeutralButton(R.string.custom_paper_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (deletePaper()) {
                        dialog.dismiss();
                    }
                }
            });
        }
        this.nameField = contentView.findViewById(R.id.custom_paper_name);
        this.widthField = contentView.findViewById(R.id.custom_paper_width);
        this.heightField = contentView.findViewById(R.id.custom_paper_height);
        this.unitsSwitch = contentView.findViewById(R.id.custom_paper_units);
        PageSize paperSize = getPaper();
        if (paperSize != null) {
            String title;
            if (isNewPaper()) {
                // A new paper copied from an auto or mixed paper gets the generic custom title, made
                // unique within the list. An edited paper keeps its name.
                title = PaperSizeList.isAutoOrMixedPaper(paperSize) ? getDialogContext().getString(R.string.custom_paper_title) : paperSize.getDisplayName();
            } else {
                title = paperSize.getDisplayName();
            }
            // Only a new paper's name is run through uniqueTitle; an edited paper shows its name
            // unchanged.
            final String uniqueTitle = isNewPaper() ? paperRepository.uniqueTitle(title) : title;
            nameField.setText(uniqueTitle);
            // A zero or negative size leaves its field blank instead of showing "0.0".
            if (paperSize.getWidth() > 0.0f) {
                widthField.setText(Float.toString(paperSize.getWidth()));
            }
            if (paperSize.getHeight() > 0.0f) {
                heightField.setText(Float.toString(paperSize.getHeight()));
            }
            // Any nonzero unit turns the switch on, which unitsToIndex reads as inches.
            unitsSwitch.setChecked(paperSize.getUnit() != 0);
        }
        // Attached once the values are shown in the paper's own units.
        this.unitsSwitch.setOnCheckedChangeListener(unitsListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // OK is registered again here, after the dialog's buttons exist, so that a failed save can
        // keep the dialog open.
        keepOpenOnClick(DialogInterface.BUTTON_POSITIVE, okListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (paperId != null) {
            outState.putString("PAPER_ID", paperId);
        }
        // Always written, unlike the id, so a restored dialog keeps its new or edit mode.
        outState.putBoolean("NEW_PAPER", newPaper);
    }

    /**
     * Returns true only after the list has been saved; a false result keeps the dialog open, and
     * no callback is made.
     */
    private boolean savePaper() {
        boolean result = false;
        // Get paper name and paper size
        final String paperName = this.nameField.getText().toString();
        // An empty name or a title already in the list returns false, and the dialog stays open. An
        // edited paper may keep its own name.
        final PageSize editedPaper = isNewPaper() ? null : getPaper();
        if (TextUtils.isEmpty(paperName)) {
            // Paper name is empty
        } else if (paperRepository.hasTitle(paperName) && (editedPaper == null || !paperName.equals(editedPaper.getDisplayName()))) {
            // Another paper with the same name exists
        } else {
            float paperWidth, paperHeight;
            // An empty field counts as 0. Text that is not a number returns false at once, before
            // anything is saved.
            try {
                final String width = this.widthField.getText().toString();
                if (TextUtils.isEmpty(width)) {
                    paperWidth = 0;
                } else {
                    paperWidth = Float.parseFloat(width);
                }
                final String height = this.heightField.getText().toString();
                if (TextUtils.isEmpty(height)) {
                    paperHeight = 0;
                } else {
                    paperHeight = Float.parseFloat(height);
                }
            } catch (NumberFormatException e) {
                return false;
            }
            // At least one positive size is needed. Example: width "0" and an empty height both
            // give 0, so nothing is saved and false is returned.
            if ((paperWidth > 0.0f) || (paperHeight > 0.0f)) {
                final int units = unitsToIndex(unitsSwitch.isChecked());
                @Nullable String savedKey = null;
                // A new paper is added with paperId, name, units and sizes, and the key that add
                // returns is reported. An existing paper is changed only when it is found and
                // isFixed(); otherwise savedKey stays null, but the list is still saved and true
                // is returned.
                if (isNewPaper()) {
                    // Create new paper
                    savedKey = paperRepository.add(paperId, paperName, units, paperWidth, paperHeight);
                } else {
                    final PageSize paperSize = paperRepository.findById(paperId);
                    if (paperSize != null && paperSize.isFixed()) {
                        paperSize.setDisplayName(paperName);
                        paperSize.setUnit(units);
                        paperSize.setWidth(paperWidth);
                        paperSize.setHeight(paperHeight);
                        savedKey = paperSize.getKey();
                    }
                }
                paperRepository.save();
                result = true;
                try {
                    // A target that does not implement PaperListener causes a ClassCastException,
                    // which is ignored; the save itself has already happened.
                    final PaperListener target = (PaperListener) getTargetFragment();
                    if (target != null) {
                        target.onPaperSaved(savedKey);
                    }
                } catch (ClassCastException e) {
                    // no targets accept result
                }
            }
        }
        return result;
    }

    /**
     * Removes and saves without checking the outcome, and always returns true, so the Delete
     * button always closes the dialog.
     */
    private boolean deletePaper() {
        paperRepository.remove(paperId);
        paperRepository.save();
        try {
            final PaperListener target = (PaperListener) getTargetFragment();
            if (target != null) {
                target.onPaperDeleted(paperId);
            }
        } catch (ClassCastException e) {
            // no targets accept result
        }
        return true;
    }

    /**
     * Returns null for empty or non-numeric input, and the text unchanged when the units match.
     * Example: "8.5" in inches becomes about 215.9 mm.
     */
    private String convertUnits(@Nullable String value, int oldUnits, int newUnits) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        if (oldUnits == newUnits) {
            return value;
        }
        float number;
        try {
            number = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return null;
        }
        // The value goes to millimeters first and then to inches if needed, so each direction uses
        // the single factor 25.4.
        if (oldUnits == 1) { // From inches to mm
            number *= 25.4F;
        }
        if (newUnits == 1) { // From mm to inches
            number /= 25.4F;
        }
        return Float.toString(number);
    }
}
