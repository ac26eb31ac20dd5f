/*
 * Runs as a foreground service that connects to an ANT+ heart-rate sensor and relays its data over
 * the default EventBus. Each start request queues a message on a background HandlerThread, whose
 * handler enters the foreground and posts SERVICE_ANT_STARTED. ANT_CONNECT and ANT_DISCONNECT
 * events arrive on the main thread; a connect closes any earlier access request and asks the
 * plugin for the user's configured device. The access result receiver reports success or a mapped
 * error and, on success, subscribes to heart-rate and RSSI data, while the state receiver reports
 * each device state change. releaseHandle and hrPcc hold the connection state these paths share.
 */
package com.nordabex.myhomefit.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.NotificationCreator;
import com.nordabex.myhomefit.Utility.MyLog;

import java.math.BigDecimal;
import java.util.EnumSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ANTplusService extends Service {
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service exchanges data through EventBus events
        // instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MyLog.info("");

        // Start requests are handled on this background thread, so startForeground and the
        // follow-up post are queued off the calling thread; the looper is kept so onDestroy can
        // quit it.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Registration lets onEvent receive connect and disconnect requests; onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.info("");

        // startId travels in arg1, and the intent's extras are attached only when an intent is
        // present.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        if (intent != null) {
            msg.setData(intent.getExtras());
        }
        mServiceHandler.sendMessage(msg);

        // If we get killed after returning from here, don't restart
        return START_NOT_STICKY;
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Every start request promotes the service to the foreground with the shared notification
         * and then posts SERVICE_ANT_STARTED, so repeated starts repeat both steps.
         */
        @Override
        public void handleMessage(Message msg) {

            // run as a foreground service with its notification
            startForeground(NotificationCreator.getNotificationId(), NotificationCreator.getNotification(getApplicationContext()));

            MyLog.info("should be foreground now.");

            // post here when everything is ready
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SERVICE_ANT_STARTED));
        }
    }

    /**
     * Handle of the current plugin access request, replaced on each connect; closing it releases
     * the plugin access. hrPcc holds the connected sensor once access succeeds and is what
     * subscribeToHrEvents subscribes on.
     */
    private PccReleaseHandle<AntPlusHeartRatePcc> releaseHandle = null;
    private AntPlusHeartRatePcc hrPcc = null;

    private void handleReset() {
        // close.
        if (releaseHandle != null) {
            // Closing ends the pending or active access request; the field keeps the closed handle
            // until the next connect replaces it.
            releaseHandle.close();
        }
    }

    @Override
    public void onDestroy() {
        MyLog.info("");

        // Tear-down closes the plugin access first, then quits the looper so the thread started in
        // onCreate can end, and finally stops receiving bus events.
        handleReset();

        mServiceLooper.quit();

        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        // ThreadMode.MAIN delivers these events on the main thread, where the plugin request is
        // issued; event kinds other than the two cases below are ignored.
        switch (event.index) {
            case ANT_CONNECT:
                MyLog.info("event: " + event.index.toString());

                User user = event.user;

                // Close up older connection requests.
                handleReset();

                // if device is available and given, connect.

                if (user == null || user.getHeartrateANTplusDevice() == null || user.getHeartrateANTplusDevice().getDeviceAddress() == 0) {
                    // no device configured, report it and stop
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.ANT_NODEVICE));
                    // A missing user, a missing device or a device address of 0 counts as
                    // unconfigured: ANT_NODEVICE is posted and no request is made, after the
                    // earlier connection has already been closed.
                    return;
                }

                // The handle comes back from this call, while the outcome arrives later in
                // resultReceiver and state changes arrive in iDeviceStateChangeReceiver.
                releaseHandle = AntPlusHeartRatePcc.requestAccess(this,
                        user.getHeartrateANTplusDevice().getDeviceAddress(),
                        9,
                        resultReceiver,
                        iDeviceStateChangeReceiver);
                break;
            case ANT_DISCONNECT:
                MyLog.info("event: " + event.index.toString());

                // Close up older connection requests.
                handleReset();
                break;
        }
    }


    //Receives device state changes and posts them on the event bus
    private AntPluginPcc.IDeviceStateChangeReceiver iDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState) {

            MyLog.info("ANT deviceState: " + newDeviceState.getIntValue());
            // Every state change is forwarded as its integer value before the switch, so
            // subscribers see DEAD and TRACKING too.
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.ANT_DEVICESTATE_CHANGE, newDeviceState.getIntValue()));

            switch(newDeviceState) {
                case DEAD:        //Either no device connection or connection lost
                    MyLog.info("ANT dead");
                    break;
                case TRACKING:    //Device is connected
                    break;
                default:
                    // Any state other than DEAD and TRACKING posts a heart rate of 0 and an RSSI
                    // of 0; DEAD only logs.
                    MyLog.info("Post 0");
                    // report zero heart rate and RSSI while no signal is tracked
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_HEARTRATE, 0, 1));
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_ANT_RSSI, 0));
                    break;
            }
        }
    };

    //Receives connection status and device data from the plugin

    private AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {

                @Override
                public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode,
                                             DeviceState initialDeviceState) {

                    // The connecting status is posted for every result code, failures included,
                    // before the result-specific message.
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_TO_STATUS, getString(R.string.activity_antheartratescan_connecting_message)));

                    switch(resultCode)
                    {
                        case SUCCESS:
                            // hrPcc must be set before subscribeToHrEvents, which dereferences it;
                            // ANT_CONECTED carries the device name together with the initial
                            // device state.
                            hrPcc = result;
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_TO_STATUS, getString(R.string.activity_antheartratescan_connected_ant)));
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.ANT_CONECTED, result.getDeviceName(), initialDeviceState.getIntValue()));
                            subscribeToHrEvents();
                            break;
                        case CHANNEL_NOT_AVAILABLE:
                            MyLog.error("Channel Not Available");
                            // Each failure code is posted as RESUTL_ANT_ERROR with a
                            // Connector_Error value and the raw result code, so subscribers can
                            // tell the failures apart.
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESUTL_ANT_ERROR, Connector_Error.Channel_Not_Available, resultCode));
                            break;
                        case ADAPTER_NOT_DETECTED:
                            MyLog.error("ANT Adapter Not Available. Built-in ANT hardware or external adapter required.");
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESUTL_ANT_ERROR, Connector_Error.ANT_Adapter_Not_Available, resultCode));
                            break;
                        case BAD_PARAMS:
                            MyLog.error("Bad request parameters.");
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESUTL_ANT_ERROR, Connector_Error.Bad_Request_Parameters, resultCode));
                            break;
                        case OTHER_FAILURE:
                            MyLog.error("RequestAccess failed. See logcat for details.");
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESUTL_ANT_ERROR, Connector_Error.RequestAccess_Failed, resultCode));
                            break;
                        case DEPENDENCY_NOT_INSTALLED:
                            MyLog.error("Missing Dependency");
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESUTL_ANT_ERROR, Connector_Error.Missing_Dependency, resultCode));
                            break;
                        case USER_CANCELLED:
                            MyLog.warn("Cancelled.");
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESUTL_ANT_ERROR, Connector_Error.ANT_Cancelled, resultCode));
                            break;
                        case UNRECOGNIZED:
                            MyLog.error("Failed: UNRECOGNIZED. PluginLib Upgrade Required?");
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESUTL_ANT_ERROR, Connector_Error.PluginLib_Upgrade_Required, resultCode));
                            break;
                        default:
                            MyLog.warn("Unrecognized result: " + resultCode);
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESUTL_ANT_ERROR, Connector_Error.Unrecognized, resultCode));
                            break;
                    }
                }
            };

    /**
     * Called from the SUCCESS branch once hrPcc is set. Both subscriptions post to the bus from
     * the plugin's callbacks; the heart rate is sent as 0 when the data state is ZERO_DETECTED and
     * as the computed value otherwise, with 1 as the second argument, as in the state receiver's
     * zero post.
     */
    public void subscribeToHrEvents() {
        hrPcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {

            @Override
            public void onNewHeartRateData(final long estimatedTimestamp, EnumSet<EventFlag> eventFlags,
                                           final int computedHeartRate, final long heartBeatCount,
                                           final BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState) {

                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_HEARTRATE, AntPlusHeartRatePcc.DataState.ZERO_DETECTED.equals(dataState) ? 0 : computedHeartRate, 1));

                String hrFlag = "";
                String hbFlag = "";
                String tsFlag = "";

                if (AntPlusHeartRatePcc.DataState.ZERO_DETECTED.equals(dataState)) {
                    hrFlag  = "*"; //"*" Indicates zero detected
                }

                if (AntPlusHeartRatePcc.DataState.INITIAL_VALUE.equals(dataState)) {
                    hbFlag = "*"; //"*" Indicates initial value
                }

                if (AntPlusHeartRatePcc.DataState.INITIAL_VALUE.equals(dataState)) {
                    tsFlag = "*"; //"*" Indicates initial value
                }

                final String textHeartRate = String.valueOf(computedHeartRate) + hrFlag;
                final String textHeartBeatCount = String.valueOf(heartBeatCount) + hbFlag;
                final String textHeartBeatTime = String.valueOf(heartBeatEventTime) + tsFlag;

            }
        });

        hrPcc.subscribeRssiEvent(new AntPlusCommonPcc.IRssiReceiver()
        {

            @Override
            public void onRssiData(final long estimatedTimestamp,
                                   EnumSet<EventFlag> eventFlags, final int rssi) {

                // Each RSSI reading is forwarded unchanged as RESULT_ANT_RSSI, the same event the
                // state receiver uses to post 0.
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.RESULT_ANT_RSSI, rssi));
            }
        });
    }

}
