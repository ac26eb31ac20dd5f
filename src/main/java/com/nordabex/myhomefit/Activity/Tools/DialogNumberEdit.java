/*
 * Shows a dialog with a numeric text field for entering one integer, prefilled with the current
 * value and hinting the allowed range. A text watcher enables the OK button only while the text
 * parses as an int inside the range. OK passes the parsed number to the callback, or the original
 * value if the field is empty. Cancel notifies the callback. The title and message must be set
 * before show.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogNumberEdit {

    private final AppCompatActivity activity;
    private final CallbackDialog callbackDialog;

    /**
     * Instance-wide flag, so only the first click on the field during this object's lifetime
     * selects all of the text, even across repeated show calls.
     */
    private boolean input_hasFocus = true;

    private String title;
    private String message;

    public DialogNumberEdit(AppCompatActivity activity, CallbackDialog callbackDialog) {
        this.activity = activity;
        this.callbackDialog = callbackDialog;
    }

    public void show(int minValue, int maxValue, int currentValue) {

        final int min = minValue;
        final int max = maxValue;
        final int value = currentValue;

        final AlertDialog dialog;


        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        builder.setTitle(title);
        builder.setMessage(message);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_edittext, null);

        final AppCompatEditText input = view.findViewById(R.id.editTextDialogUserInput);
        // setInputType installs a digits-only key handling. setRawInputType then changes only the
        // requested keyboard to the phone layout and keeps that digit filtering.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setRawInputType(InputType.TYPE_CLASS_PHONE);

        // With min 1 and max 10 the hint reads "1 - 10". It is only visible once the field is
        // cleared.
        input.setHint(String.valueOf(min) + " - " + String.valueOf(max));
        input.setText(String.valueOf(value));
        input.setSelectAllOnFocus(true);

        input.requestFocus();

        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyLog.info("");

                if (input_hasFocus) {

                    MyLog.info("erstmalig");

                    input_hasFocus = false;

                    AppCompatEditText appCompatEditText = (AppCompatEditText) v;
                    appCompatEditText.selectAll();
                }
            }
        });

        builder.setView(view);

        builder.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Falls back to the prefilled value when the field is empty, so OK never passes an
                // empty string to parseInt.
                int valueInput = value;
                if (!TextUtils.isEmpty(input.getText().toString())) {
                    valueInput = Integer.parseInt(input.getText().toString());
                }

                callbackDialog.callback_Ok(valueInput);
            }
        });

        builder.setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callbackDialog.callback_Cancel();
            }
        });

        dialog = builder.create();
        dialog.show();

        // The watcher is attached after show() so that getButton can reach the positive button.
        // Until the first edit, the button keeps its default enabled state.
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                if (TextUtils.isEmpty(s) ||
                        !isInRange(s.toString(), min, max)) {

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Returns false for text that is not an int, including text beyond int range, which makes
     * parseInt throw. With min 1 and max 10, "12" fails and "7" passes.
     */
    private static boolean isInRange(String text, int min, int max) {
        try {
            int v = Integer.parseInt(text);
            return v >= min && v <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public interface CallbackDialog {
        void callback_Ok(int valueInput);

        void callback_Cancel();
    }
}
