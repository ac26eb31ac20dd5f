/*
 * Lets the user set up a watt-target workout: training time, watts, tolerance, reaction time,
 * maximum level, warm-up and cool-down, and the heart-rate source. The User and DeviceSettings
 * come from the intent, or from saved state after a recreate. setupUI binds the views and, on a
 * fresh start, builds the user's target for watt mode. Every edit goes into
 * user.getZielSportTarget() and is then redrawn by updateUI, either straight from onClick or
 * through a number-picker dialog and its result method. The OK button saves the target, adds the
 * enabled warm-up and cool-down into the total time, and hands over to SportActivity.
 */
package com.nordabex.myhomefit.Activity.Target;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.SportActivity;
import com.nordabex.myhomefit.Database.Database_Allgemein;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.HeartrateTyp;
import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

/**
 * All settings live in the user's target object, and the views only mirror it. Any change must go
 * into the target and be followed by updateUI, or the screen and the data will disagree.
 */
public class TargetWattActivity extends BaseActivity
implements View.OnClickListener {

    /**
     * Bundle keys that onSaveInstanceState and onCreate use to carry the two Serializable objects
     * across a recreate.
     */
    private static final String KEY_DEVICESETTINGS = "KEY_DEVICESETTINGS";
    private static final String KEY_USER = "KEY_USER";
    private User user;
	private DeviceSettings deviceSettings;
	/**
	 * True when onCreate restored from a Bundle. setupUI then keeps the restored target instead of
	 * rebuilding it, so edits made before a rotation are kept.
	 */
	private boolean restoredState;

	private AppCompatRadioButton radTargetWattActivity_SelectDevice;
	private AppCompatRadioButton radTargetWattActivity_SelectAnt;
	private AppCompatRadioButton radTargetWattActivity_SelectBluetooth;
	private AppCompatCheckBox radTargetWattActivity_SelectWarmUp;
	private AppCompatCheckBox radTargetWattActivity_SelectCoolDown;

	private AppCompatTextView txtTargetWattActivity_Time;
	private AppCompatTextView txtTargetWattActivity_Watt;
	private AppCompatTextView txtTargetWattActivity_Toleranz;
	private AppCompatTextView txtTargetWattActivity_Reaktion;
	private AppCompatTextView txtTargetWattActivity_WarmUp;
	private AppCompatTextView txtTargetWattActivity_CoolDown;
    private AppCompatTextView txtTargetWattActivity_Max_Level;
    private AppCompatTextView txtTargetWattActivity_Max_Level_Text;

	private CardView cardTargetWattActivity_Max_Level;

	/**
	 * The extra keys here must match the ones onCreate reads back with getSerializableExtra.
	 */
	public static void activityStart(AppCompatActivity activity, User lUser, DeviceSettings deviceSettings) {
		MyLog.info("TargetWattActivity");
		Intent callConnectionActivity = new Intent(activity, TargetWattActivity.class);
		callConnectionActivity.putExtra("intent_user_info", lUser);
		callConnectionActivity.putExtra("intent_devicesettings_info", deviceSettings);
		activity.startActivity(callConnectionActivity);
	}

	private void setupUI(){
		// The same local variable is reused for the warm-up row and then the cool-down row. Both
		// rows send their clicks to onClick, where each shares a case with its checkbox.
		LinearLayout linearLayoutTargetWattActivity_SelectDevice = findViewById(R.id.linearLayoutTargetWattActivity_SelectWarmUp);
		linearLayoutTargetWattActivity_SelectDevice.setOnClickListener(this);
		linearLayoutTargetWattActivity_SelectDevice = findViewById(R.id.linearLayoutTargetWattActivity_SelectCoolDown);
		linearLayoutTargetWattActivity_SelectDevice.setOnClickListener(this);

		radTargetWattActivity_SelectWarmUp = findViewById(R.id.radTargetWattActivity_SelectWarmUp);
		radTargetWattActivity_SelectWarmUp.setOnClickListener(this);
		radTargetWattActivity_SelectCoolDown = findViewById(R.id.radTargetWattActivity_SelectCoolDown);
		radTargetWattActivity_SelectCoolDown.setOnClickListener(this);

		txtTargetWattActivity_Time = findViewById(R.id.txtTargetWattActivity_Time);
		txtTargetWattActivity_Time.setOnClickListener(this);
		txtTargetWattActivity_Watt = findViewById(R.id.txtTargetWattActivity_Watt);
		txtTargetWattActivity_Watt.setOnClickListener(this);
		txtTargetWattActivity_Toleranz = findViewById(R.id.txtTargetWattActivity_Toleranz);
		txtTargetWattActivity_Toleranz.setOnClickListener(this);
		txtTargetWattActivity_Reaktion = findViewById(R.id.txtTargetWattActivity_Reaktion);
		txtTargetWattActivity_Reaktion.setOnClickListener(this);
		txtTargetWattActivity_WarmUp = findViewById(R.id.txtTargetWattActivity_WarmUp);
		txtTargetWattActivity_WarmUp.setOnClickListener(this);
		txtTargetWattActivity_CoolDown = findViewById(R.id.txtTargetWattActivity_CoolDown);
		txtTargetWattActivity_CoolDown.setOnClickListener(this);
        txtTargetWattActivity_Max_Level = findViewById(R.id.txtTargetWattActivity_Max_Level);
        txtTargetWattActivity_Max_Level.setOnClickListener(this);
        txtTargetWattActivity_Max_Level_Text = findViewById(R.id.txtTargetWattActivity_Max_Level_Text);

        cardTargetWattActivity_Max_Level = findViewById(R.id.cardTargetWattActivity_Max_Level);


		LinearLayout linearLayoutTargetWattActivity_SelectDevice1 = findViewById(R.id.linearLayoutTargetWattActivity_SelectDevice);
		linearLayoutTargetWattActivity_SelectDevice1.setOnClickListener(this);

		LinearLayout linearLayoutTargetWattActivity_SelectAnt = findViewById(R.id.linearLayoutTargetWattActivity_SelectAnt);
		linearLayoutTargetWattActivity_SelectAnt.setOnClickListener(this);

		LinearLayout linearLayoutTargetWattActivity_SelectBluetooth = findViewById(R.id.linearLayoutTargetWattActivity_SelectBluetooth);
		linearLayoutTargetWattActivity_SelectBluetooth.setOnClickListener(this);


		radTargetWattActivity_SelectDevice = findViewById(R.id.radTargetWattActivity_SelectDevice);
		radTargetWattActivity_SelectDevice.setOnClickListener(this);

		radTargetWattActivity_SelectAnt = findViewById(R.id.radTargetWattActivity_SelectAnt);
		radTargetWattActivity_SelectAnt.setOnClickListener(this);

		radTargetWattActivity_SelectBluetooth = findViewById(R.id.radTargetWattActivity_SelectBluetooth);
		radTargetWattActivity_SelectBluetooth.setOnClickListener(this);


		// A heart-rate source row is hidden when the user has no usable device for it: a null or
		// empty Bluetooth address, or an ANT+ address of 0. The built-in device radio is then
		// checked, but updateUI later resets all three radios from the target.
		if (user != null) {
		    if(user.getHeartrateBTLEDevice() == null || user.getHeartrateBTLEDevice().getDeviceAddress() == null || user.getHeartrateBTLEDevice().getDeviceAddress().equals("")){
                linearLayoutTargetWattActivity_SelectBluetooth.setVisibility(View.GONE);
                radTargetWattActivity_SelectDevice.setChecked(true);
            }

			if(user.getHeartrateANTplusDevice() == null || user.getHeartrateANTplusDevice().getDeviceAddress() == 0){
                linearLayoutTargetWattActivity_SelectAnt.setVisibility(View.GONE);
                radTargetWattActivity_SelectDevice.setChecked(true);
            }
		}


		Button btnTargetWattActivity_Ok = findViewById(R.id.btnTargetWattActivity_Ok);
		btnTargetWattActivity_Ok.setOnClickListener(this);

		// This screen needs a user with a target that has a program. Without one it shows an error
		// toast and closes.
		if(user != null && user.getZielSportTarget() != null && user.getZielSportTarget().getProgram() != null){

			if(cardTargetWattActivity_Max_Level != null){
				// The maximum-level card is hidden for the treadmill, rowing and cross-trainer
				// trainer types listed here. It is shown for any other type, and also when there
				// is no home trainer.
				if( user.getHomeTrainer() != null &&
                        ( 	user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_FitShow ||
                            user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_SmartTreadmill ||
                            user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_eHealth ||
                            user.getHomeTrainer().getType() == HomeTrainerTyp.RowingMachine_FitnessDaten ||
                            user.getHomeTrainer().getType() == HomeTrainerTyp.CrossTrainer_FitnessDaten
                        )
                ){
					cardTargetWattActivity_Max_Level.setVisibility(View.GONE);
				}
				else{
					cardTargetWattActivity_Max_Level.setVisibility(View.VISIBLE);
				}
			}

			// On a fresh start, replaces the user's target with one built for Target_Watt mode. A
			// null result ends the screen, as does a user without a program.
			if (!restoredState)
				user.setZielSportTarget(user.intiZielSportTarget(SportTargetMode.Target_Watt, user));
			if ( user.getZielSportTarget() == null ) {
				showToast(R.string.universaltext_error_ups);
				finish();
			}
		}
		else{
			showToast(R.string.universaltext_error_ups);
			finish();
		}
	}

	/**
	 * Redraws every view from the target. Any exception is only logged, so a failed redraw leaves
	 * stale text instead of crashing.
	 */
	private void updateUI() {
		try {
			if (( user != null ) && ( user.getZielSportTarget() != null )) {

                // The whole session, counting only the enabled warm-up and cool-down, may not
                // exceed 99 minutes. Example: warm-up on at 5 and cool-down on at 10 give a
                // maximum of 84, so a stored time of 90 is cut to 84 and a toast is shown.
                int max_minutes = 99;

                if(user.getZielSportTarget().isWarmUp()){
                    max_minutes = max_minutes - user.getZielSportTarget().getWarmUpInMinuten();
                }

                if(user.getZielSportTarget().isCoolDown()){
                    max_minutes = max_minutes - user.getZielSportTarget().getCoolDownInMinuten();
                }

                // Clamp the training time so that time plus warm-up and cool-down stays within 99 minutes
                if(max_minutes < user.getZielSportTarget().getTimeInMinute()){
                    showToast(R.string.universaltext_time_max_error);
                    user.getZielSportTarget().setTimeInMinute(max_minutes);
                }

				txtTargetWattActivity_Time.setText(String.valueOf(user.getZielSportTarget().getTimeInMinute()));
				txtTargetWattActivity_Watt.setText(String.valueOf(user.getZielSportTarget().getWatt()));
				txtTargetWattActivity_Toleranz.setText(String.valueOf(user.getZielSportTarget().getWatt_toleranz()));
				txtTargetWattActivity_Reaktion.setText(String.valueOf(user.getZielSportTarget().getWatt_reaktion()));

                if (user.getHomeTrainer() != null) {
                    // Fills the level hint with the trainer's range as "min-max", for example
                    // "1-24", through the format placeholder in the string resource.
                    txtTargetWattActivity_Max_Level_Text.setText(String.format(this.getString(R.string.activity_target_max_level ),
                            String.valueOf(user.getHomeTrainer().getMinLevel())+ "-" + String.valueOf(user.getHomeTrainer().getMaxLevel())));
                }
                txtTargetWattActivity_Max_Level.setText(String.valueOf(user.getZielSportTarget().getMax_level()));

				// The heart-rate radios are set from the target here. Each one is also
				// unchecked when another device is chosen.
				radTargetWattActivity_SelectDevice.setChecked(user.getZielSportTarget().getHeartrateDevice() != HeartrateTyp.BTLE
						&& user.getZielSportTarget().getHeartrateDevice() != HeartrateTyp.ANT);
				if(user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.BTLE) {
					radTargetWattActivity_SelectBluetooth.setChecked(true);
				} else {
					radTargetWattActivity_SelectBluetooth.setChecked(false);
				}
				if(user.getZielSportTarget().getHeartrateDevice() == HeartrateTyp.ANT) {
					radTargetWattActivity_SelectAnt.setChecked(true);
				} else {
					radTargetWattActivity_SelectAnt.setChecked(false);
				}

				// The checkboxes follow the target's flags, so a click that toggles a flag shows
				// up after the redraw.
				radTargetWattActivity_SelectWarmUp.setChecked(user.getZielSportTarget().isWarmUp());
				radTargetWattActivity_SelectCoolDown.setChecked(user.getZielSportTarget().isCoolDown());

				txtTargetWattActivity_WarmUp.setText(String.valueOf(user.getZielSportTarget().getWarmUpInMinuten()));
				txtTargetWattActivity_CoolDown.setText(String.valueOf(user.getZielSportTarget().getCoolDownInMinuten()));
			}
		}
		catch(Exception e) {
			MyLog.error(e.getMessage());
		}
	}

	/**
	 * Each picker result writes into the target and then redraws. The redraw applies the 99-minute
	 * clamp, so a new warm-up or cool-down can shorten the training time.
	 */
	private void picker_time_result(int value){
		if((user != null) && (user.getZielSportTarget() != null)) {
			user.getZielSportTarget().setTimeInMinute(value);
		}
		updateUI();
	}

	private void picker_warmup_result(int value){
		if((user != null) && (user.getZielSportTarget() != null)) {
			user.getZielSportTarget().setWarmUpInMinuten(value);
		}
		updateUI();
	}

	private void picker_cooldown_result(int value){
		if((user != null) && (user.getZielSportTarget() != null)) {
			user.getZielSportTarget().setCoolDownInMinuten(value);
		}
		updateUI();
	}


	/**
	 * Shows a minutes picker. definition is the starting value and max_time the upper bound. typ
	 * picks the result handler: 0 for training time, 1 for warm-up, 2 for cool-down; any other
	 * value is ignored.
	 */
	private void picker_time(int definition, int max_time, final int typ){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		View view = getLayoutInflater().inflate(R.layout.dialog_numberpicker_1, null);
		final NumberPicker first_picker = view.findViewById(R.id.numberpicker_1_picker_1);
		final AppCompatTextView title = view.findViewById(R.id.numberpicker_1_title);
		final AppCompatTextView einheit = view.findViewById(R.id.numberpicker_1_einheit);

		builder.setView(view)
				// Add action buttons
				.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						MyLog.info("Dauer: " + first_picker.getValue());
						switch(typ){
							case 0:
								picker_time_result(first_picker.getValue());
								break;
							case 1:
								picker_warmup_result(first_picker.getValue());
								break;
							case 2:
								picker_cooldown_result(first_picker.getValue());
								break;
							default:
								break;
						}
					}
				})
				.setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		title.setText(R.string.targetextraactivity_picker_dauer_title);
		einheit.setText(R.string.universaltext_min);

		// The lowest value is 1, so no phase can be set to zero minutes here.
		first_picker.setMinValue(1);
		first_picker.setMaxValue(max_time);
		first_picker.setValue(definition);
		builder.show();
	}

	/**
	 * Maps the picker type to a field: 1 sets tolerance, 2 reaction, 3 maximum level, and 0 or any
	 * unknown type sets watts.
	 */
	private void picker_int_result(int typ, int value){
		if((user != null) && (user.getZielSportTarget() != null)) {
			switch (typ){
				case 1:
					user.getZielSportTarget().setWatt_toleranz(value);
					break;
				case 2:
					user.getZielSportTarget().setWatt_reaktion(value);
					break;
				case 3:
                    user.getZielSportTarget().setMax_level(value);
                    break;
				case 0:
				default:
					user.getZielSportTarget().setWatt(value);
					break;
			}
		}
		updateUI();
	}


	/**
	 * Shows a general integer picker with the same dialog layout as picker_time. typ sets the
	 * title and unit and is passed through to picker_int_result on OK.
	 */
	private void picker_int(final int typ, int aktuell, int min, int max){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		View view = getLayoutInflater().inflate(R.layout.dialog_numberpicker_1, null);
		final NumberPicker first_picker = view.findViewById(R.id.numberpicker_1_picker_1);
		final AppCompatTextView title = view.findViewById(R.id.numberpicker_1_title);
		final AppCompatTextView einheit = view.findViewById(R.id.numberpicker_1_einheit);

		builder.setView(view)
				// Add action buttons
				.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						MyLog.info("picker_int" + typ + " : " + first_picker.getValue());
						picker_int_result(typ, first_picker.getValue());
					}
				})
				.setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		switch (typ){
			case 1:
				title.setText(R.string.targetextraactivity_picker_watt_title);
				einheit.setText(R.string.universaltext_w);
				break;
			// The reaction type reuses the duration title and shows seconds as its unit.
			case 2:
				title.setText(R.string.targetextraactivity_picker_dauer_title);
				einheit.setText(R.string.universaltext_s);
				break;
			// A level has no unit, so the unit label is cleared.
			case 3:
                title.setText(R.string.targetextraactivity_picker_level_title);
                einheit.setText("");
                break;
			case 0:
			default:
				title.setText(R.string.targetextraactivity_picker_watt_title);
				einheit.setText(R.string.universaltext_w);
				break;
		}

		first_picker.setMinValue(min);
		first_picker.setMaxValue(max);
		first_picker.setValue(aktuell);
		builder.show();
	}

	/**
	 * Saves the target and starts the workout. The order matters: the target is written to the
	 * database before warm-up and cool-down are added in, so the stored time is the training time
	 * only. The object handed to SportActivity carries the total.
	 */
	private void exitActivity() {
		MyLog.info("");

		if((user == null) || (user.getZielSportTarget() == null)) {
			MyLog.error("user == null || user.getZielSportTarget() == null");
			finish();
		}

        Database_Allgemein db = new Database_Allgemein(this);
        db.updateData_UserTarget(user, false);

        // Example: training 30 minutes, warm-up on at 5, cool-down off at 10, gives 35 minutes
        // passed on.
        int dauerInMinuten = user.getZielSportTarget().getTimeInMinute();
        if(user.getZielSportTarget().isWarmUp()) {
            dauerInMinuten += user.getZielSportTarget().getWarmUpInMinuten();
        }
        if(user.getZielSportTarget().isCoolDown()) {
            dauerInMinuten += user.getZielSportTarget().getCoolDownInMinuten();
        }
        user.getZielSportTarget().setTimeInMinute(dauerInMinuten);

        user.getZielSportTarget().setMapType(0);

        // This screen is finished after starting the workout, so Back from the workout does not
        // come back to it.
        SportActivity.activityStart(this, user, deviceSettings);

	    finish();
	}


	/**
	 * Not null only while the help hint is showing. onBackPressed uses this to dismiss the hint
	 * instead of leaving the screen.
	 */
	private GuideView mGuideView;
	private GuideView.Builder mGuideViewBuilder;

	private Runnable mHelpRunnable = new Runnable() {
		@Override
		public void run() {
			showHelp();
		}
	};

	/**
	 * Created on the first useHelp call and never cleared. It acts as a guard, so the hint is
	 * scheduled at most once per activity instance.
	 */
	Handler mHelpHandler;

	/**
	 * Points the hint at the warm-up/cool-down block, but only when that block exists and is
	 * visible.
	 */
	private void showHelp(){
		LinearLayout helpTarget = findViewById(R.id.linearLayoutTargetWattActivity_SelectWarmUp_CoolDown);
		if(helpTarget != null) {
			if(helpTarget.getVisibility() != View.VISIBLE) {
				return;
			}
		}
		else{
			return;
		}

		mGuideViewBuilder = new GuideView.Builder(this)
				.setTitle(this.getString(R.string.helptext_title_1))
				.setContentText(this.getString(R.string.helptext_message_3))
				.setGravity(Gravity.auto)
				.setDismissType(DismissType.anywhere)
				.setTargetView(helpTarget)
				.setContentTextSize(12)
				.setTitleTextSize(14)
				.setGuideListener(new GuideListener() {
					@Override
					public void onDismiss(View view) {
						// Dismissing the hint records it in the shared preferences, so onResume
						// stops scheduling it.
						sharedPref.edit().putBoolean("pref_key_help_3", true).apply();
						mGuideView = null;
					}
				});
		mGuideView = mGuideViewBuilder.build();
		mGuideView.show();

	}

	/**
	 * Posts the hint 200 ms later instead of at once, giving the layout time to be shown before
	 * the hint targets its view.
	 */
	public void useHelp() {
		if(mHelpHandler == null) {
			mHelpHandler = new Handler();
			mHelpHandler.postDelayed(mHelpRunnable, 200);
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		if(savedInstanceState != null){
			user = (User) savedInstanceState.getSerializable(KEY_USER);
			restoredState = true;
			deviceSettings = (DeviceSettings) savedInstanceState.getSerializable(KEY_DEVICESETTINGS);
		}
		else {
			Intent intent = getIntent();
			if (intent != null) {
				MyLog.info("User/Program empfangen");
				user = (User) intent.getSerializableExtra("intent_user_info");
				deviceSettings = (DeviceSettings) intent.getSerializableExtra("intent_devicesettings_info");
			}
		}
		setupUI();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(KEY_USER, user);
		outState.putSerializable(KEY_DEVICESETTINGS, deviceSettings);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume(){
		super.onResume();
		updateUI();
		if(!sharedPref.getBoolean("pref_key_help_3", false)){
			useHelp();
		}
	}

	@Override
	public void onBackPressed(){
		MyLog.info("");
		if (mGuideView != null) {
			MyLog.info("Dismiss Hint");
			mGuideView.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.linearLayoutTargetWattActivity_SelectWarmUp:
		case R.id.radTargetWattActivity_SelectWarmUp:
		    if((user != null) && (user.getZielSportTarget() != null)) {
                user.getZielSportTarget().setWarmUp(!user.getZielSportTarget().isWarmUp());
            }
			break;
		case R.id.linearLayoutTargetWattActivity_SelectCoolDown:
		case R.id.radTargetWattActivity_SelectCoolDown:
		    if((user != null) && (user.getZielSportTarget() != null)) {
                user.getZielSportTarget().setCoolDown(!user.getZielSportTarget().isCoolDown());
            }
			break;
		case R.id.linearLayoutTargetWattActivity_SelectDevice:
		case R.id.radTargetWattActivity_SelectDevice:
			if((user != null) && (user.getZielSportTarget() != null)) {
				user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.FitnessDevice);
			}
            break;
		case R.id.linearLayoutTargetWattActivity_SelectAnt:
		case R.id.radTargetWattActivity_SelectAnt:
			if((user != null) && (user.getZielSportTarget() != null)) {
				user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.ANT);
			}
			break;
		case R.id.linearLayoutTargetWattActivity_SelectBluetooth:
		case R.id.radTargetWattActivity_SelectBluetooth:
			if((user != null) && (user.getZielSportTarget() != null)) {
				user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.BTLE);
			}
			break;
		// The picker's upper bound subtracts both warm-up and cool-down, whether or not they are
		// enabled. Example: warm-up 5 and cool-down 10 give 84.
		case R.id.txtTargetWattActivity_Time:
			int max_time = 99 - user.getZielSportTarget().getWarmUpInMinuten() - user.getZielSportTarget().getCoolDownInMinuten();
			picker_time(user.getZielSportTarget().getTimeInMinute(), max_time, 0);
			break;
        case R.id.txtTargetWattActivity_Watt:
            picker_int(0, user.getZielSportTarget().getWatt(), 1, 999);
            break;
        case R.id.txtTargetWattActivity_Toleranz:
            picker_int(1, user.getZielSportTarget().getWatt_toleranz(), 1, 20);
            break;
        case R.id.txtTargetWattActivity_Reaktion:
            picker_int(2, user.getZielSportTarget().getWatt_reaktion(), 1, 120);
            break;
        // Without a home trainer there is no level range, so no dialog opens and the redraw is
        // skipped.
        case R.id.txtTargetWattActivity_Max_Level:
            if( (user != null) && (user.getHomeTrainer() != null) ) {
                picker_int(3, user.getZielSportTarget().getMax_level(), 1, user.getHomeTrainer().getMaxLevel());
                break;
            }
            return;
		// Warm-up and cool-down can each be set from 1 to 10 minutes.
		case R.id.txtTargetWattActivity_WarmUp:
			picker_time(user.getZielSportTarget().getWarmUpInMinuten(), 10, 1);
			break;
		case R.id.txtTargetWattActivity_CoolDown:
			picker_time(user.getZielSportTarget().getCoolDownInMinuten(), 10, 2);
			break;
		// Returns instead of breaking because exitActivity has already finished this screen, so
		// there is nothing left to redraw.
		case R.id.btnTargetWattActivity_Ok:
			exitActivity();
			return;
		default:
			break;
		}
		updateUI();
    }

	@Override
	protected int getLayoutId() {
		return R.layout.activity_target_watt;
	}

	@Override
	protected int getToolbarTitleId() {
		return R.string.targetextraactivity_title;
	}

}
