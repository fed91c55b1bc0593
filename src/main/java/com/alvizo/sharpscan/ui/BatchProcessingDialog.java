/*
 * Shows a dialog where the user picks batch settings for a set of pages, and on OK passes one
 * shared options object to each of those pages that can still be found. The pages are kept as
 * UUIDs, which are saved and restored with the instance state and looked up again in the document
 * tree when OK is pressed. Each switch listener first copies every view into the options
 * (readViews), then changes one field, then writes all fields back to the views (updateViews), so
 * the options and the views stay in step. On OK, the color mode and strong-shadow choice are also
 * stored app-wide when options.isDirty() reports true.
 */
package com.alvizo.sharpscan.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.PageObserver;
import com.alvizo.sharpscan.doc.ScanDocObject;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.BaseDialogFragment;
import com.alvizo.sharpscan.widget.LinkedSwitch;

import java.util.List;
import java.util.UUID;

public class BatchProcessingDialog extends BaseDialogFragment {
    RadioGroup colorGroup;
    CheckBox strongShadows;
    SwitchCompat rotatePages;
    CheckBox resetOrientation;
    RadioButton rotateNone;
    RadioGroup rotateGroup;
    SwitchCompat resetCorners;
    SwitchCompat forceProcessing;
    LinkedSwitch profileSwitch;
    /**
     * Page UUIDs, not the pages themselves, so the list can go into the saved state and be
     * resolved against the current document tree at OK time.
     */
    private UUID[] items;
    /**
     * One instance for the life of the dialog: the listeners change it, and on OK the same object
     * is handed to every page, so all the pages share it.
     */
    private final PageObserver.ChangeFlags options = new PageObserver.ChangeFlags();

    private void setItems(final List<? extends ScanDocObject> docs) {
        items = ScanDocObject.toUuidArray(docs);
    }

