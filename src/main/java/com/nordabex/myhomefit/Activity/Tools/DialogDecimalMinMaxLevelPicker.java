/*
 * Dialog for choosing a lower and an upper bound from one list of values spaced by a fixed step.
 * setMinMaxMessage, setTitle and setEinheit store settings that show then uses to build two
 * NumberPickers over labels from getArrayWithSteps. Each picker's value is an index, turned back
 * into a number as min plus index times step. Typed input reaches setNumberFirst and
 * setNumberSecond through the pickers' inner text fields, which are found by reflection. After
 * each change, check enables OK only when the first value is below the second, and OK hands both
 * values to the callback.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DialogDecimalMinMaxLevelPicker {

    /**
     * Range text shown under the pickers while the choice is valid; it stays empty until
     * setMinMaxMessage runs.
     */
    private String strMessage = "";
    private String title;
    private String einheit = "";
    /**
     * These default to zero, so setMinMaxMessage must run before show, which builds the value list
     * and the index arithmetic from them.
     */
    private float min, max, step;
    private AlertDialog dialog;
    private NumberPicker first_picker, second_picker;
    private EditText firstinputText, secondinputText;
    /**
     * Labels for indices 0 to length-1; stringList holds the same labels for indexOf lookups.
     */
    private String[] myValues;
    private List<String> stringList;
    private final AppCompatActivity activity;
    private AppCompatTextView message_picker;
    private final CallbackDialog callbackDialog;


    /**
     * callback_Ok gets both values as computed from the picker indices; callback_Cancel runs from
     * the negative button.
     */
    public interface CallbackDialog {
        void callback_Ok(float value1, float value2);
        void callback_Cancel();
    }

    public DialogDecimalMinMaxLevelPicker(AppCompatActivity activity, CallbackDialog callbackContext)
    {
        this.activity = activity;
        this.callbackDialog = callbackContext;
    }

    /**
     * numberFirst and numberSecond preselect the pickers; a value that matches no label falls back
     * to the first entry.
     */
    public void show(float numberFirst, float numberSecond)
    {
        AppCompatTextView title_picker;
        AppCompatTextView trenner_picker;
        AppCompatTextView einheit_picker;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_numberpicker_2,null);

        first_picker = dialoglayout.findViewById(R.id.numberpicker_2_picker_1);
        second_picker = dialoglayout.findViewById(R.id.numberpicker_2_picker_2);

        title_picker = dialoglayout.findViewById(R.id.numberpicker_2_title);
        trenner_picker = dialoglayout.findViewById(R.id.numberpicker_2_trenner);
        message_picker = dialoglayout.findViewById(R.id.numberpicker_2_message);
        einheit_picker = dialoglayout.findViewById(R.id.numberpicker_2_einheit);

        builder.setView(dialoglayout);

        myValues = getArrayWithSteps(min,max,step);

        stringList = new ArrayList<>(Arrays.asList(myValues));

        int index_first;
        // Lookup is by label text, so the number is formatted the way getArrayWithSteps formats
        // labels; with step 1, 7.9 truncates to "7" and finds that entry.
        if(step < 1)
            index_first = stringList.indexOf(new MyValueFormatter_Decimal_1Komma().getFormattedValue(numberFirst));
        else
            index_first = stringList.indexOf(String.valueOf((int)numberFirst));


        if(index_first == -1)
            index_first = 0;

        first_picker.setMinValue(0);
        first_picker.setMaxValue(myValues.length-1);
        first_picker.setDisplayedValues(myValues);
        first_picker.setValue(index_first);
        first_picker.setWrapSelectorWheel(true);

        try
        {
            // Reads NumberPicker's private mInputText field so typed numbers can be handled; if
            // the field is absent, the exception is only printed and typing is not hooked.
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            firstinputText = (EditText) f.get(first_picker);
            if (firstinputText != null) {
                // An empty filter array replaces any filters already on the field, so input is not
                // limited to the displayed labels.
                firstinputText.setFilters(new InputFilter[0]);
                firstinputText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

                firstinputText.setOnEditorActionListener((v, actionId, event) -> {
                    // Done or Next commits the typed text; returning false leaves the editor
                    // action unconsumed.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        String number = ((EditText) v).getText().toString();
                        setNumberFirst(number);
                    }
                    return false;
                });
                firstinputText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
            }
        }
        catch (IllegalAccessException | NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        try
        {
            // Calls the picker's private changeValueByOne(true) by reflection; the method is
            // looked up on the runtime class, and any failure is only printed.
            Method m = first_picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            m.setAccessible(true);
            m.invoke(first_picker, true);
        }
        catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
        {
            e.printStackTrace();
        }

        // Uses newVal for the moved picker and the other picker's current index; for example, min
        // 0, step 0.5 and newVal 4 give 2.0.
        first_picker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            check(min + newVal*step, min + second_picker.getValue()*step);
        });

        int index_second;
        if(step < 1)
            index_second = stringList.indexOf(new MyValueFormatter_Decimal_1Komma().getFormattedValue(numberSecond));
        else
            index_second = stringList.indexOf(String.valueOf((int)numberSecond));
        if(index_second == -1)
            index_second = 0;

        second_picker.setMinValue(0);
        second_picker.setMaxValue(myValues.length-1);
        second_picker.setDisplayedValues(myValues);
        second_picker.setValue(index_second);
        second_picker.setWrapSelectorWheel(true);

        try
        {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            secondinputText = (EditText) f.get(second_picker);
            if (secondinputText != null) {
                secondinputText.setFilters(new InputFilter[0]);
                secondinputText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                secondinputText.setOnEditorActionListener((v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        String number = ((EditText) v).getText().toString();
                        setNumberSecond(number);
                    }
                    return false;
                });

                secondinputText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });
            }
        }
        catch (IllegalAccessException | NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        try
        {
            Method m = second_picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            m.setAccessible(true);
            m.invoke(second_picker, true);
        }
        catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
        {
            e.printStackTrace();
        }

        second_picker.setOnValueChangedListener((picker, oldVal, newVal) -> check(min + first_picker.getValue()*step, min + newVal*step));

        // Results come from the indices, not the label text, so they are grid values of the form
        // min + index * step.
        builder.setPositiveButton(R.string.universaltext_ok, (dialog, paramInt) -> {
            float minvalue = min + first_picker.getValue()*step;
            float maxvalue = min + second_picker.getValue()*step;
            MyLog.info("minValue: "+minvalue +" maxValue: "+maxvalue);
            callbackDialog.callback_Ok(minvalue,maxvalue);
        });
        builder.setNegativeButton(R.string.universaltext_abbruch, (dialog, paramInt) -> {
            callbackDialog.callback_Cancel();
        });

        title_picker.setText(title);
        einheit_picker.setText(einheit);
        // The dialog is created and shown before check runs, because check needs the positive
        // button, which AlertDialog provides only once shown.
        dialog = builder.create();
        dialog.show();

        // Validate the preselected pair so that OK starts disabled when the initial values are
        // reversed or equal.
        check(min + first_picker.getValue()*step, min + second_picker.getValue()*step);

    }

    /**
     * Both arguments are min + index * step, built the same way, so equal indices give equal
     * floats for the == test. A reversed pair and an equal pair each have their own error string,
     * and either one disables OK and shows the error in the error colour.
     */
    private void check(float MinValue, float MaxValue)
    {
        String massage ="";

        if(MinValue > MaxValue)
            massage = activity.getString(R.string.picker_min_max_error_1);
        if(MinValue == MaxValue)
            massage = activity.getString(R.string.picker_min_max_error_2);
        if(!massage.equals(""))
        {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.textColorDisabled));
            message_picker.setText(massage);
            message_picker.setTextColor(activity.getResources().getColor(R.color.textColor_nio));
        }
        else
        {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.textColor));
            // For a valid pair, the range text from setMinMaxMessage replaces any earlier error.
            message_picker.setText(strMessage);
            message_picker.setTextColor(activity.getResources().getColor(R.color.textColor));
        }
    }

    /**
     * The entry count is the truncated span divided by stepSize, plus one: min 0, max 2 and
     * stepSize 0.5 give 4 + 1 = 5 entries for 0, 0.5, 1, 1.5 and 2. Formatting follows the step
     * field rather than stepSize: below 1 it uses the one-decimal formatter, otherwise values are
     * truncated to int.
     */
    public String[] getArrayWithSteps(float min, float max, float stepSize) {
        int size = (int)((max - min) / stepSize) + 1;
        String[] array = new String[size];
        for (int i = 0; i < size; i++)
        {
            if(step < 1)
                array[i] = new MyValueFormatter_Decimal_1Komma().getFormattedValue((min + i*stepSize));
            else
                array[i] = String.valueOf((int)(min + i*stepSize));
        }
        return array;
    }
    /**
     * Applies typed text to the first picker: parse, clamp into min..max, then find the matching
     * label. A parse failure rewrites the field with the picker's current value. Check runs
     * afterward in every case except when no label matches.
     */
    public void setNumberFirst(String numberFirst)
    {
        try
        {
            float edittext_min = Float.parseFloat(numberFirst);

            // Limit the number to the max number
            if(edittext_min > max)
                edittext_min = max;
            // Limit the number so it does not become smaller than the min number
            if(edittext_min < min)
                edittext_min = min;

            int index_first;
            // The clamped value must match a label exactly; with step 0.5, 1.3 matches nothing,
            // while with step 1, 7.9 truncates to 7 and matches.
            if(step < 1)
                index_first = stringList.indexOf(new MyValueFormatter_Decimal_1Komma().getFormattedValue(edittext_min));
            else
                index_first = stringList.indexOf(String.valueOf((int)edittext_min));

            if(index_first == -1)
            {
                // Returns without moving the picker or running check, leaving the typed text in
                // the field.
                return;
            }

            // Writes the canonical label back, for example the clamped maximum when a larger
            // number was typed.
            firstinputText.setText(myValues[index_first]);

            first_picker.setValue(index_first);
            first_picker.clearFocus();

        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            // The local min shadows the field, so the field is read as this.min; the value is the
            // picker's current selection.
            float min = first_picker.getValue()*step+this.min;
            if(step < 1)
                firstinputText.setText(String.valueOf(min));
            else
                firstinputText.setText(String.valueOf((int)min));
        }
        check(first_picker.getValue() * step + min, second_picker.getValue()*step + min);
    }
    /**
     * Same steps as setNumberFirst, applied to the second picker and its text field.
     */
    public void setNumberSecond(String numberSecond)
    {
        try
        {
            float text2 = Float.parseFloat(numberSecond);
            // Limit the number to the max number
            if(text2 > max)
                text2 = max;
            // Limit the number so it does not become smaller than the min number
            if(text2 < min)
                text2 = min;

            int index_second;
            if(step < 1)
                index_second = stringList.indexOf(new MyValueFormatter_Decimal_1Komma().getFormattedValue(text2));
            else
                index_second = stringList.indexOf(String.valueOf((int)text2));
            if(index_second == -1)
            {
                return;
            }

            secondinputText.setText(myValues[index_second]);

            second_picker.setValue(index_second);
            second_picker.clearFocus();
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            // The fallback text is the second picker's current value, min + index * step.
            float sec = second_picker.getValue()*step+min;
            if(step < 1)
                secondinputText.setText(String.valueOf(sec));
            else
                secondinputText.setText(String.valueOf((int)sec));
        }
        check(first_picker.getValue() * step + min, second_picker.getValue()*step+min);

    }
    public void setTitle(String title)
    {
        this.title = title;
    }
    /**
     * Stores the range used by show and by the typed-input clamps, and builds the range text:
     * one-decimal formatting when step is below 1, integers otherwise.
     */
    public void setMinMaxMessage(float min, float max, float step)
    {
        this.step = step;
        this.min = min;
        this.max = max;
        if(step < 1)
        {
            strMessage = activity.getString(R.string.universaltext_bereich) + " " + new MyValueFormatter_Decimal_1Komma().getFormattedValue(min) + " - " + new MyValueFormatter_Decimal_1Komma().getFormattedValue(max);
        }
        else
            strMessage = activity.getString(R.string.universaltext_bereich) + " " + (int)min + " - " + (int)max;
    }
    /**
     * Read only when show runs, like the title, so set it beforehand.
     */
    public void setEinheit(String einheit)
    {
        this.einheit = einheit;
    }
}
