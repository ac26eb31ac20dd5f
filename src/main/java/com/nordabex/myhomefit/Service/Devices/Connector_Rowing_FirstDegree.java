/*
 * Connects to a rowing machine over a BLE serial-port service, drives its start-up handshake
 * through a queue of request frames, and turns the device's notification frames into workout data
 * for a Connector_Interface callback. After a GATT connection, service discovery leads to
 * setCharacteristicNotification, whose descriptor write ends in btGattCallback_onDescriptorWrite.
 * That callback runs command_BT_Connected, which queues the first request and starts the
 * UpdateRequestList runnable. The runnable writes the head of requestList on a 200/400 ms timer.
 * btGattCallback_onCharacteristicChanged reassembles fragmented notifications into whole frames
 * for command_BT_ReadURAT. That parser queues the next handshake request for each reply and feeds
 * data frames into a start/pause state machine whose results go out through sendUpdate.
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
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Devices.FirstDegree.Config_1;
import com.nordabex.myhomefit.Service.Devices.FirstDegree.Config_2;
import com.nordabex.myhomefit.Service.Devices.FirstDegree.Config_3;
import com.nordabex.myhomefit.Service.Devices.FirstDegree.Data_1;
import com.nordabex.myhomefit.Service.Devices.FirstDegree.SubConfig_1;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Relies on state from Connector_Base (context, mBluetoothGatt, callback, connector_base_helper,
 * internScanAktiv and the timeout helpers). All workout counters are instance fields, reset on
 * each connection by command_BT_Connected and on demand by setSettings.
 */
public class Connector_Rowing_FirstDegree extends Connector_Base {

    /**
     * Protocol Specyfic
     */
    private boolean init_finished;

    /**
     * Built once the last handshake reply arrives and handed to callback_onConnected.
     * command_BT_Close sets it back to null.
     */
    private DeviceSettings deviceSettings = null;
    /**
     * A no-argument Handler is bound to the Looper of the thread that constructs the connector, so
     * UpdateRequestList always runs on that thread.
     */
    private Handler mUpdateRequestList_Handler = new Handler();
    private Runnable mUpdateRequestList_Runnable = new UpdateRequestList(this);
    /**
     * Checked at the top of UpdateRequestList.run. A run already posted before
     * clearConnectCallbacks stops there instead of sending and rescheduling itself.
     */
    private boolean removeUpdateRequestList_Handler = false;
    /**
     * FIFO of pending device commands, of which only index 0 is ever written. command_BT_ReadURAT
     * and setResetSport append to it, and UpdateRequestList removes from the front. Entries are
     * compared by byte content through contains(), so the same command is never queued twice.
     */
    private final List<BluetoothDataModel> requestList = new ArrayList<>();

