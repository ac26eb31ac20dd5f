/*
 * Shows a dialog with one number picker for choosing a value inside a range set beforehand. The
 * caller sets the title, the unit and the range message, then calls show, which clamps the start
 * value into the range and wires the picker to check. check enables OK only for in-range values
 * and otherwise shows an error in red. With isKomma set, the stored integers are displayed as
 * tenths, and OK always returns the raw picker integer.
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
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DialogNumberPicker {

    private final AppCompatActivity activity;
    private final CallbackDialog callbackDialog;

    private NumberPicker first_picker;

    private AlertDialog dialog;

    private AppCompatTextView message_picker;

    private String title;
    /**
     * Empty defaults let show run without a unit or range text. min and max stay 0 until a
     * setMinMaxMessage overload is called.
     */
    private String strMessage = "";
    private String einheit = "";
    private int min;
    private int max;
    private String message = "";
    /**
     * Kept between calls, so a false passed once through the four-argument overload also applies
     * to later two-argument calls.
     */
    private boolean showValue = true;

    private final boolean isKomma;


    /**
     * Uses the generic range word as the label until a caller passes its own through
     * setMinMaxMessage.
     */
    public DialogNumberPicker(AppCompatActivity activity, boolean isKomma, CallbackDialog callbackDialog) {
        this.activity = activity;
        this.isKomma = isKomma;
        this.callbackDialog = callbackDialog;
        message = activity.getString(R.string.universaltext_bereich);

    }

    public void show(int currentValue) {

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_numberpicker_1, null);

        first_picker = view.findViewById(R.id.numberpicker_1_picker_1);

        AppCompatTextView title_picker = view.findViewById(R.id.numberpicker_1_title);
        message_picker = view.findViewById(R.id.numberpicker_1_message);
        AppCompatTextView einheit_picker = view.findViewById(R.id.numberpicker_1_einheit);

        // Clamps the start value to the range, for example 5 becomes 10 with min 10, and 70
        // becomes 50 with max 50.
        if (currentValue < min)
            currentValue = min;

        if (currentValue > max)
            currentValue = max;

        builder.setView(view);

        if (isKomma) {
            first_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); // Soll keinen nicht nummerischen Eingaben annehmen
        }

        builder.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Passes the stored integer, so with isKomma a display of 2.5 arrives as 25.
                int i = first_picker.getValue();
                MyLog.info("Value: " + i);
                callbackDialog.callback_Ok(i);
            }
        });

        builder.setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callbackDialog.callback_Cancel();
            }
        });

        title_picker.setText(title);

        einheit_picker.setText(einheit);

        if (isKomma) {
            first_picker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int i) {
                    MyValueFormatter_Decimal_1Komma myValueFormatter_decimal_1Komma = new MyValueFormatter_Decimal_1Komma();
                    return myValueFormatter_decimal_1Komma.getFormattedValue((float) i / 10f);
                }
            });

            // Invokes NumberPicker's declared changeValueByOne(true) reflectively before the range
            // and value are set. Any failure is only printed, and the following setValue decides
            // the value shown.
            try {
                Method method = first_picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                method.setAccessible(true);
                method.invoke(first_picker, true);
            } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        first_picker.setMinValue(min);
        first_picker.setMaxValue(max);
        first_picker.setValue(currentValue);
        first_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                check(newVal);
            }
        });

        dialog = builder.create();
        dialog.show();

        // Runs after show() because the positive button only exists once the dialog is shown. It
        // uses the already clamped start value.
        check(currentValue);
    }

    /**
     * Only min and max decide the outcome. If value is below min, the too-small text is used. If
     * it is above max, the too-big text is used. Otherwise OK is enabled and the range text
     * returns.
     */
    private void check(int value) {

        String error = "";

        if (value < min) {
            error = activity.getResources().getString(R.string.universaltext_value_to_small);
        }

        if (value > max) {
            error = activity.getResources().getString(R.string.universaltext_value_to_big);
        }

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
     * These overloads store the label text, and here the visibility flag, then delegate to the
     * two-argument version, which builds the final text.
     */
    public void setMinMaxMessage(int min, int max, String message, boolean showValue) {
        this.message = message;
        this.showValue = showValue;
        setMinMaxMessage(min, max);
    }

    public void setMinMaxMessage(int min, int max, String message) {
        this.message = message;
        setMinMaxMessage(min, max);
    }

    /**
     * With label "Range", min 10 and max 50, this gives "Range 10 - 50". With isKomma, the
     * formatter receives 1.0 and 5.0 instead. With showValue false, only the label is kept.
     */
    public void setMinMaxMessage(int min, int max) {
        this.min = min;
        this.max = max;
        strMessage = message;

        if (showValue) {

            if (isKomma)
                strMessage = message + " " + (new MyValueFormatter_Decimal_1Komma()).getFormattedValue((float) min / 10f) + " - " + (new MyValueFormatter_Decimal_1Komma()).getFormattedValue((float) max / 10f);
            else
                strMessage = message + " " + min + " - " + max;
        }
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit;
    }

    public interface CallbackDialog {
        void callback_Ok(int value);

        void callback_Cancel();
    }

}
