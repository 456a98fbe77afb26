/*
 * Exposes read-only GPX and APK files kept under the app cache's outbound directory to other apps
 * through content URIs. uri builds an address from a file's parent directory name and file name.
 * Every read path resolves that address back through file, which accepts only those two validated
 * segments and an existing file. insert, update and delete always throw.
 */
package ru.calveria.cartography;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Serves only the GPX/APK files in the outbound cache directory, read-only. */
public final class SharedFileProvider extends ContentProvider {
    static File root(Context context) {
        return new File(context.getCacheDir(), "outbound");
    }

    static Uri uri(Context context, File file) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".outbound")
                .appendPath(file.getParentFile().getName())
                .appendPath(file.getName())
                .build();
    }

    private File file(Uri uri) throws FileNotFoundException {
        List<String> parts = uri.getPathSegments();
        // The fixed patterns keep the path to exactly one directory and one name with no
        // separators, so resolution cannot leave the outbound root.
        if (parts.size() != 2 || !parts.get(0).matches("[0-9a-f-]{36}")
                || !parts.get(1).matches("[^/\\\\]{1,130}\\.(gpx|apk)")) {
            throw new FileNotFoundException();
        }
        File file = new File(new File(root(getContext()), parts.get(0)), parts.get(1));
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Chosen from the suffix alone; any other name is reported as GPX.
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".apk")
                ? "application/vnd.android.package-archive" : "application/gpx+xml";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // A null projection means the display name and size columns.
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        // An invalid or missing file yields an empty cursor rather than an error.
        try {
            File file = file(uri);
            Object[] row = new Object[projection.length];
            for (int index = 0; index < row.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) {
                    row[index] = file.getName();
                } else if (OpenableColumns.SIZE.equals(projection[index])) {
                    row[index] = file.length();
                } else {
                    // Unrecognized columns are returned as null.
                    row[index] = null;
                }
            }
            cursor.addRow(row);
        } catch (FileNotFoundException ignored) {
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain read is refused as not found.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