    /**
     * The SERIAL_PORT service carries both the write characteristic used by send_command and the
     * read characteristic whose CLIENT_CHARACTERISTIC_CONFIG descriptor is written to turn on
     * notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString ("");
    private static final UUID SERIAL_PORT = UUID.fromString("");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("");


    /**
     * Only hands the arguments to Connector_Base; no Bluetooth activity starts here.
     */
    public Connector_Rowing_FirstDegree(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);

    }

    /**
     * Runs only after the notification descriptor write succeeds. It zeroes the play state and the
     * totals, queues sendAlive as the seed of the handshake, and starts the request timer. Every
     * later request is queued by command_BT_ReadURAT in reaction to device replies.
     */
    private void command_BT_Connected() {
        MyLog.info( "");
        callback_onMessage( context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange( StateDevice.PROTOCOL_CONNECTING);

        playMode = 0;
        playModeWarAktiv = false;
        // playModeFreigabe must be true or the watt-based start/pause detection in
        // command_BT_ReadURAT never runs.
        playModeFreigabe = true;
        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;
        lastWatt = 0;
        lastDistance = 0;
        lastCalory = 0;
        lastStroke = 0;

        distance = 0;
        calory = 0;
        watt  = 0;
        hrc  = 0;
        stroke  = 0;
        time500m  = 0;
        level  = 0;
        spm  = 0;

        // Cleared so that the DeviceSettings/onConnected block in command_BT_ReadURAT fires again
        // on this connection.
        init_finished = false;
        MyLog.info( "Init Kommunikation");
        /**
         * Die Kommunikation Starten
         */
        {
            BluetoothDataModel model;

            /**
             * Hier werden dann nachher die gewünschten Befehle an das Gerät eingereiht
             */
            model = sendAlive();
                // Appended behind whatever is already queued. The runnable posted just below sends
                // it on its first tick.
                requestList.add(model);
        }

        MyLog.info( "Starte Kommunikation");
        /**
         * Connection komplett
         * Starte den Timer, um die Anfragen an das Gerät zu senden
         */
        startSportDataRefresh();


    }
    /**
     * Reached from callback_onError (for every error except missing permission) and from a
     * disconnect with no active workout. The GATT link is disconnected first, then
     * command_BT_Close releases it. Only after that are listeners told RSSI 0 and disconnected.
     */
    private void command_BT_Disconnected() {
        MyLog.info( "");
        resetTimeOut();
        // A true result from Utils.checkAndroid12BluetoothPermission is treated as missing
        // permission. Any GATT call is skipped, and the error reported for it does not loop back
        // here, because callback_onError excludes Bluetooth_No_Permission.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();


        command_BT_Close();

        callback_onRSSI(0);
        callback_onDisconnected();
    }
    /**
     * The request timer is stopped before the GATT object is closed, so the runnable cannot write
     * to a closed connection. Connection identity and deviceSettings are cleared, then listeners
     * get state NONE and onClose.
     */
    private void command_BT_Close() {
        MyLog.info( "");
        clearConnectCallbacks();

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            // An exception from close() is only logged, so the fields below are still cleared and
            // the callbacks still fire.
            try {
                mBluetoothGatt.close();
            }catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            // With mBluetoothGatt null, later calls to send_command and
            // setCharacteristicNotification fail their null checks and report an error.
            mBluetoothGatt = null;
        }

        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;

        mBluetoothInfo = null;
        deviceSettings = null;

        callback_onRSSI(0);
        callback_onConnectionStateChange( StateDevice.NONE);

        callback_onClose();

    }

    /**
     * isWriting and sendQueue belong to send()/_send(). isWriting becomes true after _send hands a
     * chunk to send_command, and while it is true send() only enqueues.
     */
    private volatile boolean isWriting;
    private Queue<byte[]> sendQueue = new ConcurrentLinkedQueue<>();

    /**
     * Write completions are ignored. Pacing comes from the fixed 200/400 ms timer in
     * UpdateRequestList, not from this callback.
     */
    @Override
    public void btGattCallback_onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }


    /**
     * Frame length announced in byte 2 of the first fragment of a split notification. Used to
     * decide when reassembled bytes overrun into the next frame.
     */
    private int maxLen;

    /**
     * Turns the frame bytes into the string readMessage and tests it against a series of
     * independent if blocks, so one frame may match more than one block. Each handshake block
     * queues the next request if it is not already in requestList: the FEFF block queues
     * get_Config, the next three queue init_A1, init_A2 and init_A3, and the final one queues
     * startDataTransmission and resetData. Every substring offset below counts characters of
     * readMessage, and each pair of characters is parsed in base 16.
     */
    private void command_BT_ReadURAT(byte[] bytes) {
        String readMessage = "";
        for (int i = 0; i < bytes.length; i++) {
            readMessage += String.format("", bytes[i]);
        }


        MyLog.info("readMessage: " + readMessage);
        MyLog.info("Analyse = " + ByteUtiles.byteArraytoHexString(bytes));
        // Every incoming frame restarts the timeout before any parsing happens.
        resetTimeOut();

        // The four values read here are only logged. The lasting effect of this block is queuing
        // get_Config.
        if(readMessage.indexOf("FEFF") != -1) {
            MyLog.info("");
            int value1 = Integer.parseInt(readMessage.substring(6,8),16);
            // Two single hex digits joined with a dot; for example, characters "12" at positions 8
            // and 9 give "1.2".
            String value2 = Integer.parseInt(readMessage.substring(8,9),16) + "." + Integer.parseInt(readMessage.substring(9,10),16);
            int value3 = Integer.parseInt(readMessage.substring(10,12),16);
            int value4 = Integer.parseInt(readMessage.substring(12,14),16);
            MyLog.info("value1: " + value1 + "" + value2 + " value2: " + value3 + " value3: " + value4 );

            // Each factory call creates a new BluetoothDataModel, so contains() compares byte
            // arrays rather than references. A repeated reply therefore cannot queue the same
            // request twice.
            if(!contains(requestList,get_Config())) {
                MyLog.info( "Add get_Config");
                requestList.add(get_Config());
            }
        }

        if(readMessage.indexOf("") != -1) {


            // A length of exactly 286 selects the Config_1 layout, and any other length selects
            // Config_2. Config_1 reads 6 skipped characters, then five blocks of 2+6+32 characters
            // (200), then 32+6+2+2+12+2+2+8+8, ending at character 280. Config_2 reads up to
            // character 304, so its substring calls throw StringIndexOutOfBoundsException on a
            // shorter message, and nothing here catches it.
            if(readMessage.length() == 286) {
                Config_1 config = new Config_1();

                // temp is consumed from the front: each field reads its leading characters, and
                // temp is then cut past them, so field order must match the frame layout exactly.
                String temp = readMessage.substring(6);
                config.value_10 = Integer.parseInt(temp.substring(0,2),16); //06
                temp = temp.substring(2);
                config.value_11 = temp.substring(0,6); //8bit 0-9 G5 1-9 G4 2-9 G3 3-9 G2 4-9 G1 5-1 Volt 03 03 00 00 00 00
                temp = temp.substring(6);
                // ConvertToHexString packs each character pair into one byte and drops "00" pairs,
                // so a 32-character field yields text of at most 16 characters with its zero
                // padding removed.
                config.Hersteller = ConvertToHexString(temp.substring(0,32)); //32byte Hersteller 4W
                temp = temp.substring(32);
                config.value_12 = Integer.parseInt(temp.substring(0,2),16); //05
                temp = temp.substring(2);
                config.value_13 = temp.substring(0,6); //8bit 0-9 G5 1-9 G4 2-9 G3 3-9 G2 4-9 G1 5-1 Volt 03 03 00 00 00 00
                temp = temp.substring(6);
                config.value_14 = ConvertToHexString(temp.substring(0,32)); //32 byte Modell 4W
                temp = temp.substring(32);
                config.value_15 = Integer.parseInt(temp.substring(0,2),16); //07
                temp = temp.substring(2);
                config.value_16 = temp.substring(0,6); //46 01 2d 02 c1 00
                temp = temp.substring(6);
                config.value_17 = ConvertToHexString(temp.substring(0,32)); //32Byte Modell Patch Number 4W
                temp = temp.substring(32);
                config.value_18 = Integer.parseInt(temp.substring(0,2),16); //08
                temp = temp.substring(2);
                config.value_19 = temp.substring(0,6); //8bit 0-2FC 1-1 2-CD 3-0
                temp = temp.substring(6);
                config.value_20 = ConvertToHexString(temp.substring(0,32)); //32Byte Board Version (4W)
                temp = temp.substring(32);
                config.value_21 = Integer.parseInt(temp.substring(0,2),16); //09
                temp = temp.substring(2);
                config.value_22 = temp.substring(0,6); //8bit 0-2FC 1-1 2-CD 3-0
                temp = temp.substring(6);
                config.value_23 = ConvertToHexString(temp.substring(0,32)); //32Byte Application S/W Release version (4W)
                temp = temp.substring(32);
                config.DeviceType = ConvertToHexString(temp.substring(0,32)); //32Byte DeviceType
                temp = temp.substring(32);
                config.value_01 = temp.substring(0,6); //8bit 0 46 1 1c 2 1a 3 0
                temp = temp.substring(6);
                config.value_02 = Integer.parseInt(temp.substring(0,2),16); //00
                temp = temp.substring(2);
                config.value_03 = Integer.parseInt(temp.substring(0,2),16); //00
                temp = temp.substring(2);
                config.value_04 = temp.substring(0,12); //8Byte None ID 6W
                temp = temp.substring(12);
                config.value_05 = Integer.parseInt(temp.substring(0,2),16); //80
                temp = temp.substring(2);
                config.value_07 = Integer.parseInt(temp.substring(0,2),16); //55
                temp = temp.substring(2);
                // The four byte pairs are joined in reverse order, i.e. read little-endian. For
                // example, "78563412" becomes 0x12345678 = 305419896.
                config.value_08 = Long.parseLong(temp.substring(6,8) + temp.substring(4,6) + temp.substring(2,4) + temp.substring(0,2),16); //NoneID-Wert 2W
                temp = temp.substring(8);
                // The first two bytes are swapped into one 16-bit number, the next two bytes are
                // kept single, and the three are joined with colons. For example, "0102030A" gives
                // 513:3:10.
                String a1 = temp.substring(2,4) + temp.substring(0,2);
                String a2 = temp.substring(4,6);
                String a3 = temp.substring(6,8);
                config.value_09 = Integer.parseInt(a1,16) + ":" + Integer.parseInt(a2,16) + ":" + Integer.parseInt(a3,16);
                MyLog.info(config.toString());
            } else {
                Config_2 config = new Config_2();

                config.value_01          = ConvertToHexString(readMessage.substring(6,70));
                String temp = readMessage.substring(70);
                config.value_02          = ConvertToHexString(temp.substring(0,64));
                temp = temp.substring(64);
                config.value_03          = ConvertToHexString(temp.substring(0,64));
                temp = temp.substring(64);
                config.value_04          = ConvertToHexString(temp.substring(0,64));
                temp = temp.substring(64);
                config.value_05          = temp.substring(0,6); //8bit 0-2FC 1-1 2-CD 3-0
                temp = temp.substring(6);
                config.value_06          = Integer.parseInt(temp.substring(0,2),16); //00
                temp = temp.substring(2);
                config.value_07          = Integer.parseInt(temp.substring(0,2),16); //00
                temp = temp.substring(2);
                config.value_08          = temp.substring(0,12); //8Byte None ID 6W Hex
                temp = temp.substring(12);
                config.value_09          = Integer.parseInt(temp.substring(0,2),16); //80
                temp = temp.substring(2);
                config.value_10          = Integer.parseInt(temp.substring(0,2),16); //55
                temp = temp.substring(2);
                config.value_11          = Long.parseLong(temp.substring(6,8) + temp.substring(4,6) + temp.substring(2,4) + temp.substring(0,2),16); //NoneID-Wert 2W
                temp = temp.substring(8);
                String a1 = temp.substring(2,4) + temp.substring(0,2);
                String a2 = temp.substring(4,6);
                String a3 = temp.substring(6,8);

                config.value_12          = Integer.parseInt(a1,16) + ":" + Integer.parseInt(a2,16) + ":" + Integer.parseInt(a3,16);

                MyLog.info(config.toString());
            }

            // Runs after either layout, so both configuration replies continue the handshake with
            // init_A1.
            if(!contains(requestList,init_A1())) {
                MyLog.info( "Add init_A1");
                requestList.add(init_A1());
            }
        }

        if(readMessage.indexOf("") != -1) {
            Config_3 config = new Config_3();

            // Characters 4-6 give a count. After subtracting 7 and dividing by 6, it gives the
            // number of 12-character entries starting at character 8. For example, 31 gives 24 and
            // then 4 entries. The loop condition also stops when an entry would run past the
            // string, so a short message yields fewer entries instead of throwing.
            String temp = readMessage.substring(4,6);
            int value1 = Integer.parseInt(temp,16);
            int anzahl_Level = value1 - 7; //1 Byte Command 1 Byte Command Size 2 Byte LSB Start 3 Byte LSB End
            int loopEnd = anzahl_Level / 6;
            config.subConfig_1s.clear();
            for(int d = 0; d < loopEnd && d*12+20 <= readMessage.length();d++) {
                int a = d*12;
                SubConfig_1 subConfig = new SubConfig_1();
                // Byte.parseByte with radix 16 accepts only 00 to 7F. A larger value throws
                // NumberFormatException.
                subConfig.value_01        = Byte.parseByte(readMessage.substring(a+8,a+10),16);
                subConfig.value_02        = Integer.parseInt(readMessage.substring(a+10,a+12),16);
                temp        = readMessage.substring(a+12,a+16);
                // Swapping the two byte pairs reads a little-endian 16-bit value. For example,
                // "3412" becomes 0x1234 = 4660.
                subConfig.value_03        = Integer.parseInt(temp.substring(2)+temp.substring(0,2),16);
                temp        = readMessage.substring(a+16,a+20);
                subConfig.value_04        = Integer.parseInt(temp.substring(2)+temp.substring(0,2),16);
                config.subConfig_1s.add(subConfig);
            }
            MyLog.info(config.toString());

            if(!contains(requestList,init_A2())) {
                MyLog.info( "Add init_A2");
                requestList.add(init_A2());
            }
        }

        // This reply carries nothing that is parsed; it only advances the handshake to init_A3.
        if(readMessage.indexOf("") != -1) {


            if(!contains(requestList,init_A3())) {
                MyLog.info( "Add init_A3");
                requestList.add(init_A3());
            }
        }
        if(readMessage.indexOf("") != -1) {
            MyLog.info("Antwort auf Reset");
        }
        // Suspend and start replies push the current values to the listener without changing them.
        if(readMessage.indexOf("") != -1) {
            MyLog.info("Antwort auf Suspend");
            sendUpdate();
        }
        if(readMessage.indexOf("") != -1) {
            MyLog.info("Antwort auf Start");
            sendUpdate();
        }
        // The first match on a connection builds DeviceSettings with the trainer's level range,
        // falling back to 8 and 150 when connector_base_helper or its hometrainer is null. It then
        // reports the connection and marks init_finished, so later matches skip straight to
        // queuing.
        if(readMessage.indexOf("") != -1) {
            if(!init_finished) {

                float minLevel = 8f;
                float maxLevel = 150f;

                if (connector_base_helper != null && connector_base_helper.getHometrainer() != null) {

                    minLevel = connector_base_helper.getHometrainer().getMinLevel();
                    maxLevel = connector_base_helper.getHometrainer().getMaxLevel();

                }

                deviceSettings = new DeviceSettings(
                        mBluetooth_Connected_DeviceName,
                        mBluetooth_Connected_DeviceAddress,
                        minLevel,
                        maxLevel,
                        0f,
                        0f,
                        0,
                        (byte) 1,
                        (byte) 1,
                        (byte) 1);

                callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));

                callback_onConnected(deviceSettings);

                MyLog.info("Connected");
                // Timing is cleared again at this point, so no time from the handshake phase
                // counts toward the workout.
                pausendauerInMilliSek = 0;
                startTimestamp = 0;
                lastTimeStamp = 0;

                init_finished = true;
            }
            // Both requests are queued on every match of this block, unless the same bytes are
            // already waiting in requestList.
            if(!contains(requestList,startDataTransmission())) {
                MyLog.info("Add startDataTransmission");
                requestList.add(startDataTransmission());
            }
            if(!contains(requestList,resetData())) {
                MyLog.info("Add resetData");
                requestList.add(resetData());
            }
        }


        // Data frame. counter comes from two byte pairs swapped, so characters 6-10 "0201" give
        // 0x0102 = 258. value_01 is characters 10-16 written in binary and then left-padded with
        // zeros to 24 digits. Characters 4-6, minus 15 and halved, give the number of 16-bit
        // little-endian values, each 4 characters wide, starting at character 24. For example, 41
        // gives 26 and then 13 values, exactly as many as are read below.
        if(readMessage.indexOf("") != -1) {
            Data_1 data = new Data_1();
            String temp = readMessage.substring(6,8);
            String temp1 = readMessage.substring(8,10);

            data.counter = Integer.parseInt(temp1+temp,16);

            data.value_01 = ConvertToBigInteger(readMessage.substring(10,16));
            // For example, "000001" converts to "1", and the loop prepends 23 zeros.
            for(int d=data.value_01.length();d<24;d++) data.value_01 = "0"+data.value_01;


            temp   = readMessage.substring(4,6);
            int value = Integer.parseInt(temp,16)-15;
            int loop = value / 2;

            data.integerList.clear();
            // i<<2 is i*4, the width of one 16-bit value in characters. The length check ends the
            // loop early on a short message instead of throwing.
            for (int i=0;(i<loop) && (24+(i <<2)+4 <= readMessage.length());i++) {
                temp  = readMessage.substring(24+(i <<2),24+(i <<2)+4);
                String temp2 = temp.substring(2);
                String temp3 = temp.substring(0,2);
                int value1 = Integer.parseInt(temp2+temp3,16);
                data.integerList.add(value1);
            }

            MyLog.info(data.toString());
            // Index 0 bis 12 werden unten gelesen
            if (data.integerList.size() < 13) {
                MyLog.info( "Zu wenig data in data_1");
                return;
            }

            // level and hrc are taken over directly. The other readings stay in locals until the
            // play mode decides whether they count.
            level = data.integerList.get(0);
            this.timeFromRower = data.integerList.get(1);
            int newDistance = data.integerList.get(2);
            hrc = data.integerList.get(3);
            int newCalory = data.integerList.get(4);
            int keineAhnung_2 = data.integerList.get(5);
            int newWatt = data.integerList.get(6);
            int newSpm = data.integerList.get(7);
            int newTime500m = data.integerList.get(8);
            keineAhnung_3 = data.integerList.get(9);
            int newStroke = data.integerList.get(10);
            int newDrive_length = data.integerList.get(11);
            keineAhnung_4 = data.integerList.get(12);

            MyLog.info("level: " + level + " timeFromRower: " + this.timeFromRower + " distance: " + newDistance + ""+ hrc + " keineAhnung_1: " + keineAhnung_1 +  " calory: " + newCalory + " watt: " + newWatt + ""+ newSpm + "" + newTime500m + " keineAhnung_3: " + keineAhnung_3 + " stroke: " + newStroke + " drive_length: " + newDrive_length + " keineAhnung_4: " + keineAhnung_4);

            // The play state machine runs only while playModeFreigabe is true, and it moves on
            // watt edges between frames. Watt rising from 0 while not in mode 1 enters mode 1;
            // coming from mode 0, it also clears the accumulated time. Watt falling to 0 while in
            // mode 1 enters mode 2 and adds the elapsed active time to pausendauerInMilliSek.
            if(playModeFreigabe) {
                if(newWatt != 0 && lastWatt == 0 && playMode != 1) {
                    if (playMode == 0) {
                        MyLog.info( "Start erkannt");
                        pausendauerInMilliSek = 0;
                    }else {
                        MyLog.info( "Weiterstart erkannt");
                    }
                    startTimestamp = System.currentTimeMillis();
                    playMode = 1;

                }else {
                    /**
                     * Pause
                     */
                    if(newWatt == 0 && lastWatt != 0) {
                        if(playMode == 1) {
                            MyLog.info( "Pause erkannt");
                            playMode = 2;
                            // For example, a start at 0 ms and a pause at 90000 ms leave 90000
                            // here. After resuming at 120000, a frame at 150000 shows (90000 +
                            // 30000) / 1000 = 120 seconds.
                            pausendauerInMilliSek = pausendauerInMilliSek + (System.currentTimeMillis() - startTimestamp);
                        }
                    }
                }
            }

            // This local hides the field of the same name. The field keeps the device's raw value,
            // while the local is the elapsed time computed from wall-clock time, and it stays 0 in
            // mode 0.
            int timeFromRower = 0;
            long currentTimeStamp = 0;
            currentTimeStamp = System.currentTimeMillis();

            // While paused, the time is frozen at the accumulated total and the live values are
            // zeroed, but the totals keep their values.
            if(playMode == 2) {
                timeFromRower = (int)(pausendauerInMilliSek / 1000);

                spm = 0;
                time500m = 0;
                drive_length = 0;
                watt = 0;
            }

            if(playMode == 1) {
                playModeWarAktiv = true;

                timeFromRower = (int)(pausendauerInMilliSek + (System.currentTimeMillis() - startTimestamp)) / 1000;

                /**
                 * Alle Werte können nur aufsteigendan kommen
                 */
                distance = distance + (newDistance - lastDistance);
                // Totals grow by the change since the previous frame rather than copying the
                // device counters. For example, a previous distance of 120 and a new one of 135
                // add 15. Frames outside mode 1 therefore add nothing.
                calory  = calory + (newCalory - lastCalory);
                stroke = stroke + (newStroke - lastStroke);

                watt = newWatt;
                spm = newSpm;
                time500m = newTime500m;
                drive_length = newDrive_length;
            }
            // Returning to mode 0 after an active phase turns off playModeFreigabe, so watt edges
            // stop changing the mode until setSettings turns it back on.
            if(playMode == 0) {
                if(playModeWarAktiv) {
                    //Playmode breits war aktiv. Jetzt kommts auf 0 also Stop wurde erkannt und von jetzt an keine Werte mehr auswerten bis die App ein reset einleitet.
                    playModeFreigabe = false;
                }

                pausendauerInMilliSek = 0;
                startTimestamp = 0;
                lastTimeStamp = 0;

                lastWatt = 0;
                lastDistance = 0;
                lastCalory  = 0;
                lastStroke = 0;
            }

                // For example, 125 seconds gives 2 minutes and 5 seconds.
                timeMinute = timeFromRower / 60;
                timeSecond =  timeFromRower % 60;

            MyLog.info( "this.distance: " + distance + " this.calory: " + calory + " this.stroke: " + stroke);

            lastTimeStamp = currentTimeStamp;

            // The baselines always take this frame's raw values, even after the zeroing in mode 0,
            // so the next delta is measured from this frame.
            lastWatt = newWatt;
            lastDistance = newDistance;
            lastCalory = newCalory;
            lastStroke = newStroke;

            // Every data frame that passes the 13-value check is reported to the listener.
            sendUpdate();

        }

    }

    /**
     * Packs the current fields into a SportData. calory is divided by 100 in integer arithmetic
     * and time500m by 10 as a float; for example, 2550 gives 25 and 1234 gives 123.4.
     * HINT_START_ROWING is set only in mode 0.
     */
    private void sendUpdate() {
        SportData sportData = new SportData(
                System.currentTimeMillis(),
                timeMinute,
                timeSecond,
                distance,
                calory/100,
                watt,
                hrc,
                stroke,
                time500m/10f,
                0f,
                level,
                0,
                spm,
                playMode,
                SportDataTyp.Sport,
                0,
                0
        );

        if(playMode == 0) sportData.setHint(SportData.HINT_START_ROWING);
        else sportData.setHint(0);

        if (callback == null) return;
        callback.onSportData(sportData);
    }
    /**
     * Protocol Specyfic
     */
    private boolean setCharacteristicNotification() {


        // Each failure goes through callback_onError, which also tears down the connection. The
        // method returns true once the descriptor write has been issued, even if
        // setCharacteristicNotification or writeDescriptor returned false; those results are only
        // logged.
        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothGatt_Null);
            return false;
        }

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }
        BluetoothGattService mCustomService = mBluetoothGatt.getService(SERIAL_PORT);
        if (mCustomService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic notifyCharacteristic = mCustomService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (notifyCharacteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        // Enabling notifications locally is not enough on its own; the descriptor write below
        // tells the device, and its completion in btGattCallback_onDescriptorWrite starts the
        // handshake.
        boolean enabled = mBluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true);
        MyLog.info( "setCharacteristicNotification=" + enabled);
        BluetoothGattDescriptor clientConfig = notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        enabled = mBluetoothGatt.writeDescriptor(clientConfig);
        MyLog.info( "writeDescriptor=" + enabled);
        return true;
    }
    /**
     * Walks every service for a characteristic with the read UUID, whatever its parent service.
     * The break only leaves the inner loop, and the caller only logs the result.
     */
    private boolean findService(List<BluetoothGattService> supportedGattServices) {
        boolean find = false;

        if (supportedGattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
            for (BluetoothGattService service : supportedGattServices) {
                MyLog.info("Service: " + service.getUuid().toString());
                List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    MyLog.info( "Characteristic: " + gattCharacteristic.getUuid().toString());

                     if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ.toString())) {
                        find = true;
                        MyLog.info( "CHARACTERISTIC_SERIAL_PORT_READ");
                        break;
                    }
                }
            }
        }
        return find;
    }
    /**
     * Splits data into chunks of at most 20 bytes in order; for example, 45 bytes become 20, 20
     * and 5. A write starts only when isWriting is false.
     */
    private boolean send(byte[] data) {
        // in 20 Byte Stücke teilen
        while (data.length > 20) {
            int takeCount = Math.min(20, data.length);
            sendQueue.add(Arrays.copyOfRange(data, 0, takeCount));
            data = Arrays.copyOfRange(data, takeCount, data.length);
        }
        sendQueue.add(data);
        if (!isWriting) _send();
        return true;
    }
    /**
     * Takes the head of sendQueue, passes it to send_command, and then sets isWriting.
     */
    private void _send() {
        if (sendQueue.isEmpty()) return;
        MyLog.warn("_send(): Sending: " + ByteUtiles.byteArraytoHexString(sendQueue.peek()));
        send_command(sendQueue.poll());
        isWriting = true;
    }

    /**
     * Each of these factories returns a new BluetoothDataModel around its command bytes. Because
     * the instances are always new, duplicate checks rely on contains().
     */
    private BluetoothDataModel sendAlive() {
        byte[] message = new byte[]{};

            return new BluetoothDataModel(message);
    }
    private BluetoothDataModel get_Config() {
        MyLog.info( "");
        byte[] message = new byte[]{};
        return new BluetoothDataModel(message);
    }
    private BluetoothDataModel init_A1() {
        MyLog.info( "");
        byte[] message = new byte[]{};
        return new BluetoothDataModel(message);
    }
    private BluetoothDataModel init_A2() {
        MyLog.info( "");
        byte[] message = new byte[]{};
        return new BluetoothDataModel(message);
    }
    private BluetoothDataModel init_A3() {
        MyLog.info( "");
        byte[] message = new byte[]{};
        return new BluetoothDataModel(message);
    }

    private BluetoothDataModel startDataTransmission() {
        MyLog.info( "");
        byte[] message = new byte[]{};
        return new BluetoothDataModel(message);
    }
    private BluetoothDataModel suspendDataTransmission() {
        MyLog.info( "");
        byte[] message = new byte[]{};
        return new BluetoothDataModel(message);
    }
    private BluetoothDataModel resetData() {
        MyLog.info( "");
        byte[] message = new byte[]{};
        return new BluetoothDataModel(message);
    }
    /**
     * Writes one frame to the write characteristic. The boolean from writeCharacteristic is what
     * UpdateRequestList stores as the sent flag, and any failed precondition also reports an error
     * and disconnects.
     */
    private boolean send_command(byte[] command) {
        if (mBluetoothInfo == null) {
            MyLog.error( "mBluetoothInfo null");
            callback_onError(Connector_Error.BluetoothInfo_Null);
            return false;
        }
        if (mBluetoothGatt == null) {
            MyLog.error( "mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        BluetoothGattService mCustomService = mBluetoothGatt.getService(SERIAL_PORT );
        if (mCustomService == null) {
            MyLog.error( "Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic characteristicTx = mCustomService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (characteristicTx == null) {
            MyLog.error( "Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        MyLog.info("Send to " + characteristicTx.getUuid().toString() + ": " + ByteUtiles.byteArraytoHexString(command));

        characteristicTx.setValue(command);
        boolean status = mBluetoothGatt.writeCharacteristic(characteristicTx);
        if (!status) {
            MyLog.debug("Tx charateristic write TXchar error");
        }
        return status;
    }
    /**
     * Reads the input two characters at a time and looks up each digit in a lowercase table to
     * form one byte. "00" pairs are skipped, and the collected bytes are decoded with the platform
     * default charset. For example, "48690000" yields the bytes 0x48 and 0x69. The input must have
     * an even length.
     */
    private static String ConvertToHexString(String input)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(input.length() / 2);

        final String chars = "0123456789abcdef";

        for (int z = 0; z < input.length(); z = z + 2)
        {
            String a;
            a = input.substring(z,z+2);
            if(!a.equals("00")) {
                int b;
                b = (chars.indexOf(input.charAt(z+1)));
                int a_int = chars.indexOf(input.charAt(z));
                int c = (a_int << 4) | b;
                stream.write(c);
            }
        }
        return new String(stream.toByteArray());
    }
    /**
     * Parses hex and returns the binary digits without leading zeros; for example, "0A" gives
     * "1010". Input that is not hex throws NumberFormatException.
     */
    private static String ConvertToBigInteger(String input)
    {
        return new BigInteger(input,16).toString(2);
    }

    /**
     * Protocol Specyfic
     */
    private boolean contains(List<BluetoothDataModel> list, BluetoothDataModel input) {
        // A null or empty list holds nothing. Otherwise the byte arrays are compared element by
        // element.
        if(list == null || list.size() == 0) return false;
        for(int i=0;i<list.size();i++) {
            if(Arrays.equals(list.get(i).getData(),input.getData())) return true;
        }
        return false;
    }


    /**
     * The flag is cleared before posting, so the first run is not stopped by an earlier
     * clearConnectCallbacks.
     */
    private void startSportDataRefresh() {
        removeUpdateRequestList_Handler = false;
        mUpdateRequestList_Handler.post(mUpdateRequestList_Runnable);
    }
    /**
     * Both steps are needed: removeCallbacks drops a queued run, and the flag stops a run that is
     * already executing from posting itself again.
     */
    private void clearConnectCallbacks() {
        MyLog.info( "");
        removeUpdateRequestList_Handler = true;
        mUpdateRequestList_Handler.removeCallbacks(mUpdateRequestList_Runnable);
    }


    /**
     * Wird alle 200 bzw. 400 ms ausgeführt, um die BluetoothDataModel der requestList zu senden bzw aus der Liste zu entfernen
     */
    private class UpdateRequestList implements Runnable {
        /**
         * Refers to the connector explicitly; every access below goes through this reference.
         */
        final Connector_Rowing_FirstDegree outerClass;
        UpdateRequestList(Connector_Rowing_FirstDegree connector) {
            super();
            outerClass = connector;
        }
        @Override
        public void run() {

            // Returning without posting again ends the timer loop.
            if(outerClass.removeUpdateRequestList_Handler) {
                MyLog.warn( "Wird aber nicht mehr ausgeführt");
                return;
            }

            boolean send = false;

            // The head counts as done once the previous tick's send_command returned true. The
            // removal therefore follows a successful write call, not a parsed reply.
            if(outerClass.requestList.size() > 0) {
                /**
                 * Erstes Element wurde gesendet
                 */
                if(outerClass.requestList.get(0).isSended()) {
                    try {
                        MyLog.info("requestList(0) beantwortet -> remove " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                        outerClass.requestList.remove(0);
                    }catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }

            // sendCount rises on every attempt and the sent flag stays false when a write fails,
            // so three failed writes drop the head and report a write error. callback_onError then
            // disconnects, and the return leaves the timer unposted.
            if(outerClass.requestList.size() > 0) {
                /**
                 * Erstes Element wurde 3 mal geschickt aber keine Antwort erhalten
                 */
                if (outerClass.requestList.get(0).getSendCount() >= 3) {
                    MyLog.error("SendCount >= 3 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                    try {
                        outerClass.requestList.remove(0);
                        outerClass.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                        return;
                    }catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }

                }
            }


            if(outerClass.requestList.size() > 0) {
                try {
                    // The count is raised before the write, so an exception during the write still
                    // counts as an attempt.
                    outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount()+1);
                    send = outerClass.send_command(outerClass.requestList.get(0).getData());
                    outerClass.requestList.get(0).setSended(send);
                }catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }

            // The next tick comes after 200 ms when nothing was sent or the write failed, and
            // after 400 ms following a successful write, which also starts the timeout. For
            // example, a successful write at t gets removed at t+400 ms, and the next entry is
            // sent in the same tick.
            if(!send) outerClass.mUpdateRequestList_Handler.postDelayed(outerClass.mUpdateRequestList_Runnable, 200); //post/postDelayed exe im handlerTHread
            else {
                outerClass.mUpdateRequestList_Handler.postDelayed(outerClass.mUpdateRequestList_Runnable, 400); //post/postDelayed exe im handlerTHread
                outerClass.startTimeOut();
            }

        }
    }




    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if(status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }
    @Override
    protected void btGattCallback_onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Reassembles frames split across notifications. A first fragment that is shorter than 3
        // bytes, does not begin with -2, or already ends in 38 is parsed at once. Otherwise it is
        // kept in saveBytes, and byte 2 gives maxLen. Later fragments are appended until the last
        // byte is 38 or the length exceeds maxLen.
        if(CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {

            if(saveBytes != null) {
                byte[] new_data = characteristic.getValue();

                byte[] combined = new byte[saveBytes.length + new_data.length];

                System.arraycopy(saveBytes,0,combined,0         ,saveBytes.length);
                System.arraycopy(new_data,0,combined,saveBytes.length,new_data.length);
                MyLog.info("Teil x (" + new_data.length + ") Last: " + ByteUtiles.bytetoString(combined[combined.length-1]) + " -> " + ByteUtiles.byteArraytoHexString(new_data));

                // On overrun the whole combined buffer is parsed, and the bytes from index
                // maxLen-1 onward are kept as the start of the next frame. For example, maxLen 10
                // with 14 combined bytes keeps 5 bytes, indexes 9 to 13.
                if(combined.length > maxLen) {
                    MyLog.info("Zu Lang->Kürzen: MaxLen(" + maxLen + ""+ ByteUtiles.byteArraytoHexString(combined));
                    if (maxLen > 0) {
                        saveBytes = new byte[combined.length - maxLen+1];
                        MyLog.info("Zu Lang->Kürzen: NewLen: "  + saveBytes.length);
                        System.arraycopy(combined,maxLen-1,saveBytes,0         ,saveBytes.length);
                        MyLog.info("Zu Lang->Kürzen: saveBytes: "  + ByteUtiles.byteArraytoHexString(saveBytes));
                    } else {
                        saveBytes = null;
                    }
                    command_BT_ReadURAT(combined);
                } else {
                    if(combined[combined.length-1] == 38 ) {
                        MyLog.info( ""+ combined.length + ") " + ByteUtiles.byteArraytoHexString(combined));
                        command_BT_ReadURAT(combined);
                        saveBytes = null;
                    }else {
                        saveBytes = combined;
                        MyLog.info("Wait next Bytes");
                    }
                }
            }else {
                // maxLen is reset for every new first fragment, so a stale length from an earlier
                // frame is never used.
                maxLen = 0;
                if (characteristic.getValue().length < 3 || characteristic.getValue()[0] != -2 || characteristic.getValue()[characteristic.getValue().length-1] == 38) {
                    MyLog.info( "uuid=" + characteristic.getUuid().toString() + "" + characteristic.getValue().length + ") " + ByteUtiles.byteArraytoHexString(characteristic.getValue()));
                    command_BT_ReadURAT(characteristic.getValue());
                }else {
                    byte[] bytes = characteristic.getValue();
                    saveBytes = characteristic.getValue();
                    maxLen = ByteUtiles.byteToint(characteristic.getValue()[2]);
                    MyLog.info("Teil 1 (" + bytes.length + ") max: "+ maxLen + " " + ByteUtiles.byteArraytoHexString(bytes));
                }
            }
        }else {
            MyLog.info( "uuid=" + characteristic.getUuid().toString() + "bytes:" + ByteUtiles.byteArraytoHexString(characteristic.getValue()));
        }

    }
    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info( "UUID " + characteristic.getUuid().toString() + " Status: " + status);
        // A successful explicit read of the read characteristic is parsed like a notification.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if(CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                command_BT_ReadURAT(value);
            }
        }
    }
    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only logged; no descriptor reads are used in the protocol flow.
        MyLog.info( "UUID " + descriptor.getUuid().toString() + " Status: " + status);
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Success here is what starts the handshake through command_BT_Connected. A failure
        // reports BluetoothConnection_Failed, which also disconnects.
        MyLog.info( "UUID " + descriptor.getUuid().toString() + " Status: " + status);

        if(status == BluetoothGatt.GATT_SUCCESS) {

            command_BT_Connected();

        } else {
            MyLog.error( "Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info( "newState: " + newState);
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        // On connect, the timeout starts and service discovery begins; the boolean that
        // discoverServices returns is only logged.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info( "Connected to GATT server.");

            startTimeOut();
            // start ServiceDiscovery
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // A disconnect with status 133 while internScanAktiv is false starts a new device
            // search instead of tearing down.
            if (!internScanAktiv && status == 133) {

                MyLog.info( "Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange( StateDevice.SEARCHING);

                command_SearchDevice();

            } else {

                internScanAktiv = false;
                callback_onConnectionStateChange( StateDevice.NONE);
                // Both branches end in a disconnect. With a workout in progress, the error path
                // reports BluetoothConnection_Lost, and callback_onError then runs
                // command_BT_Disconnected. Otherwise the connector disconnects directly.
                if (playMode != 0) {
                    MyLog.info("Workout aktiv -> send Error");
                    callback_onError(Connector_Error.BluetoothConnection_Lost);
                } else {
                    command_BT_Disconnected();
                }
                MyLog.info("Disconnected from GATT server. Status=" + status);

            }

        }
    }

    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        // We have a GATT server, now let's see if it offers the real service

        if (status == BluetoothGatt.GATT_SUCCESS) {

            // The result only feeds a log line; setCharacteristicNotification runs either way and
            // checks the service itself.
            boolean findServiceV1 = findService(gatt.getServices());
            if (findServiceV1) {
                MyLog.info( "Serial Port V1");
            }
            boolean setCharacteristicRead_Success = setCharacteristicNotification();
            if (setCharacteristicRead_Success) {
                MyLog.info( "setCharacteristicNotification=true");
            } else {
                MyLog.info( "setCharacteristicNotification=false");
            }

            // callback_onConnected(deviceSettings) wird erst beim "init_finished" durchgeführt

        } else {
            MyLog.warn( "onServicesDiscovered received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);

        }
    }

    /**
     * Listeners see state CONNECTED before they receive the settings.
     */
    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info( "");
        callback_onConnectionStateChange( StateDevice.CONNECTED);

        if (callback == null) return;
        callback.onConnected(deviceSettings);
    }
    @Override
    protected void callback_onDisconnected() {
        if (callback == null) return;
        callback.onDisconnected();
    }
    @Override
    protected void callback_onClose() {
        if (callback == null) return;
        callback.onClosed();
    }
    /**
     * Every error except missing permission first tears the connection down and then reaches the
     * listener. Skipping teardown for the permission error matters because command_BT_Disconnected
     * and command_BT_Close report that same error themselves.
     */
    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info( "" + error.toString());
        if (error!=Connector_Error.Bluetooth_No_Permission) command_BT_Disconnected();

        if (callback == null) return;
        callback.onError(error);
    }
    @Override
    protected void callback_onMessage(String message) {
        if (callback == null) return;
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange( StateDevice stateDevice) {
        if (callback == null) return;
        callback.onConnectionStateChange(stateDevice);
    }

    /**
     * Zeroes the baselines, totals and timing, and turns watt-based detection back on after a
     * stop. playMode itself is not changed here.
     */
    @Override
    public void setSettings(Connector_Base_Helper value) {
        MyLog.info( "");
        connector_base_helper = value;

        playModeFreigabe = true;
        playModeWarAktiv = false;
        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;

        lastWatt = 0;
        lastDistance = 0;
        lastCalory  = 0;
        lastStroke = 0;

        distance = 0;
        calory = 0;
        stroke = 0;
        level = 0;
    }

    @Override
    protected void callback_onRSSI(int val) {

        if (callback == null) return;
        callback.onRSSI(val);
    }


    /**
     * Forces mode 1 from now on, and the accumulated pause total is kept.
     */
    @Override
    public void setStartSport() {
        MyLog.info( "");
        startTimestamp = System.currentTimeMillis();
        playMode = 1;
    }
    @Override
    public void setWeiterStartSport(int value) {

    }
    /**
     * Adds the time since startTimestamp to the accumulated total, so it expects a start to have
     * set startTimestamp first.
     */
    @Override
    public void setPauseSport() {
        MyLog.info( "");
        pausendauerInMilliSek = pausendauerInMilliSek + (System.currentTimeMillis() - startTimestamp);
        playMode = 2;
    }
    /**
     * Queues resetData unless it is already waiting, returns to mode 0 and zeroes the live
     * readings. The distance, calory and stroke totals are left to setSettings.
     */
    @Override
    public void setResetSport() {
        MyLog.info( "");

        if(!contains(requestList,resetData())) {
            MyLog.info("Add resetData");
            requestList.add(resetData());
        }

        playMode = 0;

        watt  = 0;
        hrc  = 0;
        time500m  = 0;
        spm  = 0;
    }
    /**
     * This setter and the following level, watt and incline setters only log; nothing is sent to
     * the device.
     */
    @Override
    public void setUseWatt(boolean useWatt) {
        MyLog.info( "");

    }
    @Override
    public void setWatt(float newWatt) {
        MyLog.info( "");
    }
    @Override
    public void setLevel(float newLevel) {
        MyLog.info( "");

    }
    @Override
    public void setIncline(float newIncline) {
        MyLog.info( "");
    }

    @Override
    public void setLevelIncline(float newLevel, float newIncline) {
		MyLog.info("New level:" + newLevel + "New incline:" + newIncline);
    }

    /**
     * Holds a partial frame between notifications, and is null when no frame is being assembled.
     */
    private byte[] saveBytes = null;


    /**
     * Closes the GATT link and stops the timer before the base class is destroyed.
     */
    @Override
    public void destroy() {
        MyLog.info( "");
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * 0 means no workout, 1 means rowing and 2 means paused, as set by the watt edges and the
     * setStartSport, setPauseSport and setResetSport calls.
     */
    private int playMode = 0;
    private boolean playModeWarAktiv;
    /**
     * When false, incoming data frames no longer change playMode. It is set false after a stop and
     * true again by setSettings and command_BT_Connected.
     */
    private boolean playModeFreigabe;
    private long startTimestamp =0;
    /**
     * Accumulates the time spent in mode 1 up to each pause; elapsed time in mode 1 is this value
     * plus the time since startTimestamp.
     */
    private long pausendauerInMilliSek = 0;
    private long lastTimeStamp = 0;
    private int lastWatt = 0;
    private int lastDistance = 0;
    private int lastCalory  = 0;
    private int lastStroke = 0;

    /**
     * Current values that sendUpdate packs into SportData. distance, calory and stroke are running
     * totals built from deltas.
     */
    int timeMinute;
    int timeSecond;
    int spm;
    int level;
    int time500m;
    int drive_length;
    int watt;
    int hrc;
    int stroke;
    int distance;
    int calory;

    int keineAhnung_1;
    int keineAhnung_3;
    int keineAhnung_4;
    /**
     * Raw value from index 1 of the latest data frame; the displayed time comes from wall-clock
     * time instead.
     */
    int timeFromRower;

}
