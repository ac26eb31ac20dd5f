/*
 * Connects to a rowing machine over Bluetooth LE, unlocks it with a challenge-response exchange,
 * and polls it for workout data. The GATT callbacks drive the flow: connect, discover services,
 * find the shared write/notify characteristic, then send a verify command and start a one-second
 * polling task. Incoming notifications are routed by frame length. Short frames drive the password
 * handshake, and 18-byte frames are decoded into SportData. Readings are reported relative to a
 * baseline that setStartSport captures, so the fields `startSportDaten`, `aktuelleSportDaten` and
 * `level` carry the workout state between the polling thread and the callers. Teardown goes
 * through command_BT_Close, which stops polling and releases the GATT handle.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Connector_Rowing_FitnessDaten extends Connector_Base {

    final private static UUID UUID_BLE_SHIELD_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * TX and RX hold the same UUID, so findService uses one characteristic for writes and
     * notifications, and setCharacteristicNotification writes its descriptor.
     */
    private static final UUID UUID_BLE_SHIELD_TX = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BLE_SHIELD_RX = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");

    /**
     * Used as both the initial delay and the period of the polling task, in milliseconds.
     */
    final long updateSportInfoTime = 1000l;
    private final Runnable mUpdateSportInfo_Runnable = new UpdateSportData(this);
    /**
     * Set by clearConnectCallbacks and cleared by startSportDataRefresh; UpdateSportData checks it
     * before every poll.
     */
    private boolean removeUpdateSportInfo_Handler = false;
    /**
     * Reset on connect and on disconnect, then set by the first valid 18-byte frame, so
     * callback_onConnected fires once per connection.
     */
    private boolean initFinished;
    /**
     * Created when the first data frame arrives and dropped in command_BT_Close.
     */
    private DeviceSettings deviceSettings = null;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    /**
     * Shared by both SportData instances built in the constructor and by every reading decoded
     * later.
     */
    private final SportTarget sportTarget = new SportTarget();
    /**
     * Baseline for a workout: setStartSport fills it and sets its active flag, and
     * decodeSportDaten subtracts its values from each new reading.
     */
    private final SportData startSportDaten;
    /**
     * Latest absolute reading, replaced on every decoded 18-byte frame.
     */
    private SportData aktuelleSportDaten;
    /**
     * Stored into each decoded reading; set through setLevel or setLevelIncline and reset to 1
     * when a workout starts, pauses or is reset.
     */
    private int level = 1;

    /**
     * Sent as the third byte of each query frame and added into its check byte.
     */
    private final int mDevType = 0x09;

    public Connector_Rowing_FitnessDaten(Context context, Connector_Base_Helper sett, Connector_Interface callback) {
        super(context, sett, callback);
        sportTarget.setProgram(new Program());
        startSportDaten = new SportData();
        startSportDaten.setSportTarget(sportTarget);
        aktuelleSportDaten = new SportData();
        aktuelleSportDaten.setSportTarget(sportTarget);
    }

    /**
     * Runs on the scheduled executor thread, not on the GATT callback thread.
     */
    private class UpdateSportData implements Runnable {
        final Connector_Rowing_FitnessDaten outerClass;

        UpdateSportData(Connector_Rowing_FitnessDaten connector) {
            outerClass = connector;
        }
        @Override
        public void run() {
            // Guards against a poll that runs after clearConnectCallbacks has asked polling to
            // stop.
            if (outerClass.removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            outerClass.sendQueryData2Device();
        }

    }

    /**
     * Runs only after findService has located the characteristic, so the first write (the verify
     * command) has a target. The connected callback waits for the first data frame.
     */
    private void command_BT_Connected() {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
        initFinished = false;
        sendVerifyCmd();
        startSportDataRefresh();
    }

    /**
     * Called for an ordinary disconnect and from callback_onError. It reports the
     * Bluetooth_No_Permission error and returns before closing when the permission check fails.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");
        resetTimeOut();
        // A true result from this check is treated as missing permission throughout this class.
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        initFinished = false;
        command_BT_Close();
        callback_onRSSI(0);
        callback_onDisconnected();
    }

    /**
     * Stops polling first, so no query is sent on a handle that is about to be closed.
     */
    private void command_BT_Close() {
        MyLog.info("");
        clearConnectCallbacks();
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
            // Nulled so that later connection-state handling and setCharacteristicNotification see
            // no handle.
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
     * Scans every characteristic of every service; each match is stored, so the last match wins.
     * Returns true if any match was found.
     */
    private boolean findService(final List<BluetoothGattService> gattServices) {
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return false;
        }
        boolean _ret = false;
        if (gattServices != null) {
            MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");
            for (BluetoothGattService gattService : gattServices) {
                final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    MyLog.info(gattCharacteristic.getUuid().toString());
                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(UUID_BLE_SHIELD_TX.toString())) {
                        _ret = true;
                        MyLog.info("UUID_BLE_SHIELD_TX");
                        mWriteCharacteristic = gattCharacteristic;
                        mNotifyCharacteristic = gattCharacteristic;
                        try {
                            // Each match blocks the calling thread for 200 ms in total, with
                            // pauses before and after enabling notifications.
                            Thread.sleep(100l);
                        } catch (final InterruptedException e) {
                            MyLog.error(e.getMessage());
                        }
                        final int charaProp = mNotifyCharacteristic.getProperties();
                        // Notifications are enabled only when the characteristic advertises
                        // PROPERTY_NOTIFY (bit value 16).
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            MyLog.info("Properties | 16 > 0");
                            setCharacteristicNotification(mNotifyCharacteristic, true);
                        }
                        try {
                            Thread.sleep(100l);
                        } catch (final InterruptedException e) {
                            MyLog.error(e.getMessage());
                        }
                    }
                }
            }
        }
        return _ret;
    }

    /**
     * Enables notifications locally, then for the RX UUID also writes ENABLE_NOTIFICATION_VALUE to
     * the client configuration descriptor 0x2902 so the device starts sending.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            MyLog.error("BluetoothAdapter not initialized");
            return;
        }
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        MyLog.info("setCharacteristicNotification=" + mBluetoothGatt.setCharacteristicNotification(characteristic, enabled));
        if (enabled) {
            MyLog.debug("UUID " + characteristic.getUuid().toString() + " True");
        }
        if (UUID_BLE_SHIELD_RX.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                MyLog.info("writeDescriptor=" + mBluetoothGatt.writeDescriptor(descriptor));
            }
        }
    }

    /**
     * Each successful write starts the timeout. command_BT_ReadURAT resets it on any incoming
     * frame, so a device that stops answering polls lets it expire.
     */
    private void sendDataToDevice(byte[] data) {
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        if (mWriteCharacteristic == null) {
            MyLog.error("WriteCharacteristic is NULL");
        } else {
            mWriteCharacteristic.setValue(data);
            MyLog.info("Send data: " + ByteUtiles.byteArraytoDecString(data));
            mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
            startTimeOut();
        }
    }

    /**
     * Query frame is ff fd 09 check ec. The check byte is the low eight bits of 0xfd + 0x09 =
     * 0x106, which is 0x06.
     */
    private void sendQueryData2Device() {
        byte[] bytes = new byte[5];
        bytes[0] = ByteUtiles.intToByte(0xff);
        bytes[1] = ByteUtiles.intToByte(0xfd);
        bytes[2] = ByteUtiles.intToByte(mDevType);
        bytes[3] = gen_check_data(bytes[1], bytes[2]);
        bytes[4] = ByteUtiles.intToByte(0xec);
        sendDataToDevice(bytes);
    }

    /**
     * Fixed three-byte frame ff aa ec. It is sent on connect and again whenever the device answers
     * with a three-byte frame other than fc aa ec.
     */
    private void sendVerifyCmd() {
        MyLog.info("");
        byte[] bytes = new byte[3];
        bytes[0] = ByteUtiles.intToByte(0xff);
        bytes[1] = ByteUtiles.intToByte(0xaa);
        bytes[2] = ByteUtiles.intToByte(0xec);
        sendDataToDevice(bytes);

    }

    /**
     * The int sum wraps when it is narrowed to a byte, so only the low eight bits of cmd + devType
     * remain.
     */
    private byte gen_check_data(final int cmd, final int devType) {
        return (byte) (cmd + devType);
    }

    /**
     * Frames are told apart by length alone: 3 bytes for a handshake status, 6 for a verify
     * challenge, 18 for workout data. Any other length is ignored apart from the timeout reset.
     */
    private void command_BT_ReadURAT(byte[] dataRead) {
        MyLog.debug("Recieve Data: " + ByteUtiles.byteArraytoDecString(dataRead));
        resetTimeOut();
        if ((dataRead != null) && (dataRead.length == 3)) {
            if (dataRead[0] == (byte) 0xfc && dataRead[2] == (byte) 0xec) {
                // A middle byte of 0xaa means no action here; any other value makes the code send
                // the verify command again.
                if (dataRead[1] != (byte) 0xaa) {
                    MyLog.info("send password");
                    sendVerifyCmd();
                }
            }
        } else if ((dataRead != null) && (dataRead.length == 6)) {
            if (dataRead[0] == (byte) 0xfc && dataRead[5] == (byte) 0xec) {
                MyLog.debug("Get verify response: " + ByteUtiles.byteArraytoDecString(dataRead));
                // Bytes 1 to 4 are read as an unsigned big-endian 32-bit value. For example, 00 00
                // 01 02 gives 258.
                int verifyValue = ((dataRead[1] & 0xff) << 24) + ((dataRead[2] & 0xff) << 16)
                        + ((dataRead[3] & 0xff) << 8)
                        + (dataRead[4] & 0xff);
                MyLog.debug("Get verify X: " + verifyValue);
                // Uses int arithmetic, so large challenges wrap around modulo 2^32 before the four
                // bytes are extracted.
                int password = verifyValue * 6 + 1193046;
                MyLog.debug("send password: " + password);
                byte[] bytes = new byte[7];
                bytes[0] = ByteUtiles.intToByte(0xff);
                bytes[1] = ByteUtiles.intToByte(0xbb);
                // The password goes out big-endian, most significant byte first, framed by ff bb
                // ... ec.
                bytes[2] = ByteUtiles.intToByte(password >> 24);
                bytes[3] = ByteUtiles.intToByte(password >> 16);
                bytes[4] = ByteUtiles.intToByte(password >> 8);
                bytes[5] = ByteUtiles.intToByte(password);
                bytes[6] = ByteUtiles.intToByte(0xec);
                sendDataToDevice(bytes);
            }
        } else if ((dataRead != null) && (dataRead.length == 18)) {
            // Accepted only when the frame starts with fc, ends with ec, and its second byte is
            // not 0xaa.
            if (dataRead[0] == (byte) 0xfc && dataRead[1] != (byte) 0xaa && dataRead[17] == (byte) 0xec) {
                // The first accepted data frame completes the connection: it builds fixed
                // DeviceSettings and reports CONNECTED before the frame is decoded.
                if (!initFinished) {
                    initFinished = true;
                    deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
                            1, 8, 1,
                            0, 0, (byte) 1, (byte) 0x0, (byte) (0x01));
                    MyLog.info("DeviceSettings: " + deviceSettings.toString());
                    callback_onConnected(deviceSettings);
                }
                decodeSportDaten(dataRead);
            }
        }
    }

    private void decodeSportDaten(byte[] dataRead) {
        // Byte 3 holds minutes and byte 4 holds seconds. For example, 2 and 5 give 125 s, which
        // splits back into 2 min 5 s.
        int second = ((dataRead[3] & 0xff) * 60) + (dataRead[4] & 0xff);
        int zeit_minute = second / 60;
        int zeit_second = second % 60;

        int rpm = ((dataRead[5] & 0xff) << 8) + (dataRead[6] & 0xff);
        // Big-endian count of tens of metres. For example, 00 0c is 12, which gives 120 m.
        int distanceInMeter = (int) (((((dataRead[7] & 0xff) << 8) + (dataRead[8] & 0xff))) * 10f);
        int strokes = (dataRead[9] & 0xff);
        // Big-endian count of tenths, truncated. For example, 01 2c is 300, which gives 30.
        int calorie = (int) (((((dataRead[10] & 0xff) << 8) + (dataRead[11] & 0xff))) / 10f);
        int spm = ((dataRead[12] & 0xff) << 8) + (dataRead[13] & 0xff);
        float watt = 0.0f;
        // Watt stays 0.0, and bytes 2, 14 and 16 are not read.
        int speed =  (dataRead[15] & 0xff);

        aktuelleSportDaten = new SportData(System.currentTimeMillis()
                , zeit_minute
                , zeit_second
                , distanceInMeter
                , calorie
                , 0
                , strokes
                , rpm
                , watt
                , 0
                , level
                , 0
                , spm
                , speed
                , SportDataTyp.Sport
                , 0
                , 0);
        aktuelleSportDaten.setSportTarget(sportTarget);
        // Values reported to the callback; only the stroke count is passed through while no workout is active
        SportData currentSportDaten = new SportData(System.currentTimeMillis()
                , 0
                , 0
                , 0
                , 0
                , 0
                , strokes
                , 0
                , 0.0f
                , 0
                , 0.0f
                , 0
                , 0
                , 0
                , SportDataTyp.Sport
                , 0
                , 0);
        // While a workout is active, cumulative values are reported as differences from the
        // baseline. For example, 55 strokes now minus 40 at start reports 15. RPM, SPM, speed and
        // level are passed through unchanged.
        if (startSportDaten.getAktiv() == 1) {
            currentSportDaten.setAktiv(1);
            currentSportDaten.setAllTimeInSecond(aktuelleSportDaten.getAllTimeInSecond() - startSportDaten.getAllTimeInSecond());
            currentSportDaten.setRpm(aktuelleSportDaten.getRpm());
            currentSportDaten.setSpm(aktuelleSportDaten.getSpm());
            currentSportDaten.setDistanceInMeter(aktuelleSportDaten.getDistanceInMeter() - startSportDaten.getDistanceInMeter());
            currentSportDaten.setCalorie(aktuelleSportDaten.getCalorie() - startSportDaten.getCalorie());
            currentSportDaten.setStrokes(aktuelleSportDaten.getStrokes() - startSportDaten.getStrokes());
            currentSportDaten.setSpeed(aktuelleSportDaten.getSpeed());
            currentSportDaten.setSportDataTyp(SportDataTyp.Sport);
            currentSportDaten.setLevel(aktuelleSportDaten.getLevel());
        }
        MyLog.info(currentSportDaten.toString());
        if (callback == null) { return; }
        callback.onSportData(currentSportDaten);
    }

    /**
     * Called on each protocol connect. Any previous executor is shut down before a new one is
     * created, so only one polling task is scheduled. The workout state is also reset.
     */
    private void startSportDataRefresh() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = false;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
        mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
        mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable , updateSportInfoTime, updateSportInfoTime, TimeUnit.MILLISECONDS);
        setResetSport();
    }

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Failed RSSI reads are dropped without a callback.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    /**
     * Shutdown stops new periodic runs. The flag also stops a run that has already started.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = true;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
    }

    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        final byte[] dataRead = characteristic.getValue();
        // Empty or null notifications are dropped before dispatch, so command_BT_ReadURAT does not
        // reset the timeout for them.
        if ((dataRead != null) && (dataRead.length > 0)) {
            command_BT_ReadURAT(dataRead);
        }
    }

    @Override
    public void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt,
                                                     BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
    }

    @Override
    protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt,
                                                       BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        // Successful reads go through the same frame dispatch as notifications.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            final byte[] dataRead = characteristic.getValue();
            if ((dataRead != null) && (dataRead.length > 0)) {
                command_BT_ReadURAT(dataRead);
            }
        }
    }

    @Override
    protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
    }

    @Override
    protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        MyLog.info("newState: " + newState);
        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }
        // The timeout started here covers service discovery until the first write or frame.
        if (newState == BluetoothProfile.STATE_CONNECTED) {   //2
            internScanAktiv = false;
            MyLog.info("Connected to GATT server.");
            startTimeOut();
            MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {  //0
            // GATT status 133 while no internal scan is running starts a new search instead of
            // reporting a disconnect.
            if (internScanAktiv == false && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {
                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // The lost connection is reported only when a workout has been started.
                if (startSportDaten.getAktiv() != 0) {
                    MyLog.info("Workout aktiv -> send Error");
                    // callback_onError also calls command_BT_Disconnected for this error, so the
                    // connection is torn down in both branches.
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
            MyLog.info("onServicesDiscovered success: " + status);
            // Reports Rx characteristic not found when no matching characteristic exists, which
            // also disconnects through callback_onError.
            if (findService(mBluetoothGatt.getServices())) {
                command_BT_Connected();
            } else {
                callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            }
        } else {
            MyLog.info("onServicesDiscovered received: " + status);
        }
    }

    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.CONNECTED);
        if (callback == null) { return; }
        callback.onConnected(deviceSettings);
    }

    @Override
    protected void callback_onDisconnected() {
        if (callback == null) { return; }
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose() {
        if (callback == null) { return; }
        callback.onClosed();
    }

    @Override
    protected void callback_onError(final Connector_Error error) {
        MyLog.info("" + error.toString());
        // Permission errors skip the disconnect, because command_BT_Disconnected itself reports
        // that error and would otherwise call back into this method again and again.
        if (error != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }
        if (callback == null) { return; }
        callback.onError(error);
    }

    @Override
    protected void callback_onMessage(final String message) {
        if (callback == null) { return; }
        callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice newStateDevice) {
        if (callback == null) {  return; }
        callback.onConnectionStateChange(newStateDevice);
    }



    @Override
    public void setSettings(Connector_Base_Helper sett) {
        // Replaces the helper passed to the constructor.
        connector_base_helper = sett;

    }

    @Override
    protected void callback_onRSSI(int RSSI) {
        if (callback == null) { return; }
        callback.onRSSI(RSSI);
    }

    @Override
    public void setWeiterStartSport(int counter) {


    }

    @Override
    public void setStartSport() {
        MyLog.info("");
        // The current reading becomes the baseline through copyTo, so the next decoded frame
        // reports values counted from this moment.
        aktuelleSportDaten.copyTo(startSportDaten);
        level = 1;
        startSportDaten.setAktiv(1);
        startSportDaten.setLevel(level);
    }

    @Override
    public void setPauseSport() {
        // Clears the active flag, so readings go back to strokes only and a lost connection no
        // longer raises an error. A later start takes a new baseline.
        MyLog.info("");
        level = 1;
        startSportDaten.setAktiv(0);
        startSportDaten.setLevel(level);
    }

    @Override
    public void setResetSport() {
        MyLog.info("");
        level = 1;
        startSportDaten.setAktiv(0);
        startSportDaten.setLevel(level);
    }

    @Override
    public void setUseWatt(boolean newUseWatt) {
        MyLog.info("");

    }

    @Override
    public void setWatt(float newWatt) {
        MyLog.info("");

    }

    @Override
    public void setLevel(float newLevel) {
        MyLog.info("");
        // The cast truncates, so 3.7 becomes level 3.
        level = (int) newLevel;
    }

    @Override
    public void setIncline(float newIncline) {
        MyLog.info("");
    }

    @Override
    public void setLevelIncline(float newLevel, float newIncline) {
        MyLog.info("New level:" + newLevel + "New incline:" + newIncline);
        // Incline is only logged; only the level is stored.
        level = (int) newLevel;
    }

    @Override
    public void destroy() {
        MyLog.info("");
        // Closes the GATT link and stops polling before the base class teardown runs.
        command_BT_Close();
        super.onDestroy();
    }


}
