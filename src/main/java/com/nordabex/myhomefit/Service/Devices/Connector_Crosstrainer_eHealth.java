/*
 * Drives a Bluetooth LE crosstrainer over a serial-style GATT service: after connecting, it
 * subscribes to the read characteristic, probes the device, initialises it, then polls workout
 * data and turns each reply into a SportData callback. Outgoing frames all start with 0xF2, carry
 * a command byte, a payload-length byte and a trailing checksum. The probe and init frames are
 * written directly, while later frames go into a shared queue that a scheduled task sends one at a
 * time. A frame leaves the queue only when its write is confirmed or after 20 attempts. Incoming
 * frames are dispatched by their second byte, and user-info replies step a small state counter
 * through set-user, read-user and quick-start.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

/**
 * Connector for the eHealth crosstrainer protocol. Connection flow: connected state triggers
 * service discovery, which enables notifications on the read characteristic; a successful
 * descriptor write starts a 500 ms probe loop that ends when the device answers 0xD0. Replies
 * arrive in command_BT_ReadURAT, and queued commands are drained by UpdateSportInfo on its own
 * executor thread.
 */
public class Connector_Crosstrainer_eHealth extends Connector_Base {
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable-notification
     * value to it makes the device push reads to onCharacteristicChanged.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_PORT = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Handshake step for 0xD2 (user-info) replies: 0 sends the user profile next, 1 re-reads user
     * info, 2 sends quick start, and 3 stops the chain so that later 0xD2 replies change nothing.
     */
    private int bSetUser;

    private final Handler mTestDeviceConnection_Handler;
    private final Runnable mTestDeviceConnection_Runnable;
    private boolean removeTestDeviceConnection_Handler;
    /**
     * Polling period of the send task in milliseconds: 50 * 9 = 450 ms. After a failed write, the
     * task shortens the next wait to 450 - 250 = 200 ms.
     */
    final long updateSportInfoTime = 50 * 9;
    private Timer mTimeoutRestart;
    private final Runnable mUpdateSportInfo_Runnable;
    private boolean removeUpdateSportInfo_Handler;
    private ScheduledFuture<?> mUpdateSportInfoFutureTask;
    private ScheduledExecutorService mUpdateSportInfoExecutor;
    private DeviceSettings deviceSettings;
    /**
     * Probe counter for TestDeviceConnection. Because it is static, every instance of this
     * connector shares it, and it is reset only when it reaches 15.
     */
    private static int mConnectRetry;
    /**
     * FIFO of frames waiting to be written. The head is resent on every tick until
     * onCharacteristicWrite removes it. Access is synchronized on the list itself, because the
     * executor thread and the GATT callbacks both touch it.
     */
    private final List<BluetoothDataModel> mListDate;
    /**
     * Resistance level most recently decoded from a sport-data frame; setWeiterStartSport copies
     * it into saveLevel.
     */
    private int level;
    /**
     * Level to restore once a resume restart has brought the device back to zero time.
     */
    private int saveLevel;
    /**
     * Milliseconds until the resume timer gives up and marks the resume as finished, even if the
     * device never confirmed it.
     */
    final long timeOutRestart = 5000;

    /**
     * Resume bookkeeping: Neu holds the counter requested by setWeiterStartSport, and Aktiv
     * catches up when the resume completes or times out. The two differ only while a resume is in
     * progress, and every sport frame carries Aktiv.
     */
    private int weiterStartCounterAktiv;
    private int weiterStartCounterNeu;

    /**
     * Play mode from the latest sport frame (byte 18 modulo 16), forced to 1 during a resume. A
     * nonzero value makes a disconnect report BluetoothConnection_Lost instead of a plain
     * disconnect.
     */
    private int playMode;
    /**
     * Creates the probe handler on the current thread's Looper, so the instance must be built on a
     * thread that has one. The queue is wrapped with Collections.synchronizedList, and the resume
     * counters start equal, meaning no resume is pending.
     */
    public Connector_Crosstrainer_eHealth(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface connector_interface) {
        super(context, connector_base_helper, connector_interface);

        mTestDeviceConnection_Handler = new Handler();
        mTestDeviceConnection_Runnable = new TestDeviceConnection(this);
        removeTestDeviceConnection_Handler = false;

        mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
        removeUpdateSportInfo_Handler = false;
        this.deviceSettings = null;
        mListDate = Collections.synchronizedList(new ArrayList<>());

        this.saveLevel = 0;
        this.weiterStartCounterAktiv = 0;
        this.weiterStartCounterNeu = 0;
        this.playMode = 0;
    }

