/*
 * Lets the user edit the settings of one home trainer, chosen by equipment UID, through a set of
 * preference fragments that take turns in one content container. onCreate resolves a single
 * Hometrainer: the shared active one from AktivSettings when the UID matches, otherwise one
 * restored from saved state or loaded from the database. Every fragment reads it through
 * getHometrainer and binds its preferences to it with a HometrainerSettingsDataStore. Results from
 * the field picker and the workout list come back through onActivityResult, which edits the same
 * object and refreshes the visible fragment. Field choices are written to the database at once;
 * the whole trainer is written when back is pressed on the root fragment.
 */
package com.nordabex.myhomefit.Activity.HometrainerSetting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.EventList.EventListActivity;
import com.nordabex.myhomefit.Activity.ValueSelect.FieldValueSelectActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Export.Upload.Garmin.GarminProducts;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.Fragment.FieldValues_Variant;
import com.nordabex.myhomefit.Preferences.CustomPreferenceFragment;
import com.nordabex.myhomefit.Preferences.NumberDialogPreference;
import com.nordabex.myhomefit.Preferences.PseudoDecimalNumberDialogPreference;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HometrainerSettingsActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /**
     * Bundle keys used by onSaveInstanceState to store the UID and the serialized trainer, and by
     * onCreate to read them back after the activity is recreated.
     */
    private static final String KEY_HOMETRAINER = "KEY_HOMETRAINER";
    private static final String KEY_EQUIPMENT_HOMETRAINER_UID = "KEY_EQUIPMENT_HOMETRAINER_UID";

    /**
     * Equipment UID of the trainer being edited. It is 0 when neither the saved state nor the
     * starting intent carries one, and 0 is then compared and looked up like any other UID.
     */
    private long equipment_homeTrainer_UID;
    /**
     * Can be the very instance held by AktivSettings, so edits made here are seen at once by every
     * other holder of that reference. It is null when the database lookup finds nothing; the
     * fragments that check it then show an error dialog and close the activity.
     */
    private Hometrainer mHometrainer; // Das wird momentan geaendert

    /**
     * Created in onCreate. It loads a trainer that is not the active one, and exitActivity uses it
     * to write the whole trainer back when editing ends.
     */
    private Database_Allgemein_Equipment database_allgemein_equipment;

    /**
     * Starts the editor for a result under REQUESTCODE_HOMETRAINERSETTING_ACTIVITY, so the caller
     * learns when editing has ended. The extra name must match the one onCreate reads, or the UID
     * falls back to 0.
     */
    public static void activityStart(AppCompatActivity from, long equipment_uid){
        Intent intent = new Intent(from, HometrainerSettingsActivity.class);
        intent.putExtra("intent_equipment_hometrainer_uid", equipment_uid);
        from.startActivityForResult(intent, Constants.REQUESTCODE_HOMETRAINERSETTING_ACTIVITY);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hometrainersetting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.info("");

        database_allgemein_equipment = new Database_Allgemein_Equipment(this);
        Intent intent = getIntent();

        if (savedInstanceState != null) {
            // Sind Daten vorhanden
            MyLog.info("savedInstanceState != null");
            // After recreation the UID comes from the Bundle. If it matches the active trainer,
            // the live AktivSettings instance is used instead of the serialized copy, so edits
            // keep going to the shared object rather than to a detached duplicate.
            equipment_homeTrainer_UID = savedInstanceState.getLong(KEY_EQUIPMENT_HOMETRAINER_UID, 0);
            // Muss ich ggf. den aktuellen Heimtrainer aus AktivSettings nutzen?
            if (AktivSettings.getInstance().getAktivHometrainer()!=null && AktivSettings.getInstance().getAktivHometrainer().getEquipment_uid() == equipment_homeTrainer_UID) {
                MyLog.info("Aktueller Heimtrainer wird veraendert.");
                mHometrainer = AktivSettings.getInstance().getAktivHometrainer();
            }
            else {
                MyLog.info("Ein NICHT AKTIVER Heimtrainer wird veraendert.");
                // The cast relies on onSaveInstanceState having stored a Hometrainer under
                // KEY_HOMETRAINER. If nothing was stored under that key, the result is null and
                // the fragments show their error dialog.
                mHometrainer = (Hometrainer) savedInstanceState.getSerializable(KEY_HOMETRAINER);
            }
        } else if (intent != null) {
            MyLog.info("Hometrainer empfangen");
            // Fresh start: a missing extra gives UID 0. The same active-trainer check then decides
            // between the shared instance and a database load.
            equipment_homeTrainer_UID = intent.getLongExtra("intent_equipment_hometrainer_uid", 0);
            // Muss ich ggf. den aktuellen Heimtrainer aus AktivSettings nutzen?
            if (AktivSettings.getInstance().getAktivHometrainer()!=null && AktivSettings.getInstance().getAktivHometrainer().getEquipment_uid() == equipment_homeTrainer_UID) {
                MyLog.info("Aktueller Heimtrainer wird veraendert.");
                mHometrainer = AktivSettings.getInstance().getAktivHometrainer();
            }
            else {
                MyLog.info("Ein NICHT AKTIVER Heimtrainer wird veraendert.");
                // Loads a separate object from the database. This class writes it back only
                // through updateFieldValueInDB and exitActivity; it never places it into
                // AktivSettings.
                mHometrainer =  database_allgemein_equipment.getData_Hometrainer_from_Equipment_UID(equipment_homeTrainer_UID);
            }
        }

        super.onCreate(savedInstanceState);

        // The root fragment is added only on a fresh start. After recreation the fragment manager
        // restores the previous fragment and back stack itself, and a replace here would swap the
        // restored screen for the main one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.hometrainersetting_content, HometrainerSettingFragment_Main.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        final Bundle args = pref.getExtras();
        // pref.getFragment() is the class name from the preference XML; the factory needs the
        // activity's class loader to load it.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(this.getClassLoader(), pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.hometrainersetting_content, fragment).addToBackStack(null).commit();
        return true;
    }

    /**
     * Every settings fragment calls this in onCreatePreferencesFix. It returns the same reference
     * on each call, so all fragments edit one shared object.
     */
    protected Hometrainer getHometrainer() {
        return mHometrainer;
    }

    private void updateUI() {
        // Forwards a refresh to whatever fragment sits in the content container. Only the
        // overwrite fragment and the three display fragments react; any other fragment, or an
        // empty container, is ignored. It is called after each activity result and after the
        // distance dialog, so summaries show values that changed outside the fragment.
        Fragment current_fragment = getSupportFragmentManager().findFragmentById(R.id.hometrainersetting_content);

        if (current_fragment instanceof HometrainerSettingsActivity.HometrainerSettingFragment_Overwrite) {
            MyLog.info("HometrainerSettingFragment_Overwrite -> updateUI");
            ((HometrainerSettingsActivity.HometrainerSettingFragment_Overwrite)current_fragment).updateUI();
        }
        if (current_fragment instanceof HometrainerSettingsActivity.HometrainerSettingFragment_DisplayNormal) {
            MyLog.info("HometrainerSettingFragment_DisplayNormal -> updateUI");
            ((HometrainerSettingsActivity.HometrainerSettingFragment_DisplayNormal)current_fragment).updateUI();
        }
        if (current_fragment instanceof HometrainerSettingsActivity.HometrainerSettingFragment_DisplayBig) {
            MyLog.info("HometrainerSettingFragment_DisplayBig -> updateUI");
            ((HometrainerSettingsActivity.HometrainerSettingFragment_DisplayBig)current_fragment).updateUI();
        }
        if (current_fragment instanceof HometrainerSettingsActivity.HometrainerSettingFragment_DisplaySmall) {
            MyLog.info("HometrainerSettingFragment_DisplaySmall -> updateUI");
            ((HometrainerSettingsActivity.HometrainerSettingFragment_DisplaySmall)current_fragment).updateUI();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the UID together with the whole trainer, unsaved edits included, so onCreate can
        // rebuild the same state after recreation. This only works while Hometrainer stays
        // Serializable, as the cast in onCreate assumes.
        outState.putLong(KEY_EQUIPMENT_HOMETRAINER_UID, equipment_homeTrainer_UID);
        outState.putSerializable(KEY_HOMETRAINER, mHometrainer);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        MyLog.info("");

        FragmentManager fragmentManager = getSupportFragmentManager();

        // A count above 0 means a sub-screen opened through onPreferenceStartFragment is showing;
        // popping it returns to the screen that opened it.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            MyLog.info("popping backstack");
            fragmentManager.popBackStack();
        } else {
            MyLog.info("nothing on backstack, calling super");
            exitActivity();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MyLog.info("");

        // Inflates the menu whose website item onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.activity_hometrainersetting, menu);
        return true;
    }

    protected int getToolbarTitleId() {
        return R.string.hometrainersetting_activity_title;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MyLog.info("");

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.menu_myhomefit_website_main: {
                Fragment current_fragment = getSupportFragmentManager().findFragmentById(R.id.hometrainersetting_content);
                if (current_fragment instanceof HometrainerSettingsActivity.HometrainerSettingFragment_Overwrite){
                    openWebURL_MyHomeFIT("https://trainer-app.example/");
                }
                else if (current_fragment instanceof HometrainerSettingFragment_Export){
                    openWebURL_MyHomeFIT("https://trainer-app.example/sonstiges-faq/faq-upload-export-fuer-portale/");
                }
                else{
                    openWebURL_MyHomeFIT("http://trainer-app.example/");
                }
                return true;
            }

            default:
                // Every other item goes to the base class.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The ad and permission callbacks are empty and both ad view ids return 0; this screen reacts
     * to none of these callbacks.
     */
    protected void onMyAdLoaded() {
    }

    protected void onMyAdClosed() {
    }

    protected int getMyAdViewId() {
        return 0;
    }

    protected int getMyAdViewContainerId() {
        return 0;
    }

    protected void onMyAdFailedToLoad(LoadAdError loadAdError) {
    }

    @Override
    protected void onPermissionBLEFinished(boolean isBLETargetScanGranted) {
    }

    @Override
    protected void onPermissionFileFinished(boolean isFileTargetGranted) {
    }

    @Override
    protected void onPermissionOverlayFinished() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        MyLog.info("");

        switch (requestCode) {
            case Constants.REQUESTCODE_FIELDVALUESELECTACTIVITY:
                MyLog.info("REQUESTCODE_FIELDVALUESELECTACTIVITY");

                if (resultCode == RESULT_OK) {
                    // Both the field id and the field value must be present or the result is
                    // ignored. The screen extra is optional; without it LayoutTyp.fromId(0)
                    // decides which list is edited.
                    if (returnIntent != null && returnIntent.hasExtra("intent_field_id") && returnIntent.hasExtra("intent_field_value")) { // FieldSelectActivity
                        LayoutTyp screenType = LayoutTyp.fromId(returnIntent.getIntExtra("intent_field_screen", 0)); // OPTIONAL: Welche Optionsmenge wurde verwendet?
                        int selectedField = returnIntent.getIntExtra("intent_field_id", -1); // Welches Feld wird hier updated
                        int selectedFieldValue = returnIntent.getIntExtra("intent_field_value", -1); // Welche Optionsmenge wurde verwendet
                        // fromId is applied to the value once for the log and again in each branch
                        // below.
                        MyLog.info("Auswahl Screen "+screenType+" FieldValue " + selectedField + " " + FieldValues_Variant.fromId(selectedFieldValue).toString());

                        // Worked example: screen NORMAL, field 2 and a concrete variant set index
                        // 2 of the normal list to that variant. Choosing UNDEFINIERT instead
                        // rebuilds the whole list through fillScreenValue. The limits 6 and 8
                        // match the six normal or small buttons and the eight big buttons; a
                        // larger index leaves the lists and the database unchanged.
                        switch (screenType) {
                            case NORMAL:
                                if (selectedField < 6) {
                                    // UNDEFINIERT works as a reset request: the list is rebuilt
                                    // from fillScreenValue for this trainer instead of holding the
                                    // undefined value in one slot.
                                    if (FieldValues_Variant.fromId(selectedFieldValue)== FieldValues_Variant.UNDEFINIERT){
                                        MyLog.info("Alle neu Sortieren");
                                        mHometrainer.setScreenNormalValue(FieldValueSelectActivity.fillScreenValue(mHometrainer, null,false));
                                    }else{
                                        // Replaces a single slot in place in the list returned by
                                        // the getter; the list is not reassigned.
                                        mHometrainer.getScreenNormalValue().set(selectedField, FieldValues_Variant.fromId(selectedFieldValue));
                                    }

                                    // Persists at once, unlike most settings, which wait for
                                    // exitActivity.
                                    updateFieldValueInDB();
                                }
                                break;
                            // SMALL and FLOAT both edit the small list, so the two layouts share
                            // one set of field choices.
                            case SMALL:
                            case FLOAT:
                                if (selectedField < 6) {
                                    if (FieldValues_Variant.fromId(selectedFieldValue)== FieldValues_Variant.UNDEFINIERT){
                                        MyLog.info("Alle neu Sortieren");
                                        mHometrainer.setScreenSmallValue(FieldValueSelectActivity.fillScreenValue(mHometrainer, null,false));
                                    }else{
                                        mHometrainer.getScreenSmallValue().set(selectedField, FieldValues_Variant.fromId(selectedFieldValue));
                                    }
                                    updateFieldValueInDB();
                                }
                                break;
                            case BIG:
                                // The big layout has eight slots, and only its rebuild passes true
                                // to fillScreenValue.
                                if (selectedField < 8) {
                                    if (FieldValues_Variant.fromId(selectedFieldValue)== FieldValues_Variant.UNDEFINIERT){
                                        MyLog.info("Alle neu Sortieren");
                                        mHometrainer.setScreenBigValue(FieldValueSelectActivity.fillScreenValue(mHometrainer, null,true));
                                    }else{
                                        mHometrainer.getScreenBigValue().set(selectedField, FieldValues_Variant.fromId(selectedFieldValue));
                                    }
                                    updateFieldValueInDB();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            // The workout list returns the UID of a chosen workout; a missing extra gives 0. The
            // UID goes to generateDistanz, which may offer a new distance value.
            case Constants.REQUESTCODE_EVENTLISTACTIVITY:
                if (resultCode == RESULT_OK) {
                    long event_UID = returnIntent.getLongExtra("intent_event_uid", 0);
                    generateDistanz(event_UID);
                }
                break;
        }
        // Runs whatever the request code or result, so the visible screen matches mHometrainer
        // after any return.
        updateUI();
    }

    /**
     * Asks the event database for a value computed from the chosen workout and offers it in a
     * Yes/No dialog. A result of 0 or less shows nothing. Only Yes stores it in mHometrainer as
     * the RPM distance override, and only in memory; the database write comes later in
     * exitActivity. Both buttons refresh the visible fragment.
     */
    private void generateDistanz(long event_UID) {
        MyLog.info("event_uid: " + event_UID);
        // result is final because both dialog lambdas capture it.
        final int result = new Database_Event(this).getRPM_Calc_Millimeter_Distance_FromEventUID(event_UID);

        if (result > 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setMessage(String.format(Locale.getDefault(), getString(R.string.hometrainersetting_activity_message), result))
                    .setPositiveButton(R.string.universaltext_ja, (dialog, whichButton) -> {
                        MyLog.info("Uebernehme Result: " + result);

                        // The trainer object changes now; the overwrite screen is refreshed by the
                        // next line.
                        mHometrainer.setOverride_DistanceInMeter_With_Calc_RPM(result);
                        updateUI();
                    })
                    .setNegativeButton(R.string.universaltext_nein, (dialog, whichButton) -> {
                        MyLog.info("Nicht uebernommen");
                        updateUI();
                    }).show();
        }
    }

    /**
     * Writes the screen field lists of mHometrainer right away. A field choice is stored even if
     * the activity ends without passing through exitActivity.
     */
    private void updateFieldValueInDB() {
        MyLog.info("");

        // A new database helper is built for each call rather than reusing the field.
        new Database_Allgemein_Equipment(this).updateData_HomeTrainer_ScreenValue_in_Equipment(mHometrainer,true);
    }

    /**
     * Writes the full trainer to the database, then finishes. The result intent carries no data;
     * RESULT_OK only tells the caller that editing has ended.
     */
    private void exitActivity() {
        MyLog.info("");

        database_allgemein_equipment.updateData_HomeTrainer_in_Equipment(mHometrainer);

        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Base settings screen. After binding to the trainer it removes the alternative-protocol
     * category unless the trainer's protocol is the one HometrainerType constant checked below,
     * and it removes the ramp-up category for trainers that are not isLaufband.
     */
    public static class HometrainerSettingFragment_Sport extends CustomPreferenceFragment implements Preference.OnPreferenceChangeListener {

        public HometrainerSettingFragment_Sport() {}
        @Override
        public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
            MyLog.info("");

            // Without a host activity there is no trainer to bind, so no preferences are built.
            HometrainerSettingsActivity activity = (HometrainerSettingsActivity)getActivity();

            if (activity==null)
                return;

            Hometrainer hometrainer = activity.getHometrainer();

            // A null trainer, from a failed database lookup or missing saved state, gets a
            // non-cancelable error dialog whose OK finishes the activity. The try blocks stop a
            // failing dialog or finish from breaking this callback. Returning early leaves the
            // screen empty behind the dialog.
            if (hometrainer == null){
                MyLog.info("");
                try {
                    new MaterialAlertDialogBuilder(activity)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setTitle(R.string.universaltext_unknown_error)
                            .setMessage(R.string.universaltext_error_ups)
                            .setPositiveButton(R.string.universaltext_ok,(dialog, which) -> {
                                MyLog.info("OK");
                                try{
                                    Activity myactivity = getActivity();
                                    if (myactivity!=null)
                                        myactivity.finish();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            })
                            .show();
                }
                catch (Exception e){
                    MyLog.error(e.getMessage());
                }
                return;
            }

            // The data store is installed before the XML is inflated. Each preference then reads
            // its initial value from the HometrainerSettingsDataStore built on this trainer, and
            // stores changes there instead of in default shared preferences.
            getPreferenceManager().setPreferenceDataStore(new HometrainerSettingsDataStore(hometrainer));
            setPreferencesFromResource(R.xml.preferences_hometrainersetting_basesetting, rootKey);


            // Categories are looked up by key after inflation. A missing key gives null, and the
            // matching removal is then skipped.
            PreferenceCategory category_iconsole = findPreference("local_preference_key_hometrainersetting_laufband_iconsole_alternative");
            PreferenceCategory category_rampTime = findPreference("local_preference_key_hometrainersetting_laufband_ramp_up_time");

            // iConsole-Alternative nur bei Laufband_iConsole_2
            if (hometrainer.getProtokoll_Typ()!= HometrainerType.Laufband_iConsole_2 && category_iconsole!=null) {
                getPreferenceScreen().removePreference(category_iconsole);
            }

            // Rampen Up Time macht nur bei Laufbaendern sinn
            if (!hometrainer.isLaufband() && category_rampTime!=null){
                // Example: a trainer for which isLaufband is false loses the ramp-up category,
                // even when it uses the protocol type checked above.
                getPreferenceScreen().removePreference(category_rampTime);
            }
        }

        @Override
        public boolean onPreferenceChange(@NonNull Preference preference, Object object) {
            return true;
        }
    }

    /**
     * Root screen placed in the container by onCreate. It binds to the trainer like the other
     * screens, and it hides the entry keyed hometrainersettingfragment_buttonnormal when the
     * trainer has neither incline nor electric level.
     */
    public static class HometrainerSettingFragment_Main extends CustomPreferenceFragment implements Preference.OnPreferenceChangeListener {
        public HometrainerSettingFragment_Main() {}

        /**
         * Called only for the initial root fragment in onCreate; the argument bundle is empty.
         */
        public static HometrainerSettingFragment_Main newInstance() {
            HometrainerSettingFragment_Main fragment = new HometrainerSettingFragment_Main();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
            MyLog.info("");

            HometrainerSettingsActivity activity = (HometrainerSettingsActivity)getActivity();

            if (activity==null)
                return;

            // Same lookup as the base settings screen: the shared trainer or, if null, the error
            // dialog and no preferences.
            Hometrainer hometrainer = activity.getHometrainer();

            if (hometrainer == null){
                MyLog.info("");
                try {
                    new MaterialAlertDialogBuilder(activity)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setTitle(R.string.universaltext_unknown_error)
                            .setMessage(R.string.universaltext_error_ups)
                            .setPositiveButton(R.string.universaltext_ok,(dialog, which) -> {
                                MyLog.info("OK");
                                try{
                                    Activity myactivity = getActivity();
                                    if (myactivity!=null)
                                        myactivity.finish();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            })
                            .show();
                }
                catch (Exception e){
                    MyLog.error(e.getMessage());
                }
                return;
            }

            // Data store first, then the XML, for the same reason as in the base settings screen.
            getPreferenceManager().setPreferenceDataStore(new HometrainerSettingsDataStore(hometrainer));
            setPreferencesFromResource(R.xml.preferences_hometrainersetting_main, rootKey);

            Preference preference_buttonnormal = findPreference("hometrainersettingfragment_buttonnormal");

            // Example: a trainer with incline but no electric level keeps the entry; one with
            // neither has it hidden. Hiding leaves the entry in the hierarchy, unlike
            // removePreference in the other screens.
            if (preference_buttonnormal!=null && !hometrainer.hasIncline() && !hometrainer.hasLevelElektrisch()){
                preference_buttonnormal.setVisible(false);
            }
        }

        @Override
        public boolean onPreferenceChange(@NonNull Preference preference, Object object) {
            return true;
        }
    }

    /**
     * Sound settings screen. It binds the sound preferences to the trainer and filters nothing by
     * trainer kind.
     */
    public static class HometrainerSettingFragment_Sound extends CustomPreferenceFragment implements Preference.OnPreferenceChangeListener {
        public HometrainerSettingFragment_Sound() {
        }

        @Override
        public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
            MyLog.info("");

            HometrainerSettingsActivity activity = (HometrainerSettingsActivity)getActivity();

            if (activity==null)
                return;

            // The sound preferences bind to the same trainer as every other screen, so changes
            // here are part of what exitActivity saves.
            Hometrainer hometrainer = activity.getHometrainer();

            if (hometrainer == null){
                MyLog.info("");
                try {
                    new MaterialAlertDialogBuilder(activity)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setTitle(R.string.universaltext_unknown_error)
                            .setMessage(R.string.universaltext_error_ups)
                            .setPositiveButton(R.string.universaltext_ok,(dialog, which) -> {
                                MyLog.info("OK");
                                try{
                                    Activity myactivity = getActivity();
                                    if (myactivity!=null)
                                        myactivity.finish();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            })
                            .show();
                }
                catch (Exception e){
                    MyLog.error(e.getMessage());
                }
                return;
            }

            getPreferenceManager().setPreferenceDataStore(new HometrainerSettingsDataStore(hometrainer));
            setPreferencesFromResource(R.xml.preferences_hometrainersetting_sound, rootKey);
        }

        @Override
        public boolean onPreferenceChange(@NonNull Preference preference, Object object) {
            return true;
        }
    }

    /**
     * Export settings screen. After binding, it fills the device list with an entry for the app
     * itself plus every product from the imported product map, sorted by name. It also makes every
     * leaf preference report changes to onPreferenceChange so text values show as summaries.
     */
    public static class HometrainerSettingFragment_Export extends CustomPreferenceFragment implements Preference.OnPreferenceChangeListener {
        public HometrainerSettingFragment_Export() {
        }

        @Override
        public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
            MyLog.info("");

            HometrainerSettingsActivity activity = (HometrainerSettingsActivity)getActivity();

            if (activity==null)
                return;

            // Same trainer lookup and null handling as the other screens.
            Hometrainer hometrainer = activity.getHometrainer();

            if (hometrainer == null){
                MyLog.info("");
                try {
                    new MaterialAlertDialogBuilder(activity)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setTitle(R.string.universaltext_unknown_error)
                            .setMessage(R.string.universaltext_error_ups)
                            .setPositiveButton(R.string.universaltext_ok,(dialog, which) -> {
                                MyLog.info("OK");
                                try{
                                    Activity myactivity = getActivity();
                                    if (myactivity!=null)
                                        myactivity.finish();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            })
                            .show();
                }
                catch (Exception e){
                    MyLog.error(e.getMessage());
                }
                return;
            }

            getPreferenceManager().setPreferenceDataStore(new HometrainerSettingsDataStore(hometrainer));
            setPreferencesFromResource(R.xml.preferences_hometrainersetting_export, rootKey);

            // Erstelle Liste der Werte
            Map<Integer, String> map = sortHashMapByValues(GarminProducts.stringMap);

            // Both arrays get one extra slot: index 0 holds the value "0" labelled with the app
            // name, and the products follow from index 1. Both loops walk the same ordered map, so
            // entries[i] and entryValues[i] name the same product. Example: a map of two products
            // gives arrays of length 3.
            CharSequence[] entryValues = new CharSequence[map.size()+1];
            entryValues[0] = "0";
            int i = 1;
            // Keys are written as decimal strings, so the stored list value is the product key as
            // text.
            for (int a : map.keySet()){
                entryValues[i] = String.valueOf(a);
                i++;
            }

            // Labels are the map names reformatted: underscores become spaces, the text is
            // lowercased with the default locale, and the result goes through Utils.capitalize.
            // Example: FOO_BAR becomes foo bar before Utils.capitalize.
            CharSequence[] entries = new CharSequence[map.size()+1];
            entries[0] = getString(R.string.app_name);
            i = 1;
            for (String a : map.values()){
                String a_new = a.replace("_", " "); // Ersetzen des _ gegen Leerzeichen
                a_new = a_new.toLowerCase(Locale.getDefault()); // Alles Kleinschreiben
                a_new = Utils.capitalize(a_new); // Ersten Buchstaben Groß

                entries[i] = a_new;
                i++;
            }

            // If the list key is absent, the arrays are built but not applied.
            ListPreference listPreference = findPreference("local_preference_key_hometrainersetting_export_device_value");

            if (listPreference != null) {
                listPreference.setEntries(entries);
                listPreference.setEntryValues(entryValues);
            }

            // Runs after the list is filled, so listeners and initial summaries cover the whole
            // screen, the device list included.
            initSummary(getPreferenceScreen());
        }

        @Override
        public boolean onPreferenceChange(@NonNull Preference preference, Object object) {
            String stringValue = object.toString();

            if (preference instanceof EditTextPreference) {
                preference.setSummary(stringValue);
            }
            return true;
        }

        /**
         * Builds a LinkedHashMap ordered by name. Names and keys are sorted separately. For each
         * name in order, the first remaining key with that name is taken and removed, so duplicate
         * names get distinct keys, the smaller key first. Example: {3:b, 1:a, 2:b} gives names [a,
         * b, b] and keys [1, 2, 3], and the result is {1:a, 2:b, 3:b}. The nested scan is
         * quadratic in the map size.
         */
        private Map<Integer, String> sortHashMapByValues(Map<Integer, String> passedMap) {
            List<Integer> mapKeys = new ArrayList<>(passedMap.keySet());
            List<String> mapValues = new ArrayList<>(passedMap.values());
            Collections.sort(mapValues);
            // Sorting the keys decides which key a duplicate name gets first: the smallest one
            // still unused.
            Collections.sort(mapKeys);

            Map<Integer, String> sortedMap = new LinkedHashMap<>();

            Iterator<String> valueIt = mapValues.iterator();
            while (valueIt.hasNext()) {
                String val = valueIt.next();
                // A fresh key iterator per name restarts the scan over the keys that are still
                // unmatched.
                Iterator<Integer> keyIt = mapKeys.iterator();

                while (keyIt.hasNext()) {
                    Object key = keyIt.next();
                    String comp1 = passedMap.get(key);

                    if (comp1.equals(val)) {
                        // Removing the matched key stops a later equal name from reusing it.
                        keyIt.remove();
                        sortedMap.put((Integer) key, val);
                        break;
                    }
                }
            }
            return sortedMap;
        }

        private void initSummary(Preference p) {
            // Walks the hierarchy depth first. Groups are only descended into; each leaf gets this
            // fragment as its change listener and its initial summary.
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                    initSummary(pGrp.getPreference(i));
                }
            } else {
                // This replaces any listener the preference had before for its changes.
                p.setOnPreferenceChangeListener(this);

                updatePrefSummary(p);
            }
        }

        private void updatePrefSummary(Preference p) {
            // Only text preferences take their summary from their value; others keep the summary
            // from the XML.
            if (p instanceof EditTextPreference) {
                p.setSummary(((EditTextPreference) p).getText());
            }
        }
    }

    /**
     * Screen of switches and categories keyed to speed, distance, stroke and wheel-diameter
     * calculation. Categories that do not fit the trainer's kind or sensors are removed after
     * inflation, and the three calc switches are kept consistent with one another in
     * onPreferenceChange. A click on the workout entry opens the workout list whose result the
     * activity turns into a distance proposal.
     */
    public static class HometrainerSettingFragment_Overwrite extends CustomPreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        /**
         * Kept as a field because the change and click listeners need the trainer after creation.
         */
        private Hometrainer hometrainer;

        /**
         * The three switches onPreferenceChange sets against one another. They are looked up once
         * in onCreatePreferencesFix.
         */
        private SwitchPreferenceCompat local_preference_key_hometrainersetting_speed_calc_distance_aktiv, local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv, local_preference_key_hometrainersetting_rpm_calc_distance_aktiv;

        public HometrainerSettingFragment_Overwrite() {}

        @Override
        public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
            MyLog.info("");

            HometrainerSettingsActivity activity = (HometrainerSettingsActivity)getActivity();

            if (activity==null)
                return;

            // Stored in the field so both listeners can reach it; the null check below still
            // applies.
            hometrainer = activity.getHometrainer();

            if (hometrainer == null){
                MyLog.info("");
                try {
                    new MaterialAlertDialogBuilder(activity)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setTitle(R.string.universaltext_unknown_error)
                            .setMessage(R.string.universaltext_error_ups)
                            .setPositiveButton(R.string.universaltext_ok,(dialog, which) -> {
                                MyLog.info("OK");
                                try{
                                    Activity myactivity = getActivity();
                                    if (myactivity!=null)
                                        myactivity.finish();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            })
                            .show();
                }
                catch (Exception e){
                    MyLog.error(e.getMessage());
                }
                return;
            }

            // Data store first, then the XML, as in the other screens.
            getPreferenceManager().setPreferenceDataStore(new HometrainerSettingsDataStore(hometrainer));
            setPreferencesFromResource(R.xml.preferences_hometrainersetting_overwrite, rootKey);

            PreferenceCategory category_speed_calc_with_watt = findPreference("local_preference_key_hometrainersetting_speed_calc_with_watt");
            // The watt switch gets this fragment as listener before any category is removed, so
            // its rules apply whenever it stays on screen.
            local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv = findPreference("local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv");
            if (local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv!=null) {
                local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv.setOnPreferenceChangeListener(this);

                // Trainers that must derive speed from watt start with this switch on, whatever
                // the data store held.
                if (hometrainer!=null && hometrainer.isMust_Override_Speed_With_Calc_Watt()) {
                    local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv.setChecked(true);
                }
            }

            // The RPM distance switch only gets a listener; its enabled state is changed later,
            // when the watt switch is toggled.
            local_preference_key_hometrainersetting_rpm_calc_distance_aktiv = findPreference("local_preference_key_hometrainersetting_rpm_calc_distance_aktiv");
            if (local_preference_key_hometrainersetting_rpm_calc_distance_aktiv!=null) {
                local_preference_key_hometrainersetting_rpm_calc_distance_aktiv.setOnPreferenceChangeListener(this);
            }

            PreferenceCategory category_rpm_calc_distance = findPreference("local_preference_key_hometrainersetting_rpm_calc_distance");

            // The workout entry is clickable and opens the workout list through onPreferenceClick.
            Preference preference_distance_from_workout = findPreference("local_preference_key_hometrainersetting_rpm_calc_distance_from_workout");
            if (preference_distance_from_workout!=null) {
                preference_distance_from_workout.setOnPreferenceClickListener(this);
            }
            PreferenceCategory category_speed_reduzierung = findPreference("local_preference_key_hometrainersetting_speed_reduzierung");
            PreferenceCategory category_speed_calc_distance = findPreference("local_preference_key_hometrainersetting_speed_calc_distance");
            local_preference_key_hometrainersetting_speed_calc_distance_aktiv = findPreference("local_preference_key_hometrainersetting_speed_calc_distance_aktiv");

            if (local_preference_key_hometrainersetting_speed_calc_distance_aktiv!=null)
                local_preference_key_hometrainersetting_speed_calc_distance_aktiv.setOnPreferenceChangeListener(this);

            PreferenceCategory category_stroke = findPreference("local_preference_key_hometrainersetting_stroke_laenge");
            PreferenceCategory category_spm = findPreference("local_preference_key_hometrainersetting_spm_berechnung");
            PreferenceCategory category_wheel_diameter = findPreference("local_preference_key_hometrainersetting_raddurchmesser");
            Preference pref_wheel_diameter_info = findPreference("local_preference_key_hometrainersetting_raddurchmesser_info");
            SwitchPreferenceCompat pref_wheel_diameter_aktiv = findPreference("local_preference_key_hometrainersetting_raddurchmesser_aktiv");
            // Found by key like the categories, but it is a single number entry and not a
            // category.
            NumberDialogPreference category_stroke_dynamisch = findPreference("local_preference_key_hometrainersetting_stroke_laenge_dynamisch");

            // The watt-based speed category stays only for Crosstrainer or Bike_SpeedBike trainers
            // that report watt. Example: a bike with watt keeps it; a bike without watt, or a
            // rower, loses it.
            if (((!hometrainer.isCrosstrainer() && !hometrainer.isBike_SpeedBike()) || !hometrainer.hasWatt()) && category_speed_calc_with_watt!=null) {
                getPreferenceScreen().removePreference(category_speed_calc_with_watt);
            }

            // Same rule with RPM in place of watt, for the RPM distance category.
            if (((!hometrainer.isCrosstrainer() && !hometrainer.isBike_SpeedBike()) || !hometrainer.hasRPM()) && category_rpm_calc_distance!=null) {
                getPreferenceScreen().removePreference(category_rpm_calc_distance);
            }

            // Bikes ohne Watt
            if (!hometrainer.isBike_SpeedBike() && !hometrainer.hasWatt() && category_speed_calc_with_watt!=null) {
                getPreferenceScreen().removePreference(category_speed_calc_with_watt);
            }

            // Hat er speed oder ist Hula Hoop?
            if ((!hometrainer.hasSpeed() || hometrainer.isHulaHoop()) && category_speed_calc_distance!=null) {
                // The speed distance category needs a speed value and is dropped for hula hoops
                // even when they report speed.
                getPreferenceScreen().removePreference(category_speed_calc_distance);
            }

            // Ergo oder Cross Trainer mit Speed
            if (((!hometrainer.isCrosstrainer() && !hometrainer.isBike_SpeedBike()) || !hometrainer.hasSpeed()) && category_speed_reduzierung!=null) {
                // Speed reduction stays only for Crosstrainer or Bike_SpeedBike trainers that
                // report speed.
                getPreferenceScreen().removePreference(category_speed_reduzierung);
            }

            // Nur Rower haben Strokes
            if (!hometrainer.isRower()) {
                // Rowers keep both stroke categories; every other kind loses both.
                if (category_spm != null)
                    getPreferenceScreen().removePreference(category_spm);

                if (category_stroke != null)
                    getPreferenceScreen().removePreference(category_stroke);
            }

            if ((!hometrainer.isRower() || !hometrainer.hasWatt()) && category_stroke_dynamisch!=null) {
                // The dynamic stroke length entry also needs watt, so a rower without watt loses
                // only this entry.
                getPreferenceScreen().removePreference(category_stroke_dynamisch);
            }

            // Nicht anzeigen, da der Hometrainer anscheinend keine RPM liefert oder ich es ausgeschaltet habe
            if ((hometrainer.getOverride_DiameterInMM()==-1 || !hometrainer.hasRPM()) && category_wheel_diameter!=null){
                // An override diameter of -1 hides the diameter category, and so does a trainer
                // without RPM.
                getPreferenceScreen().removePreference(category_wheel_diameter);
            }

            // For the three CSC protocol types the diameter is always in use: the info row is
            // hidden, and the activation switch is forced on and hidden so it cannot be turned
            // off. The hula hoop variant also gets a different category title. If the category was
            // removed above, these changes go to rows no longer on screen.
            if (hometrainer.getProtokoll_Typ() == HometrainerType.Bike_CSC || hometrainer.getProtokoll_Typ() == HometrainerType.Crosstrainer_CSC || hometrainer.getProtokoll_Typ() == HometrainerType.HulaHoop_CSC){
                if (category_wheel_diameter!=null && hometrainer.getProtokoll_Typ() == HometrainerType.HulaHoop_CSC) {
                    category_wheel_diameter.setTitle(getString(R.string.universaltext_reifendurchmesser));
                }

                if (pref_wheel_diameter_info!=null){
                    pref_wheel_diameter_info.setVisible(false);
                }

                if (pref_wheel_diameter_aktiv!=null){
                    pref_wheel_diameter_aktiv.setChecked(true);
                    pref_wheel_diameter_aktiv.setVisible(false);
                }
            }
        }

        private void updateUI(){
            // Called by the activity after results. It notifies the screen's dependents with
            // false, so they are not disabled.
            getPreferenceScreen().notifyDependencyChange(false);
        }

        @Override
        public boolean onPreferenceChange(@NonNull Preference preference, Object object) {
            /*RPM Sensor modus ist abgeschaltet, wenn die Distanz per Watt hochgerechnet wird*/
            Sensor rpm_sensor = null;
            // The trainer's RPM sensor decides whether a forced watt calculation can be given up.
            // When a sensor is found, the must flag alone does not lock the switches.
            if (hometrainer != null) // Finde RPM Sensor
                rpm_sensor = hometrainer.findSensorForFeatureSupportRPM();

            // Each key is checked by its own if statement; the watt switch branch can return
            // early.
            if (preference.getKey().equals("local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv")) {

                if (hometrainer.isMust_Override_Speed_With_Calc_Watt() && rpm_sensor == null) {
                    MyLog.info("Speed Calc With Watt = MUST true");
                    local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv.setChecked(true);
                    local_preference_key_hometrainersetting_rpm_calc_distance_aktiv.setChecked(false);
                    local_preference_key_hometrainersetting_rpm_calc_distance_aktiv.setEnabled(false);
                    local_preference_key_hometrainersetting_speed_calc_distance_aktiv.setChecked(true);

                    // Example: must flag set, no RPM sensor, and the user turns the switch off. It
                    // is set back on, RPM distance is forced off and disabled, speed distance is
                    // set on, and false discards the toggle.
                    return false;
                } else if ((Boolean) object) {
                    // object is the new checked state. Turning on forces RPM distance off and
                    // disables it and sets speed distance on; turning off only re-enables RPM
                    // distance and leaves its checked state alone.
                    MyLog.info("Speed Calc With Watt = true");
                    local_preference_key_hometrainersetting_rpm_calc_distance_aktiv.setChecked(false);
                    local_preference_key_hometrainersetting_rpm_calc_distance_aktiv.setEnabled(false);
                    local_preference_key_hometrainersetting_speed_calc_distance_aktiv.setChecked(true);
                } else {
                    MyLog.info("Speed Calc With Watt = false");
                    local_preference_key_hometrainersetting_rpm_calc_distance_aktiv.setEnabled(true);
                }
            }

            if (preference.getKey().equals("local_preference_key_hometrainersetting_speed_calc_distance_aktiv")) {
                // Reads the trainer object, not the switch widget, so the watt state held by the
                // trainer decides whether speed distance may be turned off.
                if ((hometrainer.isMust_Override_Speed_With_Calc_Watt() && rpm_sensor == null) || hometrainer.isOverride_Speed_With_Calc_Watt_Aktiv()) {
                    local_preference_key_hometrainersetting_speed_calc_distance_aktiv.setChecked(true);
                    return false;
                }
            }

            if (preference.getKey().equals("local_preference_key_hometrainersetting_rpm_calc_distance_aktiv")) {
                // Same lock for RPM distance: it is kept off while watt-based speed is forced or
                // active.
                if ((hometrainer.isMust_Override_Speed_With_Calc_Watt() && rpm_sensor == null) || hometrainer.isOverride_Speed_With_Calc_Watt_Aktiv()) {
                    local_preference_key_hometrainersetting_rpm_calc_distance_aktiv.setChecked(false);
                    return false;
                }
            }

            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();

            if ("local_preference_key_hometrainersetting_rpm_calc_distance_from_workout".equals(key)) {
                EventListActivity.activityStart((HometrainerSettingsActivity)getActivity(), hometrainer.getHometrainer_id());
                return true;

            }

            return false;
        }
    }

    /**
     * Oberflaeche um zu sehen von welchem Field kommt, welcher wert.
     */
    public static class HometrainerSettingFragment_Display extends CustomPreferenceFragment implements Preference.OnPreferenceChangeListener{
        public HometrainerSettingFragment_Display() {
        }

        @Override
        public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
            // No data store is set here, so these preferences use the preference manager's default
            // storage rather than the trainer.
            setPreferencesFromResource(R.xml.preferences_hometrainersetting_display, rootKey);
        }

        @Override
        public boolean onPreferenceChange(@NonNull Preference preference, Object object) {
            return true;
        }
    }

    /**
     * Six buttons for the normal screen layout. Button n opens the field picker for index n-1 and
     * shows the current choice from getScreenNormalValue as its summary. The picker's result is
     * applied by the activity, which then calls updateUI here.
     */
    public static class HometrainerSettingFragment_DisplayNormal extends CustomPreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        private HometrainerSettingsActivity activity;
        private Preference button_datafield_1, button_datafield_2, button_datafield_3, button_datafield_4, button_datafield_5, button_datafield_6;
        private Hometrainer hometrainer;

        public HometrainerSettingFragment_DisplayNormal() {}

        @Override
        public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
            MyLog.info("");

            // The activity is kept for resource lookups in updateUI.
            activity = (HometrainerSettingsActivity)getActivity();

            if (activity==null)
                return;

            hometrainer = activity.getHometrainer();

            if (hometrainer == null){
                MyLog.info("");
                try {
                    new MaterialAlertDialogBuilder(activity)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setTitle(R.string.universaltext_unknown_error)
                            .setMessage(R.string.universaltext_error_ups)
                            .setPositiveButton(R.string.universaltext_ok,(dialog, which) -> {
                                MyLog.info("OK");
                                try{
                                    Activity myactivity = getActivity();
                                    if (myactivity!=null)
                                        myactivity.finish();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            })
                            .show();
                }
                catch (Exception e){
                    MyLog.error(e.getMessage());
                }
                return;
            }

            // Data store first, then the XML. The button summaries come from updateUI, not from
            // stored values.
            getPreferenceManager().setPreferenceDataStore(new HometrainerSettingsDataStore(hometrainer));
            setPreferencesFromResource(R.xml.preferences_hometrainersetting_displaynormal, rootKey);

            // Each button gets this fragment as click listener; a missing key leaves that button
            // without one.
            button_datafield_1 = findPreference("local_preference_key_hometrainersetting_normal_datafield_1");
            if (button_datafield_1!=null) {
                button_datafield_1.setOnPreferenceClickListener(this);
            }

            button_datafield_2 = findPreference("local_preference_key_hometrainersetting_normal_datafield_2");
            if (button_datafield_2!=null) {
                button_datafield_2.setOnPreferenceClickListener(this);
            }

            button_datafield_3 = findPreference("local_preference_key_hometrainersetting_normal_datafield_3");
            if (button_datafield_3!=null) {
                button_datafield_3.setOnPreferenceClickListener(this);
            }

            button_datafield_4 = findPreference("local_preference_key_hometrainersetting_normal_datafield_4");
            if (button_datafield_4!=null) {
                button_datafield_4.setOnPreferenceClickListener(this);
            }

            button_datafield_5 = findPreference("local_preference_key_hometrainersetting_normal_datafield_5");
            if (button_datafield_5!=null) {
                button_datafield_5.setOnPreferenceClickListener(this);
            }

            button_datafield_6 = findPreference("local_preference_key_hometrainersetting_normal_datafield_6");
            if (button_datafield_6!=null) {
                button_datafield_6.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            updateUI();
        }

        public void updateUI(){
            // Expects a list with at least six entries and all six buttons present. Each summary
            // is the string resource of the FieldValues_Variant in that slot; entry 0 fills button
            // 1's summary, and so on to entry 5 for button 6.
            MyLog.info("");

            if (hometrainer == null || hometrainer.getScreenNormalValue()==null){
                MyLog.error("Error");
                return;
            }

            String text;
            text = activity.getResources().getString(hometrainer.getScreenNormalValue().get(0).getStringId());
            button_datafield_1.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenNormalValue().get(1).getStringId());
            button_datafield_2.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenNormalValue().get(2).getStringId());
            button_datafield_3.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenNormalValue().get(3).getStringId());
            button_datafield_4.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenNormalValue().get(4).getStringId());
            button_datafield_5.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenNormalValue().get(5).getStringId());
            button_datafield_6.setSummary(text);
        }

        @Override
        public boolean onPreferenceChange(@NonNull Preference preference, Object object) {
            return true;
        }

        /**
         * Maps the keys to zero-based indices, datafield_1 to 0 up to datafield_6 to 5, which come
         * back to the activity as intent_field_id. The activity accepts only indices below 6 for
         * this layout. Returns false, leaving default click handling in place.
         */
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            switch (key) {
                case "local_preference_key_hometrainersetting_normal_datafield_1": {
                    MyLog.info("datafield 1");
                    // The picker is started from the host activity, so its result reaches the
                    // activity's onActivityResult and not this fragment.
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.NORMAL, 0);
                    break;
                }
                case "local_preference_key_hometrainersetting_normal_datafield_2": {
                    MyLog.info("datafield 2");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.NORMAL, 1);
                    break;
                }
                case "local_preference_key_hometrainersetting_normal_datafield_3": {
                    MyLog.info("datafield 3");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.NORMAL, 2);
                    break;
                }
                case "local_preference_key_hometrainersetting_normal_datafield_4": {
                    MyLog.info("datafield 4");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.NORMAL, 3);
                    break;
                }
                case "local_preference_key_hometrainersetting_normal_datafield_5": {
                    MyLog.info("datafield 5");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.NORMAL, 4);
                    break;
                }
                case "local_preference_key_hometrainersetting_normal_datafield_6": {
                    MyLog.info("datafield 6");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.NORMAL, 5);
                    break;
                }
            }

            return false;
        }
    }

    /**
     * Eight-slot big layout. When has4Buttons is true, the first six buttons get the six-grid
     * icons, and buttons 7 and 8 are hidden and get no click listener, so only indices 0 to 5 can
     * be picked.
     */
    public static class HometrainerSettingFragment_DisplayBig extends CustomPreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        private HometrainerSettingsActivity activity;
        private Preference button_datafield_1, button_datafield_2, button_datafield_3, button_datafield_4;
        private Preference button_datafield_5, button_datafield_6, button_datafield_7, button_datafield_8;
        private Hometrainer hometrainer;

        public HometrainerSettingFragment_DisplayBig() {}

        @Override
        public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
            MyLog.info("");

            activity = (HometrainerSettingsActivity)getActivity();

            if (activity==null)
                return;

            // Same trainer lookup and null handling as the other screens.
            hometrainer = activity.getHometrainer();

            if (hometrainer == null){
                MyLog.info("");
                try {
                    new MaterialAlertDialogBuilder(activity)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setTitle(R.string.universaltext_unknown_error)
                            .setMessage(R.string.universaltext_error_ups)
                            .setPositiveButton(R.string.universaltext_ok,(dialog, which) -> {
                                MyLog.info("OK");
                                try{
                                    Activity myactivity = getActivity();
                                    if (myactivity!=null)
                                        myactivity.finish();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            })
                            .show();
                }
                catch (Exception e){
                    MyLog.error(e.getMessage());
                }
                return;
            }

            getPreferenceManager().setPreferenceDataStore(new HometrainerSettingsDataStore(hometrainer));
            setPreferencesFromResource(R.xml.preferences_hometrainersetting_displaybig, rootKey);

            button_datafield_1 = findPreference("local_preference_key_hometrainersetting_big_datafield_1");
            if (button_datafield_1!=null) {
                // The icon depends only on has4Buttons; without it the XML icons remain.
                if (hometrainer.has4Buttons())
                    button_datafield_1.setIcon(R.drawable.icon_color_grid_6_1);

                button_datafield_1.setOnPreferenceClickListener(this);
            }

            button_datafield_2 = findPreference("local_preference_key_hometrainersetting_big_datafield_2");
            if (button_datafield_2!=null) {
                if (hometrainer.has4Buttons())
                    button_datafield_2.setIcon(R.drawable.icon_color_grid_6_2);

                button_datafield_2.setOnPreferenceClickListener(this);
            }

            button_datafield_3 = findPreference("local_preference_key_hometrainersetting_big_datafield_3");
            if (button_datafield_3!=null) {
                if (hometrainer.has4Buttons())
                    button_datafield_3.setIcon(R.drawable.icon_color_grid_6_3);

                button_datafield_3.setOnPreferenceClickListener(this);
            }

            button_datafield_4 = findPreference("local_preference_key_hometrainersetting_big_datafield_4");
            if (button_datafield_4!=null) {
                if (hometrainer.has4Buttons())
                    button_datafield_4.setIcon(R.drawable.icon_color_grid_6_4);

                button_datafield_4.setOnPreferenceClickListener(this);
            }

            button_datafield_5 = findPreference("local_preference_key_hometrainersetting_big_datafield_5");
            if (button_datafield_5!=null) {
                if (hometrainer.has4Buttons())
                    button_datafield_5.setIcon(R.drawable.icon_color_grid_6_5);

                button_datafield_5.setOnPreferenceClickListener(this);
            }

            button_datafield_6 = findPreference("local_preference_key_hometrainersetting_big_datafield_6");
            if (button_datafield_6!=null) {
                if (hometrainer.has4Buttons())
                    button_datafield_6.setIcon(R.drawable.icon_color_grid_6_6);

                button_datafield_6.setOnPreferenceClickListener(this);
            }

            button_datafield_7 = findPreference("local_preference_key_hometrainersetting_big_datafield_7");
            if (button_datafield_7!=null) {
                if (hometrainer.has4Buttons()) // Muss ich ausblenden
                    button_datafield_7.setVisible(false);
                else
                    button_datafield_7.setOnPreferenceClickListener(this);
            }

            button_datafield_8 = findPreference("local_preference_key_hometrainersetting_big_datafield_8");
            if (button_datafield_8!=null) {
                // Hidden buttons get no listener, but updateUI still writes their summaries.
                if (hometrainer.has4Buttons()) // Muss ich ausblenden
                    button_datafield_8.setVisible(false);
                else
                    button_datafield_8.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            updateUI();
        }

        public void updateUI(){
            // Reads all eight entries of getScreenBigValue, the two hidden slots included, so the
            // big list needs eight entries whatever has4Buttons returns.
            MyLog.info("");
            if (hometrainer == null || hometrainer.getScreenBigValue()==null){
                MyLog.error("Error");
                return;
            }

            String text;
            text = activity.getResources().getString(hometrainer.getScreenBigValue().get(0).getStringId());
            button_datafield_1.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenBigValue().get(1).getStringId());
            button_datafield_2.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenBigValue().get(2).getStringId());
            button_datafield_3.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenBigValue().get(3).getStringId());
            button_datafield_4.setSummary(text);

            text = activity.getResources().getString(hometrainer.getScreenBigValue().get(4).getStringId());
            button_datafield_5.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenBigValue().get(5).getStringId());
            button_datafield_6.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenBigValue().get(6).getStringId());
            button_datafield_7.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenBigValue().get(7).getStringId());
            button_datafield_8.setSummary(text);
        }

        @Override
        public boolean onPreferenceChange(@NonNull Preference preference, Object object) {
            return true;
        }

        public boolean onPreferenceClick(Preference preference) {
            // Indices 0 to 7 match the activity's limit of 8 for BIG. Returns false, like the
            // other display screens.
            String key = preference.getKey();
            switch (key) {
                case "local_preference_key_hometrainersetting_big_datafield_1": {
                    MyLog.info("datafield 1");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG, 0);
                    break;
                }
                case "local_preference_key_hometrainersetting_big_datafield_2": {
                    MyLog.info("datafield 2");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG, 1);
                    break;
                }
                case "local_preference_key_hometrainersetting_big_datafield_3": {
                    MyLog.info("datafield 3");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG, 2);
                    break;
                }
                case "local_preference_key_hometrainersetting_big_datafield_4": {
                    MyLog.info("datafield 4");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG, 3);
                    break;
                }
                case "local_preference_key_hometrainersetting_big_datafield_5": {
                    MyLog.info("datafield 5");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG, 4);
                    break;
                }
                case "local_preference_key_hometrainersetting_big_datafield_6": {
                    MyLog.info("datafield 6");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG, 5);
                    break;
                }
                case "local_preference_key_hometrainersetting_big_datafield_7": {
                    MyLog.info("datafield 7");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG, 6);
                    break;
                }
                case "local_preference_key_hometrainersetting_big_datafield_8": {
                    MyLog.info("datafield 8");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.BIG, 7);
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Six-slot small layout. The activity applies its results to the small list, which the FLOAT
     * layout shares.
     */
    public static class HometrainerSettingFragment_DisplaySmall extends CustomPreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        private HometrainerSettingsActivity activity;
        private Preference button_datafield_1, button_datafield_2, button_datafield_3, button_datafield_4, button_datafield_5, button_datafield_6;
        private Hometrainer hometrainer;

        public HometrainerSettingFragment_DisplaySmall() {}

        @Override
        public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
            MyLog.info("");

            activity = (HometrainerSettingsActivity)getActivity();

            if (activity==null)
                return;

            // Same trainer lookup and null handling as the other screens.
            hometrainer = activity.getHometrainer();

            if (hometrainer == null){
                MyLog.info("");
                try {
                    new MaterialAlertDialogBuilder(activity)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setTitle(R.string.universaltext_unknown_error)
                            .setMessage(R.string.universaltext_error_ups)
                            .setPositiveButton(R.string.universaltext_ok,(dialog, which) -> {
                                MyLog.info("OK");
                                try{
                                    Activity myactivity = getActivity();
                                    if (myactivity!=null)
                                        myactivity.finish();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            })
                            .show();
                }
                catch (Exception e){
                    MyLog.error(e.getMessage());
                }
                return;
            }

            // Data store first, then the XML; the summaries come from updateUI.
            getPreferenceManager().setPreferenceDataStore(new HometrainerSettingsDataStore(hometrainer));
            setPreferencesFromResource(R.xml.preferences_hometrainersetting_displaysmall, rootKey);

            button_datafield_1 = findPreference("local_preference_key_hometrainersetting_small_datafield_1");
            if (button_datafield_1!=null) {
                button_datafield_1.setOnPreferenceClickListener(this);
            }

            button_datafield_2 = findPreference("local_preference_key_hometrainersetting_small_datafield_2");
            if (button_datafield_2!=null) {
                button_datafield_2.setOnPreferenceClickListener(this);
            }

            button_datafield_3 = findPreference("local_preference_key_hometrainersetting_small_datafield_3");
            if (button_datafield_3!=null) {
                button_datafield_3.setOnPreferenceClickListener(this);
            }

            button_datafield_4 = findPreference("local_preference_key_hometrainersetting_small_datafield_4");
            if (button_datafield_4!=null) {
                button_datafield_4.setOnPreferenceClickListener(this);
            }

            button_datafield_5 = findPreference("local_preference_key_hometrainersetting_small_datafield_5");
            if (button_datafield_5!=null) {
                button_datafield_5.setOnPreferenceClickListener(this);
            }

            button_datafield_6 = findPreference("local_preference_key_hometrainersetting_small_datafield_6");
            if (button_datafield_6!=null) {
                button_datafield_6.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            updateUI();
        }

        public void updateUI(){
            // Unlike the other display screens, each summary write is null-checked, so a missing
            // key skips only that button; the list still needs six entries.
            MyLog.info("");
            if (hometrainer == null || hometrainer.getScreenSmallValue()==null){
                MyLog.error("Error");
                return;
            }

            String text;
            text = activity.getResources().getString(hometrainer.getScreenSmallValue().get(0).getStringId());
            if (button_datafield_1!=null)
                button_datafield_1.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenSmallValue().get(1).getStringId());
            if (button_datafield_2!=null)
                button_datafield_2.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenSmallValue().get(2).getStringId());
            if (button_datafield_3!=null)
                button_datafield_3.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenSmallValue().get(3).getStringId());
            if (button_datafield_4!=null)
                button_datafield_4.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenSmallValue().get(4).getStringId());
            if (button_datafield_5!=null)
                button_datafield_5.setSummary(text);
            text = activity.getResources().getString(hometrainer.getScreenSmallValue().get(5).getStringId());
            if (button_datafield_6!=null)
                button_datafield_6.setSummary(text);
        }

        @Override
        public boolean onPreferenceChange(@NonNull Preference preference, Object object) {
            return true;
        }

        public boolean onPreferenceClick(Preference preference) {
            // Sends LayoutTyp.SMALL with indices 0 to 5, which the activity's SMALL/FLOAT branch
            // accepts. Returns false, leaving default click handling in place.
            String key = preference.getKey();
            switch (key) {
                case "local_preference_key_hometrainersetting_small_datafield_1": {
                    MyLog.info("datafield 1");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.SMALL, 0);
                    break;
                }
                case "local_preference_key_hometrainersetting_small_datafield_2": {
                    MyLog.info("datafield 2");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.SMALL, 1);
                    break;
                }
                case "local_preference_key_hometrainersetting_small_datafield_3": {
                    MyLog.info("datafield 3");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.SMALL, 2);
                    break;
                }
                case "local_preference_key_hometrainersetting_small_datafield_4": {
                    MyLog.info("datafield 4");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.SMALL, 3);
                    break;
                }
                case "local_preference_key_hometrainersetting_small_datafield_5": {
                    MyLog.info("datafield 5");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.SMALL, 4);
                    break;
                }
                case "local_preference_key_hometrainersetting_small_datafield_6": {
                    MyLog.info("datafield 6");
                    FieldValueSelectActivity.activityStart(getActivity(), LayoutTyp.SMALL, 5);
                    break;
                }
            }

            return false;
        }
    }

    /**
     * Configures twelve number dialog rows: rows 1 to 4 use the level limits and take speed titles
     * on a Laufband, rows 5 to 8 use the incline limits, and rows 9 to 12 are tied to watt target
     * support. A row is hidden, not removed, when the trainer lacks the feature, and every row
     * found still gets its factor and range.
     */
    public static class HometrainerSettingFragment_ButtonNormal extends CustomPreferenceFragment{


        public HometrainerSettingFragment_ButtonNormal() {
        }

        @Override
        public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
            MyLog.info("");

            HometrainerSettingsActivity activity = (HometrainerSettingsActivity)getActivity();

            if (activity==null)
                return;

            // Same trainer lookup and null handling as the other screens.
            Hometrainer hometrainer = activity.getHometrainer();

            if (hometrainer == null){
                MyLog.info("");
                try {
                    new MaterialAlertDialogBuilder(activity)
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setTitle(R.string.universaltext_unknown_error)
                            .setMessage(R.string.universaltext_error_ups)
                            .setPositiveButton(R.string.universaltext_ok,(dialog, which) -> {
                                MyLog.info("OK");
                                try{
                                    Activity myactivity = getActivity();
                                    if (myactivity!=null)
                                        myactivity.finish();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            })
                            .show();
                }
                catch (Exception e){
                    MyLog.error(e.getMessage());
                }
                return;
            }

            // Data store first, then the XML, so each row's initial number comes from the trainer.
            getPreferenceManager().setPreferenceDataStore(new HometrainerSettingsDataStore(hometrainer));
            setPreferencesFromResource(R.xml.preferences_hometrainersetting_buttonnormal, rootKey);

            // One variable is reused for all twelve rows; each block handles the row found for its
            // own key.
            PseudoDecimalNumberDialogPreference pda;

            pda = findPreference("local_preference_key_hometrainersetting_buttonnormal_1");
            if (pda!=null) {
                // Laufband trainers get speed titles for rows 1 to 4, but the rows still use the
                // level factor and limits.
                if (hometrainer.isLaufband()) {
                    pda.setTitle(R.string.hometrainersetting_activity_buttonnormal_button_1_speed);
                }
                if (!hometrainer.hasLevelElektrisch()){
                    pda.setVisible(false);
                }

                // Factor 10 when the trainer reports a level decimal place, otherwise 1. Example:
                // hasLevelKommaStelle true gives factor 10 on rows 1 to 4, whatever the incline
                // setting is.
                if (hometrainer.hasLevelKommaStelle()){
                    pda.setFaktor(10.f);
                }
                else{
                    pda.setFaktor(1.f);
                }

                // The range comes straight from the trainer's level limits and is set even when
                // the row is hidden.
                pda.setMinValue(hometrainer.getMinLevel());
                pda.setMaxValue(hometrainer.getMaxLevel());
            }

            pda = findPreference("local_preference_key_hometrainersetting_buttonnormal_2");
            if (pda!=null) {
                // Row 2 follows the same rules as row 1, with its own speed title.
                if (hometrainer.isLaufband()) {
                    pda.setTitle(R.string.hometrainersetting_activity_buttonnormal_button_2_speed);
                }
                if (!hometrainer.hasLevelElektrisch()){
                    pda.setVisible(false);
                }
                if (hometrainer.hasLevelKommaStelle()){
                    pda.setFaktor(10.f);
                }
                else{
                    pda.setFaktor(1.f);
                }
                pda.setMinValue(hometrainer.getMinLevel());
                pda.setMaxValue(hometrainer.getMaxLevel());
            }

            pda = findPreference("local_preference_key_hometrainersetting_buttonnormal_3");
            if (pda!=null) {
                // Row 3 follows the same rules, with its own speed title.
                if (hometrainer.isLaufband()) {
                    pda.setTitle(R.string.hometrainersetting_activity_buttonnormal_button_3_speed);
                }
                if (!hometrainer.hasLevelElektrisch()){
                    pda.setVisible(false);
                }
                if (hometrainer.hasLevelKommaStelle()){
                    pda.setFaktor(10.f);
                }
                else{
                    pda.setFaktor(1.f);
                }
                pda.setMinValue(hometrainer.getMinLevel());
                pda.setMaxValue(hometrainer.getMaxLevel());
            }

            pda = findPreference("local_preference_key_hometrainersetting_buttonnormal_4");
            if (pda!=null) {
                // Row 4 follows the same rules, with its own speed title.
                if (hometrainer.isLaufband()) {
                    pda.setTitle(R.string.hometrainersetting_activity_buttonnormal_button_4_speed);
                }
                if (!hometrainer.hasLevelElektrisch()){
                    pda.setVisible(false);
                }
                if (hometrainer.hasLevelKommaStelle()){
                    pda.setFaktor(10.f);
                }
                else{
                    pda.setFaktor(1.f);
                }
                pda.setMinValue(hometrainer.getMinLevel());
                pda.setMaxValue(hometrainer.getMaxLevel());
            }

            pda = findPreference("local_preference_key_hometrainersetting_buttonnormal_5");
            if (pda!=null) {
                // Incline rows 5 to 8 are hidden without incline. Their factor depends only on
                // hasInclineKommaStelle, and their range on the trainer's incline limits.
                if (!hometrainer.hasIncline()) {
                    pda.setVisible(false);
                }
                if (hometrainer.hasInclineKommaStelle()){
                    pda.setFaktor(10.f);
                }
                else{
                    pda.setFaktor(1.f);
                }
                pda.setMinValue(hometrainer.getMinIncline());
                pda.setMaxValue(hometrainer.getMaxIncline());
            }

            pda = findPreference("local_preference_key_hometrainersetting_buttonnormal_6");
            if (pda!=null) {
                // Row 6 follows the incline rules of row 5.
                if (!hometrainer.hasIncline()) {
                    pda.setVisible(false);
                }
                if (hometrainer.hasInclineKommaStelle()){
                    pda.setFaktor(10.f);
                }
                else{
                    pda.setFaktor(1.f);
                }
                pda.setMinValue(hometrainer.getMinIncline());
                pda.setMaxValue(hometrainer.getMaxIncline());
            }

            pda = findPreference("local_preference_key_hometrainersetting_buttonnormal_7");
            if (pda!=null) {
                // Row 7 follows the incline rules of row 5.
                if (!hometrainer.hasIncline()) {
                    pda.setVisible(false);
                }
                if (hometrainer.hasInclineKommaStelle()){
                    pda.setFaktor(10.f);
                }
                else{
                    pda.setFaktor(1.f);
                }
                pda.setMinValue(hometrainer.getMinIncline());
                pda.setMaxValue(hometrainer.getMaxIncline());
            }

            pda = findPreference("local_preference_key_hometrainersetting_buttonnormal_8");
            if (pda!=null) {
                // Row 8 follows the incline rules of row 5.
                if (!hometrainer.hasIncline()) {
                    pda.setVisible(false);
                }
                if (hometrainer.hasInclineKommaStelle()){
                    pda.setFaktor(10.f);
                }
                else{
                    pda.setFaktor(1.f);
                }
                pda.setMinValue(hometrainer.getMinIncline());
                pda.setMaxValue(hometrainer.getMaxIncline());
            }

            pda = findPreference("local_preference_key_hometrainersetting_buttonnormal_9");
            if (pda!=null) {
                // Rows 9 to 12 are hidden unless the trainer supports a watt target.
                if (!hometrainer.isSupportWattTarget()) {
                    pda.setVisible(false);
                }

                // Watt rows use a fixed factor of 0.2 and a range from the trainer's getStepWatt
                // up to a fixed 50.
                pda.setFaktor(0.2f);
                pda.setMinValue(hometrainer.getStepWatt());
                pda.setMaxValue(50f);
            }

            pda = findPreference("local_preference_key_hometrainersetting_buttonnormal_10");
            if (pda!=null) {
                // Row 10 follows the watt rules of row 9.
                if (!hometrainer.isSupportWattTarget()) {
                    pda.setVisible(false);
                }
                pda.setFaktor(0.2f);
                pda.setMinValue(hometrainer.getStepWatt());
                pda.setMaxValue(50f);
            }

            pda = findPreference("local_preference_key_hometrainersetting_buttonnormal_11");
            if (pda!=null) {
                // Row 11 follows the watt rules of row 9.
                if (!hometrainer.isSupportWattTarget()) {
                    pda.setVisible(false);
                }
                pda.setFaktor(0.2f);
                pda.setMinValue(hometrainer.getStepWatt());
                pda.setMaxValue(50f);
            }

            pda = findPreference("local_preference_key_hometrainersetting_buttonnormal_12");
            if (pda!=null) {
                // Row 12 follows the watt rules of row 9.
                if (!hometrainer.isSupportWattTarget()) {
                    pda.setVisible(false);
                }
                pda.setFaktor(0.2f);
                pda.setMinValue(hometrainer.getStepWatt());
                pda.setMaxValue(50f);
            }
        }
    }
}
