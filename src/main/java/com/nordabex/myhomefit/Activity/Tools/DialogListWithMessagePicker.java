/*
 * Shows a dialog containing a message, a drop-down spinner of choices, and OK, Cancel and optional
 * Info buttons, and reports the outcome through the callback. The title and message are read when
 * show runs, and the spinner starts at the given position. OK reports the selected row, while both
 * the Cancel button and cancelling by Back or an outside touch lead to callback_Cancel. The Info
 * button exists only when buttonInfo is true.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogListWithMessagePicker {

    private String title;
    private String message;
    private AlertDialog dialog;
    /**
     * The spinner from the most recent show, kept so that setSelection can change it later.
     */
    private Spinner spinner;

    public interface CallbackDialog {
        void callback_Click(int pos);
        void callback_Cancel();
        void callback_Info();
    }

    private final AppCompatActivity activity;
    private final CallbackDialog callbackDialog;

    public DialogListWithMessagePicker(AppCompatActivity activity, CallbackDialog callbackDialog) {
        this.activity = activity;
        this.callbackDialog = callbackDialog;
    }

    public void show(final String[] mArrayList, boolean buttonInfo, boolean istwarnung, int position) {
        final MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(activity);

        //Setting message manually and performing action on button click
        builder.setTitle(title);
        // When istwarnung is true, a warning icon replaces the launcher icon.
        if (istwarnung) {
            builder.setIcon(R.drawable.icon_color_warn);
        } else {
            builder.setIcon(R.mipmap.ic_launcher);
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_list_with_message, null);
        AppCompatTextView textView = (AppCompatTextView) view.findViewById(R.id.textView2);
        textView.setText(message);

        // The adapter is an untyped ArrayAdapter over the strings, and position should be a valid
        // index into mArrayList.
        ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, mArrayList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = (Spinner) view.findViewById(R.id.listView);
        spinner.setAdapter(adapter);
        spinner.setSelection(position);


        builder.setView(view);
        // Back or an outside touch cancels the dialog, which reaches callback_Cancel through the
        // cancel listener.
        builder.setCancelable(true);


        // Runs only when the dialog is cancelled by Back or an outside touch, not after OK,
        // Cancel or Info.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                callbackDialog.callback_Cancel();
            }
        });

        builder.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (null != dialogInterface) {
                    dialogInterface.dismiss();
                }
                // For an ArrayAdapter the item id equals the row position, so this reports the
                // selected index.
                callbackDialog.callback_Click(Long.valueOf(spinner.getSelectedItemId()).intValue());
            }
        });

        builder.setNegativeButton(R.string.universaltext_abbruch, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                callbackDialog.callback_Cancel();
            }
        });

        if (buttonInfo) {
            builder.setNeutralButton(R.string.universaltext_info, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    callbackDialog.callback_Info();
                }
            });
        }

        dialog = builder.create();
        dialog.show();
    }


    public void setTitle(String mTitle) {
        this.title = mTitle;
    }

    public void setMessage(String mMessage) {
        this.message = mMessage;
    }

    /**
     * Moves the spinner of the last dialog shown. Before the first show there is no spinner, and
     * the call does nothing.
     */
    public void setSelection(int pos) {
        if (spinner != null) {
            spinner.setSelection(pos);
        }
    }


}
