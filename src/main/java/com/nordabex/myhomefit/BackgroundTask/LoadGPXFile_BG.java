/*
 * Parses a GPX document from the wrapper's input stream in the background and collects every track
 * point of every track. Each point becomes an elevation-aware point and a plain map coordinate,
 * and the bounding box of all of them is computed. Track name, description and the count of points
 * without elevation go into the wrapper's trackParameter; the point lists and bounds go onto the
 * same wrapper, which is returned. A parse failure, a file with no tracks or one with no track
 * points sets the exception field and returns null. onPostExecute then reports either the wrapper
 * or that exception through OnLoadGPXFile.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.os.AsyncTask;

import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.GPXWriter.Beans.GPX;
import com.nordabex.myhomefit.GPXWriter.Beans.Track;
import com.nordabex.myhomefit.GPXWriter.Beans.Waypoint;
import com.nordabex.myhomefit.GPXWriter.GPXParser;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LoadGPXFile_BG extends AsyncTask<Gpx_Wrapper, Void, Gpx_Wrapper> {

    /**
     * Null unless a step in doInBackground failed; onPostExecute reads it to decide which listener
     * method to call.
     */
    private Exception exception;

    /**
     * Interface to present the Error and the result
     */
    public interface OnLoadGPXFile{
        void onLoadGPXFileCompleted(Gpx_Wrapper gpx_wrapper);
        void onLoadGPXFileError(Exception gpxParseException);
    }

    private final OnLoadGPXFile listener;

    /**
     * Background Task to convert the inputStream from the GPX-File into an Gpx_Wrapper Object
     * @param listener receives the result or the error
     */
    public LoadGPXFile_BG(OnLoadGPXFile listener){
        this.listener = listener;
    }

    protected Gpx_Wrapper doInBackground(Gpx_Wrapper... params) {

        // The wrapper must carry an inputStream and a non-null trackParameter; trackParameter is
        // only touched at the end, after all checks have passed.
        Gpx_Wrapper gpx_wrapper = params[0];

        //Read GPX
        GPXParser gpxParser = new GPXParser();
        GPX gpx;
        // I/O errors and XML setup or syntax errors are mapped to two generic messages; the
        // underlying exception text only reaches the log.
        try {
            gpx = gpxParser.parseGPX(gpx_wrapper.inputStream);
        } catch (IOException e) {
            MyLog.error("Error:" + e.getMessage());
            exception = new Exception("Unknown Error reading File");
            return null;
        } catch (ParserConfigurationException | SAXException e) {
            MyLog.error("Error:" + e.getMessage());
            exception = new Exception("Unknown Error xml parsing File");
            return null;
        }

        //Failure reading GPX
        if(gpx == null){
            MyLog.error("Fehler beim Lesen der GPX-Datei.");
            exception = new Exception("Unknown Error parsing File");
            return null;
        }
        //Failure no tracks
        if( !(gpx.getTracks()!=null && gpx.getTracks().size() >= 1) ){
            MyLog.error("Kein TrackParameter in der GPX-Datei.");
            exception = new Exception("Error: No TrackParameter in File");
            return null;
        }

        //get tracks and name
        ArrayList<LatLngEle> latLngEles = new ArrayList<>();
        ArrayList<LatLng> latLngs = new ArrayList<>();
        HashSet<Track> alltracks = gpx.getTracks();
        // Both default to empty strings. Tracks come from a HashSet, so when several tracks carry
        // a name or description the last one iterated wins, and that order is not defined.
        String newTrackName = "";
        String notice = "";
        // Counts points whose elevation is missing or exactly 0, summed over all tracks, so the
        // per-track log line shows a running total.
        int nodata_waypoints = 0;
        // Tracks összeszedes
        if (alltracks != null) {
            MyLog.debug("Tracks Found. Begin writing data to stream");
            for (Track track : gpx.getTracks()) {

                if(track.getName() != null) newTrackName = track.getName();
                if(track.getComment() != null)  MyLog.info("Comment: " + track.getComment());
                if(track.getDescription() != null) notice = track.getDescription();
                if(track.getSrc() != null) MyLog.info("Src: " + track.getSrc());
                if(track.getNumber() != null) MyLog.info("Number: " + track.getNumber());
                if(track.getType() != null) MyLog.info("Type: " + track.getType());
                if(track.getExtensionsParsed() > 0) MyLog.info("Extension: " + track.getExtensionsParsed());

                if(track.getTrackPoints() != null){
                    MyLog.info("Waypoints: " + track.getTrackPoints().size());
                    double elevation;
                    for (Waypoint waypoint : track.getTrackPoints() ) {
                        // Reset per point so a missing elevation is stored as 0. For elevations
                        // null, 0 and 312.5 the stored values are 0, 0 and 312.5, and
                        // nodata_waypoints becomes 2.
                        elevation = 0;

                        if(waypoint.getElevation() != null){
                            elevation = waypoint.getElevation();

                            if(elevation == 0){
                                nodata_waypoints++;
                            }
                        } else {
                            nodata_waypoints++;
                        }

                        latLngEles.add(new LatLngEle(waypoint.getLatitude(), waypoint.getLongitude(), elevation));
                        latLngs.add(new LatLng(waypoint.getLatitude(), waypoint.getLongitude()));
                    }
                    MyLog.info("Elevations: " + nodata_waypoints);
                }
            }
            MyLog.debug("Tracks Found. End writing data to stream");
        }

        //Failure no trackpoints
        if (latLngEles.isEmpty()) {
            MyLog.error("Kein Trackpunkte in der GPX-Datei.");
            exception = new Exception("Error: No Trackpoints in File");
            return null;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // include all LatLng points in the bounds
        for (int i = 0; i < latLngs.size(); i++) {
            builder.include(latLngs.get(i));
        }
        LatLngBounds bounds = builder.build();

        //Werte uebernehmen
        gpx_wrapper.trackParameter.setCountNoElevation( nodata_waypoints);
        gpx_wrapper.trackParameter.setName(newTrackName);
        gpx_wrapper.trackParameter.setNotice(notice);
        gpx_wrapper.latLngEles = latLngEles;
        gpx_wrapper.latLngs = latLngs;
        gpx_wrapper.bounds = bounds;

        return gpx_wrapper;
    }

    protected void onPostExecute(Gpx_Wrapper gpx_wrapper) {
        MyLog.info("");
        if(exception==null) {
            if (listener != null)
                listener.onLoadGPXFileCompleted(gpx_wrapper);
        }else{
            if (listener != null)
                listener.onLoadGPXFileError(exception);
        }
    }
}
