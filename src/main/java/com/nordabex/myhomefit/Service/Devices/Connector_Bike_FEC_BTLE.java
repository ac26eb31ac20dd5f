/*
 * Runs a fitness machine over Bluetooth LE by exchanging FE-C data pages through one write and one
 * notify characteristic, and also reads the standard heart-rate and battery characteristics. After
 * service discovery, findService sorts characteristics into notify, read and descriptor queues.
 * processNotify, processRead and processReadDescriptor drain those queues one GATT operation at a
 * time, and each step resumes from the matching GATT callback. When the queues are empty, the
 * connector requests pages 0x36 and 0x37, and a page 0x36 reply runs finishSetup, which builds the
 * DeviceSettings, starts the 400 ms sport-data tick and reports the connection. Outgoing commands
 * go into requestList, which a 100 ms task writes one head entry at a time with retry limits,
 * while decoded notifications update fields that updateData turns into SportData according to
 * playMode.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.BluetoothDataModel;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Devices.FEC.FEState;
import com.nordabex.myhomefit.Service.Devices.FEC.TargetPowerLimits;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Service.Helper.FECUtil;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * GATT callbacks arrive through the btGattCallback_ overrides, while the two scheduled executors
 * run on their own threads. Fields such as requestList, hrc, rpm and level are therefore read and
 * written from more than one thread.
 */
public class Connector_Bike_FEC_BTLE extends Connector_Base {

    /**
     * Period of the sport-data tick in milliseconds. At 400 ms, updateData delivers about 2.5
     * SportData objects per second.
     */
    private static final int updateDataTime = 400;
    /**
     * Period of the request-list task. A write entry is counted once per tick, so the limit of 20
     * attempts is reached after roughly 2 s.
     */
    private static final int updateRequestListTime = 100; // in Millisekunden

