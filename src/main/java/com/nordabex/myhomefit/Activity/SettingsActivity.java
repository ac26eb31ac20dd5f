/*
 * Builds the app's settings screen from preference headers, with a toolbar added above the header
 * list and four preference fragments that isValidFragment lets the activity open. The data backup
 * fragment ties its backup and restore buttons to storage permission through the shared
 * permissionOK flag: onCreate disables both buttons and calls startRoutine, which goes through
 * askForPermission and, when permission is missing, a dialog, requestPermissions and
 * onRequestPermissionsResult, and then back into startRoutine to enable them. The money fragment
 * starts BillingActivity with an item index and retitles its ad button from the
 * "pref_key_remove_ads" preference. The general fragment opens other screens and the store page,
 * while the extended fragment clears hint keys and switches the locale, offering a restart.
 */
package com.nordabex.myhomefit.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nordabex.myhomefit.Activity.Tools.AppCompatPreferenceActivity;
import com.nordabex.myhomefit.Database.Database_Allgemein;
import com.nordabex.myhomefit.Database.Database_Event;
import com.nordabex.myhomefit.Database.Database_External;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.LocaleHelper;
import com.nordabex.myhomefit.Utility.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Starts this screen for a result under request code 106, so the calling activity receives the
     * result under that code.
     */
    public static void activityStart(AppCompatActivity activity) {
        Intent callActivity = new Intent(activity, SettingsActivity.class);
        activity.startActivityForResult(callActivity, 106);
    }

    /**
     * Keeps only the size bits of screenLayout; the size constants rise from small to xlarge, so
     * ">= LARGE" is true for both large and xlarge screens.
     */
    private static boolean isLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity creates anything, so the resources this
        // screen loads come from the context LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate, because setupToolBar looks up android.R.id.list, which
        // the preference activity creates during its onCreate.
        setupToolBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home/up item goes through onBackPressed, so it behaves like the system back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void back() {
        onBackPressed();
    }

    private void setupToolBar() {
        // Climbs three parents up from the header list to reach the LinearLayout that holds it;
        // the cast holds only while the preference layout keeps that nesting.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // Inflates with the root as parent but without attaching, so the toolbar gets LinearLayout
        // parameters; addView at index 0 then places it above the list.
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.my_toolbar, root, false);
        root.addView(bar, 0);
        bar.setTitle(R.string.settingsactivity_title);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon finishes the activity directly instead of going
                // through onBackPressed.
                finish();
            }
        });
    }

    @Override
    public boolean onIsMultiPane() {
        // Headers and their fragment are shown side by side only on large and xlarge screens.
        return isLargeTablet(this);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity asks this for every fragment class name it is about to open; only
        // these five names are accepted.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || ErweitertPreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || MoneyPreferenceFragment.class.getName().equals(fragmentName)
                || DataBackupPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class DataBackupPreferenceFragment extends PreferenceFragment {

        /**
         * Request code that onRequestPermissionsResult matches to recognize this fragment's
         * storage permission request.
         */
        private static final int REQUESTCODE_ASK_MULTIPLE_PERMISSIONS = 124;
        private Context context;
        private Preference button_backup;
        private Preference button_restore;
        /**
         * Starts false on each new fragment instance; set by askForPermission and
         * onRequestPermissionsResult, and read by startRoutine and both click handlers.
         */
        private boolean permissionOK;

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            int addresse;

            context = getActivity();
            // The "settings" argument comes from the header that opened this fragment; the layout
            // is loaded only when it equals "prefs_data_backup", ignoring case.
            String intent_options = getArguments().getString("settings");
            addresse = "prefs_data_backup".equalsIgnoreCase(intent_options) ? R.xml.pref_data_sync : -1;
            addPreferencesFromResource(addresse);


            // The keys looked up here must exist in pref_data_sync, since findPreference returns
            // null for an unknown key and the next call would then throw.
            button_backup = findPreference("pref_key_backup");
            button_backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call Backup");
                    // A click made while the flag is still false restarts the permission flow
                    // instead of backing up.
                    if (!permissionOK) {
                        askForPermission();
                    } else {
                        //Shared Preferences in die Datenbank übernehmen
                        Database_Allgemein database_allgemein = new Database_Allgemein(getActivity());
                        // Copies the shared preferences into the Allgemein database before export,
                        // so the backup file carries them too.
                        database_allgemein.updateShared();

                        //Datenbanken exportieren
                        if (!((Database_Event.backupDatabase(getActivity(), true)) & (Database_Allgemein.backupDatabase(getActivity(), true)))) {
                            Toast.makeText(getActivity(), R.string.settingsactivity_toast_datenbank_fehler, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.settingsactivity_toast_datenbank_gesichert, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
            });

            button_restore = findPreference("pref_key_restore");
            button_restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call Restore");
                    if (!permissionOK) {
                        askForPermission();
                    } else {
                        restoreDatenbank();
                    }
                    return true;
                }
            });

            //Buttons initial deaktiveren und mit startRoutine wieder freigeben
            button_backup.setEnabled(false);
            button_restore.setEnabled(false);
            // On a fresh instance permissionOK is false, so this first call always goes to
            // askForPermission before any button is enabled.
            startRoutine();
        }


        /**
         * Enables buttons only when the flag is set; otherwise it delegates to askForPermission,
         * which calls back here once permission is known. Nothing in it disables a button again.
         */
        private void startRoutine() {
            if (!permissionOK) {
                askForPermission();
            } else {
                button_backup.setEnabled(true);

                // Restore is enabled when at least one of the two backup files exists, so a single
                // backup file is enough.
                if ((Database_External.isExternalDatabaseExist("myHomeFIT_Allgemein_backup.db")) || (Database_External.isExternalDatabaseExist("myHomeFIT_Event_backup.db"))) {
                    button_restore.setEnabled(true);
                }
            }
        }

        private void restoreDatenbank() {
            // Both existence checks run because of &, and the method returns only when neither
            // backup file exists.
            if (!Database_External.isExternalDatabaseExist("myHomeFIT_Allgemein_backup.db") & !Database_External.isExternalDatabaseExist("myHomeFIT_Event_backup.db")) {
                return;
            }
            MyLog.info("Database_Allgemein Extern vorhanden");

            // Nothing is restored until the user confirms with the positive button.
            new AlertDialog.Builder(context)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.database_restore_title)
                    .setMessage(R.string.database_restore_message)
                    .setPositiveButton(getString(R.string.universaltext_ja), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MyLog.info("Restore Database_Allgemein");
                            // Restores Allgemein first and calls getShared on it before the Event
                            // database is attempted. If Allgemein fails, Event is never tried; if
                            // Allgemein succeeds and Event fails, Allgemein stays restored and the
                            // failure toast still appears.
                            if (Database_External.restoreDb(context, "myHomeFIT_Allgemein_backup.db", "myHomeFIT_Allgemein")) {
                                Database_Allgemein database_allgemein = new Database_Allgemein(getActivity());
                                database_allgemein.getShared();
                                MyLog.info("Restore Database_Allgemein erfolgreich");
                                if (Database_External.restoreDb(context, "myHomeFIT_Event_backup.db", "myHomeFIT_Event")) {
                                    MyLog.info("Restore Database_Event erfolgreich");
                                    Toast.makeText(context, R.string.database_restore_toast_io, Toast.LENGTH_SHORT).show();
                                    // Returning here skips the failure toast below, which both
                                    // failure paths reach.
                                    return;
                                } else {
                                    MyLog.info("Restore Database_Event NICHT erfolgreich");
                                }
                            } else {
                                MyLog.info("Restore Database_Allgemein NICHT erfolgreich");
                            }
                            Toast.makeText(context, R.string.database_restore_toast_nio, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton(getString(R.string.universaltext_nein), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MyLog.info("Kein Restore Database_Allgemein");
                        }
                    }).show();
        }

        private void getPermission(List<String> permissionInput) {
            // Runtime permission requests exist only from API 23; below that this method does
            // nothing.
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(permissionInput.toArray(new String[permissionInput.size()]), REQUESTCODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }

        private void askForPermission() {
            if (Build.VERSION.SDK_INT >= 23) {
                // permissionsList collects the storage permissions that are not granted yet and
                // decides below whether the dialog is shown.
                List<String> permissionsList = new ArrayList<>();
                List<String> permissionsNeeded = new ArrayList<>();

                if (!addPermission(permissionsList, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    permissionsNeeded.add("Read Storage");
                }
                if (!addPermission(permissionsList, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionsNeeded.add("Write Storage");
                }
                // Any missing permission leads to the explanatory dialog; the request itself is
                // sent only when the user presses OK.
                if (permissionsList.size() > 0) {
                    try {

                        // Not cancelable, so the dialog closes only through one of its two
                        // buttons; the negative one only logs, leaving both settings buttons
                        // disabled.
                        new AlertDialog.Builder(context)
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setTitle(R.string.permisson_dialog_title)
                                .setMessage(R.string.permisson_dialog_message)
                                .setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        MyLog.info("Hole Permission");
                                        // The list is captured by the listener; the answer comes
                                        // back in onRequestPermissionsResult with
                                        // REQUESTCODE_ASK_MULTIPLE_PERMISSIONS.
                                        getPermission(permissionsList);
                                    }
                                })
                                .setNegativeButton(R.string.universaltext_beenden, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        MyLog.info("Beenden da keine Permission");
                                    }
                                }).show();
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                    // Leaves permissionOK unchanged, so the buttons stay disabled until the result
                    // callback runs.
                    return;
                }
                // All storage permissions are already granted, so the flag is set and startRoutine
                // now takes its enabling branch instead of calling back here.
                permissionOK = true;
                MyLog.info("Alle Premissions vorhanden");
                startRoutine();
            } else {
                MyLog.info("Premission Not Required Less than MarshMallow Version");
                // Below API 23 permissions are granted at install, so the flag is set without
                // asking.
                permissionOK = true;
                startRoutine();
            }
        }


        /**
         * On API 23 and higher a missing permission is added to the list and the rationale flag is
         * returned; a granted one gives false and leaves the list alone. Below API 23 it returns
         * true and adds nothing. Example: WRITE granted, READ missing yields a list with READ
         * only.
         */
        private boolean addPermission(List<String> permissionsList, String permission) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(permission);

                    // Check for Rationale Option
                    return shouldShowRequestPermissionRationale(permission);
                }
                return false;
            }
            return true;
        }



        @Override
        public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
            // Only this fragment's request code is evaluated here; other codes go to the
            // superclass, and startRoutine runs after either branch.
            switch (requestCode) {
                case REQUESTCODE_ASK_MULTIPLE_PERMISSIONS:
                    Map<String, Integer> perms = new HashMap<>();

                    perms.put(android.Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
                    perms.put(android.Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
                    perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                    perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                    perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                    // grantResults is parallel to permissions. Any permission missing from the
                    // result keeps the GRANTED value preset above, so apart from an empty result,
                    // only permissions actually returned in this result can fail the check below.
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    // An empty grantResults fails the check, so an interrupted request counts as
                    // denied.
                    if (grantResults.length > 0 &&
                            (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                                    (perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                                    (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                        MyLog.info("Premission OK");
                        permissionOK = true;
                    } else {
                        // On API 23 and higher a denial clears the flag; below it the flag is set
                        // anyway.
                        if (Build.VERSION.SDK_INT >= 23) {
                            MyLog.info("Premission Denied");
                            permissionOK = false;

                        } else {
                            MyLog.info("Premission Not Required Less than MarshMallow Version");
                            permissionOK = true;
                        }
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            // Re-enters the flow with the new flag: granted enables the buttons, while denied
            // calls askForPermission again and shows the dialog once more.
            startRoutine();
        }



    }

    /**
     * Offers an ad-removal purchase and three further purchases, each passed to BillingActivity as
     * an index from 0 to 3, and retitles the ad button from "pref_key_remove_ads".
     */
    public static class MoneyPreferenceFragment extends PreferenceFragment {

        private Context context;
        private Preference button_buy_remove_ads;
        private SharedPreferences sharedPref;
        private Preference button_buy_spende_1;
        private Preference button_buy_spende_2;
        private Preference button_buy_spende_3;


        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            int addresse;

            String intent_options = getArguments().getString("settings");
            // Loads pref_money only when the "settings" argument equals "prefs_money", ignoring
            // case.
            addresse = "prefs_money".equalsIgnoreCase(intent_options) ? R.xml.pref_money : -1;

            context = getActivity();
            sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            addPreferencesFromResource(addresse);

            button_buy_remove_ads = findPreference("pref_key_buy_remove_ads");
            button_buy_remove_ads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call Buy Remove Ads");
                    // Index 0 belongs to the ad-removal item; the three "spende" buttons below
                    // pass 1, 2 and 3.
                    BillingActivity.activityStart(getActivity(), 0);
                    return true;
                }
            });

            button_buy_spende_1 = findPreference("pref_key_buy_spende_1");
            button_buy_spende_1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call Buy Spende 1");
                    BillingActivity.activityStart(getActivity(), 1);
                    return true;
                }
            });

            button_buy_spende_2 = findPreference("pref_key_buy_spende_2");
            button_buy_spende_2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call Buy Spende 2");
                    BillingActivity.activityStart(getActivity(), 2);
                    return true;
                }
            });

            button_buy_spende_3 = findPreference("pref_key_buy_spende_3");
            button_buy_spende_3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call Buy Spende 3");
                    BillingActivity.activityStart(getActivity(), 3);
                    return true;
                }
            });


        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is active only while the fragment is resumed; calling updateUI here
            // also picks up changes made while it was paused, for example after returning from
            // BillingActivity.
            sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
            updateUI();
        }

        @Override
        public void onPause() {
            super.onPause();
            sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }


        /**
         * Kept in a field because SharedPreferences holds its listeners only weakly; without a
         * strong reference it could be collected and stop firing.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
                // Objects.equals also accepts a null key without throwing.
                if (Objects.equals(key, "pref_key_remove_ads")) {
                    updateUI();
                }
            }
        };

        private void updateUI() {
            // An absent key reads as false, so the default purchase title is shown until the flag
            // is stored.
            if (sharedPref.getBoolean("pref_key_remove_ads", false)) {
                button_buy_remove_ads.setTitle(getString(R.string.billingActivity_UI_Title_removeAds));
            } else {
                button_buy_remove_ads.setTitle(getString(R.string.preferences_money_removeads_title));
            }

        }

    }

    /**
     * Each button starts another screen, except rating, which first asks for confirmation in a
     * dialog.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment  {

        private Context context;
        private SharedPreferences sharedPref;
        private Preference button_changelog;
        private Preference button_privacy;
        private Preference button_apprate;
        private Preference button_thanks;
        private Preference button_about;

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            int addresse;

            String intent_options = getArguments().getString("settings");
            // Loads pref_general only when the "settings" argument equals "prefs_general",
            // ignoring case.
            addresse = "prefs_general".equalsIgnoreCase(intent_options) ? R.xml.pref_general : -1;

            context = getActivity();
            sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            addPreferencesFromResource(addresse);


            button_changelog = findPreference("pref_key_changelog");
            button_changelog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call Changelog");
                    ChangelogActivity.activityStart(getActivity());
                    return true;
                }
            });

            button_privacy = findPreference("pref_key_privacy");
            button_privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call Privacy");
                    // Starts the privacy screen with true as its second argument.
                    PrivacyActivity.activityStart(getActivity(), true);
                    return true;
                }
            });

            button_apprate = findPreference("pref_key_rate");
            button_apprate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call AppRate");
                    // Goes through a confirmation dialog; the store page opens only after the user
                    // presses OK.
                    startPlayStore();
                    return true;
                }
            });

            button_thanks = findPreference("pref_key_thanks");
            button_thanks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call Thanks");
                    ThanksActivity.activityStart(getActivity());
                    return true;
                }
            });

            button_about = findPreference("pref_key_about");
            button_about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call About");
                    AboutActivity.activityStart(getActivity());
                    return true;
                }
            });


        }

        private void startPlayStore() {
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.rate_dialog_message)
                    .setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MyLog.info("Nochmal User auswählen");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                        }
                    })
                    .setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MyLog.info("Will nict bewerten");
                        }
                    }).show();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registration is tied to onResume and onPause, so the listener is active only while
            // the fragment is visible.
            sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        @Override
        public void onPause() {
            super.onPause();
            sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {


            }
        };

        private void restartApp() {
            MyLog.info("");
            Intent i = getActivity().getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    /**
     * Resets stored hint flags and applies a language switch when "pref_key_force_english"
     * changes, offering a restart so running screens pick up the new locale.
     */
    public static class ErweitertPreferenceFragment extends PreferenceFragment {

        private Context context;
        private SharedPreferences sharedPref;
        private Preference button_reset_hints;


        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            int addresse;

            String intent_options = getArguments().getString("settings");
            // Loads pref_erweitert only when the "settings" argument equals "prefs_erweitert",
            // ignoring case.
            addresse = "prefs_erweitert".equalsIgnoreCase(intent_options) ? R.xml.pref_erweitert : -1;

            context = getActivity();
            sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            addPreferencesFromResource(addresse);


            button_reset_hints = findPreference("pref_key_reset_hints");
            button_reset_hints.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call Reset Hints");
                    clearPrefHelp();
                    return true;
                }
            });


        }

        /**
         * Removes all six hint keys in one edit, so later reads of them return their defaults;
         * apply writes in the background, so the toast appears at once.
         */
        private void clearPrefHelp() {
            sharedPref.edit()
                    .remove("pref_key_help_1")
                    .remove("pref_key_help_2")
                    .remove("pref_key_help_3")
                    .remove("pref_key_help_4")
                    .remove("pref_key_help_5")
                    .remove("pref_key_help_6")
                    .apply();
            Toast.makeText(context, R.string.universaltext_erfolgreich, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener below reacts only while the fragment is resumed, because registration
            // is tied to onResume and onPause.
            sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        @Override
        public void onPause() {
            super.onPause();
            sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {

                // Only the force-English switch is handled; true selects "en", false selects "de".
                if (Objects.equals(key, "pref_key_force_english")) {
                    if (sharedPref.getBoolean("pref_key_force_english", false)) {
                        // The locale is stored through LocaleHelper at once; screens already open
                        // keep their text until recreated, hence the restart dialog below.
                        LocaleHelper.setLocale(context, "en");
                    } else {
                        LocaleHelper.setLocale(context, "de");
                    }

                    // The dialog uses the activity stored in context, so it shows on top of the
                    // settings screen.
                    new AlertDialog.Builder(context)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.settingsactivity_dialog_language_title)
                            .setMessage(R.string.settingsactivity_dialog_language_message)
                            .setPositiveButton(R.string.universaltext_neustart, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    MyLog.info("Neustart der App");
                                    restartApp();
                                }
                            })
                            .setNegativeButton(R.string.universaltext_spaeter_neustart, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    MyLog.info("Will kein Neustart");
                                }
                            }).show();
                }

            }
        };

        private void restartApp() {
            MyLog.info("");
            Intent i = getActivity().getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
            // NEW_TASK together with CLEAR_TASK removes the existing task, so every screen is
            // created again and passes through attachBaseContext with the new locale.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

}
