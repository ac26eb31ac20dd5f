/*
 * Stores and reads rows of the SQLite "user" table, which holds a profile, body data, FTP, a
 * picture, and login, token and upload settings for several services. Each method opens the shared
 * helper into the inherited db field, does one query or write, and closes the helper again;
 * getAllData_User instead leaves it open and hands its cursor to the caller. Each write that
 * completes calls updateMeta, and the read methods do not. The active user is the row with
 * user_aktiv = 1: setUser_AktivUID clears every row and then marks one, and getAktiv_User finds
 * that row and has getUIDData_User load it. Flags are stored as 1/0 and times as epoch
 * milliseconds.
 */
package com.nordabex.myhomefit.Database.Allgemein;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.Date;

import org.joda.time.LocalDateTime;

/***************************************************************************
 *                          USER
 ***************************************************************************/
public class Database_Allgemein_User extends Database_Allgemein_Base
{

    /**
     * Passes the context to the base class, which supplies db, databaseAllgemeinHelper and
     * updateMeta used by every method below.
     */
    public Database_Allgemein_User(Context _context)
    {
        super (_context);
    }

    /**
     * Inserts a new row and returns the id reported by SQLiteDatabase.insert, which is -1 when the
     * insert fails. user_datetime is set to now, and getAllData_User sorts by it.
     * field.getBirthday() must not be null, because it is dereferenced to get epoch milliseconds.
     */
    public long insertData_User(User field)
    {
        db = databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();
        LocalDateTime date = LocalDateTime.now();

        values.put("user_datetime", date.toDate().getTime());
        values.put("user_name", field.getName());
        values.put("user_birthday", field.getBirthday().toDate().getTime());
        values.put("user_height", field.getHeight());
        values.put("user_weight", field.getWeight());
        values.put("user_sex", field.getSex());
        values.put("user_ftp", field.getFtp());
        values.put("user_picture", field.getPicture());
        values.put("user_garmin_username", field.getGarminUserName());
        values.put("user_garmin_password", field.getGarminUserPassword());
        // Booleans are stored as 1 or 0. getUIDData_User reads them back with == 1, so any other
        // stored value reads as false.
        values.put("user_garmin_upload", field.isGarminUpload()? 1: 0);
        // The insert writes the Strava tokens and athlete data but no TrainingPeaks or Runalyze
        // tokens or athlete fields. In this class those columns are written only by the dedicated
        // update methods below.
        values.put("user_strava_accesstoken", field.getStravaAccessToken());
        values.put("user_strava_refreshtoken", field.getStravaRefreshToken());
        values.put("user_strava_expired_at", field.getStravaExpiresAt());
        values.put("user_strava_athlete_id", field.getStravaAthleteId());
        values.put("user_strava_athlete_name", field.getStravaAthleteName());
        values.put("user_strava_upload", field.isStravaUpload()? 1: 0);
        values.put("user_trainingpeaks_upload", field.isTrainingPeaksUpload()? 1: 0);
        values.put("user_runalyze_upload", field.isRunalyzeUpload()? 1: 0);
        values.put("user_auto_export_csv", field.isAutoExportCSV()? 1: 0);
        values.put("user_auto_export_tcx", field.isAutoExportTCX()? 1: 0);
        values.put("user_auto_export_fit", field.isAutoExportFIT()? 1: 0);
        values.put("user_googlefit_email", field.getGoogleFitEmail());
        values.put("user_googlefit_upload", field.isGoogleFitUpload()? 1: 0);

        long row = db.insert("user", null, values);
        MyLog.debug("Daten in DB geschrieben: " + row);
        updateMeta(true);
        databaseAllgemeinHelper.close();
        return row;
    }