    /**
     * Runs after notifications are enabled. It reports PROTOCOL_CONNECTING and schedules the first
     * probe 500 ms later, clearing the stop flag so the probe loop can post itself again.
     */
    private void command_BT_Connected() {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

        removeTestDeviceConnection_Handler = false;
        mTestDeviceConnection_Handler.postDelayed(mTestDeviceConnection_Runnable, 500);
    }

    /**
     * Resets the base timeout, reports RSSI 0 and a disconnect, and then fully closes the GATT
     * connection. Every error except missing permission ends up here through callback_onError.
     */
    private void command_BT_Disconnected() {
        MyLog.info("");

        resetTimeOut();
        callback_onRSSI(0);
        callback_onDisconnected();

        command_BT_Close();
    }

    /**
     * Stops the probe loop and the send executor first, so nothing is written while the GATT is
     * being torn down. If permission is missing, the method returns early with the GATT still open
     * and the connection fields still set. Because callback_onError does not disconnect for a
     * permission error, this path cannot recurse.
     */
    private void command_BT_Close() {
        MyLog.info("");

        clearConnectCallbacks();
        resetTimeOutRestart();
        // A true result from this check is treated as missing Bluetooth permission, here and in
        // every other permission check in this class.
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

        // Clearing mBluetoothInfo makes every later send_command fail with BluetoothInfo_Null
        // until a new connection sets it.
        this.mBluetooth_Connected_DeviceAddress = null;
        this.mBluetooth_Connected_DeviceName = null;
        this.mBluetoothInfo = null;
        this.deviceSettings = null;

        callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
    }

