/*
 * Shows a dialog titled with a change-log list that is inflated from a layout. Pressing OK sends a
 * local broadcast with the action intent_whatsnew and then dismisses the dialog.
 */
package com.nordabex.myhomefit.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordabex.myhomefit.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView;

public class DialogStandardFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The root of dialog_whatsnew must be a ChangeLogRecyclerView or the cast fails; it is
        // inflated without a parent because setView attaches it to the dialog.
        ChangeLogRecyclerView chgLogRecyclerView = (ChangeLogRecyclerView) ((LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_whatsnew, null);

        return new MaterialAlertDialogBuilder(getActivity())
                .setTitle(R.string.dialogstandardfragment_title)
                .setView(chgLogRecyclerView)
                .setPositiveButton(R.string.universaltext_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only receivers registered through LocalBroadcastManager for this exact
                        // action string get this intent, and it never leaves the app process.
                        LocalBroadcastManager.getInstance(DialogStandardFragment.this.getActivity()).sendBroadcast(new Intent( "intent_whatsnew" ));
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
