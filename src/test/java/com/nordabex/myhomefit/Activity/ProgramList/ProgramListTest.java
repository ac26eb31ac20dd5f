/*
 * A Robolectric test runs a standard catalog program from the hub to the simulated trainer. It
 * checks that both list pages show as many rows as the catalog queries filtered for the active
 * trainer return, then picks program 1 and sets a one-minute time on the target screen. After
 * confirming, it drives the service by posting connect and start events directly while recording
 * every MSG_SPORTDATA payload. Level assertions read the newest recorded sample, and because the
 * simulator measures real elapsed time, the test mixes looper time with Thread.sleep to reach the
 * second segment.
 */
package com.nordabex.myhomefit.Activity.ProgramList;

import static com.nordabex.myhomefit.Activity.ScreenTestSupport.activeSimulatorBike;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.idle;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.next;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Activity.ProgramList.Program.ProgramExtFragment;
import com.nordabex.myhomefit.Activity.ProgramList.Program.ProgramStdFragment;
import com.nordabex.myhomefit.Activity.ProgramList.Program.ProgramStdItem;
import com.nordabex.myhomefit.Activity.SportActivity;
import com.nordabex.myhomefit.Activity.Target.TargetActivity;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.EventBus.EventBus_Constants.Event;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Service_HomeTrainer;

import eu.davidea.flexibleadapter.FlexibleAdapter;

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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Standard and interval programs — the lists show the catalog's programs; a chosen program
 * becomes the target and runs on the simulated trainer, whose level follows the program.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramListTest {

    /**
     * Copy-on-write, so the test can read samples while the subscriber appends.
     */
    private final List<SportData> sportData = new CopyOnWriteArrayList<>();
    private ServiceController<Service_HomeTrainer> service;

    @Subscribe
    public void onEvent(EventBus_Event event) {
        // Only sport-data events are kept; each carries one sample.
        if (event.index == Event.MSG_SPORTDATA) sportData.add(event.sportData);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        EventBus.getDefault().unregister(this);
        ScreenTestSupport.reset();
    }

    /**
     * Returns the first attached fragment of that class and fails the test with its name if none
     * is attached.
     */
    static <T extends Fragment> T page(ProgramListActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    static FlexibleAdapter<?> adapter(Fragment fragment) {
        return (FlexibleAdapter<?>) ((RecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getAdapter();
    }

    private static int count(Cursor cursor) {
        // The cursor passed in is closed once it has been counted.
        try (Cursor c = cursor) {
            return c.getCount();
        }
    }

    /**
     * Advances the main looper's clock by whole seconds, running the tasks due in that span.
     */
    private static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void levelProgramRunsOnTheSimulatedTrainer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        activeSimulatorBike(context);
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.main_activity_btn_programs).performClick();
        ProgramListActivity list = next(main.get(), ProgramListActivity.class).get();

        Hometrainer hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        ProgramStdFragment std = page(list, ProgramStdFragment.class);
        // Both pages must list exactly as many rows as their filtered catalog queries return.
        assertEquals(count(new Database_Fixed(context).getFilteredData_ProgramSTD(hometrainer)), adapter(std).getItemCount());
        assertEquals(count(new Database_Fixed(context).getList_FilteredDataExt(hometrainer)), adapter(page(list, ProgramExtFragment.class)).getItemCount());

        // "Hill" (catalog program 1): ten segments over the chosen time
        int position = -1;
        // The last matching row wins; position stays -1 if program 1 is absent.
        for (int i = 0; i < adapter(std).getItemCount(); i++)
            if (((ProgramStdItem) adapter(std).getItem(i)).getProgramID() == 1) position = i;
        std.onItemClick(null, position);
        idle();
        TargetActivity target = next(list, TargetActivity.class).get();
        target.findViewById(R.id.txtTargetActivity_Time).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberpicker_2_picker_1)).setValue(1);
        ((NumberPicker) dialog.findViewById(R.id.numberpicker_2_picker_2)).setValue(0);
        // The pickers hold 1 and 0, which the assertion below reads back as 60 seconds.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        target.findViewById(R.id.btnTargetActivity_Ok).performClick();
        idle();

        // The target screen's result is fed to the list by hand, since Robolectric does not pass
        // results between activities.
        shadowOf(list).receiveResult(new Intent(list, TargetActivity.class), shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        // The sport screen is only checked as started; the test then drives the service itself.
        assertEquals(SportActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        SportTarget run = AktivSettings.getInstance().getZielSportTarget();
        assertEquals(SportTargetMode.Target_Time, run.getSportTargetMode());
        assertEquals(60, run.getTimeInSekunden());

        // the workout: 6 s per segment; the simulated bike takes each segment's level
        EventBus.getDefault().register(this);
        service = Robolectric.buildService(Service_HomeTrainer.class, new Intent(context, Service_HomeTrainer.class)).create().startCommand(0, 1);
        // The connect and start steps are posted on the bus instead of coming from a screen.
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_CONNECT));
        tick(2);
        EventBus.getDefault().post(new EventBus_Event(Event.SPORT_START));
        tick(2);
        // After 2 s the newest sample is still in the first segment.
        assertEquals(2f, sportData.get(sportData.size() - 1).getLevel(), 0.01f);
        // the simulator counts wall-clock time: the second segment begins after 6 s
        SportData last = sportData.get(sportData.size() - 1);
        // Up to 40 rounds of 250 ms real sleep plus 1 s of looper time give at least 10 s of
        // wall-clock time, more than the 60 s / 10 = 6 s segment; the loop stops once programPos
        // reaches 1, the zero-based second segment.
        for (int i = 0; i < 40 && last.getProgramPos() < 1; i++) {
            Thread.sleep(250);
            tick(1);
            last = sportData.get(sportData.size() - 1);
        }
        // Fails if all 40 rounds pass without the second segment.
        assertEquals(1, last.getProgramPos());
        tick(2);
        // The newest sample now carries the second segment's level.
        assertEquals(4f, sportData.get(sportData.size() - 1).getLevel(), 0.01f);
    }
}
