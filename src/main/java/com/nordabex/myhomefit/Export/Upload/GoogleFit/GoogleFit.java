/*
 * Uploads one analysed workout to Google Fit as a session with summary values plus per-sample
 * streams, and can also wipe about a year of Fit history. startInsert stores the workout and a
 * padded time window in fields, then insertControler walks a fixed nine-step sequence: delete an
 * earlier upload in that window, insert the session, send heart rate, heart points, speed, power,
 * cadence and positions, then finish. Each asynchronous step calls insertControler again only on
 * success, so a failure stops the chain and is reported through CallbackGoogleFit with a numeric
 * code. The generateDatasets_ methods cut samples into DataSets of at most 300 points, and the
 * matching sendUpdateDatasets_ methods send each DataSet as a History update.
 */
package com.nordabex.myhomefit.Export.Upload.GoogleFit;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Fields.AnalyseSession;
import com.nordabex.myhomefit.Fields.DeviceTyp;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Per-upload state lives in fields, so one instance serves one upload at a time. A second
 * startInsert before the first finishes overwrites analyseData, the window and the step counter
 * that the running chain reads.
 */
public class GoogleFit {

    public static final int REQUEST_OAUTH_REQUEST_CODE = 1;
    public static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Supplies the string resources, the package name stamped on every DataSource, and the last
     * signed-in Google account that every Fit client call looks up.
     */
    private final Context CONTEXT;
    /**
     * Only fitDeleteHistoryRequest reads this, to log an analytics event after a successful wipe.
     */
    private final FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Fallback session description, used by insertFitnessSession only when the program type
     * supplies no program or route name.
     */
    private String activityDescription;
    /**
     * Receiver of the outcome. It may be null, in which case onFinish and onFinishError drop the
     * result without reporting.
     */
    private CallbackGoogleFit callbackGoogleFit;
    /**
     * Index of the upload step last started. insertControler increments it before dispatching, so
     * 0 means no step has started yet and 9 means the final step.
     */
    private int countControler;
    /**
     * Workout being uploaded. Every builder and step method reads it, so startInsert must run
     * before any insert step.
     */
    private AnalyseData analyseData;
    /**
     * Selects the Fit activity type in insertFitnessSession. Aus, the initial value here, and any
     * value that switch does not list fall through to detection from the home trainer.
     */
    private HometrainerFake override_Upload_As_FakeType = HometrainerFake.Aus;
    /**
     * Padded upload window in epoch milliseconds, set by startInsert. The delete request, the
     * session, every summary point and the read request all use it, so they cover exactly the same
     * interval.
     */
    private long startTime = 0, endTime = 0;
    /**
     * Total heart points from the last points generation. It is reset at the start of
     * generateDatasets_PointsData and is only logged.
     */
    private float pointSum = 0;
    // The step continuations run here, not on the main thread, since forceSyncGoogleFit sleeps.
    private static final Executor STEP_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Builds the permission set a caller passes to Google sign-in before uploading: write access
     * to the 13 raw and aggregate data types this class writes. A type added to the upload must
     * also be added here, or the account will not have granted it.
     */
    public static FitnessOptions fitnessOptions() {
        return FitnessOptions.builder()
                .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_HEART_RATE_SUMMARY, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_SPEED, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_SPEED_SUMMARY, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_CYCLING_WHEEL_RPM, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_POWER_SAMPLE, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_POWER_SUMMARY, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_MOVE_MINUTES, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_HEART_POINTS, FitnessOptions.ACCESS_WRITE)
                .build();
    }

    /**
     * Keeps the context for resources and account lookups and binds the analytics instance to that
     * context.
     */
    public GoogleFit(Context context) {
        this.CONTEXT = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Reports a result whose message comes from a string resource id. Only verifyInsert uses it,
     * for the success message.
     */
    private void onFinish(boolean response, int message) {
        if (callbackGoogleFit != null) {
            callbackGoogleFit.onFinish(response, CONTEXT.getString(message));
        }
    }
    
    /**
     * Reports a failure by formatting the numeric code into the export failure text. Codes used
     * here: 1 for an unknown step, 10 to 14 for failed sample steps, 20 and 21 for the session
     * insert, 22 for the session read, 30 for the old-session delete, and 50 to 54 for
     * single-chunk updates.
     */
    private void onFinishError(int error) {
        if (callbackGoogleFit != null) {
            // Formatting uses the default locale, so the code appears in the device's number
            // format inside the translated failure text.
            callbackGoogleFit.onFinish(false, String.format(Locale.getDefault(), CONTEXT.getString(R.string.export_upload_googlefit_failed), error));
        }
    }

    /**
     * One-method listener for the end of an upload. It may be called on the main thread, from the
     * listeners added with addOnCompleteListener, or on STEP_EXECUTOR, from the step continuations
     * and verifyInsert. A receiver that touches views must switch to the UI thread itself.
     */
    public interface CallbackGoogleFit {
        void onFinish(boolean response, String message);
    }

    /**
     * Entry point of an upload. It stores the workout, description, activity override and
     * callback, computes the window and starts step 1. It returns as soon as the delete request is
     * issued, and the result arrives later through the callback.
     */
    public void startInsert(AnalyseData analyseData, String activityDescription, HometrainerFake override_Upload_As_FakeType, CallbackGoogleFit callbackGoogleFit) {
        MyLog.info("event_UID: " + analyseData.getEvent_UID());
        this.analyseData = analyseData;
        this.activityDescription = activityDescription;
        this.override_Upload_As_FakeType = override_Upload_As_FakeType;
        this.callbackGoogleFit = callbackGoogleFit;

        // The zoned start is taken as its absolute instant, independent of the device's time zone.
        long start_time = analyseData.getEvent_startDateWithTimeZone().getMillis();
        // Pads the window by one second on each side. With a start of 10:00:00.000 and a duration
        // of 1800 s, startTime is 09:59:59.000 and endTime is 09:59:59.000 + 2000 ms + 1 800 000
        // ms = 10:30:01.000.
        this.startTime = start_time - 1000;
        // The duration is in seconds, as the multiplication by 1000 and the minute conversion in
        // insertFitnessSession show. The 1000L keeps the product in long arithmetic, so it cannot
        // overflow int.
        this.endTime = startTime + 2000 + analyseData.getEvent_timeDuration() * 1000L;

        // These counts are only logged and do not influence the upload.
        MyLog.info("Datenbloecke: " + analyseData.getAnalyseDataBlockList().size());
        for (AnalyseSession analyseSession : analyseData.getAnalyseDataBlockList()) {
            MyLog.info("Anzahl Datensaetze: " + analyseSession.getSportData().size());
        }

        // Resetting to 0 lets the same instance run a new upload after an earlier one finished or
        // stopped partway.
        countControler = 0;
        insertControler();
    }

    /**
     * Builds the session name used by the delete request, the session insert, the read request
     * and, as a prefix, every DataSource stream name. Changing this text therefore also changes
     * the stream names of later uploads. Program types not listed fall through to the app name,
     * and a null program type throws NullPointerException at the switch.
     */
    private String getSessionEventName() {
        switch (analyseData.getEvent_Program_Typ()) {
            case Manuell:
                return CONTEXT.getString(R.string.universaltext_prg) + ": " + CONTEXT.getString(R.string.universaltext_manuell);
            case Std_Program:
            case Ext_Program:
            case Own_Ext_Program:
                return CONTEXT.getString(R.string.universaltext_prg) + ": " + analyseData.getEvent_Program_Name();
            case Heartrate:
                return CONTEXT.getString(R.string.universaltext_prg) + ": " + CONTEXT.getString(R.string.universaltext_herzfrequenz);
            case Watt:
                return CONTEXT.getString(R.string.universaltext_prg) + ": " + CONTEXT.getString(R.string.universaltext_watt);
            case Speed:
                return CONTEXT.getString(R.string.universaltext_prg) + ": " + CONTEXT.getString(R.string.universaltext_geschwindigkeit);
            case Maps:
                // Route names pass through Utils.ellipsize with a limit of 80 before they are
                // used.
                return CONTEXT.getString(R.string.universaltext_route) + ": " + Utils.ellipsize(analyseData.getEvent_Maps_Name(), 80);
            case SPM:
                return CONTEXT.getString(R.string.universaltext_prg) + ": " + CONTEXT.getString(R.string.universaltext_spm);
            case RPM:
                return CONTEXT.getString(R.string.universaltext_prg) + ": " + CONTEXT.getString(R.string.universaltext_rpm);
        }
        return CONTEXT.getString(R.string.app_name);
    }

    /**
     * Moves to the next step by incrementing countControler. Each asynchronous step calls back in
     * only after success, so the steps run strictly in the order 1 to 9. A step with nothing to
     * send calls this method directly, and the next step then starts on the same thread.
     */
    private void insertControler() {
        MyLog.info("");

        countControler++;

        switch (countControler) {
            case 1:
                deleteOldSession();
                break;
            case 2:
                insertSession();
                break;
            case 3:
                insertHeartrate();
                break;
            case 4:
                insertPoints();
                break;
            case 5:
                insertSpeed();
                break;
            case 6:
                insertWatt();
                break;
            case 7:
                insertRPM();
                break;
            case 8:
                insertPos();
                break;
            case 9:
                verifyInsert();
                break;
            // Reached only if the counter passes 9. verifyInsert does not call back in, so a
            // normal run ends at step 9.
            default:
                onFinishError(1);
                MyLog.info("Unbekannter Controlerwert");
        }
    }

    /**
     * Step 1 removes the data and the session left by an earlier upload of the same event in the
     * window, so uploading again replaces that session instead of adding a second one with the
     * same identifier. On success it pauses, requests a sync and then starts step 2.
     */
    private void deleteOldSession() {
        MyLog.info("");

        deleteOldSessionData()
                .continueWithTask(STEP_EXECUTOR, task -> {
                    if (task.isSuccessful()) {
                        MyLog.info("Deleting the Session successful");
                        // The pause inside forceSyncGoogleFit comes before insertControler, so
                        // step 2 starts at least two seconds after the delete task completed.
                        forceSyncGoogleFit();
                        insertControler();
                    } else {
                        MyLog.info("There was a problem deleting the Session." + task.getException());
                        MyLog.info("Upload to GoogleFit failed: delete Old Session Data");
                        // The chain stops here with countControler left at 1. This is the only
                        // report for the delete step, because the listener in deleteOldSessionData
                        // only logs.
                        onFinishError(30);
                    }
                    return null;
                });
    }

    /**
     * Step 2 inserts the session together with its summary data sets. On a failure, both error 21
     * from the listener in insertSessionData and error 20 from this continuation reach the
     * callback.
     */
    private void insertSession() {
        MyLog.info("");

        insertSessionData()
                .continueWithTask(STEP_EXECUTOR, task -> {
                    if (task.isSuccessful()) {
                        forceSyncGoogleFit();
                        insertControler();
                    } else {
                        MyLog.info("There was a problem inserting the dataset." + task.getException());
                        MyLog.info("Upload to GoogleFit failed: insertWattData");
                        onFinishError(20);
                    }
                    return null;
                });
    }

    /**
     * Step 9 pauses, requests a sync and reports success. It does not read the data back, because
     * verifySession is not part of the step sequence.
     */
    private void verifyInsert() {
        MyLog.info("");
        forceSyncGoogleFit();
        onFinish(true, R.string.export_upload_googlefit_ok);
    }

    /**
     * Step 3 sends heart-rate samples when the workout has them. sendUpdateDatasets_HrcData
     * returns null only when its DataSource cannot be built, and the step is then skipped exactly
     * as for a workout without heart rate.
     */
    private void insertHeartrate() {
        MyLog.info("");

        if (analyseData.isHrc()) {
            List<Task<Void>> task = sendUpdateDatasets_HrcData();
            if (task != null) {
                // Tasks.whenAll completes when every chunk's update task has finished, and it
                // fails if any of them failed, so step 4 starts only after all heart-rate chunks
                // are written. An empty list completes at once as a success.
                Tasks.whenAll(task)
                        .continueWithTask(STEP_EXECUTOR, t -> {
                            if (t.isSuccessful()) {
                                insertControler();
                            } else {
                                MyLog.info("There was a problem updating the dataset." + t.getException());
                                MyLog.info("Upload to GoogleFit failed: sendUpdateDatasets_HrcData");
                                // A failed chunk has already reported error 50 from its own
                                // listener. This adds error 10, so one failure can reach the
                                // callback twice.
                                onFinishError(10);
                            }
                            return null;
                        });
                return;
            }
        }
        MyLog.info("Keine Hrc-Daten");
        insertControler();
    }

    /**
     * Step 4 sends heart points derived from power or speed. Unlike the other sample steps it has
     * no availability check: a workout without a full minute of Sport data yields an empty list,
     * which whenAll completes as a success.
     */
    private void insertPoints() {
        MyLog.info("");

        List<Task<Void>> task = sendUpdateDatasets_PointsData();
        if (task != null) {
            Tasks.whenAll(task)
                    .continueWithTask(STEP_EXECUTOR, t -> {
                        if (t.isSuccessful()) {
                            insertControler();
                        } else {
                            MyLog.info("There was a problem updating the dataset." + t.getException());
                            MyLog.info("Upload to GoogleFit failed: sendUpdateDatasets_HrcData");
                            onFinishError(10);
                        }
                        return null;
                    });
            return;
        }
        MyLog.info("Keine Points");
        insertControler();
    }

    /**
     * Step 5 sends speed samples, only when the workout reports speed. A failure stops the chain
     * with code 11.
     */
    private void insertSpeed() {
        MyLog.info("");

        if (analyseData.isSpeed()) {
            List<Task<Void>> task = sendUpdateDatasets_SpeedData();
            if (task != null) {
                Tasks.whenAll(task)
                        .continueWithTask(STEP_EXECUTOR, t -> {
                            if (t.isSuccessful()) {
                                insertControler();
                            } else {
                                MyLog.info("There was a problem updating the dataset." + t.getException());
                                MyLog.info("Upload to GoogleFit failed: sendUpdateDatasets_SpeedData");
                                onFinishError(11);
                            }
                            return null;
                        });
                return;
            }
        }
        MyLog.info("Keine Speed-Daten");
        insertControler();
    }

    /**
     * Step 6 sends power samples when present. A failure stops the chain with code 12.
     */
    private void insertWatt() {
        MyLog.info("");

        if (analyseData.isWatt()) {
            List<Task<Void>> task = sendUpdateDatasets_WattData();
            if (task != null) {
                Tasks.whenAll(task)
                        .continueWithTask(STEP_EXECUTOR, t -> {
                            if (t.isSuccessful()) {
                                insertControler();
                            } else {
                                MyLog.info("There was a problem updating the dataset." + t.getException());
                                MyLog.info("Upload to GoogleFit failed: sendUpdateDatasets_WattData");
                                onFinishError(12);
                            }
                            return null;
                        });
                return;
            }
        }
        MyLog.info("Keine Watt-Daten");
        insertControler();
    }

    /**
     * Step 7 sends cadence samples, written as cycling wheel rpm, when present. A failure stops
     * the chain with code 13.
     */
    private void insertRPM() {
        MyLog.info("");

        if (analyseData.isRpm()) {
            List<Task<Void>> task = sendUpdateDatasets_RpmData();
            if (task != null) {
                Tasks.whenAll(task)
                        .continueWithTask(STEP_EXECUTOR, t -> {
                            if (t.isSuccessful()) {
                                insertControler();
                            } else {
                                MyLog.info("There was a problem updating the dataset." + t.getException());
                                MyLog.info("Upload to GoogleFit failed: sendUpdateDatasets_RpmData");
                                onFinishError(13);
                            }
                            return null;
                        });
                return;
            }
        }
        MyLog.info("Keine Rpm-Daten");
        insertControler();
    }

    /**
     * Step 8 runs only for a workout tied to a route (Maps id not 0) with at least two recorded
     * coordinates. The points themselves come from the sport samples' lat and lng;
     * getAnalyseLatLngs only decides whether the step runs.
     */
    private void insertPos() {
        MyLog.info("");

        if (analyseData.getEvent_Maps_ID() != 0 && analyseData.getAnalyseLatLngs().size() > 1) {
            List<Task<Void>> task = sendUpdateDatasets_PosData();
            if (task != null) {
                Tasks.whenAll(task)
                        .continueWithTask(STEP_EXECUTOR, t -> {
                            if (t.isSuccessful()) {
                                insertControler();
                            } else {
                                MyLog.info("There was a problem updating the dataset." + t.getException());
                                MyLog.info("Upload to GoogleFit failed: sendUpdateDatasets_PosData");
                                onFinishError(14);
                            }
                            return null;
                        });
                return;
            }
        }
        MyLog.info("Keine Pos-Daten");
        insertControler();
    }

    /**
     * Sends each heart-rate chunk as a separate History update whose interval runs from the
     * chunk's first to its last sample timestamp. The generator adds only non-empty chunks, so
     * get(0) and the last index are always valid here.
     */
    private List<Task<Void>> sendUpdateDatasets_HrcData() {
        ArrayList<DataSet> datasets = generateDatasets_HrcData();

        if (datasets == null)
        {
            MyLog.error("Datasets == null");
            return null;
        }

        List<Task<Void>> taskList = new ArrayList<>();
        for (DataSet dataSet : datasets) {
            long dataSetStart = dataSet.getDataPoints().get(0).getTimestamp(TimeUnit.MILLISECONDS);
            long dataSetEnd = dataSet.getDataPoints().get(dataSet.getDataPoints().size() - 1)
                    .getTimestamp(TimeUnit.MILLISECONDS);
            MyLog.info("DataSet Start: " + dataSetStart + " End: " + dataSetEnd);

            // An exception while building the request or getting the client is only logged, and
            // that chunk is left out of the returned list. This includes the NullPointerException
            // from requireNonNull when no account is signed in, so the step can still count as a
            // success without that chunk.
            try {
                DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                        .setDataSet(dataSet)
                        .setTimeInterval(dataSetStart, dataSetEnd, TimeUnit.MILLISECONDS)
                        .build();
                MyLog.info("Updateing the dataset in the History API. Send Split: " + datasets.indexOf(dataSet) + "1/" + datasets.size());

                // All chunk updates are issued at once without waiting on each other, so their
                // completion order is not fixed. The signed-in account is looked up again for each
                // chunk.
                Task<Void> update = Fitness.getHistoryClient(CONTEXT,
                        Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(CONTEXT)))
                        .updateData(updateRequest)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                MyLog.info("Data insert was successful!");
                            } else {
                                MyLog.info("There was a problem updateing the dataset." + task.getException());
                                onFinishError(50);
                            }
                        });
                // The list holds the updateData tasks themselves, each with its logging listener
                // attached, so the caller can wait on all of them.
                taskList.add(update);
            }
            catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
        return taskList;
    }

    /**
     * Same flow as sendUpdateDatasets_HrcData, except that heart points are interval points. The
     * update interval therefore runs from the first point's start time to the last point's end
     * time; three minute points starting at minTS give minTS to minTS + 180000.
     */
    private List<Task<Void>> sendUpdateDatasets_PointsData() {
        ArrayList<DataSet> datasets = generateDatasets_PointsData();

        if (datasets == null)
        {
            MyLog.error("Datasets == null");
            return null;
        }

        List<Task<Void>> taskList = new ArrayList<>();
        for (DataSet dataSet : datasets) {
            long dataSetStart = dataSet.getDataPoints().get(0).getStartTime(TimeUnit.MILLISECONDS);
            long dataSetEnd = dataSet.getDataPoints().get(dataSet.getDataPoints().size() - 1)
                    .getEndTime(TimeUnit.MILLISECONDS);
            MyLog.info("DataSet Start: " + dataSetStart + " End: " + dataSetEnd);

            try {
                DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                        .setDataSet(dataSet)
                        .setTimeInterval(dataSetStart, dataSetEnd, TimeUnit.MILLISECONDS)
                        .build();
                MyLog.info("Updateing the dataset in the History API. Send Split: " + datasets.indexOf(dataSet) + "1/" + datasets.size());

                Task<Void> update = Fitness.getHistoryClient(CONTEXT,
                        Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(CONTEXT)))
                        .updateData(updateRequest)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                MyLog.info("Data insert was successful!");
                            } else {
                                MyLog.info("There was a problem updateing the dataset." + task.getException());
                                onFinishError(50);
                            }
                        });
                taskList.add(update);
            }
            catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
        return taskList;
    }

    /**
     * Same flow as the heart-rate sender, applied to the speed chunks. A failure in a single chunk
     * reports code 51.
     */
    private List<Task<Void>> sendUpdateDatasets_SpeedData() {
        ArrayList<DataSet> datasets = generateDatasets_SpeedData();

        if (datasets == null)
        {
            MyLog.error("Datasets == null");
            return null;
        }

        List<Task<Void>> taskList = new ArrayList<>();
        for (DataSet dataSet : datasets) {
            long dataSetStart = dataSet.getDataPoints().get(0).getTimestamp(TimeUnit.MILLISECONDS);
            long dataSetEnd = dataSet.getDataPoints().get(dataSet.getDataPoints().size() - 1)
                    .getTimestamp(TimeUnit.MILLISECONDS);
            MyLog.info("DataSet Start: " + dataSetStart + " End: " + dataSetEnd);

            try {
                DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                        .setDataSet(dataSet)
                        .setTimeInterval(dataSetStart, dataSetEnd, TimeUnit.MILLISECONDS)
                        .build();
                MyLog.info("Updateing the dataset in the History API. Send Split: " + datasets.indexOf(dataSet) + "1/" + datasets.size());

                Task<Void> update = Fitness.getHistoryClient(CONTEXT,
                        Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(CONTEXT)))
                        .updateData(updateRequest)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                MyLog.info("Data insert was successful!");
                            } else {
                                MyLog.info("There was a problem updateing the dataset." + task.getException());
                                onFinishError(51);
                            }
                        });
                taskList.add(update);
            }
            catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
        return taskList;
    }

    /**
     * Same flow as the heart-rate sender, applied to the power chunks. A failure in a single chunk
     * reports code 52.
     */
    private List<Task<Void>> sendUpdateDatasets_WattData() {
        ArrayList<DataSet> datasets = generateDatasets_WattData();

        if (datasets == null)
        {
            MyLog.error("Datasets == null");
            return null;
        }

        List<Task<Void>> taskList = new ArrayList<>();
        for (DataSet dataSet : datasets) {
            long dataSetStart = dataSet.getDataPoints().get(0).getTimestamp(TimeUnit.MILLISECONDS);
            long dataSetEnd = dataSet.getDataPoints().get(dataSet.getDataPoints().size() - 1)
                    .getTimestamp(TimeUnit.MILLISECONDS);
            MyLog.info("DataSet Start: " + dataSetStart + " End: " + dataSetEnd);

            try {
                DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                        .setDataSet(dataSet)
                        .setTimeInterval(dataSetStart, dataSetEnd, TimeUnit.MILLISECONDS)
                        .build();
                MyLog.info("Updateing the dataset in the History API. Send Split: " + datasets.indexOf(dataSet) + "1/" + datasets.size());

                Task<Void> update = Fitness.getHistoryClient(CONTEXT,
                        Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(CONTEXT)))
                        .updateData(updateRequest)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                MyLog.info("Data insert was successful!");
                            } else {
                                MyLog.info("There was a problem updateing the dataset." + task.getException());
                                onFinishError(52);
                            }
                        });
                taskList.add(update);
            }
            catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
        return taskList;
    }

    /**
     * Same flow as the heart-rate sender, applied to the cadence chunks. A failure in a single
     * chunk reports code 53.
     */
    private List<Task<Void>> sendUpdateDatasets_RpmData() {
        ArrayList<DataSet> datasets = generateDatasets_RpmData();

        if (datasets == null)
        {
            MyLog.error("Datasets == null");
            return null;
        }

        List<Task<Void>> taskList = new ArrayList<>();
        for (DataSet dataSet : datasets) {
            long dataSetStart = dataSet.getDataPoints().get(0).getTimestamp(TimeUnit.MILLISECONDS);
            long dataSetEnd = dataSet.getDataPoints().get(dataSet.getDataPoints().size() - 1)
                    .getTimestamp(TimeUnit.MILLISECONDS);
            MyLog.info("DataSet Start: " + dataSetStart + " End: " + dataSetEnd);

            try {
                DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                        .setDataSet(dataSet)
                        .setTimeInterval(dataSetStart, dataSetEnd, TimeUnit.MILLISECONDS)
                        .build();
                MyLog.info("Updateing the dataset in the History API. Send Split: " + datasets.indexOf(dataSet) + "1/" + datasets.size());

                Task<Void> update = Fitness.getHistoryClient(CONTEXT,
                        Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(CONTEXT)))
                        .updateData(updateRequest)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                MyLog.info("Data insert was successful!");
                            } else {
                                MyLog.info("There was a problem updateing the dataset." + task.getException());
                                onFinishError(53);
                            }
                        });
                taskList.add(update);
            }
            catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
        return taskList;
    }

    /**
     * Same flow as the heart-rate sender, applied to the position chunks, which hold only the
     * filtered positions. A failure in a single chunk reports code 54.
     */
    private List<Task<Void>> sendUpdateDatasets_PosData() {
        ArrayList<DataSet> datasets = generateDatasets_PosData();

        if (datasets == null)
        {
            MyLog.error("Datasets == null");
            return null;
        }

        List<Task<Void>> taskList = new ArrayList<>();
        for (DataSet dataSet : datasets) {
            long dataSetStart = dataSet.getDataPoints().get(0).getTimestamp(TimeUnit.MILLISECONDS);
            long dataSetEnd = dataSet.getDataPoints().get(dataSet.getDataPoints().size() - 1)
                    .getTimestamp(TimeUnit.MILLISECONDS);
            MyLog.info("DataSet Start: " + dataSetStart + " End: " + dataSetEnd);

            try {
                DataUpdateRequest updateRequest = new DataUpdateRequest.Builder()
                        .setDataSet(dataSet)
                        .setTimeInterval(dataSetStart, dataSetEnd, TimeUnit.MILLISECONDS)
                        .build();
                MyLog.info("Updateing the dataset in the History API. Send Split: " + datasets.indexOf(dataSet) + "1/" + datasets.size());

                Task<Void> update = Fitness.getHistoryClient(CONTEXT,
                        Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(CONTEXT)))
                        .updateData(updateRequest)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                MyLog.info("Data insert was successful!");
                            } else {
                                MyLog.info("There was a problem updateing the dataset." + task.getException());
                                onFinishError(54);
                            }
                        });
                taskList.add(update);
            }
            catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
        return taskList;
    }

    /**
     * Builds and sends the step-1 delete over the padded window. The returned task carries a
     * listener that only logs, so reporting is left to deleteOldSession.
     */
    private Task<Void> deleteOldSessionData() {
        Session.Builder sessionBuilder = new Session.Builder();
        sessionBuilder.setName(getSessionEventName());
        // insertFitnessSession and readFitnessSession use the same expression, so all three
        // requests carry the same session identifier for one event.
        sessionBuilder.setIdentifier(Long.valueOf(analyseData.getEvent_UID()).toString());
        sessionBuilder.setStartTime(startTime, TimeUnit.MILLISECONDS);
        sessionBuilder.setEndTime(endTime, TimeUnit.MILLISECONDS);

        // deleteAllData covers every data type in the interval instead of a list of types, so it
        // also reaches streams this particular upload will not send again.
        DataDeleteRequest deleteRequest = new DataDeleteRequest.Builder()
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                .deleteAllData()
                .addSession(sessionBuilder.build())
                .build();
        MyLog.info("deleteOld the session in the History API: " + deleteRequest);

        // A signed-in account is a precondition. Without one, requireNonNull throws
        // NullPointerException, which is not caught on this path and propagates out of startInsert
        // to its caller before any callback is made.
        return Fitness.getHistoryClient(CONTEXT, Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(CONTEXT)))
                .deleteData(deleteRequest)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        MyLog.info("Data delete was successful!");
                    } else {
                        MyLog.info("There was a problem updateing the dataset." + task.getException());
                    }
                });
    }

    /**
     * Sends the request built by insertFitnessSession through the Sessions client, so the session
     * and all its summary sets travel in one request. Its listener logs success and reports error
     * 21 on failure.
     */
    private Task<Void> insertSessionData() {
        SessionInsertRequest request = insertFitnessSession();
        MyLog.info("Inserting the session in the History API");

        return Fitness.getSessionsClient(CONTEXT, Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(CONTEXT)))
                .insertSession(request)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        MyLog.info("Session insert was successful!");
                    } else {
                        MyLog.info("There was a problem inserting the Session." + task.getException());
                        onFinishError(21);
                    }
                });
    }

    /**
     * Turns every sample of every block into one heart-rate point at the sample's system time,
     * split into datasets of at most 300 points. A chunk never spans two blocks, because the
     * remainder of each block is flushed when the block ends. For example, blocks of 650 and 100
     * samples give datasets of 300, 300, 50 and 100 points.
     */
    private ArrayList<DataSet> generateDatasets_HrcData() {
        MyLog.info("Data for event_uid: " + analyseData.getEvent_UID());
        DataSource hrSource = null;

        try {
            // If the DataSource cannot be built, the method returns null, and the caller treats
            // that as nothing to send.
            hrSource = new DataSource.Builder()
                    .setAppPackageName(CONTEXT.getPackageName())
                    .setDataType(DataType.TYPE_HEART_RATE_BPM)
                    .setStreamName(getSessionEventName() + "- hr")
                    .setType(DataSource.TYPE_RAW)
                    .build();

        } catch (Exception e) {
            MyLog.error(e.getMessage());
            return null;
        }

        ArrayList<DataSet> datasets = new ArrayList<>();
        ArrayList<DataPoint> dataPoints = new ArrayList<>();
        // dataPointsCount always equals dataPoints.size(), because both are reset together after
        // every flush.
        int dataPointsCount = 0;

        for (AnalyseSession analyzeSession : analyseData.getAnalyseDataBlockList()) {
            for (SportData data : analyzeSession.getSportData()) {
                long ts;
                try {
                    // The Date round trip yields the same millisecond value that getSystemTime
                    // returns. The timestamp becomes 0 only if getSystemTime itself throws.
                    Date d = new Date();
                    d.setTime(data.getSystemTime());
                    ts = d.getTime();
                } catch (Exception e) {
                    ts = 0;
                    MyLog.error(e.getMessage());
                }

                DataPoint dataPoint = null;
                try {
                    // A sample whose point cannot be built is logged and skipped, and it does not
                    // count toward the 300.
                    dataPoint = DataPoint.builder(hrSource)
                            .setField(Field.FIELD_BPM, (float) data.getHrc())
                            .setTimestamp(ts, TimeUnit.MILLISECONDS)
                            .build();
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                    continue;
                }
                dataPoints.add(dataPoint);
                dataPointsCount++;

                // 300 is the chunk size for every stream in this class, and each chunk becomes its
                // own update request.
                if (dataPointsCount >= 300) {
                    MyLog.warn("Split DataPoints");
                    try {
                        datasets.add(DataSet.builder(hrSource).addAll(dataPoints).build());
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                    // The list and counter are reused for the next chunk once the current chunk's
                    // DataSet has been built.
                    dataPoints.clear();
                    dataPointsCount = 0;
                }
            }
            if (!dataPoints.isEmpty()) {
                MyLog.warn("Add Last DataPoints");
                try {
                    datasets.add(DataSet.builder(hrSource).addAll(dataPoints).build());
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
                dataPoints.clear();
                dataPointsCount = 0;
            }
        }
        return datasets;
    }

    /**
     * Converts Sport blocks into one heart-points value per minute and ignores other block types.
     * Each value comes from the minute's average power, or from its average speed when the trainer
     * has no power. A window is 60 samples long, because the threshold counts samples, and windows
     * are stamped from the wall-clock minute after the block's first sample. minTS and the
     * counters restart for every block.
     */
    private ArrayList<DataSet> generateDatasets_PointsData() {
        MyLog.info("Data for event_uid: " + analyseData.getEvent_UID());
        DataSource pointSource = null;

        try {
            pointSource = new DataSource.Builder()
                    .setAppPackageName(CONTEXT.getPackageName())
                    .setDataType(DataType.TYPE_HEART_POINTS)
                    .setStreamName(getSessionEventName() + "- point")
                    .setType(DataSource.TYPE_DERIVED)
                    .build();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            return null;
        }

        ArrayList<DataSet> datasets = new ArrayList<>();
        ArrayList<DataPoint> dataPoints = new ArrayList<>();
        int dataPointsCount = 0;
        // Reset here so the logged total covers only this call.
        pointSum = 0;

        for (AnalyseSession analyzeSession1 : analyseData.getAnalyseDataBlockList()) {
            if (analyzeSession1.getAnalyseTyp() == SportDataTyp.Sport) {
                float pointsPerMinute = 0;
                int countSec = 0;
                int countSamples = 0;

                long minTS;
                try {
                    // An empty block throws here and leaves minTS at 0, but it has no samples, so
                    // it produces no window.
                    DateTime firstTS = new DateTime(analyzeSession1.getSportData().get(0).getSystemTime());
                    // Offsets the counter by the first sample's second. If that sample falls at
                    // second 25, countSec starts at -25, the first window closes after 85 samples,
                    // and its point covers minTS (second 0 of the next minute) to minTS + 60000.
                    countSec -= firstTS.getSecondOfMinute();
                    minTS = firstTS.withMillisOfSecond(0).withSecondOfMinute(0).plusMinutes(1).getMillis();
                } catch (Exception e) {
                    minTS = 0;
                    MyLog.error(e.getMessage());
                }

                float sumWatt = 0;
                float sumSpeed = 0;
                for (SportData data : analyzeSession1.getSportData()) {
                    countSec++;
                    countSamples++;
                    sumWatt += data.getWatt();
                    sumSpeed += data.getSpeed();
                    if (countSec >= 60) {
                        // Power takes priority. When the trainer reports power, speed is not
                        // consulted even if the power sum is 0, and such a minute scores nothing.
                        if (analyseData.getEvent_hometrainer().hasWatt()) {
                            if (sumWatt > 0) {
                                // For example, 60 samples summing 6000 W average 100 W. That
                                // scores 2 on a bike or cross trainer (90 or more) and 1 on a
                                // rower (60 to under 125). Trainer kinds not checked here score 0.
                                float watt = sumWatt / countSamples;

                                if (analyseData.getEvent_hometrainer().isBike_SpeedBike() || analyseData.getEvent_hometrainer().isCrosstrainer()) {
                                    if (watt >= 30 && watt < 90) pointsPerMinute += 1;
                                    else if (watt >= 90) pointsPerMinute += 2;
                                } else if (analyseData.getEvent_hometrainer().isRower()) {
                                    if (watt >= 60 && watt < 125) pointsPerMinute += 1;
                                    else if (watt >= 125) pointsPerMinute += 2;
                                }
                                sumWatt = 0;
                            }
                        } else if (analyseData.getEvent_hometrainer().hasSpeed()) {
                            float speed = sumSpeed / countSamples;

                            if (analyseData.getEvent_hometrainer().isBike_SpeedBike() || analyseData.getEvent_hometrainer().isCrosstrainer()) {
                                if (speed >= 15 && speed <= 30) pointsPerMinute += 1;
                                else if (speed > 30) pointsPerMinute += 2;
                            } else if (analyseData.getEvent_hometrainer().isLaufband()) {
                                if (speed >= 4 && speed <  6.4f) pointsPerMinute += 1;
                                else if (speed >= 6.4f) pointsPerMinute += 2;
                            }
                            sumSpeed = 0;
                        }
                        // Adds the window's points to the running total, which is only logged.
                        pointSum += pointsPerMinute;
                        DataPoint dataPoint2 = null;
                        try {
                            // A one-minute interval point: FIELD_INTENSITY carries the points and
                            // the interval runs from minTS to minTS + 60000 ms.
                            dataPoint2 = DataPoint.builder(pointSource)
                                    .setField(Field.FIELD_INTENSITY, pointsPerMinute)
                                    .setTimeInterval(minTS, minTS + 60000, TimeUnit.MILLISECONDS)
                                    .build();
                            MyLog.info(dataPoint2.toString());
                        } catch (Exception e) {
                            // If the point cannot be built, the window is dropped and sample
                            // counting restarts for the next window.
                            MyLog.error(e.getMessage());
                            countSec = 0;
                            countSamples = 0;
                            continue;
                        }

                        dataPoints.add(dataPoint2);
                        dataPointsCount++;

                        if (dataPointsCount >= 300) {
                            MyLog.warn("Split DataPoints");
                            try {
                                datasets.add(DataSet.builder(pointSource).addAll(dataPoints).build());
                            } catch (Exception e) {
                                MyLog.error(e.getMessage());
                            }
                            dataPoints.clear();
                            dataPointsCount = 0;
                        }
                        // The next window covers the following minute, however the samples were
                        // spaced in time.
                        minTS += 60000;
                        pointsPerMinute = 0;
                        countSec = 0;
                        countSamples = 0;
                    }
                }
            }
        }
        // Unlike the per-sample generators, the remainder is flushed only once, after all blocks,
        // so a points chunk may span blocks.
        if (!dataPoints.isEmpty()) {
            MyLog.warn("Add Last DataPoints");
            try {
                datasets.add(DataSet.builder(pointSource).addAll(dataPoints).build());
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
        MyLog.info("PointSum: " + pointSum);
        return datasets;
    }

    /**
     * Same chunking as the heart-rate generator. Each speed is divided by 3.6 before it is stored
     * in FIELD_SPEED, which Fit holds in meters per second; for example, 36 becomes 10.
     */
    private ArrayList<DataSet> generateDatasets_SpeedData() {
        MyLog.info("Data for event_uid: " + analyseData.getEvent_UID());
        DataSource speedSource = null;
        try {
            speedSource = new DataSource.Builder()
                    .setAppPackageName(CONTEXT.getPackageName())
                    .setDataType(DataType.TYPE_SPEED)
                    .setStreamName(getSessionEventName() + "- speed")
                    .setType(DataSource.TYPE_RAW)
                    .build();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            return null;
        }

        ArrayList<DataSet> datasets = new ArrayList<>();
        ArrayList<DataPoint> dataPoints = new ArrayList<>();
        int dataPointsCount = 0;

        for (AnalyseSession analyzeSession : analyseData.getAnalyseDataBlockList()) {
            for (SportData data : analyzeSession.getSportData()) {
                long ts;
                try {
                    Date d = new Date();
                    d.setTime(data.getSystemTime());
                    ts = d.getTime();
                } catch (Exception e) {
                    ts = 0;
                    MyLog.error(e.getMessage());
                }

                DataPoint dataPoint = null;
                try {
                    dataPoint = DataPoint.builder(speedSource)
                            .setField(Field.FIELD_SPEED, data.getSpeed() / 3.6f)
                            .setTimestamp(ts, TimeUnit.MILLISECONDS)
                            .build();
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                    continue;
                }

                dataPoints.add(dataPoint);
                dataPointsCount++;

                if (dataPointsCount >= 300) {
                    MyLog.warn("Split DataPoints");
                    try {
                        datasets.add(DataSet.builder(speedSource).addAll(dataPoints).build());
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                    dataPoints.clear();
                    dataPointsCount = 0;
                }
            }
            if (!dataPoints.isEmpty()) {
                MyLog.warn("Add Last DataPoints");
                try {
                    datasets.add(DataSet.builder(speedSource).addAll(dataPoints).build());
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
                dataPoints.clear();
                dataPointsCount = 0;
            }
        }
        return datasets;
    }

    /**
     * Same chunking as the heart-rate generator. Each sample's power is cast to float into
     * FIELD_WATTS, and zero readings are included as well.
     */
    private ArrayList<DataSet> generateDatasets_WattData() {
        MyLog.info("Data for event_uid: " + analyseData.getEvent_UID());
        DataSource wattSource = null;
        try {
            wattSource = new DataSource.Builder()
                    .setAppPackageName(CONTEXT.getPackageName())
                    .setDataType(DataType.TYPE_POWER_SAMPLE)
                    .setStreamName(getSessionEventName() + "- watt")
                    .setType(DataSource.TYPE_RAW)
                    .build();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            return null;
        }

        ArrayList<DataSet> datasets = new ArrayList<>();
        ArrayList<DataPoint> dataPoints = new ArrayList<>();
        int dataPointsCount = 0;

        for (AnalyseSession analyzeSession : analyseData.getAnalyseDataBlockList()) {
            for (SportData data : analyzeSession.getSportData()) {
                long ts;
                try {
                    Date d = new Date();
                    d.setTime(data.getSystemTime());
                    ts = d.getTime();
                } catch (Exception e) {
                    ts = 0;
                    MyLog.error(e.getMessage());
                }

                DataPoint dataPoint = null;
                try {
                    dataPoint = DataPoint.builder(wattSource)
                            .setField(Field.FIELD_WATTS, (float) data.getWatt())
                            .setTimestamp(ts, TimeUnit.MILLISECONDS)
                            .build();
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                    continue;
                }

                dataPoints.add(dataPoint);
                dataPointsCount++;

                if (dataPointsCount >= 300) {
                    MyLog.warn("Split DataPoints");
                    try {
                        datasets.add(DataSet.builder(wattSource).addAll(dataPoints).build());
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                    dataPoints.clear();
                    dataPointsCount = 0;
                }
            }
            if (!dataPoints.isEmpty()) {
                MyLog.warn("Add Last DataPoints");
                try {
                    datasets.add(DataSet.builder(wattSource).addAll(dataPoints).build());
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
                dataPoints.clear();
                dataPointsCount = 0;
            }
        }
        return datasets;
    }

    /**
     * Same chunking as the heart-rate generator. Each sample's cadence is written into FIELD_RPM
     * of the cycling wheel rpm type.
     */
    private ArrayList<DataSet> generateDatasets_RpmData() {
        MyLog.info("Data for event_uid: " + analyseData.getEvent_UID());
        DataSource rpmSource = null;
        try {
            rpmSource = new DataSource.Builder()
                    .setAppPackageName(CONTEXT.getPackageName())
                    .setDataType(DataType.TYPE_CYCLING_WHEEL_RPM)
                    .setStreamName(getSessionEventName() + "- rpm")
                    .setType(DataSource.TYPE_RAW)
                    .build();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            return null;
        }

        ArrayList<DataSet> datasets = new ArrayList<>();
        ArrayList<DataPoint> dataPoints = new ArrayList<>();
        int dataPointsCount = 0;

        for (AnalyseSession analyzeSession : analyseData.getAnalyseDataBlockList()) {
            for (SportData data : analyzeSession.getSportData()) {
                long ts;
                try {
                    Date d = new Date();
                    d.setTime(data.getSystemTime());
                    ts = d.getTime();
                } catch (Exception e) {
                    ts = 0;
                    MyLog.error(e.getMessage());
                }

                DataPoint dataPoint = null;
                try {
                    dataPoint = DataPoint.builder(rpmSource)
                            .setField(Field.FIELD_RPM, (float) data.getRpm())
                            .setTimestamp(ts, TimeUnit.MILLISECONDS)
                            .build();

                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                    continue;
                }

                dataPoints.add(dataPoint);
                dataPointsCount++;

                if (dataPointsCount >= 300) {
                    MyLog.warn("Split DataPoints");
                    try {
                        datasets.add(DataSet.builder(rpmSource).addAll(dataPoints).build());
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                    dataPoints.clear();
                    dataPointsCount = 0;
                }
            }
            if (!dataPoints.isEmpty()) {
                MyLog.warn("Add Last DataPoints");
                try {
                    datasets.add(DataSet.builder(rpmSource).addAll(dataPoints).build());
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
                dataPoints.clear();
                dataPointsCount = 0;
            }
        }
        return datasets;
    }

    /**
     * Uploads route positions with the same chunking, but keeps a sample only when both rounded
     * coordinates are non-zero and at least one differs from the last kept position. For example,
     * (48.1, 11.5) is kept, the same pair again is dropped, (0, 11.5) is dropped, and (48.1, 11.6)
     * is kept because the longitude changed.
     */
    private ArrayList<DataSet> generateDatasets_PosData() {
        MyLog.info("generateDatasets_PosData for an event_uid: " + analyseData.getEvent_UID());
        DataSource posSource = null;
        try {
            posSource = new DataSource.Builder()
                    .setAppPackageName(CONTEXT.getPackageName())
                    .setDataType(DataType.TYPE_LOCATION_SAMPLE)
                    .setStreamName(getSessionEventName() + "- gpx")
                    .setType(DataSource.TYPE_RAW)
                    .build();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            return null;
        }

        ArrayList<DataSet> datasets = new ArrayList<>();
        ArrayList<DataPoint> dataPoints = new ArrayList<>();
        int dataPointsCount = 0;

        // The temporary values hold the last kept position and carry over from one block to the
        // next. acc stays 0, so every point is sent with accuracy 0.
        float lng_tmp = 0, lat_tmp = 0;
        float lng = 0, lat = 0, ele = 0, acc = 0;
        for (AnalyseSession analyzeSession : analyseData.getAnalyseDataBlockList()) {
            for (SportData data : analyzeSession.getSportData()) {
                long ts;
                try {
                    Date d = new Date();
                    d.setTime(data.getSystemTime());
                    ts = d.getTime();
                } catch (Exception e) {
                    ts = 0;
                    MyLog.error(e.getMessage());
                }

                // Because the else branch below restores lat, the previous lat is always the last
                // kept latitude. The comparison is therefore against the last kept point, not just
                // the previous sample.
                lat_tmp = lat;
                // Rounding to six decimals before comparing makes readings that differ only beyond
                // the sixth decimal count as the same position.
                lat = Utils.floatRound((float) data.getLat(), 6);
                lng = Utils.floatRound((float) data.getLng(), 6);
                ele = data.getEle();

                // A coordinate of exactly 0 is treated as no fix, so points lying exactly on the
                // equator or the prime meridian are dropped as well.
                if (lat != 0 && lng != 0 && (lat != lat_tmp || lng != lng_tmp)) {
                    // Only lng_tmp is updated here, because lat_tmp is refreshed from lat at the
                    // start of the next sample.
                    lng_tmp = lng;

                    DataPoint dataPoint = null;
                    try {
                        dataPoint = DataPoint.builder(posSource)
                                .setField(Field.FIELD_LATITUDE, lat)
                                .setField(Field.FIELD_LONGITUDE, lng)
                                .setField(Field.FIELD_ACCURACY, acc)
                                .setField(Field.FIELD_ALTITUDE, ele)
                                .setTimestamp(ts, TimeUnit.MILLISECONDS)
                                .build();
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                        // When a point fails to build, lat and lng_tmp already hold its values, so
                        // an immediate repeat of that position is dropped as a duplicate.
                        continue;
                    }

                    dataPoints.add(dataPoint);
                    dataPointsCount++;

                    if (dataPointsCount >= 300) {
                        MyLog.warn("Split DataPoints");
                        try {
                            datasets.add(DataSet.builder(posSource).addAll(dataPoints).build());
                        } catch (Exception e) {
                            MyLog.error(e.getMessage());
                        }
                        dataPoints.clear();
                        dataPointsCount = 0;
                    }
                } else {
                    // skipped position: keep comparing against the last accepted latitude
                    lat = lat_tmp;
                }
            }
            if (!dataPoints.isEmpty()) {
                MyLog.warn("Add Last DataPoints");
                try {
                    datasets.add(DataSet.builder(posSource).addAll(dataPoints).build());
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
                dataPoints.clear();
                dataPointsCount = 0;
            }
        }
        return datasets;
    }

    /**
     * Builds the step-2 insert request: a summary set for each metric the workout has (heart rate,
     * speed, power, calories, cadence), plus distance, move minutes and an activity segment, which
     * are always attempted. Each summary is a single point spanning the padded window. Any
     * DataSource, point or set that fails to build is logged and left out, and the session is
     * still sent with the rest.
     */
    private SessionInsertRequest insertFitnessSession() {
        MyLog.info("Creating a new session for an event_uid: " + analyseData.getEvent_UID());

        DataSet speedBikeStats = null;
        DataSet wattStats = null;
        DataSet rpmStats = null;
        DataSet distanceStats = null;
        DataSet moveTimeStats = null;
        DataSet activityStats = null;
        DataSet hrcStats = null;
        DataSet calorieStats = null;

        DataPoint dataPoint;

        if (analyseData.isHrc()) {
            // Every summary follows the same three stages: DataSource, then point, then set. A
            // null at any stage leaves that summary out of the request.
            DataSource avgHr = null;
            try {
                avgHr = new DataSource.Builder()
                        .setAppPackageName(CONTEXT.getPackageName())
                        .setDataType(DataType.AGGREGATE_HEART_RATE_SUMMARY)
                        .setStreamName(getSessionEventName() + "- sum hrc")
                        .setType(DataSource.TYPE_RAW)
                        .build();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            if (avgHr != null) {
                dataPoint = null;
                try {
                    // Minimum, average and maximum heart rate, cast to float, fill the three
                    // fields of the heart-rate summary type.
                    dataPoint = DataPoint.builder(avgHr)
                            .setField(Field.FIELD_MIN, (float) analyseData.getEvent_MinHeartrate())
                            .setField(Field.FIELD_AVERAGE, (float) analyseData.getEvent_AvgHeartrate())
                            .setField(Field.FIELD_MAX, (float) analyseData.getEvent_MaxHeartrate())
                            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                            .build();
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }

                if (dataPoint != null) {
                    try {
                        hrcStats = DataSet.builder(avgHr).add(dataPoint).build();
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                }
            }
        }

        if (analyseData.isSpeed()) {

            DataSource speedAvgBike = null;
            try {
                speedAvgBike = new DataSource.Builder()
                        .setAppPackageName(CONTEXT.getPackageName())
                        .setDataType(DataType.AGGREGATE_SPEED_SUMMARY)
                        .setStreamName(getSessionEventName() + "- avg speed")
                        .setType(DataSource.TYPE_RAW)
                        .build();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            if (speedAvgBike != null) {
                dataPoint = null;
                try {
                    // The speeds are divided by 3.6 like the per-sample speed stream, so the
                    // summary and the samples share one unit.
                    dataPoint = DataPoint.builder(speedAvgBike)
                            .setField(Field.FIELD_AVERAGE, analyseData.getEvent_AvgSpeed() / 3.6f)
                            .setField(Field.FIELD_MIN, analyseData.getEvent_MinSpeed() / 3.6f)
                            .setField(Field.FIELD_MAX, analyseData.getEvent_MaxSpeed() / 3.6f)
                            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                            .build();
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }

                if (dataPoint != null) {
                    try {
                        speedBikeStats = DataSet.builder(speedAvgBike).add(dataPoint).build();
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                }
            }
        }

        if (analyseData.isWatt()) {
            DataSource wattAvg = null;
            try {
                wattAvg = new DataSource.Builder()
                        .setAppPackageName(CONTEXT.getPackageName())
                        .setDataType(DataType.AGGREGATE_POWER_SUMMARY)
                        .setStreamName(getSessionEventName() + "- avg watt")
                        .setType(DataSource.TYPE_RAW)
                        .build();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            if (wattAvg != null) {
                dataPoint = null;
                try {
                    // Average, minimum and maximum power of the whole workout, cast to float.
                    dataPoint = DataPoint.builder(wattAvg)
                            .setField(Field.FIELD_AVERAGE, (float) analyseData.getEvent_AvgWatt())
                            .setField(Field.FIELD_MIN, (float) analyseData.getEvent_MinWatt())
                            .setField(Field.FIELD_MAX, (float) analyseData.getEvent_MaxWatt())
                            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                            .build();
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }

                if (dataPoint != null) {
                    try {
                        wattStats = DataSet.builder(wattAvg).add(dataPoint).build();
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                }
            }
        }

        if (analyseData.isCalory()) {
            DataSource caloryAvg = null;
            try {
                caloryAvg = new DataSource.Builder()
                        .setAppPackageName(CONTEXT.getPackageName())
                        .setDataType(DataType.AGGREGATE_CALORIES_EXPENDED)
                        .setStreamName(getSessionEventName() + "- sum calorie")
                        .setType(DataSource.TYPE_RAW)
                        .build();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            if (caloryAvg != null) {
                dataPoint = null;
                try {
                    // The workout's total calories, as one value over the whole window.
                    dataPoint = DataPoint.builder(caloryAvg)
                            .setField(Field.FIELD_CALORIES, (float) analyseData.getEvent_Calory())
                            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                            .build();
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }

                if (dataPoint != null) {
                    try {
                        calorieStats = DataSet.builder(caloryAvg).add(dataPoint).build();
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                }
            }
        }

        // The cadence summary uses the sample type TYPE_CYCLING_WHEEL_RPM with the average as its
        // only value, not an aggregate type.
        if (analyseData.isRpm()) {
            DataSource rpmAvg = null;
            try {
                rpmAvg = new DataSource.Builder()
                        .setAppPackageName(CONTEXT.getPackageName())
                        .setDataType(DataType.TYPE_CYCLING_WHEEL_RPM)
                        .setStreamName(getSessionEventName() + "- avg rpm")
                        .setType(DataSource.TYPE_RAW)
                        .build();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            if (rpmAvg != null) {
                dataPoint = null;
                try {
                    dataPoint = DataPoint.builder(rpmAvg)
                            .setField(Field.FIELD_RPM, (float) analyseData.getEvent_AvgRpm())
                            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                            .build();
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }

                if (dataPoint != null) {
                    try {
                        rpmStats = DataSet.builder(rpmAvg).add(dataPoint).build();
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                }
            }
        }

        // Distance is always sent, in meters, even when it is 0.
        DataSource distanceDelta = null;
        try {
            distanceDelta = new DataSource.Builder()
                    .setAppPackageName(CONTEXT.getPackageName())
                    .setDataType(DataType.AGGREGATE_DISTANCE_DELTA)
                    .setStreamName(getSessionEventName() + "- sum distance")
                    .setType(DataSource.TYPE_RAW)
                    .build();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        if (distanceDelta != null) {
            dataPoint = null;
            try {
                dataPoint = DataPoint.builder(distanceDelta)
                        .setField(Field.FIELD_DISTANCE, (float) analyseData.getEvent_DistanceInMeter())
                        .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                        .build();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            if (dataPoint != null) {
                try {
                    distanceStats = DataSet.builder(distanceDelta).add(dataPoint).build();
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            }
        }

        DataSource moveTime = null;
        try {
            moveTime = new DataSource.Builder()
                    .setAppPackageName(CONTEXT.getPackageName())
                    .setDataType(DataType.AGGREGATE_MOVE_MINUTES)
                    .setStreamName(getSessionEventName() + "- duration")
                    .setType(DataSource.TYPE_RAW)
                    .build();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        if (moveTime != null) {
            dataPoint = null;
            try {
                // Move minutes are the duration in seconds rounded to the nearest minute: 1800 s
                // gives 30 + 0.5, truncated to 30, while 1830 s gives 30.5 + 0.5 = 31.
                dataPoint = DataPoint.builder(moveTime)
                        .setField(Field.FIELD_DURATION, (int) (analyseData.getEvent_timeDuration() / 60f + 0.5f))
                        .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                        .build();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            if (dataPoint != null) {
                try {
                    moveTimeStats = DataSet.builder(moveTime).add(dataPoint).build();
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            }
        }


        DataSource activity = null;
        try {
            activity = new DataSource.Builder()
                    .setAppPackageName(CONTEXT.getPackageName())
                    .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                    .setStreamName(getSessionEventName() + " - activity segments")
                    .setType(DataSource.TYPE_RAW)
                    .build();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        // ROWING_MACHINE is the starting value, which Indoor_Rowing keeps by breaking out without
        // a change.
        String activityType = FitnessActivities.ROWING_MACHINE;
        switch (override_Upload_As_FakeType) {
            case Indoor_Walking:
                activityType = FitnessActivities.WALKING_TREADMILL;
                break;
            case Virtual_Walking:
            case Outdoor_Walking:
                activityType = FitnessActivities.WALKING;
                break;
            case Indoor_Running:
                activityType = FitnessActivities.RUNNING_TREADMILL;
                break;
            case Virtual_Running:
            case Outdoor_Running:
                activityType = FitnessActivities.RUNNING;
                break;
            case Indoor_Bike:
                activityType = FitnessActivities.BIKING_STATIONARY;
                break;
            case Virtual_Bike:
            case Outdoor_Bike:
                activityType = FitnessActivities.BIKING;
                break;
            case Virtual_Rowing:
            case Outdoor_Rowing:
                activityType = FitnessActivities.ROWING;
                break;
            case Indoor_Rowing:
                break;
            // Aus and any unlisted value derive the type from the trainer. The checks run in order
            // and a later match overwrites an earlier one, so a trainer matching several checks
            // ends as cross trainer, treadmill, rower or bike in that priority. A bike whose
            // device type is Speed_Bike becomes spinning, and a trainer matching none stays OTHER.
            default:
                activityType = FitnessActivities.OTHER;
                if (analyseData.getEvent_hometrainer().isBike_SpeedBike()) {
                    activityType = FitnessActivities.BIKING_STATIONARY;
                    if (analyseData.getEvent_hometrainer().getDevice_Typ() == DeviceTyp.Speed_Bike) {
                        activityType = FitnessActivities.BIKING_SPINNING;
                    }
                }
                if (analyseData.getEvent_hometrainer().isRower()) {
                    activityType = FitnessActivities.ROWING_MACHINE;
                }
                if (analyseData.getEvent_hometrainer().isLaufband()) {
                    activityType = FitnessActivities.RUNNING_TREADMILL;
                }
                if (analyseData.getEvent_hometrainer().isCrosstrainer()) {
                    activityType = FitnessActivities.ELLIPTICAL;
                }
        }

        if (activity != null) {
            dataPoint = null;
            try {
                // setActivityField stores the chosen activity string in the segment, which spans
                // the same window as the session.
                dataPoint = DataPoint.builder(activity)
                        .setActivityField(Field.FIELD_ACTIVITY, activityType)
                        .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                        .build();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            if (dataPoint != null) {
                try {
                    activityStats = DataSet.builder(activity).add(dataPoint).build();
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            }
        }

        // The description comes from the program or route name when there is one, otherwise from
        // activityDescription.
        String sessionSubname = "";

        // Standard, external and own external programs all use the program name.
        if (analyseData.getEvent_Program_Typ() == ProgramTyp.Std_Program) {
            sessionSubname = analyseData.getEvent_Program_Name();
        }

        if (analyseData.getEvent_Program_Typ() == ProgramTyp.Ext_Program) {
            sessionSubname = analyseData.getEvent_Program_Name();
        }

        if (analyseData.getEvent_Program_Typ() == ProgramTyp.Own_Ext_Program) {
            sessionSubname = analyseData.getEvent_Program_Name();
        }

        // The route name is shortened with the same limit of 80 that the session name uses.
        if (analyseData.getEvent_Program_Typ() == ProgramTyp.Maps) {
            sessionSubname = Utils.ellipsize(analyseData.getEvent_Maps_Name(), 80);
        }

        Session.Builder sessionBuilder = new Session.Builder();

        // An exception while filling the builder is logged, and the remaining setters in this
        // block are skipped.
        try {
            sessionBuilder.setName(getSessionEventName());
            if (sessionSubname != null && !sessionSubname.isEmpty()) {
                sessionBuilder.setDescription(sessionSubname);
            }
            sessionBuilder.setIdentifier(Long.valueOf(analyseData.getEvent_UID()).toString());
            sessionBuilder.setActivity(activityType);
            if (sessionSubname == null || sessionSubname.isEmpty()) sessionBuilder.setDescription(activityDescription);

            sessionBuilder.setStartTime(startTime, TimeUnit.MILLISECONDS);
            sessionBuilder.setEndTime(endTime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        SessionInsertRequest.Builder insertRequestBuilder
                = new SessionInsertRequest.Builder();

        // Summaries are added in a fixed order. An exception from one addDataSet skips the ones
        // after it, and the request is then built with the sets already added.
        try {
            insertRequestBuilder.setSession(sessionBuilder.build());

            if (hrcStats != null) {
                insertRequestBuilder.addDataSet(hrcStats);
            }

            if (speedBikeStats != null) {
                insertRequestBuilder.addDataSet(speedBikeStats);
            }

            if (wattStats != null) {
                insertRequestBuilder.addDataSet(wattStats);
            }

            if (calorieStats != null) {
                insertRequestBuilder.addDataSet(calorieStats);
            }

            if (rpmStats != null) {
                insertRequestBuilder.addDataSet(rpmStats);
            }

            if (distanceStats != null) {
                insertRequestBuilder.addDataSet(distanceStats);
                MyLog.info(distanceStats.toString());
            }

            if (moveTimeStats != null) {
                insertRequestBuilder.addDataSet(moveTimeStats);
                MyLog.info(moveTimeStats.toString());
            }

            if (activityStats != null) {
                insertRequestBuilder.addDataSet(activityStats);
                MyLog.info(activityStats.toString());
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        // This build is outside the try, so an exception from it leaves this method uncaught.
        return insertRequestBuilder.build();
    }


    /**
     * Reads back the session by name, identifier and window and logs every returned session and
     * data set. Its failure listener reports error 22, and the method returns null if the request
     * could not be issued.
     */
    @SuppressWarnings("unused")
    private Task<SessionReadResponse> verifySession() {

        // Begin by creating the query.
        SessionReadRequest readRequest = readFitnessSession();

        // Invoke the History API to fetch the session with the query and wait for the result
        // of the read request.
        MyLog.info("");

        Task<SessionReadResponse> response = null;
        try {
            response = Fitness.getSessionsClient(CONTEXT, Objects.requireNonNull(GoogleSignIn.getLastSignedInAccount(CONTEXT)))
                    .readSession(readRequest)
                    .addOnCanceledListener(() -> MyLog.info(""))
                    .addOnSuccessListener(sessionReadResponse -> {
                        // Get a list of the sessions that match the criteria to check the result.
                        MyLog.info(sessionReadResponse.getStatus().getStatusMessage());
                        List<Session> sessions = sessionReadResponse.getSessions();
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
                        MyLog.info("Data insert and read was successful!");
                    })
                    .addOnFailureListener(e -> {
                        MyLog.info("Failed to read session: " + e.getMessage());
                        MyLog.info("Upload to GoogleFit failed: verifySession");
                        onFinishError(22);
                    });
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

        return response;
    }

    /**
     * Logs a session's name and description, and its start and end formatted as local times of day
     * only.
     */
    private void dumpSession(Session session) {
        DateFormat dateFormat = DateFormat.getTimeInstance();
        MyLog.info("Data returned for Session: " + session.getName()
                + "\n\tDescription: " + session.getDescription()
                + "\n\tStart: " + dateFormat.format(session.getStartTime(TimeUnit.MILLISECONDS))
                + "\n\tEnd: " + dateFormat.format(session.getEndTime(TimeUnit.MILLISECONDS))
        );
    }

    /**
     * Logs each point's type and interval, then every field value defined by its data type.
     */
    private void dumpDataSet(DataSet dataSet) {
        MyLog.info("Data returned for Data type: " + dataSet.getDataType().getName());

        for (DataPoint dp : dataSet.getDataPoints()) {
            DateFormat dateFormat = DateFormat.getTimeInstance();
            MyLog.info("Data point:");
            MyLog.info("\tType: " + dp.getDataType().getName());
            MyLog.info("\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            MyLog.info("\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));

            for (Field field : dp.getDataType().getFields()) {
                MyLog.info("\tField: " + field.getName() + " Value: " + dp.getValue(field));
            }
        }
    }

    /**
     * Requests the sample types matching the workout's flags, plus distance deltas in every case.
     * The read is limited to the same window, session name and identifier that
     * insertFitnessSession writes.
     */
    private SessionReadRequest readFitnessSession() {
        MyLog.info("Reading History API results for session: ");
        SessionReadRequest.Builder readRequestBuilder = new SessionReadRequest.Builder();

        if (analyseData.isHrc()) {
            readRequestBuilder.read(DataType.TYPE_HEART_RATE_BPM);
        }
        if (analyseData.isSpeed()) {
            readRequestBuilder.read(DataType.TYPE_SPEED);
        }
        if (analyseData.isWatt()) {
            readRequestBuilder.read(DataType.TYPE_POWER_SAMPLE);
        }
        if (analyseData.isRpm()) {
            readRequestBuilder.read(DataType.TYPE_CYCLING_WHEEL_RPM);
        }
        if (analyseData.getEvent_Maps_ID() != 0) {
            readRequestBuilder.read(DataType.TYPE_LOCATION_SAMPLE);
        }
        readRequestBuilder.read(DataType.TYPE_DISTANCE_DELTA);

        return readRequestBuilder
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                .setSessionName(getSessionEventName())
                .setSessionId(Long.valueOf(analyseData.getEvent_UID()).toString())
                .build();
    }

    /**
     * Pauses two seconds, then asks Android for an expedited, manual sync of the Fit content
     * authority with no account given. The pause blocks the calling thread, so callers must stay
     * off the main thread.
     */
    private void forceSyncGoogleFit() {
        MyLog.info("");

        try {
            Thread.sleep(2000, 0);
        } catch (InterruptedException e) {
            // An interruption only ends the pause early and is logged; the sync request still
            // follows.
            MyLog.error(e.getMessage());
        }

        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        String AUTHORITY = "com.google.android.gms.fitness";
        ContentResolver.requestSync(null, AUTHORITY, settingsBundle);
    }

    /**
     * Deletes all data and sessions in a window from the midnight one year and one day before
     * today to the next midnight, and reports the result with a toast. It does not depend on
     * startInsert and needs only a signed-in account.
     */
    public void fitDeleteHistoryRequest() {
        MyLog.info("");
        // If run on day D, startDate is midnight of D minus one year and one day, and endDate is
        // midnight of D plus one day. The local date fields are converted as if they were UTC, so
        // the boundaries are UTC midnights of those calendar dates.
        LocalDateTime startDate = LocalDateTime.now().minusYears(1).withTime(0, 0, 0, 0).minusDays(1);
        LocalDateTime endDate = LocalDateTime.now().withTime(0, 0, 0, 0).plusDays(1);

        MyLog.info("Delete Data from: " + startDate.toDateTime(DateTimeZone.UTC) + " to: " + endDate.toDateTime(DateTimeZone.UTC));
        DataDeleteRequest request = new DataDeleteRequest.Builder().
                setTimeInterval(startDate.toDateTime(DateTimeZone.UTC).getMillis(), endDate.toDateTime(DateTimeZone.UTC).getMillis(), TimeUnit.MILLISECONDS)
                .deleteAllData()
                .deleteAllSessions()
                .build();
        MyLog.info("Delete all Fit-Data");
        MyLog.info(request.toString());

        // Unlike the upload path, a missing account is handled here with a toast instead of an
        // exception.
        GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(CONTEXT);
        if (gsa == null) {
            MyLog.info("No Login");
            Toast.makeText(CONTEXT, R.string.user_fragment_export_not_logged_in, Toast.LENGTH_LONG).show();
            return;
        }

        Fitness.getHistoryClient(CONTEXT, gsa)
                .deleteData(request)
                .addOnSuccessListener(aVoid -> {
                    MyLog.info("Super");
                    // Task listeners added without an executor run on the main thread, where the
                    // toast can be shown. The message includes startDate in LocalDateTime's text
                    // form.
                    Toast.makeText(CONTEXT, String.format(CONTEXT.getString(R.string.googlefit_delete_data_successful), startDate), Toast.LENGTH_LONG).show();
                    // Only a successful wipe is logged to analytics, and the event carries no
                    // parameters.
                    mFirebaseAnalytics.logEvent("GoogleFitDelete", null);
                })
                .addOnFailureListener(e -> {
                    MyLog.error("Fehler");
                    // On failure the user sees only the generic error toast; the exception itself
                    // is not logged here.
                    Toast.makeText(CONTEXT, CONTEXT.getString(R.string.googlefit_delete_data_error), Toast.LENGTH_LONG).show();
                });
    }
}
