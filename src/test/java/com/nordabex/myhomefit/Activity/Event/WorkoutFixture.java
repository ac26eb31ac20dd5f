/*
 * Test fixture that stores finished workouts straight into the event database, so the history
 * screens have data without a workout having run. A workout is a set of phases given as parallel
 * arrays of seconds, row types and power. The time index runs on from one phase to the next, so
 * every stored value is a function of that second alone. The event row is written first, with its
 * end time and a closing sample that carries the sport target. Then one sample per second follows,
 * plus a map position per sample for route workouts. waitFor is the matching poll that lets the
 * screens load what was written.
 */
package com.nordabex.myhomefit.Activity.Event;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.nordabex.myhomefit.BackgroundTask.NewPos_Data;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.TrackParameter;
import com.nordabex.myhomefit.Fields.User;

import org.joda.time.DateTime;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Writes recorded workouts through the event database the way the workout service does: the
 * event row, then one sport data row per second (5 m/s, 80 rpm, hrc = watt / 2, 1 kcal per 10 s).
 */
public final class WorkoutFixture {

    /**
     * Set as the trainer's lap distance, so at 5 m per second every lap takes 20 s.
     */
    static final int LAP_DISTANCE = 100;
    /**
     * Uid given to the track of route workouts.
     */
    static final long ROUTE_ID = 7;

    private WorkoutFixture() {
    }

    /** phases: seconds, type and watt of each phase. FTP uses the catalog's first FTP workout. */
    public static long write(Context context, User user, DateTime start, ProgramTyp programTyp, boolean route,
                      int[] seconds, SportDataTyp[] types, int[] watt) {
        // Passing null for ftpZwo leaves the catalog program as it is.
        return write(context, user, start, programTyp, null, route, seconds, types, watt);
    }

    /** ftpZwo, where given, is the FTP workout as ridden, in place of the catalog's. */
    public static long write(Context context, User user, DateTime start, ProgramTyp programTyp, String ftpZwo, boolean route,
                      int[] seconds, SportDataTyp[] types, int[] watt) {
        Database_Fixed fixed = new Database_Fixed(context);
        // Every workout written here uses the universal Bike_Simulator trainer from the fixed
        // database, given a Bluetooth info under its own name and the fixed lap distance.
        Hometrainer hometrainer = fixed.getData_HomeTrainer_for_ID(fixed.getHomeTrainer_Universal_ID_with_Protocol(HometrainerType.Bike_Simulator));
        hometrainer.setBluetoothInfo(new BluetoothInfo(hometrainer.getBezeichnung(), "00:00:00:00:00:00", 0, 0, null));
        hometrainer.setLap_Distance(LAP_DISTANCE);
        // Any type other than FTP falls back to the first standard program, so Manuell and the
        // other types share it.
        Program program = programTyp == ProgramTyp.FTP ? fixed.getUIDData_FTP_Program(1) : fixed.getUIDData_ProgramSTD(1);
        if (ftpZwo != null)
            program.setOriginalData(ftpZwo);
        SportTarget target = new SportTarget();
        target.setSportTargetMode(SportTargetMode.Target_Time);
        target.setProgram(program);
        int total = 0;
        // total is the workout's length in seconds, e.g. 60 + 300 + 60 = 420.
        for (int s : seconds) total += s;
        if (route) {
            // A route switches the program type to Maps and records the distance reached as total
            // * 5, e.g. 2100 m for 420 s.
            program.setTyp(ProgramTyp.Maps);
            TrackParameter track = new TrackParameter();
            track.setUid(ROUTE_ID);
            track.setName("Lake loop");
            track.setNotice("");
            NewPos_Data pos = new NewPos_Data();
            pos.setAktuelleDistance(total * 5);
            target.setTrackParameter(track);
            target.setNewPos_data(pos);
        }
        // The closing sample sits at second total - 1 with 0 W, e.g. second 419 reads 06:59 and
        // 2095 m; it carries the target into insertData_Event, which also gets the end time start
        // + total.
        SportData last = row(start, total - 1, 0, SportDataTyp.Sport);
        last.setSportTarget(target);
        Database_Event db = new Database_Event(context);
        long uid = db.insertData_Event(start, start.plusSeconds(total), user, hometrainer, target, last);
        int t = 0;
        for (int p = 0; p < seconds.length; p++) {
            // t keeps counting across phases, so each second's row takes the watt and type of the
            // phase it falls in; types and watt need at least seconds.length entries.
            for (int s = 0; s < seconds[p]; s++, t++) {
                SportData data = row(start, t, watt[p], types[p]);
                db.insertData_SportData(uid, data);
                // The position update is keyed by the system time of the sample just inserted;
                // latitude moves 0.0001 per second from 47.0 and elevation is 400 + t / 10.
                if (route) // climbs 1 m every 10 s
                    db.updateData_SportData_mapsPos(data.getSystemTime(), 1, 47.0 + t * 0.0001, 8.0, 400 + t / 10);
            }
        }
        db.closeDatabase();
        return uid;
    }

    /** A plain workout of one sport phase. */
    public static long write(Context context, User user, DateTime start, int seconds, int watt) {
        // One Sport phase with the Manuell program and no route; e.g. 300 s at 150 W ends at (300
        // - 1) * 5 = 1495 m.
        return write(context, user, start, ProgramTyp.Manuell, false, new int[]{seconds}, new SportDataTyp[]{SportDataTyp.Sport}, new int[]{watt});
    }

    private static SportData row(DateTime start, int t, int watt, SportDataTyp typ) {
        // Every value comes from t alone: t = 125 gives a system time of start + 125000 ms, 2:05,
        // 625 m, 12 kcal and, at 150 W, an hrc of 75.
        return new SportData(start.getMillis() + t * 1000L, t / 60, t % 60, t * 5, t / 10,
                watt, watt / 2, t, 18f, 0f, 5f, 80, 0, 1, typ, 0, 0);
    }

    /** Runs the main looper (and lets background work go on) until done, at most 15 s. */
    public static void waitFor(BooleanSupplier done) {
        // 750 rounds of 20 ms looper time make the 15 s limit; the 10 ms real sleep in each round
        // lets background threads run, and the loop stops as soon as done is true.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the test thread still sees the interrupt; the
                // loop carries on polling.
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs whatever is still queued, whether done became true or the limit was
        // reached; the caller's own assertion then decides.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
