/*
 * Shows a dialog with two number pickers for choosing a lower and an upper bound inside a preset
 * range. The caller first sets the title and range with setTitle and setMinMaxMessage, then calls
 * show with the current pair of values. Each picker change runs check, which keeps the OK button
 * disabled while the lower value is not strictly below the upper one. OK hands both raw picker
 * integers to the callback and Cancel notifies it. With isLaufband set, each integer is shown as
 * tenths, so 85 appears as the formatted value of 8.5.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DialogMinMaxLevelPicker {

    private final AppCompatActivity activity;
    private final OnDialogCallback onDialogCallback;

    /**
     * Both pickers are held as fields because the value-change listeners and the OK handler each
     * read the other picker's current value.
     */
    private NumberPicker first_picker;
    private NumberPicker second_picker;

    /**
     * Kept so that check can reach the positive button; it is only assigned inside show.
     */
    private AlertDialog dialog;

    private AppCompatTextView message_picker;

    private String title;
    private String strMessage;
    /**
     * Both stay 0 until setMinMaxMessage runs, so calling show first gives both pickers the range
     * 0 to 0.
     */
    private int min;
    private int max;

    private final boolean isLaufband;

    public DialogMinMaxLevelPicker(AppCompatActivity activity, boolean isLaufband, OnDialogCallback onDialogCallback) {
        this.activity = activity;
        this.isLaufband = isLaufband;
        this.onDialogCallback = onDialogCallback;

    }

    /**
     * Needs setTitle and setMinMaxMessage beforehand, since the title, range and normal message
     * are read from fields set by them.
     */
    public void show(int currentMinVal, int currentMaxVal) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_numberpicker_2, null);

        first_picker = view.findViewById(R.id.numberpicker_2_picker_1);
        second_picker = view.findViewById(R.id.numberpicker_2_picker_2);

        AppCompatTextView title_picker = view.findViewById(R.id.numberpicker_2_title);
        AppCompatTextView trenner_picker = view.findViewById(R.id.numberpicker_2_trenner);
        message_picker = view.findViewById(R.id.numberpicker_2_message);
        AppCompatTextView einheit_picker = view.findViewById(R.id.numberpicker_2_einheit);

        builder.setView(view);

        builder.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The values go out as stored picker integers, not divided by ten, even when the
                // display shows tenths.
                onDialogCallback.callback_Ok(first_picker.getValue(), second_picker.getValue());
            }
        });

        builder.setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                onDialogCallback.callback_Cancel();
            }
        });

        title_picker.setText(title);

        trenner_picker.setText(" - ");

        einheit_picker.setText("");

        if (isLaufband) {

            first_picker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int i) {
                    MyValueFormatter_Decimal_1Komma myValueFormatter_decimal_1Komma = new MyValueFormatter_Decimal_1Komma();
                    return myValueFormatter_decimal_1Komma.getFormattedValue((float) i / 10f);
                }
            });

            second_picker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int i) {
                    MyValueFormatter_Decimal_1Komma myValueFormatter_decimal_1Komma = new MyValueFormatter_Decimal_1Komma();
                    return myValueFormatter_decimal_1Komma.getFormattedValue((float) i / 10f);
                }
            });

            // Calls NumberPicker's declared changeValueByOne(true) through reflection; any failure
            // is only printed, and the dialog is still built. It runs before the range and value
            // are set, so the setValue calls below decide the value shown.
            try {
                Method method = first_picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                method.setAccessible(true);
                method.invoke(first_picker, true);
            } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }

            try {
                Method method = second_picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                method.setAccessible(true);
                method.invoke(second_picker, true);
            } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // The range is set before setValue because NumberPicker clamps the value into its range,
        // so a currentMinVal of 5 with min 10 shows 10.
        first_picker.setMinValue(min);
        first_picker.setMaxValue(max);
        first_picker.setValue(currentMinVal);
        first_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Each listener validates its new value against the other picker's current value,
                // so either picker can cause or clear the error.
                check(newVal, second_picker.getValue());
            }
        });

        second_picker.setMinValue(min);
        second_picker.setMaxValue(max);
        second_picker.setValue(currentMaxVal);
        second_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                check(first_picker.getValue(), newVal);
            }
        });

        // The positive button only exists once the dialog is created and shown, so the first check
        // has to come after show().
        dialog = builder.create();
        dialog.show();

        check(first_picker.getValue(), second_picker.getValue());
    }

    /**
     * Disables OK and shows a red error while minValue is greater than or equal to maxValue. With
     * min 20 and max 20 the second message applies; with 30 and 20 the first one does. Otherwise
     * OK is enabled and the range text from setMinMaxMessage comes back.
     */
    private void check(int minValue, int maxValue) {

        String error = "";

        if (minValue > maxValue)
            error = activity.getString(R.string.picker_min_max_error_1);

        if (minValue == maxValue)
            error = activity.getString(R.string.picker_min_max_error_2);

        if (!error.equals("")) {

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.textColorDisabled));

            message_picker.setText(error);
            message_picker.setTextColor(activity.getResources().getColor(R.color.textColor_nio));

        } else {

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.textColor));

            message_picker.setText(strMessage);
            message_picker.setTextColor(activity.getResources().getColor(R.color.textColor));
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the range for the pickers and builds the hint, for example the range word followed by
     * "10 - 50". With isLaufband the same 10 and 50 are passed to the formatter as 1.0 and 5.0.
     */
    public void setMinMaxMessage(int min, int max) {
        this.min = min;
        this.max = max;
        strMessage = activity.getString(R.string.universaltext_bereich) + " " + min + " - " + max;
        if (isLaufband) {
            strMessage = activity.getString(R.string.universaltext_bereich) + " " + ((new MyValueFormatter_Decimal_1Komma()).getFormattedValue((float) min / 10f)) + " - " + ((new MyValueFormatter_Decimal_1Komma()).getFormattedValue((float) max / 10f));
        }
    }

    public interface OnDialogCallback {
        void callback_Ok(int valueMin, int valueMax);

        void callback_Cancel();
    }
}
