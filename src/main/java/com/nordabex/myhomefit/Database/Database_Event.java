/*
 * Stores workout sessions in a local SQLite database with three tables: one event row per session,
 * many sportdata rows per event linked through sportdata_event_uid, and a single meta row whose
 * timestamp records the latest write. The nested helper, a process-wide singleton, creates the
 * schema and migrates older versions by adding columns. Each write method opens the helper,
 * changes rows, calls updateMeta to restamp the meta row and set the static haveNewData flag, then
 * closes the helper. Methods that return a Cursor leave the helper open for the caller.
 * backupDatabase uses the flag to skip exports when nothing changed, and the two static readers
 * fetch the meta timestamp from the app's database file and from an external copy.
 */
package com.nordabex.myhomefit.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.Toast;

import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Instance wrapper around the shared helper; several instances may exist, but they all reach the
 * same helper and the same static change flag.
 */
public class Database_Event {
	/**
	 * Holds whichever database the last method opened; each method reassigns it before use, so it
	 * carries no state between calls.
	 */
	SQLiteDatabase db;
	Database_EventHelper databaseEventHelper;
	private final Context context;

	/**
	 * Static, so it is shared by every instance and by the static backupDatabase. updateMeta sets
	 * it to the value it is given, and a successful backup clears it.
	 */
	private static boolean haveNewData = false;

	public boolean isHaveNewData() {
		return haveNewData;
	}

	/**
	 * Writes the static field, so the change is seen by all instances, not only this one.
	 */
	public void setHaveNewData(boolean haveNewData) {
		Database_Event.haveNewData = haveNewData;
	}

	/**
	 * The helper comes from getInstance, so every wrapper built with any context shares one helper
	 * made from the application context.
	 */
	public Database_Event(Context ctx) {
		databaseEventHelper = Database_EventHelper.getInstance(ctx);
		this.context = ctx;
	}

	/**
	 * Exceptions from closing are only logged, so callers may close at any time without handling
	 * errors.
	 */
	public void closeDatabase() {
		try {
			databaseEventHelper.close();
		} catch (Exception e) {
			MyLog.error(e.getMessage());
		}
	}

	/**
	 * Owns the schema: the table and column names used by all queries in this file, creation of a
	 * fresh database, and stepwise migration of older ones. The outer class reads its private
	 * constants directly.
	 */
	public static class Database_EventHelper extends DatabaseSQLiteManager {

		public static final String DATABASE_NAME = "myHomeFIT_Event";
		/**
		 * Raising this value makes onUpgrade run with the stored version as oldVersion; any new
		 * column must then get a matching ALTER step there and also be added to CREATE_TABLE_EVENT
		 * for fresh installs.
		 */
		private static final int DATABASE_VERSION = 5;
		private Context context;

		/**
		 * Meta holds one row with _uid 1, written by creatDefaultMeta on creation. updateMeta
		 * updates it by that uid, and the static readers take its newest timestamp.
		 */
		private static final String TABLE_NAME_META = "meta";

		public static final String META_UID = "_uid";
		public static final String META_LAST_MODIFY_UTC = "meta_last_modify_utc";

		/**
		 * The meta uid has no primary key or uniqueness, so row 1 is unique only because onCreate
		 * inserts it once.
		 */
		private static final String CREATE_TABLE_META = "CREATE TABLE " + TABLE_NAME_META + " ("
				+ META_UID + " INTEGER, "
				+ META_LAST_MODIFY_UTC + " LONG);";

		private static final String DROP_TABLE_META = "DROP TABLE IF EXISTS "
				+ TABLE_NAME_META;

		private static final String TABLE_NAME_EVENT = "event";

		public static final String EVENT_UID = "_uid";
		public static final String EVENT_STARTDATEUTC = "event_startdateutc";
		public static final String EVENT_DURATION = "event_duration";
		public static final String EVENT_ENDDATEUTC = "event_enddateutc";
		public static final String EVENT_DISTANCE_IN_METER = "event_distance_in_meter";
		public static final String EVENT_CALORY = "event_calory";
		public static final String EVENT_STROKES = "event_strokes";
		public static final String EVENT_HRC_MESSEN_START = "event_hrc_start";
		public static final String EVENT_HRC_MESSEN_STOP = "event_hrc_stop";
		public static final String EVENT_HOMETRAINER_LAP_DISTANCE = "event_hometrainer_lap_distance";
		public static final String EVENT_HOMETRAINER_ID = "event_hometrainer_id";
		public static final String EVENT_HOMETRAINER_TYP = "event_hometrainer_typ";
		public static final String EVENT_HOMETRAINER_MINLEVEL = "event_hometrainer_minlevel";
		public static final String EVENT_HOMETRAINER_MAXLEVEL = "event_hometrainer_maxlevel";
		public static final String EVENT_HOMETRAINER_MININCLINE = "event_hometrainer_minincline";
		public static final String EVENT_HOMETRAINER_MAXINCLINE = "event_hometrainer_maxincline";
		public static final String EVENT_HOMETRAINER_BLUETOOTH_ADDRESS = "event_hometrainer_bluetooth_address";
		public static final String EVENT_USER_ID = "event_user_id";
		public static final String EVENT_TARGET_MODE = "event_target_mode";
		public static final String EVENT_TARGET_TIME = "event_target_time";
		public static final String EVENT_TARGET_WARMUP_TIME = "event_target_warmup_time";
		public static final String EVENT_TARGET_COOLDOWN_TIME = "event_target_cooldown_time";
		public static final String EVENT_TARGET_DISTANCE = "event_target_distance";
		public static final String EVENT_TARGET_CALORY = "event_target_calory";
		public static final String EVENT_TARGET_HRC = "event_target_hrc";
		public static final String EVENT_TARGET_WATT = "event_target_watt";
		public static final String EVENT_TARGET_STROKE = "event_target_stroke";
		public static final String EVENT_PROGRAM_PROGRAM_ID = "event_program_program_id";
		public static final String EVENT_PROGRAM_NAME = "event_program_name";
		public static final String EVENT_PROGRAM_TYP = "event_program_typ";
		public static final String EVENT_PROGRAM_LEVELARRAY = "event_program_levelarray";
		public static final String EVENT_PROGRAM_INCLINEARRAY = "event_program_inclinearray";

		private final static String TABLE_NAME_SPORTDATA = "sportdata";