    // Generic
    private static final UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    /**
     * processNotify writes the enable value for notify or indicate into this descriptor.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_PRESENTATION_FORMAT_UUID = UUID.fromString("00002904-0000-1000-8000-00805f9b34fb");
    /**
     * In findService, only descriptors with this UUID that belong to characteristics of the FE-C
     * service are queued for reading.
     */
    private static final UUID CHARACTERISTIC_VALID_RANGE_UUID = UUID.fromString("00002906-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_EXTENDED_PROPERTIES_UUID = UUID.fromString("00002900-0000-1000-8000-00805f9b34fb");

    // Device Information
    private static final UUID DEVICE_INFORMATION_SERVICE = uuid(0x180A);

    private static final UUID MANUFACTURER_NAME_UUID = uuid(0x2A29);
    private static final UUID MODEL_NUMBER_UUID = uuid(0x2A24);
    private static final UUID FIRMWARE_REVISION_UUID = uuid(0x2A26);
    private static final UUID SOFTWARE_REVISION_UUID = uuid(0x2A28);
    private static final UUID HARDWARE_REVISION_UUID = uuid(0x2A27);

    // HRC
    private static final UUID HEART_RATE_SERVICE_UUID = uuid(0x180D);
    /**
     * Notifications from this characteristic go to decodeHeartrateMeasurement. Finding it in the
     * heart-rate service sets hrcSupported.
     */
    private static final UUID HEART_RATE_MEASUREMENT_UUID = uuid(0x2A37);
    private static final UUID HEART_RATE_BODY_SENSOR_LOCATION_UUID = uuid(0x2A38);

    //Cycling Speed and Cadence (CSC)
    public static final UUID CSC_SERVICE = uuid(0x1816);
    public static final UUID CSC_MEASUREMENT = uuid(0x2A5B);
    public static final UUID CSC_FEATURE = uuid(0x2A5C);
    public static final UUID CSC_SENSOR_LOCATION = uuid(0x2A5D);
    public static final UUID CSC_CONTROL_POINT_UUID = uuid(0x2A55);
    // Cycling POWER
    public static final UUID CPS_SERVICE = uuid(0x1818);
    public static final UUID CPS_MEASUREMENT = uuid(0x2A63);
    public static final UUID CPS_VECTOR = uuid(0x2A64);
    public static final UUID CPS_FEATURE = uuid(0x2A65);
    public static final UUID CPS_SENSOR_LOCATION = uuid(0x2A5D);
    public static final UUID CPS_CONTROL_POINT_UUID = uuid(0x2A55);

    // Battery Service
    private static final UUID BATTERY_SERVICE_UUID = uuid(0x180F);
    /**
     * Values from this characteristic, whether notified or read, are passed to decodeBatteryLevel.
     */
    private static final UUID BATTERY_LEVEL_UUID = uuid(0x2A19);

    public static final UUID BUSHIDO_BRAKE_SERVICE = UUID
            .fromString("669aa405-0c08-969e-e211-86ad5062675f");
    public static final UUID ANT_CHANNEL0_INPUT = UUID
            .fromString("669aab01-0c08-969e-e211-86ad5062675f");
    public static final UUID ANT_CHANNEL0_OUTPUT = UUID
            .fromString("669aab02-0c08-969e-e211-86ad5062675f");
    public static final UUID ANT_C0_BURST_INPUT = UUID
            .fromString("669aab21-0c08-969e-e211-86ad5062675f");
    public static final UUID Unbekannt_CHARACTERISTIC_ab22 = UUID
            .fromString("669aab22-0c08-969e-e211-86ad5062675f");

    // Boot Service
    public static final UUID BOOT_SERVICE = UUID
            .fromString("669aa501-0c08-969e-e211-86ad5062675f");
    public static final UUID BOOT_CHARACTERISTIC = UUID
            .fromString("669aac01-0c08-969e-e211-86ad5062675f");

    /**
     * Service that carries FE-C traffic. Each of its characteristics that can notify, indicate or
     * be read is queued in findService.
     */
    public static final UUID FEc_SERVICE = UUID
            .fromString("6e40fec1-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Outgoing FE-C pages are written to this characteristic. findService stores the match in
     * writeFEcCharacteristic.
     */
    public static final UUID FEc_CHARACTERISTIC_WRITE = UUID
            .fromString("6e40fec3-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Each notification from this characteristic is one FE-C message, which is passed to
     * decodeFEc.
     */
    public static final UUID FEc_CHARACTERISTIC_NOTIFY = UUID
            .fromString("6e40fec2-b5a3-f393-e0a9-e50e24dcca9e");


    /**
     * Built once and reused each time startDataRefresh creates a new executor. It only calls
     * updateData unless the stop flag below is set.
     */
    private final Runnable mUpdateData_Runnable = new UpdateData(this);
    /**
     * Set by clearConnectCallbacks and cleared by startDataRefresh. A tick that starts while it is
     * true returns without reporting data.
     */
    private boolean removeUpdateDataExecutor = false;

    /**
     * Runs every 100 ms. Each run first drops a finished or exhausted head entry, then starts or
     * counts the new head. At most one write or read therefore begins per tick, and entries leave
     * strictly in queue order.
     */
    private class UpdateRequestList implements Runnable {

        final Connector_Bike_FEC_BTLE outerClass;

        UpdateRequestList(Connector_Bike_FEC_BTLE outerClass) {
            this.outerClass = outerClass;
        }

        public void run() {
            try {
                // Catches runs that begin after clearConnectCallbacks has set the flag but before
                // the executor has stopped.
                if (removeUpdateRequestListExecutor) {
                    MyLog.warn("Wird aber nicht mehr ausgeführt");
                    return;
                }

                //Anfragen beendet
                if (requestList.size() > 0) {
                    MyLog.info("requestList SendCh=" + requestList.get(0).isSendCharacteristic() + " ReadCh=" + requestList.get(0).isReadCharacteristic() + " Awnsered=" + requestList.get(0).isAwnsered() + " Data: " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                    // A read entry is removed only when its read was started and an answer has
                    // also been marked for it.
                    if (requestList.get(0).isReaded() && requestList.get(0).isAwnsered()) {
                        try {
                            MyLog.info("Awnserd Read request remove(0)");

                            // Uuids
                            Uuids.GATTCharacteristic uuid = Uuids.GATTCharacteristic.getCharacteristicForUUID(requestList.get(0).getReadCharacteristic().getUuid());
                            String characteristic_name = "Unbekannt";
                            if (uuid != null) {
                                characteristic_name = uuid.getName();
                            }
                            MyLog.info("Lese von " + characteristic_name + "(0x" + requestList.get(0).getReadCharacteristic().getUuid().toString().substring(4, 8) + ") Data: " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));

                            requestList.remove(0);
                        } catch (Exception e) {
                            MyLog.warn(e.getMessage());
                        }
                    } else
                        //Wenn gesendet und beantwortet wurde oder keine Antwort erwartet wird, dann löschen
                        if (requestList.get(0).isSended() && (requestList.get(0).isAwnsered() || requestList.get(0).isNoAwnser())) {
                            try {
                                MyLog.info("Send request remove(0)"+ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                                requestList.remove(0);
                            } catch (Exception e) {
                                MyLog.warn(e.getMessage());
                            }
                        }
                    //Nach zu vielen Versuchen löschen
                    if (requestList.size() > 0) {
                        if (requestList.get(0).getSendCharacteristic() != null) {
                            if (requestList.get(0).getSendCount() >= 20) {
                                MyLog.error("SendCharacteristic SendCount >= 20 requestList.remove(0) "+ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                                try {
                                    requestList.remove(0);
                                } catch (Exception e) {
                                    MyLog.warn(e.getMessage());
                                }
                            }
                        } else {
                            if (requestList.get(0).getSendCount() >= 5) {
                                MyLog.error("ReadCharacteristic SendCount >= 5 requestList.remove(0) "+ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
                                try {
                                    requestList.remove(0);
                                } catch (Exception e) {
                                    MyLog.warn(e.getMessage());
                                }
                            }
                        }
                    }
                }

                //Sende Anfragen erneut falls Versandfehler
                requestList.isEmpty();
                if (requestList.size() > 0) {
                    MyLog.info("requestList " + requestList.get(0).getSendCount() + " (" + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()) + ")");
                    // Write path. The attempt is counted before the write, and a false result
                    // leaves isSended false, so the next tick tries again.
                    if (requestList.get(0).getSendCharacteristic() != null) {
                        if (!requestList.get(0).isSended()) {
                            MyLog.info("Write To BT: " + requestList.get(0).getComment());
                            try {
                                requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                                boolean send = command_send_to_BT_Device(requestList.get(0).getSendCharacteristic(), requestList.get(0).getData());
                                if (!send) {
                                    MyLog.error("Not Send");
                                }
                                requestList.get(0).setSended(send);
                            } catch (Exception e) {
                                MyLog.warn(e.getMessage());
                            }
                        } else {
                            requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                            MyLog.warn("Erhoehe Sendecount=" + requestList.get(0).getSendCount());
                        }
                    } else {
                        // Read path, taken only for entries without a write characteristic.
                        if (requestList.get(0).getReadCharacteristic() != null) {
                            if (!requestList.get(0).isReaded()) {

                                // Uuids
                                Uuids.GATTCharacteristic uuid = Uuids.GATTCharacteristic.getCharacteristicForUUID(requestList.get(0).getReadCharacteristic().getUuid());
                                String characteristic_name = "Unbekannt";
                                if (uuid != null) {
                                    characteristic_name = uuid.getName();
                                }
                                MyLog.info("Read from BT: " + characteristic_name + "(0x" + requestList.get(0).getReadCharacteristic().getUuid().toString().substring(4, 8) + ")");

                                try {
                                    requestList.get(0).setSendCount(requestList.get(0).getReadCount() + 1);
                                    boolean read = command_read_to_BT_Device(requestList.get(0).getReadCharacteristic());
                                    requestList.get(0).setReaded(read);
                                    if (!read) {
                                        requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                                        MyLog.warn("Erhoehe Sendecount=" + requestList.get(0).getSendCount());

                                        // A failed read can reach the limit here in the same tick,
                                        // before the size check at the top of the next run.
                                        if (requestList.get(0).getSendCount() >= 5) {
                                            MyLog.warn("ReadCharacteristic Not SendCout >= 5 -> remove(0)");
                                            try {
                                                requestList.remove(0);
                                            } catch (Exception e) {
                                                MyLog.warn(e.getMessage());
                                            }
                                        }
                                    } else {
                                        // A read that started resets its counter to zero. After
                                        // that, each tick without an answer adds one until the
                                        // limit of 5.
                                        requestList.get(0).setSendCount(0);
                                    }
                                } catch (Exception e) {
                                    MyLog.warn(e.getMessage());
                                }
                            } else {
                                requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
                                MyLog.warn("Erhoehe Sendecount=" + requestList.get(0).getSendCount());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
    }


    private final Runnable mUpdateRequestList_Runnable = new UpdateRequestList(this);
    private boolean removeUpdateRequestListExecutor = false;

    /**
     * Shared by the callers of setWatt and setLevel, the GATT callback thread through
     * setHeadAwnsered, and the request-list executor. Code that iterates or checks the list and
     * then reads it holds its lock, because a synchronized list only locks single calls.
     */
    private final List<BluetoothDataModel> requestList = Collections.synchronizedList(new ArrayList<>());

    private DeviceSettings deviceSettings = null;

    // Update Daten
    private long startTimestamp = 0;    // Zeitstamp beim Start
    /**
     * Active time accumulated before the current stretch. setPauseSport adds to it, and updateData
     * adds the running stretch on top.
     */
    private long pausendauerInMilliSek = 0;
    /**
     * Time of the previous updateData tick. A value of 0 means there was no earlier tick, so that
     * tick adds no calories or roll-out distance.
     */
    private long lastTimeStamp = 0;
    /**
     * Set from the state bits of pages 16 and 25.
     */
    private FEState feState;
    /**
     * Written both by FE-C page 16 and by the heart-rate characteristic. Whichever value arrived
     * last is the one reported.
     */
    private int hrc;
    private int rpm;
    /**
     * Instantaneous power from page 25, or 0 when the device marks it invalid.
     */
    private int watt;
    /**
     * Power target sent by setStartSport in watt mode. finishSetup and setStartSport restore it
     * from saveWatt.
     */
    private int wattTarget;

    /**
     * Raw speed from page 16. updateData converts it to km/h.
     */
    private int speedInMproS;
    private float speed;
    private int calorie;
    private int distance;
    /**
     * Current resistance in percent. levelWorkout sets it when a command is built, and
     * decodeDataPage48 sets it when the device reports it.
     */
    private float level = 1.0f;

    /**
     * Roll-out distance in kilometres and calories, both summed over active ticks in updateData.
     * Both are cleared on stop, reset and restart.
     */
    private double dDistance;
    private double dCalories;
    /**
     * From bit 2 of page 16's flag byte. When false, updateData takes distance from dDistance
     * instead of the device counter, and a diameter override forces it false on every active tick.
     */
    private boolean distanceTreveledEnabled;
    /**
     * Running total of page 16's one-byte distance counter, unwrapped across rollovers.
     */
    int accumulatedValueDistanceTraveled;
    int receivedValueDistanceTraveled;
    int previousReceivedValueDistanceTraveled;
    int previousAccumulatedValueDistanceTraveled;
    /**
     * Increase since the previous page 16, waiting to be added to distance by updateData.
     */
    int currentDistanceTraveled;

    /* Weiterstart */
    private final long timeOutRestart = 1000 * 5;
    /**
     * Takes the value of weiterStartCounterNeu when the restart timer fires.
     */
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;
    /**
     * Saved by setWeiterStartSport. A value of 0 means nothing was saved, so finishSetup falls
     * back to minLevel or minWatt.
     */
    private float saveLevel;
    private int saveWatt;
    /**
     * Daemon timer used for the restart delay. It is cancelled by resetTimeOutRestart and on
     * close.
     */
    private Timer mTimeoutRestart;

    // Trainingszustand
    private int playMode = 0; // 0 = stop, 1 = aktiv, 2 = pause

    /**
     * Captured in findService and stored in every request model. It stays null until services are
     * discovered, and command_send_to_BT_Device answers a null characteristic with an error.
     */
    private BluetoothGattCharacteristic writeFEcCharacteristic;

    /**
     * Work queues filled by findService and drained head first. The matching GATT callback removes
     * the head before the next step is issued.
     */
    ArrayList<NotifyIndicateCharacteristic> notify_gattCharacteristics = new ArrayList<>();
    ArrayList<ReadCharacteristic> read_gattCharacteristics = new ArrayList<>();
    ArrayList<ReadDescriptor> read_gattDescriptor = new ArrayList<>();

    /**
     * Simulation values decoded from pages 49, 50 and 51 as the device reports them.
     */
    private float fGrade;
    private float coefRollRes;
    private float windResCoeff;
    private int windSpeed;
    private float draftFact;
    private int targetPower;

    /**
     * Becomes true when the heart-rate measurement characteristic is found. It is passed to
     * DeviceSettings as 1 or 0.
     */
    private boolean hrcSupported = false;

    /**
     * Capability flags from bits 0 to 2 of page 54's byte 7.
     */
    private boolean supportTargetResistance = true;

    /**
     * Limits passed to DeviceSettings. Page 54 sets maxLevel to 0 or 100 and sets stepLevel.
     */
    private float minSpeed = 0.00f; // Werte für Laufbänder
    private float maxSpeed = 0.00f;
    private float minLevel = 0.00f;
    private float maxLevel = 100.00f;
    private float stepLevel = 0.5f;
    private int incline = 0;
    /**
     * Used as the roll-out base in updateData. It stays 2000 until page 55 provides a value.
     */
    private int diameterInMM = 2000;

    /**
     * Both stay 0 unless page 54 reports target-power support, in which case finishSetup sets the
     * range to 0 to 4000.
     */
    private int minWatt = 0;
    private int maxWatt = 0;

    /**
     * Each executor is replaced on every start and shut down by clearConnectCallbacks.
     */
    private ScheduledExecutorService updateDataExecutor;
    private ScheduledExecutorService updateRequestListExecutor;

    private boolean supportTargetPower;
    private boolean supportTargetSimulation;

    /**
     * Set true by finishSetup and false again when command_BT_Connected reinitialises the link.
     */
    private boolean finish;
    /**
     * When true, the next page 16 rebases the distance counter. It is set at construction and on
     * each new connection.
     */
    boolean initDistanceTraveled;

    public Connector_Bike_FEC_BTLE(Context context, Connector_Base_Helper helper, Connector_Interface callback) {
        super(context, helper, callback);

        initDistanceTraveled = true;

    }

    /**
     * Places a 16-bit assigned number into the Bluetooth base UUID. For example, 0x180D gives
     * 0000180D-0000-1000-8000-00805f9b34fb.
     */
    public static UUID uuid(int identifier) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", identifier));
    }

    /**
     * Last step of the connect chain, reached when processReadDescriptor has no descriptors left.
     * It queues requests for pages 0x36 and 0x37 and starts the request-list task; the device's
     * page 0x36 reply then runs finishSetup.
     */
    private void command_BT_Connected() {
        MyLog.info("");

        callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        resetTimeOut();

        MyLog.info("Init Kommunikation");
        finish = false;
        // Rebases the distance counter so the first page 16 of this connection counts as zero
        // distance.
        initDistanceTraveled = true;
        // Queue order decides send order: the 0x36 request is written first, and its reply
        // completes setup.
        requestList.add(requestPage(0x36));
        requestList.add(requestPage(0x37));
        startUpdateRequestList();
    }

    /**
     * Builds DeviceSettings from the decoded page 54/55 values and stored trainer settings. It
     * then restores saved targets, starts the sport-data tick and reports the connection.
     */
    private void finishSetup() {

        finish = true;

        MyLog.info("");

        // Bike Data
        if (maxLevel == 0.00f) {
            MyLog.info("maxLevel == 0");
            callback_onError(Connector_Error.BluetoothGatt_No_Connection_Etablistate);
            return;
        }

        // Bike Data
        boolean supportWattTarget = supportTargetPower;
        float stepWatt = 1;
        // A device reporting target-power support gets a fixed range of 0 to 4000 W. Stored
        // trainer settings below can still override the step and the support flag.
        if (supportTargetPower) {
            minWatt = 0;
            maxWatt = 4000;
        }
        if (connector_base_helper != null && connector_base_helper.getHometrainer() != null) {
            MyLog.info("" + "read from Database");

            stepWatt = connector_base_helper.getHometrainer().getStepWatt();
            supportWattTarget = connector_base_helper.getHometrainer().isSupportWattTarget();

        }
        // A stored step of 0 is replaced by the default of 1.
        if (stepWatt == 0) {
            stepWatt = 1;
        }

        MyLog.info("minLevel: " + minLevel);
        MyLog.info("maxLevel: " + maxLevel);
        MyLog.info("stepLevel: " + stepLevel);
        MyLog.info("minPower: " + minWatt);
        MyLog.info("maxPower: " + maxWatt);
        MyLog.info("stepWatt: " + stepWatt);
        MyLog.info("supportWattTarget: " + supportWattTarget);
        MyLog.info("minSpeed: " + minSpeed);
        MyLog.info("maxSpeed: " + maxSpeed);
        MyLog.info("diameterInMM: " + diameterInMM);
        MyLog.info("hrcSupported: " + hrcSupported);

        deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
                minLevel, maxLevel, minSpeed, maxSpeed, minWatt, maxWatt, stepWatt, supportWattTarget, diameterInMM, hrcSupported?(byte)1:(byte)0, (byte)1, (byte)1);
        deviceSettings.setStepLevel(stepLevel);

        // Pause time and the tick timestamp restart with each setup, so the first tick after
        // connecting adds nothing.
        pausendauerInMilliSek = 0;
        lastTimeStamp = 0;

        // Bike Data
        if (saveLevel == 0) {
            level = minLevel;
        } else {
            level = saveLevel;
        }
        if (saveWatt == 0) {
            wattTarget = minWatt;
        } else {
            wattTarget = saveWatt;
        }


        // Sport data is only reported after the limits are known, which makes this tick start on
        // the page 0x36 reply.
        startDataRefresh();

        startTimeOut();

        MyLog.info("DeviceSettings: " + deviceSettings.toString());
        callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
        // The override below reports the CONNECTED state first and then hands over the settings.
        callback_onConnected(deviceSettings);


    }

    /**
     * Reports RSSI 0 and disconnection, then closes. callback_onError also runs this for every
     * error except a missing permission.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");
        resetTimeOut();

        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    /**
     * Stops both periodic tasks and the restart timer before the permission check, so they stop
     * even when closing the GATT client is refused.
     */
    private void command_BT_Close() {
        MyLog.info("");
        clearConnectCallbacks();
        resetTimeOutRestart();

        // A true result means the permission is missing. The error raised here is the one kind
        // that callback_onError does not turn into another disconnect, so this path cannot loop
        // back into command_BT_Close.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (mBluetoothGatt != null) {
            MyLog.warn("mBluetoothGatt closed");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // Clears the connection identity and settings; the next finishSetup builds new
        // DeviceSettings.
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;

        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }

    /**
     * Routes a notified value by characteristic UUID. Every notification calls startTimeOut first,
     * whatever its source.
     */
    private void decodeDataChange(BluetoothGattCharacteristic characteristic) {
        startTimeOut();
        if (characteristic.getUuid().equals(FEc_CHARACTERISTIC_NOTIFY)) {
            byte[] bytes = characteristic.getValue();
            decodeFEc(bytes);
        }
        if (characteristic.getUuid().equals(HEART_RATE_MEASUREMENT_UUID)) {
            byte[] bytes = characteristic.getValue();
            decodeHeartrateMeasurement(bytes);
        }
        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            byte[] bytes = characteristic.getValue();
            decodeBatteryLevel(bytes);
        }
    }

    /**
     * Handles the result of one queued read, then calls processRead to start the next. On success,
     * the read chain continues only through here.
     */
    private void decodeRead(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || characteristic.getUuid() == null) {
            MyLog.error("characteristic == null");
            callback_onError(Connector_Error.BluetoothGatt_Charateristic_Not_Found);
            return;
        }
        Uuids.GATTCharacteristic uuid = Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
        String characteristic_name = "Unbekannt";
        if (uuid != null) {
            characteristic_name = uuid.getName();
        }

        byte[] bytes = characteristic.getValue();

        // Characters 4 to 7 of the UUID string are the 16-bit short form for UUIDs built on the
        // Bluetooth base, for example 2a19 for BATTERY_LEVEL_UUID.
        MyLog.info(characteristic_name + "(0x" + characteristic.getUuid().toString().substring(4, 8) + ")" + " Value: " + ByteUtiles.byteArraytoHexString(bytes));

        if (characteristic.getUuid().toString().equalsIgnoreCase(DEVICE_INFORMATION_SERVICE.toString())) {
            MyLog.info("DEVICE_INFORMATION_SERVICE: " + ByteUtiles.byteArraytoHexString(bytes));
        }
        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            decodeBatteryLevel(characteristic.getValue());
        }

        processRead();
    }

    /**
     * Only logs the descriptor value. The chain continues from btGattCallback_onDescriptorRead,
     * which calls processReadDescriptor afterwards.
     */
    private void decodeReadDescriptor(BluetoothGattDescriptor descriptor) {
        if (descriptor == null || descriptor.getUuid() == null) {
            MyLog.error("descriptor == null");
            callback_onError(Connector_Error.BluetoothGatt_Descriptor_Not_Initiated);
            return;
        }
        Uuids.GATTCharacteristic uuid = Uuids.GATTCharacteristic.getCharacteristicForUUID(descriptor.getCharacteristic().getUuid());
        String characteristic_name = "Unbekannt Characteristic";
        if (uuid != null) {
            characteristic_name = uuid.getName();
        }

        byte[] bytes = descriptor.getValue();

        MyLog.info(characteristic_name + "(0x" + descriptor.getCharacteristic().getUuid().toString().substring(4, 8) + ")" + " Value: " + ByteUtiles.byteArraytoHexString(bytes));

    }

    /**
     * Validates and unwraps one FE-C message and routes it by the page number in byte 0. Pages not
     * listed are ignored.
     */
    private void decodeFEc(byte[] data) {
        if (data == null) {
            MyLog.error("No bytes");
            return;
        }

        // A message that fails FECUtil.check is dropped before any field changes.
        if (!FECUtil.check(data)) {
            MyLog.error("Checksum or Length error");
            return;
        }
        byte[] bytes = FECUtil.unwrapDataMessage(data);
        MyLog.info("DP " + bytes[0]);
        switch (bytes[0]) {
            case 0x10:
                decodeDataPage16(bytes);
                break;

            case 0x19:
                decodeDataPage25(bytes);
                break;

            // Page 0x36 records capabilities and also completes setup. Each time one arrives,
            // finishSetup runs again and restarts the sport-data executor.
            case 0x36:
                decodeDataPage54(bytes);
                finishSetup();
                break;

            case 0x37:
                decodeDataPage55(bytes);
                break;

            case 0x30:
                decodeDataPage48(bytes);
                break;

            case 0x31:
                decodeDataPage49(bytes);
                break;

            case 0x32:
                decodeDataPage50(bytes);
                break;

            case 0x33:
                decodeDataPage51(bytes);
                break;

            case 0x47:
                decodeDataPage71(bytes);
                break;

            case 0x50:
                decodeDataPage80(bytes);
                break;

            case 0x51:
                decodeDataPage81(bytes);
                break;
        }
    }

    /**
     * Decodes the machine type, elapsed time, one-byte distance counter, speed, heart rate and the
     * flag/state byte.
     */
    private void decodeDataPage16(byte[] bytes) {
        // Types 19 to 24 are only logged by name. 25 is accepted silently, and any other value
        // logs a warning; no type changes behaviour.
        switch (ByteUtiles.byteToint(bytes[1])) {
            case 19:
                MyLog.info("Treadmill");
                break;
            case 20:
                MyLog.info("Elliptical");
                break;
            case 21:
                MyLog.info("Reserved. Do Not Use");
                break;
            case 22:
                MyLog.info("Rower");
                break;
            case 23:
                MyLog.info("Climber");
                break;
            case 24:
                MyLog.info("Nordic Skier");
                break;
            case 25:
                break;
            default:
                MyLog.warn("Wrong FE Type");
        }

        // Elapsed time is only logged.
        int elapsedTime = ByteUtiles.byteToint(bytes[2]);

        //Berechnungen zur zurückgelegten Distanz vorbereiten
        receivedValueDistanceTraveled = ByteUtiles.byteToint(bytes[3]);
        // When initDistanceTraveled is set, the accumulator is reset once and the previous value
        // taken from this page, so the first delta is 0.
        if (initDistanceTraveled) {
            accumulatedValueDistanceTraveled = 0;
            previousReceivedValueDistanceTraveled = receivedValueDistanceTraveled;
            previousAccumulatedValueDistanceTraveled = 0;
            initDistanceTraveled = false;
        }

        // The rollover check handles a counter that wrapped since the last page. For example,
        // previous 250 and received 4 give 4 - 250 = -246, then +256 = 10.
        accumulatedValueDistanceTraveled += receivedValueDistanceTraveled - previousReceivedValueDistanceTraveled;
        /* Rollover */
        if (previousReceivedValueDistanceTraveled > receivedValueDistanceTraveled)
            accumulatedValueDistanceTraveled += 256;
        previousReceivedValueDistanceTraveled = receivedValueDistanceTraveled;

        // currentDistanceTraveled is the increase since the last page 16. updateData adds it to
        // distance once, on the next tick while active.
        currentDistanceTraveled = accumulatedValueDistanceTraveled - previousAccumulatedValueDistanceTraveled;
        previousAccumulatedValueDistanceTraveled = accumulatedValueDistanceTraveled;

        // Speed is bytes 4 and 5, least significant byte first. 0xFFFF is treated as no value and
        // gives 0.
        byte[] r = Arrays.copyOfRange(bytes, 4, 6);
        if (r[0] == -1 && r[1] == -1) {
            speedInMproS = 0;
        } else {
            speedInMproS = ByteUtiles.byteArrayToIntLSOMSO(r);
        }

        // Heart rate 0xFF means no value; this 0 replaces any value the heart-rate characteristic
        // delivered.
        if (bytes[6] == (byte) 0xFF) {
            hrc = 0;
        } else {
            hrc = ByteUtiles.byteToint(bytes[6]);
        }

        // Byte 7 layout as used here: bits 0-1 are the source, bit 2 is distance enabled, bit 3 is
        // virtual speed, bits 4-6 are the state and bit 7 is lap.
        byte FeSource = (byte) (bytes[7] & 0x03);
        distanceTreveledEnabled = ByteUtiles.isSet(bytes[7], 2);
        boolean VirtualSpeedFlag = ByteUtiles.isSet(bytes[7], 3);

        feState = FEState.fromId((byte) ((bytes[7] & 0x70) >> 4));
        boolean lap = ByteUtiles.isSet(bytes[7], 7);

        int HRSource = ByteUtiles.byteToint(FeSource);
        MyLog.info("elapsedTime: " + elapsedTime
                + " FEState: " + feState.getString()
                + " speedInMproS: " + speedInMproS
                + " hrc: " + hrc
                + " currentDistanceTraveled: " + currentDistanceTraveled
                + " receivedValueDistanceTraveled: " + receivedValueDistanceTraveled
                + " accumulatedValueDistanceTraveled: " + accumulatedValueDistanceTraveled
                + " HRSource: " + HRSource
                + " DistanceTreveledEnabled: " + distanceTreveledEnabled
                + " VirtualSpeedFlag: " + VirtualSpeedFlag
                + " lap: " + lap);

    }

    /**
     * Decodes cadence, accumulated power, the 12-bit instantaneous power, calibration flags, the
     * power-limit state and the machine state.
     */
    private void decodeDataPage25(byte[] bytes) {
        int eventCount = ByteUtiles.byteToint(bytes[1]);
        // Cadence 0xFF means no value and gives 0.
        if (bytes[2] == -1) {
            rpm = 0;
        } else {
            rpm = ByteUtiles.byteToint(bytes[2]);
        }
        // r1 is bytes 3 and 4 (accumulated power) and r2 is bytes 5 and 6 (instantaneous power).
        // Both are copies, so masking r2 leaves bytes untouched.
        byte[] r1 = Arrays.copyOfRange(bytes, 3, 5);
        byte[] r2 = Arrays.copyOfRange(bytes, 5, 7);
        // Keeps only the low nibble of byte 6 as the high bits of power. For example, bytes 0xC8
        // 0x30 give 0x0C8 = 200 W, with flags 0x3 taken from the upper nibble below.
        byte wattHighBits = (r2[1] &= 0x0F);
        int wattSum;
        // 0xFFF in the 12 bits means no value, and both power values become 0.
        if (r2[0] == -1 && wattHighBits == 0x0F) {
            watt = 0;
            wattSum = 0;
        } else {
            wattSum = ByteUtiles.byteArrayToIntLSOMSO(r1);
            watt = ByteUtiles.byteArrayToIntLSOMSO(r2);
        }
        byte flags = (byte) ((bytes[6] & 0xF0) >> 4);
        boolean CalPower = ByteUtiles.isSet(flags, 0);
        boolean CalResistance = ByteUtiles.isSet(flags, 1);
        boolean CalUser = ByteUtiles.isSet(flags, 2);

        // Bits 0 and 1 of byte 7 select the target power limit state.
        TargetPowerLimits targetPowerLimit = TargetPowerLimits.fromId((byte) (bytes[7] & 0x03));

        feState = FEState.fromId((byte) ((bytes[7] & 0x70) >> 4));
        boolean lap = ByteUtiles.isSet(bytes[7], 7);

        MyLog.info("eventCount: " + eventCount
                + " FEState: " + feState.getString()
                + " rpm: " + rpm
                + " watt: " + watt
                + " wattSum: " + wattSum
                + " needPowerCalibration: " + CalPower
                + " needResistanceCalibration: " + CalResistance
                + " needUserConfig: " + CalUser
                + " TargetPowerLimits: " + targetPowerLimit.getString()
                + " lap: " + lap);

    }

    /**
     * Resistance in 0.5 % units from byte 7. For example, raw 60 gives 30.0, the same unit
     * levelWorkout sends.
     */
    private void decodeDataPage48(byte[] bytes) {
        level = ByteUtiles.byteToint(bytes[7]) * 0.5f;
        MyLog.info("DP48(0x30) -> percentResistance: " + level);
    }

    /**
     * Target power in 0.25 W units from bytes 6 and 7. For example, E8 03 is 1000, which gives 250
     * W.
     */
    private void decodeDataPage49(byte[] bytes) {
        targetPower = Math.round(ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bytes, 6, 8)) * 0.25f);
        MyLog.info("DP49(0x31) -> targetPower: " + targetPower);
    }

    /**
     * Decodes wind resistance, wind speed and drafting factor. Each 0xFF byte maps to a default.
     */
    private void decodeDataPage50(byte[] bytes) {
        if (bytes[5] == -1) {
            // 0xFF gives 0.51. A raw 51 gives the same 0.51 through the 0.01 scale below.
            windResCoeff = 0.51f;
        } else {
            windResCoeff = bytes[5];
            if (windResCoeff != 0) {
                windResCoeff *= 0.01f;
            }
        }
        if (bytes[6] == -1) {
            windSpeed = 0;
        } else {
            // 0x7F is subtracted from byte 6 as read, so a raw 0x7F gives 0.
            windSpeed = bytes[6] - 0x7F;
        }
        if (bytes[7] == -1) {
            // 0xFF gives 1.0. A raw 100 gives the same 1.0 through the 0.01 scale below.
            draftFact = 1.0f;
        } else {
            draftFact = bytes[7];
            if (draftFact != 0) {
                draftFact *= 0.01f;
            }
        }
        MyLog.info("DP51(0x32) -> windResCoeff: " + windResCoeff + " windSpeed: " + windSpeed + " draftFact: " + draftFact);

    }

    /**
     * Decodes grade from bytes 5 and 6 and rolling resistance from byte 7.
     */
    private void decodeDataPage51(byte[] bytes) {

        if (!(bytes[5] == -1 || bytes[6] == -1)) {
            // Grade is the two-byte value divided by 100. For example, FA 00 is 250, which gives
            // 2.5.
            fGrade = ByteUtiles.byteArrayToIntLSOMSO(Arrays.copyOfRange(bytes, 5, 7));
            if (fGrade != 0) {
                fGrade /= 100;
            }
        } else {
            fGrade = 0.0f;
        }

        // 0xFF in byte 7 gives a rolling resistance of 1.
        if (bytes[7] == -1) {
            coefRollRes = 1;
        } else {
            coefRollRes = bytes[7];
            if (coefRollRes != 0) {
                coefRollRes = coefRollRes / 0.00001f;
            }
        }
        MyLog.info("DP52(0x33) -> Grade: " + fGrade + " coefRollRes: " + coefRollRes);
    }


    /**
     * Decodes capabilities. The maximum resistance only decides whether a level range exists, and
     * the range is then fixed at 0 to 100 in 0.5 steps, matching the units of page 48.
     */
    private void decodeDataPage54(byte[] bytes) {
        byte[] r = Arrays.copyOfRange(bytes, 5, 7);
        int maxResistance = ByteUtiles.byteArrayToIntLSOMSO(r);

        if (r[0] == -1 && r[1] == -1) {
            maxLevel = 0;
            stepLevel = 1;
        } else {
            maxLevel = 100;
            stepLevel = 0.5f;
        }

        // Bits 0 to 2 of byte 7 give support for target resistance, target power and simulation.
        // finishSetup uses the power bit for the watt range.
        supportTargetResistance = ByteUtiles.isSet(bytes[7], 0);
        supportTargetPower = ByteUtiles.isSet(bytes[7], 1);
        supportTargetSimulation = ByteUtiles.isSet(bytes[7], 2);
        MyLog.info("maxResistance: " + maxResistance
                + " supportTargetResistance: " + supportTargetResistance
                + " supportTargetPower: " + supportTargetPower
                + " supportTargetSimulation: " + supportTargetSimulation
        );
    }

    /**
     * Decodes user weight and the diameter value used for roll-out distance.
     */
    private void decodeDataPage55(byte[] bytes) {
        byte[] r = Arrays.copyOfRange(bytes, 1, 3);
        // Weight in 0.01 kg units. For example, 7000 gives 70.0; 0xFFFF gives 0.
        float userWeight = ByteUtiles.byteArrayToIntLSOMSO(r) * 0.01f;
        if (r[0] == -1 && r[1] == -1) {
            userWeight = 0;
        }

        // Byte 6 times 10 becomes diameterInMM, so 70 gives 700. 0xFF keeps the previous value.
        if (bytes[6] != (byte) 0xFF) {
            diameterInMM = ByteUtiles.byteToint(bytes[6]) * 10;
        }

        MyLog.info("userWeight: " + userWeight + " diameterInMM: " + diameterInMM);

    }

    /**
     * Reports the outcome of the device's last command. Statuses Fail, Not Supported, Rejected,
     * Pending and Uninitialized mark the head of requestList answered; Pass and reserved values
     * leave it unmarked.
     */
    private void decodeDataPage71(byte[] bytes) {
        int lastReceivedCommandID = ByteUtiles.byteToint(bytes[1]);
        int sequence = ByteUtiles.byteToint(bytes[2]);
        int commandStatus = ByteUtiles.byteToint(bytes[3]);

        String commandStatusBeschreibung = "";

        switch (commandStatus) {
            case 0x00:
                commandStatusBeschreibung = "Pass";
                break;

            case 0x01:
                commandStatusBeschreibung = "Fail";
                setHeadAwnsered();
                break;

            case 0x02:
                commandStatusBeschreibung = "Not Supported";
                setHeadAwnsered();
                break;

            case 0x03:
                commandStatusBeschreibung = "Rejected";
                setHeadAwnsered();
                break;

            case 0x05:
                commandStatusBeschreibung = "Pending";
                setHeadAwnsered();
                break;

            case 0xFF:
                commandStatusBeschreibung = "Uninitialized";
                setHeadAwnsered();
                break;

            default:
                commandStatusBeschreibung = "Reserved";
                break;
        }
        MyLog.info("lastReceivedCommandID: " + lastReceivedCommandID
                + " sequence: " + sequence
                + " commandStatus: " + commandStatus + " - " + commandStatusBeschreibung

        );
    }

    /**
     * Marks whichever entry is at the head at that moment, since page 71 is not matched to a
     * specific entry. Holding the list lock keeps the head from being removed between the empty
     * check and get(0).
     */
    private void setHeadAwnsered() {
        synchronized (requestList) {
            if (!requestList.isEmpty()) {
                requestList.get(0).setAwnsered(true);
            }
        }
    }

    /**
     * Only logs the model number from bytes 6 and 7, the manufacturer from bytes 4 and 5, and the
     * hardware revision from byte 3.
     */
    private void decodeDataPage80(byte[] bytes) {
        byte[] r1 = Arrays.copyOfRange(bytes, 6, 8);
        byte[] r2 = Arrays.copyOfRange(bytes, 4, 6);
        int hardwareRevision = ByteUtiles.byteToint(bytes[3]);

        MyLog.info("modelNumber: " + ByteUtiles.byteArrayToIntLSOMSO(r1)
                + " manufacturerID: " + ByteUtiles.byteArrayToIntLSOMSO(r2)
                + " hardwareRevision: " + hardwareRevision

        );
    }

    /**
     * Only logs the serial number from bytes 4 to 7 and the software revisions from bytes 2 and 3.
     */
    private void decodeDataPage81(byte[] bytes) {
        byte[] r1 = Arrays.copyOfRange(bytes, 4, 8);
        int SWRevisionMain = ByteUtiles.byteToint(bytes[3]);
        int SWRevisionSupplemental = ByteUtiles.byteToint(bytes[2]);

        MyLog.info("serialNumber: " + ByteUtiles.byteArrayToIntLSOMSO(r1)
                + " SoftwareRevisionMain: " + SWRevisionMain
                + " SoftwareRevisionSupplemental: " + SWRevisionSupplemental

        );
    }

    /**
     * Decodes the standard heart-rate measurement format into hrc, overwriting any value from page
     * 16.
     */
    private void decodeHeartrateMeasurement(byte[] data) {
        if (data == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(data));

        int flag = data[0] & 0xFF;
        // flag % 2 tests bit 0. For example, flags 0x16 read an 8-bit value from byte 1, while
        // 0x17 48 00 read bytes 1 and 2 little-endian, giving 72.
        boolean isUint8 = (flag % 2 == 0); // Bit 0 nicht gesetzt -> Herzfrequenz als UINT8
        if (isUint8) {
            hrc = data[1] & 0xFF;
            MyLog.info("Hr:" + hrc);
        } else {
            int HrLowByte = data[1] & 0xFF;
            int HrHighByte = (data[2] & 0xFF) * 0x100;
            hrc = HrLowByte + HrHighByte;
            MyLog.info("HrLo:" + HrLowByte + " - HrHi:" + HrHighByte + " - Hr:" + hrc);
        }
    }

    /**
     * Reads the battery level from byte 0 and posts it on the default EventBus.
     */
    private void decodeBatteryLevel(byte[] data) {
        if (data == null) {
            MyLog.error("No bytes");
            return;
        }

        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(data));

        int battery = data[0] & 0xFF;
        MyLog.info("Battery: " + battery);
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_BATTERY_HOMETRAINER, battery + 1));
    }

    /**
     * Runs on the data executor. It builds one SportData from the latest decoded values and the
     * play state, and integrates calories and roll-out distance only while playMode is 1.
     */
    private void updateData() {

        // Bike Data
        long currentTimeMillis = System.currentTimeMillis();

        // The factor 0.0036 treats the raw value as thousandths of a metre per second and gives
        // km/h. For example, 8333 gives about 30.0.
        double speed = 0.0036 * speedInMproS;

        int sports_duration = 0;
        // While paused, the reported duration freezes at the accumulated active time.
        if (playMode == 2) {
            sports_duration = (int) (pausendauerInMilliSek / 1000);
        }

        if (playMode == 1) {

            // Active duration is the stored time plus the running stretch. For example, 60000 ms
            // stored and 30000 ms since the start give 90 s, reported as 1 min 30 s.
            sports_duration = (int) (pausendauerInMilliSek + System.currentTimeMillis() - startTimestamp) / 1000;

            // The device distance increase is added once and then zeroed, so a page 16 is never
            // counted twice.
            distance += currentDistanceTraveled;
            currentDistanceTraveled = 0;
            double rollOutDistanceInM;
            int rollOutDistanceTreveledInMmm = diameterInMM;

            // An override replaces the diameter and forces roll-out distance. An override value of
            // 0 falls back to diameterInMM.
            if (connector_base_helper.isBikeDiameterOverride()) {
                distanceTreveledEnabled = false;
                rollOutDistanceTreveledInMmm = connector_base_helper.getBikeDiameterOverrideInMM();
                if (rollOutDistanceTreveledInMmm == 0) {
                    rollOutDistanceTreveledInMmm = diameterInMM;
                }
            }
            // The product is millimetres of roll-out per second. For example, 2000 * 3.14 * 60 rpm
            // / 60 = 6280, so a 0.4 s tick adds 2512 mm, which is 0.002512 km after the division
            // below.
            rollOutDistanceInM = rollOutDistanceTreveledInMmm * 3.14 * rpm / 60.0;

            if (lastTimeStamp != 0) {
                double deltaTime = (currentTimeMillis - lastTimeStamp) / 1000.0;    // Zeit in Sekunden
                // Calories grow with speed and time. For example, 30 km/h over 0.4 s adds 0.38 *
                // 30 * 0.4 / 60 = 0.076.
                dCalories += 0.38 * speed * deltaTime / 60.0;
                dDistance += rollOutDistanceInM * deltaTime / 1000000.0; // jetzt in km
            }

        }

        // Stopping clears every total, so the next start counts from zero.
        if (playMode == 0) {
            distance = 0;
            calorie = 0;
            dCalories = 0;
            dDistance = 0;
        }

        // When the device counter is off, distance in metres comes from dDistance. For example,
        // 1.2345 km gives 1234.
        if (!distanceTreveledEnabled) {
            distance = (int) (dDistance * 1000); // jetzt in Meter
        }

        int sports_duration_minutes = sports_duration / 60;
        int sports_duration_seconds = sports_duration % 60;

        // Calories are truncated to an int, and speed is rounded to two decimals.
        SportData sportData = new SportData(System.currentTimeMillis(), sports_duration_minutes, sports_duration_seconds, distance, (int) dCalories, watt, hrc, 0, Utils.floatRound((float) speed, 2), 0, level, rpm, 0, playMode, SportDataTyp.Sport, 0, 0);
        // The timestamp advances on every tick, paused or not, so after resuming, the first
        // interval is one tick rather than the whole pause.
        lastTimeStamp = currentTimeMillis;
        if (callback == null) {
            return;
        }
        callback.onSportData(sportData);
    }

    /**
     * Compares the wrapped message bytes with Arrays.equals. A null or empty list gives false.
     */
    private boolean contains(List<BluetoothDataModel> list, BluetoothDataModel bytes) {
        if (list == null || list.size() == 0) {
            return false;
        }

        for (int i = 0; i < list.size(); i++) {
            if (Arrays.equals(list.get(i).getData(), bytes.getData())) {
                return true;
            }
        }
        return false;
    }

    // Stoppt die periodischen Aktualisierungen
    private void clearConnectCallbacks() {
        MyLog.info("");

        // The flag makes a run that starts before shutdown takes effect return at once. shutdown
        // itself stops further periodic runs.
        removeUpdateDataExecutor = true;
        try {
            if (updateDataExecutor != null) {
                updateDataExecutor.shutdown();
            }
        } catch (Exception e) {
            MyLog.error(e.getLocalizedMessage());
        }

        removeUpdateRequestListExecutor = true;
        try {
            if (updateRequestListExecutor != null) {
                updateRequestListExecutor.shutdown();
            }
        } catch (Exception e) {
            MyLog.error(e.getLocalizedMessage());
        }

    }

    /**
     * Writes one value with response. Each failed precondition raises an error and returns false,
     * and every error except a missing permission also disconnects.
     */
    private boolean command_send_to_BT_Device(BluetoothGattCharacteristic characteristic, byte[] bytes) {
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
        if (characteristic == null) {
            MyLog.error("Charateristic not found! ");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        }
        MyLog.info("Send to " + Uuids.GATTCharacteristicLogString(mBluetoothGatt, characteristic, -1));
        boolean characteristicWrite = false;
        // WRITE_TYPE_DEFAULT requests a write with response. The return value only says whether
        // the write started; completion arrives in btGattCallback_onCharacteristicWrite, which
        // only logs.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(bytes);
        characteristicWrite = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!characteristicWrite) {
            MyLog.debug("Tx charateristic writeCharacteristic TX error");
        }
        return characteristicWrite;
    }

