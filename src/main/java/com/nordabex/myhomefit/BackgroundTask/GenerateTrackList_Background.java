/*
 * Turns a parsed Gpx into a list of LatLng points on a background thread and delivers it to a
 * listener on the UI thread. Only the first track's first segment is read, and its points keep
 * their order. When tracks, segments or points are missing, doInBackground logs an error and
 * returns null, and onPostExecute passes that null on.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.os.AsyncTask;

import com.nordabex.myhomefit.GPXParser.Domain.Gpx;
import com.nordabex.myhomefit.GPXParser.Domain.Track;
import com.nordabex.myhomefit.GPXParser.Domain.TrackPoint;
import com.nordabex.myhomefit.GPXParser.Domain.TrackSegment;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GenerateTrackList_Background extends AsyncTask<Gpx, Void, ArrayList<LatLng>> {
    public interface OnGenerateTrackListCompleted {
        void onGenerateTrackListCompleted(ArrayList<LatLng> result);
    }

    private OnGenerateTrackListCompleted listener;

    public GenerateTrackList_Background(OnGenerateTrackListCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<LatLng> doInBackground(Gpx... gpx) {
        // Stays null on every failure path, and the listener receives that null.
        ArrayList<LatLng> resultLatLngList = null;
        //Parsing des GPX-Files
        List<Track> trackList = gpx[0].getTracks();
        // Only the first track and its first segment are read; an empty track or segment list
        // gives null like missing points.
        if( trackList == null || trackList.size() == 0
                || trackList.get(0).getTrackSegments() == null || trackList.get(0).getTrackSegments().size() == 0) {
            MyLog.error("Error parsing TrackParameter");
            return null;
        }
        // Further segments of the first track are never read, so a track split into segments loses
        // every part after the first.
        TrackSegment segment = trackList.get(0).getTrackSegments().get(0);
        List<TrackPoint> trackPointList = segment.getTrackPoints();

        if( trackPointList == null || trackPointList.size() == 0) {
            MyLog.error("Error parsing TrackParameter");
            return null;
        }

        MyLog.info("Parsing TrackParameter i.O.");
        resultLatLngList = new ArrayList<>();

        //Baue ArrayList LatLng
        LatLng latlng;
        for( TrackPoint trackPoint : trackPointList ) {
            // Elevation is dropped; only latitude and longitude are copied.
            latlng = new LatLng(trackPoint.getLatitude().doubleValue(), trackPoint.getLongitude().doubleValue());
            resultLatLngList.add(latlng);
        }

        return resultLatLngList;
    }

    @Override
    protected void onPostExecute(ArrayList<LatLng> result) {
        MyLog.info("");
        // The listener must cope with a null result when parsing found no points.
        if (listener != null) {
            listener.onGenerateTrackListCompleted(result);
        }
    }
}
