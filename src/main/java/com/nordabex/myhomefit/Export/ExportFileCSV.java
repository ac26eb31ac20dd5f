/*
 * Writes the analysed workout to a CSV file through BuildCSVFile and mirrors its progress in one
 * status notification. executeExport sets up the notification manager, the builder and, on Android
 * O and newer, the export channel before starting the build, because all three callbacks post
 * through that builder under the CSV notification id. Progress shows an ongoing upload icon.
 * Finishing logs an analytics event and shows the file name or a filename error, while an error
 * shows its text; both end the ongoing state.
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
import com.nordabex.myhomefit.Export.File.BuildCSVFile;
import com.nordabex.myhomefit.Export.File.BuildToFileResult;
import com.nordabex.myhomefit.Export.File.OnExportToInterface;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ExportFileCSV {

    private final Context context;
    private final AnalyseData analyseData;
    /**
     * Both are created in executeExport and reused by every callback, so the progress, done and
     * error notices replace one another.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder mBuilder;


    public ExportFileCSV(Context context, AnalyseData analyseData){
        this.context = context;
        this.analyseData = analyseData;
    }


    /**
     * The manager, builder and channel are prepared before BuildCSVFile starts, since its
     * callbacks post through them. If the notification service is missing, a toast is shown and no
     * file is built.
     */
    public void executeExport(String app_name){

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context,MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);

        if (notificationManager == null){
            MyLog.error("notificationManager==null");
            Toast.makeText(context, "Export to CSV-File error on Notification", Toast.LENGTH_LONG).show();
            return;
        }

        // Notification channels exist from Android O; the channel is created only when it is not
        // yet registered, so repeated exports reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(notificationManager.getNotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT) == null){
                NotificationChannel channel = new NotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        }

        BuildCSVFile buildCSVFile = new BuildCSVFile(context, analyseData, new OnExportToInterface() {
            @Override
            public void onProgress(String progress) {
                onProgressUpdate(progress);
            }

            @Override
            public void onFinished(BuildToFileResult result) {
                onFinishedUpdate(result);
            }

            @Override
            public void onError(String errorText) {
                onErrorUpdate(errorText);
            }
        });
        // The false second argument is passed through as is; the FIT exporter passes true in this
        // position.
        buildCSVFile.executeBuildCSVFile(app_name, false);
    }


    private void onProgressUpdate(String progress) {
        if(notificationManager == null){
            MyLog.error("notificationManager == null");
            return;
        }

        if(mBuilder == null){
            MyLog.error("mBuilder == null");
            return;
        }

        // Ongoing keeps the progress notice from being swiped away, and only-alert-once stops each
        // further update from sounding or vibrating again.
        mBuilder.setContentTitle(context.getString(R.string.app_name))
                .setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT)
                .setContentText(progress)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_upload))
                .build();
        // A failure while posting a progress update is only logged, so the file build keeps
        // running.
        try{
            notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_CSV, mBuilder.build());
        } catch (Exception e){
            MyLog.error(e.getMessage());
        }
    }



    /**
     * Runs when the file is done: logs the Export_CSV analytics event and turns the notice into a
     * dismissible done message with a check icon.
     */
    private void onFinishedUpdate(BuildToFileResult result) {
        MyLog.info("");

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent("Export_CSV", null);

        String contentText = "";

        // contentText
        if (result.filename != null) {
            // A null and an empty file name both give the done text with a "Filename error!"
            // suffix.
            if (!result.filename.isEmpty()) {
                contentText = context.getString(R.string.export_content_datei_exportiert) + " " + result.filename;
            } else {
                contentText = context.getString(R.string.export_content_fertig) + " Filename error!";
            }
        } else {
            contentText = context.getString(R.string.export_content_fertig) + " Filename error!";
        }

        mBuilder.setSmallIcon(R.drawable.icon_black_green_check);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setOngoing(false);
        mBuilder.setContentText(contentText);
        mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);

        try{
            if(notificationManager!= null) notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_CSV, mBuilder.build());
        } catch (Exception e){
            MyLog.error(e.getMessage());
            Toast.makeText(context, "Export to CSV-File error on Notification", Toast.LENGTH_LONG).show();
        }

    }



    /**
     * Replaces the progress notice under the same id with the error text and a red icon, and ends
     * the ongoing state so it can be dismissed.
     */
    private void onErrorUpdate(String errorText) {
        MyLog.info("error: " + errorText);
        mBuilder.setSmallIcon(R.drawable.icon_black_red_false);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setOngoing(false);
        mBuilder.setContentText(errorText);
        mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
        try{
            if(notificationManager!= null) notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_CSV, mBuilder.build());
        } catch (Exception e){
            MyLog.error(e.getMessage());
            Toast.makeText(context, "Export to CSV-File error on Notification", Toast.LENGTH_LONG).show();
        }
    }



}
