/*
 * Gives a bitmap, a File and an EXIF orientation code for an image named by a Uri, loading each
 * lazily and caching it. getFile resolves file Uris directly and content Uris through the media
 * store's data and orientation columns. getBitmap decodes from that File once getFile has found
 * it, and otherwise straight from the content resolver stream. orientation stays 0 until one of
 * these two methods sets it, so read getOrientation after calling them.
 */
package com.alvizo.sharpscan.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class UriImage {
    private final Context context;
    private final Uri uri;
    private File file;
    private int orientation = 0;
    private Bitmap bitmap;

    public UriImage(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * A failed open or decode leaves bitmap null, so the next call tries again.
     */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            if (file != null) {
                bitmap = Utils.loadBitmap(file);
            } else {
                InputStream stream = null;
                Cursor cursor = null;
                final ContentResolver resolver = context.getContentResolver();
                try {
                    stream = resolver.openInputStream(uri);
                    final Bitmap decoded = BitmapFactory.decodeStream(stream);

                    // Read orientation. Without a cursor or a row, it stays unknown.
                    cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.ORIENTATION}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        orientation = ExifOrientation.degreesToExif(cursor.getInt(0));
                    }
                    bitmap = decoded;
                } catch (FileNotFoundException e) {
                    // ignore
                } finally {
                    Utils.closeQuietly(stream);
                    Utils.closeQuietly(cursor);
                }
            }
        }
        return bitmap;
    }

    /**
     * Calling this before getBitmap makes the bitmap load from the file. A missing row or data
     * path returns null without caching, so a later call queries again. A null cursor throws
     * IllegalStateException.
     */
    public File getFile() {
        if (file == null) {
            if ("file".equals(uri.getScheme())) {
                file = new File(uri.getPath());
                // For file Uris, the orientation always comes from the file's own EXIF data.
                orientation = ExifOrientation.readExifOrientation(file);
            } else {
                final ContentResolver resolver = context.getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION}, null, null, null);
                    if (cursor != null) {
                        // An empty cursor, or one without the data column, gives no file.
                        if (!cursor.moveToFirst()) {
                            return null;
                        }
                        final int columnData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        final int columnOrientation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                        String preview = columnData >= 0 ? cursor.getString(columnData) : null;
                        final File dataFile = preview != null ? new File(preview) : null;
                        // The media store gives degrees, which are turned into an EXIF code. If
                        // that code is 0 and a path exists, the file's own EXIF tag is read
                        // instead.
                        orientation = columnOrientation >= 0 ? ExifOrientation.degreesToExif(cursor.getInt(columnOrientation)) : 0;
                        if (orientation == 0 && dataFile != null) {
                            orientation = ExifOrientation.readExifOrientation(dataFile);
                        }
                        file = dataFile;
                    } else {
                        throw new IllegalStateException("Media store cursor is null");
                    }
                } finally {
                    Utils.closeQuietly(cursor);
                }
            }
        }
        return file;
    }
}
