/*
 * Checks that the screen shown after a workout saves the rider's feel, effort and note into an
 * existing event, then opens that event. The setup puts a simulator trainer with self-evaluation
 * switched on, a user and a manual program target into the shared settings. It also inserts a
 * 20-minute event directly into the event database. The activity is started with that event's uid,
 * as the sport screen would hand it over; the widgets are set and confirmed, and the stored values
 * and the next started activity are checked.
 */
package com.nordabex.myhomefit.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.google.android.material.textfield.TextInputEditText;
import com.hsalf.smileyrating.SmileyRating;
import com.nordabex.myhomefit.Activity.Event.EventActivity;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.TestDb;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * After a workout: the self-evaluation (feel, effort, note) is saved to the event and the event
 * view follows.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfEvaluationTest {

    /**
     * The Robolectric application, used for the databases and the intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clears the shared settings and the test databases, so the user and trainer set here do not
     * carry into other tests.
     */
    @After
    public void tearDown() {
        AktivSettings.getInstance().clearAll();
        TestDb.reset();
    }

    @Test
    public void feelEffortAndNoteAreSavedAndTheEventOpens() {
        Database_Fixed fixed = new Database_Fixed(app);
        // The catalog model for the simulator protocol, given the same Bluetooth info the other
        // screen tests use.
        Hometrainer hometrainer = fixed.getData_HomeTrainer_for_ID(fixed.getHomeTrainer_Universal_ID_with_Protocol(HometrainerType.Bike_Simulator));
        hometrainer.setBluetoothInfo(new BluetoothInfo("Simulator", "00:00:00:00:00:01", 0, 0, null));
        // The flag that turns on the self-evaluation after a workout.
        hometrainer.setShowSelfEvaluationAfterWorkout(true);
        User user = new User();
        user.setUid(1);
        user.setName("Tester");
        AktivSettings.getInstance().setAktivUser(user);
        AktivSettings.getInstance().setAktivHometrainer(hometrainer);
        // A manual target with standard program 1 is enough for insertData_Event to store the
        // event.
        SportTarget target = SportTarget.standard();
        target.setSportTargetMode(SportTargetMode.Target_Manuell);
        target.setProgram(fixed.getUIDData_ProgramSTD(1));
        SportData total = new SportData();
        total.setSportTarget(target);
        DateTime start = new DateTime(2026, 1, 2, 10, 0);
        // The event is stored with a fixed start and an end 20 minutes later; its returned uid
        // links the screen to the row checked below.
        long eventUid = new Database_Event(app).insertData_Event(start, start.plusMinutes(20), user, hometrainer, target, total);

        // as SportActivity hands over the finished event
        Intent intent = new Intent(app, NoticeFeelWorkoutActivity.class).putExtra("intent_event_uid", eventUid);
        // The uid travels under the intent key intent_event_uid, which the screen reads in setup.
        NoticeFeelWorkoutActivity activity = Robolectric.buildActivity(NoticeFeelWorkoutActivity.class, intent).setup().get();
        ((SmileyRating) activity.findViewById(R.id.smilieFeelEventitem)).setRating(SmileyRating.Type.GOOD, false);
        ((ColorSeekBar) activity.findViewById(R.id.sliderRpeEventitem)).setColorBarPosition(7);
        ((TextInputEditText) activity.findViewById(R.id.noticeEditText)).setText("Legs tired");
        activity.findViewById(R.id.btn_Ok).performClick();
        // Idling runs the save and the start of the next screen before the database is read.
        shadowOf(Looper.getMainLooper()).idle();

        Database_Event dbEvent = new Database_Event(app);
        // As asserted, the GOOD smiley is stored as feel 75.
        assertEquals(75, dbEvent.getFeel_For_UID_Event(eventUid));
        assertEquals("Legs tired", dbEvent.getNotice_For_UID_Event(eventUid));
        try (Cursor cursor = dbEvent.getUIDData_Event(eventUid)) {
            assertTrue(cursor.moveToFirst());
            // As asserted, colour bar position 7 is stored as 70 in the event_rpe column.
            assertEquals(70, cursor.getInt(cursor.getColumnIndexOrThrow("event_rpe")));
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
        // The event screen receives the same uid under the same key.
        assertEquals(eventUid, next.getLongExtra("intent_event_uid", 0));
        // The evaluation screen finishes itself, so back does not return to it.
        assertTrue(activity.isFinishing());
    }
}
