/*
 * Shows a list dialog whose rows report their index through callback_OkClick, together with a
 * Reset button and a Cancel button that each close the dialog and report their own callback. Reset
 * uses the negative button slot with text set by the caller, and Cancel uses the neutral slot with
 * a fixed string.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.nordabex.myhomefit.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogListWithResetPicker {

    private String title,resetButtonText;
    private String message;

    public interface CallbackDialog {
        void callback_OkClick(int position);
        void callback_CancelClick();
        void callback_ResetClick();
    }

    private final AppCompatActivity activity;
    private final CallbackDialog callbackDialog;

    public DialogListWithResetPicker(AppCompatActivity activity, CallbackDialog callbackDialog) {
        this.activity = activity;
        this.callbackDialog = callbackDialog;
    }

    /**
     * Set the title, message and reset text before calling this. The message shows only when the list is empty.
     */
    public void show(final CharSequence[] mArrayList) {
        final MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(activity);

        //Setting message manually and performing action on button click
        builder.setTitle(title);
        if (mArrayList == null || mArrayList.length == 0) {
            builder.setMessage(message);
        }

        // resetButtonText is read at this point, so setResetButtonText has to be called before
        // show.
        builder.setNegativeButton(resetButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                callbackDialog.callback_ResetClick();
            }
        });

        builder.setNeutralButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                callbackDialog.callback_CancelClick();
            }
        });


        // A row tap dismisses the dialog and then reports the row's zero-based index in
        // mArrayList.
        builder.setItems(mArrayList, (dialog, which) -> {
            dialog.dismiss();
            callbackDialog.callback_OkClick(which);
        });

        //Creating dialog box
        builder.show();


    }




    public void setTitle(String mTitle) {
        this.title = mTitle;
    }

    public void setMessage(String mMessage) {
        this.message = mMessage;
    }

    public void setResetButtonText(String mText) {
        this.resetButtonText = mText;
    }





}
