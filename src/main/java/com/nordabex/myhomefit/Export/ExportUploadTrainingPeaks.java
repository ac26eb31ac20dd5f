/*
 * Creates a FIT file from analysed workout data, uploads it to TrainingPeaks and waits for the
 * server to confirm it, with one notification tracking the stages. executeExport saves the user
 * and activity text, checks its inputs, prepares the channel and notification builder, and starts
 * BuildFITFile, whose callbacks lead to uploadToTrainingpeaks or onErrorUpdate. On a worker thread
 * the upload returns a token, which is then polled a few times for an upload ID. Success is shown
 * only once an ID arrives; otherwise a timeout error is shown, and in both cases the FIT file is
 * deleted afterwards. All states share one notification ID, so each replaces the last.
 */
package com.nordabex.myhomefit.Export;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Export.File.BuildFITFile;
import com.nordabex.myhomefit.Export.File.BuildToFileResult;
import com.nordabex.myhomefit.Export.File.OnExportToInterface;
import com.nordabex.myhomefit.Export.Upload.TrainingPeaks.TrainingPeaksHelper;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

/**
 * Keeps the state of one export; executeExport fills the fields that the build callbacks and the
 * upload thread read later, so it must be called first.
 */
public class ExportUploadTrainingPeaks {

    // Daten
    private final AnalyseData analyseData;
    /**
     * -1 marks a missing user and ends executeExport with an error.
     */
    private long userUID;
    private String activityName;
    /**
     * Can be extended with the FIT build's description in uploadToTrainingpeaks before the worker
     * thread sends it.
     */
    private String activityDescription;

