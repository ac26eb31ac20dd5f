/*
 * Stores and reads FTP workout programs in a local SQLite database, in a three-level hierarchy.
 * Plans hold folders through program_folder.program_folder_plan_id, and folders hold programs
 * through ftp_program.ftp_program_folder_id; -1 marks an entry with no parent. Most methods open a
 * connection through the inherited helper into the shared db field, run one query or write, and
 * close again. The two methods that return a Cursor leave it and the connection open for the
 * caller. Every insert, update and delete finishes with updateMeta(true). Deleting a plan or
 * folder also runs repair statements that detach orphaned children by setting their parent id to
 * -1.
 */
package com.nordabex.myhomefit.Database.Allgemein;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.nordabex.myhomefit.Activity.ProgramFTPEditor.ProgramFTPHelper;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFolder;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramPlan;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no state of its own. Each method stores the connection it opens in the inherited db field,
 * so that field refers to whichever connection was opened last.
 */
public class Database_Allgemein_FTP
        extends Database_Allgemein_Base {

    /**
     * Konstruktor
     */
    public Database_Allgemein_FTP(Context pContext) {
        super(pContext);
    }

    /**
     * Gibt die gelesenen Daten aus der FTP_Program Datenbank zurück
     *
     * @param pHometrainerType Hometrainer Parameter
     * @return gelesenen Daten
     */
    public Cursor getData_ProgramFTP(Hometrainer pHometrainerType) {

        // A null trainer yields null instead of a cursor. The trainer is not used in the query, so
        // any other value returns every stored program.
        if (pHometrainerType == null) return null;

        String lsql = "SELECT * FROM ftp_program" + " ORDER BY ";
        // Casting _uid to INT makes the ordering numeric even for ids stored as text, so 2 sorts
        // before 10 instead of after it.
        lsql += "CAST(" + "_uid" + " AS INT)" + " ASC";

        db = databaseAllgemeinHelper.open();

        MyLog.debug("getData_ProgramFTP SQL: " + lsql);

        //noinspection UnnecessaryLocalVariable
        Cursor ltemp_cursor = db.rawQuery(lsql, null);
        // The cursor is returned open and the connection is not closed here, so the caller owns
        // the cursor and must close it after reading.
        return ltemp_cursor;
    }

    /**
     * Detaches every folder whose plan row no longer exists by setting its plan id to -1, without
     * deleting the folder. Rows already at -1 are excluded, so they are not rewritten. The
     * connection is closed directly on db when the statement finishes.
     */
    public void repairLostPlan() {
        db = databaseAllgemeinHelper.open();
        String lsql = "UPDATE program_folder SET program_folder_plan_id = -1  WHERE ";
        lsql += "program_folder_plan_id NOT IN ( SELECT program_plan_id FROM program_plan ) ";
        lsql += "AND NOT program_folder_plan_id = -1";

        MyLog.debug("SQL: " + lsql);
        db.execSQL(lsql);
        db.close();
    }

    /**
     * Does the same for programs: any program whose folder id matches no program_folder row gets
     * folder id -1. Programs that are already detached are left out by the last condition.
     */
    public void repairLostFolder() {
        db = databaseAllgemeinHelper.open();
        String lsql = "UPDATE ftp_program SET ftp_program_folder_id = -1  WHERE ";
        lsql += "ftp_program_folder_id NOT IN ( SELECT program_folder_id FROM program_folder ) ";
        lsql += "AND NOT ftp_program_folder_id = -1";

        MyLog.debug("SQL: " + lsql);
        db.execSQL(lsql);
        db.close();
    }

    /**
     * Writes only the name and lets the table assign the id. The id returned by
     * SQLiteDatabase.insert, or -1 on failure, is only logged and not passed back to the caller.
     */
    public void insertPlan(String pName) {
        db = databaseAllgemeinHelper.open();

        ContentValues ltemp_CV = new ContentValues();
        ltemp_CV.put("program_plan_name", pName);

        long lid = db.insert("program_plan", null, ltemp_CV);
        MyLog.debug("Daten in DB geschrieben: " + lid);

        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Matches the plan by id through a bound selection argument. The value logged is the number of
     * rows changed, so an unknown id changes nothing and logs 0.
     */
    public void updatePlanName(long pID, String pName) {
        db = databaseAllgemeinHelper.open();

        ContentValues ltemp_CV = new ContentValues();
        ltemp_CV.put("program_plan_name", pName);

        String[] lselection_args = Utils.convertStringToArray(String.valueOf(pID));

        long lid = db.update("program_plan", ltemp_CV,
                "program_plan_id =? ", lselection_args);
        MyLog.debug("Update data in DB: " + lid);

        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Only the name is set, so the new folder's plan id is whatever the table defaults to until
     * updateFolderPlanID assigns one.
     */
    public void insertFolder(String pName) {
        db = databaseAllgemeinHelper.open();

        ContentValues ltemp_CV = new ContentValues();
        ltemp_CV.put("program_folder_name", pName);

        long lid = db.insert("program_folder", null, ltemp_CV);
        MyLog.debug("Daten in DB geschrieben: " + lid);

        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    public void updateFolderName(long pID, String pName) {
        db = databaseAllgemeinHelper.open();

        ContentValues ltemp_CV = new ContentValues();
        ltemp_CV.put("program_folder_name", pName);

        String[] lselection_args = Utils.convertStringToArray(String.valueOf(pID));

        long lid = db.update("program_folder", ltemp_CV,
                "program_folder_id =? ", lselection_args);
        MyLog.debug("Update data in DB: " + lid);

        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Moves a folder to another plan. Passing -1 detaches it, the same marker the repair
     * statements write.
     */
    public void updateFolderPlanID(long pFolderID, long pPlanID) {
        db = databaseAllgemeinHelper.open();

        ContentValues ltemp_CV = new ContentValues();
        ltemp_CV.put("program_folder_plan_id", pPlanID);

        String[] lselection_args = Utils.convertStringToArray(String.valueOf(pFolderID));

        long lid = db.update("program_folder", ltemp_CV,
                "program_folder_id =? ", lselection_args);
        MyLog.debug("Update data in DB: " + lid);

        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Moves a program into a folder by its _uid. Passing -1 leaves it without a folder, as
     * repairLostFolder does for orphans.
     */
    public void updateFTP_ProgramFolderID(long pProgramID, long pFolderID) {
        db = databaseAllgemeinHelper.open();

        ContentValues ltemp_CV = new ContentValues();
        ltemp_CV.put("ftp_program_folder_id", pFolderID);

        String[] lselection_args = Utils.convertStringToArray(String.valueOf(pProgramID));

        long lid = db.update("ftp_program", ltemp_CV,
                "_uid =? ", lselection_args);
        MyLog.debug("Update data in DB: " + lid);

        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Liest die FTP - Pläne ein
     *
     * @return Liste der Pläne
     */
    public List<ProgramPlan> getList_OnlyFTPProgramPlans() {
        // Reads every plan sorted by name. The result is null only if rawQuery returns null, and
        // an empty table gives an empty list.
        db = databaseAllgemeinHelper.open();

        String lsql = "SELECT * FROM program_plan ORDER BY program_plan_name ASC";
        MyLog.debug("SQL: " + lsql);

        //noinspection UnnecessaryLocalVariable
        Cursor lC = db.rawQuery(lsql, null);


        if (lC == null) {
            db.close();
            return null;
        }

        String ltemp = "";
        List<ProgramPlan> lList = new ArrayList<>();
        long lid;

        if (lC.moveToFirst()) {
            do {
                lid = lC.getLong(lC.getColumnIndex("program_plan_id"));

                // A failure reading the name of one row is logged and gives that row an empty
                // name, so the rest of the list is still built.
                try {
                    ltemp = lC.getString(lC.getColumnIndex("program_plan_name"));
                } catch (Exception pE) {
                    ltemp = "";
                    MyLog.warn(pE.getMessage());
                }
                // A NULL name and the literal text "null" both become "", so a plan saved as
                // "null" is listed with an empty name.
                if ((ltemp == null) || (ltemp.equals("null")))
                    ltemp = "";

                lList.add(new ProgramPlan(lid, ltemp));
            } while (lC.moveToNext());
        }

        // schließe Cursor
        if (!lC.isClosed()) {
            lC.close();
        }

        db.close();
        return lList;
    }

    /**
     * Liest die FTP - Ordner ein
     *
     * @return Liste der Ordner eines Plans
     */
    public List<ProgramFolder> getList_OnlyFTPProgramFolders(long pPlanID) {

        // The cast lets ids stored as text compare numerically with pPlanID. Passing -1 lists the
        // folders that belong to no plan.
        String lsql = "SELECT * FROM program_folder WHERE " +
                "CAST( program_folder_plan_id AS INT)" +
                " = " + pPlanID + " ORDER BY program_folder_name ASC";

        db = databaseAllgemeinHelper.open();
        MyLog.debug("SQL: " + lsql);

        //noinspection UnnecessaryLocalVariable
        Cursor lC = db.rawQuery(lsql, null);

        if (lC == null) {
            db.close();
            return null;
        }

        String ltemp = "";
        List<ProgramFolder> lList = new ArrayList<>();
        long lid;

        if (lC.moveToFirst()) {
            do {
                lid = lC.getLong(lC.getColumnIndex("program_folder_id"));

                try {
                    ltemp = lC.getString(lC.getColumnIndex("program_folder_name"));
                } catch (Exception pE) {
                    ltemp = "";
                    MyLog.warn(pE.getMessage());
                }
                // Same normalisation as for plans: NULL or the text "null" becomes an empty folder
                // name.
                if ((ltemp == null) || (ltemp.equals("null")))
                    ltemp = "";

                lList.add(new ProgramFolder(lid, ltemp));
            } while (lC.moveToNext());
        }

        // schließe Cursor
        if (!lC.isClosed()) {
            lC.close();
        }

        db.close();
        return lList;
    }

    /**
     * With pAll_Folder true, pParentID is ignored and every program is selected. Otherwise only
     * programs in that folder are selected, and -1 gives the programs without a folder. The caller
     * must close the returned cursor.
     */
    public Cursor get_ProgramFTP(long pParentID, boolean pAll_Folder) {
        String lsql;
        MyLog.info("Ordner vorhanden->Passende Programme anzeigen");

        if (pAll_Folder) {
            lsql = "SELECT * FROM ftp_program";
        } else {
            lsql = "SELECT * FROM ftp_program WHERE " +
                    "CAST( ftp_program_folder_id AS INT)" + " = " + pParentID;
        }

        lsql += " ORDER BY ftp_program_name ASC";

        db = databaseAllgemeinHelper.open();
        MyLog.debug("SQL: " + lsql);

        //noinspection UnnecessaryLocalVariable
        Cursor ltemp_cursor = db.rawQuery(lsql, null);
        return ltemp_cursor;
    }

    /**
     * Returns null when no folder has this id. Otherwise it returns a folder carrying its name and
     * its plan id.
     */
    public ProgramFolder getUIDData_ProgramFolder(long pUID) {
        ProgramFolder ltemp_FTP_Program = null;
        db = this.databaseAllgemeinHelper.open();
        String lsql = "SELECT * FROM program_folder WHERE program_folder_id = " + pUID;

        MyLog.debug("SQL: " + lsql);
        Cursor ltemp_cursor = db.rawQuery(lsql, null);

        if (ltemp_cursor != null) {
            if (ltemp_cursor.moveToFirst()) {
                long ltemp_uid = ltemp_cursor.getInt(ltemp_cursor.getColumnIndex("program_folder_id"));
                String ltemp_name = ltemp_cursor.getString(ltemp_cursor.getColumnIndex("program_folder_name"));
                long ltemp_planID = ltemp_cursor.getInt(ltemp_cursor.getColumnIndex("program_folder_plan_id"));
                ltemp_FTP_Program = new ProgramFolder(ltemp_uid, ltemp_name);
                // The plan id is set separately because the constructor takes only id and name.
                ltemp_FTP_Program.setPlanID(ltemp_planID);
            }
            ltemp_cursor.close();
        }
        databaseAllgemeinHelper.close();

        return ltemp_FTP_Program;
    }

    /**
     * Builds a Program from one ftp_program row. If rawQuery returns null the result is null. If
     * the cursor has no row, an empty Program is still returned, since data is created before
     * moveToFirst is checked.
     */
    public Program getUIDData_FTP_Program(long pUID) {
        Program ltemp_Program = null;

        this.db = this.databaseAllgemeinHelper.open();
        String lsql = "SELECT * FROM ftp_program WHERE _uid = " + pUID;
        MyLog.debug("getUIDData_FTP_Program SQL: " + lsql);

        Cursor ltemp_cursor = this.db.rawQuery(lsql, null);
        if (ltemp_cursor != null) {
            Program data = new Program();
            if (ltemp_cursor.moveToFirst()) {

                data.setId(ltemp_cursor.getInt(ltemp_cursor.getColumnIndex("_uid")));
                data.setFolderID(ltemp_cursor.getInt(ltemp_cursor.getColumnIndex("ftp_program_folder_id")));
                data.setFixedProgram(false);

                int FTP_type = ltemp_cursor.getInt(ltemp_cursor.getColumnIndex("ftp_program_typ"));
                // The stored column holds the numeric type id, which ProgramTyp.fromId maps back
                // to the enum.
                data.setTyp(ProgramTyp.fromId(FTP_type));

                String titel = ltemp_cursor.getString(ltemp_cursor.getColumnIndex("ftp_program_name"));
                String notice = ltemp_cursor.getString(ltemp_cursor.getColumnIndex("ftp_program_notice"));
                String FTP_data = ltemp_cursor.getString(ltemp_cursor.getColumnIndex("ftp_program_data"));
                String date_tags = ltemp_cursor.getString(ltemp_cursor.getColumnIndex("ftp_program_tags"));

                data.setName(titel);
                data.setNotice(notice);

                String lName_string_values[] = null;
                // Tags are stored as comma-joined text. NULL, an empty string or the text "null"
                // give a null tag list, while "a,b" gives the list [a, b]. This mirrors how
                // insertData_FTP_Program writes the column.
                if (date_tags == null || date_tags.isEmpty() || date_tags.equals("null")) {
                } else
                    lName_string_values = date_tags.split(",");
                data.setProgramTags(lName_string_values == null ? null : new ArrayList<>(Arrays.asList(lName_string_values)));

                Program ltempProgramItems = null;
                // Only FTP and FTP_OWN programs have their ftp_program_data XML parsed, and the
                // parse always requests FTP_OWN whatever the stored type is. A parse failure is
                // logged and leaves the extended items unset.
                if (data.getTyp() == ProgramTyp.FTP || data.getTyp() == ProgramTyp.FTP_OWN) {
                    // Wenn es ein FTP Programm ist?
                    try {
                        ltempProgramItems = ProgramFTPHelper.getProgramFTPItemsFromXML(FTP_data, ProgramTyp.FTP_OWN);
                        if (ltempProgramItems != null && ltempProgramItems.getProgramExtItems() != null) {
                            data.setProgramExtItems(ltempProgramItems.getProgramExtItems());
                        }
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                } // ENDE: Wenn es ein FTP Programm ist?

                // The raw XML is kept as the original data, which insertData_FTP_Program writes
                // back into ftp_program_data.
                data.setOriginalData(FTP_data);

                // A missing notice or one stored as the text "null" is replaced by the notice from
                // the parsed XML, if that XML has one.
                if ((data.getNotice() == null || data.getNotice().equals("null")) && ltempProgramItems != null && ltempProgramItems.getNotice() != null) {
                    data.setNotice(ltempProgramItems.getNotice());
                }

                // The author comes only from the parsed XML. When parsing is skipped or fails, it
                // keeps the Program's default.
                if (ltempProgramItems != null) {
                    data.setAuthor(ltempProgramItems.getAuthor());
                }

                // A program without parsed items is logged as an error but still returned to the
                // caller.
                if (data.getProgramExtItems() == null) {
                    // MyField FTP Program Fehler
                    MyLog.error("Fehler beim lesen aus DB");
                }// ENDE: MyField FTP Program Fehler

            } // ENDE: ERSTES FELD WURDE GEFUNDEN ?
            ltemp_cursor.close();
            ltemp_Program = data;
        } // ENDE: Cursor - Wenn das Cursor Objekt nicht leer/null ist...

        databaseAllgemeinHelper.close();
        return ltemp_Program;
    }

    /**
     * Returns the new row id, or -1 if the insert fails. The folder id is stored as given, so -1
     * files the program under no folder.
     */
    public long insertData_FTP_Program(Program prFTP_Program) {
        db = this.databaseAllgemeinHelper.open();

        ContentValues ltemp_CV = new ContentValues();
        ltemp_CV.put("ftp_program_typ", prFTP_Program.getTyp().id());
        ltemp_CV.put("ftp_program_name", prFTP_Program.getName());
        ltemp_CV.put("ftp_program_notice", prFTP_Program.getNotice());
        ltemp_CV.put("ftp_program_folder_id", prFTP_Program.getFolderID());

        // A missing tag list is written as the literal text "null", which the reader turns back
        // into null. A list such as [a, b] is stored as "a,b".
        if (prFTP_Program.getProgramTags() == null) {
            ltemp_CV.put("ftp_program_tags", "null");
        } else {
            final String str = TextUtils.join(",", prFTP_Program.getProgramTags());
            ltemp_CV.put("ftp_program_tags", str);
        }

        ltemp_CV.put("ftp_program_data", prFTP_Program.getOriginalData());

        long ltemp_long = db.insert("ftp_program", null, ltemp_CV);
        MyLog.debug("Daten in DB geschrieben: " + ltemp_long);

        updateMeta(true);
        databaseAllgemeinHelper.close();

        return ltemp_long;
    }

    /**
     * Returns "" when no plan has this id. If the row exists but its name column is NULL,
     * getString gives null instead.
     */
    public String getName_For_Plan(long pPlanID) {
        String ltemp = "";
        db = this.databaseAllgemeinHelper.open();
        String lsql = "SELECT program_plan_name FROM program_plan" +
                " WHERE program_plan_id = " + pPlanID;
        MyLog.debug("SQL: " + lsql);

        Cursor ltemp_cursor = this.db.rawQuery(lsql, null);

        if (ltemp_cursor != null) {
            if (ltemp_cursor.moveToFirst()) {
                ltemp = ltemp_cursor.getString(ltemp_cursor.getColumnIndex("program_plan_name"));
            }
            ltemp_cursor.close();
        }
        databaseAllgemeinHelper.close();

        return ltemp;
    }

    /**
     * Same lookup as for plans: "" when the folder id is unknown, and null when the stored name is
     * NULL.
     */
    public String getName_For_Folder(long pFolderID) {
        String ltemp = "";
        db = this.databaseAllgemeinHelper.open();
        String lsql = "SELECT program_folder_name FROM program_folder" +
                " WHERE program_folder_id = " + pFolderID;
        MyLog.debug("SQL: " + lsql);

        Cursor ltemp_cursor = this.db.rawQuery(lsql, null);

        if (ltemp_cursor != null) {

            if (ltemp_cursor.moveToFirst()) {
                ltemp = ltemp_cursor.getString(ltemp_cursor.getColumnIndex("program_folder_name"));
            }

            ltemp_cursor.close();
        }
        databaseAllgemeinHelper.close();

        return ltemp;
    }

    /**
     * Looks up only the program name by _uid, with "" as the result for an unknown id.
     */
    public String getName_For_FTP_UID(long pUID) {
        String ltemp = "";

        db = this.databaseAllgemeinHelper.open();
        String lsql = "SELECT ftp_program_name FROM ftp_program" +
                " WHERE _uid = " + pUID;
        MyLog.debug("SQL: " + lsql);

        Cursor ltemp_cursor = this.db.rawQuery(lsql, null);

        if (ltemp_cursor != null) {

            if (ltemp_cursor.moveToFirst()) {
                ltemp = ltemp_cursor.getString(ltemp_cursor.getColumnIndex("ftp_program_name"));
            }

            ltemp_cursor.close();
        }
        databaseAllgemeinHelper.close();

        return ltemp;
    }

    /**
     * Looks up only the notice. An unknown id gives "", while a stored NULL or "null" notice comes
     * back unchanged.
     */
    public String getNotice_For_FTP_UID(long pUID) {
        String ltemp = "";

        db = this.databaseAllgemeinHelper.open();
        String lsql = "SELECT ftp_program_notice FROM ftp_program" +
                " WHERE _uid = " + pUID;
        MyLog.debug("SQL: " + lsql);

        Cursor ltemp_cursor = this.db.rawQuery(lsql, null);

        if (ltemp_cursor != null) {
            if (ltemp_cursor.moveToFirst())
                ltemp = ltemp_cursor.getString(ltemp_cursor.getColumnIndex("ftp_program_notice"));

            ltemp_cursor.close();
        }
        databaseAllgemeinHelper.close();

        return ltemp;
    }

    /**
     * Overwrites name and notice together, so passing null for one of them stores NULL in that
     * column.
     */
    public void updateFTP_NameNotice(long pProgramID, String pName, String pNotice) {
        db = this.databaseAllgemeinHelper.open();

        ContentValues ltemp_CV = new ContentValues();
        ltemp_CV.put("ftp_program_name", pName);
        ltemp_CV.put("ftp_program_notice", pNotice);

        String[] lselection_args = Utils.convertStringToArray(String.valueOf(pProgramID));

        long lid = db.update("ftp_program", ltemp_CV,
                "_uid =? ", lselection_args);
        MyLog.debug("Update data in DB: " + lid);

        updateMeta(true);
        databaseAllgemeinHelper.close();
    }

    /**
     * Löscht den angegebenen Plan aus der Datenbank
     *
     * @param pPlanID UID des Plans
     * @return Anzahl der gelöschten Zeilen
     */
    public long delete_Plan(long pPlanID) {
        // Holds the number of deleted rows, which stays 0 when no plan has this id.
        long ltemp = 0;
        db = databaseAllgemeinHelper.open();
        String[] lselection_args = Utils.convertStringToArray(String.valueOf(pPlanID));

        ltemp = db.delete("program_plan", "program_plan_id =? ", lselection_args);

        // The plan's folders are kept and detached by setting their plan id to -1, not deleted.
        // The folder repair then clears any programs that already point at missing folders.
        repairLostPlan();
        repairLostFolder();

        updateMeta(true);
        databaseAllgemeinHelper.close();

        return ltemp;
    }

    /**
     * Löscht den angegebenen Ordner aus der Datenbank
     *
     * @param pFolderID UID des Ordners
     * @return Anzahl der gelöschten Zeilen
     */
    public long delete_Folder(long pFolderID) {
        long ltemp = 0;
        db = databaseAllgemeinHelper.open();

        String[] lselection_args = Utils.convertStringToArray(String.valueOf(pFolderID));
        // Programs in the deleted folder are not removed. repairLostFolder sets their folder id to
        // -1 so they show up among the programs without a folder.
        ltemp = db.delete("program_folder", "program_folder_id =? ", lselection_args);

        repairLostFolder();

        updateMeta(true);
        databaseAllgemeinHelper.close();

        return ltemp;
    }

    public long delete_FTP_Program(long pFTP_Uid) {
        long ltemp = 0;
        db = databaseAllgemeinHelper.open();
        String[] lselection_args = Utils.convertStringToArray(String.valueOf(pFTP_Uid));

        // Only the program row is removed. No repair step runs because neither plan nor folder
        // rows refer to programs.
        ltemp = db.delete("ftp_program", "_uid =? ", lselection_args);
        updateMeta(true);
        databaseAllgemeinHelper.close();

        return ltemp;
    }
}
