/*
 * Lets the user choose what bounds one program section (undefined, time, distance or strokes),
 * edit its value, and return the edited item to the calling screen as an activity result.
 * activityStart packs the item, its list position and three display flags into the intent.
 * onCreate restores these from the saved state or from that intent, seeds one working value per
 * type, and wires every row view to onClick. onClick and the picker dialog callbacks change only
 * the intern* fields and then redraw through updateUI. The item itself is written only in
 * exitActivity, which copies the chosen type and its value into it; Next returns RESULT_OK, while
 * the back button, home and the Back button return RESULT_CANCELED with the same extras.
 */
package com.nordabex.myhomefit.Activity.ProgramExtEditor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Tools.DialogDistancePicker;
import com.nordabex.myhomefit.Activity.Tools.DialogNumberPicker;
import com.nordabex.myhomefit.Activity.Tools.DialogTimePicker;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.ads.LoadAdError;

public class ProgramExtEditorActivity_1 extends BaseActivity implements View.OnClickListener {
	private RadioButton       rad_undefiniert;
	private AppCompatTextView txt_name_undefiniert;

	private RadioButton       rad_time;
	private AppCompatTextView txt_name_time;
	private AppCompatTextView txt_value_time;

	private RadioButton       rad_distance;
	private AppCompatTextView txt_name_distance;
	private AppCompatTextView txt_value_distance;

	private RadioButton       rad_stroke;
	private AppCompatTextView txt_name_stroke;
	private AppCompatTextView txt_value_stroke;

	/**
	 * Keys for the saved instance state bundle. They differ from the intent extra keys that
	 * activityStart, onCreate and exitActivity share.
	 */
	private static final String PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM           = "PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM";
	private static final String PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_EDIT      = "PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_EDIT";
	private static final String PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_SHOW_UNDEFINIERT = "PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_SHOW_UNDEFINIERT";
	private static final String PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_SHOW_WARMUP       = "PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_SHOW_WARMUP";
	private static final String PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_SHOW_COOLDOWN     = "PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_SHOW_COOLDOWN";

	private ProgramExtProgramItem programExtProgramItem;
	/**
	 * Position of the item in the caller's list, or -1 when the intent does not carry one. It is
	 * echoed back unchanged in the result intent.
	 */
	private int                   programItemEdit    = -1;

	/**
	 * Only showUndefiniert affects this screen, by gating the undefined row. showWarmUp and
	 * showCoolDown are just carried through the saved state and the result.
	 */
	private boolean               showUndefiniert = false;
	private boolean               showWarmUp         = false;
	private boolean               showCoolDown       = false;


	/**
	 * Working copies with one value per type, so switching the type does not lose a value already
	 * picked for another type. On exit, only the value matching internBereichTyp is written into
	 * the item.
	 */
	private ProgramBereichTyp internBereichTyp;
	private int                   internUndefiniert;
	private int                   internTime;
	private int                   internDistance;
	private int                   internStroke;


	/**
	 * The caller gets the result in onActivityResult under REQUESTCODE_PROGRAMEXTACTIVITY_1. The
	 * extra keys here must match those read in onCreate and written in exitActivity.
	 */
	public static void activityStart(AppCompatActivity callingActivity, ProgramExtProgramItem item, int position, boolean showUndefiniert, boolean showWarmUp, boolean showCoolDown) {
		Intent intent = new Intent(callingActivity, ProgramExtEditorActivity_1.class);
		intent.putExtra("intent_program_item_info", item);
		intent.putExtra("intent_program_item_edit", position);
		intent.putExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT", showUndefiniert);
		intent.putExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP", showWarmUp);
		intent.putExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN", showCoolDown);
		callingActivity.startActivityForResult(intent, Constants.REQUESTCODE_PROGRAMEXTACTIVITY_1);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// At this point programExtProgramItem is still null, so exitActivity takes its guard path
		// and returns a plain RESULT_CANCELED with no extras.
		if (user == null) {
			MyLog.error("Kein User ausgewaehlt");
			showToast(R.string.universaltext_error_ups);
			exitActivity(false);
			return;
		}

		// A recreated activity reads back what onSaveInstanceState stored. A fresh start reads the
		// launching intent instead, using -1 and false as defaults for missing extras.
		if (savedInstanceState != null) {
			programExtProgramItem = (ProgramExtProgramItem) savedInstanceState.getSerializable(PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM);
			programItemEdit = savedInstanceState.getInt(PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_EDIT);
			showUndefiniert = savedInstanceState.getBoolean(PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_SHOW_UNDEFINIERT, false);
			showWarmUp = savedInstanceState.getBoolean(PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_SHOW_WARMUP, false);
			showCoolDown = savedInstanceState.getBoolean(PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_SHOW_COOLDOWN, false);
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				programExtProgramItem = (ProgramExtProgramItem) intent.getSerializableExtra("intent_program_item_info");
				programItemEdit = intent.getIntExtra("intent_program_item_edit", -1);
				showUndefiniert = intent.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT", false);
				showWarmUp = intent.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP", false);
				showCoolDown = intent.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN", false);
				MyLog.info("Programteil empfangen Pos:" + programItemEdit);
			}
		}


