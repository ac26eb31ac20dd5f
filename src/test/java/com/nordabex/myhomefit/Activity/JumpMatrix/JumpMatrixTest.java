package com.nordabex.myhomefit.Activity.JumpMatrix;

import static com.nordabex.myhomefit.Activity.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Database.Event.Database_Event_Base;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The jump matrix fits level lines from the active trainer's recorded workouts and shows them. */
@RunWith(RobolectricTestRunner.class)
public class JumpMatrixTest {

    @After
    public void tearDown() {
        ScreenTestSupport.reset();
    }

    /** One recorded workout of the trainer: 10 samples per (level, rpm), watt = (level + 1) * rpm. */
    private static void recordWorkout(android.content.Context context, int hometrainerId, int[][] groups) {
        Database_Event_Base.Database_EventHelper helper = Database_Event_Base.Database_EventHelper.getInstance(context);
        SQLiteDatabase db = helper.open();
        ContentValues event = new ContentValues();
        event.put("event_hometrainer_id", hometrainerId);
        long eventUid = db.insert("event", null, event);
        for (int[] g : groups) {
            for (int i = 0; i < 10; i++) {
                ContentValues sample = new ContentValues();
                sample.put("sportdata_event_uid", eventUid);
                sample.put("sportdata_level", g[0]);
                sample.put("sportdata_rpm", g[1]);
                sample.put("sportdata_watt", (g[0] + 1) * g[1]);
                db.insert("sportdata", null, sample);
            }
        }
        helper.close();
    }

    /** Opens the jump matrix for the active trainer and runs the analysis of its workouts. */
    private static JumpMatrixActivity analyse(ActivityController<MainActivity> main) {
        main.pause().stop().restart().resume();
        main.get().findViewById(R.id.main_activity_btn_jumpmatrix).performClick();
        JumpMatrixActivity matrix = Robolectric.buildActivity(JumpMatrixActivity.class,
                shadowOf(main.get()).getNextStartedActivityForResult().intent).setup().get();
        matrix.findViewById(R.id.jumpmatrix_step_1).performClick();
        for (int i = 0; i < 50 && AktivSettings.getInstance().getAktivHometrainer().getJumpMatrixCalculated_List_forLevel_x() == null; i++) {
            try { Thread.sleep(100); } catch (InterruptedException ignored) { }
            idle();
        }
        idle();
        return matrix;
    }

    @Test
    public void computesLevelWattTableForActiveTrainer() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        long uid = ScreenTestSupport.addActiveTrainer(main.get(), AktivSettings.getInstance().getAktivUser().getUid(), 96);
        // level 3 has a single rpm, too few for a line
        recordWorkout(main.get(), 96, new int[][]{{1, 50}, {1, 60}, {1, 70}, {2, 50}, {2, 60}, {2, 70}, {3, 50}});
        JumpMatrixActivity matrix = analyse(main);

        assertEquals(2, AktivSettings.getInstance().getAktivHometrainer().getJumpMatrixCalculated_List_forLevel_x().size());
        // 100 W at 50 rpm is level 1 (watt = 2 * rpm); the default query is 100 W at 50 rpm
        assertEquals("1", ((TextView) matrix.findViewById(R.id.jumpmatrix_level_value)).getText().toString());
        // the fitted lines are stored with the trainer
        assertNotNull(new Database_Allgemein_Equipment(main.get()).getData_Hometrainer_from_Equipment_UID(uid).getJumpMatrixCalculated_List_forLevel_x());
    }

    @Test
    public void lastRecordedGroupCounts() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ScreenTestSupport.addActiveTrainer(main.get(), AktivSettings.getInstance().getAktivUser().getUid(), 96);
        // the workout ends with the level-1 group at 60 rpm: it is the second point of the line
        recordWorkout(main.get(), 96, new int[][]{{1, 50}, {1, 60}});
        analyse(main);

        assertNotNull(AktivSettings.getInstance().getAktivHometrainer().getJumpMatrixCalculated_List_forLevel_x());
        assertEquals(1, AktivSettings.getInstance().getAktivHometrainer().getJumpMatrixCalculated_List_forLevel_x().size());
    }
}
