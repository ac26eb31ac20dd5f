/*
 * Offers backup and restore of two local databases, a general one and an event one, from a
 * settings screen. SettingsFragment sends both buttons, and switching on the auto-backup
 * preference, through checkPermission. That method first secures runtime storage permission, then
 * on Android 11 and above a persisted document-tree directory, and only then runs the requested
 * action. Each permission step is asynchronous (a dialog, a system permission request or a tree
 * picker), and its callback re-enters checkPermission with the backup and restore flags kept in
 * fields, so the flow resumes where it stopped. Restore copies the backup files over the live
 * databases, runs UpdateDB when the general database came back, then shows a toast and stops
 * Service_HomeTrainer; the static backupDatenbank copies in the other direction.
 */
package com.nordabex.myhomefit.Activity.Settings;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.BackgroundTask.UpdateDB;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Base;
import com.nordabex.myhomefit.Database.Database_External;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Service_HomeTrainer;
import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.joda.time.LocalDateTime;

public class SettingsActivity_DataBackup extends BaseActivity {

    /**
     * Uses Constants.REQUESTCODE_SETTINGSACTIVITY_DATABACKUP so that the caller can tell this
     * screen's result apart from others.
     */
    public static void activityStart(AppCompatActivity activity) {
        Intent myIntent = new Intent(activity, SettingsActivity_DataBackup.class);
        activity.startActivityForResult(myIntent, Constants.REQUESTCODE_SETTINGSACTIVITY_DATABACKUP);
    }

    // ---> Start of Life Cycle
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // replace keeps a single SettingsFragment in the container. It runs on every onCreate,
        // including recreation after a configuration change.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settings, new SettingsFragment());
        transaction.commit();
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.settings_databackup_activity_title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onMyAdLoaded() {
    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError adError) {
    }

    @Override
    protected void onMyAdClosed() {
    }

    /**
     * Both ad view ids return 0 and the ad and permission hooks of BaseActivity stay empty. The
     * fragment below handles its own storage permissions.
     */
    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected void onPermissionFileFinished(boolean permissionOK) {
    }

    @Override
    protected void onPermissionBLEFinished(boolean permission30_OK) {
    }

    @Override
    protected void onPermissionOverlayFinished() {
    }

    // ---> Ende of Life Cycle

    public static class SettingsFragment extends PreferenceFragmentCompat {

        private FragmentActivity context;
        private SharedPreferences sharedPref;
        private Preference button_backup;
        private Preference button_restore;

        /**
         * These request codes separate the fragment's runtime-permission result and tree-picker
         * result from other callbacks.
         */
        private static final int REQUESTCODE_ASK_MULTIPLE_PERMISSIONS = 124;
        public static final int REQUESTCODE_ASK_TREE_PERMISSIONS = 1330;
        /**
         * permissionOK covers runtime storage permission, and permission11OK covers the persisted
         * tree directory on Android 11 and above. Every trigger resets both to false, so each
         * action checks again from the start.
         */
        private boolean permission11OK;
        private boolean permissionOK;
        /**
         * backup and restore remember the requested action across the asynchronous permission
         * steps. When both are false, the chain ends by only showing the save path.
         */
        private boolean backup;
        private boolean restore;

        // -------------- Start PreferenceChangeListener -------------------------
        private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener =
                (sharedPreferences, key) -> {
                    // Only switching auto backup on starts the permission chain. It passes neither
                    // action flag, so the chain ends in the dialog that shows the save path;
                    // switching the preference off does nothing here.
                    MyLog.info("Key: " + key);
                    if (Objects.equals(key, "pref_key_backup_auto")) {
                        if (sharedPreferences.getBoolean("pref_key_backup_auto", false)) {
                            permissionOK = false;
                            permission11OK = false;
                            checkPermission(false, false);
                        }
                    }
                };
        // -------------- Ende PreferenceChangeListener --------------------------

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // Inflated before findPreference so that the buttons exist.
            setPreferencesFromResource(R.xml.pref_data_sync, s);

            context = getActivity();
            if (context == null) {
                MyLog.error("Error");
                return;
            }
            sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            // Backup
            button_backup = findPreference("pref_key_backup");
            // A missing button closes the host activity and stops the wiring, so the restore
            // button would never get a listener.
            if (button_backup == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }
            // Both flags are cleared before every click, so a grant from an earlier run is
            // confirmed again rather than reused from state.
            button_backup.setOnPreferenceClickListener(preference -> {
                MyLog.info("Call Backup");
                permissionOK = false;
                permission11OK = false;
                checkPermission(true, false);
                return true;
            });

