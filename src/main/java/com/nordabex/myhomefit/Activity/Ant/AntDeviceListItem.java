package com.nordabex.myhomefit.Activity.Ant;

/**
 * Row of the ANT+ heart-rate scan list: display name and ANT device number as address. Type 0 is
 * the only row layout of AntDeviceListAdapter.
 */
public class AntDeviceListItem {
    public int type = 0;
    private String deviceName;
    private String adress;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAdress() {
        return adress;
    }

    public void setAdress(String adress) {
        this.adress = adress;
    }
}
