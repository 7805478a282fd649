// Stand-in of the outside library Google Mobile Ads (com.google.ads.mediation.admob), written from
// the callers: only the adapter class, the key under which AdMob request extras are passed.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
