/*
 * Shows a caller-supplied title and styled Spanned text in a Material alert dialog built from the
 * dialog_showtext layout, and calls callback_Ok when the user either presses OK or cancels. There
 * is no guard flag here, because OK and cancel are separate paths: a button press dismisses the
 * dialog without firing the cancel listener.
 */
package com.nordabex.myhomefit.Activity.Tools;

import android.content.DialogInterface;
import android.text.Spanned;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.nordabex.myhomefit.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogShowHTMLText {
    public interface CallbackDialog {
        void callback_Ok();
    }
    private final AppCompatActivity activity;
    private final CallbackDialog callbackDialog;

    public DialogShowHTMLText(AppCompatActivity activity, CallbackDialog callbackDialog) {
        this.activity = activity;
        this.callbackDialog = callbackDialog;
    }
    public void show(String title, Spanned message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(title);
        builder.setIcon(R.mipmap.ic_launcher_round);
        View view =activity.getLayoutInflater().inflate(R.layout.dialog_showtext, null);
        // textView2 in dialog_showtext receives the message, and passing a Spanned keeps its
        // formatting spans.
        AppCompatTextView textView = view.findViewById(R.id.textView2);
        textView.setText(message);
        builder.setView(view);
        builder.setCancelable(true);
        // Cancel (back press or outside touch, enabled by setCancelable(true)) is treated like OK,
        // so the caller gets the same single callback either way.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callbackDialog.callback_Ok();
            }
        });
        builder.setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbackDialog.callback_Ok();
            }
        });
        builder.create().show();
    }
}