            // Restore
            button_restore = findPreference("pref_key_restore");
            if (button_restore == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }
            // Same reset as for backup, but the chain is started with the restore flag set.
            button_restore.setOnPreferenceClickListener(preference -> {
                MyLog.info("Call Restore");
                permissionOK = false;
                permission11OK = false;
                checkPermission(false, true);
                return true;
            });

        }

        @Override
        public void onResume() {
            super.onResume();
            sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        @Override
        public void onPause() {
            super.onPause();
            sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }


        /**
         * Serves as the single resumable step of the permission chain. Each call stores the action
         * flags, then either starts the next missing permission step and returns, or performs the
         * action once every required grant holds. Below Android 11 permission11OK is never
         * checked, so permissionOK alone lets the call through.
         */
        private void checkPermission(boolean b_backup, boolean b_restore) {
            backup = b_backup;
            restore = b_restore;

            // --> Get File Permissions
            if (!permissionOK) {
                askForPermission();
                return;
            } else {
                // On Android 11 and above the directory grant is checked only after permissionOK,
                // which askForPermission sets at once on those versions.
                if ((!permission11OK) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
                    getDirectoryAction();
                    return;
                }
            }

            // Ab Android 11 der gewaehlte Scoped-Directory-Pfad
            String path = getString(R.string.app_name);
            // On Android 11 and above the shown path is the chosen tree directory; older versions
            // show the app name string instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                path = FilePermissionAndroid11.getDirectoryPath(context);
            }

            // The path is placed into the export message using the device locale. The same text
            // serves both the backup confirmation and the status dialog.
            String message = String.format(Locale.getDefault(), getString(R.string.event_activity_export_dialog_message), path);
            // Restore goes ahead when at least one of the two backup files exists in the
            // directory. When neither exists, the method returns without any message.
            if (restore) {
                if (FilePermissionAndroid11.isFileExist(context, "myHomeFIT_Allgemein_backup.db") ||
                        FilePermissionAndroid11.isFileExist(context, "myHomeFIT_Event_backup.db")) {
                    // existiert Datei
                    checkRestorDatenbank();
                }
            } else {
                // With neither flag set, as after enabling auto backup, only an information dialog
                // with the path is shown.
                if (backup) {
                    backup(message);
                } else {
                    // nur Status -> Save Path
                    new MaterialAlertDialogBuilder(getActivity())
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(R.string.settings_databackup_activity_title)
                            .setMessage(message)
                            .setPositiveButton(getString(R.string.universaltext_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    MyLog.info("Okay ausgew\u00e4hlt");
                                }
                            })
                            .show();
                }
            }
        }

        /**
         * Asks for confirmation before copying. OK calls backupDatenbank with both the result
         * dialog and the toast enabled, and Cancel only logs.
         */
        private void backup(String message) {
            MyLog.info("");

            Activity activity = getActivity();
            // getActivity returns null once the fragment is detached, and then no dialog is shown.
            if (activity == null) {
                MyLog.info("Error: activity == null");
                return;
            }

            new MaterialAlertDialogBuilder(activity)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.settings_databackup_activity_title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.universaltext_ok), (dialog, which) -> {
                        MyLog.info("Backup ausgew\u00e4hlt");
                        backupDatenbank(activity, true, true);
                    })
                    .setNegativeButton(R.string.universaltext_abbruch, (dialog, which) -> MyLog.info("Backup Abbruch"))
                    .show();
        }

        /**
         * Checks the files again and closes both databases before the dialog opens. It asks before
         * overwriting, and No leaves the current data as it is.
         */
        private void checkRestorDatenbank() {
            MyLog.info("");

            if (FilePermissionAndroid11.isFileExist(context, "myHomeFIT_Allgemein_backup.db") ||
                    FilePermissionAndroid11.isFileExist(context, "myHomeFIT_Event_backup.db")) {

                MyLog.info("Database_Allgemein Extern vorhanden");
                new Database_Allgemein_Base(getActivity()).closeAllOpenDatabase();
                new Database_Event(getActivity()).closeAllOpenDatabase();

                new MaterialAlertDialogBuilder(context)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(R.string.database_restore_title)
                        .setMessage(R.string.database_restore_message)
                        .setPositiveButton(getString(R.string.universaltext_ja), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MyLog.info("Restore Database_Allgemein");
                                dialog.dismiss();
                                restoreDatenbank();
                            }
                        })
                        .setNegativeButton(getString(R.string.universaltext_nein), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MyLog.info("Kein Restore Database_Allgemein");
                            }
                        })
                        .show();
            }
        }

        /**
         * Copies each backup file over its live database separately, so a failure in one does not
         * stop the other. The outcome is encoded in ret as 2 for the general database plus 1 for
         * the event database. For example, a failed general restore and a successful event restore
         * give 1, and two successes give 3.
         */
        private void restoreDatenbank() {
            MyLog.info("");

            Database_Allgemein_Base dbb = new Database_Allgemein_Base(getActivity());
            Database_Event dbe = new Database_Event(getActivity());

            // checkDBUpdate is read before and after the copy, and the values are only logged so
            // the latest entry times can be compared.
            LocalDateTime today = dbb.checkDBUpdate();
            LocalDateTime dbeDate1 = dbe.checkDBUpdate();
            MyLog.info("Letzer Algemein-DB Eintrag vor ueberschrieben: " + today);
            MyLog.info("Letzer Event-DB Eintrag vor ueberschrieben: " + dbeDate1);
            // Both databases are closed again after these reads and before restoreDb overwrites
            // their files.
            dbb.closeAllOpenDatabase();
            dbe.closeAllOpenDatabase();

            // 2 = Allgemein-DB, +1 = Event-DB wieder hergestellt
            int ret = 0;
            if (Database_External.restoreDb(context, "myHomeFIT_Allgemein_backup.db", "myHomeFIT_Allgemein")) {
                // backupDatenbank writes the shared settings into the general database through
                // updateShared. So after that database is restored, getShared is called and the
                // AktivSettings cache is cleared.
                dbb.getShared();
                AktivSettings.getInstance().clearAll();
                MyLog.info("Restore Database_Allgemein erfolgreich");
                ret = 2;
            } else {
                MyLog.info("Restore Database_Allgemein NICHT erfolgreich");
            }

            if (Database_External.restoreDb(context, "myHomeFIT_Event_backup.db", "myHomeFIT_Event")) {
                MyLog.info("Restore Database_Event erfolgreich");
                ret++;
            } else {
                MyLog.info("Restore Database_Event NICHT erfolgreich");
            }

            today = dbb.checkDBUpdate();
            dbeDate1 = dbe.checkDBUpdate();
            MyLog.info("Letzer Algemein-DB Eintrag nach Ueberschreiben: " + today);
            MyLog.info("Letzer Event-DB Eintrag nach Ueberschreiben: " + dbeDate1);

            // ret 3 and ret 2 run UpdateDB first, because the general database was replaced. ret 1
            // goes straight to finishRestore. ret 0 shows no toast and leaves the service running.
            if (ret == 3) {
                MyLog.info("Restore Alle Datenbanken erfolgreich");
                afterRestoreUpdateDB(ret);
            } else if (ret == 2) {
                MyLog.info("Restore NUR Allgemein DB wieder hergestellt");
                afterRestoreUpdateDB(ret);
            } else if (ret == 1) {
                MyLog.info("Restore NUR Event DB wieder hergestellt");
                finishRestore(ret);
            } else {
                MyLog.info("KEINE DB wieder hergestellt");
            }
        }

        /**
         * finishRestore is passed to UpdateDB as its callback, so the toast and the service stop
         * come from that callback and not right here.
         */
        private void afterRestoreUpdateDB(int ret_db) {
            // --> Check ob neue Stelleungen in DB vorhanden
            new UpdateDB(getActivity(), 0, () -> finishRestore(ret_db)).execute();
        }

        /**
         * Chooses the toast that matches ret_db and then stops Service_HomeTrainer. Any other
         * value only logs, but still stops the service.
         */
        private void finishRestore(int ret_db) {
            if (ret_db == 3) {
                MyLog.info("Restore Alle Datenbanken erfolgreich");
                Toast.makeText(context, R.string.database_restore_toast_io, Toast.LENGTH_SHORT).show();
            } else if (ret_db == 2) {
                MyLog.info("Restore NUR Allgemein DB wieder hergestellt");
                Toast.makeText(context, R.string.database_restore_only_allgemein_db_toast_io, Toast.LENGTH_SHORT).show();
            } else if (ret_db == 1) {
                MyLog.info("Restore NUR Event DB wieder hergestellt");
                Toast.makeText(context, R.string.database_restore_only_event_db_toast_io, Toast.LENGTH_SHORT).show();
            } else {
                MyLog.info("KEINE DB wieder hergestellt");
            }
            Service_HomeTrainer.stopService(getActivity());
        }

        /**
         * Converts the list to an array for requestPermissions, and the answer arrives in
         * onRequestPermissionsResult under REQUESTCODE_ASK_MULTIPLE_PERMISSIONS. Below Android 6
         * nothing is requested.
         */
        private void getPermission(List<String> premissionToAsk) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] perm2 = new String[premissionToAsk.size()];
                perm2 = premissionToAsk.toArray(perm2);
                requestPermissions(perm2, REQUESTCODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }

        /**
         * Runtime storage permissions are requested only from Android 6 up to, but not including,
         * Android 11. On every other version permissionOK is set directly and the chain continues.
         */
        private void askForPermission() {
            MyLog.info("");
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                List<String> permissionsNeeded = new ArrayList<>();
                List<String> permissionsList = new ArrayList<>();
                // permissionsList collects each storage permission that is not yet granted,
                // whatever addPermission returns.
                if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
                    permissionsNeeded.add("Read Storage");
                if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    permissionsNeeded.add("Write Storage");

                // An explanation dialog comes before the system request and can't be dismissed
                // outside its buttons. Its quit button only logs, which leaves permissionOK false
                // until the next trigger.
                if (permissionsList.size() > 0) {
                    try {
                        new MaterialAlertDialogBuilder(context)
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setTitle(R.string.permisson_dialog_title)
                                .setMessage(R.string.permisson_storage_dialog_message)
                                .setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        MyLog.info("Hole Permission");
                                        getPermission(permissionsList);
                                    }
                                })
                                .setNegativeButton(R.string.universaltext_beenden, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        MyLog.info("Beenden da keine Permission");
                                    }
                                })
                                .show();
                    } catch (Exception e) {
                        MyLog.error(e.getMessage());
                    }
                } else {
                    // Both permissions are already granted, so the chain moves on to the directory
                    // step or the action without asking.
                    permissionOK = true;
                    MyLog.info("Alle Premissions vorhanden");
                    checkPermission(backup, restore);
                }
            } else {
                MyLog.info("Premission Not Required Less than MarshMallow Version");
                permissionOK = true;
                checkPermission(backup, restore);
            }
        }

        /**
         * Adds a permission that is not granted to the list, then returns whether the system
         * suggests showing a rationale for it. A granted permission returns false without being
         * added, and below Android 6 the method returns true without adding.
         */
        private boolean addPermission(List<String> permissionsList, String permission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(permission);
                    return shouldShowRequestPermissionRationale(permission);
                }
                return false;
            }
            return true;
        }

        // Verzeichnis ueber eine persistierte Tree-Uri-Berechtigung festlegen
        public void getDirectoryAction() {
            // Voraussetzung fuer Scoped Directory Access
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return;
            }

            // A persisted tree uri that still has access lets the chain continue without a prompt.
            // A uri that lost access has its persisted grant released, so the user picks a
            // directory again.
            Uri uri = FilePermissionAndroid11.getDirectoryFromPersistedUriPermissions(context);
            if (uri != null) {
                if (FilePermissionAndroid11.isDirectoryHasPermission(context)) {
                    permission11OK = true;
                    checkPermission(backup, restore);
                    return;
                } else {
                    MyLog.info("No Permission -> Clear Uri");
                    context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            MyLog.info("Info Tree Permission");

            // Explains why a directory is needed before the system picker opens. Cancel only logs,
            // so the action is dropped until the next trigger.
            new MaterialAlertDialogBuilder(context)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.permisson_tree_storage_dialog_message)
                    .setPositiveButton(getString(R.string.universaltext_ok), (dialog, which) -> {
                        MyLog.info("Ok ausgewaehlt");
                        askTreePermission();
                    })
                    .setNegativeButton(R.string.universaltext_abbruch, (dialog, which) -> MyLog.info("Cancel Abbruch"))
                    .show();
        }

        private void askTreePermission() {
            MyLog.info("");

            // Voraussetzung fuer Scoped Directory Access
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return;
            }

            // ACTION_OPEN_DOCUMENT_TREE lets the user pick a directory, and the read and write
            // flags request access to it. The choice returns in onActivityResult under
            // REQUESTCODE_ASK_TREE_PERMISSIONS.
            Intent permIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            permIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(permIntent, REQUESTCODE_ASK_TREE_PERMISSIONS);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            MyLog.info("");

            // Only a successful tree pick with data marks the directory as granted. A cancelled
            // pick, or any other request code, re-enters checkPermission with permission11OK still
            // false, which on Android 11 and above shows the directory dialog again.
            if (requestCode == REQUESTCODE_ASK_TREE_PERMISSIONS && resultCode == Activity.RESULT_OK && resultData != null) {
                // get the URI that points to the selected directory
                Uri uri = resultData.getData();

                if (uri == null) {
                    MyLog.info("Uri==null");
                    Toast.makeText(getActivity(), R.string.settings_activity_toast_datenbank_fehler, Toast.LENGTH_LONG).show();
                    return;
                }

                // save the selected directory Uri
                FilePermissionAndroid11.setDirectoryFromPersistedUriPermissions(context, uri);

                // The uri is stored before the flag is set, so the re-entered checkPermission and
                // the path lookup in it can read the new directory.
                permission11OK = true;
                checkPermission(backup, restore);
                return;
            }
            checkPermission(backup, restore);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUESTCODE_ASK_MULTIPLE_PERMISSIONS) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else {
                // The map starts each listed permission at 0, which equals
                // PackageManager.PERMISSION_GRANTED, and then overwrites entries with the actual
                // results. A permission absent from this request, such as ACCESS_FINE_LOCATION
                // here, therefore counts as granted.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.INTERNET, 0);
                perms.put(Manifest.permission.ACCESS_NETWORK_STATE, 0);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // Check for ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0
                        && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Reached when results are present and all three checked entries are granted.
                    // An empty grantResults, as after an interrupted request, always falls to the
                    // else branch.
                    MyLog.info("Premission OK");
                    permissionOK = true;
                } else {
                    // Requests are only sent from Android 6 on, so the lower-version branch sets
                    // permissionOK without any check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MyLog.info("Premission Denied");
                        Toast.makeText(context, R.string.permisson_not_allowed_message, Toast.LENGTH_LONG).show();
                        permissionOK = false;
                    } else {
                        MyLog.info("Premission Not Required Less than MarshMallow Version");
                        permissionOK = true;
                    }
                }
            }
            // checkPermission runs after every result, including other request codes. After a
            // denial permissionOK is false, so the chain shows the storage explanation dialog
            // again.
            checkPermission(backup, restore);
        }

    }

    /**
     * Copies both databases to the backup location. ret is true only when both copies succeed, and
     * the non-short-circuit & runs the general backup even after the event backup fails.
     * showErgebnis is passed to each backupDatabase, showErgebnisToast only gates the success
     * toast, and a failure toast is always shown.
     */
    public static void backupDatenbank(Activity activity, boolean showErgebnis, boolean showErgebnisToast) {
        MyLog.info("");

        // Shared-Einstellungen vor dem Backup in die DB schreiben
        Database_Allgemein_Base dbb = new Database_Allgemein_Base(activity);
        // Writes the shared settings into the general database so that they travel with the backup
        // file.
        dbb.updateShared();

        // Both databases are closed before the static backupDatabase calls copy their files.
        dbb.closeAllOpenDatabase();
        Database_Event dbe = new Database_Event(activity);
        dbe.closeAllOpenDatabase();
        boolean ret = Database_Event.backupDatabase(activity, showErgebnis) & Database_Allgemein_Base.backupDatabase(activity, showErgebnis);

        if (ret) {
            MyLog.info("Database backup finished");
            if (showErgebnisToast) {
                showToast(activity, R.string.settings_activity_toast_datenbank_gesichert);
            }
        } else {
            showToast(activity, R.string.settings_activity_toast_datenbank_fehler);
        }
    }
}
