package com.velvatra.esfile.fileexplorer.network;

/**
 * Order matters: ordinals 0 to 4 are matched against raw hotspot state codes.
 */
public enum WifiApState {
    WIFI_AP_STATE_DISABLING,
    WIFI_AP_STATE_DISABLED,
    WIFI_AP_STATE_ENABLING,
    WIFI_AP_STATE_ENABLED,
    WIFI_AP_STATE_FAILED
}
