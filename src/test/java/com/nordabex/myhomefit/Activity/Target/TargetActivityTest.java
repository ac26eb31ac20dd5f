/*
 * Robolectric tests drive the target-workout flow the way a user would: openTarget clicks the main
 * screen's target button, picks a mode from the chooser dialog and takes the TargetActivity that
 * the main screen started. Values and times are set through the NumberPickers of the dialogs that
 * the text fields open, and each dialog is confirmed with its positive button. The target under
 * edit, and the one to be run, are both read from
 * AktivSettings.getInstance().getZielSportTarget(). After OK, the result is handed to the main
 * screen with receiveResult, and the test checks which screen it starts next.
 */
package com.nordabex.myhomefit.Activity.Target;

import static com.nordabex.myhomefit.Activity.ScreenTestSupport.activeSimulatorBike;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.idle;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.next;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Activity.SportActivity;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A target workout from the main screen — choose the mode, set the value, warm-up and
 * cool-down, confirm; the sport screen starts with that target. Values out of range are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetActivityTest {

    /**
     * Runs after every test, because all of them share the main-screen helpers and the
     * AktivSettings singleton.
     */
    @After
    public void tearDown() {
        ScreenTestSupport.reset();
    }

    /** Main screen → "Target workout" → mode number {@code which} of the chooser. */
    private static TargetActivity openTarget(ActivityController<MainActivity> main, int which) {
        // The chooser is an AlertDialog list, and which is the item index; the tests use 1 for
        // watt, 5 for speed and 0 before editing the time limit.
        main.get().findViewById(R.id.main_activity_btn_target).performClick();
        idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(which);
        idle();
        // next returns a controller for the TargetActivity that the main screen launched, and
        // get() yields the activity itself.
        return next(main.get(), TargetActivity.class).get();
    }

    /**
     * Returns whichever dialog opened last, so each caller must open the dialog it wants
     * immediately before using this.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** What a user turning the wheel does: the picker takes the next value and reports it. */
    private static void turnUp(NumberPicker picker) throws Exception {
        // NumberPicker.setValue does not notify the value-change listener, but the private
        // setValueInternal with notify set to true does. This makes the dialog react as it would
        // to a real turn of the wheel, so it can disable OK.
        Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        m.setAccessible(true);
        m.invoke(picker, picker.getValue() + 1, true);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals text exactly. It finds
     * messages shown inside the activity's own layout.
     */
    private static boolean shows(android.view.View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void wattTargetWithWarmUpAndCoolDownStartsTheWorkout() {
        // A simulator bike is made active first, so the main screen has a trainer for the target
        // workout.
        Context context = RuntimeEnvironment.getApplication();
        activeSimulatorBike(context);
        ActivityController<MainActivity> main = startMain();
        TargetActivity target = openTarget(main, 1);

        // 150 W through the value picker
        target.findViewById(R.id.txtTargetActivity_Value).performClick();
        idle();
        ((NumberPicker) dialog().findViewById(R.id.numberpicker_1_picker_1)).setValue(150);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("150", ((TextView) target.findViewById(R.id.txtTargetActivity_Value)).getText().toString());

        // Each click toggles a phase on. The phase durations are read from the target under edit
        // before OK builds the program from them.
        target.findViewById(R.id.chkTargetActivity_WarmUp).performClick();
        target.findViewById(R.id.chkTargetActivity_CoolDown).performClick();
        SportTarget set = AktivSettings.getInstance().getZielSportTarget();
        int training = set.getTimeInSekunden();
        int warmUp = set.getWarmUpInSekunden();
        int coolDown = set.getCoolDownInSekunden();

        // OK finishes the screen with RESULT_OK, which the main screen needs before it starts the
        // sport screen.
        target.findViewById(R.id.btnTargetActivity_Ok).performClick();
        idle();
        ShadowActivity shadowTarget = shadowOf(target);
        assertEquals(Activity.RESULT_OK, shadowTarget.getResultCode());

        SportTarget run = AktivSettings.getInstance().getZielSportTarget();
        assertEquals(SportTargetMode.Target_Watt, run.getSportTargetMode());
        assertEquals(150, run.getWatt());
        // With both phases on, the program starts with a warm-up item whose range value is the
        // warm-up seconds and ends with a cool-down item.
        ArrayList<ProgramExtProgramItem> items = run.getProgram().getProgramExtItems();
        assertEquals(ProgramZielTyp.WarmUp, items.get(0).getZielTyp());
        assertEquals(warmUp, (int) items.get(0).getBereichWert());
        assertEquals(ProgramZielTyp.CoolDown, items.get(items.size() - 1).getZielTyp());
        // The run's total is all three parts added. For example, 600 s of training with 300 s of
        // each phase would run 1200 s.
        assertEquals(training + warmUp + coolDown, run.getTimeInSekunden());
        // the target is kept for the trainer
        assertEquals(150, new Database_Allgemein_Equipment(context)
                .getData_Target_From_HomeTrainer_In_Equipment(AktivSettings.getInstance().getAktivHometrainer()).getWatt());

        // the main screen starts the sport screen as a new workout, with no recovery check
        Intent request = new Intent(main.get(), TargetActivity.class);
        // receiveResult delivers TargetActivity's code and intent to MainActivity as the answer to
        // that request.
        shadowOf(main.get()).receiveResult(request, shadowTarget.getResultCode(), shadowTarget.getResultIntent());
        Intent sport = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SportActivity.class.getName(), sport.getComponent().getClassName());
        // The default of true makes both checks fail if an extra is missing, so each extra must be
        // present and false.
        assertFalse(sport.getBooleanExtra("intent_show_countdown", true));
        assertFalse(sport.getBooleanExtra("intent_finish", true));
    }

    @Test
    public void speedTargetIsShownInKmPerHourOnTheSportScreen() {
        activeSimulatorBike(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> main = startMain();
        TargetActivity target = openTarget(main, 5);
        // 30.0 km/h: the picker counts in tenths
        target.findViewById(R.id.txtTargetActivity_Value).performClick();
        idle();
        ((NumberPicker) dialog().findViewById(R.id.numberpicker_1_picker_1)).setValue(300);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        target.findViewById(R.id.btnTargetActivity_Ok).performClick();
        idle();
        // the main screen comes back, gets the result, then resumes
        main.pause().stop().restart();
        shadowOf(main.get()).receiveResult(new Intent(main.get(), TargetActivity.class), shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        main.resume();
        String screen = ScreenTestSupport.startWorkout(main.get());
        assertTrue(screen, screen.contains("Target 30.0|"));
    }

    @Test
    public void timeOutOfRangeIsRefused() throws Exception {
        activeSimulatorBike(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> main = startMain();
        TargetActivity target = openTarget(main, 0);
        target.findViewById(R.id.chkTargetActivity_WarmUp).performClick();
        target.findViewById(R.id.chkTargetActivity_CoolDown).performClick();
        // The time limit counts the phases, so the training time may use only what
        // MAX_TIME_IN_SECOND leaves after warm-up and cool-down.
        int warmCool = AktivSettings.getInstance().getZielSportTarget().getWarmUpInSekunden()
                + AktivSettings.getInstance().getZielSportTarget().getCoolDownInSekunden();
        int max = SportTarget.MAX_TIME_IN_SECOND - warmCool;

        // the time picker: one second above 99 minutes less warm-up and cool-down disables OK
        target.findViewById(R.id.txtTargetActivity_Time).performClick();
        idle();
        NumberPicker minutes = dialog().findViewById(R.id.numberpicker_2_picker_1);
        NumberPicker seconds = dialog().findViewById(R.id.numberpicker_2_picker_2);
        // max is split for the minute and second pickers; for example, 5341 s becomes 89 and 1.
        minutes.setValue(max / 60);
        seconds.setValue(max % 60);
        // turnUp is used instead of setValue so the dialog's listener sees the extra second and
        // disables OK.
        turnUp(seconds);
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Cancel closes the refused dialog, so the next dialog() call gets the newly opened one.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // the longest time that fits is taken
        target.findViewById(R.id.txtTargetActivity_Time).performClick();
        idle();
        ((NumberPicker) dialog().findViewById(R.id.numberpicker_2_picker_1)).setValue(max / 60);
        ((NumberPicker) dialog().findViewById(R.id.numberpicker_2_picker_2)).setValue(max % 60);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(max, AktivSettings.getInstance().getZielSportTarget().getTimeInSekunden());

        // a longer warm-up then cuts the time back, with the message
        target.findViewById(R.id.txtTargetActivity_WarmUp).performClick();
        idle();
        ((NumberPicker) dialog().findViewById(R.id.numberpicker_2_picker_1)).setValue(SportTarget.MAX_WARMUP_TIME_IN_SECOND / 60);
        ((NumberPicker) dialog().findViewById(R.id.numberpicker_2_picker_2)).setValue(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SportTarget set = AktivSettings.getInstance().getZielSportTarget();
        // The training time is cut to what is left, so the three parts together still equal
        // MAX_TIME_IN_SECOND.
        assertEquals(SportTarget.MAX_TIME_IN_SECOND - set.getWarmUpInSekunden() - set.getCoolDownInSekunden(), set.getTimeInSekunden());
        // The error text appears inside the activity's window, which is why shows searches the
        // decor view.
        assertTrue(shows(target.getWindow().getDecorView(), target.getString(R.string.universaltext_time_max_error)));
    }
}
