/*
 * Keeps the app's local SQLite store of user profiles, training programs, home-trainer definitions
 * and imported tracks, plus a meta table whose single row holds the last-change time and a shared
 * table whose single row holds serialized preferences. The nested helper is a process-wide
 * singleton that creates the tables, seeds default programs and trainers, and upgrades older files
 * one numbered step at a time up to version 24. Write methods typically open the helper, build
 * ContentValues or a SQL string, run one statement and then call updateMeta, which stamps the meta
 * row, sets the static haveNewData flag to the value passed and closes the helper. Methods that
 * return a Cursor leave the database open for the caller. backupDatabase exports the file only
 * when that flag is set or a backup is forced, and the two static timestamp readers open a
 * database file read-only to fetch its meta time.
 */
package com.nordabex.myhomefit.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.nordabex.myhomefit.Fields.ANTplusDevice;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.HeartrateTyp;
import com.nordabex.myhomefit.Fields.HomeTrainer;
import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgrammTyp;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.TrackParameter;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

// -----------------------------------------------------------------------------------------------
// interne DB
//
public class Database_Allgemein {

    /**
     * Kept for the preference access in updateShared and getShared and for the Utils lookups of
     * trainer name, maker and image in getUIDData_User; it is the context passed in, while the
     * helper itself is built from the application context.
     */
    private Context context;

    /**
     * Static, so one flag is shared by every instance and by the static backupDatabase. updateMeta
     * sets it to the value its caller passes (true after data writes, false after updateShared),
     * and a successful export in backupDatabase clears it.
     */
    private static boolean haveNewData = false;

    /**
     * Reads the static flag, so the answer reflects writes made through any instance, not only
     * this one.
     */
    public boolean isHaveNewData() {
        return haveNewData;
    }

    /**
     * Assigns through the class name, so a call on one instance changes the flag for all instances
     * and for backupDatabase.
     */
    public void setHaveNewData(boolean haveNewData) {
        Database_Allgemein.haveNewData = haveNewData;
    }

    /**
     * Obtained from getInstance, so every instance of this class works through the same helper and
     * its connection.
     */
    Database_AllgemeinHelper databaseAllgemeinHelper;
    /**
     * Reassigned by each method that opens the helper. Methods returning a Cursor leave the handle
     * open, and the public insertDataHomeTrainer writes through whatever handle this field holds
     * at the time it runs.
     */
    SQLiteDatabase db;
    private int counterTrackCreate;

    /**
     * Only fetches the shared helper and stores the context; no database is opened until a data
     * method runs, and the first call to getInstance fixes which application context the singleton
     * keeps.
     */
    public Database_Allgemein (Context context) {

        this.databaseAllgemeinHelper = Database_AllgemeinHelper.getInstance (context);

        this.context = context;
    }

    /**
     * Holds the schema as string constants and performs table creation, default seeding and the
     * numbered upgrade steps. Its constructor is private, so getInstance is the only way to obtain
     * it and one helper exists per process.
     */
    public static class Database_AllgemeinHelper extends DatabaseSQLiteManager {

        private Context context;

        //Name der Datenbank
        public static final String DATABASE_NAME = "myHomeFIT_Allgemein";

        // Version der Datenbank
        private static final int DATABASE_VERSION = 24;

        // Tabelle META
        private static final String TABLE_NAME_META = "meta";

            /**
             * The meta table holds a single row keyed 1: insertMeta writes it once from onCreate,
             * and updateMeta later rewrites its timestamp by matching this column to 1.
             */
            public static final String META_UID = "meta_uid";
            /**
             * Epoch milliseconds of the last data change; both getLastDatabaseEntry and
             * getLastExternalDatabaseAllgemeinEntry read the largest value of this column.
             */
            public static final String META_LAST_MODIFY_UTC = "meta_last_modify_utc";

            /**
             * No primary key or uniqueness is declared, so the single-row rule rests on insertMeta
             * running only from onCreate. The declared type LONG has no INT, CHAR, TEXT or REAL
             * part, so SQLite gives it numeric affinity and the millisecond values are stored as
             * integers.
             */
            private static final String CREATE_TABLE_META = "CREATE TABLE " + TABLE_NAME_META + " (" +
                    META_UID + " INTEGER, " +
                    META_LAST_MODIFY_UTC + " LONG" + ");";

            private static final String DROP_TABLE_META ="DROP TABLE IF EXISTS " + TABLE_NAME_META;

        // Tabelle SHARED
        private static final String TABLE_NAME_SHARED = "shared";

            /**
             * The shared row is also keyed 1; insertShared creates it and updateShared overwrites
             * its text by matching this column to 1.
             */
            public static final String SHARED_UID = "_uid";
            /**
             * Holds the Gson JSON of the PREF-prefixed preferences written by updateShared; an
             * empty string means nothing has been saved, and getShared then leaves the preferences
             * untouched.
             */
            public static final String SHARED_SERIALIZE = "shared_serialize";

            /**
             * SQLite accepts any declared type name; DATA_FROM_SERVICE_TEXT contains TEXT, so this
             * column gets text affinity, as do all other columns declared the same way.
             */
            private static final String CREATE_TABLE_SHARED = "CREATE TABLE " + TABLE_NAME_SHARED + " (" +
                    SHARED_UID + " INTEGER, " +
                    SHARED_SERIALIZE + " DATA_FROM_SERVICE_TEXT" + ");";

            private static final String DROP_TABLE_SHARED ="DROP TABLE IF EXISTS " + TABLE_NAME_SHARED;

        // Tabelle USER
        private static final String TABLE_NAME_USER = "user";

            /**
             * Shares the column name _uid with the other tables; AUTOINCREMENT gives each inserted
             * user a larger id than any used before, and insertData_User returns that id.
             */
            public static final String USER_UID = "_uid";
            public static final String USER_DATETIME = "user_datetime";
            public static final String USER_NAME = "user_name";
            public static final String USER_BIRTHDAY = "user_birthday";
            public static final String USER_HEIGHT = "user_height";
            public static final String USER_WEIGHT = "user_weight";
            public static final String USER_SEX = "user_sex";
            public static final String USER_PICTURE = "user_picture";
            public static final String USER_GARMIN_USERNAME = "user_garmin_username";
            public static final String USER_GARMIN_PASSWORD = "user_garmin_password";
            public static final String USER_GOOGLEFIT_EMAIL = "user_googlefit_email";
            /**
             * Added to existing files in upgrade step 12; written by insertData_User and
             * updateData_User and read back as an int.
             */
            public static final String USER_MAX_LAST = "user_max_last";

            /**
             * Stores the id of a HeartrateTyp; getUIDData_User turns it back into the enum with
             * HeartrateTyp.fromId.
             */
            public static final String USER_HEARTRATE_DEVICE = "user_heartrate_device";
            public static final String USER_HEARTRATE_REAKTION = "user_heartrate_reaktion";
            /**
             * Added in step 3, where the follow-up UPDATE sets every existing row to 60, because a
             * freshly added column would otherwise hold NULL.
             */
            public static final String USER_HEARTRATE_WARMUP_REAKTION = "user_heartrate_warmup_reaktion";
            /**
             * Added in step 2 together with the heart-rate reaction column.
             */
            public static final String USER_HEARTRATE_TOLERANZ = "user_heartrate_toleranz";

            /**
             * Holds the _uid of a row in the hometrainer table, not its catalogue id; -1 is
             * written when the user has no trainer, and a lookup with -1 finds no row, so the user
             * comes back without a trainer.
             */
            public static final String USER_HOMETRAINER_UID = "user_hometrainer_uid";

            public static final String USER_ANT_DEVICENAME = "user_ant_devicename";
            /**
             * An ANT+ address of 0 is the marker for no device: the write methods store 0 when the
             * user has none, and getUIDData_User creates an ANTplusDevice only for a non-zero
             * value.
             */
            public static final String USER_ANT_DEVICEADDRESS = "user_ant_deviceaddress";

            public static final String USER_BTLE_DEVICENAME = "user_btle_devicename";
            /**
             * Declared INTEGER but written with address strings; SQLite keeps a value that does
             * not look numeric as text, and an empty string here means no BLE heart-rate device.
             */
            public static final String USER_BTLE_DEVICEADDRESS = "user_btle_deviceaddress";

            /**
             * The USER_TARGET group is written together by updateData_UserTarget when mapMode is
             * false and is never touched by insertData_User or updateData_User; old files receive
             * these columns in steps 10 and 12.
             */
            public static final String USER_TARGET_TIME_IN_MINUTE = "user_target_time_in_minute";
            public static final String USER_TARGET_DISTANCE_IN_METER = "user_target_distance_in_meter";
            public static final String USER_TARGET_CALORIE = "user_target_calorie";
            public static final String USER_TARGET_WATT = "user_target_watt";
            public static final String USER_TARGET_WATT_TOLERANZ = "user_target_watt_toleranz";
            /**
             * Each regulated target (watt, heart rate, rpm, spm, speed) comes as a value, a
             * tolerance and a reaction column, written and read as three ints.
             */
            public static final String USER_TARGET_WATT_REAKTION = "user_target_watt_reaktion";
            public static final String USER_TARGET_STROKE = "user_target_stroke";
            public static final String USER_TARGET_WARMUP_IN_MINUTEN = "user_target_warmup_in_minuten";
            public static final String USER_TARGET_COOLDOWN_IN_MINUTEN = "user_target_cooldown_in_minuten";
            public static final String USER_TARGET_HRC = "user_target_hrc";
            public static final String USER_TARGET_HRC_TOLERANZ = "user_target_hrc_toleranz";
            public static final String USER_TARGET_HRC_REAKTION = "user_target_hrc_reaktion";
            public static final String USER_TARGET_RPM = "user_target_rpm";
            public static final String USER_TARGET_RPM_TOLERANZ = "user_target_rpm_toleranz";
            public static final String USER_TARGET_RPM_REAKTION = "user_target_rpm_reaktion";
            public static final String USER_TARGET_SPM = "user_target_spm";
            public static final String USER_TARGET_SPM_TOLERANZ = "user_target_spm_toleranz";
            public static final String USER_TARGET_SPM_REAKTION = "user_target_spm_reaktion";
            public static final String USER_TARGET_SPEED = "user_target_speed";
            public static final String USER_TARGET_SPEED_TOLERANZ = "user_target_speed_toleranz";
            public static final String USER_TARGET_SPEED_REAKTION = "user_target_speed_reaktion";

            /**
             * The TARGETMAP group is written only when updateData_UserTarget runs with mapMode
             * true, so a map-mode save leaves the training targets as they were and the other way
             * round.
             */
            public static final String USER_TARGETMAP_MAP_TYP = "user_targetmap_map_typ";
            /**
             * The marker flag is stored as 1 or 0 and read back as true only for exactly 1.
             */
            public static final String USER_TARGETMAP_MAP_MARKER = "user_targetmap_map_marker";
            public static final String USER_TARGETMAP_MAP_BASE = "user_targetmap_map_base";
            public static final String USER_TARGETMAP_MAP_MAX = "user_targetmap_map_max";

            /**
             * Already contains every column the ALTER statements below add, so a database created
             * at version 24 never needs them; a new user column has to be added both here and as
             * an ALTER in a new upgrade step.
             */
            private static final String CREATE_TABLE_USER = "CREATE TABLE " + TABLE_NAME_USER + " (" +
                    USER_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    USER_DATETIME + " LONG, " +
                    USER_NAME + " DATA_FROM_SERVICE_TEXT, " +
                    USER_BIRTHDAY + " LONG, " +
                    USER_HEIGHT + " INTEGER, " +
                    USER_WEIGHT + " FLOAT, " +
                    USER_SEX + " INTEGER, " +
                    USER_PICTURE + " BLOB, " +

                    USER_GARMIN_USERNAME + " DATA_FROM_SERVICE_TEXT, " +
                    USER_GARMIN_PASSWORD + " DATA_FROM_SERVICE_TEXT, " +
                    USER_GOOGLEFIT_EMAIL + " DATA_FROM_SERVICE_TEXT, " +
                    USER_MAX_LAST + " INTEGER, " +

                    USER_HEARTRATE_DEVICE + " INTEGER, " +
                    USER_HEARTRATE_REAKTION + " INTEGER, " +
                    USER_HEARTRATE_WARMUP_REAKTION + " INTEGER, " +
                    USER_HEARTRATE_TOLERANZ + " INTEGER, " +

                    USER_HOMETRAINER_UID + " INTEGER, " +

                    USER_ANT_DEVICENAME + " DATA_FROM_SERVICE_TEXT, " +
                    USER_ANT_DEVICEADDRESS + " DATA_FROM_SERVICE_TEXT, " +

                    USER_BTLE_DEVICENAME + " DATA_FROM_SERVICE_TEXT, " +
                    USER_BTLE_DEVICEADDRESS + " INTEGER, " +

                    USER_TARGET_TIME_IN_MINUTE + " INTEGER, " +
                    USER_TARGET_DISTANCE_IN_METER + " INTEGER, " +
                    USER_TARGET_CALORIE + " INTEGER, " +

                    USER_TARGET_WATT + " INTEGER, " +
                    USER_TARGET_WATT_TOLERANZ + " INTEGER, " +
                    USER_TARGET_WATT_REAKTION + " INTEGER, " +

                    USER_TARGET_STROKE + " INTEGER, " +
                    USER_TARGET_WARMUP_IN_MINUTEN + " INTEGER, " +
                    USER_TARGET_COOLDOWN_IN_MINUTEN + " INTEGER, " +

                    USER_TARGET_HRC + " INTEGER, " +
                    USER_TARGET_HRC_TOLERANZ + " INTEGER, " +
                    USER_TARGET_HRC_REAKTION + " INTEGER, " +

                    USER_TARGET_RPM + " INTEGER, " +
                    USER_TARGET_RPM_TOLERANZ + " INTEGER, " +
                    USER_TARGET_RPM_REAKTION + " INTEGER, " +

                    USER_TARGET_SPM + " INTEGER, " +
                    USER_TARGET_SPM_TOLERANZ + " INTEGER, " +
                    USER_TARGET_SPM_REAKTION + " INTEGER, " +

                    USER_TARGET_SPEED + " INTEGER, " +
                    USER_TARGET_SPEED_TOLERANZ + " INTEGER, " +
                    USER_TARGET_SPEED_REAKTION + " INTEGER, " +

                    USER_TARGETMAP_MAP_TYP + " INTEGER, " +
                    USER_TARGETMAP_MAP_MARKER + " INTEGER, " +
                    USER_TARGETMAP_MAP_BASE + " INTEGER, " +
                    USER_TARGETMAP_MAP_MAX + " INTEGER" + ");";

            private static final String DROP_TABLE_USER ="DROP TABLE IF EXISTS " + TABLE_NAME_USER;

            /**
             * Each ALTER adds one column to the user table of an older file; existing rows hold
             * NULL there until something writes the column.
             */
            private static final String DATABASE_ALTER_USER_HEARTRATE_REAKTION = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_HEARTRATE_REAKTION + " integer;";
            private static final String DATABASE_ALTER_USER_HEARTRATE_WARMUP_REAKTION = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_HEARTRATE_WARMUP_REAKTION + " integer;";
            /**
             * Must run after the matching ALTER, since it fills the new column of every existing
             * row with 60.
             */
            private static final String DATABASE_UPDATE_USER_HEARTRATE_WARMUP_REAKTION = "UPDATE " + TABLE_NAME_USER + " SET " + USER_HEARTRATE_WARMUP_REAKTION + " = 60;";
            private static final String DATABASE_ALTER_USER_HEARTRATE_TOLERANZ = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_HEARTRATE_TOLERANZ + " integer;";

            /**
             * Step 10 adds the basic target and map columns in this order; step 12 adds the
             * tolerance, reaction, rpm, spm, speed and max-last columns.
             */
            private static final String DATABASE_ALTER_USER_TARGET_TIME_IN_MINUTE = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_TIME_IN_MINUTE + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_DISTANCE_IN_METER = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_DISTANCE_IN_METER + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_CALORIE = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_CALORIE + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_WATT = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_WATT + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_STROKE = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_STROKE + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_WARMUP_IN_MINUTEN = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_WARMUP_IN_MINUTEN + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_COOLDOWN_IN_MINUTEN = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_COOLDOWN_IN_MINUTEN + " integer;";

            private static final String DATABASE_ALTER_USER_TARGET_HRC = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_HRC + " integer;";

            /**
             * The map-marker ALTER is executed in both step 10 and step 11; when step 10 already
             * added the column, the second run fails with a duplicate-column error that execDb
             * tolerates.
             */
            private static final String DATABASE_ALTER_USER_TARGETMAP_MAP_TYP = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGETMAP_MAP_TYP + " integer;";
            private static final String DATABASE_ALTER_USER_TARGETMAP_MAP_MARKER = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGETMAP_MAP_MARKER + " integer;";
            private static final String DATABASE_ALTER_USER_TARGETMAP_MAP_BASE = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGETMAP_MAP_BASE + " integer;";
            private static final String DATABASE_ALTER_USER_TARGETMAP_MAP_MAX = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGETMAP_MAP_MAX + " integer;";

