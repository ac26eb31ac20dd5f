/*
 * Builds a square workout image for one event and hands it to the system share sheet. onCreate
 * takes the event id from saved state or from the launching intent, then asks the analysis view
 * model to compute the workout. When the result arrives, setupViews fills selectlist with the
 * metrics the workout has, and updateUI scales the chosen background to 600x600 and overlays date,
 * device name, duration and three user-chosen metric fields through getViewBitmap. The background
 * index picture_number, the overlay color and an optional cropped photo are state shared by these
 * methods and survive recreation through onSaveInstanceState. Taps change that state or the stored
 * field choice and redraw; sharing renders without placeholder fields, writes a JPEG to the
 * external cache and sends its content URI.
 */
package com.nordabex.myhomefit.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.nordabex.myhomefit.Analyse.AnalyseData;
import com.nordabex.myhomefit.Analyse.AnalyseViewModel;
import com.nordabex.myhomefit.Analyse.AnalyseWorkerFactory;
import com.nordabex.myhomefit.Database.Event.Database_Event;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_2Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.otaliastudios.cameraview.CameraUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Launched through activityStart; six views (share button, next arrow, color button and three
 * field buttons) register this activity as their click listener, so every tap is routed through
 * the single switch in onClick.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned in initAnalyseViewModel at the end of onCreate; the switch listener registered
     * earlier in onCreate dereferences it only when clicked, which cannot happen before onCreate
     * has returned.
     */
    private AnalyseViewModel analyseViewModel;
    /**
     * Latest analysis result, null until a pair with both parts non-null reaches the
     * getAnalyseDataWorkOutWC observer; setupViews and getViewBitmap read it without a null check,
     * so drawing depends on that observer having fired at least once.
     */
    private AnalyseData analyseData;

    /**
     * Controls looked up in onCreate; the analysis-active observer hides or shows them all, and
     * getViewBitmap additionally decides which field buttons are visible from the size of
     * selectlist.
     */
    private AppCompatImageView shareactivity_next, img_colorbutton, shareactivity_feld_1, shareactivity_feld_2, shareactivity_feld_3;
    private LinearLayout eventlist_switch_Background, shareactivity_next_ll;
    private SwitchCompat eventlist_switch;
    private AppCompatImageView shareactivity_image;
    private AppCompatButton shareactivity_button;

    /**
     * Pixel size used for every background before the overlay is added: bundled drawables, the
     * gradient of picture 7 and cropped photos are all scaled or drawn to 600 by 600.
     */
    private final int maxX = 600;
    private final int maxY = 600;

    /**
     * Request code passed to requestPermissions in selectCamera and matched in
     * onRequestPermissionsResult to continue with the camera.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 133;
    /**
     * Request code of the image picker opened by selectFile; onActivityResult forwards the
     * returned URI to the cropper.
     */
    private static final int READ_REQUEST_CODE = 1337;
    /**
     * File name that getPhotoFileUri resolves inside the app's pictures folder;
     * takePhotoFromCamera turns that path into a content URI for the camera activity.
     */
    public String photoFileName = "share.jpg";

    /**
     * Labels offered by the field dialog in askFeld. setupViews builds it only while it is empty,
     * adding one entry per metric the workout has and the empty entry last; askFeld maps a chosen
     * label back to a metric index by string comparison.
     */
    private final List<CharSequence> selectlist = new ArrayList<>();

    /**
     * Overlay tint as an ARGB int, applied to the frame, texts and icons in getViewBitmap; starts
     * white, is restored from saved state and is changed only by the OK button of colorPicker.
     */
    private int color;
    /**
     * Background index read by updateUI: 0 to 6 are bundled drawables, 7 is a generated gradient,
     * 8 is the user's cropped photo. Values above 8, and 8 while no photo exists, are reset to 0
     * during drawing.
     */
    private int picture_number;
    /**
     * User photo, already scaled to 600x600 in onActivityResult; it is saved as JPEG bytes across
     * recreation and cleared when reading or cropping fails.
     */
    private Bitmap picture_self;

    private long event_UID;
    /**
     * Only getLocalBitmapUri reads or writes this, so on the first share it becomes the current
     * millisecond time and later shares from the same instance reuse that name and overwrite the
     * same cache file.
     */
    String event_endDateWithTimeZone_String = "";


    /**
     * Starts the screen for one event with startActivityForResult; the extra key must match the
     * one onCreate reads, and a missing extra gives an event id of 0 there.
     */
    public static void activityStart(Activity callerActivity, long event_UID) {
        Intent intent = new Intent(callerActivity, ShareActivity.class);
        intent.putExtra("intent_event_uid", event_UID);
        callerActivity.startActivityForResult(intent, Constants.REQUESTCODE_SHAREACTIVITY);
    }


    /**
     * Bundle keys used by both onSaveInstanceState and onCreate; renaming one side only would
     * silently restore defaults.
     */
    private static final String KEY_EVENT_UID = "KEY_EVENT_UID";
    private static final String KEY_PICTURE_NUMBER = "KEY_PICTURE_NUMBER";
    private static final String KEY_COLOR = "KEY_COLOR";
    private static final String KEY_PICTURE_SELF = "KEY_PICTURE_SELF";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the saved-state check so a fresh start has a color; with saved state the
        // stored value replaces it.
        color = Color.rgb(255, 255, 255); // Default

        if (savedInstanceState != null) {
            MyLog.info("savedInstanceState != null");

            // Saved state wins over the intent: the intent block below runs only when
            // savedInstanceState is null, so a rotation keeps the restored event id and background
            // instead of re-reading the intent and the database.
            event_UID = savedInstanceState.getLong(KEY_EVENT_UID, 0);
            picture_number = savedInstanceState.getInt(KEY_PICTURE_NUMBER);
            color = savedInstanceState.getInt(KEY_COLOR);
            // The photo travels as compressed JPEG bytes written by onSaveInstanceState; decoding
            // gives back a 600x600 bitmap, and an absent entry restores null.
            byte[] byteArray = savedInstanceState.getByteArray(KEY_PICTURE_SELF);

            if (byteArray != null) {
                picture_self = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            } else {
                picture_self = null;
            }
        }

        Intent intent = getIntent();
        // Runs only on a fresh start, so the database lookup and the default background choice
        // happen once per launch, not on every configuration change.
        if (intent != null && savedInstanceState == null) {
            // Load event_UID from Intent
            event_UID = intent.getLongExtra("intent_event_uid", 0);

            // Check if Workout is from HulaHoop
            Database_Event database_event = new Database_Event(this);
            // The trainer type of the event is used solely to pick the starting background below.
            HometrainerType hometrainerType = database_event.getHomeTrainerTyp_For_UID_Event(event_UID);

            // Hula hoop workouts start on picture 6 and all others on picture 0. This runs only
            // without saved state, so a restored picture_number is kept.
            if (hometrainerType == HometrainerType.HulaHoop_CSC) {
                // is Hula Hoop
                picture_number = 6;
            } else {
                // is not Hula Hoop
                picture_number = 0;
            }

            // Makes sure setupViews rebuilds the label list from the first analysis result of this
            // launch.
            selectlist.clear();
        }

        MyLog.info("event_UID: " + event_UID);

        // Hierfür wird es eine schebe geben, mit der die Daten Ohne WC umgeschaltet werden können
        eventlist_switch_Background = findViewById(R.id.eventlist_switch_Background);
        // Hidden until setupViews knows from the analysis result whether the switch applies; it
        // becomes visible only for events not flagged as without WC.
        eventlist_switch_Background.setVisibility(View.GONE);
        eventlist_switch = findViewById(R.id.eventlist_switch);
        // Writes the switch state read in this listener. The observer on
        // getWorkoutWithoutWC writes the stored value back into the switch.
        eventlist_switch.setOnClickListener(view -> analyseViewModel.getWorkoutWithoutWC().setValue(eventlist_switch.isChecked()));

        shareactivity_button = findViewById(R.id.shareactivity_button);
        shareactivity_button.setOnClickListener(this);

        shareactivity_image = findViewById(R.id.shareactivity_image);

        shareactivity_next_ll = findViewById(R.id.shareactivity_next_ll);
        shareactivity_next = findViewById(R.id.shareactivity_next);
        shareactivity_next.setOnClickListener(this);

        img_colorbutton = findViewById(R.id.img_colorbutton);
        img_colorbutton.setOnClickListener(this);

        shareactivity_feld_1 = findViewById(R.id.shareactivity_feld_1);
        shareactivity_feld_1.setOnClickListener(this);

        shareactivity_feld_2 = findViewById(R.id.shareactivity_feld_2);
        shareactivity_feld_2.setOnClickListener(this);

        shareactivity_feld_3 = findViewById(R.id.shareactivity_feld_3);
        shareactivity_feld_3.setOnClickListener(this);

        // Must run after every view lookup above, because the observers registered there change
        // these views and may fire as soon as the activity reaches the started state.
        initAnalyseViewModel();
    }


    /**
     * ViewModelProvider keyed on this activity returns the same AnalyseViewModel after a
     * configuration change; on first use the factory builds it around the analyse worker held by
     * the application's container.
     */
    private void initAnalyseViewModel() {
        // Analyse
        AnalyseWorkerFactory analyseWorkerFactory = new AnalyseWorkerFactory(((MyHomeFIT) getApplication()).appContainer.analyseWorker);
        ViewModelProvider viewModelProvider = new ViewModelProvider(this, analyseWorkerFactory);
        this.analyseViewModel = viewModelProvider.get(AnalyseViewModel.class);

        // While analysis is active the image and all controls disappear; once it finishes they all
        // return, and getViewBitmap later narrows the field buttons again according to selectlist.
        analyseViewModel.getAnalyseWorkoutAktiv().observe(this, aBoolean -> {
            if (aBoolean) {

                MyLog.info("Analysiere aktiv");

                shareactivity_image.setVisibility(View.GONE);
                shareactivity_next_ll.setVisibility(View.GONE);
                img_colorbutton.setVisibility(View.GONE);
                shareactivity_feld_1.setVisibility(View.GONE);
                shareactivity_feld_2.setVisibility(View.GONE);
                shareactivity_feld_3.setVisibility(View.GONE);
                shareactivity_button.setVisibility(View.GONE);

            } else {

                MyLog.info("Analysiere fertig");

                shareactivity_image.setVisibility(View.VISIBLE);
                shareactivity_next_ll.setVisibility(View.VISIBLE);
                img_colorbutton.setVisibility(View.VISIBLE);
                shareactivity_feld_1.setVisibility(View.VISIBLE);
                shareactivity_feld_2.setVisibility(View.VISIBLE);
                shareactivity_feld_3.setVisibility(View.VISIBLE);
                shareactivity_button.setVisibility(View.VISIBLE);
            }
        });

        // Errors are only shown as a toast; the views keep whatever state the active flag last
        // set.
        analyseViewModel.getAnalyseWorkoutDataError().observe(this, this::showToast);

        // A pair with a null part is logged and ignored, so nothing is drawn until both parts are
        // present; only the first part is used afterwards.
        analyseViewModel.getAnalyseDataWorkOutWC().observe(this, analyseDataBooleanPair -> {
            if (analyseDataBooleanPair.first == null) {
                MyLog.warn("analyseDataBooleanPair.first == null");
                return;
            }

            if (analyseDataBooleanPair.second == null) {
                MyLog.warn("analyseDataBooleanPair.second == null");
                return;
            }

            analyseData = analyseDataBooleanPair.first;


            // setupViews must run before updateUI, because getViewBitmap decides which field
            // buttons to show from the size of selectlist.
            setupViews();

            boolean ausgefuellteFelderAnzeigen = true;
            // True draws placeholder fields too, so the user sees every field that can still be
            // chosen.
            updateUI(ausgefuellteFelderAnzeigen);
        });

        // Writes the stored flag back into the switch, so after recreation the switch shows what
        // the retained view model still holds.
        analyseViewModel.getWorkoutWithoutWC().observe(this, withoutWC -> eventlist_switch.setChecked(withoutWC));
        // Requests the analysis only after all observers are registered, so the first result is
        // received by them.
        updateAnalyseWorkout();
    }

    private void updateAnalyseWorkout() {
        // Asks the view model to analyse the current event_UID; results return through the
        // LiveData observed in initAnalyseViewModel.
        analyseViewModel.update(this, event_UID, false, false);
    }

    /**
     * Called on every analysis result. The switch visibility is refreshed each time, but the label
     * list is filled only while empty, so later results keep the first list. Example: an event
     * with distance, calories and strokes but no watt, spm or steps yields distance, calories,
     * strokes, empty.
     */
    private void setupViews() {

        // Check ob der Event ohne Watt Nocken Daten ist
        if (analyseData.event_WithoutWC) {
            eventlist_switch_Background.setVisibility(View.GONE);
        } else {
            eventlist_switch_Background.setVisibility(View.VISIBLE);
        }

        if (selectlist.isEmpty()) {

            if (analyseData.getEvent_DistanceInMeter() > 0) {
                selectlist.add(getString(R.string.universaltext_distance));
            }
            if (analyseData.isCalory()) {
                selectlist.add(getString(R.string.universaltext_kalorien));
            }
            if (analyseData.isWatt()) {
                selectlist.add(getString(R.string.universaltext_watt));
            }
            if (analyseData.isStroke()) {
                selectlist.add(getString(R.string.universaltext_schlaege));
            }
            if (analyseData.isSpm()) {
                selectlist.add(getString(R.string.universaltext_schlaege_pro_minute));
            }
            if (analyseData.isSteps()) {
                // Hula hoop events label the count as revolutions, other trainers as steps;
                // askFeld maps both labels to index 5, so the stored choice is the same either
                // way.
                if (analyseData.getEvent_hometrainer().isHulaHoop()) {
                    selectlist.add(getString(R.string.universaltext_umdrehungen));
                } else {
                    selectlist.add(getString(R.string.universaltext_steps));
                }
            }
            // Always appended last; askFeld maps it to -1, which clears the field it is chosen
            // for.
            selectlist.add(getString(R.string.universaltext_empty));
        }
    }

    /**
     * @param ausgefuellteFelderAnzeigen true: fields without a selected value are shown as well
     */
    private void updateUI(boolean ausgefuellteFelderAnzeigen) {
        // Decoded once as the default so the default branch and the picture-8 fallback still show
        // the picture-0 image.
        Bitmap bitmapResult = BitmapFactory.decodeResource(getResources(), R.drawable.pic_share_05);
        // Index order differs from the resource numbering: index 0 shows pic_share_05, 1 shows
        // pic_share_06, 4 shows pic_share_01, and so on.
        switch (picture_number) {
            case 0:
                bitmapResult = BitmapFactory.decodeResource(getResources(), R.drawable.pic_share_05);
                break;
            case 1:
                bitmapResult = BitmapFactory.decodeResource(getResources(), R.drawable.pic_share_06);
                break;
            case 2:
                bitmapResult = BitmapFactory.decodeResource(getResources(), R.drawable.pic_share_02);
                break;
            case 3:
                bitmapResult = BitmapFactory.decodeResource(getResources(), R.drawable.pic_share_03);
                break;
            case 4:
                bitmapResult = BitmapFactory.decodeResource(getResources(), R.drawable.pic_share_01);
                break;
            case 5:
                bitmapResult = BitmapFactory.decodeResource(getResources(), R.drawable.pic_share_04);
                break;
            case 6:
                bitmapResult = BitmapFactory.decodeResource(getResources(), R.drawable.pic_share_07);
                break;
            case 7:
                // Builds the background in code: a gradient from dark primary to primary and back,
                // with evenly spaced stops along the diagonal, filled over a fresh 600x600 bitmap.
                bitmapResult = Bitmap.createBitmap(maxX, maxY, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                paint.setColor(getResources().getColor(R.color.colorPrimaryDark));

                Shader textShader = new LinearGradient(0, 0, maxX, maxY,
                        new int[]{getResources().getColor(R.color.colorPrimaryDark),
                                getResources().getColor(R.color.colorPrimary),
                                getResources().getColor(R.color.colorPrimaryDark)},
                        null, Shader.TileMode.MIRROR);

                Canvas canvas = new Canvas(bitmapResult);

                paint.setShader(textShader);
                canvas.drawRect(0, 0, maxX, maxY, paint);
                break;
            case 8:
                // Without a photo, picture 8 is skipped by resetting the index to 0, so the next
                // tap on next shows picture 1 rather than 9.
                if (picture_self == null) {
                    picture_number = 0;
                } else {
                    bitmapResult = picture_self;
                }
                break;
            default:
                // Wraps the cycle: after picture 8 the next tap gives 9, which lands here, resets
                // to 0 and keeps the default image decoded above.
                picture_number = 0;
                break;
        }
        MyLog.info("Neues Bild: " + picture_number);


        // Every background is forced to 600x600 without keeping its aspect ratio, so any source
        // gives the same overlay geometry.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapResult, maxX, maxY, true);
        shareactivity_image.setImageBitmap(getViewBitmap(scaledBitmap, ausgefuellteFelderAnzeigen));
    }


    /**
     * Renders the overlay layout off screen: inflates overlay_share into a detached
     * RelativeLayout, tints and fills it, measures it with unspecified specs, lays it out and
     * draws it into a new bitmap. The result has the layout's natural size, not necessarily
     * 600x600. Besides building the bitmap it also changes the visibility of the activity's field
     * buttons.
     */
    private Bitmap getViewBitmap(Bitmap result, boolean ausgefuellteFelderAnzeigen) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final RelativeLayout view = new RelativeLayout(this);
        // attachToRoot true puts the inflated views inside the detached container, which is the
        // view that is measured and drawn below.
        inflater.inflate(R.layout.overlay_share, view, true);

        // Layout einrichten
        AppCompatImageView overlay_share_Background = view.findViewById(R.id.overlay_share_Background);
        final AppCompatImageView overlay_share_rahmen = view.findViewById(R.id.overlay_share_rahmen);
        // Every tintable view gets the same color, so the overlay is one color on top of the
        // background image.
        overlay_share_rahmen.setColorFilter(color);

        final AppCompatTextView overlay_share_AppName = view.findViewById(R.id.overlay_share_AppName);
        overlay_share_AppName.setTextColor(color);


        final AppCompatTextView overlay_share_Date = view.findViewById(R.id.overlay_share_Date);
        overlay_share_Date.setTextColor(color);

        final AppCompatTextView overlay_share_Name = view.findViewById(R.id.overlay_share_Name);
        overlay_share_Name.setTextColor(color);


        final AppCompatImageView overlay_share_Feld0_Image = view.findViewById(R.id.overlay_share_Feld0_Image);
        overlay_share_Feld0_Image.setColorFilter(color);

        final AppCompatTextView overlay_share_Feld0_Value = view.findViewById(R.id.overlay_share_Feld0_Value);
        overlay_share_Feld0_Value.setTextColor(color);

        final AppCompatTextView overlay_share_Feld0_Unit = view.findViewById(R.id.overlay_share_Feld0_Unit);
        overlay_share_Feld0_Unit.setTextColor(color);


        final LinearLayout overlay_share_Feld1 = view.findViewById(R.id.overlay_share_Feld1);
        final AppCompatImageView overlay_share_Feld1_Image = view.findViewById(R.id.overlay_share_Feld1_Image);
        overlay_share_Feld1_Image.setColorFilter(color);

        final AppCompatTextView overlay_share_Feld1_Value = view.findViewById(R.id.overlay_share_Feld1_Value);
        overlay_share_Feld1_Value.setTextColor(color);

        final AppCompatTextView overlay_share_Feld1_Unit = view.findViewById(R.id.overlay_share_Feld1_Unit);
        overlay_share_Feld1_Unit.setTextColor(color);


        final LinearLayout overlay_share_Feld2 = view.findViewById(R.id.overlay_share_Feld2);
        final AppCompatImageView overlay_share_Feld2_Image = view.findViewById(R.id.overlay_share_Feld2_Image);
        overlay_share_Feld2_Image.setColorFilter(color);

        final AppCompatTextView overlay_share_Feld2_Value = view.findViewById(R.id.overlay_share_Feld2_Value);
        overlay_share_Feld2_Value.setTextColor(color);

        final AppCompatTextView overlay_share_Feld2_Unit = view.findViewById(R.id.overlay_share_Feld2_Unit);
        overlay_share_Feld2_Unit.setTextColor(color);


        final LinearLayout overlay_share_Feld3 = view.findViewById(R.id.overlay_share_Feld3);
        final AppCompatImageView overlay_share_Feld3_Image = view.findViewById(R.id.overlay_share_Feld3_Image);
        overlay_share_Feld3_Image.setColorFilter(color);

        final AppCompatTextView overlay_share_Feld3_Value = view.findViewById(R.id.overlay_share_Feld3_Value);
        overlay_share_Feld3_Value.setTextColor(color);

        final AppCompatTextView overlay_share_Feld3_Unit = view.findViewById(R.id.overlay_share_Feld3_Unit);
        overlay_share_Feld3_Unit.setTextColor(color);

        // With an empty list all three buttons and overlay fields are removed; each size threshold
        // below makes buttons visible again. Overlay field visibility is set anew in every
        // per-field block below, so only the activity buttons keep what these checks decide.
        // Example: labels distance, calories, empty (size 3) show all three buttons.
        if (selectlist.isEmpty()) {
            shareactivity_feld_1.setVisibility(View.GONE);
            overlay_share_Feld1.setVisibility(View.GONE);


            shareactivity_feld_2.setVisibility(View.GONE);
            overlay_share_Feld2.setVisibility(View.GONE);

            shareactivity_feld_3.setVisibility(View.GONE);
            overlay_share_Feld3.setVisibility(View.GONE);
        }

        if (selectlist.size() >= 1) {
            shareactivity_feld_1.setVisibility(View.VISIBLE);
            overlay_share_Feld2.setVisibility(View.VISIBLE);
        }

        if (selectlist.size() >= 2) {
            shareactivity_feld_2.setVisibility(View.VISIBLE);
            overlay_share_Feld2.setVisibility(View.VISIBLE);
        }

        if (selectlist.size() >= 3) {
            shareactivity_feld_3.setVisibility(View.VISIBLE);
            overlay_share_Feld3.setVisibility(View.VISIBLE);
        }


        // Werte holen und einsetzen
        overlay_share_Background.setImageBitmap(result);

        // The device type's string resource names the workout in the overlay.
        overlay_share_Name.setText(getString(analyseData.getEvent_hometrainer().getDevice_Typ().textRes()));

        // Fixed day.month.year pattern, formatted with the default locale.
        overlay_share_Date.setText(analyseData.getEvent_endDateWithTimeZone().toString("dd.MM.yyyy", Locale.getDefault()));


        // Field 0 always shows the duration; it cannot be chosen through askFeld.
        overlay_share_Feld0_Value.setText(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(analyseData.getEvent_timeDuration()));

        // Metric index stored by askFeld for field 1; field 1 defaults to -1 (the select
        // placeholder), field 2 to 1 (calories) and field 3 to 2 (watt).
        int position = sharedPref.getInt("preference_key_ui_share_feld_1", -1);


        {
            String value = "";
            String unit = "";
            int drawableID = 0;

            // All three field blocks map an index to value text, unit and icon the same way. Index
            // -1 or a metric the workout lacks gives the select placeholder; an index with no case
            // leaves value and unit empty and the icon hidden.
            switch (position) {

                case -1:
                    value = getString(R.string.universaltext_select);
                    break;

                case 0:
                    if (analyseData.getEvent_DistanceInMeter() != 0) {
                        // Below 1000 the whole meters are shown; from 1000 on the value is divided
                        // by 1000 and shown in kilometers, e.g. 850 gives 850 m while 12345
                        // becomes 12.345 passed to the decimal formatter with km.
                        if (analyseData.getEvent_DistanceInMeter() < 1000) {
                            value = String.valueOf(analyseData.getEvent_DistanceInMeter());
                            unit = getString(R.string.universaltext_m);
                        } else {
                            value = new MyValueFormatter_Decimal_2Komma().getFormattedValue(((float) analyseData.getEvent_DistanceInMeter()) / 1000);
                            unit = getString(R.string.universaltext_km);
                        }

                        drawableID = R.drawable.icon_white_distance;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 1:
                    if (analyseData.isCalory()) {
                        value = String.valueOf(analyseData.getEvent_Calory());
                        unit = getString(R.string.universaltext_kcal);
                        drawableID = R.drawable.icon_white_calorie;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 2:
                    if (analyseData.isWatt()) {
                        value = String.valueOf(analyseData.getEvent_AvgWatt());
                        unit = getString(R.string.universaltext_w);
                        drawableID = R.drawable.icon_white_lightning;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 3:
                    // Strokes get an icon but no unit, so the unit text stays empty.
                    if (analyseData.isStroke()) {
                        value = String.valueOf(analyseData.getEvent_Stroke());
                        drawableID = R.drawable.icon_white_two_row;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 4:
                    if (analyseData.isSpm()) {
                        value = String.valueOf(analyseData.getEvent_AvgSpm());
                        unit = getString(R.string.universaltext_spm);
                        drawableID = R.drawable.icon_white_two_row_clock;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 5:
                    if (analyseData.isSteps()) {
                        // Chooses the icon by comparing the protocol type with HulaHoop_CSC,
                        // whereas setupViews chooses the label through isHulaHoop.
                        if (analyseData.getEvent_hometrainer().getProtokoll_Typ() == HometrainerType.HulaHoop_CSC) {
                            drawableID = R.drawable.icon_white_rpm_counter_hula;
                        } else {
                            drawableID = R.drawable.icon_white_steps;
                        }
                        value = String.valueOf(analyseData.getEvent_Stroke());
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
            }

            // Bild einsetzen
            if (drawableID == 0) {
                overlay_share_Feld1_Image.setVisibility(View.GONE);

            } else {
                overlay_share_Feld1_Image.setVisibility(View.VISIBLE);
                overlay_share_Feld1_Image.setImageResource(drawableID);
            }

            // Layout bei leere Felder
            if (ausgefuellteFelderAnzeigen || !value.equals(getString(R.string.universaltext_select))) {
                overlay_share_Feld1.setVisibility(View.VISIBLE);
            } else {
                overlay_share_Feld1.setVisibility(View.INVISIBLE);
            }

            overlay_share_Feld1_Value.setText(value);
            overlay_share_Feld1_Unit.setText(unit);
        }


        {
            // Field 2 falls back to calories when no choice was ever stored.
            position = sharedPref.getInt("preference_key_ui_share_feld_2", 1);
            String value = "";
            String unit = "";
            int drawableID = 0;


            switch (position) {
                case -1:
                    value = getString(R.string.universaltext_select);
                    break;
                case 0:
                    if (analyseData.getEvent_DistanceInMeter() != 0) {
                        if (analyseData.getEvent_DistanceInMeter() < 1000) {
                            value = String.valueOf(analyseData.getEvent_DistanceInMeter());
                            unit = getString(R.string.universaltext_m);
                        } else {
                            value = new MyValueFormatter_Decimal_2Komma().getFormattedValue(((float) analyseData.getEvent_DistanceInMeter()) / 1000);
                            unit = getString(R.string.universaltext_km);
                        }
                        drawableID = R.drawable.icon_white_distance;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 1:
                    if (analyseData.isCalory()) {
                        value = String.valueOf(analyseData.getEvent_Calory());
                        unit = getString(R.string.universaltext_kcal);
                        drawableID = R.drawable.icon_white_calorie;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 2:
                    if (analyseData.isWatt()) {
                        value = String.valueOf(analyseData.getEvent_AvgWatt());
                        unit = getString(R.string.universaltext_w);
                        drawableID = R.drawable.icon_white_lightning;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 3:
                    if (analyseData.isStroke()) {
                        value = String.valueOf(analyseData.getEvent_Stroke());
                        drawableID = R.drawable.icon_white_two_row;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 4:
                    if (analyseData.isSpm()) {
                        value = String.valueOf(analyseData.getEvent_AvgSpm());
                        unit = getString(R.string.universaltext_spm);
                        drawableID = R.drawable.icon_white_two_row_clock;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 5:
                    if (analyseData.isSteps()) {
                        if (analyseData.getEvent_hometrainer().getProtokoll_Typ() == HometrainerType.HulaHoop_CSC) {
                            drawableID = R.drawable.icon_white_rpm_counter_hula;
                        } else {
                            drawableID = R.drawable.icon_white_steps;
                        }
                        value = String.valueOf(analyseData.getEvent_Stroke());
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
            }

            // Bild einsetzen
            if (drawableID == 0) {
                overlay_share_Feld2_Image.setVisibility(View.GONE);
            } else {
                overlay_share_Feld2_Image.setVisibility(View.VISIBLE);
                overlay_share_Feld2_Image.setImageResource(drawableID);
            }


            // Layout bei leere Felder
            if (ausgefuellteFelderAnzeigen || !value.equals(getString(R.string.universaltext_select))) {
                overlay_share_Feld2.setVisibility(View.VISIBLE);
            } else {
                overlay_share_Feld2.setVisibility(View.INVISIBLE);
            }

            overlay_share_Feld2_Value.setText(value);
            overlay_share_Feld2_Unit.setText(unit);
        }


        // Dritte Feld

        {
            // Field 3 falls back to watt when no choice was ever stored.
            position = sharedPref.getInt("preference_key_ui_share_feld_3", 2);
            String value = "";
            String unit = "";
            int drawableID = 0;


            switch (position) {
                case -1:
                    value = getString(R.string.universaltext_select);
                    break;
                case 0:
                    if (analyseData.getEvent_DistanceInMeter() != 0) {
                        if (analyseData.getEvent_DistanceInMeter() < 1000) {
                            value = String.valueOf(analyseData.getEvent_DistanceInMeter());
                            unit = getString(R.string.universaltext_m);
                        } else {
                            value = new MyValueFormatter_Decimal_2Komma().getFormattedValue(((float) analyseData.getEvent_DistanceInMeter()) / 1000);
                            unit = getString(R.string.universaltext_km);
                        }
                        drawableID = R.drawable.icon_white_distance;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 1:
                    if (analyseData.isCalory()) {
                        value = String.valueOf(analyseData.getEvent_Calory());
                        unit = getString(R.string.universaltext_kcal);
                        drawableID = R.drawable.icon_white_calorie;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 2:
                    if (analyseData.isWatt()) {
                        value = String.valueOf(analyseData.getEvent_AvgWatt());
                        unit = getString(R.string.universaltext_w);
                        drawableID = R.drawable.icon_white_lightning;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 3:
                    if (analyseData.isStroke()) {
                        value = String.valueOf(analyseData.getEvent_Stroke());
                        drawableID = R.drawable.icon_white_two_row;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 4:
                    if (analyseData.isSpm()) {
                        value = String.valueOf(analyseData.getEvent_AvgSpm());
                        unit = getString(R.string.universaltext_spm);
                        drawableID = R.drawable.icon_white_two_row_clock;
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
                case 5:
                    if (analyseData.isSteps()) {
                        if (analyseData.getEvent_hometrainer().getProtokoll_Typ() == HometrainerType.HulaHoop_CSC) {
                            drawableID = R.drawable.icon_white_rpm_counter_hula;
                        } else {
                            drawableID = R.drawable.icon_white_steps;
                        }
                        value = String.valueOf(analyseData.getEvent_Stroke());
                    } else {
                        value = getString(R.string.universaltext_select);
                    }
                    break;
            }

            // Bild einsetzen
            if (drawableID == 0) {
                overlay_share_Feld3_Image.setVisibility(View.GONE);
            } else {
                overlay_share_Feld3_Image.setVisibility(View.VISIBLE);
                overlay_share_Feld3_Image.setImageResource(drawableID);
            }

            // Layout bei leere Felder
            if (ausgefuellteFelderAnzeigen || !value.equals(getString(R.string.universaltext_select))) {
                overlay_share_Feld3.setVisibility(View.VISIBLE);
            } else {
                overlay_share_Feld3.setVisibility(View.INVISIBLE);
            }

            overlay_share_Feld3_Value.setText(value);
            overlay_share_Feld3_Unit.setText(unit);
        }

        // A detached view has no size until measured: UNSPECIFIED specs let it take its natural
        // size, layout places the children, and only then can draw render them. Without this step
        // the measured size is 0 and createBitmap would throw for a zero width.
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }


    /**
     * Saves the bitmap currently in the view as a JPEG in the external cache and returns a content
     * URI for it from FileProvider. Returns null when the drawable is not a bitmap or writing
     * fails, which executeShare turns into an error toast.
     */
    public Uri getLocalBitmapUri(AppCompatImageView imageView) {
        // Extract Bitmap from ImageView drawable
        Drawable drawable = imageView.getDrawable();
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } else {
            return null;
        }
        // Store image in the external cache directory
        Uri bmpUri = null;

        if (event_endDateWithTimeZone_String.isEmpty()) {
            event_endDateWithTimeZone_String = String.valueOf(System.currentTimeMillis());
        }
        // Every non-digit character becomes an underscore, so the name holds only digits and
        // underscores; e.g. a value like 12.05-7 becomes 12_05_7.
        event_endDateWithTimeZone_String = event_endDateWithTimeZone_String.replaceAll("[^0-9]", "_");

        try {
            // JPEG quality is 90. The authority is the package name plus .provider; getUriForFile
            // throws if no provider with that authority covers the external cache.
            File file =  new File(getExternalCacheDir(), "myhomefit_Workout_" + event_endDateWithTimeZone_String + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            bmpUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission check runs on every resume, so coming back from a system permission
        // screen repeats it.
        startRoutine();
    }

    /**
     * Below Android 11 (API 30) a missing file permission starts the request and stops; from
     * Android 11 on, a missing permission11OK calls getDirectoryAction instead. Both flags and
     * both actions are inherited from the base class.
     */
    private void startRoutine() {
        if (!permissionFileOK) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                askForFilePermission();
                return;
            }
        }
        if (!permission11OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getDirectoryAction();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        MyLog.info("");
        // Event id and background index are saved so onCreate can skip the intent and the database
        // lookup on recreation.
        outState.putLong(KEY_EVENT_UID, event_UID);
        outState.putInt(KEY_PICTURE_NUMBER, picture_number);
        outState.putInt(KEY_COLOR, color);

        // The photo is saved as JPEG bytes at quality 90, so a restored photo is a recompressed
        // copy; without a photo a null entry is stored and onCreate restores null.
        if (picture_self != null) {
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            picture_self.compress(Bitmap.CompressFormat.JPEG, 90, imageStream);
            byte[] byteArray = imageStream.toByteArray();
            outState.putByteArray(KEY_PICTURE_SELF, byteArray);
        } else {
            outState.putByteArray(KEY_PICTURE_SELF, null);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; the two share menu items start the camera or the image picker,
        // both of which end in the square crop.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_share_0:
                selectCamera();
                return true;
            case R.id.menu_share_1:
                selectFile();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs whenever the menu is shown or invalidated; the camera item is hidden when the
        // camera library reports no camera on the device.
        MenuItem cameraItem = menu.findItem(R.id.menu_share_0);

        if (CameraUtils.hasCameras(this)) {
            MyLog.info("Android hat Kamera");
            cameraItem.setVisible(true);
        } else {
            MyLog.info("Android hat keine Kamera");
            cameraItem.setVisible(false);
        }
        return true;
    }


    /**
     * Draws the image without placeholder fields, saves it, then draws it again with placeholders
     * for the screen. The order matters because getLocalBitmapUri reads whatever bitmap the image
     * view holds at that moment.
     */
    private void executeShare() {
        // Bild übergeben
        updateUI(false);
        Uri bmpUri = getLocalBitmapUri(shareactivity_image);
        updateUI(true);
        if (bmpUri != null) {
            // Construct a ShareIntent with link to image
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "#MyHomeFIT Workout");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "#MyHomeFIT Workout");
            shareIntent.putExtra(Intent.EXTRA_REFERRER, "https://play.google.com/store/apps/details?id=com.nordabex.myhomefit");

            // Launch sharing dialog for image
            shareIntent.setType("image/*");

            // Firebase Analyse
            mFirebaseAnalytics.logEvent("Share_Workout_" + picture_number, new Bundle());
            // Just before this the share is logged to analytics with picture_number in the event
            // name, e.g. Share_Workout_7 for the gradient; the chooser then lets the user pick the
            // target app each time.
            startActivity(Intent.createChooser(shareIntent, "MyHomeFIT Share"));

        } else {
            // Reached when the image could not be written or the view held no bitmap.
            showToast(R.string.share_activity_Error_Generate_Image);
        }
    }

    /**
     * Opens a circle color wheel starting at the current color; only OK stores the new color and
     * redraws, while cancel leaves everything unchanged.
     */
    private void colorPicker() {
        MyLog.info("");
        ColorPickerDialogBuilder
                .with(this)
                .setTitle(getString(R.string.share_activity_choose_color))
                .initialColor(color)
                .lightnessSliderOnly()
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .density(12)
                .setPositiveButton(R.string.universaltext_ok, (d, selectedColor, allColors) -> {
                    ShareActivity.this.color = selectedColor;
                    updateUI(true);
                })
                .setNegativeButton(R.string.universaltext_abbruch, (dialog, which) -> {
                })
                .build()
                .show();
    }

    @Override
    public void onClick(View view) {

        // Dispatches the six registered views; field buttons open the picker for their field
        // number, and next advances the background.
        switch (view.getId()) {
            case R.id.shareactivity_button:
                executeShare();
                break;
            case R.id.img_colorbutton:
                colorPicker();
                break;

            case R.id.shareactivity_feld_1:
                askFeld(1);
                break;

            case R.id.shareactivity_feld_2:
                askFeld(2);
                break;

            case R.id.shareactivity_feld_3:
                askFeld(3);
                break;

            case R.id.shareactivity_next:

                MyLog.info("Next picture");
                // No bounds check here; updateUI resets indexes it has no case for to 0, e.g. 8
                // without a photo or 9 after the photo.
                picture_number++;

                boolean ausgefuellteFelderAnzeigen = true;
                updateUI(ausgefuellteFelderAnzeigen);
                break;
            default:
                break;
        }
    }

    /**
     * Shows selectlist as a dialog and turns the chosen label back into a metric index by string
     * comparison, so indexes stay stable whatever subset the workout offers. Example: list
     * distance, strokes, empty; tapping strokes gives which 1, and the label match turns it into
     * 3.
     */
    private void askFeld(int feldnummer) {
        CharSequence[] myList = selectlist.toArray(new CharSequence[0]);

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setItems(myList, (dialog1, which) -> {
            // The list position is kept only if no label matches below.
            int number = which;
            if (myList[which].equals(getString(R.string.universaltext_distance))) {
                number = 0;
            }
            if (myList[which].equals(getString(R.string.universaltext_kalorien))) {
                number = 1;
            }
            if (myList[which].equals(getString(R.string.universaltext_watt))) {
                number = 2;
            }
            if (myList[which].equals(getString(R.string.universaltext_schlaege))) {
                number = 3;
            }
            if (myList[which].equals(getString(R.string.universaltext_schlaege_pro_minute))) {
                number = 4;
            }
            if (myList[which].equals(getString(R.string.universaltext_umdrehungen)) || myList[which].equals(getString(R.string.universaltext_steps))) {
                number = 5;
            }
            // Both the select and the empty label clear the field to -1.
            if (myList[which].equals(getString(R.string.universaltext_select)) || myList[which].equals(getString(R.string.universaltext_empty))) {
                number = -1;
            }
            // Datei schreiben
            switch (feldnummer) {
                case 1:
                    sharedPref.edit().putInt("preference_key_ui_share_feld_1", number).apply();
                    break;

                case 2:
                    sharedPref.edit().putInt("preference_key_ui_share_feld_2", number).apply();
                    break;

                case 3:
                    sharedPref.edit().putInt("preference_key_ui_share_feld_3", number).apply();
                    break;
            }
            updateUI(true);
        });
        dialog.show();
    }

    /**
     * Square crop with guidelines and a fixed 1:1 ratio; the result comes back in onActivityResult
     * under the cropper's request code.
     */
    private void startImageCrop(Uri uri) {
        CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .setFixAspectRatio(true)
                .start(this);
    }

    /**
     * On API 23 and above, camera and write permissions are requested together when either is
     * missing, and onRequestPermissionsResult continues only if the camera was granted. Below API
     * 23 the camera starts directly.
     */
    private void selectCamera() {
        MyLog.info("");

        // Runs onPrepareOptionsMenu again so the camera item follows the current camera check.
        invalidateOptionsMenu();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if ((checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) || (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
                String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                MyLog.info("requestPermissions");
                requestPermissions(permissions, REQUEST_CAMERA_PERMISSION);
                return;
            }
        }
        takePhotoFromCamera();
    }

    // Returns the File for a photo stored on disk given the fileName
    public File getPhotoFileUri(String fileName) {
        // Get safe storage directory for photos
        // Use `getExternalFilesDir` on Context to access package-specific directories.
        File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            // A failed mkdirs is only logged; the path is still returned.
            MyLog.info("failed to create directory");
        }

        // Return the file target for the photo based on filename
        return new File(mediaStorageDir.getPath() + File.separator + fileName);
    }

    /**
     * Wraps the photo path in a content URI (package name plus .fileprovider) and passes it to the
     * camera activity; onActivityResult handles its result under REQUESTCODE_CAMERAACTIVITY.
     */
    private void takePhotoFromCamera() {
        MyLog.info("");

        File photoFile = getPhotoFileUri(photoFileName);
        MyLog.info("photoFile: " + photoFile);

        Uri fileProvider = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photoFile);
        MyLog.info("fileProvider: " + fileProvider);

        CameraActivity.activityStart(this, fileProvider);
    }

    // Crops the photo taken by the camera activity
    private void newPhoto() {
        MyLog.info("");
        // Builds a content URI for this cache file with the .fileprovider authority and starts the
        // square crop on it.
        File imageFile = new File(getCacheDir(), "MyHomeFIT_Share.jpg");
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", imageFile);

        startImageCrop(uri);
    }

    private void selectFile() {
        MyLog.info("");
        Intent intent;
        // Before Lollipop the content picker is used, otherwise the document picker; both accept
        // only openable images and return under READ_REQUEST_CODE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        MyLog.info("");
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                MyLog.info("");
                // Read permissions into HashMap
                Map<String, Integer> perms = new HashMap<>();
                // Results are keyed by permission name so the check does not depend on order. If
                // CAMERA is missing from the result, for example after a cancelled dialog with
                // empty arrays, get returns null and unboxing it throws, which the catch logs.
                for (int i = 0; i < permissions.length; i++) perms.put(permissions[i], grantResults[i]);

                try {
                    // Only the camera result decides; the write permission result is not checked
                    // here.
                    if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        MyLog.info("Premission OK");
                        takePhotoFromCamera();
                    }
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
                break;
            }
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.info("onActivityResult(" + requestCode + "," + resultCode + "," + data);

        switch (requestCode) {
            case READ_REQUEST_CODE:
                // A cancelled picker returns null data and nothing is cropped; the redraw at the
                // end still runs.
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri == null) {
                        MyLog.info("Uri==null");
                        return;
                    }
                    MyLog.info("Uri: " + uri);
                    startImageCrop(uri);
                }
                break;

            case Constants.REQUESTCODE_CAMERAACTIVITY:
                MyLog.info("REQUESTCODE_CAMERAACTIVITY");
                // Only a successful camera result leads to the crop; a cancelled camera just
                // redraws.
                if (resultCode == RESULT_OK) {
                    newPhoto();
                }
                break;

            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // The crop result is read before resultCode is checked.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    try {
                        InputStream imageStream = getContentResolver().openInputStream(resultUri);
                        if (imageStream == null) {
                            return;
                        }
                        final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        // The decoded crop is scaled to 600x600 and background 8 is selected, so
                        // the redraw after the switch shows it.
                        picture_self = Bitmap.createScaledBitmap(selectedImage, maxX, maxY, true);
                        picture_number = 8;
                    } catch (IOException e) {
                        // On a read error the photo is cleared while picture_number keeps its
                        // value; if that is 8, updateUI falls back to 0.
                        picture_self = null;
                        MyLog.error(e.getMessage());
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    // A crop error clears the photo; with picture_number at 8 the next draw falls
                    // back to picture 0.
                    Exception error = result.getError();
                    MyLog.error(error.getMessage());
                    picture_self = null;
                }
                break;
        }
        // Redraws after every request code, including cancellations, so the view matches the
        // current picture_number and photo.
        updateUI(true);
    }

    @Override
    protected void onPermissionFileFinished(boolean granted) {
        MyLog.info("");
        // Repeats the permission routine when the base class reports the file-permission outcome;
        // granted is not read, startRoutine checks the inherited flags itself.
        startRoutine();
    }

    @Override
    protected int getLayoutId() {
        // Layout resource this activity supplies to its base class.
        return R.layout.activity_share;
    }

    @Override
    protected void onMyAdLoaded() {
        // do nothing
    }

    @Override
    protected void onMyAdClosed() {
        // do nothing
    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError loadAdError) {
        // do nothing
    }

    @Override
    protected int getToolbarTitleId() {
        // String resource this activity supplies to its base class for the toolbar title.
        return R.string.share_activity_title;
    }

    @Override
    protected void onPermissionBLEFinished(boolean permissionOK) {
        // do nothing
    }

    @Override
    protected int getMyAdViewId() {
        // Zero is returned for both ad view ids of this screen.
        return 0;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected void onPermissionOverlayFinished() {
        // do nothing
    }
}
