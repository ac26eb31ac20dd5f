/*
 * Serializable snapshot of a found Bluetooth device: name, address, bond state, type and the raw
 * scan bytes. It copies these values out of a BluetoothDevice or takes them directly, so the
 * object never holds the BluetoothDevice itself. Identity rests only on address and type. The
 * NotNull getters give placeholder text in place of a null or empty name or address.
 */
package com.nordabex.myhomefit.Fields;

import android.bluetooth.BluetoothDevice;

import com.nordabex.myhomefit.Utility.ByteUtiles;

import java.io.Serializable;
import java.util.Objects;

public class BluetoothInfo implements Serializable {

    private String deviceName;
    private String deviceAddress;
    private int deviceBondState;
    private int deviceType;
    private byte[] deviceScanresult; //zum Beispiel bei BLE die Advertising Daten


    /**
     * With a null device, every field stays at its default, and a given scanresult is dropped as
     * well.
     */
    public BluetoothInfo(BluetoothDevice devices,byte[] scanresult) {

        if(devices != null) {

            this.deviceName = devices.getName();
            this.deviceAddress = devices.getAddress();
            this.deviceBondState =devices.getBondState();
            this.deviceType = devices.getType();
            deviceScanresult = scanresult;
        }
    }
    public BluetoothInfo(String deviceName,String deviceAddress,int deviceBondState ,int deviceType,byte[] scanresult) {

        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.deviceBondState =deviceBondState;
        this.deviceType = deviceType;
        deviceScanresult = scanresult;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BluetoothInfo that = (BluetoothInfo) o;
        // Name, bond state and scan bytes are ignored here, so the same address and type found
        // twice with different names counts as equal.
        return deviceType == that.deviceType && Objects.equals(deviceAddress, that.deviceAddress);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps hash-based sets and maps
        // consistent.
        return Objects.hash(deviceAddress, deviceType);
    }

    @Override
    public String toString() {
        return "BluetoothInfo{" +
                "deviceAddress='" + deviceAddress + '\'' +
                ", deviceBondState=" + deviceBondState +
                ", deviceName='" + deviceName + '\'' +
                ", deviceType=" + deviceType +
                ", deviceScanresult=" + ByteUtiles.byteArraytoHexString(deviceScanresult)+
                    '}';
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
    /**
     * Returns "nullAddress" or "emptyAddress" in place of a missing value, so the result is never
     * null.
     */
    public String getDeviceAddressNotNull() {
        if(deviceAddress == null)
            return "nullAddress";

        else if(deviceAddress.isEmpty())
            return "emptyAddress";
        return deviceAddress;
    }

    public int getDeviceBondState() {
        return deviceBondState;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Same scheme as the address: "nullName" for null, "emptyName" for an empty name.
     */
    public String getDeviceNameNotNull() {
        if(deviceName == null)
            return "nullName";

        else if(deviceName.isEmpty())
            return "emptyName";
        return deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public byte[] getDeviceScanresult() {
        return deviceScanresult;
    }
    public void setDeviceScanresult(byte[] deviceScanresult) {
        this.deviceScanresult = deviceScanresult;
    }
}
