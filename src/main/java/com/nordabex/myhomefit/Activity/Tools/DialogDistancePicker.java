/*
 * Shows a two-wheel dialog for a distance held in metres. The first wheel picks whole kilometres
 * from 0 to 99 and the second picks tenths of a kilometre from 0 to 9, displayed as "km,tenth"
 * with a km unit. show splits the incoming metres across the two wheels. On every wheel change,
 * check recombines them into metres and enables or disables OK against min and max.
 * setMinMaxMessage should be called before show so that the range and its message are set.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogDistancePicker {

    private String title;
    /**
     * The allowed range in metres, which check compares with pos1 * 1000 + pos2 * 100.
     */
    private int max;
    private int min;
    private String strMessage = "";
    private NumberPicker first_picker;
    private NumberPicker second_picker;
    private AlertDialog dialog;
    private AppCompatTextView message_picker;

    public interface CallbackDialog {
        void callback_Ok(int value1, int value2);

        void callback_Cancel();
    }

    private final AppCompatActivity activity;
    private final CallbackDialog callbackDialog;

    public DialogDistancePicker(AppCompatActivity activity, CallbackDialog callbackDialog) {
        this.activity = activity;
        this.callbackDialog = callbackDialog;
    }

    public void show(int actvalue) {
        final MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_numberpicker_2, null);

        first_picker = view.findViewById(R.id.numberpicker_2_picker_1);
        second_picker = view.findViewById(R.id.numberpicker_2_picker_2);

        final AppCompatTextView title_picker = view.findViewById(R.id.numberpicker_2_title);
        final AppCompatTextView trenner_picker = view.findViewById(R.id.numberpicker_2_trenner);
        message_picker = view.findViewById(R.id.numberpicker_2_message);
        final AppCompatTextView einheit_picker = view.findViewById(R.id.numberpicker_2_einheit);

        builder.setView(view);

        builder.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK passes the raw wheel values, kilometres and tenths, rather than metres, so
                // the caller has to recombine them.
                callbackDialog.callback_Ok(first_picker.getValue(), second_picker.getValue());
            }
        });

        builder.setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callbackDialog.callback_Cancel();
            }
        });

        title_picker.setText(title);
        trenner_picker.setText(",");
        einheit_picker.setText(activity.getString(R.string.universaltext_km));

        first_picker.setMinValue(0);
        first_picker.setMaxValue(99);
        // Integer division drops the metres below a whole kilometre; for example, 12345 gives 12.
        first_picker.setValue((actvalue / 1000));
        first_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                check(newVal, second_picker.getValue());
            }
        });

        second_picker.setMinValue(0);
        second_picker.setMaxValue(9);
        // Takes the hundreds digit; for example, 12345 gives 3. Metres below 100 are dropped, so
        // the wheels show 12,3 km.
        second_picker.setValue(((actvalue / 100) % 10));
        second_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                check(first_picker.getValue(), newVal);
            }
        });

        dialog = builder.create();
        dialog.show();

        // Runs after dialog.show() because check needs the dialog's buttons. It uses the same
        // split as the wheels, so the initial state matches what is displayed.
        check(actvalue / 1000, (actvalue / 100) % 10);

    }

    /**
     * Turns the wheel values back into metres; for example, 12 and 3 give 12300. Outside min..max
     * it disables OK and shows the too-small or too-big message, and otherwise it re-enables OK
     * and shows the range text.
     */
    private void check(int pos1, int pos2) {
        int myval = (pos1 * 1000) + (pos2 * 100);
        String s = "";
        if (myval < min) {
            s = activity.getString(R.string.universaltext_value_to_small);
        }

        if (myval > max) {
            s = activity.getString(R.string.universaltext_value_to_big);
        }

        if (!(s.equals(""))) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.textColorDisabled));
            message_picker.setText(s);
            message_picker.setTextColor(activity.getResources().getColor(R.color.textColor_nio));
        }else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.textColor));
            message_picker.setText(strMessage);
            message_picker.setTextColor(activity.getResources().getColor(R.color.textColor));
        }

    }


    /**
     * Formats metres for the range message. Values below 1000 appear as metres, for example 500
     * followed by the m text. Larger values appear as kilometres with one truncated decimal, for
     * example 1550 gives "1,5" followed by the km text.
     */
    private String getStringMeter_Km(int actvalue) {
        if (actvalue < 1000) {
            return String.valueOf(actvalue) + activity.getResources().getString(R.string.universaltext_m);
        } else {
            return String.valueOf(actvalue / 1000) + "," + String.valueOf((actvalue / 100) % 10) + activity.getResources().getString(R.string.universaltext_km);
        }
    }

    /**
     * Stores the range in metres and builds its message from the formatted limits; call this
     * before show.
     */
    public void setMinMaxMessage(int min, int max) {
        this.min = min;
        this.max = max;
        this.strMessage = activity.getString(R.string.universaltext_bereich) + " " + getStringMeter_Km(min) + " - " + getStringMeter_Km(max);
    }

    public void setTitle(String title) {
        this.title = title;
    }


}
