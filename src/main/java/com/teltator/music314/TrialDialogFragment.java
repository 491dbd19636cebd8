/*
 * Builds a one-button dialog showing the trial-expired message; its OK button has no listener, so
 * pressing it only dismisses the dialog.
 */
package com.teltator.music314;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Tells the user that the trial has expired; PiActivity then loads no server.
 */
public class TrialDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_trial_expired)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
