/*
 * Shows four quick buttons that change the active home trainer's level or target watts (type 0) or
 * its incline (type 1). The layout depends on the LayoutTyp argument and on how many buttons the
 * trainer has. While resumed, the fragment listens on the EventBus for MSG_SPORTDATA events, keeps
 * the newest SportData and relabels the buttons in update(). A click turns the pressed button into
 * an amount and posts an incline, level or watt event carrying the current program position.
 * Clicks do nothing until the first sport data has arrived, and the step size stufe computed in
 * update() is the one onClick multiplies.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.LayoutTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FieldButtonsVerticalValue extends Fragment implements View.OnClickListener {
    private static final String KEY_LAYOUT = "KEY_LAYOUT";
    private static final String KEY_TYPE = "KEY_TYPE";

    private FrameLayout frameButton_1, frameButton_2, frameButton_3, frameButton_4;
    private AppCompatTextView button_1, button_2, button_3, button_4;
    private ConstraintLayout fieldButton_Value;
    /**
     * 1 selects incline; any other value is handled as level or watts, with the trainer's watt
     * mode choosing between them.
     */
    private int type;
    /**
     * Base step for the level and incline buttons when the trainer's normal button values are off;
     * update() recomputes it from the maximum, and onClick uses it times 1 to 4.
     */
    private int stufe = 1;
    private LayoutTyp selection_layout;
    private Hometrainer hometrainer;
    /**
     * Latest sport data from the bus; null until the first MSG_SPORTDATA event and again after
     * onDestroy.
     */
    private SportData sportData;
    private SportTarget zielSportTarget;

    /**
     * The LayoutTyp is stored by its id and turned back with fromId in onCreateView.
     */
    public static FieldButtonsVerticalValue newInstance(int type, LayoutTyp selection_layout) {
        FieldButtonsVerticalValue fragment = new FieldButtonsVerticalValue();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        args.putInt(KEY_LAYOUT, selection_layout.id());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every view creation; the trainer must be set here because the layout choice
        // below calls has2Buttons on it.
        hometrainer = AktivSettings.getInstance().getAktivHometrainer();
        zielSportTarget = AktivSettings.getInstance().getZielSportTarget();
        // Without arguments, type stays 0 and selection_layout stays null, which leads to the
        // inverted two-button layout below.
        if (getArguments() != null) {
            type = getArguments().getInt(KEY_TYPE);
            selection_layout = LayoutTyp.fromId(getArguments().getInt(KEY_LAYOUT));
        }

        View v;
        // Only BIG picks between the two- and four-button layouts; every other layout type gets
        // the inverted two-button layout.
        if (selection_layout == LayoutTyp.BIG) {
            if (hometrainer.has2Buttons()) {
                v = inflater.inflate(R.layout.fragment_field_buttons_value_2, container, false);
            } else {
                v = inflater.inflate(R.layout.fragment_field_buttons_value_4, container, false);
            }
        } else {
            v = inflater.inflate(R.layout.fragment_field_buttons_value_2_invert, container, false);
        }
        fieldButton_Value = v.findViewById(R.id.fieldButton_Value);

        // All four frame and text ids are looked up in every layout, so each of the three layouts
        // must contain them, or setting the listener throws.
        frameButton_1 = v.findViewById(R.id.frameButton_1);
        frameButton_1.setOnClickListener(this);
        button_1 = v.findViewById(R.id.button_1);
        frameButton_2 = v.findViewById(R.id.frameButton_2);
        frameButton_2.setOnClickListener(this);
        button_2 = v.findViewById(R.id.button_2);
        frameButton_3 = v.findViewById(R.id.frameButton_3);
        frameButton_3.setOnClickListener(this);
        button_3 = v.findViewById(R.id.button_3);
        frameButton_4 = v.findViewById(R.id.frameButton_4);
        frameButton_4.setOnClickListener(this);
        button_4 = v.findViewById(R.id.button_4);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so sport data sent while paused is missed and the labels
        // catch up with the next event.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the register call in onResume, so the bus never keeps a paused fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listeners lets the old views stop pointing at this fragment once its view
        // is gone.
        frameButton_1.setOnClickListener(null);
        frameButton_2.setOnClickListener(null);
        frameButton_3.setOnClickListener(null);
        frameButton_4.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        MyLog.info("");
        super.onDestroy();
        // After this, hometrainer is null, so a later update() takes the empty branch.
        sportData = null;
        hometrainer = null;
        zielSportTarget = null;
        frameButton_1 = null;
        frameButton_2 = null;
        frameButton_3 = null;
        frameButton_4 = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event event) {
        switch (event.index) {
            case MSG_SPORTDATA: {
                // A null payload leaves the previous sport data and labels as they were.
                if (event.sportData == null) {
                    MyLog.info("event.sportData == null");
                    return;
                }
                sportData = event.sportData;
                update();
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The default of 1 is only kept for a view id that matches none of the four buttons; minus
        // marks the two decrease buttons.
        float value = 1;
        boolean minus = false;

        // The watt step is at least 5, so a trainer step of 2 gives amounts of 15 and 10 on the
        // outer and inner buttons.
        float schrittweite = hometrainer.getStepWatt();
        if (schrittweite < 5) {
            schrittweite = 5;
        }

        // Before the first sport data no event is posted, because the posted events need its
        // program position.
        if (sportData == null) {
            return;
        }
        switch (view.getId()) {
            // Button 1 reads normal value index 0 for level, 4 for incline and 8 for watts;
            // buttons 2 to 4 use the next indexes in each group. Without normal values, it uses
            // three watt steps or stufe once.
            case R.id.frameButton_1: {
                Utils.clickAnimation(view);
                minus = true;
                if (hometrainer.isButtonNormalAktiv()) {
                    if (type == 0) {
                        if (hometrainer.isWattModus()) {
                            value = hometrainer.getButtonNormalValue(8);
                        } else {
                            value = hometrainer.getButtonNormalValue(0);
                        }
                    } else {
                        value = hometrainer.getButtonNormalValue(4);
                    }
                } else {
                    if ((type == 0) && hometrainer.isWattModus()) {
                        value = schrittweite * 3;
                    } else {
                        value = stufe;
                    }
                }
                break;
            }
            // Second decrease button: indexes 1, 5 or 9, else two watt steps or stufe times 2.
            case R.id.frameButton_2: {
                Utils.clickAnimation(view);
                minus = true;
                if (hometrainer.isButtonNormalAktiv()) {
                    if (type == 0) {
                        if (hometrainer.isWattModus()) {
                            value = hometrainer.getButtonNormalValue(9);
                        } else {
                            value = hometrainer.getButtonNormalValue(1);
                        }
                    } else {
                        value = hometrainer.getButtonNormalValue(5);
                    }
                } else {
                    if ((type == 0) && hometrainer.isWattModus()) {
                        value = schrittweite * 2;
                    } else {
                        value = stufe * 2;
                    }
                }
                break;
            }
            // First increase button: indexes 2, 6 or 10, else two watt steps or stufe times 3;
            // minus stays false.
            case R.id.frameButton_3: {
                Utils.clickAnimation(view);
                if (hometrainer.isButtonNormalAktiv()) {
                    if (type == 0) {
                        if (hometrainer.isWattModus()) {
                            value = hometrainer.getButtonNormalValue(10);
                        } else {
                            value = hometrainer.getButtonNormalValue(2);
                        }
                    } else {
                        value = hometrainer.getButtonNormalValue(6);
                    }
                } else {
                    if ((type == 0) && hometrainer.isWattModus()) {
                        value = schrittweite * 2;
                    } else {
                        value = stufe * 3;
                    }
                }
                break;
            }
            // Second increase button: indexes 3, 7 or 11, else three watt steps or stufe times 4.
            // For example, with stufe 4 the four level buttons send 4, 8, 12 and 16.
            case R.id.frameButton_4: {
                Utils.clickAnimation(view);
                if (hometrainer.isButtonNormalAktiv()) {
                    if (type == 0) {
                        if (hometrainer.isWattModus()) {
                            value = hometrainer.getButtonNormalValue(11);
                        } else {
                            value = hometrainer.getButtonNormalValue(3);
                        }
                    } else {
                        value = hometrainer.getButtonNormalValue(7);
                    }
                } else {
                    if ((type == 0) && hometrainer.isWattModus()) {
                        value = schrittweite * 3;
                    } else {
                        value = stufe * 4;
                    }
                }
                break;
            }
        }
        // Incline always posts a set event, whatever the watt mode, so the direction flag only
        // matters in watt mode.
        if (type == 1) {
            MyLog.info("Incline Value: " + value);
            EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_INCLINE_SET, value, sportData.getProgramPos()));
        } else {
            // In watt mode the amount is posted as a decrease or increase, chosen by which button
            // was pressed.
            if (hometrainer.isWattModus()) {
                MyLog.info("Watt Value: " + value);
                if (minus) {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_TARGETWATT_DEC, value, sportData.getProgramPos()));
                } else {
                    EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_TARGETWATT_INC, value, sportData.getProgramPos()));
                }
            } else {
                // In level mode the amount goes out as a set event, without a sign.
                MyLog.info("Level Value: " + value);
                EventBus.getDefault().post(new EventBus_Event(EventBus_Constants.Event.SPORT_LEVEL_SET, value, sportData.getProgramPos()));
            }
        }
    }


    /* *****************************************************************************************************************************************

                                P R I V A T E

    **********************************************************************************************************************************************/

    private void update() {
        // Any exception while relabeling is logged as a warning, and the remaining labels keep
        // their old state.
        try {
            // Without data or trainer, the whole block is hidden and each button is disabled and
            // labeled with universaltext_1.
            if (sportData == null || hometrainer == null) {
                fieldButton_Value.setVisibility(View.GONE);
                frameButton_1.setEnabled(false);
                button_1.setText(R.string.universaltext_1);
                frameButton_2.setEnabled(false);
                button_2.setText(R.string.universaltext_1);
                frameButton_3.setEnabled(false);
                button_3.setText(R.string.universaltext_1);
                frameButton_4.setEnabled(false);
                button_4.setText(R.string.universaltext_1);
                return;
            } else {
                // Shows and enables everything again, because an earlier call may have disabled
                // the buttons or hidden frames 2 to 4 in the step branch below.
                fieldButton_Value.setVisibility(View.VISIBLE);
                frameButton_2.setVisibility(View.VISIBLE);
                frameButton_3.setVisibility(View.VISIBLE);
                frameButton_4.setVisibility(View.VISIBLE);
                frameButton_1.setEnabled(true);
                frameButton_2.setEnabled(true);
                frameButton_3.setEnabled(true);
                frameButton_4.setEnabled(true);
            }

            // A level row on a trainer without electric level, or an incline row on one without
            // incline, hides the block. The buttons stay enabled, but they are not visible.
            if ((type == 0) && !hometrainer.hasLevelElektrisch()) {
                fieldButton_Value.setVisibility(View.GONE);
                return;
            }
            if ((type == 1) && !hometrainer.hasIncline()) {
                fieldButton_Value.setVisibility(View.GONE);
                return;
            }

            // min is the watt minimum and only bounds the watt range check; max starts at 1 and is
            // replaced by the watt, level or incline maximum depending on type and mode.
            float min = zielSportTarget.getMinWatt();
            float max = 1;
            if (type == 0) {
                if (hometrainer.isWattModus()) {
                    max = zielSportTarget.getMaxWatt();
                } else {
                    max = zielSportTarget.getMaxLevel();
                }
                // The base color is set again on every call, so a button darkened by an earlier
                // out-of-range value gets its normal color back before the checks below.
                button_1.setTextColor(getResources().getColor(R.color.color_Level));
                button_2.setTextColor(getResources().getColor(R.color.color_Level));
                button_3.setTextColor(getResources().getColor(R.color.color_Level));
                button_4.setTextColor(getResources().getColor(R.color.color_Level));
            } else if (type == 1) {
                max = zielSportTarget.getMaxIncline();
                button_1.setTextColor(getResources().getColor(R.color.color_Incline));
                button_2.setTextColor(getResources().getColor(R.color.color_Incline));
                button_3.setTextColor(getResources().getColor(R.color.color_Incline));
                button_4.setTextColor(getResources().getColor(R.color.color_Incline));
            }

            // With normal button values on, each label shows the stored value for its index, in
            // the same index layout onClick uses.
            if (hometrainer.isButtonNormalAktiv()) {
                if (type == 0) {
                    if (hometrainer.isWattModus()) {
                        String text;
                        float round_value;

                        round_value = hometrainer.getButtonNormalValue(8);
                        // Watt values outside min to max are drawn in the dark level color.
                        // Buttons 1 and 2 get a minus sign and buttons 3 and 4 a plus, rounded to
                        // whole watts, so 12.6 shows as -13.
                        if ((hometrainer.getButtonNormalValue(8) < min) || (hometrainer.getButtonNormalValue(8) > max)) {
                            button_1.setTextColor(getResources().getColor(R.color.color_Level_dark));
                        }
                        text = "-" + Math.round(round_value);
                        button_1.setText(text);

                        round_value = hometrainer.getButtonNormalValue(9);
                        if ((hometrainer.getButtonNormalValue(9) < min) || (hometrainer.getButtonNormalValue(9) > max)) {
                            button_2.setTextColor(getResources().getColor(R.color.color_Level_dark));
                        }
                        text = "-" + Math.round(round_value);
                        button_2.setText(text);

                        round_value = hometrainer.getButtonNormalValue(10);
                        if ((hometrainer.getButtonNormalValue(10) < min) || (hometrainer.getButtonNormalValue(10) > max)) {
                            button_3.setTextColor(getResources().getColor(R.color.color_Level_dark));
                        }
                        text = "+" + Math.round(round_value);
                        button_3.setText(text);

                        round_value = hometrainer.getButtonNormalValue(11);
                        if ((hometrainer.getButtonNormalValue(11) < min) || (hometrainer.getButtonNormalValue(11) > max)) {
                            button_4.setTextColor(getResources().getColor(R.color.color_Level_dark));
                        }
                        text = "+" + Math.round(round_value);
                        button_4.setText(text);

                    } else {
                        String text;
                        float value;

                        value = hometrainer.getButtonNormalValue(0);
                        // Level values are only checked against the maximum, with no lower bound.
                        // They get one decimal when the trainer has a level decimal place and are
                        // cut to an int otherwise, so 3.7 shows as 3.
                        if (hometrainer.getButtonNormalValue(0) > max) {
                            button_1.setTextColor(getResources().getColor(R.color.color_Level_dark));
                        }
                        if (hometrainer.hasLevelKommaStelle()) {
                            MyValueFormatter_Decimal_1Komma formater = new MyValueFormatter_Decimal_1Komma();
                            text = formater.getFormattedValue(value);
                        } else {
                            text = String.valueOf((int) value);
                        }
                        button_1.setText(text);

                        value = hometrainer.getButtonNormalValue(1);
                        if (hometrainer.getButtonNormalValue(1) > max) {
                            button_2.setTextColor(getResources().getColor(R.color.color_Level_dark));
                        }
                        if (hometrainer.hasLevelKommaStelle()) {
                            MyValueFormatter_Decimal_1Komma formater = new MyValueFormatter_Decimal_1Komma();
                            text = formater.getFormattedValue(value);
                        } else {
                            text = String.valueOf((int) value);
                        }
                        button_2.setText(text);

                        value = hometrainer.getButtonNormalValue(2);
                        if (hometrainer.getButtonNormalValue(2) > max) {
                            button_3.setTextColor(getResources().getColor(R.color.color_Level_dark));
                        }
                        if (hometrainer.hasLevelKommaStelle()) {
                            MyValueFormatter_Decimal_1Komma formater = new MyValueFormatter_Decimal_1Komma();
                            text = formater.getFormattedValue(value);
                        } else {
                            text = String.valueOf((int) value);
                        }
                        button_3.setText(text);

                        value = hometrainer.getButtonNormalValue(3);
                        if (hometrainer.getButtonNormalValue(3) > max) {
                            button_4.setTextColor(getResources().getColor(R.color.color_Level_dark));
                        }
                        if (hometrainer.hasLevelKommaStelle()) {
                            MyValueFormatter_Decimal_1Komma formater = new MyValueFormatter_Decimal_1Komma();
                            text = formater.getFormattedValue(value);
                        } else {
                            text = String.valueOf((int) value);
                        }
                        button_4.setText(text);
                    }
                } else if (type == 1) {
                    String text;
                    float value;

                    value = hometrainer.getButtonNormalValue(4);
                    // Incline uses the same rule with the incline maximum, the incline decimal
                    // flag and the dark incline color.
                    if (hometrainer.getButtonNormalValue(4) > max) {
                        button_1.setTextColor(getResources().getColor(R.color.color_Incline_dark));
                    }
                    if (hometrainer.hasInclineKommaStelle()) {
                        MyValueFormatter_Decimal_1Komma formater = new MyValueFormatter_Decimal_1Komma();
                        text = formater.getFormattedValue(value);
                    } else {
                        text = String.valueOf((int) value);
                    }
                    button_1.setText(text);

                    value = hometrainer.getButtonNormalValue(5);
                    if (hometrainer.getButtonNormalValue(5) > max) {
                        button_2.setTextColor(getResources().getColor(R.color.color_Incline_dark));
                    }
                    if (hometrainer.hasInclineKommaStelle()) {
                        MyValueFormatter_Decimal_1Komma formater = new MyValueFormatter_Decimal_1Komma();
                        text = formater.getFormattedValue(value);
                    } else {
                        text = String.valueOf((int) value);
                    }
                    button_2.setText(text);

                    value = hometrainer.getButtonNormalValue(6);
                    if (hometrainer.getButtonNormalValue(6) > max) {
                        button_3.setTextColor(getResources().getColor(R.color.color_Incline_dark));
                    }
                    if (hometrainer.hasInclineKommaStelle()) {
                        MyValueFormatter_Decimal_1Komma formater = new MyValueFormatter_Decimal_1Komma();
                        text = formater.getFormattedValue(value);
                    } else {
                        text = String.valueOf((int) value);
                    }
                    button_3.setText(text);

                    value = hometrainer.getButtonNormalValue(7);
                    if (hometrainer.getButtonNormalValue(7) > max) {
                        button_4.setTextColor(getResources().getColor(R.color.color_Incline_dark));
                    }
                    if (hometrainer.hasInclineKommaStelle()) {
                        MyValueFormatter_Decimal_1Komma formater = new MyValueFormatter_Decimal_1Komma();
                        text = formater.getFormattedValue(value);
                    } else {
                        text = String.valueOf((int) value);
                    }
                    button_4.setText(text);
                }
            } else {
                // Without normal values in watt mode, the labels are fixed multiples of the watt
                // step, clamped to at least 5 as in onClick. A step of 10 shows -30, -20, +20 and
                // +30.
                if ((type == 0) && hometrainer.isWattModus()) {
                    int in_steps = (int) hometrainer.getStepWatt();
                    if (in_steps < 5) {
                        in_steps = 5;
                    }
                    String text;
                    float round_value;

                    round_value = in_steps * 3;
                    text = "-" + Math.round(round_value);
                    button_1.setText(text);

                    round_value = in_steps * 2;
                    text = "-" + Math.round(round_value);
                    button_2.setText(text);

                    round_value = in_steps * 2;
                    text = "+" + Math.round(round_value);
                    button_3.setText(text);

                    round_value = in_steps * 3;
                    text = "+" + Math.round(round_value);
                    button_4.setText(text);

                } else {
                    String text;
                    // step is a fifth of the maximum, rounded
                    stufe = (int) ((max / 1 / 5) + (float) 0.5);

                    text = String.valueOf(stufe);
                    button_1.setText(text);
                    frameButton_1.setVisibility(View.VISIBLE);

                    text = String.valueOf(stufe * 2);
                    button_2.setText(text);
                    // A button is hidden once its multiple reaches the maximum, while button 1
                    // always stays visible. With max 8, stufe is 2, so 2, 4 and 6 are shown and 8
                    // is hidden.
                    if ((stufe * 2) >= max) {
                        frameButton_2.setVisibility(View.GONE);
                    } else {
                        frameButton_2.setVisibility(View.VISIBLE);
                    }

                    text = String.valueOf(stufe * 3);
                    button_3.setText(text);
                    if ((stufe * 3) >= max) {
                        frameButton_3.setVisibility(View.GONE);
                    } else {
                        frameButton_3.setVisibility(View.VISIBLE);
                    }

                    text = String.valueOf(stufe * 4);
                    button_4.setText(text);
                    if ((stufe * 4) >= max) {
                        frameButton_4.setVisibility(View.GONE);
                    } else {
                        frameButton_4.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
            // The message is only logged; the views stay as far as the update got before the
            // exception.
            MyLog.warn(ex.getMessage());
        }
    }

}
