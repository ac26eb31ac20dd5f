/*
 * Mutable carrier passed between the elevation lookup and the program generator. Inputs are the
 * points, cut distances and level/incline parameters; outputs are the elevations, bounds, error
 * code and resulting Program.
 */
package com.nordabex.myhomefit.BackgroundTask;

import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.TrackParameter;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.InputStream;
import java.util.ArrayList;

public class Gpx_Wrapper {
	public InputStream inputStream;
	public ArrayList<LatLng> latLngs;

	public ArrayList<LatLngEle> latLngEles;

	/**
	 * 0 means no cut at that end.
	 */
	public int startDistance;
	public int stopDistance;
	public TrackParameter trackParameter;
	public float distanceBetweenCalc;
	public double inclineProLevelPositiv;
	public double inclineProLevelNegativ;

	public LatLngBounds bounds;

	public int errorcode;
	public String status;

	public Program program;
	public int resultDistance;
}
