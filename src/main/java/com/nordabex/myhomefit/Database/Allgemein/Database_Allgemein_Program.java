/*
 * Stores user-built training programs, the folders they are grouped into and per-program favourite
 * marks in the general SQLite database, reached through the inherited databaseAllgemeinHelper and
 * db field. Most methods open the helper, run one insert, update, delete or query, call
 * updateMeta(true) after each write, and close again. Saving derives 1/0 capability flags from the
 * program items through ProgramExtHelper, so that getList_FilteredDataExt can later drop programs
 * a trainer cannot run. getUIDData_Ext_Program turns a row back into a Program, while the two
 * Cursor-returning queries leave the database open for their caller.
 */
package com.nordabex.myhomefit.Database.Allgemein;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtHelper;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFolder;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramFavourite;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Database_Allgemein_Program extends Database_Allgemein_Base {

    public Database_Allgemein_Program(Context context) {
        super(context);
    }


    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails. It
     * also returns -1 without opening the database when the program, its item list or the derived
     * float data is null.
     */
    public long insertData_Ext_Program(Program program) {
        long ret = -1;
        if (program == null || program.getProgramExtItems() == null ) {
            return ret;
        }

        ArrayList<ProgramExtProgramItem> arrayList = program.getProgramExtItems();
        // The float data is built before the database is opened, so a program that yields no data
        // never opens a connection or touches the metadata.
        float[] programData = ProgramExtHelper.getProgramData(arrayList);
        if (programData == null) {
            MyLog.error("Keine programData - Programm nicht gespeichert");
            return -1;
        }

        db = databaseAllgemeinHelper.open();

        ContentValues values = new ContentValues();
        // Each has_ flag stores the boolean result of the matching ProgramExtHelper check as 1 or
        // 0. getList_FilteredDataExt later excludes rows where a flag for a missing trainer
        // capability is not 0. No folder id is written here, so ext_program_folder_id gets
        // whatever the table supplies.
        values.put("ext_program_typ"                  , program.getTyp().id());
        values.put("ext_program_name"                 , program.getName());
        values.put("ext_program_notice"               , program.getNotice());
        values.put("ext_program_has_level"            , ProgramExtHelper.isBasisLevel_With(arrayList) ? 1 : 0);
        values.put("ext_program_has_incline"          , ProgramExtHelper.isBasisIncline_With(arrayList) ? 1 : 0);
        values.put("ext_program_has_only_levelincline", ProgramExtHelper.isBereichTyp_OnlyUndefiniert(arrayList) ? 1 : 0);
        values.put("ext_program_has_time"             , ProgramExtHelper.isBereichTyp_With(ProgramBereichTyp.Time, arrayList) ? 1 : 0);
        values.put("ext_program_has_distance"         , ProgramExtHelper.isBereichTyp_With(ProgramBereichTyp.Distance, arrayList) ? 1 : 0);
        values.put("ext_program_has_stroke"           , ProgramExtHelper.isBereichTyp_With(ProgramBereichTyp.Stroke, arrayList) ? 1 : 0);
        // Unlike its neighbours, this column stores getTestTyp() as it is rather than a 1/0
        // result.
        values.put("ext_program_has_test"             , program.getTestTyp());
        values.put("ext_program_has_rpm"              , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.RPM, arrayList) ? 1 : 0);
        values.put("ext_program_has_watt"             , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.Watt, arrayList) ? 1 : 0);
        values.put("ext_program_has_speed"            , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.Speed, arrayList) ? 1 : 0);
        values.put("ext_program_has_hrc"              , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.HRC, arrayList) ? 1 : 0);
        values.put("ext_program_has_spm"              , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.SPM, arrayList) ? 1 : 0);
        values.put("ext_program_has_warmup"           , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.WarmUp, arrayList) ? 1 : 0);
        values.put("ext_program_has_cooldown"         , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.CoolDown, arrayList) ? 1 : 0);

        // The old column only receives the marker "V1", and the real data goes to the v2 column as
        // Arrays.toString text. For example, {1.0, 2.5} becomes "[1.0, 2.5]". On read,
        // getUIDData_Ext_Program uses v2 whenever it is non-null, so rows written here are always
        // decoded from the v2 text.
        values.put("ext_program_dataarray"            , "V1");
        values.put("ext_program_dataarray_v2"         , Arrays.toString(programData));

        ret =  db.insert("ext_program", null, values);
        MyLog.debug("Daten in DB geschrieben: " + ret);

        // Runs after every write in this class and before the helper is closed.
        updateMeta(true);
        databaseAllgemeinHelper.close();

        return ret;
    }

    /**
     * Writes the same column set as insertData_Ext_Program, so the two lists must be changed
     * together. The folder id is not included, so a program keeps its folder. Returns the number
     * of rows changed, which is 0 when no row has program.getId(), or -1 on the same early exits
     * as insert.
     */
    public long updateData_Ext_Program(Program program) {
        if (program == null || program.getProgramExtItems() == null) {
            return -1;
        }

        ArrayList<ProgramExtProgramItem> arrayList = program.getProgramExtItems();
        float[] programData = ProgramExtHelper.getProgramData(arrayList);
        if (programData == null) {
            MyLog.error("Keine programData - Programm nicht gespeichert");
            return -1;
        }

        db = databaseAllgemeinHelper.open();

        ContentValues values = new ContentValues();
        values.put("ext_program_typ"                  , program.getTyp().id());
        values.put("ext_program_name"                 , program.getName());
        values.put("ext_program_notice"               , program.getNotice());
        values.put("ext_program_has_level"            , ProgramExtHelper.isBasisLevel_With(arrayList) ? 1 : 0);
        values.put("ext_program_has_incline"          , ProgramExtHelper.isBasisIncline_With(arrayList) ? 1 : 0);
        values.put("ext_program_has_only_levelincline", ProgramExtHelper.isBereichTyp_OnlyUndefiniert(arrayList) ? 1 : 0);
        values.put("ext_program_has_time"             , ProgramExtHelper.isBereichTyp_With(ProgramBereichTyp.Time, arrayList) ? 1 : 0);
        values.put("ext_program_has_distance"         , ProgramExtHelper.isBereichTyp_With(ProgramBereichTyp.Distance, arrayList) ? 1 : 0);
        values.put("ext_program_has_stroke"           , ProgramExtHelper.isBereichTyp_With(ProgramBereichTyp.Stroke, arrayList) ? 1 : 0);
        values.put("ext_program_has_test"             , program.getTestTyp());
        values.put("ext_program_has_rpm"              , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.RPM, arrayList) ? 1 : 0);
        values.put("ext_program_has_watt"             , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.Watt, arrayList) ? 1 : 0);
        values.put("ext_program_has_speed"            , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.Speed, arrayList) ? 1 : 0);
        values.put("ext_program_has_hrc"              , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.HRC, arrayList) ? 1 : 0);
        values.put("ext_program_has_spm"              , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.SPM, arrayList) ? 1 : 0);
        values.put("ext_program_has_warmup"           , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.WarmUp, arrayList) ? 1 : 0);
        values.put("ext_program_has_cooldown"         , ProgramExtHelper.isZielTyp_With(ProgramZielTyp.CoolDown, arrayList) ? 1 : 0);

        values.put("ext_program_dataarray"            , "V1");
        values.put("ext_program_dataarray_v2"         , Arrays.toString(programData));

        String where = "_uid =? ";
        // The id is passed as a bound argument for the "?" placeholder rather than concatenated
        // into the clause.
        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(program.getId()));
        long ret =  db.update("ext_program", values, where, selectionArgs);

        MyLog.debug("Update data in DB: " + ret);

        updateMeta(true);
        databaseAllgemeinHelper.close();

        return ret;
    }

    /**
     * Returns the number of deleted rows, 0 if the uid does not exist. Rows in the favourite table
     * are not touched here.
     */
    public long deleteRow_Ext_Program(long uid) {
        db = databaseAllgemeinHelper.open();

        String where = "_uid =? ";
        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(uid));
        int ret = db.delete("ext_program", where, selectionArgs);

        updateMeta(true);
        databaseAllgemeinHelper.close();

        return ret;
    }

    /**
     * Changes only the name and notice, leaving flags, data and folder as they are. updateMeta
     * still runs when no row matched.
     */
    public void updateExtProgram_NameNotice(long uid, String name, String notice) {
        db = databaseAllgemeinHelper.open();

        ContentValues values = new ContentValues();
        values.put("ext_program_name", name);
        values.put("ext_program_notice", notice);

        String where = "_uid =? ";
        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(uid));
        long ret =  db.update("ext_program", values, where, selectionArgs);
        MyLog.debug("Update data in DB: " + ret);

        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Returns "" when the cursor is null or no row matches. If the stored name is NULL, getString
     * returns null. The uid is concatenated as a long, so only a number reaches the SQL text.
     */
    public String getName_For_ExtProgram_UID(long uid) {
        db = databaseAllgemeinHelper.open();

        String sql = "";
        sql += "SELECT ext_program_name";
        sql += " FROM ext_program";
        sql += " WHERE _uid = " + uid;
        MyLog.debug("SQL: " + sql);
        Cursor cursor = db.rawQuery(sql, null);
        String name = "";

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name        = cursor.getString(cursor.getColumnIndex("ext_program_name"));
            }

            cursor.close();
        }

        databaseAllgemeinHelper.close();
        return name;
    }

    /**
     * Same lookup pattern as the name query, for the notice column, with "" when no row is found.
     */
    public String getNotice_For_ExtProgram_UID(long uid) {
        db = databaseAllgemeinHelper.open();

        String sql = "";
        sql += "SELECT ext_program_notice";
        sql += " FROM ext_program";
        sql += " WHERE _uid = " + uid;
        MyLog.debug("SQL: " + sql);
        Cursor cursor = db.rawQuery(sql, null);
        String notice = "";

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                notice        = cursor.getString(cursor.getColumnIndex("ext_program_notice"));
            }

            cursor.close();
        }

        databaseAllgemeinHelper.close();
        return notice;
    }

    /**
     * Looks up a folder by its ext_program_folder_uid, the key that programs reference through
     * ext_program_folder_id. Returns "" when no folder matches.
     */
    public String getName_For_ExtProgram_Folder(long uid) {
        db = databaseAllgemeinHelper.open();

        String sql = "";
        sql += "SELECT ext_program_folder_name";
        sql += " FROM ext_program_folder";
        sql += " WHERE ext_program_folder_uid = " + uid;
        MyLog.debug("SQL: " + sql);
        Cursor cursor = db.rawQuery(sql, null);
        String name = "";

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                name        = cursor.getString(cursor.getColumnIndex("ext_program_folder_name"));
            }

            cursor.close();
        }

        databaseAllgemeinHelper.close();
        return name;
    }

    /**
     * The new folder's row id is only logged, not returned. Callers that need it must query the
     * folders again.
     */
    public void insertExtProgramFolder(String folder_name) {
        db = databaseAllgemeinHelper.open();

        ContentValues values = new ContentValues();
        values.put("ext_program_folder_name", folder_name);

        long ret =  db.insert("ext_program_folder", null, values);
        MyLog.debug("Daten in DB geschrieben: " + ret);

        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Returns the number of folder rows deleted. The orphan repair runs on every call, even when
     * nothing was deleted.
     */
    public long delete_ExtProgramFolder(long folder_uid) {
        db = databaseAllgemeinHelper.open();

        String where = "ext_program_folder_uid =? ";
        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(folder_uid));
        int ret = db.delete("ext_program_folder", where, selectionArgs);

        // Must follow the delete so that programs that pointed at the removed folder are moved to
        // -1 instead of referring to a folder id that no longer exists.
        repairLostExtProgramFolder();

        updateMeta(true);
        databaseAllgemeinHelper.close();

        return ret;
    }

    public void repairLostExtProgramFolder()
    {
        db = databaseAllgemeinHelper.open();

        // Programs whose folder no longer exists are moved back to "no folder" (-1)
        String sql = "";
        sql += "UPDATE ext_program";
        sql += " SET ext_program_folder_id = -1 ";
        sql += " WHERE ext_program_folder_id NOT IN";
        sql += " ( SELECT ext_program_folder_uid FROM ext_program_folder )";
        // Skips rows already at -1 so they are not rewritten. Example: with folders {3, 5}, a
        // program with folder 7 becomes -1, one with 5 stays, and one with -1 is left alone. By
        // SQL rules, a NULL folder id makes NOT IN yield NULL, so such rows are not updated
        // either.
        sql += " AND NOT ext_program_folder_id = -1";

        MyLog.debug("SQL: " + sql);
        db.execSQL(sql);

        // This method closes the database object itself rather than going through
        // databaseAllgemeinHelper.close(), and it does not call updateMeta.
        db.close();
    }

    public void updateExtProgramFolderName(long folder_uid, String folder_name) {
        db = databaseAllgemeinHelper.open();

        ContentValues values = new ContentValues();
        values.put("ext_program_folder_name", folder_name);

        String where = "ext_program_folder_uid =? ";
        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(folder_uid));
        long ret =  db.update("ext_program_folder", values, where, selectionArgs);

        MyLog.debug("Update data in DB: " + ret);

        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Moves one program into a folder by writing the folder's uid into the program row. Passing -1
     * puts it into the no-folder state used by the repair query.
     */
    public void updateExtProgramFolderID(long program_uid, long folder_uid_id) {
        db = databaseAllgemeinHelper.open();

        ContentValues values = new ContentValues();
        values.put("ext_program_folder_id", folder_uid_id);

        String where = "_uid =? ";
        String[] selectionArgs = Utils.convertStringToArray(String.valueOf(program_uid));
        long ret =  db.update("ext_program", values, where, selectionArgs);

        MyLog.debug("Update data in DB: " + ret);

        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Returns null if the cursor is null, otherwise a list that may be empty, ordered by folder
     * name using SQLite's default ordering.
     */
    public List<ProgramFolder> getList_OnlyExtProgramFolders() {
        db = databaseAllgemeinHelper.open();
        List<ProgramFolder> folderList  = null;

        String sql = "";
        sql += "SELECT *";
        sql += " FROM ext_program_folder";
        sql += " ORDER BY ext_program_folder_name ASC";
        MyLog.debug("SQL: " + sql);
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor == null)
        {
            MyLog.info("cursor == null");
            db.close();
            return null;
        }

        folderList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                long _uid = cursor.getLong(cursor.getColumnIndex("ext_program_folder_uid"));
                String name ="";
                // A failure reading the name is logged and the folder is still added with an empty
                // name.
                try {
                    name        = cursor.getString(cursor.getColumnIndex("ext_program_folder_name"));
                } catch (Exception e ) {
                    MyLog.warn(e.getMessage());
                }
                // Both a NULL column and the literal text "null" become "", so the list never
                // holds a null name.
                if (name == null || name.equals("null")) name = "";
                folderList.add( new ProgramFolder(_uid,name));

            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) cursor.close();
        db.close();
        return folderList;
    }

    /**
     * Returns null for a null trainer without opening the database. Otherwise the query is built
     * as nested subqueries, one per capability the trainer lacks. Example: without incline and RPM
     * this gives "SELECT * FROM ( SELECT * FROM ( SELECT * FROM ext_program ) WHERE
     * ext_program_has_incline = 0.0 ) WHERE ext_program_has_rpm = 0.0" before the final wrap. The
     * level, time, distance, warm-up and cool-down flags are never filtered here.
     */
    public Cursor getList_FilteredDataExt(Hometrainer hometrainer, long folder_uid, boolean first_try) {
        if (hometrainer == null) return null;
        String sql = "";

        // Each missing trainer capability wraps the query and filters out programs that need it
        if (!hometrainer.hasIncline()) {
            sql += " SELECT * FROM ( ";
            sql += "SELECT * FROM ext_program";
            sql += " ) WHERE ext_program_has_incline";
            sql += " = 0.0 ";
        }
        else {
            sql += "SELECT * FROM ext_program";
        }

        if (!hometrainer.hasStroke()) {
            sql = " SELECT * FROM ( " + sql + " ) WHERE ext_program_has_stroke";
            sql += " = 0.0 ";
        }

        if (!hometrainer.hasRPM()) {
            sql = " SELECT * FROM ( " + sql + " ) WHERE ext_program_has_rpm";
            sql += " = 0.0 ";
        }

        if (!hometrainer.hasWatt()) {
            sql = " SELECT * FROM ( " + sql + " ) WHERE ext_program_has_watt";
            sql += " = 0.0 ";
        }

        if (!hometrainer.hasSPM()) {
            sql = " SELECT * FROM ( " + sql + " ) WHERE ext_program_has_spm";
            sql += " = 0.0 ";
        }

        if (!hometrainer.hasSpeed()) {
            sql = " SELECT * FROM ( " + sql + " ) WHERE ext_program_has_speed";
            sql += " = 0.0 ";
        }

        if (!hometrainer.hasHrc()) {
            sql = " SELECT * FROM ( " + sql + " ) WHERE ext_program_has_hrc";
            sql += " = 0.0 ";
        }

        // The last wrap gives one subquery to which the folder WHERE and ORDER BY can attach,
        // however many filters were applied.
        sql = " SELECT * FROM ( " + sql + " ) ";

        // When first_try is true, programs from all folders are returned. Otherwise only those
        // whose folder id, cast to an integer, equals folder_uid are returned; -1 selects programs
        // without a folder.
        if (!first_try) sql += " WHERE CAST( ext_program_folder_id AS INT) = " + folder_uid;

        sql += " ORDER BY _uid ASC";

        // The database is opened only after the SQL is built. The returned cursor depends on it
        // staying open, so the caller has to close the cursor and the database.
        db = databaseAllgemeinHelper.open();
        MyLog.info("SQL: " + sql);

        return db.rawQuery(sql, null);
    }

    /**
     * Returns every program row ordered by _uid, with the database left open for the caller's
     * cursor.
     */
    public Cursor getAllData_Ext_Program() {
        String sql = "";
        sql += "SELECT * FROM ext_program";
        sql += " ORDER BY _uid ASC";

        db = databaseAllgemeinHelper.open();
        MyLog.debug("SQL: " + sql);

        return db.rawQuery(sql, null);
    }

    /**
     * Returns null only if rawQuery gives a null cursor. When no row matches, it returns a new
     * Program with none of these fields set, so callers cannot rely on null to detect a missing
     * uid.
     */
    public Program getUIDData_Ext_Program(long uid) {
        db = databaseAllgemeinHelper.open();

        String sql = "";
        sql += "SELECT * FROM ext_program";
        sql += " WHERE _uid = " + uid;
        MyLog.debug("SQL: " + sql);
        Cursor cursor = db.rawQuery(sql, null);
        Program program = null;

        if (cursor != null) {
            program = new Program();

            if (cursor.moveToFirst()) {
                program.setId( cursor.getInt( cursor.getColumnIndex("_uid")));
                program.setFixedProgram(false);
                program.setTyp(     ProgramTyp.fromId(cursor.getInt(cursor.getColumnIndex("ext_program_typ"))) );
                program.setName(    cursor.getString(cursor.getColumnIndex("ext_program_name")));
                program.setNotice(  cursor.getString(cursor.getColumnIndex("ext_program_notice")));
                // The flag is parsed as text through Float so that both "1" and "1.0" count as
                // set. A NULL value would make Float.valueOf throw a NullPointerException.
                program.setHasLevel(Float.valueOf(cursor.getString(cursor.getColumnIndex("ext_program_has_level"))).intValue() == 1);
                program.setHasIncline( Float.valueOf(cursor.getString(cursor.getColumnIndex("ext_program_has_incline"))).intValue() == 1);

                String programData  = cursor.getString(cursor.getColumnIndex("ext_program_dataarray"));
                String programData2 = cursor.getString(cursor.getColumnIndex("ext_program_dataarray_v2"));

                // Prefer the V2 data array when present
                if (programData == null || programData2 != null) programData = programData2;

                float[] programDataFloat  = Utils.stringToFloatArray(programData);
                program.setProgramExtItems( ProgramExtHelper.getProgramExtItemsFloat(programDataFloat));
                program.setFolderID(cursor.getLong(cursor.getColumnIndex("ext_program_folder_id")));

                // The Program is still returned when the items could not be rebuilt, only with the
                // error logged, so callers should check getProgramExtItems for null.
                if (program.getProgramExtItems() == null) MyLog.error("Fehler beim lesen aus DB");
            }

            cursor.close();
        }

        databaseAllgemeinHelper.close();
        return program;
    }

    /**
     * Returns true when at least one favourite row matches both type and uid. Any exception from
     * the query yields false after the helper is closed.
     */
    public boolean getProgramFavorite(ProgramFavourite type, long program_uid) {
        db = databaseAllgemeinHelper.open();

        String sql = "";
        sql += "SELECT *";
        sql += " FROM table_name_program_favorite";
        sql += " WHERE program_favorite_program_type = " + type.id();
        sql += " AND program_favorite_program_uid = " + program_uid;
        MyLog.info("SQL: " + sql);
        Cursor cursor;

        try {
            cursor = db.rawQuery(sql, null);
        } catch (Exception ignored) {
            databaseAllgemeinHelper.close();
            return false;
        }

        boolean isSet = false;

        if (cursor != null) {
            isSet = cursor.getCount() != 0;
            cursor.close();
        }

        databaseAllgemeinHelper.close();
        return isSet;
    }

    public void setProgramFavorite(ProgramFavourite type, long program_uid, boolean add) {
        db = databaseAllgemeinHelper.open();

        // Adding inserts a row without checking for an existing one. Removing deletes every row
        // that matches type and uid, so repeated adds are all cleared by one remove.
        if (add)
        {
            ContentValues values = new ContentValues();
            values.put("program_favorite_program_type", type.id());
            values.put("program_favorite_program_uid", program_uid);

            long ret = db.insert("table_name_program_favorite", null, values);
            MyLog.info("Insert: " + type + " Program-uid: " + program_uid + " PROGRAM_FAVORITE_UID: " + ret);
        }
        else {

            String sql = "";
            sql += "DELETE FROM table_name_program_favorite";
            sql += " WHERE program_favorite_program_type = " + type.id();
            sql += " AND program_favorite_program_uid = " + program_uid;
            MyLog.info("SQL: " + sql);
            db.execSQL(sql);
        }

        updateMeta(true);
        databaseAllgemeinHelper.close();
    }
}
