// Stand-in for the Polar BLE SDK (not served here): what the SDK reports about devices and their features.
package com.polar.sdk.api;

import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarHrData;

import java.util.Set;
import java.util.UUID;

public interface PolarBleApiCallbackProvider {
    void blePowerStateChanged(boolean powered);

    void deviceConnected(PolarDeviceInfo polarDeviceInfo);

    void deviceConnecting(PolarDeviceInfo polarDeviceInfo);

    void deviceDisconnected(PolarDeviceInfo polarDeviceInfo);

    void streamingFeaturesReady(String identifier, Set<PolarBleApi.DeviceStreamingFeature> features);

    void sdkModeFeatureAvailable(String identifier);

    void hrFeatureReady(String identifier);

    void disInformationReceived(String identifier, UUID uuid, String value);

    void batteryLevelReceived(String identifier, int level);

    void hrNotificationReceived(String identifier, PolarHrData data);

    void polarFtpFeatureReady(String identifier);
}
