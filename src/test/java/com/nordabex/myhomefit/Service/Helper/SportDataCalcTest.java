/*
 * Drives SportData_Calc and SportData_Override with hand-built targets and samples, then checks
 * what they send or write back. One shared calc records every level it asks the device to set, so
 * each check reads the newest entry of levels as the level last sent. The helpers build an
 * Ext_Program target from time sections and feed single samples for an electric-level bike
 * simulator. Each test calls reset with its target before its first sample. The calorie check
 * instead calls SportData_Override twice on one sample.
 */
package com.nordabex.myhomefit.Service.Helper;

import static org.junit.Assert.assertEquals;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramMonitoringTyp;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.User;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Rules of SportData_Calc: a program runs section by section and the device only gets levels within the limits. */
@RunWith(RobolectricTestRunner.class)
public class SportDataCalcTest {

    /**
     * Every level the calc sends, in call order. JUnit makes a new instance for each test method,
     * so the list starts empty in every test.
     */
    private final List<Float> levels = new ArrayList<>();

    /**
     * Incline and watt callbacks are ignored, so only level changes are observed. Both level
     * callbacks append, so the checks hold whichever one the calc uses.
     */
    private final SportData_Calc calc = new SportData_Calc(new SportData_Calc_Interface() {
        @Override public void onSetNewLevelIncline(float level, float incline) { levels.add(level); }
        @Override public void onSetNewWatt(float watt) { }
        @Override public void onSetNewLevel(float level) { levels.add(level); }
        @Override public void onSetNewIncline(float incline) { }
    });

    /**
     * A time section: seconds is its length and level is the level it asks for, as the first check
     * shows with 5 and 8. The other fields are zero or Undefiniert.
     */
    private static ProgramExtProgramItem section(int seconds, float level) {
        return new ProgramExtProgramItem(ProgramBereichTyp.Time, seconds, ProgramZielTyp.Level_Incline, 0, 0, 0, 0,
                ProgramMonitoringTyp.Undefiniert, 0, ProgramMonitoringTyp.Undefiniert, 0, 0, level, 0, 0);
    }

    /**
     * A Target_Ext target with minimum level 1, the given maximum and a watt ceiling of 400. Its
     * program holds the sections in the given order. The maximum is the limit
     * levelAboveTheTrainerMaximumIsCut relies on.
     */
    private static SportTarget target(float maxLevel, ProgramExtProgramItem... sections) {
        SportTarget target = SportTarget.standard();
        target.setSportTargetMode(SportTargetMode.Target_Ext);
        target.setMinLevel(1);
        target.setMaxLevel(maxLevel);
        target.setMaxWatt(400);
        Program program = new Program();
        program.setTyp(ProgramTyp.Ext_Program);
        ArrayList<ProgramExtProgramItem> items = new ArrayList<>();
        for (ProgramExtProgramItem s : sections) items.add(s);
        program.setProgramExtItems(items);
        target.setProgram(program);
        return target;
    }

    /**
     * A new bike simulator with an electric level on each call.
     */
    private static Hometrainer bike() {
        Hometrainer hometrainer = new Hometrainer();
        hometrainer.setProtokoll_Typ(HometrainerType.Bike_Simulator);
        hometrainer.setHasLevelElektrisch(true);
        return hometrainer;
    }

    /**
     * Feeds one sample at the given elapsed second, split into minutes and seconds (61 gives 1 min
     * 1 s), with the device reporting deviceLevel. It returns the sample so the caller can read
     * the program position the calc wrote into it.
     */
    private SportData tick(SportTarget target, int second, float deviceLevel) {
        SportData sportData = new SportData();
        sportData.setSportTarget(target);
        sportData.setAktiv(1);
        sportData.setTimeMinute(second / 60);
        sportData.setTimeSecond(second % 60);
        sportData.setLevel(deviceLevel);
        calc.calcExtSportDaten(bike(), sportData);
        return sportData;
    }

    @Test
    public void timeSectionsAdvanceAndSendTheirLevel() {
        // Two 60 s sections at levels 5 and 8: second 10 lies in the first, and second 61 lies
        // past its end and so in the second.
        SportTarget target = target(20, section(60, 5), section(60, 8));
        calc.reset(target, true);
        assertEquals(0, tick(target, 10, 1).getProgramPos());
        assertEquals(5f, levels.get(levels.size() - 1), 0.01f);
        // The device already reports 5, the level sent for the first section, so the level 8 that
        // follows comes from the section switch.
        SportData after = tick(target, 61, 5);
        assertEquals(1, after.getProgramPos());
        assertEquals(8f, levels.get(levels.size() - 1), 0.01f);
    }

