/*
 * Stub ad hooks: initAds does nothing, and both checks always report false.
 */
package com.velvatra.esfile.fileexplorer.ads;

import android.content.Context;

public class AdsConsentUtils {
    public static void initAds(Context context) {
    }

    public static boolean isConsentRequired() {
        return false;
    }

    public static boolean isTestDevice() {
        return false;
    }
}
