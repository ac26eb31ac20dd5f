/*
 * Drives a Bluetooth LE exercise bike over one vendor characteristic: it connects, enables
 * notifications, runs a short verification, then polls for workout data once a second and reports
 * it to a Connector_Interface callback. GATT callbacks from the base class feed every incoming and
 * outgoing frame into onConnectState(5, …), which is the single dispatcher that advances
 * mConnectState, decodes 18-byte data frames and re-arms the poll timer. Two Handler/Runnable
 * pairs carry the delayed verify command and the repeating query, and clearConnectCallbacks
 * cancels both when the link is closed. Workout values are reported relative to a snapshot taken
 * in setStartSport, so the start/pause/reset calls decide whether the callback receives deltas or
 * an almost empty record.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.List;
import java.util.UUID;

public class Connector_Bike_FitnessDaten extends Connector_Base
{

    /**
     * TX and RX hold the same UUID string, so the characteristic found in findService is also the
     * one whose notification descriptor gets written; 0x2902 is the standard Client Characteristic
     * Configuration descriptor.
     */
    private static final UUID UUID_BLE_SHIELD_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BLE_SHIELD_TX = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BLE_SHIELD_RX = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Both fields end up referring to the same characteristic object after findService; until then
     * they are null and sendDataToDevice refuses to write.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this connector, so
     * both runnables execute on that thread; each remove flag lets a run that still fires after
     * clearConnectCallbacks return without sending.
     */
    private final Handler mUpdateSportInfo_Handler = new Handler();
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo();
    private boolean removeUpdateSportInfo_Handler = false;
    private final Handler mUpdateVerify_Handler = new Handler();
    private final Runnable mUpdateVerify_Runnable = new UpdateVerify();
    private boolean removeUpdateVerify_Handler = false;

    private DeviceSettings deviceSettings = null;


    /**
     * One SportTarget instance is attached to both the baseline and the current record, so a
     * target change is seen by both.
     */
    private final SportTarget sportTarget = new SportTarget();
    /**
     * Reset to 1 by start, pause and reset, and copied as a float into each decoded record; it is
     * never sent to the device.
     */
    private int level = 1;
    /**
     * Sent as the device-type byte of every poll frame.
     */
    private final int mDevType;
    /**
     * State codes per onConnectState: 0 disconnected, 1 connecting, 2 verifying, 3 ready for
     * writes, 4 verification failed.
     */
    private int mConnectState ;
    /**
     * Baseline captured in setStartSport; its active flag decides whether decodeSportDaten sends
     * deltas and whether a lost link is reported as an error.
     */
    private final SportData startSportDaten;
    private SportData aktuelleSportDaten;


    /**
     * Both records start empty with the shared target, so a decode before any workout start still
     * has a valid baseline to compare against.
     */
    public Connector_Bike_FitnessDaten(final Context ctx, Connector_Base_Helper connector_base_helper, final Connector_Interface callback)
    {
        super(ctx, connector_base_helper, callback);
        mDevType = 3;
        mConnectState = 0;

        sportTarget.setProgram(new Program());

        startSportDaten = new SportData();
        startSportDaten.setSportTarget(sportTarget);

        aktuelleSportDaten = new SportData();
        aktuelleSportDaten.setSportTarget(sportTarget);
    }

    //
    //  Private Section
    //

    private void command_BT_Connected()
    {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
    }

    /**
     * Tears down a link: cancels the timeout, disconnects the GATT, forces state 0, then closes
     * and finally reports RSSI 0 and disconnection; on missing permission it stops early after
     * reporting the error.
     */
    private void command_BT_Disconnected()
    {
        MyLog.info("");
        resetTimeOut();
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.disconnect();
        }
        setConnectState(0);
        command_BT_Close();
        callback_onRSSI(0);
        callback_onDisconnected();
    }

    /**
     * Cancels both pending runnables before releasing the GATT so no delayed verify or poll write
     * reaches a closed connection; the connected address, name, info and settings are cleared so a
     * later connect starts fresh.
     */
    private void command_BT_Close()
    {
        MyLog.info("");
        clearConnectCallbacks();
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (mBluetoothGatt != null)
        {
            MyLog.warn("mBluetoothGatt closed");
            try
            {
                mBluetoothGatt.close();
            }
            catch (Exception e)
            {
                MyLog.error(e.getMessage());
            }
            mBluetoothGatt = null;
        }
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;

        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }

    /**
     * Scans every characteristic of every discovered service for the TX UUID; on a match it
     * enables notifications and writes a fixed initialization frame, and returns true if any match
     * was found, false for null services or no match.
     */
    private boolean findService(List<BluetoothGattService> services)
    {
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }
        boolean ret_value = false;
        if (services != null)
        {
            MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");
            for (BluetoothGattService gattService : services)
            {
                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics)
                {
                    MyLog.info(characteristic.getUuid().toString());
                    if (characteristic.getUuid().toString().equalsIgnoreCase(UUID_BLE_SHIELD_TX.toString()))
                    {
                        MyLog.info("UUID_BLE_SHIELD_TX");
                        // One characteristic serves both for writing commands and for receiving
                        // notifications.
                        mNotifyCharacteristic = mWriteCharacteristic = characteristic;
                        try
                        {
                            // The 100 ms pauses before and after enabling notifications space out
                            // the GATT operations on the calling thread.
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                            MyLog.error(e.getMessage());
                        }
                        int charaProp = mNotifyCharacteristic.getProperties();
                        // 0x10 is the notify property bit, so notifications are enabled only when
                        // the characteristic supports them.
                        if( (charaProp & 0x10) > 0 )
                        {
                            MyLog.info("Properties | 16 > 0");
                            setCharacteristicNotification( mNotifyCharacteristic,true );
                        }
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                            MyLog.error(e.getMessage());
                        }
                        byte[] sendData_hex_dynamic =
                                {(byte) 0xFF, (byte) 0xFD, (byte) 0x01, (byte) 0x0C, (byte) 0x03, (byte) 0x0D,
                                 (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xEC};
                        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        mWriteCharacteristic.setValue(sendData_hex_dynamic);
                        // This write completes through btGattCallback_onCharacteristicWrite, whose
                        // echoed value runs the else branch of onConnectState(5, …), setting
                        // mConnectState to 3 and starting the poll loop.
                        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                        MyLog.info("Send: " + ByteUtiles.byteArraytoDecString(sendData_hex_dynamic));

                        ret_value = true;
                    }
                }
            }
        }
        return(ret_value);
    }

    /**
     * Turns on local notification delivery and, for the shared TX/RX characteristic, writes the
     * enable value into its configuration descriptor so the device actually starts notifying; a
     * missing descriptor is silently skipped.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        if (mBluetoothGatt == null)
        {
            MyLog.error("BluetoothAdapter not initialized");
            return;
        }
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        boolean ret = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        MyLog.info("setCharacteristicNotification=" + ret);
        if (enabled)
        {
            MyLog.debug("UUID " + characteristic.getUuid().toString() + " True");
        }
        if (UUID_BLE_SHIELD_RX.equals(characteristic.getUuid()) )
        {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor( UUID_CLIENT_CHARACTERISTIC_CONFIG );
            if( descriptor != null )
            {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean val = mBluetoothGatt.writeDescriptor(descriptor);
                MyLog.info("writeDescriptor=" + val);
            }
        }
    }

    /**
     * Writes only while mConnectState is 3; in any other state the frame is dropped without
     * logging. Each write that is sent restarts the base-class timeout.
     */
    private void sendDataToDevice( byte[] datas)
    {
        byte[] sendData_hex_dynamic;

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if(mWriteCharacteristic == null)
        {
            MyLog.error("WriteCharacteristic is NULL");
            return;
        }
        if(mConnectState == 3)
        {
            sendData_hex_dynamic = datas;
            mWriteCharacteristic.setValue(sendData_hex_dynamic);
            MyLog.info("Send data: "+ ByteUtiles.byteArraytoDecString(datas));
            mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
            startTimeOut();
        }
    }

    /**
     * The checksum byte is the low 8 bits of type plus head: with type 3, 0xFD + 0x03 = 0x100, so
     * the byte sent is 0x00.
     */
    private void sendQueryData2Device()
    {
        // Query: head, device type, checksum, tail
        byte[] bytes = new byte[5];
        bytes[0] = ByteUtiles.intToByte(0xFF);
        bytes[1] = ByteUtiles.intToByte(0xFD);
        bytes[2] = ByteUtiles.intToByte(mDevType);
        bytes[3] = ByteUtiles.intToByte(gen_check_data(bytes[1], bytes[2]));
        bytes[4] = ByteUtiles.intToByte(0xEC);
        sendDataToDevice(bytes);
    }

    /**
     * Posted 2000 ms after verification starts; it goes out only if a frame has already moved
     * mConnectState to 3, because sendDataToDevice drops it otherwise.
     */
    private void sendVerifyCmd()
    {
        MyLog.info("");
        byte[] bytes = new byte[3];
        bytes[0] = ByteUtiles.intToByte(0xFF);
        bytes[1] = ByteUtiles.intToByte(0xAA);
        bytes[2] = ByteUtiles.intToByte(0xEC);
        sendDataToDevice(bytes);
    }

    /**
     * Repeating the current state does nothing, so setConnectState(3) after the state was changed
     * to 2 would re-enter the verify case.
     */
    protected void setConnectState(int newState)
    {
        MyLog.info(">>>> Set New ConnectState:  " + newState + ", Cur ConnectState: " + mConnectState);
        if(mConnectState != newState)
        {
            mConnectState = newState;
            onConnectState(mConnectState, null);
        }
    }

    /**
     * Central state machine: cases 0, 1 and 4 only record the state, case 3 builds DeviceSettings
     * and schedules verification, and case 5 classifies a received or echoed frame by length and
     * marker bytes.
     */
    private void onConnectState(int state, byte[] datas)
    {
        byte[] sendData_hex_dynamic;
        switch(state)
        {
            case 0: //connection disconnected
                mConnectState = 0;
                MyLog.info("dismissProgress and Disconnect");
                break;
            case 1: //connecting
                mConnectState = 1;
                MyLog.info("dismissProgress and Connect");
                break;
            case 4: //device verification failed
                mConnectState = 4;
                MyLog.info("dismissProgress and Failed");
                break;
            case 3: //verifying device
                // Stored as 2 rather than 3, which keeps sendDataToDevice blocked until a frame
                // arrives through case 5.
                mConnectState = 2;
                MyLog.info("verify");
                // Device limits and defaults are fixed constants here; only name and address come
                // from the connection.
                deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,1,9,1,0, 2000, (byte) 1, (byte) 0, (byte)1);
                MyLog.info("DeviceSettings: " + deviceSettings.toString());
                callback_onConnected(deviceSettings);
                startVerify();
                break;
            // Every frame routed here, including echoes of this connector's own writes, restarts
            // the timeout.
            case 5: //data received
                MyLog.debug("Recieve Data: "+ ByteUtiles.byteArraytoDecString(datas));
                startTimeOut();
                // A 6-byte 0xFC…0xEC frame is only logged and changes no state.
                if(datas.length == 6 && (datas[0]&0xff) == 0xFC && (datas[5] &0xff) ==0xEC)
                {
                    MyLog.error("Unknown: " + ByteUtiles.byteArraytoDecString(datas));
                }
                else
                if (datas.length == 3 && (datas[0]&0xff) == 0xFC && (datas[1]&0xff) == 0xAA && (datas[2]&0xff) == 0xEC)
                {
                    // A 3-byte 0xFC 0xAA 0xEC frame unlocks writing by setting state 3.
                    mConnectState = 3;
                    // Step 2
                    if(datas.length == 5)
                    {
                        MyLog.debug("Get verify response: "+ ByteUtiles.byteArraytoDecString(datas));
                        int X = ((datas[1]&0xff) << 24)
                                + ((datas[2]&0xff) << 16)
                                + ((datas[3]&0xff) << 8)
                                +  (datas[4]&0xff);
                        MyLog.debug("Get verify X: "+ X);
                        X = 1193046+6*X;
                        sendData_hex_dynamic = new byte[7];
                        sendData_hex_dynamic[0] = ByteUtiles.intToByte(0xFF);
                        sendData_hex_dynamic[1] = ByteUtiles.intToByte(0xBB);
                        sendData_hex_dynamic[2] = ByteUtiles.intToByte(X>>24);
                        sendData_hex_dynamic[3] = ByteUtiles.intToByte(X>>16);
                        sendData_hex_dynamic[4] = ByteUtiles.intToByte(X>>8);
                        sendData_hex_dynamic[5] = ByteUtiles.intToByte(X);
                        sendData_hex_dynamic[6] = ByteUtiles.intToByte(0xEC);
                        sendDataToDevice(sendData_hex_dynamic);
                    }
                }

                else
                if (datas.length == 3 && (datas[0]&0xff) == 0xFC && (datas[1]&0xff) == 0x33 && (datas[2]&0xff) == 0xEC)
                {
                    // A 3-byte 0xFC 0x33 0xEC frame drops the state to 0, which blocks all further
                    // writes.
                    mConnectState = 0;
                    MyLog.info("dismissProgress and Failed");
                }
                else
                {
                    // Any other frame, including the echo of a query or verify write, unlocks
                    // writing; only an 18-byte frame carries workout data.
                    mConnectState = 3;
                    if(datas.length == 18)
                    {
                        MyLog.info("Data recieved");
                        decodeSportDaten(datas);
                    }
                    // Re-arming here keeps the poll going: each query write echoes back into this
                    // branch and schedules the next query one second later.
                    startSportInfoRefresh();
                    MyLog.info("dismissProgress and verify_device_success");
                }
                break;
        }

    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
        // Failed RSSI reads are ignored rather than reported as 0.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0)
        {
            MyLog.info("len=" + data.length + "; content=" + ByteUtiles.byteArraytoDecString(data));
            // Requires a 0xFC head and 0xEC tail, so arbitrary notified values never reach the
            // state machine.
            if((data[0]&0xff) == 0xFC && (data[data.length - 1] &0xff) ==0xEC)
            {
                // Only 0xFC...0xEC notifications are forwarded; all other notified values
                // are logged and dropped.
                onConnectState(5, data);
            }
        }
    }


    @Override
    public void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // After a write the characteristic value is the frame just sent, so outgoing frames also
        // pass through onConnectState(5, …).
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0)
        {
            onConnectState(5,data);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0)
            {
                onConnectState(5,data);
            }
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        MyLog.info("newState: " + newState);
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            startTimeOut();
            // Service discovery continues in btGattCallback_onServicesDiscovered; the timeout
            // started here covers that wait.
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        }
        else
        if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            // Status 133 while no internal scan is running triggers a new device search instead of
            // a teardown; once a scan is running, a second 133 takes the teardown path.
            if(!internScanAktiv    &&
               status == 133)
            {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            }
            else
            {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // During an active workout the loss is reported as an error, and callback_onError
                // then performs the disconnect itself.
                if(startSportDaten.getAktiv() != 0)
                {
                    MyLog.info("Workout aktiv -> send Error");
                    callback_onError(Connector_Error.BluetoothConnection_Lost);
                }
                else
                {
                    command_BT_Disconnected();
                }
                setConnectState(0);
                MyLog.info("Disconnected from GATT server. Status=" + status);
            }
        }
    }

    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            MyLog.info("onServicesDiscovered received: " + status);
        }
        else
        {
            MyLog.info("onServicesDiscovered success: " + status);
            // Only after the TX characteristic is found and the init frame is written does the
            // connector move to state 3, which enters verification.
            if(findService(mBluetoothGatt.getServices()))
            {
                command_BT_Connected();
                setConnectState(3);
            }
            else
            {
                setConnectState(0);
                callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            }
        }
    }

    //
    // Public Section
    //

    @Override
    protected void callback_onConnected(final DeviceSettings deviceSettings)
    {
        MyLog.info("");
        // The CONNECTED state is published before the settings reach the callback, even when no
        // callback is set.
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if(callback == null)
            return;
        callback.onConnected(deviceSettings);
    }

    @Override
    protected void callback_onDisconnected()
    {
        if(callback == null)
            return;
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose() {
        if(callback == null)
            return;
        callback.onClosed();
    }

    @Override
    protected void callback_onError(final Connector_Error error)
    {
        MyLog.info("" + error.toString());
        // Skipping disconnect for the permission error prevents a loop, since
        // command_BT_Disconnected reports that same error when permission is missing.
        if (error != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if(callback == null)
            return;
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String message)
    {
        if(callback == null)
            return;
       callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice stateDevice)
    {
        if(callback == null)
            return;
        callback.onConnectionStateChange(stateDevice);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper)
    {
        // Only replaces the helper reference; connection state and pending timers are untouched.
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(final int rssi)
    {
        if(callback == null)
            return;
        callback.onRSSI(rssi);
    }

    @Override
    public void setStartSport()
    {
        MyLog.info("");
        //Alle Daten des aktuellen Empfans brauche ich als Offset für das Training
        aktuelleSportDaten.copyTo(startSportDaten);
        this.level = 1;
        startSportDaten.setAktiv(1);
        startSportDaten.setLevel(level);
    }

    @Override
    public void setPauseSport()
    {
        MyLog.info("");
        this.level = 1;
        // Clearing the active flag makes decodeSportDaten send the cadence-only record and makes a
        // lost link a plain disconnect.
        startSportDaten.setAktiv(0);
        startSportDaten.setLevel(level);
    }

    @Override
    public void setResetSport()
    {
        MyLog.info("");
        this.level = 1;
        startSportDaten.setAktiv(0);
        startSportDaten.setLevel(level);
    }

    @Override
    public void setUseWatt(boolean value)
    {
        MyLog.info("");
        //Nicht vorhanden
    }
    @Override
    public void setWatt(float value)
    {
        MyLog.info("");
        //Nicht vorhanden
    }

    @Override
    public void setWeiterStartSport(int counter)
    {

    }

    @Override
    public void setLevel(float value)
    {
        MyLog.info("");
        // Fractional values are truncated, so 3.7 becomes level 3; the device is not told.
        this.level = (int)value;
    }

    @Override
    public void setIncline(float value)
    {
        MyLog.info("");
        //Nicht vorhanden
    }

    @Override
    public void setLevelIncline(float levelValue, float inclineValue)
    {
        // The incline argument is only logged; only the level is kept.
        MyLog.info("New level:" + levelValue + "New incline:" + inclineValue);
        //Nicht vorhanden
        this.level = (int)levelValue;
    }

    @Override
    public void destroy()
    {
        MyLog.info("");
        // Closes the link and cancels timers before the base class cleans up.
        command_BT_Close();
        super.onDestroy();
    }

    private class UpdateSportInfo implements Runnable
    {

        @Override
        public void run()
        {
            // Sending is skipped once clearConnectCallbacks has set the flag.
            if(removeUpdateSportInfo_Handler)
            {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            sendQueryData2Device();
        }
    }

    private class UpdateVerify implements Runnable
    {

        @Override
        public void run()
        {
            // Sending is skipped once clearConnectCallbacks has set the flag.
            if(removeUpdateVerify_Handler)
            {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            sendVerifyCmd();
        }
    }

    private byte gen_check_data(int cmd, int value)
    {
        // Truncation keeps only the low 8 bits of the sum, so the sign of widened byte arguments
        // does not change the result.
        return (byte)(cmd+value);
    }


    // Frame: [3] minutes, [4] seconds, [5..6] speed x10, [7..8] distance in 10 m,
    // [9] cadence, [10..11] calories x10, [12..13] strokes, [15] heart rate
    private void decodeSportDaten(byte[] datas)
    {
        // Time is rebuilt as total seconds: minutes 5 and seconds 30 give 330, later split again
        // into 5 and 30.
        int min = datas[3]&0xff;
        int sec = datas[4]&0xff;
        int timeSec = min * 60 + sec;

        int distance = ((datas[7]&0xff) << 8) + (datas[8]&0xff);
        // Distance counts 10 m units: bytes 0x01 0x2C give 300, so 3000 m.
        int distanceInMeter = (int)(distance * 10.0f);

        int kcal = ((datas[10]&0xff) << 8) + (datas[11]&0xff);
        // Calories arrive in tenths and the int cast truncates: 0x00 0x7B is 123, so 12.
        int calorie = (int)(kcal / 10.0f);

        int cadence = datas[9]&0xff;
        int rpm = cadence;

        int speed = ((datas[5]&0xff) << 8) + (datas[6]&0xff);
        // Speed arrives in tenths: 0x00 0xFA is 250, so 25.0.
        float f_speed = speed / 10.0f;

        int steps = ((datas[12]&0xff) << 8) + (datas[13]&0xff);
        int strokes = steps;
        int hrt = datas[15]&0xff;
        int reserve = 0;

        // Current absolute values replace the previous record; setStartSport copies this object as
        // the workout baseline.
        aktuelleSportDaten = new SportData(System.currentTimeMillis(),
                timeSec / 60,
                timeSec % 60,
                distanceInMeter,
                calorie,
                0,
                rpm,
                0,
                f_speed,
                0f,
                (float)level,
                strokes,
                0,
                hrt,
                SportDataTyp.Sport,
                0, // Pause
                reserve);
        aktuelleSportDaten.setSportTarget(sportTarget);

        // Without an active workout, the callback gets this record with the cadence in the slot
        // where the rpm goes above and zeros in the numeric slots.
        SportData sportData_startOffset = new SportData(System.currentTimeMillis(),
                0,
                0,
                0,
                0,
                0,
                cadence,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                SportDataTyp.Sport,
                0, // Pause
                reserve);

        if(startSportDaten.getAktiv() == 1)
        {
            sportData_startOffset.setAktiv(1);
            // Cumulative values become deltas against the baseline: 330 s now minus 300 s at start
            // gives 30 s, and 3000 m minus 2000 m gives 1000 m; rpm, spm, speed and level are
            // passed unchanged.
            sportData_startOffset.setAllTimeInSecond(aktuelleSportDaten.getAllTimeInSecond() - startSportDaten.getAllTimeInSecond());
            sportData_startOffset.setRpm(aktuelleSportDaten.getRpm());
            sportData_startOffset.setSpm(aktuelleSportDaten.getSpm());
            sportData_startOffset.setDistanceInMeter(aktuelleSportDaten.getDistanceInMeter() - startSportDaten.getDistanceInMeter());
            sportData_startOffset.setCalorie(aktuelleSportDaten.getCalorie() - startSportDaten.getCalorie());
            sportData_startOffset.setStrokes(aktuelleSportDaten.getStrokes() - startSportDaten.getStrokes());
            sportData_startOffset.setSpeed(aktuelleSportDaten.getSpeed());
            sportData_startOffset.setSportDataTyp(SportDataTyp.Sport);
            sportData_startOffset.setLevel(aktuelleSportDaten.getLevel());
        }
        // Decoding still updates aktuelleSportDaten when no callback is set; only the delivery is
        // skipped.
        if(callback == null)
            return;
        callback.onSportData(sportData_startOffset);
    }



    private void startSportInfoRefresh()
    {
        removeUpdateSportInfo_Handler = false;
        // Removing first keeps at most one poll pending, even though every qualifying frame calls
        // this.
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
        mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, 1000);
    }

    private void startVerify()
    {
        removeUpdateVerify_Handler = false;
        // No earlier post is removed, so each entry into the verify case queues another verify
        // run.
        mUpdateVerify_Handler.postDelayed(mUpdateVerify_Runnable, 2000);
    }

    private void clearConnectCallbacks()
    {
        MyLog.info("");
        // Setting the flags as well as removing the callbacks makes a run that still fires return
        // without writing.
        removeUpdateSportInfo_Handler = true;
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
        removeUpdateVerify_Handler = true;
        mUpdateVerify_Handler.removeCallbacks(mUpdateVerify_Runnable);
    }
}
