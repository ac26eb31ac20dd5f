/*
 * Connects to a Bluetooth LE cycling speed and cadence sensor, turns its crank data into a
 * cadence, and from that produces workout time, speed, distance and calories. After service
 * discovery, findService queues the notifying characteristics of the speed and cadence, heart rate
 * and battery services. processNotify then enables them one at a time: each successful descriptor
 * write drops the queue head and starts the next. When the queue is empty, the battery level is
 * read. The first speed and cadence notification after that reports the connection and starts a
 * 500 ms Handler loop that publishes a SportData snapshot through the callback. Later
 * notifications update rpm, and setStartSport, setPauseSport and setResetSport switch the workout
 * between stopped (aktiv 0), running (1) and paused (2).
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class Connector_Bike_CSC extends Connector_Base {

    /**
     * Attribute for Connector_Bike
     */

    public final static byte CSC_FEATURE_WHEEL_REV = 0x01;
    /**
     * Bit masks tested against the flags byte, the first byte of each measurement: wheel data is
     * present when bit 0x01 (declared just above) is set, and crank data when bit 0x02 is set.
     */
    public final static byte CSC_FEATURE_CRANK_REV = 0x02;
    public final static byte CSC_FEATURE_MULTIPLE_SENSOR_LOCATION = 0x04;
    public final static byte SENSOR_LOCATION_OTHER = 0x00;
    public final static byte SENSOR_LOCATION_TOP_OF_SHOE = 0x01;
    public final static byte SENSOR_LOCATION_IN_SHOE = 0x02;
    public final static byte SENSOR_LOCATION_HIP = 0x03;
    public final static byte SENSOR_LOCATION_FRONT_WHEEL = 0x04;
    public final static byte SENSOR_LOCATION_LEFT_CRANK = 0x05;
    public final static byte SENSOR_LOCATION_RIGHT_CRANK = 0x06;
    public final static byte SENSOR_LOCATION_LEFT_PEDAL = 0x07;
    public final static byte SENSOR_LOCATION_RIGHT_PEDAL = 0x08;
    public final static byte SENSOR_LOCATION_FROT_HUB = 0x09;
    public final static byte SENSOR_LOCATION_REAR_DROPOUT = 0x0A;
    public final static byte SENSOR_LOCATION_CHAINSTAY = 0x0B;
    public final static byte SENSOR_LOCATION_REAR_WHEEL = 0x0C;
    public final static byte SENSOR_LOCATION_REAR_HUB = 0x0D;
    public final static byte SENSOR_LOCATION_CHEST = 0x0E;
    public final static byte SENSOR_LOCATION_SPIDER = 0x0F;
    public final static byte SENSOR_LOCATION_CHAIN_RING = 0x10;
    /**
     * Full 128-bit UUIDs built by uuid() from 16-bit Bluetooth SIG identifiers, compared with the
     * UUIDs the remote services and characteristics report.
     */
    private final static UUID BATTERY_SERVICE_UUID = uuid(0x180F);
    private final static UUID BATTERY_LEVEL_UUID = uuid(0x2A19);
    private final static UUID HEART_RATE_SERVICE_UUID = uuid(0x180D);
    private final static UUID HEART_RATE_MEASUREMENT_UUID = uuid(0x2A37);
    private final static UUID HEART_RATE_BODY_SENSOR_LOCATION_UUID = uuid(0x2A38);
    /**
     * findService only reports success when the remote device offers this service, and every
     * notifying characteristic under it is enabled.
     */
    public static final UUID CSC_SERVICE = uuid(0x1816);
    public static final UUID CSC_MEASUREMENT = uuid(0x2A5B);
    public static final UUID CSC_FEATURE = uuid(0x2A5C);
    public static final UUID SENSOR_LOCATION = uuid(0x2A5D);
    public static final UUID SC_CONTROL_POINT_UUID = uuid(0x2A55);
    private final static UUID GENERIC_ACCESS_SERVICE = uuid(0x1800);
    private final static UUID CHARACTERISTIC_USER_DESCRIPTION_UUID = uuid(0x2901);
    private final static UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = uuid(0x2902);
    private final static UUID DEVICE_INFORMATION_SERVICE = uuid(0x180A);
    private final static UUID MANUFACTURER_NAME_UUID = uuid(0x2A29);
    private final static UUID MODEL_NUMBER_UUID = uuid(0x2A24);
    /**
     * Number of consecutive measurements with an unchanged event time after which cadence is
     * forced to zero; for wheel data the count is only logged.
     */
    protected final static int MAX_IDENTICAL = 6;
    /**
     * Only scales the wheel speed that readData_csc logs; it does not affect any published value.
     */
    protected double mCalibrationFactor = 1.0;
    /**
     * False until a first sample of that kind has been stored; that first sample only seeds the
     * last-values and yields no speed or cadence.
     */
    protected boolean mLastWheelRevolutionsValid = false;
    protected boolean mLastCrankRevolutionsValid = false;

    /**
     * Wheel revolution count from the first wheel sample of the connection.
     */
    protected long mInitWheelRevolutions = 0;
    protected long mLastWheelRevolutions = 0;
    protected long mLastWheelEventTime = 0;
    protected long mLastCrankRevolutions = 0;
    protected long mLastCrankEventTime = 0;
    /**
     * Count consecutive measurements whose event time did not advance; a measurement with a new
     * time resets them to zero.
     */
    protected int mIdenticalWheelTime = 0;
    protected int mIdenticalCrankTime = 0;
    /**
     * Values copied into each SportData snapshot; distance and calory are scaled integers derived
     * in decodeSportDaten.
     */
    private int timeMinute;
    private int timeSecond;
    private int distance;
    private int calory;
    private int watt;

    private int hrc;
    private float speed;
    /**
     * Workout state: 0 stopped, 1 running, 2 paused; decodeSportDaten picks its branch from this
     * value.
     */
    private int aktiv;
    /**
     * Holt sich die Daten vom Bluetooth
     */
    private final static long updateSportInfoTime = 500;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the connector; the sport loop runs there.
     */
    private final Handler mUpdateSportInfo_Handler = new Handler();
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
    /**
     * Set by clearConnectCallbacks so that a run already dispatched returns without posting itself
     * again.
     */
    private boolean removeUpdateSportInfo_Handler = false;
    /**
     * False until the first speed and cadence notification after a connect; that notification
     * triggers command_BT_Connected instead of being parsed. Disconnect clears it again.
     */
    private boolean freigabe = false;
    /**
     * Set by findService only for a battery level characteristic that supports reads; processRead
     * reads it once at the end of setup.
     */
    private BluetoothGattCharacteristic batteryCharacteristic = null;
    /**
     * Nonzero from command_Start until the workout is fully stopped; a GATT disconnect during that
     * time is reported as BluetoothConnection_Lost.
     */
    private int playMode = 0;
    /**
     * Treated as a wheel diameter: decodeSportDaten multiplies it by 3.14 to get the distance per
     * crank revolution. With the default 2000 that gives 6280 mm.
     */
    private int diameterInMM = 2000;
    /**
     * Wall-clock time in ms at which the current running segment began.
     */
    private long startTimestamp = 0;
    /**
     * Despite its name, on each pause this adds the length of the running segment that just ended,
     * so it holds the running time of all finished segments.
     */
    private long pausendauerInMilliSek = 0;
    private double dDistance = 0;
    private double dCalories = 0;
    private double dSpeedInKMH = 0;
    /**
     * Time of the previous decodeSportDaten tick; 0 means there is no previous tick, so nothing is
     * integrated on the next one.
     */
    private long lastTimeStamp = 0;
    /**
     * Cadence in crank revolutions per minute from readData_csc; speed, watt and distance are all
     * derived from it.
     */
    private double rpm = 0;
    private DeviceSettings deviceSettings = null;
    /**
     * Delay in ms before the timer started by startTimeOutRestart fires.
     */
    private final long timeOutRestart = 5000;
    private Timer mTimeoutRestart;
    // Attribute für Restart des Workout
    private int weiterStartCounterAktiv = 0;
    private int weiterStartCounterNeu = 0;

    /**
     * Bildet die 128-Bit UUID aus einer 16-Bit Bluetooth SIG Kennung
     */
    public static UUID uuid(int i) {
        // %08X pads the identifier to eight hex digits in front of the Bluetooth base UUID. For
        // example, 0x1816 gives 00001816-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", i));
    }

    public Connector_Bike_CSC(Context context, Connector_Base_Helper helper, Connector_Interface callback) {
        super(context, helper, callback);
    }

    /**
     * Runs on the first speed and cadence notification after a connect. It clears the time
     * bookkeeping, builds the DeviceSettings reported to the callback, and starts the sport loop,
     * which also resets the workout counters.
     */
    private void command_BT_Connected() {
        MyLog.info("");
        resetTimeOut();
        pausendauerInMilliSek = 0;
        startTimestamp = 0;
        lastTimeStamp = 0;
        // The diameter is taken from the helper only when the helper and its hometrainer are
        // present; otherwise the previous value (2000 by default) is kept.
        if (connector_base_helper != null && connector_base_helper.getHometrainer() != null) {
            diameterInMM = connector_base_helper.getBikeDiameterOverrideInMM();
        }

        deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, 0, 0, 0, 0, diameterInMM, (byte) 0, (byte) 0, (byte) 1);
        MyLog.info("DeviceSettings: " + deviceSettings.toString());
        callback_onConnected(deviceSettings);
        MyLog.info("Starte Kommunikation");
        startSportDataRefresh();
    }

    /**
     * Posts battery 0 so listeners see no battery level. It clears freigabe so that the next
     * connection again waits for its first measurement before reporting connected.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_BATTERY_HOMETRAINER, 0));
        freigabe = false;
        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();
        command_BT_Close();
    }

    /**
     * Stops the sport loop first so no further snapshots are published, then releases the GATT
     * client and the connection identity, and reports state NONE and closed.
     */
    private void command_BT_Close() {
        MyLog.info("");

        clearConnectCallbacks();

        // When the permission check fails, the GATT object is left open. The error path does not
        // call back into disconnect, because callback_onError skips that for
        // Bluetooth_No_Permission.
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
        mBluetooth_Connected_DeviceAddress = null;
        mBluetooth_Connected_DeviceName = null;
        mBluetoothInfo = null;
        deviceSettings = null;
        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }

    /**
     * Parses a measurement value: a flags byte, then, if the wheel bit is set, a uint32 revolution
     * count and a uint16 event time, then, if the crank bit is set, a uint16 revolution count and
     * a uint16 event time. The event times count in 1/1024 s. offset tracks the position, so crank
     * data starts at byte 1 or at byte 7. Each call first calls startTimeOut.
     */
    private void readData_csc(final BluetoothGattCharacteristic characteristic) {
        startTimeOut();
        int offset = 1;
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        final boolean wheelRev = (flags & CSC_FEATURE_WHEEL_REV) == CSC_FEATURE_WHEEL_REV;
        final boolean crankRev = (flags & CSC_FEATURE_CRANK_REV) == CSC_FEATURE_CRANK_REV;


        if (wheelRev) {
            final long wheelRevolutions = (long) characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset);
            offset += 4;

            final long wheelEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;

            MyLog.info("revolutions: " + wheelRevolutions + ", time: " + wheelEventTime);

            // Wheel data only produces logged speed and pace values; the published speed comes
            // from rpm in decodeSportDaten.
            if (mLastWheelRevolutionsValid) {
                // Only a strictly greater event time counts as progress. An equal or smaller one,
                // including one after the 16-bit counter wraps, counts as an identical time.
                if (wheelEventTime > mLastWheelEventTime) {
                    mIdenticalWheelTime = 0;

                    final long revDiff = wheelRevolutions - mLastWheelRevolutions;
                    final long timeDiff = wheelEventTime - mLastWheelEventTime;
                    MyLog.info("revDiff=" + revDiff + ", timeDiff=" + timeDiff);

                    // Revolutions per second. For example, revDiff 2 over timeDiff 1024 (one
                    // second) with factor 1.0 gives 2.0.
                    final double speedValue = mCalibrationFactor * (double) revDiff * 1024.0 / (double) timeDiff;
                    MyLog.info("got new speed: " + speedValue);
                    if (revDiff != 0) {
                        MyLog.info("got new pace: " + (1.0 / speedValue));
                    }
                } else {
                    if (++mIdenticalWheelTime >= MAX_IDENTICAL) {
                        MyLog.info(mIdenticalWheelTime + " identical wheel times => reset speed to zero");
                    }
                }

            } else {
                // The first wheel sample only records the starting count.
                mInitWheelRevolutions = wheelRevolutions;
            }

            mLastWheelRevolutions = wheelRevolutions;
            mLastWheelEventTime = wheelEventTime;
            mLastWheelRevolutionsValid = true;
        }

        if (crankRev) {
            final long crankRevolutions = (long) characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;

            final long crankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
            MyLog.info("revolutions: " + crankRevolutions + ", time: " + crankEventTime);

            if (mLastCrankRevolutionsValid) {
                // Event times count in 1/1024 s and wrap at 65536, so the difference is taken
                // across the wrap. Only an equal time counts as a repeated time.
                final long timeDiff = (crankEventTime - mLastCrankEventTime) & 0xFFFF;
                if (timeDiff > 0) {
                    mIdenticalCrankTime = 0;

                    // The same 16-bit mask makes the count difference correct across a wrap. For
                    // example, last 65534 and new 1 give (1 - 65534) & 0xFFFF = 3.
                    final long revDiff = (crankRevolutions - mLastCrankRevolutions) & 0xFFFF;
                    MyLog.info("revDiff=" + revDiff + ", timeDiff=" + timeDiff);

                    // Revolutions per minute: revDiff times 60 divided by timeDiff/1024 seconds.
                    // For example, 1 revolution in 768 ticks (0.75 s) gives 80 rpm.
                    final double cadenceValue = (double) revDiff * 60.0 * 1024.0 / (double) timeDiff;
                    MyLog.info("got new cadence: " + cadenceValue);
                    this.rpm = cadenceValue;
                } else {
                    // From the sixth consecutive repeated time onward, rpm is set to zero. The
                    // counter keeps rising, so rpm stays zero until the time advances again.
                    if (++mIdenticalCrankTime >= MAX_IDENTICAL) {
                        MyLog.info(mIdenticalCrankTime + " identical crank times => reset cadence to zero");
                        this.rpm = 0;
                    }
                }
            }

            // Stored in every case, so the first sample seeds the comparison and every later
            // sample is measured against the one before it.
            mLastCrankRevolutions = crankRevolutions;
            mLastCrankEventTime = crankEventTime;
            mLastCrankRevolutionsValid = true;
        }

    }

    /**
     * Called by the sport loop every 500 ms.
     */
    private void command_GetData() {
        decodeSportDaten();
    }

    /**
     * Returns the workout to stopped with every counter, accumulator and timestamp zeroed.
     * startSportDataRefresh calls it through setResetSport on every connect.
     */
    private void command_Quickstart() {
        timeMinute = 0;
        timeSecond = 0;
        distance = 0;
        calory = 0;
        watt = 0;
        hrc = 0;
        speed = 0f;
        rpm = 0;
        pausendauerInMilliSek = 0;
        dDistance = 0;
        dCalories = 0;
        dSpeedInKMH = 0;
        lastTimeStamp = 0;
        aktiv = 0;
        playMode = 0;
        startTimestamp = 0;
    }

    /**
     * From stopped, the counters are cleared first. From paused, they are kept and only a new
     * segment start is taken. When already running, startTimestamp is left alone so that the
     * current segment's time is kept.
     */
    private void command_Start() {
        if (aktiv == 0) {
            timeMinute = 0;
            timeSecond = 0;
            distance = 0;
            calory = 0;
            watt = 0;
            hrc = 0;
            speed = 0f;
            rpm = 0;
            pausendauerInMilliSek = 0;
            dDistance = 0;
            dCalories = 0;
            dSpeedInKMH = 0;
            lastTimeStamp = 0;
        }
        if (aktiv != 1) startTimestamp = System.currentTimeMillis();
        aktiv = 1;
        playMode = 1;
    }

    /**
     * Running goes to paused and banks the segment's time. A stop while paused or stopped ends the
     * workout (aktiv 0, playMode 0), so two pause calls in a row end it.
     */
    private void command_Stop() {
        if (aktiv == 1) {
            aktiv = 2;
            pausendauerInMilliSek += (System.currentTimeMillis() - startTimestamp);
        } else {
            aktiv = 0;
            playMode = 0;
        }
    }

    /**
     * Dekodiert die gesendeten Herzfrequenz Daten von dem HRC Com oder HRC Brustgurt
     */
    private void decodeHeartrateMeasurement(byte[] data) {
        // Flags byte bit 0 chooses an 8-bit rate in byte 1 or a 16-bit little-endian rate in bytes
        // 1 and 2. For example, flags 0x01 with bytes 0x2C, 0x01 gives 44 + 256 = 300.
        if (data == null) {
            MyLog.error("No bytes");
            return;
        }
        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(data));
        // Check for new GATT_HEAR_RATE_MEASUREMENT
        if (((data[0] & 0xFF) % 2) == 0) {  // LSB ist 0 => Puls < 255
            hrc = data[1] & 0xFF;
            MyLog.info("Hr:" + hrc);
        } else {    // Puls > 255
            int valueLow = data[1] & 0xFF;
            int valueHi = (data[2] & 0xFF) * 256;
            hrc = valueLow + valueHi;
            MyLog.info("HrLo:" + valueLow + " - HrHi:" + valueHi + " - Hr:" + hrc);
        }
    }

    /**
     * Dekodiert den Batteriestand und sendet diesen per Eventbus weiter
     */
    private void decodeBatteryLevel(byte[] data) {
        if (data == null) {
            MyLog.error("No bytes");
            return;
        }
        MyLog.info("data: " + ByteUtiles.byteArraytoHexString(data));
        // The level comes from the first byte, 0 to 255, masked to unsigned.
        int battery = data[0] & 0xFF;
        MyLog.info("Battery: " + battery);
        // The reading is posted plus one, so a real 0% arrives as 1, while command_BT_Disconnected
        // posts 0.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_BATTERY_HOMETRAINER, battery + 1));
    }

    /**
     * Builds one snapshot per loop tick. Stopped zeroes the live values; paused zeroes them and
     * shows the banked time; running derives time, watt, speed, distance and calories from rpm and
     * the wheel diameter.
     */
    private void decodeSportDaten() {
        long actTimestamp = System.currentTimeMillis();
        if (aktiv == 0) {
            watt = 0;
            speed = 0;
            rpm = 0;
        }
        if (aktiv == 2) {
            int dauerSec = (int) (pausendauerInMilliSek / 1000);
            speed = 0;
            rpm = 0;
            watt = 0;
            timeMinute = dauerSec / 60;
            timeSecond = dauerSec % 60;
        }
        if (aktiv == 1) {
            // Elapsed running time is the banked segments plus the current segment. For example,
            // 60000 ms banked plus 30500 ms current gives 90 s, shown as 1 min 30 s.
            int dauerSec = (int) (pausendauerInMilliSek + (System.currentTimeMillis() - startTimestamp)) / 1000;

            // Watt is twice the cadence, so 80 rpm gives 160.
            watt = (int) (rpm * 2.0);

            int myDiameterMM = diameterInMM;
            if (connector_base_helper.isBikeDiameterOverride()) {
                myDiameterMM = connector_base_helper.getBikeDiameterOverrideInMM();
            }

            // Speed in km/h is diameter times 3.14 times rpm times 60, divided by 1e6. For
            // example, 2000 mm at 80 rpm gives 6280 × 80 × 60 / 1e6 = 30.144 km/h.
            dSpeedInKMH = (myDiameterMM * 3.14) * rpm * 60 / 1000000.0;
            // Distance covered per second, in mm. The same 2000 mm at 80 rpm gives about 8373
            // mm/s.
            double dTemp = (myDiameterMM * 3.14) * rpm / 60;
            if (lastTimeStamp != 0) {
                double dTimeInSec = ((double) (actTimestamp - lastTimeStamp) / 1000.0);
                dCalories = dCalories + ((0.38 * dSpeedInKMH) * dTimeInSec / 60.0);
                // For a 0.5 s tick, 8373 × 0.5 / 1e6 adds about 0.0042 km to dDistance. Calories
                // gain 0.38 × 30.144 × 0.5 / 60, about 0.095 per tick.
                dDistance = dDistance + (dTemp * dTimeInSec / 1000000.0);
                // dDistance is in km. Truncating to hundredths and multiplying by 10 gives metres
                // in steps of 10, so 1.234 km becomes 1230.
                distance = (int) (dDistance * 100.0) * 10;
                int calory = (int) (dCalories);
                // Whole calories times ten.
                this.calory = calory * 10;
            }
            speed = (float) dSpeedInKMH;
            timeMinute = dauerSec / 60;
            timeSecond = dauerSec % 60;
        }
        // Updated on every tick in every state. On resume, the first running tick therefore
        // integrates only the time since the previous tick, not the whole pause.
        lastTimeStamp = actTimestamp;
        SportData sportData = new SportData(System.currentTimeMillis(),
                timeMinute,
                timeSecond,
                distance,
                calory,
                0,
                0,
                0,
                speed,
                0,
                0,
                (int) rpm,
                0,
                aktiv,
                SportDataTyp.Sport,
                0,
                0);
        MyLog.info(sportData.toString());
        // Without a callback the snapshot is dropped, but the loop keeps running.
        if (callback == null) return;
        callback.onSportData(sportData);
    }


    /**
     * Implementes methods of the Connector_Base class (Abstrakte Klasse)
     */

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Failed RSSI reads are ignored.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    /**
     * Dispatches notifications by UUID. The first speed and cadence value after a connect only
     * triggers the connected report and is not parsed, so the connection is reported when data
     * starts flowing rather than when the GATT link comes up.
     */
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            decodeBatteryLevel(characteristic.getValue());
        }
        if (characteristic.getUuid().toString().equalsIgnoreCase(HEART_RATE_MEASUREMENT_UUID.toString())) {
            decodeHeartrateMeasurement(characteristic.getValue());
        }
        if (CSC_MEASUREMENT.equals(characteristic.getUuid())) {
            if (!freigabe) {
                command_BT_Connected();
                freigabe = true;
            } else readData_csc(characteristic);
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
    }

    /**
     * The only read this connector requests is the battery level from processRead; its result is
     * decoded here.
     */
    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        if (characteristic.getUuid().equals(BATTERY_LEVEL_UUID)) {
            decodeBatteryLevel(characteristic.getValue());
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    /**
     * Each enable waits for the previous descriptor write to complete, because the next
     * processNotify call is made only from here. Any failure ends the connection through
     * callback_onError.
     */
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        // Setzen Notify bei Characteristik==0 erfolgreich
        if (status == BluetoothGatt.GATT_SUCCESS) {
            notify_gattCharacteristics.remove(0);
            processNotify();
        } else {
            MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
            callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
    }

    /**
     * A connect starts service discovery. A disconnect with status 133, when no internal scan is
     * running, starts a new device search. Any other disconnect reports state NONE and ends in
     * command_BT_Disconnected, either directly or through the BluetoothConnection_Lost error while
     * a workout is active.
     */
    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            startTimeOut();
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (!internScanAktiv && status == 133) {
                // GATT Fehler 133: Geraet erneut suchen
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                if (playMode != 0) {
                    MyLog.info("Workout aktiv -> send Error");
                    callback_onError(Connector_Error.BluetoothConnection_Lost);
                } else
                    command_BT_Disconnected();
                MyLog.info("Disconnected from GATT server. Status=" + status);
            }
        }
    }

    /**
     * Notification setup starts only if discovery succeeded and the speed and cadence service was
     * found; either failure goes through callback_onError, which disconnects.
     */
    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (findService(gatt.getServices())) {
                MyLog.info("Finished - Start Notify setup");
                processNotify();
            } else {
                MyLog.error("Finished - Error");
                callback_onError(Connector_Error.BluetoothConnection_NoUUID_Found);
            }
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
            callback_onError(Connector_Error.BluetoothConnection_Failed);  // Error
        }
    }

    /**
     * One queued characteristic to enable. notify true writes the notification value to its
     * configuration descriptor; false writes the indication value.
     */
    static class NotifyIndicateCharacteristic {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        boolean notify;
    }

    /**
     * Work queue for processNotify. Index 0 is the characteristic whose descriptor write is in
     * progress.
     */
    ArrayList<NotifyIndicateCharacteristic> notify_gattCharacteristics = new ArrayList<>();

    /**
     * Queues, in the order the services are reported, every notifying or indicating characteristic
     * of the speed and cadence and battery services, plus the heart rate measurement
     * characteristic. It also remembers a readable battery level characteristic. The result is
     * true once the speed and cadence service is present, even if none of its characteristics were
     * queued.
     */
    private boolean findService(List<BluetoothGattService> gattServices) {
        // Entries left from an earlier, broken setup are dropped. Without the CSC service the
        // connect fails.
        notify_gattCharacteristics.clear();
        if (gattServices == null) return false;
        boolean cscFound = false;
        MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");
        for (BluetoothGattService gattService : gattServices) {
            MyLog.info(gattService.getUuid().toString());
            if (CSC_SERVICE.equals(gattService.getUuid())) cscFound = true;
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                MyLog.info("Found Client Characteristic: " + gattCharacteristic.getUuid().toString()
                        + " - Properties: " + gattCharacteristic.getProperties()
                        + " Permission: " + gattCharacteristic.getPermissions());
                int charaProp = gattCharacteristic.getProperties();
                gattCharacteristic.getPermissions();
                boolean notify = (charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                boolean indicate = (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE;

                if (gattService.getUuid().toString().equalsIgnoreCase(CSC_SERVICE.toString())) {
                    if (notify || indicate) {
                        NotifyIndicateCharacteristic notifyIndicateCharacteristic = new NotifyIndicateCharacteristic();
                        notifyIndicateCharacteristic.bluetoothGattCharacteristic = gattCharacteristic;
                        notifyIndicateCharacteristic.notify = notify;
                        notify_gattCharacteristics.add(notifyIndicateCharacteristic);
                    }
                }

                if (gattService.getUuid().toString().equalsIgnoreCase(HEART_RATE_SERVICE_UUID.toString())) {
                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(HEART_RATE_MEASUREMENT_UUID.toString())) {
                        MyLog.info("heartrateSupported: true");
                        if (notify || indicate) {
                            NotifyIndicateCharacteristic notifyIndicateCharacteristic = new NotifyIndicateCharacteristic();
                            notifyIndicateCharacteristic.bluetoothGattCharacteristic = gattCharacteristic;
                            notifyIndicateCharacteristic.notify = notify;
                            notify_gattCharacteristics.add(notifyIndicateCharacteristic);
                        }
                    }
                }
                if (gattService.getUuid().toString().equalsIgnoreCase(BATTERY_SERVICE_UUID.toString())) {
                    MyLog.info("batterySupported: " + true);
                    if (notify || indicate) {
                        NotifyIndicateCharacteristic notifyIndicateCharacteristic = new NotifyIndicateCharacteristic();
                        notifyIndicateCharacteristic.bluetoothGattCharacteristic = gattCharacteristic;
                        notifyIndicateCharacteristic.notify = notify;
                        notify_gattCharacteristics.add(notifyIndicateCharacteristic);
                    }
                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(BATTERY_LEVEL_UUID.toString())) {
                        if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                            batteryCharacteristic = gattCharacteristic;
                        }
                    }
                }

            }
        }
        return cscFound;
    }

    /**
     * Starts the single battery level read; its value arrives in
     * btGattCallback_onCharacteristicRead. Without a readable battery characteristic, nothing is
     * read.
     */
    private void processRead() {
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (batteryCharacteristic != null) {
            Uuids.GATTCharacteristic gattCharacteristicS = Uuids.GATTCharacteristic.getCharacteristicForUUID(batteryCharacteristic.getUuid());
            String readOut = (gattCharacteristicS != null) ? gattCharacteristicS.getName() : "Unbekannt";
            MyLog.info("Start Lese von " + readOut + "(0x" + BATTERY_LEVEL_UUID.toString().substring(4, 8) + ")");
            if (!mBluetoothGatt.readCharacteristic(batteryCharacteristic)) {
                MyLog.debug("charateristic readCharacteristic error");
            }
        }

    }

    /**
     * Aktiviert die Characteristic und lässt den Notify erstellen
     */
    private void processNotify() {
        // An empty queue means every queued characteristic has been enabled, or none were found,
        // so setup ends with the battery read.
        if (notify_gattCharacteristics.isEmpty()) {
            MyLog.info("---- Alle Notifys To Client aktiviert");
            processRead(); // Batteriestatus einlesen
            return;
        }
        MyLog.info("---- Neue Notify To Client ---");
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        Uuids.GATTCharacteristic gattCharacteristicS = Uuids.GATTCharacteristic.getCharacteristicForUUID(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid());
        String readOut = (gattCharacteristicS != null) ? gattCharacteristicS.getName() : "Unbekannt";
        boolean result = mBluetoothGatt.setCharacteristicNotification(notify_gattCharacteristics.get(0).bluetoothGattCharacteristic, true);
        String strResult = result ? "success" : "error";
        MyLog.info("setNotification: " + readOut + "(" + notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getUuid().toString().substring(4, 8) + ") => " + strResult);
        // Blocks the calling thread for 200 ms between enabling notifications locally and writing
        // the descriptor. When called from a descriptor write callback, that thread is the GATT
        // callback thread.
        SystemClock.sleep(200); //wait 200 ms at least
        // The client characteristic configuration descriptor (0x2902); writing it asks the remote
        // device to start sending.
        BluetoothGattDescriptor uuidDescriptor = notify_gattCharacteristics.get(0).bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
        if (notify_gattCharacteristics.get(0).notify) {
            MyLog.info("Notify");
            uuidDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            MyLog.info("Indicate");
            uuidDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        }
        // Completion arrives in btGattCallback_onDescriptorWrite, which removes this entry and
        // continues with the next.
        result = mBluetoothGatt.writeDescriptor(uuidDescriptor);
        strResult = result ? "success" : "error";
        MyLog.info("writeDescriptor => " + strResult);

    }


    /**
     * Implementes methods of the Connector_Base SUPERclass
     */

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        // Reports the CONNECTED state before the DeviceSettings, so listeners see the state change
        // first.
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
     * Every error except a missing permission also disconnects and closes the connection, before
     * the error is forwarded.
     */
    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info("" + error.toString());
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
    protected void callback_onConnectionStateChange(StateDevice state) {
        if (callback == null) return;
        callback.onConnectionStateChange(state);
    }

    @Override
    public void setSettings(Connector_Base_Helper helper) {
        connector_base_helper = helper;
    }

    @Override
    protected void callback_onRSSI(int dRSSI) {
        if (callback == null) return;
        callback.onRSSI(dRSSI);
    }

    @Override
    public void setStartSport() {
        MyLog.info("");
        command_Start();
    }

    @Override
    public void setPauseSport() {
        MyLog.info("");
        command_Stop();
    }

    @Override
    public void setResetSport() {
        MyLog.info("");
        command_Quickstart();
    }

    @Override
    public void setWeiterStartSport(int i) {

    }

    @Override
    public void setUseWatt(boolean b) {
        MyLog.info("");
        // Nicht implementiert
    }

    @Override
    public void setWatt(float watt) {
        MyLog.info("");
        // Nicht implementiert
    }

    @Override
    public void setLevel(float level) {
        MyLog.info("level:" + level);
        // Nicht implementiert
    }

    @Override
    public void setIncline(float steigung) {
        MyLog.info("incline:" + steigung);
        // Nicht implementiert
    }

    @Override
    public void setLevelIncline(float newlevel, float neueSteigung) {
        MyLog.info("New level:" + newlevel + "New incline:" + neueSteigung);
        // Nicht implementiert
    }

    /**
     * Closes the connection and stops the loop before the base class cleanup runs.
     */
    @Override
    public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Clears the workout, re-arms the stop flag and posts the first run 500 ms later; each run
     * then posts the next.
     */
    private void startSportDataRefresh() {
        setResetSport();
        removeUpdateSportInfo_Handler = false;
        mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, updateSportInfoTime);
    }

    /**
     * Cancels the restart timer and drops its thread, if one exists.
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
     * Any earlier restart timer is cancelled first, so only one is pending. The new one runs on a
     * daemon thread and fires once after timeOutRestart ms.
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
     * Periodic task of the sport loop: each run publishes one snapshot and schedules the next one
     * 500 ms later, until clearConnectCallbacks stops it.
     */
    private class UpdateSportInfo implements Runnable {
        final Connector_Bike_CSC outerClass;

        UpdateSportInfo(Connector_Bike_CSC outerClass) {
            this.outerClass = outerClass;
        }

        @Override
        public void run() {
            // Covers a run that was already dispatched when removeCallbacks was called; returning
            // here keeps it from posting again.
            if (removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            command_GetData();
            // Wiederhole Runable
            mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, updateSportInfoTime);
        }
    }

    /**
     * Both steps are needed: removeCallbacks drops a pending run, and the flag stops a run that is
     * already executing from re-posting itself.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = true;
        mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);

    }


}
