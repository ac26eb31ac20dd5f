// Stand-in for Google Direction Library (not served here): a directions answer: the service status and the routes, read from
// the service's JSON (routes, legs, distance, step polylines).
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Direction {
    private final String mStatus;
    private final List<Route> mRoutes;

    public Direction(String status, List<Route> routes) {
        mStatus = status;
        mRoutes = routes;
    }

    public String getStatus() { return mStatus; }

    public List<Route> getRouteList() { return mRoutes; }

    public boolean isOK() { return "OK".equals(mStatus); }

    /**
     * Only the status, each leg's distance and its step polylines are read, and a missing distance
     * becomes empty text with value "0"; the library maps the whole answer with Gson, so absent
     * fields stay null there.
     */
    public static Direction fromJson(String body) throws JSONException {
        JSONObject root = new JSONObject(body);
        List<Route> routes = new ArrayList<>();
        JSONArray jr = root.optJSONArray("routes");
        for (int r = 0; jr != null && r < jr.length(); r++) {
            List<Leg> legs = new ArrayList<>();
            JSONArray jl = jr.getJSONObject(r).optJSONArray("legs");
            for (int l = 0; jl != null && l < jl.length(); l++) {
                JSONObject leg = jl.getJSONObject(l);
                JSONObject d = leg.optJSONObject("distance");
                Info distance = d == null ? new Info("", "0") : new Info(d.optString("text"), d.optString("value", "0"));
                ArrayList<LatLng> points = new ArrayList<>();
                JSONArray steps = leg.optJSONArray("steps");
                for (int s = 0; steps != null && s < steps.length(); s++) {
                    JSONObject poly = steps.getJSONObject(s).optJSONObject("polyline");
                    if (poly != null) points.addAll(PolyUtil.decode(poly.getString("points")));
                }
                legs.add(new Leg(distance, points));
            }
            routes.add(new Route(legs));
        }
        return new Direction(root.optString("status"), routes);
    }
}
