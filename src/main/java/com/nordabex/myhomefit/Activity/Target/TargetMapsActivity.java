/*
 * Lets the user set up a route-based training target from a saved GPX track and hands the result
 * to SportActivity. onCreate restores the user, device settings and track parameter, then setupUI
 * and setupSingeltonClass derive the base and maximum level or incline from the home trainer's
 * limits and store them in SingletonClass. onResume calls updateUI, which loads the GPX file in
 * the background. Its completion callback starts GenerateSportTarget_Maps_Background, whose result
 * triggers a chart rebuild in FieldChartMaps, and the fragment's finish callback closes the
 * progress dialog. The OK button runs exitActivity, which maps the track levels onto the trainer's
 * level and incline arrays, saves the target and starts the sport session.
 */
package com.nordabex.myhomefit.Activity.Target;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Space;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.SportActivity;
import com.nordabex.myhomefit.BackgroundTask.GenerateSportTarget_Maps_Background;
import com.nordabex.myhomefit.BackgroundTask.Gpx_Wrapper;
import com.nordabex.myhomefit.BackgroundTask.LoadGPXFile_BG;
import com.nordabex.myhomefit.BackgroundTask.NewPos_Data;
import com.nordabex.myhomefit.Database.Database_Allgemein;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.HeartrateTyp;
import com.nordabex.myhomefit.Fields.HomeTrainerTyp;
import com.nordabex.myhomefit.Fields.ProgramTrack;
import com.nordabex.myhomefit.Fields.SingletonClass;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.TrackParameter;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Fragment.FieldChartMaps;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Locale;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

/**
 * Receives three callbacks: the finished GPX load, the finished target generation, and the chart
 * fragment's onFieldChartMapsFinish. It shares track, GPX and level state with other screens
 * through SingletonClass rather than through its own fields.
 */