            /**
             * Added in step 12 in the order listed here; each column starts as NULL in existing
             * rows.
             */
            private static final String DATABASE_ALTER_USER_TARGET_HRC_TOLERANZ = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_HRC_TOLERANZ + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_HRC_REAKTION = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_HRC_REAKTION + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_WATT_TOLERANZ = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_WATT_TOLERANZ + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_WATT_REAKTION = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_WATT_REAKTION + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_RPM  = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_RPM + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_RPM_TOLERANZ = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_RPM_TOLERANZ + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_RPM_REAKTION = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_RPM_REAKTION + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_SPM = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_SPM + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_SPM_TOLERANZ = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_SPM_TOLERANZ + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_SPM_REAKTION = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_SPM_REAKTION + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_SPEED = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_SPEED + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_SPEED_TOLERANZ = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_SPEED_TOLERANZ + " integer;";
            private static final String DATABASE_ALTER_USER_TARGET_SPEED_REAKTION = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_TARGET_SPEED_REAKTION + " integer;";

            /**
             * Added in step 12 after the speed columns.
             */
            private static final String DATABASE_ALTER_USER_MAX_LAST = "ALTER TABLE " + TABLE_NAME_USER + " ADD COLUMN " + USER_MAX_LAST + " integer;";

        // Tabelle PROGRAM
        private static final String TABLE_NAME_PROGRAM = "program";

            /**
             * Autoincrement key; updateData_Program, deleteRow_Program and getUIDData_Program
             * select by it, and getLast_UID_Program returns its largest value.
             */
            public static final String PROGRAM_UID = "_uid";
            /**
             * The column name differs from the constant's name; it holds epoch milliseconds, and
             * getAllData_Program sorts newest first by it.
             */
            public static final String PROGRAM_DATETIME = "datetime_utc";
            /**
             * The program number, distinct from _uid: the defaults use 1 to 5, 9 to 34 and 40 to
             * 51. getFilteredData_Program orders by it and getLast_Program_ID returns its maximum.
             */
            public static final String PROGRAM_PROGRAM_ID = "program_program_id";
            /**
             * Holds a ProgrammTyp id; getFilteredData_Program matches it with an IN list and
             * getUIDData_Program decodes it with ProgrammTyp.fromId.
             */
            public static final String PROGRAM_TYP = "program_typ";
            public static final String PROGRAM_NAME = "program_name";
            /**
             * Level and incline steps are stored as the text Arrays.toString produces, for example
             * {4, 8} becomes "[4, 8]", and are parsed back with Utils.stringToIntArray.
             */
            public static final String PROGRAM_LEVELARRAY = "program_levelarray";
            public static final String PROGRAM_INCLINEARRAY = "program_inclinearray";

            /**
             * VCHAR(100) contains CHAR, so SQLite gives the name text affinity; SQLite does not
             * enforce the length, so longer names are stored whole.
             */
            private static final String CREATE_TABLE_PROGRAM = "CREATE TABLE " + TABLE_NAME_PROGRAM + " (" +
                    PROGRAM_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    PROGRAM_DATETIME + " LONG, " +
                    PROGRAM_PROGRAM_ID + " INTEGER, " +
                    PROGRAM_NAME + " VCHAR(100), " +
                    PROGRAM_TYP + " INTEGER, " +
                    PROGRAM_LEVELARRAY + " DATA_FROM_SERVICE_TEXT, " +
                    PROGRAM_INCLINEARRAY + " DATA_FROM_SERVICE_TEXT" + ");";

            /**
             * Used by upgrade steps 9, 12 and 15, each of which drops the program table, recreates
             * it and inserts the defaults again, so programs a user added before those steps are
             * gone afterwards.
             */
            private static final String DROP_TABLE_PROGRAM ="DROP TABLE IF EXISTS " + TABLE_NAME_PROGRAM;

        // Tabelle HOMETRAINER
        private static final String TABLE_NAME_HOMETRAINER = "hometrainer";

            /**
             * Row key of a trainer; users reference it through user_hometrainer_uid, and
             * getUIDData_HomeTrainer and updateDataHomeTrainer select by it.
             */
            public static final String HOMETRAINER_UID = "_uid";
            public static final String HOMETRAINER_DATETIME = "hometrainer_datetime";
            /**
             * Catalogue id of the trainer model, separate from _uid; the defaults use 1 to 47.
             * getData_HomeTrainer_ID and delete_HomeTrainer match on this column,
             * getLast_ID_Hometrainer returns its maximum, and getUIDData_User resolves name and
             * maker from Utils only for ids below 1000.
             */
            public static final String HOMETRAINER_ID = "hometrainer_id";
            /**
             * Free-text name added in step 22; the default seeding never writes it, so default
             * rows hold NULL here, and the public insert writes it only when getDbVersion reports
             * 22 or more.
             */
            public static final String HOMETRAINER_BEZEICHNUNG = "hometrainer_bezeichnung";
            /**
             * Holds a HomeTrainerTyp id; getFilteredData_HomeTrainer filters on it and
             * getUIDData_HomeTrainer decodes it with HomeTrainerTyp.fromId.
             */
            public static final String HOMETRAINER_TYP = "hometrainer_typ";
        /**
         * The bluetooth group starts as empty strings and zeros for seeded rows and is filled by
         * updateDataHomeTrainer from the trainer's BluetoothInfo; getAllData_HomeTrainer sorts on
         * the name column.
         */
        public static final String HOMETRAINER_BLUETOOTH_NAME = "hometrainer_bluetooth_name";
        public static final String HOMETRAINER_BLUETOOTH_ADDRESS = "hometrainer_bluetooth_address";
        public static final String HOMETRAINER_BLUETOOTH_BONDEDSTATE = "hometrainer_bluetooth_bondedstate";
        public static final String HOMETRAINER_BLUETOOTH_TYPE = "hometrainer_bluetooth_type";
        /**
         * The column string is spelled this way in existing database files, so the value must stay
         * exactly as it is for reads and writes to find the column.
         */
        public static final String HOMETRAINER_BLUETOOTH_SIMULTAION = "hometrainer_bluetooth_simultaion";
            /**
             * The two minimum columns are added to old files in step 3 and set to 0 there by the
             * matching UPDATE statements.
             */
            public static final String HOMETRAINER_MIN_LEVEL = "hometrainer_min_level";
            public static final String HOMETRAINER_MAX_LEVEL = "hometrainer_max_level";
            public static final String HOMETRAINER_MIN_INCLINE = "hometrainer_min_incline";
            public static final String HOMETRAINER_MAX_INCLINE = "hometrainer_max_incline";
            /**
             * Value read into setDiameterInMM; added in step 16, written as 0 by the public insert
             * and from the trainer object by updateDataHomeTrainer.
             */
            public static final String HOMETRAINER_DIAMETER = "hometrainer_diameter";
            /**
             * Stored as 1 or 0 and read back as true only for exactly 1; the distance values
             * beside it are plain ints.
             */
            public static final String HOMETRAINER_OVERRIDE_DISTANCE_AKTIV = "hometrainer_override_distance_aktiv";
            public static final String HOMETRAINER_OVERRIDE_DISTANCE = "hometrainer_override_distance";
            public static final String HOMETRAINER_OVERRIDE_DYNAMIC_DISTANCE = "hometrainer_override_dynamic_distance";
            /**
             * The diameter override pair was added in step 14; rows that existed before that step
             * ran hold NULL in both until updateDataHomeTrainer writes them.
             */
            public static final String HOMETRAINER_OVERRIDE_DIAMETER_AKTIV = "hometrainer_override_diameter_aktiv";
            public static final String HOMETRAINER_OVERRIDE_DIAMETER = "hometrainer_override_diameter";
            /**
             * Seeded as 500 for ids 1 and 5 and as 1000 for every other default trainer.
             */
            public static final String HOMETRAINER_LAP_DISTANCE = "hometrainer_lap_distance";
            /**
             * Stored as 1 or 0; the default seeding writes 0.
             */
            public static final String HOMETRAINER_CALC_SPM_RPM = "hometrainer_calc_spm_rpm";

            /**
             * Contains all columns the hometrainer ALTER statements add, so a fresh database gets
             * the full layout at once.
             */
            private static final String CREATE_TABLE_HOMETRAINER = "CREATE TABLE " + TABLE_NAME_HOMETRAINER + " (" +
                    HOMETRAINER_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    HOMETRAINER_DATETIME + " LONG, " +
                    HOMETRAINER_ID + " INTEGER, " +
                    HOMETRAINER_BEZEICHNUNG + " DATA_FROM_SERVICE_TEXT, " +
                    HOMETRAINER_TYP + " INTEGER, " +


                    HOMETRAINER_BLUETOOTH_NAME + " DATA_FROM_SERVICE_TEXT, " +
                    HOMETRAINER_BLUETOOTH_ADDRESS + " DATA_FROM_SERVICE_TEXT, " +
                    HOMETRAINER_BLUETOOTH_BONDEDSTATE + " INTEGER, " +
                    HOMETRAINER_BLUETOOTH_TYPE + " INTEGER, " +
                    HOMETRAINER_BLUETOOTH_SIMULTAION + " INTEGER, " +

                    HOMETRAINER_MIN_LEVEL + " INTEGER, " +
                    HOMETRAINER_MAX_LEVEL + " INTEGER, " +
                    HOMETRAINER_MIN_INCLINE + " INTEGER, " +
                    HOMETRAINER_MAX_INCLINE + " INTEGER, " +

                    HOMETRAINER_DIAMETER + " INTEGER, " +

                    HOMETRAINER_OVERRIDE_DISTANCE_AKTIV + " INTEGER, " +
                    HOMETRAINER_OVERRIDE_DISTANCE + " INTEGER, " +
                    HOMETRAINER_OVERRIDE_DYNAMIC_DISTANCE + " INTEGER, " +
                    HOMETRAINER_OVERRIDE_DIAMETER_AKTIV + " INTEGER, " +
                    HOMETRAINER_OVERRIDE_DIAMETER + " INTEGER, " +
                    HOMETRAINER_LAP_DISTANCE + " INTEGER, " +
                    HOMETRAINER_CALC_SPM_RPM + " INTEGER " + ");";

            private static final String DROP_TABLE_HOMETRAINER ="DROP TABLE IF EXISTS " + TABLE_NAME_HOMETRAINER;

            /**
             * Step 3 runs each ALTER followed by its UPDATE so that existing trainers get 0
             * instead of NULL as their minimum.
             */
            private static final String DATABASE_ALTER_HOMETRAINER_MIN_LEVEL = "ALTER TABLE " + TABLE_NAME_HOMETRAINER + " ADD COLUMN " + HOMETRAINER_MIN_LEVEL + " integer;";
            private static final String DATABASE_UPDATE_HOMETRAINER_MIN_LEVEL = "UPDATE " + TABLE_NAME_HOMETRAINER + " SET " + HOMETRAINER_MIN_LEVEL + " = 0;";
            private static final String DATABASE_ALTER_HOMETRAINER_MIN_INCLINE = "ALTER TABLE " + TABLE_NAME_HOMETRAINER + " ADD COLUMN " + HOMETRAINER_MIN_INCLINE + " integer;";
            private static final String DATABASE_UPDATE_HOMETRAINER_MIN_INCLINE = "UPDATE " + TABLE_NAME_HOMETRAINER + " SET " + HOMETRAINER_MIN_INCLINE + " = 0;";

            /**
             * Step 14 adds both override-diameter columns before seeding its trainers, so those
             * new rows get them written as 0 through the column check in insertDataHomeTrainer.
             */
            private static final String DATABASE_ALTER_HOMETRAINER_OVERRIDE_DIAMETER_AKTIV = "ALTER TABLE " + TABLE_NAME_HOMETRAINER + " ADD COLUMN " + HOMETRAINER_OVERRIDE_DIAMETER_AKTIV + " integer;";
            private static final String DATABASE_ALTER_HOMETRAINER_OVERRIDE_DIAMETER = "ALTER TABLE " + TABLE_NAME_HOMETRAINER + " ADD COLUMN " + HOMETRAINER_OVERRIDE_DIAMETER + " integer;";

            /**
             * Step 16 adds the diameter column; existing rows keep NULL there until
             * updateDataHomeTrainer writes it.
             */
            private static final String DATABASE_ALTER_HOMETRAINER_DIAMETER = "ALTER TABLE " + TABLE_NAME_HOMETRAINER + " ADD COLUMN " + HOMETRAINER_DIAMETER + " integer;";

            /**
             * Step 22 adds the name column with the same declared type as in the CREATE statement.
             */
            private static final String DATABASE_ALTER_HOMETRAINER_BEZEICHNUNG = "ALTER TABLE " + TABLE_NAME_HOMETRAINER + " ADD COLUMN " + HOMETRAINER_BEZEICHNUNG + " DATA_FROM_SERVICE_TEXT;";

        // Tabelle TRACK
        private static final String TABLE_NAME_TRACK = "track";

            /**
             * Autoincrement key used by updateData_Track, getUIDData_Track and delete_Track.
             */
            public static final String TRACK_UID = "_uid";
            /**
             * Epoch milliseconds of the import; updateData_Track overwrites it with the current
             * time, and getAllData_Track sorts newest first by it.
             */
            public static final String TRACK_IMPORT_DATETIME_UTC = "track_import_datetime_utc";
            /**
             * Stored as 1 or 0 from isIntern and read back as true only for exactly 1.
             */
            public static final String TRACK_INTERN = "track_intern";
            public static final String TRACK_FILENAME = "track_filename";
            public static final String TRACK_NAME = "track_name";
            public static final String TRACK_NOTICE = "track_notice";
            public static final String TRACK_DISTANCE = "track_distance";
            public static final String TRACK_MIN_ELEVATION = "track_min_elevation";
            public static final String TRACK_BASE_ELEVATION = "track_base_elevation";
            public static final String TRACK_MAX_ELEVATION = "track_max_elevation";
            public static final String TRACK_POSITIV_INCLINE = "track_positiv_incline";
            public static final String TRACK_NEGATIV_INCLINE = "track_negativ_incline";

            /**
             * Also executed as the whole of upgrade step 5, so files older than 5 get the track
             * table then.
             */
            private static final String CREATE_TABLE_TRACK = "CREATE TABLE " + TABLE_NAME_TRACK + " (" +
                    TRACK_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    TRACK_IMPORT_DATETIME_UTC + " LONG, " +

                    TRACK_INTERN + " INTEGER, " +
                    TRACK_FILENAME + " DATA_FROM_SERVICE_TEXT, " +
                    TRACK_NAME + " DATA_FROM_SERVICE_TEXT, " +
                    TRACK_NOTICE + " DATA_FROM_SERVICE_TEXT, " +
                    TRACK_DISTANCE + " INTEGER, " +
                    TRACK_MIN_ELEVATION + " INTEGER, " +
                    TRACK_BASE_ELEVATION + " INTEGER, " +
                    TRACK_MAX_ELEVATION + " INTEGER, " +
                    TRACK_POSITIV_INCLINE + " INTEGER, " +
                    TRACK_NEGATIV_INCLINE + " INTEGER" +
                    ");";

            private static final String DROP_TABLE_TRACK ="DROP TABLE IF EXISTS " + TABLE_NAME_TRACK;

        /**
         * Lazily created process-wide instance; getInstance fills it on first use.
         */
        private static Database_AllgemeinHelper mInstance;

        /**
         * Returns the one helper, creating it on the first call; later calls ignore their context
         * argument.
         */
        public static Database_AllgemeinHelper getInstance(Context ctx) {

            // Use the application context
            if (mInstance == null) {
                // The application context lives as long as the process, so keeping it in a static
                // field does not hold on to a single Activity.
                mInstance = new Database_AllgemeinHelper(ctx.getApplicationContext());
            }

            return mInstance;
        }

        // Wichtig: Konstruktor Private machen wg. Singleton!!!!!!!!
        private Database_AllgemeinHelper(Context context) {

            // Hands the name and version 24 to the base class; version 24 is the target the steps
            // in onUpgrade lead to.
            super(context, DATABASE_NAME, DATABASE_VERSION);

            this.context = context;
        }

