/*
 * Holds a single map Marker behind a getter and setter, with no other state or behaviour.
 */
package com.nordabex.myhomefit.Activity.Maps;

import com.google.android.gms.maps.model.Marker;

public class Trackpoint {
	private Marker Marker;

	public Trackpoint(Marker marker) {
		Marker = marker;
	}

	public Marker getMarker() {
		return Marker;
	}

	public void setMarker(Marker marker) {
		Marker = marker;
	}

}
