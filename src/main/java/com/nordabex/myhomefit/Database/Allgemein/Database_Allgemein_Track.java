/*
 * Stores GPS tracks and the folders that group them in the track and track_folder tables, and
 * reads them back. Each method opens the database through the helper held by the base class, does
 * its work and closes it again. The two methods that return a live Cursor are the exception and
 * leave it open for the caller. The point list of a track is kept as one JSON text in track_data,
 * written with Gson and read back in fixed-size substrings that are joined before parsing. Tracks
 * outside any valid folder carry track_folder_id -1, which repairLostTrackFolder restores after a
 * folder is deleted, and the other writes call updateMeta(true) after changing data.
 */
package com.nordabex.myhomefit.Database.Allgemein;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nordabex.myhomefit.Activity.ProgramList.Maps.ProgramMapsItemFolder;
import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.TrackParameter;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

public class Database_Allgemein_Track extends Database_Allgemein_Base {

    /**
     * Passes the context to the base class, which supplies the db field and
     * databaseAllgemeinHelper used by every method here.
     */
    public Database_Allgemein_Track(Context context) {
        super(context);
    }

    /**
     * Sets track_folder_id back to -1 on every track whose folder id names no existing
     * track_folder row. Rows already at -1 are skipped by the second condition. Unlike the other
     * writes, this one does not call updateMeta and closes db directly.
     */
    public void repairLostTrackFolder() {
        this.db = this.databaseAllgemeinHelper.open();
        String sql = "UPDATE track SET track_folder_id = -1  WHERE track_folder_id NOT IN ( SELECT track_folder_uid FROM track_folder ) AND NOT track_folder_id = -1";
        MyLog.debug("SQL: " + sql);
        this.db.execSQL(sql);
        this.db.close();
    }

    /**
     * Creates a track row from the summary values only: it is marked internal, with an empty file
     * name and empty track_data, so the points have to be stored by a later update. Returns the
     * row id from insert, which is -1 if the insert fails.
     */
    public long insertData_Track(TrackParameter trackParameter) {
        this.db = this.databaseAllgemeinHelper.open();
        ContentValues initialValues = new ContentValues();
        // The import time is the current moment as epoch milliseconds, taken from the Joda local
        // time converted to a java.util.Date in the default time zone.
        initialValues.put("track_import_datetime_utc", Long.valueOf(LocalDateTime.now().toDate().getTime()));
        initialValues.put("track_intern", Integer.valueOf(1));
        initialValues.put("track_filename", "");
        initialValues.put("track_name", trackParameter.getName());
        initialValues.put("track_notice", trackParameter.getNotice());
        initialValues.put("track_data", "");
        initialValues.put("track_distance", Double.valueOf(trackParameter.getDistance()));
        initialValues.put("track_min_elevation", Double.valueOf(trackParameter.getMinElevation()));
        initialValues.put("track_base_elevation", Double.valueOf(trackParameter.getBaseElevation()));
        initialValues.put("track_max_elevation", Double.valueOf(trackParameter.getMaxElevation()));
        initialValues.put("track_positiv_incline", Double.valueOf(trackParameter.getPositivIncline()));
        initialValues.put("track_negativ_incline", Double.valueOf(trackParameter.getNegativIncline()));
        long rowid = this.db.insert("track", (String) null, initialValues);
        MyLog.debug("Daten in DB geschrieben: " + rowid);
        updateMeta(true);
        this.databaseAllgemeinHelper.close();
        return rowid;
    }

