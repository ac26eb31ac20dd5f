package com.nordabex.myhomefit.Activity.Event;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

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
import com.nordabex.myhomefit.Fields.User;

import org.joda.time.DateTime;

import java.util.function.BooleanSupplier;

/** Writes recorded workouts through the event database, as the workout service does. */
public class WorkoutFixture {

    /** One row per second: phases[i] seconds of typ[i]; watt/hrc/rpm rise with the second. */
    public static long writeWorkout(Context context, User user, DateTime start, ProgramTyp programTyp,
                                    int[] phaseSeconds, SportDataTyp[] phaseTyp) {
        Database_Fixed fixed = new Database_Fixed(context);
        Hometrainer hometrainer = fixed.getData_HomeTrainer_for_ID(fixed.getHomeTrainer_Universal_ID_with_Protocol(HometrainerType.Bike_Simulator));
        hometrainer.setBluetoothInfo(new BluetoothInfo(hometrainer.getBezeichnung(), "00:00:00:00:00:00", 0, 0, null));
        hometrainer.setLap_Distance(100);
        // a standard program, or the first FTP workout of the catalog
        Program program = programTyp == ProgramTyp.FTP ? fixed.getUIDData_FTP_Program(1) : fixed.getUIDData_ProgramSTD(1);
        SportTarget target = new SportTarget();
        target.setSportTargetMode(SportTargetMode.Target_Time);
        target.setProgram(program);
        int total = 0;
        for (int s : phaseSeconds) total += s;
        SportData last = row(start, total, 0, SportDataTyp.Sport);
        last.setSportTarget(target);
        Database_Event db = new Database_Event(context);
        long uid = db.insertData_Event(start, start.plusSeconds(total), user, hometrainer, target, last);
        int t = 0;
        for (int p = 0; p < phaseSeconds.length; p++) {
            for (int s = 0; s < phaseSeconds[p]; s++, t++) {
                db.insertData_SportData(uid, row(start, t, 100 + t % 50, phaseTyp[p]));
            }
        }
        db.closeDatabase();
        return uid;
    }

    /** Second t: 5 m/s, watt and hrc from value, rpm 60 + value/10, 1 kcal per 10 s. */
    static SportData row(DateTime start, int t, int value, SportDataTyp typ) {
        return new SportData(start.getMillis() + t * 1000L, t / 60, t % 60, t * 5, t / 10,
                value, value, t, 18f, 0f, 5f, 60 + value / 10, 0, 1, typ, 0, 0);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
