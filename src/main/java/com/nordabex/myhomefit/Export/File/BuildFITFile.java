/*
 * Turns one analysed training event into a FIT activity file on a background thread and reports
 * the result on the main thread. executeBuildFitFile checks its inputs and the storage, stores the
 * per-call override settings in fields, and then runs buildFITFile on a single-thread executor.
 * buildFITFile picks a time zone from the event's GPS bounds and writes the file id, creator and
 * device messages. For each session it then writes a start event, one record message (plus an
 * optional HRV message) per data point, and lap messages. It ends with a stop event, one merged
 * session message from getSessionMesg and the activity message, then copies the finished cache
 * file out and returns its name with the activity name and description.
 */
package com.nordabex.myhomefit.Export.File;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Export.Upload.Garmin.GarminProducts;
import com.nordabex.myhomefit.Fields.AnalyseLap;
import com.nordabex.myhomefit.Fields.AnalyseSession;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.StorageNotMountedException;
import com.nordabex.myhomefit.Utility.Utils;
import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileCreatorMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.HrvMesg;
import com.garmin.fit.Intensity;
import com.garmin.fit.LapMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SportMesg;
import com.garmin.fit.SubSport;
import com.garmin.fit.TimerTrigger;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

import us.dustinj.timezonemap.TimeZoneMap;

/**
 * Each export call overwrites the override fields and flags below, and the background task reads
 * these fields directly while it builds the file.
 */
public class BuildFITFile {

    private final Context context;
    private final AnalyseData analyseData;
    /**
     * Receives onError or onFinished. Every use is null-checked, so with a null callback the
     * export still runs but reports nothing.
     */
    private final OnExportToInterface callback;

    /**
     * Becomes the sport message name and is returned in the result. It must be non-null, or the
     * export stops with onError.
     */
    private String activityName;
    /**
     * When false, the cache file gets a unique _cached name. The flag is also passed on to the
     * copy out of the cache directory.
     */
    private boolean deleteCache;

    //Programmabenutzung für den Benutzer wo es erlaubt sein muss bestimmte Parameter zu überschreiben
    private HometrainerFake override_Upload_As_FakeType = HometrainerFake.Aus;
    /**
     * Zero keeps the app's own identity in the device info message. Any other value is written as
     * the product id, together with the two fields below.
     */
    private int override_Upload_As_Device;
    /**
     * When a product override is active, 0 is replaced by 1 before writing. The software version
     * below likewise turns 0.0 into 1.0.
     */
    private long override_Upload_As_Device_Serialnumber;
    private float override_Upload_As_Device_SoftwareVersion;

    /**
     * Only stores the references. Nothing is checked or started until executeBuildFitFile is
     * called.
     */
    public BuildFITFile(Context context, AnalyseData analyseData, OnExportToInterface callback) {
        this.context = context;
        this.analyseData = analyseData;
        this.callback = callback;
    }

