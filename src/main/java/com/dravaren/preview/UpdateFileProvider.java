/*
 * Exposes the staged APK from the app's cache directory as a read-only content URI so the package
 * installer can open it. Only the path /preview.apk maps to a file. Queries report that file's
 * name and size, and insert, delete and update throw.
 */
package com.dravaren.preview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * Any other path yields null, which each method treats as not found.
     */
    private File file(Uri uri) {
        return "/preview.apk".equals(uri.getPath())
                ? new File(getContext().getCacheDir(), PreviewUpdates.APK) : null;
    }

    @Override public String getType(Uri uri) { return file(uri) == null ? null : "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        // Only mode "r" is accepted; if no APK is staged, ParcelFileDescriptor.open throws
        // FileNotFoundException.
        if (file == null || !"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File file = file(uri);
        if (file == null || !file.isFile()) return null;
        // A null projection defaults to display name and size.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            // Unknown columns get null, so the row width matches the requested projection.
            row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? "preview.apk"
                    : OpenableColumns.SIZE.equals(column) ? file.length() : null);
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
