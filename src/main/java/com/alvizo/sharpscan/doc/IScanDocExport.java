/*
 * Defines export sources that report the formats they can produce and hand back exported files or
 * content URIs. It also defines parcelable value types that carry those results between
 * components. ExportFormat holds a MIME type, a size and UUIDs. ExportData adds a Uri, and
 * ExportFile adds a File with preview metadata; each writes its parent's fields first and its own
 * after. Listeners receive the busy state, the chosen format and finished data through
 * ExportListener.
 */
package com.alvizo.sharpscan.doc;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvizo.sharpscan.util.Utils;

import java.io.File;
import java.util.UUID;

public interface IScanDocExport {
    class ExportFormat implements Parcelable {
        public final String mimeType;
        /**
         * Unlike the other fields, this one can change after construction.
         */
        public long sizeBytes;
        public final UUID formatId;
        public final UUID[] supportedIds;

        public ExportFormat(String mimeType, long sizeBytes, UUID formatId, UUID[] supportedIds) {
            this.mimeType = mimeType;
            this.sizeBytes = sizeBytes;
            this.formatId = formatId;
            this.supportedIds = supportedIds;
        }

        /**
         * Copies field references, so the copy shares the same supportedIds array.
         */
        public ExportFormat(ExportFormat src) {
            this.mimeType = src.mimeType;
            this.sizeBytes = src.sizeBytes;
            this.formatId = src.formatId;
            this.supportedIds = src.supportedIds;
        }

        protected ExportFormat(Parcel in) {
            mimeType = in.readString();
            sizeBytes = in.readLong();
            // UUIDs cross the Parcel as parcelables through the Utils helpers, in the same order
            // writeToParcel writes them.
            formatId = Utils.parcelableToUuid(in.readParcelable(ExportFormat.class.getClassLoader()));
            supportedIds = Utils.parcelablesToUuids(in.readParcelableArray(ExportFormat.class.getClassLoader()));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mimeType);
            dest.writeLong(sizeBytes);
            dest.writeParcelable(Utils.uuidToParcelable(formatId), flags);
            dest.writeParcelableArray(Utils.uuidsToParcelables(supportedIds), flags);
        }

        public static final Parcelable.Creator<ExportFormat> CREATOR = new Creator<ExportFormat>() {
            @Override
            public ExportFormat createFromParcel(Parcel in) {
                return new ExportFormat(in);
            }

            @Override
            public ExportFormat[] newArray(int size) {
                return new ExportFormat[size];
            }
        };
    }

    class ExportData extends ExportFormat {
        public final Uri uri;

        public ExportData(ExportFormat format, Uri uri) {
            super(format);
            this.uri = uri;
        }

        private ExportData(Parcel in) {
            // The parent's fields come first in the Parcel, matching writeToParcel, so the uri is
            // read last.
            super(in);
            uri = in.readParcelable(Uri.class.getClassLoader());
        }

        public static ExportData create(ExportFormat format, Uri uri) {
            // A null uri yields null instead of an object with no target.
            if(uri != null)
                return new ExportData(format, uri);
            return null;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(uri, flags);
        }

        public static final Creator<ExportData> CREATOR = new Creator<ExportData>() {
            @Override
            public ExportData createFromParcel(Parcel in) {
                return new ExportData(in);
            }

            @Override
            public ExportData[] newArray(int size) {
                return new ExportData[size];
            }
        };
    }

    class ExportFile extends ExportFormat {
        public final File file;
        public final Point previewSize;
        public final int orientation;
        public final long timestamp;
        public final String label;

        public ExportFile(ExportFormat format, File file, Point previewSize, int orientation,
                          long timestamp, String label) {
            super(format);
            this.file = file;
            this.previewSize = previewSize;
            this.orientation = orientation;
            this.timestamp = timestamp;
            this.label = label;
        }

        public ExportFile(File stream) {
            // Wraps a bare file with an empty MIME type, zero size, no UUIDs and no preview, so
            // isPng() returns false for it.
            this(new ExportFormat("", 0, null, null), stream, null, 0, 0, null);
        }

        public boolean isPng() {
            return "image/png".equals(mimeType);
        }

        private ExportFile(Parcel in) {
            super(in);
            // Reads mirror writeToParcel in order: parent fields, then the Bundle holding the File
            // under FILE, then preview size, orientation, timestamp and label.
            final Bundle b = in.readBundle();
            file = (File) b.getSerializable("FILE");
            previewSize = in.readParcelable(Point.class.getClassLoader());
            orientation = in.readInt();
            timestamp = in.readLong();
            label = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            final Bundle b = new Bundle();
            // File is not Parcelable, so it travels through a Bundle as a Serializable.
            b.putSerializable("FILE", file);
            // Written without a class name so that readBundle() can read it back
            dest.writeBundle(b);
            dest.writeParcelable(previewSize, flags);
            dest.writeInt(orientation);
            dest.writeLong(timestamp);
            dest.writeString(label);
        }

        public static final Creator<ExportFile> CREATOR = new Creator<ExportFile>() {
            @Override
            public ExportFile createFromParcel(Parcel in) {
                return new ExportFile(in);
            }

            @Override
            public ExportFile[] newArray(int size) {
                return new ExportFile[size];
            }
        };
    }

    /**
     * Callbacks from an export source. onFormatSelected also names the source that picked the
     * format.
     */
    public interface ExportListener {
        void setBusy(boolean isBusy);
        ExportFormat getFormat();
        void onFormatSelected(ExportFormat format, IScanDocExport source);
        void onDataReady(ExportData data);
    }

    String getName();

    ExportFile export(String format, long timeout, UUID[] pageUids);

    void setExportListener(ExportListener listener);

    /**
     * Takes a timeout and page UUIDs, as export does, and returns format descriptions for the
     * requested format strings.
     */
    ExportFormat[] getFormats(String[] formats, long timeout, UUID[] paths);
}