    /**
     * Overwrites every stored field of the track whose _uid equals trackParameter.getUid(),
     * including the full point list as JSON, and refreshes the import time. Returns the number of
     * rows changed (0 when no row has that uid), or -1 if the update throws. updateMeta runs only
     * when the update succeeds.
     */
    public long updateData_Track_with_Data(TrackParameter trackParameter, ArrayList<LatLngEle> ArrayListPointData) {
        this.db = this.databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();
        values.put("track_import_datetime_utc", Long.valueOf(LocalDateTime.now().toDate().getTime()));
        // Stored as 1 or 0; getUIDData_Track reads back only 1 as internal.
        if (trackParameter.isIntern()) {
            values.put("track_intern", 1);
        } else {
            values.put("track_intern", 0);
        }
        String str = "track_filename";
        values.put(str, trackParameter.getFileName());
        values.put("track_name", trackParameter.getName());
        str = "track_notice";
        values.put(str, trackParameter.getNotice());
        str = "track_distance";
        values.put(str, Double.valueOf(trackParameter.getDistance()));
        str = "track_min_elevation";
        values.put(str, Double.valueOf(trackParameter.getMinElevation()));
        str = "track_base_elevation";
        values.put(str, Double.valueOf(trackParameter.getBaseElevation()));
        str = "track_max_elevation";
        values.put(str, Double.valueOf(trackParameter.getMaxElevation()));
        str = "track_positiv_incline";
        values.put(str, Double.valueOf(trackParameter.getPositivIncline()));
        str = "track_negativ_incline";
        values.put(str, Double.valueOf(trackParameter.getNegativIncline()));
        Gson gson = new Gson();
        // Gson writes the list as a JSON array of LatLngEle objects, the format
        // getAll_Track_Data_For_Track_UID parses back with a matching TypeToken.
        String stringArrayListPointData = gson.toJson((ArrayList) ArrayListPointData);
        values.put("track_data", stringArrayListPointData);
        long rowid=-1;
        String argsUID = String.valueOf(trackParameter.getUid());
        try {
            rowid = this.db.update("track", values, "_uid =? ", Utils.convertStringToArray(argsUID));
            MyLog.debug("Daten in DB geschrieben: " + rowid);
            updateMeta(true);
        }catch (Exception ex){
            rowid = -1;
        }
        this.databaseAllgemeinHelper.close();




        return rowid;
    }




    /**
     * Replaces only track_data for one track and leaves the summary columns untouched. It follows
     * the same return rule as updateData_Track_with_Data: rows changed, or -1 on an exception.
     */
    public long updateData_Track_Data(long uid, ArrayList<LatLngEle> ArrayListPointData) {
        this.db = this.databaseAllgemeinHelper.open();
        ContentValues initialValues = new ContentValues();
        Gson gson = new Gson();
        String stringArrayListPointData = gson.toJson((ArrayList) ArrayListPointData);
        initialValues.put("track_data", stringArrayListPointData);

        long rowid=-1;
        try {
            rowid = this.db.update("track", initialValues, "_uid =? ", Utils.convertStringToArray(String.valueOf(uid)));

            MyLog.debug("Daten in DB geschrieben: " + rowid);
            updateMeta(true);
        }catch (Exception ex){
            rowid = -1;
        }
        this.databaseAllgemeinHelper.close();
        return rowid;
    }

