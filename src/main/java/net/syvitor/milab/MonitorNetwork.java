/*
 * Tracks the type of the device's default network and broadcasts "MILab.Status.Network" with
 * status "connect" when the type changes or "lost" when the connection goes away. On API 26 and
 * higher it listens through a default-network callback. On earlier versions it listens through a
 * CONNECTIVITY_ACTION receiver. Both paths share networkType, where "" means no network. Both also
 * send a stop-uploading intent when the new network is not Wi-Fi, an upload is busy and cellular
 * uploads are off in the preferences. The constructor registers right away, and stop() removes
 * whichever listener start() chose. PingTest is a separate background reachability check that
 * reports its result to an asyncPingListener.
 */
package net.syvitor.milab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class MonitorNetwork {
    private final String TAG = "MonitorNetwork";
    private final Context thisContext;
    private final ConnectivityManager connectivityManager;
    /**
     * Holds "" when disconnected, otherwise "WIFI", a mobile subtype name (before API 26) or a
     * transport token (API 26 and higher). Each event is compared against it so that only real
     * changes are broadcast.
     */
    String networkType = "";
    /**
     * Scratch slot for the most recently detected type; it is null while no transport has been
     * found.
     */
    private String availNetwork = null;
    /**
     * Read once in the constructor, so preference changes made later are only seen by a new
     * instance.
     */
    private boolean cellular_upload;
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A null active network or one that is not connected counts as lost.
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                Log.e(TAG, "lost connection");
                networkType = "";
                updateNetworkCondition("lost");
            } else {
                // Wi-Fi is reported as "WIFI"; any other network is reported by its subtype name,
                // such as the radio technology of a mobile link.
                availNetwork = activeNetwork.getTypeName().equals("WIFI") ? "WIFI" : activeNetwork.getSubtypeName();
                // Repeated connectivity broadcasts that report the same type send nothing.
                if (!networkType.equals(availNetwork)) {
                    networkType = availNetwork;
                    if (!networkType.equals("WIFI") && !cellular_upload && StatusVariable.uploadBusy)
                        context.sendBroadcast(new Intent("MILab.ItemDetailActivity.StopUploading"));
                    updateNetworkCondition("connect");
                }
            }
        }
    };
    private ConnectivityManager.NetworkCallback networkCallback;

    MonitorNetwork(Context context) {
        this.thisContext = context;
        connectivityManager = (ConnectivityManager) thisContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Defaults to false, so uploads over non-Wi-Fi networks are stopped unless the user turned
        // this preference on.
        cellular_upload = PreferenceManager.getDefaultSharedPreferences(thisContext).getBoolean("key_upload_cellular", false);
        start();
    }

    private void start() {
        // The same SDK check is used in stop(), so the listener that gets unregistered is always
        // the one registered here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    // updateNetworkType returns true only when the type differs from networkType,
                    // so repeated callbacks for an unchanged network broadcast nothing.
                    if (updateNetworkType(networkCapabilities)) {
                        updateNetworkCondition("connect");
                        // A new default network that is not Wi-Fi stops an upload, as below.
                        if (!networkType.equals("WIFI") && !cellular_upload && StatusVariable.uploadBusy)
                            thisContext.sendBroadcast(new Intent("MILab.ItemDetailActivity.StopUploading"));
                    }
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    if (updateNetworkType(networkCapabilities)) {
                        updateNetworkCondition("connect");
                        if (!networkType.equals("WIFI") && !cellular_upload && StatusVariable.uploadBusy)
                            thisContext.sendBroadcast(new Intent("MILab.ItemDetailActivity.StopUploading"));
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // Resetting to "" makes the next onAvailable count as a change whatever its
                    // type.
                    networkType = "";
                    updateNetworkCondition("lost");
                }
            };
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            thisContext.registerReceiver(networkReceiver, intentFilter);
        }
    }

    void stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } else {
            thisContext.unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Reads the transport name out of NetworkCapabilities.toString() and stores it in networkType
     * if it differs, returning whether it changed.
     */
    private boolean updateNetworkType(NetworkCapabilities networkCapabilities) {
        String strCapa = networkCapabilities.toString();
        // Splitting on spaces, colons and brackets turns "[ Transports: WIFI Capabilities: ..."
        // into "", "", "Transports", "", "WIFI", ..., because the colon followed by a space leaves
        // an empty token. The name is therefore two places after "Transports".
        String[] res = strCapa.split("[ :\\[\\]]");
        int i = 0;
        availNetwork = null;
        // If "Transports" appears more than once, the last match wins.
        for (i = 0; i < res.length; i++) {
            if (res[i].equals("Transports")) {
                availNetwork = res[i + 2];
            }
        }
        // With no transport found, networkType is left as it was and false is returned.
        if (availNetwork != null && !networkType.equals(availNetwork)) {
            networkType = availNetwork;
            return true;
        } else
            return false;
    }

    /**
     * Sends the status in the "status" extra, which is either "connect" or "lost".
     */
    private void updateNetworkCondition(String status) {
        Intent intent = new Intent("MILab.Status.Network");
        intent.putExtra("status", status);
        this.thisContext.sendBroadcast(intent);
    }

    public interface asyncPingListener {
        void getResult(boolean m);
    }

    /**
     * Runs the pings in doInBackground on a worker thread and hands the result to the listener in
     * onPostExecute on the main thread.
     */
    public static class PingTest extends AsyncTask<Void, Void, Boolean> {
        private asyncPingListener listener;
        private boolean pingResult;

        PingTest(asyncPingListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // "timeout 0.5" cuts each ping run off after half a second, and any output line
                // containing "icmp", as ping's reply lines do, counts as reachable.
                Process process = Runtime.getRuntime().exec("timeout 0.5 ping www.google.com");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String str = "";
                while ((str = bufferedReader.readLine()) != null) {
                    if (str.contains("icmp")) {
                        pingResult = true;
                        break;
                    }
                }
                // The second host is only tried when the first produced no reply line.
                if (!pingResult) {
                    process = Runtime.getRuntime().exec("timeout 0.5 ping baidu.com");
                    bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    while ((str = bufferedReader.readLine()) != null) {
                        if (str.contains("icmp")) {
                            pingResult = true;
                            break;
                        }
                    }
                }
                process.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return pingResult;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            listener.getResult(aBoolean);
        }
    }
}
