package com.nordabex.myhomefit.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Activity.Broadcast.BroadcastExplainActivity;
import com.nordabex.myhomefit.Activity.Equipment.EquipmentSelectionActivity;
import com.nordabex.myhomefit.Activity.EventList.EventListActivity;
import com.nordabex.myhomefit.Activity.JumpMatrix.JumpMatrixActivity;
import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Activity.ProgramList.FTP.ProgramFTPActivity;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramListActivity;
import com.nordabex.myhomefit.Activity.Settings.SettingsActivity_Billing;
import com.nordabex.myhomefit.Activity.Settings.SettingsActivity_DataBackup;
import com.nordabex.myhomefit.Activity.Settings.SettingsActivity_Debug;
import com.nordabex.myhomefit.Activity.Settings.SettingsActivity_Extended;
import com.nordabex.myhomefit.Activity.Target.TargetActivity;
import com.nordabex.myhomefit.Activity.User.UserActivityMain;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_User;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Service_Broadcast_FTMS;
import com.nordabex.myhomefit.Service.Service_HomeTrainer;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Startseite nach PrivacyActivity: setzt die AktivSettings (aktiver User, aktiver Hometrainer,
 * Ziel) und führt zu den Bereichen der App.
 */
public class MainActivity extends BaseActivity {

	/** onActivityResult hat ein Training gestartet: das folgende onResume lädt dessen Ziel nicht neu. */
	private boolean trainingGestartet = false;

	public static void activityStart(@NonNull Activity activity) {
		MyLog.info("");
		Intent intent = new Intent(activity, MainActivity.class);
		activity.startActivity(intent);
	}