    @Test
    public void speedTargetWaitsTheSpeedReactionTimeBeforeTheNextStep() {
        // One 600 s section with a Speed goal and level 5.
        SportTarget target = target(20, new ProgramExtProgramItem(ProgramBereichTyp.Time, 600, ProgramZielTyp.Speed, 0, 20, 0, 20,
                ProgramMonitoringTyp.Undefiniert, 0, ProgramMonitoringTyp.Undefiniert, 0, 0, 5, 0, 0));
        // Tolerance 3, reaction time 20 s and step 1. The first too-slow sample at 10 s raises
        // level 5 by one step, to the 6 checked below.
        target.setSpeed_toleranz(3);
        target.setSpeed_reaktion(20);
        target.setSpeed_schrittweite(1);
        calc.reset(target, true);
        // Unlike tick, one SportData object is reused for both samples, so only time and level
        // change between them.
        SportData slow = new SportData();
        slow.setSportTarget(target);
        slow.setAktiv(1);
        slow.setTimeSecond(10);
        slow.setLevel(1);
        slow.setSpeed(10);
        calc.calcExtSportDaten(bike(), slow);
        assertEquals(6f, levels.get(levels.size() - 1), 0.01f);
        // 5 s later, still too slow: within the 20 s reaction time the level stays
        slow.setTimeSecond(15);
        // The device now reports the raised level 6. Since 15 - 10 = 5 s is less than 20 s, no
        // step to 7 is sent.
        slow.setLevel(6);
        calc.calcExtSportDaten(bike(), slow);
        assertEquals(6f, levels.get(levels.size() - 1), 0.01f);
    }

    @Test
    public void levelAboveTheTrainerMaximumIsCut() {
        // The section asks for 30 but the maximum is 12, so 12 is what reaches the device.
        SportTarget target = target(12, section(60, 30));
        calc.reset(target, true);
        tick(target, 5, 1);
        assertEquals(12f, levels.get(levels.size() - 1), 0.01f);
    }

    @Test
    public void distanceTargetShowsTheMetresLeftInTheFirstSection() {
        // Two sections built with the eight-argument constructor and zero Bereich values. The
        // distance mode set below makes the calc write a distance into the first one.
        SportTarget target = target(20, new ProgramExtProgramItem(3, ProgramBereichTyp.Undefiniert, 0, ProgramZielTyp.Undefiniert, 0, 0, 5, 0),
                new ProgramExtProgramItem(3, ProgramBereichTyp.Undefiniert, 0, ProgramZielTyp.Undefiniert, 0, 0, 5, 0));
        // The mode is switched after target() set Target_Ext and before reset, so reset sees the
        // distance mode.
        target.setSportTargetMode(SportTargetMode.Target_Distance);
        target.setDistanceInMeter(1000);
        calc.reset(target, true);
        SportData sportData = new SportData();
        sportData.setSportTarget(target);
        sportData.setAktiv(1);
        sportData.setDistanceInMeter(100);
        calc.calcExtSportDaten(bike(), sportData);
        // 1000 m over two sections, 100 m done
        assertEquals(0, sportData.getProgramPos());
        // The value is read from the target's own program item, so the calc writes into the shared
        // program. Each section gets 1000 / 2 = 500 m, and with 100 m done the first has 500 - 100
        // = 400 m left.
        assertEquals(400f, target.getProgram().getProgramExtItems().get(0).getBereichWert(), 0.01f);
    }

    @Test
    public void caloriesOfAWomanFromHeartRate() {
        // Sex 1, 60 kg, and a birthday computed from now, so the age stays 30 whenever this runs.
        User user = new User();
        user.setSex(1);
        user.setWeight(60);
        user.setBirthday(LocalDateTime.now().minusYears(30));
        Hometrainer hometrainer = bike();
        hometrainer.setCalc_Calorie(true);
        SportData_Override override = new SportData_Override(null);
        SportData sportData = new SportData();
        sportData.setAktiv(1);
        sportData.setHrc(120);
        override.overrideSportData(user, hometrainer, sportData, null);
        sportData.setTimeMinute(1);
        // The second call differs from the first only by the minute set to 1, at the same 120 bpm.
        // The integral calorie value shows the about 6.7 kcal as 6.
        override.overrideSportData(user, hometrainer, sportData, null);
        // one minute at 120 bpm, 60 kg, 30 years: about 6.7 kcal
        assertEquals(6, sportData.getCalorie());
    }
}
