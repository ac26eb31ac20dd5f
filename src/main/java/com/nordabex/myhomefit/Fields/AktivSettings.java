/*
 * Holds one process-wide set of active session state: the current user, hometrainer, target and
 * battery level. The instance is reached through getInstance, which creates it lazily under a
 * class lock. Callers set user and hometrainer first, because checkZielSportTarget reads the
 * hometrainer's watt, level and incline bounds to repair a passed-in target, and only logs when
 * either is missing. clearAll drops the three references but keeps the instance and battery level.
 * removeSingelton drops the instance itself, so the next getInstance starts from empty fields.
 */
package com.nordabex.myhomefit.Fields;

import com.nordabex.myhomefit.Utility.MyLog;

import java.io.Serializable;

public class AktivSettings implements Serializable {

    /**
     * Null until setAktivUser is called; isUserValid reports exactly this null check.
     */
    private User aktivUser;
    /**
     * Supplies the minimum and maximum watt, level and incline that checkZielSportTarget clamps
     * against, so it must be set before that method changes anything.
     */
    private Hometrainer aktivHometrainer;
    /**
     * Read by isZielSportTargetMapsWithKarte; checkZielSportTarget does not use this field but
     * repairs the target it is given.
     */
    private SportTarget zielSportTarget;

    /**
     * Plain int that starts at zero and is left alone by clearAll.
     */
    private int batterylevel;

    /**
     * The single shared instance; null before the first getInstance call and again after
     * removeSingelton.
     */
    private static AktivSettings sAktivSettingsInstance = null;


