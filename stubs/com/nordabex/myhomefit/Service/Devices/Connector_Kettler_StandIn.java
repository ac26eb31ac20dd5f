/*
 * Every Kettler connector subclass shares this behaviour, so none of them can reach a device.
 * connect() reports state NONE and then the error BluetoothConnection_Failed, in that order, and
 * never calls onConnected. destroy() reports only onClosed, never onDisconnected. Each callback_
 * method passes its event straight to the callback when one is set, the GATT hooks ignore their
 * events, and the training commands do nothing.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;

/**
 * STAND-IN for the Kettler connectors (BTLE and classic Bluetooth). No file of the project holds
 * or describes the Kettler protocol, so none is written here: connect() reports that no
 * connection can be made, and the commands do nothing.
 */
abstract class Connector_Kettler_StandIn extends Connector_Base {

    Connector_Kettler_StandIn(Context context, Connector_Base_Helper helper, Connector_Interface callback) {
        super(context, helper, callback);
    }

    @Override
    public void connect(BluetoothInfo deviceBluetooth) {
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onError(Connector_Error.BluetoothConnection_Failed);
    }

    @Override
    public void destroy() {
        callback_onClose();
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {}

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {}

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {}

    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {}

    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (callback != null) callback.onConnectionStateChange(state);
    }

    @Override
    protected void callback_onDisconnected() {
        if (callback != null) callback.onDisconnected();
    }

    @Override
    protected void callback_onError(Connector_Error error) {
        if (callback != null) callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (callback != null) callback.onMessage(message);
    }

    @Override
    protected void callback_onClose() {
        if (callback != null) callback.onClosed();
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback != null) callback.onRSSI(rssi);
    }

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        if (callback != null) callback.onConnected(deviceSettings);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    public void setStartSport() {}

    @Override
    public void setPauseSport() {}

    @Override
    public void setResetSport() {}

    @Override
    public void setWeiterStartSport(int id) {}

    @Override
    public void setLevel(float value) {}

    @Override
    public void setIncline(float value) {}

    @Override
    public void setLevelIncline(float level, float incline) {}

    @Override
    public void setWatt(float value) {}

    @Override
    public void setUseWatt(boolean useWatt) {}
}
