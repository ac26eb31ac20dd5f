/*
 * Drives a Bluetooth LE rowing machine or bike that talks through one write and one read
 * characteristic of a single GATT service, and turns its frames into SportData for the app
 * callback. Setup runs in a fixed order: a connection triggers service discovery, discovery picks
 * the V1 UUIDs and enables notifications, and a successful descriptor write queues the first
 * command and starts the send loop. Outgoing frames wait in mListDate, and the UpdateSportInfo
 * runnable writes them one at a time on the Handler. Incoming frames are dispatched on their
 * second byte: setup replies queue further commands, while data frames are decoded using the
 * playMode and timing state that the setStartSport, setPauseSport and setResetSport calls
 * maintain.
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

/**
 * One instance serves one device connection; the constructor fixes mType to the rowing machine and
 * the brake mode, and those values choose which frames are queued.
 */
public class Connector_Rowing_Skandika extends Connector_Base {

	//URAT Adressen (private Service)
	private static final UUID SERIAL_PORT_V1                        = UUID.fromString("");
	private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V1   = UUID.fromString("");
	private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V1  = UUID.fromString("");

	private static final UUID CLIENT_CHARACTERISTIC_CONFIG          = UUID.fromString("");   //Für Status (Broadcast)

	//Aktuelle UUIDs
	private UUID    SERIAL_PORT;
	/**
	 * These stay unset until btGattCallback_onServicesDiscovered finds the V1 read characteristic
	 * and copies the V1 constants in; send_command, setCharacteristicNotification and the
	 * characteristic callbacks all look up the service and characteristics through them.
	 */
	private UUID    CHARACTERISTIC_SERIAL_PORT_READ;
	private UUID    CHARACTERISTIC_SERIAL_PORT_WRITE;

	/**
	 * mType compares against these two values when choosing the first command and the branches of
	 * command_BT_ReadURAT.
	 */
	private static final int TYPE_BIKE = 0;
	private static final int TYPE_ROWING_MACHINE = 1;

	/**
	 * Workout state read by every decoder: 0 after setResetSport, 1 after setStartSport, 2 after
	 * setPauseSport.
	 */
	private int     playMode            = 0;
	private int     mType;                                      //Bike //Rudergerät
	private float   speed;
	/**
	 * In rower frames, calory grows by the change in whole calories from frame to frame, and
	 * lastCalory holds the truncated dCalories of the previous frame.
	 */
	private int     calory, lastCalory;
	private double  dCalories;
	private int     timeMinute, timeSecond;
	/**
	 * distance sums only the device distance gained while running; lastDistance is the raw device
	 * distance of the previous frame; last_localDistance is the raw distance at the last counted
	 * stroke.
	 */
	private int     distance, lastDistance, last_localDistance;
	private float   dDistance;
	private float   time500m;
	private int     level;
	private int     stroke;
	private int     watt;
	private int     rpm;
	private int     spm;
	/**
	 * Mode sent by setControlMode during the first command sequence for a non-rower.
	 */
	private int     device_Mode_Target; //0 Power 1Brake
	/**
	 * Current mode; setDeviceMode changes it, and a 0xC3 frame sends it while isChangingMode is
	 * set.
	 */
	private int     deviceMode; //0 Power 1 Brake

	/**
	 * Built when the first data frame arrives after a 0x81 frame, then passed to onConnected;
	 * command_BT_Close clears it.
	 */
	private DeviceSettings deviceSettings = null;
	/**
	 * Only a non-rower 0x81 frame fills these; for the rower they keep 0 and go into
	 * DeviceSettings like that.
	 */
	private int     minLevel            = 0;
	private int     maxLevel            = 0;

	/**
	 * Set by a 0x81 frame and cleared by the next 0x83, 0x84 or 0x85 frame, so onConnected fires
	 * once for each 0x81 frame.
	 */
	private boolean initFinished;

	/**
	 * startTimestamp marks the start of the current running segment, pausendauerInMilliSek sums
	 * the running time of earlier segments, and lastTimeStamp is the time of the previous decoded
	 * frame, used for per-frame deltas.
	 */
	private long    startTimestamp      = 0;
	private long    pausendauerInMilliSek = 0;
	private long    lastTimeStamp       = 0;

	private static final int POWER = 0;
	private static final int BRAKE = 1;

	//Liste für queue
	private final List<BluetoothDataModel> mListDate = new ArrayList<>();
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the connector, so the
	 * send loop runs on that thread.
	 */
	private final Handler mUpdateSportInfo_Handler = new Handler();
	private final Runnable mUpdateSportInfo_Runnable = new Connector_Rowing_Skandika.UpdateSportInfo(this);
	/**
	 * Checked at the start of each run, so a run that was already posted returns without reposting
	 * and the loop ends.
	 */
	private boolean removeUpdateSportInfo_Handler = false;
	/**
	 * Wheel diameter used for the bike rpm and passed into DeviceSettings; decoders swap it per
	 * frame when the helper sets an override.
	 */
	int diameterInMM = 2000; //Eigene Konstante
	/**
	 * Once true, after the first 0x81 frame or any 0xC2 frame, a 0x81 frame no longer queues the
	 * link confirmation and start sequence.
	 */
	private boolean canSendFirstLinkConfirmation = false;
	/**
	 * Set by setDeviceMode. While true, each 0xC3 frame queues setControlMode(deviceMode); a
	 * non-rower 0xC2 frame clears it.
	 */
	private boolean isChangingMode;



