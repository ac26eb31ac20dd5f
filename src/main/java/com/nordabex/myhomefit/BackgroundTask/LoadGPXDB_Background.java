/*
 * Loads the stored track points of one track from the local database off the main thread. It turns
 * them into map coordinates and a bounding box, and hands the filled wrapper back through
 * OnLoadDB. doInBackground reads the uid from the wrapper's trackParameter and queries
 * Database_Allgemein_Track. It then writes latLngEles, latLngs and bounds onto the same wrapper it
 * received. Failures are stored in the exception field instead of being thrown. onPostExecute, on
 * the UI thread, closes the database before choosing the error or success callback from that
 * field.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.content.Context;
import android.os.AsyncTask;

import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Track;
import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class LoadGPXDB_Background extends AsyncTask<Gpx_Wrapper, Void, Gpx_Wrapper> {

    /**
     * Set by doInBackground on failure and read by onPostExecute to pick the callback; null means
     * the load succeeded.
     */
    private Exception exception;
    private Database_Allgemein_Track database_allgemein_track;


    /**
     * The database helper created here is closed in onPostExecute, so it is meant to serve a
     * single run of this task.
     */
    public LoadGPXDB_Background(Context context, OnLoadDB listener){
        this.listener = listener;
        this.database_allgemein_track = new Database_Allgemein_Track(context);
    }

    /**
     * Interface to present the Error and the result
     */
    public interface OnLoadDB{
        void onLoadDBCompleted(Gpx_Wrapper gpx_wrapper);
        void onLoadGPXDBError(Exception error);
    }

    private final OnLoadDB listener;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    protected Gpx_Wrapper doInBackground(Gpx_Wrapper... params) {

        Gpx_Wrapper gpx_wrapper = params[0];
        // Only the first parameter is used; a null wrapper or a missing trackParameter ends the
        // run before the database is queried.
        if(gpx_wrapper == null || gpx_wrapper.trackParameter == null){
            MyLog.error("Fehler bei uebergabe");
            exception = new Exception("Error 0");
            return null;
        }

        gpx_wrapper.latLngEles = database_allgemein_track.getAll_Track_Data_For_Track_UID(gpx_wrapper.trackParameter.getUid());
        // A null or empty result is treated as an error, which also keeps
        // LatLngBounds.Builder.build from being reached with no points, where it would throw.
        if(gpx_wrapper.latLngEles == null || gpx_wrapper.latLngEles.size() == 0){
            MyLog.error("Nichts in der DB");
            exception = new Exception("No Trackpoints in DB");
            return null;
        }

        MyLog.info("Gefundene Trackpunkte in DB: " + gpx_wrapper.latLngEles.size());

        //LatLng einlesen
        ArrayList<LatLng> latLngs = new ArrayList<>();
        for (LatLngEle latLngEle : gpx_wrapper.latLngEles) {
            latLngs.add(new LatLng(latLngEle.getLatitude(),latLngEle.getLongitude()));
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // include all LatLng points in the bounds
        for (int i = 0; i < latLngs.size(); i++) {
            builder.include(latLngs.get(i));
        }
        // The bounds enclose every stored track point, so a track of one point yields a zero-sized
        // box around it.
        LatLngBounds bounds = builder.build();

        //Werte übernehmen
        gpx_wrapper.latLngs = latLngs;
        gpx_wrapper.bounds = bounds;

        return gpx_wrapper;
    }

    protected void onPostExecute(Gpx_Wrapper gpx_wrapper) {
        MyLog.info("");
        database_allgemein_track.closeDatabase();
        MyLog.info("");
        // The exception field decides the outcome; on success the wrapper handed over is the one
        // filled in doInBackground.
        if(exception==null) {
            if (listener != null)
                listener.onLoadDBCompleted(gpx_wrapper);
        }else{
            if (listener != null)
                listener.onLoadGPXDBError(exception);
        }
    }
}
