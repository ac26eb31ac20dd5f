/*
 * Binds an AndroidX preference screen to one Hometrainer object in place of SharedPreferences
 * storage. Each typed put or get override switches on the preference key string and forwards to
 * the matching setter or getter on the held object, so a preference edit changes that object
 * directly. Numeric settings kept as text are parsed on write and formatted back on read. Keys
 * with no case are dropped on write and answered on read with a fixed 0, false, "" or null rather
 * than the caller's default. The long and string-set calls are passed to the base class.
 */
package com.nordabex.myhomefit.Activity.HometrainerSetting;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceDataStore;

import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerFake;
import com.nordabex.myhomefit.Fragment.FieldValues_Variant;

import java.util.Set;

public class HometrainerSettingsDataStore extends PreferenceDataStore {

    /**
     * Target of every switched put and source of every switched get; the reference is kept as
     * given and may be null, in which case those methods return at once.
     */
    private final Hometrainer hometrainer;

    /**
     * No validation happens here: a null argument is accepted and only turns the data store into a
     * no-op for the switched keys.
     */
    public HometrainerSettingsDataStore(Hometrainer hometrainer) {
        this.hometrainer = hometrainer;
    }

    @Override
    public void putString(String key, String value) {
        if (hometrainer == null) return;
        // Null or empty text becomes "0" so the parse calls below get a number; for example,
        // clearing the serial number field stores 0L, and getString later shows that 0 as an empty
        // field again. Text that is not a number, such as "abc", still makes the parse call throw
        // NumberFormatException.
        if (value == null || value.isEmpty()) value = "0";

        switch (key) {
            case "local_preference_key_hometrainersetting_export_device_value":
                // Integer.parseInt accepts only whole numbers, so input like "2.5" throws here
                // instead of being rounded.
                hometrainer.setOverride_Upload_As_Device(Integer.parseInt(value));
                break;
            case "local_preference_key_hometrainersetting_export_device_softwareversion":
                // Float.parseFloat turns text such as "2.10" into 2.1f, which getString later
                // returns as "2.1".
                hometrainer.setOverride_Upload_As_Device_SoftwareVersion(Float.parseFloat(value));
                break;
            case "local_preference_key_hometrainersetting_export_device_serialnumber":
                hometrainer.setOverride_Upload_As_Device_SerialNumber(Long.parseLong(value));
                break;
            case "local_preference_key_hometrainersetting_export_fake_value":
                // The stored text is a numeric id; HometrainerFake.fromId turns it into the
                // enum-like value the setter expects, and getString reverses this through id().
                hometrainer.setOverride_Upload_As_FakeType(HometrainerFake.fromId(Integer.parseInt(value)));
                break;
        }
    }

    @Override
    public void putStringSet(String key, Set<String> values) {
        super.putStringSet(key, values);
    }

    @Override
    public void putInt(String key, int value) {
        // Without a target object the write is discarded, so the preference UI may show a value
        // that is stored nowhere.
        if (hometrainer == null) return;
        // No default branch, so an int key not listed here is silently ignored. The four small
        // data field keys that getInt answers have no case here, so writes to them are dropped.
        switch (key){
            case "local_preference_key_hometrainersetting_lap_value":
                hometrainer.setLap_Distance(value);
                break;
            case "local_preference_key_hometrainersetting_sound_volume":
                hometrainer.setSoundVolume(value);
                break;
            case "local_preference_key_hometrainersetting_calorie_calc_no_hr_value":
                hometrainer.setCalc_Calorie_NoHR(value);
                break;
            case "local_preference_key_hometrainersetting_laufband_ramp_up_time_value":
                hometrainer.setLaufband_Ramp_Up_Time(value);
                break;
            case "local_preference_key_hometrainersetting_raddurchmesser_value":
                hometrainer.setOverride_DiameterInMM(value);
                break;
            case "local_preference_key_hometrainersetting_stroke_laenge_distance":
                hometrainer.setOverride_Distance(value);
                break;
            case "local_preference_key_hometrainersetting_stroke_laenge_dynamisch":
                hometrainer.setOverride_Dynamic_Distance(value);
                break;
            case "local_preference_key_hometrainersetting_speed_reduzierung_percent":
                hometrainer.setOverride_Speed_Distance_Percent(value);
                break;
            case "local_preference_key_hometrainersetting_rpm_calc_distance_per_revolution":
                hometrainer.setOverride_DistanceInMeter_With_Calc_RPM(value);
                break;
        }
    }

