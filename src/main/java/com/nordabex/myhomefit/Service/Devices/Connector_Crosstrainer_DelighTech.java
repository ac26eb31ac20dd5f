/*
 * Drives a crosstrainer over Bluetooth LE through a serial-port-style GATT service. Once services
 * are discovered, it enables notifications on the read characteristic, and the confirmed
 * descriptor write starts a one-second executor that writes the head of a command queue to the
 * write characteristic. Incoming notifications are joined when split, checked against their
 * checksum and parsed into cadence or speed, distance, calories, heart rate, power, level and
 * start/pause events. These are merged with locally tracked time and forwarded as SportData. A
 * queued frame leaves the queue only when a write callback arrives, and after the first init reply
 * the queue is refilled with ping frames carrying the current play mode and level.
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
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

/**
 * Relies on inherited members (mBluetoothGatt, context, callback, startTimeOut, resetTimeOut,
 * command_SearchDevice, internScanAktiv) and overrides the base GATT callbacks and callback_on*
 * hooks, which are the entry points for every event handled here.
 */
public class Connector_Crosstrainer_DelighTech extends Connector_Base {


    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it on the read characteristic is what makes the device push packets.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * These constants are copied into the per-connection fields below once findService_V1 finds
     * the read characteristic.
     */
    private static final UUID SERIAL_PORT_V1 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_NOTIFY_V1 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    // To WRITE data to the device
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V1 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    // To READ data from the device (notifications)
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");


    /**
     * Null until btGattCallback_onServicesDiscovered assigns them; send_command and
     * setCharacteristicNotification look up the service and characteristics only through these
     * fields.
     */
    private UUID SERIAL_PORT;
    private UUID CHARACTERISTIC_SERIAL_PORT_NOTIFY;
    private UUID CHARACTERISTIC_SERIAL_PORT_WRITE;
    private UUID CHARACTERISTIC_SERIAL_PORT_READ;

    // Periodically sends the first queued command to the device

    final long updateRequestListTime = 1000;
    /**
     * One Runnable instance is reused by every executor that startSportDataRefresh creates, so it
     * always works on this connector's queue and flags.
     */
    private final Runnable mUpdateRequestList_Runnable = new UpdateRequestList(this);
    private class UpdateRequestList implements Runnable {

        final Connector_Crosstrainer_DelighTech outerClass;

