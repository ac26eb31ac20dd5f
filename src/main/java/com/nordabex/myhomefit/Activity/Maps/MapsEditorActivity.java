/*
 * Lets the user build a route on a map by tapping to place draggable markers, reordering or
 * swipe-deleting them in a list, and viewing either straight segments or a route from the
 * directions service, together with its length. Every marker change goes through
 * updateTrackpointList, which refreshes the list and calls getNavigationData. getNavigationData
 * either draws the segments locally or sends an asynchronous directions request, whose callback
 * draws the returned points. Saving is a chain of callbacks: askForName, getElevation,
 * onElevationCompleted, onGenerateSportTarget_Maps_Completed (which inserts the track row) and
 * onWriteGPXCompleted (which keeps or deletes that row). markerArrayList is the state shared by
 * the map, the list adapter and the save path, and map stays null until the map fragment reports
 * ready.
 */
package com.nordabex.myhomefit.Activity.Maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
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
import com.nordabex.myhomefit.Activity.Tools.OnStartDragListener;
import com.nordabex.myhomefit.Activity.Tools.RecyclerTouchListener;
import com.nordabex.myhomefit.Activity.Tools.SimpleItemTouchHelperCallback;
import com.nordabex.myhomefit.BackgroundTask.ElevationBackground;
import com.nordabex.myhomefit.BackgroundTask.GenerateSportTarget_Maps_Background;
import com.nordabex.myhomefit.BackgroundTask.Gpx_Wrapper;
import com.nordabex.myhomefit.BackgroundTask.WriteGPXtoDB_Background;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Track;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Fields.TrackData;
import com.nordabex.myhomefit.Fields.TrackParameter;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.NativeLib;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.SphericalUtil;
import com.permissionx.guolindev.PermissionX;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

