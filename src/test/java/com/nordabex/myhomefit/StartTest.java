/*
 * Checks the start path under Robolectric. The launcher intent resolves to PrivacyActivity, which
 * shows the end-of-life dialog and finishes on OK without starting anything or writing the catalog
 * version preference. MainActivity is built directly, to check the catalog version, the single
 * default user and the saved app version, then its about, thanks and privacy entries and its EXIT
 * extra.
 */
package com.nordabex.myhomefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.nordabex.myhomefit.Activity.AboutActivity;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.PrivacyActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Activity.ThanksActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.AktivSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the launcher ends this version after its end-of-life date; work starts behind that
 * check at MainActivity, which has the catalog database and an active user. MainActivity's own
 * entries and its restart through the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Both annotations on one method, so the shared screen state is reset before and after every
     * test.
     */
    @Before
    @After
    public void reset() {
        ScreenTestSupport.reset();
    }

    @Test
    public void launcher_showsEndOfLife_okEndsTheApp() {
        // Uses the system's launch intent, so the check covers the manifest's launcher entry, not
        // only the class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        try (ActivityController<PrivacyActivity> controller = Robolectric.buildActivity(PrivacyActivity.class, intent).setup()) {
            PrivacyActivity activity = controller.get();
            // Idled first, so anything posted during setup runs before the newest dialog is read.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            TextView message = dialog.findViewById(android.R.id.message);
            // The exact message, built from the end-of-life date constant.
            assertEquals("End of life for this Version!!!\n\n" + MyHomeFIT.ENDOFLIFEDATE, message.getText().toString());
            // The activity stays open while the dialog waits for its button.
            assertFalse(activity.isFinishing());

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            // nothing behind the check ran: no privacy step, no catalog, no MainActivity
            assertNull(shadowOf(activity).getNextStartedActivity());
            // -1 is returned only when the key is absent, so this asserts the catalog version
            // preference was never written.
            assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_key_database_version", -1));
        }
    }

    @Test
    public void mainActivity_hasCatalogAndActiveUser() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Built with an explicit intent, bypassing the launcher's end-of-life check.
        try (ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            // After setup the catalog database version matches APP_VERSION.
            assertEquals(MyHomeFIT.APP_VERSION, new Database_Fixed(main.get()).getDBVersion());
            assertNotNull(AktivSettings.getInstance().getAktivUser());
            // Exactly one user exists, and its name shows the new-user text.
            assertEquals(1, new Database_Allgemein_User(context).countUser());
            TextView user = main.get().findViewById(R.id.main_activity_txt_user);
            assertTrue(user.getText().toString().contains(context.getString(R.string.universaltext_new_user)));
            // MainActivity remembers the started version
            assertEquals(MyHomeFIT.APP_VERSION, pref.getInt("pref_key_app_version", 0));
        }
    }

    @Test
    public void mainActivity_entriesOpenTheirScreens() {
        // getNextStartedActivity takes each started intent off the queue, so each click is checked
        // against its own intent.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = controller.get();

            main.findViewById(R.id.main_activity_btn_about).performClick();
            Intent about = shadowOf(main).getNextStartedActivity();
            assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
            // Each screen is built from the intent MainActivity produced and closed by
            // try-with-resources before the next click.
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

            // privacy again: the launcher screen, asked to show the statement even when it was accepted
            main.findViewById(R.id.main_activity_btn_privacy).performClick();
            Intent privacy = shadowOf(main).getNextStartedActivity();
            assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
            // The extra defaults to false here, so this passes only if MainActivity set it to
            // true.
            assertTrue(privacy.getBooleanExtra("intent_forceshow", false));
        }
    }

    @Test
    public void mainActivity_exitRestartsTheAppThroughTheLauncher() {
        // as the language and debug settings restart the app
        Intent exit = new Intent(context, MainActivity.class).putExtra("EXIT", true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, exit).setup()) {
            // With EXIT set, the activity finishes during setup and starts PrivacyActivity, the
            // launcher screen.
            assertTrue(controller.get().isFinishing());
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