		// Without a home trainer the screen closes as cancelled and skips all setup.
		if (aktivHometrainer == null) {
			MyLog.warn("hometrainer == null");
			exitActivity(false);
			return;
		}


		// On each row, both the radio button and the name text select the type in onClick. The
		// value texts open the picker dialogs instead.
		rad_undefiniert = findViewById(R.id.rad_undefiniert);
		rad_undefiniert.setOnClickListener(this);
		txt_name_undefiniert = findViewById(R.id.txt_name_undefiniert);
		txt_name_undefiniert.setOnClickListener(this);

		rad_time = findViewById(R.id.rad_time);
		rad_time.setOnClickListener(this);
		txt_name_time = findViewById(R.id.txt_name_time);
		txt_name_time.setOnClickListener(this);
		txt_value_time = findViewById(R.id.txt_value_time);
		txt_value_time.setOnClickListener(this);

		rad_distance = findViewById(R.id.rad_distance);
		rad_distance.setOnClickListener(this);
		txt_name_distance = findViewById(R.id.txt_name_distance);
		txt_name_distance.setOnClickListener(this);
		txt_value_distance = findViewById(R.id.txt_value_distance);
		txt_value_distance.setOnClickListener(this);

		rad_stroke = findViewById(R.id.rad_stroke);
		rad_stroke.setOnClickListener(this);
		txt_name_stroke = findViewById(R.id.txt_name_stroke);
		txt_name_stroke.setOnClickListener(this);
		txt_value_stroke = findViewById(R.id.txt_value_stroke);
		txt_value_stroke.setOnClickListener(this);

		// When no item was passed in, a time section of 60 is used. internTime takes that as
		// seconds.
		if (programExtProgramItem == null) {
			programExtProgramItem = new ProgramExtProgramItem(ProgramExtProgramItem.LAYOUT_NORMAL, ProgramBereichTyp.Time, 60f, ProgramZielTyp.Undefiniert, 0f, 0f, 1f, 0);
		}

		// Types that are not the item's current type start from fixed defaults: 5*60 = 300
		// seconds, 1000 for distance and 10 strokes. The switch below then overwrites only the
		// current type's value, truncating the float bereichWert to an int, so 1250.7 becomes
		// 1250.
		internBereichTyp = programExtProgramItem.getBereichTyp();
		internUndefiniert = 0;
		internTime = 5*60;
		internDistance = 1000;
		internStroke = 10;

		// An unknown type falls to the undefined case, whose value is always 0.
		switch (programExtProgramItem.getBereichTyp()) {
			case Undefiniert:
			default:
				internUndefiniert = 0;
				break;
			case Time:
				internTime = (int) programExtProgramItem.getBereichWert();
				break;
			case Distance:
				internDistance = (int) programExtProgramItem.getBereichWert();
				break;
			case Stroke:
				internStroke = (int) programExtProgramItem.getBereichWert();
				break;
		}

		MyLog.info("Program Daten: " + programExtProgramItem.toString());

		// The undefined name text is shown only when the caller allows it and the trainer has an
		// electrical level, a manual level or an incline.
		if (showUndefiniert && aktivHometrainer != null && (aktivHometrainer.hasLevelElektrisch() || aktivHometrainer.hasLevelManuell() || aktivHometrainer.hasIncline())) {
			txt_name_undefiniert.setVisibility(View.VISIBLE);
		} else {
			txt_name_undefiniert.setVisibility(View.GONE);
		}

