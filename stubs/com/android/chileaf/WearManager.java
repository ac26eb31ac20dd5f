// Stand-in for the Chileaf wearable SDK (not served here): the manager that scans for, connects to and configures a Chileaf
// wearable. This build has no such device: a scan finds nothing and a connect attempt gets no answer (the
// caller's own time-out handles that). Settings are kept.
package com.android.chileaf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.android.chileaf.fitness.callback.BloodOxygenCallback;
import com.android.chileaf.fitness.callback.TemperatureCallback;
import com.android.chileaf.fitness.callback.WearManagerCallbacks;
import com.android.chileaf.fitness.common.FilterScanCallback;

public class WearManager {
    private static WearManager sInstance;

    private boolean mDebug;
    private WearManagerCallbacks mCallbacks;
    private TemperatureCallback mTemperatureCallback;
    private BloodOxygenCallback mBloodOxygenCallback;
    private String[] mFilterNames;
    private FilterScanCallback mScanCallback;
    private BluetoothDevice mDevice;
    private int mBloodOxygen;
    private int[] mUserInfo;
    private long mUserId;

    private WearManager() {
    }

    public static synchronized WearManager getInstance(Context context) {
        if (sInstance == null) sInstance = new WearManager();
        return sInstance;
    }

    public void setDebug(boolean debug) { mDebug = debug; }

    public void setManagerCallbacks(WearManagerCallbacks callbacks) { mCallbacks = callbacks; }

    public void addTemperatureCallback(TemperatureCallback callback) { mTemperatureCallback = callback; }

    public void addBloodOxygenCallback(BloodOxygenCallback callback) { mBloodOxygenCallback = callback; }

    /** Only devices with one of these names are reported (null: all). */
    public void setFilterNames(String[] names) { mFilterNames = names; }

    /** Starts a scan; no device is ever found here. */
    public void startScan(FilterScanCallback callback) { mScanCallback = callback; }

    public void stopScan() { mScanCallback = null; }

    /** Tries to connect; no device answers in this build. */
    public void connect(BluetoothDevice device, boolean autoConnect) { mDevice = device; }

    public void disConnect() { mDevice = null; }

    public void close() {
        mDevice = null;
        mScanCallback = null;
    }

    /** 1 switches blood oxygen measuring on, 0 off. */
    public void setBloodOxygen(int on) { mBloodOxygen = on; }

    public void setUserInfo(int age, int sex, int weight, int height, long userId) {
        mUserInfo = new int[]{age, sex, weight, height};
        mUserId = userId;
    }
}
