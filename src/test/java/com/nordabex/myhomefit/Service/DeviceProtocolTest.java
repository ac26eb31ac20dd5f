package com.nordabex.myhomefit.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;


import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Service.Devices.Connector_Base_Helper;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Service.Helper.FECUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One workout per protocol family, started through Connector_HomeTrainer with the trainer type: the
 * connector connects through Robolectric's Bluetooth shadows,
 * recorded notification bytes of its protocol go to its GATT callback, and the sport data and the
 * bytes written for level and watt commands are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProtocolTest {

    static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;
    static final int I = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    final List<SportData> data = new CopyOnWriteArrayList<>();
    final List<byte[]> writes = new CopyOnWriteArrayList<>();
    final List<Connector_Error> errors = new CopyOnWriteArrayList<>();
    volatile DeviceSettings connected;

    final Connector_Interface callback = new Connector_Interface() {
        public void onDisconnected() {}
        public void onConnected(DeviceSettings s) { connected = s; }
        public void onClosed() {}
        public void onSportData(SportData s) { data.add(s); }
        public void onConnectionStateChange(StateDevice state) {}
        public void onError(Connector_Error e) { errors.add(e); }
        public void onMessage(String message) {}
        public void onRSSI(int rssi) {}
    };

    Connector_Base_Helper helper;
    Connector_HomeTrainer trainer;
    BluetoothGatt gatt;
    BluetoothGattCallback gattCallback;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        helper = new Connector_Base_Helper();
        helper.setHometrainer(new Hometrainer());
        helper.setUser(new User());
        // As Service_HomeTrainer fills it from the trainer entry.
        helper.setBikeDiameterOverrideInMM(2000);
    }

    @After
    public void tearDown() {
        if (trainer != null) trainer.destroy();
    }

    static UUID uuid(int id) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", id));
    }

    static BluetoothGattCharacteristic ch(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), 0));
        service.addCharacteristic(c);
        return c;
    }

    static BluetoothGattService svc(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    static byte[] b(int... values) {
        byte[] r = new byte[values.length];
        for (int i = 0; i < values.length; i++) r[i] = (byte) values[i];
        return r;
    }

    /** Connects as Service_HomeTrainer does (connector chosen by the trainer type, init, connect). */
    void connect(HometrainerType type, BluetoothGattService... services) {
        trainer = new Connector_HomeTrainer(RuntimeEnvironment.getApplication(), type, helper, callback);
        assertTrue(trainer.init_BT_Adapter());
        trainer.connect(new BluetoothInfo("Trainer", "00:11:22:33:44:55", 0, 2, null));
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts();
        assertEquals(1, gatts.size());
        gatt = gatts.get(0);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService s : services) shadow.addDiscoverableService(s);
        gattCallback = shadow.getGattCallback();
        // Records every written command, then hands each event on to the trainer.
        final BluetoothGattCallback original = gattCallback;
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                writes.add(ch.getValue().clone());
                original.onCharacteristicWrite(g, ch, status);
            }
            public void onServicesDiscovered(BluetoothGatt g, int status) { original.onServicesDiscovered(g, status); }
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { original.onDescriptorWrite(g, d, status); }
            public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) { original.onDescriptorRead(g, d, status); }
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) { original.onCharacteristicRead(g, ch, status); }
        });
        gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    void notify(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        gattCallback.onCharacteristicChanged(gatt, c);
    }

    /** Lets the connector's loops run: advances the main looper and the clock together with real time. */
    void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void awaitConnected() {
        for (int i = 0; i < 100 && connected == null; i++) run(50);
        assertNotNull("connected", connected);
    }

    void awaitWritten(byte[] expected) {
        for (int i = 0; i < 100; i++) {
            for (byte[] w : writes) if (java.util.Arrays.equals(w, expected)) return;
            run(50);
        }
        assertArrayEquals(expected, writes.isEmpty() ? null : writes.get(writes.size() - 1));
    }

    SportData last() {
        assertTrue("sport data", !data.isEmpty());
        return data.get(data.size() - 1);
    }

    @Test
    public void ftms() {
        BluetoothGattService s = svc(uuid(0x1826));
        BluetoothGattCharacteristic bikeData = ch(s, uuid(0x2AD2), N);
        ch(s, uuid(0x2AD9), W | I);
        helper.getHometrainer().setFTMS_Use_Controler(false);
        connect(HometrainerType.Bike_FTMS, s);
        // Request Control (0x00) is written and granted.
        awaitConnected();
        assertArrayEquals(b(0x00), writes.get(0));
        trainer.setStartSport();
        // flags 0x0344: speed 25.00 km/h, cadence 160 (80 rpm), power 100 W, energy (total 10 kcal,
        // 600 kcal/h, 10 kcal/min: 5 bytes), heart rate 120
        notify(bikeData, b(0x44, 0x03, 0xC4, 0x09, 0xA0, 0x00, 0x64, 0x00, 0x0A, 0x00, 0x58, 0x02, 0x0A, 120));
        run(2000);
        SportData d = last();
        assertEquals(25.0f, d.getSpeed(), 0.01f);
        assertEquals(80, d.getRpm());
        assertEquals(100, d.getWatt());
        assertEquals(120, d.getHrc());
        // Distance comes from cadence and the 2000 mm roll-out: 8.37 m per second.
        assertEquals(8.37 * d.getAllTimeInSecond(), d.getDistanceInMeter(), 13);
        trainer.setWatt(150);
        awaitWritten(b(0x05, 150, 0));
        // the ride is left: the service closes the connector, whose 20 s timeout no longer fires
        trainer.destroy();
        run(21000);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void ftmsResistanceAboveOneByte() {
        BluetoothGattService s = svc(uuid(0x1826));
        ch(s, uuid(0x2AD2), N);
        ch(s, uuid(0x2AD9), W | I);
        // features: resistance target setting
        ch(s, uuid(0x2ACC), BluetoothGattCharacteristic.PROPERTY_READ).setValue(b(0, 0, 0, 0, 0x04, 0, 0, 0));
        helper.getHometrainer().setFTMS_Use_Controler(false);
        connect(HometrainerType.Bike_FTMS, s);
        awaitConnected();
        // Level 30 is 300 in 0.1 units, more than the one byte holds: the highest value goes out.
        trainer.setLevel(30);
        awaitWritten(b(0x04, 0xFF));
    }

    @Test
    public void ftmsRefusedRead() {
        BluetoothGattService s = svc(uuid(0x1826));
        ch(s, uuid(0x2AD2), N);
        ch(s, uuid(0x2AD9), W | I);
        // The stack refuses every read of the features characteristic.
        s.addCharacteristic(new BluetoothGattCharacteristic(uuid(0x2ACC), BluetoothGattCharacteristic.PROPERTY_READ, 0) {
            @Override
            public BluetoothGattService getService() { return null; }
        });
        helper.getHometrainer().setFTMS_Use_Controler(false);
        connect(HometrainerType.Bike_FTMS, s);
        // The refused read is given up after its retries, so Request Control still goes out.
        awaitConnected();
        assertArrayEquals(b(0x00), writes.get(0));
    }

    @Test
    public void ftmsCrosstrainer() {
        BluetoothGattService s = svc(uuid(0x1826));
        BluetoothGattCharacteristic crossData = ch(s, uuid(0x2ACE), N);
        ch(s, uuid(0x2AD9), W | I);
        // No range characteristics: the steps come from the trainer entry.
        helper.getHometrainer().setStepIncline(0.5f);
        connect(HometrainerType.Crosstrainer_FTMS, s);
        awaitConnected();
        assertEquals(1f, connected.getStepLevel(), 0f);
        assertEquals(0.5f, connected.getStepIncline(), 0f);
        // flags 0x000820: speed 0, elevation gain (positive 5 m, negative 0 m: 4 bytes), heart rate 120
        notify(crossData, b(0x20, 0x08, 0x00, 0x00, 0x00, 0x05, 0x00, 0x00, 0x00, 120));
        run(1000);
        assertEquals(120, last().getHrc());
    }

    @Test
    public void ftmsTreadmill() {
        BluetoothGattService s = svc(uuid(0x1826));
        BluetoothGattCharacteristic treadmillData = ch(s, uuid(0x2ACD), N);
        ch(s, uuid(0x2AD9), W | I);
        // features: speed target setting; speed range 1.00 to 16.00 km/h in steps of 0.50
        ch(s, uuid(0x2ACC), BluetoothGattCharacteristic.PROPERTY_READ).setValue(b(0, 0, 0, 0, 0x01, 0, 0, 0));
        ch(s, uuid(0x2AD4), BluetoothGattCharacteristic.PROPERTY_READ).setValue(b(100, 0, 0x40, 0x06, 50, 0));
        connect(HometrainerType.Laufband_FTMS, s);
        awaitConnected();
        trainer.setStartSport();
        // The belt runs at 5.00 km/h: the start speed 1.00 km/h is sent in 0.01 units.
        notify(treadmillData, b(0x00, 0x00, 0xF4, 0x01));
        awaitWritten(b(0x02, 100, 0));
    }

    @Test
    public void csc() {
        BluetoothGattService s = svc(uuid(0x1816));
        BluetoothGattCharacteristic measurement = ch(s, uuid(0x2A5B), N);
        connect(HometrainerType.Bike_CSC, s);
        // The first measurement completes the connection.
        notify(measurement, b(0x02, 10, 0, 0, 0));
        awaitConnected();
        trainer.setStartSport();
        // Crank revolutions 10 at 1024/1024 s, then 12 one second later: 120 rpm.
        notify(measurement, b(0x02, 10, 0, 0x00, 0x04));
        notify(measurement, b(0x02, 12, 0, 0x00, 0x08));
        run(3000);
        SportData d = last();
        assertEquals(120, d.getRpm());
        // 2000 mm * 3.14 * 120 rpm = 45.2 km/h, 12.56 m per second (reported in steps of 10 m)
        assertEquals(45.2f, d.getSpeed(), 0.1f);
        assertEquals(12.56 * d.getAllTimeInSecond(), d.getDistanceInMeter(), 20);
        // The link drops during the workout: the connector reports the lost connection.
        gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(errors.toString(), errors.contains(Connector_Error.BluetoothConnection_Lost));
    }

    /** ANT+ FE-C message: A4, length, 4E, 05, page, XOR checksum. */
    static byte[] fec(int... page) {
        byte[] m = new byte[page.length + 5];
        m[0] = (byte) 0xA4;
        m[1] = (byte) (page.length + 1);
        m[2] = 0x4E;
        m[3] = 0x05;
        for (int i = 0; i < page.length; i++) m[4 + i] = (byte) page[i];
        for (int i = 0; i < m.length - 1; i++) m[m.length - 1] ^= m[i];
        return m;
    }

    @Test
    public void fecBtle() {
        BluetoothGattService s = svc(UUID.fromString("6e40fec1-b5a3-f393-e0a9-e50e24dcca9e"));
        BluetoothGattCharacteristic in = ch(s, UUID.fromString("6e40fec2-b5a3-f393-e0a9-e50e24dcca9e"), N);
        ch(s, UUID.fromString("6e40fec3-b5a3-f393-e0a9-e50e24dcca9e"), W);
        connect(HometrainerType.Bike_FEC_BTLE, s);
        // The connector asks for page 0x36 (capabilities) through page 70.
        awaitWritten(fec(70, 0xFF, 0xFF, 0xFF, 0xFF, 1, 0x36, 1));
        notify(in, fec(0x36, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x01, 0x03));
        awaitConnected();
        assertEquals(100f, connected.getMaxLevel(), 0f);
        trainer.setStartSport();
        // Page 16: speed 5000 mm/s, heart rate 130; page 25: cadence 90, power 200 W, state IN USE
        notify(in, fec(0x10, 25, 0, 0, 0x88, 0x13, 130, 0x30));
        notify(in, fec(0x19, 1, 90, 0, 0, 0xC8, 0x00, 0x30));
        run(2000);
        SportData d = last();
        assertEquals(18.0f, d.getSpeed(), 0.01f);
        assertEquals(90, d.getRpm());
        assertEquals(200, d.getWatt());
        assertEquals(130, d.getHrc());
        assertEquals(9.42 * d.getAllTimeInSecond(), d.getDistanceInMeter(), 15);
        // Target power 200 W in 0.25 W units: 800 = 20 03
        trainer.setWatt(200);
        awaitWritten(fec(0x31, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x20, 0x03));
        // Resistance 30 % in 0.5 % units: 60
        trainer.setLevel(30);
        awaitWritten(fec(0x30, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 60));
        // Page 16 with the distance flag (bit 2): the device's distance byte goes from 0 to 10 m,
        // which is added once.
        notify(in, fec(0x10, 25, 0, 0, 0x88, 0x13, 130, 0x34));
        run(1000);
        int before = last().getDistanceInMeter();
        notify(in, fec(0x10, 25, 0, 10, 0x88, 0x13, 130, 0x34));
        run(1000);
        assertEquals(before + 10, last().getDistanceInMeter());
        // A message with a wrong checksum is dropped.
        byte[] bad = fec(0x19, 1, 50, 0, 0, 0x10, 0x00, 0x30);
        bad[bad.length - 1]++;
        notify(in, bad);
        run(1000);
        assertEquals(200, last().getWatt());
    }

    @Test
    public void fecChecksumRules() {
        byte[] m = FECUtil.wrapDataMessage(b(0x30, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 90));
        assertArrayEquals(fec(0x30, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 90), m);
        assertTrue(FECUtil.check(m));
        assertArrayEquals(b(0x30, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 90), FECUtil.unwrapDataMessage(m));
        m[5] = 0x31;
        assertTrue(!FECUtil.check(m));
        // A length byte that does not match the message is refused even with a right checksum.
        byte[] wrongLength = fec(0x30, 1, 2);
        wrongLength[1] = 9;
        wrongLength[7] ^= 4 ^ 9;
        assertTrue(!FECUtil.check(wrongLength));
    }

    /** iConsole frames: bytes from index 2 up to the checksum are sent raised by one. */
    static byte[] iconsole(int... plain) {
        byte[] m = b(plain);
        for (int i = 2; i < m.length - 1; i++) m[i]++;
        return m;
    }

    /** Waits until the connector has written the request, then lets the device answer. */
    void reply(byte[] request, byte[] answer) {
        awaitWritten(request);
        // the connector marks the request as sent right after the write returns
        run(150);
        writes.clear();
        notify(answerTo, answer);
    }

    BluetoothGattCharacteristic answerTo;

    @Test
    public void iConsole() {
        BluetoothGattService s = svc(uuid(0xFFF0));
        answerTo = ch(s, uuid(0xFFF1), N);
        ch(s, uuid(0xFFF2), W);
        // Bike_iConsole trainers run on the iConsole_2 connector.
        connect(HometrainerType.Bike_iConsole, s);
        // Handshake: A0 client id (F0 A0 00 00, sent as F0 A0 01 01 + sum 92), A0 ping, A1, A3, A4;
        // B1 carries the maximum level 16.
        reply(b(0xF0, 0xA0, 0x01, 0x01, 0x92), iconsole(0xF0, 0xB0, 0, 0, 0));
        reply(b(0xF0, 0xA0, 0x01, 0x01, 0x92), iconsole(0xF0, 0xB0, 0, 0, 0));
        reply(b(0xF0, 0xA1, 0x01, 0x01, 0x93), iconsole(0xF0, 0xB1, 0, 0, 16, 0));
        awaitConnected();
        assertEquals(16f, connected.getMaxLevel(), 0f);
        reply(b(0xF0, 0xA3, 0x01, 0x01, 0x01, 0x96), iconsole(0xF0, 0xB3, 0, 0, 0, 0));
        reply(b(0xF0, 0xA4, 0x01, 0x01, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0xA0), iconsole(0xF0, 0xB4, 0, 0, 0, 0));
        // A2 read, answered with B2 sport data, two decimal digits per byte: 12:34, speed 25.3,
        // rpm 80, distance 12, kcal 35, pulse 120, watt 150.0, level 5
        reply(b(0xF0, 0xA2, 0x01, 0x01, 0x94),
                iconsole(0xF0, 0xB2, 0, 0, 12, 34, 2, 53, 0, 80, 0, 12, 0, 35, 1, 20, 15, 0, 5, 0, 0));
        SportData d = last();
        assertEquals(12, d.getTimeMinute());
        assertEquals(34, d.getTimeSecond());
        assertEquals(25.3f, d.getSpeed(), 0.01f);
        assertEquals(80, d.getRpm());
        assertEquals(1200, d.getDistanceInMeter());
        assertEquals(35, d.getCalorie());
        assertEquals(120, d.getHrc());
        assertEquals(150, d.getWatt());
        assertEquals(5f, d.getLevel(), 0f);
        // Level 7: F0 A6 00 00 07, sent as F0 A6 01 01 08 + sum A0
        trainer.setLevel(7);
        awaitWritten(b(0xF0, 0xA6, 0x01, 0x01, 0x08, 0xA0));
    }

    @Test
    public void iConsoleRowingMeterCounterDrops() {
        BluetoothGattService s = svc(uuid(0xFFF0));
        answerTo = ch(s, uuid(0xFFF1), N);
        ch(s, uuid(0xFFF2), W);
        connect(HometrainerType.RowingMachine_iConsole_2, s);
        reply(b(0xF0, 0xA0, 0x01, 0x01, 0x92), iconsole(0xF0, 0xB0, 0, 0, 0));
        reply(b(0xF0, 0xA0, 0x01, 0x01, 0x92), iconsole(0xF0, 0xB0, 0, 0, 0));
        reply(b(0xF0, 0xA1, 0x01, 0x01, 0x93), iconsole(0xF0, 0xB1, 0, 0, 16, 0));
        awaitConnected();
        // B2 meter counter (bytes 6, 7, two decimal digits each): 9990 is only recorded before the
        // start key (B5 01); then 9995 adds 5, the rollover to 3 adds 5 + 3, 20 adds 17, and a
        // reset of the device counter to 2 adds 2.
        int[][] meters = {{99, 90}, {99, 95}, {0, 3}, {0, 20}, {0, 2}};
        int[] expected = {0, 5, 13, 30, 32};
        for (int i = 0; i < meters.length; i++) {
            if (i == 1) notify(answerTo, iconsole(0xF0, 0xB5, 0, 0, 1, 0));
            notify(answerTo, iconsole(0xF0, 0xB2, 0, 0, 0, 0, meters[i][0], meters[i][1], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
            assertEquals(expected[i], last().getDistanceInMeter());
        }
    }

    /** Connects a DelighTech device that answers the version request with the given frame. */
    BluetoothGattCharacteristic connectDelighTech(HometrainerType type, byte[] version) {
        BluetoothGattService s = svc(uuid(0xFFF0));
        BluetoothGattCharacteristic rx = ch(s, uuid(0xFFF1), N);
        ch(s, uuid(0xFFF2), W);
        connect(type, s);
        notify(rx, version);
        awaitConnected();
        return rx;
    }

    @Test
    public void delighTech() {
        // Version answer 0x40: metric bike, levels 1..24
        BluetoothGattCharacteristic rx = connectDelighTech(HometrainerType.Bike_DelighTech, sum(0x40, 0x04, 0x78, 24, 1, 0, 0, 0));
        // Status 0x20: start pressed (watt byte 0x81), then speed 25.3, distance 35 (x10 m),
        // 12 kcal, pulse 120, watt 150; all numbers two decimal digits per byte.
        notify(rx, sum(0x20, 0x00, 2, 53, 0, 35, 0, 12, 120, 0x81, 0, 0));
        notify(rx, sum(0x20, 0x00, 2, 53, 0, 35, 0, 12, 120, 1, 50, 0));
        SportData d = last();
        assertEquals(25.3f, d.getSpeed(), 0.01f);
        assertEquals(350, d.getDistanceInMeter());
        assertEquals(12, d.getCalorie());
        assertEquals(120, d.getHrc());
        assertEquals(150, d.getWatt());
        // Without an rpm answer the cadence comes from the speed: 25.3 * 2.679 = 68
        assertEquals(68, d.getRpm());
        assertEquals(1, d.getAktiv());
        // A packet with a wrong checksum changes nothing.
        byte[] bad = sum(0x20, 0x00, 9, 0, 0, 35, 0, 12, 120, 1, 50, 0);
        bad[11]++;
        notify(rx, bad);
        assertEquals(25.3f, last().getSpeed(), 0.01f);
        // The level goes out with the next ping: 20 01 07 00 + sum
        trainer.setLevel(7);
        awaitWritten(b(0x20, 0x01, 0x07, 0x00, 0x28));
    }

    @Test
    public void delighTechResumeFromDevice() {
        BluetoothGattCharacteristic rx = connectDelighTech(HometrainerType.Bike_DelighTech, sum(0x40, 0x04, 0x78, 24, 1, 0, 0, 0));
        // Start, pause and start again on the device: the workout time is the time run before
        // the pause, the pause itself and the run before it are not counted again.
        long t0 = System.currentTimeMillis();
        notify(rx, sum(0x20, 0x00, 2, 53, 0, 35, 0, 12, 120, 0x81, 0, 0));
        run(1100);
        notify(rx, sum(0x20, 0x00, 2, 53, 0, 35, 0, 12, 120, 0x82, 0, 0));
        long ran = System.currentTimeMillis() - t0;
        notify(rx, sum(0x20, 0x00, 2, 53, 0, 35, 0, 12, 120, 0x81, 0, 0));
        assertEquals(1, last().getAktiv());
        assertTrue(last().getAllTimeInSecond() >= 1);
        assertTrue(last().getAllTimeInSecond() <= ran / 1000);
    }

    @Test
    public void delighTechRowingPace() {
        BluetoothGattCharacteristic rx = connectDelighTech(HometrainerType.RowingMachine_DelighTech, sum(0x40, 0x04, 0x52, 0, 0, 0, 0, 0));
        // 20 strokes per minute, distance 10 m and then 20 m: 10 m per stroke is 200 m/min,
        // so 500 m take 150 s on both packets.
        notify(rx, sum(0x20, 0x10, 0, 20, 0, 1, 0, 0, 0, 0, 0, 0));
        assertEquals(150f, last().getSpeed(), 0.1f);
        notify(rx, sum(0x20, 0x10, 0, 20, 0, 2, 0, 0, 0, 0, 0, 0));
        assertEquals(20, last().getDistanceInMeter());
        assertEquals(150f, last().getSpeed(), 0.1f);
    }

    /** Frame whose last byte is the low byte of the sum of all bytes before it. */
    static byte[] sum(int... values) {
        byte[] m = b(values);
        int s = 0;
        for (int i = 0; i < m.length - 1; i++) s += m[i];
        m[m.length - 1] = (byte) s;
        return m;
    }

    @Test
    public void mepanel() {
        BluetoothGattService s = svc(uuid(0xFFF0));
        ch(s, uuid(0xFFF1), W);
        BluetoothGattCharacteristic rx = ch(s, uuid(0xFFF2), N);
        connect(HometrainerType.Bike_Mepanel, s);
        // The answer to "get age" (0xE3) ends the handshake.
        notify(rx, b(0xE3, 30));
        awaitConnected();
        // One frame per value, high byte first: speed 2530 (25.30 km/h), rpm 80, distance 12
        // (x100 m), kcal 350 (/10), watt 1500 (/10), pulse 120, time 12:34
        notify(rx, b(30, 0x09, 0xE2));
        notify(rx, b(45, 0, 80));
        notify(rx, b(75, 0, 12));
        notify(rx, b(90, 0x01, 0x5E));
        notify(rx, b(105, 0x05, 0xDC));
        notify(rx, b(120, 120));
        notify(rx, b(60, 12, 34));
        run(1000);
        SportData d = last();
        assertEquals(25.3f, d.getSpeed(), 0.01f);
        assertEquals(80, d.getRpm());
        assertEquals(1200, d.getDistanceInMeter());
        assertEquals(35, d.getCalorie());
        assertEquals(150, d.getWatt());
        assertEquals(120, d.getHrc());
        assertEquals(12, d.getTimeMinute());
        // The pulse byte is unsigned: 0x96 is 150 bpm
        notify(rx, b(120, 150));
        run(600);
        assertEquals(150, last().getHrc());
        // Level 7: 2D 01 07, checksum 01 + 07
        trainer.setLevel(7);
        awaitWritten(b(0x2D, 0x01, 0x07, 0x08));
    }

    @Test
    public void skandika() {
        BluetoothGattService s = svc(UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"));
        BluetoothGattCharacteristic rx = ch(s, UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"), N);
        ch(s, UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3"), W);
        connect(HometrainerType.Bike_Skandika, s);
        // 0x81: bike, 0..400 W, levels 1..16; the next sport packet completes the connection.
        notify(rx, b(0x5B, 0x81, 0x0C, 0, 0, 0, 0x90, 0x01, 1, 16));
        notify(rx, b(0x5B, 0x85, 0, 0x2C, 0x01, 120, 150));
        awaitConnected();
        assertEquals(16f, connected.getMaxLevel(), 0f);
        trainer.setStartSport();
        run(1000);
        // 0x85: speed 300 (30.0 km/h), pulse 120, watt 150; one second at 30 km/h is 8.3 m
        notify(rx, b(0x5B, 0x85, 0, 0x2C, 0x01, 120, 150));
        SportData d = last();
        assertEquals(30.0f, d.getSpeed(), 0.01f);
        assertEquals(120, d.getHrc());
        assertEquals(150, d.getWatt());
        assertEquals(8, d.getDistanceInMeter());
        // cadence from speed and the 2000 mm roll-out: 50000 cm/min / 628 cm
        assertEquals(79, d.getRpm());
        // Reset and start again before the next packet: the new workout starts from zero.
        trainer.setResetSport();
        trainer.setStartSport();
        run(1000);
        notify(rx, b(0x5B, 0x85, 0, 0x2C, 0x01, 120, 150));
        assertEquals(8, last().getDistanceInMeter());
        // The first 0x83 packet only records the device's own counter (bytes 7, 8: 500 m).
        notify(rx, b(0x5B, 0x83, 0, 0x2C, 0x01, 80, 0, 0xF4, 0x01, 0, 120));
        assertEquals(0, last().getDistanceInMeter());
        // Level 7: 5B C5 06 07, checksum C5+06+07, 5D
        trainer.setLevel(7);
        awaitWritten(b(0x5B, 0xC5, 0x06, 0x07, 0xD2, 0x5D));
    }

    @Test
    public void eHealth() {
        BluetoothGattService s = svc(uuid(0xFFF0));
        BluetoothGattCharacteristic rx = ch(s, uuid(0xFFF1), N);
        ch(s, uuid(0xFFF2), W);
        connect(HometrainerType.Bike_eHealth, s);
        // The connector pings (F2 C0 00 + sum) until the device answers D0, then D1 (levels 1..16), D4.
        awaitWritten(b(0xF2, 0xC0, 0x00, 0xB2));
        notify(rx, sum(0xF2, 0xD0, 0x00, 0));
        notify(rx, sum(0xF2, 0xD1, 0x0C, 0, 1, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        notify(rx, sum(0xF2, 0xD4, 0x01, 0, 0, 0));
        awaitConnected();
        assertEquals(16f, connected.getMaxLevel(), 0f);
        // D3: 10:30 elapsed, distance 120 (x10 m), 35 kcal, 150 W, pulse 120, speed 253 (/10),
        // incline 0, level 5, rpm 80, running
        notify(rx, sum(0xF2, 0xD3, 0x10, 10, 30, 0, 120, 0, 35, 0, 150, 120, 0, 253, 0, 5, 0, 80, 1, 0));
        SportData d = last();
        assertEquals(1200, d.getDistanceInMeter());
        assertEquals(35, d.getCalorie());
        assertEquals(150, d.getWatt());
        assertEquals(120, d.getHrc());
        assertEquals(25.3f, d.getSpeed(), 0.01f);
        assertEquals(80, d.getRpm());
        assertEquals(5f, d.getLevel(), 0f);
        // the clock counts down from 99 minutes: 88:30 left
        assertEquals(88, d.getTimeMinute());
        assertEquals(30, d.getTimeSecond());
        // A frame with a wrong checksum is not taken.
        byte[] bad = sum(0xF2, 0xD3, 0x10, 10, 30, 0, 120, 0, 35, 0, 200, 120, 0, 253, 0, 5, 0, 80, 1, 0);
        bad[19]++;
        notify(rx, bad);
        assertEquals(150, last().getWatt());
        // Level 7: F2 C3 07 04 07 00 00 00 00 00 + sum
        trainer.setLevel(7);
        awaitWritten(b(0xF2, 0xC3, 0x07, 0x04, 0x07, 0, 0, 0, 0, 0, 0xC7));
    }

    /** SmartTreadmill frame: FB, ..., sum of bytes 1 to length-3, FC. */
    static byte[] treadmill(int... values) {
        byte[] m = b(values);
        int s = 0;
        for (int i = 1; i < m.length - 2; i++) s += m[i];
        m[m.length - 2] = (byte) s;
        return m;
    }

    @Test
    public void smartTreadmill() {
        BluetoothGattService s = svc(uuid(0xFFF0));
        BluetoothGattCharacteristic rx = ch(s, uuid(0xFFF1), N);
        ch(s, uuid(0xFFF2), W);
        connect(HometrainerType.Laufband_SmartTreadmill, s);
        // Asks for the device type first: FB 05 A0 00 01 A6 FC
        awaitWritten(b(0xFB, 0x05, 0xA0, 0x00, 0x01, 0xA6, 0xFC));
        // Min/max: speed 1.0..12.0 km/h, incline 0..15
        notify(rx, treadmill(0xFB, 0x0B, 0xA0, 0x02, 120, 10, 15, 0, 0, 0, 0, 0, 0xFC));
        awaitConnected();
        assertEquals(12f, connected.getMaxLevel(), 0f);
        notify(rx, treadmill(0xFB, 0x05, 0xA0, 0x03, 0x01, 0, 0xFC));
        // Running (state 2): target 8.5 km/h at 2 %, speed 8.5, 12:34, distance 120 (x10 m),
        // 350 (/10 kcal), pulse 120
        notify(rx, treadmill(0xFB, 0x10, 0xA1, 0x02, 85, 85, 2, 2, 0, 12, 34, 0, 120, 0x01, 0x5E, 120, 0, 0xFC));
        run(500);
        SportData d = last();
        assertEquals(8.5f, d.getSpeed(), 0.01f);
        assertEquals(12, d.getTimeMinute());
        assertEquals(34, d.getTimeSecond());
        assertEquals(1200, d.getDistanceInMeter());
        assertEquals(35, d.getCalorie());
        assertEquals(120, d.getHrc());
        assertEquals(2f, d.getIncline(), 0f);
        assertEquals(1, d.getAktiv());
        // New target 10 km/h at 3 %: the next status poll carries FB 07 A1 02 01 64 03 + sum, FC
        trainer.setLevelIncline(10f, 3f);
        awaitWritten(b(0xFB, 0x07, 0xA1, 0x02, 0x01, 100, 3, 0x12, 0xFC));
    }

    /** FitShow frame: 02, ..., XOR of bytes 1 to length-3, 03. */
    static byte[] fitShow(int... values) {
        byte[] m = b(values);
        byte x = 0;
        for (int i = 1; i < m.length - 2; i++) x ^= m[i];
        m[m.length - 2] = x;
        return m;
    }

    /** Connects a FitShow bike; 41 02 asks for the limits: maximum level 16, no incline, pause supported. */
    void connectFitShow() {
        BluetoothGattService s = svc(uuid(0xFFF0));
        answerTo = ch(s, uuid(0xFFF1), N);
        ch(s, uuid(0xFFF2), W);
        connect(HometrainerType.Bike_FitShow, s);
        reply(b(0x02, 0x41, 0x02, 0x43, 0x03), fitShow(0x02, 0x41, 0x02, 16, 0, 0x02, 0, 0x03));
        awaitConnected();
    }

    @Test
    public void fitShow() {
        connectFitShow();
        assertEquals(16f, connected.getMaxLevel(), 0f);
        // Level 7, incline 0: 02 44 05 07 00, XOR 46, 03
        trainer.setLevel(7);
        reply(b(0x02, 0x44, 0x05, 0x07, 0x00, 0x46, 0x03), fitShow(0x02, 0x44, 0x05, 0, 0x03));
        // 42 02 running: speed 2530 (/100), level 5, rpm 80, pulse 120, watt 1500 (/10), incline 0
        notify(answerTo, fitShow(0x02, 0x42, 0x02, 0xE2, 0x09, 5, 80, 0, 120, 0xDC, 0x05, 0, 0, 0x03));
        // 43 01 sport data: 754 s, 1200 m, 350 (/10 kcal), 0 steps
        reply(b(0x02, 0x43, 0x01, 0x42, 0x03), fitShow(0x02, 0x43, 0x01, 0xF2, 0x02, 0xB0, 0x04, 0x5E, 0x01, 0, 0, 0, 0x03));
        run(1000);
        SportData d = last();
        assertEquals(25.3f, d.getSpeed(), 0.01f);
        assertEquals(80, d.getRpm());
        assertEquals(120, d.getHrc());
        assertEquals(150, d.getWatt());
        assertEquals(1200, d.getDistanceInMeter());
        assertEquals(35, d.getCalorie());
        assertEquals(12, d.getTimeMinute());
        assertEquals(34, d.getTimeSecond());
    }

    @Test
    public void fitShowDistanceAfterReset() {
        helper.setBikeDiameterOverride(true);
        connectFitShow();
        // Running at 80 rpm: the distance comes from the wheel size and the time.
        notify(answerTo, fitShow(0x02, 0x42, 0x02, 0xE2, 0x09, 5, 80, 0, 120, 0xDC, 0x05, 0, 0, 0x03));
        run(2000);
        int first = last().getDistanceInMeter();
        assertTrue(first > 0);
        // Reset on the device, then a new workout: its distance starts again from 0.
        notify(answerTo, fitShow(0x02, 0x42, 0x00, 0, 0x03));
        run(600);
        notify(answerTo, fitShow(0x02, 0x42, 0x02, 0xE2, 0x09, 5, 80, 0, 120, 0xDC, 0x05, 0, 0, 0x03));
        run(600);
        assertTrue(last().getDistanceInMeter() < first);
    }

    @Test
    public void fitnessDaten() {
        BluetoothGattService s = svc(uuid(0xFFF0));
        BluetoothGattCharacteristic port = ch(s, uuid(0xFFF6), N | W);
        connect(HometrainerType.Bike_FitnessDaten, s);
        // Notifications are switched on in the device through its client configuration descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, port.getDescriptor(uuid(0x2902)).getValue());
        // The device answers on the same characteristic: FC, ..., 1:00, speed 250 (/10),
        // distance 10 (x10 m), kcal 50 (/10), ..., EC
        port.setValue(b(0xFC, 0, 0, 1, 0, 0, 250, 0, 10, 60, 0, 50, 0, 0, 0, 120, 0, 0xEC));
        gattCallback.onCharacteristicRead(gatt, port, BluetoothGatt.GATT_SUCCESS);
        trainer.setStartSport();
        // 3:30, speed 25.3, distance 22, kcal 150: the workout counts from the start values
        port.setValue(b(0xFC, 0, 0, 3, 30, 0, 253, 0, 22, 60, 0, 150, 0, 0, 0, 120, 0, 0xEC));
        gattCallback.onCharacteristicRead(gatt, port, BluetoothGatt.GATT_SUCCESS);
        SportData d = last();
        assertEquals(1, d.getAktiv());
        assertEquals(150, d.getAllTimeInSecond());
        assertEquals(25.3f, d.getSpeed(), 0.01f);
        assertEquals(120, d.getDistanceInMeter());
        assertEquals(10, d.getCalorie());
        // A notified frame is decoded too: 4:00, distance 30, kcal 200, no pulse
        notify(port, b(0xFC, 0, 0, 4, 0, 0, 253, 0, 30, 60, 0, 200, 0, 0, 0, 0, 0, 0xEC));
        assertEquals(180, last().getAllTimeInSecond());
        assertEquals(200, last().getDistanceInMeter());
        // Losing the link during the workout is reported.
        gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(errors.contains(Connector_Error.BluetoothConnection_Lost));
    }
}