public class TargetMapsActivity extends BaseActivity
        implements View.OnClickListener,
        LoadGPXFile_BG.OnLoadGPXFile,
        GenerateSportTarget_Maps_Background.OnGenerateSportTarget_Maps_Completed,
        FieldChartMaps.OnFieldChartMaps
{

    /**
     * Bundle keys used only by onSaveInstanceState and the restore branch of onCreate. The keys
     * for the first start are the separate "intent_..." extras written by activityStart.
     */
    private static final String KEY_USER = "KEY_USER";
    private static final String KEY_DEVICESETTINGS = "KEY_DEVICESETTINGS";
    private static final String KEY_TRACKPARAMETER ="KEY_TRACKPARAMETER";

    private GuideView mGuideView;
    private GuideView.Builder mGuideViewBuilder;

    private AppCompatTextView txtTargetMapsActivity_Distance, txtTargetMapsActivity_Level, txtTargetMapsActivity_MaxLevel, txtTargetMapsActivity_MapType;
    private AppCompatTextView txtTargetMapsActivity_MaxLevel_Device;

    private AppCompatCheckBox radTargetMapsActivity_MapMarker;

    private CardView cardTargetMapsActivity_Level;
    private CardView cardTargetMapsActivity_MaxLevel;
    private LinearLayout linearLayoutTargetMapsActivity_SelectDevice;
    private LinearLayout linearLayoutTargetMapsActivity_SelectAnt;
    private LinearLayout linearLayoutTargetMapsActivity_SelectBluetooth;
    private AppCompatRadioButton radTargetMapsActivity_SelectDevice;
    private AppCompatRadioButton radTargetMapsActivity_SelectAnt;
    private AppCompatRadioButton radTargetMapsActivity_SelectBluetooth;

    /**
     * Chart fragment looked up in setupUI; updateUI passes it the track, user and sport data and
     * asks it for a new chart.
     */
    private FieldChartMaps fieldChartMaps;

    private User user;
    private DeviceSettings deviceSettings;
    /**
     * Map type labels. The position in this array is the 0-based map type kept in SingletonClass,
     * so index 2 is shown for a stored target map type of 3.
     */
    final CharSequence[] items_Typ = {"Normal", "3D", "Satellit",  "Terrain", "Hyprid", "Streetview"};

    /**
     * Starts true so the first updateUI that has program track data builds the chart. updateUI
     * clears it, and the level and max-level pickers set it again before regenerating the target.
     */
    private boolean forceUpdateChart = true;
    /**
     * Becomes true only in onLoadGPXFileCompleted. Until then, each updateUI call opens the track
     * file and starts a new LoadGPXFile_BG task.
     */
    private boolean loadGPX = false;

    /**
     * Starts this screen with the three objects as Serializable extras. The extra names must match
     * the ones read in onCreate, and a missing track parameter makes onCreate call finish().
     */
    public static void activityStart(AppCompatActivity activity, User user, DeviceSettings deviceSettings, TrackParameter trackParameter) {
        MyLog.info("TargetMapsActivity");
        Intent intent = new Intent(activity, TargetMapsActivity.class);
        intent.putExtra("intent_user_info", user);
        intent.putExtra("intent_devicesettings_info", deviceSettings);
        intent.putExtra("intent_trackparameter", trackParameter);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return  R.layout.activity_target_maps;
    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.targetmapsactivity_title;
    }

    /**
     * The GUI...
     */
    private void setupUI()
    {
        MyLog.info("");

        cardTargetMapsActivity_Level = findViewById(R.id.cardTargetMapsActivity_Level);
        Space spaceTargetMapsActivity_Level = findViewById(R.id.spaceTargetMapsActivity_Level);
        cardTargetMapsActivity_MaxLevel = findViewById(R.id.cardTargetMapsActivity_MaxLevel);
        Space spaceTargetMapsActivity_MaxLevel = findViewById(R.id.spaceTargetMapsActivity_MaxLevel);

        LinearLayout linearLayoutTargetMapsActivity_Distance = findViewById(R.id.linearLayoutTargetMapsActivity_Distance);
        linearLayoutTargetMapsActivity_Distance.setOnClickListener(this);
        LinearLayout linearLayoutTargetMapsActivity_Level = findViewById(R.id.linearLayoutTargetMapsActivity_Level);
        linearLayoutTargetMapsActivity_Level.setOnClickListener(this);
        LinearLayout linearLayoutTargetMapsActivity_MaxLevel = findViewById(R.id.linearLayoutTargetMapsActivity_MaxLevel);
        linearLayoutTargetMapsActivity_MaxLevel.setOnClickListener(this);
        LinearLayout linearLayoutTargetMapsActivity_MapType = findViewById(R.id.linearLayoutTargetMapsActivity_MapType);
        linearLayoutTargetMapsActivity_MapType.setOnClickListener(this);
        LinearLayout linearLayoutTargetMapsActivity_MapMarker = findViewById(R.id.linearLayoutTargetMapsActivity_MapMarker);
        linearLayoutTargetMapsActivity_MapMarker.setOnClickListener(this);

        txtTargetMapsActivity_Distance = findViewById(R.id.txtTargetMapsActivity_Distance);
        txtTargetMapsActivity_Distance.setOnClickListener(this);
        txtTargetMapsActivity_Level = findViewById(R.id.txtTargetMapsActivity_Level);
        txtTargetMapsActivity_Level.setOnClickListener(this);
        txtTargetMapsActivity_MaxLevel = findViewById(R.id.txtTargetMapsActivity_MaxLevel);
        txtTargetMapsActivity_MaxLevel.setOnClickListener(this);
        txtTargetMapsActivity_MaxLevel_Device = findViewById(R.id.txtTargetMapsActivity_MaxLevel_Device);
        txtTargetMapsActivity_MapType = findViewById(R.id.txtTargetMapsActivity_MapType);
        txtTargetMapsActivity_MapType.setOnClickListener(this);

        radTargetMapsActivity_MapMarker = findViewById(R.id.radTargetMapsActivity_MapMarker);
        radTargetMapsActivity_MapMarker.setOnClickListener(this);

        linearLayoutTargetMapsActivity_SelectDevice = findViewById(R.id.linearLayoutTargetMapsActivity_SelectDevice);
        linearLayoutTargetMapsActivity_SelectDevice.setOnClickListener(this);
        linearLayoutTargetMapsActivity_SelectAnt = findViewById(R.id.linearLayoutTargetMapsActivity_SelectAnt);
        linearLayoutTargetMapsActivity_SelectAnt.setOnClickListener(this);
        linearLayoutTargetMapsActivity_SelectBluetooth = findViewById(R.id.linearLayoutTargetMapsActivity_SelectBluetooth);
        linearLayoutTargetMapsActivity_SelectBluetooth.setOnClickListener(this);

        radTargetMapsActivity_SelectDevice = findViewById(R.id.radTargetMapsActivity_SelectDevice);
        radTargetMapsActivity_SelectDevice.setOnClickListener(this);
        radTargetMapsActivity_SelectAnt = findViewById(R.id.radTargetMapsActivity_SelectAnt);
        radTargetMapsActivity_SelectAnt.setOnClickListener(this);
        radTargetMapsActivity_SelectBluetooth = findViewById(R.id.radTargetMapsActivity_SelectBluetooth);
        radTargetMapsActivity_SelectBluetooth.setOnClickListener(this);

        fieldChartMaps = (FieldChartMaps) getSupportFragmentManager().findFragmentById(R.id.fragmentFieldChart_Maps);
        Button btnTargetMapsActivity_Ok = findViewById(R.id.btnTargetMapsActivity_Ok);
        btnTargetMapsActivity_Ok.setOnClickListener(this);

        // Hides each heart-rate source row the user has no paired device for and checks the
        // fitness-device radio instead. A BTLE device counts as missing when it or its address is
        // null or the address is empty. An ANT+ device counts as missing when it is null or its
        // address is 0.
        if (user != null)
        {
            if(user.getHeartrateBTLEDevice() == null || user.getHeartrateBTLEDevice().getDeviceAddress() == null || user.getHeartrateBTLEDevice().getDeviceAddress().equals("")) {
                // Bluetooth nicht möglich...
                linearLayoutTargetMapsActivity_SelectBluetooth.setVisibility(View.GONE);
                radTargetMapsActivity_SelectDevice.setChecked(true);
            }
            if(user.getHeartrateANTplusDevice() == null || user.getHeartrateANTplusDevice().getDeviceAddress() == 0) {
                // ANT+ nicht möglich
                linearLayoutTargetMapsActivity_SelectAnt.setVisibility(View.GONE);
                radTargetMapsActivity_SelectDevice.setChecked(true);
            }
        }
    }

    /**
     * Gemeinsame Singelton Class, welche über alle Activitys bestand hat...
     */
    private void setupSingeltonClass() {
        MyLog.info("");

        // Seeds the shared base level, max level and marker flag from the stored target and
        // replaces the position data. The trainer branch below then adjusts these values to the
        // device's limits. The shared position data is renewed only when a user is present.
        if (user!= null) {
            // Basis Steigung
            SingletonClass.getInstance().setBasisLevelIncline(user.getZielSportTarget().getMapBase());
            // Max Steigung
            SingletonClass.getInstance().setMaxLevelIncline_InitSteigung(user.getZielSportTarget().getMapMax());
            // Maps Marker
            SingletonClass.getInstance().setMapMarker(user.getZielSportTarget().isMapMarker());

            // Positionsdaten neu anlegen
            SingletonClass.getInstance().setNewPos_data(new NewPos_Data());

            if (user.getHomeTrainer() != null) {
                MyLog.info("MaxIncline: " + user.getHomeTrainer().getMaxIncline() + " MaxLevel: " + user.getHomeTrainer().getMaxLevel() + " HT-Typ: " + user.getHomeTrainer().getType().toString());
                int MaxLevel;
                // The && binds tighter than ||, so this branch runs for a treadmill of the three
                // listed types that has no incline, or for any trainer with neither a max level
                // nor a max incline. Here the level setting is used and the device limit is the
                // max level divided by 10, so a max level of 160 gives 16.
                if((user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_eHealth || user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_FitShow || user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_SmartTreadmill) && user.getHomeTrainer().getMaxIncline() == 0 || (user.getHomeTrainer().getMaxLevel() == 0 && user.getHomeTrainer().getMaxIncline() == 0)) {
                    // In diesem Fall wird der Level als Einstellung verwendet...
                    MaxLevel = user.getHomeTrainer().getMaxLevel() / 10;

                    // Evtl. sind die Felder nicht gefüllt??
                    if (SingletonClass.getInstance().getBasisLevelIncline() < 10) {
                        // A stored base under 10 or a stored max under 30 is treated as unset. For
                        // example, a base of 5 and a max of 20 both fall back to 0, and the next
                        // check then replaces them with 1 and maxLevel/10.
                        SingletonClass.getInstance().setBasisLevelIncline(0);
                    }
                    if (SingletonClass.getInstance().getMaxLevelIncline_InitSteigung() < 30) {
                        SingletonClass.getInstance().setMaxLevelIncline_InitSteigung(0);
                    }
                    if (SingletonClass.getInstance().getBasisLevelIncline() == 0 && SingletonClass.getInstance().getMaxLevelIncline_InitSteigung() == 0) {
                        SingletonClass.getInstance().setBasisLevelIncline(1);
                        SingletonClass.getInstance().setMaxLevelIncline_InitSteigung(user.getHomeTrainer().getMaxLevel() / 10);
                    }
                    MyLog.info("Invisible Level setting");
                    // INVISIBLE rather than GONE keeps the cards' space in the layout. showHelp
                    // also checks this card's visibility, so no help hint appears while it is
                    // hidden.
                    cardTargetMapsActivity_Level.setVisibility(View.INVISIBLE);
                    cardTargetMapsActivity_MaxLevel.setVisibility(View.INVISIBLE);
                }
                else {
                    // Grade verwenden
                    if (user.getHomeTrainer().getMaxIncline() != 0) {
                        // Incline mode: the device limit is the max incline. Stored values above
                        // it are reset to 0. If the max ends up 0, the base is set to one sixth of
                        // the limit, so a max incline of 15 gives a base of 2 and a max of 15. The
                        // base is replaced here even when it was nonzero.
                        MaxLevel = user.getHomeTrainer().getMaxIncline();
                        if (SingletonClass.getInstance().getBasisLevelIncline() > user.getHomeTrainer().getMaxIncline()) {
                            SingletonClass.getInstance().setBasisLevelIncline(0);
                        }
                        if (SingletonClass.getInstance().getMaxLevelIncline_InitSteigung() > user.getHomeTrainer().getMaxIncline()) {
                            SingletonClass.getInstance().setMaxLevelIncline_InitSteigung(0);
                        }
                        if (SingletonClass.getInstance().getMaxLevelIncline_InitSteigung() == 0) {
                            SingletonClass.getInstance().setBasisLevelIncline(MaxLevel / 6);
                            SingletonClass.getInstance().setMaxLevelIncline_InitSteigung(MaxLevel);
                        }
                    } else {
                        // Level mode: the same clamping against the max level. Defaults are
                        // applied only when both values are 0, for example a max level of 24 gives
                        // a base of 4 and a max of 24.
                        MaxLevel = user.getHomeTrainer().getMaxLevel();
                        if (SingletonClass.getInstance().getBasisLevelIncline() > user.getHomeTrainer().getMaxLevel()) {
                            SingletonClass.getInstance().setBasisLevelIncline(0);
                        }
                        if (SingletonClass.getInstance().getMaxLevelIncline_InitSteigung() > user.getHomeTrainer().getMaxLevel()) {
                            SingletonClass.getInstance().setMaxLevelIncline_InitSteigung(0);
                        }
                        if (SingletonClass.getInstance().getBasisLevelIncline() == 0 && SingletonClass.getInstance().getMaxLevelIncline_InitSteigung() == 0) {
                            SingletonClass.getInstance().setBasisLevelIncline(MaxLevel / 6);
                            SingletonClass.getInstance().setMaxLevelIncline_InitSteigung(MaxLevel);
                        }
                    }
                }
                // MaxLeveldevice is the upper bound that updateUI and the max-level picker use.
                // MaxSteigung starts from the adjusted initial max and is the value the user later
                // edits.
                SingletonClass.getInstance().setMaxLeveldevice(MaxLevel);
                SingletonClass.getInstance().setMaxSteigung(SingletonClass.getInstance().getMaxLevelIncline_InitSteigung());
            } // Home Trainer
            else {
                MyLog.warn("user.getHomeTrainer() != null");
            }
        }
        else
        {
            MyLog.warn("User==null");
        }
    }

    /**
     * Callback initialisieren
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof FieldChartMaps) {
            // connects the FieldChartMaps callbacks to this activity
            ((FieldChartMaps) fragment).setOnFinishListener(this);
        }
    }

    /**
     * Rahmen Widget updaten
     */
    private void updateUI() {

        try {
            // Writes the shared settings back into the stored target and the widgets, rebuilds the
            // chart when requested, and starts the GPX load. It runs from onResume, from click
            // handlers and after target generation. Any exception is logged and the progress
            // dialog is closed.
            if(user != null && user.getZielSportTarget()!=null) {
                // Distance
                txtTargetMapsActivity_Distance.setText(String.valueOf(user.getZielSportTarget().getDistanceInMeter()));
                // Farbwechsel, wenn größer als 99km
                if(user.getZielSportTarget().getDistanceInMeter()>99000) {
                    txtTargetMapsActivity_Distance.setTextColor(Utils.getAttributeColor(this, R.attr.textColor_warn));
                }else {
                    txtTargetMapsActivity_Distance.setTextColor(Utils.getAttributeColor(this, R.attr.textColor));
                }
                // Level
                txtTargetMapsActivity_Level.setText(String.valueOf(SingletonClass.getInstance().getBasisLevelIncline()));
                // Copies the shared base level into the target so that exitActivity and the
                // database save see the value shown on screen.
                user.getZielSportTarget().setMapBase(SingletonClass.getInstance().getBasisLevelIncline());
                // MaxLevel
                if(SingletonClass.getInstance().getMaxSteigung()>SingletonClass.getInstance().getMaxLeveldevice()) {
                    // Clamps the edited maximum to the device limit before it is stored in the
                    // target and displayed, for example 20 becomes 15 on a device limited to 15.
                    SingletonClass.getInstance().setMaxSteigung(SingletonClass.getInstance().getMaxLeveldevice());
                }
                user.getZielSportTarget().setMapMax(SingletonClass.getInstance().getMaxSteigung());
                txtTargetMapsActivity_MaxLevel.setText(String.valueOf(SingletonClass.getInstance().getMaxSteigung()));
                txtTargetMapsActivity_MaxLevel_Device.setText(String.format(Locale.getDefault(),"/ %d",SingletonClass.getInstance().getMaxLeveldevice()));
                // Typ der Map
                user.getZielSportTarget().setMapType(SingletonClass.getInstance().getMapType()+1);
                // The target keeps a 1-based map type and the picker a 0-based one. A picker
                // choice of 2 is stored as 3 and shown as items_Typ[2].
                txtTargetMapsActivity_MapType.setText(items_Typ[user.getZielSportTarget().getMapType()-1]);
                // Radio Buttons
                radTargetMapsActivity_MapMarker.setChecked(SingletonClass.getInstance().isMapMarker());

                // Exactly one of the three heart-rate radios ends up checked, chosen by the
                // target's heart-rate device. None is checked if the type matches none of the
                // three.
                if(user.getZielSportTarget().getHeartrateDevice()== HeartrateTyp.FitnessDevice) {
                    radTargetMapsActivity_SelectDevice.setChecked(true);
                } else radTargetMapsActivity_SelectDevice.setChecked(false);
                if(user.getZielSportTarget().getHeartrateDevice()== HeartrateTyp.BTLE) {
                    radTargetMapsActivity_SelectBluetooth.setChecked(true);
                } else radTargetMapsActivity_SelectBluetooth.setChecked(false);
                if(user.getZielSportTarget().getHeartrateDevice()== HeartrateTyp.ANT) {
                    radTargetMapsActivity_SelectAnt.setChecked(true);
                } else radTargetMapsActivity_SelectAnt.setChecked(false);

                // Chart
                if (user.getZielSportTarget().getProgram() != null && user.getZielSportTarget().getProgram().getProgramDataTrack() != null && forceUpdateChart) {
                    // Runs only when the target already has program track data, so the first pass
                    // before generation skips it. The progress dialog shown here is closed by
                    // onFieldChartMapsFinish.
                    forceUpdateChart = false;
                    showProgressBar(getString(R.string.targetmapsactivity_create_chart_message));
                    SportData sportData = new SportData();
                    sportData.setSportTarget(user.getZielSportTarget());

                    fieldChartMaps.setTrack(SingletonClass.getInstance().getTrackParameter());
                    fieldChartMaps.setUser(user);
                    fieldChartMaps.setSportData(sportData);
                    fieldChartMaps.newChart(true);
                }

                // The track file name comes from the shared TrackParameter, so onCreate must have
                // set it. The opened stream is passed to LoadGPXFile_BG, whose callbacks continue
                // the flow.
                if(!loadGPX) {
                    // Jetzt ggf. GPX Daten laden
                    Gpx_Wrapper gpx_wrapper = new Gpx_Wrapper();
                    gpx_wrapper.trackParameter = SingletonClass.getInstance().getTrackParameter();
                    try {
                        // Tracks are read from a "Tracks" folder under a folder named after the
                        // app in the external storage root.
                        String rootPath = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name) + File.separator + "Tracks" + File.separator;
                        File file = new File(rootPath + SingletonClass.getInstance().getTrackParameter().getFileName());
                        gpx_wrapper.inputStream = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        // A missing track file ends the screen after showing the exception text.
                        // The return skips starting the loader.
                        showToast(e.getMessage());
                        finish();
                        return;
                    }
                    new LoadGPXFile_BG(this).execute(gpx_wrapper);
                }
            }
        } catch (Exception e) {
            // Also catches failures in the chart or loader setup. The progress dialog is closed
            // because its normal closing callback would not arrive.
            MyLog.error(e.getMessage());
            dismissProgressBar();
        }
    }

    // Picker Strecke Ergebnis
    private void picker_distance_result(int arg,int arg2){
        if(user!=null && user.getZielSportTarget() != null) {
            // Converts the two picker digits into meters: 5 and 3 give 1000*5 + 3*100 = 5300. The
            // UI is refreshed even when no target is present.
            user.getZielSportTarget().setDistanceInMeter(1000 * arg + arg2*100);
        }
        updateUI();
    }
    // Picker Strecke
    private void picker_distance(int d) {
        // Two-wheel dialog for the distance in whole kilometers and tenths. Each wheel runs 0 to
        // 9, so the selectable range is 0.0 to 9.9 km. OK passes both values to
        // picker_distance_result, and Cancel leaves the target unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialog = inflater.inflate(R.layout.dialog_numberpicker_2, null);
        final NumberPicker picker_1 = dialog.findViewById(R.id.numberpicker_2_picker_1);
        final NumberPicker picker_2 = dialog.findViewById(R.id.numberpicker_2_picker_2);
        AppCompatTextView tv = dialog.findViewById(R.id.numberpicker_2_title);
        AppCompatTextView tv2 = dialog.findViewById(R.id.numberpicker_2_trenner);
        AppCompatTextView tv3 = dialog.findViewById(R.id.numberpicker_2_einheit);
        builder.setView(dialog)
                .setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MyLog.info("Distance: " + picker_1.getValue() + "." + picker_2.getValue());
                        picker_distance_result(picker_1.getValue(), picker_2.getValue());
                    }
                })
                .setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nichts machen...
                    }
                });
        // Überschrift
        tv.setText(R.string.targetmapsactivity_picker_distance_title);
        // Trennzeichen
        tv2.setText(",");
        // Einheit
        tv3.setText(R.string.universaltext_km);

        // Zahlen
        picker_1.setMinValue(0);
        picker_1.setMaxValue(9);
        // Splits meters into the wheel digits: 5300 gives 5 and (5300/100)%10 = 3. Meters below
        // 100 are dropped.
        picker_1.setValue(d / 1000);
        picker_2.setMinValue(0);
        picker_2.setMaxValue(9);
        picker_2.setValue((d / 100) % 10);
        builder.show();
    }

    // Basis Steigung
    private void picker_level_result(int level){
        // Changing the base level invalidates the generated target, so the target is regenerated
        // from the loaded GPX data. The flag makes the following updateUI rebuild the chart.
        SingletonClass.getInstance().setBasisLevelIncline(level);
        forceUpdateChart = true;
        generateSportTarget_Map();
    }
    private void picker_level(int incline) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialog = inflater.inflate(R.layout.dialog_numberpicker_1, null);
        final NumberPicker picker_1 = dialog.findViewById(R.id.numberpicker_1_picker_1);
        AppCompatTextView tv = dialog.findViewById(R.id.numberpicker_1_title);
        AppCompatTextView tv2 = dialog.findViewById(R.id.numberpicker_1_einheit);
        builder.setView(dialog)
                .setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MyLog.info("Calories: " + picker_1.getValue());
                        picker_level_result(picker_1.getValue());
                    }
                })
                .setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nichts machen...

                    }
                });
        // Überschrift
        tv.setText(R.string.targetmapsactivity_picker_level_title);
        // Einheit
        tv2.setText("");
        // Grenzen setzen
        picker_1.setMinValue(1);
        // The base can range from 1 to one below the initial max, so an initial max of 15 allows 1
        // to 14.
        picker_1.setMaxValue(SingletonClass.getInstance().getMaxLevelIncline_InitSteigung()-1);
        picker_1.setValue(incline);
        builder.show();
    }

    // Max Steigung
    private void picker_maxlevel_result(int level){
        // Works like picker_level_result, but it updates the edited maximum, which updateUI later
        // clamps to the device limit.
        SingletonClass.getInstance().setMaxSteigung(level);
        forceUpdateChart = true;
        generateSportTarget_Map();
    }
    private void picker_maxlevel(int maxlevel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialog = inflater.inflate(R.layout.dialog_numberpicker_1, null);
        final NumberPicker picker_1 = (NumberPicker)dialog.findViewById(R.id.numberpicker_1_picker_1);
        AppCompatTextView tv = (AppCompatTextView) dialog.findViewById(R.id.numberpicker_1_title);
        AppCompatTextView tv2 = (AppCompatTextView) dialog.findViewById(R.id.numberpicker_1_einheit);
        builder.setView(dialog)
                .setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MyLog.info("Calories: "+picker_1.getValue());
                        picker_maxlevel_result(picker_1.getValue());
                    }
                })
                .setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nichts machen...

                    }
                });
        // Überschrift
        tv.setText(R.string.targetmapsactivity_picker_maxlevel_title);
        // Einheit
        tv2.setText("");
        // Grenzen setzen
        picker_1.setMinValue(SingletonClass.getInstance().getBasisLevelIncline()+1);
        // The maximum must stay above the base and within the device limit. A base of 4 and a
        // limit of 15 give a range of 5 to 15.
        picker_1.setMaxValue(SingletonClass.getInstance().getMaxLeveldevice());
        picker_1.setValue(maxlevel);
        builder.show();
    }

    // Map Typ auswählen
    private void picker_maptype() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items_Typ, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Anpassen der Einstellungen
                SingletonClass.getInstance().setMapType(which);
                // "which" is the 0-based index into items_Typ. updateUI turns it into the 1-based
                // value stored in the target.
                updateUI();
            }
        });
        builder.show();
    }

    /**
     * Das Ergebnis an die Sporteinheit weitergeben...
     */
    private void exitActivity() {
        MyLog.info("");

        // Turns the per-point levels of the generated program into the level and incline arrays
        // the trainer uses, saves the target and starts SportActivity. Without program track data
        // the screen only closes.
        if(user!= null && user.getZielSportTarget()!= null && user.getZielSportTarget().getProgram() != null && user.getZielSportTarget().getProgram().getProgramDataTrack() !=null)
        {
            int[] level;
            try {
                // Allocation failures are caught, logged and end the screen without starting the
                // session. The incline array below is handled the same way.
                level = new int[user.getZielSportTarget().getProgram().getProgramDataTrack().size()];
            } catch (Exception e) {
                MyLog.error(e.getMessage());
                finish();
                return;
            }
            int[] incline;
            try {
                incline = new int[user.getZielSportTarget().getProgram().getProgramDataTrack().size()];
            } catch (Exception e) {
                MyLog.error(e.getMessage());
                finish();
                return;
            }
            // Copies each track point's level in order and fills the incline array with 1. For
            // example, levels [2,5,3] give incline [1,1,1].
            int i = 0;
            for (ProgramTrack temp_data_track : user.getZielSportTarget().getProgram().getProgramDataTrack()) {
                level[i] = temp_data_track.getLevel();
                incline[i] = 1;
                i++;
            }
            MyLog.info("TrackParameter Level: " + Arrays.toString(level));

            // A treadmill with an incline drives the track through incline. The two arrays are
            // swapped, so incline becomes [2,5,3] and level becomes all 1. The max incline is the
            // edited maximum, and the max level is the treadmill's own.
            if (user.getHomeTrainer() != null && (user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_FitShow || user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_SmartTreadmill || user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_eHealth) && user.getHomeTrainer().getMaxIncline() > 0) {
                // In diesem Fall müssen wir den Level den Incline zuweisen und den Max Incline dem Laufband Max Level...
                user.getZielSportTarget().getProgram().setProgramDataLevel(incline);
                user.getZielSportTarget().getProgram().setProgramDataIncline(level);
                user.getZielSportTarget().setMax_incline(SingletonClass.getInstance().getMaxSteigung());
                user.getZielSportTarget().setMax_level(user.getHomeTrainer().getMaxLevel());
            }
            else if (user.getHomeTrainer() != null && (user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_FitShow || user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_SmartTreadmill || user.getHomeTrainer().getType() == HomeTrainerTyp.Laufband_eHealth) && user.getHomeTrainer().getMaxIncline() == 0) {
                // In diesem Fall müssen wir den Level mit 10 multiplizieren
                for (i = 0; i < level.length; i++) {
                    // A treadmill without an incline uses level in units ten times larger,
                    // matching setupSingeltonClass dividing the max level by 10. [2,5,3] becomes
                    // [20,50,30], and the edited maximum is also multiplied by 10.
                    level[i] = level[i] * 10;
                }
                user.getZielSportTarget().getProgram().setProgramDataLevel(level);
                user.getZielSportTarget().getProgram().setProgramDataIncline(incline);
                user.getZielSportTarget().setMax_level(SingletonClass.getInstance().getMaxSteigung()*10);
            } else {
                // In diesem Fall passt alles
                user.getZielSportTarget().getProgram().setProgramDataLevel(level);
                // Other trainers take the levels unchanged, with incline fixed at 1 and the edited
                // maximum as max level.
                user.getZielSportTarget().getProgram().setProgramDataIncline(incline);
                user.getZielSportTarget().setMax_level(SingletonClass.getInstance().getMaxSteigung());
            }

            // Evtl. habe ich Daten geändert, die ich in der Datenbank reinschreiben will.
            final Database_Allgemein database = new Database_Allgemein(this);
            // Stores the possibly edited target, including the map settings written by updateUI,
            // before the session starts.
            database.updateData_UserTarget(user, true);

            // The user object passed on carries the converted program. This screen then closes, so
            // going back from the session does not return here.
            SportActivity.activityStart(this, user, deviceSettings);
            finish();
        } else {
            MyLog.error("user == null || user.getZielSportTarget() == null");
            finish();
        }
    }

    /************************************************************************************
     * Lifecycle-Element
     ************************************************************************************
     * - onCreate
     * - onSaveInstanceState
     * - onResume
     * - onBackPressed
     */

    /**
     * Hilfe-Hinweis anzeigen
     */
    private void showHelp() {
        // Shows the one-time hint anchored on the level card, but only while that card is visible.
        // Dismissing it stores pref_key_help_5, which onResume checks, and clears mGuideView so
        // the back button works normally again.
        CardView elementToHighlight = findViewById(R.id.cardTargetMapsActivity_Level);
        if(elementToHighlight != null && elementToHighlight.getVisibility() == View.VISIBLE) {
            mGuideViewBuilder = new GuideView.Builder(this)
                    .setTitle(getString(R.string.helptext_title_1))
                    .setContentText(getString(R.string.helptext_message_5))
                    .setGravity(Gravity.auto)
                    .setDismissType(DismissType.anywhere)
                    .setTargetView(elementToHighlight)
                    .setContentTextSize(12)
                    .setTitleTextSize(14)
                    .setGuideListener(new GuideListener() {
                        @Override
                        public void onDismiss(View view) {
                            sharedPref.edit().putBoolean("pref_key_help_5", true).apply();
                            mGuideView = null;
                        }
                    });
            mGuideView = mGuideViewBuilder.build();
            mGuideView.show();
        }
    }

    // Run the helpfunction after some time...
    Handler mHelpHandler;
    /**
     * Delayed entry point for the hint, so the guide is built after the layout has been drawn.
     */
    private Runnable mHelpRunnable = new Runnable() {
        @Override
        public void run() {
            showHelp();
        }
    };
    public void useHelp() {
        // The handler is created once per activity instance, so later onResume calls do not post
        // the hint again. The 200 ms delay gives the layout time to be shown.
        if (mHelpHandler == null) {
            mHelpHandler = new Handler();
            mHelpHandler.postDelayed(mHelpRunnable, 200);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // User / Program wiederherstellen
        if (savedInstanceState != null) {
            // User, device settings and the track parameter are restored from the bundle.
            user = (User) savedInstanceState.getSerializable(KEY_USER);
            deviceSettings = (DeviceSettings) savedInstanceState.getSerializable(KEY_DEVICESETTINGS);
            SingletonClass.getInstance().setTrackParameter((TrackParameter) savedInstanceState.getSerializable(KEY_TRACKPARAMETER));

        } else {
            // Daten von der letzten Activity holen
            Intent intent = getIntent();
            // On the first start the data comes from the extras written by activityStart. The
            // TrackParameter is stored in SingletonClass, where updateUI and
            // generateSportTarget_Map read it.
            if (intent != null) {
                MyLog.info("User/Program empfangen");
                user = (User) intent.getSerializableExtra("intent_user_info");
                deviceSettings = (DeviceSettings) intent.getSerializableExtra("intent_devicesettings_info");
                TrackParameter trackParameter = (TrackParameter) intent.getSerializableExtra("intent_trackparameter");
                // Den TrackParameter benötige ich, also wenn nicht gefüllt, dann Activity beenden
                if(trackParameter ==null) {
                    // finish() only schedules the close, so the lines that follow still run.
                    finish();
                }
                SingletonClass.getInstance().setTrackParameter(trackParameter);
            }
        }
        // Anpassen der Einstellungen...
        SingletonClass.getInstance().setMapType(user.getZielSportTarget().getMapType());
        // Converts the target's 1-based map type to the picker's 0-based index. For example, 3
        // becomes 2, and 0 is left as 0, so updateUI later stores it as 1.
        if(SingletonClass.getInstance().getMapType()>0) {
            SingletonClass.getInstance().setMapType(SingletonClass.getInstance().getMapType()-1); // Picker beginnt bei 0
        }
        // GUI
        setupUI();
        // Gemeinsame Daten
        setupSingeltonClass();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The TrackParameter lives in SingletonClass, so it is saved explicitly and restored into
        // SingletonClass in onCreate. The logged size helps keep an eye on the Serializable
        // payload.
        outState.putSerializable(KEY_USER, user);
        outState.putSerializable(KEY_DEVICESETTINGS, deviceSettings);
        outState.putSerializable(KEY_TRACKPARAMETER, SingletonClass.getInstance().getTrackParameter());
        MyLog.warn("Size: " + Utils.getBundleSizeInBytes(outState));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();

        // Hilfemenü starten, wenn notwendig...
        if (!sharedPref.getBoolean("pref_key_help_5", false)) {
            // The hint is shown until it has been dismissed once, because its dismiss listener
            // sets this preference.
            useHelp();
        }
    }

    @Override
    public void onBackPressed() {
        MyLog.info("");
        // While the hint is shown, Back only closes it and does not leave the screen.
        if (mGuideView != null) {
            MyLog.info("Dismiss Hint");
            mGuideView.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /*****************************************************************************************
     * Klick-Interface
     *****************************************************************************************
     * Diverse Klicks
     *
     */
    @Override
    public void onClick(View v) {
        // Each setting can be opened from both its row and its value view. The row IDs and the
        // widget IDs share a case, so both lead to the same action.
        switch(v.getId()){
            case R.id.btnTargetMapsActivity_Ok:
                exitActivity();
                break;
            case R.id.linearLayoutTargetMapsActivity_MapType:
            case R.id.txtTargetMapsActivity_MapType:
                picker_maptype();
                break;
            case R.id.linearLayoutTargetMapsActivity_Distance:
            case R.id.txtTargetMapsActivity_Distance:
                picker_distance(user.getZielSportTarget().getDistanceInMeter());
                break;
            case R.id.linearLayoutTargetMapsActivity_Level:
            case R.id.txtTargetMapsActivity_Level:
                picker_level(SingletonClass.getInstance().getBasisLevelIncline());
                break;
            case R.id.linearLayoutTargetMapsActivity_MaxLevel:
            case R.id.txtTargetMapsActivity_MaxLevel:
                picker_maxlevel(SingletonClass.getInstance().getMaxSteigung());
                break;
            case R.id.linearLayoutTargetMapsActivity_MapMarker:
            case R.id.radTargetMapsActivity_MapMarker:
                // A click on the checkbox itself has already toggled it, so its state is the new
                // value. A click on the row leaves the checkbox unchanged, so the inverse of its
                // current state is used.
                if(user!= null && user.getZielSportTarget()!= null) {
                    // The checkbox state is copied into the shared flag and the target.
                    boolean marker = (v.getId() == R.id.radTargetMapsActivity_MapMarker) ? radTargetMapsActivity_MapMarker.isChecked() : !radTargetMapsActivity_MapMarker.isChecked();
                    SingletonClass.getInstance().setMapMarker(marker);
                    user.getZielSportTarget().setMapMarker(marker);
                }
                updateUI();
                break;
            case R.id.linearLayoutTargetMapsActivity_SelectDevice:
            case R.id.radTargetMapsActivity_SelectDevice:
                if(user!= null && user.getZielSportTarget() != null) {
                    // Only the target is changed. updateUI then checks the matching radio and
                    // unchecks the other two. The same pattern applies to Bluetooth and ANT below.
                    user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.FitnessDevice);
                }
                updateUI();
                break;
            case R.id.linearLayoutTargetMapsActivity_SelectBluetooth:
            case R.id.radTargetMapsActivity_SelectBluetooth:
                if(user!= null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.BTLE);
                }
                updateUI();
                break;
            case R.id.linearLayoutTargetMapsActivity_SelectAnt:
            case R.id.radTargetMapsActivity_SelectAnt:
                if(user!= null && user.getZielSportTarget() != null) {
                    user.getZielSportTarget().setHeartrateDevice(HeartrateTyp.ANT);
                }
                updateUI();
                break;
            default:
                // Clicks on other registered views only refresh the screen.
                updateUI();
                break;
        }
    }

    /************************************************************************************
     * Daten auslesen von und für Observer...
     ************************************************************************************
     * onGenerateSportTarget_Maps_Completed
     */

    // Ich brauche erst mit den Daten, dann kann ich generieren
    private void generateSportTarget_Map() {
        // Requires the GPX points from onLoadGPXFileCompleted, since it reads them from
        // SingletonClass. The result arrives in onGenerateSportTarget_Maps_Completed.
        Gpx_Wrapper gpx_wrapper = new Gpx_Wrapper();
        gpx_wrapper.trackParameter = SingletonClass.getInstance().getTrackParameter();
        // Writes the current base and maximum into the shared TrackParameter object itself, so the
        // shared copy already holds the new limits before generation runs.
        gpx_wrapper.trackParameter.setBaseLevel(SingletonClass.getInstance().getBasisLevelIncline());
        gpx_wrapper.trackParameter.setMaxLevel(SingletonClass.getInstance().getMaxSteigung());
        gpx_wrapper.latLngEles = SingletonClass.getInstance().getGpxLatLngEles();
        gpx_wrapper.sportTarget = user.getZielSportTarget();

        // The progress dialog stays open until an error in the completion callback or the chart's
        // finish callback closes it.
        new GenerateSportTarget_Maps_Background(this).execute(gpx_wrapper);
        showProgressBar(getString(R.string.generatesporttarget_maps_background_startmessage));
    }

    @Override
    public void onGenerateSportTarget_Maps_Completed(Gpx_Wrapper gpx_wrapper) {
        // On a generator error the progress dialog is closed and the error text is shown as a toast
        // instead of the chart message.
        if(gpx_wrapper.errorcode != 0) {
            dismissProgressBar();
            showToast(R.string.generatesporttarget_maps_background_error_1);
            return;
        }
        // On success, the generated TrackParameter and target replace the shared and user copies.
        // A null target closes the progress dialog and leaves the screen through onBackPressed.
        SingletonClass.getInstance().setTrackParameter(gpx_wrapper.trackParameter);
        user.setZielSportTarget(gpx_wrapper.sportTarget);
        if(user.getZielSportTarget() == null) {
            dismissProgressBar();
            onBackPressed();
            return;
        }

        // Primärdaten
        user.getZielSportTarget().setTimeInMinute(99);
        // A route target is defined by distance and track, so time is set to 99 minutes and
        // calories, watt and hrc to 0. The heart-rate source is reset to the user's default
        // device, which overrides the radio choice made on this screen.
        user.getZielSportTarget().setCalories(0);
        user.getZielSportTarget().setWatt(0);
        user.getZielSportTarget().setHrc(0);
        user.getZielSportTarget().setHeartrateDevice(user.getHeartRateDevice());

        // The dialog text changes to the chart message. updateUI rebuilds the chart because
        // forceUpdateChart was set when this generation was triggered, or is still set on the
        // first run.
        showProgressBar(getString(R.string.targetmapsactivity_create_chart_message));
        updateUI();
    }

    /**
     * Callaback Observer
     * FieldChartMaps
     */
    @Override
    public void onFieldChartMapsFinish() {
        MyLog.info("Callback");
        // End of the chart rebuild and the last step of each generate and update cycle, so the
        // progress dialog opened by updateUI or generation is closed here.
        dismissProgressBar();
    }

    /************************************************************************************
     * GPX Handler zum Einladen der gespeicherten GPX Datei
     ************************************************************************************
     * - Observer
     */
    @Override
    public void onLoadGPXFileCompleted(Gpx_Wrapper gpx_wrapper) {
        // Stores the parsed track, points, elevations and bounds for this screen and later
        // screens, then marks the load done so updateUI does not open the file again.
        SingletonClass.getInstance().setTrackParameter(gpx_wrapper.trackParameter);
        SingletonClass.getInstance().setGpxLatLngEles(gpx_wrapper.latLngEles);
        SingletonClass.getInstance().setGpxLatLngs(gpx_wrapper.latLngs);
        SingletonClass.getInstance().setGpxBounds(gpx_wrapper.bounds);

        // Generation starts right after loading, so the first target reflects the base and maximum
        // from setupSingeltonClass.
        loadGPX = true;
        generateSportTarget_Map();
    }

    @Override
    public void onLoadGPXFileError(final Exception e) {
        // On a load error the screen stays open with the message shown, and loadGPX stays false,
        // so the next updateUI tries the load again.
        dismissProgressBar();
        showToast(e.getMessage());
    }

}
