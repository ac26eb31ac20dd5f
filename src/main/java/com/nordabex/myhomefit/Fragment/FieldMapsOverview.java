/*
 * Shows a route as a static overview picture and moves a position marker along it. Once the map is
 * ready, the route points of the target from AktivSettings are added as a polyline and the camera
 * is fitted to the route bounds after layout. A background thread then projects the points into a
 * bitmap with start and finish dots, stores it on the target and shows it. EventBus position
 * events then animate a marker between the previous and current on-track point by redrawing a copy
 * of that bitmap about every 16 ms. The flags initAktiv, initFinish and updateAktiv keep the build
 * and the animations from overlapping.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.BackgroundTask.NewPos_Data;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FieldMapsOverview extends Fragment implements OnMapReadyCallback {

    private Context context;
    private MapView mMapView;
    private GoogleMap mMap;
    private SportTarget zielSportTarget;
    private AppCompatImageView mImageView;
    private ProgressBar mMapProgressBar;
    /**
     * Set true only after the overview bitmap has been built and shown; until then position events
     * start a build instead of an animation.
     */
    private boolean initFinish = false;
    /**
     * True while a marker animation runs, so updateCamera returns early instead of stacking a
     * second animation loop.
     */
    private boolean updateAktiv = false;
    /**
     * True from the moment the polyline is added until the bitmap runnable finishes (or onMapReady
     * catches an exception), so a position event cannot start a second build meanwhile.
     */
    private boolean initAktiv = false;

    public static FieldMapsOverview newInstance() {
        MyLog.info("");
        FieldMapsOverview fragment = new FieldMapsOverview();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.info("");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.info("");
        // The target is read once per view creation; every later drawing step uses this reference,
        // and onDestroy sets it to null.
        zielSportTarget = AktivSettings.getInstance().getZielSportTarget();
        final View view = inflater.inflate(R.layout.fragment_field_maps_overview, container, false);
        mMapView = view.findViewById(R.id.externaldisplay_map_view);
        mMapProgressBar = view.findViewById(R.id.mapProgressBar);
        mMapProgressBar.setVisibility(View.VISIBLE);
        mImageView = view.findViewById(R.id.imageView);
        AppCompatTextView mapError = view.findViewById(R.id.mapError);
        mapError.setVisibility(View.GONE);
        // MapView needs its lifecycle calls forwarded by hand; passing null restores no saved map
        // state.
        mMapView.onCreate(null);
        try {
            mMapView.setBackgroundResource(android.R.color.transparent);
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
        // Failures while initializing the maps library are only logged, so the view is still
        // returned.
        try {
            if (getActivity() != null)
                MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            MyLog.info("Error: " + e.getMessage());
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MyLog.info("");
        super.onViewCreated(view, savedInstanceState);
        // A recreated view starts with initFinish false, so its bitmap is built again.
        initFinish = false;

    }

    @Override
    public void onAttach(Context context) {
        MyLog.info("");
        super.onAttach(context);
         this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyLog.info("");
    }

    @Override
    public void onResume() {
        MyLog.info("");
        super.onResume();
        mMapView.onResume();
        // The map is only requested when the target has this point list; otherwise onMapReady
        // never runs and nothing is drawn.
        if(zielSportTarget.getMapsGpxLatLngEles() != null) {
            mMapView.getMapAsync(this);
        }
        else{
            MyLog.error("GpxLatLngEles == null");
        }
        // Registering here and unregistering in onPause means position events are only handled
        // while the fragment is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onPause() {
        MyLog.info("");
        mMapView.onPause();
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        MyLog.info("");
        super.onDestroy();
        // The background thread checks context and zielSportTarget for null and stops drawing once
        // they are cleared here.
        this.context = null;
        // Clean up the map when the fragment is destroyed.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        this.mMap = null;
        mMapView = null;
        zielSportTarget = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MyLog.error("");
        mMapView.onLowMemory();
    }

    /**
     * Only MSG_TO_MAPS_AKT_POS is handled, on the main thread. Before the bitmap is ready it
     * starts the polyline build if none is running (this needs mMap, so it does nothing before
     * onMapReady); afterwards it starts a marker animation.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final EventBus_Event event) {
        if (event.index == EventBus_Constants.Event.MSG_TO_MAPS_AKT_POS) {
            if (!initFinish) {
                MyLog.info("init der Karte noch nicht Fertig");
                if(!initAktiv){
                    addPolylineToMap();
                }
            }
            else {
                updateCamera();
            }
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        if (map == null) {
            MyLog.error("Map Not Ready");
            return;
        }
        MyLog.info("");

        mMap = map;

        // No base tiles and no gestures: the map serves only as a fixed projection for drawing the
        // route.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        mMap.setBuildingsEnabled(false);
        mMap.setIndoorEnabled(false);
        mMap.setTrafficEnabled(false);
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(false);

        // On an exception initAktiv is reset, so the next position event can try the build again.
        try {
            addPolylineToMap();
        } catch (Exception e) {
            initAktiv = false;
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Needs the map, the target and its point list. Without bounds the camera is not moved and the
     * bitmap step is never reached.
     */
    private void addPolylineToMap() {
        MyLog.info("Erzeuge Polyline");
        if((mMap != null) && (zielSportTarget != null) && (zielSportTarget.getMapsGpxLatLngs() != null)) {

            initAktiv = true;
            // Polyline
            PolylineOptions lineOpt = new PolylineOptions()
                    .addAll(zielSportTarget.getMapsGpxLatLngs())
                    .color(Color.RED).width(2F);
            mMap.addPolyline(lineOpt);

            if (zielSportTarget != null && zielSportTarget.getMapsGpxBounds() != null) {
                moveMapToBounds(zielSportTarget.getMapsGpxBounds());
            }
        }
    }

    private void moveMapToBounds(LatLngBounds bounds) {

        MyLog.info("");
        // The progress bar is hidden as soon as camera fitting starts, before the bitmap exists.
        mMapProgressBar.setVisibility(View.INVISIBLE);
        try {
            // The bounds variant with 10 px padding needs the map view to have its size, which is
            // why the move waits for a global layout pass.
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 10);
            // Move Camera to fit the route
            if (mMapView.getViewTreeObserver().isAlive()) {
                mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        MyLog.info("");
                        if (mMapView == null) {
                            MyLog.warn("mMapView == null");
                            return;
                        }

                        // The listener removes itself on its first call, so fitting and bitmap
                        // creation run once per moveMapToBounds call.
                        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        mMap.setPadding(10,10,10,10);
                        mMap.moveCamera(cameraUpdate);

                        // The bitmap is built only after the camera has moved, so the projection
                        // it uses matches the fitted view.
                        createPolylineBitmap();
                    }
                });
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Polyline wird auf dem Canvas gemalt
     */
    private void createPolylineBitmap() {
        MyLog.info("");
        // The Handler is bound to the calling main thread; r is posted back to it so the ImageView
        // and the flags are touched only there.
        final Handler handler = new Handler();
        final Runnable r = () -> {

            // Setze Bild, wenn fertig erzeugt wurde
            if (zielSportTarget != null && zielSportTarget.getMapsOverviewBitmap() != null && mImageView != null) {
                mImageView.setImageBitmap(zielSportTarget.getMapsOverviewBitmap());
            }
            // Bild ist fertig
            initFinish = true;
            initAktiv = false;
            updateCamera();
        };

        // The projection and view size are read on the main thread before the thread starts; the
        // projection is a snapshot of the camera at this moment, so the screen points line up with
        // the fitted map.
        final Projection projection = mMap.getProjection();
        final int mapWidth = mMapView.getWidth();
        final int mapHeight = mMapView.getHeight();
        final Context ctx = context;
        final SportTarget target = zielSportTarget;

        Thread thread = new Thread(() -> {

            // These checks, repeated between drawing stages, stop the work once onDestroy has
            // cleared the fragment's context or target.
            if (context == null || zielSportTarget == null) return;

            // The bitmap has the map view's size, so the pixel coordinates from toScreenLocation
            // can be drawn directly.
            Bitmap bitmap = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);

            int color = ContextCompat.getColor(ctx, R.color.colorPrimary);

            Paint redPaint = new Paint();
            redPaint.setColor(color);
            redPaint.setStrokeWidth(10);
            redPaint.setDither(true);
            redPaint.setStyle(Paint.Style.STROKE);
            redPaint.setStrokeJoin(Paint.Join.ROUND);
            redPaint.setStrokeCap(Paint.Cap.ROUND);
            redPaint.setAntiAlias(true);

            LatLng LatLng1;
            LatLng LatLng2;

            ArrayList<LatLng> local_gps_trackLatLng = target.getMapsGpxLatLngs();

            // Draws segments from point n to n+1: three points give two lines, and a single point
            // gives none.
            for (int n = 0; n < local_gps_trackLatLng.size() - 1; n++) {
                LatLng1 = new LatLng(local_gps_trackLatLng.get(n).latitude, local_gps_trackLatLng.get(n).longitude);
                LatLng2 = new LatLng(local_gps_trackLatLng.get(n + 1).latitude, local_gps_trackLatLng.get(n + 1).longitude);

                canvas.drawLine(projection.toScreenLocation(LatLng1).x, projection.toScreenLocation(LatLng1).y,
                                projection.toScreenLocation(LatLng2).x, projection.toScreenLocation(LatLng2).y,
                                redPaint);
            }

            if (context == null || zielSportTarget == null) return;

            Paint greenPaint = new Paint();
            int color_green = ContextCompat.getColor(ctx, android.R.color.holo_green_light);
            greenPaint.setColor(color_green);
            greenPaint.setStrokeWidth(0.5f);
            greenPaint.setDither(true);
            greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            greenPaint.setStrokeJoin(Paint.Join.ROUND);
            greenPaint.setStrokeCap(Paint.Cap.ROUND);
            greenPaint.setAntiAlias(true);

            // Start Punkt
            LatLng pointStart = new LatLng(local_gps_trackLatLng.get(0).latitude, local_gps_trackLatLng.get(0).longitude);
            canvas.drawCircle(projection.toScreenLocation(pointStart).x, projection.toScreenLocation(pointStart).y, 8, greenPaint);

            Paint paintRed = new Paint();
            if (context == null || zielSportTarget == null) return;
            int color_red_dark = ContextCompat.getColor(ctx, android.R.color.holo_red_dark);
            paintRed.setColor(color_red_dark);
            paintRed.setStrokeWidth(0.5f);
            paintRed.setDither(true);
            paintRed.setStyle(Paint.Style.FILL_AND_STROKE);
            paintRed.setStrokeJoin(Paint.Join.ROUND);
            paintRed.setStrokeCap(Paint.Cap.ROUND);
            paintRed.setAntiAlias(true);
            // Finish Punkt
            LatLng pointFinish = new LatLng(local_gps_trackLatLng.get(local_gps_trackLatLng.size() - 1).latitude, local_gps_trackLatLng.get(local_gps_trackLatLng.size() - 1).longitude);
            canvas.drawCircle(projection.toScreenLocation(pointFinish).x, projection.toScreenLocation(pointFinish).y, 8, paintRed);

            // Stored on the target, where updateCamera reads it; r is posted only after this, so
            // initFinish becomes true only once the bitmap exists.
            target.setMapsOverviewBitmap(bitmap);

            handler.post(r);
        });
        thread.start();
    }

    /**
     * Starts one marker animation, but only if none is running and the overview bitmap exists.
     */
    private void updateCamera() {

        if(updateAktiv){
            MyLog.info("update noch Aktiv");
            return;
        }

        if (zielSportTarget == null || zielSportTarget.getMapsOverviewBitmap() == null ) {
            MyLog.info("zielSportTarget == null || zielSportTarget.getMapsOverviewBitmap() == null");
            return;
        }
        // Set before the animation starts and cleared by the frame loop once t reaches 1, or at
        // once when there is no position data.
        updateAktiv = true;

        animatePointToGB(zielSportTarget.getMapsOverviewBitmap(), zielSportTarget.getNewPos_data(), new LatLngInterpolator.Spherical());
    }

    private void animatePointToGB(final Bitmap bitmap, final NewPos_Data newPosData, final LatLngInterpolator latLngInterpolator) {

        if(newPosData == null) {
            MyLog.info("Update Fehler");
            updateAktiv = false;
            return;
        }

        // Without a previous point the start falls back to the current point, so the marker is
        // simply drawn in place.
        LatLng toPosition = newPosData.getAktPoint_aufStrecke();
        final LatLng startPosition = newPosData.getLastAktPoint_aufStrecke() != null
                ? newPosData.getLastAktPoint_aufStrecke()
                : toPosition;

        final LatLng finalPosition = newPosData.getAktPoint_aufStrecke();// entspricht toPosition
        // Treated as milliseconds, since it divides elapsed uptime in ms.
        final float durationCameraMove = newPosData.getDurationCameraMove();

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        if (finalPosition != null)
            MyLog.info(startPosition.toString() + " -> " + finalPosition.toString() + " ms: " + durationCameraMove);

        // One projection snapshot is used for every frame, matching the camera that produced the
        // bitmap.
        final Projection projection = mMap.getProjection();

        handler.post(new Runnable() {

            long elapsed;
            float t,v;

            @Override
            public void run() {
                // t is the elapsed fraction of the duration. With 1000 ms, 250 ms elapsed gives t
                // = 0.25, and the accelerate-decelerate curve turns this into v ≈ 0.146; 500 ms
                // gives t = 0.5 and v = 0.5.
                elapsed = SystemClock.uptimeMillis() - start;
                t = elapsed / durationCameraMove;
                v = interpolator.getInterpolation(t);//geschwindigkeitsverlauf

                if (startPosition != null && finalPosition != null) {

                    LatLng newPoint = latLngInterpolator.interpolate(v, startPosition, finalPosition);

                    if(bitmap != null) {
                        setPosToPolylineBitmap(projection, newPoint, bitmap);
                    }
                }

                // A duration of 0 makes t infinite or NaN, so t < 1 is false and the loop ends
                // after one frame.
                if (t < 1) {
                    // A 16 ms delay gives about 60 frames per second.
                    handler.postDelayed(this, 16);
                } else {
                    MyLog.info("Update Fertig");
                    updateAktiv = false;
                }
            }
        });

    }

    /**
     * Each frame works on a mutable copy of the base bitmap, so earlier marker positions do not
     * build up and the stored overview stays unchanged.
     */
    private void setPosToPolylineBitmap(Projection projection, LatLng newPoint, final Bitmap bitmap) {

        if(bitmap == null || context == null) return;

        Bitmap tmpBitmap = bitmap.copy(bitmap.getConfig(), true);

        Canvas canvas = new Canvas(tmpBitmap);

        int strokeColor = context.getResources().getColor(android.R.color.holo_red_dark);
        Paint paint = new Paint();
        paint.setColor(strokeColor);
        paint.setStrokeWidth(1);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);

        if (newPoint != null) {
            // The marker is a dark red circle with a 10 px radius at the interpolated point.
            canvas.drawCircle(projection.toScreenLocation(newPoint).x, projection.toScreenLocation(newPoint).y, 10, paint);
        }

        if (mImageView != null) {
            mImageView.setImageBitmap(tmpBitmap);
        }
    }
}
