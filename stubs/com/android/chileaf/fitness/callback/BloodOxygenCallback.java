// Stand-in for the Chileaf wearable SDK (not served here): receives blood oxygen readings.
package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;

public interface BloodOxygenCallback {
    void onBloodOxygenReceived(BluetoothDevice device, int bSwitch, String value, int gesture, int piValue, int onWrist);
}
