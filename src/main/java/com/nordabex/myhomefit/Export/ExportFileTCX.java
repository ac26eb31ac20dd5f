/*
 * Exports an analysed workout to a TCX file and shows the export's progress in one system
 * notification. executeExport gets the notification manager and makes sure the export channel
 * exists. It then hands the data and a callback object to BuildTCXFile. Its progress, finish and
 * error callbacks forward to the three private update methods, and each of them reposts the
 * notification under the same ID, so each post replaces the previous one. Only executeExport sets
 * the manager and builder fields, so it has to run before any callback arrives.
 */
package com.nordabex.myhomefit.Export;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Export.File.BuildTCXFile;
import com.nordabex.myhomefit.Export.File.BuildToFileResult;
import com.nordabex.myhomefit.Export.File.OnExportToInterface;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ExportFileTCX {

    private final Context context;
    private final AnalyseData analyseData;

    /**
     * Set by executeExport and shared with the callbacks; the progress callback returns early
     * while either one is null.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder mBuilder;

    public ExportFileTCX(Context context, AnalyseData analyseData) {
        this.context = context;
        this.analyseData = analyseData;
    }

    /**
     * Without a notification manager the export is not started at all and the user only sees a
     * toast.
     */
    public void executeExport(String filename) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mBuilder = new NotificationCompat.Builder(context, MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);

        if (notificationManager == null){
            MyLog.error("notificationManager==null");
            Toast.makeText(context,"Export to TCX-File error on Notification",Toast.LENGTH_LONG).show();
            return;
        }

        // Notification channels exist only from Android O on; the channel is registered once and
        // reused on later exports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(notificationManager.getNotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT) == null) {
                // The user-visible name of the channel.
                CharSequence name = context.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel  = new NotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT, name, importance);
                // Create the notification channel.
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        // The anonymous callback only forwards each event, so all notification handling lives in
        // the three update methods below.
        new BuildTCXFile(context,analyseData,new OnExportToInterface() {
            @Override
            public void onProgress(String progress) {
                onProgressUpdate(progress);
            }

            @Override
            public void onFinished(BuildToFileResult result) {
                onFinishedUpdate(result);
            }

            @Override
            public void onError(String error) {
                onErrorUpdate(error);
            }
        }).executeBuildTCXFile(filename, false);
    }

    private void onProgressUpdate(String progress) {
        if (notificationManager==null){
            MyLog.error("notificationManager == null");
            return;
        }
        if (mBuilder==null) {
            MyLog.error("mBuilder == null");
            return;
        }

        // setOnlyAlertOnce keeps repeated progress posts under the same ID from alerting again.
        // The result of the trailing build() is not used, because notify builds the notification
        // anew.
        mBuilder.setContentTitle(context.getString(R.string.app_name))
                .setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT)
                .setContentText(progress)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_upload))
                .build();

        // A failed post is only logged, so a notification problem never interrupts the running
        // export.
        try {
            notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_TCX, mBuilder.build());
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * The notification text depends on the result's file name. A non-empty name gives the
     * "exported" text followed by the name; a null or empty name gives the "finished" text with a
     * file-name error note.
     */
    private void onFinishedUpdate(BuildToFileResult result) {
        MyLog.info("");
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent("Export_TCX", null);
        String text = "";
        if (result.filename != null && !result.filename.isEmpty()){
            text = context.getString(R.string.export_content_datei_exportiert)+" "+result.filename;
        } else {
            text = context.getString(R.string.export_content_fertig)+ " Filename error!";
        }

        mBuilder.setSmallIcon(R.drawable.icon_black_green_check);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        // Clearing the ongoing flag makes the final notification dismissable once it replaces the
        // ongoing progress one.
        mBuilder.setOngoing(false);

        mBuilder.setContentText(text);
        mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
        try {
            if (notificationManager!=null){
                notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_TCX, mBuilder.build());
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            Toast.makeText(context,"Export to CSV-File error on Notification",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors the finish path but shows the red icon and the raw error text, reposting under the
     * same ID so it replaces the progress notification.
     */
    private void onErrorUpdate(String error) {
        MyLog.info("error: "+error);
        mBuilder.setSmallIcon(R.drawable.icon_black_red_false);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setOngoing(false);
        mBuilder.setContentText(error);
        mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
        try {
            if (notificationManager!=null)
                notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_TCX, mBuilder.build());
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            Toast.makeText(context,"Export to CSV-File error on Notification",Toast.LENGTH_LONG).show();
        }
    }
}
