// Stand-in for the Chileaf wearable SDK (not served here): receives temperature readings (environment, wrist, body).
package com.android.chileaf.fitness.callback;

import android.bluetooth.BluetoothDevice;

public interface TemperatureCallback {
    void onTemperatureReceived(BluetoothDevice device, float environment, float wrist, float body);
}
