// Stand-in for the Polar BLE SDK (not served here): one heart rate notification (bpm, RR intervals in ms, skin contact).
package com.polar.sdk.api.model;

import java.util.List;

public class PolarHrData {
    public final int hr;
    public final List<Integer> rrsMs;
    public final boolean contactStatus;

    public PolarHrData(int hr, List<Integer> rrsMs, boolean contactStatus) {
        this.hr = hr;
        this.rrsMs = rrsMs;
        this.contactStatus = contactStatus;
    }
}
