/*
 * Converts stored extended training programs when the database version is 217 or lower, then
 * reports completion to a listener on the main thread. execute() reads every extended program row
 * on one background thread, rebuilds a Program from each row, and either rescales or copies its
 * item data depending on the incline flag. Where the second data column is filled, it recomputes
 * the level and incline flags from it. Changed rows go back through Database_Allgemein_Program. In
 * both the skip path and the update path, onFinished is posted to a main-looper Handler.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtHelper;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the inputs for one conversion run; all three fields are fixed at construction and are read
 * only by execute().
 */
public class UpdateDB {

  private final UpdateDBInterface listener;
  private final Context context;
  /**
   * Version of the existing database; any value above 217 makes execute() skip the conversion
   * entirely.
   */
  private final int databaseVersion;


  public UpdateDB(Context context, int databaseVersion, UpdateDBInterface listener) {
    this.context = context;
    this.databaseVersion = databaseVersion;
    this.listener = listener;
  }

  /**
   * Returns as soon as the work is queued, while the conversion continues on a separate thread;
   * the result arrives only through the listener.
   */
  public void execute() {

    // Bound to the main looper, so onFinished runs on the UI thread whichever thread called
    // execute().
    Handler handler = new Handler(Looper.getMainLooper());

    // Nur Datenbanken bis Version 217 müssen konvertiert werden
    if (databaseVersion > 217) {
      MyLog.info("updateDB: Nothing to do, finished");
      // The callback is posted rather than called directly, so the listener runs after execute()
      // returns, just as in the update path.
      handler.post(() -> {
        if (listener != null) {
          MyLog.info("updateDB: Nothing to do finished");
          listener.onFinished();
        }
      });
      return;
    }

    MyLog.info("updateDB: Do Update");

    // A single-thread executor processes the rows one after another off the main thread.
    final ExecutorService executorService_Update = Executors.newSingleThreadExecutor();
    // Created on the calling thread but used only inside the task, which closes it once all rows
    // are done.
    Database_Allgemein_Program database_allgemein_program = new Database_Allgemein_Program(context);
    executorService_Update.execute(() -> {
      // A null cursor is handled below by logging and skipping the loop.
      Cursor programs = database_allgemein_program.getAllData_Ext_Program();
      if (programs != null) {
        if (programs.moveToFirst()) {
          do {
            /*
             * Daten aus Cursor in einem Programm Objekt übernehmen
             */
            Program program = new Program();
            // Each column is read by name, so these names must exist in the result of
            // getAllData_Ext_Program.
            program.setId(programs.getInt(programs.getColumnIndex("_uid")));
            program.setFixedProgram(false);
            program.setTyp(ProgramTyp.fromId(programs.getInt(programs.getColumnIndex("ext_program_typ"))));
            program.setName(programs.getString(programs.getColumnIndex("ext_program_name")));
            program.setNotice(programs.getString(programs.getColumnIndex("ext_program_notice")));
            // The flags are stored as integers; only 1 counts as true, and any other value gives
            // false.
            program.setHasLevel(programs.getInt(programs.getColumnIndex("ext_program_has_level")) == 1);
            program.setHasIncline(programs.getInt(programs.getColumnIndex("ext_program_has_incline")) == 1);

            String dataArray = programs.getString(programs.getColumnIndex("ext_program_dataarray"));
            String dataArrayV2 = programs.getString(programs.getColumnIndex("ext_program_dataarray_v2"));

            // A non-empty first column is converted from that column; otherwise only the second
            // column can drive corrections.
            if (dataArray != null && !dataArray.equals("")) { // Wenn Daten in der Datenbank stehen
              // Rows holding the marker "V1" are neither converted nor written back.
              if (dataArray.equals("V1")) { // Programme die mit V1 in der
                                            // Datenbank stehen
                // Keine Konvertierung auf keinen Fall der V1 Zeilen
                MyLog.info("Keine Konvertierung (V1) -> i.O.");
              }
              else { // Programme mit korrekten Daten drin
                // Incline values are divided by 10, so a stored 35 becomes 3.5; this uses the
                // incline flag read from the row, before any correction.
                if (program.hasIncline()) { // Incline Dann muss 10 geteilt werden
                  MyLog.info("Konvertiere ID: " + program.getId() + " - " + dataArray);
                  ArrayList<ProgramExtProgramItem> d = ProgramExtHelper.getProgramExtItemsFloat(
                      Utils.stringToFloatArray(dataArray));
                  for (ProgramExtProgramItem item : d) {
                    item.setBasisLevel(item.getBasisLevel() / 10f);
                  }
                  program.setProgramExtItems(d);
                }
                else { // Mit Level dann muss keine Konvertierung gemacht werden
                  // Level values keep their numbers, but the row is still rewritten with the
                  // parsed item list.
                  MyLog.info("Kopiere ID: " + program.getId() + " - " + dataArray);
                  ArrayList<ProgramExtProgramItem> d = ProgramExtHelper.getProgramExtItemsFloat(
                      Utils.stringToFloatArray(dataArray));
                  for (ProgramExtProgramItem item : d) {
                    item.setBasisLevel(item.getBasisLevel());
                  }
                  program.setProgramExtItems(d);
                }

                /**
                 * Jetzt schaue ich mir an ob Incline / Level stimmt
                 * und korrigiere sie / ihn dann mit dem ExtProgramhelper
                 */
                if (dataArrayV2 != null && !dataArrayV2.equals("")) {
                  MyLog.info("Korrigiere Level Old: " + program.hasLevel() + " Incline Old: " + program.hasIncline());
                  ArrayList<ProgramExtProgramItem> dataV2 = ProgramExtHelper.getProgramExtItemsFloat(Utils.stringToFloatArray(
                      dataArrayV2));
                  program.setHasLevel(ProgramExtHelper.isBasisLevel_With(dataV2));
                  program.setHasIncline(ProgramExtHelper.isBasisIncline_With(dataV2));
                  MyLog.info("Korrigiere Level New: " + program.hasLevel() + " Incline New: " + program.hasIncline());
                }

                // A result of -1 means the update failed; it is only logged and the loop moves on
                // to the next row.
                long result = database_allgemein_program.updateData_Ext_Program(program);
                if (result == -1) {
                  MyLog.error("Programm nicht gespeichert");
                }
              }

            }
            /*
             * Daten sind nicht in der Datenbank, keine Daten vorhanden
             */
            else {
              // With neither column filled, nothing is written for this row.
              if (dataArrayV2 != null && !dataArrayV2.equals("")) {
                MyLog.info("Korrigiere Level Old: " + program.hasLevel() + " Incline Old: " + program.hasIncline());
                /*
                 * Wenn es intern was gibt benutze ich das zum Ermitteln von
                 * Incline und Level
                 */
                ArrayList<ProgramExtProgramItem> dataV2 = ProgramExtHelper.getProgramExtItemsFloat(Utils.stringToFloatArray(
                    dataArrayV2));
                program.setHasLevel(ProgramExtHelper.isBasisLevel_With(dataV2));
                program.setHasIncline(ProgramExtHelper.isBasisIncline_With(dataV2));
                MyLog.info("Korrigiere Level New: " + program.hasLevel() + " Incline New: " + program.hasIncline());

                // The check uses the recomputed flag. Incline programs keep their second-column
                // data unchanged and are not saved.
                if (program.hasIncline()) { // Incline Dann muss nicht 10
                                            // multipliziert werden
                  MyLog.info("Keine Konvertierung -> i.O.");
                }
                else { // Mit Level dann muss *10 Konvertiert werden
                  MyLog.info("Konvertiere zurück ID: " + program.getId() + " - " + dataArray);
                  for (ProgramExtProgramItem item : dataV2) {
                    // This is the reverse of the division above: a level value of 3.5 becomes
                    // 35.0.
                    item.setBasisLevel(item.getBasisLevel() * 10f);
                  }
                  program.setProgramExtItems(dataV2);
                  long result = database_allgemein_program.updateData_Ext_Program(program);
                  if (result == -1) {
                    MyLog.error("Programm nicht gespeichert");
                  }
                }
              }
            }

          } while (programs.moveToNext());
        }
        else {
          MyLog.error("Kein Programm zum Konvertieren (2)");
        }

        // The cursor is closed only in the non-null branch, after the last row.
        programs.close();

      }
      else {
        MyLog.info("Kein Programm zum Konvertieren (1)");
      }
      // The database helper is closed before the callback is posted, so the listener starts with
      // it released.
      database_allgemein_program.closeDatabase();

      handler.post(() -> {
        if (listener != null) {
          MyLog.info("finished");
          listener.onFinished();
        }
      });
    });
    // shutdown() does not cancel the queued task; it lets the task finish and then lets the thread
    // end.
    executorService_Update.shutdown();
  }

}
