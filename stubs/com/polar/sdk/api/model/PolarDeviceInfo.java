// Stand-in for the Polar BLE SDK (not served here): a found or connected Polar device (id and Bluetooth address).
package com.polar.sdk.api.model;

public class PolarDeviceInfo {
    private final String mDeviceId;
    private final String mAddress;

    public PolarDeviceInfo(String deviceId, String address) {
        mDeviceId = deviceId;
        mAddress = address;
    }

    public String getDeviceId() { return mDeviceId; }

    public String getAddress() { return mAddress; }
}
