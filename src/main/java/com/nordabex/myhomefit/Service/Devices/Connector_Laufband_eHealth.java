/*
 * Drives a treadmill over a Bluetooth LE serial-port service. After the GATT connection, service
 * discovery and enabling notifications on the read characteristic, it sends a test frame every 500
 * ms until the device answers, then initializes it, reads its speed and incline limits and keeps
 * polling its state. Outgoing frames after the test frame go into the mListDate queue, and one
 * scheduled task resends the head frame on each tick until the write callback removes it. Incoming
 * notifications go to command_BT_ReadURAT, which dispatches on the reply code, queues follow-up
 * commands and turns status frames into SportData for the callback. Most reported errors close the
 * GATT connection before they are forwarded.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.nordabex.myhomefit.Fields.BluetoothDataModel;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Connector_Laufband_eHealth extends Connector_Base
{
    /**
     * Period in milliseconds for the first schedule of the send task in startSportDataRefresh;
     * later reschedules pass 500 or 200 directly.
     */
    final long updateSportInfoTime = 500;
    /**
     * Standard client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the device push changes of the read characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Service that holds both characteristics; send_command and setCharacteristicNotification each
     * look it up again on every call rather than caching it.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Cached from the last decoded status frame. setLevel and setIncline send the cached value of
     * the other field, so changing one keeps the other as the device last reported it.
     */
    private float level;
    private float incline;
    private int distance;
    private int calory;
    private int hrc;
    /**
     * Passed into every SportData; set to 1 only by an 0xDD reply with code 0x0A and reset to 0 by
     * the other handled replies.
     */
    private byte safety;
    /**
     * Run status byte from the last status frame; 0 makes a 0xD3 reply queue the finish command,
     * and a nonzero value turns a GATT disconnect into a BluetoothConnection_Lost error.
     */
    private int playMode;
    private int timeMinute;
    private int timeSecond;
    /**
     * Set by the 0xD1 reply; decides whether the send task refills an empty queue with a state
     * poll or with another init frame.
     */
    private boolean initOK;
    private int countdown;

    public Connector_Laufband_eHealth(Context context,Connector_Base_Helper connector_base_helper, Connector_Interface callback)
    {
        super(context, connector_base_helper, callback);
    }

    /**
     * Static, so the count also covers test runs scheduled by other instances.
     */
    private static int mConnectRetry =0;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * connector.
     */
    private final Handler mTestDeviceConnection_Handler = new Handler();
    private final Runnable mTestDeviceConnection_Runnable = new TestDeviceConnection(this);
    /**
     * Handshake loop: sends the test frame directly, bypassing the queue, because the send task
     * only starts once the device has answered.
     */
    private class TestDeviceConnection implements Runnable
    {
        final Connector_Laufband_eHealth outerClass;

        TestDeviceConnection(Connector_Laufband_eHealth outerClass) {
            this.outerClass = outerClass;
        }
        @Override
        public void run()
        {
            // mConnectRetry is static, so it is shared by every instance. Runs 1 to 14 each send a
            // test frame 500 ms apart. Run 15 reports Protokoll_Timeout and resets the counter,
            // and command_BT_Connected resets it when a new test starts.
            mConnectRetry++;
            if(mConnectRetry < 15) // Max 15 Retrys
            {
                MyLog.info("Test Device Start");
                // clearConnectCallbacks sets this flag when the 0xD0 answer arrives or on close,
                // so a run already posted stops without sending or posting again.
                if(removeTestDeviceConnection_Handler)
                {
                    MyLog.warn("TestDeviceConnection wird nicht mehr ausgeführt");
                    return;
                }
                outerClass.command_TestDevice();
                // Reposts itself instead of using a fixed-rate schedule, so removeCallbacks in
                // clearConnectCallbacks can cancel the next run.
                outerClass.mTestDeviceConnection_Handler.postDelayed(outerClass.mTestDeviceConnection_Runnable, 500);
            }
            else if(mConnectRetry == 15)
            {
                mConnectRetry=0;
                MyLog.warn("Connected Error");
                outerClass.callback_onError(Connector_Error.Protokoll_Timeout);
            }
        }
    }
    private  boolean removeTestDeviceConnection_Handler =false;
    /**
     * Runs once the notification descriptor write succeeds; it starts the test-frame handshake and
     * resets the state left by a previous connection.
     */
    private void command_BT_Connected()
    {
        MyLog.info("");
        initOK=false;
        stopAktiv=false;
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        if(connector_base_helper != null && connector_base_helper.getHometrainer() != null)
        {
            // When true, decodeSportDaten multiplies the decoded distance by 10.
            distanceDivider = connector_base_helper.getHometrainer().isUseDatabaseLevel();
        }

        // Must be cleared before posting, otherwise the first run would see the flag from the last
        // close and stop at once.
        removeTestDeviceConnection_Handler =false;
        mConnectRetry = 0;
        mTestDeviceConnection_Handler.postDelayed(mTestDeviceConnection_Runnable, 500);
    }

    /**
     * Reports the loss with RSSI 0 and then closes the GATT and clears all connection state.
     */
    private void command_BT_Disconnected()
    {
        MyLog.info("");
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    /**
     * clearConnectCallbacks runs first so neither the test loop nor the send task keeps writing to
     * a GATT that is being closed.
     */
    private void command_BT_Close()
    {
        MyLog.info("");
        clearConnectCallbacks();
        if(Utils.checkAndroid12BluetoothPermission(context))
        {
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
            catch(Exception e) {MyLog.error(e.getMessage());}
            // With mBluetoothGatt and mBluetoothInfo null, later send_command calls fail early and
            // report an error instead of writing.
            mBluetoothGatt = null;
        }
        stopAktiv=false;
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        // Cleared so the next 0xD1 reply builds new settings for whichever device connects next.
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }


    private DeviceSettings deviceSettings = null;
    /**
     * Each reply code is the request code plus 0x10 (0xC0 answers as 0xD0, 0xC3 as 0xD3), read
     * from byte 1. Byte 2 of the requests holds the payload length and the last byte the checksum.
     * Any exception while parsing, such as a frame too short for the indexes read, is only logged.
     */
    private void command_BT_ReadURAT(byte[] bArr)
    {
        // Called for every received frame, whatever its code, before it is parsed.
        startTimeOut();
        try
        {
            MyLog.info("bArr[1]=" + ByteUtiles.byteToint(bArr[1])+ " Länge="+bArr.length + " ("+ ByteUtiles.byteArraytoHexString(bArr) + ")");

            switch(bArr[1])
            {
                case (byte)0xD0: //-48
                    MyLog.info("Device Test success");
                    MyLog.info("RAW Device Test: (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
                    safety = 0;
                    // Order matters: clearConnectCallbacks also shuts down the send executor, so
                    // it must run before startSportDataRefresh creates a new one, or the new task
                    // would be stopped at once.
                    clearConnectCallbacks();
                    callback_onMessage(context.getString(R.string.connector_ehealth_message_1));
                    // Queued before the executor starts, so the first tick, which runs with zero
                    // delay, sends the init frame.
                    command_InitDevice();
                    startSportDataRefresh(); // Until Device Ansers
                break;

                case (byte)0xD1: //-47
                    MyLog.info("Init Device success");

                    initOK=true;
                    callback_onMessage(context.getString(R.string.connector_ehealth_message_2));
                    MyLog.info("RAW DeviceSettings: (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
                    // Speeds come in tenths, so a byte of 0x64 (100) gives 10.0; incline bytes are
                    // whole units.
                    float minSpeed = ByteUtiles.byteToint(bArr[3])/10f;
                    float maxSpeed = ByteUtiles.byteToint(bArr[4])/10f;
                    float minIncline = ByteUtiles.byteToint(bArr[5]);
                    float maxIncline = ByteUtiles.byteToint(bArr[6]);
                    safety = 0;

                    deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, minSpeed,maxSpeed,minIncline,maxIncline,0,(byte)1,(byte)0,(byte)1);
                    // A speed step of 0.1 matches command_SetSpeedIncline, which sends level times
                    // 10 as an integer.
                    deviceSettings.setStepLevel(0.1f);
                    deviceSettings.setStepIncline(1f);

                    MyLog.info("DeviceSettings: " + deviceSettings.toString());
                    callback_onConnected(deviceSettings);
                    // Starts the reset chain: the 0xC4 frame is answered by 0xD4, which queues
                    // 0xC5; its 0xD5 answer queues 0xC6; the 0xD6 answer ends it.
                    setResetSport(); //Löschen
                    break;

                case (byte)0xD6: //-42
                    MyLog.info("SportDataFinished");
                    safety = 0;

                    // isModeOperation is set by command_Clear or command_Mode and cleared by any
                    // queued 0xC3 command, so the poll here runs only if no such command was
                    // queued during the chain.
                    if(isModeOperation)
                    {
                        MyLog.info("isModeOperation");
                        command_GetState();
                    }

                    isSetMode = false;
                    break;
                case (byte)0xD5: //-43
                    MyLog.info("SportDataCleared");
                    safety = 0;
                    command_Sport_DataFinish();
                    break;
                case (byte)0xD4: //-44
                    MyLog.info("set Mode success");
                    safety = 0;
                    command_Sport_Data();
                    break;

                case (byte)0xD3: //-45
                    MyLog.info("get StateDevice success");
                    safety = 0;
                    // Decoding is skipped only while both flags are true, which happens only after
                    // command_Mode and before its 0xD6 reply.
                    if(!isModeOperation || !isSetMode)
                        decodeSportDaten(bArr);
                    // playMode is the value just decoded, or the previous one when decoding was
                    // skipped.
                    if(playMode == 0)
                    {
                        MyLog.info("Playmode=0");
                        command_Sport_DataFinish();
                    }

                    if(isModeOperation && playMode != 0)
                    {
                        MyLog.info("isModeOperation && playmode != 0");
                        command_GetState();
                    }

                    break;
                 case (byte)0xDD: //-35
                     MyLog.error("Connection Error : "+ ByteUtiles.byteToint(bArr[3]));
                     // Code 0x0A does not disconnect: it sets safety to 1 and resends the cached
                     // values so the callback sees the flag. Any other code reports
                     // Device_Send_Error, which callback_onError turns into a disconnect.
                     if(bArr[3] == 0x0A)
                     {
                         safety =1;
                         sendSportDaten();
                     }
                     else
                     {
                         callback_onError(Connector_Error.Device_Send_Error);
                     }
                     break;

                default:
                    MyLog.error("Unbekannt bArr[1]=" + ByteUtiles.byteToint(bArr[1])+ " Länge="+bArr.length + " ("+ ByteUtiles.byteArraytoHexString(bArr) + ")");
                    break;
            }
        }
        catch(Exception e){MyLog.error(e.getMessage());}
    }

    /**
     * Writes one frame to the write characteristic and returns whether Android accepted the write;
     * completion arrives later in onCharacteristicWrite. Each early false also reports an error,
     * and all of these except the permission error make callback_onError disconnect.
     */
    private boolean send_command(byte[] bArr)
    {
        if(mBluetoothInfo == null)
        {
            MyLog.error("mBluetoothInfo null");
            callback_onError(Connector_Error.BluetoothInfo_Null);
            return false;
        }
        if (mBluetoothGatt == null)
        {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }

        if(Utils.checkAndroid12BluetoothPermission(context))
        {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        BluetoothGattService txService = mBluetoothGatt.getService(SERIAL_PORT);
        if (txService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic txCharacteristic;
        txCharacteristic = txService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (txCharacteristic == null)
        {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        txCharacteristic.setValue(bArr);
        // The queue only moves on when onCharacteristicWrite arrives for these writes, since that
        // callback removes the head frame.
        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        boolean status = mBluetoothGatt.writeCharacteristic(txCharacteristic);
        if(!status)
            MyLog.debug("Tx charateristic write error or busy");

        return status;
    }

    /**
     * Removes the head frame on any status, so a write reported as failed is not retried from
     * here.
     */
    private void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        if (status == BluetoothGatt.GATT_SUCCESS)
            MyLog.info("sendquit positiv Data: " + ((characteristic != null && characteristic.getValue() != null) ? ByteUtiles.byteArraytoHexString(characteristic.getValue()) : "" ));
        else
            MyLog.warn("sendquit negativ");

        try
        {
            // Locks the list so the removal cannot interleave with the send task's check-then-send
            // block, which holds the same lock.
            synchronized (mListDate)
            {
            if (!mListDate.isEmpty())
            {
                MyLog.info("Awnserd mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                mListDate.remove(0);
            }
            }
        }
        catch (Exception e)
        {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Enabling notifications takes two steps: the local setCharacteristicNotification call and the
     * descriptor write to the device. Only the descriptor write's success callback continues the
     * connection via command_BT_Connected.
     */
    private void setCharacteristicNotification()
    {
        MyLog.info("");

        if (mBluetoothGatt == null)
        {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothGatt_Null);
            return;
        }

        if(Utils.checkAndroid12BluetoothPermission(context))
        {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        BluetoothGattService txService = mBluetoothGatt.getService(SERIAL_PORT);
        if (txService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return;
        }

        BluetoothGattCharacteristic txCharacteristic;
        txCharacteristic = txService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (txCharacteristic == null)
        {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            return;
        }

        MyLog.info("Characteristic Notification=" + mBluetoothGatt.setCharacteristicNotification(txCharacteristic, true));
        BluetoothGattDescriptor descriptor = txCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean bStatus = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor="+ bStatus);
        // Descriptor_Not_Initiated is in the error list that disconnects, so a rejected write ends
        // the connection attempt.
        if(!bStatus)
        {
            callback_onError(Connector_Error.BluetoothGatt_Descriptor_Not_Initiated);
        }
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        MyLog.info( Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        // Only frames from the read characteristic are parsed; other notifications are only
        // logged.
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid()))
            command_BT_ReadURAT(characteristic.getValue());
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        MyLog.info( Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        MyLog.info( Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        if (status == BluetoothGatt.GATT_SUCCESS && CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid()))
            command_BT_ReadURAT(characteristic.getValue());
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        MyLog.info("UUID " + descriptor.getUuid().toString() + " Status: " + status);
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        MyLog.info("UUID " + descriptor.getUuid().toString() + " Status: " + status);

        // The handshake starts only after the device has accepted the notification setting, so the
        // test frame's answer can arrive as a notification.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            command_BT_Connected();
        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        MyLog.info("newState: " + newState);
        if(Utils.checkAndroid12BluetoothPermission(context))
        {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        // Service discovery continues in btGattCallback_onServicesDiscovered, which enables
        // notifications when discovery succeeds.
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            startTimeOut();
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            // Status 133 while no internal scan is running starts a new search; a disconnect while
            // internScanAktiv is true takes the normal branch below.
            if (!internScanAktiv && status == 133) // 133 -> Error beim Verbinden, dann neu suchen
            {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            }
            else
            {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // Both branches end in command_BT_Disconnected, since BluetoothConnection_Lost is
                // in callback_onError's disconnect list; during a workout the error is also
                // forwarded to the callback.
                if(playMode != 0)
                {
                    MyLog.info("Workout aktiv -> send Error");
                    callback_onError(Connector_Error.BluetoothConnection_Lost);
                }
                else
                    command_BT_Disconnected();
                MyLog.info("Disconnected from GATT server. Status=" + status);
            }
        }
    }

    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        if (status == BluetoothGatt.GATT_SUCCESS)
            setCharacteristicNotification();
        else
            MyLog.warn("onServicesDiscovered received: " + status);
    }

    /**
     * Reports the CONNECTED state before handing the settings to the callback, even when callback
     * is null.
     */
    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings)
    {
        MyLog.info("");

        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (callback == null)
            return;
        callback.onConnected(deviceSettings);
    }

    @Override
    protected void callback_onDisconnected()
    {
        if (callback == null)
            return;
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose()
    {
        if (callback == null)
            return;
        callback.onClosed();
    }

    /**
     * Every listed constant except Bluetooth_No_Permission disconnects and closes before
     * forwarding. Keeping the permission error out avoids re-entering command_BT_Close, whose own
     * permission check reports this error.
     */
    @Override
    protected void callback_onError(Connector_Error connector_error)
    {
        MyLog.info(""+connector_error.toString());
        switch (connector_error)
        {
            case BluetoothConnection_Timeout: // Timeout beim Verbinden
            case BluetoothConnection_Failed:  // Konnte nicht Verbinden
            case BluetoothConnection_Lost:
            case BluetoothConnection_NoUUID_Found: // UUID wurde mit der Geräte Gattabfrage nicht gefunden
            case BluetoothGatt_No_Connection_Etablistate: // Kein Gatt Connection möglich
            case BluetoothGatt_Null:
            case BluetoothGatt_Service_Not_Found: // Service nicht gefunden
            case BluetoothGatt_Tx_Charateristic_Not_Found: // Charasticus nicht gefunden
            case BluetoothGatt_Rx_Charateristic_Not_Found:
            case BluetoothGatt_Tx_Charateristic_Write_Error: // Daten konnten nicht gesendet werden
            case BluetoothAdapter_Null:
            case BluetoothManager_Not_Initialize:
            case BluetoothManager_Not_Optain:
            case BluetoothInfo_Null:
            case BluetoothInfo_DeviceAddress_Empty: // BluetoothAdapter not initialized or unspecified address.
            case BluetoothInfo_DeviceAddress_Not_Found: // Device not found.  Unable to connect.
            case BluetoothGatt_Descriptor_Not_Initiated: // Das Gatt Descriptor konnte nicht initiiert werden
            case BluetoothGatt_Notification_Request_Not_Succesful:

            case BluetoothGatt_Charateristic_Not_Found:
            case Protokoll_Timeout: // Connect Protokoll Verbindungsfehler
            case HomeTrainer_Null:
            case SportData_Null:
            case User_Null:
            case Channel_Not_Available:
            case ANT_Adapter_Not_Available:
            case Missing_Dependency:
            case RequestAccess_Failed:
            case ANT_Cancelled:
            case FTMS_Error_No_Resistance_Level_Data:  // Keine Resistance Level definiert
            case Security_code_incorrect: // Code beim koppeln nicht gleich

            case Bad_Request_Parameters:
            case PluginLib_Upgrade_Required:
            case Simulator:
            case Unrecognized:
            case Undefined:

            case Device_Send_Error_E00:
            case Device_Send_Error_E01:
            case Device_Send_Error_E02:
            case Device_Send_Error_E03:
            case Device_Send_Error_E04:
            case Device_Send_Error_E05:
            case Device_Send_Error_E06:
            case Device_Send_Error_E07:
            case Device_Send_Error_E08:
            case Device_Send_Error_E09:
            case Device_Send_Error_E10:
            case Device_Send_Error_E11:
            case Device_Send_Error:

                command_BT_Disconnected();
            break;
            case Bluetooth_No_Permission: // dann weiter senden
                break;
        }
        if (callback == null)
            return;
        callback.onError(connector_error);
    }
    @Override
    protected void callback_onMessage(String message)
    {
        if (callback == null)
            return;
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state)
    {
        if (callback == null)
            return;
        callback.onConnectionStateChange(state);
    }

    /**
     * Only stores the helper; distanceDivider is read from it again at the next
     * command_BT_Connected.
     */
    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper)
    {
        this.connector_base_helper=connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi)
    {
        if (callback == null)
            return;
        callback.onRSSI(rssi);
    }

    /**
     * Clears stopAktiv so speed and incline changes are sent again, then queues the 0x01 start
     * frame.
     */
    @Override
    public void setStartSport()
    {
        MyLog.info("");
        stopAktiv=false;
        command_Start();
    }

    /**
     * Queues the 0x02 stop frame rather than the 0x04 pause frame, and sets stopAktiv so setLevel,
     * setIncline and setLevelIncline are ignored until start or reset.
     */
    @Override
    public void setPauseSport()
    {
        MyLog.info("");
        stopAktiv=true;
        command_Stop();
    }

    /**
     * Also called after the 0xD1 reply, so every new connection begins with the reset chain.
     */
    @Override
    public void setResetSport()
    {
        MyLog.info("");
        stopAktiv=false;
        command_Clear();
    }

    /**
     * This device takes no watt target; the call only logs.
     */
    @Override
    public void setUseWatt(boolean useWatt)
    {
        MyLog.info("");
        return;
    }

    @Override
    public void setWatt(float watt)
    {
        MyLog.info("");
        return;
    }

    private boolean stopAktiv =false;
    @Override
    public void setLevel(float level)
    {
        MyLog.info("level:" + level);

        if(stopAktiv)
        {
            MyLog.info("StopAktiv -> kein Level");
            return;
        }
        command_SetSpeedIncline(level,incline);
    }

    @Override
    public void setIncline(float incline)
    {
        MyLog.info("incline:" + incline);

        if(stopAktiv)
        {
            MyLog.info("StopAktiv -> kein Level");
            return;
        }
        command_SetSpeedIncline(level,incline);
    }

    @Override
    public void setLevelIncline(float newLevel, float newIncline)
    {
        MyLog.info("New level:" + newLevel + "New incline:" + newIncline);

        if(stopAktiv)
        {
            MyLog.info("StopAktiv -> kein Level");
            return;
        }
        command_SetSpeedIncline(newLevel,newIncline);
    }

    /**
     * Closes the connection and its timers before the base class cleanup.
     */
    @Override
    public void destroy()
    {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }
    @Override
    public void setWeiterStartSport(int counter)
    {
        //Nicht definiert
    }


    /**
     * FIFO of frames waiting to be sent; the head is resent on each tick until the write callback
     * removes it or its send count reaches 20. The synchronized wrapper covers single calls;
     * compound steps also lock on the list.
     */
    private final List<BluetoothDataModel> mListDate = Collections.synchronizedList(new ArrayList<>());

    /**
     * startTimeOut is only called when the write was accepted.
     */
    private void command_TestDevice()
    {
        MyLog.info("");
        byte[] cmd = new byte[4];
        cmd[0] = (byte)0xF0; //-16;
        cmd[1] = (byte)0xC0;//-64;
        cmd[2] = (byte)0x00;

        cmd[3] = ByteUtiles.byteChecksum(cmd);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(cmd)+ ")");
        if(send_command(cmd))
            startTimeOut();
    }

    /**
     * Only queued; it goes out on the send task's next tick. The send task also queues it whenever
     * the queue is empty and initOK is still false.
     */
    private void command_InitDevice()
    {
        MyLog.info("");
        BluetoothDataModel m = new BluetoothDataModel();
        byte[] cmd = new byte[6];
        cmd[0] = (byte)0xF0;//-16;
        cmd[1] = (byte)0xC1; //-63
        cmd[2] = (byte)0x02; // Länge payload

        cmd[3] = (byte) 0;
        cmd[4] = (byte) 0;
        cmd[5] =  ByteUtiles.byteChecksum(cmd);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(cmd) + ")");
        m.setData(cmd);
        mListDate.add(m);
    }

    private boolean isModeOperation = false;
    private boolean isSetMode = false;
    /**
     * Sub-command 0x00 asks for state, answered with a 0xD3 status frame. The send task queues
     * this whenever the queue is empty after init, which keeps the status polling going.
     */
    private void command_GetState()
    {
        BluetoothDataModel m = new BluetoothDataModel();
        byte[] cmd = new byte[7];
        cmd[0] = (byte)0xF0; //-16;
        cmd[1] = (byte)0xC3;
        cmd[2] = (byte)0x03; // Länge payload
        cmd[3] = (byte)0x00;
        cmd[4] = (byte)0x00;
        cmd[5] = (byte)0x00;
        cmd[6] = ByteUtiles.byteChecksum(cmd);

        isModeOperation = false;
        m.setData(cmd);
        mListDate.add(m);
    }

    /**
     * Speed is sent in tenths and incline as a truncated integer: incline 2.7 is sent as 2.
     */
    private void command_SetSpeedIncline(float level, float incline)
    {
        BluetoothDataModel m = new BluetoothDataModel();
        byte[] cmd = new byte[7];
        cmd[0] = (byte)0xF0; //-16;
        cmd[1] = (byte)0xC3;
        cmd[2] = (byte)0x03; // Länge payload
        cmd[3] = (byte)0x03; // Command Status
        cmd[4] = ByteUtiles.intToByte(((int)(level*10)));
        cmd[5] = ByteUtiles.intToByte(((int)(incline)));
        cmd[6] = ByteUtiles.byteChecksum(cmd);

        m.setData(cmd);
        mListDate.add(m);
        isModeOperation = false;
    }

    /**
     * Sent after the 0xD5 reply or when a status frame shows playMode 0; its 0xD6 reply ends the
     * mode sequence.
     */
    private void command_Sport_DataFinish()
    {
        BluetoothDataModel m = new BluetoothDataModel();
        byte[] cmd = new byte[5];
        cmd[0] = (byte)0xF0; //-16;
        cmd[1] = (byte)0xC6;
        cmd[2] = (byte)0x01; // Länge payload
        cmd[3] = (byte)0x01;
        cmd[4] = ByteUtiles.byteChecksum(cmd);
        m.setData(cmd);
        mListDate.add(m);
    }

    /**
     * Sends zero time, distance and calories; the distance value 0 split into high and low bytes
     * gives 0 and 0.
     */
    private void command_Sport_Data()
    {
        BluetoothDataModel m = new BluetoothDataModel();
        byte[] cmd = new byte[14];
        cmd[0] = (byte)0xF0; //-16;
        cmd[1] = (byte)0xC5;
        cmd[2] = (byte)0x0A; // Länge payload

        cmd[3] = 0; // Sekunde
        cmd[4] = 0; //Minute

        int value = 0;
        byte high = (byte)(value >> 8);
        byte low = (byte)(value & 0xff);
        cmd[5] = high;
        cmd[6] = low; //Distance

        cmd[7] = 0; // Calorien 0-9999
        cmd[8] = 0; // Calorien 0-9999
        cmd[9] = 0;
        cmd[10] = 0;
        cmd[11] = 0;
        cmd[12] = 0;
        cmd[13] = ByteUtiles.byteChecksum(cmd);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(cmd) + ")");
        m.setData(cmd);
        mListDate.add(m);
    }


    /**
     * Builds the same bytes as command_Clear, but also sets isSetMode, so 0xD3 replies are not
     * decoded until the 0xD6 reply clears it.
     */
    private void command_Mode()
    {
        BluetoothDataModel m = new BluetoothDataModel();
        byte[] cmd = new byte[9];
        cmd[0] = (byte)0xF0; //-16;
        cmd[1] = (byte)0xC4;
        cmd[2] = (byte)0x05; // Länge payload

        cmd[3] = (byte)0x00;

        cmd[4] = (byte)25;
        cmd[5] = (byte)1;

        cmd[6] = (byte)0xAF;
        cmd[7] = (byte)0x4B;

        cmd[8] = ByteUtiles.byteChecksum(cmd);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(cmd) + ")");
        m.setData(cmd);
        mListDate.add(m);
        isModeOperation = true;
        isSetMode = true;
    }

    private void command_Clear()
    {
        BluetoothDataModel m = new BluetoothDataModel();
        byte[] cmd = new byte[9];
        cmd[0] = (byte)0xF0; //-16;
        cmd[1] = (byte)0xC4;
        cmd[2] = (byte)0x05; // Länge payload

        cmd[3] = (byte)0x00;

        cmd[4] = (byte)25;
        cmd[5] = (byte)1;

        cmd[6] = (byte)0xAF;
        cmd[7] = (byte)0x4B;

        cmd[8] = ByteUtiles.byteChecksum(cmd);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(cmd) + ")");
        m.setData(cmd);
        mListDate.add(m);
        isModeOperation = true;
    }

    /**
     * Sub-command 0x01 starts the belt; clearing isModeOperation stops a pending 0xD6 or 0xD3
     * reply from queuing another state poll.
     */
    private void command_Start()
    {
        BluetoothDataModel m = new BluetoothDataModel();
        byte[] cmd = new byte[7];
        cmd[0] = (byte)0xF0; //-16;
        cmd[1] = (byte)0xC3;
        cmd[2] = (byte)0x03; // Länge payload
        cmd[3] = (byte)0x01; //Start
        cmd[4] = (byte)0x03;
        cmd[5] = (byte)0x03;
        cmd[6] = ByteUtiles.byteChecksum(cmd);

        m.setData(cmd);
        mListDate.add(m);
        isModeOperation = false;
    }

    private void command_Stop()
    {
        BluetoothDataModel m = new BluetoothDataModel();
        byte[] cmd = new byte[7];
        cmd[0] = (byte)0xF0; //-16;
        cmd[1] = (byte)0xC3;
        cmd[2] = (byte)0x03; // Länge payload
        cmd[3] = (byte)0x02; //Stop
        cmd[4] = (byte)0x03;
        cmd[5] = (byte)0x03;
        cmd[6] = ByteUtiles.byteChecksum(cmd);


        m.setData(cmd);
        mListDate.add(m);
        isModeOperation = false;
    }

    private void command_Pause()
    {
        BluetoothDataModel m = new BluetoothDataModel();
        byte[] cmd = new byte[7];
        cmd[0] = (byte)0xF0; //-16;
        cmd[1] = (byte)0xC3;
        cmd[2] = (byte)0x03; // Länge payload
        cmd[3] = (byte)0x04; //Pause
        cmd[4] = (byte)0x03;
        cmd[5] = (byte)0x03;
        cmd[6] = ByteUtiles.byteChecksum(cmd);

        m.setData(cmd);
        mListDate.add(m);
        isModeOperation = false;
    }

    /**
     * Copied from the hometrainer settings in command_BT_Connected.
     */
    private boolean distanceDivider = false;

