/*
 * Talks to a crosstrainer over a Bluetooth LE GATT link, keeps it verified and polled, and turns
 * its 18-byte data frames into workout records. The Android GATT callbacks feed the state machine
 * in onConnectState. Service discovery sends a fixed start frame, and setConnectState(3) then
 * reports the device settings and schedules a verify command. Echoed writes and notifications feed
 * case 5, which keeps a one-second query loop running. decodeSportDaten reports each data frame
 * relative to the snapshot taken by setStartSport. mConnectState gates every write made through
 * sendDataToDevice, and command_BT_Close cancels both timers before releasing the GATT object.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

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

public class Connector_Crosstrainer_FitnessDaten extends Connector_Base {
	private static final UUID UUID_BLE_SHIELD_SERVICE  =UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	/**
	 * TX and RX hold the same UUID, so the characteristic matched in findService also passes the
	 * RX check in setCharacteristicNotification.
	 */
	private static final UUID UUID_BLE_SHIELD_TX  =UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_BLE_SHIELD_RX  =UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");

	/**
	 * Both fields are null until findService matches a characteristic, and then they reference the
	 * same object.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private BluetoothGattCharacteristic mWriteCharacteristic;

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so both runnables
	 * run on that thread.
	 */
	private final Handler mUpdateSportInfo_Handler = new Handler();
	private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);
	/**
	 * Set by clearConnectCallbacks and cleared by startSportInfoRefresh, so a run that still fires
	 * after cancellation sends nothing.
	 */
	private boolean removeUpdateSportInfo_Handler = false;

	private final Handler mUpdateVerify_Handler = new Handler();
	private final Runnable mUpdateVerify_Runnable = new UpdateVerify(this);
	private boolean removeUpdateVerify_Handler = false;

	/**
	 * Third byte of every query frame built in sendQueryData2Device.
	 */
	private final int mDevType;
	/**
	 * 0 means disconnected, 1 connected, 2 verifying and 4 failed, as set in onConnectState; 3 is
	 * the only value that lets sendDataToDevice write.
	 */
	private int mConnectState;
	private DeviceSettings deviceSettings = null;

	private final SportTarget sportTarget = new SportTarget();

	/**
	 * Baseline captured by setStartSport; its aktiv flag also decides whether a lost link is
	 * reported as an error.
	 */
	private final SportData startSportDaten;
	private SportData aktuelleSportDaten;
	/**
	 * Only copied into the reported SportData; no frame built in this class carries it.
	 */
	private int level = 1;

	/*****************************************************************************
	 * Helper
	 *****************************************************************************/
	private class UpdateSportInfo implements Runnable
	{
		final Connector_Crosstrainer_FitnessDaten outerClass;
		UpdateSportInfo(Connector_Crosstrainer_FitnessDaten outerClass) {
			this.outerClass = outerClass;
		}

		@Override
		public void run()
		{
			if (outerClass.removeUpdateSportInfo_Handler){
				MyLog.warn("Wird aber nicht mehr ausgeführt");
				return;
			}
			// One query per run; the next run is scheduled only when a later frame reaches the
			// data branch of onConnectState.
			sendQueryData2Device();
		}
	}

	private class UpdateVerify implements Runnable
	{
		final Connector_Crosstrainer_FitnessDaten outerClass;

		UpdateVerify(Connector_Crosstrainer_FitnessDaten outerClass) {
			this.outerClass = outerClass;
		}

		@Override
		public void run()
		{
			if (outerClass.removeUpdateVerify_Handler){
				MyLog.warn("Wird aber nicht mehr ausgeführt");
				return;
			}
			// sendDataToDevice drops this frame unless mConnectState is 3 when the run fires.
			sendVerifyCmd();
		}
	}

	/*****************************************************************************
	 * Generel
	 *****************************************************************************/
	public Connector_Crosstrainer_FitnessDaten(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
		super(context, connector_base_helper, callback);
		mDevType = 0x04;
		mConnectState = 0;

		// The same SportTarget instance is attached to both snapshots and to every record built in
		// decodeSportDaten.
		sportTarget.setProgram(new Program());

		startSportDaten = new com.nordabex.myhomefit.Fields.SportData();
		startSportDaten.setSportTarget(sportTarget);

		aktuelleSportDaten = new com.nordabex.myhomefit.Fields.SportData();
		aktuelleSportDaten.setSportTarget(sportTarget);
	}

	/**
	 * Only reports PROTOCOL_CONNECTING; the connected state and settings follow from
	 * setConnectState(3).
	 */
	private void command_BT_Connected(){
		MyLog.info("");

		callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
	}

	/**
	 * Tears the link down: disconnect, then setConnectState(0), then command_BT_Close, then RSSI 0
	 * and the disconnected callback.
	 */
	private void command_BT_Disconnected(){
		MyLog.info("");

		//disable Timeout
		resetTimeOut();

		// A true result means the permission is missing; the error raised is
		// Bluetooth_No_Permission, which callback_onError does not route back here, so the two
		// methods cannot recurse.
		if (Utils.checkAndroid12BluetoothPermission(context)) {
			MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
			return;
		}

		// Stop Bluetooth
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
		setConnectState(0);
		command_BT_Close();

		callback_onRSSI(0);
		callback_onDisconnected();
	}

	/**
	 * Timers are cancelled before the permission check, so they stop even when the GATT object
	 * cannot be closed.
	 */
	private void command_BT_Close(){
		MyLog.info("");
		// stop pending refresh and verify runs
		clearConnectCallbacks();

		if (Utils.checkAndroid12BluetoothPermission(context)) {
			MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
			return;
		}

		// Stop Bluetooth
		if (mBluetoothGatt != null) {
			MyLog.warn("mBluetoothGatt closed");

			try {
				// A close failure is only logged; the reference is dropped in every case.
				mBluetoothGatt.close();
			} catch (Exception e) {
				MyLog.error(e.getMessage());
			}
			mBluetoothGatt = null;
		}

		// Clears the connection identity and settings so a later connect starts from nothing.
		mBluetooth_Connected_DeviceAddress = null;
		mBluetooth_Connected_DeviceName = null;
		mBluetoothInfo = null;
		deviceSettings = null;

		callback_onRSSI(0);
		callback_onConnectionStateChange(StateDevice.NONE);
		callback_onClose();
	}

	/*****************************************************************************
	 * BT
	 *****************************************************************************/
	private boolean findService(List<BluetoothGattService> gattServices) {
		if (Utils.checkAndroid12BluetoothPermission(context)) {
			MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
			return false;
		}

		// Scans every characteristic of every service. For each match it takes the characteristic
		// for both read and write, enables notifications, and writes a fixed frame. When several
		// characteristics match, the last one wins.
		boolean GATT_RX_found = false;

		if (gattServices == null)
			return false;

		// Loops through available GATT Services.
		MyLog.info(">>>>>>>>> Find BLE Service <<<<<<<<<<");
		for (BluetoothGattService gattService : gattServices) {
			final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

				MyLog.info(gattCharacteristic.getUuid().toString());
				if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(UUID_BLE_SHIELD_TX.toString())) {
					MyLog.info("UUID_BLE_SHIELD_TX");
					mWriteCharacteristic = gattCharacteristic;
					mNotifyCharacteristic = gattCharacteristic;

					// Blocks the calling thread for 100 ms before and after enabling
					// notifications, spacing those GATT operations from the frame write.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						MyLog.error(e.getMessage());
					}

					int charaProp = mNotifyCharacteristic.getProperties();
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						MyLog.info("Properties | 16 > 0");
						setCharacteristicNotification(mNotifyCharacteristic, true);
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						MyLog.error(e.getMessage());
					}

					// Written directly instead of through sendDataToDevice, because mConnectState
					// is not yet 3. Its write callback echoes these 10 bytes into case 5, where
					// they match neither pattern and fall into the data branch, which sets state 3
					// and starts polling.
					byte[] send = new byte[] { (byte) 0xFF, (byte) 0xFD, (byte) 0x01, (byte) 0x0C, (byte) 0x03, (byte) 0x0D, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xEC };
					mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					mWriteCharacteristic.setValue(send);
					mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
					MyLog.info("Send: " + ByteUtiles.byteArraytoDecString(send));
					GATT_RX_found = true;
				}
			}
		}
		return GATT_RX_found;
	}

	/**
	 * Enables notifications locally, then writes the standard Client Characteristic Configuration
	 * descriptor (0x2902) so the device starts sending them. The descriptor is written only for
	 * the RX UUID and only when the characteristic has one.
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
	 * Silently drops the frame unless mConnectState is 3. Every write that goes out restarts the
	 * base-class timeout.
	 */
	private void sendDataToDevice(byte[] dataSend) {
		if (Utils.checkAndroid12BluetoothPermission(context)) {
			MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
			return;
		}else if (mWriteCharacteristic == null){
			MyLog.error("WriteCharacteristic is NULL");
			return;
		}
		if (mConnectState == 3){
			mWriteCharacteristic.setValue(dataSend);
			MyLog.info("Send data: " + ByteUtiles.byteArraytoDecString(dataSend));
			mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
			startTimeOut();
		}
	}

	/**
	 * Sum truncated to the low 8 bits: 0xfd + 0x04 = 0x101 gives 0x01.
	 */
	private byte gen_check_data(int cmd, int value) {
		return (byte) (cmd + value);
	}

	/**
	 * With mDevType 0x04, the frame is ff fd 04 01 ec. The byte -3 (0xfd) plus 4 also yields 0x01.
	 */
	private void sendQueryData2Device() {
		byte[] queryData = new byte[5];
		queryData[0] = ByteUtiles.intToByte(0xff);
		queryData[1] = ByteUtiles.intToByte(0xfd);
		queryData[2] = ByteUtiles.intToByte(mDevType);
		queryData[3] = ByteUtiles.intToByte(gen_check_data(queryData[1], queryData[2]));
		queryData[4] = ByteUtiles.intToByte(0xec);
		sendDataToDevice(queryData);
	}

	/**
	 * Three-byte frame whose reply is expected to be fc aa ec, the verify pattern checked in case
	 * 5.
	 */
	private void sendVerifyCmd() {
		MyLog.info("");
		byte[] verifyData = new byte[3];
		verifyData[0] = ByteUtiles.intToByte(0xff);
		verifyData[1] = ByteUtiles.intToByte(0xaa);
		verifyData[2] = ByteUtiles.intToByte(0xec);
		sendDataToDevice(verifyData);
	}

	/**
	 * Repeated values are ignored, so case 3 and its verify scheduling run once per transition.
	 * The call passes no data, so case 5 is reached only from the GATT callbacks.
	 */
	protected void setConnectState(int connectState) {
		MyLog.info(">>>> Set New ConnectState:  " + connectState + ", Cur ConnectState: " + mConnectState);
		if (mConnectState != connectState) {
			mConnectState = connectState;
			onConnectState(connectState, null);
		}
	}

	/**
	 * Cases 0, 1, 3 and 4 react to state changes. Case 5 handles a received or echoed frame and
	 * needs non-null data.
	 */
	private void onConnectState(int connectState, byte[] data) {
		switch (connectState) {
			case 1: {
				mConnectState = 1;
				MyLog.info("dismissProgress and Connect");
			}
			break;

			case 0: {
				mConnectState = 0;
				MyLog.info("dismissProgress and Disconnect");
			}
			break;

			case 3: {
				// Overrides the 3 just stored by setConnectState, so writes are blocked until a
				// frame in case 5 sets 3 again.
				mConnectState = 2;
				MyLog.info("verify");

				// sende DeviceInfo
				deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress,
						1, 8, 1,
						 0, 2000, (byte) 1, (byte) 0, (byte) 1);
				MyLog.info("DeviceSettings: " + (deviceSettings.toString()));
				// Hands over the settings built from the connected name and address;
				// callback_onConnected also reports CONNECTED.
				callback_onConnected(deviceSettings);

				// starte Verify Timeprozess
				startVerify();
			}
			break;

			case 4: {
				mConnectState = 4;
				MyLog.info("dismissProgress and Failed");
			}
			break;

			case 5: {
				// Any frame that reaches this case restarts the base-class timeout.
				MyLog.debug("Recieve Data: " + ByteUtiles.byteArraytoDecString(data));

				//wenn Verify oder Daten recived dann starte Timeout neu
				startTimeOut();

				//wenn error
				if (data.length == 6 && (((int) data[0]) & 0xff) == 0xfc && (((int) data[5]) & 0xff) == 0xec) {
					// Six-byte frames framed by fc and ec are only logged; state and timers stay
					// as they are.
					MyLog.error("Unknown: " + ByteUtiles.byteArraytoDecString(data));
				}

				//wenn verify
				else if ((data.length == 3) && (((int) data[0]) & 0xff) == 0xfc && (((int) data[1]) & 0xff) == 0xaa && (((int) data[2]) & 0xff) == 0xec) {
					// A verify reply restores state 3 but does not schedule polling.
					mConnectState = 3;
					if (data.length == 5) {
						MyLog.debug("Get verify response: " + ByteUtiles.byteArraytoDecString(data));
						int tempValue = (((int) data[1]) & 0xff) << 24 | (((int) data[2]) & 0xff) << 16 | (((int) data[3]) & 0xff) << 8 | (int) data[4] & 0xff;
						MyLog.debug("Get verify X: " + tempValue);
						tempValue = 1193046 + tempValue * 6;
						byte[] verifyByte = new byte[7];
						verifyByte[0] = ByteUtiles.intToByte(0xff);
						verifyByte[1] = ByteUtiles.intToByte(0xbb);
						verifyByte[2] = ByteUtiles.intToByte(tempValue >> 24);
						verifyByte[3] = ByteUtiles.intToByte(tempValue >> 16);
						verifyByte[4] = ByteUtiles.intToByte(tempValue >> 8);
						verifyByte[5] = ByteUtiles.intToByte(tempValue);
						verifyByte[6] = ByteUtiles.intToByte(0xec);
						sendDataToDevice(verifyByte);
					}
				}
				//wenn verify fail
				else if (data.length == 3 && ((byte) (((int) data[0]) & 0xff) == (byte) 0xfc) && ((byte) (((int) data[1]) & 0xff) == (byte) 0x33) && ((byte) (((int) data[2]) & 0xff) == (byte) 0xec)) {
					// Sets state 0 directly, without closing the link or notifying the callback.
					mConnectState = 0;
					MyLog.info("dismissProgress and Failed");

				}
				//wenn data -> return aktiv
				else {
					// Everything else, including echoes of this class's own query and start
					// frames, marks the link active and keeps the query loop going.
					mConnectState = 3;

					//dekodiere sportdaten
					if (data.length == 18) {
						MyLog.info("Data recieved");
						decodeSportDaten(data);
					}

					// Replaces any pending query with one due in 1000 ms.
					startSportInfoRefresh();
					MyLog.info("dismissProgress and verify_device_success");
				}
			}
			break;
		}
	}

	@Override
	protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		// Failed RSSI reads are ignored.
		if(status == BluetoothGatt.GATT_SUCCESS){
			callback_onRSSI(rssi);
		}
	}

	@Override
	protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		MyLog.info(Uuids.GATTCharacteristicLogString(gatt,characteristic,-1));

		byte[] bytes = characteristic.getValue();
		// Only three shapes pass to case 5: six bytes framed fc…ec, three bytes framed fc…ec, or
		// any 18 bytes. Other notifications are dropped.
		if (bytes != null && bytes.length > 0) {
			MyLog.info("len=" + bytes.length + "; content=" + ByteUtiles.byteArraytoDecString(bytes));

			//wenn error, verify oder daten
			if ((bytes.length == 6 && (((int) bytes[0]) & 0xff) == 0xfc && (((int) bytes[5]) & 0xff) == 0xec)
					|| (bytes.length == 3 && (((int) bytes[0]) & 0xff) == 0xfc && (((int) bytes[2]) & 0xff) == 0xec)
					|| bytes.length == 18) {
				onConnectState(5, bytes);
			}
		}
	}

	@Override
	public void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		MyLog.info(Uuids.GATTCharacteristicLogString(gatt,characteristic,status));

		// A written value is fed into the state machine as if received; this echo is what keeps
		// the query loop alive.
		byte[] bytes = characteristic.getValue();
		if (bytes != null && bytes.length > 0) {
			onConnectState(5, bytes);
		}
	}

	@Override
	protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		MyLog.info(Uuids.GATTCharacteristicLogString(gatt,characteristic,status));

		// Reads count only on GATT_SUCCESS.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			byte[] bytes = characteristic.getValue();
			if (bytes != null && bytes.length > 0) {
				onConnectState(5, bytes);
			}
		}
	}

	@Override
	protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		MyLog.info(Uuids.GATTDescriptorLogString(gatt,descriptor,status));
	}

	@Override
	protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		MyLog.info(Uuids.GATTDescriptorLogString(gatt,descriptor,status));
	}

	@Override
	protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		MyLog.info("newState: " + newState);

		// Without permission the event is not processed and the error callback fires instead.
		if (Utils.checkAndroid12BluetoothPermission(context)) {
			MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
			return;
		}

		if (newState == BluetoothProfile.STATE_CONNECTED) {
			internScanAktiv = false;

			MyLog.info("Connected to GATT server.");
			// Starts the timeout, which must be restarted by traffic once discovery and
			// verification begin.
			startTimeOut();

			// Attempts to discover services after successful connection.
			boolean erg = mBluetoothGatt.discoverServices();
			MyLog.info("Attempting to start service discovery:" + erg);

		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			if (!internScanAktiv) {
				// Status 133 while no internal scan is running starts a new device search instead
				// of a teardown.
				if (status == 133) {
					MyLog.info("Error 133 From GATT -> Start Scan");
					callback_onConnectionStateChange(StateDevice.SEARCHING);

					// Suche device neu
					command_SearchDevice();

				} else {
					internScanAktiv = false;
					callback_onConnectionStateChange(StateDevice.NONE);
					// With a workout running, the loss is reported as BluetoothConnection_Lost,
					// and callback_onError then runs command_BT_Disconnected itself; otherwise the
					// teardown is called directly.
					if( startSportDaten.getAktiv() != 0){
						MyLog.info("Workout aktiv -> send Error");
						callback_onError(Connector_Error.BluetoothConnection_Lost);
					} else {
						command_BT_Disconnected();
					}
					setConnectState(0);
					MyLog.info("Disconnected from GATT server. Status=" + status);
				}
			}
			else
			{
				// During an internal scan, every disconnect takes the plain teardown path,
				// whatever the status.
				internScanAktiv = false;
				callback_onConnectionStateChange(StateDevice.NONE);
				if( startSportDaten.getAktiv() != 0){
					MyLog.info("Workout aktiv -> send Error");
					callback_onError(Connector_Error.BluetoothConnection_Lost);
				} else {
					command_BT_Disconnected();
				}
				setConnectState(0);
				MyLog.info("Disconnected from GATT server. Status=" + status);
			}
		}
	}

	@Override
	protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status){
		if (status == BluetoothGatt.GATT_SUCCESS) {
			MyLog.info("onServicesDiscovered success: " + status);

			// A matching characteristic leads to PROTOCOL_CONNECTING and then state 3, which sends
			// the settings and schedules the verify. No match resets the state and raises an
			// error, which also tears the link down.
			if (findService(mBluetoothGatt.getServices())) {
				command_BT_Connected();
				setConnectState(3);
			}  else  {
				setConnectState(0);
				callback_onError(Connector_Error.BluetoothGatt_Rx_Charateristic_Not_Found);
			}
		}
		else {
			// Failed discovery is only logged; the timeout started at connect is left to expire.
			MyLog.info("onServicesDiscovered received: " + status);
		}
	}

	/*****************************************************************************
	 * Callback
	 *****************************************************************************/
	@Override
	protected void callback_onConnected(DeviceSettings deviceSettings) {
		MyLog.info("");
		// CONNECTED is reported before the null check, though that callback is itself skipped when
		// none is set.
		callback_onConnectionStateChange(StateDevice.CONNECTED);

		if (callback == null) {
			return;
		}

		this.callback.onConnected(deviceSettings);
	}

	@Override
	protected void callback_onDisconnected() {
		if (callback == null) {
			return;
		}

		this.callback.onDisconnected();
	}

	@Override
	protected void callback_onClose() {
		if (callback == null) {
			return;
		}

		this.callback.onClosed();
	}

	@Override
	protected void callback_onError(Connector_Error error) {
		MyLog.info("" + error.toString());
		// Every error except a missing permission disconnects first; permission errors come from
		// inside the teardown methods and would otherwise loop.
		if (error != Connector_Error.Bluetooth_No_Permission) {
			command_BT_Disconnected();
		}

		if (callback == null) {
			return;
		}

		this.callback.onError(error);
	}

	@Override
	protected void callback_onMessage(String message) {
		if (callback == null) {
			return;
		}

		this.callback.onMessage(message);
	}

	@Override
	protected void callback_onConnectionStateChange(StateDevice stateDevice){
		if (callback == null) {
			return;
		}

		this.callback.onConnectionStateChange(stateDevice);
	}

	@Override
	public void setSettings(Connector_Base_Helper connector_base_helper){
		// Only replaces the helper reference; no connection state is touched.
		this.connector_base_helper = connector_base_helper;
	}

	@Override
	protected void callback_onRSSI(int rssi){
		if (callback == null) {
			return;
		}

		this.callback.onRSSI(rssi);
	}

	/*****************************************************************************
	 * Sport
	 *****************************************************************************/
	@Override
	public void setStartSport() {
		MyLog.info("");
		// Copies the latest decoded values into the baseline, so the deltas in decodeSportDaten
		// start at zero.
		aktuelleSportDaten.copyTo(startSportDaten);

		level = 1;

		startSportDaten.setAktiv(1);
		startSportDaten.setLevel(level);
	}

	@Override
	public void setPauseSport() {
		MyLog.info("");
		level = 1;
		// Clearing aktiv makes decodeSportDaten report only Spm, and lets a later disconnect take
		// the plain teardown path.
		startSportDaten.setAktiv(0);
		startSportDaten.setLevel(level);
	}

	@Override
	public void setResetSport() {
		MyLog.info("");
		// Same effect as pause: level 1 and aktiv 0; the baseline is replaced only by the next
		// setStartSport.
		level = 1;
		startSportDaten.setAktiv(0);
		startSportDaten.setLevel(level);
	}

	@Override
	public void setUseWatt(boolean use) {
		MyLog.info("");
	}

	@Override
	public void setWatt(float value) {
		MyLog.info("");
	}

	@Override
	public void setLevel(float value) {
		MyLog.info("");
		// The fraction is truncated, so 3.7 becomes level 3 in the next decoded frame.
		level = (int) value;
	}

	@Override
	public void setIncline(float value) {
		MyLog.info("");

	}

	@Override
	public void setLevelIncline(float levelValue, float inclineValue) {
		MyLog.info("New level:" + levelValue + "New incline:" + inclineValue);
		// The first argument is used as the level, and inclineValue is ignored.
		level = (int) levelValue;
	}

	@Override
	public void setWeiterStartSport(int counter) {
	}

	@Override
	public void destroy() {
		MyLog.info("");
		// Closes the GATT link and cancels timers before the base class destroys itself.
		command_BT_Close();
		super.onDestroy();
	}

	/*****************************************************************************
	 * Helper
	 *****************************************************************************/
	private void decodeSportDaten(byte[] data) {
		// Reads only bytes 3 to 13 and 15, all unsigned and big-endian for pairs. With byte 3 = 1
		// and byte 4 = 30, the result is 90, split into 1 and 30.
		int timeMinutes = ((int) data[3]  & 0xff) * 60 + ((int) data[4] & 0xff);
		int timeHour = timeMinutes / 60;
		int timeMinute = timeMinutes % 60;
		// Bytes 7–8 = 01 2C give 300, so 3000 is stored.
		int distance = 10 * (((((int) data[7] & 0xff) << 8) + ((int) data[8] & 0xff)));
		// Bytes 5–6 = 00 7B give 123, so 12.3 is stored.
		float Cal = ((((int) data[5] & 0xff) << 8) + ((int) data[6] & 0xff)) / 10.0F;
		int Spm = ((int) data[9] & 0xff);
		// Bytes 10–11 = 00 FA give 250, which becomes 25; any fraction is truncated.
		int Speed = (int) (((((int) data[10] & 0xff) << 8) + ((int) data[11] & 0xff)) / 10.0F);
		int Strokes = (((int) data[12] & 0xff) << 8) + ((int) data[13] & 0xff);
		int pulse = (int) data[15] & 0xff;

		aktuelleSportDaten = new com.nordabex.myhomefit.Fields.SportData(
				System.currentTimeMillis(),
				timeHour, timeMinute,
				distance,
				Speed,
				0,
				Spm,
				0,
				Cal,
				0,
				level,
				Strokes,
				0,
				pulse,
				SportDataTyp.Sport,
				0, 0);

		aktuelleSportDaten.setSportTarget(sportTarget);

		// The default record carries only Spm, which is what listeners get while no workout is
		// active.
		com.nordabex.myhomefit.Fields.SportData data1 = new com.nordabex.myhomefit.Fields.SportData(System.currentTimeMillis(), 0, 0, 0, 0, 0, Spm ,0, 0, 0,0, 0, 0, 0, SportDataTyp.Sport, 0, 0);

		// While a workout runs, time, distance, calories and strokes are differences from the
		// baseline, while rpm, spm, speed and level are current values. Example: a baseline of 500
		// m and a current 3000 m report 2500 m.
		if( startSportDaten.getAktiv() == 1 ){
			data1.setAktiv(1);
			data1.setAllTimeInSecond(aktuelleSportDaten.getAllTimeInSecond() - startSportDaten.getAllTimeInSecond());
			data1.setRpm(aktuelleSportDaten.getRpm());
			data1.setSpm(aktuelleSportDaten.getSpm());
			data1.setDistanceInMeter(aktuelleSportDaten.getDistanceInMeter() - startSportDaten.getDistanceInMeter());
			data1.setCalorie( aktuelleSportDaten.getCalorie() - startSportDaten.getCalorie());
			data1.setStrokes(aktuelleSportDaten.getStrokes() - startSportDaten.getStrokes());
			data1.setSpeed(aktuelleSportDaten.getSpeed());
			data1.setSportDataTyp(SportDataTyp.Sport);

			data1.setLevel(aktuelleSportDaten.getLevel());
		}

		// The frame is decoded and stored even with no listener, so a later setStartSport still
		// gets a current baseline.
		if (callback == null) {
			return;
		}

		this.callback.onSportData(data1);
	}

	private void startSportInfoRefresh(){
		// Clears the stop flag and any queued run before posting, so at most one query run is
		// pending.
		removeUpdateSportInfo_Handler =false;
		mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
		mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, 1000);
	}

	private void startVerify(){
		// Posts without removing earlier posts; the verify is sent 2000 ms after state 3 is
		// reached.
		removeUpdateVerify_Handler = false;
		mUpdateVerify_Handler.postDelayed(mUpdateVerify_Runnable, 2000);
	}

	private void clearConnectCallbacks() {
		MyLog.info("");
		// Each flag is set before its removeCallbacks, so a run that slips past the removal still
		// returns without sending.
		removeUpdateSportInfo_Handler =true;
		mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);

		removeUpdateVerify_Handler = true;
		mUpdateVerify_Handler.removeCallbacks(mUpdateVerify_Runnable);
	}
}
