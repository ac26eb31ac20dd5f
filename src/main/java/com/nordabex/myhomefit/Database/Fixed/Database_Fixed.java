/*
 * Reads a fixed SQLite database of hometrainer models and built-in training programs, either
 * handing the caller a raw Cursor or mapping rows into Hometrainer, Program, list, array, id or
 * name values. Each query method stores a readable handle from databaseFixedHelper in the shared
 * db field, builds its SQL by string concatenation, logs it through MyLog and runs it with
 * rawQuery or execSQL. Methods that return a Cursor leave the database open and the Cursor for the
 * caller to close, while methods that return mapped values close their cursor and call
 * closeDatabase once they have read it. Program lists are narrowed to what a given Hometrainer
 * supports by wrapping the query in one nested SELECT per missing feature, and two repair methods
 * reset plan and folder references that point at no existing row to -1.
 */
package com.nordabex.myhomefit.Database.Fixed;

import android.content.Context;
import android.database.Cursor;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtHelper;
import com.nordabex.myhomefit.Activity.ProgramFTPEditor.ProgramFTPHelper;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFolder;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramPlan;
import com.nordabex.myhomefit.Fields.DeviceTyp;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no state of its own: every method works through the db, databaseFixedHelper and context
 * members it inherits from Database_Fixed_Base, and each method reassigns db before it queries.
 */
public class Database_Fixed extends Database_Fixed_Base {


    public Database_Fixed(Context context) {
        super(context);
    }


    //////////////////////////////////////////////////////////////////
    // Hometrainer LIST                                             //
    //////////////////////////////////////////////////////////////////

    // Alle Hometrainer aus der Datenbank lesen
    public Cursor getAllData_HomeTrainer() {

        // The returned Cursor reads through this handle, so this method does not call
        // closeDatabase and the caller must close the Cursor.
        db = databaseFixedHelper.getReadableDatabase();
        // The inner query orders by id and the outer one by hometrainer_sort, highest first. CAST
        // AS DECIMAL makes text-stored numbers compare as numbers: sort values "10" and "9" come
        // out as 10 then 9, where a descending text comparison would give 9 before 10.
        String str = "SELECT * FROM (" +
                "SELECT * FROM hometrainer" +
                " ORDER BY CAST(hometrainer_id AS DECIMAL)  ASC) ORDER BY CAST(" +
                "hometrainer_sort AS DECIMAL) DESC";

        String debug = "getAllData_HomeTrainer SQL: " + str;

        MyLog.debug(debug);
        return db.rawQuery(str, null);
    }

    /**
     * my_device_typ is spliced into IN ( ... ) exactly as given, so the caller must pass a ready
     * SQL list such as 'a','b' with its quotes. universal must equal hometrainer_universal
     * exactly, so 0 lists only rows stored with 0 and 1 only rows stored with 1.
     */
    public Cursor getFilteredData_HomeTrainer(String my_device_typ, int universal) {

        String sql_string = "";

        // Release builds add a condition so that only rows with hometrainer_release_remove = 0 are
        // listed; other builds see every row of the given device types.
        if(Utils.isRelease()) // In der Release version nur Freigegeben
        {
            sql_string = " AND " +
                    "hometrainer_release_remove = 0 ";
        }

        db = databaseFixedHelper.getReadableDatabase();
        // Example with my_device_typ 'x', universal 1, in a release build: SELECT * FROM (SELECT *
        // FROM hometrainer WHERE hometrainer_device_typ IN ('x') AND hometrainer_universal = 1 AND
        // hometrainer_release_remove = 0  ORDER BY hometrainer_bezeichnung COLLATE NOCASE ASC)
        // ORDER BY CAST(hometrainer_sort AS DECIMAL) DESC. The inner sort is by name ignoring
        // case, the outer one by sort value, highest first.
        String str = "SELECT * FROM (" +
                "SELECT * FROM hometrainer" +
                " WHERE hometrainer_device_typ IN (" +
                my_device_typ +
                ")" + " AND hometrainer_universal = " +
                Integer.valueOf(universal).toString() +
                sql_string +
                " ORDER BY hometrainer_bezeichnung" +
                " COLLATE NOCASE ASC" +
                ") ORDER BY CAST(" +
                "hometrainer_sort AS DECIMAL) DESC";

        String debug = "getAllData_HomeTrainer SQL: " + str;

        MyLog.debug(debug);
        // Returns the open Cursor; closing it and the database is left to the caller.
        return db.rawQuery(str, null);
    }

    /*
        Alle bekannten Hersteller auslesen um einen Filter anzubieten
     */

