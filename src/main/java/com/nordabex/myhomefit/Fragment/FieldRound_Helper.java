/*
 * Drives one rounded workout display tile. It listens on the default EventBus for sport data and
 * one-second pulses, then redraws the icon, caption, big value, unit line and square progress bar
 * for the single SportTarget it was built for. The owning screen calls onResume to register and
 * draw, and onPause to unregister. In between, onEvent stores the latest SportData and calls
 * updateField, which styles the frame and button bar and then hands texts and progress to
 * updateAsNewTime. The minus and plus buttons change nothing locally: they post increment or
 * decrement events carrying the current SportData. State shared across calls is sportData,
 * programPos and the ten-step countSecond cycle.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fields.ModusRegelung;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_2Komma;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.ProgressBar.SquareProgressBar;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.florent37.shapeofview.shapes.RoundRectView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Binds to child views of a view passed in, so one instance serves one inflated tile and one
 * target.
 */
public class FieldRound_Helper {

    /**
     * Used for resources: colours, strings and plurals are looked up again on each redraw.
     */
    private final Context context;
    /**
     * Only checked for null; when it is null, updateField returns before drawing anything.
     */
    private User user;
    /**
     * Its heart-rate sensor, watt mode, electric level and broadcast flags steer the icon choice,
     * the FTP tolerance and the manual icon.
     */
    private Hometrainer hometrainer;
    /**
     * Latest SportData from MSG_SPORTDATA. It is null until the first such event, and updateField
     * draws nothing while it is null.
     */
    private SportData sportData;
    /**
     * The target this tile belongs to. Its unique ID filters incoming data, and its mode decides
     * which buttons show and which events minus and plus post.
     */
    private SportTarget zielSportTarget;
    /**
     * FLOAT hides the plus/minus bar; any other layout lets the target mode decide.
     */
    private LayoutTyp layout_selection;

    /**
     * Ten-step counter advanced by MSG_PULSE_SECOND. It runs 0..9, returns to 0 on reaching 10,
     * and is reset on resume, pause and program step change.
     */
    private int countSecond = 0;
    /**
     * Index of the current program step as last reported by SportData; it picks the
     * ProgramExtProgramItem for button visibility and FTP colouring.
     */
    private int programPos = 0;

    /**
     * Child views looked up once in the constructor. The container, progress bar, value text,
     * icons and info/unit texts are used without null checks, while the button bar is checked
     * before each use.
     */
    private final RoundRectView fragment_fieldRound_RoundRectView;
    private final SquareProgressBar fragment_fieldRound_progressbar;
    private final AppCompatTextView fragment_fieldRound_txt;
    private final AppCompatImageView fragment_fieldRound_imgIcon, fragment_fieldRound_imgManuellIcon;
    private final AppCompatTextView fragment_fieldRound_txtInfo, fragment_fieldRound_txtUnit;
    private final LinearLayout fragment_fieldRound_buttons;

