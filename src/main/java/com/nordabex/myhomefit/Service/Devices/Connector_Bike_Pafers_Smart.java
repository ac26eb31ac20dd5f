/*
 * Drives a fitness machine over Bluetooth LE through a serial-port-style GATT service, sending
 * byte commands and turning notification replies into sport data and device settings. After the
 * GATT connection, services are discovered and notifications are enabled on the read
 * characteristic. A successful descriptor write queues the init requests and starts a Handler
 * loop. The loop writes the head of requestList, drops it on the next tick once it was sent, gives
 * up after three attempts, and queues an alive request whenever the list runs empty. Replies go
 * through command_BT_ReadURAT, which dispatches on byte 1, updates the shared sport fields and the
 * playMode state, and reports through the callback_* methods.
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

import org.joda.time.LocalDateTime;

public class Connector_Bike_Pafers_Smart extends Connector_Base {
	private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("");

	private static final UUID SERIAL_PORT = UUID.fromString("");
	private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE = UUID.fromString("");
	private static final UUID CHARACTERISTIC_SERIAL_PORT_READ = UUID.fromString("");

	// Sportdaten
	private int timeSecond;
	/**
	 * Kept as a value with two decimals; decodeSportDaten multiplies it by 1000 and truncates it
	 * to an int for SportData.
	 */
	private double distance;
	private int calory;
	private int watt;
	private int hrc;
	private float speed;
	private int incline;
	private int level;
	private int rpm;

	/**
	 * 0 means stopped, 1 running and 2 paused; stepSimulator accumulates time and distance only
	 * while it is 1.
	 */
	private int playMode = 0;

	/**
	 * Checked first in run, so a tick that still fires after clearConnectCallbacks returns without
	 * sending or rescheduling.
	 */
	private boolean removeUpdateSportInfo_Handler = false;
	/**
	 * The no-argument Handler is bound to the looper of the thread that constructs the connector,
	 * so every tick of the send loop runs there.
	 */
	private final Handler mUpdateSportInfo_Handler = new Handler();
	private final Runnable mUpdateSportInfo_Runnable = new UpdateSportInfo(this);

	/**
	 * Outgoing command queue; index 0 is the command currently being sent or retried, and entries
	 * are added at the end by init, replies and the set* methods.
	 */
	private final List<BluetoothDataModel> requestList = new ArrayList<>();

	/**
	 * Built once the device limits are known (from the 0x25 or 0x1F reply) and reset to null in
	 * command_BT_Close.
	 */
	private DeviceSettings deviceSettings = null;

	/**
	 * Wall-clock milliseconds of the last stepSimulator call or resume; the next step measures its
	 * interval from here.
	 */
	private double mLastRecordTime;
	private double mSimulationDistance;
	/**
	 * Accumulated running time in milliseconds; stepSimulator turns it into timeSecond.
	 */
	private double mSimulationTime;
	/**
	 * Filled from the 0x25 reply on bike or elliptical devices, with minLevel then fixed to 1;
	 * setResetSport sends minLevel as the start level.
	 */
	private int minLevel=0;
	private int maxLevel=0;
	/**
	 * Set only by the treadmill branch of the 0x25 reply and later copied into the DeviceSettings
	 * built on 0x1F.
	 */
	private int minIncline;
	private int maxIncline;

	/**
	 * Taken from byte 3 of the 0xBB reply; until that reply it stays 0, so isBRE and the bike
	 * branches apply.
	 */
	private byte deviceType = 0;   // 0-Bike 1-Ellipical 2-Treadmill

	/**
	 * One tick of the send loop, reposted by itself through mUpdateSportInfo_Handler until the
	 * flag is set, the callbacks are removed, or a command fails three times.
	 */
	private class UpdateSportInfo implements Runnable {
		final Connector_Bike_Pafers_Smart outerClass;
		UpdateSportInfo(Connector_Bike_Pafers_Smart outerClass) {
			this.outerClass = outerClass;
		}

		/**
		 * Each tick first retires a head entry that was already written, then drops an entry after
		 * three attempts, then writes the current head and schedules the next tick.
		 */
		@Override
		public void run() {
			if (removeUpdateSportInfo_Handler) {
				MyLog.warn("Wird aber nicht mehr ausgeführt");
				return;
			}
			MyLog.info("requestList.size " + requestList.size());

			boolean isSended = false;
			// A written head is removed on the next tick whether or not a reply has arrived;
			// checkExtraSteuerung applies its local start, pause or reset effects first.
			if (requestList.size() > 0) {
				if (requestList.get(0).isSended()) {
					checkExtraSteuerung(requestList.get(0));
					try {
						MyLog.info("requestList(0) beantwortet -> remove " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
						requestList.remove(0);
					} catch (Exception e) {
						MyLog.warn(e.getMessage());
					}
				}
			}
			if (requestList.size() > 0) {
				// sendCount reaches 3 only after three write attempts that all returned false;
				// callback_onError then tears the connection down, and returning without reposting
				// ends the loop.
				if (requestList.get(0).getSendCount() >= 3) {
					MyLog.error("SendCount >= 3 requestList.remove(0) " + ByteUtiles.byteArraytoHexString(requestList.get(0).getData()));
					try {
						requestList.remove(0);
						callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
						return;
					} catch (Exception e) {
						MyLog.warn(e.getMessage());
					}
				}
			}
			// An empty queue still produces a write on every tick, because the alive request fills
			// the gap.
			if (requestList.isEmpty()) {
				MyLog.info("requestList ist leer - Add sendAlive");
				requestList.add(sendAlive());
			}
			if (requestList.size() > 0) {
				try {
					// The counter goes up before the write, so failed writes count toward the
					// three-attempt limit.
					requestList.get(0).setSendCount(requestList.get(0).getSendCount() + 1);
					isSended = send_command(requestList.get(0).getData());
					requestList.get(0).setSended(isSended);
				} catch (Exception e) {
					MyLog.warn(e.getMessage());
				}
			}

			// A failed write is retried after 200 ms; after a successful one the loop waits 400 ms
			// and restarts the base-class timeout.
			if (!isSended) {
				mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, 200);
			} else {
				mUpdateSportInfo_Handler.postDelayed(mUpdateSportInfo_Runnable, 400);
				startTimeOut();
			}
		}
	}

	public Connector_Bike_Pafers_Smart(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface connector_interface) {
		super(context, connector_base_helper, connector_interface);
	}

	/**
	 * Runs after notifications are enabled. The three init requests are sent in order by the loop.
	 * On a treadmill, the 0x25 reply queues a speed-limit request, and the 0x1F reply finishes the
	 * connection. On other devices, the 0x25 reply finishes it.
	 */
	private void command_BT_Connected() {
		MyLog.info("");
		callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
		callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
		MyLog.info("Init Kommunikation");
		requestList.add(getDeviceType());
		requestList.add(getUnit());
		requestList.add(getMaxLevel());
		MyLog.info("Starte Kommunikation");
		startSportDataRefresh();
	}

	/**
	 * Clears the timeout and RSSI, reports the disconnect, then fully closes through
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
	 * The send loop is stopped before the gatt is closed, so no tick writes to a closed
	 * connection. If the permission check fails, the gatt and the stored device fields are left as
	 * they are.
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
	 * Parses one reply frame. Byte 1 is the command code and the payload starts at byte 3. Each
	 * branch reads fixed indexes (the 0x0D bike layout reads up to index 15), and every frame
	 * restarts the timeout.
	 */
	private void command_BT_ReadURAT(byte[] character_Input) {
		if (requestList != null) {
			for (int i = 0; i < requestList.size(); i++) {
				MyLog.info("Inhalt requestList(" + i + "): " + ByteUtiles.byteArraytoHexString(requestList.get(i).getData()));
			}
		}
		MyLog.info("Analyse = " + ByteUtiles.byteArraytoHexString(character_Input));
		startTimeOut();

		// Switching on the signed byte means codes above 0x7F need the (byte) casts used in the
		// case labels.
		switch (character_Input[1]) {
			case (byte) 0xBB:
				deviceType = character_Input[3];
				MyLog.info("0xBB - Devicetype: " + deviceType);
				checkAndRemove(0xbb);
				break;
			case (byte) 0x0C:
				MyLog.info("0x0c - Unit: " + character_Input[3]);
				checkAndRemove(0X0C);
				break;
			case (byte) 0x1F:
				checkAndRemove(0x1f);

				// Whole units are in bytes 3 and 5 and hundredths in bytes 4 and 6, with the
				// maximum first; bytes 12 and 50 give 12.5, passed on as 12 after the int cast.
				double min = character_Input[5] + ((double) character_Input[6] / 100);
				double max = character_Input[3] + ((double) character_Input[4] / 100);
				MyLog.info("0x1f - Speedlimit: " + min + " - " + max);
				// For a treadmill, the speed limits become the level range and the incline range
				// comes from the earlier 0x25 reply.
				deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName,
						mBluetooth_Connected_DeviceAddress, (int) min, (int) max,
						minIncline, maxIncline, 2000,
						(byte) 1, (byte) 1, (byte) 1);
				callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
				callback_onConnected(deviceSettings);
				MyLog.info("Connected");
				break;
			case (byte) 0x25:
				// The same code carries the maximum level on bike or elliptical, which completes
				// the connection here. On a treadmill it carries the maximum incline and queues
				// the speed-limit request instead.
				if (isBRE()) {
					MyLog.info("");
					maxLevel = ByteUtiles.byteToint(character_Input[3]);
					MyLog.info("0x25 - MaxLevel: " + maxLevel);
					minLevel = 1;
					deviceSettings = new DeviceSettings(mBluetooth_Connected_DeviceName,
							mBluetooth_Connected_DeviceAddress, minLevel, maxLevel,
							0, 0, 2000,
							(byte) 1, (byte) 1, (byte) 1);
					callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
					callback_onConnected(deviceSettings);
					MyLog.info("Connected");
				} else {
					MyLog.info("Treadmill");
					maxIncline = (int) character_Input[3];
					MyLog.info("0x25 - MaxIncline: " + maxIncline);
					minIncline = 0;
					requestList.add(getSpeedLimit());
				}
				checkAndRemove(0x25);
				break;
			case (byte) 0x09:
				checkAndRemove(0x0a);
				// Key press from the console. Key 1 toggles: from running (playMode 1) it pauses
				// to 2, and a second press while paused stops to 0. Key 2 starts and sets playMode
				// to 1.
				switch (character_Input[4]) {
					case 0x01:
						if (playMode == 2) {
							playMode = 0;
							MyLog.info("Stop");
							stopSimulator();
							callback_onMessage(context.getString(R.string.message_stop_erhalten));
						} else {
							playMode = 2;
							MyLog.info("Pause");
							pauseSimulator();
							callback_onMessage(context.getString(R.string.message_pause_erhalten));
						}
						break;
					case 0x02:
						MyLog.info("Start");
						startSimulator();
						callback_onMessage(context.getString(R.string.message_start_erhalten));
						callback_onMessage(context.getString(R.string.message_aktiv));
						playMode = 1;
						break;
					default:
						playMode = 0;
						MyLog.error("Falscher Key");
						break;
				}
				break;
			// Acknowledgement frame: byte 3 echoes the acknowledged command code, used to mark the
			// matching sent request as answered, and byte 4 carries an extra status.
			case (byte) 0xC0:
				MyLog.info("Antwort: " + ByteUtiles.bytetoString(character_Input[3]) + " " + ByteUtiles.bytetoString(character_Input[4]));
				checkAndRemove(character_Input[3]);
				switch (character_Input[3]) {
					case 0x15:
						MyLog.info("Antwort: Trainigsdaten ok");
						break;
					case 0x01:
						MyLog.info("Antwort: Userdaten ok");
						break;
					case 0x11:
						MyLog.info("Antwort: Incline ok");
						break;
					case 0x23:
						MyLog.info("Antwort: Pulse Program ok");
						break;
					case 0x16:
						MyLog.info("Antwort: Watt Program ok");
						break;
					case 0x0E:
						MyLog.info("Antwort: Custom Program ok");
						break;
					case 0x0A:
						if (character_Input[4] == (byte) 0xC1) {
							MyLog.info("Antwort: Start ok");
						} else {
							MyLog.info("Antwort: Taste ok: "+ByteUtiles.bytetoString(character_Input[4]));
						}
						break;
					case 0x0F:
						MyLog.info("Antwort: Speed ok");
						break;
					case 0x07:
						MyLog.info("Antwort: Pulse ok");
						break;
					default:
						MyLog.error("Antwort: Unbekannte -> "+ByteUtiles.byteArraytoHexString(character_Input));
				}
				break;
			case (byte) 0x0D:
				checkAndRemove(0x0d);
				// Full data frame: time in bytes 3 to 4 big-endian (0x01, 0x2C gives 300 s),
				// calories in bytes 7 to 8, distance and speed as a whole byte plus hundredths
				// (bytes 9 and 10 holding 8 and 25 give 8.25).
				if (isBRE()) {
					MyLog.info("Bike");
					timeSecond = ((character_Input[3] & 0xff) << 8) | (character_Input[4] & 0xff);
					double distanz_ganzzahl = (character_Input[5] & 0xff);
					double distanz_vomkomma = character_Input[6];
					calory = ((character_Input[7] & 0xff) << 8) | (character_Input[8] & 0xff);
					float speed_ganzzahl = (character_Input[9] & 0xff);
					float speed_vomkomma = character_Input[10];
					level = ByteUtiles.byteToint(character_Input[11]);
					hrc = ByteUtiles.byteToint(character_Input[12]);
					rpm = ByteUtiles.byteToint(character_Input[13]);
					watt = ((character_Input[14] & 0xff) << 8) | (character_Input[15] & 0xff);
					distance = distanz_ganzzahl + (distanz_vomkomma / 100);
					speed = speed_ganzzahl + (speed_vomkomma / 100);
					MyLog.info("0x0d-Bike -> Level: " + level + " timeSecond: " + timeSecond + " distance: " + distance + " calory: "+ calory + "" + hrc + "" + rpm + " watt: " + watt + " speed: " + speed);
					// With decodeCalory false, the device distance and calories are kept, but
					// stepSimulator still overwrites timeSecond with the locally accumulated
					// running time.
					stepSimulator(false,speed,hrc,level);
				} else {
					MyLog.info("Other");
					timeSecond = ((character_Input[3] & 0xff) << 8) | (character_Input[4] & 0xff);
					double distanz_ganzzahl = (character_Input[5] & 0xff);
					double distanz_vomkomma = character_Input[6];
					calory = ((character_Input[7] & 0xff) << 8) | (character_Input[8] & 0xff);
					float speed_ganzzahl = (character_Input[9] & 0xff);
					float speed_vomkomma = character_Input[10];
					incline = ByteUtiles.byteToint(character_Input[11]);
					hrc = ByteUtiles.byteToint(character_Input[12]);
					distance = distanz_ganzzahl + (distanz_vomkomma / 100);
					speed = speed_ganzzahl + (speed_vomkomma / 100);
					MyLog.info("0x0d-Other -> Incline: " + incline + " timeSecond: " + timeSecond + " distance: " + distance + " calory: "+ calory + "" + hrc + " speed: " + speed);
					stepSimulator(false,speed,hrc,incline);
				}
				decodeSportDaten();
				break;
			case (byte) 0x1D:
				checkAndRemove(0x0d);
				// On bike or elliptical this shorter frame has no time, distance or calories, so
				// stepSimulator(true) derives all three locally from speed and elapsed time. Other
				// devices use the 0x0D layout.
				if (isBRE()) {
					float speed_ganzzahl = ByteUtiles.byteToint(character_Input[3]);
					float speed_vomkomma = character_Input[4];
					level = ByteUtiles.byteToint(character_Input[5]);
					hrc = ByteUtiles.byteToint(character_Input[6]);
					rpm = ByteUtiles.byteToint(character_Input[7]);
					watt = ((character_Input[8] & 0xff) << 8) | (character_Input[9] & 0xff);
					speed = speed_ganzzahl + (speed_vomkomma / 100);
					MyLog.info("0x1d-Bike -> Level: " + level + "" + hrc + "" + rpm + " watt: " + watt + " speed: " + speed);
					stepSimulator(true,speed,hrc,level);
				} else {
					timeSecond = ((character_Input[3] & 0xff) << 8) | (character_Input[4] & 0xff);
					double distanz_ganzzahl = (character_Input[5] & 0xff);
					double distanz_vomkomma = character_Input[6];
					calory = ((character_Input[7] & 0xff) << 8) | (character_Input[8] & 0xff);
					float speed_ganzzahl = (character_Input[9] & 0xff);
					float speed_vomkomma = character_Input[10];
					incline = ByteUtiles.byteToint(character_Input[11]);
					hrc = ByteUtiles.byteToint(character_Input[12]);
					distance = distanz_ganzzahl + (distanz_vomkomma / 100);
					speed = speed_ganzzahl + (speed_vomkomma / 100);
					MyLog.info("0x1d-Other -> Incline: " + incline + " timeSecond: " + timeSecond + " distance: " + distance + " calory: "+ calory + "" + hrc + " speed: " + speed);
					stepSimulator(false,speed,hrc,incline);
				}
				decodeSportDaten();
				break;
			// An unknown code empties the queue and restarts the init sequence, discarding any
			// pending commands.
			default:
				MyLog.error("Unbekanntes Kommando: " + String.format("", character_Input[1]));
				requestList.clear();
				MyLog.info("Add init");
				requestList.add(getDeviceType());
				requestList.add(getUnit());
				requestList.add(getMaxLevel());
				break;
		}
	}

	/**
	 * Mirrors a sent control command (code 0x0a, action in byte 3) in the local state, using the
	 * same pause/stop toggle as the console key. Start from stopped clears the simulator totals,
	 * while start from paused keeps them.
	 */
	private void checkExtraSteuerung(BluetoothDataModel bdm) {
		byte[] b = bdm.getData();
		if (b[1] == 0x0a) {
			switch (b[3]) {
				case 0x00:	// Stop/Pause
					MyLog.info("Stop/Pause gesendet");
					if (playMode == 2) {
						playMode = 0;
						MyLog.info("Stop");
						stopSimulator();
						callback_onMessage(context.getString(R.string.message_stop_erhalten));
					} else {
						playMode = 2;
						MyLog.info("Pause");
						pauseSimulator();
						callback_onMessage(context.getString(R.string.message_pause_erhalten));
					}
					break;
				case 0x01:	// Start
					MyLog.info("Start gesendet");
					if (playMode == 0) {
						resetSimulator();
					}
					playMode = 1;
					startSimulator();
					callback_onMessage(context.getString(R.string.message_aktiv));
					break;
				case 0x02:	// Reset
					MyLog.info("Reset gesendet");
					playMode = 0;
					callback_onMessage(context.getString(R.string.connector_iconsole_message_11));
					resetSimulator();
					break;
			}
		}
	}

	/**
	 * Clears the accumulated totals only; mLastRecordTime is left for the next step or resume to
	 * set.
	 */
	private void resetSimulator() {
		MyLog.info("");
		mSimulationDistance = 0;
		mSimulationTime = 0;
	}

	private void startSimulator() {
		MyLog.info("");
		resumeSimulator();
	}

	/**
	 * Restamping the time here keeps the gap before start or resume out of the next step's
	 * interval.
	 */
	private void resumeSimulator() {
		MyLog.info("");
		mLastRecordTime = System.currentTimeMillis();
	}

	/**
	 * Needs no work of its own: stepSimulator stops accumulating once playMode is 2 but keeps
	 * updating mLastRecordTime, so paused time is never counted.
	 */
	public void pauseSimulator() {
		MyLog.info("");
	}

	public void stopSimulator() {
		MyLog.info("");
		resetSimulator();
	}

	/**
	 * Age defaults to 26 and otherwise is the current year minus the birth year. Distance grows by
	 * milliseconds times speed divided by 3,600,000: 2000 ms at 18.0 adds 0.01. Calories are
	 * round(distance * age * 30 / 24): distance 1.0 at age 26 gives 32.5, rounded to 33.
	 */
	private void stepSimulator(boolean decodeCalory, double decodeSpeed, int decodeHrc, int levelIcline) {
		int age = 26;
		if (connector_base_helper!=null && connector_base_helper.getUser()!=null && connector_base_helper.getUser().getBirthday()!=null) {
			int aktuelleJahreszahl = LocalDateTime.now().getYear();
			age = aktuelleJahreszahl - connector_base_helper.getUser().getBirthday().getYear();
		}

		double curTime = System.currentTimeMillis();
		if (playMode==1) {
			mSimulationDistance = mSimulationDistance + ((curTime - mLastRecordTime) * decodeSpeed) / 1000f / 60f / 60f;
			mSimulationTime += curTime - mLastRecordTime;
		}
		timeSecond = (short) Math.round(mSimulationTime / 1000);
		if (decodeCalory) {
			distance = mSimulationDistance;
			calory = (short) Math.round(distance * age * 30d / 24d);
			MyLog.info(" timeSecond: " + timeSecond + " distance: " + distance + " calory: "+ calory);
		} else {
			MyLog.info(" timeSecond: " + timeSecond);
		}
		mLastRecordTime = curTime;
	}

	/**
	 * Snapshot of the current fields; 125 s becomes 2 minutes and 5 seconds and distance 1.25
	 * becomes 1250.
	 */
	private void decodeSportDaten() {
		final SportData sportData = new SportData(
				System.currentTimeMillis(),
				timeSecond / 60,
				timeSecond % 60,
				(int) (distance * 1000),
				calory,
				watt,
				hrc,
				0,
				speed,
				incline,
				level,
				rpm,
				0,
				playMode,
				SportDataTyp.Sport,
				0,
				0
		);
		if (callback == null) {
			return;
		}
		callback.onSportData(sportData);
	}

	/**
	 * Marks the first sent request whose command byte matches as answered, comparing only the low
	 * 8 bits of cmd. It does not remove the request, and one reply marks at most one duplicate.
	 */
	private void checkAndRemove(int cmd) {
		if (requestList == null || requestList.size() == 0) {
			return;
		}
		for (int i = 0; i < requestList.size(); i++) {
			if (requestList.get(i).getData()[1] == (byte) cmd && requestList.get(i).isSended()) {
				requestList.get(i).setAwnsered(true);
				return;
			}
		}
	}

	private boolean isTreadmill() {
		return deviceType == (byte) 0x02;
	}

	private boolean isBike() {
		return deviceType == (byte) 0x00;
	}

	private boolean isElliptical() {
		return deviceType == (byte) 0x01;
	}

	/**
	 * True for bike (0) and elliptical (1); these two share the level-based frame layouts.
	 */
	private boolean isBRE() {
		return deviceType == (byte) 0x00 || deviceType == (byte) 0x01;
	}

	/**
	 * Matches by byte content, not identity, so two separately built identical commands are equal;
	 * it is false for a null or empty list.
	 */
	private boolean contains(List<BluetoothDataModel> requestList, BluetoothDataModel bluetoothDataModel) {
		if (requestList == null || requestList.size() == 0) {
			return false;
		}
		for (int i = 0; i < requestList.size(); i++) {
			if (Arrays.equals(requestList.get(i).getData(), bluetoothDataModel.getData())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each failed precondition reports an error, which disconnects unless the error is about
	 * missing permission, and returns false. The write uses no-response mode, so true only means
	 * the stack accepted the write.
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
		BluetoothGattCharacteristic charac = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
		if (charac == null) {
			MyLog.error("Tx charateristic not found!");
			callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
			return false;
		}
		MyLog.info("Send to " + charac.getUuid().toString().substring(4, 8) + ": " + ByteUtiles.byteArraytoHexString(data));
		charac.setValue(data);
		charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		boolean writeCharacteristic = mBluetoothGatt.writeCharacteristic(charac);
		if (!writeCharacteristic) {
			MyLog.debug("Tx charateristic write TXchar error");
		}
		return writeCharacteristic;
	}

	/**
	 * Enables local notification, then writes the client configuration descriptor. The protocol
	 * starts only when onDescriptorWrite reports that write as successful. True is returned even
	 * if either call reported false.
	 */
	private boolean setCharacteristicNotification() {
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

		BluetoothGattService service = mBluetoothGatt.getService(SERIAL_PORT);
		if (service == null) {
			MyLog.error("Service not found!");
			callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
			return false;
		}
		BluetoothGattCharacteristic charac = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
		if (charac == null) {
			MyLog.error("Rx charateristic not found!");
			callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
			return false;
		}
		boolean setCharacteristicNotification = mBluetoothGatt.setCharacteristicNotification(charac, true);
		MyLog.info("setCharacteristicNotification=" + setCharacteristicNotification);

		BluetoothGattDescriptor clientConfig = charac.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

		boolean writeDescriptor = mBluetoothGatt.writeDescriptor(clientConfig);
		MyLog.info("writeDescriptor=" + writeDescriptor);
		return true;
	}

	/**
	 * Failed RSSI reads are ignored, so the last reported value stays.
	 */
	@Override
	protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			callback_onRSSI(rssi);
		}
	}

	/**
	 * Only notifications from the read characteristic reach the parser.
	 */
	@Override
	protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));
		if (!CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
			return;
		}
		command_BT_ReadURAT(characteristic.getValue());
	}

	@Override
	protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
	}

	/**
	 * Explicit reads of the read characteristic go to the same parser as notifications.
	 */
	@Override
	protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) {
				byte[] character_Input = characteristic.getValue();
				command_BT_ReadURAT(character_Input);
			}
		}
	}

	@Override
	protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
	}

	/**
	 * A successful descriptor write is the only trigger for command_BT_Connected, so commands
	 * start only after notifications are on.
	 */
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

	/**
	 * On connect, service discovery starts. A disconnect with status 133 outside an internal scan
	 * starts a new search. Any other disconnect during a workout is reported as an error, which
	 * tears down through callback_onError; otherwise it closes normally.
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
			// Attempts to discover services after successful connection.
			MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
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

	/**
	 * findService only logs its result; notification setup runs whether or not the read
	 * characteristic was found.
	 */
	@Override
	protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (findService(gatt.getServices())) {
				MyLog.info("Serial Port V1");
			}
			boolean setCharacteristicNotification = setCharacteristicNotification();
			if (setCharacteristicNotification) {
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
	 * The break leaves only the inner loop, so the remaining services are still logged, but the
	 * result stays true once a match is seen.
	 */
	private boolean findService(List<BluetoothGattService> gattServices) {
		boolean isService = false;

		if (gattServices != null) {
			MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
			for (BluetoothGattService gattService : gattServices) {
				final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					MyLog.info(gattCharacteristic.getUuid().toString());
					if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ.toString())) {
						isService = true;
						MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
						break;
					}
				}
			}
		}
		return isService;
	}

	/**
	 * The state is set to CONNECTED before the settings are passed on, and even when no callback
	 * is registered.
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
	 * Every error except missing permission disconnects and closes the connection before it is
	 * forwarded. Errors raised inside send_command or the send loop therefore also end the
	 * session.
	 */
	@Override
	protected void callback_onError(Connector_Error error) {
		MyLog.info("" + error.toString());
		if (error != Connector_Error.Bluetooth_No_Permission) {
			command_BT_Disconnected();
		}
		if (callback == null) {
			return;
		}
		callback.onError(error);
	}

	@Override
	protected void callback_onMessage(String message) {
		if (callback == null) {
			return;
		}
		callback.onMessage(message);
	}

	@Override
	protected void callback_onConnectionStateChange(StateDevice stateDevice) {
		if (callback == null) {
			return;
		}
		callback.onConnectionStateChange(stateDevice);
	}

	@Override
	public void setSettings(Connector_Base_Helper connector_base_helper) {
		this.connector_base_helper = connector_base_helper;
	}

	@Override
	protected void callback_onRSSI(int rssi) {
		if (callback == null) {
			return;
		}
		callback.onRSSI(rssi);
	}

	/**
	 * Only queues the command; the send loop writes it on a later tick, in queue order.
	 */
	@Override
	public void setStartSport() {
		MyLog.info("");
		requestList.add(sendStart());
	}

	@Override
	public void setPauseSport() {
		MyLog.info("");
		requestList.add(sendPause());
	}

	@Override
	public void setWeiterStartSport(int counter) {
	}

	/**
	 * Queues reset, user data and training mode, then the starting targets. A treadmill gets speed
	 * 0.1, the minimum incline and enabled keys; other devices get the minimum level.
	 */
	@Override
	public void setResetSport() {
		MyLog.info("");
		requestList.add(sendReset());
		requestList.add(setUserData());
		requestList.add(setTrainingMode());
		if (isTreadmill()) {
			MyLog.info("Treadmill");
			requestList.add(sendSpeed(0.1d));
			requestList.add(sendIncline(minIncline));
			requestList.add(setEnableKey());
		} else {
			MyLog.info("");
			sendTargetLevel(minLevel);
		}
	}

	@Override
	public void setUseWatt(boolean isUseWatt) {
		MyLog.info("");
	}

	@Override
	public void setWatt(float watt) {
		MyLog.info("");
	}

	/**
	 * On a treadmill the level value is sent as a speed; other devices get the integer part as the
	 * target level.
	 */
	@Override
	public void setLevel(float level) {
		MyLog.info("");
		if (isTreadmill()) {
			MyLog.info("Treadmill: " + level);
			requestList.add(sendSpeed((double) level));
		} else {
			MyLog.info("" + level);
			sendTargetLevel((int) level);
		}
	}

	@Override
	public void setIncline(float incline) {
		MyLog.info("");
		if (isTreadmill()) {
			requestList.add(sendIncline((int) incline));
		}
	}

	/**
	 * Level is queued before incline, so the device receives them in that order.
	 */
	@Override
	public void setLevelIncline(float level, float incline) {
		MyLog.info("");
		setLevel(level);
		setIncline(incline);
	}

	/**
	 * The connection is closed before the base class is destroyed, so the send loop is already
	 * stopped at that point.
	 */
	@Override
	public void destroy() {
		MyLog.info("");
		command_BT_Close();
		super.onDestroy();
	}

	// Hilfsbefehle ------------------------------------------------------------------------------------

	private BluetoothDataModel getDeviceType() {
		MyLog.info("");
		byte[] message = {};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(message);
		return bluetoothDataModel;
	}

	private BluetoothDataModel getUnit() {
		MyLog.info("");
		byte[] message = {};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(message);
		return bluetoothDataModel;
	}

	private BluetoothDataModel getMaxLevel() {
		MyLog.info("");
		byte[] message = {};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(message);
		return bluetoothDataModel;
	}

	private BluetoothDataModel getSpeedLimit() {
		MyLog.info("");
		byte[] message = {};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(message);
		return bluetoothDataModel;
	}

	/**
	 * Queued by the send loop whenever requestList is empty.
	 */
	private BluetoothDataModel sendAlive() {
		byte[] message = {};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(message);
		return bluetoothDataModel;
	}

	/**
	 * Without a user birthday every default is kept, including sex, weight and height, even if
	 * those are set. Age is a year difference only, and each value is packed into a single byte.
	 */
	private BluetoothDataModel setUserData() {
		MyLog.info("");
		int alter = 26;
		int gewicht = 50;
		int geschlecht = 1;
		int height = 25;
		int strength = 50;
		if (connector_base_helper!=null && connector_base_helper.getUser()!=null && connector_base_helper.getUser().getBirthday()!=null) {
			int aktuelleJahreszahl = LocalDateTime.now().getYear();
			alter = aktuelleJahreszahl - connector_base_helper.getUser().getBirthday().getYear();
			geschlecht = connector_base_helper.getUser().getSex();
			gewicht = (int) connector_base_helper.getUser().getWeight();
			height = connector_base_helper.getUser().getHeight();
		}
		byte[] data ={(byte)0x55,(byte)0x01,(byte)0x0a, ByteUtiles.intToByte(alter), ByteUtiles.intToByte(geschlecht), ByteUtiles.intToByte(gewicht), ByteUtiles.intToByte(height), ByteUtiles.intToByte(165), ByteUtiles.intToByte(strength)};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(data);
		return bluetoothDataModel;
	}

	private BluetoothDataModel sendReset() {
		MyLog.info("");
		byte[] message = {};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(message);
		return bluetoothDataModel;
	}

	private BluetoothDataModel setTrainingMode() {
		MyLog.info("");
		byte[] message = {};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(message);
		return bluetoothDataModel;
	}

	private BluetoothDataModel setDisableKey() {
		MyLog.info("");
		byte[] message = {};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(message);
		return bluetoothDataModel;
	}

	private BluetoothDataModel setEnableKey() {
		MyLog.info("");
		byte[] message = {};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(message);
		return bluetoothDataModel;
	}

	private BluetoothDataModel sendStart() {
		MyLog.info("");
		byte[] message = {};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(message);
		return bluetoothDataModel;
	}

	private BluetoothDataModel sendPause() {
		MyLog.info("");
		byte[] message = {};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(message);
		return bluetoothDataModel;
	}

	/**
	 * Queues the same level command three times; each copy is sent on its own tick.
	 */
	private void sendTargetLevel(int level) {
		MyLog.info("");
		requestList.add(sendLevel(level));
		requestList.add(sendLevel(level));
		requestList.add(sendLevel(level));
	}

	private BluetoothDataModel sendLevel(int level) {
		MyLog.info("");
		byte[] data ={(byte)0x55,(byte)0x11,(byte)0x01,ByteUtiles.intToByte(level)};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(data);
		return bluetoothDataModel;
	}

	private BluetoothDataModel sendIncline(int incline) {
		MyLog.info("");
		byte[] data ={(byte)0x55,(byte)0x11,(byte)0x01,ByteUtiles.intToByte(incline)};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(data);
		return bluetoothDataModel;
	}

	/**
	 * Splits the value into whole units and hundredths, and raises hundredths that are not a
	 * multiple of 10 by one. For example, 8.25 becomes 8 and 26, and 8.5 becomes 8 and 50.
	 */
	private BluetoothDataModel sendSpeed(Double speed) {
		MyLog.info("");
		int speed_vorkomma = speed.intValue();
		double speed_nachkomma = speed * 100;
		speed_nachkomma = speed_nachkomma - (speed_vorkomma * 100);
		int speed_nachkomma1 = (int) speed_nachkomma;
		if ((speed_nachkomma1 % 10) != 0) {
			speed_nachkomma1 = speed_nachkomma1 + 1;
		}

		byte[] data ={(byte)0x55,(byte)0x0f,(byte)0x02, ByteUtiles.intToByte(speed_vorkomma), ByteUtiles.intToByte(speed_nachkomma1)};
		BluetoothDataModel bluetoothDataModel = new BluetoothDataModel(data);
		return bluetoothDataModel;
	}

	/**
	 * Clears the stop flag before posting, so the first tick runs right away instead of returning.
	 */
	private void startSportDataRefresh() {
		removeUpdateSportInfo_Handler = false;
		mUpdateSportInfo_Handler.post(mUpdateSportInfo_Runnable);
	}

	/**
	 * Sets the flag as well as removing callbacks, so a tick that is already running does not
	 * repost itself.
	 */
	private void clearConnectCallbacks() {
		MyLog.info("");
		removeUpdateSportInfo_Handler = true;
		mUpdateSportInfo_Handler.removeCallbacks(mUpdateSportInfo_Runnable);
	}
}
