/*
 * Identifies a home trainer over Bluetooth LE and saves it as a new trainer entry. onCreate stops
 * the home-trainer service and starts BTLETestService. Each onResume then runs startRoutine, a
 * chain of checks: Bluetooth enabled, runtime permissions, GPS provider, location permissions.
 * Each check can stop the chain and resume it later. The start button opens DeviceListActivity.
 * The BluetoothInfo returned under request code 101 is posted as a BTLE_CONNECT EventBus event,
 * and the service's replies come back through onEvent on the main thread. Those replies fill the
 * status, log and found fields that updateUI renders. Accept asks for a name and inserts a
 * database row built from selectedHometrainer and bluetoothInfo.
 */
package com.nordabex.myhomefit.Activity.HomeTrainerAnalyze;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.DeviceList.DeviceListActivity;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Database.Database_Allgemein;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.BTLETestService;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeTrainerAnalyzeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts this screen for a result under request code 1013, so the caller's onActivityResult is
     * where it learns that the screen has closed.
     */
    public static void activityStart(Activity activity) {
        Intent intent_devicelist = new Intent(activity, HomeTrainerAnalyzeActivity.class);
        activity.startActivityForResult(intent_devicelist, 1013);
    }

    // Android permission need to grant
    private static final int REQUESTCODE_ASK_MULTIPLE_PERMISSIONS = 124;

    // Keys
    private static final String KEY_BLUETOOTHINFO = "KEY_BLUETOOTHINFO";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; logText and foundList
     * have no key, so after recreation the log view starts empty and the list of found names is
     * lost.
     */
    private static final String KEY_FOUND_PROTOKOLL = "KEY_FOUND_PROTOKOLL";
    private static final String KEY_FOUND_TYPE = "KEY_FOUND_TYPE";
    private static final String KEY_STATUSTEXT = "KEY_STATUSTEXT";

    private static final String KEY_SELECTEDHOMETRAINER = "KEY_SELECTEDHOMETRAINER";

    /**
     * View references are looked up once in onCreate, and every later change goes through
     * updateUI.
     */
    private ProgressBar hometraineranalyze_progress;
    private AppCompatTextView hometraineranalyze_status, hometraineranalyze_log, hometraineranalyze_found_protokoll, hometraineranalyze_found_type;
    private AppCompatButton hometraineranalyze_start, hometraineranalyze_uebernehmen, hometraineranalyze_abbruch;

    // Bluetooth
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Display names of detected trainer types, filled by setupFound and cleared only by the start
     * button. The chooser dialog indexes this list in step with the type list it was built from.
     */
    private ArrayList<String> foundList = new ArrayList<>();

    // Data
    private String found_protokoll, found_type, statusText, logText;

    /**
     * Undefined means nothing is chosen yet. While it holds, the accept button is disabled and the
     * found-type view is hidden.
     */
    private HomeTrainerTyp selectedHometrainer = HomeTrainerTyp.Undefined;
    /**
     * Device picked in the device list; insertInDB reads its name, address, bond state and type,
     * so it must be set before accept is pressed.
     */
    private BluetoothInfo bluetoothInfo;
    /**
     * permissionOK becomes true once every requested permission is granted. permissionGPS holds
     * the last GPS check. aktiv is true from a successful device-list result until an error or
     * found-device event. resumed mirrors onResume/onPause. bluetoothAbgelehnt records a refused
     * enable request.
     */
    private boolean permissionOK, permissionGPS, aktiv, fertig, found, resumed, bluetoothAbgelehnt;
    private ArrayAdapter<String> dataAdapter;
    private LocationManager locationManager;


    /**
     * Static, so the service can be stopped from any Context; onDestroy calls it with this
     * activity.
     */
    public static void stopService_BTLETestService(Context context){
        MyLog.info("");

        Intent startServiceIntent = new Intent(context, BTLETestService.class);
        context.stopService(startServiceIntent);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_hometraineranalyze;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.hometraineranalyze_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is expected to inflate getLayoutId before the findViewById calls below.
        super.onCreate(savedInstanceState);

        // Bildschirm an lassen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only the found texts, status, selection and device survive recreation; aktiv and
        // permissionOK start false again, so the permission chain reruns.
        if (savedInstanceState != null) {
            MyLog.info("savedInstanceState != null");

            found_protokoll = savedInstanceState.getString(KEY_FOUND_PROTOKOLL);
            found_type = savedInstanceState.getString(KEY_FOUND_TYPE);
            statusText = savedInstanceState.getString(KEY_STATUSTEXT);
            selectedHometrainer = (HomeTrainerTyp) savedInstanceState.getSerializable(KEY_SELECTEDHOMETRAINER);
            bluetoothInfo = (BluetoothInfo) savedInstanceState.getSerializable(KEY_BLUETOOTHINFO);

        }

        hometraineranalyze_start = (AppCompatButton) findViewById(R.id.hometraineranalyze_start);
        hometraineranalyze_start.setOnClickListener(this);

        hometraineranalyze_progress = (ProgressBar) findViewById(R.id.hometraineranalyze_progress);
        hometraineranalyze_progress.setVisibility(View.INVISIBLE);

        hometraineranalyze_status = (AppCompatTextView) findViewById(R.id.hometraineranalyze_status);
        hometraineranalyze_log = (AppCompatTextView) findViewById(R.id.hometraineranalyze_log);

        hometraineranalyze_found_protokoll = (AppCompatTextView) findViewById(R.id.hometraineranalyze_found_protokoll);
        hometraineranalyze_found_type = (AppCompatTextView) findViewById(R.id.hometraineranalyze_found_type);

        hometraineranalyze_uebernehmen = (AppCompatButton) findViewById(R.id.hometraineranalyze_uebernehmen);
        hometraineranalyze_uebernehmen.setOnClickListener(this);
        hometraineranalyze_abbruch = (AppCompatButton) findViewById(R.id.hometraineranalyze_abbruch);
        hometraineranalyze_abbruch.setOnClickListener(this);

        // The adapter is obtained once here; startRoutine treats a null adapter the same as a
        // disabled one.
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        // BluetoothAdapter vom Manager holen
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Adapter auf NULL prüfen
        if (mBluetoothAdapter == null) {
            // finish() only schedules the close, so the rest of onCreate still runs and the
            // service below is still started; onDestroy then stops it.
            showToast(R.string.ble_not_supported);
            MyLog.error("BLE wird nicht unterstützt mBluetoothAdapter==null");
            HomeTrainerAnalyzeActivity.this.finish();
        }

        // Service mit Basisfunktion starten
        MainActivity.stopService_HomeTrainer(HomeTrainerAnalyzeActivity.this);
        // The test service gets COMMAND 0. On API 26 and later startForegroundService is used,
        // which requires the service to call startForeground shortly after it starts.
        Intent startServiceIntent = new Intent(HomeTrainerAnalyzeActivity.this, BTLETestService.class);
        startServiceIntent.putExtra("COMMAND", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startServiceIntent);
        } else {
            startService(startServiceIntent);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Registration happens on every resume and is undone in onPause, keeping exactly one
        // registration while visible; EventBus throws if a subscriber registers twice.
        MyLog.info("");

        // EventBus
        EventBus.getDefault().register(this);

        // Set before startRoutine so that a permission result arriving while visible knows it may
        // rerun the chain.
        resumed = true;

        startRoutine();
    }

    /**
     * Each guard either finishes with updateUI or returns after starting a dialog or request. The
     * chain is re-entered from onResume, from askForPermission once everything is granted, and
     * from onRequestPermissionsResult.
     */
    private void startRoutine() {
        // Bluetooth eingeschalten
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // Once the user refused, the enable request is not repeated on every resume; the
            // screen is only refreshed. A later OK result in onActivityResult clears the flag.
            if (bluetoothAbgelehnt) {
                updateUI();
                return;
            }
            // Bluetooth einschalten lassen
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // onActivityResult records a refusal so it is not requested again. The chain continues
            // because onResume runs again when the system dialog closes.
            startActivityForResult(enableBluetoothIntent, 11100);
            return;
        }

        // Bluetooth laeuft soweit alles ok
        // Berechtigung zum Scannen nach Bluetooth Geräten
        if (!permissionOK) {
            // Storage permissions are not requested here. askForPermission either shows its dialog
            // or sets permissionOK and calls startRoutine again, which then passes this check.
            askForPermission(false);
            return;
        }



        // GPS eingeschaltet??
        checkGpsStatus();
        // Only the GPS provider counts. Both buttons just refresh the UI; returning from the
        // location settings triggers onResume, which checks again and shows this dialog again
        // while GPS stays off.
        if (!permissionGPS) {
// Dialog zum einschalten des GPS anzeigen
            new AlertDialog.Builder(HomeTrainerAnalyzeActivity.this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(getString(R.string.devicelist_activity_no_gps)) // GPS is not turned on...
                    .setPositiveButton(getString(R.string.devicelist_activity_no_gps_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            // Opens the system location settings; this activity pauses and is
                            // resumed on return.
                            HomeTrainerAnalyzeActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            updateUI();
                        }
                    }).setNegativeButton(getString(R.string.universaltext_abbruch), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    updateUI();
                }
            })
                    .create()
                    .show();

            return;
        }

        // lese Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android Version >= Android 6
