/*
 * Resolves a Uri to a file system path in three ways, in order: file Uris give their path
 * directly; document and tree Uris from external storage are rebuilt as a storage path from their
 * document id; any other content Uri is copied into an import folder in the app cache, and that
 * copy's path is returned. Failures are logged and yield null.
 */
package com.nordabex.myhomefit.Utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Liefert zu einer Uri einen Dateipfad: file-Uri direkt, Ordner/Dokumente des externen Speichers
 * als Pfad, andere content-Uris als Kopie im Cache (Dateiname bleibt erhalten).
 */
public class FileUtils {

    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    public String getPath(Uri uri) {
        if (uri == null)
            return null;
        try {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
                return uri.getPath();
            // The document id has the form "volume:relative path". For example,
            // "primary:Music/a.mp3" becomes the external storage directory plus "/Music/a.mp3".
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String docId = DocumentsContract.isDocumentUri(context, uri)
                        ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
                // The split limit of 2 keeps any further colons inside the relative path.
                String[] split = docId.split(":", 2);
                // "primary" means the built-in shared storage. A bare "primary:" with no path
                // gives the root of that storage.
                if ("primary".equalsIgnoreCase(split[0]))
                    return Environment.getExternalStorageDirectory() + (split.length > 1 && !split[1].isEmpty() ? "/" + split[1] : "");
                // Other volumes are assumed to be mounted under /storage by their volume id.
                return "/storage/" + split[0] + (split.length > 1 && !split[1].isEmpty() ? "/" + split[1] : "");
            }
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
                return copyToCache(uri);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
        // Any other scheme, or any exception above, ends here with null.
        return null;
    }

    private String copyToCache(Uri uri) throws Exception {
        String name = null;
        // The display name keeps the file's real name. If the query fails it is only logged, and
        // the last path segment is used instead.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                name = cursor.getString(0);
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
        if (name == null)
            name = uri.getLastPathSegment();
        if (name == null)
            return null;
        File dir = new File(context.getCacheDir(), "import");
        if (!dir.exists() && !dir.mkdirs())
            return null;
        // getName strips any directories from the name, so the copy always lands directly in the
        // import folder. A file of the same name is overwritten.
        File file = new File(dir, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null)
                return null;
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB blocks until read reports the end of the stream.
            while ((len = in.read(buffer)) > 0)
                out.write(buffer, 0, len);
        }
        return file.getPath();
    }
}
