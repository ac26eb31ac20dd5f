package com.nordabex.myhomefit.Fields;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * Ein Punkt eines Tracks: Position und Höhe in Meter. Database_Allgemein_Track speichert die Liste
 * mit Gson, daher nur einfache Felder.
 */
public class LatLngEle implements Serializable {

    private double latitude;
    private double longitude;
    private double elevation;

    public LatLngEle(double latitude, double longitude, double elevation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getElevation() {
        return elevation;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
