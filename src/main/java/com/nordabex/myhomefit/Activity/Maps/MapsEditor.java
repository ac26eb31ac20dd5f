/*
 * Lets the user build a route by tapping points on a Google map, reorder or delete them in a list,
 * and save the result as a track. Markers are kept in markerArrayList in route order. After every
 * change, updateTrackpointList refreshes the list and getNavigationData either joins the points
 * with straight segments or asks the directions service for a bicycling route, then draws one red
 * polyline and shows its length. Pressing OK starts an asynchronous chain: name dialog, elevation
 * lookup, sport target generation, database insert, GPX write, database update, and finally a
 * hand-off to TargetMapsActivity. Marker positions survive activity recreation through the
 * saved-state bundle and are put back on the map once it is ready.
 */
package com.nordabex.myhomefit.Activity.Maps;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.GoogleDirection;
import com.akexorcist.googledirection.config.GoogleDirectionConfiguration;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Maps.Helper.SimpleItemTouchHelperCallback;
import com.nordabex.myhomefit.Activity.Target.TargetMapsActivity;
import com.nordabex.myhomefit.Activity.Tools.RecyclerTouchListener;
import com.nordabex.myhomefit.BackgroundTask.ElevationBackground;
import com.nordabex.myhomefit.BackgroundTask.GenerateSportTarget_Maps_Background;
import com.nordabex.myhomefit.BackgroundTask.Gpx_Wrapper;
import com.nordabex.myhomefit.BackgroundTask.WriteGPX_Background;
import com.nordabex.myhomefit.Database.Database_Allgemein;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.State;
import com.nordabex.myhomefit.Fields.TrackData;
import com.nordabex.myhomefit.Fields.TrackParameter;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.PermissionUtils;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.joda.time.DateTime;

/**
 * Registers itself as the listener for map, spinner, button, directions and background-task
 * callbacks, so all these events arrive on the UI methods below and work on the same fields.
 */
