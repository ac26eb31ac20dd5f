/*
 * Manages the app's event SQLite database. A single shared helper creates or migrates four tables:
 * meta, event, sportdata and sensor. The outer class reads and writes the one meta row whose
 * last-modified UTC timestamp records when data last changed. updateMeta stamps that row and can
 * raise a static new-data flag shared by every instance; backupDatabase reads the flag to decide
 * whether an export is needed and clears it after a successful export. checkDBUpdate reads through
 * the helper, while getLastDatabaseEntry opens the file read-only by path without any instance.
 */
package com.nordabex.myhomefit.Database.Event;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.Toast;

import com.nordabex.myhomefit.Database.DatabaseSQLiteManager;
import com.nordabex.myhomefit.Database.Database_External;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.io.File;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class Database_Event_Base {
    /**
     * Handle from the latest helper open() call. Each query method reassigns it, so it is only
     * meaningful between that method's open and its matching close.
     */
    SQLiteDatabase db;
    /**
     * Comes from getInstance, so every Database_Event_Base object shares one helper and, through
     * it, one database connection manager.
     */
    Database_EventHelper databaseEventHelper;
    protected final Context context;
    /**
     * Static, so the value is shared by all instances and by the static backupDatabase.
     * updateMeta(true) sets it, and only a successful export in backupDatabase clears it.
     */
    private static boolean haveNewData = false;

    /**
     * Reads the class-wide flag, so every instance reports the same value.
     */
    public boolean isHaveNewData() {
        return haveNewData;
    }

    /**
     * Instance method that writes the static flag: setting it through one object changes what
     * every other object and backupDatabase see.
     */
    public void setHaveNewData(boolean haveNewData) {
        Database_Event_Base.haveNewData = haveNewData;
    }

    /**
     * getInstance builds the helper from the application context, so the helper does not keep this
     * caller's context. The given context stays in the protected field for this class and
     * subclasses.
     */
    public Database_Event_Base(Context context) {
        this.databaseEventHelper = Database_EventHelper.getInstance(context);
        this.context = context;
    }

    /**
     * Failures while closing are logged and swallowed, so callers never see an exception from
     * here.
     */
    public void closeDatabase() {
        try {
            databaseEventHelper.close();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Keeps calling close until the helper's isOpen reports false, so one call here releases
     * however many opens are still outstanding. The first exception stops the loop; it is only
     * logged.
     */
    public void closeAllOpenDatabase() {
        try {
            // do-while guarantees at least one close even when isOpen already returns false.
            do {
                databaseEventHelper.close();
            }
            while (databaseEventHelper.isOpen());

        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Skips the export only when the caller is not closing the database and no new data has been
     * flagged. Example: dbClose=false with haveNewData=false returns true at once; dbClose=true
     * always exports, even with no new data. The Toast on failure means the given context must be
     * able to show UI on the calling thread.
     */
    public static boolean backupDatabase(Context context, boolean dbClose) {
        if (!dbClose & !haveNewData) {
            MyLog.info("Database -> kein Backup noetig");
            return true;
        }

        // Exports the file named DATABASE_NAME under a fixed backup name. Clearing the flag only
        // on success means a failed export leaves the data marked as new, so the next call
        // retries.
        if (Database_External.exportDb(context, Database_EventHelper.DATABASE_NAME, "myHomeFIT_Event_backup.db")) {
            MyLog.info("Database -> Backup erfolgreich erstellet");
            haveNewData = false;
        } else {
            // A failed export shows a short toast, logs a warning and returns false with the flag
            // still set.
            Toast.makeText(context, R.string.database_toast_error_write_db, Toast.LENGTH_SHORT).show();
            MyLog.warn("Database -> Backup nicht erstellet");
            return false;
        }
        // Worked cases: export succeeds, so the flag is cleared and the result is true. A failed
        // export returns false above.
        return !haveNewData;
    }

    /*    Query Meta-Tabelle
    *   -----------------------------*/
    public void updateMeta(boolean haveNewData) {
        // Stamps the meta row with uid 1: the current time as epoch milliseconds, and meta_data
        // reset to an empty string. If no uid-1 row exists, for example because onCreate failed
        // before inserting it, the update changes zero rows and nothing is inserted.
        db = databaseEventHelper.open();
        ContentValues initialValues = new ContentValues();
        // Epoch milliseconds do not depend on a time zone, so the UTC DateTime only fixes which
        // instant "now" is; the stored number is the same in any zone.
        long last_update_date_utc = DateTime.now(DateTimeZone.UTC).toDate().getTime();
        initialValues.put(Database_EventHelper.META_LAST_MODIFY_UTC, last_update_date_utc);
        initialValues.put(Database_EventHelper.META_DATA, "");

        String where = Database_EventHelper.META_UID + " =?" + " ";
        // The where clause has one placeholder, so this array must hold exactly one element, the
        // string "1", matching the uid that insertMeta writes.
        String[] whereArgs = Utils.convertStringToArray(String.valueOf(1));

        db.update(Database_EventHelper.TABLE_NAME_META,
                initialValues,
                where,
                whereArgs);

        // The flag can only be raised here, never lowered. Example: updateMeta(true) then
        // updateMeta(false) leaves it true until backupDatabase exports successfully.
        if (!Database_Event_Base.haveNewData) {
            Database_Event_Base.haveNewData = haveNewData;
        }
        // Closed at the end of each call, so each updateMeta is one open/close pair on the shared
        // helper.
        databaseEventHelper.close();
    }

    /**
     * Returns the meta_data text of the uid-1 row, or null when that row is missing. After any
     * updateMeta the value is the empty string written there, not null.
     */
    public String getMetaData() {
        db = databaseEventHelper.open();

        StringBuilder sbSQL;
        sbSQL = new StringBuilder();
        sbSQL.append("SELECT ").append(Database_EventHelper.META_DATA);
        sbSQL.append(" FROM ").append(Database_EventHelper.TABLE_NAME_META);
        sbSQL.append(" WHERE ").append(Database_EventHelper.META_UID);
        // Hard-coded uid 1, the same row that insertMeta creates and updateMeta targets.
        sbSQL.append(" = 1");


        MyLog.debug("SQL: " + sbSQL.toString());
        Cursor cursorMeta = db.rawQuery(sbSQL.toString(), null);

        String result = null;
        if (cursorMeta.moveToFirst()) {
            result = cursorMeta.getString(0);
            MyLog.info("result: " + result);
        }
        cursorMeta.close();
        databaseEventHelper.close();

        return result;
    }

    //Liefert das letzte Aenderungsdatum aus der Meta-Tabelle
    public LocalDateTime checkDBUpdate() {
        // Sorts all meta rows by timestamp, newest first, and keeps one, so the result is the
        // latest stamp even if more rows ever exist. fromDateFields takes the Date's fields in the
        // device's default zone, so the result is local wall time. Example: a stored 0 becomes
        // 1970-01-01T00:00 on a UTC device and 01:00 on a UTC+1 device. Null covers an unreadable
        // table, an empty table and a failed conversion alike.
        db = databaseEventHelper.open();
        long last_update_date_utc;
        LocalDateTime last_date = null;
        // Logs the schema version the helper has opened; it does not affect the result.
        MyLog.info("Aktuelle Database Version: " + db.getVersion());

        StringBuilder sbSQL;
        sbSQL = new StringBuilder();
        sbSQL.append("SELECT ").append(Database_EventHelper.META_LAST_MODIFY_UTC);
        sbSQL.append(" FROM ").append(Database_EventHelper.TABLE_NAME_META);
        sbSQL.append(" ORDER BY ").append(Database_EventHelper.META_LAST_MODIFY_UTC);
        sbSQL.append(" DESC");
        sbSQL.append(" LIMIT 1");


        MyLog.debug("SQL: " + sbSQL.toString());
        Cursor cursorMeta;
        try {
            // A failure here, such as a missing meta table, is reported as null after closing the
            // handle.
            cursorMeta = db.rawQuery(sbSQL.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.info("Datenbank nicht lesbar");
            db.close();
            return null;
        }

        // An empty meta table returns null, the same as an unreadable one, so callers cannot tell
        // the two apart.
        if (!cursorMeta.moveToFirst()) {
            MyLog.info("DB leer");
            cursorMeta.close();
            db.close();
            return null;
        }

        // Any exception while reading or converting the column is logged and leaves last_date at
        // its null initial value.
        try {
            // getColumnIndex returns -1 when the column is absent; reading that index fails and
            // falls into the catch below.
            last_update_date_utc = cursorMeta.getLong(cursorMeta.getColumnIndex(Database_EventHelper.META_LAST_MODIFY_UTC));
            Date date = new Date();
            date.setTime(last_update_date_utc);
            last_date = LocalDateTime.fromDateFields(date);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        cursorMeta.close();
        db.close();

        return last_date;
    }

    /**
     * Same newest-timestamp query as checkDBUpdate, but static and without the helper. It builds
     * the file path itself and opens it with OPEN_READONLY, which never creates a file. A missing
     * or unopenable database therefore yields null, and no tables are created or upgraded. Results
     * use the same default-zone LocalDateTime conversion.
     */
    public static LocalDateTime getLastDatabaseEntry(Context context) {
        // Placeholder only, so the variable is definitely assigned. On success it is replaced by
        // the real package info; an unknown package name returns null before it is used.
        PackageInfo infoPackage = new PackageInfo();

        try {
            PackageManager manager = context.getPackageManager();
            infoPackage = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            MyLog.error(e.getMessage());
            return null;

        }

        // Path is the data directory plus /data/<package name>/databases/ plus DATABASE_NAME.
        // Example: data directory "/data" and package "p" give
        // "/data/data/p/databases/myHomeFIT_Event".
        String dbAddress = Environment.getDataDirectory() + "/data/" + infoPackage.packageName + "/databases/" + Database_EventHelper.DATABASE_NAME;
        File dbFile = new File(dbAddress);

        // Checking existence first matters: with no file, the method returns null rather than
        // trying an open that cannot succeed.
        if (!dbFile.exists()) {
            return null;
        }

        SQLiteDatabase dbLocal;

        long lastModify_utc;
        LocalDateTime last_date;

        try {
            // If the open fails, nothing has been opened yet, so the method returns null without
            // closing anything.
            dbLocal = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            MyLog.info("Database nicht zum \u00f6ffnen");
            return null;
        }

        StringBuilder sbSQL;
        sbSQL = new StringBuilder();
        sbSQL.append("SELECT ").append(Database_EventHelper.META_LAST_MODIFY_UTC);
        sbSQL.append(" FROM ").append(Database_EventHelper.TABLE_NAME_META);
        sbSQL.append(" ORDER BY ").append(Database_EventHelper.META_LAST_MODIFY_UTC);
        sbSQL.append(" DESC");
        sbSQL.append(" LIMIT 1");

        Cursor cursorMeta;
        try {
            // A failed query closes the read-only handle before returning null, so no connection
            // is left open on this path.
            cursorMeta = dbLocal.rawQuery(sbSQL.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.info("Datenbank nicht lesbar");
            dbLocal.close();
            return null;
        }

        // No meta rows means null; cursor and database are both closed first.
        if (!cursorMeta.moveToFirst()) {
            MyLog.info("DB leer");
            cursorMeta.close();
            dbLocal.close();
            return null;
        }

        try {
            lastModify_utc = cursorMeta.getLong(cursorMeta.getColumnIndex(Database_EventHelper.META_LAST_MODIFY_UTC));
            Date date = new Date();
            date.setTime(lastModify_utc);
            last_date = LocalDateTime.fromDateFields(date);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            // last_date has no initial value in this method, so the catch must assign it for the
            // later return to compile.
            last_date = null;
        }

        cursorMeta.close();
        dbLocal.close();

        return last_date;
    }

    /*    Erzeugt die Datenbankstruktur
    *
    *
    *   -----------------------------*/
    public static class Database_EventHelper extends DatabaseSQLiteManager {
        /**
         * The one file name used by the helper, the backup export and the path in
         * getLastDatabaseEntry. All three must agree for backups and direct reads to find the
         * database.
         */
        public static final String DATABASE_NAME = "myHomeFIT_Event";
        /**
         * Schema version handed to the superclass. onUpgrade has a step block for every version up
         * to 14, so raising this number needs a matching new block.
         */
        private static final int DATABASE_VERSION = 14;
        /**
         * Lazily created singleton. Every Database_Event_Base object reaches the database through
         * this one helper.
         */
        private static Database_EventHelper mInstance;

        /**
         * The first call creates the helper from the application context. Later calls return the
         * same object whatever context they pass.
         */
        public static Database_EventHelper getInstance(Context context) {
            if (mInstance == null) {
                mInstance = new Database_EventHelper(context.getApplicationContext());
            }
            return mInstance;
        }

        /**
         * Holds a single row with _uid 1, written by insertMeta and read or updated by the outer
         * class.
         */
        public static final String TABLE_NAME_META = "meta";
        public static final String META_UID = "_uid";

        // META Table Columns names
        public static final String META_LAST_MODIFY_UTC = "meta_last_modify_utc";
        public static final String META_DATA = "meta_data";
        /**
         * _uid has no key or unique constraint, so a single uid-1 row relies on insertMeta running
         * only once, from onCreate. Under SQLite's type-affinity rules, LONG gets NUMERIC affinity
         * and DATA_FROM_SERVICE_TEXT gets TEXT affinity, because that type name contains "TEXT".
         */
        private static final String CREATE_TABLE_META =
                "CREATE TABLE " + TABLE_NAME_META + " ("
                        + META_UID + " INTEGER, "
                        + META_LAST_MODIFY_UTC + " LONG, "
                        + META_DATA + " DATA_FROM_SERVICE_TEXT);"
                ;

        public static final String DROP_TABLE_META = "DROP TABLE IF EXISTS " + TABLE_NAME_META;

        /**
         * All three main tables use the same "_uid" column name, so queries that join them must
         * qualify it by table.
         */
        public static final String EVENT_UID = "_uid";

        // EVENT Table Columns names
        public static final String EVENT_VERSION = "event_version";
        /**
         * A string constant equal to the event_version default of 1 in CREATE_TABLE_EVENT. Rows
         * copied during the version-11 rebuild keep the 0 added by DATABASE_ALTER_EVENT_VERSION,
         * because the copy sets the column explicitly.
         */
        public static final String EVENT_VERSION_NUMBER = "1";

        public static final String EVENT_STARTDATEUTC = "event_startdateutc";
        public static final String EVENT_DURATION = "event_duration";
        public static final String EVENT_DISTANCE_IN_METER = "event_distance_in_meter";
        public static final String EVENT_CALORY = "event_calory";
        public static final String EVENT_ENDDATEUTC = "event_enddateutc";
        public static final String EVENT_STROKES = "event_strokes";
        public static final String EVENT_FEEL = "event_feel";
        public static final String EVENT_RPE = "event_rpe";
        public static final String EVENT_NOTICE = "event_notice";
        public static final String EVENT_HRC_MESSEN_START = "event_hrc_start";
        public static final String EVENT_HRC_MESSEN_STOP = "event_hrc_stop";

        public static final String EVENT_HOMETRAINER_LAP_DISTANCE = "event_hometrainer_lap_distance";
        public static final String EVENT_HOMETRAINER_ID = "event_hometrainer_id";
        public static final String EVENT_HOMETRAINER_TYP = "event_hometrainer_typ";
        public static final String EVENT_HOMETRAINER_BLUETOOTH_ADDRESS = "event_hometrainer_bluetooth_address";
        public static final String EVENT_HOMETRAINER_MINLEVEL = "event_hometrainer_minlevel";
        public static final String EVENT_HOMETRAINER_MAXLEVEL = "event_hometrainer_maxlevel";
        public static final String EVENT_HOMETRAINER_STEPLEVEL = "event_hometrainer_steplevel";
        /**
         * Added as INTEGER here at version 10. The version-11 rebuild then recreates the table
         * from CREATE_TABLE_EVENT, where this column is REAL, so upgraded databases end with the
         * REAL column.
         */
        private static final String DATABASE_ALTER_EVENT_HOMETRAINER_STEPLEVEL = "ALTER TABLE " + Database_EventHelper.TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_HOMETRAINER_STEPLEVEL + " INTEGER DEFAULT 1;";

        public static final String EVENT_HOMETRAINER_MININCLINE = "event_hometrainer_minincline";
        public static final String EVENT_HOMETRAINER_MAXINCLINE = "event_hometrainer_maxincline";
        public static final String EVENT_HOMETRAINER_STEPINCLINE = "event_hometrainer_stepincline";
        public static final String EVENT_HOMETRAINER_UPLOAD_AS = "event_hometrainer_upload_as";
        /**
         * Added at version 8 as NOT NULL with default 0. CREATE_TABLE_EVENT declares it as plain
         * INTEGER, so after the version-11 rebuild upgraded databases no longer carry the NOT NULL
         * constraint.
         */
        private static final String DATABASE_ALTER_EVENT_HOMETRAINER_UPLOAD_AS = "ALTER TABLE " + Database_EventHelper.TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_HOMETRAINER_UPLOAD_AS + " INTEGER DEFAULT 0 NOT NULL;";

        public static final String EVENT_USER_ID = "event_user_id";

        public static final String EVENT_USER_FTP = "event_user_ftp";

        public static final String EVENT_TARGET_MODE = "event_target_mode";
        public static final String EVENT_TARGET_TIME = "event_target_time";

        public static final String EVENT_TARGET_WARMUP_TIME = "event_target_warmup_time";
        public static final String EVENT_TARGET_COOLDOWN_TIME = "event_target_cooldown_time";

        public static final String EVENT_TARGET_DISTANCE = "event_target_distance";
        public static final String EVENT_TARGET_CALORY = "event_target_calory";
        public static final String EVENT_TARGET_WATT = "event_target_watt";
        public static final String EVENT_TARGET_HRC = "event_target_hrc";
        public static final String EVENT_TARGET_STROKE = "event_target_stroke";
        public static final String EVENT_PROGRAM_PROGRAM_ID = "event_program_program_id";
        public static final String EVENT_PROGRAM_NAME = "event_program_name";
        public static final String EVENT_PROGRAM_NOTICE = "event_program_notice";
        public static final String EVENT_PROGRAM_TYP = "event_program_typ";
        public static final String EVENT_PROGRAM_DATAARRAY = "event_program_dataarray";
        public static final String EVENT_PROGRAM_FTP_DATA = "event_program_ftp_data";
        public static final String EVENT_PROGRAM_LEVELARRAY = "event_program_levelarray";
        public static final String EVENT_PROGRAM_INCLINEARRAY = "event_program_inclinearray";

        /**
         * These map column names are upper case, unlike the other columns. SQLite matches column
         * names case-insensitively, so queries may use either case.
         */
        public static final String EVENT_MAPS_ID = "EVENT_MAPS_ID";
        public static final String EVENT_MAPS_NAME = "EVENT_MAPS_NAME";
        public static final String EVENT_MAPS_NOTICE = "EVENT_MAPS_NOTICE";
        public static final String EVENT_MAPS_STARTDISTANCE = "EVENT_MAPS_STARTDISTANCE";
        /**
         * The constant is named STOPDISTANCE, but the column it names is EVENT_MAPS_ENDDISTANCE.
         * Raw SQL must use the column name.
         */
        public static final String EVENT_MAPS_STOPDISTANCE = "EVENT_MAPS_ENDDISTANCE";


        public static final String TABLE_NAME_EVENT = "event";
        public static final String DROP_TABLE_EVENT = "DROP TABLE IF EXISTS " + TABLE_NAME_EVENT;
        /**
         * Used both by onCreate and by the version-11 rebuild. An upgraded database that passes
         * version 11 therefore already has every column listed here before steps 12 to 14 run.
         * Those later ALTER steps then fail with SQLite's "duplicate column name" error, which
         * execDb accepts as success. Example: a version-5 database gets event_feel from this
         * statement, and the version-12 ALTER for event_feel is then skipped harmlessly.
         */
        private static final String CREATE_TABLE_EVENT =
                "CREATE TABLE " + TABLE_NAME_EVENT + " ("
                        + EVENT_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + EVENT_VERSION + " INTEGER DEFAULT 1, "

                        + EVENT_STARTDATEUTC + " LONG, "
                        + EVENT_DURATION + " INTEGER, "

                        + EVENT_ENDDATEUTC + " LONG, "
                        + EVENT_DISTANCE_IN_METER + " INTEGER, "
                        + EVENT_CALORY + " INTEGER, "
                        + EVENT_STROKES + " INTEGER, "
                        + EVENT_FEEL + " INTEGER, "
                        + EVENT_RPE + " INTEGER, "
                        + EVENT_NOTICE + " DATA_FROM_SERVICE_TEXT, "
                        + EVENT_HRC_MESSEN_START + " INTEGER, "
                        + EVENT_HRC_MESSEN_STOP + " INTEGER, "

                        + EVENT_HOMETRAINER_LAP_DISTANCE + " INTEGER, "
                        + EVENT_HOMETRAINER_ID + " INTEGER, "
                        + EVENT_HOMETRAINER_TYP + " INTEGER, "
                        + EVENT_HOMETRAINER_BLUETOOTH_ADDRESS + " DATA_FROM_SERVICE_TEXT, "
                        + EVENT_HOMETRAINER_MINLEVEL + " REAL, "
                        + EVENT_HOMETRAINER_MAXLEVEL + " REAL, "
                        + EVENT_HOMETRAINER_STEPLEVEL + " REAL DEFAULT 1, "
                        + EVENT_HOMETRAINER_MININCLINE + " REAL, "
                        + EVENT_HOMETRAINER_MAXINCLINE + " REAL, "
                        + EVENT_HOMETRAINER_STEPINCLINE + " REAL DEFAULT 1, "
                        + EVENT_HOMETRAINER_UPLOAD_AS + " INTEGER, "

                        + EVENT_USER_ID + " INTEGER, "
                        + EVENT_USER_FTP + " INTEGER DEFAULT 0, "

                        + EVENT_TARGET_MODE + " INTEGER, "
                        + EVENT_TARGET_TIME + " INTEGER, "

                        + EVENT_TARGET_WARMUP_TIME + " INTEGER, "
                        + EVENT_TARGET_COOLDOWN_TIME + " INTEGER, "

                        + EVENT_TARGET_DISTANCE + " INTEGER, "
                        + EVENT_TARGET_CALORY + " INTEGER, "
                        + EVENT_TARGET_WATT + " INTEGER, "
                        + EVENT_TARGET_HRC + " INTEGER, "
                        + EVENT_TARGET_STROKE + " INTEGER, "
                        + EVENT_PROGRAM_PROGRAM_ID + " INTEGER, "
                        + EVENT_PROGRAM_NAME + " DATA_FROM_SERVICE_TEXT, "
                        + EVENT_PROGRAM_NOTICE + " DATA_FROM_SERVICE_TEXT, "
                        + EVENT_PROGRAM_TYP + " INTEGER, "
                        + EVENT_PROGRAM_DATAARRAY + " DATA_FROM_SERVICE_TEXT, "
                        + EVENT_PROGRAM_FTP_DATA + " DATA_FROM_SERVICE_TEXT, "
                        + EVENT_PROGRAM_LEVELARRAY + " DATA_FROM_SERVICE_TEXT, "
                        + EVENT_PROGRAM_INCLINEARRAY + " DATA_FROM_SERVICE_TEXT, "
                        + EVENT_MAPS_ID + " LONG, "
                        + EVENT_MAPS_NAME + " DATA_FROM_SERVICE_TEXT, "
                        + EVENT_MAPS_NOTICE + " DATA_FROM_SERVICE_TEXT, "
                        + EVENT_MAPS_STARTDISTANCE + " INTEGER, "
                        + EVENT_MAPS_STOPDISTANCE + " INTEGER"
                        + ");"
                ;

        public static final String SPORTDATA_UID = "_uid";

        // SPORTDATA Table Columns names
        public static final String SPORTDATA_STARTDATEUTC = "sportdata_startdateutc";
        /**
         * Links each sample row to an event row by its _uid. No foreign key is declared, so the
         * schema does not enforce the link or cascade deletes.
         */
        public static final String SPORTDATA_EVENT_UID = "sportdata_event_uid";
        public static final String SPORTDATA_TIMEMINUTE = "sportdata_timeminute";
        public static final String SPORTDATA_TIMESECOND = "sportdata_timesecond";
        public static final String SPORTDATA_DISTANCE_IN_METER = "sportdata_distance_in_meter";
        public static final String SPORTDATA_CALORY = "sportdata_calory";

        public static final String SPORTDATA_SPEED = "sportdata_speed";
        /**
         * Divides every speed value by 10 and runs only inside the version-11 block, after the
         * rebuild. The new REAL column converts copied integers to floating point, so the division
         * keeps fractions: 125 becomes 12.5, not 12. Running it a second time would shrink all
         * speeds tenfold again.
         */
        private static final String UPDATE_SPORTDATA_SPEED_TO_REAL = "UPDATE " + Database_EventHelper.TABLE_NAME_SPORTDATA + " SET " + SPORTDATA_SPEED + " = " + SPORTDATA_SPEED + " / 10 " + " ;";

        public static final String SPORTDATA_STROKES = "sportdata_strokes";
        public static final String SPORTDATA_WATT = "sportdata_watt";
        public static final String SPORTDATA_RPM = "sportdata_rpm";
        public static final String SPORTDATA_SPM = "sportdata_spm";
        public static final String SPORTDATA_HRC = "sportdata_hrc";
        public static final String SPORTDATA_INCLINE = "sportdata_incline";
        public static final String SPORTDATA_LEVEL = "sportdata_level";
        /**
         * Divides level by 10 only for samples whose event has one of three HometrainerType ids.
         * The subquery reads the event table, so it must run after that table has been rebuilt and
         * refilled, as the version-11 block does.
         */
        private static final String UPDATE_SPORTDATA_LEVEL_TO_REAL = "UPDATE " + Database_EventHelper.TABLE_NAME_SPORTDATA + " SET " + SPORTDATA_LEVEL + " = " + SPORTDATA_LEVEL + " / 10 " + " WHERE " + SPORTDATA_EVENT_UID + " IN ( SELECT " + Database_EventHelper.EVENT_UID + " FROM " + Database_EventHelper.TABLE_NAME_EVENT + " WHERE " + EVENT_HOMETRAINER_TYP + " IN ( " + HometrainerType.Laufband_FitShow.id() + " , " + HometrainerType.Laufband_SmartTreadmill.id() + " , " + HometrainerType.Laufband_FTMS.id() + " )  );";

        public static final String SPORTDATA_TYP = "sportdata_typ";

        public static final String SPORTDATA_MAPS_TYP = "sportdata_maps_typ";
        public static final String SPORTDATA_MAPS_LAT = "sportdata_maps_lat";
        public static final String SPORTDATA_MAPS_LNG = "sportdata_maps_lng";
        public static final String SPORTDATA_MAPS_ELE = "sportdata_maps_ele";


        public static final String TABLE_NAME_SPORTDATA = "sportdata";
        public static final String DROP_TABLE_SPORTDATA = "DROP TABLE IF EXISTS " + TABLE_NAME_SPORTDATA;
        /**
         * speed, incline and level are REAL here. The version-11 rebuild relies on that so the
         * later divisions by 10 produce fractional values.
         */
        private static final String CREATE_TABLE_SPORTDATA =
                "CREATE TABLE " + TABLE_NAME_SPORTDATA + " ("
                        + SPORTDATA_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                        + SPORTDATA_STARTDATEUTC + " LONG, "

                        + SPORTDATA_EVENT_UID + " INTEGER, "
                        + SPORTDATA_TIMEMINUTE + " INTEGER, "
                        + SPORTDATA_TIMESECOND + " INTEGER, "
                        + SPORTDATA_DISTANCE_IN_METER + " INTEGER, "
                        + SPORTDATA_CALORY + " INTEGER, "
                        + SPORTDATA_SPEED + " REAL, "
                        + SPORTDATA_STROKES + " INTEGER, "
                        + SPORTDATA_WATT + " INTEGER, "
                        + SPORTDATA_RPM + " INTEGER, "
                        + SPORTDATA_SPM + " INTEGER, "
                        + SPORTDATA_HRC + " INTEGER, "
                        + SPORTDATA_INCLINE + " REAL, "
                        + SPORTDATA_LEVEL + " REAL, "

                        + SPORTDATA_TYP + " INTEGER, "

                        + SPORTDATA_MAPS_TYP + " INTEGER, "
                        + SPORTDATA_MAPS_LAT + " REAL, "
                        + SPORTDATA_MAPS_LNG + " REAL, "
                        + SPORTDATA_MAPS_ELE + " INTEGER"
                        + ");"
                ;

        /**
         * Has no primary key, so duplicate timestamps are stored as separate rows. It is created
         * in onCreate and, for upgraded databases, in the version-14 step.
         */
        public static final String TABLE_NAME_SENSOR = "sensor";
        public static final String DROP_TABLE_SENSOR = "DROP TABLE IF EXISTS " + TABLE_NAME_SENSOR;
        public static final String SENSOR_TIMESTAMP = "sensor_timestamp";
        public static final String SENSOR_TYPE = "sensor_type";
        public static final String SENSOR_DATA = "sensor_data";

        /**
         * sensor_data is BLOB, so raw bytes are stored unchanged with no type conversion.
         */
        private static final String CREATE_TABLE_SENSOR =
                "CREATE TABLE " + TABLE_NAME_SENSOR + " ("
                        + SENSOR_TIMESTAMP + " LONG, "
                        + SENSOR_TYPE + " INTEGER, "
                        + SENSOR_DATA + " BLOB"
                        + ");"
                ;
        //Alter-Einträge für V2
        private static final String DATABASE_ALTER_EVENT_TARGET_WARMUP_TIME = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_TARGET_WARMUP_TIME + " integer;";
        private static final String DATABASE_ALTER_EVENT_TARGET_COOLDOWN_TIME = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_TARGET_COOLDOWN_TIME + " integer;";

        //Alter-Einträge für V3
        private static final String DATABASE_ALTER_EVENT_HOMETRAINER_LAP_DISTANCE = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_HOMETRAINER_LAP_DISTANCE + " integer;";

        //Alter-Einträge für V4
        private static final String DATABASE_ALTER_EVENT_HOMETRAINER_MINLEVEL = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_HOMETRAINER_MINLEVEL + " integer;";
        /**
         * Like the minlevel ALTER above, this adds the column as integer. The version-11 rebuild
         * later turns both columns into REAL.
         */
        private static final String DATABASE_ALTER_EVENT_HOMETRAINER_MININCLINE = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_HOMETRAINER_MININCLINE + " integer;";

        //Alter-Einträge für V5
        private static final String DATABASE_ALTER_EVENT_HRC_MESSEN_START = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_HRC_MESSEN_START + " integer;";
        private static final String DATABASE_ALTER_EVENT_HRC_MESSEN_STOP = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_HRC_MESSEN_STOP + " integer;";

        //Alter-Einträge für V6
        private static final String DATABASE_ALTER_EVENT_MAPS_ID = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_MAPS_ID + " INTEGER DEFAULT 0 NOT NULL;";
        private static final String DATABASE_ALTER_EVENT_MAPS_NAME = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_MAPS_NAME + " DATA_FROM_SERVICE_TEXT;";
        private static final String DATABASE_ALTER_EVENT_MAPS_NOTICE = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_MAPS_NOTICE + " DATA_FROM_SERVICE_TEXT;";
        /**
         * SQLite only allows ALTER TABLE ADD COLUMN with NOT NULL if a non-null default is given.
         * The DEFAULT 0 is what lets existing rows be migrated.
         */
        private static final String DATABASE_ALTER_EVENT_MAPS_STARTDISTANCE = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_MAPS_STARTDISTANCE + " INTEGER DEFAULT 0 NOT NULL;";
        private static final String DATABASE_ALTER_EVENT_MAPS_STOPDISTANCE = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_MAPS_STOPDISTANCE + " INTEGER DEFAULT 0 NOT NULL;";

        /**
         * Existing sample rows get 0 for latitude, longitude and elevation, so a 0 can mean a
         * sample recorded before these columns existed.
         */
        private static final String DATABASE_ALTER_SPORTDATA_MAPS_LAT = "ALTER TABLE " + TABLE_NAME_SPORTDATA + " ADD COLUMN " + SPORTDATA_MAPS_LAT + " REAL DEFAULT 0 NOT NULL;";
        private static final String DATABASE_ALTER_SPORTDATA_MAPS_LNG = "ALTER TABLE " + TABLE_NAME_SPORTDATA + " ADD COLUMN " + SPORTDATA_MAPS_LNG + " REAL DEFAULT 0 NOT NULL;";
        private static final String DATABASE_ALTER_SPORTDATA_MAPS_ELE = "ALTER TABLE " + TABLE_NAME_SPORTDATA + " ADD COLUMN " + SPORTDATA_MAPS_ELE + " INTEGER DEFAULT 0 NOT NULL;";

        //Alter-Einträge für V7
        private static final String DATABASE_ALTER_META_DATA = "ALTER TABLE " + TABLE_NAME_META + " ADD COLUMN " + META_DATA + " DATA_FROM_SERVICE_TEXT;";
        /**
         * Version 7 also adds the meta_data column above. updateMeta writes that column, so it
         * must exist before updateMeta runs on an upgraded database.
         */
        private static final String DATABASE_ALTER_SPORTDATA_MAPS_TYP = "ALTER TABLE " + TABLE_NAME_SPORTDATA + " ADD COLUMN " + SPORTDATA_MAPS_TYP + " INTEGER DEFAULT 0 NOT NULL;";
        //Alter-Einträge für V9
        private static final String DATABASE_ALTER_EVENT_PROGRAM_DATAARRAY = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_PROGRAM_DATAARRAY + " DATA_FROM_SERVICE_TEXT;";
        //Alter-Einträge für V11
        private static final String DATABASE_ALTER_EVENT_VERSION = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_VERSION + " INTEGER DEFAULT 0;";
        /**
         * Added just before the version-11 rebuild so the INSERT ... SELECT copy can read it from
         * the renamed table.
         */
        private static final String DATABASE_ALTER_EVENT_HOMETRAINER_STEPINCLINE = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_HOMETRAINER_STEPINCLINE + " REAL DEFAULT 1;";

        private static final String RENAME_TABLE_NAME_EVENT_TO_TEMP = "ALTER TABLE " + TABLE_NAME_EVENT + " RENAME TO temp;";
        /**
         * Has no IF EXISTS, so it fails when no temp table exists. That failure stops the upgrade
         * at this step.
         */
        public static final String DROP_TABLE_TEMP = "DROP TABLE temp";
        /**
         * Divides min and max level by 10 for events with the three listed HometrainerType ids. It
         * runs after the copy into the REAL columns, so 55 becomes 5.5 instead of being cut to 5
         * by integer division.
         */
        private static final String UPDATE_EVENT_MIN_MAX_TO_REAL = "UPDATE " + TABLE_NAME_EVENT + " SET " + EVENT_HOMETRAINER_MINLEVEL + " = " + EVENT_HOMETRAINER_MINLEVEL + " / 10, "
                + EVENT_HOMETRAINER_MAXLEVEL + " = " + EVENT_HOMETRAINER_MAXLEVEL + " / 10 "
                + " WHERE " + EVENT_HOMETRAINER_TYP + " IN ( " + HometrainerType.Laufband_FitShow.id() + " , " + HometrainerType.Laufband_SmartTreadmill.id() + " , " + HometrainerType.Laufband_FTMS.id() + " )"
                + ";";


        /**
         * Uses the same name, temp, as the event rename. The event temp table must therefore be
         * dropped before this statement runs, or SQLite refuses the rename because temp already
         * exists.
         */
        private static final String RENAME_TABLE_NAME_SPORTDATA_TO_TEMP = "ALTER TABLE " + TABLE_NAME_SPORTDATA + " RENAME TO temp;";

        //Alter-Einträge für V12
        private static final String DATABASE_ALTER_EVENT_FEEL = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_FEEL + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EVENT_RPE = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_RPE + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EVENT_NOTICE = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_NOTICE + " DATA_FROM_SERVICE_TEXT;";

        //Alter-Einträge für V13
        private static final String DATABASE_ALTER_EVENT_USER_FTP = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_USER_FTP + " INTEGER DEFAULT 0;";
        private static final String DATABASE_ALTER_EVENT_PROGRAM_NOTICE = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_PROGRAM_NOTICE + " DATA_FROM_SERVICE_TEXT;";
        private static final String DATABASE_ALTER_EVENT_PROGRAM_FTP_DATA = "ALTER TABLE " + TABLE_NAME_EVENT + " ADD COLUMN " + EVENT_PROGRAM_FTP_DATA + " DATA_FROM_SERVICE_TEXT;";

        /**
         * Copies rows from temp into the rebuilt event table, column by column in matching order.
         * Every listed column must exist in temp, from the original schema or an earlier ALTER
         * step. Copying _uid explicitly keeps event ids unchanged, so sportdata_event_uid links
         * stay valid. Columns not listed, such as event_user_ftp, take the new table's defaults.
         */
        private static final String INSERT_TEMP_TABLE_IN_NEW_EVENT = "" +
                "INSERT INTO " + TABLE_NAME_EVENT

                + " ("
                + EVENT_UID + " , "
                + EVENT_VERSION + " , "

                + EVENT_STARTDATEUTC + " , "
                + EVENT_DURATION + " , "

                + EVENT_ENDDATEUTC + " , "
                + EVENT_DISTANCE_IN_METER + " , "
                + EVENT_CALORY + " , "
                + EVENT_STROKES + " , "

                + EVENT_HRC_MESSEN_START + " , "
                + EVENT_HRC_MESSEN_STOP + " , "

                + EVENT_HOMETRAINER_LAP_DISTANCE + " , "
                + EVENT_HOMETRAINER_ID + " , "
                + EVENT_HOMETRAINER_TYP + " , "
                + EVENT_HOMETRAINER_BLUETOOTH_ADDRESS + " , "
                + EVENT_HOMETRAINER_MINLEVEL + " , "
                + EVENT_HOMETRAINER_MAXLEVEL + " , "
                + EVENT_HOMETRAINER_STEPLEVEL + " , "
                + EVENT_HOMETRAINER_MININCLINE + " , "
                + EVENT_HOMETRAINER_MAXINCLINE + " , "
                + EVENT_HOMETRAINER_STEPINCLINE + " , "
                + EVENT_HOMETRAINER_UPLOAD_AS + " , "

                + EVENT_USER_ID + " , "

                + EVENT_TARGET_MODE + " , "
                + EVENT_TARGET_TIME + " , "

                + EVENT_TARGET_WARMUP_TIME + " , "
                + EVENT_TARGET_COOLDOWN_TIME + " , "

                + EVENT_TARGET_DISTANCE + " , "
                + EVENT_TARGET_CALORY + " , "
                + EVENT_TARGET_WATT + " , "
                + EVENT_TARGET_HRC + " , "
                + EVENT_TARGET_STROKE + " , "
                + EVENT_PROGRAM_PROGRAM_ID + " , "
                + EVENT_PROGRAM_NAME + " , "
                + EVENT_PROGRAM_TYP + " , "
                + EVENT_PROGRAM_DATAARRAY + " , "
                + EVENT_PROGRAM_LEVELARRAY + " , "
                + EVENT_PROGRAM_INCLINEARRAY + " , "
                + EVENT_MAPS_ID + " , "

                + EVENT_MAPS_NAME + " , "
                + EVENT_MAPS_NOTICE + " , "
                + EVENT_MAPS_STARTDISTANCE + " , "
                + EVENT_MAPS_STOPDISTANCE

                + ")"

                + " SELECT "
                + EVENT_UID + " , "
                + EVENT_VERSION + " , "

                + EVENT_STARTDATEUTC + " , "
                + EVENT_DURATION + " , "

                + EVENT_ENDDATEUTC + " , "
                + EVENT_DISTANCE_IN_METER + " , "
                + EVENT_CALORY + " , "
                + EVENT_STROKES + " , "

                + EVENT_HRC_MESSEN_START + " , "
                + EVENT_HRC_MESSEN_STOP + " , "

                + EVENT_HOMETRAINER_LAP_DISTANCE + " , "
                + EVENT_HOMETRAINER_ID + " , "
                + EVENT_HOMETRAINER_TYP + " , "
                + EVENT_HOMETRAINER_BLUETOOTH_ADDRESS + " , "
                + EVENT_HOMETRAINER_MINLEVEL + " , "
                + EVENT_HOMETRAINER_MAXLEVEL + " , "
                + EVENT_HOMETRAINER_STEPLEVEL + " , "
                + EVENT_HOMETRAINER_MININCLINE + " , "
                + EVENT_HOMETRAINER_MAXINCLINE + " , "
                + EVENT_HOMETRAINER_STEPINCLINE + " , "
                + EVENT_HOMETRAINER_UPLOAD_AS + " , "

                + EVENT_USER_ID + " , "

                + EVENT_TARGET_MODE + " , "
                + EVENT_TARGET_TIME + " , "

                + EVENT_TARGET_WARMUP_TIME + " , "
                + EVENT_TARGET_COOLDOWN_TIME + " , "

                + EVENT_TARGET_DISTANCE + " , "
                + EVENT_TARGET_CALORY + " , "
                + EVENT_TARGET_WATT + " , "
                + EVENT_TARGET_HRC + " , "
                + EVENT_TARGET_STROKE + " , "
                + EVENT_PROGRAM_PROGRAM_ID + " , "
                + EVENT_PROGRAM_NAME + " , "
                + EVENT_PROGRAM_TYP + " , "
                + EVENT_PROGRAM_DATAARRAY + " , "
                + EVENT_PROGRAM_LEVELARRAY + " , "
                + EVENT_PROGRAM_INCLINEARRAY + " , "
                + EVENT_MAPS_ID + " , "

                + EVENT_MAPS_NAME + " , "
                + EVENT_MAPS_NOTICE + " , "
                + EVENT_MAPS_STARTDISTANCE + " , "
                + EVENT_MAPS_STOPDISTANCE

                + " FROM " + "temp"
                + "; "
                ;

        /**
         * Copies sample rows from temp into the rebuilt sportdata table, keeping each _uid. Values
         * in speed, incline and level are converted to REAL by the new column types before the
         * version-11 divisions run.
         */
        private static final String INSERT_TEMP_TABLE_IN_NEW_SPORTDATA = "" +
                "INSERT INTO " + TABLE_NAME_SPORTDATA

                + " ("
                + SPORTDATA_UID + " , "

                + SPORTDATA_STARTDATEUTC + " , "

                + SPORTDATA_EVENT_UID + " , "
                + SPORTDATA_TIMEMINUTE + " , "
                + SPORTDATA_TIMESECOND + " , "
                + SPORTDATA_DISTANCE_IN_METER + " , "
                + SPORTDATA_CALORY + " , "
                + SPORTDATA_SPEED + " , "
                + SPORTDATA_STROKES + " , "

                + SPORTDATA_WATT + " , "
                + SPORTDATA_RPM + " , "
                + SPORTDATA_SPM + " , "
                + SPORTDATA_HRC + " , "
                + SPORTDATA_INCLINE + " , "
                + SPORTDATA_LEVEL + " , "

                + SPORTDATA_TYP + " , "

                + SPORTDATA_MAPS_TYP + " , "
                + SPORTDATA_MAPS_LAT + " , "
                + SPORTDATA_MAPS_LNG + " , "
                + SPORTDATA_MAPS_ELE

                + " )"

                + " SELECT "
                + SPORTDATA_UID + " , "

                + SPORTDATA_STARTDATEUTC + " , "

                + SPORTDATA_EVENT_UID + " , "
                + SPORTDATA_TIMEMINUTE + " , "
                + SPORTDATA_TIMESECOND + " , "
                + SPORTDATA_DISTANCE_IN_METER + " , "
                + SPORTDATA_CALORY + " , "
                + SPORTDATA_SPEED + " , "
                + SPORTDATA_STROKES + " , "

                + SPORTDATA_WATT + " , "
                + SPORTDATA_RPM + " , "
                + SPORTDATA_SPM + " , "
                + SPORTDATA_HRC + " , "
                + SPORTDATA_INCLINE + " , "
                + SPORTDATA_LEVEL + " , "

                + SPORTDATA_TYP + " , "

                + SPORTDATA_MAPS_TYP + " , "
                + SPORTDATA_MAPS_LAT + " , "
                + SPORTDATA_MAPS_LNG + " , "
                + SPORTDATA_MAPS_ELE

                + " FROM " + "temp"
                + "; "
                ;


        private final Context context;


        /**
         * Private, so getInstance is the only way to obtain a helper. The name and version passed
         * to the superclass decide which file is opened and which upgrade steps run.
         */
        private Database_EventHelper(Context context) {

            super(context, DATABASE_NAME, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Creates the four tables, then inserts the default meta row. If any CREATE fails, the
         * method logs and returns before the meta insert. Any tables already created stay, and
         * updateMeta later updates zero rows.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                MyLog.debug("DB created");
                db.execSQL(CREATE_TABLE_META);
                db.execSQL(CREATE_TABLE_EVENT);
                db.execSQL(CREATE_TABLE_SPORTDATA);

                db.execSQL(CREATE_TABLE_SENSOR);
            } catch (SQLException e) {
                MyLog.error("Error creating DB: " + e.getMessage());
                return;
            }

            // Runs only after all tables exist, because insertMeta writes into the meta table.
            creatDefaultMeta(db);
        }

        /**
         * Each block runs when oldVersion is below its number, so a version-3 database runs the
         * blocks for 4 through 14 in order. The first execDb that returns false ends the method,
         * leaving every later block unapplied. newdbversion is only logged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newdbversion) {
            MyLog.info("oldVersion=" + oldVersion, " newVersion=" + newdbversion);

            //Updates für V.2
            if (oldVersion < 2) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=2");
                if (!execDb(db, 2, DATABASE_ALTER_EVENT_TARGET_WARMUP_TIME)) return;
                if (!execDb(db, 2, DATABASE_ALTER_EVENT_TARGET_COOLDOWN_TIME)) return;
            }

            //Updates für V.3
            if (oldVersion < 3) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=3");
                if (!execDb(db, 3, DATABASE_ALTER_EVENT_HOMETRAINER_LAP_DISTANCE)) return;
            }

            //Updates für V.4
            if (oldVersion < 4) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=4");
                if (!execDb(db, 4, DATABASE_ALTER_EVENT_HOMETRAINER_MINLEVEL)) return;
                if (!execDb(db, 4, DATABASE_ALTER_EVENT_HOMETRAINER_MININCLINE)) return;
            }

            //Updates für V.5
            if (oldVersion < 5) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=5");
                if (!execDb(db, 5, DATABASE_ALTER_EVENT_HRC_MESSEN_START)) return;
                if (!execDb(db, 5, DATABASE_ALTER_EVENT_HRC_MESSEN_STOP)) return;
            }

            //Updates für V.6
            if (oldVersion < 6) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=6");
                if (!execDb(db, 6, DATABASE_ALTER_EVENT_MAPS_ID)) return;
                if (!execDb(db, 6, DATABASE_ALTER_EVENT_MAPS_NAME)) return;
                if (!execDb(db, 6, DATABASE_ALTER_EVENT_MAPS_NOTICE)) return;
                if (!execDb(db, 6, DATABASE_ALTER_EVENT_MAPS_STARTDISTANCE)) return;
                if (!execDb(db, 6, DATABASE_ALTER_EVENT_MAPS_STOPDISTANCE)) return;
                if (!execDb(db, 6, DATABASE_ALTER_SPORTDATA_MAPS_LAT)) return;
                if (!execDb(db, 6, DATABASE_ALTER_SPORTDATA_MAPS_LNG)) return;
                if (!execDb(db, 6, DATABASE_ALTER_SPORTDATA_MAPS_ELE)) return;
            }

            //Updates für V.7
            if (oldVersion < 7) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=7");
                if (!execDb(db, 7, DATABASE_ALTER_META_DATA)) return;
                if (!execDb(db, 7, DATABASE_ALTER_SPORTDATA_MAPS_TYP)) return;
            }

            //Updates for V.8
            if (oldVersion < 8) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=8");
                if (!execDb(db, 8, DATABASE_ALTER_EVENT_HOMETRAINER_UPLOAD_AS)) return;
            }

            //Updates for V.9
            if (oldVersion < 9) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=9");
                if (!execDb(db, 9, DATABASE_ALTER_EVENT_PROGRAM_DATAARRAY)) return;
            }
            //Updates for V.10
            if (oldVersion < 10) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=10");
                if (!execDb(db, 10, DATABASE_ALTER_EVENT_HOMETRAINER_STEPLEVEL)) return;
            }
            //Updates for V.11

            if (oldVersion < 11) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=11");
                if (!execDb(db, 11, DATABASE_ALTER_EVENT_VERSION)) return;
                if (!execDb(db, 11, DATABASE_ALTER_EVENT_HOMETRAINER_STEPINCLINE)) return;


                //Table Event
                if (!execDb(db, 11, RENAME_TABLE_NAME_EVENT_TO_TEMP)) return; //old table is "temp"
                // Recreates the event table from the current full definition while the old rows
                // wait in temp.
                if (!execDb(db, 11, CREATE_TABLE_EVENT)) return;

                // The copy runs before temp is dropped; reversing these two steps would lose every
                // event row.
                if (!execDb(db, 11, INSERT_TEMP_TABLE_IN_NEW_EVENT)) return;

                if (!execDb(db, 11, DROP_TABLE_TEMP)) return;

                // Runs after the copy so it works on the REAL columns of the new table.
                if (!execDb(db, 11, UPDATE_EVENT_MIN_MAX_TO_REAL)) return;


                //Table Sportdata
                if (!execDb(db, 11, RENAME_TABLE_NAME_SPORTDATA_TO_TEMP)) return; //old table is "temp"
                if (!execDb(db, 11, CREATE_TABLE_SPORTDATA)) return;

                if (!execDb(db, 11, INSERT_TEMP_TABLE_IN_NEW_SPORTDATA)) return;

                if (!execDb(db, 11, DROP_TABLE_TEMP)) return;

                if (!execDb(db, 11, UPDATE_SPORTDATA_SPEED_TO_REAL)) return;

                // The last version-11 step. It depends on the rebuilt event table holding the
                // copied hometrainer types.
                if (!execDb(db, 11, UPDATE_SPORTDATA_LEVEL_TO_REAL)) return;
            }
            //Updates for V.12
            if (oldVersion < 12) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=12");
                if (!execDb(db, 12, DATABASE_ALTER_EVENT_FEEL)) return;
                if (!execDb(db, 12, DATABASE_ALTER_EVENT_RPE)) return;
                if (!execDb(db, 12, DATABASE_ALTER_EVENT_NOTICE)) return;
            }

            //Updates for V.13
            if (oldVersion < 13) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=13");
                if (!execDb(db, 13, DATABASE_ALTER_EVENT_USER_FTP)) return;
                if (!execDb(db, 13, DATABASE_ALTER_EVENT_PROGRAM_NOTICE)) return;
                if (!execDb(db, 13, DATABASE_ALTER_EVENT_PROGRAM_FTP_DATA)) return;
            }

            //Updates for V.14
            if (oldVersion < 14) {
                MyLog.info("oldVersion=" + oldVersion, " newVersion=14");
                // The result is not checked, since this is the last step and there are no later
                // blocks to skip.
                execDb(db, 14, CREATE_TABLE_SENSOR);
            }

        }

        /**
         * Runs one statement. It returns true on success and also when the SQLException message
         * contains "duplicate", so re-adding an existing column does not stop the upgrade. Any
         * other error is logged and returns false, which makes onUpgrade return early. Example:
         * "duplicate column name: event_feel" yields true.
         */
        private boolean execDb(SQLiteDatabase db, int dbversion, String sql) {
            try {
                db.execSQL(sql);
                MyLog.debug("Execute DB update to " + dbversion + " SQL: " + sql);
            } catch (SQLException e) {
                MyLog.error("Error updateing DB to " + dbversion + ": " + e.getMessage());
                if (!e.getMessage().contains("duplicate")) {
                    return false;
                }
            }
            return true;
        }

        // Function to insert data
        private long insertMeta(SQLiteDatabase mDb) {

            // Create a new row of values to insert.
            ContentValues dataToInsert = new ContentValues();

            // Same epoch-millisecond stamp that updateMeta writes, so a fresh database reports its
            // creation time as the last change.
            long last_update_date_utc = DateTime.now(DateTimeZone.UTC).toDate().getTime();

            // uid 1 is the row that updateMeta and getMetaData address. meta_data is not set, so
            // it stays NULL until the first updateMeta writes an empty string.
            dataToInsert.put(META_UID, 1);
            dataToInsert.put(META_LAST_MODIFY_UTC, last_update_date_utc);
            // Insert the new row, returning the row id of the inserted item
            long result = mDb.insert(TABLE_NAME_META, null, dataToInsert);
            // SQLiteDatabase.insert returns -1 on failure. That value is only logged and returned;
            // no retry or error follows.
            MyLog.debug("Daten in DB geschrieben: " + result);
            return result;
        }

        /**
         * Only onCreate calls this, which is what keeps the meta table at one uid-1 row. The
         * insert result is just logged.
         */
        private void creatDefaultMeta(SQLiteDatabase mDb) {

            long result = insertMeta(mDb);
            MyLog.info("Result: " + result);
        }


    }
}
