/*
 * Turns each new SportData sample from an exercise machine into progress through a segmented
 * program and into set-points sent back to the machine. calcExtSportDaten is the per-sample entry
 * point. It picks the active program item, and the calc*ProgamPos methods count that item's
 * remaining time, distance, calories or strokes and fill the display values on the SportTarget.
 * The calcZiel* controllers nudge a watt, level or incline set-point toward a heart-rate, watt,
 * cadence, stroke-rate, speed or FTP target, and the result is written into the program item.
 * setupNextProgramPos moves between items, while setupWatt or setupLevelIncline decide through
 * per-quantity lock counters whether to resend the program value through SportData_Calc_Interface.
 * reset prepares the first item's goals and FTP state, and the static inc/dec/scale helpers shift
 * basis values across items within the target's limits and refresh the chart checksum.
 */
package com.nordabex.myhomefit.Service.Helper;

import com.nordabex.myhomefit.Activity.JumpMatrix.JumpMatrix;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtHelper;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AnzeigeTyp;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ModusRegelung;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportDataTyp;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SportData_Calc {
    /**
     * Receives the watt, level and incline commands from setupWatt and setupLevelIncline; both
     * check it for null before calling, so a null callback only drops the commands.
     */
    private final SportData_Calc_Interface sportData_calc_interface;
    /**
     * Replaced on every calcExtSportDaten call before the null checks, so later private methods
     * always read the sample and device of the most recent call.
     */
    private SportData sportData;
    private SportTarget sportTarget_Aktuell;
    private Hometrainer hometrainer;

    /**
     * Sliding windows for getAverageRounded, one per measurement; the window length is passed at
     * the call site (10 for heart rate, strokes and speed, 5 for watt and rpm), and the lists
     * persist across calls and across reset.
     */
    private final ArrayList<Float> hrAvarageList = new ArrayList<>();
    private final ArrayList<Float> wattAvarageList = new ArrayList<>();
    private final ArrayList<Float> rpmAvarageList = new ArrayList<>();
    private final ArrayList<Float> spmAvarageList = new ArrayList<>();
    private final ArrayList<Float> speedAvarageList = new ArrayList<>();

    /**
     * Index of the program item that currently drives the device. calcExtSportDaten clamps it back
     * into range before use, setupNextProgramPos advances or jumps it, and reset(…, true) sets it
     * to 0; after the last item it can equal the item count, which marks the end of the program.
     */
    private int aktivProgramPos;
    /**
     * Per-call flag, cleared at the start of calcExtSportDaten and set by a calc*ProgamPos method
     * when the active item's goal has been reached.
     */
    private boolean nextProgramPos;
    /**
     * Index computed by calcUndefiniertProgamPos from overall progress; -1 means no index was
     * computed on this call.
     */
    private int newAktivProgramPos;

    /**
     * Last watt, level and incline that setupWatt/setupLevelIncline accepted as program target; a
     * program value that differs from these is treated as a new target and is sent with a fresh
     * lock, and reset sets them to 0 so the first program value is always sent.
     */
    private float old_programPos_Soll_Watt;
    private float old_programPos_Soll_Level;
    private float old_programPos_Soll_IncLine;
    /**
     * Elapsed seconds at which the current FTP item started; calcTimeProgamPos subtracts it to get
     * the time spent in the item for ramp interpolation.
     */
    private int old_programPos_Ist_AktuelleZeitInSecunden = 0;

    /**
     * Absolute counter values (total seconds, meters, calories, strokes) at which the active item
     * ends, each built as counter-at-item-start plus item length; the calc*ProgamPos methods
     * compare the live counter against them.
     */
    private int aktiv_ProgramPos_BereichWert_Ziel_Time = 0;
    private int aktiv_ProgramPos_BereichWert_Ziel_Distance = 0;
    private int aktiv_ProgramPos_BereichWert_Ziel_Calorie = 0;
    private int aktiv_ProgramPos_BereichWert_Ziel_Stroke = 0;
    /**
     * Item length as configured, captured when the item starts, because calc*ProgamPos overwrites
     * the item's BereichWert with the remaining amount; setupNextProgramPos writes it back when
     * the item is left.
     */
    private float aktiv_ProgramPos_BereichWert_Original = 0;

    /**
     * Copies of the active item's type and target values, re-read from the program item on every
     * call, so overrides made by calcUndefiniertProgamPos or the FTP ramp in calcTimeProgamPos
     * last only for the current call.
     */
    private ProgramBereichTyp aktiv_ProgramPos_BereichTyp;
    private ProgramZielTyp aktiv_ProgramPos_ZielTyp;
    private float aktiv_ProgramPos_ZielWert;
    private float aktiv_ProgramPos_ZielWert2;
    /**
     * Elapsed-time threshold; the control block in calcExtSportDaten is skipped until
     * getAllTimeInSecond reaches it, and each active controller moves it forward by its reaction
     * time so the device has time to respond before the next correction.
     */
    private float aktiv_AktuelleZeitInSecunden_Next_Update;

    /**
     * aktiv value of the previous call, stored after device output; a value of 0 or 3 makes the
     * next active sample start from the item's basis values.
     */
    private int old_aktiv = 0;

    /**
     * Distance, calorie and stroke counters captured when a WarmUp item is left, subtracted in
     * calcUndefiniertProgamPos so even-share items measure progress from the end of warm-up.
     */
    private int saved_EndWarmUp_DistanceInMeter = 0;
    private int saved_EndWarmUp_Calorie = 0;
    private int saved_EndWarmUp_Stroke = 0;

    /**
     * Set-point built for the current sample: it starts from the device readings, controllers add
     * or subtract steps, it is rounded and clamped, then written into the program item.
     */
    private float soll_watt;
    private float soll_level;
    private float soll_incline;
    /**
     * When false, the next calcZielFTP schedules its re-check one second ahead instead of after
     * the full FTP reaction time, and then sets it to true.
     */
    private boolean firstSetupFinished;
    /**
     * While true, the item's basis values are forced as set-point and device readings are not
     * written back into the program, so a machine that is still reaching its start values is not
     * taken as a user change.
     */
    private boolean hochlaufAktiv = false;

    /**
     * Lock state per quantity: sperre_Aktiv_* is true after a value was sent and the device has
     * not settled, sperre_Start_* holds the last device reading, and sperre_Count_* counts
     * following calls with that same reading.
     */
    private boolean sperre_Aktiv_Watt;
    /**
     * -1 as start value means no reading has been recorded yet for the lock comparison.
     */
    private float sperre_Start_Watt = -1;
    private int sperre_Count_Watt = 0;
    private boolean sperre_Aktiv_Level;
    private float sperre_Start_Level = -1;
    private int sperre_Count_Level = 0;
    private boolean sperre_Aktiv_IncLine;
    private float sperre_Start_IncLine = -1;
    private int sperre_Count_IncLine = 0;

    /**
     * Only the callback is injected; all other state is built up by reset and calcExtSportDaten.
     */
    public SportData_Calc(SportData_Calc_Interface sportData_calc_interface) {
        this.sportData_calc_interface = sportData_calc_interface;
    }

    /**
     * Runs one sample through the program: range-check the position, read the active item, and
     * while aktiv is 1 update item progress, average the sensors and, when due, compute and store
     * a new set-point. It then switches items if a goal was reached and finally sends watt or
     * level/incline to the device while the position is inside the program.
     */
    public void calcExtSportDaten(Hometrainer hometrainer, SportData sportData) {
        this.sportData = sportData;
        this.hometrainer = hometrainer;

        // The fields were already overwritten above, so an early return here still leaves the null
        // reference in place for later private calls.
        if (this.sportData == null) {
            MyLog.error("sportData==null");
            return;
        }

        if (hometrainer == null) {
            MyLog.error("hometrainer==null");
            return;
        }

        // Without a SportTarget there is no program, so the call ends before any position, display
        // or device state changes.
        sportTarget_Aktuell = sportData.getSportTarget();

        if (sportTarget_Aktuell == null)
            return;

        // These flags must be cleared before the calc*ProgamPos methods run, otherwise a goal
        // reached on an earlier call would trigger another item switch.
        nextProgramPos = false;
        newAktivProgramPos = -1;

        // An index at or past the end is pulled back to the last item; with five items, a position
        // of 5 left by the final setupNextProgramPos becomes 4 so the get(aktivProgramPos) calls
        // below stay in range.
        if (sportTarget_Aktuell.getProgram() != null && sportTarget_Aktuell.getProgram().getProgramExtItems() != null && aktivProgramPos >= sportTarget_Aktuell.getProgram().getProgramExtItems().size())
            aktivProgramPos = sportTarget_Aktuell.getProgram().getProgramExtItems().size() - 1;
        else if (aktivProgramPos < 0) {
            // Negative positions are only checked when the first condition did not apply, and are
            // raised to the first item.
            MyLog.error("aktivProgramPos < 0");
            aktivProgramPos = 0;
        }

        // Item fields are read fresh here, so changes made by the inc/dec helpers or by the
        // segment switch of the previous call take effect on this sample.
        aktiv_ProgramPos_BereichTyp = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getBereichTyp();
        aktiv_ProgramPos_ZielTyp = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getZielTyp();
        aktiv_ProgramPos_ZielWert = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getZielwert1();
        aktiv_ProgramPos_ZielWert2 = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getZielwert2();

        // Progress tracking and the controllers run only for aktiv equal to 1; for other values
        // the code goes straight to position handling and device output, where setupWatt and
        // setupLevelIncline again do nothing unless aktiv is 1.
        if (this.sportData.getAktiv() == 1) {
            // Each branch writes the remaining amount into the item, updates the display through
            // setAnzeige and may set nextProgramPos or newAktivProgramPos for the switch below.
            switch (aktiv_ProgramPos_BereichTyp) {
                case Undefiniert:
                    calcUndefiniertProgamPos();
                    break;
                case Time:
                    calcTimeProgamPos();
                    break;
                case Distance:
                    calcDistanceProgamPos();
                    break;
                case Calorie:
                    calcCalorieProgamPos();
                    break;
                case Stroke:
                    calcStrokeProgamPos();
                    break;
            }

            // Averages are updated on every active sample, even when the controllers below are not
            // due, so the windows keep moving; heart-rate readings under 50 and other readings
            // under 1 are not added to the windows.
            float hrc = (float) this.sportData.getHrc();
            float newhr = getAverageRounded(hrc, 50, hrAvarageList, 10);

            float watt = (float) this.sportData.getWatt();
            float newWatt = getAverageRounded(watt, 1, wattAvarageList, 5);

            float rpm = (float) this.sportData.getRpm();
            float newRpm = getAverageRounded(rpm, 1, rpmAvarageList, 5);

            float spm = (float) this.sportData.getSpm();
            // The spm average is passed to calcZielSPM as its cadence input.
            float newStroke = getAverageRounded(spm, 1, spmAvarageList, 10);

            float speed = this.sportData.getSpeed();
            float newSpeed = getAverageRounded(speed, 1, speedAvarageList, 10);

            // On the first sample after reset the threshold is 0, so the control block runs at
            // once; afterwards each active controller pushes the threshold forward by its reaction
            // time.
            if (aktiv_AktuelleZeitInSecunden_Next_Update <= sportData.getAllTimeInSecond())
            {
                // Target hat Zeit für Ansprechverhalten des Sensors (Bremsgerät)
                soll_watt = this.sportData.getWatt();
                // The set-point starts from what the device reports, so controllers adjust
                // relative to the machine's present state and, with no controller active, the
                // set-point equals the device value.
                soll_level = this.sportData.getLevel();
                soll_incline = this.sportData.getIncline();

                MyLog.info("old_aktiv: " + old_aktiv);
                // A previous aktiv of 0 or 3 marks a fresh start, so the set-point is taken from
                // the item's basis values instead of the device.
                if (old_aktiv == 0 || old_aktiv == 3) {
                    soll_watt = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getBasisWatt();
                    soll_level = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getBasisLevel();
                    soll_incline = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getBasisIncline();
                    MyLog.info("Erste Start des Programms level=" + soll_level + " incline=" + soll_incline + " watt=" + soll_watt);

                    // A start from aktiv 3, or any start on a Laufband device, begins ramp-up,
                    // which keeps forcing basis values until the end condition further down is
                    // met.
                    if (old_aktiv == 3 || hometrainer.isLaufband()) {
                        MyLog.info("hochlaufAktiv=true (Laufband)");
                        hochlaufAktiv = true;
                    }
                } else if (hochlaufAktiv) {
                    soll_watt = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getBasisWatt();
                    soll_level = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getBasisLevel();
                    soll_incline = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getBasisIncline();
                    MyLog.info("Hochlauf Aktiv level=" + soll_level + " incline=" + soll_incline + " watt=" + soll_watt);
                }

                // WarmUp and CoolDown items run without closed-loop control; every controller
                // checks its own item type or target mode, so with both set to different kinds two
                // controllers can act on the same sample.
                if (aktiv_ProgramPos_ZielTyp != ProgramZielTyp.WarmUp && aktiv_ProgramPos_ZielTyp != ProgramZielTyp.CoolDown) {
                    calcZielHRC(newhr);
                    calcZielWatt(newWatt);
                    calcZielRPM(newRpm);
                    calcZielSPM(newStroke);
                    calcZielSpeed(newSpeed);
                    // The FTP controller gets the raw device rpm rather than the averaged one,
                    // because it feeds the JumpMatrix prediction in getFTPSollLevelAuto.
                    calcZielFTP(newWatt, (float) this.sportData.getRpm());
                }

                // Rounding to one decimal before the limit checks and the comparisons with device
                // values avoids float noise being seen as a change.
                soll_watt = Utils.floatRound(soll_watt, 1);
                soll_level = Utils.floatRound(soll_level, 1);
                soll_incline = Utils.floatRound(soll_incline, 1);

                // The target's limits are applied last, after controllers, so a controller step
                // can never leave the range; for example soll_level 21.0 with maxLevel 20 becomes
                // 20.
                if (soll_watt < sportTarget_Aktuell.getMinWatt()) {
                    MyLog.info("Sicherheitsfunktion: watt < minWatt = " + soll_watt + " < " + sportTarget_Aktuell.getMinWatt());
                    soll_watt = sportTarget_Aktuell.getMinWatt();
                }
                if (soll_watt > sportTarget_Aktuell.getMaxWatt()) {
                    MyLog.info("Sicherheitsfunktion: watt > maxWatt = " + soll_watt + " > " + sportTarget_Aktuell.getMaxWatt());
                    soll_watt = sportTarget_Aktuell.getMaxWatt();
                }
                if (soll_level < sportTarget_Aktuell.getMinLevel()) {
                    MyLog.info("Sicherheitsfunktion: level < minLevel = " + soll_level + " < " + sportTarget_Aktuell.getMinLevel());
                    soll_level = sportTarget_Aktuell.getMinLevel();
                }
                if (soll_level > sportTarget_Aktuell.getMaxLevel()) {
                    MyLog.info("Sicherheitsfunktion: level > maxLevel = " + soll_level + " > " + sportTarget_Aktuell.getMaxLevel());
                    soll_level = sportTarget_Aktuell.getMaxLevel();
                }
                if (soll_incline < sportTarget_Aktuell.getMinIncline()) {
                    MyLog.info("Sicherheitsfunktion: incline < minIncline = " + soll_incline + " < " + sportTarget_Aktuell.getMinIncline());
                    soll_incline = sportTarget_Aktuell.getMinIncline();
                }
                if (soll_incline > sportTarget_Aktuell.getMaxIncline()) {
                    MyLog.info("Sicherheitsfunktion: incline > maxIncline = " + soll_incline + " > " + sportTarget_Aktuell.getMaxIncline());
                    soll_incline = sportTarget_Aktuell.getMaxIncline();
                }

                // Ramp-up lasts at least 5 seconds; a configured ramp-up time of 3 is ignored and
                // 5 is used, while 12 is used as configured.
                int laufband_Ramp_Up_Time = 5;
                if(hometrainer.getLaufband_Ramp_Up_Time() >=5)
                    laufband_Ramp_Up_Time = hometrainer.getLaufband_Ramp_Up_Time();

                // Ramp-up ends once total elapsed time exceeds the ramp-up window, or as soon as
                // the device reports exactly the level and incline set-points.
                if (hochlaufAktiv && (this.sportData.getAllTimeInSecond() > laufband_Ramp_Up_Time || (hochlaufAktiv && soll_level == this.sportData.getLevel() && soll_incline == this.sportData.getIncline()))) {
                    MyLog.info("Hochlauf beendet");
                    hochlaufAktiv = false;
                }

                //****************************************************************************
                // Programm für alles
                if (aktiv_ProgramPos_BereichTyp == ProgramBereichTyp.Undefiniert && this.old_aktiv == 1) {
                    // LEVEL
                    MyLog.info("Komplettes Programm:");
                    // For an even-share (Undefiniert) item that was already active on the previous
                    // call, a set-point that differs from the device level shifts the whole rest
                    // of the program; the device value must lie within the target's level limits
                    // and ramp-up must be over.
                    if (!hochlaufAktiv &&
                            (soll_level != this.sportData.getLevel() //Level wurde verändert
                                    && this.sportData.getLevel() >= sportTarget_Aktuell.getMinLevel()
                                    && this.sportData.getLevel() <= sportTarget_Aktuell.getMaxLevel())) {
                        // The difference decides direction and size of the shift: set-point 8 with
                        // device level 6 gives +2, applied to this item and later
                        // non-warm-up/cool-down items by inc_aktiv_ProgramLevel.
                        float newLevel = soll_level - this.sportData.getLevel();
                        newLevel = Utils.floatRound(newLevel, 1);
                        MyLog.info("Neues Level für Programm: " + soll_level + " (verändere Programm um=" + newLevel + ")");
                        if (newLevel > 0) {
                            inc_aktiv_ProgramLevel(sportTarget_Aktuell, aktivProgramPos, Math.abs(newLevel), false, false);
                        } else {
                            dec_aktiv_ProgramLevel(sportTarget_Aktuell, aktivProgramPos, Math.abs(newLevel), false);
                        }
                    } else {
                        MyLog.info("Programm(Level) wird nicht verändert");
                    }

                    // INCLINE
                    if (!hochlaufAktiv &&
                            (soll_incline != this.sportData.getIncline() //Incline wurde verändert
                                    && this.sportData.getIncline() >= sportTarget_Aktuell.getMinIncline()
                                    && this.sportData.getIncline() <= sportTarget_Aktuell.getMaxIncline())) {
                        // Same rule for incline: the rounded difference between set-point and
                        // device incline shifts this and later items through
                        // inc/dec_aktiv_ProgramIncline.
                        float newIncline = soll_incline - this.sportData.getIncline();
                        newIncline = Utils.floatRound(newIncline, 1);
                        MyLog.info("Neues Incline für Programm: " + soll_incline + " (verändere Programm um=" + newIncline + ")");
                        if (newIncline > 0) {
                            inc_aktiv_ProgramIncline(sportTarget_Aktuell, aktivProgramPos, Math.abs(newIncline), false);
                        } else {
                            dec_aktiv_ProgramIncline(sportTarget_Aktuell, aktivProgramPos, Math.abs(newIncline));
                        }
                    } else {
                        MyLog.info("Programm(IncLine) wird nicht verändert");
                    }

                } else {
                    //****************************************************************************
                    // Programm für einzelnen Abschnitt

                    MyLog.info("Aktueller Programmabschnitt Pos:" + aktivProgramPos);
                    // WATT
                    if (soll_watt != this.sportData.getWatt()) {
                        // For items with their own length, or on the first active sample, a
                        // set-point that differs from the device is stored only in the active
                        // item's basis watt, level or incline, which setupWatt or
                        // setupLevelIncline then send.
                        MyLog.info("Schreibe Watt in Programm: " + soll_watt);
                        sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBasisWatt(soll_watt);
                    } else {
                        MyLog.info("Watt wird nicht verändert");
                    }

                    // LEVEL
                    if (soll_level != this.sportData.getLevel()) {
                        MyLog.info("Schreibe Level in Programm: " + soll_level);
                        sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBasisLevel(soll_level);
                    } else {
                        MyLog.info("Level wird nicht verändert");
                    }

                    // INCLINE
                    if (soll_incline != this.sportData.getIncline()) {
                        MyLog.info("Schreibe Incline in Programm: " + soll_incline);
                        sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBasisIncline(soll_incline);
                    } else {
                        MyLog.info("IncLine wird nicht verändert");
                    }
                }
            }
        }

        // A reached goal always switches items; without it, a computed position from
        // calcUndefiniertProgamPos that differs from the current one also switches, and otherwise
        // only the displayed position is refreshed.
        if (!nextProgramPos)
        {
            if(newAktivProgramPos != -1 && aktivProgramPos != newAktivProgramPos)
            {
                setupNextProgramPos();
            }
            else
            {
                sportData.setAnzeigeProgramPos(aktivProgramPos);
            }
        }
        else
        {
            setupNextProgramPos();
        }

        // Published after any switch, so it can equal the item count once the program is finished.
        sportData.setProgramPos(aktivProgramPos);

        // Device output only happens while the position is inside the program; past the last item
        // only the final time display is set.
        if (aktivProgramPos < sportTarget_Aktuell.getProgram().getProgramExtItems().size()) {
            // Watt control is chosen only when the device supports watt targets and is in watt
            // mode; every other case goes through level and incline.
            if (hometrainer.isSupportWattTarget() && hometrainer.isWattModus()) {
                setupWatt();
            }
            else
            {
                setupLevelIncline();
            }

            // Stored after output so the next call can tell a fresh start (0 or 3) from a running
            // program.
            old_aktiv = sportData.getAktiv();
        }
        else
        {
            // After the end the reported position is pinned to the last item and the display shows
            // total elapsed time against the target time.
            sportData.setProgramPos(sportTarget_Aktuell.getProgram().getProgramExtItems().size() - 1);
            sportTarget_Aktuell.setAnzeige(1, aktivProgramPos, AnzeigeTyp.Time, (float) sportData.getAllTimeInSecond(), (float) sportTarget_Aktuell.getTimeInSekunden());
        }
    }

    /**
     * Leaves the active item and enters the next one: it restores the leaving item's length,
     * snapshots counters after warm-up, moves the index, posts a sound event and computes the new
     * item's goal counters and SportDataTyp.
     */
    private void setupNextProgramPos()
    {
        // calc*ProgamPos replaced BereichWert with the remaining amount, so the saved original
        // length is written back before the item is left.
        sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBereichWert(aktiv_ProgramPos_BereichWert_Original);
        // Counters at the end of warm-up are saved so calcUndefiniertProgamPos can measure later
        // even-share items from this point.
        if (sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getZielTyp() == ProgramZielTyp.WarmUp) {
            saved_EndWarmUp_DistanceInMeter = sportData.getDistanceInMeter();
            saved_EndWarmUp_Calorie = sportData.getCalorie();
            saved_EndWarmUp_Stroke = sportData.getStrokes();
        }

        // A reached goal moves exactly one item forward; calcUndefiniertProgamPos also sets the
        // goal flag when its computed index is ahead, so a jump of several items happens one item
        // per call.
        if (nextProgramPos) {
            MyLog.info("Neue Ext-Program Pos: " + aktivProgramPos + " -> " + (aktivProgramPos + 1));
            aktivProgramPos++;
        }
        else if (aktivProgramPos != newAktivProgramPos) {
            // This branch is reached only without a reached goal, which covers a computed index
            // that lies behind the current one.
            MyLog.info("Neue Undefiniert-Program Pos: " + aktivProgramPos + " -> " + newAktivProgramPos);
            aktivProgramPos = newAktivProgramPos;
        }

        // Past the last item the program is flagged as stopped and a sound event is posted; no
        // goals are computed, and the next calcExtSportDaten clamps the index back to the last
        // item.
        if (aktivProgramPos >= sportTarget_Aktuell.getProgram().getProgramExtItems().size()) {
            MyLog.info("finish ext program");
            sportData.setExtProgramStop(true);

            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SOUND, 2));

            return;
        }

        if (aktivProgramPos < 0) {
            MyLog.error("aktivProgramPos < 0");
            aktivProgramPos = 0;
        }

        // Posted before the new item's goals are set, on every switch that stays inside the
        // program.
        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.MSG_SOUND, 1));

        // The configured length of the new item; the Undefiniert branch below replaces it with an
        // even share of the overall target.
        aktiv_ProgramPos_BereichWert_Original = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getBereichWert();
        switch (sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getBereichTyp()) {
            case Undefiniert:
                // Warm-up and cool-down items do not share the overall target, so they are removed
                // from the item count, and their seconds from the target time.
                int anzahlProgramPos = sportTarget_Aktuell.getProgram().getProgramExtItems().size();

                int sportTargetTimeInSec = sportTarget_Aktuell.getTimeInSekunden();
                int allTimeInSecound = sportData.getAllTimeInSecond();

                if (sportTarget_Aktuell.isWarmUp()) {
                    allTimeInSecound -= sportTarget_Aktuell.getWarmUpInSekunden();
                    anzahlProgramPos--;

                    sportTargetTimeInSec -= sportTarget_Aktuell.getWarmUpInSekunden();
                }
                if (sportTarget_Aktuell.isCoolDown()) {
                    anzahlProgramPos--;

                    sportTargetTimeInSec -= sportTarget_Aktuell.getCoolDownInSekunden();
                }

                switch (sportTarget_Aktuell.getSportTargetMode()) {
                    default:
                        // The position is recomputed from elapsed time: target 1800 s with 300 s
                        // warm-up and 300 s cool-down over 6 items leaves 1200 s for 4 items; at
                        // 900 s elapsed, 600 s minus warm-up divided by 300 s per item gives index
                        // 2, plus one for the warm-up item gives 3.
                        aktivProgramPos = (int) (allTimeInSecound / ((float) sportTargetTimeInSec / anzahlProgramPos));
                        sportData.setAnzeigeProgramPos(aktivProgramPos);

                        if (sportTarget_Aktuell.isWarmUp())
                            aktivProgramPos++;

                        // A zero target time gives items of length 0, so the goal equals the
                        // current time and the next check ends the item at once.
                        if (sportTargetTimeInSec == 0) {
                            aktiv_ProgramPos_BereichWert_Original = (float) 0;
                        } else {
                            // Both operands are int, so the remainder is dropped: 1000 s over 3
                            // items gives 333 s each.
                            aktiv_ProgramPos_BereichWert_Original = (float) (sportTargetTimeInSec / anzahlProgramPos);
                        }
                        // Time goals count from the actual elapsed time at the switch, not from
                        // the even-share grid.
                        aktiv_ProgramPos_BereichWert_Ziel_Time = sportData.getAllTimeInSecond() + (int) aktiv_ProgramPos_BereichWert_Original;
                        break;
                    case Target_Distance:
                    case Target_Maps:
                        // Distance, calorie and stroke targets split their total evenly but keep
                        // the index chosen above instead of recomputing it.
                        if (sportTarget_Aktuell.getDistanceInMeter() == 0) {
                            aktiv_ProgramPos_BereichWert_Original = (float) 0;
                        } else {
                            aktiv_ProgramPos_BereichWert_Original = (float) (sportTarget_Aktuell.getDistanceInMeter() / anzahlProgramPos);
                        }
                        aktiv_ProgramPos_BereichWert_Ziel_Distance = sportData.getDistanceInMeter() + (int) aktiv_ProgramPos_BereichWert_Original;
                        break;
                    case Target_Calories:
                        if (sportTarget_Aktuell.getCalories() == 0) {
                            aktiv_ProgramPos_BereichWert_Original = (float) 0;
                        } else {
                            aktiv_ProgramPos_BereichWert_Original = (float) (sportTarget_Aktuell.getCalories() / anzahlProgramPos);
                        }
                        aktiv_ProgramPos_BereichWert_Ziel_Calorie = sportData.getCalorie() + (int) aktiv_ProgramPos_BereichWert_Original;
                        break;
                    case Target_Stroke:
                        if (sportTarget_Aktuell.getStroke() == 0) {
                            aktiv_ProgramPos_BereichWert_Original = (float) 0;
                        } else {
                            aktiv_ProgramPos_BereichWert_Original = (float) (sportTarget_Aktuell.getStroke() / anzahlProgramPos);
                        }
                        aktiv_ProgramPos_BereichWert_Ziel_Stroke = sportData.getStrokes() + (int) aktiv_ProgramPos_BereichWert_Original;
                        break;
                }
                break;
            case Time:
                // Absolute end time of the new item: at 600 s elapsed a 120 s item ends at 720 s.
                aktiv_ProgramPos_BereichWert_Ziel_Time = sportData.getAllTimeInSecond() + (int) aktiv_ProgramPos_BereichWert_Original;
                switch (sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getZielTyp()) {
                    case Undefiniert:
                    case Level_Incline:
                    case RPM:
                    case SPM:
                    case Watt:
                    case HRC:
                    case Speed:
                        sportData.setSportDataTyp(SportDataTyp.Sport);
                        break;
                    // For FTP items a start value for the new item is prepared from the averaged
                    // watt and the new item's target watt.
                    case FTP_FIX:
                    case FTP_RAMP:
                    case FTP_FREE:
                    case FTP_WARMUP:
                    case FTP_COOLDOWN:
                        sportData.setSportDataTyp(SportDataTyp.Sport);

                        float watt = getAverageRounded((float) sportData.getWatt(), 1, wattAvarageList, 5);

                        // calcPosAktuell is the previous item; the check below requires it to be
                        // at least 0, so the first item of a program is prepared by reset instead.
                        int calcPosAktuell = aktivProgramPos - 1;

                        // Nur ab dem zweiten Abschnitt
                        if (sportTarget_Aktuell.getFtp_Modus_Regelung() != ModusRegelung.MANUELL && calcPosAktuell >= 0 && aktivProgramPos < sportTarget_Aktuell.getProgram().getProgramExtItems().size()) {
                            // Zielwert1 of the new item is its target watt (the start value for a
                            // ramp).
                            float newZielwert = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getZielwert1();

                            // Forces the next calcZielFTP to re-check one second later, unless the
                            // JumpMatrix path below sets it back to true.
                            firstSetupFinished = false;

                            // Berechne für welche Richtung sich das Level verändern wird und speichere diese ab
                            int regelungRichtung = 0; // keine Veränderung

                            // Direction is saved for getFTPSollLevelStartAuto: an average of 180 W
                            // against a new target of 200 W gives 1, 220 W gives 2, exactly 200 W
                            // gives 0.
                            if (watt > newZielwert)
                                regelungRichtung = 2; // zu schwer (Runter)
                            else if (watt < newZielwert)
                                regelungRichtung = 1; // zu leicht (Hoch)

                            // Manual program edits set the override; clearing it here lets
                            // automatic FTP control act again in the new item.
                            sportTarget_Aktuell.setFtpRegelungManuellOverride(false);
                            sportTarget_Aktuell.setFtpRegelungRichtung(regelungRichtung);

                            // Berechne Watt bzw FTP-Level für den Beginn des neuen Abschnittes
                            if (hometrainer.isSupportWattTarget()) {
                                // FTP_FREE items keep the present device watt; other FTP items
                                // start at the target snapped to the device's watt grid by
                                // getFTPSollWattAuto.
                                float watt_soll = (float) sportData.getWatt();
                                if (sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getZielTyp() != ProgramZielTyp.FTP_FREE)
                                    watt_soll = getFTPSollWattAuto(newZielwert, watt_soll);

                                sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBasisWatt(watt_soll);
                            } else {
                                // For level-only devices the start level comes from the JumpMatrix
                                // table at the measured rpm when that is enabled, otherwise from
                                // one step of the getFTPSollLevelAuto heuristic.
                                float level_soll = sportData.getLevel();

                                if (sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getZielTyp() != ProgramZielTyp.FTP_FREE) {
                                    if(hometrainer.isJumpMatrix_FTP_Aktiv()) {
                                        firstSetupFinished = true;
                                        // The JumpMatrix result counts as the first setting, so
                                        // firstSetupFinished is true and calcZielFTP waits the
                                        // full reaction time.
                                        level_soll = (float)JumpMatrix.getLevelFromInterpolatedWattRPM(Math.round(newZielwert), sportData.getRpm(),
                                                hometrainer.getJumpMatrix_MinRPM(), 200, hometrainer);
                                        MyLog.info("newZielwert: " + newZielwert + " jumpmatrix: " + level_soll);
                                    }
                                    else
                                        level_soll = getFTPSollLevelAuto(watt, (float) sportData.getRpm(), newZielwert, level_soll);
                                }

                                sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBasisLevel(level_soll);
                            }


                            // Start time feeds the ramp interpolation in calcTimeProgamPos, and
                            // control is held off for the FTP watt reaction time so the device can
                            // reach the new start value.
                            old_programPos_Ist_AktuelleZeitInSecunden = sportData.getAllTimeInSecond();
                            aktiv_AktuelleZeitInSecunden_Next_Update = sportData.getAllTimeInSecond() + sportTarget_Aktuell.getFtp_Watt_Reaktion();
                        }
                        break;
                    case WarmUp:
                        sportData.setSportDataTyp(SportDataTyp.WarmUp);
                        break;
                    case CoolDown:
                        sportData.setSportDataTyp(SportDataTyp.CoolDown);
                        break;
                }

                sportData.setAnzeigeProgramPos(aktivProgramPos);
                break;
            case Distance:
                // Absolute end distance: at 2400 m a 500 m item ends at 2900 m.
                aktiv_ProgramPos_BereichWert_Ziel_Distance = sportData.getDistanceInMeter() + (int) aktiv_ProgramPos_BereichWert_Original;
                switch (sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getZielTyp()) {
                    case Undefiniert:
                    case Level_Incline:
                    case RPM:
                    case SPM:
                    case Watt:
                    case HRC:
                    case Speed:
                    case FTP_FIX:
                    case FTP_RAMP:
                    case FTP_FREE:
                    case FTP_WARMUP:
                    case FTP_COOLDOWN:
                        sportData.setSportDataTyp(SportDataTyp.Sport);
                        break;
                    case WarmUp:
                        sportData.setSportDataTyp(SportDataTyp.WarmUp);
                        break;
                    case CoolDown:
                        sportData.setSportDataTyp(SportDataTyp.CoolDown);
                        break;
                }

                sportData.setSportDataTyp(SportDataTyp.Sport);

                sportData.setAnzeigeProgramPos(aktivProgramPos);
                break;
            case Calorie:
                // Calorie and stroke items work like distance: goal is counter at switch plus item
                // length.
                aktiv_ProgramPos_BereichWert_Ziel_Calorie = sportData.getCalorie() + (int) aktiv_ProgramPos_BereichWert_Original;
                sportData.setSportDataTyp(SportDataTyp.Sport);

                sportData.setAnzeigeProgramPos(aktivProgramPos);
                break;
            case Stroke:
                aktiv_ProgramPos_BereichWert_Ziel_Stroke = sportData.getStrokes() + (int) aktiv_ProgramPos_BereichWert_Original;
                sportData.setSportDataTyp(SportDataTyp.Sport);

                sportData.setAnzeigeProgramPos(aktivProgramPos);
                break;
        }
    }

    /**
     * Tracks items without their own length: the overall target of the current mode is split
     * evenly over the items that are neither warm-up nor cool-down, and the index is derived from
     * progress. It writes the remaining amount of the active item and display values, stores the
     * derived index in newAktivProgramPos and flags a goal when that index is ahead.
     */
    private void calcUndefiniertProgamPos() {
        int anzahlProgramPos = sportTarget_Aktuell.getProgram().getProgramExtItems().size();

        int sportTargetTimeInSec = sportTarget_Aktuell.getTimeInSekunden();
        int sportTargetDistanceInMeter = sportTarget_Aktuell.getDistanceInMeter();
        int sportTargetCalorie = sportTarget_Aktuell.getCalories();
        int sportTargetStroke = sportTarget_Aktuell.getStroke();

        // Progress counters are copied so the warm-up corrections below do not alter the SportData
        // values.
        int allTimeInSecound = sportData.getAllTimeInSecond();
        int sportDataDistanceInMeter = sportData.getDistanceInMeter();
        int sportDataCalorie = sportData.getCalorie();
        int sportDataStroke = sportData.getStrokes();

        // Time, distance, calories and strokes are all measured from the end of warm-up; only the
        // time target is shortened, the other targets keep their full value.
        if (sportTarget_Aktuell.isWarmUp()) {
            allTimeInSecound -= sportTarget_Aktuell.getWarmUpInSekunden();

            sportDataDistanceInMeter -= saved_EndWarmUp_DistanceInMeter;
            sportDataCalorie -= saved_EndWarmUp_Calorie;
            sportDataStroke -= saved_EndWarmUp_Stroke;

            anzahlProgramPos--;
            sportTargetTimeInSec -= sportTarget_Aktuell.getWarmUpInSekunden();
        }
        // Cool-down removes one item and its seconds from the time share only.
        if (sportTarget_Aktuell.isCoolDown()) {
            anzahlProgramPos--;
            sportTargetTimeInSec -= sportTarget_Aktuell.getCoolDownInSekunden();
        }

        switch (sportTarget_Aktuell.getSportTargetMode()) {
            default:
                // Remaining seconds of the active item, shown as a countdown; setupNextProgramPos
                // restores the original length later.
                int aktiv_ProgramPos_BereichWert_Time = aktiv_ProgramPos_BereichWert_Ziel_Time - sportData.getAllTimeInSecond();
                sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBereichWert(aktiv_ProgramPos_BereichWert_Time);

                // The cast truncates: 599 s progress at 300 s per item gives index 1, 600 s gives
                // 2.
                newAktivProgramPos = (int) (allTimeInSecound / ((float) sportTargetTimeInSec / anzahlProgramPos));
                sportData.setAnzeigeProgramPos(newAktivProgramPos);

                // Index shifted by one so it points past the warm-up item in the full item list;
                // the display index set above stays unshifted.
                if (sportTarget_Aktuell.isWarmUp())
                    newAktivProgramPos++;

                // For the heart-rate, watt, rpm, spm and speed modes the overall target value
                // replaces the item's target for this call, so the matching calcZiel* controller
                // works on the global goal.
                switch (sportTarget_Aktuell.getSportTargetMode())
                {
                    case Target_Manuell:
                    case Target_Time:
                    case Target_Broadcast:
                        sportTarget_Aktuell.setAnzeige(100, newAktivProgramPos, AnzeigeTyp.Time, (float) allTimeInSecound, (float) sportTargetTimeInSec);
                        break;
                    case Target_Heartrate:
                        aktiv_ProgramPos_ZielTyp = ProgramZielTyp.HRC;
                        aktiv_ProgramPos_ZielWert = (float) sportTarget_Aktuell.getHrc();

                        sportTarget_Aktuell.setAnzeige(101, aktivProgramPos, AnzeigeTyp.HRC, (float) sportData.getHrc(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Time, (float) allTimeInSecound, (float) sportTargetTimeInSec);
                        break;
                    case Target_Watt:
                        aktiv_ProgramPos_ZielTyp = ProgramZielTyp.Watt;
                        aktiv_ProgramPos_ZielWert = (float) sportTarget_Aktuell.getWatt();

                        sportTarget_Aktuell.setAnzeige(102, aktivProgramPos, AnzeigeTyp.Watt, (float) sportData.getWatt(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Time, (float) allTimeInSecound, (float) sportTargetTimeInSec);
                        break;
                    case Target_RPM:
                        aktiv_ProgramPos_ZielTyp = ProgramZielTyp.RPM;
                        aktiv_ProgramPos_ZielWert = (float) sportTarget_Aktuell.getRpm();

                        sportTarget_Aktuell.setAnzeige(103, aktivProgramPos, AnzeigeTyp.RPM, (float) sportData.getRpm(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Time, (float) allTimeInSecound, (float) sportTargetTimeInSec);
                        break;
                    case Target_SPM:
                        aktiv_ProgramPos_ZielTyp = ProgramZielTyp.SPM;
                        aktiv_ProgramPos_ZielWert = (float) sportTarget_Aktuell.getSpm();

                        sportTarget_Aktuell.setAnzeige(104, aktivProgramPos, AnzeigeTyp.SPM, (float) sportData.getSpm(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Time, (float) allTimeInSecound, (float) sportTargetTimeInSec);
                        break;
                    case Target_Speed:
                        aktiv_ProgramPos_ZielTyp = ProgramZielTyp.Speed;
                        aktiv_ProgramPos_ZielWert = sportTarget_Aktuell.getSpeed();

                        sportTarget_Aktuell.setAnzeige(105, aktivProgramPos, AnzeigeTyp.Speed, sportData.getSpeed(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Time, (float) allTimeInSecound, (float) sportTargetTimeInSec);
                        break;
                }
                break;
            // Distance and map modes end the active item by its distance goal and take the index
            // either from the map track or from an even share.
            case Target_Distance:
            case Target_Maps:
                int aktiv_ProgramPos_BereichWert_Distance = aktiv_ProgramPos_BereichWert_Ziel_Distance - sportData.getDistanceInMeter();
                sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBereichWert(aktiv_ProgramPos_BereichWert_Distance);

                // For map programs the index is the track segment whose start and end distances
                // enclose the live distance; with track points at 0, 500 and 1200 m, 700 m falls
                // between points 1 and 2, giving index 1.
                if (sportTarget_Aktuell.getProgram() != null && sportTarget_Aktuell.getProgram().getProgramDataTrack() != null && sportTarget_Aktuell.getProgram().getTyp() == ProgramTyp.Maps) {
                    // If no track segment matches, the index defaults to the number of track
                    // points.
                    newAktivProgramPos = sportTarget_Aktuell.getProgram().getProgramDataTrack().size();

                    for (int i = 1; i < sportTarget_Aktuell.getProgram().getProgramDataTrack().size(); i++) {
                        // The raw distance is used here, without the warm-up correction applied to
                        // the even-share branch.
                        if (sportData.getDistanceInMeter() >= (int) sportTarget_Aktuell.getProgram().getProgramDataTrack().get(i - 1).getDistance() &&
                                sportData.getDistanceInMeter() <= (int) sportTarget_Aktuell.getProgram().getProgramDataTrack().get(i).getDistance()) {
                            newAktivProgramPos = i - 1;
                            break;
                        }
                    }

                    MyLog.info("newAktivProgramPos=" + newAktivProgramPos);
                } else {
                    // Even share by distance: 3000 m over 3 items gives 1000 m per item, so 2500 m
                    // of progress gives index 2.
                    newAktivProgramPos = (int) (sportDataDistanceInMeter / ((float) sportTargetDistanceInMeter / anzahlProgramPos));
                }

                sportData.setAnzeigeProgramPos(newAktivProgramPos);

                if (sportTarget_Aktuell.isWarmUp())
                    newAktivProgramPos++;

                sportTarget_Aktuell.setAnzeige(6, newAktivProgramPos, AnzeigeTyp.Distance, (float) sportDataDistanceInMeter, (float) sportTargetDistanceInMeter);
                break;
            case Target_Calories:
                int aktiv_ProgramPos_BereichWert_Calorie = aktiv_ProgramPos_BereichWert_Ziel_Calorie - sportData.getCalorie();
                sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBereichWert(aktiv_ProgramPos_BereichWert_Calorie);

                // Calories and strokes use the same even-share rule with the warm-up-corrected
                // counters.
                newAktivProgramPos = (int) (sportDataCalorie / ((float) sportTargetCalorie / anzahlProgramPos));
                sportData.setAnzeigeProgramPos(newAktivProgramPos);

                if (sportTarget_Aktuell.isWarmUp())
                    newAktivProgramPos++;

                sportTarget_Aktuell.setAnzeige(7, newAktivProgramPos, AnzeigeTyp.Calorie, (float) sportDataCalorie, (float) sportTargetCalorie);
                break;
            case Target_Stroke:
                int aktiv_ProgramPos_BereichWert_Stroke = aktiv_ProgramPos_BereichWert_Ziel_Stroke - sportData.getStrokes();
                sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBereichWert(aktiv_ProgramPos_BereichWert_Stroke);

                newAktivProgramPos = (int) (sportDataStroke / ((float) sportTargetStroke / anzahlProgramPos));
                sportData.setAnzeigeProgramPos(newAktivProgramPos);

                if (sportTarget_Aktuell.isWarmUp())
                    newAktivProgramPos++;

                sportTarget_Aktuell.setAnzeige(8, newAktivProgramPos, AnzeigeTyp.Stroke, (float) sportDataStroke, (float) sportTargetStroke);
                break;
        }

        // Only a forward move sets the goal flag; a smaller index is still applied by
        // calcExtSportDaten through newAktivProgramPos.
        if (aktivProgramPos < newAktivProgramPos) {
            MyLog.info("Undefiniert: Neue Pos");
            nextProgramPos = true; // Nächste Extprogrammposition auswählen
        }
    }

    /**
     * Time-based item: remaining seconds are written into the item and shown together with the
     * item's target measurement, FTP ramp targets are interpolated, and the goal flag is set when
     * elapsed time reaches the end time.
     */
    private void calcTimeProgamPos() {
        // With an end time of 720 s and 650 s elapsed, 70 s remain.
        int aktiv_ProgramPos_BereichWert_Time = aktiv_ProgramPos_BereichWert_Ziel_Time - sportData.getAllTimeInSecond();
        sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBereichWert(aktiv_ProgramPos_BereichWert_Time);

        switch (aktiv_ProgramPos_ZielTyp) {
            case Undefiniert:
            case Level_Incline:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(200, aktivProgramPos, AnzeigeTyp.Time, (float) aktiv_ProgramPos_BereichWert_Time, aktiv_ProgramPos_BereichWert_Original);
                break;
            case RPM:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(201, aktivProgramPos, AnzeigeTyp.RPM, (float) sportData.getRpm(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Time, (float) aktiv_ProgramPos_BereichWert_Time, aktiv_ProgramPos_BereichWert_Original);
                break;
            case SPM:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(202, aktivProgramPos, AnzeigeTyp.SPM, (float) sportData.getSpm(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Time, (float) aktiv_ProgramPos_BereichWert_Time, aktiv_ProgramPos_BereichWert_Original);
                break;
            case Watt:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(203, aktivProgramPos, AnzeigeTyp.Watt, (float) sportData.getWatt(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Time, (float) aktiv_ProgramPos_BereichWert_Time, aktiv_ProgramPos_BereichWert_Original);
                break;
            case HRC:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(204, aktivProgramPos, AnzeigeTyp.HRC, (float) sportData.getHrc(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Time, (float) aktiv_ProgramPos_BereichWert_Time, aktiv_ProgramPos_BereichWert_Original);
                break;
            case Speed:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(205, aktivProgramPos, AnzeigeTyp.Speed, sportData.getSpeed(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Time, (float) aktiv_ProgramPos_BereichWert_Time, aktiv_ProgramPos_BereichWert_Original);
                break;
            case FTP_FIX:
            case FTP_RAMP:
            case FTP_WARMUP:
            case FTP_COOLDOWN:
                // Ramp interpolation: the target moves linearly from Zielwert1 to Zielwert2 over
                // the item length; the multiplier is end time minus start time minus remaining
                // seconds, which is the time already spent in the item.
                if (aktiv_ProgramPos_ZielWert < aktiv_ProgramPos_ZielWert2) {
                    float _aktiv_ProgramPos_ZielWert = aktiv_ProgramPos_ZielWert2 - aktiv_ProgramPos_ZielWert;

                    try {
                        // Example: 150 W to 250 W over 600 s, item started at 300 s, now 450 s:
                        // 100 / 600 × 150 = 25, so the target is 175 W.
                        _aktiv_ProgramPos_ZielWert = _aktiv_ProgramPos_ZielWert / aktiv_ProgramPos_BereichWert_Original * (aktiv_ProgramPos_BereichWert_Ziel_Time - old_programPos_Ist_AktuelleZeitInSecunden - aktiv_ProgramPos_BereichWert_Time);
                    } catch (Exception ex) {
                        MyLog.error(ex.getMessage());
                        _aktiv_ProgramPos_ZielWert = aktiv_ProgramPos_ZielWert2 - aktiv_ProgramPos_ZielWert;
                    }

                    aktiv_ProgramPos_ZielWert = aktiv_ProgramPos_ZielWert + _aktiv_ProgramPos_ZielWert;
                } else if (aktiv_ProgramPos_ZielWert > aktiv_ProgramPos_ZielWert2) {
                    float _aktiv_ProgramPos_ZielWert = aktiv_ProgramPos_ZielWert - aktiv_ProgramPos_ZielWert2;

                    try {
                        _aktiv_ProgramPos_ZielWert = _aktiv_ProgramPos_ZielWert / aktiv_ProgramPos_BereichWert_Original * (aktiv_ProgramPos_BereichWert_Ziel_Time - old_programPos_Ist_AktuelleZeitInSecunden - aktiv_ProgramPos_BereichWert_Time);
                    } catch (Exception ex) {
                        MyLog.error(ex.getMessage());
                        _aktiv_ProgramPos_ZielWert = 0;
                    }
                    aktiv_ProgramPos_ZielWert = aktiv_ProgramPos_ZielWert - _aktiv_ProgramPos_ZielWert;
                }

                // The interpolated target is shown and also used by calcZielFTP later in this
                // call, since it stays in aktiv_ProgramPos_ZielWert until the next call re-reads
                // the item.
                sportTarget_Aktuell.setAnzeige(209, aktivProgramPos, AnzeigeTyp.Watt, (float) sportData.getWatt(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Time, (float) aktiv_ProgramPos_BereichWert_Time, aktiv_ProgramPos_BereichWert_Original, false);

                break;
            case FTP_FREE:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(210, aktivProgramPos, AnzeigeTyp.Watt, (float) sportData.getWatt(), (float) aktiv_ProgramPos_BereichWert_Time, AnzeigeTyp.Time, (float) aktiv_ProgramPos_BereichWert_Time, aktiv_ProgramPos_BereichWert_Original, true);
                break;
            // WarmUp and CoolDown items are tagged on SportData so the rest of the program can
            // treat those phases apart from regular sport.
            case WarmUp:
                sportData.setSportDataTyp(SportDataTyp.WarmUp);
                sportTarget_Aktuell.setAnzeige(206, aktivProgramPos, AnzeigeTyp.WarmUp, (float) aktiv_ProgramPos_BereichWert_Time, sportTarget_Aktuell.getWarmUpInSekunden());
                break;
            case CoolDown:
                sportData.setSportDataTyp(SportDataTyp.CoolDown);
                sportTarget_Aktuell.setAnzeige(207, aktivProgramPos, AnzeigeTyp.CoolDown, (float) aktiv_ProgramPos_BereichWert_Time, sportTarget_Aktuell.getCoolDownInSekunden());
                break;
            default:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(211, aktivProgramPos, AnzeigeTyp.Time, (float) aktiv_ProgramPos_BereichWert_Time, aktiv_ProgramPos_BereichWert_Original);
                break;
        }

        // The comparison is >=, so an item with length 0 ends on its first active sample.
        if (sportData.getAllTimeInSecond() >= aktiv_ProgramPos_BereichWert_Ziel_Time) {
            MyLog.info("Time: Neue Pos");
            nextProgramPos = true; // Nächste Extprogrammposition auswählen
        }
    }

    /**
     * Distance-based item: remaining meters are written into the item and displayed with the
     * item's target measurement; the goal flag is set once the live distance reaches the end
     * distance.
     */
    private void calcDistanceProgamPos() {
        int aktiv_ProgramPos_BereichWert_Distance = aktiv_ProgramPos_BereichWert_Ziel_Distance - sportData.getDistanceInMeter();
        sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBereichWert(aktiv_ProgramPos_BereichWert_Distance);

        switch (aktiv_ProgramPos_ZielTyp) {
            case Undefiniert:
            case Level_Incline:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(300, aktivProgramPos, AnzeigeTyp.Distance, (float) aktiv_ProgramPos_BereichWert_Distance, aktiv_ProgramPos_BereichWert_Original);
                break;
            case RPM:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(301, aktivProgramPos, AnzeigeTyp.RPM, (float) sportData.getRpm(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Distance, (float) aktiv_ProgramPos_BereichWert_Distance, aktiv_ProgramPos_BereichWert_Original);
                break;
            case SPM:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(302, aktivProgramPos, AnzeigeTyp.SPM, (float) sportData.getSpm(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Distance, (float) aktiv_ProgramPos_BereichWert_Distance, aktiv_ProgramPos_BereichWert_Original);
                break;
            case Watt:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(303, aktivProgramPos, AnzeigeTyp.Watt, (float) sportData.getWatt(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Distance, (float) aktiv_ProgramPos_BereichWert_Distance, aktiv_ProgramPos_BereichWert_Original);
                break;
            case HRC:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(304, aktivProgramPos, AnzeigeTyp.HRC, (float) sportData.getHrc(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Distance, (float) aktiv_ProgramPos_BereichWert_Distance, aktiv_ProgramPos_BereichWert_Original);
                break;
            case Speed:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(305, aktivProgramPos, AnzeigeTyp.Speed, sportData.getSpeed(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Distance, (float) aktiv_ProgramPos_BereichWert_Distance, aktiv_ProgramPos_BereichWert_Original);
                break;
            case WarmUp:
                sportData.setSportDataTyp(SportDataTyp.WarmUp);
                sportTarget_Aktuell.setAnzeige(306, aktivProgramPos, AnzeigeTyp.WarmUp, (float) aktiv_ProgramPos_BereichWert_Distance, sportTarget_Aktuell.getWarmUpInSekunden());
                break;
            case CoolDown:
                sportData.setSportDataTyp(SportDataTyp.CoolDown);
                sportTarget_Aktuell.setAnzeige(307, aktivProgramPos, AnzeigeTyp.CoolDown, (float) aktiv_ProgramPos_BereichWert_Distance, sportTarget_Aktuell.getCoolDownInSekunden());
                break;
            default:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(308, aktivProgramPos, AnzeigeTyp.Distance, (float) aktiv_ProgramPos_BereichWert_Distance, aktiv_ProgramPos_BereichWert_Original, AnzeigeTyp.Distance, (float) aktiv_ProgramPos_BereichWert_Distance, aktiv_ProgramPos_BereichWert_Original);
                break;
        }

        if (sportData.getDistanceInMeter() >= aktiv_ProgramPos_BereichWert_Ziel_Distance) {
            MyLog.info("Distance: Neue Pos");
            nextProgramPos = true; // Nächste Extprogrammposition auswählen
        }
    }

    /**
     * Calorie-based item: same pattern as the distance item, counting down calories to the end
     * value set at the switch.
     */
    private void calcCalorieProgamPos() {
        int aktiv_ProgramPos_BereichWert_CAL = aktiv_ProgramPos_BereichWert_Ziel_Calorie - sportData.getCalorie();
        sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBereichWert(aktiv_ProgramPos_BereichWert_CAL);

        switch (aktiv_ProgramPos_ZielTyp) {
            case Undefiniert:
            case Level_Incline:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(400, aktivProgramPos, AnzeigeTyp.Calorie, (float) aktiv_ProgramPos_BereichWert_CAL, aktiv_ProgramPos_BereichWert_Original);
                break;
            case RPM:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(401, aktivProgramPos, AnzeigeTyp.RPM, (float) sportData.getRpm(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Calorie, (float) aktiv_ProgramPos_BereichWert_CAL, aktiv_ProgramPos_BereichWert_Original);
                break;
            case SPM:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(402, aktivProgramPos, AnzeigeTyp.SPM, (float) sportData.getSpm(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Calorie, (float) aktiv_ProgramPos_BereichWert_CAL, aktiv_ProgramPos_BereichWert_Original);
                break;
            case Watt:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(403, aktivProgramPos, AnzeigeTyp.Watt, (float) sportData.getWatt(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Calorie, (float) aktiv_ProgramPos_BereichWert_CAL, aktiv_ProgramPos_BereichWert_Original);
                break;
            case HRC:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(404, aktivProgramPos, AnzeigeTyp.HRC, (float) sportData.getHrc(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Calorie, (float) aktiv_ProgramPos_BereichWert_CAL, aktiv_ProgramPos_BereichWert_Original);
                break;
            case Speed:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(405, aktivProgramPos, AnzeigeTyp.Speed, sportData.getSpeed(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Calorie, (float) aktiv_ProgramPos_BereichWert_CAL, aktiv_ProgramPos_BereichWert_Original);
                break;
            case WarmUp:
                sportData.setSportDataTyp(SportDataTyp.WarmUp);
                sportTarget_Aktuell.setAnzeige(406, aktivProgramPos, AnzeigeTyp.WarmUp, (float) aktiv_ProgramPos_BereichWert_CAL, sportTarget_Aktuell.getWarmUpInSekunden());
                break;
            case CoolDown:
                sportData.setSportDataTyp(SportDataTyp.CoolDown);
                sportTarget_Aktuell.setAnzeige(407, aktivProgramPos, AnzeigeTyp.CoolDown, (float) aktiv_ProgramPos_BereichWert_CAL, sportTarget_Aktuell.getCoolDownInSekunden());
                break;
            default:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(408, aktivProgramPos, AnzeigeTyp.Calorie, (float) aktiv_ProgramPos_BereichWert_CAL, aktiv_ProgramPos_BereichWert_Original, AnzeigeTyp.Calorie, (float) aktiv_ProgramPos_BereichWert_CAL, aktiv_ProgramPos_BereichWert_Original);
                break;
        }

        if (sportData.getCalorie() >= aktiv_ProgramPos_BereichWert_Ziel_Calorie) {
            MyLog.info("Calorie: Neue Pos");
            nextProgramPos = true; // Nächste Extprogrammposition auswählen
        }
    }

    /**
     * Stroke-based item: same pattern, counting down strokes to the end value set at the switch.
     */
    private void calcStrokeProgamPos() {
        int aktiv_ProgramPos_BereichWert_Stroke = aktiv_ProgramPos_BereichWert_Ziel_Stroke - sportData.getStrokes();
        sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).setBereichWert(aktiv_ProgramPos_BereichWert_Stroke);

        switch (aktiv_ProgramPos_ZielTyp) {
            case Undefiniert:
            case Level_Incline:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(500, aktivProgramPos, AnzeigeTyp.Stroke, (float) aktiv_ProgramPos_BereichWert_Stroke, aktiv_ProgramPos_BereichWert_Original);
                break;
            case RPM:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(501, aktivProgramPos, AnzeigeTyp.RPM, (float) sportData.getRpm(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Stroke, (float) aktiv_ProgramPos_BereichWert_Stroke, aktiv_ProgramPos_BereichWert_Original);
                break;
            case SPM:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(502, aktivProgramPos, AnzeigeTyp.SPM, (float) sportData.getSpm(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Stroke, (float) aktiv_ProgramPos_BereichWert_Stroke, aktiv_ProgramPos_BereichWert_Original);
                break;
            case Watt:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(503, aktivProgramPos, AnzeigeTyp.Watt, (float) sportData.getWatt(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Stroke, (float) aktiv_ProgramPos_BereichWert_Stroke, aktiv_ProgramPos_BereichWert_Original);
                break;
            case HRC:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(504, aktivProgramPos, AnzeigeTyp.HRC, (float) sportData.getHrc(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Stroke, (float) aktiv_ProgramPos_BereichWert_Stroke, aktiv_ProgramPos_BereichWert_Original);
                break;
            case Speed:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(505, aktivProgramPos, AnzeigeTyp.Speed, sportData.getSpeed(), aktiv_ProgramPos_ZielWert, AnzeigeTyp.Stroke, (float) aktiv_ProgramPos_BereichWert_Stroke, aktiv_ProgramPos_BereichWert_Original);
                break;
            case WarmUp:
                sportData.setSportDataTyp(SportDataTyp.WarmUp);
                sportTarget_Aktuell.setAnzeige(506, aktivProgramPos, AnzeigeTyp.WarmUp, (float) aktiv_ProgramPos_BereichWert_Stroke, sportTarget_Aktuell.getWarmUpInSekunden());
                break;
            case CoolDown:
                sportData.setSportDataTyp(SportDataTyp.CoolDown);
                sportTarget_Aktuell.setAnzeige(507, aktivProgramPos, AnzeigeTyp.CoolDown, (float) aktiv_ProgramPos_BereichWert_Stroke, sportTarget_Aktuell.getCoolDownInSekunden());
                break;
            default:
                sportData.setSportDataTyp(SportDataTyp.Sport);
                sportTarget_Aktuell.setAnzeige(508, aktivProgramPos, AnzeigeTyp.Stroke, (float) aktiv_ProgramPos_BereichWert_Stroke, aktiv_ProgramPos_BereichWert_Original, AnzeigeTyp.Stroke, (float) aktiv_ProgramPos_BereichWert_Stroke, aktiv_ProgramPos_BereichWert_Original);
                break;
        }

        if (sportData.getStrokes() >= aktiv_ProgramPos_BereichWert_Ziel_Stroke) {
            MyLog.info("Strokes: Neue Pos");
            nextProgramPos = true; // Nächste Extprogrammposition auswählen
        }
    }

    /**
     * Heart-rate controller: when the item targets HRC or the mode is Target_Heartrate, it
     * schedules the next control run and moves soll_level by one step when the averaged heart rate
     * leaves the tolerance band.
     */
    private void calcZielHRC(float hrc) {
        float zielhrc = aktiv_ProgramPos_ZielWert;

        if (aktiv_ProgramPos_ZielTyp == ProgramZielTyp.HRC || sportTarget_Aktuell.getSportTargetMode() == SportTargetMode.Target_Heartrate) {
            // The reaction time is added even when no step is taken, so the next check waits the
            // full interval in both cases.
            aktiv_AktuelleZeitInSecunden_Next_Update = sportData.getAllTimeInSecond() + sportTarget_Aktuell.getHrc_reaktion(); // + Erst in x Sekunden das Ziel neu berechnen

            float schrittweite = sportTarget_Aktuell.getHrc_schrittweite();
            // A step of 0 in the target falls back to the device's level step.
            if (schrittweite == 0) schrittweite = hometrainer.getStepLevel();

            // An average of 50 or less is treated as no heart-rate signal and causes no change.
            if (hrc > 50) {
                float hrc_toleranz = sportTarget_Aktuell.getHrc_toleranz();

                // Target 140, tolerance 5, step 1: 130 is below 135 and raises the level by 1, 146
                // reaches 145 and lowers it by 1, 140 leaves it unchanged.
                if (hrc < (zielhrc - hrc_toleranz)) {
                    soll_level += schrittweite; // zu leicht
                } else if (hrc >= (zielhrc + hrc_toleranz)) {
                    soll_level -= schrittweite; // zu schwer
                }
            }
        }
    }

    /**
     * Watt controller for level devices: the same band logic as heart rate, on the averaged watt
     * against the item's or target's watt.
     */
    private void calcZielWatt(float watt) {
        float zielwatt = aktiv_ProgramPos_ZielWert;

        if (aktiv_ProgramPos_ZielTyp == ProgramZielTyp.Watt || sportTarget_Aktuell.getSportTargetMode() == SportTargetMode.Target_Watt) {
            aktiv_AktuelleZeitInSecunden_Next_Update = sportData.getAllTimeInSecond() + sportTarget_Aktuell.getWatt_reaktion(); // + Erst in x Sekunden das Ziel neu berechnen

            float schrittweite = sportTarget_Aktuell.getWatt_schrittweite();
            if (schrittweite == 0) schrittweite = hometrainer.getStepLevel();

            // An average of 0 means no power reading and causes no change.
            if (watt > 0) {
                float watt_toleranz = sportTarget_Aktuell.getWatt_toleranz();

                if (watt < (zielwatt - watt_toleranz)) {
                    soll_level += schrittweite; // zu leicht
                } else if (watt >= (zielwatt + watt_toleranz)) {
                    soll_level -= schrittweite; // zu schwer
                }
            }
        }
    }

    /**
     * Cadence controller: the direction is the reverse of heart rate and watt, so rpm below the
     * band lowers soll_level and rpm at or above the upper edge raises it.
     */
    private void calcZielRPM(float rpm) {
        float zielrpm = aktiv_ProgramPos_ZielWert;

        if (aktiv_ProgramPos_ZielTyp == ProgramZielTyp.RPM || sportTarget_Aktuell.getSportTargetMode() == SportTargetMode.Target_RPM) {
            aktiv_AktuelleZeitInSecunden_Next_Update = sportData.getAllTimeInSecond() + sportTarget_Aktuell.getRpm_reaktion(); // + Erst in x Sekunden das Ziel neu berechnen

            float schrittweite = sportTarget_Aktuell.getRpm_schrittweite();
            if (schrittweite == 0) schrittweite = hometrainer.getStepLevel();

            if (rpm > 0) {
                float rpm_toleranz = sportTarget_Aktuell.getRpm_toleranz();

                // Target 80 rpm, tolerance 5: 70 rpm lowers the level by one step, 86 rpm raises
                // it.
                if (rpm < (zielrpm - rpm_toleranz)) {
                    soll_level -= schrittweite; // zu schwer
                } else if (rpm >= (zielrpm + rpm_toleranz)) {
                    soll_level += schrittweite; // zu leicht
                }
            }
        }
    }

    /**
     * Stroke-rate controller with the same reversed direction as cadence.
     */
    private void calcZielSPM(float spm) {
        float zielspm = aktiv_ProgramPos_ZielWert;

        if (aktiv_ProgramPos_ZielTyp == ProgramZielTyp.SPM || sportTarget_Aktuell.getSportTargetMode() == SportTargetMode.Target_SPM) {
            aktiv_AktuelleZeitInSecunden_Next_Update = sportData.getAllTimeInSecond() + sportTarget_Aktuell.getSpm_reaktion(); // + Erst in x Sekunden das Ziel neu berechnen

            float schrittweite = sportTarget_Aktuell.getSpm_schrittweite();
            if (schrittweite == 0) schrittweite = hometrainer.getStepLevel();

            if (spm > 0) {
                float spm_toleranz = sportTarget_Aktuell.getSpm_toleranz();

                if (spm < (zielspm - spm_toleranz)) {
                    soll_level -= schrittweite; // zu schwer
                } else if (spm >= (zielspm + spm_toleranz)) {
                    soll_level += schrittweite; // zu leicht
                }
            }
        }
    }

    /**
     * Speed controller with the same direction as heart rate: slower than the band raises
     * soll_level, faster lowers it.
     */
    private void calcZielSpeed(float speed) {
        float zielSpeed = aktiv_ProgramPos_ZielWert;

        if (aktiv_ProgramPos_ZielTyp == ProgramZielTyp.Speed || sportTarget_Aktuell.getSportTargetMode() == SportTargetMode.Target_Speed) {
            aktiv_AktuelleZeitInSecunden_Next_Update = sportData.getAllTimeInSecond() + sportTarget_Aktuell.getSpeed_reaktion(); // + Erst in x Sekunden das Ziel neu berechnen

            float schrittweite = sportTarget_Aktuell.getSpeed_schrittweite();
            if (schrittweite == 0) schrittweite = hometrainer.getStepLevel();

            if (speed > 0) {
                float speed_toleranz = sportTarget_Aktuell.getSpeed_toleranz();

                if (speed < (zielSpeed - speed_toleranz)) {
                    soll_level += schrittweite; // zu leicht
                } else if (speed >= (zielSpeed + speed_toleranz)) {
                    soll_level -= schrittweite; // zu schwer
                }
            }
        }
    }

    /**
     * FTP controller for FTP_FIX, FTP_RAMP, FTP_WARMUP and FTP_COOLDOWN items; FTP_FREE is left
     * alone. It runs only when regulation is not manual and the mode is Target_FTP.
     */
    private void calcZielFTP(float watt, float rpm) {
        if (aktiv_ProgramPos_ZielTyp == ProgramZielTyp.FTP_FIX
                || aktiv_ProgramPos_ZielTyp == ProgramZielTyp.FTP_RAMP
                || aktiv_ProgramPos_ZielTyp == ProgramZielTyp.FTP_WARMUP
                || aktiv_ProgramPos_ZielTyp == ProgramZielTyp.FTP_COOLDOWN) {

            if (sportTarget_Aktuell.getFtp_Modus_Regelung() != ModusRegelung.MANUELL && sportTarget_Aktuell.getSportTargetMode() == SportTargetMode.Target_FTP) {
                // Right after an item start the next check is one second away, then the full FTP
                // watt reaction time is used.
                if (!firstSetupFinished) {
                    aktiv_AktuelleZeitInSecunden_Next_Update = sportData.getAllTimeInSecond() + 1;
                    firstSetupFinished = true;
                } else {
                    aktiv_AktuelleZeitInSecunden_Next_Update = sportData.getAllTimeInSecond() + sportTarget_Aktuell.getFtp_Watt_Reaktion();
                }

                // Watt Gerät
                if (hometrainer.isSupportWattTarget())
                    soll_watt = getFTPSollWattAuto(aktiv_ProgramPos_ZielWert, soll_watt);
                else {
                    // Wenn kein Watt verfügbar ist, wird das Level über Watt und RPM berechnet
                    soll_level = getFTPSollLevelAuto(watt, rpm, aktiv_ProgramPos_ZielWert, soll_level);
                }
            }
        }
    }

    /**
     * Snaps a target watt to the device's watt grid, counting steps from the minimum watt; returns
     * the given watt unchanged when the program was edited by hand. Minimum 25 W, step 10 W and
     * target 203 W give round(17.8) = 18 steps, so 205 W.
     */
    private float getFTPSollWattAuto(float targetWatt, float istWatt) {
        //Wenn die Richtung von der FTP Regelung manuell verändert wurde, so hat die Automatik keinen Einfluss mehr auf den Watt
        if (sportTarget_Aktuell.isFtpRegelungManuellOverride())
            return istWatt;

        // Step fallback order: the target's FTP step, then the device's watt step, then 5.
        float schrittweite_Watt = sportTarget_Aktuell.getFtp_Watt_Schrittweite();
        if (schrittweite_Watt == 0) schrittweite_Watt = hometrainer.getStepWatt();

        if (schrittweite_Watt == 0) schrittweite_Watt = 5; // Absolute Res-Schrittweite

        // A minimum of 0 in the target means the device's own minimum watt is used.
        float hometrainerMinWatt = sportTarget_Aktuell.getMinWatt();
        if (hometrainerMinWatt == 0) hometrainerMinWatt = hometrainer.getMinWatt();

        int schritte = 0;

        try {
            schritte = Math.round((targetWatt - hometrainerMinWatt) / schrittweite_Watt);
        } catch (Exception ignored) {
        }

        //Ergebnis
        return (schritte * schrittweite_Watt) + hometrainerMinWatt;
    }

    /**
     * Same grid snap as getFTPSollWattAuto, with the same override check and fallbacks.
     */
    private float getFTPSollWattStartAuto(float targetWatt, float istWatt) {
        //Wenn die Richtung von der FTP Regelung manuell verändert wurde, so hat die Automatik keinen Einfluss mehr auf den Watt
        if (sportTarget_Aktuell.isFtpRegelungManuellOverride())
            return istWatt;

        float schrittweite_Watt = sportTarget_Aktuell.getFtp_Watt_Schrittweite();
        if (schrittweite_Watt == 0) schrittweite_Watt = hometrainer.getStepWatt();

        if (schrittweite_Watt == 0) schrittweite_Watt = 5; // Absolute Res-Schrittweite

        float hometrainerMinWatt = sportTarget_Aktuell.getMinWatt();
        if (hometrainerMinWatt == 0) hometrainerMinWatt = hometrainer.getMinWatt();

        int schritte = 0;

        try {
            schritte = Math.round((targetWatt - hometrainerMinWatt) / schrittweite_Watt);
        } catch (Exception ignored) {
        }

        //Ergebnis
        return (schritte * schrittweite_Watt) + hometrainerMinWatt;
    }

    /**
     * One-step level change that only moves in the direction stored by setupNextProgramPos. Target
     * 200 W, tolerance 10: 185 W with direction 1 raises the level, with direction 2 it stays. A
     * reading inside the band sets the direction to 0, after which neither branch changes the
     * level until the direction is set again.
     */
    private float getFTPSollLevelStartAuto(float istWatt, float targetWatt, float soll_Level) {
        //Wenn die Richtung von der FTP Regelung manuell verändert wurde, so hat die Automatik keinen Einfluss mehr auf den Level
        if (sportTarget_Aktuell.isFtpRegelungManuellOverride())
            return soll_Level;

        float level = soll_Level;

        float schrittweite_Level = sportTarget_Aktuell.getFtp_Level_Schrittweite();
        if (schrittweite_Level == 0) schrittweite_Level = hometrainer.getStepLevel();

        // Without a watt reading (0 or less) the level is returned unchanged.
        if (istWatt > 0) {
            float watt_toleranz = sportTarget_Aktuell.getFtp_Watt_Toleranz();

            // The band is [target − tolerance, target + tolerance); a reading exactly at the upper
            // edge matches no branch.
            float watt_toleranz_unten = targetWatt - watt_toleranz;
            float watt_toleranz_oben = targetWatt + watt_toleranz;

            if (istWatt < watt_toleranz_unten) {
                if (sportTarget_Aktuell.getFtpRegelungRichtung() == 1) {
                    level += schrittweite_Level; // zu leicht
                }
            } else if (istWatt >= watt_toleranz_unten && istWatt < watt_toleranz_oben) {
                // Es ist im Bereich!
                sportTarget_Aktuell.setFtpRegelungRichtung(0); // Keine Veränderung
            } else if (istWatt > watt_toleranz_oben) {
                if (sportTarget_Aktuell.getFtpRegelungRichtung() == 2)
                    level -= schrittweite_Level; // zu schwer
            }
        }

        return level;
    }

    /**
     * One-step level controller for devices without watt targets: below the band it raises the
     * level one step, above the band it lowers it only if the JumpMatrix predicts that the lower
     * level at the present rpm still reaches the lower band edge.
     */
    private float getFTPSollLevelAuto(float istWatt, float istRpm, float targetWatt, float soll_Level) {
        //Wenn die Richtung von der FTP Regelung manuell verändert wurde, so hat die Automatik keinen Einfluss mehr auf den Level
        if (sportTarget_Aktuell.isFtpRegelungManuellOverride())
            return soll_Level;

        float level = soll_Level;

        float schrittweite_Level = sportTarget_Aktuell.getFtp_Level_Schrittweite();
        if (schrittweite_Level == 0) schrittweite_Level = hometrainer.getStepLevel();

        if (istWatt > 0) {
            float watt_toleranz = sportTarget_Aktuell.getFtp_Watt_Toleranz();

            float watt_toleranz_unten = targetWatt - watt_toleranz;
            float watt_toleranz_oben = targetWatt + watt_toleranz;

            if (istWatt < watt_toleranz_unten) {
                level += schrittweite_Level;
            } else if (istWatt > watt_toleranz_oben) {
                // Example: target 200 W, tolerance 10, reading 230 W at level 10 with step 1: a
                // predicted 195 W at level 9 is at least 190, so level 9 is taken; a prediction of
                // 180 W keeps level 10.
                float test_level_minus_1 = level - schrittweite_Level;

                int watt_be_test_level_minus_durch_istRpm = JumpMatrix.getWattFromInterpolatedForLevelRPM(test_level_minus_1, istRpm, hometrainer);

                // A prediction of -1 is accepted as well, so without table data the level simply
                // drops one step.
                if (watt_be_test_level_minus_durch_istRpm == -1 || watt_be_test_level_minus_durch_istRpm >= watt_toleranz_unten) {
                    MyLog.info("Akzeptiere istWatt: " + istWatt + " Unterer WattBereich: " + watt_toleranz_unten + " watt bei level-1: " + watt_be_test_level_minus_durch_istRpm);
                    level = test_level_minus_1;
                } else {
                    MyLog.info("Verwerfe istWatt: " + istWatt + " Unterer WattBereich: " + watt_toleranz_unten + " watt bei level-1: " + watt_be_test_level_minus_durch_istRpm);
                }
            }
        }

        return level;
    }

    /**
     * Watt handshake with the device: a new program watt is sent and locked; the lock ends after
     * the device reports the same value on two more calls; a device change while unlocked makes
     * the program watt be sent again with a new lock.
     */
    private void setupWatt()
    {
        //Programm für einen einzelnen Abschnitt setzen
        if (sportData.getAktiv() == 1) {
            // The program value is clamped to the target's watt limits before it is compared with
            // the device.
            float newWatt = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getBasisWatt();

            if (newWatt < sportTarget_Aktuell.getMinWatt())
                newWatt = sportTarget_Aktuell.getMinWatt();
            if (newWatt > sportTarget_Aktuell.getMaxWatt())
                newWatt = sportTarget_Aktuell.getMaxWatt();

            // Sending is the default and each branch that should stay silent clears it.
            boolean sendWatt = true;
            if (hometrainer.isSupportWattTarget()) {
                // Nothing is compared or sent while the device already reports the program watt;
                // that branch clears the lock instead.
                if (newWatt != sportData.getWatt()) //Watt ist unterschiedlich
                {
                    MyLog.info("Watt ist unterschiedlich - Programm: " + newWatt + " Geraet: " + sportData.getWatt());

                    // Neue Bereich mit anderem Watt
                    if (old_programPos_Soll_Watt != newWatt) {
                        // A program watt that differs from the last accepted one is a new value:
                        // it is accepted, locked against the current reading and sent.
                        if (sportData.getAktiv() == 1 || sportData.getAktiv() == 2)
                            old_programPos_Soll_Watt = newWatt;
                        sperre_Aktiv_Watt = true;
                        sperre_Start_Watt = sportData.getWatt();
                        sperre_Count_Watt = 0;
                        MyLog.info("Neues Watt vom Program: " + newWatt + " Geraet: " + sportData.getWatt());
                    } else {
                        //Gleicher Bereich
                        if (sperre_Start_Watt == sportData.getWatt()) // Das Geraet ist eingependelt
                        {
                            // The device reading equals the last one, so it is counted as stable;
                            // on the second equal call the lock is released, and no resend happens
                            // while readings stay equal.
                            sperre_Count_Watt++;
                            if (sperre_Count_Watt == 2)
                            {
                                MyLog.info("Geraet ist eingependelt Watt -> Soll:" + sperre_Start_Watt + " Ist: " + sportData.getWatt());
                                sperre_Aktiv_Watt = false;
                                sperre_Start_Watt = sportData.getWatt();
                            } else
                                MyLog.info("Geraet hat " + sperre_Count_Watt + "/2 gleich Watt -> Soll:" + sperre_Start_Watt + " Ist: " + sportData.getWatt());

                            sendWatt = false;
                        } else // Neuer Wert ist eingetreten
                        {
                            // A changed reading restarts the stability count.
                            sperre_Start_Watt = sportData.getWatt();
                            sperre_Count_Watt = 0;

                            // Without a lock the device moved away on its own, so the program watt
                            // is sent again and locked.
                            if (!sperre_Aktiv_Watt) //Keine Sperre aktiv: Programm Watt nochmal senden
                            {
                                MyLog.info("Gerät hat KEIN Level verstellung am Device -> Programm Watt nochmal senden Program: " + newWatt + " Geraet: " + sportData.getWatt());
                                if (sportData.getAktiv() == 1 || sportData.getAktiv() == 2)
                                    old_programPos_Soll_Watt = newWatt;
                                sperre_Aktiv_Watt = true;
                                sperre_Start_Watt = sportData.getWatt();
                                sperre_Count_Watt = 0;
                            } else // Sperre aktiv: Geraet stellt sich noch auf das Soll ein
                            {
                                // With an active lock the device is still moving toward the value
                                // that was sent, so sending again would only interrupt it.
                                MyLog.info("Geraet stellt auf Soll ein Watt -> Soll:" + newWatt + " Ist: " + sportData.getWatt());
                                sendWatt = false;
                            }
                        }
                    }
                } else // Es gibt keine Änderung am Watt
                {
                    MyLog.info("Ist_Watt == Soll_Watt Program: " + newWatt + " Geraet: " + sportData.getWatt());
                    // Device and program agree, so the lock and count are cleared and nothing is
                    // sent.
                    sperre_Aktiv_Watt = false;
                    sperre_Start_Watt = sportData.getWatt();
                    sperre_Count_Watt = 0;
                    sendWatt = false;
                }
            } else {
                sendWatt = false;
            }

            if(sendWatt)
            {
                MyLog.info("ext program newWatt: " + newWatt);
                if(sportData_calc_interface != null)
                    sportData_calc_interface.onSetNewWatt(newWatt);
            }
        }
    }

    /**
     * Level and incline handshake with the device. A new program value is sent and locked, and a
     * lock ends after the device repeats a reading twice (eight times on a Laufband). A device
     * change while unlocked is either taken into the program or answered by resending the program
     * value. Incline sending follows the level decision unless incline itself needs a send, and
     * one command covering the device's capabilities goes out at the end.
     */
    private void setupLevelIncline()
    {
        //Programm für einen einzelnen Abschnitt setzen
        if (sportData.getAktiv() == 1) {
            // Level and incline are clamped to the target's limits before the comparison with the
            // device.
            float newLevel = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getBasisLevel();

            if (newLevel < sportTarget_Aktuell.getMinLevel())
                newLevel = sportTarget_Aktuell.getMinLevel();
            if (newLevel > sportTarget_Aktuell.getMaxLevel())
                newLevel = sportTarget_Aktuell.getMaxLevel();

            float newIncline = sportTarget_Aktuell.getProgram().getProgramExtItems().get(aktivProgramPos).getBasisIncline();

            if (newIncline < sportTarget_Aktuell.getMinIncline())
                newIncline = sportTarget_Aktuell.getMinIncline();
            if (newIncline > sportTarget_Aktuell.getMaxIncline())
                newIncline = sportTarget_Aktuell.getMaxIncline();

            boolean sendLevel = true;
            // Devices with neither electric nor manual level skip the level handshake and send no
            // level.
            if (hometrainer.hasLevelElektrisch() || hometrainer.hasLevelManuell()) {
                if (newLevel != sportData.getLevel()) //Level ist unterschiedlich
                {
                    MyLog.info("Level ist unterschiedlich - Programm: " + newLevel + " Geraet: " + sportData.getLevel());

                    // Equal to the last accepted level means the program did not change, so any
                    // difference comes from the device settling or from the user.
                    if (old_programPos_Soll_Level == newLevel) //gleicher Bereich
                    {
                        if (sperre_Start_Level == sportData.getLevel()) // Das Geraet ist eingependelt
                        {
                            sperre_Count_Level++;

                            // Other devices need two repeated readings to count as settled and
                            // send nothing meanwhile.
                            if (!hometrainer.isLaufband()) {
                                if (sperre_Count_Level == 2)
                                {
                                    MyLog.info("Geraet ist eingependelt Level -> Soll:" + sperre_Start_Level + " Ist: " + sportData.getLevel());
                                    sperre_Aktiv_Level = false;
                                    sperre_Start_Level = sportData.getLevel();
                                } else
                                    MyLog.info("Geraet hat " + sperre_Count_Level + "/2 gleich Level -> Soll:" + sperre_Start_Level + " Ist: " + sportData.getLevel());

                                sendLevel = false;
                            } else // Laufband spezial
                            {
                                // A Laufband needs eight repeated readings; after that the reading
                                // is taken into the program if it lies within the level limits,
                                // otherwise the program level is sent again.
                                if (sperre_Count_Level != 8) {
                                    MyLog.info("Geraet hat " + sperre_Count_Level + "/8 gleich Level -> Soll:" + sperre_Start_Level + " Ist: " + sportData.getLevel());

                                    sendLevel = false;
                                } else {
                                    MyLog.info("Geraet ist eingependelt Level -> Soll:" + sperre_Start_Level + " Ist: " + sportData.getLevel());
                                    sperre_Aktiv_Level = false;
                                    sperre_Count_Level = 0;
                                    sperre_Start_Level = sportData.getLevel();

                                    MyLog.info("Geraet hat eine änderung gesendet Level -> Soll:" + newLevel + " Ist: " + sportData.getLevel());

                                    if (sportData.getLevel() >= sportTarget_Aktuell.getMinLevel() && sportData.getLevel() <= sportTarget_Aktuell.getMaxLevel()) {

                                        // When sportData.isFTMSinMPHModus() is true,
                                        // set_aktiv_ProgramLevel gets only=true, which
                                        // dec_aktiv_ProgramLevel uses to limit a decrease to the
                                        // active item.
                                        if(sportData.isFTMSinMPHModus()) {
                                            MyLog.info("NUR ProgrammPos wird verändert auf: " + sportData.getLevel());
                                            set_aktiv_ProgramLevel(sportTarget_Aktuell, aktivProgramPos, sportData.getLevel(), true);
                                        }
                                        else
                                        {
                                            MyLog.info("Programm(pos) wird verändert auf: " + sportData.getLevel());
                                            set_aktiv_ProgramLevel(sportTarget_Aktuell, aktivProgramPos, sportData.getLevel(), false);
                                        }

                                        sendLevel = false;
                                    } else {
                                        MyLog.info("Programm Level wird nicht verändert, auserhalb min/max. Level nochmal an Gerät senden");
                                        sendLevel = true;
                                    }
                                }
                            }
                        } else //ungleicher Wert: Gerät ist in Bewegung
                        {
                            // A changing reading restarts the stability count before the three
                            // cases below decide what to do.
                            sperre_Start_Level = sportData.getLevel();
                            sperre_Count_Level = 0;

                            if (sperre_Aktiv_Level) //Sperre aktiv: das Level wurde gerade vom Programm gesendet
                            {
                                MyLog.info("Geraet stellt auf Soll ein Level -> Soll:" + newLevel + " Ist: " + sportData.getLevel());
                                sendLevel = false;
                            } else if (!hometrainer.hasLevelDevice()) //Wenn das Gerät keine Änderung unterstützt so senden wir das Level vom Programm nochmal
                            {
                                // A device without its own level control cannot have been changed
                                // by the user, so the program level is sent again and locked.
                                MyLog.info("Gerät hat KEIN Level verstellung am Device -> Programm Level nochmal senden Program: " + newLevel + " Geraet: " + sportData.getLevel());
                                if (sportData.getAktiv() == 1 || sportData.getAktiv() == 2)
                                    old_programPos_Soll_Level = newLevel;
                                sperre_Aktiv_Level = true;
                                sperre_Start_Level = sportData.getLevel();
                                sperre_Count_Level = 0;

                                sendLevel = true;
                            } else /* Gerät hat Level & unterstützt Änderungen, so nehmen wir die neue Einstellung vom Gerät an */ {
                                // A device with its own level control reports a user change: the
                                // program is shifted to the new level and that level becomes the
                                // accepted one, so nothing is sent back.
                                MyLog.info("Geraet hat eine änderung gesendet Level -> Soll:" + newLevel + " Ist: " + sportData.getLevel());
                                set_aktiv_ProgramLevel(sportTarget_Aktuell, aktivProgramPos, sportData.getLevel(), false);
                                old_programPos_Soll_Level = sportData.getLevel();
                                sendLevel = false;
                            }
                        }
                    } else // Neue Bereich mit anderem Level
                    {
                        // A new program level is accepted, locked against the current reading and
                        // sent.
                        if (sportData.getAktiv() == 1 || sportData.getAktiv() == 2)
                            old_programPos_Soll_Level = newLevel;
                        sperre_Aktiv_Level = true;
                        sperre_Start_Level = sportData.getLevel();
                        sperre_Count_Level = 0;

                        MyLog.info("Neues Level vom Program: " + newLevel + " Geraet: " + sportData.getLevel());
                        sendLevel = true;
                    }
                } else // Es gibt keine Änderung am Level
                {
                    MyLog.info("Ist_Level == Soll_Level Program: " + newLevel + " Geraet: " + sportData.getLevel());
                    // Device and program agree, so the lock and count are cleared.
                    sperre_Aktiv_Level = false;
                    sperre_Start_Level = sportData.getLevel();
                    sperre_Count_Level = 0;
                    sendLevel = false;
                }
            } else {
                sendLevel = false;
            }

            // sendIncline keeps its default only on a new program incline; most other branches
            // copy sendLevel, so a level send also carries the incline.
            boolean sendIncline = true;
            if (hometrainer.hasIncline()){
                if (newIncline != sportData.getIncline()) //Incline ist unterschiedlich
                {
                    MyLog.info("IncLine ist unterschiedlich - Programm: " + newIncline + " Geraet: " + sportData.getIncline());

                    // A new program incline is accepted and locked; sendIncline stays true so it
                    // goes out even if the level needs no send.
                    if (old_programPos_Soll_IncLine != newIncline) // Neue Bereich mit anderem Incline
                    {
                        if (sportData.getAktiv() == 1 || sportData.getAktiv() == 2)
                            old_programPos_Soll_IncLine = newIncline;
                        sperre_Aktiv_IncLine = true;
                        sperre_Start_IncLine = sportData.getIncline();
                        sperre_Count_IncLine = 0;

                        MyLog.info("Neues IncLine vom Program: " + newIncline + " Geraet: " + sportData.getIncline());
                    } else //gleicher Bereich
                    {
                        if (sperre_Start_IncLine == sportData.getIncline()) // Das Geraet ist eingependelt
                        {
                            sperre_Count_IncLine++;

                            // On a Laufband the incline counts to eight repeated readings; at
                            // eight it is taken into the program if within limits, otherwise it is
                            // sent again.
                            if (hometrainer.isLaufband()) {
                                if (sperre_Count_IncLine == 8)
                                {
                                    MyLog.info("Geraet ist eingependelt Incline -> Soll:" + sperre_Start_IncLine + " Ist: " + sportData.getIncline());
                                    sperre_Aktiv_IncLine = false;
                                    sperre_Count_IncLine = 0;
                                    sperre_Start_IncLine = sportData.getIncline();

                                    MyLog.info("Geraet hat eine änderung gesendet Incline -> Soll:" + newIncline + " Ist: " + sportData.getIncline());
                                    if (sportData.getIncline() >= sportTarget_Aktuell.getMinIncline() && sportData.getIncline() <= sportTarget_Aktuell.getMaxIncline()) {
                                        MyLog.info("Programm(pos) Incline wird verändert auf: " + sportData.getIncline());
                                        set_aktiv_ProgramIncline(sportTarget_Aktuell, aktivProgramPos, sportData.getIncline());
                                        sendIncline = sendLevel;
                                    } else {
                                        MyLog.info("Programm Incline wird nicht verändert, auserhalb min/max. Incline nochmal an Gerät senden");
                                        sendIncline = true;
                                    }
                                } else {
                                    MyLog.info("Geraet hat " + sperre_Count_IncLine + "/8 gleich Incline -> Soll:" + sperre_Start_IncLine + " Ist: " + sportData.getIncline());

                                    sendIncline = sendLevel;
                                }
                            } else {
                                // Other devices release the incline lock on the second repeated
                                // reading.
                                if (sperre_Count_IncLine == 2)
                                {
                                    MyLog.info("Geraet ist eingependelt Incline -> Soll:" + sperre_Start_IncLine + " Ist: " + sportData.getIncline());
                                    sperre_Aktiv_IncLine = false;
                                    sperre_Start_IncLine = sportData.getIncline();
                                } else
                                    MyLog.info("Geraet hat " + sperre_Count_IncLine + "/2 gleich Incline -> Soll:" + sperre_Start_IncLine + " Ist: " + sportData.getIncline());

                                sendIncline = sendLevel;
                            }
                        } else //ungleicher Wert: Gerät ist in Bewegung
                        {
                            sperre_Start_IncLine = sportData.getIncline();
                            sperre_Count_IncLine = 0;

                            // With a lock the device is still moving; without one the device
                            // change is taken into the program, unlike level with no check whether
                            // the device has its own control.
                            if (sperre_Aktiv_IncLine) //Sperre aktiv: das Incline wurde gerade vom Programm gesendet
                            {
                                MyLog.info("Geraet stellt auf Soll ein Incline -> Soll:" + newIncline + " Ist: " + sportData.getIncline());
                                sendIncline = sendLevel;
                            } else //Das Gerät hat eine Änderung gesendet, diese wird ins Programm übernommen
                            {
                                MyLog.info("Geraet hat eine änderung gesendet Incline -> Soll:" + newIncline + " Ist: " + sportData.getIncline());

                                set_aktiv_ProgramIncline(sportTarget_Aktuell, aktivProgramPos, sportData.getIncline());
                                old_programPos_Soll_IncLine = sportData.getIncline();
                                sendIncline = sendLevel;
                            }
                        }
                    }
                } else // Es gibt keine Änderung am Incline
                {
                    MyLog.info("Ist_IncLine == Soll_IncLine Program: " + newIncline + " Geraet: " + sportData.getIncline());
                    sperre_Aktiv_IncLine = false;
                    sperre_Start_IncLine = sportData.getIncline();
                    sperre_Count_IncLine = 0;
                    sendIncline = sendLevel;
                }
            } else {
                sendIncline = sendLevel;
            }

            // The command type depends on the device: incline plus level sends both, incline only
            // sends incline, and everything else sends level.
            if(sendIncline)
            {
                if (hometrainer.hasIncline() && hometrainer.hasLevel()) {
                    MyLog.info("ext program newLevel: " + newLevel + " newIncline: " + newIncline);
                    if (sportData_calc_interface != null)
                        sportData_calc_interface.onSetNewLevelIncline(newLevel, newIncline);
                } else if (hometrainer.hasIncline()) {
                    MyLog.info("ext program newIncline: " + newIncline);
                    if (sportData_calc_interface != null)
                        sportData_calc_interface.onSetNewIncline(newIncline);
                } else {
                    MyLog.info("ext program newLevel: " + newLevel);
                    if (sportData_calc_interface != null)
                        sportData_calc_interface.onSetNewLevel(newLevel);
                }
            }
        }
    }

    /**
     * Moving average with outlier floor: a value below minValue is not added. With an empty list
     * the rounded raw value is returned, so a heart rate of 0 before any valid reading gives 0.
     * Otherwise it returns the rounded mean of the list including the new value, so [120, 130]
     * plus a reading of 40 (below 50) gives 125.
     */
    private float getAverageRounded(float value, float minValue, ArrayList<Float> list, int deviceUpdateInSeconds)
    {
        if (value >= minValue)// ignoriere alle Werte unter minValue
            list.add(value);

        if (list.size() < 1) {
            // Liste leer, es wurde noch kein gültiger Wert geschickt
            value = Math.round(value);
        } else {
            float sum = 0; // Summe startet bei 0
            for (int i = 0; i < list.size(); i++) sum += list.get(i);
            try {
                value = sum / list.size();
            } catch (Exception ignored) {
            }

            // The oldest entry is dropped only after averaging and only when the list is longer
            // than the window, so the mean can cover window + 1 values (6 for a window of 5).
            if (list.size() > deviceUpdateInSeconds)
                list.remove(0); // ältesten Wert verwerfen

            // Math.round returns an int, so the result is a whole number: 72.5 becomes 73.
            value = Math.round(value);
        }

        return value;
    }

    /**
     * Brings every item's basis level inside [minLevel, maxLevel] through a temporary SportTarget
     * that carries only the program and the limits: first all items are raised by the deficit of
     * the lowest level, then the whole program is lowered by the excess of the highest level.
     * Levels [3, 12, 25] with limits 1 and 20 need no raise, are lowered by 5 to [−2, 7, 20], and
     * the first is clamped to 1.
     */
    public static void update_Min_Max_ProgramLevel(Program program, float minLevel, float maxLevel){
        if(program != null && program.getProgramExtItems() != null && !program.getProgramExtItems().isEmpty())
        {
            SportTarget st = new SportTarget();
            st.setProgram(program);
            st.setMinLevel(minLevel);
            st.setMaxLevel(maxLevel);

            //Prüfe min level
            float minSearch = minLevel;
            for(int i = 0; i <= program.getProgramExtItems().size() - 1; i++) {
                if (program.getProgramExtItems().get(i).getBasisLevel() < minSearch)
                    minSearch = program.getProgramExtItems().get(i).getBasisLevel();
            }
            // The raise passes all=true and index 0, so warm-up and cool-down items are lifted
            // too.
            if (minSearch < minLevel) {
                //Level erhöhen
                inc_aktiv_ProgramLevel(st, 0, minLevel - minSearch, true, false);
            }

            //Prüfe max level
            float maxSearch = maxLevel;
            // The highest level is searched after the raise, so an excess caused by it is removed
            // in the same call.
            for(int i = 0; i <= program.getProgramExtItems().size() - 1; i++) {
                if (program.getProgramExtItems().get(i).getBasisLevel() > maxSearch)
                    maxSearch = program.getProgramExtItems().get(i).getBasisLevel();
            }
            if (maxSearch > maxLevel) {
                scale_down_ProgramLevel(st, maxSearch - maxLevel);
            }

        }else{
            MyLog.warn("program.getProgramExtItems() == null/empty");
        }
    }

    /**
     * Same procedure as update_Min_Max_ProgramLevel for basis incline, with the incline helpers.
     */
    public static void update_Min_Max_ProgramIncline(Program program, float minIncline, float maxIncline){
        if(program != null && program.getProgramExtItems() != null && !program.getProgramExtItems().isEmpty())
        {
            SportTarget st = new SportTarget();
            st.setProgram(program);
            st.setMinIncline(minIncline);
            st.setMaxIncline(maxIncline);

            //Prüfe min incline
            float minSearch = minIncline;
            for(int i = 0; i <= program.getProgramExtItems().size() - 1; i++) {
                if (program.getProgramExtItems().get(i).getBasisIncline() < minSearch)
                    minSearch = program.getProgramExtItems().get(i).getBasisIncline();
            }
            if (minSearch < minIncline) {
                //Incline erhöhen
                inc_aktiv_ProgramIncline(st, 0, minIncline - minSearch, true);
            }

            //Prüfe max incline
            float maxSearch = maxIncline;
            for(int i = 0; i <= program.getProgramExtItems().size() - 1; i++) {
                if (program.getProgramExtItems().get(i).getBasisIncline() > maxSearch)
                    maxSearch = program.getProgramExtItems().get(i).getBasisIncline();
            }
            if (maxSearch > maxIncline) {
                scale_down_ProgramIncline(st, maxSearch - maxIncline);
            }

        }else{
            MyLog.warn("program.getProgramExtItems() == null/empty");
        }
    }

    /**
     * Raises the level from index on by amount without letting the lowest of those items pass
     * maxLevel: smallest 18, max 20, amount 5 becomes 2. A warm-up/cool-down item at index with
     * all=false changes alone; otherwise all later items change, skipping warm-up/cool-down unless
     * all is set. The chart checksum is recomputed in every case.
     */
    public static void inc_aktiv_ProgramLevel(SportTarget sportTarget, int index, float amount, boolean all, boolean setOnly) {
        // Any level edit marks the program as changed by hand, which makes the automatic FTP
        // functions return their input unchanged until the override is cleared again.
        sportTarget.setFtpRegelungManuellOverride(true);

        // Kleinstes Level ab index suchen
        float newMaxSearch = sportTarget.getMaxLevel();
        for(int i = index; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel() < newMaxSearch)
                newMaxSearch = sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel();
        }

        // When the smallest level from index on is already at or above maxLevel, nothing is
        // changed.
        if (newMaxSearch < sportTarget.getMaxLevel()) {
            if(Utils.floatRound(newMaxSearch + amount, 1) >= sportTarget.getMaxLevel())
            {
                amount = Utils.floatRound(sportTarget.getMaxLevel() - newMaxSearch, 1);
            }

            if(!all && (sportTarget.getProgram().getProgramExtItems().get(index).getZielTyp() == ProgramZielTyp.WarmUp || sportTarget.getProgram().getProgramExtItems().get(index).getZielTyp() == ProgramZielTyp.CoolDown)) {
                sportTarget.getProgram().getProgramExtItems().get(index).setBasisLevel(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(index).getBasisLevel() + amount, 1));
            }else{
                //+ Level erhöhen
                for (int i = index; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
                    if(all || (sportTarget.getProgram().getProgramExtItems().get(i).getZielTyp() != ProgramZielTyp.WarmUp && sportTarget.getProgram().getProgramExtItems().get(i).getZielTyp() != ProgramZielTyp.CoolDown)) {
                        sportTarget.getProgram().getProgramExtItems().get(i).setBasisLevel(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel() + amount, 1));

                        //Bei Soll Modus kann es sein dass 2 verschiedene Zielwerte auf einen Pos gerechnet werden, das darf aber nicht sein, daher auf max level
                        if (sportTarget.getSportTargetMode() == SportTargetMode.Target_Ext || sportTarget.getSportTargetMode() == SportTargetMode.Target_FTP) {
                            // Only in Target_Ext and Target_FTP modes is each raised item capped
                            // at maxLevel; other modes can leave items above it.
                            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel() > sportTarget.getMaxLevel())
                                sportTarget.getProgram().getProgramExtItems().get(i).setBasisLevel(sportTarget.getMaxLevel());
                        }
                    }
                }
            }
        }

        generateCRCforChart(sportTarget);
    }

    /**
     * Turns an absolute level for one item into a relative change: old 8 and new 6 calls dec with
     * 2, old 6 and new 8 calls inc with 2 and all=false; equal values call dec with 0.
     */
    public void set_aktiv_ProgramLevel(SportTarget sportTarget, int index, float neuerlevel, boolean only) {
        float oldlevel = sportTarget.getProgram().getProgramExtItems().get(index).getBasisLevel();

        MyLog.info("Oldlevel=" + oldlevel + " newLevel=" + neuerlevel);

        if (oldlevel >= neuerlevel)
            dec_aktiv_ProgramLevel(sportTarget, index, oldlevel - neuerlevel, only);
        else
            inc_aktiv_ProgramLevel(sportTarget, index, neuerlevel - oldlevel, false, only);
    }

    /**
     * Lowers the level from index on by amount without letting the highest of those items drop
     * under minLevel: largest 3, min 1, amount 5 becomes 2. A warm-up/cool-down item at index, or
     * only=true, changes that item alone and clamps it at minLevel; otherwise later items change
     * too, skipping warm-up/cool-down.
     */
    public static void dec_aktiv_ProgramLevel(SportTarget sportTarget, int index, float amount, boolean only) {
        sportTarget.setFtpRegelungManuellOverride(true);

        // Größtes Level ab index suchen
        float newMinSearch = sportTarget.getMinLevel();

        for(int i = index; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
            // The >= search starts at minLevel, so the result is the highest level from index on,
            // or minLevel if none is higher.
            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel() >= newMinSearch)
                newMinSearch = sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel();
        }

        if (newMinSearch > sportTarget.getMinLevel()) {
            //Stelle sicher das der Programm Min Level über dem min Level bleibt
            if(Utils.floatRound(newMinSearch - amount, 1) < sportTarget.getMinLevel())
            {
                amount = Utils.floatRound(newMinSearch - sportTarget.getMinLevel(), 1);
            }

            if (sportTarget.getProgram().getProgramExtItems().get(index).getZielTyp() == ProgramZielTyp.WarmUp || sportTarget.getProgram().getProgramExtItems().get(index).getZielTyp() == ProgramZielTyp.CoolDown || only)
            {
                sportTarget.getProgram().getProgramExtItems().get(index).setBasisLevel(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(index).getBasisLevel() - amount, 1));
                if(sportTarget.getProgram().getProgramExtItems().get(index).getBasisLevel() < sportTarget.getMinLevel())
                    sportTarget.getProgram().getProgramExtItems().get(index).setBasisLevel(sportTarget.getMinLevel());
            } else {
                //-Level verringern
                for (int i = index; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
                    if (sportTarget.getProgram().getProgramExtItems().get(i).getZielTyp() != ProgramZielTyp.WarmUp && sportTarget.getProgram().getProgramExtItems().get(i).getZielTyp() != ProgramZielTyp.CoolDown) {
                        sportTarget.getProgram().getProgramExtItems().get(i).setBasisLevel(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel() - amount, 1));

                        //Bei Soll Modus kann es sein dass 2 verschiedene Zielwerte auf einen Pos gerechnet werden, das darf aber nicht sein, daher auf min level
                        if (sportTarget.getSportTargetMode() == SportTargetMode.Target_Ext || sportTarget.getSportTargetMode() == SportTargetMode.Target_FTP) {
                            // Only in Target_Ext and Target_FTP modes are lowered items clamped at
                            // minLevel in this loop.
                            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel() < sportTarget.getMinLevel())
                                sportTarget.getProgram().getProgramExtItems().get(i).setBasisLevel(sportTarget.getMinLevel());
                        }
                    }
                }
            }
        }

        generateCRCforChart(sportTarget);
    }

    /**
     * Lowers every item's level by amount, including warm-up and cool-down, capped so the highest
     * level stays at least minLevel, and clamps each item at minLevel afterwards.
     */
    public static void scale_down_ProgramLevel(SportTarget sportTarget, float amount) {
        // Größtes Level suchen
        float newMinSearch = sportTarget.getMinLevel();

        for(int i = 0; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel() >= newMinSearch)
                newMinSearch = sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel();
        }

        if (newMinSearch > sportTarget.getMinLevel()) {
            //Stelle sicher das der Programm Min Level über dem min Level bleibt
            if(Utils.floatRound(newMinSearch - amount, 1) < sportTarget.getMinLevel())
            {
                amount = Utils.floatRound(newMinSearch - sportTarget.getMinLevel(), 1);
            }

            //-Level verringern
            for (int i = 0; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
                sportTarget.getProgram().getProgramExtItems().get(i).setBasisLevel(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel() - amount, 1));
                if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel() < sportTarget.getMinLevel())
                    sportTarget.getProgram().getProgramExtItems().get(i).setBasisLevel(sportTarget.getMinLevel());
            }
        }

        generateCRCforChart(sportTarget);
    }

    /**
     * Raises the incline from index on, with the same capping and warm-up/cool-down rules as
     * inc_aktiv_ProgramLevel; unlike the level and watt helpers it leaves the FTP override flag
     * untouched.
     */
    public static void inc_aktiv_ProgramIncline(SportTarget sportTarget, int index, float amount, boolean all) {
        // Kleinstes Incline ab index suchen
        float newMaxSearch = sportTarget.getMaxIncline();

        for(int i = index; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline() < newMaxSearch)
                newMaxSearch = sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline();
        }

        if (newMaxSearch < sportTarget.getMaxIncline()) {
            if(Utils.floatRound(newMaxSearch + amount, 1) >= sportTarget.getMaxIncline())
            {
                amount = Utils.floatRound(sportTarget.getMaxIncline() - newMaxSearch, 1);
            }

            if(!all && (sportTarget.getProgram().getProgramExtItems().get(index).getZielTyp() == ProgramZielTyp.WarmUp || sportTarget.getProgram().getProgramExtItems().get(index).getZielTyp() == ProgramZielTyp.CoolDown)) {
                sportTarget.getProgram().getProgramExtItems().get(index).setBasisIncline(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(index).getBasisIncline() + amount, 1));
            }else {
                //+ Incline erhöhen
                for (int i = index; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
                    if(all || (sportTarget.getProgram().getProgramExtItems().get(i).getZielTyp() != ProgramZielTyp.WarmUp && sportTarget.getProgram().getProgramExtItems().get(i).getZielTyp() != ProgramZielTyp.CoolDown)) {
                        sportTarget.getProgram().getProgramExtItems().get(i).setBasisIncline(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline() + amount, 1));

                        //Bei Soll Modus kann es sein dass 2 verschiedene Zielwerte auf einen Pos gerechnet werden, das darf aber nicht sein, daher auf max incline
                        if (sportTarget.getSportTargetMode() == SportTargetMode.Target_Ext || sportTarget.getSportTargetMode() == SportTargetMode.Target_FTP) {
                            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline() > sportTarget.getMaxIncline())
                                sportTarget.getProgram().getProgramExtItems().get(i).setBasisIncline(sportTarget.getMaxIncline());
                        }
                    }
                }
            }

        }

        generateCRCforChart(sportTarget);
    }

    /**
     * Relative incline change for one item, delegating to dec or inc by the sign of the
     * difference.
     */
    public void set_aktiv_ProgramIncline(SportTarget sportTarget, int index, float neuerincline) {
        float oldincline = sportTarget.getProgram().getProgramExtItems().get(index).getBasisIncline();

        MyLog.info("oldIncline=" + oldincline + " newincline=" + neuerincline);

        if (oldincline >= neuerincline)
            dec_aktiv_ProgramIncline(sportTarget, index, oldincline - neuerincline);
        else
            inc_aktiv_ProgramIncline(sportTarget, index, neuerincline - oldincline, false);

    }

    /**
     * Lowers the incline from index on, with the same rules as dec_aktiv_ProgramLevel but with no
     * flag to limit the change to a single item other than the warm-up/cool-down case.
     */
    public static void dec_aktiv_ProgramIncline(SportTarget sportTarget, int index, float amount) {
        // Größtes Incline ab index suchen
        float newMinSearch = sportTarget.getMinIncline();

        for(int i = index; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline() >= newMinSearch)
                newMinSearch = sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline();
        }

        if (newMinSearch > sportTarget.getMinIncline()) {
            if(Utils.floatRound(newMinSearch - amount, 1) < sportTarget.getMinIncline())
            {
                amount = Utils.floatRound(newMinSearch - sportTarget.getMinIncline(), 1);
            }

            if (sportTarget.getProgram().getProgramExtItems().get(index).getZielTyp() == ProgramZielTyp.WarmUp || sportTarget.getProgram().getProgramExtItems().get(index).getZielTyp() == ProgramZielTyp.CoolDown)
            {
                sportTarget.getProgram().getProgramExtItems().get(index).setBasisIncline(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(index).getBasisIncline() - amount, 1));
                if(sportTarget.getProgram().getProgramExtItems().get(index).getBasisIncline() < sportTarget.getMinIncline())
                    sportTarget.getProgram().getProgramExtItems().get(index).setBasisIncline(sportTarget.getMinIncline());
            } else {
                //-Incline verringern
                for (int i = index; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
                    if (sportTarget.getProgram().getProgramExtItems().get(i).getZielTyp() != ProgramZielTyp.WarmUp && sportTarget.getProgram().getProgramExtItems().get(i).getZielTyp() != ProgramZielTyp.CoolDown) {
                        sportTarget.getProgram().getProgramExtItems().get(i).setBasisIncline(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline() - amount, 1));

                        //Bei Soll Modus kann es sein dass 2 verschiedene Zielwerte auf einen Pos gerechnet werden, das darf aber nicht sein, daher auf min incline
                        if (sportTarget.getSportTargetMode() == SportTargetMode.Target_Ext || sportTarget.getSportTargetMode() == SportTargetMode.Target_FTP) {
                            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline() < sportTarget.getMinIncline())
                                sportTarget.getProgram().getProgramExtItems().get(i).setBasisIncline(sportTarget.getMinIncline());
                        }
                    }
                }
            }
        }

        generateCRCforChart(sportTarget);
    }

    /**
     * Lowers every item's incline by amount, capped by the highest incline and clamped at
     * minIncline, as scale_down_ProgramLevel does for level.
     */
    public static void scale_down_ProgramIncline(SportTarget sportTarget, float amount) {
        // Größtes Incline suchen
        float newMinSearch = sportTarget.getMinIncline();

        for(int i = 0; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline() >= newMinSearch)
                newMinSearch = sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline();
        }

        if (newMinSearch > sportTarget.getMinIncline()) {
            if(Utils.floatRound(newMinSearch - amount, 1) < sportTarget.getMinIncline())
            {
                amount = Utils.floatRound(newMinSearch - sportTarget.getMinIncline(), 1);
            }

            //-Incline verringern
            for (int i = 0; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
                sportTarget.getProgram().getProgramExtItems().get(i).setBasisIncline(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline() - amount, 1));
                if(sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline() < sportTarget.getMinIncline())
                    sportTarget.getProgram().getProgramExtItems().get(i).setBasisIncline(sportTarget.getMinIncline());
            }
        }

        generateCRCforChart(sportTarget);
    }

    /**
     * Raises basis watt from index on with the same capping and warm-up/cool-down rules as
     * inc_aktiv_ProgramLevel, and marks the program as changed by hand.
     */
    public static void inc_aktiv_ProgramWatt(SportTarget sportTarget, int index, float amount, boolean all) {
        sportTarget.setFtpRegelungManuellOverride(true);

        // Kleinstes Watt ab index suchen
        float newMaxSearch = sportTarget.getMaxWatt();

        for(int i = index; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisWatt() < newMaxSearch)
                newMaxSearch = sportTarget.getProgram().getProgramExtItems().get(i).getBasisWatt();
        }

        if (newMaxSearch < sportTarget.getMaxWatt()) {
            if(Utils.floatRound(newMaxSearch + amount, 1) >= sportTarget.getMaxWatt())
            {
                amount = Utils.floatRound(sportTarget.getMaxWatt() - newMaxSearch, 1);
            }

            if(!all && (sportTarget.getProgram().getProgramExtItems().get(index).getZielTyp() == ProgramZielTyp.WarmUp
                    || sportTarget.getProgram().getProgramExtItems().get(index).getZielTyp() == ProgramZielTyp.CoolDown)) {
                sportTarget.getProgram().getProgramExtItems().get(index).setBasisWatt(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(index).getBasisWatt() + amount, 1));
            }else {
                //+ Watt erhöhen
                for (int i = index; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
                    if (all || (sportTarget.getProgram().getProgramExtItems().get(i).getZielTyp() != ProgramZielTyp.WarmUp
                            && sportTarget.getProgram().getProgramExtItems().get(i).getZielTyp() != ProgramZielTyp.CoolDown)) {
                        sportTarget.getProgram().getProgramExtItems().get(i).setBasisWatt(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(i).getBasisWatt() + amount, 1));

                        //Bei Soll Modus kann es sein dass 2 verschiedene Zielwerte auf einen Pos gerechnet werden, das darf aber nicht sein, daher auf max watt
                        if (sportTarget.getSportTargetMode() == SportTargetMode.Target_Ext || sportTarget.getSportTargetMode() == SportTargetMode.Target_FTP) {
                            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisWatt() > sportTarget.getMaxWatt())
                                sportTarget.getProgram().getProgramExtItems().get(i).setBasisWatt(sportTarget.getMaxWatt());
                        }
                    }
                }
            }
        }

        generateCRCforChart(sportTarget);
    }

    /**
     * Relative watt change for one item, delegating to dec or inc by the sign of the difference.
     */
    public void set_aktiv_ProgramWatt(SportTarget sportTarget, int index, float neuerWatt)
    {
        float oldWatt = sportTarget.getProgram().getProgramExtItems().get(index).getBasisWatt();

        MyLog.info("Oldwatt=" + oldWatt + " newWatt=" + neuerWatt);

        if (oldWatt >= neuerWatt)
            dec_aktiv_ProgramWatt(sportTarget, index, oldWatt - neuerWatt);
        else
            inc_aktiv_ProgramWatt(sportTarget, index, neuerWatt - oldWatt, false);
    }

    /**
     * Lowers basis watt from index on with the same rules as dec_aktiv_ProgramIncline, and marks
     * the program as changed by hand.
     */
    public static void dec_aktiv_ProgramWatt(SportTarget sportTarget, int index, float amount) {
        sportTarget.setFtpRegelungManuellOverride(true);

        // Größtes Watt ab index suchen
        float newMinSearch = sportTarget.getMinWatt();

        for(int i = index; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisWatt() >= newMinSearch)
                newMinSearch = sportTarget.getProgram().getProgramExtItems().get(i).getBasisWatt();
        }

        if (newMinSearch > sportTarget.getMinWatt()) {
            //Stelle sicher das das Programm Min Watt über dem min Watt bleibt
            if(Utils.floatRound(newMinSearch - amount, 1) < sportTarget.getMinWatt())
            {
                amount = Utils.floatRound(newMinSearch - sportTarget.getMinWatt(), 1);
            }

            if (sportTarget.getProgram().getProgramExtItems().get(index).getZielTyp() == ProgramZielTyp.WarmUp || sportTarget.getProgram().getProgramExtItems().get(index).getZielTyp() == ProgramZielTyp.CoolDown) {
                sportTarget.getProgram().getProgramExtItems().get(index).setBasisWatt(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(index).getBasisWatt() - amount, 1));
                if(sportTarget.getProgram().getProgramExtItems().get(index).getBasisWatt() < sportTarget.getMinWatt())
                    sportTarget.getProgram().getProgramExtItems().get(index).setBasisWatt(sportTarget.getMinWatt());
            } else {
                //-Watt verringern
                for (int i = index; i <= sportTarget.getProgram().getProgramExtItems().size() - 1; i++) {
                    if (sportTarget.getProgram().getProgramExtItems().get(i).getZielTyp() != ProgramZielTyp.WarmUp && sportTarget.getProgram().getProgramExtItems().get(i).getZielTyp() != ProgramZielTyp.CoolDown) {
                        sportTarget.getProgram().getProgramExtItems().get(i).setBasisWatt(Utils.floatRound(sportTarget.getProgram().getProgramExtItems().get(i).getBasisWatt() - amount, 1));

                        //Bei Soll Modus kann es sein dass 2 verschiedene Zielwerte auf einen Pos gerechnet werden, das darf aber nicht sein, daher auf min watt
                        if (sportTarget.getSportTargetMode() == SportTargetMode.Target_Ext || sportTarget.getSportTargetMode() == SportTargetMode.Target_FTP) {
                            if (sportTarget.getProgram().getProgramExtItems().get(i).getBasisWatt() < sportTarget.getMinWatt())
                                sportTarget.getProgram().getProgramExtItems().get(i).setBasisWatt(sportTarget.getMinWatt());
                        }
                    }
                }
            }
        }

        generateCRCforChart(sportTarget);
    }

    /**
     * Prepares a program start: with resetStart the program begins at item 0, without it the
     * current position is kept. Accepted set-points and the control threshold are cleared, FTP
     * direction and override are reset, warm-up/cool-down flags and durations are set on the
     * target, and goal counters for the item at the position are computed as the plain item
     * length, counting from counter value zero.
     */
    public void reset(SportTarget sportTarget, boolean resetStart)
    {
        //On Start
        MyLog.info("");
        // old_aktiv 0 makes the next active sample start from the item's basis values.
        old_aktiv = 0;

        if(resetStart)
            aktivProgramPos = 0;

        // With the accepted set-points at 0, the first program value counts as new in
        // setupWatt/setupLevelIncline and is sent.
        old_programPos_Soll_Watt = 0;
        old_programPos_Soll_Level = 0;
        old_programPos_Soll_IncLine = 0;
        old_programPos_Ist_AktuelleZeitInSecunden = 0;
        aktiv_AktuelleZeitInSecunden_Next_Update = 0;

        sportTarget.setFtpRegelungRichtung(1); //Starte immer aufwärts
        sportTarget.setFtpRegelungManuellOverride(false);

        aktiv_ProgramPos_BereichWert_Original = sportTarget.getProgram().getProgramExtItems().get(aktivProgramPos).getBereichWert();

        // FTP Sonderbehandlung
        firstSetupFinished = false;

        // Warm-up and cool-down presence and lengths are derived from the item list, and
        // calcUndefiniertProgamPos and setupNextProgramPos read them from the target.
        sportTarget.setWarmUp(ProgramExtHelper.isZielTyp_With(ProgramZielTyp.WarmUp, sportTarget.getProgram().getProgramExtItems()));
        sportTarget.setWarmUpInSekunden(ProgramExtHelper.getZielTyp_WarmUpTime(sportTarget.getProgram().getProgramExtItems()));
        sportTarget.setCoolDown(ProgramExtHelper.isZielTyp_With(ProgramZielTyp.CoolDown, sportTarget.getProgram().getProgramExtItems()));
        sportTarget.setCoolDownInSekunden(ProgramExtHelper.getZielTyp_CoolDownTime(sportTarget.getProgram().getProgramExtItems()));

        switch (sportTarget.getProgram().getProgramExtItems().get(aktivProgramPos).getBereichTyp()) {
            case Undefiniert:
                int anzahlProgramPos = sportTarget.getProgram().getProgramExtItems().size();
                int sportTargetTimeInSec = sportTarget.getTimeInSekunden();

                if (sportTarget.isWarmUp()) {
                    anzahlProgramPos--;
                    sportTargetTimeInSec -= sportTarget.getWarmUpInSekunden();
                }
                if (sportTarget.isCoolDown()) {
                    anzahlProgramPos--;
                    sportTargetTimeInSec -= sportTarget.getCoolDownInSekunden();
                }

                switch (sportTarget.getSportTargetMode())
                {
                    case Target_Manuell:
                    case Target_Heartrate:
                    case Target_Time:
                    case Target_Broadcast:
                    case Target_Watt:
                    case Target_RPM:
                    case Target_SPM:
                    case Target_Speed:
                        // Even share per item, with int division: 1200 s over 4 items gives 300,
                        // used both as length and as end time.
                        aktiv_ProgramPos_BereichWert_Ziel_Time = (int)(aktiv_ProgramPos_BereichWert_Original = (float)(sportTargetTimeInSec / anzahlProgramPos));
                        break;
                    case Target_Distance:
                    case Target_Maps:
                        aktiv_ProgramPos_BereichWert_Ziel_Distance = (int)(aktiv_ProgramPos_BereichWert_Original = (float)(sportTarget.getDistanceInMeter() / anzahlProgramPos));
                        break;
                    case Target_Calories:
                        aktiv_ProgramPos_BereichWert_Ziel_Calorie = (int)(aktiv_ProgramPos_BereichWert_Original = (float)(sportTarget.getCalories() / anzahlProgramPos));
                        break;
                    case Target_Stroke:
                        aktiv_ProgramPos_BereichWert_Ziel_Stroke = (int)(aktiv_ProgramPos_BereichWert_Original = (float)(sportTarget.getStroke() / anzahlProgramPos));
                        break;
                }

                break;
            // Time items end at their own length counted from zero.
            case Time:
                aktiv_ProgramPos_BereichWert_Ziel_Time = (int) aktiv_ProgramPos_BereichWert_Original;

                switch (sportTarget.getProgram().getProgramExtItems().get(aktivProgramPos).getZielTyp()) {
                    case FTP_FIX:
                    case FTP_RAMP:
                    case FTP_WARMUP:
                    case FTP_COOLDOWN:
                        // With automatic FTP regulation and the JumpMatrix enabled, the first FTP
                        // item starts at a level looked up for its target watt with a cadence of
                        // 90 in place of the measured rpm; this branch reads the hometrainer
                        // field, which only calcExtSportDaten assigns, so it needs a prior call.
                        if(sportTarget.getFtp_Modus_Regelung() != ModusRegelung.MANUELL && hometrainer.isJumpMatrix_FTP_Aktiv())
                        {
                            firstSetupFinished = true;
                            float newZielwert = sportTarget.getProgram().getProgramExtItems().get(aktivProgramPos).getZielwert1();
                            // The looked-up level also becomes soll_level and the item's basis
                            // level, and firstSetupFinished makes calcZielFTP wait the full
                            // reaction time.
                            soll_level = (float)JumpMatrix.getLevelFromInterpolatedWattRPM(Math.round(newZielwert), 90, hometrainer.getJumpMatrix_MinRPM(), 200, hometrainer);
                            MyLog.info("newZielwert: " + newZielwert + " jumpmatrix: " + soll_level);
                            sportTarget.getProgram().getProgramExtItems().get(aktivProgramPos).setBasisLevel(soll_level);
                        }
                        break;
                }

                break;
            case Distance:
                aktiv_ProgramPos_BereichWert_Ziel_Distance = (int) aktiv_ProgramPos_BereichWert_Original;
                break;
            case Calorie:
                aktiv_ProgramPos_BereichWert_Ziel_Calorie = (int) aktiv_ProgramPos_BereichWert_Original;
                break;
            case Stroke:
                aktiv_ProgramPos_BereichWert_Ziel_Stroke = (int) aktiv_ProgramPos_BereichWert_Original;
                break;
        }
    }

    /**
     * Sums basis level, incline and watt over all items and stores the sum on the program, so a
     * change to any single basis value changes it; a rise of 1 in one item and a drop of 1 in
     * another leave the sum unchanged.
     */
    private static void generateCRCforChart(SportTarget sportTarget) {
        float crc = 0;

        for (int i = 0; i < sportTarget.getProgram().getProgramExtItems().size(); i++) {
            crc =
                    crc +
                    sportTarget.getProgram().getProgramExtItems().get(i).getBasisLevel() +
                    sportTarget.getProgram().getProgramExtItems().get(i).getBasisIncline() +
                    sportTarget.getProgram().getProgramExtItems().get(i).getBasisWatt();
        }

        sportTarget.getProgram().setCRCforChart(crc);
    }
}
