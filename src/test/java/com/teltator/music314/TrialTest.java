/*
 * Checks the About dialog and the trial check that PiActivity runs at start. startAfter stores a
 * server and an install time moved back from now by a given span, starts the activity and idles
 * once so that any dialog shown during start is in place. The tests then look up the "about" and
 * "trial" fragments and check whether the stored server was loaded.
 */
package com.teltator.music314;

import static com.teltator.music314.PiActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The About dialog and the trial check at start; only the stored install time places a start.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    static PiActivity startAfter(long inUseMillis) {
        // Moving the install time back is the only way these tests move through the lease; the
        // wall clock itself is real.
        PiActivityTest.prefs().edit()
                .putString("serverDomain", "music.local")
                .putLong(PiActivity.INSTALL_MILLIS_KEY, System.currentTimeMillis() - inUseMillis)
                .commit();
        PiActivity a = PiActivityTest.start().get();
        // Showing a dialog fragment commits a transaction that runs later on the main thread;
        // idle(0) runs it so that findFragmentByTag can find the dialog.
        idle(0);
        return a;
    }

    @Test
    public void aboutNamesTheTrialAndOpensSupport() {
        PiActivity a = PiActivityTest.start().get();
        shadowOf(a).clickMenuItem(R.id.action_about);
        idle(0);
        AlertDialog d = (AlertDialog) ((AboutDialogFragmentCustom) a.getSupportFragmentManager()
                .findFragmentByTag("about")).getDialog();
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        // The message contains the lease length in days, which is 30 for this build.
        assertTrue(text, text.contains("30 days"));
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        // The shadow records the neutral button's intent instead of starting another app.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Constants.GOOGLE_PLUS_SUPPORT_URL, view.getDataString());
    }

    @Test
    public void firstStartAndStartsBeforeTheLastDayShowNoDialog() {
        PiActivity first = PiActivityTest.start().get();
        idle(0);
        assertNull(first.getSupportFragmentManager().findFragmentByTag("about"));
        assertNull(first.getSupportFragmentManager().findFragmentByTag("trial"));
        // The first start has no stored install time and opens neither dialog; 29 days less an
        // hour is still before the last day, so again neither opens.
        PiActivity later = startAfter(29 * Constants.DAY_MILLIS - 3600000);
        assertNull(later.getSupportFragmentManager().findFragmentByTag("about"));
        assertNull(later.getSupportFragmentManager().findFragmentByTag("trial"));
    }

    @Test
    public void theLeasesLastDayShowsAboutAndStillLoads() {
        // 30 days less an hour falls on the lease's last day, so About opens, the trial dialog
        // does not, and the server still loads.
        PiActivity a = startAfter(30 * Constants.DAY_MILLIS - 3600000);
        FragmentManager fm = a.getSupportFragmentManager();
        assertNotNull(fm.findFragmentByTag("about"));
        assertNull(fm.findFragmentByTag("trial"));
        assertEquals("http://music.local/", PiActivityTest.loaded(a));
    }

    @Test
    public void afterTheLeaseTheTrialDialogShowsAndNoServerLoads() {
        // 30 days plus an hour is past the lease: the trial dialog opens, no URL was ever loaded,
        // and the expired message fills the empty view.
        PiActivity a = startAfter(30 * Constants.DAY_MILLIS + 3600000);
        FragmentManager fm = a.getSupportFragmentManager();
        TrialDialogFragment trial = (TrialDialogFragment) fm.findFragmentByTag("trial");
        assertTrue(trial.getDialog().isShowing());
        assertNull(fm.findFragmentByTag("about"));
        assertNull(PiActivityTest.loaded(a));
        TextView message = a.findViewById(R.id.web_view_empty);
        assertEquals(a.getString(R.string.dialog_trial_expired), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
    }
}
