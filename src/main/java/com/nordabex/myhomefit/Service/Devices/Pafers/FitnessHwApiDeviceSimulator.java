/*
 * Simulates a treadmill session by turning speed over wall-clock time into distance, elapsed time
 * and calories, and hands each new total to a listener. Every step adds the interval since
 * mLastRecordTime, so start or resume must set that baseline before steps begin. Pause folds in
 * the last interval using the device's current speed, pulse and incline. Stop does the same and
 * then zeroes the totals.
 */
package com.nordabex.myhomefit.Service.Devices.Pafers;

import com.nordabex.myhomefit.Utility.MyLog;

/**
 * Treadmill simulation that accumulates distance, time and calories from the device's speed
 */
public class FitnessHwApiDeviceSimulator  {

    private FitnessHwApiDevice mDeviceManager;
    private FitnessHwApiDeviceListener mListener;

    private int mUserWeight = 0;

    private double mSimulationDistance; //km
    private double mSimulationTime; //ms
    /**
     * Baseline for the next interval; step moves it to the current time, and resume resets it so
     * time spent paused is not counted.
     */
    private double mLastRecordTime; //ms

    public FitnessHwApiDeviceSimulator(FitnessHwApiDevice deviceManager){
        mDeviceManager = deviceManager;
        reset();
    }

    public void setUserWeight(int weight){
        mUserWeight = weight;
    }

    public void reset(){
        MyLog.info("");
        mSimulationDistance = 0;
        mSimulationTime = 0;
    }

    public void start(){
        MyLog.info("");
        resume();
    }

    public void resume(){
        MyLog.info("");
        mLastRecordTime = System.currentTimeMillis();
    }

    public void pause(){
        MyLog.info("");
        step(mDeviceManager.getSpeed(),mDeviceManager.getPulse(),mDeviceManager.getIncline());
    }

    public void stop(){
        MyLog.info("");
        pause();
        reset();
    }




    public void step(double devicSpeed, int devicePulse, byte incline){
        MyLog.info("speed: " + devicSpeed +" devicePulse: " + devicePulse + " incline: " + incline);
        // At 10 km/h over a 1000 ms interval, distance grows by 10 / 3,600,000 × 1000 ≈ 0.00278
        // km.
        double curTime = System.currentTimeMillis();
        //  km/h / 60 /60 /1000 = km/ms
        mSimulationDistance += (devicSpeed / 60.0 / 60.0 / 1000.0) * (curTime - mLastRecordTime);
        mSimulationTime += (curTime - mLastRecordTime);

        if(mListener != null){
            FitnessHwApiDeviceFeedback feedback = new FitnessHwApiDeviceFeedback();
            feedback.distance = mSimulationDistance;
            // Rounded to whole seconds, so 1499 ms reports 1 and 1500 ms reports 2.
            feedback.time = (short)Math.round(mSimulationTime / 1000.0);
            // Calories depend on distance and weight only: 2 km at 70 kg gives 2 × 70 × 30 / 24 =
            // 175. Weight stays 0, so calories stay 0, until setUserWeight is called.
            feedback.speed = devicSpeed;
            // distance(km) * user weight * 30 / 24
            feedback.calorie = (short)Math.round((mSimulationDistance * mUserWeight *  30  / 24 ));
            feedback.pulse = devicePulse;
            feedback.incline = incline;
            mListener.onDeviceUpdate(feedback);
        }

        mLastRecordTime = curTime;
    }


    public void setListener(FitnessHwApiDeviceListener listener){
        mListener = listener;
    }
}
