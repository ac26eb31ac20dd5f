package com.nordabex.myhomefit.Activity.DeviceList;

import com.nordabex.myhomefit.Fields.BluetoothInfo;

/**
 * One row of DeviceListAdapter: a found or bonded device. type 0 is the only row layout.
 * rssi -1 marks a bonded device.
 */
public class DeviceListItem {
    public int type = 0;
    private final BluetoothInfo bluetoothInfo;
    private final int rssi;

    public DeviceListItem(BluetoothInfo bluetoothInfo, int rssi) {
        this.bluetoothInfo = bluetoothInfo;
        this.rssi = rssi;
    }

    public String getDeviceName() {
        return bluetoothInfo.getDeviceName() != null ? bluetoothInfo.getDeviceName() : "";
    }

    public String getAdress() {
        return bluetoothInfo.getDeviceAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothInfo getBluetoothInfo() {
        return bluetoothInfo;
    }
}
