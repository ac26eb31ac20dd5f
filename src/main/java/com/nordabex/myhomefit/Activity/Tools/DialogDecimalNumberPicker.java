/*
 * Shows a modal dialog with one wheel of evenly spaced values from minValue to maxValue and
 * reports the chosen value as a float. Callers set the range with setMinMaxMessage, and optionally
 * the title and unit, before calling show, because show builds the wheel labels from those fields.
 * Each wheel index maps back to a value as index * stepValue + minValue. check validates that
 * value on every wheel change and toggles the OK button and the range message. Typed input reaches
 * setNumber through the picker's inner text field, and setNumber moves the wheel to the matching
 * label.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.Formater.MyValueFormatter_Decimal_1Komma;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DialogDecimalNumberPicker {

    private String title;
    private float maxValue;
    private float minValue;
    private float stepValue;
    private String einheit = "";
    /**
     * Displayed labels, one per wheel index; each call to show rebuilds them.
     */
    private String[] myValues;
    private NumberPicker first_picker;
    private AlertDialog dialog;
    private EditText inputText;
    /**
     * Range text shown under the wheel while the value is valid; setMinMaxMessage builds it.
     */
    private String strMessage = "";
    private AppCompatTextView message_picker;
    /**
     * Holds the same strings as myValues and is used for indexOf lookups that turn a value back
     * into a wheel index.
     */
    private List<String> stringList;

    public interface CallbackDialog {
        void callback_Ok(float wert);

        void callback_Cancel();
    }

    private final AppCompatActivity activity;
    private final CallbackDialog callbackDialog;

    public DialogDecimalNumberPicker(AppCompatActivity activity, CallbackDialog callbackDialog) {
        this.activity = activity;
        this.callbackDialog = callbackDialog;
    }

    public void show(float actValue) {
        final MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(activity);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_numberpicker_1, null);
        first_picker = view.findViewById(R.id.numberpicker_1_picker_1);
        final AppCompatTextView title_picker = view.findViewById(R.id.numberpicker_1_title);
        message_picker = view.findViewById(R.id.numberpicker_1_message);
        final AppCompatTextView einheit_picker = view.findViewById(R.id.numberpicker_1_einheit);

        builder.setView(view);

        myValues = getArrayWithSteps(minValue, maxValue, stepValue);

        stringList = new ArrayList<>(Arrays.asList(myValues));

        int actValueU;
        int actPosition = -1;

        // The starting index is found by matching the display string, so actValue must format
        // exactly like an entry. Steps below 1 use the one-decimal formatter and larger steps
        // truncate to int. For example, with step 5 and actValue 12.7 the lookup is "12", which is
        // not among "10", "15" and "20", so the wheel starts at index 0, the minimum.
        if (stepValue < 1) {
            actPosition = stringList.indexOf(new MyValueFormatter_Decimal_1Komma().getFormattedValue(actValue));
        } else {
            actPosition = stringList.indexOf(String.valueOf((int) actValue));
        }
        if (actPosition == -1) {
            actValueU = 0;
        } else {
            actValueU = actPosition;
        }

        // Wheel positions are the indices 0 to length - 1, and the strings supply their labels.
        // Wrapping lets the wheel roll from the last value to the first.
        first_picker.setMinValue(0);
        first_picker.setMaxValue(myValues.length - 1);
        first_picker.setDisplayedValues(myValues);
        first_picker.setValue(actValueU);
        first_picker.setWrapSelectorWheel(true);

        try {
            // The picker's internal text field is only reachable via reflection
            final Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            inputText = (EditText) f.get(first_picker);
            if (null != inputText) {
                // Removing the picker's input filters lets free typed text through; setNumber then
                // validates it. The raw number input type asks for a numeric keyboard.
                inputText.setFilters(new InputFilter[0]);
                inputText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                // Done or Next passes the typed text to setNumber. Returning false lets the
                // editor's default action still run.
                inputText.setOnEditorActionListener((v, keyCode, event) -> {
                    if ((keyCode == EditorInfo.IME_ACTION_DONE) || (keyCode == EditorInfo.IME_ACTION_NEXT)) {
                        setNumber(((EditText) v).getText().toString());
                    }
                    return false;
                });
                inputText.addTextChangedListener(
                        new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        try {
            // Calls the picker's non-public changeValueByOne(true) through reflection. If the
            // method is missing or fails, the stack trace is printed and the dialog still opens.
            final Method m = first_picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            m.setAccessible(true);
            m.invoke(first_picker, true);
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }


        // Converts the wheel index to a value; for example, index 3 with step 0.5 and min 0 gives
        // 1.5, which check then tests against the range.
        first_picker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            check(newVal * stepValue + minValue);
        });


        builder.setPositiveButton(R.string.universaltext_ok, (dialog, which) -> {
            // OK reports the value derived from the wheel index, not the text field, so typed text
            // only counts once setNumber has moved the wheel.
            float myreturn = (first_picker.getValue() * stepValue) + minValue;
            MyLog.info("Value: " + myreturn);
            callbackDialog.callback_Ok(myreturn);
        });

        builder.setNegativeButton(R.string.universaltext_abbruch, (dialog, which) -> callbackDialog.callback_Cancel());

        title_picker.setText(title);
        einheit_picker.setText(einheit);

        dialog = builder.create();
        dialog.show();


        // Must run after dialog.show(), because check reads the dialog's positive button, which is
        // only available once the dialog is shown.
        check(actValue);

    }

    /**
     * For a value outside minValue..maxValue, it disables OK, greys the OK text and shows the
     * too-small or too-big message in the error colour. For a value inside the range, it
     * re-enables OK and restores the range message. It relies on dialog and message_picker having
     * been set by show.
     */
    private void check(float actValue) {
        String s = "";

        if (actValue < minValue) {
            s = activity.getResources().getString(R.string.universaltext_value_to_small);
        }

        if (actValue > maxValue) {
            s = activity.getResources().getString(R.string.universaltext_value_to_big);
        }

        if (!(s.equals(""))) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.textColorDisabled));
            message_picker.setText(s);
            message_picker.setTextColor(activity.getResources().getColor(R.color.textColor_nio));
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.textColor));
            message_picker.setText(strMessage);
            message_picker.setTextColor(activity.getResources().getColor(R.color.textColor));
        }
    }

    /**
     * Builds one label per step. The array length is (max - min) / steps rounded by
     * Utils.floatRoundToInt, plus 1, and label i is min + i * steps. For example, 10, 20 and 5
     * give three labels: "10", "15" and "20". The one-decimal formatter is used when the stepValue
     * field, not the steps argument, is below 1.
     */
    public String[] getArrayWithSteps(float min, float max, float steps) {
        String[] stringArray = new String[Utils.floatRoundToInt(((max - min) / steps)) + 1];

        for (int i = 0; i < stringArray.length; i++) {
            if (stepValue < 1) {
                stringArray[i] = new MyValueFormatter_Decimal_1Komma().getFormattedValue((min + (i * steps)));
            } else {
                stringArray[i] = String.valueOf(((int) (i * steps + min)));
            }
        }

        return stringArray;
    }

    /**
     * Parses the typed text, clamps it into minValue..maxValue and moves the wheel to the label
     * with the same formatting. For example, with range 0..10 and step 1, "15" becomes 10 at index
     * 10. A value that falls between steps has no matching label and changes nothing. Unparsable
     * text is replaced by the wheel's current value.
     */
    public void setNumber(String number) {

        try {
            float z = Float.parseFloat(number);
            if (z > maxValue) {
                z = maxValue;
            }

            if (z < minValue) {
                z = minValue;
            }

            int actpos;

            if (stepValue < 1) {
                actpos = stringList.indexOf(new MyValueFormatter_Decimal_1Komma().getFormattedValue(z));
            } else {
                actpos = stringList.indexOf(String.valueOf(((int) z)));
            }

            if (actpos == -1) {
                return;
            }

            inputText.setText(myValues[actpos]);

            first_picker.setValue(actpos);
            first_picker.clearFocus();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            float z = (first_picker.getValue() * stepValue) + minValue;
            if (stepValue < 1) {
                inputText.setText(String.valueOf(z));
            } else {
                inputText.setText(String.valueOf(((int) z)));
            }
        }
    }


    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Call this before show, because show builds the wheel from these values. The range message
     * uses one decimal when the step is below 1 and whole numbers otherwise.
     */
    public void setMinMaxMessage(float min, float max, float step) {
        this.stepValue = step;
        this.minValue = min;
        this.maxValue = max;
        if (stepValue < 1) {
            this.strMessage = activity.getString(R.string.universaltext_bereich) + " " + new MyValueFormatter_Decimal_1Komma().getFormattedValue(min) + " - " + new MyValueFormatter_Decimal_1Komma().getFormattedValue(max);
        } else {
            this.strMessage = activity.getString(R.string.universaltext_bereich) + " " + ((int) min) + " - " + ((int) max);
        }
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit;
    }
}
