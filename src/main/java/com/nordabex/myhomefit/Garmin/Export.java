/*
 * Exports one stored event, found by its database UID, to FIT, CSV or TCX files, and uploads a FIT
 * file to Garmin Connect, with each chosen job run as its own AsyncTask. generateExport stores the
 * user, the event UID and the progress callback in fields that the tasks read, checks them, and
 * then starts one task per enabled flag. Each task shows the progress bar before it starts and
 * reads the event cursor. It builds the output, toasts the result text through publishProgress and
 * posts a notification. Finally it logs that text to Firebase and hides the progress bar.
 */
package com.nordabex.myhomefit.Garmin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.nordabex.myhomefit.Database.Database_Event;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Objects;

public class Export {

    private final Context context;
    /**
     * Set by each generateExport call; when it is null, showProgressBar does nothing.
     */
    private CallbackExport callbackExport;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * UID of the event row to export; 0 stops generateExport before any task starts.
     */
    private long eventUID;
    /**
     * Read by UploadThread for the Garmin credentials; generateExport returns before starting any
     * task when it is null.
     */
    private User user;

    /**
     * The Firebase instance is fetched once here and reused by firebase_send_export for every
     * finished task.
     */
    public Export(Context c) {
        context = c;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    // Callback für Anzeige der ProgressBar
    public interface CallbackExport {
        /**
         * Called with true when a task starts and false when it ends, always from AsyncTask's pre
         * and post hooks on the UI thread.
         */
        void callbackShowProgressBar(boolean setShow);
    }

    // Anzeigen / Ausblenden ProgressBar
    private void showProgressBar(boolean set){
        if(callbackExport == null) return;
        callbackExport.callbackShowProgressBar(set);
    }

    /**
     * A toast must be shown on the UI thread, which is why the tasks reach this method through
     * publishProgress and onProgressUpdate rather than from doInBackground; the same text is also
     * logged as an error.
     */
    private void displayToast(String txt) {
        Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
        MyLog.error(txt);
    }

    public void generateExport(User customer, boolean exportToFIT, boolean uploadToGarminConnect,
                               boolean exportToCSV, boolean exportToTCX, long eventRowNoStart,
                               Export.CallbackExport callbackExport) {

        // The fields are assigned before validation, so even a rejected call replaces the previous
        // user, UID and callback.
        user = customer;
        eventUID = eventRowNoStart;
        this.callbackExport = callbackExport;

        // The UID check comes first, so with eventRowNoStart 0 and a null customer only the
        // nothing-to-export toast is shown.
        if(eventUID == 0) {
            displayToast(context.getString(R.string.export_nothing_to_export));
            return;
        }

        if (customer == null) {
            displayToast(context.getString(R.string.export_benutzer_nicht_ausgewaehlt));
            return;
        }

        // FIT-Export durchführen
        if(exportToFIT)
        {
            // Each flag starts an independent task. With exportToFIT and exportToCSV true and the
            // others false, two tasks are queued, and since execute() uses AsyncTask's default
            // serial executor they run one after another, each showing and hiding the progress bar
            // itself.
            new ExportFITThread().execute();
        }

        // Sicherung auf Garmin durchführen
        if(uploadToGarminConnect)
        {
            new UploadThread().execute();
        }

        // CSV-Export durchführen
        if(exportToCSV)
        {
            new ExportCSVThread().execute();
        }

        // TCX-Export durchführen
        if(exportToTCX)
        {
            new ExportTCXThread().execute();
        }
    }

    /**
     * Logs an Export analytics event whose export_result parameter is the task's final text,
     * whether that is a success message or an error message.
     */
    private void firebase_send_export(String result)
    {
        Bundle bundle = new Bundle();
        bundle.putString("export_result", result);
        mFirebaseAnalytics.logEvent("Export", bundle);
    }

    /**
     * Writes the event as a FIT file through ExportToFile.buildFitFile with an empty name suffix,
     * and reports the outcome by toast and by notification id 1.
     */
    private class ExportFITThread extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            showProgressBar(true);
        }

