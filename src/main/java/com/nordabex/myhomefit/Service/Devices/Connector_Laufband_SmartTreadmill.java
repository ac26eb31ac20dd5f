/*
 * Connects to a treadmill over Bluetooth LE. It writes framed byte commands to one characteristic
 * and turns the notifications from another into SportData for the Connector_Interface callback.
 * The connection runs in a fixed order: GATT connect, service discovery, then the notification
 * descriptor write, which calls command_BT_Connected. That method queues four info requests and
 * starts a 400 ms scheduled task. Each tick the task sends the first unsent queued command and
 * waits for its reply; when the queue is empty it sends a status frame built from the last
 * reported device state and the current targets. Replies come into command_BT_ReadURAT, which
 * marks queued requests answered and dispatches on the third byte. Every method that touches the
 * queue locks this object's monitor, which the timer task also takes.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.nordabex.myhomefit.Fields.BluetoothDataModel;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Connector_Laufband_SmartTreadmill extends Connector_Base {
    /**
     * Standard Client Characteristic Configuration descriptor UUID. Writing
     * ENABLE_NOTIFICATION_VALUE to it on the read characteristic makes the device push its replies
     * as notifications.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * One service holds both characteristics: send_command writes to
     * CHARACTERISTIC_SERIAL_PORT_WRITE, and replies arrive as notifications or reads on
     * CHARACTERISTIC_SERIAL_PORT_READ.
     */
    private final static UUID SERIAL_PORT = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private final static UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private final static UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    //region Declare

    private int calory;

    /**
     * Total minutes, with the hour byte already folded in, so one hour five minutes is stored as
     * 65.
     */
    private int timeMinute;
    private int timeSecond;
    /**
     * Raw 16-bit value from the sport frame. SportData receives it multiplied by ten, and the
     * snapshot status frame sends it divided by ten.
     */
    private int distance;

    private int hrc;
    private int error;

    private float speed;
    private float incline;
    private float targetSpeed;
    private float targetIncline;
    /**
     * Remaining seconds shown to the user. countdownTime is the start value, and together with
     * startCountDownTimeStamp it lets decodeSportDaten recompute the remainder on each sport
     * frame.
     */
    private int countdown;
    private int countdownTime;

    private long startCountDownTimeStamp;

    /**
     * Filled only by the MinMax info reply and zero before it, so the target setters clamp every
     * value to 0 until that reply arrives.
     */
    private float minSpeed;
    private float maxSpeed;

    private float maxIncline;
    private float minIncline;

    /**
     * The same Runnable instance is rescheduled by startSportDataRefresh and by
     * changeUpdateSportInfoInterval.
     */
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);

    /**
     * Checked at the start of each run so that a tick already pending when the connection closes
     * returns without sending.
     */
    private boolean removeUpdateSportInfo_Handler = false;
    private ScheduledFuture<?> mUpdateSportInfoFutureTask;
    private ScheduledExecutorService mUpdateSportInfoExecutor;

    private int playMode = 0;//0 Start 1 Aktiv 2 Pause

    /**
     * Outgoing command queue. Answered entries stay in it and are skipped by the task. Control
     * entries are removed one by one; the whole list is cleared only by the user-data reply and by
     * unknown replies. While it holds anything, no status frame is polled.
     */
    private final List<BluetoothDataModel> mListDate = new ArrayList<>();

    //endregion

    private DeviceSettings deviceSettings = null;
    /**
     * First half of a split notification. While it is non-null, the next notification on the read
     * characteristic is appended to it before decoding.
     */
    private byte[] saveBytes = null;
    private boolean init_Finish = false;//Es wird intern noch der Status aktualisiert

    /**
     * Set by the target setters. While it is true, get_State sends flag 1 in the state-2 frame and
     * decodeSportDaten keeps the local targets; it clears once the device reports both targets
     * back.
     */
    private boolean newTarget = false;
    /**
     * Last device state taken from a sport frame, echoed back by get_State; the state-5 branch
     * resets it to 0.
     */
    private int stateApp = 0;

    /**
     * Set when a 7-byte countdown frame arrives. It makes the next state-1 status frame the 8-byte
     * form carrying countdownTime, once; while it is false, state 1 is sent as 3.
     */
    private boolean spiegelung = false;

    public Connector_Laufband_SmartTreadmill(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);
        countdown = 0;
    }

    /**
     * Runs only after the notification descriptor write succeeds. init_Finish is cleared so status
     * messages stay silent until the user-data reply. The init requests are queued before the
     * timer starts, because its first tick fires at once and would otherwise send a status frame.
     */
    private void command_BT_Connected(){
        MyLog.info("");
        callback_onMessage(context.getString(R.string.connector_iconsole_message_1));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        MyLog.info("Starte Kommunikation");
        init_Finish = false;
        addInit();
        MyLog.info("Starte Kommunikation");
        startSportDataRefresh();
    }

    /**
     * Resets the timeout and RSSI and reports the disconnect before command_BT_Close tears down
     * the GATT and reports the close.
     */
    private void command_BT_Disconnected(){
        MyLog.info("");
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    /**
     * Stops the timer first so no tick writes to a closed GATT. If permission is missing it
     * reports that and returns; callback_onError does not disconnect for that error, so this
     * cannot recurse.
     */
    private void command_BT_Close(){
        MyLog.info("");
        clearConnectCallbacks();
        if(Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Clearing deviceSettings means the next connection rebuilds it only from a fresh MinMax
        // reply.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }

    //Loop protocol

    /**Aktuelles Kommando die Liste abarbeiten */
    private synchronized void command_BT_ReadURAT(byte[] dresponse){

        // Bytes 1 and 2 are read unconditionally and the handlers read byte 3 and beyond, so a
        // reply shorter than four bytes throws here.
        MyLog.warn("Analyse - bArr[1]="+String.format("%02X ", dresponse[1])+" Länge="+dresponse.length+" ("+ByteUtiles.byteArraytoHexString(dresponse)+")");

        // Every sent but unanswered request is resolved before dispatch: it is either marked
        // answered or set back to unsent, so the timer moves on or resends it.
        if (mListDate != null) {
            for(int i=0;i<mListDate.size();i++){
                MyLog.info("mListDate"+i+": "+ByteUtiles.byteArraytoHexString(mListDate.get(i).getData()));
            }

            //Check auf Init_Befehle ca = Antwort
            check_Init_AwnserIO(dresponse);
        }

        //bei jedem Kommando Timeout auf 0

        resetTimeOut();

        // The cases are signed bytes: -96, -95 and -94 are 0xA0, 0xA1 and 0xA2, the third bytes of
        // the info, status and control frames built below.
        switch (dresponse[2]){
            case -96:{
                getInfo(dresponse);
                break;
            }
            case -95:{
                decodeSportDaten(dresponse);
                break;
            }
            // Control replies are only logged. Control entries leave the queue in the timer task
            // after a successful write, or through check_Control_AndRemove.
            case -94:{
                MyLog.info("SetControl");
                switch (dresponse[3]){
                    case 1:{
                        MyLog.info("Start");
                        break;
                    }
                    case 4:{
                        MyLog.info("Stop");
                        break;
                    }
                    default:{
                        MyLog.info("Unbekannt");
                        break;
                    }
                }
                break;
            }
            // An unrecognised reply restarts with the device-type request alone. Clearing first
            // also drops any pending, unsent control command.
            default:{
                MyLog.error("Unbekanntes Kommando: "+String.format("%02X ", dresponse[1]));
                mListDate.clear();
                MyLog.info("Add get_Info_DeviceType");
                mListDate.add(get_Info_DeviceType());
                break;
            }

        }
    }

    /**
     * Byte 3 tells which info request is answered and matches byte 3 of the get_Info_* frames: 0
     * device type, 1 firmware, 2 limits, 3 user data.
     */
    private void getInfo(byte[] dresponse){
        MyLog.info("GetInfo");
        switch (dresponse[3]){
            case 0:{
                MyLog.info("DeviceType");
                int devicetype = ByteUtiles.byteToint(dresponse[5]);
                MyLog.info("DeviceType erhalten: "+devicetype);
                break;
            }
            case 1:{
                MyLog.info("FirmwareDate");
                break;
            }
            case 2:{
                MyLog.info("MinMax");

                // Speed limits are in tenths, so a byteToint value of 120 gives 12.0; incline
                // limits are taken as whole numbers.
                maxSpeed = ((float)ByteUtiles.byteToint(dresponse[4])/(float)10);
                minSpeed = ((float)ByteUtiles.byteToint(dresponse[5])/(float)10);
                maxIncline = ByteUtiles.byteToint(dresponse[6]);
                minIncline =ByteUtiles.byteToint(dresponse[7]);

                MyLog.info("Unit: "+ByteUtiles.byteToint(dresponse[10]));

                // The speed step is 0.1 and the incline step is 1. callback_onConnected reports
                // CONNECTED here, on the limits reply, before the user-data reply has arrived.
                deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName,mBluetooth_Connected_DeviceAddress, minSpeed,maxSpeed,minIncline, maxIncline,0,(byte)1,(byte)00,(byte)1);
                deviceSettings.setStepLevel((float)0.1);
                deviceSettings.setStepIncline(1);

                callback_onConnected(deviceSettings);
                break;
            }
            case 3:{
                MyLog.info("UserData");
                // User data is the last of the four init requests. Setting init_Finish lets
                // decodeSportDaten send status messages, and the emptied queue makes the next tick
                // start status polling.
                init_Finish = true;
                //Callback wurde schon gesendet
                setListDate_Awnsered(get_Info_Userdata());
                mListDate.clear();
                break;
            }
            // An unknown info item drops the queue and queues the whole init sequence again.
            default:{
                MyLog.error("Unbekannt");
                mListDate.clear();
                addInit();
                break;
            }
        }
    }

    /**
     * Handles 0xA1 frames. It refreshes the measurement fields, stores the device state for
     * get_State to echo, adjusts playMode, error and the countdown per state, then emits one
     * SportData unless the callback is null.
     */
    private void decodeSportDaten(byte[] dresponse){
        ////// Decode Sportdaten  /////////

        int deviceState = ByteUtiles.byteToint(dresponse[3]);
        MyLog.info("GetInfo StateDevice:"+deviceState);
        stateApp = deviceState;
        int hint = 0;
        float deviceTargetSpeed;
        float deviceTargetIncline;

        // Frames longer than 15 bytes carry a full snapshot. Shorter ones, such as the 7-byte
        // countdown frame, zero every measurement and the device targets.
        if(dresponse.length > 15){
            //SnapShot von Treadmill holen
            //Daten neu einlesen
            //dresponse[4]; Nimml Soll

            //region
            deviceTargetSpeed = ((float)ByteUtiles.byteToint(dresponse[4])/(float)10);
            speed = ((float)ByteUtiles.byteToint(dresponse[5])/(float)10);
            deviceTargetIncline = ByteUtiles.byteToint(dresponse[6]);
            incline =  ByteUtiles.byteToint(dresponse[7]);
            // Hours and minutes are combined, e.g. hour byte 1 and minute byte 5 give timeMinute
            // 65.
            int minutesFromHours = 60*ByteUtiles.byteToint(dresponse[8]);
            int minutes = ByteUtiles.byteToint(dresponse[9]);
            timeMinute = minutesFromHours+minutes;
            timeSecond = ByteUtiles.byteToint(dresponse[10]);
            // Big-endian 16-bit value: bytes 0x01 and 0xF4 give 256 + 244 = 500.
            distance = (ByteUtiles.byteToint(dresponse[11])<<8)+ByteUtiles.byteToint(dresponse[12]);

            // Bytes 0x01 and 0x2C give 300, and the integer division stores 30, dropping any
            // remainder.
            int tmpCalory = (ByteUtiles.byteToint(dresponse[13])<<8)+ByteUtiles.byteToint(dresponse[14]);
            calory = tmpCalory/10;//Kilokalorien

            hrc = ByteUtiles.byteToint(dresponse[15]);
            //endregion

        }else{//Countdown

            //region
            speed = (float)0;
            incline =  (float)0;
            timeMinute = 0;
            timeSecond = 0;
            distance = 0;
            calory = 0;
            hrc = 0;
            //endregion
            deviceTargetSpeed = (float)0;
            deviceTargetIncline =  (float)0;
        }

        // Recomputes only while a local countdown is running. With countdownTime 10 and 3.7 s
        // elapsed, the elapsed time truncates to 3 and countdown becomes 7; it is floored at 0.
        if(startCountDownTimeStamp>0 && countdownTime>0){
            countdown = countdownTime-(int)((System.currentTimeMillis()-startCountDownTimeStamp)/1000);
            MyLog.info("Countdown berechnet: "+countdown);
            if(countdown < 0) countdown = 0;//Selbst berechnet
        }

        // States other than 6 and 7 reset error to 0. States 1 and 3 keep or refresh the
        // countdown; every other state zeroes it.
        switch (deviceState){
            case 8:{
                playMode = 0;
                error = 0;
                countdown = 0;
                countdownTime = 0;
                break;
            }
            case 7:{
                playMode = 0;
                countdown = 0;
                countdownTime = 0;
                break;
            }
            // Only the first state-6 frame changes playMode, turning an active workout (1) into
            // paused (2) and anything else into 0. Because error becomes 1, repeated state-6
            // frames leave playMode alone.
            case 6:{
                if(error == 0){
                    if(playMode == 1){
                        playMode = 2;
                    }else{
                        playMode = 0;
                    }
                }
                error = 1;
                countdown = 0;
                countdownTime = 0;
                if(init_Finish==true) callback_onMessage(context.getString(R.string.message_safety_key));
                break;
            }
            // Drops a sent control command at the head of the queue. It then sets stateApp to 0,
            // so the next status frame echoes state 0 rather than 5.
            case 5:{
                playMode = 0;
                error = 0;
                countdown = 0;
                countdownTime = 0;
                //Ablauf fertig und Daten gespeichert
                check_Control_AndRemove(get_Control_Stop().getData());
                stateApp=0;
                if(init_Finish==true) callback_onMessage("Fertig Daten Gespeichert");

                break;
            }
            // Reports HINT_STOPPING with playMode 1 and drops a sent control command at the queue
            // head.
            case 4:{
                playMode = 1;
                error = 0;
                countdown = 0;
                hint = SportData.HINT_STOPPING;
                countdownTime = 0;
                check_Control_AndRemove(get_Control_Stop().getData());
                if(init_Finish==true) callback_onMessage("Stop erhalten, auslaufen...");

                break;
            }
            // A 7-byte frame starts a local countdown from byte 4 and sets spiegelung. An 18-byte
            // frame takes countdownTime from byte 5 and uses byte 10 only when it is positive,
            // otherwise keeping the value computed above.
            case 3:{
                playMode = 2;
                error = 0;
                if(dresponse.length == 7){
                    countdownTime = ByteUtiles.byteToint(dresponse[4]);
                    countdown = ByteUtiles.byteToint(dresponse[4]);

                    startCountDownTimeStamp = System.currentTimeMillis();
                    spiegelung = true;
                }
                if(dresponse.length == 18){
                    countdownTime = ByteUtiles.byteToint(dresponse[5]);
                    int tmp_countDown = ByteUtiles.byteToint(dresponse[10]);
                    if(tmp_countDown>0){
                        countdown = tmp_countDown;
                    }

                }
                check_Control_AndRemove(get_Control_Pause().getData());
                if(init_Finish==true) callback_onMessage(context.getString(R.string.message_pause_erhalten));

                break;
            }
            // Clearing startCountDownTimeStamp stops the countdown recomputation. When either
            // incline value reads 232, incline and targetIncline are both zeroed and the target
            // sync below is skipped.
            case 2:{
                playMode = 1;
                error = 0;
                countdown = 0;
                countdownTime = 0;
                startCountDownTimeStamp = 0;
                check_Control_AndRemove(get_Control_Start().getData());
                if(deviceTargetIncline == 232 || incline == 232){
                    MyLog.info("Init Incline");
                    incline = 0;
                    targetIncline = 0;
                }else{

                    // Example: setLevel(8.0) sets targetSpeed 8.0 and newTarget. get_State sends
                    // 80 with flag 1, and once the device reports byte 4 as 80 (8.0) with a
                    // matching incline, newTarget clears. Until then the device targets are
                    // ignored.
                    if(newTarget == true){
                        if(targetSpeed == deviceTargetSpeed && targetIncline == deviceTargetIncline){
                            newTarget = false;
                        }
                    }else{
                        targetSpeed = deviceTargetSpeed;
                        targetIncline = deviceTargetIncline;
                    }
                }

                if(init_Finish==true) callback_onMessage(context.getString(R.string.message_aktiv));
                break;
            }
            // Same countdown parsing as state 3, but with playMode 0. Drops a sent control command
            // at the queue head, and the message shows countdown over countdownTime, e.g. 7/10.
            case 1:{
                playMode = 0;
                error = 0;

                if(dresponse.length == 7){
                    countdownTime = ByteUtiles.byteToint(dresponse[4]);
                    countdown = countdownTime;
                    startCountDownTimeStamp = System.currentTimeMillis();
                    spiegelung = true;
                    MyLog.info("Start mit Countdown: "+countdownTime+" Milli: "+startCountDownTimeStamp);
                }
                if(dresponse.length == 18){
                    countdownTime = ByteUtiles.byteToint(dresponse[5]);
                    int tmp_countDown = ByteUtiles.byteToint(dresponse[10]);
                    if(tmp_countDown>0){
                        countdown = tmp_countDown;
                        MyLog.info("Treadmill liefert Countdown: "+countdown);
                    }
                }

                check_Control_AndRemove(get_Control_Start().getData());
                if(init_Finish==true) callback_onMessage("Countdown: "+countdown+"/"+countdownTime);

                break;

            }
            // Resets playMode, error and all countdown values.
            case 0:{
                playMode = 0;
                error = 0;
                countdown = 0;
                countdownTime = 0;
                startCountDownTimeStamp = 0;
                if(init_Finish==true) callback_onMessage(context.getString(R.string.connector_iconsole_message_11));

                break;
            }
            default:{
                playMode = 0;
                error = 0;
                countdown = 0;
                countdownTime = 0;
                MyLog.error("Unbkanntes StateDevice");
                break;
            }
        }

        // The SportData gets targetIncline rather than the measured incline, and distance
        // multiplied by ten, so a raw 50 becomes 500.
        SportData sportData = new SportData(System.currentTimeMillis(), timeMinute,timeSecond, distance*10,calory,0,hrc,0,speed,targetIncline,targetSpeed,0,0,playMode,SportDataTyp.Sport,error,countdown);
        sportData.setHint(hint);

        if (callback == null) return;
        callback.onSportData(sportData);
    }


    ///// Daten bearbeiten ////
    private boolean check_Control_AndRemove(byte[] dresponse){

        // Only the queue head is checked, and only on byte 2. Any sent 0xA2 entry at the head is
        // therefore removed whichever of start, pause or stop the state reports. An empty queue
        // counts as success.
        if(mListDate.size()==0){
            return true;
        }else {
            if(mListDate.get(0).isSended()==true && mListDate.get(0).getData()[2]==dresponse[2]){
                mListDate.remove(0);
                return true;
            }
            return false;
        }
    }

    /**
     * A sent, unanswered 0xA0 request counts as answered when the reply has the same byte 3. Every
     * other sent, unanswered entry goes back to unsent, so the timer writes it again. Entries that
     * were answered or never sent are not touched.
     */
    private void check_Init_AwnserIO(byte[] dresponse){
        if(mListDate!=null && mListDate.size()!=0){
            for(int i=0;i<mListDate.size();i++){
                if(mListDate.get(i).isSended()==true && mListDate.get(i).isAwnsered()==false){
                    if(mListDate.get(i).getData()[2]==-96&&mListDate.get(i).getData()[3]==dresponse[3]){
                        mListDate.get(i).setAwnsered(true);
                    }else {
                        mListDate.get(i).setSended(false);
                    }
                }
            }
        }
    }

    /**
     * Duplicate check on bytes 2 and 3 only, whatever the entry's state. A second setStartSport
     * before the first start is written adds nothing; after the write removes it, a new start can
     * be queued.
     */
    private boolean hasListDate_Command(BluetoothDataModel bluetoothDataModel){
        boolean hasCommand = false;
        for(int i=0;i<mListDate.size();i++){
            if(mListDate.get(i).getData()[2]==bluetoothDataModel.getData()[2]&&mListDate.get(i).getData()[3]==bluetoothDataModel.getData()[3]){
                hasCommand = true;
                break;
            }
        }
        return hasCommand;
    }

    /**
     * Marks only the first entry with matching bytes 2 and 3.
     */
    private void setListDate_Awnsered(BluetoothDataModel bluetoothDataModel){
        for(int i=0;i<mListDate.size();i++){
            if(mListDate.get(i).getData()[2]==bluetoothDataModel.getData()[2]&&mListDate.get(i).getData()[3]==bluetoothDataModel.getData()[3]){
                mListDate.get(i).setAwnsered(true);
                break;
            }
        }
    }

    /**
     * Returns true only when writeCharacteristic accepts the write; its completion comes in
     * btGattCallback_onCharacteristicWrite, which only logs. Each failed check also reports
     * through callback_onError, which disconnects and closes unless the error is the permission
     * one.
     */
    private boolean send_command(byte[] data){
        if (null == mBluetoothInfo) {
            MyLog.error("mBluetoothInfo null");
            callback_onError(Connector_Error.BluetoothInfo_Null);
            return false;
        }
        if (null == mBluetoothGatt) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }
        // A true result from this check is treated as missing permission, here and in the other
        // Bluetooth methods.
        if(Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }
        // TX Service
        BluetoothGattService txService = mBluetoothGatt.getService(SERIAL_PORT);
        if (null == txService) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic txChar = txService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (null == txChar) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        MyLog.warn("Send to:"+ByteUtiles.byteArraytoHexString(data));
        txChar.setValue(data);
        boolean value_Send = mBluetoothGatt.writeCharacteristic(txChar);
        if (!value_Send) {
            MyLog.debug("Tx charateristic write TXchar error");
        }
        return value_Send;
    }

    //We enable notification of RXD service

    private boolean setCharacteristicNotification() {
        // Enables notification both locally and through the descriptor. The descriptor write's
        // completion in btGattCallback_onDescriptorWrite starts the protocol. The results of both
        // calls are only logged, so the method still returns true when they fail.
        if (null == mBluetoothGatt) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothGatt_Null);
            return false;
        }
        if(Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }
        // RX service
        BluetoothGattService rxService = mBluetoothGatt.getService(SERIAL_PORT);
        if (null == rxService) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (null == rxChar) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        MyLog.info("setCharacteristicNotification="+mBluetoothGatt.setCharacteristicNotification(rxChar, true));

        BluetoothGattDescriptor rxcd = rxChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        rxcd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        MyLog.info("writeDescriptor="+mBluetoothGatt.writeDescriptor(rxcd));

        return true;
    }

    ////BTLE Calbacks /////
    @Override
    protected void btGattCallback_onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt,characteristic, -1));
        // Only the read characteristic is decoded; notifications from any other characteristic are
        // logged and dropped.
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
            // A saved first half is joined with this value in order, decoded as one frame, then
            // released.
            if(saveBytes != null){
                //zweiter Teil eines geteilten Pakets
                byte[] secondPart = characteristic.getValue();
                byte[] joined = new byte[saveBytes.length+secondPart.length];
                System.arraycopy(saveBytes, 0, joined, 0, saveBytes.length);
                System.arraycopy(secondPart, 0, joined, saveBytes.length, secondPart.length);

                MyLog.info("Teil 2: "+ByteUtiles.byteArraytoHexString(secondPart));
                MyLog.info("Erg: "+ByteUtiles.byteArraytoHexString(joined));

                command_BT_ReadURAT(joined);
                saveBytes = null;
            }else {
                // A value longer than three bytes, with second byte 0xB2 and a last byte different
                // from byteChecksum of the value, is kept as the first half. All other values are
                // decoded directly.
                if(characteristic.getValue().length>3 && (characteristic.getValue()[1]==(byte)0xB2) && (byteChecksum(characteristic.getValue())!=characteristic.getValue()[(characteristic.getValue().length-1)])){
                    saveBytes = characteristic.getValue();
                    MyLog.info("Teil 1: "+ByteUtiles.byteArraytoHexString(saveBytes));
                }else {
                    command_BT_ReadURAT(characteristic.getValue());
                }
            }
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt,characteristic, status));
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt,characteristic, status));
        // Values read on the read characteristic go through the same decoder as notifications;
        // failed reads are ignored.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())){
                command_BT_ReadURAT(characteristic.getValue());
            }
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(final BluetoothGatt gatt, final  BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt,descriptor, status));
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(final BluetoothGatt gatt, final  BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt,descriptor, status));
        // A successful notification descriptor write is the point at which the protocol starts; a
        // failure is reported as a connection failure, which disconnects.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            command_BT_Connected();
        }
        else {
            MyLog.error("Error beim DescriptorWrite "+descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: "+newState);
        if(Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The timeout is started before discovery so a stalled discovery still times out; the
            // protocol starts later from the descriptor write.
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            // Attempts to discover services after successful connection.
            startTimeOut();
            MyLog.info("Attempting to start service discovery:"+mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // A disconnect with status 133 while internScanAktiv is false starts a device search
            // instead of reporting a disconnect. Any other disconnect clears the flag and reports
            // state NONE.
            if(internScanAktiv == false && status == 133){
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // playMode 1 or 2 means a workout was running. callback_onError itself disconnects
                // and closes, so command_BT_Disconnected runs only otherwise.
                if(playMode !=0)    {
                    MyLog.info("Workout aktiv -> send Error");
                    callback_onError(Connector_Error.BluetoothConnection_Lost);
                }
                else
                    command_BT_Disconnected();
                MyLog.info("Disconnected from GATT server. Status="+status);
            }

        }
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){

        // Only successful RSSI reads are forwarded.
        if(status == BluetoothGatt.GATT_SUCCESS){
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onServicesDiscovered(final BluetoothGatt gatt, int status) {
        // A failed discovery is reported as a connection failure, which also disconnects and
        // closes.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if(setCharacteristicNotification()) {
                MyLog.info("setCharacteristicNotification=true");
            }else{
                MyLog.info("setCharacteristicNotification=false");
            }
        }
        else {
            MyLog.warn("onServicesDiscovered received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        // CONNECTED is reported before the settings are handed to the callback.
        callback_onConnectionStateChange(StateDevice.CONNECTED);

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

    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info(""+error.toString());

        // The permission error is excluded because command_BT_Close reports that error itself;
        // disconnecting here would call back into it again.
        if(error != Connector_Error.Bluetooth_No_Permission){
            command_BT_Disconnected();
        }

        if (callback == null) return;
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (callback == null) return;
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (callback == null) return;
        callback.onConnectionStateChange(state);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) return;
        callback.onRSSI(rssi);
    }

    @Override
    public synchronized void setStartSport() {
        MyLog.info("");
        if(!hasListDate_Command(get_Control_Start())){
            MyLog.info("Add get_Control_Start");
            mListDate.add(get_Control_Start());
        }
    }

    @Override
    public synchronized void setPauseSport() {
        MyLog.info("");
        // Queues the stop frame, not the pause frame; setResetSport queues the same frame, so
        // calling both adds only one entry.
        if(!hasListDate_Command(get_Control_Stop())){
            MyLog.info("Add get_Control_Stop");
            mListDate.add(get_Control_Stop());
        }
    }

    @Override
    public synchronized void setResetSport() {
        MyLog.info("");
        if(!hasListDate_Command(get_Control_Stop())){
            MyLog.info("Add get_Control_Stop");
            mListDate.add(get_Control_Stop());
        }
    }

    @Override
    public void setUseWatt(boolean useWatt) {
        MyLog.info("");
    }

    @Override
    public void setWatt(float target) {
        MyLog.info("");
    }

    /**
     * Clamps into the limits from the MinMax reply: below the minimum becomes the minimum, and at
     * or above the maximum becomes the maximum. Before that reply both limits are 0, so every
     * target becomes 0.
     */
    @Override
    public void setLevel(float target) {
        MyLog.info("");
        targetSpeed = target;
        if(targetSpeed < minSpeed) targetSpeed =minSpeed;
        if(targetSpeed >= maxSpeed) targetSpeed =maxSpeed;
        newTarget = true;
    }

    @Override
    public void setIncline(float target) {
        MyLog.info("");
        targetIncline = target;
        if(targetIncline < minIncline) targetIncline =minIncline;
        if(targetIncline >= maxIncline) targetIncline =maxIncline;
        newTarget = true;
    }

    @Override
    public void setLevelIncline(float levelChange, float inclineChange) {
        MyLog.info("Level="+levelChange+" incline="+inclineChange);
        targetSpeed = levelChange;
        if(targetSpeed < minSpeed) targetSpeed =minSpeed;
        if(targetSpeed >= maxSpeed) targetSpeed =maxSpeed;

        targetIncline = (int)inclineChange;
        if(targetIncline < minIncline) targetIncline =minIncline;
        if(targetIncline >= maxIncline) targetIncline =maxIncline;
        newTarget = true;
    }

    @Override
    public void destroy() {
        MyLog.info("");

        // Closes the connection and stops the timer before the base class cleans up.
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Four info requests with byte 3 from 0 to 3. The timer sends them one at a time, each waiting
     * for its reply, and the user-data reply finally empties the queue.
     */
    private synchronized void addInit(){
        MyLog.info("");
        mListDate.add(get_Info_DeviceType());
        mListDate.add(get_Info_FirmwareDate());
        mListDate.add(get_Info_MaxMin());
        mListDate.add(get_Info_Userdata());
    }

    //region Get_Commands
    private BluetoothDataModel get_Info_DeviceType(){
        MyLog.info("");
        // Info request layout: fixed 0xFB first, length byte 5, command 0xA0, item in byte 3, 1 in
        // byte 4, checksum, fixed 0xFC last. Here the checksum is 5 + (-96) + 0 + 1 = -90, masked
        // to 0xA6.
        byte[] data = new byte[7];
        data[0] = (byte)(0xFB);
        data[1] = (byte)(0x05);
        data[2] = (byte)(0xA0);

        data[3] = (byte)(0x00);
        data[4] = (byte)(0x01);
        data[5] = byteChecksum(data);
        data[6] = (byte)(0xFC);
        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel get_Info_FirmwareDate(){
        MyLog.info("");
        byte[] data = new byte[7];
        data[0] = (byte)(0xFB);
        data[1] = (byte)(0x05);
        data[2] = (byte)(0xA0);

        // Same layout as the device-type request, with item 1.
        data[3] = (byte)(0x01);
        data[4] = (byte)(0x01);
        data[5] = byteChecksum(data);
        data[6] = (byte)(0xFC);
        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel get_Info_MaxMin(){
        MyLog.info("");
        byte[] data = new byte[7];
        data[0] = (byte)(0xFB);
        data[1] = (byte)(0x05);
        data[2] = (byte)(0xA0);

        // Same layout, with item 2; its reply sets the speed and incline limits.
        data[3] = (byte)(0x02);
        data[4] = (byte)(0x01);
        data[5] = byteChecksum(data);
        data[6] = (byte)(0xFC);
        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel get_Info_Userdata(){
        MyLog.info("");
        byte[] data = new byte[7];
        data[0] = (byte)(0xFB);
        data[1] = (byte)(0x05);
        data[2] = (byte)(0xA0);

        // Same layout, with item 3; its reply ends the init sequence.
        data[3] = (byte)(0x03);
        data[4] = (byte)(0x01);
        data[5] = byteChecksum(data);
        data[6] = (byte)(0xFC);
        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel get_State(){
        // Builds the poll frame sent when the queue is empty. Byte 3 echoes stateApp, and the
        // frame's length and content depend on that state.
        MyLog.info("");

        byte[] data = null;
        // Without a pending countdown mirror, state 1 is answered as state 3; this also changes
        // stateApp itself.
        if(spiegelung == false && stateApp==1)stateApp = 3;

        switch (stateApp) {
            case 0: {
                data = new byte[7];
                data[0] = (byte) (0xFB);
                data[1] = ByteUtiles.intToByte(5);
                data[2] = (byte) (0xA1);

                data[3] = ByteUtiles.intToByte(stateApp);
                data[4] = (byte) (0x00);
                break;
            }
            case 1: {
                if (spiegelung) {
                    // One-shot 8-byte form that carries countdownTime in byte 5; clearing
                    // spiegelung makes later state-1 polls use the plain 7-byte form, sent as
                    // state 3.
                    data = new byte[8];
                    data[0] = (byte) (0xFB);
                    data[1] = ByteUtiles.intToByte(6);
                    data[2] = (byte) (0xA1);

                    data[3] = ByteUtiles.intToByte(stateApp);
                    data[4] = (byte) (0x00);
                    data[5] = ByteUtiles.intToByte(countdownTime);

                    spiegelung = false;
                } else {
                    data = new byte[7];
                    data[0] = (byte) (0xFB);
                    data[1] = ByteUtiles.intToByte(5);
                    data[2] = (byte) (0xA1);

                    data[3] = ByteUtiles.intToByte(stateApp);
                    data[4] = (byte) (0x00);
                }
                break;
            }
            case 2: {
                // In the 9-byte form byte 4 flags a new target, and the targets follow in tenths
                // and whole units, e.g. targetSpeed 6.5 is sent as 65.
                data = new byte[9];
                data[0] = (byte) (0xFB);
                data[1] = ByteUtiles.intToByte(7);
                data[2] = (byte) (0xA1);

                data[3] = ByteUtiles.intToByte(stateApp);
                if (newTarget == true) {
                    data[4] = (byte) (0x01);
                } else {
                    data[4] = (byte) (0x00);
                }
                data[5] = ByteUtiles.intToByte((int) (targetSpeed * 10.0F));
                data[6] = ByteUtiles.intToByte((int) (targetIncline));
                break;
            }
            case 3: {

                data = new byte[7];
                data[0] = (byte) (0xFB);
                data[1] = ByteUtiles.intToByte(5);
                data[2] = (byte) (0xA1);

                data[3] = ByteUtiles.intToByte(stateApp);
                data[4] = (byte) (0x00);
                break;
            }
            case 4: {

                data = new byte[7];
                data[0] = (byte) (0xFB);
                data[1] = ByteUtiles.intToByte(5);
                data[2] = (byte) (0xA1);

                data[3] = ByteUtiles.intToByte(stateApp);
                data[4] = (byte) (0x00);
                break;
            }
            case 5: {
                // 18-byte snapshot form: timeMinute is split back into hours and minutes (65 gives
                // 1 and 5), and distance divided by ten and calories times ten are sent as
                // high-then-low 16-bit bytes.
                data = new byte[18];
                data[0] = (byte) (0xFB);
                data[1] = ByteUtiles.intToByte(16);
                data[2] = (byte) (0xA1);

                data[3] = ByteUtiles.intToByte(stateApp);

                data[4] = (byte) (0x00);

                data[5] = (byte) ((int) targetSpeed);
                data[6] = (byte) ((int) (speed * 10.0F) & 0xFF);
                data[7] = (byte) ((int) (targetIncline));
                data[8] = (byte) ((int) (incline));
                int time = timeMinute;
                data[9] = (byte) (time / 60);
                data[10] = (byte) (time % 60);
                data[11] = (byte) (timeSecond);

                int distanceSend = distance / 10;
                data[12] = (byte) ((distanceSend >> 8) & 0xFF);
                data[13] = (byte) (distanceSend & 0xFF);
                int caloryIntSend = calory * 10;
                data[14] = (byte) ((caloryIntSend >> 8) & 0xFF);
                data[15] = (byte) (caloryIntSend & 0xFF);
                data[16] = (byte) (hrc);
                break;
            }
            case 6: {

                data = new byte[7];
                data[0] = (byte) (0xFB);
                data[1] = ByteUtiles.intToByte(5);
                data[2] = (byte) (0xA1);

                data[3] = ByteUtiles.intToByte(stateApp);
                data[4] = (byte) (0x00);
                break;
            }
            case 7: {

                data = new byte[7];
                data[0] = (byte) (0xFB);
                data[1] = ByteUtiles.intToByte(5);
                data[2] = (byte) (0xA1);

                data[3] = ByteUtiles.intToByte(stateApp);
                data[4] = (byte) (0x00);
                break;
            }
        }

        // Any state without a case, such as 8, falls back to a 7-byte frame reporting state 0.
        if(data == null){
            MyLog.error("Sicherheitsfunktion aktiv");
            data = new byte[7];
            data[0] = (byte) (0xFB);
            data[1] = ByteUtiles.intToByte(5);
            data[2] = (byte) (0xA1);

            data[3] = ByteUtiles.intToByte(0);
            data[4] = (byte) (0x00);
        }
        // The checksum is taken while both trailing slots are still zero, and it covers only bytes
        // 1 up to the checksum slot; the fixed 0xFC goes last.
        data[data.length - 2] = byteChecksum(data);
        data[data.length - 1] = (byte) (0xFC);
        return new BluetoothDataModel(data);
    }
    //endregion

    private BluetoothDataModel get_Control_Start(){
        // The three control frames differ only in byte 3 (1, 3, 4). The timer task removes them
        // from the queue as soon as a write succeeds.
        MyLog.info("");
        byte[] data = new byte[7];
        data[0] = (byte)(0xFB);
        data[1] = (byte)0x05;
        data[2] = (byte)0xA2;

        data[3] = (byte)(0x01);
        data[4] = (byte)(0x01);
        data[5] = byteChecksum(data);
        data[6] = (byte)(0xFC);
        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel get_Control_Pause(){
        MyLog.info("");
        byte[] data = new byte[7];
        data[0] = (byte)(0xFB);
        data[1] = (byte)0x05;
        data[2] = (byte)0xA2;

        data[3] = (byte)(0x03);
        data[4] = (byte)(0x01);
        data[5] = byteChecksum(data);
        data[6] = (byte)(0xFC);
        return new BluetoothDataModel(data);
    }

    private BluetoothDataModel get_Control_Stop(){
        MyLog.info("");
        byte[] data = new byte[7];
        data[0] = (byte)(0xFB);
        data[1] = (byte)0x05;
        data[2] = (byte)0xA2;

        data[3] = (byte)(0x04);
        data[4] = (byte)(0x01);
        data[5] = byteChecksum(data);
        data[6] = (byte)(0xFC);
        return new BluetoothDataModel(data);
    }

    /**
     * Berechnet die Prüfsumme
     * @param data bereits mit Byte 1 bis zum Byte für Prüfsumme gefüllt
     */
    private byte byteChecksum(byte[] data){
        // Sums the signed bytes from index 1 up to the checksum slot and keeps the low 8 bits. For
        // a 7-byte frame that is indexes 1 to 4; index 0 and the last two bytes are excluded.
        int checksum = 0;
        //laufe Byte 1 bis vor Checksumme
        for(int i=1; i<data.length-2; i++){
            checksum+=data[i];
        }
        return (byte)(checksum&0xFF);
    }

    private void startSportDataRefresh() {
        // Clears the stop flag and replaces any earlier executor, so only one timer runs. The
        // first tick fires at once, then one every 400 ms.
        MyLog.info("");
        removeUpdateSportInfo_Handler = false;
        if (mUpdateSportInfoExecutor!=null) mUpdateSportInfoExecutor.shutdown();

        mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, 0L, 400L, TimeUnit.MILLISECONDS);
    }

    private void clearConnectCallbacks() {
        // The flag makes a tick that is already pending return early. shutdown stops further
        // scheduling but does not interrupt a tick in progress.
        MyLog.info("");
        removeUpdateSportInfo_Handler = true;
        if (mUpdateSportInfoExecutor!=null) mUpdateSportInfoExecutor.shutdown();
    }

    public synchronized void changeUpdateSportInfoInterval(long newInterval) {
        // Values of zero or less are ignored. It reschedules on the existing executor, so it needs
        // startSportDataRefresh to have run first; a shut-down executor rejects the new schedule.
        if (newInterval<=0) return;
        if (mUpdateSportInfoFutureTask!=null) mUpdateSportInfoFutureTask.cancel(true);
        mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, newInterval, newInterval, TimeUnit.MILLISECONDS);
    }

    @Override
    public void setWeiterStartSport(int counter) {

    }

    /**
     * Timer task that drives the queue: one command in flight at a time, otherwise a status poll.
     */
    private class UpdateSportInfo implements Runnable {
        final Connector_Laufband_SmartTreadmill outerClass;

        UpdateSportInfo(Connector_Laufband_SmartTreadmill outerClass){
            this.outerClass = outerClass;
        }

        @Override
        public void run() {

            if (removeUpdateSportInfo_Handler){
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            // Takes the same monitor as the synchronized connector methods, so replies and setters
            // cannot change the queue during a tick.
            synchronized (outerClass) {
            MyLog.info("mListDate.size "+mListDate.size());
            if (mListDate.size() > 0) {
                try {
                    for (int i = 0; i < mListDate.size(); i++) {
                        // A sent entry still waiting for its reply blocks every entry after it.
                        if (mListDate.get(i).isSended() == true && mListDate.get(i).isAwnsered() == false) {
                            MyLog.info("Gesendet aber nicht geantwortet: " + ByteUtiles.byteArraytoHexString(mListDate.get(i).getData()));
                            break;//Warte auf Antwort
                        } else if (mListDate.get(i).isSended() == false && mListDate.get(i).isAwnsered() == false) {
                            //neue Sendedaten
                            if (mListDate.get(i).getSendCount() < 15) {
                                // Only the first unsent entry is written per tick; answered
                                // entries are skipped on the way to it.
                                boolean send = outerClass.send_command(mListDate.get(i).getData());
                                mListDate.get(i).setSended(send);
                                // A failed write counts toward the limit of 15, and the entry is
                                // retried on the next tick.
                                if (send == false) {
                                    mListDate.get(i).incSendCount();
                                    break;//Sende erneut
                                }else{
                                    startTimeOut();
                                    // Control commands get no reply that is tracked here, so they
                                    // leave the queue right after a successful write instead of
                                    // blocking later entries.
                                    if(mListDate.get(i).getData()[2]==-94){//Kommandos werden nicht beantwortet
                                        mListDate.remove(i);
                                    }
                                    break;
                                }
                            } else {
                                // After 15 failed writes the error path disconnects and closes the
                                // connection; the entry itself stays in the queue.
                                MyLog.error("Daten nicht gesendet.Entferne Kommando: " + ByteUtiles.byteArraytoHexString(mListDate.get(i).getData()));
                                callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                                break;
                            }
                        }
                    }
                }catch (Exception e){
                    MyLog.error(e.getMessage());
                }
            } else {
                // The timeout is started only when the poll write is accepted; command_BT_ReadURAT
                // resets it when a reply arrives.
                if(outerClass.send_command(outerClass.get_State().getData())){
                    outerClass.startTimeOut();
                }
            }
            }
        }
    }
}
