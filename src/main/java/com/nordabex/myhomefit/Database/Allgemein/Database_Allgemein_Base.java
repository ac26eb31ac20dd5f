/*
 * Keeps one SQLite database holding users, equipment, programs, tracks, folders and favorites,
 * plus a one-row timestamp table and a one-row JSON copy of the app's default preferences. Most
 * instance methods get the nested helper's shared instance, open the database, update one fixed
 * row or run one query, and close it again, so callers never hold a connection themselves.
 * updateShared saves filtered preferences and then calls updateMeta, which stamps the current time
 * and may raise a static flag; the static backupDatabase reads that flag to decide whether an
 * export is due and clears it on success. The nested helper holds the table and column names,
 * creates the schema for new installs and migrates older databases block by block in onUpgrade.
 */
package com.nordabex.myhomefit.Database.Allgemein;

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

import com.nordabex.myhomefit.Database.DatabaseSQLiteManager;
import com.nordabex.myhomefit.Database.Database_External;
import com.nordabex.myhomefit.Fields.HometrainerType;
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

/**
 * Every instance ends up with the same helper object, because getInstance hands out one shared
 * helper whatever context is passed, so closing the database from one instance closes it for all
 * of them. The protected context is the one given to the constructor and is used to reach the
 * default preferences; the static methods take a context parameter instead.
 */
public class Database_Allgemein_Base
{
    /**
     * The shared helper from getInstance; it is set once in the constructor and is the object
     * every method here opens and closes the database through.
     */
    Database_AllgemeinHelper databaseAllgemeinHelper;
    /**
     * Handle from the most recent open call. Each method that uses it assigns it from a fresh open
     * first and closes before returning, so its value between calls is only whatever the last
     * method left behind and is never reused without reopening.
     */
    SQLiteDatabase db;
	protected final Context context;
    /**
     * Static, so a single flag is shared by all instances and by the static backupDatabase.
     * updateMeta can only raise it, setHaveNewData sets it either way, and a successful export is
     * the only place here that clears it.
     */
    private static boolean haveNewData;

	/**
	 * The helper lookup comes first and keeps the application context inside the singleton, while
	 * this instance keeps the exact context it was given for reading the default preferences.
	 */
	public Database_Allgemein_Base(Context context)
	{
        databaseAllgemeinHelper = Database_AllgemeinHelper.getInstance(context);
		this.context = context;
	}

