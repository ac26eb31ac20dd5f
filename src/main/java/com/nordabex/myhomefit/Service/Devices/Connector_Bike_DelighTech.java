/*
 * Drives a fitness bike over Bluetooth LE through a serial-port style GATT service: it finds the
 * fff1 read characteristic, enables its notifications, and then trades short checksummed frames
 * with the device. Outgoing frames wait in the shared mListDate queue, which a single-thread
 * scheduler sends head-first once a second and which write results shrink; an empty queue is
 * refilled with an init frame until the device's info reply arrives, and with a ping afterwards.
 * Each notification, after joining a split first half if needed, goes through command_BT_ReadURAT,
 * which updates the workout totals and ends by handing one SportData to the callback when one is
 * set. The start, pause, resume and reset setters share the play-mode, timing and total fields
 * with that parser, and the disconnect path and most errors end in command_BT_Close.
 */
package com.nordabex.myhomefit.Service.Devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.nordabex.myhomefit.Fields.BluetoothDataModel;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;

public class Connector_Bike_DelighTech extends Connector_Base {

	/**
	 * Standard client characteristic configuration descriptor; setCharacteristicNotification
	 * writes the enable-notification value to it on the read characteristic.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// SERVICE

	private static final UUID SERIAL_PORT_V1 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	/**
	 * These V1 UUIDs are copied into the active fields below only after findService_V1 finds the
	 * fff1 characteristic during service discovery.
	 */
	private static final UUID CHARACTERISTIC_SERIAL_PORT_NOTIFY_V1 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC_SERIAL_PORT_WRITE_V1 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC_SERIAL_PORT_READ_V1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

	//V1
	private UUID SERIAL_PORT;
	/**
	 * Active UUIDs stay null until onServicesDiscovered fills them; send_command and
	 * setCharacteristicNotification look up the service and characteristics through these, and
	 * btGattCallback_onCharacteristicChanged compares incoming UUIDs against the read one.
	 */
	private UUID CHARACTERISTIC_SERIAL_PORT_NOTIFY;
	private UUID CHARACTERISTIC_SERIAL_PORT_WRITE;
	private UUID CHARACTERISTIC_SERIAL_PORT_READ;


	/**
	 * Created anew in startSportDataRefresh on each protocol connect and shut down by
	 * clearConnectCallbacks; it runs mUpdateRequestList_Runnable every updateRequestListTime
	 * milliseconds.
	 */
	private ScheduledExecutorService mUpdateRequestListExecutor;
	final long updateRequestListTime = 1000;
	/**
	 * One runnable shared by every executor instance; it sends the head of mListDate, the FIFO of
	 * outgoing frames that is only touched under its own lock, and onCharacteristicWrite removes
	 * that head once a write result arrives.
	 */
	private final Runnable mUpdateRequestList_Runnable = new UpdateRequestList(this);
	/**
	 * Set by clearConnectCallbacks so a run that reaches its check after shutdown sends nothing;
	 * startSportDataRefresh clears it again.
	 */
	private boolean removeRequestList_Handler = false;

	// Init lokale Variablen
	private final List<BluetoothDataModel> mListDate = new ArrayList<>();
	/**
	 * Built once per connection from the first 0x40 reply and cleared again in command_BT_Close.
	 */
	private com.nordabex.myhomefit.Fields.DeviceSettings DeviceSettings = null;

	/**
	 * Stays 1 from a start until a pause sets 2; command_BT_Connected and setResetSport put it
	 * back to 0, and a nonzero value makes a GATT disconnect go through callback_onError with
	 * BluetoothConnection_Lost rather than straight to command_BT_Disconnected.
	 */
	private int playMode = 0; //0 = Init, 1 = Play, 2 = Pause
	/**
	 * Holds the first half of a split frame between two notifications; null whenever no half is
	 * pending.
	 */
	private byte[] saveBytes = null;
	/**
	 * Elapsed workout time is pausendauerInMilliSek, the time banked by earlier pauses, plus now
	 * minus startTimestamp while playing.
	 */
	private long startTimestamp = 0;
	private long pausendauerInMilliSek = 0;
	private int level;
	private float speed;
	private boolean distanceRecived;
	private int watt;
	private long lastTimeStamp = 0;
	private int rpm;
	/**
	 * Device distance and calories can restart from zero, so the last* fields keep the total
	 * reached before the restart and the device reading is added on top.
	 */
	private int lastDistance;
	private int distance;
	private int lastCalory;
	private int calory;
	private int hrc;
	final int iDiameterInMM = 0 ;
	/**
	 * Hint copied into every SportData; a device pause sets it to the stop hint and a device start
	 * from that pause clears it to 0.
	 */
	private int hint = 0;
	/**
	 * True once a status frame of sub-type 0x10 or 0x30 arrived; until then, and again after each
	 * 0x40 reply, rpm is derived from speed.
	 */
	private boolean empfange_rpm = false;
	/**
	 * False until the device answers with a 0x40 frame; while false the send loop refills an empty
	 * queue with get_init instead of ping, and the first 0x40 reply triggers callback_onConnected.
	 */
	private boolean initFinished = false;
	/**
	 * The two counters differ while a resume started by setWeiterStartSport is in progress; the
	 * active one catches up with the new one after a status frame shows a device distance below
	 * 20.
	 */
	private int weiterStartCounterAktiv = 0;
	private int weiterStartCounterNeu = 0;

