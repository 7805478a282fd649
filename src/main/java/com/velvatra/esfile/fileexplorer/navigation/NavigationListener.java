package com.velvatra.esfile.fileexplorer.navigation;

/**
 * Told by NetworkMonitor when the network connection changes; known by name.
 */
public interface NavigationListener {
    String getName();

    void onNetworkChanged();
}