    /**
     * Private so instances come from getInstance; the check below makes a second construction, for
     * example through reflection, throw once an instance exists.
     */
    private AktivSettings() {
        // Prevent form the reflection api.
        if (sAktivSettingsInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }//End of Constructor


    /**
     * Checks for null once without the lock to skip locking on the common path, then again inside
     * the lock so two threads that both saw null create only one instance.
     */
    public static AktivSettings getInstance() {
        if (sAktivSettingsInstance == null) { //if there is no instance available... create new one
            synchronized (AktivSettings.class) {
                if (sAktivSettingsInstance == null) {
                    sAktivSettingsInstance = new AktivSettings();
                }
                MyLog.error("");
            }
        }
        return sAktivSettingsInstance;
    }//End of method getInstance

    /**
     * Resets the three object references to null so isUserValid and isHomtrainerValid return
     * false; the battery level and the singleton instance itself stay.
     */
    public void clearAll() {
        MyLog.info("");

        aktivUser = null;
        aktivHometrainer = null;
        zielSportTarget = null;
    }

    /**
     * Drops the static reference so the next getInstance builds a new instance with all fields
     * null or zero; code still holding the old instance keeps its state.
     */
    public void removeSingelton() {
        sAktivSettingsInstance = null;
    }

    public boolean isUserValid() {
        return aktivUser != null;
    }

    public User getAktivUser() {
        return aktivUser;
    }

    public void setAktivUser(User aktivUser) {
        this.aktivUser = aktivUser;
    }


    public boolean isHomtrainerValid() {
        return aktivHometrainer != null;
    }

    public Hometrainer getAktivHometrainer() {
        return aktivHometrainer;
    }

    public void setAktivHometrainer(Hometrainer aktivHometrainer) {
        this.aktivHometrainer = aktivHometrainer;
    }


    public SportTarget getZielSportTarget() {
        return zielSportTarget;
    }

    public void setZielSportTarget(SportTarget zielSportTarget) {
        this.zielSportTarget = zielSportTarget;
    }


    /**
     * Returns true only when a target exists, it has a program, that program's type is
     * ProgramTyp.Maps and the target's map type is anything other than 7; each missing step
     * returns false instead of throwing.
     */
    public boolean isZielSportTargetMapsWithKarte() {
        if (zielSportTarget == null)
            return false;
        if (zielSportTarget.getProgram() == null)
            return false;
        if (zielSportTarget.getProgram().getTyp() != ProgramTyp.Maps)
            return false;
        return zielSportTarget.getMapType() != 7;
    }

    /**
     * Repairs standartSportTarget in place, not the zielSportTarget field: it first sets the given
     * mode, then replaces each value below its floor or outside its range with the value from a
     * fresh SportTarget.standard(). If user, hometrainer or the given target is null it only logs
     * and changes nothing.
     */
    public void checkZielSportTarget(SportTargetMode zielSportTargetMode, SportTarget standartSportTarget) {
        if (aktivUser == null || aktivHometrainer == null || standartSportTarget == null)
            MyLog.error("aktiveUser == null || aktiveHometrainer == null || zielSportTarget == null || standartSportTarget == null");
        else {
            MyLog.info("Check Daten -> Set to Standard");
            SportTarget standard = SportTarget.standard();

            standartSportTarget.setSportTargetMode(zielSportTargetMode);

            // Time must lie in 1..5940 seconds (99 * 60, that is 99 minutes); 0 and 6000 both fall
            // back to the standard time.
            if (standartSportTarget.getTimeInSekunden() < 1 || standartSportTarget.getTimeInSekunden() > 99 * 60)
                standartSportTarget.setTimeInSekunden(standard.getTimeInSekunden());
            // Distance must lie in 1..99900 (999 * 100) metres; the _program variants below use
            // the same time and distance bounds.
            if (standartSportTarget.getDistanceInMeter() < 1 || standartSportTarget.getDistanceInMeter() > 999 * 100)
                standartSportTarget.setDistanceInMeter(standard.getDistanceInMeter());

            // Calories have a floor of 10 rather than 1, so a value of 5 is replaced.
            if (standartSportTarget.getCalories() < 10)
                standartSportTarget.setCalories(standard.getCalories());

            if (standartSportTarget.getStroke() < 1)
                standartSportTarget.setStroke(standard.getStroke());

            if (standartSportTarget.getTimeInSekunden_program() < 1 || standartSportTarget.getTimeInSekunden_program() > 99 * 60)
                standartSportTarget.setTimeInSekunden_program(standard.getTimeInSekunden_program());
            if (standartSportTarget.getDistanceInMeter_program() < 1 || standartSportTarget.getDistanceInMeter_program() > 999 * 100)
                standartSportTarget.setDistanceInMeter_program(standard.getDistanceInMeter_program());
            if (standartSportTarget.getCalories_program() < 10)
                standartSportTarget.setCalories_program(standard.getCalories_program());
            if (standartSportTarget.getStroke_program() < 1)
                standartSportTarget.setStroke_program(standard.getStroke_program());

            // Watt, rpm, spm and speed targets and their tolerance and reaction values share one
            // pattern: anything under 1, or 1.0f for the float speed values, takes the standard
            // value.
            if (standartSportTarget.getWatt() < 1)
                standartSportTarget.setWatt(standard.getWatt());
            if (standartSportTarget.getWatt_toleranz() < 1)
                standartSportTarget.setWatt_toleranz(standard.getWatt_toleranz());
            if (standartSportTarget.getWatt_reaktion() < 1)
                standartSportTarget.setWatt_reaktion(standard.getWatt_reaktion());

            if (standartSportTarget.getRpm() < 1)
                standartSportTarget.setRpm(standard.getRpm());
            if (standartSportTarget.getRpm_toleranz() < 1)
                standartSportTarget.setRpm_toleranz(standard.getRpm_toleranz());
            if (standartSportTarget.getRpm_reaktion() < 1)
                standartSportTarget.setRpm_reaktion(standard.getRpm_reaktion());

            if (standartSportTarget.getSpm() < 1)
                standartSportTarget.setSpm(standard.getSpm());
            if (standartSportTarget.getSpm_toleranz() < 1)
                standartSportTarget.setSpm_toleranz(standard.getSpm_toleranz());
            if (standartSportTarget.getSpm_reaktion() < 1)
                standartSportTarget.setSpm_reaktion(standard.getSpm_reaktion());

            if (standartSportTarget.getSpeed() < 1.0f)
                standartSportTarget.setSpeed(standard.getSpeed());
            if (standartSportTarget.getSpeed_toleranz() < 1.0f)
                standartSportTarget.setSpeed_toleranz(standard.getSpeed_toleranz());
            if (standartSportTarget.getSpeed_reaktion() < 1)
                standartSportTarget.setSpeed_reaktion(standard.getSpeed_reaktion());

            if (standartSportTarget.getStroke() < 1)
                standartSportTarget.setStroke(standard.getStroke());

            // Heart rate uses SportTarget.MIN_HR as its floor instead of 1.
            if (standartSportTarget.getHrc() < SportTarget.MIN_HR)
                standartSportTarget.setHrc(standard.getHrc());
            if (standartSportTarget.getHrc_toleranz() < 1)
                standartSportTarget.setHrc_toleranz(standard.getHrc_toleranz());
            if (standartSportTarget.getHrc_reaktion() < 1)
                standartSportTarget.setHrc_reaktion(standard.getHrc_reaktion());

            // Out-of-range warm-up and cool-down times are set to a fixed 60 seconds rather than
            // to the standard target's value.
            if (standartSportTarget.getWarmUpInSekunden() < 1 || standartSportTarget.getWarmUpInSekunden() > SportTarget.MAX_WARMUP_TIME_IN_SECOND)
                standartSportTarget.setWarmUpInSekunden(60);
            if (standartSportTarget.getCoolDownInSekunden() < 1 || standartSportTarget.getCoolDownInSekunden() > SportTarget.MAX_COOLDOWN_TIME_IN_SECOND)
                standartSportTarget.setCoolDownInSekunden(60);

            // Each bound is first clamped into the hometrainer's own range, then if min is not
            // below max both are reset to the full trainer range. With a trainer range of 25..400
            // watt: min 500 and max 300 give min 25 (500 is above 400) and keep 300; min 200 and
            // max 150 are both in range, but 200 >= 150, so they become 25 and 400.
            if (standartSportTarget.getMinWatt() < aktivHometrainer.getMinWatt() || standartSportTarget.getMinWatt() > aktivHometrainer.getMaxWatt())
                standartSportTarget.setMinWatt(aktivHometrainer.getMinWatt());
            if (standartSportTarget.getMaxWatt() < aktivHometrainer.getMinWatt() || standartSportTarget.getMaxWatt() > aktivHometrainer.getMaxWatt())
                standartSportTarget.setMaxWatt(aktivHometrainer.getMaxWatt());
            // Equal bounds also count as invalid, so min 100 and max 100 are widened to the
            // trainer range.
            if (standartSportTarget.getMinWatt() >= standartSportTarget.getMaxWatt()) {
                standartSportTarget.setMinWatt(aktivHometrainer.getMinWatt());
                standartSportTarget.setMaxWatt(aktivHometrainer.getMaxWatt());
            }

            // Level and incline follow the same clamp-then-order steps as watt, against the
            // hometrainer's level and incline limits.
            if (standartSportTarget.getMinLevel() < aktivHometrainer.getMinLevel() || standartSportTarget.getMinLevel() > aktivHometrainer.getMaxLevel())
                standartSportTarget.setMinLevel(aktivHometrainer.getMinLevel());
            if (standartSportTarget.getMaxLevel() < aktivHometrainer.getMinLevel() || standartSportTarget.getMaxLevel() > aktivHometrainer.getMaxLevel())
                standartSportTarget.setMaxLevel(aktivHometrainer.getMaxLevel());
            if (standartSportTarget.getMinLevel() >= standartSportTarget.getMaxLevel()) {
                standartSportTarget.setMinLevel(aktivHometrainer.getMinLevel());
                standartSportTarget.setMaxLevel(aktivHometrainer.getMaxLevel());
            }

            if (standartSportTarget.getMinIncline() < aktivHometrainer.getMinIncline() || standartSportTarget.getMinIncline() > aktivHometrainer.getMaxIncline())
                standartSportTarget.setMinIncline(aktivHometrainer.getMinIncline());
            if (standartSportTarget.getMaxIncline() < aktivHometrainer.getMinIncline() || standartSportTarget.getMaxIncline() > aktivHometrainer.getMaxIncline())
                standartSportTarget.setMaxIncline(aktivHometrainer.getMaxIncline());
            if (standartSportTarget.getMinIncline() >= standartSportTarget.getMaxIncline()) {
                standartSportTarget.setMinIncline(aktivHometrainer.getMinIncline());
                standartSportTarget.setMaxIncline(aktivHometrainer.getMaxIncline());
            }

            // A map type of 0 is treated as unset and changed to 1.
            if (standartSportTarget.getMapType() == 0)
                standartSportTarget.setMapType(1);
        }
    }//End of checkZielSportTarget

    /**
     * Battery level is stored and returned as given, with no range check.
     */
    public int getBatterylevel() {
        return batterylevel;
    }

    public void setBatterylevel(int batterylevel) {
        this.batterylevel = batterylevel;
    }
}//End of class AktivSettings
