/*
 * Drives a crosstrainer console over a Bluetooth LE serial-port service. Once the notification
 * descriptor is written, a handshake is queued as command frames, and a single-thread scheduler
 * sends the head of requestList every 500 ms until the matching reply marks it answered. Incoming
 * notifications are reassembled when needed and decoded by command_BT_ReadURAT, which either
 * queues the next handshake step or turns status frames into SportData for the callback. Each
 * frame starts with 0xF0 and a command byte, carries the client and meter IDs, shifts its payload
 * bytes by one and ends in a one-byte sum. The GATT callback thread and the scheduler share
 * requestList and both lock on it, while two restart counters and a 5 s timer coordinate stopping
 * and resuming a workout.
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
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Connector_Crosstrainer_iConsole_2 extends Connector_Base {


    /**
     * Runs UpdateSportInfo; it is replaced on each startSportDataRefresh and shut down by
     * clearConnectCallbacks.
     */
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    private ScheduledFuture<?> mUpdateSportInfoFutureTask;
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    /**
     * Set by clearConnectCallbacks so that a tick still being executed returns without sending;
     * startSportDataRefresh clears it again.
     */
    private boolean removeUpdateSportInfo_Handler = false;

    /**
     * IDs assigned by the console in its B0 or B7 reply. They are kept in decoded form and written
     * into bytes 2 and 3 of every outgoing frame before encoding. They are reset to 0 on each new
     * connection, so the first A0 request carries zeros.
     */
    private byte clientID = 0x00;
    private byte meterID = 0x00;
    /**
     * Workout state from the last A5 reply: 0 stopped or reset, 1 running, 2 paused. A non-zero
     * value makes a GATT disconnect report BluetoothConnection_Lost.
     */
    private int playMode = 0x00;
    /**
     * Last level reported by the console, taken from byte 18 of a B2 frame or byte 4 of a B6
     * reply.
     */
    private int level;
    /**
     * FIFO of outgoing frames. Only the head is sent, and it stays at the head, resent each tick,
     * until a reply flags it answered or it reaches 20 sends.
     */
    private final List<BluetoothDataModel> requestList = new ArrayList<>();
    private DeviceSettings deviceSettings = null;
    /**
     * Lowest level. It is set to 1 once B1 arrives and is used as the start level when not
     * resuming from a pause.
     */
    private int minLevel=0x00;



    /**
     * First part of a B2 frame that arrived shorter than 21 bytes, held until the next
     * notification arrives.
     */
    private byte[] saveBytes = null;


    /**
     * Set by B1. It decides whether an unknown reply only clears the queue or restarts the
     * handshake with A0.
     */
    private boolean init_Finish = false;
    /**
     * Set by B4. From then on an empty queue is refilled with read (A2) instead of ping, so status
     * frames are polled.
     */
    private boolean shouldGetStatus = false;
    /**
     * Level to restore after a pause or a restart.
     */
    private int saveLevel=0;


    /**
     * Tells the first B0 reply (store IDs, queue ping) apart from the second (queue A1).
     */
    private boolean hasClientID = false;

    /**
     * Standard Client Characteristic Configuration descriptor, written to switch on notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Two UUID sets for the serial-port service; btGattCallback_onServicesDiscovered copies one of
     * them into the three fields below.
     */
    private static final UUID SERIAL_PORT_V1 = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V1 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V1 = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID SERIAL_PORT_V2 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V2 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    // werden nach der Service-Suche auf V1 oder V2 gesetzt
    private UUID CHARACTERISTIC_SERIAL_PORT_READ;
    private UUID CHARACTERISTIC_SERIAL_PORT_WRITE;
    private UUID SERIAL_PORT;


    public Connector_Crosstrainer_iConsole_2(Context context, Connector_Base_Helper helper, Connector_Interface caller) {
        super(context, helper, caller);
    }

    /**
     * Called once the notification descriptor write succeeds. It clears all handshake state and
     * the reply buffer so a reconnect starts from scratch. It then queues the first A0 request
     * with both IDs at 0 and starts the 500 ms send loop that actually transmits it.
     */
    private void command_BT_Connected() {
        MyLog.info("");
        // Gerät Verbunden
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        // Ablaufsteuerung
        MyLog.info("Init Kommunikation");

        hasClientID = false;
        init_Finish = false;
        shouldGetStatus=false;

        clientID = 0x00;
        meterID = 0x00;


        saveBytes = null;
        requestList.clear();

        // dann die Client ID abfragen
        requestList.add(get_client_ID());

        // Abfragen Start
        MyLog.info("Starte Kommunikation");

        startSportDataRefresh();

    }



    /**
     * Ends the session: stops the response timeout, reports RSSI 0 and the disconnect, then
     * releases everything through command_BT_Close.
     */
    private void command_BT_Disconnected() {
        // Ausführen bei Bluetooth Disconnect
        MyLog.info("");

        resetTimeOut();

        callback_onRSSI(0);
        callback_onDisconnected();


        command_BT_Close();
    }

    /**
     * Stops the send loop and the restart timer before the permission check, so no more frames go
     * out on either path. Afterwards it closes the GATT, forgets the device address, name, info
     * and settings, and reports state NONE and closed.
     */
    private void command_BT_Close() {
        // Ausführen Bluetooth schließen

        MyLog.info("");

        clearConnectCallbacks();
        resetTimeOutRestart();

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            try {
                mBluetoothGatt.close();
            } catch (Exception e) {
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
     * Undoes encodeBytes in place by subtracting 1 from every byte from index 2 up to, but not
     * including, the last one. The header bytes (0xF0 and the command) and the trailing checksum
     * stay as received. Bytes wrap, so 0x00 becomes 0xFF.
     */
    private void decodeBytes(byte[] bArr) {
        int length = bArr.length - 1;
        for (int i = 2; i < length; i++) {
            bArr[i] = (byte) (bArr[i] - 1);
        }
    }

    /**
     * Adds 1 to bytes 2 through length-2, leaving the header and the checksum slot untouched. It
     * runs before byteChecksum, so the sum covers the encoded bytes. Example: IDs 0 and 0 in a
     * 5-byte A0 frame become 01 01.
     */
    private void encodeBytes(byte[] bArr) {
        int length = bArr.length - 1;
        for (int i = 2; i < length; i++) {
            bArr[i] = (byte) (bArr[i] + 1);
        }
    }

    /**
     * Handles one complete reply frame: decodes it in place, stops the response timeout, flags the
     * matching queued request as answered and queues the next request. Replies B0 to B6 answer
     * requests A0 to A6; for example -80 is 0xB0 and answers 160 (0xA0), and B7 also answers A0.
     * The whole body holds the requestList lock, so the send loop cannot send or remove the head
     * meanwhile.
     */
    private void command_BT_ReadURAT(byte[] bArr) {
        synchronized (requestList) {
        //  Byte meldung wird hier angelegt

        // entkodieren
        decodeBytes(bArr);


        MyLog.info("Analyse - bArr[1]=" + String.format("%02X ", bArr[1])
                + " Länge="+ bArr.length
                +" (" +ByteUtiles.byteArraytoHexString(bArr)+")");


        if (requestList != null) {
            for (int i = 0; i < requestList.size(); i++)
                MyLog.info( "requestList " + i + ": " + ByteUtiles.byteArraytoHexString(requestList.get(i).getData()));
        }
        // Any reply, known or not, counts as a sign of life for the base timeout.
        resetTimeOut();
        byte b = bArr[1];
        switch (b) {

            case -80:
                //A0 Stop an Meldungsbearbeitung
                checkAndRemove(160);

                // The first B0 stores the IDs and queues a ping, which is another A0 frame now
                // carrying those IDs. The B0 that answers it finds hasClientID set and moves on to
                // A1.
                if (!hasClientID) {
                    MyLog.info("B0 Antwort get_ClientID");

                    // Bytes 2 and 3 are already decoded here, so the IDs are stored in plain form
                    // and re-encoded whenever a frame is built.
                    clientID = bArr[2];
                    meterID = bArr[3];

                    MyLog.info("New ClientID: " + ByteUtiles.bytetoString(clientID) + " MeterID: " + ByteUtiles.bytetoString(meterID));

                    hasClientID = true;
                    if (!contains(requestList, ping())) {
                        MyLog.info("Add ping");
                        init_Finish = false;
                        requestList.add(ping());
                    }

                } else {
                    MyLog.info("Ping Start");
                    if (!contains(requestList, init_A1())) {
                        MyLog.info("Add init_A1");
                        requestList.add(init_A1());
                    }
                }
                break;

            case -79:
                // A1 Aktiviere Monitor Positiv
                MyLog.info("B1");

                checkAndRemove(161);

                // B1 finishes the handshake. The maximum level comes from decoded byte 4 and the
                // minimum is fixed at 1. DeviceSettings goes to the caller, which also sets state
                // CONNECTED, and A3 is queued next to set sport mode 0.
                init_Finish=true;
                minLevel=0x01;
                int maxLevel=ByteUtiles.byteToint(bArr[4]);
                deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, minLevel, maxLevel, 0, 0, 2000, (byte) 1, (byte) 1, (byte) 1);
                callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                callback_onConnected(deviceSettings);
                MyLog.info("Connected");

                if (!contains(requestList, init_A3())) {
                    MyLog.info("Add init_A3");
                    requestList.add(init_A3());
                }


                break;

            case -78:
                // A2 Sportdaten Lesen
                MyLog.info("B2");
                // Flags the pending read as answered so the send loop drops it. The next
                // empty-queue tick then adds another read, which keeps the status poll going.
                checkAndRemove(162);

                MyLog.info("Decode: " + ByteUtiles.byteArraytoHexString(bArr));

                decodeSportDaten(bArr);


                break;
            case -77:
                // A3  Sport Modus setzen
                MyLog.info("B3");

                checkAndRemove(163);
                //SetSportMode
                MyLog.info("SportMode Set=" + String.format("%02X ", bArr[4]));

                // After B3, A4 is queued with ten zero payload bytes, each sent as 01 after
                // encoding.
                if (!contains(requestList, init_A4())) {
                    MyLog.info("Add init_A4");
                    requestList.add(init_A4());
                }
                break;
            case -76:
                // A4 Status Senden
                MyLog.info("B4");

                checkAndRemove(164);
                //SportSettings senden
                MyLog.info("SportData SetTime=" + String.format("%02X ", bArr[4]));


                // From here on the send loop polls status with read instead of ping.
                shouldGetStatus = true;

                if (!contains(requestList, read())) {
                    MyLog.info("Add read");
                    requestList.add(read());
                }
                // A restart is pending, so after the console re-initialises it is started again at
                // the level saved by setWeiterStartSport. The contains check only looks at the
                // start frame, so the level frame is queued together with it or not at all.
                if (weiterStartCounterAktiv != weiterStartCounterNeu) {
                    if (!contains(requestList, startWorkout())) {
                        MyLog.info("Add startWorkout");
                        requestList.add(startWorkout());
                        requestList.add(levelWorkout(saveLevel));
                    }
                }

                break;

            case -75:
                // A5 Trainings Modus
                checkAndRemove(165);

                // Byte 4 reports the console's workout state. 0 re-queues A3 to set sport mode
                // again; 2 saves the current level for a later start and for SportData; 3 queues a
                // read. Any unknown value counts as stopped.
                switch (bArr[4]) {
                    case 0:
                        MyLog.info("Stop");
                        callback_onMessage(context.getString(R.string.message_stop_erhalten));
                        playMode = 0;
                        if (!contains(requestList, init_A3())) {
                            MyLog.info("Add init_A3");
                            requestList.add(init_A3());
                        }
                        break;
                    case 1:
                        MyLog.info("Start");
                        callback_onMessage(context.getString(R.string.message_start_erhalten));
                        playMode = 1;
                        break;
                    case 2:
                        MyLog.info("Pause");
                        callback_onMessage(context.getString(R.string.message_pause_erhalten));
                        saveLevel = level;
                        MyLog.info("saveLevel: "+saveLevel);
                        playMode = 2;
                        break;
                    case 3:
                        MyLog.info("Reset");
                        callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));
                        playMode = 0;
                        if (!contains(requestList, read())) {
                            MyLog.info("Add read");
                            requestList.add(read());
                        }
                        break;
                    default:
                        playMode = 0;
                        MyLog.error("Falscher Key");
                        break;
                }
                break;


            case -74:
                // A6 Watt und Level setzen

                MyLog.info("B6");
                checkAndRemove(166);
                MyLog.info("Antwort Level");

                level=bArr[4];
                MyLog.info("Antwort Level: "+level);


                break;
            case -73:
                // Clientid abfragen
                MyLog.info("B7");

                // B7 also clears the pending A0. Only a 6-byte frame whose byte 4 is 0 or 3 is
                // accepted as an ID reply, and unlike B0 it stores the IDs whether or not
                // hasClientID is already set.
                checkAndRemove(160);
                if (bArr.length == 6) {
                    if (bArr[4] == 3 || bArr[4] == 0) {

                        MyLog.info("B7 Antwort get_ClientID");

                        clientID = bArr[2];
                        meterID = bArr[3];

                        MyLog.info("New ClientID: " + ByteUtiles.bytetoString(clientID) + " MeterID: " + ByteUtiles.bytetoString(meterID));

                        hasClientID = true;
                        if (!contains(requestList, ping())) {
                            MyLog.info("Add ping");
                            init_Finish = false;
                            requestList.add(ping());
                        }
                    }

                }
                break;

            default:

                // Fehler - reagieren
                MyLog.error("Unbekanntes Antwort: " + String.format("%02X ", bArr[1]));

                // The whole queue is dropped, including an unanswered head. During setup the
                // handshake restarts from A0 with the current IDs; after B1 the send loop simply
                // refills the queue with ping or read.
                requestList.clear();

                // Keine Reaktion
                if (init_Finish) {
                    MyLog.info("Unbekanntes Antwort - Clear List/Kein Abbruch");
                }
                // Abbruch
                else {
                    MyLog.info("Unbekanntes Antwort - Clear List + Add init_A0");

                    init_Finish = false;
                    shouldGetStatus = false;

                    requestList.add(init_A0());

                }


                break;
        }
        }

    }

    /**
     * Turns a decoded B2 frame of at least 20 bytes into SportData. Two-byte values are base-100
     * pairs computed as high*100+low. kcal is multiplied by 100 and pulse divided by 10 before
     * SportData receives them.
     */
    private void decodeSportDaten(byte[] bArr) {

        int time1=        ByteUtiles.byteToint(bArr[4]);
        int time2=        ByteUtiles.byteToint(bArr[5]);
        // Example: bytes 0x01 and 0x19 give 1*100+25 = 125, which the division by 10 turns into a
        // speed of 12.5.
        float speed=      ((ByteUtiles.byteToint(bArr[6])*100+ByteUtiles.byteToint(bArr[7]))/10f);
        int distance=     ByteUtiles.byteToint(bArr[8])*100+ByteUtiles.byteToint(bArr[9]);
        int kcal=         ByteUtiles.byteToint(bArr[10])*100+ByteUtiles.byteToint(bArr[11]);
        int strike=       ByteUtiles.byteToint(bArr[12])*100+ByteUtiles.byteToint(bArr[13]);
        int power=        ByteUtiles.byteToint(bArr[14])*100+ByteUtiles.byteToint(bArr[15]);
        int pulse=        ByteUtiles.byteToint(bArr[16])*100+ByteUtiles.byteToint(bArr[17]);
        level=            ByteUtiles.byteToint(bArr[18]);
        int Incline=      ByteUtiles.byteToint(bArr[19]);

        int levelSport;
        // While paused, reports the level saved at pause rather than what the console currently
        // shows.
        if (playMode==2) levelSport=saveLevel; else levelSport=level;

        int erg_playMode=playMode;
        // While a restart is pending, the app is told the workout is running, so its state does
        // not drop to stopped during the stop/start cycle.
        if (weiterStartCounterAktiv!=weiterStartCounterNeu) {
            MyLog.info("weiterstart: playMode ist: "+erg_playMode+"->1");
            erg_playMode=1;
        }

        SportData sportData = new SportData(System.currentTimeMillis(), time1, time2,
                (kcal*100), (strike), (pulse/10), power, 0, speed, 0
                , levelSport, distance, 0, erg_playMode
                , SportDataTyp.Sport, 0, 0);

        if (weiterStartCounterAktiv!=weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");

            sportData.setHint(SportData.HINT_WEITERSTART);


            // A total time under 5 s means the stop has reset the console's counters. If the
            // console already runs again, the restart is complete and its timer is cancelled.
            // Otherwise start and the saved level are queued once.
            if (sportData.getAllTimeInSecond() < 5) {
                if (playMode != 0) {
                    MyLog.info("Weiterstart beended");
                    weiterStartCounterAktiv = weiterStartCounterNeu;
                    resetTimeOutRestart();
                } else {
                    MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " + saveLevel);
                    if (!contains(requestList, startWorkout())) {
                        MyLog.info("Add startWorkout");
                        requestList.add(startWorkout());
                        requestList.add(levelWorkout(saveLevel));
                    }
                }
            }
        }
        // Carries the last completed restart counter, which only catches up with
        // weiterStartCounterNeu when the restart completes or the 5 s timer fires.
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);


            if (callback == null) return;

            callback.onSportData(sportData);

    }

    /**
     * Removes nothing itself. It only flags the first queued request whose command byte equals id
     * and that was already sent, and the send loop removes it on its next tick. A reply to an
     * unsent request, or one arriving with an empty queue, changes nothing.
     */
    private void checkAndRemove(int id) {
        if ((requestList == null)||(requestList.size() == 0)) return;

        for (int counter = 0; counter < requestList.size(); counter++) {
            if((requestList.get(counter).getData()[1] == (byte)id)&&(requestList.get(counter).isSended() )){
                requestList.get(counter).setAwnsered(true);
                return;
            }
        }
    }

    /**
     * Compares the full frame bytes, so an identical pending request is not queued again, while
     * two level requests with different values are both queued. Frames embed the current IDs, so a
     * frame built before the IDs changed does not match a new one.
     */
    private boolean contains(List<BluetoothDataModel> list, BluetoothDataModel p) {
        if ((list == null)||(list.size() == 0)) return false;

        for (int counter = 0; counter < list.size(); counter++) {
            if(Arrays.equals(list.get(counter).getData(), p.getData())){
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one raw frame to the write characteristic of the chosen serial-port service, using
     * write-with-response. Each failed precondition reports an error and returns false; through
     * callback_onError that also disconnects, except for missing permission. Otherwise it returns
     * whether Android accepted the write, and the send loop stores that as the sent flag.
     */
    private boolean send_command(byte[] bArr) {
        if (mBluetoothInfo == null) {
            MyLog.error("mBluetoothInfo null");
            callback_onError(Connector_Error.BluetoothInfo_Null);
            return false;
        }

        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return false;
        }

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        BluetoothGattService service = mBluetoothGatt.getService(SERIAL_PORT);

        if (service == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);

        if (characteristic == null) {
            MyLog.error("Charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        // Logs characters 4 to 7 of the UUID, the short form of the V2 UUIDs: 0000fff2-… gives
        // fff2.
        MyLog.info("Send to (" + characteristic.getUuid().toString().substring(4, 8) + "): " + ByteUtiles.byteArraytoHexString(bArr));

        characteristic.setValue(bArr);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        boolean writeCharacteristic = mBluetoothGatt.writeCharacteristic(characteristic);

        if (!writeCharacteristic) {
            MyLog.debug("Tx charateristic write TXchar error");
        }

        return writeCharacteristic;
    }

    /**
     * Turns on notifications for the read characteristic, first locally and then on the console,
     * by writing ENABLE_NOTIFICATION_VALUE to its configuration descriptor. Completion of that
     * descriptor write starts the protocol in btGattCallback_onDescriptorWrite. The results of
     * both calls are only logged, so true means only that the service and characteristic were
     * found.
     */
    private boolean setCharacteristicNotification() {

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

        BluetoothGattService service = mBluetoothGatt.getService(SERIAL_PORT);

        if (service == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);

        if (characteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }


        boolean enable = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        MyLog.info("setCharacteristicNotification=" + enable);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        boolean writeState = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor=" + writeState);

        return true;
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    /**
     * Reassembles notifications before parsing. A B2 frame shorter than 21 bytes is held in
     * saveBytes, and the following notifications, of any type, are appended until at least 21
     * bytes are present. Example: a 20-byte first part plus a 3-byte part gives 23 bytes, which
     * are parsed at once. All other frames are parsed as they arrive.
     */
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));

        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {

            // gespeicherte Bytes
            if (saveBytes != null) {

                byte[] neu = characteristic.getValue();

                byte[] erg = new byte[saveBytes.length + neu.length];
                System.arraycopy(saveBytes, 0, erg, 0, saveBytes.length);
                System.arraycopy(neu, 0, erg, saveBytes.length, neu.length);

                MyLog.info( "Teil x ("+ neu.length +") "+ ByteUtiles.byteArraytoHexString(neu));

                if(erg.length >= 21) {
                    MyLog.info( "Erg ("+ erg.length +") "+ ByteUtiles.byteArraytoHexString(erg));
                    command_BT_ReadURAT(erg);
                    saveBytes = null;
                }
                else {
                    saveBytes = erg;
                    MyLog.info( "Wait next Bytes");
                }



            }
            else {

                // The length check comes first so that reading index 1 cannot fail on a one-byte
                // notification.
                if ( (characteristic.getValue().length>=2) &&
                        (characteristic.getValue()[1] == -78)&&(characteristic.getValue().length < 21)) {
                    saveBytes = characteristic.getValue();
                    MyLog.info("Teil 1 (" + saveBytes.length + ") " + ByteUtiles.byteArraytoHexString(saveBytes));
                }

                else {
                    MyLog.info("Erg (" + characteristic.getValue().length + ") " + ByteUtiles.byteArraytoHexString(characteristic.getValue()));
                    command_BT_ReadURAT(characteristic.getValue());
                }
            }
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
    }

    /**
     * Successful reads of the read characteristic are parsed directly, without the B2 reassembly.
     */
    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
                command_BT_ReadURAT(characteristic.getValue());
            }
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    /**
     * Completion of the notification descriptor write is the signal to start the handshake; a
     * failure ends the connection through callback_onError.
     */
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));

        if (status == BluetoothGatt.GATT_SUCCESS) {

            command_BT_Connected();

        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        MyLog.info("newState: " + newState);

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // On connect, arms the base timeout and starts service discovery, which continues in
        // btGattCallback_onServicesDiscovered.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            startTimeOut();
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // GATT status 133 on disconnect triggers a new device search instead of closing. A 133
            // that arrives while internScanAktiv is set is handled like any other disconnect.
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);

                // During a workout the loss is reported as BluetoothConnection_Lost.
                // callback_onError then also runs command_BT_Disconnected, so both branches end
                // the session.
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

    /**
     * Picks the UUID set by looking for the V1 read characteristic first, then V2. If both exist
     * V1 wins; if neither does, the three fields keep their previous values. Then it enables
     * notifications.
     */
    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (findService_V1(gatt.getServices())) {
                MyLog.info("Serial Port V1");
                SERIAL_PORT = SERIAL_PORT_V1;
                CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V1;
                CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V1;

            } else if (findService_V2(gatt.getServices())) {
                MyLog.info("Serial Port V2");
                SERIAL_PORT = SERIAL_PORT_V2;
                CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V2;
                CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V2;
            }

            if (setCharacteristicNotification()) {
                MyLog.info("setCharacteristicNotification=true");
            } else {
                MyLog.info("setCharacteristicNotification=false");
            }

        } else {
            MyLog.warn("received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Returns true if any characteristic of any service has the V1 read UUID. The service UUID is
     * not checked, and break only ends the inner loop, so later services are still logged.
     */
    private boolean findService_V1(List<BluetoothGattService> services) {
        // Loops through available GATT Services.
        boolean find = false;
        if (services != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");

            for (BluetoothGattService gattService : services) {

                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                    MyLog.info(gattCharacteristic.getUuid().toString());

                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V1.toString())) {
                        find = true;
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
                        break;
                    }
                }
            }
        }
        return find;
    }

    /**
     * Same search as findService_V1, but for the V2 read UUID.
     */
    private boolean findService_V2(List<BluetoothGattService> services) {
        // Loops through available GATT Services.
        boolean find = false;
        if (services != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V2 <<<<<<<<<<");

            for (BluetoothGattService gattService : services) {

                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                    MyLog.info(gattCharacteristic.getUuid().toString());

                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V2.toString())) {
                        find = true;
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ_V2");
                        break;
                    }
                }
            }
        }
        return find;
    }

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");

        // Reports CONNECTED before handing over the settings built from the B1 reply.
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
        MyLog.info("" + error.toString());

        // Every error except missing permission also tears the connection down. The exception
        // matters because command_BT_Close reports that error itself and would otherwise call back
        // into this method again.
        if (error != Connector_Error.Bluetooth_No_Permission)
            command_BT_Disconnected();

        if (callback == null) return;
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (callback == null) return;
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice connectionStateChange) {
        if (callback == null) return;
        callback.onConnectionStateChange(connectionStateChange);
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

    /**
     * Queues start followed by a level: the level saved at pause when resuming, otherwise minLevel
     * (1 after B1). If a start frame is already pending, neither frame is added.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");
        if (!contains(requestList, startWorkout())) {
            MyLog.info("Add startWorkout");
            requestList.add(startWorkout());
            if (playMode==2) requestList.add(levelWorkout(saveLevel)); else requestList.add(levelWorkout(minLevel));
        }
    }

    /**
     * Queues a pause unless an identical one is pending; the console's B5 reply then saves the
     * level.
     */
    @Override
    public void setPauseSport() {
        MyLog.info("");
        if (!contains(requestList, pauseWorkout())) {
            MyLog.info("Add pauseWorkout");
            requestList.add(pauseWorkout());
        }
    }


    /**
     * Begins a restart. A new counter value marks it pending, the current level is saved, a 5 s
     * timer bounds how long it can stay pending, and a stop is queued. The B4 and B2 handlers then
     * queue start and the saved level.
     */
    @Override
    public void setWeiterStartSport(int weiterStartCounter) {
        MyLog.info("WeiterStart beginnt Counter: " + weiterStartCounter+" akt. Level: "+level);

        weiterStartCounterNeu = weiterStartCounter;
        saveLevel=level;
        startTimeOutRestart();
        if (!contains(requestList, stopWorkout())) {
            MyLog.info("Add stopWorkout");
            requestList.add(stopWorkout());
        }
    }

    /**
     * Zeroes both restart counters, which ends any pending restart, and queues a stop.
     */
    @Override
    public void setResetSport() {
        MyLog.info("");
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;
        if (!contains(requestList, stopWorkout())) {
            MyLog.info("Add stopWorkout");
            requestList.add(stopWorkout());
        }
    }

    @Override
    public void setUseWatt(boolean useWatt) {
        MyLog.info("");
    }

    @Override
    public void setWatt(float watt) {
        MyLog.info("");
    }

    /**
     * The float is truncated, so 7.9 sends level 7; the byte cast in levelWorkout keeps only the
     * low 8 bits.
     */
    @Override
    public void setLevel(float level) {
        MyLog.info("");

        if (!contains(requestList, levelWorkout((int)level))) {
            MyLog.info("Add levelWorkout=" + level);
            requestList.add(levelWorkout((int)level));
        }

    }

    @Override
    public void setIncline(float incline) {
        MyLog.info("");
    }

    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");
    }

    /**
     * Closes the connection before the base class is destroyed.
     */
    @Override
    public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }


    /**
     * Builds the 5-byte A0 frame: F0, A0, client ID, meter ID, checksum. With both IDs at 0, the
     * encoded IDs are 01 01 and the sum -16-96+1+1 = -110 gives checksum byte 0x92.
     */
    private BluetoothDataModel get_client_ID() {
        // Client ID Anfordern
        MyLog.info("");
        byte[] bArr = new byte[5];
        bArr[0] = (byte) -16;
        bArr[1] = (byte) -96;
        bArr[2] = clientID;
        bArr[3] = meterID;
        encodeBytes(bArr);
        bArr[4] = byteChecksum(bArr);
        return new BluetoothDataModel(bArr);
    }

    /**
     * Builds the same bytes as get_client_ID and ping, so contains treats all three as one
     * request.
     */
    private BluetoothDataModel init_A0() {
        //  RESET
        MyLog.info("");
        byte[] bArr = new byte[5];
        bArr[0] = (byte) -16;
        bArr[1] = (byte) -96;
        bArr[2] = clientID;
        bArr[3] = meterID;
        encodeBytes(bArr);
        bArr[4] = byteChecksum(bArr);
        return new BluetoothDataModel(bArr);
    }


    /**
     * 5-byte A1 frame carrying the IDs; the console's B1 reply brings the maximum level.
     */
    private BluetoothDataModel init_A1() {
        MyLog.info("");
        byte[] bArr = new byte[5];
        bArr[0] = (byte) -16;
        bArr[1] = (byte) -95;
        bArr[2] = clientID;
        bArr[3] = meterID;
        encodeBytes(bArr);
        bArr[4] = byteChecksum(bArr);
        return new BluetoothDataModel(bArr);
    }


    /**
     * 6-byte A3 frame with payload 0, sent after B1 and after a B5 reply reporting 0.
     */
    private BluetoothDataModel init_A3() {
        // Initialisiere Sport Modus

        MyLog.info("");
        byte[] bArr = new byte[6];
        bArr[0] = (byte) -16;
        bArr[1] = (byte) -93;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = 0;
        encodeBytes(bArr);
        bArr[5] = byteChecksum(bArr);
        return new BluetoothDataModel(bArr);
    }

    /**
     * 15-byte A4 frame with ten zero payload bytes, each sent as 01 after encoding; the checksum
     * is in byte 14.
     */
    private BluetoothDataModel init_A4() {
        MyLog.info("");
        byte[] bArr = new byte[15];
        bArr[0] = (byte) -16;
        bArr[1] = (byte) -92;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = 0;
        bArr[5] = 0;
        bArr[6] = 0;
        bArr[7] = 0;
        bArr[8] = 0;
        bArr[9] = 0;
        bArr[10] = 0;
        bArr[11] = 0;
        bArr[12] = 0;
        bArr[13] = 0;
        encodeBytes(bArr);
        bArr[14] = byteChecksum(bArr);
        return new BluetoothDataModel(bArr);
    }

    /**
     * The A5 builders differ only in byte 4: resetWorkout 4, startWorkout 1, pauseWorkout 2,
     * stopWorkout 3.
     */
    private BluetoothDataModel resetWorkout() {
        MyLog.info("");
        byte[] bArr = new byte[6];
        bArr[0] = (byte) -16;
        bArr[1] = (byte) -91;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = 4;
        encodeBytes(bArr);
        bArr[5] = byteChecksum(bArr);
        return new BluetoothDataModel(bArr);
    }

    private BluetoothDataModel startWorkout() {
        MyLog.info("");
        byte[] bArr = new byte[6];
        bArr[0] = (byte) -16;
        bArr[1] = (byte) -91;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = 1;
        encodeBytes(bArr);
        bArr[5] = byteChecksum(bArr);
        return new BluetoothDataModel(bArr);
    }

    private BluetoothDataModel pauseWorkout() {
        MyLog.info("");
        byte[] bArr = new byte[6];
        bArr[0] = (byte) -16;
        bArr[1] = (byte) -91;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = 2;
        encodeBytes(bArr);
        bArr[5] = byteChecksum(bArr);
        return new BluetoothDataModel(bArr);
    }

    private BluetoothDataModel stopWorkout() {
        MyLog.info("");
        byte[] bArr = new byte[6];
        bArr[0] = (byte) -16;
        bArr[1] = (byte) -91;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = 3;
        encodeBytes(bArr);
        bArr[5] = byteChecksum(bArr);
        return new BluetoothDataModel(bArr);
    }

    /**
     * A6 frame whose byte 4 carries the value; only its low 8 bits are kept.
     */
    private BluetoothDataModel levelWorkout(int speed) {
        MyLog.info("");
        byte[] bArr = new byte[6];
        bArr[0] = (byte) -16;
        bArr[1] = (byte) -90;
        bArr[2] = clientID;
        bArr[3] = meterID;
        bArr[4] = (byte) speed;
        encodeBytes(bArr);
        bArr[5] = byteChecksum(bArr);
        return new BluetoothDataModel(bArr);
    }

    /**
     * A2 status request, which the console answers with a B2 sport-data frame. It is polled
     * whenever the queue empties after B4.
     */
    private BluetoothDataModel read() {
        byte[] bArr = new byte[5];
        bArr[0] = (byte) -16;
        bArr[1] = (byte) -94;
        bArr[2] = clientID;
        bArr[3] = meterID;
        encodeBytes(bArr);
        bArr[4] = byteChecksum(bArr);
        return new BluetoothDataModel(bArr);
    }

    private BluetoothDataModel ping() {
        // Client ID Anfordern
        MyLog.info("");
        byte[] bArr = new byte[5];
        bArr[0] = (byte) -16;
        bArr[1] = (byte) -96;
        bArr[2] = clientID;
        bArr[3] = meterID;
        encodeBytes(bArr);
        bArr[4] = byteChecksum(bArr);
        return new BluetoothDataModel(bArr);

    }

    /**
     * Sums all bytes but the last as signed values and keeps the low 8 bits, which is the sum
     * modulo 256. It must run after encodeBytes because it covers the encoded bytes.
     */
    private byte byteChecksum(byte[] bArr) {
        int length = bArr.length - 1;
        int i = 0;
        for (int i2 = 0; i2 < length; i2++) {
            i += bArr[i2];
        }
        return (byte) (i & 255);
    }

    /**
     * weiterStartCounterNeu takes the value passed to setWeiterStartSport, and
     * weiterStartCounterAktiv catches up when the restart completes or times out. The two differ
     * while a restart is pending.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;
    private Timer mTimeoutRestart;

    /**
     * Milliseconds after which a pending restart counts as finished, even if the console never
     * confirmed it.
     */
    final long timeOutRestart = 5000;

    private void resetTimeOutRestart() {
        if ( mTimeoutRestart != null ) {
            MyLog.info("Weiterstar: Clear");
            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart =null;
        }
    }

    /**
     * Replaces any earlier restart timer. The daemon timer fires once after timeOutRestart on its
     * own thread and marks the restart finished.
     */
    private synchronized void startTimeOutRestart() {
        resetTimeOutRestart();

        MyLog.info("Weiterstart");
        mTimeoutRestart = new Timer("timeoutTimerRestart", true);
        mTimeoutRestart.schedule(new TimerTask() {
            @Override
            public void run() {
                MyLog.error("Weiterstart: Fire TimeoutRestart ->");
                weiterStartCounterAktiv = weiterStartCounterNeu;
            }
        }, timeOutRestart);

    }


    /**
     * Starts a fresh single-thread executor that runs UpdateSportInfo every 500 ms after a 500 ms
     * delay. Any earlier executor is shut down first, so only the new loop keeps scheduling.
     */
    private void startSportDataRefresh() {
        MyLog.info("");

        removeUpdateSportInfo_Handler = false;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
        mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, 500, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the send loop. The flag makes a tick that still runs return at once, and shutdown
     * keeps periodic ticks from being scheduled again.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = true;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
    }

    /**
     * Cancels the current periodic task and schedules a new one at the given interval on the same
     * executor; values of zero or less are ignored. The send loop calls it at the end of every
     * tick, which restarts the period from that point.
     */
    public synchronized void changeUpdateSportInfoInterval(long mills) {
        if(mills > 0) {
            if(mUpdateSportInfoFutureTask != null) {
                mUpdateSportInfoFutureTask.cancel(true);
            }
            mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, mills, mills, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * One tick of the send loop, run on the executor thread under the requestList lock.
     */
    private class UpdateSportInfo implements Runnable {
        final Connector_Crosstrainer_iConsole_2 outerClass;

        UpdateSportInfo(Connector_Crosstrainer_iConsole_2 outerClass){

            this.outerClass = outerClass;
        }


        @Override
        public void run() {

            if (outerClass.removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            synchronized (outerClass.requestList) {


            MyLog.info("requestList.size " + outerClass.requestList.size());

            if (outerClass.requestList.size() > 0 ) {
                // Drops the head only when it was sent and a reply flagged it; an unanswered head
                // stays and is sent again below.
                if (outerClass.requestList.get(0).isSended() ) {
                    if (outerClass.requestList.get(0).isAwnsered() ) {
                        try {
                            MyLog.info("Awnserd requestList.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                            outerClass.requestList.remove(0);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    }
                }
            }

            if (outerClass.requestList.size()>0 ) {
                //  20 Befehle werden max gesendet
                if (outerClass.requestList.get(0).getSendCount() >= 20) {
                    MyLog.error("SendCount >= 20 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.requestList.get(0).getData()));
                    try {
                        outerClass.requestList.remove(0);
                        callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                        return;
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }



            // Keeps traffic flowing: ping during setup, read once B4 has set shouldGetStatus, so
            // the console keeps answering.
            if (outerClass.requestList.isEmpty()) {
                MyLog.info("requestList.size leer - Add Ping");
                if (!shouldGetStatus ) {
                    outerClass.requestList.add(outerClass.ping());
                } else {
                    outerClass.requestList.add(outerClass.read());
                }
            }


            boolean dataSended = false;
            try {
                if (outerClass.requestList.size() > 0) {
                    // The count rises before the write, so failed writes also use up the 20 tries.
                    // The sent flag is set only when Android accepted the write, and
                    // checkAndRemove requires it before flagging a reply.
                    outerClass.requestList.get(0).setSendCount(outerClass.requestList.get(0).getSendCount()+1);
                    dataSended = outerClass.send_command(outerClass.requestList.get(0).getData());
                    outerClass.requestList.get(0).setSended(dataSended);
                }
            } catch (Exception e) {
                MyLog.warn(e.getMessage());
            }

            // Both outcomes reschedule at 500 ms, so the next send follows 500 ms after this tick.
            if(!dataSended) {
                changeUpdateSportInfoInterval(500);
            }
            else {



                if ( (outerClass.requestList.size() > 0 ) &&
                    ( outerClass.requestList.get(0).getData() != null) &&
                        (outerClass.requestList.get(0).getData().length>2) &&
                        (outerClass.requestList.get(0).getData()[1] == (byte) -94) ) {
                    changeUpdateSportInfoInterval(500);
                }
                else
                {
                    changeUpdateSportInfoInterval(500);
                }
                // Re-armed after each accepted write; the next reply stops it in
                // command_BT_ReadURAT.
                startTimeOut();

            }
            }
        }
    }
}