        UpdateRequestList(Connector_Crosstrainer_DelighTech outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            // clearConnectCallbacks sets this flag as well as shutting the executor down, so a run
            // that still begins afterwards returns without touching the queue.
            if (removeRequestList_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            // Collections.synchronizedList locks on the list itself, so this block and
            // onCharacteristicWrite's removal cannot interleave, and plain add calls from other
            // threads wait too.
            synchronized (mListDate) {
            MyLog.info("mListDate.size " + mListDate.size());

            boolean data_send_result = false;
            if (mListDate.size() > 0) {
                // The head has been written 20 times without a write callback removing it, for
                // example because writeCharacteristic kept returning false; it is dropped and an
                // error raised instead of a 21st attempt.
                if (mListDate.get(0).getSendCount() >= 20) {
                    MyLog.error("SendCount >= 20 mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                    try {
                        mListDate.remove(0);
                        // callback_onError disconnects and closes, which shuts this executor down,
                        // so the run ends here without refilling the queue.
                        callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                        return;
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                }
            }

            // The queue is never left empty: before the init reply arrives it keeps asking for
            // init, and afterwards it sends a ping built from the current playMode and level.
            if (mListDate.isEmpty()) {
                if (!initFinished) {
                    MyLog.info("mListDate.size leer not InitFinished - Add get_init");
                    mListDate.add(get_init());
                }else {
                    MyLog.info("mListDate.size leer - Add Ping");
                    mListDate.add(ping());
                }

            }


            if (mListDate.size() > 0) {
                try {
                    // The count rises before each write, so an unconfirmed head reaches the limit
                    // after twenty ticks, about twenty seconds at the 1000 ms period.
                    mListDate.get(0).setSendCount(mListDate.get(0).getSendCount() + 1);
                    data_send_result = send_command(mListDate.get(0).getData());
                    // The head stays queued whatever the result; only onCharacteristicWrite
                    // removes it, so a failed or busy write is repeated on the next tick.
                    mListDate.get(0).setSended(data_send_result);

                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }
            // Only logged; the frame remains at the head with its send count already raised.
            if(!data_send_result)
                MyLog.warn("Daten konnten nicht versendet werden");
            }

        }
    }


    /**
     * True after clearConnectCallbacks, false again after startSportDataRefresh.
     */
    private boolean removeRequestList_Handler = false;
    /**
     * FIFO of outgoing frames shared by the executor thread and the GATT callback thread; index 0
     * is the frame being sent or awaiting its write callback.
     */
    private final List<BluetoothDataModel> mListDate = Collections.synchronizedList(new ArrayList<BluetoothDataModel>());
    /**
     * Replaced on every connect by startSportDataRefresh and shut down by clearConnectCallbacks.
     */
    private ScheduledExecutorService mUpdateRequestListExecutor;


    private DeviceSettings deviceSettings = null;
    /**
     * 0 after connect or reset, 1 while running, 2 while paused; it selects the duration formula,
     * enables the counter-restart carry-over and becomes byte 1 of every ping.
     */
    private int playMode = 0;
    /**
     * First half of a notification that arrived split; while non-null, the next notification is
     * appended to it before parsing.
     */
    private byte[] saveBytes = null;
    /**
     * Wall-clock start of the current running span, set by a start from the app, from the device,
     * or by a restart.
     */
    private long startTimestamp = 0;
    /**
     * Running time completed before each pause; while running, the reported duration adds the open
     * span since startTimestamp.
     */
    private long pausendauerInMilliSek = 0;
    private long lastTimeStamp = 0;
    /**
     * lastDistance and lastCalory hold totals carried over from earlier device counter runs;
     * distance and calory are that base plus the latest device reading.
     */
    private int lastDistance;
    private int distance;
    private int lastCalory;
    private int calory;
    private float speed;
    /**
     * Set when a distance reading under 20 arrives during a restart handshake; it lets the
     * handshake finish once the current packet has been reported.
     */
    private boolean distanceRecived;
    /**
     * Always 0; passed to DeviceSettings unchanged.
     */
    final int iDiameterInMM = 0;

    private int hrc;

    private int level;

    /**
     * Either 0 or SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE; copied into every
     * SportData that is sent.
     */
    private int hint = 0;
    private int rpm;
    private int watt;
    /**
     * True once the device has reported cadence directly since the last init reply; while false,
     * rpm is estimated from speed.
     */
    private boolean empfange_rpm = false;


    /**
     * False until the first packet with header 64 is parsed; until then the executor keeps queuing
     * get_init whenever the queue runs empty.
     */
    private boolean initFinished = false;

    /**
     * Restart handshake: setWeiterStartSport sets Neu, and Aktiv catches up once a low distance
     * reading shows the device counter started over; while they differ, reports are forced to play
     * mode 1 with HINT_WEITERSTART.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;

    public Connector_Crosstrainer_DelighTech(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface connector_interface) {
        super(context, connector_base_helper, connector_interface);
    }


    /**
     * Runs after a successful CCCD write, so notifications are already on when the init frame is
     * queued; it clears the session counters and starts the send loop, whose first tick comes 1000
     * ms later.
     */
    private void command_BT_Connected() {

        MyLog.info("");
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        MyLog.info("Starte Init");
        initFinished = false;
        // Init Bike
        playMode = 0;
        // Clearing these keeps totals and time from an earlier session out of the new one.
        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;
        lastDistance = 0;
        distance = 0;
        lastCalory = 0;
        calory = 0;
        mListDate.add(get_init());

        MyLog.info("Starte Kommunikation");
        startSportDataRefresh();
    }


    /**
     * Teardown entry point: it clears the timeout and RSSI, reports the disconnect, then releases
     * the GATT and stops the send loop through command_BT_Close.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    private void command_BT_Close() {
        MyLog.info("");
        // The send loop is stopped before the GATT handle is released and nulled, so no further
        // tick writes on it.
        clearConnectCallbacks();

        // A true result is treated as missing Bluetooth permission; the method stops before
        // touching the GATT and raises the one error kind that callback_onError does not answer
        // with another disconnect.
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
        // With mBluetoothInfo null, any later send_command fails its first check instead of
        // reaching the GATT.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }


    // Sum of all bytes except the last one, truncated to one byte
    private byte byteChecksum(byte[] byteArray) {
        int check = 0;
        for (int i = 0; i < byteArray.length - 1; i++) {
            check += byteArray[i];
        }
        // Java adds the bytes as signed values, but masking with 0xFF leaves the same low byte an
        // unsigned sum gives. Example: a ping with playMode 1 and level 5 sums 32+1+5+0 = 38, so
        // the checksum byte is 0x26.
        check &= 0xFF;
        return (byte) check;
    }


    /**
     * Parses one complete packet: byte 0 selects the init reply (64) or the data packet (32).
     * Then, whatever the branch, it builds a SportData from the stored fields and hands it to the
     * callback if one is set, so packets that fail the checksum or are unknown still produce a
     * report.
     */
    private void command_BT_ReadURAT(byte[] bArr) {

        MyLog.warn("Analyse - bArr[1]=" + String.format("%02X ", bArr[1]) + " Länge=" + bArr.length + " (" + ByteUtiles.byteArraytoHexString(bArr) + ") CS: " + ByteUtiles.byteArraytoHexString(new byte[]{byteChecksum(bArr)}));

        // Each received packet restarts the inherited timeout.
        startTimeOut();

        // The last byte must equal the truncated sum of all bytes before it; on a mismatch nothing
        // is parsed, but the stored values are still reported below.
        if (bArr[bArr.length - 1] != byteChecksum(bArr)) {
            MyLog.warn("Kein erlaubtes Datenpaket");

        } else {
            switch (bArr[0]) {
                case 64:
                    MyLog.info("40");
                    // Units and device type only reach the log; nothing from bytes 1 and 2 is
                    // stored.
                    if (bArr[1] == 4) {
                        MyLog.info("Metric");
                        MyLog.info("metric=" + 1);
                    } else {
                        MyLog.info("Zoll");
                        MyLog.info("metric=" + 2);
                    }

                    switch (bArr[2]) {
                        case 100:
                            MyLog.info("Treadmill");
                            break;
                        case 120:
                            MyLog.info("Bike");
                            break;
                        case (byte) 140:
                            MyLog.info("Eliptical");
                            break;
                        case (byte) 160:
                            MyLog.info("Stepper");
                            break;
                        case (byte) 150:
                            MyLog.info("ManualBike");
                            break;
                        case 82:
                            MyLog.info("Rower");
                            break;
                        case (byte) 134:
                            MyLog.info("ManualElliptical");
                            break;
                        case 86:
                            MyLog.info("ManualRower");
                            break;
                        default:
                            MyLog.info("Unbekanntes Geraet");
                            break;
                    }
                    // Byte 4 becomes DeviceSettings' third constructor argument and byte 3 its
                    // fourth.
                    int Bl = ByteUtiles.byteToint(bArr[3]);
                    int Al = ByteUtiles.byteToint(bArr[4]);
                    ByteUtiles.byteToint(bArr[5]);
                    ByteUtiles.byteToint(bArr[6]);

                    // Cleared on every init reply, so cadence falls back to the speed estimate
                    // until a direct cadence packet arrives again.
                    empfange_rpm = false;

                    // Only the first init reply after command_BT_Connected builds DeviceSettings
                    // and reports the connection; later ones just make sure a ping is queued.
                    if (!initFinished) {
                        initFinished = true;
                        deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, Al, Bl, 0, 0, iDiameterInMM, (byte) 1, (byte) 1, (byte) 1);
                        callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                        callback_onConnected(deviceSettings);
                        MyLog.info("Connected");
                        pausendauerInMilliSek = 0;
                        lastTimeStamp = 0;
                        lastDistance = 0;
                        lastCalory = 0;

                    }else{
                        MyLog.info("Connected aber keine Neuverbindung");
                    }
                    // Whether a queued ping counts as already present depends on
                    // BluetoothDataModel's equality; the frame compared is built fresh from the
                    // current playMode and level.
                    if (!mListDate.contains(ping())) {
                        MyLog.info("Add ping");
                        mListDate.add(ping());
                    }

                    break;
                case 32:
                    // Only 12-byte data packets are parsed; any other length leaves this block and
                    // is logged as unknown below.
                    if (bArr.length == 12) {
                        // Byte 1 decides what bytes 2 and 3 hold: cadence for 16 or 48, otherwise
                        // speed in tenths, so a parsed 125 becomes 12.5.
                        switch (bArr[1]) {
                            case 16:
                            case 48:
                                // ByteUtiles turns the two bytes into a decimal string, which is
                                // then parsed; distance, calories and power below use the same
                                // conversion.
                                rpm = Integer.valueOf(ByteUtiles.byteArraytoIntegerString(Arrays.copyOfRange(bArr, 2, 4)));
                                MyLog.info("RPM: " + rpm);
                                empfange_rpm=true;
                                break;
                            default:
                                speed = ((float) (Integer.valueOf(ByteUtiles.byteArraytoIntegerString(Arrays.copyOfRange(bArr, 2, 4))).intValue())) / 10.0f;
                                MyLog.info("Speed: " + speed);
                                break;
                        }

                        if (!empfange_rpm) {

                            // Estimate used while no cadence has been seen since the last init
                            // reply: 12.5 × 2.679 = 33.49, rounded to 33.
                            rpm = Math.round(speed * 2.679f);
                            MyLog.info("RPM Calc: " + rpm);
                        }

                        // The reading is multiplied by 10 before use, so a parsed 53 counts as
                        // 530.
                        int Distance_sentens = Integer.valueOf(ByteUtiles.byteArraytoIntegerString(Arrays.copyOfRange(bArr, 4, 6))).intValue() * 10;
                        // During a restart handshake, a scaled reading under 20 (a parsed 0 or 1)
                        // is taken to mean the device counter started over.
                        if(weiterStartCounterAktiv != weiterStartCounterNeu){
                            if(Distance_sentens< 20){
                                MyLog.info("Distanz zurückgesetzt, weiterstart okay");
                                distanceRecived =true;
                            }
                        }

                        // While running, a reading smaller than what was added since the last
                        // carry means the device counter went back, so the current total becomes
                        // the new base. Example: lastDistance 0, distance 500, new reading 30
                        // gives lastDistance 500 and distance 530.
                        if(distance-lastDistance > Distance_sentens && playMode== 1)
                        {
                            MyLog.info("this.distance > distance");
                            lastDistance = distance;
                        }
                        distance =lastDistance + Distance_sentens;
                        MyLog.info("Distance Bike: " + Distance_sentens  + " LastDistance: " + lastDistance + " Distance: " + distance);

                        int Calorie_sentens = Integer.valueOf(ByteUtiles.byteArraytoIntegerString(Arrays.copyOfRange(bArr, 6, 8)));
                        // Same carry-over rule as distance, applied to calories without scaling.
                        if(calory-lastCalory> Calorie_sentens && playMode== 1)
                        {
                            MyLog.info("this.calory > calory");
                            lastCalory = calory;
                        }
                        calory =lastCalory + Calorie_sentens;
                        MyLog.info("calory Bike: " + Calorie_sentens  + " Lastcalory: " + lastCalory + " calory: " + calory);

                        hrc = ByteUtiles.byteToint(bArr[8]);
                        // Bytes 9 and 10 are first read as power; each branch below that matches
                        // byte 9 sets power back to 0.
                        watt = Integer.valueOf(ByteUtiles.byteArraytoIntegerString(Arrays.copyOfRange(bArr, 9, 11)));
                        // This branch opens a new running span; the stop hint is cleared only when
                        // the press resumes from pause, because playMode is read before it is set
                        // to 1.
                        if (bArr[9] == (byte) 129) {
                            MyLog.info("Start gedrückt");
                            // first round or resume from pause
                            startTimestamp = System.currentTimeMillis();
                            if(hint == SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE && this.playMode == 2) {
                                hint=0;
                            }

                            playMode =1;
                            MyLog.info("Level: " + this.level);
                            watt = 0;

                        }
                        if (bArr[9] == (byte) 130) {
                            MyLog.info("Pause gedrückt");
                            // Only a pause that interrupts running adds the elapsed span; repeated
                            // pause packets while already paused add nothing and leave the hint as
                            // it is.
                            if(this.playMode == 1) {
                                hint=SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE;
                                // pausendauerInMilliSek adds the span from startTimestamp to a
                                // pause from running. The duration below is built from it.
                                pausendauerInMilliSek += System.currentTimeMillis() - startTimestamp;
                            }
                            playMode = 2;
                            MyLog.info("Level: " + this.level);
                            watt = 0;


                        }
                        if (bArr[9] == (byte) 65) {
                            // Byte 10 replaces the level set by setLevel, and the new value goes
                            // into the next ping frames.
                            level = ByteUtiles.byteToint(bArr[10]);
                            MyLog.info("Level: " + this.level);
                            watt=0;
                        }





                        break;

                    }
                    MyLog.error("Unbekannt bei 0x20: " + ByteUtiles.byteArraytoHexString(bArr));
                    break;

                default:
                    MyLog.error("Unbekannt: " + ByteUtiles.byteArraytoHexString(bArr));
                    break;
            }
        }


        long timeStamp = System.currentTimeMillis();
        int PlayMode = playMode;


        // Duration is in whole seconds: paused reports the stored total, running adds the open
        // span, and mode 0 reports 0. Example: 60000 ms stored plus 30000 ms since startTimestamp
        // gives 90 s, sent as 1 min 30 s.
        int duration = 0;
        if (playMode== 2) duration = (int)((pausendauerInMilliSek)/1000);
        if (playMode== 1) duration = (int)(pausendauerInMilliSek+System.currentTimeMillis()-startTimestamp )/1000;

        int durationMin = duration /60;
        int durationSecs= duration%60;

        // While the restart handshake is pending, the report claims play mode 1 whatever the
        // stored mode; playMode itself is not changed.
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("playMode ist: " + playMode +"->1");
            PlayMode = 1;
        }


        SportData sportData = new SportData(System.currentTimeMillis(), durationMin, durationSecs,distance, calory, watt, hrc,0,speed, 0.0f, level, rpm,0, PlayMode, SportDataTyp.Sport,0,0);
        sportData.setHint(hint);

        // The packet whose low distance completes the handshake still carries HINT_WEITERSTART;
        // Aktiv catches up with Neu only after this report is built, so the next report is normal.
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);
            if (distanceRecived) {
                MyLog.info("Weiterstart beended: weiterStartCounterAktiv=" + weiterStartCounterAktiv + " weiterStartCounterNeu=" + weiterStartCounterNeu);
                distanceRecived=false;
                weiterStartCounterAktiv=weiterStartCounterNeu;
            }

        }
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);



        lastTimeStamp = timeStamp;

        // Without a listener, the packet still updates state, but nothing is reported.
        if (callback == null) return;
        callback.onSportData(sportData);
    }


    /**
     * Writes one frame to the write characteristic. Any missing handle, info, permission, service
     * or characteristic raises callback_onError, which also tears the connection down, and returns
     * false; false is also returned when the stack refuses the write.
     */
    private boolean send_command(byte[] data_command) {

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
        BluetoothGattService mCustomService = mBluetoothGatt.getService(SERIAL_PORT);

        if (mCustomService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic charac = mCustomService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);

        if (charac == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        MyLog.warn("Send to " + charac.getUuid().toString() + ": " + ByteUtiles.byteArraytoHexString(data_command));
        charac.setValue(data_command);
        // No response is requested from the device; the stack's write callback, routed to
        // onCharacteristicWrite, is what dequeues the frame.
        charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        final boolean status = mBluetoothGatt.writeCharacteristic(charac);

        if (!status) {
            MyLog.debug("Tx charateristic write error or busy");
        }
        return status;
    }


    /**
     * Removes the queue head after any write callback, success or not, so a negative result does
     * not cause a resend; frames are resent only when no callback has removed them before the next
     * tick.
     */
    private void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            MyLog.info("sendquit positiv Data: " + ((characteristic != null && characteristic.getValue() != null) ? ByteUtiles.byteArraytoHexString(characteristic.getValue()) : ""));
        } else {
            MyLog.warn("sendquit negativ");
        }
        try {
            synchronized (mListDate) {
                if (!mListDate.isEmpty()) {
                    MyLog.info("Awnserd mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
                    mListDate.remove(0);
                }
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }


    /**
     * Enables notifications locally, then writes the CCCD; the outcome arrives in
     * btGattCallback_onDescriptorWrite, which starts the session on success. It returns true once
     * the write is requested, whatever writeDescriptor returned.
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
        BluetoothGattService SerialPortService = mBluetoothGatt.getService(SERIAL_PORT);

        if (SerialPortService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }
        BluetoothGattCharacteristic charac = SerialPortService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);

        if (charac == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        boolean setCharacteristicNotification = mBluetoothGatt.setCharacteristicNotification(charac, true);
        MyLog.info("setCharacteristicNotification=" + setCharacteristicNotification);

        BluetoothGattDescriptor descriptor = charac.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean writeDescriptor = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor=" + writeDescriptor);

        return true;
    }


    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    /**
     * Characteristic notification
     */
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        final UUID uuid = characteristic.getUuid();
        // Only the read characteristic's notifications are parsed; any other characteristic is
        // only logged above.
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(uuid)) {
            // A pending first half is joined with whatever arrives next, without checking the
            // second part's shape, and the combined array is parsed as one packet.
            if (saveBytes != null) {
                byte[] neuBytes = characteristic.getValue();
                byte[] kombi = new byte[saveBytes.length + neuBytes.length];
                System.arraycopy(saveBytes, 0, kombi, 0, saveBytes.length);
                System.arraycopy(neuBytes, 0, kombi, saveBytes.length, neuBytes.length);
                MyLog.info("Teil 2: " + ByteUtiles.byteArraytoHexString(neuBytes));
                MyLog.info("Erg: " + ByteUtiles.byteArraytoHexString(kombi));
                command_BT_ReadURAT(kombi);
                saveBytes = null;
                return;
            }

            // Packet split across two notifications: keep the first part until the rest arrives
            if (characteristic.getValue().length > 3 && characteristic.getValue()[1] == (byte) 178 && byteChecksum(characteristic.getValue()) != characteristic.getValue()[characteristic.getValue().length - 1]) {
                // Held back only when the value is longer than 3 bytes, byte 1 is (byte) 178 and
                // the checksum does not match; it is parsed once the next notification arrives.
                saveBytes = characteristic.getValue();
                MyLog.info("Teil 1: " + ByteUtiles.byteArraytoHexString(saveBytes));

            } else {
                command_BT_ReadURAT(characteristic.getValue());
            }

        }

    }

    /**
     * Write confirmation
     */
    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // Routes to onCharacteristicWrite, which dequeues the head frame.
        onCharacteristicWrite(gatt, characteristic, status);
    }

    /**
     * Received data package
     */
    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // Direct reads of the read characteristic are parsed like notifications, but without
        // joining split packets.
        if (status == BluetoothGatt.GATT_SUCCESS && CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
            command_BT_ReadURAT(characteristic.getValue());
        }
    }


    /**
     * Descriptor read callback, only logged
     */
    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }


    /**
     * Descriptor write callback
     */
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        // The CCCD write is the last setup step, so its success starts the init exchange; a
        // failure raises an error that also disconnects.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            command_BT_Connected();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Connect and Disconnect State
     */
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        // When this check returns true, no connection state is handled, and the raised permission
        // error does not trigger a disconnect.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            startTimeOut();
            // Service discovery continues in btGattCallback_onServicesDiscovered; its boolean
            // result is only logged.
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // GATT status 133 while internScanAktiv is false starts a new search instead of
            // reporting a loss; otherwise the flag is cleared and the loss handled.
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // During a workout the loss is reported as BluetoothConnection_Lost, and
                // callback_onError then runs the same disconnect and close as the idle branch.
                if(playMode !=0) {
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
     * Service Discovered
     */
    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {

        // The UUIDs must be copied into the instance fields before setCharacteristicNotification
        // runs, because it looks up the service and characteristic through them.
        if (status == BluetoothGatt.GATT_SUCCESS) {


            if (findService_V1(gatt.getServices())) {
                MyLog.info("Serial Port");
                SERIAL_PORT=SERIAL_PORT_V1;
                CHARACTERISTIC_SERIAL_PORT_READ=CHARACTERISTIC_SERIAL_PORT_READ_V1;
                CHARACTERISTIC_SERIAL_PORT_WRITE=CHARACTERISTIC_SERIAL_PORT_WRITE_V1;
                CHARACTERISTIC_SERIAL_PORT_NOTIFY=CHARACTERISTIC_SERIAL_PORT_NOTIFY_V1;
                if (setCharacteristicNotification()) {
                    MyLog.info("setCharacteristicNotification=true");
                } else {
                    MyLog.info("setCharacteristicNotification=false");
                }
            } else {
                callback_onError(Connector_Error.BluetoothGatt_Charateristic_Not_Found);
            }
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }

    }

    /**
     * Scans every characteristic of every service for the read UUID, comparing strings without
     * regard to case; the break only leaves the inner loop, so later services are still scanned
     * and logged, but the result stays true.
     */
    private boolean findService_V1(List<BluetoothGattService> gattServices) {
        boolean ret = false;
        if (gattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
            for (BluetoothGattService gattService : gattServices) {

                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                    MyLog.info(gattCharacteristic.getUuid().toString());
                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V1.toString())) {
                        ret = true;
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
                        break;
                    }
                }
            }
        }
        return ret;
    }


    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        // The state change is sent before onConnected, so listeners see CONNECTED first.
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

        // Every other error disconnects and closes first, so callers need not close anything
        // themselves; permission errors are excluded because command_BT_Close raises one itself,
        // and it would otherwise call back into itself without end.
        if (error != Connector_Error.Bluetooth_No_Permission)
            command_BT_Disconnected();

        if (callback == null) return;
        callback.onError(error);
    }


    @Override
    protected void callback_onMessage(String info) {
        if (callback == null) return;

        callback.onMessage(info);
    }


    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (callback == null) return;
        callback.onConnectionStateChange(state);
    }

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        // Replaces the helper whose user birthday get_init reads.
        this.connector_base_helper = connector_base_helper;
    }


    // RSSI
    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null) return;
        callback.onRSSI(rssi);
    }

    @Override
    public void setStartSport() {
        MyLog.info("");
        // Opens a running span locally; no frame is queued for the device.
        startTimestamp = System.currentTimeMillis();
        playMode = 1;
    }

    @Override
    public void setPauseSport() {
        MyLog.info("");
        // Adds the span since startTimestamp without first checking playMode, unlike the device
        // pause branch.
        pausendauerInMilliSek += System.currentTimeMillis() - startTimestamp;
        playMode = 2;
    }

    @Override
    public void setWeiterStartSport(int counter) {
        MyLog.info("WeiterStart beginnt Counter: " + counter);
        // Queues a stop frame, then a start frame, behind any frames already waiting, and zeroes
        // local totals; reports then stay in play mode 1 until a distance reading under 20
        // arrives.
        weiterStartCounterNeu=counter;


        mListDate.add(stopWorkout());

        pausendauerInMilliSek = 0;
        startTimestamp = System.currentTimeMillis();
        lastTimeStamp = 0;
        distance=0;
        lastDistance=0;
        lastCalory=0;
        calory=0;
        distanceRecived = false;
        mListDate.add(startWorkout());


    }

    @Override
    public void setResetSport() {
        MyLog.info("");
        // Zeroes both handshake counters and all totals; playMode 0 also puts 0 into byte 1 of
        // later pings.
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;
        playMode = 0;
        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;
        lastDistance = 0;
        distance = 0;
        lastCalory = 0;
        calory = 0;
    }


    @Override
    public void setUseWatt(boolean useWatt) {
        // Only logs; the flag is not used.
        MyLog.info("");
    }

    @Override
    public void setWatt(float watt) {
        // Only logs; no power target is sent to the device.
        MyLog.info("");

    }

    @Override
    public void setLevel(float level) {
        MyLog.info("");
        // The stored level is written into byte 2 of the next ping, start, stop or pause frame; no
        // level frame is queued here.
        this.level = (int) level;
    }

    @Override
    public void setIncline(float incline) {
        // Only logs; no incline is sent.
        MyLog.info("");

    }

    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");
        // Only the level is stored; the incline is dropped.
        this.level = (int) level;

    }

    @Override
    public void destroy() {
        MyLog.info("");
        // Closes the connection and stops the send loop before the base class cleans up.
        command_BT_Close();
        super.onDestroy();
    }


    /**
     * Frame layout shared by the builders below: header 32, a mode byte, the level, 0 and the
     * checksum. init_Quickstart yields the same bytes as pauseWorkout.
     */
    private BluetoothDataModel init_Quickstart() {
        MyLog.info("");
        byte[] data_command = new byte[5];
        data_command[0] = 32;
        data_command[1] = 2;
        data_command[2] = ByteUtiles.intToByte(level);
        data_command[3] = 0;
        data_command[4] = byteChecksum(data_command);
        return new BluetoothDataModel(data_command);
    }

    private BluetoothDataModel startWorkout() {
        MyLog.info("");
        byte[] data_command = new byte[5];
        data_command[0] = 32;
        data_command[1] = 1;
        data_command[2] = ByteUtiles.intToByte(level);
        data_command[3] = 0;
        data_command[4] = byteChecksum(data_command);
        return new BluetoothDataModel(data_command);
    }

    private BluetoothDataModel pauseWorkout() {
        MyLog.info("");
        byte[] data_command = new byte[5];
        data_command[0] = 32;
        data_command[1] = 2;
        data_command[2] = ByteUtiles.intToByte(level);
        data_command[3] = 0;
        data_command[4] = byteChecksum(data_command);
        return new BluetoothDataModel(data_command);
    }

    private BluetoothDataModel stopWorkout() {
        MyLog.info("");
        byte[] data_command = new byte[5];
        data_command[0] = 32;
        data_command[1] = 0;
        data_command[2] = ByteUtiles.intToByte(level);
        data_command[3] = 0;
        data_command[4] = byteChecksum(data_command);
        return new BluetoothDataModel(data_command);
    }

    private BluetoothDataModel setWorkoutLevel(int level) {
        MyLog.info("");
        byte[] data_command = new byte[5];
        data_command[0] = 32;
        data_command[1] = 65;
        data_command[2] = ByteUtiles.intToByte(level);
        data_command[3] = 0;
        data_command[4] = byteChecksum(data_command);
        return new BluetoothDataModel(data_command);
    }


    /**
     * Mirrors the current state: byte 1 is playMode, so while running it equals startWorkout's
     * frame at the same level, while paused pauseWorkout's, and after a reset stopWorkout's.
     */
    private BluetoothDataModel ping() {
        MyLog.info("");
        byte[] data_command = new byte[5];
        data_command[0] = 32;
        data_command[1] = ByteUtiles.intToByte(playMode);
        data_command[2] = ByteUtiles.intToByte(level);
        data_command[3] = 0;
        data_command[4] = byteChecksum(data_command);
        return new BluetoothDataModel(data_command);
    }





    /**
     * Init request with header 64 and the user's age in byte 3; a received packet with header 64
     * is what command_BT_ReadURAT treats as the init reply.
     */
    private BluetoothDataModel get_init() {
        MyLog.info("");

        int age = 30;
        // Age is the difference in years only, ignoring month and day; 30 is used when there is no
        // helper, user or birthday.
        if (connector_base_helper != null && connector_base_helper.getUser() != null && connector_base_helper.getUser().getBirthday() != null)
            age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();

        MyLog.info("Set Age to " + age);

        byte[] data_command = new byte[5];
        data_command[0] = (byte) 64;
        data_command[1] = (byte) 0;
        data_command[2] = (byte) 154;
        data_command[3] = ByteUtiles.intToByte(age);
        data_command[4] = byteChecksum(data_command);
        return new BluetoothDataModel(data_command);

    }


    /**
     * Replaces any earlier executor; the single thread runs the first tick 1000 ms after the call
     * and then at a fixed rate, so ticks never overlap.
     */
    private void startSportDataRefresh() {
        MyLog.info("");
        removeRequestList_Handler = false;
        if (mUpdateRequestListExecutor != null) {
            mUpdateRequestListExecutor.shutdown();
        }

        mUpdateRequestListExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateRequestListExecutor.scheduleAtFixedRate(mUpdateRequestList_Runnable, updateRequestListTime, updateRequestListTime, TimeUnit.MILLISECONDS);

    }


    private void clearConnectCallbacks() {
        MyLog.info("");
        // shutdown stops future periodic runs, a tick already in progress completes, and the flag
        // makes any run that still starts return at once.
        removeRequestList_Handler = true;
        if (mUpdateRequestListExecutor != null) {
            mUpdateRequestListExecutor.shutdown();
        }

    }
}
