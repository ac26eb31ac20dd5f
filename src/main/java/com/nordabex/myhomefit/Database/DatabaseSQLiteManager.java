package com.nordabex.myhomefit.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Basis der beschreibbaren Datenbanken (Allgemein, Event). Jedes open() zählt, jedes close() zählt
 * zurück; die Datenbank wird erst geschlossen, wenn kein open() mehr offen ist.
 */
public abstract class DatabaseSQLiteManager extends SQLiteOpenHelper {

    private int openCounter = 0;

    public DatabaseSQLiteManager(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public synchronized SQLiteDatabase open() {
        openCounter++;
        return getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        if (openCounter > 0) {
            openCounter--;
        }
        if (openCounter == 0) {
            super.close();
        }
    }

    public synchronized boolean isOpen() {
        return openCounter > 0;
    }
}