		public static final String SPORTDATA_UID = "_uid";
		public static final String SPORTDATA_STARTDATEUTC = "sportdata_startdateutc";
		public static final String SPORTDATA_EVENT_UID = "sportdata_event_uid";
		public static final String SPORTDATA_TIMEMINUTE = "sportdata_timeminute";
		public static final String SPORTDATA_TIMESECOND = "sportdata_timesecond";
		public static final String SPORTDATA_DISTANCE_IN_METER = "sportdata_distance_in_meter";
		public static final String SPORTDATA_CALORY = "sportdata_calory";
		public static final String SPORTDATA_SPEED = "sportdata_speed";
		public static final String SPORTDATA_STROKES = "sportdata_strokes";
		public static final String SPORTDATA_WATT = "sportdata_watt";
		public static final String SPORTDATA_RPM = "sportdata_rpm";
		public static final String SPORTDATA_SPM = "sportdata_spm";
		public static final String SPORTDATA_HRC = "sportdata_hrc";
		public static final String SPORTDATA_INCLINE = "sportdata_incline";
		public static final String SPORTDATA_LEVEL = "sportdata_level";
		public static final String SPORTDATA_TYP = "sportdata_typ";

		/**
		 * Start and end are stored as epoch milliseconds in UTC, and the duration is in seconds.
		 * The level and incline arrays are stored as text produced by Arrays.toString.
		 */
		private static final String CREATE_TABLE_EVENT = "CREATE TABLE "
                + TABLE_NAME_EVENT + " ("
					+ EVENT_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ EVENT_STARTDATEUTC + " LONG, "
					+ EVENT_DURATION + " INTEGER, "
					+ EVENT_ENDDATEUTC + " LONG, "
					+ EVENT_DISTANCE_IN_METER + " INTEGER, "
					+ EVENT_CALORY + " INTEGER, "
					+ EVENT_STROKES + " INTEGER, "
					+ EVENT_HRC_MESSEN_START + " INTEGER, "
					+ EVENT_HRC_MESSEN_STOP + " INTEGER, "
					+ EVENT_HOMETRAINER_LAP_DISTANCE + " INTEGER, "
					+ EVENT_HOMETRAINER_ID + " INTEGER, "
					+ EVENT_HOMETRAINER_TYP + " INTEGER, "
					+ EVENT_HOMETRAINER_BLUETOOTH_ADDRESS + " DATA_FROM_SERVICE_TEXT, "
					+ EVENT_HOMETRAINER_MINLEVEL + " INTEGER, "
					+ EVENT_HOMETRAINER_MAXLEVEL + " INTEGER, "
					+ EVENT_HOMETRAINER_MININCLINE + " INTEGER, "
					+ EVENT_HOMETRAINER_MAXINCLINE + " INTEGER, "
					+ EVENT_USER_ID + " INTEGER, "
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
					+ EVENT_PROGRAM_TYP + " INTEGER, "
					+ EVENT_PROGRAM_LEVELARRAY + " DATA_FROM_SERVICE_TEXT, "
					+ EVENT_PROGRAM_INCLINEARRAY + " DATA_FROM_SERVICE_TEXT);"; 

		private static final String DROP_TABLE_EVENT = "DROP TABLE IF EXISTS "
				+ TABLE_NAME_EVENT;

		/**
		 * Each row is one sample of a session and points to its event through sportdata_event_uid.
		 * Minutes and seconds are stored separately, as they come from SportData.
		 */
		private static final String CREATE_TABLE_SPORTDATA = "CREATE TABLE "
				+ TABLE_NAME_SPORTDATA + " ("
				+ SPORTDATA_UID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ SPORTDATA_STARTDATEUTC + " LONG, "
				+ SPORTDATA_EVENT_UID + " INTEGER, "
				+ SPORTDATA_TIMEMINUTE + " INTEGER, "
				+ SPORTDATA_TIMESECOND + " INTEGER, "
				+ SPORTDATA_DISTANCE_IN_METER + " INTEGER, "
				+ SPORTDATA_CALORY + " INTEGER, "
				+ SPORTDATA_SPEED + " INTEGER, "
				+ SPORTDATA_STROKES + " INTEGER, "
				+ SPORTDATA_WATT + " INTEGER, "
				+ SPORTDATA_RPM + " INTEGER, "
				+ SPORTDATA_SPM + " INTEGER, "
				+ SPORTDATA_HRC + " INTEGER, "
				+ SPORTDATA_INCLINE + " INTEGER, "
				+ SPORTDATA_LEVEL + " INTEGER, "
				+ SPORTDATA_TYP + " INTEGER);";

		private static final String DROP_TABLE_SPORTDATA = "DROP TABLE IF EXISTS "
				+ TABLE_NAME_SPORTDATA;

		/**
		 * Each ALTER adds one column that older versions lacked; onUpgrade applies them in version
		 * order. A fresh install gets the same columns from CREATE_TABLE_EVENT and never runs
		 * these.
		 */
		private static final String DATABASE_ALTER_EVENT_TARGET_WARMUP_TIME = "ALTER TABLE " + TABLE_NAME_EVENT
		+ " ADD COLUMN " + EVENT_TARGET_WARMUP_TIME + " integer;";
		private static final String DATABASE_ALTER_EVENT_TARGET_COOLDOWN_TIME = "ALTER TABLE " + TABLE_NAME_EVENT
		+ " ADD COLUMN " + EVENT_TARGET_COOLDOWN_TIME + " integer;";
		private static final String DATABASE_ALTER_EVENT_HOMETRAINER_LAP_DISTANCE = "ALTER TABLE " + TABLE_NAME_EVENT
		+ " ADD COLUMN " + EVENT_HOMETRAINER_LAP_DISTANCE + " integer;";
		private static final String DATABASE_ALTER_EVENT_HOMETRAINER_MINLEVEL = "ALTER TABLE " + TABLE_NAME_EVENT
		+ " ADD COLUMN " + EVENT_HOMETRAINER_MINLEVEL + " integer;";
		private static final String DATABASE_ALTER_EVENT_HOMETRAINER_MININCLINE = "ALTER TABLE " + TABLE_NAME_EVENT
		+ " ADD COLUMN " + EVENT_HOMETRAINER_MININCLINE + " integer;";
		private static final String DATABASE_ALTER_EVENT_HRC_MESSEN_START = "ALTER TABLE " + TABLE_NAME_EVENT
		+ " ADD COLUMN " + EVENT_HRC_MESSEN_START + " integer;";
		private static final String DATABASE_ALTER_EVENT_HRC_MESSEN_STOP = "ALTER TABLE " + TABLE_NAME_EVENT
		+ " ADD COLUMN " + EVENT_HRC_MESSEN_STOP + " integer;";

