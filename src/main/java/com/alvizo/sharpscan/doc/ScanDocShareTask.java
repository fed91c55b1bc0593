/*
 * Shares selected document objects with one target app. The background step resolves each
 * requested ExportFormat's formatId to an exportable object under the app's document root and
 * starts its export. Each export reports back through a ShareTaskItem listener: an exporter may
 * add further items through onFormatSelected, ready data is collected, and each setBusy call
 * retires an item. When the pending list empties, the collected URIs go out in one share intent.
 * pendingItems and exportData are shared across callbacks and guarded by lock.
 */
package com.alvizo.sharpscan.doc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alvizo.sharpscan.SharpScanApp;
import com.alvizo.sharpscan.doc.IScanDocExport.ExportData;
import com.alvizo.sharpscan.doc.IScanDocExport.ExportFormat;
import com.alvizo.sharpscan.doc.IScanDocExport.ExportListener;
import com.alvizo.sharpscan.util.GrowableArray;
import com.alvizo.sharpscan.util.MimeType;
import com.alvizo.sharpscan.util.ShareableValue;
import com.alvizo.sharpscan.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class ScanDocShareTask extends AsyncTask<IScanDocExport.ExportFormat, Void, Void> {
    /**
     * Copies the requested format into itself and serves as the exporter's listener, so one object
     * is both the pending entry and the callback target.
     */
    private static class ShareTaskItem extends ExportFormat implements ExportListener {
        private final ScanDocShareTask owner;
        public final IScanDocExport exporter;

        private ShareTaskItem(ScanDocShareTask owner, ExportFormat format, IScanDocExport exporter) {
            super(format);
            this.owner = owner;
            this.exporter = exporter;
        }

        public void export() {
            this.exporter.setExportListener(this);
        }

        //region ExportListener
        @Override // ExportListener
        public void onFormatSelected(ExportFormat format, IScanDocExport exporter) {
            // The sub-item is added to pendingItems before its export starts, so the share waits
            // for it as well.
            final ShareTaskItem subTask = new ShareTaskItem(this.owner, format, exporter);
            synchronized (this.owner.lock) {
                this.owner.pendingItems.add(subTask);
            }
            subTask.export();
        }

        @Override // ExportListener
        public void onDataReady(ExportData data) {
            // data may be null
            synchronized (this.owner.lock) {
                if (data != null) {
                    this.owner.exportData.add(data);
                }
            }
        }

        @Override // ExportListener
        public void setBusy(boolean busy) {
            // Every call retires this item, whatever busy holds; when it was the last pending one,
            // sendIntent runs inside the lock with everything collected so far.
            synchronized (this.owner.lock) {
                // Remove item from pending
                this.owner.pendingItems.remove(this);
                // Share when the last item is done
                if (this.owner.pendingItems.isEmpty()) {
                    this.owner.sendIntent(this.owner.exportData.toArray(new ExportData[this.owner.exportData.size()]));
                }
            }
        }

        @Override // ExportListener
        public ExportFormat getFormat() {
            // The item itself is the format, having copied it in the constructor.
            return this;
        }
        //endregion

        //region (implements Parcelable)
        public static final Parcelable.Creator<ShareTaskItem> CREATOR = new Parcelable.Creator<ShareTaskItem>() {
            @Override
            public ShareTaskItem createFromParcel(Parcel parcel) {
                return fromParcel(parcel);
            }

            @Override
            public ShareTaskItem[] newArray(int size) {
                return arrayOf(size);
            }

            public ShareTaskItem fromParcel(Parcel parcel) {
                return new ShareTaskItem(parcel);
            }

            public ShareTaskItem[] arrayOf(int size) {
                return new ShareTaskItem[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Writes the base format, then owner and exporter through ShareableValue; the parcel
            // constructor reads them back in this order.
            super.writeToParcel(parcel, flags);

            ShareableValue.writeShareable(parcel, this.owner);
            ShareableValue.writeShareable(parcel, this.exporter);
        }

        private ShareTaskItem(Parcel parcel) {
            super(parcel);

            this.owner = (ScanDocShareTask)ShareableValue.readShareable(parcel);
            this.exporter = (IScanDocExport)ShareableValue.readShareable(parcel);
        }

        //endregion
    }

    private final Context context;
    private final ComponentName component;
    private SharpScanApp app = SharpScanApp.getInstance();

    private final Object lock = new Object();
    /**
     * Items whose export has not yet called setBusy.
     */
    private final ArrayList<ShareTaskItem> pendingItems = new ArrayList<>();
    /**
     * Non-null export results in arrival order, later turned into the share intent's URIs.
     */
    private final ArrayList<ExportData> exportData = new ArrayList<>();

    public ScanDocShareTask(Context context, ComponentName component) {
        this.context = context;
        this.component = component;
    }

    @Override
    protected Void doInBackground(IScanDocExport.ExportFormat... items) {
        return this.shareItems(items);
    }

    protected Void shareItems(IScanDocExport.ExportFormat... items) {
        // A null array is rejected; objects that are missing or are not IScanDocExport are logged
        // and skipped.
        if (items == null) {
            throw new IllegalArgumentException("items == null");
        }

        final GrowableArray<ShareTaskItem> itemsToShare = new GrowableArray<>(ShareTaskItem[].class, items.length);
        for (IScanDocExport.ExportFormat item: items) {
            final ScanDocRoot root = this.app.getDocRoot();
            final ScanDocObject target = root.findNestedByUuid(item.formatId);
            if (!(target instanceof IScanDocExport)) {
                Log.w("SharpScan", "Try to share non-exportable item " + Utils.safeToString(target));
                continue;
            }
            itemsToShare.add(new ShareTaskItem(this, item, (IScanDocExport)target));
        }

        // All items are made pending before any export starts; if they were added one by one, an
        // export that finished inside export() could empty the list and share early.
        synchronized (this.lock) {
            this.pendingItems.addAll(Arrays.asList(itemsToShare.toArray()));
        }

        // If no item was exportable, nothing is pending, and no intent is ever sent.
        for (ShareTaskItem item: itemsToShare.elements) {
            item.export();
        }

        return null;
    }

    private void sendIntent(ExportData[] exports) {
        final ArrayList<Uri> uris = new ArrayList<>();
        final GrowableArray<String> mimes = new GrowableArray<>(String[].class, exports.length);
        for (ExportData item: exports) {
            uris.add(item.uri);
            mimes.add(item.mimeType);
        }
        mimes.toArray();

        final String[] uniqueMimes = MimeType.normalizeList(mimes.elements, true);
        // When MimeType.normalizeList returns exactly one entry, it becomes the intent type;
        // otherwise the type is empty.
        final String mime = uniqueMimes != null && uniqueMimes.length == 1 ? uniqueMimes[0] : "";

        final Intent intent;
        // Several URIs use SEND_MULTIPLE with a list and one URI uses SEND. With none, nothing is
        // shared.
        if (uris.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setComponent(this.component);
            intent.setType(mime);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setComponent(this.component);
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            Log.w("SharpScan", "Empty content list for mime " + mime);
            return;
        }

        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }
}
