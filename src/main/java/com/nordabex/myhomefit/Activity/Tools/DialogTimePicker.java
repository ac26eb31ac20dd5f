/*
 * Lets the user pick a duration in seconds with two NumberPickers, one for minutes and one for
 * seconds, inside a Material alert dialog. setTitle and setMinMaxMessage must be called before
 * show: show sets the minute picker's maximum from max, and check compares against min and max.
 * setMinMaxMessage also builds the range text shown below the pickers. Every picker change
 * recomputes the total in seconds and passes it to check, which disables OK and shows an error
 * while the value is out of range. OK returns the total, raised to at least 1, through
 * callback_Ok, and Cancel calls callback_Cancel.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogTimePicker {
    public interface OnDialogCallback {
        void callback_Ok(int time);
        void callback_Cancel();
    }
    private final AppCompatActivity activity;
    private final OnDialogCallback onDialogCallback;
    /**
     * Range hint built by setMinMaxMessage and shown by check whenever the value is in range.
     */
    private String strMessage = "";
    private NumberPicker first_picker;
    private NumberPicker second_picker;
    private String title;
    private AppCompatTextView message_picker;
    /**
     * Kept in a field so check can reach the positive button after show.
     */
    private AlertDialog dialog;
    /**
     * Limits in seconds; both stay 0 if setMinMaxMessage is never called.
     */
    private int min;
    private int max;

    public DialogTimePicker(AppCompatActivity activity, OnDialogCallback onDialogCallback) {
        this.activity = activity;
        this.onDialogCallback = onDialogCallback;
    }
    public void show (int startValue) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        // View
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_numberpicker_2,null);
        // Links definieren
        first_picker = view.findViewById(R.id.numberpicker_2_picker_1);
        second_picker = view.findViewById(R.id.numberpicker_2_picker_2);
        AppCompatTextView picker_title = view.findViewById(R.id.numberpicker_2_title);
        AppCompatTextView first_picker_trenner = view.findViewById(R.id.numberpicker_2_trenner);
        message_picker = view.findViewById(R.id.numberpicker_2_message);
        AppCompatTextView message_picker_einheit = view.findViewById(R.id.numberpicker_2_einheit);
        // Clicker
        builder.setView(view);
        builder.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Total seconds from the pickers, e.g. 2 minutes and 30 seconds gives 150; a total
                // of 0 is raised to 1, so callback_Ok never receives less than 1.
                int wert = 60* first_picker.getValue() + second_picker.getValue();
                if( wert < 1) {
                    wert =1;
                }
                onDialogCallback.callback_Ok(wert);
            }
        });
        builder.setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogCallback.callback_Cancel();
            }
        });
        // Anzeigen
        // Titel
        picker_title.setText(title);
        first_picker_trenner.setText(R.string.universaltext_min);
        message_picker_einheit.setText(R.string.universaltext_s);
        // erster picker
        // min
        first_picker.setMinValue(0);
        // Integer division caps the whole minutes, e.g. max 330 s gives a maximum of 5 minutes.
        // The seconds picker can still reach 5:59, which check then reports as above max.
        first_picker.setMaxValue(max/60);
        // The start value splits into minutes and remaining seconds, e.g. 95 gives 1 and 35.
        first_picker.setValue(startValue/60);
        first_picker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Summe berechnen
            int sum = 60* first_picker.getValue() + second_picker.getValue();
            check(sum);
        });
        second_picker.setMinValue(0);
        second_picker.setMaxValue(59);
        second_picker.setValue(startValue%60);
        second_picker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Summe berechnen
            int sum = 60* first_picker.getValue() + second_picker.getValue();
            check(sum);
        });
        dialog = builder.create();
        dialog.show();
        // Runs after show so the positive button exists, and validates the start value before the
        // user changes anything.
        check(startValue);
    }
    /**
     * Sets the button state and message for a total given in seconds. The min test runs second, so
     * if min > max and both tests fail, the "<" error is shown. An in-range value restores the
     * range message and the normal colours.
     */
    private void check(int newVal) {
        String error = "";
        if (newVal > max) {
            MyValueFormatter_Minute_Sekunde_fromSek valueFormatter_sinceStart_toDisplay = new MyValueFormatter_Minute_Sekunde_fromSek();
            String value = valueFormatter_sinceStart_toDisplay.getFormattedValue(max);
            error =  activity.getString(R.string.universaltext_zeit) + " > " + value;
        }
        if(newVal < min) {
            MyValueFormatter_Minute_Sekunde_fromSek valueFormatter_sinceStart_toDisplay = new MyValueFormatter_Minute_Sekunde_fromSek();
            String value = valueFormatter_sinceStart_toDisplay.getFormattedValue(min);
            error =  activity.getString(R.string.universaltext_zeit) + " < " + value;
        }
        if (!error.equals("")) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // Besides disabling OK, the button text is explicitly given the disabled colour
            // resource.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.textColorDisabled));
            message_picker.setText(error);
            message_picker.setTextColor(activity.getResources().getColor(R.color.textColor_nio));
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.textColor));
            message_picker.setText(strMessage);
            message_picker.setTextColor(activity.getResources().getColor(R.color.textColor));
        }
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setMinMaxMessage(int min, int max) {
        this.min = min;
        this.max = max;

        // The message reads: range label, formatted min, " - ", formatted max, then the minute
        // unit label.
        strMessage = activity.getString(R.string.universaltext_bereich);
        strMessage += " ";
        MyValueFormatter_Minute_Sekunde_fromSek valueFormatter_toShort = new MyValueFormatter_Minute_Sekunde_fromSek();
        String value_min = valueFormatter_toShort.getFormattedValue(min);
        String value_max = valueFormatter_toShort.getFormattedValue(max);
        strMessage += value_min + " - " + value_max ;
        strMessage += " " + activity.getResources().getString(R.string.universaltext_min);
    }
}
