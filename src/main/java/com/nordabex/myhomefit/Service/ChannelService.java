package com.nordabex.myhomefit.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.nordabex.myhomefit.Utility.MyLog;

/**
 * Bound by Service_HomeTrainer to send the workout's speed, power and cadence out as an ANT+
 * sensor. It keeps the last values handed over by the binder; opening an ANT channel needs the
 * ANT radio service of the phone, which the app does not ship, so no channel is opened here.
 */
public class ChannelService extends Service {

    private float speed;
    private int power;
    private int cadence;

    public class ChannelServiceComm extends Binder {

        public void setSpeed(float value) {
            speed = value;
        }

        public void setPower(int value) {
            power = value;
        }

        public void setCadence(int value) {
            cadence = value;
        }

    }

    private final ChannelServiceComm mBinder = new ChannelServiceComm();

    @Override
    public IBinder onBind(Intent intent) {
        MyLog.info("");
        return mBinder;
    }
}