    // Android
    private final Context context;
    /**
     * Remains null, like mBuilder, until executeExport passes its input checks; the progress and
     * error methods then return without posting.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder mBuilder;

    // Konstruktor
    public ExportUploadTrainingPeaks(Context context, AnalyseData analyseData) {
        this.context = context;
        this.analyseData = analyseData;
    }

    // Start: Abspeichern, Upload
    public void executeExport(long userUID, String activityName, String activityDescription, HometrainerFake fake, int fitPowerCalculating, long minutesOffsetDown, float powerOffset) {

        // Saved before the checks so the background upload can read them after this method has
        // returned.
        this.userUID = userUID;
        this.activityName = activityName;
        this.activityDescription = activityDescription;

        MyLog.info("");

        // The builder is created only later, so failures here are logged without showing any
        // notification.
        if (analyseData == null) {
            MyLog.error("analyseData == null");
            onErrorUpdate("Error: No Data");
            return;
        }

        if (userUID == -1) {
            MyLog.error("userUID == -1");
            onErrorUpdate("Error: No User");
            return;
        }

        // Notification-Manager mit Benachrichtigungen
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One builder, reused for every notification state of this export.
        mBuilder = new NotificationCompat.Builder(context, MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);

        // No manager means no status can be shown, so the export stops before building and only a
        // toast is shown.
        if (notificationManager == null) {
            MyLog.error("notificationManager==null");
            Toast.makeText(context, "Upload to Trainingpeaks error on Notification", Toast.LENGTH_LONG).show();
            return;
        }

        // On API 26 and above a notification needs an existing channel to appear, so the channel
        // is created once when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Erstelle Fit-File
        BuildFITFile buildFITFile = new BuildFITFile(context, analyseData, new OnExportToInterface() {
            @Override
            public void onProgress(String message) {
                onProgressUpdate(message);
            }

            @Override
            public void onFinished(BuildToFileResult buildToFileResult) {
                // The finished build passes its result straight to the upload step.
                uploadToTrainingpeaks(buildToFileResult);
            }

            @Override
            public void onError(String message) {
                onErrorUpdate(message);
            }
        });
        // Launches the FIT build; its callbacks above continue the export.
        buildFITFile.executeBuildFitFile(activityName, fake, fitPowerCalculating, minutesOffsetDown, powerOffset, false);
    }

    // Upload TrainingPeaks
    private void uploadToTrainingpeaks(BuildToFileResult buildToFileResult) {

        MyLog.info("");

        // Sets the upload-stage text first, so any error below replaces it.
        onProgressUpdate(context.getString(R.string.export_content_text_2));

        // No file name means the build produced nothing to upload.
        if (buildToFileResult.filename == null || buildToFileResult.filename.isEmpty()) {
            onErrorUpdate("Error generate TempFile");
            return;
        }

        // Beschreibung anhängen
        if (!buildToFileResult.activityDescription.isEmpty()) {
            // Appends on a new line, e.g. "Tempo" and "Avg 195 W" become "Tempo\nAvg 195 W"; the
            // field is updated, so the thread sends the joined text.
            activityDescription += "\n" + buildToFileResult.activityDescription;
        }

        // Internetverbindung prüfen
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked; if it is missing or neither connected nor
        // connecting, no upload starts.
        if (connectivityManager == null || connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
            onErrorUpdate(context.getString(R.string.export_network_error));
            return;
        }

        // File für postRequest
        File file = new File(context.getCacheDir(), buildToFileResult.filename);

        // Upload
        Thread uploadThread = new Thread(() -> {

            // Runs on its own thread, as the post and the polling with its pauses would otherwise
            // block the caller; outcome notifications are posted from here.
            try {
                // 0 means not yet confirmed; any nonzero value from getFileStatus counts as
                // confirmation.
                long uploadID = 0;
                // The post returns a token for querying the processing status; if it is null or
                // empty the loop below never runs, uploadID stays 0 and the timeout error follows.
                String token = TrainingPeaksHelper.postFileToTrainingPeaks(context, userUID, file, activityName, activityDescription);

                // Prüfe, ob File auf TrainingPeaks Servern abgespeichert wurde
                // Status, UploadID
                int i = 0;
                // At most four polls, each after a 2 s pause: i becomes 1, 2, 3, 4, and after the
                // fourth poll i <= 3 fails. Without confirmation this gives up after about 8 s of
                // waiting plus request time, and it stops early as soon as a nonzero ID arrives.
                while ((token != null) && !token.isEmpty() && (uploadID == 0) && (i <= 3)) {
                    // SystemClock.sleep ignores thread interrupts, so each pause always runs its
                    // full length.
                    SystemClock.sleep(2000); // 2 Sek pause bis nächster Versuch
                    i++;
                    MyLog.info("Starte Versuch " + i);
                    uploadID = TrainingPeaksHelper.getFileStatus(context, userUID, token);
                }

                MyLog.info("Beendet nach Versuch: " + i + " uploadID: " + uploadID);

                // Success is reported only for a confirmed ID; otherwise the failure text names
                // the confirmation timeout.
                if (uploadID != 0) {
                    onFinishedUpdate(buildToFileResult);
                }else{
                    String errorMessage = context.getString(R.string.export_upload_trainingpeaks_failed)+" Zeitüberschreitung für Bestätigung des Uploads";
                    onErrorUpdate(errorMessage);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                String errorMessage = context.getString(R.string.export_upload_trainingpeaks_failed) + "\n";
                // An Exception from the post or from a status query ends polling and shows its
                // message on a second line.
                onErrorUpdate(errorMessage + exception.getMessage());
            }

            // Reached after confirmation, timeout or a caught Exception alike, so the FIT file is
            // deleted in every case; the result is only logged.
            boolean filedelete = false;
            try {
                if (buildToFileResult.filename != null) {
                    filedelete = FilePermissionAndroid11.deleteFileFromDirectory(context, buildToFileResult.filename);
                }
            } catch (Exception ex) {
                MyLog.error(ex.getMessage());
            }
            MyLog.debug("Löschen des Fit-File: " + filedelete);
        });
        uploadThread.start();
    }

    // Progress-Update
    private void onProgressUpdate(String info) {

        // Covers calls made before executeExport has created the notification objects.
        if (notificationManager == null) {
            MyLog.error("notificationManager == null");
            return;
        }
        if (mBuilder == null) {
            MyLog.error("mBuilder == null");
            return;
        }

        // Ongoing keeps the status from being dismissed during the upload, and setOnlyAlertOnce
        // keeps repeated progress texts silent.
        mBuilder.setContentTitle(context.getString(R.string.app_name))
                .setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT)
                .setContentText(info)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_upload))
                .build();

        // Notification Erstellen
        try {
            // The shared TrainingPeaks ID makes this update the existing notification in place.
            notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_TRAININGPEAKS, mBuilder.build());
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
        }
    }

    // Finished-Update
    private void onFinishedUpdate(BuildToFileResult buildToFileResult) {

        MyLog.info("");

        //FirebaseAnalytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Records one analytics event, without parameters, per confirmed upload.
        mFirebaseAnalytics.logEvent("Export_TrainingPeaks", null);

        String info = context.getString(R.string.export_upload_trainingpeaks_ok);

        // Icon
        mBuilder.setSmallIcon(R.drawable.icon_black_green_check);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        // The final notification is not ongoing, so the user can dismiss it.
        mBuilder.setOngoing(false);
        mBuilder.setContentText(info);
        mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);

        // Notification Erstellen
        try {
            if (notificationManager != null) {
                notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_TRAININGPEAKS, mBuilder.build());
            }
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
            // The toast goes through the main looper because this method runs on the upload
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Upload to Trainingpeaks error on Notification", Toast.LENGTH_LONG).show());
        }
    }

    // Error-Update
    private void onErrorUpdate(String info) {

        // Reached from the calling thread for early failures, or from the upload thread after a
        // failed or unconfirmed upload.
        MyLog.info("error: " + info);

        // Builder existiert erst nach den Eingangsprüfungen
        if (mBuilder == null) {
            MyLog.error("mBuilder == null");
            return;
        }

        // icon
        mBuilder.setSmallIcon(R.drawable.icon_black_red_false);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        // The error state is dismissible and replaces any progress notification under the same ID.
        mBuilder.setOngoing(false);
        mBuilder.setContentText(info);
        mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);

        // Notification Erstellen
        try {
            if (notificationManager != null) {
                notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_TRAININGPEAKS, mBuilder.build());
            }
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
            // Uses the main looper because this method may be running on the worker thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Upload to Trainingpeaks error on Notification", Toast.LENGTH_LONG).show());
        }
    }
}
