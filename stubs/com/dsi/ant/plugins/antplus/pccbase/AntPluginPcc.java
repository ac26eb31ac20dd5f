// Stand-in for the ANT+ plugin library (antpluginlib, not served here): base of a connection to an ANT+ device, with the receivers for the
// access result and for device state changes. This build has no ANT radio: every access request is answered,
// on the main thread, with ADAPTER_NOT_DETECTED and state DEAD.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPluginPcc {

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    private String mDeviceName;

    protected AntPluginPcc(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getDeviceName() { return mDeviceName; }

    /** The answer every request gets here: no ANT adapter. */
    protected static final RequestAccessResult NO_RADIO = RequestAccessResult.ADAPTER_NOT_DETECTED;

    /** Answers an access request (unless its handle was closed first). */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> answerAccess(IPluginAccessResultReceiver<T> receiver) {
        PccReleaseHandle<T> handle = new PccReleaseHandle<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!handle.isClosed()) receiver.onResultReceived(null, NO_RADIO, DeviceState.DEAD);
        });
        return handle;
    }
}
