/*
 * Static getters and setters over one private SharedPreferences file for the FTP server screen and
 * the device id. Each setter writes with apply, which commits to disk in the background while
 * later reads in this process already see the value.
 */
package com.velvatra.esfile.fileexplorer.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The FTP server screen's saved settings: port (0 = none saved), passcode (null = random) and
 * whether hidden files are served.
 */
public class ServerPrefs {
    private static final String NAME = "ftp_server";
    private static final String KEY_PORT = "port";
    private static final String KEY_PASSCODE = "passcode";
    private static final String KEY_SHOW_HIDDEN = "show_hidden_files";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getPort(Context context) {
        // 0 when no port has ever been saved.
        return prefs(context).getInt(KEY_PORT, 0);
    }

    public static void setPort(Context context, int port) {
        prefs(context).edit().putInt(KEY_PORT, port).apply();
    }

    public static String getPasscode(Context context) {
        return prefs(context).getString(KEY_PASSCODE, null);
    }

    public static void setPasscode(Context context, String passcode) {
        // A null passcode removes the key, so getPasscode returns null again instead of storing a
        // null entry.
        if (passcode == null) {
            prefs(context).edit().remove(KEY_PASSCODE).apply();
        } else {
            prefs(context).edit().putString(KEY_PASSCODE, passcode).apply();
        }
    }

    public static boolean getShowHiddenFiles(Context context) {
        return prefs(context).getBoolean(KEY_SHOW_HIDDEN, false);
    }

    public static void setShowHiddenFiles(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_SHOW_HIDDEN, show).apply();
    }

    static String getDeviceId(Context context) {
        // Null until setDeviceId has stored a value under this key.
        return prefs(context).getString("device_id", null);
    }

    static void setDeviceId(Context context, String id) {
        prefs(context).edit().putString("device_id", id).apply();
    }
}
