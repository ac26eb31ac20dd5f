/*
 * Stores and queries workout sessions in a local SQLite database with two tables: "event" holds
 * one row per session, and "sportdata" holds the samples taken during it, linked by
 * sportdata_event_uid to event._uid. A session is started with insertData_Event, which returns the
 * new _uid. Samples are then stored with insertData_SportData under that _uid. updateData_Event
 * rewrites the totals at the end, and the feel, RPE, notice and HRC setters fill in details
 * afterwards. Every method reopens databaseEventHelper into the shared db field. Each write ends
 * with updateMeta(true) and closes the helper, while methods that return a Cursor leave it open
 * for the caller to read and close. The static getLastDatabaseEntry opens the database file
 * read-only on its own.
 */
package com.nordabex.myhomefit.Database.Event;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.nordabex.myhomefit.Fields.GeneratedEventData;
import com.nordabex.myhomefit.Fields.GeneratedEventWorkoutsData;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings({"UnusedReturnValue", "unused", "WeakerAccess"})
public class Database_Event extends Database_Event_Base {

    public Database_Event(Context context) {
        super(context);
    }


    // Builds one "event" row from the session's start and end, the user, the trainer settings, the
    // targets and the current totals, then inserts it and returns the new row id. The id is what
    // the sportdata and update methods later use as uid_local. db.insert returns -1 when the
    // insert fails, and that value is passed straight back. trailtargets supplies only the map
    // fields. All other values come from actual_event_data and hometrainer.
    public long insertData_Event(final DateTime startdateutc, final DateTime enddateutc, final User actual_user, final Hometrainer hometrainer, final SportTarget trailtargets, final SportData actual_event_data) {

        db = databaseEventHelper.open();

        ContentValues initalValues = new ContentValues();

        // Converting to UTC changes only the zone, not the instant, so the epoch milliseconds
        // stored below are the same for any input zone.
        DateTime startdateutc_local = startdateutc.toDateTime(DateTimeZone.UTC);
        DateTime enddateutc_lokal = enddateutc.toDateTime(DateTimeZone.UTC);

        long startdateutcMS = startdateutc_local.toDate().getTime();
        long enddateutcMS = enddateutc_lokal.toDate().getTime();

        // The stored duration comes from the elapsed seconds the sample data reports. It is not
        // end minus start, so the two can differ.
        int duration = actual_event_data.getAllTimeInSecond();

        initalValues.put("event_version", "1");
        initalValues.put("event_startdateutc", startdateutcMS);
        initalValues.put("event_duration", duration);
        initalValues.put("event_enddateutc", enddateutcMS);

        initalValues.put("event_distance_in_meter", actual_event_data.getDistanceInMeter());
        initalValues.put("event_calory", actual_event_data.getCalorie());
        initalValues.put("event_strokes", actual_event_data.getStrokes());
        // Feel and RPE start at -1. getFeel_For_UID_Event and getRpe_For_UID_Event also return -1
        // when they cannot read a value, so -1 reads back as "not rated".
        initalValues.put("event_feel", -1);
        initalValues.put("event_rpe", -1);
        initalValues.put("event_notice", "");

        initalValues.put("event_hometrainer_id", hometrainer.getHometrainer_id());
        initalValues.put("event_hometrainer_typ", hometrainer.getProtokoll_Typ().id());
        initalValues.put("event_hometrainer_bluetooth_address", hometrainer.getBluetoothInfo().getDeviceAddress());

        initalValues.put("event_hometrainer_minlevel", hometrainer.getMinLevel());
        initalValues.put("event_hometrainer_maxlevel", hometrainer.getMaxLevel());
        initalValues.put("event_hometrainer_steplevel", hometrainer.getStepLevel());

        initalValues.put("event_hometrainer_minincline", hometrainer.getMinIncline());
        initalValues.put("event_hometrainer_maxincline", hometrainer.getMaxIncline());
        initalValues.put("event_hometrainer_stepincline", hometrainer.getStepIncline());

        initalValues.put("event_hometrainer_lap_distance", hometrainer.getLap_Distance());

        initalValues.put("event_hometrainer_upload_as", hometrainer.getOverride_Upload_As_FakeType().id());

        initalValues.put("event_user_id", actual_user.getUid());
        initalValues.put("event_user_ftp", actual_user.getFtp());

        initalValues.put("event_target_mode", actual_event_data.getSportTarget().getSportTargetMode().id());
        initalValues.put("event_target_time", actual_event_data.getSportTarget().getTimeInSekunden());
        // Warm-up and cool-down times are put only when the target enables them. Otherwise those
        // columns are left out of the insert and take whatever the table defines.
        if (actual_event_data.getSportTarget().isWarmUp())
            initalValues.put("event_target_warmup_time", actual_event_data.getSportTarget().getWarmUpInSekunden());
        if (actual_event_data.getSportTarget().isCoolDown())
            initalValues.put("event_target_cooldown_time", actual_event_data.getSportTarget().getCoolDownInSekunden());
        initalValues.put("event_target_distance", actual_event_data.getSportTarget().getDistanceInMeter());
        initalValues.put("event_target_calory", actual_event_data.getSportTarget().getCalories());
        initalValues.put("event_target_hrc", actual_event_data.getSportTarget().getHrc());
        initalValues.put("event_target_stroke", actual_event_data.getSportTarget().getStroke());
        initalValues.put("event_target_watt", actual_event_data.getSportTarget().getWatt());

        initalValues.put("event_program_program_id", actual_event_data.getSportTarget().getProgram().getId());
        initalValues.put("event_program_name", actual_event_data.getSportTarget().getProgram().getName());
        initalValues.put("event_program_notice", actual_event_data.getSportTarget().getProgram().getNotice());
        initalValues.put("event_program_typ", actual_event_data.getSportTarget().getProgram().getTyp().id());
        // The level and incline arrays are stored as text in Arrays.toString form, for example [1,
        // 2, 3]. Anything reading them back has to parse that format.
        initalValues.put("event_program_levelarray", Arrays.toString(actual_event_data.getSportTarget().getProgram().getProgramDataLevel()));
        initalValues.put("event_program_inclinearray", Arrays.toString(actual_event_data.getSportTarget().getProgram().getProgramDataIncline()));
        initalValues.put("event_program_ftp_data", actual_event_data.getSportTarget().getProgram().getOriginalData());

        // These defaults are written for sessions that are not map sessions. A stored
        // EVENT_MAPS_ID of 0 is what isMap_For_UID_Event reports as false.
        long trackID = 0;
        String trackName = "";
        String trackNotice = "";
        int startDistance = 0;
        int endDistance = 0;

        // Map fields are filled only for a Maps program that has both track parameters and
        // position data. The end distance is the start offset plus the distance covered, cast to
        // int, which truncates it. For example, a start of 1200 and a distance of 850.7 give 1200
        // + 850 = 2050.
        if (actual_event_data.getSportTarget() != null &&
                actual_event_data.getSportTarget().getProgram() != null &&
                actual_event_data.getSportTarget().getProgram().getTyp() == ProgramTyp.Maps &&
                trailtargets.getTrackParameter() != null &&
                trailtargets.getNewPos_data() != null) {

            trackID = trailtargets.getTrackParameter().getUid();
            trackName = trailtargets.getTrackParameter().getName();
            trackNotice = trailtargets.getTrackParameter().getNotice();
            startDistance = trailtargets.getMapsStartDistance();
            endDistance = startDistance + (int) trailtargets.getNewPos_data().getAktuelleDistance();
        }
        initalValues.put("EVENT_MAPS_ID", trackID);
        initalValues.put("EVENT_MAPS_NAME", trackName);
        initalValues.put("EVENT_MAPS_NOTICE", trackNotice);
        initalValues.put("EVENT_MAPS_STARTDISTANCE", startDistance);
        initalValues.put("EVENT_MAPS_ENDDISTANCE", endDistance);

        MyLog.info(initalValues.toString());
        // The whole ContentValues is logged just before the insert, so the log shows exactly what
        // was written.
        long id = db.insert("event", null, initalValues);
        MyLog.debug("Daten in Event DB geschrieben: " + id);
        updateMeta(true);
        databaseEventHelper.close();
        return id;

    }

