/*
 * Provides a debug settings screen whose preference fragment packages the app's cache log files
 * and offers them for sending by mail. A send request runs through startSendLog, which is called
 * again after each permission step: legacy storage permissions below Android 11, then a stored
 * document-tree folder from Android 11, then copySendLog. copySendLog builds Base64-encoded copies
 * of the logs, zips them, copies the zip out of the cache, and hands it to executeSendLog, which
 * opens a share chooser. The permissionOK and permission11OK flags carry progress between those
 * calls. Toggling the debug preference offers an app restart through MainActivity.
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
import android.os.Environment;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

@SuppressWarnings("FieldCanBeLocal")
public class SettingsActivity_Debug extends BaseActivity {



    /**
     * Launches this screen for a result, so the caller's onActivityResult receives
     * Constants.REQUESTCODE_SETTINGSACTIVITY_DEBUG when it closes.
     */
    public static void activityStart(AppCompatActivity context) {
        Intent i = new Intent(context, SettingsActivity_Debug.class);
        context.startActivityForResult(i, Constants.REQUESTCODE_SETTINGSACTIVITY_DEBUG);
    }

    protected void onPermissionOverlayFinished() {

    }

    protected void onPermissionFileFinished(boolean permissionOK) {

    }

    protected void onPermissionBLEFinished(boolean permissionOK) {

    }

    /**
     * Returns 0 here and in getMyAdViewId, so this screen supplies no ad container or ad view
     * resource id; the ad callbacks around them are left empty to match.
     */
    protected int getMyAdViewContainerId() {
        return 0;
    }

    protected int getMyAdViewId() {
        return 0;
    }

    protected void onMyAdFailedToLoad(LoadAdError error) {

    }

    protected void onMyAdLoaded() {

    }

    protected void onMyAdClosed() {

    }

    protected int getToolbarTitleId() {
        return R.string.settings_debug_activity_title;
    }

    /**
     * Reuses the general settings layout; onCreate relies on it holding the R.id.settings
     * container that receives the fragment.
     */
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
    }

    /**
     * Preference screen holding the debug switch and the send-log entry. All state for the send
     * flow lives in its instance fields, so a new fragment instance starts with both permission
     * flags false and repeats the checks.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Host activity captured in onCreatePreferences; used for strings, dialogs, file locations
         * and finish().
         */
        private FragmentActivity context;
        private SharedPreferences sharedPref;
        /**
         * Set once legacy storage permissions are granted or not needed; while it is false,
         * startSendLog asks for them.
         */
        private boolean permissionOK;
        /**
         * These request codes tell onRequestPermissionsResult and onActivityResult which request
         * is being answered: 124 for runtime storage permissions, 1330 for the folder picker.
         */
        private static final int REQUESTCODE_ASK_MULTIPLE_PERMISSIONS = 124;
        public static final int REQUESTCODE_ASK_TREE_PERMISSIONS = 1330;
        /**
         * Set once an Android 11+ document-tree folder with access is known; until then
         * startSendLog routes through getDirectoryAction.
         */
        private boolean permission11OK;

        /**
         * Kept in a field so the same instance is registered in onResume and unregistered in
         * onPause, and stays reachable while registered.
         */
        private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the debug switch is handled and other keys are ignored. The message
                // reflects the new value, which is read back from the preferences.
                if (Objects.equals(key, "pref_key_debug")) {

                    String aus_message = context.getString(R.string.settings_activity_debug_daten_off_dialog_message);
                    String an_message = context.getString(R.string.settings_activity_debug_daten_on_dialog_message);
                    String message;

                    if (sharedPreferences.getBoolean("pref_key_debug", false)) {
                        message = an_message;
                    } else {
                        message = aus_message;
                    }

                    //Alert Dialog Builder
                    AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(context)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(context.getString(R.string.settings_activity_debug_daten_dialog_title))
                            .setMessage(message)
                            .setPositiveButton(R.string.universaltext_neustart, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MyLog.info("Neustart der App");
                                    // Restarting recreates MainActivity in a cleared task and
                                    // closes this screen.
                                    restartApp();
                                }
                            })
                            .setNegativeButton(R.string.universaltext_spaeter_neustart, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining only logs; the new preference value is already
                                    // stored.
                                    MyLog.info("Will kein Neustart");

                                }
                            });

                    alertDialogBuilder.show();

                }
            }
        };

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflate first so findPreference below can find pref_key_send_debug.
            setPreferencesFromResource(R.xml.pref_debug, rootKey);

            context = getActivity();
            // Without a host activity the method returns before sharedPref and the click handler
            // are set up.
            if (context == null) {
                MyLog.error("Error");
                return;
            }
            sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            Preference sendLog = findPreference("pref_key_send_debug");
            // A missing send entry closes the whole debug screen.
            if (sendLog == null) {
                MyLog.error("Error");
                context.finish();
                return;
            }

            sendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    MyLog.info("Call Send Debug");
                    startSendLog();
                    // Returning true marks the click as handled.
                    return true;
                }
            });


        }

        /**
         * Central step of the send flow, called again after each permission step completes. It
         * does nothing unless the debug switch is on. The order is the legacy permission check
         * first, then on Android 11+ the folder grant, then copySendLog. Below Android 11
         * permission11OK has no effect, because the version check sends control straight to
         * copySendLog.
         */
        private void startSendLog() {
            MyLog.info("");

            if (!sharedPref.getBoolean("pref_key_debug", false))
                return;

            if (permissionOK) {
                if (!permission11OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    getDirectoryAction();
                else
                    copySendLog();
            } else {
                askForPermission();
            }
        }


        /**
         * Builds and sends the debug archive. On Android 11+ it proceeds only if a folder grant is
         * stored. Below that it needs mounted, writable external storage and a MyHomeFIT folder at
         * its root. Every failure shows a toast and returns without sending.
         */
        private void copySendLog() {
            MyLog.info("");
            boolean writeSuccessful=false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Uri uri = FilePermissionAndroid11.getDirectoryFromPersistedUriPermissions(context);
                // No stored folder grant; startSendLog normally sets one up through
                // getDirectoryAction first.
                if (uri == null) {
                    MyLog.info("uri==null");
                    Toast.makeText(getActivity(), context.getString(R.string.universaltext_error_ups), Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    // We can read and write the media
                    writeSuccessful = true;
                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    // We can only read the media
                }

                // A read-only or absent medium leaves writeSuccessful false.
                if (!writeSuccessful) {
                    MyLog.error("Kein beschreibbares Externale Storage");
                    Toast.makeText(getActivity(), context.getString(R.string.settings_activity_debug_no_external_storage), Toast.LENGTH_LONG).show();
                    return;
                }

                // Nicht Android 11 Version utilisieren File für Ablage
                File homefitdir = new File(Environment.getExternalStorageDirectory() + "/MyHomeFIT");
                // An existing folder keeps writeSuccessful true from the mounted check; only a new
                // folder depends on mkdir succeeding.
                if (!homefitdir.exists()) {
                    writeSuccessful = homefitdir.mkdir();
                }

                if (!writeSuccessful) {
                    MyLog.error("Kein beschreibbares Externale Storage");
                    Toast.makeText(getActivity(), context.getString(R.string.settings_activity_debug_no_external_storage), Toast.LENGTH_LONG).show();
                    return;
                }
            }


                String APP_VERSION_STRING = String.valueOf(MyHomeFIT.APP_VERSION);

                // The last four digits of the epoch milliseconds become a prefix shared by every
                // encoded file of this run, e.g. 1234567890123 gives "0123".
                String mytime = String.valueOf(new Date().getTime());
                String time = mytime.substring(mytime.length() - 4, mytime.length());
                File cacheDirectory = context.getCacheDir();

                File logFile = new File(cacheDirectory + "/MyHomeFIT.log");
                // The main log must exist; without it nothing is packaged, even if older rotated
                // files are present.
                if (!logFile.exists()) {
                    MyLog.error("Kein Log-File gefunden");
                    Toast.makeText(getActivity(), context.getString(R.string.settings_activity_debug_no_logfile_found), Toast.LENGTH_LONG).show();
                    return;
                }

                // Liste der verschlüsselten Daten-Files
                List<File> filesToAdd = new ArrayList<File>();

                // Hier werden die generierten Files hinzugefuegt
                MyLog.info("Directory: " + cacheDirectory.getAbsolutePath());
                // listFiles returns null on an I/O error. In that case the loop is skipped and the
                // empty-list check below ends the method.
                File[] listofFiles = cacheDirectory.listFiles();
                if (listofFiles != null) {
                    for (File file : listofFiles) {
                        if (file != null && (!file.isDirectory())) {
                            // Case-insensitive match on the live log and its four rotated copies.
                            // The generated .crypt files and the zip do not match, so later runs
                            // do not pick them up.
                            if (   file.getName().toLowerCase().endsWith(".log")
                                    || file.getName().toLowerCase().endsWith(".old1")
                                    || file.getName().toLowerCase().endsWith(".old2")
                                    || file.getName().toLowerCase().endsWith(".old3")
                                    || file.getName().toLowerCase().endsWith(".old4")
                            ) {


                                MyLog.info("File: " + file.getAbsolutePath());

                                // Löschen ab einer Woche
                                long MYDAY = 24 * 60 * 60 * 1000;
                                // Age in milliseconds since last modification. MYDAY is
                                // 86,400,000, so files older than 604,800,000 ms (seven days) are
                                // deleted and left out of the archive.
                                long d = new Date().getTime() - file.lastModified();
                                if (d > 7 * MYDAY) {
                                    if (!file.delete())
                                        MyLog.error("error delete");
                                    continue;
                                } else {

                                    // Each matching file gets a sibling named after it plus
                                    // ".crypt", e.g. MyHomeFIT.log becomes MyHomeFIT.log.crypt.
                                    // FileOutputStream overwrites an existing one.
                                    String encryptFilePath = cacheDirectory + "/" + file.getName();
                                    String cryptFilePath = cacheDirectory + "/" + file.getName() + ".crypt";
                                    File cryptedFile = new File(cryptFilePath);

                                    try {
                                        String content = Utils.getStringFromFile(encryptFilePath);
                                        // kodieren
                                        byte[] data = content.getBytes();
                                        // NO_WRAP keeps the Base64 output on one line, so the
                                        // four-digit prefix and the payload form a single string.
                                        // content.getBytes() uses the platform default charset.
                                        String endata = Base64.encodeToString(data, Base64.NO_WRAP);
                                        // Zeitkennung voranstellen
                                        String myEncryptedText = time + endata;

                                        // try-with-resources closes the stream even if the write
                                        // fails.
                                        try (FileOutputStream outputStream = new FileOutputStream(cryptedFile)) {
                                            outputStream.write(myEncryptedText.getBytes());
                                        }

                                    } catch (IOException e) {
                                        // A read or write failure on any single file aborts the
                                        // whole export.
                                        MyLog.error("Fehler beim Verschluesseln");
                                        Toast.makeText(getActivity(), context.getString(R.string.settings_activity_debug_error_during_encrypt), Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    filesToAdd.add(cryptedFile);
                                }
                            }
                        }
                    }
                }

                // If every candidate was too old or none matched, the method returns silently with
                // no toast.
                if (filesToAdd.isEmpty())
                    return;

                // generiere die ZIP-Datei
                String zipFileName = "MyHomeFIT_Debug_" + APP_VERSION_STRING + ".zip";
                // The zip name depends only on the app version, so each run uses the same path in
                // the cache.
                String zipFilePath = cacheDirectory + File.separator + zipFileName;
                ZipFile zipFile = new ZipFile(zipFilePath);

                try {
                    // Only a ZipException is handled here; the toast reports a packing error.
                    zipFile.addFiles(filesToAdd);
                } catch (ZipException e) {
                    MyLog.error(e.getMessage());
                    Toast.makeText(getActivity(), context.getString(R.string.settings_activity_debug_error_packing), Toast.LENGTH_LONG).show();
                    return;
                }

                // Mime type setzen
                String mimeType = "application/zip";
                String extension = "zip";
                // The platform mapping is used when it knows "zip"; otherwise the literal
                // application/zip stays.
                String map = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (map != null)
                    mimeType = map;

                // The returned pathname is only logged and then passed to executeSendLog, which
                // turns it into a share Uri.
                String pathname = FilePermissionAndroid11.copyFromCacheToDirectory(context, zipFileName, mimeType, true);
                MyLog.info("filename: " + pathname);

                MyLog.info("Loesche Crypt Dateien");
                // Only the temporary .crypt copies are removed, and their delete results are
                // ignored; the original logs and the zip stay in the cache.
                for (File file : filesToAdd)
                    file.delete();

                executeSendLog(pathname);
        }

        /**
         * Wraps the zip's Uri in a one-element list for ACTION_SEND_MULTIPLE, pre-fills recipient,
         * subject and a body naming the app and version, and shows a chooser. If
         * FilePermissionAndroid11.getFileUri gives null, a toast reports the failure instead.
         */
        private void executeSendLog(String pathname) {
            MyLog.info("");

            final String myDeveloperMail = "debug@mail.example";
            ArrayList<Uri> uriList = new ArrayList<>();
            Uri zipUri = FilePermissionAndroid11.getFileUri(context,pathname);
            uriList.add(zipUri);

            if (zipUri != null) {
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{myDeveloperMail});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Logfile");
                // The version text joins APP_VERSION_STRING and APP_VERSION with a dot.
                intent.putExtra(Intent.EXTRA_TEXT, "Logfiles von " + getString(R.string.app_name) + " Version: " + MyHomeFIT.APP_VERSION_STRING+"."+MyHomeFIT.APP_VERSION);
                intent.setType("*/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                startActivity(Intent.createChooser(intent, "Send mail..."));
            } else {
                Toast.makeText(getActivity(), R.string.share_activity_Error_Generate_Image, Toast.LENGTH_LONG).show();
            }

        }



        // *************************** Android 11 oder hoeher ***********************************
        public void getDirectoryAction() {
            // Android 11+ only. If a stored folder grant still has access, it sets permission11OK
            // and calls startSendLog again. Otherwise it drops the stored grant and explains the
            // folder choice in a dialog whose OK opens the picker.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                return;

            Uri uri = FilePermissionAndroid11.getDirectoryFromPersistedUriPermissions(context);
            if (uri != null) {
                if (FilePermissionAndroid11.isDirectoryHasPermission(context)) {
                    permission11OK=true;
                    startSendLog();
                    return;
                }

                // Keine Rechte mhr dann loeschen
                MyLog.info("No Permission -> Clear Uri");
                // Releases the read and write grant on this Uri before a new folder is requested.
                context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            MyLog.info("Info Tree Permission");
            AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(context)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.permisson_tree_storage_dialog_message)
                    .setPositiveButton(getString(R.string.universaltext_ok), (dialog, which) -> {
                        MyLog.info("Ok ausgewaehlt");
                        askTreePermission();
                    })
                    .setNegativeButton(R.string.universaltext_abbruch, (dialog, which) -> {
                        // Cancel ends the flow and nothing is sent.
                        MyLog.info("Cancel Abbruch");
                    });

            alertDialogBuilder.show();
        }

        /**
         * Opens the system folder picker; the chosen tree arrives in onActivityResult under
         * REQUESTCODE_ASK_TREE_PERMISSIONS.
         */
        private void askTreePermission() {
            MyLog.info("");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Read and write flags are both requested so the granted folder can be used for
            // reading and writing.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            startActivityForResult(intent, REQUESTCODE_ASK_TREE_PERMISSIONS);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            MyLog.info("");

            // Only a successful folder pick that carries data is handled. Cancelled picks and
            // other request codes are ignored, which leaves the flow stopped.
            if ((requestCode == REQUESTCODE_ASK_TREE_PERMISSIONS) && (resultCode == Activity.RESULT_OK) && data != null) {
                Uri uri = data.getData();
                if (uri == null) {
                    MyLog.info("Uri==null");
                    Toast.makeText(getActivity(), R.string.settings_activity_toast_datenbank_fehler, Toast.LENGTH_LONG).show();
                    return;
                }
                // Persist access permissions.
                FilePermissionAndroid11.setDirectoryFromPersistedUriPermissions(context, uri);
                // The flag is set before calling startSendLog, so that call skips
                // getDirectoryAction and goes to copySendLog.
                permission11OK=true;
                startSendLog();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is active only while the fragment is resumed, so a change made while
            // this screen is paused shows no restart dialog.
            sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        @Override
        public void onPause() {
            super.onPause();
            sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        private void restartApp() {
            MyLog.info("");

            // Also starte die MainActivity
            Intent mainintent = new Intent(context, MainActivity.class);
            // NEW_TASK with CLEAR_TASK replaces the current task with a fresh MainActivity. The
            // EXIT extra is passed for MainActivity to read, and the host activity is finished
            // afterwards.
            mainintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainintent.putExtra("EXIT", true);
            startActivity(mainintent);

            context.finish();
        }

        /**
         * Requests the given storage permissions.
         *
         * @param wanted permissions to request
         */
        private void getPermission(List<String> wanted) {
            // Runtime requests exist only from Android 6. Below that nothing is requested and no
            // result callback follows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(wanted.toArray(new String[wanted.size()]), REQUESTCODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }

        private void askForPermission() {
            MyLog.info("");

            // Runtime storage permissions apply only from Android 6 up to Android 10; outside that
            // range the flag is set at once and the flow continues. Inside it, already granted
            // permissions also continue at once, while missing ones are first explained in a
            // non-cancelable dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                List<String> permissionsToWriteFile = new ArrayList<>();
                List<String> listPermissionsWantedFile = new ArrayList<>();

                if (!addPermission(listPermissionsWantedFile, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    permissionsToWriteFile.add("Read Storage");
                }
                if (!addPermission(listPermissionsWantedFile, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionsToWriteFile.add("Write Storage");
                }

                if (listPermissionsWantedFile.size() > 0) {
                    // Frage nach der Permission
                    try {
                        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity())
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setTitle(R.string.permisson_dialog_title)
                                .setMessage(context.getString(R.string.settings_activity_debug_daten_permisson_dialog_message))
                                .setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MyLog.info("Hole Permission");
                                        // The list comes from the enclosing method; the answer
                                        // arrives in onRequestPermissionsResult.
                                        getPermission(listPermissionsWantedFile);
                                    }
                                })
                                .setNegativeButton(R.string.universaltext_beenden, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MyLog.info("Beenden da keine Permission");
                                        // Declining only shows a toast. permissionOK stays false,
                                        // so the next send tap asks again.
                                        Toast.makeText(getActivity(), getString(R.string.universaltext_no_permission), Toast.LENGTH_LONG).show();
                                    }
                                });
                        builder.show();

                    } catch (Exception e) {
                        // Any failure building or showing the dialog is logged and the flow stops.
                        MyLog.error(e.getMessage());
                    }
                } else {
                    // Premission ist gesetzt
                    permissionOK = true;
                    MyLog.info("Alle Premissions vorhanden");
                    startSendLog();
                }
            } else {
                MyLog.info("Premission Not Required Less than MarshMallow Version");
                permissionOK = true;
                startSendLog();
            }
        }

        /**
         * Permission check to read and write permissions
         * @param permissionsList adds permission if check is not pass permission list.
         * @param permission Manifest.permission
         */
        private boolean addPermission(List<String> permissionsList, String permission) {

            // Adds the permission to the list when it is not granted and returns whether a
            // rationale should be shown. It returns false when the permission is already granted,
            // and true below Android 6.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.getPackageManager().checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    // Check for Rationale Option
                    permissionsList.add(permission);
                    return shouldShowRequestPermissionRationale(permission);
                }
            } else
                return true;

            return false;
        }

        /**
         * Handles the answer to the storage request, then calls startSendLog whatever the outcome
         * or request code.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
            switch (requestCode) {
                case REQUESTCODE_ASK_MULTIPLE_PERMISSIONS:
                    if (requestCode == REQUESTCODE_ASK_MULTIPLE_PERMISSIONS) {
                        // Defaults of GRANTED mean a permission missing from the results counts as
                        // granted. For example, if only WRITE was requested and denied, READ keeps
                        // its default and the denied branch still runs because of WRITE.
                        Map<String, Integer> perms = new HashMap<>();
                        perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
                        perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                        // Alle Permissions holen
                        for (int i = 0; i < permissions.length; i++) {
                            // The arrays are parallel: grantResults[i] answers permissions[i].
                            perms.put(permissions[i], grantResults[i]);
                        }

                        // Pruefe dass alle Permissions die erwartet wurden, da sind.
                        if (grantResults.length > 0
                                && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            MyLog.info("Premission OK");
                            permissionOK = true;
                        } else {
                            // Permission is Denied for the few or all of previous requested permissions
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // An empty grantResults, as when the request is interrupted, lands
                                // here too, as does a denial of either storage permission.
                                MyLog.info("Premission Denied");
                                Toast.makeText(context, R.string.permisson_not_allowed_message, Toast.LENGTH_LONG).show();
                                permissionOK = false;
                            } else {
                                permissionOK = true;
                                MyLog.info("Premission Not Required Less than MarshMallow Version");
                            }
                        }
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }

            // With permissionOK false this calls askForPermission again, so after a denial the
            // explanation dialog reappears if the debug switch is still on.
            startSendLog();
        }
    }
}
