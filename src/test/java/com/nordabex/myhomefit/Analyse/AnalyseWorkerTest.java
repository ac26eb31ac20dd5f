/*
 * Each test writes a workout with WorkoutFixture, runs AnalyseWorker on it and catches the outcome
 * through OnAnalyseCallback into the result and error fields. analyse blocks until one of those is
 * set. The checks cover how blocks merge into sessions, the weighted averages, maxima and
 * distances with and without warm-up and cool-down, the split into 100 m laps, and the normalized
 * power, intensity factor and stress score of an FTP workout against the user's FTP. A missing
 * event or too few rows must end in an error.
 */
package com.nordabex.myhomefit.Analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.nordabex.myhomefit.Activity.Event.WorkoutFixture;
import com.nordabex.myhomefit.Fields.AnalyseLap;
import com.nordabex.myhomefit.Fields.AnalyseSession;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.TestDb;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The analysis rules of a recorded workout: sessions, averages, maxima, laps, FTP values. */
@RunWith(RobolectricTestRunner.class)
public class AnalyseWorkerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by the finish and error callbacks; analyse waits on one of the two.
     */
    private AnalyseData result;
    private String error;

    @After
    public void tearDown() {
        TestDb.reset();
    }

    private void analyse(long eventUid) {
        AnalyseWorker worker = new AnalyseWorker();
        worker.setMainAnalysingCallback(context, new OnAnalyseCallback() {
            @Override
            public void onAnalyseWorking(boolean isWorking) {
            }

            @Override
            public void onAnalyseFinish(AnalyseData analyseData, boolean success) {
                result = analyseData;
            }

            @Override
            public void onAnalyseError(String errorMessage) {
                error = errorMessage;
            }
        });
        worker.analyseWorkOut(eventUid, false, false, true);
        // Polls until either callback has fired.
        WorkoutFixture.waitFor(() -> result != null || error != null);
    }

    /**
     * The FTP given here is the reference for the intensity factor and stress score.
     */
    private User user(float ftp) {
        User user = new User();
        user.setUid(1);
        user.setFtp(ftp);
        return user;
    }

    @Test
    public void sessionsAveragesMaximaAndLaps() {
        // warm-up 60 s at 100 W, sport 150 s at 200 W + 150 s at 300 W, cool-down 60 s at 100 W
        long uid = WorkoutFixture.write(context, user(250), new DateTime(2026, 3, 2, 18, 0), ProgramTyp.Manuell, false,
                new int[]{60, 150, 150, 60},
                new SportDataTyp[]{SportDataTyp.WarmUp, SportDataTyp.Sport, SportDataTyp.Sport, SportDataTyp.CoolDown},
                new int[]{100, 200, 300, 100});
        analyse(uid);
        assertNull(error);

        ArrayList<AnalyseSession> sessions = result.getAnalyseDataBlockList();
        // The two adjacent sport blocks form one session, so four blocks give three sessions.
        assertEquals(3, sessions.size());
        assertEquals(SportDataTyp.WarmUp, sessions.get(0).getAnalyseTyp());
        assertEquals(SportDataTyp.Sport, sessions.get(1).getAnalyseTyp());
        assertEquals(SportDataTyp.CoolDown, sessions.get(2).getAnalyseTyp());
        assertFalse(result.event_WithoutWC);

        // averages are weighted by the rows of each session; the values without WC count sport only
        assertEquals(207, result.getEvent_AvgWatt());           // 87000 W / 420 rows
        // Sport only: (150·200 + 150·300) / 300 = 250.
        assertEquals(250, result.getEvent_AvgWattWithoutWC());
        assertEquals(300, result.getEvent_MaxWatt());
        assertEquals(200, result.getEvent_MinWattWithoutWC());
        assertEquals(150, result.getEvent_MaxHeartrate());
        assertEquals(300, result.getEvent_elapsedTimeWithoutWC());
        assertEquals(2095, result.getEvent_DistanceInMeter());  // last row: 419 s at 5 m/s
        // Leaving out the 120 warm-up and cool-down rows at 5 m/s removes 600 m, and 2095 − 600 =
        // 1495.
        assertEquals(1495, result.getEvent_DistanceInMeterWithoutWC());

        // laps of 100 m: 14 full laps in the sport session and the last 95 m as a partial lap
        ArrayList<AnalyseLap> laps = sessions.get(1).getLapData();
        // 1495 m in the sport session gives 14 laps of 100 m plus 95 m left over, which is 15
        // laps.
        assertEquals(15, laps.size());
        assertEquals(100, laps.get(0).getDistanceInMeter());
        assertEquals(200, laps.get(0).getAvgWatt());
        assertEquals(300, laps.get(13).getAvgWatt());
        assertEquals(95, laps.get(14).getDistanceInMeter());
    }

    @Test
    public void ftpWorkoutGetsNormalizedPowerIntensityAndStressScore() {
        long uid = WorkoutFixture.write(context, user(250), new DateTime(2026, 3, 3, 18, 0), ProgramTyp.FTP, false,
                new int[]{300, 300}, new SportDataTyp[]{SportDataTyp.Sport, SportDataTyp.Sport}, new int[]{200, 300});
        analyse(uid);
        assertNull(error);

        assertNotNull(result.getEvent_ftp_program());
        // NP: 4th root of the mean 4th power of the 30 s blocks
        assertEquals(263.9, result.getEvent_ftp_np(), 0.1);
        assertEquals(1.056, result.getEvent_ftp_if(), 0.001);
        // TSS = t * NP * IF / (FTP * 3600) * 100 with t = 599 s
        assertEquals(18.54, result.getEvent_ftp_tss(), 0.01);
    }

    @Test
    public void missingEventOrTooFewRowsReportAnError() {
        // No event with this uid is written in the test, so the worker reports the not-found
        // message.
        analyse(4711);
        assertEquals(context.getString(R.string.event_activity_toast_error_2), error);

        error = null;
        long uid = WorkoutFixture.write(context, user(250), new DateTime(2026, 3, 4, 18, 0), 1, 150);
        analyse(uid);
        assertNotNull(error);
        // On this error the finish callback never delivers data.
        assertNull(result);
    }
}
