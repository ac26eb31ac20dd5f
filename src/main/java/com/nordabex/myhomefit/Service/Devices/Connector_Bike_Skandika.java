/*
 * Talks to a Bluetooth LE exercise bike over a serial-port style GATT service. It finds the
 * service, turns on notifications for its read characteristic, runs a short handshake, and then
 * turns each notified packet into SportData for the callback. The GATT callbacks pass packets to
 * command_BT_ReadURAT, which switches on the second byte and queues outgoing 6-byte frames in
 * mListDate. On the first packet it also starts the UpdateSportInfo loop, which writes the head of
 * that queue through send_command every 200 or 500 ms. The start, pause and reset setters move
 * playMode between 1, 2 and 0, and the three decoders use it with the shared timestamps to add up
 * time, distance and calories. Any error other than a missing permission tears the connection down
 * through command_BT_Disconnected and command_BT_Close before the callback is told.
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
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Holds the handshake flags for one connection, the outgoing command queue and the running workout
 * totals; the GATT callbacks, the public setters and the Handler loop below all read and write
 * these fields.
 */
public class Connector_Bike_Skandika extends Connector_Base {

    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the device push updates of the read characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_PORT_V1 = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V1 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V1 = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    /**
     * Active service and characteristic UUIDs. They stay null until
     * btGattCallback_onServicesDiscovered finds the V1 read characteristic and copies the V1
     * constants in; send_command and setCharacteristicNotification look them up on every call.
     */
    private UUID SERIAL_PORT;
    private UUID CHARACTERISTIC_SERIAL_PORT_WRITE;
    private UUID CHARACTERISTIC_SERIAL_PORT_READ;
    /**
     * Workout state set by the sport setters: 0 after reset (also the initial value), 1 while
     * running, 2 while paused; each decoder branches on it.
     */
    private int playMode = 0;
    /**
     * Created without an explicit Looper, so UpdateSportInfo runs are posted to the looper of the
     * thread that constructs this connector.
     */
    private final Handler mUpdateSportInfo_Handler = new Handler();
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    /**
     * Set by clearConnectCallbacks, so that a run which still executes after removeCallbacks ends
     * the loop and clears sportDataRefreshAktiv instead of posting itself again.
     */
    private boolean removeUpdateSportInfo_Handler = false;
    /**
     * True from a handled 0x81 response until the first data packet after it; that packet builds
     * DeviceSettings and reports onConnected once.
     */
    private boolean initFinished;
    /**
     * FIFO of outgoing 6-byte frames. UpdateSportInfo sends index 0 and removes it once sent, and
     * contains() keeps an identical frame from being queued twice.
     */
    private final List<BluetoothDataModel> mListDate = new ArrayList<>();
    /**
     * Allows a 0x81 response to be processed. It is set on connect and after 0xC2, and cleared
     * once 0x81 has been handled, so repeated 0x81 packets are ignored.
     */
    private boolean caninit;
    /**
     * Gates re-queuing of the control-mode frame when a 0xC3 response arrives.
     */
    private boolean startControl;
    private DeviceSettings deviceSettings = null;
    /**
     * Resistance limits read from a 0x81 response (both 0 in its 0x07 form); they go into
     * DeviceSettings, and level starts at minLevel.
     */
    private int minLevel = 0;
    private int maxLevel = 0;
    /**
     * startTimestamp marks the start of the current running stretch, pausendauerInMilliSek holds
     * running time banked by earlier pauses, and lastTimeStamp is the time of the previous packet,
     * used for the per-packet increments.
     */
    private long startTimestamp = 0;
    private long pausendauerInMilliSek = 0;
    private long lastTimeStamp = 0;
    /**
     * dDistance adds up meters estimated from speed in 0x84/0x85 packets, while distance sums the
     * device counter deltas of 0x83 packets; lastDistance is the previous counter value.
     */
    private float dDistance;
    private int distance;
    private int calory;
    private int lastDistance;
    /**
     * Fractional calorie total; calory is its truncated integer, which is what SportData carries.
     */
    private double dCalories;
    /**
     * Becomes true on the first packet after connect, so the send loop is started only once;
     * UpdateSportInfo clears it again when stopped by clearConnectCallbacks.
     */
    private boolean sportDataRefreshAktiv;
    /**
     * Last level set by setLevel, or minLevel from the handshake; reported in every SportData.
     */
    private int level;
    /**
     * Last watt value from a 0x85 packet; the 0x83 decoder also passes this stored value on.
     */
    private int watt;
    private int timeMinute;
    private int timeSecond;
    private int rpm;
    /**
     * Fixed wheel diameter used for rpm when the helper has no diameter override; it is also
     * reported in DeviceSettings.
     */
    private final int diameterInMM;