		/**
		 * Lazy singleton created from the application context, so the helper does not hold on to
		 * an Activity passed as ctx.
		 */
		private static Database_EventHelper mInstance = null;
		public static Database_EventHelper getInstance(Context ctx) {
			if (mInstance == null) {
				mInstance = new Database_EventHelper(ctx.getApplicationContext());
			}
			return mInstance;
		}
		/**
		 * Private, so getInstance is the only way to build a helper.
		 */
		private Database_EventHelper(Context context) {
			super(context, DATABASE_NAME, DATABASE_VERSION);
			this.context = context;
		}


		/**
		 * Creates all three tables and then the default meta row. If any CREATE fails, the error
		 * is logged and the method returns before the meta row is inserted.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				MyLog.debug("DB created");

				// Tables are created in a fixed order; a failure part way leaves the earlier
				// tables in place.
				db.execSQL(CREATE_TABLE_META);			
				db.execSQL(CREATE_TABLE_EVENT);
				db.execSQL(CREATE_TABLE_SPORTDATA);

			} catch (SQLException e) {
				MyLog.error("Error creating DB: " + e.getMessage());
				return;
			}

			// Seeds meta row 1 so that later updateMeta calls, which update by uid 1, find a row
			// to change.
			creatDefaultMeta(db);
		}

		/**
		 * Runs each version step whose number is above oldVersion, oldest first. Example:
		 * oldVersion 3 skips the steps for 2 and 3, then adds minlevel and minincline (step 4) and
		 * the two HRC columns (step 5). The first failing step returns at once, so later steps are
		 * not tried.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			if (oldVersion < 2) {
				if (!execDb(db, 2, DATABASE_ALTER_EVENT_TARGET_WARMUP_TIME)) {
					return;
				}
				if (!execDb(db, 2, DATABASE_ALTER_EVENT_TARGET_COOLDOWN_TIME)) {
					return;
				}
			}
			if (oldVersion < 3) {
				if (!execDb(db, 3, DATABASE_ALTER_EVENT_HOMETRAINER_LAP_DISTANCE)) {
					return;
				}
			}
			if (oldVersion < 4) {
				if (!execDb(db, 4, DATABASE_ALTER_EVENT_HOMETRAINER_MINLEVEL)) {
					return;
				}
				if (!execDb(db, 4, DATABASE_ALTER_EVENT_HOMETRAINER_MININCLINE)) {
					return;
				}
			}
			if (oldVersion < 5) {
				if (!execDb(db, 5, DATABASE_ALTER_EVENT_HRC_MESSEN_START)) {
					return;
				}
				if (!execDb(db, 5, DATABASE_ALTER_EVENT_HRC_MESSEN_STOP)) {
					return;
				}
			}

		}

		/**
		 * Runs one ALTER statement and reports whether migration may go on. An SQLException whose
		 * message contains "duplicate" counts as success, so re-adding a column that already
		 * exists does not halt the upgrade; any other error returns false.
		 */
		private boolean execDb(SQLiteDatabase db, int version,
				String databaseAlter) {
			try {
				db.execSQL(databaseAlter);
				MyLog.debug("Execute DB update to " + version);
			} catch (SQLException e) {
				MyLog.error("Error updateing DB to " + version + ": " + e.getMessage());
				if (!e.getMessage().contains("duplicate")) {
					return false;
				}
			}
			return true;
		}					

		/**
		 * Inserts meta row 1 with the current UTC time in epoch milliseconds and returns the new
		 * row id, or -1 if SQLiteDatabase.insert fails.
		 */
		private long insertMeta(SQLiteDatabase localDb)
		{
			ContentValues lValues = new ContentValues();
			long lRet;

			// Joda's UTC DateTime converts to a java.util.Date whose getTime is the same epoch
			// instant, so the stored long does not depend on the device time zone.
			DateTime now = DateTime.now(DateTimeZone.UTC);	
			Date nowDate = now.toDate();

			lValues.put(META_UID, 1);
			lValues.put(META_LAST_MODIFY_UTC, nowDate.getTime());

			lRet = localDb.insert(TABLE_NAME_META, null, lValues);

			MyLog.debug("Daten in DB geschrieben: " + lRet);

			return lRet;		
		}


		/**
		 * Uses the database passed into onCreate rather than opening the helper again, because the
		 * schema is still being built at that point.
		 */
		private void creatDefaultMeta(SQLiteDatabase lDB) {
			long res =	insertMeta(lDB);

			MyLog.info("Result: " + res);
		}


	}

	/**
	 * Sets the meta timestamp of row 1 to the current UTC epoch milliseconds and stores newData in
	 * the static flag. It opens and closes the helper itself, so every write method calls it after
	 * its own change.
	 */
	public void updateMeta(boolean newData) {	

		long res;

		db = databaseEventHelper.open();

		DateTime now = DateTime.now(DateTimeZone.UTC);	
		Date nowDate = now.toDate();		

		ContentValues updateValue = new ContentValues();
		updateValue.put(Database_EventHelper.META_LAST_MODIFY_UTC, nowDate.getTime());

		// Builds the bind arguments for the ?; the value 1 matches the single meta row created in
		// onCreate.
		String arr[] = Utils.convertStringToArray(String.valueOf(1));

		// The number of rows changed is kept in res but not returned; with no meta row the update
		// changes nothing and the flag is still set.
		res = db.update(Database_EventHelper.TABLE_NAME_META, updateValue, Database_EventHelper.META_UID + " =? ", arr);

		haveNewData = newData;

		databaseEventHelper.close();	
	}


