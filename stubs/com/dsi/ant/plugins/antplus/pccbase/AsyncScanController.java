// Stand-in for the ANT+ plugin library (antpluginlib, not served here): a background search for ANT+ devices. With no ANT radio here it finds
// none: the search stops at once, reported on the main thread with ADAPTER_NOT_DETECTED.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public class AsyncScanController<T extends AntPluginPcc> {

    public interface IAsyncScanResultReceiver {
        void onSearchStopped(RequestAccessResult reason);

        void onSearchResult(AsyncScanResultDeviceInfo deviceFound);
    }

    /** A device the search found. */
    public static class AsyncScanResultDeviceInfo {
        private final int mDeviceNumber;
        private final String mDisplayName;
        private final boolean mAlreadyConnected;

        public AsyncScanResultDeviceInfo(int deviceNumber, String displayName, boolean alreadyConnected) {
            mDeviceNumber = deviceNumber;
            mDisplayName = displayName;
            mAlreadyConnected = alreadyConnected;
        }

        public int getAntDeviceNumber() { return mDeviceNumber; }

        public String getDeviceDisplayName() { return mDisplayName; }

        public boolean isAlreadyConnected() { return mAlreadyConnected; }
    }

    private volatile boolean mClosed;

    AsyncScanController(IAsyncScanResultReceiver receiver) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mClosed) receiver.onSearchStopped(AntPluginPcc.NO_RADIO);
        });
    }

    public static <T extends AntPluginPcc> AsyncScanController<T> start(IAsyncScanResultReceiver receiver) {
        return new AsyncScanController<>(receiver);
    }

    public void closeScanController() { mClosed = true; }
}
