// Stand-in for the ANT+ plugin library (antpluginlib, not served here): base of an ANT+ device profile; holds the signal strength receiver.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

public abstract class AntPlusCommonPcc extends AntPluginPcc {

    public interface IRssiReceiver {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    protected IRssiReceiver mRssiReceiver;

    protected AntPlusCommonPcc(String deviceName) {
        super(deviceName);
    }

    public void subscribeRssiEvent(IRssiReceiver receiver) {
        mRssiReceiver = receiver;
    }
}