    /**
     * Central receive handler. Each frame is dispatched on its second byte, and for most types a
     * checksum at a fixed offset is required. Any exception, such as an index past the end of a
     * short frame, is only logged, so a bad frame never breaks the connection.
     */
    private void command_BT_ReadURAT(byte[] bArr) {
        // Every received frame restarts the base class's timeout, so a device that keeps sending
        // frames is never timed out.
        startTimeOut();

        try {
            MyLog.info("bArr[1]=" + ByteUtiles.byteToint(bArr[1]) + " Länge=" + bArr.length + " (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
            // 0xDE is an error report from the device. Reporting it through callback_onError also
            // closes the connection.
            if (bArr[1] == (byte) 0xDE) {
                callback_onError(Connector_Error.Device_Send_Error);
                MyLog.error("Connection Error : " + ByteUtiles.byteToint(bArr[3]));
            } else if (bArr[1] == (byte) 0xD0 && (ByteUtiles.byteChecksum(bArr) == bArr[3])) {
                MyLog.info("Device Test success");
                MyLog.info("RAW Device Test: (" + ByteUtiles.byteArraytoHexString(bArr) + ")");

                this.bSetUser = 0;

                clearConnectCallbacks();
                callback_onMessage(context.getString(R.string.connector_ehealth_message_1));

                command_InitDevice();
            } else if (bArr[1] == (byte) 0xD1 && (ByteUtiles.byteChecksum(bArr) == bArr[15])) {
                MyLog.info("Init Device success");
                callback_onMessage(context.getString(R.string.connector_ehealth_message_2));

                MyLog.info("RAW DeviceSettings: (" + ByteUtiles.byteArraytoHexString(bArr) + ")");

                this.deviceSettings = new DeviceSettings(this.mBluetooth_Connected_DeviceName, this.mBluetooth_Connected_DeviceAddress,
                        (short) 1,
                        ByteUtiles.byteToint(bArr[5]),
                        (short) 1,
                        ByteUtiles.byteToint(bArr[6]),
                        (short) (20 * 100),
                        bArr[4],
                        bArr[3],
                        (byte) 1
                );
                MyLog.info("DeviceSettings: " + this.deviceSettings);
                // Drops any frames left from an earlier session, so the new poll loop starts with
                // an empty queue.
                mListDate.clear();

                startSportDataRefresh();
            } else if (bArr[1] == (byte) 0xD2) {
                MyLog.info("Age: " + ByteUtiles.byteToint(bArr[5]) + " Gender: " + ByteUtiles.byteToint(bArr[6]) + " Weight: " + ByteUtiles.byteToint(bArr[8]) + " Height: " + ByteUtiles.byteToint(bArr[10]));

                if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                    MyLog.info("RAW ReadUser: (" + ByteUtiles.byteArraytoHexString(bArr) + ")");

                if (bSetUser == 0) {
                    bSetUser = 1;
                    MyLog.info("Next->Set User");
                    command_setUser();
                } else if (bSetUser == 1) {
                    bSetUser = 2;
                    MyLog.info("Next->read User");
                    command_readUserInfo();
                } else if (bSetUser == 2) {
                    bSetUser = 3;
                    MyLog.info("Next->Quickstart");
                    command_Quickstart();
                }
            } else if (bArr[1] == (byte) 0xD3 && (ByteUtiles.byteChecksum(bArr) == bArr[19])) {
                if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                    MyLog.info("RAW Sportdata: (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
                decodeSportDaten(bArr);
            } else if (bArr[1] == (byte) 0xC1 && (ByteUtiles.byteChecksum(bArr) == bArr[5])) {
                MyLog.error("Antwort korrekt: " + bArr[3]);
                this.callback_onConnected(this.deviceSettings);
            } else if (bArr[1] == (byte) 0xD4 && (ByteUtiles.byteChecksum(bArr) == bArr[5])) {
                MyLog.error("Antwort " + bArr[3]);
                this.callback_onConnected(this.deviceSettings);

            } else if (ByteUtiles.byteChecksum(bArr) != bArr[bArr.length - 1]) {
                MyLog.error("ChecksumError bArr[1]=" + ByteUtiles.byteToint(bArr[1]) + " Länge=" + bArr.length + " (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
            } else {
                MyLog.error("Unbekannt bArr[1]=" + ByteUtiles.byteToint(bArr[1]) + " Länge=" + bArr.length + " (" + ByteUtiles.byteArraytoHexString(bArr) + ")");
            }
        } catch (Exception e) {
            MyLog.error(e.getMessage());
        }
    }

    /**
     * Decodes a 0xD3 frame into SportData. Byte pairs are big-endian (high byte times 256 plus low
     * byte). When a resume is pending, the method also drives the restart sequence before handing
     * the data to the callback.
     */
    private void decodeSportDaten(byte[] bArr) {

        int minutenFaktor = 60;
        int sekundenFaktor = 1;
        int maxTimeSeg = 60 * 99;
        // Bytes 3 and 4 are taken as minutes and seconds and subtracted from 99 minutes (5940 s).
        // For example, 10 and 30 give 5940 - 630 = 5310, which yields minuten 88 and sekunden 30.
        int remaningSeg = maxTimeSeg - ((ByteUtiles.byteToint(bArr[3]) * minutenFaktor * sekundenFaktor) + (ByteUtiles.byteToint(bArr[4]) * sekundenFaktor));

        int minuten = remaningSeg / minutenFaktor;
        int sekunden = remaningSeg % minutenFaktor;

        // Bytes 5 and 6, scaled by 10: 0x01 and 0x2C give (256 + 44) * 10 = 3000.
        int entfernung = ((ByteUtiles.byteToint(bArr[5]) * 256) + ByteUtiles.byteToint(bArr[6])) * 10;
        int kalorien = (ByteUtiles.byteToint(bArr[7]) * 256) + ByteUtiles.byteToint(bArr[8]);

        int leistung = (ByteUtiles.byteToint(bArr[9]) * 256) + ByteUtiles.byteToint(bArr[10]);
        int puls = ByteUtiles.byteToint(bArr[11]);
        // Bytes 12 and 13, in tenths: 0x00 and 0x7D give 125 / 10 = 12.5.
        float geschvindigkeit = ((ByteUtiles.byteToint(bArr[12]) * 256) + ByteUtiles.byteToint(bArr[13])) / 10f;
        level = ByteUtiles.byteToint(bArr[15]);
        int rpm = (ByteUtiles.byteToint(bArr[16]) * 256) + ByteUtiles.byteToint(bArr[17]);
        // play mode as reported by the device, before a restart may override it
        int geraetPlayMode = playMode = (ByteUtiles.byteToint(bArr[18])) % 16;

        // While a resume is pending, the reported mode is forced to 1, so the disconnect handling
        // still treats the workout as active.
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("weiterstart: aktiv ist: " + playMode + "->" + 1);
            playMode = 1;
        }

        SportData sportData = new SportData(System.currentTimeMillis(), minuten, sekunden, entfernung, kalorien, leistung, puls, 0,
                geschvindigkeit, 0, level, rpm, 0, playMode, SportDataTyp.Sport, 0, 0);
        // The hint marks frames that belong to a resume. The restart checks below run only while
        // the total time reported by SportData is under 5 seconds.
        if (weiterStartCounterAktiv != weiterStartCounterNeu) {
            MyLog.info("Weiterstart aktiv");
            sportData.setHint(SportData.HINT_WEITERSTART);

            if (sportData.getAllTimeInSecond() < 5) {
                // The device left mode 0, so the restart took effect: the counters are made equal,
                // which ends the resume, and the fallback timer is cancelled. If the device is
                // still in mode 0, Start and the saved level are queued again. Duplicate
                // suppression keeps repeated frames from stacking up identical commands.
                if (geraetPlayMode != 0) {
                    MyLog.info("Weiterstart beended");
                    weiterStartCounterAktiv = weiterStartCounterNeu;
                    resetTimeOutRestart();
                } else {
                    MyLog.info("Weiterstart reset erfolgt -> Start + SetLevel: " + saveLevel);
                    command_Start();
                    command_Level(saveLevel);
                }
            }
        }
        // Frames carry Aktiv rather than Neu, so a listener sees the new counter only once the
        // resume has completed or timed out.
        sportData.setWeiterStartCounter(weiterStartCounterAktiv);
        if (callback == null)
            return;
        callback.onSportData(sportData);

    }

    /**
     * Writes one frame to the write characteristic without response and returns whether Android
     * accepted the write. Each precondition failure raises callback_onError, which closes the
     * connection. A false return from writeCharacteristic, such as a busy stack, only logs, so the
     * caller can retry.
     */
    private boolean send_command(byte[] data) {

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

        BluetoothGattCharacteristic bluetoothGattCharacteristic = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (bluetoothGattCharacteristic == null) {
            MyLog.error("Tx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
            return false;
        } else {

            bluetoothGattCharacteristic.setValue(data);
            // With no-response writes, onCharacteristicWrite still fires locally, and that
            // callback is what removes the frame from the queue.
            bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            boolean writeCharacteristic = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
            if (!writeCharacteristic) {
                MyLog.debug("Tx charateristic write error or busy");
            }

            return writeCharacteristic;
        }
    }

    /**
     * Write-completion handler. Whatever the status, it removes the head of the queue, assuming
     * the head is the frame just written. A failed write therefore is not retried. Directly
     * written probe and init frames also remove the head if the queue happens to hold anything.
     */
    private void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String data;
            if (characteristic != null && characteristic.getValue() != null) {
                data = ByteUtiles.byteArraytoHexString(characteristic.getValue());
            } else {
                data = "";
            }
            MyLog.info("sendquit positiv Data: " + data);
        } else {
            MyLog.warn("sendquit negativ");
        }

        // The lock matches the one UpdateSportInfo holds, so the isEmpty check and the remove act
        // on the same head.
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
     * Enables notifications on the read characteristic, first locally and then by writing the CCC
     * descriptor on the device. Only the descriptor write result is checked, and its completion
     * callback continues the connection in btGattCallback_onDescriptorWrite.
     */
    private void setCharacteristicNotification() {
        MyLog.info("");

        if (mBluetoothGatt == null) {
            MyLog.error("mBluetoothGatt null");
            callback_onError(Connector_Error.BluetoothGatt_Null);
            return;
        }

        if (Utils.checkAndroid12BluetoothPermission(context)) {
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        BluetoothGattService gattService = mBluetoothGatt.getService(SERIAL_PORT);
        if (gattService == null) {
            MyLog.error("Service not found!");
            callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
            return;
        }

        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (characteristic == null) {
            MyLog.error("Rx charateristic not found!");
            callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
            return;
        }

        // The local registration result is only logged; the flow depends on the descriptor write
        // below.
        boolean bCharacteristicNotification = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        MyLog.info("Characteristic Notification=" + bCharacteristicNotification);

        // If the characteristic lacks the 0x2902 descriptor, getDescriptor returns null and the
        // next line throws.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean writeDescriptor = mBluetoothGatt.writeDescriptor(descriptor);
        MyLog.info("writeDescriptor=" + writeDescriptor);

        if (!writeDescriptor) {
            callback_onError(Connector_Error.BluetoothGatt_Descriptor_Not_Initiated);
            return;
        }

    }

    // BluetoothGattCallback

    @Override
    protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback_onRSSI(rssi);
        }
    }

    /**
     * Notifications from the read characteristic are the normal path for device replies, and other
     * UUIDs are ignored.
     */
    @Override
    protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
        if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
            command_BT_ReadURAT(characteristic.getValue());
        }
    }

    /**
     * The write status is forwarded so the send queue can drop its head.
     */
    @Override
    protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
        onCharacteristicWrite(gatt, characteristic, status);
    }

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
     * A successful subscription is the trigger that starts the probe loop. A failed status leaves
     * the connection stalled until the base timeout fires.
     */
    @Override
    protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            command_BT_Connected();
        }
    }

    /**
     * Handles link changes. On connect, it starts the base timeout and service discovery. On
     * disconnect with GATT status 133, and no internal scan already running, it starts a new
     * device search instead of reporting a disconnect.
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

            // internScanAktiv is set false on connect, so the first 133 after a connection starts
            // a search. While that search is running, another disconnect falls through to the
            // normal handling.
            if (!internScanAktiv && status == 133) {
                MyLog.info("Error 133 From GATT -> Start Scan");
                callback_onConnectionStateChange(StateDevice.SEARCHING);
                command_SearchDevice();
            } else {

                internScanAktiv = false;
                callback_onConnectionStateChange(StateDevice.NONE);
                // During a workout the loss is reported as an error. callback_onError still calls
                // command_BT_Disconnected, so either branch ends with the GATT closed.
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
     * A failed discovery only logs, so the connection waits for the base timeout.
     */
    @Override
    protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            setCharacteristicNotification();
        } else {
            MyLog.warn("onServicesDiscovered received: " + status);
        }
    }
    // End Bluetoothgattcallback

    // Callback
    @Override
    protected void callback_onConnected(DeviceSettings deviceSettings) {
        MyLog.info("");
        callback_onConnectionStateChange(StateDevice.CONNECTED);

        if (callback == null)
            return;
        callback.onConnected(deviceSettings);
    }

    @Override
    protected void callback_onDisconnected() {
        if (callback == null)
            return;
        callback.onDisconnected();
    }

    @Override
    protected void callback_onClose() {
        if (callback == null)
            return;
        callback.onClosed();
    }

    /**
     * Every error other than missing permission tears the connection down before the listener is
     * told. The permission case is excluded because command_BT_Close raises it itself, and
     * disconnecting again would loop.
     */
    @Override
    protected void callback_onError(Connector_Error error) {
        MyLog.info("" + error.toString());
        if (error != Connector_Error.Bluetooth_No_Permission) {
            command_BT_Disconnected();
        }

        if (callback == null)
            return;
        this.callback.onError(error);
    }

    @Override
    protected void callback_onMessage(String message) {
        if (callback == null)
            return;
        this.callback.onMessage(message);
    }

    @Override
    protected void callback_onConnectionStateChange(StateDevice stateDevice) {
        if (callback == null)
            return;
        callback.onConnectionStateChange(stateDevice);
    }
    // END Callback

    @Override
    public void setSettings(Connector_Base_Helper connector_base_helper) {
        this.connector_base_helper = connector_base_helper;
    }

    @Override
    protected void callback_onRSSI(int rssi) {
        if (callback == null)
            return;
        callback.onRSSI(rssi);
    }

    // SPORT Start/Stop/Reset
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

    /**
     * Starts a resume: it records the requested counter and the current level, and arms the 5 s
     * fallback timer. It then queues Stop followed by a user-info read. Setting bSetUser to 2
     * makes the next 0xD2 reply send quick start, and decodeSportDaten then restores the saved
     * level.
     */
    @Override
    public void setWeiterStartSport(int counter) {
        MyLog.info("WeiterStart beginnt Counter: " + counter + " akt. Level: " + level);
        this.weiterStartCounterNeu = counter;
        this.saveLevel = level;
        startTimeOutRestart();
        this.bSetUser = 2;
        command_Stop();
        command_readUserInfo();
    }

    /**
     * Equal resume counters cancel any pending resume, and bSetUser 0 restarts the full user
     * handshake from the next 0xD2 reply.
     */
    @Override
    public void setResetSport() {
        MyLog.info("");
        this.bSetUser = 0;
        this.weiterStartCounterAktiv = 0;
        this.weiterStartCounterNeu = 0;
        command_readUserInfo();
    }

    // Nicht vorhanden
    @Override
    public void setUseWatt(boolean _useWatt) {
        MyLog.info("");
    }

    @Override
    public void setWatt(float _tempWatt) {
        MyLog.info("");
    }

    // Level/Incline
    @Override
    public void setLevel(float lev) {
        MyLog.info("level:" + lev);
        command_Level((int) lev);
    }

    /**
     * Incline uses the same 0x04 sub-command as level, with the level byte left at 0.
     */
    @Override
    public void setIncline(float nWert) {
        MyLog.info("incline:" + nWert);
        command_IncLine((int) nWert);
    }

    @Override
    public void setLevelIncline(float lev, float nWert) {
        MyLog.info("New level:" + lev + "New incline:" + nWert);
        command_LevelIncLine((int) lev, (int) nWert);
    }

    // Destroy
    @Override
    public void destroy() {
        MyLog.info("");
        command_BT_Close();
        super.onDestroy();
    }

    /**
     * Probe frame of 4 bytes with no payload (length byte 0x00). It is written directly rather
     * than queued, and the base timeout starts only if Android accepted the write.
     */
    private void command_TestDevice() {
        MyLog.info("");
        byte[] data = new byte[4];
        data[0] = (byte) 0xF2;
        data[1] = (byte) 0xC0;
        data[2] = (byte) 0x00;
        // The checksum is computed while the last byte is still zero, and the same pattern is used
        // in every frame builder here.
        data[3] = ByteUtiles.byteChecksum(data);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(data) + ")");
        if (send_command(data))
            startTimeOut();
    }

    /**
     * Init frame with 5 payload bytes (0x05), written directly after a successful probe. The
     * device answers with 0xD1.
     */
    private void command_InitDevice() {
        MyLog.info("");
        byte[] data = new byte[9];
        data[0] = (byte) 0xF2;
        data[1] = (byte) 0xC1;
        data[2] = (byte) 0x05;
        data[3] = (byte) 0x01;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
        data[8] = ByteUtiles.byteChecksum(data);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(data) + ")");
        if (send_command(data))
            startTimeOut();
    }

    /**
     * Poll frame of 11 bytes with sub-command 0. It is queued only when the queue is empty, so it
     * needs no duplicate check. The device answers with 0xD3 sport data.
     */
    private void command_GetData() {
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();

        byte[] data = new byte[11];
        data[0] = (byte) 0xF2;
        data[1] = (byte) 0xC3;
        data[2] = (byte) 0x07;

        data[3] = (byte) 0x00;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
        data[8] = (byte) 0x00;
        data[9] = (byte) 0x00;

        data[10] = ByteUtiles.byteChecksum(data);

        bluetoothDataModel.setData(data);
        mListDate.add(bluetoothDataModel);
    }

    /**
     * User-info read (0xC2 with one payload byte, 0). It is skipped if an identical frame is
     * already queued, so repeated resets do not pile up reads.
     */
    private void command_readUserInfo() {
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();

        byte[] data = new byte[5];
        data[0] = (byte) 0xF2;
        data[1] = (byte) 0xC2;
        data[2] = 0x01;

        data[3] = (byte) 0x00;
        data[4] = ByteUtiles.byteChecksum(data);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(data) + ")");
        bluetoothDataModel.setData(data);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    /**
     * Quick-start frame with 13 payload bytes (0x0D). It is queued when the third 0xD2 reply
     * arrives in the handshake.
     */
    private void command_Quickstart() {
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();

        byte[] data = new byte[17];
        data[0] = (byte) 0xF2;
        data[1] = (byte) 0xC4;
        data[2] = (byte) 0x0D;
        data[3] = (byte) 0x00;
        data[4] = (byte) 0x63;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
        data[8] = (byte) 0x00;
        data[9] = (byte) 0x00;
        data[10] = (byte) 0x00;
        data[11] = (byte) 0x00;
        data[12] = (byte) 0x00;
        data[13] = (byte) 0x00;
        data[14] = (byte) 0x00;
        data[15] = (byte) 0x00;

        data[16] = ByteUtiles.byteChecksum(data);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(data) + ")");
        bluetoothDataModel.setData(data);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);

        }
    }

    /**
     * Builds the user-profile frame: 0xC2 with 15 payload bytes and sub-command 1. Age, gender,
     * weight and height each go into one byte at indices 6, 7, 9 and 11, with zero bytes between
     * them. The defaults 26/1/51/161 are used when no helper, user or birthday is available.
     */
    private void command_setUser() {

        int age = 26;
        int gender = 1;
        int weight = 51;
        int height = 161;

        if (connector_base_helper != null && connector_base_helper.getUser() != null && connector_base_helper.getUser().getBirthday() != null) {
            // Age is the difference of calendar years only, so before this year's birthday it
            // comes out one higher than the true age.
            age = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
            gender = connector_base_helper.getUser().getSex();
            weight = (int) connector_base_helper.getUser().getWeight();
            height = connector_base_helper.getUser().getHeight();
        }

        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();

        byte[] data = new byte[19];

        data[0] = (byte) 0xF2;
        data[1] = (byte) 0xC2;
        data[2] = (byte) 0x0F;

        data[3] = (byte) 0x01;
        data[4] = (byte) 0x00;

        data[5] = (byte) 0x00;
        data[6] = ByteUtiles.intToByte(age);

        data[7] = ByteUtiles.intToByte(gender);
        data[8] = (byte) 0x00;

        data[9] = ByteUtiles.intToByte(weight);
        data[10] = (byte) 0x00;

        data[11] = ByteUtiles.intToByte(height);
        data[12] = (byte) 0x00;

        data[13] = (byte) 0x00;
        data[14] = (byte) 0x00;

        data[15] = (byte) 0x00;
        data[16] = (byte) 0x00;

        data[17] = (byte) 0x00;
        data[18] = ByteUtiles.byteChecksum(data);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(data) + ")");
        bluetoothDataModel.setData(data);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    /**
     * Start is the 0xC3 control frame with sub-command 1. Stop (0x02) and level/incline (0x04)
     * share the same 11-byte layout, as does the poll frame, which uses sub-command 0.
     */
    private void command_Start() {
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();

        byte[] data = new byte[11];
        data[0] = (byte) 0xF2;
        data[1] = (byte) 0xC3;
        data[2] = (byte) 0x07;

        data[3] = (byte) 0x01;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
        data[8] = (byte) 0x00;
        data[9] = (byte) 0x00;
        data[10] = ByteUtiles.byteChecksum(data);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(data) + ")");
        bluetoothDataModel.setData(data);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    private void command_Stop() {
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();

        byte[] data = new byte[11];
        data[0] = (byte) 0xF2;
        data[1] = (byte) 0xC3;
        data[2] = (byte) 0x07;

        data[3] = (byte) 0x02;
        data[4] = (byte) 0x00;
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
        data[8] = (byte) 0x00;
        data[9] = (byte) 0x00;
        data[10] = ByteUtiles.byteChecksum(data);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(data) + ")");
        bluetoothDataModel.setData(data);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    /**
     * Level goes into byte 4 and incline stays 0. This builder is also used by the resume sequence
     * to restore saveLevel.
     */
    private void command_Level(int level) {
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();

        byte[] data = new byte[11];
        data[0] = (byte) 0xF2;
        data[1] = (byte) 0xC3;
        data[2] = (byte) 0x07;

        data[3] = (byte) 0x04;
        data[4] = ByteUtiles.intToByte(level);
        data[5] = (byte) 0x00;
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
        data[8] = (byte) 0x00;
        data[9] = (byte) 0x00;

        data[10] = ByteUtiles.byteChecksum(data);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(data) + ")");
        bluetoothDataModel.setData(data);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    private void command_IncLine(int incline) {
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();

        byte[] data = new byte[11];
        data[0] = (byte) 0xF2;
        data[1] = (byte) 0xC3;
        data[2] = (byte) 0x07;

        data[3] = (byte) 0x04;
        data[4] = (byte) 0x00;
        data[5] = ByteUtiles.intToByte(incline);
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
        data[8] = (byte) 0x00;
        data[9] = (byte) 0x00;

        data[10] = ByteUtiles.byteChecksum(data);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(data) + ")");
        bluetoothDataModel.setData(data);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    /**
     * Sets level and incline in one frame: level in byte 4 and incline in byte 5.
     */
    private void command_LevelIncLine(int level, int incline) {
        BluetoothDataModel bluetoothDataModel = new BluetoothDataModel();

        byte[] data = new byte[11];
        data[0] = (byte) 0xF2;
        data[1] = (byte) 0xC3;
        data[2] = (byte) 0x07;

        data[3] = (byte) 0x04;
        data[4] = ByteUtiles.intToByte(level);
        data[5] = ByteUtiles.intToByte(incline);
        data[6] = (byte) 0x00;
        data[7] = (byte) 0x00;
        data[8] = (byte) 0x00;
        data[9] = (byte) 0x00;

        data[10] = ByteUtiles.byteChecksum(data);

        MyLog.info(" (" + ByteUtiles.byteArraytoHexString(data) + ")");
        bluetoothDataModel.setData(data);
        if (!contains(mListDate, bluetoothDataModel)) {
            mListDate.add(bluetoothDataModel);
        }
    }

    // Helper
    private boolean contains(List<BluetoothDataModel> listDate, BluetoothDataModel bluetoothDataModel) {
        // Compares frames by their byte content, not by object identity. The empty check runs
        // outside the lock, and the scan runs inside it, under the same monitor used by the send
        // task and the write callback.
        if (listDate == null || listDate.size() == 0) {
            return false;
        }

        synchronized (listDate) {
            for (int i = 0; i < listDate.size(); i++) {
                if (Arrays.equals(listDate.get(i).getData(), bluetoothDataModel.getData())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cancels the resume fallback timer if it exists; a pending TimerTask then never runs. The
     * method is called on close, when a resume finishes and before a new timer is started.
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
     * Arms a single daemon timer. After 5000 ms it sets Aktiv to Neu, ending the resume even if
     * the device never left mode 0. Any earlier timer is cancelled first, so only one can be
     * active.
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
     * Starts the send loop on a fresh single-thread executor, with the first run immediate and
     * then every 450 ms. It then resets the sport state, which queues the first user-info read.
     * The previous executor is shut down first, so two loops never drain the queue at once.
     */
    private void startSportDataRefresh() {
        MyLog.info("");
        removeUpdateSportInfo_Handler = false;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
        synchronized (this) {
            this.mUpdateSportInfoExecutor = Executors.newSingleThreadScheduledExecutor();
            mUpdateSportInfoFutureTask = this.mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, 0, updateSportInfoTime, TimeUnit.MILLISECONDS);
        }
        this.setResetSport();
    }

    /**
     * Stops both background loops. The flags make already-scheduled runs return immediately,
     * covering a run that slips past removeCallbacks or shutdown. A new connection must clear
     * these flags again, as command_BT_Connected and startSportDataRefresh do.
     */
    private void clearConnectCallbacks() {
        MyLog.info("");
        removeTestDeviceConnection_Handler = true;
        mTestDeviceConnection_Handler.removeCallbacks(mTestDeviceConnection_Runnable);
        removeUpdateSportInfo_Handler = true;
        if (mUpdateSportInfoExecutor != null) {
            mUpdateSportInfoExecutor.shutdown();
        }
    }

    /**
     * Replaces the send task's schedule with one whose first run comes after newInterval. Because
     * UpdateSportInfo calls this at the end of every run, the next run's delay is chosen each
     * time. Zero or negative values are ignored, and mUpdateSportInfoExecutor must already exist.
     */
    public synchronized void changeUpdateSportInfoInterval(final long newInterval) {
        if (newInterval > 0) {
            if (mUpdateSportInfoFutureTask != null) {
                mUpdateSportInfoFutureTask.cancel(true);
            }
            // After shutdown, scheduleAtFixedRate throws RejectedExecutionException, so calls made
            // after clearConnectCallbacks fail here.
            this.mUpdateSportInfoFutureTask = mUpdateSportInfoExecutor.scheduleAtFixedRate(mUpdateSportInfo_Runnable, newInterval, newInterval, TimeUnit.MILLISECONDS);
        }
    }

    // Runables
    private class TestDeviceConnection implements Runnable {

        final Connector_Crosstrainer_eHealth outerClass;

        TestDeviceConnection(Connector_Crosstrainer_eHealth outerClass) {
            this.outerClass = outerClass;

        }

        /**
         * Sends a probe every 500 ms until the device answers 0xD0 or the stop flag is set. After
         * the 14th probe, one run only waits 2000 ms and resets the counter, so a cycle is 14
         * probes followed by a longer pause.
         */
        @Override
        public void run() {
            mConnectRetry++;
            if (mConnectRetry < 15) {
                MyLog.info("Test Device Start");
                if (outerClass.removeTestDeviceConnection_Handler) {
                    MyLog.warn("TestDeviceConnection wird nicht mehr ausgeführt");
                    return;
                }
                outerClass.command_TestDevice();
                outerClass.mTestDeviceConnection_Handler.postDelayed(outerClass.mTestDeviceConnection_Runnable, 500);
            } else if (mConnectRetry == 15) {
                outerClass.mTestDeviceConnection_Handler.postDelayed(outerClass.mTestDeviceConnection_Runnable, 2000);
                mConnectRetry = 0;
                MyLog.warn("Connected Error Retry after 2000ms");
            }
        }
    }

    /**
     * One tick of the send loop. It makes sure the queue holds a frame, adding a poll frame if it
     * is empty, then writes the head or drops it after 20 attempts. Finally, it sets the delay
     * before the next tick: 200 ms after a failed write and 450 ms otherwise.
     */
    private class UpdateSportInfo implements Runnable {

        final Connector_Crosstrainer_eHealth outerClass;

        UpdateSportInfo(Connector_Crosstrainer_eHealth outerClass) {
            this.outerClass = outerClass;

        }

        @Override
        public void run() {

            boolean bData = false;
            if (outerClass.removeUpdateSportInfo_Handler) {
                MyLog.warn("Wird aber nicht mehr ausgeführt");
                return;
            }
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("mListDate.size " + mListDate.size());
            synchronized (outerClass.mListDate) {
                if (outerClass.mListDate.size() < 1) {
                    outerClass.command_GetData();
                }
                // The head stays queued until its write is confirmed, so this counter bounds
                // retries. On the 21st tick for the same frame, the frame is dropped and a write
                // error is raised, which also closes the connection.
                if (outerClass.mListDate.get(0).getSendCount() >= 20) {
                    MyLog.error("SendCount >= 20 mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.mListDate.get(0).getData()));
                    try {
                        outerClass.mListDate.remove(0);
                        outerClass.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
                    } catch (Exception e) {
                        MyLog.warn(e.getMessage());
                    }
                } else {
                    try {
                        outerClass.mListDate.get(0).setSendCount(outerClass.mListDate.get(0).getSendCount() + 1);
                        bData = outerClass.send_command(outerClass.mListDate.get(0).getData());
                    } catch (Exception e) {
                        MyLog.info(e.getMessage());
                    }

                    // A refused write, usually because the stack is busy, keeps the frame at the
                    // head with its count increased and retries sooner. The early return skips the
                    // 450 ms reschedule below.
                    if (!bData) {
                        MyLog.warn("Daten konnten nicht versendet werden");
                        outerClass.changeUpdateSportInfoInterval(updateSportInfoTime - 250);
                        return;
                    }
                }
            }

            // Reached after a successful write or after dropping a frame, and restores the normal
            // 450 ms spacing.
            outerClass.changeUpdateSportInfoInterval(updateSportInfoTime);
        }

    }

    //End Runables
}
