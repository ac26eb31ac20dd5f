/*
 * Gates app start-up: a splash screen with the logo and version text, a Bluetooth check, an
 * end-of-life date check and a privacy screen that must be accepted. After that it rebuilds or
 * upgrades the fixed database and runs the asynchronous UpdateDB. It then imports a file handed
 * over by a VIEW or share intent before opening MainActivity. onResume calls startRoutine, which
 * leads through checkFixedDatabase, updateDB, onUpdateDBCompleted and checkUri to handleFileImport
 * or startMain. The fields forceShow, isError, sperreExit, updateDBAktiv, uri and importPath carry
 * state between these steps and across recreation.
 */
package com.nordabex.myhomefit.Activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ShareCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nordabex.myhomefit.BackgroundTask.UpdateDB;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Import.ImportExtProgramFile;
import com.nordabex.myhomefit.Import.ImportGPXFile;
import com.nordabex.myhomefit.Import.ImportZWOFile;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FileUtils;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.LocalDate;

public class PrivacyActivity extends BaseActivity {

	/**
	 * Bundle keys for values that onCreate reads back when the activity is recreated.
	 */
	private final static String KEY_FORCESHOW = "key_forceshow";
	private final static String KEY_TIMERSTART = "key_timerstart";
	private final static String KEY_IMPORTPATH = "key_importpath";
	private final static String KEY_URI = "key_uri";
	/**
	 * Set when the fixed database cannot be built or opened. startRoutine then stops before the
	 * database steps, and an accepted exit finishes the activity instead.
	 */
	private boolean isError = false;
	/**
	 * True while the fixed database is being rebuilt; onBackPressed ignores back presses during
	 * that time.
	 */
	private boolean sperreExit;
	/**
	 * Keeps a second UpdateDB from starting while one is running, since every onResume re-enters
	 * startRoutine.
	 */
	private boolean updateDBAktiv;
	/**
	 * Shows the privacy screen even when it was already accepted. After acceptance it skips the
	 * database steps and goes straight to startMain.
	 */
	private boolean forceShow;
	/**
	 * Computed once in onCreate, so the end-of-life state cannot change while the activity lives.
	 */
	private boolean endOfLife;
	/**
	 * Database version stored before this start, or -1 if none. It is read before
	 * checkFixedDatabase overwrites the same preference, so UpdateDB gets the pre-update value.
	 */
	private int oldDatabase;
	/**
	 * Start time in milliseconds; startMain waits until one second after it.
	 */
	private long timerStart;

	private LinearLayout privacy_activity_container_privacy;
	private AppCompatTextView privacy_activity_txt_error;
	private AppCompatTextView privacy_activity_txt_info;
	private CheckBox privacy_activity_chk_accept;

	private ConstraintLayout privacy_activity_container_logo;
	private ProgressBar privacy_activity_progressbar;
	private AppCompatImageView privacy_activity_logo_image;
	private ObjectAnimator animation;

	/**
	 * Pending import sources: a content uri, or a file path from a file-scheme VIEW intent. Both
	 * are reset once an import finishes.
	 */
	private Uri uri;
	private String importPath;
	/**
	 * Built in onCreate and used as the first part of every info text.
	 */
	private String welcome = "";

