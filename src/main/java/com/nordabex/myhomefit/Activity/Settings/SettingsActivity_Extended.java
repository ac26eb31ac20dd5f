/*
 * Shows the extended settings screen: an activity hosts a preference fragment inflated from an XML
 * resource, and static helpers remove stored hint flags and floating-window geometry from the
 * default SharedPreferences. The fragment wires click handlers for the reset entries and, while
 * resumed, listens for preference changes. A language change is applied through Lingver and a
 * restart is offered. Switching on the external display starts an overlay-permission flow, in
 * which askForOverlayPermission and startFloatingWidget call each other and steer by three shared
 * flags (pending, granted, cancelled). On Android M and later, the activity and the fragment both
 * switch the external-display setting off on resume if overlay drawing is not allowed.
 */
package com.nordabex.myhomefit.Activity.Settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.yariksoffice.lingver.Lingver;

import java.util.Objects;

/**
 * Activity shell around SettingsFragment; its ad and permission callbacks from BaseActivity have
 * empty bodies, and both ad id getters return 0.
 */
public class SettingsActivity_Extended extends BaseActivity {

    /**
     * Removes ten help keys from the default preferences, so later reads of them return the
     * caller's default. apply() updates the in-memory map at once and writes to disk
     * asynchronously, so the toast can appear before the file is written.
     */
    public static void clearPrefHelp(Context context, boolean showToast){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().remove("pref_key_help_equipmentselectionactivity_1")
                .remove("pref_key_help_targetactivity_1")
                .remove("pref_key_help_fieldsportbig_1")
                .remove("pref_key_help_fieldsportbig_2")
                .remove("pref_key_help_fieldsportbig_3")
                .remove("pref_key_help_fieldsportnormal_1")
                .remove("pref_key_help_fieldsportnormal_2")
                .remove("pref_key_help_fieldsportnormal_3")
                .remove("pref_key_help_fieldsportnormal_4")
                .remove("pref_key_help_fieldsportsmall_1")
                .apply();
        // The toast is optional; callers pass false to clear silently.
        if(showToast) Toast.makeText(context, R.string.universaltext_erfolgreich, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the size and the x/y position keys for both orientations (six keys), so the floating
     * window's geometry reads as absent afterwards.
     */
    public static void clearPrefFloatingWidget(Context context, boolean showToast){
        android.content.SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .remove("pref_key_floatin_window_landscape_size")
                .remove("pref_key_floatin_window_portrait_size")
                .remove("pref_key_floatin_window_landscape_pos_y")
                .remove("pref_key_floatin_window_landscape_pos_x")
                .remove("pref_key_floatin_window_portrait_pos_y")
                .remove("pref_key_floatin_window_portrait_pos_x")
                .apply();
        if(showToast) Toast.makeText(context, R.string.universaltext_erfolgreich, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.settings_extended_activity_title;
    }

    /**
     * The request code from Constants lets the calling activity recognise this screen's return in
     * onActivityResult.
     */
    public static void activityStart(AppCompatActivity context) {
        Intent intent = new Intent(context, SettingsActivity_Extended.class);
        context.startActivityForResult(intent, Constants.REQUESTCODE_SETTINGSACTIVITY_EXTENDED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace() runs on every onCreate, including recreation, so a fresh SettingsFragment
        // takes the R.id.settings container each time.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // canDrawOverlays exists only from API 23, and the SDK_INT check short-circuits before it
        // is called. If the permission was revoked, a stored "on" for the external display is
        // forced off.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!Settings.canDrawOverlays(this))) {
            // Writes only when the stored value is true, so no change event fires when it is
            // already false.
            if(sharedPref.getBoolean("pref_key_externdisplay", false)) {
                MyLog.info("Reset PREF_KEY_EXTERNDISPLAY");
                sharedPref.edit().putBoolean("pref_key_externdisplay", false).apply();
            }
        }

        //Beobachte Änderungen der Background Permission Einstellung
        if(sharedPref.getBoolean("pref_key_dont_want_background_permission", false)) {
            // The listener is registered only if the "don't want" flag is true at resume time;
            // otherwise changes to that key go unobserved until a later resume finds it true.
            // onPause unregisters either way, and removing a listener that was never added has no
            // effect.
            sharedPref.registerOnSharedPreferenceChangeListener(backgroundPermissionListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sharedPref.unregisterOnSharedPreferenceChangeListener(backgroundPermissionListener);
    }

    // Held in a field because SharedPreferences keeps registered listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener backgroundPermissionListener = (prefs, key) -> {
        // Any change to this key, including its removal by the fragment's reset entry, leads to
        // askBackgroundPermission; all other keys are ignored.
        if(key.equals("pref_key_dont_want_background_permission")) {
            askBackgroundPermission();
        }
    };

    @Override
    protected void onMyAdClosed() {

    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError adError) {

    }

    @Override
    protected void onMyAdLoaded() {

    }

    /**
     * Static nested class, so the framework can recreate it without an outer activity instance; it
     * reaches the activity only through getActivity().
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        private Preference pref_key_reset_background_permission_devider, pref_key_reset_background_permission;
        private SharedPreferences sharedPref;
        /**
         * Request code sent with the system overlay-settings intent in getOverlayPermission.
         */
        private static final int DRAW_OVER_OTHER_APP_PERMISSION = 123;
        /**
         * Flow flags: permissionOverlayOK is set once drawing is found allowed,
         * permissionOverlayCancel after a decline or a failed dialog, and askForPermissionAktiv
         * while a dialog or the settings screen is pending. onResume clears all three.
         */
        private boolean permissionOverlayOK;
        private boolean permissionOverlayCancel;
        private FragmentActivity context;
        private boolean askForPermissionAktiv = false;
        private CheckBoxPreference checkBoxPreference_externDisplay;


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preferences must be inflated first; every findPreference call below depends on
            // it.
            setPreferencesFromResource(R.xml.pref_erweitert, rootKey);

            context = getActivity();
            // getActivity() returns null when the fragment is not attached; the method then
            // returns with every field left unset.
            if (context == null) {
                MyLog.error("Error");
                return;
            }

            //Init den SharedPref des Users
            sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);

            //###############################
            //Erstelle die ListPreference zum auswählen der Sprache

            ListPreference preference_force_languages = findPreference("pref_key_force_language");
            // A missing required preference closes the host activity instead of leaving a
            // half-wired screen.
            if (preference_force_languages == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }
            // getValue() is null when nothing is stored yet. setValueIndex persists the value, but
            // the change listener is registered only in onResume, so this first write shows no
            // restart dialog.
            if (preference_force_languages.getValue() == null)
                //Starte immer mit default, dieser hat den Index 0 der Liste die in den Preferences hinterlegt ist.
                preference_force_languages.setValueIndex(0);


            //###############################
            //Erstelle die CheckBoxPreference für die Benutzerabfrage
            //Dabei immer zuerst die Userliste prüfen, wenn nur einer, dann grauen

            Database_Allgemein_User dAU = new Database_Allgemein_User(context);
            final CheckBoxPreference checkboxPref = findPreference("pref_key_ask_user");
            if (checkboxPref != null) {
                // Enabled only when there are at least two users; with zero or one user the
                // checkbox stays greyed out.
                checkboxPref.setEnabled(dAU.countUser() > 1);
            }

            //###############################
            //Erstelle die Preference um Floating Widget Einstellungen zurückzusetzen

            Preference pref_key_reset_floating_widget = findPreference("pref_key_reset_floating_widget");
            if (pref_key_reset_floating_widget == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }

            // Returning true marks the click as handled, so no further default click handling
            // runs.
            pref_key_reset_floating_widget.setOnPreferenceClickListener(preference -> {
                MyLog.info("Call Reset Floating Widget");
                clearPrefFloatingWidget(context, true);
                return true;
            });


            //###############################
            //Erstelle die Preference um die Hinweise zurückzusetzen


            Preference pref_key_reset_hints = findPreference("pref_key_reset_hints");
            if (pref_key_reset_hints == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }

            pref_key_reset_hints.setOnPreferenceClickListener(preference -> {
                MyLog.info("Call Reset Hints");
                clearPrefHelp(context, true);
                return true;
            });


            //###############################
            //Erstelle die Preference um Background Permission zurückzusetzen

            pref_key_reset_background_permission_devider = findPreference("pref_key_reset_background_permission_devider");
            if (pref_key_reset_background_permission_devider == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }

            pref_key_reset_background_permission = findPreference("pref_key_reset_background_permission");
            if (pref_key_reset_background_permission == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }

            // Removing the key notifies every registered listener; the activity's listener, if
            // registered, then calls askBackgroundPermission. updateUI afterwards hides both
            // entries again.
            pref_key_reset_background_permission.setOnPreferenceClickListener(preference -> {
                MyLog.info("Reset Background Permission");
                sharedPref.edit().remove("pref_key_dont_want_background_permission").apply();
                updateUI();
                return true;
            });

            //###############################
            //Erstelle CheckBox um die Externeanzeige zu Aktivieren

            checkBoxPreference_externDisplay = findPreference("pref_key_externdisplay");

            // Runs last because updateUI dereferences both background-permission preferences,
            // which the null checks above guarantee.
            updateUI();
        }



        @Override
        public void onResume() {
            super.onResume();
            // Clearing the flags here lets a toggle made after returning from the overlay settings
            // screen start a new request, instead of being blocked by a stale pending flag.
            askForPermissionAktiv = false;
            permissionOverlayCancel = false;
            permissionOverlayOK = false;

            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!Settings.canDrawOverlays(context))) {
                if(sharedPref.getBoolean("pref_key_externdisplay", false)) {
                    MyLog.info("Reset PREF_KEY_EXTERNDISPLAY");
                    sharedPref.edit().putBoolean("pref_key_externdisplay", false).apply();
                    // The widget does not follow direct SharedPreferences writes, so the checkbox
                    // is synced by hand to the stored false.
                    if(checkBoxPreference_externDisplay != null) checkBoxPreference_externDisplay.setChecked(sharedPref.getBoolean("pref_key_externdisplay", false));
                }
            }

            // Registered after the reset above, so that write does not reach the change listener.
            sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        /**
         * Hides both background-permission entries on every call, with no condition, so they stay
         * hidden after setup and after each reset click.
         */
        private void updateUI(){
            //################################
            //Blende die Background Permission Einstellungen aus

            MyLog.info("Remove Reset Background Permission");
            pref_key_reset_background_permission_devider.setVisible(false);
            pref_key_reset_background_permission.setVisible(false);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Paired with the registration in onResume; changes made while paused open no dialogs.
            sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        /**
         * Held in a field so the fragment keeps a strong reference to it while it is registered.
         */
        SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {

                //###################################################### Wenn sich die Sprache eingestellt wurde
                if(Objects.equals(key, "pref_key_force_language")) {
                    // Both the missing-key default "default" and an empty string mean following
                    // the system locale.
                    String langID = sharedPreferences.getString("pref_key_force_language", "default");

                    //Speichere die neue Sprache ab
                    if(langID.isEmpty() || langID.equals("default")){
                        // Logging only: Configuration.getLocales() exists from API 24 (N), and
                        // older versions read the single deprecated locale field.
                        MyLog.info("Follow Locale System: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0).getLanguage() : context.getResources().getConfiguration().locale.getLanguage()));
                        Lingver.getInstance().setFollowSystemLocale(context);
                    } else {
                        MyLog.info("New Language(not default): " + langID);
                        Lingver.getInstance().setLocale(context, langID);
                    }

                    // The new locale is stored before this dialog appears, so choosing the
                    // later-restart button keeps the stored choice.
                    new MaterialAlertDialogBuilder(context)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.settings_activity_dialog_language_title)
                            .setMessage(R.string.settings_activity_dialog_language_message)
                            .setPositiveButton(R.string.universaltext_neustart, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MyLog.info("Neustart der App");
                                    restartApp();
                                }
                            })
                            .setNegativeButton(R.string.universaltext_spaeter_neustart, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MyLog.info("Will kein Neustart");
                                }
                            })
                            .show();
                }


                //####################################################  Wenn sich der Externe Screen zur Nutzung des Floating Widgets geändert haben

                else if(Objects.equals(key, "pref_key_externdisplay")) {
                    // Only switching the option on starts the flow; switching it off needs no
                    // handling here.
                    if(sharedPreferences.getBoolean("pref_key_externdisplay", false))
                        startFloatingWidget();
                }
            }
        };

        private void restartApp(){
            MyLog.info("");
            Intent intent = new Intent(context, MainActivity.class);
            // CLEAR_TASK together with NEW_TASK clears the whole task and starts MainActivity as
            // its new root; the settings activity is then finished.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("EXIT", true);
            startActivity(intent);
            context.finish();
        }

        /**
         * Trace with all flags false and no permission: a call goes to askForOverlayPermission,
         * which shows the dialog and sets the pending flag. On cancel, the cancel flag is set,
         * false is stored, and this method runs again and re-syncs the checkbox. If drawing is
         * already allowed, the OK flag is set and the second call does nothing further, ending the
         * recursion.
         */
        private void startFloatingWidget() {
            MyLog.info("");

            // While a request is pending, repeated toggles are ignored so that a second dialog
            // does not open.
            if (askForPermissionAktiv) {
                MyLog.info("askForPermissionAktiv");
            } else {
                if (permissionOverlayCancel) {
                    MyLog.info("permissionOverlayCancel");
                    sharedPref.edit().putBoolean("pref_key_externdisplay", false).apply();
                    if(checkBoxPreference_externDisplay != null) checkBoxPreference_externDisplay.setChecked(sharedPref.getBoolean("pref_key_externdisplay", false));
                } else {
                    if (!permissionOverlayOK) {
                        MyLog.info("!permissionOverlayOK");
                        askForOverlayPermission();
                    }
                }
            }
        }

        private void askForOverlayPermission(){
            // Below API 23 there is no overlay permission to ask for, so the else branch treats
            // drawing as allowed.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!Settings.canDrawOverlays(context))) {
                //Nachfrage zur Berechtigung
                try {
                    askForPermissionAktiv = true;
                    permissionOverlayCancel = false;
                    // setCancelable(false) blocks dismissal by back press or an outside tap, so
                    // one of the two button handlers always runs and settles the flags.
                    new MaterialAlertDialogBuilder(context)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(getString(R.string.permisson_activity_dialog_title))
                            .setCancelable(false)
                            .setMessage(getString(R.string.permisson_overlay_dialog_message))
                            .setPositiveButton(getString(R.string.universaltext_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Erstelle Activity um die Overlay Permission zu holen
                                    MyLog.info("Starte Permission");
                                    // askForPermissionAktiv stays true while the system screen is
                                    // open; it is cleared in onResume when the fragment returns.
                                    getOverlayPermission();
                                }
                            })
                            .setNegativeButton(getString(R.string.universaltext_abbruch), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MyLog.info("Beenden da keine Permission");
                                    askForPermissionAktiv = false;
                                    permissionOverlayOK = false;
                                    permissionOverlayCancel = true;

                                    sharedPref.edit().putBoolean("pref_key_externdisplay", false).apply();
                                    if(checkBoxPreference_externDisplay != null) checkBoxPreference_externDisplay.setChecked(sharedPref.getBoolean("pref_key_externdisplay", false));
                                    startFloatingWidget();
                                }
                            })
                            .show();
                    askForPermissionAktiv = true;
                } catch (Exception e) {
                    // A failure while building or showing the dialog is handled like a decline:
                    // flags set to cancelled, the setting forced off, and the flow finished
                    // through startFloatingWidget.
                    MyLog.error(e.getMessage());
                    askForPermissionAktiv = false;
                    permissionOverlayOK = false;
                    permissionOverlayCancel = true;

                    sharedPref.edit().putBoolean("pref_key_externdisplay", false).apply();
                    if(checkBoxPreference_externDisplay != null) checkBoxPreference_externDisplay.setChecked(sharedPref.getBoolean("pref_key_externdisplay", false));
                    startFloatingWidget();
                }
            } else {
                // Permission already present or not needed: marks OK so that the following
                // startFloatingWidget call stops without asking.
                permissionOverlayOK = true;
                permissionOverlayCancel = false;
                if(checkBoxPreference_externDisplay != null) checkBoxPreference_externDisplay.setChecked(sharedPref.getBoolean("pref_key_externdisplay", false));
                startFloatingWidget();
            }
        }

        private void getOverlayPermission() {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!Settings.canDrawOverlays(context))) {
                // The "package:" URI opens the overlay settings page for this app only, not the
                // list of all apps.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                startActivityForResult(intent, DRAW_OVER_OTHER_APP_PERMISSION);
            } else {
                // If drawing became allowed by the time the user confirmed, nothing is launched
                // and the pending flag is cleared at once.
                askForPermissionAktiv = false;
            }
        }
    }

    /**
     * The permission callbacks from BaseActivity need no handling on this screen.
     */
    @Override
    protected void onPermissionBLEFinished(boolean saved) {

    }

    @Override
    protected void onPermissionFileFinished(boolean saved) {

    }

    @Override
    protected void onPermissionOverlayFinished() {

    }
}