	public Connector_Bike_DelighTech(Context context, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {
		super(context, connector_base_helper, callback);
	}

	/**
	 * Runs after notifications are enabled: reports the protocol-connecting state, zeroes the play
	 * mode and all totals, queues the init frame and starts the once-a-second send loop that keeps
	 * retrying it.
	 */
	private void command_BT_Connected()
	{
		MyLog.info("");
		callback_onMessage(context.getString(R.string.message_fordere_geraeteinfos_an));
		callback_onConnectionStateChange(StateDevice.PROTOCOL_CONNECTING);
		MyLog.info("Starte Init");
		initFinished = false;

		playMode = 0;
		pausendauerInMilliSek = 0;
		startTimestamp = 0;
		lastTimeStamp = 0;
		lastDistance = 0;
		distance = 0;
		lastCalory = 0;
		calory = 0;
		synchronized (mListDate)
		{
			mListDate.add(get_init());
		}
		MyLog.info("Starte Kommunikation");
		startSportDataRefresh();
	}

	/**
	 * Handles a closed link: stops the timeout, reports RSSI 0 and disconnected, then tears
	 * everything down through command_BT_Close.
	 */
	private void command_BT_Disconnected()
	{
		MyLog.info("");
		resetTimeOut();
		callback_onRSSI(0);
		callback_onDisconnected();
		command_BT_Close();
	}

	private void command_BT_Close()
	{
		MyLog.info("");

		// The send loop is stopped first so no queued frame is written while the GATT handle is
		// being released.
		clearConnectCallbacks();

		// When the permission check reports missing permission the method stops here, before the
		// GATT handle and device fields are cleared and before NONE and onClose are reported.
		if (Utils.checkAndroid12BluetoothPermission(context)) 
        {
        	MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
			return;
        }
		
		if (mBluetoothGatt != null)
		{
			MyLog.warn("mBluetoothGatt closed");
			try {mBluetoothGatt.close();} catch (Exception e) {MyLog.error(e.getMessage());}
			mBluetoothGatt = null;
		}

		// With the info object gone, send_command fails early with BluetoothInfo_Null until a new
		// connection sets it again.
		mBluetooth_Connected_DeviceAddress = null;
		mBluetooth_Connected_DeviceName = null;
		mBluetoothInfo = null;

		DeviceSettings = null;

		callback_onRSSI(0);
        callback_onConnectionStateChange(StateDevice.NONE);
        callback_onClose();
	}

	//Checksumme: Summe aller Bytes ausser dem letzten
	private byte byteChecksum(byte[] bArr) {
		// Adds every byte except the last as a signed value and keeps the low eight bits, so the
		// same function both fills and checks the trailing byte; for {0x20, 0x01, 0x05, 0x00, cs}
		// the sum is 32 + 1 + 5 + 0 = 38, giving 0x26.
		int check = 0;
		for (int i = 0; i < bArr.length - 1; i++)
		{
			check +=  (int) bArr[i];
		}
		return (byte)(check & 0xff) ;
	}
	
	//Daten verteilen
	private void command_BT_ReadURAT(byte[] bArr)
    {		
		// Parses one complete frame and then always computes elapsed time and sends a SportData,
		// so invalid or unrecognised frames still produce a report with the last known values;
		// byte 0 selects the kind, 0x20 for 12-byte status frames with live values and 0x40 for
		// device info.
		MyLog.warn("Analyse - bArr[1]=" +  String.format("%02X ", bArr[1]) + " Länge=" + bArr.length+ " ("+ByteUtiles.byteArraytoHexString(bArr)+") CS: "+ByteUtiles.byteArraytoHexString(new byte[]{byteChecksum(bArr)}));

		// Connectionlost
		startTimeOut();
		// The timeout is refreshed on every incoming frame before validation; a frame whose last
		// byte doesn't match byteChecksum is only logged and its values are ignored.
		if (bArr[bArr.length - 1] != byteChecksum(bArr))
		{
			MyLog.warn("Kein erlaubtes Datenpaket");
		}
		else
		{
			switch (bArr[0])
			{
				case 32://20
					// Status frames of any other length are only logged as unknown.
					if (bArr.length == 12)
					// Status
					{
						switch (bArr[1])
						{
							// Bytes 2 and 3 mean rpm for sub-types 0x10 and 0x30 and speed in
							// tenths for every other sub-type, so one frame updates only one of
							// the two.
							case 0x10:
							case 0x30:
								// RPM-Antwort
								rpm = Integer.valueOf(ByteUtiles.byteArraytoIntegerString(Arrays.copyOfRange(bArr, 2, 4)));
								MyLog.info("RPM: "+rpm);
								empfange_rpm = true;
								break;
							default:
								//Speedwert
								speed = Integer.valueOf(ByteUtiles.byteArraytoIntegerString(Arrays.copyOfRange(bArr, 2, 4)))/10f ;
								MyLog.info("Speed: "+speed);
						}
						//Wenn kein Wert für RPM empfangen wird, wird er aus der Geschwindigkeit berechnet
						if (!empfange_rpm)
						{
							// Fallback while no rpm frame has been seen: speed 20.0 gives
							// round(20.0 × 2.679) = round(53.58) = 54.
							rpm = Math.round(speed * 2.6790f);
							MyLog.info("RPM Calc: "+rpm);
						}

						// Bytes 4 and 5 are parsed through ByteUtiles and scaled by ten.
						int dis = Integer.valueOf(ByteUtiles.byteArraytoIntegerString(Arrays.copyOfRange(bArr, 4, 6))) * 10;
						//Beim Weiterstart beginnt die Distanz des Geräts wieder bei 0
						if ((weiterStartCounterAktiv != weiterStartCounterNeu) && (dis <20 )) {
							MyLog.info("Distanz zurückgesetzt, weiterstart okay");
							distanceRecived = true;
						}
						// If the device reading falls below the distance gained since lastDistance
						// while playing, the device restarted counting, so the current total
						// becomes the new base; lastDistance 0, distance 500 and a reading of 30
						// give 500 > 30, so lastDistance becomes 500 and distance 530.
						if ((distance - lastDistance > dis) && (playMode == 1)){
							MyLog.info("this.distance > distance");
							//Wenn das Gerät neu zählt, dann verweise wieder auf den letzten Maximalwert
							lastDistance = distance;
						}
						distance = lastDistance + dis;
						MyLog.info("Distance Bike: "+dis+" LastDistance: "+lastDistance+" Distance: "+distance);
						//calory
						int kcal = Integer.valueOf(ByteUtiles.byteArraytoIntegerString(Arrays.copyOfRange(bArr, 6, 8)));
						// Same restart handling as distance, on the unscaled calorie field in
						// bytes 6 and 7: lastCalory 0, calory 80 and a reading of 5 make
						// lastCalory 80 and calory 85.
						if ((calory - lastCalory > kcal) && (playMode == 1)){
							//Wenn das Gerät neu zählt, dann verweise wieder auf den letzten Maximalwert
							MyLog.info("this.calory > calory");
							lastCalory = calory;
						}
						calory = lastCalory + kcal;
						MyLog.info("calory Bike: "+kcal+" Lastcalory: "+lastCalory+" calory: "+calory);
						//Herzfrequenz Byte[] in int
						hrc = ByteUtiles.byteToint(bArr[8]);
						//Watt
						watt = Integer.valueOf(ByteUtiles.byteArraytoIntegerString(Arrays.copyOfRange(bArr, 9, 11)));
						//Start
						if (bArr[9] == -127) {
							// Byte 9 doubles as an event marker: when it holds one of the three
							// values tested here, watt was read from a marker and is reset to 0.
							// This branch restarts the elapsed-time clock from now.
							MyLog.info("Start gedrückt");
							startTimestamp = System.currentTimeMillis();
							//Hint zurücksetzen
							if ((hint == SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE) && playMode == 2) {
								// The stop hint is cleared only when the device resumes from a
								// pause it reported itself.
								hint = 0;
							}
							playMode = 1;
							MyLog.info("Level: "+level);
							watt = 0;
						}
						//Pause
						if (bArr[9] == -126) {
							MyLog.info("Pause gedrückt");
							// Only a pause from the playing state banks the time since
							// startTimestamp, so repeated pause frames don't add it twice.
							if (playMode == 1)
							{
								hint = SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE;
								pausendauerInMilliSek = pausendauerInMilliSek + System.currentTimeMillis() - startTimestamp ;
							}
							playMode = 2;
							MyLog.info("Level: "+level);
							watt = 0;
						}						
						//Levelveränderung über das Bike selber
						if (bArr[9] == 0x41) {
							// A level change on the bike itself reports the new level in byte 10;
							// it replaces the level used in later ping and workout frames.
							level = ByteUtiles.byteToint(bArr[10]);
							MyLog.info("Level: "+level);
							watt = 0;
						}
					}
					else
					{
						MyLog.error("Unbekannt bei 0x20: "+ByteUtiles.byteArraytoHexString(bArr));
					}					
					break;
				case 64://40
					// Version
					MyLog.info("40");
					// Bytes 1 and 2 are only logged here; bytes 3 and 4 supply the minimum and
					// maximum level handed to DeviceSettings.
					if (bArr[1] == 0x04)
					{
						//Metrisch
						MyLog.info("Metric");
						MyLog.info("metric=1");
					}
					else
					{
						//Imperial
						MyLog.info("Zoll");
						MyLog.info("metric=2");
					}
					
					switch (bArr[2])
					{
						case 0x64://100
							MyLog.info("Treadmill");
							break;
						case 0x78://120
							MyLog.info("Bike");
							break;
						case -0x74://-116
							MyLog.info("Eliptical");
							break;
						case -0x60://-96
							MyLog.info("Stepper");
							break;
						case -0x6A://-106
							MyLog.info("ManualBike");
							break;
						case 0x52://82
							MyLog.info("Rower");
							break;
						case -0x7A://-122
							MyLog.info("ManualElliptical");
							break;
						case 0x56://86
							MyLog.info("ManualRower");
							break;
						default:
							MyLog.info("Unbekanntes Geraet");
					}
					
					int maxLevel_o = ByteUtiles.byteToint(bArr[4]);
					int minLevel_o = ByteUtiles.byteToint(bArr[3]);
					@SuppressWarnings("unused")
					int maxIncloneation = ByteUtiles.byteToint(bArr[5]);
					@SuppressWarnings("unused")
					int minIncloneation = ByteUtiles.byteToint(bArr[6]);
					
					// Each info reply falls back to speed-derived rpm until the next 0x10 or 0x30
					// status frame.
					empfange_rpm = false;
					//Geräteinfos verteilen
					if (initFinished)
					{
						MyLog.info("Connected aber keine Neuverbindung");
					}else
					{
						// Only the first info reply of a connection builds DeviceSettings, reports
						// the connection and zeroes the banked pause time and totals bases; later
						// info replies only log.
						initFinished = true;
						DeviceSettings = new com.nordabex.myhomefit.Fields.DeviceSettings(mBluetooth_Connected_DeviceName, mBluetooth_Connected_DeviceAddress, maxLevel_o, minLevel_o, 0, 0, 0, (byte) 1,(byte) 1,(byte) 1);
						
						callback_onMessage(context.getString(R.string.message_alle_geraetedaten_erhalten));
						callback_onConnected(DeviceSettings);
						MyLog.info("Connected");
						pausendauerInMilliSek = 0;
						lastTimeStamp = 0;
						lastDistance = 0;
						lastCalory = 0;
					}
					// A ping is queued after every info reply unless an equal frame is already
					// waiting; the check relies on BluetoothDataModel equality, and ping bytes
					// change with playMode and level.
					synchronized (mListDate)
					{
						if (!mListDate.contains(ping()))
						{
							MyLog.info("Add ping");
							mListDate.add(ping());
						}
					}
					break;
				default:
					MyLog.error("Unbekannt: "+ByteUtiles.byteArraytoHexString(bArr));
			}
		}
		// Elapsed time is 0 before any start, the banked pause time while paused, and banked time
		// plus the running stretch while playing.
		long lastSportDataTimeStamp = System.currentTimeMillis();
		//pausendauer ist immer in millisekunde
		int passedTimeInSeconds = 0;
		if (playMode == 2)
		{
			//Wenn Pause gedrückt ist
			passedTimeInSeconds = (int) (pausendauerInMilliSek/1000);
		}
		// 30 000 ms banked and 45 000 ms since startTimestamp give 75 seconds, sent as 1 minute 15
		// seconds.
		if (playMode == 1)
		{
			//Ist abfahrt gedrückt, dann wird die ellapsedZeit
			//plus die bisherige Pausendauer gerrechnet durch 1000
			passedTimeInSeconds = (int) (pausendauerInMilliSek +(System.currentTimeMillis() - startTimestamp))/1000;
		}

		int timeInSeconds = passedTimeInSeconds;
		int minute = timeInSeconds / 60;
		int second = timeInSeconds % 60;
		int playModeAktiv = playMode;
		// During a resume the report shows playing regardless of playMode.
		if (weiterStartCounterAktiv != weiterStartCounterNeu) {
			MyLog.info("playMode ist: "+playMode+"->1");
			playModeAktiv = 1;
		}
		SportData sportData = new SportData(System.currentTimeMillis(), minute, second, distance, calory, watt, hrc, 0, speed, 0, level, rpm, 0, playModeAktiv, SportDataTyp.Sport, 0, 0);
		sportData.setHint(hint);
		//aktuellen weiterStartCounter für SportDatenbank speichern.
		if (weiterStartCounterAktiv !=  weiterStartCounterNeu)
		{
			// Each report during a resume carries HINT_WEITERSTART; once the distance reset was
			// seen, the active counter catches up, so this frame is the last one with the hint.
			MyLog.info("Weiterstart aktiv");
			sportData.setHint(SportData.HINT_WEITERSTART);
			if (distanceRecived)
			{
				MyLog.info("Weiterstart beended: weiterStartCounterAktiv=" + weiterStartCounterAktiv + " weiterStartCounterNeu=" +weiterStartCounterNeu);
				distanceRecived = false;
				weiterStartCounterAktiv = weiterStartCounterNeu;
			}
		}
		// The counter stored with the data is the active one, so it switches to the new value only
		// after the resume is confirmed.
		sportData.setWeiterStartCounter(weiterStartCounterAktiv);
		lastTimeStamp = lastSportDataTimeStamp;

		if (callback == null) return;
		callback.onSportData(sportData);
    }

    //BLE Sendefunktion
    private boolean send_command(byte[] bArr)
    {
    	// Writes one frame to the write characteristic; returns false after reporting an error for
    	// a missing info object, GATT handle, permission, service or characteristic, and false
    	// without an error when the stack refuses the write. Each of those errors goes through
    	// callback_onError, which also disconnects unless it is the permission error.
    	if (mBluetoothInfo == null)
    	{
    		MyLog.error("mBluetoothInfo null");
    		callback_onError(Connector_Error.BluetoothInfo_Null);
    		return false;
    	}

    	if (mBluetoothGatt == null)
    	{
    		MyLog.error("mBluetoothGatt null");
    		callback_onError(Connector_Error.BluetoothAdapter_Null);
    		return false;
    	}

    	if (Utils.checkAndroid12BluetoothPermission(context)) 
        {
        	MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
        	return false;
        }
    	
    	// Service and characteristic are looked up on every send through the UUIDs chosen in
    	// onServicesDiscovered.
    	BluetoothGattService service = mBluetoothGatt.getService(SERIAL_PORT);
        if (service == null) 
        {
        	MyLog.error("Service not found!");
			callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
        	return false;
		}
        
        BluetoothGattCharacteristic mBluetoothGattCharacteristic = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_WRITE);
        if (mBluetoothGattCharacteristic == null) 
        {
        	MyLog.error("Tx charateristic not found!");
				callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
        	return false;
		}
		
        MyLog.warn("Send to "+mBluetoothGattCharacteristic.getUuid().toString()+": "+ByteUtiles.byteArraytoHexString(bArr));
        //Setzen und Senden
        mBluetoothGattCharacteristic.setValue(bArr);
		// The queue entry is removed only in onCharacteristicWrite; until that callback comes, the
		// send loop keeps resending the same frame up to its send limit.
		mBluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean ret = mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristic);
        
