/*
 * Uploads one recorded home-trainer workout from the app's local event database to Google Fit, and
 * can also delete about a year of Fit history. insertAndVerifySession stores the event id in a
 * field and then runs a chain of steps: heart-rate samples, speed samples, power samples, a
 * session with whole-workout aggregates, and finally a session read-back that logs the result and
 * requests a Fit sync. Each step rebuilds its data from the database using that stored event id,
 * so the id must be set before any builder runs. Per-sample uploads are thinned to at most one
 * point per minute. Each outcome is reported with a toast and with a numbered Firebase Analytics
 * "GoogleFit" event.
 */
package com.nordabex.myhomefit.GoogleFit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.nordabex.myhomefit.Analyse.AnalyseSportData;
import com.nordabex.myhomefit.Database.Database_Event;
import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Holds the context and analytics handle shared by every step. It also holds the event id that the
 * chained builders read one after another, so one instance should drive only one upload at a time.
 */
public class GoogleFit {
    /**
     * Used for toasts, string resources, the local database and the Fit clients; toasts raised
     * from Fit listeners that have no executor run on the main thread.
     */
    private final Context context;
    /**
     * Receives every numbered outcome through firebase_send_upload_to_googlefit.
     */
    private final FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Written only by insertAndVerifySession and read by every builder and by readFitnessSession;
     * it stays 0 until the first upload starts.
     */
    private long event_UID;
    public static final int REQUEST_OAUTH_REQUEST_CODE = 1;
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    public static final String SERVICE_REQUEST_TYPE = "service_request_type";
    public static final int TYPE_DELETE_ALL_DATA_TO_GOOGLEFIT = 5;
    private GoogleApiClient mGoogleApiFitnessClient;
    // The read-back success listener runs here, not on the main thread, since forceSyncGoogleFit sleeps.
    private static final Executor SYNC_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * The analytics instance is obtained once here, so every later report goes through the same
     * handle.
     */
    public GoogleFit(Context context) {
        this.context = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Builds the write permissions for the Fit data types this class uploads or requests. Each of
     * the nine types is requested with ACCESS_WRITE only, so granting these options does not by
     * itself allow reading.
     */
    public static FitnessOptions fitnessOptions() {
        return FitnessOptions.builder()
                .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_HEART_POINTS, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_HEART_POINTS, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_HEART_RATE_SUMMARY, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_SPEED, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_POWER_SAMPLE, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                .build();
    }

    /**
     * Entry point of the upload. The id is stored first because each step below reads it again
     * from the field rather than taking it as a parameter. Each continueWithTask body runs once
     * the previous task completes, whether that task succeeded or failed. So a failed or skipped
     * heart-rate upload still goes on to speed, power, session and read-back.
     */
    public void insertAndVerifySession(long event_UID) {
        this.event_UID = event_UID;
        // Each continuation starts the next upload inside its own body, which nests the four
        // steps. The order of the steps comes from that nesting, not from chaining on returned
        // tasks.
        insertHeartrateData()
        .continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) throws Exception {
                insertSpeedData()
                        .continueWithTask(new Continuation<Void, Task<Void>>() {
                            @Override
                            public Task<Void> then(Task<Void> task) throws Exception {
                                insertWattData()
                                        .continueWithTask(new Continuation<Void, Task<Void>>() {
                                            @Override
                                            public Task<Void> then(Task<Void> task) throws Exception {
                                                insertSession()
                                                        .continueWithTask(new Continuation<Void, Task<SessionReadResponse>>() {
                                                            @Override
                                                            public Task<SessionReadResponse> then(Task<Void> task) throws Exception {
                                                                // This toast reflects only the session insert. The
                                                                // three sample uploads already showed their own
                                                                // toasts in their listeners, so a full run can show
                                                                // up to four upload toasts.
                                                                if(task.isSuccessful()) {
                                                                    Toast.makeText(context, context.getString(R.string.event_activity_googlefit_upload_success), Toast.LENGTH_LONG).show();
                                                                } else {
                                                                    Toast.makeText(context, context.getString(R.string.event_activity_googlefit_upload_failed), Toast.LENGTH_LONG).show();
                                                                }
                                                                // The read-back runs whatever the insert result was,
                                                                // so a failed insert is still followed by a session
                                                                // query and a sync request.
                                                                return verifySession();
                                                            }
                                                        });
                                                return null;
                                            }
                                        });
                                return null;
                            }
                        });
                return null;
            }
        });
    }

    /**
     * Builds the heart-rate set from the database and inserts it through the History client for
     * the last signed-in Google account. addOnCompleteListener returns the same insert task, so
     * the continuation in insertAndVerifySession sees the real success or failure.
     */
    private Task<Void> insertHeartrateData() {
        DataSet dataSet = insertHeartrateFitnessData();
        // A null set means the event row was not found. An already-failed task lets the chain move
        // on without calling Fit; the listener below is not attached on this path, so no toast and
        // no code 1 are produced here.
        if (dataSet == null) return Tasks.forException(new Exception("Database empty"));
        MyLog.info("Inserting the dataset in the History API.");
        return Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .insertData(dataSet)
                .addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // On failure, the exception is logged and analytics code 1 is
                                // sent; the same code is shared by all three sample uploads.
                                if (task.isSuccessful()) {
                                    Toast.makeText(context, context.getString(R.string.event_activity_googlefit_upload_success), Toast.LENGTH_LONG).show();
                                    MyLog.info("Data insert was successful!");
                                } else {
                                    MyLog.info("There was a problem inserting the dataset." + task.getException());
                                    Toast.makeText(context, context.getString(R.string.event_activity_googlefit_upload_failed), Toast.LENGTH_LONG).show();
                                    firebase_send_upload_to_googlefit(1);
                                }
                            }
                        });
    }
    /**
     * Same flow as insertHeartrateData, but for the speed set built by insertSpeedFitnessData.
     */
    private Task<Void> insertSpeedData() {
        DataSet dataSet = insertSpeedFitnessData();
        if (dataSet == null) return Tasks.forException(new Exception("Database empty"));
        MyLog.info("Inserting the dataset in the History API.");
        return Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .insertData(dataSet)
                .addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Toast.makeText(context, context.getString(R.string.event_activity_googlefit_upload_success), Toast.LENGTH_LONG).show();
                                    MyLog.info("Data insert was successful!");
                                } else {
                                    MyLog.info("There was a problem inserting the dataset." + task.getException());
                                    Toast.makeText(context, context.getString(R.string.event_activity_googlefit_upload_failed), Toast.LENGTH_LONG).show();
                                    firebase_send_upload_to_googlefit(1);
                                }
                            }
                        });
    }
    /**
     * Same flow as insertHeartrateData, but for the power set built by insertWattFitnessData.
     */
    private Task<Void> insertWattData() {
        DataSet dataSet = insertWattFitnessData();
        if (dataSet == null) return Tasks.forException(new Exception("Database empty"));
        MyLog.info("Inserting the dataset in the History API.");
        return Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .insertData(dataSet)
                .addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Toast.makeText(context, context.getString(R.string.event_activity_googlefit_upload_success), Toast.LENGTH_LONG).show();
                                    MyLog.info("Data insert was successful!");
                                } else {
                                    MyLog.info("There was a problem inserting the dataset." + task.getException());
                                    Toast.makeText(context, context.getString(R.string.event_activity_googlefit_upload_failed), Toast.LENGTH_LONG).show();
                                    firebase_send_upload_to_googlefit(1);
                                }
                            }
                        });
    }

    /**
     * Looks up the event row by event_UID, then reads that event's sport-data rows through the
     * row's own _uid. It keeps at most one row per minute and returns a raw heart-rate set whose
     * points are stamped with each kept row's time.
     */
    private DataSet insertHeartrateFitnessData() {
        MyLog.info("Creating a new session for an event_uid: " + String.valueOf(event_UID));

        long start = 0;
        long end = 0;
        // DB von Event laden
        Database_Event ds = new Database_Event(context);
        Cursor cur = ds.getUIDData_Event(event_UID);
        // No event row means there is nothing to upload. The cursor and database are closed, code
        // 2 is sent, and null tells insertHeartrateData to return a failed task.
        if (!cur.moveToFirst()) {
            MyLog.warn("Database empty");
            cur.close();
            ds.closeDatabase();
            firebase_send_upload_to_googlefit(2);
            return null;
        }

        try {
            Date thisDate = new Date();
            // If the column cannot be read, the error is logged with code 3 and start stays 0; the
            // method continues regardless.
            thisDate.setTime(cur.getLong(cur.getColumnIndex("event_startdateutc")));
            start = thisDate.getTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            firebase_send_upload_to_googlefit(3);
        }
        int duration_in_sec = cur.getInt(cur.getColumnIndex("event_duration"));
        try {
            Date thisDate = new Date();
            thisDate.setTime(cur.getLong(cur.getColumnIndex("event_startdateutc")));
            end = thisDate.getTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            firebase_send_upload_to_googlefit(4);
        }

        String name = cur.getString(cur.getColumnIndex("event_program_name"));
        HomeTrainerTyp expected_hometrainer_typ = HomeTrainerTyp.fromId(cur.getInt(cur.getColumnIndex("event_hometrainer_typ")));
        SportTargetMode sportTargetMode = SportTargetMode.fromId(cur.getInt(cur.getColumnIndex("event_target_mode")));
        int strokes = cur.getInt(cur.getColumnIndex("event_strokes"));
        int distance_in_meter = cur.getInt(cur.getColumnIndex("event_distance_in_meter"));
        int calory = cur.getInt(cur.getColumnIndex("event_calory"));
        int target_type = cur.getInt(cur.getColumnIndex("event_hometrainer_maxlevel"));
        // The sport-data query uses this stored _uid, not the event_UID field, so the sample rows
        // are tied to the row that was actually found.
        long l_event_uid = cur.getLong(cur.getColumnIndex("_uid"));

        // The stream name is the program name plus "- hr", and the source is a raw source of this
        // app's package; the speed and power streams below use the same pattern.
        DataSet dataSetHeartrate = DataSet.create(
                new DataSource.Builder()
                        .setAppPackageName(context.getPackageName())
                        .setDataType(DataType.TYPE_HEART_RATE_BPM)
                        .setStreamName(name + "- hr")
                        .setType(DataSource.TYPE_RAW)
                        .build());
        DataSet dataSetSpeed = DataSet.create(
                new DataSource.Builder()
                        .setAppPackageName(context.getPackageName())
                        .setDataType(DataType.TYPE_SPEED)
                        .setStreamName(name + "- speed")
                        .setType(DataSource.TYPE_RAW)
                        .build());
        DataSet dataSetWatt = DataSet.create(
                new DataSource.Builder()
                        .setAppPackageName(context.getPackageName())
                        .setDataType(DataType.TYPE_POWER_SAMPLE)
                        .setStreamName(name + "- watt")
                        .setType(DataSource.TYPE_RAW)
                        .build());

        // A null cursor, or one with no rows, skips the loop, and the heart-rate set is returned
        // with no points.
        Cursor cursor = ds.getAllDataForEvent_UID_SportData(l_event_uid);
        // last_time is the earliest time the next kept row may have, and 0 lets the first row
        // through. counter counts kept rows only.
        long last_time = 0;
        long counter = 0;
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    long time = 0;
                    try {
                        Date thisDate = new Date();
                        thisDate.setTime(cursor.getLong(cursor.getColumnIndex("sportdata_startdateutc")));
                        // If the timestamp cannot be read, time stays 0 and code 5 is sent. After
                        // the first kept row, last_time is above 0, so such a row is then skipped
                        // by the minute gate.
                        time = thisDate.getTime();
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                        firebase_send_upload_to_googlefit(5);
                    }
                    // 1 data pro minute
                    if(time >= last_time) {
                        last_time = time + (1000*60);
                        int hrc = cursor.getInt(cursor.getColumnIndex("sportdata_hrc"));
                        // Speed is read as an int and widened to float, so the division below is
                        // done in floating point.
                        float speed = cursor.getInt(cursor.getColumnIndex("sportdata_speed"));
                        int watt = cursor.getInt(cursor.getColumnIndex("sportdata_watt"));

                        // HR
                        DataPoint dataPointHr = dataSetHeartrate.createDataPoint().setTimestamp(time, TimeUnit.MILLISECONDS);
                        // Each kept row adds one point per stream at the same timestamp, so the
                        // three sets always hold equal counts.
                        dataPointHr.getValue(Field.FIELD_BPM).setFloat(hrc);

                        // Speed
                        DataPoint dataPointSpeed = dataSetSpeed.createDataPoint().setTimestamp(time, TimeUnit.MILLISECONDS);
                        // Stored speed is in 0.1 km/h steps, and 0.1 km/h equals 1/36 m/s. For
                        // example, 250 (25.0 km/h) becomes 250/36 ≈ 6.94 m/s.
                        dataPointSpeed.getValue(Field.FIELD_SPEED).setFloat(speed/36.0f); // 0.1 km/h to m/s

                        // Watt
                        DataPoint dataPointWatt = dataSetWatt.createDataPoint().setTimestamp(time, TimeUnit.MILLISECONDS);
                        dataPointWatt.getValue(Field.FIELD_WATTS).setFloat(watt);

                        dataSetHeartrate.add(dataPointHr);
                        dataSetSpeed.add(dataPointSpeed);
                        dataSetWatt.add(dataPointWatt);
                        counter++;
                        // The limit is 900 kept points, which is 15 hours at one per minute. Each
                        // point beyond 900 logs a warning and sends code 6 again, yet the point is
                        // still added.
                        if(counter > (60*15)) {
                            MyLog.warn("Too much");
                            firebase_send_upload_to_googlefit(6);
                        }
                    }
                } while(cursor.moveToNext());
            }
        }

        return dataSetHeartrate;
    }
    /**
     * Repeats the event lookup and the one-per-minute thinning of insertHeartrateFitnessData,
     * filling and returning only a speed set.
     */
    private DataSet insertSpeedFitnessData() {
        MyLog.info("Creating a new session for an event_uid: " + String.valueOf(event_UID));

        long start = 0;
        long end = 0;
        // DB von Event laden
        Database_Event ds = new Database_Event(context);
        Cursor cur = ds.getUIDData_Event(event_UID);
        // Missing event row: the method closes what it opened, sends code 2 and returns null, as
        // in the heart-rate builder.
        if (!cur.moveToFirst()) {
            MyLog.warn("Database empty");
            cur.close();
            ds.closeDatabase();
            firebase_send_upload_to_googlefit(2);
            return null;
        }

        try {
            Date thisDate = new Date();
            thisDate.setTime(cur.getLong(cur.getColumnIndex("event_startdateutc")));
            start = thisDate.getTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            firebase_send_upload_to_googlefit(3);
        }
        int duration_in_sec = cur.getInt(cur.getColumnIndex("event_duration"));
        try {
            Date thisDate = new Date();
            thisDate.setTime(cur.getLong(cur.getColumnIndex("event_startdateutc")));
            end = thisDate.getTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            firebase_send_upload_to_googlefit(4);
        }

        String name = cur.getString(cur.getColumnIndex("event_program_name"));
        HomeTrainerTyp expected_hometrainer_typ = HomeTrainerTyp.fromId(cur.getInt(cur.getColumnIndex("event_hometrainer_typ")));
        SportTargetMode sportTargetMode = SportTargetMode.fromId(cur.getInt(cur.getColumnIndex("event_target_mode")));
        int strokes = cur.getInt(cur.getColumnIndex("event_strokes"));
        int distance_in_meter = cur.getInt(cur.getColumnIndex("event_distance_in_meter"));
        int calory = cur.getInt(cur.getColumnIndex("event_calory"));
        int target_type = cur.getInt(cur.getColumnIndex("event_hometrainer_maxlevel"));
        long l_event_uid = cur.getLong(cur.getColumnIndex("_uid"));

        DataSet dataSetSpeed = DataSet.create(
                new DataSource.Builder()
                        .setAppPackageName(context.getPackageName())
                        .setDataType(DataType.TYPE_SPEED)
                        .setStreamName(name + "- speed")
                        .setType(DataSource.TYPE_RAW)
                        .build());

        Cursor cursor = ds.getAllDataForEvent_UID_SportData(l_event_uid);
        long last_time = 0;
        long counter = 0;
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    long time = 0;
                    try {
                        Date thisDate = new Date();
                        thisDate.setTime(cursor.getLong(cursor.getColumnIndex("sportdata_startdateutc")));
                        time = thisDate.getTime();
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                        firebase_send_upload_to_googlefit(5);
                    }
                    // 1 data pro minute
                    if(time >= last_time) {
                        last_time = time + (1000*60);
                        int hrc = cursor.getInt(cursor.getColumnIndex("sportdata_hrc"));
                        float speed = cursor.getInt(cursor.getColumnIndex("sportdata_speed"));
                        int watt = cursor.getInt(cursor.getColumnIndex("sportdata_watt"));

                        // Speed
                        DataPoint dataPointSpeed = dataSetSpeed.createDataPoint().setTimestamp(time, TimeUnit.MILLISECONDS);
                        // The same 0.1 km/h to m/s conversion as the heart-rate builder: divide by
                        // 36.
                        dataPointSpeed.getValue(Field.FIELD_SPEED).setFloat(speed/36.0f); // 0.1 km/h to m/s

                        dataSetSpeed.add(dataPointSpeed);
                        counter++;
                        if(counter > (60*15)) {
                            MyLog.warn("Too much");
                            firebase_send_upload_to_googlefit(6);
                        }
                    }
                } while(cursor.moveToNext());
            }
        }

        return dataSetSpeed;
    }
    /**
     * Repeats the same lookup and thinning, filling a TYPE_POWER_SAMPLE set. The local named
     * dataSetSpeed here holds power points.
     */
    private DataSet insertWattFitnessData() {
        MyLog.info("Creating a new session for an event_uid: " + String.valueOf(event_UID));

        long start = 0;
        long end = 0;
        // DB von Event laden
        Database_Event ds = new Database_Event(context);
        Cursor cur = ds.getUIDData_Event(event_UID);
        if (!cur.moveToFirst()) {
            MyLog.warn("Database empty");
            cur.close();
            ds.closeDatabase();
            firebase_send_upload_to_googlefit(2);
            return null;
        }

        try {
            Date thisDate = new Date();
            thisDate.setTime(cur.getLong(cur.getColumnIndex("event_startdateutc")));
            start = thisDate.getTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            firebase_send_upload_to_googlefit(3);
        }
        int duration_in_sec = cur.getInt(cur.getColumnIndex("event_duration"));
        try {
            Date thisDate = new Date();
            thisDate.setTime(cur.getLong(cur.getColumnIndex("event_startdateutc")));
            end = thisDate.getTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            firebase_send_upload_to_googlefit(4);
        }

        String name = cur.getString(cur.getColumnIndex("event_program_name"));
        HomeTrainerTyp expected_hometrainer_typ = HomeTrainerTyp.fromId(cur.getInt(cur.getColumnIndex("event_hometrainer_typ")));
        SportTargetMode sportTargetMode = SportTargetMode.fromId(cur.getInt(cur.getColumnIndex("event_target_mode")));
        int strokes = cur.getInt(cur.getColumnIndex("event_strokes"));
        int distance_in_meter = cur.getInt(cur.getColumnIndex("event_distance_in_meter"));
        int calory = cur.getInt(cur.getColumnIndex("event_calory"));
        int target_type = cur.getInt(cur.getColumnIndex("event_hometrainer_maxlevel"));
        long l_event_uid = cur.getLong(cur.getColumnIndex("_uid"));

        DataSet dataSetSpeed = DataSet.create(
                new DataSource.Builder()
                        .setAppPackageName(context.getPackageName())
                        .setDataType(DataType.TYPE_POWER_SAMPLE)
                        .setStreamName(name + "- watt")
                        .setType(DataSource.TYPE_RAW)
                        .build());

        Cursor cursor = ds.getAllDataForEvent_UID_SportData(l_event_uid);
        long last_time = 0;
        long counter = 0;
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    long time = 0;
                    try {
                        Date thisDate = new Date();
                        thisDate.setTime(cursor.getLong(cursor.getColumnIndex("sportdata_startdateutc")));
                        time = thisDate.getTime();
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                        firebase_send_upload_to_googlefit(5);
                    }
                    // 1 data pro minute
                    if(time >= last_time) {
                        last_time = time + (1000*60);
                        int hrc = cursor.getInt(cursor.getColumnIndex("sportdata_hrc"));
                        float speed = cursor.getInt(cursor.getColumnIndex("sportdata_speed"));
                        int watt = cursor.getInt(cursor.getColumnIndex("sportdata_watt"));

                        // Watt
                        DataPoint dataPointSpeed = dataSetSpeed.createDataPoint().setTimestamp(time, TimeUnit.MILLISECONDS);
                        // The stored watt value is written unchanged as a float into FIELD_WATTS.
                        dataPointSpeed.getValue(Field.FIELD_WATTS).setFloat(watt);

                        dataSetSpeed.add(dataPointSpeed);
                        counter++;
                        if(counter > (60*15)) {
                            MyLog.warn("Too much");
                            firebase_send_upload_to_googlefit(6);
                        }
                    }
                } while(cursor.moveToNext());
            }
        }

        return dataSetSpeed;
    }

    /**
     * Inserts the session request through the Sessions client for the last signed-in account. The
     * returned task is the insert task itself, so the toast in insertAndVerifySession follows its
     * result.
     */
    private Task<Void> insertSession() {
        SessionInsertRequest insertRequest = insertFitnessSession();
        // A null request comes from a missing event row or a failed workout analysis. The
        // already-failed task skips the listener below, so code 7 is not sent on this path.
        if (insertRequest == null) return Tasks.forException(new Exception("Database empty"));
        MyLog.info("Inserting the session in the History API");
        return Fitness.getSessionsClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .insertSession(insertRequest)
                .addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // A failure toasts, logs the exception and sends code 7. A success
                                // shows a short toast of its own.
                                if (task.isSuccessful()) {
                                    MyLog.info("Session insert was successful!");
                                    Toast.makeText(context, context.getString(R.string.googlefit_session_insert_successful), Toast.LENGTH_SHORT).show();
                                } else {
                                    MyLog.info("There was a problem inserting the Session." + task.getException());
                                    Toast.makeText(context, context.getString(R.string.googlefit_session_insert_error), Toast.LENGTH_SHORT).show();
                                    firebase_send_upload_to_googlefit(7);
                                }
                            }
                        });
    }
    /**
     * Builds the session request for the stored event. Each aggregate is written as a single point
     * spanning from start to end: average speed, calories, distance, average power and activity.
     * The averages come from AnalyseSportData, and the totals come from the event row.
     */
    private SessionInsertRequest insertFitnessSession() {
        MyLog.info("Creating a new session for an event_uid: " + String.valueOf(event_UID));

        long start = 0;
        long end = 0;
        // DB von Event laden
        Database_Event ds = new Database_Event(context);
        Cursor cur = ds.getUIDData_Event(event_UID);
        // Missing event row: closes the cursor and database, sends code 8 and returns null.
        if (!cur.moveToFirst()) {
            MyLog.warn("Database leer");
            cur.close();
            ds.closeDatabase();
            firebase_send_upload_to_googlefit(8);
            return null;
        }
        AnalyseSportData analyseSportData = new AnalyseSportData(context);
        // The analysis must succeed before its averages are read below. On failure, a toast is
        // shown and null is returned, with no analytics code for this case.
        if(!analyseSportData.analyseWorkOut(event_UID)) {
            Toast.makeText(context, R.string.eventactivity_toast_error_2, Toast.LENGTH_LONG).show();
            return null;
        }

        // If the start column cannot be read, start stays 0 and code 9 is sent.
        try {
            Date thisDate = new Date();
            thisDate.setTime(cur.getLong(cur.getColumnIndex("event_startdateutc")));
            start = thisDate.getTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            firebase_send_upload_to_googlefit(9);
        }
        int duration_in_sec = cur.getInt(cur.getColumnIndex("event_duration"));
        try {
            Date thisDate = new Date();
            thisDate.setTime(cur.getLong(cur.getColumnIndex("event_startdateutc")));
            end = thisDate.getTime();
            // The end is derived as start plus the stored duration. For example, a 1800 s workout
            // gives end = start + 1,800,000 ms.
            end += (long)(duration_in_sec*1000);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            firebase_send_upload_to_googlefit(10);
        }

        // The session name is the program name with a fixed "MyHomeFIT - Programm: " prefix. The
        // data source names below extend it with a suffix.
        String name = "MyHomeFIT - Programm: " + cur.getString(cur.getColumnIndex("event_program_name"));
        HomeTrainerTyp expected_hometrainer_typ = HomeTrainerTyp.fromId(cur.getInt(cur.getColumnIndex("event_hometrainer_typ")));
        SportTargetMode sportTargetMode = SportTargetMode.fromId(cur.getInt(cur.getColumnIndex("event_target_mode")));
        int strokes = cur.getInt(cur.getColumnIndex("event_strokes"));
        int distance_in_meter = cur.getInt(cur.getColumnIndex("event_distance_in_meter"));
        int avg_spm = analyseSportData.getEvent_AvgSpm();
        int avg_watt = analyseSportData.getEvent_AvgWatt();
        int calory = cur.getInt(cur.getColumnIndex("event_calory"));
        int target_type = cur.getInt(cur.getColumnIndex("event_hometrainer_maxlevel"));
        long l_event_uid = cur.getLong(cur.getColumnIndex("_uid"));

        // get HR
        int event_MinHeartrate = analyseSportData.getEvent_MinHeartrate();
        int event_AvgHeartrate = analyseSportData.getEvent_AvgHeartrate();
        int event_MaxHeartrate = analyseSportData.getEvent_MaxHeartrate();
        DataSet dataSetSpeed = DataSet.create(
                new DataSource.Builder()
                        .setAppPackageName(context.getPackageName())
                        .setDataType(DataType.TYPE_SPEED)
                        .setName(name + "- speed")
                        .setType(DataSource.TYPE_RAW)
                        .build());
        // One point covers the whole workout. The analysed average speed uses the same 0.1 km/h to
        // m/s division by 36, so an average of 180 becomes 5.0 m/s.
        DataPoint dataPointSpeed = dataSetSpeed.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        dataPointSpeed.getValue(Field.FIELD_SPEED).setFloat(analyseSportData.getEvent_AvgSpeed()/36.0f); // Set avg speed, 0.1 km/h to m/s
        dataSetSpeed.add(dataPointSpeed);

        DataSet dataSetCalory =
                DataSet.create(
                        new DataSource.Builder()
                                .setAppPackageName(context.getPackageName())
                                .setDataType(DataType.AGGREGATE_CALORIES_EXPENDED)
                                .setName(name + "- calorie")
                                .setType(DataSource.TYPE_RAW)
                                .build());
        // Total calories from the event row, widened to float and spread over the whole
        // start-to-end interval.
        DataPoint dataPointCalory = dataSetCalory.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        dataPointCalory.getValue(Field.FIELD_CALORIES).setFloat(calory);
        dataSetCalory.add(dataPointCalory);

        DataSet distanceDataSet =
                DataSet.create(
                        new DataSource.Builder()
                                .setAppPackageName(context.getPackageName())
                                .setDataType(DataType.AGGREGATE_DISTANCE_DELTA)
                                .setName(name + "- distance")
                                .setType(DataSource.TYPE_RAW)
                                .build());
        // Total distance in meters from the event row, as one delta over the whole workout.
        DataPoint distancePoint = distanceDataSet.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        distancePoint.getValue(Field.FIELD_DISTANCE).setFloat(distance_in_meter);
        distanceDataSet.add(distancePoint);

        DataSet dataSetWatt = DataSet.create(
                new DataSource.Builder()
                        .setAppPackageName(context.getPackageName())
                        .setDataType(DataType.TYPE_POWER_SAMPLE)
                        .setName(name + "- watt")
                        .setType(DataSource.TYPE_RAW)
                        .build());
        // The analysed average power fills the single power point for the session interval.
        DataPoint dataPointWatt = dataSetWatt.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        dataPointWatt.getValue(Field.FIELD_WATTS).setFloat(avg_watt); // Set avg watt
        dataSetWatt.add(dataPointWatt);

        DataSet dataSetHR =
                DataSet.create(
                        new DataSource.Builder()
                                .setAppPackageName(context.getPackageName())
                                .setDataType(DataType.AGGREGATE_HEART_RATE_SUMMARY)
                                .setStreamName(name + "- heart rate summary")
                                .setType(DataSource.TYPE_RAW)
                                .build());
        // Holds the analysed average, minimum and maximum heart rate over the session interval.
        DataPoint dataPointHR = dataSetHR.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        dataPointHR.getValue(Field.FIELD_AVERAGE).setFloat(event_AvgHeartrate);
        dataPointHR.getValue(Field.FIELD_MIN).setFloat(event_MinHeartrate);
        dataPointHR.getValue(Field.FIELD_MAX).setFloat(event_MaxHeartrate);
        dataSetHR.add(dataPointHR);

        DataSet dataSetActivity = DataSet.create(new DataSource.Builder()
                .setAppPackageName(context.getPackageName())
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setName(name + " - activity segments")
                .setType(DataSource.TYPE_RAW)
                .build());
        // Trainer types map to Fit activity names: rowing types to "rowing.machine", bike types to
        // "biking", cross-trainer types to "elliptical", and treadmill types to "treadmill". Any
        // type not listed falls to default and keeps "other".
        String activityType = "other";
        switch (expected_hometrainer_typ) {
            case RowingMachine_FitnessDaten:
            case RowingMachine_eHealth: {
                activityType = "rowing.machine";
                break;
            }
            case Bike_FitnessDaten:
            case Bike_eHealth:
            case Bike_iConsole:
            case Bike_iConsole_2:
            case SpeedBike_iConsole_2:
            case Bike_DelighTech:
                activityType = "biking";
                break;
            case CrossTrainer_FitnessDaten:
            case CrossTrainer_eHealth:
            case Crosstrainer_iConsole:
            case Crosstrainer_iConsole_2:
            case Crosstrainer_DelighTech: {
                activityType = "elliptical";
                break;
            }
            case Laufband_FitShow:
            case Laufband_eHealth: {
                activityType = "treadmill";
                break;
            }
            default: {
                break;
            }
        }
        // The activity segment spans the same interval as the session and uses the same activity
        // string that the session is given.
        DataPoint dataPointActivity = dataSetActivity.createDataPoint().setTimeInterval(start, end, TimeUnit.MILLISECONDS);
        dataPointActivity.getValue(Field.FIELD_ACTIVITY).setActivity(activityType);
        // Next, a session is built from the same name, interval and activity, with the event's
        // _uid as a decimal string for its identifier. The request then carries it with five sets:
        // speed, calories, distance, power and activity.
        dataSetActivity.add(dataPointActivity);

        // Create a session with metadata about the activity.
        Session session = new Session.Builder()
                .setName(name)
                .setDescription("")
                .setIdentifier(Long.valueOf(l_event_uid).toString())
                .setActivity(activityType)
                .setStartTime(start, TimeUnit.MILLISECONDS)
                .setEndTime(end, TimeUnit.MILLISECONDS)
                .build();
        // Build a session insert request

        SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
                .setSession(session)
                .addDataSet(dataSetSpeed)
                .addDataSet(dataSetCalory)
                .addDataSet(distanceDataSet)
                .addDataSet(dataSetWatt)
                .addDataSet(dataSetActivity)
                .build();
        // The cursor and database are closed only after every column and analysis value above has
        // been read; all of them are already copied into locals.
        cur.close();
        ds.closeDatabase();
        return insertRequest;
    }
    /** Verifies the session insertion by utilizing the Session API. */
    private Task<SessionReadResponse> verifySession() {
        // Builds the query from the stored event row. Its start and end come from separate
        // columns, not from start plus duration as in the insert.
        SessionReadRequest readRequest = readFitnessSession();
        return Fitness.getSessionsClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .readSession(readRequest)
                .addOnSuccessListener(SYNC_EXECUTOR,
                        new OnSuccessListener<SessionReadResponse>() {
                            @Override
                            public void onSuccess(SessionReadResponse sessionReadResponse) {
                                // Get a list of the sessions that match the criteria to check the result.
                                List<Session> sessions = sessionReadResponse.getSessions();
                                // The number of sessions is logged before the loop, so a read that
                                // matched nothing still shows up in the log, with zero.
                                MyLog.info("Session read was successful. Number of returned sessions is: " + sessions.size());
                                for (Session session : sessions) {
                                    // Process the session
                                    dumpSession(session);
                                    // Process the data sets for this session
                                    List<DataSet> dataSets = sessionReadResponse.getDataSet(session);
                                    for (DataSet dataSet : dataSets) {
                                        dumpDataSet(dataSet);
                                    }
                                }
                                // Code 1000 marks a completed read-back; it is sent even when no
                                // session matched.
                                firebase_send_upload_to_googlefit(1000);
                                forceSyncGoogleFit();
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                MyLog.info("Failed to read session");
                                firebase_send_upload_to_googlefit(11);
                            }
                        });
    }
    /**
     * Logs the session's name, description, start and end. The formatter is a time-only instance
     * in the default locale, so the date part of start and end is not shown.
     */
    private void dumpSession(Session session) {
        DateFormat dateFormat = DateFormat.getTimeInstance();
        MyLog.info("Data returned for Session: " + session.getName()
                + "\n\tDescription: " + session.getDescription()
                + "\n\tStart: " + dateFormat.format(session.getStartTime(TimeUnit.MILLISECONDS))
                + "\n\tEnd: " + dateFormat.format(session.getEndTime(TimeUnit.MILLISECONDS)));
    }
    /**
     * For every point, logs its type, its start and end times (time of day only), and the value of
     * each field that its data type defines.
     */
    private void dumpDataSet(DataSet dataSet) {
        MyLog.info("Data returned for Data type: " + dataSet.getDataType().getName());
        for (DataPoint dp : dataSet.getDataPoints()) {
            DateFormat dateFormat = DateFormat.getTimeInstance();
            MyLog.info("Data point:");
            MyLog.info("\tType: " + dp.getDataType().getName());
            MyLog.info("\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            MyLog.info("\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            // Fields come from the point's own data type, so the set of lines logged per point
            // differs between speed, power and other types.
            for(Field field : dp.getDataType().getFields()) {
                MyLog.info("\tField: " + field.getName() +
                        " Value: " + dp.getValue(field));
            }
        }
    }
    /** Returns a {@link SessionReadRequest} for the speed data of the current event's session. */
    private SessionReadRequest readFitnessSession() {
        // Reads the event's start, end and program name, closes the database, and builds a read
        // request for speed data within that interval and session name.
        MyLog.info("Reading History API results for session: ");

        long start = 0;
        long end = 0;
        // DB von Event laden
        Database_Event ds = new Database_Event(context);
        Cursor cur = ds.getUIDData_Event(event_UID);
        // Missing event row: closes what it opened, sends code 12 and returns null.
        if (!cur.moveToFirst()) {
            cur.close();
            ds.closeDatabase();
            firebase_send_upload_to_googlefit(12);
            return null;
        }

        try {
            Date thisDate = new Date();
            thisDate.setTime(cur.getLong(cur.getColumnIndex("event_startdateutc")));
            start = thisDate.getTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            firebase_send_upload_to_googlefit(13);
        }

        try {
            Date thisDate = new Date();
            // The end comes from event_enddateutc; if the column cannot be read, end stays 0 and
            // code 14 is sent.
            thisDate.setTime(cur.getLong(cur.getColumnIndex("event_enddateutc")));
            end = thisDate.getTime();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            firebase_send_upload_to_googlefit(14);
        }

        String name = cur.getString(cur.getColumnIndex("event_program_name"));
        // Closed before the request is built, because start, end and name are already copied into
        // locals.
        cur.close();
        ds.closeDatabase();
        SessionReadRequest readRequest =
                new SessionReadRequest.Builder()
                        .setTimeInterval(start, end, TimeUnit.MILLISECONDS)
                        // By default, only activity segments are read
                        .read(DataType.TYPE_SPEED)
                        .setSessionName(name)
                        .build();
        return readRequest;
    }
    /**
     * Waits 2000 ms and then requests an expedited, manual sync for the
     * "com.google.android.gms.fitness" authority. It is called on SYNC_EXECUTOR, so the sleep does
     * not block the main thread.
     */
    private void forceSyncGoogleFit() {
        MyLog.info("");
        long milliSeconds = 2000;
        int    nanoSeconds = 0;
        try {
            // An interrupt is logged and reported as code 15. The sync request below is still made
            // afterwards.
            Thread.sleep(   milliSeconds,   nanoSeconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
            firebase_send_upload_to_googlefit(15);
        }
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(null, "com.google.android.gms.fitness", settingsBundle);
    }
    /**
     * Deletes all data and all sessions in an interval that starts at midnight one year and one
     * day back and ends at the next midnight, so the interval covers one year plus two days.
     */
    public void fitDeleteHistoryRequest() {
        MyLog.info("");
        // For example, the start is the current date minus one year and then one more day, with
        // the time set to 00:00.
        LocalDateTime local_start = LocalDateTime.now().minusYears(1).withTime(0,0,0,0).minusDays(1);
        LocalDateTime local_end = LocalDateTime.now().withTime(0,0,0,0).plusDays(1);
        // toDateTime(DateTimeZone.UTC) treats the local wall-clock fields as UTC fields rather
        // than converting from the device zone, so both bounds fall at midnight UTC.
        MyLog.info("Delete Data from: " + local_start.toDateTime(DateTimeZone.UTC).toString()+ " to: " + local_end.toDateTime(DateTimeZone.UTC).toString());
        // deleteAllData and deleteAllSessions make the request cover every data type and every
        // session in the interval, not a chosen subset.
        DataDeleteRequest request = new DataDeleteRequest.Builder()
                .setTimeInterval(local_start.toDateTime(DateTimeZone.UTC).getMillis(), local_end.toDateTime(DateTimeZone.UTC).getMillis(), TimeUnit.MILLISECONDS)
                .deleteAllData()
                .deleteAllSessions()
                .build();
        // Invoke the History API to delete the data in the interval
        MyLog.info("Delete all Fit-Data");
        MyLog.info(request.toString());
        Task<Void> response = Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .deleteData(request)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        MyLog.info("Super");
                        // On success, the toast formats the local start (ISO local date-time text)
                        // into the resource string, and code 2000 is sent.
                        Toast.makeText(context, String.format(context.getString(R.string.googlefit_delete_data_successful), local_start.toString() ), Toast.LENGTH_LONG).show();
                        firebase_send_upload_to_googlefit(2000);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure, an error toast is shown and code 16 is sent.
                        MyLog.error("Fehler");
                        Toast.makeText(context, context.getString(R.string.googlefit_delete_data_error), Toast.LENGTH_LONG).show();
                        firebase_send_upload_to_googlefit(16);
                    }
                });
    }
    /**
     * Every outcome, success or error, goes out as the same "GoogleFit" event, carrying its number
     * in the int parameter "error". The codes used in this class are 1 to 16 for problems, 1000
     * for a completed read-back and 2000 for a completed delete.
     */
    private void firebase_send_upload_to_googlefit(int typ) {
        Bundle bundle = new Bundle();
        bundle.putInt("error", typ);
        mFirebaseAnalytics.logEvent("GoogleFit", bundle);
    }

}
