// Stand-in for the Chileaf wearable SDK (not served here): receives heart rate measurements.
package com.android.chileaf.fitness.common.heart;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface HeartRateMeasurementCallback {
    void onHeartRateMeasurementReceived(BluetoothDevice device, int heartRate, Boolean contactDetected,
                                        Integer energyExpended, List<Integer> rrIntervals);
}