	/**
	 * Inserts one event row built from the session times, the user's home trainer settings, and
	 * the target and program in pvSportdata. Returns the new _uid, or -1 if SQLiteDatabase.insert
	 * fails. Afterwards updateMeta restamps the meta row and sets the change flag.
	 */
	public long insertData_Event(DateTime pvStartDate, DateTime pvEndDate, User pvUser, SportData pvSportdata) {
		long pid = 0;

		db = databaseEventHelper.open();

		ContentValues newValue = new ContentValues();

		// Both dates are moved to UTC before conversion, so the stored milliseconds are the same
		// instant whatever zone the caller used.
		pvStartDate = pvStartDate.toDateTime(DateTimeZone.UTC);
		pvEndDate = pvEndDate.toDateTime(DateTimeZone.UTC);

		Date startdate = pvStartDate.toDate();
		Date enddate = pvEndDate.toDate();

		// Duration in seconds from the split fields; for example 12 minutes and 30 seconds give
		// 12*60+30 = 750.
		int timeinsecond = pvSportdata.getTimeMinute() * 60 + pvSportdata.getTimeSecond();

		newValue.put(Database_EventHelper.EVENT_STARTDATEUTC, startdate.getTime()); 
		newValue.put(Database_EventHelper.EVENT_DURATION, timeinsecond); 
		newValue.put(Database_EventHelper.EVENT_ENDDATEUTC, enddate.getTime()); 
		newValue.put(Database_EventHelper.EVENT_DISTANCE_IN_METER, pvSportdata.getDistanceInMeter()); 
		newValue.put(Database_EventHelper.EVENT_CALORY, pvSportdata.getCalorie()); 
		newValue.put(Database_EventHelper.EVENT_STROKES, pvSportdata.getStrokes()); 

		newValue.put(Database_EventHelper.EVENT_HOMETRAINER_ID, pvUser.getHomeTrainer().getId());
		newValue.put(Database_EventHelper.EVENT_HOMETRAINER_TYP, pvUser.getHomeTrainer().getType().id());
		newValue.put(Database_EventHelper.EVENT_HOMETRAINER_BLUETOOTH_ADDRESS, pvUser.getHomeTrainer().getBluetoothInfo().getDeviceAddress());
		newValue.put(Database_EventHelper.EVENT_HOMETRAINER_MINLEVEL, pvUser.getHomeTrainer().getMinLevel());
		newValue.put(Database_EventHelper.EVENT_HOMETRAINER_MAXLEVEL, pvUser.getHomeTrainer().getMaxLevel());
		newValue.put(Database_EventHelper.EVENT_HOMETRAINER_MININCLINE, pvUser.getHomeTrainer().getMinIncline());
		newValue.put(Database_EventHelper.EVENT_HOMETRAINER_MAXINCLINE, pvUser.getHomeTrainer().getMaxIncline());
		newValue.put(Database_EventHelper.EVENT_HOMETRAINER_LAP_DISTANCE, pvUser.getHomeTrainer().getLap_Distance());

		newValue.put(Database_EventHelper.EVENT_USER_ID, pvUser.getUid()); 

		newValue.put(Database_EventHelper.EVENT_TARGET_MODE, pvSportdata.getSportTarget().getMode().id()); 
		newValue.put(Database_EventHelper.EVENT_TARGET_TIME, pvSportdata.getSportTarget().getTimeInSecond()); 
		// Warm-up and cool-down columns are set only when their flags are on; otherwise the insert
		// leaves them NULL.
		if (pvSportdata.getSportTarget().isWarmUp()) {
			newValue.put(Database_EventHelper.EVENT_TARGET_WARMUP_TIME, pvSportdata.getSportTarget().getWarmUpInSecond());
		}
		if (pvSportdata.getSportTarget().isCoolDown()) {
			newValue.put(Database_EventHelper.EVENT_TARGET_COOLDOWN_TIME, pvSportdata.getSportTarget().getCoolDownInSecond());
		}
		newValue.put(Database_EventHelper.EVENT_TARGET_DISTANCE, pvSportdata.getSportTarget().getDistanceInMeter()); 
		newValue.put(Database_EventHelper.EVENT_TARGET_CALORY, pvSportdata.getSportTarget().getCalories()); 
		newValue.put(Database_EventHelper.EVENT_TARGET_HRC, pvSportdata.getSportTarget().getHrc()); 
		newValue.put(Database_EventHelper.EVENT_TARGET_STROKE, pvSportdata.getSportTarget().getStroke()); 
		newValue.put(Database_EventHelper.EVENT_TARGET_WATT, pvSportdata.getSportTarget().getWatt()); 

		newValue.put(Database_EventHelper.EVENT_PROGRAM_PROGRAM_ID, pvSportdata.getSportTarget().getProgram().getId()); 
		newValue.put(Database_EventHelper.EVENT_PROGRAM_NAME, pvSportdata.getSportTarget().getProgram().getName()); 
		newValue.put(Database_EventHelper.EVENT_PROGRAM_TYP, pvSportdata.getSportTarget().getProgram().getTyp().id()); 

		// Arrays.toString stores the program array as text like "[1, 2, 3]". A null array is
		// stored as the text "null".
		newValue.put(Database_EventHelper.EVENT_PROGRAM_LEVELARRAY, Arrays.toString(pvSportdata
				.getSportTarget().getProgram().getProgramDataLevel())); 
		newValue.put(Database_EventHelper.EVENT_PROGRAM_INCLINEARRAY, Arrays.toString(pvSportdata.getSportTarget()
				.getProgram().getProgramDataIncline())); 

		pid = db.insert(Database_EventHelper.TABLE_NAME_EVENT, null, newValue);
		MyLog.debug("Daten in Event DB geschrieben: " + pid);	

		// The meta update comes after the insert, so the timestamp and the change flag cover the
		// new row.
		updateMeta(true);	
		databaseEventHelper.close();

		return pid;
	}

