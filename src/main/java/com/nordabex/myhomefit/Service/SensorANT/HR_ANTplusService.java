/*
 * Connects to one ANT+ heart-rate sensor through the ANT+ plugin library, turns its callbacks into
 * EventBus events, and records the link state on the active hometrainer's HR_ANT sensor. Other
 * components drive it through EventBus: ANT_PLUS_CONNECT makes it close any held access and call
 * requestAccess for the stored device address, and ANT_PLUS_DISCONNECT closes that access. The
 * result receiver keeps the plugin object on success and only then calls subscribeToHrEvents,
 * which forwards heart rate, RR intervals and RSSI. The state receiver maps plugin device states
 * to StateDevice values and can start a reconnect. The fields releaseHandle, hrPcc, stateDevice
 * and lastTimeStamp are shared by these callbacks, and onCreate must register with EventBus before
 * any connect event can arrive.
 */
package com.nordabex.myhomefit.Service.SensorANT;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.Fields.SensorData;
import com.nordabex.myhomefit.Fields.SensorType;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class HR_ANTplusService extends Service {

    /**
     * Copied from the sensor's stored device address on each connect attempt that finds a sensor,
     * and read through getAntDeviceNumber; it stays 0 until then.
     */
    private int antDeviceNumber;

    /**
     * Set by requestAccess. It is cleared by handleReset, which also closes it, by every failed
     * access result, and by the DEAD state.
     */
    private PccReleaseHandle<AntPlusHeartRatePcc> releaseHandle = null;
    /**
     * Assigned only on a SUCCESS result; subscribeToHrEvents dereferences it, so it may run only
     * after that assignment.
     */
    private AntPlusHeartRatePcc hrPcc = null;
    /**
     * Wall-clock millis of the previous RR-interval callback; 0 means no callback has arrived yet.
     */
    private long lastTimeStamp;
    /**
     * The last state passed to callback_onConnectionStateChange; it is null until the first call,
     * and ALL_DEVICES_GET_CONNECT_STATUS replays it.
     */
    private StateDevice stateDevice;

    //region AntPlus
    //==============================================================================================
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>
            resultReceiver = (hrPcc, result, deviceState) -> {

        // Posted before the switch, so the status shows the connecting text for every result,
        // including failures; on SUCCESS the connected text is posted right after and replaces it.
        EventBus.getDefault().
                post(new EventBus_Event(
                        Event.MSG_TO_STATUS,
                        getString(R.string.antheartratescan_activity_connecting_message)));

        // Every branch except SUCCESS follows one pattern: drop the handle reference, report
        // ERROR, then post RESUTL_ANT_PLUS_ERROR with a Connector_Error and the raw result, so
        // receivers can tell the causes apart.
        switch (result) {

            case SUCCESS:
                MyLog.info("SUCCESS");

                // The lambda parameter shadows the field, hence the explicit this; the field must
                // be set before subscribeToHrEvents reads it.
                this.hrPcc = hrPcc;

                EventBus.getDefault().post(new EventBus_Event(
                        Event.MSG_TO_STATUS, getString(R.string.antheartratescan_activity_connected_ant)));

                // The state is reported as CONNECTED before the data subscriptions start, so
                // listeners see the sensor connected before any heart-rate event arrives.
                callback_onConnectionStateChange(StateDevice.CONNECTED);
                subscribeToHrEvents();
                break;

            case CHANNEL_NOT_AVAILABLE:
                MyLog.error("Channel Not Available");
                releaseHandle = null;

                callback_onConnectionStateChange(StateDevice.ERROR);

                EventBus.getDefault().post(
                        new EventBus_Event(Event.RESUTL_ANT_PLUS_ERROR,
                                Connector_Error.Channel_Not_Available, result));

                break;

            case ADAPTER_NOT_DETECTED:
                MyLog.error("ANT Adapter Not Available. Built-in ANT hardware or external adapter required.");
                releaseHandle = null;

                callback_onConnectionStateChange(StateDevice.ERROR);

                EventBus.getDefault().post(
                        new EventBus_Event(Event.RESUTL_ANT_PLUS_ERROR,
                                Connector_Error.ANT_Adapter_Not_Available, result));

                break;

            case BAD_PARAMS:
                MyLog.error("Bad request parameters.");
                releaseHandle = null;

                callback_onConnectionStateChange(StateDevice.ERROR);

                EventBus.getDefault().post(
                        new EventBus_Event(Event.RESUTL_ANT_PLUS_ERROR,
                                Connector_Error.Bad_Request_Parameters, result));

                break;

            case OTHER_FAILURE:
                MyLog.error("RequestAccess failed. See logcat for details.");
                releaseHandle = null;

                callback_onConnectionStateChange(StateDevice.ERROR);

                EventBus.getDefault().post(
                        new EventBus_Event(Event.RESUTL_ANT_PLUS_ERROR,
                                Connector_Error.RequestAccess_Failed, result));

                break;

            case DEPENDENCY_NOT_INSTALLED:
                MyLog.error("Missing Dependency");
                releaseHandle = null;

                callback_onConnectionStateChange(StateDevice.ERROR);

                EventBus.getDefault().post(
                        new EventBus_Event(Event.RESUTL_ANT_PLUS_ERROR,
                                Connector_Error.Missing_Dependency, result));
                break;

            case USER_CANCELLED:
                MyLog.warn("Cancelled.");
                releaseHandle = null;

                callback_onConnectionStateChange(StateDevice.ERROR);

                EventBus.getDefault().post(
                        new EventBus_Event(Event.RESUTL_ANT_PLUS_ERROR,
                                Connector_Error.ANT_Cancelled, result));
                break;

            case UNRECOGNIZED:
                MyLog.error("Failed: UNRECOGNIZED. PluginLib Upgrade Required?");
                releaseHandle = null;

                callback_onConnectionStateChange(StateDevice.ERROR);

                EventBus.getDefault().post(
                        new EventBus_Event(Event.RESUTL_ANT_PLUS_ERROR,
                                Connector_Error.PluginLib_Upgrade_Required, result));
                break;

            // Catches any result value not matched above and reports it as
            // Connector_Error.Unrecognized.
            default:
                MyLog.warn("Unrecognized result: " + result);
                releaseHandle = null;

                callback_onConnectionStateChange(StateDevice.ERROR);
                EventBus.getDefault().post(
                        new EventBus_Event(Event.RESUTL_ANT_PLUS_ERROR,
                                Connector_Error.Unrecognized, result));
                break;

        }
    };

    /**
     * TRACKING, SEARCHING and DEAD return early. CLOSED, UNRECOGNIZED, PROCESSING_REQUEST and any
     * unlisted state reach the end, which posts a heart rate of 0 and an RSSI of 0 so that
     * displays reset.
     */
    private final AntPluginPcc.IDeviceStateChangeReceiver iDeviceStateChangeReceiver = deviceState -> {
        MyLog.info("ANT deviceState: " + deviceState.getIntValue());

        switch (deviceState) {
            case TRACKING:
                MyLog.info("ANT TRACKING");
                callback_onConnectionStateChange(StateDevice.CONNECTED);
                return;

            case UNRECOGNIZED:
            case CLOSED:
                MyLog.info("ANT UNRECOGNIZED/CLOSED");
                // NONE together with RESULT_ANT_PLUS_DISCONNECTED tells listeners the channel is
                // gone, and no reconnect is started here.
                callback_onConnectionStateChange(StateDevice.NONE);
                EventBus.getDefault().post(new EventBus_Event(Event.RESULT_ANT_PLUS_DISCONNECTED));
                break;

            case PROCESSING_REQUEST:
                MyLog.info("ANT PROCESSING_REQUEST");
                // Counted as connected, but because this branch breaks instead of returning, zero
                // heart-rate and RSSI events still follow.
                callback_onConnectionStateChange(StateDevice.CONNECTED);
                break;

            case SEARCHING:
                MyLog.info("ANT SEARCHING");

                callback_onConnectionStateChange(StateDevice.NONE);
                // Posting ANT_PLUS_CONNECT goes back into onEvent, which closes the current access
                // and requests the same stored device again.
                EventBus.getDefault().post(new EventBus_Event(Event.ANT_PLUS_CONNECT));
                return;

            case DEAD:
                MyLog.info("ANT DEAD");

                // Cleared before the reconnect event, so the handleReset inside that event finds
                // null and does not call close on this handle.
                releaseHandle = null;

                callback_onConnectionStateChange(StateDevice.NONE);
                EventBus.getDefault().post(new EventBus_Event(Event.ANT_PLUS_CONNECT));

                return;
        }

        // Reached only by the states that break out of the switch above.
        MyLog.info("Post 0 MSG_HEARTRATE");
        EventBus.getDefault().post(
                new EventBus_Event(Event.MSG_HEARTRATE, EquipmentType.HR_ANT, 0));

        EventBus.getDefault().post(
                new EventBus_Event(Event.RESULT_ANT_PLUS_RSSI, 0));
    };

    /**
     * Returns the address used by the most recent connect attempt; clients reach it through the
     * binder.
     */
    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MyLog.info("");

        // Registration here is what lets onEvent receive connect and disconnect requests;
        // SERVICE_ANT_PLUS_STARTED is posted after it so that anyone reacting to it can already
        // send events.
        EventBus.getDefault().register(this);

        EventBus.getDefault().post(new EventBus_Event(Event.SERVICE_ANT_PLUS_STARTED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created on each bind, and each one returns this same service instance.
        return new HR_ANTplusServiceBinder();
    }

    //==============================================================================================

    //endregion

    //region Callback
    //==============================================================================================
    private void callback_onConnectionStateChange(StateDevice stateDevice) {
        // The field is updated before the sensor lookup, so the state is kept even when no sensor
        // is found and a later replay can still report it.
        MyLog.info("State: " + stateDevice.name());
        this.stateDevice = stateDevice;
        Sensor sensor = null;
        try {
            // Any exception from the lookup, such as there being no active hometrainer, is logged
            // and treated the same as a missing sensor.
            sensor = AktivSettings.getInstance().getAktivHometrainer().findSensorFor(EquipmentType.HR_ANT);
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
        if (null == sensor){
            return;
        }
        sensor.setConnectionState(stateDevice);
        // Posted only when an HR_ANT sensor exists and was updated.
        EventBus.getDefault().post(new EventBus_Event(
                Event.RESULT_SENSOR_CONNECTIONSTATE_CHANGED));
    }
    //==============================================================================================
    //endregion

    //region (Another)
    //==============================================================================================
    private void handleReset() {
        // The null check makes repeated calls harmless: after the first call, the second finds
        // null and does nothing.
        if (releaseHandle != null) {
            releaseHandle.close();
            releaseHandle = null;
        }
    }

    @Override
    public void onDestroy() {
        MyLog.info("");
        // Closes any held plugin access before the service stops.
        handleReset();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread; each branch depends on event.index, and event types not listed are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        switch (event.index) {
            case ANT_PLUS_CONNECT:
                MyLog.info("event: " + event.index);

                Hometrainer aktivHometrainer = AktivSettings.getInstance().getAktivHometrainer();
                // A missing hometrainer is handled here with a null check rather than the
                // try/catch used in the state callback.
                Sensor sensor = (aktivHometrainer == null) ? null : aktivHometrainer.findSensorFor(EquipmentType.HR_ANT);
                // CONNECTING is reported before the sensor checks below.
                callback_onConnectionStateChange(StateDevice.CONNECTING);
                // erst alle temp ant devices schliessen
                handleReset();
                // handleReset closes the handle and clears the field. While it is non-null no new
                // request is made.
                if (releaseHandle != null) {
                    MyLog.warn("Noch verbunden");
                    break;
                }
                // A null sensor, a null ANT+ device or an address of 0 all mean there is nothing
                // to request; return has the same effect as break, since nothing follows the
                // switch.
                if (sensor == null || sensor.getAnTplusDevice() == null || sensor.getAnTplusDevice().getDeviceAddress() == 0) {
                    MyLog.info("Kein ANT-HR-Sensor zum verbinden");
                    return;
                }
                antDeviceNumber = sensor.getAnTplusDevice().getDeviceAddress();
                String Name = sensor.getAnTplusDevice().getDeviceName();
                MyLog.info("Verbinde zu : " + ((Name == null) ? "null" : Name) + " " + sensor.getAnTplusDevice().getDeviceAddress());
                // The outcome arrives later through resultReceiver, and later channel changes
                // arrive through iDeviceStateChangeReceiver.
                releaseHandle = AntPlusHeartRatePcc.requestAccess(
                        this,
                        antDeviceNumber,
                        9,
                        resultReceiver,
                        iDeviceStateChangeReceiver);
                break;
            case ANT_PLUS_DISCONNECT:
                MyLog.info("event: " + event.index);
                // Only closes the access; it does not report a new state itself.
                handleReset();
                break;
            case ALL_DEVICES_GET_CONNECT_STATUS:
                MyLog.info("event: " + event.index);
                // Re-sends the last state so that new listeners receive it; nothing is sent if no
                // state has been recorded yet.
                if (stateDevice != null) {
                    callback_onConnectionStateChange(stateDevice);
                }
            default:
                break;
        }
    }
    //==============================================================================================
    //endregion


    //region (AntPlus Subscribing ...)
    //==============================================================================================
    public void subscribeToHrEvents() {
        // A ZERO_DETECTED data state is sent as 0 bpm and logged with a trailing asterisk, for
        // example "0*"; otherwise computedHeartRate is sent as it is.
        hrPcc.subscribeHeartRateDataEvent((estTimestamp, eventFlags, computedHeartRate, heartBeatCount, heartBeatEventTime, dataState) -> {

            EventBus.getDefault().post(
                    new EventBus_Event(Event.MSG_HEARTRATE, EquipmentType.HR_ANT,
                            (AntPlusHeartRatePcc.DataState.ZERO_DETECTED.equals(dataState)) ? 0 : computedHeartRate));

            String logMessage = "" + computedHeartRate
                    + (AntPlusHeartRatePcc.DataState.ZERO_DETECTED.equals(dataState) ? "*" : "");

            // Beim Puls kann man erst nach erhalt einer HR Nachricht sicher sein,
            {
                Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
                if (hometrainer != null && hometrainer.getSensors() != null) {
                    Sensor s = hometrainer.findSensorFor(EquipmentType.HR_ANT);
                    // The first heart-rate message sets supportHRC to 2 and posts
                    // RESULT_SENSOR_UPDATE_FEATURE; later messages find it already at 2 and post
                    // nothing.
                    if (s != null && s.getSupportHRC() != 2) {
                        s.setSupportHRC(2);
                        EventBus.getDefault().post(new EventBus_Event(Event.RESULT_SENSOR_UPDATE_FEATURE));
                    }
                }
            }

            MyLog.info("ANT HearRate: " + logMessage);
        });
        hrPcc.subscribeCalculatedRrIntervalEvent((estTimestamp, eventFlags, rrInterval, flag) -> {

            DateTime myTime = new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
            // Changing the zone does not change getMillis, because both DateTime values hold the
            // same instant in epoch millis.
            myTime = myTime.toDateTime(DateTimeZone.UTC);
            MyLog.info("estTimestamp, eventFlags, rrInterval, flag" + estTimestamp + ", " + eventFlags + ", " + rrInterval + ", " + flag);

            // On the first callback the previous time is set to 1000 ms before now, for example
            // now = 5000 gives lastTimeStamp = 4000.
            if (lastTimeStamp == 0)
                lastTimeStamp = myTime.getMillis() - 1000;

            long timeStamp = myTime.getMillis();

            // Only intervals from the cached or page-4 data sources are forwarded, and a zero
            // interval is dropped; each sample carries the current and the previous callback time.
            if (flag.equals(AntPlusHeartRatePcc.RrFlag.DATA_SOURCE_CACHED)
                    || flag.equals(AntPlusHeartRatePcc.RrFlag.DATA_SOURCE_PAGE_4)) {
                if (rrInterval.floatValue() != 0) {
                    SensorData data = new SensorData(SensorType.ANT_PLUS_RR_INTERVAL, timeStamp, new float[]{rrInterval.floatValue()}, lastTimeStamp, StateDevice.CONNECTED);
                    EventBus.getDefault().post(new EventBus_Event(Event.MSG_SENSOR_DATA, data));
                    MyLog.info(data.toString());
                }
            }
            // Updated on every callback, even one that forwards nothing, so the previous time is
            // that of the last callback rather than the last forwarded sample.
            lastTimeStamp = timeStamp;

            // Beim HR_Intervall kann man erst nach erhalt einer HRV Nachricht sicher sein,
            {
                Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
                if (hometrainer != null && hometrainer.getSensors() != null) {
                    Sensor sensor = hometrainer.findSensorFor(EquipmentType.HR_ANT);
                    // Works like the heart-rate check: the first RR-interval message sets
                    // supportHRV to 2 and announces the feature once.
                    if (sensor != null && sensor.getSupportHRV() != 2) {
                        sensor.setSupportHRV(2);
                        EventBus.getDefault().post(new EventBus_Event(Event.RESULT_SENSOR_UPDATE_FEATURE));
                    }
                }
            }

        });
        hrPcc.subscribeRssiEvent((estTimestamp, eventFlags, rssi) -> {
            // The RSSI value is forwarded unchanged.
            EventBus.getDefault().post(
                    new EventBus_Event(Event.RESULT_ANT_PLUS_RSSI, rssi));
        });
    }

    /**
     * Lets bound clients obtain this service instance directly, for example to call
     * getAntDeviceNumber.
     */
    public class HR_ANTplusServiceBinder extends Binder {
        public HR_ANTplusService getService() {
            return HR_ANTplusService.this;
        }
    }
    //==============================================================================================
    //endregion (AntPlus Subscribing ...)
}
