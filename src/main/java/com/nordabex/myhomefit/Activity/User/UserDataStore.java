/*
 * Backs an AndroidX preference screen with a User object instead of SharedPreferences. Each put
 * maps a known key onto a User setter, and each get reads the matching getter, so the screen shows
 * and edits that one User. Unknown keys are ignored on write and read back as null, 0 or false.
 * Email, credentials and tokens go through User methods named for encryption and decryption. With
 * a null user, writes do nothing and reads return "", 0 or false.
 */
package com.nordabex.myhomefit.Activity.User;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceDataStore;

import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.Objects;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UserDataStore extends PreferenceDataStore {

    /**
     * Every put changes this instance in place; nothing in this class saves it anywhere.
     */
    private final User user;

    public UserDataStore(User user) {
        this.user = user;
    }

    @Override
    public void putString(String key, @Nullable String value) { if(user == null){return;}
        switch (key){

            case "local_preference_key_user_name":
                // The name is logged before and after the change, so the log shows both the old
                // and the new value.
                MyLog.info("Name: " + user.getName());
                user.setName(value);
                MyLog.info("Name: " +  user.getName());
                break;
            case "local_preference_key_user_birthday":
                // Dates are kept as yyyy-MM-dd text, e.g. "1990-05-17" becomes midnight of that
                // day; any parse failure, a malformed string included, stores the current date and
                // time instead.
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                LocalDateTime birthday;
                try {
                    birthday = LocalDateTime.parse(value, formatter);
                }catch (Exception e){
                    birthday = LocalDateTime.now();
                }
                user.setBirthday(birthday);
                break;
            case "local_preference_key_user_sex":
                // The sex preference arrives as the text of an integer; null throws from
                // requireNonNull and non-numeric text throws NumberFormatException, and neither is
                // caught here.
                user.setSex(Integer.parseInt(Objects.requireNonNull(value)));
                break;
            case "local_preference_key_user_googlefit_email":
                user.setGoogleEmailAndEncrypt(value);
                break;
            case  "local_preference_key_user_strava_accesstoken":
                user.setStravaAccessToken(value);
                break;
            case "local_preference_key_user_strava_athlete_name":
                user.setStravaAthleteName(value);
                break;
            case "local_preference_key_user_runalyze_accesstoken":
                user.setRunalyzeAccessToken(value);
                break;
            case  "local_preference_key_user_runalyze_athlete_name":
                user.setRunalyzeAthleteName(value);
                break;
            case "local_preference_key_user_garmin_username":
                user.setGarminUserNameAndEncrypt(value);
                break;
            case "local_preference_key_user_garmin_password":
                user.setGarminUserPasswordAndEncrypt(value);
                break;
            case  "local_preference_key_user_trainingpeaks_accesstoken":
                user.setTrainingPeaksAccessToken(value);
                break;
            case  "local_preference_key_user_trainingpeaks_athlete_name":
                user.setTrainingPeaksAthleteName(value);
                break;
            // Keys this store does not know are ignored, so their values are lost.
            default:
                break;
        }
    }

    @Override
    public void putInt(String key, int value) {
        // Height, FTP and weight arrive as whole numbers here.
        if(user == null){return;}
        switch (key){
            case  "local_preference_key_user_height":
                user.setHeight(value);
                break;
            case  "local_preference_key_user_ftp":
                user.setFtp(value);
                break;
            case  "local_preference_key_user_weight":
                user.setWeight(value);
                break;
            default:
                break;
        }
    }

    @Override
    public void putLong(String key, long value) {
        // PreferenceDataStore's default put methods throw UnsupportedOperationException, so long
        // and float preferences cannot be bound to this store.
        super.putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        super.putFloat(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        // Export and upload flags are written straight through to the matching User booleans.
        if(user == null){return;}
        switch (key){
            case "local_preference_key_user_export_csv":
                user.setAutoExportCSV(value);
                break;
            case "local_preference_key_user_export_fit":
                user.setAutoExportFIT(value);
                break;
            case "local_preference_key_user_export_tcx":
                user.setAutoExportTCX(value);
                break;
            case  "local_preference_key_user_strava_upload":
                user.setStravaUpload(value);
                break;
            case  "local_preference_key_user_runalyze_upload":
                user.setRunalyzeUpload(value);
                break;
            case  "local_preference_key_user_trainingpeaks_upload":
                user.setTrainingPeaksUpload(value);
                break;
            case  "local_preference_key_user_garmin_upload":
                user.setGarminUpload(value);
                break;
            case  "local_preference_key_user_googlefit_upload":
                user.setGoogleFitUpload(value);
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) { if(user == null){return "";}
        switch (key){
            case "local_preference_key_user_name":
                return user.getName();
            case "local_preference_key_user_birthday":
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                // The birthday is formatted with the same pattern putString parses, so an
                // unchanged value comes back as the same date.
                return user.getBirthday().toString(formatter);
            case "local_preference_key_user_sex":
                // The integer is turned back into text so that it matches the string form
                // putString parses.
                return String.valueOf(user.getSex());
            case "local_preference_key_user_googlefit_email":
                String search = user.getGoogleEmailAsDecrypt();
                // A null decrypted email is shown as an empty string; the token getters below are
                // returned without that substitution.
                if(search == null){search = "";}
                return search;
            case  "local_preference_key_user_strava_accesstoken":
                return user.getStravaAccessTokenAsDecrypt();
            case  "local_preference_key_user_strava_athlete_name":
                return user.getStravaAthleteName();
            case  "local_preference_key_user_runalyze_accesstoken":
                return user.getRunalyzeAccessTokenAsDecrypt();
            case  "local_preference_key_user_runalyze_athlete_name":
                return user.getRunalyzeAthleteName();
            case "local_preference_key_user_garmin_username":
                search = user.getGarminUserNameAsDecrypt();
                if(search == null){search ="";}
                return search;
            case "local_preference_key_user_garmin_password":
                search = user.getGarminUserPasswordAsDecrypt();
                if(search == null){search ="";}
                return search;
            case  "local_preference_key_user_trainingpeaks_accesstoken":
                return user.getTrainingPeaksAccessTokenAsDecrypt();
            case  "local_preference_key_user_trainingpeaks_athlete_name":
                return user.getTrainingPeaksAthleteName();
            default:
                // defValue is never used here, so unknown keys read as null.
                return null; // null != ""
        }
    }


    @Override
    public int getInt(String key, int defValue) {
        // As in getString, defValue is ignored: a missing user or an unknown key reads as 0.
        if(user == null){return 0;}
        switch (key){
            case  "local_preference_key_user_height":
                return user.getHeight();
            case  "local_preference_key_user_ftp":
                // FTP is rounded to the nearest integer, e.g. 250.6 gives 251, while weight is
                // cast, which drops any fractional part.
                return Math.round(user.getFtp());
            case  "local_preference_key_user_weight":
                return (int) user.getWeight();
            default:
                return 0;
        }

    }

    @Override
    public long getLong(String key, long defValue) {
        // The default getters return defValue, so long and float preferences always show their
        // defaults.
        return super.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return super.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        // Unknown keys and a missing user both read as false, whatever defValue is.
        if(user == null){return false;}
        switch (key){
            case "local_preference_key_user_export_csv":
                return user.isAutoExportCSV();
            case "local_preference_key_user_export_fit":
                return user.isAutoExportFIT();
            case "local_preference_key_user_export_tcx":
                return user.isAutoExportTCX();
            case  "local_preference_key_user_strava_upload":
                return user.isStravaUpload();
            case  "local_preference_key_user_runalyze_upload":
                return user.isRunalyzeUpload();
            case  "local_preference_key_user_trainingpeaks_upload":
                return user.isTrainingPeaksUpload();
            case  "local_preference_key_user_garmin_upload":
                return user.isGarminUpload();
            case  "local_preference_key_user_googlefit_upload":
                return user.isGoogleFitUpload();
            default:
                return false;
        }
    }
}
