/*
 * parseWaypoint always sets latitude and longitude. Elevation stays null when ele is absent or not
 * a number, and writeGPX then leaves ele out.
 */
package com.nordabex.myhomefit.GPXWriter.Beans;

/**
 * Ein Punkt eines GPX-Tracks (trkpt): Breite, Länge und Höhe (ele, kann fehlen).
 */
public class Waypoint {

    private Double latitude;
    private Double longitude;
    private Double elevation;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public void setElevation(Double elevation) {
        this.elevation = elevation;
    }
}
