/*
 * Connects to one Bluetooth LE fitness device and hands all device-specific work to subclasses
 * through abstract hooks. init_BT_Adapter must succeed first, because _connect refuses to run
 * without the adapter it stores. A caller either connects directly or starts an internal search
 * with command_SearchDevice. The search scans for the stored device, may update its address, and
 * after the scan ends waits 500 ms before forcing a fresh connection. A 20-second watchdog guards
 * each connection attempt. The shared flags internScanAktiv and internConnectAktiv decide whether
 * a public connect is refused and whether a finished scan connects now or waits again. Every GATT
 * event is forwarded to the btGattCallback_ methods.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.nordabex.myhomefit.Activity.DeviceList.BluetoothScannerAPI19;
import com.nordabex.myhomefit.Activity.DeviceList.BluetoothScannerAPI21;
import com.nordabex.myhomefit.Activity.DeviceList.IBluetoothScanner;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Service.Helper.GattError;
import com.nordabex.myhomefit.Service.Helper.GattProperties;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Connector_Base {

    //region Felder
    protected Context context;

    /**
     * Stored for subclasses; this class itself reports only through the abstract callback_on*
     * methods.
     */
    Connector_Interface callback;

    /**
     * Settings object given at construction; subclasses may replace it through setSettings.
     */
    Connector_Base_Helper connector_base_helper;


    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Current GATT client. Each new connection closes and replaces it, a reconnect to the same
     * address reuses it, and onServicesDiscovered reassigns it to the gatt it receives.
     */
    BluetoothGatt mBluetoothGatt;
    /**
     * Target device. _connect assigns it before any check, so even a rejected call replaces it,
     * and a scan match may rewrite its address.
     */
    BluetoothInfo mBluetoothInfo;

    /**
     * Address and name of the device a connection was last opened to, compared in _connect to
     * decide whether the existing GATT client can be reused; both are set to "" when such a reuse
     * fails.
     */
    String mBluetooth_Connected_DeviceAddress;
    String mBluetooth_Connected_DeviceName;

    /**
     * Set by command_SearchDevice. While true, connect refuses to run and a finished scan leads to
     * a forced new connection.
     */
    protected boolean internScanAktiv;
    /**
     * True from the start of a connection attempt in _connect until the next
     * onConnectionStateChange, a failed attempt or the watchdog timeout. While true, a
     * finished scan keeps rescheduling its timer instead of connecting.
     */
    private boolean internConnectAktiv;
    /**
     * Watchdog delay in milliseconds for one connection attempt.
     */
    final long timeOut = 20000;  //20 Sekunden
    /**
     * Delay in milliseconds between the end of a scan and the connection attempt, and between
     * retries while an attempt is still pending.
     */
    final long SCAN_FOR_DEVICE_FINISHED_TIMER_TIME = 500;
    private BluetoothScannerAPI19 bluetoothScannerAPI19;
    private BluetoothScannerAPI21 bluetoothScannerAPI21;

    /**
     * Each timer is created fresh when scheduled and is null when nothing is pending; the
     * synchronized start and reset methods guard it.
     */
    private Timer mTimeout;
    private Timer scanForDeviceFinishedTimer;

    //endregion


    //region Initialisierung
    Connector_Base(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback)
    {
        this.context = context;
        this.connector_base_helper = connector_base_helper;
        this.callback = callback;
    }

    //endregion


    //region 1 Bluetooth initialisieren
    public boolean init_BT_Adapter()
    {
        // The manager is fetched once and cached, but the adapter is read again on every call. A
        // false result has already been reported through callback_onError.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                MyLog.error("Unable to initialize BluetoothManager.");
                callback_onError(Connector_Error.BluetoothManager_Not_Initialize);
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            MyLog.error("Unable to obtain a BluetoothAdapter.");
            callback_onError(Connector_Error.BluetoothManager_Not_Optain);
            return false;
        }

        return true;
    }

    /**
     * Needs mBluetoothInfo to be set already by an earlier connect, because scanForDevice reads
     * its address straight away.
     */
    protected void command_SearchDevice()
    {
        MyLog.info("");

        internScanAktiv = true;
        scanForDevice(() -> {});
    }

    /**
     * Scans for 10000 ms with the scanner that fits the API level. The API 21 scanner gets the
     * stored name and address, while the API 19 scanner gets neither, so the matching in
     * searchAndAdd does all the filtering there. The callback runs only when no address is stored,
     * and then no scan starts.
     */
    private void scanForDevice(Connector_Base_Interface scanResultCallback)
    {
        if(mBluetoothInfo.getDeviceAddress()==null)
        {
            MyLog.warn("deviceAdress == null");
            scanResultCallback.onScanResultCallback();
        }
        else
        {

            MyLog.info("Search for: " + mBluetoothInfo.getDeviceNameNotNull() + " - " + mBluetoothInfo.getDeviceAddressNotNull());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                bluetoothScannerAPI21 = new BluetoothScannerAPI21(context, mBluetoothAdapter);
                bluetoothScannerAPI21.StartScanForAddress(mBluetoothInfo.getDeviceName(),mBluetoothInfo.getDeviceAddress(), 10000, iBluetoothScanner);
            } else {
                bluetoothScannerAPI19 = new BluetoothScannerAPI19(mBluetoothAdapter);
                bluetoothScannerAPI19.StartScan(10000, iBluetoothScanner);
            }
        }

    }

    /**
     * Stops every scanner created so far; both fields can be set after scans on different paths,
     * and each stays set after use.
     */
    private void scanForDeviceFoundOrError()
    {
        MyLog.info("");
        if(bluetoothScannerAPI21!=null)
            bluetoothScannerAPI21.StopScan();
        if(bluetoothScannerAPI19!=null)
            bluetoothScannerAPI19.StopScan();

    }

    /**
     * Shared listener for both scanner types. A match stops the scan; the end of a scan schedules
     * the delayed connect.
     */
    private final IBluetoothScanner iBluetoothScanner = new IBluetoothScanner() {
        @Override
        public void searchAndAdd(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A true result is treated as a missing permission; it is reported and the device is
            // ignored.
            if(Utils.checkAndroid12BluetoothPermission(context)){
                callback_onError(Connector_Error.Bluetooth_No_Permission);
                return;
            }



            MyLog.info("found: " + device.getName() + " " + device.getAddress() + " scanResult: " + ByteUtiles.byteArraytoHexString(scanRecord));

            // Three cases stop the scan. Example with stored name "Bike1" and address A: finding
            // "Bike1" at B stores B (case 0); finding "Bike2" at A keeps A and leaves the stored
            // name unchanged (case 1); finding "Bike1" at A is an exact match (case 2). A device
            // with a null name, or with both a different name and a different address, matches
            // nothing and the scan continues.
            if (mBluetoothInfo != null && mBluetoothInfo.getDeviceAddress() != null)
            {
                String infoName = mBluetoothInfo.getDeviceName();
                if (infoName == null) infoName = "";
                String infoAddress = mBluetoothInfo.getDeviceAddress();
                if (infoAddress == null) infoAddress = "";

                // 0 Nur die Addresse ist gewechselt
                if (device.getName() != null && device.getName().equals(mBluetoothInfo.getDeviceName()) && !device.getAddress().equals(infoAddress))
                {
                    MyLog.info("DeviceName gefunden: Orginal Addresse: " + infoAddress + " New Address: " + device.getAddress());
                    mBluetoothInfo.setDeviceAddress(device.getAddress());
                    scanForDeviceFoundOrError();
                }
                // 1 Nur der DeviceName ist gewechselt
                else if (device.getName() != null && device.getAddress().equals(infoAddress) && !device.getName().equals(infoName))
                {
                    MyLog.info("DeviceAddress gefunden: Orginal Name: " + infoName + " New Name: " + device.getName());
                    // Writes back the address it already has; the new name is only logged and not
                    // stored.
                    mBluetoothInfo.setDeviceAddress(device.getAddress());
                    scanForDeviceFoundOrError();
                }
                // 2 Name und Addresse sind gleich geblieben
                else if (device.getName() != null && device.getAddress().equals(infoAddress) && device.getName().equals(infoName))
                {
                    MyLog.info("DeviceAddress gefunden: Gleicher Name : " + device.getName() + " und Address: " + device.getAddress());
                    mBluetoothInfo.setDeviceAddress(device.getAddress());
                    scanForDeviceFoundOrError();
                }
            }
            else{
                // With no stored address there is nothing to match, so the scan is stopped at the
                // first result.
                MyLog.info("mBluetoothInfo == null || mBluetoothInfo.getDeviceAddress() == null");
                scanForDeviceFoundOrError();
            }
        }

        @Override
        public void scanButton(boolean state) {
            MyLog.info("");
        }

        // Only the end of a scan (false) has an effect: it schedules the delayed connect.
        @Override
        public void isScanning(boolean state) {
            MyLog.info("");
            if(state)
            {
                MyLog.info("isScanning");
            }else{
                MyLog.info("Finsih Scan");
                scanForDeviceFinish();


            }
        }
    };

    /**
     * Schedules a one-shot task on a daemon timer thread. A call made while a timer is pending is
     * ignored, so repeated scan-end reports lead to one connect. The connect later runs on the
     * timer thread, not on the caller's.
     */
    synchronized void scanForDeviceFinish() {
        MyLog.info("");
        if (scanForDeviceFinishedTimer == null) {
            MyLog.info("");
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
     * Sets the field back to null, so the next scanForDeviceFinish can schedule again.
     */
    synchronized void resetScanForDeviceFinish() {
        if (scanForDeviceFinishedTimer != null) {
            MyLog.info("Clear");
            scanForDeviceFinishedTimer.cancel();
            scanForDeviceFinishedTimer.purge();
            scanForDeviceFinishedTimer = null;
        }
    }

    private void executeScanForDeviceFinish() {
        MyLog.info("");
        // The reset must come before scanForDeviceFinished. Its retry branch calls
        // scanForDeviceFinish, which schedules only when the field is null, so without the reset
        // the retry would be silently dropped.
        resetScanForDeviceFinish();
        scanForDeviceFinished();
    }

    private void scanForDeviceFinished(){
        // A connection attempt is still pending, so this retries every 500 ms until the attempt
        // ends and clears the flag.
        if(internConnectAktiv)
        {
            MyLog.info("Verbiundungsversuch noch aktiv. Aktiviere nochmal den Timer");
            scanForDeviceFinish();
        }
        else
        {
            // A timer that fires when no internal search is active only logs. A connection follows
            // only if command_SearchDevice has started a search.
            if(internScanAktiv)
            {
                if(mBluetoothInfo==null)
                {
                    MyLog.info("mBluetoothInfo == null");
                }
                else{
                    String deviceName = "null";
                    String deviceAddress;
                    // Only the name read is wrapped in a try. The two fallbacks to "null" feed the
                    // log line and nothing else.
                    try{deviceName = mBluetoothInfo.getDeviceName();}catch (Exception ex){}
                    deviceAddress = mBluetoothInfo.getDeviceAddress();

                    if(deviceName==null) deviceName = "null";
                    if(deviceAddress==null) deviceAddress = "null";


                    MyLog.info("ForceNewConnection to: " + deviceName + " Address: " + deviceAddress);
                    // Forcing skips the reuse branch in _connect. The address, which the scan may
                    // have changed, therefore gets a new connectGatt instead of a reconnect of the
                    // old client.
                    _connect(mBluetoothInfo, true);
                }

            }
            else{
                MyLog.info("Timer war noch aktiv, es wird aber keine Verbindungsaufba mehr benoetigt");
            }
        }
    }

    //endregion


    //region 2 Bluetooth Gatt Verbindung starten
    //region Verbindungsaufbau
    public void connect(BluetoothInfo deviceBluetooth){
        // Public entry point. It passes false, so reconnecting an existing client to the same
        // address is allowed.
        if(internScanAktiv)
        {
            MyLog.info("Interner Scan noch aktiv -> Kein Start vom Service moeglich");
            return;
        }

        _connect(deviceBluetooth, false);
    }

    /**
     * The checks run in a fixed order: adapter, target, permission, address. Each failure reports
     * its own Connector_Error and returns before CONNECTING is announced and before a watchdog
     * starts.
     */
    private void _connect(BluetoothInfo deviceBluetooth, boolean forceNewConnection)
    {
        MyLog.info("");
        this.mBluetoothInfo = deviceBluetooth;


        if (mBluetoothAdapter == null) {
            MyLog.warn("mBluetoothAdapter == null");
            callback_onError(Connector_Error.BluetoothAdapter_Null);
            return;
        }

        if (deviceBluetooth == null) {
            MyLog.warn("mBluetoothInfo == null");
            callback_onError(Connector_Error.BluetoothInfo_Null);
            return;
        }

        if(Utils.checkAndroid12BluetoothPermission(context)){
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        if (mBluetoothInfo.getDeviceAddress() == null || mBluetoothInfo.getDeviceAddress().isEmpty()) {
            MyLog.warn("mBluetoothInfo.getDeviceAddress == null");
            callback_onError(Connector_Error.BluetoothInfo_DeviceAddress_Empty);
            return;
        }

        // Set once the checks have passed, so an early return above leaves it unset.
        internConnectAktiv = true;
        callback_onMessage(context.getString(R.string.connector_iconsole_message_8));
        // Previously connected device.  Try to reconnect.
        if (!forceNewConnection && deviceBluetooth.getDeviceAddress().equals(mBluetooth_Connected_DeviceAddress) && mBluetoothGatt != null)
        {
            MyLog.debug("Trying to use an existing mBluetoothGatt for connection: " + mBluetooth_Connected_DeviceName + " Address:" + mBluetooth_Connected_DeviceAddress);
            callback_onConnectionStateChange(StateDevice.CONNECTING);


            // The watchdog starts before connect(), so the failure branch below must cancel it
            // again.
            startTimeOut();
            // A false return clears the remembered address, so the next call for this device takes
            // the new-connection path.
            if (!mBluetoothGatt.connect()) {
                MyLog.info("No Connection Etablistate. Clear Device");
                resetTimeOut();
                internConnectAktiv = false;
                callback_onError(Connector_Error.BluetoothGatt_No_Connection_Etablistate);
                callback_onConnectionStateChange(StateDevice.NONE);

                mBluetooth_Connected_DeviceAddress = "";
                mBluetooth_Connected_DeviceName = "";
            }
        }
        else // Not connected
        {
            MyLog.info("New Device to connect: " + deviceBluetooth.getDeviceName() + " Address: " + deviceBluetooth.getDeviceAddress());
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.

            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceBluetooth.getDeviceAddress());
            if (device == null) {
                MyLog.warn("Device not found.  Unable to connect.");
                callback_onError(Connector_Error.BluetoothInfo_DeviceAddress_Not_Found);
                internConnectAktiv = false;
                return;
            }

            MyLog.debug("Trying to create a new connection.");
            callback_onConnectionStateChange(StateDevice.CONNECTING);

            startTimeOut();
            // The previous client is closed before it is replaced, so only one GATT client is ever
            // held and registered at a time.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            // autoConnect false asks for a direct connection; from API 23 on, the LE transport is
            // requested explicitly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mBluetoothGatt = device.connectGatt(context, false, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                // connect to the GATT server on the device
                mBluetoothGatt = device.connectGatt(context, false, mBluetoothGattCallback);
            }


            // Records what the reuse check will compare against. The address comes from the new
            // client when it has one. The name falls back to the requested name when the device
            // reports none, and to "" if reading it throws.
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && mBluetoothGatt.getDevice().getAddress() != null && !mBluetoothGatt.getDevice().getAddress().isEmpty())
            {
                mBluetooth_Connected_DeviceAddress = mBluetoothGatt.getDevice().getAddress();
                try {
                    if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && mBluetoothGatt.getDevice().getName() != null && !mBluetoothGatt.getDevice().getName().isEmpty()) {
                        mBluetooth_Connected_DeviceName = mBluetoothGatt.getDevice().getName();
                    } else {
                        mBluetooth_Connected_DeviceName = deviceBluetooth.getDeviceName();
                    }
                } catch (Exception ex) {
                    this.mBluetooth_Connected_DeviceName = "";
                }
                MyLog.info("New Device to connected: " + mBluetooth_Connected_DeviceName + " Address: " + mBluetooth_Connected_DeviceAddress);
            } else {
                mBluetooth_Connected_DeviceAddress = deviceBluetooth.getDeviceAddress();
                mBluetooth_Connected_DeviceName = deviceBluetooth.getDeviceName();
                MyLog.info("New Device to connected but no Address in Result: " + mBluetooth_Connected_DeviceName + " Address: " + mBluetooth_Connected_DeviceAddress);
            }
        }

    }
    //endregion

    //region Ether oder Bluetooth Disconnect
    void disconnect_BT_Device()
    {
        // Disconnected is reported first whenever a target was set, even if there is no client to
        // disconnect. The disconnect itself is only a request: the client is not closed, so a
        // later connect to the same address can reuse it.
        if (mBluetoothInfo != null) {
            callback_onDisconnected();
        }

        if (mBluetoothAdapter == null) {
            MyLog.warn("BluetoothAdapter not initialized ");
            return;
        }

        if (mBluetoothGatt == null) {
            MyLog.warn("mBluetoothGatt == null (If after destroy, its okay)");
            return;
        }

        MyLog.info("");

        if(Utils.checkAndroid12BluetoothPermission(context)){
            MyLog.error("No Bluetooth permission");
            callback_onError(Connector_Error.Bluetooth_No_Permission);
            return;
        }

        mBluetoothGatt.disconnect();
    }

    public abstract void destroy();

    //endregion
    //endregion



    //region GATT Callback
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback()
    {

        // The callbacks forward to the matching abstract btGattCallback_ method. Only
        // onConnectionStateChange and onServicesDiscovered do work of their own first.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            btGattCallback_onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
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
            // Any state change, success or failure, ends the pending attempt and stops the
            // watchdog before the subclass is told. A scan-finished timer that is waiting can then
            // connect on its next retry.
            internConnectAktiv = false;

            resetTimeOut();

            btGattCallback_onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only on success is the client replaced and the service tree logged. The subclass
            // method below runs for every status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBluetoothGatt = gatt;
                callback_onMessage(context.getString(R.string.connector_iconsole_message_7));

                // Alle Services, Characteristics und Descriptors protokollieren
                for (BluetoothGattService gattService : mBluetoothGatt.getServices())
                {

                    Uuids.GATTMyHomeFITCharacteristic myHomeFITCharacteristic = null;
                    Uuids.GATTCharacteristic standardCharacteristic = null;
                    Uuids.GATTDescriptor knownDescriptor = null;

                    MyLog.info("");
                    MyLog.info("Service: " + gattService.getUuid().toString() + " - Type: " + gattService.getType());
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics())
                    {
                        // Reset for each characteristic so that a name looked up earlier is not
                        // reused. Custom UUIDs are checked before standard ones.
                        standardCharacteristic = null;
                        String name = "Unknown";

                        myHomeFITCharacteristic = Uuids.GATTMyHomeFITCharacteristic.getCharacteristicForUUID(gattCharacteristic.getUuid());
                        if (myHomeFITCharacteristic == null) {
                            standardCharacteristic = Uuids.GATTCharacteristic.getCharacteristicForUUID(gattCharacteristic.getUuid());
                        }

                        if (myHomeFITCharacteristic != null) {
                            name = myHomeFITCharacteristic.getName();
                        } else if (standardCharacteristic != null) {
                            name = standardCharacteristic.getName();
                        }

                        MyLog.info("Characteristic: " + gattCharacteristic.getUuid().toString() + " - Prop: (" + gattCharacteristic.getProperties() + ") " + GattProperties.parse(gattCharacteristic.getProperties()) + " (" + name + ")");

                        // The same name variable is reused for each descriptor, which is why every
                        // descriptor sets it explicitly, to "Unknown" when the UUID is not known.
                        for (BluetoothGattDescriptor gattDescriptor : gattCharacteristic.getDescriptors()) {

                            knownDescriptor = Uuids.GATTDescriptor.getDescriptorForUUID(gattDescriptor.getUuid());
                            if (knownDescriptor != null) {
                                name = knownDescriptor.getName();
                            } else {
                                name = "Unknown";
                            }
                            MyLog.info("    Descriptor: " + gattDescriptor.getUuid().toString() + " (" + name + ")");
                        }
                    }
                }
            }

            MyLog.info("");
            btGattCallback_onServicesDiscovered(gatt, status);

        }
    };

    protected abstract void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    protected abstract void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    protected abstract void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    protected abstract void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    protected abstract void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    protected abstract void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    protected abstract void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    protected abstract void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status);

    //endregion


    //region Callback

    protected abstract void callback_onConnectionStateChange(StateDevice state);

    protected abstract void callback_onDisconnected();

    protected abstract void callback_onError(Connector_Error error);

    protected abstract void callback_onMessage(String message);

    protected abstract void callback_onClose();

    protected abstract void callback_onRSSI(int rssi);

    protected abstract void callback_onConnected(DeviceSettings deviceSettings);

    //endregion




    //region Timeout

    synchronized void startTimeOut() {
        // Resetting first means the null check that follows always passes, so a new call replaces
        // any pending watchdog and only one exists at a time.
        resetTimeOut();

        // Es darf nur ein Timeout geben
        if (mTimeout == null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) MyLog.info("");
            try {
                mTimeout = new Timer("timeoutTimer_Connector_Base", true);
                mTimeout.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        MyLog.error("Fire Timeout ->");
                        executeTimeOut();
                    }
                }, timeOut);
            } catch (Exception e) {
                MyLog.error(e.getMessage());

            }
        }
    }

    /**
     * Does nothing when no watchdog is pending, so it can be called after every attempt.
     */
    synchronized void resetTimeOut() {
        if (mTimeout != null) {
            if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) MyLog.info("Clear");
            mTimeout.cancel();
            mTimeout.purge();
            mTimeout = null;
        }
    }

    /**
     * Runs on the timer thread. It neither disconnects nor closes the client, and mTimeout stays
     * set until the next reset.
     */
    private void executeTimeOut() {
        if (MyHomeFIT.DEBUG_HOMETRAINER_DATA) MyLog.info("");


        // Ends the pending attempt and reports the error. The subclass decides how to react.
        internConnectAktiv = false;
        callback_onError(Connector_Error.Protokoll_Timeout);


    }

    //endregion



    //region Settings
    protected void onDestroy() {
        // Cancels both timers, so neither a delayed connect nor a timeout error fires after
        // destruction. The GATT client is not closed here.
        resetTimeOut();
        resetScanForDeviceFinish();
    }




    /**
     * Subclasses receive replacement settings through this method; this class never calls it
     * itself.
     */
    public abstract void setSettings(Connector_Base_Helper connector_base_helper);

    //endregion




    //region Befehle an Ether

    public abstract void setStartSport();

    /**
     * This class defines only these command signatures and gives no order or encoding for them.
     */
    public abstract void setPauseSport();

    public abstract void setResetSport();

    public abstract void setWeiterStartSport(int counter);

    //endregion




    //region Daten an Geraet senden
    public abstract void setLevel(float value);

    public abstract void setIncline(float value);

    public abstract void setLevelIncline(float level, float incline);

    public abstract void setWatt(float value);

    public abstract void setUseWatt(boolean useWatt);

    //endregion
}
