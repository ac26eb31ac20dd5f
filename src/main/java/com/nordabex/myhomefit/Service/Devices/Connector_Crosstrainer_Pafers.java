/*
 * Connects the app's connector interface to a FitnessHwApiDevice, for crosstrainers and
 * treadmills. App commands (start, pause, reset, level, incline) are passed to fitnessHwApiDevice.
 * Device events arrive through the listener methods and update the cached metrics and playMode.
 * They are then passed on as connection states, messages and SportData. onDeviceUpdate only stores
 * values, and each onDeviceStatus sends a SportData snapshot built from them. The base-class GATT
 * hooks are empty because device traffic reaches this class through the listener methods instead.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Devices.Pafers.FitnessHwApiDevice;
import com.nordabex.myhomefit.Service.Devices.Pafers.FitnessHwApiDeviceFeedback;
import com.nordabex.myhomefit.Service.Devices.Pafers.FitnessHwApiDeviceListener;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Utility.ByteUtiles;
import com.nordabex.myhomefit.Utility.MyLog;

public class Connector_Crosstrainer_Pafers extends Connector_Base implements  FitnessHwApiDeviceListener {
	

	/**
	 * Set both by the app's start/pause/reset commands and by device events, so it follows the
	 * device even when the session is started or paused on the device itself.
	 */
	private int playMode = 0; //0=stop, 1=play, 2=pause
	/**
	 * Filled by onDeviceUpdate and read by onDeviceStatus to build SportData. maxLevel comes from
	 * onDeviceMaxLevel, and safetyKey from onDeviceStopped.
	 */
	private int maxLevel,  time, calorie, watt, incline, level, rpm, hrc, safetyKey, hint;
	private double distance, speed;
	/**
	 * Stays null until the first onDeviceStatus and is never cleared, so messages sent before the
	 * first status are dropped by callback_onMessage.
	 */
	private FitnessHwApiDevice.FitnessHwApiDeviceDeviceStatus status;
	private DeviceSettings deviceSettings=null;
	private BluetoothAdapter mAdapter;
	/**
	 * The listener is registered in the constructor and removed in destroy.
	 */
	private FitnessHwApiDevice fitnessHwApiDevice = new FitnessHwApiDevice();

	public Connector_Crosstrainer_Pafers(Context context, Connector_Base_Helper connector_base_helper,
									Connector_Interface callback) {
		super(context, connector_base_helper, callback);
		fitnessHwApiDevice.addListener(this);
	}

	@Override
	public boolean init_BT_Adapter() {
		// The adapter is fetched only once. If it exists but is disabled, that is reported with
		// the same BluetoothAdapter_Null error as a missing adapter.
		if(mAdapter==null) {
			mAdapter = BluetoothAdapter.getDefaultAdapter();
			if(mAdapter == null) {
				MyLog.error("Unable to initialize BluetoothAdapter.");
				callback_onError(Connector_Error.BluetoothAdapter_Null);
				return false;
			}
		}
		if(!mAdapter.isEnabled() ){
			MyLog.error("Unable to initialize BluetoothManager."); 
			callback_onError(Connector_Error.BluetoothAdapter_Null);
			return false;
		}
		MyLog.info("Init FitnessHwApiDevice");
		return true;
	}

	@Override
	public void connect(BluetoothInfo BtInfo){
		MyLog.info(BtInfo.getDeviceName() +" "+ BtInfo.getDeviceAddress());
		// Name and address are stored before connecting so onDeviceMaxLevel and onDeviceSpeedLimit
		// can put them into DeviceSettings. callback_onDisconnected clears them.
		this.mBluetooth_Connected_DeviceAddress = BtInfo.getDeviceAddress();
		this.mBluetooth_Connected_DeviceName = BtInfo.getDeviceName();
		fitnessHwApiDevice.connect(BtInfo.getDeviceAddress());
		// CONNECTING is reported right after the request. CONNECTED only follows once device info
		// arrives and callback_onConnected runs.
		callback_onConnectionStateChange(StateDevice.CONNECTING);
	}

	@Override
	protected void callback_onConnected(DeviceSettings deviceSettings) {
		MyLog.info("");
		callback_onConnectionStateChange(StateDevice.CONNECTED);
		if(callback == null) return;
		callback.onConnected(deviceSettings);
	}

	@Override
	protected void callback_onDisconnected() {
		MyLog.info("");
		// Clears all connection data, reports RSSI 0 and state NONE, then onClosed, and finally
		// onDisconnected.
		mBluetooth_Connected_DeviceAddress = null;
		mBluetooth_Connected_DeviceName = null;
		mBluetoothInfo = null;
		this.deviceSettings=null;
		callback_onRSSI(0);
		callback_onConnectionStateChange(StateDevice.NONE);
		callback_onClose();
		if(callback == null) return;
		callback.onDisconnected();
	}

	@Override
	protected void callback_onClose() {
		if(callback == null) return;
		callback.onClosed();
	}

	@Override
	protected void callback_onError(Connector_Error error) {
		MyLog.info(error.toString());
		// For these three errors the device is not disconnected here. onDeviceConnectFailed, for
		// example, does its own cleanup through callback_onDisconnected.
		if(error != Connector_Error.BluetoothConnection_Failed &&
			error != Connector_Error.BluetoothConnection_Lost &&
				error != Connector_Error.Bluetooth_No_Permission){
			//bei allen anderen Fehlern wird die Bluetooth-Verbindung zum Gerät getrennt
			fitnessHwApiDevice.disconnect();
		}
		if(callback == null) return;
		callback.onError(error);
	}

	@Override
	protected void callback_onMessage(String message) {
		if(callback == null) return;
		if(message==null) {
			MyLog.error("message==null");
			return;
		}
		// A message arriving before any device status is logged and dropped instead of sent.
		if(status==null){
			MyLog.error("status==null");
			return;
		}
		if(status.name()==null){
			MyLog.error("status.name()==null");
			return;
		}
		message = message +" \nDeviceStatus: "+status.name();
		callback.onMessage(message);
	}

	@Override
	protected void callback_onConnectionStateChange(StateDevice state) {
		if(callback == null) return;
		callback.onConnectionStateChange(state);
	}

	@Override
	public void setSettings(Connector_Base_Helper connector_base_helper) {
		this.connector_base_helper = connector_base_helper;
	}
	
	@Override
	protected void callback_onRSSI(int RSSI) {
		if(callback == null) return;
		callback.onRSSI(RSSI);
	}

	@Override
	public void setStartSport() {
		MyLog.info("");
		// From stopped (0) this starts a quick session from the user profile, and from paused (2)
		// it resumes. While playing (1) it does nothing. For example, age 12 gives 40 as the first
		// argument while age 30 gives 30. Height 140 is raised to 150, and weight 45.7 becomes 45
		// and then 50.
		if(playMode==0) {
			playMode = 1;
			int age=connector_base_helper.getUser().getAgeInYear();
			int maxHR=(age<15)?40:age ;
			int height= connector_base_helper.getUser().getHeight();
			int weightKG=(int)connector_base_helper.getUser().getWeight();
			fitnessHwApiDevice.startQuick(maxHR, connector_base_helper.getUser().getSex() == 0,Math.max(height,150), Math.max(weightKG,50), true);
		}
		if(playMode==2) {
			playMode = 1;
			fitnessHwApiDevice.start();
		}
	}

	@Override
	public void setPauseSport() {
		// playMode changes at once. onDevicePaused sets it again when the device confirms.
		playMode = 2;
		fitnessHwApiDevice.pause();
		MyLog.info("");
	}

	@Override
	public void setResetSport() {
		MyLog.info("");
		playMode = 0;
		fitnessHwApiDevice.reset();
	}

	@Override
	public void setUseWatt(boolean useWatt) {
		// Only logs; no watt value reaches fitnessHwApiDevice.
		MyLog.info("");
	}

	@Override
	public void setWatt(float watt) {
		MyLog.info("");

	}

	@Override
	public void setLevel(float level) {
		// On an elliptical the level is cast to a byte and sent as incline, so 7.8 becomes 7. On a
		// treadmill the level is the target speed, and the device's current incline is kept.
		if(!fitnessHwApiDevice.isTreadmill()) {
			//Ellipticaltrainer
			fitnessHwApiDevice.setIncline((byte) level);
			MyLog.info("SetLevel: " + level);

		}else{
			//Treadmill
			fitnessHwApiDevice.setTargetInclineSpeed(fitnessHwApiDevice.getIncline(), level);
			MyLog.info("SetLevel(Speed): " + level);
		}
	}
	@Override
	public void setIncline(float incline){
		MyLog.info("");
		// Ignored on non-treadmill devices; the current speed is kept.
		if(fitnessHwApiDevice.isTreadmill()) {
			fitnessHwApiDevice.setTargetInclineSpeed((byte) incline, fitnessHwApiDevice.getSpeed());
			MyLog.info("setIncline: " + incline);
		}
	}

	@Override
	public void setLevelIncline(float speed, float incline)  {
		MyLog.info("");
		// Sets both targets at once, on treadmills only.
		if(fitnessHwApiDevice.isTreadmill()) {
			fitnessHwApiDevice.setTargetInclineSpeed((byte) incline, speed);
			MyLog.info("setIncline: " + incline+" setSpeed: "+speed);
		}
	}

	@Override
	public void destroy() {
		MyLog.info("");
		// Disconnect runs while the listener is still registered. After removeListener, later
		// device events no longer reach this object.
		fitnessHwApiDevice.disconnect();
		fitnessHwApiDevice.removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

	}

	@Override
	protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

	}

	@Override
	protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

	}

	@Override
	protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

	}

	@Override
	protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

	}

	@Override
	protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

	}

	@Override
	protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

	}

	@Override
	protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {

	}

	@Override
	public void setWeiterStartSport(int counter) {

	}

	@Override
	public void onDeviceConnected(String deviceName) {
		MyLog.info("Verbunden mit: " + deviceName);
		callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
		// Stays in PROTOCOL_CONNECTING until onDeviceMaxLevel or onDeviceSpeedLimit calls
		// callback_onConnected.
		callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
	}

	@Override
	public void onDeviceConnectFailed() {
		MyLog.info("");
		// BluetoothConnection_Failed does not trigger a disconnect inside callback_onError, so the
		// state is cleared by the next call instead.
		this.callback_onError(Connector_Error.BluetoothConnection_Failed);
		this.callback_onDisconnected();
		this.callback_onMessage(context.getString(R.string.message_verbindung_getrennt));
	}

	@Override
	public void onDeviceDisconnected() {
		MyLog.info("");
		// Resets the timeout that each onDeviceStatus starts, before the connection data is
		// cleared.
		resetTimeOut();
		this.callback_onDisconnected();
		this.callback_onMessage(context.getString(R.string.message_verbindung_getrennt));
	}

	@Override
	public void onDeviceWaitForStart() {
		MyLog.info("");
		this.callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));
	}

	@Override
	public void onDeviceStarted() {
		MyLog.info("");
		// Mirroring the device state keeps setStartSport choosing correctly between a quick start
		// and a resume.
		playMode=1;
		callback_onMessage(context.getString(R.string.message_aktiv));
	}

	@Override
	public void onDeviceResumed() {
		MyLog.info("");
		playMode=1;
		callback_onMessage(context.getString(R.string.message_aktiv));
	}

	@Override
	public void onDevicePaused() {
		MyLog.info("");
		playMode=2;
		callback_onMessage(context.getString(R.string.message_pause_aktiv));
	}

	@Override
	public void onDeviceStopped(boolean b) {
		MyLog.info("Safety= "+b);
		playMode=0;
		// The stored flag is sent in the next SportData built by onDeviceStatus.
		if(b) {
			safetyKey=1;
			callback_onMessage(context.getString(R.string.message_safety_key));
		}
		else {
			safetyKey=0;
			callback_onMessage(context.getString(R.string.connector_iconsole_message_11));
		}
	}

	@Override
	public void onDeviceUpdate(FitnessHwApiDeviceFeedback fitnessHwApiDeviceFeedback) {
		// Only caches values; nothing reaches the callback until onDeviceStatus. Negative times
		// are clamped to 0.
		time=(int)fitnessHwApiDeviceFeedback.time;
		if(time<0)time=0;
		distance=fitnessHwApiDeviceFeedback.distance;
		speed=fitnessHwApiDeviceFeedback.speed;
		calorie=(int)fitnessHwApiDeviceFeedback.calorie;
		watt=(int)fitnessHwApiDeviceFeedback.watt;
		hrc=fitnessHwApiDeviceFeedback.pulse;
		rpm=fitnessHwApiDeviceFeedback.rpm;
		// Reset on every update so an elliptical always reports incline 0 and hint 0.
		incline=0;
		level=0;
		hint=0;

		if(fitnessHwApiDevice.isTreadmill()) {
			incline=(int)fitnessHwApiDeviceFeedback.incline;
			// On a treadmill, level is the rounded speed, so 6.5 becomes 7, and the start hint is
			// shown only while stopped. On an elliptical, level is the device incline cut to an
			// int.
			level=(int)Math.round(fitnessHwApiDeviceFeedback.speed);
			if(playMode==0)hint=SportData.HINT_PRESS_START_ON_DEVICE;
		}else{
			level=(int)fitnessHwApiDeviceFeedback.incline;
		}
	}

	@Override
	public void onDeviceSpeedLimit(double min, double max) {
		MyLog.info("SpeedLimit: "+min+" v1: "+max);
		// Treadmills get fixed settings. Ellipticals use maxLevel from onDeviceMaxLevel, which is
		// still 0 if that event has not arrived. If both events arrive, callback_onConnected runs
		// once for each.
		if(fitnessHwApiDevice.isTreadmill()) deviceSettings=new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, 0, 0, 0,16,2000,(byte)1,(byte)0,(byte)1);
		else deviceSettings=new DeviceSettings(mBluetooth_Connected_DeviceName,mBluetooth_Connected_DeviceAddress,1, maxLevel,0,0,2000,(byte)1,(byte)1,(byte)1);
		callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
		callback_onConnected(deviceSettings);
		callback_onMessage(context.getString(R.string.message_warte_auf_start_am_geraet));
	}

	@Override
	public void onDeviceUnit(byte b) {
		MyLog.info("Unit: "+(int)b);
	}

	@Override
	public void onDeviceType(byte b) {
		MyLog.info("DeviceType: "+(int)b);
	}

	@Override
	public void onDeviceMaxLevel(byte b) {
		MyLog.info("MaxLevel: "+(int)b);
		// maxLevel is kept for onDeviceSpeedLimit, while the elliptical DeviceSettings here gets
		// the raw byte.
		maxLevel=ByteUtiles.byteToint(b);
		if(fitnessHwApiDevice.isTreadmill()) deviceSettings=new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, 0, 0, 0,16,2000,(byte)1,(byte)0,(byte)1);
		else deviceSettings=new DeviceSettings(mBluetooth_Connected_DeviceName,mBluetooth_Connected_DeviceAddress,1, b,0,0,2000,(byte)1,(byte)1,(byte)1);
		callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
		callback_onConnected(deviceSettings);
	}

	@Override
	public void onDeviceStatus(FitnessHwApiDevice.FitnessHwApiDeviceDeviceStatus fitnessHwApiDeviceDeviceStatus) {
		MyLog.info(""+fitnessHwApiDeviceDeviceStatus);
		status=fitnessHwApiDeviceDeviceStatus;
		// Each status event restarts the timeout and sends a snapshot of the last update. For
		// example, time 125 gives 2 and 5, and distance 1.2345 gives 1234 after scaling by 1000
		// and cutting to an int.
		startTimeOut();
		SportData sportData = new SportData(System.currentTimeMillis(),time/60, time%60, (int)(distance*1000.0),calorie,watt,hrc,0,
							(float)speed,incline,level,rpm,0,playMode, SportDataTyp.Sport,safetyKey,0);
		sportData.setHint(hint);
		MyLog.info(sportData.toString());
		if(callback == null) {
			MyLog.info("callback == null");
			return;
		}
		callback.onSportData(sportData);
	}

	@Override
	public void onDeviceManufacturer(String manufacturer) {
		MyLog.info(""+manufacturer);
	}
}
