/*
 * Runs the export and upload step for one recorded workout event. startExport stores all options
 * in fields and starts up to two AnalyseWorker runs: one for the upload targets, and one for the
 * file exports plus Strava. Each run reports back through an OnAnalyseCallback and ends in
 * doExport. doExport loads the event row from Database_Event and builds an app label and a
 * description text. It then hands the AnalyseData to the exporter classes of the group picked by
 * the warm-up/cool-down flag the analysis reports. The callbacks read the fields only when they
 * fire, so a second startExport call on the same instance before they arrive changes what the
 * earlier run exports.
 */
package com.nordabex.myhomefit.Export;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Analyse.AnalyseWorker;
import com.nordabex.myhomefit.Analyse.OnAnalyseCallback;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * Instance state is the argument set of the latest startExport call; the analysis callbacks read
 * it later inside doExport, so every field is assigned before any worker is started.
 */
public class Export {

    private final Context context;
    /**
     * Zero means no user id; doExport then shows a generic error toast and exports nothing.
     */
    private long userUID;
    /**
     * Row id of the workout in Database_Event; zero stops doExport with the nothing-to-export
     * message.
     */
    private long eventUID;
    private String garminUser;
    private String garminPassword;
    /**
     * Aus is the no-override value; any other value makes doExport use its label in the app name
     * and add the original device type to the description.
     */
    private HometrainerFake override_Upload_As_FakeType = HometrainerFake.Aus;
    private int override_Upload_As_Device;
    private long override_Upload_As_Device_Serialnumber;
    private float override_Upload_As_Device_SoftwareVersion;
    /**
     * garminFitExport, csvExport, tcxExport and stravaUpload are acted on only in the doExport
     * branch where the analysis reports warm-up and cool-down included; garminUpload,
     * googleFitUpload, trainingPeaksUpload and runalyzeUpload only in the other branch.
     */
    private boolean garminFitExport = false;
    private boolean garminUpload = false;
    private boolean googleFitUpload = false;
    private boolean csvExport = false;
    private boolean tcxExport = false;
    private boolean stravaUpload = false;
    private boolean trainingPeaksUpload = false;
    private boolean runalyzeUpload = false;



    /**
     * The context is kept for string resources, toasts, the event database and every exporter
     * created in doExport.
     */
    public Export(Context context){
        this.context = context;
    }

