/*
 * Looks up an elevation for each track point by sending the points, encoded as polylines in blocks
 * of up to 200, to a Maps elevation web service on a background thread. The enriched wrapper then
 * goes to a listener on the main thread. doInBackground validates the wrapper, builds one request
 * URL per block with the release or debug key depending on Utils.isRelease(), fetches it through
 * post and parses the JSON results into LatLngEle entries. Any failed block aborts the whole run,
 * and the listener then receives null instead of a partial result.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.content.Context;
import android.os.AsyncTask;

import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.NativeLib;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.maps.model.EncodedPolyline;
import com.google.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElevationBackground extends AsyncTask<Gpx_Wrapper, Void, Gpx_Wrapper> {

	public static native String getDebugMapsAPIKey();
	public static native String getReleaseMapsAPIKey();

	static {
		NativeLib.loadLibrary();
	}

	private Context context;
	private OnElevationCompleted listener;

	public interface OnElevationCompleted {
		void onElevationCompleted(Gpx_Wrapper gpx_wrapper);
	}

	public ElevationBackground(Context context, OnElevationCompleted listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected final Gpx_Wrapper doInBackground(Gpx_Wrapper... params) {
		// Only the first argument is used; the three checks below make the listener receive null
		// when there is nothing to look up or no track parameters.
		Gpx_Wrapper gpx_wrapper = params[0];

		if (gpx_wrapper == null) {
			MyLog.error("gpx_wrapper == null");
			return null;
		}

		if (gpx_wrapper.latLngs == null || gpx_wrapper.latLngs.size() == 0) {
			MyLog.error("gpx_wrapper.latLngs == null");
			return null;
		}

		if (gpx_wrapper.trackParameter == null) {
			MyLog.error("gpx_wrapper.trackParameter == null");
			return null;
		}

		ArrayList<LatLngEle> latLngEles = new ArrayList<>();

		// the points are requested in blocks of at most 200 locations
		int step = 0;
		// element is the index of the next point to send and carries over between blocks; step is
		// the exclusive end of the current block. With 450 points the blocks are 0–199, 200–399
		// and 400–449.
		int element = 0;
		do {
			step+=200;
			MyLog.info("Next break at step=" + step);

			if(step > gpx_wrapper.latLngs.size()) {
				MyLog.info("Maximum break at step=" + gpx_wrapper.latLngs.size());
				step = gpx_wrapper.latLngs.size();
			}

			MyLog.info("Encode Location to Polylinedata from " + element + " to " + step);

			ArrayList<LatLng> latLngList = new ArrayList<>();
			do {
				com.google.android.gms.maps.model.LatLng latLng = gpx_wrapper.latLngs.get(element);
				latLngList.add(new LatLng(latLng.latitude, latLng.longitude));
				element++;
			} while (element < step);

			EncodedPolyline encodedPolyline = new EncodedPolyline(latLngList);
			String url;
			if(Utils.isRelease()) {
				url = NativeLib.mapsServer(context) + "/maps/api/elevation/json?locations=enc:"
						+ encodedPolyline.getEncodedPath()
						+ "&key=" + NativeLib.mapsApiKey(context, ElevationBackground::getReleaseMapsAPIKey);
			}
			else {
				url = NativeLib.mapsServer(context) + "/maps/api/elevation/json?locations=enc:"
						+ encodedPolyline.getEncodedPath()
						+ "&key=" + NativeLib.mapsApiKey(context, ElevationBackground::getDebugMapsAPIKey);
			}

			String jsonResult = post(url);
			// post returns an empty string on an I/O failure or a missing body, so an empty reply
			// ends the whole lookup with null.
			if (jsonResult.isEmpty()) {
				return null;
			}

			try {
				JSONObject jObj = new JSONObject(jsonResult);
				String status = jObj.getString("status");
				if (status.equals("OK")) {
					JSONArray jsonArray = jObj.getJSONArray("results");
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							// A malformed single result is logged and skipped, so latLngEles can
							// hold fewer entries than latLngs.
							try {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								double d_elevation = jsonObject.getDouble("elevation");

								JSONObject jsonObjectLocation = jsonObject.getJSONObject("location");
								double d_latitude = jsonObjectLocation.getDouble("lat");
								double d_longitude = jsonObjectLocation.getDouble("lng");

								latLngEles.add(new LatLngEle(d_latitude, d_longitude, d_elevation));
							}
							catch(JSONException jE) {
								MyLog.error(jE.getMessage());
							}
						}
					}
				}
				else {
					MyLog.error("Error: " + status);
					MyLog.error(jsonResult);
					return null;
				}
			} catch (JSONException jE) {
				MyLog.error(jE.getMessage());
				return null;
			}
		} while (element < gpx_wrapper.latLngs.size());

		gpx_wrapper.latLngEles = latLngEles;

		return gpx_wrapper;
	}

	@Override
	protected void onPostExecute(Gpx_Wrapper gpx_wrapper) {
		MyLog.info("");
		if (listener != null) {
			listener.onElevationCompleted(gpx_wrapper);
		}
	}

	/**
	 * Runs a synchronous GET with a new OkHttpClient on the calling thread and returns the body
	 * text, or an empty string when the call throws IOException or has no body.
	 */
	private String post(String url) {
		OkHttpClient client = new OkHttpClient();
		String body = "";
		Request request = new Request.Builder()
				.url(url)
				.build();

		try {
			Response response = client.newCall(request).execute();
			if (response.body() != null) {
				body = response.body().string();
			}
		}
		catch (IOException exception) {
			MyLog.error(exception.getMessage());
		}

		return body;
	}
}
