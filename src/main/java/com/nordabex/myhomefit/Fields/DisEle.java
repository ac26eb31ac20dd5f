package com.nordabex.myhomefit.Fields;

/**
 * Strecke in Meter und Höhe in Meter eines Punktes der Route (Höhenprofil der Auswertung).
 */
public class DisEle {

    private final int distance;
    private final int elevation;

    public DisEle(int distance, int elevation) {
        this.distance = distance;
        this.elevation = elevation;
    }

    public int getDistance() {
        return distance;
    }

    public int getElevation() {
        return elevation;
    }
}
