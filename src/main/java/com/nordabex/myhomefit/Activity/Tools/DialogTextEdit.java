/*
 * Asks the user for one text value in a Material alert dialog and returns it through
 * CallbackDialog. The title, optional message, hint and second-line visibility are set through the
 * setters before show, which reads them while building the view. show pre-fills the input with the
 * current value and selects its contents. Once the dialog is visible, it attaches a watcher that
 * disables OK while the field is empty, unless is_nullable allows empty input. OK passes the
 * edited or fallback value to callback_Ok, and Cancel calls callback_Cancel.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

public class DialogTextEdit {
    public interface CallbackDialog {
        void callback_Ok(String value);
        void callback_Cancel();
    }
    private final AppCompatActivity activity;
    private final CallbackDialog callbackDialog;
    private String title;
    private String message;
    /**
     * Controls the editTextDialogMessage line; it is true by default and switched off with
     * setSecondTextVisible.
     */
    private boolean visible = true;
    /**
     * Stays true until the first click on the input; that click selects all the text once and
     * clears this flag.
     */
    private boolean input_hasFocus = true;
    private String hint;

    public DialogTextEdit(AppCompatActivity activity, CallbackDialog callbackDialog) {
        this.activity = activity;
        this.callbackDialog = callbackDialog;
        // Default hint from resources, replaced by setHint.
        this.hint = activity.getString(R.string.universaltext_benutzerdefiniert);
    }
    /**
     * value is the pre-filled text and also the fallback result, text switches the input to plain
     * text, and is_nullable decides whether an empty input may be returned.
     */
    public void show(String value, boolean text, boolean is_nullable) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(title);
        if (message!= null && ! message.isEmpty()) {
            builder.setMessage(message);
        }

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_edittext, null);
        AppCompatTextView dialogTextEdit_message = view.findViewById(R.id.editTextDialogMessage);
        if (visible) {
            dialogTextEdit_message.setVisibility(View.VISIBLE);
        } else {
            dialogTextEdit_message.setVisibility(View.GONE);
        }
        TextInputEditText dialogTextEdit_input = view.findViewById(R.id.editTextDialogUserInput);
        // When text is false, the input type from the layout stays in effect.
        if (text) {
            dialogTextEdit_input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        dialogTextEdit_input.setHint(hint);
        dialogTextEdit_input.setText(value);
        dialogTextEdit_input.setSelectAllOnFocus(true);
        dialogTextEdit_input.requestFocus();
        dialogTextEdit_input.setOnClickListener(v -> {
            MyLog.info("");
            if(input_hasFocus) {
                MyLog.info("erstmalig");
                input_hasFocus =false;
                ((TextInputEditText)v).selectAll();
            }
        });
        builder.setView(view);
        builder.setPositiveButton(R.string.universaltext_ok, (dialog, which) -> {
            // Non-empty input always wins, and empty input is returned only when is_nullable;
            // otherwise the original value comes back. E.g. with value "Bench" and the field
            // cleared, is_nullable false gives "Bench" and is_nullable true gives "".
            String result = value;
            if (dialogTextEdit_input.getText() != null) {
                String inWert = dialogTextEdit_input.getText().toString();
                if (is_nullable || !TextUtils.isEmpty(inWert)) {
                    result = inWert;
                }
            } else {
                if (is_nullable) {
                    result = "";
                }
            }
            callbackDialog.callback_Ok(result);
        });
        builder.setNegativeButton(R.string.universaltext_abbruch, (dialog, which) -> callbackDialog.callback_Cancel());
        final AlertDialog dialog =builder.create();
        dialog.show();
        // Added after dialog.show because AlertDialog.getButton yields the buttons only once the
        // dialog is shown. The watcher fires only on edits, so OK starts enabled even if value is
        // empty.
        dialogTextEdit_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!is_nullable && TextUtils.isEmpty(s)) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public void setHint(String hint) {
        this.hint = hint;
    }
    public void setSecondTextVisible(boolean visible) {
        this.visible = visible;
    }
}
