/*
 * Turns a content URI into a file path. First it asks the provider for a path column and uses that
 * path if the file exists. Otherwise it copies the content into the app's cache directory under
 * the document's name. queryColumn turns each lookup failure into null, so getFilePath moves on to
 * the next fallback.
 */
package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import app.io.StreamUtilsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtils {
    private static final String TAG = "UriUtils";

    /**
     * The file behind a content URI: the provider's own path where it gives one, else a copy of
     * the content in the app's cache, under the document's name. Null when it cannot be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        // The data column may be absent or point to a file that no longer exists, so the path is
        // checked before use.
        String path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        if (path != null && new File(path).exists()) {
            return path;
        }
        // The display name is preferred for the copy's name. The URI's last path segment is used
        // when the provider gives none.
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // getName keeps only the last part, so "a/b.mp4" becomes "b.mp4" and the copy stays
        // directly in the cache directory. A later copy with the same name overwrites an earlier
        // one.
        File copy = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // Copies the stream in 8192-byte chunks. Both streams are closed by
            // try-with-resources.
            StreamUtilsKt.copyTo(in, out, 8192);
            return copy.getPath();
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "cannot read " + uri, e);
            return null;
        }
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        // Asks only for the one column. The cursor is closed whatever happens.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getColumnIndex gives -1 when the column is absent, which becomes null.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "no " + column + " for " + uri);
        }
        return null;
    }
}