	/**
	 * Rewrites the times, totals, target and program of event pvUID. It returns the number of rows
	 * changed, or 0 without opening the database when pvSportdata or pvUser is null. The
	 * hometrainer and user columns are not written here, so they keep their inserted values.
	 */
	public long updateData_Event(DateTime pvStartDate, DateTime pvEndDate, long pvUID, User pvUser, SportData pvSportdata) {

		long res = 0;

		// The single | evaluates both null checks; either null returns 0 before any database work.
		if (pvSportdata == null | pvUser == null) {
			return 0;
		}

		db = databaseEventHelper.open();

		ContentValues updateValues = new ContentValues();

		// Defaults for missing dates: the end is now in UTC, and the start is now minus the total
		// session time. For example, 1800 seconds gives a start 30 minutes before the end.
		DateTime pvStartDate_Def = DateTime.now(DateTimeZone.UTC).minusSeconds(pvSportdata.getAllTimeInSecond());
		DateTime pvEndDate_Def = DateTime.now(DateTimeZone.UTC);

		if (pvStartDate != null) {
			pvStartDate = pvStartDate.toDateTime(DateTimeZone.UTC);
		} else {
			pvStartDate = pvStartDate_Def;
		}			
		if (pvEndDate != null) {
			pvEndDate = pvEndDate.toDateTime(DateTimeZone.UTC);
		} else {
			pvEndDate = pvEndDate_Def;
		}	

		Date startdate = pvStartDate.toDate();
		Date enddate = pvEndDate.toDate();

		int timeinsecond = pvSportdata.getTimeMinute() * 60 + pvSportdata.getTimeSecond();

		updateValues.put(Database_EventHelper.EVENT_STARTDATEUTC, startdate.getTime()); 
		updateValues.put(Database_EventHelper.EVENT_DURATION, timeinsecond); 
		updateValues.put(Database_EventHelper.EVENT_ENDDATEUTC, enddate.getTime()); 
		updateValues.put(Database_EventHelper.EVENT_DISTANCE_IN_METER, pvSportdata.getDistanceInMeter()); 
		updateValues.put(Database_EventHelper.EVENT_CALORY, pvSportdata.getCalorie()); 
		updateValues.put(Database_EventHelper.EVENT_STROKES, pvSportdata.getStrokes()); 

		// Warm-up and cool-down are written only when enabled; otherwise the existing column
		// values stay as they were.
		updateValues.put(Database_EventHelper.EVENT_TARGET_MODE, pvSportdata.getSportTarget().getMode().id()); 
		updateValues.put(Database_EventHelper.EVENT_TARGET_TIME, pvSportdata.getSportTarget().getTimeInSecond()); 
		if (pvSportdata.getSportTarget().isWarmUp()) {
			updateValues.put(Database_EventHelper.EVENT_TARGET_WARMUP_TIME, pvSportdata.getSportTarget().getWarmUpInSecond());
		}
		if (pvSportdata.getSportTarget().isCoolDown()) {
			updateValues.put(Database_EventHelper.EVENT_TARGET_COOLDOWN_TIME, pvSportdata.getSportTarget().getCoolDownInSecond());
		}
		updateValues.put(Database_EventHelper.EVENT_TARGET_DISTANCE, pvSportdata.getSportTarget().getDistanceInMeter()); 
		updateValues.put(Database_EventHelper.EVENT_TARGET_CALORY, pvSportdata.getSportTarget().getCalories()); 
		updateValues.put(Database_EventHelper.EVENT_TARGET_HRC, pvSportdata.getSportTarget().getHrc()); 
		updateValues.put(Database_EventHelper.EVENT_TARGET_WATT, pvSportdata.getSportTarget().getWatt()); 
		updateValues.put(Database_EventHelper.EVENT_TARGET_STROKE, pvSportdata.getSportTarget().getStroke());

		updateValues.put(Database_EventHelper.EVENT_PROGRAM_PROGRAM_ID, pvSportdata.getSportTarget().getProgram().getId()); 
		updateValues.put(Database_EventHelper.EVENT_PROGRAM_NAME, pvSportdata.getSportTarget().getProgram().getName()); 
		updateValues.put(Database_EventHelper.EVENT_PROGRAM_TYP, pvSportdata.getSportTarget().getProgram().getTyp().id()); 

		updateValues.put(Database_EventHelper.EVENT_PROGRAM_LEVELARRAY, Arrays.toString(pvSportdata
				.getSportTarget().getProgram().getProgramDataLevel())); 
		updateValues.put(Database_EventHelper.EVENT_PROGRAM_INCLINEARRAY, Arrays.toString(pvSportdata
				.getSportTarget().getProgram().getProgramDataIncline())); 

		MyLog.info(pvSportdata.toString());

		MyLog.info("ID: " + pvUID);

		String arr[] = Utils.convertStringToArray(String.valueOf(pvUID));

		// Only the row whose _uid equals pvUID is changed, so an unknown uid returns 0 but still
		// restamps the meta row below.
		res = db.update(Database_EventHelper.TABLE_NAME_EVENT, updateValues, Database_EventHelper.EVENT_UID + " =? ", arr);
		MyLog.debug("Update data Anzahl in Event DB: " + res);

		updateMeta(true);	
		databaseEventHelper.close();

		return res;
	}

	/**
	 * Sets only the two HRC columns of event pvUID and returns the number of rows changed. The
	 * meta stamp and the change flag are updated even when no row matches.
	 */
	public long updateHRCData_Event(long pvUID, int hrc_start, int hrc_stop) {

		MyLog.info("");

		long res = 0;

		db = databaseEventHelper.open();

		ContentValues updateValues = new ContentValues();

		updateValues.put(Database_EventHelper.EVENT_HRC_MESSEN_START, hrc_start); 
		updateValues.put(Database_EventHelper.EVENT_HRC_MESSEN_STOP, hrc_stop); 

		MyLog.info("ID: " + pvUID);

		String arr[] = Utils.convertStringToArray(String.valueOf(pvUID));

		res = db.update(Database_EventHelper.TABLE_NAME_EVENT, updateValues, Database_EventHelper.EVENT_UID + " =? ", arr);
		MyLog.debug("Update HRC data in Event DB: " + res);

		updateMeta(true);	
		databaseEventHelper.close();

		return res;
	}

	/**
	 * Deletes the event row with _uid pvUID and returns the number removed. Its sportdata rows are
	 * not touched here; deleteRows_SportData removes them by event uid.
	 */
	public long deleteRow_Event(long pvUID) {

		long res = 0;

		db = databaseEventHelper.open();
		String arr[] = Utils.convertStringToArray(String.valueOf(pvUID));

		res = db.delete(Database_EventHelper.TABLE_NAME_EVENT,Database_EventHelper.EVENT_UID + " =? ",arr);

		updateMeta(true);	
		databaseEventHelper.close();

		return res;
	}

	/**
	 * Returns a cursor over the event whose _uid is pvUID. The helper stays open so the cursor can
	 * be read, and the caller must close the cursor.
	 */
	public Cursor getUIDData_Event(long pvUID) {
		String query = "SELECT * FROM " + Database_EventHelper.TABLE_NAME_EVENT
				+ " WHERE " + Database_EventHelper.EVENT_UID 
				+ " = " + pvUID;
		MyLog.debug("getUIDData_Event SQL: " + query);

		db = databaseEventHelper.open();
		Cursor c =	db.rawQuery(query, null);

		return c;
	}

