/*
 * Turns a file or content Uri into a File that the caller can read. A file Uri is returned as its
 * own path, but only if that path is readable. A content Uri is streamed into a copy in the app's
 * cache directory. A null Uri, any other scheme and any exception (which is logged) all give null.
 */
package com.veldavel.ozonerider.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * A readable File for a file or content Uri. A content Uri is copied into the cache
     * directory, under its display name. Null when the Uri cannot be read.
     */
    public static File getFile(Context context, Uri uri) {
        if (uri == null)
            return null;
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                return file.canRead() ? file : null;
            }
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                ContentResolver resolver = context.getContentResolver();
                // The last path segment is the fallback name, used when the provider returns no
                // cursor, an empty one, or a null display name.
                String name = uri.getLastPathSegment();
                Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst() && !cursor.isNull(0))
                            name = cursor.getString(0);
                    } finally {
                        // The cursor is closed in finally, so it is released even if reading the
                        // name throws.
                        cursor.close();
                    }
                }
                InputStream in = resolver.openInputStream(uri);
                if (in == null)
                    return null;
                // Taking getName strips any directories from the provider's name, so
                // "a/b/photo.jpg" is written as photo.jpg in the cache directory. A later copy
                // with the same name overwrites it. A null name falls back to "upload".
                File file = new File(context.getCacheDir(), name == null ? "upload" : new File(name).getName());
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at end of stream and may fill less than the whole buffer, so
                    // only count bytes are written each pass.
                    while ((count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                } finally {
                    in.close();
                    out.close();
                }
                return file;
            }
        } catch (Exception e) {
            Log.e("FileUtils", " " + e.getLocalizedMessage());
        }
        // Reached for schemes other than file and content, and after a caught exception.
        return null;
    }
}