	/**
	 * Finishes this activity when a "finish_activity" broadcast arrives.
	 */
	private BroadcastReceiver broadcastReceiver;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_privacy;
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
		return R.string.privacy_activity_title;
	}

	/**
	 * The ad and permission callbacks of the base class have empty bodies here.
	 */
	@Override
	protected void onMyAdLoaded() {
	}

	@Override
	protected void onMyAdFailedToLoad(LoadAdError loadAdError) {
	}

	@Override
	protected void onMyAdClosed() {
	}

	@Override
	protected void onPermissionBLEFinished(boolean isGranted) {
	}

	@Override
	protected void onPermissionOverlayFinished() {
	}

	@Override
	protected void onPermissionFileFinished(boolean isGranted) {
	}

	// Activity wird gestartet
	public static void activityStart(@NonNull Activity activity, boolean forceShow) {
		// Starts for result with the privacy request code. onCreate reads the extra only when
		// there is no saved state.
		MyLog.info("");
		Intent intent = new Intent(activity, PrivacyActivity.class);
		intent.putExtra("intent_forceshow", forceShow);
		activity.startActivityForResult(intent, Constants.REQUESTCODE_PRIVACYACTIVITY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.info("");

		// Yields "welcome to" plus the app name, a blank line, then the version name with the
		// version code in parentheses.
		welcome = getString(R.string.privacy_activity_welcome_to) + getString(R.string.app_name) + "\n\n" + getString(R.string.about_activity_version) + ": " + MyHomeFIT.APP_VERSION_STRING + " (" + MyHomeFIT.APP_VERSION + ")";

		// Registered before any early return, so onDestroy always has a receiver to unregister.
		broadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("finish_activity")) {
					MyLog.info("Finish from MainActivity");
					finish();
				}
			}
		};
		registerReceiver(broadcastReceiver, new IntentFilter("finish_activity"));

		// Without a Bluetooth adapter (emulators excepted) setup stops here with the views
		// unbound. startRoutine stops in hasBluetoothSuport before any view is used.
		if (mBluetoothAdapter == null && !MyHomeFIT.isEmulator()) {
			MyLog.info("mBluetoothAdapter == null");
			return;
		}

		// endOfLife is true only strictly after the parsed date, so the end date itself still
		// counts as valid.
		LocalDate endOfLifeDate = LocalDate.parse(MyHomeFIT.ENDOFLIFEDATE);
		LocalDate heute = LocalDate.now();
		endOfLife = heute.isAfter(endOfLifeDate);

		// Early return for the same reason as above: endeOfLife in startRoutine shows its dialog
		// without touching the views.
		if (MyHomeFIT.ENDOFLIFEAKTIV && endOfLife) {
			return;
		}

		oldDatabase = sharedPref.getInt("pref_key_database_version", -1);
		// Stream extra of a share intent, or null. A content-scheme VIEW intent below replaces it.
		uri = ShareCompat.IntentReader.from(this).getStream();
		forceShow = false;

		// After recreation the state comes from the bundle and the intent is not parsed again.
		if (savedInstanceState != null) {
			MyLog.info("savedInstanceState != null");
			forceShow = savedInstanceState.getBoolean(KEY_FORCESHOW);
			timerStart = savedInstanceState.getLong(KEY_TIMERSTART);
			importPath = savedInstanceState.getString(KEY_IMPORTPATH);
			uri = savedInstanceState.getParcelable(KEY_URI);
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				MyLog.info("intent != null");
				forceShow = intent.getBooleanExtra("intent_forceshow", false);
				// A file scheme yields a path and a content scheme a uri; other schemes are
				// ignored. clearIntent removes action and data so the same intent cannot start the
				// import twice.
				if (Intent.ACTION_VIEW.equals(intent.getAction())) {
					Uri importUri = intent.getData();
					if (importUri != null) {
						String importScheme = importUri.getScheme();
						if (ContentResolver.SCHEME_FILE.equals(importScheme)) {
							importPath = importUri.getPath();
							clearIntent(intent);
						} else if (ContentResolver.SCHEME_CONTENT.equals(importScheme)) {
							uri = importUri;
							clearIntent(intent);
						}
					}
				}
				timerStart = System.currentTimeMillis();
			} else {
				MyLog.info("Start der App");
				timerStart = System.currentTimeMillis();
			}
		}

		privacy_activity_container_privacy = findViewById(R.id.privacy_activity_container_privacy);
		// The splash shows first; privacyShow swaps the two containers when the privacy text is
		// needed.
		privacy_activity_container_privacy.setVisibility(View.INVISIBLE);

		final AppCompatTextView privacy_activity_txt_privacy = findViewById(R.id.privacy_activity_txt_privacy);
		// The flag-taking Html.fromHtml exists only from API 24; older devices use the
		// single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			privacy_activity_txt_privacy.setText(Html.fromHtml(Utils.readTxtfromRAW(this, R.raw.privacy), Html.FROM_HTML_MODE_LEGACY));
		} else {
			privacy_activity_txt_privacy.setText(Html.fromHtml(Utils.readTxtfromRAW(this, R.raw.privacy)));
		}

		AppCompatTextView privacy_activity_txt_new_privacy = findViewById(R.id.privacy_activity_txt_new_privacy);
		privacy_activity_txt_new_privacy.setVisibility(View.INVISIBLE);
		// The new-privacy hint appears only after an upgrade. A stored version of 120 with current
		// 125 shows it; a stored 0, as on first install, keeps it hidden.
		if (sharedPref.getInt("pref_key_app_version", 0) > 0 && sharedPref.getInt("pref_key_app_version", 0) < MyHomeFIT.APP_VERSION) {
			privacy_activity_txt_new_privacy.setVisibility(View.VISIBLE);
		}

		privacy_activity_chk_accept = findViewById(R.id.privacy_activity_chk_accept);
		// The checkbox starts from the stored acceptance, and checkExitRoutine reads it later.
		privacy_activity_chk_accept.setChecked(sharedPref.getBoolean("pref_key_privacy_accept", false));

		privacy_activity_container_logo = findViewById(R.id.privacy_activity_container_logo);
		privacy_activity_container_logo.setVisibility(View.VISIBLE);

		privacy_activity_txt_info = findViewById(R.id.privacy_activity_txt_info);
		privacy_activity_txt_info.setText(welcome);
		// Dots become spaces for accessibility, so "1.2" is announced as "1 2".
		privacy_activity_txt_info.setContentDescription(welcome.replace(".", " "));

		privacy_activity_txt_error = findViewById(R.id.privacy_activity_txt_error);
		privacy_activity_txt_error.setText("");
		privacy_activity_txt_error.setVisibility(View.INVISIBLE);

		privacy_activity_progressbar = findViewById(R.id.privacy_activity_progressbar);
		privacy_activity_progressbar.setVisibility(View.INVISIBLE);

		privacy_activity_logo_image = findViewById(R.id.privacy_activity_logo_image);
		// The launcher image loads without disk caching; a failure is only logged.
		try {
			Glide.with(this)
					.asBitmap()
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.load(R.drawable.pic_launcher)
					.error(R.drawable.pic_launcher)
					.fitCenter()
					.into(privacy_activity_logo_image);
		} catch (Exception exception) {
			MyLog.error(exception.getMessage());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyLog.info("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyLog.info("");

		if (MyHomeFIT.DEBUG_APPLICATION) {
			Toast.makeText(this, R.string.mylog_debug_data_aktiv, Toast.LENGTH_LONG).show();
		}

		// Runs on every resume, so returning here repeats the checks. updateDBAktiv and isError
		// limit what is redone.
		startRoutine();
	}


	private void startRoutine() {
		MyLog.info("");

		if (!hasBluetoothSuport())
			return;

		if (endeOfLife())
			return;

		// Skips the privacy screen only when acceptance is stored and not forced; after an earlier
		// database error nothing more happens.
		if (!forceShow && sharedPref.getBoolean("pref_key_privacy_accept", false)) {
			MyLog.info("Kein Privacy wird angezeigt");
			if (isError)
				return;
			checkFixedDatabase();
		} else {
			privacyShow();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyLog.info("");
	}

	@Override
	protected void onDestroy() {
		MyLog.info("");
		// Unregistered before super.onDestroy; the null check guards against a missing receiver.
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
		super.onDestroy();
		broadcastReceiver = null;
		animation = null;
	}


	// Splashscreen wird nicht angezeigt sondern direkt privacy anzeigen
	private void privacyShow() {
		// The user leaves this screen through back or home, both of which lead to
		// checkExitRoutine.
		MyLog.info("");
		setTitle(R.string.privacy_activity_title);
		privacy_activity_container_logo.setVisibility(View.INVISIBLE);
		privacy_activity_container_privacy.setVisibility(View.VISIBLE);
	}

	// Prüft ob BLE überhaupt unterstützt wird.
	private boolean hasBluetoothSuport() {
		// Shows a non-cancelable dialog whose OK finishes the activity and returns false so
		// startRoutine stops. A failed dialog is logged and the result stays false.
		MyLog.info("");
		if (mBluetoothAdapter == null && !MyHomeFIT.isEmulator()) {
			MyLog.error("BLE wird nicht unterstützt mBluetoothAdapter==null");
			try {
				new MaterialAlertDialogBuilder(this)
						.setIcon(R.mipmap.ic_launcher)
						.setCancelable(false)
						.setTitle(R.string.app_name)
						.setMessage(R.string.ble_not_supported)
						.setPositiveButton(R.string.universaltext_ok, (dialog, which) -> {
							MyLog.info("Exit Dialog");
							finish();
						})
						.show();
			} catch (Exception exception) {
				MyLog.error(exception.getMessage());
			}
			return false;
		}
		return true;
	}

	// Überprüfe ob das Ende bestimmungsgemäß ist.
	private boolean endeOfLife() {
		// Returns true only when the end-of-life feature is on and the date has passed; the
		// dialog's OK then finishes.
		if (!MyHomeFIT.ENDOFLIFEAKTIV) {
			MyLog.info("EndOfLife not aktiv");
			return false;
		}
		MyLog.info("EndOfLife at: " + MyHomeFIT.ENDOFLIFEDATE);
		if (endOfLife) {
			MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(this)
					.setIcon(R.mipmap.ic_launcher)
					.setCancelable(false)
					.setTitle(R.string.app_name)
					.setMessage("End of life for this Version!!!\n\n" + MyHomeFIT.ENDOFLIFEDATE)
					.setPositiveButton(R.string.universaltext_ok, (dialog, which) -> {
						MyLog.info("End of Life");
						finish();
					});
			try {
				materialAlertDialogBuilder.show();
			} catch (Exception exception) {
				MyLog.warn(exception.getMessage());
			}
			return true;
		}
		return false;
	}

	// Loesche den übergebenen Intent
	private void clearIntent(Intent intent) {
		// Changes the activity's own intent object, so later getIntent calls see no action or
		// data.
		intent.setAction(null);
		intent.setData(null);
	}

	// Fixed Database anlegen oder aktualisieren.
	private void checkFixedDatabase() {
		// When the rebuild runs, it ends by saving APP_VERSION as the database version, so a
		// release build skips it on the next start with the same version.
		MyLog.info("");

		// Datenbank ist zu alt -> Muss erst in alter MyHomeFIT ein Update gemacht werden.
		if (oldDatabase > 0 && oldDatabase < 137) {
			MyLog.error("MyHomeFIT ist zu Alt->EXIT");
			showToast(R.string.privacy_myhomefit_to_old);
			finish();
			return;
		}

		// Only release builds can skip the rebuild, and only when the stored version equals
		// APP_VERSION; other builds rebuild on every start. For example, stored 150 with
		// APP_VERSION 150 in release goes straight to updateDB.
		if (Utils.isRelease() && sharedPref.getInt("pref_key_database_version", -1) == MyHomeFIT.APP_VERSION) {
			MyLog.info("Kein DB Import noetig");
		} else {
			// Created once and then reused: an endless 3.6 second linear rotation of the logo
			// around its Y axis.
			if (animation == null) {
				animation = ObjectAnimator.ofFloat(privacy_activity_logo_image, "rotationY", 360f, 0f);
				animation.setDuration(3600);
				animation.setRepeatCount(ValueAnimator.INFINITE);
				animation.setInterpolator(new LinearInterpolator());
				animation.start();
			}

			privacy_activity_container_privacy.setVisibility(View.INVISIBLE);
			privacy_activity_container_logo.setVisibility(View.VISIBLE);
			String info;
			// -1 means no version was ever stored, so the text says "create" instead of "update".
			if (sharedPref.getInt("pref_key_database_version", -1) == -1) {
				info = welcome + "\n" + getString(R.string.privacy_activity_database_create);
				privacy_activity_txt_info.setText(info);
			} else {
				info = welcome + "\n" + getString(R.string.privacy_activity_database_update);
				privacy_activity_txt_info.setText(info);
			}
			privacy_activity_txt_info.setContentDescription(info.replace(".", " "));
			privacy_activity_progressbar.setVisibility(View.VISIBLE);

			// clearGlide clears the disk cache on a worker thread and the memory cache here.
			clearGlide();
			// Cache für Glide loeschen
			Glide.get(this).clearMemory();

			MyLog.info("DatabasFix update");
			// Back presses stay blocked during deleteDatabase; both outcomes release the block.
			sperreExit = true;
			// Success stores the current version. Failure shows the error, sets isError and
			// returns before updateDB.
			if (new Database_Fixed(this).deleteDatabase()) {
				MyLog.info("DB Import i.O.");
				sharedPref.edit().putInt("pref_key_database_version", MyHomeFIT.APP_VERSION).apply();
				sperreExit = false;
			} else {
				MyLog.error("DB Import n.i.O.");
				privacy_activity_txt_error.setText(R.string.privacyactivity_error_generate_db);
				privacy_activity_txt_error.setVisibility(View.VISIBLE);
				privacy_activity_progressbar.setVisibility(View.INVISIBLE);
				isError = true;
				sperreExit = false;
				return;
			}
		}
		updateDB();
	}

	// DB Upgrades durchführen
	private void updateDB() {
		MyLog.info("");

		// Check ob die DB funktioniert.
		Database_Fixed dbFixed = new Database_Fixed(this);
		try {
			dbFixed.getAllPragma();
		} catch (Exception e) {
			MyLog.error("DB Import n.i.O. Error: " + e);
			String error = getString(R.string.privacyactivity_error_generate_db) + "\n\n" + "Error:" + "\n" + e.getLocalizedMessage();
			privacy_activity_txt_error.setText(error);
			privacy_activity_txt_error.setVisibility(View.VISIBLE);
			privacy_activity_progressbar.setVisibility(View.INVISIBLE);
			isError = true;
			sperreExit = false;
			return;
		}

		Database_Allgemein_User dbUser = new Database_Allgemein_User(this);

		// Wenn die App den Benutzer fragen soll, dann ALLE User Inaktiv setzen
		if (sharedPref.getBoolean("pref_key_ask_user", false)) {
			if (dbUser.countUser() > 1) {
				int result = dbUser.setUser_AllUserNotAktiv();
				if (result != 0) MyLog.info("Fehler beim Alle User auf Inaktiv setzen");
			}
		}

		// The callback clears the flag and continues with checkUri, and UpdateDB receives the
		// pre-update version.
		if (updateDBAktiv) {
			MyLog.info("updateAktiv");
		} else {
			updateDBAktiv = true;
			new UpdateDB(this, oldDatabase, this::onUpdateDBCompleted).execute();
		}
	}


	// UPDATE DB Async vom Modul wurde ausgefuehrt.
	private void onUpdateDBCompleted() {
		MyLog.info("");
		updateDBAktiv = false;
		checkUri();
	}

	// Schaue ob externer Import ansteht.
	private void checkUri() {
		// A content uri takes precedence over a file path; with neither set, the flow goes
		// straight to startMain.
		MyLog.info("");
		if (uri != null) {
			MyLog.info("Uri");
			handleFileImport(uri);
		} else if (importPath != null) {
			MyLog.info("File");
			// The uri is null in this branch, so only the path is passed on.
			handleFileImport(importPath, uri);
		} else {
			startMain();
		}
	}

	// Start der Hauptactifvity
	private void startMain() {
		// Delay equals timerStart + 1000 - now, clamped to 0. Started at 10,000 and now 10,300
		// gives 700 ms; now 11,500 gives -500, so 0.
		long timeIst = System.currentTimeMillis();
		long timeDiff = timerStart + 1000 - timeIst;
		MyLog.info("timerStart: " + timerStart + " timeIst: " + timeIst + " timeDiff: " + timeDiff);
		if (timeDiff < 0.0)
			timeDiff = 0;
		// The handler posts to the thread that calls startMain, and MainActivity starts after the
		// delay.
		new Handler().postDelayed(() -> {
			MyLog.info("Starte Main");
			MainActivity.activityStart(PrivacyActivity.this);
		}, timeDiff);
	}

	private void clearGlide() {
		MyLog.info("");
		// Glide's disk cache must be cleared off the main thread. shutdown still lets the queued
		// task run, and its result is logged back on the main looper.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());

		executor.execute(() -> {
			// Do clearDiskCache here.
			boolean result = true;
			try {
				Glide.get(getApplicationContext()).clearDiskCache();
			} catch (Exception e) {
				result = false;
			}
			final boolean cacheCleared = result;
			handler.post(() -> MyLog.info("Glide cache deleted: " + cacheCleared));
		});
		executor.shutdown();

		// Cache für Glide loeschen
		Glide.get(this).clearMemory();
	}

	// Aktion wurde von Android Killed. Daten retten
	@Override
	protected void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
		// onCreate restores these values in its savedInstanceState branch, so a recreated activity
		// keeps a pending import.
		MyLog.info("");
		// forceShow and the pending import are written here.
		savedInstanceState.putBoolean(KEY_FORCESHOW, forceShow);
		savedInstanceState.putString(KEY_IMPORTPATH, importPath);
		savedInstanceState.putParcelable(KEY_URI, uri);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home button is handled like the back key, except that sperreExit is not
		// checked.
		if (item.getItemId() == android.R.id.home) {
			MyLog.info("");
			checkExitRoutine();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Ignored while the fixed database is being rebuilt.
		if (sperreExit)
			return;
		checkExitRoutine();
	}

	// Start des Import
	private void handleFileImport(@NonNull Uri shareUri) {
		// FileUtils resolves a local path; a null path ends in error toast "1" in the overload
		// below.
		MyLog.info("Uri: " + shareUri.toString());
		String path = new FileUtils(this).getPath(shareUri);
		handleFileImport(path, shareUri);
	}

	// Starte den Import je nach Dateiendung.
	private void handleFileImport(String importPath, Uri importUri) {
		// Each failure continues to startMain with a numbered error toast: 1 for no path, 2 for a
		// missing file, 3 for an exception while checking the file.
		MyLog.info("Path: " + importPath);
		if (importUri != null)
			MyLog.info("Uri: " + importUri);

		String info = welcome + "\n" + getString(R.string.universaltext_fileimport);
		try {
			privacy_activity_txt_info.setText(info);
			privacy_activity_txt_info.setContentDescription(info.replace(".", " "));
		} catch (Exception ignored) {
		}

		if (importPath == null) {
			showToast(getString(R.string.universaltext_error) + "1");
			startMain();
			return;
		}

		MyLog.info("Path: " + importPath);

		final File file;
		try {
			file = new File(importPath);
			if (!file.exists()) {
				showToast(getString(R.string.universaltext_error) + "2");
				startMain();
				return;
			}
		} catch (Exception ignored) {
			showToast(getString(R.string.universaltext_error) + "3");
			startMain();
			return;
		}

		// Text after the last dot, compared case-insensitively. "ride.GPX" gives "GPX"; a path
		// without a dot yields the whole path and is unsupported.
		String extension = importPath.substring(importPath.lastIndexOf(".") + 1);

		if (extension.equalsIgnoreCase("zwo")) {
			startZWOImport(file, importUri);
		} else if (extension.equalsIgnoreCase("mhf")) {
			startMHFImport(file, importUri);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			new MaterialAlertDialogBuilder(this)
					.setIcon(R.mipmap.ic_launcher)
					.setTitle(R.string.app_name)
					.setMessage(R.string.privacy_activity_no_import_gpx_message)
					.setPositiveButton(R.string.universaltext_ok, (dialog, which) -> {
						MyLog.info("Verstanden");
						finish();
					})
					.show();
		} else if (extension.equalsIgnoreCase("gpx")) {
			// A GPX import needs a network connection; without one, noInternetAccess shows a
			// dialog and then continues to main.
			if (isNetworkConnected) {
				MyLog.info("hasInternetAccess");
				startGPXImport(file, importUri);
			} else {
				MyLog.info("No InternetAccess");
				noInternetAccess();
			}
		} else {
			// Clears the pending import before continuing, so a later checkUri will not find the
			// uri again.
			uri = null;
			this.importPath = "";
			showToast(getString(R.string.privacy_activity_file_extension_not_supported));
			startMain();
		}
	}

	// Kein Internet vohanden
	private void noInternetAccess() {
		// Both OK and cancel continue to startMain without importing.
		new MaterialAlertDialogBuilder(this)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(R.string.app_name)
				.setMessage(getString(R.string.universaltext_no_internet_message))
				.setPositiveButton(R.string.universaltext_ok, (dialog, which) -> {
					MyLog.info("Verstanden");
					startMain();
				})
				.setOnCancelListener(dialog -> startMain())
				.show();
	}

	// ZWO Import starten
	private void startZWOImport(File file, Uri uri) {
		MyLog.info("");
		// Asks for confirmation using the file name. Yes runs the import; No or cancel go to
		// startMain without importing.
		String info = String.format(getString(R.string.privacy_activity_import_gpx_message), file.getName());
		new MaterialAlertDialogBuilder(this)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(R.string.app_name)
				.setMessage(info)
				.setPositiveButton(R.string.universaltext_ja, (dialog, which) -> {
					MyLog.info("Ja");
					executeZWOImport(file, uri);
				})
				.setOnCancelListener(dialog -> startMain())
				.setNegativeButton(R.string.universaltext_nein, (dialog, which) -> {
					MyLog.info("Nein");
					startMain();
				})
				.show();
	}

	// MHF Import starten
	private void startMHFImport(File file, Uri uri) {
		MyLog.info("");
		// Same confirmation flow as the ZWO import, leading to executeMHFImport.
		String info = String.format(getString(R.string.privacy_activity_import_gpx_message), file.getName());
		new MaterialAlertDialogBuilder(this)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(R.string.app_name)
				.setMessage(info)
				.setPositiveButton(R.string.universaltext_ja, (dialog, which) -> {
					MyLog.info("Ja");
					executeMHFImport(file, uri);
				})
				.setOnCancelListener(dialog -> startMain())
				.setNegativeButton(R.string.universaltext_nein, (dialog, which) -> {
					MyLog.info("Nein");
					startMain();
				})
				.show();
	}

	// Führt den ZWO Import aus
	private void executeZWOImport(File file, Uri uri) {
		MyLog.info("");
		// Both callbacks clear the pending import and continue to startMain; only success logs an
		// analytics event. Progress goes to the base progress bar.
		ImportZWOFile importZWO = new ImportZWOFile(this, new ImportZWOFile.OnImportZWOFile() {
			@Override
			public void onSuccessReadZwoFile() {
				MyLog.info("");
				showToast(R.string.universaltext_erfolgreich);
				PrivacyActivity.this.uri = null;
				PrivacyActivity.this.importPath = "";
				startMain();
				mFirebaseAnalytics.logEvent("ZWOImport_Share", new Bundle());
			}

			@Override
			public void onErrorReadZwoFile(String info) {
				MyLog.info("");
				showToast(info);
				PrivacyActivity.this.uri = null;
				PrivacyActivity.this.importPath = "";
				startMain();
			}

			@Override
			public void onShowProgressBar(String info) {
				internshowProgressBar(info);
			}
		});
		importZWO.readZWOFile(file.getPath(), uri);
	}

	// Führt den MHF Import aus
	private void executeMHFImport(File file, Uri uri) {
		MyLog.info("");
		// Same callback pattern as the ZWO import, with its own analytics event.
		ImportExtProgramFile importExtProgramFile = new ImportExtProgramFile(this, new ImportExtProgramFile.OnImportExtProgramFile() {
			public void onSuccessReadExtProgramFile() {
				MyLog.info("");
				showToast(R.string.universaltext_erfolgreich);
				PrivacyActivity.this.uri = null;
				PrivacyActivity.this.importPath = "";
				startMain();
				mFirebaseAnalytics.logEvent("ExtProgramImport_Share", new Bundle());
			}

			@Override
			public void onErrorReadExtProgramFile(String info) {
				MyLog.info("");
				showToast(info);
				PrivacyActivity.this.uri = null;
				PrivacyActivity.this.importPath = "";
				startMain();
			}

			@Override
			public void onShowProgressBar(String info) {
				internshowProgressBar(info);
			}
		});
		importExtProgramFile.readExtProgramFile(file.getPath(), uri);
	}

	// GPX File importieren
	private void startGPXImport(File file, Uri uri) {
		MyLog.info("");
		// Reached only with a network connection, and it uses the same confirmation flow as ZWO
		// and MHF.
		String info = String.format(getString(R.string.privacy_activity_import_gpx_message), file.getName());
		new MaterialAlertDialogBuilder(this)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(R.string.app_name)
				.setMessage(info)
				.setPositiveButton(R.string.universaltext_ja, (dialog, which) -> {
					MyLog.info("Ja");
					executeGPXImport(file, uri);
				})
				.setOnCancelListener(dialog -> startMain())
				.setNegativeButton(R.string.universaltext_nein, (dialog, which) -> {
					MyLog.info("Nein");
					startMain();
				})
				.show();
	}

	// Führt den GPX Import aus
	private void executeGPXImport(File file, Uri uri) {
		MyLog.info("");
		// The error callback shows no toast, unlike the ZWO and MHF imports; both callbacks clear
		// the pending import.
		ImportGPXFile importGPXFile = new ImportGPXFile(this, new ImportGPXFile.OnImportGPXFile() {
			public void onSuccess() {
				MyLog.info("");
				showToast(R.string.universaltext_erfolgreich);
				PrivacyActivity.this.uri = null;
				PrivacyActivity.this.importPath = "";
				startMain();
				mFirebaseAnalytics.logEvent("GPXImport_Share", new Bundle());
			}

			public void onError() {
				MyLog.info("");
				PrivacyActivity.this.uri = null;
				PrivacyActivity.this.importPath = "";
				startMain();
			}

			@Override
			public void onShowProgressBar(String info) {
				internshowProgressBar(info);
			}
		});
		importGPXFile.readGPXFile(file.getPath(), uri);
	}

	// interne Show Progress
	private void internshowProgressBar(String info) {
		// Forwards import progress text to the base class's showProgressBar.
		showProgressBar(info);
	}

	// Prüft die Zustimmung und beendet die App oder setzt den Start fort
	private void checkExitRoutine() {
		// Without the tick, a non-cancelable dialog appears. Retry keeps the screen; Quit stores
		// non-acceptance and closes the task's activities through finishAffinity.
		if (!privacy_activity_chk_accept.isChecked()) {
			MyLog.info("Privacy Not Agree");
			new MaterialAlertDialogBuilder(this)
					.setIcon(R.mipmap.ic_launcher)
					.setCancelable(false)
					.setTitle(R.string.privacy_activity_dialog_title)
					.setMessage(R.string.privacy_activity_dialog_message)
					.setPositiveButton(R.string.universaltext_wiederhole, (dialog, which) -> MyLog.info("Wiederholen"))
					.setNegativeButton(R.string.universaltext_beenden, (dialog, which) -> {
						MyLog.info("Nicht einverstanden");
						sharedPref.edit().putBoolean("pref_key_privacy_accept", false).apply();
						finishAffinity();
					})
					.show();
		} else {
			MyLog.info("Privacy Agree");
			// commit writes synchronously. Then forceShow goes straight to main, a database error
			// finishes, and otherwise startRoutine runs again and now passes the acceptance check.
			sharedPref.edit().putBoolean("pref_key_privacy_accept", true).commit();
			if (forceShow) {
				startMain();
			} else if (isError) {
				finish();
			} else {
				startRoutine();
			}
		}
	}
}
