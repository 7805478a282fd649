// Stand-in of the outside library Google Consent SDK (com.google.ads.consent), written from the
// callers. The device is not in the EEA, the consent status is unknown until the app sets one,
// and every consent-info update fails (nothing is asked over the network).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The consent state of this device. The chosen status is kept in shared preferences, as the real
 * SDK does. The provider list stays empty and the location stays "not in the EEA", because the
 * consent-info update (the only way to learn them) always fails here.
 */
public class ConsentInformation {

    private static final String PREFS_NAME = "mobileads_consent";
    private static final String KEY_STATUS = "consent_status";

    private static ConsentInformation instance;

    private final Context context;
    private final List<String> testDevices = new ArrayList<String>();
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
    private ConsentStatus status;

    private ConsentInformation(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null || (instance.context == null && context != null)) {
            instance = new ConsentInformation(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized ConsentStatus getConsentStatus() {
        if (status == null) {
            status = ConsentStatus.UNKNOWN;
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                try {
                    status = ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
                } catch (IllegalArgumentException e) {
                    status = ConsentStatus.UNKNOWN;
                }
            }
        }
        return status;
    }

    public synchronized void setConsentStatus(ConsentStatus consentStatus) {
        status = consentStatus;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_STATUS, consentStatus.name()).apply();
        }
    }

    /** False: the location was never learned as EEA (no update ever succeeds). */
    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }

    public List<AdProvider> getAdProviders() {
        return Collections.emptyList();
    }

    public void addTestDevice(String deviceId) {
        testDevices.add(deviceId);
    }

    public void setDebugGeography(DebugGeography geography) {
        debugGeography = geography;
    }

    public DebugGeography getDebugGeography() {
        return debugGeography;
    }

    /** Fails on the main thread: no consent server is asked in this build. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToUpdateConsentInfo("Consent information is not available in this build");
            }
        });
    }
}