    /**
     * Rewrites the profile, picture, Garmin login and all upload and export flags of row _uid, and
     * refreshes user_datetime. Strava tokens and athlete data, and the TrainingPeaks and Runalyze
     * fields, are not in the values, so editing the profile leaves those logins as they are. An
     * unknown _uid updates zero rows and raises no error.
     */
    public void updateData_User(long _uid, User field)
    {
        db = databaseAllgemeinHelper.open();
        LocalDateTime date = LocalDateTime.now();

        ContentValues values = new ContentValues();
        values.put("user_datetime", date.toDate().getTime());
        values.put("user_name", field.getName());
        values.put("user_birthday", field.getBirthday().toDate().getTime());
        values.put("user_height", field.getHeight());
        values.put("user_weight", field.getWeight());
        values.put("user_sex", field.getSex());
        values.put("user_ftp", field.getFtp());
        values.put("user_picture", field.getPicture());
        values.put("user_garmin_username", field.getGarminUserName());
        values.put("user_garmin_password", field.getGarminUserPassword());
        values.put("user_garmin_upload", field.isGarminUpload()? 1: 0);
        values.put("user_strava_upload", field.isStravaUpload()? 1: 0);
        values.put("user_trainingpeaks_upload", field.isTrainingPeaksUpload()? 1: 0);
        values.put("user_runalyze_upload", field.isRunalyzeUpload()? 1: 0);
        values.put("user_auto_export_csv", field.isAutoExportCSV()? 1: 0);
        values.put("user_auto_export_tcx", field.isAutoExportTCX()? 1: 0);
        values.put("user_auto_export_fit", field.isAutoExportFIT()? 1: 0);
        values.put("user_googlefit_email", field.getGoogleFitEmail());
        values.put("user_googlefit_upload", field.isGoogleFitUpload()? 1: 0);
        String selection = "_uid =? ";

        // The uid's decimal string is passed through Utils.convertStringToArray to fill the single
        // ? in the selection.
        String[] selArgs = Utils.convertStringToArray(String.valueOf(_uid));
        db.update("user", values, selection, selArgs);

        MyLog.debug("Update data in DB: " + _uid);
        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Writes only the five Strava columns of the row named by field.getUid(), so field must carry
     * the uid of a stored row, for example one loaded by getUIDData_User. user_datetime is not
     * touched here.
     */
    public void updateStravaData_User(User field)
    {
        db = databaseAllgemeinHelper.open();

        ContentValues values = new ContentValues();
        values.put("user_strava_accesstoken", field.getStravaAccessToken());
        values.put("user_strava_refreshtoken", field.getStravaRefreshToken());
        values.put("user_strava_expired_at", field.getStravaExpiresAt());
        values.put("user_strava_athlete_id", field.getStravaAthleteId());
        values.put("user_strava_athlete_name", field.getStravaAthleteName());
        String selection = "_uid =? ";

        String[] selArgs = Utils.convertStringToArray(String.valueOf(field.getUid()));
        db.update("user", values, selection, selArgs);

        MyLog.debug("Update data in DB: " + field.getUid());
        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Writes only user_ftp for field.getUid(). A value below 1 saved here is read back as 100 by
     * getUIDData_User.
     */
    public void updateFTPData_User(User field)
    {
        db = databaseAllgemeinHelper.open();

        ContentValues values = new ContentValues();
        values.put("user_ftp", field.getFtp());
        String selection = "_uid =? ";

        String[] selArgs = Utils.convertStringToArray(String.valueOf(field.getUid()));
        db.update("user", values, selection, selArgs);

        MyLog.debug("Update data in DB: " + field.getUid());
        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Stores the TrainingPeaks access token, refresh token and expiry for field.getUid(), leaving
     * athlete id and name to updateTrainingPeaksData_User.
     */
    public void updateTrainingPeaksData_Token(User field)
    {
        db = databaseAllgemeinHelper.open();

        ContentValues values = new ContentValues();
        values.put("user_trainingpeaks_accesstoken", field.getTrainingPeaksAccessToken());
        values.put("user_trainingpeaks_refreshtoken", field.getTrainingPeaksRefreshToken());
        values.put("user_trainingpeaks_expired_at", field.getTrainingPeaksExpiresAt());

        db = databaseAllgemeinHelper.open();
        String selection = "_uid =? ";

        String[] selArgs = Utils.convertStringToArray(String.valueOf(field.getUid()));
        db.update("user", values, selection, selArgs);

        MyLog.debug("Update data in DB: " + field.getUid());
        updateMeta(true);
        databaseAllgemeinHelper.close();
    }
    /**
     * Stores TrainingPeaks athlete id and name for field.getUid() without touching its tokens.
     */
    public void updateTrainingPeaksData_User(User field)
    {
        db = databaseAllgemeinHelper.open();

        ContentValues values = new ContentValues();
        values.put("user_trainingpeaks_athlete_id", field.getTrainingPeaksAthleteId());
        values.put("user_trainingpeaks_athlete_name", field.getTrainingPeaksAthleteName());

        String selection = "_uid =? ";

        String[] selArgs = Utils.convertStringToArray(String.valueOf(field.getUid()));
        db.update("user", values, selection, selArgs);

        MyLog.debug("Update data in DB: " + field.getUid());
        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Stores the Runalyze access token, refresh token and expiry for field.getUid(), in the same
     * shape as the TrainingPeaks token method.
     */
    public void updateRunalyzeData_Token(User field)
    {
        db = databaseAllgemeinHelper.open();

        ContentValues values = new ContentValues();
        values.put("user_runalyze_accesstoken", field.getRunalyzeAccessToken());
        values.put("user_runalyze_refreshtoken", field.getRunalyzeRefreshToken());
        values.put("user_runalyze_expired_at", field.getRunalyzeExpiresAt());

        db = databaseAllgemeinHelper.open();
        String selection = "_uid =? ";

        String[] selArgs = Utils.convertStringToArray(String.valueOf(field.getUid()));
        db.update("user", values, selection, selArgs);

        MyLog.debug("Update data in DB: " + field.getUid());
        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Stores Runalyze athlete id and name for field.getUid() without touching its tokens.
     */
    public void updateRunalyzeData_User(User field)
    {
        db = databaseAllgemeinHelper.open();

        ContentValues values = new ContentValues();
        values.put("user_runalyze_athlete_id", field.getRunalyzeAthleteId());
        values.put("user_runalyze_athlete_name", field.getRunalyzeAthleteName());

        String selection = "_uid =? ";

        String[] selArgs = Utils.convertStringToArray(String.valueOf(field.getUid()));
        db.update("user", values, selection, selArgs);

        MyLog.debug("Update data in DB: " + field.getUid());
        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Makes uid the single active user in two steps: clear the flag on every row, then set it on
     * one row.
     */
    public void setUser_AktivUID(long uid)
    {
        db = databaseAllgemeinHelper.open();

        // Clearing every row first keeps at most one row with user_aktiv = 1. If this statement
        // throws, the method returns before marking the new uid, so nothing has changed.
        String sql = "UPDATE user SET user_aktiv = 0 ";
        MyLog.debug("setEquipment_Aktiv ALL INAKTIV SQL: " + sql);
        try{db.execSQL(sql);}
        catch (SQLException e)
        {
            MyLog.error(e.getLocalizedMessage());
            databaseAllgemeinHelper.close();
            return;
        }
        ContentValues values = new ContentValues();
        values.put("user_aktiv", 1);

        String selection = "_uid =? ";
        String[] selArgs = Utils.convertStringToArray(String.valueOf(uid));
        // count is the number of rows marked. It is 0 when uid does not exist, and then no user is
        // active and getAktiv_User returns null.
        int count = db.update("user", values, selection, selArgs);
        MyLog.debug("setUser_AktivUID in DB: " + count);
        // The active-user methods pass false to updateMeta, while the profile writes and the
        // delete pass true.
        updateMeta(false);
        databaseAllgemeinHelper.close();
    }

    /**
     * Clears the active flag on every row. Returns 0 on success, or -1 if the UPDATE throws, in
     * which case updateMeta is skipped.
     */
    public int setUser_AllUserNotAktiv()
    {
        db = databaseAllgemeinHelper.open();

        String sql = "UPDATE user SET user_aktiv = 0 ";
        MyLog.debug("setEquipment_Aktiv ALL INAKTIV SQL: " + sql);
        try{db.execSQL(sql);}
        catch (SQLException e)
        {
            MyLog.error(e.getLocalizedMessage());
            databaseAllgemeinHelper.close();
            return -1;
        }

        updateMeta(false);
        databaseAllgemeinHelper.close();
        return 0;
    }


    /**
     * Deletes the row with _uid and calls updateMeta even when no row matched. Deleting the active
     * user leaves no user active.
     */
    public void deleteRow_User(long _uid)
    {
        db = databaseAllgemeinHelper.open();
        String selection = "_uid =? ";
        String[] selArgs = Utils.convertStringToArray(String.valueOf(_uid));
        db.delete("user", selection, selArgs);
        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Counts rows by selecting them all and reading the cursor's row count.
     */
    public int countUser()
    {
        db = databaseAllgemeinHelper.open();
        int count = 0;
        String sql = "SELECT * FROM user";
        MyLog.info("countUser SQL: " + sql);
        Cursor cursor;
        // A failing query returns 0, so the caller cannot tell it apart from an empty table.
        try{cursor = db.rawQuery(sql, null);}
        catch (Exception e) {databaseAllgemeinHelper.close(); return 0;}
        if (cursor != null)
        {
            count = cursor.getCount();
            cursor.close();
        }
        databaseAllgemeinHelper.close();
        return count;
    }

    /**
     * Finds the uid of the active row, then returns the full user from getUIDData_User. Returns
     * null when no row is active or the query fails.
     */
    public User getAktiv_User()
    {
        db = databaseAllgemeinHelper.open();
        Cursor cursor;
        long uid = -1;

        String sql = "SELECT * FROM user WHERE user_aktiv = 1";
        MyLog.info("getUIDData_User SQL: " + sql);
        try{cursor = db.rawQuery(sql, null);}
        catch (Exception e) {databaseAllgemeinHelper.close(); return null;}
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // The query has no ORDER BY, so if several rows carry user_aktiv = 1, the first
                // row the cursor yields is used.
                uid = cursor.getLong(cursor.getColumnIndex("_uid"));
            }
            cursor.close();
        }
        // The helper is closed before delegating, because getUIDData_User opens it again itself.
        databaseAllgemeinHelper.close();
        // -1 is the "not found" marker, since it stays -1 whenever no row was read.
        if(uid == -1)
        {
            MyLog.warn("Kein Aktiver User");
            return null;
        }
        else return getUIDData_User(uid);
    }

    /**
     * Loads one row into a new User, replacing null strings with "". Returns null if the query
     * fails, if any column read throws, or if no row has that uid.
     */
    public User getUIDData_User(long uid)
    {
        db = databaseAllgemeinHelper.open();
        Cursor cursor;
        User field = null;

        // uid is a long, so concatenating it yields a plain number in the SQL.
        String sql = "SELECT * FROM user WHERE _uid = " + uid;
        MyLog.info("getUIDData_User SQL: " + sql);
        try{cursor = db.rawQuery(sql, null);}
        catch (Exception e) {databaseAllgemeinHelper.close(); return null;}
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                try
                {
                    field = new User();
                    field.setUid(cursor.getLong(cursor.getColumnIndex("_uid")));
                    String name = cursor.getString(cursor.getColumnIndex("user_name"));
                    field.setName(name==null? "": name);
                    // fromDateFields is static, so the instance serves only to call it. The stored
                    // milliseconds come back as the local date-time that insert and update
                    // converted.
                    LocalDateTime date = LocalDateTime.now();
                    Date d = new Date();
                    d.setTime(cursor.getLong(cursor.getColumnIndex("user_birthday")));
                    field.setBirthday(date.fromDateFields(d));
                    field.setHeight(cursor.getInt(cursor.getColumnIndex("user_height")));
                    field.setWeight(cursor.getInt(cursor.getColumnIndex("user_weight")));
                    field.setSex(cursor.getInt(cursor.getColumnIndex("user_sex")));
                    field.setFtp(cursor.getFloat(cursor.getColumnIndex("user_ftp")));
                    // An FTP below 1 becomes 100, so a stored 0 (also what a NULL column reads as)
                    // or 0.5 comes back as 100, while 1 stays 1.
                    if (field.getFtp() < 1) field.setFtp(100);

                    // The picture is returned as the raw stored bytes and may be null.
                    field.setPicture(cursor.getBlob(cursor.getColumnIndex("user_picture")));
                    String garmin_username = cursor.getString(cursor.getColumnIndex("user_garmin_username"));
                    field.setGarminUserName(garmin_username==null? "": garmin_username);
                    String garmin_password = cursor.getString(cursor.getColumnIndex("user_garmin_password"));
                    field.setGarminUserPassword(garmin_password==null? "": garmin_password);
                    field.setGarminUpload(cursor.getInt(cursor.getColumnIndex("user_garmin_upload")) == 1);
                    String strava_access = cursor.getString(cursor.getColumnIndex("user_strava_accesstoken"));
                    field.setStravaAccessToken(strava_access==null? "": strava_access);
                    String strava_refresh = cursor.getString(cursor.getColumnIndex("user_strava_refreshtoken"));
                    field.setStravaRefreshToken(strava_refresh==null? "": strava_refresh);
                    // The expiry columns are read with getInt, while the insert stores the value
                    // returned by getStravaExpiresAt.
                    field.setStravaExpiresAt(cursor.getInt(cursor.getColumnIndex("user_strava_expired_at")));
                    field.setStravaAthleteId(cursor.getInt(cursor.getColumnIndex("user_strava_athlete_id")));
                    field.setStravaUpload(cursor.getInt(cursor.getColumnIndex("user_strava_upload")) == 1);
                    String strava_athletename = cursor.getString(cursor.getColumnIndex("user_strava_athlete_name"));
                    field.setStravaAthleteName(strava_athletename==null? "": strava_athletename);

                    String trainingPeaks_access = cursor.getString(cursor.getColumnIndex("user_trainingpeaks_accesstoken"));
                    field.setTrainingPeaksAccessToken(trainingPeaks_access==null? "": trainingPeaks_access);
                    String trainingPeaks_refresh = cursor.getString(cursor.getColumnIndex("user_trainingpeaks_refreshtoken"));
                    field.setTrainingPeaksRefreshToken(trainingPeaks_refresh==null? "": trainingPeaks_refresh);
                    field.setTrainingPeaksExpiresAt(cursor.getInt(cursor.getColumnIndex("user_trainingpeaks_expired_at")));
                    field.setTrainingPeaksAthleteId(cursor.getInt(cursor.getColumnIndex("user_trainingpeaks_athlete_id")));
                    field.setTrainingPeaksUpload(cursor.getInt(cursor.getColumnIndex("user_trainingpeaks_upload")) == 1);
                    String trainingPeaks_athletename = cursor.getString(cursor.getColumnIndex("user_trainingpeaks_athlete_name"));
                    field.setTrainingPeaksAthleteName(trainingPeaks_athletename==null? "": trainingPeaks_athletename);

                    String runalyze_access = cursor.getString(cursor.getColumnIndex("user_runalyze_accesstoken"));
                    field.setRunalyzeAccessToken(runalyze_access ==null? "": runalyze_access);
                    String runalyze_refresh = cursor.getString(cursor.getColumnIndex("user_runalyze_refreshtoken"));
                    field.setRunalyzeRefreshToken(runalyze_refresh ==null? "": runalyze_refresh);
                    field.setRunalyzeExpiresAt(cursor.getInt(cursor.getColumnIndex("user_runalyze_expired_at")));
                    field.setRunalyzeAthleteId(cursor.getInt(cursor.getColumnIndex("user_runalyze_athlete_id")));
                    field.setRunalyzeUpload(cursor.getInt(cursor.getColumnIndex("user_runalyze_upload")) == 1);
                    String runalyze_athletename = cursor.getString(cursor.getColumnIndex("user_runalyze_athlete_name"));
                    field.setRunalyzeAthleteName(runalyze_athletename ==null? "": runalyze_athletename);

                    String google_email = cursor.getString(cursor.getColumnIndex("user_googlefit_email"));
                    field.setGoogleFitEmail(google_email ==null? "": google_email);
                    field.setGoogleFitUpload(cursor.getInt(cursor.getColumnIndex("user_googlefit_upload")) == 1);

                    // Export flags use the same 1/0 rule as the upload flags.
                    field.setAutoExportCSV(cursor.getInt(cursor.getColumnIndex("user_auto_export_csv")) == 1);
                    field.setAutoExportTCX(cursor.getInt(cursor.getColumnIndex("user_auto_export_tcx")) == 1);
                    field.setAutoExportFIT(cursor.getInt(cursor.getColumnIndex("user_auto_export_fit")) == 1);
                }
                catch (Exception e)
                {
                    // getColumnIndex returns -1 for a column the table lacks, and reading index -1
                    // throws, so a single missing column makes the whole load return null.
                    MyLog.error(e.getMessage());
                    // This path closes both the cursor and the helper.
                    cursor.close();
                    databaseAllgemeinHelper.close();
                    return null;
                }
            }
            // If moveToFirst found no row, field is still null and null is returned.
            cursor.close();
        }
        databaseAllgemeinHelper.close();
        return field;
    }

    /**
     * Returns every user, newest user_datetime first. The helper is deliberately not closed,
     * because the cursor still reads through db, so the caller owns the cursor and must close it.
     */
    public Cursor getAllData_User()
    {
        db = databaseAllgemeinHelper.open();
        String sql = "SELECT * FROM user ORDER BY user_datetime DESC";
        MyLog.debug("getAllData_User SQL: " + sql);
        return db.rawQuery(sql, null);
    }
}
