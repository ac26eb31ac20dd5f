// Stand-in for Google Direction Library (not served here): one leg of a route: its distance and the points along its steps.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Leg {
    private final Info mDistance;
    private final ArrayList<LatLng> mPoints;

    public Leg(Info distance, ArrayList<LatLng> points) {
        mDistance = distance;
        mPoints = points;
    }

    public Info getDistance() { return mDistance; }

    public ArrayList<LatLng> getDirectionPoint() { return mPoints; }
}
