/*
 * Shows a single-choice list dialog and reports the tapped row's index through callback_Click.
 * Title and message are read when show runs, so setTitle and setMessage must be called first.
 */
package com.nordabex.myhomefit.Activity.Tools;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogListPicker {

    private String title;
    private String message;

    public interface CallbackDialog {
        void callback_Click(int pos);
    }

    private final AppCompatActivity activity;
    private final CallbackDialog callbackDialog;

    public DialogListPicker(AppCompatActivity activity, CallbackDialog callbackDialog) {
        this.activity = activity;
        this.callbackDialog = callbackDialog;
    }

    public void show(final CharSequence[] mArrayList) {
        final MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(activity);

        //Setting message manually and performing action on button click
        builder.setTitle(title);
        // A message would hide the item list, so with items it is shown in the title.
        if (message != null && mArrayList != null && mArrayList.length > 0) {
            builder.setTitle(title == null ? message : title + "\n" + message);
        } else {
            builder.setMessage(message);
        }

        // Each tap closes the dialog first and then reports the row's zero-based index in
        // mArrayList. Closing the dialog without tapping a row reports nothing.
        builder.setItems(mArrayList, (dialog, which) -> {
            dialog.dismiss();
            callbackDialog.callback_Click(which);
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







}
