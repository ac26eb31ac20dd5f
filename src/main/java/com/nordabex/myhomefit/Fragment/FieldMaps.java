/*
 * Shows a route on a Google map inside a fragment and keeps the camera or a marker on the current
 * position. After onResume requests the map, onMapReady sets gestures and map type and calls
 * addPolylineToMap. That method draws the route, either as slope-coloured segments built on a
 * background thread or as one red line, and then calls setFirstMapView. Position events from
 * EventBus rebuild the route while initFinish is false, and move the view once it is true. At a
 * target zoom of 16 or less, or in the TARGET layout, the camera stays fitted to the route bounds
 * and only the marker moves; above 16 the tilted camera follows the position. Zoom gestures are
 * written back into the shared SportTarget's zoom level and trigger a re-centre.
 */
package com.nordabex.myhomefit.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.nordabex.myhomefit.Billing.AppViewModel;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.SportLayout;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own map-ready and camera listener; onMapReady registers the camera listeners and
 * onDestroyView removes them.
 */
public class FieldMaps extends  Fragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener , GoogleMap.OnCameraMoveStartedListener {

    private Context context;
    /**
     * Shared target from AktivSettings, read in onCreateView; supplies route points, bounds, zoom
     * level and current position data, and receives zoom changes from onCameraMove.
     */
    private SportTarget zielSportTarget;

    private SharedPreferences sharedPref;
    /**
     * Bundle key holding the SportLayout id written by newInstance and read in onCreateView.
     */
    private static final String ARG_LAYOUT = "ARG_LAYOUT";
    private SportLayout layoutType;
    /**
     * Fraction of screen height hidden by the start/stop button; 0 for TARGET, set in onCreateView
     * and turned into offestStartStopButton in onViewCreated.
     */
    private float fieldStartStopButtonPercent;
    /**
     * Fraction of screen height used by setMargin as the map view's extra bottom extension; 0 for
     * TARGET.
     */
    private double mapCenterPercent;
    private int marginBottom;
    /**
     * high is the display height in pixels; padding is the fixed 10 px map padding;
     * offestStartStopButton is high times fieldStartStopButtonPercent.
     */
    private int high, padding, offestStartStopButton;
    private final float tilt = 90f;
    /**
     * Set by onEvent before a camera update and cleared when the marker update ends or the camera
     * animation finishes or is cancelled, so position events arriving meanwhile are dropped.
     */
    private boolean updateAktiv = false;
    /**
     * Zoom seen at the last camera callback or bounds fit; onCameraMove compares against it to
     * detect a gesture zoom. Starts at 16 in onViewCreated.
     */
    private float lastZoom;
    /**
     * Set after a gesture zoom; the next move or idle callback then re-centres through
     * reOrientateCameraAfterZoom and clears it.
     */
    private boolean mustReOrientate;
    /**
     * Marker visibility used in follow mode: always true for TARGET, otherwise taken from the
     * target's isMapMarker.
     */
    private boolean visibleMarker = false;
    private MapView mMapView;
    private GoogleMap mMap;
    private AppViewModel appViewModel;
    /**
     * initFinish is true once the route is drawn and the first view is set; initAktiv is true
     * while addPolylineToMap is building, so onEvent does not start a second build.
     */
    private boolean initFinish = false;
    private boolean initAktiv = false;
    private Marker marker;
    private AppCompatTextView mMapText;
    /**
     * moveGesture records whether the current camera move came from a gesture; moveSperre blocks a
     * second re-orientation in onCameraIdle until the next move starts.
     */
    private boolean moveGesture;
    private boolean moveSperre;

    /**
     * Marker tint, red unless the target supplies a non-zero colour in onCreateView.
     */
    private int icolor = Color.RED;


