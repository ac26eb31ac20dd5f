/*
 * Callback through which a Bluetooth scan reports each found device and changes in scanning state.
 */
package com.nordabex.myhomefit.Activity.DeviceList;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothScanner {
	void  searchAndAdd(BluetoothDevice device, int rssi,byte[] scanRecord);
	void  isScanning(boolean scanning);
	void  scanButton(boolean scanning);
}
