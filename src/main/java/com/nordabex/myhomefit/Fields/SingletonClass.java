/*
 * Holds process-wide shared state for track-based training: incline limits, map display settings,
 * the loaded GPX points and bounds, an overview bitmap and the data used to compute the next
 * position. calc_NewPos hands the stored NewPos_Data to a NewPos_Calc task and registers a
 * callback. When the task reports back through onCalcNewPosCompleted, its output replaces the
 * stored data and the callback runs, so each calculation starts from the previous result. clear
 * drops the track data and the static reference, so the next getInstance builds a fresh object
 * with default values.
 */
package com.nordabex.myhomefit.Fields;

import android.graphics.Bitmap;

import com.nordabex.myhomefit.BackgroundTask.NewPos_Calc;
import com.nordabex.myhomefit.BackgroundTask.NewPos_Data;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class SingletonClass implements NewPos_Calc.OnNewPos_Calc_Completed {

    private static SingletonClass sSoleInstance;

    /**
     * Defaults used until a setter changes them; maxSteigung starts at 0 because it has no
     * initializer.
     */
    private int basisLevelIncline = 3;
    private int maxLevelIncline_InitSteigung = 16;
    private int maxLeveldevice = 16;
    private int maxSteigung;
    private int mapType = 0;
    private boolean mapMarker = false;

    private TrackParameter trackParameter;          // Parameter des Tracks
    private NewPos_Data newPos_data;                // Daten für die Positionsberechnung
    private ArrayList<LatLngEle> gpxLatLngEles;     // Daten aller GPX Punkte
    private ArrayList<LatLng> gpxLatLngs;           // Daten aller GPX Punkte
    private LatLngBounds gpxBounds;                 // GpxBounding des geladenen GPX Files
    private Bitmap mapsOverviewBitmap;

    /**
     * Only one callback is kept; each calc_NewPos call replaces the one before it.
     */
    private OnCalc_NewPosCompleted calc_NewPos_Callback;

    public interface OnCalc_NewPosCompleted{
        void onCalc_NewPosCompleted();
    }

    /**
     * Throws if an instance already exists, so a second construction fails instead of splitting
     * the shared state.
     */
    private SingletonClass() {
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static SingletonClass getInstance() {
        if (sSoleInstance == null) {
            synchronized (SingletonClass.class) {
                if (sSoleInstance == null) {
                    sSoleInstance = new SingletonClass();
                }
                MyLog.error("");
            }
        }
        return sSoleInstance;
    }

    /**
     * Also clears the static reference, so callers still holding this object keep its map
     * settings, levels and bitmap, while getInstance starts over with defaults.
     */
    public void clear() {
        trackParameter = null;
        newPos_data = null;
        gpxLatLngEles = null;
        gpxLatLngs = null;
        gpxBounds = null;
        sSoleInstance = null;
    }

    /**
     * The callback is stored before the task starts, so it is already in place when completion is
     * reported. The task receives whatever newPos_data holds at that moment, which is null if
     * nothing was set.
     */
    public void calc_NewPos(OnCalc_NewPosCompleted callback){
        calc_NewPos_Callback = callback;
        // Neuer Task: BackgroundTask ================
        NewPos_Calc calculation_backgroung = new NewPos_Calc(this);
        calculation_backgroung.execute(newPos_data);
    }

    @Override
    public void onCalcNewPosCompleted(NewPos_Data output) {
        // Replacing the stored data means the next calc_NewPos continues from this output rather
        // than from the original input.
        newPos_data = output;
        // Guards against calc_NewPos having been called with a null callback.
        if (calc_NewPos_Callback != null)
            calc_NewPos_Callback.onCalc_NewPosCompleted();
    }

    public LatLngBounds getGpxBounds() {
        return gpxBounds;
    }

    public void setGpxBounds(LatLngBounds gpxBounds) {
        this.gpxBounds = gpxBounds;
    }

    public TrackParameter getTrackParameter() {
        return trackParameter;
    }

    public void setTrackParameter(TrackParameter trackParameter) {
        this.trackParameter = trackParameter;
    }

    public ArrayList<LatLngEle> getGpxLatLngEles() {
        return gpxLatLngEles;
    }

    public void setGpxLatLngEles(ArrayList<LatLngEle> gpxLatLngEles) {
        this.gpxLatLngEles = gpxLatLngEles;
    }

    public NewPos_Data getNewPos_data() {
        return newPos_data;
    }

    public void setNewPos_data(NewPos_Data newPos_data) {
        this.newPos_data = newPos_data;
    }

    public static SingletonClass getsSoleInstance() {
        return sSoleInstance;
    }

    /**
     * Replaces the static instance directly and bypasses the constructor's check.
     */
    public static void setsSoleInstance(SingletonClass sSoleInstance) {
        SingletonClass.sSoleInstance = sSoleInstance;
    }

    public int getBasisLevelIncline() {
        return basisLevelIncline;
    }

    public void setBasisLevelIncline(int basisLevelIncline) {
        this.basisLevelIncline = basisLevelIncline;
    }

    public int getMaxLevelIncline_InitSteigung() {
        return maxLevelIncline_InitSteigung;
    }

    public void setMaxLevelIncline_InitSteigung(int maxLevelIncline_InitSteigung) {
        this.maxLevelIncline_InitSteigung = maxLevelIncline_InitSteigung;
    }

    public int getMaxLeveldevice() {
        return maxLeveldevice;
    }

    public void setMaxLeveldevice(int maxLeveldevice) {
        this.maxLeveldevice = maxLeveldevice;
    }

    public int getMaxSteigung() {
        return maxSteigung;
    }

    public void setMaxSteigung(int maxSteigung) {
        this.maxSteigung = maxSteigung;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public boolean isMapMarker() {
        return mapMarker;
    }

    public void setMapMarker(boolean mapMarker) {
        this.mapMarker = mapMarker;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by every other user
     * of the singleton.
     */
    public ArrayList<LatLng> getGpxLatLngs() {
        return gpxLatLngs;
    }

    public void setGpxLatLngs(ArrayList<LatLng> gpxLatLngs) {
        this.gpxLatLngs = gpxLatLngs;
    }

    public Bitmap getMapsOverviewBitmap() {
        return mapsOverviewBitmap;
    }

    public void setMapsOverviewBitmap(Bitmap mapsOverviewBitmap) {
        this.mapsOverviewBitmap = mapsOverviewBitmap;
    }
}
