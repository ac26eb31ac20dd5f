// Stand-in for the Polar BLE SDK (not served here): makes the API object. This build has no Bluetooth sensors: the search
// runs without ever finding a device, a connect attempt gets no answer, and streams fail with "no device".
package com.polar.sdk.api;

import android.content.Context;

import com.polar.sdk.api.errors.PolarInvalidArgument;
import com.polar.sdk.api.model.PolarDeviceInfo;
import com.polar.sdk.api.model.PolarEcgData;
import com.polar.sdk.api.model.PolarSensorSetting;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

public class PolarBleApiDefaultImpl {
    private PolarBleApiDefaultImpl() {
    }

    /** features: bit mask of the wanted SDK features. */
    public static PolarBleApi defaultImplementation(Context context, int features) {
        // The features mask and the context are ignored, and the returned object never finds or
        // connects a device, unlike the library's, which drives real Bluetooth.
        return new NoDeviceApi();
    }

    private static final class NoDeviceApi extends PolarBleApi {
        private PolarBleApiLogger mLogger;
        private PolarBleApiCallbackProvider mCallback;

        private void log(String text) {
            if (mLogger != null) mLogger.message(text);
        }

        @Override public void setApiLogger(PolarBleApiLogger logger) { mLogger = logger; }

        @Override public void setApiCallback(PolarBleApiCallbackProvider callback) { mCallback = callback; }

        @Override
        public Flowable<PolarDeviceInfo> searchForDevice() {
            log("search started: no Bluetooth sensors in this build");
            // The Flowable never emits and never completes, so a subscriber waits until it
            // disposes the subscription itself.
            return Flowable.never();
        }

        private static void check(String identifier) throws PolarInvalidArgument {
            if (identifier == null || identifier.isEmpty()) throw new PolarInvalidArgument("No device identifier");
        }

        @Override
        public void connectToDevice(String identifier) throws PolarInvalidArgument {
            check(identifier);
            // Only an empty or null id is rejected, no connect attempt is made, and no callback is
            // ever called.
            log("connect " + identifier + ": no device answers");
        }

        @Override
        public void disconnectFromDevice(String identifier) throws PolarInvalidArgument {
            check(identifier);
        }

        @Override
        public Single<PolarSensorSetting> requestStreamSettings(String identifier, DeviceStreamingFeature feature) {
            return Single.error(new IllegalStateException("No device connected: " + identifier));
        }

        @Override
        public Flowable<PolarEcgData> startEcgStreaming(String identifier, PolarSensorSetting setting) {
            return Flowable.error(new IllegalStateException("No device connected: " + identifier));
        }

        /**
         * This only drops the callback, with no Bluetooth resources to release.
         */
        @Override public void shutDown() { mCallback = null; }

        @Override public void cleanup() { }
    }
}