        if (!ret) 
        {
        	MyLog.debug("Tx charateristic write error or busy");
        }
		
        return ret;
    }
		
	/**
	 * Called for each write result; success and failure alike remove the head of mListDate, so a
	 * frame whose write is reported as failed is not retried.
	 */
	private void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			MyLog.info("sendquit positiv Data: "+(characteristic == null || characteristic.getValue() == null ? "" : ByteUtiles.byteArraytoHexString(characteristic.getValue())));
		}
		else
		{
			MyLog.warn("sendquit negativ");
		}
		
		//First CMD Clean
		try
		{
			synchronized (mListDate)
			{
			if ( !mListDate.isEmpty() ) 
			{
				MyLog.info("Awnserd mListDate.remove(0) "+ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
				mListDate.remove(0);
			}
			}
		}
		catch (Exception e) {MyLog.error(e.getMessage());}
	}					

	/**
	 * Enables notifications on the read characteristic locally and on the device through its
	 * configuration descriptor; it returns true once the descriptor write is issued, whatever the
	 * two platform calls returned, and the connect sequence continues in
	 * btGattCallback_onDescriptorWrite.
	 */
	private boolean setCharacteristicNotification() 
	{
		if (mBluetoothGatt == null)
		{
			MyLog.error("mBluetoothGatt null");
			callback_onError(Connector_Error.BluetoothGatt_Null);
			return false;
		}
		
		if (Utils.checkAndroid12BluetoothPermission(context)) 
        {
        	MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
        	return false;
        }
		
		BluetoothGattService service = mBluetoothGatt.getService(SERIAL_PORT);
        if (service == null) 
        {
        	MyLog.error("Service not found!");
			callback_onError(Connector_Error.BluetoothGatt_Service_Not_Found);
        	return false;
		}
        BluetoothGattCharacteristic characteristicRx = service.getCharacteristic(CHARACTERISTIC_SERIAL_PORT_READ);
        if (characteristicRx == null)
        {
        	MyLog.error("Rx charateristic not found!");
			callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Not_Found);
        	return false;
		}
 
        boolean ret_a = mBluetoothGatt.setCharacteristicNotification(characteristicRx, true);
		MyLog.info("setCharacteristicNotification="+ret_a);

		BluetoothGattDescriptor Descriptor = characteristicRx.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		Descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean ret_b = mBluetoothGatt.writeDescriptor(Descriptor);
		MyLog.info("writeDescriptor="+ret_b);
		return true;
	}

	@Override
	protected void btGattCallback_onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		// Failed RSSI reads are ignored, leaving the last reported value in place.
		if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }		
		callback_onRSSI(rssi);
	}
	
	@Override
	protected void btGattCallback_onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) 
	{
		MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, -1));

		// Only the read characteristic is handled. A notification longer than three bytes with
		// byte 1 equal to -78 whose checksum fails is kept in saveBytes as the first half of a
		// split frame; the next notification here is appended to it and parsed as one frame,
		// whatever it contains.
		if (CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid()))
		{
			//ist ein Teil da das erste Packet und nicht das gesamte
			if (saveBytes != null)
			{
				//Erzeuge neue Bytes um 2 Packet zusammen zu fassen
				byte[] newbyte = new byte[saveBytes.length + characteristic.getValue().length];
				// alte bits kopieren
				System.arraycopy(saveBytes, 0, newbyte, 0, saveBytes.length);
				//aktuelle bits anfügen
				System.arraycopy(characteristic.getValue(), 0, newbyte, saveBytes.length, characteristic.getValue().length);
				MyLog.info("Teil 2: "+ByteUtiles.byteArraytoHexString(characteristic.getValue()));
				MyLog.info("Erg: "+ByteUtiles.byteArraytoHexString(newbyte));

				command_BT_ReadURAT(newbyte);
				//reset save speicher
				saveBytes = null;
			}else
			{
				//Hier splitten
				if (characteristic.getValue().length >3 && characteristic.getValue()[1] == -78 )  {
					//Wenn berechnet Checksumme nicht überreinstimmt
					if (byteChecksum(characteristic.getValue()) != characteristic.getValue()[characteristic.getValue().length - 1]) {
						saveBytes = characteristic.getValue();
						MyLog.info("Teil 1: "+ByteUtiles.byteArraytoHexString(saveBytes));
						return;
					}
				}
				//Der normale Fall
				command_BT_ReadURAT(characteristic.getValue());
			}
		}				
	}

	@Override
	protected void btGattCallback_onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
		onCharacteristicWrite(gatt, characteristic, status);		
	}			

	@Override
	protected void btGattCallback_onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
	{
		MyLog.info(Uuids.GATTCharacteristicLogString(gatt, characteristic, status));
		
		// Direct reads of the read characteristic are parsed like notifications, but without
		// joining split frames.
		if (status == BluetoothGatt.GATT_SUCCESS && CHARACTERISTIC_SERIAL_PORT_READ.equals(characteristic.getUuid())) 
    	{
			command_BT_ReadURAT(characteristic.getValue());
        }
	}

	@Override
	protected void btGattCallback_onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) 
	{
		MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
	}				
	
		
	@Override
	protected void btGattCallback_onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
	{
		MyLog.info(Uuids.GATTDescriptorLogString(gatt, descriptor, status));
		// A successful descriptor write means notifications work, so the protocol starts here; a
		// failure raises BluetoothConnection_Failed, which disconnects.
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			command_BT_Connected();
		}
		else
		{
			MyLog.error("Error beim DescriptorWrite " + descriptor.getUuid().toString());
			callback_onError(Connector_Error.BluetoothConnection_Failed);
		}
	}				

	@Override
	protected void btGattCallback_onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	{
		MyLog.info("newState: " + newState);

		if (Utils.checkAndroid12BluetoothPermission(context)) 
        {
        	MyLog.error("No Bluetooth permission");
			callback_onError(Connector_Error.Bluetooth_No_Permission);
        	return;
        }
	    
         // Connected: clears the internal-scan flag, arms the timeout and starts service
         // discovery, which continues in btGattCallback_onServicesDiscovered.
         if (newState == BluetoothProfile.STATE_CONNECTED) 
         {
        	 internScanAktiv = false;
        	 MyLog.info("Connected to GATT server.");
        	 startTimeOut();
        	 MyLog.info("Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
         } 
         else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
         {
        	 // A disconnect with GATT status 133 while no internal scan is running starts a device
        	 // search instead of reporting the disconnect.
        	 if (!internScanAktiv && status == 133)
        	 {
				MyLog.info("Error 133 From GATT -> Start Scan");
				callback_onConnectionStateChange(StateDevice.SEARCHING);
        		 command_SearchDevice();
        	 }
        	 else
        	 {
        		 internScanAktiv = false;
	        	 callback_onConnectionStateChange(StateDevice.NONE);
	        	 //Während eines Workouts den Verbindungsverlust melden
	        	 if (playMode != 0) {
					 // During a workout the loss is reported as BluetoothConnection_Lost;
					 // callback_onError then runs command_BT_Disconnected too, so both branches
					 // end closed.
					 MyLog.info("Workout aktiv -> send Error");
	        		 callback_onError(Connector_Error.BluetoothConnection_Lost);
	        	 } else {
	        		 command_BT_Disconnected();
	        	 }
	        	 MyLog.info("Disconnected from GATT server. Status=" + status);
        	 }
         }
	};		
    
	
	@Override
	protected void btGattCallback_onServicesDiscovered(BluetoothGatt gatt, int status)
	{
		if (status == BluetoothGatt.GATT_SUCCESS) 
        {
            List<BluetoothGattService> gattServices;
            //Nur das eine notwendige suchen
            gattServices = gatt.getServices();
			// Any service holding the fff1 characteristic is accepted, and the V1 UUIDs are then
			// used for every later lookup; without it the connection fails with
			// BluetoothGatt_Charateristic_Not_Found.
			if(findService_V1(gattServices))
            	{
					MyLog.info("Serial Port");
					SERIAL_PORT = SERIAL_PORT_V1;
					CHARACTERISTIC_SERIAL_PORT_READ = CHARACTERISTIC_SERIAL_PORT_READ_V1;
					CHARACTERISTIC_SERIAL_PORT_WRITE = CHARACTERISTIC_SERIAL_PORT_WRITE_V1;
					CHARACTERISTIC_SERIAL_PORT_NOTIFY = CHARACTERISTIC_SERIAL_PORT_NOTIFY_V1;
				boolean ret = setCharacteristicNotification();
				if (ret)
                {
					MyLog.info("setCharacteristicNotification=true");
                } 
                else
                {
					MyLog.info("setCharacteristicNotification=false");
                }
            }
            else
            {
            	//Sonst Fehler und disconnect
            	callback_onError(Connector_Error.BluetoothGatt_Charateristic_Not_Found);
            }
        }
        else 
        {
			MyLog.warn("onServicesDiscovered received: " + status);
			callback_onError(Connector_Error.BluetoothConnection_Failed);
        }
	};


	/**
	 * Returns true once some service lists a characteristic whose UUID text equals fff1, ignoring
	 * case; a null list gives false.
	 */
	private boolean findService_V1(List<BluetoothGattService> gattServices)
	{
		boolean serivce_ok = false;
		if (gattServices != null)
		{
			MyLog.info(">>>>>>>>> Find BLE Service V1 <<<<<<<<<<");
			for (BluetoothGattService gattService : gattServices) 
			{
	            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
	            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) 
	            {
					MyLog.info(gattCharacteristic.getUuid().toString());
	                if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_SERIAL_PORT_READ_V1.toString())) 
					{
						MyLog.info("CHARACTERISTIC_SERIAL_PORT_READ");
						serivce_ok = true;
                        // The break leaves only the inner loop, so the remaining services are
                        // still scanned and logged, but the result stays true.
                        break;
                    }
                }
			}
		}
		return serivce_ok;
	}


	//Callback an Activity
	@Override
	protected void callback_onConnected(com.nordabex.myhomefit.Fields.DeviceSettings DeviceSettings)
	{
		MyLog.info("");
		callback_onConnectionStateChange(StateDevice.CONNECTED);
		if (callback == null) return;
		callback.onConnected(DeviceSettings);
    }
	
	@Override
	protected void callback_onDisconnected() 
	{
		if (callback == null) return;
		callback.onDisconnected();
	}
	
	@Override
	protected void callback_onClose()
	{
		if (callback == null) return;
		callback.onClosed();
    }
	
	@Override
	protected void callback_onError(Connector_Error errorType)
	{
		MyLog.info(""+errorType.toString());
		// Every error except the missing permission also disconnects and closes; excluding that
		// one matters because command_BT_Close itself reports it, which would otherwise loop back
		// here.
		if (errorType != Connector_Error.Bluetooth_No_Permission)
		{
			command_BT_Disconnected();
		}
		if (callback == null) return;
		callback.onError(errorType);
	}
	@Override
	protected void callback_onMessage(String message)
	{
		if (callback == null) return;
		callback.onMessage(message);
    }
	
	@Override
	protected void callback_onConnectionStateChange(StateDevice state)
	{
		if (callback == null) return;
		callback.onConnectionStateChange(state);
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
		// A repeated start while playing keeps the original start time, so running time isn't
		// lost.
		if (playMode != 1) startTimestamp = System.currentTimeMillis();
		playMode = 1;
	}

	@Override
	public void setPauseSport() {
		MyLog.info("");
		// Banks the time since startTimestamp and switches to pause.
		pausendauerInMilliSek = pausendauerInMilliSek +(System.currentTimeMillis() - startTimestamp) ;
		playMode = 2;
	}

	@Override
	public void setWeiterStartSport(int weiterStartCounter) {
		MyLog.info("WeiterStart beginnt Counter: "+weiterStartCounter);
		// Makes the active and new counters differ, which turns on resume handling in
		// command_BT_ReadURAT until the device reports its distance back near zero.
		weiterStartCounterNeu = weiterStartCounter;
		//Stoppe Workout
		synchronized (mListDate)
		{
			// Stop and start frames are queued in that order behind any frames already waiting and
			// go out one per send-loop tick; both carry the level at queueing time.
			mListDate.add(stopWorkout());
		}
		// Totals and timing restart from zero for the next segment; playMode is left unchanged,
		// and the reports show playing anyway during the resume.
		pausendauerInMilliSek = 0;
		startTimestamp = System.currentTimeMillis();
		lastTimeStamp = 0;
		distance = 0;
		lastDistance = 0;
		lastCalory = 0;
		calory = 0;
		distanceRecived = false;
		//starte Workout
		synchronized (mListDate)
		{
			mListDate.add(startWorkout());
		}
	}
	
	@Override
	public void setResetSport() {
		MyLog.info("");
		// Clears everything the parser accumulates, including both resume counters, so the next
		// reports show an idle workout at zero; level and the connection stay as they are.
		weiterStartCounterAktiv = 0;
		weiterStartCounterNeu = 0;
		playMode = 0;
		pausendauerInMilliSek = 0;
		startTimestamp = 0;
		lastTimeStamp = 0;
		lastDistance = 0;
		distance = 0;
		lastCalory = 0;
		calory = 0;
	}

	@Override
	public void setUseWatt(boolean useWatt) {
		MyLog.info("");

	}

	@Override
	public void setWatt(float watt) {
		MyLog.info("");

	}

	@Override
	public void setLevel(float level) {
		MyLog.info("");

		// Stores the level, truncated toward zero, for the next ping, start or stop frame.
		this.level = (int)level;
	}

	@Override
	public void setIncline(float incline) {
		MyLog.info("");

	}

	@Override
	public void setLevelIncline(float level, float incline) {
		MyLog.info("");

		this.level = (int)level;
	}

	@Override
	public void destroy() {
		MyLog.info("");

		// Closing first stops the send loop and releases the GATT handle before the base class
		// cleans up.
		command_BT_Close();
		super.onDestroy();
	}

	//Zusammenstellung der Befehle und Daten
	private BluetoothDataModel get_init()
	{
		//Standardalter 30
		MyLog.info("");
		// The age sent defaults to 30 and is otherwise the current year minus the birth year,
		// whether or not the birthday has passed: a birth year 35 years back gives 35 all year.
		int setAge = 30;
		if (connector_base_helper != null)
		{
			if (connector_base_helper.getUser() != null)
			{
				if (connector_base_helper.getUser().getBirthday() != null)
				{
					setAge = LocalDateTime.now().getYear() - connector_base_helper.getUser().getBirthday().getYear();
				}
			}
		}
		MyLog.info("Set Age to "+setAge);

		byte[] data= new byte[1+1+1+1+1];
		// Every frame builder here uses the same layout of four payload bytes and a trailing
		// checksum from byteChecksum; the device's 0x40 frames are what command_BT_ReadURAT treats
		// as device info.
		data[0] = 0x40;
		data[1] = (byte)0x00;
		data[2] = (byte)0x9A;
		data[3] = ByteUtiles.intToByte(setAge);
		//Checksumme
		data[data.length - 1] = byteChecksum(data);
		return new BluetoothDataModel(data);
	}
	private BluetoothDataModel init_Quickstart()
	{
		MyLog.info("");

		byte[] data= new byte[1+1+1+1+1];
		data[0] = 0x20;
		data[1] = (byte)0x02;
		data[2] = ByteUtiles.intToByte(level);
		data[3] = (byte)0x00;
		//Checksumme
		data[data.length - 1] = byteChecksum(data);
		return new BluetoothDataModel(data);
	}
	private BluetoothDataModel startWorkout()
	{
		MyLog.info("");

		byte[] data= new byte[1+1+1+1+1];
		data[0] = 0x20;
		data[1] = (byte)0x01;
		data[2] = ByteUtiles.intToByte(level);
		data[3] = (byte)0x00;
		//Checksumme
		data[data.length - 1] = byteChecksum(data);
		return new BluetoothDataModel(data);
	}

	private BluetoothDataModel pauseWorkout()
	{
		MyLog.info("");

		byte[] data= new byte[1+1+1+1+1];
		data[0] = 0x20;
		data[1] = (byte)0x02;
		data[2] = ByteUtiles.intToByte(level);
		data[3] = (byte)0x00;
		//Checksumme
		data[data.length - 1] = byteChecksum(data);
		return new BluetoothDataModel(data);
	}

	private BluetoothDataModel stopWorkout()
	{
		MyLog.info("");

		byte[] data= new byte[1+1+1+1+1];
		data[0] = 0x20;
		data[1] = (byte)0x00;
		data[2] = ByteUtiles.intToByte(level);
		data[3] = (byte)0x00;
		//Checksumme
		data[data.length - 1] = byteChecksum(data);
		return new BluetoothDataModel(data);
	}

	private BluetoothDataModel setWorkoutLevel(int level)
	{
		MyLog.info("");
		//0x20 0x41 neuer Widerstand 0x00
		byte[] data= new byte[1+1+1+1+1];
		data[0] = 0x20;
		data[1] = 0x41;
		data[2] = ByteUtiles.intToByte(level);
		data[3] = (byte)0x00;
		//Checksumme
		data[data.length - 1] = byteChecksum(data);
		return new BluetoothDataModel(data);
	}

	private BluetoothDataModel ping()
	{
		MyLog.info("");
		byte[] data= new byte[1+1+1+1+1];
		data[0] = 0x20;
		// The keep-alive frame reuses the 0x20 command byte and carries the current playMode and
		// level, so its content follows the workout state at the moment it is built.
		data[1] = ByteUtiles.intToByte(playMode);
		data[2] = ByteUtiles.intToByte(level);
		data[3] = (byte)0x00;
		//Checksumme
		data[data.length - 1] = byteChecksum(data);
		return new BluetoothDataModel(data);
	}

	private void startSportDataRefresh()
	{
		MyLog.info("");
		// Clearing the stop flag before scheduling lets the shared runnable send again.
		removeRequestList_Handler = false;
		if (mUpdateRequestListExecutor != null)
		{
			// An executor left over from an earlier connect is shut down so only one send loop
			// runs.
			mUpdateRequestListExecutor.shutdown();
		}
		mUpdateRequestListExecutor = Executors.newSingleThreadScheduledExecutor();
		// The first run comes one interval after start, then one every interval; with a fixed rate
		// a slow run makes later runs start late rather than overlap.
		mUpdateRequestListExecutor.scheduleAtFixedRate(mUpdateRequestList_Runnable, updateRequestListTime, updateRequestListTime, TimeUnit.MILLISECONDS);
	}

	private void clearConnectCallbacks()
	{
		MyLog.info("");
		// shutdown doesn't stop a run already under way, so the flag makes any run that has not
		// yet reached its check skip sending.
		removeRequestList_Handler = true;
		if (mUpdateRequestListExecutor != null)
		{
			mUpdateRequestListExecutor.shutdown();
		}
	}
								  
	/**
	 * One tick of the send loop, run on the executor thread while GATT callbacks change the same
	 * queue, which is why every queue access sits in a block locked on mListDate.
	 */
	private class UpdateRequestList implements Runnable   
	{
		final Connector_Bike_DelighTech outerClass;

		UpdateRequestList(Connector_Bike_DelighTech outerClass)
		{
			this.outerClass = outerClass;
		}

		@Override
		public void run()
		{
			//Sende daten nur wenn aktiv
			if (removeRequestList_Handler)
			{
				MyLog.warn("Wird aber nicht mehr ausgeführt");
				
			}else
			{
				synchronized (mListDate)
				{
				MyLog.info("mListDate.size " + mListDate.size());

				if (mListDate.size() > 0)
				{
					// A head frame already tried 20 times is dropped and reported as a write
					// error, which also disconnects and closes via callback_onError; this tick
					// then sends nothing.
					if (mListDate.get(0).getSendCount() >= 20)
					{
						MyLog.error("SendCount >= 20 mListDate.remove(0) " + ByteUtiles.byteArraytoHexString(mListDate.get(0).getData()));
						try
						{
							mListDate.remove(0);
							callback_onError(Connector_Error.BluetoothGatt_Tx_Charateristic_Write_Error);
							return;
						}
						catch (Exception ex)
						{
							MyLog.warn(ex.getMessage());
						}
					}
				}
				// An empty queue is never left idle: before the info reply the init frame is
				// retried, afterwards a ping is sent.
				if (mListDate.isEmpty())
				{
					if (!initFinished)
					{
						MyLog.info("mListDate.size leer not InitFinished - Add get_init");
						mListDate.add(get_init());
					}
					else
					{
						MyLog.info("mListDate.size leer - Add Ping");
						mListDate.add(ping());
					}
				}
				boolean ret = false;

				if (mListDate.size() > 0)
				{
					try {
						// The count rises before every attempt, failed or not, so a frame that is
						// never confirmed reaches the limit after 20 ticks, about 20 seconds.
						mListDate.get(0).setSendCount(mListDate.get(0).getSendCount() + 1);
						ret = send_command(mListDate.get(0).getData());
						mListDate.get(0).setSended(ret);
					} catch (Exception e) {
						MyLog.warn(e.getMessage());
					}
				}

				//Wenn Senden Fehlschlägt, dann beim nächsten Mal versuchen
				if (!ret)
				{
					MyLog.warn("Daten konnten nicht versendet werden");
				}
				}
			}
		}
	}
}
