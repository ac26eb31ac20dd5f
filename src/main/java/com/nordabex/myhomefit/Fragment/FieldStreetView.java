/*
 * Shows a Street View panorama that follows the current point on the GPX track of the target sport
 * held by AktivSettings. The fragment passes its lifecycle calls on to the StreetViewPanoramaView,
 * requests the panorama asynchronously in onResume, and receives EventBus events only between
 * onResume and onPause. Position events move the camera through setCameraPosition, and sport data
 * events switch the user gestures on or off by play mode. A flag allows one camera update at a
 * time; it is set in setCameraPosition and cleared on its early returns or by the panorama change
 * listener.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewSource;
import com.google.maps.android.SphericalUtil;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FieldStreetView extends Fragment implements OnStreetViewPanoramaReadyCallback {
    private Context context;
    private StreetViewPanoramaView mStreetView;
    private StreetViewPanorama mStreetViewPanorama;

    /**
     * Track point used for the last camera move; it stays null until the first move and is then
     * compared with the current point to decide whether the camera moves again.
     */
    private LatLng lastCameraPosition;
    private static final String STREETVIEW_BUNDLE_KEY = "StreetViewBundleKey";
    private float tilt=0;
    private AppCompatTextView mMapText;
    private AppCompatTextView mMapZoom;
    private AppCompatTextView mMapTextError;
    /**
     * True while a camera update is pending, which makes later setCameraPosition calls return at
     * once; it is cleared on each early return, after the animation delay, or when no panorama is
     * found.
     */
    private boolean updateStreetviewAktiv=false;
    private boolean initFinish=false;
    private SportTarget zielSportTarget;
    /**
     * Search radius passed to setPosition (in metres, per the Street View API); half of it is also
     * the distance the point must move before the camera follows.
     */
    private double UMKREIS_DISTANZ=100;
    /**
     * Starts at -1 so the first sport data event always differs and applies a gesture setting.
     */
    private int lastPlayMode=-1;

    public static FieldStreetView newInstance() {
        FieldStreetView fragment = new FieldStreetView();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.info("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MyLog.info("");
        zielSportTarget = AktivSettings.getInstance().getZielSportTarget();
        // Inflate view and obtain the StreetViewPanoramaView
        final View rootView = inflater.inflate(R.layout.fragment_field_streetview, container, false);
        mStreetView = rootView.findViewById(R.id.streetView);
        mMapText = rootView.findViewById(R.id.externaldisplay_main_text);
        mMapZoom = rootView.findViewById(R.id.mapZoom);
        mMapTextError = rootView.findViewById(R.id.mapError);
        mMapTextError.setVisibility(View.GONE);
        // On a fresh start the bundle stays null, and the last position is cleared so the first
        // camera move is not skipped as a short move.
        Bundle mStreetViewBundle = null;
        if (savedInstanceState != null) {
            mStreetViewBundle = savedInstanceState.getBundle(STREETVIEW_BUNDLE_KEY);
        } else {
            lastCameraPosition = null;
        }
        mStreetView.onCreate(mStreetViewBundle);
        UMKREIS_DISTANZ = zielSportTarget.getMapDistanceStreetViewAround();
        // A floor of 10 keeps the search from getting too narrow; a configured 4 becomes 10,
        // making the movement threshold 5.
        if (UMKREIS_DISTANZ < 10 ) UMKREIS_DISTANZ=10;

        initFinish=false;
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        MyLog.info("");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        MyLog.info("");
    }

    @Override
    public void onResume() {
        mStreetView.onResume();
        super.onResume();
        MyLog.info("");
        // The panorama is requested only when the track exists; the view stays invisible until
        // initFirstMapView or setCameraPosition shows it.
        if (zielSportTarget.getMapsGpxLatLngEles() != null) {
            mStreetView.setVisibility(View.INVISIBLE);
            mStreetView.getStreetViewPanoramaAsync(this);
        } else {
            MyLog.error("GpxLatLngEles == null");
        }
        // Paired with the unregister in onPause, so no event reaches the fragment while it is
        // paused.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        MyLog.info("");
        // The panorama state goes in its own nested bundle under the key that onCreateView reads
        // back.
        Bundle mStreetViewBundle = outState.getBundle(STREETVIEW_BUNDLE_KEY);

        if (mStreetViewBundle == null) {
            mStreetViewBundle = new Bundle();
            outState.putBundle(STREETVIEW_BUNDLE_KEY, mStreetViewBundle);
        }

        mStreetView.onSaveInstanceState(mStreetViewBundle);
    }

    @Override
    public void onPause() {
        mStreetView.onPause();
        super.onPause();
        MyLog.info("");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MyLog.info("");
        mStreetView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        // The panorama view belongs to the fragment view, so it is destroyed with the view rather
        // than with the fragment.
        mStreetView.onDestroy();
        super.onDestroyView();
        MyLog.info("");
    }


    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        MyLog.info("");
        if (streetViewPanorama == null) return;
        mStreetViewPanorama = streetViewPanorama;
        mStreetViewPanorama.setUserNavigationEnabled(false);
        mStreetViewPanorama.setPanningGesturesEnabled(false);
        mStreetViewPanorama.setZoomGesturesEnabled(false);
        mStreetViewPanorama.setStreetNamesEnabled(false);
        initFinish=false;
        updateStreetviewAktiv=false;
        lastPlayMode=-1;


        // first view position
        if (zielSportTarget.getMapsGpxLatLngs() != null) {
            initFirstMapView();

        }
    }


    /**
     * Forces the first camera move regardless of distance, then marks init as done so later
     * position events move only after enough movement.
     */
    private void initFirstMapView() {
        MyLog.info("");
        mStreetView.setVisibility(View.VISIBLE);
        setCameraPosition(true);
        initFinish=true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN )
    public void onEvent(EventBus_Event event) {
        // The first position event after a panorama is ready performs the forced initial move if
        // onStreetViewPanoramaReady could not.
        if (event.index== EventBus_Constants.Event.MSG_TO_MAPS_AKT_POS){
            if (!this.initFinish) {
                initFirstMapView();
            }else setCameraPosition(false);
        }else
        if (event.index== EventBus_Constants.Event.MSG_SPORTDATA){
            SportData sportData = event.sportData;
            if (sportData == null) return;
            int playMode=sportData.getAktiv();
            // lastPlayMode is updated even while the panorama is null, so the gesture change for
            // that mode is not retried until a new panorama is ready.
            if (playMode!= lastPlayMode){
                // Every play mode other than 1 lets the user pan and zoom.
                if (playMode != 1) {
                    // gestures allowed while not running
                    if (mStreetViewPanorama != null ) {
                        mStreetViewPanorama.setPanningGesturesEnabled(true);
                        mStreetViewPanorama.setZoomGesturesEnabled(true);
                    }

                }else{
                    // running: camera follows the track
                    if (mStreetViewPanorama != null ) {
                        mStreetViewPanorama.setPanningGesturesEnabled(false);
                        mStreetViewPanorama.setZoomGesturesEnabled(false);
                        setCameraPosition(true);
                    }
                }
                this.lastPlayMode =playMode;

            }
        }
    }





    /**
     * Moves the panorama to the current track point when forced or when the point is at least half
     * the radius away from the last move. The search result arrives in the change listener, which
     * turns the camera to the track heading.
     */
    private void setCameraPosition(boolean forceCameraPosition ) {
        MyLog.info("");
        mStreetView.setVisibility(View.VISIBLE);

        if (mStreetViewPanorama == null ){
            MyLog.info("mStreetViewPanorama == null");
            return;
        }
        if (updateStreetviewAktiv){
            MyLog.info("updateStreetviewAktiv");
            return;
        }
        updateStreetviewAktiv =true;
        // Without a previous position, minDis equals half the radius, so the check below fails and
        // the camera moves; with radius 100, minDis is 50 and 50 < 50 is false.
        double minDis=UMKREIS_DISTANZ/2;
        if (lastCameraPosition!=null && zielSportTarget.getNewPos_data().getAktPoint_aufStrecke() != null) {
            minDis=SphericalUtil.computeDistanceBetween(lastCameraPosition, zielSportTarget.getNewPos_data().getAktPoint_aufStrecke());
            // Shows the raw distance in metres since the last camera move.
            mMapZoom.setText(String.valueOf(minDis));
        }
        // Example: radius 100, point moved 30 since the last move, not forced, so 30 < 50 and the
        // camera stays put.
        if (minDis < UMKREIS_DISTANZ / 2 && !forceCameraPosition) {
            MyLog.info("Gleiche Position->No Camera movement");
            updateStreetviewAktiv =false;
            return;
        }
        if (zielSportTarget.getNewPos_data().getAktPoint_aufStrecke() != null ) {
            MyLog.info("Pos (Aktuelle Pos): " + zielSportTarget.getNewPos_data().getAktPoint_aufStrecke().toString()
                    +" Dis: "+ String.valueOf(zielSportTarget.getNewPos_data().getAktuelleDistance())
                    +" winkel: "+ String.valueOf(zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke())
                    +" forceCameraPosition: "+ forceCameraPosition);
            mStreetViewPanorama.setPosition(zielSportTarget.getNewPos_data().getAktPoint_aufStrecke(), (int) UMKREIS_DISTANZ, StreetViewSource.OUTDOOR);
        }else {
            MyLog.info("Pos (Aktuelle Pos):  null");
            updateStreetviewAktiv=false;
            return;
        }

        // Callback Funktion wenn sich die Panorama-Position ändert
        mStreetViewPanorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
            @Override
            public void onStreetViewPanoramaChange(final StreetViewPanoramaLocation location) {
                // A panorama counts as found only with links and a non-empty id; the event with
                // false tells subscribers a picture is present.
                if (location != null && location.links != null  && !(location.panoId.isEmpty())){
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_TO_STREETVIEW_NO_PICTURE, false));
                    mMapText.setVisibility(View.INVISIBLE);
                    if (zielSportTarget.getNewPos_data() == null ){
                        MyLog.info("zielSportTarget.getNewPos_data() == null");
                        updateStreetviewAktiv =false;
                        return;
                    }

                    StreetViewPanoramaCamera currentPanoramaCamera = mStreetViewPanorama.getPanoramaCamera();

                    float maxZoom = 0;

                    float momentanene_Drehwinkel = (float) zielSportTarget.getNewPos_data().getAktWinkelVonNord_Strecke();

                    // Keeps the current camera but sets zoom 0, bearing to the track heading from
                    // north, and tilt from the field, which stays 0.
                    StreetViewPanoramaCamera.Builder builder = new StreetViewPanoramaCamera.Builder(currentPanoramaCamera); // Reuse current camera settings
                    StreetViewPanoramaCamera camera = builder
                            .zoom(maxZoom)
                            .bearing(momentanene_Drehwinkel)
                            .tilt(tilt)
                            .build();

                    // The lock is released 100 ms after an instant move, or 1100 ms after a 1000
                    // ms animation, so no new update starts while the camera turns.
                    int delayLocation=100;
                    if (forceCameraPosition) {
                        mStreetViewPanorama.animateTo(camera, 0);
                    } else {
                        mStreetViewPanorama.animateTo(camera, 1000);
                        delayLocation =1100;
                    }

                    // release the update lock once the animation has finished
                    new Handler().postDelayed(

                            () -> {
                                updateStreetviewAktiv =false;
                            }, delayLocation);

                }else {

                    // With no panorama in range, subscribers get true and the text shows the
                    // radius; getString can throw when the fragment is detached, which is why the
                    // text is set inside the try.
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_TO_STREETVIEW_NO_PICTURE, true));
                    //Position nicht gefunden
                    try {
                        String text = String.format(Locale.getDefault(), getString(R.string.fieldstreetview_no_picture_near_by), ((int) UMKREIS_DISTANZ));
                        mMapText.setVisibility(View.VISIBLE);
                        mMapText.setText(text);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                    updateStreetviewAktiv = false;
                }
            }
        });


        // Recorded right after setPosition, before the listener answers, so a point with no
        // panorama still counts as the last camera position.
        lastCameraPosition = zielSportTarget.getNewPos_data().getAktPoint_aufStrecke();

    }
}
