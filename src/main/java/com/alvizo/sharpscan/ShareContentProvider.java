package com.alvizo.sharpscan;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.alvizo.sharpscan.doc.IScanDocExport;
import com.alvizo.sharpscan.doc.ScanDocObject;
import com.alvizo.sharpscan.util.ExifOrientation;
import com.alvizo.sharpscan.util.Utils;

import java.io.FileNotFoundException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareContentProvider extends ContentProvider {
    private static SharpScanApp getApp() {
        return SharpScanApp.getInstance();
    }

    public static String getAuthority() {
        return getApp().getPackageName() + ".share";
    }

    /**
     * Any non-empty reqType is accepted here, but the URI only resolves later if the type is "img"
     * or "pdf", the two types findFormat knows.
     */
    public static Uri buildUri(ScanDocObject item, String reqType, long reqIndex, UUID[] nestedUuids) {
        if (item == null) {
            throw new IllegalArgumentException("item is null");
        }
        if (TextUtils.isEmpty(reqType)) {
            throw new IllegalArgumentException("type is " + Utils.safeToString(item));
        }

        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(getAuthority());
        final StringBuilder path = new StringBuilder();
        path.append(item.getHeaderName())
                .append("/").append(item.getUuid())
                .append("/").append(reqType);
        // An index of 0 or below is left out, and fromUri reads a missing index as 0, so index 3
        // gives .../img/3 while 0 and -1 both resolve as 0.
        if (reqIndex > 0) {
            path.append("/").append(Long.toString(reqIndex));
        }
        builder.path(path.toString());
        // All nested UUIDs travel as one base64 query value, which fromUri decodes with
        // Utils.base64ToUuids.
        if (nestedUuids != null) {
            builder.appendQueryParameter("nested", Utils.uuidsToBase64(nestedUuids));
        }

        return builder.build();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreate() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri) {
        // Null for URIs that do not parse or resolve, otherwise the MIME type held by the format
        // that findFormat chose.
        final ContentItem item = ContentItem.fromUri(uri);
        return item == null ? null : item.mimeType;
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With no projection, these four columns are returned in this order.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                    MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_TAKEN};
        }

        final ContentItem item = ContentItem.fromUri(uri);
        if (item == null) {
            return null;
        }

        IScanDocExport.ExportFile file = openExportFile(item);
        if (file == null) {
            return null;	// File not found
        }

        final String displayName = item.exporter.getName() + Utils.fileExtension(file.file.getPath());
        // A position stays -1 when its column is not requested, so no slot matches it, and any
        // other requested column is left null in the row.
        int columnDisplayName = -1, columnSize = -1, columnOrientation = -1, columnDateTaken = -1;
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                columnDisplayName = i;
            }
            if (OpenableColumns.SIZE.equals(projection[i])) {
                columnSize = i;
            }
            if (MediaStore.Images.ImageColumns.ORIENTATION.equals(projection[i])) {
                columnOrientation = i;
            }
            if (MediaStore.Images.ImageColumns.DATE_TAKEN.equals(projection[i])) {
                columnDateTaken = i;
            }
        }

        final MatrixCursor cursor = new MatrixCursor(projection);
        final Object[] values = new Object[projection.length];
        for (int i = 0; i < values.length; i++) {
            if (i == columnDisplayName) {
                values[i] = displayName;
            }
            if (i == columnSize) {
                values[i] = file != null ? Long.toString(file.file.length()) : null;
            }
            if (i == columnOrientation) {
                // A result of Integer.MIN_VALUE is reported as null rather than as a number.
                int orientation = ExifOrientation.exifToDegrees(file.orientation);
                values[i] = (orientation != Integer.MIN_VALUE) ? orientation: null;
            }
            if (i == columnDateTaken) {
                values[i] = file.timestamp;
            }
        }

        cursor.addRow(values);
        return cursor;
    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is served here; any other mode string, "rw" or "rt" for example,
        // is handed to the base class.
        if (!mode.equals("r")) {
            return super.openFile(uri, mode);
        }

        final ContentItem item = ContentItem.fromUri(uri);
        if (item == null) {
            return null;
        }

        final IScanDocExport.ExportFile file = openExportFile(item);
        if (file == null) {
            return null;	// File not found
        }

        return ParcelFileDescriptor.open(file.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static IScanDocExport.ExportFormat findFormat(String reqType, long reqIndex, IScanDocExport exporter, UUID[] nestedIds) {
        if (reqType == null) {
            Log.w(LOGTAG, "Content URI request type is undefined");
            return null;
        }
        final String mimeTypes;
        if (reqType.equals("img")) {
            mimeTypes = "image/*";
        } else if (reqType.equals("pdf")) {
            mimeTypes = "application/pdf";
        } else {
            Log.w(LOGTAG, "Unknown content URI request " + reqType);
            return null;
        }

        IScanDocExport.ExportFormat[] formats = exporter.getFormats(new String[]{mimeTypes}, reqIndex, nestedIds);
        // Zero formats and several formats both count as no match, so the URI resolves only when
        // the exporter offers exactly one format for this filter, index and nested list.
        if (formats == null || formats.length != 1) {
            // Support only one format
            return null;
        }
        return formats[0];
    }

    private IScanDocExport.ExportFile openExportFile(final ContentItem item) {
        // A null item or an item with no exporter gives null, which query and openFile treat as
        // file not found.
        if (item == null || item.exporter == null) {
            return null;
        }
        return item.exporter.export(item.mimeType, item.sizeBytes, item.supportedIds);
    }

    /**
     * An export format bound to the document object that exports it, together with the owner and
     * type parts of the URI that selected it.
     */
    private static class ContentItem extends IScanDocExport.ExportFormat {
        public final String ownerId;
        public final String formatType;
        public final IScanDocExport exporter;
        private static final Pattern URI_PATTERN;
        static {
            // Groups are 1 owner, 2 UUID text, 3 type and 4 optional digits; a trailing slash with
            // no digits still matches and leaves group 4 empty, which means index 0.
            URI_PATTERN = Pattern.compile("^/([\\d\\w\\-]+)/([\\w\\-]+)/([\\w]+)(?:/([\\d]*))?$");
        }

        public ContentItem(IScanDocExport.ExportFormat format, String owner, String type, IScanDocExport exporter) {
            super(format);
            this.ownerId = owner;
            this.formatType = type;
            this.exporter = exporter;
        }

        static ContentItem fromUri(Uri uri) {
            if (uri == null) {
                throw new IllegalArgumentException("uri is null");
            }

            // Get export format from the path: /owner/uuid/type[/index]
            final String path = uri.getPath();
            Matcher matcher = URI_PATTERN.matcher(path);
            if (!matcher.find()) {
                return null;
            }

            try {
                String owner = matcher.group(1);
                // Only the UUID locates the item, and the owner segment is never checked against
                // it; malformed UUID text throws IllegalArgumentException, which is caught below
                // and gives null.
                UUID uuid = UUID.fromString(matcher.group(2));
                String type = matcher.group(3);
                String indexStr = matcher.group(4);
                long index = 0;
                if (!TextUtils.isEmpty(indexStr)) {
                    // Digits beyond the long range throw NumberFormatException, an
                    // IllegalArgumentException, which is caught below and gives null.
                    index = Long.valueOf(indexStr);
                }
                SharpScanApp app = getApp();

                // getItem returns null while the document root has not been created, so no URI
                // resolves until it has.
                ScanDocObject object = app.getItem(uuid);
                if (object == null || !(object instanceof IScanDocExport)) {
                    return null;
                }
                IScanDocExport providerDoc = (IScanDocExport) object;

                // Decode list of nested uuid
                String nested = uri.getQueryParameter("nested");
                UUID[] nestedIds = null;
                if (!TextUtils.isEmpty(nested)) {
                    nestedIds = Utils.base64ToUuids(nested);
                }
                // The type, index and nested IDs parsed from the URI choose the format; the owner
                // plays no part.
                final IScanDocExport.ExportFormat format = findFormat(type, index, providerDoc, nestedIds);
                if (format == null) {
                    return null;
                }
                return new ContentItem(format, owner, type, providerDoc);
            } catch (IllegalArgumentException e) {
                // A malformed UUID or index.
                return null;
            } catch (IllegalStateException e) {
                // Any IllegalStateException raised while resolving is logged, and the URI is
                // treated as unresolved.
                Log.w(LOGTAG, "Document root not loaded?", e);
                return null;
            }
        }

        @Override
        public int describeContents() {
            return super.describeContents();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Only owner and type follow the base fields; the exporter is not written and is found
            // again when the item is read back.
            dest.writeString(ownerId);
            dest.writeString(formatType);
        }

        public static final Parcelable.Creator<ContentItem> CREATOR = new Parcelable.Creator<ContentItem>()	{
            public ContentItem createFromParcel(Parcel in) {
                return new ContentItem(in);
            }

            @Override
            public ContentItem[] newArray(int size) {
                return new ContentItem[size];
            }
        };

        /**
         * Reads in the same order writeToParcel writes: the base format fields first, then owner,
         * then type.
         */
        protected ContentItem(Parcel in) {
            super(in);
            ownerId = in.readString();
            formatType = in.readString();
            // The exporter is found by searching the document root for formatId, so reading an
            // item back needs a root; getDocRoot throws IllegalStateException when none exists.
            exporter = (IScanDocExport) getApp().getDocRoot().findNestedByUuid(formatId);
        }
    }

    private static final String LOGTAG = "SharpScan";
}
