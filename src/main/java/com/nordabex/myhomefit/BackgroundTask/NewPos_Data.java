/*
 * Holds the state carried between runs of NewPos_Calc. This covers the target distance, the
 * distance covered before the current segment, the resume index into the track points, the current
 * segment's ends, and the current and previous interpolated point and heading. The camera, timing
 * and SportData fields are neither read nor written by NewPos_Calc. All accessors are plain
 * getters and setters with no checks.
 */
package com.nordabex.myhomefit.BackgroundTask;

import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.SportData;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Holds Infos for NewPoint on the Track
 */
public class NewPos_Data {

    /**
     * The distance NewPos_Calc looks for along the track, compared against SphericalUtil distances
     * in meters.
     */
    private double aktuelleDistance; //von Calc-man
    /**
     * Sum of the segment lengths before the saved index; it must stay in step with
     * saveIndexPos_In_LatLngEles, since NewPos_Calc resumes from both together.
     */
    private double walkedDistance; //von NewPos_Data-man

    /**
     * The track points searched by NewPos_Calc; if null, that task returns without changing
     * anything.
     */
    private ArrayList<LatLngEle> latLngEles;

    /**
     * Index where the next search starts; it defaults to 0, so a new object begins at the first
     * track point.
     */
    private int saveIndexPos_In_LatLngEles; //letzte position in latlngeles

    /**
     * Ends of the segment last examined; near the track end, the end point can lie beyond the last
     * track point.
     */
    private LatLng startLatLng_Strecke;
    private LatLng endLatLng_Strecke;

    /**
     * The interpolated position and its heading, in degrees clockwise from north as returned by
     * SphericalUtil.computeHeading.
     */
    private LatLng aktPoint_aufStrecke;
    private double aktWinkelVonNord_Strecke;

    /**
     * The point and heading from the previous successful search, copied over before the current
     * ones are replaced.
     */
    private double lastAktWinkelVonNord_Strecke;
    private LatLng lastAktPoint_aufStrecke;

    /**
     * Camera position, heading, move duration and update time are only stored here through the
     * accessors below.
     */
    private LatLng lastCameraPosition;
    private double lastCameraWinkelVonNord;

    private long durationCameraMove;

    private long lastCameraUpdateTime;

    private SportData sportData;


    public double getAktuelleDistance() {
        return aktuelleDistance;
    }

    public void setAktuelleDistance(double aktuelleDistance) {
        this.aktuelleDistance = aktuelleDistance;
    }

    public ArrayList<LatLngEle> getLatLngEles() {
        return latLngEles;
    }

    public void setLatLngEles(ArrayList<LatLngEle> latLngEles) {
        this.latLngEles = latLngEles;
    }

    public int getSaveIndexPos_In_LatLngEles() {
        return saveIndexPos_In_LatLngEles;
    }

    public void setSaveIndexPos_In_LatLngEles(int saveIndexPos_In_LatLngEles) {
        this.saveIndexPos_In_LatLngEles = saveIndexPos_In_LatLngEles;
    }

    public LatLng getStartLatLng_Strecke() {
        return startLatLng_Strecke;
    }

    public void setStartLatLng_Strecke(LatLng startLatLng_Strecke) {
        this.startLatLng_Strecke = startLatLng_Strecke;
    }

    public LatLng getEndLatLng_Strecke() {
        return endLatLng_Strecke;
    }

    public void setEndLatLng_Strecke(LatLng endLatLng_Strecke) {
        this.endLatLng_Strecke = endLatLng_Strecke;
    }

    public LatLng getAktPoint_aufStrecke() {
        return aktPoint_aufStrecke;
    }

    public void setAktPoint_aufStrecke(LatLng aktPoint_aufStrecke) {
        this.aktPoint_aufStrecke = aktPoint_aufStrecke;
    }

    public double getAktWinkelVonNord_Strecke() {
        return aktWinkelVonNord_Strecke;
    }

    public void setAktWinkelVonNord_Strecke(double aktWinkelVonNord_Strecke) {
        this.aktWinkelVonNord_Strecke = aktWinkelVonNord_Strecke;
    }

    public double getLastAktWinkelVonNord_Strecke() {
        return lastAktWinkelVonNord_Strecke;
    }

    public void setLastAktWinkelVonNord_Strecke(double lastAktWinkelVonNord_Strecke) {
        this.lastAktWinkelVonNord_Strecke = lastAktWinkelVonNord_Strecke;
    }

    public LatLng getLastAktPoint_aufStrecke() {
        return lastAktPoint_aufStrecke;
    }

    public void setLastAktPoint_aufStrecke(LatLng lastAktPoint_aufStrecke) {
        this.lastAktPoint_aufStrecke = lastAktPoint_aufStrecke;
    }

    public LatLng getLastCameraPosition() {
        return lastCameraPosition;
    }

    public void setLastCameraPosition(LatLng lastCameraPosition) {
        this.lastCameraPosition = lastCameraPosition;
    }

    public double getLastCameraWinkelVonNord() {
        return lastCameraWinkelVonNord;
    }

    public void setLastCameraWinkelVonNord(double lastCameraWinkelVonNord) {
        this.lastCameraWinkelVonNord = lastCameraWinkelVonNord;
    }

    public double getWalkedDistance() {
        return walkedDistance;
    }

    public void setWalkedDistance(double walkedDistance) {
        this.walkedDistance = walkedDistance;
    }

    public long getDurationCameraMove() {
        return durationCameraMove;
    }

    public void setDurationCameraMove(long durationCameraMove) {
        this.durationCameraMove = durationCameraMove;
    }

    public long getLastCameraUpdateTime() {
        return lastCameraUpdateTime;
    }

    public void setLastCameraUpdateTime(long lastCameraUpdateTime) {
        this.lastCameraUpdateTime = lastCameraUpdateTime;
    }

    public SportData getSportData() {
        return sportData;
    }

    public void setSportData(SportData sportData) {
        this.sportData = sportData;
    }
}
