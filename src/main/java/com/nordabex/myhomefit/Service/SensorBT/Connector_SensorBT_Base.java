/*
 * Manages one Bluetooth LE GATT connection and passes every GATT event and connection error on to
 * abstract hooks that a subclass implements. A caller runs init_BT_Adapter and then connect.
 * _connect then does one of three things: it reuses the existing BluetoothGatt for the same
 * address, opens a new one, or, when the address differs and no GATT exists, first scans for the
 * stored device. Scan hits go to iBluetoothScanner, which may rewrite the stored address and stop
 * the scan. When the scan ends, a one-second timer forces a fresh connection. The flags
 * internScanAktiv and internConnectAktiv, the stored connection state and a 10-second timeout
 * timer coordinate scans, connection attempts and timeouts across the caller's thread, the GATT
 * callbacks and the timer threads.
 */
package com.nordabex.myhomefit.Service.SensorBT;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.nordabex.myhomefit.Activity.DeviceList.BluetoothScannerAPI19;
import com.nordabex.myhomefit.Activity.DeviceList.BluetoothScannerAPI21;
import com.nordabex.myhomefit.Activity.DeviceList.IBluetoothScanner;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.GattError;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Connector_SensorBT_Base extends Service {

    /**
     * Delay in milliseconds between the end of a scan and the forced connection attempt. It is
     * also the retry interval while a connection attempt is still pending.
     */
    final long SCAN_FOR_DEVICE_FINISHED_TIMER_TIME = 1000;

    /**
     * Holds the last newState from onConnectionStateChange. It starts at 0, which equals
     * BluetoothProfile.STATE_DISCONNECTED, so a scan that ends before any GATT callback can still
     * lead to a connection.
     */
    private int connectState;

    protected boolean internScanAktiv; // Whenn beim Scan ein Gerät gefunden wurde, wird vom Scan ein internConnect gestartet
    protected boolean internConnectAktiv; // Wenn gerade ein Verbindungsaufbau vom Scan aktiv ist

    /**
     * While this is true, neither the scan-finish timer nor the timeout timer is created, so no
     * deferred connection and no timeout error follow.
     */
    protected boolean withExitService;

    /**
     * Receives the scanner's reports. A device that matches the stored name or address stops the
     * scan; any other device is ignored and scanning continues.
     */
    private final IBluetoothScanner iBluetoothScanner = new IBluetoothScanner() {
        @Override
        public void searchAndAdd(BluetoothDevice device, int rssi, byte[] scanRecord) {
            MyLog.info("found: " + device.getName() + " " + device.getAddress() + " scanResult: " + ByteUtiles.byteArraytoHexString(scanRecord));
            String deviceName = "";
            String deviceAddress = "";

            // With no target address nothing can be matched, so the scan is stopped at once.
            if (mBluetoothInfo == null || mBluetoothInfo.getDeviceAddress() == null) {
                MyLog.info("mBluetoothInfo == null || mBluetoothInfo.getDeviceAddress() == null");
                scanForDeviceFoundOrError();
                return;
            }

            if (mBluetoothInfo.getDeviceName() != null) {
                deviceName = mBluetoothInfo.getDeviceName();
            }

            if (mBluetoothInfo.getDeviceAddress() != null) {
                deviceAddress = mBluetoothInfo.getDeviceAddress();
            }

            // Same name, other address: the found address replaces the stored one, so the forced
            // connection after the scan goes to the found device. For example, stored name "X" at
            // address A and found "X" at address B: the stored address becomes B. A null stored
            // name never matches here.
            if (device.getName() != null && device.getName().equals(mBluetoothInfo.getDeviceName()) && !device.getAddress().equals(deviceAddress)) {  //Update Device mit neuer Address
                MyLog.info("DeviceName gefunden: Orginal Addresse: " + deviceAddress + " New Address: " + device.getAddress());
                mBluetoothInfo.setDeviceAddress(device.getAddress());
                scanForDeviceFoundOrError();
            }
            else if (device.getName() != null && device.getAddress().equals(deviceAddress)&& !device.getName().equals(deviceName)) {
                // The address matched but the name differs. The address written back is the one
                // already stored, so in effect only the scan is stopped.
                MyLog.info("DeviceAddress gefunden: Orginal Name: " + deviceName + " New Name: " + device.getName());
                mBluetoothInfo.setDeviceAddress(device.getAddress());
                scanForDeviceFoundOrError();
            }
            else if (device.getName() != null && device.getAddress().equals(deviceAddress) && device.getName().equals(deviceName)) {
                MyLog.info("DeviceAddress gefunden: Gleicher Name : " + device.getName() + " und Address: " + device.getAddress());
                mBluetoothInfo.setDeviceAddress(device.getAddress());
                scanForDeviceFoundOrError();
            }
        }

        @Override
        public void scanButton(boolean fromAutomaticTimer) {
            MyLog.info("");
        }

        @Override
        public void isScanning(boolean active) {
            MyLog.info("");
            if(active) MyLog.info("isScanning");
            else {
                MyLog.info("Finsih Scan");
                // An ended scan, whether it ran out or was stopped after a match, only arms the
                // delayed connection. The connect itself runs later on the timer thread.
                scanForDeviceFinish();
            }
        }
    };

    protected StateDevice stateDevice = StateDevice.NONE;
    /**
     * These are the name and address of the device the current BluetoothGatt was opened for. They
     * are set as soon as connectGatt returns, before the link is up. _connect compares them with
     * the requested address to choose between reuse, a new connection and a scan.
     */
    String mBluetooth_Connected_DeviceName;
    String mBluetooth_Connected_DeviceAddress;

    BluetoothInfo mBluetoothInfo;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created in _connect and replaced by the instance reported in onServicesDiscovered. It is
     * closed only just before a new connectGatt.
     */
    BluetoothGatt mBluetoothGatt;

    /**
     * scanForDevice creates only one of the two scanners, chosen by API level, and
     * scanForDeviceFoundOrError stops whichever is non-null.
     */
    private BluetoothScannerAPI19 bluetoothScannerAPI19;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private BluetoothScannerAPI21 bluetoothScannerAPI21;

    public String getmBluetooth_Connected_DeviceAddress() {
        return mBluetooth_Connected_DeviceAddress;
    }
    public String getmBluetooth_Connected_DeviceName() {
        return mBluetooth_Connected_DeviceName;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     */

    public boolean init_BT_Adapter() {
        // For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager is fetched once and kept, while the adapter is read again on every call.
            // Each failure reports an error to the subclass and returns false.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                MyLog.error("Unable to initialize BluetoothManager.");
                callback_onError(Connector_Error.BluetoothManager_Not_Initialize);
                return false;
            }
        }

        // If no adapter is returned, mBluetoothAdapter becomes null, and a later _connect reports
        // BluetoothAdapter_Null.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            MyLog.error("Unable to obtain a BluetoothAdapter.");
            callback_onError(Connector_Error.BluetoothManager_Not_Optain);
            return false;
        }

        return true;
    }



    //region Scan-Device in case of new Adresse

    protected void scanForDevice() {
        MyLog.info("");

        // Set before scanning so that connect() drops outside requests until scanForDeviceFinished
        // clears the flag.
        internScanAktiv = true;

        MyLog.info("Search for: " + mBluetoothInfo.getDeviceNameNotNull() + " - " + mBluetoothInfo.getDeviceAddressNotNull());

        // From Lollipop on, the scan gets the stored name and address and runs for 4000 ms. Older
        // versions scan for 10000 ms with neither, and matching rests on searchAndAdd.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  //API_21
            bluetoothScannerAPI21 = new BluetoothScannerAPI21(this, mBluetoothAdapter);
            bluetoothScannerAPI21.StartScanForAddress(mBluetoothInfo.getDeviceName(), mBluetoothInfo.getDeviceAddress(), 4000, iBluetoothScanner);
        } else {
            bluetoothScannerAPI19 = new BluetoothScannerAPI19(mBluetoothAdapter);
            bluetoothScannerAPI19.StartScan(10000, iBluetoothScanner);
        }
    }

    private void scanForDeviceFoundOrError() {
        MyLog.info("");
        if (bluetoothScannerAPI21 != null) {
            bluetoothScannerAPI21.StopScan();
        }
        if (bluetoothScannerAPI19 != null) {
            bluetoothScannerAPI19.StopScan();
        }
    }

    private Timer scanForDeviceFinishedTimer;

    /**
     * Scan beendet. Verbindungsaufbau verzögert über Timer starten
     */
    synchronized void scanForDeviceFinish() {
        MyLog.info("");
        // An existing timer is kept, so repeated scan-end reports don't stack connection attempts.
        // The daemon flag means the timer thread does not keep the process alive.
        if (scanForDeviceFinishedTimer == null && !withExitService) {
            MyLog.info("New scanForDeviceFinishedTimer");
            // New Timer, um den Verbindungsaufbau zu starten
            try {
                scanForDeviceFinishedTimer = new Timer("scanForDeviceFinishedTimer", true);
                scanForDeviceFinishedTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        MyLog.error("Fire scanForDeviceFinishedTimer ->");
                        executeScanForDeviceFinish();
                    }
                }, SCAN_FOR_DEVICE_FINISHED_TIMER_TIME);

            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
    }

    /**
     * Scan-Timer löschen
     */
    synchronized void resetScanForDeviceFinish() {
        // cancel stops the task, purge drops cancelled tasks, and nulling the field lets
        // scanForDeviceFinish schedule a new timer.
        if (scanForDeviceFinishedTimer != null) {
            MyLog.info("Clear");
            scanForDeviceFinishedTimer.cancel();
            scanForDeviceFinishedTimer.purge();
            scanForDeviceFinishedTimer = null;
        }
    }

    /**
     * Clears the timer field first, so that a retry from scanForDeviceFinished can create a new
     * timer instead of finding the old one.
     */
    private void executeScanForDeviceFinish() {
        MyLog.info("");
        resetScanForDeviceFinish();
        scanForDeviceFinished();
    }

    /**
     * Runs on the timer thread. If a connection attempt is still pending, the check repeats every
     * 1000 ms until onConnectionStateChange or executeTimeOut clears internConnectAktiv.
     */
    private void scanForDeviceFinished() {
        // Wenn noch ein Verbindungsaufbau aktiv ist, dann kann es jetzt nochmal nicht starten
        if (internConnectAktiv) {
            MyLog.info("Verbiundungsversuch noch aktiv. Aktiviere nochmal den Timer");
            scanForDeviceFinish();
        } else {
            // Der Verbingungsaufbau kann jetzt gestartet werden
            if (internScanAktiv) {
                // The flag is cleared before the checks below, so a missing target or a state
                // other than disconnected abandons this scan's connection instead of retrying it.
                internScanAktiv = false;

                if (mBluetoothInfo == null) {
                    MyLog.info("mBluetoothInfo == null");
                    return;
                }
                if (connectState != BluetoothProfile.STATE_DISCONNECTED) {
                    MyLog.info("connectState != BluetoothProfile.STATE_DISCONNECTED");
                    return;
                }
                MyLog.info("ForceNewConnection to: " + mBluetoothInfo.getDeviceNameNotNull() + " Address: " + mBluetoothInfo.getDeviceAddressNotNull());
                // force=true skips the address comparison and always opens a new GATT to the
                // stored address, which searchAndAdd may have updated.
                _connect(mBluetoothInfo, true);

            } else {
                MyLog.info("Timer war noch aktiv, es wird aber keine Verbindungsaufbau mehr benoetigt");
            }
        }
    }

    //endregion

    //region BluetoothGattCallback extern über Service
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            btGattCallback_onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            btGattCallback_onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            btGattCallback_onCharacteristicWrite(gatt, characteristic, status);
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            btGattCallback_onDescriptorRead(gatt, descriptor, status);
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            btGattCallback_onDescriptorWrite(gatt, descriptor, status);
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            btGattCallback_onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            MyLog.info("status: " + status + " newState: " + newState + " ->" + GattError.parseConnectionError(status));
            // Any answer to the attempt counts, whatever its status, so the pending flag and the
            // timeout are cleared before the subclass sees the event. A failure arrives in status,
            // not as a timeout.
            internConnectAktiv = false;
            connectState = newState;
            // onConnectionStateChange != status als Fehlerrückgabe
            // Darum erstmal abfangen ob eine Antwort auf Connect kommt, sonst den Fehler behandeln
            resetTimeOut();
            btGattCallback_onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt mBluetoothGatt, int status) {
            // Only a successful discovery clears the timeout and stores the GATT, but the subclass
            // hook below runs for every status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                resetTimeOut();
                // The parameter shadows the field, so the field is assigned through the
                // outer-class reference.
                Connector_SensorBT_Base.this.mBluetoothGatt = mBluetoothGatt;

                // Logging only: it walks every service, characteristic and descriptor and shows
                // "Unbekannt" for UUIDs that Uuids does not know.
                for (BluetoothGattService service : Connector_SensorBT_Base.this.mBluetoothGatt.getServices()) {
                    MyLog.info("Service: " + service.getUuid().toString() + " - Type: " + service.getType());
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        Uuids.GATTCharacteristic gattCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(characteristic.getUuid());
                        String name = "Unbekannt";
                        if (gattCharacteristic != null) name = gattCharacteristic.getName();
                        MyLog.info("Characteristic: " + characteristic.getUuid().toString() + " - Properties: " + characteristic.getProperties() + " Permission: " + characteristic.getPermissions() + " Name: " + name);
                        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                            Uuids.GATTDescriptor gattDescriptor = Uuids.GATTDescriptor.getDescriptorForUUID(descriptor.getUuid());
                            name = "Unbekannt";
                            if (gattDescriptor != null) name = gattDescriptor.getName();
                            MyLog.info("Descriptor: " + descriptor.getUuid().toString() + " Permission: " + descriptor.getPermissions() + " Name: " + name);
                        }
                    }
                }
            }
            btGattCallback_onServicesDiscovered(mBluetoothGatt, status);
        }
    };
    //endregion

    //region Connection Gatt-Device to Device

    public void connect(BluetoothInfo mBluetoothInfo) {
        // A request made during an internal scan is dropped. One made during a pending connection
        // attempt is only logged and then carried out.
        if (internScanAktiv) {
            MyLog.info("Interner Scan noch aktiv -> Kein Start vom Service moeglich");
            return;
        } else if (internConnectAktiv) {
            MyLog.info("Verbindungsaufbau ist noch Aktiv");
        }
        _connect(mBluetoothInfo, false);
    }

    /**
     * The info is stored before any check, so even a rejected request changes the target used by
     * the scan callback and by the scan-finish timer. Each path either reports an error, scans,
     * disconnects, opens a new GATT or reconnects the existing one.
     */
    private void _connect(BluetoothInfo mBluetoothInfo, boolean forceNewConnection) {
        MyLog.info("");
        this.mBluetoothInfo = mBluetoothInfo;
        if (mBluetoothAdapter == null) {
            MyLog.warn("mBluetoothAdapter == null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return;
        }

        if (mBluetoothInfo == null) {
            MyLog.warn("mBluetoothInfo == null");
            callback_onError(Connector_Error.BluetoothInfo_Null);
            return;

        } else if (mBluetoothInfo.getDeviceAddress() == null || mBluetoothInfo.getDeviceAddress().isEmpty()) {
            MyLog.warn("mBluetoothInfo.getDeviceAddress == null");
            callback_onError(Connector_Error.BluetoothInfo_DeviceAddress_Empty);
            return;

        } else if (!forceNewConnection) { //Prüfe ob der Scan ein bekanntes Gerät gefunden hat, bevor weitere Checks ausgeführt werden
            // For a request that is not forced and names another address: with no GATT, the device
            // is searched first and the scan later forces the connection. With a GATT, the current
            // device is disconnected and the method returns without connecting to the new one.
            if (!mBluetoothInfo.getDeviceAddress().equals(mBluetooth_Connected_DeviceAddress)) {
                if (mBluetoothGatt == null) {  //Verbindungsaufbau für neues Gerät vom Scan. Suche nach neuem Gerät -> Reconnect
                    MyLog.info("Verbindungsaufbau für neues Gerät gestartet. Suche erst nach Gerät");
                    scanForDevice();
                } else { //Verbindungsaufbau für neues Gerät vom Scan. Aktuelles Gerät trennen -> ForceReconnect
                    MyLog.info("Verbindungsaufbau für neues Gerät gestartet. Ein Gerät ist noch verbunden!!!");
                    disconnect_BT_Device();
                }
                return;
            }
        }

        //Verbindungsaufbau für neues oder aktuelles Gerät vom Service starten.
        internScanAktiv = false;
        // A request that is not forced reaches this point only with the connected address, so it
        // opens a new GATT only when mBluetoothGatt is null and otherwise reuses it in the branch
        // below.
        internConnectAktiv = true;

        if (forceNewConnection || (!mBluetoothInfo.getDeviceAddress().equals(mBluetooth_Connected_DeviceAddress))
                || mBluetoothGatt == null) { //Neue Verbindung aufbauen
            MyLog.info("New Device to connect: " + mBluetoothInfo.getDeviceNameNotNull() + " Address: " + mBluetoothInfo.getDeviceAddressNotNull());
            final BluetoothDevice mBTDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothInfo.getDeviceAddress());
            if (mBTDevice == null) {
                MyLog.warn("Device not found.  Unable to connect.");
                callback_onError(Connector_Error.BluetoothInfo_DeviceAddress_Not_Found);
                internConnectAktiv = false;
                return;
            }
            MyLog.debug("Trying to create a new connection.");
            callback_onConnectionStateChange(StateDevice.CONNECTING);
            // The timeout is armed before connectGatt, so a state callback that never arrives ends
            // in Protokoll_Timeout after 10000 ms.
            startTimeOut();
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //API_23
                // From API 23 the LE transport is requested explicitly; the older overload takes
                // no transport argument.
                this.mBluetoothGatt = mBTDevice.connectGatt(this, false, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                this.mBluetoothGatt = mBTDevice.connectGatt(this, false, mBluetoothGattCallback);
            }

            // The address is recorded right after connectGatt returns, so a later connect() with
            // the same address takes the reconnect branch. If the GATT has no usable device
            // address, the requested info is recorded instead.
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && mBluetoothGatt.getDevice().getAddress() != null && !mBluetoothGatt.getDevice().getAddress().isEmpty()) { //Prüfe ob Adresse im Objekt gespeichert ist

                mBluetooth_Connected_DeviceAddress = mBluetoothGatt.getDevice().getAddress();
                try {
                    // The name comes from the device, otherwise from the stored info, and any
                    // exception leaves it as "".
                    if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && mBluetoothGatt.getDevice().getName() != null && !mBluetoothGatt.getDevice().getName().isEmpty())
                        try {
                            mBluetooth_Connected_DeviceName = mBluetoothGatt.getDevice().getName();
                        } catch (Exception e) {
                            mBluetooth_Connected_DeviceName = "";
                        }
                    else try {
                        mBluetooth_Connected_DeviceName = mBluetoothInfo.getDeviceName();
                    } catch (Exception e) {
                        mBluetooth_Connected_DeviceName = "";
                    }
                } catch (Exception e) {
                    mBluetooth_Connected_DeviceName = "";
                }
                MyLog.info("New Device to connected: " + mBluetooth_Connected_DeviceName + " Address: " + mBluetooth_Connected_DeviceAddress);

            } else {
                mBluetooth_Connected_DeviceAddress = mBluetoothInfo.getDeviceAddress();
                mBluetooth_Connected_DeviceName = mBluetoothInfo.getDeviceName();
                MyLog.info("New Device to connected but no Address in Result: " + mBluetooth_Connected_DeviceName + " Address: " + mBluetooth_Connected_DeviceAddress);
            }
            return;

        } else if (mBluetoothInfo.getDeviceAddress().equals(mBluetooth_Connected_DeviceAddress) && mBluetoothGatt != null) { //Verbindungsaufbau als "Reconnect"
            MyLog.debug("Trying to use an existing mBluetoothGatt for connection: " + mBluetooth_Connected_DeviceName + " Address:" + mBluetooth_Connected_DeviceAddress);
            callback_onConnectionStateChange(StateDevice.CONNECTING);
            // The timeout is armed before connect(), so a call that returns true but never
            // produces a state callback still ends in Protokoll_Timeout.
            startTimeOut();
            // Vergleich mit gespeicherter Adresse OK, Verbindung über connect() versuchen
            if (!mBluetoothGatt.connect()) {
                MyLog.info("No Connection Etablistate. Clear Device");
                resetTimeOut();
                internConnectAktiv = false;
                callback_onError(Connector_Error.BluetoothGatt_No_Connection_Etablistate);
                callback_onConnectionStateChange(StateDevice.NONE);
                // Clearing the stored address changes the next connect() with a GATT present: ""
                // differs from any requested address, so that call goes to disconnect_BT_Device
                // instead of reconnecting.
                mBluetooth_Connected_DeviceAddress = "";
                mBluetooth_Connected_DeviceName = "";
            }
            return;
        }

    }

    /**
     * The subclass receives onDisconnected before any check, even when no GATT exists.
     * disconnect() keeps the GATT object, so a later connect to the same address can reuse it.
     */
    public void disconnect_BT_Device() {
        if (mBluetoothInfo != null)
            callback_onDisconnected();
        if (mBluetoothAdapter == null) {
            MyLog.warn("BluetoothAdapter not initialized ");
            return;
        }
        if (mBluetoothGatt == null) {
            MyLog.warn("mBluetoothGatt == null (If after destroy, its okay)");
            return;
        }
        MyLog.info("");
        mBluetoothGatt.disconnect();
    }
    //endregion

    //region Timeout-Timer
    private Timer mTimeout;
    /**
     * Time allowed for each connection attempt, in milliseconds.
     */
    final long timeOut = 10000;

    /**
     * Ueberwachung Full Verbingungstimer. Wenn ein Work-Timer laeuft, dann wird der Alte geloescht
     */
    synchronized void startTimeOut() {
        // A running timeout is replaced, so each attempt gets the full 10000 ms from its own
        // start.
        resetTimeOut();
        if (mTimeout == null && !withExitService) {
            MyLog.info("New TimeOut");
            // New Timer, um den Verbindungsaufbau zu überwachen
            try {
                mTimeout = new Timer("timeoutTimer_Sensor", true);
                mTimeout.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        executeTimeOut();
                    }
                }, timeOut);

            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
        }
    }

    synchronized void resetTimeOut() {
        MyLog.info("");
        if (mTimeout != null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA)
                MyLog.info("Clear");
            mTimeout.cancel();
            mTimeout.purge();
            mTimeout = null;
        }
    }

    /**
     * Runs on the timer thread. Clearing the flag lets a waiting scan-finish retry go ahead on its
     * next run.
     */
    private void executeTimeOut() {
        // Ends the pending attempt and reports the error; the GATT connection is left as it is.
        MyLog.info("");
        internConnectAktiv = false;
        callback_onError(Connector_Error.Protokoll_Timeout);
    }

    //endregion

    //region Begin_Callback_Interface
    //Alle notwendigen Callback an Service weiter geben

    protected abstract void callback_onConnectionStateChange(StateDevice state);

    /**
     * These hooks are implemented by the subclass. Depending on the path, they are called on the
     * caller's thread, on a timer thread, or from GATT callbacks.
     */
    protected abstract void callback_onRSSI(int rssi);

    protected abstract void callback_onDisconnected();

    protected abstract void callback_onConnected();

    protected abstract void callback_onError(Connector_Error connector_error);

    protected abstract void callback_onClose();
    //endregion

    //region BluetoothGatt-Callback
    protected abstract void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    /**
     * Each hook receives the GATT event as delivered. The connection-state and service-discovery
     * hooks run only after the base class has updated its flags, state and timeout.
     */
    protected abstract void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    protected abstract void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    protected abstract void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor mBluetoothGattDescriptor, int status);

    protected abstract void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor mBluetoothGattDescriptor, int status);

    protected abstract void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    protected abstract void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    protected abstract void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status);
    //endregion

}