//    Time second high: 0 x 00
//    Time second low: 0 x 2B – 43 sec
//    Time minute high: 0 x 00
//    Time minute low: 0 x 0E – 14 min
//    Distance high: 0 x 01
//    Distance low: 0 x 7D – 381,3 m
//    Calories high: 0x00
//    Calories low:0 x 11 – 17 kcal
//    Heart rate: 0 x 00 – 0 beats/min
//    Belt speed: 0 x 64 – 10.0 km/h
//    Incline: 0 x 00 – 0 %
//    NA high: 0 x 03
//    NA low: 0 x 00
//    Run mode: 0 x 01 – Quick start
//    Equipment run status: 0 x 03 – successful start
//    Count-down: 0 x 40 – 64
//    Step: 0x04
//    Step exchange
//    Error code: 0 x 00 – no error

    private void decodeSportDaten( byte[] bArr)
    {
        // Distance is high times 100 plus low, times 10: bytes 3 and 81 give (300 + 81) * 10 =
        // 3810, or 38100 when distanceDivider is true. Calories use the same pairing without the
        // factor, so bytes 0 and 17 give 17.
        timeSecond = ByteUtiles.byteToint(bArr[3]);
        timeMinute = ByteUtiles.byteToint(bArr[4]);
        distance = (ByteUtiles.byteToint(bArr[5])*100+ByteUtiles.byteToint(bArr[6]))*10;
        if(distanceDivider)
            distance =  (distance*10);
        calory = ByteUtiles.byteToint(bArr[7])*100+ByteUtiles.byteToint(bArr[8]);
        hrc = ByteUtiles.byteToint(bArr[9]);
        level =  ByteUtiles.byteToint(bArr[10])/10f;
        incline = ByteUtiles.byteToint(bArr[11]);
        int stepHigh = ByteUtiles.byteToint(bArr[12]);
        int stepLow = ByteUtiles.byteToint(bArr[13]);
        // Read from byte 14 and mapped to a SportData state by sendSportDaten.
        playMode = ByteUtiles.byteToint(bArr[14]);  // 3 inSport - 4 Pause 5 = Stop
        int runMode = ByteUtiles.byteToint(bArr[15]);
        countdown = ByteUtiles.byteToint(bArr[16]);
        int step = ByteUtiles.byteToint(bArr[17]);
        int stepExchange = ByteUtiles.byteToint(bArr[18]);

        sendSportDaten();
    }
    /**
     * Maps playMode to a state: 3 gives state 1, 4 gives state 2, 5 gives state 1 with
     * HINT_STOPPING, and any other value gives state 0 with hint 0. The cached values are sent, so
     * a call without a new decode repeats the last reading.
     */
    private void sendSportDaten()
    {

        int hint=0;
        int state=0;

        if(playMode==3)
        {
            hint = 0;
            state=1;
        }

        if(playMode==4)
        {
            state=2;
        }

        if(playMode==5)
        {
            hint=SportData.HINT_STOPPING;
            state=1;
        }

        SportData sportData = new SportData(System.currentTimeMillis(),timeMinute, timeSecond,distance,calory,0,hrc,0,level,incline,level,0,0,state,SportDataTyp.Sport,safety,countdown);
        sportData.setHint(hint);

        if (callback == null)
            return;
        callback.onSportData(sportData);
    }

    private ScheduledExecutorService mUpdateSportInfoExecutor;
    private ScheduledFuture<?> mUpdateSportInfoFutureTask;

    /**
     * Shuts down any previous executor, then starts one send task at once with a 500 ms period.
     * The flag is reset first so the new task is not stopped by an earlier clearConnectCallbacks.
     */
    private void startSportDataRefresh()
    {
        MyLog.info("");
        removeUpdateSportInfo_Handler=false;
        if(mUpdateSportInfoExecutor!=null)
            mUpdateSportInfoExecutor.shutdown();

        synchronized (this)
        {
            mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, 0, updateSportInfoTime, TimeUnit.MILLISECONDS);
        }
    }

    private  boolean removeUpdateSportInfo_Handler =false;
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);


    private class UpdateSportInfo implements Runnable
    {
        final Connector_Laufband_eHealth outerClass;

        UpdateSportInfo(Connector_Laufband_eHealth outerClass) {
            this.outerClass = outerClass;
        }
        @Override
        public void run() {

            // Set by clearConnectCallbacks so a tick already running or queued does nothing after
            // shutdown.
            if(removeUpdateSportInfo_Handler)
            {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            if(MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("mListDate.size " + mListDate.size());

            // The refill, the attempt check and the send all run under one lock, so the write
            // callback cannot remove the head in between.
            synchronized (mListDate)
            {
            // An empty queue is refilled before sending, so every tick sends something: init
            // frames until 0xD1 arrives, then state polls.
            if(mListDate.size()<1)
            {
                if(initOK)
                {
                    outerClass.command_GetState();
                }
                else
                {
                    outerClass.command_InitDevice();
                }
            }

            // Counts sends of the head frame: after 20 attempts it is dropped and a write error is
            // reported, which disconnects. If every send fails, the 200 ms retry period makes that
            // about 4 seconds.
            if(mListDate.get(0).getSendCount()>=20)
            {
                MyLog.error("SendCount >= 20 mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                try
                {
                    mListDate.remove(0);
                    outerClass.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);

                }
                catch(Exception e)
                {
                    MyLog.warn(e.getMessage());
                }
            }
            else
            {
                boolean status = false;
                try
                {
                    mListDate.get(0).setSendCount(mListDate.get(0).getSendCount()+1);
                    status = send_command(mListDate.get(0).getData());
                }
                catch(Exception e)
                {
                    MyLog.info(e.getMessage());
                }

                // A rejected write reschedules at 200 ms and returns, skipping the reset to 500 ms
                // below.
                if (!status)
                {
                    MyLog.warn("Daten konnten nicht versendet werden");
                    changeUpdateSportInfoInterval(200);
                    return;
                }
            }
            }
            // Each tick reschedules the task, so the period always follows the outcome of the last
            // send.
            changeUpdateSportInfoInterval(500);

        }
    }
    /**
     * Stops both timers: the flags stop runs already dispatched, removeCallbacks drops the pending
     * test run, and shutdown prevents new send ticks.
     */
    private void clearConnectCallbacks()
    {
        MyLog.info("");

        removeTestDeviceConnection_Handler=true;
        mTestDeviceConnection_Handler.removeCallbacks(mTestDeviceConnection_Runnable);

        removeUpdateSportInfo_Handler=true;
        if(mUpdateSportInfoExecutor!=null)
            mUpdateSportInfoExecutor.shutdown();
    }

    /**
     * Replaces the current schedule with a new one whose first run is one interval away; zero or
     * negative intervals leave the schedule unchanged. Synchronized on this, like the executor
     * setup in startSportDataRefresh.
     */
    public synchronized void changeUpdateSportInfoInterval(long interval)
    {
        if (interval > 0)
        {
            if (mUpdateSportInfoFutureTask != null)
            {
                mUpdateSportInfoFutureTask.cancel(true);
            }
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, interval, interval, TimeUnit.MILLISECONDS);
        }
    }
}