    @Override
    public void putLong(String key, long value) {
        // Not mapped to any Hometrainer field; the call goes unchanged to PreferenceDataStore.
        super.putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        // Same null guard as the other setters: no object, no write.
        if (hometrainer == null) return;
        // Float keys cover the four watt-based speed inputs and the twelve normal-button values.
        switch (key) {
            case "local_preference_key_hometrainersetting_speed_calc_with_watt_weight_bike":
                hometrainer.setOverride_Speed_With_Calc_Watt_Weight_Bike(value);
                break;
            case "local_preference_key_hometrainersetting_speed_calc_with_watt_temperatur":
                hometrainer.setOverride_Speed_With_Calc_Watt_Temperatur(value);
                break;
            case "local_preference_key_hometrainersetting_speed_calc_with_watt_meereshoehe":
                hometrainer.setOverride_Speed_With_Calc_Watt_Meereshoehe(value);
                break;
            case "local_preference_key_hometrainersetting_speed_calc_with_watt_wind":
                hometrainer.setOverride_Speed_With_Calc_Watt_Wind(value);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_1":
                // The twelve button keys are numbered from 1 but the Hometrainer index starts at
                // 0: buttonnormal_1 goes to index 0 and buttonnormal_12 to index 11. getFloat uses
                // the same mapping, so a new button key needs a matching case in both methods.
                hometrainer.setButtonNormalValue(value, 0);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_2":
                hometrainer.setButtonNormalValue(value, 1);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_3":
                hometrainer.setButtonNormalValue(value, 2);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_4":
                hometrainer.setButtonNormalValue(value, 3);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_5":
                hometrainer.setButtonNormalValue(value, 4);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_6":
                hometrainer.setButtonNormalValue(value, 5);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_7":
                hometrainer.setButtonNormalValue(value, 6);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_8":
                hometrainer.setButtonNormalValue(value, 7);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_9":
                hometrainer.setButtonNormalValue(value, 8);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_10":
                hometrainer.setButtonNormalValue(value, 9);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_11":
                hometrainer.setButtonNormalValue(value, 10);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_12":
                hometrainer.setButtonNormalValue(value, 11);
                break;
        }
    }

