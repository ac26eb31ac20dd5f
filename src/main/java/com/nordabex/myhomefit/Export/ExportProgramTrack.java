/*
 * Exports one track from the database as a GPX file and reports progress through a notification
 * and a listener. executeTrackExport checks storage and posts an ongoing notification on the
 * calling thread. It then runs the database read, GPX building and file writing on a single-thread
 * executor. The worker writes the file into the cache directory, copies it out through
 * FilePermissionAndroid11 and posts the outcome to the main looper. There the listener hides its
 * progress bar and gets onFinish or onError, and the notification becomes a dismissible final one.
 * Each call creates its own executor and shuts it down after queuing the task.
 */
package com.nordabex.myhomefit.Export;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Track;
import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.TrackParameter;
import com.nordabex.myhomefit.GPXWriter.Beans.GPX;
import com.nordabex.myhomefit.GPXWriter.Beans.Track;
import com.nordabex.myhomefit.GPXWriter.Beans.Waypoint;
import com.nordabex.myhomefit.GPXWriter.GPXParser;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.StorageNotMountedException;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ExportProgramTrack {

    /**
     * onShowProgressBar gets a message to show and null to hide. Once the worker has run, results
     * arrive on the main thread, but failures found before the worker starts call onError directly
     * on the calling thread.
     */
    public interface OnProgramMapsExport {
        void onError(String msg);

        void onFinish(String outputpath);

        void onShowProgressBar(String msg);
    }


    /**
     * Used for strings, system services, the track database and the cache directory, and stays
     * referenced by the background task until it ends.
     */
    @NonNull
    private final Context context;

    public ExportProgramTrack(@NonNull Context context) {
        this.context = context;
    }


    /**
     * Returns as soon as the task is queued, and track_uid selects the stored track. A missing
     * storage, a null notification manager or a failing first notify calls onError synchronously
     * and starts no background work.
     */
    public void executeTrackExport(long track_uid, @NonNull final OnProgramMapsExport onProgramMapsExport) {
        MyLog.info("");
        try {
            Utils.isExternalStorageExistOrThrowException();
        } catch (StorageNotMountedException exception) {
            MyLog.error(exception.getMessage());
            onProgramMapsExport.onError(exception.getMessage());
            return;
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
        if (notificationManager == null) {
            MyLog.error("notificationManager==null");
            onProgramMapsExport.onError("notificationManager error");
            return;
        }

        // The channel is created only when missing, so repeated exports reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Willkommen bei Android 8.0 oder höher!
            if (notificationManager.getNotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT) == null) {
                CharSequence name = context.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT, name, importance);
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        // The chained build() result is not used; notify below builds the notification again from
        // this configured builder.
        mBuilder.setContentTitle(context.getString(R.string.app_name))
                .setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT)
                .setContentText(context.getString(R.string.universaltext_exporting_data))
                .setOngoing(true)
                .setOnlyAlertOnce(true)   // so bei Update keine Vibration
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_upload))
                .build();
        // A failing first notification ends the export before any thread work, so the listener
        // gets onError and never a progress bar.
        try {
            notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_MAPSPROGRAM, mBuilder.build());
        } catch (Exception exception) {
            MyLog.error(exception.getMessage());
            onProgramMapsExport.onError(exception.getMessage());
            return;
        }

        // Shown with the exporting text; the worker later passes null to hide it.
        onProgramMapsExport.onShowProgressBar(context.getString(R.string.universaltext_exporting_data));


        Handler handler;
        // The executor keeps database and file work off the calling thread, and the handler on the
        // main looper brings each result back for the listener and the final notification.
        ExecutorService exservice = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());


        exservice.execute(() -> {
            // Stays empty unless writing the file fails; an empty value is one of the success
            // conditions checked on the main thread.
            String errormsg = "";
            Database_Allgemein_Track database_allgemeinTrack = new Database_Allgemein_Track(context);
            TrackParameter trackParameter = database_allgemeinTrack.getUIDData_Track(track_uid);
            // An unknown uid ends the export through the handler, like any other error.
            if (trackParameter == null) {
                MyLog.error("trackParameter == null");
                handler.post(() -> {
                    String msg_error = context.getString(R.string.event_activity_toast_error);
                    mBuilder.setSmallIcon(R.drawable.icon_black_red_false);
                    mBuilder.setOngoing(false);
                    mBuilder.setContentText(msg_error);
                    onProgramMapsExport.onShowProgressBar(null);
                    onProgramMapsExport.onError(msg_error);
                    try {
                        notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_MAPSPROGRAM, mBuilder.build());
                    } catch (Exception exception) {
                        MyLog.error(exception.getMessage());
                    }
                });
                return;
            }

            // The coordinates are looked up by the uid stored in the loaded parameters.
            ArrayList<LatLngEle> list_coords = database_allgemeinTrack.getAll_Track_Data_For_Track_UID(trackParameter.getUid());

            // kk is the hour from 1 to 24, so five minutes and nine seconds after midnight formats
            // as 240509 in the time part. The stamp only appears in fallback file names.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_kkmmss");
            // Joda moves the current instant into the device zone as a local date-time before
            // turning it into a Date for the formatter.
            String date = formatter.format(
                    DateTime.now()
                            .toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()))// Zeitzone vom Device ansetzen
                            .toLocalDateTime()
                            .toDate()
            );

            // Each coordinate becomes one waypoint, in the order the database returned them, with
            // latitude, longitude and elevation only. An empty list still produces a track with no
            // points.
            ArrayList<Waypoint> arrayWaypoints = new ArrayList<>();
            for (LatLngEle latLngEle : list_coords) {
                Waypoint waypoint = new Waypoint();
                waypoint.setLatitude(latLngEle.getLatitude());
                waypoint.setLongitude(latLngEle.getLongitude());
                waypoint.setElevation(latLngEle.getElevation());
                arrayWaypoints.add(waypoint);
            }

            Track track = new Track();
            track.setName(trackParameter.getName());
            track.setDescription(trackParameter.getNotice());
            track.setComment("Created with " + context.getString(R.string.app_name) + " - " + MyHomeFIT.APP_VERSION_STRING);
            track.setTrackPoints(arrayWaypoints);

            // The GPX holds exactly this one track.
            HashSet<Track> tracks = new HashSet<>();
            tracks.add(track);

            GPX gpx = new GPX();
            gpx.setCreator(context.getString(R.string.app_name));
            gpx.setVersion("1.1");
            gpx.setTracks(tracks);

            String name;
            // Null, empty or one-character names fall back to Route_Program_ plus the timestamp.
            if (trackParameter.getName() == null || trackParameter.getName().isEmpty() || (trackParameter.getName().length() < 2))
                name = "Route_Program_" + date + ".gpx";
            else {
                try {
                    // The first replace drops every character outside printable ASCII except
                    // newline, carriage return and tab. The second turns each run of
                    // non-alphanumeric ASCII characters into one underscore. For example, uid 7
                    // and the name "Mein Lauf #2" give 7_Mein_Lauf_2, and "Über" loses the Ü and
                    // becomes 7_ber.
                    String value = track_uid + "_" + trackParameter.getName().replaceAll("[^\\n\\r\\t\\p{Print}]", "")
                            .replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_"); // erzeugt ein match für alle Sonderzeichen und ersetze diese durch "_"

                    // The uid prefix counts toward the 30-character cut, so a file name is at most
                    // 34 characters with the extension.
                    if (value.length() > 30)
                        name = value.substring(0, 30) + ".gpx";
                    else
                        name = value + ".gpx";
                } catch (Exception ignored) {
                    // Any exception while building the name falls back to the timestamped name.
                    name = "Route_Program_" + date + ".gpx";
                }
            }

            // The file goes to the app cache first; an existing file of the same name is
            // overwritten.
            File result = new File(context.getCacheDir(), name);
            String filename = null;
            // filename is set only after writeGPX returns, so it stays null on any caught failure
            // and the copy step is skipped.
            try (FileOutputStream ostream = new FileOutputStream(result)) {

                new GPXParser().writeGPX(gpx, ostream);

                ostream.close();
                filename = name;
            } catch (IOException exception) {
                MyLog.error(exception.getMessage());
                errormsg = context.getString(R.string.universaltext_error_writing_file);
            } catch (ParserConfigurationException | TransformerException exception) {
                MyLog.error(exception.getMessage());
                errormsg = context.getString(R.string.export_error_generate_file);
            }


            // The copy result replaces filename, and a null or empty result counts as a failure on
            // the main thread.
            if (filename != null) {
                // Copy from Cache to dir
                filename = FilePermissionAndroid11.copyFromCacheToDirectory(context, filename, "text/txt", true);
                MyLog.info("filename: " + filename);
            }

            // Effectively final copies for capture by the lambda below.
            final String filename_final = filename;
            String finalErrormsg = errormsg;
            handler.post(() -> {
                String msg = finalErrormsg;
                String msg_fertig = context.getString(R.string.export_content_fertig) + "\n";
                // Success needs no error message and a non-empty copied name. If the write
                // succeeded but the copy returned nothing, the else branch falls back to the
                // generic write-error text.
                if (msg.isEmpty() && filename_final != null && !filename_final.isEmpty()) {
                    msg = msg_fertig + context.getString(R.string.export_content_datei_exportiert) + " " + filename_final;
                    mBuilder.setSmallIcon(R.drawable.icon_black_green_check);
                    onProgramMapsExport.onShowProgressBar(null);
                    onProgramMapsExport.onFinish(filename_final);

                    // Google Analytics
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    mFirebaseAnalytics.logEvent("Export_TrackProgram", null);
                } else {
                    if (msg.isEmpty())
                        msg = context.getString(R.string.universaltext_error_writing_file);
                    mBuilder.setSmallIcon(R.drawable.icon_black_red_false);
                    onProgramMapsExport.onShowProgressBar(null);
                    onProgramMapsExport.onError(msg);
                }
                // The final state is not ongoing, so the user can dismiss it, and private
                // visibility hides its text on a secure lock screen.
                mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
                mBuilder.setContentTitle(context.getString(R.string.app_name));
                mBuilder.setOngoing(false);
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                mBuilder.setContentText(msg);
                try {
                    notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_MAPSPROGRAM, mBuilder.build());
                } catch (Exception exception) {
                    MyLog.error(exception.getMessage());
                }

            });
        });
        // shutdown lets the queued task finish but accepts no more and does not wait, so the
        // method returns right away.
        exservice.shutdown();
    }
}
