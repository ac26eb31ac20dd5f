package com.nordabex.myhomefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.nordabex.myhomefit.Activity.AboutActivity;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.PrivacyActivity;
import com.nordabex.myhomefit.Activity.ThanksActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.AktivSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start as the launcher runs it: privacy consent, catalog database, upgrades, MainActivity
 * with an active user, and MainActivity's own entries.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AktivSettings.getInstance().clearAll();
    }

    private ActivityController<PrivacyActivity> launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PrivacyActivity.class, intent).setup();
    }

    /** Runs the main looper until the activity starts another one (background work included). */
    private Intent waitForStartedActivity(PrivacyActivity activity) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        return null;
    }

    @Test
    public void firstStart_showsPrivacy_declineEndsTheApp() {
        try (ActivityController<PrivacyActivity> controller = launch()) {
            PrivacyActivity activity = controller.get();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.privacy_activity_container_privacy).getVisibility());
            TextView text = activity.findViewById(R.id.privacy_activity_txt_privacy);
            assertTrue(text.getText().toString().contains("Privacy statement"));
            TextView info = activity.findViewById(R.id.privacy_activity_txt_info);
            assertTrue(info.getText().toString().startsWith("Welcome to MyHomeFIT"));

            // back without the tick: asked to read again or quit; quit ends the app
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_privacy_accept", true));
            assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_key_database_version", -1));
        }
    }

    @Test
    public void accept_buildsCatalog_runsUpgrades_opensMainWithActiveUser() {
        try (ActivityController<PrivacyActivity> controller = launch()) {
            PrivacyActivity privacy = controller.get();
            ((CheckBox) privacy.findViewById(R.id.privacy_activity_chk_accept)).setChecked(true);
            privacy.onBackPressed();

            Intent next = waitForStartedActivity(privacy);
            assertNotNull(next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            assertTrue(pref.getBoolean("pref_key_privacy_accept", false));
            assertEquals(MyHomeFIT.APP_VERSION, pref.getInt("pref_key_database_version", -1));
            assertEquals(MyHomeFIT.APP_VERSION, new Database_Fixed(context).getDBVersion());

            try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup()) {
                shadowOf(Looper.getMainLooper()).idle();
                assertNotNull(AktivSettings.getInstance().getAktivUser());
                assertEquals(1, new Database_Allgemein_User(context).countUser());
                TextView user = main.get().findViewById(R.id.main_activity_txt_user);
                assertTrue(user.getText().toString().contains(context.getString(R.string.universaltext_new_user)));
                // MainActivity closes the splash/privacy screen and remembers the started version
                assertTrue(privacy.isFinishing());
                assertEquals(MyHomeFIT.APP_VERSION, pref.getInt("pref_key_app_version", 0));
            }
        }
    }

    @Test
    public void storedDataTooOld_endsTheStart() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_privacy_accept", true).putInt("pref_key_database_version", 136).commit();
        try (ActivityController<PrivacyActivity> controller = launch()) {
            assertTrue(controller.get().isFinishing());
            assertEquals(136, PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_key_database_version", -1));
        }
    }

    @Test
    public void mainActivity_entriesOpenTheirScreens() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = controller.get();

            main.findViewById(R.id.main_activity_btn_about).performClick();
            Intent about = shadowOf(main).getNextStartedActivity();
            assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
            try (ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class, about).setup()) {
                TextView version = c.get().findViewById(R.id.about_activity_versionnummer);
                assertTrue(version.getText().toString().contains(MyHomeFIT.APP_VERSION_STRING));
            }

            main.findViewById(R.id.main_activity_btn_thanks).performClick();
            Intent thanks = shadowOf(main).getNextStartedActivity();
            assertEquals(ThanksActivity.class.getName(), thanks.getComponent().getClassName());
            try (ActivityController<ThanksActivity> c = Robolectric.buildActivity(ThanksActivity.class, thanks).setup()) {
                TextView text = c.get().findViewById(R.id.txtthanks_text);
                assertTrue(text.getText().toString().contains("Thanks"));
            }

            // privacy again: shown even though it was accepted before
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_privacy_accept", true).commit();
            main.findViewById(R.id.main_activity_btn_privacy).performClick();
            Intent privacy = shadowOf(main).getNextStartedActivity();
            assertTrue(privacy.getBooleanExtra("intent_forceshow", false));
            try (ActivityController<PrivacyActivity> c = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup()) {
                assertEquals(View.VISIBLE, c.get().findViewById(R.id.privacy_activity_container_privacy).getVisibility());
            }
        }
    }

    @Test
    public void mainActivity_exitRestartsTheAppThroughTheLauncher() {
        // as the language and debug settings restart the app
        Intent exit = new Intent(context, MainActivity.class).putExtra("EXIT", true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, exit).setup()) {
            assertTrue(controller.get().isFinishing());
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