	/**
	 * Every event, newest end time first; the caller owns and must close the cursor.
	 */
	public Cursor getAllData_Event() {

		String query = "SELECT * FROM " + Database_EventHelper.TABLE_NAME_EVENT
					+ " ORDER BY " + Database_EventHelper.EVENT_ENDDATEUTC + " DESC";

		MyLog.debug("getAllData_Without_Delete_Event SQL: " + query);

		db = databaseEventHelper.open();
		Cursor c =	db.rawQuery(query, null);

		return c;
	}

	/**
	 * Events of one user, newest end time first. A user id of 0 returns null without opening the
	 * database, so callers must check for null before using the cursor.
	 */
	public Cursor getAllData_Event_For_User(long pvUserID) {

		if (pvUserID == 0){
			return null;
		}

		String query = "SELECT * FROM " + Database_EventHelper.TABLE_NAME_EVENT
				+ " WHERE " + Database_EventHelper.EVENT_USER_ID + " = " + pvUserID
				+ " ORDER BY " + Database_EventHelper.EVENT_ENDDATEUTC + " DESC";

		MyLog.debug("getAllData_Without_Delete_Event SQL: " + query);

		db = databaseEventHelper.open();
		Cursor c =	db.rawQuery(query, null);

		return c;
	}

	/**
	 * Returns the highest event _uid, or -1 when the table is empty. With AUTOINCREMENT this is
	 * normally the most recently inserted event.
	 */
	public long getLast_UID_Event() {

		long lReturn = -1;

		String MY_QUERY = "SELECT " + Database_EventHelper.EVENT_UID + " FROM " + Database_EventHelper.TABLE_NAME_EVENT
				+ " ORDER BY " + Database_EventHelper.EVENT_UID + " DESC LIMIT 1";

		MyLog.debug("getLast_UID_Event SQL: " + MY_QUERY);

		db = databaseEventHelper.open();
		Cursor c =	db.rawQuery(MY_QUERY, null);

		// An empty result closes the cursor and helper and returns -1; otherwise column 0 holds
		// the single _uid selected.
		if (c.moveToFirst()) {
			// the highest _uid is read below
		} else {
			c.close();
			databaseEventHelper.close();
			return lReturn;
		}

		lReturn = c.getLong(0); 
		c.close();

		databaseEventHelper.close();
		return lReturn;
	}

	/**
	 * Same row as getUIDData_Event; SQLite treats == as =, so the reversed comparison selects the
	 * event whose _uid equals pvUID. The caller closes the cursor.
	 */
	public Cursor getData_For_UID_Event(long pvUID)
	{
		String query = "SELECT * FROM " + Database_EventHelper.TABLE_NAME_EVENT
				+ " WHERE " + pvUID + " == " 
				+ Database_EventHelper.EVENT_UID;

		MyLog.debug("getData_For_UID_Event SQL: " + query);

		db = databaseEventHelper.open();
		Cursor c =db.rawQuery(query, null);

		return c;
	}


	/**
	 * Inserts one sample row under event pvEvent_UID and returns its new _uid, or -1 on failure.
	 * The start date is the time of insertion in UTC, not a value taken from pvSportData.
	 */
	public long insertData_SportData(long pvEvent_UID, SportData pvSportData) {

		long pid;

		db = databaseEventHelper.open();

		DateTime now = new DateTime(DateTimeZone.UTC);
		Date nowdate = now.toDate();

		ContentValues newValue = new ContentValues();
		newValue.put(Database_EventHelper.SPORTDATA_EVENT_UID, pvEvent_UID);
		newValue.put(Database_EventHelper.SPORTDATA_STARTDATEUTC, nowdate.getTime());
		newValue.put(Database_EventHelper.SPORTDATA_TIMEMINUTE, pvSportData.getTimeMinute());
		newValue.put(Database_EventHelper.SPORTDATA_TIMESECOND, pvSportData.getTimeSecond());
		newValue.put(Database_EventHelper.SPORTDATA_DISTANCE_IN_METER, pvSportData.getDistanceInMeter());
		newValue.put(Database_EventHelper.SPORTDATA_CALORY, pvSportData.getCalorie());
		newValue.put(Database_EventHelper.SPORTDATA_SPEED, pvSportData.getSpeed());
		newValue.put(Database_EventHelper.SPORTDATA_STROKES, pvSportData.getStrokes());
		newValue.put(Database_EventHelper.SPORTDATA_WATT, pvSportData.getWatt());
		newValue.put(Database_EventHelper.SPORTDATA_SPM, pvSportData.getSpm());
		newValue.put(Database_EventHelper.SPORTDATA_RPM, pvSportData.getRpm());
		newValue.put(Database_EventHelper.SPORTDATA_HRC, pvSportData.getHrc());
		newValue.put(Database_EventHelper.SPORTDATA_INCLINE, pvSportData.getIncline());
		newValue.put(Database_EventHelper.SPORTDATA_LEVEL, pvSportData.getLevel());
		// The sample type is stored as its numeric id; SportDataTyp.fromId maps it back when
		// reading.
		newValue.put(Database_EventHelper.SPORTDATA_TYP, pvSportData.getSportDataTyp().id());

		pid = db.insert(Database_EventHelper.TABLE_NAME_SPORTDATA, null, newValue);

		MyLog.info(pvSportData.toString());	

		updateMeta(true);	
		databaseEventHelper.close();

		return pid;
	}