    /**
     * Returns right after starting the workers; the exports themselves happen later, when a worker
     * calls onAnalyseFinish. With no flag set, only the fields are stored and nothing runs. With
     * flags from both groups, two separate workers start and doExport runs once per finished
     * worker.
     */
    public void startExport(long userUID, String garminUser, String garminPassword,
                            HometrainerFake override_Upload_As_FakeType,
                            int override_Upload_As_Device, long override_Upload_As_Device_Serialnumber, float  override_Upload_As_Device_SoftwareVersion,
                            boolean garminFitExport, boolean garminUpload, boolean googleFitUpload,
                            boolean csvExport, boolean tcxExport, boolean stravaUpload, boolean trainingPeaksUpload,
                            boolean runalyzeUpload, long eventUID){
        MyLog.info("");

        this.userUID = userUID;
        this.eventUID = eventUID;
        this.garminUser = garminUser;
        this.garminPassword = garminPassword;
        this.override_Upload_As_FakeType = override_Upload_As_FakeType;
        this.override_Upload_As_Device = override_Upload_As_Device;
        this.override_Upload_As_Device_Serialnumber = override_Upload_As_Device_Serialnumber;
        this.override_Upload_As_Device_SoftwareVersion = override_Upload_As_Device_SoftwareVersion;
        this.garminFitExport = garminFitExport;
        this.garminUpload = garminUpload;
        this.googleFitUpload = googleFitUpload;
        this.csvExport = csvExport;
        this.tcxExport = tcxExport;
        this.stravaUpload = stravaUpload;
        this.trainingPeaksUpload = trainingPeaksUpload;
        this.runalyzeUpload = runalyzeUpload;

        //Upload anfordern -> WarmUp & CoolDown nicht enthalten
        if(garminUpload || googleFitUpload || trainingPeaksUpload || runalyzeUpload) {
            MyLog.info("garminUpload || googleFitUpload || trainingPeaksUpload || runalyzeUpload");
            AnalyseWorker analyseWorker = new AnalyseWorker();
            analyseWorker.setMainAnalysingCallback(context, new OnAnalyseCallback() {
                @Override
                public void onAnalyseWorking(boolean working) {
                    if (working) {
                        MyLog.info("Analysiere aktiv");
                    } else {
                        MyLog.info("Analysiere fertig");
                    }

                }

                @Override
                public void onAnalyseFinish(AnalyseData analyseData, boolean _includeWarmUpCoolDownInSport) {
                    MyLog.info("includeWarmUpCoolDownInSport: " + _includeWarmUpCoolDownInSport);
                    // The reported flag, not the block that started this worker, picks the target
                    // group in doExport.
                    doExport(analyseData, _includeWarmUpCoolDownInSport);
                }

                @Override
                public void onAnalyseError(String errortext) {
                    MyLog.error(errortext);
                    // On analysis failure the message is logged and shown, and doExport is not
                    // called, so no target of this group is exported.
                    Toast.makeText(context, errortext, Toast.LENGTH_LONG).show();

                }
            });
            analyseWorker.analyseWorkOut(eventUID, false,false,false);
        }

        //Export anfordern -> WarmUp & CoolDown enthalten
        if(garminFitExport || csvExport || tcxExport || stravaUpload) {
            MyLog.info("Export as garminFitExport || csvExport || tcxExport || stravaUpload");
            AnalyseWorker analyseWorker = new AnalyseWorker();
            analyseWorker.setMainAnalysingCallback(context, new OnAnalyseCallback() {
                @Override
                public void onAnalyseWorking(boolean working) {
                    if (working) {
                        MyLog.info("Analysiere Daten mit WC aktiv");
                    } else {
                        MyLog.info("Analysiere Daten mit WC fertig");
                    }

                }

                @Override
                public void onAnalyseFinish(AnalyseData analyseData, boolean _includeWarmUpCoolDownInSport) {
                    MyLog.info("includeWarmUpCoolDownInSport: "+_includeWarmUpCoolDownInSport);
                    doExport(analyseData, _includeWarmUpCoolDownInSport);
                }

                @Override
                public void onAnalyseError(String errortext) {
                    MyLog.error(errortext);
                    Toast.makeText(context, errortext, Toast.LENGTH_LONG).show();

                }
            });
            // Same event id as the upload run, but true is passed as the second argument; the
            // other two arguments are false in both calls.
            analyseWorker.analyseWorkOut(eventUID, true,false,false);
        }

    }




