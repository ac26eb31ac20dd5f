/*
 * Lets the user edit one home trainer's settings by copying its fields into preference keys that
 * the settings fragment shows, then copying the edited values back into the trainer object.
 * onCreate takes the trainer from the saved state or, by the UID passed in the intent, from the
 * database. It then writes the keys with generatePreference and attaches the fragment on first
 * creation. While the activity is resumed, any preference change runs readPreference, and
 * onSaveInstanceState does the same before serializing the trainer. Back or the toolbar home
 * button, with no back stack entry left, writes the trainer to the database and finishes, after
 * which onDestroy removes the keys.
 */
package com.nordabex.myhomefit.Activity.HomeTrainerSetting;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Database.Database_Allgemein;
import com.nordabex.myhomefit.Fields.HomeTrainer;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

public class HomeTrainerSettingActivity extends BaseActivity {
    /**
     * Bundle keys under which onSaveInstanceState stores the edited trainer and its UID, read back
     * in onCreate.
     */
    private static final String KEY_HOMETRAINER = "KEY_HOMETRAINER";
    private static final String KEY_HOMETRAINER_UID = "KEY_HOMETRAINER_UID";
    private HomeTrainerSettingFragment_Main homeTrainerSettingFragment_main;

    private HomeTrainer homeTrainer;
    private long homeTrainer_UID;

    private Database_Allgemein database_allgemein;

