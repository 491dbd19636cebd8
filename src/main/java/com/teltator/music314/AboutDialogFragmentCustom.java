/*
 * Builds the About dialog: the app name as title, a message that puts the trial length in whole
 * days into the about_trial string, an OK button that only dismisses, and a neutral button that
 * opens the support address. The lease length comes from leaseLengthMillis, which the message
 * divides back into days.
 */
package com.teltator.music314;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * About the app: its name, how long its trial lasts, and a button that opens the support page.
 */
public class AboutDialogFragmentCustom extends DialogFragment {
    /**
     * This build is the trial: its lease runs 30 days from the install time.
     */
    static long leaseLengthMillis() {
        // Whole days times DAY_MILLIS, so the message's division by DAY_MILLIS gives back exactly
        // 30 with no remainder.
        return 30 * Constants.DAY_MILLIS;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_trial,
                        leaseLengthMillis() / Constants.DAY_MILLIS))
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.support, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The intent names no component, so the system picks the handler; if
                        // nothing can view the address, startActivity throws
                        // ActivityNotFoundException.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Constants.GOOGLE_PLUS_SUPPORT_URL)));
                    }
                })
                .create();
    }
}