    /**
     * Stores collaborators and wires click handlers only; EventBus registration and the first
     * drawing wait for onResume.
     */
    public FieldRound_Helper(Context context, User user, Hometrainer hometrainer, SportTarget zielSportTarget, LayoutTyp layout_selection, View view) {
        this.context = context;
        this.user = user;
        this.hometrainer = hometrainer;
        this.zielSportTarget = zielSportTarget;
        this.layout_selection = layout_selection;

        fragment_fieldRound_RoundRectView = view.findViewById(R.id.fragment_fieldRound_RoundRectView);
        fragment_fieldRound_progressbar = view.findViewById(R.id.fragment_fieldRound_progressbar);
        fragment_fieldRound_imgIcon = view.findViewById(R.id.fragment_fieldRound_imgIcon);
        fragment_fieldRound_imgManuellIcon = view.findViewById(R.id.fragment_fieldRound_imgManuellIcon);
        fragment_fieldRound_txt = view.findViewById(R.id.fragment_fieldRound_txt);
        fragment_fieldRound_txtInfo = view.findViewById(R.id.fragment_fieldRound_txtInfo);
        fragment_fieldRound_txtUnit = view.findViewById(R.id.fragment_fieldRound_txtUnit);
        // Plus and minus views stay local because only their click listeners need them; a layout
        // without them simply gets no listener.
        AppCompatImageView fragment_fieldRound_minus = view.findViewById(R.id.fragment_fieldRound_minus);
        AppCompatImageView fragment_fieldRound_plus = view.findViewById(R.id.fragment_fieldRound_plus);
        fragment_fieldRound_buttons = view.findViewById(R.id.fragment_fieldRound_buttons);

        if (fragment_fieldRound_minus != null) {
            fragment_fieldRound_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    minus();
                }
            });
        }
        if (fragment_fieldRound_plus != null) {
            fragment_fieldRound_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plus();
                }
            });
        }
        // A tap only posts SPORT_FTP_MANUELL_RESET. The icon's own visibility changes only when
        // the next redraw recomputes it.
        fragment_fieldRound_imgManuellIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.info("SPORT_FTP_MANUELL_RESET");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_FTP_MANUELL_RESET));
            }
        });

        countSecond = 0;
    }

    /**
     * Pair with onPause: greenrobot EventBus rejects registering the same subscriber twice.
     * Redraws at once, so the tile shows the last stored SportData after returning, or nothing if
     * none has arrived yet.
     */
    public void onResume() {
        EventBus.getDefault().register(this);
        countSecond = 0;
        updateField();
    }

    /**
     * Stops event delivery while paused. sportData is kept, so onResume can redraw from it.
     */
    public void onPause() {
        EventBus.getDefault().unregister(this);
        countSecond = 0;
    }


    /**
     * Delivered on the main thread, which the direct view updates in updateField rely on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {

        // Only two event kinds matter; any other index passes through the switch with no effect.
        switch (event.index) {
            // Full sensor snapshot. A null payload is logged and ignored, keeping the previous
            // sportData.
            case MSG_SPORTDATA:
                // Hier erhälst die SportDaten der Sensoren
                if (event.sportData == null) {
                    MyLog.info("event.sportData == null");
                    return;
                }
                // Data for every target is stored, even when its unique ID differs. The ID filter
                // runs later in updateField, so a foreign update replaces sportData and the tile
                // simply does not redraw.
                sportData = event.sportData;

                // A new program step restarts the ten-step cycle at the step's start. For example,
                // moving from step 2 to 3 sets programPos to 3 and countSecond to 0.
                if (sportData.getProgramPos() != programPos) {
                    programPos = sportData.getProgramPos();
                    countSecond = 0;
                }


                updateField();
                break;
            // Each pulse also triggers a redraw from the stored sportData, even without new sensor
            // data.
            case MSG_PULSE_SECOND:
                countSecond++;
                // Wraps at ten: after 9 the next tick gives 10, which resets to 0, so the value
                // stays within 0..9.
                if (countSecond >= 10) {
                    countSecond = 0;
                }
                updateField();
                break;
        }
    }

    /**
     * True in the second half of the ten-step cycle, counts 5 through 9.
     */
    private boolean isCountSecond_2() {
        return countSecond >= 5;
    }


    /**
     * Redraw entry point. It checks that there is data for this tile, restyles the frame and
     * button bar, then delegates texts and progress to updateAsNewTime. Each guard returns
     * silently and leaves the previous drawing on screen.
     */
    private void updateField() {
        if (user == null) {
            return;
        }

        if (sportData == null) {
            return;
        }
        // A SportData without a target cannot be matched to a tile and is skipped.
        if (sportData.getSportTarget() == null) {
            return;
        }

        // Several tiles can share the bus; comparing unique IDs keeps this tile from drawing
        // values meant for another target.
        if (sportData.getSportTarget().getUniqueID() != zielSportTarget.getUniqueID()) {
            MyLog.info("Different UniqueID");
            return;     // Anzeige ist nicht für diesen Wert
        }


        // Corner radius follows the current width, so the shape scales with the tile: a 300 px
        // wide view gets 24 px corners. Before layout the width is 0, so the corners stay 0 until
        // a later redraw.
        float corners = fragment_fieldRound_RoundRectView.getWidth() * 0.08f;

        fragment_fieldRound_RoundRectView.setBottomLeftRadius(corners);
        fragment_fieldRound_RoundRectView.setBottomRightRadius(corners);
        fragment_fieldRound_RoundRectView.setTopLeftRadius(corners);
        fragment_fieldRound_RoundRectView.setTopRightRadius(corners);


        // Progress bar style is reapplied on each redraw. Stroke and corner radius are percentages
        // of parent width, 4 and 8, and the 8 matches the 0.08 factor used for the container
        // corners.
        fragment_fieldRound_progressbar.setBackLineColor(context.getResources().getColor(R.color.sportActivity_FieldMainBorder));
        fragment_fieldRound_progressbar.setStrokeWidthInPercentFromParentWidth(4.0f);
        fragment_fieldRound_progressbar.setRoundedCornersRadiusInPercentFromParentWidth(8.0f);
        fragment_fieldRound_progressbar.setStartline(true);


        // Hidden on every redraw. Only the FTP Watt case and the Time case in updateAsNewTime may
        // show it again, so a visible icon does not carry over to another display type.
        fragment_fieldRound_imgManuellIcon.setVisibility(View.GONE);

        // The floating layout never shows the plus/minus bar.
        if (layout_selection == LayoutTyp.FLOAT) {
            if (fragment_fieldRound_buttons != null) {
                fragment_fieldRound_buttons.setVisibility(View.GONE);
            }
        } else {
            // Buttons appear only for targets that minus and plus can adjust.
            switch (zielSportTarget.getSportTargetMode()) {
                case Target_Ext:
                    // In a program, the step's own target type decides: a Watt step shows the
                    // buttons, and any type outside the five listed hides them. If the program or
                    // its item list is null, the bar keeps whatever visibility it had.
                    if (zielSportTarget.getProgram() != null) {
                        if (zielSportTarget.getProgram().getProgramExtItems() != null) {
                            // programPos must be a valid index into the item list.
                            ProgramExtProgramItem programExtItem = zielSportTarget.getProgram().getProgramExtItems().get(programPos);
                            ProgramZielTyp typ = programExtItem.getZielTyp();
                            switch (typ) {
                                case RPM:
                                case SPM:
                                case Watt:
                                case HRC:
                                case Speed: {
                                    if (fragment_fieldRound_buttons != null) {
                                        fragment_fieldRound_buttons.setVisibility(View.VISIBLE);
                                    }
                                }
                                break;
                                default: {
                                    if (fragment_fieldRound_buttons != null) {
                                        fragment_fieldRound_buttons.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // minus and plus post no events for these targets, so the bar is hidden.
                case Target_Distance:
                case Target_Maps:
                case Target_Calories:
                case Target_Stroke:
                    if (fragment_fieldRound_buttons != null) {
                        fragment_fieldRound_buttons.setVisibility(View.GONE);
                    }
                    break;

                // These are the five modes that minus and plus handle directly.
                case Target_Heartrate:
                case Target_Watt:
                case Target_RPM:
                case Target_SPM:
                case Target_Speed:
                    if (fragment_fieldRound_buttons != null) {
                        fragment_fieldRound_buttons.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    if (fragment_fieldRound_buttons != null) {
                        fragment_fieldRound_buttons.setVisibility(View.GONE);
                    }

            }

        }

        // Runs after the frame is styled, so texts and progress refresh on every redraw that
        // passed the guards.
        updateAsNewTime();
    }


    /**
     * Collects all display values in locals and writes them to the views at the end, so each
     * branch sets only what differs from the defaults. While sportData reports aktiv == 1, it
     * shows the target's current display type from the SportTarget's Ist/Soll values. Otherwise it
     * shows a summary for each target mode, built from SportData totals and target values.
     */
    private void updateAsNewTime() {

        // Defaults used when no branch overrides them: empty caption and unit, duration icon,
        // sport colour, unit visible.
        String toplineInfoText = "";
        // null leaves the content description unchanged; a non-null string, even an empty one,
        // replaces it.
        String toplineInfoTextDescription = null;// Für TTS
        String unittext = "";
        SpannableStringBuilder wertText;
        // Progress bar current and maximum; the percentage later is 100 / max * actual.
        float bottomLineActualValue = 0;//Actual Value
        float bottomLineMaxValue = 5940;
        int bottomLineColor = R.color.color_Sport;
        int bottomLineFillColor = R.color.color_Sport;

        // Passed where the helper takes a size factor; the time branches pass 0.4f directly
        // instead.
        int wertTextSize = 1; // 1 =100% 0.5= 50% 1.5 = 150%
        int iconRessource = R.drawable.icon_color_duration_1;
        boolean showUnit = true;

        // Any exception while preparing or setting texts is logged and ends the method, skipping
        // the progress update below.
        try {

            // Placeholder value text, shown if no branch below replaces it.
            wertText = Utils.SpannableStringBuilder(context.getResources().getString(R.string.universaltext_00_00), '|', wertTextSize);

            // Caption/unit colour and value colour; only the FTP Watt case changes the value
            // colour.
            int topLineColor = context.getResources().getColor(R.color.sportActivity_TextColor_Med);
            int wertTextColor = context.getResources().getColor(R.color.sportActivity_TextColor_High);

            // When called from updateField these are non-null. If any is null, the placeholder is
            // shown with the unit hidden.
            if (sportData == null || sportData.getSportTarget() == null || user == null) {
                showUnit = false;
            } else if (sportData.getAktiv() == 1) {
                // The first pair feeds the big value and the target text. The second pair feeds
                // the progress bar, so the bar and the number can measure different quantities.
                float sollAnzeigeValue = sportData.getSportTarget().getSollAnzeigeValue();
                float istAnzeigeValue = sportData.getSportTarget().getIstAnzeigeValue();

                bottomLineMaxValue = sportData.getSportTarget().getSollAnzeigeValue2();
                bottomLineActualValue = sportData.getSportTarget().getIstAnzeigeValue2();

                // Default value text as a raw float. Each case below replaces it with its own
                // formatting; the default branch keeps it.
                wertText = Utils.SpannableStringBuilder(String.valueOf(istAnzeigeValue), '|', wertTextSize);

                // Each case sets caption, value text, unit and icon for one display type. Types
                // without a case clear the caption and hide the unit but keep the raw value text.
                switch (sportData.getSportTarget().getAktAnzeigeTyp()) {
                    case WarmUp: {
                        toplineInfoText = context.getResources().getString(R.string.universaltext_zeit);

                        // Values are seconds. Above 3599 the hour formatter is used, so 3599 stays
                        // in the minute format and 3600 switches.
                        String time = new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(istAnzeigeValue);
                        if (istAnzeigeValue > 3599) {
                            time = new MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek().getFormattedValue(istAnzeigeValue);
                        }

                        wertText = Utils.SpannableStringBuilder(time, '.', 0.4f);

                        // The unit line carries the phase label instead of a unit, while the
                        // caption reads time.
                        unittext = context.getResources().getString(R.string.universaltext_warmup);

                        toplineInfoTextDescription = null;
                        bottomLineColor = R.color.color_Warmup;
                        bottomLineFillColor = R.color.color_Warmup;
                        iconRessource = R.drawable.icon_color_duration_1;

                    }
                    break;
                    // Same as WarmUp apart from the phase label and colour.
                    case CoolDown: {
                        toplineInfoText = context.getResources().getString(R.string.universaltext_zeit);

                        String time = new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(istAnzeigeValue);
                        if (istAnzeigeValue > 3599) {
                            time = new MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek().getFormattedValue(istAnzeigeValue);
                        }

                        wertText = Utils.SpannableStringBuilder(time, '.', 0.4f);

                        unittext = context.getResources().getString(R.string.universaltext_cooldown);

                        toplineInfoTextDescription = null;
                        bottomLineColor = R.color.color_Cooldown;
                        bottomLineFillColor = R.color.color_Cooldown;
                        iconRessource = R.drawable.icon_color_duration_1;
                    }
                    break;
                    // Cadence is shown as whole numbers: the int cast cuts 87.6 to 87. The unit
                    // line becomes the target label followed by the whole target value.
                    case RPM: {
                        toplineInfoText = context.getResources().getString(R.string.fragment_field_spm_rpm_text_2);
                        wertText = Utils.SpannableStringBuilder(String.valueOf((int) istAnzeigeValue), '|', wertTextSize);
                        unittext = context.getString(R.string.filedround_target) + String.valueOf((int) sollAnzeigeValue);

                        toplineInfoTextDescription = null;
                        bottomLineColor = R.color.color_Sport;
                        bottomLineFillColor = R.color.color_Sport;
                        iconRessource = R.drawable.icon_color_rpm;
                    }
                    break;
                    // Same layout as RPM, with a different caption and icon.
                    case SPM: {
                        toplineInfoText = context.getResources().getString(R.string.fragment_field_spm_rpm_text_1);
                        wertText = Utils.SpannableStringBuilder(String.valueOf((int) istAnzeigeValue), '|', wertTextSize);
                        unittext = context.getString(R.string.filedround_target) + String.valueOf((int) sollAnzeigeValue);

                        toplineInfoTextDescription = null;
                        bottomLineColor = R.color.color_Sport;
                        bottomLineFillColor = R.color.color_Sport;
                        iconRessource = R.drawable.icon_color_two_row_clock;
                    }
                    break;
                    // The icon reflects the active heart-rate sensor: ANT, any other sensor type,
                    // or no sensor or no trainer.
                    case HRC: {
                        if (hometrainer != null) {
                            Sensor hrSensor = hometrainer.findAktivHRSensor();
                            if (hrSensor != null) {
                                if (hrSensor.getEquipmentType() == EquipmentType.HR_ANT) {
                                    iconRessource = R.drawable.icon_red_heart_ant;
                                } else {
                                    iconRessource = R.drawable.icon_red_heart_bluetooth;
                                }
                            } else {
                                iconRessource = R.drawable.icon_red_heart;
                            }
                        } else {
                            iconRessource = R.drawable.icon_red_heart;
                        }

                        // Caption, value and target text then follow the RPM layout.
                        toplineInfoText = context.getResources().getString(R.string.universaltext_hrc);
                        wertText = Utils.SpannableStringBuilder(String.valueOf((int) istAnzeigeValue), '|', wertTextSize);
                        unittext = context.getString(R.string.filedround_target) + String.valueOf((int) sollAnzeigeValue);

                        toplineInfoTextDescription = null;    // For TTS

                    }
                    break;
                    case Distance: {
                        iconRessource = R.drawable.icon_color_distance;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_distance);
                        // Above 999 m the display switches to kilometres: 1500 m is divided to 1.5
                        // and shown with km, while 999 m stays the whole number 999 with m.
                        if (istAnzeigeValue > 999) {
                            wertText = Utils.SpannableStringBuilder(new MyValueFormatter_Decimal_2Komma().getFormattedValue(istAnzeigeValue / 1000), '|', wertTextSize);
                            unittext = context.getResources().getString(R.string.universaltext_km);
                        } else {
                            wertText = Utils.SpannableStringBuilder(String.valueOf((int) istAnzeigeValue), '|', wertTextSize);
                            unittext = context.getResources().getString(R.string.universaltext_m);
                        }

                        toplineInfoTextDescription = null;    // For TTS
                    }
                    break;
                    // Calories are shown as whole kcal.
                    case Calorie: {
                        iconRessource = R.drawable.icon_color_calorie;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_kalorien);
                        wertText = Utils.SpannableStringBuilder(String.valueOf((int) istAnzeigeValue), '|', wertTextSize);
                        unittext = context.getResources().getString(R.string.universaltext_kcal);

                        toplineInfoTextDescription = null;    // For TTS
                    }
                    break;
                    // Stroke counts have no unit, so the unit line is hidden.
                    case Stroke: {
                        iconRessource = R.drawable.icon_color_two_row;
                        showUnit = false;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_schlaege);
                        wertText = Utils.SpannableStringBuilder(String.valueOf((int) istAnzeigeValue), '|', wertTextSize);
                    }
                    break;
                    case Speed: {
                        iconRessource = R.drawable.icon_color_speedometer;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_speed);

                        // The target is in km/h, as stored since the equipment target speed became
                        // REAL (database version 44). Outside Target_Ext it is shown through the
                        // one-decimal formatter, e.g. 25.5. In Target_Ext the raw float text is used.
                        if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Ext) {
                            unittext = context.getString(R.string.filedround_target) + String.valueOf(sollAnzeigeValue);
                        } else {
                            unittext = context.getString(R.string.filedround_target) + new MyValueFormatter_Decimal_1Komma().getFormattedValue(sollAnzeigeValue);
                        }
                        // Live speed uses the one-decimal formatter in every mode.
                        wertText = Utils.SpannableStringBuilder(new MyValueFormatter_Decimal_1Komma().getFormattedValue(istAnzeigeValue), '|', wertTextSize);
                    }
                    break;
                    // Watt is the only case that colours the value against a tolerance band, and
                    // only for FTP targets.
                    case Watt: {

                        if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_FTP) {
                            // When the trainer holds watts itself the band is plus or minus 5 W;
                            // otherwise the target's FTP tolerance is rounded to whole watts.
                            float Toleranz = 0;
                            //Reguliere der Hometrainer mit Watt
                            if (hometrainer.isWattModus()) {
                                Toleranz = 5;
                            } else {
                                Toleranz = Math.round(sportData.getSportTarget().getFtp_Watt_Toleranz());
                            }
                            // Band ends are rounded. A target of 200 with tolerance 5 gives
                            // 195..205, so 190 W shows the under colour, 210 W the over colour and
                            // 200 W the normal one.
                            int Soll_von = Math.round(sollAnzeigeValue - Toleranz);
                            int Soll_bis = Math.round(sollAnzeigeValue + Toleranz);
                            if (istAnzeigeValue < Soll_von) {
                                wertTextColor = context.getResources().getColor(R.color.sportActivity_TextColor_Under);
                            } else if (istAnzeigeValue > Soll_bis) {
                                wertTextColor = context.getResources().getColor(R.color.sportActivity_TextColor_Over);
                            } else {
                                wertTextColor = context.getResources().getColor(R.color.sportActivity_TextColor_High);
                            }

                            // Reads the current program step. An FTP_FREE step resets the value to
                            // the normal colour whatever the band says.
                            ProgramExtProgramItem programExtProgramItem = sportData.getSportTarget().getProgram().getProgramExtItems().get(programPos);
                            if (programExtProgramItem.getZielTyp() == ProgramZielTyp.FTP_FREE) {
                                wertTextColor = context.getResources().getColor(R.color.sportActivity_TextColor_High);
                            }

                            // With an electrically adjustable level, the manual icon shows for a
                            // manual override, manual regulation mode or a free FTP step. Without
                            // an electric level it keeps the hidden state set in updateField.
                            if (hometrainer.hasLevelElektrisch()) {
                                if (sportData.getSportTarget().isFtpRegelungManuellOverride()
                                        || (sportData.getSportTarget().getFtp_Modus_Regelung() == ModusRegelung.MANUELL)
                                        || (programExtProgramItem.getZielTyp() == ProgramZielTyp.FTP_FREE)
                                ) {
                                    fragment_fieldRound_imgManuellIcon.setVisibility(View.VISIBLE);
                                } else {
                                    fragment_fieldRound_imgManuellIcon.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Icon, caption, value and target text apply to every Watt display, FTP or
                        // not.
                        iconRessource = R.drawable.icon_color_power;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_watt);
                        wertText = Utils.SpannableStringBuilder(String.valueOf((int) istAnzeigeValue), '|', wertTextSize);
                        unittext = context.getString(R.string.filedround_target) + String.valueOf((int) sollAnzeigeValue);

                        // When the target flags value 2 as target time, the unit line shows
                        // sollAnzeigeValue as minutes and seconds instead of a watt target,
                        // switching to the hour format above 3599.
                        if (sportData.getSportTarget().isShowValue2AsZielZeit()) {
                            unittext = new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(sollAnzeigeValue);
                            if (sollAnzeigeValue > 3599) {
                                unittext = new MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek().getFormattedValue(sollAnzeigeValue);
                            }
                        }

                        toplineInfoTextDescription = null;    // For TTS
                    }
                    break;
                    // Elapsed time with no unit line. Besides the visible text, this case builds a
                    // spoken description.
                    case Time: {
                        showUnit = false;
                        toplineInfoText = context.getResources().getString(R.string.universaltext_zeit);

                        String time = new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(istAnzeigeValue);
                        if (istAnzeigeValue > 3599) {
                            time = new MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek().getFormattedValue(istAnzeigeValue);
                        }

                        wertText = Utils.SpannableStringBuilder(time, '.', 0.4f);

                        // Empty rather than null, so this case replaces the content description on
                        // every pass.
                        toplineInfoTextDescription = "";
                        try {
                            // Fractional seconds are dropped. For 125.7, minutes 2 produce the
                            // minute plural text and remainder 5 then adds the seconds plural
                            // text. Under a minute only the seconds part is produced.
                            int seconds = (int) istAnzeigeValue;
                            int minuten = seconds / 60;
                            if (minuten > 0) {
                                toplineInfoTextDescription = minuten + " " + context.getResources().getQuantityString(R.plurals.universaltext_minute, minuten);
                            }
                            seconds = seconds % 60;
                            // The seconds part is appended to whatever minute text came before.
                            toplineInfoTextDescription = toplineInfoTextDescription + seconds + " " + context.getResources().getQuantityString(R.plurals.universaltext_sekunde, seconds);
                        } catch (Resources.NotFoundException e) {
                            MyLog.error(e.getMessage());
                        }

                        unittext = "";

                        // The manual icon shows only when the trainer has an electric level,
                        // broadcast is active and broadcast runs manually; every other combination
                        // hides it.
                        if (hometrainer.hasLevelElektrisch()) {
                            if (hometrainer.isBroadcastAktiv()) {
                                if (hometrainer.isBroadcastManuell()) {
                                    fragment_fieldRound_imgManuellIcon.setVisibility(View.VISIBLE);
                                } else {
                                    fragment_fieldRound_imgManuellIcon.setVisibility(View.GONE);
                                }
                            } else {
                                fragment_fieldRound_imgManuellIcon.setVisibility(View.GONE);
                            }
                        } else {
                            fragment_fieldRound_imgManuellIcon.setVisibility(View.GONE);
                        }
                    }
                    break;
                    default:
                        toplineInfoText = "";
                        showUnit = false;
                }

            } else {                                       // Zwischenwerte

                // Inactive phase: a summary for each target mode. Before any elapsed time most
                // modes show the target under the target caption with a full bar; once time runs,
                // they show the live value against the target.
                toplineInfoTextDescription = null;    // For TTS

                switch (sportData.getSportTarget().getSportTargetMode()) {
                    // Time-based modes share one branch. value is the end mark used to cap the
                    // shown time, displayValue is the shown time, and the bottomLine pair drives
                    // the bar.
                    case Target_Ziel:
                    case Target_Manuell:
                    case Target_Ext:
                    case Target_Time:
                    case Target_Broadcast:
                    case Target_FTP: {
                        iconRessource = R.drawable.icon_color_duration_1;
                        showUnit = false;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_zeit);

                        // Both start from the target duration and the elapsed time; the branches
                        // below replace them depending on whether time has run.
                        float value = sportData.getSportTarget().getTimeInSekunden();
                        // displayed time, kept apart from the progress value
                        float displayValue = sportData.getAllTimeInSecond();
                        bottomLineActualValue = sportData.getAllTimeInSecond();
                        bottomLineMaxValue = sportData.getSportTarget().getTimeInSekunden();

                        // Once time has run, Time and Broadcast measure against the target
                        // duration. The other modes set both the end mark and the bar maximum to
                        // the elapsed time itself, which leaves the bar full.
                        if (displayValue != 0) {
                            if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Time
                                    || sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Broadcast) {
                                value = sportData.getSportTarget().getTimeInSekunden();
                                bottomLineMaxValue = sportData.getSportTarget().getTimeInSekunden();
                            } else {
                                value = sportData.getAllTimeInSecond();
                                bottomLineMaxValue = sportData.getAllTimeInSecond();
                            }
                        } else {
                            // Before start, Time and Broadcast show the target duration under the
                            // target caption with a full bar. The other modes use
                            // SportTarget.MAX_TIME_IN_SECOND as the end mark.
                            if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Time
                                    || sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Broadcast) {
                                toplineInfoText = context.getResources().getString(R.string.universaltext_ziel);
                                displayValue = sportData.getSportTarget().getTimeInSekunden();
                                bottomLineActualValue = sportData.getSportTarget().getTimeInSekunden();
                            } else {
                                value = SportTarget.MAX_TIME_IN_SECOND;
                                bottomLineMaxValue = SportTarget.MAX_TIME_IN_SECOND;
                            }
                        }
                        // Warm-up is taken off the shown time only once elapsed time exceeds it.
                        // With target 3600 s, warm-up 300 s and 1000 s elapsed, the end mark is
                        // 3300 and the shown time 700; at 200 s elapsed the shown time stays 200.
                        // The bar maximum is not reduced here.
                        if (sportData.getSportTarget().isWarmUp()) {
                            value -= sportData.getSportTarget().getWarmUpInSekunden();
                            if (sportData.getAllTimeInSecond() > sportData.getSportTarget().getWarmUpInSekunden()) {
                                displayValue -= sportData.getSportTarget().getWarmUpInSekunden();
                            }
                        }
                        // Cool-down shortens the end mark and the bar maximum, and the shown time
                        // is capped at the end mark with the bar set full. In Ziel mode with 1800
                        // s elapsed, 300 s cool-down and no warm-up, the end mark and maximum
                        // become 1500, and the shown 1800 is capped to 1500 with the bar at 1500
                        // of 1500.
                        if (sportData.getSportTarget().isCoolDown()) {
                            value = value - sportData.getSportTarget().getCoolDownInSekunden();
                            bottomLineMaxValue = bottomLineMaxValue - sportData.getSportTarget().getCoolDownInSekunden();
                            if (displayValue > value) {
                                displayValue = value;
                                bottomLineActualValue = bottomLineMaxValue;
                            }
                        }

                        // Same hour switch above 3599 seconds as in the active phase.
                        String time = new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(displayValue);
                        if (displayValue > 3599) {
                            time = new MyValueFormatter_Spann_Stunde_Minute_Sekunde_fromSek().getFormattedValue(displayValue);
                        }

                        wertText = Utils.SpannableStringBuilder(time, '.', 0.4f);

                        unittext = "";

                        // Spoken description built the same way as in the Time case, from the
                        // capped shown time.
                        toplineInfoTextDescription = "";
                        try {
                            int seconds = (int) displayValue;
                            int minuten = seconds / 60;
                            if (minuten > 0) {
                                toplineInfoTextDescription = minuten + " " + context.getResources().getQuantityString(R.plurals.universaltext_minute, minuten);
                            }
                            seconds = seconds % 60;
                            toplineInfoTextDescription = toplineInfoTextDescription + seconds + " " + context.getResources().getQuantityString(R.plurals.universaltext_sekunde, seconds);
                        } catch (Resources.NotFoundException e) {
                            MyLog.error(e.getMessage());
                        }
                    }
                    break;
                    // Before start this shows the target pulse; after start, the live pulse
                    // against the target as bar maximum, with bpm as unit. The icon is chosen as
                    // in the HRC case.
                    case Target_Heartrate: {
                        if (hometrainer != null) {
                            Sensor hrSensor = hometrainer.findAktivHRSensor();
                            if (hrSensor != null) {
                                if (hrSensor.getEquipmentType() == EquipmentType.HR_ANT) {
                                    iconRessource = R.drawable.icon_red_heart_ant;
                                } else {
                                    iconRessource = R.drawable.icon_red_heart_bluetooth;
                                }
                            } else {
                                iconRessource = R.drawable.icon_red_heart;
                            }
                        } else {
                            iconRessource = R.drawable.icon_red_heart;
                        }

                        toplineInfoText = context.getResources().getString(R.string.universaltext_ziel);

                        // Both bar values start at the target, giving a full bar. The block below
                        // sets the maximum to the same target and replaces only caption, value and
                        // actual.
                        float value = sportData.getSportTarget().getHrc();
                        bottomLineActualValue = sportData.getSportTarget().getHrc();
                        bottomLineMaxValue = sportData.getSportTarget().getHrc();


                        // Elapsed time, not the live pulse, decides whether the workout has
                        // started.
                        if (sportData.getAllTimeInSecond() != 0) {
                            bottomLineActualValue = sportData.getSportTarget().getHrc();
                            bottomLineMaxValue = sportData.getSportTarget().getHrc();

                            toplineInfoText = context.getResources().getString(R.string.universaltext_hrc);
                            value = sportData.getHrc();
                            bottomLineActualValue = sportData.getHrc();
                        }
                        // Whole beats; the int cast drops fractions.
                        wertText = Utils.SpannableStringBuilder(String.valueOf((int) value), '|', wertTextSize);

                        unittext = context.getResources().getString(R.string.universaltext_bpm);

                        toplineInfoTextDescription = null;    // For TTS
                    }
                    break;
                    // Unlike the other modes, this one tests the live distance instead of elapsed
                    // time: at 0 m it shows the target distance under the target caption with a
                    // full bar.
                    case Target_Distance:
                    case Target_Maps: {
                        iconRessource = R.drawable.icon_color_distance;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_distance);
                        // The maximum is the target distance, so 2500 of 5000 m fills half the
                        // bar.
                        float value = sportData.getDistanceInMeter();
                        bottomLineActualValue = sportData.getDistanceInMeter();
                        bottomLineMaxValue = sportData.getSportTarget().getDistanceInMeter();

                        if (value != 0) {
                            if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Distance
                                    || sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Maps) {
                                bottomLineMaxValue = sportData.getSportTarget().getDistanceInMeter();
                            } else {
                                bottomLineMaxValue = sportData.getDistanceInMeter();
                            }
                        } else {
                            toplineInfoText = context.getResources().getString(R.string.universaltext_ziel);
                            value = sportData.getSportTarget().getDistanceInMeter();
                            bottomLineActualValue = sportData.getSportTarget().getDistanceInMeter();
                        }
                        // Same kilometre switch as the active Distance case: a 5000 m target shows
                        // 5 with km.
                        if (value > 999) {
                            wertText = Utils.SpannableStringBuilder(new MyValueFormatter_Decimal_2Komma().getFormattedValue(value / 1000), '|', wertTextSize);
                            unittext = context.getResources().getString(R.string.universaltext_km);
                        } else {
                            wertText = Utils.SpannableStringBuilder(String.valueOf((int) value), '|', wertTextSize);
                            unittext = context.getResources().getString(R.string.universaltext_m);
                        }

                        toplineInfoTextDescription = null;    // For TTS
                    }
                    break;
                    // Calories, strokes, watt, RPM, SPM and speed follow the heart-rate pattern:
                    // the target before start, and the live value against the target after.
                    case Target_Calories: {
                        iconRessource = R.drawable.icon_color_calorie;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_ziel);
                        float value = sportData.getSportTarget().getCalories();
                        bottomLineActualValue = sportData.getSportTarget().getCalories();
                        bottomLineMaxValue = sportData.getSportTarget().getCalories();

                        if (sportData.getAllTimeInSecond() != 0) {
                            bottomLineActualValue = sportData.getSportTarget().getCalories();
                            bottomLineMaxValue = sportData.getSportTarget().getCalories();

                            toplineInfoText = context.getResources().getString(R.string.universaltext_kalorien);
                            value = sportData.getCalorie();
                            bottomLineActualValue = sportData.getCalorie();
                        }

                        wertText = Utils.SpannableStringBuilder(String.valueOf((int) value), '|', wertTextSize);

                        unittext = context.getResources().getString(R.string.universaltext_kcal);

                        toplineInfoTextDescription = null;    // For TTS
                    }
                    break;
                    // Strokes have no unit, so the unit line is hidden.
                    case Target_Stroke: {
                        iconRessource = R.drawable.icon_color_two_row;
                        showUnit = false;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_ziel);

                        float value = sportData.getSportTarget().getStroke();
                        bottomLineActualValue = sportData.getSportTarget().getStroke();
                        bottomLineMaxValue = sportData.getSportTarget().getStroke();


                        if (sportData.getAllTimeInSecond() != 0) {
                            bottomLineActualValue = sportData.getSportTarget().getStroke();
                            bottomLineMaxValue = sportData.getSportTarget().getStroke();

                            toplineInfoText = context.getResources().getString(R.string.universaltext_schlaege);
                            value = sportData.getStrokes();
                            bottomLineActualValue = sportData.getStrokes();
                        }

                        wertText = Utils.SpannableStringBuilder(String.valueOf((int) value), '|', wertTextSize);
                        unittext = "";

                        toplineInfoTextDescription = null;    // For TTS
                    }
                    break;
                    case Target_Watt: {
                        iconRessource = R.drawable.icon_color_power;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_ziel);

                        float value = sportData.getSportTarget().getWatt();
                        bottomLineActualValue = sportData.getSportTarget().getWatt();
                        bottomLineMaxValue = sportData.getSportTarget().getWatt();

                        // After start the caption reads watt and the value is the live power: 180
                        // W of a 200 W target fills 90 % of the bar.
                        if (sportData.getAllTimeInSecond() != 0) {
                            bottomLineActualValue = sportData.getSportTarget().getWatt();
                            bottomLineMaxValue = sportData.getSportTarget().getWatt();

                            toplineInfoText = context.getResources().getString(R.string.universaltext_watt);
                            value = sportData.getWatt();
                            bottomLineActualValue = sportData.getWatt();
                        }

                        wertText = Utils.SpannableStringBuilder(String.valueOf((int) value), '|', wertTextSize);
                        unittext = context.getResources().getString(R.string.universaltext_w);

                        toplineInfoTextDescription = null;    // For TTS
                    }
                    break;
                    case Target_RPM: {
                        iconRessource = R.drawable.icon_color_rpm;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_ziel);

                        float value = sportData.getSportTarget().getRpm();
                        bottomLineActualValue = sportData.getSportTarget().getRpm();
                        bottomLineMaxValue = sportData.getSportTarget().getRpm();


                        // Once time runs, the live cadence replaces the target: 85 of 90 rpm gives
                        // 94.44 % after rounding.
                        if (sportData.getAllTimeInSecond() != 0) {
                            bottomLineActualValue = sportData.getSportTarget().getRpm();
                            bottomLineMaxValue = sportData.getSportTarget().getRpm();

                            toplineInfoText = context.getResources().getString(R.string.fragment_field_spm_rpm_text_2);
                            value = sportData.getRpm();
                            bottomLineActualValue = sportData.getRpm();
                        }

                        wertText = Utils.SpannableStringBuilder(String.valueOf((int) value), '|', wertTextSize);
                        unittext = context.getResources().getString(R.string.universaltext_rpm);

                        toplineInfoTextDescription = null;    // For TTS
                    }
                    break;
                    case Target_SPM: {
                        iconRessource = R.drawable.icon_color_two_row_clock;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_ziel);

                        float value = sportData.getSportTarget().getSpm();
                        bottomLineActualValue = sportData.getSportTarget().getSpm();
                        bottomLineMaxValue = sportData.getSportTarget().getSpm();


                        if (sportData.getAllTimeInSecond() != 0) {
                            bottomLineActualValue = sportData.getSportTarget().getSpm();
                            bottomLineMaxValue = sportData.getSportTarget().getSpm();

                            toplineInfoText = context.getResources().getString(R.string.fragment_field_spm_rpm_text_1);
                            value = sportData.getSpm();
                            bottomLineActualValue = sportData.getSpm();
                        }

                        wertText = Utils.SpannableStringBuilder(String.valueOf((int) value), '|', wertTextSize);
                        unittext = context.getResources().getString(R.string.universaltext_spm);

                        toplineInfoTextDescription = null;    // For TTS
                    }
                    break;
                    case Target_Speed: {
                        iconRessource = R.drawable.icon_color_speedometer;

                        toplineInfoText = context.getResources().getString(R.string.universaltext_ziel);

                        float value = sportData.getSportTarget().getSpeed();
                        bottomLineActualValue = sportData.getSportTarget().getSpeed();
                        bottomLineMaxValue = sportData.getSportTarget().getSpeed();

                        // Speed keeps decimals for the bar as well: 22.5 of 30 km/h gives 75 %.
                        if (sportData.getAllTimeInSecond() != 0) {
                            bottomLineActualValue = sportData.getSportTarget().getSpeed();
                            bottomLineMaxValue = sportData.getSportTarget().getSpeed();

                            toplineInfoText = context.getResources().getString(R.string.universaltext_speed);
                            value = sportData.getSpeed();
                            bottomLineActualValue = sportData.getSpeed();
                        }

                        // Speed is the only summary mode shown with a decimal, through the
                        // one-decimal formatter.
                        wertText = Utils.SpannableStringBuilder(new MyValueFormatter_Decimal_1Komma().getFormattedValue(value), '|', wertTextSize);
                        unittext = context.getResources().getString(R.string.universaltext_kmh);

                        toplineInfoTextDescription = null;    // For TTS
                    }
                    break;
                    // Unlisted modes keep the placeholder text and hide the unit line.
                    default:
                        showUnit = false;
                        break;
                }

                // The summary phase draws the bar in the sport colour whatever the mode.
                bottomLineColor = com.nordabex.myhomefit.R.color.color_Sport;
                bottomLineFillColor = com.nordabex.myhomefit.R.color.color_Sport;
            }

            //Setze Icon
            fragment_fieldRound_imgIcon.setImageResource(iconRessource);

            //Bottom Text
            fragment_fieldRound_txtInfo.setTextColor(topLineColor);
            // Collected values are written to the views in one pass.
            fragment_fieldRound_txtInfo.setText(toplineInfoText);

            fragment_fieldRound_txtUnit.setTextColor(topLineColor);
            // INVISIBLE rather than GONE keeps the unit line's space, so hiding it does not shift
            // the layout.
            if (showUnit) {
                fragment_fieldRound_txtUnit.setVisibility(View.VISIBLE);
            } else {
                fragment_fieldRound_txtUnit.setVisibility(View.INVISIBLE);
            }
            fragment_fieldRound_txtUnit.setText(unittext);

            //Update WertText
            fragment_fieldRound_txt.setTextColor(wertTextColor);
            fragment_fieldRound_txt.setText(wertText);

            // Only a non-null description replaces the accessibility text; other display types
            // leave the previous one in place.
            if (toplineInfoTextDescription != null) {
                fragment_fieldRound_txt.setContentDescription(toplineInfoTextDescription);   // = > TTS
            }

        } catch (Exception ex) {
            // Returning here skips the progress update, so after a failure the bar keeps its old
            // state.
            MyLog.warn(ex.getMessage());
            return;
        }

        // The progress update is guarded separately, so a failure here does not undo the text
        // update.
        try {
            double procent = 0;
            try {
                // Percentage is rounded to two places: max 600 and actual 150 give 25.0. If the
                // computation throws, it stays 0.
                procent = Utils.floatRound((100.0f / bottomLineMaxValue * bottomLineActualValue), 2);
            } catch (Exception ignore) {
            }
            fragment_fieldRound_progressbar.setProgressMax(bottomLineMaxValue);
            // Equal colour values give a single resource colour. Otherwise the hue follows the
            // progress in reverse, so low progress is green and full progress is red.
            if (bottomLineColor != bottomLineFillColor) {
                // At 25 % progress this gives 75, which maps to hue 90.
                int rolorProzent = 100 - ((int) procent);
                fragment_fieldRound_progressbar.setProgressColor(getColorForPercent(rolorProzent));
            } else {
                // bottomLineColor holds a resource ID, resolved to a colour value here.
                fragment_fieldRound_progressbar.setProgressColor(context.getResources().getColor(bottomLineColor));
            }
            fragment_fieldRound_progressbar.setProgressValue(bottomLineActualValue);
        } catch (Exception e) {
            // Only logged; the texts already written stay on screen.
            MyLog.warn(e.getMessage());
        }

    }

    /**
     * Maps 0..100 to hues 0..120 at full saturation and brightness: 0 is red, 50 yellow and 100
     * green.
     */
    private int getColorForPercent(int percent) {
        return Color.HSVToColor(new float[]{(float) percent / 100 * 120, 1, 1});
    }

    /**
     * Changes no value itself. It posts a decrement event carrying the latest sportData, chosen
     * like the button bar visibility in updateField. Modes without an adjustable value, and
     * program step types outside the five listed, post nothing.
     */
    private void minus() {
        MyLog.info("fragment_fieldRound_minus");
        // This dispatch mirrors the button visibility switch in updateField.
        switch (zielSportTarget.getSportTargetMode()) {

            case Target_Ext: {
                if (zielSportTarget.getProgram() != null) {
                    if (zielSportTarget.getProgram().getProgramExtItems() != null) {
                        // The step index comes from the latest sportData rather than the
                        // programPos field; both hold the same value once an update has arrived.
                        ProgramExtProgramItem programExtItem = zielSportTarget.getProgram().getProgramExtItems().get(sportData.getProgramPos());
                        ProgramZielTyp typ = programExtItem.getZielTyp();
                        switch (typ) {
                            case RPM:
                                MyLog.info("SPORT_RPM_DEC");
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_RPM_DEC, sportData));
                                break;
                            case SPM:
                                MyLog.info("SPORT_SPM_DEC");
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SPM_DEC, sportData));
                                break;
                            case Watt:
                                MyLog.info("SPORT_WATT_DEC");
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_WATT_DEC, sportData));
                                break;
                            case HRC:
                                MyLog.info("SPORT_HEARTRATE_DEC");
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_HEARTRATE_DEC, sportData));
                                break;
                            case Speed:
                                MyLog.info("SPORT_SPEED_DEC");
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SPEED_DEC, sportData));
                                break;

                        }
                    }
                }
            }
            break;

            // Direct target modes map one to one onto a decrement event.
            case Target_Heartrate:
                MyLog.info("SPORT_HEARTRATE_DEC");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_HEARTRATE_DEC, sportData));
                break;
            case Target_Watt:
                MyLog.info("SPORT_WATT_DEC");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_WATT_DEC, sportData));
                break;
            case Target_RPM:
                MyLog.info("SPORT_RPM_DEC");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_RPM_DEC, sportData));
                break;
            case Target_SPM:
                MyLog.info("SPORT_SPM_DEC");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SPM_DEC, sportData));
                break;
            case Target_Speed:
                MyLog.info("SPORT_SPEED_DEC");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SPEED_DEC, sportData));
                break;

            // Other modes post nothing.
            default:
                break;
        }
    }

    /**
     * Mirror of minus with INC events. Keep both in step, together with the visibility switch in
     * updateField, when adding a target type.
     */
    private void plus() {
        MyLog.info("fragment_fieldRound_plus");
        switch (zielSportTarget.getSportTargetMode()) {

            case Target_Ext: {
                if (zielSportTarget.getProgram() != null) {
                    if (zielSportTarget.getProgram().getProgramExtItems() != null) {
                        ProgramExtProgramItem programExtItem = zielSportTarget.getProgram().getProgramExtItems().get(sportData.getProgramPos());
                        ProgramZielTyp typ = programExtItem.getZielTyp();
                        switch (typ) {
                            case RPM:
                                MyLog.info("SPORT_RPM_INC");
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_RPM_INC, sportData));
                                break;
                            case SPM:
                                MyLog.info("SPORT_SPM_INC");
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SPM_INC, sportData));
                                break;
                            case Watt:
                                MyLog.info("SPORT_WATT_INC");
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_WATT_INC, sportData));
                                break;
                            case HRC:
                                MyLog.info("SPORT_HEARTRATE_INC");
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_HEARTRATE_INC, sportData));
                                break;
                            case Speed:
                                MyLog.info("SPORT_SPEED_INC");
                                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SPEED_INC, sportData));
                                break;
                        }
                    }
                }
            }
            break;

            // Direct target modes map one to one onto an increment event.
            case Target_Heartrate:
                MyLog.info("SPORT_HEARTRATE_INC");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_HEARTRATE_INC, sportData));
                break;
            case Target_Watt:
                MyLog.info("SPORT_WATT_INC");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_WATT_INC, sportData));
                break;
            case Target_RPM:
                MyLog.info("SPORT_RPM_INC");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_RPM_INC, sportData));
                break;
            case Target_SPM:
                MyLog.info("SPORT_SPM_INC");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SPM_INC, sportData));
                break;
            case Target_Speed:
                MyLog.info("SPORT_SPEED_INC");
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_SPEED_INC, sportData));
                break;

            // Other modes post nothing.
            default:
                break;
        }
    }


}
