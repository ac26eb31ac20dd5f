// Stand-in for the Polar BLE SDK (not served here): the stream settings a device offers (values per setting type);
// maxSettings() picks the highest value of each.
package com.polar.sdk.api.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class PolarSensorSetting {

    public enum SettingType { SAMPLE_RATE }

    public final Map<SettingType, Set<Integer>> settings;

    public PolarSensorSetting(Map<SettingType, Set<Integer>> settings) {
        this.settings = settings;
    }

    public PolarSensorSetting maxSettings() {
        Map<SettingType, Set<Integer>> max = new EnumMap<>(SettingType.class);
        for (Map.Entry<SettingType, Set<Integer>> e : settings.entrySet())
            if (!e.getValue().isEmpty()) max.put(e.getKey(), Collections.singleton(Collections.max(e.getValue())));
        return new PolarSensorSetting(max);
    }
}