    /**
     * Returns the folder name, or an empty string when no folder has that uid.
     */
    public String getName_For_Track_Folder(long uid_track_folder) {
        this.db = this.databaseAllgemeinHelper.open();
        String sql = "SELECT track_folder_name FROM track_folder WHERE track_folder_uid = " + uid_track_folder;
        MyLog.debug("SQL: " + sql);
        Cursor cursor = this.db.rawQuery(sql, null);
        String returnString = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                returnString = cursor.getString(cursor.getColumnIndex("track_folder_name"));
            }
            cursor.close();
        }
        this.databaseAllgemeinHelper.close();
        return returnString;
    }

    /**
     * Adds a folder with only its name; the uid column is not set here.
     */
    public void insertTrackFolder(String trackfolder_name) {
        this.db = this.databaseAllgemeinHelper.open();
        ContentValues initialValues = new ContentValues();
        initialValues.put("track_folder_name", trackfolder_name);
        long ret = this.db.insert("track_folder", (String) null, initialValues);
        MyLog.debug("Daten in DB geschrieben: " + ret);
        updateMeta(true);
        this.databaseAllgemeinHelper.close();
    }

    /**
     * Deletes the folder, then runs repairLostTrackFolder so the tracks that pointed to it fall
     * back to -1 instead of naming a missing folder. The tracks themselves are kept. Returns the
     * number of deleted folder rows.
     */
    public long delete_TrackFolder(long uid_track_folder) {
        this.db = this.databaseAllgemeinHelper.open();
        int ret = this.db.delete("track_folder", "track_folder_uid =? ", Utils.convertStringToArray(String.valueOf(uid_track_folder)));
        repairLostTrackFolder();
        updateMeta(true);
        this.databaseAllgemeinHelper.close();
        return (long) ret;
    }

    public void updateTrackFolderName(long uid_track_folder, String trackfolder_name) {
        this.db = this.databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();
        values.put("track_folder_name", trackfolder_name);
        long ret = this.db.update("track_folder", values, "track_folder_uid =? ", Utils.convertStringToArray(String.valueOf(uid_track_folder)));
        MyLog.debug("Update data in DB: " + ret);
        updateMeta(true);
        this.databaseAllgemeinHelper.close();
    }

    /**
     * Moves one track into a folder by setting track_folder_id. The folder uid is not checked
     * here; a value with no matching folder is reset to -1 by the next repairLostTrackFolder.
     */
    public void updateTrackFolderID(long uid, long track_folder_id) {
        this.db = this.databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();
        values.put("track_folder_id", Long.valueOf(track_folder_id));
        long ret = this.db.update("track", values, "_uid =? ", Utils.convertStringToArray(String.valueOf(uid)));
        MyLog.debug("Update data in DB: " + ret);
        updateMeta(true);
        this.databaseAllgemeinHelper.close();
    }

    /**
     * Rebuilds a track's point list from track_data. It reads the stored length first, then
     * fetches the text in blocks, joins them and parses the result with Gson. Returns null when no
     * row matches, when no text comes back, or when the JSON does not parse.
     */
    public ArrayList<LatLngEle> getAll_Track_Data_For_Track_UID(long uid) {
        this.db = this.databaseAllgemeinHelper.open();
        // LENGTH on text counts characters, the same unit SUBSTR uses below, so the length tells
        // the block loop when the last block has been read.
        String sql = "SELECT LENGTH( track_data) AS track_data_length FROM track WHERE _uid = " + uid;
        MyLog.debug("SQL: " + sql);
        Cursor cursor_track_data_length = this.db.rawQuery(sql, null);
        if (cursor_track_data_length == null) {
            MyLog.error("Fehler 1:Keine laenge der Track Daten erhalten");
            this.databaseAllgemeinHelper.close();
            return null;
        }
        int track_data_laenge = 0;
        if (cursor_track_data_length.moveToFirst()) {
            track_data_laenge = cursor_track_data_length.getInt(cursor_track_data_length.getColumnIndex("track_data_length"));
            cursor_track_data_length.close();
        } else {
            MyLog.error("Fehler 2:Keine laenge der Track Daten erhalten");
            cursor_track_data_length.close();
            this.databaseAllgemeinHelper.close();
            return null;
        }
        // The track data is read in blocks of block_size characters and joined together
        int block_size = 2000000;
        // Keeping each SUBSTR result to at most block_size characters bounds the size of every
        // value the cursor has to hold.
        String block_size_string = String.valueOf(block_size);
        int start_position = 0;
        String db_track_data_string = "";
        String track_data_part = "";
        int block_einheit = 1;
        String start_position_string = String.valueOf(start_position + 1);
        // SQLite SUBSTR positions start at 1, hence start_position + 1. If the text is longer than
        // one block, exactly block_size characters are taken; otherwise everything from the start
        // position to the end is taken.
        String where = "SELECT CASE " + "WHEN LENGTH( track_data) > " + String.valueOf(block_size * block_einheit) + " THEN SUBSTR( track_data , " + start_position_string + " , " + block_size_string + " ) " + "ELSE SUBSTR( track_data , " + start_position_string + " ) END track_data_part FROM track WHERE _uid = " + uid;
        MyLog.debug("SQL Block: " + where);
        Cursor cursor = this.db.rawQuery(where, null);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                track_data_part = cursor.getString(cursor.getColumnIndex("track_data_part"));
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            if (!track_data_part.isEmpty()) {
                db_track_data_string = db_track_data_string + track_data_part;
            }
        }
        int block_einheit2 = block_einheit + 1;
        // Fetches block n (n = block_einheit2) from character block_size*(n-1)+1 while the length
        // exceeds that offset and the previous block was not empty. Example with length 4,500,000:
        // the first query returned characters 1 to 2,000,000. n=2 reads 2,000,001 to 4,000,000.
        // n=3 reads from 4,000,001 to the end, because the length is not above 6,000,000. n=4
        // fails 4,500,000 > 6,000,000 and the loop stops.
        while (track_data_laenge > block_size * (block_einheit2 - 1) && !track_data_part.isEmpty()) {
            start_position = block_size * (block_einheit2 - 1);
            track_data_part = "";
            start_position_string = String.valueOf(start_position + 1);
            where = "SELECT CASE " + "WHEN LENGTH( track_data) > " + String.valueOf(block_size * block_einheit2) + " THEN SUBSTR( track_data , " + start_position_string + " , " + block_size_string + " ) " + "ELSE SUBSTR( track_data , " + start_position_string + " ) END track_data_part FROM track WHERE _uid = " + uid;
            MyLog.debug("SQL Block: " + where);
            // Each block gets a new cursor, so the previous one is closed before it is replaced.
            if (cursor != null) {
                cursor.close();
            }
            cursor = this.db.rawQuery(where, null);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    track_data_part = cursor.getString(cursor.getColumnIndex("track_data_part"));
                } catch (Exception e2) {
                    MyLog.error(e2.getMessage());
                }
                if (!track_data_part.isEmpty()) {
                    db_track_data_string = db_track_data_string + track_data_part;
                }
            }
            block_einheit2++;
        }
        if (cursor != null) {
            cursor.close();
        }
        // The database is closed before parsing, because only the joined string is needed from
        // here on.
        this.databaseAllgemeinHelper.close();
        if (!db_track_data_string.isEmpty()) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // LatLngEle objects rather than generic maps.
            Type type = new TypeToken<ArrayList<LatLngEle>>() {
            }.getType();
            ArrayList<LatLngEle> ret = null;
            try {
                ret = gson.fromJson(db_track_data_string, type);
            } catch (JsonSyntaxException e3) {
                MyLog.error(e3.getMessage());
            }
            return ret;
        }
        MyLog.error("Fehler 3:Track Daten erhalten");
        return null;
    }

    /**
     * Returns the track name, or an empty string when no row has that uid.
     */
    public String getTitle_Track_For_Track_UID(long uid) {
        this.db = this.databaseAllgemeinHelper.open();
        String sql = "SELECT track_name FROM track WHERE _uid = " + uid;
        MyLog.debug("getTitle_Track_For_Track_UID SQL: " + sql);
        Cursor cursor = this.db.rawQuery(sql, null);
        String TrackName = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                TrackName = cursor.getString(cursor.getColumnIndex("track_name"));
            }
            cursor.close();
        }
        this.databaseAllgemeinHelper.close();
        return TrackName;
    }

    /**
     * Returns the track notice, or an empty string when no row has that uid.
     */
    public String getNotice_Track_For_Track_UID(long uid) {
        this.db = this.databaseAllgemeinHelper.open();
        String sql = "SELECT track_notice FROM track WHERE _uid = " + uid;
        MyLog.debug("getTitle_Track_For_Track_UID SQL: " + sql);
        Cursor cursor = this.db.rawQuery(sql, null);
        String TrackNotice = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                TrackNotice = cursor.getString(cursor.getColumnIndex("track_notice"));
            }
            cursor.close();
        }
        this.databaseAllgemeinHelper.close();
        return TrackNotice;
    }

    /**
     * Changes only name and notice; the other columns and the point data stay as they are.
     */
    public void updateTrack_TitleNotice(long uid, String title, String notice) {
        this.db = this.databaseAllgemeinHelper.open();
        ContentValues values = new ContentValues();
        values.put("track_name", title);
        values.put("track_notice", notice);
        long ret = this.db.update("track", values, "_uid =? ", Utils.convertStringToArray(String.valueOf(uid)));
        MyLog.debug("Update data in DB: " + ret);
        updateMeta(true);
        this.databaseAllgemeinHelper.close();
    }

    /**
     * Returns a live Cursor with the database left open, so the caller owns the cursor and must
     * close it. With allTracks true the folder argument is ignored; otherwise only tracks whose
     * track_folder_id, cast to an integer, equals it are listed, for example -1 for tracks without
     * a valid folder. Rows are sorted by name.
     */
    public Cursor getList_TrackCursor(long track_folder_id, boolean allTracks) {
        String sql;
        MyLog.info("Ordner vorhanden->Passende Programme anzeigen");
        if (allTracks) {
            sql = "SELECT _uid , track_import_datetime_utc , track_name , track_notice , track_distance , track_max_elevation , track_min_elevation , track_base_elevation , track_folder_id FROM track";
        } else {
            sql = "SELECT _uid , track_import_datetime_utc , track_name , track_notice , track_distance , track_max_elevation , track_min_elevation , track_base_elevation , track_folder_id FROM track WHERE CAST( track_folder_id AS INT) = " + track_folder_id;
        }
        sql = sql + " ORDER BY track_name ASC";
        this.db = this.databaseAllgemeinHelper.open();
        MyLog.info("SQL: " + sql);
        return this.db.rawQuery(sql, null);
    }

    /**
     * Lists every folder as a ProgramMapsItemFolder sorted by name. Returns null when the query
     * yields no cursor, and an empty list when there are no folders.
     */
    public List<ProgramMapsItemFolder> getList_OnlyTrackFolders() {
        this.db = this.databaseAllgemeinHelper.open();
        String sql = "SELECT * FROM track_folder ORDER BY track_folder_name ASC";
        MyLog.debug("SQL: " + sql);
        Cursor cursor = this.db.rawQuery(sql, null);
        if (cursor == null) {
            MyLog.info("cursor == null");
            this.db.close();
            return null;
        }
        List<ProgramMapsItemFolder> trackMapsItemFolders = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                long uid = cursor.getLong(cursor.getColumnIndex("track_folder_uid"));
                String name = "";
                try {
                    name = cursor.getString(cursor.getColumnIndex("track_folder_name"));
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
                // A SQL NULL name and the literal text "null" both become an empty string, as does
                // a name whose read threw, so each folder item gets a non-null name.
                if (name == null || name.equals("null")) {
                    name = "";
                }
                trackMapsItemFolders.add(new ProgramMapsItemFolder(uid, name));
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        this.db.close();

        return trackMapsItemFolders;
    }

    /**
     * Like getList_TrackCursor, this returns a live Cursor that the caller must close. It covers
     * all tracks, newest import first, without track_folder_id.
     */
    public Cursor getAllDataForList_Track() {
        this.db = this.databaseAllgemeinHelper.open();
        String sql = "SELECT _uid , track_import_datetime_utc , track_name , track_notice , track_distance , track_max_elevation , track_min_elevation , track_base_elevation FROM track ORDER BY track_import_datetime_utc DESC";
        MyLog.debug("getAllData_Track SQL: " + sql);
        return this.db.rawQuery(sql, null);
    }

    /**
     * Loads every column except track_data into a new TrackParameter and returns null when no row
     * has that uid. The point list is fetched separately with getAll_Track_Data_For_Track_UID.
     */
    public TrackParameter getUIDData_Track(long uid) {
        this.db = this.databaseAllgemeinHelper.open();
        String sql = "SELECT _uid , track_folder_id , track_import_datetime_utc , track_intern , track_filename , track_name , track_notice , track_distance , track_max_elevation , track_min_elevation , track_base_elevation , track_positiv_incline , track_negativ_incline FROM track WHERE _uid = " + uid;
        MyLog.debug("getUIDData_Track SQL: " + sql);
        Cursor cursor = this.db.rawQuery(sql, null);
        TrackParameter trackParameter = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                trackParameter = new TrackParameter();
                trackParameter.setUid(uid);
                trackParameter.setFolderID(cursor.getLong(cursor.getColumnIndex("track_folder_id")));
                trackParameter.setImportDateTimeUTC(cursor.getLong(cursor.getColumnIndex("track_import_datetime_utc")));
                // Only the stored value 1 means internal; any other value, including 0, yields
                // false.
                int intern = cursor.getInt(cursor.getColumnIndex("track_intern"));
                trackParameter.setIntern(false);
                if (intern == 1) {
                    trackParameter.setIntern(true);
                }
                trackParameter.setFileName(cursor.getString(cursor.getColumnIndex("track_filename")));
                trackParameter.setName(cursor.getString(cursor.getColumnIndex("track_name")));
                trackParameter.setNotice(cursor.getString(cursor.getColumnIndex("track_notice")));
                trackParameter.setDistance(cursor.getDouble(cursor.getColumnIndex("track_distance")));
                trackParameter.setMinElevation(cursor.getDouble(cursor.getColumnIndex("track_min_elevation")));
                trackParameter.setBaseElevation(cursor.getDouble(cursor.getColumnIndex("track_base_elevation")));
                trackParameter.setMaxElevation(cursor.getDouble(cursor.getColumnIndex("track_max_elevation")));
                trackParameter.setPositivIncline(cursor.getDouble(cursor.getColumnIndex("track_positiv_incline")));
                trackParameter.setNegativIncline(cursor.getDouble(cursor.getColumnIndex("track_negativ_incline")));
            }
            cursor.close();
        }
        this.databaseAllgemeinHelper.close();
        return trackParameter;
    }

    /**
     * Removes the track row and with it the stored point data; the folder it belonged to is left
     * in place.
     */
    public void delete_Track(long uid) {
        this.db = this.databaseAllgemeinHelper.open();
        this.db.delete("track", "_uid =? ", Utils.convertStringToArray(String.valueOf(uid)));
        updateMeta(true);
        this.databaseAllgemeinHelper.close();
    }
}
