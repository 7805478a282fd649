/*
 * Tracks the device's active network type and state, plus a list of listeners. register seeds that
 * state from ConnectivityManager and registers a broadcast receiver for Wi-Fi state and
 * connectivity changes on the application context. updateState is the only method that assigns
 * type and state, and the query methods read only those cached values, so they reflect whatever
 * was last passed to updateState. refreshListenerNames notifies every registered listener and
 * records its name. The static helpers find the device's IP address from Wi-Fi info or, when Wi-Fi
 * reports none and Ethernet is active, from an interface whose name starts with eth.
 */
package com.velvatra.esfile.fileexplorer.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velvatra.esfile.fileexplorer.navigation.NavigationListener;
import com.velvatra.esfile.fileexplorer.receiver.StorageEventReceiver;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkMonitor {
    /**
     * Created on the first getInstance call; the constructor is private, so getInstance is the
     * only place a NetworkMonitor is made.
     */
    private static NetworkMonitor instance;
    private StorageEventReceiver receiver;
    /**
     * Sentinel type stored by updateState when there is no active network; isConnecting compares
     * against it.
     */
    private static int noNetworkType = -1;
    private int networkType;
    /**
     * Null whenever networkType holds the no-network sentinel.
     */
    private NetworkInfo.State networkState;
    private List<NavigationListener> listeners = new ArrayList();
    /**
     * Rebuilt by refreshListenerNames from the listeners' getName values; removeListenerName drops
     * one entry.
     */
    private List<String> listenerNames = new ArrayList();

    private NetworkMonitor() {
        this.receiver = new StorageEventReceiver();
    }

    public static NetworkMonitor getInstance() {
        return instance == null ? (NetworkMonitor.instance = new NetworkMonitor()) : NetworkMonitor.instance;
    }

    public static byte[] getIpAddressBytes(Context context) {
        WifiInfo connectionInfo;
        int ipAddress;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            connectionInfo = wifiManager.getConnectionInfo();
            ipAddress = connectionInfo.getIpAddress();
        } else {
            // Without a WifiManager the address is treated as 0, the same as Wi-Fi having no
            // address, so the Ethernet fallback is still tried.
            ipAddress = 0;
        }
        if (ipAddress == 0 && isEthernetConnected(context)) {
            String localIpAddress = getLocalIpAddress();
            if (localIpAddress != null) {
                try {
                    return InetAddress.getByName(localIpAddress).getAddress();
                } catch (UnknownHostException e) {
                }
            }
        }
        // WifiInfo packs the first octet into the low byte, for example 0x0501A8C0 for
        // 192.168.1.5. Reversing the bytes on a little-endian host gives 0xC0A80105, so
        // toByteArray emits the first octet first.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }
        return BigInteger.valueOf((long) ipAddress).toByteArray();
    }

    public static boolean isEthernetConnected(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network counts as not connected.
        return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET && activeNetworkInfo.isConnected();
    }

    // First non-loopback IPv4 address of an Ethernet interface.
    public static String getLocalIpAddress() {
        try {
            // Interfaces and addresses are scanned in the order the platform enumerates them; the
            // first match wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.getName().startsWith("eth")) {
                    for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                        if (!inetAddress.isLoopbackAddress()) {
                            String sAddr = inetAddress.getHostAddress();
                            // IPv6 text forms always contain ':', so an address without one is
                            // taken as IPv4.
                            boolean isIPv4 = sAddr.indexOf(':') < 0;
                            if (isIPv4)
                                return sAddr;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }


    public void addListener(NavigationListener navigationListener) {
        this.listeners.add(navigationListener);
    }

    /**
     * A SecurityException, raised for example when the network-state permission is missing,
     * becomes null, which updateState treats as no network.
     */
    public NetworkInfo fetchActiveNetwork(Context context) {
        try {
            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    public int getNetworkType() {
        return this.networkType;
    }

    public boolean isNetworkType(int type) {
        return this.networkType == type;
    }

    /**
     * Only TYPE_WIFI or TYPE_ETHERNET in the CONNECTED state counts; every other transport
     * reports false.
     */
    public boolean isConnected() {
        if (this.networkType == ConnectivityManager.TYPE_WIFI && this.networkState == NetworkInfo.State.CONNECTED) {
            return true;
        }
        if (this.networkType != ConnectivityManager.TYPE_ETHERNET || this.networkState != NetworkInfo.State.CONNECTED) {
            return false;
        }
        return true;
    }

    /**
     * Unlike isConnected, this accepts any transport type, and it is also true while the state is
     * still CONNECTING.
     */
    public boolean isConnecting() {
        if (this.networkType != noNetworkType && (this.networkState == NetworkInfo.State.CONNECTED || this.networkState == NetworkInfo.State.CONNECTING)) {
            return true;
        }
        return false;
    }

    public boolean hasListenerNames() {
        return this.listenerNames.size() > 0;
    }

    /**
     * Does nothing when no listeners are registered, leaving any earlier names in place. Otherwise
     * it clears the names and calls onNetworkChanged on each listener in the order they were
     * added, recording each name.
     */
    public void refreshListenerNames(Context context) {
        if (this.listeners.size() > 0) {
            this.listenerNames.clear();
            for (NavigationListener navigationListener : this.listeners) {
                this.listenerNames.add(navigationListener.getName());
                navigationListener.onNetworkChanged();
            }
        }
    }

    public void register(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Seeds the cached type and state from the current active network, so the queries are
        // valid before the first broadcast arrives.
        getInstance().updateState(getInstance().fetchActiveNetwork(context));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered on the application context, so the receiver is not tied to the lifetime of
        // the passed activity or service.
        applicationContext.registerReceiver(this.receiver, intentFilter);
    }

    public void removeListener(NavigationListener navigationListener) {
        // Removes the first entry equal to this listener's name, then the listener itself.
        removeListenerName(navigationListener.getName());
        this.listeners.remove(navigationListener);
    }

    public void removeListenerName(String name) {
        this.listenerNames.remove(name);
    }

    /**
     * A null NetworkInfo resets both fields to the no-network values; otherwise both are copied
     * from it.
     */
    public void updateState(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            this.networkType = noNetworkType;
            this.networkState = null;
            return;
        }
        this.networkType = networkInfo.getType();
        this.networkState = networkInfo.getState();
    }
}
