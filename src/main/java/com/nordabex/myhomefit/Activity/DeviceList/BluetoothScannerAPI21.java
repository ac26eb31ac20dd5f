/*
 * Runs Bluetooth LE scans through BluetoothLeScanner, either unfiltered or narrowed to one device
 * address and optional name, and stops them after a given period. Every scan start stores its time
 * in shared preferences. A targeted scan waits until 20 s have passed since the previous start,
 * using a delayed runnable on the main looper. A one-shot timer calls StopScan when the period
 * ends. StopScan cancels the timer, any pending delayed start and the scan, then tells the
 * listener. Scan results go to the listener's searchAndAdd, and manufacturer data on single
 * results is also decoded into log output.
 */
package com.nordabex.myhomefit.Activity.DeviceList;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothScannerAPI21 {
    private final BluetoothAdapter bluetoothAdapter;
    private final SharedPreferences sharedPreferences;
    /**
     * Preference key holding the wall-clock time in milliseconds of the last scan start; both
     * start paths write it, and StartScanForAddress reads it to compute the delay.
     */
    private final String LASTBTSCANSTART = "LASTBTSCANSTART";

    private Timer mTimeout;
    private IBluetoothScanner iBluetoothScanner;


    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    /**
     * Handler holding the delayed targeted start; StopScan removes the runnable from it.
     */
    private Handler scanStartDelayHandler;

    // Für übergebenes Formulardevice
    private String internName;
    /**
     * Address, name and period kept for the delayed runnable, which reads them only when it runs.
     */
    private String internAddress;
    private int internSCAN_PERIOD;

    public BluetoothScannerAPI21(Context context, BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * Places id as eight uppercase hex digits in the Bluetooth base UUID; for example, 0x180D
     * gives 0000180D-0000-1000-8000-00805f9b34fb.
     */
    public static UUID uuid(final int id) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", id));
    }

    /**
     * Cancels any pending timeout first, so at most one timer runs. The timer fires once on a
     * daemon thread and calls StopScan through executeTimeOut.
     */
    synchronized void startTimeOut(int millisekunden) {
        resetTimeOut();


        if (mTimeout == null) {
            MyLog.info("");
            try {
                mTimeout = new Timer("scanTimeoutTimer", true);
                mTimeout.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        MyLog.error("Fire scanTimeoutTimer ->");
                        executeTimeOut();
                    }
                }, millisekunden);
            } catch (Exception ex) {
                MyLog.error(ex.getMessage());
            }
        }
    }

    /**
     * Does nothing when no timeout is pending; otherwise cancels the timer and clears the field.
     */
    synchronized void resetTimeOut() {
        if (mTimeout != null) {
            MyLog.info("Clear");
            mTimeout.cancel();
            mTimeout.purge();
            mTimeout = null;
        }
    }

    private void executeTimeOut() {
        MyLog.info("Autostop Scan");

        StopScan();
    }

    public void StartScan(final int SCAN_PERIOD, final IBluetoothScanner ibluetoothScanner) {
        MyLog.info("Start Scan");
        this.iBluetoothScanner = ibluetoothScanner;
        // getBluetoothLeScanner returns null while Bluetooth is off. In that case the method
        // returns early without arming a timer or telling the listener.
        mLEScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (mLEScanner == null || ibluetoothScanner == null) {
            MyLog.error("mLEScanner==null");
            return;
        }

        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters = new ArrayList<>();

        // Records this start so a following StartScanForAddress waits out the 20 s spacing.
        sharedPreferences.edit().putLong(LASTBTSCANSTART, System.currentTimeMillis()).apply();

        startTimeOut(SCAN_PERIOD);

        // An empty filter list makes the scan report every advertising device.
        mLEScanner.startScan(filters, settings, leScannerCallback);


        if (iBluetoothScanner != null) {
            iBluetoothScanner.isScanning(true);
            iBluetoothScanner.scanButton(true);
        }
    }


    /**
     * Reads the intern fields when it runs, so a second StartScanForAddress before the delay ends
     * changes the target of the start already queued.
     */
    private final Runnable scanStartDelayRunnable = new Runnable() {
        @Override
        public void run() {
            _StartScanForAddress(internName, internAddress, internSCAN_PERIOD);
        }
    };

    /**
     * The listener is told that scanning has started at once, even though the real scan may begin
     * up to 20 s later.
     */
    public void StartScanForAddress(String name, String address, final int SCAN_PERIOD, final IBluetoothScanner ibluetoothScanner) {
        internName = name;
        internAddress = address;
        internSCAN_PERIOD = SCAN_PERIOD;
        iBluetoothScanner = ibluetoothScanner;
        mLEScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (mLEScanner == null || iBluetoothScanner == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            MyLog.error("mLEScanner == null || iBluetoothScanner == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)");
            return;
        }

        if (iBluetoothScanner != null) {
            MyLog.info("Scan nach aussen gestartet, kann aber verzoegert sein");
            iBluetoothScanner.isScanning(true);
            iBluetoothScanner.scanButton(true);

        }

        // Defaults to 0 when no start was ever recorded, which makes the check below false and the
        // delay zero.
        long startTime = sharedPreferences.getLong(LASTBTSCANSTART, 0);
        long delay = 0;
        // Delay is the time remaining until 20 s after the last start, when that start is under
        // 20 s old. Last start 5000 ms ago gives 15000 ms; 25000 ms ago gives 0.
        if (startTime > System.currentTimeMillis() - 20000L) {
            delay = startTime + 20000L - System.currentTimeMillis();
        }

        MyLog.info("Scan started in " + delay + "ms");

        // Each call creates a new handler, and only the latest one is kept for StopScan to cancel.
        scanStartDelayHandler = new Handler(Looper.getMainLooper());
        scanStartDelayHandler.postDelayed(scanStartDelayRunnable, delay);
    }

    private void _StartScanForAddress(String name, String address, final int SCAN_PERIOD) {
        MyLog.info("Start Scan");
        // On an emulator the adapter check is skipped; on a device, a null or disabled adapter
        // ends the method before the timer, so the listener still shows scanning.
        if (!MyHomeFIT.isEmulator() && (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())) {
            MyLog.info("BT ist aus");
            return;
        }

        MyLog.info("Suche nach Device: " + address);

        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters = new ArrayList<>();
        // Android reports a result that matches any filter in the list, so the name filter adds
        // devices with that name rather than narrowing the address match.
        final ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(address).build();
        filters.add(scanFilter);

        if (name != null && !name.isEmpty()) {
            final ScanFilter scanFilterName = new ScanFilter.Builder().setDeviceName(name).build();
            filters.add(scanFilterName);
        }


        sharedPreferences.edit().putLong(LASTBTSCANSTART, System.currentTimeMillis()).apply();

        startTimeOut(SCAN_PERIOD);

        // Uses the scanner fetched in StartScanForAddress, which may be the one current before the
        // delay.
        mLEScanner.startScan(filters, settings, leScannerCallback);
    }

    /**
     * Each step has its own try block, so a failure in one still lets the timeout, the delayed
     * start, the scan and the listener state all be reset.
     */
    public void StopScan() {
        MyLog.info("Stop Scan");

        resetTimeOut();

        try {
            if (scanStartDelayHandler != null) {
                scanStartDelayHandler.removeCallbacks(scanStartDelayRunnable);
            }
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
        }

        try {
            if (mLEScanner != null) {
                mLEScanner.stopScan(leScannerCallback);
            }

        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
        }

        try {
            if (iBluetoothScanner != null) {
                MyLog.info("iBluetoothScanner != null");
                iBluetoothScanner.isScanning(false);
            }
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
        }

        try {
            if (iBluetoothScanner != null) {
                MyLog.info("iBluetoothScanner != null");
                iBluetoothScanner.scanButton(false);
            }
        } catch (Exception ex) {
            MyLog.error(ex.getMessage());
        }
    }


    // Wird aufgerufen wenn ein BTLE Gerät gefunden wird.
    private final ScanCallback leScannerCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            // The name string below is for logging only.
            final BluetoothDevice btDevice = result.getDevice();

            if (result.getScanRecord() != null) {
                if (result.getScanRecord().getManufacturerSpecificData() != null) {
                    if (result.getScanRecord().getManufacturerSpecificData().size() > 0) {
                        String name = "null";
                        if (result.getDevice() != null) {
                            if (result.getDevice().getName() != null) {
                                name = result.getDevice().getName();
                            }
                        }
                        if (result.getDevice() != null) {
                            if (result.getDevice().getAddress() != null) {
                                name = name + " - " + result.getDevice().getAddress();
                            }
                        }
                        MyLog.info("----- Device Name: " + name);
                        MyLog.info(result.toString());

                        // Only the first manufacturer entry is examined. manufacturerId is its 16-bit
                        // company id.
                        int manufacturerId = result.getScanRecord().getManufacturerSpecificData().keyAt(0);
                        byte[] msg = result.getScanRecord().getManufacturerSpecificData(manufacturerId);
                        // At least 10 payload bytes make the rebuilt array at least 14 long, which
                        // covers index 13 read by the checksum loop.
                        if (msg != null && msg.length >= 10) {
                            // FitShow probe: rebuild the raw manufacturer record
                            byte[] manufacturerData = new byte[msg.length + 4]; // ScanRecord suppresses 0x0d 0xff [2 byte mid] => 4 bytes substracted, so add 4 here
                            manufacturerData[0] = 13;
                            manufacturerData[1] = (byte) 0xff;
                            manufacturerData[2] = (byte) ((manufacturerId >> 8) & 0xff);
                            manufacturerData[3] = (byte) (manufacturerId & 0xff);
                            System.arraycopy(msg, 0, manufacturerData, 4, msg.length);

                            // XOR of byte 2 with bytes 3 to 13, because index 2+i-2+1 is i+1 for i
                            // from 2 to 12; the result is only logged.
                            int calculatedCheckCode = manufacturerData[2] & 0xff;
                            for (int i = 2; i < 13; i++) {
                                calculatedCheckCode ^= manufacturerData[2 + i - 2 + 1] & 0xff;
                            }

                            // Reads bytes 2 to 5 as a little-endian unsigned 32-bit value. The
                            // long cast on the top byte keeps values of 0x80 and above from
                            // turning negative.
                            long modelCode = ((manufacturerData[2] & 0xff)
                                    | (((manufacturerData[3] & 0xff) << 8) |
                                    ((manufacturerData[4] & 0xff) << 16) |
                                    ((long) (manufacturerData[5] & 0xff) << 24)));
                            // Dividing by 2^28 keeps the top four bits, the high nibble of byte 5;
                            // for example, byte 5 of 0x3A gives type 3.
                            int type = (int) (modelCode / 268435456L);

                            MyLog.info("FitShow Probe - Checkcode: " + calculatedCheckCode + " ModelCode: " + modelCode + " Type: " + type);
                        }


                    }
                }

            }


            // Every result is forwarded whether or not the probe above ran, with a null record
            // when the scan record is missing.
            int rssi = result.getRssi();
            byte[] scanRecord = null;
            if (result.getScanRecord() != null) {
                scanRecord = result.getScanRecord().getBytes();
            } else {
                MyLog.warn("ScanRecord==null");
            }

            if (iBluetoothScanner != null) {
                iBluetoothScanner.searchAndAdd(btDevice, rssi, scanRecord);
            }
        }

        // Wird aufgerufen wenn mehrere BTLE gefunden werden.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are forwarded the same way as single ones, without the manufacturer
            // probe.
            for (ScanResult sr : results) {
                MyLog.info("ScanResult - Results: " + sr.toString());

                BluetoothDevice btDevice = sr.getDevice();
                int rssi = sr.getRssi();
                byte[] scanRecord = null;
                if (sr.getScanRecord() != null) {
                    scanRecord = sr.getScanRecord().getBytes();
                } else {
                    MyLog.warn("ScanRecord==null");
                }

                if (iBluetoothScanner != null) {
                    iBluetoothScanner.searchAndAdd(btDevice, rssi, scanRecord);
                }
            }
        }

        // Wird aufgerufen wenn die Suche fehlschlägt.
        @Override
        public void onScanFailed(int errorCode) {
            // Only logs; the listener is not told, so it still shows scanning until the timeout
            // calls StopScan.
            MyLog.error("Scan Failed: Error Code: " + errorCode);
        }
    };
}
