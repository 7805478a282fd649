package com.velvatra.esfile.fileexplorer;

/**
 * Build switches. Release builds: no debug logging, no developer mode.
 */
public class AppConfig {
    private static final boolean DEBUG_BUILD = false;

    public static boolean isDebugBuild() {
        return DEBUG_BUILD;
    }

    public static boolean isDevMode() {
        return DEBUG_BUILD;
    }
}
