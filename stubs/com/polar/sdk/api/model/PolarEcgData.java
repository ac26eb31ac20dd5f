// Stand-in for the Polar BLE SDK (not served here): one ECG packet (device time in ns, samples in microvolts).
package com.polar.sdk.api.model;

import java.util.List;

public class PolarEcgData {
    public final List<Integer> samples;
    public final long timeStamp;

    public PolarEcgData(List<Integer> samples, long timeStamp) {
        this.samples = samples;
        this.timeStamp = timeStamp;
    }
}
