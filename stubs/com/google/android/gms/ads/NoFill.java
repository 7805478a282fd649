// Stand-in of the outside library Google Mobile Ads (com.google.android.gms.ads), written from the
// callers. No ad is ever served: every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Delivers the stand-in's only answer to a load: no fill, on the main thread. */
final class NoFill {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private NoFill() {
    }

    static void report(final AdListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