public class MapsEditor extends BaseActivity
        implements
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnMapClickListener,
        View.OnClickListener,
        GoogleMap.OnMarkerClickListener,
        AdapterView.OnItemSelectedListener,
        DirectionCallback,
        ElevationBackground.OnElevationCompleted,
        WriteGPX_Background.OnWriteGPXCompleted,
        GenerateSportTarget_Maps_Background.OnGenerateSportTarget_Maps_Completed,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener{

    /**
     * The one route line currently on the map. drawPolyline removes it before adding a new one,
     * and askForName and getElevation read its points as the route to save.
     */
    private Polyline polyline;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same constants.
     */
    private static final String KEY_USER =  "KEY_USER";
    private static final String KEY_DEVICESETTINGS =  "KEY_DEVICESETTINGS";
    private static final String KEY_TRACKDATA =  "KEY_TRACKDATA";

    private DeviceSettings deviceSettings;
    private User user;

    private RecyclerView mRecyclerViewMarkerList;
    private ItemTouchHelper mItemTouchHelper;

    private BitmapDescriptor startMarker;
    private BitmapDescriptor endMarker;
    private BitmapDescriptor defaultMarker;

    /**
     * Markers in route order, with index 0 as the start. The adapter holds this same list
     * instance, so the list is only changed in place (add, remove, clear plus addAll) and never
     * reassigned. Map callbacks find their entry by comparing getId().
     */
    private ArrayList<Marker> markerArrayList;

    /**
     * Spinner position stored by onItemSelected. 0 means straight point-to-point segments; any
     * other value requests a bicycling route from the directions service. Stays 0 until the
     * spinner reports a selection.
     */
    private int navigationTyp;
    private AppCompatButton btn_Ok;
    private AppCompatTextView status;

    /**
     * Zoom level used when getDeviceLocation moves the camera to the device position.
     */
    private static final float DEFAULT_ZOOM = 15;
    private GoogleMap map;
    private FusedLocationProviderClient mFusedLocationProviderClient;

    /**
     * Request code for location permission request.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;


    /**
     * Flag indicating whether a requested permission has been denied after returning in
     * {@link #onRequestPermissionsResult(int, String[], int[])}.
     */
    private boolean mPermissionDenied = false;
    /**
     * Null until setUpMapIfNeeded finds the fragment. After that, onResume no longer resets the
     * distance text and the map is not requested again.
     */
    private SupportMapFragment mapFragment;
    /**
     * Used only to carry marker positions across recreation: filled in onSaveInstanceState,
     * restored in onCreate and replayed onto the map in loadMap.
     */
    private TrackData trackData;
    private FirebaseAnalytics mFirebaseAnalytics;
    private TrackParameter trackParameter = null;

    static {
        // Runs once when the class is initialised, so the library behind the two native key
        // methods is loaded before getNavigationData can call them. If loading fails, Java throws
        // UnsatisfiedLinkError here.
        System.loadLibrary("native-lib");
    }

    /**
     * The extra keys put here match the ones onCreate reads. "intent_trackparameter" is not added
     * here, so onCreate gets null for it unless the intent carries it some other way.
     */
    public static void activityStart(AppCompatActivity activity, User _user, DeviceSettings _devicesettings) {
        MyLog.info("MapsEditor");
        Intent intent = new Intent(activity, MapsEditor.class);
        intent.putExtra("intent_user_info", _user);
        intent.putExtra("intent_devicesettings_info", _devicesettings);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mapseditor;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.activity_mapsEditor_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        markerArrayList = new ArrayList<>();

        // Saved state takes precedence over the intent, so on recreation the extras are not read
        // again. trackData is only ever restored on this path.
        if( savedInstanceState != null){
            user = (User)savedInstanceState.getSerializable(KEY_USER);
            deviceSettings = (DeviceSettings)savedInstanceState.getSerializable(KEY_DEVICESETTINGS);
            trackData = (TrackData)savedInstanceState.getSerializable(KEY_TRACKDATA);
        }else {
            Intent intent = getIntent();
            if (intent != null) {
                MyLog.info("User/Program empfangen");
                user = (User) intent.getSerializableExtra("intent_user_info");
                deviceSettings = (DeviceSettings) intent.getSerializableExtra("intent_devicesettings_info");
                trackParameter = (TrackParameter) intent.getSerializableExtra("intent_trackparameter");
            }
        }

        btn_Ok = (AppCompatButton) findViewById(R.id.btn_Ok);
        btn_Ok.setOnClickListener(this);
        btn_Ok.setEnabled(true);

        Spinner spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);

        status = findViewById(R.id.status);

        mRecyclerViewMarkerList = findViewById(R.id.trackpointList);
        // The adapter is built on markerArrayList itself, so later in-place edits to the list are
        // what notifyDataSetChanged shows.
        MarkerListAdapter markerListAdapter = new MarkerListAdapter(markerArrayList);

        LinearLayoutManager mLayoutManagerVertical = new LinearLayoutManager(this,RecyclerView.VERTICAL, false);
        mRecyclerViewMarkerList.setLayoutManager(mLayoutManagerVertical);
        mRecyclerViewMarkerList.setHasFixedSize(true);

        mRecyclerViewMarkerList.setItemAnimator(new DefaultItemAnimator());
        mRecyclerViewMarkerList.setAdapter(markerListAdapter);

        // Wischen nach links oder rechts fragt nach dem Löschen des Markers
        mRecyclerViewMarkerList.addOnItemTouchListener(new RecyclerTouchListener(this, mRecyclerViewMarkerList, new RecyclerTouchListener.OnTouchActionListener() {
            @Override
            public void onLeftSwipe(View view, int position) {
                // Both swipe directions open the same confirmation dialog for the marker at the
                // swiped position. Nothing is removed until the user confirms.
                showDeleteMarker(markerArrayList.get(position));
            }

            @Override
            public void onRightSwipe(View view, int position) {
                showDeleteMarker(markerArrayList.get(position));
            }

            @Override
            public void onClick(View view, int position) {
                // Nicht benötigt
            }

            @Override
            public void onLongPress(View view, int position) {
                // Nicht benötigt
            }
        }));

        // Drag & Drop - Hilfsklasse: ItemTouchHelper
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(markerListAdapter);
        // Drag-and-drop reordering goes through SimpleItemTouchHelperCallback bound to the
        // adapter. The resulting move notifications reach the observer registered below.
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerViewMarkerList);

        // Only range removals and moves change anything here. The other callbacks just log, which
        // matters because updateTrackpointList calls notifyDataSetChanged and would otherwise
        // trigger another rebuild.
        markerListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                MyLog.info("");
            }
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                MyLog.info("");
            }
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                MyLog.info("");
            }
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                MyLog.info("");
            }
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                MyLog.info("");


                    // If the removed start position is now at or past the end of the list, the
                    // rebuild is skipped. Example: removing index 2 from three markers leaves size
                    // 2, and 2 <= 2 returns.
                    if (markerArrayList.size() <= positionStart) return;   // Dann wurde gerade gelöscht

                    // clear() removes every marker and the route polyline from the map. Rebuilding
                    // from the stored positions makes sure each list entry has exactly one
                    // draggable, default-icon marker on the map. The new Marker objects get new
                    // ids, which later drag and delete lookups then match against.
                    map.clear();

                    ArrayList<Marker> markerArrayListHelper = new ArrayList<>();
                    Marker marker;
                    for (Marker m : markerArrayList) {
                        marker = map.addMarker(new MarkerOptions()
                                .position(m.getPosition())
                                .title(getString(R.string.activity_mapseditor_trackpoint))
                                .icon(defaultMarker));
                        marker.setDraggable(true);
                        markerArrayListHelper.add(marker);
                    }
                    markerArrayList.clear();
                    // The contents are replaced in place rather than assigning the helper list, so
                    // the adapter keeps pointing at the list that is shown. updateTrackpointList
                    // then redraws the line that clear() removed.
                    markerArrayList.addAll(markerArrayListHelper);
                    updateTrackpointList();
            }
            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                MyLog.info("");

                // Löschen und neu aufbauen (Manchmal sind nicht alle Marker auf der Karte)
                map.clear();

                // Same rebuild as after a removal, now walking the list in its new order so the
                // redrawn route follows the reordered points.
                ArrayList<Marker> markerArrayListHelper = new ArrayList<>();
                Marker marker;
                for (Marker m : markerArrayList) {
                    marker = map.addMarker(new MarkerOptions()
                            .position(m.getPosition())
                            .title(getString(R.string.activity_mapseditor_trackpoint))
                            .icon(defaultMarker)
                            );
                    marker.setDraggable(true);
                    markerArrayListHelper.add(marker);
                }
                markerArrayList.clear();
                markerArrayList.addAll(markerArrayListHelper);
                updateTrackpointList();
            }
        });
    }

    /**
     * Truncates meters to a whole number before display. Example: 99000.9 m becomes 99000, which
     * is not greater than 99000 and keeps the normal color, while 99001.2 becomes 99001 and adds
     * the warning text in the warning color.
     */
    private void updateDistance(double meter) {
        String string = getString(R.string.activity_mapseditor_routenlaenge);
        string += String.valueOf((int) meter);
        string += getString(R.string.universaltext_m);
        // Ab 99 km wird eine Warnung angezeigt
        if ((int) meter > 99000) {
            string += " "+ getString(R.string.mapseditor_device_max);
            // Both colors are resolved from theme attributes, so the text color is reset on every
            // call rather than staying in the warning color.
            status.setTextColor(Utils.getAttributeColor(this, R.attr.textColor_warn));
        }else{
            status.setTextColor(Utils.getAttributeColor(this, R.attr.textColor));
        }
        status.setText(string);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is set in onRequestPermissionsResult and cleared right after the dialog is
        // shown, so the dialog appears once per denial.
        if (mPermissionDenied) {
            // Permission was not granted, display error dialog.
            showMissingPermissionError();
            mPermissionDenied = false;
        }

        // Distanz anzeigen
        if (mapFragment == null) updateDistance(0);

        // Does real work only on the first resume. Later calls see mapFragment already set and
        // return at once.
        setUpMapIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onSaveInstanceState(Bundle instanceState) {
        instanceState.putSerializable(KEY_USER, user);
        instanceState.putSerializable(KEY_DEVICESETTINGS, deviceSettings);

        // Only latitude and longitude are kept. Elevation is stored as 0 because loadMap rebuilds
        // markers from getLatLng() alone.
        ArrayList<LatLngEle> trackDataEle = new ArrayList<>();
        for(Marker m : markerArrayList){
            trackDataEle.add(new LatLngEle(m.getPosition().latitude, m.getPosition().longitude, 0));
        }
        // Created on first save. After that, the same object is updated on each save.
        if (trackData == null){ trackData = new TrackData();}
        trackData.setLatLngEle(trackDataEle);
        instanceState.putSerializable(KEY_TRACKDATA, trackData);

        MyLog.warn("Size: " + Utils.getBundleSizeInBytes( instanceState));

        super.onSaveInstanceState(instanceState);
    }

    protected void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mapFragment == null) {
            mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            // Check if we were successful in obtaining the map.
            if (mapFragment != null) {
                // The map arrives asynchronously. The three icons are created before loadMap so
                // restored markers get the cyan icon; before this callback runs, defaultMarker is
                // still null.
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    public void onMapReady(GoogleMap map) {
                        startMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
                        endMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                        defaultMarker = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN);
                        loadMap(map);
                    }
                });
            }
        }
    }

    protected void loadMap(GoogleMap googleMap) {
        if (googleMap != null) {
            // From here on, map is non-null. drawPolyline checks for null so that route updates
            // before this point do nothing instead of failing.
            this.map = googleMap;
            map.setOnMapClickListener(this);
            map.setOnMapLongClickListener(this);
            map.setOnMarkerDragListener(this);
            map.setOnMarkerClickListener(this);
            map.setOnMyLocationButtonClickListener(this);
            map.setOnMyLocationClickListener(this);
            // Either turns on the location layer and centres the camera, or asks for permission.
            // In the second case the work continues in onRequestPermissionsResult.
            enableMyLocation();

            // Restored markers are added in their saved order. updateTrackpointList then refreshes
            // the list and redraws the route with its distance.
            if (trackData != null){
                if(trackData.getLatLngEle()!= null){
                    for(LatLngEle ele : trackData.getLatLngEle()){
                        Marker marker = map.addMarker(new MarkerOptions()
                                .position(ele.getLatLng())
                                .title(getString(R.string.activity_mapseditor_trackpoint))
                                .icon(defaultMarker));
                        marker.setDraggable(true);
                        markerArrayList.add(marker);
                    }
                    updateTrackpointList();
                }
            }


        }
    }

    private void getDeviceLocation(){
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        try {
            // getLastLocation returns the cached last fix, which can be null. The result is
            // handled in the completion listener once the task finishes.
            Task locationResult = mFusedLocationProviderClient.getLastLocation();
            locationResult.addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(@NonNull Task task) {
                    if (task.isSuccessful()) {

                        // Set the map's camera position to the current location of the device.
                        Location currentLocation = (Location) task.getResult();

                        // With no known location the camera stays where it is.
                        if(currentLocation == null) return;

                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()), DEFAULT_ZOOM);

                        map.moveCamera(update);
                    }
                }
            });
        } catch(SecurityException exception) {
            // If location permission is missing, the SecurityException is only logged and the
            // camera is left unchanged.
            MyLog.error(exception.getMessage());
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the map shows no info window and does not move the
        // camera. Markers are edited only by dragging them and by swiping in the list.
        return true;
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

        // Marker der ArrayList ändern:
        for (int i = 0; i<markerArrayList.size(); i++)
        {
            // The dragged marker is found by id, and its new position is copied into the list
            // entry so the list and the distance use it. updateTrackpointList then recomputes the
            // route.
            if (marker.getId().equals(markerArrayList.get(i).getId()))
            {
                markerArrayList.get(i).setPosition(marker.getPosition());
                break;
            }
        }

        updateTrackpointList();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Each tap appends a draggable marker, which makes it the new end point of the route.
        Marker marker = map.addMarker(new MarkerOptions()
                .position(latLng)
                .title(getString(R.string.activity_mapseditor_trackpoint))
                .icon(defaultMarker));
        marker.setDraggable(true);
        markerArrayList.add(marker);

        updateTrackpointList();
    }

    private void showDeleteMarker(Marker marker){
        // The title and message show the marker id without its first character, formatted into the
        // string resources.
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(String.format(getString(R.string.activity_mapseditor_deletemarker_title), marker.getId().substring(1)))
                .setMessage(String.format(getString(R.string.activity_mapseditor_deletemarker_message), marker.getId().substring(1)))
                .setPositiveButton(getString(R.string.universaltext_ja),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int whichButton){
                                MyLog.info("Löschen ausgewählt");
                                // The list entry is removed by id before the map marker is
                                // removed, then the list and route are refreshed. Choosing the
                                // negative button leaves everything unchanged.
                                for (int i = 0; i<markerArrayList.size(); i++)
                                {
                                    if (marker.getId().equals(markerArrayList.get(i).getId()))
                                    {
                                        markerArrayList.remove(i);
                                        break;
                                    }
                                }
                                marker.remove();
                                updateTrackpointList();
                            }
                        }
                ).setNegativeButton(getString(R.string.universaltext_nein), null).show();
    }

    private void updateTrackpointList() {
        // Returns early if the list or its adapter is not set up yet, so calls made before
        // onCreate finishes do nothing.
        if( mRecyclerViewMarkerList == null) return;
        if( mRecyclerViewMarkerList.getAdapter() == null) return;
        // Datenänderung der Liste
        mRecyclerViewMarkerList.getAdapter().notifyDataSetChanged();
        // Every marker change goes through here, so the route line, distance text and OK button
        // state are always recomputed after an edit.
        getNavigationData();
    }

    private void drawPolyline(ArrayList<LatLng> mapPoints) {
        if( mapPoints== null) return;

        if( map == null) return;

        // Removing the previous line first keeps at most one route line drawn by this method on
        // the map.
        if (polyline != null) polyline.remove();
        PolylineOptions plo = new PolylineOptions()
                .addAll(mapPoints)
                .color(Color.RED)
                .width(4);
        polyline = map.addPolyline(plo);
    }

    private void getNavigationData(){
        // Straight-line mode measures great-circle distance between consecutive markers with
        // SphericalUtil.
        if ( navigationTyp == 0) {
            // Wenn kein Navigationstyp hat, wird die Punkt-zu-Punkt verbindung verwendet
            ArrayList<LatLng> tmpMarker =  new ArrayList<LatLng>();
            for(Marker m : markerArrayList)
            {
                tmpMarker.add(m.getPosition());
            }
            double gesamtLength=0;
            // n markers give n-1 segments. Example: three markers sum A-B and B-C. With zero or
            // one marker the loop does not run and the distance is 0.
            for (int i = 0; i < tmpMarker.size()-1; i++) {
                    gesamtLength += SphericalUtil.computeDistanceBetween(tmpMarker.get(i), tmpMarker.get(i+1));
            }
            drawPolyline(tmpMarker);
            updateDistance(gesamtLength);
            // In straight-line mode OK stays enabled even with fewer than two points. askForName
            // and getElevation return early when the polyline has fewer than two points.
            btn_Ok.setEnabled(true);
        }else{
            // Routed mode needs at least two markers. Otherwise the line is removed and OK is
            // disabled, and the distance text keeps its previous value.
            if (markerArrayList.size() < 2 ) {
                if (polyline != null) polyline.remove();
                btn_Ok.setEnabled(false);
                return;
            }
            btn_Ok.setEnabled(true);

            ArrayList<LatLng> wayPoints =  new ArrayList<LatLng>();
            for(Marker m : markerArrayList)
                {
                wayPoints.add(m.getPosition());
            }

            String serverKey = "";
            // The server key comes from one of the two native methods, chosen by the build type
            // that Utils.isRelease reports.
            if (Utils.isRelease()) {
                serverKey = getReleaseMapsAPIKey();
            } else {
                serverKey = getDebugMapsAPIKey();
            }

            // With more than two markers, the first is the origin, the last is the destination and
            // the rest are waypoints. Example: A, B, C, D gives from A, and [B, C], to D.
            if (wayPoints.size() > 2) {
                LatLng startPoint = wayPoints.get(0);
                wayPoints.remove(0);
                LatLng stopPoint = wayPoints.get(wayPoints.size() - 1);
                wayPoints.remove(wayPoints.size() - 1);
                GoogleDirection.withServerKey(serverKey)
                        .from(startPoint)
                        .and(wayPoints)
                        .to(stopPoint)
                        .transportMode("bicycling")
                        .execute(this);

            }else{
                // With exactly two markers A and B, removing A leaves [B]. B is then used as the
                // destination and the same one-element list is also passed as the waypoints.
                LatLng startPoint = wayPoints.get(0);
                wayPoints.remove(0);
                LatLng stopPoint = wayPoints.get(wayPoints.size() - 1);


                // Before this request, the directions library is given an OkHttp client limited to
                // the COMPATIBLE_TLS connection spec, set through
                // GoogleDirectionConfiguration.getInstance().
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectionSpecs(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS ));

                GoogleDirectionConfiguration.getInstance().setCustomClient(
                        builder.build());

                GoogleDirection.withServerKey(serverKey)
                        .from(startPoint)
                        .and(wayPoints)
                        .to(stopPoint)
                        .transportMode("bicycling")
                        .execute(this);
            }


        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) { }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        MyLog.info("Selection: "+ position);
        // The spinner position becomes the routing mode, and the route is recomputed at once for
        // the current markers.
        navigationTyp = position;
        getNavigationData();
    }

    @Override
    public void onDirectionSuccess(Direction direction, String rawBody) {
        // The result arrives asynchronously from execute(this). A null direction or an empty route
        // list shows a failure toast and leaves the previous line and distance in place.
        if (direction == null) {
            showToast(R.string.activity_mapseditor_directionfailure);
            return;
        }
        String status = direction.getStatus(); // Nur für Debug zum Testen
        MyLog.info("Success with status : " + status);
        if (direction.getRouteList() == null || direction.getRouteList().size() < 1) {
            MyLog.info("direction == null");
            showToast(R.string.activity_mapseditor_directionfailure);
        } else {
            ArrayList<LatLng> dirPointList = new ArrayList<>();

            // Ermittele gesamtLength
            double gesamtLength = 0;

            MyLog.info("Route index:" + direction.getRouteList().size());
            // Points from every leg of every returned route are joined into one path, and leg
            // distances are summed in meters. Example: legs of 1200 and 800 give 2000, displayed
            // as 2000 m.
            for (Route route : direction.getRouteList()) {
                MyLog.info("Leg size:" + route.getLegList().size());
                for (Leg leg : route.getLegList()) {
                    MyLog.info("DirectionPoint size:" + leg.getDirectionPoint().size());
                    dirPointList.addAll(leg.getDirectionPoint());
                    gesamtLength += Double.valueOf(leg.getDistance().getValue());
                }
            }
            MyLog.info("Distance: " + gesamtLength);
            updateDistance(gesamtLength);

            MyLog.info("Gesamt size:" + dirPointList.size());
            drawPolyline(dirPointList);
        }
    }

    @Override
    public void onDirectionFailure(Throwable t) {
        // On failure the error is logged and a toast is shown. The previous line and distance stay
        // as they were.
        MyLog.error( t.getMessage());
        showToast(R.string.activity_mapseditor_directionfailure);
    }


    /**
     * Starts the save chain after askForName. It needs a drawn polyline with at least two points,
     * and the result comes back in onElevationCompleted.
     */
    private void getElevation(String filename, String description) {
        MyLog.info("");
        if (polyline == null) return;
        if (polyline.getPoints().size() < 2) return;

        Gpx_Wrapper objectWrapper = new Gpx_Wrapper();
        objectWrapper.trackParameter = new TrackParameter();
        objectWrapper.trackParameter.setName(filename);
        objectWrapper.trackParameter.setNotice(description);
        // The saved path is the drawn line, meaning either the straight segments or the directions
        // path, not just the marker positions. It is copied so later map edits do not change it.
        objectWrapper.latLngs = new ArrayList<>(polyline.getPoints());

        showProgressBar(getString(R.string.elevation_background_startmessage));

        // Starte den Hintergrundprozess zur Abfrage der Elevation
        new ElevationBackground(this, this).execute(objectWrapper);
    }

    /**
     * Shows a dialog asking for a track name and description. It does nothing unless a route line
     * with at least two points is drawn.
     */
    private void askForName() {
        if( polyline == null) return;
        if (polyline.getPoints().size() < 2) return;

        final View item = LayoutInflater.from(this).inflate(R.layout.message_item, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(item);

        final AlertDialog alertDialog = builder.create();

        // The edit fields are looked up through the dialog, because the inflated layout lives
        // inside the dialog and not in the activity.
        final AlertDialog finalAlertDialog = alertDialog;
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.universaltext_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                EditText evTitle = finalAlertDialog.findViewById(R.id.etTitle);
                String titel = evTitle.getText().toString();

                EditText evSnippet = finalAlertDialog.findViewById(R.id.etSnippet);
                String snippet = evSnippet.getText().toString();

                // An empty title is replaced by a default text containing the current time,
                // formatted with the pattern given here.
                if(titel.equals("")) {
                    DateTime dt = DateTime.now();
                    titel = String.format(getString(R.string.activity_mapseditor_askforname_standardtext), dt.toString("yyyy-MM-dd HH:mm"));
                }

                // The description may be empty. It is stored as the track notice.
                getElevation(titel, snippet);
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.universaltext_abbruch), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    @Override
    public void onClick(View view) {
        // Only the OK button is handled. It starts the save chain through askForName.
        switch (view.getId()){
            case R.id.btn_Ok: {
                askForName();
                break;
            }


            default: {
                break;
            }
        }
    }

    @Override
    public void onElevationCompleted(Gpx_Wrapper objectWrapper) {

        // Each missing part of the elevation result ends the chain with the same error toast and
        // hides the progress bar.
        if (objectWrapper == null) {
            dismissProgressBar();
            showToast(R.string.elevation_background_error_1);
            return;
        }
        if (objectWrapper.trackParameter == null) {
            dismissProgressBar();
            showToast(R.string.elevation_background_error_1);
            return;
        }
        if (objectWrapper.latLngEles == null) {
            dismissProgressBar();
            showToast(R.string.elevation_background_error_1);
            return;
        }
        // Baselevel und maxLevel in den Objektparameter aktualisieren
        objectWrapper.trackParameter.setBaseLevel(1);
        objectWrapper.trackParameter.setMaxLevel(20);

        // Das Sporttarget kann generiert werden
        objectWrapper.sportTarget = new SportTarget();

        // Sporttarget generieren (mit Höhenwerten)
        GenerateSportTarget_Maps_Background generateSportTarget_background = new GenerateSportTarget_Maps_Background(this);
        // The progress bar shown in getElevation stays visible. The result arrives in
        // onGenerateSportTarget_Maps_Completed.
        generateSportTarget_background.execute(objectWrapper);
    }


    @Override
    public void onGenerateSportTarget_Maps_Completed(Gpx_Wrapper objectWrapper) {
        // Nun starte den Hintergrunddienst zum Schreiben der GPX in das Filesystem
        if(objectWrapper.errorcode != 0){
            dismissProgressBar();
            showToast(R.string.generatesporttarget_maps_background_error_1);
        }else{
            showProgressBar(getString(R.string.activity_mapseditor_write_gpxfile));
            // Zunächst die Trackdaten in die DB schreiben
            Database_Allgemein db_allgemein = new Database_Allgemein(this);
            // insertData_Track returns -1 when the insert fails. Otherwise the value is used as
            // the new row's uid.
            long uid = db_allgemein.insertData_Track(objectWrapper.trackParameter);
            if (uid == -1) {
                dismissProgressBar();
                // Die Trackdaten konnten nicht in die DB geschrieben werden
                showToast(R.string.activity_mapseditor_write_gpxfile_error_db);
                return;
            }

            // The uid is stored on the parameter so that onWriteGPXCompleted can update or delete
            // exactly this row.
            objectWrapper.trackParameter.setUid(uid);

            // Der Dateiname wird mit führenden Nullen aufgefüllt
            String filename = "GPX_"+ String.format("%08d", uid)+".gpx";
            // The uid is padded to eight digits. Example: uid 42 gives "GPX_00000042.gpx". A uid
            // with more than eight digits just makes the name longer.
            objectWrapper.trackParameter.setFileName(filename);

            // Starte den Hintergrundprozess zum Schreiben der GPX-Datei
            new WriteGPX_Background(this).execute(objectWrapper);
            // onWriteGPXCompleted wird gerufen
        }
    }

    @Override
    public void onWriteGPXCompleted(Gpx_Wrapper objectWrapper) {
        Database_Allgemein db_allgemein = new Database_Allgemein(this);

        // The progress bar is hidden before any outcome, because this is the last step of the
        // chain.
        dismissProgressBar();

        // Any status other than "OK" deletes the row inserted earlier, so no track record stays in
        // the database without its file.
        if( !objectWrapper.status.equals("OK")){
            showToast(getString(R.string.activity_mapseditor_write_gpxfile_error_not_ok)+ objectWrapper.status);
            // Den Datensatz wieder aus der DB löschen
            db_allgemein.delete_Track( objectWrapper.trackParameter.getUid());
        }else{
            // OK, Dateiname übernehmen
            long retVal = db_allgemein.updateData_Track(objectWrapper.trackParameter.getUid(), objectWrapper.trackParameter);


            // If storing the file name fails, the row is deleted as well. Only a full success
            // reaches analytics and the hand-off.
            if(retVal == -1){
                showToast(R.string.activity_mapseditor_write_gpxfile_error_update_db);
                // Den Datensatz wieder aus der DB löschen
                db_allgemein.delete_Track( objectWrapper.trackParameter.getUid());
            }else{
                // The analytics event counts the points returned with elevation data, not the
                // markers.
                firebase_send_mapsEditor_Finish(objectWrapper.latLngEles.size());
                // Geschafft, die Route befindet sich vollständig in der Datenbank,
                // Mit der ID kann man starten!
                startWithMaps(objectWrapper.trackParameter.getUid());
            }
        }

    }

    /**
     * Hands the saved track to TargetMapsActivity. The track is already stored, so every exit here
     * only decides whether that activity is started.
     */
    private void startWithMaps(long uid){
        MyLog.info("");

        // Without a user or home trainer, an error toast is shown and the editor closes without
        // starting the target screen.
        if( user == null || user.getHomeTrainer() ==null){
            MyLog.error("user == null || user.getHomeTrainer() == null");
            showToast(R.string.universaltext_error_ups);
            finish();
            return;
        }

        // When mConnectionState is not connected, the editor just closes. The saved track stays in
        // the database.
        if( mConnectionState != State.STATE_CONNECTED) {
            MyLog.info("Offline");
                finish();
                return;
        }

        Database_Allgemein db = new Database_Allgemein(this);
        TrackParameter trackParameter= db.getUIDData_Track(uid) ;
        // If the track cannot be read back, the editor stays open and nothing is started.
        if( trackParameter== null){
            return;
        }

        TargetMapsActivity.activityStart(this, user, deviceSettings, trackParameter);
        // Aufrufer beenden
        finish();
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation() {
        // 1. Check if permissions are granted, if so, enable the my location layer
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Asks for fine location permission. The answer arrives in onRequestPermissionsResult,
            // which calls this method again when permission is granted.
            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (map != null) {
            // Access to the location has been granted to the app.
            map.setMyLocationEnabled(true);
            // Reached only with permission and a ready map. It centres the camera on the last
            // known device position.
            getDeviceLocation();
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    @Override
    public void onMyLocationClick(@NonNull Location location) {
    }

    /**
     * Callback for the result from requesting permissions. This method is invoked for every call on
     * {@link #requestPermissions(String[], int)}.
     * <p>
     * ACCESS_FINE_LOCATION: enable location layer
     * </p>
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }
        // A granted permission runs enableMyLocation again. A denial only sets the flag, and the
        // error dialog is shown on the next onResume.
        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        } else {
            // Permission was denied. Display an error message
            mPermissionDenied = true;
        }
    }

    /**
     * Displays a dialog with error message explaining that the fine location permission is missing.
     */
    private void showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog
                .newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Sends one "maps_editor" event whose single parameter is the number of track points.
     */
    private void firebase_send_mapsEditor_Finish(int trackpoint_count) {
        Bundle bundle = new Bundle();
        MyLog.info("");
        bundle.putInt("maps_trackpoint_count", trackpoint_count);
        mFirebaseAnalytics.logEvent("maps_editor", bundle);
        MyLog.info("Send");
    }

    /**
     * Implemented in the native library loaded by the static block. getNavigationData uses it for
     * non-release builds and uses getReleaseMapsAPIKey otherwise.
     */
    public native static String getDebugMapsAPIKey();

    public native static String getReleaseMapsAPIKey();
}
