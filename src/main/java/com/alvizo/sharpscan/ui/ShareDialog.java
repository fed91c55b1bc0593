package com.alvizo.sharpscan.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.Log;

import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.app.pro.R;
import com.alvizo.sharpscan.doc.IScanDocExport;
import com.alvizo.sharpscan.doc.ScanDocObject;
import com.alvizo.sharpscan.doc.ScanDocShareTask;
import com.alvizo.sharpscan.util.GrowableArray;
import com.alvizo.sharpscan.util.MimeType;
import com.alvizo.sharpscan.util.Utils;
import com.alvizo.sharpscan.widget.ShareDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * ShareDialog help to create dialog for sharing Document objects
 */
public class ShareDialog extends ShareDialogFragment {
    /**
     * Each item is exported from the shared app instance, so every dialog refers to the same
     * object.
     */
    protected final SharpScanApp sharpScanApp = SharpScanApp.getInstance();

    /**
     * Collect formats from all items that could export any of required formats
     * @param items List of items to export
     * @param requiredTypes List of allowed mime types
     * @param requestId Export request ID
     * @param output Optional UUIDs passed to the exporters
     * @return NULL if no appropriate formats are available or formats collected from all items
     * @throws IllegalArgumentException when <code>items</code>, <code>requiredTypes</code> is null
     */
    private static IScanDocExport.ExportFormat[] collectExportFormats(final @NonNull List<? extends ScanDocObject> items, final @NonNull String[] requiredTypes, int requestId, UUID[] output) {
        if (items == null) {
            throw new IllegalArgumentException("items is null");
        }
        if (requiredTypes == null) {
            throw new IllegalArgumentException("requiredTypes is null");
        }
        // Collect all formats
        final List<IScanDocExport.ExportFormat> allFormats = new ArrayList<>();
        // Items marked removed are skipped quietly. Any other item that does not implement
        // IScanDocExport empties the whole collection and stops the loop, so one unsupported item
        // makes the call return null.
        for (final ScanDocObject item: items) {
            if (item.isRemoved()) {
                continue;
            }
            if (!(item instanceof IScanDocExport)) {
                Log.w("SharpScan", String.format("Try to export unsupported object %s", Utils.safeToString(item)));
                allFormats.clear();
                break;
            }
            // An exporter that returns null for these types adds nothing, but it does not cancel
            // the other items' formats.
            final IScanDocExport.ExportFormat[] formats = ((IScanDocExport)item).getFormats(requiredTypes, requestId, output);
            if (null != formats) {
                allFormats.addAll(Arrays.asList(formats));
            }
        }
        // Returns null rather than an empty array, so callers test the result with
        // Utils.isNullOrEmpty.
        if (allFormats.isEmpty()) {
            return null;
        }
        final IScanDocExport.ExportFormat[] formats;
        // The array is sized exactly, so toArray fills this instance and the same array is
        // returned.
        allFormats.toArray(formats = new IScanDocExport.ExportFormat[allFormats.size()]);
        return formats;
    }

    /**
     * Null in gives null out. Otherwise one MIME type per format is taken, in order, and the list
     * is then normalized by MimeType.
     */
    private static String[] getMimeTypes(final @Nullable IScanDocExport.ExportFormat[] formats) {
        if (null == formats) {
            return null;
        }
        final String[] types = new String[formats.length];
        for (int i=0; i<formats.length; ++i) {
            types[i] = formats[i].mimeType;
        }
        return MimeType.normalizeList(types, false);
    }

