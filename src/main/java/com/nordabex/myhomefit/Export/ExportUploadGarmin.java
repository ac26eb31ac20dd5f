/*
 * Builds a FIT file from analysed workout data and uploads it to Garmin Connect, showing each
 * stage in one notification. executeExport stores the activity details and credentials in fields,
 * prepares the notification and starts BuildFITFile. Its callbacks send progress and errors to the
 * notification and pass the finished file to uploadToGarmin. That method checks the file name,
 * network and credentials, then uploads on a new thread and afterwards asks
 * FilePermissionAndroid11 to delete the file whatever the outcome. The manager and builder fields
 * are set in executeExport and shared by the update methods.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Export.File.BuildFITFile;
import com.nordabex.myhomefit.Export.File.BuildToFileResult;
import com.nordabex.myhomefit.Export.File.OnExportToInterface;
import com.nordabex.myhomefit.Export.Upload.Garmin.GarminConnect2;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class ExportUploadGarmin {

    private final Context context;
    private final AnalyseData analyseData;
    /**
     * Null until executeExport runs; onProgressUpdate returns without notifying while either is
     * null.
     */
    private NotificationManager notification_manager;
    private NotificationCompat.Builder mBuilder;


    /**
     * These values are read later by the upload thread. activityDescription can grow in
     * uploadToGarmin, and a new executeExport call overwrites all of them.
     */
    private String activityName;
    private String activityDescription;
    private int activityFeel;
    private int activityRPE;
    private String garminUser;
    private String garminPassword;


    public ExportUploadGarmin(@NonNull Context context, AnalyseData analyseData) {
        this.context = context;
        this.analyseData = analyseData;
    }


    /**
     * The metric arguments go unchanged to BuildFITFile, and activityName is passed both to the
     * FIT build and to the upload.
     */
    public void executeExport(
            @NonNull String activityName,
            @NonNull String activityDescription,
            int activityFeel,
            int activityRPE,
            @NonNull String garminUser,
            @NonNull String garminPassword,
            HometrainerFake hometrainerFake,
            int total_ticks,
            long time_first_data,
            float TotalCalories) {

        // Daten einfüllen wegen Callback in onFinished()
        this.activityName = activityName;
        this.activityDescription = activityDescription;
        this.activityFeel = activityFeel;
        this.activityRPE = activityRPE;
        this.garminUser = garminUser;
        this.garminPassword = garminPassword;

        MyLog.info("");
        notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context, MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
        // Without a manager the export stops with a toast before any file is built.
        if (notification_manager == null) {
            MyLog.error("notificationManager==null");
            Toast.makeText(context, "Upload to Garmin error on Notification", Toast.LENGTH_LONG).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Willkommen bei Android 8.0 oder höher!
            if (notification_manager.getNotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT) == null) {
                CharSequence name = context.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT, name, importance);
                notification_manager.createNotificationChannel(mChannel);
            }
        }


        // build fit file and upload to garmin
        BuildFITFile buildFITFile = new BuildFITFile(context, analyseData, new OnExportToInterface() {
            @Override
            public void onProgress(String msg) {
                onProgressUpdate(msg);
            }

            // Only a finished build starts the upload, which chains the two stages.
            @Override
            public void onFinished(BuildToFileResult buildToFileResult) {
                uploadToGarmin(buildToFileResult);
            }

            @Override
            public void onError(String msg) {
                onErrorUpdate(msg);
            }
        });
        // Results arrive only through the callbacks above.
        buildFITFile.executeBuildFitFile(activityName, hometrainerFake, total_ticks, time_first_data, TotalCalories, false);
    }


    private void uploadToGarmin(BuildToFileResult buildToFileResult) {
        MyLog.info("");
        onProgressUpdate(context.getString(R.string.export_content_text_2));

        // A build that returns no file name cannot be uploaded, so the export ends here as an
        // error.
        if (buildToFileResult.filename == null || buildToFileResult.filename.isEmpty()) {
            String error_msg = "Error generate TempFile";
            onErrorUpdate(error_msg);
            return;
        }


        // Appends after a newline: "Evening ride" plus a build text "Avg 150 W" gives "Evening
        // ride\nAvg 150 W". The build description must not be null here.
        if (!buildToFileResult.activityDescription.isEmpty()) {
            this.activityDescription += ("\n" + buildToFileResult.activityDescription);
        }


        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connected or connecting network the export fails with the network message and
        // no thread is started.
        if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {

            // Credentials are checked only after the network, so an offline device without an
            // account reports the network error.
            if (garminUser.equals("") || garminPassword.equals("")) {
                onErrorUpdate(context.getString(R.string.gc_configure_account));
                return;
            }

            // The upload runs on its own thread, so onFinishedUpdate and onErrorUpdate are called
            // from that thread.
            Thread thread = new Thread(() -> {
                GarminConnect2 garminConnect2 = new GarminConnect2(context);
                try {
                    // The FIT file is read from the cache directory under the name the build
                    // returned.
                    boolean success = garminConnect2.sendFIT(
                            this.garminUser,
                            this.garminPassword,
                            activityName,
                            activityDescription,
                            activityFeel,
                            activityRPE,
                            new File(context.getCacheDir(), buildToFileResult.filename));

                    // A false result and a thrown exception both end as errors; for an exception,
                    // its message is appended on its own line.
                    if (success)
                        onFinishedUpdate(buildToFileResult);
                    else
                        onErrorUpdate(context.getString(R.string.export_upload_garmin_failed));

                } catch (final Exception ex) {
                    ex.printStackTrace();
                    String msg = context.getString(R.string.export_upload_garmin_failed) + "\n";
                    onErrorUpdate(msg + ex.getMessage());
                }

                // Runs after success, failure or exception alike; a failed delete is only logged.
                boolean delete_status = false;
                try {
                    if (buildToFileResult.filename != null)
                        delete_status = FilePermissionAndroid11.deleteFileFromDirectory(context, buildToFileResult.filename);
                } catch (Exception exception) {
                    MyLog.error(exception.getMessage());
                }
                MyLog.debug("Löschen des Fit-File: " + delete_status);
            });
            thread.start();
        } else {
            onErrorUpdate(context.getString(R.string.export_network_error));
        }
    }


    /**
     * Every update uses NOTIFICATION_EXPORT_ID_GARMIN, so it replaces the previous notification
     * instead of adding one. The ongoing flag keeps it from being swiped away during the export.
     */
    private void onProgressUpdate(String msg) {
        if (notification_manager == null) {
            MyLog.error("notificationManager == null");
            return;
        }

        if (mBuilder == null) {
            MyLog.error("mBuilder == null");
            return;
        }

        mBuilder.setContentTitle(context.getString(R.string.app_name))
                .setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT)
                .setContentText(msg)
                .setOngoing(true)
                .setOnlyAlertOnce(true)   // so bei Update keine Vibration
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_upload))
                .build();
        try {
            notification_manager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_GARMIN, mBuilder.build());
        } catch (Exception exception) {
            MyLog.error(exception.getMessage());
        }
    }


    /**
     * Logs the Export_Garmin analytics event and turns the notification into a dismissible success
     * message.
     */
    private void onFinishedUpdate(BuildToFileResult buildToFileResult) {
        MyLog.info("");
        // Google Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent("Export_Garmin", null);

        final String msg = context.getString(R.string.export_upload_garmin_ok);
        mBuilder.setSmallIcon(R.drawable.icon_black_green_check);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setOngoing(false);
        mBuilder.setContentText(msg);
        mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
        try {
            if (notification_manager != null)
                notification_manager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_GARMIN, mBuilder.build());
        } catch (Exception exception) {
            MyLog.error(exception.getMessage());
            Toast.makeText(context, "Upload to Garmin error on Notification", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Can run on the upload thread. The fallback toast is therefore posted to the main looper,
     * since a toast needs a looper thread.
     */
    private void onErrorUpdate(String msg) {
        MyLog.info("error: " + msg);
        mBuilder.setSmallIcon(R.drawable.icon_black_red_false);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setOngoing(false);
        mBuilder.setContentText(msg);
        mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
        try {
            if (notification_manager != null)
                notification_manager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_GARMIN, mBuilder.build());
        } catch (Exception exception) {
            MyLog.error(exception.getMessage());
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Upload to Garmin error on Notification", Toast.LENGTH_LONG).show());
        }
    }
}
