/*
 * Drives one tappable button cell of the sport screen: it finds the cell's views, styles them from
 * its ButtonType and ButtonInfoType, restyles them when sport data events arrive, and turns taps
 * into EventBus events or a service start. initField draws the look that does not depend on sport
 * data. onResume and onPause register the helper with the default EventBus and unregister it
 * again, so events reach it only between those calls. onEvent runs on the main thread and caches
 * the latest SportData and its aktiv state, which update, the updateBtn methods and onClick all
 * read. The Hometrainer passed in decides which controls the cell offers and how values are
 * formatted.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.ButtonInfoType;
import com.nordabex.myhomefit.Fields.ButtonType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Service_HomeTrainer;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.florent37.shapeofview.shapes.RoundRectView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener for the outer cell, so onClick receives the taps that the
 * constructor wires up.
 */
public class FieldButtonEinzel_Helper implements View.OnClickListener {
    /**
     * Used for colors, strings and content descriptions, and as the argument for the service start
     * in onClick.
     */
    private Context context;
    /**
     * Selects the main control: which icon initField draws, which update method runs on each event
     * and what a tap does in onClick.
     */
    private ButtonType button_type;
    /**
     * Selects what the info area frameButton_Einzel_Cl shows: hidden, blank, a fixed caption, or a
     * live level or incline number that update rewrites on each event.
     */
    private ButtonInfoType button_info_type;
    /**
     * Last non-null SportData from an event. It is null until the first such event, and every
     * update method and onClick test for null before reading it.
     */
    private SportData sportData;
    private Hometrainer hometrainer;
    /**
     * Flags for the black strips above and below the cell and for the centre background. They are
     * read only in initField.
     */
    private boolean black_top;
    private boolean black_bottom;
    private boolean black_Center;
    /**
     * Copy of sportData.getAktiv() from the last event. An event without data resets it to 0 but
     * leaves sportData unchanged, so onClick then takes its state 0 paths with the old data.
     */
    private int sportData_Field_Aktiv;

    //Field
    private ConstraintLayout fieldButton_Einzel;
    /**
     * Views found in the constructor: the two strip images, the rounded main frame with its icon
     * and caption, and the info area with its own icon and text. The whole cell itself is held in
     * fieldButton_Einzel.
     */
    private AppCompatImageView fieldButton_Einzel_cl_top;
    private AppCompatImageView fieldButton_Einzel_cl_bottom;
    private RoundRectView frameButton_Einzel;
    private AppCompatImageView frameButton_Einzel_Img;
    private AppCompatTextView frameButton_Einzel_Txt;
    private ConstraintLayout frameButton_Einzel_cl;
    private AppCompatImageView frameButton_Einzel_Img2;
    private AppCompatTextView frameButton_Einzel_Txt2;

    /**
     * Only looks up views and attaches the click listener; nothing is styled until initField or
     * the first event. The given view must contain all of these ids, because findViewById returns
     * null for a missing id and later calls on that field would then throw.
     */
    public FieldButtonEinzel_Helper(Context context, ButtonType button_type, ButtonInfoType button_info_type,
                                    boolean black_top, boolean black_Center, boolean black_bottom, View view, Hometrainer hometrainer) {
        this.context = context;
        this.button_type = button_type;
        this.button_info_type = button_info_type;
        this.black_top = black_top;
        this.black_Center = black_Center;
        this.black_bottom = black_bottom;
        this.hometrainer = hometrainer;

        // Button
        fieldButton_Einzel = view.findViewById(R.id.fieldButton_Einzel);
        // The listener sits on the whole cell, not on the inner frame, so a tap anywhere in the
        // cell reaches onClick.
        fieldButton_Einzel.setOnClickListener(this);
        fieldButton_Einzel_cl_top = view.findViewById(R.id.fieldButton_Einzel_cl_top);
        fieldButton_Einzel_cl_bottom = view.findViewById(R.id.fieldButton_Einzel_cl_bottom);
        frameButton_Einzel = view.findViewById(R.id.frameButton_Einzel);
        frameButton_Einzel_Img = view.findViewById(R.id.frameButton_Einzel_Img);
        frameButton_Einzel_Txt = view.findViewById(R.id.frameButton_Einzel_Txt);
        frameButton_Einzel_cl = view.findViewById(R.id.frameButton_Einzel_cl);
        frameButton_Einzel_Img2 = view.findViewById(R.id.frameButton_Einzel_Img2);
        frameButton_Einzel_Txt2 = view.findViewById(R.id.frameButton_Einzel_Txt2);
    }

    /**
     * Must be paired with onPause. greenrobot EventBus throws if the same subscriber is registered
     * twice, so two onResume calls without an onPause between them fail.
     */
    public void onResume() {
        EventBus.getDefault().register(this);
    }

