/*
 * Drives a fitness machine over a Bluetooth serial link. Outgoing commands are byte frames written
 * through BluetoothChatService, and incoming bytes reach the chat listener, where they are matched
 * against markers and turned into FitnessHwApiDeviceFeedback values, status changes and listener
 * callbacks. The read callback and the control methods both write shared state (mStatus,
 * mDeviceType, mDeviceUnit and the last speed, pulse and incline), and the query methods read it.
 * Each workout start method runs a background thread that sends a fixed sequence of setup frames
 * and calls waitMsg between them; waitMsg spins until the read callback flags the awaited marker
 * or its timeout ends. A Handler-driven keep-alive runs from connect success until the connection
 * is lost, and a FitnessHwApiDeviceSimulator is fed live readings and mirrors start, pause and
 * stop.
 */
package com.nordabex.myhomefit.Service.Devices.Pafers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.nordabex.myhomefit.Utility.MyLog;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each instance owns one BluetoothChatService, started in the constructor, and one simulator that
 * is bound to this device; the simulator receives the most recently added listener through
 * setListener.
 */
public class FitnessHwApiDevice {
	private static final String TAG = "FitnessHwApiDevice";
	/**
	 * OFFLINE lasts until a device-type or speed-limit reply arrives. STANDBY follows reset, stop
	 * or those replies. RUNNING and PAUSED follow the control calls and the start, pause and stop
	 * events sent by the device.
	 */
	public enum FitnessHwApiDeviceDeviceStatus {
		OFFLINE,
		STANDBY,
		RUNNING,
		PAUSED
    };

	/**
	 * isConnected treats every value other than OFFLINE as connected.
	 */
	private FitnessHwApiDeviceDeviceStatus mStatus;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothChatService mChatService = null;
	private String mDeviceName;
	/**
	 * Defaults to 2, so isTreadmill is true until a device-type reply overwrites it; isBike checks
	 * for 0 and isElliptical for 1.
	 */
	private byte mDeviceType = 2;
	private double mDeviceSpeed;
	private int mDevicePulse;
	private byte mDeviceIncline;
	/**
	 * 0 means metric and any other value means imperial; it stays 0 (metric) until the unit reply
	 * arrives, and it decides whether the setters convert km to miles.
	 */
	private byte mDeviceUnit;
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the keep-alive
	 * loop runs on that thread and the constructor needs a thread that has a Looper.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Keeps the last max level read; if a later reply is too short to carry a value, this old
	 * value is reported again.
	 */
	private byte mMaxLevel = 0;

	private FitnessHwApiDeviceSimulator mSimulator;
	
	/**
	 * The chat service is started before the listener is attached, and the simulator is built last
	 * because it takes this fully set-up instance.
	 */
	public FitnessHwApiDevice() {
		MyLog.info("");
		
		mStatus = FitnessHwApiDeviceDeviceStatus.OFFLINE;
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		mChatService = new BluetoothChatService();
		mChatService.start();
		mChatService.setListener(mBluetoothChatListener);
		
		mSimulator = new FitnessHwApiDeviceSimulator(this);
	}
	
	/**
	 * Returns false without writing when the chat service state is not 3 or the frame is empty;
	 * otherwise returns the result of write. None of the callers in this class check the result.
	 */
	private boolean sendCommand(byte[] command) {
		if (mChatService.getState() != 3)
			return false;
		int sendByteTotal = command.length;
	    if (sendByteTotal == 0) {
            return false;
        }
		return mChatService.write(command);
	}
	
	/**
	 * These three volatile fields link one waiting thread with the read callback: the callback
	 * sets findTarget when incoming text contains waitTarget while isWaiting is true.
	 */
	private volatile boolean isWaiting = false;
	private volatile String waitTarget = "";
	private volatile boolean findTarget = false;
	/**
	 * Busy-waits on the calling thread rather than sleeping. A timeout of 0 means no time limit,
	 * so the call returns only once the callback flags a match. Only one wait can be pending at a
	 * time because the state lives in single fields.
	 */
	private boolean waitMsg(String target, long timeout) {
		// findTarget is cleared and the new target stored before isWaiting is raised, so the
		// callback never matches a stale target or leaves an old hit behind.
		findTarget = false;
		waitTarget = target;
		isWaiting = true;
		final long timeStart = System.currentTimeMillis();
		while(true) {
			if (findTarget) {
				isWaiting = false;
				findTarget = false;
				return true;
			}
			
			long timeNow = System.currentTimeMillis();
			// The elapsed time must strictly exceed the timeout: with timeout 200, false is
			// returned on the first check after 201 ms have passed.
			if (timeout != 0 && (timeNow - timeStart) > timeout) {
				isWaiting = false;
				findTarget = false;
				return false;
			}
		}
	}
	
