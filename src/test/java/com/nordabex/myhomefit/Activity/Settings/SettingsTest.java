/*
 * Opens each settings screen and the purchase screen through MainActivity's buttons and checks
 * both what each screen stores and what it acts on. open() clicks a button, checks which activity
 * the click started and builds it with start(). start() records every controller so that tearDown
 * can close them. Preferences are looked up inside the fragment held in R.id.settings. Dialogs are
 * reached by idling the main looper and then taking the latest dialog. tearDown puts process-wide
 * state back as it was: the log, the app language, the default Locale, AktivSettings and the test
 * database.
 */
package com.nordabex.myhomefit.Activity.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.nordabex.myhomefit.Activity.Billing.BillingActivity;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Activity.Event.WorkoutFixture;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Export.StorageFolder;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.TestDb;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.yariksoffice.lingver.Lingver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

/** The settings screens and the purchase screen, opened from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default preferences file is the one the preference screens write, so the tests read
     * stored values from it directly.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Holds every activity built through start(), so tearDown can close each of them.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Captured when the test instance is created, before any test changes it, so tearDown can
     * restore the default Locale.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity main;

    @Before
    public void setUp() {
        // External storage is marked as mounted before the hub starts, for the tests that write
        // into the storage folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = start(MainActivity.class, new Intent(context, MainActivity.class));
    }

    @After
    public void tearDown() {
        // Closes every screen a test opened, including hubs that the language test restarts.
        for (ActivityController<?> controller : controllers)
            controller.close();
        // Closes the log that the debug test opens with a size limit and reopens it with level
        // LOG_LEVEL_ALL, size 0 and the flag off.
        MyLog.close();
        MyLog.open(context, MyLog.LOG_LEVEL_ALL, 0, false);
        // Undoes a language forced by the language test, so later tests see the system locale
        // again.
        Lingver.getInstance().setFollowSystemLocale(context);
        Locale.setDefault(locale);
        AktivSettings.getInstance().clearAll();
        TestDb.reset();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist on return.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Robolectric only records started intents, so the intent the button started is checked for
     * the expected class and then built into a real activity.
     */
    private <T extends Activity> T open(Activity from, int button, Class<T> cls) {
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    private static <T extends Preference> T pref(AppCompatActivity activity, String key) {
        // Each settings screen hosts its PreferenceFragmentCompat in the R.id.settings container;
        // a screen without one fails with a ClassCastException or a NullPointerException here.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        T preference = fragment.findPreference(key);
        // The key is used as the failure message, so a missing preference names itself.
        assertNotNull(key, preference);
        return preference;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that a dialog shown from posted work exists; the cast fails if the latest
     * dialog is not an androidx AlertDialog.
     */
    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idles after the click so work posted by the button's listener has run before the caller
     * checks its effects.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Reads the user from the database on each call rather than from a cached User, so it shows
     * what is actually stored.
     */
    private String userName(long uid) {
        return new Database_Allgemein_User(context).getUIDData_User(uid).getName();
    }

    @Test
    public void dataBackup_savesBothDatabasesIntoTheFolder_andRestoresThem() {
        // The folder granted here is where both backup files are expected below.
        File folder = StorageFolder.grant(context);
        // Writes a workout, so the event database has content to back up as well.
        WorkoutFixture.write(context, AktivSettings.getInstance().getAktivUser(), new org.joda.time.DateTime(2026, 3, 2, 18, 0), 60, 150);
        SettingsActivity_DataBackup backup = open(main, R.id.main_activity_btn_settings_backup, SettingsActivity_DataBackup.class);
        User user = AktivSettings.getInstance().getAktivUser();
        // The name stored before the backup, which a restore must bring back.
        String name = userName(user.getUid());

        pref(backup, "pref_key_backup").performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Both database copies must exist and be non-empty; length() is 0 for a missing file.
        assertTrue(new File(folder, "myHomeFIT_Allgemein_backup.db").length() > 0);
        assertTrue(new File(folder, "myHomeFIT_Event_backup.db").length() > 0);

        // Changing the name after the backup lets the restore be seen in the final check.
        user.setName("Changed after the backup");
        new Database_Allgemein_User(context).updateData_User(user.getUid(), user);
        assertEquals("Changed after the backup", userName(user.getUid()));

        pref(backup, "pref_key_restore").performClick();
        AlertDialog ask = dialog();
        assertEquals("Replace all current data with the backup?", message(ask));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // waitFor polls until the success toast shows, before the database is read back.
        WorkoutFixture.waitFor(() -> "All data restored.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("All data restored.", ShadowToast.getTextOfLatestToast());
        assertEquals(name, userName(user.getUid()));
    }

    @Test
    public void extendedSettings_storedAndActedOn() {
        // A second user is stored before the screen opens, giving more than one user, so the
        // ask-user box is enabled.
        User second = new User();
        second.setName("Second");
        new Database_Allgemein_User(context).insertData_User(second);
        // Seeds a floating-window position and a hint flag that the reset preferences must remove.
        prefs.edit().putInt("pref_key_floatin_window_portrait_pos_x", 40).putBoolean("pref_key_help_fieldsportnormal_1", true).apply();
        SettingsActivity_Extended extended = open(main, R.id.main_activity_btn_settings_extended, SettingsActivity_Extended.class);

        // ask for the user at start: only with more than one user
        CheckBoxPreference askUser = pref(extended, "pref_key_ask_user");
        assertTrue(askUser.isEnabled());
        askUser.performClick();
        assertTrue(prefs.getBoolean("pref_key_ask_user", false));

        // floating window and hints are reset
        pref(extended, "pref_key_reset_floating_widget").performClick();
        // The reset removes the key itself rather than writing a default value.
        assertFalse(prefs.contains("pref_key_floatin_window_portrait_pos_x"));
        pref(extended, "pref_key_reset_hints").performClick();
        assertFalse(prefs.contains("pref_key_help_fieldsportnormal_1"));

        // extern display needs the overlay permission: declined, the setting goes off again
        CheckBoxPreference externDisplay = pref(extended, "pref_key_externdisplay");
        externDisplay.performClick();
        AlertDialog overlay = dialog();
        // Declining the overlay permission dialog must turn the stored setting and the box off
        // again.
        press(overlay, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("pref_key_externdisplay", true));
        assertFalse(externDisplay.isChecked());
    }

    @Test
    public void language_appliedAtOnce_andToTheRestartedHub() {
        SettingsActivity_Extended extended = open(main, R.id.main_activity_btn_settings_extended, SettingsActivity_Extended.class);
        pref(extended, "pref_key_force_language").performClick();
        idle();
        // The list dialog opened by the preference is answered by its German entry.
        ScreenTestSupport.clickDialogItem("Deutsch");
        AlertDialog restart = dialog();
        // The restart dialog is already in German, so the language applies at once, before any
        // restart.
        assertEquals("Neustart", restart.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(restart, DialogInterface.BUTTON_POSITIVE);
        Intent again = shadowOf(extended).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // The restart goes through MainActivity with the EXIT flag set.
        assertTrue(again.getBooleanExtra("EXIT", false));
        // the new task's screens start from the system configuration
        RuntimeEnvironment.setQualifiers("+en-rUS");
        MainActivity hub = start(MainActivity.class, new Intent(context, MainActivity.class));
        assertEquals("Erweiterte Einstellungen", ((TextView) hub.findViewById(R.id.main_activity_btn_settings_extended)).getText().toString());
        // the texts outside strings.xml follow the language too
        assertTrue(Utils.readTxtfromRAW(hub, R.raw.thanks_head).startsWith("<h3>Danke</h3>"));

        extended = open(hub, R.id.main_activity_btn_settings_extended, SettingsActivity_Extended.class);
        pref(extended, "pref_key_force_language").performClick();
        idle();
        // The entry is picked by its German label because the dialog is now shown in German.
        ScreenTestSupport.clickDialogItem("Englisch");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A fresh hub must be back in English after switching the language again.
        hub = start(MainActivity.class, new Intent(context, MainActivity.class));
        assertEquals("Extended settings", ((TextView) hub.findViewById(R.id.main_activity_btn_settings_extended)).getText().toString());
    }

    @Test
    public void debugLog_onAndOff_andItsZippedLogIsMade() throws Exception {
        File folder = StorageFolder.grant(context);
        SettingsActivity_Debug debug = open(main, R.id.main_activity_btn_settings_debug, SettingsActivity_Debug.class);
        Preference send = pref(debug, "pref_key_send_debug");
        // Sending is disabled while no debug log has been written.
        assertFalse(send.isEnabled());

        CheckBoxPreference log = pref(debug, "pref_key_debug");
        log.performClick();
        assertTrue(prefs.getBoolean("pref_key_debug", false));
        AlertDialog restart = dialog();
        assertEquals("The debug log starts after a restart of the app.", message(restart));
        press(restart, DialogInterface.BUTTON_POSITIVE);
        // Turning the log on offers a restart, which starts MainActivity with the EXIT flag.
        assertTrue(shadowOf(debug).getNextStartedActivity().getBooleanExtra("EXIT", false));

        // the restarted app writes its log (MyHomeFIT.onCreate with the setting on)
        MyLog.open(context, MyLog.LOG_LEVEL_ALL, 2 * 1024 * 1024, prefs.getBoolean("pref_key_debug", false));
        MyLog.info("a line of the log");
        MyLog.close();
        // The same Preference object becomes enabled once a log exists, without reopening the
        // screen.
        assertTrue(send.isEnabled());
        send.performClick();
        idle();
        // The zip name carries APP_VERSION, so it matches whichever build runs the test.
        File zip = new File(folder, "MyHomeFIT_Debug_" + MyHomeFIT.APP_VERSION + ".zip");
        assertTrue(zip.exists());
        try (ZipFile zipFile = new ZipFile(zip)) {
            // The log is packed in its encrypted form.
            assertNotNull(zipFile.getEntry("MyHomeFIT.log.crypt"));
        }
        Intent chooser = shadowOf(debug).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND_MULTIPLE intent, which is how the files are handed to a sharing
        // app.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // and off again
        log.performClick();
        // Turning the log off stores false at once, and the message again mentions a restart.
        assertFalse(prefs.getBoolean("pref_key_debug", true));
        assertEquals("The debug log stops after a restart of the app.", message(dialog()));
    }

    @Test
    public void purchases_listTheProductUnpaid_andAdsStayShown() {
        SettingsActivity_Billing billing = open(main, R.id.main_activity_btn_settings_billing, SettingsActivity_Billing.class);
        assertEquals("Remove ads", pref(billing, "pref_key_buy_remove_ads").getTitle().toString());
        pref(billing, "pref_key_buy_remove_ads").performClick();
        Intent next = shadowOf(billing).getNextStartedActivity();
        // The purchase screen learns which product to offer from the intent_billingtype extra.
        assertEquals("com.nordabex.myhomefit.remove_ads_201901091710", next.getStringExtra("intent_billingtype"));
        BillingActivity purchase = start(BillingActivity.class, next);
        // Idles so that results posted by the billing client have reached the screen before its
        // texts are read.
        idle();

        // the billing client knows the product and reports it as not bought
        assertEquals("Remove ads", ((TextView) purchase.findViewById(R.id.billing_activity_productTitle)).getText().toString());
        assertEquals("Buy once and the app shows no more ads.", ((TextView) purchase.findViewById(R.id.billing_activity_productIdText)).getText().toString());
        View buy = purchase.findViewById(R.id.billing_activity_purchaseButton);
        // The buy button is enabled only because the product is reported as not bought.
        assertTrue(buy.isEnabled());
        buy.performClick();
        idle();

        // After the buy click nothing is recorded as bought, so the remove-ads flag stays false.
        assertFalse(prefs.getBoolean("pref_key_remove_ads", false));
        MainActivity again = start(MainActivity.class, new Intent(context, MainActivity.class));
        // A fresh hub still inflates the ad view.
        assertNotNull(again.findViewById(R.id.adView));
    }
}
