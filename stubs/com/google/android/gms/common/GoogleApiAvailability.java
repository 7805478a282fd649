// Stand-in of the outside library Google Play services base (com.google.android.gms.common),
// written from the callers. Play services are not available in this build.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    /** ConnectionResult.SERVICE_MISSING: Google Play services are not installed. */
    private static final int SERVICE_MISSING = 1;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** 0 (SUCCESS) would mean available; this build always answers SERVICE_MISSING. */
    public int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
