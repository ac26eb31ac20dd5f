/*
 * Declares the callbacks for one device's lifecycle (connect or failed connect, disconnect,
 * waiting for start, start, resume, pause and stop) together with live readings in a
 * FitnessHwApiDeviceFeedback and single properties: speed limits, unit, type, maximum level,
 * status and manufacturer.
 */
package com.nordabex.myhomefit.Service.Devices.Pafers;

/**
 * Events of FitnessHwApiDevice, implemented by the Connector_*_Pafers classes.
 */
public interface FitnessHwApiDeviceListener {

    void onDeviceConnected(String deviceName);

    void onDeviceConnectFailed();

    void onDeviceDisconnected();

    void onDeviceWaitForStart();

    void onDeviceStarted();

    void onDeviceResumed();

    void onDevicePaused();

    void onDeviceStopped(boolean safetyStop);

    void onDeviceUpdate(FitnessHwApiDeviceFeedback feedback);

    void onDeviceSpeedLimit(double min, double max);

    void onDeviceUnit(byte unit);

    void onDeviceType(byte type);

    void onDeviceMaxLevel(byte level);

    void onDeviceStatus(FitnessHwApiDevice.FitnessHwApiDeviceDeviceStatus deviceStatus);

    void onDeviceManufacturer(String manufacturer);
}
