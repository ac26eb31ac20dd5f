/*
 * Called from BluetoothChatService on the thread of whatever call or worker thread caused the
 * event, not necessarily the main thread.
 */
package com.nordabex.myhomefit.Service.Devices.Pafers;

/**
 * Callbacks of the classic-Bluetooth serial link (BluetoothChatService) to FitnessHwApiDevice.
 */
public interface BluetoothChatListener {

    void onBluetoothChatStateChanged(int status);

    void onBluetoothChatConnectSuccess(String deviceName);

    void onBluetoothChatConnectFailed();

    void onBluetoothChatConnectLost();

    void onBluetoothChatDataRead(byte[] buffer, int byteCount);

    void onBluetoothChatDataWrite(byte[] buffer, int byteCount);
}