    /**
     * Carries the UID as the "intent_hometrainer_id_info" extra, which onCreate reads when there
     * is no saved state, and starts with request code 1012 so the caller can match the return in
     * its onActivityResult.
     */
    public static void activityStart(AppCompatActivity context, long HomeTrainer_UID) {
        Intent intent = new Intent(context, HomeTrainerSettingActivity.class);
        intent.putExtra("intent_hometrainer_id_info", HomeTrainer_UID);
        context.startActivityForResult(intent, 1012);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hometrainersetting;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.hometrainersetting_activity_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MyLog.info("");

        Intent intent = getIntent();

        if (savedInstanceState != null) {
            MyLog.info("savedInstanceState != null");

            homeTrainer = (HomeTrainer) savedInstanceState.getSerializable(KEY_HOMETRAINER);
            // A bundle without the UID key yields 0.
            homeTrainer_UID = savedInstanceState.getLong(KEY_HOMETRAINER_UID, 0);
        } else {
            if (intent != null) {
                MyLog.info("Hometrainer empfangen");
                // A missing extra also gives UID 0, which is then used both for the database
                // lookup and for the final update.
                homeTrainer_UID = intent.getLongExtra("intent_hometrainer_id_info", 0);
            }
        }
        //Wird auf jeden Fall neu ausgelesen
        database_allgemein = new Database_Allgemein(this);
        // After a restore the serialized copy read above keeps the unsaved edits; only without it
        // is the trainer loaded from the database.
        if (homeTrainer == null) {
            homeTrainer = database_allgemein.getUIDData_HomeTrainer(homeTrainer_UID);
        }

        // Must run before any fragment is created, because the fragment's onCreate reads the type
        // key to choose its layout. On a restore it rewrites the keys from the restored trainer,
        // which readPreference filled just before saving.
        generatePreference();

        // After a restore this instance is never attached; the fragment manager brings back the
        // earlier fragment by itself.
        homeTrainerSettingFragment_main = new HomeTrainerSettingFragment_Main();

        // Only on first creation, because after recreation the framework re-adds the saved
        // fragment and another replace would build a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.hometrainersetting_FrameContent, homeTrainerSettingFragment_main, "homeTrainerSettingFragment_main")
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only while resumed; edits outside that window are still picked up
        // by the readPreference calls in onSaveInstanceState and exitActivity.
        sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = this.getFragmentManager();

        // The initial fragment commit adds no back stack entry, so with only that screen shown the
        // count is 0 and back saves and exits.
        if (fm.getBackStackEntryCount() > 0) {
            MyLog.info("popping backstack");
            fm.popBackStack();
        } else {
            MyLog.info("nothing on backstack, calling super");
            exitActivity();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow follows the same path, so it also saves before leaving.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        MyLog.info("");
        // Runs first so the serialized trainer holds the latest preference values.
        readPreference();

        outState.putLong(KEY_HOMETRAINER_UID, homeTrainer_UID);
        outState.putSerializable(KEY_HOMETRAINER, homeTrainer);

        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Override distance and dynamic distance are only written when nonzero, so without this
        // clearing they would keep the values of a previously edited trainer. A recreated
        // activity still needs them, so they are only cleared when it finishes.
        if (isFinishing()) {
            clearPreference();
        }
    }


    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any changed key, whatever it is, re-reads all values into the trainer, not just the
            // one that changed.
            readPreference();
        }
    };


    // Copies the home trainer's values into the local preferences shown by the settings fragment
    private void generatePreference() {
        sharedPref.edit().putInt("local_preference_key_hometrainer_typ", homeTrainer.getType().id())
                .putBoolean("local_preference_key_hometrainer_override_distance_aktiv", homeTrainer.isOverride_Distance_Aktiv())
                .putInt("local_preference_key_hometrainer_lap_distance", homeTrainer.getLap_Distance())
                .putBoolean("local_preference_key_hometrainer_calc_spm_rpm", homeTrainer.isCalc_SPM_RPM())
                .putBoolean("local_preference_key_hometrainer_override_diameter_aktiv", homeTrainer.isOverride_Diameter_Aktiv()).apply();

        // A zero value leaves this key as it is. If the key is absent, readPreference falls back
        // to 1 for override distance and 0 for dynamic distance, so a trainer stored with override
        // distance 0 comes back with 1.
        if(homeTrainer.getOverride_Distance() != 0) {
            sharedPref.edit().putInt("local_preference_key_hometrainer_override_distance", homeTrainer.getOverride_Distance()).apply();
        }
        if(homeTrainer.getOverride_Dynamic_Distance() != 0) {
            sharedPref.edit().putInt("local_preference_key_hometrainer_override_dynamic_distance", homeTrainer.getOverride_Dynamic_Distance()).apply();
        }
        if(homeTrainer.getOverride_DiameterInMM() != 0) {
            sharedPref.edit().putInt("local_preference_key_hometrainer_override_diameter", homeTrainer.getOverride_DiameterInMM()).apply();
        } else{
            // With no override diameter set, the key is filled with 2000, and readPreference
            // copies that back. A trainer stored with 0 therefore leaves with 2000.
            sharedPref.edit().putInt("local_preference_key_hometrainer_override_diameter", 2000).apply();
        }

        sharedPref.edit().putInt("local_preference_key_hometrainer_diameter", homeTrainer.getDiameterInMM()).apply();


    }

    private void clearPreference() {
        // Removes every key that generatePreference writes, so the next trainer starts without
        // values left over from this one.
        sharedPref.edit()
                .remove("local_preference_key_hometrainer_typ")
                .remove("local_preference_key_hometrainer_override_distance_aktiv")
                .remove("local_preference_key_hometrainer_override_distance")
                .remove("local_preference_key_hometrainer_override_dynamic_distance")
                .remove("local_preference_key_hometrainer_lap_distance")
                .remove("local_preference_key_hometrainer_calc_spm_rpm")
                .remove("local_preference_key_hometrainer_override_diameter_aktiv")
                .remove("local_preference_key_hometrainer_override_diameter")
                .remove("local_preference_key_hometrainer_diameter")
                .apply();
    }

    /**
     * Copies the preference values back into the in-memory trainer. The defaults in each getter
     * apply only when a key is absent, for example after clearPreference has run.
     */
    private void readPreference() {
        MyLog.info("");

        homeTrainer.setOverride_Distance_Aktiv(sharedPref.getBoolean("local_preference_key_hometrainer_override_distance_aktiv", false));
        homeTrainer.setOverride_Distance(sharedPref.getInt("local_preference_key_hometrainer_override_distance", 1));
        homeTrainer.setOverride_Dynamic_Distance(sharedPref.getInt("local_preference_key_hometrainer_override_dynamic_distance", 0));
        homeTrainer.setLap_Distance(sharedPref.getInt("local_preference_key_hometrainer_lap_distance", 1000));
        homeTrainer.setCalc_SPM_RPM(sharedPref.getBoolean("local_preference_key_hometrainer_calc_spm_rpm", false));

        homeTrainer.setOverride_Diameter_Aktiv(sharedPref.getBoolean("local_preference_key_hometrainer_override_diameter_aktiv", false));
        homeTrainer.setOverride_DiameterInMM(sharedPref.getInt("local_preference_key_hometrainer_override_diameter", 0));

    }

    private void exitActivity() {
        MyLog.info("");

        readPreference();
        // Saves under the UID resolved in onCreate, which can be 0. finish follows, so onDestroy
        // sees isFinishing and clears the keys.
        database_allgemein.updateDataHomeTrainer(homeTrainer_UID, homeTrainer);

        finish();
    }
}
