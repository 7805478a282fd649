/*
 * Decides, for each ad placement, whether it may show, and returns false at the first check that
 * fails. Most gates check premium status from ProStatus first, then a 23-hour cooldown measured
 * from UserPrefs' last ad time, then the matching AdsConfig flag. The random helpers turn
 * AdsConfig type codes into a fresh decision on every call. Every AdsConfig read relies on
 * AdsConfig.init having run first, because its remote helper is set only there.
 */
package com.velvatra.esfile.fileexplorer.user;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.ads.AdsConsentUtils;

import java.util.Random;

/** Decides which ad placements may be shown. */
public class AdPolicy {

    /** Refresh interval used when premium is active: effectively never. */
    private static final long EFFECTIVELY_NEVER_MS = Long.MAX_VALUE;

    public static void resetAdTimers(Context context) {
        UserPrefs.reset();
    }

    /** True while no more than 23 hours have passed since the last recorded ad time. */
    public static boolean isInCooldown() {
        long lastAdTime = UserPrefs.getLastAdTime();
        long now = System.currentTimeMillis();
        if (lastAdTime > now) {
            return false; // clock moved backwards; treat as no cooldown
        }
        // Reads the clock and the stored time again rather than reusing the locals. At exactly
        // 82800000 ms after the last ad, the result is still true, because the comparison is <=.
        return System.currentTimeMillis() - UserPrefs.getLastAdTime() <= 82800000L;
    }

    public static boolean isDesktopNativeAdsEnabled() {
        if (ProStatus.isPremiumActive()) {
            return false;
        }
        if (isInCooldown()) {
            return false;
        }
        return AdsConfig.getInstance().isDesktopNativeAdsAllowed();
    }

    /**
     * The null check on context must come before UserPrefs.isFeatureEnabled, which needs it.
     * Premium and cooldown are checked first, so those answers do not depend on context.
     */
    public static boolean isExitAppAdsEnabled(Context context) {
        if (ProStatus.isPremiumActive()) {
            return false;
        }
        if (isInCooldown()) {
            return false;
        }
        if (context == null) {
            return false;
        }
        if (!UserPrefs.isFeatureEnabled(context)) {
            return false;
        }
        return AdsConfig.getInstance().isExitAppAdsAllowed();
    }

    public static boolean isAppOpenAdsEnabled(Context context) {
        // Only a test device passes this first gate, so on any other device app-open ads stay off
        // whatever the remote config says.
        if (!AdsConsentUtils.isTestDevice()) {
            return false;
        }
        if (ProStatus.isPremiumActive()) {
            return false;
        }
        if (isInCooldown()) {
            return false;
        }
        if (context == null) {
            return false;
        }
        return AdsConfig.getInstance().isAppOpenAdsAllowed();
    }

    public static boolean isRecycleBinAdsEnabled() {
        if (ProStatus.isPremiumActive()) {
            return false;
        }
        if (isInCooldown()) {
            return false;
        }
        return AdsConfig.getInstance().isRecycleBinAdsAllowed();
    }

    public static long getDesktopRefreshInterval() {
        if (ProStatus.isPremiumActive()) {
            return EFFECTIVELY_NEVER_MS;
        }
        return AdsConfig.getInstance().getDesktopNativeRefreshTime();
    }

    /**
     * Null until isAdsToAllEnabled first runs, and never cleared afterwards.
     */
    private static Boolean adsToAllCache;

    /**
     * Unlike the other gates, there is no premium or cooldown check. The first answer is kept for
     * the life of the process, so crossing the install-age threshold later is not seen until
     * restart.
     */
    public static boolean isAdsToAllEnabled() {
        if (adsToAllCache == null) {
            adsToAllCache = AdsConfig.getInstance().isAdsToAllAllowed();
        }
        return adsToAllCache;
    }

    public static boolean isAnalysisAdsEnabled() {
        if (ProStatus.isPremiumActive()) {
            return false;
        }
        if (isInCooldown()) {
            return false;
        }
        return AdsConfig.getInstance().isAnalysisAdsAllowed();
    }

    /**
     * Returns 0, the same value AdsConfig gives when ads are off, for premium users and during
     * cooldown.
     */
    public static int getVideoPlayerType() {
        if (ProStatus.isPremiumActive()) {
            return 0;
        }
        if (isInCooldown()) {
            return 0;
        }
        return AdsConfig.getInstance().getVideoPlayerType();
    }

    // Desktop type 2 never shows, 3 shows with the configured percentage, anything else always shows.
    public static boolean shouldShowRandomAds() {
        int mode = AdsConfig.getInstance().getDesktopType();
        if (mode == 2) {
            return false;
        }
        if (mode == 3) {
            int desktopRandom = AdsConfig.getInstance().getDesktopRandom();
            // nextInt(100) yields 0 to 99, so a desktopRandom of 30 lets 30 of the 100 values
            // pass, a 30% chance. A value of 0 never shows and 100 or more always shows.
            return new Random().nextInt(100) < desktopRandom;
        }
        return true;
    }

    public static boolean isExitAppAdsTypeAllowed() {
        int exitAppAdsType = AdsConfig.getInstance().getExitAppAdsType();
        if (exitAppAdsType == 2) {
            return false;
        }
        if (exitAppAdsType == 3) {
            // Type 3 is an even coin flip, drawn anew on each call.
            return new Random().nextBoolean();
        }
        return true;
    }
}