    // Rewrites the end-of-session totals of an existing event row picked by uid_local, and returns
    // the number of rows changed. It returns 0 without opening the database when the sample data,
    // its target, its program or the user is missing. The start date, trainer settings and target
    // columns written at insert are not touched here.
    public long updateData_Event(DateTime startdateutc, DateTime enddateutc, long uid_local, final User actual_user, final SportTarget trailtargets, final SportData actual_event_data) {

        if (actual_event_data == null || actual_event_data.getSportTarget() == null || actual_event_data.getSportTarget().getProgram() == null || actual_user == null)
            return 0;

        db = databaseEventHelper.open();

        ContentValues args = new ContentValues();

        // A missing start is rebuilt by going back from now by the elapsed seconds. For example,
        // 1800 seconds gives a start 30 minutes before now. A missing end becomes now.
        if (startdateutc == null)
            startdateutc = DateTime.now(DateTimeZone.UTC).minusSeconds(actual_event_data.getAllTimeInSecond());
        else
            startdateutc = startdateutc.toDateTime(DateTimeZone.UTC);

        if (enddateutc == null)
            enddateutc = DateTime.now(DateTimeZone.UTC);
        else
            enddateutc = enddateutc.toDateTime(DateTimeZone.UTC);

        long startdateutcMS = startdateutc.toDate().getTime();
        long enddateutcMS = enddateutc.toDate().getTime();

        args.put("event_duration", actual_event_data.getAllTimeInSecond());
        args.put("event_enddateutc", enddateutcMS);

        args.put("event_distance_in_meter", actual_event_data.getDistanceInMeter());
        args.put("event_calory", actual_event_data.getCalorie());
        args.put("event_strokes", actual_event_data.getStrokes());

        args.put("event_program_levelarray", Arrays.toString(actual_event_data.getSportTarget().getProgram().getProgramDataLevel()));
        args.put("event_program_inclinearray", Arrays.toString(actual_event_data.getSportTarget().getProgram().getProgramDataIncline()));

        int endDistance = 0;

        // Only the end distance of the map section is refreshed here; the track id, name, notice
        // and start distance keep the values from the insert. Sessions that are not map sessions
        // get 0, the same as at insert.
        if (actual_event_data.getSportTarget() != null &&
                actual_event_data.getSportTarget().getProgram() != null &&
                actual_event_data.getSportTarget().getProgram().getTyp() == ProgramTyp.Maps &&
                trailtargets.getTrackParameter() != null &&
                trailtargets.getNewPos_data() != null) {
            int startDistance = trailtargets.getMapsStartDistance();
            endDistance = startDistance + (int) trailtargets.getNewPos_data().getAktuelleDistance();
        }
        args.put("EVENT_MAPS_ENDDISTANCE", endDistance);

        MyLog.info(args.toString());
        MyLog.info(actual_event_data.toString());
        MyLog.info("ID: " + uid_local);


        // The id is passed as a bound argument for the ?. The same where clause on _uid is used by
        // every single-row update and delete in this class.
        String[] whereAgs = Utils.convertStringToArray(String.valueOf(uid_local));

        long id = db.update("event", args, "_uid" + " =? ", whereAgs);
        MyLog.debug("Update data Anzahl in Event DB: " + id);
        updateMeta(true);
        databaseEventHelper.close();
        return id;
    }

    // Stores the heart-rate values for the event row uid_local and returns how many rows were
    // updated. When no row has that id, the result is 0.
    public long updateHRCData_Event(long uid_local, int hrcstart, int hrcstop) {

        MyLog.info("");

        db = databaseEventHelper.open();

        ContentValues args = new ContentValues();

        args.put("event_hrc_start", hrcstart);
        args.put("event_hrc_stop", hrcstop);

        MyLog.info(args.toString());
        MyLog.info("ID: " + uid_local);


        String[] whereAgs = Utils.convertStringToArray(String.valueOf(uid_local));

        long id = db.update("event", args, "_uid" + " =? ", whereAgs);
        MyLog.debug("Update HRC data in Event DB: " + id);
        updateMeta(true);
        databaseEventHelper.close();
        return id;
    }

    // Overwrites the feel rating of one event row. The update count is only logged, not returned.
    public void updateFeelData_Event(long uid_local, int feel) {

        MyLog.info("");

        db = databaseEventHelper.open();

        ContentValues args = new ContentValues();

        args.put("event_feel", feel);

        MyLog.info(args.toString());
        MyLog.info("ID: " + uid_local);


        String[] whereAgs = Utils.convertStringToArray(String.valueOf(uid_local));

        long id = db.update("event", args, "_uid" + " =? ", whereAgs);
        MyLog.debug("Update Feel data in Event DB: " + id);
        updateMeta(true);
        databaseEventHelper.close();
    }

    // Overwrites the RPE value of one event row. It works the same way as the feel update.
    public void updateRPEData_Event(long uid_local, int rpe) {

        MyLog.info("");

        db = databaseEventHelper.open();

        ContentValues args = new ContentValues();

        args.put("event_rpe", rpe);

        MyLog.info(args.toString());
        MyLog.info("ID: " + uid_local);

        String[] whereAgs = Utils.convertStringToArray(String.valueOf(uid_local));

        long id = db.update("event", args, "_uid" + " =? ", whereAgs);
        MyLog.debug("Update RPE data in Event DB: " + id);
        updateMeta(true);
        databaseEventHelper.close();
    }

    // Replaces the free-text notice of one event row. The insert starts the notice as an empty
    // string.
    public void updateNoticeData_Event(long uid_local, String notice) {

        MyLog.info("");

        db = databaseEventHelper.open();

        ContentValues args = new ContentValues();

        args.put("event_notice", notice);

        MyLog.info(args.toString());
        MyLog.info("ID: " + uid_local);

        String[] whereAgs = Utils.convertStringToArray(String.valueOf(uid_local));

        long id = db.update("event", args, "_uid" + " =? ", whereAgs);
        MyLog.debug("Update Notice data in Event DB: " + id);
        updateMeta(true);
        databaseEventHelper.close();
    }



    // Deletes only the event row and returns the number of rows removed. Its samples stay in
    // sportdata until deleteRows_SportData is called with the same id.
    public long deleteRow_Event(long id_local) {

        db = databaseEventHelper.open();

        String[] whereAgs = Utils.convertStringToArray(String.valueOf(id_local));

        int id = db.delete("event", "_uid" + " =? ", whereAgs);
        updateMeta(true);
        databaseEventHelper.close();
        return id;
    }

    // Returns a cursor over the single event row with this _uid, or an empty cursor when none
    // exists. The helper is left open because the cursor reads through it, and the caller is
    // responsible for closing the cursor.
    public Cursor getUIDData_Event(long id_local) {

        db = databaseEventHelper.open();

        String sql = "SELECT * FROM " +
                "event" +
                " WHERE " +
                "_uid" +
                " = " +
                id_local;

        MyLog.debug("getUIDData_Event SQL: " + sql);

        return db.rawQuery(sql, null);

    }

    // Returns all event rows, newest end date first, as an open cursor owned by the caller.
    public Cursor getAllData_Event() {

        db = databaseEventHelper.open();

        String sql = "SELECT * FROM " +
                "event" +
                " ORDER BY " +
                "event_enddateutc" +
                " DESC";

        MyLog.debug("getAllData_Without_Delete_Event SQL: " + sql);
        return db.rawQuery(sql, null);

    }

