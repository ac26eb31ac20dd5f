/*
 * Serializable holder for a list of LatLngEle points. The list is null until setLatLngEle stores
 * the given list by reference.
 */
package com.nordabex.myhomefit.Fields;

import java.io.Serializable;
import java.util.ArrayList;

public class TrackData implements Serializable {

    private ArrayList<LatLngEle> latLngEle;

    public ArrayList<LatLngEle> getLatLngEle() {
        return latLngEle;
    }

    public void setLatLngEle(ArrayList<LatLngEle> latLngEle) {
        this.latLngEle = latLngEle;
    }
}
