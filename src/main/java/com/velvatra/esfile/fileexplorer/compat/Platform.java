package com.velvatra.esfile.fileexplorer.compat;

import android.os.Build;

/**
 * Platform features by API level.
 */
public class Platform {

    /** WebView locks its data directory per process from Android 9 on. */
    public static boolean supportsWebViewDataLock() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** Context.getDataDir. */
    public static boolean hasDataDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** MenuItem.setIconTintList. */
    public static boolean hasMenuItemIconTint() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