        protected String doInBackground(String... n) {
            Database_Event database = null;
            Cursor c = null;
            String txt = "";
            String FileName     = "";
            String FileFormat   = "";

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "");
            try {
                database = new Database_Event(context);
                c = database.getUIDData_Event(eventUID);

                // An empty cursor is turned into an exception so that it takes the same error path
                // as a failed build, with the nothing-to-export text as its message.
                if (!c.moveToFirst()) throw new Exception(context.getString(R.string.export_nothing_to_export));

                txt = context.getString(R.string.export_content_fertig);
                FileName = ExportToFile.buildFitFile(context, c, "");
                FileFormat = "application/*";
                c.close();
                database.closeDatabase();

            } catch (StorageNotMountedException e) {
                // The specific StorageNotMountedException is handled first so that a storage
                // message is shown instead of the exception's own text. Both handlers clear
                // FileName and FileFormat so that the notification shows the failure icon.
                MyLog.info(e.toString());
                txt = context.getString(R.string.export_storage_not_mounted);
                FileName = "";
                FileFormat = "";
            } catch (Exception e) {
                MyLog.info(e.toString());
                txt = e.getMessage();
                FileName = "";
                FileFormat = "";
            }

            // Repeats the closes from the try block to cover the paths where an exception skipped
            // them.
            if (c != null) c.close();
            if (database != null) database.closeDatabase();
            // Hands the text to onProgressUpdate for the toast before the file name is appended
            // below, so the toast shows only the done or error text while the notification also
            // names the file.
            publishProgress(txt);

            new Intent(Intent.ACTION_SEND);

            // Both values stay non-empty only when the try block completed; the notification text
            // is then the done text, followed by the exported-file text and the name returned by
            // buildFitFile.
            if(!Objects.equals(FileName, "") && !Objects.equals(FileFormat, "")) {

                txt = txt + context.getString(R.string.export_content_datei_exportiert) + FileName;

                nBuilder.setSmallIcon(R.drawable.icon_black_green_check);

            } else {
                nBuilder.setSmallIcon(R.drawable.icon_black_red_false);
            }
            nBuilder.setContentTitle(context.getString(R.string.app_name));
            nBuilder.setOngoing(false);
            nBuilder.setContentText(txt);

            if (notificationManager != null) {
                try {
                    // A failure to post the notification is only logged, so it cannot stop the
                    // result from being returned.
                    notificationManager.notify(1, nBuilder.build());
                } catch (Exception ex) { MyLog.error(ex.getMessage()); }
            }

