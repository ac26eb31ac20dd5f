/*
 * Runs a Bluetooth LE scan through the older BluetoothAdapter.startLeScan call and stops it
 * automatically after a given period. StartScan stores the listener, arms a one-shot timer and
 * starts the scan. Each advertisement is then forwarded to the listener's searchAndAdd. The scan
 * ends either when the timer fires or when StopScan is called, and both paths tell the listener
 * through isScanning(false) and scanButton(false).
 */
package com.nordabex.myhomefit.Activity.DeviceList;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.nordabex.myhomefit.Utility.MyLog;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothScannerAPI19 {
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Pending one-shot timeout, or null when none is armed; only the synchronized start and reset
     * methods replace it.
     */
    private Timer mTimeout;
    private IBluetoothScanner iBluetoothScanner;

    public BluetoothScannerAPI19(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }


    /**
     * Cancels any pending timeout first, so at most one timer runs. The timer thread is a daemon
     * and does not keep the process alive.
     */
    synchronized void startTimeOut(int millisekunden) {
        resetTimeOut();


        if (mTimeout == null) {
            MyLog.info("");
            try {
                mTimeout = new Timer("scanTimeoutTimer", true);
                mTimeout.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        MyLog.error("Fire scanTimeoutTimer ->");
                        executeTimeOut();
                    }
                }, millisekunden);
            } catch (Exception ex) {
                MyLog.error(ex.getMessage());
            }
        }
    }

    /**
     * Does nothing when no timeout is pending; otherwise cancels the timer and clears the field so
     * a new one can be armed.
     */
    synchronized void resetTimeOut() {
        if (mTimeout != null) {
            MyLog.info("Clear");
            mTimeout.cancel();
            mTimeout.purge();
            mTimeout = null;
        }
    }

    /**
     * Runs on the timer thread. The listener update and the scan stop sit in separate try blocks,
     * so an exception from the listener still lets the scan stop.
     */
    private void executeTimeOut() {
        MyLog.info("");

        try {
            if(iBluetoothScanner != null) {
                MyLog.info("iBluetoothScanner != null");
                iBluetoothScanner.isScanning(false);
                iBluetoothScanner.scanButton(false);
            }
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
        }

        MyLog.info("Autostop Scan");
        try {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
        }

    }

    public void StartScan(final int SCAN_PERIOD, final IBluetoothScanner ibluetoothScanner) {
        MyLog.info("Start Scan");
        // The listener is stored before the null check, so passing null also replaces the previous
        // listener with null.
        this.iBluetoothScanner = ibluetoothScanner;
        if (bluetoothAdapter == null || ibluetoothScanner == null) {
            MyLog.error("mLEScanner==null");
            return;
        }

        // The timeout is armed before the scan starts. A StartScan call while a timeout is pending
        // restarts the period from now.
        startTimeOut(SCAN_PERIOD);
        bluetoothAdapter.startLeScan(mLeScanCallback);

        if (iBluetoothScanner != null) {
            iBluetoothScanner.isScanning(true);
            iBluetoothScanner.scanButton(true);
        }
    }

    /**
     * Does not cancel the pending timeout, so that timer still fires later and repeats the stop
     * and listener calls.
     */
    public void StopScan() {
        MyLog.info("Stop Scan");

        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        if (iBluetoothScanner != null) {
            iBluetoothScanner.isScanning(false);
            iBluetoothScanner.scanButton(false);
        }
    }

    /**
     * One callback instance is used for both startLeScan and stopLeScan, which lets the adapter
     * identify the scan to stop.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice reDevice, final int rssi, final byte[] scanRecord) {
            if (iBluetoothScanner != null) {
                iBluetoothScanner.searchAndAdd(reDevice, rssi, scanRecord);
            }
        }
    };

}