    // Returns the events whose user id is not in the given list. It returns null for an empty list
    // before opening the database. The list's toString is reshaped into quoted SQL literals: for
    // example, [3, 7] becomes '3', '7' inside NOT IN ( ... ).
    public Cursor getAll_LostEvent(ArrayList<Long> cloudUserIDs) {

        if (cloudUserIDs.size() == 0)
            return null;

        String stringIDs = cloudUserIDs.toString().replace("[", "'").replace(", ", "', '").replace("]", "'");

        db = databaseEventHelper.open();

        String sql = "SELECT * FROM " +
                "event" +
                " WHERE " +
                "event_user_id" +
                " NOT IN ( " +
                stringIDs +
                " ) " +
                " ORDER BY " +
                "event_enddateutc" +
                " DESC";

        MyLog.debug("getAllData_Without_Delete_Event SQL: " + sql);
        return db.rawQuery(sql, null);

    }

    // Derives a per-revolution distance for one event from its samples. It sums every sample's rpm
    // reading and keeps the largest stored distance as the odometer value. The result is 0 when
    // the cursor is null, when there are no samples, or when either value is zero.
    public int getRPM_Calc_Millimeter_Distance_FromEventUID(long eventUID) {

        db = databaseEventHelper.open();

        String sql = "SELECT * FROM " +
                "sportdata" +
                " WHERE " +
                "sportdata_event_uid" +
                " = " +
                eventUID +
                " ORDER BY " +
                "sportdata_startdateutc" +
                " ASC";

        MyLog.debug("SQL: " + sql);
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor == null) {
            MyLog.info("Error nothing in DB");
            databaseEventHelper.close();
            return 0;
        }

        double odoValue = 0;
        double sum_rpm = 0;
        int result = 0;

        if (cursor.moveToFirst()) {
            do {
                int actual_rpm = cursor.getInt(cursor.getColumnIndex("sportdata_rpm"));

                sum_rpm = sum_rpm + actual_rpm;

                double actual_dis = cursor.getInt(cursor.getColumnIndex("sportdata_distance_in_meter"));

                if (actual_dis > odoValue)
                    odoValue = actual_dis;

            } while (cursor.moveToNext());

            // Worked example of the scaling below: 5000 m of distance and an rpm sum of 60000 give
            // 5000 / 60000 × 10000 = 833.33. Adding 0.5 gives 833.83, which rounds to 834.
            cursor.close();

            // largest distance divided by the summed rpm samples, scaled by 10000 and rounded up
            if (odoValue > 0.0 && sum_rpm > 0.0)
                result = (int) Math.round((odoValue / sum_rpm) * 10000 + 0.5);

        }
        // This close also runs after the one inside the if. Closing an already closed cursor is a
        // no-op, so it covers the case where moveToFirst found no rows.
        cursor.close();
        databaseEventHelper.close();
        MyLog.info("Result: " + result + "mm");