    /**
     * Create new {@link ShareDialog} to share variety of items
     * @param title Optional dialog title
     * @param items Items to shared with. Items could be of any type.
     * If some items are not supported, no request will be send.
     * @param context Context used to create strings in dialog
     * @return {@link ShareDialog} if success or null on error
     * @throws IllegalArgumentException when <code>items</code> is null
     */
    public static @Nullable ShareDialog createShareDialog(final @NonNull Context context, final String title, final @NonNull List<? extends ScanDocObject> items, final @Nullable ScanDocObject fileType) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (items == null) {
            throw new IllegalArgumentException("items is null");
        }
        // An empty list returns before any exporter is asked for formats.
        if (items.isEmpty()) {
            // No items
            return null;
        }
        // Collect image formats
        final IScanDocExport.ExportFormat[] imageFormats = collectExportFormats(items, new String[]{"image/*",}, 0, null);
        // Collect Document formats
        final IScanDocExport.ExportFormat[] documentFormats;
        if (null == fileType) {
            documentFormats = collectExportFormats(items, new String[]{"application/pdf",}, 0, null);
        } else {
            // With a fileType, PDF formats come only from that one object. The UUIDs of all items,
            // in list order, are passed to its getFormats as the output array.
            final GrowableArray<UUID> requestId = new GrowableArray<>(UUID[].class, items.size());
            for (ScanDocObject item: items) {
                requestId.add(item.getUuid());
            }
            documentFormats = collectExportFormats(Arrays.asList(fileType), new String[]{"application/pdf",}, 0, requestId.toArray());
        }
        // A dialog is built only if at least one of the image or PDF groups has formats.
        if (Utils.isNullOrEmpty(imageFormats) && Utils.isNullOrEmpty(documentFormats)) {
            // Nothing to share
            return null;
        }
        // Create dialog
        final ShareDialog shareDialog = new ShareDialog();
        shareDialog.setDialogTitle(title);
        // Add image based shares
        if (!Utils.isNullOrEmpty(imageFormats)) {
            final String[] mimeTypes = getMimeTypes(imageFormats);
            // Normalization may still leave no MIME types, and then this group is not added.
            if (!Utils.isNullOrEmpty(mimeTypes)) {
                final String caption = context.getString(R.string.share_as_image);
                shareDialog.addShareType("image", caption, imageFormats, mimeTypes);
            }
        }
        // Pdf sharing
        if (!Utils.isNullOrEmpty(documentFormats)) {
            final String[] mimeTypes = getMimeTypes(documentFormats);
            if (!Utils.isNullOrEmpty(mimeTypes)) {
                final String caption = context.getString(R.string.share_as_pdf);
                shareDialog.addShareType("pdf", caption, documentFormats, mimeTypes);
            }
        }
        // Returns null if no share type was registered on the dialog.
        return shareDialog.hasShareTypes() ? shareDialog : null;
    }

    /**
     * Create new {@link ShareDialog} to share variety of items by resource title
     * @see #createShareDialog(Context, String, List, ScanDocObject)
     */
    public static @Nullable ShareDialog createShareDialogFromResource(final @NonNull Context context,
        @StringRes final int title, final @NonNull List<? extends ScanDocObject> items, final @Nullable ScanDocObject fileType) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Context is checked here because getString is called on it before createShareDialog can
        // check it.
        return createShareDialog(context, context.getString(title), items, fileType);
    }

    /**
     * Create new {@link ShareDialog} to share {@link ScanDocObject}
     * @param title Optional dialog title
     * @param item Item to shared with
     * @return {@link ShareDialog} if success or null on error
     */
    public static @Nullable ShareDialog createShareDialogForItem(final @NonNull Context context, final String title, final @Nullable ScanDocObject item) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (item == null) {
            return null;
        }
        final List<ScanDocObject> items = new ArrayList<>(1);
        items.add(item);
        // A one-element list with no fileType, so any PDF formats come from the item itself.
        return createShareDialog(context, title, items, null);
    }

    /**
     * Create new {@link ShareDialog} to share {@link ScanDocObject} by resource title
     * @see #createShareDialogForItem(Context, String, ScanDocObject)
     */
    public static @Nullable ShareDialog createShareDialogForItemResource(final @NonNull Context context, @StringRes final int title, final @Nullable ScanDocObject item) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Context is checked first for the same reason: getString is called on it before
        // delegating.
        return createShareDialogForItem(context, context.getString(title), item);
    }

    @Override
    protected void onShareTargetSelected(final String key, IScanDocExport.ExportFormat[] exporters, final ResolveInfo resolveInfo) {
        super.onShareTargetSelected(key, exporters, resolveInfo);
        final ComponentName componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        // The task gets the application context, not the activity, and the dialog is dismissed
        // right after execute is called.
        final ScanDocShareTask shareTask = new ScanDocShareTask(getActivity().getApplicationContext(), componentName);
        shareTask.execute(exporters);
        dismiss();
    }
}
