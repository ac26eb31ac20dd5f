/*
 * Gives access to the bundled "fixed" database through one shared helper, Database_FixedHelper,
 * created once per process by getInstance. Every Database_Fixed_Base instance uses that same
 * helper. Each reading method fetches a database from the helper into the shared db field and
 * closes it before returning, on both normal and error paths. getDBVersion reads the app version
 * stored in the newest meta row. getAllPragma logs the column layout of seven tables and throws if
 * any of them reports no columns. deleteDatabase removes the database file from disk.
 */
package com.nordabex.myhomefit.Database.Fixed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordabex.myhomefit.Database.SQLiteAssetHelper;
import com.nordabex.myhomefit.Utility.MyLog;

import java.io.File;

public class Database_Fixed_Base {
    /**
     * The same singleton helper is shared by every instance, so closing it here affects all other
     * users of the fixed database.
     */
    Database_FixedHelper databaseFixedHelper;
    /**
     * Reassigned by getDBVersion and getAllPragma on each call; closeOnNoData closes whatever this
     * field currently holds.
     */
    SQLiteDatabase db;
    Context context;

    /**
     * Only the helper's getInstance is used, so the context given here matters for the helper only
     * on the first call in the process.
     */
    public Database_Fixed_Base(Context context) {
        this.databaseFixedHelper = Database_FixedHelper.getInstance(context);

        this.context = context;
    }