            // This text, including the file name on success, goes to onPostExecute for the
            // analytics event.
            return txt;
        }

        protected void onPostExecute(String text) {
            firebase_send_export(text);
            showProgressBar(false);
        }

        protected void onProgressUpdate(String... text) {
            displayToast(text[0]);
        }
    }

    // Upload to Garmin Connect
    private class UploadThread extends AsyncTask<String, String, String> {

        protected void onPreExecute()
        {
            showProgressBar(true);
        }

        /**
         * Builds a FIT file with the _cached suffix, checks the network and the stored Garmin
         * credentials, sends the file with GarminConnect.sendFIT, and deletes the cached file
         * whatever the outcome. The progress and result notifications share id 2.
         */
        protected String doInBackground(String... n) {

            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "myhomefit_channel_id");
            boolean success = false;

            // Notification erzeugen
            if (nManager == null)
            {
                MyLog.error("notificationManager==null");
            }
            else
            {
                // Notification channels exist only from API level O; the channel is looked up
                // first, so it is created with high importance only once and reused on later
                // uploads.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationChannel mChannel = nManager.getNotificationChannel("myhomefit_channel_id");
                    if (mChannel == null) {
                        mChannel = new NotificationChannel("myhomefit_channel_id", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                        nManager.createNotificationChannel(mChannel);
                    }
                }
            }

            // The ongoing upload notification is posted before any work starts; setOnlyAlertOnce
            // keeps the later update under the same id from alerting again.
            nBuilder.setContentTitle(context.getString(R.string.app_name))
                    .setChannelId("myhomefit_channel_id")
                    .setContentText(context.getString(R.string.export_content_text_2))
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_upload))
                    .build();

            if (nManager != null) {
                try {
                    nManager.notify(2, nBuilder.build());
                } catch (Exception ex) { MyLog.error(ex.getMessage()); }
            }

            // Datenbank und Cursor
            Database_Event database = null;
            Cursor c = null;
            String txt = "";
            String FileName = "";
            String FilePfad = "";

            try {
                database = new Database_Event(context);
                c = database.getUIDData_Event(eventUID);
                if (!c.moveToFirst()) throw new Exception(context.getString(R.string.export_nothing_to_export));

                FileName = ExportToFile.buildFitFile(context, c, "_cached");

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Aborts before the credentials are read if there is no ConnectivityManager, no
                // active network, or a network that is neither connected nor connecting.
                if (cm == null || cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnectedOrConnecting())
                    throw new Exception(context.getString(R.string.export_network_error));

                String gc_User = user.getGarminUserNameAsDecrypt();
                String gc_Pass = user.getGarminUserPasswordAsDecrypt();
                // An empty decrypted user name or password stops the upload with the
                // configure-account message.
                if (gc_User.equals("") || gc_Pass.equals(""))
                    throw new Exception(context.getString(R.string.gc_configure_account));

                GarminConnect garminConnect = new GarminConnect(context);
                // txt holds the failure text before sendFIT, so a false return, or an exception
                // from here on, still reports failure, with the exception message appended by the
                // catch handlers; before this line txt is empty, so an earlier error shows its
                // message alone.
                txt = context.getString(R.string.export_upload_failed);
                // The path is rebuilt from ExportToFile.path and the returned name, so
                // buildFitFile's result is used as a bare file name inside that directory.
                FilePfad = ExportToFile.path(context) + File.separator + FileName;
                File FitFile = new File(FilePfad);

                if (garminConnect.sendFIT(gc_User, gc_Pass, FitFile)) {
                    success = true;
                    txt = context.getString(R.string.export_upload_ok);
                }

            } catch (StorageNotMountedException e) {
                MyLog.info(e.toString());
                txt = txt + context.getString(R.string.export_storage_not_mounted);
            } catch (Exception e) {
                MyLog.info(e.toString());
                txt = txt + e.getMessage();
            }

            // Runs after both success and failure so that the cached FIT file is removed; delete
            // returns false, which is logged here, when the file was never written.
            File file = new File(ExportToFile.path(context) + File.separator + FileName);
            MyLog.debug("Löschen des Fit-File: " + file.delete());

            if (c != null) c.close();
            if (database != null) database.closeDatabase();
            publishProgress(txt);

            // success is true only when sendFIT returned true; every exception path leaves it
            // false and selects the failure icon.
            if (success) {
                nBuilder.setSmallIcon(R.drawable.icon_black_green_check);
            } else {
                nBuilder.setSmallIcon(R.drawable.icon_black_red_false);
            }
            nBuilder.setContentTitle(context.getString(R.string.app_name));
            nBuilder.setOngoing(false);
            nBuilder.setContentText(txt);
            nBuilder.setChannelId("myhomefit_channel_id");

            if (nManager != null) {
                try {
                    // Reposts under id 2, replacing the ongoing upload notification with the final
                    // one that can be dismissed.
                    nManager.notify(2, nBuilder.build());
                } catch (Exception ex) { MyLog.error(ex.getMessage()); }
            }
            return txt;
        }

        protected void onPostExecute(String text)
        {
            firebase_send_export(text);
            showProgressBar(false);
        }

        protected void onProgressUpdate(String... text) {
            displayToast(text[0]);
        }
    }

    // CSV Export
    private class ExportCSVThread extends AsyncTask<String, String, String> {

        protected void onPreExecute()
        {
            showProgressBar(true);
        }

        /**
         * Same flow as the FIT task, except that buildCSV2File writes the file and the result
         * notification uses id 3.
         */
        protected String doInBackground(String... n) {
            Database_Event database = null;
            Cursor c = null;
            String txt = "";
            String FileName       = "";
            String FileFormat     = "";

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "");

            try {
                database = new Database_Event(context);
                c = database.getUIDData_Event(eventUID);

                if (!c.moveToFirst()) throw new Exception(context.getString(R.string.export_nothing_to_export));

                txt = context.getString(R.string.export_content_fertig);
                FileName = ExportToFile.buildCSV2File(context, c);
                FileFormat = "text/csv";
                c.close();
                database.closeDatabase();

            } catch (StorageNotMountedException e) {
                MyLog.info(e.toString());
                txt = context.getString(R.string.export_storage_not_mounted);
                FileName = "";
                FileFormat = "";
            } catch (Exception e) {
                MyLog.info(e.toString());
                // The exception's message becomes both the toast and the notification text, for
                // example the nothing-to-export text thrown for an empty cursor.
                txt = e.getMessage();
                FileName = "";
                FileFormat = "";
            }

            if (c != null) c.close();
            if (database != null) database.closeDatabase();
            publishProgress(txt);

            new Intent(Intent.ACTION_SEND);

            // The file name is appended only when buildCSV2File returned without throwing.
            if(!Objects.equals(FileName, "") && !Objects.equals(FileFormat, "")) {
                txt = txt + context.getString(R.string.export_content_datei_exportiert) + FileName;

                nBuilder.setSmallIcon(R.drawable.icon_black_green_check);

            } else {
                nBuilder.setSmallIcon(R.drawable.icon_black_red_false);
            }
            nBuilder.setContentTitle(context.getString(R.string.app_name));
            nBuilder.setOngoing(false);
            nBuilder.setContentText(txt);

            if (notificationManager != null) {
                try {
                    notificationManager.notify(3, nBuilder.build());
                } catch (Exception ex) { MyLog.error(ex.getMessage()); }
            }

            return txt;
        }

        protected void onPostExecute(String text)
        {
            firebase_send_export(text);
            showProgressBar(false);
        }

        protected void onProgressUpdate(String... text)
        {
            displayToast(text[0]);
        }
    }

    // TCX Export
    private class ExportTCXThread extends AsyncTask<String, String, String> {

        protected void onPreExecute()
        {
            showProgressBar(true);
        }

        /**
         * Same flow again with buildTCXFile writing the file; the result notification is also
         * posted under id 3.
         */
        protected String doInBackground(String... n) {
            Database_Event database = null;
            Cursor c = null;
            String txt = "";
            String FileName     = "";
            String FileFormat   = "";

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "");

            try {
                database = new Database_Event(context);
                c = database.getUIDData_Event(eventUID);

                if (!c.moveToFirst()) throw new Exception(context.getString(R.string.export_nothing_to_export));

                txt = context.getString(R.string.export_content_fertig);
                FileName = ExportToFile.buildTCXFile(context, c);
                FileFormat = "text/csv";
                c.close();
                database.closeDatabase();

            } catch (StorageNotMountedException e) {
                MyLog.info(e.toString());
                txt = context.getString(R.string.export_storage_not_mounted);
                FileName = "";
                FileFormat = "";
            } catch (Exception e) {
                MyLog.info(e.toString());
                txt = e.getMessage();
                FileName = "";
                FileFormat = "";
            }

            if (c != null) c.close();
            if (database != null) database.closeDatabase();
            publishProgress(txt);

            new Intent(Intent.ACTION_SEND);

            // The success icon and file name are shown only when the try block reached its end.
            if(!Objects.equals(FileName, "") && !Objects.equals(FileFormat, "")) {
                txt = txt + context.getString(R.string.export_content_datei_exportiert) + FileName;

                nBuilder.setSmallIcon(R.drawable.icon_black_green_check);

            } else {
                nBuilder.setSmallIcon(R.drawable.icon_black_red_false);
            }
            nBuilder.setContentTitle(context.getString(R.string.app_name));
            nBuilder.setOngoing(false);
            nBuilder.setContentText(txt);

            if (notificationManager != null) {
                try {
                    notificationManager.notify(3, nBuilder.build());
                } catch (Exception ex) { MyLog.error(ex.getMessage()); }
            }

            // The returned text feeds the analytics event, and onPostExecute then hides the
            // progress bar.
            return txt;
        }

        protected void onPostExecute(String text)
        {
            firebase_send_export(text);
            showProgressBar(false);
        }

        protected void onProgressUpdate(String... text)
        {
            displayToast(text[0]);
        }
    }

}
