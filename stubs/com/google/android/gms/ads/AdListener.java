// Stand-in of the outside library Google Mobile Ads (com.google.android.gms.ads), written from the
// callers. No ad is ever served: every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