	/**
	 * Sends every setup frame in array order, then waits up to 2000 ms for the acknowledgement
	 * marker; the outcome of the wait is not used.
	 */
	private void initRemoteDevice() {
		
		byte[][] cmds = new byte[][] {
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
				new byte[] {},
			};
		// The frames are written one after another with no wait in between.
		for (int i = 0; i < cmds.length; i++) {
			sendCommand(cmds[i]);
		}
		
		waitMsg("#$#", 2000);
	}
	
	/**
	 * Frames share one layout: 0x55, a command code, the count of payload bytes, then the payload;
	 * here the payload is one mode byte. The start methods pass 0 for quick and custom, 1 for
	 * heart-rate and 2 for watt workouts.
	 */
	private void setActionMode(byte mode) {
		MyLog.info("");
		
		byte[] msg = new byte[] {(byte)0x55, 0x15, 0x01, mode};
		sendCommand(msg);
	}
	
	public void queryManufacturer() {
		MyLog.info("");
		
		byte[] msg = new byte[] {};
		sendCommand(msg);
	}
	
	/**
	 * getRemoteDevice throws IllegalArgumentException for a malformed address. The outcome arrives
	 * later through the chat listener's success or failure callbacks.
	 */
	public void connect(String deviceId) {
		MyLog.info("" + deviceId);
		
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceId);
		mChatService.connect(device);
	}
	
	/**
	 * Sets OFFLINE directly without notifying listeners; the chat service is stopped only if it
	 * exists.
	 */
	public void disconnect() {
		MyLog.info("");
		
		if (mChatService != null)
			mChatService.stop();
		
		mStatus = FitnessHwApiDeviceDeviceStatus.OFFLINE;
	}
	
	/**
	 * Sends the reset frame, then moves to STANDBY and resets the simulator, whether or not the
	 * write went through.
	 */
	public void reset() {
		MyLog.info("");
		
		byte[] msg = new byte[] {};
		sendCommand(msg);
		
		mStatus = FitnessHwApiDeviceDeviceStatus.STANDBY;
		
		mSimulator.reset();
	}
	
	/**
	 * Resumes the simulator rather than starting it; a fresh simulator start comes from startQuick
	 * or from a start event sent by the device.
	 */
	public void start() {
		MyLog.info("");
		
		byte[] msg = new byte[] {};
		sendCommand(msg);

		mStatus = FitnessHwApiDeviceDeviceStatus.RUNNING;
		
		mSimulator.resume();
	}

	/**
	 * Sends the pause frame and then the enable-start-key frame before pausing the simulator.
	 */
	public void pause() {
		MyLog.info("");
		
		byte[] msg = new byte[] {};
		sendCommand(msg);
		
		mStatus = FitnessHwApiDeviceDeviceStatus.PAUSED;
		
		enableStartKey();
		mSimulator.pause();
	}

    public void stop() {
		MyLog.info("");
		
		byte[] msg = new byte[] {};
		sendCommand(msg);

		mStatus = FitnessHwApiDeviceDeviceStatus.STANDBY;
		
		mSimulator.stop();
	}
	
	/**
	 * Type codes come from the device-type reply: 0 is a bike, 1 an elliptical and 2 a treadmill.
	 */
	public boolean isBike() {
		return mDeviceType == 0;
	}
	
	public boolean isElliptical() {
		return mDeviceType == 1;
	}
	
	public boolean isTreadmill() {
		return mDeviceType == 2;
	}
	
	public boolean isBikeOrElliptical() {
		return isBike() || isElliptical();
	}
	
	public boolean isRunning() {
		return mStatus == FitnessHwApiDeviceDeviceStatus.RUNNING;
	}

	public boolean isPaused() {
		return mStatus == FitnessHwApiDeviceDeviceStatus.PAUSED;
	}
	
	public boolean isConnected() {
		return mStatus != FitnessHwApiDeviceDeviceStatus.OFFLINE;
	}
	
	public boolean isMetric() {
		return mDeviceUnit == 0;
	}

	public boolean isImperial() {
		return mDeviceUnit != 0;
	}
	
	
	/**
	 * Caches the incline, converts km to miles when the device is imperial, and splits the speed
	 * into an integer byte and a hundredths byte. For 8.5 km/h on a metric device that gives 8 and
	 * (0.5 × 100) = 50. The incline frame and the speed frame are sent together in one write, and
	 * the fraction is truncated, not rounded.
	 */
	public void setTargetInclineSpeed(byte incline, double speed) {
		MyLog.info("incline: " + incline + " speed: " + speed);
		
		mDeviceIncline = incline;
		
		if (!isMetric()) {
			speed = UnitUtil.km2mile(speed);
		}
		byte speedUnit = (byte) (int)speed;
		// The fraction is stored back into speed and cast again when the frame is built; the
		// integer part must fit in a byte.
		speed = (byte) (int)((speed - (int)speed) * 100);
				
		byte[] msg = new byte[] {(byte)0x55, 0x11, 0x01, incline, (byte)0x55, 0x0F, 0x02, speedUnit, (byte) (int)speed};
		sendCommand(msg);
	}

	/**
	 * Same split as setTargetInclineSpeed without the incline frame: 12.25 km/h metric gives
	 * payload bytes 12 and 25.
	 */
	public void setTargetSpeed(double speed) {
		MyLog.info("" + speed);
		
		if (!isMetric()) {
			speed = UnitUtil.km2mile(speed);
		}
		byte speedUnit = (byte) (int)speed;
		speed = (byte) (int)((speed - (int)speed) * 100);

		byte[] msg = new byte[] {(byte)0x55, 0x0F, 0x02, speedUnit, (byte) (int)speed};
		sendCommand(msg);
	}
	
	/**
	 * time is cut to its low 8 bits, distance uses the integer and hundredths split (2.25 km gives
	 * 2 and 25), and calorie is sent high byte first: 300 gives 1 and 44.
	 */
	public void setTargetTimeDistanceAndCalorie(int time, double distance, int calorie) {
		MyLog.info("");

		if (!isMetric()) {
			distance = UnitUtil.km2mile(distance);
		}
		byte distanceUnit = (byte) (int)distance;
		distance = (byte) (int)((distance - (int)distance) * 100);
		
		byte[] msg = new byte[] {
				(byte)0x55,
				0x0E,
				0x05,
				(byte)time,
				distanceUnit,
				(byte) (int)distance,
				(byte) (calorie / 256),
				(byte) (calorie % 256)};
		sendCommand(msg);
	}
	
	public void setTargetPulse(byte pulse) {
		MyLog.info("");
		
		// The payload is the single target pulse byte.
		byte[] msg = new byte[] {(byte)0x55, 0x16, 0x01, pulse};
		
		sendCommand(msg);
	}
	
	public void setTargetWatt(int watt) {
		MyLog.info("");
		
		// The watt value is sent high byte first: 150 gives 0 and 150, and the byte cast keeps the
		// bit pattern 0x96.
		byte[] msg = new byte[] {(byte)0x55, 0x23, 0x02, (byte)(watt / 256), (byte)(watt % 256)};
		sendCommand(msg);
	}
	
	public void setIncline(byte incline) {
		MyLog.info("");
		
		// Cached so getIncline reflects the requested value before any live reading replaces it.
		mDeviceIncline = incline;
		
		byte[] msg = new byte[] {(byte)0x55, 0x11, 0x01, incline};
		sendCommand(msg);
	}
	
	/**
	 * Male maps to 0 and female to 1. When isMetric is false, the height is converted to inches
	 * and the weight to pounds through UnitUtil. Each value is sent as a floor byte plus a rounded
	 * hundredths byte; for example, a metric weight of 70 gives 70 and 0. The isMetric argument is
	 * used here instead of the device unit.
	 */
	public void setUserData(
			byte age,
			boolean isMale,
			int height,
			int weight,
			boolean isMetric) {
		MyLog.info("");
		
		byte sexUnit = (byte) (isMale ? 0 : 1);
		
		double heightValue = height;
		double weightValue = weight;
		if (!isMetric) {
			heightValue = UnitUtil.cm2inch(height);
			weightValue = UnitUtil.kg2pound(weight);
		}
		
		byte heightUnit = (byte) (Math.floor(heightValue));
		byte heightDec = (byte) Math.round(100 * (heightValue - heightUnit));
		byte weightUnit = (byte) Math.floor(weightValue);
		byte weightDec = (byte) Math.round(100 * (weightValue - weightUnit));
		
		byte[] msg = new byte[] {(byte)0x55, 0x01, 0x06, age, sexUnit, heightUnit, heightDec, weightUnit, weightDec};
		sendCommand(msg);
	}
	
	public void enableStartKey() {
		MyLog.info("");
		
		byte[] msg = new byte[] {};
		sendCommand(msg);
	}
	
	/**
	 * Called about once a second by keepAliveRunnable on its own short-lived thread.
	 */
	private void sendKeepAlive(boolean bConnected) {
		MyLog.info("");
		
		byte[] msg = new byte[] {};
		sendCommand(msg);
	}
	
	private void queryPulseType() {
		MyLog.info("");
		
		byte[] msg = new byte[] {};
		sendCommand(msg);
	}
	
	/**
	 * Returns the speed cached from the latest live reading in the read callback.
	 */
	public double getSpeed() {
		MyLog.info("");
		
		return mDeviceSpeed;
	}
	
	public int getPulse() {
		MyLog.info("");
		
		return mDevicePulse;
	}
	
	/**
	 * Reflects whichever came last: setIncline, setTargetInclineSpeed, or a live reading.
	 */
	public byte getIncline() {
		MyLog.info("");
		
		return mDeviceIncline;
	}

	
	/**
	 * Delegates with a default speed of 1.0 and incline 0.
	 */
	public void startQuick(final
			int age,
			final boolean isMale,
			final int height,
			final int weight,
			final boolean isMetric) {
		MyLog.info("");
		
		startQuick(
				1.0,
				(byte)0,
				age,
				isMale,
				height,
				weight,
				isMetric);
	}
	
	/**
	 * The setup runs on a new thread because each waitMsg blocks. A wait that times out does not
	 * abort the sequence; the next frame is sent anyway. Bike and elliptical machines get a fixed
	 * incline of 1, ignore speed and incline, and are marked RUNNING with the simulator started at
	 * once. Treadmills get the requested targets, listeners are told to wait for start, and the
	 * thread blocks with no time limit, then up to 3000 ms more, before sending start.
	 */
	public void startQuick(final
			double speed,
			final byte incline,
			final int age,
			final boolean isMale,
			final int height,
			final int weight,
			final boolean isMetric) {
		Thread thread = new Thread("TquickStart") {

			@Override
			public void run() {
				if (isBikeOrElliptical()) {
					reset();
					waitMsg("#$#", 200);
					setUserData((byte)age, isMale, height, weight, isMetric);
					waitMsg("#$#", 200);
					setActionMode((byte)0);
					waitMsg("#$#", 200);
					setIncline((byte)1);
					waitMsg("#$#", 200);
					start();
					waitMsg("#$#", 200);
					queryPulseType();
					
					// start() has already set RUNNING; this is set again before the simulator
					// starts and listeners hear of the start.
					mStatus = FitnessHwApiDeviceDeviceStatus.RUNNING;
					mSimulator.start();
					notifyDeviceStarted();
				} else {
					reset();
					waitMsg("#$#", 200);
					setUserData((byte)age, isMale, height, weight, isMetric);
					waitMsg("#$#", 200);
					setActionMode((byte)0);
					waitMsg("#$#", 200);
					setTargetInclineSpeed(incline, speed);
					waitMsg("#$#", 200);
					enableStartKey();
					// Listeners are told before the wait without a time limit, so the UI can
					// prompt while this thread blocks.
					notifyDeviceWaitForStart();
					waitMsg("", 0);
					waitMsg("#$#", 3000);
					start();
					waitMsg("#$#", 200);
					queryPulseType();
					waitMsg("#$#", 200);
					
					notifyDeviceStarted();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Same sequences as startQuick, plus the time, distance and calorie targets. Unlike
	 * startQuick, this thread sends no listener callbacks and starts no simulator itself; the
	 * status changes only through start() and later device events.
	 */
	public void startCustom(
			final double speed,
			final byte incline,
			final int time,
			final double distance,
			final int calorie,
			final int age,
			final boolean isMale,
			final int height,
			final int weight,
			final boolean isMetric) {
		MyLog.info("");
		
		Thread thread = new Thread("customMode") {

			@Override
			public void run() {
				if (isBikeOrElliptical()) {
					reset();
					waitMsg("#$#", 200);
					setUserData((byte)age, isMale, height, weight, isMetric);
					waitMsg("#$#", 200);
					setActionMode((byte)0);
					waitMsg("#$#", 200);
					setIncline(incline);
					waitMsg("#$#", 200);
					setTargetTimeDistanceAndCalorie(time, distance, calorie);
					waitMsg("#$#", 200);
					start();
					waitMsg("#$#", 200);
					queryPulseType();
				} else {
					reset();
					waitMsg("#$#", 200);
					setUserData((byte)age, isMale, height, weight, isMetric);
					waitMsg("#$#", 200);
					setActionMode((byte)0);
					waitMsg("#$#", 200);
					setTargetInclineSpeed(incline, speed);
					waitMsg("#$#", 200);
					setTargetTimeDistanceAndCalorie(time, distance, calorie);
					waitMsg("#$#", 200);
					enableStartKey();
					waitMsg("", 0);
					waitMsg("#$#", 3000);
					start();
					waitMsg("#$#", 200);
					queryPulseType();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Uses action mode 1 with a target pulse. The bike and elliptical branch ignores speed and
	 * incline; the treadmill branch sends them before the pulse.
	 */
	public void startHrc(
			final double speed,
			final byte incline,
			final byte pulse,
			final int age,
			final boolean isMale,
			final int height,
			final int weight,
			final boolean isMetric) {
		MyLog.info("");
		
		Thread thread = new Thread("") {

			@Override
			public void run() {
				if (isBikeOrElliptical()) {
					reset();
					waitMsg("#$#", 200);
					setUserData((byte)age, isMale, height, weight, isMetric);
					waitMsg("#$#", 200);
					setActionMode((byte)1);
					waitMsg("#$#", 200);
					setTargetPulse(pulse);
					waitMsg("#$#", 200);
					start();
					waitMsg("#$#", 200);
					queryPulseType();
				} else {
					reset();
					waitMsg("#$#", 200);
					setUserData((byte)age, isMale, height, weight, isMetric);
					waitMsg("#$#", 200);
					setActionMode((byte)1);
					waitMsg("#$#", 200);
					setTargetInclineSpeed(incline, speed);
					waitMsg("#$#", 200);
					setTargetPulse(pulse);
					waitMsg("#$#", 200);
					enableStartKey();
					waitMsg("", 0);
					waitMsg("#$#", 3000);
					start();
					waitMsg("#$#", 200);
					queryPulseType();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Uses action mode 2 with a target wattage, only for bikes and ellipticals. For treadmills the
	 * thread only logs an error and sends no frame.
	 */
	public void startWatt(
			final int watt,
			final int age,
			final boolean isMale,
			final int height,
			final int weight,
			final boolean isMetric) {
		MyLog.info("");
		
		Thread thread = new Thread("wattMode") {

			@Override
			public void run() {
				if (isBikeOrElliptical()) {
					reset();
					waitMsg("#$#", 200);
					setUserData((byte)age, isMale, height, weight, isMetric);
					waitMsg("#$#", 200);
					setActionMode((byte)2);
					waitMsg("#$#", 200);
					setTargetWatt(watt);
					waitMsg("#$#", 200);
					start();
					waitMsg("#$#", 200);
					queryPulseType();
				} else {
					Log.e(TAG, "Watt mode not support for Treadmill");
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Removes any pending copy of itself first, so repeated posts do not stack up. It sends the
	 * keep-alive on a fresh thread so the Handler's thread never blocks on the write, then
	 * schedules itself again after 1000 ms.
	 */
	private Runnable keepAliveRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			mHandler.removeCallbacks(this);
			new Thread(new Runnable() {

				@Override
				public void run() {
					sendKeepAlive(true);
				}
			}).start();
			
			mHandler.postDelayed(this, 1000);
		}
	};
	
	/**
	 * Called from connect success; the loop runs until stopKeepAlive removes the pending callback.
	 */
	private void startKeepAlive() {
		MyLog.info("");
		
		mHandler.post(keepAliveRunnable);
	}
	
	private void stopKeepAlive() {
		MyLog.info("");
				
		mHandler.removeCallbacks(keepAliveRunnable);
	}
	
	

	/**
	 * A concurrent queue lets the read thread iterate while other threads add or remove listeners;
	 * iteration is weakly consistent, so a listener added during a notify may or may not be
	 * called.
	 */
	private Queue<FitnessHwApiDeviceListener> mListeners = new ConcurrentLinkedQueue<>();

	/**
	 * Replaces all registered listeners; passing null leaves none. The simulator still keeps
	 * whatever listener it was last given.
	 */
	public void setListener(FitnessHwApiDeviceListener listener) {
		MyLog.info("");

		mListeners.clear();
		if (listener != null) {
			addListener(listener);
		}
	}

	public void addListener(FitnessHwApiDeviceListener listener) {
		MyLog.info("");

		if (mListeners == null || listener == null) return;
		mListeners.add(listener);
		mSimulator.setListener(listener);
	}

	/**
	 * Removes the listener only from this queue; the simulator's listener is not changed.
	 */
	public void removeListener(FitnessHwApiDeviceListener listener) {
		MyLog.info("");

		if (mListeners == null || listener == null) return;
		mListeners.remove(listener);
	}
	
	/**
	 * Each notify method calls every queued listener in insertion order on the calling thread.
	 */
	private void notifyDeviceConnected(String name) {
		MyLog.info(""+name);

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceConnected(name);
        }
	}

	private void notifyDeviceDisconnected() {
		MyLog.info("");

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceDisconnected();
        }
	}
	
	private void notifyDeviceConnectFailed() {
		MyLog.info("");

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceConnectFailed();
        }
	}

	private void notifyDeviceUpdate(FitnessHwApiDeviceFeedback feedback) {
		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceUpdate(feedback);
        }
	}

	private void notifyDeviceWaitForStart() {
		MyLog.info("");

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceWaitForStart();
        }
	}

	private void notifyDeviceStarted() {
		MyLog.info("");

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceStarted();
        }
	}
	
	private void notifyDeviceResumed() {
		MyLog.info("");

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceResumed();
        }
	}
	
	private void notifyDevicePaused() {
		MyLog.info("");

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDevicePaused();
        }
	}
	
	private void notifyDeviceStopped(boolean bySafety) {
		MyLog.info("");

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceStopped(bySafety);
        }
	}
	
	private void notifyManufacturer(String name) {
		MyLog.info("");

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceManufacturer(name);
        }
	}
	
	private void notifyDeviceUnit(byte deviceUnit) {
		MyLog.info("");

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceUnit(deviceUnit);
        }
	}
	
	private void notifyDeviceType(byte deviceType) {
		MyLog.info("");

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceType(deviceType);
        }
	}

	private void notifyDeviceSpeedLimit(double maxSpeed, double minSpeed) {
		MyLog.info(maxSpeed + " - " + minSpeed);

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceSpeedLimit(maxSpeed, minSpeed);
        }
	}
	
	private void notifyDeviceMaxLevel(byte level) {
		MyLog.info("" + level);
		
		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceMaxLevel(level);
        }
	}
	
	private void notifyDeviceStatus(FitnessHwApiDeviceDeviceStatus status) {
		MyLog.info("" + status);

		if (mListeners == null) return;
        for (FitnessHwApiDeviceListener listener : mListeners) {
            listener.onDeviceStatus(status);
        }
	}
	
	private BluetoothChatListener mBluetoothChatListener = new BluetoothChatListener() {

		@Override
		public void onBluetoothChatStateChanged(int status) {
		}

        @Override
        public void onBluetoothChatConnectSuccess(String deviceName) {
			MyLog.info("Name: " + deviceName);
			
        	mDeviceName = deviceName;
        	initRemoteDevice();
        	startKeepAlive();
        }

        @Override
        public void onBluetoothChatConnectFailed() {
			MyLog.info("");
			
        	notifyDeviceConnectFailed();
        }

        @Override
        public void onBluetoothChatConnectLost() {
			// Stops the keep-alive before notifying, so no further keep-alive frames are queued
			// once listeners react.
			MyLog.info("");
			
        	stopKeepAlive();
        	notifyDeviceDisconnected();
        }

		@Override
		public void onBluetoothChatDataRead(byte[] buffer, int byteCount) {
			String strValues = "";
			for (int i = 0; i < byteCount; i++) {
	            strValues += String.format("", buffer[i]);
			}
			MyLog.info("readMessage: " + strValues);

			// A match is only recorded while some thread is inside waitMsg.
			if (isWaiting) {
				MyLog.info("WaitTarget: " + waitTarget);
				if (strValues.indexOf(waitTarget) != -1) {
					MyLog.info("findTarget=True");
					findTarget = true;
				}
			}
			int index0d =  strValues.indexOf("");
			if (index0d != -1) {
				// Halving turns the offset in strValues into a buffer offset. The payload starts
				// three bytes later, after the 0x55, code and length header, and the length check
				// keeps the wrap inside the received bytes.
				index0d /= 2;
				if (isBike()) {
					if (byteCount >= index0d + 13 + 3) {
						// ByteBuffer is big-endian by default, so getShort reads the high byte
						// first. The 13-byte bike layout is: time (2), distance integer and
						// hundredths (2), calorie (2), speed integer and hundredths (2), incline,
						// pulse, rpm, then watt (2).
						ByteBuffer bb = ByteBuffer.wrap(buffer, index0d + 3, 13);
						FitnessHwApiDeviceFeedback feedback = new FitnessHwApiDeviceFeedback();
						feedback.time = bb.getShort();
						byte inter0, inter1;
						inter0 = bb.get();
						inter1 = bb.get();
						feedback.calorie = bb.getShort();
						byte inter2, inter3;
						inter2 = bb.get();
						inter3 = bb.get();
						feedback.incline = bb.get();
						feedback.pulse = bb.get() & 0xff;
						feedback.rpm = bb.get() & 0xff;
						feedback.watt = bb.getShort();
						// The hundredths byte is added without masking: bytes 3 and 25 give a
						// distance of 3.25.
						feedback.distance = (inter0 & 0xff) + (inter1) * 1.0 / 100;
						feedback.speed = (inter2 & 0xff) + (inter3) * 1.0 / 100;

						MyLog.info("0x0d-Bike -> incline: " + feedback.incline + " timeSecond: " + feedback.time
								+ " distance: " + feedback.distance + " calory: " + feedback.calorie + ""
								+ feedback.pulse + "" + feedback.rpm + " watt: " + feedback.watt + " speed: " + feedback.speed);
						
						notifyDeviceUpdate(feedback);
					}
				} else {
					if (byteCount >= index0d + 10 + 3) {
						// Other machines send 10 bytes: the bike layout without rpm and watt.
						ByteBuffer bb = ByteBuffer.wrap(buffer, index0d + 3, 10);
						FitnessHwApiDeviceFeedback feedback = new FitnessHwApiDeviceFeedback();
						feedback.time = bb.getShort();
						byte inter0, inter1;
						inter0 = bb.get();
						inter1 = bb.get();
						feedback.calorie = bb.getShort();
						byte inter2, inter3;
						inter2 = bb.get();
						inter3 = bb.get();
						feedback.incline = bb.get();
						feedback.pulse = bb.get() & 0xff;
						feedback.distance = (inter0 & 0xff) + (inter1) * 1.0 / 100;
						feedback.speed = (inter2 & 0xff) + (inter3) * 1.0 / 100;
					
						MyLog.info("0x0d-Other -> Incline: " + feedback.incline + " timeSecond: " + feedback.time
								+ " distance: " + feedback.distance + " calory: " + feedback.calorie + ""
								+ feedback.pulse + " speed: " + feedback.speed);

						notifyDeviceUpdate(feedback);
					}
				}
			}
			
			int index1d =  strValues.indexOf("");
			if (index1d != -1) {
				index1d /= 2;
				// The live-reading reply updates the cached speed, pulse and incline and steps the
				// simulator; it does not send onDeviceUpdate.
				if (isBike()) {
					if (byteCount >= index1d + 7 + 3) {
						// The bike layout here is 7 bytes: speed integer and hundredths, incline,
						// pulse, rpm, then watt (2).
						ByteBuffer bb = ByteBuffer.wrap(buffer, index1d + 3, 7);
						FitnessHwApiDeviceFeedback feedback = new FitnessHwApiDeviceFeedback();
						byte inter2, inter3;
						inter2 = bb.get();
						inter3 = bb.get();
						feedback.incline = bb.get();
						feedback.pulse = bb.get() & 0xff;
						feedback.rpm = bb.get() & 0xff;						
						feedback.watt = bb.getShort();
						feedback.speed = (inter2 & 0xff) + (inter3) * 1.0 / 100;
						
						mDeviceSpeed = feedback.speed;
						mDevicePulse = feedback.pulse;
						mDeviceIncline = feedback.incline;
						
						MyLog.info("0x1d-Bike -> incline: " + feedback.incline + "" + feedback.pulse + "" + feedback.rpm + " watt: " + feedback.watt + " speed: " + feedback.speed);

						mSimulator.step(mDeviceSpeed, mDevicePulse, mDeviceIncline);
					}
				} else {
					// For other machines it uses the same 10-byte layout as the feedback reply.
					if (byteCount >= index1d + 10 + 3) {
						ByteBuffer bb = ByteBuffer.wrap(buffer, index1d + 3, 10);
						FitnessHwApiDeviceFeedback feedback = new FitnessHwApiDeviceFeedback();
						feedback.time = bb.getShort();
						byte inter0, inter1;
						inter0 = bb.get();
						inter1 = bb.get();
						feedback.calorie = bb.getShort();
						byte inter2, inter3;
						inter2 = bb.get();
						inter3 = bb.get();
						feedback.incline = bb.get();
						feedback.pulse = bb.get() & 0xff;
						feedback.distance = (inter0 & 0xff) + (inter1) * 1.0 / 100;
						feedback.speed = (inter2 & 0xff) + (inter3) * 1.0 / 100;
					
						MyLog.info("0x1d-Other -> Incline: " + feedback.incline + " timeSecond: " + feedback.time
								+ " distance: " + feedback.distance + " calory: " + feedback.calorie + ""
								+ feedback.pulse + " speed: " + feedback.speed);

						mDeviceSpeed = feedback.speed;
						mDevicePulse = feedback.pulse;
						mDeviceIncline = feedback.incline;
						
						mSimulator.step(mDeviceSpeed, mDevicePulse, mDeviceIncline);
					}
				}
			}
			
			int indexunit = strValues.indexOf("");
			if (indexunit != -1) {
				indexunit /= 2;
				// The single unit byte changes isMetric, which affects later setters and the
				// speed-limit conversion.
				if (byteCount >= indexunit + 1 + 3) {
					ByteBuffer bb = ByteBuffer.wrap(buffer, indexunit + 3, 1);
					mDeviceUnit = bb.get();
					MyLog.info("0x0c - Unit: " + mDeviceUnit);

					notifyDeviceUnit(mDeviceUnit);
				}			
			}
			
			if (strValues.indexOf("") != -1) {
				MyLog.info("setTargetSpeed OK");
			}
			
			if (strValues.indexOf("") != -1) {
				MyLog.info("setTargetSpeed OK");
			}
			
			if (strValues.indexOf("") != -1) {
				MyLog.info("setTargetIncline OK");
			}
			
			if (strValues.indexOf("") != -1) {
				MyLog.info("enableStartKey OK");
			}
			
			if (strValues.indexOf("") != -1) {
				MyLog.info("setUserData OK");
			}
			
			if (strValues.indexOf("") != -1) {
				MyLog.info("setActionMode OK");
			}
			
			// The device-type reply sets the type used by the start methods, marks the device
			// STANDBY, then notifies connected and the type, in that order.
			int indexDeviceType = strValues.indexOf("");
			if (indexDeviceType != -1) {
				indexDeviceType /= 2;				
				if (byteCount >= indexDeviceType + 1 + 3) {
					ByteBuffer bb = ByteBuffer.wrap(buffer, indexDeviceType + 3, 1);
					mDeviceType = bb.get();
					
					MyLog.info("0xBB - Devicetype: " + mDeviceType);
					
					mStatus = FitnessHwApiDeviceDeviceStatus.STANDBY;
					
					notifyDeviceConnected(mDeviceName);
					
					notifyDeviceType(mDeviceType);
				}
			}
			
			int index1f = strValues.indexOf("");
			if (index1f != -1) {
				index1f /= 2;
				// The four payload bytes are min integer, min hundredths, max integer, max
				// hundredths; for example, 1, 0, 16, 0 gives min 1.0 and max 16.0. Imperial values
				// are converted from miles to km, so listeners receive km. The bytes are read
				// signed.
				if (byteCount >= index1f + 4 + 3) {
					ByteBuffer bb = ByteBuffer.wrap(buffer, index1f + 3, 4);
					byte[] inter = new byte[4];
					bb.get(inter, 0, 4);
					double maxSpeed = inter[2] * 1.0 + inter[3] * 1.0 / 100;
					double minSpeed = inter[0] * 1.0 + inter[1] * 1.0 / 100;
					
					if (!isMetric()) {
						maxSpeed = UnitUtil.mile2km(maxSpeed);
						minSpeed = UnitUtil.mile2km(minSpeed);
					}
					
					MyLog.info("0x1f - Speedlimit: " + maxSpeed + " - " + minSpeed);
				
					mStatus = FitnessHwApiDeviceDeviceStatus.STANDBY;
					
					notifyDeviceConnected(mDeviceName);
					
					notifyDeviceSpeedLimit(maxSpeed, minSpeed);
				}
			}			

			// A start event from the device starts the simulator when coming from STANDBY and
			// resumes it when coming from PAUSED. From OFFLINE it only sets RUNNING, with no
			// callback.
			if (strValues.indexOf("") != -1) {
				if (mStatus != FitnessHwApiDeviceDeviceStatus.RUNNING) {
					if (mStatus == FitnessHwApiDeviceDeviceStatus.STANDBY) {
						MyLog.info("Start on Device");
						mSimulator.start();
						notifyDeviceStarted();
					} else
					if (mStatus == FitnessHwApiDeviceDeviceStatus.PAUSED) {
						MyLog.info("Resume on Device");
						mSimulator.resume();
						notifyDeviceResumed();
					}
					
					mStatus = FitnessHwApiDeviceDeviceStatus.RUNNING;
				}
			}
			
			// A stop event from any state other than STANDBY returns to STANDBY and reports
			// stopped(false); repeated stop events are ignored.
			if (strValues.indexOf("") != -1) {
				if (mStatus != FitnessHwApiDeviceDeviceStatus.STANDBY) {
					MyLog.info("Stop");
					
					mStatus = FitnessHwApiDeviceDeviceStatus.STANDBY;
					
					notifyDeviceStopped(false);
					
					mSimulator.stop();
				}
			}
			
			// The safety stop works like a normal stop but reports bySafety as true.
			if (strValues.indexOf("") != -1) {
				if (mStatus != FitnessHwApiDeviceDeviceStatus.STANDBY) {
					MyLog.info("Safety");
					
					mStatus = FitnessHwApiDeviceDeviceStatus.STANDBY;
					
					notifyDeviceStopped(true);
					
					mSimulator.stop();
				}
			}
			
			// A pause event is ignored when already PAUSED; otherwise it notifies listeners and
			// pauses the simulator.
			if (strValues.indexOf("") != -1) {
				if (mStatus != FitnessHwApiDeviceDeviceStatus.PAUSED) {
					MyLog.info("Pause");
					
					mStatus = FitnessHwApiDeviceDeviceStatus.PAUSED;
					
					notifyDevicePaused();
					
					mSimulator.pause();
				}
			}

			if (strValues.indexOf("") != -1) {
				// Everything after the three-byte header is decoded with the platform default
				// charset; byteCount must be at least 3, or the String constructor throws.
				String manufacturerStr = new String(buffer, 3, byteCount - 3);
				Log.e("manufacturer", manufacturerStr);
				notifyManufacturer(manufacturerStr);
			}

			int indexTarget =  strValues.indexOf("");
			if (indexTarget != -1){
				Log.d("Trace","HWAPI onBluetoothChatDataRead() 552501");
				indexTarget /= 2;
				if (byteCount >= indexTarget + 1 + 3) {

					ByteBuffer bb = ByteBuffer.wrap(buffer, indexTarget + 3, 1);
					mMaxLevel = bb.get();
				}

				// Listeners are notified even when the reply is too short to read, in which case
				// the previous mMaxLevel is repeated.
				notifyDeviceMaxLevel(mMaxLevel);
			}

			// Sent after every read, even when no block changed the status.
			notifyDeviceStatus(mStatus);
		}

		@Override
		public void onBluetoothChatDataWrite(byte[] buffer, int byteCount) {
			
		}
	};

}
