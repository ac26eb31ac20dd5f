package com.nordabex.myhomefit.Activity.ProgramList;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.TestDb;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared set-up of the program and target tests: a user whose active trainer is the simulated
 * bike of the catalog, and the main screen started on it.
 */
public final class P6TestSupport {

    private P6TestSupport() {
    }

    public static void activeSimulatorBike(Context context) {
        Database_Allgemein_User dbUser = new Database_Allgemein_User(context);
        User user = new User();
        user.setName("Test");
        user.setWeight(75);
        long uid = dbUser.insertData_User(user);
        dbUser.setUser_AktivUID(uid);
        Database_Fixed fixed = new Database_Fixed(context);
        Hometrainer hometrainer = fixed.getData_HomeTrainer_for_ID(fixed.getHomeTrainer_Universal_ID_with_Protocol(HometrainerType.Bike_Simulator));
        hometrainer.setBluetoothInfo(new BluetoothInfo("Simulator", "00:00:00:00:00:01", 0, 0, null));
        Database_Allgemein_Equipment equipment = new Database_Allgemein_Equipment(context);
        long eq = equipment.insertData_HomeTrainer_in_Equipment(uid, hometrainer);
        equipment.setEquipment_Aktiv(uid, eq, EquipmentType.Hometrainer);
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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tearDown() {
        AktivSettings.getInstance().clearAll();
        TestDb.reset();
    }
}