    @Override
    public void putBoolean(String key, boolean value) {
        // Same null guard as the other setters: no object, no write.
        if (hometrainer == null) return;
        // Each flag key maps to one setter; a key missing from this list is silently dropped.
        switch (key){
            case "local_preference_key_hometrainersetting_sound_next":
                hometrainer.setSoundNext(value);
                break;
            case "local_preference_key_hometrainersetting_sound_end":
                hometrainer.setSoundEnd(value);
                break;
            case "local_preference_key_hometrainersetting_calorie_calc_aktiv":
                hometrainer.setCalc_Calorie(value);
                break;
            case "local_preference_key_hometrainersetting_self_evaluation_aktiv":
                hometrainer.setShowSelfEvaluationAfterWorkout(value);
                break;
            case "local_preference_key_hometrainersetting_laufband_iconsole_alternative_aktiv":
                hometrainer.setiConsole_Laufband_alternative(value);
                break;
            case "local_preference_key_hometrainersetting_stroke_laenge_aktiv":
                hometrainer.setOverride_Distance_Aktiv(value);
                break;
            case "local_preference_key_hometrainersetting_speed_reduzierung_aktiv":
                hometrainer.setOverride_Speed_Distance_Percent_Aktiv(value);
                break;
            case "local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv":
                hometrainer.setOverride_Speed_With_Calc_Watt_Aktiv(value);
                break;
            case "local_preference_key_hometrainersetting_spm_berechnung_aktiv":
                hometrainer.setOverrideCalc_SPM_RPM(value);
                break;
            case "local_preference_key_hometrainersetting_rpm_calc_distance_aktiv":
                hometrainer.setOverride_DistanceInMeter_With_Calc_RPM_Aktiv(value);
                break;
            case "local_preference_key_hometrainersetting_speed_calc_distance_aktiv":
                hometrainer.setOverride_DistanceInMeter_With_Calc_Speed_Aktiv(value);
                break;
            case "local_preference_key_hometrainersetting_raddurchmesser_aktiv":
                hometrainer.setOverride_Diameter_Aktiv(value);
                break;
            case "local_preference_key_hometrainersetting_buttonnormal_aktiv":
                hometrainer.setButtonNormalAktiv(value);
                break;
        }
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        // With no Hometrainer the field reads as empty text, not as defValue.
        if (hometrainer == null) return "";
        switch (key){
            case "local_preference_key_hometrainersetting_export_device_value":
                // The device override is stored as an int and shown as its decimal text, matching
                // the Integer.parseInt in putString.
                return String.valueOf(hometrainer.getOverride_Upload_As_Device());
            case "local_preference_key_hometrainersetting_export_device_softwareversion":
                // A zero version is treated as not set and shown as an empty field instead of
                // "0.0"; any other value, such as 2.1f, is returned as "2.1".
                if(hometrainer.getOverride_Upload_As_Device_SoftwareVersion() != 0) {
                    return String.valueOf(hometrainer.getOverride_Upload_As_Device_SoftwareVersion());
                }
                return "";
            case "local_preference_key_hometrainersetting_export_device_serialnumber":
                // Same rule for the serial number: 0 reads back as empty text, any other long as
                // its digits.
                if(hometrainer.getOverride_Upload_As_Device_SerialNumber() != 0) {
                    return String.valueOf(hometrainer.getOverride_Upload_As_Device_SerialNumber());
                }
                return "";
            case "local_preference_key_hometrainersetting_export_fake_value":
                // Returns the numeric id of the fake type so that putString can turn the same text
                // back into the type through fromId.
                return String.valueOf(hometrainer.getOverride_Upload_As_FakeType().id());
        }
        // Unlisted string keys return null, not defValue.
        return null;
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {

        // Not mapped to any Hometrainer field; the call goes unchanged to PreferenceDataStore.
        return super.getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        // Without an object every int key reads as 0, not as defValue.
        if (hometrainer == null) return 0;
        switch (key){
            case "local_preference_key_hometrainersetting_lap_value":
                return hometrainer.getLap_Distance();
            case "local_preference_key_hometrainersetting_calorie_calc_no_hr_value":
                return hometrainer.getCalc_Calorie_NoHR();
            case "local_preference_key_hometrainersetting_sound_volume":
                return hometrainer.getSoundVolume();
            case "local_preference_key_hometrainersetting_small_datafield_1":
                // The four small data field keys read positions 0 to 3 of the list from
                // getScreenSmallValue, so that list must hold at least four entries or get throws
                // IndexOutOfBoundsException for these keys.
                return (hometrainer.getScreenSmallValue().get(0)).intValue;
            case "local_preference_key_hometrainersetting_small_datafield_2":
                return (hometrainer.getScreenSmallValue().get(1)).intValue;
            case "local_preference_key_hometrainersetting_small_datafield_3":
                return (hometrainer.getScreenSmallValue().get(2)).intValue;
            case "local_preference_key_hometrainersetting_small_datafield_4":
                return (hometrainer.getScreenSmallValue().get(3)).intValue;
            case "local_preference_key_hometrainersetting_laufband_ramp_up_time_value":
                return hometrainer.getLaufband_Ramp_Up_Time();
            case "local_preference_key_hometrainersetting_raddurchmesser_value":
                return hometrainer.getOverride_DiameterInMM();
            case "local_preference_key_hometrainersetting_stroke_laenge_distance":
                return hometrainer.getOverride_Distance();
            case "local_preference_key_hometrainersetting_stroke_laenge_dynamisch":
                return hometrainer.getOverride_Dynamic_Distance();
            case "local_preference_key_hometrainersetting_speed_reduzierung_percent":
                return hometrainer.getOverride_Speed_Distance_Percent();
            case "local_preference_key_hometrainersetting_rpm_calc_distance_per_revolution":
                return hometrainer.getOverride_DistanceInMeter_With_Calc_RPM();
        }
        // Unlisted int keys also read as 0, so a preference that relies on its XML default will
        // still show 0 here.
        return 0;
    }

    @Override
    public long getLong(String key, long defValue) {

        // Not mapped to any Hometrainer field; the call goes unchanged to PreferenceDataStore.
        return super.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        // Without an object every float key reads as 0, not as defValue.
        if (hometrainer == null) return 0;
        switch (key) {
            case "local_preference_key_hometrainersetting_speed_calc_with_watt_weight_bike":
                return hometrainer.getOverride_Speed_With_Calc_Watt_Weight_Bike();
            case "local_preference_key_hometrainersetting_speed_calc_with_watt_temperatur":
                return hometrainer.getOverride_Speed_With_Calc_Watt_Temperatur();
            case "local_preference_key_hometrainersetting_speed_calc_with_watt_meereshoehe":
                return hometrainer.getOverride_Speed_With_Calc_Watt_Meereshoehe();
            case "local_preference_key_hometrainersetting_speed_calc_with_watt_wind":
                return hometrainer.getOverride_Speed_With_Calc_Watt_Wind();
            case "local_preference_key_hometrainersetting_buttonnormal_1":
                // Same zero-based mapping as putFloat: buttonnormal_1 reads index 0, and so on up
                // to buttonnormal_12 reading index 11.
                return hometrainer.getButtonNormalValue(0);
            case "local_preference_key_hometrainersetting_buttonnormal_2":
                return hometrainer.getButtonNormalValue(1);
            case "local_preference_key_hometrainersetting_buttonnormal_3":
                return hometrainer.getButtonNormalValue(2);
            case "local_preference_key_hometrainersetting_buttonnormal_4":
                return hometrainer.getButtonNormalValue(3);
            case "local_preference_key_hometrainersetting_buttonnormal_5":
                return hometrainer.getButtonNormalValue(4);
            case "local_preference_key_hometrainersetting_buttonnormal_6":
                return hometrainer.getButtonNormalValue(5);
            case "local_preference_key_hometrainersetting_buttonnormal_7":
                return hometrainer.getButtonNormalValue(6);
            case "local_preference_key_hometrainersetting_buttonnormal_8":
                return hometrainer.getButtonNormalValue(7);
            case "local_preference_key_hometrainersetting_buttonnormal_9":
                return hometrainer.getButtonNormalValue(8);
            case "local_preference_key_hometrainersetting_buttonnormal_10":
                return hometrainer.getButtonNormalValue(9);
            case "local_preference_key_hometrainersetting_buttonnormal_11":
                return hometrainer.getButtonNormalValue(10);
            case "local_preference_key_hometrainersetting_buttonnormal_12":
                return hometrainer.getButtonNormalValue(11);
        }
        // Unlisted float keys read as 0 rather than defValue.
        return 0;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        // Without an object every flag reads as false, so all switch preferences show as off.
        if (hometrainer == null) return false;
        // The keys here are the same set as in putBoolean, so each switch shown by the screen also
        // has a write path.
        switch (key){
            case "local_preference_key_hometrainersetting_sound_next":
                return hometrainer.isSoundNext();
            case "local_preference_key_hometrainersetting_sound_end":
                return hometrainer.isSoundEnd();
            case "local_preference_key_hometrainersetting_calorie_calc_aktiv":
                return hometrainer.isCalc_Calorie();
            case "local_preference_key_hometrainersetting_self_evaluation_aktiv":
                return hometrainer.isShowSelfEvaluationAfterWorkout();
            case "local_preference_key_hometrainersetting_laufband_iconsole_alternative_aktiv":
                return hometrainer.isiConsole_Laufband_alternative();
            case "local_preference_key_hometrainersetting_stroke_laenge_aktiv":
                return hometrainer.isOverride_Stroke_Distance_Aktiv();
            case "local_preference_key_hometrainersetting_speed_reduzierung_aktiv":
                return hometrainer.isOverride_Speed_Distance_Percent_Aktiv();
            case "local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv":
                return hometrainer.isOverride_Speed_With_Calc_Watt_Aktiv();
            case "local_preference_key_hometrainersetting_spm_berechnung_aktiv":
                return hometrainer.isOverride_Calc_SPM_RPM();
            case "local_preference_key_hometrainersetting_rpm_calc_distance_aktiv":
                return hometrainer.isOverride_DistanceInMeter_With_Calc_RPM_Aktiv();
            case "local_preference_key_hometrainersetting_speed_calc_distance_aktiv":
                return hometrainer.isOverride_DistanceInMeter_With_Calc_Speed_Aktiv();
            case "local_preference_key_hometrainersetting_raddurchmesser_aktiv":
                return hometrainer.isOverride_Diameter_Aktiv();
            case "local_preference_key_hometrainersetting_buttonnormal_aktiv":
                return hometrainer.isButtonNormalAktiv();
        }
        // Unlisted boolean keys read as false rather than defValue.
        return false;
    }

}
