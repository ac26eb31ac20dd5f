/*
 * Runs as a started foreground service that draws onto an external display through the
 * presentation base class. The display shows a spinning app icon while no map workout is active,
 * and otherwise shows a Google map with the route and a position marker, or a Street View panorama
 * that follows the rider's point on the route. Events arrive over EventBus on the main thread and
 * drive everything through startRoutine, setupMapMode, setCameraPosition and
 * setStreetViewCameraPosition. The map and panorama are requested asynchronously, and their ready
 * callbacks call back into setup. Shared state lives in zielSportTarget, mapType and a set of
 * in-progress and finished flags that drop overlapping camera updates.
 */
package com.nordabex.myhomefit.Service;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.ProgramTrack;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fragment.LatLngInterpolator;
import com.nordabex.myhomefit.Fragment.MarkerAnimation;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.NotificationCreator;
import com.nordabex.myhomefit.Service.Helper.PresentationService;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewSource;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This instance is passed as the callback to getMapAsync and getStreetViewPanoramaAsync, and is
 * also registered as the map's camera-move listener and the panorama's change listener, so all
 * four interfaces route back into the same shared fields.
 */
public class ExternDisplayService extends PresentationService  implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener, OnStreetViewPanoramaReadyCallback, StreetViewPanorama.OnStreetViewPanoramaChangeListener {


    /**
     * Handler on the background HandlerThread created in onCreate; it receives one message per
     * start request from onStartCommand.
     */
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    /**
     * Re-read from the AktivSettings singleton in onCreate, at each event and in buildPresoView.
     * It supplies the route points, map type, zoom level, marker settings and the current position
     * on the route, and the zoom buttons write their new level back into it.
     */
    private SportTarget zielSportTarget;

    private Context context;

    private FrameLayout externaldisplay_main_container;
    private AppCompatTextView externaldisplay_main_text_1;

    private Guideline externaldisplay_main_image_guideline_1;
    private Guideline externaldisplay_main_image_guideline_2;
    private Guideline externaldisplay_main_image_guideline_3;
    private Guideline externaldisplay_main_image_guideline_4;


    private FrameLayout externaldisplay_map_container;
    private MapView externaldisplay_map_view;

    private Guideline externaldisplay_map_guideline_1;
    private Guideline externaldisplay_map_guideline_2;
    private Guideline externaldisplay_map_guideline_3;
    private Guideline externaldisplay_map_guideline_4;

    private FrameLayout externaldisplay_streetview_container;
    private StreetViewPanoramaView externaldisplay_streetview_view;

    private Guideline externaldisplay_streetview_guideline_1;
    private Guideline externaldisplay_streetview_guideline_2;
    private Guideline externaldisplay_streetview_guideline_3;
    private Guideline externaldisplay_streetview_guideline_4;


    /**
     * Pixel height of the map area, set in buildPresoView from the display height times the map
     * guideline percent; setMargin derives marginBottom from it.
     */
    private int high;
    private int marginBottom;
    /**
     * Fraction of high used as the extra bottom margin and padding in setMargin; with 0.5 the
     * followed point sits three quarters down the map.
     */
    private double mapCenterPercent;
    /**
     * Fraction of high added to the top and bottom map padding; at 0 it makes offestVonUnten 0.
     */
    private float vonUnten;
    private int padding;
    private int offestVonUnten;

    private GoogleMap mMap;
    private StreetViewPanorama mStreetViewPanorama;
    private Marker marker;
    private ObjectAnimator iconAnimator;
    /**
     * These two flags record that onCreate was called on the map or Street View view, so
     * destroyPresoView pauses and destroys only views that were started.
     */
    private boolean mapViewCreated = false;
    private boolean streetviewViewCreated = false;

    /**
     * Camera tilt in degrees, used for the first close-up view and for every follow-camera update.
     */
    private final float tilt = 90f;
    private boolean visibleMarker = false;
    /**
     * Marker tint color. initMaps replaces it with the target's marker color whenever that color
     * is nonzero.
     */
    private int icolor = Color.RED;
    /**
     * Display mode chosen by setupMapMode: 0 means no map, 1 to 5 and 7 are map styles, and 6 is
     * Street View. It starts at 1, so the first enabling event compares it against the target's
     * type.
     */
    private int mapType = 1;

    /**
     * Set by the base class through isPresoAktiv and reported to any component that asks.
     */
    private boolean externDisplayAktiv;
    /**
     * Gate for showing the map. While it is false, startRoutine always falls back to the icon
     * screen.
     */
    private boolean sportFreigabe;

    private boolean showMapAktiv;
    private boolean showStreetviewAktiv;
    private boolean showIconAktiv;

    /**
     * Last point handed to the panorama. Later points within half of UMKREIS_DISTANZ of it do not
     * move the panorama unless the move is forced.
     */
    private LatLng lastCameraPosition;
    /**
     * Street View search radius in metres, refreshed from the target in initStreetview with a
     * floor of 10.
     */
    private double UMKREIS_DISTANZ = 100;

    /**
     * updateMapsAktiv is true while a map camera move or marker update is in flight, so unforced
     * position events are dropped. initMapsAktiv is true while map setup or polyline drawing runs.
     * initMapsFinish is true once the first view has been placed.
     */
    private boolean updateMapsAktiv = false;
    private boolean initMapsAktiv = false;
    private boolean initMapsFinish = false;

    /**
     * Force flag of the last setStreetViewCameraPosition call. onStreetViewPanoramaChange reads it
     * later to choose an instant or a one-second camera move.
     */
    private boolean forceStreetview;

    /**
     * Street View counterparts of the map flags. updateStreetviewAktiv stays true from setPosition
     * until the delayed reset in onStreetViewPanoramaChange.
     */
    private boolean updateStreetviewAktiv = false;
    private boolean initStreetviewAktiv = false;
    private boolean initStreetviewFinish = false;




