/*
 * Runs one full workout for each simulated trainer type. The parameters tell which types change
 * level and incline, so the increase checks are skipped where that is not simulated. Every type
 * must come back to its start value after the decrease. activateSimulator and manualTarget are
 * static and also used by SensorBleTest to put the active user, trainer and target into
 * AktivSettings. Commands go out on the default EventBus and the main looper is advanced after
 * each; the instance collects every event and reads the newest sample from them. The steps depend
 * on each other: connect, start, adjust, pause, stop, then exit through a second start command.
 */
package com.nordabex.myhomefit.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A workout on each of the four simulated trainers, run by Service_HomeTrainer from the
 * commands the sport screen posts (connect, start, level/incline up and down, pause, stop).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SimulatorWorkoutTest {

    /** type, simulates the level, simulates the incline */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> types() {
        // The name pattern labels each run with its trainer type.
        return Arrays.asList(new Object[][]{
                {HometrainerType.Bike_Simulator, true, false},
                {HometrainerType.RowingMachine_Simulator, true, false},
                {HometrainerType.SpeedBike_Simulator, false, false},
                {HometrainerType.Laufband_Simulator, true, true}});
    }

    private final HometrainerType type;
    private final boolean level;
    private final boolean incline;
    /**
     * A copy-on-write list, so events can be added from other threads while the test reads it.
     */
    private final List<EventBus_Event> events = new CopyOnWriteArrayList<>();
    /**
     * Kept so tearDown can destroy the service. It stays null if the test failed before building
     * it.
     */
    private ServiceController<Service_HomeTrainer> controller;

    public SimulatorWorkoutTest(HometrainerType type, boolean level, boolean incline) {
        this.type = type;
        this.level = level;
        this.incline = incline;
    }

    @Subscribe
    public void onEvent(EventBus_Event event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        EventBus.getDefault().unregister(this);
        AktivSettings.getInstance().clearAll();
    }

    /** The target the target screen hands over for a manual workout: one open section. */
    static SportTarget manualTarget(Hometrainer hometrainer) {
        // Level, incline and watt bounds are copied from the trainer's catalog row. The single
        // section starts at the trainer's minimum incline and minimum level.
        SportTarget target = SportTarget.standard();
        target.setSportTargetMode(SportTargetMode.Target_Time);
        target.setMinLevel(hometrainer.getMinLevel());
        target.setMaxLevel(hometrainer.getMaxLevel());
        target.setMinIncline(hometrainer.getMinIncline());
        target.setMaxIncline(hometrainer.getMaxIncline());
        target.setMinWatt(hometrainer.getMinWatt());
        target.setMaxWatt(hometrainer.getMaxWatt());
        Program program = new Program();
        program.setTyp(ProgramTyp.Manuell);
        ArrayList<ProgramExtProgramItem> items = new ArrayList<>();
        items.add(new ProgramExtProgramItem(3, ProgramBereichTyp.Undefiniert, 0.0f, ProgramZielTyp.Undefiniert, 0.0f,
                hometrainer.getMinIncline(), hometrainer.getMinLevel(), 0));
        program.setProgramExtItems(items);
        target.setProgram(program);
        return target;
    }

    /** The simulator row of the trainer catalog as the active trainer of a user. */
    static Hometrainer activateSimulator(Context context, HometrainerType type) {
        Database_Fixed databaseFixed = new Database_Fixed(context);
        // Looks up the catalog id for the protocol type, then its row. The assert names the type
        // if the catalog has no row for it.
        Hometrainer hometrainer = databaseFixed.getData_HomeTrainer_for_ID(databaseFixed.getHomeTrainer_Universal_ID_with_Protocol(type));
        assertNotNull("catalog row for " + type, hometrainer);
        hometrainer.setBluetoothInfo(new BluetoothInfo("Simulator", "00:00:00:00:00:01", 0, 0, null));
        User user = new User();
        // User uid 1 at 75 kg. These three AktivSettings entries are cleared again by each
        // tearDown.
        user.setUid(1);
        user.setWeight(75);
        AktivSettings.getInstance().setAktivUser(user);
        AktivSettings.getInstance().setAktivHometrainer(hometrainer);
        AktivSettings.getInstance().setZielSportTarget(manualTarget(hometrainer));
        return hometrainer;
    }

    private SportData lastSportData() {
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i).index == Event.MSG_SPORTDATA) return events.get(i).sportData;
        return null;
    }

    private EventBus_Event last(Event index) {
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i).index == index) return events.get(i);
        return null;
    }

    /**
     * Each command is followed by 2 s of main-looper time, which at one sample every 450 ms leaves
     * at least one new sample for the caller to read.
     */
    private void post(Event index) {
        EventBus.getDefault().post(new EventBus_Event(index));
        tick(2);
    }

    private void post(Event index, float value) {
        // Sends the value with the program position of the newest sample. lastSportData must not
        // be null, so a sample must already have been posted.
        EventBus.getDefault().post(new EventBus_Event(index, value, lastSportData().getProgramPos()));
        tick(2);
    }

    private static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the commands queued on the service's own thread. */
    private static void idleAllLoopers() {
        // Idling the main looper alone is not enough, because the exit command is handled on
        // another looper, so every looper is idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    @Test
    public void workout() {
        Context context = RuntimeEnvironment.getApplication();
        activateSimulator(context, type);
        EventBus.getDefault().register(this);

        // The first start command carries no command extra. The exit later reuses the same
        // controller with KEY_SERVICECOMMAND set to 1.
        controller = Robolectric.buildService(Service_HomeTrainer.class, new Intent(context, Service_HomeTrainer.class)).create().startCommand(0, 1);

        post(Event.SPORT_CONNECT);
        assertNotNull(last(Event.RESULT_SPORT_CONNECTED));
        // Aktiv 0 means connected but not running. The later checks show 1 while running and 2
        // while paused.
        assertEquals(0, lastSportData().getAktiv());

        // Counted before the start, so only the samples sent after SPORT_START are measured.
        int before = (int) events.stream().filter(e -> e.index == Event.MSG_SPORTDATA).count();
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_START));
        tick(3);
        int ticks = (int) events.stream().filter(e -> e.index == Event.MSG_SPORTDATA).count() - before;
        // 3 s at one sample every 450 ms gives 6 samples, since 6 x 450 = 2700 ms, and that is the
        // lower bound checked.
        assertTrue("ticks: " + ticks, ticks >= 6);  // one every 450 ms
        assertEquals(1, lastSportData().getAktiv());

        float startLevel = lastSportData().getLevel();
        post(Event.SPORT_LEVEL_INC, 1f);
        // The increase is checked only where the level is simulated. The decrease back to the
        // start level is checked for every type.
        if (level) assertEquals(startLevel + 1f, lastSportData().getLevel(), 0.01f);
        post(Event.SPORT_LEVEL_DEC, 1f);
        assertEquals(startLevel, lastSportData().getLevel(), 0.01f);
        float startIncline = lastSportData().getIncline();
        post(Event.SPORT_INCLINE_INC, 1f);
        if (incline) assertEquals(startIncline + 1f, lastSportData().getIncline(), 0.01f);
        post(Event.SPORT_INCLINE_DEC, 1f);
        assertEquals(startIncline, lastSportData().getIncline(), 0.01f);

        post(Event.SPORT_PAUSE);
        assertEquals(2, lastSportData().getAktiv());
        post(Event.SPORT_STOP);
        assertEquals(0, lastSportData().getAktiv());

        // the sport screen's exit command: final write, then the service hands back the event uid
        controller.withIntent(new Intent(context, Service_HomeTrainer.class)
                .putExtra(Service_HomeTrainer.KEY_SERVICECOMMAND, 1)).startCommand(0, 2);
        idleAllLoopers();
        // data_long_1 of the exit result holds the event uid. It must be positive and have stored
        // sport data rows.
        EventBus_Event exit = last(Event.RESULT_SPORTACTIVITY_EXIT);
        assertNotNull(exit);
        assertTrue(exit.data_long_1 > 0);
        // Closed by try-with-resources after the row count is read.
        try (Cursor cursor = new Database_Event(context).getAll_SportData_For_EventUID(exit.data_long_1)) {
            assertTrue(cursor.getCount() > 0);
        }
    }
}