    /**
     * close() database
     */
    public void closeDatabase() {
        // A failure while closing is only logged, so callers never see an exception from this
        // method.
        try {
            databaseFixedHelper.close();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Löscht die Datenbank komplett.
     */
    public boolean deleteDatabase() {


        MyLog.info("");

        boolean success = true;

        // The path comes from the helper, so it points at the same file the helper opens.
        File dbFile = new File(databaseFixedHelper.getDatabasePath());

        try {
            // A file that does not exist counts as success, so the method returns true. It returns
            // false only when delete() reports failure or throws.
            if (dbFile.exists()) {
                success = dbFile.delete();
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());

            success = false;
        }

        return success;
    }

    /**
     * Returns the integer part of meta_app_version from the row with the newest
     * meta_last_modify_utc. The value is read as text and parsed as a float, then truncated: "3.7"
     * becomes 3.7f and then 3. The method returns 0 when there is no database, the query fails,
     * the table is empty, or the value is missing or not a number.
     */
    public int getDBVersion() {
        int dbVersion = 0;

        db = databaseFixedHelper.getReadableDatabase();

        if (db == null) {
            MyLog.warn("Keine Datenbank");
            return 0;
        }


        // This logs SQLite's own schema version, which is separate from the value the method
        // returns.
        MyLog.info("Aktuelle Database Version: " + db.getVersion());

        // Sorting descending with LIMIT 1 keeps only the most recently modified meta row. Older
        // rows are ignored.
        String SQL = "SELECT * FROM " + Database_Fixed_Base.Database_FixedHelper.TABLE_NAME_META + " ORDER BY "+
                Database_FixedHelper.META_LAST_MODIFY_UTC +" DESC LIMIT 1";

        MyLog.debug("SQL: " + SQL);

        Cursor data;

        // A query error, for example when the meta table is missing, is treated as an unreadable
        // database: the database is closed and 0 is returned.
        try {
            data = db.rawQuery(SQL, null);
        } catch (Exception e) {
            MyLog.info("Datenbank nicht lesbar");
            db.close();
            return 0;
        }

        if (data != null && data.moveToFirst()) { // select Data

            try {
                // Float.valueOf also throws on a null or blank column value. That exception is
                // caught here, and dbVersion keeps its initial 0.
                dbVersion = Float.valueOf(data.getString(data.getColumnIndex(Database_Fixed_Base.Database_FixedHelper.META_APP_VERSION))).intValue();
            } catch (Exception e) {
                MyLog.warn("Falsches Zahlenformat in xls: " + e.getLocalizedMessage());
            }

            // The cursor is closed on this branch and on the empty branch, which has no row to
            // read.
            data.close();

            MyLog.info("DB Version: " + dbVersion);

        } else {
            if (data != null) {
                data.close();
            }
            MyLog.info("DB leer");
            dbVersion = 0;
        }

        // The database is closed on every path that reaches here, whether or not a row was found.
        db.close();

        return dbVersion;
    }

    public void getAllPragma() throws Exception {

        MyLog.info("");

        Cursor cursor;

        db = databaseFixedHelper.getReadableDatabase();


        MyLog.info("DatabaseFixed - Meta");
        cursor = db.rawQuery("PRAGMA table_info(meta)", null);
        // The getCount check separates a missing table from one with columns. Only the missing
        // case reaches the throw branch.
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    // In table_info results, column 1 is the column name and column 2 is its
                    // declared type.
                    MyLog.info("name: " + cursor.getString(1) + " type: " + cursor.getString(2));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else
            throw closeOnNoData(cursor, "No Data - Code 1");


        MyLog.info("DatabaseFixed - Hometrainer");
        cursor = db.rawQuery("PRAGMA table_info(hometrainer)", null);
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    MyLog.info("name: " + cursor.getString(1) + " type: " + cursor.getString(2));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else
            throw closeOnNoData(cursor, "No Data - Code 2");

        MyLog.info("DatabaseFixed - Program_STD");
        cursor = db.rawQuery("PRAGMA table_info(program_std)", null);
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    MyLog.info("name: " + cursor.getString(1) + " type: " + cursor.getString(2));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else
            throw closeOnNoData(cursor, "No Data - Code 3");


        MyLog.info("DatabaseFixed - Program_EXT");
        cursor = db.rawQuery("PRAGMA table_info(program_ext)", null);
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    MyLog.info("name: " + cursor.getString(1) + " type: " + cursor.getString(2));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else
            throw closeOnNoData(cursor, "No Data - Code 4");

        MyLog.info("DatabaseFixed - Program_Plan");
        cursor = db.rawQuery("PRAGMA table_info(program_plan)", null);
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    MyLog.info("name: " + cursor.getString(1) + " type: " + cursor.getString(2));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else
            throw closeOnNoData(cursor, "No Data - Code 5");


        MyLog.info("DatabaseFixed - Program_Folder");
        cursor = db.rawQuery("PRAGMA table_info(program_folder)", null);
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    MyLog.info("name: " + cursor.getString(1) + " type: " + cursor.getString(2));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else
            throw closeOnNoData(cursor, "No Data - Code 6");


        MyLog.info("DatabaseFixed - Program_FTP");
        cursor = db.rawQuery("PRAGMA table_info(program_ftp)", null);
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    MyLog.info("name: " + cursor.getString(1) + " type: " + cursor.getString(2));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else
            throw closeOnNoData(cursor, "No Data - Code 7");


        // The database is closed here when all seven tables had columns, otherwise before the throw.
        db.close();
    }

    /**
     * Closes the given cursor if there is one, closes the shared db, and returns a plain Exception
     * carrying the message for the caller to throw. It must run while db still holds the database
     * opened by getAllPragma.
     */
    private Exception closeOnNoData(Cursor cursor, String message) {
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return new Exception(message);
    }

    /**
     * An asset-backed SQLite helper for "fixed_v2.db". It holds the table and column names that
     * callers use to build queries, and it exists once per process through getInstance.
     */
    public static class Database_FixedHelper extends SQLiteAssetHelper {
        public static final String DATABASE_NAME = "fixed_v2.db";

        public final static String TABLE_NAME_META = "meta";
        public final static String TABLE_NAME_HOMETRAINER = "hometrainer";
        public final static String TABLE_NAME_PROGRAM_STD = "program_std";
        public final static String TABLE_NAME_PROGRAM_EXT = "program_ext";
        public final static String TABLE_NAME_PROGRAM_PLAN = "program_plan";
        public final static String TABLE_NAME_PROGRAM_FOLDER = "program_folder";
        public final static String TABLE_NAME_PROGRAM_FTP = "program_ftp";


        /**
         * Passed to the superclass as the schema version; onUpgrade receives it as newVersion.
         */
        private final static int DATABASE_VERSION = 31;

        /**
         * Column names of the meta table. getDBVersion orders rows by META_LAST_MODIFY_UTC and
         * reads META_APP_VERSION from the newest row.
         */
        public static final String META_UID = "meta_uid";
        public static final String META_LAST_MODIFY_UTC = "meta_last_modify_utc";
        public static final String META_DATA = "meta_data";
        public static final String META_APP_VERSION = "meta_app_version";

        private static final String DROP_TABLE_PROGRAM_EXT = "DROP TABLE IF EXISTS " + TABLE_NAME_PROGRAM_EXT;


        /**
         * Column names for the program_std table, one per stored field.
         */
        public static final String PROGRAM_STD_ID = "program_std_id";
        public static final String PROGRAM_STD_TYP = "program_std_typ";
        public static final String PROGRAM_STD_INFO = "program_std_info";
        public static final String PROGRAM_STD_NAME = "program_std_name";
        public static final String PROGRAM_STD_HAS_WATT = "program_std_has_watt";
        public static final String PROGRAM_STD_HAS_RPM = "program_std_has_rpm";
        public static final String PROGRAM_STD_HAS_SPEED = "program_std_has_speed";
        public static final String PROGRAM_STD_HAS_INCLINE = "program_std_has_incline";
        public static final String PROGRAM_STD_HAS_LEVEL = "program_std_has_level";
        public static final String PROGRAM_STD_HAS_HRC = "program_std_has_hrc";
        public static final String PROGRAM_STD_HAS_SPM = "program_std_has_spm";
        public static final String PROGRAM_STD_DATAARRAY = "program_std_dataarray";

        /**
         * Column names for the program_ext table.
         */
        public static final String PROGRAM_EXT_ID = "program_ext_id";
        public static final String PROGRAM_EXT_INFO = "program_ext_info";
        public static final String PROGRAM_EXT_TYP = "program_ext_typ";
        public static final String PROGRAM_EXT_NAME = "program_ext_name";
        public static final String PROGRAM_EXT_HAS_WARMUP = "program_ext_has_warmup";
        public static final String PROGRAM_EXT_HAS_COOLDOWN = "program_ext_has_cooldown";
        public static final String PROGRAM_EXT_HAS_TIME = "program_ext_has_time";
        public static final String PROGRAM_EXT_HAS_TEST = "program_ext_has_test";
        public static final String PROGRAM_EXT_HAS_WATT = "program_ext_has_watt";
        public static final String PROGRAM_EXT_HAS_DISTANCE = "program_ext_has_distance";
        public static final String PROGRAM_EXT_HAS_RPM = "program_ext_has_rpm";
        public static final String PROGRAM_EXT_HAS_SPEED = "program_ext_has_speed";
        public static final String PROGRAM_EXT_HAS_INCLINE = "program_ext_has_incline";
        public static final String PROGRAM_EXT_HAS_LEVEL = "program_ext_has_level";
        public static final String PROGRAM_EXT_HAS_HRC = "program_ext_has_hrc";
        public static final String PROGRAM_EXT_HAS_SPM = "program_ext_has_spm";
        public static final String PROGRAM_EXT_HAS_STROKE = "program_ext_has_stroke";
        public static final String PROGRAM_EXT_DATAARRAY = "program_ext_dataarray";
        public static final String PROGRAM_EXT_HAS_ONLY_LEVELINCLINE = "program_ext_has_only_levelincline";

        /**
         * program_plan and program_folder columns. Each folder row carries a plan id through
         * PROGRAM_FOLDER_PLAN_ID.
         */
        public static final String PROGRAM_PLAN_ID = "program_plan_id";
        public static final String PROGRAM_PLAN_NAME = "program_plan_name";

        public static final String PROGRAM_FOLDER_ID = "program_folder_id";
        public static final String PROGRAM_FOLDER_NAME = "program_folder_name";
        public static final String PROGRAM_FOLDER_PLAN_ID = "program_folder_plan_id";

        /**
         * Column names for the hometrainer table. They hold per-device settings: which values and
         * controls a device has, dividers, step sizes, minimum and maximum limits, and conversion
         * and override options.
         */
        public static final String HOMETRAINER_HINWEIS = "hometrainer_hinweis";
        public static final String HOMETRAINER_SORT = "hometrainer_sort";
        public static final String HOMETRAINER_ID = "hometrainer_id";
        public static final String HOMETRAINER_BEZEICHNUNG = "hometrainer_bezeichnung";
        public static final String HOMETRAINER_HERSTELLER = "hometrainer_hersteller";
        public static final String HOMETRAINER_WEBSITE = "hometrainer_website";
        public static final String HOMETRAINER_BETA = "hometrainer_beta";
        public static final String HOMETRAINER_RELEASE_REMOVE = "hometrainer_release_remove";
        public static final String HOMETRAINER_UNIVERSAL = "hometrainer_universal";
        public static final String HOMETRAINER_SUPPORT_WATT_TARGET = "hometrainer_support_watt_target";
        public static final String HOMETRAINER_PIC = "hometrainer_pic";
        public static final String HOMETRAINER_PIC_INET = "hometrainer_pic_inet";
        public static final String HOMETRAINER_DEVICE_TYP = "hometrainer_device_typ";
        public static final String HOMETRAINER_PROTOCOL_TYP = "hometrainer_protocol_typ";
        public static final String HOMETRAINER_SEARCH_BONDED = "hometrainer_search_bonded";
        public static final String HOMETRAINER_FTMS_USE_CONTROLER = "hometrainer_ftms_use_controler";

        public static final String HOMETRAINER_HAS_STROKE_DIVIDER = "hometrainer_has_stroke_divider";
        public static final String HOMETRAINER_HAS_SPM_DIVIDER = "hometrainer_has_spm_divider";
        public static final String HOMETRAINER_HAS_WATT_DIVIDER = "hometrainer_has_watt_divider";
        public static final String HOMETRAINER_HAS_SPEED_DIVIDER = "hometrainer_has_speed_divider";
        public static final String HOMETRAINER_HAS_DISTANCE_DIVIDER = "hometrainer_has_distance_divider";
        public static final String HOMETRAINER_HAS_RPM_DIVIDER = "hometrainer_has_rpm_divider";
        public static final String HOMETRAINER_HAS_CALORIE_DIVIDER = "hometrainer_has_calorie_divider";
        public static final String HOMETRAINER_DIVIDER_LEVEL = "hometrainer_divider_level";

        public static final String HOMETRAINER_HAS_AUTO_RESTART = "hometrainer_has_auto_restart";
        public static final String HOMETRAINER_HAS_SPM = "hometrainer_has_spm";
        public static final String HOMETRAINER_HAS_STROKE = "hometrainer_has_stroke";
        public static final String HOMETRAINER_HAS_WATT = "hometrainer_has_watt";
        public static final String HOMETRAINER_HAS_SPEED = "hometrainer_has_speed";
        public static final String HOMETRAINER_HAS_DISTANCE = "hometrainer_has_distance";
        public static final String HOMETRAINER_HAS_RPM = "hometrainer_has_rpm";
        public static final String HOMETRAINER_HAS_HRC = "hometrainer_has_hrc";
        public static final String HOMETRAINER_HAS_CALORIE = "hometrainer_has_calorie";
        public static final String HOMETRAINER_HAS_STEPS = "hometrainer_has_steps";
        public static final String HOMETRAINER_HAS_AVG_TIME500 = "hometrainer_has_avg_time500";
        public static final String HOMETRAINER_HAS_START = "hometrainer_has_start";
        public static final String HOMETRAINER_HAS_STOP = "hometrainer_has_stop";
        public static final String HOMETRAINER_HAS_PAUSE = "hometrainer_has_pause";
        public static final String HOMETRAINER_HAS_NO_STOP_LIMIT = "hometrainer_has_no_stop_limit";
        public static final String HOMETRAINER_HAS_ERROR_RESTART = "hometrainer_has_error_restart";
        public static final String HOMETRAINER_HAS_START_DEVICE = "hometrainer_has_start_device";
        public static final String HOMETRAINER_HAS_PAUSE_DEVICE = "hometrainer_has_pause_device";
        public static final String HOMETRAINER_HAS_STOP_DEVICE = "hometrainer_has_stop_device";
        public static final String HOMETRAINER_USE_DATABASE_LEVEL = "hometrainer_use_database_level";
        public static final String HOMETRAINER_USE_DATABASE_WATT = "hometrainer_use_database_watt";
        public static final String HOMETRAINER_USE_DATABASE_INCLINE = "hometrainer_use_database_incline";

        public static final String HOMETRAINER_STEP_LEVEL = "hometrainer_step_level";
        public static final String HOMETRAINER_STEP_WATT = "hometrainer_step_watt";
        public static final String HOMETRAINER_STEP_INCLINE_OVERRIDE = "hometrainer_step_incline_override";
        public static final String HOMETRAINER_STEP_INCLINE = "hometrainer_step_incline";

        public static final String HOMETRAINER_HAS_LEVEL_ELEKTRISCH = "hometrainer_has_level_elektrisch";
        public static final String HOMETRAINER_HAS_LEVEL_GEAR = "hometrainer_has_level_gear";
        public static final String HOMETRAINER_HAS_LEVEL_DEVICE = "hometrainer_has_level_device";
        public static final String HOMETRAINER_HAS_LEVEL_MANUEL = "hometrainer_has_level_manuel";
        public static final String HOMETRAINER_HAS_LEVEL_ONLY_SHOW = "hometrainer_has_level_only_show";


        public static final String HOMETRAINER_MAX_WATT = "hometrainer_max_watt";
        public static final String HOMETRAINER_MIN_WATT = "hometrainer_min_watt";
        public static final String HOMETRAINER_MIN_LEVEL = "hometrainer_min_level";
        public static final String HOMETRAINER_MAX_LEVEL = "hometrainer_max_level";
        public static final String HOMETRAINER_MAX_INCLINE = "hometrainer_max_incline";
        public static final String HOMETRAINER_MIN_INCLINE = "hometrainer_min_incline";



        public static final String HOMETRAINER_LEVEL_TO_SIM_CONVERT = "hometrainer_level_to_sim_convert";
        public static final String HOMETRAINER_LEVEL_TO_SIM_WITH_MAX_PERCENT = "hometrainer_level_to_sim_with_max_percent";
        public static final String HOMETRAINER_LEVEL_TO_WATT_CONVERT = "hometrainer_level_to_watt_convert";
        public static final String HOMETRAINER_CONFIG_OVERRIDE_DYNAMIC_DISTANCE = "hometrainer_config_override_dynamic_distance";
        public static final String HOMETRAINER_CONFIG_LAP_DISTANCE = "hometrainer_config_lap_distance";
        public static final String HOMETRAINER_CONFIG_OVERRIDE_SPEED_DISTANCE_PERCENT = "hometrainer_config_override_speed_distance_percent";
        public static final String HOMETRAINER_CONFIG_MUST_OVERRIDE_SPEED_CALC_WITH_WATT = "hometrainer_config_must_override_speed_calc_with_watt";
        public static final String HOMETRAINER_CONFIG_OVERRIDE_DIAMETER = "hometrainer_config_override_diameter";
        public static final String HOMETRAINER_CONFIG_OVERRIDE_DISTANCE = "hometrainer_config_override_distance";


        /**
         * Column names for the program_ftp table. PROGRAM_FTP_FOLDER_ID links a row to a folder
         * id.
         */
        public static final String PROGRAM_FTP_ID = "program_ftp_id";
        public static final String PROGRAM_FTP_FOLDER_ID = "program_ftp_folder_id";
        public static final String PROGRAM_FTP_INFO = "program_ftp_info";
        public static final String PROGRAM_FTP_TYP = "program_ftp_typ";
        public static final String PROGRAM_FTP_NAME = "program_ftp_name";
        public static final String PROGRAM_FTP_REMOVE_RELEASE = "program_ftp_remove_release";
        public static final String PROGRAM_FTP_TAGS = "program_ftp_tags";
        public static final String PROGRAM_FTP_DATA = "program_ftp_data";

        /**
         * Always the application context, because only getInstance calls the constructor.
         */
        Context context;


        /**
         * Created lazily by the first getInstance call, then reused for the rest of the process.
         */
        private static Database_FixedHelper mInstance = null;




        /**
         * The first caller's context decides which application context the helper keeps. Contexts
         * passed on later calls are ignored.
         */
        public static Database_FixedHelper getInstance(Context context) {
            if (mInstance == null) {
                // Taking the application context stops the static instance from keeping a
                // shorter-lived Context, such as an Activity, alive.
                mInstance = new Database_FixedHelper(context.getApplicationContext());
            }
            return mInstance;
        }

        /**
         * Private, so the only way to get a helper is getInstance, which keeps a single instance.
         */
        private Database_FixedHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

            this.context = context;

            setForcedUpgrade();
        }

        /**
         * Version changes are only logged here. This override makes no schema changes.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            MyLog.info("oldVersion=" + oldVersion, " newVersion=" + newVersion);

        }
    }
}
