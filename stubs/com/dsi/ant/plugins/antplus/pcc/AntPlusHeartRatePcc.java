// Stand-in for the ANT+ plugin library (antpluginlib, not served here): the ANT+ heart-rate profile: access requests, a device search, and
// the heart rate / RR interval / signal strength receivers. There is no ANT radio in this build, so a request
// or search ends with ADAPTER_NOT_DETECTED (see AntPluginPcc) and no data ever arrives.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPlusCommonPcc {

    public enum DataState { INITIAL_VALUE, ZERO_DETECTED }

    public enum RrFlag { DATA_SOURCE_PAGE_4, DATA_SOURCE_CACHED }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    public interface ICalculatedRrIntervalReceiver {
        void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedRrInterval,
                                       RrFlag rrFlag);
    }

    private IHeartRateDataReceiver mHeartRateReceiver;
    private ICalculatedRrIntervalReceiver mRrReceiver;

    private AntPlusHeartRatePcc(String deviceName) {
        super(deviceName);
    }

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return answerAccess(resultReceiver);
    }

    public static AsyncScanController<AntPlusHeartRatePcc> requestAsyncScanController(Context context,
            int searchProximityThreshold, AsyncScanController.IAsyncScanResultReceiver scanResultReceiver) {
        return AsyncScanController.start(scanResultReceiver);
    }

    /** The service a phone needs for ANT+ (named in the install prompt). */
    public static String getMissingDependencyName() { return "ANT+ Plugins Service"; }

    public static String getMissingDependencyPackageName() { return "com.dsi.ant.plugins.antplus"; }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) { mHeartRateReceiver = receiver; }

    public void subscribeCalculatedRrIntervalEvent(ICalculatedRrIntervalReceiver receiver) { mRrReceiver = receiver; }
}
