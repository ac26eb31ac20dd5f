/*
 * Imports a GPX track as a chain of background stages that hand one Gpx_Wrapper along, each stage
 * filling in or reading more of it. readGPXFile opens the file and starts LoadGPXFile_BG. When
 * more than three points lack elevation, the user may choose to fetch them through
 * ElevationBackground. GenerateSportTarget_Maps_Background then runs, the track row is inserted,
 * and WriteGPXtoDB_Background writes the data for that row. A dialog to edit the title and notice
 * ends the import. Every completion method here is the callback of the stage before it, and all
 * progress and outcome reports go to the OnImportGPXFile listener, where a null progress message
 * hides the bar.
 */
package com.nordabex.myhomefit.Import;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nordabex.myhomefit.BackgroundTask.ElevationBackground;
import com.nordabex.myhomefit.BackgroundTask.GenerateSportTarget_Maps_Background;
import com.nordabex.myhomefit.BackgroundTask.Gpx_Wrapper;
import com.nordabex.myhomefit.BackgroundTask.LoadGPXFile_BG;
import com.nordabex.myhomefit.BackgroundTask.WriteGPXtoDB_Background;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Track;
import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.TrackParameter;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Passes itself as the callback object to every background task it starts, so the overridden
 * completion methods below are what move the import from one stage to the next.
 */
