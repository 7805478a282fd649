// Stand-in of the outside library Google Mobile Ads (com.google.android.gms.ads), written from the
// callers. No ad is ever served: every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

/** The main media (image or video) of a native ad. */
public interface MediaContent {

    float getAspectRatio();

    boolean hasVideoContent();
}