        return result;
    }

    // Returns null for user id 0 without opening the database. Otherwise it returns that user's
    // events newest first as an open cursor.
    public Cursor getAllData_Event_For_User(long useruid) {

        if (useruid == 0)
            return null;

        db = databaseEventHelper.open();

        String sql = "SELECT * FROM " +
                "event" +
                " WHERE " +
                "event_user_id" +
                " = " +
                useruid +
                " ORDER BY " +
                "event_enddateutc" +
                " DESC";

        MyLog.debug("getAllData_Without_Delete_Event SQL: " + sql);
        return db.rawQuery(sql, null);

    }

    // Like the per-user query, but also limited to one trainer id. It returns null for user id 0.
    public Cursor getAllData_Event_For_User_and_HomeTrainer(long useruid, long hometrainerID) {

        if (useruid == 0)
            return null;

        db = databaseEventHelper.open();

        String sql = "SELECT * FROM " +
                "event" +
                " WHERE " +
                "event_user_id" +
                " = " +
                useruid +
                " AND " +
                "event_hometrainer_id" +
                " = " +
                hometrainerID +
                " ORDER BY " +
                "event_enddateutc" +
                " DESC";

        MyLog.debug("getAllData_Without_Delete_Event SQL: " + sql);
        return db.rawQuery(sql, null);

    }

    // Finds where the user last stopped on a given map track, for resuming. It takes the most
    // recent event on that track, and the larger end distance breaks ties on end date. The error
    // codes are -1 for user 0, -2 for track 0 and -3 when no such event exists.
    public int getLast_MapsEndPoint_Data_Event_For_User(long useruid, long mapsID) {

        if (useruid == 0)
            return -1;

        if (mapsID == 0)
            return -2;

        db = databaseEventHelper.open();

        String sql = "SELECT * FROM " +
                "event" +
                " WHERE " +
                "event_user_id" +
                " = " +
                useruid +
                " AND " +
                "EVENT_MAPS_ID" +
                " = " +
                mapsID +

                " ORDER BY " +
                "event_enddateutc" +
                " DESC, " +
                "EVENT_MAPS_ENDDISTANCE" +
                " DESC LIMIT 1";

        MyLog.debug("getLast_MapsEndPoint_Data_Event_For_User SQL: " + sql);

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {

            int result = cursor.getInt(cursor.getColumnIndex("EVENT_MAPS_ENDDISTANCE"));

            cursor.close();
            databaseEventHelper.close();
            return result;

        }
        cursor.close();
        databaseEventHelper.close();

        return -3;
    }

    // Returns the highest event _uid, or -1 when the table is empty.
    public long getLast_UID_Event() {

        db = databaseEventHelper.open();

        String sql = "SELECT " +
                "_uid" +
                " FROM " +
                "event" +
                " ORDER BY " +
                "_uid" +
                " DESC LIMIT 1";

        MyLog.debug("getLast_UID_Event SQL: " + sql);

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {

            long result = cursor.getLong(0);
            cursor.close();
            databaseEventHelper.close();
            return result;

        }
        cursor.close();
        databaseEventHelper.close();

        return -1;
    }

    // Returns every sample of one event in storage order, as an open cursor owned by the caller.
    public Cursor getAll_SportData_For_EventUID(long uid_local) {

        db = databaseEventHelper.open();


        String sql = "SELECT * FROM " +
                "sportdata" +
                " WHERE " +
                "sportdata_event_uid" +
                " = " +
                uid_local;

        MyLog.debug("getAll_SportData_For_EventUID SQL: " + sql);
        return db.rawQuery(sql, null);

    }

    // Picks the newest sample of an event that has a non-zero distance and a non-zero running
    // time. The time counts as non-zero if either the minute or the second part is. Samples are
    // ordered by _uid, so "newest" means last inserted.
    public Cursor getLastEntry_SportData_For_EventUID(long uid_local) {

        db = databaseEventHelper.open();


        String sql = "SELECT * FROM " +
                "sportdata" +
                " WHERE " +
                "sportdata_event_uid" +
                " = " +
                uid_local +
                " AND " +
                "( " + "sportdata_timeminute" + " <> 0 " +
                " OR " + "sportdata_timesecond" + " <> 0 ) " +
                " AND " + "sportdata_distance_in_meter" + " <> 0 " +
                " ORDER BY " +
                "_uid" +
                " DESC LIMIT 1 ";

        MyLog.debug("SQL: " + sql);
        return db.rawQuery(sql, null);

    }

    // Moves an event to another user by rewriting event_user_id. This is also how events found by
    // getAll_LostEvent can be assigned to a known user.
    public void setUserUID_For_EventUID(long uid_local, long user_uid) {

        db = databaseEventHelper.open();

        ContentValues args = new ContentValues();
        args.put("event_user_id", user_uid);


        String[] whereAgs = Utils.convertStringToArray(String.valueOf(uid_local));

        long id = db.update("event", args, "_uid" + " =? ", whereAgs);
        MyLog.debug("Update data in EventUID DB: " + id);
        updateMeta(true);
        databaseEventHelper.close();

    }

    // Reads the stored trainer type id of one event and maps it back through
    // HometrainerType.fromId. It yields Undefined when the query fails, when no row matches, or
    // when fromId throws.
    public HometrainerType getHomeTrainerTyp_For_UID_Event(long uid_Event) {

        db = databaseEventHelper.open();

        String sql = "SELECT " +
                "event_hometrainer_typ" +
                " FROM " +
                "event" +
                " WHERE " +
                uid_Event +
                " == " +
                "_uid";

        MyLog.debug("SQL: " + sql);

        Cursor cursor;

        try {
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            databaseEventHelper.close();
            return HometrainerType.Undefined;
        }

        HometrainerType typ = HometrainerType.Undefined;

        if (cursor != null) {


            if (cursor.moveToFirst()) {

                try {
                    typ = HometrainerType.fromId(cursor.getInt(cursor.getColumnIndex("event_hometrainer_typ")));
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }

            }
            cursor.close();
        }
        databaseEventHelper.close();

        MyLog.info("HomeTrainerTyp: " + typ);
        return typ;

    }

    // Reports whether an event was a map session by checking for a non-zero EVENT_MAPS_ID. It is
    // false for a failed query or a missing row.
    public boolean isMap_For_UID_Event(long uid_Event) {

        db = databaseEventHelper.open();

        String sql = "SELECT " +
                "EVENT_MAPS_ID" +
                " FROM " +
                "event" +
                " WHERE " +
                uid_Event +
                " == " +
                "_uid";

        MyLog.debug("isMap_For_UID_Event SQL: " + sql);

        Cursor cursor;

        try {
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            databaseEventHelper.close();
            return false;
        }

        long mapsID = 0;

        if (cursor != null) {


            if (cursor.moveToFirst()) {

                try {
                    mapsID = cursor.getLong(cursor.getColumnIndex("EVENT_MAPS_ID"));
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }

            }
            cursor.close();
        }
        databaseEventHelper.close();

        MyLog.info("mapsID: " + mapsID);

        if (mapsID != 0)
            return true;

        return false;

    }

    // True only when the stored program type is FTP or FTP_OWN. A failed query, a missing row, or
    // an id that ProgramTyp.fromId rejects all give false.
    public boolean isFTP_For_UID_Event(long uid_Event) {

        db = databaseEventHelper.open();

        String sql = "SELECT " +
                "event_program_typ" +
                " FROM " +
                "event" +
                " WHERE " +
                uid_Event +
                " == " +
                "_uid";

        MyLog.debug("isMap_For_UID_Event SQL: " + sql);

        Cursor cursor;

        try {
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            databaseEventHelper.close();
            return false;
        }

        ProgramTyp programTyp = null;

        if (cursor != null) {


            if (cursor.moveToFirst()) {

                try {
                    programTyp = ProgramTyp.fromId(cursor.getInt(cursor.getColumnIndex("event_program_typ")));
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }

            }
            cursor.close();
        }
        databaseEventHelper.close();

        if (programTyp == null)
            return false;

        MyLog.info("programTyp: " + programTyp);

        if (programTyp == ProgramTyp.FTP || programTyp == ProgramTyp.FTP_OWN)
            return true;

        return false;

    }

    // Returns the notice of one event. It returns an empty string when the query fails or the row
    // is missing.
    public String getNotice_For_UID_Event(long uid_Event) {

        db = databaseEventHelper.open();

        String sql = "SELECT " +
                "event_notice" +
                " FROM " +
                "event" +
                " WHERE " +
                uid_Event +
                " == " +
                "_uid";

        MyLog.debug("getNotice_For_UID_Event SQL: " + sql);

        Cursor cursor;

        try {
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            databaseEventHelper.close();
            return "";
        }

        String result = "";

        if (cursor != null) {


            if (cursor.moveToFirst()) {

                try {
                    result = cursor.getString(cursor.getColumnIndex("event_notice"));
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }

            }
            cursor.close();
        }
        databaseEventHelper.close();

        return result;

    }

    // Returns the stored feel value, or -1 when it cannot be read. -1 is also the value written at
    // insert.
    public int getFeel_For_UID_Event(long uid_Event) {

        db = databaseEventHelper.open();

        String sql = "SELECT " +
                "event_feel" +
                " FROM " +
                "event" +
                " WHERE " +
                uid_Event +
                " == " +
                "_uid";

        MyLog.debug("getFeel_For_UID_Event SQL: " + sql);

        Cursor cursor;

        try {
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            databaseEventHelper.close();
            return -1;
        }

        int result = -1;

        if (cursor != null) {


            if (cursor.moveToFirst()) {

                try {
                    result = cursor.getInt(cursor.getColumnIndex("event_feel"));
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }

            }
            cursor.close();
        }
        databaseEventHelper.close();

        MyLog.info("Feel: " + result);
        return result;

    }

    // Returns the stored RPE value in the same way as the feel getter, with -1 as the fallback.
    public int getRpe_For_UID_Event(long uid_Event) {

        db = databaseEventHelper.open();

        String sql = "SELECT " +
                "event_rpe" +
                " FROM " +
                "event" +
                " WHERE " +
                uid_Event +
                " == " +
                "_uid";

        MyLog.debug("getFeel_For_UID_Event SQL: " + sql);

        Cursor cursor;

        try {
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            databaseEventHelper.close();
            return -1;
        }

        int result = -1;

        if (cursor != null) {


            if (cursor.moveToFirst()) {

                try {
                    result = cursor.getInt(cursor.getColumnIndex("event_rpe"));
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }

            }
            cursor.close();
        }
        databaseEventHelper.close();

        MyLog.info("Rpe: " + result);
        return result;
    }

    // Totals the distance over one user's events that started between startdate and enddate,
    // inclusive, in epoch milliseconds. Samples with zero distance are dropped first. The grouping
    // keeps one sample row per event, and SQLite chooses which row of each group supplies the
    // columns. The sum runs over those rows. -1 is returned only when the cursor has no row.
    public int getSum_DistanceInMeter_Between_Date_Event_For_User(long useruid, long startdate, long enddate) {

        db = databaseEventHelper.open();

        String sql = "SELECT SUM( sportdata_distance_in_meter ) FROM " +
                " ( " +
                " SELECT * FROM " +
                " ( " +
                " SELECT * FROM sportdata WHERE sportdata_distance_in_meter <> 0 " +
                " )" +
                " GROUP BY sportdata_event_uid ORDER BY _uid DESC " +
                " )" +
                " WHERE sportdata_event_uid IN" +
                " ( " +
                " SELECT _uid FROM event WHERE " +
                "event_user_id = " + useruid + " AND " +
                "event_startdateutc BETWEEN " + startdate + " AND " + enddate + " ORDER BY _uid DESC" +
                " )" +
                " ;";

        MyLog.debug("getSum_DistanceInMeter_Between_Date_Event_For_User SQL: " + sql);

        Cursor cursor = db.rawQuery(sql, null);

        int result = -1;

        if (cursor.moveToFirst()) {

            result = cursor.getInt(0);
            cursor.close();

        }
        databaseEventHelper.close();
        return result;
    }

    // Same event filter and one-row-per-event reduction as the distance sum, but it adds up time.
    // Minutes times 60 plus seconds are summed separately and then combined. For example, 12
    // minutes and 30 seconds count as 750 seconds.
    public int getSum_DurationInSecond_Between_Date_Event_For_User(long useruid, long startdate, long enddate) {

        db = databaseEventHelper.open();

        String sql = "SELECT ( " +
                "SUM( sportdata_timeminute ) * 60 + " +
                " SUM ( sportdata_timesecond )" +
                " ) " +
                " FROM " +
                " ( " +
                " SELECT * FROM " +
                " ( " +
                " SELECT * FROM sportdata WHERE sportdata_distance_in_meter <> 0 " +
                " )" +
                " GROUP BY sportdata_event_uid ORDER BY _uid DESC " +
                " )" +
                " WHERE sportdata_event_uid IN" +
                " ( " +
                " SELECT _uid FROM event WHERE " +
                "event_user_id = " + useruid + " AND " +
                "event_startdateutc BETWEEN " + startdate + " AND " + enddate + " ORDER BY _uid DESC" +
                " )" +
                " ;";

        MyLog.debug("getSum_DurationInSecond_Between_Date_Event_For_User SQL: " + sql);

        Cursor cursor = db.rawQuery(sql, null);

        int result = -1;

        if (cursor.moveToFirst()) {

            result = cursor.getInt(0);
            cursor.close();

        }
        databaseEventHelper.close();
        return result;
    }

    // Same event filter and per-event reduction as the distance sum, applied to the calorie
    // column.
    public int getSum_Kalorien_Between_Date_Event_For_User(long useruid, long startdate, long enddate) {

        db = databaseEventHelper.open();

        String sql = "SELECT SUM( sportdata_calory ) FROM " +
                " ( " +
                " SELECT * FROM " +
                " ( " +
                " SELECT * FROM sportdata WHERE sportdata_distance_in_meter <> 0 " +
                " )" +
                " GROUP BY sportdata_event_uid ORDER BY _uid DESC " +
                " )" +
                " WHERE sportdata_event_uid IN" +
                " ( " +
                " SELECT _uid FROM event WHERE " +
                "event_user_id = " + useruid + " AND " +
                "event_startdateutc BETWEEN " + startdate + " AND " + enddate + " ORDER BY _uid DESC" +
                " )" +
                " ;";

        MyLog.debug("getSum_DurationInSecond_Between_Date_Event_For_User SQL: " + sql);

        Cursor cursor = db.rawQuery(sql, null);

        int result = -1;

        if (cursor.moveToFirst()) {

            result = cursor.getInt(0);
            cursor.close();

        }
        databaseEventHelper.close();
        return result;
    }

    // Finds the start date of the user's earliest sample and snaps it to the first day of that
    // month. The milliseconds are divided by 1000 and rounded, turned into a UTC date string of
    // the form yyyy-MM-dd, and parsed. Without a row, or when parsing fails, the first day of the
    // current month is returned.
    public DateTime getMin_DateInMS_Event_For_User(long useruid) {

        db = databaseEventHelper.open();

        String sql = "SELECT " +
                " DATE ( DATETIME ( ROUND ( sportdata_startdateutc / 1000 ), 'unixepoch' ) ) AS sportdata_datum " +
                " FROM sportdata INNER JOIN event ON event._uid = sportdata_event_uid" +
                " GROUP BY sportdata.sportdata_event_uid HAVING event_user_id = " + useruid +
                " ORDER BY sportdata_startdateutc ASC LIMIT 1 ;";

        MyLog.debug("getMin_DateInMS_Event_For_User SQL: " + sql);

        Cursor cursor = db.rawQuery(sql, null);

        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");

        DateTime result = DateTime.now().withDayOfMonth(1);

        if (cursor.moveToFirst()) {
            String dateString = cursor.getString(0);
            try {
                DateTime dt = dtf.parseDateTime(dateString);
                result = dt.withDayOfMonth(1);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

        }
        MyLog.info("" + result);
        cursor.close();
        databaseEventHelper.close();
        return result;
    }

    // Builds one summary per event of the user whose start falls in the given range: the maxima of
    // distance, calories and total time, plus the maxima and rounded averages of speed, watt, rpm,
    // spm and hrc. The sample date is also included. It returns null on a null cursor or when any
    // date fails to parse. It returns an empty list when nothing matches.
    public ArrayList<GeneratedEventWorkoutsData> getWorkouts_Between_Date_Event_For_User(long userUID, DateTime startdate, DateTime enddate) {

        db = databaseEventHelper.open();

        // SQLite's strftime('%s', ...) reads the formatted range bounds as UTC and returns
        // seconds, which are multiplied by 1000 to compare against the stored milliseconds. The
        // strings come from the DateTime in its own zone, so the bounds shift by that zone's
        // offset.
        String sql = "SELECT  " +
                "MAX( sportdata_distance_in_meter ) AS sportdata_distance_in_meter_max , " +
                "MAX( sportdata_calory ) AS sportdata_calory_max , " +
                "MAX( sportdata_timeminute * 60 + sportdata_timesecond) AS sportdata_timetoatal_max , " +

                "MAX( sportdata_speed ) AS sportdata_speed_max , " +
                "ROUND ( AVG( sportdata_speed ),0) AS sportdata_speed_avg , " +

                "MAX( sportdata_watt ) AS sportdata_watt_max , " +
                "ROUND ( AVG( sportdata_watt ),0) AS sportdata_watt_avg , " +

                "MAX( sportdata_rpm ) AS sportdata_rpm_max , " +
                "ROUND ( AVG( sportdata_rpm ),0) AS sportdata_rpm_avg , " +

                "MAX( sportdata_spm ) AS sportdata_spm_max , " +
                "ROUND ( AVG( sportdata_spm ),0) AS sportdata_spm_avg , " +

                "MAX( sportdata_hrc ) AS sportdata_hrc_max , " +
                "ROUND ( AVG( sportdata_hrc ),0) AS sportdata_hrc_avg , " +

                "DATE ( DATETIME ( ROUND ( sportdata_startdateutc / 1000 ), 'unixepoch' ) ) AS sportdata_datum " +
                " FROM sportdata INNER JOIN event ON event._uid = sportdata_event_uid" +
                " GROUP BY sportdata.sportdata_event_uid HAVING event_user_id = " + userUID +
                " AND event_startdateutc BETWEEN strftime('%s', '" + startdate.toString("yyyy-MM-dd HH:mm:ss") + "' ) * 1000 " +
                " AND strftime('%s', '" + enddate.toString("yyyy-MM-dd HH:mm:ss") + "' ) * 1000 ;";

        MyLog.debug("getWorkouts_Between_Date_Event_For_User SQL: " + sql);


        Cursor cursor = db.rawQuery(sql, null);

        if (cursor == null) {
            MyLog.warn("cursor == null");
            databaseEventHelper.close();
            return null;
        }

        ArrayList<GeneratedEventWorkoutsData> listData = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {

                GeneratedEventWorkoutsData data = new GeneratedEventWorkoutsData();

                data.setSportdata_distance_in_meter_max(cursor.getInt(cursor.getColumnIndex("sportdata_distance_in_meter_max")));
                data.setSportdata_calory_max(cursor.getInt(cursor.getColumnIndex("sportdata_calory_max")));
                data.setSportdata_timetoatal_max(cursor.getInt(cursor.getColumnIndex("sportdata_timetoatal_max")));

                data.setSportdata_speed_max(cursor.getInt(cursor.getColumnIndex("sportdata_speed_max")));
                data.setSportdata_speed_avg(cursor.getInt(cursor.getColumnIndex("sportdata_speed_avg")));

                data.setSportdata_watt_max(cursor.getInt(cursor.getColumnIndex("sportdata_watt_max")));
                data.setSportdata_watt_avg(cursor.getInt(cursor.getColumnIndex("sportdata_watt_avg")));

                data.setSportdata_rpm_max(cursor.getInt(cursor.getColumnIndex("sportdata_rpm_max")));
                data.setSportdata_rpm_avg(cursor.getInt(cursor.getColumnIndex("sportdata_rpm_avg")));

                data.setSportdata_spm_max(cursor.getInt(cursor.getColumnIndex("sportdata_spm_max")));
                data.setSportdata_spm_avg(cursor.getInt(cursor.getColumnIndex("sportdata_spm_avg")));

                data.setSportdata_hrc_max(cursor.getInt(cursor.getColumnIndex("sportdata_hrc_max")));
                data.setSportdata_hrc_avg(cursor.getInt(cursor.getColumnIndex("sportdata_hrc_avg")));

                String dateString = cursor.getString(cursor.getColumnIndex("sportdata_datum"));

                // A date that fails to parse abandons the whole result. The cursor and helper are
                // closed and null is returned, not a partial list.
                DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");

                try {
                    data.setSportdata_datum(dtf.parseDateTime(dateString));
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                    cursor.close();
                    databaseEventHelper.close();
                    return null;
                }

                MyLog.info(data.toString());

                listData.add(data);
            } while (cursor.moveToNext());
            cursor.close();
        }
        databaseEventHelper.close();


        return listData;
    }

    // Reduces each matching event to its maxima, as getWorkouts does, then groups the events by
    // year-month. For each month it counts the events and sums their distance, calories and time.
    // Only the first row, the earliest month in the range, is copied into the result. Without rows
    // the result is an empty GeneratedEventData; a parse failure gives null.
    public GeneratedEventData getSum_Workouts_Between_Date_Event_For_User(long userUID, DateTime startdate, DateTime enddate) {

        db = databaseEventHelper.open();

        String sql = "SELECT  " +
                "strftime('%Y-%m', sportdata_datum ) AS jahrmonat, " +
                "COUNT ( sportdata_distance_in_meter_max ) AS anzahlPmonat, " +
                "SUM ( sportdata_distance_in_meter_max ) AS distancePmonat, " +
                "SUM ( sportdata_calory_max ) AS caloryPmonat, " +
                "SUM ( sportdata_timetoatal_max ) AS timetoatalPmonat " +
                "FROM ( " +
                "SELECT  " +
                "MAX( sportdata_distance_in_meter ) AS sportdata_distance_in_meter_max , " +
                "MAX( sportdata_calory ) AS sportdata_calory_max , " +
                "MAX( sportdata_timeminute * 60 + sportdata_timesecond) AS sportdata_timetoatal_max , " +
                "DATE ( DATETIME ( ROUND ( sportdata_startdateutc / 1000 ), 'unixepoch' ) ) AS sportdata_datum " +
                " FROM sportdata INNER JOIN event ON event._uid = sportdata_event_uid" +
                " GROUP BY sportdata.sportdata_event_uid HAVING event_user_id = " + userUID +
                " AND event_startdateutc BETWEEN strftime('%s', '" + startdate.toString("yyyy-MM-dd HH:mm:ss") + "' ) * 1000 " +
                " AND strftime('%s', '" + enddate.toString("yyyy-MM-dd HH:mm:ss") + "' ) * 1000 " +
                " ) GROUP BY jahrmonat ORDER BY jahrmonat;";

        MyLog.debug("getSum_Workouts_Between_Date_Event_For_User SQL: " + sql);


        Cursor cursor = db.rawQuery(sql, null);

        if (cursor == null) {
            MyLog.warn("cursor == null");
            databaseEventHelper.close();
            return null;
        }

        GeneratedEventData data = new GeneratedEventData();

        if (cursor.moveToFirst()) {

            data.setAnzahlPmonat(cursor.getInt(cursor.getColumnIndex("anzahlPmonat")));
            data.setCaloryPmonat(cursor.getInt(cursor.getColumnIndex("caloryPmonat")));
            data.setDistancePmonat(cursor.getInt(cursor.getColumnIndex("distancePmonat")));
            data.setTimetoatalPmonat(cursor.getInt(cursor.getColumnIndex("timetoatalPmonat")));

            String dateString = cursor.getString(cursor.getColumnIndex("jahrmonat"));

            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM");

            try {

                // The yyyy-MM text parses to the first of that month at midnight, and
                // withDayOfMonth(1) keeps it there.
                data.setJahrmonat(dtf.parseDateTime(dateString).withDayOfMonth(1));

            } catch (Exception e) {
                MyLog.error(e.getMessage());
                cursor.close();
                databaseEventHelper.close();
                return null;
            }

            MyLog.info(data.toString());

            cursor.close();
        }
        databaseEventHelper.close();


        return data;
    }



    // Appends one sample for event uid_local and returns the new sportdata _uid, or -1 when the
    // insert fails. The sample's system time goes into sportdata_startdateutc. The map columns
    // start at zero and are filled later by updateData_SportData_mapsPos, which finds the row by
    // that same system time.
    public long insertData_SportData(long uid_local, final SportData actual_event_data) {

        db = databaseEventHelper.open();

        ContentValues initalValues = new ContentValues();

        initalValues.put("sportdata_event_uid", uid_local);

        initalValues.put("sportdata_startdateutc", actual_event_data.getSystemTime());
        initalValues.put("sportdata_timeminute", actual_event_data.getTimeMinute());
        initalValues.put("sportdata_timesecond", actual_event_data.getTimeSecond());
        initalValues.put("sportdata_distance_in_meter", actual_event_data.getDistanceInMeter());
        initalValues.put("sportdata_calory", actual_event_data.getCalorie());
        initalValues.put("sportdata_speed", actual_event_data.getSpeed());
        initalValues.put("sportdata_strokes", actual_event_data.getStrokes());
        initalValues.put("sportdata_watt", actual_event_data.getWatt());

        initalValues.put("sportdata_spm", actual_event_data.getSpm());
        initalValues.put("sportdata_rpm", actual_event_data.getRpm());
        initalValues.put("sportdata_hrc", actual_event_data.getHrc());
        initalValues.put("sportdata_incline", actual_event_data.getIncline());
        initalValues.put("sportdata_level", actual_event_data.getLevel());

        initalValues.put("sportdata_typ", actual_event_data.getSportDataTyp().id());

        initalValues.put("sportdata_maps_typ", 0);
        initalValues.put("sportdata_maps_lat", 0.0);
        initalValues.put("sportdata_maps_lng", 0.0);
        initalValues.put("sportdata_maps_ele", 0.0);

        long id = db.insert("sportdata", null, initalValues);

        MyLog.info(actual_event_data.toString());
        updateMeta(true);
        databaseEventHelper.close();
        return id;
    }

    // Rewrites all measured values of the sportdata row whose _uid equals uid_local, and writes
    // sportData_UID into the sample's event link. It returns the number of rows changed. The map
    // columns are left untouched.
    public long updateData_SportData(long uid_local, long sportData_UID, final SportData actual_event_data) {

        db = databaseEventHelper.open();

        ContentValues args = new ContentValues();

        args.put("sportdata_event_uid", sportData_UID);
        args.put("sportdata_startdateutc", actual_event_data.getSystemTime());
        args.put("sportdata_timeminute", actual_event_data.getTimeMinute());
        args.put("sportdata_timesecond", actual_event_data.getTimeSecond());
        args.put("sportdata_distance_in_meter", actual_event_data.getDistanceInMeter());
        args.put("sportdata_calory", actual_event_data.getCalorie());
        args.put("sportdata_speed", actual_event_data.getSpeed());
        args.put("sportdata_strokes", actual_event_data.getStrokes());
        args.put("sportdata_watt", actual_event_data.getWatt());

        args.put("sportdata_spm", actual_event_data.getSpm());
        args.put("sportdata_rpm", actual_event_data.getRpm());
        args.put("sportdata_hrc", actual_event_data.getHrc());
        args.put("sportdata_incline", actual_event_data.getIncline());
        args.put("sportdata_level", actual_event_data.getLevel());

        args.put("sportdata_typ", actual_event_data.getSportDataTyp().id());



        String[] whereAgs = Utils.convertStringToArray(String.valueOf(uid_local));

        long id = db.update("sportdata", args, "_uid" + " =? ", whereAgs);
        MyLog.debug("Update data in SportData DB: " + id);
        updateMeta(true);
        databaseEventHelper.close();
        return id;

    }

    // Sets the map type and position on every sample whose sportdata_startdateutc equals
    // kontextID. kontextID therefore has to be the system time used when the sample was inserted.
    // If several samples share that time, all of them are updated.
    public long updateData_SportData_mapsPos(long kontextID, int dataType, double lat, double lng, int ele) {

        db = databaseEventHelper.open();

        ContentValues args = new ContentValues();

        args.put("sportdata_maps_typ", dataType);
        args.put("sportdata_maps_lat", lat);
        args.put("sportdata_maps_lng", lng);
        args.put("sportdata_maps_ele", ele);



        String[] whereAgs = Utils.convertStringToArray(String.valueOf(kontextID));

        long id = db.update("sportdata", args, "sportdata_startdateutc" + " =? ", whereAgs);
        MyLog.debug("Update mapsPos in SportData DB: " + id);
        updateMeta(true);
        databaseEventHelper.close();
        return id;
    }

    // Re-links the sample with _uid kontextID to the event event_uid and returns the update count.
    public long updateData_SportData_extID(long kontextID, long event_uid) {

        db = databaseEventHelper.open();

        ContentValues args = new ContentValues();

        args.put("sportdata_event_uid", event_uid);



        String[] whereAgs = Utils.convertStringToArray(String.valueOf(kontextID));

        long id = db.update("sportdata", args, "_uid" + " =? ", whereAgs);
        MyLog.debug("Update event_UID in SportData DB: " + id);
        updateMeta(true);
        databaseEventHelper.close();
        return id;
    }

    // Returns all samples of one event as an open cursor. The caller owns the cursor, and the
    // helper stays open.
    public Cursor getAllDataForEvent_UID_SportData(long id_local) {

        db = databaseEventHelper.open();

        String sql = "SELECT * FROM " +
                "sportdata" +
                " WHERE " +
                "sportdata_event_uid" +
                " = " +
                id_local;

        MyLog.debug("getAllDataForEvent_UID_SportData SQL: " + sql);

        return db.rawQuery(sql, null);

    }

    // Returns an event's samples that already have a latitude, oldest first. Samples still holding
    // the 0.0 written at insert are skipped. The first row gives the starting position.
    public Cursor getFirstLatLngForEvent_UID_SportData(long id_local) {

        db = databaseEventHelper.open();

        String sql = "SELECT * FROM " +
                "sportdata" +
                " WHERE " +
                "sportdata_event_uid" +
                " = " +
                id_local +
                " AND " + "sportdata_maps_lat" + " <> 0 " +
                " ORDER BY " +
                "_uid" +
                " ASC";

        MyLog.debug("getAllDataForEvent_UID_SportData SQL: " + sql);

        return db.rawQuery(sql, null);

    }

    // Reads every sample of one event into SportData objects, so callers get a list instead of a
    // cursor. It returns an empty list when there are no samples.
    public ArrayList<SportData> getAllSportDataForEvent_UID_SportData(long id_local) {

        db = databaseEventHelper.open();

        String sql = "SELECT * FROM " +
                "sportdata" +
                " WHERE " +
                "sportdata_event_uid" +
                " = " +
                id_local;

        MyLog.debug("getAllDataForEvent_UID_SportData SQL: " + sql);


        Cursor cursor = db.rawQuery(sql, null);

        ArrayList<SportData> retval = new ArrayList<>();

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    SportData sportData = new SportData();

                    sportData.setSystemTime(cursor.getLong(cursor.getColumnIndex("sportdata_startdateutc")));
                    sportData.setTimeMinute(cursor.getInt(cursor.getColumnIndex("sportdata_timeminute")));
                    sportData.setTimeSecond(cursor.getInt(cursor.getColumnIndex("sportdata_timesecond")));
                    sportData.setDistanceInMeter(cursor.getInt(cursor.getColumnIndex("sportdata_distance_in_meter")));
                    sportData.setCalorie(cursor.getInt(cursor.getColumnIndex("sportdata_calory")));
                    sportData.setSpeed(cursor.getFloat(cursor.getColumnIndex("sportdata_speed")));
                    sportData.setStrokes(cursor.getInt(cursor.getColumnIndex("sportdata_strokes")));
                    sportData.setWatt(cursor.getInt(cursor.getColumnIndex("sportdata_watt")));

                    sportData.setRpm(cursor.getInt(cursor.getColumnIndex("sportdata_rpm")));
                    sportData.setSpm(cursor.getInt(cursor.getColumnIndex("sportdata_spm")));
                    sportData.setHrc(cursor.getInt(cursor.getColumnIndex("sportdata_hrc")));

                    sportData.setIncline(cursor.getFloat(cursor.getColumnIndex("sportdata_incline")));
                    sportData.setLevel(cursor.getFloat(cursor.getColumnIndex("sportdata_level")));

                    int typeid = cursor.getInt(cursor.getColumnIndex("sportdata_typ"));

                    sportData.setSportDataTyp(SportDataTyp.fromId(typeid));

                    // The map columns are read one at a time, each falling back to 0. If a column
                    // cannot be read, getColumnIndex returns -1 and the getter throws, so a single
                    // unreadable column does not abort the whole row.
                    try {
                        sportData.setMapsTyp(cursor.getInt(cursor.getColumnIndex("sportdata_maps_typ")));
                    } catch (Exception e) {
                        sportData.setMapsTyp(0);
                    }
                    try {
                        sportData.setLat(cursor.getDouble(cursor.getColumnIndex("sportdata_maps_lat")));
                    } catch (Exception e) {
                        sportData.setLat(0);
                    }
                    try {
                        sportData.setLng(cursor.getDouble(cursor.getColumnIndex("sportdata_maps_lng")));
                    } catch (Exception e) {
                        sportData.setLng(0);
                    }
                    try {
                        sportData.setEle(cursor.getInt(cursor.getColumnIndex("sportdata_maps_ele")));
                    } catch (Exception e) {
                        sportData.setEle(0);
                    }

                    retval.add(sportData);


                } while (cursor.moveToNext());

            }
            cursor.close();
        }

        databaseEventHelper.close();

        return retval;

    }

    // Returns every sample in the table, newest _uid first, as an open cursor owned by the caller.
    public Cursor getAllData_SportData() {

        db = databaseEventHelper.open();

        String sql = "SELECT * FROM " +
                "sportdata" +
                " ORDER BY " +
                "_uid" +
                " DESC";
        MyLog.debug("getAllData_Without_Delete_Event SQL: " + sql);
        return db.rawQuery(sql, null);
    }

    // Deletes all samples linked to one event and returns how many were removed.
    public long deleteRows_SportData(long id_local) {

        db = databaseEventHelper.open();

        String[] whereAgs = Utils.convertStringToArray(String.valueOf(id_local));

        int id = db.delete("sportdata", "sportdata_event_uid" + " =? ", whereAgs);
        updateMeta(true);
        databaseEventHelper.close();
        return id;
    }



    // Collects level, rpm and watt for every sample recorded with the trainer whose id is passed
    // as userID. The value is matched against event_hometrainer_id. Only samples where all three
    // values are positive are kept, sorted by level, then rpm, then watt.
    public Cursor getAllDataForMatrix_DeviceID(long userID) {

        db = databaseEventHelper.open();

        String sql = "SELECT " +

                "sportdata_level" + " , " +
                "sportdata_rpm" + " , " +
                "sportdata_watt" +

                " FROM sportdata" +
                " WHERE sportdata_event_uid IN ( SELECT _uid" +
                " FROM event" +
                " WHERE event_hometrainer_id = " + userID + " )  AND sportdata_level > 0 " +
                " AND sportdata_rpm > 0 " +
                " AND sportdata_watt > 0 " +
                " ORDER BY sportdata_level , " +
                "sportdata_rpm" + " , " +
                "sportdata_watt";

        MyLog.debug("SQL: " + sql);

        return db.rawQuery(sql, null);

    }

    // Counts the samples of that trainer at exactly this level and rpm. The float level is
    // concatenated in Java's float form, so 5 becomes 5.0. Returns -1 when the query fails or
    // yields no row.
    public int getMedianCountForLevelRpm_DeviceID(long userID, float level, int rpm) {

        db = databaseEventHelper.open();

        String sql = "SELECT " +
                "COUNT(*) AS counter" +

                " FROM sportdata" +
                " WHERE sportdata_event_uid IN ( SELECT _uid" +
                " FROM event" +
                " WHERE event_hometrainer_id = " + userID + " )" +
                " AND sportdata_level = " + level +
                " AND sportdata_rpm = " + rpm;

        MyLog.debug("SQL: " + sql);

        Cursor cursor;

        try {
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            databaseEventHelper.close();
            return -1;
        }

        int result = -1;

        if (cursor != null) {


            if (cursor.moveToFirst()) {

                try {
                    result = cursor.getInt(cursor.getColumnIndex("counter"));
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }

            }
            cursor.close();
        }
        databaseEventHelper.close();

        MyLog.info("count: " + result);
        return result;

    }

    // Median of the matching rows: LIMIT/OFFSET pick the one or two middle rows, which are then averaged
    public Cursor getMedianForLevelRpm_DeviceID(long userID, float level, int rpm) {

        // Worked example of the LIMIT/OFFSET: with 5 matching rows, LIMIT is 2 - 5 % 2 = 1 and
        // OFFSET is (5 - 1) / 2 = 2, so only the third row is used. With 4 rows, LIMIT is 2 and
        // OFFSET is 1, so rows two and three are averaged.
        db = databaseEventHelper.open();

        String sql = "SELECT " +

                "sportdata_level" + " , " +

                "AVG( sportdata_rpm ) AS avg_rpm , " +
                "AVG( sportdata_watt ) AS avg_watt" +

                " FROM ( SELECT " +
                "sportdata_level" + " , " +
                "sportdata_rpm" + " , " +
                "sportdata_watt" +

                " FROM sportdata" +
                " WHERE sportdata_event_uid IN ( SELECT _uid" +
                " FROM event" +
                " WHERE event_hometrainer_id = " + userID + " )" +
                " AND sportdata_level = " + level +
                " AND sportdata_rpm = " + rpm +
                " ORDER BY sportdata_level , " +
                "sportdata_rpm" +
                " LIMIT 2 - (  SELECT COUNT(*) FROM sportdata" +
                " WHERE sportdata_event_uid IN ( SELECT _uid" +
                " FROM event" +
                " WHERE event_hometrainer_id = " + userID + " )" +
                " AND sportdata_level = " + level +
                " AND sportdata_rpm = " + rpm +
                " )  % 2 OFFSET ( SELECT (COUNT(*) - 1) / 2 FROM sportdata" +
                " WHERE sportdata_event_uid IN ( SELECT _uid" +
                " FROM event" +
                " WHERE event_hometrainer_id = " + userID + " )" +
                " AND sportdata_level = " + level +
                " AND sportdata_rpm = " + rpm + " )" +
                " )";



        MyLog.debug("SQL: " + sql);

        return db.rawQuery(sql, null);

    }

    // Groups the trainer's samples with a non-zero level by rpm and counts each group. Groups are
    // kept when their count reaches minCount and their watt is positive. For example, minCount 3
    // drops every rpm value seen fewer than 3 times. The level and watt shown for a group come
    // from one row that SQLite picks from it.
    public Cursor getMedianTable_DeviceID(long userID, int minCount) {

        db = databaseEventHelper.open();

        String sql = "SELECT * FROM " +
                "( SELECT " +
                "sportdata_level" + " , " +
                "sportdata_rpm" + " , " +
                "sportdata_watt" + " , " +

                "COUNT(*) AS counter " +

                " FROM sportdata" +
                " WHERE sportdata_event_uid IN ( SELECT _uid" +
                " FROM event" +
                " WHERE event_hometrainer_id = " + userID + " )" +
                " AND sportdata_level NOT IN ( 0 )" +
                " GROUP BY sportdata_rpm" +
                " )" +
                " WHERE counter >= " + minCount +
                " AND sportdata_watt > 0 " +
                " ORDER BY sportdata_level , " +
                "sportdata_rpm";



        MyLog.debug("SQL: " + sql);

        return db.rawQuery(sql, null);

    }


    // Returns every sample of that trainer at exactly this level and rpm, sorted by watt. The
    // caller gets all values in order and can pick the middle one itself.
    public Cursor getMedianFor_DeviceID(long userID, float level, int rpm) {

        db = databaseEventHelper.open();

        String sql = "SELECT " +

                "sportdata_level" + " , " +

                "sportdata_rpm" + " , " +
                "sportdata_watt" +

                " FROM sportdata" +
                " WHERE sportdata_event_uid IN ( SELECT _uid" +
                " FROM event" +
                " WHERE event_hometrainer_id = " + userID + " )" +
                " AND sportdata_level = " + level +
                " AND sportdata_rpm = " + rpm +

                " ORDER BY sportdata_level , " +
                "sportdata_rpm" + " , " +
                "sportdata_watt";


        MyLog.debug("SQL: " + sql);

        return db.rawQuery(sql, null);

    }



    // Returns when the event database last changed, as a local time. It reads the newest
    // meta_last_modify_utc directly from the database file, opened read-only and separately from
    // the helper. It returns null when the package cannot be found, the file does not exist,
    // opening or querying fails, or the meta table is empty.
    public static LocalDateTime getLastDatabaseEntry(Context context) {

        PackageInfo packageInfo = new PackageInfo();
        try {
            PackageManager manager = context.getPackageManager();
            packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.error(e.getMessage());
            return null;
        }

        // The path is built from the data directory, the package name and the database file name
        // myHomeFIT_Event. The file has to exist there before the open is attempted.
        File database = new File(Environment.getDataDirectory() + "/data/" + packageInfo.packageName + "/databases/myHomeFIT_Event");

        if (!database.exists()) {
            return null;
        }

        SQLiteDatabase db;

        try {

            db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);

        } catch (Exception sqle) {
            MyLog.info("Database nicht zum öffnen");
            return null;

        }

        Cursor cursor;

        try {

            String sql = "SELECT " +
                    "meta_last_modify_utc" +
                    " FROM " +
                    "meta" +
                    " ORDER BY " +
                    "meta_last_modify_utc" +
                    " DESC LIMIT 1";

            cursor = db.rawQuery(sql, null);

        } catch (Exception ex) {

            ex.printStackTrace();
            MyLog.info("Datenbank nicht lesbar");
            db.close();
            return null;
        }

        if (cursor.moveToFirst()) {

            LocalDateTime LastDatabaseEntry = null;

            try {

                Date d = new Date();
                d.setTime(cursor.getLong(cursor.getColumnIndex("meta_last_modify_utc")));

                // The stored milliseconds become a Date and are then converted with the fields of
                // the default time zone. If reading fails, the error is logged and null is
                // returned after the cursor and database are closed.
                LastDatabaseEntry = LocalDateTime.fromDateFields(d);

            } catch (
                    Exception ex) {
                MyLog.error(ex.getMessage());
            }

            cursor.close();
            db.close();

            return LastDatabaseEntry;

        }

        MyLog.info("DB leer");
        cursor.close();
        db.close();
        return null;

    }


}
