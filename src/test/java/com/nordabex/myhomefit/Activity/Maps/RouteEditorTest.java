/*
 * Exercises the map route editor with a GoogleMap faked by dynamic proxies and a local HTTP server
 * that plays the Elevation web service. The first test sets four points 100 m apart on the
 * equator, then reorders them, swipes one away and drags a marker. It reads the route length from
 * the status text after each change, saves the route under a title and checks the stored name,
 * distance, points and elevations. It then reopens the stored route in the editor. The second test
 * makes the server answer with an error status and expects a snackbar, a single request, an open
 * editor and no stored track. The server appends each decoded query to requests and answers with
 * elevationStatus; the tests read and set these two fields.
 */
package com.nordabex.myhomefit.Activity.Maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Track;
import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.TrackParameter;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.NativeLib;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The route editor: points set, swiped away and moved build a straight-line route with its length;
 * saving asks the elevation service (a server on this machine) and stores the route with its
 * elevations; the stored route opens again in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteEditorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until startElevationServer runs, and tearDown checks for that.
     */
    private HttpServer elevationServer;
    private final List<String> requests = new ArrayList<>();
    /**
     * Goes into every server response. A test must set it before the save request is sent, as the
     * error test does before starting the server.
     */
    private String elevationStatus = "OK";

    @After
    public void tearDown() {
        // stop(0) shuts the server down without waiting for open exchanges.
        if (elevationServer != null) elevationServer.stop(0);
        ScreenTestSupport.reset();
    }

    /**
     * The map as the Maps SDK hands it out, with its delegate standing in for Google's service:
     * markers and lines keep their options' position and points, and every marker gets an id.
     */
    private static GoogleMap map() {
        // A single counter shared by every proxy made for this map, so each marker and line gets
        // its own id: the map delegate gets m0, the first marker m1, and so on.
        int[] ids = {0};
        return new GoogleMap((IGoogleMapDelegate) delegate(IGoogleMapDelegate.class, null, ids));
    }

    /**
     * Builds a proxy that implements the given interface and keeps a small state map.
     * MarkerOptions seed the position, and PolylineOptions seed a copy of the points. Setters
     * update the state and getters return it, so a marker or line behaves like a plain value
     * holder.
     */
    private static Object delegate(Class<?> type, Object options, int[] ids) {
        Map<String, Object> state = new HashMap<>();
        if (options instanceof MarkerOptions) state.put("position", ((MarkerOptions) options).getPosition());
        if (options instanceof PolylineOptions) state.put("points", new ArrayList<>(((PolylineOptions) options).getPoints()));
        String id = "m" + ids[0]++;
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            // Methods from Object are answered by identity: equals compares references, hashCode
            // is the identity hash, and any other method (such as toString) returns the id.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return id;
                }
            }
            // A void method with one LatLng argument is taken as a position setter.
            // Marker.setPosition in the drag step reaches the state this way.
            if (args != null && args.length == 1 && args[0] instanceof LatLng && r == void.class) state.put("position", args[0]);
            // A void method with one List argument is taken as a points setter for lines.
            if (args != null && args.length == 1 && args[0] instanceof List && r == void.class) state.put("points", args[0]);
            if (r == LatLng.class) return state.get("position");
            if (r == List.class) return state.get("points");
            if (r == String.class) return id;
            // Boolean methods answer true only when the single argument is this same proxy. A
            // comparison with itself is therefore true, and every other boolean query is false.
            if (r == boolean.class) return args != null && args.length == 1 && args[0] == proxy;
            if (r == int.class) return 0;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r == long.class) return 0L;
            // Any other interface outside android. and java. becomes a new nested proxy, with its
            // single argument passed on as options. This is how adding a marker with MarkerOptions
            // returns a marker that already knows its position. Android and java types fall
            // through to null.
            if (r.isInterface() && !r.getName().startsWith("android.") && !r.getName().startsWith("java."))
                return delegate(r, args != null && args.length == 1 ? args[0] : null, ids);
            return null;
        });
    }

    /** The Elevation web service on this machine: each requested point lies 100 m high plus 1 m per point. */
    private void startElevationServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the preferences are
        // written.
        elevationServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        elevationServer.createContext("/maps/api/elevation/json", exchange -> {
            String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
            requests.add(query);
            // The encoded polyline lies between "locations=enc:" (14 characters) and "&key=". A
            // query without both markers makes substring throw, and the exchange fails.
            String path = query.substring(query.indexOf("locations=enc:") + 14, query.indexOf("&key="));
            StringBuilder json = new StringBuilder("{\"status\":\"" + elevationStatus + "\",\"results\":[");
            // Each decoded point is answered with elevation 100 plus its index, so three points
            // get 100, 101 and 102 m.
            List<LatLng> points = PolyUtil.decode(path);
            for (int i = 0; i < points.size(); i++) {
                if (i > 0) json.append(',');
                json.append("{\"elevation\":").append(100 + i).append(",\"location\":{\"lat\":").append(points.get(i).latitude)
                        .append(",\"lng\":").append(points.get(i).longitude).append("}}");
            }
            json.append("]}");
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            // The length is known in advance, so the response is sent with a fixed content length
            // instead of chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        elevationServer.start();
        // Writes the server's base URL and the key under NativeLib's preference keys. commit()
        // writes synchronously, so the values are stored before the editor starts. The test later
        // expects each request to end with &key=test-key.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(NativeLib.PREF_KEY_MAPS_SERVER, "http://127.0.0.1:" + elevationServer.getAddress().getPort())
                .putString(NativeLib.PREF_KEY_MAPS_API_KEY, "test-key").commit();
    }

    /**
     * Strips every non-digit from the status text and parses the rest. For example, a status
     * reading 300 m gives 300. The text must contain at least one digit, or parseInt throws.
     */
    private static int length(MapsEditorActivity editor) {
        String status = ((TextView) editor.findViewById(R.id.status)).getText().toString();
        return Integer.parseInt(status.replaceAll("\\D", ""));
    }

    @Test
    public void setMoveSaveAndEditAgain() throws Exception {
        ScreenTestSupport.activeSimulatorBike(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        startElevationServer();

        ActivityController<MapsEditorActivity> controller = Robolectric.buildActivity(MapsEditorActivity.class).setup();
        MapsEditorActivity editor = controller.get();
        // Hands the fake map to the editor directly instead of waiting for the Maps SDK to load
        // one.
        editor.loadMap(map());
        // routing chosen and the straight line chosen again before any point is set: OK can save
        editor.onItemSelected(null, null, 1, 1);
        editor.onItemSelected(null, null, 0, 0);
        assertTrue(editor.findViewById(R.id.btn_Ok).isEnabled());
        // four points 100 m apart along the equator (straight line); the last row is swiped away
        for (int i = 0; i < 4; i++) editor.onMapClick(new LatLng(0, i * 0.000898315));
        // The delta of 1 m absorbs rounding in the distance calculation.
        assertEquals(300, length(editor), 1);
        MarkerListAdapter rows = (MarkerListAdapter) ((androidx.recyclerview.widget.RecyclerView) editor.findViewById(R.id.trackpointList)).getAdapter();
        // the first row dragged down two places and back: 100, 200, 0, 300 m makes 600 m
        rows.onItemMove(0, 2);
        assertEquals(600, length(editor), 1);
        // Moving the row back restores the order 0, 100, 200, 300. Removing the row at index 3
        // drops the 300 m point and leaves 200 m over three rows.
        rows.onItemMove(2, 0);
        rows.onItemDismiss(3);
        assertEquals(200, length(editor), 1);
        assertEquals(3, rows.getItemCount());

        // the last point is dragged 100 m further
        Marker last = markers(editor).get(2);
        last.setPosition(new LatLng(0, 3 * 0.000898315));
        // The fake map fires no drag events, so the drag end is delivered by hand after the new
        // position is set.
        editor.onMarkerDragEnd(last);
        assertEquals(300, length(editor), 1);
        // back in front, the editor still shows the route's length
        controller.pause().resume();
        assertEquals(300, length(editor), 1);

        editor.findViewById(R.id.btn_Ok).performClick();
        // Runs the main looper so the title dialog opened by OK is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etTitle)).setText("Loop");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save waits for the elevation answer, which arrives away from the test thread.
        // waitFor keeps the main looper turning until the editor finishes.
        waitFor(editor::isFinishing);
        // All three points go into one request, and the key parameter comes last.
        assertEquals(1, requests.size());
        assertTrue(requests.get(0).endsWith("&key=test-key"));

        Database_Allgemein_Track db = new Database_Allgemein_Track(app);
        long uid = 0;
        // Takes column 0 of the first listed track as its uid; the track table held nothing before
        // this test.
        try (android.database.Cursor cursor = db.getAllDataForList_Track()) {
            assertTrue(cursor.moveToFirst());
            uid = cursor.getLong(0);
        }
        TrackParameter track = db.getUIDData_Track(uid);
        assertEquals("Loop", track.getName());
        assertEquals(300, track.getDistance(), 1);
        ArrayList<LatLngEle> points = db.getAll_Track_Data_For_Track_UID(uid);
        assertEquals(3, points.size());
        // The first and third stored points carry the server's elevations 100 and 102, which shows
        // that elevations are matched to points in order.
        assertEquals(100, points.get(0).getElevation(), 0.01);
        assertEquals(102, points.get(2).getElevation(), 0.01);
        assertEquals(3 * 0.000898315, points.get(2).getLongitude(), 1e-5);
        controller.pause().stop().destroy();

        // edited again: the stored route comes back as the editor's points
        ActivityController<MapsEditorActivity> again = Robolectric.buildActivity(MapsEditorActivity.class,
                new Intent(app, MapsEditorActivity.class).putExtra("intent_trackparameter", track)).setup();
        again.get().loadMap(map());
        assertEquals(3, ((androidx.recyclerview.widget.RecyclerView) again.get().findViewById(R.id.trackpointList)).getAdapter().getItemCount());
        assertEquals(300, length(again.get()), 1);
        db.closeDatabase();
        again.pause().stop().destroy();
    }

    @Test
    public void elevationServiceErrorStoresNothing() throws Exception {
        // Only fine location is granted here; the first test also grants coarse location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        elevationStatus = "OVER_QUERY_LIMIT";
        startElevationServer();
        ActivityController<MapsEditorActivity> controller = Robolectric.buildActivity(MapsEditorActivity.class).setup();
        MapsEditorActivity editor = controller.get();
        editor.loadMap(map());
        editor.onMapClick(new LatLng(0, 0));
        // Two points 100 m apart are enough to have a route to save.
        editor.onMapClick(new LatLng(0, 0.000898315));
        editor.findViewById(R.id.btn_Ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a snackbar is shown, since the error answer is handled off the test thread.
        waitFor(() -> editor.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.elevation_background_error_1),
                ((TextView) editor.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // The one failed request is not retried, the editor stays open, and the track table stays
        // empty.
        assertEquals(1, requests.size());
        assertTrue(!editor.isFinishing());
        try (android.database.Cursor cursor = new Database_Allgemein_Track(app).getAllDataForList_Track()) {
            assertEquals(0, cursor.getCount());
        }
        controller.pause().stop().destroy();
    }

    /** The editor's markers, in list order. */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(MapsEditorActivity editor) throws Exception {
        // Reads the private markerArrayList by reflection, so renaming that field breaks this
        // helper at run time.
        java.lang.reflect.Field field = MapsEditorActivity.class.getDeclaredField("markerArrayList");
        field.setAccessible(true);
        return (List<Marker>) field.get(editor);
    }

    /**
     * Polls up to 200 times. Each round advances the main looper by 50 ms and sleeps 20 ms of real
     * time so background threads can progress, which is about 4 s of real time and 10 s of looper
     * time in all. If the condition never holds, it fails with a message.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
