/*
 * Runs the BLE heart-rate and cadence services and the ANT+ heart-rate service under Robolectric
 * with shadowed Bluetooth, stepping the main looper by hand. The instance subscribes to the
 * default EventBus and keeps every EventBus_Event. lastSportData scans that list backwards for the
 * newest MSG_SPORTDATA. Every service is created through a ServiceController kept in controllers,
 * and tearDown destroys them, unregisters and clears AktivSettings. In the BLE test the order
 * matters: permissions, adapter and scan results come before the services start, GATT services are
 * added before the connection is reported, and measurements are fed before SPORT_START.
 */
package com.nordabex.myhomefit.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.ANTplusDevice;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Service.Helper.Uuids;
import com.nordabex.myhomefit.Service.SensorANT.HR_ANTplusService;
import com.nordabex.myhomefit.Service.SensorBT.CSC_BTleService;
import com.nordabex.myhomefit.Service.SensorBT.HR_BTleService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A heart-rate strap and a cadence sensor over BLE. Service_HomeTrainer binds the two sensor
 * services, they find and connect their device, and the measurement bytes fed to the GATT callback
 * end up in the sport data of the workout.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorBleTest {

    /**
     * Fixed addresses shared by the sensor records and the shadow devices, so each service finds
     * the device it was configured for.
     */
    private static final String HR_ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final String CSC_ADDRESS = "AA:BB:CC:DD:EE:02";

    /**
     * A copy-on-write list, so events can be added from other threads while the test reads it.
     */
    private final List<EventBus_Event> events = new CopyOnWriteArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();

    /**
     * With the default posting mode, the event is recorded on the thread that posted it.
     */
    @Subscribe
    public void onEvent(EventBus_Event event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        // The services are destroyed first, so their work stops before the bus and the shared
        // settings are cleared.
        for (ServiceController<?> c : controllers) c.destroy();
        EventBus.getDefault().unregister(this);
        AktivSettings.getInstance().clearAll();
    }

    /**
     * Returns null if no sample has been posted, and callers that dereference it then fail.
     */
    private SportData lastSportData() {
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i).index == Event.MSG_SPORTDATA) return events.get(i).sportData;
        return null;
    }

    /**
     * Advances the paused main looper's clock and runs every task due within that many seconds;
     * this is how the services' main-thread timers fire.
     */
    private static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The service as the system creates it for a bind, its binder handed to whoever binds. */
    private <T extends android.app.Service> void startBound(Application app, Class<T> service) {
        // create() runs only onCreate. The binder comes from calling onBind directly on the same
        // instance.
        ServiceController<T> controller = Robolectric.buildService(service).create();
        controllers.add(controller);
        // Registers that binder for a bindService with an Intent for the class, so a later bind
        // reaches this instance and not a new one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), controller.get().onBind(new Intent()));
    }

    /**
     * getRemoteDevice gives the shadow device for the address. Its name is set to the name in the
     * sensor's BluetoothInfo.
     */
    private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Waits for the sensor service to connect after its scan (its connect timer is a real thread). */
    private static BluetoothGatt awaitGatt(BluetoothDevice device) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 s in all, idling the main looper each round so
        // work posted back to it runs. The assert below then fails with the address if nothing
        // connected.
        for (int i = 0; i < 50 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no GATT connection to " + device.getAddress(), shadowOf(device).getBluetoothGatts().isEmpty());
        // The first GATT opened to the device is the one used.
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /**
     * Builds a fresh notify characteristic for the 16-bit uuid and hands it straight to the GATT
     * callback the service registered, as if the device had sent it.
     */
    private static void notify(BluetoothGatt gatt, int uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(Uuids.uuid16(uuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    @Test
    public void heartRateAndCadenceReachTheSportData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reuses SimulatorWorkoutTest's setup, which sets the active user, trainer and manual
        // target, and adds the two sensors to that trainer's list.
        Hometrainer hometrainer = SimulatorWorkoutTest.activateSimulator(app, HometrainerType.Bike_Simulator);
        hometrainer.getSensors().add(new Sensor(app, 1, "HRM", EquipmentType.HR_BTLE,
                new BluetoothInfo("HRM", HR_ADDRESS, 0, BluetoothDevice.DEVICE_TYPE_LE, null), true, true));
        // Kept in a variable so its battery level can be read at the end.
        Sensor cscSensor = new Sensor(app, 2, "CSC", EquipmentType.CSC_BT,
                new BluetoothInfo("CSC", CSC_ADDRESS, 0, BluetoothDevice.DEVICE_TYPE_LE, null), false, true);
        hometrainer.getSensors().add(cscSensor);
        // granted at the app's start (BaseActivity.askForBLEPermission)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Bluetooth is switched on in the shadow adapter, which also supplies the devices and the
        // LE scanner below.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice hrDevice = device(adapter, HR_ADDRESS, "HRM");
        BluetoothDevice cscDevice = device(adapter, CSC_ADDRESS, "CSC");
        // the sensors advertise; each service scans for its address, finds it and connects
        for (BluetoothDevice device : new BluetoothDevice[]{hrDevice, cscDevice})
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        // Registered after setup, so only events from the services are collected.
        EventBus.getDefault().register(this);

        // Created but never given a start command; it acts only on the events posted next.
        ServiceController<Service_HomeTrainer> homeTrainer = Robolectric.buildService(Service_HomeTrainer.class).create();
        controllers.add(homeTrainer);
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_CONNECT));
        startBound(app, HR_BTleService.class);
        startBound(app, CSC_BTleService.class);
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_SET_SENSOR_DEVICE));
        // scan starts are kept 20 s apart: the second sensor scans 20 s after the first
        tick(23);

        BluetoothGatt hrGatt = awaitGatt(hrDevice);
        BluetoothGatt cscGatt = awaitGatt(cscDevice);
        // the cadence sensor offers its measurement and a readable battery level of 90 %
        BluetoothGattService cscService = DeviceProtocolTest.svc(Uuids.uuid16(0x1816));
        DeviceProtocolTest.ch(cscService, Uuids.uuid16(0x2A5B), DeviceProtocolTest.N);
        BluetoothGattService batteryService = DeviceProtocolTest.svc(Uuids.uuid16(0x180F));
        BluetoothGattCharacteristic batteryLevel = DeviceProtocolTest.ch(batteryService, Uuids.uuid16(0x2A19), BluetoothGattCharacteristic.PROPERTY_READ);
        batteryLevel.setValue(new byte[]{90});
        // Both GATT services are in place before the connection is reported below, so they are
        // present from the moment the service sees the link.
        shadowOf(cscGatt).addDiscoverableService(cscService);
        shadowOf(cscGatt).addDiscoverableService(batteryService);
        // Reports both links as connected by calling each registered callback directly with
        // GATT_SUCCESS.
        shadowOf(hrGatt).getGattCallback().onConnectionStateChange(hrGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(cscGatt).getGattCallback().onConnectionStateChange(cscGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // Heart Rate Measurement: flags 0 (8-bit value), 72 bpm
        notify(hrGatt, 0x2A37, new byte[]{0x00, 72});
        // CSC Measurement: crank data only; 10 revolutions at 1 s, 12 at 2 s (1/1024 s ticks) = 120 rpm
        notify(cscGatt, 0x2A5B, new byte[]{0x02, 10, 0, 0x00, 0x04});
        // Cadence needs two crank events, because it comes from their difference: 12 - 10 = 2
        // revolutions over (2048 - 1024) / 1024 = 1 s gives 2 per second, which is 120 per minute.
        notify(cscGatt, 0x2A5B, new byte[]{0x02, 12, 0, 0x00, 0x08});

        // Started after the measurements arrived, so the samples of the next 2 s already carry
        // them.
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_START));
        tick(2);
        assertEquals(72, lastSportData().getHrc());
        assertEquals(120, lastSportData().getRpm());
        // the battery level is read again every 30 s
        batteryLevel.setValue(new byte[]{89});
        // The characteristic value is changed in place, and 31 s covers one full 30 s cycle, so
        // the next read brings 89 into the sensor record.
        tick(31);
        assertEquals(89, cscSensor.getBatteryLevel());
    }

    @Test
    public void antHeartRateStrapIsRequestedAgainAfterADisconnect() {
        Application app = RuntimeEnvironment.getApplication();
        // An ANT+ strap with a name and a device number. No Bluetooth setup is involved here.
        ANTplusDevice strap = new ANTplusDevice();
        strap.setDeviceName("HRM");
        strap.setDeviceAddress(12345);
        Sensor sensor = new Sensor(app, 1, "HRM", EquipmentType.HR_ANT, strap, true, true);
        SimulatorWorkoutTest.activateSimulator(app, HometrainerType.Bike_Simulator).getSensors().add(sensor);
        // Only the ANT+ service is created. It receives the connect and disconnect events from the
        // default bus.
        controllers.add(Robolectric.buildService(HR_ANTplusService.class).create());
        // the strap is requested, disconnected before the answer, and requested again
        for (Event e : new Event[]{Event.ANT_PLUS_CONNECT, Event.ANT_PLUS_DISCONNECT, Event.ANT_PLUS_CONNECT})
            EventBus.getDefault().post(new EventBus_Event(e));
        // One second of main-looper time lets the queued answers run before the state is read.
        tick(1);
        // the second request is answered (this build has no ANT radio) instead of staying CONNECTING
        assertEquals(StateDevice.ERROR, sensor.getConnectionState());
    }
}
