/*
 * Finds the Wi-Fi hotspot's local address and state. It either scans the network interfaces or
 * calls WifiManager methods by reflection, and AppSettings flags choose which. Address scanning
 * gathers site-local addresses from interfaces that are up and not loopback. It then picks, in
 * order of preference, the 192.168.43. subnet, any 192.168. address, then any IPv4 address.
 * Numeric AP states are mapped onto WifiApState by ordinal after removing an offset of 10.
 */
package com.velvatra.esfile.fileexplorer.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velvatra.esfile.fileexplorer.storage.AppSettings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

public class WifiApManager {
    private final WifiManager wifiManager;
    private Context context;

    public WifiApManager(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService("wifi");
    }

    /**
     * Maps a numeric AP state to a WifiApState by ordinal, treating codes 10 and above as offset
     * by 10. For example, 13 becomes 3, which is WIFI_AP_STATE_ENABLED, and any negative code
     * gives FAILED.
     */
    public static WifiApState toWifiApState(int state) {
        try {
            if (state < 0) {
                return WifiApState.WIFI_AP_STATE_FAILED;
            }
            if (state >= 10) {
                state -= 10;
            }
            // An index past the last constant, such as 5 or 15, throws and is caught, also giving
            // FAILED.
            return WifiApState.class.getEnumConstants()[state];
        } catch (Exception e) {
            return WifiApState.WIFI_AP_STATE_FAILED;
        }
    }

    // Prefers the usual hotspot subnet, then any 192.168.x address, then any IPv4 address.
    private String findHotspotAddress() {
        ArrayList<String> arrayList = null;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            arrayList = null;
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                // Loopback and down interfaces are skipped, so a hotspot that is not running
                // contributes no address.
                if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = inetAddresses.nextElement();
                        // Only site-local addresses qualify: 10/8, 172.16/12 and 192.168/16 for
                        // IPv4.
                        if (inetAddress.isSiteLocalAddress()) {
                            String hostAddress = inetAddress.getHostAddress();
                            if (hostAddress != null) {
                                // The usual hotspot subnet wins immediately, without finishing the
                                // scan.
                                if (hostAddress.startsWith("192.168.43.")) {
                                    return hostAddress;
                                }
                                if (arrayList == null) {
                                    arrayList = new ArrayList<>();
                                }
                                arrayList.add(hostAddress);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure mid-scan keeps whatever candidates were collected before it, and these
            // still go through the fallbacks below.
            e.printStackTrace();
        }
        if (arrayList != null) {
            String prefixed = findAddressWithPrefix(arrayList, "192.168.");
            if (prefixed != null) {
                return prefixed;
            }
            String ipv4 = findIpv4Address(arrayList);
            if (ipv4 != null) {
                return ipv4;
            }
        }
        return null;
    }

    private String findIpv4Address(ArrayList<String> addresses) {
        for (String address : addresses) {
            // Taken as IPv4 when the text has a dot and no colon.
            if (address != null && !address.contains(":") && address.contains(".")) {
                return address;
            }
        }
        return null;
    }

    private String findAddressWithPrefix(ArrayList<String> addresses, String prefix) {
        for (String address : addresses) {
            if (address != null && address.startsWith(prefix)) {
                return address;
            }
        }
        return null;
    }

    private boolean isHotspotActive() {
        return findHotspotAddress() != null;
    }

    public String getHotspotAddress() {
        String address;
        return (!AppSettings.shouldDetectHotspotAddress() || (address = findHotspotAddress()) == null) ? "192.168.43.1" : address;
    }

    public WifiConfiguration getApConfiguration() {
        try {
            // Calls the getWifiApConfiguration method by reflection. Any failure, including the
            // method being absent or access being refused, is logged and yields null.
            return (WifiConfiguration) this.wifiManager.getClass().getMethod("getWifiApConfiguration", new Class[0]).invoke(this.wifiManager, new Object[0]);
        } catch (Exception e) {
            Log.e(WifiApManager.class.toString(), "", e);
            return null;
        }
    }

    public WifiApState getApState() {
        // In this mode only ENABLED or FAILED can be returned, never DISABLED or a transitional
        // state.
        if (AppSettings.shouldCheckApStateByAddress()) {
            return isHotspotActive() ? WifiApState.WIFI_AP_STATE_ENABLED : WifiApState.WIFI_AP_STATE_FAILED;
        }
        try {
            int intValue = ((Integer) this.wifiManager.getClass().getMethod("getWifiApState", new Class[0]).invoke(this.wifiManager, new Object[0])).intValue();
            // Same offset handling as toWifiApState. A negative or out-of-range index throws
            // inside the try block and becomes FAILED.
            if (intValue >= 10) {
                intValue -= 10;
            }
            return WifiApState.class.getEnumConstants()[intValue];
        } catch (Exception e) {
            Log.e(WifiApManager.class.toString(), "", e);
            return WifiApState.WIFI_AP_STATE_FAILED;
        }
    }
}