    public CharSequence[] getHerstller_HomeTrainer() {

        // Unlike the hometrainer list queries, the release_remove condition here applies in every
        // build, so only manufacturers with at least one row whose hometrainer_release_remove is 0
        // are offered.
        String sql_list;

        sql_list = "SELECT DISTINCT hometrainer_hersteller FROM hometrainer";
        sql_list += " WHERE hometrainer_release_remove = 0 ";
        sql_list += " ORDER BY hometrainer_hersteller ASC;";

        MyLog.debug("getHerstller_HomeTrainer SQL: " + sql_list);

        this.db = databaseFixedHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql_list, null);
        if (cursor != null) {
            // The array is sized from getCount, so the do-while below fills exactly that many
            // slots. An empty result gives a zero-length array; null is returned only when
            // rawQuery gives no cursor at all.
            int number = cursor.getCount();

            CharSequence[] list = new CharSequence[number];
            int i = 0;

            if (cursor.moveToFirst()) {
                do {
                    // Entries keep the ascending order of the query. DISTINCT compares
                    // case-sensitively here, so manufacturer spellings that differ only in case
                    // appear as separate entries.
                    list[i]= cursor.getString(cursor.getColumnIndex("hometrainer_hersteller"));
                    i++;
                } while (cursor.moveToNext());
            }
            // This method consumes its own result, so it closes both the cursor and the database
            // before returning the array.
            cursor.close();
            closeDatabase();

            return list;
        }
        // Reached only when rawQuery gave no cursor; the database is closed and null is returned.
        closeDatabase();
        return null;
    }

    /**
     * Broader variant of the two-argument overload: filter narrows the list to one manufacturer,
     * and a non-zero universal adds universal rows of any device type instead of requiring an
     * exact match. The result is ordered by name only, without the hometrainer_sort ordering the
     * other overload applies.
     */
    public Cursor getFilteredData_HomeTrainer(String my_device_typ,String filter, int universal) {

        String sql_string = "";

        if(Utils.isRelease()) // In der Release version nur Freigegeben
        {
            sql_string = " AND " +
                     "hometrainer_release_remove = 0 ";

        }

        // filter must not be null, since equals is called on it; the empty string means no
        // manufacturer restriction. Single quotes are doubled for SQL, so a manufacturer A'B is
        // matched as 'A''B'.
        if(!filter.equals("")) { // Filtert nach einem bestimmten Hersteller

            sql_string +=  " AND " +
                    "hometrainer_hersteller IN ( '" +
                    filter.replace("'", "''") +"' ) ";

        }

        String sql_string_universal = "";

        // With universal 0 no OR branch is added and only the device-type list decides; with
        // universal 1 the clause becomes hometrainer_universal = 1 OR hometrainer_device_typ IN
        // (...).
        if(universal != 0)
        {
            sql_string_universal = "hometrainer_universal = " +
                    Integer.valueOf(universal).toString() + " OR ";
        }

        db = databaseFixedHelper.getReadableDatabase();
        // The parentheses around the OR keep the release and manufacturer conditions applied to
        // universal rows too. Example with universal 1, device list 'x' and filter Y in a release
        // build: WHERE ( hometrainer_universal = 1 OR hometrainer_device_typ IN ('x') )  AND
        // hometrainer_release_remove = 0  AND hometrainer_hersteller IN ( 'Y' ).
        String str = "SELECT * FROM (" +
                "SELECT * FROM hometrainer" +
                " WHERE ( " + sql_string_universal + "hometrainer_device_typ IN (" +
                my_device_typ + ") ) " +
                sql_string +
                " ORDER BY hometrainer_bezeichnung" +
                " COLLATE NOCASE ASC" +
                ")";

        String debug = "getAllData_HomeTrainer SQL: " + str;

        MyLog.debug(debug);
        return db.rawQuery(str, null);
    }


    // Einen Bestimmten Hometrainer zurückliefern
    public Hometrainer getData_HomeTrainer_for_ID(long get_uid ){



        // Stays null unless a row is found, so callers get null for an unknown id, a failed query
        // or a missing cursor. Only opening the database and running the query are inside the try;
        // a parse error while mapping the columns below is not caught here and reaches the caller.
        Hometrainer helper = null;
        Cursor cursor;
        try {

            String sql = "SELECT * FROM hometrainer WHERE hometrainer_id = " + Long.valueOf(get_uid).toString();
            MyLog.debug("SQL: " + sql);

            db = databaseFixedHelper.getReadableDatabase();


            // If the handle just fetched reports itself closed, one more getReadableDatabase call
            // is made before the query runs.
            if(!db.isOpen()) db = databaseFixedHelper.getReadableDatabase();

            cursor = db.rawQuery(sql,null);
        }catch(Exception exe)
        {
            // A failure while opening the database or running the query is logged and null is
            // returned before any mapping starts.
            MyLog.error(exe.getMessage());
            return null;
        }


        if(cursor != null )
        {
            // Only the first row is mapped; any further rows are ignored.
            if (!cursor.isClosed() && cursor.moveToFirst())
            {
                // The id is read as text and truncated through Float, so "5.0" gives 5. The same
                // read-as-string-then-parse pattern runs through every numeric column below, so a
                // NULL column gives a null string and makes Float.valueOf or Float.parseFloat
                // throw.
                helper = new Hometrainer();

                //////////////////////////////////////////////
                // Generelle Daten aus der DB Übertragen    //
                //////////////////////////////////////////////
                helper.setHometrainer_id( Float.valueOf(cursor.getString(cursor.getColumnIndex("hometrainer_id"))).intValue());

                int x_my_device = cursor.getColumnIndex("hometrainer_device_typ");
                String my_device = cursor.getString(x_my_device);

                // Device type and, below, protocol are stored as text and turned into their enum
                // values by DeviceTyp.fromDeviceString and HometrainerType.fromProtokollString.
                helper.setDevice_Typ(DeviceTyp.fromDeviceString(my_device));


                int x_my_protokoll = cursor.getColumnIndex("hometrainer_protocol_typ");
                String my_protokoll = cursor.getString(x_my_protokoll);

                helper.setProtokoll_Typ(HometrainerType.fromProtokollString(my_protokoll));

                int x_my_herstellername = cursor.getColumnIndex("hometrainer_hersteller");
                String my_herstellername = cursor.getString(x_my_herstellername);
                helper.setHersteller(my_herstellername);

                int x_my_website = cursor.getColumnIndex("hometrainer_website");
                String my_website = cursor.getString(x_my_website);
                helper.setWebsite(my_website);


                int x_my_name = cursor.getColumnIndex("hometrainer_bezeichnung");
                String my_bezeichnung = cursor.getString(x_my_name);
                helper.setBezeichnung(my_bezeichnung);

                int x_my_image_source = cursor.getColumnIndex("hometrainer_pic");
                String my_image_source = cursor.getString(x_my_image_source);
                helper.setImgResourceFileName(my_image_source);

                int x_my_image_inet = cursor.getColumnIndex("hometrainer_pic_inet");
                String my_image_inet= cursor.getString(x_my_image_inet);
                helper.setImgResourceInetName(my_image_inet);

                int x_my_hinweis = cursor.getColumnIndex("hometrainer_hinweis");
                String my_hinweis = cursor.getString(x_my_hinweis);
                // The note value is stored as a number and truncated to int, so "2.0" gives 2.
                helper.setHinweis(Float.valueOf(my_hinweis).intValue());


                int x_my_beta = cursor.getColumnIndex("hometrainer_beta");
                String my_beta = cursor.getString(x_my_beta);

                // Flags in this block use the integer part: a stored value is true only when it
                // truncates to exactly 1, so "1" and "1.9" give true while "0", "2" and "0.9" give
                // false.
                if(Float.valueOf(my_beta).intValue() != 1)
                {
                    helper.setBeta(false);
                }
                else
                {
                    helper.setBeta(true);
                }


                int x_my_search_bonded = cursor.getColumnIndex("hometrainer_search_bonded");
                String my_search_bonded = cursor.getString(x_my_search_bonded);

                if(Float.valueOf(my_search_bonded).intValue() != 1)
                {
                    helper.setHomtrainer_search_bonded(false);
                }
                else
                {
                    helper.setHomtrainer_search_bonded(true);
                }

                int x_my_universal = cursor.getColumnIndex("hometrainer_universal");
                String my_universal = cursor.getString(x_my_universal);

                if(Float.valueOf(my_universal).intValue() != 1)
                {
                    helper.setUniversal(false);
                }
                else
                {
                    helper.setUniversal(true);
                }


                int x_my_use_database_level = cursor.getColumnIndex("hometrainer_use_database_level");
                String my_use_database_level= cursor.getString(x_my_use_database_level);

                if(Float.valueOf(my_use_database_level).intValue() != 1)
                {
                    helper.setUseDatabaseLevel(false);
                }
                else
                {
                    helper.setUseDatabaseLevel(true);
                }

                int x_my_level_to_watt_convert = cursor.getColumnIndex("hometrainer_level_to_watt_convert");
                String my_level_to_watt_convert= cursor.getString(x_my_level_to_watt_convert);

                if(Float.valueOf(my_level_to_watt_convert).intValue() != 1)
                {
                    helper.setLevelToWattConvert(false);
                }
                else
                {
                    helper.setLevelToWattConvert(true);
                }



                int x_my_level_to_sim_convert = cursor.getColumnIndex("hometrainer_level_to_sim_convert");
                String my_level_to_sim_convert = cursor.getString(x_my_level_to_sim_convert);

                if(Float.valueOf(my_level_to_sim_convert).intValue() != 1)
                {
                    helper.setLevelToSimConvert(false);

                }
                else
                {
                    helper.setLevelToSimConvert(true);

                }


                int x_my_level_to_sim_with_max_percent= cursor.getColumnIndex("hometrainer_level_to_sim_with_max_percent");
                String my_level_to_sim_with_max_percent = cursor.getString(x_my_level_to_sim_with_max_percent);

                // Kept as a float rather than a flag and passed to the Hometrainer unchanged.
                helper.setLevelToSimConverterWithMaxSteigungInPercent(Float.parseFloat(my_level_to_sim_with_max_percent));


                int x_my_ftms_use_controler= cursor.getColumnIndex("hometrainer_ftms_use_controler");
                String my_ftms_use_controler = cursor.getString(x_my_ftms_use_controler);

                if(Float.valueOf(my_ftms_use_controler).intValue() != 1)
                {
                    helper.setFTMS_Use_Controler(false);
                }
                else
                {
                    helper.setFTMS_Use_Controler(true);
                }



                /////////////////////
                // Setup Daten    //
                ////////////////////

                int x_my_minlevel = cursor.getColumnIndex("hometrainer_min_level");
                String my_minlevel = cursor.getString(x_my_minlevel);
                // Minimum, maximum, step and divider levels are floats; max and step are used
                // again further down to size the gear arrays.
                helper.setMinLevel(Float.parseFloat(my_minlevel));

                int x_my_maxlevel = cursor.getColumnIndex("hometrainer_max_level");
                String my_maxlevel= cursor.getString(x_my_maxlevel);
                helper.setMaxLevel(Float.parseFloat(my_maxlevel));

                int x_my_step_level = cursor.getColumnIndex("hometrainer_step_level");
                String my_step_level= cursor.getString(x_my_step_level);
                helper.setStepLevel(Float.parseFloat(my_step_level));

                int x_my_divider_level = cursor.getColumnIndex("hometrainer_divider_level");
                String my_divider_level= cursor.getString(x_my_divider_level);
                helper.setDividerLevel(Float.parseFloat(my_divider_level));


                // INCLINE

                int x_my_use_database_incline = cursor.getColumnIndex("hometrainer_use_database_incline");
                String my_use_database_incline= cursor.getString(x_my_use_database_incline);

                if(Float.valueOf(my_use_database_incline).intValue() != 1)
                {
                    helper.setUseDatabaseIncline(false);
                }
                else
                {
                    helper.setUseDatabaseIncline(true);
                }


                // Incline limits and steps are read and stored whatever the use-database flag
                // above says; this method does not combine the flag with the values.
                int x_my_min_incline = cursor.getColumnIndex("hometrainer_min_incline");
                String my_min_incline= cursor.getString(x_my_min_incline);
                helper.setMinIncline(Float.parseFloat(my_min_incline));

                int x_my_max_incline = cursor.getColumnIndex("hometrainer_max_incline");
                String my_max_incline= cursor.getString(x_my_max_incline);
                helper.setMaxIncline(Float.parseFloat(my_max_incline));

                int x_my_step_incline = cursor.getColumnIndex("hometrainer_step_incline");
                String my_step_incline= cursor.getString(x_my_step_incline);
                helper.setStepIncline(Float.parseFloat(my_step_incline));

                int x_my_step_incline_override = cursor.getColumnIndex("hometrainer_step_incline_override");
                String my_step_incline_override= cursor.getString(x_my_step_incline_override);
                helper.setStepInclineOverride(Float.parseFloat(my_step_incline_override));

                // WATT


                int x_my_use_database_watt = cursor.getColumnIndex("hometrainer_use_database_watt");
                String my_use_database_watt= cursor.getString(x_my_use_database_watt);

                if(Float.valueOf(my_use_database_watt).intValue() != 1)
                {
                    helper.setUseDatabaseWatt(false);
                }
                else
                {
                    helper.setUseDatabaseWatt(true);
                }




                int x_my_support_watt_target = cursor.getColumnIndex("hometrainer_support_watt_target");
                String my_support_watt_target= cursor.getString(x_my_support_watt_target);

                if(Float.valueOf(my_support_watt_target).intValue() != 1)
                {
                    helper.setSupportWattTarget(false);
                }
                else
                {
                    helper.setSupportWattTarget(true);
                }


                int x_my_min_watt = cursor.getColumnIndex("hometrainer_min_watt");
                String my_min_watt= cursor.getString(x_my_min_watt);
                // Watt limits follow the same rule: they are stored regardless of the use-database
                // and watt-target flags read just above.
                helper.setMinWatt(Float.parseFloat(my_min_watt));

                int x_my_max_watt = cursor.getColumnIndex("hometrainer_max_watt");
                String my_max_watt= cursor.getString(x_my_max_watt);
                helper.setMaxWatt(Float.parseFloat(my_max_watt));

                int x_my_step_watt = cursor.getColumnIndex("hometrainer_step_watt");
                String my_step_watt= cursor.getString(x_my_step_watt);
                helper.setStepWatt(Float.parseFloat(my_step_watt));


                int x_my_has_level_device = cursor.getColumnIndex("hometrainer_has_level_device");
                String my_has_level_device= cursor.getString(x_my_has_level_device);


                // From here on flags compare the parsed float with 1.0F exactly, which differs
                // from the truncating test above: "1.0" is true in both, but "1.5" is false here
                // while it would be true there.
                boolean value_has_level_device = Float.parseFloat(my_has_level_device) == 1.0F;
                helper.setHasLevelDevice(value_has_level_device);


                int x_my_has_start = cursor.getColumnIndex("hometrainer_has_start");
                String my_has_start= cursor.getString(x_my_has_start);


                boolean value_has_start = Float.parseFloat(my_has_start) == 1.0F;
                helper.setHasStart(value_has_start);


                int x_my_has_start_device = cursor.getColumnIndex("hometrainer_has_start_device");
                String my_has_start_device= cursor.getString(x_my_has_start_device);


                boolean value_has_start_device = Float.parseFloat(my_has_start_device) == 1.0F;
                helper.setHasStartDevice(value_has_start_device);

                /////////////////////////////////////
                // Stop
                /////////////////////////////////////

                int x_my_has_stop = cursor.getColumnIndex("hometrainer_has_stop");
                String my_has_stop= cursor.getString(x_my_has_stop);


                boolean value_has_stop = Float.parseFloat(my_has_stop) == 1.0F;
                helper.setHasStop(value_has_stop);


                int x_my_has_stop_device = cursor.getColumnIndex("hometrainer_has_stop_device");
                String my_has_stop_device= cursor.getString(x_my_has_stop_device);


                boolean value_has_stop_device = Float.parseFloat(my_has_stop_device) == 1.0F;
                helper.setHasStopDevice(value_has_stop_device);

                /////////////////////////////////////
                // Pause
                /////////////////////////////////////

                int x_my_has_pause = cursor.getColumnIndex("hometrainer_has_pause");
                String my_has_pause= cursor.getString(x_my_has_pause);


                boolean value_has_pause = Float.parseFloat(my_has_pause) == 1.0F;
                helper.setHasPause(value_has_pause);


                int x_my_has_pause_device = cursor.getColumnIndex("hometrainer_has_pause_device");
                String my_has_pause_device= cursor.getString(x_my_has_pause_device);


                boolean value_has_pause_device = Float.parseFloat(my_has_pause_device) == 1.0F;
                helper.setHasPauseDevice(value_has_pause_device);



                /////////////////////////////////////
                // LEVEL
                /////////////////////////////////////

                int x_my_has_level_elektrisch = cursor.getColumnIndex("hometrainer_has_level_elektrisch");
                String my_has_level_elektrisch = cursor.getString(x_my_has_level_elektrisch);


                boolean value_has_level_elektrisch = Float.parseFloat(my_has_level_elektrisch) == 1.0F;
                helper.setHasLevelElektrisch(value_has_level_elektrisch);


                int x_my_has_level_manuell = cursor.getColumnIndex("hometrainer_has_level_manuel");
                String my_has_level_manuell = cursor.getString(x_my_has_level_manuell);


                boolean value_has_level_manuell = Float.parseFloat(my_has_level_manuell) == 1.0F;
                helper.setHasLevelManuell(value_has_level_manuell);


                int x_my_has_level_onlyshow = cursor.getColumnIndex("hometrainer_has_level_only_show");
                String my_has_level_onlyshow= cursor.getString(x_my_has_level_onlyshow);


                boolean value_has_level_onlyshow = Float.parseFloat(my_has_level_onlyshow) == 1.0F;
                helper.setHasLevelOnlyShow(value_has_level_onlyshow);

                /////////////////////////////////////
                // DISTANCE
                /////////////////////////////////////

                int x_my_has_distance = cursor.getColumnIndex("hometrainer_has_distance");
                String my_has_distance= cursor.getString(x_my_has_distance);


                boolean value_has_distance = Float.parseFloat(my_has_distance) == 1.0F;
                helper.setHasDistance(value_has_distance);


                int x_my_has_distance_divider = cursor.getColumnIndex("hometrainer_has_distance_divider");
                String my_has_distance_divider= cursor.getString(x_my_has_distance_divider);


                // Divider columns are numeric factors, passed on as parsed floats rather than
                // turned into flags.
                helper.setHasDistanceDivider(Float.parseFloat(my_has_distance_divider));


                /////////////////////////////////////
                // SPEED
                /////////////////////////////////////

                int x_my_has_speed = cursor.getColumnIndex("hometrainer_has_speed");
                String my_has_speed = cursor.getString(x_my_has_speed);


                boolean value_has_speed = Float.parseFloat(my_has_speed) == 1.0F;
                helper.setHasSpeed(value_has_speed);


                int x_my_has_speed_divider = cursor.getColumnIndex("hometrainer_has_speed_divider");
                String my_has_speed_divider= cursor.getString(x_my_has_speed_divider);


                helper.setHasSpeedDivider(Float.parseFloat(my_has_speed_divider));


                /////////////////////////////////////
                // CALORIES
                /////////////////////////////////////

                int x_my_has_calorie = cursor.getColumnIndex("hometrainer_has_calorie");
                String my_has_calorie = cursor.getString(x_my_has_calorie);


                boolean value_has_calorie = Float.parseFloat(my_has_calorie) == 1.0F;
                helper.setHasCalorie(value_has_calorie);


                int x_my_has_calorie_divider = cursor.getColumnIndex("hometrainer_has_calorie_divider");
                String my_has_calorie_divider= cursor.getString(x_my_has_calorie_divider);


                helper.setHasCalorieDivider(Float.parseFloat(my_has_calorie_divider));


                /////////////////////////////////////
                // WATT
                /////////////////////////////////////

                int x_my_has_watt = cursor.getColumnIndex("hometrainer_has_watt");
                String my_has_watt= cursor.getString(x_my_has_watt);


                boolean value_has_watt = Float.parseFloat(my_has_watt) == 1.0F;
                helper.setHasWatt(value_has_watt);


                int x_my_has_watt_divider = cursor.getColumnIndex("hometrainer_has_watt_divider");
                String my_has_watt_divider= cursor.getString(x_my_has_watt_divider);


                helper.setHasWattDivider(Float.parseFloat(my_has_watt_divider));


                /////////////////////////////////////
                // STROKE
                /////////////////////////////////////

                int x_my_has_stroke = cursor.getColumnIndex("hometrainer_has_stroke");
                String my_has_stroke= cursor.getString(x_my_has_stroke);


                boolean value_has_stroke = Float.parseFloat(my_has_stroke) == 1.0F;
                helper.setHasStroke(value_has_stroke);


                int x_my_has_stroke_divider = cursor.getColumnIndex("hometrainer_has_stroke_divider");
                String my_has_stroke_divider= cursor.getString(x_my_has_stroke_divider);


                helper.setHasStrokeDivider(Float.parseFloat(my_has_stroke_divider));


                /////////////////////////////////////
                // HRC
                /////////////////////////////////////

                int x_my_has_hrc = cursor.getColumnIndex("hometrainer_has_hrc");
                String my_has_hrc= cursor.getString(x_my_has_hrc);


                boolean value_has_hrc = Float.parseFloat(my_has_hrc) == 1.0F;
                helper.setHasHrc(value_has_hrc);



                /////////////////////////////////////
                // RPM
                /////////////////////////////////////

                int x_my_has_rpm = cursor.getColumnIndex("hometrainer_has_rpm");
                String my_has_rpm= cursor.getString(x_my_has_rpm);


                boolean value_has_rpm = Float.parseFloat(my_has_rpm) == 1.0F;
                helper.setHasRPM(value_has_rpm);


                int x_my_has_rpm_divider = cursor.getColumnIndex("hometrainer_has_rpm_divider");
                String my_has_rpm_divider= cursor.getString(x_my_has_rpm_divider);


                helper.setHasRPMDivider(Float.parseFloat(my_has_rpm_divider));

                /////////////////////////////////////
                // SPM
                /////////////////////////////////////

                int x_my_has_spm = cursor.getColumnIndex("hometrainer_has_spm");
                String my_has_spm= cursor.getString(x_my_has_spm);


                boolean value_has_spm = Float.parseFloat(my_has_spm) == 1.0F;
                helper.setHasSPM(value_has_spm);


                int x_my_has_spm_divider = cursor.getColumnIndex("hometrainer_has_spm_divider");
                String my_has_spm_divider= cursor.getString(x_my_has_spm_divider);


                helper.setHasSPMDivider(Float.parseFloat(my_has_spm_divider));

                /////////////////////////////////////
                // STEPS
                /////////////////////////////////////

                int x_my_has_steps = cursor.getColumnIndex("hometrainer_has_steps");
                String my_has_steps= cursor.getString(x_my_has_steps);


                boolean value_has_steps = Float.parseFloat(my_has_steps) == 1.0F;
                helper.setHasSteps(value_has_steps);


                /////////////////////////////////////
                // AVG500
                /////////////////////////////////////

                int x_my_has_avg_time_500 = cursor.getColumnIndex("hometrainer_has_avg_time500");
                String my_has_avg_time_500= cursor.getString(x_my_has_avg_time_500);


                boolean value_has_avg_time_500 = Float.parseFloat(my_has_avg_time_500) == 1.0F;
                helper.setHasAvgTime500(value_has_avg_time_500);


                /////////////////////////////////////
                // AutoRestart
                /////////////////////////////////////


                int x_my_has_auto_restart = cursor.getColumnIndex("hometrainer_has_auto_restart");
                String my_has_auto_restart= cursor.getString(x_my_has_auto_restart);


                boolean value_has_auto_restart = Float.parseFloat(my_has_auto_restart) == 1.0F;
                helper.setHasAutoRestart(value_has_auto_restart);

                /////////////////////////////////////
                // NoStopLimit
                /////////////////////////////////////


                int x_my_has_no_stop_limit= cursor.getColumnIndex("hometrainer_has_no_stop_limit");
                String my_has_no_stop_limit= cursor.getString(x_my_has_no_stop_limit);


                boolean value_has_no_stop_limit = Float.parseFloat(my_has_no_stop_limit) == 1.0F;
                helper.setHasNoStopLimit(value_has_no_stop_limit);

                /////////////////////////////////////
                // ErrorRestart
                /////////////////////////////////////


                int x_my_has_error_restart= cursor.getColumnIndex("hometrainer_has_error_restart");
                String my_has_error_restart= cursor.getString(x_my_has_error_restart);


                boolean value_has_error_restart = Float.parseFloat(my_has_error_restart) == 1.0F;
                helper.setHasErrorRestart(value_has_error_restart);


                    /////////////////////////////////////
                    // Config Override Konfigurationen
                    /////////////////////////////////////

                int x_my_override_distance= cursor.getColumnIndex("hometrainer_config_override_distance");
                String my_override_distance = cursor.getString(x_my_override_distance);
                // Override settings are truncated to int through Float, so a stored "12.7" becomes
                // 12.
                helper.setOverride_Distance(Float.valueOf(my_override_distance).intValue());


                int x_my_override_dynamic_distance = cursor.getColumnIndex("hometrainer_config_override_dynamic_distance");
                String my_override_dynamic_distance= cursor.getString(x_my_override_dynamic_distance);
                helper.setOverride_Dynamic_Distance(Float.valueOf(my_override_dynamic_distance).intValue());



                int x_my_override_speed_distance= cursor.getColumnIndex("hometrainer_config_override_speed_distance_percent");
                String my_override_speed_distance = cursor.getString(x_my_override_speed_distance);
                helper.setOverride_Speed_Distance_Percent(Float.valueOf(my_override_speed_distance).intValue());

                int x_my_override_speed_calc_with_watt = cursor.getColumnIndex("hometrainer_config_must_override_speed_calc_with_watt");
                String my_override_speed_calc_with_watt= cursor.getString(x_my_override_speed_calc_with_watt);

                boolean value_override_speed_calc_with_watt = Float.parseFloat(my_override_speed_calc_with_watt) == 1.0F;
                helper.setMust_Override_Speed_With_Calc_Watt(value_override_speed_calc_with_watt);

                int x_my_override_diameter= cursor.getColumnIndex("hometrainer_config_override_diameter");
                String my_override_diameter= cursor.getString(x_my_override_diameter);
                helper.setOverride_DiameterInMM(Float.valueOf(my_override_diameter).intValue());
                // Any diameter from 0 through 100 inclusive is raised to 100: 0 and 50 become 100,
                // while 101 and negative values such as -1 are kept as stored.
                if(helper.getOverride_DiameterInMM() >= 0 && helper.getOverride_DiameterInMM() <= 100) helper.setOverride_DiameterInMM(100);


                int x_my_override_lap_distance = cursor.getColumnIndex("hometrainer_config_lap_distance");
                String my_override_lap_distance = cursor.getString(x_my_override_lap_distance);
                helper.setLap_Distance(Float.valueOf(my_override_lap_distance).intValue());


                /////////////////////////////////////
                // Schaltstufen (vorne/hinten) aus JSON lesen
                /////////////////////////////////////

                int x_my_has_level_gear= cursor.getColumnIndex("hometrainer_has_level_gear");
                String my_has_level_gear = cursor.getString(x_my_has_level_gear);


                // A NULL column makes this equals call throw; an empty string skips gear parsing,
                // and the gear arrays are then not set by this method.
                if(!my_has_level_gear.equals("")) {

                    JSONObject jsonObject;

                    try {

                        // Expected JSON shape: {"gears": [["1","2"], ["3"]]}, one inner array per
                        // front gear, each entry a level number. Entries go through getString and
                        // Integer.parseInt, so only integer text is accepted; a JSON number 2 is
                        // read as "2".
                        jsonObject = new JSONObject(my_has_level_gear);

                        if (jsonObject.has("gears")) {
                            JSONArray jsonFSArray = jsonObject.getJSONArray("gears");

                            // One slot per level index from 0 up to the top level: maxLevel 24
                            // with stepLevel 1 gives round(24) + 1 = 25 slots, indexes 0 to 24. A
                            // level at or above the slot count throws
                            // ArrayIndexOutOfBoundsException, which the JSONException catch below
                            // does not handle; slots no gear names stay 0.
                            int gearCount = Math.round(helper.getMaxLevel() * helper.getStepLevel()) + 1;

                            int[] gearRmArray = new int[gearCount];
                            int[] gearFmArray = new int[gearCount];

                            int i_gear = 0;
                            // The outer index is the front gear and the inner index the rear
                            // position; both are stored 1-based.
                            for (i_gear = 0; i_gear < jsonFSArray.length(); i_gear++) {
                                JSONArray frontGearLevels = jsonFSArray.getJSONArray(i_gear);

                                int gear_front = 0;
                                int gear_level = 0;
                                for (int i = 0; i < frontGearLevels.length(); i++) {
                                    gear_level = Integer.parseInt(frontGearLevels.getString(i));
                                    gear_front = i_gear + 1;

                                    MyLog.info("Front: " + gear_front + " Rear: " + gear_level);

                                    // Trace for [["1","2"],["3"]]: level 1 gets front 1 rear 1,
                                    // level 2 gets front 1 rear 2, level 3 gets front 2 rear 1. If
                                    // a level appears twice, the later entry overwrites the
                                    // earlier one.
                                    gearFmArray[gear_level] = gear_front;
                                    gearRmArray[gear_level] = i + 1;

                                }
                            }

                            // Both arrays are set together, and only when the JSON has a gears
                            // key; otherwise they are left untouched here.
                            helper.setGearsFront(gearFmArray);
                            helper.setGearsRear(gearRmArray);

                        }

                    } catch (JSONException e) {
                        // A malformed gear JSON is logged and skipped; the Hometrainer with all
                        // other fields is still returned.
                        MyLog.error(e.getMessage());
                    }
                }
            }
            else
            {
                MyLog.error("Nothing in DB");
            }

            // The cursor is closed whether or not a row was found; closeDatabase below runs
            // whenever the mapping completes without throwing.
            cursor.close();
        }
        else
        {
            MyLog.error("cursor==null");
        }

        closeDatabase();

        return helper;
    }

    // Hier wird gesucht ob es für ein bekanntes Protokoll einen Hometrainer in der Datenbank gibt
    // Wenn es diesen gibt so wird dieser zurückgegeben

    public int getHomeTrainer_Universal_ID_with_Protocol(HometrainerType protokoll) {


        // Returns the id of the first matching row, or -1 when nothing matches or the query
        // throws.
        String sql = "";
        int uid = -1;


        // The four simulator protocol types are matched by protocol alone; any other protocol must
        // also have hometrainer_universal = 1, so a non-universal row with the same protocol is
        // not returned. COLLATE NOCASE makes the protocol comparison ignore case.
        if(protokoll == HometrainerType.Bike_Simulator || protokoll == HometrainerType.SpeedBike_Simulator || protokoll == HometrainerType.Laufband_Simulator || protokoll == HometrainerType.RowingMachine_Simulator)
        {
            sql = "SELECT * FROM hometrainer WHERE " +
                    "hometrainer_protocol_typ = '" + protokoll.getProtokollString() +
                    "' COLLATE NOCASE LIMIT 1";
        }
        else
        {
             sql = "SELECT * FROM hometrainer WHERE " +
                    "hometrainer_universal = 1 AND " +
                    "hometrainer_protocol_typ = '" + protokoll.getProtokollString() +
                    "' COLLATE NOCASE LIMIT 1";
        }

        String debug = "getAllData_HomeTrainer SQL: " +sql;

        MyLog.debug(debug);

        try {

            db = databaseFixedHelper.getReadableDatabase();

            if(!db.isOpen()) db = databaseFixedHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery(sql,null);


            if(cursor != null )
            {
                if(cursor.moveToFirst()){
                    // getFloat followed by intValue truncates, so a stored id "7.0" gives 7.
                    uid = Float.valueOf(cursor.getFloat(cursor.getColumnIndex("hometrainer_id"))).intValue();
                }
                cursor.close();
            }
        }catch(Exception exe)
        {
            MyLog.error(exe.getMessage());
        }
        // Runs on the error path as well, since the catch block does not return.
        closeDatabase();
        return uid;
    }

    //////////////////////////////////////////////////////////////////
    // Programm LIST STD                                            //
    //////////////////////////////////////////////////////////////////

    // Alle passenden Programme aus der Datenbank lesen

    public Cursor getFilteredData_ProgramSTD(Hometrainer hometrainer) {

        // A null Hometrainer gives a null Cursor, so callers must check before iterating. Each
        // capability the device lacks wraps the query built so far in one more SELECT with a "= 0"
        // condition, so a program is listed only if it needs none of the missing features.
        if(hometrainer==null) return null;

        String strSQL = "SELECT * FROM program_std";
        db = databaseFixedHelper.getReadableDatabase();


        // Bei Programmen die nur anzeigen oder Level Programme

        if (hometrainer.hasLevelOnlyShow() || hometrainer.hasNoLevel() || hometrainer.isLaufband() && !hometrainer.hasLevelElektrisch()) {

            // The condition above reads as level only shown, or no level, or (treadmill without
            // electric level), since && binds tighter than ||. In those cases programs that need
            // level are dropped; this step sets the query outright because it is the first filter
            // applied.
            strSQL = " SELECT * FROM ( " +
                    "SELECT * FROM program_std ) WHERE " +
                    "program_std_has_level" +
                    " = 0 ";
        }

        // Für Steigungen

        if (!hometrainer.hasIncline()) {
            // Example for a device with level but without incline: SELECT * FROM ( SELECT * FROM
            // program_std ) WHERE program_std_has_incline = 0; any later missing feature wraps
            // this whole string once more.
            strSQL = " SELECT * FROM ( " +
                    strSQL + " ) WHERE " +
                    "program_std_has_incline";
            strSQL = strSQL + " = 0 ";
        }

        // HRC
        if (!hometrainer.hasHrc()) {
            // A device without its own heart rate value still keeps HRC programs if
            // findAktivHRSensor returns a sensor; they are dropped only when both are missing.
            if(hometrainer.findAktivHRSensor() == null) { // Kein aktiver HR-Sensor vorhanden
                strSQL = " SELECT * FROM ( " +
                        strSQL + " ) WHERE " +
                        "program_std_has_hrc";
                strSQL = strSQL + " = 0 ";
            }
        }

        // RPM
        if (!hometrainer.hasRPM()) {
            // RPM programs follow the same rule: they stay when either the device or a sensor from
            // findSensorForFeatureSupportRPM supplies RPM.
            if(hometrainer.findSensorForFeatureSupportRPM() == null) { // Kein Sensor mit RPM vorhanden
                strSQL = " SELECT * FROM ( " +
                        strSQL + " ) WHERE " +
                        "program_std_has_rpm";
                strSQL = strSQL + " = 0 ";
            }
        }


        // SPM
        if (!hometrainer.hasSPM()) {
            strSQL = " SELECT * FROM ( " +
                    strSQL + " ) WHERE " +
                    "program_std_has_spm";
            strSQL = strSQL + " = 0 ";
        }


        // WATT
        if (!hometrainer.hasWatt()) {
            strSQL = " SELECT * FROM ( " +
                    strSQL + " ) WHERE " +
                    "program_std_has_watt";
            strSQL = strSQL + " = 0 ";
        }

        // SPEED
        if (hometrainer.isLaufband() || !hometrainer.hasSpeed()) {
            // Speed programs are dropped for every treadmill, even one reporting speed, and for
            // any device without speed.
            strSQL = " SELECT * FROM ( " +
                    strSQL + " ) WHERE " +
                    "program_std_has_speed";
            strSQL = strSQL + " = 0 ";
        }

        // The numeric id sort is applied to the outermost query, once every filter has been
        // wrapped.
        strSQL = strSQL + " ORDER BY CAST( program_std_id AS DECIMAL) ASC";

        String debug = "getFilteredData_ProgramSTD SQL: " + strSQL;

        MyLog.debug(debug);
        // As with the other Cursor methods, the database stays open and the caller closes the
        // Cursor.
        return db.rawQuery(strSQL, null);
    }

    // Ein Bestimmtes Programm zurückliefern
    public Program getUIDData_ProgramSTD(long get_uid) {

        String uid = Long.valueOf(get_uid).toString();
        // A Program is created whenever the cursor exists, so an unknown id returns an empty
        // Program rather than null; only a null cursor leaves it null.
        Program helper = null;


        this.db = databaseFixedHelper.getReadableDatabase();
        String sql_list = "SELECT * FROM program_std WHERE program_std_id = " + uid;

        MyLog.debug("getUIDData_ProgramSTD SQL: " + sql_list);
        Cursor cursor = db.rawQuery(sql_list, null);
        if (cursor != null)
        {
            helper = new Program();

            if (cursor.moveToFirst()) {
                //////////////////////////////////////////////
                // Generelle Daten aus der DB Übertragen    //
                //////////////////////////////////////////////

                int x_uid = cursor.getColumnIndex("program_std_id");
                String my_uid = cursor.getString(x_uid);

                helper.setId(Float.valueOf(my_uid).intValue());

                helper.setFixedProgram(true);

                int x_my_typ = cursor.getColumnIndex("program_std_typ");
                // The type id is read with getInt and passed through Float before
                // ProgramTyp.fromId maps it.
                helper.setTyp(ProgramTyp.fromId(Float.valueOf(cursor.getInt(x_my_typ)).intValue()));

                int x_name = cursor.getColumnIndex("program_std_name");
                String my_name = cursor.getString(x_name);
                helper.setName(my_name);

                int x_info = cursor.getColumnIndex("program_std_info");

                String my_info = cursor.getString(x_info);

                // The notice can come from a string resource named program_ext_id_ followed by the
                // id, e.g. program_ext_id_12 for id 12; it replaces the database text only when
                // the resource exists (id not 0) and is longer than one character.
                int uiid = Utils.getStringResourceID(context,"program_ext_id_" + Float.valueOf(my_uid).intValue());
                if(uiid != 0) {
                    String string = context.getString(uiid);
                    if(string.length() > 1) my_info = string;
                }

                helper.setNotice(my_info);

                int x_has_flag = cursor.getColumnIndex("program_std_has_level");
                String my_has_flag = cursor.getString(x_has_flag);

                // Level and incline flags are true only when the stored value truncates to exactly
                // 1.
                helper.setHasLevel(Float.valueOf(my_has_flag).intValue() == 1);


                x_has_flag = cursor.getColumnIndex("program_std_has_incline");
                my_has_flag = cursor.getString(x_has_flag);

                helper.setHasIncline(Float.valueOf(my_has_flag).intValue() == 1);


                // Id, type and name are read again, id and type now straight through getInt, and
                // overwrite the values set above.
                x_uid = cursor.getColumnIndex("program_std_id");

                helper.setId(cursor.getInt(x_uid));

                x_my_typ = cursor.getColumnIndex("program_std_typ");
                helper.setTyp(ProgramTyp.fromId(cursor.getInt(x_my_typ)));

                x_name = cursor.getColumnIndex("program_std_name");
                my_name = cursor.getString(x_name);
                helper.setName(my_name);

                // x_info and my_info are reused for the data array column; the notice was already
                // stored, so it is not affected.
                x_info = cursor.getColumnIndex("program_std_dataarray");
                my_info = cursor.getString(x_info);

                // The data string becomes a float array and then the program items; if that yields
                // null, the error is only logged and the Program is still returned.
                helper.setProgramExtItems(ProgramExtHelper.getProgramExtItemsFloat(Utils.stringToFloatArray(my_info)));

                if(helper.getProgramExtItems() == null)
                {
                    MyLog.error("Fehler beim lesen aus DB");
                }
            }

            cursor.close();
        }
        // Closes the database on every normal return, including when no row or no cursor was
        // found.
        closeDatabase();

        return helper;
    }


    //////////////////////////////////////////////////////////////////
    // Programm LIST Ext                                            //
    //////////////////////////////////////////////////////////////////

    public Cursor getList_FilteredDataExt(Hometrainer hometrainer) {

        // Returns null for a null Hometrainer. Two strategies follow: devices that only show level
        // or have none get an inclusion list of metrics, all others get nested exclusion filters
        // like those for standard programs.
        if(hometrainer==null) return null; // Der Sicherheit Wegen

        // Serves only as the starting query of the exclusion branch below.
        String strSQL = "SELECT * FROM program_ext";

        String sql_list;
        String sql_filter = "";


        // Bei Programmen die nur anzeigen oder Level Programme
        if(hometrainer.hasLevelOnlyShow() || hometrainer.hasNoLevel())
        {

            // STROKE
            if(hometrainer.hasStroke())
            {
                // In the inclusion branch a program is kept if it uses at least one metric the
                // device reports; each clause after the first is joined with OR.
                sql_filter += "program_ext_has_stroke";
                sql_filter += " = 1 ";
            }

            // RPM
            if(hometrainer.hasRPM())
            {
                sql_filter += (sql_filter.equals("") ? "" : " OR ");
                sql_filter += "program_ext_has_rpm";
                sql_filter += " = 1 ";


            }

            // WATT
            if(hometrainer.hasWatt())
            {
                sql_filter += (sql_filter.equals("") ? "" : " OR ");
                sql_filter += "program_ext_has_watt";
                sql_filter += " = 1 ";


            }

            // SPM
            if(hometrainer.hasSPM())
            {
                sql_filter += (sql_filter.equals("") ? "" : " OR ");
                sql_filter += "program_ext_has_spm";
                sql_filter += " = 1 ";


            }

            // SPEED
            if(hometrainer.hasSpeed())
            {
                sql_filter += (sql_filter.equals("") ? "" : " OR ");
                sql_filter += "program_ext_has_speed";
                sql_filter += " = 1 ";


            }

            // HRC
            if(hometrainer.hasHrc())
            {
                sql_filter += (sql_filter.equals("") ? "" : " OR ");
                sql_filter += "program_ext_has_hrc";
                sql_filter += " = 1 ";


            }

            // If the device reports none of these metrics the condition becomes WHERE 0, which
            // matches no rows. Example with stroke and watt: SELECT * FROM program_ext WHERE
            // program_ext_has_stroke = 1  OR program_ext_has_watt = 1 .
            sql_list = "SELECT * FROM program_ext WHERE " + (sql_filter.equals("") ? "0 " : sql_filter);

        }
        else
        {
            sql_list = strSQL;

            // Ohne manuelle oder elektrische Level keine Level Programme
            if(!hometrainer.hasLevelManuell() && !hometrainer.hasLevelElektrisch())
            {
                // Level programs are excluded unless the device has manual or electric level
                // control.
                sql_list = " SELECT * FROM ( " +
                        "SELECT * FROM program_ext ) WHERE " +
                        "program_ext_has_level" +
                        " = 0 ";
            }


            // Für Steigungen

            if(!hometrainer.hasIncline())
            {
                // From here each missing feature wraps the query in one more SELECT. Unlike
                // getFilteredData_ProgramSTD, HRC and RPM are judged by the device alone without
                // looking for external sensors, and treadmills get no special speed rule.
                sql_list = " SELECT * FROM ( " +
                        sql_list + " ) WHERE " +
                        "program_ext_has_incline";
                sql_list += " = 0 ";
            }

            // STROKE
            if(!hometrainer.hasStroke())
            {
                sql_list = " SELECT * FROM ( " +
                        sql_list + " ) WHERE " +
                        "program_ext_has_stroke";
                sql_list += " = 0 ";
            }


            // RPM
            if(!hometrainer.hasRPM())
            {
                sql_list = " SELECT * FROM ( " +
                        sql_list + " ) WHERE " +
                        "program_ext_has_rpm";
                sql_list += " = 0 ";
            }

            // WATT
            if(!hometrainer.hasWatt())
            {
                sql_list = " SELECT * FROM ( " +
                        sql_list + " ) WHERE " +
                        "program_ext_has_watt";
                sql_list += " = 0 ";
            }

            // SPM
            if(!hometrainer.hasSPM())
            {
                sql_list = " SELECT * FROM ( " +
                        sql_list + " ) WHERE " +
                        "program_ext_has_spm";
                sql_list += " = 0 ";
            }

            // SPEED
            if(!hometrainer.hasSpeed())
            {
                sql_list = " SELECT * FROM ( " +
                        sql_list + " ) WHERE " +
                        "program_ext_has_speed";
                sql_list += " = 0 ";
            }

            // HRC
            if(!hometrainer.hasHrc())
            {
                sql_list = " SELECT * FROM ( " +
                        sql_list + " ) WHERE " +
                        "program_ext_has_hrc";
                sql_list += " = 0 ";
            }
        }

        // The integer id sort is appended in both branches after any nesting, so it orders the
        // final result.
        sql_list += " ORDER BY CAST(program_ext_id" +
                " AS INT) ASC";


        // The database is opened only after the SQL is built, and the Cursor is returned open.
        db = databaseFixedHelper.getReadableDatabase();

        MyLog.info("SQL: " + sql_list);
        return db.rawQuery(sql_list, null);
    }

    // Ein Bestimmtes Programm zurückliefern
    public Program getUIDData_EXT_Program(long get_uid ){

        String uid = Long.valueOf(get_uid).toString();
        // As with standard programs, an unknown id gives an empty Program, and only a null cursor
        // gives null.
        Program helper = null;


        this.db = databaseFixedHelper.getReadableDatabase();
        String sql_list = "SELECT * FROM program_ext WHERE program_ext_id = " + uid;

        String debug = "getUIDData_PROGRAM_EXT SQL: " + sql_list;

        MyLog.debug(debug);
        Cursor cursor = db.rawQuery(sql_list,null);
        if(cursor != null )
        {
            helper = new Program();

            if(cursor.moveToFirst()){
                //////////////////////////////////////////////
                // Generelle Daten aus der DB Übertragen    //
                //////////////////////////////////////////////
                int x_uid = cursor.getColumnIndex("program_ext_id");
                String my_uid = cursor.getString(x_uid);
                // The int id also builds the resource names used below for name and notice.
                int id = Float.valueOf(my_uid).intValue();
                helper.setId(id);

                helper.setFixedProgram(true);

                int x_my_typ = cursor.getColumnIndex("program_ext_typ");
                String my_typ = cursor.getString(x_my_typ);
                helper.setTyp(ProgramTyp.fromId(Float.valueOf(my_typ).intValue()));

                int x_name = cursor.getColumnIndex("program_ext_name");
                String my_name = cursor.getString(x_name);

                // Name and notice may be replaced by the string resources program_ext_name_id_<id>
                // and program_ext_notice_id_<id>, e.g. program_ext_name_id_3 for id 3; a resource
                // wins only if it exists and has more than one character.
                int uiid_name = Utils.getStringResourceID(context,"program_ext_name_id_" + id);

                if(uiid_name != 0) {
                    String name = context.getString(uiid_name);
                    if(name.length() > 1) my_name = name;
                }

                helper.setName(my_name);

                int x_hinweis = cursor.getColumnIndex("program_ext_info");
                String my_hinweis = cursor.getString(x_hinweis);

                int uiid = Utils.getStringResourceID(context,"program_ext_notice_id_" + id);

                if(uiid != 0) {
                    String string = context.getString(uiid);
                    if(string.length() > 1) my_hinweis = string;
                }


                helper.setNotice(my_hinweis);

                int x_has_flag = cursor.getColumnIndex("program_ext_has_level");
                String my_has_flag = cursor.getString(x_has_flag);
                helper.setHasLevel(Float.valueOf(my_has_flag).intValue() == 1);

                x_has_flag = cursor.getColumnIndex("program_ext_has_incline");
                my_has_flag = cursor.getString(x_has_flag);
                helper.setHasIncline(Float.valueOf(my_has_flag).intValue() == 1);

                int x_programdata = cursor.getColumnIndex("program_ext_dataarray");
                String my_programdata = cursor.getString(x_programdata);

                // Data array parsing matches getUIDData_ProgramSTD; a null result is only logged.
                helper.setProgramExtItems(ProgramExtHelper.getProgramExtItemsFloat(Utils.stringToFloatArray(my_programdata)));

                if (helper.getProgramExtItems() == null) {
                    MyLog.error("Fehler beim lesen aus DB");
                }
            }

            cursor.close();
        }
        closeDatabase();

        return helper;
    }

    //////////////////////////////////////////////////////////////////
    // Programm LIST FTP                                            //
    //////////////////////////////////////////////////////////////////

    public Cursor getData_ProgramFTP(Hometrainer hometrainer) {

        // The Hometrainer is used only for the null check; all FTP programs are returned in
        // numeric id order, whatever the device supports.
        if(hometrainer==null) return null; // Der Sicherheit Wegen

        String strSQL = "SELECT * FROM program_ftp ORDER BY CAST(program_ftp_id AS INT) ASC";

        db = databaseFixedHelper.getReadableDatabase();

        MyLog.debug("SQL: " + strSQL);
        return db.rawQuery(strSQL, null);
    }

    public void repairLostPlan() {

        db = databaseFixedHelper.getReadableDatabase();
        // Folders whose plan id names no existing plan are set to -1; rows already at -1 are
        // excluded by the AND NOT clause. Example: with plans 1 and 2, a folder pointing at plan 5
        // becomes -1.
        String sql = "UPDATE program_folder SET " +
                "program_folder_plan_id = -1 " +
                " WHERE " +
                "program_folder_plan_id NOT IN ( SELECT program_plan_id" +
                " FROM program_plan )" +
                " AND NOT program_folder_plan_id = -1";

        MyLog.debug("SQL: " + sql);
        // execSQL runs the UPDATE without returning anything, so this method reports no count of
        // changed rows.
        db.execSQL(sql);

        closeDatabase();
    }

    public void repairLostFolder() {
        db = databaseFixedHelper.getReadableDatabase();

        // Same repair one level down: FTP programs whose folder id names no existing folder get
        // folder id -1.
        String sql = "UPDATE program_ftp SET " +
                "program_ftp_folder_id = -1 " +
                " WHERE " +
                "program_ftp_folder_id NOT IN ( SELECT program_folder_id" +
                " FROM program_folder )" +
                " AND NOT program_ftp_folder_id = -1";

        MyLog.debug("SQL: " + sql);
        db.execSQL(sql);

        closeDatabase();
    }


    /**
     * Reads every plan, sorted by name, into a list and closes cursor and database before
     * returning; null comes back only when no cursor was obtained, and an empty table gives an
     * empty list.
     */
    public List<ProgramPlan> getList_OnlyFTPProgramPlan() {

        db = databaseFixedHelper.getReadableDatabase();

        String sql = "SELECT * FROM program_plan ORDER BY program_plan_name ASC";

        MyLog.debug("SQL: " + sql);
        Cursor cursor = db.rawQuery(sql, null);

        if(cursor==null)
        {
            MyLog.info("cursor == null");
            closeDatabase();
            return null;
        }

        List<ProgramPlan> programPlans = new ArrayList<>();

        if (cursor.moveToFirst()) {

            do {

                long my_uid = cursor.getLong(cursor.getColumnIndex("program_plan_id"));
                String my_name = "";

                // A failure reading the name is logged as a warning and the plan is still added
                // with an empty name.
                try {
                    my_name = cursor.getString(cursor.getColumnIndex("program_plan_name"));
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }

                // Both a NULL column and the literal text "null" become an empty name.
                if (my_name == null) my_name = "";
                if (my_name.equals("null")) my_name = "";

                programPlans.add(new ProgramPlan(my_uid,my_name));

            } while (cursor.moveToNext());
        }

        if(!cursor.isClosed()) cursor.close();

        closeDatabase();

        return programPlans;
    }

    public List<ProgramFolder> getList_OnlyFTPProgramFolders(long plan_uid) {

        // The stored plan id is cast to INT so text values such as "3" match plan_uid 3; passing
        // -1 lists folders whose plan id is -1, which includes those reset by repairLostPlan.
        String sql = "SELECT * FROM program_folder" +
                " WHERE CAST( " +
                "program_folder_plan_id" +
                " AS INT) = " + plan_uid + " ORDER BY program_folder_name ASC";

        db = databaseFixedHelper.getReadableDatabase();

        MyLog.debug("SQL: " + sql);
        Cursor cursor = db.rawQuery(sql, null);

        if(cursor==null)
        {
            MyLog.info("cursor == null");
            closeDatabase();
            return null;
        }

        List<ProgramFolder> programFolders = new ArrayList<>();

        if (cursor.moveToFirst()) {

            do {

                long my_uid = cursor.getLong(cursor.getColumnIndex("program_folder_id"));
                String my_name = "";

                try {
                    my_name = cursor.getString(cursor.getColumnIndex("program_folder_name"));
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }

                if (my_name == null) my_name = "";
                if (my_name.equals("null")) my_name = "";

                programFolders.add(new ProgramFolder(my_uid,my_name));

            } while (cursor.moveToNext());
        }

        if(!cursor.isClosed()) cursor.close();

        closeDatabase();

        return programFolders;
    }

    public Cursor get_ProgramFTP(long folder_uid, boolean alle) {

        // Builds one of four queries from the build type and alle: all rows, all released rows,
        // one folder's rows, or one folder's released rows; folder_uid is ignored when alle is
        // true.
        String release_remove = null;

        if(Utils.isRelease()) // In der Release version nur Freigegeben
        {
            release_remove =  "program_ftp_remove_release = 0 ";
        }

        String sql = null;

        if(release_remove == null && alle)
        {
            sql = "SELECT * FROM program_ftp";
        }
        else
        {
            // Trace for a release build with alle false and folder_uid 3: SELECT * FROM
            // program_ftp WHERE program_ftp_remove_release = 0  AND  CAST( program_ftp_folder_id
            // AS INT) = 3 ORDER BY program_ftp_name ASC. In a non-release build with alle false,
            // WHERE is followed directly by the folder test.
            sql = release_remove != null ? "SELECT * FROM program_ftp WHERE " + release_remove : "SELECT * FROM program_ftp WHERE ";

            if(!alle) sql = release_remove != null ? sql + " AND " : sql;

            // When alle is true in a release build nothing is appended, so the query ends with the
            // release condition alone.
            sql += !alle ? " CAST( program_ftp_folder_id AS INT) = " + folder_uid : "";

        }

        sql += " ORDER BY program_ftp_name ASC";

        db = databaseFixedHelper.getReadableDatabase();

        MyLog.debug("SQL: " + sql);
        return db.rawQuery(sql, null);
    }

    /**
     * Looks up a plan name by program_plan_id and returns an empty string when no row matches.
     */
    public String getPlan_For_FTP_UID(long uid) {
        db = databaseFixedHelper.getReadableDatabase();
        String plan_name = "";
        String sql_list = "SELECT program_plan_name FROM program_plan WHERE " +
                "program_plan_id = " +uid;

        MyLog.debug("SQL: " + sql_list);
        Cursor cursor = db.rawQuery(sql_list, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                plan_name = cursor.getString(cursor.getColumnIndex("program_plan_name"));
            }

            cursor.close();
        }
        closeDatabase();

        return plan_name;
    }

    /**
     * Same lookup for folders by program_folder_id, again returning an empty string when no row
     * matches.
     */
    public String getFolder_For_FTP_UID(long uid) {
        db = databaseFixedHelper.getReadableDatabase();
        String folder_name = "";
        String sql_list = "SELECT program_folder_name FROM program_folder WHERE " +
                "program_folder_id = " +uid;

        MyLog.debug("SQL: " + sql_list);
        Cursor cursor = db.rawQuery(sql_list, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                folder_name = cursor.getString(cursor.getColumnIndex("program_folder_name"));
            }

            cursor.close();
        }
        closeDatabase();

        return folder_name;
    }


    // Ein Bestimmtes Programm decodieren mit XMLDaten

    public Program getUIDData_FTP_Program(long get_uid ){

        String uid = Long.valueOf(get_uid).toString();
        // An unknown id gives an empty Program; only a null cursor gives null.
        Program helper = null;


        this.db = databaseFixedHelper.getReadableDatabase();

        String sql_list = "SELECT * FROM program_ftp WHERE program_ftp_id = " + uid;

        String debug = "getUIDData_PROGRAM_FTP SQL: " +sql_list;

        MyLog.debug(debug);
        Cursor cursor = db.rawQuery(sql_list,null);

        if(cursor != null )
        {

            helper = new Program();

            if(cursor.moveToFirst()){
                //////////////////////////////////////////////
                // Generelle Daten aus der DB Übertragen    //
                //////////////////////////////////////////////
                int x_uid = cursor.getColumnIndex("program_ftp_id");
                String my_uid = cursor.getString(x_uid);
                int id = Float.valueOf(my_uid).intValue();
                helper.setId(id);

                helper.setFixedProgram(true);

                int x_my_typ = cursor.getColumnIndex("program_ftp_typ");
                String my_typ = cursor.getString(x_my_typ);
                helper.setTyp(ProgramTyp.fromId(Float.valueOf(my_typ).intValue()));

                int x_name = cursor.getColumnIndex("program_ftp_name");
                String my_name = cursor.getString(x_name);

                // Name and notice resources follow the pattern program_ftp_name_id_<id> and
                // program_ftp_notice_id_<id>, with the same rule as for extended programs: used
                // only if present and longer than one character.
                int uiid_name = Utils.getStringResourceID(context,"program_ftp_name_id_" + id);

                if(uiid_name != 0) {
                    String name = context.getString(uiid_name);
                    if(name.length() > 1) my_name = name;
                }

                helper.setName(my_name);

                int x_hinweis = cursor.getColumnIndex("program_ftp_info");
                String my_hinweis = cursor.getString(x_hinweis);

                int uiid = Utils.getStringResourceID(context,"program_ftp_notice_id_" + id);

                if(uiid != 0) {
                    String string = context.getString(uiid);
                    if(string.length() > 1) my_hinweis = string;
                }

                helper.setNotice(my_hinweis);

                String my_tags = cursor.getString(cursor.getColumnIndex("program_ftp_tags"));
                // Tags are split on commas without trimming: "a,b" gives [a, b] and "a, b" gives
                // [a, " b"]. A NULL column, an empty string or the text "null" give null instead
                // of a list.
                helper.setProgramTags((my_tags == null || my_tags.isEmpty() || my_tags.equals("null")) ? null : new ArrayList<>(Arrays.asList(my_tags.split(","))));

                int x_programdata = cursor.getColumnIndex("program_ftp_data");
                String xml_data = cursor.getString(x_programdata);
                Program program_temp = null;


                // The XML is parsed only for FTP and FTP_OWN programs, and in both cases as
                // ProgramTyp.FTP. If parsing throws, the assignment never happens, program_temp
                // stays null and the error is only logged.
                if(helper.getTyp() == ProgramTyp.FTP || helper.getTyp() == ProgramTyp.FTP_OWN ) {
                    try {
                        if ((program_temp = ProgramFTPHelper.getProgramFTPItemsFromXML(xml_data, ProgramTyp.FTP)) != null) {
                            // Items from the XML are taken only when present, so a parse result
                            // without items leaves the Program's items unset here.
                            if(program_temp.getProgramExtItems() != null) helper.setProgramExtItems(program_temp.getProgramExtItems());
                        }
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                }

                // The raw XML is kept whatever the program type and whether or not parsing worked.
                helper.setOriginalData(xml_data);

                // The XML notice is used only when the notice from the database or resource is missing
                // or the literal text "null".
                if((helper.getNotice() == null || helper.getNotice().equals("null")) && program_temp != null && program_temp.getNotice() != null) {
                    helper.setNotice(program_temp.getNotice());
                }

                // The author comes only from the parsed XML; without a parse result no author is
                // set here.
                if(program_temp != null) {
                    helper.setAuthor(program_temp.getAuthor());
                }

                // A Program without items is logged but still returned.
                if (helper.getProgramExtItems() == null) {
                    MyLog.error("Fehler beim lesen aus DB");
                }
            }

            cursor.close();
        }
        // Closes the database before returning, on both the found and not-found paths.
        closeDatabase();
        return helper;
    }





}
