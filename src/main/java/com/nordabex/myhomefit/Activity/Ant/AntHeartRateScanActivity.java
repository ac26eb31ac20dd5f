/*
 * Lets the user pick an ANT+ heart rate sensor from an asynchronous scan and returns the choice to
 * the activity that launched it. Each onResume closes any running scan controller, rebuilds both
 * lists and starts a new scan. Results arrive through IAsyncScanResultReceiver and are sorted into
 * an already-connected list or a scanned list, each kept twice: as raw scan infos and as display
 * items. Tapping a row reads the scan info at the same position, packs it into an ANTplusDevice
 * and finishes with RESULT_OK. A stopped search is routed into the access-result switch, which
 * reports the reason and in most cases closes with RESULT_CANCELED.
 */
package com.nordabex.myhomefit.Activity.Ant;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Tools.RecyclerTouchListener;
import com.nordabex.myhomefit.Fields.ANTplusDevice;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.SensorANT.HR_ANTplusService;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class AntHeartRateScanActivity extends BaseActivity {

    private RecyclerView mRecyclerViewAlreadyConnectedDevice;
    private RecyclerView mRecyclerViewScannedDevice;
    AppCompatTextView mTextView_Status;
    /**
     * Current scan; set by requestAccessToPcc and set back to null by handleReset, so null means
     * no scan is running.
     */
    AsyncScanController<AntPlusHeartRatePcc> hrScanCtrl;
    private AntDeviceListAdapter adapterAlreadyConnectedDevice;
    private AntDeviceListAdapter adapterScannedDevice;

    /**
     * Raw scan results in arrival order. A tapped row's position indexes into these lists, so each
     * must stay aligned one to one with its display list below.
     */
    ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> mAlreadyConnectedDeviceInfos;
    ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> mScannedDeviceInfos;
    /**
     * Display rows handed to the adapters, filled on the UI thread in the same order as the
     * matching info list.
     */
    ArrayList<AntDeviceListItem> antDeviceListAlreadyConnectedDevice;
    ArrayList<AntDeviceListItem> antDeviceListScannedDevice;

    /**
     * Reached from the scan's onSearchStopped path. Every outcome sets the status text, and most
     * failures show a toast and then close the activity with RESULT_CANCELED through
     * exitActivity(null).
     */
    private AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> base_IPluginAccessResultReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
                //Handle the result, showing the state on success or reporting failure to user.
                @Override
                public void onResultReceived(AntPlusHeartRatePcc result,
                                             RequestAccessResult resultCode, DeviceState initialDeviceState) {
                    // Placeholder text that each case below then replaces.
                    mTextView_Status.setText(R.string.antheartratescan_activity_status_connecting);
                    switch (resultCode) {
                        case SUCCESS:
                            mTextView_Status.setText(result.getDeviceName() + ": " + initialDeviceState);
                            break;
                        case CHANNEL_NOT_AVAILABLE:
                            Toast.makeText(AntHeartRateScanActivity.this, R.string.antheartratescan_activity_toast_not_available,
                                    Toast.LENGTH_SHORT).show();
                            mTextView_Status.setText(R.string.antheartratescan_activity_status_error_reset);
                            exitActivity(null);
                            break;
                        case ADAPTER_NOT_DETECTED:
                            Toast.makeText(AntHeartRateScanActivity.this, R.string.antheartratescan_activity_toast_ant_not_available,
                                    Toast.LENGTH_SHORT).show();
                            mTextView_Status.setText(R.string.antheartratescan_activity_status_error_reset);
                            exitActivity(null);
                            break;
                        case BAD_PARAMS:
                            // Note: Since we compose all the params ourself, we should never see this result
                            Toast.makeText(AntHeartRateScanActivity.this, R.string.antheartratescan_activity_toast_bad_request,
                                    Toast.LENGTH_SHORT).show();
                            mTextView_Status.setText(R.string.antheartratescan_activity_status_error_reset);
                            exitActivity(null);
                            break;
                        case OTHER_FAILURE:
                            Toast.makeText(AntHeartRateScanActivity.this, R.string.antheartratescan_activity_toast_request_failed,
                                    Toast.LENGTH_SHORT).show();
                            mTextView_Status.setText(R.string.antheartratescan_activity_status_error_reset);
                            exitActivity(null);
                            break;
                        // The ANT+ plugin dependency is missing. The dialog either opens the store
                        // page of the missing package or, on cancel, closes the activity.
                        case DEPENDENCY_NOT_INSTALLED:
                            mTextView_Status.setText(R.string.antheartratescan_activity_status_error_reset);
                            MaterialAlertDialogBuilder adlgBldr = new MaterialAlertDialogBuilder(AntHeartRateScanActivity.this);
                            adlgBldr.setTitle(R.string.antheartratescan_activity_dialog_title);
                            adlgBldr.setMessage(getString(R.string.antheartratescan_activity_message_1) + AntPlusHeartRatePcc.getMissingDependencyName() + getString(R.string.antheartratescan_activity_message_2));
                            adlgBldr.setCancelable(true);
                            adlgBldr.setPositiveButton(R.string.antheartratescan_activity_positivbutton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int button) {
                                    Intent startStore = null;
                                    startStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AntPlusHeartRatePcc.getMissingDependencyPackageName()));
                                    // The store page is started in a new task.
                                    startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    AntHeartRateScanActivity.this.startActivity(startStore);
                                }
                            });
                            adlgBldr.setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int button) {
                                    dialog.dismiss();
                                    exitActivity(null);
                                }
                            });

                            adlgBldr.show();
                            break;
                        // A cancel by the user only updates the status; the activity stays open.
                        case USER_CANCELLED:
                            mTextView_Status
                                    .setText(R.string.antheartratescan_activity_status_cancelled);
                            break;
                        case UNRECOGNIZED:
                            Toast.makeText(AntHeartRateScanActivity.this,
                                    R.string.antheartratescan_activity_toast_failed,
                                    Toast.LENGTH_SHORT).show();
                            mTextView_Status.setText(R.string.antheartratescan_activity_status_error_reset);
                            exitActivity(null);
                            break;
                        // An unlisted code is shown in the toast, but the activity is not closed.
                        default:
                            Toast.makeText(AntHeartRateScanActivity.this, getString(R.string.antheartratescan_activity_toast_unrecognize) + resultCode,
                                    Toast.LENGTH_SHORT).show();
                            mTextView_Status.setText(R.string.antheartratescan_activity_status_error_reset);
                            break;

                    }
                }
            };


    /**
     * Entry point for callers. The heart rate ANT+ service is stopped before this screen opens,
     * and the result arrives in the caller's onActivityResult under
     * Constants.REQUESTCODE_ANTACTIVITY.
     */
    public static void activityStart(Activity activity) {
        Intent intent = new Intent(activity, AntHeartRateScanActivity.class);
        activity.stopService(new Intent(activity, HR_ANTplusService.class));
        activity.startActivityForResult(intent, Constants.REQUESTCODE_ANTACTIVITY);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first build of the lists happens here; onResume builds them again through
        // requestAccessToPcc.
        initScanDisplay();

    }


    /**
     * Init Display for scan
     */
    private void initScanDisplay() {
        // The view fields are null only on the first call. The touch listeners below are therefore
        // attached once, even though this method runs on every onResume; attaching them again
        // would stack listeners, so each tap would fire more than once.
        boolean firstInit = mRecyclerViewScannedDevice == null;
        mTextView_Status = findViewById(R.id.textView_Status);
        mTextView_Status.setText(""); // Reset string
        // New lists on every call discard the previous scan's results, so a resumed screen starts
        // empty.
        mAlreadyConnectedDeviceInfos = new ArrayList<>();
        mScannedDeviceInfos = new ArrayList<>();

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerViewScannedDevice = findViewById(R.id.list_ScannedDevice);
        mRecyclerViewScannedDevice.setLayoutManager(mLayoutManager);
        mRecyclerViewScannedDevice.setItemAnimator(new DefaultItemAnimator());

        // The new adapter is bound to the new list, so rows added to it later can be displayed.
        antDeviceListScannedDevice = new ArrayList<>();
        adapterScannedDevice = new AntDeviceListAdapter(antDeviceListScannedDevice);
        mRecyclerViewScannedDevice.setAdapter(adapterScannedDevice);

        if (firstInit) mRecyclerViewScannedDevice.addOnItemTouchListener(new RecyclerTouchListener(AntHeartRateScanActivity.this, mRecyclerViewScannedDevice, new RecyclerTouchListener.OnTouchActionListener() {
            @Override
            public void onLeftSwipe(View view, int position) {
            }

            @Override
            public void onRightSwipe(View view, int position) {
            }

            @Override
            public void onClick(View view, int position) {
                MyLog.info("Click pos:" + position);
                // The position indexes mScannedDeviceInfos, whose order matches the rows of
                // antDeviceListScannedDevice.
                setAntScannedDeviceFromList(position);
            }

            @Override
            public void onLongPress(View view, int position) {

            }
        }));

        // use a linear layout manager
        LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerViewAlreadyConnectedDevice = findViewById(R.id.list_AlreadyConnectedDevices);
        mRecyclerViewAlreadyConnectedDevice.setLayoutManager(mLayoutManager2);
        mRecyclerViewAlreadyConnectedDevice.setItemAnimator(new DefaultItemAnimator());

        antDeviceListAlreadyConnectedDevice = new ArrayList<>();
        adapterAlreadyConnectedDevice = new AntDeviceListAdapter(antDeviceListAlreadyConnectedDevice);
        mRecyclerViewAlreadyConnectedDevice.setAdapter(adapterAlreadyConnectedDevice);

        if (firstInit) mRecyclerViewAlreadyConnectedDevice.addOnItemTouchListener(new RecyclerTouchListener(AntHeartRateScanActivity.this, mRecyclerViewAlreadyConnectedDevice, new RecyclerTouchListener.OnTouchActionListener() {
            @Override
            public void onLeftSwipe(View view, int position) {
            }

            @Override
            public void onRightSwipe(View view, int position) {
            }

            @Override
            public void onClick(View view, int position) {
                MyLog.info("Click pos:" + position);
                setAntAlreadyConnectedFromList(position);
            }

            @Override
            public void onLongPress(View view, int position) {

            }
        }));
    }


    /**
     * Builds the returned device from the scan info rather than the display item, so the address
     * is the numeric ANT device number. A position past the end shows an error toast instead, e.g.
     * position 2 when the list holds two entries.
     */
    private void setAntAlreadyConnectedFromList(int position) {
        MyLog.info("");
        if (mAlreadyConnectedDeviceInfos != null) {
            if (mAlreadyConnectedDeviceInfos.size() > position) {

                ANTplusDevice elem = new ANTplusDevice();
                elem.setDeviceName(mAlreadyConnectedDeviceInfos.get(position).getDeviceDisplayName());
                elem.setDeviceAddress(mAlreadyConnectedDeviceInfos.get(position).getAntDeviceNumber());
                exitActivity(elem);

            } else {
                MyLog.error("Nothing in mAlreadyConnectedDeviceInfos");
                showToast(R.string.antheartratescan_activity_error_nothing_in_list);
            }
        } else {
            MyLog.error("mAlreadyConnectedDeviceInfos==null");
            showToast(R.string.antheartratescan_activity_error_null);
        }
    }

    /**
     * Works like setAntAlreadyConnectedFromList, but reads the scanned-device infos.
     */
    private void setAntScannedDeviceFromList(int position) {
        MyLog.info("");
        if (mScannedDeviceInfos != null) {
            if (mScannedDeviceInfos.size() > position) {

                ANTplusDevice elem = new ANTplusDevice();
                elem.setDeviceName(mScannedDeviceInfos.get(position).getDeviceDisplayName());
                elem.setDeviceAddress(mScannedDeviceInfos.get(position).getAntDeviceNumber());
                exitActivity(elem);

            } else {
                MyLog.error("Nothing in mAlreadyConnectedDeviceInfos");
                showToast(R.string.antheartratescan_activity_error_nothing_in_list);
            }
        } else {
            MyLog.error("mAlreadyConnectedDeviceInfos==null");
            showToast(R.string.antheartratescan_activity_error_null);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // A new scan starts every time the activity comes to the foreground.
        requestAccessToPcc();
    }

    private void updateListAlreadyConnectedDevice() {

        // Swapping in a new adapter over the same backing list redraws every row; passing true has
        // RecyclerView remove and recycle the old views.
        runOnUiThread(new Runnable() {
            public void run() {

                mRecyclerViewAlreadyConnectedDevice.swapAdapter(
                        new AntDeviceListAdapter(antDeviceListAlreadyConnectedDevice), true);
            }
        });

    }

    private void updateListScannedDevice() {

        runOnUiThread(new Runnable() {
            public void run() {

                mRecyclerViewScannedDevice.swapAdapter(
                        new AntDeviceListAdapter(antDeviceListScannedDevice), true);
            }
        });

    }

    /**
     * Any previous controller is closed and empty lists are built before the new scan starts, so
     * its results are not mixed into the old lists.
     */
    private void requestAccessToPcc() {
        handleReset();
        initScanDisplay();

        //Starts an asynchronous scan for available devices for this plugin.
        hrScanCtrl = AntPlusHeartRatePcc.requestAsyncScanController(this, 0,
                new AsyncScanController.IAsyncScanResultReceiver() {
                    //Receives the async results.
                    @Override
                    public void onSearchStopped(RequestAccessResult reason) {
                        // A stopped search has no plugin instance, so it is passed with a null
                        // result and DEAD state. The reason code then picks the toast and decides
                        // whether the activity closes.
                        base_IPluginAccessResultReceiver.onResultReceived(null, reason, DeviceState.DEAD);


                    }//onSearchStopped()

                    @Override
                    public void onSearchResult(final AsyncScanController.AsyncScanResultDeviceInfo deviceFound) {
                        // A device number already present among the scanned infos is dropped, so a
                        // sensor reported repeatedly is listed only once. Only mScannedDeviceInfos
                        // is searched here.
                        for (AsyncScanController.AsyncScanResultDeviceInfo elem : mScannedDeviceInfos) {
                            if (elem.getAntDeviceNumber() == deviceFound.getAntDeviceNumber())
                                return;
                        }

                        // The info is added on the callback thread, while its display row is added
                        // later on the UI thread. Both additions follow callback order, which
                        // keeps the positions in both lists matched.
                        if (deviceFound.isAlreadyConnected()) {
                            mAlreadyConnectedDeviceInfos.add(deviceFound);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The already-connected section and its title are made visible
                                    // when the first row arrives.
                                    if (antDeviceListAlreadyConnectedDevice.isEmpty()) {
                                        findViewById(R.id.list_AlreadyConnectedDevices).setVisibility(View.VISIBLE);
                                        findViewById(R.id.textView_AlreadyConnectedTitle).setVisibility(View.VISIBLE);


                                    }


                                    AntDeviceListItem elem = new AntDeviceListItem();
                                    elem.setDeviceName(deviceFound.getDeviceDisplayName());
                                    // The device number is shown as decimal text, e.g. 12345
                                    // becomes "12345".
                                    elem.setAdress(String.valueOf(deviceFound.getAntDeviceNumber()));
                                    antDeviceListAlreadyConnectedDevice.add(elem);

                                    updateListAlreadyConnectedDevice();
                                }
                            });
                        } else {

                            mScannedDeviceInfos.add(deviceFound);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AntDeviceListItem elem = new AntDeviceListItem();
                                    elem.setDeviceName(deviceFound.getDeviceDisplayName());
                                    elem.setAdress(String.valueOf(deviceFound.getAntDeviceNumber()));
                                    antDeviceListScannedDevice.add(elem);
                                    updateListScannedDevice();
                                }
                            });
                        }

                    }
                });
    }

    /**
     * Closes scan controller and releases ANT connection
     */
    private void handleReset() {
        // Does nothing when no scan is running, so it can be called from onResume, the reset menu
        // and onDestroy alike.
        if (null != hrScanCtrl) {
            hrScanCtrl.closeScanController();
            hrScanCtrl = null;
        }
    }


    @Override
    protected void onDestroy() {
        // Force a disconnection
        handleReset();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_heart_rate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Stops the scan without restarting it; a new scan starts only at the next onResume.
            case R.id.menu_reset:
                handleReset();
                mTextView_Status.setText(R.string.antheartratescan_activity_status_2);
                return true;

            // Up navigation finishes without calling setResult, so the caller receives
            // RESULT_CANCELED with no data.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Function which is called to exit this activity
     * is filled with Intent information for the ant device connected
     */
    private void exitActivity(ANTplusDevice elem) {
        // The caller reads the device from the "intent_antplus_info" extra, so that key must match
        // on both sides. putExtra requires ANTplusDevice to be Parcelable or Serializable.
        Intent returnIntent = new Intent();
        // RESULT_CANCELED is sent whenever no device is given.
        int result = Activity.RESULT_CANCELED;
        if (elem != null) {
            returnIntent.putExtra("intent_antplus_info", elem);
            result = Activity.RESULT_OK;
        }
        setResult(result, returnIntent);
        finish();
    }


    /**
     * Method is called when the user interface has to be set
     *
     * @return layout id of this activity
     */
    @Override
    protected int getLayoutId() {
        // This layout must contain textView_Status, list_ScannedDevice,
        // list_AlreadyConnectedDevices and textView_AlreadyConnectedTitle, since those ids are
        // looked up in this activity.
        return R.layout.activity_async_scan;
    }


    /**
     * Method is called to set the Ad View Container id of this activity
     */
    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    /**
     * Method is called to set the Ad View id of this activity
     */
    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    /**
     * Method is called to set the title id of this activity
     */
    @Override
    protected int getToolbarTitleId() {

        return R.string.antheartratescan_activity_title;
    }


    /**
     * Is called after user has granted BLE permission
     */
    @Override
    protected void onPermissionBLEFinished(boolean isLocationPermissionGranted) {
        // not used by this activity
    }

    /**
     * Is called if an ad banner is loaded
     * Override this if you want to receive this event
     */
    @Override
    protected void onMyAdLoaded() {
        // not used by this activity
    }
    /**
     * Is called if an ad banner failed to load
     * Override this if you want to receive this event
     */
    @Override
    protected void onMyAdFailedToLoad(LoadAdError errorCode) {
        // not used by this activity
    }

    /**
     * Is called after user has granted File permission
     */
    @Override
    protected void onPermissionFileFinished(boolean isGranted) {
        // not used by this activity
    }

    /**
     * Is called after user has granted Overlay permission
     */
    @Override
    protected void onPermissionOverlayFinished() {
        // not used by this activity
    }

    /**
     * Is called if an ad banner is closed
     * Override this if you want to receive this event
     */
    @Override
    protected void onMyAdClosed() {
        // not used by this activity

    }



}
