/*
 * Runs one end-to-end broadcast workout. The simulator bike is made active with broadcast level
 * enabled, and the test fakes the Bluetooth permissions and adapter. It then leaves the hub for
 * the broadcast explanation and comes back, which starts Service_Broadcast_FTMS and SportActivity.
 * From then on the test acts as the BLE client: it calls the GATT server callback directly,
 * decodes Indoor Bike Data notifications, and compares them with the simulator sport data
 * collected from EventBus. A Set Target Power write is sent, after which the workout is paused,
 * stopped and exited, and the history icon is checked. Started services are taken from the shadow
 * application's queue in order and driven by hand.
 */
package com.nordabex.myhomefit.Service;

import static com.nordabex.myhomefit.Activity.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.nordabex.myhomefit.Activity.Broadcast.BroadcastExplainActivity;
import com.nordabex.myhomefit.Activity.EventList.EventListActivity;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Activity.SportActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fragment.FieldBroadcast;
import com.nordabex.myhomefit.Fragment.FieldSportBig;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.Uuids;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app acts as a BLE fitness machine (FTMS) for other apps. The hub's broadcast entry
 * shows the explanation; back from it the active trainer broadcasts and the sport screen runs a
 * broadcast workout, which a client follows and steers.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastFtmsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write so lastSportData and the waitFor loops can iterate it while the subscriber
     * keeps appending.
     */
    private final List<EventBus_Event> events = new CopyOnWriteArrayList<>();
    /**
     * Every activity and service built here is recorded so tearDown can close or destroy it.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    /**
     * Registered in the test before the hub starts; it keeps every event, and callers filter by
     * index.
     */
    @Subscribe
    public void onEvent(EventBus_Event event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> activity : activities) activity.close();
        for (ServiceController<?> service : services) service.destroy();
        EventBus.getDefault().unregister(this);
        ScreenTestSupport.reset();
    }

    /**
     * Scans from the newest event. It returns null until the first MSG_SPORTDATA arrives, which is
     * why the wait at 422 checks for null first.
     */
    private SportData lastSportData() {
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i).index == Event.MSG_SPORTDATA) return events.get(i).sportData;
        return null;
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /**
     * Takes the next intent from the started-service queue and asserts its class, so services must
     * be consumed in the order they were started. startId 1 is used for this first command; later
     * trainer commands use 2.
     */
    private <T extends android.app.Service> ServiceController<T> run(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    /**
     * Searches every registered service. For example, 0x2AD8 returns the Supported Power Range
     * characteristic, and an absent one fails with its hex id.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattServer server, int uuid) {
        for (BluetoothGattService service : server.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(Uuids.uuid16(uuid));
            if (c != null) return c;
        }
        throw new AssertionError("no characteristic " + Integer.toHexString(uuid));
    }

    /** The 16-bit field an Indoor Bike Data packet announces with this flag bit (cadence 2, power 6), or -1. */
    private static int field(byte[] packet, int bit) {
        // Flags are the first two bytes, little-endian, and fields start at byte 2. Sizes follow
        // the FTMS order: speed, average speed, cadence, average cadence, a 3-byte total distance,
        // and resistance. For flags 0x0044, bit 0 is clear so speed is present (pos 2 to 4),
        // cadence sits at 4, and with bits 3 to 5 clear, power sits at 6. The loop returns at b ==
        // bit before it could index sizes[6].
        int flags = (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8, pos = 2;
        int[] sizes = {2, 2, 2, 2, 3, 2};
        for (int b = 0; b <= bit; b++) {
            boolean present = ((flags >> b) & 1) == (b == 0 ? 0 : 1);   // bit 0 set: no speed
            if (b == bit) return present ? (packet[pos] & 0xFF) | (packet[pos + 1] & 0xFF) << 8 : -1;
            if (present) pos += sizes[b];
        }
        return -1;
    }

    @Test
    public void hubStartsABroadcastWorkoutThatAClientFollowsAndSteers() {
        ScreenTestSupport.reset();   // database helpers of this test's application, not of an earlier test
        ScreenTestSupport.activeSimulatorBike(app);
        // the trainer's stored broadcast settings: the client may set the resistance and power
        Database_Allgemein_Equipment equipment = new Database_Allgemein_Equipment(app);
        Hometrainer stored = equipment.getData_HomeTrainer_Aktiv_from_Equipment(new Database_Allgemein_User(app).getAktiv_User().getUid());
        stored.setBroadcastLevel(true);
        // Written back so the broadcast service reads the enabled level from the stored trainer.
        equipment.updateData_HomeTrainer_in_Equipment(stored);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Registered before the hub starts so no sport data event is missed.
        EventBus.getDefault().register(this);

        // hub -> explanation -> back: the hub comes to the front again and gets the result
        ActivityController<MainActivity> mainController = ScreenTestSupport.startMain();
        activities.add(mainController);
        MainActivity main = mainController.get();
        // The first started service must be the trainer; run asserts this.
        ServiceController<Service_HomeTrainer> trainer = run(Service_HomeTrainer.class);   // the hub connects the trainer
        main.findViewById(R.id.main_activity_btn_broadcast).performClick();
        ShadowActivity.IntentForResult explain = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BroadcastExplainActivity.class.getName(), explain.intent.getComponent().getClassName());
        assertEquals(Constants.REQUESTCODE_BROADCASTEXPLAINACTIVITY, explain.requestCode);
        // Follows Android's return order: the hub is stopped while the explanation runs, then
        // restarts, gets the result before onResume, and resumes. The cancelled result with null
        // data is what the back press yields.
        mainController.pause().stop();
        open(BroadcastExplainActivity.class, explain.intent).onBackPressed();
        mainController.restart();
        shadowOf(main).receiveResult(explain.intent, Activity.RESULT_CANCELED, null);
        mainController.resume();
        ScreenTestSupport.idle();

        // the broadcast service registers its GATT services one after the other, then advertises
        ServiceController<Service_Broadcast_FTMS> broadcast = run(Service_Broadcast_FTMS.class);
        SportActivity sport = open(SportActivity.class, shadowOf(main).getNextStartedActivity());
        // Every further queued start command goes to the trainer service.
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; )
            trainer.withIntent(command).startCommand(0, 2);
        // mGattServer is private, so it is read by reflection; the wait also needs the first sport
        // data.
        waitFor(() -> ReflectionHelpers.getField(broadcast.get(), "mGattServer") != null && lastSportData() != null);
        BluetoothGattServer server = ReflectionHelpers.getField(broadcast.get(), "mGattServer");
        ShadowBluetoothGattServer shadowServer = shadowOf(server);
        BluetoothGattServerCallback callback = shadowServer.getGattServerCallback();
        Set<UUID> confirmed = new HashSet<>();
        // Each round confirms, once per UUID, every service added so far; the idle lets the
        // broadcast service add its next one. Ten rounds cover the chain, after which exactly one
        // advertising set must have been requested.
        for (int round = 0; round < 10; round++) {
            for (BluetoothGattService service : server.getServices())
                if (confirmed.add(service.getUuid())) callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
            ScreenTestSupport.idle();
        }
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount());
        assertTrue(AktivSettings.getInstance().getAktivHometrainer().isBroadcastAktiv());

        // swiped up from the normal layout, the big one shows the broadcast panel
        View time = sport.findViewById(R.id.activity_sport_layer_main).findViewById(R.id.fragmentFieldTime);
        // A 50 ms swipe from y 2000 to y 0 on the time field switches to the big layout.
        time.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 2000, 0));
        time.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 0, 0));
        waitFor(() -> sport.getSupportFragmentManager().findFragmentByTag("tag_fieldSport") instanceof FieldSportBig);
        Fragment big = sport.getSupportFragmentManager().findFragmentByTag("tag_fieldSport");
        assertTrue(big.getChildFragmentManager().findFragmentByTag("TAG_FIELDBROADCAST") instanceof FieldBroadcast);

        // a client connects (after a failed attempt), reads the power range (min, max, step in watt) and subscribes to Indoor Bike Data
        BluetoothDevice client = adapter.getRemoteDevice("11:22:33:44:55:66");
        callback.onConnectionStateChange(client, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);   // a first attempt fails
        callback.onConnectionStateChange(client, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Response bytes are little-endian: 25 0 is 25 W minimum, 0x90 0x01 is 400 W maximum, and
        // 5 0 is a 5 W step.
        callback.onCharacteristicReadRequest(client, 1, 0, characteristic(server, 0x2AD8));
        assertArrayEquals(new byte[]{25, 0, (byte) 0x90, 1, 5, 0}, shadowServer.getResponses().get(shadowServer.getResponses().size() - 1));
        BluetoothGattCharacteristic bikeData = characteristic(server, 0x2AD2);
        // Writing ENABLE_NOTIFICATION_VALUE to the 0x2902 client configuration descriptor
        // subscribes the client.
        callback.onDescriptorWriteRequest(client, 2, bikeData.getDescriptor(Uuids.uuid16(0x2902)), false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        // the workout starts on the sport screen; the client gets the simulator's cadence and power
        View start = big.getView().findViewById(R.id.fragmentFieldBtnStart).findViewById(R.id.fieldButton_Einzel);
        waitFor(start::isEnabled);
        start.performClick();
        Set<String> simulated = new HashSet<>();
        // Holds the raw cadence and the power, both -1 until seen.
        int[] received = {-1, -1};
        waitFor(() -> {
            // the data may take two notifications; each is sent when the previous one is confirmed
            byte[] packet = bikeData.getValue();
            // Cadence is sent in 0.5 rpm units, so the simulator's rpm is doubled for comparison.
            // A match with any earlier simulated pair counts, since notifications lag the events.
            if (packet != null && field(packet, 2) >= 0) received[0] = field(packet, 2);
            if (packet != null && field(packet, 6) >= 0) received[1] = field(packet, 6);
            callback.onNotificationSent(client, BluetoothGatt.GATT_SUCCESS);
            for (EventBus_Event event : events)
                if (event.index == Event.MSG_SPORTDATA) simulated.add(event.sportData.getRpm() * 2 + "/" + event.sportData.getWatt());
            return received[1] > 0 && simulated.contains(received[0] + "/" + received[1]);
        });

        // its Set Target Power (200 W) becomes the simulator's target
        callback.onCharacteristicWriteRequest(client, 3, characteristic(server, 0x2AD9), false, true, 0, new byte[]{0x05, (byte) 200, 0});
        // Waits until the program item currently running has a base watt of 200.
        waitFor(() -> lastSportData().getSportTarget().getProgram().getProgramExtItems().get(lastSportData().getProgramPos()).getBasisWatt() == 200);

        // pause, stop, exit: the workout is written and the broadcast ends with it
        start.performClick();
        waitFor(() -> lastSportData().getAktiv() == 2);
        View stop = big.getView().findViewById(R.id.fragmentFieldBtnStop).findViewById(R.id.fieldButton_Einzel);
        stop.performClick();
        waitFor(() -> lastSportData().getAktiv() == 0);
        // The second stop click leaves the screen and starts one more service command, which is
        // handed to the trainer.
        stop.performClick();
        trainer.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitFor(sport::isFinishing);
        Set<String> stopped = new HashSet<>();
        // Collects every stopped service; the broadcast service must be among them.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(intent.getComponent().getClassName());
        assertTrue(stopped.contains(Service_Broadcast_FTMS.class.getName()));

        // the history lists it as a broadcast workout
        main.findViewById(R.id.main_activity_btn_history).performClick();
        EventListActivity history = open(EventListActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView rows = history.findViewById(R.id.eventlist);
        // Exactly one recorded workout must be listed.
        waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == 1);
        ImageView icon = rows.getChildAt(0).findViewById(R.id.chartEventListitem_Image);
        // The row's icon must have been created from the broadcast drawable.
        assertEquals(R.drawable.icon_color_advertise, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