public class ImportGPXFile implements LoadGPXFile_BG.OnLoadGPXFile,
                                      GenerateSportTarget_Maps_Background.OnGenerateSportTarget_Maps_Completed,
                                      WriteGPXtoDB_Background.OnWriteGPXCompleted,
                                      ElevationBackground.OnElevationCompleted{

    // #############################################################################################
    //
    // #############################################################################################
    //
    public ImportGPXFile(
            AppCompatActivity aac,
            OnImportGPXFile activity) {
        // The activity is the context for strings, the content resolver, database helpers, dialogs
        // and toasts, so it must outlive the whole chain.
        this.activity = aac;
        this.listener = activity;
    }

    private final AppCompatActivity activity;
    /**
     * Receives progress messages and the final onSuccess or onError for the import.
     */
    private     final OnImportGPXFile listener;

    //==============================================================================================
    //
    //==============================================================================================
    //
    public void readGPXFile(
            String fileName,
            Uri fileUri) {
        try {
            // Progress is shown before the file is opened; if opening fails, the catch block hides
            // it again.
            listener.onShowProgressBar(activity.getString(R.string.programlist_activity_read_gpx));
            File file = new File(fileName);
            // Hole File

            Gpx_Wrapper gpx_wrapper = new Gpx_Wrapper();
            gpx_wrapper.trackParameter = new TrackParameter();
            // The plain file name is stored as the track's file name even when a content URI is
            // used for reading.
            gpx_wrapper.trackParameter.setFileName(fileName);
            InputStream inputStream;
            // A content URI takes priority; the file path is only opened when no URI is given.
            if (fileUri != null) {
                inputStream = activity.getContentResolver().openInputStream(fileUri);
            }
            else {
                inputStream = new FileInputStream(file);
            }
            // The open stream is handed to the background task and is not closed here.
            gpx_wrapper.inputStream = inputStream;

            // Runs asynchronously; the result comes back in onLoadGPXFileCompleted or
            // onLoadGPXFileError.
            new LoadGPXFile_BG( ImportGPXFile.this).execute( gpx_wrapper);

        }
        catch (FileNotFoundException exception) {
            // Only a failure to open the file is caught here; errors while parsing are reported
            // through onLoadGPXFileError.
            listener.onShowProgressBar(null);
            showToast(R.string.universaltext_error_reading_file);
            MyLog.error("Error:" + exception.getMessage());
            listener.onError();
        }
    }

    @Override
    public void onLoadGPXFileCompleted(@NonNull Gpx_Wrapper gpxWrapper) {
        // Hides the load progress before either branch, because the elevation question is a modal
        // dialog.
        listener.onShowProgressBar(null);

        // More than three points without elevation triggers the question: four missing asks the
        // user, while three missing goes straight on without asking.
        if (gpxWrapper.trackParameter.getCountNoElevation() > 3){
            askForElevation(gpxWrapper);
        }
        else {
            listener.onShowProgressBar(
                activity.getString(R.string.generatesporttarget_maps_background_startmessage));

            generateSportTarget_Maps(gpxWrapper);
        }
    }

    @Override
    public void onLoadGPXFileError(Exception e) {
        // The toast shows the background task's exception message as it stands.
        this.showToast(e.getMessage());
        listener.onShowProgressBar(null);
        listener.onError();
    }

    //==============================================================================================
    //
    //==============================================================================================
    //
    private void generateSportTarget_Maps(@NonNull Gpx_Wrapper gpxWrapper) {
        MyLog.info("");

        // Its result arrives in onGenerateSportTarget_Maps_Completed.
        new GenerateSportTarget_Maps_Background(this).execute(gpxWrapper);
    }

    @Override
    public void onGenerateSportTarget_Maps_Completed(Gpx_Wrapper gpxWrapper){
        // An errorcode of 0 means success; any other value ends the import with an error toast.
        if (gpxWrapper.errorcode == 0) {
            listener.onShowProgressBar(
                    activity.getString(R.string.maps_editor_activity_write_gpxfile));

            // Das Insert passiert bereits hier ...
            Database_Allgemein_Track dbAllgemein_Track = new Database_Allgemein_Track(activity);
            // The track row is inserted first so that its uid exists before the point data is
            // written; a result of -1 means the insert failed.
            long uid = dbAllgemein_Track.insertData_Track(gpxWrapper.trackParameter);

            if (uid == -1) {
                // Error beim Insert in die DB
                listener.onShowProgressBar(null);

                showToast(R.string.programlist_activity_error_insert_db);

                listener.onError();
            } else {
                // das wurde beim Insert eingetragen
                gpxWrapper.trackParameter.setUid(uid);

                // The uid stored in trackParameter tells the write task which track row the data
                // belongs to.
                new WriteGPXtoDB_Background(activity, this).execute(gpxWrapper);
            }
        }
        else {
            listener.onShowProgressBar(null);

            showToast(activity.getString(R.string.generatesporttarget_maps_background_error_1));

            listener.onError();
        }
    }

    //=============================================================================================
    //
    //=============================================================================================
    //
    @Override
    public void onWriteGPXCompleted(@NonNull Gpx_Wrapper gpxWrapper) {
        // This helper is only needed in the failure branch, to remove the row that was inserted
        // earlier.
        Database_Allgemein_Track dbAllgemein_track = new Database_Allgemein_Track(activity);
        listener.onShowProgressBar(null);
        // Only the exact status "OK" counts as success; any other status text is appended to the
        // error toast.
        if (gpxWrapper.status.equals("OK")) {
            // Reports the number of track points to analytics before the title dialog opens.
            firebase_send_mapsImport_Finish(gpxWrapper.latLngEles.size());

            // jetzt muss gefragt weden ob Trackname OK.
            listener.onShowProgressBar(null);
            // Wir koennen sofort in editTitle() springen ...
            editTitle(gpxWrapper.trackParameter.getUid());
        } else {
            showToast(activity.getString(R.string.maps_editor_activity_write_gpxfile_error_not_ok)+
                    gpxWrapper.status);

            // Deletes the row inserted in onGenerateSportTarget_Maps_Completed, so a failed write
            // leaves no incomplete track behind.
            dbAllgemein_track.delete_Track(gpxWrapper.trackParameter.getUid());
            listener.onError();
        }
    }

    //=============================================================================================
    //
    //=============================================================================================
    //
    @SuppressLint("InflateParams")
    public void editTitle(long trackUid) {
        MyLog.info("");
        Database_Allgemein_Track dbTrack_Meta = new Database_Allgemein_Track(activity);
        // The dialog is prefilled with the title and notice currently stored for the track.
        String trackTitle = dbTrack_Meta.getTitle_Track_For_Track_UID(trackUid);
        String notice = dbTrack_Meta.getNotice_Track_For_Track_UID(trackUid);

        // Define View ...
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(activity);
        View mView;
        // Inflated without a parent because the dialog supplies the container, which is why the
        // lint warning is suppressed.
        mView = layoutInflaterAndroid.inflate(
                R.layout.dialog_message_tourinfo,
                null);

        EditText etTitle = (EditText) mView.findViewById(R.id.etTitle);
        EditText etNotice = (EditText) mView.findViewById(R.id.etSnippet);
        etTitle.setText(trackTitle);
        etNotice.setText(notice);

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
        dialog.setView(mView);

        final AlertDialog aletrDialog = dialog.create();
        // Back or a tap outside cancels like the cancel button, and both end the import.
        aletrDialog.setOnCancelListener(dialog1 -> listener.onSuccess());
        aletrDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.universaltext_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The texts are read back from the dialog's own views, which are the
                            // views inflated above.
                            String trackTitle = ((EditText) aletrDialog.findViewById(R.id.etTitle)).getText().toString();
                            String notice = ((EditText) aletrDialog.findViewById(R.id.etSnippet)).getText().toString();
                            // An empty title is replaced by the standard text filled with the
                            // current time in the pattern yyyy-MM-dd HH:mm.
                            if (trackTitle.equals("")) {
                                trackTitle = String.format(
                                        activity.getString(R.string.maps_editor_activity_askforname_standardtext),
                                        DateTime.now().toString("yyyy-MM-dd HH:mm"));
                            }
                            // The OK button does not fire the cancel listener, so this path
                            // reports success only through updateTitleNotice.
                            updateTitleNotice(trackUid, trackTitle, notice);
                        }
                    });
        aletrDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.universaltext_abbruch),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling fires the cancel listener set above. The track is already
                            // stored, so this only skips the title change.
                            dialog.cancel();
                        }
                    });

        aletrDialog.show();
    }

    //==============================================================================================
    //
    //==============================================================================================
    //
    private void updateTitleNotice(long trackUid, String trackTitle, String notice) {
        MyLog.info("");

        Database_Allgemein_Track dbTrackMeta = new Database_Allgemein_Track(activity);

        // Saves the edited title and notice and then completes the import.
        dbTrackMeta.updateTrack_TitleNotice(trackUid, trackTitle, notice);

        listener.onSuccess();
    }

    //==============================================================================================
    //
    //==============================================================================================
    //
    private void askForElevation(@NonNull Gpx_Wrapper gpxWrapper){
        // On Lollipop and later the user can choose between fetching elevation and going on
        // without it; older versions only show a notice with OK.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Sicherheitsabfrage
            String fmtWarning = String.format(
                    activity.getString(R.string.retrivefile_background_error_5),
                    gpxWrapper.trackParameter.getCountNoElevation(),
                    gpxWrapper.latLngEles.size());

            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
            dialog.setIcon(R.mipmap.ic_launcher);
            // The dialog cannot be dismissed, so one of its buttons must run and continue or end
            // the import.
            dialog.setCancelable(false);
            dialog.setTitle(R.string.app_name);
            dialog.setMessage(fmtWarning);
            dialog.setPositiveButton(R.string.universaltext_ja, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    MyLog.info("Hole Hoehendaten");
                    getElevation(gpxWrapper);
                }
            });

            dialog.setNegativeButton(R.string.universaltext_nein, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Going on without elevation needs more than three points that have it. With
                    // 100 points and 98 missing, only 2 remain and the import stops; with 90
                    // missing, 10 remain and it continues.
                    if (gpxWrapper.latLngEles.size() - gpxWrapper.trackParameter.getCountNoElevation() > 3) {
                        MyLog.info("Mach so weiter");
                        generateSportTarget_Maps(gpxWrapper);
                    }
                    else {
                        MyLog.info("Abbruch, zu wenig Hoehendaten");
                        showToast(R.string.retrivefile_background_error_7);
                        // No progress bar needs hiding here because onLoadGPXFileCompleted already
                        // hid it.
                        listener.onError();
                    }
                }
            });
            dialog.show();
        }
        else {
            String fmtWarning = String.format(
                    activity.getString(R.string.retrivefile_background_error_5a),
                    gpxWrapper.trackParameter.getCountNoElevation(),
                    gpxWrapper.latLngEles.size());

            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setCancelable(false);
            dialog.setTitle(R.string.app_name);
            dialog.setMessage(fmtWarning);
            dialog.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The same rule of more than three points with elevation applies when fetching
                    // is not offered.
                    if (gpxWrapper.latLngEles.size() - gpxWrapper.trackParameter.getCountNoElevation() > 3) {
                        MyLog.info("Mach so weiter");
                        generateSportTarget_Maps(gpxWrapper);
                    }
                    else {
                        MyLog.info("Abbruch, zu wenig Hoehendaten");
                        showToast(R.string.retrivefile_background_error_7);
                        listener.onError();
                    }
                }
            });
            dialog.show();
        }
    }

    //==============================================================================================
    // Lade fehlende Hoehendaten
    //==============================================================================================
    //
    private void getElevation(@NonNull Gpx_Wrapper gpxWrapper) {
        MyLog.info("");
        listener.onShowProgressBar(activity.getString(R.string.elevation_background_startmessage));

        // The elevation task reads plain coordinates from gpxWrapper.latLngs, so they are copied
        // out of latLngEles first, in the same order.
        ArrayList<LatLng> latLngs = new ArrayList<>();
        for (LatLngEle latLngEle : gpxWrapper.latLngEles) {
            latLngs.add(latLngEle.getLatLng());
        }
        gpxWrapper.latLngs = latLngs;

        ElevationBackground elevationBackground = new ElevationBackground(activity, this);
        elevationBackground.execute(gpxWrapper);
    }

    @Override
    public void onElevationCompleted(Gpx_Wrapper gpxWrapper) {
        // A null wrapper, or one missing its parameters or points, is treated as a failed
        // elevation lookup.
        if (gpxWrapper == null || gpxWrapper.trackParameter == null || gpxWrapper.latLngEles == null) {
            listener.onShowProgressBar(null);
            showToast(R.string.elevation_background_error_1);
            listener.onError();
        } else {
            // After a successful lookup the import continues on the same path as when no elevation
            // was missing.
            generateSportTarget_Maps(gpxWrapper);
        }
    }

    //==============================================================================================
    //
    //==============================================================================================
    //
    private void showToast(int id) {
        Toast toast = Toast.makeText(this.activity, id, Toast.LENGTH_LONG);
        toast.show();
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(this.activity, message, Toast.LENGTH_LONG);
        toast.show();
    }

    //==============================================================================================
    //
    //==============================================================================================
    //
    public interface OnImportGPXFile {
        public void onShowProgressBar(String message);
        public void onSuccess();
        public void onError();
    }

    //=============================================================================================
    // Sende Mitteilung an Firebase
    //=============================================================================================
    //
    private void firebase_send_mapsImport_Finish(int count_LatLng) {
        Bundle parms = new Bundle();

        MyLog.info("");

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // The event carries the number of imported track points.
        parms.putInt("maps_trackpoint_count", count_LatLng);
        mFirebaseAnalytics.logEvent("maps_import", parms);
        MyLog.info("Send");
    }
}