// Standort-Berechtigungen abfragen
            int permissionCheck_ACCESS_FINE_LOCATION = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionCheck_ACCESS_COARSE_LOCATION = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Both fine and coarse location must be granted. Here the user is only informed with a
            // dialog and no new request is made, so the chain stops until the next resume.
            if ((permissionCheck_ACCESS_FINE_LOCATION != PackageManager.PERMISSION_GRANTED) || (permissionCheck_ACCESS_COARSE_LOCATION != PackageManager.PERMISSION_GRANTED)) {
// Gewünschte Berechtigung nicht erteilt
                new AlertDialog.Builder(HomeTrainerAnalyzeActivity.this).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name).setMessage(getString(R.string.devicelist_activity_no_permission))
                        .setNeutralButton(getString(R.string.universaltext_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                updateUI();
                            }
                        })
                        .show();
                return;
            }
        }
        // Reached only when every check passed; the start button becomes usable unless an analysis
        // is running.
        updateUI();

    }


    private void updateUI() {
        // While an analysis runs, start is disabled and the progress bar is shown, which prevents
        // a second device-list launch.
        if (aktiv) {
            hometraineranalyze_start.setEnabled(false);
            hometraineranalyze_progress.setVisibility(View.VISIBLE);
        } else {
            hometraineranalyze_start.setEnabled(true);
            hometraineranalyze_progress.setVisibility(View.INVISIBLE);
        }

        if (selectedHometrainer != HomeTrainerTyp.Undefined) {
            hometraineranalyze_uebernehmen.setEnabled(true);
        } else {
            hometraineranalyze_uebernehmen.setEnabled(false);
        }

        // setText(null) shows an empty view, so a null status or log simply appears blank.
        hometraineranalyze_status.setText(statusText);
        hometraineranalyze_log.setText(logText);

        // Only an empty string hides the protocol view. A null, as on first start, keeps it
        // visible with no text; "" is set by the start button and after an empty type list.
        if (found_protokoll != null && found_protokoll.equals("")) {
            hometraineranalyze_found_protokoll.setVisibility(View.GONE);
        } else {
            hometraineranalyze_found_protokoll.setText(found_protokoll);
            hometraineranalyze_found_protokoll.setVisibility(View.VISIBLE);
        }

        // The type view follows the selection, not the text, so it stays hidden while a chooser
        // dialog is open even though found_protokoll is already shown.
        if (selectedHometrainer != HomeTrainerTyp.Undefined) {
            hometraineranalyze_found_type.setText(found_type);
            hometraineranalyze_found_type.setVisibility(View.VISIBLE);
        } else {
            hometraineranalyze_found_type.setVisibility(View.GONE);
        }


    }

    @Override
    public void onBackPressed() {
        // Finishes directly without a result; onDestroy stops the test service.
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MyLog.info("");

        // Only tells the user a running analysis is being left; aktiv is not changed and the
        // service keeps running.
        if (aktiv)
            showToast(R.string.universaltext_abbruch);

        // Pairs with the register call in onResume, so events that arrive while paused are not
        // delivered to this screen.
        EventBus.getDefault().unregister(this);
        resumed = false;

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        MyLog.info("");
        // Runs before the activity may be destroyed; onCreate restores these values in the same
        // order.
        savedInstanceState.putString(KEY_FOUND_PROTOKOLL, found_protokoll);
        savedInstanceState.putString(KEY_FOUND_TYPE, found_type);
        savedInstanceState.putString(KEY_STATUSTEXT, statusText);
        savedInstanceState.putSerializable(KEY_SELECTEDHOMETRAINER, selectedHometrainer);
        savedInstanceState.putSerializable(KEY_BLUETOOTHINFO, bluetoothInfo);
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        // Also runs on recreation such as rotation, so the service is stopped here and started
        // again by the new instance's onCreate.
        super.onDestroy();

        // Stop den BTLETest Service
        HomeTrainerAnalyzeActivity.stopService_BTLETestService(HomeTrainerAnalyzeActivity.this);
    }

    /**
     * Delivered on the main thread, so the handlers may touch views and fields directly; each
     * event ends in updateUI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {

        switch (event.index) {

            case SERVICE_BTLE_STARTED:
                MyLog.info("event: " + event.index.toString());
                MyLog.info("BTLE Service gestartet");
                break;

            case RESULT_BTLE_CONNECT_STARTED:
                MyLog.info("event: " + event.index.toString());

                break;

            case RESULT_BTLE_DISCONNECTED:
                MyLog.info("event: " + event.index.toString());

                break;

            case RESULT_SPORTACTIVITY_EXIT:
                // finish() is followed by updateUI at the end of the switch, which still works on
                // the views while the activity closes.
                HomeTrainerAnalyzeActivity.this.finish();
                break;

            case RESULT_BTLE_ERROR:
                MyLog.info("event: " + event.index.toString());
                // An error ends the analysis: start is enabled again and the log shows the error
                // text.
                logText = event.connector_error.toString();
                aktiv = false;
                break;

            case MSG_TO_STATUS:
                statusText = event.message;
                break;

            case MSG_TO_PROTOKOLL:
                logText = event.message;
                break;

            // The service reports its result; the running state ends before setupFound picks a
            // type.
            case MSG_TO_FOUNDED_DEVICE:
                MyLog.info("event: " + event.index.toString());
                aktiv = false;

                setupFound(event.homeTrainerTypes);


                break;


        }
        updateUI();
    }

    /**
     * protokolText ends up as the protocol of the last type in the list, and stays "Nicht erkannt"
     * if the list is empty. Example: with [A, B], A's name and then B's are added to foundList,
     * and B's protocol is shown.
     */
    private void setupFound(ArrayList<HomeTrainerTyp> homeTrainerTyps) {
        String protokolText = "Nicht erkannt";

        // A null list means nothing matched. The selection stays as it was and onEvent's updateUI
        // shows the text.
        if (homeTrainerTyps == null) {
            found_protokoll = "Kein passendes Gerät";
            found_type = "";
            return;
        }

        for (HomeTrainerTyp ht : homeTrainerTyps) {
            protokolText = getString(ht.protokollRes());
            foundList.add(getString(ht.textRes()));
        }
        found_protokoll = protokolText;

        // With exactly one candidate it is selected directly; with any other count the user picks
        // from a dialog. An empty, non-null list reaches the dialog with no items.
        if (foundList.size() == 1) {
            selectedHometrainer = homeTrainerTyps.get(0);
            found_type = foundList.get(0);

        } else {

            // User muss auswählen
            AlertDialog.Builder alert = new AlertDialog.Builder(HomeTrainerAnalyzeActivity.this);
            alert.setTitle("Bitte Gerät auswählen");

            final CharSequence[] anzeigeListe = new CharSequence[foundList.size()];
            for (int i = 0; i < foundList.size(); i++)
                anzeigeListe[i] = foundList.get(i);

            // The tapped index selects the same position in homeTrainerTyps and foundList.
            // Example: tapping index 1 of [A, B] selects B and shows B's name.
            alert.setItems(anzeigeListe, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    selectedHometrainer = homeTrainerTyps.get(which);
                    found_type = foundList.get(which);
                    updateUI();
                }
            });
            alert.show();
        }

        // Runs before any dialog choice, so the protocol is visible and accept stays disabled
        // until an item is tapped.
        updateUI();


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hometraineranalyze_abbruch:
                finish();
                break;

            case R.id.hometraineranalyze_start:
                // Clears the previous result so a new run starts empty; aktiv is set later when
                // the device list returns OK.
                found_type = "";
                found_protokoll = "";
                found = false;
                foundList.clear();
                selectedHometrainer = HomeTrainerTyp.Undefined;
                DeviceListActivity.activityStart(HomeTrainerAnalyzeActivity.this, 3, HomeTrainerTyp.Undefined);
                break;

            case R.id.hometraineranalyze_uebernehmen:
                // These four types end in an apology dialog and nothing is stored; every other
                // selection goes on to the naming dialog.
                if (selectedHometrainer == HomeTrainerTyp.Laufband_iConsole_2 ||
                        selectedHometrainer == HomeTrainerTyp.Bike_SmartTreadmill ||
                        selectedHometrainer == HomeTrainerTyp.Crosstrainer_SmartTreadmill ||
                        selectedHometrainer == HomeTrainerTyp.Laufband_FitnessDaten) {
                    saySorry();
                } else
                    getHomtrainerName();
                break;

        }
    }

    private void saySorry() {
        // Informational only; OK just logs and the screen stays open.
        new AlertDialog.Builder(HomeTrainerAnalyzeActivity.this).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name).setMessage(getString(R.string.hometraineranalyze_sorry))
                .setNeutralButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        MyLog.info("Okay");
                    }
                })
                .show();

    }

    private void getHomtrainerName() {

        // Eingabe-Dialog für den Namen des Hometrainers
        LayoutInflater li = LayoutInflater.from(HomeTrainerAnalyzeActivity.this);
        // A null parent is passed because AlertDialog supplies the container through setView.
        View promptsView = li.inflate(R.layout.dialog_edittext, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeTrainerAnalyzeActivity.this);
        alertDialogBuilder.setView(promptsView);

        // Hinweistext im Eingabefeld setzen
        final AppCompatEditText userInput = (AppCompatEditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        userInput.setHint(getString(R.string.homtraineranalyzer_dialog_edittext_hint));

        // The dialog can only be closed with its buttons. An empty name shows a toast, but the
        // standard button still closes the dialog, so the user must press accept again.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(R.string.universaltext_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String name = String.valueOf(userInput.getText());
                                if (name.isEmpty()) {
                                    showToast(getString(R.string.hometraineranalyzer_edittext_toast));
                                } else {
                                    // A non-empty name stores the trainer; insertInDB then
                                    // finishes the activity.
                                    insertInDB(name);
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    private void insertInDB(String name) {

        // Nothing happens, and the activity stays open, when the selection has id 0. bluetoothInfo
        // must not be null here, since its fields are read below.
        if (selectedHometrainer != null && selectedHometrainer.id() != 0) {
            Database_Allgemein db = new Database_Allgemein(HomeTrainerAnalyzeActivity.this);

            // The new id is one above the last stored one but never below 1000. Example: last 5
            // gives 6, raised to 1000; last 1003 gives 1004.
            int last_id = db.getLast_ID_Hometrainer();
            int new_id = (last_id + 1);

            if (new_id < 1000)
                new_id = 1000;

            // Rowing machines get sort order 500 and all other types 1000.
            int sortOrder = 1000;

            if (selectedHometrainer == HomeTrainerTyp.RowingMachine_eHealth || selectedHometrainer == HomeTrainerTyp.RowingMachine_FitnessDaten)
                sortOrder = 500;

            db.insertDataHomeTrainer(name, new_id, selectedHometrainer.id(), bluetoothInfo.getDeviceName(), bluetoothInfo.getDeviceAddress(), bluetoothInfo.getDeviceBondState(), bluetoothInfo.getDeviceType(), false, 0, 1, 0, 1, false, 0, 0, sortOrder, false);
            // The database is closed before finish, so nothing here uses it afterwards.
            db.closeDatabase();

            finish();

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes handled below can arrive before onResume, so this activity is not yet
        // registered on the bus when the connect event is posted.
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.info("onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Any result other than OK from the Bluetooth enable request counts as a refusal,
        // including the user backing out of the system dialog.
        if (requestCode == 11100)
            bluetoothAbgelehnt = (resultCode != RESULT_OK);

        // REQUESTCODE_DEVICELISTACTIVITY
        if (requestCode == 101) {
            MyLog.info("REQUESTCODE_DEVICELISTACTIVITY");

            // aktiv is set on every OK result, even if the extra is missing. In that case the
            // progress bar stays on until an error or found-device event arrives.
            if (resultCode == RESULT_OK) {

                aktiv = true;

                // BluetoothInfo empfangen und BTLE Verbindung starten
                if (data != null && data.hasExtra("intent_bluetoothinfo_info")) {
                    MyLog.info("INTENT_BLUETOOTHINFO_INFO");

                    bluetoothInfo = (BluetoothInfo) data.getSerializableExtra("intent_bluetoothinfo_info");

                    // The chosen device is posted on the default bus as a BTLE_CONNECT event with
                    // argument 1.
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.BTLE_CONNECT, 1, bluetoothInfo));

                }
            }
        }
    }

    // Methode zum Feststellen ob GPS aktiv ist
    private void checkGpsStatus() {
        MyLog.info("");
        // Reads the current GPS provider state on every call, so a change made in settings is seen
        // on the next resume.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        permissionGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    private void getPermission(List<String> permissionsList) {
// Holen der Permission - neu seit Android 6
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The outcome arrives in onRequestPermissionsResult under
            // REQUESTCODE_ASK_MULTIPLE_PERMISSIONS.
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUESTCODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }

    private void askForPermission(boolean zusatzrechte) {
        // Collects every permission that is not yet granted; storage is added only when
        // zusatzrechte is true. Install-time permissions such as INTERNET normally report as
        // granted, so the list usually holds only runtime ones like location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {      // Android Version >= Android 6
            List<String> permissionsNeeded = new ArrayList<String>();
            final List<String> permissionsList = new ArrayList<String>();
            if (!addPermission(permissionsList, android.Manifest.permission.INTERNET))
                permissionsNeeded.add("INTERNET");
            if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_NETWORK_STATE))
                permissionsNeeded.add("INTERNET");
            if (!addPermission(permissionsList, android.Manifest.permission.BLUETOOTH))
                permissionsNeeded.add("BLUETOOTH");
            if (!addPermission(permissionsList, android.Manifest.permission.BLUETOOTH_ADMIN))
                permissionsNeeded.add("BLUETOOTH");
            if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
                permissionsNeeded.add("GPS");
            if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
                permissionsNeeded.add("GPS");
            if (zusatzrechte) {
                if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
                    permissionsNeeded.add("Read Storage");
                if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    permissionsNeeded.add("Write Storage");
            }

            // If any permission is missing, a non-cancelable dialog either requests them or closes
            // the screen. If none is missing, permissionOK is set and the chain continues at once.
            if (permissionsList.size() > 0) {
                try {
                    new AlertDialog.Builder(HomeTrainerAnalyzeActivity.this).setIcon(R.mipmap.ic_launcher).setCancelable(false).setTitle(R.string.permisson_dialog_title).setMessage(R.string.permisson_dialog_message)
                            .setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    MyLog.info("Hole Permission");
                                    // Fordere die Permission an
                                    getPermission(permissionsList);
                                }
                            })

                            .setNegativeButton(R.string.universaltext_beenden, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    MyLog.info("Beenden da keine Permission");
                                    // Declining closes the screen; onDestroy then stops the test
                                    // service.
                                    HomeTrainerAnalyzeActivity.this.finish();
                                }
                            })
                            .show();

                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }

            } else {
                // Privileg okay
                permissionOK = true;
                MyLog.info("Alle Premissions vorhanden");

                // Aufruf Rest

                startRoutine();
            }
        } else {        // Android Version < Android 6
            MyLog.info("Premission Not Required Less than MarshMallow Version");
            // Before API 23 permissions are granted at install, so the check is skipped and the
            // chain continues.
            permissionOK = true;
            // Aufruf Rest

            startRoutine();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {      // Android Version >= Android 6
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
                // Check for Rationale Option
                return shouldShowRequestPermissionRationale(permission);
            }
            return false;
        } else {        // Android Version < Android 6
            return true;
        }
    }


    /**
     * Whatever the request code or outcome, startRoutine runs again, here when resumed, else from onResume. If
     * permissionOK stays false, that goes straight back to askForPermission and its dialog.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUESTCODE_ASK_MULTIPLE_PERMISSIONS: {
                // Every expected permission starts at 0, which equals PERMISSION_GRANTED, so
                // permissions left out of the request count as granted. Only the returned results
                // can fail the check. Example: FINE returned as -1 makes the whole check fail.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(android.Manifest.permission.INTERNET, 0);
                perms.put(android.Manifest.permission.ACCESS_NETWORK_STATE, 0);
                perms.put(android.Manifest.permission.BLUETOOTH, 0);
                perms.put(android.Manifest.permission.BLUETOOTH_ADMIN, 0);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, 0);

                // Storage is checked only in debug builds; askForPermission(false) never requests
                // it, so its default 0 passes.
                if (MyHomeFIT.DEBUG_APPLICATION) {
                    perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
                    perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                }
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check all requested permissions
                if (grantResults.length > 0
                        && perms.get(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && (!MyHomeFIT.DEBUG_APPLICATION || (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))

                ) {
                    // All Permissions Granted
                    MyLog.info("Premission OK");
                    permissionOK = true;
                } else {
                    // Permission Denied
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {      // Android Version >= Android 6
                        MyLog.info("Premission Denied");
                        // permissionOK stays false, so the rerun below reaches askForPermission
                        // again.
                        permissionOK = false;
                    } else {        // Android Version < Android 6
                        MyLog.info("Premission Not Required Less than MarshMallow Version");
                        permissionOK = true;
                    }
                }
            }
            break;
            default:
                // Other request codes go to the base class and still trigger the rerun below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Aufruf Rest
        if (resumed)
            startRoutine();
    }


}
