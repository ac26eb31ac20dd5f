/*
 * Serializable holder for a device name and an integer address, set only through its setters;
 * until then they are null and 0.
 */
package com.nordabex.myhomefit.Fields;

import java.io.Serializable;

/**
 * Ein ANT+ Gerät: Name und ANT Gerätenummer.
 */
public class ANTplusDevice implements Serializable {

    private String deviceName;
    private int deviceAddress;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(int deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
