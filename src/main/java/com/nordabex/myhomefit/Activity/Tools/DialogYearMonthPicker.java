/*
 * Lets the user choose a year and month with two NumberPickers in a Material alert dialog and
 * returns a DateTime through OnDialogCallback. setMinMaxMessage must run before show, because show
 * reads min for the lowest year and both buttons clamp the result to min and max; it also builds
 * the range text shown under the pickers. OK builds the first day of the chosen month, and the
 * neutral button uses the first day of the current month. Both replace an out-of-range value with
 * min or max before calling callback_Ok, and Cancel calls callback_Cancel.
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

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DialogYearMonthPicker {
    public interface OnDialogCallback {
        void callback_Ok(DateTime time);
        void callback_Cancel();
    }
    private final AppCompatActivity activity;
    private final OnDialogCallback onDialogCallback;
    private String strMessage = "";
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;
    private String title;
    private AppCompatTextView message_picker;
    private AlertDialog dialog;
    /**
     * Bounds of the allowed range; null until setMinMaxMessage is called.
     */
    private DateTime min;
    private DateTime max;

    public DialogYearMonthPicker(AppCompatActivity activity, OnDialogCallback onDialogCallback) {
        this.activity = activity;
        this.onDialogCallback = onDialogCallback;
    }
    public void show (DateTime startValue) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        // View
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_numberpicker_2,null);
        // Links definieren
        yearPicker = view.findViewById(R.id.numberpicker_2_picker_1);
        monthPicker = view.findViewById(R.id.numberpicker_2_picker_2);
        AppCompatTextView picker_title = view.findViewById(R.id.numberpicker_2_title);
        AppCompatTextView first_picker_trenner = view.findViewById(R.id.numberpicker_2_trenner);
        message_picker = view.findViewById(R.id.numberpicker_2_message);
        AppCompatTextView message_picker_einheit = view.findViewById(R.id.numberpicker_2_einheit);
        // Clicker
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(startValue.getMonthOfYear());
        yearPicker.setMinValue(min.getYear());
        // The year range runs from min's year to the current year, not to max's year.
        yearPicker.setMaxValue(DateTime.now().getYear());
        yearPicker.setValue(startValue.getYear());
        builder.setView(view);
        builder.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int year = yearPicker.getValue();
                int month = monthPicker.getValue();
                // Starts from the current moment, so the time of day is kept; only the year and
                // month change, and the day is set to 1.
                DateTime neuerWert = new DateTime().withYear(year).withMonthOfYear(month).withDayOfMonth(1);
                // Comparisons work on whole months: anything before the first day of min's month
                // becomes min itself, and anything after the last day of max's month becomes max.
                // E.g. if min is 15 March 2020, picking February 2020 returns that 15 March value.
                if (neuerWert.isBefore(min.dayOfMonth().withMinimumValue())) {
                    neuerWert = min;
                }
                if( neuerWert.isAfter(max.dayOfMonth().withMaximumValue())) {
                    neuerWert = max;
                }
                onDialogCallback.callback_Ok(neuerWert);
            }
        });
        builder.setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogCallback.callback_Cancel();
            }
        });
        builder.setNeutralButton(R.string.universaltext_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same clamping as OK, applied to the first day of the current month.
                DateTime neuerWert = DateTime.now().withDayOfMonth(1);
                if (neuerWert.isBefore(min.dayOfMonth().withMinimumValue())) {
                    neuerWert = min;
                }
                if( neuerWert.isAfter(max.dayOfMonth().withMaximumValue())) {
                    neuerWert = max;
                }
                onDialogCallback.callback_Ok(neuerWert);
            }
        });
        // Anzeigen
        // Titel
        picker_title.setText(title);
        // The range message is set once here; unlike the time picker, nothing is checked on each
        // picker change.
        message_picker.setText(strMessage);
        // The separator and unit labels are blanked because the layout is shared with the
        // minute/second picker.
        first_picker_trenner.setText(" ");
        message_picker_einheit.setText("");
        dialog = builder.create();
        dialog.show();
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setMinMaxMessage(DateTime min, DateTime max) {
        this.min = min;
        this.max = max;
        // The message runs from the first day of min's month to the last day of max's month, in
        // the locale's medium date format.
        strMessage = max.dayOfMonth().withMaximumValue().toString(DateTimeFormat.mediumDate());
        strMessage = min.withDayOfMonth(1).toString(DateTimeFormat.mediumDate()) + " - " + strMessage;
    }
}
