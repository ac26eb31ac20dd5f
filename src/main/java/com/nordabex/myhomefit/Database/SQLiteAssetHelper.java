package com.nordabex.myhomefit.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordabex.myhomefit.Utility.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Öffnet eine fertige Datenbank aus den Assets (assets/databases/&lt;name&gt;). Sie wird beim ersten
 * Öffnen in das Datenbank-Verzeichnis kopiert und, mit setForcedUpgrade(), neu kopiert, wenn die
 * Version der Datei kleiner als die verlangte Version ist.
 */
public abstract class SQLiteAssetHelper extends SQLiteOpenHelper {

    private static final String ASSET_DB_PATH = "databases";

    private final Context context;
    private final String name;
    private final int version;
    private boolean forcedUpgrade = false;
    private boolean versionChecked = false;

    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
        this.name = name;
        this.version = version;
    }

    /**
     * Eine ältere Datei wird nicht mit onUpgrade geändert, sondern durch die Datei der Assets ersetzt.
     */
    public void setForcedUpgrade() {
        forcedUpgrade = true;
    }

    public String getDatabasePath() {
        return context.getDatabasePath(name).getPath();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        prepareDatabaseFile();
        return super.getWritableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        prepareDatabaseFile();
        return super.getReadableDatabase();
    }

    /**
     * Die Tabellen kommen aus den Assets.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    private void prepareDatabaseFile() {
        File dbFile = context.getDatabasePath(name);
        // Die Version der Datei wird einmal je Prozess geprüft, beim ersten Öffnen.
        if (!versionChecked && dbFile.exists() && forcedUpgrade && fileVersion(dbFile) < version) {
            MyLog.info("Datenbank " + name + " ist alt und wird neu kopiert");
            super.close();
            if (!dbFile.delete()) {
                MyLog.error("Datenbank " + name + " nicht geloescht");
            }
        }
        versionChecked = true;
        if (!dbFile.exists()) {
            // Eine noch offene Verbindung gehört zur gelöschten Datei.
            super.close();
            copyFromAssets(dbFile);
        }
    }

    private int fileVersion(File dbFile) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return db.getVersion();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            return 0;
        }
    }

    private void copyFromAssets(File dbFile) {
        File dir = dbFile.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            MyLog.error("Verzeichnis nicht angelegt: " + dir);
        }
        try (InputStream in = context.getAssets().open(ASSET_DB_PATH + "/" + name);
             OutputStream out = new FileOutputStream(dbFile)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            MyLog.info("Datenbank " + name + " aus den Assets kopiert");
        } catch (IOException e) {
            MyLog.error("Datenbank " + name + " nicht kopiert: " + e.getMessage());
            if (dbFile.exists() && !dbFile.delete()) {
                MyLog.error("Datenbank " + name + " nicht geloescht");
            }
            throw new SQLiteException("Datenbank " + name + " nicht kopiert", e);
        }
    }
}