    /**
     * Rejects a null context or page list with IllegalArgumentException; the title comes from a
     * string resource and the pages are reduced to their UUIDs.
     */
    public static BatchProcessingDialog createBatchDialog(final @NonNull Context context, final List<? extends ScanDocObject> pages) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (pages == null) {
            throw new IllegalArgumentException("pages is null");
        }
        BatchProcessingDialog dialog = new BatchProcessingDialog();
        dialog.setDialogTitle(context.getString(R.string.batch_title));
        dialog.setItems(pages);
        return dialog;
    }

    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container) {
        return inflater.inflate(R.layout.dialog_batch_processing, container);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState, View contentView, AlertDialog.Builder builder) {
        if (builder != null) {
            // The color group, strong-shadow box and rotate group have no listeners, so their
            // state reaches the options only through this readViews call, before applyOptions runs
            // and before the pages receive the options.
            builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
                readViews();
                applyOptions();
                dialog.dismiss();
                // Set options
                if (items != null) {
                    for (UUID uuid: items) {
                        // Each UUID is looked up again here; a page that is no longer found gives
                        // null, and null or any object that is not a PageObserver fails instanceof
                        // and is skipped.
                        final ScanDocObject item = app.getDocRoot().findNestedByUuid(uuid);
                        if (item instanceof PageObserver) {
                            ((PageObserver)item).setExportListener(options);
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                dialog.cancel();
            });
        }
        if (contentView != null) {
            profileSwitch = contentView.findViewById(R.id.batch_change_profile);
            // readViews runs before the field is set so that unsaved choices in other views are
            // copied into the options first and are not undone when updateViews writes all fields
            // back.
            profileSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                readViews();
                options.dirty = isChecked;
                updateViews();
            });
            colorGroup = contentView.findViewById(R.id.batch_color_group);
            strongShadows = contentView.findViewById(R.id.batch_strong_shadows);
            rotatePages = contentView.findViewById(R.id.batch_rotate_pages);
            rotatePages.setOnCheckedChangeListener((buttonView, isChecked) -> {
                readViews();
                options.visible = isChecked;
                updateViews();
            });
            resetOrientation = contentView.findViewById(R.id.batch_reset_orientation);
            resetOrientation.setOnCheckedChangeListener((buttonView, isChecked) -> {
                readViews();
                options.enabled = isChecked;
                updateViews();
            });
            rotateNone = contentView.findViewById(R.id.batch_rotate_none);
            rotateGroup = contentView.findViewById(R.id.batch_rotate_group);
            resetCorners = contentView.findViewById(R.id.batch_reset_corners);
            resetCorners.setOnCheckedChangeListener((buttonView, isChecked) -> {
                readViews();
                options.selected = isChecked;
                updateViews();
            });
            forceProcessing = contentView.findViewById(R.id.batch_force_processing);
            forceProcessing.setOnCheckedChangeListener((buttonView, isChecked) -> {
                readViews();
                options.animating = isChecked;
                updateViews();
            });
        }
        // After recreation the options object is new, so it is rebuilt from the views' current
        // states. On first show only the color mode and strong shadows are seeded from the app
        // settings; the other flags keep their ChangeFlags defaults.
        if (savedInstanceState != null) {
            this.items = Utils.parcelablesToUuids(savedInstanceState.getParcelableArray("Items_UUIDs"));
            readViews();
            updateViews();
        } else {
            // Read global options
            options.revision = app.loadProcessingMode();
            options.locked = app.isStrongShadows();
            // Update views
            updateViews();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.items != null) {
            // Stored under the same key that setupContent reads back; with no items nothing is
            // written.
            outState.putParcelableArray("Items_UUIDs", Utils.uuidsToParcelables(this.items));
        }
    }

    private void updateViews() {
        profileSwitch.setChecked(options.dirty);
        // The color mode codes are 1 no-binarize, 2 binary, 3 gray and 4 color, matching
        // readViews; any other value clears the group. Example: a stored mode of 3 checks gray,
        // and reading it back gives 3 again.
        switch (options.revision) {
            case 1:
                colorGroup.check(R.id.batch_color_no_binarize);
                break;
            case 2:
                colorGroup.check(R.id.batch_color_binary);
                break;
            case 3:
                colorGroup.check(R.id.batch_color_gray);
                break;
            case 4:
                colorGroup.check(R.id.batch_color_color);
                break;
            default:
                colorGroup.clearCheck();
                break;
        }
        strongShadows.setChecked(options.locked);
        rotatePages.setChecked(options.visible);
        resetOrientation.setChecked(options.enabled);
        // The "none" rotation choice is shown only while reset orientation is checked.
        rotateNone.setVisibility(options.enabled ? View.VISIBLE : View.GONE);
        // Rotation is in degrees. For 0 with reset orientation off, check(-1) clears the group
        // because the "none" button is hidden; a value outside 0, 90, 180 and 270 leaves the group
        // as it was.
        switch (options.index) {
            case 0:
                rotateGroup.check(options.enabled ? R.id.batch_rotate_none : -1);
                break;
            case 90:
                rotateGroup.check(R.id.batch_rotate_right);
                break;
            case 180:
                rotateGroup.check(R.id.batch_rotate_180);
                break;
            case 270:
                rotateGroup.check(R.id.batch_rotate_left);
                break;
        }
        resetCorners.setChecked(options.selected);
        forceProcessing.setChecked(options.animating);
    }

    private void readViews() {
        options.dirty = profileSwitch.isChecked();
        switch (colorGroup.getCheckedRadioButtonId()) {
            case R.id.batch_color_no_binarize:
                options.revision = 1;
                break;
            case R.id.batch_color_binary:
                options.revision = 2;
                break;
            case R.id.batch_color_gray:
                options.revision = 3;
                break;
            case R.id.batch_color_color:
                options.revision = 4;
                break;
            default:
                // No selected color button reads as -1, which updateViews turns back into a
                // cleared group.
                options.revision = -1;
        }
        options.locked = strongShadows.isChecked();
        options.visible = rotatePages.isChecked();
        options.enabled = resetOrientation.isChecked();
        switch (rotateGroup.getCheckedRadioButtonId()) {
            case R.id.batch_rotate_none:
                options.index = 0;
                break;
            case R.id.batch_rotate_right:
                options.index = 90;
                break;
            case R.id.batch_rotate_180:
                options.index = 180;
                break;
            case R.id.batch_rotate_left:
                options.index = 270;
                break;
            default:
                // A cleared rotate group reads as 0, the same as "none", so the two cannot be told
                // apart after reading.
                options.index = 0;
        }
        options.selected = resetCorners.isChecked();
        options.animating = forceProcessing.isChecked();
    }

    private void applyOptions() {
        // Only the color mode and strong shadows are written to the app settings; the rotation and
        // reset flags reach the pages alone.
        if (options.isDirty()) {
            app.setProcessingMode(options.revision);
            app.setStrongShadows(options.locked);
        }
    }
}
