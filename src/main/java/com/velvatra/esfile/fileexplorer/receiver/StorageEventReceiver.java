/*
 * On each broadcast, refreshes the shared NetworkMonitor from the currently active network and,
 * while it is connecting, reloads its listener names if none are loaded and the earlier network
 * type check fails.
 */
package com.velvatra.esfile.fileexplorer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvatra.esfile.fileexplorer.network.NetworkMonitor;

public class StorageEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkMonitor mon = NetworkMonitor.getInstance();
        // Read before updateState, so netType holds the monitor's value from before this refresh.
        int netType = mon.getNetworkType();
        mon.updateState(mon.fetchActiveNetwork(context));
        if (mon.isConnecting()) {
            if (!mon.hasListenerNames() && !mon.isNetworkType(netType)) {
                mon.refreshListenerNames(context);
            }
        }
    }
}
