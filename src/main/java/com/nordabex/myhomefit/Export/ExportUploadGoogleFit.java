/*
 * Inserts analysed workout data into Google Fit through the GoogleFit helper and mirrors the
 * result in one notification. executeExport validates the data, prepares the channel, shows an
 * ongoing progress notification and calls startInsert. Its (ok, msg) callback picks the success or
 * the error update. Exceptions thrown by startInsert itself also end in the error update. The
 * manager and builder fields are set by executeExport and shared by the update methods.
 */
package com.nordabex.myhomefit.Export;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Export.Upload.GoogleFit.GoogleFit;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ExportUploadGoogleFit {

    private final Context context;
    private final AnalyseData analyseData;
    /**
     * Created once in the constructor and reused for every export from this instance.
     */
    private final GoogleFit googleFit;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager notification_manager;


    public ExportUploadGoogleFit(@NonNull Context context, AnalyseData analyseData) {
        this.context = context;
        this.analyseData = analyseData;
        this.googleFit = new GoogleFit(this.context);
    }


    public void executeExport(
            @NonNull String activityName,
            HometrainerFake hometrainerFake) {

        MyLog.info("");

        // Missing data stops the export before the notification exists, so onErrorUpdate only logs
        // and the user sees no notification or toast.
        if (analyseData == null) {
            MyLog.error("analyseData == null");
            onErrorUpdate("Error: No Data");
            return;
        }


        notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context, MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
        // Without a manager the user gets a toast instead, and nothing is inserted.
        if (notification_manager == null) {
            MyLog.error("notificationManager==null");
            Toast.makeText(context, "Upload to GoogleFit error on Notification", Toast.LENGTH_LONG).show();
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


        // Progress appears before the insert starts, and the callback later replaces it.
        onProgressUpdate(context.getString(R.string.export_content_text_2));

        try {
            // When ok is false, the helper's msg becomes the notification text.
            googleFit.startInsert(analyseData, activityName, hometrainerFake, (ok, msg) -> {

                if (ok) {
                    onFinishedUpdate();
                } else {
                    onErrorUpdate(msg);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the insert land here; their message follows
            // the failure text on a new line.
            e.printStackTrace();
            String error_msg = context.getString(R.string.export_upload_googlefit_failed) + "\n";
            onErrorUpdate(error_msg + e.getMessage());
        }
    }


    /**
     * Each update uses NOTIFICATION_EXPORT_ID_GOOGLEFIT and so replaces the previous notification.
     * It returns without notifying until executeExport has set the fields.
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
            notification_manager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_GOOGLEFIT, mBuilder.build());
        } catch (Exception exception) {
            MyLog.error(exception.getMessage());
        }
    }


    /**
     * Logs the Export_GoogleFit analytics event and shows a dismissible success notification.
     */
    private void onFinishedUpdate() {
        MyLog.info("");
        // Google Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent("Export_GoogleFit", null);
        final String msg = context.getString(R.string.export_upload_googlefit_ok);
        mBuilder.setSmallIcon(R.drawable.icon_black_green_check);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setOngoing(false);
        mBuilder.setContentText(msg);
        mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
        try {
            // A failing notify falls back to a toast.
            if (notification_manager != null)
                notification_manager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_GOOGLEFIT, mBuilder.build());
        } catch (Exception exception) {
            MyLog.error(exception.getMessage());
            Toast.makeText(context, "Upload to GoogleFit error on Notification", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Leaves the notification in a final, dismissible error state with a red icon and msg as its
     * text.
     */
    private void onErrorUpdate(String msg) {
        MyLog.info("error: " + msg);

        // the builder does not exist yet when the export is aborted before the notification setup
        if (mBuilder == null) {
            MyLog.error("mBuilder == null");
            return;
        }

        mBuilder.setSmallIcon(R.drawable.icon_black_red_false);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setOngoing(false);
        mBuilder.setContentText(msg);
        mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
        try {
            if (notification_manager != null)
                notification_manager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_GOOGLEFIT, mBuilder.build());
        } catch (Exception exception) {
            MyLog.error(exception.getMessage());
            Toast.makeText(context, "Upload to GoogleFit error on Notification", Toast.LENGTH_LONG).show();
        }
    }
}
