// Stand-in for the Chileaf wearable SDK (not served here): one device seen by a scan (device and signal strength).
package com.android.chileaf.bluetooth.scanner;

import android.bluetooth.BluetoothDevice;

public class ScanResult {
    private final BluetoothDevice mDevice;
    private final int mRssi;

    public ScanResult(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() { return mDevice; }

    public int getRssi() { return mRssi; }

    @Override
    public String toString() { return "ScanResult{" + mDevice + ", rssi=" + mRssi + "}"; }
}
