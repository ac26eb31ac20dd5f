/*
 * Drives a crosstrainer over a Bluetooth LE serial-port service and turns its frames into workout
 * data. After the GATT connection, service discovery and notification setup, every frame the
 * device notifies goes to command_BT_ReadURAT. That method both advances a reply-driven init
 * sequence and decodes sport frames into SportData for the callback. Outgoing frames are never
 * written directly: they are appended to mListDate, and a Handler-driven UpdateSportInfo loop
 * writes the head of that list one at a time, retrying it and dropping it after three attempts.
 * Workout time, distance and calories are kept here, from setStartSport, setPauseSport,
 * setResetSport and the arrival time of each frame. Every error except a missing permission tears
 * the connection down through command_BT_Disconnected and command_BT_Close, which also stops the
 * send loop.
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
import java.util.List;
import java.util.UUID;

public class Connector_Crosstrainer_Skandika extends Connector_Base {

    /**
     * level is the level reported in every SportData and the value sent by setLevel. watt is only
     * updated by 0x85 frames and is also reported by 0x83 frames.
     */
    private int level;
    private int watt;
    private int calory;
    private int distance;
    private int playMode = 0; //0 -> Nicht Gestartet, 1 ->Läuft, 2 -> Pause
    private double dCalories;
    private float dDistance;

    /**
     * Default wheel diameter in millimetres for the rpm estimate of 0x84 and 0x85 frames. A
     * diameter override from connector_base_helper takes its place when enabled.
     */
    private final int diameterInMM = 2000; //Crosstrainer
    private int timeMinute;
    private int timeSecond;

    /**
     * rpm is read directly from byte 5 of 0x83 frames but estimated from speed for 0x84 and 0x85
     * frames. In those two frame types it keeps its last value while speed is 0.
     */
    private int rpm;

    // Client Characteristic Configuration Descriptor
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // UUIDs for serial port service and characteristics
    private final static UUID SERIAL_PORT_V1 = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private final static UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V1 = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private final static UUID CHARACTERISTIC_SERIAL_PORT_READ_V1 = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");

    /**
     * Set in btGattCallback_onServicesDiscovered and null until the V1 read characteristic is
     * found there. send_command and setCharacteristicNotification look up the service and
     * characteristics through these fields on every call.
     */
    private UUID SERIAL_PORT;
    private UUID CHARACTERISTIC_SERIAL_PORT_WRITE;
    private UUID CHARACTERISTIC_SERIAL_PORT_READ;

    /**
     * Last raw distance counter from an 0x83 frame. After setResetSport it is -1, which means no
     * counter has been seen yet, so the next frame's delta is not added.
     */
    private int lastDistance;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this connector, and UpdateSportInfo runs there.
     */
    private final Handler mUpdateSportInfo_Handler = new Handler();
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    private boolean removeUpdateSportInfo_Handler = false;
    /**
     * Outgoing frame queue with index 0 as the frame currently being sent. Entries are added by
     * the reply handler and by setLevel, kept unique by contains, and removed only by
     * UpdateSportInfo or by the clear on an unknown reply.
     */
    private final List<BluetoothDataModel> mListDate = new ArrayList<>();
    private DeviceSettings deviceSettings = null;
    /**
     * Read from the 0x81 reply and passed into DeviceSettings; both stay 0 for the 0x07 device
     * type.
     */
    private int minLevel = 0;
    private int maxLevel = 0;
    /**
     * startTimestamp marks the start of the current running segment, and pausendauerInMilliSek
     * holds the running time summed over earlier segments. Elapsed time in play mode 1 is
     * therefore that sum plus now minus startTimestamp.
     */
    private long startTimestamp = 0;
    private long pausendauerInMilliSek = 0;
    /**
     * Arrival time of the previous sport frame. When it is 0, the next frame's time delta is 0, so
     * that frame adds no distance and no calories.
     */
    private long lastTimeStamp = 0;
    /**
     * sportDataRefreshAktiv keeps the send loop from being posted twice. caninit lets only one
     * 0x81 reply per init round be processed. initFinished makes the first sport frame after 0x81
     * report the connection once. startControl gates the retry on a 0xC3 reply.
     */
    private boolean sportDataRefreshAktiv;
    private boolean caninit;
    private boolean startControl;
    private boolean initFinished;

    /**
     * Send loop run on mUpdateSportInfo_Handler. Each tick first drops a head entry that was
     * written or that failed three times, then writes the new head and reposts itself. It reposts
     * after 500 ms following a successful write or an empty queue, and after 200 ms following a
     * failed write. A frame is written on one tick and removed only on the next, so queued frames
     * leave at most about once every 500 ms.
     */
    private static class UpdateSportInfo implements Runnable {
        final Connector_Crosstrainer_Skandika outerClass;

        UpdateSportInfo(Connector_Crosstrainer_Skandika outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            // Set by clearConnectCallbacks. Returning without a repost ends the loop, and clearing
            // sportDataRefreshAktiv lets the next received frame start the loop again.
            if (outerClass.removeUpdateSportInfo_Handler) {
                outerClass.sportDataRefreshAktiv = false;
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }

            //Objekt das senden war aus der Liste entfernen
            if (outerClass.mListDate.size() > 0 && outerClass.mListDate.get(0).isSended()) {
                try {
                    MyLog.info("mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.mListDate.get(0).getData()));
                    outerClass.mListDate.remove(0);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }

            //Objekt aus der Liste entfernen, wenn das 3-Mal nicht gesendet werden konnte
            if (outerClass.mListDate.size() > 0 && outerClass.mListDate.get(0).getSendCount() >= 3) {
                // isSended only records whether writeCharacteristic accepted the frame, not any
                // reply from the device. A head that failed three times is dropped and reported,
                // and the return without a repost ends the loop. callback_onError also
                // disconnects, which sets the stop flag.
                MyLog.error("SendCount >= 3 mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.mListDate.get(0).getData()));
                try {
                    outerClass.mListDate.remove(0);
                    //Fehlermeldung ausgeben
                    outerClass.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                    return;
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
            }

            if (outerClass.mListDate.isEmpty()) {
                //Liste leer, später erneut prüfen
                outerClass.mUpdateSportInfo_Handler.postDelayed(outerClass.mUpdateSportInfo_Runnable, 500);
                return;
            }

            MyLog.info("mListDate.size " + outerClass.mListDate.size());
            boolean sendeErfolgt = false;
            // The count is raised before the write, so an exception or a false result still counts
            // toward the limit of three attempts.
            try {
                //Zähler erhöhen
                outerClass.mListDate.get(0).setSendCount(outerClass.mListDate.get(0).getSendCount() + 1);
                sendeErfolgt = outerClass.send_command(outerClass.mListDate.get(0).getData());
                outerClass.mListDate.get(0).setSended(sendeErfolgt);
            } catch (Exception e) {
                MyLog.warn(e.getMessage());
            }

            // A failed write is retried sooner. The head stays in place until a write succeeds or
            // it reaches three attempts.
            if (!sendeErfolgt) {
                MyLog.info("Nicht gesendet");
                outerClass.mUpdateSportInfo_Handler.postDelayed(outerClass.mUpdateSportInfo_Runnable, 200);
            } else
                outerClass.mUpdateSportInfo_Handler.postDelayed(outerClass.mUpdateSportInfo_Runnable, 500);

        }

    }


    public Connector_Crosstrainer_Skandika(Context context, Connector_Base_Helper connectorBaseHelper, Connector_Interface call) {
        super(context, connectorBaseHelper, call);
    }

    //Aufgerufen wenn BT verbunden
    private void command_BT_Connected() {
        MyLog.info("");
        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        MyLog.info("Init Kommunikation");

        // Called after a successful descriptor write, and clearing these flags restarts the init
        // handshake. The next received frame posts the send loop and queues setControlMode, and
        // caninit lets the following 0x81 reply be read.
        distance = 0;
        dCalories = 0;
        sportDataRefreshAktiv = false;
        caninit = true;
        startControl = false;
        initFinished = false;
    }

    //Aufgerufen wenn BT getrennt
    private void command_BT_Disconnected() {
        MyLog.info("");
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        // Listeners see RSSI 0 and the disconnect before command_BT_Close releases the GATT object
        // and reports NONE and onClosed.
        command_BT_Close();
    }

    //Aufgerufen wenn BT geschlossen
    private void command_BT_Close() {
        MyLog.info("");

        // Stops the send loop first, so run() stops writing queued frames once the GATT object is
        // being closed.
        clearConnectCallbacks();

        // A true result from checkAndroid12BluetoothPermission is handled as a missing permission
        // here and in every check below. callback_onError forwards Bluetooth_No_Permission without
        // disconnecting, so this path does not call back into command_BT_Close; the GATT object
        // then stays open.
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

        // Rebuilt by the first sport frame after the next init.
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }

    //Antwort vom Gerät auswerten
    private void command_BT_ReadURAT(byte[] bArr) {
        // bArr[1] is read before any length check, so every frame needs at least two bytes. The
        // decoders read further indexes, up to 10 for 0x83.
        MyLog.info("Analyse - bArr[1]=" + String.format("%02X ", bArr[1]) + " Länge=" + bArr.length + " (" + ByteUtiles.byteArraytoHexString(bArr) + ")");

        if (mListDate != null) {
            for (int a = 0; a < mListDate.size(); a++) {
                MyLog.info("mListDate" + a + ": " + ByteUtiles.byteArraytoHexString(mListDate.get(a).getData()));
            }
        }

        // Einmalig Liste starten
        if (!sportDataRefreshAktiv) {
            //Liste starten
            MyLog.info("Starte Kommunikation");

            // Whatever its type, the first frame after a connect starts the handshake by queuing
            // setControlMode and posting the send loop. contains keeps a second copy out while one
            // is still queued.
            if (!contains(mListDate, setControlMode())) {
                MyLog.info("Add setControlMode");
                mListDate.add(setControlMode());
            }

            sportDataRefreshAktiv = true;
            //Liste abarbeiten
            startSportDataRefresh();
        }

        // Every received frame restarts the timeout from Connector_Base.
        startTimeOut();

        // Dispatches on the second byte as a signed Java byte, so 0x83 appears as -125. Each reply
        // either advances init by queuing the next command or decodes a sport frame. As coded,
        // 0xC2 queues setControlModeWiderstand and re-arms caninit, 0x81 reads the device limits
        // and queues sendeC1, and the first 0x83, 0x84 or 0x85 frame afterwards reports the
        // connection.
        switch (bArr[1]) {
            case -125://0x83
                MyLog.info("Daten 0x83 - Bike  (Speed,HR,Watt,Distanz)");

                // Only the first sport frame after a processed 0x81 builds DeviceSettings from the
                // limits read there and fires callback_onConnected. Clearing initFinished keeps
                // later frames from repeating this.
                if (initFinished) {
                    //Init beenden, mit setDeviceSensors
                    deviceSettings = new DeviceSettings(
                            this.mBluetooth_Connected_DeviceName,
                            this.mBluetooth_Connected_DeviceAddress,
                            (byte) this.minLevel,
                            (byte) this.maxLevel,
                            0,
                            0,
                            2000,
                            (byte) 1,
                            (byte) 1,
                            (byte) 1);

                    MyLog.info("DeviceSettings: " + deviceSettings);
                    callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                    callback_onConnected(deviceSettings);
                    this.initFinished = false;
                }

                decodeSportDaten_83(bArr);
                break;
            case -124://0x84
                MyLog.info("Daten 0x84 - Bike  (Speed,HR)");

                // Same as the 0x83 case except that the ninth DeviceSettings argument is 0 instead
                // of 1, in line with decodeSportDaten_84 reporting watt as 0.
                if (initFinished) {
                    //Init beenden, mit setDeviceSensors
                    deviceSettings = new DeviceSettings(
                            this.mBluetooth_Connected_DeviceName,
                            this.mBluetooth_Connected_DeviceAddress,
                            (byte) this.minLevel,
                            (byte) this.maxLevel,
                            0,
                            0,
                            2000,
                            (byte) 1,
                            (byte) 0,
                            (byte) 1);

                    MyLog.info("DeviceSettings: " + deviceSettings);
                    callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                    callback_onConnected(deviceSettings);
                    this.initFinished = false;
                }

                decodeSportDaten_84(bArr);
                break;
            case -123://0x85
                MyLog.info("Daten 0x85 - Bike (Speed,HR,Watt)");

                if (initFinished) {
                    //Init beenden, mit setDeviceSensors
                    deviceSettings = new DeviceSettings(
                            this.mBluetooth_Connected_DeviceName,
                            this.mBluetooth_Connected_DeviceAddress,
                            (byte) this.minLevel,
                            (byte) this.maxLevel,
                            0,
                            0,
                            2000,
                            (byte) 1,
                            (byte) 1,
                            (byte) 1);

                    MyLog.info("DeviceSettings: " + deviceSettings);
                    callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
                    callback_onConnected(deviceSettings);
                    this.initFinished = false;
                }

                decodeSportDaten_85(bArr);
                startTimeOut();
                break;
            case -127://0x81
                //-127 = 0x81 -> Control Mode
                MyLog.info("Control Mode");
                // caninit makes repeated 0x81 replies be ignored until a 0xC2 reply re-arms it.
                if (caninit) {
                    // The third byte selects how limits are read. 0x07 sets both levels to 0. 0x0c
                    // reads the levels from bytes 8 and 9 and the watt limits from bytes 5 to 7,
                    // with the maximum little-endian: byte 6 = 0x90 and byte 7 = 0x01 give
                    // 1*256+144 = 400. Any other value keeps the previous levels. The watt limits
                    // are only logged.
                    int minWatt = 0;
                    int maxWatt = 0;

                    //Rudern
                    if (bArr[2] == 0x07) {
                        MyLog.info("Rower erkannt");
                        this.minLevel = 0;
                        this.maxLevel = 0;
                    } else if (bArr[2] == 0x0c) {
                        MyLog.info("Bike erkannt");
                        minWatt = ByteUtiles.byteToint(bArr[5]);
                        maxWatt = ByteUtiles.byteToint(bArr[7]) * 256 + ByteUtiles.byteToint(bArr[6]);
                        this.minLevel = ByteUtiles.byteToint(bArr[8]);
                        this.maxLevel = ByteUtiles.byteToint(bArr[9]);
                    }

                    // The current level starts at minLevel, so sport frames report the lowest
                    // level until setLevel is called.
                    this.level = this.minLevel;
                    MyLog.info("MinLevel: " + this.minLevel + " MaxLevel: " + this.maxLevel + " minWatt: " + minWatt + " maxWatt: " + maxWatt);

                    if (!contains(mListDate, sendeC1())) {
                        MyLog.info("Add sendeC1");
                        mListDate.add(sendeC1());
                    }

                    this.caninit = false;
                    this.initFinished = true;
                }
                break;
            case -61: //Init FEHLER -> 0xc3, Antwort auf 0x83
                MyLog.info("INIT fail -> 0xc3 (Antwort auf 0x83)");
                // Requeues setControlMode only while startControl is true; otherwise the reply is
                // only logged.
                if (this.startControl) {
                    if (!contains(mListDate, setControlMode())) {
                        MyLog.info("Add setControlMode");
                        mListDate.add(setControlMode());
                    }
                }
                break;
            case -62: //Init OK -> 0xc2, Antwort auf 0x82
                MyLog.info("INIT OK -> 0xc2 (Antwort auf 0x82)");
                // Queues the next init command and re-arms caninit so the following 0x81 reply is
                // processed. Clearing startControl means a later 0xC3 does not requeue
                // setControlMode.
                if (!contains(mListDate, setControlModeWiderstand())) {
                    MyLog.info("Add setControlModeWiderstand");
                    mListDate.add(setControlModeWiderstand());
                }
                this.caninit = true;
                this.startControl = false;
                break;
            default:
                MyLog.error("Unbekanntes Antwort: " + String.format("%02X ", bArr[1]));
                // Drops every queued frame, including one that is mid-retry, but leaves the send
                // loop and the connection running.
                mListDate.clear();
                MyLog.info("Unbekanntes Antwort - Clear List/Kein Abbruch");
        }
    }

    //Neuer Wert in Byte (Zahl) umrechnen
    private void decodeSportDaten_85(byte[] holdData) {
        //speed
        float speed = (float) (ByteUtiles.byteToint(holdData[4]) * 256 + ByteUtiles.byteToint(holdData[3])) / 10;
        // Speed is little-endian in bytes 3 and 4 and counted in tenths, so 0x7D, 0x00 gives
        // 125/10 = 12.5. Heart rate and watt are the single unsigned bytes 5 and 6.
        int heartFrequenz = ByteUtiles.byteToint(holdData[5]);
        watt = ByteUtiles.byteToint(holdData[6]);

        //Zeit in der Smartphone App gemessen wird
        int sec = 0;
        //Timer
        final long aktuelleTime = System.currentTimeMillis();
        //Zeit seit letzter Message in Sekunden
        float diffTimeStampInSek = this.lastTimeStamp == 0 ? 0 : ((float) (aktuelleTime - this.lastTimeStamp) / 1000);
        //Strecke seit letzter Message in Meter
        float meterProSekunde = 0;

        //Override aus den Einstellungen oder 2000mm
        double realDiameterMM = this.connector_base_helper.isBikeDiameterOverride() ? this.connector_base_helper.getBikeDiameterOverrideInMM() : this.diameterInMM;
        // Circumference in millimetres, with pi taken as 3.14; 2000 mm gives 6280.
        double diameterCorrection = realDiameterMM * 3.14;

        // Speed is treated as km/h. At 12.5 and 1.0 s since the last frame, the distance step is
        // 12.5*1*1000/3600 = 3.47 m, and rpm = 12.5/60*100000/628 = 33. At speed 0 neither is
        // recomputed, so the step stays 0 and rpm keeps its last value.
        if (speed > 0) {
            meterProSekunde = speed * diffTimeStampInSek * 1000 / 3600;
            rpm = (int) ((((double) speed) / 60) * 100000 / (diameterCorrection / 10));
            MyLog.info("Neue Werte: diffTimeStampInSek: " + diffTimeStampInSek + " speed: " + speed + " rpm: " + rpm + " meterProTick: " + meterProSekunde);
        }

        // When paused, the shown time is the running time summed up to the pause, frozen.
        if (playMode == 2) {
            sec = (int) (this.pausendauerInMilliSek / 1000);
        }

        //Start
        if (playMode == 1) {
            // When running, the time is the summed earlier segments plus the current one: 90000 ms
            // before a pause and 30 s since the restart give 120 s, shown as 2:00. Calories add
            // speed*0.38 per minute of frame gap, so 12.5 km/h for 1 s adds about 0.079.
            sec = (int) (this.pausendauerInMilliSek + (System.currentTimeMillis() - this.startTimestamp)) / 1000;
            this.dDistance += meterProSekunde;
            //Eigene Berechnung für Energie
            if (speed > 0) {
                this.dCalories += ((double) speed * 0.38 * (double) diffTimeStampInSek / 60);
            }
            this.calory = (int) this.dCalories;
        }

        // When stopped, the shown counters and the time base are zeroed. dCalories is zeroed only
        // by setResetSport.
        if (this.playMode == 0) {
            this.pausendauerInMilliSek = 0;
            this.startTimestamp = 0;
            this.lastTimeStamp = 0;
            this.dDistance = 0;
            this.calory = 0;
            this.lastDistance = 0;
        }

        this.timeMinute = sec / 60;
        this.timeSecond = sec % 60;

        //Wert speichern
        this.lastTimeStamp = aktuelleTime;

        // Arguments follow the SportData constructor order. Distance here is the speed-based
        // estimate, truncated to whole metres.
        SportData sportData = new SportData(System.currentTimeMillis(),
                timeMinute,
                timeSecond,
                (int) dDistance,
                this.calory,
                this.watt,
                heartFrequenz,
                0,
                speed,
                0,
                level,
                rpm,
                0,
                this.playMode,
                SportDataTyp.Sport,
                0,
                0);

        // Without a listener the frame is still decoded and the counters still advance, but
        // nothing is reported.
        if (this.callback == null)
            return;

        this.callback.onSportData(sportData);
    }

    //Neuer Wert in Byte (Zahl) umrechnen
    private void decodeSportDaten_84(byte[] holdData) {
        //speed
        float speed = (float) (ByteUtiles.byteToint(holdData[4]) * 256 + ByteUtiles.byteToint(holdData[3])) / 10;
        // Uses the same speed and heart-rate layout and the same estimation as
        // decodeSportDaten_85, but the frame has no power byte. The watt field is left unchanged,
        // and 0 is reported in its place.
        int heartFrequenz = ByteUtiles.byteToint(holdData[5]);

        //Zeit in der Smartphone App gemessen wird
        int sec = 0;
        //Timer
        final long aktuelleTime = System.currentTimeMillis();
        //Zeit seit letzter Message in Sekunden
        float diffTimeStampInSek = this.lastTimeStamp == 0 ? 0 : ((float) (aktuelleTime - this.lastTimeStamp) / 1000);
        //Strecke seit letzter Message in Meter
        float meterProSekunde = 0;

        //Override aus den Einstellungen oder 2000mm
        double realDiameterMM = this.connector_base_helper.isBikeDiameterOverride() ? this.connector_base_helper.getBikeDiameterOverrideInMM() : this.diameterInMM;
        double diameterCorrection = realDiameterMM * 3.14;

        if (speed > 0) {
            meterProSekunde = speed * diffTimeStampInSek * 1000 / 3600;
            rpm = (int) ((((double) speed) / 60) * 100000 / (diameterCorrection / 10));
            MyLog.info("Neue Werte: diffTimeStampInSek: " + diffTimeStampInSek + " speed: " + speed + " rpm: " + rpm + " meterProTick: " + meterProSekunde);
        }

        if (playMode == 2) {
            sec = (int) (this.pausendauerInMilliSek / 1000);
        }

        //Start
        if (playMode == 1) {
            sec = (int) (this.pausendauerInMilliSek + (System.currentTimeMillis() - this.startTimestamp)) / 1000;
            this.dDistance += meterProSekunde;
            //Eigene Berechnung für Energie
            if (speed > 0) {
                this.dCalories += ((double) speed * 0.38 * (double) diffTimeStampInSek / 60);
            }
            this.calory = (int) this.dCalories;
        }

        if (this.playMode == 0) {
            this.pausendauerInMilliSek = 0;
            this.startTimestamp = 0;
            this.lastTimeStamp = 0;
            this.dDistance = 0;
            this.calory = 0;
            this.lastDistance = 0;
        }

        this.timeMinute = sec / 60;
        this.timeSecond = sec % 60;

        //Wert speichern
        this.lastTimeStamp = aktuelleTime;

        SportData sportData = new SportData(System.currentTimeMillis(),
                this.timeMinute,
                this.timeSecond,
                (int) this.dDistance,
                this.calory,
                0,
                heartFrequenz,
                0,
                speed,
                0,
                this.level,
                this.rpm,
                0,
                this.playMode,
                SportDataTyp.Sport,
                0,
                0);

        if (this.callback == null)
            return;

        this.callback.onSportData(sportData);
    }

    //Neuer Wert in Byte (Zahl) umrechnen
    private void decodeSportDaten_83(byte[] holdData) {
        //speed
        float speed = (float) (ByteUtiles.byteToint(holdData[4]) * 256 + ByteUtiles.byteToint(holdData[3])) / 10;
        //rpm
        rpm = ByteUtiles.byteToint(holdData[5]);
        //distanz
        int newDistance = (ByteUtiles.byteToint(holdData[8])) * 256 + ByteUtiles.byteToint(holdData[7]);
        //heartFrequenz
        int heartFrequenz = ByteUtiles.byteToint(holdData[10]);

        //Zeit in der Smartphone App gemessen wird
        int sec = 0;
        //Timer
        final long aktuelleTime = System.currentTimeMillis();
        //Zeit seit letzter Message in Sekunden
        float diffTimeStampInSek = this.lastTimeStamp == 0 ? 0 : ((float) (aktuelleTime - this.lastTimeStamp) / 1000);

        // Unlike 0x84 and 0x85, an 0x83 frame carries rpm in byte 5, a little-endian device
        // distance counter in bytes 7 and 8, and heart rate in byte 10. Distance is summed from
        // counter deltas instead of being estimated from speed.
        if (playMode == 2) {
            sec = (int) (this.pausendauerInMilliSek / 1000);
        }

        //Start
        if (playMode == 1) {
            sec = (int) (this.pausendauerInMilliSek + (System.currentTimeMillis() - this.startTimestamp)) / 1000;
            // A lastDistance of -1 from setResetSport skips the delta for the first frame.
            // Counters of 120 and then 135 add 15. A counter smaller than the previous one makes
            // the delta negative.
            if (this.lastDistance >= 0) {
                this.distance += (newDistance - this.lastDistance);
            }

            //Eigene Berechnung für Energie
            if (speed > 0) {
                this.dCalories += ((double) speed * 0.38 * (double) diffTimeStampInSek / 60);
            }

            this.calory = (int) this.dCalories;
        }

        // The stopped branch does not clear distance; only setResetSport does.
        if (this.playMode == 0) {
            this.pausendauerInMilliSek = 0;
            this.startTimestamp = 0;
            this.lastTimeStamp = 0;
            this.lastDistance = 0;
        }

        this.timeMinute = sec / 60;
        this.timeSecond = sec % 60;

        this.lastTimeStamp = aktuelleTime;
        // Saved after the mode branches, so in every mode the next frame's delta starts from this
        // counter.
        this.lastDistance = newDistance;

        SportData sportData = new SportData(System.currentTimeMillis(),
                this.timeMinute,
                this.timeSecond,
                this.distance,
                this.calory,
                this.watt,
                heartFrequenz,
                0,
                speed,
                0,
                this.level,
                this.rpm,
                0,
                this.playMode,
                SportDataTyp.Sport,
                0,
                0);

        if (this.callback == null)
            return;

        this.callback.onSportData(sportData);
    }

    //Daten an das Gerät senden
    private boolean send_command(byte[] data) {
        // Returns true only when writeCharacteristic accepted the frame. Each failed check before
        // the write also reports an error. Apart from the permission case, that error goes through
        // callback_onError, which disconnects and stops the send loop.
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

        // Looked up through the UUIDs chosen at service discovery.
        BluetoothGattService txService = mBluetoothGatt.getService(SERIAL_PORT);
        if (txService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic txCharacteristic = txService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (txCharacteristic == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        MyLog.info("Send to " + txCharacteristic.getUuid().toString() + ":" + ByteUtiles.byteArraytoHexString(data));

        txCharacteristic.setValue(data);

        // A false result reports no error here; UpdateSportInfo retries the frame and counts the
        // attempts instead.
        boolean tReturn = mBluetoothGatt.writeCharacteristic(txCharacteristic);
        if (!tReturn) {
            MyLog.debug("Tx charateristic write TXchar error");
        }
        return tReturn;
    }

    //setCharacteristicNotification
    private boolean setCharacteristicNotification() {
        // Enables notifications on the read characteristic locally, then writes the client
        // configuration descriptor. Notified frames then reach
        // btGattCallback_onCharacteristicChanged, and the descriptor write's outcome arrives in
        // btGattCallback_onDescriptorWrite, which starts the init. Once the characteristic is
        // found, it returns true whatever the two calls return.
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

        BluetoothGattService rxService = mBluetoothGatt.getService(SERIAL_PORT);
        if (rxService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return false;
        }

        BluetoothGattCharacteristic rxCharacteristic = rxService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (rxCharacteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }

        //setCharacteristicNotification
        boolean serviceOK = mBluetoothGatt.setCharacteristicNotification(rxCharacteristic, true);
        MyLog.info("setCharacteristicNotification=" + serviceOK);

        BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        serviceOK = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor=" + serviceOK);
        return true;
    }

    /**
     * Compares frames by byte content, not identity, across the whole queue, including a head that
     * was already written but not yet removed. Calling setLevel with an unchanged level while its
     * frame is still queued therefore adds nothing.
     */
    private boolean contains(final List<BluetoothDataModel> listDate, final BluetoothDataModel input) {
        if (listDate == null || listDate.size() == 0)
            return false;

        for (int i = 0; i < listDate.size(); i++) {
            if (Arrays.equals(listDate.get(i).getData(), input.getData())) {
                return true;
            }
        }

        return false;
    }

    //Wenn ein GATT Client ein RSSI (Receive Signal Strength Indicator)-Read abgeschlossen hat
    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Only successful reads are forwarded.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    //Wenn sich der Wert einer mit GATT-Server charakteristik geändert hat
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications and reads on the read characteristic both feed command_BT_ReadURAT. Frames
        // on other characteristics are only logged.
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));

        //Fall: Das Gerät schickt Daten
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
            command_BT_ReadURAT(characteristic.getValue());
        }
    }

    //Wenn ein GATT-Client den Wert einer Charakteristik geschrieben hat
    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
    }

    //Wenn ein GATT-Client einen Wert gelesen hat
    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));

        //Fall: Das Gerät antwortet, z.B. Speed
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
                command_BT_ReadURAT(characteristic.getValue());
            }
        }
    }

    //Wenn ein GATT-Client den Wert eines Descriptos gelesen hat
    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    //Wenn ein GATT-Client einen Descriptor geschrieben hat
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));

        // A successful write of the notification descriptor is where the protocol init begins. A
        // failure is reported as BluetoothConnection_Failed, which callback_onError turns into a
        // disconnect.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            //Init
            command_BT_Connected();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    //Wenn sich der Connectionstate zwischen Server und Client ändert
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        // Without permission the state change is not handled and no discovery or disconnect runs.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // The timeout is armed before service discovery starts.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            // Attempts to discover services after successful connection.
            startTimeOut();
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect with status 133 while internScanAktiv is false starts a new scan
            // through command_SearchDevice. Any other disconnect during a workout is reported as
            // BluetoothConnection_Lost, which callback_onError also turns into
            // command_BT_Disconnected. Outside a workout the disconnect runs directly.
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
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

    //Wenn ein Remote Gerät ein GATT server ist, ist dies die Callback auf das GATT für Start->discoverServices()
    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Only a found V1 read characteristic sets the UUID fields. Notification setup runs in
        // either case and reports its own errors.
        if (status == BluetoothGatt.GATT_SUCCESS) {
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
     * Returns true if any service holds a characteristic whose UUID matches the V1 read UUID,
     * ignoring case. The break leaves only the inner loop, so later services are still scanned and
     * logged.
     */
    private boolean findService_V1(List<BluetoothGattService> gattServices) {
        boolean returnValue = false;
        if (gattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
            for (BluetoothGattService gattService : gattServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    MyLog.info(gattCharacteristic.getUuid().toString());
                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V1.toString())) {
                        returnValue = true;
                        MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
                        break;
                    }
                }
            }
        }
        return returnValue;
    }

    //Aufgerufen wenn Initialisierung fertig
    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        // CONNECTED is reported before onConnected, so listeners see the new state first.
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (callback == null)
            return;
        callback.onConnected(deviceSettings);
    }

    //Aufgerufen wenn Verbindung getrennt ist
    @Override
    protected void callback_onDisconnected() {
        if (callback == null)
            return;
        callback.onDisconnected();
    }

    //Aufgerufen wenn Verbindung geschlossen ist
    @Override
    protected void callback_onClose() {
        if (callback == null)
            return;
        callback.onClosed();
    }

    //Wenn Fehler aufgetreten sind
    @Override
    protected void callback_onError(Connector_Error ConnectorError) {
        // Every error except Bluetooth_No_Permission closes the connection before it is forwarded.
        // The exception matters because command_BT_Close raises that error itself, and
        // disconnecting again from here would recurse.
        MyLog.info("" + ConnectorError.toString());
        if (ConnectorError != Connector_Error.Bluetooth_No_Permission)
            command_BT_Disconnected();
        if (callback == null)
            return;
        callback.onError(ConnectorError);
    }

    //Wenn Infoset
    @Override
    protected void callback_onMessage(String message) {
        if (callback == null)
            return;
        callback.onMessage(message);
    }

    //Wenn Verbindungsstatus
    @Override
    protected void callback_onConnectionStateChange(StateDevice stateDevice) {
        if (callback == null)
            return;
        callback.onConnectionStateChange(stateDevice);
    }

    //Wenn Connections-Einstellungen geschickt wird
    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;
    }

    //RSSI von Signal Signalstärke
    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null)
            return;
        callback.onRSSI(rssi);
    }

    //Sportaktivität wurde gestartet
    @Override
    public void setStartSport() {
        MyLog.info("");
        // Also used to resume after a pause. Only the segment start moves, and the summed time in
        // pausendauerInMilliSek is kept.
        this.startTimestamp = System.currentTimeMillis();
        this.playMode = 1;
    }

    //Sportaktivität wurde pausiert
    @Override
    public void setPauseSport() {
        MyLog.info("");
        // Adds the finished running segment: started at 0 and paused at 90 s adds 90000 ms.
        this.pausendauerInMilliSek += (System.currentTimeMillis() - this.startTimestamp);
        this.playMode = 2;
    }

    //Sportaktivität wurde zurückgesetzt
    @Override
    public void setResetSport() {
        MyLog.info("");
        // distance, dDistance and lastDistance are reset here, so a start before the next frame
        // begins from zero.
        this.playMode = 0;
        this.pausendauerInMilliSek = 0;
        this.startTimestamp = 0;
        this.lastTimeStamp = 0;
        this.dCalories = 0;
        this.calory = 0;
        this.dDistance = 0;
        this.distance = 0;
        // -1 marks the device counter as not yet known, so the next 0x83 frame only records it.
        this.lastDistance = -1;
    }

    //Zeitintervall
    @Override
    public void setWeiterStartSport(int counter) {
        //Nicht verwendet
    }

    @Override
    public void setUseWatt(boolean useWatt) {
        //Nicht verwendet
        MyLog.info("");
    }

    @Override
    public void setWatt(float watt) {
        //Nicht verwendet
        MyLog.info("");
    }

    @Override
    public void setLevel(float level) {
        MyLog.info("level: " + level);
        // The float is truncated, so 3.7 becomes level 3. The frame goes out through the send
        // loop, and a frame for the same level that is still queued is not queued twice.
        this.level = (int) level;
        if (!contains(mListDate, sendeLevel(this.level))) {
            MyLog.info("Add sendeLevel: " + level);
            mListDate.add(sendeLevel(this.level));
        }
    }

    @Override
    public void setIncline(float incline) {
        //Nicht verwendet
        MyLog.info("");
    }

    @Override
    public void setLevelIncline(float level, float incline) {
        //Steigung nicht verwendet
        MyLog.info("");
        // Incline is dropped; only the level reaches the device.
        setLevel(level);
    }

    @Override
    public void destroy() {
        MyLog.info("");
        // Closes first, so the send loop is stopped and the GATT object released before the base
        // class cleans up.
        this.command_BT_Close();
        super.onDestroy();
    }

    //Init1 - Notwendig für Schnittstelle Widerstand
    private BluetoothDataModel setControlMode() {
        MyLog.info("");
        // Every outgoing frame uses the same six-byte layout: 0x5b, a command byte, 6, a
        // parameter, the checksum, then 0x5d. For this frame the checksum is 130+6+49 = 185, which
        // is 0xB9.
        byte[] data = new byte[6];

        data[0] = 0x5b;
        data[1] = (byte) 0x82;
        data[2] = 6;
        data[3] = 49;
        data[4] = byteChecksum(data);
        data[5] = 0x5d;
        return new BluetoothDataModel(data);
    }

    //Init2 - Widerstand Schnittstelle
    private BluetoothDataModel setControlModeWiderstand() {
        MyLog.info("");
        byte[] data = new byte[6];

        data[0] = 0x5b;
        data[1] = (byte) 0x83;
        data[2] = 6;
        data[3] = 48;
        data[4] = byteChecksum(data);
        data[5] = 0x5d;

        return new BluetoothDataModel(data);
    }

    //Init3 - Kommando 0xC1
    private BluetoothDataModel sendeC1() {
        MyLog.info("");
        byte[] data = new byte[6];

        data[0] = 0x5b;
        data[1] = (byte) 0xc1;
        data[2] = 6;
        data[3] = 49;
        data[4] = byteChecksum(data);
        data[5] = 0x5d;

        return new BluetoothDataModel(data);
    }

    //Widerstand auf Schnittstelle setzen
    private BluetoothDataModel sendeLevel(int value) {
        MyLog.info("level: " + value);
        byte[] data = new byte[6];
        data[0] = 0x5b;
        data[1] = (byte) 0xc5;
        data[2] = 6;
        // The level is sent as the single parameter byte. Level 5 gives the checksum 197+6+5 =
        // 208, which is 0xD0.
        data[3] = ByteUtiles.intToByte(value);
        data[4] = byteChecksum(data);
        data[5] = 0x5d;

        return new BluetoothDataModel(data);
    }

    //Checksum für Daten an das Gerät
    private byte byteChecksum(byte[] data) {
        // Sums bytes 1 through length-3, which for six-byte frames are the command, length and
        // parameter bytes. The start byte, the checksum slot and the end byte are left out. The
        // bytes are signed, but & 0xFF keeps only the low byte, which equals the unsigned sum mod
        // 256: -126+6+49 = -71 gives 185.
        int holdChecksum = 0;
        //Start bei 1, 0x5b wird übersprungen
        for (int i = 1; i <= (data.length - 3); i++) {
            holdChecksum = holdChecksum + data[i];
        }
        return (byte) ((holdChecksum & 0xFF));
    }

    //Timer zum Starten
    private void startSportDataRefresh() {
        // The flag is cleared before posting; if it stayed set, the first run would end the loop
        // at once.
        this.removeUpdateSportInfo_Handler = false;
        mUpdateSportInfo_Handler.post(mUpdateSportInfo_Runnable);
    }

    private void clearConnectCallbacks() {
        MyLog.info("");
        // removeCallbacks drops pending ticks, and the flag makes any later tick end the loop
        // without reposting.
        this.removeUpdateSportInfo_Handler = true;
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
    }
}