    /**
     * Closes through the helper rather than through the db field, so it also works before any
     * method has opened the database; every exception is caught and logged, so a failed close
     * never propagates to the caller.
     */
    public void closeDatabase()
    {
        try
        {
            if (databaseAllgemeinHelper != null)
            {
                databaseAllgemeinHelper.close();
            }
        }
        catch (Exception e)
        {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Repeats close for as long as the helper still reports itself open, and the body runs at
     * least once even when nothing is open. Unlike closeDatabase it does not test the helper for
     * null; a null helper ends in the catch block and is only logged.
     */
    public void closeAllOpenDatabase()
    {
        try
        {
            do
            {
                databaseAllgemeinHelper.close();
            }
            while (databaseAllgemeinHelper.isOpen());
        }
        catch (Exception e)
        {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Exports when forced or when haveNewData is set; otherwise it writes nothing and returns
     * true. A failed export returns false, whether forced or not. The final !haveNewData is true
     * after a successful export.
     */
    public static boolean backupDatabase(Context context, boolean forceBackup)
    {
        // Both operands are plain boolean values without side effects, so the non-short-circuit |
        // picks the same branch as || would. Example: forceBackup false and haveNewData false lead
        // straight to the else branch.
        if (forceBackup | haveNewData)
        {
            // Hands the database name and the backup file name to exportDb; only its boolean
            // result decides which branch runs here.
            if(Database_External.exportDb(context,Database_AllgemeinHelper.DATABASE_NAME,"myHomeFIT_Allgemein_backup.db"))
            {
                MyLog.info("Database -> Backup erfolgreich erstellet");
                // Clearing the flag here is what makes the method's last line return true; a later
                // updateMeta with import data raises it again.
                haveNewData = false;
            }
            else
            {
                // On failure the user sees a short toast and the flag keeps its value, so the next
                // unforced call retries only if haveNewData was already set before this call.
                Toast.makeText(context, R.string.database_toast_error_write_db, Toast.LENGTH_SHORT).show();
                MyLog.warn("Database -> Backup nicht erstellet");
                return false;
            }
        }
        else
        {
            // Neither forced nor flagged: nothing is exported and the call still counts as success
            // for the caller.
            MyLog.info("Database -> kein Backup noetig");
            return true;
        }

        return !haveNewData;
    }

    /**
     * Reads the static field, so every instance returns the same answer.
     */
    public boolean isHaveNewData()
    {
        return haveNewData;
    }

    /**
     * Writes the static field through the class name because the parameter has the same name;
     * passing false suppresses the next unforced backup even if data changed.
     */
    public void setHaveNewData(boolean haveNewData)
    {
        Database_Allgemein_Base.haveNewData = haveNewData;
    }

    /**
     * Stamps the single meta row with the current time and resets its data column, then decides
     * the backup flag. update never inserts: the row with meta_uid 1 must already exist, as
     * onCreate creates it, otherwise no row changes and no error is raised.
     */
    public void updateMeta(boolean isImportData)
    {
        db = databaseAllgemeinHelper.open();

        ContentValues updateValues = new ContentValues();
        // The zone only shapes field values; toDate().getTime() is epoch milliseconds, the same
        // number whatever zone the DateTime carries, so the stored value does not depend on the
        // device zone.
        DateTime dt = DateTime.now(DateTimeZone.UTC);
        Date d = dt.toDate();
        updateValues.put(Database_AllgemeinHelper.META_LAST_MODIFY_UTC, d.getTime());
        // meta_data is overwritten with an empty string on every stamp, so nothing kept in that
        // column survives the next call.
        updateValues.put(Database_AllgemeinHelper.META_DATA, "");

        // Matches the row whose meta_uid equals the bound argument built from the string "1";
        // rowNumber is the count of changed rows, 1 with the default row and 0 if that row is
        // missing, and it is not checked.
        int rowNumber = db.update(
                Database_AllgemeinHelper.TABLE_NAME_META,
                updateValues,
                Database_AllgemeinHelper.META_UID + " =? ",
                Utils.convertStringToArray(String.valueOf(1)));

        // The flag is sticky until a backup clears it. Traced: false with isImportData true
        // becomes true; false with false stays false; true stays true whatever isImportData is, so
        // a later non-import stamp never hides pending import data.
        if(!haveNewData)
        {
            haveNewData = isImportData;
        }

        // Closes through the helper, mirroring the helper open above, whereas the query methods
        // below close the db handle directly.
        databaseAllgemeinHelper.close();
    }

    /**
     * Returns the newest stored modification time as local date-time, or null when the query
     * throws, the meta table has no row, or reading the value fails; the connection is closed on
     * every path before returning.
     */
    public LocalDateTime checkDBUpdate()
	{
        LocalDateTime lastModify = null;

        db = databaseAllgemeinHelper.open();
		// getVersion reports the schema version stored in the open database file, which is only
		// logged here.
		MyLog.info("Aktuelle Database Version: "+ db.getVersion());

		// ORDER BY the timestamp DESC with LIMIT 1 yields only the largest value, so if the meta
		// table ever held several rows the newest one wins; normally it holds just the row
		// onCreate inserts.
		String sqlQuery = "SELECT " + Database_AllgemeinHelper.META_LAST_MODIFY_UTC + " FROM " + Database_AllgemeinHelper.TABLE_NAME_META + " ORDER BY " + Database_AllgemeinHelper.META_LAST_MODIFY_UTC + " DESC LIMIT 1";
		MyLog.debug("SQL: " + sqlQuery);
		Cursor mCursor;

		try
		{
			// A query failure closes the connection and returns null, the same result as an empty
			// table, so callers cannot tell the two cases apart.
			mCursor = db.rawQuery(sqlQuery, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
            MyLog.info("Datenbank nicht lesbar");
            db.close();

			return null;
		}

		if (mCursor.moveToFirst())
		{
            try
            {
                // The stored value is epoch milliseconds. LocalDateTime.fromDateFields copies the
                // Date's fields as seen in the device's default time zone, so the result is local
                // wall time: an instant stored as 12:00 UTC reads back as 14:00 on a device set to
                // UTC+2.
                Date lastModifyDate = new Date();
                lastModifyDate.setTime(mCursor.getLong(mCursor.getColumnIndex(Database_AllgemeinHelper.META_LAST_MODIFY_UTC)));
                lastModify = LocalDateTime.fromDateFields(lastModifyDate);
            }
            catch (Exception e)
            {
                // If the column cannot be read, lastModify stays null; cursor and database are
                // still closed below before that null is returned.
                MyLog.error(e.getMessage());
            }
		}
		else
		{
            // No row at all: close both and return null, the same outcome as a failed query.
            MyLog.info("DB leer");
            mCursor.close();
            db.close();

			return null;
		}

        mCursor.close();
        db.close();

		return lastModify;
	}

	/**
	 * Saves those default preferences whose key starts with PREF, ignoring case, as one JSON
	 * object in row 1 of the shared table, then refreshes the meta timestamp. Example: keys
	 * pref_key_privacy_accept and Pref_Flag are kept while lastScreen is dropped, because each key
	 * is upper-cased before the prefix test.
	 */
	public void updateShared()
	{
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Gson gson = new Gson();
		Map<String, ?> map = preferences.getAll();

		// Two maps are fetched: the loop reads keys from map and removes the rejected ones from
		// saveMap, and only saveMap is serialized.
		Map<String, ?> saveMap = preferences.getAll();

		for(Map.Entry<String, ?> entry : map.entrySet())
		{
            String upperCaseKey = entry.getKey().toUpperCase();
            // Upper-casing makes the prefix test case-insensitive, so pref_, Pref_ and PREF_ all
            // pass; a key such as prefix_only also passes, since only the first four letters are
            // checked.
            if (!upperCaseKey.startsWith("PREF"))
            {
                saveMap.remove(entry.getKey());
            }
		}

		// stays empty if serializing fails
		String serialData = "";
		try
		{
			// Gson turns the filtered map into one JSON object string, keys kept as they were,
			// with each value written as its JSON counterpart.
			serialData = gson.toJson(saveMap);
		}
		catch (Exception e)
		{
			MyLog.error(e.getMessage());
		}
		finally
		{
			// The write sits in finally, so row 1 is updated even when serializing throws; in that
			// case the stored text is empty, which getShared reads as nothing to restore.
			db = databaseAllgemeinHelper.open();

			ContentValues updateValues = new ContentValues();
			updateValues.put(Database_AllgemeinHelper.SHARED_SERIALIZE, serialData);

			// Updates rather than inserts and relies on the row with _uid 1 that onCreate creates;
			// the logged count is 0 if that row is missing.
			int rowNumber = db.update(
					Database_AllgemeinHelper.TABLE_NAME_SHARED,
					updateValues,
					Database_AllgemeinHelper.SHARED_UID + " =? ",
					Utils.convertStringToArray(String.valueOf(1)));

			MyLog.debug("Shared in DB geschrieben: " + rowNumber);

            // The helper is closed before updateMeta because updateMeta opens and closes the
            // database itself. Passing false only refreshes the timestamp and never raises
            // haveNewData.
            databaseAllgemeinHelper.close();

            updateMeta(false);
		}
	}

	/**
	 * Restores preferences from the JSON saved by updateShared. It leaves preferences untouched
	 * when the query throws, the table has no row or the stored text is empty; otherwise it clears
	 * every default preference and writes back only the few keys handled in the switch.
	 */
	public void getShared()
	{
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Gson gson = new Gson();

        db = databaseAllgemeinHelper.open();

		// Orders by the serialized text itself and keeps the first row; with the single row
		// onCreate inserts this just reads that row.
		String sqlQuery = "SELECT " + Database_AllgemeinHelper.SHARED_SERIALIZE + " FROM " + Database_AllgemeinHelper.TABLE_NAME_SHARED + " ORDER BY " + Database_AllgemeinHelper.SHARED_SERIALIZE + " DESC LIMIT 1";
		Cursor mCursor;
		try
        {
            mCursor = db.rawQuery(sqlQuery, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MyLog.info("Datenbank nicht lesbar");
            db.close();

            return;
        }

		if ((mCursor != null) && mCursor.moveToFirst())
		{
			StringBuilder resultJsonString;
			// The value is read before the cursor is closed, since a closed cursor cannot be read;
			// the database is closed right after, so the parsing below runs without an open
			// connection.
			resultJsonString = new StringBuilder(mCursor.getString(mCursor.getColumnIndex(Database_AllgemeinHelper.SHARED_SERIALIZE)));

            mCursor.close();
            db.close();

			// An empty string is what onCreate stores and what updateShared writes when
			// serializing fails; returning here keeps the current preferences as they are.
			if (Objects.equals(resultJsonString.toString(), ""))
			{
				return;
			}

			Map<String, Object> retMap = new HashMap<>();
			// Parsing into the raw HashMap class lets Gson choose value types itself: JSON
			// booleans become Boolean, strings become String and numbers become Double, which is
			// why the casts below line up with the keys they handle.
			retMap = gson.fromJson(resultJsonString.toString(), retMap.getClass());

			SharedPreferences.Editor editor = preferences.edit();
			// An editor's clear takes effect together with the puts below, so after apply only
			// keys restored in the switch remain; every other default preference, including
			// pref_key_remove_ads and pref_key_app_version, ends up removed.
			editor.clear();

			for (Map.Entry<String, Object> entry : retMap.entrySet())
			{
				switch (entry.getKey())
				{
					// Only three keys are written back: one boolean and two strings. Each cast
					// must match the type Gson produced, so a numeric key added here would arrive
					// as a Double, not an Integer.
					case "pref_key_privacy_accept":
						editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
						break;
					// Present in the JSON but not restored, so the cleared editor drops this key
					// from preferences.
					case "pref_key_remove_ads":
						// nix
						break;
					case "pref_key_app_version":
						// nix
						break;
					case "pref_key_bluetooth_heartrate_device":
						editor.putString(entry.getKey(), (String) entry.getValue());
						break;
					case "pref_key_bluetooth_training_device":
						editor.putString(entry.getKey(), (String) entry.getValue());
						break;
					// Any other key is only logged with its value and runtime class, which shows
					// what type a new case would have to cast to; the key itself is lost because
					// of the clear above.
					default:
						MyLog.warn("Key: " + entry.getKey() + " Value: " + entry.getValue() + " Type: " + entry.getValue().getClass().getName());
				}
			}

			// apply changes the in-memory preferences at once and writes them to storage in the
			// background.
			editor.apply();
		}
		else
		{
            // No row to read: close what was opened and leave the preferences unchanged.
            MyLog.info("DB leer");
            if (mCursor != null)
            {
                mCursor.close();
            }
            db.close();

			return;
		}
	}

    /**
     * Reads the newest meta timestamp straight from the database file, opened read-only without
     * the helper, so nothing is created or upgraded and the shared helper is never touched. It
     * returns null when the package lookup fails, the file does not exist, it cannot be opened,
     * the query fails or the table is empty.
     */
    public static LocalDateTime getLastDatabaseEntry(Context context)
    {
        LocalDateTime lastModify = null;
        SQLiteDatabase dbLocal;
        PackageInfo packageInfo = new PackageInfo();

        try
        {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // Only packageName is taken from the result; a NameNotFoundException is logged and
            // ends the method with null.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            MyLog.error(e.getMessage());
            return null;
        }

        // Builds the default database path: getDataDirectory gives /data, so the file is
        // /data/data/ plus the package name, then /databases/ plus DATABASE_NAME. If no file is
        // there, null is returned before any open is tried.
        File infile = new File(Environment.getDataDirectory() + "/data/" + packageInfo.packageName + "/databases/" + Database_AllgemeinHelper.DATABASE_NAME);
        if (!infile.exists())
        {
            return null;
        }

        try
        {
            // OPEN_READONLY opens an existing file without creating one, and any failure to open
            // is turned into null by the catch.
            dbLocal = SQLiteDatabase.openDatabase(infile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (Exception e)
        {
            MyLog.info("Database nicht zum \u00f6ffnen");
            return null;
        }

        String sqlQuery = "SELECT " + Database_AllgemeinHelper.META_LAST_MODIFY_UTC + " FROM " + Database_AllgemeinHelper.TABLE_NAME_META + " ORDER BY " + Database_AllgemeinHelper.META_LAST_MODIFY_UTC + " DESC LIMIT 1";
        Cursor mCursor;

        try
        {
            mCursor = dbLocal.rawQuery(sqlQuery, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MyLog.info("Datenbank nicht lesbar");
            dbLocal.close();

            return null;
        }

        // Converts exactly like checkDBUpdate: the stored UTC milliseconds become local wall time
        // in the device's default zone.
        if (mCursor.moveToFirst())
        {
            try
            {
                Date lastModifyDate = new Date();
                lastModifyDate.setTime(mCursor.getLong(mCursor.getColumnIndex(Database_AllgemeinHelper.META_LAST_MODIFY_UTC)));
                lastModify = LocalDateTime.fromDateFields(lastModifyDate);
            }
            catch (Exception e)
            {
                MyLog.error(e.getMessage());
            }
        }
        else
        {
            MyLog.info("DB leer");
            mCursor.close();
            dbLocal.close();

            return null;
        }

        mCursor.close();
        dbLocal.close();

        return lastModify;
    }

	/* helper class to manage data base */
	public static class Database_AllgemeinHelper extends DatabaseSQLiteManager
	{
		private final Context context;

		/**
		 * Builds the single helper on the first call and returns that same object afterwards,
		 * whatever context later callers pass. Using getApplicationContext keeps the singleton
		 * from holding on to the first caller's activity or service.
		 */
		public static Database_AllgemeinHelper getInstance(Context context)
		{
			if (mInstance == null)
			{
				mInstance = new Database_AllgemeinHelper(context.getApplicationContext());
			}
			return mInstance;
		}

		/**
		 * The one helper shared by every Database_Allgemein_Base instance; once set it is never
		 * replaced in this class.
		 */
		private static Database_AllgemeinHelper mInstance = null;
		/**
		 * Private, so the only way to get a helper is getInstance; DATABASE_NAME and
		 * DATABASE_VERSION are handed to the base class.
		 */
		private Database_AllgemeinHelper(Context context)
		{
			super(context, DATABASE_NAME, DATABASE_VERSION);
			this.context = context;
		}

		/* Parameter */
		public static final String DATABASE_NAME = "myHomeFIT_Allgemein";
		// column type used for text columns
		private static final String DATA_FROM_SERVICE_TEXT = "DATA_FROM_SERVICE_TEXT";

		// Tabellen
		public static final String TABLE_NAME_META = "meta";
		/**
		 * These names are stored in installed databases; changing a value here would make the code
		 * miss the existing table unless a new onUpgrade step renamed it. The favorites table is
		 * literally named table_name_program_favorite.
		 */
		public static final String TABLE_NAME_SHARED = "shared";
		public static final String TABLE_NAME_USER = "user";
		public static final String TABLE_NAME_EXT_PROGRAM = "ext_program";
		public static final String TABLE_NAME_EXT_PROGRAM_FOLDER = "ext_program_folder";
		public static final String TABLE_NAME_FTP_PROGRAM = "ftp_program";
		public static final String TABLE_NAME_PROGRAM_FOLDER = "program_folder";
		public static final String TABLE_NAME_PROGRAM_PLAN = "program_plan";
		public static final String TABLE_NAME_PROGRAM_FAVORITE = "table_name_program_favorite";
		public static final String TABLE_NAME_EQUIPMENT = "equipment";
		public static final String TABLE_NAME_TRACK = "track";
		public static final String TABLE_NAME_TRACK_FOLDER = "track_folder";

		// Tabelle Meta
		public static final String META_UID = "meta_uid";
		/**
		 * The meta table holds one row with meta_uid 1 whose timestamp is epoch milliseconds in
		 * UTC; updateMeta rewrites it and both timestamp readers take the largest value found.
		 */
		public static final String META_LAST_MODIFY_UTC = "meta_last_modify_utc";
		public static final String META_DATA = "meta_data";

		// Tabelle Shared
		public static final String SHARED_UID = "_uid";
		/**
		 * The shared table holds one row with _uid 1 whose serialize column keeps the preferences
		 * JSON, an empty string until updateShared first writes it.
		 */
		public static final String SHARED_SERIALIZE = "shared_serialize";

        // Tabelle User
        public static final String USER_UID = "_uid";
        /**
         * Several tables reuse _uid as their key column name. The user table keeps profile values
         * and, for each connected service, tokens, expiry, athlete id and name and an integer
         * upload switch.
         */
        public static final String USER_AKTIV = "user_aktiv";
        public static final String USER_DATETIME = "user_datetime";
        public static final String USER_NAME = "user_name";
        public static final String USER_BIRTHDAY = "user_birthday";
        public static final String USER_HEIGHT ="user_height";
        public static final String USER_WEIGHT = "user_weight";
        public static final String USER_SEX = "user_sex";
        public static final String USER_FTP = "user_ftp";
        public static final String USER_PICTURE = "user_picture";
        public static final String USER_GARMIN_USERNAME = "user_garmin_username";
        public static final String USER_GARMIN_PASSWORD = "user_garmin_password";
        public static final String USER_GARMIN_UPLOAD = "user_garmin_upload";
        public static final String USER_GOOGLEFIT_EMAIL = "user_googlefit_email";
        public static final String USER_GOOGLEFIT_UPLOAD = "user_googlefit_upload";
        public static final String USER_STRAVA_ACCESSTOKEN = "user_strava_accesstoken";
        public static final String USER_STRAVA_REFRESHTOKEN = "user_strava_refreshtoken";
        public static final String USER_STRAVA_EXPIRED_AT = "user_strava_expired_at";
        public static final String USER_STRAVA_ATHLETE_ID = "user_strava_athlete_id";
        public static final String USER_STRAVA_ATHLETE_NAME = "user_strava_athlete_name";
        public static final String USER_STRAVA_CODE = "user_strava_code";
        public static final String USER_STRAVA_UPLOAD = "user_strava_upload";
        public static final String USER_TRAININGPEAKS_ACCESSTOKEN = "user_trainingpeaks_accesstoken";
        public static final String USER_TRAININGPEAKS_REFRESHTOKEN = "user_trainingpeaks_refreshtoken";
        public static final String USER_TRAININGPEAKS_EXPIRED_AT = "user_trainingpeaks_expired_at";
        public static final String USER_TRAININGPEAKS_ATHLETE_ID = "user_trainingpeaks_athlete_id";
        public static final String USER_TRAININGPEAKS_ATHLETE_NAME = "user_trainingpeaks_athlete_name";
        public static final String USER_TRAININGPEAKS_UPLOAD = "user_trainingpeaks_upload";
        public static final String USER_RUNALYZE_ACCESSTOKEN = "user_runalyze_accesstoken";
        public static final String USER_RUNALYZE_REFRESHTOKEN = "user_runalyze_refreshtoken";
        public static final String USER_RUNALYZE_EXPIRED_AT = "user_runalyze_expired_at";
        public static final String USER_RUNALYZE_ATHLETE_ID = "user_runalyze_athlete_id";
        public static final String USER_RUNALYZE_ATHLETE_NAME = "user_runalyze_athlete_name";
        public static final String USER_RUNALYZE_UPLOAD = "user_runalyze_upload";
        public static final String USER_AUTO_EXPORT_CSV = "user_auto_export_csv";
        public static final String USER_AUTO_EXPORT_TCX = "user_auto_export_tcx";
        public static final String USER_AUTO_EXPORT_FIT = "user_auto_export_fit";
        public static final String USER_HEARTRATE_DEVICE = "user_heartrate_device";
        public static final String USER_HOMETRAINER_UID = "user_hometrainer_uid";
        public static final String USER_ANT_DEVICENAME = "user_ant_devicename";
        public static final String USER_ANT_DEVICEADDRESS = "user_ant_deviceaddress";
        public static final String USER_BTLE_DEVICENAME = "user_btle_devicename";
        public static final String USER_BTLE_DEVICEADDRESS = "user_btle_deviceaddress";

		// Tabelle External Programm
        public static final String EXT_PROGRAM_UID = "_uid";
        /**
         * ext_program_folder_id defaults to -1 both in CREATE_TABLE_EXT_PROGRAM and in the ALTER
         * used at version 53, so upgraded and newly created rows start from the same value.
         */
        public static final String EXT_PROGRAM_FOLDER_ID = "ext_program_folder_id";
        public static final String EXT_PROGRAM_NAME = "ext_program_name";
        public static final String EXT_PROGRAM_NOTICE = "ext_program_notice";
        public static final String EXT_PROGRAM_TYP = "ext_program_typ";

        /**
         * Each has_ flag is an INTEGER column, as SQLite has no boolean type; the code reading
         * them decides which values count as set.
         */
        public static final String EXT_PROGRAM_HAS_INCLINE = "ext_program_has_incline";
        public static final String EXT_PROGRAM_HAS_LEVEL = "ext_program_has_level";
        public static final String EXT_PROGRAM_HAS_ONLY_LEVELINCLINE = "ext_program_has_only_levelincline";
        public static final String EXT_PROGRAM_HAS_TIME = "ext_program_has_time";
        public static final String EXT_PROGRAM_HAS_DISTANCE = "ext_program_has_distance";
        public static final String EXT_PROGRAM_HAS_STROKE = "ext_program_has_stroke";
        public static final String EXT_PROGRAM_HAS_WATT = "ext_program_has_watt";
        public static final String EXT_PROGRAM_HAS_HRC = "ext_program_has_hrc";
        public static final String EXT_PROGRAM_HAS_SPM = "ext_program_has_spm";
        public static final String EXT_PROGRAM_HAS_RPM = "ext_program_has_rpm";
        public static final String EXT_PROGRAM_HAS_WARMUP = "ext_program_has_warmup";
        public static final String EXT_PROGRAM_HAS_COOLDOWN = "ext_program_has_cooldown";
        public static final String EXT_PROGRAM_HAS_TEST = "ext_program_has_test";
        public static final String EXT_PROGRAM_HAS_SPEED = "ext_program_has_speed";

        public static final String EXT_PROGRAM_DATAARRAY = "ext_program_dataarray";
        /**
         * The second data array column was added at version 44 as its own text column; the
         * original data array column stays in the table.
         */
        public static final String EXT_PROGRAM_DATAARRAY_V2 = "ext_program_dataarray_v2";

        // Tabelle External Programm Folder
        public static final String EXT_PROGRAM_FOLDER_UID = "ext_program_folder_uid";
        public static final String EXT_PROGRAM_FOLDER_NAME = "ext_program_folder_name";

        // Tabelle FTP Programm
        public static final String FTP_PROGRAM_UID = "_uid";
        /**
         * The FTP program table arrives at version 50 through CREATE TABLE IF NOT EXISTS, together
         * with the program folder and program plan tables below; its folder id defaults to -1.
         */
        public static final String FTP_PROGRAM_FOLDER_ID = "ftp_program_folder_id";
        public static final String FTP_PROGRAM_NAME = "ftp_program_name";
        public static final String FTP_PROGRAM_NOTICE = "ftp_program_notice";
        public static final String FTP_PROGRAM_TAGS = "ftp_program_tags";
        public static final String FTP_PROGRAM_TYP = "ftp_program_typ";
        public static final String FTP_PROGRAM_DATA = "ftp_program_data";

        // Tabelle Program Folder
        public static final String PROGRAM_FOLDER_ID = "program_folder_id";
        public static final String PROGRAM_FOLDER_PLAN_ID = "program_folder_plan_id";
        public static final String PROGRAM_FOLDER_NAME = "program_folder_name";

        // Tabelle Program Plan
        public static final String PROGRAM_PLAN_ID = "program_plan_id";
        public static final String PROGRAM_PLAN_NAME = "program_plan_name";

        // Tabelle Program Favorite
        public static final String PROGRAM_FAVORITE_UID = "program_favorite_uid";
        /**
         * A favorite is a pair of program type and program uid, both defaulting to -1; no foreign
         * key is declared, so nothing in the schema removes a favorite when its program is
         * deleted.
         */
        public static final String PROGRAM_FAVORITE_PROGRAM_TYPE = "program_favorite_program_type";
        public static final String PROGRAM_FAVORITE_PROGRAM_UID = "program_favorite_program_uid";

		// Tabelle Equipment
		public static final String EQUIPMENT_UID					=	"_uid";
		/**
		 * Adding an equipment column means extending CREATE_TABLE_EQUIPMENT for new installs and
		 * adding an ALTER in a new onUpgrade block for existing ones; the version 44 copy
		 * statement only matters for that one upgrade.
		 */
		public static final String EQUIPMENT_VERSION				= 	"equipment_version";
		public static final String EQUIPMENT_TYPE					=	"equipment_type";
		public static final String EQUIPMENT_HOMETRAINER_ID 		=	"equipment_hometrainer_id";
		public static final String EQUIPMENT_USER_UID 				=   "equipment_user_uid";
		public static final String EQUIPMENT_AKTIV 					= 	"equipment_aktiv";
		public static final String EQUIPMENT_BEZEICHNUNG 			= 	"equipment_bezeichnung";
		public static final String EQUIPMENT_PROTOKOLL_TYP 			=	"equipment_protokoll_typ";
        public static final String EQUIPMENT_ICONSOLE_LAUFBAND_ALTERNATIVE = "equipment_iconsole_laufband_alternative";
		public static final String EQUIPMENT_BLUETOOTH_NAME 		= 	"equipment_bluetooth_name";
		public static final String EQUIPMENT_BLUETOOTH_ADDRESS 		= 	"equipment_bluetooth_address";
		public static final String EQUIPMENT_BLUETOOTH_BONDEDSTATE 	= 	"equipment_bluetooth_bondedstate";
		public static final String EQUIPMENT_BLUETOOTH_TYPE 		= 	"equipment_bluetooth_type";
		public static final String EQUIPMENT_MIN_LEVEL 				= 	"equipment_min_level";
		public static final String EQUIPMENT_MAX_LEVEL 				= 	"equipment_max_level";
		public static final String EQUIPMENT_STEP_LEVEL 			= 	"equipment_step_level";
        public static final String EQUIPMENT_STEP_INCLINE 			= 	"equipment_step_incline";
		public static final String EQUIPMENT_MIN_INCLINE 			= 	"equipment_min_incline";
		public static final String EQUIPMENT_MAX_INCLINE			= 	"equipment_max_incline";
		public static final String EQUIPMENT_MIN_WATT 				= 	"equipment_min_watt";
		public static final String EQUIPMENT_MAX_WATT	 			= 	"equipment_max_watt";
        public static final String EQUIPMENT_STEP_WATT	 			= 	"equipment_step_watt";
		public static final String EQUIPMENT_DIAMETER 				= 	"equipment_diameter";
		public static final String EQUIPMENT_OVERRIDE_DISTANCE_AKTIV= 	"equipment_override_distance_aktiv";
		public static final String EQUIPMENT_OVERRIDE_DISTANCE 		= 	"equipment_override_distance";
		public static final String EQUIPMENT_OVERRIDE_DYNAMIC_DISTANCE = 	"equipment_override_dynamic_distance";
		public static final String EQUIPMENT_OVERRIDE_DIAMETER_AKTIV= 	"equipment_override_diameter_aktiv";
		public static final String EQUIPMENT_OVERRIDE_DIAMETER 		=   "equipment_override_diameter";
		public static final String EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE_AKTIV = "equipment_override_rpm_calc_distance_aktiv";
		public static final String EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE = "equipment_override_rpm_calc_distance";
		public static final String EQUIPMENT_SOUND_NEXT_AKTIV = "equipment_sound_next_aktiv";
		public static final String EQUIPMENT_SOUND_END_AKTIV = "equipment_sound_end_aktiv";
		public static final String EQUIPMENT_SOUND_VOLUME = "equipment_sound_volume";
		public static final String EQUIPMENT_LAP_DISTANCE 			= 	"equipment_lap_distance";
		public static final String EQUIPMENT_CALC_CALORIE_AKTIV		= 	"equipment_calc_calorie_aktiv";
		public static final String EQUIPMENT_CALC_CALORIE_NO_HR		= 	"equipment_calc_calorie_no_hr";
		public static final String EQUIPMENT_CALC_SPM_RPM			=	"equipment_calc_spm_rpm";
        public static final String EQUIPMENT_OVERRIDE_SPEED_DISTANCE_AKTIV = "equipment_override_speed_distance_aktiv";
        public static final String EQUIPMENT_OVERRIDE_SPEED_DISTANCE_PERCENT = "equipment_override_speed_distance_percent";
        public static final String EQUIPMENT_OVERRIDE_UPLOAD_AS_RUNNING_AKTIV = "equipment_override_upload_as_running_aktiv";
        public static final String EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE = "equipment_override_upload_as_device";
        public static final String EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE_SERIALNUMBER = "equipment_override_upload_as_device_serialnumber";
        public static final String EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE_SOFTWAREVERSION = "equipment_override_upload_as_device_softwareversion";
        public static final String EQUIPMENT_SUPPORT_WATT_TARGET    = "equipment_support_watt_target";
        public static final String EQUIPMENT_TARGETFTP_WATT_TOLERANZ = "equipment_targetftp_watt_toleranz";
        public static final String EQUIPMENT_TARGETFTP_WATT_REAKTION = "equipment_targetftp_watt_reaktion";
        public static final String EQUIPMENT_TARGETFTP_WATT_STEP    = "equipment_targetftp_watt_step";
        public static final String EQUIPMENT_TARGETFTP_LEVEL_STEP   = "equipment_targetftp_level_step";
        public static final String EQUIPMENT_TARGETFTP_WATT_MODUS_REGELUNG  = "equipment_targetftp_watt_modus_regelung";
        public static final String EQUIPMENT_OPTION_AUTO_RESUME_AKTIV = "equipment_option_auto_resume_aktiv";
        public static final String EQUIPMENT_OVERRIDE_SPEED_CALC_DISTANCE_AKTIV = "equipment_override_speed_calc_distance_aktiv";
        public static final String EQUIPMENT_LAUFBAND_RAMP_UP_TIME = "equipment_laufband_ramp_up_time";
        public static final String EQUIPMENT_SETTINGS = "equipment_settings";

		// vordefinierte ziele
		public static final String EQUIPMENT_TARGET_MIN_LEVEL		= 	"equipment_target_min_level";
		public static final String EQUIPMENT_TARGET_MAX_LEVEL		= 	"equipment_target_max_level";
		public static final String EQUIPMENT_TARGET_MIN_INCLINE		= 	"equipment_target_min_incline";
		public static final String EQUIPMENT_TARGET_MAX_INCLINE		= 	"equipment_target_max_incline";
		public static final String EQUIPMENT_TARGET_MIN_WATT        = 	"equipment_target_min_watt";
		public static final String EQUIPMENT_TARGET_MAX_WATT	    = 	"equipment_target_max_watt";
		public static final String EQUIPMENT_TARGET_TIME_IN_SEKUNDEN = 	"equipment_target_time_in_sekunden";
		public static final String EQUIPMENT_TARGET_DISTANCE_IN_METER = 	"equipment_target_distance_in_meter";
		public static final String EQUIPMENT_TARGET_CALORIE			= 	"equipment_target_calorie";
		public static final String EQUIPMENT_TARGET_STROKE			= 	"equipment_target_stroke";
		public static final String EQUIPMENT_TARGET_PROGRAM_TIME_IN_SEKUNDEN = "equipment_target_program_time_in_sekunden";
		public static final String EQUIPMENT_TARGET_PROGRAM_DISTANCE_IN_METER = "equipment_target_program_distance_in_meter";
		public static final String EQUIPMENT_TARGET_PROGRAM_CALORIE = 	"equipment_target_program_calorie";
		public static final String EQUIPMENT_TARGET_PROGRAM_STROKE	= 	"equipment_target_program_stroke";
		public static final String EQUIPMENT_TARGET_WATT			= 	"equipment_target_watt";
		public static final String EQUIPMENT_TARGET_WATT_TOLERANZ	= 	"equipment_target_watt_toleranz";
		public static final String EQUIPMENT_TARGET_WATT_REAKTION	= 	"equipment_target_watt_reaktion";
		public static final String EQUIPMENT_TARGET_WARMUP_IN_SEKUNDEN = 	"equipment_target_warmup_in_sekunden";
		public static final String EQUIPMENT_TARGET_COOLDOWN_IN_SEKUNDEN = "equipment_target_cooldown_in_sekunden";
		public static final String EQUIPMENT_TARGET_HRC				= 	"equipment_target_hrc";
		public static final String EQUIPMENT_TARGET_HRC_TOLERANZ	= 	"equipment_target_hrc_toleranz";
		public static final String EQUIPMENT_TARGET_HRC_REAKTION	= 	"equipment_target_hrc_reaktion";
		public static final String EQUIPMENT_TARGET_RPM				= 	"equipment_target_rpm";
		public static final String EQUIPMENT_TARGET_RPM_TOLERANZ	= 	"equipment_target_rpm_toleranz";
		public static final String EQUIPMENT_TARGET_RPM_REAKTION	= 	"equipment_target_rpm_reaktion";
		public static final String EQUIPMENT_TARGET_SPM				= 	"equipment_target_spm";
		public static final String EQUIPMENT_TARGET_SPM_TOLERANZ	= 	"equipment_target_spm_toleranz";
		public static final String EQUIPMENT_TARGET_SPM_REAKTION	= 	"equipment_target_spm_reaktion";
		public static final String EQUIPMENT_TARGET_SPEED			= 	"equipment_target_speed";
		public static final String EQUIPMENT_TARGET_SPEED_TOLERANZ	= 	"equipment_target_speed_toleranz";
		public static final String EQUIPMENT_TARGET_SPEED_REAKTION	= 	"equipment_target_speed_reaktion";
		public static final String EQUIPMENT_TARGETMAP_MAP_TYP 		= 	"equipment_targetmap_map_typ";
		public static final String EQUIPMENT_TARGETMAP_MAP_MARKER 	= 	"equipment_targetmap_map_marker";
		public static final String EQUIPMENT_TARGETMAP_MAP_MARKER_COLOR = "equipment_targetmap_map_marker_color";
		public static final String EQUIPMENT_TARGETMAP_MAP_BASE 	= 	"equipment_targetmap_map_base";
		public static final String EQUIPMENT_TARGETMAP_MAP_MIN 		= 	"equipment_targetmap_map_min";
		public static final String EQUIPMENT_TARGETMAP_MAP_MAX 		= 	"equipment_targetmap_map_max";
        public static final String EQUIPMENT_TARGETMAP_MAP_DISTANCEBETWEENCALC = "equipment_targetmap_map_distancebetweencalc";
        public static final String EQUIPMENT_TARGETMAP_MAP_DISTANCESTREETVIEWAROUND = "equipment_targetmap_map_distancestreetviewaround";
        public static final String EQUIPMENT_TARGETMAP_MAP_INCLINEPROLEVELPOSITIV = "equipment_targetmap_map_inclineprolevelpositiv";
        public static final String EQUIPMENT_TARGETMAP_MAP_INCLINEPROLEVELNEGATIV = "equipment_targetmap_map_inclineprolevelnegativ";
        public static final String EQUIPMENT_TARGETMAP_SETTINGS = "equipment_targetmap_settings";

        /**
         * Each display slot is an INTEGER defaulting to -1, eight per size; slots 1 to 6 arrived
         * at version 39 and slots 7 and 8 at version 43.
         */
        public static final String EQUIPMENT_SCREEN_START_SIZE = "equipment_screen_start_size";
        public static final String EQUIPMENT_SCREEN_SMALL_VALUE_1 = "equipment_screen_small_value_1";
        public static final String EQUIPMENT_SCREEN_SMALL_VALUE_2 = "equipment_screen_small_value_2";
        public static final String EQUIPMENT_SCREEN_SMALL_VALUE_3 = "equipment_screen_small_value_3";
        public static final String EQUIPMENT_SCREEN_SMALL_VALUE_4 = "equipment_screen_small_value_4";
        public static final String EQUIPMENT_SCREEN_SMALL_VALUE_5 = "equipment_screen_small_value_5";
        public static final String EQUIPMENT_SCREEN_SMALL_VALUE_6 = "equipment_screen_small_value_6";
        public static final String EQUIPMENT_SCREEN_SMALL_VALUE_7 = "equipment_screen_small_value_7";
        public static final String EQUIPMENT_SCREEN_SMALL_VALUE_8 = "equipment_screen_small_value_8";
        public static final String EQUIPMENT_SCREEN_NORMAL_VALUE_1 = "equipment_screen_normal_value_1";
        public static final String EQUIPMENT_SCREEN_NORMAL_VALUE_2 = "equipment_screen_normal_value_2";
        public static final String EQUIPMENT_SCREEN_NORMAL_VALUE_3 = "equipment_screen_normal_value_3";
        public static final String EQUIPMENT_SCREEN_NORMAL_VALUE_4 = "equipment_screen_normal_value_4";
        public static final String EQUIPMENT_SCREEN_NORMAL_VALUE_5 = "equipment_screen_normal_value_5";
        public static final String EQUIPMENT_SCREEN_NORMAL_VALUE_6 = "equipment_screen_normal_value_6";
        public static final String EQUIPMENT_SCREEN_NORMAL_VALUE_7 = "equipment_screen_normal_value_7";
        public static final String EQUIPMENT_SCREEN_NORMAL_VALUE_8 = "equipment_screen_normal_value_8";
        public static final String EQUIPMENT_SCREEN_BIG_VALUE_1 = "equipment_screen_big_value_1";
        public static final String EQUIPMENT_SCREEN_BIG_VALUE_2 = "equipment_screen_big_value_2";
        public static final String EQUIPMENT_SCREEN_BIG_VALUE_3 = "equipment_screen_big_value_3";
        public static final String EQUIPMENT_SCREEN_BIG_VALUE_4 = "equipment_screen_big_value_4";
        public static final String EQUIPMENT_SCREEN_BIG_VALUE_5 = "equipment_screen_big_value_5";
        public static final String EQUIPMENT_SCREEN_BIG_VALUE_6 = "equipment_screen_big_value_6";
        public static final String EQUIPMENT_SCREEN_BIG_VALUE_7 = "equipment_screen_big_value_7";
        public static final String EQUIPMENT_SCREEN_BIG_VALUE_8 = "equipment_screen_big_value_8";

		// Tabelle track
        public static final String TRACK_UID = "_uid";
        /**
         * track_folder_id comes with default -1 both in the create statement and in the ALTER used
         * at version 53.
         */
        public static final String TRACK_FOLDER_ID = "track_folder_id";
		public static final String TRACK_IMPORT_DATETIME_UTC = "track_import_datetime_utc";
		public static final String TRACK_INTERN = "track_intern";
		public static final String TRACK_FILENAME = "track_filename";
		public static final String TRACK_NAME = "track_name";
        public static final String TRACK_NOTICE = "track_notice";
		public static final String TRACK_DATA = "track_data";
		public static final String TRACK_DISTANCE = "track_distance";
		public static final String TRACK_MIN_ELEVATION = "track_min_elevation";
		public static final String TRACK_BASE_ELEVATION = "track_base_elevation";
		public static final String TRACK_MAX_ELEVATION = "track_max_elevation";
		public static final String TRACK_POSITIV_INCLINE = "track_positiv_incline";
		public static final String TRACK_NEGATIV_INCLINE = "track_negativ_incline";

        // Tabelle track folder
        public static final String TRACK_FOLDER_UID = "track_folder_uid";
        public static final String TRACK_FOLDER_NAME = "track_folder_name";


		/* SQL Parameter */
		private static final int DATABASE_VERSION = 53; // if you change the database, you must increment the database version.

		/**
		 * Each of these upgrade statements adds one column; SQLite's ALTER TABLE ADD COLUMN fills
		 * every existing row with the declared default, or with NULL when none is given, as for
		 * user_aktiv here.
		 */
		private static final String DATABASE_ALTER_USER_AKTIV = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_AKTIV + " integer;";
		private static final String DATABASE_ALTER_EQUIPMENT_VERSION = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_VERSION + " INTEGER DEFAULT 0;";
        private static final String DATABASE_ALTER_EQUIPMENT_ICONSOLE_LAUFBAND_ALTERNATIVE = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_ICONSOLE_LAUFBAND_ALTERNATIVE + " INTEGER DEFAULT 0;";
		private static final String DATABASE_ALTER_EQUIPMENT_MIN_WATT = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_MIN_WATT	 + " REAL DEFAULT 0;";
		private static final String DATABASE_ALTER_EQUIPMENT_MAX_WATT = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_MAX_WATT + " REAL DEFAULT 0;";
        private static final String DATABASE_ALTER_EQUIPMENT_STEP_WATT = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_STEP_WATT + " REAL DEFAULT 0;";
        private static final String DATABASE_ALTER_EQUIPMENT_SUPPORT_WATT_TARGET = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SUPPORT_WATT_TARGET + " INTEGER DEFAULT 0;";
		private static final String DATABASE_ALTER_EQUIPMENT_CALC_CALORIE_AKTIV = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_CALC_CALORIE_AKTIV + " INTEGER DEFAULT 0;";
		/**
		 * Existing rows receive 75, the same default CREATE_TABLE_EQUIPMENT declares, so upgraded
		 * and fresh databases start alike for this column.
		 */
		private static final String DATABASE_ALTER_EQUIPMENT_CALC_CALORIE_NO_HR = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_CALC_CALORIE_NO_HR + " INTEGER DEFAULT 75;";
		private static final String DATABASE_ALTER_EQUIPMENT_STEP_LEVEL = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
			+ " ADD COLUMN " + EQUIPMENT_STEP_LEVEL + " INTEGER DEFAULT 1;";
        private static final String DATABASE_ALTER_EQUIPMENT_STEP_INCLINE = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_STEP_INCLINE + " REAL DEFAULT 1;";
		private static final String DATABASE_ALTER_EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE_AKTIV = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE_AKTIV + " INTEGER DEFAULT 0;";
		/**
		 * The extra space before INTEGER is ignored by SQLite; existing rows get 1000, matching
		 * the create statement.
		 */
		private static final String DATABASE_ALTER_EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE + "  INTEGER DEFAULT 1000;";
        private static final String DATABASE_ALTER_EQUIPMENT_SOUND_NEXT_AKTIV = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_SOUND_NEXT_AKTIV + " INTEGER DEFAULT 0;";
        private static final String DATABASE_ALTER_EQUIPMENT_SOUND_END_AKTIV = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_SOUND_END_AKTIV + " INTEGER DEFAULT 0;";
        private static final String DATABASE_ALTER_EQUIPMENT_SOUND_VOLUME = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_SOUND_VOLUME + " INTEGER DEFAULT 100;";
		private static final String DATABASE_ALTER_EQUIPMENT_OPTION_AUTO_RESUME_AKTIV = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_OPTION_AUTO_RESUME_AKTIV + " INTEGER DEFAULT 0;";
		private static final String DATABASE_ALTER_EQUIPMENT_OVERRIDE_SPEED_CALC_DISTANCE_AKTIV = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_OVERRIDE_SPEED_CALC_DISTANCE_AKTIV + " INTEGER DEFAULT 0;";
        private static final String DATABASE_ALTER_EQUIPMENT_LAUFBAND_RAMP_UP_TIME = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_LAUFBAND_RAMP_UP_TIME + " INTEGER DEFAULT 5;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_START_SIZE = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_START_SIZE + " INTEGER DEFAULT 0;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_1 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_SMALL_VALUE_1 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_2 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_SMALL_VALUE_2 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_3 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_SMALL_VALUE_3 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_4 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_SMALL_VALUE_4 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_5 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_SMALL_VALUE_5 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_6 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_SMALL_VALUE_6 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_7 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_SMALL_VALUE_7 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_8 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_SMALL_VALUE_8 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_1 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_NORMAL_VALUE_1 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_2 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_NORMAL_VALUE_2 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_3 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_NORMAL_VALUE_3 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_4 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_NORMAL_VALUE_4 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_5 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_NORMAL_VALUE_5 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_6 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_NORMAL_VALUE_6 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_7 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_NORMAL_VALUE_7 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_8 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_NORMAL_VALUE_8 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_1 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_BIG_VALUE_1 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_2 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_BIG_VALUE_2 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_3 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_BIG_VALUE_3 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_4 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_BIG_VALUE_4 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_5 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_BIG_VALUE_5 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_6 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_BIG_VALUE_6 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_7 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_BIG_VALUE_7 + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_8 = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " + EQUIPMENT_SCREEN_BIG_VALUE_8 + " INTEGER DEFAULT -1;";
		/**
		 * SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given; DEFAULT
		 * -1 supplies it, and every existing row starts at -1.
		 */
		private static final String DATABASE_ALTER_EQUIPMENT_TARGETFTP_WATT_TOLERANZ = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " +	EQUIPMENT_TARGETFTP_WATT_TOLERANZ + " REAL DEFAULT -1 NOT NULL;";
		private static final String DATABASE_ALTER_EQUIPMENT_TARGETFTP_WATT_REAKTION = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " +	EQUIPMENT_TARGETFTP_WATT_REAKTION + " REAL DEFAULT -1 NOT NULL;";
		private static final String DATABASE_ALTER_EQUIPMENT_TARGETFTP_WATT_STEP = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " +	EQUIPMENT_TARGETFTP_WATT_STEP + " REAL DEFAULT -1 NOT NULL;";
        private static final String DATABASE_ALTER_EQUIPMENT_TARGETFTP_LEVEL_STEP = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " ADD COLUMN " +	EQUIPMENT_TARGETFTP_LEVEL_STEP + " REAL DEFAULT -1 NOT NULL;";
		private static final String DATABASE_ALTER_EQUIPMENT_TARGETFTP_WATT_REGELUNG_AUTO = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " +	EQUIPMENT_TARGETFTP_WATT_MODUS_REGELUNG + " INTEGER DEFAULT -1 NOT NULL;";
        private static final String DATABASE_ALTER_EQUIPMENT_TARGET_MIN_WATT = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_TARGET_MIN_WATT + " REAL DEFAULT 0;";
        private static final String DATABASE_ALTER_EQUIPMENT_TARGET_MAX_WATT = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_TARGET_MAX_WATT + " REAL DEFAULT 0;";
        private static final String DATABASE_ALTER_EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE + " INTEGER DEFAULT 0;";
        private static final String DATABASE_ALTER_EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE_SERIALNUMBER = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE_SERIALNUMBER + " INTEGER DEFAULT 0;";
        private static final String DATABASE_ALTER_EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE_SOFTWAREVERSION = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE_SOFTWAREVERSION + " REAL DEFAULT 0;";
        /**
         * DATA_FROM_SERVICE_TEXT is written as the column type. SQLite derives affinity from the
         * declared type name, and a name containing TEXT but not INT gets text affinity, so these
         * columns behave as TEXT.
         */
        private static final String DATABASE_ALTER_EQUIPMENT_SETTINGS = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_SETTINGS + " " + Database_AllgemeinHelper.DATA_FROM_SERVICE_TEXT + ";";
        private static final String DATABASE_ALTER_EQUIPMENT_TARGETMAP_SETTINGS = "ALTER TABLE " + TABLE_NAME_EQUIPMENT
				+ " ADD COLUMN " + EQUIPMENT_TARGETMAP_SETTINGS + " " + Database_AllgemeinHelper.DATA_FROM_SERVICE_TEXT + ";";
        private static final String DATABASE_ALTER_EXT_PROGRAM_FOLDER_ID = "ALTER TABLE " + TABLE_NAME_EXT_PROGRAM
				+ " ADD COLUMN " + EXT_PROGRAM_FOLDER_ID + " INTEGER DEFAULT -1;";
        private static final String DATABASE_ALTER_EXT_PROGRAM_DATAARRAY_V2 = "ALTER TABLE " + TABLE_NAME_EXT_PROGRAM
				+ " ADD COLUMN " + EXT_PROGRAM_DATAARRAY_V2 + " " + Database_AllgemeinHelper.DATA_FROM_SERVICE_TEXT + ";";
        /**
         * Deletes every equipment row whose protocol type is one of four ids taken from
         * HometrainerType. The ids are read when this class is initialised, so changing them in
         * that enum changes which rows this statement removes.
         */
        private static final String DELETE_EQUIPMENT_SIMULATOREN = "DELETE FROM " + TABLE_NAME_EQUIPMENT
				+ " WHERE " + EQUIPMENT_PROTOKOLL_TYP + " IN ( "
				+ HometrainerType.Bike_Simulator.id() + " , "
				+ HometrainerType.RowingMachine_Simulator.id() + " , "
                + HometrainerType.SpeedBike_Simulator.id() + " , "
				+ HometrainerType.Laufband_Simulator.id() + " );";
        private static final String DROP_TABLE_FTP_PROGRAM = "DROP TABLE IF EXISTS " + TABLE_NAME_FTP_PROGRAM;
		/**
		 * Drops a table named hometrainer, which no constant here names; IF EXISTS keeps the
		 * statement from failing when the table is absent.
		 */
		private static final String DROP_TABLE_HOMETRAINER = "DROP TABLE IF EXISTS hometrainer";
		/**
		 * Sets the watt step to -1 on every equipment row, not only on rows that lack a value; it
		 * runs at version 51, after version 50 added the column with that same default.
		 */
		private static final String UPDATE_EQUIPMENT_TARGETFTP_WATT_STEP = "UPDATE " + TABLE_NAME_EQUIPMENT
				+ " SET " +	EQUIPMENT_TARGETFTP_WATT_STEP + " = -1;";
		/**
		 * Divides level ranges by ten only for the listed protocol types. It runs after the
		 * version 44 rebuild, whose table declares these columns REAL, so the copied values are
		 * stored as reals and keep their fraction: a max level of 55 becomes 5.5, where integer
		 * division would give 5.
		 */
		private static final String UPDATE_EQUIPMENT_MIN_MAX_TO_REAL =  "UPDATE " + TABLE_NAME_EQUIPMENT
				+ " SET " + EQUIPMENT_MIN_LEVEL + " = " + EQUIPMENT_MIN_LEVEL + " / 10, "
				+ EQUIPMENT_MAX_LEVEL + " = " + EQUIPMENT_MAX_LEVEL + " / 10, "
				+ EQUIPMENT_STEP_LEVEL + " = " + EQUIPMENT_STEP_LEVEL + " / 10, "
				+ EQUIPMENT_TARGET_MIN_LEVEL + " = " + EQUIPMENT_TARGET_MIN_LEVEL + " / 10, "
				+ EQUIPMENT_TARGET_MAX_LEVEL + " = " + EQUIPMENT_TARGET_MAX_LEVEL + " / 10 "
				+ " WHERE " + EQUIPMENT_PROTOKOLL_TYP + " IN ( "
				+ HometrainerType.Laufband_FitShow.id() + " , "
				+ HometrainerType.Laufband_SmartTreadmill.id() + " , "
				+ HometrainerType.Laufband_FTMS.id() + " , "
				+ HometrainerType.Bike_FTMS.id() + " , "
				+ HometrainerType.Laufband_Simulator.id() + " );";
		/**
		 * Divides target speed and its tolerance by ten on every row, whatever the protocol type;
		 * with the REAL columns of the rebuilt table 105 becomes 10.5.
		 */
		private static final String UPDATE_EQUIPMENT_SPEED_TO_REAL =  "UPDATE " + TABLE_NAME_EQUIPMENT
				+ " SET " + EQUIPMENT_TARGET_SPEED + " = " + EQUIPMENT_TARGET_SPEED + " / 10, "
				+ EQUIPMENT_TARGET_SPEED_TOLERANZ + " = " + EQUIPMENT_TARGET_SPEED_TOLERANZ + " / 10 "
				+ " ;";
		/**
		 * The user ALTERs serve versions 31, 40, 47, 48, 50 and 52. Text columns carry no default,
		 * so existing users read NULL there until a value is written.
		 */
		private static final String DATABASE_ALTER_USER_STRAVA_CODE = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_STRAVA_CODE + " " + Database_AllgemeinHelper.DATA_FROM_SERVICE_TEXT + ";";
		/**
		 * NOT NULL is accepted for an added column only because DEFAULT 0 gives every existing row
		 * a value.
		 */
		private static final String DATABASE_ALTER_USER_STRAVA_UPLOAD = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_STRAVA_UPLOAD + " INTEGER DEFAULT 0 NOT NULL;";

		private static final String DATABASE_ALTER_USER_STRAVA_ACCESSTOKEN = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_STRAVA_ACCESSTOKEN + " " + Database_AllgemeinHelper.DATA_FROM_SERVICE_TEXT + ";";
		private static final String DATABASE_ALTER_USER_STRAVA_REFRESHTOKEN = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_STRAVA_REFRESHTOKEN + " " + Database_AllgemeinHelper.DATA_FROM_SERVICE_TEXT + ";";
		private static final String DATABASE_ALTER_USER_STRAVA_EXPIRED_AT = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_STRAVA_EXPIRED_AT + " INTEGER DEFAULT 0;";
		private static final String DATABASE_ALTER_USER_STRAVA_ATHLETE_ID = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_STRAVA_ATHLETE_ID + " INTEGER DEFAULT 0;";
		private static final String DATABASE_ALTER_USER_STRAVA_ATHLETE_NAME = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_STRAVA_ATHLETE_NAME + " " + DATA_FROM_SERVICE_TEXT + ";";

        private static final String DATABASE_ALTER_USER_AUTO_EXPORT_CSV =  "ALTER TABLE " + TABLE_NAME_USER
                + " ADD COLUMN " + USER_AUTO_EXPORT_CSV + " INTEGER;";
        private static final String DATABASE_ALTER_USER_AUTO_EXPORT_TCX =  "ALTER TABLE " + TABLE_NAME_USER
                + " ADD COLUMN " + USER_AUTO_EXPORT_TCX + " INTEGER;";
        private static final String DATABASE_ALTER_USER_AUTO_EXPORT_FIT =  "ALTER TABLE " + TABLE_NAME_USER
                + " ADD COLUMN " + USER_AUTO_EXPORT_FIT + " INTEGER;";

		private static final String DATABASE_ALTER_USER_TRAININGPEAKS_ACCESSTOKEN = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_TRAININGPEAKS_ACCESSTOKEN + " " + Database_AllgemeinHelper.DATA_FROM_SERVICE_TEXT + ";";
		private static final String DATABASE_ALTER_USER_TRAININGPEAKS_REFRESHTOKEN = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_TRAININGPEAKS_REFRESHTOKEN + " " + Database_AllgemeinHelper.DATA_FROM_SERVICE_TEXT + ";";
		private static final String DATABASE_ALTER_USER_TRAININGPEAKS_EXPIRED_AT = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_TRAININGPEAKS_EXPIRED_AT + " INTEGER DEFAULT 0;";
		private static final String DATABASE_ALTER_USER_TRAININGPEAKS_ATHLETE_ID = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_TRAININGPEAKS_ATHLETE_ID + " INTEGER DEFAULT 0;";
		private static final String DATABASE_ALTER_USER_TRAININGPEAKS_ATHLETE_NAME = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_TRAININGPEAKS_ATHLETE_NAME + " " + DATA_FROM_SERVICE_TEXT + ";";
		private static final String DATABASE_ALTER_USER_TRAININGPEAKS_UPLOAD = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_TRAININGPEAKS_UPLOAD + " INTEGER DEFAULT 0;";

        /**
         * Upgraded user rows receive 100; CREATE_TABLE_USER declares this FLOAT column without a
         * default, so on a fresh database it stays NULL until set. FLOAT gets real affinity in
         * SQLite.
         */
        private static final String DATABASE_ALTER_USER_FTP = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_FTP + " FLOAT DEFAULT 100;";

        private static final String DATABASE_ALTER_USER_RUNALYZE_ACCESSTOKEN = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_RUNALYZE_ACCESSTOKEN + " " + Database_AllgemeinHelper.DATA_FROM_SERVICE_TEXT + ";";
        private static final String DATABASE_ALTER_USER_RUNALYZE_REFRESHTOKEN = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_RUNALYZE_REFRESHTOKEN + " " + Database_AllgemeinHelper.DATA_FROM_SERVICE_TEXT + ";";
        private static final String DATABASE_ALTER_USER_RUNALYZE_EXPIRED_AT = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_RUNALYZE_EXPIRED_AT + " INTEGER DEFAULT 0;";
        private static final String DATABASE_ALTER_USER_RUNALYZE_ATHLETE_ID = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_RUNALYZE_ATHLETE_ID + " INTEGER DEFAULT 0;";
        private static final String DATABASE_ALTER_USER_RUNALYZE_ATHLETE_NAME = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_RUNALYZE_ATHLETE_NAME + " " + DATA_FROM_SERVICE_TEXT + ";";
        private static final String DATABASE_ALTER_USER_RUNALYZE_UPLOAD = "ALTER TABLE " + TABLE_NAME_USER
				+ " ADD COLUMN " + USER_RUNALYZE_UPLOAD + " INTEGER DEFAULT 0;";

        /**
         * Start of the version 44 rebuild: rename the old table to temp, create the current
         * equipment table, copy rows across, drop temp. SQLite's ALTER TABLE cannot change a
         * column's type or default, so existing rows are moved into a new table instead.
         */
        private static final String RENAME_TABLE_NAME_EQUIPMENT_TO_TEMP =  "ALTER TABLE " + TABLE_NAME_EQUIPMENT
                + " RENAME TO temp;";
		/**
		 * The column lists before and after SELECT must have the same count and order, and every
		 * selected name must exist in temp. Columns named in neither list, such as the watt
		 * ranges, both settings texts and the targetftp fields, take the defaults of
		 * CREATE_TABLE_EQUIPMENT or NULL. _uid is copied too, so existing ids survive.
		 */
		private static final String INSERT_TEMP_TABLE_IN_NEW_EQUIPMENT = "INSERT INTO " + TABLE_NAME_EQUIPMENT
				+ " (" + EQUIPMENT_UID
				+ " , " + EQUIPMENT_VERSION
				+ " , " + EQUIPMENT_TYPE
				+ " , " + EQUIPMENT_HOMETRAINER_ID
				+ " , " + EQUIPMENT_USER_UID
				+ " , " + EQUIPMENT_AKTIV
				+ " , " + EQUIPMENT_BEZEICHNUNG
				+ " , " + EQUIPMENT_PROTOKOLL_TYP
				+ " , " + EQUIPMENT_ICONSOLE_LAUFBAND_ALTERNATIVE
				+ " , " + EQUIPMENT_BLUETOOTH_NAME
				+ " , " + EQUIPMENT_BLUETOOTH_ADDRESS
				+ " , " + EQUIPMENT_BLUETOOTH_BONDEDSTATE
				+ " , " + EQUIPMENT_BLUETOOTH_TYPE
				+ " , " + EQUIPMENT_MIN_LEVEL
				+ " , " + EQUIPMENT_MAX_LEVEL
				+ " , " + EQUIPMENT_STEP_LEVEL
                + " , " + EQUIPMENT_MIN_INCLINE
				+ " , " + EQUIPMENT_MAX_INCLINE
				+ " , " + EQUIPMENT_STEP_INCLINE
				+ " , " + EQUIPMENT_DIAMETER
				+ " , " + EQUIPMENT_OVERRIDE_DISTANCE_AKTIV
				+ " , " + EQUIPMENT_OVERRIDE_DISTANCE
				+ " , " + EQUIPMENT_OVERRIDE_DYNAMIC_DISTANCE
				+ " , " + EQUIPMENT_OVERRIDE_DIAMETER_AKTIV
				+ " , " + EQUIPMENT_OVERRIDE_DIAMETER
				+ " , " + EQUIPMENT_LAP_DISTANCE
				+ " , " + EQUIPMENT_CALC_CALORIE_AKTIV
				+ " , " + EQUIPMENT_CALC_CALORIE_NO_HR
				+ " , " + EQUIPMENT_CALC_SPM_RPM
				+ " , " + EQUIPMENT_OVERRIDE_SPEED_DISTANCE_AKTIV
				+ " , " + EQUIPMENT_OVERRIDE_SPEED_DISTANCE_PERCENT
				+ " , " + EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE_AKTIV
				+ " , " + EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE
				+ " , " + EQUIPMENT_OVERRIDE_UPLOAD_AS_RUNNING_AKTIV
				+ " , " + EQUIPMENT_SOUND_NEXT_AKTIV
				+ " , " + EQUIPMENT_SOUND_END_AKTIV
				+ " , " + EQUIPMENT_SOUND_VOLUME
				+ " , " + EQUIPMENT_OPTION_AUTO_RESUME_AKTIV
				+ " , " + EQUIPMENT_OVERRIDE_SPEED_CALC_DISTANCE_AKTIV
                + " , " + EQUIPMENT_LAUFBAND_RAMP_UP_TIME
                + " , " + EQUIPMENT_TARGET_MIN_LEVEL
                + " , " + EQUIPMENT_TARGET_MAX_LEVEL
				+ " , " + EQUIPMENT_TARGET_MIN_INCLINE
				+ " , " + EQUIPMENT_TARGET_MAX_INCLINE
				+ " , " + EQUIPMENT_TARGET_TIME_IN_SEKUNDEN
				+ " , " + EQUIPMENT_TARGET_DISTANCE_IN_METER
				+ " , " + EQUIPMENT_TARGET_CALORIE
				+ " , " + EQUIPMENT_TARGET_STROKE
				+ " , " + EQUIPMENT_TARGET_PROGRAM_TIME_IN_SEKUNDEN
				+ " , " + EQUIPMENT_TARGET_PROGRAM_DISTANCE_IN_METER
				+ " , " + EQUIPMENT_TARGET_PROGRAM_CALORIE
				+ " , " + EQUIPMENT_TARGET_PROGRAM_STROKE
				+ " , " + EQUIPMENT_TARGET_WATT
				+ " , " + EQUIPMENT_TARGET_WATT_TOLERANZ
				+ " , " + EQUIPMENT_TARGET_WATT_REAKTION
				+ " , " + EQUIPMENT_TARGET_WARMUP_IN_SEKUNDEN
				+ " , " + EQUIPMENT_TARGET_COOLDOWN_IN_SEKUNDEN
				+ " , " + EQUIPMENT_TARGET_HRC
				+ " , " + EQUIPMENT_TARGET_HRC_TOLERANZ
				+ " , " + EQUIPMENT_TARGET_HRC_REAKTION
				+ " , " + EQUIPMENT_TARGET_RPM
				+ " , " + EQUIPMENT_TARGET_RPM_TOLERANZ
				+ " , " + EQUIPMENT_TARGET_RPM_REAKTION
				+ " , " + EQUIPMENT_TARGET_SPM
				+ " , " + EQUIPMENT_TARGET_SPM_TOLERANZ
				+ " , " + EQUIPMENT_TARGET_SPM_REAKTION
				+ " , " + EQUIPMENT_TARGET_SPEED
				+ " , " + EQUIPMENT_TARGET_SPEED_TOLERANZ
				+ " , " + EQUIPMENT_TARGET_SPEED_REAKTION
				+ " , " + EQUIPMENT_TARGETMAP_MAP_TYP
				+ " , " + EQUIPMENT_TARGETMAP_MAP_MARKER
				+ " , " + EQUIPMENT_TARGETMAP_MAP_MARKER_COLOR
				+ " , " + EQUIPMENT_TARGETMAP_MAP_BASE
				+ " , " + EQUIPMENT_TARGETMAP_MAP_MIN
				+ " , " + EQUIPMENT_TARGETMAP_MAP_MAX
                + " , " + EQUIPMENT_TARGETMAP_MAP_DISTANCEBETWEENCALC
                + " , " + EQUIPMENT_TARGETMAP_MAP_DISTANCESTREETVIEWAROUND
                + " , " + EQUIPMENT_TARGETMAP_MAP_INCLINEPROLEVELPOSITIV
                + " , " + EQUIPMENT_TARGETMAP_MAP_INCLINEPROLEVELNEGATIV

                + " , " + EQUIPMENT_SCREEN_START_SIZE
                + " , " + EQUIPMENT_SCREEN_SMALL_VALUE_1
                + " , " + EQUIPMENT_SCREEN_SMALL_VALUE_2
                + " , " + EQUIPMENT_SCREEN_SMALL_VALUE_3
                + " , " + EQUIPMENT_SCREEN_SMALL_VALUE_4
                + " , " + EQUIPMENT_SCREEN_SMALL_VALUE_5
                + " , " + EQUIPMENT_SCREEN_SMALL_VALUE_6
                + " , " + EQUIPMENT_SCREEN_SMALL_VALUE_7
                + " , " + EQUIPMENT_SCREEN_SMALL_VALUE_8
                + " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_1
                + " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_2
                + " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_3
                + " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_4
                + " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_5
                + " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_6
                + " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_7
                + " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_8
                + " , " + EQUIPMENT_SCREEN_BIG_VALUE_1
                + " , " + EQUIPMENT_SCREEN_BIG_VALUE_2
                + " , " + EQUIPMENT_SCREEN_BIG_VALUE_3
                + " , " + EQUIPMENT_SCREEN_BIG_VALUE_4
                + " , " + EQUIPMENT_SCREEN_BIG_VALUE_5
                + " , " + EQUIPMENT_SCREEN_BIG_VALUE_6
                + " , " + EQUIPMENT_SCREEN_BIG_VALUE_7
                + " , " + EQUIPMENT_SCREEN_BIG_VALUE_8
				+ "  ) SELECT "
				+ EQUIPMENT_UID
				+ " , " + EQUIPMENT_VERSION
                + " , " + EQUIPMENT_TYPE
				+ " , " + EQUIPMENT_HOMETRAINER_ID
				+ " , " + EQUIPMENT_USER_UID
				+ " , " + EQUIPMENT_AKTIV
				+ " , " + EQUIPMENT_BEZEICHNUNG
				+ " , " + EQUIPMENT_PROTOKOLL_TYP
				+ " , " + EQUIPMENT_ICONSOLE_LAUFBAND_ALTERNATIVE
				+ " , " + EQUIPMENT_BLUETOOTH_NAME
				+ " , " + EQUIPMENT_BLUETOOTH_ADDRESS
				+ " , " + EQUIPMENT_BLUETOOTH_BONDEDSTATE
				+ " , " + EQUIPMENT_BLUETOOTH_TYPE
				+ " , " + EQUIPMENT_MIN_LEVEL
				+ " , " + EQUIPMENT_MAX_LEVEL
				+ " , " + EQUIPMENT_STEP_LEVEL
				+ " , " + EQUIPMENT_MIN_INCLINE
				+ " , " + EQUIPMENT_MAX_INCLINE
				+ " , " + EQUIPMENT_STEP_INCLINE
				+ " , " + EQUIPMENT_DIAMETER
				+ " , " + EQUIPMENT_OVERRIDE_DISTANCE_AKTIV
				+ " , " + EQUIPMENT_OVERRIDE_DISTANCE
				+ " , " + EQUIPMENT_OVERRIDE_DYNAMIC_DISTANCE
				+ " , " + EQUIPMENT_OVERRIDE_DIAMETER_AKTIV
				+ " , " + EQUIPMENT_OVERRIDE_DIAMETER
				+ " , " + EQUIPMENT_LAP_DISTANCE
				+ " , " + EQUIPMENT_CALC_CALORIE_AKTIV
				+ " , " + EQUIPMENT_CALC_CALORIE_NO_HR
				+ " , " + EQUIPMENT_CALC_SPM_RPM
				+ " , " + EQUIPMENT_OVERRIDE_SPEED_DISTANCE_AKTIV
				+ " , " + EQUIPMENT_OVERRIDE_SPEED_DISTANCE_PERCENT
				+ " , " + EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE_AKTIV
				+ " , " + EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE
				+ " , " + EQUIPMENT_OVERRIDE_UPLOAD_AS_RUNNING_AKTIV
                + " , " + EQUIPMENT_SOUND_NEXT_AKTIV
                + " , " + EQUIPMENT_SOUND_END_AKTIV
                + " , " + EQUIPMENT_SOUND_VOLUME
                + " , " + EQUIPMENT_OPTION_AUTO_RESUME_AKTIV
                + " , " + EQUIPMENT_OVERRIDE_SPEED_CALC_DISTANCE_AKTIV
                + " , " + EQUIPMENT_LAUFBAND_RAMP_UP_TIME
				+ " , " + EQUIPMENT_TARGET_MIN_LEVEL
				+ " , " + EQUIPMENT_TARGET_MAX_LEVEL
				+ " , " + EQUIPMENT_TARGET_MIN_INCLINE
				+ " , " + EQUIPMENT_TARGET_MAX_INCLINE
				+ " , " + EQUIPMENT_TARGET_TIME_IN_SEKUNDEN
				+ " , " + EQUIPMENT_TARGET_DISTANCE_IN_METER
				+ " , " + EQUIPMENT_TARGET_CALORIE
				+ " , " + EQUIPMENT_TARGET_STROKE
				+ " , " + EQUIPMENT_TARGET_PROGRAM_TIME_IN_SEKUNDEN
				+ " , " + EQUIPMENT_TARGET_PROGRAM_DISTANCE_IN_METER
				+ " , " + EQUIPMENT_TARGET_PROGRAM_CALORIE
				+ " , " + EQUIPMENT_TARGET_PROGRAM_STROKE
				+ " , " + EQUIPMENT_TARGET_WATT
				+ " , " + EQUIPMENT_TARGET_WATT_TOLERANZ
				+ " , " + EQUIPMENT_TARGET_WATT_REAKTION
				+ " , " + EQUIPMENT_TARGET_WARMUP_IN_SEKUNDEN
				+ " , " + EQUIPMENT_TARGET_COOLDOWN_IN_SEKUNDEN
				+ " , " + EQUIPMENT_TARGET_HRC
				+ " , " + EQUIPMENT_TARGET_HRC_TOLERANZ
				+ " , " + EQUIPMENT_TARGET_HRC_REAKTION
				+ " , " + EQUIPMENT_TARGET_RPM
				+ " , " + EQUIPMENT_TARGET_RPM_TOLERANZ
				+ " , " + EQUIPMENT_TARGET_RPM_REAKTION
				+ " , " + EQUIPMENT_TARGET_SPM
				+ " , " + EQUIPMENT_TARGET_SPM_TOLERANZ
				+ " , " + EQUIPMENT_TARGET_SPM_REAKTION
				+ " , " + EQUIPMENT_TARGET_SPEED
				+ " , " + EQUIPMENT_TARGET_SPEED_TOLERANZ
				+ " , " + EQUIPMENT_TARGET_SPEED_REAKTION
				+ " , " + EQUIPMENT_TARGETMAP_MAP_TYP
				+ " , " + EQUIPMENT_TARGETMAP_MAP_MARKER
				+ " , " + EQUIPMENT_TARGETMAP_MAP_MARKER_COLOR
				+ " , " + EQUIPMENT_TARGETMAP_MAP_BASE
				+ " , " + EQUIPMENT_TARGETMAP_MAP_MIN
				+ " , " + EQUIPMENT_TARGETMAP_MAP_MAX
				+ " , " + EQUIPMENT_TARGETMAP_MAP_DISTANCEBETWEENCALC
				+ " , " + EQUIPMENT_TARGETMAP_MAP_DISTANCESTREETVIEWAROUND
				+ " , " + EQUIPMENT_TARGETMAP_MAP_INCLINEPROLEVELPOSITIV
				+ " , " + EQUIPMENT_TARGETMAP_MAP_INCLINEPROLEVELNEGATIV

                + " , " + EQUIPMENT_SCREEN_START_SIZE
				+ " , " + EQUIPMENT_SCREEN_SMALL_VALUE_1
				+ " , " + EQUIPMENT_SCREEN_SMALL_VALUE_2
				+ " , " + EQUIPMENT_SCREEN_SMALL_VALUE_3
				+ " , " + EQUIPMENT_SCREEN_SMALL_VALUE_4
				+ " , " + EQUIPMENT_SCREEN_SMALL_VALUE_5
				+ " , " + EQUIPMENT_SCREEN_SMALL_VALUE_6
                + " , " + EQUIPMENT_SCREEN_SMALL_VALUE_7
                + " , " + EQUIPMENT_SCREEN_SMALL_VALUE_8
				+ " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_1
				+ " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_2
				+ " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_3
				+ " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_4
				+ " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_5
				+ " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_6
                + " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_7
                + " , " + EQUIPMENT_SCREEN_NORMAL_VALUE_8
				+ " , " + EQUIPMENT_SCREEN_BIG_VALUE_1
				+ " , " + EQUIPMENT_SCREEN_BIG_VALUE_2
				+ " , " + EQUIPMENT_SCREEN_BIG_VALUE_3
				+ " , " + EQUIPMENT_SCREEN_BIG_VALUE_4
				+ " , " + EQUIPMENT_SCREEN_BIG_VALUE_5
				+ " , " + EQUIPMENT_SCREEN_BIG_VALUE_6
                + " , " + EQUIPMENT_SCREEN_BIG_VALUE_7
                + " , " + EQUIPMENT_SCREEN_BIG_VALUE_8
                + "   FROM temp; ";
        /**
         * Runs only after the copy; dropping temp earlier would lose every equipment row.
         */
        private static final String DROP_TABLE_TEMP = "DROP TABLE temp";
        /**
         * Used at version 32, where equipment is dropped and recreated empty, so equipment rows
         * from before that version are not carried over.
         */
        private static final String DROP_TABLE_EQUIPMENT = "DROP TABLE IF EXISTS " + TABLE_NAME_EQUIPMENT;
        private static final String DROP_TABLE_PROGRAM_FOLDER = "DROP TABLE IF EXISTS " + TABLE_NAME_PROGRAM_FOLDER;
        /**
         * IF NOT EXISTS appears on every table the version 50 and 53 upgrade blocks create, so
         * those steps succeed even when the table is already present.
         */
        private static final String CREATE_TABLE_PROGRAM_FOLDER = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PROGRAM_FOLDER + " ("
                + PROGRAM_FOLDER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PROGRAM_FOLDER_PLAN_ID + " INTEGER DEFAULT -1, "
                + PROGRAM_FOLDER_NAME + " " + DATA_FROM_SERVICE_TEXT + ");";
        private static final String DROP_TABLE_PROGRAM_PLAN = "DROP TABLE IF EXISTS " + TABLE_NAME_PROGRAM_PLAN;
        private static final String CREATE_TABLE_PROGRAM_PLAN = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PROGRAM_PLAN + " ("
                + PROGRAM_PLAN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PROGRAM_PLAN_NAME + " " + DATA_FROM_SERVICE_TEXT + ");";
        private static final String DROP_TABLE_EXT_PROGRAM_FOLDER = "DROP TABLE IF EXISTS " + TABLE_NAME_EXT_PROGRAM_FOLDER;
        private static final String CREATE_TABLE_EXT_PROGRAM_FOLDER = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_EXT_PROGRAM_FOLDER + " ("
                + EXT_PROGRAM_FOLDER_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + EXT_PROGRAM_FOLDER_NAME + " " + DATA_FROM_SERVICE_TEXT + ");";
        private static final String DROP_TABLE_TRACK_FOLDER = "DROP TABLE IF EXISTS " + TABLE_NAME_TRACK_FOLDER;
        private static final String CREATE_TABLE_TRACK_FOLDER = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_TRACK_FOLDER + " ("
                + TRACK_FOLDER_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TRACK_FOLDER_NAME + " " + DATA_FROM_SERVICE_TEXT + ");";

        private static final String DATABASE_ALTER_TRACK_FOLDER_ID = "ALTER TABLE " + TABLE_NAME_TRACK
                + " ADD COLUMN " + TRACK_FOLDER_ID + " INTEGER DEFAULT -1;";
        private static final String DROP_TABLE_PROGRAM_FAVORITE = "DROP TABLE IF EXISTS " + TABLE_NAME_PROGRAM_FAVORITE;
        private static final String CREATE_TABLE_PROGRAM_FAVORITE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PROGRAM_FAVORITE + " ("
                + PROGRAM_FAVORITE_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PROGRAM_FAVORITE_PROGRAM_TYPE + " INTEGER DEFAULT -1, "
                + PROGRAM_FAVORITE_PROGRAM_UID + " INTEGER DEFAULT -1 );";

        private static final String DROP_TABLE_META = "DROP TABLE IF EXISTS " + TABLE_NAME_META;
		/**
		 * Meta and shared declare no primary key; their single row is found by the uid value 1
		 * that onCreate inserts and that updateMeta and updateShared select on. LONG matches none
		 * of SQLite's affinity keywords, so the timestamp column gets numeric affinity and keeps
		 * the milliseconds as an integer.
		 */
		private static final String CREATE_TABLE_META = "CREATE TABLE " + TABLE_NAME_META + " ("
				+ META_UID + " INTEGER, "
				+ META_LAST_MODIFY_UTC + " LONG, "
				+ META_DATA + " " + DATA_FROM_SERVICE_TEXT + ");";
		private static final String DROP_TABLE_SHARED = "DROP TABLE IF EXISTS " + TABLE_NAME_SHARED;
		private static final String CREATE_TABLE_SHARED = "CREATE TABLE " + TABLE_NAME_SHARED + " ("
				+ SHARED_UID + " INTEGER, "
				+ SHARED_SERIALIZE + " " + DATA_FROM_SERVICE_TEXT + ");";
		private static final String DROP_TABLE_USER = "DROP TABLE IF EXISTS " + TABLE_NAME_USER;
		/**
		 * Built with every user column at once for new installs; the ALTERs above add the same
		 * columns to older databases, each only once its version is passed.
		 */
		private static final String CREATE_TABLE_USER = "CREATE TABLE " + TABLE_NAME_USER + " ("
				+ USER_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + USER_AKTIV + " INTEGER, "
				+ USER_DATETIME + " LONG, "
				+ USER_NAME + " " + DATA_FROM_SERVICE_TEXT + ", "
				+ USER_BIRTHDAY + " LONG, "
				+ USER_HEIGHT + " INTEGER, "
				+ USER_WEIGHT + " FLOAT, "
				+ USER_SEX + " INTEGER, "
                + USER_FTP + " FLOAT, "
				+ USER_PICTURE + " BLOB, "
				+ USER_GARMIN_USERNAME + " " + DATA_FROM_SERVICE_TEXT + ", "
				+ USER_GARMIN_PASSWORD + " " + DATA_FROM_SERVICE_TEXT + ", "
				+ USER_GARMIN_UPLOAD + " INTEGER, "
                + USER_GOOGLEFIT_EMAIL + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_GOOGLEFIT_UPLOAD + " INTEGER, "
                + USER_STRAVA_ACCESSTOKEN + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_STRAVA_REFRESHTOKEN + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_STRAVA_EXPIRED_AT + " INTEGER, "
                + USER_STRAVA_ATHLETE_ID + " INTEGER, "
                + USER_STRAVA_ATHLETE_NAME + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_STRAVA_UPLOAD + " INTEGER, "
                + USER_TRAININGPEAKS_ACCESSTOKEN + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_TRAININGPEAKS_REFRESHTOKEN + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_TRAININGPEAKS_EXPIRED_AT + " INTEGER, "
                + USER_TRAININGPEAKS_ATHLETE_ID + " INTEGER, "
                + USER_TRAININGPEAKS_ATHLETE_NAME + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_TRAININGPEAKS_UPLOAD + " INTEGER, "
                + USER_RUNALYZE_ACCESSTOKEN + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_RUNALYZE_REFRESHTOKEN + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_RUNALYZE_EXPIRED_AT + " INTEGER, "
                + USER_RUNALYZE_ATHLETE_ID + " INTEGER, "
                + USER_RUNALYZE_ATHLETE_NAME + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_RUNALYZE_UPLOAD + " INTEGER, "
                + USER_AUTO_EXPORT_CSV + " INTEGER, "
                + USER_AUTO_EXPORT_TCX + " INTEGER, "
                + USER_AUTO_EXPORT_FIT + " INTEGER, "
                + USER_HEARTRATE_DEVICE + " INTEGER, "
                + USER_HOMETRAINER_UID + " INTEGER, "
                + USER_ANT_DEVICENAME + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_ANT_DEVICEADDRESS + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_BTLE_DEVICENAME + " " + DATA_FROM_SERVICE_TEXT + ", "
                + USER_BTLE_DEVICEADDRESS + " INTEGER );";
		private static final String DROP_TABLE_EXT_PROGRAM = "DROP TABLE IF EXISTS " + TABLE_NAME_EXT_PROGRAM;
		/**
		 * Runs in onCreate and again at version 32. Since it already lists the folder id and the
		 * second data array, a database that took the version 32 path meets duplicate column
		 * errors when versions 44 and 53 add them, which execDb lets pass.
		 */
		private static final String CREATE_TABLE_EXT_PROGRAM = "CREATE TABLE " + TABLE_NAME_EXT_PROGRAM + " ("
				+ EXT_PROGRAM_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + EXT_PROGRAM_FOLDER_ID + " INTEGER DEFAULT -1, "
				+ EXT_PROGRAM_NAME + " " + DATA_FROM_SERVICE_TEXT + ", "
				+ EXT_PROGRAM_NOTICE + " " + DATA_FROM_SERVICE_TEXT + ", "
				+ EXT_PROGRAM_TYP + " INTEGER, "
				+ EXT_PROGRAM_HAS_INCLINE + " INTEGER, "
				+ EXT_PROGRAM_HAS_LEVEL + " INTEGER, "
				+ EXT_PROGRAM_HAS_ONLY_LEVELINCLINE + " INTEGER, "
				+ EXT_PROGRAM_HAS_TIME + " INTEGER, "
				+ EXT_PROGRAM_HAS_DISTANCE + " INTEGER, "
				+ EXT_PROGRAM_HAS_STROKE + " INTEGER, "
				+ EXT_PROGRAM_HAS_TEST + " INTEGER, "
				+ EXT_PROGRAM_HAS_RPM + " INTEGER, "
				+ EXT_PROGRAM_HAS_WATT + " INTEGER, "
				+ EXT_PROGRAM_HAS_SPEED + " INTEGER, "
				+ EXT_PROGRAM_HAS_HRC + " INTEGER, "
				+ EXT_PROGRAM_HAS_SPM + " INTEGER, "
				+ EXT_PROGRAM_HAS_WARMUP + " INTEGER, "
				+ EXT_PROGRAM_HAS_COOLDOWN + " INTEGER, "
				+ EXT_PROGRAM_DATAARRAY + " " + DATA_FROM_SERVICE_TEXT + ", "
				+ EXT_PROGRAM_DATAARRAY_V2 + " " + DATA_FROM_SERVICE_TEXT + ");";
        private static final String CREATE_TABLE_FTP_PROGRAM = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_FTP_PROGRAM + " ("
                + FTP_PROGRAM_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FTP_PROGRAM_FOLDER_ID + " INTEGER DEFAULT -1, "
                + FTP_PROGRAM_NAME + " " + DATA_FROM_SERVICE_TEXT + ", "
                + FTP_PROGRAM_NOTICE + " " + DATA_FROM_SERVICE_TEXT + ", "
                + FTP_PROGRAM_TAGS + " " + DATA_FROM_SERVICE_TEXT + ", "
                + FTP_PROGRAM_TYP + " INTEGER, "
                + FTP_PROGRAM_DATA + " " + DATA_FROM_SERVICE_TEXT + ");";

		/**
		 * Always the newest equipment layout: onCreate, the version 32 rebuild and the version 44
		 * rebuild all use it. A table rebuilt at 44 therefore already has the columns later
		 * versions add, and those ALTERs end in duplicate column errors that execDb tolerates.
		 */
		private static final String CREATE_TABLE_EQUIPMENT = "CREATE TABLE " + TABLE_NAME_EQUIPMENT + " ("
				+ EQUIPMENT_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ EQUIPMENT_VERSION + " INTEGER DEFAULT 1, "
				+ EQUIPMENT_TYPE + " INTEGER, "
				+ EQUIPMENT_HOMETRAINER_ID + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_USER_UID + " INTEGER, "
				+ EQUIPMENT_AKTIV + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_BEZEICHNUNG + " " + DATA_FROM_SERVICE_TEXT + ", "
				+ EQUIPMENT_PROTOKOLL_TYP + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_ICONSOLE_LAUFBAND_ALTERNATIVE + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_BLUETOOTH_NAME + " " + DATA_FROM_SERVICE_TEXT + ", "
				+ EQUIPMENT_BLUETOOTH_ADDRESS + " " + DATA_FROM_SERVICE_TEXT + ", "
				+ EQUIPMENT_BLUETOOTH_BONDEDSTATE + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_BLUETOOTH_TYPE + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_MIN_LEVEL + " REAL DEFAULT 0, "
				+ EQUIPMENT_MAX_LEVEL + " REAL DEFAULT 0, "
				+ EQUIPMENT_STEP_LEVEL + " REAL DEFAULT 1, "
				+ EQUIPMENT_MIN_INCLINE + " REAL DEFAULT 0, "
				+ EQUIPMENT_MAX_INCLINE + " REAL DEFAULT 0, "
				+ EQUIPMENT_STEP_INCLINE + " REAL DEFAULT 1, "
                + EQUIPMENT_MIN_WATT + " REAL DEFAULT 0, "
                + EQUIPMENT_MAX_WATT + " REAL DEFAULT 0, "
                + EQUIPMENT_STEP_WATT + " REAL DEFAULT 1, "
                + EQUIPMENT_SUPPORT_WATT_TARGET + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_DIAMETER + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_OVERRIDE_DISTANCE_AKTIV + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_OVERRIDE_DISTANCE + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_OVERRIDE_DYNAMIC_DISTANCE + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_OVERRIDE_DIAMETER_AKTIV + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_OVERRIDE_DIAMETER + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_LAP_DISTANCE + " INTEGER DEFAULT 1000, "
				+ EQUIPMENT_CALC_CALORIE_AKTIV + " INTEGER DEFAULT 0, "
                + EQUIPMENT_CALC_CALORIE_NO_HR + " INTEGER DEFAULT 75, "
				+ EQUIPMENT_CALC_SPM_RPM + " INTEGER DEFAULT 0, "
                + EQUIPMENT_OVERRIDE_SPEED_DISTANCE_AKTIV + " INTEGER DEFAULT 0, "
                + EQUIPMENT_OVERRIDE_SPEED_DISTANCE_PERCENT + " INTEGER DEFAULT 100, "
                + EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE_AKTIV + " INTEGER DEFAULT 0, "
				+ EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE + " INTEGER DEFAULT 1000, "
				+ EQUIPMENT_OVERRIDE_UPLOAD_AS_RUNNING_AKTIV + " INTEGER DEFAULT 0, "
                + EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE + " INTEGER DEFAULT 0, "
                + EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE_SERIALNUMBER + " INTEGER DEFAULT 0, "
                + EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE_SOFTWAREVERSION + " REAL DEFAULT 0, "
                + EQUIPMENT_SOUND_NEXT_AKTIV + " INTEGER DEFAULT 0 NOT NULL, "
                + EQUIPMENT_SOUND_END_AKTIV + " INTEGER DEFAULT 0 NOT NULL, "
                + EQUIPMENT_SOUND_VOLUME + " INTEGER DEFAULT 100 NOT NULL, "
                + EQUIPMENT_OPTION_AUTO_RESUME_AKTIV + " INTEGER DEFAULT 0 NOT NULL, "
                + EQUIPMENT_OVERRIDE_SPEED_CALC_DISTANCE_AKTIV + " INTEGER DEFAULT 0 NOT NULL, "
                + EQUIPMENT_LAUFBAND_RAMP_UP_TIME + " INTEGER DEFAULT 5 NOT NULL, "
                + EQUIPMENT_SETTINGS + " " + DATA_FROM_SERVICE_TEXT + ", "

                + EQUIPMENT_TARGET_MIN_WATT + " REAL, "
                + EQUIPMENT_TARGET_MAX_WATT + " REAL, "
				+ EQUIPMENT_TARGET_MIN_LEVEL + " REAL, "
				+ EQUIPMENT_TARGET_MAX_LEVEL + " REAL, "
				+ EQUIPMENT_TARGET_MIN_INCLINE + " REAL, "
				+ EQUIPMENT_TARGET_MAX_INCLINE + " REAL, "
				+ EQUIPMENT_TARGET_TIME_IN_SEKUNDEN + " INTEGER, "
				+ EQUIPMENT_TARGET_DISTANCE_IN_METER + " INTEGER, "
				+ EQUIPMENT_TARGET_CALORIE + " INTEGER, "
				+ EQUIPMENT_TARGET_STROKE + " INTEGER, "
				+ EQUIPMENT_TARGET_PROGRAM_TIME_IN_SEKUNDEN + " INTEGER, "
				+ EQUIPMENT_TARGET_PROGRAM_DISTANCE_IN_METER + " INTEGER, "
				+ EQUIPMENT_TARGET_PROGRAM_CALORIE + " INTEGER, "
				+ EQUIPMENT_TARGET_PROGRAM_STROKE + " INTEGER, "
				+ EQUIPMENT_TARGET_WATT + " INTEGER, "
				+ EQUIPMENT_TARGET_WATT_TOLERANZ + " INTEGER, "
				+ EQUIPMENT_TARGET_WATT_REAKTION + " INTEGER, "
				+ EQUIPMENT_TARGET_WARMUP_IN_SEKUNDEN + " INTEGER, "
				+ EQUIPMENT_TARGET_COOLDOWN_IN_SEKUNDEN + " INTEGER, "
				+ EQUIPMENT_TARGET_HRC + " INTEGER, "
				+ EQUIPMENT_TARGET_HRC_TOLERANZ + " INTEGER, "
				+ EQUIPMENT_TARGET_HRC_REAKTION + " INTEGER, "
				+ EQUIPMENT_TARGET_RPM + " INTEGER, "
				+ EQUIPMENT_TARGET_RPM_TOLERANZ + " INTEGER, "
				+ EQUIPMENT_TARGET_RPM_REAKTION + " INTEGER, "
				+ EQUIPMENT_TARGET_SPM + " INTEGER, "
				+ EQUIPMENT_TARGET_SPM_TOLERANZ + " INTEGER, "
				+ EQUIPMENT_TARGET_SPM_REAKTION + " INTEGER, "
				+ EQUIPMENT_TARGET_SPEED + " REAL, "
				+ EQUIPMENT_TARGET_SPEED_TOLERANZ + " REAL, "
				+ EQUIPMENT_TARGET_SPEED_REAKTION + " INTEGER, "
				+ EQUIPMENT_TARGETMAP_MAP_TYP + " INTEGER, "
				+ EQUIPMENT_TARGETMAP_MAP_MARKER + " INTEGER DEFAULT 1 NOT NULL, "
				+ EQUIPMENT_TARGETMAP_MAP_MARKER_COLOR + " INTEGER DEFAULT -65536 NOT NULL, "
				+ EQUIPMENT_TARGETMAP_MAP_BASE + " REAL, "
                + EQUIPMENT_TARGETMAP_MAP_MIN + " REAL, "
                + EQUIPMENT_TARGETMAP_MAP_MAX + " REAL, "
                + EQUIPMENT_TARGETMAP_MAP_DISTANCEBETWEENCALC + " REAL DEFAULT 100 NOT NULL, "
                + EQUIPMENT_TARGETMAP_MAP_DISTANCESTREETVIEWAROUND + " REAL DEFAULT 100 NOT NULL, "
                + EQUIPMENT_TARGETMAP_MAP_INCLINEPROLEVELPOSITIV + " REAL DEFAULT 1 NOT NULL, "
                + EQUIPMENT_TARGETMAP_MAP_INCLINEPROLEVELNEGATIV + " REAL DEFAULT 1 NOT NULL, "
                + EQUIPMENT_TARGETMAP_SETTINGS + " " + DATA_FROM_SERVICE_TEXT + ", "

                + EQUIPMENT_TARGETFTP_WATT_TOLERANZ + " REAL DEFAULT -1 NOT NULL, "
                + EQUIPMENT_TARGETFTP_WATT_REAKTION + " REAL DEFAULT -1 NOT NULL, "
                + EQUIPMENT_TARGETFTP_LEVEL_STEP + " REAL DEFAULT -1 NOT NULL, "
                + EQUIPMENT_TARGETFTP_WATT_STEP + " REAL DEFAULT -1 NOT NULL, "
                + EQUIPMENT_TARGETFTP_WATT_MODUS_REGELUNG + " INTEGER DEFAULT -1 NOT NULL, "

                + EQUIPMENT_SCREEN_START_SIZE + " INTEGER DEFAULT 0 NOT NULL, "
				+ EQUIPMENT_SCREEN_SMALL_VALUE_1 + " INTEGER DEFAULT -1 NOT NULL, "
				+ EQUIPMENT_SCREEN_SMALL_VALUE_2 + " INTEGER DEFAULT -1 NOT NULL, "
				+ EQUIPMENT_SCREEN_SMALL_VALUE_3 + " INTEGER DEFAULT -1 NOT NULL, "
				+ EQUIPMENT_SCREEN_SMALL_VALUE_4 + " INTEGER DEFAULT -1 NOT NULL, "
				+ EQUIPMENT_SCREEN_SMALL_VALUE_5 + " INTEGER DEFAULT -1 NOT NULL, "
                + EQUIPMENT_SCREEN_SMALL_VALUE_6 + " INTEGER DEFAULT -1 NOT NULL, "
                + EQUIPMENT_SCREEN_SMALL_VALUE_7 + " INTEGER DEFAULT -1 NOT NULL, "
                + EQUIPMENT_SCREEN_SMALL_VALUE_8 + " INTEGER DEFAULT -1 NOT NULL, "
                + EQUIPMENT_SCREEN_NORMAL_VALUE_1 + " INTEGER DEFAULT -1 NOT NULL, "
				+ EQUIPMENT_SCREEN_NORMAL_VALUE_2 + " INTEGER DEFAULT -1 NOT NULL, "
				+ EQUIPMENT_SCREEN_NORMAL_VALUE_3 + " INTEGER DEFAULT -1 NOT NULL, "
				+ EQUIPMENT_SCREEN_NORMAL_VALUE_4 + " INTEGER DEFAULT -1 NOT NULL, "
				+ EQUIPMENT_SCREEN_NORMAL_VALUE_5 + " INTEGER DEFAULT -1 NOT NULL, "
                + EQUIPMENT_SCREEN_NORMAL_VALUE_6 + " INTEGER DEFAULT -1 NOT NULL, "
                + EQUIPMENT_SCREEN_NORMAL_VALUE_7 + " INTEGER DEFAULT -1 NOT NULL, "
                + EQUIPMENT_SCREEN_NORMAL_VALUE_8 + " INTEGER DEFAULT -1 NOT NULL, "
                + EQUIPMENT_SCREEN_BIG_VALUE_1 + " INTEGER DEFAULT -1 NOT NULL, "
				+ EQUIPMENT_SCREEN_BIG_VALUE_2 + " INTEGER DEFAULT -1 NOT NULL, "
				+ EQUIPMENT_SCREEN_BIG_VALUE_3 + " INTEGER DEFAULT -1 NOT NULL, "
				+ EQUIPMENT_SCREEN_BIG_VALUE_4 + " INTEGER DEFAULT -1 NOT NULL, "
				+ EQUIPMENT_SCREEN_BIG_VALUE_5 + " INTEGER DEFAULT -1 NOT NULL, "
                + EQUIPMENT_SCREEN_BIG_VALUE_6 + " INTEGER DEFAULT -1 NOT NULL, "
                + EQUIPMENT_SCREEN_BIG_VALUE_7 + " INTEGER DEFAULT -1 NOT NULL, "
                + EQUIPMENT_SCREEN_BIG_VALUE_8 + " INTEGER DEFAULT -1 NOT NULL );";
		private static final String DROP_TABLE_TRACK = "DROP TABLE IF EXISTS " + TABLE_NAME_TRACK;
		private static final String CREATE_TABLE_TRACK = "CREATE TABLE " + TABLE_NAME_TRACK + " ("
				+ TRACK_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + TRACK_FOLDER_ID + " INTEGER DEFAULT -1, "
                + TRACK_IMPORT_DATETIME_UTC + " LONG, "
				+ TRACK_INTERN + " INTEGER, "
				+ TRACK_FILENAME + " " + DATA_FROM_SERVICE_TEXT + ", "
				+ TRACK_NAME + " " + DATA_FROM_SERVICE_TEXT + ", "
                + TRACK_NOTICE + " " + DATA_FROM_SERVICE_TEXT + ", "
				+ TRACK_DATA + " " + DATA_FROM_SERVICE_TEXT + ", "
				+ TRACK_DISTANCE + " INTEGER, "
				+ TRACK_MIN_ELEVATION + " INTEGER, "
				+ TRACK_BASE_ELEVATION + " INTEGER, "
				+ TRACK_MAX_ELEVATION + " INTEGER, "
				+ TRACK_POSITIV_INCLINE + " INTEGER, "
				+ TRACK_NEGATIV_INCLINE + " INTEGER);";

		/*db methods*/
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// All tables are created in one try block; the first failing statement skips the
			// remaining creates and both default rows, leaving whatever was already created. The
			// default rows come only after every create succeeded, because updateMeta and
			// updateShared only update row 1 and never insert it.
			try
			{
				MyLog.debug("DB created");
				// tables
				db.execSQL(CREATE_TABLE_META);            	// meta
				db.execSQL(CREATE_TABLE_SHARED);            // shared
				db.execSQL(CREATE_TABLE_USER);				// user
				db.execSQL(CREATE_TABLE_EXT_PROGRAM);			// externe programme
                db.execSQL(CREATE_TABLE_EXT_PROGRAM_FOLDER);	// externe programme folder
                db.execSQL(CREATE_TABLE_FTP_PROGRAM);           // FTP programme
                db.execSQL(CREATE_TABLE_PROGRAM_FOLDER);        // Programm folder
                db.execSQL(CREATE_TABLE_PROGRAM_PLAN);          // Programm plan
				db.execSQL(CREATE_TABLE_EQUIPMENT);			// equipment
				db.execSQL(CREATE_TABLE_TRACK);				// track
                db.execSQL(CREATE_TABLE_TRACK_FOLDER);        // Track folder
                db.execSQL(CREATE_TABLE_PROGRAM_FAVORITE);    // Program favorite
			}
			catch (SQLException e)
			{
				MyLog.error("Error creating DB: " + e.getMessage());
				return;
			}

			// Meta row 1 gets the current time, so checkDBUpdate finds a timestamp even on a fresh
			// database.
			creatDefaultMeta(db);   // empty line in meta
			// Shared row 1 starts with an empty string, which getShared reads as nothing to
			// restore.
			creatDefaultShared(db); // default data for table shared
		}

		/**
		 * Runs each block whose version is above oldVersion, in ascending order; a database at 42
		 * runs the blocks for 43 through 53. Each step goes through execDb, and the first failure
		 * other than a duplicate returns at once, so no later step runs in this call. newVersion
		 * is only logged; a schema change needs a new block after the last one and
		 * DATABASE_VERSION raised to match.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			MyLog.info("oldVersion=" + oldVersion , " newVersion=" + newVersion);

			// No steps exist for version 30 or lower, so such a database begins with this block.
			if (oldVersion < 31)
			{
				if (!execDb(db, 31, DATABASE_ALTER_USER_STRAVA_CODE)) return;
				if (!execDb(db, 31, DATABASE_ALTER_USER_STRAVA_UPLOAD)) return;
			}

			if (oldVersion < 32)
			{
				// Version 32 adds the user flag, drops a table named program, creates ext_program,
				// then drops and recreates equipment, which discards every equipment row stored
				// before this version.
				if (!execDb(db, 32, DATABASE_ALTER_USER_AKTIV)) return;
				if (!execDb(db, 32, "DROP TABLE IF EXISTS program")) return;
				if (!execDb(db, 32, CREATE_TABLE_EXT_PROGRAM)) return;
				if (!execDb(db, 32, DROP_TABLE_EQUIPMENT)) return;
				if (!execDb(db, 32, CREATE_TABLE_EQUIPMENT)) return;
			}

			if (oldVersion < 34)
			{
				// Independent ALTERs, so their order does not change the schema; a non-duplicate
				// failure in the first still stops the block before the second.
				if (!execDb(db, 34, DATABASE_ALTER_EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE)) return;
				if (!execDb(db, 34, DATABASE_ALTER_EQUIPMENT_OVERRIDE_RPM_CALC_DISTANCE_AKTIV)) return;
			}

			if (oldVersion < 35)
			{
				if (!execDb(db, 35, DATABASE_ALTER_EQUIPMENT_SOUND_NEXT_AKTIV)) return;
				if (!execDb(db, 35, DATABASE_ALTER_EQUIPMENT_SOUND_END_AKTIV)) return;
				if (!execDb(db, 35, DATABASE_ALTER_EQUIPMENT_SOUND_VOLUME)) return;
			}

			if (oldVersion < 36)
			{
				if (!execDb(db, 36, DATABASE_ALTER_EQUIPMENT_OPTION_AUTO_RESUME_AKTIV)) return;
			}

			if (oldVersion < 37)
			{
				if (!execDb(db, 37, DATABASE_ALTER_EQUIPMENT_OVERRIDE_SPEED_CALC_DISTANCE_AKTIV)) return;
			}

			if (oldVersion < 38)
			{
				if (!execDb(db, 38, DATABASE_ALTER_EQUIPMENT_LAUFBAND_RAMP_UP_TIME)) return;
			}

			if (oldVersion < 39)
			{
				// Adds the first six display slots of each size, each starting at -1; slots 7 and
				// 8 follow in the version 43 block.
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_START_SIZE)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_1)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_2)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_3)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_4)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_5)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_6)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_1)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_2)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_3)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_4)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_5)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_6)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_1)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_2)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_3)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_4)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_5)) return;
				if (!execDb(db, 39, DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_6)) return;
			}

			if (oldVersion < 40)
			{
				if (!execDb(db, 40, DATABASE_ALTER_USER_STRAVA_ACCESSTOKEN)) return;
				if (!execDb(db, 40, DATABASE_ALTER_USER_STRAVA_REFRESHTOKEN)) return;
				if (!execDb(db, 40, DATABASE_ALTER_USER_STRAVA_EXPIRED_AT)) return;
				if (!execDb(db, 40, DATABASE_ALTER_USER_STRAVA_ATHLETE_ID)) return;
				if (!execDb(db, 40, DATABASE_ALTER_USER_STRAVA_ATHLETE_NAME)) return;
			}

			if (oldVersion < 41)
			{
                if (!execDb(db, 41, DATABASE_ALTER_EQUIPMENT_ICONSOLE_LAUFBAND_ALTERNATIVE)) return;
				if (!execDb(db, 41, DATABASE_ALTER_EQUIPMENT_CALC_CALORIE_AKTIV)) return;
				if (!execDb(db, 41, DATABASE_ALTER_EQUIPMENT_CALC_CALORIE_NO_HR)) return;
			}

			if (oldVersion < 42)
			{
				if (!execDb(db, 42, DATABASE_ALTER_EQUIPMENT_STEP_LEVEL)) return;
			}

			if (oldVersion < 43)
			{
                if (!execDb(db, 43, DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_7)) return;
                if (!execDb(db, 43, DATABASE_ALTER_EQUIPMENT_SCREEN_SMALL_VALUE_8)) return;
                if (!execDb(db, 43, DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_7)) return;
                if (!execDb(db, 43, DATABASE_ALTER_EQUIPMENT_SCREEN_NORMAL_VALUE_8)) return;
                if (!execDb(db, 43, DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_7)) return;
                if (!execDb(db, 43, DATABASE_ALTER_EQUIPMENT_SCREEN_BIG_VALUE_8)) return;
			}

			if (oldVersion < 44)
            {
                if (!execDb(db, 44, DATABASE_ALTER_EQUIPMENT_VERSION)) return;
                if (!execDb(db, 44, DATABASE_ALTER_EQUIPMENT_STEP_INCLINE)) return;
                if (!execDb(db, 44, DATABASE_ALTER_EXT_PROGRAM_DATAARRAY_V2)) return;
                // Order matters: the two ALTERs above put version and step_incline on the old
                // table so the copy can select them, the rename frees the name for the new table,
                // the copy must finish before temp is dropped, and the divisions must follow the
                // copy to work on REAL columns.
                if (!execDb(db, 44, RENAME_TABLE_NAME_EQUIPMENT_TO_TEMP)) return;
                if (!execDb(db, 44, CREATE_TABLE_EQUIPMENT)) return;
                if (!execDb(db, 44, INSERT_TEMP_TABLE_IN_NEW_EQUIPMENT)) return;
                if (!execDb(db, 44, DROP_TABLE_TEMP)) return;
				// Rescales levels only for protocol types listed in
				// UPDATE_EQUIPMENT_MIN_MAX_TO_REAL; all other equipment keeps its level values.
				if (!execDb(db, 44, UPDATE_EQUIPMENT_MIN_MAX_TO_REAL)) return;
				if (!execDb(db, 44, UPDATE_EQUIPMENT_SPEED_TO_REAL)) return;
				// Simulator equipment is deleted last, after both rescaling steps, so none of it
				// remains in the upgraded table.
				if (!execDb(db, 44, DELETE_EQUIPMENT_SIMULATOREN)) return;
            }

			if (oldVersion < 45)
			{
				// Drops the hometrainer table, which nothing in this helper creates, then adds the
				// equipment settings text column.
				if (!execDb(db, 45, DROP_TABLE_HOMETRAINER)) return;
				if (!execDb(db, 45, DATABASE_ALTER_EQUIPMENT_SETTINGS)) return;
            }

			if (oldVersion < 46)
			{
                if (!execDb(db, 46, DATABASE_ALTER_EQUIPMENT_TARGETMAP_SETTINGS)) return;
            }

			if (oldVersion < 47)
			{
				if (!execDb(db, 47, DATABASE_ALTER_USER_AUTO_EXPORT_CSV)) return;
				if (!execDb(db, 47, DATABASE_ALTER_USER_AUTO_EXPORT_TCX)) return;
				if (!execDb(db, 47, DATABASE_ALTER_USER_AUTO_EXPORT_FIT)) return;
			}

			if (oldVersion < 48)
			{
				if (!execDb(db, 48, DATABASE_ALTER_USER_TRAININGPEAKS_ACCESSTOKEN)) return;
				if (!execDb(db, 48, DATABASE_ALTER_USER_TRAININGPEAKS_REFRESHTOKEN)) return;
				if (!execDb(db, 48, DATABASE_ALTER_USER_TRAININGPEAKS_EXPIRED_AT)) return;
				if (!execDb(db, 48, DATABASE_ALTER_USER_TRAININGPEAKS_ATHLETE_ID)) return;
				if (!execDb(db, 48, DATABASE_ALTER_USER_TRAININGPEAKS_ATHLETE_NAME)) return;
				if (!execDb(db, 48, DATABASE_ALTER_USER_TRAININGPEAKS_UPLOAD)) return;
			}

			if (oldVersion < 49)
			{
				if (!execDb(db, 49, DATABASE_ALTER_EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE)) return;
				if (!execDb(db, 49, DATABASE_ALTER_EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE_SERIALNUMBER)) return;
				if (!execDb(db, 49, DATABASE_ALTER_EQUIPMENT_OVERRIDE_UPLOAD_AS_DEVICE_SOFTWAREVERSION)) return;
			}

			if (oldVersion < 50)
			{
				// Creates three tables with IF NOT EXISTS, then adds the user ftp column and the
				// watt and targetftp equipment columns; on an equipment table rebuilt at 44 those
				// ALTERs meet duplicate columns and carry on.
				if (!execDb(db, 50, CREATE_TABLE_FTP_PROGRAM)) return;
                if (!execDb(db, 50, CREATE_TABLE_PROGRAM_FOLDER)) return;
                if (!execDb(db, 50, CREATE_TABLE_PROGRAM_PLAN)) return;
                if (!execDb(db, 50, DATABASE_ALTER_USER_FTP)) return;
                if (!execDb(db, 50, DATABASE_ALTER_EQUIPMENT_MIN_WATT)) return;
                if (!execDb(db, 50, DATABASE_ALTER_EQUIPMENT_MAX_WATT)) return;
                if (!execDb(db, 50, DATABASE_ALTER_EQUIPMENT_STEP_WATT)) return;
                if (!execDb(db, 50, DATABASE_ALTER_EQUIPMENT_SUPPORT_WATT_TARGET)) return;
                if (!execDb(db, 50, DATABASE_ALTER_EQUIPMENT_TARGETFTP_WATT_TOLERANZ)) return;
                if (!execDb(db, 50, DATABASE_ALTER_EQUIPMENT_TARGETFTP_WATT_REAKTION)) return;
                if (!execDb(db, 50, DATABASE_ALTER_EQUIPMENT_TARGETFTP_WATT_STEP)) return;
                if (!execDb(db, 50, DATABASE_ALTER_EQUIPMENT_TARGETFTP_WATT_REGELUNG_AUTO)) return;
                if (!execDb(db, 50, DATABASE_ALTER_EQUIPMENT_TARGET_MIN_WATT)) return;
                if (!execDb(db, 50, DATABASE_ALTER_EQUIPMENT_TARGET_MAX_WATT)) return;
            }

            if (oldVersion < 51)
            {
                if (!execDb(db, 51, DATABASE_ALTER_EQUIPMENT_TARGETFTP_LEVEL_STEP)) return;
                // Runs after version 50 has created the column and sets the watt step to -1 on
                // every equipment row.
                if (!execDb(db, 51, UPDATE_EQUIPMENT_TARGETFTP_WATT_STEP)) return;
            }

            if (oldVersion < 52)
            {
                if (!execDb(db, 52, DATABASE_ALTER_USER_RUNALYZE_ACCESSTOKEN)) return;
                if (!execDb(db, 52, DATABASE_ALTER_USER_RUNALYZE_REFRESHTOKEN)) return;
                if (!execDb(db, 52, DATABASE_ALTER_USER_RUNALYZE_EXPIRED_AT)) return;
                if (!execDb(db, 52, DATABASE_ALTER_USER_RUNALYZE_ATHLETE_ID)) return;
                if (!execDb(db, 52, DATABASE_ALTER_USER_RUNALYZE_ATHLETE_NAME)) return;
                if (!execDb(db, 52, DATABASE_ALTER_USER_RUNALYZE_UPLOAD)) return;
            }

            if (oldVersion < 53)
            {
                // The folder tables are created before the folder id columns that point at them;
                // the last step's result is not checked because no step follows it.
                if (!execDb(db, 53, CREATE_TABLE_EXT_PROGRAM_FOLDER)) return;
                if (!execDb(db, 53, CREATE_TABLE_TRACK_FOLDER)) return;
                if (!execDb(db, 53, DATABASE_ALTER_EXT_PROGRAM_FOLDER_ID)) return;
                if (!execDb(db, 53, DATABASE_ALTER_TRACK_FOLDER_ID)) return;
                execDb(db, 53, CREATE_TABLE_PROGRAM_FAVORITE);
            }
		}

		/**
		 * Runs one statement and reports whether the upgrade may continue. A SQLException whose
		 * message contains duplicate, as SQLite reports when adding a column that already exists,
		 * is logged and counted as success; any other SQLException returns false. Example:
		 * re-adding the step level column to a table that has it returns true. A SQLException
		 * without message makes requireNonNull throw NullPointerException, which is not caught
		 * here; despite its name, the last parameter takes any statement.
		 */
		private boolean execDb(SQLiteDatabase db, int version, String createTableSql)
		{
			try
			{
				db.execSQL(createTableSql);
				MyLog.debug("Execute DB update to " + version + " SQL: " + createTableSql);
			}
			catch (SQLException e)
			{
				MyLog.error("Error updateing DB to " + version + ": " + e.getMessage());
				if (!Objects.requireNonNull(e.getMessage()).contains("duplicate"))
				{
					return false;
				}
				else
				{
					MyLog.error("Error updateing DB (duplicate) but continue work");
				}
			}

			return true;
		}

		/**
		 * Returns the column names of a table from a query limited to one row; names are available
		 * even when the table is empty. Example: the meta table gives meta_uid,
		 * meta_last_modify_utc and meta_data in that order. A failing query, such as one on a
		 * missing table, is logged and returns null, and the cursor is closed on both paths.
		 */
		public static List<String> GetColumns(SQLiteDatabase db, String tableName)
		{
			ArrayList<String> ar = null;
			Cursor c = null;
			try
			{
				c = db.rawQuery("select * from " + tableName + " limit 1", null);
				if (c != null)
				{
					ar = new ArrayList<>(Arrays.asList(c.getColumnNames()));
				}
			}
			catch (Exception e)
			{
				MyLog.error(tableName + " " + e.getMessage() + " " + e);
				e.printStackTrace();
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}
			return ar;
		}

		/**
		 * Puts delim between neighbouring elements and nothing at the ends: a, b and c with ", "
		 * give "a, b, c"; one element gives that element alone, an empty list gives an empty
		 * string, and a null element is appended as the text null.
		 */
		public static String join(List<String> list, String delim)
		{
			StringBuilder buf = new StringBuilder();
			int num = list.size();
			for (int i = 0; i < num; i++)
			{
				if (i != 0)
				{
					buf.append(delim);
				}
				buf.append(list.get(i));
			}

			return buf.toString();
		}

        // Insert default values for meta table
        private long insertMeta(SQLiteDatabase db)
        {
            // Writes meta_uid 1 and the current UTC epoch milliseconds; meta_data is left out, so
            // it stays NULL until updateMeta sets it to an empty string. db.insert returns the new
            // row id, or -1 when the insert fails, and that value is only logged.
            ContentValues initialValues = new ContentValues();
            DateTime dt = DateTime.now(DateTimeZone.UTC);
            Date d = dt.toDate();
            initialValues.put(META_UID, 1);
            initialValues.put(META_LAST_MODIFY_UTC, d.getTime());
            long rowNumber = db.insert(TABLE_NAME_META, null, initialValues);

            MyLog.debug("Daten in DB geschrieben: " + rowNumber);
            return rowNumber;
        }

        /**
         * Lets onCreate log the insert result; a -1 result does not stop onCreate, and the table
         * then has no row for updateMeta to update.
         */
        private void creatDefaultMeta(SQLiteDatabase db)
        {
            long result = insertMeta(db);
            MyLog.info("Result: " + result);
        }

        // Insert default values for shared table
        private long insertShared(SQLiteDatabase db)
        {
            // Creates shared row 1 with an empty serialized value; updateShared later overwrites
            // it by matching _uid 1. The returned row id, or -1 on failure, is only logged by the
            // caller.
            ContentValues initialValues = new ContentValues();

            initialValues.put(SHARED_UID, 1);
            initialValues.put(SHARED_SERIALIZE, "");
            long rowNumber = db.insert(TABLE_NAME_SHARED, null, initialValues);

            MyLog.debug("Shared-Daten in DB geschrieben: " + rowNumber);
            return rowNumber;
        }

        private void creatDefaultShared(SQLiteDatabase db)
        {
            long result = insertShared(db);
            MyLog.info("Result: " + result);
        }
	}
}
