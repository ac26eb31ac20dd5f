/*
 * Drives the hometrainer settings screen under Robolectric and checks that edits reach the
 * database. The first test goes from the main screen's equipment button, through the equipment
 * list and its device popup, to the settings activity. It then opens each preference page and
 * backs out of it, changing one sound switch, one button preset through its number dialog and one
 * normal-screen data field through a faked picker result. Backing out of the root page finishes
 * the activity, and the trainer read back from the database must hold all three values. The second
 * test starts the settings for a trainer uid that was never added and expects an error dialog
 * whose OK button closes the screen.
 */
package com.nordabex.myhomefit.Activity.HometrainerSetting;

import static com.nordabex.myhomefit.Activity.ScreenTestSupport.clickDialogItem;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.idle;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.nordabex.myhomefit.Activity.Equipment.EquipmentSelectionActivity;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fragment.FieldValues_Variant;
import com.nordabex.myhomefit.Preferences.PseudoDecimalNumberPreferenceDialogFragment;
import com.nordabex.myhomefit.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Every settings page opens from the equipment list; changed values are stored and read back. */
@RunWith(RobolectricTestRunner.class)
public class HometrainerSettingsTest {

    /**
     * Each test must assign this before calling page, open or back, because all three helpers read
     * it.
     */
    private HometrainerSettingsActivity settings;

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        ScreenTestSupport.reset();
    }

    /**
     * Looks up the fragment that now sits in the content container. The result changes after every
     * navigation, so callers fetch it again each time instead of keeping it.
     */
    private PreferenceFragmentCompat page() {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.hometrainersetting_content);
    }

    /**
     * Clicks the entry with the given key on the current page and waits for the page change. It
     * then asserts the exact class of the new page and returns that page. A key that is not on the
     * current page gives a null entry, so the click throws.
     */
    private PreferenceFragmentCompat open(String key, Class<? extends Fragment> expected) {
        Preference entry = page().findPreference(key);
        entry.performClick();
        // Without this idle the fragment change is still pending, and page() would return the old
        // page.
        idle();
        assertEquals(expected, page().getClass());
        return page();
    }

    /**
     * The back press pops one page, and the idle applies the pop before the next lookup.
     */
    private void back() {
        settings.onBackPressed();
        idle();
    }

    @Test
    public void pagesOpen_valuesStoredAndReadBack() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Adds trainer 96 for the active user and keeps its equipment uid so the stored record can
        // be read at the end.
        long uid = ScreenTestSupport.addActiveTrainer(main.get(), AktivSettings.getInstance().getAktivUser().getUid(), 96);
        // Runs the main screen through onRestart and onResume after the trainer was added, as
        // happens when a user returns to it.
        main.pause().stop().restart().resume();

        // equipment list -> trainer menu -> settings
        main.get().findViewById(R.id.main_activity_btn_equipment).performClick();
        // The equipment screen is built from the intent that the main screen started for a result.
        EquipmentSelectionActivity equipment = Robolectric.buildActivity(EquipmentSelectionActivity.class,
                shadowOf(main.get()).getNextStartedActivityForResult().intent).setup().get();
        tapRow(equipment.findViewById(R.id.equipmentselection_list), 0);
        // Picks the popup entry whose text is the string
        // equipmentselection_activity_selectdevice_popup_2.
        clickDialogItem(equipment.getString(R.string.equipmentselection_activity_selectdevice_popup_2));
        ShadowActivity.IntentForResult start = shadowOf(equipment).getNextStartedActivityForResult();
        // This request code ties the settings result to the equipment screen that started it.
        assertEquals(Constants.REQUESTCODE_HOMETRAINERSETTING_ACTIVITY, start.requestCode);
        ActivityController<HometrainerSettingsActivity> controller = Robolectric.buildActivity(HometrainerSettingsActivity.class, start.intent).setup();
        settings = controller.get();
        assertEquals(HometrainerSettingsActivity.HometrainerSettingFragment_Main.class, page().getClass());

        // These three pages are only opened and closed to check that each entry leads to the right
        // fragment.
        open("hometrainersettingfragment_basesetting", HometrainerSettingsActivity.HometrainerSettingFragment_Sport.class);
        back();
        open("hometrainersettingfragment_overwrite", HometrainerSettingsActivity.HometrainerSettingFragment_Overwrite.class);
        back();
        open("hometrainersettingfragment_export", HometrainerSettingsActivity.HometrainerSettingFragment_Export.class);
        back();

        // a sound
        open("hometrainersettingfragment_sound", HometrainerSettingsActivity.HometrainerSettingFragment_Sound.class);
        // One click flips the switch, and the final check expects isSoundNext to be true.
        page().findPreference("local_preference_key_hometrainersetting_sound_next").performClick();
        back();

        // a button preset, through its picker dialog
        open("hometrainersettingfragment_buttonnormal", HometrainerSettingsActivity.HometrainerSettingFragment_ButtonNormal.class);
        page().findPreference("local_preference_key_hometrainersetting_buttonnormal_1").performClick();
        idle();
        // The number dialog is found by its tag in the page's parent fragment manager, which is
        // where the preference screen shows it.
        PseudoDecimalNumberPreferenceDialogFragment picker = (PseudoDecimalNumberPreferenceDialogFragment)
                page().getParentFragmentManager().findFragmentByTag("CustomPreferenceFragment.DIALOG");
        // The value 7 is confirmed with the positive button, and the end check expects 7 for
        // button index 0.
        picker.setNumber("7");
        ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        back();

        // a display field of the normal screen, chosen in the value picker
        open("hometrainersettingfragment_display", HometrainerSettingsActivity.HometrainerSettingFragment_Display.class);
        open("hometrainersettingfragment_displaybig", HometrainerSettingsActivity.HometrainerSettingFragment_DisplayBig.class);
        back();
        open("hometrainersettingfragment_displaysmall", HometrainerSettingsActivity.HometrainerSettingFragment_DisplaySmall.class);
        back();
        open("hometrainersettingfragment_displaynormal", HometrainerSettingsActivity.HometrainerSettingFragment_DisplayNormal.class);
        page().findPreference("local_preference_key_hometrainersetting_normal_datafield_1").performClick();
        // The click only starts the value picker for a result. The test does not run the picker;
        // it hands the settings activity a RESULT_OK answer that names the NORMAL screen, field 0
        // and RPM.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra("intent_field_screen", LayoutTyp.NORMAL.id())
                .putExtra("intent_field_id", 0)
                .putExtra("intent_field_value", FieldValues_Variant.RPM.intValue));
        // The first back leaves the normal display page and the second leaves the display page,
        // which returns to the root.
        back();
        back();

        // back on the root page saves and closes
        back();
        assertTrue(settings.isFinishing());

        // Reads a new Hometrainer from the database, so the checks prove that the values were
        // saved and not only held in memory.
        Hometrainer stored = new Database_Allgemein_Equipment(main.get()).getData_Hometrainer_from_Equipment_UID(uid);
        assertTrue(stored.isSoundNext());
        assertEquals(7f, stored.getButtonNormalValue(0), 0.001f);
        // Index 0 matches the intent_field_id of 0 sent in the faked picker result.
        assertEquals(FieldValues_Variant.RPM, stored.getScreenNormalValue().get(0));
    }

    @Test
    public void unknownTrainerShowsErrorAndCloses() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Uid 4711 was never added as equipment, so the settings cannot load a trainer.
        settings = Robolectric.buildActivity(HometrainerSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HometrainerSettingsActivity.class)
                        .putExtra("intent_equipment_hometrainer_uid", 4711L)).setup().get();
        // Expects the error to be the latest dialog shown while the activity was set up.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
    }
}
