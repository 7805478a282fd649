/*
 * Lazily created single instance that wraps the ads consent SDK's ConsentInformation for the
 * context given to init. init must run first, since every other method passes that stored context
 * to ConsentInformation.getInstance. setPersonalizedAds writes the consent status, and
 * isConsentUnknown and isNonPersonalized read it back. requestConsentUpdate asks the SDK to
 * refresh the status for a fixed publisher id.
 */
package com.velvatra.esfile.fileexplorer.ads;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.AppConfig;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.util.List;
import java.util.logging.Logger;

public class GdprConsentHelper {
    private static GdprConsentHelper instance;
    Context context;

    static {
        Logger.getLogger("FileManager.GDPRConsentHelper");
    }

    public static GdprConsentHelper getInstance() {
        if (instance == null) {
            instance = new GdprConsentHelper();
        }
        return instance;
    }

    public List<AdProvider> getAdProviders() {
        return ConsentInformation.getInstance(context).getAdProviders();
    }

    public void init(Context context) {
        this.context = context;
        // Debug builds register this device's hash as a test device and force the EEA debug
        // geography, so the consent flow behaves as for a user in the EEA.
        if (AppConfig.isDebugBuild()) {
            String deviceId = DisplayUtils.getDeviceHash(context);
            ConsentInformation.getInstance(context).addTestDevice(deviceId);
            ConsentInformation.getInstance(context).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        }
    }

    public boolean isConsentUnknown() {
        return ConsentInformation.getInstance(context).getConsentStatus() ==
                ConsentStatus.UNKNOWN;
    }

    public boolean isEeaRequired() {
        return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
    }

    public boolean isNonPersonalized() {
        // When the request location is known to be outside the EEA this is false, whatever status
        // is stored.
        return isEeaRequired() &&
                ConsentInformation.getInstance(context).getConsentStatus() ==
                        ConsentStatus.NON_PERSONALIZED;
    }

    public void setPersonalizedAds(boolean isPersonalized) {
        if (isPersonalized) {
            ConsentInformation.getInstance(context).setConsentStatus(
                    ConsentStatus.PERSONALIZED);
        } else {
            ConsentInformation.getInstance(context).setConsentStatus(
                    ConsentStatus.NON_PERSONALIZED);
        }
    }

    public void requestConsentUpdate(ConsentInfoUpdateListener listener) {
        String[] publisherIds = {"pub-0000000000000000"};

        // The result arrives asynchronously through the listener.
        ConsentInformation.getInstance(context).requestConsentInfoUpdate(
                publisherIds, listener);
    }
}
