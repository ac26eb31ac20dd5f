/*
 * Writes the analysed workout to a FIT file through BuildFITFile and reports the build in one
 * status notification. executeExport prepares the notification manager, builder and, on Android O
 * and newer, the shared export channel before starting the build. It also passes the app label,
 * the fake-device overrides and a true flag to the builder. The progress, finish and error
 * callbacks all update that one builder under the FIT notification id. Finishing logs an analytics
 * event and shows the file name; an error shows its text.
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
import com.nordabex.myhomefit.Export.File.BuildFITFile;
import com.nordabex.myhomefit.Export.File.BuildToFileResult;
import com.nordabex.myhomefit.Export.File.OnExportToInterface;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ExportFileFIT {

    private final Context context;
    private final AnalyseData analyseData;
    /**
     * Set in executeExport and read by every callback; the callbacks fall back to logging, or skip
     * posting, when the manager is null.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder mBuilder;


    public ExportFileFIT(Context context, AnalyseData analyseData){
        this.context = context;
        this.analyseData = analyseData;
    }



    /**
     * Same setup order as the CSV exporter. The four override values go only to BuildFITFile,
     * together with the app label and true as the last argument. If the notification service is
     * missing, a toast is shown and no file is built.
     */
    public void executeExport(String app_name, HometrainerFake override_Upload_As_FakeType, int override_Upload_As_Device, long override_Upload_As_Device_Serialnumber, float override_Upload_As_Device_SoftwareVersion){

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context,MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);

        if (notificationManager == null){
            MyLog.error("notificationManager==null");
            Toast.makeText(context, "Export to FIT-File error on Notification", Toast.LENGTH_LONG).show();
            return;
        }

        // Uses the same channel id as the CSV exporter, so whichever export runs first creates the
        // channel and the other reuses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(notificationManager.getNotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT) == null){
                NotificationChannel channel = new NotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
        }


        BuildFITFile buildFITFile = new BuildFITFile(context, analyseData, new OnExportToInterface() {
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
        // The override values reach the builder as given; an Aus fake type is passed through like
        // any other value.
        buildFITFile.executeBuildFitFile(app_name, override_Upload_As_FakeType, override_Upload_As_Device, override_Upload_As_Device_Serialnumber, override_Upload_As_Device_SoftwareVersion,true);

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

        // Ongoing prevents swiping the notice away during the build, and only-alert-once keeps
        // repeated progress texts silent after the first.
        mBuilder.setContentTitle(context.getString(R.string.app_name))
                .setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT)
                .setContentText(progress)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_upload))
                .build();
        try{
            // The FIT notification id differs from the CSV one, so a FIT and a CSV export started
            // together by Export show two separate notices.
            notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_FIT, mBuilder.build());
        } catch (Exception e){
            MyLog.error(e.getMessage());
        }
    }


    /**
     * Runs when the file is done: logs the Export_FIT analytics event and replaces the progress
     * notice with a dismissible done message and a check icon.
     */
    private void onFinishedUpdate(BuildToFileResult result) {
        MyLog.info("");

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent("Export_FIT", null);

        String contentText = "";

        // contentText
        if (result.filename != null) {
            // A null or empty file name both lead to the done text with a "Filename error!" suffix
            // instead of the name.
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
            if(notificationManager!= null) notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_FIT, mBuilder.build());
        } catch (Exception e){
            MyLog.error(e.getMessage());
            Toast.makeText(context, "Export to FIT-File error on Notification", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Reuses the builder from executeExport and posts under the FIT id, so the error text and red
     * icon replace the progress notice and end its ongoing state.
     */
    private void onErrorUpdate(String errorText) {
        MyLog.info("error: " + errorText);
        mBuilder.setSmallIcon(R.drawable.icon_black_red_false);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setOngoing(false);
        mBuilder.setContentText(errorText);
        mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
        try{
            if(notificationManager!= null) notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_FIT, mBuilder.build());
        } catch (Exception e){
            MyLog.error(e.getMessage());
            Toast.makeText(context, "Export to FIT-File error on Notification", Toast.LENGTH_LONG).show();
        }
    }



}