	/**
	 * Rewrites all fields of sample pvUID, including its parent event, and returns the number of
	 * rows changed. The start date is reset to the current UTC time on every update.
	 */
	public long updateData_SportData(long pvUID, long pvEvent_UID, SportData pvSportData) {

		long res;

		db = databaseEventHelper.open();

		DateTime now = new DateTime(DateTimeZone.UTC);
		Date nowdate = now.toDate();

		ContentValues updateValues = new ContentValues();
		updateValues.put(Database_EventHelper.SPORTDATA_EVENT_UID, pvEvent_UID);
		updateValues.put(Database_EventHelper.SPORTDATA_STARTDATEUTC, nowdate.getTime());
		updateValues.put(Database_EventHelper.SPORTDATA_TIMEMINUTE, pvSportData.getTimeMinute());
		updateValues.put(Database_EventHelper.SPORTDATA_TIMESECOND, pvSportData.getTimeSecond());
		updateValues.put(Database_EventHelper.SPORTDATA_DISTANCE_IN_METER, pvSportData.getDistanceInMeter());
		updateValues.put(Database_EventHelper.SPORTDATA_CALORY, pvSportData.getCalorie());
		updateValues.put(Database_EventHelper.SPORTDATA_SPEED, pvSportData.getSpeed());
		updateValues.put(Database_EventHelper.SPORTDATA_STROKES, pvSportData.getStrokes());
		updateValues.put(Database_EventHelper.SPORTDATA_WATT, pvSportData.getWatt());
		updateValues.put(Database_EventHelper.SPORTDATA_SPM, pvSportData.getSpm());
		updateValues.put(Database_EventHelper.SPORTDATA_RPM, pvSportData.getRpm());
		updateValues.put(Database_EventHelper.SPORTDATA_HRC, pvSportData.getHrc());
		updateValues.put(Database_EventHelper.SPORTDATA_INCLINE, pvSportData.getIncline());
		updateValues.put(Database_EventHelper.SPORTDATA_LEVEL, pvSportData.getLevel());
		updateValues.put(Database_EventHelper.SPORTDATA_TYP, pvSportData.getSportDataTyp().id());

		String arr[] = Utils.convertStringToArray(String.valueOf(pvUID));

		res = db.update(Database_EventHelper.TABLE_NAME_SPORTDATA, updateValues, Database_EventHelper.SPORTDATA_UID + " =? ", arr);
		MyLog.debug("Update data in SportData DB: " + res);

		updateMeta(true);	
		databaseEventHelper.close();

		return res;
	}	

	/**
	 * Moves sample pvUID to event pvEvent_UID and leaves its other columns unchanged; returns the
	 * number of rows changed.
	 */
	public long updateData_SportData_extID(long pvUID, long pvEvent_UID) {

		long res;

		db = databaseEventHelper.open();

		ContentValues updateValues = new ContentValues();
		updateValues.put(Database_EventHelper.SPORTDATA_EVENT_UID, pvEvent_UID);

		String arr[] = Utils.convertStringToArray(String.valueOf(pvUID));

		res = db.update(Database_EventHelper.TABLE_NAME_SPORTDATA, updateValues, Database_EventHelper.SPORTDATA_UID + " =? ", arr);
		MyLog.debug("Update event_UID in SportData DB: " + res);

		updateMeta(true);	
		databaseEventHelper.close();

		return res;
	}	

	/**
	 * Cursor over all samples of one event, in no set order since the query has no ORDER BY; the
	 * caller closes it.
	 */
	public Cursor getAllDataForEvent_UID_SportData(long pvEvent_UID) {

		String query = "SELECT * FROM " + Database_EventHelper.TABLE_NAME_SPORTDATA
				+ " WHERE " + Database_EventHelper.SPORTDATA_EVENT_UID 
				+ " = " + pvEvent_UID;

		MyLog.debug("getAllDataForEvent_UID_SportData SQL: " + query);

		db = databaseEventHelper.open();
		Cursor c =	db.rawQuery(query, null);

		return c;		
	}

