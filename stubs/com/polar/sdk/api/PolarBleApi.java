// Stand-in for the Polar BLE SDK (not served here): the API to search, connect and stream from Polar sensors.
package com.polar.sdk.api;

import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarEcgData;
import com.polar.sdk.api.model.PolarSensorSetting;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

public abstract class PolarBleApi {

    public enum DeviceStreamingFeature { ECG }

    public interface PolarBleApiLogger {
        void message(String text);
    }

    public abstract void setApiLogger(PolarBleApiLogger logger);

    public abstract void setApiCallback(PolarBleApiCallbackProvider callback);

    /** Devices found while the search runs. */
    public abstract Flowable<PolarDeviceInfo> searchForDevice();

    public abstract void connectToDevice(String identifier) throws PolarInvalidArgument;

    public abstract void disconnectFromDevice(String identifier) throws PolarInvalidArgument;

    public abstract Single<PolarSensorSetting> requestStreamSettings(String identifier, DeviceStreamingFeature feature);

    public abstract Flowable<PolarEcgData> startEcgStreaming(String identifier, PolarSensorSetting setting);

    public abstract void shutDown();

    public abstract void cleanup();
}
