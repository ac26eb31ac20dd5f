package com.nordabex.myhomefit.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Service.Helper.Uuids;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Job: the app acts as a BLE fitness machine (FTMS) for other apps. The service starts, registers
 * its GATT services, advertises, answers reads and sends the current workout data to a client.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastFtmsTest {

    private ServiceController<Service_Broadcast_FTMS> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        AktivSettings.getInstance().clearAll();
    }

    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattServer server, int uuid) {
        for (BluetoothGattService service : server.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(Uuids.uuid16(uuid));
            if (c != null) return c;
        }
        throw new AssertionError("no characteristic " + Integer.toHexString(uuid));
    }

    @Test
    public void advertisesAnswersReadsAndSendsTheWorkoutData() {
        Application app = RuntimeEnvironment.getApplication();
        Hometrainer hometrainer = SimulatorWorkoutTest.activateSimulator(app, HometrainerType.Bike_Simulator);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);

        controller = Robolectric.buildService(Service_Broadcast_FTMS.class,
                new Intent(app, Service_Broadcast_FTMS.class).putExtra(Service_Broadcast_FTMS.KEY_SERVICECOMMAND, 0)).create().startCommand(0, 1);
        idleAll();

        // the stack confirms each registered service; the next one follows, then advertising starts
        BluetoothGattServer server = ReflectionHelpers.getField(controller.get(), "mGattServer");
        assertNotNull(server);
        ShadowBluetoothGattServer shadowServer = shadowOf(server);
        BluetoothGattServerCallback callback = shadowServer.getGattServerCallback();
        Set<UUID> confirmed = new HashSet<>();
        for (int round = 0; round < 10 && !hometrainer.isBroadcastAktiv(); round++) {
            for (BluetoothGattService service : server.getServices()) {
                if (confirmed.add(service.getUuid())) callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(hometrainer.isBroadcastAktiv());
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount());
        assertNotNull(server.getService(Uuids.uuid16(0x1826)));

        // a client connects and reads the power range of the trainer: min, max, step in watt
        BluetoothDevice client = adapter.getRemoteDevice("11:22:33:44:55:66");
        callback.onConnectionStateChange(client, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        callback.onCharacteristicReadRequest(client, 1, 0, characteristic(server, 0x2AD8));
        byte[] range = shadowServer.getResponses().get(shadowServer.getResponses().size() - 1);
        assertArrayEquals(new byte[]{25, 0, (byte) 0x90, 1, 5, 0}, range);

        // it subscribes to Indoor Bike Data and gets the values of the running workout
        BluetoothGattCharacteristic bikeData = characteristic(server, 0x2AD2);
        BluetoothGattDescriptor ccc = bikeData.getDescriptor(Uuids.uuid16(0x2902));
        callback.onDescriptorWriteRequest(client, 2, ccc, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        SportData sportData = new SportData();
        sportData.setAktiv(1);
        sportData.setWatt(150);
        sportData.setRpm(80);
        EventBus.getDefault().post(new EventBus_Event(Event.MSG_SPORTDATA, sportData));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the data may take two notifications; each is sent when the previous one is confirmed
        String sent = hex(bikeData.getValue());
        callback.onNotificationSent(client, BluetoothGatt.GATT_SUCCESS);
        sent += " " + hex(bikeData.getValue());
        assertTrue(sent, sent.contains("A000"));   // cadence 80 rpm in 0.5 rpm units
        assertTrue(sent, sent.contains("9600"));   // power 150 W
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