    public FieldMaps() {

    }
    /**
     * The layout is passed as its id in the arguments bundle so it survives fragment recreation;
     * without arguments layoutType stays null and every TARGET and NORMAL check takes its other
     * branch.
     */
    public static FieldMaps newInstance(SportLayout functionDisplay){
        FieldMaps fragment = new FieldMaps();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, functionDisplay.id());
        fragment.setArguments(args);
        return fragment;
    }


    // LifeCycle Methoden
        @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        MyLog.info("");

     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        MyLog.info("");
        if (getArguments() != null) {
            layoutType = SportLayout.fromId(getArguments().getInt(ARG_LAYOUT));
        }

        MyHomeFIT application = (MyHomeFIT) getActivity().getApplication();

        AppViewModel.AppViewModelFactory factory = new AppViewModel.AppViewModelFactory(application.appContainer.myHomeFITRepository);
        appViewModel = new ViewModelProvider(this, factory).get(AppViewModel.class);
        zielSportTarget = AktivSettings.getInstance().getZielSportTarget();

        View view = inflater.inflate(R.layout.fragment_field_maps, container, false);
        mMapView = view.findViewById(R.id.externaldisplay_map_view);
        mMapText = view.findViewById(R.id.externaldisplay_main_text);
        mMapText.setVisibility(View.VISIBLE);
        AppCompatTextView mapError = view.findViewById(R.id.mapError);
        mapError.setVisibility(View.GONE);

        // MapView requires its owner to forward lifecycle calls; passing null restores no saved
        // map state.
        mMapView.onCreate(null);

        // A colour of 0 counts as "not set" and keeps the red default.
        if(zielSportTarget!=null) {
            if (zielSportTarget.getMapMarker_Color() != 0)
            {
                icolor = zielSportTarget.getMapMarker_Color();
            }
        }

        initFinish = false;
        // Map initialisation errors are only logged; creation continues either way.
        try{
            Activity activity = getActivity();
            if(activity!=null)
                MapsInitializer.initialize(activity.getApplicationContext());
        }catch (Exception e){
            MyLog.info("Error: "+e.getMessage());

        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        high = displayMetrics.heightPixels;

        // Picks the layout fractions. Example in portrait with pref_key_remove_ads false and a
        // 2000 px screen: mapCenterPercent 0.4 and button 0.18, giving a 360 px button offset and
        // an 800 px margin once setMargin(true) runs.
        if(layoutType== SportLayout.TARGET)
        {
            fieldStartStopButtonPercent =0f;
            mapCenterPercent =0f;
        }
        else {
            if (Utils.isLandscape(context)) {
                // The DEBUG_SHOW_ADS flag or a false pref_key_remove_ads selects the smaller
                // values; otherwise landscape uses 0.21 and portrait uses 0.2 for the button.
                if (MyHomeFIT.DEBUG_SHOW_ADS || !sharedPref.getBoolean("pref_key_remove_ads", false)) {
                    mapCenterPercent = 0.2d;
                }
                else {
                    mapCenterPercent = 0.21d;
                }

                fieldStartStopButtonPercent = 0.11f;
            } else {
                mapCenterPercent = 0.4d;

                if (MyHomeFIT.DEBUG_SHOW_ADS || !sharedPref.getBoolean("pref_key_remove_ads", false)) {
                    fieldStartStopButtonPercent = 0.18f;
                }
                else {
                    fieldStartStopButtonPercent = 0.2f;
                }

            }
        }
        return view;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyLog.info("");
        // Bilder Marge rundherum definieren
        padding = 10;
        //Größe des Start Buttons bestimmen, Faktor wieviel Prozent des Feldes vom Start Button verdeckt wird
        offestStartStopButton =(int)(high * fieldStartStopButtonPercent);
        lastZoom = 16f;
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        MyLog.info("");
        this.context = context;
        // SharedPreferences
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

    }
    @Override
    public void onDetach() {
        super.onDetach();
        MyLog.info("");
    }

    @Override
    public void onResume(){
        super.onResume();

        MyLog.info("");

        mMapView.onResume();
        //Karte nur erzeugen, wenn die GPX-Daten eingelesen sind
        if(zielSportTarget.getMapsGpxLatLngEles()!=null) {
            //Karte erzeugen
            mMapView.setVisibility(View.INVISIBLE);
            mMapView.getMapAsync(this);
        }
        else
        {
            MyLog.error("GpxLatLngEles == null");
        }

        //Events von EventHandler Registrieren
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause(){
        // Clearing removes all polylines and markers. The next position event after the resume
        // adds the route again.
        if(mMap!=null) mMap.clear();
        // The clear above removed the marker, so the reference is dropped and setCameraPosition or
        // onCameraMove creates a new one. Resetting initFinish sends the next position event
        // through addPolylineToMap.
        marker = null;
        initFinish = false;
        if(mMapView!=null) mMapView.onPause();
        super.onPause();
        MyLog.info("");

        //Events bei eventhandler deregistrieren
        EventBus.getDefault().unregister(this);
    }
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if(mMap!=null){
            mMap.setOnCameraMoveListener(null);
            mMap.setOnCameraIdleListener(null);
            mMap.setOnCameraMoveStartedListener(null);
        }
        if(mMapView!=null) mMapView.onDestroy();
     }
    @Override
    public void onDestroy() {
        MyLog.info("");
        super.onDestroy();

        context = null;
        mMap = null;
        mMapView = null;
        zielSportTarget = null;
        sharedPref = null;
         }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        MyLog.info("");

        Toast.makeText(context, R.string.universaltext_low_memory, Toast.LENGTH_LONG).show();
        mMapView.onLowMemory();
     }


    // Karte
    @Override
    public void onMapReady(GoogleMap googleMap) {
        MyLog.info("");

        if (googleMap == null) {
            MyLog.error("Map Not Ready");
            return;
        }

        if (zielSportTarget == null) {
            MyLog.error("zielSportTarget==null");
            return;
        }

        mMap = googleMap;

        if (layoutType == SportLayout.TARGET)
        {
            mMap.setIndoorEnabled(false);
            mMap.setTrafficEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(true);
            mMap.getUiSettings().setRotateGesturesEnabled(true);
            mMap.getUiSettings().setScrollGesturesEnabled(true);
            mMap.getUiSettings().setScrollGesturesEnabledDuringRotateOrZoom(true);
            mMap.getUiSettings().setZoomGesturesEnabled(true);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            mMap.setOnCameraMoveListener(this);
            mMap.setOnCameraIdleListener(this);
            mMap.setOnCameraMoveStartedListener(this);
            visibleMarker = true;
        }
        else {
            mMap.setIndoorEnabled(false);
            mMap.setTrafficEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            mMap.getUiSettings().setScrollGesturesEnabled(false);
            mMap.getUiSettings().setScrollGesturesEnabledDuringRotateOrZoom(false);
            mMap.getUiSettings().setZoomGesturesEnabled(true);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            mMap.setOnCameraMoveListener(this);
            mMap.setOnCameraIdleListener(this);
            mMap.setOnCameraMoveStartedListener(this);
            mMap.setMaxZoomPreference(20f);
            visibleMarker = zielSportTarget.isMapMarker();
        }
        // The map type is applied before the route is drawn, and again on each SPORT_SET_MAP_TYPE
        // event.
        setupMapMode();

        // Exceptions while drawing are only logged, so initFinish stays false.
        if(zielSportTarget.getMapsGpxLatLngs()!=null){
            try {
                addPolylineToMap();
            }catch (Exception e){
                MyLog.error(e.getMessage());
            }
        }




    }
    /**
     * With enable, the map view gets a negative bottom margin of high times mapCenterPercent,
     * making it that much taller than its container downward. Top and bottom padding also grow by
     * the button offset plus that margin. Example: high 2000, margin 800 and offset 360 give
     * padding 10, 1170, 10, 1170. Without enable, margin is 0 and padding is 10 on every side.
     * mMap must already be set.
     */
    private void setMargin(boolean enable) {
        MyLog.info("");

        if(enable){
            marginBottom =(int) (high * mapCenterPercent);

        }
        else {
            marginBottom =0;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, -marginBottom);
        mMapView.setLayoutParams(params);

        if(enable)
            mMap.setPadding(padding, padding + offestStartStopButton + marginBottom, padding, offestStartStopButton + padding + marginBottom);
        else  mMap.setPadding(padding, padding , padding, padding );
    }

    /**
     * Maps the target's map type code to a Google map type and buildings flag. Codes 0, 1, 6 and 7
     * share the flat normal map. Each case changes the map only when its type or buildings flag
     * differs, and unknown codes leave the map as it is.
     */
    private void  setupMapMode(){
        MyLog.info("");

        if(zielSportTarget!=null && mMap!=null) {
            switch (zielSportTarget.getMapType()) {
                // Erweitert einfach Karte (Graue Variante)
                case 0:
                    // Automatisch wählen beim Normalen Monitor  Ja, Fahrrad
                case 1:
                case 6:
                case 7:
                    if(mMap.getMapType()!=GoogleMap.MAP_TYPE_NORMAL || mMap.isBuildingsEnabled()) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mMap.setBuildingsEnabled(false);
                    }
                    break;
                //3D Variante der Karte
                case 2:
                    if(mMap.getMapType()!=GoogleMap.MAP_TYPE_NORMAL || !mMap.isBuildingsEnabled()){
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mMap.setBuildingsEnabled(true);
                    }
                    break;
                //Karte aus der Vogelperspektive
                case 3:
                    if(mMap.getMapType()!=GoogleMap.MAP_TYPE_SATELLITE || mMap.isBuildingsEnabled()){
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        mMap.setBuildingsEnabled(false);
                    }
                    break;
                // Durchgezogene Linien wenn Straße bevorzugt wird, Wanderwege etc.
                case 4:
                    if(mMap.getMapType()!=GoogleMap.MAP_TYPE_TERRAIN || mMap.isBuildingsEnabled()){
                        mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        mMap.setBuildingsEnabled(false);
                    }
                    break;
                // Satelitten Bild mit ausblenden von Straßen Namen etc.
                case 5:
                    if(mMap.getMapType()!=GoogleMap.MAP_TYPE_HYBRID || mMap.isBuildingsEnabled()){
                        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        mMap.setBuildingsEnabled(false);
                    }
                    break;
            }
        }
    }
    /**
     * initAktiv is set before any work so that onEvent does not start a parallel build; the view
     * is made visible here. A line width below 1 is raised to 1.
     */
    private void addPolylineToMap() {
        MyLog.info("");

        //Polylines verarbeiten und in die Karte einbinden
        if(zielSportTarget == null) return;
        if(zielSportTarget.getMapsGpxLatLngs()!=null){
            initAktiv = true;
            mMapView.setVisibility(View.VISIBLE);
            MyLog.info("Erzeuge Polyline");
            int width = zielSportTarget.getMapSlopeLinWidth();
            if(width<1) width=1;
            MyLog.info("Erzeuge Polyline Kurze Route");
            // Slope colouring needs the program's track data as well as the flag; otherwise the
            // whole route is drawn as a single red line.
            if(zielSportTarget.isMapSlopeLinColorAktiv()  && zielSportTarget.getProgram()!=null && zielSportTarget.getProgram().getProgramDataTrack()!=null) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                final int finalWidth = width;
                final SportTarget target = zielSportTarget;
                // Runs on one background thread and walks each pair of consecutive route points,
                // summing their spherical distance in metres. When that sum passes the distance of
                // the current track element, the next element's slope is taken. Only one element
                // advances per point pair.
                executor.execute(() -> {
                    ArrayList<LatLngEle> latLngEles = target.getMapsGpxLatLngEles();
                    int polylinecount = 0;
                    // Slopes are rounded by adding 0.5 and casting, which truncates toward zero:
                    // 3.6 becomes 4, but -3.6 becomes -3.
                    int currentSlope =(int)(target.getProgram().getProgramDataTrack().get(1).getSteigungInProzent()+0.5d);
                    int actualColor = getColorForSteigung(currentSlope);
                    double actualdistance = 0d;
                    int nextTrackElement = 1;
                    PolylineOptions kurzePolylines = null;
                        for (int i = 0; i < latLngEles.size()-1; i++) {
                        LatLng latLng = new LatLng(latLngEles.get(i).getLatitude(), latLngEles.get(i).getLongitude());
                        LatLng latLngNext = new LatLng(latLngEles.get((i + 1)).getLatitude(), latLngEles.get((i + 1)).getLongitude());
                        double newDist= SphericalUtil.computeDistanceBetween(latLng, latLngNext);
                        actualdistance+=newDist;
                        int  newSlope = currentSlope;
                        if(nextTrackElement < target.getProgram().getProgramDataTrack().size()-1 && actualdistance>target.getProgram().getProgramDataTrack().get(nextTrackElement).getDistance()){
                            newSlope  = (int)(target.getProgram().getProgramDataTrack().get(++nextTrackElement).getSteigungInProzent()+0.5d);
                            actualColor = getColorForSteigung(newSlope);
                        }

                        // When the rounded slope changes, the finished segment is posted to the
                        // main thread, where GoogleMap calls must happen. The check for mMap skips
                        // drawing if the map was released meanwhile.
                        if (newSlope!= currentSlope) {
                            if (kurzePolylines != null) { // Stelle sicher, dass kurzePolylines initialisiert ist
                                polylinecount++;
                                PolylineOptions finalKurzePolylines = kurzePolylines;
                                handler.post(() -> {
                                    if(mMap!=null)
                                        mMap.addPolyline(finalKurzePolylines);
                                });
                                kurzePolylines = null; // Reset für die nächste Polyline
                            }

                        }
                        currentSlope = newSlope;
                        // A new segment starts at the point where the previous one ended, so the
                        // coloured pieces join without gaps.
                        if (kurzePolylines == null) {
                            try{
                                kurzePolylines = new PolylineOptions().add(latLng).width(finalWidth).jointType(JointType.ROUND);
                            }catch (Exception e){
                                MyLog.error(e.getMessage());
                            }

                        }
                        // Colour applies to the whole PolylineOptions, so the last colour set,
                        // that of the current slope, is the segment's colour.
                        if(kurzePolylines!=null)
                            kurzePolylines.add(latLngNext).color(actualColor);
                    }

                    // The last open segment never sees a slope change, so it is flushed here after
                    // the loop.
                    if (kurzePolylines != null) {
                        polylinecount++;
                        PolylineOptions finalKurzePolylines = kurzePolylines;
                        handler.post(() -> {
                            if (mMap != null) {
                                mMap.addPolyline(finalKurzePolylines);
                            }
                        });
                    }
                    MyLog.info("LatLngEles size="+latLngEles.size()+" Polyline="+polylinecount);
                });
                // shutdown accepts no new tasks but lets the submitted build finish, after which
                // the thread ends.
                executor.shutdown();
            }
            else {
            //Langer Strich ergibt immer Rot

            PolylineOptions polylineOptions = new PolylineOptions()
                    .addAll(zielSportTarget.getMapsGpxLatLngs())
                    .color(Color.rgb(255,0,0))
                    .width(width);

            if (mMap != null) {
                mMap.addPolyline(polylineOptions);
            }
        }
            // Runs right after the background build is started, so coloured segments can appear
            // after the first view is set.
            setFirstMapView();
        }
    }
    /**
     * Maps slope to hue: (10 - slope) * 5 is clamped to 0..100 and scaled by 1.2 into 0..120
     * degrees at full saturation and value. Slope 10 or more gives 0 (red), slope 0 gives 60
     * (yellow), slope -10 or less gives 120 (green). Slope 3 gives 35, so 42 degrees.
     */
    int getColorForSteigung(double slope) {
            int hue = Math.max(0, Math.min(100, (int) ((10 - (float) slope) * 5)));
            return Color.HSVToColor(new float[]{(float) hue * 1.2f, 1.0f, 1.0f});
    }

    /**
     * Sets the first camera view once the route is drawn. At a target zoom of 16 or less, or in
     * TARGET, it fits the route bounds. Otherwise it applies the margins, jumps to a tilted camera
     * at the first route point, and then to the current position through setCameraPosition(true).
     */
    private void setFirstMapView() {
        MyLog.info("");

        // Mittels animateCamera wird ein Slide effekt  rausgezogen->  Rangezoomt
        // Mittels  moveCamera wird direkt angezeigt
        mMapText.setVisibility(View.INVISIBLE);
        if(zielSportTarget.getMapZoomLevel()<=16.0f || layoutType==SportLayout.TARGET){
            setMapViewToBounds(zielSportTarget.getMapsGpxBounds());
            // Only a call from addPolylineToMap has drawn the route.
            if (initAktiv) initFinish = true;
            initAktiv = false;
            return;
        }

        try {
            setMargin(true);
            mMap.setPadding(padding,  padding + offestStartStopButton + marginBottom, padding, offestStartStopButton + padding + marginBottom);


            CameraPosition.Builder builder = CameraPosition.builder();
            builder.zoom(zielSportTarget.getMapZoomLevel());  // Zoom level
            builder.tilt(tilt);  // Tilt for landing position
            builder.bearing((float)zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke());
            builder.target(zielSportTarget.getMapsGpxLatLngs().get(0));
            CameraUpdate cameraUpdate =  CameraUpdateFactory.newCameraPosition(builder.build());
            mMap.moveCamera(cameraUpdate);      //Karte direkt an die gewünschte Position Springen
            setCameraPosition(true);
            // initFinish marks the map as ready. Until it is true, position events rebuild the
            // route instead of moving the camera.
            initFinish = true;
            initAktiv = false;
        }
        catch (Exception e){
            MyLog.error(e.getMessage());
            initAktiv = false;
        }

    }

    // Auf Ereignisse reagieren
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        if (event.index == EventBus_Constants.Event.MSG_TO_MAPS_AKT_POS) {
            if(!initFinish){
                MyLog.info("initder Karte noch nicht Fertig");
                //Wenn die Karte noich nich Initaliziert ist, wird jetzt generier!!!
                //Sobald neue Daten kommen, wie Karte Erstellen
                if(!initAktiv) {
                    try {
                        addPolylineToMap();
                    }catch (Exception e){
                        initAktiv = false;
                        MyLog.error(e.getMessage());
                    }
                }
                return;
            }
            if(updateAktiv) return;
            updateAktiv = true;
            setCameraPosition(false);
        }
        if (event.index == EventBus_Constants.Event.SPORT_SET_MAP_TYPE) {
            setupMapMode();
        }
    }

    /**
     * Has two paths. At a target zoom of 16 or less, or in TARGET, only the marker changes.
     * Otherwise the camera follows the current position at the target zoom, with bearing taken
     * from the route angle. Forcing makes it jump instead of animate.
     */
    private void setCameraPosition(boolean forceCameraPosition) {
        if(mMap==null){
            MyLog.warn("mMap == null");
            return;
        }
        mMapView.setVisibility(View.VISIBLE);
        //Bei Zoom <= 16 oder in der Zielansicht wird nur der Marker bewegt
        if(zielSportTarget.getMapZoomLevel()<=16 || layoutType==SportLayout.TARGET) {

            // The duration is at least 1 ms. In TARGET the marker is placed once at the route
            // start and then left alone.
            int duration = (int) Math.max(zielSportTarget.getNewPos_data().getDurationCameraMove(), 1);
            MyLog.info("duartion:"+duration);

            //macker ausblenden oder Animieren
            if(layoutType==SportLayout.TARGET) {
                if(marker==null)
                    marker = setMarker(zielSportTarget.getMapsGpxLatLngEles().get(0).getLatLng(), 0);
            }
            else {
                if(marker==null)
                {
                    marker = setMarker(zielSportTarget.getNewPos_data().getAktPoint_aufStrecke(), (float) zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke());
                }
                else {
                    marker.setVisible(true);
                    marker.setRotation((float) zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke());
                    // The marker jumps when the position has not changed or when forced; otherwise
                    // MarkerAnimation moves it along a spherical interpolation.
                    if (zielSportTarget.getNewPos_data().getLastAktPoint_aufStrecke().equals(zielSportTarget.getNewPos_data().getAktPoint_aufStrecke()) || forceCameraPosition) {
                        MyLog.info("Setze direkt auf Cameraposition");
                        marker.setPosition(zielSportTarget.getNewPos_data().getAktPoint_aufStrecke());
                    } else {
                        MarkerAnimation.animateMarkerToICS(marker, zielSportTarget.getNewPos_data().getAktPoint_aufStrecke(), duration, new LatLngInterpolator.Spherical());
                    }
                }
            }
            // Marker animations are not waited for, so the guard is released at once.
            updateAktiv = false;
            return;
        }




        if (zielSportTarget.getNewPos_data().getAktPoint_aufStrecke() != null) {
            MyLog.info("Pos (Aktuelle Pos): "+ zielSportTarget.getNewPos_data().getAktPoint_aufStrecke().toString() + " Dis: "+zielSportTarget.getNewPos_data().getAktuelleDistance() + " winkel: "  + zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke()+" forceCameraPosition: "+forceCameraPosition+ " updateAktiv: "+ updateAktiv);

            CameraPosition.Builder builder = CameraPosition.builder();
            builder.zoom(zielSportTarget.getMapZoomLevel());  // Zoom level
            builder.tilt(tilt);  // Tilt for landing position
            builder.bearing((float)zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke());
            builder.target(zielSportTarget.getNewPos_data().getAktPoint_aufStrecke());
            CameraUpdate cameraUpdate =  CameraUpdateFactory.newCameraPosition(builder.build());
            if(forceCameraPosition){
                MyLog.info("Setze direkt auf Cameraposition");
                mMap.moveCamera(cameraUpdate);      //Karte direkt an die gewünschte Position Springen
            }
            else {
                // The animation lasts at least 16 ms. updateAktiv is released in onFinish and in
                // onCancel, which also runs when a gesture or another camera move interrupts the
                // animation, so the next event is not blocked.
                int duration = (int) Math.max(zielSportTarget.getNewPos_data().getDurationCameraMove(), 16L);
                MyLog.info("duartion:"+duration);

                mMap.animateCamera(cameraUpdate, duration, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        MyLog.info("");
                        updateAktiv = false;
                    }

                    @Override
                    public void onCancel() {
                        MyLog.info("");
                        updateAktiv = false;
                    }
                });
            }
        }
        else {
            MyLog.info("Pos (Aktuelle Pos):  null");
            updateAktiv = false;
        }

    }


    @Override
    public void onCameraMoveStarted(int reason) {
        moveGesture = reason==GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
        moveSperre = false;
    }
    @Override
    public void onCameraIdle() {
        // Die Map ist Fertig ihr Bewegung, der Zoom daher wieder auf die StreckenEbene "Reinzoomen, Center der Karte, "ReCenter"
        if(mustReOrientate) {
            MyLog.info("after Gesture moveGesture="+moveGesture);
            if(!moveSperre) reOrientateCameraAfterZoom();
            moveGesture = false;
            moveSperre=true;
        }
    }

    @Override
    public void onCameraMove()
    {

        if(mMap==null) {
            MyLog.info("mMap == null");
            return;
        }

        if(layoutType==SportLayout.TARGET) return;

        //Zoom wurde über die Gesten verändert, daher zoom anpassen
        float aktZoom = mMap.getCameraPosition().zoom;

        if(aktZoom != lastZoom) {
            MyLog.info("Zoomlevel ZoomLevel:" + zielSportTarget.getMapZoomLevel() + " aktZoom:" + aktZoom +" lastZoom:" + lastZoom);

           //  Wenn der Inital Zoom von 16 Aktiv ist und der Benutzer rein oder raus zoomt
            if (aktZoom > lastZoom) {
                MyLog.info("Zoom in");
                if(lastZoom<16.0f) {
                    float diff = aktZoom - lastZoom;
                    zielSportTarget.setMapZoomLevel(16.0f + diff);
                    MyLog.info("Zoom in diff:" + diff);
                }
                else {
                    zielSportTarget.setMapZoomLevel(aktZoom);
                    MyLog.info("Zoom in aktZoom:" + aktZoom);
                }
                mustReOrientate = true;
            }
            else if (aktZoom < lastZoom) {
                MyLog.info("Zoom out");
                // Zoom-out never takes the target below 16. Example: 17.5 zoomed to 15 gives 16.
                if (zielSportTarget.getMapZoomLevel() > 16) {
                    zielSportTarget.setMapZoomLevel(Math.max(aktZoom, 16.0f));
                    MyLog.info("Zoom out over 16 -> ziel:" + zielSportTarget.getMapZoomLevel());
                }
                else {
                    //Der Zoom out wir ignoriert
                    zielSportTarget.setMapZoomLevel(  16.0f);
                    MyLog.info("Zoom out unter 16-> verwerfen");
                }
                // Daher "Neucentern während der Benutzer wieder zoomt
                mustReOrientate = true;
            }
            //zoom mit akt zoom überschreiben
            lastZoom = mMap.getCameraPosition().zoom;
            return;
        }

        //Move wurde über die Gesten verändert, daher Neu centern
        if (mustReOrientate) {
            MyLog.info("mustReOrientate");
            mustReOrientate = false;
            moveGesture = false;
            reOrientateCameraAfterZoom();
            return;
        }

        float currentZoom = mMap.getCameraPosition().zoom;

        if (currentZoom <= 16.0f) {
            MyLog.info("mMap.getCameraPosition().zoom <= 16.0f");
            return;
        }

        LatLng newPosition = mMap.getCameraPosition().target;

        // Marker erstellen oder aktualisieren
        if (marker == null) {
            marker = setMarker(newPosition, (float) 0);
        } else {
            marker.setVisible(visibleMarker);
            marker.setRotation((float) 0);
            marker.setPosition(newPosition);
        }
    }

    /**
     * Below zoom 16 it refits the route bounds. Otherwise it reapplies the margins and jumps the
     * camera to the current position at the target zoom.
     */
    private void reOrientateCameraAfterZoom() {
        MyLog.info("");

        mustReOrientate = false;
        // Die Map ist Fertig ihr Bewegung, der Zoom daher wieder auf die StreckenEbene "Reinzoomen, Center der Karte, "ReCenter"

        if(mMap.getCameraPosition().zoom < 16.0f) {
            setMapViewToBounds(zielSportTarget.getMapsGpxBounds());
            return;
        }
        setMargin(true);
        mMap.setPadding(padding,  padding + offestStartStopButton + marginBottom, padding, offestStartStopButton + padding + marginBottom);

        setCameraPosition(true);
    }





    /**
     * Inflates the marker layout, tints it with icolor and renders it to a bitmap icon centred on
     * the position. At a target zoom of 16 or less the marker is always visible; otherwise
     * visibleMarker decides. Returns null on failure, and callers then try again because their
     * marker stays null.
     */
    private @Nullable Marker setMarker(LatLng pos, float winkel){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams")
        View markerView = inflater.inflate(R.layout.marker_navigation, null);

        AppCompatImageView markerImage = markerView.findViewById(R.id.marker_fill);

        markerImage.setColorFilter(icolor);

        boolean visible;
        //Wenn die Kameraansicht aufgrund wenig Platz nicht aktiv ist, muss der Marker exizieren
        if (zielSportTarget.getMapZoomLevel() <= 16.0f)
        {
            visible = true;
        }
        else
        {
            visible = visibleMarker;
        }
        try{
            return mMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                    .rotation(winkel)
                    .visible(visible).position(pos)
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getContext(), markerView))));

        }catch (Exception e){
            MyLog.error(e.getMessage());
        }
        return null;

    }

    /**
     * Requires a context that is an Activity, because display metrics come from its window
     * manager. The view is measured and laid out against the screen size, and the bitmap uses the
     * measured size. Any exception returns null.
     */
    private Bitmap createDrawableFromView(Context context, View view) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.buildDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
        }catch (Exception e){
            MyLog.error(e.getMessage());
        }
        return null;

    }

    /**
     * Removes the margin first, so the projection describes the map's own frame. The visible
     * region's near-right corner, converted to screen pixels, gives its size. Padding is 20% of
     * height for NORMAL, 10% of height for TARGET, and 10% of width otherwise; for example, a
     * NORMAL height of 1800 gives 360 px.
     */
    private void setMapViewToBounds(LatLngBounds bounds) {
        MyLog.info("");

        try {
            setMargin(false);
            Projection projection = mMap.getProjection();
            Point resolution= projection.toScreenLocation(projection.getVisibleRegion().nearRight);
            int padding;
            if(layoutType==SportLayout.NORMAL) {
                padding= (int) ((double) (resolution.y) * 0.4d / 2d);
            }
            else
                if(layoutType==SportLayout.TARGET) {
                    padding= (int) ((double) (resolution.y) * 0.2d / 2d);
                }
                else  {
                    padding= (int) ((double) (resolution.x) * 0.2d / 2d);
                }
            MyLog.info("Resolution: "+resolution.toString()+" padding: "+padding);

            // Errors such as fitting bounds before the map has a size are caught and logged below.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,  padding);
            mMap.moveCamera(cameraUpdate); //Karte direkt an die gewünschte Position Springen
            // Recording the fitted zoom stops onCameraMove from treating the fit as a user zoom,
            // and any pending re-orientation is cancelled.
            lastZoom=mMap.getCameraPosition().zoom;
            mustReOrientate=false;
            // Only NORMAL gets the margin back; setCameraPosition(true) then places the marker on
            // the fitted map.
            setMargin(layoutType==SportLayout.NORMAL);

            setCameraPosition(true);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }

    }

}
