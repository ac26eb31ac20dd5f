// Stand-in for the Chileaf wearable SDK (not served here): connection, bonding, battery, device information and signal
// strength events of a wearable.
package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;

public interface WearManagerCallbacks {
    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnecting(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onLinkLossOccurred(BluetoothDevice device);

    void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);

    void onDeviceReady(BluetoothDevice device);

    void onBondingRequired(BluetoothDevice device);

    void onBonded(BluetoothDevice device);

    void onBondingFailed(BluetoothDevice device);

    void onError(BluetoothDevice device, String message, int errorCode);

    void onDeviceNotSupported(BluetoothDevice device);

    void onBatteryLevelChanged(BluetoothDevice device, int batteryLevel);

    void onSystemId(BluetoothDevice device, String systemId);

    void onModelName(BluetoothDevice device, String modelName);

    void onSerialNumber(BluetoothDevice device, String serialNumber);

    void onFirmwareVersion(BluetoothDevice device, String firmwareVersion);

    void onHardwareVersion(BluetoothDevice device, String hardwareVersion);

    void onSoftwareVersion(BluetoothDevice device, String softwareVersion);

    void onVendorName(BluetoothDevice device, String vendorName);

    void onRssiRead(BluetoothDevice device, int rssi);
}
