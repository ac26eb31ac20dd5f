/*
 * Shows a Material alert dialog with a fixed title, the launcher icon and the dialog_explain
 * layout, and reports back through CallbackDialog once it closes. The OK button and the dismiss
 * listener both lead to callback_Ok, and a shared one-element flag keeps the caller from being
 * notified more than once per show.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.nordabex.myhomefit.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogShowExplainText {
    public interface CallbackDialog {
        void callback_Ok();
    }
    private final AppCompatActivity activity;
    private final CallbackDialog callbackDialog;

    public DialogShowExplainText(AppCompatActivity activity, CallbackDialog callbackDialog) {
        this.activity = activity;
        this.callbackDialog = callbackDialog;
    }
    public void show() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.universaltext_explain);
        builder.setIcon(R.mipmap.ic_launcher_round);
        View view =activity.getLayoutInflater().inflate(R.layout.dialog_explain, null);
        builder.setView(view);
        builder.setCancelable(true);
        // One-element array so both anonymous listeners can read and set the same flag; pressing
        // OK also dismisses the dialog, so without the flag callback_Ok would run twice.
        final boolean[] callbackDone = {false};
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on cancel (back press or outside touch, allowed by setCancelable(true)) and
                // also after OK closes the dialog.
                if (callbackDone[0]) return;
                callbackDone[0] = true;
                callbackDialog.callback_Ok();
            }
        });
        builder.setNeutralButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callbackDone[0]) return;
                callbackDone[0] = true;
                callbackDialog.callback_Ok();
            }
        });
        builder.create().show();
    }
}
