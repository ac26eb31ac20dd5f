/*
 * Robolectric tests open the user profile from the main screen, edit preferences on its
 * PreferenceFragmentCompat page, leave with back and a confirmed save, then read the User back
 * from Database_Allgemein_User by the active user's uid. Text preferences are set directly, while
 * number preferences go through their dialog's NumberPicker, which holds an index rather than the
 * value. Each test sets the main field itself, and openProfile relies on it.
 */
package com.nordabex.myhomefit.Activity.User;

import static com.nordabex.myhomefit.Activity.ScreenTestSupport.clickPositive;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Preferences.NumberDialogPreference;
import com.nordabex.myhomefit.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Name, birthday, weight and FTP are saved and shown again; an empty name is stored as it is. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    /**
     * Built in each test; openProfile clicks through it and reads the intent it started.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // Runs after every test, because each one changes the active user held by the
        // AktivSettings singleton.
        ScreenTestSupport.reset();
    }

    private UserActivityMain openProfile() {
        main.get().findViewById(R.id.main_activity_btn_user).performClick();
        // The click only records the start request. Building UserActivityMain from that recorded
        // intent gives the profile screen the same extras the main screen sent.
        return Robolectric.buildActivity(UserActivityMain.class, shadowOf(main.get()).getNextStartedActivityForResult().intent).setup().get();
    }

    private static PreferenceFragmentCompat page(UserActivityMain profile) {
        // The page is whatever fragment currently sits in user_FrameContent, so after navigating
        // to a sub-page it must be fetched again.
        return (PreferenceFragmentCompat) profile.getSupportFragmentManager().findFragmentById(R.id.user_FrameContent);
    }

    /**
     * Depth-first search that returns the first NumberPicker found, or null if the tree has none.
     */
    private static NumberPicker findPicker(View v) {
        if (v instanceof NumberPicker) return (NumberPicker) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NumberPicker p = findPicker(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    /** Opens the number dialog of the preference and picks value. */
    private static void pick(PreferenceFragmentCompat page, String key, int value) {
        NumberDialogPreference pref = page.findPreference(key);
        pref.performClick();
        idle();
        // The dialog fragment is looked up by its tag in the page's parent fragment manager, where
        // the preference shows it.
        DialogFragment dialog = (DialogFragment) page.getParentFragmentManager().findFragmentByTag("CustomPreferenceFragment.DIALOG");
        NumberPicker picker = findPicker(dialog.getDialog().getWindow().getDecorView());
        // The picker holds an index, worked out as (value - min) / step. For example, with a
        // minimum of 20 and a step of 2, 72 is index 26. Values between steps are rounded down by
        // the integer division.
        picker.setValue((value - pref.getMinValue()) / pref.getStepSize());
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Back on the profile: the changed user is offered for saving, "yes" saves it. */
    private static void saveAndLeave(UserActivityMain profile) {
        // Back with changed data opens a save question, and clickPositive answers yes; only then
        // does the screen finish with RESULT_OK.
        profile.onBackPressed();
        idle();
        clickPositive();
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
    }

    @Test
    public void profileSavedAndShownAgain_emptyNameKept() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Every check below uses the uid of the user that is active once the main screen starts,
        // because the profile edits that user.
        long uid = AktivSettings.getInstance().getAktivUser().getUid();

        UserActivityMain profile = openProfile();
        PreferenceFragmentCompat page = page(profile);
        ((EditTextPreference) page.findPreference("local_preference_key_user_name")).setText("Anna");
        ((EditTextPreference) page.findPreference("local_preference_key_user_birthday")).setText("1990-05-17");
        // Weight and FTP go through their dialogs; name and birthday were set directly on the
        // EditTextPreference without one.
        pick(page, "local_preference_key_user_weight", 72);
        pick(page, "local_preference_key_user_ftp", 250);
        saveAndLeave(profile);

        User stored = new Database_Allgemein_User(main.get()).getUIDData_User(uid);
        assertEquals("Anna", stored.getName());
        // The birthday text is stored as a date, so the year and day can be read back as numbers.
        assertEquals(1990, stored.getBirthday().getYear());
        assertEquals(17, stored.getBirthday().getDayOfMonth());
        assertEquals(72f, stored.getWeight(), 0.001f);
        assertEquals(250f, stored.getFtp(), 0.001f);

        // shown again on the next visit
        main.pause().stop().restart().resume();
        profile = openProfile();
        page = page(profile);
        assertEquals("Anna", ((EditTextPreference) page.findPreference("local_preference_key_user_name")).getText());
        // The weight summary is the number followed by the kilogram unit string.
        assertEquals("72" + profile.getString(R.string.universaltext_unit_kg), page.findPreference("local_preference_key_user_weight").getSummary().toString());

        // an empty name is stored as it is
        ((EditTextPreference) page.findPreference("local_preference_key_user_name")).setText("");
        saveAndLeave(profile);
        assertEquals("", new Database_Allgemein_User(main.get()).getUIDData_User(uid).getName());
    }

    @Test
    public void profileSavedAfterRotation_updatesTheSameUser() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        long uid = AktivSettings.getInstance().getAktivUser().getUid();
        Database_Allgemein_User db = new Database_Allgemein_User(main.get());
        int users = db.countUser();

        main.get().findViewById(R.id.main_activity_btn_user).performClick();
        // recreate() rotates the screen after setup. The recreated screen must update the same uid
        // instead of inserting a new user, which the unchanged user count checks.
        UserActivityMain profile = Robolectric.buildActivity(UserActivityMain.class, shadowOf(main.get()).getNextStartedActivityForResult().intent).setup().recreate().get();
        ((EditTextPreference) page(profile).findPreference("local_preference_key_user_name")).setText("Anna");
        saveAndLeave(profile);

        assertEquals(users, db.countUser());
        assertEquals("Anna", db.getUIDData_User(uid).getName());
    }

    @Test
    public void exportOverviewShowsTheAccountConnectedOnItsPage() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        UserActivityMain profile = openProfile();
        // This goes from the export settings to the TrainingPeaks page, then to its account entry,
        // which starts the sign-in screen for a result.
        page(profile).findPreference("local_preference_key_user_export_settings").performClick();
        idle();
        page(profile).findPreference("local_preference_key_user_export_trainingpeaks").performClick();
        idle();
        page(profile).findPreference("local_preference_key_user_trainingpeaks_account").performClick();
        Intent connect = shadowOf(profile).getNextStartedActivityForResult().intent;

        // the sign-in screen stores the account and returns the user's uid
        User user = AktivSettings.getInstance().getAktivUser();
        // The token is written to the database before the result arrives, so the page finds the
        // account when it handles the result.
        user.setTrainingPeaksAccessTokenAndEncrypt("tp-token");
        new Database_Allgemein_User(profile).updateTrainingPeaksData_Token(user);
        shadowOf(profile).receiveResult(connect, Activity.RESULT_OK, new Intent().putExtra("intent_user_id_info", user.getUid()));
        // Back returns from the TrainingPeaks page to the export overview, whose summary then
        // reflects the connected account.
        profile.onBackPressed();
        idle();
        assertEquals(profile.getString(R.string.user_export_connect_only),
                page(profile).findPreference("local_preference_key_user_export_trainingpeaks").getSummary().toString());
    }
}