		// The stroke name text is shown only for a rower.
		if (user != null && aktivHometrainer != null && aktivHometrainer.isRower()) {
			txt_name_stroke.setVisibility(View.VISIBLE);
		} else {
			txt_name_stroke.setVisibility(View.GONE);
		}

		AppCompatButton btnBack = (AppCompatButton) findViewById(R.id.btnProgramExtActivity_back);
		btnBack.setOnClickListener(this);
		AppCompatButton btnNext = (AppCompatButton) findViewById(R.id.btnProgramExtActivity_next);
		btnNext.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and again whenever the screen comes back to the front, so the radios
		// and value texts always match the intern* fields.
		updateUI();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the item, the position and the flags are saved. The intern* values are derived
		// again from the item in onCreate.
		outState.putSerializable(PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM, programExtProgramItem);
		outState.putInt(PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_EDIT, programItemEdit);
		outState.putBoolean(PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_SHOW_UNDEFINIERT, showUndefiniert);
		outState.putBoolean(PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_SHOW_WARMUP, showWarmUp);
		outState.putBoolean(PROGRAMEXTACTIVITY_1_KEY_PROGRAM_ITEM_SHOW_COOLDOWN, showCoolDown);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// The Back button cancels, but exitActivity still attaches the item with the current
		// working values.
		exitActivity(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				exitActivity(false);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateUI() {
		MyLog.info("");
		MyLog.info("Program Daten: " + programExtProgramItem.toString());

		// All three value texts are always filled, whichever type is selected. The switch then
		// checks exactly one radio, and an unknown type checks the undefined one.
		txt_value_time.setText(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(internTime));
		txt_value_distance.setText(String.valueOf(internDistance));
		txt_value_stroke.setText(String.valueOf(internStroke));

		switch (internBereichTyp){
			case Undefiniert:
			default:
				rad_undefiniert.setChecked(true);
				rad_time.setChecked(false);
				rad_distance.setChecked(false);
				rad_stroke.setChecked(false);
				break;
			case Time:
				rad_undefiniert.setChecked(false);
				rad_time.setChecked(true);
				rad_distance.setChecked(false);
				rad_stroke.setChecked(false);
				break;
			case Distance:
				rad_undefiniert.setChecked(false);
				rad_time.setChecked(false);
				rad_distance.setChecked(true);
				rad_stroke.setChecked(false);
				break;
			case Stroke:
				rad_undefiniert.setChecked(false);
				rad_time.setChecked(false);
				rad_distance.setChecked(false);
				rad_stroke.setChecked(true);
				break;
		}
	}

	private void exitActivity(boolean saveData) {
		// Both fields are still null when exitActivity runs before onCreate has loaded the item.
		// That happens when no user is present, and there is then nothing to return.
		if (programExtProgramItem == null || internBereichTyp == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent intent = new Intent();
		// The item is changed in place. For the undefined type, internUndefiniert is written, and
		// it is always 0 in this code.
		programExtProgramItem.setBereichTyp(internBereichTyp);

		switch (internBereichTyp){
			case Undefiniert:
			default:
				programExtProgramItem.setBereichWert(internUndefiniert);
				break;
			case Time:
				programExtProgramItem.setBereichWert(internTime);
				break;
			case Distance:
				programExtProgramItem.setBereichWert(internDistance);
				break;
			case Stroke:
				programExtProgramItem.setBereichWert(internStroke);
				break;
		}


		intent.putExtra("intent_program_item_info", programExtProgramItem);
		intent.putExtra("intent_program_item_edit", programItemEdit);
		intent.putExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT", showUndefiniert);
		intent.putExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP", showWarmUp);
		intent.putExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN", showCoolDown);

		// saveData is true only for the Next button, so only Next reports RESULT_OK.
		if (saveData) {
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		// Type selections only set internBereichTyp and rely on the updateUI call after the switch
		// to redraw. The picker cases show a dialog; that final updateUI runs at once, and the
		// dialog callbacks redraw again once a value is chosen.
		switch (v.getId()) {
			case R.id.btnProgramExtActivity_back:
				exitActivity(false);
				break;
			case R.id.btnProgramExtActivity_next:
				exitActivity(true);
				break;
			case R.id.rad_undefiniert:
			case R.id.txt_name_undefiniert:
				internBereichTyp = ProgramBereichTyp.Undefiniert;
				break;
			case R.id.rad_time:
			case R.id.txt_name_time:
				internBereichTyp = ProgramBereichTyp.Time;
				break;
			case R.id.rad_distance:
			case R.id.txt_name_distance:
				internBereichTyp = ProgramBereichTyp.Distance;
				break;
			case R.id.rad_stroke:
			case R.id.txt_name_stroke:
				internBereichTyp = ProgramBereichTyp.Stroke;
				break;
			case R.id.txt_value_time:
				Utils.clickAnimation(v);
				DialogTimePicker dialogPickerTime = new DialogTimePicker(ProgramExtEditorActivity_1.this, new DialogTimePicker.OnDialogCallback() {
					@Override
					public void callback_Ok(int dialogResult) {
						// Picking a time also switches the type to Time, just as the distance and
						// stroke pickers switch to their own types.
						internBereichTyp = ProgramBereichTyp.Time;
						internTime = dialogResult;
						updateUI();
					}

					@Override
					public void callback_Cancel() {
						// nichts tun
					}
				});
				dialogPickerTime.setTitle(getResources().getString(R.string.universaltext_dauer));
				// The allowed range is 1 to 99 * 60 = 5940 seconds.
				dialogPickerTime.setMinMaxMessage(1, 99 * 60);
				dialogPickerTime.show(internTime);
				break;
			case R.id.txt_value_distance:
				Utils.clickAnimation(v);
				DialogDistancePicker dialogPickerDistance = new DialogDistancePicker(ProgramExtEditorActivity_1.this, new DialogDistancePicker.CallbackDialog() {
					@Override
					public void callback_Ok(int iTausend, int iHundert) {
						internBereichTyp = ProgramBereichTyp.Distance;
						// Builds the distance from the thousands and hundreds wheels, so 2 and 5
						// give 2000 + 500 = 2500.
						internDistance = (iTausend * 1000) + (iHundert * 100);
						updateUI();
					}

					@Override
					public void callback_Cancel() {
						updateUI();
					}
				});
				dialogPickerDistance.setTitle(getResources().getString(R.string.universaltext_distance));
				// The allowed range is 100 to 25000, in the same units as internDistance.
				dialogPickerDistance.setMinMaxMessage(100, 25000);
				dialogPickerDistance.show(internDistance);
				break;
			case R.id.txt_value_stroke:
				Utils.clickAnimation(v);
				DialogNumberPicker  dialogPickerStroke = new DialogNumberPicker(ProgramExtEditorActivity_1.this, false, new DialogNumberPicker.CallbackDialog() {
					@Override
					public void callback_Ok(int dialogResult) {
						internBereichTyp = ProgramBereichTyp.Stroke;
						internStroke = dialogResult;
						updateUI();
					}

					@Override
					public void callback_Cancel() {
						updateUI();
					}
				});
				dialogPickerStroke.setTitle(getResources().getString(R.string.universaltext_schlaege));
				// The allowed range is 10 to 9900 strokes.
				dialogPickerStroke.setMinMaxMessage(10, 9900);
				dialogPickerStroke.show(internStroke);
				break;
		}
		updateUI();
	}


	@Override
	protected int getMyAdViewContainerId() {
		// Returns 0 for both ad view ids, and the ad and permission callbacks that follow are left
		// empty.
		return 0;
	}


	@Override
	protected int getMyAdViewId() {
		return 0;
	}


	@Override
	protected void onMyAdLoaded() {

	}


	@Override
	protected void onMyAdFailedToLoad(LoadAdError errorCode) {

	}


	@Override
	protected void onMyAdClosed() {

	}


	@Override
	protected void onPermissionFileFinished(boolean permissionGranted) {

	}

	@Override
	protected void onPermissionOverlayFinished() {

	}


	@Override
	protected void onPermissionBLEFinished(boolean permissionGranted) {

	}


	@Override
	protected int getLayoutId() {
		// Supplies the layout in which onCreate looks up every row view by id.
		return R.layout.activity_programext_1;
	}


	@Override
	protected int getToolbarTitleId() {
		return R.string.programext_activity_title;
	}
}