    /**
     * Shared by both analysis runs. Checks the ids, reads the event row, and builds the app label
     * and the description. Then it calls each enabled exporter of the selected group in a fixed
     * order, each getting the same AnalyseData instance.
     */
    private void doExport(AnalyseData analyseData, boolean _includeWarmUpCoolDownInSport) {
        MyLog.info("");

        // Both id checks come before the database is opened, so a missing user or event never
        // creates a cursor.
        if (userUID == 0) {
            //Benutzer Id konnte nicht gefunden werden. Bitte einloggen.
            displayToast(R.string.universaltext_error_ups);
            return;
        }

        if (eventUID == 0) {
            //Keine Daten f√ºr den Export.
            displayToast(R.string.export_nothing_to_export);
            return;
        }

        String app_name = context.getString(R.string.app_name);//MyHomeFIT

        String description = "";

        Database_Event database_event = new Database_Event(context);
        Cursor cursor = database_event.getUIDData_Event(eventUID);

        // No row for eventUID: the cursor and database are closed before returning, so nothing is
        // left open.
        if (!cursor.moveToFirst()){
            cursor.close();
            database_event.closeAllOpenDatabase();
            //Keine Daten gefunden.
            displayToast(R.string.export_nothing_to_export);
            return;
        }

        //EVENT_PROGRAM_NAME  				- TEXT
        String event_programName = cursor.getString(cursor.getColumnIndex("event_program_name"));
        ProgramTyp event_programTyp = ProgramTyp.fromId(cursor.getInt(cursor.getColumnIndex("event_program_typ")));

        //EVENT_MAPS_NAME
        String event_mapsName = cursor.getString(cursor.getColumnIndex("EVENT_MAPS_NAME"));
        String event_mapsNotice = cursor.getString(cursor.getColumnIndex("EVENT_MAPS_NOTICE"));
        HometrainerType hometrainerType = HometrainerType.fromId(cursor.getInt(cursor.getColumnIndex("event_hometrainer_typ")));

        //EVENT_NOTICE  					- TEXT
        String event_notice = cursor.getString(cursor.getColumnIndex("event_notice"));

        int event_feel = cursor.getInt(cursor.getColumnIndex("event_feel"));
        int event_rpe = cursor.getInt(cursor.getColumnIndex("event_rpe"));
        // Every needed column is copied into locals first, so the cursor and database are closed
        // before the string work and the exporter calls.
        cursor.close();
        database_event.closeDatabase();

        String deviceName = "";///Marke
        // deviceName is the label of the recorded trainer type; it feeds the app label when no
        // fake type is set, and the original-device line when one is.
        deviceName += context.getString(hometrainerType.textRes());


        String app_ext_name;
        boolean isFake = false;
        // Example: with app name A and fake label F, app_ext_name is "A - F"; without an override
        // it is "A - " followed by the trainer label.
        if(override_Upload_As_FakeType != HometrainerFake.Aus){
            isFake = true;
            app_ext_name = app_name + " - " + context.getString(override_Upload_As_FakeType.textRes());
        }else {
            app_ext_name = app_name + " - " + deviceName;
        }


        // Each case writes a program or route line, then adds a line naming the real trainer when
        // the upload is faked. Example for Watt with a fake type: the universaltext_prg label, ":
        // ", the universaltext_watt label, a newline, the original-device label, a space and
        // deviceName.
        switch (event_programTyp){

            case Std_Program:
            case Ext_Program:
            case Own_Ext_Program:
                description += context.getString(R.string.universaltext_prg) + ": " + event_programName;
                if (isFake) {
                    description += "\n" + context.getString(R.string.universaltext_original_geraetetyp) + " " + deviceName;
                }
                break;

            case Watt:
                description += context.getString(R.string.universaltext_prg) + ": "  + context.getString(R.string.universaltext_watt);
                if (isFake) {
                    description += "\n" + context.getString(R.string.universaltext_original_geraetetyp) + " " + deviceName;
                }
                break;

            case Speed:
                description += context.getString(R.string.universaltext_prg) + ": "  + context.getString(R.string.universaltext_geschwindigkeit);
                if (isFake) {
                    description += "\n" + context.getString(R.string.universaltext_original_geraetetyp) + " " + deviceName;
                }
                break;

            case Heartrate:
                description += context.getString(R.string.universaltext_prg) + ": "  + context.getString(R.string.universaltext_herzfrequenz);
                if (isFake) {
                    description += "\n" + context.getString(R.string.universaltext_original_geraetetyp) + " " + deviceName;
                }
                break;

            case Manuell:
                description += context.getString(R.string.universaltext_prg) + ": "  + context.getString(R.string.universaltext_manuell);
                if (isFake) {
                    description += "\n" + context.getString(R.string.universaltext_original_geraetetyp) + " " + deviceName;
                }
                break;

            // Maps is the only case that uses the route name and appends the map notice after a
            // blank line.
            case Maps:
                description += context.getString(R.string.universaltext_route) + ": "  + event_mapsName;
                if (isFake) {
                    description += "\n" + context.getString(R.string.universaltext_original_geraetetyp) + " " + deviceName;
                }
                description += "\n" + "\n" + event_mapsNotice
                ;
                break;

            case RPM:
                description += context.getString(R.string.universaltext_prg) + ": "  + context.getString(R.string.universaltext_rpm);
                if (isFake) {
                    description += "\n" + context.getString(R.string.universaltext_original_geraetetyp) + " " + deviceName;
                }
                break;

            case SPM:
                description += context.getString(R.string.universaltext_prg) + ": "  + context.getString(R.string.universaltext_spm);
                if (isFake) {
                    description += "\n" + context.getString(R.string.universaltext_original_geraetetyp) + " " + deviceName;
                }
                break;

            // Other program types get no program line, so the description starts with the newline
            // of the fake line, or stays empty when not faked.
            default:
                if (isFake) {
                    description += "\n" + context.getString(R.string.universaltext_original_geraetetyp) + " " + deviceName;
                }
                break;
        }

        // A non-empty user notice goes first, followed by a blank line; a null or empty notice
        // leaves the description as built.
        if(event_notice != null && !event_notice.isEmpty()){
            description = event_notice + "\n\n" + description;
        }


        // add WarmUp & CoolDown to Data
        if(_includeWarmUpCoolDownInSport) {

            if(garminFitExport){
                //Garmin FIT Export
                ExportFileFIT exportFileFIT = new ExportFileFIT(context, analyseData);
                // FIT, Strava, Garmin, TrainingPeaks and Runalyze get the device, serial number
                // and software version overrides; CSV and TCX get only the app label.
                exportFileFIT.executeExport(app_ext_name, override_Upload_As_FakeType
                        , override_Upload_As_Device, override_Upload_As_Device_Serialnumber, override_Upload_As_Device_SoftwareVersion);
            }

            if(csvExport){
                //CSV Export
                MyLog.info("csvExport");
                ExportFileCSV exportFileCSV = new ExportFileCSV(context, analyseData);
                exportFileCSV.executeExport(app_ext_name);
            }

            if(tcxExport){
                //TCX Export
                MyLog.info("tcxExport");
                ExportFileTCX exportFileTCX = new ExportFileTCX(context, analyseData);
                exportFileTCX.executeExport(app_ext_name);
            }

            if(stravaUpload){
                //Strava Upload
                MyLog.info("stravaUpload");
                ExportUploadStrava exportUploadStrava = new ExportUploadStrava(context, analyseData);
                exportUploadStrava.executeExport(userUID, app_ext_name, description, override_Upload_As_FakeType
                        , override_Upload_As_Device, override_Upload_As_Device_Serialnumber, override_Upload_As_Device_SoftwareVersion);
            }

        }else{

            if(garminUpload){
                //Garmin Upload
                MyLog.info("garminUpload");
                ExportUploadGarmin exportUploadGarmin = new ExportUploadGarmin(context, analyseData);
                // Garmin is the only target that also gets the feel and RPE values and the stored
                // Garmin credentials.
                exportUploadGarmin.executeExport(app_ext_name, description, event_feel, event_rpe, garminUser, garminPassword, override_Upload_As_FakeType
                        , override_Upload_As_Device, override_Upload_As_Device_Serialnumber, override_Upload_As_Device_SoftwareVersion);
            }


            if(trainingPeaksUpload){
                //TrainingPeaks
                MyLog.info("trainingPeaksUpload");
                ExportUploadTrainingPeaks exportUploadTrainingPeaks = new ExportUploadTrainingPeaks(context, analyseData);
                exportUploadTrainingPeaks.executeExport(userUID, app_ext_name, description, override_Upload_As_FakeType
                        , override_Upload_As_Device, override_Upload_As_Device_Serialnumber, override_Upload_As_Device_SoftwareVersion);
            }


            if(runalyzeUpload){
                //Runalyze Upload
                MyLog.info("runalyzeUpload");
                ExportUploadRunalyze exportUploadRunalyze = new ExportUploadRunalyze(context, analyseData);
                exportUploadRunalyze.executeExport(userUID, app_ext_name, description, override_Upload_As_FakeType
                        , override_Upload_As_Device, override_Upload_As_Device_Serialnumber, override_Upload_As_Device_SoftwareVersion);
            }


            if(googleFitUpload){
                //GoogleFit Upload
                MyLog.info("googleFitUpload");
                ExportUploadGoogleFit exportUploadGoogleFit = new ExportUploadGoogleFit(context, analyseData);
                // Google Fit gets only the description and the fake type, not the app label or the
                // device overrides.
                exportUploadGoogleFit.executeExport(description, override_Upload_As_FakeType);
            }

        }

    }

    // Toast
    private void displayToast(int resString){
        // Resolves the resource id, then shows and logs the text like any other error text.
        displayToast(context.getString(resString));
    }

    private void displayToast(String errortext){
        Toast.makeText(context, errortext, Toast.LENGTH_LONG).show();
        MyLog.error(errortext);
    }
}
