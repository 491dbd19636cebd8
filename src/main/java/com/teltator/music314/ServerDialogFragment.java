/*
 * Lets the user type or pick a server host, with autocomplete suggestions drawn from a host set
 * stored under "hosts" in the activity's private preferences. onAttach binds the host activity as
 * the listener and reads the saved "serverDomain". The scan button starts network service
 * discovery through DiscoveryHelper. Each resolved service adds its host name to the stored set,
 * and the first one found also replaces serverDomain. A Runnable posted to the fragment's Handler
 * then refreshes the suggestions on the Handler's thread. On OK, a host that passes myHostIsValid
 * is added to the set, and the typed text is passed to the listener in every case; discovery is
 * stopped in onStop and onDestroy.
 */
package com.teltator.music314;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class ServerDialogFragment extends DialogFragment {
    /**
     * Set in onAttach; the cast there makes attaching fail with ClassCastException unless the
     * activity implements ServerDialogListener.
     */
    ServerDialogListener listener;
    /**
     * Starts as the saved value or "", is overwritten with the typed text on OK (valid or not),
     * and with the first resolved host of a scan.
     */
    String serverDomain;
    AutoCompleteTextView serverText;

    /**
     * Created in onCreateDialog, so updateHostsAdapter and postScanResult must not run before the
     * dialog is built.
     */
    ArrayAdapter<String> hostsAdapter;
    final DiscoveryHelper dhelp = new DiscoveryHelper();

    public String getCurrentHost() {
        return serverDomain;
    }

    static boolean myHostIsValid(String host) {
        String url = "http://" + host + "/";
        return host.matches("[-a-zA-Z_0-9.]+") && URLUtil.isValidUrl(url);
    }

    /**
     * The TreeSet copy is in natural, case-sensitive order, and is empty when the key was never
     * written.
     */
    Set<String> loadHostSet(Activity act) {
        // Copy, so the stored set is not modified in place
        return new TreeSet<String>(act.getPreferences(Context.MODE_PRIVATE)
                .getStringSet("hosts", new TreeSet<String>()));
    }

    /**
     * commit() writes synchronously, so a following loadHostSet already sees the new set.
     */
    void saveHostSet(Activity act, Set hs) {
        act.getPreferences(Context.MODE_PRIVATE).edit().putStringSet("hosts", hs).commit();
    }

    /**
     * Reloads the stored set and re-sorts it case-insensitively: the TreeSet yields "Beta, alpha",
     * since uppercase sorts first, but the adapter shows "alpha, Beta".
     */
    void updateHostsAdapter() {
        hostsAdapter.clear();
        hostsAdapter.addAll(loadHostSet(getActivity()));
        hostsAdapter.sort(String.CASE_INSENSITIVE_ORDER);
    }

    /* Override the Fragment.onAttach() method to instantiate the ServerDialogListener */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ServerDialogListener so we can send events to the host
            listener = (ServerDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString());
        }
        // "" when no host has been saved.
        serverDomain = activity.getPreferences(Context.MODE_PRIVATE)
                .getString("serverDomain", "");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View topView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_server, null);
        // Pass null as the parent view because its going in the dialog layout
        serverText = (AutoCompleteTextView) topView.findViewById(R.id.text_server);
        Button scan = (Button) topView.findViewById(R.id.action_scan);
        // Pressing again while a scan runs has no effect, because startDiscovery returns early
        // while nsdManager is set.
        scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dhelp.startDiscovery(getActivity());
            }
        });

        // Starts empty and is filled from preferences right away by updateHostsAdapter.
        hostsAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, new ArrayList<String>());
        updateHostsAdapter();

        serverText.setAdapter(hostsAdapter);
        // Suggestions appear after one typed character; postScanResult relies on this to open the
        // list.
        serverText.setThreshold(1);
        serverText.setText(serverDomain);
        builder.setView(topView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Read before validation, so an invalid entry still becomes serverDomain
                        // and reaches the listener.
                        serverDomain = serverText.getText().toString();
                        if (myHostIsValid(serverDomain)) {
                            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                            // Same copy-then-store step as loadHostSet and saveHostSet, done
                            // inline with the preferences object.
                            Set<String> current = new TreeSet<String>(
                                    prefs.getStringSet("hosts", new TreeSet<String>()));
                            current.add(serverDomain);
                            prefs.edit().putStringSet("hosts", current).commit();
                        }
                        listener.onDialogPositiveClick(
                                ServerDialogFragment.this.getCurrentHost());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Empty handler; AlertDialog dismisses the dialog after any button click.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStop() {
        // stop() is a no-op once nsdManager is null, so the second call from onDestroy does
        // nothing.
        dhelp.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        dhelp.stop();
        super.onDestroy();
    }

    /**
     * Holds at most one running discovery: nsdManager is non-null exactly while a scan is
     * considered active.
     */
    class DiscoveryHelper {
        final String SERVICE_TYPE = "_mpd._tcp.";
        final String SERVICE_NAME = "";
        NsdManager nsdManager;
        NsdManager.DiscoveryListener dl;
        /**
         * Counts services resolved since the last startDiscovery, so that only the first one sets
         * serverDomain.
         */
        int serviceCount;

        void stop() {
            if(nsdManager != null) {
                nsdManager.stopServiceDiscovery(dl);
                nsdManager = null;
            }
        }

        public void startDiscovery(Context ctx) {
            if(nsdManager != null)
                return;
            nsdManager = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
            // A new listener is made for each scan and kept in dl, because stop() must pass the
            // same listener to stopServiceDiscovery.
            dl = new NsdManager.DiscoveryListener() {
                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    // Discovery never started, so there is nothing to stop. Clearing nsdManager
                    // lets the next scan press start again.
                    nsdManager = null;
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    // stop() has already cleared nsdManager then.
                    if (nsdManager != null)
                        nsdManager.stopServiceDiscovery(this);
                }

                @Override
                public void onDiscoveryStarted(String regType) {
                }

                @Override
                public void onServiceFound(NsdServiceInfo service) {
                    // A copy, as stop() may clear nsdManager on the main thread. A service found
                    // after stop() is ignored.
                    NsdManager manager = nsdManager;
                    if (manager != null
                            && service.getServiceType().equals(SERVICE_TYPE)
                            && service.getServiceName().contains(SERVICE_NAME)) {
                        // A new resolve listener for each found service; all resolves share
                        // serviceCount and the stored host set.
                        manager.resolveService(service, new MyResolveListener());
                    }
                }

                @Override
                public void onServiceLost(NsdServiceInfo service) {
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                }
            };
            // Reset before discovery starts, so the first resolved service of this scan is counted
            // as the first.
            serviceCount = 0;
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, dl);
        }

        class MyResolveListener implements NsdManager.ResolveListener {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // A resolve can finish after the fragment is detached. Results are dropped then.
                // The activity is read once, as this may run off the main thread.
                Activity act = getActivity();
                if(act == null)
                    return;
                Set<String> newHosts = loadHostSet(act);
                // The host name is saved even if it repeats; the set keeps a single copy.
                newHosts.add(serviceInfo.getHost().getHostName());
                saveHostSet(act, newHosts);
                // Only the first resolved service of a scan chooses serverDomain; later ones are
                // only added to the suggestions.
                if (serviceCount == 0)
                    serverDomain = serviceInfo.getHost().getHostName();
                ++serviceCount;
                // UI changes run through the Handler rather than in this callback.
                handler.post(postScanResult);
            }
        }

    }

    /**
     * A Handler built without a Looper binds to the Looper of the thread that constructs the
     * fragment.
     */
    final Handler handler = new Handler();
    final Runnable postScanResult = new Runnable() {
        @Override
        public void run() {
            updateHostsAdapter();
            // Typing the first letter makes the suggestion list show up
            serverText.setText(serverDomain.substring(0, 1));
        }
    };


}
