/*
 * Carries one sensor reading: its SensorType, the time it was saved, the time of the previous
 * reading and the measured values as a float array, plus the connection state of the device. The
 * three constructors cover a plain reading, a reading with previous timestamp and state, and a
 * state-only message with no data. The array reference is final but handed out directly, so
 * callers share it and can change its contents.
 */
package com.nordabex.myhomefit.Fields;

import java.io.Serializable;
import java.util.Arrays;

public class SensorData implements Serializable {

    private SensorType sensorType;      //Type of Sensor
    private long timeStamp;             //Time when the data saved
    private long lastTimeStamp;         //TimeStamp from last data
    private final float[] dataArray;    //data from observation

    private StateDevice connectionState = StateDevice.NONE;      //BT or ANT State from the  Device

    /**
     * lastTimeStamp stays 0 and connectionState stays NONE, so the diff in toString equals
     * timeStamp.
     */
    public SensorData(SensorType sensorType, long timeStamp, float[] dataArray) {
        this.sensorType = sensorType;
        this.timeStamp = timeStamp;
        this.dataArray = dataArray;
    }

    public SensorData(SensorType sensorType, long timeStamp, float[] dataArray, long lastTimeStamp, StateDevice connectionState) {
        this.sensorType = sensorType;
        this.timeStamp = timeStamp;
        this.dataArray = dataArray;
        this.lastTimeStamp = lastTimeStamp;
        this.connectionState = connectionState;
    }

    // When no data created
    public SensorData(SensorType sensorType, StateDevice connectionState) {
        this.sensorType = sensorType;
        this.timeStamp = 0;
        // A single 0 keeps the array non-null, so readers get one element instead of null.
        this.dataArray = new float[]{0};
        this.lastTimeStamp = 0;
        this.connectionState = connectionState;
    }

    /**
     * diff is timeStamp minus lastTimeStamp; for example, 1500 and 1000 print diff=500.
     */
    @Override
    public String toString() {
        return "SensorData{" +
                "sensorType=" + sensorType +
                ", timeStamp=" + timeStamp +
                ", lastTimeStamp=" + lastTimeStamp +
                ", diff=" + (timeStamp - lastTimeStamp) +
                ", dataArray=" + Arrays.toString(dataArray) +
                '}';
    }

    public SensorType getSensorType() {
        return sensorType;
    }
    public void setSensorType(SensorType sensorType) {
        this.sensorType = sensorType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public float[] getDataArray() {
        return dataArray;
    }

    public long getLastTimeStamp() {
        return lastTimeStamp;
    }
    public void setLastTimeStamp(long lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;
    }

    public StateDevice getConnectionState() { return connectionState; }
}
