package com.nordabex.myhomefit.Database;

import android.content.Context;

import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;

/**
 * Sicherung der Datenbank-Dateien in das gewählte externe Verzeichnis und Wiederherstellung daraus.
 */
public final class Database_External {

    private static final String MIME_TYPE_DB = "application/octet-stream";

    private Database_External() {
    }

    /**
     * Kopiert databases/dbName als backupName in das externe Verzeichnis (die vorige Sicherung
     * bleibt als .old erhalten).
     */
    public static boolean exportDb(Context context, String dbName, String backupName) {
        return FilePermissionAndroid11.copyFromDatabaseDirectory(context, dbName, backupName, MIME_TYPE_DB);
    }

    /**
     * Kopiert backupName aus dem externen Verzeichnis über databases/dbName.
     */
    public static boolean restoreDb(Context context, String backupName, String dbName) {
        return FilePermissionAndroid11.copyToDatabaseDirectory(context, backupName, dbName);
    }
}
