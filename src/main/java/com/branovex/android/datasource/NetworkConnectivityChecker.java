/*
 * Reports connectivity as the active network being connected and, when a host name is given, that
 * host also resolving through DNS. With a null host name only the platform's network state is
 * checked.
 */
package com.branovex.android.datasource;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkConnectivityChecker implements ConnectivityChecker {
    private final ConnectivityManager connectivityManager;
    private final String hostName;

    public NetworkConnectivityChecker(Context context, String hostName) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.hostName = hostName == null ? null : hostName;
    }

    @Override
    public boolean isConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean connected = activeNetwork != null  && activeNetwork.isConnected();
        // The name lookup runs only after the platform reports a connection, and it blocks the
        // calling thread until DNS answers or fails.
        if (connected && hostName != null) {
            connected = canResolveHost();
        }
        return connected;
    }

    private boolean canResolveHost() {
        try {
            String ip = InetAddress.getByName(hostName).getHostAddress();
            // An address with no text is counted as no connectivity, the same as an unknown host.
            if (ip == null || ip.equals("")) {
                Log.w("ConnectivityCheck", "Unable to resolve host " + hostName + ", assuming no connectivity.");
                return false;
            }
        } catch (UnknownHostException e) {
            Log.w("ConnectivityCheck", "Unknown host " + hostName + ", assuming no connectivity.");
            return false;
        }
        return true;
    }
}
