package com.velvatra.esfile.fileexplorer.async;

import java.io.File;

/**
 * Whether the device is rooted (an su binary on the path), which the root access mode needs.
 */
public class PreferenceFlags {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"};

    private static Boolean rooted;

    public static synchronized boolean isRooted() {
        if (rooted == null) {
            rooted = false;
            for (String path : SU_PATHS) {
                if (new File(path).exists()) {
                    rooted = true;
                    break;
                }
            }
        }
        return rooted;
    }
}
