/*
 * Keeps the video player's custom-codec switch, which is off until set, in its own private
 * preferences file. getSharedPreferencesName exposes the file's name so a settings screen can bind
 * to the same file.
 */
package com.velvatra.esfile.fileexplorer.user;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The video player's settings, in their own preferences file (SettingsVideoPlayerFragment).
 */
public class PlayerSettings {

    private static final String PREFS_NAME = "PLAYER_SETTINGS";

    public static String getSharedPreferencesName() {
        return PREFS_NAME;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isCustomCodecEnabled(Context context) {
        return prefs(context).getBoolean("use_custom_codec", false);
    }

    public static void setUseCustomCodec(Context context, boolean use) {
        prefs(context).edit().putBoolean("use_custom_codec", use).apply();
    }
}