    /**
     * Starts one characteristic read. Unlike the write path, a missing GATT client or
     * characteristic returns false without an error callback.
     */
    private boolean command_read_to_BT_Device(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            return false;
        }
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }
        if (characteristic == null) {
            MyLog.error("Charateristic not found!");
            return false;
        }

        MyLog.info("Read from BT: " + Uuids.GATTCharacteristicLogString(mBluetoothGatt, characteristic, -1));
        boolean result = mBluetoothGatt.readCharacteristic(characteristic);
        if (!result) {
            MyLog.debug("charateristic notifyCharacteristic error");
        }
        startTimeOut();
        return result;
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // RSSI results with a failure status are ignored.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        decodeDataChange(characteristic);
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int i) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, i));
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // The head of the read queue is removed for every result, success or failure, before the
        // chain moves on.
        read_gattCharacteristics.remove(0);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            decodeRead(characteristic);
        } else {
            // A failed read does not stop setup: the next queued read is started.
            processRead();
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        // The head is removed for every descriptor result, and the chain continues whether or not
        // the read succeeded.
        read_gattDescriptor.remove(0);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            decodeReadDescriptor(descriptor);
        }
        processReadDescriptor();
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));

        // Only a successful enable advances the notify chain. A failure raises an error, and that
        // error disconnects.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            notify_gattCharacteristics.remove(0);
            processNotify();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);

        // A missing permission ends handling here, whatever the new state is.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            // Service discovery continues the setup chain in btGattCallback_onServicesDiscovered.
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Disconnect status 133 while no internal scan is running starts a new device search
            // instead of ending the connection.
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // During a workout, a lost link is reported as an error, and callback_onError then
                // also runs command_BT_Disconnected.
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
            // A successful discovery starts the notify chain, which leads into the read chain and
            // then the descriptor chain.
            if (findService(gatt.getServices())) {
                MyLog.info("Finished - No Error");
                processNotify();
            } else {
                MyLog.error("Finished - Error");
                callback_onError(Connector_Error.BluetoothConnection_NoUUID_Found);
            }

        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * Walks every service and characteristic and fills the notify, read and descriptor queues and
     * writeFEcCharacteristic. Queue order follows the order in which the services and
     * characteristics are listed.
     */
    private boolean findService(List<BluetoothGattService> gattServices) {
        if (gattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");

            for (BluetoothGattService gattService : gattServices) {
                MyLog.info(gattService.getUuid().toString());
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                    MyLog.info("Found Client Characteristic: " + characteristic.getUuid().toString() + " - Properties: " + characteristic.getProperties() + " Permission: " + characteristic.getPermissions());

                    int charaProp = characteristic.getProperties();

                    boolean read, notify, indicate;

                    int permission = characteristic.getPermissions();

                    read = (charaProp & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ;

                    notify = (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY;

                    indicate = (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE;

                    // For the FE-C service, one characteristic can enter both the notify and the
                    // read queue.
                    if (gattService.getUuid().toString().equalsIgnoreCase(FEc_SERVICE.toString())) {
                        if (notify || indicate) {
                            NotifyIndicateCharacteristic gattCharacteristic = new NotifyIndicateCharacteristic();
                            gattCharacteristic.bluetoothGattCharacteristic = characteristic;
                            gattCharacteristic.notify = notify;
                            notify_gattCharacteristics.add(gattCharacteristic);
                        }
                        if (read) {
                            ReadCharacteristic gattCharacteristic = new ReadCharacteristic();
                            gattCharacteristic.bluetoothGattCharacteristic = characteristic;
                            gattCharacteristic.read = read;
                            read_gattCharacteristics.add(gattCharacteristic);
                        }

                        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                            MyLog.info("Found Client Descriptor: " + descriptor.getUuid().toString() + " - Permission: " + descriptor.getPermissions());
                            // Only valid-range descriptors are queued for reading.
                            if (descriptor.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_VALID_RANGE_UUID.toString())) {
                                ReadDescriptor descriptor1 = new ReadDescriptor();
                                descriptor1.bluetoothGattDescriptor = descriptor;
                                descriptor1.read = true;
                                read_gattDescriptor.add(descriptor1);
                            }
                        }
                        if (characteristic.getUuid().toString().equalsIgnoreCase(FEc_CHARACTERISTIC_WRITE.toString())) {
                            writeFEcCharacteristic = characteristic;
                        }
                    }

                    // For heart rate, only the measurement characteristic is used, and only for
                    // notify or indicate.
                    if (gattService.getUuid().toString().equalsIgnoreCase(HEART_RATE_SERVICE_UUID.toString())
                            && characteristic.getUuid().toString().equalsIgnoreCase(HEART_RATE_MEASUREMENT_UUID.toString())) {
                        hrcSupported = true;
                        MyLog.info("hrcSupported: " + hrcSupported);
                        if (notify || indicate) {
                            NotifyIndicateCharacteristic gattCharacteristic = new NotifyIndicateCharacteristic();
                            gattCharacteristic.bluetoothGattCharacteristic = characteristic;
                            gattCharacteristic.notify = notify;
                            notify_gattCharacteristics.add(gattCharacteristic);
                        }
                    }

                    // Device-information characteristics are read only, so their values reach
                    // decodeRead.
                    if (gattService.getUuid().toString().equalsIgnoreCase(DEVICE_INFORMATION_SERVICE.toString())
                            && read) {
                        ReadCharacteristic gattCharacteristic = new ReadCharacteristic();
                        gattCharacteristic.bluetoothGattCharacteristic = characteristic;
                        gattCharacteristic.read = read;
                        read_gattCharacteristics.add(gattCharacteristic);
                    }


                }
            }
        }
        return true;
    }

    /**
     * Issues the read at the head of read_gattCharacteristics. When the queue is empty, it hands
     * over to the descriptor chain.
     */
    private void processRead() {
        if (read_gattCharacteristics.isEmpty()) {
            MyLog.info("---- Alle Reads To Client gesendet");
            processReadDescriptor();
            return;
        }

        MyLog.info("---- Neue Read To Client ---");

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // Uuids
        Uuids.GATTCharacteristic uuid = Uuids.GATTCharacteristic.getCharacteristicForUUID(read_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid());
        String characteristic_name = "Unbekannt";
        if (uuid != null) {
            characteristic_name = uuid.getName();
        }

        // Only one read is outstanding at a time; the next one starts from
        // btGattCallback_onCharacteristicRead. A read that cannot start is dropped and the next is
        // tried at once, so recursion never goes deeper than the queue length.
        boolean readCharacteristic_success = mBluetoothGatt.readCharacteristic(read_gattCharacteristics.get(0).bluetoothGattCharacteristic);
        MyLog.info(""
                + "readCharacteristic: " + characteristic_name
                + "(" + read_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid().toString().substring(4, 8) + ")"
                + " => " + (readCharacteristic_success ? "success" : "error"));
        if (!readCharacteristic_success) {
            read_gattCharacteristics.remove(0);
            processRead();
        }
        startTimeOut();
    }


    /**
     * Issues the read at the head of read_gattDescriptor. When the queue is empty, it finishes the
     * chain with command_BT_Connected.
     */
    private void processReadDescriptor() {
        if (read_gattDescriptor.isEmpty()) {
            MyLog.info("---- Alle Descriptors To Client gesendet");

            command_BT_Connected();
            return;
        }

        MyLog.info("---- Neue Descriptors To Client ---");

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // Uuids
        Uuids.GATTDescriptor uuid = Uuids.GATTDescriptor.getDescriptorForUUID(read_gattDescriptor.get(0).bluetoothGattDescriptor.getUuid());
        String descriptor_name = "Unbekannt";
        if (uuid != null) {
            descriptor_name = uuid.getName();
        }
        boolean readDescriptor_success = mBluetoothGatt.readDescriptor(read_gattDescriptor.get(0).bluetoothGattDescriptor);

        MyLog.info(""
                + "readDescriptor: " + descriptor_name
                + "(" + read_gattDescriptor.get(0).bluetoothGattDescriptor.getUuid().toString().substring(4, 8) + ")"
                + " => " + (readDescriptor_success ? "success" : "error"));

        // A read that cannot start is dropped and the next descriptor is tried at once; a started
        // read continues in btGattCallback_onDescriptorRead.
        if (!readDescriptor_success) {
            read_gattDescriptor.remove(0);
            processReadDescriptor();
        }
        startTimeOut();

    }

    /**
     * Enables notify or indicate for the head of notify_gattCharacteristics. When the queue is
     * empty, it hands over to processRead.
     */
    private void processNotify() {
        if (notify_gattCharacteristics.isEmpty()) {
            MyLog.info("---- Alle Notifys To Client aktiviert");
            processRead();
            return;
        }

        MyLog.info("---- Neue Notify To Client ---");

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        // Uuids
        Uuids.GATTCharacteristic uuid = Uuids.GATTCharacteristic.getCharacteristicForUUID(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid());
        String characteristic_name = "Unbekannt";
        if (uuid != null) {
            characteristic_name = uuid.getName();
        }

        boolean notifyCharacteristic_notify =
                mBluetoothGatt.setCharacteristicNotification(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic, true);

        MyLog.info(""
                + "setNotification: " + characteristic_name
                + "(" + notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid().toString().substring(4, 8) + ")"
                + " => " + (notifyCharacteristic_notify ? "success" : "error"));
        // Blocks the calling thread for 200 ms. After the first step, that thread is the one
        // delivering GATT callbacks.
        SystemClock.sleep(200);

        BluetoothGattDescriptor descriptor =
                notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
        if (descriptor != null) {
            // When a characteristic offers both notify and indicate, findService stores notify =
            // true, so notification is chosen.
            if (notify_gattCharacteristics.get(0).notify) {
                MyLog.info("Notify");
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                MyLog.info("Indicate");
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }
            // The result arrives in btGattCallback_onDescriptorWrite, which removes this head and
            // calls processNotify again.
            boolean notifyCharacteristic_descriptor = mBluetoothGatt.writeDescriptor(descriptor);
            MyLog.info("" + "writeDescriptor => " + (notifyCharacteristic_descriptor ? "success" : "error"));
            startTimeOut();

        } else {
            // A characteristic without a configuration descriptor is skipped without an error.
            MyLog.error("descriptor => null");
            notify_gattCharacteristics.remove(0);
            processNotify();
        }
    }

    /**
     * Reports the CONNECTED state before handing over the settings.
     */
    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");

        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (callback == null) {
            return;
        }
        callback.onConnected(deviceSettings);
    }

    @Override
    protected void callback_onDisconnected() {
        if (callback == null) {
            return;
        }
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose() {
        if (callback == null) {
            return;
        }
        callback.onClosed();
    }

    /**
     * Every error except a missing permission also disconnects and closes the link before the
     * callback is informed.
     */
    @Override
    protected void callback_onError(Connector_Error device_error) {

        MyLog.info("" + device_error.toString());

        if (device_error != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if (callback == null) {
            return;
        }
        callback.onError(device_error);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (callback == null) {
            return;
        }
        callback.onMessage(message);
    }


    @Override
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (callback == null) {
            return;
        }
        callback.onConnectionStateChange(state);
    }

    /**
     * Replaces the helper that supplies trainer settings, watt mode and the diameter override.
     */
    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;

    }


    @Override
    protected void callback_onRSSI(int dbm) {
        if (callback == null) {
            return;
        }
        callback.onRSSI(dbm);
    }

    /**
     * Starts or resumes a workout and sends the current target. In watt mode it sends the watt
     * target, and otherwise the level.
     */
    @Override
    public void setStartSport() {
        MyLog.info("");
        // The start time is reset unless the workout is already active. For example, a resume
        // after a 45 s stretch keeps pausendauerInMilliSek at 45000 and starts a new stretch from
        // now.
        if (playMode != 1) startTimestamp = System.currentTimeMillis();
        if (playMode == 2) {
            // Resuming from pause restores the values saved by setWeiterStartSport; if none were
            // saved, both restore as 0.
            level = saveLevel;
            wattTarget = saveWatt;
        }
        playMode = 1;

        if (connector_base_helper != null && connector_base_helper.getHometrainer() != null) {
            if (connector_base_helper.getHometrainer().isWattModus()) {
                setWatt(wattTarget);
                return;
            }
        }
        setLevel(level);

    }

    /**
     * Adds the active stretch to the stored time. For example, a start at 10000 ms and a pause at
     * 55000 ms add 45000 ms.
     */
    @Override
    public void setPauseSport() {
        MyLog.info("");
        pausendauerInMilliSek += System.currentTimeMillis() - startTimestamp;
        playMode = 2;
    }

    /**
     * Saves the current level and watt target and clears the integrated totals. It then starts the
     * 5 s timer that copies counter into weiterStartCounterAktiv.
     */
    @Override
    public void setWeiterStartSport(int counter) {
        MyLog.info("WeiterStart beginnt Counter: " + counter + " akt. Level: " + level);

        weiterStartCounterNeu = counter;
        saveLevel = level;
        saveWatt = wattTarget;

        dDistance = 0;
        dCalories = 0;

        startTimeOutRestart();
    }

    /**
     * Returns to the stopped state with all timing and totals cleared, then sends 0 W in watt mode
     * or level 0 otherwise.
     */
    @Override
    public void setResetSport() {
        MyLog.info("");
        weiterStartCounterAktiv = 0;
        weiterStartCounterNeu = 0;

        playMode = 0;
        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;
        dDistance = 0;
        dCalories = 0;

        if (connector_base_helper != null && connector_base_helper.getHometrainer() != null) {
            if (connector_base_helper.getHometrainer().isWattModus()) {
                setWatt(0);
                return;
            }
        }
        setLevel(0);
    }

    /**
     * Only logs; watt or level mode is read from the helper when a workout starts or is reset.
     */
    @Override
    public void setUseWatt(boolean modus) {
        MyLog.info("");
    }

    /**
     * Rounds to whole watts and queues a page 49 command. A command with the same bytes already
     * waiting is not queued twice.
     */
    @Override
    public void setWatt(float watt) {
        MyLog.info("set to watt: " + watt);
        synchronized (requestList) {
            if (!contains(requestList, wattWorkout(Math.round(watt)))) {
                MyLog.info("Add wattWorkout");
                requestList.add(wattWorkout(Math.round(watt)));
            }
        }
    }

    /**
     * Queues a page 48 command unless an identical one is waiting. Building the model already
     * stores level in the field, so the field changes even when the duplicate check drops the
     * command.
     */
    @Override
    public void setLevel(float level) {
        MyLog.info("set to Level: " + level);
        synchronized (requestList) {
            if (!contains(requestList, levelWorkout(level))) {
                MyLog.info("Add levelWorkout");
                requestList.add(levelWorkout(level));
            }
        }
    }

    @Override
    public void setIncline(float incline) {
        MyLog.info("");
    }

    /**
     * Only the level is sent; incline is not passed on.
     */
    @Override
    public void setLevelIncline(float level, float incline) {
        MyLog.info("");
        setLevel(level);
    }

    /**
     * Closes the connection and stops all tasks, then runs the base class teardown.
     */
    @Override
    public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }

    // Page 48 (0x30): Basic Resistance
    private BluetoothDataModel levelWorkout(float levelToSet) {
        // Resistance goes out in 0.5 % units. Example: level 30 sends round(30 * 2) = 60.
        int send = Math.round(levelToSet * 2);

        // The requested level is stored as the current level as soon as a command is built, before
        // the device confirms it.
        level = levelToSet;
        MyLog.info("DP 48 -> LevelToSet: " + levelToSet + " Send: " + send);

        byte[] b = new byte[8];
        b[0] = (byte) 48;
        b[1] = (byte) 0xff; // reservierte Bits
        b[2] = (byte) 0xff; // reservierte Bits
        b[3] = (byte) 0xff; // reservierte Bits
        b[4] = (byte) 0xff; // reservierte Bits
        b[5] = (byte) 0xff; // reservierte Bits
        b[6] = (byte) 0xff; // reservierte Bits
        // Byte 7 carries the whole value, so level 100 sends 200, which fits one byte.
        b[7] = ByteUtiles.intToByte(send);
        // The message targets writeFEcCharacteristic as it is at build time.
        BluetoothDataModel model = new BluetoothDataModel(FECUtil.wrapDataMessage(b), writeFEcCharacteristic);
        model.setComment("levelWorkout + " + level);
        model.setNoAwnser(true);
        return model;
    }

    // Page 70 (0x46): Request Data Page
    private BluetoothDataModel requestPage(int requestPage) {
        MyLog.info("DP 70 -> requestPage: " + requestPage);

        byte[] b = new byte[8];
        b[0] = ByteUtiles.intToByte(70);
        b[1] = (byte) 0xff; // reservierte Bits
        b[2] = (byte) 0xff; // reservierte Bits
        b[3] = (byte) 0xff; // reservierte Bits
        b[4] = (byte) 0xff; // reservierte Bits
        b[5] = (byte) 01; // Batch not used
        // The requested page goes in byte 6, for example 0x36 for the capabilities page that
        // completes setup.
        b[6] = ByteUtiles.intToByte(requestPage); // requested PageNumber
        b[7] = (byte) 01; // Request Byte
        BluetoothDataModel model = new BluetoothDataModel(FECUtil.wrapDataMessage(b), writeFEcCharacteristic);
        model.setComment("requestPage + DP " + requestPage);
        model.setNoAwnser(true);
        return model;
    }

    // Page 49 (0x31): Target Power, Einheit 0.25 W
    private BluetoothDataModel wattWorkout(int watt) {
        // For example, 250 W gives 1000, sent as byte 6 = 232 (0xE8) and byte 7 = 3.
        int send = watt * 4;
        MyLog.info("DP 49 -> wattToSet: " + watt + "Send: " + send);
        byte[] b = new byte[8];
        b[0] = (byte) 49;
        b[1] = (byte) 0xff; // reservierte Bits
        b[2] = (byte) 0xff; // reservierte Bits
        b[3] = (byte) 0xff; // reservierte Bits
        b[4] = (byte) 0xff; // reservierte Bits
        b[5] = (byte) 0xff; // reservierte Bits
        b[6] = ByteUtiles.intToByte(send % 256);
        b[7] = ByteUtiles.intToByte(send / 256);
        BluetoothDataModel model = new BluetoothDataModel(FECUtil.wrapDataMessage(b), writeFEcCharacteristic);
        model.setComment("wattWorkout + " + watt);
        model.setNoAwnser(true);
        return model;
    }

    /**
     * Cancels a pending restart timer so it cannot fire after close or a new restart.
     */
    private void resetTimeOutRestart() {
        if (mTimeoutRestart != null) {
            MyLog.info("Weiterstar: Clear");
            mTimeoutRestart.cancel();
            mTimeoutRestart.purge();
            mTimeoutRestart = null;
        }
    }

    /**
     * Replaces any pending timer with a new daemon timer that fires once after timeOutRestart,
     * copying the new counter into the active one.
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
     * Replaces any earlier request-list executor. The first run starts 100 ms after the call and
     * later runs follow every 100 ms.
     */
    private void startUpdateRequestList() {
        MyLog.info("");

        removeUpdateRequestListExecutor = false;

        if (updateRequestListExecutor != null) {
            updateRequestListExecutor.shutdown();
        }
        updateRequestListExecutor = Executors.newSingleThreadScheduledExecutor();
        updateRequestListExecutor.scheduleAtFixedRate(mUpdateRequestList_Runnable, updateRequestListTime, updateRequestListTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Replaces any earlier data executor. updateData first runs 400 ms after the call and then
     * every 400 ms.
     */
    private void startDataRefresh() {
        MyLog.info("");

        removeUpdateDataExecutor = false;

        if (updateDataExecutor != null) {
            updateDataExecutor.shutdown();
        }
        updateDataExecutor = Executors.newSingleThreadScheduledExecutor();
        updateDataExecutor.scheduleAtFixedRate(mUpdateData_Runnable, updateDataTime, updateDataTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Static nested runner that holds an explicit reference to the connector and checks the stop
     * flag before each tick.
     */
    private static class UpdateData implements Runnable {

        final Connector_Bike_FEC_BTLE outerClass;

        UpdateData(Connector_Bike_FEC_BTLE outerClass) {
            this.outerClass = outerClass;
        }

        public void run() {
            if (outerClass.removeUpdateDataExecutor) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            outerClass.updateData();
        }
    }

    /**
     * A queued enable request. notify selects ENABLE_NOTIFICATION_VALUE when true and
     * ENABLE_INDICATION_VALUE when false.
     */
    static class NotifyIndicateCharacteristic {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        boolean notify;
    }

    /**
     * A queued characteristic read for the read chain.
     */
    static class ReadCharacteristic {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        boolean read;
    }

    /**
     * A queued descriptor read for the descriptor chain.
     */
    static class ReadDescriptor {
        BluetoothGattDescriptor bluetoothGattDescriptor;
        boolean read;
    }

}
