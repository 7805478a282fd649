// Stand-in of the outside library Google Consent SDK (com.google.ads.consent), written from the
// callers. The device is not in the EEA, the consent status is unknown until the app sets one,
// and every consent-info update fails (nothing is asked over the network).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