	/** Beendet den Trainings-Service (Verbindung zum Hometrainer). */
	public static void stopService_HomeTrainer(@NonNull Context context) {
		MyLog.info("");
		Service_HomeTrainer.stopService(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Vor BaseActivity.onCreate, damit getGlobalData() die aktiven Daten liest
		loadAktivSettings();
		super.onCreate(savedInstanceState);
		MyLog.info("");

		// Neustart (Sprache, Debug): alles beenden und die App über den Launcher neu starten
		if (getIntent().getBooleanExtra("EXIT", false)) {
			MyLog.info("EXIT -> Neustart");
			stopService_HomeTrainer(this);
			Intent restart = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (restart != null) {
				restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(restart);
			}
			finish();
			return;
		}

		// PrivacyActivity beenden
		sendBroadcast(new Intent("finish_activity").setPackage(getPackageName()));
		// Gestartete Version merken (PrivacyActivity zeigt nach einem Update den Hinweis auf den neuen Datenschutz)
		sharedPref.edit().putInt(Constants.PREF_KEY_APP_VERSION, MyHomeFIT.APP_VERSION).apply();

		setupEntries();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Andere Seiten können User/Hometrainer gewechselt haben; nicht, wenn onActivityResult
		// eben ein Training mit dem gewählten Ziel gestartet hat
		if (!trainingGestartet) {
			loadAktivSettings();
			getGlobalData();
		}
		trainingGestartet = false;
		showAktivSettings();
		// Mehrere User und "User fragen" (pref_key_ask_user): Auswahl anzeigen
		if (user == null)
			askAktivUser();
		EventBus.getDefault().register(this);
		startService_HomeTrainer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Der Trainings-Service läuft mit dem aktiven Hometrainer verbunden, während die Startseite und
	 * die Listen offen sind (sie fragen nach dem Verbindungsstatus). Die Geräteauswahl beendet ihn
	 * bei einem neuen Hometrainer; hier startet er dann mit dem neuen.
	 */
	private void startService_HomeTrainer() {
		if (user != null && aktivHometrainer != null && zielSportTarget != null)
			Service_HomeTrainer.startService(this, 0);
	}

	/** Wie in SportActivity: Status holen, und ohne Verbindung (auch keine im Aufbau) zum aktiven Hometrainer verbinden. */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventBus_Event event) {
		if (event.index == EventBus_Constants.Event.SERVICE_HOMETRAINER_STARTED)
			EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.ALL_DEVICES_GET_CONNECT_STATUS));
		else if (event.index == EventBus_Constants.Event.RESULT_SPORT_CONNECT_STATUS && aktivHometrainer != null
				&& (event.devicesettings == null || event.devicesettings.getBluetoothDeviceAddress() == null
				|| event.devicesettings.getBluetoothDeviceAddress().equals(""))
				&& event.stateDevice != StateDevice.CONNECTING && event.stateDevice != StateDevice.PROTOCOL_CONNECTING
				&& event.stateDevice != StateDevice.SEARCHING)
			EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_CONNECT));
	}

	private void askAktivUser() {
		final List<Long> uids = new ArrayList<>();
		final List<String> names = new ArrayList<>();
		try (Cursor cursor = new Database_Allgemein_User(this).getAllData_User()) {
			while (cursor != null && cursor.moveToNext()) {
				uids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_uid")));
				names.add(cursor.getString(cursor.getColumnIndexOrThrow("user_name")));
			}
		}
		if (uids.isEmpty())
			return;
		new MaterialAlertDialogBuilder(this)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(R.string.main_activity_choose_user)
				.setCancelable(false)
				.setItems(names.toArray(new String[0]), (dialog, which) -> {
					new Database_Allgemein_User(this).setUser_AktivUID(uids.get(which));
					loadAktivSettings();
					getGlobalData();
					showAktivSettings();
					startService_HomeTrainer();
				})
				.show();
	}

	@Override
	public void setupToolbar() {
		super.setupToolbar();
		// Startseite: kein Zurück-Pfeil
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	/**
	 * Aktiver User (beim ersten Start angelegt), sein aktiver Hometrainer und dessen Ziel.
	 */
	private void loadAktivSettings() {
		Database_Allgemein_User dbUser = new Database_Allgemein_User(this);
		User aktivUser = dbUser.getAktiv_User();
		if (aktivUser == null) {
			if (dbUser.countUser() == 0) {
				MyLog.info("Erster Start: User anlegen");
				User newUser = new User();
				newUser.setName(getString(R.string.universaltext_new_user));
				long uid = dbUser.insertData_User(newUser);
				if (uid >= 0)
					dbUser.setUser_AktivUID(uid);
			}
			aktivUser = dbUser.getAktiv_User();
		}
		AktivSettings aktivSettings = AktivSettings.getInstance();
		aktivSettings.setAktivUser(aktivUser);
		Hometrainer hometrainer = null;
		if (aktivUser != null) {
			Database_Allgemein_Equipment dbEquipment = new Database_Allgemein_Equipment(this);
			hometrainer = dbEquipment.getData_HomeTrainer_Aktiv_from_Equipment(aktivUser.getUid());
			aktivSettings.setAktivHometrainer(hometrainer);
			SportTarget sportTarget = hometrainer == null ? null : dbEquipment.getData_Target_From_HomeTrainer_In_Equipment(hometrainer);
			aktivSettings.setZielSportTarget(sportTarget);
			// Ziel des schnellen Trainings; mit ihm verbindet sich auch der Service (bis ein Training sein eigenes setzt)
			if (sportTarget != null) {
				aktivSettings.checkZielSportTarget(SportTargetMode.Target_Manuell, sportTarget);
				sportTarget.setProgram(manuellProgram(hometrainer));
			}
		} else {
			aktivSettings.setAktivHometrainer(null);
			aktivSettings.setZielSportTarget(null);
		}
	}

	private void showAktivSettings() {
		AppCompatTextView txtUser = findViewById(R.id.main_activity_txt_user);
		AppCompatTextView txtHometrainer = findViewById(R.id.main_activity_txt_hometrainer);
		txtUser.setText(getString(R.string.main_activity_aktiv_user, user == null ? "" : user.getName()));
		if (aktivHometrainer == null)
			txtHometrainer.setText(R.string.main_activity_no_hometrainer);
		else
			txtHometrainer.setText(getString(R.string.main_activity_hometrainer, aktivHometrainer.getBezeichnung()));
	}

	/** Ein offener Abschnitt ab der kleinsten Stufe und Steigung des Hometrainers. */
	private static Program manuellProgram(Hometrainer hometrainer) {
		ArrayList<ProgramExtProgramItem> items = new ArrayList<>();
		items.add(new ProgramExtProgramItem(
				ProgramExtProgramItem.LAYOUT_NORMAL,
				ProgramBereichTyp.Undefiniert, 0.0f, ProgramZielTyp.Undefiniert, 0.0f,
				hometrainer.getMinIncline(), hometrainer.getMinLevel(), 0));
		Program program = new Program();
		program.setProgramExtItems(items);
		return program;
	}

	/** Einträge der Startseite: Button + Aktion. */
	private void setupEntries() {
		findViewById(R.id.main_activity_btn_about).setOnClickListener(v -> AboutActivity.activityStart(this));
		findViewById(R.id.main_activity_btn_thanks).setOnClickListener(v -> ThanksActivity.activityStart(this));
		findViewById(R.id.main_activity_btn_privacy).setOnClickListener(v -> PrivacyActivity.activityStart(this, true));
		// Schnelles Training: manuell (ohne Programm) mit dem aktiven Hometrainer
		findViewById(R.id.main_activity_btn_quick_workout).setOnClickListener(v -> {
			if (user == null || aktivHometrainer == null || zielSportTarget == null) {
				showToast(R.string.main_activity_no_hometrainer);
				return;
			}
			SportActivity.activityStart(this, false, false, true);
		});
		// Broadcast: erst die Erklärung; ihre Rückkehr (10114) startet das Training
		findViewById(R.id.main_activity_btn_broadcast).setOnClickListener(v -> {
			if (user != null && aktivHometrainer != null && zielSportTarget != null) BroadcastExplainActivity.activityStart(this);
			else showToast(R.string.main_activity_no_hometrainer);
		});
		findViewById(R.id.main_activity_btn_equipment).setOnClickListener(v -> EquipmentSelectionActivity.activityStart(this, 0));
		findViewById(R.id.main_activity_btn_user).setOnClickListener(v -> {
			if (user != null) UserActivityMain.activityStart(this, user.getUid());
		});
		findViewById(R.id.main_activity_btn_jumpmatrix).setOnClickListener(v -> {
			// The jump matrix works on the active trainer's recorded data
			if (aktivHometrainer != null) JumpMatrixActivity.activityStart(this);
			else showToast(R.string.main_activity_no_hometrainer);
		});
		findViewById(R.id.main_activity_btn_programs).setOnClickListener(v -> ProgramListActivity.activityStart(this));
		findViewById(R.id.main_activity_btn_ftpprograms).setOnClickListener(v -> {
			// The FTP programs build their target from the active trainer
			if (aktivHometrainer != null) ProgramFTPActivity.activityStart(this);
			else showToast(R.string.main_activity_no_hometrainer);
		});
		findViewById(R.id.main_activity_btn_target).setOnClickListener(v -> TargetActivity.showModeChooser(this));
		findViewById(R.id.main_activity_btn_history).setOnClickListener(v -> EventListActivity.activityStart(this, 0));
		findViewById(R.id.main_activity_btn_settings_backup).setOnClickListener(v -> SettingsActivity_DataBackup.activityStart(this));
		findViewById(R.id.main_activity_btn_settings_extended).setOnClickListener(v -> SettingsActivity_Extended.activityStart(this));
		findViewById(R.id.main_activity_btn_settings_debug).setOnClickListener(v -> SettingsActivity_Debug.activityStart(this));
		findViewById(R.id.main_activity_btn_settings_billing).setOnClickListener(v -> SettingsActivity_Billing.activityStart(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.info("requestCode: " + requestCode + " resultCode: " + resultCode);
		// a confirmed target workout (TargetActivity, 108) starts the sport screen
		if (requestCode == Constants.REQUESTCODE_TARGETACTIVITY && resultCode == RESULT_OK && data != null) {
			trainingGestartet = true;
			SportActivity.activityStart(this, data.getBooleanExtra(Constants.INTENT_SHOW_COUNTDOWN, false),
					data.getBooleanExtra(Constants.INTENT_FINISH, false), true);
		}
		// back from the broadcast explanation (10114, it sets no result): the active trainer acts as
		// an FTMS machine for other apps, the workout runs as a broadcast target
		if (requestCode == Constants.REQUESTCODE_BROADCASTEXPLAINACTIVITY && user != null && aktivHometrainer != null && zielSportTarget != null) {
			trainingGestartet = true;
			aktivHometrainer.setBroadcastAktiv(true);
			Service_Broadcast_FTMS.startService(this, 0);
			AktivSettings.getInstance().checkZielSportTarget(SportTargetMode.Target_Broadcast, zielSportTarget);
			SportActivity.activityStart(this, false, false, true);
		}
	}

	@Override
	protected void onDestroy() {
		MyLog.info("");
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected int getToolbarTitleId() {
		return R.string.app_name;
	}

	@Override
	protected int getMyAdViewContainerId() {
		return R.id.main_activity_adlayout;
	}

	@Override
	protected int getMyAdViewId() {
		return R.id.adView;
	}

	@Override
	protected void onPermissionBLEFinished(boolean ok) {
	}

	@Override
	protected void onPermissionFileFinished(boolean ok) {
	}

	@Override
	protected void onPermissionOverlayFinished() {
	}

	@Override
	protected void onMyAdLoaded() {
	}

	@Override
	protected void onMyAdFailedToLoad(LoadAdError err) {
	}

	@Override
	protected void onMyAdClosed() {
	}
}
