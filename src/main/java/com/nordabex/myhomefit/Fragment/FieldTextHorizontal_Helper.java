/*
 * Drives one horizontal hint field during a workout. It either tells the user to go faster, go
 * slower or hold, or it shows a speed or resistance level. onResume registers with the default
 * EventBus and redraws at once, and onPause unregisters, so the two calls must come in pairs.
 * Main-thread events store the latest SportData and trigger updateField. updateField first sets
 * visibility from the trainer's capabilities, the program type and the workout phase. It then
 * takes the target type and value from the current program item, or from the live SportTarget
 * outside extended-target mode, and compares the matching measurement against target ± tolerance.
 */
package com.nordabex.myhomefit.Fragment;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTarget;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FieldTextHorizontal_Helper {

    private final Context context;
    private final LinearLayout fieldTextHorizontal;

    private Hometrainer hometrainer;
    /**
     * Supplies the program whose type and item list drive every decision in updateField; it is set
     * only in the constructor.
     */
    private SportTarget zielSportTarget;
    /**
     * Latest workout sample; it stays null until the first MSG_SPORTDATA event, and while it is
     * null updateField changes nothing.
     */
    private SportData sportData;

    private final AppCompatTextView txtText;

    public FieldTextHorizontal_Helper(Context context, Hometrainer hometrainer, SportTarget zielSportTarget, LinearLayout fieldTextHorizontal, AppCompatTextView txtText) {
        this.context = context;
        this.hometrainer = hometrainer;
        this.zielSportTarget = zielSportTarget;
        this.fieldTextHorizontal = fieldTextHorizontal;
        this.txtText = txtText;
    }

    public void onResume() {
        // greenrobot EventBus rejects a second registration of the same subscriber, so onResume
        // must not run twice without onPause in between.
        EventBus.getDefault().register(this);
        // Redraws right away from the sample kept before the pause, so the field does not wait for
        // the next event.
        updateField();
    }

    public void onPause() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBus_Event pEvent) {
        // Events of any index cause a redraw; only MSG_SPORTDATA replaces the stored sample, and
        // one carrying a null sample is logged and dropped without a redraw.
        if (pEvent.index == EventBus_Constants.Event.MSG_SPORTDATA) {
            if (pEvent.sportData == null) {
                MyLog.info("event.sportData == null");
                return;
            } else {
                sportData = pEvent.sportData;
            }
        }
        updateField();
    }

    private void updateField() {

        // Returning here leaves the field with whatever visibility and text it had before.
        if (sportData == null || sportData.getSportTarget() == null)
            return;

        try {
            if (fieldTextHorizontal == null)
                return;

            if (sportData == null || hometrainer == null || zielSportTarget == null || zielSportTarget.getProgram() == null || zielSportTarget.getProgram().getProgramExtItems() == null) {
                // GONE removes the field from the layout; the later INVISIBLE cases keep its space
                // reserved instead.
                fieldTextHorizontal.setVisibility(View.GONE);
                return;
            }

            if (hometrainer.hasLevelElektrisch()) {
                fieldTextHorizontal.setVisibility(View.GONE);
                return;
            }

            // Maps programs hide the field on trainers whose level is display-only or absent.
            if ((hometrainer.hasLevelOnlyShow() || hometrainer.hasNoLevel()) && zielSportTarget.getProgram().getTyp() == ProgramTyp.Maps) {
                fieldTextHorizontal.setVisibility(View.GONE);
                return;
            }

            if (hometrainer.isLaufband() && zielSportTarget.getProgram().getTyp() == ProgramTyp.Manuell) {
                fieldTextHorizontal.setVisibility(View.GONE);
                return;
            }

            // The space stays reserved during manual programs, warm-up, cool-down, or whenever
            // getAktiv() is anything other than 1.
            if (zielSportTarget.getProgram().getTyp() == ProgramTyp.Manuell || sportData.isWarmUp() || sportData.isCoolDown() || sportData.getAktiv() != 1) {
                fieldTextHorizontal.setVisibility(View.INVISIBLE);
                return;
            }

            // Visibility is set before the item lookup, so an exception below leaves the field
            // visible with its previous text.
            fieldTextHorizontal.setVisibility(View.VISIBLE);

            // programPos indexes the program item list directly; an index outside the list throws,
            // and the catch at the end logs it.
            ProgramZielTyp zielTyp = zielSportTarget.getProgram().getProgramExtItems().get(sportData.getProgramPos()).getZielTyp();
            float zielWert = zielSportTarget.getProgram().getProgramExtItems().get(sportData.getProgramPos()).getZielwert1();

            // Outside of extended targets the target value comes from the program type
            if (zielSportTarget.getSportTargetMode() != SportTargetMode.Target_Ext) {
                // Program types other than these five keep the target type and value taken from
                // the current program item.
                switch (zielSportTarget.getProgram().getTyp()) {
                    case Watt: {
                        zielTyp = ProgramZielTyp.Watt;
                        zielWert = sportData.getSportTarget().getWatt();
                        break;
                    }
                    case Speed: {
                        zielTyp = ProgramZielTyp.Speed;
                        zielWert = sportData.getSportTarget().getSpeed();
                        break;
                    }
                    case Heartrate: {
                        zielTyp = ProgramZielTyp.HRC;
                        zielWert = sportData.getSportTarget().getHrc();
                        break;
                    }
                    case RPM: {
                        zielTyp = ProgramZielTyp.RPM;
                        zielWert = sportData.getSportTarget().getRpm();
                        break;
                    }
                    case SPM: {
                        zielTyp = ProgramZielTyp.SPM;
                        zielWert = sportData.getSportTarget().getSpm();
                        break;
                    }
                }
            }

            //---------------------------------------------------------------------------------
            if (zielTyp == ProgramZielTyp.RPM) {
                // Example: target 80 with tolerance 5 gives "slower" at 86, "faster" at 74, and
                // "hold" anywhere from 75 to 85. The comparisons are strict, so both boundaries
                // count as hold and use the io color.
                int TOLERANZ = sportData.getSportTarget().getRpm_toleranz();
                if (sportData.getRpm() > zielWert + TOLERANZ) {
                    txtText.setText(context.getString(R.string.field_text_horizontal_slower));
                    txtText.setTextColor(context.getResources().getColor(R.color.textColor_nio));
                } else if (sportData.getRpm() < zielWert - TOLERANZ) {
                    txtText.setText(context.getString(R.string.field_text_horizontal_faster));
                    txtText.setTextColor(context.getResources().getColor(R.color.textColor_nio));
                } else {
                    txtText.setText(context.getString(R.string.field_text_horizontal_halten));
                    txtText.setTextColor(context.getResources().getColor(R.color.textColor_io));
                }
            }
            //---------------------------------------------------------------------------------
            else if (zielTyp == ProgramZielTyp.SPM) {
                if (sportData.getSportTarget() != null) {
                    int TOLERANZ = sportData.getSportTarget().getSpm_toleranz();
                    if (sportData.getSpm() > zielWert + TOLERANZ) {
                        // Stroke rate uses row-specific faster/slower strings, but shares the hold
                        // string with the other target types.
                        txtText.setText(context.getString(R.string.field_text_horizontal_slower_row));
                        txtText.setTextColor(context.getResources().getColor(R.color.textColor_nio));
                    } else if (sportData.getSpm() < zielWert - TOLERANZ) {
                        txtText.setText(context.getString(R.string.field_text_horizontal_faster_row));
                        txtText.setTextColor(context.getResources().getColor(R.color.textColor_nio));
                    } else {
                        txtText.setText(context.getString(R.string.field_text_horizontal_halten));
                        txtText.setTextColor(context.getResources().getColor(R.color.textColor_io));
                    }
                }
            }
            //---------------------------------------------------------------------------------
            else if (zielTyp == ProgramZielTyp.Speed) {
                if (sportData.getSportTarget() != null) {
                    // Speed tolerance is read as a float, unlike the integer tolerances of the
                    // other target types.
                    float TOLERANZ = sportData.getSportTarget().getSpeed_toleranz();

                    if (sportData.getSpeed() > zielWert + TOLERANZ) {
                        txtText.setText(context.getString(R.string.field_text_horizontal_slower));
                        txtText.setTextColor(context.getResources().getColor(R.color.textColor_nio));
                    } else if (sportData.getSpeed() < zielWert - TOLERANZ) {
                        txtText.setText(context.getString(R.string.field_text_horizontal_faster));
                        txtText.setTextColor(context.getResources().getColor(R.color.textColor_nio));
                    } else {
                        txtText.setText(context.getString(R.string.field_text_horizontal_halten));
                        txtText.setTextColor(context.getResources().getColor(R.color.textColor_io));
                    }
                }
            }
            //---------------------------------------------------------------------------------
            else if (zielTyp == ProgramZielTyp.Watt) {
                if (sportData.getSportTarget() != null) {
                    int TOLERANZ = sportData.getSportTarget().getWatt_toleranz();

                    if (sportData.getWatt() > zielWert + TOLERANZ) {
                        txtText.setText(context.getString(R.string.field_text_horizontal_slower));
                        txtText.setTextColor(context.getResources().getColor(R.color.textColor_nio));
                    } else if (sportData.getWatt() < zielWert - TOLERANZ) {
                        txtText.setText(context.getString(R.string.field_text_horizontal_faster));
                        txtText.setTextColor(context.getResources().getColor(R.color.textColor_nio));
                    } else {
                        txtText.setText(context.getString(R.string.field_text_horizontal_halten));
                        txtText.setTextColor(context.getResources().getColor(R.color.textColor_io));
                    }
                }
            }
            //---------------------------------------------------------------------------------
            else if (zielTyp == ProgramZielTyp.HRC) {
                if (sportData.getSportTarget() != null) {
                    int TOLERANZ = sportData.getSportTarget().getHrc_toleranz();
                    if (sportData.getHrc() > zielWert + TOLERANZ) {
                        txtText.setText(context.getString(R.string.field_text_horizontal_slower));
                        txtText.setTextColor(context.getResources().getColor(R.color.textColor_nio));
                    } else if (sportData.getHrc() < zielWert - TOLERANZ) {
                        txtText.setText(context.getString(R.string.field_text_horizontal_faster));
                        txtText.setTextColor(context.getResources().getColor(R.color.textColor_nio));
                    } else {
                        txtText.setText(context.getString(R.string.field_text_horizontal_halten));
                        txtText.setTextColor(context.getResources().getColor(R.color.textColor_io));
                    }
                }
            }
            //---------------------------------------------------------------------------------
            else {

                // 1 is the fallback level when programPos lies outside the item list read below.
                float basisLevel = 1;
                String text_base = context.getString(R.string.fragment_field_text_horizontal_speed);

                // Treadmill outside of map mode: show the speed of the current program item
                if (hometrainer.isLaufband() && zielSportTarget.getSportTargetMode() != SportTargetMode.Target_Maps) {

                    // This branch reads the items through sportData's SportTarget, not through
                    // zielSportTarget as the earlier lookup does.
                    if (sportData.getProgramPos() < sportData.getSportTarget().getProgram().getProgramExtItems().size()) {
                        basisLevel = sportData.getSportTarget().getProgram().getProgramExtItems().get(sportData.getProgramPos()).getBasisLevel();
                    }
                    // A speed of 0 for the item hides the text but keeps the field's space.
                    if (basisLevel == 0) {
                        fieldTextHorizontal.setVisibility(View.INVISIBLE);
                        return;
                    } else {
                        // The level is appended to the speed label after formatting by
                        // MyValueFormatter_Decimal_1Komma.
                        text_base += new MyValueFormatter_Decimal_1Komma().getFormattedValue(basisLevel);
                        txtText.setText(text_base);
                        txtText.setTextColor(context.getResources().getColor(R.color.color_Level));
                    }
                }
                // Otherwise show the resistance level, if the trainer has a manual or display-only level
                else {
                    String text = context.getString(R.string.fragment_field_text_horizontal_wiederstand);

                    // Only trainers with a manual or display-only level show a value here; all
                    // others blank the field.
                    if (hometrainer.hasLevelManuell() || hometrainer.hasLevelOnlyShow()) {
                        if (sportData.getProgramPos() < sportData.getSportTarget().getProgram().getProgramExtItems().size()) {
                            basisLevel = sportData.getSportTarget().getProgram().getProgramExtItems().get(sportData.getProgramPos()).getBasisLevel();
                        }
                        if (hometrainer.hasLevelOnlyShow()) {
                            // Display-only levels swap the resistance label for the intensity
                            // label followed by " : ".
                            text = context.getString(R.string.universaltext_intensität) + " : ";
                        }
                    } else {
                        fieldTextHorizontal.setVisibility(View.INVISIBLE);
                        return;
                    }
                    // The cast truncates toward zero, so a base level of 3.7 is shown as 3.
                    int level = (int) basisLevel;
                    text += String.valueOf(level);

                    txtText.setText(text);
                    txtText.setTextColor(context.getResources().getColor(R.color.color_Level));
                }
            }
            //---------------------------------------------------------------------------------

        } catch (Exception e) {
            // Any exception thrown during the update is logged by its message only, and the field
            // keeps its current state.
            MyLog.warn(e.getMessage());
        }
    }

}
