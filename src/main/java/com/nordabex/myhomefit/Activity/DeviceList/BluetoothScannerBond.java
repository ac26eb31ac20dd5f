/*
 * Lists classic Bluetooth devices for the listener, first reporting every bonded device and then
 * running adapter discovery. A broadcast receiver registered in StartScan passes found devices to
 * searchAndAdd and resets the listener's scanning state when discovery finishes. StopScan cancels
 * discovery, resets the listener and unregisters the receiver from the stored context. The
 * receiver also handles SDP UUID results: it fetches UUIDs for queued devices one at a time and
 * reports the end when the queue is empty.
 */
package com.nordabex.myhomefit.Activity.DeviceList;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothScannerBond {
    private final BluetoothAdapter mBtAdapter;
    /**
     * Queue for the UUID branch: each UUID result takes the next device from the front and starts
     * its SDP fetch.
     */
    ArrayList<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
    private IBluetoothScanner iBluetoothScanner;
    /**
     * Kept so StopScan unregisters the receiver from the same context that registered it.
     */
    private Context context;

    public BluetoothScannerBond(BluetoothAdapter mBtAdapter) {
        this.mBtAdapter = mBtAdapter;
    }


    public void StartScan(Context context, final int SCAN_PERIOD, final IBluetoothScanner ibluetoothScanner) {
        MyLog.info("Start Scan");
        this.iBluetoothScanner = ibluetoothScanner;
        this.context = context;

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.context.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.context.registerReceiver(mReceiver, filter);

        // The listener is switched to scanning before the bonded devices are reported.
        this.iBluetoothScanner.isScanning(true);
        this.iBluetoothScanner.scanButton(true);

        // gepaarte geräte
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                MyLog.info("Add bonded Device: " + device.getName());
                // Bonded devices come from the bond list, not from a radio result, so they carry
                // rssi -1 and no scan record.
                int rssi = -1;
                byte[] scanRecord = null;
                iBluetoothScanner.searchAndAdd(device, rssi, scanRecord);
            }
        }

        // An ongoing discovery is cancelled before a new one starts. startDiscovery returns at
        // once, and results arrive later through the receiver.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        mBtAdapter.startDiscovery();
    }

    public void StopScan() {
        // Make sure we're not doing discovery anymore
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        if (this.iBluetoothScanner != null) {
            this.iBluetoothScanner.isScanning(false);
            this.iBluetoothScanner.scanButton(false);
        }

        // Unregister broadcast listeners
        try {
            // Unregistering a receiver that is not registered throws, and that exception is caught
            // and logged as a warning.
            context.unregisterReceiver(mReceiver);
        } catch (Exception ex) {
            MyLog.warn("mReceiver==null");
        }
    }

    // BroadcastReceiver for discovery results, discovery end and SDP UUID results
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MyLog.info("action: " + action);
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (btDevice != null) {
                    MyLog.info(btDevice.toString());
                }
                // Falls back to Short.MIN_VALUE when the intent carries no RSSI.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                // Zero equals DEVICE_TYPE_UNKNOWN, so a missing device takes the unknown branch
                // and is passed on as null.
                int deviceType = 0;
                if (btDevice != null) {
                    deviceType = btDevice.getType();
                }

                // Classic devices already bonded were reported at start, so only unbonded ones are
                // added here. LE, dual and unknown types are added regardless.
                if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        MyLog.info("Not Bounded -> Add");
                        byte[] scanRecord = null;
                        iBluetoothScanner.searchAndAdd(btDevice, rssi, scanRecord);
                    } else {
                        MyLog.error("Bonded: " + btDevice.getName());
                    }
                } else if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
                    MyLog.info("DEVICE_TYPE_LE -> Add");
                    byte[] scanRecord = null;
                    iBluetoothScanner.searchAndAdd(btDevice, rssi, scanRecord);
                } else if (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    MyLog.info("DEVICE_TYPE_DUAL -> Add");
                    byte[] scanRecord = null;
                    iBluetoothScanner.searchAndAdd(btDevice, rssi, scanRecord);
                } else if (deviceType == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                    MyLog.info("DEVICE_TYPE_UNKNOWN -> Add");
                    byte[] scanRecord = null;
                    iBluetoothScanner.searchAndAdd(btDevice, rssi, scanRecord);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery has ended, so the listener's scanning state and button are reset.
                MyLog.info("Fertig mit scannen");
                iBluetoothScanner.isScanning(false);
                iBluetoothScanner.scanButton(false);

            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                // This is when we can be assured that fetchUuidsWithSdp has completed.
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                MyLog.info("DeviceExtra address - " + btDevice.getAddress());
                if (uuidExtra != null) {
                    for (Parcelable p : uuidExtra) {
                        MyLog.info("uuidExtra - " + p);
                    }
                } else {
                    MyLog.info("uuidExtra is still null");
                }

                // Chains the SDP fetches: each UUID result starts the next fetch, and an empty
                // queue reports that scanning has finished.
                if (!mDeviceList.isEmpty()) {
                    BluetoothDevice dev = mDeviceList.remove(0);
                    dev.fetchUuidsWithSdp();
                } else {
                    MyLog.info("Fertig mit scannen");
                    iBluetoothScanner.isScanning(false);
                    iBluetoothScanner.scanButton(false);
                }


            }
        }
    };
}