    /**
     * Einstiegspunkt der Klasse
     * Fehler, Abbruch oder Antwort via callback
     */
    public void executeBuildFitFile(String activityName, HometrainerFake override_Upload_As_FakeType, int override_Upload_As_Device, long override_Upload_As_Device_Serialnumber, float override_Upload_As_Device_SoftwareVersion, boolean deleteCache) {
        // The parameters are stored before validation, so even a rejected call leaves its values
        // in the fields.
        this.activityName = activityName;
        this.override_Upload_As_FakeType = override_Upload_As_FakeType;
        this.override_Upload_As_Device = override_Upload_As_Device;
        this.override_Upload_As_Device_Serialnumber = override_Upload_As_Device_Serialnumber;
        this.override_Upload_As_Device_SoftwareVersion = override_Upload_As_Device_SoftwareVersion;
        this.deleteCache = deleteCache;
        MyLog.info("");

        // Each failed check reports one message through onError and returns before any thread is
        // created.
        if (analyseData == null) {
            MyLog.error("analyseData == null");
            if (callback != null)
                callback.onError("analyseData == null");
            return;
        }
        if (activityName == null) {
            MyLog.error("activityName == null");
            if (callback != null)
                callback.onError("activityName == null");
            return;
        }

        // A missing external storage is reported with the exception's localized message, and no
        // file is built.
        try {
            Utils.isExternalStorageExistOrThrowException();
        } catch (StorageNotMountedException e) {
            MyLog.error(e.getLocalizedMessage());
            if (callback != null)
                callback.onError(e.getLocalizedMessage());
            return;
        }


        // The handler is bound to the main looper, so onError and onFinished from the worker both
        // run on the UI thread, whatever thread called this method.
        Handler handler = new Handler(Looper.getMainLooper());
        // A new single-thread executor is created per call. Calling shutdown right after execute
        // still lets the queued task finish, and the thread then ends instead of staying idle.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            BuildToFileResult result;
            try {
                result = buildFITFile();
            } catch (Exception e) {
                MyLog.error(e.getLocalizedMessage());
                handler.post(() -> {
                    if (callback != null)
                        callback.onError(e.getLocalizedMessage());
                });
                return;
            }
            //Nach Abarbeiten des Hintergundtask, wird das Ergebnis im Haupt Thread abgegeben
            handler.post(() -> {
                // a null result was already reported through onError
                if (callback != null && result != null) {
                    callback.onFinished(result);
                }
            });
        });
        executor.shutdown();


    }


    /**
     * Erstellt die .fit Datei
     */
    private BuildToFileResult buildFITFile() {
        MyLog.info("");

        //Erstelle aus den App Daten eine .fit Datei
        //Vor erstellten muss eine .fit File ID erstellt werden
        String timeZone = TimeZone.getDefault().getID();
        //FAKEN der Zeitzone
        Database_Event databaseEvent = new Database_Event(context);
        // The time zone defaults to the device zone and is replaced by the zone that TimeZoneMap
        // finds at the south-west corner of the event's coordinates.
        Cursor sportdataLatLng = databaseEvent.getFirstLatLngForEvent_UID_SportData(analyseData.event_UID);
        // A null cursor skips the lookup entirely. A cursor with no rows is just closed, and the
        // device zone stays.
        if (sportdataLatLng != null) {
            //Prüfen ob der Cursor ein Ergebnis hat
            if (sportdataLatLng.moveToFirst()) {
                // The bounds grow to cover every point, and their corners give the region that is
                // searched for a time zone.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                do {
                    //Alle Koordinaten der Trainingseinheit hohlen um später die Bounds zu bekommen
                    double lat = sportdataLatLng.getDouble(sportdataLatLng.getColumnIndex("sportdata_maps_lat"));
                    double lng = sportdataLatLng.getDouble(sportdataLatLng.getColumnIndex("sportdata_maps_lng"));
                    builder.include(new LatLng(lat, lng));
                } while (sportdataLatLng.moveToNext());
                LatLngBounds bounds = builder.build();
                double latMin = bounds.southwest.latitude;
                double lngMin = bounds.southwest.longitude;
                double latMax = bounds.northeast.latitude;
                double lngMax = bounds.northeast.longitude;
                // If any corner is exactly 0, the mapping is skipped and the device zone is kept.
                if ((latMin != 0 && lngMin != 0 && latMax != 0 && lngMax != 0)) {//Wenn es Koordinaten gibt
                    MyLog.info("Faken der Zeitzone Aktiv -> LatLng Min: " + latMin + " " + lngMin + " Max: " + latMax + " " + lngMax);
                    //Bei schrägen Koordinaten latMin <=> latMax tauschen
                    if (latMin >= latMax) {
                        MyLog.info("Switch latMin <=> latMax");
                        double temp = latMin;
                        latMin = latMax;
                        latMax = temp;
                    }
                    //TimeZoneMap findet bei Koordinaten enger wie 0.002 für Lat oder Lng keine Übereinstimmung, deshalb wird der Bereich erweitert
                    double minSpan = 0.002;
                    if (latMax - latMin < minSpan) {
                        MyLog.info("Erweitere Lat");
                        latMax += minSpan;
                    }
                    if (lngMin >= lngMax) {
                        MyLog.info("Switch lngMin <=> lngMax");
                        double tmp = lngMin;
                        lngMin = lngMax;
                        lngMax = tmp;
                    }
                    if (lngMax - lngMin < minSpan) {
                        MyLog.info("Erweitere Lng");
                        lngMax += minSpan;
                    }
                    // The widened region only limits the map data that is loaded. The lookup
                    // itself uses the unwidened south-west corner of the real bounds.
                    TimeZoneMap map = TimeZoneMap.forRegion(latMin, lngMin, latMax, lngMax);
                    try {
                        // A null result is turned into an exception by requireNonNull, and the
                        // catch keeps the device zone.
                        timeZone = Objects.requireNonNull(map.getOverlappingTimeZone(bounds.southwest.latitude, bounds.southwest.longitude)).getZoneId();
                    } catch (Exception e) {
                        //Keine Übereinstimmung der Zeitzone gefunden
                        MyLog.error(e.getMessage());
                    }
                } else {
                    MyLog.info("Faken der Zeitzone Aktiv -> Keine LatLng");
                }
            }
            sportdataLatLng.close();
        } else {
            MyLog.info("Faken der Zeitzone InAktiv");
        }
        try {
            // Used for logging only: the difference of the raw offsets in hours, with daylight
            // saving ignored. Example: a device at UTC+1 and a mapped zone of UTC−5 give (3600000
            // − (−18000000)) / 3600000 = 6.0.
            float timeZoneDiff = (TimeZone.getDefault().getRawOffset() - TimeZone.getTimeZone(timeZone).getRawOffset()) / 1000F / 60F / 60F;//In Stunden
            timeZoneDiff = Utils.floatRound(timeZoneDiff, 2);
            MyLog.info("Zeitzone: " + timeZone + " Zeitzonendiff: " + timeZoneDiff);
        } catch (Exception e) {
            MyLog.warn("Fehler bei der Zeitzone");
        }
        // The database is closed once the cursor is done and before any file is written.
        databaseEvent.closeDatabase();

        // templateZone is the device default zone. Wall-clock fields read in it are later
        // reinterpreted in currentTimeZone.
        DateTimeZone templateZone = DateTimeZone.getDefault();
        DateTimeZone utcTimeZone = DateTimeZone.forID("UTC");
        // Most timestamps below keep the device wall-clock fields but read them in the mapped
        // zone. Example: with the device at UTC+1 and the mapped zone at UTC−5, a start at 10:00
        // device time keeps 10:00, so the stored instant moves from 09:00 UTC to 15:00 UTC.
        // Without a mapping both zones are equal and nothing shifts.
        DateTimeZone currentTimeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZone));
        long event_StartDateInMillis = analyseData.getEvent_StartDateInMillis();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        DateTime dateTimeStart = new DateTime(templateZone).withMillis(event_StartDateInMillis);
        LocalDateTime localDateTimeStart = dateTimeStart.toLocalDateTime();

        // HH prints hours 0 to 23, so a start just after midnight shows 00 as the hour. The name
        // uses the device zone, not the mapped zone.
        String fileName = "fit_" + (simpleDateFormat.format(localDateTimeStart.toDate())) + ".fit";
        // When the cache is kept (uploads), the current second of the day (0 to 86399), a random
        // part and a _cached suffix are appended so that exports of the same event get separate
        // names, also the uploads that build their files at the same time.
        if (!deleteCache)
            fileName = "fit_" + (simpleDateFormat.format(localDateTimeStart.toDate())) + "_" + DateTime.now().getSecondOfDay() + "_" + java.util.UUID.randomUUID().toString().substring(0, 8) + "_cached.fit";


        //Als Cache Datei erstellen, wird spaeter dann in den Filepermission Framework verschoben
        File file = new File(context.getCacheDir(), fileName);

        // The encoder uses FIT protocol 2.0 and writes straight to the cache file. Messages appear
        // in the file in the order of the write calls below, and the file is only complete after
        // close().
        FileEncoder encode = new FileEncoder(file, Fit.ProtocolVersion.V2_0);

        FileIdMesg fileIdMesg = new FileIdMesg(); // Every FIT file MUST contain a 'File ID' message

        // time_created is the event start with the zone shift described above. The FIT DateTime
        // holds it as seconds since the FIT epoch.
        fileIdMesg.setTimeCreated(new com.garmin.fit.DateTime(
                        new DateTime(templateZone)//Erstellt aus Millis nun ein datetime
                                .withMillis(event_StartDateInMillis)
                                .withZoneRetainFields(currentTimeZone)
                                .toDate()//hier geht die zonen infomation verloren
                )//Konvertiert in Millis der HOst Zeitzone
        );


        fileIdMesg.setManufacturer(1);//Garmin
        fileIdMesg.setType(com.garmin.fit.File.ACTIVITY);
        // The same product id, the app name and the app version as serial are written again in the
        // device info message when no device override is set.
        fileIdMesg.setProduct(65534);
        fileIdMesg.setProductName(context.getString(R.string.app_name));
        fileIdMesg.setSerialNumber((long) MyHomeFIT.APP_VERSION);
        // Writing the file id first keeps it at the head of the file, ahead of every other
        // message.
        encode.write(fileIdMesg);

        FileCreatorMesg fileCreatorMesg = new FileCreatorMesg();
        fileCreatorMesg.setSoftwareVersion(320);
        encode.write(fileCreatorMesg);

        DeviceInfoMesg deviceInfoMesg = new DeviceInfoMesg();
        // The device timestamp is the shifted event start, the same value as time_created.
        deviceInfoMesg.setTimestamp(new com.garmin.fit.DateTime(
                        new DateTime(templateZone)//Erstellt aus Millis nun ein datetime
                                .withMillis(event_StartDateInMillis)
                                .withZoneRetainFields(currentTimeZone)
                                .toDate()//hier geht die zonen infomation verloren
                )//Konvertiert in Millis der HOst Zeitzone
        );

        deviceInfoMesg.setManufacturer(1);//Garmin


        // Zero selects the app's own identity. Any other value writes the override product with
        // the serial and software version passed to executeBuildFitFile.
        if (override_Upload_As_Device == 0) {//MyHomeFIT
            MyLog.info("Device=MyHomeFIT");
            deviceInfoMesg.setProduct(65534);
            deviceInfoMesg.setProductName(context.getString(R.string.app_name));
            deviceInfoMesg.setSerialNumber((long) MyHomeFIT.APP_VERSION);
            deviceInfoMesg.setSoftwareVersion((float) MyHomeFIT.APP_VERSION);
        } else {
            deviceInfoMesg.setProduct(override_Upload_As_Device);


            //Overwrite Serial Number
            if (override_Upload_As_Device_Serialnumber == 0) {//Für 0 einen Standard Wert einnehmen
                // The field itself is changed, so the log line below shows the serial and software
                // version that were actually written.
                override_Upload_As_Device_Serialnumber = 1L;
            }
            deviceInfoMesg.setSerialNumber(override_Upload_As_Device_Serialnumber);

            //Overwrite SoftwareVersion
            if (override_Upload_As_Device_SoftwareVersion == 0.0f) {//Für 0 einen Standard Wert einnehmen
                override_Upload_As_Device_SoftwareVersion = 1.0f;
            }
            deviceInfoMesg.setSoftwareVersion(override_Upload_As_Device_SoftwareVersion);
            MyLog.info("Upload as " + GarminProducts.getStringFromValue(override_Upload_As_Device) + " (" + override_Upload_As_Device + ") Serial: " + override_Upload_As_Device_Serialnumber + " Softwarversion: " + override_Upload_As_Device_SoftwareVersion);
        }

        deviceInfoMesg.setDeviceIndex((short) 0);
        deviceInfoMesg.setDeviceType((short) 4);
        encode.write(deviceInfoMesg);

        // The machine flags are checked in a fixed order, and each match overwrites the previous
        // one, so when several flags are true the crosstrainer, checked last, wins. The fake-type
        // switch runs after them and replaces the sport for every non-virtual fake type.
        final SportMesg sportMesg = new SportMesg();
        {

            {
                if (analyseData.getEvent_hometrainer().isBike_SpeedBike()) {
                    sportMesg.setSport(Sport.CYCLING);
                    sportMesg.setSubSport(SubSport.INDOOR_CYCLING);
                }
                if (analyseData.getEvent_hometrainer().isRower()) {
                    sportMesg.setSport(Sport.FITNESS_EQUIPMENT);
                    sportMesg.setSubSport(SubSport.INDOOR_ROWING);
                }
                if (analyseData.getEvent_hometrainer().isLaufband()) {
                    sportMesg.setSport(Sport.RUNNING);
                    sportMesg.setSubSport(SubSport.TREADMILL);
                }
                if (analyseData.getEvent_hometrainer().isCrosstrainer()) {
                    sportMesg.setSport(Sport.FITNESS_EQUIPMENT);
                    sportMesg.setSubSport(SubSport.ELLIPTICAL);
                }


                // The virtual types and Aus leave the machine-based sport unchanged here.
                // getSessionMesg, by contrast, maps the virtual types to VIRTUAL_ACTIVITY.
                switch (override_Upload_As_FakeType) {

                    case Indoor_Running:
                        sportMesg.setSport(Sport.RUNNING);
                        sportMesg.setSubSport(SubSport.INDOOR_RUNNING);
                        break;
                    case Outdoor_Running:
                        sportMesg.setSport(Sport.RUNNING);
                        sportMesg.setSubSport(SubSport.ALL);
                        break;
                    case Indoor_Bike:
                        sportMesg.setSport(Sport.CYCLING);
                        sportMesg.setSubSport(SubSport.INDOOR_CYCLING);
                        break;
                    case Outdoor_Bike:
                        sportMesg.setSport(Sport.CYCLING);
                        sportMesg.setSubSport(SubSport.ALL);
                        break;
                    case Indoor_Walking:
                        sportMesg.setSport(Sport.WALKING);
                        sportMesg.setSubSport(SubSport.INDOOR_WALKING);
                        break;
                    case Outdoor_Walking:
                        sportMesg.setSport(Sport.WALKING);
                        sportMesg.setSubSport(SubSport.ALL);
                        break;
                    case Indoor_Rowing:
                        sportMesg.setSport(Sport.ROWING);
                        sportMesg.setSubSport(SubSport.INDOOR_ROWING);
                        break;
                    case Outdoor_Rowing:
                        sportMesg.setSport(Sport.ROWING);
                        sportMesg.setSubSport(SubSport.ALL);
                        break;
                    case Virtual_Running:
                        break;
                    case Virtual_Bike:
                        break;
                    case Virtual_Walking:
                        break;
                    case Virtual_Rowing:
                        break;
                    default://Aus
                        break;
                }

            }

            sportMesg.setName(activityName);
        }
        {
            //SessionMessage
            for (AnalyseSession analyseSession : analyseData.getAnalyseDataBlockList()) {

                //Start Event der Session
                EventMesg eventMesg = new EventMesg();
                // The event time is the session start, with the same zone shift as the file id.
                eventMesg.setTimestamp(new com.garmin.fit.DateTime(new DateTime(templateZone).withMillis(analyseSession.getDateTimeInMillis_Start()).withZoneRetainFields(currentTimeZone).toDate()));

                // Sport, WarmUp and CoolDown start the timer, and Pause stops it. For any other
                // type the event carries only its timestamp.
                if (analyseSession.getAnalyseTyp() == SportDataTyp.Sport) {
                    eventMesg.setEvent(Event.TIMER);
                    eventMesg.setEventGroup((short) 0);
                    eventMesg.setEventType(EventType.START);
                    eventMesg.setTimerTrigger(TimerTrigger.MANUAL);
                } else if (analyseSession.getAnalyseTyp() == SportDataTyp.WarmUp) {
                    eventMesg.setEvent(Event.TIMER);
                    eventMesg.setEventGroup((short) 0);
                    eventMesg.setEventType(EventType.START);
                    eventMesg.setTimerTrigger(TimerTrigger.MANUAL);
                } else if (analyseSession.getAnalyseTyp() == SportDataTyp.CoolDown) {
                    eventMesg.setEvent(Event.TIMER);
                    eventMesg.setEventGroup((short) 0);
                    eventMesg.setEventType(EventType.START);
                    eventMesg.setTimerTrigger(TimerTrigger.MANUAL);
                } else if (analyseSession.getAnalyseTyp() == SportDataTyp.Pause) {
                    eventMesg.setEvent(Event.TIMER);
                    eventMesg.setEventGroup((short) 0);
                    eventMesg.setEventType(EventType.STOP);
                    eventMesg.setTimerTrigger(TimerTrigger.MANUAL);
                }
                encode.write(eventMesg);


                //Ab hier n x Writes Sportdata
                int lapPosition = 0;
                int hrvTimePosition = 0;
                for (SportData sportData : analyseSession.getSportData()) {
                    RecordMesg recordMesg = new RecordMesg();
                    //time
                    long all_displayedValues_StartTime = analyseData.getSportData_startTimeStamp();
                    int allTimeInSecond = sportData.getAllTimeInSecond();//Sekunden
                    long millis = all_displayedValues_StartTime + ((long) allTimeInSecond * 1000L);


                    Date date = new DateTime(templateZone).withMillis(millis).withZoneRetainFields(currentTimeZone).toDate();

                    recordMesg.setTimestamp(new com.garmin.fit.DateTime(date));


                    if (analyseData.isStroke()) {
                        float speed = 0;
                        {
                            // Example for the avg-time-500 branch: a value of 120 gives 3600 / 240
                            // = 15, then / 3.6 = 4.17 m/s, which is 500 m covered in 120 s.
                            if (analyseData.getEvent_hometrainer().hasAvgTime500()) {
                                try {
                                    speed = (3600F / (sportData.getSpeed() * 2f) / 3.6f);
                                } catch (Exception exception) {
                                }
                            } else {
                                //Umwandlung von Watt in Speed (Kubikwurzel)
                                double F = 2.8F / (int) (sportData.getWatt() * 7.25F);
                                // Example for the watt branch: 100 W gives (int) 725, F = 2.8 /
                                // 725 ≈ 0.003862, cube root ≈ 0.1569, denominator ≈ 261.5, and
                                // 3600 / 261.5 / 3.6 ≈ 3.82 m/s. At 0 W the float division by 0
                                // gives infinity, which ends as speed 0 rather than an exception.
                                try {
                                    speed = 3600F / ((float) Math.pow(F, 1F / 3F) * 500F / 60F * 100F * 2F) / 3.6F;
                                } catch (Exception exception) {
                                }
                            }
                        }
                        // The count is taken relative to the session's first record, so it starts
                        // at 0 in each session. Example: 150 strokes at the session start and 180
                        // now give 30. The result is cast to short.
                        recordMesg.setCycles((short) (sportData.getStrokes() - analyseSession.getSportData().get(0).getStrokes()));
                        recordMesg.setCadence((short) (sportData.getSpm()));
                        recordMesg.setSpeed(speed);
                    } else {

                        float speed = 0;
                        try {
                            // Dividing by 3.6 turns km/h into m/s, the unit of the FIT speed
                            // field.
                            speed = sportData.getSpeed() / 3.6f;
                        } catch (Exception exception) {
                        }
                        recordMesg.setSpeed(speed);
                        // With rpm, the cadence is the rpm, and steps add the relative cycle
                        // count. Without rpm, only the relative cycle count is written and no
                        // cadence is set.
                        if (analyseData.isRpm() && !analyseData.isSteps()) {
                            recordMesg.setCadence((short) sportData.getRpm());
                        } else if (analyseData.isRpm() && analyseData.isSteps()) {
                            recordMesg.setCadence((short) sportData.getRpm());
                            recordMesg.setCycles((short) (sportData.getStrokes() - analyseSession.getSportData().get(0).getStrokes()));
                        } else {
                            recordMesg.setCycles((short) (sportData.getStrokes() - analyseSession.getSportData().get(0).getStrokes()));
                        }
                    }
                    {
                        // A coordinate of exactly 0 on either axis is treated as missing, and the
                        // position and altitude are skipped.
                        if (sportData.getLat() != 0 && sportData.getLng() != 0) {
                            //Umrechnung von Grad in Semicircles
                            int latitude = 0;
                            {
                                double lat;
                                try {
                                    lat = sportData.getLat();
                                    // Degrees become FIT semicircles by multiplying by 2^31 / 180
                                    // ≈ 11930464.71. Example: 48.0° gives 572662306 after the int
                                    // cast.
                                    double semicircles_per_degree = Math.pow(2d, 31d) / 180d;
                                    latitude = (int) (lat * semicircles_per_degree);
                                } catch (Exception e) {
                                    MyLog.warn(e.getLocalizedMessage());
                                }
                            }

                            int longitude = 0;
                            {
                                double lng;
                                try {
                                    lng = sportData.getLng();
                                    double semicircles_per_degree = Math.pow(2d, 31d) / 180d;
                                    longitude = (int) (lng * semicircles_per_degree);
                                } catch (Exception e) {
                                    MyLog.warn(e.getLocalizedMessage());
                                }
                            }
                            // A value that truncates to 0 after conversion also skips the
                            // position. Altitude and enhanced altitude are only written together
                            // with a position.
                            if (latitude != 0.0D && longitude != 0) {
                                recordMesg.setPositionLat(latitude);
                                recordMesg.setPositionLong(longitude);
                                recordMesg.setAltitude((float) sportData.getEle());
                                recordMesg.setEnhancedAltitude((float) sportData.getEle());
                            }
                        }
                    }


                    // Calories and distance are taken relative to the session's first record, as
                    // the cycle counts are.
                    if (analyseData.isCalory())
                        recordMesg.setCalories(sportData.getCalorie() - analyseSession.getSportData().get(0).getCalorie());
                    recordMesg.setDistance((float) (sportData.getDistanceInMeter() - analyseSession.getSportData().get(0).getDistanceInMeter()));

                    // Heart rate is written for every record, whatever the sensor flags.
                    recordMesg.setHeartRate((short) sportData.getHrc());

                    if (analyseData.isWatt()) {
                        recordMesg.setPower(sportData.getWatt());
                    }

                    // Resistance is the level scaled so that the maximum level maps to 254.
                    // Example: a max level of 32 and a level of 16 give 254 / 32 × 16 = 127. A max
                    // level of 0 skips the field.
                    if (analyseData.getEvent_hometrainer().getMaxLevel() != 0)
                        recordMesg.setResistance((short) ((254.0f / analyseData.getEvent_hometrainer().getMaxLevel()) * sportData.getLevel()));

                    encode.write(recordMesg);

                    // For each record the RR list is scanned from hrvTimePosition to its end, and
                    // every entry with x in (t, t + 1], where t is the record's second, fills the
                    // next HRV time slot. Example: entries 10 and 11 at x 5.3 and 5.9 for t = 5
                    // fill slots 0 and 1, and the next scan starts at index 10. An HRV message is
                    // written after every record, even when no entry matched.
                    if (analyseData.isSensor_rr_interval()) {
                        //Write HRV messages
                        com.garmin.fit.HrvMesg hrvMesg = new com.garmin.fit.HrvMesg();
                        if (hrvTimePosition < 0)
                            hrvTimePosition = 0;
                        int tmpHrvTimePosition = hrvTimePosition;
                        int i = 0;
                        for (int a = hrvTimePosition; a < analyseData.getEntries_sensor_rr_interval().size(); a++) {
                            Entry entry = analyseData.getEntries_sensor_rr_interval().get(a);
                            if (entry.getX() > sportData.getAllTimeInSecond() && entry.getX() <= sportData.getAllTimeInSecond() + 1) {
                                hrvMesg.setTime(i, entry.getY());
                                i++;
                                tmpHrvTimePosition = a - 1;//Entry wird zweimal aufgerufen wenn diese Intervallgrenze noch aktuell wäre desswegen - 1
                            }
                        }
                        hrvTimePosition = tmpHrvTimePosition;
                        encode.write(hrvMesg);
                    }


                    //LapMessage
                    if (!analyseSession.getLapData().isEmpty() && lapPosition < analyseSession.getLapData().size()) {
                        AnalyseLap actualLap = analyseSession.getLapData().get(lapPosition);
                        if (actualLap.getPosInSportData_End() <= analyseSession.getSportData().indexOf(sportData)) {
                            lapPosition++;
                            MyLog.info("Lap " + lapPosition + "/" + analyseSession.getLapData().size());
                            LapMesg lapMesg = getLapMesg(analyseData, analyseSession, actualLap, currentTimeZone);
                            encode.write(lapMesg);
                        }
                    }
                }
                // After the last record, if laps remain, only the next pending lap is written
                // here.
                if (!analyseSession.getLapData().isEmpty() && lapPosition < analyseSession.getLapData().size()) {
                    lapPosition++;
                    MyLog.info("Lap " + lapPosition + "/" + analyseSession.getLapData().size());
                    LapMesg lapMesg = getLapMesg(analyseData, analyseSession, analyseSession.getLapData().get(lapPosition - 1), currentTimeZone);
                    encode.write(lapMesg);
                }


            }
        }


        //Session End Files
        final ArrayList<AnalyseSession> analyseSessions = analyseData.getAnalyseDataBlockList();

        //Stop Event am Ende der letzten Session
        EventMesg stopEventMesg = new EventMesg();
        // The final stop event uses the end of the last session. An empty session list throws here
        // and reaches onError through the executor's catch.
        stopEventMesg.setTimestamp(new com.garmin.fit.DateTime(new DateTime(templateZone).withMillis(analyseSessions.get(analyseSessions.size() - 1).getDateTimeInMillis_End()).withZoneRetainFields(currentTimeZone).toDate()));
        stopEventMesg.setEvent(Event.TIMER);
        stopEventMesg.setEventGroup((short) 0);
        stopEventMesg.setEventType(EventType.STOP_ALL);
        stopEventMesg.setTimerTrigger(TimerTrigger.MANUAL);
        encode.write(stopEventMesg);

        // The per-session figures are merged into one overall session that runs from the first
        // session's start to the last session's end.
        AnalyseSession analyseSessionOverall = new AnalyseSession(SportDataTyp.Sport);
        analyseSessionOverall.setDateTimeInMillis_Start(analyseSessions.get(0).getDateTimeInMillis_Start());
        analyseSessionOverall.setDateTimeInMillis_End(analyseSessions.get(analyseSessions.size() - 1).getDateTimeInMillis_End());

        int distanceInMeter = 0;
        int stroke = 0;
        int calorie = 0;
        // The minimum trackers start at 240, 999 and 90, so that any session value below them
        // replaces them.
        int minHeartrate = 240;
        int avgHeartrate = 0;
        int maxHeartrate = 0;
        int avgRpm = 0;
        int avgSpm = 0;

        int minWatt = 999;
        int avgWatt = 0;
        int maxWatt = 0;

        float minSpeed = 90;
        float avgSpeed = 0;
        float maxSpeed = 0;
        for (AnalyseSession individuellSession : analyseData.getAnalyseDataBlockList()) {
            distanceInMeter += individuellSession.getDistanceInMeter();
            stroke += individuellSession.getStroke();
            calorie += individuellSession.getCalorie();
            if (individuellSession.getMinHeartrate() < minHeartrate)
                minHeartrate = individuellSession.getMinHeartrate();
            avgHeartrate += individuellSession.getAvgHeartrate();
            if (individuellSession.getMaxHeartrate() > maxHeartrate)
                maxHeartrate = individuellSession.getMaxHeartrate();
            avgRpm += individuellSession.getAvgRpm();
            avgSpm += individuellSession.getAvgSpm();
            if (individuellSession.getMinWatt() < minWatt)
                minWatt = individuellSession.getMinWatt();
            avgWatt += individuellSession.getAvgWatt();
            if (individuellSession.getMaxWatt() > maxWatt)
                maxWatt = individuellSession.getMaxWatt();

            if (individuellSession.getMinSpeed() < minSpeed)
                minSpeed = individuellSession.getMinSpeed();
            avgSpeed += individuellSession.getAvgSpeed();
            if (individuellSession.getMaxSpeed() > maxSpeed)
                maxSpeed = individuellSession.getMaxSpeed();
        }
        // The averages are the plain mean of the session averages, not weighted by duration.
        // Example: sessions averaging 120 and 140 give 130 whatever their lengths. Integer
        // averages truncate, so 121 and 124 give 122.
        avgHeartrate = avgHeartrate / analyseData.getAnalyseDataBlockList().size();
        avgRpm = avgRpm / analyseData.getAnalyseDataBlockList().size();
        avgSpm = avgSpm / analyseData.getAnalyseDataBlockList().size();
        avgWatt = avgWatt / analyseData.getAnalyseDataBlockList().size();
        avgSpeed = avgSpeed / analyseData.getAnalyseDataBlockList().size();

        analyseSessionOverall.setDistanceInMeter(distanceInMeter);
        analyseSessionOverall.setMinWatt(Utils.floatRoundToInt(minWatt));
        analyseSessionOverall.setAvgWatt(Utils.floatRoundToInt(avgWatt));
        analyseSessionOverall.setMaxWatt(Utils.floatRoundToInt(maxWatt));

        analyseSessionOverall.setAvgRpm(Utils.floatRoundToInt(avgRpm));
        analyseSessionOverall.setAvgSpm(Utils.floatRoundToInt(avgSpm));

        analyseSessionOverall.setMinSpeed(Utils.floatRound(minSpeed, 2));
        analyseSessionOverall.setAvgSpeed(Utils.floatRound(avgSpeed, 2));
        analyseSessionOverall.setMaxSpeed(Utils.floatRound(maxSpeed, 2));

        analyseSessionOverall.setMinHeartrate(Utils.floatRoundToInt(minHeartrate));
        analyseSessionOverall.setAvgHeartrate(Utils.floatRoundToInt(avgHeartrate));
        analyseSessionOverall.setMaxHeartrate(Utils.floatRoundToInt(maxHeartrate));

        analyseSessionOverall.setCalorie(calorie);
        analyseSessionOverall.setStroke(stroke);

        // Only hula hoop events get a description: the localized revolutions label followed by the
        // total stroke count.
        String activityDescription = "";
        if (analyseData.getEvent_hometrainer().isHulaHoop()) {
            activityDescription += context.getResources().getString(R.string.universaltext_umdrehungen) + ": " + stroke;
        }

        //1x Writes Session Data
        encode.write(getSessionMesg(analyseData, analyseSessionOverall, currentTimeZone, override_Upload_As_FakeType));


        //1x Write Activity Message
        ActivityMesg activityMesg = new ActivityMesg();
        // The total timer time is the event's stored elapsed-time value, cast to float.
        activityMesg.setTotalTimerTime((float) analyseData.getEvent_elapsedTime());
        // Unlike the other timestamps, this one reads the start in UTC fields before
        // reinterpreting them in the mapped zone. Example: a start at 09:00 UTC with the mapped
        // zone at UTC−5 keeps 09:00 and stores 14:00 UTC.
        activityMesg.setTimestamp(new com.garmin.fit.DateTime(
                        new DateTime(templateZone)//Erstellt aus Millis nun ein datetime
                                .withMillis(event_StartDateInMillis)
                                .toDateTime(utcTimeZone)
                                .withZoneRetainFields(currentTimeZone)
                                .toDate()//hier geht die zonen infomation verloren
                )//Konvertiert in Millis der HOst Zeitzone
        );
        // The start's device wall time is turned back into a Date in the default zone, and only
        // its FIT seconds value is kept as the local timestamp.
        activityMesg.setLocalTimestamp(
                new com.garmin.fit.DateTime(
                        new DateTime(templateZone)//Erstellt aus Millis nun ein datetime
                                .withMillis(event_StartDateInMillis)
                                .toLocalDateTime()
                                .toDate()//hier geht die zonen infomation verloren
                ).getTimestamp()
        );
        // One session, matching the single merged session message written above.
        activityMesg.setNumSessions(1);
        activityMesg.setType(Activity.MANUAL);
        activityMesg.setEvent(Event.ACTIVITY);
        activityMesg.setEventType(EventType.STOP);


        MyLog.info("activityMesg Timestamp (UTC): " + activityMesg.getTimestamp().toString() + " (" + activityMesg.getTimestamp().getTimestamp() + ")");

        MyLog.info("activityMesg LocalTimeStamp: " + new com.garmin.fit.DateTime(activityMesg.getLocalTimestamp().longValue()).getDate().toString() + " (" + activityMesg.getLocalTimestamp() + ")");
        // Both values are FIT seconds. Their difference, divided by 3600 in long arithmetic, is
        // logged in whole hours.
        MyLog.info("activityMesg Timezone versatz: " + (activityMesg.getLocalTimestamp() - activityMesg.getTimestamp().getTimestamp()) / 60 / 60);

        encode.write(activityMesg);

        // The file is only complete after close, so the copy below must follow it.
        encode.close();


        // Copies the finished cache file out under the given MIME type, with deleteCache passed
        // on. The returned name is what the result reports.
        String filename = FilePermissionAndroid11.copyFromCacheToDirectory(context, fileName, "application/*", deleteCache);
        MyLog.info("filename: " + filename);

        // The result carries the copied file name, the activity name and the description, which is
        // empty except for hula hoop events.
        BuildToFileResult result = new BuildToFileResult();
        result.filename = filename;
        result.activityName = activityName;
        result.activityDescription = activityDescription;

        return result;
    }

    /**
     * Builds the summary message for the merged session. Its timestamps use the same shift of
     * device fields into the mapped zone, and the sport follows the machine flags with the fake
     * type applied last.
     */
    private SessionMesg getSessionMesg(AnalyseData analyseData, AnalyseSession analyseSession, DateTimeZone currentTimeZone, HometrainerFake override_Upload_As_FakeType) {

        SessionMesg sessionMesg = new SessionMesg();

        DateTimeZone templateZone = DateTimeZone.getDefault();

        sessionMesg.setTimestamp(new com.garmin.fit.DateTime(
                        new DateTime(templateZone).withMillis(analyseSession.getDateTimeInMillis_End()).withZoneRetainFields(currentTimeZone).toDate()
                )
        );

        sessionMesg.setStartTime(new com.garmin.fit.DateTime(
                        new DateTime(templateZone).withMillis(analyseSession.getDateTimeInMillis_Start()).withZoneRetainFields(currentTimeZone).toDate()
                )
        );

        // Timer time and elapsed time are both the full span in seconds, pauses included. Example:
        // a span of 30 minutes gives 1800.0 for each.
        float totalTimerTime = (analyseSession.getDateTimeInMillis_End() - analyseSession.getDateTimeInMillis_Start()) / 1000F;
        float totalElapsedTime = (analyseSession.getDateTimeInMillis_End() - analyseSession.getDateTimeInMillis_Start()) / 1000F;

        sessionMesg.setTotalDistance((float) analyseSession.getDistanceInMeter());
        sessionMesg.setTotalTimerTime(totalTimerTime);
        sessionMesg.setTotalElapsedTime(totalElapsedTime);

        // Speed uses the same three conversions as the records, here applied to the session
        // averages. A zero average watt value again yields speed 0.
        float speed = 0;
        try {
            if (analyseData.isStroke()) {
                if (analyseData.getEvent_hometrainer().hasAvgTime500()) {
                    speed = (3600F / (analyseSession.getAvgSpeed() * 2f) / 3.6f);
                } else {
                    //Umwandlung von Watt in Speed (Kubikwurzel)
                    double F = 2.8F / (int) (analyseSession.getAvgWatt() * 7.25F);
                    speed = 3600F / ((float) Math.pow(F, 1F / 3F) * 500F / 60F * 100F * 2F) / 3.6F;
                }
            } else {
                speed = analyseSession.getAvgSpeed() / 3.6f;
            }
        } catch (Exception e) {
        }

        sessionMesg.setAvgSpeed(speed);
        // For stroke machines, the stroke count fills both cycles and strokes, and cadence is
        // strokes per minute. Otherwise cadence is rpm. isSteps then sets total cycles to the same
        // stroke count.
        if (analyseData.isStroke()) {

            sessionMesg.setTotalCycles((long) analyseSession.getStroke());
            sessionMesg.setTotalStrokes((long) analyseSession.getStroke());

            sessionMesg.setAvgCadence((short) analyseSession.getAvgSpm());
        } else {
            sessionMesg.setAvgCadence((short) analyseSession.getAvgRpm());
        }
        if (analyseData.isSteps()) {
            sessionMesg.setTotalCycles((long) analyseSession.getStroke());
        }
        if (analyseData.isCalory()) {
            sessionMesg.setTotalCalories(analyseSession.getCalorie());
        }
        if (analyseData.isWatt()) {
            sessionMesg.setAvgPower(analyseSession.getAvgWatt());
        }

        // Heart rates are written unconditionally here, while getLapMesg guards them with isHrc.
        sessionMesg.setMaxHeartRate((short) analyseSession.getMaxHeartrate());
        sessionMesg.setAvgHeartRate((short) analyseSession.getAvgHeartrate());
        sessionMesg.setMinHeartRate((short) analyseSession.getMinHeartrate());

        // Only FTP programs carry the training stress score (rounded), the intensity factor (two
        // decimals) and normalized power (truncated to int).
        if (analyseData.getEvent_Program_Typ() == ProgramTyp.FTP || analyseData.getEvent_Program_Typ() == ProgramTyp.FTP_OWN) {
            sessionMesg.setTrainingStressScore((float) Math.round(analyseData.getEvent_ftp_tss()));
            sessionMesg.setIntensityFactor((float) Utils.doubleRound(analyseData.getEvent_ftp_if(), 2));
            sessionMesg.setNormalizedPower((int) analyseData.getEvent_ftp_np());
        }

        // The checks run in order, and each match overwrites the previous one, so hula hoop,
        // checked last, wins over any earlier machine flag.
        if (analyseData.getEvent_hometrainer().isBike_SpeedBike()) {
            sessionMesg.setSport(Sport.CYCLING);
            sessionMesg.setSubSport(SubSport.INDOOR_CYCLING);
        }
        if (analyseData.getEvent_hometrainer().isRower()) {
            sessionMesg.setSport(Sport.FITNESS_EQUIPMENT);
            sessionMesg.setSubSport(SubSport.INDOOR_ROWING);
        }
        if (analyseData.getEvent_hometrainer().isLaufband()) {
            sessionMesg.setSport(Sport.RUNNING);
            sessionMesg.setSubSport(SubSport.TREADMILL);
        }
        if (analyseData.getEvent_hometrainer().isCrosstrainer()) {
            sessionMesg.setSport(Sport.FITNESS_EQUIPMENT);
            sessionMesg.setSubSport(SubSport.ELLIPTICAL);
        }

        if (analyseData.getEvent_hometrainer().isHulaHoop()) {
            sessionMesg.setSport(Sport.GENERIC);
            sessionMesg.setSubSport(SubSport.GENERIC);
        }

        // The fake type replaces the machine sport. Aus has no case and leaves it as it is, while
        // the virtual types set their sport with the VIRTUAL_ACTIVITY sub-sport.
        switch (override_Upload_As_FakeType) {
            case Indoor_Running:
                sessionMesg.setSport(Sport.RUNNING);
                sessionMesg.setSubSport(SubSport.INDOOR_RUNNING);
                break;
            case Outdoor_Running:
                sessionMesg.setSport(Sport.RUNNING);
                sessionMesg.setSubSport(SubSport.ALL);
                break;
            case Indoor_Bike:
                sessionMesg.setSport(Sport.CYCLING);
                sessionMesg.setSubSport(SubSport.INDOOR_CYCLING);
                break;
            case Outdoor_Bike:
                sessionMesg.setSport(Sport.CYCLING);
                sessionMesg.setSubSport(SubSport.ALL);
                break;
            case Indoor_Walking:
                sessionMesg.setSport(Sport.WALKING);
                sessionMesg.setSubSport(SubSport.INDOOR_WALKING);
                break;
            case Outdoor_Walking:
                sessionMesg.setSport(Sport.WALKING);
                sessionMesg.setSubSport(SubSport.ALL);
                break;
            case Indoor_Rowing:
                sessionMesg.setSport(Sport.ROWING);
                sessionMesg.setSubSport(SubSport.INDOOR_ROWING);
                break;
            case Outdoor_Rowing:
                sessionMesg.setSport(Sport.ROWING);
                sessionMesg.setSubSport(SubSport.ALL);
                break;

            case Virtual_Running:
                sessionMesg.setSport(Sport.RUNNING);
                sessionMesg.setSubSport(SubSport.VIRTUAL_ACTIVITY);
                break;
            case Virtual_Bike:
                sessionMesg.setSport(Sport.CYCLING);
                sessionMesg.setSubSport(SubSport.VIRTUAL_ACTIVITY);
                break;
            case Virtual_Walking:
                sessionMesg.setSport(Sport.WALKING);
                sessionMesg.setSubSport(SubSport.VIRTUAL_ACTIVITY);
                break;
            case Virtual_Rowing:
                sessionMesg.setSport(Sport.ROWING);
                sessionMesg.setSubSport(SubSport.VIRTUAL_ACTIVITY);
                break;
        }


        sessionMesg.setEvent(Event.LAP);
        sessionMesg.setEventType(EventType.STOP);

        MyLog.info("sessionMesg Nr: " + analyseData.getAnalyseDataBlockList().indexOf(analyseSession));
        MyLog.info("sessionMesg Timestamp (UTC): " + sessionMesg.getTimestamp().toString() + " (" + sessionMesg.getTimestamp().getTimestamp() + ")");
        MyLog.info("sessionMesg startTime: " + sessionMesg.getStartTime().toString() + " (" + sessionMesg.getStartTime().getTimestamp() + ")");
        MyLog.info("sessionMesg TotalTimerTime: " + totalTimerTime);
        MyLog.info("sessionMesg ElepsedTime: " + totalElapsedTime);
        return sessionMesg;
    }

    /**
     * Builds one lap summary from an AnalyseLap. The session is used only to pick the intensity
     * from its type.
     */
    private LapMesg getLapMesg(AnalyseData analyseData, AnalyseSession analyseSession, AnalyseLap actualAnalyseLap, DateTimeZone currentTimeZone) {
        LapMesg lapMesg = new LapMesg();
        MyLog.info(actualAnalyseLap.toString());

        DateTimeZone templateZone = DateTimeZone.getDefault();

        // The lap end and start times get the same zone shift as the records.
        lapMesg.setTimestamp(new com.garmin.fit.DateTime(
                        new DateTime(templateZone).withMillis(actualAnalyseLap.getDateTimeInMillis_End()).withZoneRetainFields(currentTimeZone).toDate()
                )
        );

        lapMesg.setStartTime(new com.garmin.fit.DateTime(
                        new DateTime(templateZone).withMillis(actualAnalyseLap.getDateTimeInMillis_Start()).withZoneRetainFields(currentTimeZone).toDate()
                )
        );


        lapMesg.setTotalDistance((float) actualAnalyseLap.getDistanceInMeter());


        // Speed uses the same conversions as the session message, applied to the lap's averages.
        float speed = 0;
        try {
            if (analyseData.isStroke()) {
                if (analyseData.getEvent_hometrainer().hasAvgTime500()) {
                    speed = (3600F / (actualAnalyseLap.getAvgSpeed() * 2f) / 3.6f);
                } else {
                    //Umwandlung von Watt in Speed (Kubikwurzel)
                    double F = 2.8F / (int) (actualAnalyseLap.getAvgWatt() * 7.25F);
                    speed = 3600F / ((float) Math.pow(F, 1F / 3F) * 500F / 60F * 100F * 2F) / 3.6F;
                }
            } else {
                speed = actualAnalyseLap.getAvgSpeed() / 3.6f;
            }
        } catch (Exception e) {

        }
        lapMesg.setAvgSpeed(speed);


        // Stroke machines write cycles, strides and a strokes-per-minute cadence. Rpm machines
        // write an rpm cadence, plus cycles only when steps are present. All others write strides
        // only.
        if (analyseData.isStroke()) {
            lapMesg.setTotalCycles((long) actualAnalyseLap.getStroke());
            lapMesg.setTotalStrides((long) actualAnalyseLap.getStroke());
            lapMesg.setAvgCadence((short) actualAnalyseLap.getAvgSpm());
        } else if (analyseData.isRpm()) {
            lapMesg.setAvgCadence((short) actualAnalyseLap.getAvgRpm());
            if (analyseData.isSteps())
                lapMesg.setTotalCycles((long) actualAnalyseLap.getStroke());
        } else {
            lapMesg.setTotalStrides((long) actualAnalyseLap.getStroke());
        }


        if (analyseData.isCalory()) {
            lapMesg.setTotalCalories(actualAnalyseLap.getCalorie());
        }
        if (analyseData.isWatt()) {
            lapMesg.setAvgPower(actualAnalyseLap.getAvgWatt());
        }


        // Lap heart rates are written only when the event has heart rate data flagged.
        if (analyseData.isHrc()) {
            lapMesg.setMinHeartRate((short) actualAnalyseLap.getMinHeartrate());
            lapMesg.setAvgHeartRate((short) actualAnalyseLap.getAvgHeartrate());
            lapMesg.setMaxHeartRate((short) actualAnalyseLap.getMaxHeartrate());
        }


        // Intensity follows the session type. Pause laps are marked ACTIVE like Sport laps, and
        // any other type leaves the intensity unset.
        if (analyseSession.getAnalyseTyp() == SportDataTyp.WarmUp)
            lapMesg.setIntensity(Intensity.WARMUP);
        if (analyseSession.getAnalyseTyp() == SportDataTyp.CoolDown)
            lapMesg.setIntensity(Intensity.COOLDOWN);
        if (analyseSession.getAnalyseTyp() == SportDataTyp.Sport)
            lapMesg.setIntensity(Intensity.ACTIVE);
        if (analyseSession.getAnalyseTyp() == SportDataTyp.Pause)
            lapMesg.setIntensity(Intensity.ACTIVE);


        lapMesg.setEvent(Event.LAP);
        lapMesg.setEventType(EventType.STOP);


        MyLog.info("lapMesg Timestamp (UTC): " + lapMesg.getTimestamp().toString() + " (" + lapMesg.getTimestamp().getTimestamp() + ")");
        MyLog.info("lapMesg startTime: " + lapMesg.getStartTime().toString() + " (" + lapMesg.getStartTime().getTimestamp() + ")");
        return lapMesg;
    }
}