	public Connector_Rowing_Skandika(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
		super(context, connector_base_helper, callback);
		mType = TYPE_ROWING_MACHINE;
		device_Mode_Target = BRAKE;
		this.deviceMode = BRAKE;
		isChangingMode = false;
	}

	/**
	 * Passes the RSSI on only when the read succeeded; failed reads are dropped silently.
	 */
	@Override
	protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			callback_onRSSI(rssi);
		}
	}

	// Commands / Kommandos
	private void command_BT_Connected() {
		// Runs after the notification descriptor write succeeds. It clears the distance and
		// calorie totals, queues the first protocol command, and only then starts the send loop,
		// so the first run finds a frame to send.
		MyLog.info("");
		callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
		callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);

		//Beginn Verbindungsaufbau

		MyLog.info("Init Kommunikation");
		distance = 0; dCalories = 0;
		initFinished = false;
		//SportData wurde noch nicht gesendet
		MyLog.info("Starte Kommunikation");
		// The rower starts with the startWorkout frame; any other type first sets its control
		// mode.
		if(mType == TYPE_ROWING_MACHINE){
			BluetoothDataModel btd = startWorkout();
			mListDate.add(btd);
		} else {
			BluetoothDataModel btd = setControlMode(device_Mode_Target); //Jetzt: 0 Power, 1 Brake
			mListDate.add(btd);
		}

		//Syncron damit mListDate befüllt wird
		startSportDataRefresh();    //Start des Dauerloop

	}

	/**
	 * Stops the timeout, reports RSSI 0 and the disconnect, and then closes everything through
	 * command_BT_Close.
	 */
	private void command_BT_Disconnected() {
		MyLog.info("");
		resetTimeOut();
		callback_onRSSI(0);
		callback_onDisconnected();
		command_BT_Close();
	}

	/**
	 * Stops the send loop before closing the GATT, so no queued frame is written to a closed
	 * connection.
	 */
	private void command_BT_Close() {
		MyLog.info("");
		clearConnectCallbacks();
		// A true result from this check is treated as missing permission: the error is reported
		// and the method returns before the GATT and connection fields are cleared.
		if(Utils.checkAndroid12BluetoothPermission(context)){
			MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
			return;
		}

		if (mBluetoothGatt != null) {
			MyLog.warn("mBluetoothGatt closed");
			try {
				// Any exception from close is only logged; the field is nulled either way so later
				// sends fail their null check.
				mBluetoothGatt.close();
			} catch (Exception e) {
				MyLog.error(e.getMessage());
			}
			mBluetoothGatt = null;
		}
		// With these cleared, send_command reports BluetoothInfo_Null and the next connection
		// builds a new DeviceSettings.
		mBluetooth_Connected_DeviceAddress = null;
		mBluetooth_Connected_DeviceName = null;
		mBluetoothInfo = null;
		deviceSettings = null;
		callback_onRSSI(0);
		callback_onConnectionStateChange(StateDevice.NONE);
		callback_onClose();
	}

	/**
	 * Parses one frame from the read characteristic. Byte 1 selects the frame type. Every frame of
	 * at least one byte reaches startTimeOut before the dispatch, whatever its type.
	 */
	private void command_BT_ReadURAT(byte[] bArr) {
		if (bArr == null || bArr.length < 1) {
			MyLog.info("bArr==null");
			return;
		}
		MyLog.info("Analyse - bArr[1]=" + String.format("", bArr[1]) + " Länge=" + bArr.length + " (" + ByteUtiles.byteArraytoHexString(bArr) + ")");

		for (int i = 0; i < mListDate.size(); ++i) {
			MyLog.info("mListDate" + i + ": " + ByteUtiles.byteArraytoHexString(mListDate.get(i).getData()));
		}
		startTimeOut();

		// 0x81 frame: for a non-rower it carries the power and level limits, and it starts the
		// command sequence once.
		if (bArr[1] == (byte) 0x81) {
			if (mType != TYPE_ROWING_MACHINE) {
				int minWatt = ByteUtiles.byteToint(bArr[5]);
				// Maximum watt is little-endian in bytes 6 and 7, e.g. bytes 0x2C, 0x01 give
				// 1*256+44 = 300; bytes 8 and 9 give the level range.
				int maxWatt = ByteUtiles.byteToint(bArr[7]) * 256 + ByteUtiles.byteToint(bArr[6]);

				minLevel = bArr[8] & 0xFF; maxLevel = bArr[9] & 0xFF;
				MyLog.info("MinLevel: " + minLevel + " MaxLevel: " + maxLevel + " minWatt: " + minWatt + " maxWatt: " + maxWatt);
			} else {
				// The rower frame is not parsed; zeros are logged and minLevel and maxLevel stay
				// unchanged.
				int minWatt = 0;
				int maxWatt = 0;
				MyLog.info("MinLevel: " + minLevel + " MaxLevel: " + maxLevel + " minWatt: " + minWatt + " maxWatt: " + maxWatt);
			}

			// Queues the link confirmation unless a frame with the same bytes is waiting. It then
			// adds the start or control-mode frame without the contains check, so a copy may
			// already be queued from command_BT_Connected.
			if (!canSendFirstLinkConfirmation) {
				if (!contains(mListDate,  sendFirstLinkConfirmation())){
					//Sende FIRST_LINK_CONFIRMATION
					MyLog.info("Add sendFirstLinkConfirmation");
					mListDate.add(sendFirstLinkConfirmation());
				}
				// Starte Kommunikation //Erstes Protokoll Befehl
				MyLog.info("Starte Kommunikation");
				if(mType == TYPE_ROWING_MACHINE){
					BluetoothDataModel btd = startWorkout();
					mListDate.add(btd);
				} else {
					BluetoothDataModel btd = setControlMode(device_Mode_Target); //Jetzt: 0 Power, 1 Brake
					mListDate.add(btd);
				}
			}
			initFinished = true;
			canSendFirstLinkConfirmation = true;
		} else if (bArr[1] == (byte) 0x83) { //Rudermaschine
			if(mType == TYPE_ROWING_MACHINE){
				MyLog.info("Daten 0x83 - Rower  (Speed,HR,Watt,Distanz)");
				if(initFinished){
					// The first data frame after 0x81 completes setup: it builds DeviceSettings
					// from the connected name, address and level range and reports CONNECTED
					// through callback_onConnected.
					deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, (byte)minLevel, (byte)maxLevel,
							0, 0, diameterInMM, (byte) 1, (byte) 1, (byte) 1);
					MyLog.info("DeviceSettings: " + deviceSettings.toString());
					callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
					callback_onConnected(deviceSettings);
					initFinished = false;
				}
				decodeSportDaten_83(bArr);
			}
		} else if (bArr[1] == (byte) 0x85){
			//Bike
			MyLog.info("Daten 0x85 - Bike (Speed,HR,Watt)");
			// Same handshake for a 0x85 bike frame; this DeviceSettings differs from the other two
			// only in its ninth argument, 0 instead of 1.
			if(initFinished){
				deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, (byte)minLevel, (byte)maxLevel,
						0, 0, diameterInMM, (byte) 1, (byte) 0, (byte) 1);
				MyLog.info("DeviceSettings: " + deviceSettings.toString());
				callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
				callback_onConnected(deviceSettings);
				initFinished = false;
			}
			decodeSportDaten_85(bArr);
		}  else if (bArr[1] == (byte) 0x84){
			//Bike
			MyLog.info("Daten 0x84 - Bike  (Speed,HR)");
			// Same handshake for 0x84 bike frames, which carry speed and heart rate but no power.
			if(initFinished){
				deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, (byte)minLevel, (byte)maxLevel,
						0, 0, diameterInMM, (byte) 1, (byte) 1, (byte) 1);
				MyLog.info("DeviceSettings: " + deviceSettings.toString());
				callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
				callback_onConnected(deviceSettings);
				initFinished = false;
			}
			decodeSportDaten_84(bArr);
		} else if (bArr[1] == (byte) 0xC2) {
			// 0xC2 frame: a non-rower queues startWorkout unless it is already waiting and ends a
			// mode change. Either type sets canSendFirstLinkConfirmation, which stops a later 0x81
			// frame from repeating the start sequence.
			if (mType != TYPE_ROWING_MACHINE) {
				if (!contains(mListDate,  startWorkout())) {
					MyLog.info("Add startWorkout");
					mListDate.add(startWorkout());
				}
				isChangingMode = false;
			}
			canSendFirstLinkConfirmation = true;
		} else if (bArr[1] == (byte) 0xC3) {
			// isChangingMode stays set until a 0xC2 frame, so each 0xC3 frame before then queues
			// setControlMode again, unless the previous copy is still waiting.
			if (isChangingMode) {
				if (!contains(mListDate,  setControlMode(deviceMode))) {
					MyLog.info("Add setControlMode: " + deviceMode);
					mListDate.add(setControlMode(deviceMode));
				}
			}
		}

	}

	/**
	 * Decodes a bike frame. Speed is little-endian in bytes 3 and 4, in tenths of km/h: 0xFA, 0x00
	 * gives 250, which is 25.0 km/h. Heart rate is byte 5, and watt is little-endian in bytes 6
	 * and 7.
	 */
	private void decodeSportDaten_85(byte[] bArr){
		int localspeed = (ByteUtiles.byteToint(bArr[4]) * 256 + ByteUtiles.byteToint(bArr[3]));
		float mSpeed = localspeed / 10f;  //km /h
		int heartFrequency  = ByteUtiles.byteToint(bArr[5]);
		watt = ByteUtiles.byteToint(bArr[7]) * 256 + ByteUtiles.byteToint(bArr[6]);

		long timeStamp = System.currentTimeMillis();
		// Seconds since the previous frame. setStartSport sets lastTimeStamp, so the first running
		// frame measures from the start of the workout.
		float diffTimeStampInSek = (timeStamp - lastTimeStamp) / 1000f; // Differenz in Sekunden
		float meterProTick = 0;
		int diameterInMM = this.diameterInMM;
		if(connector_base_helper.isBikeDiameterOverride()) diameterInMM = connector_base_helper.getBikeDiameterOverrideInMM();
		// Circumference with pi taken as 3.14: 2000 mm gives 6280 mm.
		double umfangMM = diameterInMM * 3.14;
		if(  mSpeed > 0){
			// Converts km/h times seconds into metres: 25 km/h over 1 s gives 25*1*1000/3600 =
			// 6.94 m.
			meterProTick = mSpeed * diffTimeStampInSek * 1000f / 3600f;
			// Converts km/h into centimetres per minute and divides by the circumference in
			// centimetres: 25/60*100000 = 41666.7, and 41666.7/628 = 66.3, which truncates to 66
			// rpm. When the speed is 0, rpm keeps its last value.
			rpm = (int) ((mSpeed / 60.0 * 100000.0) / (umfangMM / 10.0));
			MyLog.info("Neue Werte: diffTimeStampInSek: " + diffTimeStampInSek + " speed: " + mSpeed + ""+ rpm +
					" meterProTick: " + meterProTick);
		}
		int timeSekMitPausen = 0;


		//Ermittlung Pausedauer
		if(playMode == 2) {
			// While paused, the shown time is the running time stored by setPauseSport.
			timeSekMitPausen = (int) (pausendauerInMilliSek / 1000) ;
		}

		if(playMode == 1) {
			// Earlier segments plus the current one: 90000 ms stored plus 30000 ms now gives 120
			// s, shown as 2:00.
			timeSekMitPausen = (int) (pausendauerInMilliSek + (System.currentTimeMillis() - startTimestamp)) / 1000 ;
			dDistance += meterProTick;
			if(mSpeed > 0){
				// Calorie step of km/h * 0.38 * seconds / 60: 25 km/h for 1 s adds 0.158.
				// dCalories is cleared only by setResetSport and command_BT_Connected.
				dCalories = dCalories + (mSpeed) * 0.38 * diffTimeStampInSek / 60 ;
			}
			calory = (int) dCalories;
		}

		// Alles auf Initialwerte setzen
		if(playMode == 0) {
			// Reset state: the timers and the shown distance and calories restart from zero on
			// every frame until the workout starts.
			pausendauerInMilliSek = 0;
			startTimestamp = 0;
			lastTimeStamp = 0;
			dDistance = 0;
			calory = 0;
			lastDistance = 0;
		}
		timeMinute = timeSekMitPausen / 60;
		timeSecond = timeSekMitPausen % 60;

		// Set after the reset branch, so the next frame measures its delta from this one.
		lastTimeStamp = timeStamp;

		// Distance is truncated to whole metres; the stroke and strokes-per-minute slots are 0 for
		// a bike.
		SportData r = new SportData(System.currentTimeMillis(),
				timeMinute, timeSecond,
				(int) dDistance,
				calory,
				watt,
				heartFrequency,
				0,  //Stroke
				mSpeed, //float
				0,
				level,
				rpm,
				0,
				playMode, SportDataTyp.Sport,0,0);
		// The accumulated state is already updated, so a missing callback drops only this report.
		if (callback==null) return;
		callback.onSportData(r);
	}

	/**
	 * Like decodeSportDaten_85 for frames without power: speed comes from bytes 3 and 4 and heart
	 * rate from byte 5, and the report carries 0 watt while the watt field stays unchanged.
	 */
	private void decodeSportDaten_84(byte[] bArr){
		float  mSpeed  = 0;

		float meterProTick = 0;
		int heartFrequency   = 0;
		int localspeed = (ByteUtiles.byteToint(bArr[4]) * 256 + ByteUtiles.byteToint(bArr[3]));
		mSpeed = localspeed / 10f;
		heartFrequency   = ByteUtiles.byteToint(bArr[5]);

		long timeStamp = System.currentTimeMillis();
		float diffTimeStampInSek = (timeStamp - lastTimeStamp) / 1000f; // Differenz in Sekunden
		int diameterInMM = this.diameterInMM;
		if(connector_base_helper.isBikeDiameterOverride()) diameterInMM = connector_base_helper.getBikeDiameterOverrideInMM();
		double umfangMM = diameterInMM * 3.14;
		if(  mSpeed > 0){
			meterProTick = mSpeed * diffTimeStampInSek * 1000f / 3600f;
			rpm = (int) ((mSpeed / 60.0 * 100000.0) / (umfangMM / 10.0));
			MyLog.info("Neue Werte: diffTimeStampInSek: " + diffTimeStampInSek + " speed: " + mSpeed + ""+ rpm +
					" meterProTick: " + meterProTick);
		}
		int timeSekMitPausen = 0;


		//Ermittlung Pausedauer
		if(playMode == 2) {
			timeSekMitPausen = (int) (pausendauerInMilliSek / 1000) ;
		}

		if(playMode == 1) {
			timeSekMitPausen = (int) (pausendauerInMilliSek + (System.currentTimeMillis() - startTimestamp)) / 1000 ;
			dDistance += meterProTick;
			if(mSpeed > 0){
				dCalories = dCalories + (mSpeed) * 0.38 * diffTimeStampInSek / 60 ;
			}
			calory = (int) dCalories;
		}

		// Alles auf Initialwerte setzen
		if(playMode == 0) {
			pausendauerInMilliSek = 0;
			startTimestamp = 0;
			lastTimeStamp = 0;
			dDistance = 0;
			calory = 0;
			lastDistance = 0;
		}
		timeMinute = timeSekMitPausen / 60;
		timeSecond = timeSekMitPausen % 60;

		lastTimeStamp = timeStamp;

		SportData r = new SportData(System.currentTimeMillis(),
				timeMinute, timeSecond,
				(int) dDistance,
				calory,
				0,
				heartFrequency,
				0,  //Stroke
				mSpeed, //float
				0,
				level,
				rpm,
				0,
				playMode, SportDataTyp.Sport,0,0);
		if (callback==null) return;
		callback.onSportData(r);
	}

	/**
	 * Decodes a rower frame. Running totals are built from the change in device distance between
	 * frames, not from the absolute value.
	 */
	private void decodeSportDaten_83(byte[] bArr){
		int heartFrequency   = 0;
		float localspeed = 0;
		int localDistance = 0;

		// Read as seconds in byte 3 plus minutes in byte 4, giving seconds per 500 m. Byte 3 = 30
		// and byte 4 = 2 give 150 s, and 500/150*3.6 = 12 km/h. A zero value keeps the previous
		// speed.
		localspeed = (bArr[3] & 0xFF) + (bArr[4] & 0xFF) * 60f;
		if( localspeed > 0){
			speed = 500f / localspeed * 3.6f;
		}
		// Strokes per minute are little-endian in bytes 5 and 6, device distance in bytes 7 and 8,
		// and heart rate in byte 10.
		spm = (bArr[5] & 0xFF) + (bArr[6] & 0xFF) * 256;

		localDistance = ByteUtiles.byteToint(bArr[8]) * 256 + ByteUtiles.byteToint(bArr[7]);

		heartFrequency   = ByteUtiles.byteToint(bArr[10]);
		MyLog.info("localDistance: " + localDistance + " lastDistance: " + lastDistance);
		// A jump of more than 100 m is only logged; the value is still used.
		int diffDistance = localDistance - lastDistance;
		if (diffDistance > 100) {
			MyLog.error("");
		}

		long timeStamp = System.currentTimeMillis();
		float diffTimeStampInSek = (timeStamp - lastTimeStamp) / 1000f; // Differenz in Sekunden

		// Pace and power change only when the distance grew. With spm 25 and a 10 m step, the
		// speed is 250 m/min, so time500m = 500/(250/60) = 120 s. Then watt = 2.80/(120/500)^3 =
		// 2.80/0.013824 = 202.
		if( diffDistance > 0 ){
			int meterProMin = spm * diffDistance;
			time500m = 500f / (meterProMin / 60f);
			watt = (int) (2.80f / (float) Math.pow((time500m) / 500f, 3));
			dCalories = dCalories + (double)(speed) * 0.38 * (double)diffTimeStampInSek / 60.0 ;
			MyLog.info("Neue Werte: diffDistance: " + diffDistance + "" + spm + " meterProMin: " + meterProMin + "" + time500m);
		}
		// Whole calories after this frame's step; the calory change below uses it.
		int localLastCalory = (int)this.dCalories;
		MyLog.info("speed: " + speed + "" + time500m + " watt: " + watt + " diffTimeStampInSek: " + diffTimeStampInSek);

		int timeSekMitPausen = 0;


		//Ermittlung Pausedauer
		if(playMode == 2) {
			// While paused, the live values are zeroed before the report.
			timeSekMitPausen = (int) (pausendauerInMilliSek / 1000) ;
			spm = 0;
			time500m = 0f;
			watt = 0;
			speed = 0;
		}

		if(playMode == 1) {
			timeSekMitPausen = (int) (pausendauerInMilliSek + (System.currentTimeMillis() - startTimestamp)) / 1000 ;
			// Distance grows only while running. lastDistance is still updated on every frame, so
			// metres rowed during a pause are never added later.
			distance = distance + (localDistance - lastDistance);
			// A stroke is counted on each running frame whose device distance differs from the one
			// at the last counted stroke.
			if( localDistance != last_localDistance ){
				stroke++;
				last_localDistance = localDistance;
			}
			// Adds only the whole-calorie increase since the previous frame, e.g. going from 12 to
			// 13 adds 1.
			calory = calory + localLastCalory - lastCalory;
			speed = (int)(speed * 10f);
		}

		// Alles auf Initialwerte setzen
		if(playMode == 0) {
			pausendauerInMilliSek = 0;
			startTimestamp = 0;
			lastTimeStamp = 0;
			lastDistance = 0;
			lastCalory = 0;
		}
		timeMinute = timeSekMitPausen / 60;
		timeSecond = timeSekMitPausen % 60;

		// These are kept for the next frame's deltas whatever the play mode.
		lastTimeStamp = timeStamp;
		lastDistance = localDistance;
		lastCalory = localLastCalory;

		// The speed slot carries time500m, the seconds per 500 m, and spm goes into its own slot;
		// rpm is 0 for the rower.
		SportData r = new SportData(  System.currentTimeMillis(),
				timeMinute, timeSecond,
				distance,
				calory,
				watt,
				heartFrequency,
				stroke,  //Stroke
				time500m, //
				0,
				level,
				0,
				spm,
				playMode, SportDataTyp.Sport,0,0);
		if (callback==null) return;
		callback.onSportData(r);
	}

	/**
	 * Writes one frame to the write characteristic and returns the result of writeCharacteristic.
	 * The send loop retries after 200 ms when this returns false. Every failed precondition except
	 * missing permission goes through callback_onError, which also disconnects.
	 */
	private boolean send_command(byte[] value) {
		if(mBluetoothInfo == null){
			MyLog.error("mBluetoothInfo null");
			callback_onError(Connector_Error.BluetoothInfo_Null);
			return false;
		}
		if(mBluetoothGatt == null){
			MyLog.error("mBluetoothGatt null");
			callback_onError(Connector_Error.BluetoothAdapter_Null);
			return false;
		}

		if(Utils.checkAndroid12BluetoothPermission(context)){
			MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
			return false;
		}

		BluetoothGattService fitnessMachineService = mBluetoothGatt.getService(SERIAL_PORT);
		if (fitnessMachineService == null) {
			MyLog.error("Service not found!");
			callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
			return false;
		}

		BluetoothGattCharacteristic TxChar = fitnessMachineService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
		if (TxChar == null) {
			MyLog.error("Tx charateristic not found!");
			callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
			return false;
		} else {
			MyLog.info("Send to " + TxChar.getUuid().toString() + ":" + ByteUtiles.byteArraytoHexString(value));
			TxChar.setValue(value);

			boolean status = mBluetoothGatt.writeCharacteristic(TxChar);
			if(!status){
				MyLog.debug("Tx charateristic write TXchar error");
			}
			return status;
		}
	}

	/**
	 * Enables notifications on the read characteristic, first locally and then by writing the
	 * client configuration descriptor. The descriptor write completes in
	 * btGattCallback_onDescriptorWrite, which continues the setup.
	 */
	private boolean setCharacteristicNotification() {
		if(mBluetoothGatt == null){
			MyLog.error("mBluetoothGatt null");
			callback_onError(Connector_Error.BluetoothGatt_Null);
			return false;
		}

		if(Utils.checkAndroid12BluetoothPermission(context)){
			MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
			return false;
		}

		BluetoothGattService fitnessMachineService = mBluetoothGatt.getService(SERIAL_PORT);
		if (fitnessMachineService == null) {
			MyLog.error("Service not found!");
			callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
			return false;
		}

		BluetoothGattCharacteristic RxChar = fitnessMachineService.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
		if (RxChar == null) {
			MyLog.error("Rx charateristic not found!");
			callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
			return false;
		}

		boolean status;
		// Both statuses are only logged; once the characteristic is found, the method returns
		// true.
		status = mBluetoothGatt.setCharacteristicNotification(RxChar, true);
		MyLog.info("setCharacteristicNotification=" + status);
		BluetoothGattDescriptor descriptor = RxChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		status = mBluetoothGatt.writeDescriptor(descriptor);
		MyLog.info("writeDescriptor=" + status);
		return true;
	}

	@Override
	protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
		if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
			command_BT_ReadURAT(characteristic.getValue());
		}
	}

	@Override
	protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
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


	 @Override
	 protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		  MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
		if (status == BluetoothGatt.GATT_SUCCESS) {
			command_BT_Connected();
		} else {
			MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
			callback_onError(Connector_Error.BluetoothConnection_Failed);
		}
	 }

	@Override
	protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		MyLog.info("newState: " + newState);
		if(Utils.checkAndroid12BluetoothPermission(context)){
			MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
			return;
		}

		if (newState == BluetoothProfile.STATE_CONNECTED) {
			internScanAktiv = false;
			MyLog.info("Connected to GATT server.");
			// Attempts to discover services after successful connection.
			startTimeOut();
			MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// GATT status 133 outside an internal scan leads to a new device search instead of a
			// disconnect.
			if(!internScanAktiv && (status == 133)) {
				MyLog.info("Error 133 From GATT -> Start Scan");
				callback_onConnectionStateChange(StateDevice.SEARCHING);
				command_SearchDevice();
			} else {
				internScanAktiv = false;
				callback_onConnectionStateChange(StateDevice.NONE);
				// During a workout only the connection-lost error is reported, and
				// callback_onError then disconnects; otherwise the connector disconnects directly.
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

		if(status == BluetoothGatt.GATT_SUCCESS){
			if(findService_V1(gatt.getServices())) {
				MyLog.info("Serial Port V1");
				SERIAL_PORT = SERIAL_PORT_V1;
				CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V1;
				CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V1;
			}
			if(setCharacteristicNotification()){
				MyLog.info("setCharacteristicNotification=true");
			} else {
				MyLog.info("setCharacteristicNotification=false");
			}
		} else {
			MyLog.warn("onServicesDiscovered received: " + status);
			callback_onError( Connector_Error.BluetoothConnection_Failed);
		}
	}

	/**
	 * Returns true when any characteristic of any service matches the V1 read UUID, compared as
	 * case-insensitive strings. The break leaves only the inner loop, so the remaining services
	 * are still scanned and logged.
	 */
	private boolean findService_V1(List<BluetoothGattService> gattServices){
		boolean bSerialPortUUID = false;
		if (gattServices != null) {
			// Loops through available GATT Services.
			MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
			for (BluetoothGattService gattService : gattServices) {
				List<BluetoothGattCharacteristic> gattCharacteristics =
						gattService.getCharacteristics();

				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					MyLog.info(gattCharacteristic.getUuid().toString());
					if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V1.toString())) {
						bSerialPortUUID = true;
						MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
						break;
					}
				}
			}
		}
		return bSerialPortUUID;
	}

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

	@Override
	protected void callback_onError(Connector_Error error) {
		MyLog.info(error.toString() + "");
		//Ausnahme: Bei Keiner Berechtigung nicht diese Funktion durchführen
		if (error != Connector_Error.Bluetooth_No_Permission) {
			command_BT_Disconnected();
		}
		if (callback == null) return;
		callback.onError(error);
	}

	@Override
	protected void callback_onMessage(String message) {
		if (callback == null) return;
		callback.onMessage(message);
	}

	@Override
	protected void callback_onConnectionStateChange(StateDevice newState) {
		if (callback == null) return;
		callback.onConnectionStateChange(newState);
	}

	@Override
	public void setSettings(Connector_Base_Helper connector_base_helper) {
		this.connector_base_helper = connector_base_helper;
	}

	@Override
	protected void callback_onRSSI(int rssi) {
		if (callback == null) return;
		callback.onRSSI(rssi);
	}

	@Override
	public void setStartSport() {
		MyLog.info("");
		startTimestamp = System.currentTimeMillis();
		lastTimeStamp = startTimestamp;
		playMode = 1;
	}

	@Override
	public void setPauseSport() {
		MyLog.info("");
		pausendauerInMilliSek += (System.currentTimeMillis() - startTimestamp);
		playMode = 2;
	}

	@Override
	public void setResetSport() {
		//Initialwerte setzen
		MyLog.info("");
		pausendauerInMilliSek = 0;
		startTimestamp = 0;
		lastTimeStamp = 0;
		playMode = 0;

		//SportData
		dCalories = calory = lastCalory = 0;
		dDistance = 0;
		distance = last_localDistance = 0;
		stroke = 0;
	}

	@Override
	public void setUseWatt(boolean enabled) {
		MyLog.info("");
	}

	@Override
	public void setWeiterStartSport(int counter) {
	}

	@Override
	public void setWatt(float watt) {
		MyLog.info("");
	}

	@Override
	public void setLevel(float level) {
		MyLog.info("level: " + level);
		int localLevel = (int) level;
		this.level = localLevel;
		if (!contains(mListDate,  sendeLevel(localLevel))){
			MyLog.info("Add sendeLevel: " + level);
			mListDate.add(sendeLevel(localLevel));
		}
	}

	@Override
	public void setIncline(float incline) {
		MyLog.info("");
	}

	@Override
	public void setLevelIncline(float level, float incline) {
		MyLog.info("");
		setLevel(level);
	}


	@Override
	public void destroy() {
		MyLog.info("");
		command_BT_Close();
		super.onDestroy();
	}

	public void setDeviceMode(int deviceMode) {

		if(this.deviceMode == 1 && deviceMode == 0 || this.deviceMode == 0 && deviceMode == 1){
			isChangingMode = true;
			this.deviceMode = deviceMode;
			mListDate.add(stopWorkout());
		}
	}

	//Sender
	private BluetoothDataModel setControlMode(int mode) {
		// Builds the frame 0x5B, 0x82, 0x06, value, checksum, 0x5D. The checksum is the low byte
		// of 0x82+0x06+value, so brake (0x31) gives 0xB9 and power (0x30) gives 0xB8.
		MyLog.info("");
		byte BOOL_DEFAULT;
		if(mode == POWER){
			BOOL_DEFAULT = 	(byte) 0x30;
		} else {
			BOOL_DEFAULT = 	(byte) 0x31;
		}

		byte[] arr = new byte[]{0x5B, (byte) 0x82, 0x06, BOOL_DEFAULT, (byte) ((0x88 + BOOL_DEFAULT) & 0xFF), 0x5D};
		return new BluetoothDataModel(arr);
	}


	private BluetoothDataModel startWorkout() {
		// Fixed frame with the same start and end bytes as the control-mode frame; its command
		// byte depends on mType.
		MyLog.info("");
		byte[] arr = new byte[]{0x5B, (byte) ((mType == TYPE_ROWING_MACHINE) ? 0x82 : 0x83), 0x06, 0x30, (byte) 0xB9, 0x5D};
		return new BluetoothDataModel(arr);
	}

	private BluetoothDataModel stopWorkout() {
		MyLog.info("");
		byte[] arr = new byte[]{};
		return new BluetoothDataModel(arr);
	}

	private BluetoothDataModel sendFirstLinkConfirmation() {
		MyLog.info("");
		byte[] arr = new byte[]{};
		return new BluetoothDataModel(arr);
	}

	private BluetoothDataModel sendeLevel(int level) {
		MyLog.info("level: " + level);
		byte[] arr = new byte[]{};
		return new BluetoothDataModel(arr);
	}

	private BluetoothDataModel sendePower(int watt) {
		// Power is split into a low and a high byte, and the checksum is the low byte of low +
		// 0xC4 + 0x07 + high. For 300 W: low 0x2C, high 0x01, checksum 0x2C+0xCB+0x01 = 0xF8.
		MyLog.info("watt: " + watt);
		byte POWER_LOW  = (byte)(watt % 256);
		byte POWER_HIGH = (byte)((watt - POWER_LOW) / 256);
		byte[] arr = new byte[]{0x5B, (byte) 0xC4, 0x07, POWER_LOW, POWER_HIGH, (byte) ((POWER_LOW + 0xCB + POWER_HIGH) & 0xFF), 0x5D};
		return new BluetoothDataModel(arr);
	}


	private void startSportDataRefresh(){
		//StartThread für Array die gesendet werden
		removeUpdateSportInfo_Handler = false;
		mUpdateSportInfo_Handler.post(mUpdateSportInfo_Runnable);
	}

	private void clearConnectCallbacks() {
		// Sets the stop flag and removes pending runs, so a run that is already executing ends
		// without reposting.
		MyLog.info("");
		removeUpdateSportInfo_Handler = true;
		mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
	}

	private boolean contains(final List<BluetoothDataModel> mList, final BluetoothDataModel btd){

		if(mList == null || mList.size() == 0) return false;
		for(int i = 0; i < mList.size(); i++) {
			if(Arrays.equals(mList.get(i).getData(), btd.getData())){
				return true;
			}
		}
		return false;
	}

	/**
	 * One send-loop step. It drops a head frame that is already marked as sent, drops a frame
	 * after three attempts, idles for 500 ms on an empty queue, and otherwise writes the head
	 * frame.
	 */
	private class UpdateSportInfo implements Runnable {
		final Connector_Rowing_Skandika outerClass;

		UpdateSportInfo(Connector_Rowing_Skandika outerClass) {
			this.outerClass = outerClass;
		}

		@Override
		public void run() {
			// Stopped by clearConnectCallbacks; returning without a repost ends the loop.
			if(outerClass.removeUpdateSportInfo_Handler){
				MyLog.warn("Wird aber nicht mehr ausgeführt");
				return;
			}

			//Ist mListDate gesendet ==> dann Element loeschen
			if(outerClass.mListDate.size() > 0 &&  outerClass.mListDate.get(0).isSended()) {
				try {
					MyLog.info("mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.mListDate.get(0).getData()) );
					outerClass.mListDate.remove(0);
				} catch (Exception e) {
					MyLog.warn(e.getMessage());
				}
			}

			//Entferne nach X versuchen
			if(outerClass.mListDate.size() > 0 && outerClass.mListDate.get(0).getSendCount() >= 3) {
				MyLog.error("SendCount >= 3 mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(outerClass.mListDate.get(0).getData()) );
				try {
					outerClass.mListDate.remove(0);
					outerClass.callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
					return;
				} catch (Exception e) {
					MyLog.warn(e.getMessage());
				}
			}

			if(outerClass.mListDate.isEmpty()) {
				outerClass.mUpdateSportInfo_Handler.postDelayed(outerClass.mUpdateSportInfo_Runnable, 500);
				return;
			}

			MyLog.info("mListDate.size " + outerClass.mListDate.size());
			boolean sended = false;
			try {
				// The attempt is counted before the write, so the three failed writes are 200 ms
				// apart, and the fourth run drops the frame.
				outerClass.mListDate.get(0).setSendCount(outerClass.mListDate.get(0).getSendCount() + 1);
				sended = outerClass.send_command(outerClass.mListDate.get(0).getData());         // Sende Daten
			} catch (Exception e) {
				MyLog.warn(e.getMessage());
			}
			if (!sended) {
				MyLog.info("Nicht gesendet");
				outerClass.mUpdateSportInfo_Handler.postDelayed(outerClass.mUpdateSportInfo_Runnable, 200);
				return;
			}
			// A successful write removes the frame at once, and the next frame goes out 500 ms
			// later.
			outerClass.mUpdateSportInfo_Handler.postDelayed(outerClass.mUpdateSportInfo_Runnable, 500);
			outerClass.mListDate.remove(0);
		}
	}
}