    public Connector_Bike_Skandika(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
        super(context, connector_base_helper, callback);
        diameterInMM = 2000;
    }

    /**
     * Runs after the notification descriptor write succeeds. It reports PROTOCOL_CONNECTING and
     * resets the handshake flags and the 0x83 distance and calorie totals, so the next packet
     * restarts the init sequence.
     */
    private void command_BT_Connected(){
        MyLog.info("");
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        MyLog.info("Init Kommunikation");
        distance = 0;
        dCalories = 0;
        sportDataRefreshAktiv = false;
        caninit = true;
        startControl = false;
        initFinished = false;
    }

    /**
     * Resets the timeout, reports RSSI 0 and onDisconnected, then releases everything through
     * command_BT_Close.
     */
    private void command_BT_Disconnected(){
        MyLog.info("");
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    /**
     * Stops the send loop first, so no queued frame is written during teardown. It then closes the
     * GATT and drops the device identity and settings, ending with state NONE and onClosed.
     */
    private void command_BT_Close(){
        MyLog.info("");
        // Done before the permission check, so the loop stops even when the early return below
        // skips closing the GATT.
        clearConnectCallbacks();
        // A true result is handled as a missing permission. callback_onError skips disconnecting
        // for this error, so raising it here does not loop back into this method.
        if (Utils.checkAndroid12BluetoothPermission(context)){
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        // close() is wrapped so that teardown still clears the fields and notifies even if the
        // platform call throws.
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
     * Entry point for every packet from the read characteristic; bArr[1] is the response code. The
     * handshake runs through the cases in this order: the first packet queues 0x82 and starts the
     * loop, 0xC2 queues the 0x83 frame, 0x81 reads the limits and queues 0xC1, and the first data
     * packet afterwards reports onConnected.
     */
    private void command_BT_ReadURAT(byte[] bArr) {
        // A packet shorter than two bytes has no response code, so it is dropped before it can
        // start the send loop.
        if (bArr == null || !hasLength(bArr, 2)) {
            return;
        }
        MyLog.info("Analyse - bArr[1]=" + String.format("%02X ", bArr[1]) + " Länge=" + bArr.length + " (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
        if (mListDate != null) {
            for (int i = 0; i < mListDate.size(); i++) {
                MyLog.info("mListDate" + i + ": " + ByteUtiles.byteArraytoHexString(mListDate.get(i).getData()));
            }
        }

        // Only the first packet after connect gets here. A packet of any type triggers it, and
        // this is what starts the handshake by queueing the 0x82 control-mode frame.
        if (!sportDataRefreshAktiv) {
            MyLog.info("Starte Kommunikation");
            if (!contains(mListDate, setControlMode())) {
                MyLog.info("Add setControlMode");
                mListDate.add(setControlMode());
            }

            sportDataRefreshAktiv = true;
            startSportDataRefresh();
        }
        // Called for every packet that passed the length check, whatever its code, including
        // packets the switch later rejects as too short.
        startTimeOut();

        switch (bArr[1]) {
            case (byte) 0x83:
                MyLog.info("Daten 0x83 - Bike  (Speed,HR,Watt,Distanz)");
                // The decoder reads speed, cadence, a distance counter and heart rate up to index
                // 10, so at least 11 bytes are needed.
                if (!hasLength(bArr, 11)) {
                    break;
                }
                // Only the first data packet after the 0x81 handshake gets here. DeviceSettings
                // uses the handshake limits and the fixed diameter, and initFinished is cleared so
                // onConnected fires once.
                if (initFinished) {
                    deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
                            (byte) minLevel, (byte) maxLevel, 0, 0, diameterInMM, (byte) 1, (byte) 1, (byte) 1);
                    MyLog.info("DeviceSettings: " + deviceSettings);
                    callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                    callback_onConnected(deviceSettings);
                    initFinished = false;
                }

                decodeSportDaten_83(bArr);
                break;
            case (byte) 0x84:
                MyLog.info("Daten 0x84 - Bike  (Speed,HR)");
                // The 0x84 decoder reads up to index 5 (speed and heart rate), hence six bytes.
                if (!hasLength(bArr, 6)) {
                    break;
                }
                // Same as the 0x83 case, except that the ninth DeviceSettings argument is 0 where
                // the 0x83 and 0x85 cases pass 1.
                if (initFinished) {
                    deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
                            (byte) minLevel, (byte) maxLevel, 0, 0, diameterInMM, (byte) 1, (byte) 0, (byte) 1);
                    MyLog.info("DeviceSettings: " + deviceSettings);
                    callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                    callback_onConnected(deviceSettings);
                    initFinished = false;
                }

                decodeSportDaten_84(bArr);
                break;
            case (byte) 0x85:
                MyLog.info("Daten 0x85 - Bike (Speed,HR,Watt)");
                // 0x85 adds a watt byte at index 6, so seven bytes are required.
                if (!hasLength(bArr, 7)) {
                    break;
                }
                if (initFinished) {
                    deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
                            (byte) minLevel, (byte) maxLevel, 0, 0, diameterInMM, (byte) 1, (byte) 1, (byte) 1);
                    MyLog.info("DeviceSettings: " + deviceSettings);
                    callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                    callback_onConnected(deviceSettings);
                    initFinished = false;
                }

                decodeSportDaten_85(bArr);
                startTimeOut();
                break;
            // The control-mode frame is queued again only while startControl is set and the same
            // frame is not already pending.
            case (byte) 0xC3:
                MyLog.info("INIT fail -> 0xc3 (Antwort auf 0x83)");
                if ((startControl) && !contains(mListDate, setControlMode())) {
                    MyLog.info("Add setControlMode");
                    mListDate.add(setControlMode());
                }
                break;
            // Queues the 0x83 frame next and re-enables processing of a 0x81 response.
            case (byte) 0xC2:
                MyLog.info("INIT OK -> 0xc2 (Antwort auf 0x82)");
                if (!contains(mListDate, setControlModeWiderstand())) {
                    MyLog.info("Add setControlModeWiderstand");
                    mListDate.add(setControlModeWiderstand());
                }
                caninit = true;
                startControl = false;
                break;
            case (byte) 0x81:
                MyLog.info("Control Mode");
                // caninit limits this to one handled 0x81 per handshake; three bytes are needed to
                // read the type byte at index 2.
                if (caninit && hasLength(bArr, 3)) {
                    int minWatt = 0;
                    int maxWatt = 0;
                    // For type 0x07 no limits are read and both levels become 0; for 0x0C the
                    // limits come from bytes 5 to 9. Any other type leaves the earlier minLevel
                    // and maxLevel in place but still completes the step.
                    if (bArr[2] == 0x7) {
                        MyLog.info("Rower erkannt");
                        minLevel = 0;
                        maxLevel = 0;
                    } else if (bArr[2] == 0x0C) {
                        if (!hasLength(bArr, 10)) {
                            break;
                        }
                        MyLog.info("Bike erkannt");
                        minWatt = ByteUtiles.byteToint(bArr[5]);
                        // Little-endian 16-bit value: with bArr[6]=0x90 and bArr[7]=0x01 this
                        // gives 1*256+144 = 400.
                        maxWatt = ByteUtiles.byteToint(bArr[7]) * 256 + ByteUtiles.byteToint(bArr[6]);
                        minLevel = ByteUtiles.byteToint(bArr[8]);
                        maxLevel = ByteUtiles.byteToint(bArr[9]);
                    }
                    // The reported level starts at the device minimum until setLevel changes it.
                    level = minLevel;
                    MyLog.info("MinLevel: " + minLevel + " MaxLevel: " + maxLevel + " minWatt: " + minWatt + " maxWatt: " + maxWatt);
                    if (!contains(mListDate, sendeC1())) {
                        MyLog.info("Add sendeC1");
                        mListDate.add(sendeC1());
                    }

                    caninit = false;
                    initFinished = true;
                }

                break;
            // An unrecognised code empties the whole pending queue, dropping any frame not yet
            // sent, but keeps the connection open.
            default:
                MyLog.error("Unbekanntes Antwort: " + String.format("%02X ", bArr[1]));
                mListDate.clear();
                MyLog.info("Unbekanntes Antwort - Clear List/Kein Abbruch");
                break;
        }
    }

    /**
     * Logs and returns false when bArr is shorter than minLength; callers then skip the packet.
     */
    private boolean hasLength(byte[] bArr, int minLength) {
        if (bArr.length < minLength) {
            MyLog.error("Paket zu kurz: Länge=" + bArr.length + " erwartet=" + minLength);
            return false;
        }
        return true;
    }

    /**
     * Decodes a packet with speed, heart rate and watt. The packet has no distance, so distance is
     * built up from speed over the time since the previous packet, and rpm is derived from speed
     * and wheel size.
     */
    private void decodeSportDaten_85(byte[] bArr) {
        // Speed is a little-endian 16-bit value in tenths: byte 3 = 0xC8 and byte 4 = 0x00 give
        // 200/10 = 20.0.
        float speed = ((ByteUtiles.byteToint(bArr[4]) * 256) + ByteUtiles.byteToint(bArr[3])) / 10f;
        int hr = ByteUtiles.byteToint(bArr[5]);
        watt = ByteUtiles.byteToint(bArr[6]);
        long tmpTimeStamp = System.currentTimeMillis();
        // Seconds since the previous packet. setStartSport aligns lastTimeStamp when running
        // starts, so the first increment is counted from the start of the workout.
        float diffTimeStampInSek = ((float) (tmpTimeStamp - lastTimeStamp)) / 1000f;
        double realDiameterMM;
        // The helper override wins over the fixed 2000 mm. It is read on every packet, so a new
        // helper from setSettings takes effect immediately.
        if(connector_base_helper.isBikeDiameterOverride()){
            realDiameterMM = connector_base_helper.getBikeDiameterOverrideInMM();
        } else {
            realDiameterMM = diameterInMM;
        }
        // Circumference in mm, using 3.14 for pi: 2000 mm gives 6280 mm.
        double circumference = realDiameterMM * 3.14d;
        float meterProTick = 0;
        // At 20 km/h with 0.5 s between packets, 20*0.5*1000/3600 = 2.78 m are added; at speed 0
        // nothing is added and rpm keeps its previous value.
        if (speed > 0) {
            // speed is km/h, so this converts the elapsed time into meters
            meterProTick = speed * diffTimeStampInSek * 1000f / 3600f;
            // Speed in cm per minute divided by circumference in cm: at 20 km/h with 2000 mm,
            // 33333.3 / 628 = 53.07, so rpm is 53.
            rpm = (int) ((speed / 60d * 100000d) / (circumference/10d));
            MyLog.info("Neue Werte: diffTimeStampInSek: " + diffTimeStampInSek + " speed: " + speed + " rpm: " + rpm + " meterProTick: " + meterProTick);
        }

        // When paused the shown time is the banked running time; after a reset it stays 0.
        int playTime_s = 0;
        if (playMode == 2) {
            playTime_s = (int) (pausendauerInMilliSek / 1000);
        }

        if (playMode == 1) {
            // While running this is banked time plus the current stretch: with 30000 ms banked and
            // 95000 ms since the start, it is 125 s, shown as 2 min 5 s.
            playTime_s = (int) (pausendauerInMilliSek + (System.currentTimeMillis() - startTimestamp)) / 1000;
            dDistance += meterProTick;
            if (speed > 0) {

                // Calories grow by speed times 0.38 per minute: 20 km/h for 0.5 s adds
                // 20*0.38*0.5/60 = 0.063.
                dCalories = dCalories + ((speed * 0.38) * diffTimeStampInSek) / 60;
            }
            calory = (int) dCalories;
        }

        // After a reset, the time base, meter distance and displayed calories are zeroed on every
        // packet, so a later start begins from zero.
        if (playMode == 0) {
            pausendauerInMilliSek = 0;
            startTimestamp = 0;
            lastTimeStamp = 0;
            dDistance = 0;
            calory = 0;
            lastDistance = 0;
        }
        timeMinute = playTime_s / 60;
        timeSecond = playTime_s % 60;


        // Updated in every mode, so the next increment spans only one packet interval.
        lastTimeStamp = tmpTimeStamp;
        // Distance is truncated to whole meters here.
        SportData sportData = new SportData(System.currentTimeMillis(), timeMinute, timeSecond, (int) dDistance,
                calory, watt, hr, 0, speed, 0, level, rpm, 0, playMode, SportDataTyp.Sport, 0, 0);

        // Without a callback the decoded values are still kept in the fields, but nothing is
        // reported.
        if (callback == null) {
            return;
        }
        callback.onSportData(sportData);
    }

    /**
     * Same speed-based integration as decodeSportDaten_85, but this packet has no watt byte, so
     * watt is sent as 0.
     */
    private void decodeSportDaten_84(byte[] bArr){
        float speed = ((ByteUtiles.byteToint(bArr[4])*256) + ByteUtiles.byteToint(bArr[3]))/10f;
        int hr = ByteUtiles.byteToint(bArr[5]);
        long tmpTimeStamp = System.currentTimeMillis();
        float diffTimeStampInSek = ((float) (tmpTimeStamp - lastTimeStamp)) / 1000f;
        double realDiameterMM;
        if(connector_base_helper.isBikeDiameterOverride()){
            realDiameterMM = connector_base_helper.getBikeDiameterOverrideInMM();
        } else {
            realDiameterMM = diameterInMM;
        }
        double circumference = realDiameterMM * 3.14d;
        float meterProTick = 0;
        if (speed> 0) {
            // speed is km/h, so this converts the elapsed time into meters
            meterProTick = speed * diffTimeStampInSek * 1000f / 3600f;
            rpm = (int) ((speed / 60d * 100000d) / (circumference/10d));
            MyLog.info("Neue Werte: diffTimeStampInSek: " + diffTimeStampInSek + " speed: " + speed + " rpm: " + rpm + " meterProTick: " + meterProTick);
        }

        int playTime_s=0;
        if(playMode==2){
            playTime_s =(int)(pausendauerInMilliSek/1000);
        }

        if(playMode==1){
            playTime_s = (int) (pausendauerInMilliSek + (System.currentTimeMillis() - startTimestamp)) / 1000;
            dDistance+=meterProTick;
            if (speed > 0) {

                dCalories = dCalories + ((speed * 0.38) * diffTimeStampInSek)/60;
            }
            calory = (int)dCalories;
        }

        // Unlike the 0x83 decoder, this also clears the meter distance and displayed calories on
        // every packet while reset.
        if (playMode == 0) {
            pausendauerInMilliSek = 0;
            startTimestamp = 0;
            lastTimeStamp = 0;
            dDistance = 0;
            calory = 0;
            lastDistance = 0;
        }
        timeMinute = playTime_s / 60;
        timeSecond = playTime_s % 60;


        lastTimeStamp = tmpTimeStamp;
        SportData sportData = new SportData(System.currentTimeMillis(), timeMinute, timeSecond, (int) dDistance,
                calory, 0, hr, 0, speed, 0, level, rpm, 0, playMode, SportDataTyp.Sport,0,0);

        if (callback == null) return;
        callback.onSportData(sportData);
    }

    /**
     * Uses the device's own distance counter instead of working distance out from speed: each
     * running packet adds the counter delta to distance, and cadence comes straight from byte 5.
     */
    private void decodeSportDaten_83(byte[] bArr){
        float speed = ((ByteUtiles.byteToint(bArr[4])*256) + ByteUtiles.byteToint(bArr[3]))/10f;
        rpm = ByteUtiles.byteToint(bArr[5]);
        // Little-endian counter in bytes 7 and 8; with lastDistance 120 and a new value of 125,
        // distance grows by 5.
        int tmpDistance = ByteUtiles.byteToint(bArr[8])*256 + ByteUtiles.byteToint(bArr[7]);
        int hr = ByteUtiles.byteToint(bArr[10]);

        long tmpTimeStamp = System.currentTimeMillis();
        float diffTimeStampInSek = ((float) (tmpTimeStamp - lastTimeStamp)) / 1000f;
        int playTime_s=0;
        if(playMode==2){
            playTime_s =(int)(pausendauerInMilliSek/1000);
        }

        if(playMode==1){
            playTime_s = (int) (pausendauerInMilliSek + (System.currentTimeMillis() - startTimestamp)) / 1000;
            if (lastDistance >= 0) {
                distance+=(tmpDistance-lastDistance);
            }
            if (speed > 0) {
                dCalories = dCalories + ((speed * 0.38) * diffTimeStampInSek)/60;
            }
            calory = (int)dCalories;
        }

        // After a reset this clears the time base and the counter memory but not distance or
        // calory, which setResetSport clears directly.
        if (playMode == 0) {
            pausendauerInMilliSek = 0;
            startTimestamp = 0;
            lastTimeStamp = 0;
            lastDistance = 0;
        }
        timeMinute = playTime_s / 60;
        timeSecond = playTime_s % 60;


        lastTimeStamp = tmpTimeStamp;
        // Stored in every mode, so once a workout starts only counter changes after the start are
        // counted.
        lastDistance=tmpDistance;
        SportData sportData = new SportData(System.currentTimeMillis(), timeMinute, timeSecond, distance,
                calory, watt, hr, 0, speed, 0, level, rpm, 0, playMode, SportDataTyp.Sport,0,0);

        if (callback == null) return;
        callback.onSportData(sportData);
    }

    /**
     * Writes one frame to the write characteristic. Each failed precondition reports its error,
     * which also tears the connection down via callback_onError, and returns false, which
     * UpdateSportInfo treats as not sent.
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

        if (Utils.checkAndroid12BluetoothPermission(context)){
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        BluetoothGattService gattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (gattService == null){
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic bluetoothGattCharacteristic = gattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (bluetoothGattCharacteristic == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        MyLog.info("Send to " + bluetoothGattCharacteristic.getUuid().toString()+":"+ByteUtiles.byteArraytoHexString(bArr));
        bluetoothGattCharacteristic.setValue(bArr);
        // writeCharacteristic only reports whether the platform accepted the write. That result
        // becomes the frame's sent flag; the later outcome arrives in
        // btGattCallback_onCharacteristicWrite, which only logs it.
        boolean writeOK = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
        if (!writeOK) {
            MyLog.debug("Tx charateristic write TXchar error");
        }
        return writeOK;
    }

    /**
     * Subscribes to the read characteristic in two steps: the local notification flag, then the
     * CCCD write. That write's completion in btGattCallback_onDescriptorWrite continues the
     * connect sequence. The return value depends only on the lookups; the write results are just
     * logged.
     */
    private boolean setCharacteristicNotification() {

        if(mBluetoothGatt==null){
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothGatt_Null);
            return false;
        }

        if (Utils.checkAndroid12BluetoothPermission(context)){
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }

        BluetoothGattService gattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (gattService == null){
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic bluetoothGattCharacteristic = gattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (bluetoothGattCharacteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        boolean notificationSet = mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
        MyLog.info("setCharacteristicNotification="+notificationSet);

        BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        notificationSet = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor="+notificationSet);
        return true;
    }

    /**
     * Compares frames by byte content, so two separately built identical frames count as equal; an
     * empty list gives false.
     */
    private boolean contains(List<BluetoothDataModel> list, BluetoothDataModel bluetoothDataModel) {
        if (list == null || list.size() == 0) return false;
        for (int i = 0; i < list.size(); i++) {
            if (Arrays.equals(list.get(i).getData(), bluetoothDataModel.getData())) {
                return true;
            }
        }
        return false;
    }


    /**
     * RSSI is forwarded only on success; failed reads are dropped.
     */
    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    /**
     * Notifications from the read characteristic are the main source of packets; changes on other
     * characteristics are only logged.
     */
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt,characteristic,-1));
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
            command_BT_ReadURAT(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt,characteristic,status));
    }

    /**
     * A successful explicit read is handled exactly like a notification.
     */
    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt,characteristic,status));
        if ((BluetoothGatt.GATT_SUCCESS == status) && (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid()))) {
            command_BT_ReadURAT(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt,descriptor,status));
    }

    /**
     * Last connect step: success starts the protocol via command_BT_Connected, and failure reports
     * BluetoothConnection_Failed, which disconnects.
     */
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt,descriptor,status));
        if (status == BluetoothGatt.GATT_SUCCESS){
            command_BT_Connected();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Connect sequence: STATE_CONNECTED starts service discovery,
     * btGattCallback_onServicesDiscovered picks the UUIDs and subscribes, and
     * btGattCallback_onDescriptorWrite then calls command_BT_Connected.
     */
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);
        if (Utils.checkAndroid12BluetoothPermission(context)){
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Clearing internScanAktiv here lets a later disconnect with status 133 trigger one
            // more internal search.
            internScanAktiv=false;
            MyLog.info("Connected to GATT server.");
            startTimeOut();
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // GATT status 133, when no internal scan is already running, starts a new search
            // instead of closing.
            if(!internScanAktiv&&status==133){
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv=false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // During a workout the loss is reported as BluetoothConnection_Lost.
                // callback_onError then runs command_BT_Disconnected, so both branches end in
                // teardown, and this one also reports the error.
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
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // If no service exposes the V1 read characteristic, the UUID fields keep their
            // previous values.
            if (findService_V1(gatt.getServices())) {
                MyLog.info("Serial Port V1");
                SERIAL_PORT = SERIAL_PORT_V1;
                CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V1;
                CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V1;
            }
            if (setCharacteristicNotification()) {
                MyLog.info("setCharacteristicNotification=true");
            } else {
                MyLog.info("setCharacteristicNotification=false");
            }
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Returns true if any characteristic of any service has the V1 read UUID. The inner break ends
     * only the scan of the current service, so later services are still walked and logged.
     */
    private boolean findService_V1(List<BluetoothGattService> gattServices) {
        boolean isOK = false;
        if (gattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
            Iterator<BluetoothGattService> it = gattServices.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String currentServiceData = null;
                List<BluetoothGattCharacteristic> gattCharacteristics = it.next().getCharacteristics();
                Iterator<BluetoothGattCharacteristic> it2 = gattCharacteristics.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    currentServiceData = it2.next().getUuid().toString();
                    MyLog.info(currentServiceData);
                    if (currentServiceData.equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V1.toString())) {
                        isOK = true;
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
                        break;
                    }
                }
            }
        }
        return isOK;
    }

    /**
     * State CONNECTED is reported before onConnected delivers the settings.
     */
    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");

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

    /**
     * Every error except a missing permission first tears down the connection. Leaving that one
     * out keeps command_BT_Close, which raises it, from recursing.
     */
    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info(""+error.toString());
        if(error!=Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if (callback == null) return;
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String msg) {
        if (callback == null) return;
        callback.onMessage(msg);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (callback == null) return;
        callback.onConnectionStateChange(state);
    }

    /**
     * The new helper is read on each data packet for the diameter override.
     */
    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int dbm) {
        if (callback == null) return;
        callback.onRSSI(dbm);
    }

    /**
     * Starting while already running keeps the clock. Otherwise a new running stretch begins, and
     * lastTimeStamp is aligned to it. Example: run 60 s, pause (60000 ms banked), resume, and 30 s
     * later the time shows 90 s.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");
        if (playMode != 1) {
            startTimestamp = System.currentTimeMillis();
            lastTimeStamp = startTimestamp;
        }
        playMode = 1;
    }

    /**
     * Banks the running stretch since startTimestamp; while paused, the decoders show this banked
     * value.
     */
    @Override
    public void setPauseSport() {
        MyLog.info("");
        pausendauerInMilliSek += (System.currentTimeMillis() - startTimestamp);
        playMode = 2;
    }

    /**
     * Clears all workout totals and the time base and returns to mode 0. Apart from
     * command_BT_Connected, this is the only place dCalories and the 0x83 distance are zeroed.
     */
    @Override
    public void setResetSport() {
        MyLog.info("");
        playMode = 0;
        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;
        dCalories = 0;
        calory = 0;
        dDistance = 0;
        distance = 0;
        // -1 marks the device counter as not yet known, so the next 0x83 packet only records it.
        lastDistance = -1;
    }

    /**
     * Logs only; no frame is queued for this device.
     */
    @Override
    public void setUseWatt(boolean useWatt) {
        MyLog.info("");
    }

    /**
     * Logs only; the watt target is not sent.
     */
    @Override
    public void setWatt(float watt) {
        MyLog.info("");
    }

    /**
     * Truncates the level (7.9 becomes 7), stores it for SportData, and queues a 0xC5 frame unless
     * an identical one is still pending.
     */
    @Override
    public void setLevel(float level) {
        MyLog.info("level: "+level);
        int localLevel = (int) (level);
        this.level=localLevel;
        if (!contains(mListDate, sendeLevel(localLevel))) {
            MyLog.info("Add sendeLevel: " + level);
            mListDate.add(sendeLevel(localLevel));
        }
    }

    /**
     * Logs only; incline is not sent.
     */
    @Override
    public void setIncline(float incline) {
        MyLog.info("");
    }

    /**
     * Incline is ignored; only the level part is applied.
     */
    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");
        setLevel(level);
    }

    /**
     * Closes the connection before the base class cleans up.
     */
    @Override
    public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Every frame built here has one layout: 0x5b, command byte, 0x06, parameter, checksum of
     * bytes 1 to 3, 0x5d. This one is command 0x82 with parameter 0x31, queued first in the
     * handshake.
     */
    private BluetoothDataModel setControlMode() {
        MyLog.info("");
        byte[] bArr = new byte[6];
        bArr[0] = 0x5b;
        bArr[1] = (byte) 0x82;
        bArr[2] = 0x06;
        bArr[3] = 0x31;
        // Must be computed after bytes 1 to 3 are set, since the checksum sums them.
        bArr[4] = byteChecksum(bArr);
        bArr[5] = 0x5d;
        return new BluetoothDataModel(bArr);
    }

    /**
     * Command 0x83 with parameter 0x30, queued after the device answers 0xC2.
     */
    private BluetoothDataModel setControlModeWiderstand() {
        MyLog.info("");
        byte[] bArr = new byte[6];
        bArr[0] = 0x5b;
        bArr[1] = (byte) 0x83;
        bArr[2] = 0x06;
        bArr[3] = 0x30;
        bArr[4] = byteChecksum(bArr);
        bArr[5] = 0x5d;
        return new BluetoothDataModel(bArr);
    }

    /**
     * Command 0xC1 with parameter 0x31, queued after the 0x81 response.
     */
    private BluetoothDataModel sendeC1() {
        MyLog.info("");
        byte[] bArr = new byte[6];
        bArr[0] = 0x5b;
        bArr[1] = (byte) 0xC1;
        bArr[2] = 0x06;
        bArr[3] = 0x31;
        bArr[4] = byteChecksum(bArr);
        bArr[5] = 0x5d;
        return new BluetoothDataModel(bArr);
    }

    /**
     * Command 0xC5 carrying the level in byte 3. It is the only frame with a variable parameter,
     * so each level value gives a different frame for contains().
     */
    private BluetoothDataModel sendeLevel(int level) {
        MyLog.info("level: "+level);
        byte[] bArr = new byte[6];
        bArr[0] = 0x5b;
        bArr[1] = (byte) 0xC5;
        bArr[2] = 0x06;
        bArr[3] = ByteUtiles.intToByte(level);
        bArr[4] = byteChecksum(bArr);
        bArr[5] = 0x5d;
        return new BluetoothDataModel(bArr);
    }

    // Sums the bytes between the start marker and the checksum/end bytes
    private byte byteChecksum(byte[] bArr) {
        // Sums indices 1 to length-3 (1 to 3 for a 6-byte frame) and keeps the low 8 bits:
        // 0x82+0x06+0x31 = 185 = 0xB9.
        int check = 0;
        for (int i = 1; i <= (bArr.length - 3); i++) {
            check += bArr[i];
        }
        check = check & 0xFF;
        return (byte) check;
    }

    /**
     * Send loop, one run at a time on the Handler. It drops the head if it was sent, gives up on
     * it after 3 attempts, or else sends it, then posts itself again after 500 ms, or after 200 ms
     * when the send failed.
     */
    private class UpdateSportInfo implements Runnable {
        final Connector_Bike_Skandika connector;
        UpdateSportInfo(Connector_Bike_Skandika connector){
            this.connector=connector;
        }

        public void run() {
            boolean sended = false;
            // Stop request from clearConnectCallbacks; clearing sportDataRefreshAktiv lets the
            // next packet after a reconnect start the loop again.
            if (connector.removeUpdateSportInfo_Handler) {
                connector.sportDataRefreshAktiv = false;
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            // A frame marked as sent is dropped on the next run, 500 ms after its write was
            // issued; no device response is waited for.
            if(connector.mListDate.size()>0&&connector.mListDate.get(0).isSended()) {
                try {
                    MyLog.info("mListDate.remove(0) "+ByteUtiles.byteArraytoHexString(connector.mListDate.get(0).getData()));
                    connector.mListDate.remove(0);
                } catch (Exception e){
                    MyLog.warn(e.getMessage());
                }
            }

            // Three attempts remove the frame and raise a write error, which disconnects; the loop
            // does not post itself again here because teardown stops it.
            if(connector.mListDate.size()>0&&connector.mListDate.get(0).getSendCount()>=3){
                MyLog.error("SendCount >= 3 mListDate.remove(0) "+ByteUtiles.byteArraytoHexString(connector.mListDate.get(0).getData()));
                try {
                    connector.mListDate.remove(0);
                    connector.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                    return;
                } catch (Exception e){
                    MyLog.warn(e.getMessage());
                }
            }

            // With an empty queue the loop keeps polling every 500 ms.
            if (connector.mListDate.isEmpty()) {
                connector.mUpdateSportInfo_Handler.postDelayed(connector.mUpdateSportInfo_Runnable, 500);
                return;
            }
            MyLog.info("mListDate.size "+ connector.mListDate.size());
            try {
                // The count is raised before sending, so a send that throws still counts as an
                // attempt.
                connector.mListDate.get(0).setSendCount(connector.mListDate.get(0).getSendCount()+1);
                sended = connector.send_command(connector.mListDate.get(0).getData());
                connector.mListDate.get(0).setSended(sended);
            } catch (Exception ex) {
                MyLog.warn(ex.getMessage());
            }
            if (!sended){
                MyLog.info("Nicht gesendet");
                connector.mUpdateSportInfo_Handler.postDelayed(connector.mUpdateSportInfo_Runnable, 200);
            } else {
                connector.mUpdateSportInfo_Handler.postDelayed(connector.mUpdateSportInfo_Runnable, 500);
            }
        }

    }

    /**
     * Clears the stop flag and runs the loop immediately.
     */
    private void startSportDataRefresh(){
        removeUpdateSportInfo_Handler = false;
        mUpdateSportInfo_Handler.post(mUpdateSportInfo_Runnable);
    }

    /**
     * Stops the loop from both sides: it removes pending runs and flags any run that still
     * executes.
     */
    private void clearConnectCallbacks(){
        MyLog.info("");
        removeUpdateSportInfo_Handler = true;
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
    }

    /**
     * No action for this device.
     */
    @Override
    public void setWeiterStartSport(int counter) {

    }
}