        /**
         * Runs on a database with no tables: creates all six, then seeds them. If a CREATE fails
         * the method logs and returns, and no default rows are written.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            try {

                MyLog.debug("DB created");

                // All tables are created before any seeding, since the inserts below need them to
                // exist.
                db.execSQL(CREATE_TABLE_META);

                db.execSQL(CREATE_TABLE_SHARED);

                db.execSQL(CREATE_TABLE_USER);

                db.execSQL(CREATE_TABLE_PROGRAM);

                db.execSQL(CREATE_TABLE_HOMETRAINER);

                db.execSQL(CREATE_TABLE_TRACK);

            } catch (SQLException e) {

                MyLog.error("Error creating DB: " + e.getMessage() );

                return;
            }

            // The meta row is written first, so the single row keyed 1 that updateMeta rewrites
            // exists from the start.
            creatDefaultMeta(db);

            creatDefaultShared(db);

            // Seeds the default programs with ids 1 to 5, 9 to 34 and 40 to 51.
            creatDefaultProgramList(db);

            // Passing 0 makes all three version blocks run, inserting ids 1, 2, 3, 5, 6, 7, then
            // 4, 8, 9, then 10. On this fresh table id 5 therefore gets _uid 4 and id 4 gets _uid
            // 7, so _uid and catalogue id do not line up.
            creatDefaultHomeTrainerList(db, 0);

            // The version argument is not read by this method, so ids 11 and 12 are inserted here
            // regardless of the 0.
            creatDefaultHomeTrainerList_db8(db, 0);

            // The remaining seeders add ids 13 to 47 in ascending order, the same rows upgrade
            // steps 9 to 24 add to older files.
            creatDefaultHomeTrainerList_db9(db);

            creatDefaultHomeTrainerList_db12(db);

            creatDefaultHomeTrainerList_db13(db);

            creatDefaultHomeTrainerList_db14(db);

            creatDefaultHomeTrainerList_db17(db);

            creatDefaultHomeTrainerList_db18(db);

            creatDefaultHomeTrainerList_db20(db);

            creatDefaultHomeTrainerList_db21(db);

            creatDefaultHomeTrainerList_db23(db);

            creatDefaultHomeTrainerList_db24(db);
        }

        /**
         * Runs the numbered steps whose number is above oldVersion, in ascending order; newVersion
         * is only logged. Example: a file at version 20 runs steps 21, 22, 23 and 24. A step that
         * hits a non-duplicate SQL error returns at once, so all later steps are skipped for that
         * run.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

            MyLog.info ("oldVersion=" + oldVersion, " newVersion=" + newVersion);

            // Step 2 adds the heart-rate tolerance and reaction columns.
            if (oldVersion < 2) {
                if (execDb(database, 2, DATABASE_ALTER_USER_HEARTRATE_TOLERANZ) == false) {
                    return;
                }
                if (execDb(database, 2, DATABASE_ALTER_USER_HEARTRATE_REAKTION) == false) {
                    return;
                }
            }

            // Step 3: each ALTER precedes its UPDATE, because the UPDATE fills the column it has
            // just added.
            if (oldVersion < 3) {
                if (execDb(database, 3, DATABASE_ALTER_USER_HEARTRATE_WARMUP_REAKTION) == false) {
                    return;
                }
                if (execDb(database, 3, DATABASE_UPDATE_USER_HEARTRATE_WARMUP_REAKTION) == false) {
                    return;
                }

                if (execDb(database, 3, DATABASE_ALTER_HOMETRAINER_MIN_LEVEL) == false) {
                    return;
                }
                if (execDb(database, 3, DATABASE_UPDATE_HOMETRAINER_MIN_LEVEL) == false) {
                    return;
                }

                if (execDb(database, 3, DATABASE_ALTER_HOMETRAINER_MIN_INCLINE) == false) {
                    return;
                }
                if (execDb(database, 3, DATABASE_UPDATE_HOMETRAINER_MIN_INCLINE) == false) {
                    return;
                }

                try {

                    // Passes oldVersion so the seeder picks its blocks: from version 1 it inserts
                    // ids 1 to 3, 5 to 7, 4, 8, 9 and 10; from version 2 only 4, 8, 9 and 10. The
                    // minimum-level column exists by now, so insertDataHomeTrainer writes the
                    // bounds.
                    creatDefaultHomeTrainerList(database, oldVersion);

                    MyLog.debug("DB update to 3");
                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 3: " + e.getMessage() );

                    // A message containing duplicate lets the upgrade continue with the next step;
                    // any other error stops it.
                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }

            // Step 4 seeds the default programs; here any SQLException stops the upgrade, with no
            // exception made for duplicates.
            if (oldVersion < 4) {

                try {

                    creatDefaultProgramList(database);

                    MyLog.debug("DB update to 4");
                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 4: " + e.getMessage() );

                    return;
                }
            }

            if (oldVersion < 5) {
                // Step 5 creates the track table.
                if (execDb(database, 5, CREATE_TABLE_TRACK) == false) {
                    return;
                }
            }

            // A file below 3 already got id 10 from the step for 3.
            if (oldVersion >= 3 && oldVersion < 6) {

                try {

                    // For a file at version 3, 4 or 5 only the last block of the seeder runs,
                    // inserting id 10.
                    creatDefaultHomeTrainerList(database, oldVersion);

                    MyLog.debug("DB update to 6");
                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 6: " + e.getMessage() );

                    return;
                }
            }


            // Step 8 adds trainer ids 11 and 12; the version argument is passed but not read.
            if (oldVersion < 8) {

                try {

                    creatDefaultHomeTrainerList_db8(database, oldVersion);

                    MyLog.debug("DB update to 8");
                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 8: " + e.getMessage() );

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }

            // Step 9 adds trainer ids 13 and 14, then rebuilds the program table with its
            // defaults.
            if (oldVersion < 9) {


                try {

                    creatDefaultHomeTrainerList_db9(database);

                    MyLog.debug("DB update to 9");
                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 9: " + e.getMessage() );

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }

                // Dropping the table removes every program row, including user-made ones, before
                // the recreate and reseed below.
                if (execDb(database, 9, DROP_TABLE_PROGRAM) == false) {
                    return;
                }

                if (execDb(database, 9, CREATE_TABLE_PROGRAM) == false) {
                    return;
                }

                try {

                    creatDefaultProgramList(database);

                    MyLog.debug("DB update to 9");
                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 9: " + e.getMessage() );

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }

            // Step 10 adds the first target and map columns to the user table, one ALTER at a
            // time; the first failure that is not a duplicate ends the upgrade.
            if (oldVersion < 10) {

                if (execDb(database, 10, DATABASE_ALTER_USER_TARGET_TIME_IN_MINUTE) == false) {
                    return;
                }
                if (execDb(database, 10, DATABASE_ALTER_USER_TARGET_DISTANCE_IN_METER) == false) {
                    return;
                }
                if (execDb(database, 10, DATABASE_ALTER_USER_TARGET_CALORIE) == false) {
                    return;
                }
                if (execDb(database, 10, DATABASE_ALTER_USER_TARGET_WATT) == false) {
                    return;
                }
                if (execDb(database, 10, DATABASE_ALTER_USER_TARGET_STROKE) == false) {
                    return;
                }
                if (execDb(database, 10, DATABASE_ALTER_USER_TARGET_WARMUP_IN_MINUTEN) == false) {
                    return;
                }
                if (execDb(database, 10, DATABASE_ALTER_USER_TARGET_COOLDOWN_IN_MINUTEN) == false) {
                    return;
                }
                if (execDb(database, 10, DATABASE_ALTER_USER_TARGET_HRC) == false) {
                    return;
                }
                if (execDb(database, 10, DATABASE_ALTER_USER_TARGETMAP_MAP_TYP) == false) {
                    return;
                }
                if (execDb(database, 10, DATABASE_ALTER_USER_TARGETMAP_MAP_MARKER) == false) {
                    return;
                }
                if (execDb(database, 10, DATABASE_ALTER_USER_TARGETMAP_MAP_BASE) == false) {
                    return;
                }
                if (execDb(database, 10, DATABASE_ALTER_USER_TARGETMAP_MAP_MAX) == false) {
                    return;
                }
            }

            if (oldVersion < 11) {
                // For a file that ran step 10 in this same upgrade the column already exists, and
                // the resulting duplicate-column error is passed over by execDb.
                if (execDb(database, 11, DATABASE_ALTER_USER_TARGETMAP_MAP_MARKER) == false) {
                    return;
                }
            }

            if (oldVersion < 12) {

                // Step 12 rebuilds the program table again, then adds the tolerance, reaction,
                // rpm, spm, speed and max-last columns before reseeding programs and trainers.
                if (execDb(database, 12,  DROP_TABLE_PROGRAM) == false) {
                    return;
                }
                if (execDb(database, 12, CREATE_TABLE_PROGRAM) == false) {
                    return;
                }

                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_HRC_TOLERANZ) == false) {
                    return;
                }
                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_HRC_REAKTION) == false) {
                    return;
                }
                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_WATT_TOLERANZ) == false) {
                    return;
                }
                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_WATT_REAKTION) == false) {
                    return;
                }
                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_RPM) == false) {
                    return;
                }
                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_RPM_TOLERANZ) == false) {
                    return;
                }
                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_RPM_REAKTION) == false) {
                    return;
                }
                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_SPM) == false) {
                    return;
                }
                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_SPM_TOLERANZ) == false) {
                    return;
                }
                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_SPM_REAKTION) == false) {
                    return;
                }
                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_SPEED) == false) {
                    return;
                }
                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_SPEED_TOLERANZ) == false) {
                    return;
                }
                if (execDb(database, 12, DATABASE_ALTER_USER_TARGET_SPEED_REAKTION) == false) {
                    return;
                }

                if (execDb(database, 12, DATABASE_ALTER_USER_MAX_LAST) == false) {
                    return;
                }


                try {
                    creatDefaultProgramList(database);
                    MyLog.debug("DB update to 12");
                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 12: " + e.getMessage());

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }

                try {
                    // Adds trainer ids 15 to 24; a duplicate error here is tolerated like the
                    // other seeding failures.
                    creatDefaultHomeTrainerList_db12(database);
                    MyLog.debug("DB update to 12");
                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 12: " + e.getMessage());

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }

            // Step 13 adds trainer ids 25 and 26.
            if (oldVersion < 13) {

                try {

                    creatDefaultHomeTrainerList_db13(database);

                    MyLog.debug("DB update to 13");
                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 13: " + e.getMessage() );

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }

            // Step 14 adds the diameter override columns first, so that the trainers 27 to 34
            // seeded right after get them written as 0.
            if (oldVersion < 14) {

                if (execDb(database, 14, DATABASE_ALTER_HOMETRAINER_OVERRIDE_DIAMETER_AKTIV) == false) {
                    return;
                }
                if (execDb(database, 14, DATABASE_ALTER_HOMETRAINER_OVERRIDE_DIAMETER) == false) {
                    return;
                }

                try {

                    creatDefaultHomeTrainerList_db14(database);

                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 14: " + e.getMessage() );

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }

            // Step 15 rebuilds and reseeds the program table a third time.
            if (oldVersion < 15) {

                if (execDb(database, 15, DROP_TABLE_PROGRAM) == false) {
                    return;
                }

                if (execDb(database, 15, CREATE_TABLE_PROGRAM) == false) {
                    return;
                }

                try {

                    creatDefaultProgramList(database);

                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 15: " + e.getMessage() );

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }

            // Step 16 adds the diameter column to the trainer table.
            if (oldVersion < 16) {
                if (execDb(database, 16, DATABASE_ALTER_HOMETRAINER_DIAMETER) == false) {
                    return;
                }
            }

            // Steps 17 and 18 each add one trainer, ids 35 and 36.
            if (oldVersion < 17) {

                try {

                    creatDefaultHomeTrainerList_db17(database);

                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 17: " + e.getMessage() );

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }

            if (oldVersion < 18) {

                try {

                    creatDefaultHomeTrainerList_db18(database);

                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 18: " + e.getMessage() );

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }

            // A file at version 18 or 19 enters here; step 20 adds trainer ids 37 to 39.
            if (oldVersion < 20) {

                try {

                    creatDefaultHomeTrainerList_db20(database);

                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 20: " + e.getMessage() );

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }

            // Step 21 adds trainer ids 40 to 43.
            if (oldVersion < 21) {

                try {

                    creatDefaultHomeTrainerList_db21(database);

                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 21: " + e.getMessage() );

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }

            // Step 22 adds the trainer name column; the public insert writes it only from this
            // version on.
            if (oldVersion < 22) {

                if (execDb(database, 22, DATABASE_ALTER_HOMETRAINER_BEZEICHNUNG) == false) {
                    return;
                }
            }

            // Step 23 adds trainer id 44.
            if (oldVersion < 23) {

                try {

                    creatDefaultHomeTrainerList_db23(database);

                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 23: " + e.getMessage());

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }

            // Step 24 adds trainer ids 45 to 47; a version 25 would need its own block here, a
            // matching call in onCreate and a raised DATABASE_VERSION.
            if (oldVersion < 24) {

                try {

                    creatDefaultHomeTrainerList_db24(database);

                } catch (SQLException e) {

                    MyLog.error("Error updateing DB to 24: " + e.getMessage());

                    if (e.getMessage().contains("duplicate")) {
                        // do Nothing
                    } else {
                        return;
                    }
                }
            }
        }

        /**
         * Runs one upgrade statement and reports whether the upgrade may go on: true on success or
         * when the error message contains duplicate, false otherwise. The version argument is used
         * only in the log lines.
         */
        private boolean execDb(SQLiteDatabase db, int version, String command) {

            try {

                db.execSQL(command);

                MyLog.debug("Execute DB update to " + version);

            } catch (SQLException e) {

                    MyLog.error("Error updateing DB to " + version + ": " + e.getMessage() );

                // Re-adding an existing column produces an SQLite message containing duplicate
                // (duplicate column name), which is treated as the step having been done already.
                if (e.getMessage().contains("duplicate")) {
                    // do Nothing
                } else {
                    return false;
                }
            }

            return true;
        }

        /**
         * Returns the column names of a table by running a one-row select; the names come from the
         * result even when the table is empty. On any exception it logs and returns null, and the
         * cursor is closed in every case.
         */
        public static List<String> GetColumns(SQLiteDatabase DB, String tableName) {
            List<String> ar = null;
            Cursor c = null;
            try {
                c = DB.rawQuery("select * from " + tableName + " limit 1", null);
                if (c != null ) {
                    ar = new ArrayList<>(Arrays.asList(c.getColumnNames()));
                }
            } catch(Exception e) {
                MyLog.error(tableName + " " + e.getMessage() + " " + e);
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
            }
            // null signals failure; insertDataHomeTrainer treats null as the table having none of
            // the optional columns.
            return ar;
        }

        /**
         * Joins the list with the delimiter between items: ["a","b","c"] with ", " gives "a, b,
         * c"; an empty list gives an empty string, and a null list throws.
         */
        public static String join(List<String> r, String delimiter) {
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<r.size(); i++) {
                if(i!=0) sb.append(delimiter);
                sb.append(r.get(i));
            }
            return sb.toString();
        }

        // -----------------------------------------------------------------------------------------------
        // myHomeFIT_Allgemein

        //DB: Add Meta
        private long insertMeta(SQLiteDatabase db) {

            // Builds the single meta row with key 1 and the current time.
            ContentValues contentValues = new ContentValues();

            // Epoch milliseconds of now; choosing the UTC zone does not change the instant that
            // getTime returns.
            long date_utc = DateTime.now(DateTimeZone.UTC).toDate().getTime();

            contentValues.put(META_UID, 1);
            contentValues.put(META_LAST_MODIFY_UTC, date_utc);

            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
            // value is what gets logged.
            long id = db.insert(TABLE_NAME_META, null, contentValues);

            MyLog.debug("Daten in DB geschrieben: " + id);

            return id;
        }

        // DB: Default META
        private void creatDefaultMeta(SQLiteDatabase db) {

            // Logs the row id from insertMeta; a -1 here means the meta row is missing, and later
            // updateMeta calls then match no row and change nothing.
            MyLog.info("Result: " + insertMeta(db));
        }

        //DB: Add Shared
        private long insertShared(SQLiteDatabase db) {

            // Creates the single shared row with key 1 that updateShared later overwrites.
            ContentValues contentValues = new ContentValues();

            contentValues.put(SHARED_UID, 1);
            // An empty string is the marker getShared checks for, so a new database restores no
            // preferences.
            contentValues.put(SHARED_SERIALIZE, "");

            long id = db.insert(TABLE_NAME_SHARED, null, contentValues);

            MyLog.debug("Shared-Daten in DB geschrieben: " + id);

            return id;
        }

        // DB: Default SHARED
        private void creatDefaultShared(SQLiteDatabase db) {

            MyLog.info("Result: " + insertShared(db));
        }

        //DB: Add Programm
        private long insertDataProgram(SQLiteDatabase db, long date_utc, int program_id, int program_typ, String program_name, int [] level, int [] incline) {

            // Inserts one program row during seeding; level and incline arrays are stored as text
            // via Arrays.toString, and the new row id or -1 is returned.
            ContentValues contentValues = new ContentValues();

            contentValues.put(PROGRAM_DATETIME, date_utc);

            contentValues.put(PROGRAM_PROGRAM_ID, program_id);
            contentValues.put(PROGRAM_TYP, program_typ);
            contentValues.put(PROGRAM_NAME, program_name);
            // For example {1, 2, 3} is stored as "[1, 2, 3]"; a null array would be stored as the
            // text "null".
            contentValues.put(PROGRAM_LEVELARRAY, Arrays.toString(level));
            contentValues.put(PROGRAM_INCLINEARRAY, Arrays.toString(incline));

            long id = db.insert(TABLE_NAME_PROGRAM, null, contentValues);

            MyLog.debug("Daten in DB geschrieben: " + id);

            return id;
        }

