/*
 * Checks how a host reaches the web view and the preferences through the server list dialog, which
 * is opened from the toolbar menu, and through the simpler ServerDialogFragment, which is shown
 * directly. The tests drive discovery of "_mpd._tcp." services by hand: they take the listeners
 * the dialog registered with ShadowNsdManager and call its found, resolved and failure callbacks,
 * then idle the main looper so that posted work runs. Results are read from the grid's adapter,
 * from the stored "serverDomain", "hosts" and "hostDetails_" keys, and from the URL that
 * PiActivityTest.loaded reports.
 */
package com.teltator.music314;

import static com.teltator.music314.PiActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Both server dialogs, opened on the running PiActivity; the test plays the network's part through
 * Robolectric's NsdManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDialogsTest {
    /**
     * The shadow files listeners under this exact string, trailing dot included.
     */
    static final String MPD = "_mpd._tcp.";

    static Dialog openServers(PiActivity a) {
        // The menu item opens the list dialog under the tag "server", and idle(0) runs the
        // fragment transaction so that the dialog exists.
        shadowOf(a).clickMenuItem(R.id.action_servers);
        idle(0);
        return ((ServerDialogListFragment) a.getSupportFragmentManager()
                .findFragmentByTag("server")).getDialog();
    }

    static void type(Dialog d, String host) {
        ((TextView) d.findViewById(R.id.text_server)).setText(host);
        // Fills in the host field and presses the set button, as a user would.
        d.findViewById(R.id.action_set).performClick();
    }

    static ShadowNsdManager nsd(PiActivity a) {
        // The shadow of the activity's system NsdManager, which records the discovery and resolve
        // listeners that were registered.
        return shadowOf((NsdManager) a.getSystemService(Context.NSD_SERVICE));
    }

    static boolean discovering(PiActivity a) {
        List<NsdManager.DiscoveryListener> listeners = nsd(a).getDiscoveryListeners(MPD);
        // A null list and an empty list both count as no scan running.
        return listeners != null && !listeners.isEmpty();
    }

    static NsdServiceInfo service(String name) {
        // An unresolved service with only a name and a type; the shadow's resolve listeners are
        // keyed by this object.
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(MPD);
        return info;
    }

    /** The network finds a service and answers its resolve with an address that names itself. */
    static void found(PiActivity a, NsdServiceInfo info) {
        // Calls the first registered discovery listener, so it throws if no scan has registered
        // one.
        nsd(a).getDiscoveryListeners(MPD).get(0).onServiceFound(info);
    }

    static void resolve(PiActivity a, NsdServiceInfo info, InetAddress host) {
        // The reply is a new object with the same name plus a host, the shape a system resolve
        // returns.
        NsdServiceInfo resolved = service(info.getServiceName());
        resolved.setHost(host);
        // This only works once the dialog has asked to resolve this exact info; otherwise the
        // listener lookup fails.
        nsd(a).getResolveListeners(info).get(0).onServiceResolved(resolved);
        idle(0);
    }

    static InetAddress loopback(String name, int last) throws Exception {
        // Builds an IPv4 loopback address that carries the given host name, so no name lookup is
        // made.
        return InetAddress.getByAddress(name, new byte[] { 127, 0, 0, (byte) last });
    }

    static String[] grid(Dialog d) {
        GridView grid = d.findViewById(R.id.gridview);
        // Reads the labels through the adapter, so the grid does not need to be laid out.
        String[] items = new String[grid.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = (String) grid.getAdapter().getItem(i);
        return items;
    }

    @Test
    public void typedHostIsStoredRememberedAndLoaded() {
        PiActivity a = PiActivityTest.start().get();
        Dialog d = openServers(a);
        // A typed host becomes the server domain and joins the remembered set; with no other name,
        // its details entry repeats the host itself.
        type(d, "music.local:6600");
        idle(0);
        assertEquals("http://music.local:6600/", PiActivityTest.loaded(a));
        assertEquals("music.local:6600", PiActivityTest.prefs().getString("serverDomain", ""));
        assertEquals(Collections.singleton("music.local:6600"),
                PiActivityTest.prefs().getStringSet("hosts", null));
        assertEquals("music.local:6600",
                PiActivityTest.prefs().getString("hostDetails_music.local:6600", ""));
        assertFalse(d.isShowing());
    }

    @Test
    public void invalidHostsLeaveTheDialogOpen() {
        PiActivity a = PiActivityTest.start().get();
        Dialog d = openServers(a);
        // An empty host and a host with a path are both refused, and neither closes the dialog nor
        // stores or loads anything.
        for (String bad : new String[] { "", "music.local/path" }) {
            type(d, bad);
            idle(0);
            assertTrue(bad, d.isShowing());
        }
        assertEquals(PiActivityTest.TIPS, PiActivityTest.loaded(a));
        assertFalse(PiActivityTest.prefs().contains("serverDomain"));
    }

    @Test
    public void rememberedHostIsPickedFromTheGrid() {
        PiActivityTest.prefs().edit()
                .putStringSet("hosts", new HashSet<>(Arrays.asList("kitchen.local")))
                .putString("hostDetails_kitchen.local", "Kitchen").commit();
        PiActivity a = PiActivityTest.start().get();
        Dialog d = openServers(a);
        GridView grid = d.findViewById(R.id.gridview);
        assertEquals(View.GONE, d.findViewById(R.id.emptyview).getVisibility());
        // Passing no recycled view makes the adapter build the cell: the host, a newline, two
        // spaces, then the stored details.
        TextView item = (TextView) grid.getAdapter().getView(0, null, grid);
        assertEquals("kitchen.local\n  Kitchen", item.getText().toString());
        // Picking a remembered host loads it, closes the dialog and leaves its stored details
        // unchanged.
        grid.performItemClick(item, 0, 0);
        idle(0);
        assertEquals("http://kitchen.local/", PiActivityTest.loaded(a));
        assertEquals("Kitchen", PiActivityTest.prefs().getString("hostDetails_kitchen.local", ""));
        assertFalse(d.isShowing());
    }

    @Test
    public void emptyGridShowsItsText() {
        Dialog d = openServers(PiActivityTest.start().get());
        // With no remembered hosts the adapter is empty and the grid's empty view shows.
        assertEquals(0, grid(d).length);
        assertEquals(View.VISIBLE, d.findViewById(R.id.emptyview).getVisibility());
    }

    @Test
    public void scanListsResolvedIpv4ServersOneResolveAtATime() throws Exception {
        PiActivityTest.prefs().edit()
                .putStringSet("hosts", new HashSet<>(Arrays.asList("old.local"))).commit();
        PiActivity a = PiActivityTest.start().get();
        Dialog d = openServers(a);
        Button scan = d.findViewById(R.id.action_scan);
        assertEquals(View.INVISIBLE, d.findViewById(R.id.progress_scan).getVisibility());
        // Starting a scan changes the button to Stop, shows the spinner and removes the remembered
        // hosts, so old.local does not appear in the grid afterwards.
        scan.performClick();
        idle(0);
        assertEquals(a.getString(R.string.stop), scan.getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.progress_scan).getVisibility());
        assertFalse(PiActivityTest.prefs().contains("hosts"));

        NsdServiceInfo living = service("Living room");
        NsdServiceInfo attic = service("Attic");
        NsdServiceInfo v6 = service("Six");
        found(a, living);
        found(a, attic);
        found(a, v6);
        // While the first service is resolving, the second has no resolve listener yet.
        assertNull(nsd(a).getResolveListeners(attic));
        // Each finished resolve lets the dialog start the next one, which is why resolving attic
        // finds a listener.
        resolve(a, living, loopback("living", 2));
        resolve(a, attic, loopback("attic", 3));
        // A 16-byte address is IPv6, and its service stays out of the grid.
        resolve(a, v6, InetAddress.getByAddress("six", new byte[16]));
        assertEquals(Arrays.asList("127.0.0.2\n  Living room", "127.0.0.3\n  Attic"),
                Arrays.asList(grid(d)));

        // Pressing the button again stops discovery, brings back the Scan label and hides the
        // spinner.
        scan.performClick();
        idle(0);
        assertEquals(a.getString(R.string.scan), scan.getText().toString());
        assertEquals(View.INVISIBLE, d.findViewById(R.id.progress_scan).getVisibility());
        assertFalse(discovering(a));
    }

    @Test
    public void scanStopsByItselfAfterTenSeconds() {
        PiActivity a = PiActivityTest.start().get();
        Dialog d = openServers(a);
        Button scan = d.findViewById(R.id.action_scan);
        scan.performClick();
        // Discovery is still running 100 ms before DISCOVERY_TIMEOUT_MILLIS and has stopped 100 ms
        // after it, with the button's label back to Scan.
        idle(ServerDialogListFragment.DISCOVERY_TIMEOUT_MILLIS - 100);
        assertTrue(discovering(a));
        idle(200);
        assertFalse(discovering(a));
        assertEquals(a.getString(R.string.scan), scan.getText().toString());
    }

    /** The system drops a listener whose start failed, then tells it so. */
    static void failToStart(PiActivity a) {
        // The listener is taken before reset, because reset clears every listener the shadow
        // holds.
        NsdManager.DiscoveryListener listener = nsd(a).getDiscoveryListeners(MPD).get(0);
        ShadowNsdManager.reset();
        listener.onStartDiscoveryFailed(MPD, NsdManager.FAILURE_INTERNAL_ERROR);
    }

    @Test
    public void aScanThatFailsToStartCanBeStartedAgain() {
        PiActivity a = PiActivityTest.start().get();
        Button scan = openServers(a).findViewById(R.id.action_scan);
        scan.performClick();
        failToStart(a);
        // The second press has to register a new discovery, which fails if the dialog still counts
        // the failed start as a running scan.
        scan.performClick();
        assertTrue(discovering(a));
    }

    @Test
    public void simplerDialogScansAgainAfterAFailedStartAndIgnoresLateCallbacks() {
        PiActivity a = PiActivityTest.start().get();
        ServerDialogFragment f = new ServerDialogFragment();
        // The simpler dialog is shown directly under its own tag rather than from the menu.
        f.show(a.getSupportFragmentManager(), "plain");
        idle(0);
        View scan = f.getDialog().findViewById(R.id.action_scan);
        scan.performClick();
        failToStart(a);
        scan.performClick();
        // The listener of the restarted scan, which the test keeps for use after dismissal.
        NsdManager.DiscoveryListener listener = nsd(a).getDiscoveryListeners(MPD).get(0);

        // After dismissal, a found service and a stop failure on the old listener start no resolve
        // and do not throw.
        f.dismiss();
        idle(0);
        NsdServiceInfo pi = service("Pi");
        listener.onServiceFound(pi);
        listener.onStopDiscoveryFailed(MPD, NsdManager.FAILURE_INTERNAL_ERROR);
        assertNull(nsd(a).getResolveListeners(pi));
    }

    @Test
    public void simplerDialogSuggestsScansAndHandsTheTextOn() throws Exception {
        PiActivityTest.prefs().edit()
                .putStringSet("hosts", new HashSet<>(Arrays.asList("kitchen.local"))).commit();
        PiActivity a = PiActivityTest.start().get();
        ServerDialogFragment f = new ServerDialogFragment();
        f.show(a.getSupportFragmentManager(), "plain");
        idle(0);
        AlertDialog d = (AlertDialog) f.getDialog();
        AutoCompleteTextView text = d.findViewById(R.id.text_server);
        // The field's suggestions come from the remembered hosts.
        assertEquals("kitchen.local", text.getAdapter().getItem(0));

        d.findViewById(R.id.action_scan).performClick();
        NsdServiceInfo pi = service("Pi");
        found(a, pi);
        resolve(a, pi, loopback("pi", 4));
        // After the resolve, the field holds only the first letter of the resolved host name,
        // while the full name "pi" joins the remembered hosts.
        assertEquals("p", text.getText().toString());
        assertTrue(PiActivityTest.prefs().getStringSet("hosts", null).contains("pi"));

        text.setText("music.local");
        // The positive button passes the field's text to the activity, which loads it and
        // remembers it, and the fragment is removed.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("http://music.local/", PiActivityTest.loaded(a));
        assertTrue(PiActivityTest.prefs().getStringSet("hosts", null).contains("music.local"));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("plain"));
    }
}
