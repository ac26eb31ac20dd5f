/*
 * Shows a self-evaluation dialog that combines a five-step smiley rating for feeling with a colour
 * slider for RPE on positions 0 to 10. Optional start values come in through setFeel and setRpe
 * before show, and the show listener applies them once the dialog is visible. On OK, the smiley is
 * mapped to 0, 25, 50, 75 or 100 and the slider position to tens, with -1 meaning "not chosen" for
 * both, and the pair is passed to the callback. Moving the slider refreshes the RPE digit and name
 * texts.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.hsalf.smileyrating.SmileyRating;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

public class DialogSelfEvaluation {

    private final AppCompatActivity activity;
    private final CallbackDialog callbackDialog;
    private ColorSeekBar sliderRpeEventitem;
    private SmileyRating smilieFeelEventitem;
    private AppCompatTextView rpeEventitem;
    private AppCompatTextView rpeTextEventitem;
    private String title;
    /**
     * -1 means no start value. For feeling, only 0, 25, 50, 75 and 100 select a smiley; for RPE,
     * any value below 1 starts the slider at 0.
     */
    private int valueFeelStart = -1;
    private int valueRpeStart = -1;


    public DialogSelfEvaluation(AppCompatActivity activity, CallbackDialog callbackDialogActivity) {
        this.activity = activity;
        this.callbackDialog = callbackDialogActivity;
    }

    public void show() {

        MyLog.info("");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        builder.setTitle(this.title);

        View view = activity.getLayoutInflater().inflate(R.layout.item_self_evaluation, null);

        LinearLayout mainLayout = view.findViewById(R.id.mainEventitem);
        mainLayout.setBackgroundColor(Color.TRANSPARENT);

        AppCompatImageView buttonClearSmilie = view.findViewById(R.id.smilieFeelClearEventitem);
        buttonClearSmilie.setVisibility(View.VISIBLE);
        // The lambda reads the smiley field when clicked, by which point show has already assigned
        // it further down.
        buttonClearSmilie.setOnClickListener(v-> {

            MyLog.info("Feel clear");
            smilieFeelEventitem.resetSmiley();
        });

        smilieFeelEventitem = view.findViewById(R.id.smilieFeelEventitem);
        smilieFeelEventitem.setTitle(SmileyRating.Type.TERRIBLE, activity.getString(R.string.event_activity_eventtext_very_weak), false);
        smilieFeelEventitem.setTitle(SmileyRating.Type.BAD, activity.getString(R.string.event_activity_eventtext_weak), false);
        smilieFeelEventitem.setTitle(SmileyRating.Type.OKAY, activity.getString(R.string.event_activity_eventtext_normal), false);
        smilieFeelEventitem.setTitle(SmileyRating.Type.GOOD, activity.getString(R.string.event_activity_eventtext_strong), false);
        smilieFeelEventitem.setTitle(SmileyRating.Type.GREAT, activity.getString(R.string.event_activity_eventtext_very_strong), false);
        // The smiley starts cleared here, and the show listener then applies any start value
        // through updateFeel.
        smilieFeelEventitem.resetSmiley();
        smilieFeelEventitem.invalidate2();

        rpeEventitem = view.findViewById(R.id.rpeEventitem);
        rpeTextEventitem = view.findViewById(R.id.rpeTextEventitem);
        sliderRpeEventitem = view.findViewById(R.id.sliderRpeEventitem);
        // Positions run from 0 to 10. Position 0 counts as "not selected", and 1 to 10 are RPE
        // steps.
        sliderRpeEventitem.setMaxPosition(10);
        sliderRpeEventitem.setColorSeeds(R.array.gradient_2_colors);
        if (valueRpeStart < 1) {
            sliderRpeEventitem.setColorBarPosition(0);
        } else {
            // Turns the stored tens scale back into a position, for example 70 becomes 7. The cast
            // truncates, so 75 also becomes 7.
            sliderRpeEventitem.setColorBarPosition((int) (valueRpeStart * 0.1f));
        }

        sliderRpeEventitem.setOnColorChangeListener((colorBarPosition, color, otherValue) -> {
            MyLog.info("colorBarPosition: " + colorBarPosition);
            updateRpeText();
        });

        builder.setView(view);

        builder.setPositiveButton(R.string.universaltext_ok, (dialog, which) -> {

            // A smiley type outside the switch, such as NONE, leaves -1. That is also the result
            // after the clear button was used.
            int valueFeel = -1;
            switch (smilieFeelEventitem.getSelectedSmiley()) {
                case GREAT:
                    valueFeel = 100;
                    break;
                case GOOD:
                    valueFeel = 75;
                    break;
                case OKAY:
                    valueFeel = 50;
                    break;
                case BAD:
                    valueFeel = 25;
                    break;
                case TERRIBLE:
                    valueFeel = 0;
                    break;
            }

            int colorBarPosition = sliderRpeEventitem.getColorBarPosition();
            int valueRpe = -1;
            if (colorBarPosition >= 1) {
                // Scales position to tens, for example 7 becomes 70. Position 0 gives -1.
                valueRpe = colorBarPosition * 10;
            }

            MyLog.info("valueFeel: " + valueFeel + " valueRpe: " + valueRpe);

            callbackDialog.callback_Ok(valueFeel, valueRpe);
        });

        builder.setNegativeButton(R.string.universaltext_abbruch, (dialog, id) -> callbackDialog.callback_Cancel());

        AlertDialog dialog = builder.create();
        // The start values are applied on show, after the views are laid out and attached, and the
        // RPE texts are filled for the initial position.
        dialog.setOnShowListener(dialog1 -> {
            updateFeel();
            updateRpeText();
        });
        dialog.show();
    }

    /**
     * A start value of -1 clears any selected smiley without animating. A value outside the five
     * mapped steps leaves the smiley unchanged.
     */
    private void updateFeel() {

        if (valueFeelStart == -1 && smilieFeelEventitem.getSelectedSmiley() != SmileyRating.Type.NONE) {

            MyLog.info("Clear Smilie");
            smilieFeelEventitem.setRating(SmileyRating.Type.NONE, true);

        } else {

            switch (valueFeelStart) {

                case 0:
                    smilieFeelEventitem.setRating(SmileyRating.Type.TERRIBLE, true);
                    break;

                case 25:
                    smilieFeelEventitem.setRating(SmileyRating.Type.BAD, true);
                    break;

                case 50:
                    smilieFeelEventitem.setRating(SmileyRating.Type.OKAY, true);
                    break;

                case 75:
                    smilieFeelEventitem.setRating(SmileyRating.Type.GOOD, true);
                    break;

                case 100:
                    smilieFeelEventitem.setRating(SmileyRating.Type.GREAT, true);
                    break;
            }
        }
    }

    /**
     * Position 3 shows "3/10" with the third RPE name, rpe_names[2]. Position 0 shows "-/10" and
     * the not-selected text. The array needs at least ten entries to cover position 10.
     */
    private void updateRpeText() {

        String[] rpe_names = activity.getResources().getStringArray(R.array.rpe_name);
        int valueRpe = sliderRpeEventitem.getColorBarPosition();
        MyLog.info("valueRpe: " + valueRpe);
        String text_rpeDigit = "-";
        int i = valueRpe - 1;

        if (valueRpe > 0) {

            text_rpeDigit = String.valueOf(valueRpe);
            rpeTextEventitem.setText(rpe_names[i]);

        } else {
            rpeTextEventitem.setText(R.string.universaltext_not_selected);
        }

        text_rpeDigit += "/10";
        rpeEventitem.setText(text_rpeDigit);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Expects the 0, 25, 50, 75 or 100 scale that OK returns, and must be called before show.
     */
    public void setFeel(int valueFeelStart) {
        this.valueFeelStart = valueFeelStart;
    }

    /**
     * Expects the tens scale that OK returns, such as 70, and must be called before show.
     */
    public void setRpe(int valueRpeStart) {
        this.valueRpeStart = valueRpeStart;
    }

    public interface CallbackDialog {
        void callback_Ok(int valueFeel, int valueRpe);

        void callback_Cancel();
    }
}
