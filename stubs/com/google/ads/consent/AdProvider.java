// Stand-in of the outside library Google Consent SDK (com.google.ads.consent), written from the
// callers. The device is not in the EEA, the consent status is unknown until the app sets one,
// and every consent-info update fails (nothing is asked over the network).
package com.google.ads.consent;

/** An ad technology provider the publisher works with. */
public class AdProvider {

    private final String id;
    private final String name;
    private final String privacyPolicyUrlString;

    public AdProvider(String id, String name, String privacyPolicyUrlString) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrlString = privacyPolicyUrlString;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrivacyPolicyUrlString() {
        return privacyPolicyUrlString;
    }
}
