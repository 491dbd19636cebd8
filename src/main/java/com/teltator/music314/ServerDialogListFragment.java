/*
 * Shows the stored hosts as a grid of "host\n  service" entries, next to an edit field. Tapping an
 * entry, or pressing Set, validates the host, saves it as current, tells the listener and
 * dismisses the dialog. Preferences hold a set of hosts under HOSTS_KEY, one description per host
 * under HOST_PREFIX plus host, and the current host under HOST_KEY. The scan button toggles
 * discovery: starting clears the stored hosts. Found services are queued and resolved one at a
 * time, and each resolved IPv4 address is stored with its service name before the grid is
 * refreshed through the Handler. Discovery ends from the button, a timeout, onStop or onDestroy,
 * and posted runnables switch the button and progress bar.
 */
package com.teltator.music314;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

// XX do the discovery again on resume?
public class ServerDialogListFragment extends DialogFragment {
    final static String HOSTS_KEY = "hosts";
    final static String HOST_KEY = "serverDomain";
    final static String HOST_PREFIX = "hostDetails_";
    /**
     * A single helper for this fragment; the scan button, stopDiscovery, onStop and onDestroy all
     * act on it.
     */
    final DiscoveryHelper dhelp = new DiscoveryHelper();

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

        String h = loadCurrentHost();
        setHostInfo(h, loadHostDescription(h));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Kept in a field because updateDiscoveryUiState looks up the scan button and progress bar
        // through it; it must be set before that call.
        topView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_server_list, null);
        // Pass null as the parent view because it's going in the dialog layout
        final EditText hostText = (EditText) topView.findViewById(R.id.text_server);
        final Button scan = (Button) topView.findViewById(R.id.action_scan);
        scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles on isWorking. A new scan first erases every stored host and description;
                // the grid still shows the old entries until the first service resolves and
                // postScanResult reloads it.
                if(dhelp.isWorking()) {
                    dhelp.stop();
                } else {
                    clearHostSet();
                    dhelp.startDiscovery(getActivity());
                }
            }
        });
        // The dialog opens in the idle state, with the "scan" label and a hidden progress bar.
        updateDiscoveryUiState(false);
        Button set = (Button) topView.findViewById(R.id.action_set);
        set.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Raw text is passed through; anything after the first whitespace run is taken as
                // the service description.
                setHostAndExit(hostText.getText().toString());
            }
        });

        GridView gridView = (GridView) topView.findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Requires R.layout.list_item to be a TextView. Its text is a hostInfo string, so
                // parseInfo()[0] is the host shown in the edit field before the whole entry is
                // applied.
                String item = ((TextView) view).getText().toString();
                hostText.setText(parseInfo(item)[0]);
                setHostAndExit(item);
            }
        });
        TextView empty = (TextView) topView.findViewById(R.id.emptyview);
        gridView.setEmptyView(empty);

        // Filled from preferences by updateHostsAdapter, and reloaded after each resolved service.
        hostsAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.list_item, new ArrayList<String>());
        gridView.setAdapter(hostsAdapter);
        updateHostsAdapter();

        // Shows the first word of hostInfo, as set in onAttach or by the first resolved service.
        hostText.setText(getCurrentHost());
        builder.setView(topView);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStop() {
        dhelp.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        dhelp.stop();
        super.onDestroy();
    }

    static boolean hostIsValid(String host) {
        String url = "http://" + host + "/";
        return host.matches("[-a-zA-Z_0-9.:]+") && URLUtil.isValidUrl(url);
    }

    static String[] parseInfo(String info) {
        return info.split("\\s+", 2);
    }

    public String getCurrentHost() {
        return parseInfo(hostInfo)[0];
    }

    /**
     * Host and description go into one editor, so apply() stores them together.
     */
    void addHost(String host, String service) {
        Set<String> newHosts = loadHostSet();
        newHosts.add(host);
        getActivity()
                .getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putStringSet(HOSTS_KEY, newHosts)
                .putString(HOST_PREFIX + host, service)
                .apply();
    }

    /**
     * Only IPv4 results are stored, keyed by the numeric address string; other address types are
     * skipped.
     */
    void addHost(NsdServiceInfo info) {
        if(info.getHost() instanceof Inet4Address) {
            String host = info.getHost().getHostAddress();
            addHost(host, info.getServiceName());
        }
    }

    /**
     * Same IPv4 filter as addHost, so a non-IPv4 result leaves hostInfo unchanged.
     */
    void setHostInfo(NsdServiceInfo info) {
        if(info.getHost() instanceof Inet4Address) {
            String host = info.getHost().getHostAddress();
            setHostInfo(host, info.getServiceName());
        }
    }

    void setHostInfo(String host, String service) {
        hostInfo = hostInfo(host, service);
    }

    /**
     * Produces the grid entry format; parseInfo on the result returns the host and the service
     * again when the service has no leading whitespace.
     */
    static String hostInfo(String host, String service) {
        return host + "\n  " + service;
    }

    /**
     * Descriptions are removed for each host still in the set before the set itself, all in one
     * apply().
     */
    void clearHostSet() {
        Set<String> newHosts = loadHostSet();
        SharedPreferences.Editor editor = getActivity()
                .getPreferences(Context.MODE_PRIVATE).edit();
        for (String h : newHosts)
            editor.remove(HOST_PREFIX + h);
        editor.remove(HOSTS_KEY);
        editor.apply();
    }

    Set<String> loadHostSet() {
        // Copy, so the stored set is not modified in place
        return new TreeSet<String>(getActivity().getPreferences(Context.MODE_PRIVATE)
                .getStringSet(HOSTS_KEY, new TreeSet<String>()));
    }

    /**
     * Falls back to the host string when no description was stored.
     */
    String loadHostDescription(String host) {
        return getActivity().getPreferences(Context.MODE_PRIVATE)
                .getString(HOST_PREFIX + host, host);
    }

    String loadCurrentHost() {
        return getActivity().getPreferences(Context.MODE_PRIVATE)
                .getString(HOST_KEY, "");
    }

    /**
     * Saves only the host part of hostInfo, so setHostInfo must run before this.
     */
    void saveCurrentHost() {
        getActivity().getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putString(HOST_KEY, getCurrentHost())
                .apply();
    }

    /**
     * An invalid host does nothing and the dialog stays open. A valid one takes the typed
     * description if present, otherwise the stored one. The order matters: setHostInfo updates
     * hostInfo, which saveCurrentHost and the listener call read through getCurrentHost.
     */
    void setHostAndExit(String hostInfo) {
        String hs[] = parseInfo(hostInfo);
        if(hostIsValid(hs[0])) {
            String s;
            if( hs.length > 1 && hs[1] != null && !hs[1].equals(""))
                s = hs[1];
            else
                s = loadHostDescription(hs[0]);
            setHostInfo(hs[0], s);
            addHost(hs[0], s);
            saveCurrentHost();
            listener.onDialogPositiveClick(getCurrentHost());
            dismiss();
        }
    }

    /**
     * Preferences are read into a list first, and the adapter's contents are then replaced and
     * sorted case-insensitively while holding the adapter's monitor.
     */
    void updateHostsAdapter() {
        List<String> hostInfos = new ArrayList<>();
        for (String h : loadHostSet())
            hostInfos.add(hostInfo(h, loadHostDescription(h)));
        synchronized (hostsAdapter) {
            hostsAdapter.clear();
            for (String h : hostInfos)
                hostsAdapter.add(h);
            hostsAdapter.sort(String.CASE_INSENSITIVE_ORDER);
        }
        hostsAdapter.notifyDataSetChanged();
    }

    /**
     * INVISIBLE keeps the progress bar's space in the layout, so the dialog does not change size
     * when a scan starts or ends.
     */
    void updateDiscoveryUiState(boolean active) {
        final Button scan = (Button) topView.findViewById(R.id.action_scan);
        final ProgressBar progressScan = (ProgressBar) topView.findViewById(R.id.progress_scan);
        if(active) {
            scan.setText(R.string.stop);
            progressScan.setVisibility(View.VISIBLE);
        } else {
            scan.setText(R.string.scan);
            progressScan.setVisibility(View.INVISIBLE);
        }
    }
    View topView;
    ServerDialogListener listener;

    /**
     * The current host and description in the "host\n  service" form from hostInfo(host, service).
     */
    String hostInfo;

    ArrayAdapter<String> hostsAdapter;
    /**
     * A scan is stopped 10 000 ms after onDiscoveryStarted unless it stops earlier.
     */
    static final int DISCOVERY_TIMEOUT_MILLIS = 10 * 1000;
    final Handler handler = new Handler();
    /**
     * These runnables are posted from discovery and resolve callbacks, so the view and adapter
     * work runs on the Handler's thread.
     */
    final Runnable postScanResult = new Runnable() {
        @Override
        public void run() {
            updateHostsAdapter();
        }
    };
    final Runnable updateDiscoveryUiOff = new Runnable() {
        @Override
        public void run() {
            updateDiscoveryUiState(false);
        }
    };
    final Runnable updateDiscoveryUiOn = new Runnable() {
        @Override
        public void run() {
            updateDiscoveryUiState(true);
        }
    };
    /**
     * One shared instance serves as both the timeout and the stop retry, so
     * removeCallbacks(stopDiscovery) cancels either.
     */
    final Runnable stopDiscovery = new Runnable() {
        @Override
        public void run() {
            dhelp.stop();
        }
    };


    /**
     * nsdManager is non-null from startDiscovery until stop() or a failed start; it gates the
     * queue and the scan button state.
     */
    class DiscoveryHelper {
        final String SERVICE_TYPE = "_mpd._tcp.";
        final String SERVICE_NAME = "";
        /**
         * The head is the service whose resolve is in progress; the others wait for next().
         */
        final List<MyResolveListener> resolveQueue = new ArrayList<>();
        NsdManager nsdManager;
        NsdManager.DiscoveryListener dl;
        int serviceCount;

        void stop() {
            if(nsdManager != null) {
                nsdManager.stopServiceDiscovery(dl);
                // Under the queue's lock, so next() cannot see nsdManager cleared half way.
                synchronized (resolveQueue) {
                    nsdManager = null;
                    resolveQueue.clear();
                }
            }
        }

        public boolean isWorking() {
            return nsdManager != null;
        }

        /**
         * Restarting stops the running scan first, so only one discovery listener is registered at
         * a time.
         */
        public void startDiscovery(Context ctx) {
            if(nsdManager != null)
                stop();

            nsdManager = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
            dl = new NsdManager.DiscoveryListener() {
                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    // Discovery never started, so there is nothing to stop. Clearing nsdManager
                    // lets the scan button start again.
                    nsdManager = null;
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    if(nsdManager != null) {
                        // Retries stop() after 1000 ms through stopDiscovery while discovery is
                        // still marked running.
                        handler.postDelayed(stopDiscovery, 1000);
                    }
                }

                @Override
                public void onDiscoveryStarted(String regType) {
                    handler.post(updateDiscoveryUiOn);
                    // The timeout is armed only once discovery has actually started.
                    handler.postDelayed(stopDiscovery, DISCOVERY_TIMEOUT_MILLIS);
                }

                @Override
                public void onServiceFound(NsdServiceInfo service) {
                    // A copy, as stop() may clear nsdManager on the main thread.
                    NsdManager manager = nsdManager;
                    if(manager != null
                            && service.getServiceType().equals(SERVICE_TYPE)
                            && service.getServiceName().contains(SERVICE_NAME)) {
                        MyResolveListener mrl = new MyResolveListener();
                        mrl.service = service;
                        // Services are resolved one at a time
                        synchronized (resolveQueue) {
                            // A resolve is started here only when this entry became the head of an
                            // empty queue; otherwise next() starts it when its turn comes.
                            resolveQueue.add(mrl);
                            if (resolveQueue.size() == 1)
                                manager.resolveService(mrl.service, mrl);
                        }
                    }
                }

                @Override
                public void onServiceLost(NsdServiceInfo service) {
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    // Cancels a pending timeout or retry, so it cannot stop a later scan.
                    handler.removeCallbacks(stopDiscovery);
                    handler.post(updateDiscoveryUiOff);
                }
            };
            Log.d("pi discovery", "starting discovery");
            serviceCount = 0;
            // Drops a stop still pending from an earlier scan before the new discovery begins.
            handler.removeCallbacks(stopDiscovery);
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, dl);
        }

        class MyResolveListener implements NsdManager.ResolveListener {
            NsdServiceInfo service;

            /**
             * Removes the finished head and starts the next one. With queue [A, B], A finishing
             * leaves [B] and resolves B; B finishing leaves it empty. After stop() the queue is
             * already empty, so this returns at once.
             */
            void next() {
                synchronized (resolveQueue) {
                    // The queue is emptied when discovery stops
                    if (resolveQueue.isEmpty())
                        return;
                    resolveQueue.remove(0);
                    if (resolveQueue.size() > 0 && nsdManager != null) {
                        MyResolveListener mrl = resolveQueue.get(0);
                        nsdManager.resolveService(mrl.service, mrl);
                    }
                }
            }

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // A failed resolve still advances the queue, so later services are not held up.
                next();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // Results are dropped once the fragment is detached, since preferences are reached
                // through the activity.
                if (getActivity() != null) {
                    addHost(serviceInfo);
                    handler.post(postScanResult);
                    // The first resolved service of a scan becomes hostInfo, provided it is IPv4,
                    // but is not saved as the current host until setHostAndExit.
                    if (serviceCount++ == 0) {
                        setHostInfo(serviceInfo);
                    }
                }
                // Called even when detached, so the queue keeps moving until discovery stops.
                next();
            }
        }

    }

}