    /**
     * Runs each start request on the background looper. The service enters the foreground with the
     * shared notification, then announces SERVICE_EXTERNDISPLAY_STARTED over EventBus.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            //Erzeuge Notification
            startForeground(NotificationCreator.getNotificationId(), NotificationCreator.getNotification(getApplicationContext()));
            MyLog.info("should be foreground now.id: " + msg.arg1);

            msg.getData();

            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SERVICE_EXTERNDISPLAY_STARTED));
        }
    }

    /**
     * Stops the service from any context; a failure to stop is logged instead of thrown.
     */
    public static void stopService(Context context){
        MyLog.info("");
        try {
            context.stopService(new Intent(context, ExternDisplayService.class));
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }


    /**
     * Creates a background-priority HandlerThread for start requests; onDestroy quits its looper.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        MyLog.info("");
        zielSportTarget= AktivSettings.getInstance().getZielSportTarget();


        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ExternDisplayService.ServiceHandler(mServiceLooper);


        // Logs an analytics event with an empty bundle each time the service is created.
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("ExternDisplayService_aktiv", bundle);
    }

    /**
     * Posts every start request to the background handler, passing the start ID in arg1 and
     * copying the intent extras when an intent is present.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        MyLog.info("startid:" + startId);

        // Hand the start request with its start ID to the service thread
        Message msg = mServiceHandler.obtainMessage();
        // On a sticky restart the system delivers a null intent, so the extras are only copied
        // when one exists.
        msg.arg1 = startId;
        if (intent!=null) msg.setData(intent.getExtras());
        mServiceHandler.sendMessage(msg);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * The service cannot be bound; it is used only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Runs on the main thread because every branch may touch views, the map or the panorama. The
     * target is re-read first so that changed settings take effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event msg) {

        //Aktive AktivSettings holen
        zielSportTarget= AktivSettings.getInstance().getZielSportTarget();

        switch (msg.index) {
            case SPORT_CONNECT:
                MyLog.info("event: " + msg.index.toString());
                startRoutine();
                break;

            // Always answers with the current display flag first. A true data_boolean marks a pure
            // query and ends handling there.
            case GET_EXTERNDISPLAY_AKTIV:
                MyLog.info("event: " + msg.index.toString());
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_EXTERNDISPLAY_AKTIV, externDisplayAktiv));

                //Nur Abfragen o.K.
                if (msg.data_boolean) {
                    MyLog.info("Only Ask externDisplayAktiv");
                    return;
                }

                // Startet über eine andere Aktivität
                if (!sportFreigabe) {
                    // When the workout is first enabled and the target's map type differs, the
                    // mode is switched and the method returns. setupMapMode itself calls
                    // startRoutine when the map or panorama is not ready yet. For example, mapType
                    // 1 and a target type of 6 make mapType 6, and case 6 with no panorama reaches
                    // startRoutine.
                    sportFreigabe = true;
                    //Ersteinmal nur Mapmode ändern
                    if (mapType != zielSportTarget.getMapType()) {
                        mapType = zielSportTarget.getMapType();
                        MyLog.info("GET_EXTERNDISPLAY_AKTIV setupMapMode");
                        setupMapMode();
                        return;
                    }
                }
                sportFreigabe = true; //Kann auf true stehen, wenn von anderer seite es noch auf false gesetzt wurde
                startRoutine();
                break;

            // Setting mapType to 0 sends startRoutine into its idle branch, which clears the map
            // and shows the icon. The next enabling event then sees a type difference and switches
            // mode again.
            case SPORTACTIVITY_EXIT:
                MyLog.info("event: " + msg.index.toString());
                sportFreigabe = false;
                mapType = 0;
                MyLog.info("new MapType=" + mapType);
                startRoutine();
                break;

            // Only logged; no display change follows this event.
            case MSG_TO_STREETVIEW_NO_PICTURE:
                MyLog.info("event: " + msg.index.toString());
                break;

            // The workout service ends and takes the extern display along.
            case SERVICE_EXTERNDISPLAY_STOP:
                MyLog.info("event: " + msg.index.toString());
                stopSelf();
                break;


            // Picks up map type changes during a Maps workout once a map or Street View view
            // exists. Setup runs only when the type actually differs, so repeated data ticks do
            // not reset the camera.
            case MSG_SPORTDATA:

                //Holt Settings Bei lauter Aktion
                SportData sportdata = msg.sportData;
                if (sportdata != null && sportdata.getSportTarget() != null && sportdata.getSportTarget().getProgram() != null && sportdata.getSportTarget().getProgram().getTyp() == ProgramTyp.Maps) {
                    if (sportFreigabe) {
                        if (externaldisplay_map_view != null || externaldisplay_streetview_view != null) {
                            if (mapType != zielSportTarget.getMapType()) {
                                mapType = zielSportTarget.getMapType();
                                MyLog.info("MSG_SPORTDATA setupMapMode");
                                setupMapMode();
                            }
                        }
                    }
                }
                break;


            case MSG_TO_MAPS_AKT_POS:
                //Muss nur ausgeführt werden, wenn die Karte oder Streetview aktiv ist.
                if (externaldisplay_map_container.getVisibility() != View.VISIBLE && externaldisplay_streetview_container.getVisibility() != View.VISIBLE) {
                    MyLog.info("Karte/Streetview nicht sichtbar");
                    return;
                }
                // The map camera or marker follows every position event, even in Street View mode
                // where the map is hidden, so it is current when the map is shown again.
                setCameraPosition(false);
                //Für Streetview Bilder
                if (mapType == 6) {
                    setStreetViewCameraPosition(false);
                }
                break;

            // Zoom stays between 16 and 20. When the change is clamped, the method returns without
            // moving the camera; for example, level 16 becomes 15, is reset to 16, and nothing
            // else happens.
            case MSG_TO_MAPS_ZOOM_DEC:
                MyLog.info("event: " + msg.index.toString());
                zielSportTarget.setMapZoomLevel(zielSportTarget.getMapZoomLevel() - 1);
                if (zielSportTarget.getMapZoomLevel() < 16) {
                    zielSportTarget.setMapZoomLevel(16);
                    return;
                }
                reOrientateCameraAfterZoom();
                break;
            // Same rule at the top of the range: a request above 20 is reset to 20 and ignored.
            case MSG_TO_MAPS_ZOOM_INC:
                MyLog.info("event: " + msg.index.toString());
                zielSportTarget.setMapZoomLevel(zielSportTarget.getMapZoomLevel() + 1);
                if (zielSportTarget.getMapZoomLevel() > 20) {
                    zielSportTarget.setMapZoomLevel(20);
                    return;
                }
                reOrientateCameraAfterZoom();
                break;

        }
    }


    /**
     * Called by the base class when the presentation turns on or off; the new state is broadcast
     * right away.
     */
    @Override
    public void isPresoAktiv(boolean presoAktiv) {
        this.externDisplayAktiv = presoAktiv;
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_EXTERNDISPLAY_AKTIV, externDisplayAktiv));
    }


    /**
     * Builds the external display view. EventBus registration happens here and is undone in
     * destroyPresoView, so events are only handled while the view exists. Map and Street View
     * areas are collapsed first, the icon is shown, and startRoutine then decides what is visible.
     */
    @Override
    protected View buildPresoView(Context context, final LayoutInflater inflater) {
        MyLog.info("");

        EventBus.getDefault().register(this);

        this.context = context;

        zielSportTarget= AktivSettings.getInstance().getZielSportTarget();

        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("ExternDisplayService_show", bundle);

        // Inflated without a parent; the base class decides where the returned view goes.
        View view = inflater.inflate(R.layout.externdisplay, null, false);

        externaldisplay_map_container = (FrameLayout) view.findViewById(R.id.externaldisplay_map_container);
        externaldisplay_map_view = (MapView) view.findViewById(R.id.externaldisplay_map_view);
        externaldisplay_map_guideline_1 = view.findViewById(R.id.externaldisplay_map_guideline_1);
        externaldisplay_map_guideline_2 = view.findViewById(R.id.externaldisplay_map_guideline_2);
        externaldisplay_map_guideline_3 = view.findViewById(R.id.externaldisplay_map_guideline_3);
        externaldisplay_map_guideline_4 = view.findViewById(R.id.externaldisplay_map_guideline_4);

        // Collapses the map area before its guideline percent is read further down, so that read
        // sees 1.
        showMap(false);

        externaldisplay_streetview_container = (FrameLayout) view.findViewById(R.id.externaldisplay_streetview_container);
        externaldisplay_streetview_view = (StreetViewPanoramaView) view.findViewById(R.id.externaldisplay_streetview_view);
        externaldisplay_streetview_guideline_1 = view.findViewById(R.id.externaldisplay_streetview_guideline_1);
        externaldisplay_streetview_guideline_2 = view.findViewById(R.id.externaldisplay_streetview_guideline_2);
        externaldisplay_streetview_guideline_3 = view.findViewById(R.id.externaldisplay_streetview_guideline_3);
        externaldisplay_streetview_guideline_4 = view.findViewById(R.id.externaldisplay_streetview_guideline_4);

        showStreetview(false);

        externaldisplay_main_container = (FrameLayout) view.findViewById(R.id.externaldisplay_main_container);
        externaldisplay_main_container.setVisibility(View.VISIBLE);

        externaldisplay_main_text_1 = (AppCompatTextView) view.findViewById(R.id.externaldisplay_main_text_1);
        externaldisplay_main_text_1.setText("");

        externaldisplay_main_image_guideline_1 = view.findViewById(R.id.externaldisplay_main_image_guideline_1);
        externaldisplay_main_image_guideline_2 = view.findViewById(R.id.externaldisplay_main_image_guideline_2);
        externaldisplay_main_image_guideline_3 = view.findViewById(R.id.externaldisplay_main_image_guideline_3);
        externaldisplay_main_image_guideline_4 = view.findViewById(R.id.externaldisplay_main_image_guideline_4);

        // Starts in the large, centered icon layout.
        showIcon(true);

        AppCompatTextView textview_marker = (AppCompatTextView) view.findViewById(R.id.externaldisplay_main_text);
        textview_marker.setVisibility(View.VISIBLE);

        final AppCompatImageView img = (AppCompatImageView) view.findViewById(R.id.externaldisplay_main_image);


        // Loads the launcher drawable into the icon without disk caching; load errors are only
        // logged.
        try {
            Glide
                    .with(context)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(R.drawable.pic_launcher)
                    .error(R.drawable.pic_launcher)
                    .fitCenter()
                    .into(img);
        } catch (Exception e){
            MyLog.error(e.getMessage());
        }

        //Animation
        ObjectAnimator anim = ObjectAnimator.ofFloat(img, "rotationY", 360, 0);
        anim.setDuration(3600);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
        iconAnimator = anim;

        // This listener belongs to the view's property animator, not to anim, so it only logs
        // animations started through img.animate().
        img.animate()
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        MyLog.info("Start Animation");
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        MyLog.info("End Animation");
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

        //DebugWerte
        FrameLayout debug_container = (FrameLayout)  view.findViewById(R.id.externaldisplay_debug_container);
        // The debug block stays hidden, but its texts are still filled below when the views exist.
        debug_container.setVisibility(View.GONE);

        //Dichte Lesen
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Screen density from the display metrics, used for the dp size in the debug text.
        float density = metrics.density;

        AppCompatTextView debug_density = (AppCompatTextView) view.findViewById(R.id.externaldisplay_debug_density);
        // The texts receive the pixel size, the density and the size in dp; for example, 1920x1080
        // pixels at density 2 gives 960x540.
        if (debug_density != null)
            debug_density.setText(String.format(Locale.getDefault(), "%dx%d", metrics.widthPixels, metrics.heightPixels));

        AppCompatTextView debug_size = (AppCompatTextView) view.findViewById(R.id.externaldisplay_debug_size);
        if (debug_size != null)
            debug_size.setText(String.format(Locale.getDefault(), "%f", density));

        AppCompatTextView debug_resolution = (AppCompatTextView) view.findViewById(R.id.externaldisplay_debug_resolution);
        if (debug_resolution != null)
            debug_resolution.setText(String.format(Locale.getDefault(), "%dx%d", (int) (metrics.widthPixels / density), (int) (metrics.heightPixels / density)));

        //Eventuelle Anpassung
        float percent = ((ConstraintLayout.LayoutParams) externaldisplay_map_guideline_1.getLayoutParams()).guidePercent;
        // The guideline was set to 1 by showMap(false) above, so high becomes the full pixel
        // height; for example, 1080 px gives high 1080. Because vonUnten is 0, offestVonUnten is
        // 0.
        high = (int) (metrics.heightPixels * percent);
        mapCenterPercent = 0.5;
        vonUnten = 0;
        padding = 10;
        offestVonUnten = (int) (high * vonUnten);

        MyLog.info("percent: " + percent + " high: " + high);
        // Applies the current settings right away, so a running workout shows its map without
        // waiting for an event.
        startRoutine();

        return view;
    }

    /**
     * Moves the four image guidelines instead of hiding the icon. Shown, they span 0.3 to 0.55 and
     * 0.3 to 0.7, giving a large centered icon. Hidden, they span 0.03 to 0.10 and 0.01 to 0.08,
     * leaving a small 7 percent box. The analytics view is logged only on a change to shown.
     */
    private void showIcon(boolean show) {
        float guideline_1_percent;
        float guideline_2_percent;
        float guideline_3_percent;
        float guideline_4_percent;
        if (!show) {
            guideline_1_percent = 0.03f;
            guideline_2_percent = 0.10f;
            guideline_3_percent = 0.01f;
            guideline_4_percent = 0.08f;
        } else {
            if (showIconAktiv!=show) {
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "EDS_showIcon");
                bundle.putString("screen_class", "ExternDisplayService");
                mFirebaseAnalytics.logEvent("screen_view", bundle);
            }
            guideline_1_percent = 0.3f;
            guideline_2_percent = 0.55f;
            guideline_3_percent = 0.3f;
            guideline_4_percent = 0.7f;

        }
        showIconAktiv=show;

        ConstraintLayout.LayoutParams img_guideline_1 = (ConstraintLayout.LayoutParams) externaldisplay_main_image_guideline_1.getLayoutParams();
        img_guideline_1.guidePercent = guideline_1_percent;
        externaldisplay_main_image_guideline_1.setLayoutParams(img_guideline_1);
        ConstraintLayout.LayoutParams img_guideline_2 = (ConstraintLayout.LayoutParams) externaldisplay_main_image_guideline_2.getLayoutParams();
        img_guideline_2.guidePercent = guideline_2_percent;
        externaldisplay_main_image_guideline_2.setLayoutParams(img_guideline_2);
        ConstraintLayout.LayoutParams img_guideline_3 = (ConstraintLayout.LayoutParams) externaldisplay_main_image_guideline_3.getLayoutParams();
        img_guideline_3.guidePercent = guideline_3_percent;
        externaldisplay_main_image_guideline_3.setLayoutParams(img_guideline_3);
        ConstraintLayout.LayoutParams img_guideline_4 = (ConstraintLayout.LayoutParams) externaldisplay_main_image_guideline_4.getLayoutParams();
        img_guideline_4.guidePercent = guideline_4_percent;
        externaldisplay_main_image_guideline_4.setLayoutParams(img_guideline_4);
    }

    /**
     * Shows or collapses the map by guideline percent. Hidden sets guidelines 1 and 3 to 1, so
     * both pairs run from 1 to 1 and the area has zero size. Shown sets them to 0, giving the full
     * area. Hiding also clears updateMapsAktiv so a stale lock cannot block updates after the map
     * is shown again.
     */
    private void showMap(boolean show) {
        MyLog.info("show: " + show);

        float guideline_1_percent;
        if (!show) {
            updateMapsAktiv=false;
            guideline_1_percent = 1f;
        } else {
            if (showMapAktiv!=show) {
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "EDS_showMap");
                bundle.putString("screen_class", "ExternDisplayService");
                mFirebaseAnalytics.logEvent("screen_view", bundle);
            }
            guideline_1_percent = 0f;
        }
        showMapAktiv=show;

        ConstraintLayout.LayoutParams img_guideline_1 = (ConstraintLayout.LayoutParams) externaldisplay_map_guideline_1.getLayoutParams();
        img_guideline_1.guidePercent = guideline_1_percent;
        externaldisplay_map_guideline_1.setLayoutParams(img_guideline_1);
        ConstraintLayout.LayoutParams img_guideline_2 = (ConstraintLayout.LayoutParams) externaldisplay_map_guideline_2.getLayoutParams();
        img_guideline_2.guidePercent = 1f;
        externaldisplay_map_guideline_2.setLayoutParams(img_guideline_2);

        ConstraintLayout.LayoutParams img_guideline_3 = (ConstraintLayout.LayoutParams) externaldisplay_map_guideline_3.getLayoutParams();
        img_guideline_3.guidePercent = guideline_1_percent;
        externaldisplay_map_guideline_3.setLayoutParams(img_guideline_3);
        ConstraintLayout.LayoutParams img_guideline_4 = (ConstraintLayout.LayoutParams) externaldisplay_map_guideline_4.getLayoutParams();
        img_guideline_4.guidePercent = 1f;
        externaldisplay_map_guideline_4.setLayoutParams(img_guideline_4);
    }

    /**
     * Works like showMap for the Street View area. Each hide also clears the Street View update
     * lock and posts that Street View is inactive, even if it was already hidden.
     */
    private void showStreetview(boolean show) {
        MyLog.info("show: " + show);

        float guideline_1_percent;
        float guideline_2_percent;

        if (!show) {
            updateStreetviewAktiv=false;
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_EXTERNSTREETVIEWDISPLAY_AKTIV,false));
            guideline_1_percent = 1f;
            guideline_2_percent = 1f;
        } else {
            if (showStreetviewAktiv!=show) {
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "EDS_showStreetView");
                bundle.putString("screen_class", "ExternDisplayService");
                mFirebaseAnalytics.logEvent("screen_view", bundle);
            }
            guideline_1_percent = 0f;
            guideline_2_percent = 1f;
        }
        showStreetviewAktiv=show;

        ConstraintLayout.LayoutParams img_guideline_1 = (ConstraintLayout.LayoutParams) externaldisplay_streetview_guideline_1.getLayoutParams();
        img_guideline_1.guidePercent = guideline_1_percent;
        externaldisplay_streetview_guideline_1.setLayoutParams(img_guideline_1);
        ConstraintLayout.LayoutParams img_guideline_2 = (ConstraintLayout.LayoutParams) externaldisplay_streetview_guideline_2.getLayoutParams();
        img_guideline_2.guidePercent = guideline_2_percent;
        externaldisplay_streetview_guideline_2.setLayoutParams(img_guideline_2);

        ConstraintLayout.LayoutParams img_guideline_3 = (ConstraintLayout.LayoutParams) externaldisplay_streetview_guideline_3.getLayoutParams();
        img_guideline_3.guidePercent = guideline_1_percent;
        externaldisplay_streetview_guideline_3.setLayoutParams(img_guideline_3);
        ConstraintLayout.LayoutParams img_guideline_4 = (ConstraintLayout.LayoutParams) externaldisplay_streetview_guideline_4.getLayoutParams();
        img_guideline_4.guidePercent = guideline_2_percent;
        externaldisplay_streetview_guideline_4.setLayoutParams(img_guideline_4);
    }



    /**
     * Reverses buildPresoView. It stops events, drops the marker and resets every init and update
     * flag so the next view starts from scratch. It clears the map and forgets both map objects,
     * runs onPause and onDestroy only on views that were created, and stops the icon animation.
     */
    @Override
    protected void destroyPresoView(boolean finishing) {


        MyLog.info("");
        EventBus.getDefault().unregister(this);

        marker=null;

        updateStreetviewAktiv = false;
        initStreetviewFinish = false;
        initStreetviewAktiv = false;
        updateMapsAktiv=false;
        initMapsFinish=false;
        initMapsAktiv=false;

        if (mMap != null) {
            MyLog.info("mMap != null");
            mMap.clear();
            mMap=null;
        }
        if (mStreetViewPanorama != null) {
            MyLog.info("mStreetViewPanorama != null");
            mStreetViewPanorama=null;
        }
        if (externaldisplay_map_view != null && mapViewCreated) {
            externaldisplay_map_view.onPause();
            externaldisplay_map_view.onDestroy();
            mapViewCreated = false;
        }
        if (externaldisplay_streetview_view != null && streetviewViewCreated) {
            externaldisplay_streetview_view.onPause();
            externaldisplay_streetview_view.onDestroy();
            streetviewViewCreated = false;
        }
        if (iconAnimator != null) iconAnimator.cancel();
    }

    /**
     * Called when getMapAsync finishes. Without a target, mMap stays null and the next
     * startRoutine requests the map again.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        MyLog.info("");
        if (zielSportTarget == null) {
            MyLog.error("zielSportTarget==null");
            return;
        }
        MyLog.info("MapReady");
        mMap = googleMap;
        initMapView();
    }

    /**
     * The panorama is display-only, so every user gesture is turned off. Marking initialization
     * finished before calling setupMapMode lets case 6 proceed straight to positioning.
     */
    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        MyLog.info("streetViewPanorama Ready");

        mStreetViewPanorama = panorama;
        mStreetViewPanorama.setUserNavigationEnabled(false);
        mStreetViewPanorama.setPanningGesturesEnabled(false);
        mStreetViewPanorama.setZoomGesturesEnabled(false);
        mStreetViewPanorama.setStreetNamesEnabled(false);

        mStreetViewPanorama.setOnStreetViewPanoramaChangeListener(this);
        updateStreetviewAktiv = false;
        initStreetviewFinish = true;
        initStreetviewAktiv = false;

        setupMapMode();
    }


    /**
     * Sets initMapsAktiv, which makes initMaps return early. setFirstMapView clears it at the end
     * of addPolylineToMap.
     */
    private void initMapView() {
        initMapsAktiv=true;
        mMap.setIndoorEnabled(false);
        mMap.setTrafficEnabled(false);

        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(false);

        // Routes camera moves to onCameraMove, which keeps the marker on the camera target in
        // follow mode.
        mMap.setOnCameraMoveListener(this);

        // Whether the marker shows when zoomed in comes from the target's settings; setMarker and
        // onCameraMove apply it.
        visibleMarker = zielSportTarget.isMapMarker();

        if (zielSportTarget.getMapsGpxLatLngs() != null) {
            MyLog.info("AddPolyLine");
            try {
                addPolylineToMap();
            } catch (Exception ex) {
                MyLog.error(ex.getMessage());
            }
        }
    }

    /**
     * Chooses between the idle icon screen and an active map. The first guard skips everything
     * until buildPresoView has found the containers. The second requires a Maps program with route
     * points, a nonzero mapType and the enabled flag. Otherwise the map is shown, the icon
     * shrinks, and map and Street View initialization start.
     */
    private void startRoutine(){

        MyLog.info("");
        //Verhindert probleme bei noch nicht bestehender Aktivität
        if (externaldisplay_main_container == null||externaldisplay_map_container == null||externaldisplay_streetview_container == null) {
            MyLog.info("Nicht Aktiv");
            return;
        }

        if (zielSportTarget == null
                || zielSportTarget.getProgram() == null
                || zielSportTarget.getProgram().getTyp() != ProgramTyp.Maps
                || zielSportTarget.getMapsGpxLatLngEles() == null
                || mapType == 0
                || !sportFreigabe
        ) {
            MyLog.info("Keine Programm aktiv");
            externaldisplay_main_text_1.setText("");
            showMap(false);
            showStreetview(false);
            // Clearing the map removes the polyline and marker, so initMapsFinish is reset and
            // initMaps later reruns initMapView to redraw the route.
            if (mMap != null) {
                mMap.clear();
                marker = null;
                initMapsFinish = false;
            }
            if (mStreetViewPanorama != null) {
                initStreetviewFinish = false;
            }
            showIcon(true);

            // Metrics are fetched here only for the log line.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            MyLog.info("pxWidth: " + metrics.widthPixels + " pxHeight: " + metrics.heightPixels);
            return;
        }

        // The map is shown even in Street View mode. onStreetViewPanoramaChange swaps to the
        // panorama only once a picture is found.
        showMap(true);

        //Verstecke Icon
        showIcon(false);

        initMaps();
        initStreetview();
    }

    /**
     * Acts only when mapType is 6. The first call creates the view, starts its lifecycle and
     * requests the panorama; initStreetviewAktiv blocks repeat requests until it is ready. With an
     * existing panorama that the idle branch marked unfinished, it is marked finished and
     * setupMapMode repositions it.
     */
    private void initStreetview() {
        UMKREIS_DISTANZ = zielSportTarget.getMapDistanceStreetViewAround();
        // Floor of 10 m; for example, a configured 5 m search uses a 10 m radius.
        if (UMKREIS_DISTANZ < 10) UMKREIS_DISTANZ = 10;

        if (mapType == 6) {
            MyLog.info("Streetview");

            if (initStreetviewAktiv) {
                MyLog.info("Init Maps noch aktiv");
                return;
            }

            if (mStreetViewPanorama != null) {
                MyLog.info("StreetViewPanorama shon aktiv");
                if (externaldisplay_streetview_container != null) {
                    MyLog.info("streetview_container=VISIBLE");
                }

                if (!initStreetviewFinish) {
                    MyLog.info("Init Streetview ausführen");
                    initStreetviewAktiv = false;
                    initStreetviewFinish = true;
                    setupMapMode();
                }

                if (externaldisplay_streetview_view != null) externaldisplay_streetview_view.onResume();
            } else {

                // Started without saved state, because the view is rebuilt with each presentation.
                externaldisplay_streetview_view.onCreate(null);
                streetviewViewCreated = true;
                externaldisplay_streetview_view.onResume();

                if (zielSportTarget.getMapsGpxLatLngEles() != null) {
                    initStreetviewAktiv = true;
                    externaldisplay_streetview_view.getStreetViewPanoramaAsync(this);
                } else {
                    MyLog.error("GpxLatLngEles == null");
                }
            }
        }
    }

    /**
     * The marker color is updated first. An existing map that is not finished reruns initMapView
     * to redraw the route. Otherwise the MapView lifecycle starts, the Maps SDK is initialized,
     * and the map is requested; onMapReady continues the setup.
     */
    private void initMaps() {
        MyLog.info("Maps");

        if (initMapsAktiv) {
            MyLog.info("Init Maps noch aktiv");
            return;
        }

        //Holt Settings bei Änderungen
        if (zielSportTarget != null && zielSportTarget.getMapMarker_Color() != 0) {
            icolor = zielSportTarget.getMapMarker_Color();
        }

        if (mMap != null) {
            MyLog.info("MapView shon aktiv");
            if (!initMapsFinish){
                MyLog.info("Init ausführen");
                initMapView();
            }
            if (externaldisplay_map_view!=null)externaldisplay_map_view.onResume();
        } else {
            MyLog.info("Aktiviere MapView und Streetview");
            externaldisplay_map_view.onCreate(null);
            mapViewCreated = true;

            try {
                if (context != null) {
                    MapsInitializer.initialize(context);
                }
            } catch (Exception e) {
                MyLog.info("Error: " + e.getMessage());
            }

            externaldisplay_map_view.getMapAsync(this);
            externaldisplay_map_view.onResume();
        }
    }



    /**
     * The force flag is stored for the later change callback. An unforced call returns while an
     * update is in flight. After a successful setPosition the lock stays set until
     * onStreetViewPanoramaChange releases it after a delay, so position events during a move are
     * dropped.
     */
    private void setStreetViewCameraPosition(final boolean forceCameraPosition) {
        MyLog.info("");
        forceStreetview=forceCameraPosition;

        if (updateStreetviewAktiv && !forceCameraPosition) {
            MyLog.info("updateStreetviewAktiv");
            return;
        }
        updateStreetviewAktiv = true;

        // Without a panorama, startRoutine triggers initialization. The lock is then released so
        // the next event can try again.
        if (mStreetViewPanorama == null) {
            MyLog.info("mStreetViewPanorama == null");
            startRoutine();
            updateStreetviewAktiv = false;
            return;
        }

        if (zielSportTarget.getMapsGpxLatLngEles() == null) {
            MyLog.info("getMapsGpxLatLngEles == null");
            updateStreetviewAktiv = false;
            return;
        }


        if (lastCameraPosition != null && zielSportTarget != null && zielSportTarget.getNewPos_data() != null && zielSportTarget.getNewPos_data().getAktPoint_aufStrecke() != null) {
            LatLng newcameraPosition = zielSportTarget.getNewPos_data().getAktPoint_aufStrecke();

            double entfernungAlt = SphericalUtil.computeDistanceBetween(lastCameraPosition, newcameraPosition);

            // Skips small moves. For example, with a 50 m radius a point 20 m from the last one is
            // ignored unless forced, and a point 30 m away moves the panorama.
            if (entfernungAlt < UMKREIS_DISTANZ / 2 && !forceCameraPosition) {
                MyLog.info("Gleiche Position->No Camera movement");
                updateStreetviewAktiv = false;
                return;
            }
        }


        showStreetview(true);

        if (zielSportTarget != null && zielSportTarget.getNewPos_data() != null && zielSportTarget.getNewPos_data().getAktPoint_aufStrecke() != null) {

            MyLog.info("Pos (Aktuelle Pos): " + zielSportTarget.getNewPos_data().getAktPoint_aufStrecke().toString() + " Dis: " + String.valueOf(zielSportTarget.getNewPos_data().getAktuelleDistance()) + " winkel: " + String.valueOf(zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke())+" forceCameraPosition: "+forceCameraPosition);


            // Searches within UMKREIS_DISTANZ metres of the current point for outdoor imagery
            // only. The result arrives in onStreetViewPanoramaChange.
            mStreetViewPanorama.setPosition(zielSportTarget.getNewPos_data().getAktPoint_aufStrecke(), (int) UMKREIS_DISTANZ, StreetViewSource.OUTDOOR);
            lastCameraPosition = zielSportTarget.getNewPos_data().getAktPoint_aufStrecke();
        } else {
            MyLog.info("Pos (Aktuelle Pos): null");
            updateStreetviewAktiv = false;
        }
    }

    //use this method when you want to be notified of panorama location changes
    @Override
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
        MyLog.info("");


        // A location with links and a non-empty pano ID means a picture was found near the
        // requested point. The panorama replaces the map and turns toward the route direction.
        if (location != null && location.links != null && !location.panoId.isEmpty()) {
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_EXTERNSTREETVIEWDISPLAY_AKTIV,true));

            externaldisplay_main_text_1.setText("");

            if (zielSportTarget.getNewPos_data() == null) {
                MyLog.info("zielSportTarget.getNewPos_data() == null");
                updateStreetviewAktiv = false;
                return;
            }

            showMap(false);
            showStreetview(true);

            // The lock is released 100 ms after an instant move, or 1100 ms after the one-second
            // animation. Position events that arrive in between are dropped.
            int delay=100;
            // Starts from the current camera and sets zoom 0.5, a level view and the route's
            // bearing from north.
            StreetViewPanoramaCamera camera = StreetViewPanoramaCamera.builder(mStreetViewPanorama.getPanoramaCamera())
                    .zoom(0.5f)
                    .bearing((float) zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke())
                    .tilt(0f)
                    .build();
            if (forceStreetview) {
                mStreetViewPanorama.animateTo(camera, 0);
            } else {
                mStreetViewPanorama.animateTo(camera, 1000);
                delay+=1000;
            }

            // Built on the current thread, which is the main thread for Street View callbacks, so
            // the reset runs on the same thread as the event handlers.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    updateStreetviewAktiv = false;
                }
            }, delay);
        } else {
            // No picture was found within the radius. Other components are told Street View is
            // inactive, the radius appears in a message, and the map is shown instead.
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_EXTERNSTREETVIEWDISPLAY_AKTIV,false));
            MyLog.info("Kein Bild im Umkreis: " + UMKREIS_DISTANZ);

            try {
                String msg = String.format(Locale.getDefault(), getString(R.string.fieldstreetview_no_picture_near_by), (int) UMKREIS_DISTANZ);
                externaldisplay_main_text_1.setText(msg);
            } catch (Exception e) {
                MyLog.warn(e.getMessage());
            }

            showMap(true);
            showStreetview(false);
            updateStreetviewAktiv = false;
        }
    }

    /**
     * In follow mode, the map view extends past the bottom by half of high, and the map gets the
     * same extra padding at top and bottom. For example, a 1080 px container gives marginBottom
     * 540 and a 1620 px map with 550 px padding top and bottom. The camera target then sits at 810
     * px, three quarters down the screen. Without margin, only 10 px padding is used on each side.
     */
    private void setMargin(boolean margin) {
        MyLog.info("");
        if (margin) {
            marginBottom = (int) (((double) high) * mapCenterPercent);
        }else {
            marginBottom = 0;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, -marginBottom);
        externaldisplay_map_view.setLayoutParams(params);

        if (margin) {
            mMap.setPadding(padding, offestVonUnten + padding + marginBottom, padding, offestVonUnten + padding + marginBottom);
        } else {
            mMap.setPadding(padding, padding, padding, padding);
        }
    }


    /**
     * Applies mapType. Each map style first needs a map whose first view is placed; otherwise
     * startRoutine starts initialization, and setFirstMapView or the panorama ready callback later
     * returns here. The map type and buildings are changed only when they differ, then the camera
     * is forced to the current point. Case 0 leads to the idle screen, and unknown values do
     * nothing.
     */
    private void setupMapMode() {

        MyLog.info("");
        MyLog.info("MapType: " + mapType);

        switch (mapType) {
            case 0:
                startRoutine();
                break;

            case 1:
            case 7:
                // Normal map without buildings
                if (mMap == null || !initMapsFinish) {
                    MyLog.info("mMap == null");
                    startRoutine();
                    return;
                }
                // Releases any Street View lock so a later switch back to Street View is not
                // blocked.
                updateStreetviewAktiv = false;

                if (mMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL || mMap.isBuildingsEnabled()) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mMap.setBuildingsEnabled(false);
                }

                setCameraPosition(true);
                break;

            case 2:
                // Normal map with buildings
                if (mMap == null || !initMapsFinish) {
                    MyLog.info("mMap == null");
                    startRoutine();
                    return;
                }
                updateStreetviewAktiv = false;

                if (mMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL || !mMap.isBuildingsEnabled()) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mMap.setBuildingsEnabled(true);
                }

                setCameraPosition(true);
                break;

            case 3:
                // Satellite map
                if (mMap == null || !initMapsFinish) {
                    MyLog.info("mMap == null");
                    startRoutine();
                    return;
                }
                updateStreetviewAktiv = false;
                if (mMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE || mMap.isBuildingsEnabled()) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mMap.setBuildingsEnabled(false);
                }

                setCameraPosition(true);
                break;

            case 4:
                // Terrain map
                if (mMap == null || !initMapsFinish) {
                    MyLog.info("mMap == null");
                    startRoutine();
                    return;
                }
                updateStreetviewAktiv = false;

                if (mMap.getMapType() != GoogleMap.MAP_TYPE_TERRAIN || mMap.isBuildingsEnabled()) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    mMap.setBuildingsEnabled(false);
                }


                setCameraPosition(true);

                break;

            case 5:
                // Hybrid map
                if (mMap == null || !initMapsFinish) {
                    MyLog.info("mMap == null");
                    startRoutine();
                    return;
                }
                updateStreetviewAktiv = false;

                if (mMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID || mMap.isBuildingsEnabled()) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mMap.setBuildingsEnabled(false);
                }

                setCameraPosition(true);
                break;

            case 6:
                // Streetview
                if (mStreetViewPanorama == null || !initStreetviewFinish) {
                    MyLog.info("mStreetViewPanorama == null");
                    startRoutine();
                    return;
                }
                // Releases the map lock before forcing the panorama to the current point.
                updateMapsAktiv=false;
                setStreetViewCameraPosition(true);
                break;

            default:
                break;
        }
    }

    /**
     * Draws the route and then places the first view. With slope coloring on, the segments are
     * built on a background thread and each finished segment is posted to the main thread.
     * Otherwise one red line is added right away. setFirstMapView runs without waiting for the
     * colored segments.
     */
    private void addPolylineToMap() {
        MyLog.info("");

        if (zielSportTarget.getMapsGpxLatLngs() == null) return;

        initMapsAktiv = true;
        int conWidthSize;
        MyLog.info("Erzeuge Polyline");

        conWidthSize = zielSportTarget.getMapSlopeLinWidth();
        // The line width has a floor of 1 px.
        if (conWidthSize < 1) conWidthSize = 1;
        MyLog.info("Erzeuge Polyline Kurze Route");



        if (zielSportTarget.isMapSlopeLinColorAktiv() && zielSportTarget.getProgram() != null && zielSportTarget.getProgram().getProgramDataTrack() != null) {
            int finalConWidthSize = conWidthSize;
            // A single-thread executor runs the one coloring task. shutdown still lets that task
            // finish, and then the thread ends.
            ExecutorService executorService = Executors.newSingleThreadExecutor();

            // Polylines must be added on the main thread, so the built segments are handed to this
            // main-looper handler.
            Handler handler = new Handler(Looper.getMainLooper());

            executorService.execute(() -> {

                //Hole Punkte Liste
                ArrayList<LatLngEle> mapsGpxLatLngEles= zielSportTarget.getMapsGpxLatLngEles();
                // Coloring starts from track entry 1, matching step's starting value of 1.
                int steigung = (int) Math.round(zielSportTarget.getProgram().getProgramDataTrack().get(1).getSteigungInProzent());
                int steigungColor = getColorForSteigung(steigung);
                int counter = 0;
                double distance = 0;
                int step = 1;

                PolylineOptions polylineOptions = null;

                // Walks consecutive point pairs and adds up the distance. Each time the distance
                // passes the current track entry's distance, step advances by one and the slope
                // color changes. For example, with entry distances 0, 200 and 500, reaching 210 m
                // switches to entry 2. Step never goes past the second-to-last index.
                for (int i = 0; i < mapsGpxLatLngEles.size() - 1; i++) {
                    int oldSteigung = steigung;
                    LatLng last_latLng = new LatLng(mapsGpxLatLngEles.get(i).getLatitude(), mapsGpxLatLngEles.get(i).getLongitude());
                    LatLng latLng = new LatLng(mapsGpxLatLngEles.get(i + 1).getLatitude(), mapsGpxLatLngEles.get(i + 1).getLongitude());

                    // Aufsummierte Strecke seit dem Start
                    distance += SphericalUtil.computeDistanceBetween(last_latLng, latLng);

                    ArrayList<ProgramTrack> programTracks =  zielSportTarget.getProgram().getProgramDataTrack();
                    if (step < programTracks.size() - 1 && distance > programTracks.get(step).getDistance()){
                        //Wechsel
                        step++;
                        steigung =  (int) Math.round(programTracks.get(step).getSteigungInProzent());
                        steigungColor = getColorForSteigung(steigung);
                    }
                    // A change in the rounded slope closes the current segment. The next segment
                    // starts at the previous point, so segments join without gaps.
                    if (steigung != oldSteigung) {
                        if (polylineOptions != null) {
                            counter++;
                            PolylineOptions finalPolylineOptions = polylineOptions;
                            // The map may have been released by the time the post runs, so it is
                            // checked again on the main thread.
                            handler.post(() -> {
                                if (mMap != null) mMap.addPolyline(finalPolylineOptions);
                            });
                            polylineOptions=null;
                        }
                    }
                    if (polylineOptions == null) {
                        polylineOptions = new PolylineOptions()
                                .add(last_latLng)
                                .width(finalConWidthSize)
                                .jointType(JointType.ROUND);
                    }
                    // The color is set on every point; a segment ends up with the color of its
                    // last slope value, which is the same for the whole segment.
                    polylineOptions.add(latLng)
                            .color(steigungColor);
                }

                // The final open segment is flushed after the loop.
                if (polylineOptions != null) {
                    counter++;
                    PolylineOptions finalPolylineOptions = polylineOptions;
                    handler.post(() -> {
                        if (mMap != null) mMap.addPolyline(finalPolylineOptions);
                    });
                }
                MyLog.info("LatLngEles size=" + mapsGpxLatLngEles.size() + " Polyline=" + counter);
            });
            executorService.shutdown();
        } else {
            // Route als einfarbige Linie
            PolylineOptions rectOptions = new PolylineOptions()
                    .addAll(zielSportTarget.getMapsGpxLatLngs())
                    .color(Color.RED)
                    .width(conWidthSize);

            if (mMap != null) mMap.addPolyline(rectOptions);
        }

        setFirstMapView();
    }

    /**
     * Maps slope in percent to a hue: 1.2 times (10 minus slope) times 5, clamped to 0..100, gives
     * 0 to 120 degrees. For example, slope 10 or steeper gives 0 (red), slope 0 gives 60 (yellow),
     * slope 4 gives 36 (orange), and slope -10 or less gives 120 (green).
     */
    int getColorForSteigung(double steigung) {
        int d = Math.max(0, Math.min(100, (int) ((10.0f - (float) steigung) * 5.0f)));
        float hsv[] = {1.2f * d, 1f, 1f}; //Farbton zwischen rot und grün
        return Color.HSVToColor(hsv);
    }


    /**
     * Below zoom 17, the view fits the whole route and the marker moves across a still map. At 17
     * or above, a close-up follow view starts at the first route point, facing the current route
     * direction, and setupMapMode then applies the map style. Both branches, including the failure
     * path, mark initialization finished so setup is not retried endlessly.
     */
    private void setFirstMapView() {
        MyLog.info("");
        if (zielSportTarget.getMapZoomLevel() < 17) {
            setMapViewToBounds(zielSportTarget.getMapsGpxBounds());
            updateMapsAktiv = false;
            initMapsFinish = true;
            initMapsAktiv = false;
        } else {
            try {
                setMargin(true);
                mMap.setPadding(padding, offestVonUnten + padding + marginBottom, padding, offestVonUnten + padding + marginBottom);

                CameraPosition.Builder camBuilder = CameraPosition.builder();
                camBuilder.zoom(zielSportTarget.getMapZoomLevel());
                camBuilder.tilt(tilt);
                camBuilder.bearing((float) zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke());

                camBuilder.target(zielSportTarget.getMapsGpxLatLngs().get(0));

                CameraUpdate cu = CameraUpdateFactory.newCameraPosition(camBuilder.build());
                mMap.moveCamera(cu);

                updateMapsAktiv = false;
                initMapsFinish = true;
                initMapsAktiv = false;
                setupMapMode();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
                updateMapsAktiv = false;
                initMapsFinish = true;
                initMapsAktiv = false;
            }
        }
    }

    /**
     * Moves the marker or the camera to the current route point. A forced call bypasses the
     * in-flight lock. Below zoom 17 the camera stays put and only the marker moves. At 17 or above
     * the camera follows the point with the configured tilt and the route bearing.
     */
    private void setCameraPosition(final boolean forceCameraPosition) {

        if (updateMapsAktiv && !forceCameraPosition) {
            MyLog.info("updateMapsAktiv");
            return;
        }
        updateMapsAktiv = true;

        if (mMap == null) {
            MyLog.warn("mMap == null");
            startRoutine();
            updateMapsAktiv = false;
            return;
        }

        if (zielSportTarget.getMapsGpxLatLngEles() == null) {
            MyLog.info("getMapsGpxLatLngEles == null");
            updateMapsAktiv = false;
            return;
        }

        // A forced call while the map is hidden, such as a switch from Street View to a map style,
        // brings the map back and hides the panorama.
        if (!showMapAktiv&&forceCameraPosition){
            MyLog.info("showMap");
            showMap(true);
            showStreetview(false);
        }
        // Bei kleinem Zoom bleibt die Karte stehen, nur der Marker bewegt sich
        if (zielSportTarget.getMapZoomLevel() < 17) {

            // The move duration has a floor of 1 ms for the marker animation.
            int duration = (int) Math.max(zielSportTarget.getNewPos_data().getDurationCameraMove(), 1);

            MyLog.info("duartion:" + duration);
            if (marker == null) {
                marker = setMarker(zielSportTarget.getNewPos_data().getAktPoint_aufStrecke(), (float) zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke());
            } else {
                marker.setVisible(true);
                marker.setRotation((float) zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke());
                // LatLng equality compares exact coordinates, so the marker jumps only when the
                // point has not changed at all, or when the move is forced.
                if (zielSportTarget.getNewPos_data().getLastAktPoint_aufStrecke().equals(zielSportTarget.getNewPos_data().getAktPoint_aufStrecke()) || forceCameraPosition) {
                    MyLog.info("Setze direkt auf Cameraposition");
                    marker.setPosition(zielSportTarget.getNewPos_data().getAktPoint_aufStrecke());
                    updateMapsAktiv = false;
                    return;
                }
                MarkerAnimation.animateMarkerToICS(marker, zielSportTarget.getNewPos_data().getAktPoint_aufStrecke(), duration, new LatLngInterpolator.Spherical());
            }

            updateMapsAktiv = false;
            return;
        } else if (zielSportTarget.getNewPos_data().getAktPoint_aufStrecke() != null) {
            MyLog.info("Pos (Aktuelle Pos): " + zielSportTarget.getNewPos_data().getAktPoint_aufStrecke().toString() + " Dis: " + String.valueOf(zielSportTarget.getNewPos_data().getAktuelleDistance()) + " winkel: " + String.valueOf(zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke()) + " forceCameraPosition: " + forceCameraPosition + " updateAktiv: " + updateMapsAktiv);

            CameraUpdate cu;
            try {
                CameraPosition.Builder camBuilder = CameraPosition.builder();
                camBuilder.zoom(zielSportTarget.getMapZoomLevel());
                camBuilder.tilt(tilt);
                camBuilder.bearing((float) zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke());
                camBuilder.target(zielSportTarget.getNewPos_data().getAktPoint_aufStrecke());

                cu = CameraUpdateFactory.newCameraPosition(camBuilder.build());
            } catch (Exception e) {
                MyLog.error(e.getMessage());
                updateMapsAktiv = false;
                return;
            }

            if (forceCameraPosition) {
                MyLog.info("Setze direkt auf Cameraposition");
                mMap.moveCamera(cu);
                updateMapsAktiv = false;
                return;
            }

            // The camera animation lasts at least 16 ms. When the value was clamped to exactly 16,
            // the lock is released at once so the next update can take over. For example, a
            // duration of 0 becomes 16 and unlocks immediately.
            int duration = (int) Math.max(zielSportTarget.getNewPos_data().getDurationCameraMove(), 16);

            MyLog.info("duartion:" + duration);
            if (duration == 16) {
                updateMapsAktiv = false;
            }

            // Longer animations release the lock when they finish or are cancelled.
            mMap.animateCamera(cu, duration, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    MyLog.info("");
                    updateMapsAktiv = false;
                }

                @Override
                public void onCancel() {
                    MyLog.info("");
                    updateMapsAktiv = false;
                }
            });
            return;
        } else {
            MyLog.info("Pos (Aktuelle Pos): " + " null");
            updateMapsAktiv = false;
        }
    }



    /**
     * In follow mode, keeps the marker on the camera target during every camera move. Rotation 0
     * leaves the icon unrotated while the camera bearing shows the route direction. Each move also
     * releases the map lock.
     */
    @Override
    public void onCameraMove() {
        if (mMap == null) {
            MyLog.info("mMap == null");
            updateMapsAktiv = false;
            return;
        }

        // Below zoom 17 the marker is driven by setCameraPosition instead, so it is left alone
        // here.
        if (mMap.getCameraPosition().zoom < 17) {
            MyLog.info("mMap.getCameraPosition().zoom < 17.0f");
            updateMapsAktiv = false;
            return;
        }

        LatLng position = mMap.getCameraPosition().target;
        if (marker == null) {
            marker = setMarker(position, (float) 0);
        } else {
            marker.setVisible(visibleMarker);
            marker.setRotation((float) 0);
            marker.setPosition(position);
        }
        updateMapsAktiv = false;
    }

    /**
     * Crossing zoom 17 switches modes. For example, going from 17 down to 16 fits the route
     * bounds, and going from 16 up to 17 restores the offset follow view at the new zoom.
     */
    private void reOrientateCameraAfterZoom() {
        MyLog.info("");
        if (zielSportTarget.getMapZoomLevel() < 17) {
            setMapViewToBounds(zielSportTarget.getMapsGpxBounds());
            return;
        }
        setMargin(true);
        mMap.setPadding(padding, offestVonUnten + padding + marginBottom, padding, offestVonUnten + padding + marginBottom);
        setCameraPosition(true);
    }


    /**
     * Builds the marker icon from the marker layout tinted with icolor. Below zoom 17 it is always
     * visible, because it is the only moving indicator there. On failure it returns null, so
     * callers create it again on the next update.
     */
    private Marker setMarker(LatLng latLng, float rotation) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View markerView = inflater.inflate(R.layout.marker_navigation, null);

        AppCompatImageView markerImage = markerView.findViewById(R.id.marker_fill);

        markerImage.setColorFilter(icolor);

        boolean visible = visibleMarker;

        //Macht Sichtbar bei kleinem Zoom
        if (zielSportTarget.getMapZoomLevel() < 17) visible = true;

        try {
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .rotation(rotation)
                    .visible(visible)
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(context, markerView)))
            );
            return marker;
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
        return null;
    }

    /**
     * Renders the view into a bitmap of its measured size. The display pixel counts are passed
     * directly as measure specs, which for ordinary sizes carry the UNSPECIFIED mode, so the view
     * takes its wrap-content size. Returns null without a context or on any error.
     */
    private Bitmap createDrawableFromView(Context context, View view) {
        if (context == null) return null;
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
            view.buildDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            MyLog.error( e.getMessage());
            return null;
        }
    }

    /**
     * Drops the follow-mode margin, fits the route bounds with 10 px padding, then forces a marker
     * update. A camera move before the map has a layout size throws, and the exception is only
     * logged.
     */
    private void setMapViewToBounds(LatLngBounds cameraBounds) {
        MyLog.info("");
        try {
            setMargin(false);

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(cameraBounds, 10);
            mMap.moveCamera(cu);
            setCameraPosition(true);
        } catch (Exception e) {
            MyLog.error( e.getMessage());
        }
    }

    /**
     * Releases the map references and quits the background looper created in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.info("");
        if (mMap != null) {
            mMap = null;
        }
        if (mStreetViewPanorama != null) {
            mStreetViewPanorama = null;
        }
        mServiceLooper.quit();
    }

    /**
     * Dark theme used for the presentation window.
     */
    @Override
    protected int getThemeId() {
        return R.style.Theme_Dark;
    }


}