    /**
     * After this no sport data events arrive, and the views keep the look from the last event
     * until the next onResume.
     */
    public void onPause() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sets the strips, the centre background, the main control's icon and caption, and the info
     * area's first content. START and STOP already go through their update methods, which draw
     * their no-data look while sportData is still null. EXIT_WINDOW and START_STOP stay unstyled
     * until the first event with data.
     */
    public void initField() {
        // INVISIBLE rather than GONE keeps the strip's space, so cells with and without a strip
        // stay the same height.
        if (black_top) fieldButton_Einzel_cl_top.setVisibility(View.VISIBLE);
        else fieldButton_Einzel_cl_top.setVisibility(View.INVISIBLE);

        if (black_bottom) fieldButton_Einzel_cl_bottom.setVisibility(View.VISIBLE);
        else fieldButton_Einzel_cl_bottom.setVisibility(View.INVISIBLE);


        // With the flag the info area takes the sport screen background color; without it the area
        // is transparent over whatever lies behind.
        if (black_Center)
            frameButton_Einzel_cl.setBackgroundColor(context.getResources().getColor(R.color.sportActivity_Background));
        else frameButton_Einzel_cl.setBackgroundColor(Color.TRANSPARENT);
        // EMPTY removes the cell from the layout with GONE, and update repeats that on every
        // event, so an EMPTY cell never shows.
        switch (button_type) {
            case EMPTY:
                fieldButton_Einzel.setVisibility(View.GONE);
                break;
            // START and STOP use the same methods as at event time, so the first frame already
            // matches what the next event will draw for the same state.
            case START:
                updateBtnStart();
                break;
            case STOP:
                updateBtnPauseStopExit();
                break;
            case EXIT_WINDOW:
                break;
            case START_STOP:
                break;
            // Every arrow case sets the cell VISIBLE, its arrow drawable and tint, and an empty
            // caption. The content description carries the meaning for screen readers because the
            // icon has no text.
            case LEVEL_UP:
                fieldButton_Einzel.setVisibility(View.VISIBLE);
                frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_up);
                frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_level_up));
                frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_Level));
                frameButton_Einzel_Txt.setText("");
                break;
            case LEVEL_DOWN:
                fieldButton_Einzel.setVisibility(View.VISIBLE);
                frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_down);
                frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_level_down));
                frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_Level));
                frameButton_Einzel_Txt.setText("");
                break;
            case SPEED_UP:
                fieldButton_Einzel.setVisibility(View.VISIBLE);
                frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_up);
                frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_speed_up));
                frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_Level));
                frameButton_Einzel_Txt.setText("");
                break;
            case SPEED_DOWN:
                fieldButton_Einzel.setVisibility(View.VISIBLE);
                frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_down);
                frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_speed_down));
                frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_Level));
                frameButton_Einzel_Txt.setText("");
                break;
            // Incline arrows use the incline color; the level and speed arrows above share the
            // level color.
            case INCLINE_UP:
                fieldButton_Einzel.setVisibility(View.VISIBLE);
                frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_up);
                frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_incline_up));
                frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_Incline));
                frameButton_Einzel_Txt.setText("");
                break;
            case INCLINE_DOWN:
                fieldButton_Einzel.setVisibility(View.VISIBLE);
                frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_down);
                frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_incline_down));
                frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_Incline));
                frameButton_Einzel_Txt.setText("");
                break;
            // Hides only the round frame. The cell and the info area stay, which leaves a
            // text-only cell.
            case ONLY_TEXTFIELD:
                frameButton_Einzel.setVisibility(View.GONE);
                break;
        }

        // The info area is shown by default, and only the INVISIBLE case below hides it.
        frameButton_Einzel_cl.setVisibility(View.VISIBLE);
        switch (button_info_type) {
            case INVISIBLE:
                frameButton_Einzel_cl.setVisibility(View.GONE);
                break;
            // EMPTY keeps the info area, with its background, but hides both its icon and its
            // text.
            case EMPTY:
                frameButton_Einzel_Img2.setVisibility(View.GONE);
                frameButton_Einzel_Txt2.setVisibility(View.GONE);
                break;
            // Caption types hide the info icon and show a fixed label. update does nothing for
            // them later, so the label set here stays.
            case LEVEL_TEXT:
                frameButton_Einzel_Img2.setVisibility(View.GONE);
                frameButton_Einzel_Txt2.setText(R.string.universaltext_level);
                break;
            case SPEED_TEXT:
                frameButton_Einzel_Img2.setVisibility(View.GONE);
                frameButton_Einzel_Txt2.setText(R.string.universaltext_speed);
                break;
            case INCLINE_TEXT:
                frameButton_Einzel_Img2.setVisibility(View.GONE);
                frameButton_Einzel_Txt2.setText(R.string.universaltext_incline);
                break;
            // Value types show an icon and start at the zero string; update replaces the text with
            // the live number on each event with data.
            case LEVEL_VALUE:
                frameButton_Einzel_Img2.setVisibility(View.VISIBLE);
                frameButton_Einzel_Img2.setImageResource(R.drawable.icon_white_level);
                frameButton_Einzel_Img2.setColorFilter(context.getResources().getColor(R.color.sportActivity_TextColor_Low));
                frameButton_Einzel_Txt2.setText(R.string.universaltext_0);
                break;
            case SPEED_VALUE:
                frameButton_Einzel_Img2.setVisibility(View.VISIBLE);
                frameButton_Einzel_Img2.setImageResource(R.drawable.icon_color_speedometer);
                frameButton_Einzel_Txt2.setText(R.string.universaltext_0);
                break;
            case INCLINE_VALUE:
                frameButton_Einzel_Img2.setVisibility(View.VISIBLE);
                frameButton_Einzel_Img2.setImageResource(R.drawable.icon_color_incline);
                frameButton_Einzel_Txt2.setText(R.string.universaltext_0);
                break;
        }
    }

    /**
     * Delivered on the main thread whatever thread posted the event, so the view calls below are
     * safe to make. Events with any index other than MSG_SPORTDATA are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        if (event.index == EventBus_Constants.Event.MSG_SPORTDATA) {
            // A null payload only logs and resets the cached state to 0. The views and sportData
            // keep their last values, and no redraw happens.
            if (event.sportData == null) {
                MyLog.info("event.sportData == null");
                sportData_Field_Aktiv = 0;
            } else {
                // aktiv is cached separately because onClick reads the cached copy, while the
                // update methods read it again from sportData.
                sportData = event.sportData;
                sportData_Field_Aktiv = sportData.getAktiv();
                update();
            }
        }
    }

    /**
     * Redraws only the parts that change with sport data: the state-driven controls START, STOP,
     * EXIT_WINDOW and START_STOP, and the live value in the info area. Arrow buttons and captions
     * were fully set in initField, so their cases are empty. Any exception is logged by its
     * message, and the views stay as far as they were updated.
     */
    private void update() {
        try {
            switch (button_type) {
                case EMPTY:
                    fieldButton_Einzel.setVisibility(View.GONE);
                    break;
                case START:
                    updateBtnStart();
                    break;
                case STOP:
                    updateBtnPauseStopExit();
                    break;
                case EXIT_WINDOW:
                    updateBtnExitWindow();
                    break;
                case START_STOP:
                    updateBtnStartStop_Floating();
                    break;
                case LEVEL_UP:
                    break;
                case LEVEL_DOWN:
                    break;
                case SPEED_UP:
                    break;
                case SPEED_DOWN:
                    break;
                case INCLINE_UP:
                    break;
                case INCLINE_DOWN:
                    break;
                case ONLY_TEXTFIELD:
                    break;
            }
            // INVISIBLE is hidden again on every event. The caption types need no work because
            // their text never changes.
            switch (button_info_type) {
                case INVISIBLE:
                    frameButton_Einzel_cl.setVisibility(View.GONE);
                    break;
                case LEVEL_TEXT:
                    break;
                case SPEED_TEXT:
                    break;
                case INCLINE_TEXT:
                    break;
                // LEVEL_VALUE and SPEED_VALUE fall through to the same code, so both show
                // sportData.getLevel(). With hasLevelKommaStelle the value goes through
                // MyValueFormatter_Decimal_1Komma. Otherwise the int cast drops the fraction
                // toward zero, so a level of 7.8 shows as 7.
                case LEVEL_VALUE:
                case SPEED_VALUE:
                    if (hometrainer.hasLevelKommaStelle()) {
                        frameButton_Einzel_Txt2.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(sportData.getLevel()));
                    } else {
                        frameButton_Einzel_Txt2.setText(String.valueOf((int)sportData.getLevel()));
                    }
                    break;
                case INCLINE_VALUE:
                    // Same rule for incline, decided by hasInclineKommaStelle: without it an
                    // incline of 2.5 shows as 2.
                    if (hometrainer.hasInclineKommaStelle()) {
                        frameButton_Einzel_Txt2.setText(new MyValueFormatter_Decimal_1Komma().getFormattedValue(sportData.getIncline()));
                    } else {
                        frameButton_Einzel_Txt2.setText(String.valueOf((int)sportData.getIncline()));
                    }
                    break;
                // Repeats initField's hiding of the info icon and text on every event.
                case EMPTY:
                    frameButton_Einzel_Img2.setVisibility(View.GONE);
                    frameButton_Einzel_Txt2.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Styles the play button from sportData, the broadcast setting and the trainer's start
     * abilities. The disabled look is alpha 0.4 with the start-disable color and the cell
     * disabled; the enabled look is alpha 1.0 with the start-enable color. Views keep whatever the
     * previous call left, so each branch sets border, alpha, tint, caption and enabled state
     * together.
     */
    private void updateBtnStart() {
        try {
            // The play icon and empty caption are set before any check, so every path below starts
            // from them.
            frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_play);
            frameButton_Einzel_Txt.setText("");

            // Before any data the button is dimmed and can't be tapped.
            if (sportData == null) {
                frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_disable));
                frameButton_Einzel_Img.setAlpha(0.4f);
                frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_disable));
                frameButton_Einzel_Txt.setText("");
                fieldButton_Einzel.setEnabled(false);
            } else {
                // Without start support the cell becomes INVISIBLE and keeps its space. Trainers
                // started on the device are made visible again in state 0 below.
                if (hometrainer.hasStart()) {
                    fieldButton_Einzel.setVisibility(View.VISIBLE);
                    frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_start));
                    frameButton_Einzel_Img.setVisibility(View.VISIBLE);
                } else {
                    fieldButton_Einzel.setVisibility(View.INVISIBLE);
                }
                //Broadcast
                if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Broadcast
                        && !hometrainer.isBroadcastSendData()) {
                    // In broadcast mode without sending data the cell is only disabled. The return
                    // skips all styling, so the colors and alpha stay as the previous call left
                    // them.
                    fieldButton_Einzel.setEnabled(false);
                    return;
                }
                // aktiv values other than 0, 1 and 2 match no case and leave the previous styling
                // in place.
                switch (sportData.getAktiv()) {
                    case 0:
                        // In state 0 a non-zero save event UID disables start unless a broadcast
                        // is active. For example, UID 12 with broadcast off gives the dimmed,
                        // disabled button, while UID 0, or any UID with broadcast on, gives the
                        // enabled one.
                        if (sportData.getSaveEventUID() != 0 && !hometrainer.isBroadcastAktiv()) {
                            frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_disable));
                            frameButton_Einzel_Img.setAlpha(0.4f);
                            frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_disable));
                            frameButton_Einzel_Txt.setText("");
                            fieldButton_Einzel.setEnabled(false);
                        } else {
                            frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_enable));
                            frameButton_Einzel_Img.setAlpha(1.0f);
                            frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_enable));
                            frameButton_Einzel_Txt.setText("");
                            fieldButton_Einzel.setEnabled(true);

                            // For a trainer that has no app start but does have a device start,
                            // the icon is hidden and the caption names the device start, in the
                            // disable color. The cell stays enabled from the lines above.
                            if (!hometrainer.hasStart() && hometrainer.hasStartDevice()) {
                                fieldButton_Einzel.setVisibility(View.VISIBLE);
                                frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_disable));
                                frameButton_Einzel_Img.setVisibility(View.INVISIBLE);
                                frameButton_Einzel_Txt.setText(R.string.universaltext_start_on_device);
                                frameButton_Einzel_Txt.setTextColor(context.getResources().getColor(R.color.color_btn_Start_disable));
                                frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_start_on_device));
                            }
                        }
                        break;
                    // In state 1 the start button is always dimmed and disabled.
                    case 1:
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_disable));
                        frameButton_Einzel_Img.setAlpha(0.4f);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_disable));
                        frameButton_Einzel_Txt.setText("");
                        fieldButton_Einzel.setEnabled(false);
                        break;
                    case 2:
                        // In state 2 start stays off only if the hint says the device stopped and
                        // expects a start on the device, and the trainer is a DelighTech bike or
                        // crosstrainer. Any other hint or trainer type enables it again.
                        if ((sportData.getHint() == SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE)
                                && ((hometrainer.getProtokoll_Typ() == HometrainerType.Bike_DelighTech)
                                || (hometrainer.getProtokoll_Typ() == HometrainerType.Crosstrainer_DelighTech))) {
                            frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_disable));
                            frameButton_Einzel_Img.setAlpha(0.4f);
                            frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_disable));
                            frameButton_Einzel_Txt.setText("");
                            fieldButton_Einzel.setEnabled(false);
                        } else {
                            frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_enable));
                            frameButton_Einzel_Img.setAlpha(1.0f);
                            frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_enable));
                            frameButton_Einzel_Txt.setText("");
                            fieldButton_Einzel.setEnabled(true);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // On any exception the button falls back to the disabled look, and only the message is
            // logged.
            frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_disable));
            frameButton_Einzel_Img.setAlpha(0.4f);
            frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_disable));
            frameButton_Einzel_Txt.setText("");
            fieldButton_Einzel.setEnabled(false);
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Styles the stop-side button. It shows the exit icon with no data, in broadcast mode without
     * sending, and in state 0. In state 1 it shows pause or stop, and in state 2 the stop icon.
     * Unlike the start button, the cell stays enabled on every path except pause-on-device.
     */
    private void updateBtnPauseStopExit() {
        try {
            if (sportData == null) {
                // With no data the cell shows the exit look and stays enabled. onClick still
                // ignores taps until data arrives.
                frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Stop_disable));
                fieldButton_Einzel.setEnabled(true);
                frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_exit);
                frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
                frameButton_Einzel_Txt.setText("");
                frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_beenden));
                return;
            }
            // Broadcast
            if (sportData.getSportTarget().getSportTargetMode() == SportTargetMode.Target_Broadcast
                    && !hometrainer.isBroadcastSendData()) {
                // Broadcast mode without sending data shows the same exit look as the no-data
                // case.
                frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Stop_disable));
                fieldButton_Einzel.setEnabled(true);
                frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_exit);
                frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
                frameButton_Einzel_Txt.setText("");
                frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_beenden));
                return;
            }

            // Baseline before the state switch: the cell visible, full alpha, the icon shown and
            // the cell enabled. A path that sets no image keeps the drawable from the previous
            // call.
            fieldButton_Einzel.setVisibility(View.VISIBLE);
            frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Stop_disable));
            frameButton_Einzel_Img.setAlpha(1.0f);
            frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
            frameButton_Einzel_Img.setVisibility(View.VISIBLE);
            frameButton_Einzel_Txt.setText("");
            fieldButton_Einzel.setEnabled(true);

            switch (sportData.getAktiv()) {
                case 0:
                    // State 0 sets the exit icon and the beenden description over the baseline.
                    frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Stop_disable));
                    frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_exit);
                    frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
                    frameButton_Einzel_Txt.setText("");
                    frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_beenden));
                    break;
                case 1:
                    // The checks run in priority order: app pause, then pause on the device
                    // (dimmed and disabled), then app stop, then stop on the device (icon hidden,
                    // caption shown). A trainer with none of these keeps the baseline look and the
                    // previous drawable.
                    if (hometrainer.hasPause()) {
                        //Normal
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Stop_enable));
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_pause);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_enable));
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_pause));
                    } else if (hometrainer.hasPauseDevice()) {
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Stop_enable));
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_pause);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_enable));
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_pause));
                        frameButton_Einzel_Img.setAlpha(0.4f);
                        frameButton_Einzel_Txt.setText("");
                        fieldButton_Einzel.setEnabled(false);
                    } else if (hometrainer.hasStop()) {
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Stop_disable));
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_stop);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_stop));
                    } else if (hometrainer.hasStopDevice()) {
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Stop_disable));
                        frameButton_Einzel_Img.setVisibility(View.INVISIBLE);
                        // The device-stop caption uses the start-disable color for its text, and
                        // the border uses the stop-disable color.
                        frameButton_Einzel_Txt.setText(R.string.universaltext_stop_on_device);
                        frameButton_Einzel_Txt.setTextColor(context.getResources().getColor(R.color.color_btn_Start_disable));
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_stop_on_device));
                    }
                    break;
                case 2:
                    // In state 2 the stop icon is drawn with the stop-disable color and the stop
                    // description.
                    if ((sportData.getHint() == SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE)
                            && ((hometrainer.getProtokoll_Typ() == HometrainerType.Bike_DelighTech) ||
                            (hometrainer.getProtokoll_Typ() == HometrainerType.Crosstrainer_DelighTech))) {
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Stop_disable));
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_stop);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_stop));
                    } else {
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Stop_disable));
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_stop);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_stop));
                    }
                    break;
            }
        } catch (Exception e) {
            // The fallback is the enabled exit look, the same as the no-data case.
            frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Stop_disable));
            fieldButton_Einzel.setEnabled(true);
            frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_exit);
            frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
            frameButton_Einzel_Txt.setText("");
            frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_beenden));
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Combined start and pause control with colored borders. It shows play in states 0 and 2,
     * pause in state 1 when the trainer supports it, and a dimmed play otherwise. For the two
     * treadmill protocol types the frame is INVISIBLE in every state.
     */
    private void updateBtnStartStopNormal() {
        try {
            if (sportData == null) {
                // With no data the play icon is dimmed and the cell disabled; the border and frame
                // visibility are left as they were.
                frameButton_Einzel_Img.setImageResource(R.drawable.icon_color_play);
                frameButton_Einzel_Img.setAlpha(0.4f);
                frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_disable));
                frameButton_Einzel_Txt.setText("");
                fieldButton_Einzel.setEnabled(false);
                return;
            }

            if (hometrainer.getProtokoll_Typ() == HometrainerType.Laufband_iConsole_2
                    || hometrainer.getProtokoll_Typ() == HometrainerType.Laufband_Pafers) {
                frameButton_Einzel.setVisibility(View.INVISIBLE);
            } else {
                frameButton_Einzel.setVisibility(View.VISIBLE);
            }

            // Alpha and enabled are reset first, so each state only has to dim or disable.
            frameButton_Einzel_Img.setAlpha(1.0f);
            fieldButton_Einzel.setEnabled(true);

            switch (sportData.getAktiv()) {
                case 0:
                    frameButton_Einzel_Img.setImageResource(R.drawable.icon_color_play);
                    frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_enable));
                    frameButton_Einzel_Txt.setText("");
                    frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_enable));
                    frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_start));
                    // A non-zero save event UID turns the enabled look just set back into the
                    // dimmed, disabled one.
                    if (sportData.getSaveEventUID() != 0) {
                        frameButton_Einzel_Img.setAlpha(0.4f);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_disable));
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_disable));
                        fieldButton_Einzel.setEnabled(false);
                    }
                    break;
                case 1:
                    // Pause uses the pause-enable color for both icon and border, and pause on the
                    // device adds dimming and disables the cell.
                    if (hometrainer.hasPause()) {
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_pause);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Pause_enable));
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Pause_enable));
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_pause));
                    } else if (hometrainer.hasPauseDevice()) {
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_pause);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Pause_enable));
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Pause_enable));
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_pause));
                        frameButton_Einzel_Img.setAlpha(0.4f);
                        fieldButton_Einzel.setEnabled(false);
                    } else {
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_color_play);
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_disable));
                        frameButton_Einzel_Img.setAlpha(0.4f);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_disable));
                        fieldButton_Einzel.setEnabled(false);
                    }
                    break;
                case 2:
                    // Same hint and DelighTech rule as the start button: that case is dimmed and
                    // disabled, and any other state-2 case shows enabled play.
                    if ((sportData.getHint() == SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE)
                            && ((hometrainer.getProtokoll_Typ() == HometrainerType.Bike_DelighTech) ||
                            (hometrainer.getProtokoll_Typ() == HometrainerType.Crosstrainer_DelighTech))) {
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_color_play);
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_disable));
                        frameButton_Einzel_Img.setAlpha(0.4f);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_disable));
                        fieldButton_Einzel.setEnabled(false);
                    } else {
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_color_play);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_enable));
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_enable));
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_start));
                    }
                    break;
            }
        } catch (Exception e) {
            // The fallback is the dimmed, disabled play look with the start-disable border.
            frameButton_Einzel_Img.setImageResource(R.drawable.icon_color_play);
            frameButton_Einzel_Img.setAlpha(0.4f);
            frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_disable));
            frameButton_Einzel_Txt.setText("");
            frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Start_disable));
            fieldButton_Einzel.setEnabled(false);
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Start and stop control that mostly leaves the border color alone. It differs from the
     * colored-border variant in that states 1 and 2 force the frame visible again. For example,
     * Laufband_Pafers in state 1 is first made INVISIBLE, then VISIBLE inside the case, so the two
     * treadmill types stay hidden only in state 0 and in unmatched states.
     */
    private void updateBtnStartStop_Floating() {
        try {
            if (sportData == null) {
                frameButton_Einzel_Img.setImageResource(R.drawable.icon_color_play);
                frameButton_Einzel_Img.setAlpha(0.4f);
                frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_disable));
                frameButton_Einzel_Txt.setText("");
                fieldButton_Einzel.setEnabled(false);
                return;
            }

            if (hometrainer.getProtokoll_Typ() == HometrainerType.Laufband_iConsole_2
                    || hometrainer.getProtokoll_Typ() == HometrainerType.Laufband_Pafers) {
                frameButton_Einzel.setVisibility(View.INVISIBLE);
            } else {
                frameButton_Einzel.setVisibility(View.VISIBLE);
            }

            // The baseline also shows the icon again, since the device-stop path below hides it.
            frameButton_Einzel_Img.setAlpha(1.0f);
            frameButton_Einzel_Img.setVisibility(View.VISIBLE);
            fieldButton_Einzel.setEnabled(true);

            switch (sportData.getAktiv()) {
                case 0:
                    frameButton_Einzel_Img.setImageResource(R.drawable.icon_color_play);
                    frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_enable));
                    frameButton_Einzel_Txt.setText("");
                    frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_start));
                    // A non-zero save event UID only dims and disables the button; the tint stays
                    // the start-enable color.
                    if (sportData.getSaveEventUID() != 0) {
                        frameButton_Einzel_Img.setAlpha(0.4f);
                        fieldButton_Einzel.setEnabled(false);
                    }
                    break;
                case 1:
                    frameButton_Einzel.setVisibility(View.VISIBLE);
                    // Same priority as the stop button: app pause, then pause on the device
                    // (dimmed and disabled), then app stop.
                    if (hometrainer.hasPause()) {
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_pause);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_enable));
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_pause));
                    } else if (hometrainer.hasPauseDevice()) {
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_pause);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_enable));
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_pause));
                        frameButton_Einzel_Img.setAlpha(0.4f);
                        frameButton_Einzel_Txt.setText("");
                        fieldButton_Einzel.setEnabled(false);
                    } else if (hometrainer.hasStop()) {
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_stop);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_stop));
                    } else {
                        frameButton_Einzel.setBorderColor(context.getResources().getColor(R.color.color_btn_Stop_disable));
                        frameButton_Einzel_Img.setVisibility(View.INVISIBLE);
                        frameButton_Einzel_Txt.setText(R.string.universaltext_stop_on_device);
                        frameButton_Einzel_Txt.setTextColor(context.getResources().getColor(R.color.color_btn_Start_disable));
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_stop_on_device));
                    }
                    break;
                case 2:
                    frameButton_Einzel.setVisibility(View.VISIBLE);
                    // The DelighTech device-stop hint shows the stop icon; otherwise state 2 shows
                    // play with the start description.
                    if ((sportData.getHint() == SportData.HINT_STOP_FROM_DEVICE_PRESS_START_ON_DEVICE)
                            && ((hometrainer.getProtokoll_Typ() == HometrainerType.Bike_DelighTech) ||
                            (hometrainer.getProtokoll_Typ() == HometrainerType.Crosstrainer_DelighTech))) {
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_stop);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_stop));
                    } else {
                        frameButton_Einzel_Img.setImageResource(R.drawable.icon_color_play);
                        frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_enable));
                        frameButton_Einzel_Txt.setText("");
                        frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_start));
                    }
                    break;
            }
        } catch (Exception e) {
            // The fallback dims and disables the play icon without touching the border or frame
            // visibility.
            frameButton_Einzel_Img.setImageResource(R.drawable.icon_color_play);
            frameButton_Einzel_Img.setAlpha(0.4f);
            frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Start_disable));
            frameButton_Einzel_Txt.setText("");
            fieldButton_Einzel.setEnabled(false);
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Shows the overlay icon with the beenden description, enabled, whatever the sport state. Only
     * the path with data also restores full alpha, so a dimmed icon from earlier stays dimmed
     * until data arrives.
     */
    private void updateBtnExitWindow() {
        try {
            if (sportData == null) {
                fieldButton_Einzel.setEnabled(true);
                frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_overlay);
                frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
                frameButton_Einzel_Txt.setText("");
                frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_beenden));
                return;
            }
            frameButton_Einzel_Img.setAlpha(1.0f);
            fieldButton_Einzel.setEnabled(true);
            frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_overlay);
            frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
            frameButton_Einzel_Txt.setText("");
            frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_beenden));
        } catch (Exception e) {
            fieldButton_Einzel.setEnabled(true);
            frameButton_Einzel_Img.setImageResource(R.drawable.icon_white_overlay);
            frameButton_Einzel_Img.setColorFilter(context.getResources().getColor(R.color.color_btn_Stop_disable));
            frameButton_Einzel_Txt.setText("");
            frameButton_Einzel.setContentDescription(context.getString(R.string.universaltext_beenden));
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Ignores every tap until a SportData has arrived. After that, state decisions use the cached
     * sportData_Field_Aktiv and the trainer's capability checks, and actions go out as EventBus
     * events or a service start. Every handled type except ONLY_TEXTFIELD plays the click
     * animation first.
     */
    @Override
    public void onClick(View view) {
        if (sportData==null)return;
        // The constructor attaches this listener to the cell, whose id this test matches.
        if (view.getId() == R.id.fieldButton_Einzel) {
            switch (button_type) {
                case STOP:
                    Utils.clickAnimation(view);
                    // In state 0 the tap is logged as Exit and starts Service_HomeTrainer with
                    // argument 1. In any other state it posts SPORT_STOP if the trainer has an app
                    // stop, and otherwise only logs. After a data-less event the cached state is
                    // 0, so this tap takes the exit path.
                    if (sportData_Field_Aktiv == 0) {
                        MyLog.info("Exit");
                        Service_HomeTrainer.startService(context, 1);
                    }else if (hometrainer.hasStop()) {
                        MyLog.info("Stop");
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_STOP));
                    } else MyLog.info("Stopp on Device->Nothing to do");
                    break;
                case LEVEL_UP:
                    Utils.clickAnimation(view);
                    // In watt mode the step is the watt step and the event targets watts;
                    // otherwise the level step is used. Both events carry the current program
                    // position.
                    if (hometrainer.isWattModus()) {
                        EventBus.getDefault().post(
                                new EventBus_Event(EventBus_Constants.Event.SPORT_TARGETWATT_INC,
                                        hometrainer.getStepWatt(),
                                        sportData.getProgramPos()));
                    } else {
                        EventBus.getDefault().post(
                                new EventBus_Event(EventBus_Constants.Event.SPORT_LEVEL_INC,
                                        hometrainer.getStepLevel(),
                                        sportData.getProgramPos()));
                    }
                    break;
                case LEVEL_DOWN:
                    Utils.clickAnimation(view);
                    // Mirror of LEVEL_UP with the decrement events and the same choice between
                    // watt and level step.
                    if (hometrainer.isWattModus()) {
                        EventBus.getDefault().post(
                                new EventBus_Event(EventBus_Constants.Event.SPORT_TARGETWATT_DEC,
                                        hometrainer.getStepWatt(),
                                        sportData.getProgramPos()));
                    } else {
                        EventBus.getDefault().post(
                                new EventBus_Event(EventBus_Constants.Event.SPORT_LEVEL_DEC,
                                        hometrainer.getStepLevel(),
                                        sportData.getProgramPos()));
                    }
                    break;
                case SPEED_UP:
                    Utils.clickAnimation(view);
                    EventBus.getDefault().post(
                            new EventBus_Event(EventBus_Constants.Event.SPORT_LEVEL_INC,
                                    hometrainer.getStepLevel(),
                                    sportData.getProgramPos()));
                    break;
                case SPEED_DOWN:
                    Utils.clickAnimation(view);
                    EventBus.getDefault().post(
                            new EventBus_Event(EventBus_Constants.Event.SPORT_LEVEL_DEC,
                                    hometrainer.getStepLevel(),
                                    sportData.getProgramPos()));
                    break;
                // Incline arrows send the incline step with the program position.
                case INCLINE_UP:
                    Utils.clickAnimation(view);
                    EventBus.getDefault().post(
                            new EventBus_Event(EventBus_Constants.Event.SPORT_INCLINE_INC,
                                    hometrainer.getStepIncline(),
                                    sportData.getProgramPos()));
                    break;
                case INCLINE_DOWN:
                    Utils.clickAnimation(view);
                    EventBus.getDefault().post(
                            new EventBus_Event(EventBus_Constants.Event.SPORT_INCLINE_DEC,
                                    hometrainer.getStepIncline(),
                                    sportData.getProgramPos()));
                    break;
                case START:
                    MyLog.info("Start");
                    Utils.clickAnimation(view);
                    // Any state other than 1 posts SPORT_START, so states 0 and 2 both start. In
                    // state 1 the tap becomes SPORT_STOP when the trainer has an app stop, and
                    // otherwise only logs.
                    if (sportData_Field_Aktiv != 1) {
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_START));
                    } else {
                        if (hometrainer.hasStop()) {
                            MyLog.info("Stop");
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_STOP));
                        } else MyLog.info("Stopp on Device->Nothing to do");
                    }
                    break;
                case START_STOP:
                    MyLog.info("Start");
                    Utils.clickAnimation(view);
                    // Same decision as START, without the Stop log line.
                    if (sportData_Field_Aktiv != 1) {
                        EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_START));
                    } else {
                        if (hometrainer.hasStop()) {
                            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_STOP));
                        } else MyLog.info("Stopp on Device->Nothing to do");
                    }
                    break;
                case EXIT_WINDOW:
                    MyLog.info("Exit Window");
                    Utils.clickAnimation(view);
                    // Posts SPORTACTIVITY_EXIT_WINDOW regardless of the cached state.
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORTACTIVITY_EXIT_WINDOW));
                    break;
                // Text-only cells ignore taps and play no animation.
                case ONLY_TEXTFIELD:
                    break;
            }
        }
    }
}