///
/// Class for google map editor
///
public class MapsEditorActivity extends BaseActivity implements
    GoogleMap.OnMapLongClickListener,
    GoogleMap.OnMarkerDragListener,
    GoogleMap.OnMapClickListener,
    View.OnClickListener,
    GoogleMap.OnMarkerClickListener,
    AdapterView.OnItemSelectedListener,
    DirectionCallback,
    ElevationBackground.OnElevationCompleted,
    GenerateSportTarget_Maps_Background.OnGenerateSportTarget_Maps_Completed,
    GoogleMap.OnMyLocationButtonClickListener,
    GoogleMap.OnMyLocationClickListener,
    WriteGPXtoDB_Background.OnWriteGPXCompleted,
    OnStartDragListener {
  // -------------------------------- Static Area ---------------------------------
  // native library providing the maps api keys
  static {
    // Must run before either native key getter below is called, since both are resolved from this
    // library.
    NativeLib.loadLibrary();
  }

  /**
   * Zoom level used when centring the camera on the device's last known location.
   */
  private static final float DEFAULT_ZOOM                = 15;
  /**
   * Bundle key under which onSaveInstanceState stores the marker positions that onCreate restores.
   */
  static private final String KEY_TRACKDATA              = "KEY_TRACKDATA";

  /**
   * Passed as method references to NativeLib.mapsApiKey in getNavigationData; Utils.isRelease()
   * decides which of the two is used.
   */
  public static native String getDebugMapsAPIKey();
  public static native String getReleaseMapsAPIKey();

  /**
   * Starts the editor without intent extras, so onCreate finds no track parameter and the editor
   * opens with no markers.
   */
  public static void activityStart(AppCompatActivity appCompatActivity) {
    MyLog.info("MapsEditor");
    appCompatActivity.startActivity(new Intent(appCompatActivity, MapsEditorActivity.class));
  }

  // -------------------------------- Private Area ---------------------------------
  private SupportMapFragment      mapFragment;
  /**
   * Stays null until the map-ready callback reaches loadMap; drawPolyline and grantPermission
   * check for that, while the map listeners can only fire after it is set.
   */
  private GoogleMap               map;
  /**
   * Ordered route points: index order is the route order for the distance, the polyline and the
   * directions request. It is also handed to the list adapter, so every change must be followed by
   * updateTrackpointList.
   */
  private ArrayList<Marker>       markerArrayList;
  /**
   * The single route line on the map; it is replaced on each redraw, and askForName and
   * getElevation read its points as the data to save.
   */
  private Polyline                polyline;
  /**
   * Marker icons created in the map-ready callback, so they are null before loadMap runs.
   */
  private BitmapDescriptor        startMarker;
  private BitmapDescriptor        endMarker;
  private BitmapDescriptor        defaultMarker;
  private FusedLocationProviderClient mFusedLocationProviderClient;
  /**
   * Spinner position: 0 draws straight lines, and any other value asks the directions service (1
   * and unknown values bicycling, 2 driving, 3 walking).
   */
  private int                     navigationTyp;
  private TrackData               trackData;
  /**
   * Set only when the activity was started with a track to edit; it is not restored after
   * recreation.
   */
  private TrackParameter          trackParameter = null;
  private AppCompatButton         btn_Ok;
  private AppCompatTextView       status;
  private RecyclerView            mRecyclerViewMarkerList;
  private ItemTouchHelper         mItemTouchHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Setup Firebase
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

    markerArrayList = new ArrayList<>();

    // Restored state wins over the intent, so edits made before a recreation are not overwritten
    // by reloading the stored track. Only points are held here; the markers are created later in
    // loadMap.
    if (savedInstanceState != null) {
      // restore after activity recreation
      trackData = (TrackData) savedInstanceState.getSerializable(KEY_TRACKDATA);

    } else {
      // check for intent data
      Intent callingIntent = getIntent();
      if (null != callingIntent) {
        MyLog.info("Daten empfangen");
        trackParameter = (TrackParameter) callingIntent.getSerializableExtra("intent_trackparameter");
        // A route handed in for editing comes in as its points; loadMap sets them as markers.
        if (trackParameter != null) {
          trackData = new TrackData();
          // Loads the stored points of the track by its uid; only their positions become markers,
          // and their elevations are not used.
          trackData.setLatLngEle(new Database_Allgemein_Track(this).getAll_Track_Data_For_Track_UID(trackParameter.getUid()));
        }
      }
    }

    btn_Ok = findViewById(R.id.btn_Ok);
    btn_Ok.setOnClickListener(this);
    // getNavigationData later disables this button in routing mode when fewer than two markers
    // exist.
    btn_Ok.setEnabled(true);

    Spinner mSpinner = findViewById(R.id.spinner);
    // Each selection sets navigationTyp and recomputes the route.
    mSpinner.setOnItemSelectedListener(this);

    status = findViewById(R.id.status);

    mRecyclerViewMarkerList  = findViewById(R.id.trackpointList);

    // The adapter gets the shared marker list and this activity as its OnStartDragListener, so
    // rows can start drags through onStartDrag.
    MarkerListAdapter markerListAdapter = new MarkerListAdapter(markerArrayList, this);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
    mRecyclerViewMarkerList.setLayoutManager(layoutManager);
    mRecyclerViewMarkerList.setHasFixedSize(true);
    mRecyclerViewMarkerList.setItemAnimator(new DefaultItemAnimator());
    mRecyclerViewMarkerList.setAdapter(markerListAdapter);
    mRecyclerViewMarkerList.addOnItemTouchListener(
        new RecyclerTouchListener(this, mRecyclerViewMarkerList,
            new RecyclerTouchListener.OnTouchActionListener() {
              @Override
              public void onLeftSwipe(View view, int position) {
                // Both swipe directions only ask for confirmation; the marker is removed only if
                // the user confirms in showDeleteMarker.
                showDeleteMarker(markerArrayList.get(position));
              }

              @Override
              public void onRightSwipe(View view, int position) {
                showDeleteMarker(markerArrayList.get(position));
              }


              @Override
              public void onClick(View view, int position) {
              }

              @Override
              public void onLongPress(View view, int position) {
              }
            }));


    // Define behaviour for item move
    ItemTouchHelper.Callback callback =
        new SimpleItemTouchHelperCallback(markerListAdapter);
    // Ties drag-to-reorder on rows to the adapter; reorders it reports arrive in onItemRangeMoved
    // below.
    mItemTouchHelper = new ItemTouchHelper(callback);
    mItemTouchHelper.attachToRecyclerView(mRecyclerViewMarkerList);


    // This observer will get informed about changes on the recyclerviews adapter data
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
      public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
        MyLog.info("");
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        MyLog.info("");
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount) {
        // On Delete Trackpoint
        MyLog.info("");
        // The list has already lost the removed rows, so positionStart equals its size when the
        // last row went; only a range starting beyond the end leaves the map and markers as they are.
        if (markerArrayList.size() < positionStart) {
          // skip for outside
          return;
        }
        // Clearing the map removes every marker and the polyline, so each remaining position gets
        // a fresh draggable marker and the map matches the list order again.
        map.clear();

        ArrayList<Marker> tMarkerArrayList = new ArrayList<>();

        for (Marker item: markerArrayList) {
          Marker marker = map.addMarker(new MarkerOptions().position(item.getPosition())
              .title(getString(R.string.maps_editor_activity_trackpoint))
              .icon(defaultMarker));
          if (marker != null) {
            marker.setDraggable(true);
            tMarkerArrayList.add(marker);
          }
        }
        // The list is refilled in place so the field still refers to the same list object that was
        // given to the adapter.
        markerArrayList.clear();
        markerArrayList.addAll(tMarkerArrayList);
        // Notifies the adapter and recomputes the distance and the polyline for the rebuilt
        // markers.
        updateTrackpointList();
      }

      @Override
      public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        // move Trackpoint
        MyLog.info("");

        // Same rebuild as after a removal: markers are recreated in the new list order, which then
        // drives the route and the distance.
        map.clear();

        ArrayList<Marker> tMarkerArrayList = new ArrayList<>();

        for (Marker item: markerArrayList) {
          Marker marker = map.addMarker(new MarkerOptions().position(item.getPosition())
              .title(getString(R.string.maps_editor_activity_trackpoint))
              .icon(defaultMarker));
          if (marker != null) {
            marker.setDraggable(true);
            tMarkerArrayList.add(marker);
          }
        }
        markerArrayList.clear();
        markerArrayList.addAll(tMarkerArrayList);
        updateTrackpointList();
      }
    });
  }

  /**
   * Shows the route length in whole metres by truncating the double; for example 1234.9 is shown
   * as "1234" followed by the metre unit text.
   */
  private void updateDistance(double distance) {
    String text = getString(R.string.maps_editor_activity_routenlaenge);
    text = text + (int) distance + getString(R.string.universaltext_m);

    // Above 99,000 m the text gets an extra notice and the warning colour; exactly 99,000 m still
    // counts as normal.
    if ((int) distance > 99000) {
      // More than 99km
      text = text + " " + getString(R.string.mapseditor_device_max);
      status.setTextColor(getResources().getColor(R.color.textColor_warn));

    } else {
      // < 99km
      status.setTextColor(getResources().getColor(R.color.textColor));
    }
    status.setText(text);
  }

  @Override
  public void onBackPressed() {
    // Back goes through the same confirmation as the home button, so markers are not dropped
    // without asking.
    showExitCancel();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_maps_editor, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case android.R.id.home: {
        showExitCancel();
        return true;
      }
      case R.id.menu_myhomefit_website_main: {
        openWebURL_MyHomeFIT("http://fitness-app.example/sonstiges-faq/routen-editor/");
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Registered only while resumed and unregistered in onPause, so status events posted while
    // paused are not received.
    EventBus.getDefault().register(this);

    // Check current connect status
    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.ALL_DEVICES_GET_CONNECT_STATUS));

    // Shows 0 m only on the first resume, before the map is loaded.
    if (mapFragment == null) updateDistance(0);

    // Only the first call does any work; later resumes keep the existing map and markers.
    setUpMapIfNeeded();
  }

  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(EventBus_Event event) {
    // All other events on the bus are ignored here.
    if (event.index == EventBus_Constants.Event.RESULT_SPORT_CONNECT_STATUS) {
      MyLog.info("event: " + event.index.toString());
      mConnectionStateDevice = event.stateDevice;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    EventBus.getDefault().unregister(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Save actual track here
    ArrayList<LatLngEle> latLngElePathPoints = new ArrayList<>();
    // Only positions are kept, because markers cannot go into the bundle; loadMap recreates them
    // from these points.
    for (Marker item : markerArrayList) {
      // save elevation as 0.0 for future use
      latLngElePathPoints.add(new LatLngEle(item.getPosition().latitude, item.getPosition().longitude, 0.0));
    }
    // trackData is still null when the editor was opened empty and never saved before.
    if (trackData == null) {
      trackData = new TrackData();
    }
    trackData.setLatLngEle(latLngElePathPoints);

    // Save track points
    outState.putSerializable(KEY_TRACKDATA, trackData);

    super.onSaveInstanceState(outState);
  }

  // -------------------------------- Google Maps ---------------------------------
  @Override
  protected int getLayoutId() {
    return R.layout.activity_mapseditor;
  }

  @Override
  protected int getMyAdViewId() {
    // Zero ids for both the ad view and its container; the ad callbacks below do nothing.
    return 0;
  }

  @Override
  protected int getMyAdViewContainerId() {
    return 0;
  }

  ///
  /// Activity not use any admobs
  ///
  @Override
  protected void onMyAdLoaded() {
    // no admob use here
  }

  ///
  /// Activity not use any admobs
  ///
  @Override
  protected void onMyAdFailedToLoad(LoadAdError errorCode) {
    // no admob use here
  }

  ///
  /// Activity not use any admobs
  ///
  @Override
  protected void onMyAdClosed(){
    // no admob use here
  }

  @Override
  protected int getToolbarTitleId() {
    return R.string.maps_editor_activity_title;
  }

  @Override
  protected void onPermissionFileFinished(boolean granted) {
    // not used
  }

  @Override
  protected void onPermissionBLEFinished(boolean granted) {
    // not used
  }

  @Override
  protected void onPermissionOverlayFinished() {
    // not used
  }

  /**
   * Looks up the map fragment once and waits for the map asynchronously; later calls return at
   * once because mapFragment is set.
   */
  protected void setUpMapIfNeeded() {
    if (mapFragment == null) {
      mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
      // Check if we were successful in obtaining the map.
      if (mapFragment != null) {
        mapFragment.getMapAsync(googleMap -> {
          // marker colors (hue)
          startMarker = BitmapDescriptorFactory.defaultMarker(240.0f);
          // Hues are degrees on the 0–360 colour wheel, as BitmapDescriptorFactory.defaultMarker
          // expects.
          endMarker = BitmapDescriptorFactory.defaultMarker(120.0f);
          defaultMarker = BitmapDescriptorFactory.defaultMarker(180.0f);
          // The icons are created before loadMap because the restored markers use defaultMarker.
          loadMap(googleMap);
        });
      }
    }
  }

  protected void loadMap(GoogleMap googleMap) {
    if (googleMap != null) {

      map = googleMap;

      // This activity receives map events only from here on, so no tap or drag can arrive while
      // map is still null.
      map.setOnMapClickListener(this);
      map.setOnMapLongClickListener(this);
      map.setOnMarkerDragListener(this);
      map.setOnMarkerClickListener(this);
      map.setOnMyLocationButtonClickListener(this);
      map.setOnMyLocationClickListener(this);

      // Set controls
      enableMyLocation();

      // Restored or loaded points become draggable markers in their stored order, and
      // updateTrackpointList then draws the route and measures it.
      if (trackData != null) {
        if (trackData.getLatLngEle() != null) {
          for (LatLngEle item : trackData.getLatLngEle()) {
            Marker marker = map.addMarker(new MarkerOptions().position(item.getLatLng())
                .title(getString(R.string.maps_editor_activity_trackpoint))
                .icon(defaultMarker));
            if (marker != null) {
              marker.setDraggable(true);
              markerArrayList.add(marker);
            }
          }
          updateTrackpointList();
        }
      }
    }
  }

  /**
   * Moves the camera once to the last known location; if the task fails or no location results,
   * the camera stays where it is.
   */
  private void getDeviceLocation() {
    try {
      mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
        @Override
        public void onComplete(@NonNull Task<Location> task) {
          if (task.isSuccessful()) {
            Location lastKnownLocation = task.getResult();
            LatLng position = null;
            // getResult can be null when no location is known; the exception this causes is caught
            // and logged, and the method returns.
            try {
              position = new LatLng(lastKnownLocation.getLatitude(),
                  lastKnownLocation.getLongitude());

            } catch (Exception ex) {
              MyLog.error(ex.getMessage());
            }
            if (position == null) {
              // avoid null position
              return;
            }
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, DEFAULT_ZOOM);
            map.moveCamera(update);
          }
        }
      });
    } catch (SecurityException e) {
      MyLog.error(e.getMessage());
    }
  }

  @Override
  public void onMapLongClick(LatLng latLng) {
  }

  @Override
  public void onMarkerDragStart(Marker marker) {
  }

  @Override
  public void onMarkerDrag(Marker marker) {
  }

  @Override
  public void onMarkerDragEnd(Marker marker) {
    // Finds the dragged marker in the list by id and stores its new position before the route is
    // recomputed.
    for (int ff=0; ff<markerArrayList.size(); ff++) {
      if (marker.getId().equals(markerArrayList.get(ff).getId())) {
        markerArrayList.get(ff).setPosition(marker.getPosition());
        break;
      }
    }
    updateTrackpointList();
  }

  @Override
  public void onMapClick(LatLng latLng) {

    // Each tap appends a point at the end of the route, so new points always continue on from the
    // last marker.
    Marker marker = map.addMarker(new MarkerOptions().position(latLng)
        .title(getString(R.string.maps_editor_activity_trackpoint))
        .icon(defaultMarker));
    // addMarker may return null; then nothing is added, but the route is still recomputed.
    if (marker != null) {
      marker.setDraggable(true);
      markerArrayList.add(marker);
    }
    updateTrackpointList();
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    // Returning true consumes the click, so the map neither opens an info window nor moves the
    // camera.
    return true;
  }

  private void showDeleteMarker(Marker marker) {
    // The title and message show the marker id without its first character; for example, an id
    // "m3" would appear as "3".
    new MaterialAlertDialogBuilder(this)
        .setIcon(R.mipmap.ic_launcher)
        .setTitle(String.format(getString(R.string.maps_editor_activity_deletemarker_title), marker.getId().substring(1)))
        .setMessage(String.format(getString(R.string.maps_editor_activity_deletemarker_message), marker.getId().substring(1)))
        .setPositiveButton(getString(R.string.universaltext_ja), (dialog, which) -> {
          MyLog.info("Löschen ausgewählt");
          // Removes the marker from the list by id; if no id matches, the list is left as it is.
          for (int ff=0; ff<markerArrayList.size(); ff++) {
            if (marker.getId().equals(markerArrayList.get(ff).getId())) {
              markerArrayList.remove(ff);
              break;
            }
          }
          // The marker leaves both the map and the list. updateTrackpointList then calls
          // notifyDataSetChanged, which reaches onChanged and not the range-removal rebuild.
          marker.remove();
          updateTrackpointList();
        })
        .setNegativeButton(getString(R.string.universaltext_nein), null)
            .show();
  }

  // Special exit logic...
  private void showExitCancel() {

    // With no markers there is nothing to lose, so the activity finishes without asking.
    if (markerArrayList == null ||
        markerArrayList.isEmpty()) {
      // no data, then simple end
      finish();

    } else {
      // we have data, then follow dialog logic
      new MaterialAlertDialogBuilder(this)
          .setIcon(R.mipmap.ic_launcher)
          .setTitle(R.string.app_name)
          .setMessage(R.string.universaltext_wirklich_abbrechen)
          .setPositiveButton(getString(R.string.universaltext_ja), (dialog, which) -> {
            MyLog.info("Exit ausgewählt");
            finish();
          })
          .setNegativeButton(getString(R.string.universaltext_nein), null)
          .show();
    }
  }

  /**
   * Central refresh after every marker change: redraws the whole list, then recomputes the
   * distance and the polyline or sends a new directions request.
   */
  private void updateTrackpointList() {
    // Guards calls made before the list view has been bound in onCreate.
    if (mRecyclerViewMarkerList == null) {
      return;
    }
    if (mRecyclerViewMarkerList.getAdapter() != null) {
      mRecyclerViewMarkerList.getAdapter().notifyDataSetChanged();
      getNavigationData();
    }
  }

  /**
   * Keeps at most one route line: the previous line is removed before the new one is added, and
   * the new one becomes what saving reads.
   */
  private void drawPolyline(ArrayList<LatLng> points) {
    if (points == null) {
      // avoid null data
      return;
    }
    if (map == null) {
      // avoid green screen
      return;
    }

    if (polyline != null) {
      polyline.remove();
    }

    // A fixed red line, 4 pixels wide.
    PolylineOptions options = new PolylineOptions()
        .addAll(points)
        .color(Color.RED)
        .width(4);
    polyline = map.addPolyline(options);
  }

  private void getNavigationData() {
    // Straight mode sums great-circle distances between consecutive markers; for example, points
    // A, B and C give d(A,B) + d(B,C), while zero or one marker gives 0 m.
    if (navigationTyp == 0) {
      // straight line
      ArrayList<LatLng> directionPositionList = new ArrayList<>();

      double distance = 0;
      for (Marker result : markerArrayList) {
        directionPositionList.add(result.getPosition());
      }

      // Sum up the distances between consecutive points
      for (int ff=0; ff<directionPositionList.size()-1;ff++) {
        distance += SphericalUtil.computeDistanceBetween(directionPositionList.get(ff), directionPositionList.get(ff + 1));
      }

      drawPolyline(directionPositionList);

      updateDistance(distance);
      // In straight mode the button is always enabled; askForName still needs at least two
      // polyline points before it does anything.
      btn_Ok.setEnabled(true);

    } else {
      // google navigation
      if (markerArrayList.size() < 2) {
        // we need at least 2 points
        if (polyline != null) {
          polyline.remove();
        }
        btn_Ok.setEnabled(false);
        return;

      } else {
        // ok, we can work with that
        btn_Ok.setEnabled(true);
      }

      ArrayList<LatLng> directionPositionList = new ArrayList<>();
      for (Marker result : markerArrayList) {
        directionPositionList.add(result.getPosition());
      }

      // The key depends on the build type; the next line points the library's directions requests
      // at the server that NativeLib.mapsServer returns.
      String apiKey;
      if (Utils.isRelease()) {
        apiKey = NativeLib.mapsApiKey(this, MapsEditorActivity::getReleaseMapsAPIKey);

      } else {
        apiKey = NativeLib.mapsApiKey(this, MapsEditorActivity::getDebugMapsAPIKey);
      }
      // Set again on every request, on the library's shared configuration instance.
      GoogleDirectionConfiguration.getInstance().setBaseUrl(NativeLib.mapsServer(this) + "/maps/api/directions/json");

      String driveMode;
      switch (navigationTyp) {
        default:
        case 0: {
          // bicycling
          driveMode = "bicycling";
          break;
        }
        case 1: {
          // bicycling
          driveMode = "bicycling";
          break;
        }
        case 2: {
          // by car
          driveMode = "driving";
          break;
        }
        case 3: {
          // by foot
          driveMode = "walking";
          break;
        }
      }

      // With three or more markers, the first is the origin, the last is the destination and the
      // rest are waypoints in order; for example, P0..P4 gives origin P0, waypoints P1..P3 and
      // destination P4.
      if (directionPositionList.size() > 2) {
        // Use waypoints
        LatLng origin = directionPositionList.get(0);
        directionPositionList.remove(0);
        LatLng destination = directionPositionList.get(directionPositionList.size() - 1);
        directionPositionList.remove(directionPositionList.size() - 1);

        GoogleDirection.withServerKey(apiKey)
            .from(origin)
            .and(directionPositionList)
            .to(destination)
            .transportMode(driveMode)
            .execute(this);
      } else {
        // no waypoints
        LatLng origin = directionPositionList.get(0);
        directionPositionList.remove(0);
        LatLng destination = directionPositionList.get(directionPositionList.size() - 1);

        // Use compatible TLS connection specs for the direction request
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectionSpecs(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS));
        GoogleDirectionConfiguration.getInstance().setCustomClient(builder.build());

        // The result arrives in onDirectionSuccess or onDirectionFailure on this activity.
        GoogleDirection.withServerKey(apiKey)
            .from(origin)
            .and(directionPositionList)
            .to(destination)
            .transportMode(driveMode)
            .execute(this);
      }
    }
  }

  @Override
  public void onDirectionSuccess(Direction direction, String rawBody) {

    if (direction != null) {
      MyLog.info("Success with status : " + direction.getStatus());
      // The points of all routes and legs are joined into one list and the leg distances are
      // summed; for example, legs of 1200 and 800 give 2000.
      if (direction.getRouteList() != null &&
          direction.getRouteList().size() >= 1) {
        ArrayList<LatLng> directionPositionList = new ArrayList<>();
        double distance = 0.0;
        MyLog.info("Route index:" + direction.getRouteList().size());
        for (Route route : direction.getRouteList()) {
          MyLog.info("Leg size:" + route.getLegList().size());
          for (Leg leg : route.getLegList()) {
            MyLog.info("DirectionPoint size:" + leg.getDirectionPoint().size());
            directionPositionList.addAll(leg.getDirectionPoint());

            // The leg distance value is used directly as metres by updateDistance.
            distance += Double.valueOf(leg.getDistance().getValue());
          }
        }
        MyLog.info("Distance: " + distance);
        updateDistance(distance);
        MyLog.info("Gesamt size:" + directionPositionList.size());
        // The returned path, not the markers, becomes the polyline, so saving in routing mode
        // stores the routed geometry.
        drawPolyline(directionPositionList);

      } else {
        MyLog.info("direction == null");
        String message = getString(R.string.maps_editor_activity_directionfailure);
        // With no routes, the status string picks a matching message; any status not listed keeps
        // the general failure text.
        switch (direction.getStatus()) {
          default: {
            // no define message
            break;
          }
          case "INVALID_REQUEST": {
            message = getString(R.string.direction_error_invalied_request);
            break;
          }
          case "MAX_WAYPOINTS_EXCEEDED": {
            message = getString(R.string.direction_error_max_waypoints_exceeded);
            break;
          }
          case "MAX_ROUTE_LENGTH_EXCEEDED": {
            message = getString(R.string.direction_error_max_route_length_exceeded);
            break;
          }
          case "OVER_DAILY_LIMIT": {
            message = getString(R.string.direction_error_over_daily_limit);
            break;
          }
          case "OVER_QUERY_LIMIT": {
            message = getString(R.string.direction_error_over_query_limit);
            break;
          }
          case "REQUEST_DENIED": {
            message = getString(R.string.direction_error_request_denied);
            break;
          }
          case "UNKNOWN_ERROR": {
            message = getString(R.string.direction_error_unknown_error);
            break;
          }
          case "ZERO_RESULTS": {
            message = getString(R.string.direction_error_zero_results);
            break;
          }
          case "NOT_FOUND": {
            message = getString(R.string.direction_error_not_found);
            break;
          }
        }

        showToast(message);
      }

    } else {
      // Result error
      showToast(R.string.maps_editor_activity_directionfailure);
    }
  }

  @Override
  public void onDirectionFailure(Throwable t) {
    // Result failure
    MyLog.error(t.getMessage());
    // The previous polyline and distance stay as they were.
    showToast(R.string.maps_editor_activity_directionfailure);
  }

  /**
   * Saves from the polyline points, so a routed path is stored with its full detail rather than
   * only the markers.
   */
  private void getElevation(String finalTrackName, String finalNotice) {
    MyLog.info("");
    // These guards return without a message and without a progress bar.
    if (polyline == null) {
      return;
    }

    if (polyline.getPoints().size() < 2) {
      return;
    }

    // Spezial Gpx_Wrapper for wrap all data
    final Gpx_Wrapper  gpx_Wrapper = new Gpx_Wrapper();
    gpx_Wrapper.trackParameter        = new TrackParameter();
    gpx_Wrapper.trackParameter.setName(finalTrackName);
    gpx_Wrapper.trackParameter.setNotice(finalNotice);
    // The points are copied into a new list for the background task.
    gpx_Wrapper.latLngs               = new ArrayList<>(polyline.getPoints());


    // The progress bar stays up through the whole chain; only the error paths and
    // onWriteGPXCompleted dismiss it.
    showProgressBar(getString(R.string.elevation_background_startmessage));
    // post as task to background...
    new ElevationBackground(this, this).execute(gpx_Wrapper);
  }

  @Override
  public void onElevationCompleted(Gpx_Wrapper result) {
    // Any missing part ends the chain here and dismisses the progress bar.
    if (result == null ||
        result.trackParameter == null ||
        result.latLngEles == null) {
      // ends with error
      dismissProgressBar();
      showToast(R.string.elevation_background_error_1);
      return;
    }

    // Set default convert parameter
    result.trackParameter.setBaseLevel(1.0f);
    result.trackParameter.setMaxLevel(20.0f);
    result.trackParameter.setStepLevel(1.0f);

    // Generate the sport target from the track points
    new GenerateSportTarget_Maps_Background(this).execute(result);
  }

  ///
  /// sportTarget is complete, now write the gpx file
  ///
  @Override
  public void onGenerateSportTarget_Maps_Completed(Gpx_Wrapper result) {
    // A nonzero error code stops the chain before anything is written to the database.
    if (result.errorcode != 0) {
      // there was an error, we show message and break
      dismissProgressBar();
      showToast(R.string.generatesporttarget_maps_background_error_1);
      return;
    }

    // Switches the progress text to the writing phase.
    showProgressBar(getString(R.string.maps_editor_activity_write_gpxfile));

    // Write trackdata to database and check it for ok
    Database_Allgemein_Track databaseAllgemeinTrack = new Database_Allgemein_Track(this);

    // The track row is inserted first so its uid can be attached before the points are written;
    // the code treats -1 as a failed insert.
    long uid = databaseAllgemeinTrack.insertData_Track(result.trackParameter);
    if (uid == -1) {
      // there was an error, we show message and break
      dismissProgressBar();
      showToast(R.string.maps_editor_activity_write_gpxfile_error_db);
      return;
    }
    result.trackParameter.setUid(uid);

    // call write parsed entries to gpx file
    new WriteGPXtoDB_Background(this, this).execute(result);
  }

  ///
  /// Write Gpx File to DB returns
  ///
  @Override
  public void onWriteGPXCompleted(Gpx_Wrapper result) {
    Database_Allgemein_Track     databaseAllgemeinTrack = new Database_Allgemein_Track(this);

    // close progress dialog
    dismissProgressBar();

    // Any status other than "OK" counts as a failure, and the row inserted in
    // onGenerateSportTarget_Maps_Completed is deleted so it does not stay behind.
    if (! result.status.equals("OK")) {
      // token is always "OK" from good result
      showToast(getString(R.string.maps_editor_activity_write_gpxfile_error_not_ok) + result.status);

      // remove track entry after error
      databaseAllgemeinTrack.delete_Track(result.trackParameter.getUid());

    } else {
      // send info to analytic
      firebase_send_mapsEditor_Finish(result.latLngEles.size());

      // we can start as always...
      startWithMaps(result.trackParameter.getUid());
    }
  }

  /*
   * Start with maps logic
   */
  private void startWithMaps(long track_uid) {
    // Finishes the activity except when a device is connected and the track cannot be read back;
    // in that case the editor stays open.
    MyLog.info("");

    // mConnectionStateDevice is the value last stored by onEvent.
    if (mConnectionStateDevice != StateDevice.CONNECTED) {
      // we are offline, so we simple end our activity
      MyLog.info("Offline");
      finish();

    } else {

      Database_Allgemein_Track databaseAllgemeinTrack = new Database_Allgemein_Track(this);
      TrackParameter trackParameter = databaseAllgemeinTrack.getUIDData_Track(track_uid);
      if (trackParameter == null) {
        // track not found
        return;
      }

      finish();
    }
  }

  /*
   * Get title and notice from user, and write to db...
   */
  @SuppressLint("InflateParams")
  private void askForName() {
    // Checks the same two-point rule as getElevation before the dialog is shown, so the user is
    // not asked for a name that would be discarded.
    if (polyline == null) {
      return;
    }
    if (polyline.getPoints() == null) {
      return;
    }
    if (polyline.getPoints().size() < 2) {
      return;
    }

    LayoutInflater inflater = LayoutInflater.from(this);
    // No parent is passed because the view goes straight to the dialog builder, hence the lint
    // suppression.
    View view = inflater.inflate(R.layout.dialog_message_tourinfo, null);
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

    builder.setView(view);
    final AlertDialog dialog = builder.create();
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.universaltext_ok), (dialogInterface, which) -> {
      // get last values
      String t_trackName;
      String t_notice;
      try {
        // The fields are read when OK is pressed; a missing view or any error gives an empty
        // string.
        EditText et = dialog.findViewById(R.id.etTitle);
        if (et != null) {
          t_trackName = et.getText().toString();
        } else {
          t_trackName = "";
        }
      } catch (Exception ex) {
        t_trackName = "";
      }

      try {
        EditText et = dialog.findViewById(R.id.etSnippet);
        if (et != null) {
          t_notice = et.getText().toString();
        } else {
          t_notice = "";
        }
      } catch (Exception ex) {
        t_notice = "";
      }


      // An empty name is replaced by a standard text filled with the current time in the pattern
      // yyyy-MM-dd HH:mm; a blank-looking name such as spaces is kept as typed.
      final String finalTrackName = t_trackName.equals("") ?
          String.format(getString(R.string.maps_editor_activity_askforname_standardtext), DateTime.now().toString("yyyy-MM-dd HH:mm"))
          : t_trackName;
      // write...
      getElevation(finalTrackName, t_notice);

    });
    // Cancel only closes the dialog; the markers and the route stay.
    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.universaltext_abbruch), (dialogInterface, which) -> dialogInterface.cancel());

    // show on display
    dialog.show();
  }

  @Override
  public void onClick(View v) {
    // Only the OK button is handled; it starts the save flow.
    switch (v.getId()) {
      case R.id.btn_Ok: {
        askForName();
        break;
      }
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    MyLog.info("Selection: " + position);
    // A mode change takes effect at once; in routing mode it sends a new directions request.
    navigationTyp = position;
    getNavigationData();
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  /**
   * Requests the location permissions if neither fine nor coarse location is granted.
   */
  private void enableMyLocation() {
    // If either permission is already held, it goes straight to grantPermission. Otherwise both
    // are requested, and grantPermission runs only when all of them are granted, so granting only
    // coarse location leaves the layer off.
    if (PermissionX.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
        PermissionX.isGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
      grantPermission();

    } else {

      // Only start permission request of no permission is granted
      PermissionX.init(this).
          permissions(Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION).
          onExplainRequestReason((scope, deniedList) -> {
            // Shown for the denied permissions, with the option to request them again or cancel.
            String message = getString(R.string.permisson_rationale_location);
            scope.showRequestReasonDialog(deniedList,
                message,
                getString(R.string.universaltext_ok),
                getString(R.string.universaltext_abbruch));
          }).
          request((allGranted, grantedList, deniedList) -> {
            if (allGranted) {
              grantPermission();
            }
          });
    }
  }


  /**
   * Enables the My Location layer if the fine or coarse location permission has been granted.
   */
  @SuppressLint("MissingPermission")
  private void grantPermission() {
    MyLog.info("");
    // loadMap sets map before it calls enableMyLocation, so this guard only matters if the method
    // is reached another way.
    if (map == null) {
      // fall through if google maps not ready
      MyLog.warn("map == null");
      return;
    }
    // Continues when at least one of the two location permissions is held.
    if ( (ActivityCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        && (ActivityCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
      return;
    }
    // Turns on the location layer and its button, then centres the camera once on the last known
    // location.
    map.setMyLocationEnabled(true);

    getDeviceLocation();
  }

  /*
   * keep the default behaviour of the location button
   */
  @Override
  public boolean onMyLocationButtonClick() {
    // not used here
    return false;
  }

  @Override
  public void onMyLocationClick(@NonNull Location location) {
    // not used here
  }

  // ----------------------- Firebase ---------------------------------------
  private void firebase_send_mapsEditor_Finish(int maps_trackpoint_count) {
    // Errors from analytics are caught and only logged, so startWithMaps still runs afterwards.
    try {
      Bundle params = new Bundle();
      params.putInt("maps_trackpoint_count", maps_trackpoint_count);
      mFirebaseAnalytics.logEvent("maps_editor", params);
    } catch (Exception ex) {
      MyLog.error(ex.getMessage());
    }

    MyLog.info("Send");
  }

  /**
   * Called with a row's view holder to start a manual drag through the ItemTouchHelper built in
   * onCreate; the drop then reaches onItemRangeMoved.
   */
  @Override
  public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
    // start dragging the given item
    mItemTouchHelper.startDrag(viewHolder);
  }
}