	/**
	 * Same query as getAllDataForEvent_UID_SportData, but each row is copied into a new SportData
	 * and the cursor and helper are closed here. An event with no samples gives an empty list,
	 * never null. The event uid itself is not copied into the objects.
	 */
	public ArrayList<SportData> getAllSportDataForEvent_UID_SportData(long pvEvent_UID) {

		String query = "SELECT * FROM " + Database_EventHelper.TABLE_NAME_SPORTDATA
				+ " WHERE " + Database_EventHelper.SPORTDATA_EVENT_UID 
				+ " = " + pvEvent_UID;

		MyLog.debug("getAllDataForEvent_UID_SportData SQL: " + query);

		db = databaseEventHelper.open();
		Cursor cursor =	db.rawQuery(query, null);

		ArrayList<SportData> routeArray = new ArrayList<SportData>();	

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SportData sportData = new SportData();
					// Columns are looked up by name, so the copy does not depend on column order,
					// including columns added later by ALTER.
					long date = cursor.getLong(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_STARTDATEUTC));
					sportData.setStartDateAsLong(date);
					sportData.setTimeMinute(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_TIMEMINUTE)));
					sportData.setTimeSecond(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_TIMESECOND)));
					sportData.setDistanceInMeter(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_DISTANCE_IN_METER)));
					sportData.setCalorie(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_CALORY)));
					sportData.setSpeed(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_SPEED)));
					sportData.setStrokes(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_STROKES)));
					sportData.setWatt(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_WATT)));
					sportData.setRpm(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_RPM)));
					sportData.setSpm(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_SPM)));
					sportData.setHrc(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_HRC)));
					sportData.setIncline(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_INCLINE)));
					sportData.setLevel(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_LEVEL)));
					sportData.setSportDataTyp(SportDataTyp.fromId(cursor.getInt(cursor.getColumnIndex(Database_EventHelper.SPORTDATA_TYP))));

					routeArray.add(sportData);

				} while(cursor.moveToNext());
			}
			cursor.close();
		}

		// The helper is closed even when the cursor was null, so the method always leaves the
		// database closed.
		databaseEventHelper.close();	
		return routeArray;		
	}

	/**
	 * All samples of all events, highest _uid first; the caller owns the cursor.
	 */
	public Cursor getAllData_SportData() {
		String query = "SELECT * FROM " 
				+ Database_EventHelper.TABLE_NAME_SPORTDATA 
				+ " ORDER BY " + Database_EventHelper.SPORTDATA_UID + " DESC";

		MyLog.debug("getAllData_Without_Delete_Event SQL: " + query);

		db = databaseEventHelper.open();
		Cursor c =	db.rawQuery(query, null);

		return c;		
	}
	/**
	 * Deletes every sample whose event uid is pvEvent_UID and returns how many were removed; 0
	 * rows still updates the meta stamp.
	 */
	public long deleteRows_SportData(long pvEvent_UID) {

		long res = 0;

		db = databaseEventHelper.open();
		String arr[] = Utils.convertStringToArray(String.valueOf(pvEvent_UID));

		res = db.delete(Database_EventHelper.TABLE_NAME_SPORTDATA,
				Database_EventHelper.SPORTDATA_EVENT_UID + " =? ", arr);

		updateMeta(true);	
		databaseEventHelper.close();

		return res;
	}

	/**
	 * Copies the event database to a file named "<name>_backup.db" through
	 * Database_External.exportDb. It returns true when no export was needed or when the change
	 * flag is clear afterwards, and false when changes remain unsaved.
	 */
	public static boolean backupDatabase(Context context, boolean dontCareAboutHaveNewData) {
		//Wenn "sonst" Wahr, dann direkt durchführen

		if (!dontCareAboutHaveNewData  & !haveNewData) { 
			// Skip case: the caller did not force a backup and nothing has changed since the last
			// one.
			return true;
		}

		// Only a successful export clears the flag; a failure shows a toast and leaves the flag as
		// it was.
		if (Database_External.exportDb(context, Database_EventHelper.DATABASE_NAME, Database_EventHelper.DATABASE_NAME + "_backup.db")) {
			
			MyLog.info("Backup erfolgreich erstellet");

			haveNewData = false;
		} else {
			Toast.makeText(context, R.string.database_toast_error_write_db, Toast.LENGTH_SHORT).show();
			MyLog.warn("Backup nicht erstellet");
		}

		// The result reflects the flag, not the export itself. For example, a forced run with the
		// flag already false returns true even if the export failed.
		if (haveNewData) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reads the newest meta timestamp straight from the app's database file, opened read-only
	 * apart from the helper. It returns null when the package lookup fails, the file cannot be
	 * opened or read, or the meta table is empty.
	 */
	public static LocalDateTime getLastDatabaseEntry(Context pvContext) {

		PackageInfo lvInfo = new PackageInfo();

		LocalDateTime lvLastEnty = null;

		try {
			// Package info supplies the package name used to build the path to the database file.
			lvInfo = pvContext.getPackageManager().getPackageInfo(pvContext.getPackageName(), pvContext.getPackageManager().GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {MyLog.error(e.getMessage());
		return lvLastEnty;
		}

		// Path relative to the system data directory; Environment.getDataDirectory supplies the
		// prefix below.
		String currentDBPath = "/data/" + lvInfo.packageName + "/databases/" + Database_EventHelper.DATABASE_NAME;

		File dbSrc = new File(Environment.getDataDirectory() + currentDBPath);

		SQLiteDatabase lvSQLDatabase;

		//öffnen
		try {
			lvSQLDatabase = SQLiteDatabase.openDatabase(dbSrc.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			MyLog.info("Database nicht zum öffnen");
			return lvLastEnty; 
		}

		//lesen
		Cursor dbCursor;
		String myQuery;

		// The newest timestamp first with LIMIT 1, so the loop below runs at most once.
		myQuery = "SELECT " + Database_EventHelper.META_LAST_MODIFY_UTC + " FROM " + Database_EventHelper.TABLE_NAME_META
				+ " ORDER BY " + Database_EventHelper.META_LAST_MODIFY_UTC + " DESC LIMIT 1";							

		try {
			dbCursor = lvSQLDatabase.rawQuery(myQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.info("Datenbank nicht lesbar");
			lvSQLDatabase.close();
			return lvLastEnty;
		}

		if (dbCursor.moveToFirst()) {
			do {		
				try {
					Date lvDate = new Date();
					lvDate.setTime(dbCursor.getLong(dbCursor.getColumnIndex(Database_EventHelper.META_LAST_MODIFY_UTC)));
					// LocalDateTime.fromDateFields reads the Date in the device's default time
					// zone, so the UTC value stored is returned as local wall-clock time.
					lvLastEnty = LocalDateTime.fromDateFields(lvDate);
				} catch (Exception e) {
					MyLog.error(e.getMessage());
				}
			} while(dbCursor.moveToNext());
		} else { 
			MyLog.info("DB leer");
			dbCursor.close();
			lvSQLDatabase.close();
			return lvLastEnty;
		}

		//c aufräumen, wenn komplett durch gelesen
		dbCursor.close();

		//db close
		lvSQLDatabase.close();

		return lvLastEnty;
	}

	/**
	 * Same read as getLastDatabaseEntry but on the file pvDatabaseName inside the "MyHomeFIT"
	 * folder of external storage, for comparison with the app's own database. It returns null when
	 * Database_External.SdIsPresent reports no storage, or when the file cannot be opened, is
	 * unreadable, or has no meta row.
	 */
	public static LocalDateTime getLastExternalDatabaseEventEntry(String pvDatabaseName) {

		LocalDateTime lvLastEnty = null;

		if (!Database_External.SdIsPresent()){
			return lvLastEnty;
		}

		File sd = new File(Environment.getExternalStorageDirectory(), "MyHomeFIT");
		File dbSrc = new File(sd, pvDatabaseName);

		SQLiteDatabase lvSQLDatabase;

		//öffnen
		try {
			// Opening read-only leaves the external file unchanged and needs no helper; a missing
			// file is only logged at debug level.
			lvSQLDatabase = SQLiteDatabase.openDatabase(dbSrc.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			MyLog.debug(e.getMessage());
			return lvLastEnty; 
		}

		//lesen
		Cursor dbCursor;
		String myQuery;

		myQuery = "SELECT " + Database_EventHelper.META_LAST_MODIFY_UTC + " FROM " + Database_EventHelper.TABLE_NAME_META
				+ " ORDER BY " + Database_EventHelper.META_LAST_MODIFY_UTC + " DESC LIMIT 1";

		try {
			dbCursor = lvSQLDatabase.rawQuery(myQuery, null);
		} catch (Exception e) {
			e.printStackTrace();
			lvSQLDatabase.close();
			return lvLastEnty;
		}

		// The query returns at most one row, and a bad value is logged while lvLastEnty stays
		// null.
		if (dbCursor.moveToFirst()) {
			do {		
				try {
					Date lvDate = new Date();
					lvDate.setTime(dbCursor.getLong(dbCursor.getColumnIndex(Database_EventHelper.META_LAST_MODIFY_UTC)));
					lvLastEnty = LocalDateTime.fromDateFields(lvDate);
				} catch (Exception e) {
					MyLog.error(e.getMessage());
				}
			} while(dbCursor.moveToNext());
		} else { 
			MyLog.info("DB does not Exist");
			dbCursor.close();
			lvSQLDatabase.close();
			return lvLastEnty;
		}

		//c aufräumen, wenn komplett durch gelesen
		dbCursor.close();

		//db close
		lvSQLDatabase.close();

		return lvLastEnty;
	}

}
