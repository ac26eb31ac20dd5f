package com.nordabex.myhomefit.Activity.DeviceList;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.LoadAdError;
import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Tools.RecyclerTouchListener;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;

/**
 * Searches Bluetooth devices, BLE through BluetoothScannerAPI21 or classic and bonded ones through
 * BluetoothScannerBond, lists them and hands the tapped one back to the caller as BluetoothInfo
 * (request code REQUESTCODE_DEVICELISTACTIVITY). Extras: INTENT_BLUETOOTHINFO_EQUIPMENTTYPE,
 * INTENT_HOMETRAINER_TYP, INTENT_HOMETRAINER_SEARCH_BONDED; result: INTENT_BLUETOOTHINFO_INFO.
 */
public class DeviceListActivity extends BaseActivity implements IBluetoothScanner {

    private static final int SCAN_PERIOD = 15000;

    private final ArrayList<DeviceListItem> deviceList = new ArrayList<>();
    private DeviceListAdapter deviceListAdapter;
    private BluetoothScannerAPI21 bluetoothScannerAPI21;
    private BluetoothScannerBond bluetoothScannerBond;
    private AppCompatButton btnScan;
    private ProgressBar progressScan;
    private AppCompatTextView txtStatus;
    private boolean scanning = false;

    private int equipmentType;
    private int hometrainerTyp;
    private boolean searchBonded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        equipmentType = intent.getIntExtra(Constants.INTENT_BLUETOOTHINFO_EQUIPMENTTYPE, 0);
        hometrainerTyp = intent.getIntExtra(Constants.INTENT_HOMETRAINER_TYP, 0);
        searchBonded = intent.getBooleanExtra(Constants.INTENT_HOMETRAINER_SEARCH_BONDED, false);

        txtStatus = findViewById(R.id.txtDeviceList_Status);
        progressScan = findViewById(R.id.progressDeviceList_Scan);
        btnScan = findViewById(R.id.btnDeviceList_Scan);
        btnScan.setOnClickListener(v -> {
            if (scanning)
                stopScan();
            else
                startScan();
        });

        RecyclerView recyclerView = findViewById(R.id.listDeviceList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        deviceListAdapter = new DeviceListAdapter(deviceList);
        recyclerView.setAdapter(deviceListAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.OnTouchActionListener() {
            @Override
            public void onClick(View view, int position) {
                MyLog.info("Click pos:" + position);
                selectDevice(position);
            }

            @Override
            public void onLongPress(View view, int position) {
            }

            @Override
            public void onLeftSwipe(View view, int position) {
            }

            @Override
            public void onRightSwipe(View view, int position) {
            }
        }));

        askForBLEPermission();
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    private void startScan() {
        BluetoothAdapter bluetoothAdapter = getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            MyLog.error("Bluetooth off");
            txtStatus.setText(R.string.devicelist_activity_bluetooth_off);
            return;
        }
        txtStatus.setText(R.string.devicelist_activity_scanning);
        if (searchBonded) {
            bluetoothScannerBond = new BluetoothScannerBond(bluetoothAdapter);
            bluetoothScannerBond.StartScan(this, SCAN_PERIOD, this);
        } else {
            bluetoothScannerAPI21 = new BluetoothScannerAPI21(this, bluetoothAdapter);
            bluetoothScannerAPI21.StartScan(SCAN_PERIOD, this);
        }
    }

    private void stopScan() {
        if (bluetoothScannerAPI21 != null)
            bluetoothScannerAPI21.StopScan();
        if (bluetoothScannerBond != null)
            bluetoothScannerBond.StopScan();
    }

    private void selectDevice(int position) {
        if (position < 0 || position >= deviceList.size())
            return;
        stopScan();
        exitActivity(deviceList.get(position).getBluetoothInfo());
    }

    private void exitActivity(BluetoothInfo bluetoothInfo) {
        Intent returnIntent = new Intent();
        int result = Activity.RESULT_CANCELED;
        if (bluetoothInfo != null) {
            returnIntent.putExtra(Constants.INTENT_BLUETOOTHINFO_INFO, bluetoothInfo);
            returnIntent.putExtra(Constants.INTENT_BLUETOOTHINFO_EQUIPMENTTYPE, equipmentType);
            returnIntent.putExtra(Constants.INTENT_HOMETRAINER_TYP, hometrainerTyp);
            result = Activity.RESULT_OK;
        }
        setResult(result, returnIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        stopScan();
        super.onDestroy();
    }

    // IBluetoothScanner: the scanners call these from their callback or timer threads
    @Override
    public void searchAndAdd(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        if (device == null)
            return;
        runOnUiThread(() -> {
            for (DeviceListItem item : deviceList) {
                if (device.getAddress().equals(item.getAdress()))
                    return;
            }
            deviceList.add(new DeviceListItem(new BluetoothInfo(device, scanRecord), rssi));
            deviceListAdapter.notifyItemInserted(deviceList.size() - 1);
        });
    }

    @Override
    public void isScanning(final boolean scanning) {
        runOnUiThread(() -> {
            this.scanning = scanning;
            progressScan.setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
            if (!scanning)
                txtStatus.setText(deviceList.isEmpty() ? R.string.devicelist_activity_nothing_found : R.string.devicelist_activity_select);
        });
    }

    @Override
    public void scanButton(final boolean scanning) {
        runOnUiThread(() -> btnScan.setText(scanning ? R.string.devicelist_activity_stop : R.string.devicelist_activity_scan));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_devicelist;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.devicelist_activity_title;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    @Override
    protected void onPermissionBLEFinished(boolean ok) {
        if (ok)
            startScan();
        else
            txtStatus.setText(R.string.devicelist_activity_no_permission);
    }

    @Override
    protected void onPermissionFileFinished(boolean ok) {
        // not used by this activity
    }

    @Override
    protected void onMyAdLoaded() {
        // not used by this activity
    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError err) {
        // not used by this activity
    }

    @Override
    protected void onMyAdClosed() {
        // not used by this activity
    }

    @Override
    protected void onPermissionOverlayFinished() {
        // not used by this activity
    }
}
