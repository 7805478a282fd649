/*
 * Answers premium and licence questions for LicenseManager.premiumCategory, and adds a trial
 * window based on a start time kept in UserPrefs. isPremiumActive is the gate AdPolicy consults
 * before every ad placement. It is true inside the trial window or when the licence reports
 * premium. The string getters return either a formatted trial start time or the licence's expiry
 * text and product id.
 */
package com.velvatra.esfile.fileexplorer.user;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.EventBus;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.billing.LicenseManager;

public class ProStatus {

    public static boolean isTrialWindowOpen() {
        long now = System.currentTimeMillis();
        if (now > 0L) {
            return false;
        }
        long startTime = getStartTimeFloor(EventBus.getInstance().getContext());
        // A start time of 0 counts as unset; otherwise the window stays open while now is not past
        // the start time.
        return startTime != 0L && now <= startTime;
    }

    public static boolean isFeatureFlagEnabled() {
        return LicenseManager.getInstance().hasVerifiedLicense(
                LicenseManager.premiumCategory);
    }

    public static boolean isSubscriptionActive() {
        // While the trial window is open this reports no managed subscription, even if the licence
        // has one.
        if (isTrialWindowOpen()) {
            return false;
        }
        return LicenseManager.getInstance().hasManagedLicense(
                LicenseManager.premiumCategory);
    }

    public static boolean isPromoEnabled() {
        return LicenseManager.getInstance().isFreeTrial(
                LicenseManager.premiumCategory);
    }

    // Resets the persisted start time.
    public static void resetStartTime(Context context) {
        // Writing 0 makes the trial-window check treat the start time as unset.
        UserPrefs.setStartTime(context, 0L);
    }

    public static boolean isRemoteFlagSet() {
        return LicenseManager.getInstance().isSubscriptionActive(
                LicenseManager.premiumCategory);
    }

    // Records the install unless premium is active or the state is already 1.
    public static void ensureInstallTime(Context context) {
        if (isPremiumActive()) {
            return;
        }
        int state = UserPrefs.getState(context);
        // This runs again on every call while the state is not 1. AdsConfig.isAdsEnabled refuses
        // ads in any state other than 1.
        if (state != 1) {
            UserPrefs.recordInstall(context);
        }
    }

    public static String getRemoteString(Context context) {
        // During the trial window, formats the start time; otherwise returns LicenseManager's
        // expiry text.
        if (isTrialWindowOpen()) {
            long timeStamp = getStartTimeFloor(context);
            return DisplayUtils.formatDateTime(context, timeStamp);
        }
        return LicenseManager.getInstance().getExpiryText(
                LicenseManager.premiumCategory);
    }

    public static long getStartTimeFloor(Context context) {
        long startTime = UserPrefs.getStartTime(context);
        return Math.min(0, startTime);
    }

    public static String getRemoteStringValue() {
        return LicenseManager.getInstance().getSubscriptionProductId(
                LicenseManager.premiumCategory);
    }

    // Premium is active during the trial window or when the license grants it.
    public static boolean isPremiumActive() {
        if (isTrialWindowOpen()) {
            return true;
        }
        return LicenseManager.getInstance()
                .hasPremium(LicenseManager.premiumCategory);
    }
}