        // DB: Default ProgramList
        private void creatDefaultProgramList(SQLiteDatabase db) {

            // One timestamp is shared by all default programs, so they tie when sorted by
            // datetime. LocalDateTime.now().toDate() maps the local fields back through the
            // default zone, giving the current epoch milliseconds.
            long date_utc = LocalDateTime.now().toDate().getTime();

            // Ids 1 to 5 are programs of types 3, 6, 7, 8 and 9 whose level and incline arrays are
            // all 1.
            insertDataProgram(db, date_utc, 1, 3, "HR", 		   new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 2, 6, "Watt", 		   new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}));

            MyLog.info("Result: " + insertDataProgram(db, date_utc, 3, 7, "RPM", 		   new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 4, 8, "SPM",		   new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}));

            long result = insertDataProgram(db, date_utc, 5, 9, "Speed",new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});

            MyLog.info("Result: " + result);

            MyLog.info("Result: " + result);

            // Ids 9 and 10 both carry the name "P 0", with types 11 and 0 and flat arrays of 1.
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 9, 11, "P 0", 		                   new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  1}));

            MyLog.info("Result: " + insertDataProgram(db, date_utc, 10, 0, "P 0", 		                   new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,  1}));
            // Ids 11 to 22 are type 1 programs whose level and incline arrays are identical.
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 11, 1, "P 1", 		                   new int[] {4, 8, 8, 4, 4, 8, 8, 4, 4, 8, 8, 4, 4, 8, 8,  4}, new int[] { 4, 8, 8, 4, 4, 8, 8, 4, 4, 8, 8, 4, 4, 8, 8,  4}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 12, 1, "P 2", 		                  new int[] {2, 2, 4, 6, 8, 2, 2, 4, 6, 8, 2, 2, 4, 6, 8,  2}, new int[] { 2, 2, 4, 6, 8, 2, 2, 4, 6, 8, 2, 2, 4, 6, 8,  2}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 13, 1, "P 3", 		                  new int[] {2, 8, 6, 4, 2, 2, 8, 6, 4, 2, 2, 8, 6, 4, 2,  2}, new int[] { 2, 8, 6, 4, 2, 2, 8, 6, 4, 2, 2, 8, 6, 4, 2,  2}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 14, 1, "P 4", 		                  new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 8, 7, 6, 5, 4, 3,  2}, new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 8, 7, 6, 5, 4, 3,  2}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 15, 1, "P 5", 		                  new int[] {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8,  9}, new int[] { 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8,  9}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 16, 1, "P 6", 		                  new int[] {2, 2, 4, 6, 8, 6, 4, 2, 2, 4, 6, 8, 6, 4, 2,  2}, new int[] { 2, 2, 4, 6, 8, 6, 4, 2, 2, 4, 6, 8, 6, 4, 2,  2}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 17, 1, "P 7", 		                  new int[] {2, 4, 4, 6, 6, 8, 8, 8, 8, 8, 8, 6, 6, 4, 4,  2}, new int[] { 2, 4, 4, 6, 6, 8, 8, 8, 8, 8, 8, 6, 6, 4, 4,  2}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 18, 1, "P 8", 		                  new int[] {2, 2, 10, 4, 2, 2, 10, 4, 2, 2, 10, 4, 2, 2, 10, 4, 2},new int[] {2, 2, 10, 4, 2, 2, 10, 4, 2, 2, 10, 4, 2, 2, 10, 4, 2}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 19, 1, "P 9",                         new int[] {2, 2, 4, 4, 4, 4, 6, 6, 6, 6, 8, 8, 8, 8, 6,  6}, new int[] { 2, 2, 4, 4, 4, 4, 6, 6, 6, 6, 8, 8, 8, 8, 6,  6}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 20, 1, "P 10",                        new int[] {1, 3, 7, 7, 8, 9, 8, 7, 7, 8, 9, 8, 7, 7, 3,  1}, new int[] { 1, 3, 7, 7, 8, 9, 8, 7, 7, 8, 9, 8, 7, 7, 3,  1}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 21, 1, "P 11",                        new int[] {4, 10, 4, 9, 4, 10, 4, 9, 4, 10, 4, 9, 4, 10, 4, 9}, new int[] { 4, 10, 4, 9, 4, 10, 4, 9, 4, 10, 4, 9, 4, 10, 4, 9}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 22, 1, "P 12",                        new int[] {1, 1, 10, 1, 1, 10, 1, 1, 10, 1, 1, 10, 1, 1, 10, 1}, new int[] { 1, 1, 10, 1, 1, 10, 1, 1, 10, 1, 1, 10, 1, 1, 10, 1}));
            // Ids 23 to 34 are type 2 programs; unlike the other groups their incline array
            // differs from the level array.
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 23, 2, "P 1",                         new int[] {2, 3, 3, 4, 5, 3, 4, 5, 5, 3, 4, 5, 4, 4, 4, 2, 3, 3, 5, 3}, new int[] { 0, 7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 2, 2, 2, 2, 3, 3, 4}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 24, 2, "P 2",                         new int[] {2, 4, 4, 5, 6, 4, 6, 6, 6, 4, 5, 6, 4, 4, 4, 2, 2, 5, 4, 1}, new int[] { 0, 3, 3, 5, 5, 7, 7, 9, 9, 7, 7, 5, 5, 3, 3, 3, 3, 5, 5, 7}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 25, 2, "P 3",                         new int[] {2, 4, 4, 6, 6, 4, 7, 7, 7, 4, 7, 7, 4, 4, 4, 2, 4, 5, 3, 2}, new int[] {0, 5, 5, 5,12,12, 5, 5, 5,12,12, 5, 5, 5,12,12, 5, 5, 5,12}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 26, 2, "P 4",                         new int[] {3, 5, 5, 6, 7, 7, 5, 7, 7, 8, 8, 5, 9, 5, 5, 6, 6, 4, 4, 3}, new int[] {0, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 2, 3, 4, 5, 6}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 27, 2, "P 5",                         new int[] {2, 4, 4, 5, 6, 7, 7, 5, 6, 7, 8, 8, 5, 4, 3, 3, 6, 5, 4, 2}, new int[] {0, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 2, 3, 4, 5, 6}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 28, 2, "P 6",                         new int[] {2, 4, 3, 4, 5, 4, 8, 7, 6, 7, 8, 3, 6, 4, 4, 2, 5, 4, 3, 2}, new int[] {0, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 2, 3, 4, 5, 6}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 29, 2, "P 7",                         new int[] {2, 3, 3, 3, 4, 5, 3, 4, 5, 3, 4, 5, 3, 3, 3, 6, 6, 5, 3, 3}, new int[] {2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 9, 9, 8, 7, 6, 5, 4, 3, 2, 2}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 30, 2, "P 8",                         new int[] {2, 3, 3, 6, 7, 7, 4, 6, 7, 4, 6, 7, 4, 4, 4, 2, 3, 4, 4, 2}, new int[] {0, 3, 3, 5, 5, 7, 7, 9, 9, 7, 7, 5, 5, 3, 3, 3, 3, 5, 5, 7}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 31, 2, "P 9",                         new int[] {2, 4, 4, 7, 7, 4, 7, 8, 4, 8, 9, 9, 4, 4, 4, 5, 6, 3, 3, 2}, new int[] {0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 32, 2, "P 10",                        new int[] {2, 4, 5, 6, 7, 5, 4, 6, 8, 8, 6, 6, 5, 4, 4, 2, 4, 4, 3, 3}, new int[] {9, 8, 7, 6, 5, 4, 3, 3, 4, 5, 6, 7, 8, 9, 9, 8, 7, 6, 5, 4}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 33, 2, "P 11",                        new int[] {3, 4, 5, 9, 5, 9, 5, 5, 5, 9, 5, 5, 5, 5, 9, 9, 8, 7, 6, 3}, new int[] {9, 8, 7, 6, 5, 4, 3, 3, 4, 5, 6, 7, 8, 9, 9, 8, 7, 6, 5, 4}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 34, 2, "P 12",                        new int[] {2, 5, 8,10, 7, 7,10,10, 7, 7,10,10, 6, 6, 9, 9, 5, 5, 4, 3}, new int[] {2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4}));


            // Ids 40 to 51 are type 5 programs, again with identical level and incline arrays.
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 40, 5, "P 13",                        new int[] {1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 9, 9, 9, 9, 9, 6, 6, 6, 6, 6}, new int[] {1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 9, 9, 9, 9, 9, 6, 6, 6, 6, 6}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 41, 5, "P 14",                        new int[] {1, 1, 1, 1, 3, 3, 3, 3, 5, 5, 5, 5, 7, 7, 7, 7, 9, 9, 9, 9}, new int[] {1, 1, 1, 1, 3, 3, 3, 3, 5, 5, 5, 5, 7, 7, 7, 7, 9, 9, 9, 9}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 42, 5, "P 15",                        new int[] {1, 1, 3, 3, 1, 1, 5, 5, 3, 3, 3, 7, 7, 7, 5, 5, 9, 9, 5, 5}, new int[] {1, 1, 3, 3, 1, 1, 5, 5, 3, 3, 3, 7, 7, 7, 5, 5, 9, 9, 5, 5}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 43, 5, "P 16",                        new int[] {1, 1, 3, 3, 5, 5, 5, 5, 7, 7, 7, 7, 5, 5, 5, 5, 3, 3, 1, 1}, new int[] {1, 1, 3, 3, 5, 5, 5, 5, 7, 7, 7, 7, 5, 5, 5, 5, 3, 3, 1, 1}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 44, 5, "P 17",                        new int[] {1, 1, 5, 5, 7, 7, 9, 9, 7, 9, 9, 7, 9, 9, 7, 7, 5, 5, 1, 1}, new int[] {1, 1, 5, 5, 7, 7, 9, 9, 7, 9, 9, 7, 9, 9, 7, 7, 5, 5, 1, 1}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 45, 5, "P 18",                        new int[] {1, 1, 1, 3, 3, 5, 5, 7, 7, 5, 5, 9, 9, 9, 5, 5, 3, 3, 1, 1}, new int[] {1, 1, 1, 3, 3, 5, 5, 7, 7, 5, 5, 9, 9, 9, 5, 5, 3, 3, 1, 1}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 46, 5, "P 19",                        new int[] {1, 1, 1, 5, 5, 5, 5, 5, 5, 5, 1, 1, 1, 9, 9, 9, 9, 9, 1, 1}, new int[] {1, 1, 1, 5, 5, 5, 5, 5, 5, 5, 1, 1, 1, 9, 9, 9, 9, 9, 1, 1}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 47, 5, "P 20",                        new int[] {1, 1, 1, 3, 3, 3, 5, 5, 5, 7, 7, 7, 9, 9, 3, 3, 3, 3, 1, 1}, new int[] {1, 1, 1, 3, 3, 3, 5, 5, 5, 7, 7, 7, 9, 9, 3, 3, 3, 3, 1, 1}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 48, 5, "P 21",                        new int[] {1, 5, 9, 1, 5, 9, 1, 5, 9, 1, 5, 9, 1, 5, 9, 1, 5, 9, 1, 1}, new int[] {1, 5, 9, 1, 5, 9, 1, 5, 9, 1, 5, 9, 1, 5, 9, 1, 5, 9, 1, 1}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 49, 5, "P 22",                        new int[] {1, 3, 5, 7, 9, 1, 3, 5, 7, 9, 1, 3, 5, 7, 9, 1, 3, 5, 7, 9}, new int[] {1, 3, 5, 7, 9, 1, 3, 5, 7, 9, 1, 3, 5, 7, 9, 1, 3, 5, 7, 9}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 50, 5, "P 23",                        new int[] {1, 1, 5, 5, 1, 1, 9, 1, 1, 5, 5, 1, 1, 9, 1, 1, 5, 5, 1, 1}, new int[] {1, 1, 5, 5, 1, 1, 9, 1, 1, 5, 5, 1, 1, 9, 1, 1, 5, 5, 1, 1}));
            MyLog.info("Result: " + insertDataProgram(db, date_utc, 51, 5, "P 24",                        new int[] {1, 1, 9, 9, 1, 1, 9, 9, 1, 1, 9, 9, 1, 1, 9, 9, 1, 1, 9, 9}, new int[] {1, 1, 9, 9, 1, 1, 9, 9, 1, 1, 9, 9, 1, 1, 9, 9, 1, 1, 9, 9}));

        }

        // DB: Add Hometrainer
        private long insertDataHomeTrainer(SQLiteDatabase db, long date_utc,  int id, int typ, int minLevel, int maxLevel, int minIncline, int maxIncline, int lap_distance) {

            // Inserts a default trainer: bluetooth fields start empty or 0, the override and calc
            // flags 0, and neither the name nor the diameter column is written.
            ContentValues contentValues = new ContentValues();

            contentValues.put(HOMETRAINER_DATETIME, date_utc);

            contentValues.put(HOMETRAINER_ID, id);
            contentValues.put(HOMETRAINER_TYP, typ);
            contentValues.put(HOMETRAINER_BLUETOOTH_NAME, "");
            contentValues.put(HOMETRAINER_BLUETOOTH_ADDRESS, "");
            contentValues.put(HOMETRAINER_BLUETOOTH_BONDEDSTATE, 0);
            contentValues.put(HOMETRAINER_BLUETOOTH_TYPE, 0);
            contentValues.put(HOMETRAINER_BLUETOOTH_SIMULTAION, 0);

            contentValues.put(HOMETRAINER_OVERRIDE_DISTANCE_AKTIV, 0);
            contentValues.put(HOMETRAINER_OVERRIDE_DISTANCE, 0);
            contentValues.put(HOMETRAINER_OVERRIDE_DYNAMIC_DISTANCE, 0);
            contentValues.put(HOMETRAINER_LAP_DISTANCE, lap_distance);
            contentValues.put(HOMETRAINER_CALC_SPM_RPM, 0);

            // The columns the table has at this moment decide what is written. While the level
            // and incline columns are missing, they are left out of the insert.
            List<String> columns = GetColumns(db, TABLE_NAME_HOMETRAINER);
            if (columns != null && columns.contains(HOMETRAINER_MIN_LEVEL)) {
                contentValues.put(HOMETRAINER_MIN_LEVEL, minLevel);
                contentValues.put(HOMETRAINER_MAX_LEVEL, maxLevel);
                contentValues.put(HOMETRAINER_MIN_INCLINE, minIncline);
                contentValues.put(HOMETRAINER_MAX_INCLINE, maxIncline);
            }

            // The two override-diameter columns are written only when the table already has
            // them; otherwise they stay NULL for this row.
            if (columns != null && columns.contains(HOMETRAINER_OVERRIDE_DIAMETER)) {
                //Version 14
                contentValues.put(HOMETRAINER_OVERRIDE_DIAMETER_AKTIV, 0);
                contentValues.put(HOMETRAINER_OVERRIDE_DIAMETER, 0);
            }

            // Returns the new row id, or -1 if the insert fails; the seeders only log it.
            long result = db.insert(TABLE_NAME_HOMETRAINER, null, contentValues);

            MyLog.debug("Daten in DB geschrieben: " + result);

            return result;
        }

        /**
         * Inserts the first ten trainers in version-gated blocks; db_version is 0 from onCreate or
         * the old file version during an upgrade, so each block runs only for files below its
         * threshold.
         */
        private void creatDefaultHomeTrainerList(SQLiteDatabase db, int db_version) {

            long date_utc = LocalDateTime.now().toDate().getTime();

            if (db_version <= 1) {
                // Runs for an argument of 0 or 1, inserting ids 1, 2, 3, 5, 6 and 7; ids 1 and 5
                // get a lap distance of 500, the rest 1000.
                MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 1, HomeTrainerTyp.RowingMachine_eHealth.id(),                                     1, 16,   0, 0,   500));
                MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 2, HomeTrainerTyp.Bike_eHealth.id(),                             1, 24,   0, 0,  1000));
                MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 3, HomeTrainerTyp.CrossTrainer_eHealth.id(),                     1, 16,   0, 0,  1000));

                MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 5, HomeTrainerTyp.RowingMachine_FitnessDaten.id(),                  1, 8,   0, 0,   500));
                MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 6, HomeTrainerTyp.Bike_eHealth.id(),                             1, 18,   0, 0,  1000));
                MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 7, HomeTrainerTyp.CrossTrainer_eHealth.id(),                     1, 16,   0, 0,  1000));
            }

            //Version 3
            if (db_version < 3) {
                // Runs for arguments below 3 and adds ids 4, 8 and 9; id 4 gets an incline range
                // of 1 to 16 and id 9 one of 0 to 15.
                MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 4, HomeTrainerTyp.Laufband_eHealth.id(),           1, 16,   1, 16,   1000));
                MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 8, HomeTrainerTyp.Laufband_FitShow.id(),           10, 100,   0, 0,   1000));
                MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 9, HomeTrainerTyp.Laufband_FitShow.id(),          10, 160,   0, 15,   1000));
            }

            //Version 6
            if (db_version < 6) {
                // Runs for arguments below 6 and adds id 10.
                MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 10, HomeTrainerTyp.Laufband_FitShow.id(),          10, 200,   0, 15,   1000));
            }
        }

        /**
         * Adds ids 11 and 12; the db_version argument is not used.
         */
        private void creatDefaultHomeTrainerList_db8(SQLiteDatabase db, int db_version) {

            long date_utc = LocalDateTime.now().toDate().getTime();

            //Version 8
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 11, HomeTrainerTyp.CrossTrainer_FitnessDaten.id(),             1, 8,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 12, HomeTrainerTyp.Bike_FitnessDaten.id(),                    1, 9,   0, 0, 1000));
        }

        /**
         * Adds ids 13 and 14.
         */
        private void creatDefaultHomeTrainerList_db9(SQLiteDatabase db) {

            long date_utc = LocalDateTime.now().toDate().getTime();

            //Version 9
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 13, HomeTrainerTyp.Crosstrainer_iConsole.id(),             1, 16,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 14, HomeTrainerTyp.Bike_iConsole.id(),                    1, 16,   0, 0, 1000));
        }

        /**
         * Adds ids 15 to 24: eight identical entries 15 to 22, then 23, and 24 with a level range
         * of 1 to 34.
         */
        private void creatDefaultHomeTrainerList_db12(SQLiteDatabase db) {

            long date_utc = LocalDateTime.now().toDate().getTime();

            //Version 12
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 15, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),             1, 16,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 16, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),             1, 16,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 17, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),             1, 16,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 18, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),             1, 16,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 19, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),             1, 16,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 20, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),             1, 16,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 21, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),             1, 16,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 22, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),             1, 16,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 23, HomeTrainerTyp.CrossTrainer_eHealth.id(),                     1, 16,   0, 0,  1000));

            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 24, HomeTrainerTyp.Bike_iConsole_2.id(),             1, 34,   0, 0, 1000));
        }

        /**
         * Adds ids 25 and 26.
         */
        private void creatDefaultHomeTrainerList_db13(SQLiteDatabase db) {

            long date_utc = LocalDateTime.now().toDate().getTime();

            //Version 13
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 25, HomeTrainerTyp.Bike_iConsole_2.id(),             1, 32,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 26, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),             1, 20,   0, 0, 1000));

        }

        /**
         * Adds id 27, then ids 28 to 34 with all level and incline bounds 0.
         */
        private void creatDefaultHomeTrainerList_db14(SQLiteDatabase db) {

            long date_utc = LocalDateTime.now().toDate().getTime();

            //Version 14
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 27, HomeTrainerTyp.Bike_iConsole_2.id(),             1, 32,   0, 0, 1000));

            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 28, HomeTrainerTyp.SpeedBike_iConsole_2.id(),             0, 0,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 29, HomeTrainerTyp.SpeedBike_iConsole_2.id(),             0, 0,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 30, HomeTrainerTyp.SpeedBike_iConsole_2.id(),             0, 0,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 31, HomeTrainerTyp.SpeedBike_iConsole_2.id(),             0, 0,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 32, HomeTrainerTyp.SpeedBike_iConsole_2.id(),             0, 0,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 33, HomeTrainerTyp.SpeedBike_iConsole_2.id(),             0, 0,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 34, HomeTrainerTyp.SpeedBike_iConsole_2.id(),             0, 0,   0, 0, 1000));
        }

        /**
         * Adds id 35 with a level range of 0 to 16.
         */
        private void creatDefaultHomeTrainerList_db17(SQLiteDatabase db) {

            long date_utc = LocalDateTime.now().toDate().getTime();

            //Version 17
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 35, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),             0, 16,   0, 0, 1000));
        }

        /**
         * Adds id 36 with a level range of 0 to 16.
         */
        private void creatDefaultHomeTrainerList_db18(SQLiteDatabase db) {

            long date_utc = LocalDateTime.now().toDate().getTime();

            //Version 18
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 36, HomeTrainerTyp.Bike_iConsole_2.id(),             0, 16,   0, 0, 1000));
        }

        /**
         * Adds ids 37 to 39; ids 38 and 39 use a minimum level of 10, while the other entries from
         * id 35 on use 0.
         */
        private void creatDefaultHomeTrainerList_db20(SQLiteDatabase db) {

            long date_utc = LocalDateTime.now().toDate().getTime();

            //Version 20
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 37, HomeTrainerTyp.Bike_iConsole_2.id(), 0, 32, 0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 38, HomeTrainerTyp.Laufband_SmartTreadmill.id(),           10, 120,   0, 0,   1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 39, HomeTrainerTyp.Laufband_SmartTreadmill.id(),          10, 160,   0, 15,   1000));

        }

        /**
         * Adds ids 40 to 43.
         */
        private void creatDefaultHomeTrainerList_db21(SQLiteDatabase db) {

            long date_utc = LocalDateTime.now().toDate().getTime();

            //Version 21
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 40, HomeTrainerTyp.Bike_iConsole_2.id(),                                 0, 32,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 41, HomeTrainerTyp.Bike_DelighTech.id(),                          0, 24,   0, 0,  1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 42, HomeTrainerTyp.Crosstrainer_DelighTech.id(),                 0, 24,   0, 0,  1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 43, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),                 0, 16,   0, 0,  1000));
        }

        /**
         * Adds id 44.
         */
        private void creatDefaultHomeTrainerList_db23(SQLiteDatabase db) {

            long date_utc = LocalDateTime.now().toDate().getTime();

            //Version 23
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 44, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),                     0, 32,   0, 0, 1000));
        }

        /**
         * Adds ids 45 to 47, the highest catalogue ids among the defaults.
         */
        private void creatDefaultHomeTrainerList_db24(SQLiteDatabase db) {

            long date_utc = LocalDateTime.now().toDate().getTime();

            //Version 24
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 45, HomeTrainerTyp.Bike_DelighTech.id(),                     0, 24,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 46, HomeTrainerTyp.Crosstrainer_iConsole_2.id(),                 0, 16,   0, 0, 1000));
            MyLog.info("Add in db HomeTrainerList Result: " + insertDataHomeTrainer(db, date_utc, 47, HomeTrainerTyp.Laufband_FitShow.id(),          0, 160,   0, 0,   1000));
        }
    }

    /**
     * Closes the shared helper; any exception is logged and swallowed, so callers get no signal of
     * failure.
     */
    public void closeDatabase() {

        try {

            databaseAllgemeinHelper.close();

        } catch (Exception e) {

            MyLog.error(e.getMessage());
        }
    }

    /**
     * Exports the database file via Database_External.exportDb when forced or when unsaved changes
     * are flagged, and returns whether the flag is clear afterwards. Example: flag set and export
     * fails gives a toast and false; flag clear and not forced returns true without exporting.
     */
    public static boolean backupDatabase(Context context, boolean force_backup) {

        // The single | evaluates both sides, which here only reads the flag, so the result equals
        // that of ||.
        if (force_backup | haveNewData ) {

            if(Database_External.exportDb(context, Database_AllgemeinHelper.DATABASE_NAME, "myHomeFIT_Allgemein_backup.db")) {

                MyLog.info("Backup erfolgreich erstellet");

                // Only a successful export clears the flag, so after a failed one the changes stay
                // pending for the next call.
                haveNewData = false;

            } else {

                Toast.makeText (context, R.string.database_toast_error_write_db, Toast.LENGTH_SHORT).show ();

                MyLog.warn("Backup nicht erstellet");
            }
        }

        return !haveNewData;
    }

    /**
     * Stamps the meta row with the current time and sets the static flag to newData. It opens and
     * closes the helper itself, so callers invoke it between their own open and close.
     */
    private void updateMeta(boolean newData) {

        this.db = databaseAllgemeinHelper.open ();

        long date_utc = DateTime.now(DateTimeZone.UTC).toDate().getTime();

        ContentValues values;
        values = new ContentValues();
        values.put(Database_AllgemeinHelper.META_LAST_MODIFY_UTC, date_utc);
        String selection = Database_AllgemeinHelper.META_UID + "=?";
        // The selection argument built from "1" targets the single meta row; if that row does not
        // exist nothing is updated and no error is raised.
        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(1));
        this.db.update(Database_AllgemeinHelper.TABLE_NAME_META, values, selection, selectionArgs);

        Database_Allgemein.haveNewData = newData;

        databaseAllgemeinHelper.close();
    }

    /**
     * Saves the preferences whose key starts with PREF, in any letter case, as one JSON text in
     * the shared row, then calls updateMeta(false), which sets the change flag to false.
     */
    public void updateShared() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        long id;

        Gson gson = new Gson ();
        // Two getAll calls give one map to iterate and another to remove from, so the loop does
        // not modify the map it walks.
        Map<String,?> keys = sharedPref.getAll();
        Map<String,?> ret = sharedPref.getAll();

        for (Map.Entry<String,?> entry : keys.entrySet() ) {

            // A key such as pref_key_remove_ads upper-cases to PREF_KEY_REMOVE_ADS and is kept; a
            // key such as lastUser is removed.
            if (!entry.getKey().toUpperCase().startsWith("PREF")) {

                ret.remove(entry.getKey());
            }
        }

        // an empty value is stored when serialization fails
        String serialize = "";

        try {

            // Gson writes the remaining map as a JSON object: booleans and strings as such,
            // numbers as JSON numbers.
            serialize = gson.toJson(ret);

        } catch (Exception e) {

            MyLog.error(e.getMessage());

        } finally {

            // The finally block stores the result even after a serialization error, in which case
            // the empty string overwrites any JSON saved earlier.
            this.db = databaseAllgemeinHelper.open();

            ContentValues values;
            values = new ContentValues();
            values.put(Database_AllgemeinHelper.SHARED_SERIALIZE, serialize);
            String selection = Database_AllgemeinHelper.SHARED_UID + "=?";
            String[] selectionArgs = Utils.convertStringToArray(String.valueOf(1));
            id = this.db.update(Database_AllgemeinHelper.TABLE_NAME_SHARED, values, selection, selectionArgs);

            MyLog.debug("Shared in DB geschrieben: " + id);

            databaseAllgemeinHelper.close();

            // Passing false clears the change flag, even if earlier data writes had set it.
            updateMeta(false);
        }
    }

    /**
     * Restores preferences from the shared row: reads the JSON, returns without changes when the
     * row is missing or its text is empty, otherwise clears all current preferences and writes
     * back only the keys listed in the switch.
     */
    public void getShared() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        Gson gson = new Gson ();

        this.db = databaseAllgemeinHelper.open ();

        Cursor cursor = null;

        try {

            // The table holds one row, so ordering by the text and taking one row returns that
            // row's value.
            String sql = "SELECT " + Database_AllgemeinHelper.SHARED_SERIALIZE +
                    " FROM " +  Database_AllgemeinHelper.TABLE_NAME_SHARED +
                    " ORDER BY " + Database_AllgemeinHelper.SHARED_SERIALIZE + " DESC LIMIT " + 1;

            cursor = this.db.rawQuery(sql, null);

        } catch (Exception e) {

            e.printStackTrace();

            MyLog.info("Datenbank nicht lesbar");

            this.db.close();

            // On a failed query the method returns before touching any preference.
            return;
        }

        Map<String,Object> keyValueStrings = new HashMap<>();

        // moveToFirst is false when the shared row is missing, which is handled below like an
        // empty database.
        if (cursor != null && cursor.moveToFirst()) {

            int val = cursor.getColumnIndex(Database_AllgemeinHelper.SHARED_SERIALIZE);

            String serialize = cursor.getString(val);

            cursor.close();

            this.db.close();

            // An empty string, the value insertShared writes, means nothing was saved; the
            // preferences are left as they are.
            if (Objects.equals(serialize, "")) {

                return;
            }

            // Parsing into a raw HashMap lets Gson pick value types itself: JSON booleans become
            // Boolean, strings String and numbers Double.
            keyValueStrings = gson.fromJson(serialize , keyValueStrings.getClass());

        } else {

            MyLog.info("DB leer");

            this.db.close();

            return;
        }

        SharedPreferences.Editor sp_editor = sharedPref.edit();
        // Every current preference is removed first, so after apply only the keys restored below
        // remain.
        sp_editor.clear();

        for (Map.Entry<String,Object> entry : keyValueStrings.entrySet()) {

            switch (entry.getKey()) {

                case "pref_key_privacy_accept":
                case "pref_key_remove_ads":

                    // These two keys are cast to Boolean; a stored value of another type throws
                    // ClassCastException here, before apply runs.
                    sp_editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());

                    break;

                case "pref_key_bluetooth_training_device":
                case "pref_key_bluetooth_heartrate_device":

                    // The two bluetooth device keys are restored as strings.
                    sp_editor.putString(entry.getKey(), (String) entry.getValue());

                    break;

                case "pref_key_app_version":

                    // The app-version key is not written back, and since clear() removed it, it is
                    // absent after apply.
                    break;

                default:

                    // Any other key is only logged, so it is not restored and, after the clear, no
                    // longer present.
                    MyLog.warn("Key: " + entry.getKey() + " Value: " + entry.getValue() + " Type: " + entry.getValue().getClass().getName());
            }
        }

        // apply commits the edits to memory at once and writes them to disk in the background.
        sp_editor.apply();
    }

    // -----------------------------------------------------------------------------------------------

    public long insertData_User(User user) {

        // Inserts a new user row with profile, account, device and trainer data; the target and
        // map columns stay NULL until updateData_UserTarget fills them. Returns the new _uid or -1
        // on failure.
        this.db = databaseAllgemeinHelper.open();

        ContentValues contentValues = new ContentValues();

        // The current epoch milliseconds, via local fields mapped back through the default zone.
        long date_utc = LocalDateTime.now().toDate().getTime();

        contentValues.put(Database_AllgemeinHelper.USER_DATETIME, date_utc);

        contentValues.put(Database_AllgemeinHelper.USER_NAME, user.getName());
        // getBirthday must not be null, since its toDate is called directly.
        contentValues.put(Database_AllgemeinHelper.USER_BIRTHDAY, user.getBirthday().toDate().getTime());
        contentValues.put(Database_AllgemeinHelper.USER_HEIGHT, user.getHeight());
        contentValues.put(Database_AllgemeinHelper.USER_WEIGHT, user.getWeight());
        contentValues.put(Database_AllgemeinHelper.USER_SEX, user.getSex());
        contentValues.put(Database_AllgemeinHelper.USER_PICTURE, user.getPicture());

        contentValues.put(Database_AllgemeinHelper.USER_GARMIN_USERNAME, user.getGarminUserName());
        contentValues.put(Database_AllgemeinHelper.USER_GARMIN_PASSWORD, user.getGarminUserPassword());
        contentValues.put(Database_AllgemeinHelper.USER_GOOGLEFIT_EMAIL, user.getGoogleEmail());

        // Only the trainer's _uid is stored; the trainer row itself lives in the hometrainer
        // table.
        HomeTrainer homeTrainer = user.getHomeTrainer();

        if (homeTrainer != null) {

            contentValues.put(Database_AllgemeinHelper.USER_HOMETRAINER_UID, homeTrainer.getUid());

        } else {

            // -1 marks no trainer; getUIDData_User then finds no row and sets no trainer.
            contentValues.put(Database_AllgemeinHelper.USER_HOMETRAINER_UID, -1);
        }

        // getHeartRateDevice must not be null; its id is stored and decoded later with
        // HeartrateTyp.fromId.
        contentValues.put(Database_AllgemeinHelper.USER_HEARTRATE_DEVICE, user.getHeartRateDevice().id());

        contentValues.put(Database_AllgemeinHelper.USER_MAX_LAST, user.getMaxLast());

        if (user.getHeartrateANTplusDevice() != null) {

            contentValues.put(Database_AllgemeinHelper.USER_ANT_DEVICENAME, user.getHeartrateANTplusDevice().getDeviceName());
            contentValues.put(Database_AllgemeinHelper.USER_ANT_DEVICEADDRESS, user.getHeartrateANTplusDevice().getDeviceAddress());

        } else {

            contentValues.put(Database_AllgemeinHelper.USER_ANT_DEVICENAME, "");
            // 0 is the no-device marker getUIDData_User checks before creating an ANTplusDevice.
            contentValues.put(Database_AllgemeinHelper.USER_ANT_DEVICEADDRESS, 0);
        }

        if (user.getHeartrateBTLEDevice() != null) {

            contentValues.put(Database_AllgemeinHelper.USER_BTLE_DEVICENAME, user.getHeartrateBTLEDevice().getDeviceName());
            contentValues.put(Database_AllgemeinHelper.USER_BTLE_DEVICEADDRESS, user.getHeartrateBTLEDevice().getDeviceAddress());

        } else {

            contentValues.put(Database_AllgemeinHelper.USER_BTLE_DEVICENAME, "");
            // An empty address is the no-device marker getUIDData_User checks for the BLE device.
            contentValues.put(Database_AllgemeinHelper.USER_BTLE_DEVICEADDRESS, "");
        }

        long id = this.db.insert(Database_AllgemeinHelper.TABLE_NAME_USER, null, contentValues);
        MyLog.debug("Daten in DB geschrieben: " + id);

        // Stamps meta and sets the change flag, so the next backupDatabase call exports.
        updateMeta(true);

        databaseAllgemeinHelper.close();

        return id;
    }

    /**
     * Rewrites the profile columns of the user with the given _uid, leaving target and map columns
     * unchanged. Returns the number of rows changed, so 0 when no user has that uid.
     */
    public long updateData_User (long uid, User user) {

        this.db = databaseAllgemeinHelper.open();

        ContentValues contentValues = new ContentValues();

        long date_utc = LocalDateTime.now().toDate().getTime();

        contentValues.put(Database_AllgemeinHelper.USER_DATETIME, date_utc);

        contentValues.put(Database_AllgemeinHelper.USER_NAME, user.getName());
        contentValues.put(Database_AllgemeinHelper.USER_BIRTHDAY, user.getBirthday().toDate().getTime());
        contentValues.put(Database_AllgemeinHelper.USER_HEIGHT, user.getHeight());
        contentValues.put(Database_AllgemeinHelper.USER_WEIGHT, user.getWeight());
        contentValues.put(Database_AllgemeinHelper.USER_SEX, user.getSex());
        contentValues.put(Database_AllgemeinHelper.USER_PICTURE, user.getPicture());

        contentValues.put(Database_AllgemeinHelper.USER_GARMIN_USERNAME, user.getGarminUserName());
        contentValues.put(Database_AllgemeinHelper.USER_GARMIN_PASSWORD, user.getGarminUserPassword());
        contentValues.put(Database_AllgemeinHelper.USER_GOOGLEFIT_EMAIL, user.getGoogleEmail());

        // Same markers as insertData_User: -1 for no trainer, 0 for no ANT+ device and empty
        // strings for no BLE device.
        HomeTrainer homeTrainer = user.getHomeTrainer ();

        if (homeTrainer != null) {

            contentValues.put(Database_AllgemeinHelper.USER_HOMETRAINER_UID, homeTrainer.getUid ());

        } else {

            contentValues.put(Database_AllgemeinHelper.USER_HOMETRAINER_UID, -1);
        }

        contentValues.put(Database_AllgemeinHelper.USER_MAX_LAST, user.getMaxLast());

        contentValues.put (Database_AllgemeinHelper.USER_HEARTRATE_DEVICE, user.getHeartRateDevice().id());

        if (user.getHeartrateANTplusDevice() != null) {

            contentValues.put(Database_AllgemeinHelper.USER_ANT_DEVICENAME, user.getHeartrateANTplusDevice().getDeviceName());
            contentValues.put(Database_AllgemeinHelper.USER_ANT_DEVICEADDRESS, user.getHeartrateANTplusDevice().getDeviceAddress());

        } else {

            contentValues.put(Database_AllgemeinHelper.USER_ANT_DEVICENAME, "");
            contentValues.put(Database_AllgemeinHelper.USER_ANT_DEVICEADDRESS, 0);
        }

        if (user.getHeartrateBTLEDevice() != null) {

            contentValues.put(Database_AllgemeinHelper.USER_BTLE_DEVICENAME, user.getHeartrateBTLEDevice().getDeviceName());
            contentValues.put(Database_AllgemeinHelper.USER_BTLE_DEVICEADDRESS, user.getHeartrateBTLEDevice().getDeviceAddress());

        } else {

            contentValues.put(Database_AllgemeinHelper.USER_BTLE_DEVICENAME, "");
            contentValues.put(Database_AllgemeinHelper.USER_BTLE_DEVICEADDRESS, "");
        }

        String selection = Database_AllgemeinHelper.USER_UID + "=?";

        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(uid));

        // SQLiteDatabase.update returns the count of matched rows, which this method passes on
        // under the name id.
        long id = this.db.update(Database_AllgemeinHelper.TABLE_NAME_USER, contentValues, selection, selectionArgs);

        MyLog.debug("Update data in DB: " + id);

        updateMeta(true);

        databaseAllgemeinHelper.close();

        return id;
    }

    /**
     * Writes either the training-target columns or the map columns of the user's SportTarget,
     * chosen by mapMode, and returns the number of rows changed. Returns -1 without opening the
     * database when the user, its uid or its target is missing.
     */
    public long updateData_UserTarget (User user, boolean mapMode) {

        // AUTOINCREMENT never assigns 0, so a uid of 0 cannot match a stored row and is rejected
        // up front.
        if (user == null || user.getUid() == 0 || user.getZielSportTarget() == null) {

            MyLog.warn("User==null");

            return -1;
        }

        this.db = databaseAllgemeinHelper.open ();

        ContentValues contentValues = new ContentValues ();

        // mapMode false writes the 21 target columns; mapMode true writes only the four map
        // columns, so each save leaves the other group as it was.
        if (mapMode == false) {

            contentValues.put (Database_AllgemeinHelper.USER_TARGET_TIME_IN_MINUTE, user.getZielSportTarget ().getTimeInMinute ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_DISTANCE_IN_METER, user.getZielSportTarget ().getDistanceInMeter ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_CALORIE, user.getZielSportTarget ().getCalories ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_STROKE, user.getZielSportTarget ().getStroke ());

            contentValues.put (Database_AllgemeinHelper.USER_TARGET_WATT, user.getZielSportTarget ().getWatt ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_WATT_TOLERANZ, user.getZielSportTarget ().getWatt_toleranz ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_WATT_REAKTION, user.getZielSportTarget ().getWatt_reaktion ());

            contentValues.put (Database_AllgemeinHelper.USER_TARGET_HRC, user.getZielSportTarget ().getHrc ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_HRC_TOLERANZ, user.getZielSportTarget ().getHrc_toleranz ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_HRC_REAKTION, user.getZielSportTarget ().getHrc_reaktion ());

            contentValues.put (Database_AllgemeinHelper.USER_TARGET_RPM, user.getZielSportTarget ().getRpm ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_RPM_TOLERANZ, user.getZielSportTarget ().getRpm_toleranz ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_RPM_REAKTION, user.getZielSportTarget ().getRpm_reaktion ());

            contentValues.put (Database_AllgemeinHelper.USER_TARGET_SPM, user.getZielSportTarget ().getSpm ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_SPM_TOLERANZ, user.getZielSportTarget ().getSpm_toleranz ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_SPM_REAKTION, user.getZielSportTarget ().getSpm_reaktion ());

            contentValues.put (Database_AllgemeinHelper.USER_TARGET_SPEED, user.getZielSportTarget ().getSpeed ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_SPEED_TOLERANZ, user.getZielSportTarget ().getSpeed_toleranz ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_SPEED_REAKTION, user.getZielSportTarget ().getSpeed_reaktion ());

            contentValues.put (Database_AllgemeinHelper.USER_TARGET_WARMUP_IN_MINUTEN, user.getZielSportTarget ().getWarmUpInMinuten ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGET_COOLDOWN_IN_MINUTEN, user.getZielSportTarget ().getCoolDownInMinuten ());

        } else {

            contentValues.put (Database_AllgemeinHelper.USER_TARGETMAP_MAP_TYP, user.getZielSportTarget ().getMapType ());
            // The boolean marker is stored as 1 or 0; the readers turn it back with == 1.
            int map_marker = user.getZielSportTarget ().isMapMarker () ?  1 : 0;
            contentValues.put (Database_AllgemeinHelper.USER_TARGETMAP_MAP_MARKER, map_marker);
            contentValues.put (Database_AllgemeinHelper.USER_TARGETMAP_MAP_BASE, user.getZielSportTarget ().getMapBase ());
            contentValues.put (Database_AllgemeinHelper.USER_TARGETMAP_MAP_MAX, user.getZielSportTarget ().getMapMax ());
        }


        String selection = Database_AllgemeinHelper.USER_UID + "=?";

        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(user.getUid ()));

        long id = this.db.update(Database_AllgemeinHelper.TABLE_NAME_USER, contentValues, selection, selectionArgs);

        MyLog.debug("Update data in DB: " + id);

        updateMeta(true);

        databaseAllgemeinHelper.close();

        return id;
    }

    /**
     * Deletes the user with the given _uid and returns the rows removed, 0 if none matched; the
     * referenced trainer row is not touched.
     */
    public long deleteRow_User (long uid) {

        this.db = databaseAllgemeinHelper.open(); // open the database

        String selection = Database_AllgemeinHelper.USER_UID + "=?";

        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(uid));

        // return the number of rows affected
        int rows = this.db.delete (Database_AllgemeinHelper.TABLE_NAME_USER, selection, selectionArgs);

        updateMeta(true);

        databaseAllgemeinHelper.close();

        return rows;
    }

    /**
     * Loads one user by _uid, including the referenced trainer, heart-rate devices and
     * SportTarget. Returns null when the query fails, no row matches, or reading any column
     * throws.
     */
    public User getUIDData_User(long uid) {

        this.db = databaseAllgemeinHelper.open();

        // uid is a long, so the concatenated text consists only of digits and an optional minus
        // sign.
        String sql = "SELECT *" + " FROM " + Database_AllgemeinHelper.TABLE_NAME_USER + " WHERE " + Database_AllgemeinHelper.USER_UID + " = " + uid;

        MyLog.info("getUIDData_User SQL: " + sql);

        Cursor cursor = null;

        try {

            cursor = this.db.rawQuery(sql, null);

        } catch (Exception e) {

            databaseAllgemeinHelper.close ();

            // If the query throws, the helper is closed and null is returned.
            return null;
        }

        User user = null;

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                try {

                    user = new User();

                    long value = cursor.getLong(cursor.getColumnIndex(Database_AllgemeinHelper.USER_UID));
                    user.setUid(value);

                    String text = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.USER_NAME));
                    // A NULL name becomes an empty string; the account fields below are handled
                    // the same way.
                    user.setName((text == null) ? "" : text);

                    LocalDateTime dt = LocalDateTime.now ();
                    Date date = new Date ();
                    // The stored epoch milliseconds become a Date and then local fields in the
                    // default zone.
                    date.setTime (cursor.getLong (cursor.getColumnIndex (Database_AllgemeinHelper.USER_BIRTHDAY)));
                    dt = LocalDateTime.fromDateFields (date);
                    user.setBirthday (dt);

                    int read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.USER_HEIGHT));
                    user.setHeight (read);

                    int weight = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.USER_WEIGHT));
                    user.setWeight (weight);

                    int sex = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.USER_SEX));
                    user.setSex (sex);

                    byte[] image = cursor.getBlob (cursor.getColumnIndex (Database_AllgemeinHelper.USER_PICTURE));
                    user.setPicture (image);

                    // The stored int is mapped back to the enum with HeartrateTyp.fromId.
                    HeartrateTyp heartrateTyp = HeartrateTyp.fromId(cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.USER_HEARTRATE_DEVICE)));
                    user.setHeartRateDevice (heartrateTyp);

                    int max_last = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.USER_MAX_LAST));
                    user.setMaxLast (max_last);

                    text = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.USER_GARMIN_USERNAME));
                    user.setGarminUserName((text == null) ? "" : text);
                    text = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.USER_GARMIN_PASSWORD));
                    user.setGarminUserPassword((text == null) ? "" : text);

                    text = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.USER_GOOGLEFIT_EMAIL));
                    user.setGoogleEmail((text == null) ? "" : text);

                    int hometrainer_uid = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.USER_HOMETRAINER_UID));

                    // A uid of -1, or of a trainer that no longer exists, yields null, and the
                    // user gets no trainer.
                    HomeTrainer homeTrainer = getUIDData_HomeTrainer(hometrainer_uid);

                    if (homeTrainer != null) {

                        // Catalogue ids below 1000, which include the defaults 1 to 47, get model
                        // name and maker from Utils, replacing the stored name; higher ids keep
                        // the stored name. The image resource is looked up for every id.
                        if (homeTrainer.getId() < 1000) {

                            //Modell-Name ueber TrainerID
                            homeTrainer.setName (Utils.getHomtrainerNameForID (context, homeTrainer.getId ()));
                            //Hersteller ueber TrainerID
                            homeTrainer.setHersteller (Utils.getHomtrainerHerstellerForID (context, homeTrainer.getId ()));
                        }
                        //Resourcen-ID ueber TrainerID
                        homeTrainer.setImgResourceID (Utils.getHomtrainerImageResourceForID (context, homeTrainer.getId ()));
                    }

                    user.setHomeTrainer (homeTrainer);

                    int ant_address = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.USER_ANT_DEVICEADDRESS));
                    text = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.USER_ANT_DEVICENAME));
                    ANTplusDevice antDevice = null;
                    // 0 is the no-device marker written by the user write methods, so only a
                    // non-zero address produces an ANTplusDevice.
                    if (ant_address != 0) {

                        text = (text == null) ? "" : text;

                        antDevice = new ANTplusDevice();
                        antDevice.setDeviceAddress (ant_address);
                        antDevice.setDeviceName (text);
                    }

                    user.setHeartrateANTplusDevice(antDevice);

                    String btle_address = cursor.getString (cursor.getColumnIndex (Database_AllgemeinHelper.USER_BTLE_DEVICEADDRESS));
                    String btle_name = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.USER_BTLE_DEVICENAME));
                    BluetoothInfo bluetoothInfo = null;
                    // Only a non-empty address produces a BluetoothInfo; bond state and type are
                    // passed as 0 because the user table has no columns for them.
                    if (btle_address != null && !btle_address.equals("")) {

                        btle_name = (btle_name == null) ? "" : btle_name;

                        bluetoothInfo = new BluetoothInfo (btle_name, btle_address, 0, 0, null);
                    }

                    user.setHeartrateBTLEDevice (bluetoothInfo);

                    // Built field by field from the same columns getUIDData_UserTarget reads.
                    SportTarget sportTarget = new SportTarget();
                    sportTarget.setTimeInMinute(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_TIME_IN_MINUTE)));
                    sportTarget.setDistanceInMeter(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_DISTANCE_IN_METER)));
                    sportTarget.setCalories(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_CALORIE)));
                    sportTarget.setStroke(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_STROKE)));

                    sportTarget.setWatt(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_WATT)));
                    sportTarget.setWatt_toleranz(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_WATT_TOLERANZ)));
                    sportTarget.setWatt_reaktion(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_WATT_REAKTION)));

                    sportTarget.setHrc(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_HRC)));
                    sportTarget.setHrc_toleranz(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_HRC_TOLERANZ)));
                    sportTarget.setHrc_reaktion(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_HRC_REAKTION)));

                    sportTarget.setRpm(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_RPM)));
                    sportTarget.setRpm_toleranz(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_RPM_TOLERANZ)));
                    sportTarget.setRpm_reaktion(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_RPM_REAKTION)));

                    sportTarget.setSpm(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_SPM)));
                    sportTarget.setSpm_toleranz(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_SPM_TOLERANZ)));
                    sportTarget.setSpm_reaktion(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_SPM_REAKTION)));

                    sportTarget.setSpeed(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_SPEED)));
                    sportTarget.setSpeed_toleranz(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_SPEED_TOLERANZ)));
                    sportTarget.setSpeed_reaktion(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_SPEED_REAKTION)));

                    sportTarget.setWarmUpInMinuten(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_WARMUP_IN_MINUTEN)));
                    sportTarget.setCoolDownInMinuten(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_COOLDOWN_IN_MINUTEN)));

                    sportTarget.setMapType(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGETMAP_MAP_TYP)));
                    // Only a stored 1 means true; 0 or any other number reads as false.
                    sportTarget.setMapMarker(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGETMAP_MAP_MARKER)) == 1);
                    sportTarget.setMapBase(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGETMAP_MAP_BASE)));
                    sportTarget.setMapMax(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGETMAP_MAP_MAX)));

                    user.setZielSportTarget (sportTarget);

                } catch (Exception e) {

                    MyLog.error(e.getMessage());

                    // Any exception while reading closes the cursor and helper and returns null
                    // rather than a half-filled user.
                    cursor.close ();

                    databaseAllgemeinHelper.close ();

                    return null;
                }
            }

            cursor.close ();
        }

        databaseAllgemeinHelper.close ();

        return user;
    }

    /**
     * Reads only the target and map columns of the user with the given _uid into a new
     * SportTarget; returns null when the query fails or no row matches.
     */
    public SportTarget getUIDData_UserTarget(long uid) {

        this.db = databaseAllgemeinHelper.open();

        String sql = "SELECT *" + " FROM " + Database_AllgemeinHelper.TABLE_NAME_USER + " WHERE " + Database_AllgemeinHelper.USER_UID + " = " + uid;

        MyLog.info("getUIDData_UserTarget SQL: " + sql);

        Cursor cursor = null;

        try {

            cursor = this.db.rawQuery(sql, null);

        } catch (Exception e) {

            databaseAllgemeinHelper.close ();

            return null;
        }

        SportTarget sportTarget = null;

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                sportTarget = new SportTarget();

                sportTarget.setTimeInMinute(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_TIME_IN_MINUTE)));
                sportTarget.setDistanceInMeter(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_DISTANCE_IN_METER)));
                sportTarget.setCalories(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_CALORIE)));
                sportTarget.setStroke(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_STROKE)));

                sportTarget.setWatt(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_WATT)));
                sportTarget.setWatt_toleranz(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_WATT_TOLERANZ)));
                sportTarget.setWatt_reaktion(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_WATT_REAKTION)));

                sportTarget.setHrc(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_HRC)));
                sportTarget.setHrc_toleranz(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_HRC_TOLERANZ)));
                sportTarget.setHrc_reaktion(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_HRC_REAKTION)));

                sportTarget.setRpm(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_RPM)));
                sportTarget.setRpm_toleranz(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_RPM_TOLERANZ)));
                sportTarget.setRpm_reaktion(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_RPM_REAKTION)));

                sportTarget.setSpm(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_SPM)));
                sportTarget.setSpm_toleranz(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_SPM_TOLERANZ)));
                sportTarget.setSpm_reaktion(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_SPM_REAKTION)));

                sportTarget.setSpeed(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_SPEED)));
                sportTarget.setSpeed_toleranz(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_SPEED_TOLERANZ)));
                sportTarget.setSpeed_reaktion(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_SPEED_REAKTION)));

                sportTarget.setWarmUpInMinuten(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_WARMUP_IN_MINUTEN)));
                sportTarget.setCoolDownInMinuten(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGET_COOLDOWN_IN_MINUTEN)));

                sportTarget.setMapType(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGETMAP_MAP_TYP)));
                sportTarget.setMapMarker(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGETMAP_MAP_MARKER)) == 1);
                sportTarget.setMapBase(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGETMAP_MAP_BASE)));
                sportTarget.setMapMax(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.USER_TARGETMAP_MAP_MAX)));
            }

            cursor.close();
        }

        databaseAllgemeinHelper.close ();

        return sportTarget;
    }

    /**
     * Returns an open cursor over all users, newest USER_DATETIME first; the caller must close the
     * cursor, and the database stays open after this method returns.
     */
    public Cursor getAllData_User() {

        this.db = databaseAllgemeinHelper.open ();

        String sql = "SELECT *" + " FROM " + Database_AllgemeinHelper.TABLE_NAME_USER +
                " ORDER BY " + Database_AllgemeinHelper.USER_DATETIME + " DESC";

        MyLog.debug("getAllData_User SQL: " + sql);

        return this.db.rawQuery (sql, null);
    }

    // -----------------------------------------------------------------------------------------------

    public long insertData_Program (Program program) {

        // Inserts a user program with the current time and returns the new _uid or -1; updateMeta
        // then flags the change.
        this.db = databaseAllgemeinHelper.open ();

        ContentValues contentValues = new ContentValues ();

        long date_utc = LocalDateTime.now ().toDate ().getTime ();

        contentValues.put (Database_AllgemeinHelper.PROGRAM_DATETIME, date_utc);

        contentValues.put (Database_AllgemeinHelper.PROGRAM_PROGRAM_ID, program.getId ());
        // getTyp must not be null, since its id is stored directly.
        contentValues.put (Database_AllgemeinHelper.PROGRAM_TYP, program.getTyp ().id ());
        contentValues.put (Database_AllgemeinHelper.PROGRAM_NAME, program.getName ());
        // Arrays are stored in the same bracketed text form as the defaults, so getUIDData_Program
        // parses both alike.
        contentValues.put (Database_AllgemeinHelper.PROGRAM_LEVELARRAY, Arrays.toString (program.getProgramDataLevel ()));
        contentValues.put (Database_AllgemeinHelper.PROGRAM_INCLINEARRAY, Arrays.toString (program.getProgramDataIncline ()));

        long id = this.db.insert (Database_AllgemeinHelper.TABLE_NAME_PROGRAM, null, contentValues);
        MyLog.debug("Daten in DB geschrieben: " + id);

        updateMeta(true);

        databaseAllgemeinHelper.close();

        return id;
    }

    /**
     * Overwrites all program columns of the row with the given _uid, including a fresh datetime,
     * and returns the number of rows changed.
     */
    public long updateData_Program (long uid, Program program) {

        this.db = databaseAllgemeinHelper.open ();

        ContentValues contentValues = new ContentValues ();

        long date_utc = LocalDateTime.now ().toDate ().getTime ();

        contentValues.put (Database_AllgemeinHelper.PROGRAM_DATETIME, date_utc);

        contentValues.put (Database_AllgemeinHelper.PROGRAM_PROGRAM_ID, program.getId ());
        contentValues.put (Database_AllgemeinHelper.PROGRAM_TYP, program.getTyp ().id ());
        contentValues.put (Database_AllgemeinHelper.PROGRAM_NAME, program.getName ());
        contentValues.put (Database_AllgemeinHelper.PROGRAM_LEVELARRAY, Arrays.toString (program.getProgramDataLevel ()));
        contentValues.put (Database_AllgemeinHelper.PROGRAM_INCLINEARRAY, Arrays.toString (program.getProgramDataIncline ()));

        String selection = Database_AllgemeinHelper.PROGRAM_UID + "=?";

        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(uid));

        long id = this.db.update(Database_AllgemeinHelper.TABLE_NAME_PROGRAM, contentValues, selection, selectionArgs);

        MyLog.debug("Update data in DB: " + id);

        updateMeta(true);

        databaseAllgemeinHelper.close();

        return id;
    }

    /**
     * Deletes the program row with the given _uid and returns the number of rows removed.
     */
    public long deleteRow_Program (long uid) {

        this.db = databaseAllgemeinHelper.open(); // open the database

        String selection = Database_AllgemeinHelper.PROGRAM_UID + "=?";

        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(uid));

        // return the number of rows affected
        int rows = this.db.delete (Database_AllgemeinHelper.TABLE_NAME_PROGRAM, selection, selectionArgs);

        updateMeta(true);

        databaseAllgemeinHelper.close();

        return rows;
    }

    /**
     * Loads one program by _uid. When no row matches, the result is an empty Program object rather
     * than null, so callers cannot use null to detect a missing row.
     */
    public Program getUIDData_Program (long uid) {

        this.db = databaseAllgemeinHelper.open ();

        String sql = "SELECT *" + " FROM " + Database_AllgemeinHelper.TABLE_NAME_PROGRAM + " WHERE " + Database_AllgemeinHelper.PROGRAM_UID + " = " + uid;

        MyLog.debug("getUIDData_Program SQL: " + sql);

        Cursor cursor =  this.db.rawQuery (sql, null);

        Program program = null;

        if (cursor != null) {

            // The object is created before moveToFirst, which is why a missing row still yields a
            // non-null Program.
            program = new Program ();

            if (cursor.moveToFirst()) {

                int value = cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.PROGRAM_PROGRAM_ID));
                program.setId(value);

                value = cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.PROGRAM_TYP));
                program.setTyp(ProgrammTyp.fromId(value));

                String text = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.PROGRAM_NAME));
                program.setName(text);

                text = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.PROGRAM_LEVELARRAY));
                // Parses the "[1, 2, 3]" text written at insert time back into an int array via
                // Utils.stringToIntArray.
                program.setProgramDataLevel(Utils.stringToIntArray(text));

                text = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.PROGRAM_INCLINEARRAY));
                program.setProgramDataIncline(Utils.stringToIntArray(text));
            }

            cursor.close();
        }

        databaseAllgemeinHelper.close();

        return program;
    }

    /**
     * Returns an open cursor over all programs, newest datetime first; the defaults share one
     * timestamp and so tie. The caller closes the cursor.
     */
    public Cursor getAllData_Program () {

        this.db = databaseAllgemeinHelper.open ();

        String sql = "SELECT *" + " FROM " + Database_AllgemeinHelper.TABLE_NAME_PROGRAM + " ORDER BY " + Database_AllgemeinHelper.PROGRAM_DATETIME + " DESC";

        MyLog.debug("getAllData_Program SQL: " + sql);

        return this.db.rawQuery(sql, null);
    }

    /**
     * filter is placed unquoted inside IN (...), so it must be a comma-separated list of type ids:
     * "1,2" gives WHERE program_typ IN (1,2), sorted by program number ascending. The caller
     * closes the returned cursor.
     */
    public Cursor getFilteredData_Program (String filter) {

        this.db = databaseAllgemeinHelper.open ();

        String sql = "SELECT *" +
                " FROM " + Database_AllgemeinHelper.TABLE_NAME_PROGRAM +
                " WHERE " + Database_AllgemeinHelper.PROGRAM_TYP  + " IN (" + filter + ")" +
                " ORDER BY " + Database_AllgemeinHelper.PROGRAM_PROGRAM_ID + " ASC";
        MyLog.debug("getFilteredData_Program SQL: " + sql);

        return this.db.rawQuery (sql, null);
    }

    /**
     * Returns the largest program _uid, or -1 when the table is empty.
     */
    public long getLast_UID_Program () {

        this.db = databaseAllgemeinHelper.open ();

        long last_uid = -1;
        String sql = "SELECT " + Database_AllgemeinHelper.PROGRAM_UID +
                " FROM " + Database_AllgemeinHelper.TABLE_NAME_PROGRAM +
                " ORDER BY " + Database_AllgemeinHelper.PROGRAM_UID + " DESC" +
                " LIMIT " + 1;
        MyLog.debug("getLast_UID_Program SQL: " + sql);
        Cursor cursor =  this.db.rawQuery (sql, null);

        if (cursor.moveToFirst()) {

            last_uid = cursor.getLong(0);

            cursor.close();

            databaseAllgemeinHelper.close();

            return last_uid;
        }

        cursor.close();

        databaseAllgemeinHelper.close();

        return -1;
    }

    /**
     * Returns the largest program number, or -1 when the table is empty; with only the defaults
     * present that is 51.
     */
    public int getLast_Program_ID () {

        this.db = databaseAllgemeinHelper.open ();

        int last_program_id = -1;
        String sql = "SELECT " + Database_AllgemeinHelper.PROGRAM_PROGRAM_ID +
                " FROM " + Database_AllgemeinHelper.TABLE_NAME_PROGRAM +
                " ORDER BY " + Database_AllgemeinHelper.PROGRAM_PROGRAM_ID + " DESC" +
                " LIMIT " + 1;
        MyLog.debug("getLast_Program_ID SQL: " + sql);
        Cursor cursor =  this.db.rawQuery (sql, null);

        if (cursor.moveToFirst()) {

            last_program_id = cursor.getInt(0);

            cursor.close();

            databaseAllgemeinHelper.close();

            return last_program_id;
        }

        cursor.close();

        databaseAllgemeinHelper.close();

        return -1;
    }

    // -----------------------------------------------------------------------------------------------

    public long insertDataHomeTrainer(int id, int typ, String bluetooth_name, String bluetooth_address, int bluetooth_bondedstate, int bluetooth_type,  boolean simulation, int minLevel, int maxLevel, int minIncline, int maxIncline, boolean override_distance, int override_distance_meters, int override_dynamic_distance, int override_lap_distance, boolean calc_spm_rpm) {

        // Overload that inserts with an empty name and forwards every other argument unchanged.
        return insertDataHomeTrainer ("", id, typ,  bluetooth_name,  bluetooth_address,  bluetooth_bondedstate,  bluetooth_type,   simulation,  minLevel,  maxLevel,  minIncline,  maxIncline,  override_distance,  override_distance_meters,  override_dynamic_distance,  override_lap_distance,  calc_spm_rpm);
    }

    /**
     * Inserts a trainer row from explicit values and returns the new _uid or -1. It does not open
     * the database itself, so this.db must already hold an open handle when it is called;
     * updateMeta at the end opens and closes the helper.
     */
    public long insertDataHomeTrainer(String bezeichnung, int id, int typ, String bluetooth_name, String bluetooth_address, int bluetooth_bondedstate, int bluetooth_type,  boolean simulation, int minLevel, int maxLevel, int minIncline, int maxIncline, boolean override_distance, int override_distance_meters, int override_dynamic_distance, int override_lap_distance, boolean calc_spm_rpm) {

        ContentValues contentValues = new ContentValues();

        long date_utc = LocalDateTime.now ().toDate ().getTime ();

        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_DATETIME, date_utc);

        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_ID, id);

        // The name column exists only from version 22, so it is written only when getDbVersion
        // reports 22 or more.
        if (databaseAllgemeinHelper.getDbVersion() >= 22) {

            contentValues.put(Database_AllgemeinHelper.HOMETRAINER_BEZEICHNUNG, bezeichnung);
        }

        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_TYP, typ);

        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_NAME, bluetooth_name);
        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_ADDRESS, bluetooth_address);
        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_BONDEDSTATE, bluetooth_bondedstate);
        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_TYPE, bluetooth_type);

        // Booleans are stored as 1 or 0 and read back by comparing with 1.
        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_SIMULTAION, simulation ? 1 : 0);

        // Level and incline bounds are written only from version 3, the step that adds the minimum
        // columns.
        if (databaseAllgemeinHelper.getDbVersion() >= 3) {

            contentValues.put(Database_AllgemeinHelper.HOMETRAINER_MIN_LEVEL, minLevel);
            contentValues.put(Database_AllgemeinHelper.HOMETRAINER_MAX_LEVEL, maxLevel);
            contentValues.put(Database_AllgemeinHelper.HOMETRAINER_MIN_INCLINE, minIncline);
            contentValues.put(Database_AllgemeinHelper.HOMETRAINER_MAX_INCLINE, maxIncline);
        }

        //Version 16
        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_DIAMETER, 0);

        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DISTANCE_AKTIV, override_distance ? 1 : 0);
        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DISTANCE, override_distance_meters);
        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DYNAMIC_DISTANCE, override_dynamic_distance);
        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DISTANCE, override_distance_meters);

        // The override-diameter pair is written as 0 only from version 14, once step 14 has added
        // those columns.
        if (databaseAllgemeinHelper.getDbVersion() >= 14) {

            //Version 14
            contentValues.put(Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DIAMETER_AKTIV, 0);
            contentValues.put(Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DIAMETER, 0);
        }

        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_LAP_DISTANCE, override_lap_distance);
        contentValues.put(Database_AllgemeinHelper.HOMETRAINER_CALC_SPM_RPM, calc_spm_rpm ? 1 : 0);

        // return the row ID of the inserted row on success
        long result = this.db.insert(Database_AllgemeinHelper.TABLE_NAME_HOMETRAINER, null, contentValues);
        MyLog.debug("Daten in DB geschrieben: " + result);

        // updateMeta sets the change flag and closes the helper afterwards.
        updateMeta(true);

        return result;
    }

    /**
     * Rewrites bluetooth data, bounds, diameter, overrides, lap distance and flags of the trainer
     * with the given _uid; catalogue id, type and name stay as they are. Returns the rows changed,
     * or 0 without touching the database when homeTrainer is null.
     */
    public long updateDataHomeTrainer (long uid, HomeTrainer homeTrainer) {

        if (homeTrainer == null) {

            MyLog.error("homeTrainer == null");

            return 0;
        }

        BluetoothInfo bluetoothInfo = homeTrainer.getBluetoothInfo ();

        this.db = databaseAllgemeinHelper.open ();

        ContentValues contentValues = new ContentValues ();

        // Without BluetoothInfo the bluetooth columns are reset to empty strings and zeros; the
        // simulation flag is written as 0 in both branches.
        if (bluetoothInfo != null) {

            contentValues.put (Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_NAME, bluetoothInfo.getDeviceName ());
            contentValues.put (Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_ADDRESS, bluetoothInfo.getDeviceAddress ());
            contentValues.put (Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_BONDEDSTATE, bluetoothInfo.getDeviceBondState ());
            contentValues.put (Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_TYPE, bluetoothInfo.getDeviceType ());
            contentValues.put(Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_SIMULTAION, 0);

        } else {

            contentValues.put (Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_NAME, "");
            contentValues.put (Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_ADDRESS, "");
            contentValues.put (Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_BONDEDSTATE, 0);
            contentValues.put (Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_TYPE, 0);
            contentValues.put(Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_SIMULTAION, 0);
        }

        contentValues.put (Database_AllgemeinHelper.HOMETRAINER_MIN_LEVEL, homeTrainer.getMinLevel ());
        contentValues.put (Database_AllgemeinHelper.HOMETRAINER_MAX_LEVEL, homeTrainer.getMaxLevel ());
        contentValues.put (Database_AllgemeinHelper.HOMETRAINER_MIN_INCLINE, homeTrainer.getMinIncline ());
        contentValues.put (Database_AllgemeinHelper.HOMETRAINER_MAX_INCLINE, homeTrainer.getMaxIncline ());

        contentValues.put (Database_AllgemeinHelper.HOMETRAINER_DIAMETER, homeTrainer.getDiameterInMM());

        // Booleans become 1 or 0, matching the == 1 checks in getUIDData_HomeTrainer.
        contentValues.put (Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DISTANCE_AKTIV, homeTrainer.isOverride_Distance_Aktiv () ? 1 : 0);
        contentValues.put (Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DISTANCE, homeTrainer.getOverride_Distance ());
        contentValues.put (Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DYNAMIC_DISTANCE, homeTrainer.getOverride_Dynamic_Distance());
        contentValues.put (Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DIAMETER, homeTrainer.getOverride_DiameterInMM ());
        contentValues.put (Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DIAMETER_AKTIV, homeTrainer.isOverride_Diameter_Aktiv () ? 1 : 0);

        contentValues.put (Database_AllgemeinHelper.HOMETRAINER_LAP_DISTANCE, homeTrainer.getLap_Distance ());
        contentValues.put (Database_AllgemeinHelper.HOMETRAINER_CALC_SPM_RPM, homeTrainer.isCalc_SPM_RPM () ? 1 : 0);

        String whereclause = Database_AllgemeinHelper.HOMETRAINER_UID + "=?";
        String[] whereargs = Utils.convertStringToArray (String.valueOf (uid));
        long result = this.db.update(Database_AllgemeinHelper.TABLE_NAME_HOMETRAINER, contentValues, whereclause, whereargs);

        MyLog.debug("Update data HomeTrainer DB: " + result);

        updateMeta(true);

        databaseAllgemeinHelper.close();

        return result;
    }

    /**
     * Returns an open cursor over all trainers, sorted by bluetooth name descending, so rows with
     * a stored device name come before rows whose name is the empty string. The caller closes the
     * cursor.
     */
    public Cursor getAllData_HomeTrainer()  {

        this.db = databaseAllgemeinHelper.open ();

        String sql = "SELECT * " +
                "FROM (" +
                "SELECT * FROM " + Database_AllgemeinHelper.TABLE_NAME_HOMETRAINER + " " +
                "ORDER BY " + Database_AllgemeinHelper.HOMETRAINER_ID + " ASC" + ") " +
                "ORDER BY " + Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_NAME + " DESC";

        MyLog.debug("getAllData_HomeTrainer SQL: " + sql);

        return this.db.rawQuery(sql, null);
    }

    /**
     * Same ordering as getAllData_HomeTrainer, restricted to the type ids in filter, which is
     * inserted unquoted into IN (...): "3,4" keeps trainers of types 3 and 4.
     */
    public Cursor getFilteredData_HomeTrainer (String filter) {

        this.db = databaseAllgemeinHelper.open ();

        String sql = "SELECT * " +
                "FROM (" +
                "SELECT * FROM " + Database_AllgemeinHelper.TABLE_NAME_HOMETRAINER + " " +
                "WHERE " + Database_AllgemeinHelper.HOMETRAINER_TYP  + " IN (" + filter + ") " +
                "ORDER BY " + Database_AllgemeinHelper.HOMETRAINER_ID + " ASC" + ") " +
                "ORDER BY " + Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_NAME + " DESC";
        MyLog.debug("getAllData_HomeTrainer SQL: " + sql);

        return this.db.rawQuery(sql, null);
    }

    /**
     * Returns an open cursor over trainer rows whose catalogue id, not _uid, equals id; the caller
     * closes it.
     */
    public Cursor getData_HomeTrainer_ID (int id)  {

        this.db = databaseAllgemeinHelper.open ();

        String sql = "SELECT * FROM " + Database_AllgemeinHelper.TABLE_NAME_HOMETRAINER + " WHERE " + Database_AllgemeinHelper.HOMETRAINER_ID + " = " + id;

        MyLog.debug("getAllData_HomeTrainer SQL: " + sql);

        return this.db.rawQuery(sql, null);
    }

    /**
     * Loads one trainer by _uid into a HomeTrainer, or returns null when no row matches. It opens
     * and closes the helper itself.
     */
    public HomeTrainer getUIDData_HomeTrainer(long uid) {

        this.db = databaseAllgemeinHelper.open ();

        String sql = "SELECT *" + " FROM " + Database_AllgemeinHelper.TABLE_NAME_HOMETRAINER + " WHERE " + Database_AllgemeinHelper.HOMETRAINER_UID + " = " + uid;

        MyLog.debug("getUIDData_HomeTrainer SQL: " + sql);

        Cursor cursor =  this.db.rawQuery (sql, null);

        HomeTrainer homeTrainer = null;

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                homeTrainer = new HomeTrainer ();

                int read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_UID));
                homeTrainer.setUid(read);

                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_ID));
                homeTrainer.setId(read);

                String info = cursor.getString (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_BEZEICHNUNG));
                // The stored name may be NULL, since the default seeding never writes it;
                // getUIDData_User replaces it for ids below 1000.
                homeTrainer.setName(info);

                HomeTrainerTyp typ = HomeTrainerTyp.fromId(cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_TYP)));
                homeTrainer.setType(typ);

                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_MIN_LEVEL));
                homeTrainer.setMinLevel(read);

                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_MAX_LEVEL));
                homeTrainer.setMaxLevel(read);

                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_MIN_INCLINE));
                homeTrainer.setMinIncline(read);

                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_MAX_INCLINE));
                homeTrainer.setMaxIncline(read);

                //Version 16
                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_DIAMETER));
                homeTrainer.setDiameterInMM(read);

                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DISTANCE_AKTIV));
                // Flags are stored as 1 or 0, so only a stored 1 reads as true here and for the
                // other flags below.
                homeTrainer.setOverride_Distance_Aktiv(read == 1);

                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DISTANCE));
                homeTrainer.setOverride_Distance(read);

                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DYNAMIC_DISTANCE));
                homeTrainer.setOverride_Dynamic_Distance (read);

                //Version 14
                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DIAMETER_AKTIV));
                homeTrainer.setOverride_Diameter_Aktiv(read == 1);
                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_OVERRIDE_DIAMETER));
                homeTrainer.setOverride_DiameterInMM(read);

                //GET HOMETRAINER_LAP_DISTANCE, HOMETRAINER_CALC_SPM_RPM
                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_LAP_DISTANCE));
                homeTrainer.setLap_Distance (read);

                read = cursor.getInt (cursor.getColumnIndex (Database_AllgemeinHelper.HOMETRAINER_CALC_SPM_RPM));
                homeTrainer.setCalc_SPM_RPM (read == 1);

                String bluetooth_name = cursor.getString (cursor.getColumnIndex(Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_NAME));
                String bluetooth_address = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_ADDRESS));
                int bluetooth_bondedState = cursor.getInt (cursor.getColumnIndex(Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_BONDEDSTATE));
                int bluetooth_type = cursor.getInt (cursor.getColumnIndex(Database_AllgemeinHelper.HOMETRAINER_BLUETOOTH_TYPE));

                // A BluetoothInfo is attached whenever a row is found, even when name and address
                // are empty strings, so callers test its fields rather than null.
                BluetoothInfo bluetoothInfo = new BluetoothInfo (bluetooth_name, bluetooth_address, bluetooth_bondedState, bluetooth_type,null);

                homeTrainer.setBluetoothInfo(bluetoothInfo);
            }

            cursor.close();
        }

        databaseAllgemeinHelper.close ();

        return homeTrainer;
    }

    /**
     * Returns the largest catalogue id among trainers, or -1 when the table is empty; with only
     * the defaults present that is 47.
     */
    public int getLast_ID_Hometrainer () {

        this.db = databaseAllgemeinHelper.open ();

        int last_hometrainer_id = -1;

        String sql = "SELECT " + Database_AllgemeinHelper.HOMETRAINER_ID +
                " FROM " + Database_AllgemeinHelper.TABLE_NAME_HOMETRAINER +
                " ORDER BY " + Database_AllgemeinHelper.HOMETRAINER_ID + " DESC" +
                " LIMIT " + 1;

        MyLog.debug("getLast_ID_Hometrainer SQL: " + sql);

        Cursor cursor =  this.db.rawQuery (sql, null);

        if (cursor.moveToFirst()) {

            last_hometrainer_id = cursor.getInt(0);

            cursor.close();

            databaseAllgemeinHelper.close();

            return last_hometrainer_id;
        }

        cursor.close();

        databaseAllgemeinHelper.close();

        return -1;
    }

    /**
     * Despite the parameter name, the match is on the catalogue id column, so every row with that
     * id is deleted; returns the number removed.
     */
    public long delete_HomeTrainer (long uid) {

        this.db = databaseAllgemeinHelper.open(); // open the database

        String selection = Database_AllgemeinHelper.HOMETRAINER_ID + "=?";

        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(uid));

        // return the number of rows affected
        int rows = this.db.delete (Database_AllgemeinHelper.TABLE_NAME_HOMETRAINER, selection, selectionArgs);

        updateMeta(true);

        databaseAllgemeinHelper.close();

        return rows;
    }

    // -----------------------------------------------------------------------------------------------

    public long insertData_Track(TrackParameter trackParameter) {

        // Inserts a track with the current time as import time and returns the new _uid or -1.
        this.db = databaseAllgemeinHelper.open ();

        ContentValues contentValues = new ContentValues();

        long date_utc = LocalDateTime.now ().toDate ().getTime ();

        contentValues.put(Database_AllgemeinHelper.TRACK_IMPORT_DATETIME_UTC, date_utc);

        contentValues.put(Database_AllgemeinHelper.TRACK_INTERN, trackParameter.isIntern() ? 1 : 0);
        contentValues.put(Database_AllgemeinHelper.TRACK_FILENAME, trackParameter.getFileName());
        contentValues.put(Database_AllgemeinHelper.TRACK_NAME, trackParameter.getName());
        contentValues.put(Database_AllgemeinHelper.TRACK_NOTICE, trackParameter.getNotice());

        contentValues.put(Database_AllgemeinHelper.TRACK_DISTANCE, trackParameter.getDistance());

        contentValues.put(Database_AllgemeinHelper.TRACK_MIN_ELEVATION, trackParameter.getMinElevation());
        contentValues.put(Database_AllgemeinHelper.TRACK_BASE_ELEVATION, trackParameter.getBaseElevation());
        contentValues.put(Database_AllgemeinHelper.TRACK_MAX_ELEVATION, trackParameter.getMaxElevation());

        contentValues.put(Database_AllgemeinHelper.TRACK_POSITIV_INCLINE, trackParameter.getPositivIncline());
        contentValues.put(Database_AllgemeinHelper.TRACK_NEGATIV_INCLINE, trackParameter.getNegativIncline());

        // return the row ID of the inserted row on success

        long result = this.db.insert(Database_AllgemeinHelper.TABLE_NAME_TRACK, null, contentValues);
        MyLog.debug("Daten in DB geschrieben: " + result);

        updateMeta(true);

        databaseAllgemeinHelper.close();

        return result;
    }

    /**
     * Rewrites every track column of the row with the given _uid, including a fresh import time,
     * and returns the rows changed; any exception during the update yields -1.
     */
    public long updateData_Track(long uid, TrackParameter trackParameter) {

        long result = -1;

        this.db = databaseAllgemeinHelper.open ();

        ContentValues contentValues = new ContentValues ();

        long date_utc = LocalDateTime.now ().toDate ().getTime ();

        contentValues.put (Database_AllgemeinHelper.TRACK_IMPORT_DATETIME_UTC, date_utc);

        contentValues.put (Database_AllgemeinHelper.TRACK_INTERN, trackParameter.isIntern() ? 1 : 0);
        contentValues.put (Database_AllgemeinHelper.TRACK_FILENAME, trackParameter.getFileName());
        contentValues.put (Database_AllgemeinHelper.TRACK_NAME, trackParameter.getName());
        contentValues.put (Database_AllgemeinHelper.TRACK_NOTICE, trackParameter.getNotice());

        contentValues.put(Database_AllgemeinHelper.TRACK_DISTANCE, trackParameter.getDistance());

        contentValues.put(Database_AllgemeinHelper.TRACK_MIN_ELEVATION, trackParameter.getMinElevation());
        contentValues.put(Database_AllgemeinHelper.TRACK_BASE_ELEVATION, trackParameter.getBaseElevation());
        contentValues.put(Database_AllgemeinHelper.TRACK_MAX_ELEVATION, trackParameter.getMaxElevation());

        contentValues.put(Database_AllgemeinHelper.TRACK_POSITIV_INCLINE, trackParameter.getPositivIncline());
        contentValues.put(Database_AllgemeinHelper.TRACK_NEGATIV_INCLINE, trackParameter.getNegativIncline());

        try {

            String selection = Database_AllgemeinHelper.TRACK_UID + "=?";

            String[] selectionArgs = Utils.convertStringToArray(String.valueOf(uid));

            result = this.db.update(Database_AllgemeinHelper.TABLE_NAME_TRACK, contentValues, selection, selectionArgs);

            MyLog.debug("Daten in DB geschrieben: " + result);

            // updateMeta runs only after the update returned, so an exception leaves the change
            // flag as it was.
            updateMeta(true);

        } catch (Exception e) {

            result = -1;
        }

        databaseAllgemeinHelper.close();

        return result;
    }

    /**
     * Returns an open cursor over all tracks, most recent import first; the caller closes it.
     */
    public Cursor getAllData_Track() {

        this.db = databaseAllgemeinHelper.open ();

        String sql = "SELECT * FROM " + Database_AllgemeinHelper.TABLE_NAME_TRACK + " ORDER BY " + Database_AllgemeinHelper.TRACK_IMPORT_DATETIME_UTC + " DESC";

        MyLog.debug("getAllData_Track SQL: " + sql);

        return this.db.rawQuery(sql, null);
    }

    /**
     * Loads one track by _uid. As with programs, a missing row yields an empty TrackParameter
     * whose uid is not set, not null.
     */
    public TrackParameter getUIDData_Track (long uid) {

        this.db = databaseAllgemeinHelper.open ();

        String sql = "SELECT *" + " FROM " + Database_AllgemeinHelper.TABLE_NAME_TRACK + " WHERE " + Database_AllgemeinHelper.TRACK_UID + " = " + uid;

        MyLog.debug("getUIDData_Track SQL: " + sql);

        Cursor cursor =  this.db.rawQuery (sql, null);

        TrackParameter trackParameter = null;

        if (cursor != null) {

            trackParameter = new TrackParameter ();

            if (cursor.moveToFirst()) {

                // The uid comes from the argument rather than the cursor; it is the value the row
                // was selected by.
                trackParameter.setUid(uid);

                long date_utc = cursor.getLong(cursor.getColumnIndex(Database_AllgemeinHelper.TRACK_IMPORT_DATETIME_UTC));
                trackParameter.setImportDateTimeUTC(date_utc);

                trackParameter.setIntern(cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.TRACK_INTERN)) == 1);

                String text = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.TRACK_FILENAME));
                trackParameter.setFileName(text);

                text = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.TRACK_NAME));
                trackParameter.setName(text);

                text = cursor.getString(cursor.getColumnIndex(Database_AllgemeinHelper.TRACK_NOTICE));
                trackParameter.setNotice(text);

                int value = cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.TRACK_DISTANCE));
                trackParameter.setDistance(value);

                value = cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.TRACK_MIN_ELEVATION));
                trackParameter.setMinElevation(value);

                value = cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.TRACK_BASE_ELEVATION));
                trackParameter.setBaseElevation(value);

                value = cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.TRACK_MAX_ELEVATION));
                trackParameter.setMaxElevation(value);

                value = cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.TRACK_POSITIV_INCLINE));
                trackParameter.setPositivIncline(value);

                value = cursor.getInt(cursor.getColumnIndex(Database_AllgemeinHelper.TRACK_NEGATIV_INCLINE));
                trackParameter.setNegativIncline(value);
            }

            cursor.close();
        }

        databaseAllgemeinHelper.close();

        return trackParameter;
    }

    /**
     * Deletes the track with the given _uid and returns the number of rows removed.
     */
    public long delete_Track (long uid) {

        this.db = databaseAllgemeinHelper.open(); // open the database

        String selection = Database_AllgemeinHelper.TRACK_UID + "=?";

        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(uid));

        // return the number of rows affected
        int rows = this.db.delete (Database_AllgemeinHelper.TABLE_NAME_TRACK, selection, selectionArgs);

        updateMeta(true);

        databaseAllgemeinHelper.close();

        return rows;
    }

    /**
     * Opens the app's own database file read-only, outside the helper, and returns its meta
     * timestamp as a local date-time; returns null if the package info, the file, the query or the
     * meta row is unavailable.
     */
    public static LocalDateTime getLastDatabaseEntry (Context context) {

        PackageInfo packageInfo = new PackageInfo();

        try {

            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_META_DATA;
            // Only packageName is used from the result, to build the file path.
            packageInfo = packageManager.getPackageInfo(packageName, flags);

        } catch (PackageManager.NameNotFoundException e) {

            MyLog.error(e.getMessage());

            return null;
        }

        File data = Environment.getDataDirectory();
        // The path is the data directory followed by /data/<package>/databases/<DATABASE_NAME>,
        // where Android keeps an app's databases.
        File dbfile = new File(data + "/data/" + packageInfo.packageName + "/databases/" + Database_AllgemeinHelper.DATABASE_NAME);

        SQLiteDatabase sqLiteDatabase;

        try {

            // Opening the file directly with OPEN_READONLY leaves it unchanged and does not go
            // through the shared helper.
            sqLiteDatabase = SQLiteDatabase.openDatabase(dbfile.getPath (), null, SQLiteDatabase.OPEN_READONLY);

        } catch (Exception e) {

            MyLog.info("Database nicht zum \u00f6ffnen");

            return null;
        }

        Cursor cursor = null;

        try {

            // ORDER BY ... DESC LIMIT 1 picks the newest timestamp, which is the single meta row
            // in a file created by onCreate.
            String sql = "SELECT " + Database_AllgemeinHelper.META_LAST_MODIFY_UTC +
                    " FROM " +  Database_AllgemeinHelper.TABLE_NAME_META +
                    " ORDER BY " + Database_AllgemeinHelper.META_LAST_MODIFY_UTC + " DESC LIMIT " + 1;

            cursor = sqLiteDatabase.rawQuery(sql, null);

        } catch (Exception e) {

            e.printStackTrace();

            MyLog.info("Datenbank nicht lesbar");

            sqLiteDatabase.close();

            return null;
        }

        LocalDateTime dt_lastMeta = null;

        if (cursor.moveToFirst()) {

            try {

                Date date = new Date ();
                date.setTime (cursor.getLong (cursor.getColumnIndex (Database_AllgemeinHelper.META_LAST_MODIFY_UTC)));
                // The epoch milliseconds become local fields in the default zone; a read failure
                // is logged and the result stays null.
                dt_lastMeta = LocalDateTime.fromDateFields (date);

            } catch (Exception e) {

                MyLog.error(e.getMessage());
            }

        } else {

            // An empty meta table yields null.
            MyLog.info("DB leer");

            sqLiteDatabase.close();

            return null;
        }

        cursor.close();

        sqLiteDatabase.close();

        return dt_lastMeta;
    }

    /**
     * Reads the meta timestamp from a database file named filename in the MyHomeFIT folder of
     * external storage, read-only; returns null when no storage is present, the file cannot be
     * opened or queried, or it has no meta row.
     */
    public static LocalDateTime getLastExternalDatabaseAllgemeinEntry(String filename) {

        // Database_External.SdIsPresent gates access, so without external storage nothing is
        // opened.
        if (Database_External.SdIsPresent() == false) {

            return null;
        }

        LocalDateTime dt_lastModifyData_extern = null;

        File myFile = new File(Environment.getExternalStorageDirectory(), "MyHomeFIT");

        File extern_backup_databasefile = new File(myFile, filename);

        SQLiteDatabase sqLiteDatabase;

        try {

            // A missing or unreadable file makes openDatabase throw, which is logged at debug
            // level before null is returned.
            sqLiteDatabase = SQLiteDatabase.openDatabase(extern_backup_databasefile.getPath (), null, SQLiteDatabase.OPEN_READONLY);

        } catch (Exception e) {

            String msg = e.getMessage ();

            MyLog.debug(msg);

            return null;
        }

        Cursor cursor = null;

        try {

            String sql = "SELECT " + Database_AllgemeinHelper.META_LAST_MODIFY_UTC +
                    " FROM " +  Database_AllgemeinHelper.TABLE_NAME_META +
                    " ORDER BY " + Database_AllgemeinHelper.META_LAST_MODIFY_UTC + " DESC LIMIT " + 1;

            // Same query as getLastDatabaseEntry, so both timestamps come from the same column and
            // are directly comparable.
            cursor = sqLiteDatabase.rawQuery(sql, null);

        } catch (Exception e) {

            e.printStackTrace();

            sqLiteDatabase.close();

            return null;
        }

        if (cursor.moveToFirst()) {

            try {

                Date date = new Date ();
                date.setTime (cursor.getLong (cursor.getColumnIndex (Database_AllgemeinHelper.META_LAST_MODIFY_UTC)));
                // Converted the same way as in getLastDatabaseEntry, through the default zone.
                dt_lastModifyData_extern = LocalDateTime.fromDateFields (date);

            } catch (Exception e) {

                MyLog.error(e.getMessage());
            }

        } else {

            // A file with no meta row yields null.
            MyLog.info("DB does not Exist");

            cursor.close();

            sqLiteDatabase.close();

            return null;
        }

        cursor.close();

        sqLiteDatabase.close();

        return dt_lastModifyData_extern;
    }
}
