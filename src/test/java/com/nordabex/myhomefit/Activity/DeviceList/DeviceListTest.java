/*
 * Drives the device scan screen end to end under Robolectric. It grants the Bluetooth permissions,
 * switches the shadow adapter on and starts DeviceListActivity for a BLE trainer type with bonded
 * search off. It then feeds one scan result to each scan callback on the shadow scanner. After the
 * main looper runs, the list must show one row with the device's name and signal strength. A tap
 * on that row must finish the screen with RESULT_OK and a BluetoothInfo for that device.
 */
package com.nordabex.myhomefit.Activity.DeviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The device scan screen scans, lists what it finds and hands the tapped device back to its caller. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void scanListsTheFoundDeviceAndReturnsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the activity is built, so they are already in place
        // when setup starts it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // getRemoteDevice gives the shadow device for that address; the name set on it is what the
        // row and the returned BluetoothInfo must show.
        BluetoothDevice trainer = adapter.getRemoteDevice("C0:FF:EE:00:00:01");
        shadowOf(trainer).setName("FS-Bike");

        // as the trainer selection screen starts it for a BLE trainer
        Intent intent = new Intent(app, DeviceListActivity.class)
                .putExtra(Constants.INTENT_HOMETRAINER_TYP, HometrainerType.Laufband_iConsole_2.id())
                .putExtra(Constants.INTENT_HOMETRAINER_SEARCH_BONDED, false);
        // setup runs create, start and resume, so the scan the screen starts is already running
        // when the result is delivered below.
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class, intent).setup();
        DeviceListActivity activity = controller.get();

        // the radio reports the advertising trainer to the running scan
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(trainer, null, -55, 0));
        // Runs whatever the callback posted to the main thread before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.listDeviceList);
        // A fixed 480 x 800 px measure and layout turns the adapter's items into child views, so
        // getChildCount and getChildAt can see the found device.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("FS-Bike", ((TextView) row.findViewById(R.id.txtDeviceListitem_DeviceName)).getText().toString());
        // The RSSI of -55 passed in the ScanResult is shown as plain text.
        assertEquals("-55", ((TextView) row.findViewById(R.id.txtDeviceListitem_rssi)).getText().toString());

        // tap on the row
        long now = SystemClock.uptimeMillis();
        // A point 10 px inside the row's top-left corner lies within row 0, so the touch lands on
        // it.
        float x = row.getLeft() + 10, y = row.getTop() + 10;
        // A DOWN and then an UP at the same point 50 ms later make a tap, not a long press or a
        // scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time runs the click handling and anything it posts before the
        // result is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen device comes back as a serializable BluetoothInfo extra that carries the
        // address and name of the tapped row.
        BluetoothInfo info = (BluetoothInfo) shadowOf(activity).getResultIntent().getSerializableExtra(Constants.INTENT_BLUETOOTHINFO_INFO);
        assertEquals("C0:FF:EE:00:00:01", info.getDeviceAddress());
        assertEquals("FS-Bike", info.getDeviceName());
        // Takes the activity through the rest of its lifecycle once the checks are done.
        controller.destroy();
    }
}
