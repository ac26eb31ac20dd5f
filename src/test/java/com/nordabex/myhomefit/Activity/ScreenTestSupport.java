package com.nordabex.myhomefit.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Service_HomeTrainer;
import com.nordabex.myhomefit.TestDb;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared set-up of the screen tests: fresh singletons per test, an active trainer, the main screen,
 * the next started screen, taps on list rows and dialog items.
 */
public final class ScreenTestSupport {
    private ScreenTestSupport() {}

    private static ActivityController<SportActivity> sport;
    private static ServiceController<Service_HomeTrainer> service;

    /** Drops the process-wide DB helpers and the active settings, so no state leaks into the next test. */
    public static void reset() {
        if (sport != null) sport.pause().stop().destroy();
        if (service != null) service.destroy();
        sport = null;
        service = null;
        TestDb.reset();
        AktivSettings.getInstance().clearAll();
        AktivSettings.getInstance().removeSingelton();
    }

    /** Adds a catalog model to the user's equipment as the active trainer (what the catalog screen does). */
    public static long addActiveTrainer(Context context, long userUid, int hometrainerId) {
        Hometrainer trainer = new Database_Fixed(context).getData_HomeTrainer_for_ID(hometrainerId);
        trainer.setBluetoothInfo(new BluetoothInfo(trainer.getBezeichnung(), "00:00:00:00:00:00", 0, 0, null));
        Database_Allgemein_Equipment db = new Database_Allgemein_Equipment(context);
        long uid = db.insertData_HomeTrainer_in_Equipment(userUid, trainer);
        db.setEquipment_Aktiv(userUid, uid, EquipmentType.Hometrainer);
        return uid;
    }

    public static void activeSimulatorBike(Context context) {
        activeTrainer(context, HometrainerType.Bike_Simulator);
    }

    /** The active user with the catalog model of this type as active trainer (as the equipment screen leaves it). */
    public static Hometrainer activeTrainer(Context context, HometrainerType type) {
        Database_Allgemein_User dbUser = new Database_Allgemein_User(context);
        User user = new User();
        user.setName("Test");
        user.setWeight(75);
        long uid = dbUser.insertData_User(user);
        dbUser.setUser_AktivUID(uid);
        Database_Fixed fixed = new Database_Fixed(context);
        Hometrainer hometrainer = fixed.getData_HomeTrainer_for_ID(fixed.getHomeTrainer_Universal_ID_with_Protocol(type));
        hometrainer.setBluetoothInfo(new BluetoothInfo("Simulator", "00:00:00:00:00:01", 0, 0, null));
        Database_Allgemein_Equipment equipment = new Database_Allgemein_Equipment(context);
        long eq = equipment.insertData_HomeTrainer_in_Equipment(uid, hometrainer);
        equipment.setEquipment_Aktiv(uid, eq, EquipmentType.Hometrainer);
        return equipment.getData_HomeTrainer_Aktiv_from_Equipment(uid);
    }

    /**
     * An FTMS bike at this address: it answers each connection the app opens (indoor bike data and
     * control point) and then sends 25 km/h, 80 rpm, 100 W, 10 kcal and heart rate 120 every half second.
     */
    public static void ftmsBike(String address) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothGattService ftms = new BluetoothGattService(uuid(0x1826), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic bikeData = characteristic(ftms, 0x2AD2, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(ftms, 0x2AD9, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            BluetoothGatt gatt;

            public void run() {
                // the app's latest connection (closed ones of earlier tests stay in the device's list)
                List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
                BluetoothGatt latest = gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
                if (latest != null && latest != gatt && !shadowOf(latest).isClosed()) {
                    gatt = latest;
                    shadowOf(gatt).addDiscoverableService(ftms);
                    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                } else if (gatt != null) {
                    bikeData.setValue(new byte[]{0x44, 0x03, (byte) 0xC4, 0x09, (byte) 0xA0, 0x00, 0x64, 0x00, 0x0A, 0x00, 0x58, 0x02, 0x0A, 120});
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, bikeData);
                }
                main.postDelayed(this, 500);
            }
        });
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", id));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), 0));
        service.addCharacteristic(c);
        return c;
    }

    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** The activity the given one started last, built and resumed. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + cls.getSimpleName() + " but got " + intent);
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c;
    }

    /**
     * The sport screen that {@code from} started, with the workout service it starts (run as the
     * system would), connected to the simulator and started with the start button. Its text once
     * the first running second shows.
     */
    public static String startWorkout(Activity from) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sport = next(from, SportActivity.class);
        service = Robolectric.buildService(Service_HomeTrainer.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        View root = sport.get().findViewById(R.id.activity_sport_layer_main);
        run(1000);
        root.findViewById(R.id.fragmentFieldBtnStart).findViewById(R.id.fieldButton_Einzel).performClick();
        run(1000);
        return texts(root, new StringBuilder()).toString();
    }

    /** Lets the loopers run for millis; the simulator counts in wall-clock time, so that passes too. */
    private static void run(long millis) {
        for (long t = 0; t < millis; t += 100) tick(100);
    }

    /** One step of the service threads and the main looper, with as much wall-clock time. */
    public static void tick(long millis) {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Ticks until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) tick(100);
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    private static StringBuilder texts(View view, StringBuilder sb) {
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), sb);
        return sb;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row at position the way a finger does (down, up, then the single-tap timeout). */
    public static void tapRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /** Position of the first row whose view holds text, or -1. */
    public static int findRow(RecyclerView list, int textViewId, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(i);
            TextView tv = vh.itemView.findViewById(textViewId);
            if (text.contentEquals(tv.getText())) return i;
        }
        return -1;
    }

    /** Clicks the item with this text in the latest list dialog. */
    public static void clickDialogItem(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.contentEquals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no dialog item " + text);
    }

    public static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
