// Stand-in of the outside library Google Mobile Ads (com.google.android.gms.ads), written from the
// callers. No ad is ever served: every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

import android.content.Context;

/** Size of a banner, in density-independent pixels. */
public final class AdSize {

    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    /** Screen-wide banner whose height follows the screen (32, 50 or 90 dp). */
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * An anchored adaptive banner of the given width for the current orientation: about 15% of
     * the width, kept between 50 dp and 90 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int height = Math.round(width * 0.15f);
        height = Math.max(50, Math.min(90, height));
        return new AdSize(width, height);
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
