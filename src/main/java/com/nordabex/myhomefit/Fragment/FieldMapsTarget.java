/*
 * Draws the route of the active target program on a map that cannot be touched or panned.
 * onCreateView reads the target from AktivSettings and prepares the MapView. Each onResume asks
 * for the map again, so onMapReady runs after every resume and calls updateUI. updateUI sets the
 * map type, draws the route and moves the camera to the route bounds. When slope colouring is on,
 * the coloured lines are built on a single background thread and posted to the main thread. Only
 * the most recently started executor may draw, and onPause clears the map so the next resume draws
 * it again.
 */
package com.nordabex.myhomefit.Fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FieldMapsTarget extends Fragment implements OnMapReadyCallback {

    private AppCompatTextView mMapText;
    private MapView mMapView;
    private GoogleMap mMap;
    private Context context;
    /**
     * Read once in onCreateView and set to null in onDestroy; while it is null, onMapReady stores
     * no map and draws nothing.
     */
    private SportTarget zielSportTarget = null;
    /**
     * Replaced on every coloured draw; posted drawing tasks compare their own executor with this
     * field, so work from an older run adds no lines.
     */
    private ExecutorService executor;

    public FieldMapsTarget() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty; every setting comes from AktivSettings.
     */
    public static FieldMapsTarget newInstance() {
        FieldMapsTarget fragment = new FieldMapsTarget();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyLog.info("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MyLog.info("");

        // Changes made to AktivSettings later are not seen until the view is created again.
        zielSportTarget = AktivSettings.getInstance().getZielSportTarget();
        View view = inflater.inflate(R.layout.fragment_field_maps_target, container, false);

        mMapView = view.findViewById(R.id.map_view);

        mMapText = view.findViewById(R.id.main_text);
        mMapText.setVisibility(View.VISIBLE);

        // Passing null means no saved map state is restored.
        mMapView.onCreate(null);
        mMapView.setClickable(false);

        // A failed initialisation is only logged; the view is still returned and the map request
        // in onResume still runs.
        try {

            Activity activity = getActivity();
            if(activity!=null) {
                MapsInitializer.initialize(activity.getApplicationContext());
            }

        } catch (Exception e) {
            MyLog.info("Error: " + e.getMessage());

        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MyLog.info("");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        MyLog.info("");

        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyLog.info("");
    }

    @Override
    public void onResume() {
        super.onResume();

        MyLog.info("");
        mMapView.onResume();
        mMapView.setVisibility(View.VISIBLE);
        // Requesting the map on each resume makes onMapReady redraw the lines that onPause removed
        // with clear.
        mMapView.getMapAsync(this);

    }

    @Override
    public void onPause() {

        if(mMap!=null) {
            mMap.clear();
        }

        if(mMapView!=null) {
            mMapView.onPause();
        }

        super.onPause();
        MyLog.info("");
    }

    @Override
    public void onDestroyView() {
        if(mMapView!=null) {
            mMapView.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        MyLog.info("");
        super.onDestroy();

        // shutdown does not stop a task that is already running, but its posted tasks find mMap
        // null after the next lines and add nothing.
        if(executor != null) {
            executor.shutdown();
        }

        context = null;
        mMap = null;
        mMapView = null;
        zielSportTarget = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        MyLog.info("");
        Toast.makeText(context, R.string.universaltext_low_memory, Toast.LENGTH_LONG).show();

        if(mMapView!=null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        MyLog.info("");
        if(googleMap==null) {
            MyLog.error("Map Not Ready");
            return;
        }

        // Without a target, mMap stays null, so isMapVisible keeps returning false.
        if(zielSportTarget==null) {
            MyLog.error("zielSportTarget==null");
            return;
        }

        mMap = googleMap;

        mMap.setBuildingsEnabled(false);
        mMap.setIndoorEnabled(false);
        mMap.setTrafficEnabled(false);

        // Together with setClickable(false), this keeps the map a fixed picture of the route.
        mMap.getUiSettings().setAllGesturesEnabled(false);

        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(false);

        mMap.setOnMapClickListener(null);
        mMap.setOnMarkerClickListener(null);

        updateUI();
    }

    private void setupMapMode() {

        MyLog.info("");
        if(zielSportTarget == null) {   //Sicherheit
            MyLog.info("zielSportTarget == null");
            return;
        }

        if(mMap == null) {   //Sicherheit
            MyLog.info("mMap == null");
            return;
        }

        // Codes 0, 1, 6 and 7 give a normal map without buildings, 2 a normal map with buildings,
        // 3 satellite, 4 terrain and 5 hybrid. Any other code leaves the map as it is. Each case
        // calls the setters only when the type or the building flag differs.
        switch (zielSportTarget.getMapType()) {
            case 0:
            case 1:
            case 6:
            case 7:
                if (mMap.getMapType()!=GoogleMap.MAP_TYPE_NORMAL || mMap.isBuildingsEnabled()) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mMap.setBuildingsEnabled(false);
                }
                break;

            case 2:
                if (mMap.getMapType()!=GoogleMap.MAP_TYPE_NORMAL || !mMap.isBuildingsEnabled()) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mMap.setBuildingsEnabled(true);
                }
                break;

            case 3:
                if (mMap.getMapType()!=GoogleMap.MAP_TYPE_SATELLITE || mMap.isBuildingsEnabled()) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mMap.setBuildingsEnabled(false);
                }
                break;

            case 4:
                if (mMap.getMapType()!=GoogleMap.MAP_TYPE_TERRAIN || mMap.isBuildingsEnabled()) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    mMap.setBuildingsEnabled(false);
                }
                break;

            case 5:
                if (mMap.getMapType()!=GoogleMap.MAP_TYPE_HYBRID || mMap.isBuildingsEnabled()) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mMap.setBuildingsEnabled(false);
                }
                break;
        }
    }

    /**
     * True from the first successful onMapReady until onDestroy; onPause clears the map but keeps
     * the reference.
     */
    public boolean isMapVisible() {
        if(mMap == null) {
            return false;
        }
        return true;
    }

    public void updateUI() {

        MyLog.info("");
        // Runs outside the try, while any exception from drawing or from the camera fallback is
        // only logged.
        setupMapMode();

        try {
            addPolylineToMap();
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    private void addPolylineToMap() {

        MyLog.info("");
        // If either list is missing, the map is not cleared, no line is drawn, the camera stays
        // put and the text overlay stays visible.
        if(zielSportTarget.getMapsOriginalGpxLatLngs()==null) {
            MyLog.info("zielSportTarget.getMapsOriginalGpxLatLngs() == null");
            return;
        }

        if(zielSportTarget.getMapsGpxLatLngs()==null) {
            MyLog.info("zielSportTarget.getMapsGpxLatLngs() == null");
            return;
        }

        mMapView.setVisibility(View.VISIBLE);
        mMap.clear();

        int mapSlopeLinWidth = zielSportTarget.getMapSlopeLinWidth();

        // A width below 1, for example 0 or -3, is raised to 1.
        if(mapSlopeLinWidth<1) {
            mapSlopeLinWidth = 1;
        }

        MyLog.info("Erzeuge Polyline Kurze Route");
        // At least two track entries are needed because the first slope is taken from entry 1, not
        // entry 0.
        if(zielSportTarget.isMapSlopeLinColorAktiv() && zielSportTarget.getProgram() != null && zielSportTarget.getProgram().getProgramDataTrack() != null && zielSportTarget.getProgram().getProgramDataTrack().size() > 1) {

            executor = Executors.newSingleThreadExecutor();
            // Locals stop the task from depending on fields that onDestroy or a later run may
            // change; the Handler posts map changes to the main thread, where the map must be
            // changed.
            ExecutorService taskExecutor = executor;
            SportTarget sportTarget = zielSportTarget;
            Handler handler = new Handler(Looper.getMainLooper());

            int lineWidth=mapSlopeLinWidth;
            executor.execute(() -> {

                ArrayList<LatLngEle> mapsGpxLatLngEles = sportTarget.getMapsGpxLatLngEles();

                int indexStreckenProfil = 1;

                // Rounds half up to whole percent. 3.6 becomes 4, 3.4 becomes 3 and -2.7 becomes -3.
                double steigungInProzent = (int) Math.round(sportTarget.getProgram().getProgramDataTrack().get(indexStreckenProfil).getSteigungInProzent()); //Prozent
                int color = getColorForSteigung(steigungInProzent);
                double distanz = 0;

                PolylineOptions lineOptions = null;
                int countPloylines = 0;

                // Each step handles one GPX segment, from point i to point i+1; with fewer than
                // two points no line is built.
                for (int i = 0; i < mapsGpxLatLngEles.size() - 1; i++) {

                    double lastSteigung = steigungInProzent;

                    LatLng latLng1 = new LatLng(mapsGpxLatLngEles.get(i).getLatitude(), mapsGpxLatLngEles.get(i).getLongitude());
                    LatLng latLng2 = new LatLng(mapsGpxLatLngEles.get(i + 1).getLatitude(), mapsGpxLatLngEles.get(i + 1).getLongitude());

                    distanz = distanz + SphericalUtil.computeDistanceBetween(latLng1, latLng2); //m
                    // After an interrupt the unfinished line is dropped, so nothing more is
                    // posted.
                    if(Thread.currentThread().isInterrupted())
                    {
                        MyLog.error("currentThread().isInterrupted()");
                        lineOptions = null;
                        break;
                    }
                    // Leaving here keeps the unfinished line, and the block after the loop still
                    // posts it.
                    if(sportTarget == null || sportTarget.getProgram() == null || sportTarget.getProgram().getProgramDataTrack() == null)
                    {
                        MyLog.error("zielSportTarget == null");
                        break;
                    }

                    // Once the covered distance passes the current track point, switch to the next slope
                    if (indexStreckenProfil + 1 < sportTarget.getProgram().getProgramDataTrack().size() && distanz > sportTarget.getProgram().getProgramDataTrack().get(indexStreckenProfil).getDistance()) {

                        // The index moves at most one entry per segment and stops at the last
                        // entry. Example: entry 1 has distance 500 and the total reaches 520, so
                        // entry 2 now supplies the slope and colour.
                        indexStreckenProfil = indexStreckenProfil + 1;
                        steigungInProzent = (int) Math.round(sportTarget.getProgram().getProgramDataTrack().get(indexStreckenProfil).getSteigungInProzent()); //Prozent
                        color = getColorForSteigung(steigungInProzent);
                    }
                    // A change in the rounded slope closes the current line and posts it. The next
                    // line starts at latLng1, so the two lines meet. Example: slopes 3 then 4 give
                    // two lines that share one point.
                    if(steigungInProzent != lastSteigung && lineOptions != null) {

                        PolylineOptions outLineOptions = lineOptions;

                        countPloylines++;
                        handler.post(() -> {
                            // Runs on the main thread and adds the line only while the map exists
                            // and no newer run has replaced the executor.
                            if(mMap!=null && executor == taskExecutor) {
                                mMap.addPolyline(outLineOptions);
                            }
                        });

                        lineOptions = null;
                    }

                    if (lineOptions == null) {
                        lineOptions = new PolylineOptions().add(latLng1).width(lineWidth).jointType(JointType.ROUND);
                    }

                    // The colour applies to the whole line. The colour changes only when the slope
                    // changes, which starts a new line, so each line keeps one colour.
                    lineOptions.add(latLng2).color(color);
                }
                //Rest
                if (lineOptions != null) {

                    // Posts the last open line unless an interrupt dropped it.
                    PolylineOptions outLineOptions = lineOptions;
                    countPloylines++;
                    handler.post(() -> {
                        if (mMap != null && executor == taskExecutor) {
                            mMap.addPolyline(outLineOptions);
                        }
                    });
                }
                MyLog.info("LatLngEles size=" + mapsGpxLatLngEles.size() + " Polyline=" + countPloylines);
            });
        }
        else {
            // Without slope colouring, one red line joins all GPX points.
            PolylineOptions lineOptions = new PolylineOptions().addAll(zielSportTarget.getMapsGpxLatLngs()).color(Color.RED).width(mapSlopeLinWidth);
            mMap.addPolyline(lineOptions);
        }
        // In the coloured case, the camera moves at once while the lines are still being built and
        // posted.
        setFirstMapView();
    }

    // Maps the slope to a hue between red (steep climb) and green (flat or downhill)
    int getColorForSteigung(double steigung) {
        // hue = clamp((10 − slope) × 5, 0, 100) × 1.2 degrees. A slope of 10 or more gives 0
        // (red), 0 gives 60 (yellow) and −10 or less gives 120 (green). Example: a slope of 4
        // gives 30 × 1.2 = 36.
        int hue = Math.max(0, Math.min(100, (int)((10.0f - (float)steigung) * 5.0f)));
        float[] hsv = {hue * 1.2f, 1.0f, 1.0f};
        return Color.HSVToColor(hsv);
    }

    private void setFirstMapView() {

        MyLog.info("");
        // Hides the text overlay once the route is drawn.
        mMapText.setVisibility(View.INVISIBLE);
        setMapViewToBounds(zielSportTarget.getMapsOriginalGpxBounds());
    }

    private void setMapViewToBounds(LatLngBounds bounds) {

        MyLog.info("bounds: " + bounds.toString());
        // Fitting bounds can throw while the map has no size yet; the fallback centres on the
        // south-west corner at zoom 15.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
        try {
            mMap.moveCamera(cu);

        } catch (Exception e) {

            cu = CameraUpdateFactory.newLatLngZoom(bounds.southwest, 15);
            mMap.moveCamera(cu);
        }
    }
}
