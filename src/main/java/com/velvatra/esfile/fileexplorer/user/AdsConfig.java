/*
 * Wraps a RemoteConfigHelper as a lazily created singleton. init stores the context, fills a
 * defaults map with a fallback for each remote key and hands both to the helper, so every getter
 * must run after init. Placement gates first pass isAdsEnabled, which needs state 1, Play services
 * and enough days since install. Some also pass isIntensiveAdsPeriodOver before returning the
 * remote flag. In dev mode several getters skip the remote values and return fixed answers or coin
 * flips between 0 and 3. Install-age checks compare now minus UserPrefs.getInstallTime() against a
 * day count converted to milliseconds.
 */
package com.velvatra.esfile.fileexplorer.user;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.AppConfig;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.analytics.RemoteConfigHelper;
import com.velvatra.esfile.fileexplorer.dialog.ExitAdsDialog;

import java.util.HashMap;
import java.util.Random;
import java.util.logging.Logger;

public class AdsConfig {

    private static final Logger logger = FileLog.logFor(AdsConfig.class);

    /**
     * Numbers are stored as Long and flags as Boolean; the helper's getInt, getLong and getBoolean
     * read these keys back.
     */
    private HashMap<String, Object> defaults = new HashMap<>();

    private static AdsConfig instance;
    private RemoteConfigHelper adsManager;
    private Context appContext;
    /**
     * Null until the first isAdsEnabled call that gets past the state check, and then fixed for
     * the life of the process.
     */
    private Boolean adsEnabledCache;

    /**
     * These act as fallbacks when no remote value is present. With them, ads start 2 days after
     * install and intensive placements after 8 days. The desktop refresh is 120000 ms, which is 2
     * minutes. ads_desktop_type 3 with ads_desktop_random 0 makes shouldShowRandomAds always
     * false, because nextInt(100) < 0 never holds. exit_app_ads_type 2 makes
     * isExitAppAdsTypeAllowed false.
     */
    private void initDefaultValues() {
        defaults.put("enable_ads_screen_height", 565L);
        defaults.put("enable_ads_after", 2L);
        defaults.put("enable_ads_to_all_after", 5L);
        defaults.put("show_intensive_ads_after", 8L);
        defaults.put("show_desktop_ads_to_all_v2", Boolean.TRUE);
        defaults.put("ads_to_all_screen_height", 565L);
        defaults.put("desktop_native_refresh", 120000L);
        defaults.put("show_exit_app_ads", Boolean.FALSE);
        defaults.put("show_rewarded_ads", Boolean.FALSE);
        defaults.put("show_app_open_ads", Boolean.FALSE);
        defaults.put("desktop_ads_prevent_surprise", Boolean.FALSE);
        defaults.put("exit_app_ads_style", (long) ExitAdsDialog.PREMIUM_TYPE);
        defaults.put("enable_in_app_billing", Boolean.TRUE);
        defaults.put("enable_free_trial_v2", Boolean.FALSE);
        defaults.put("enable_onetime_purchase", Boolean.TRUE);
        defaults.put("show_premium_discount", Boolean.FALSE);
        defaults.put("ads_cta_button_color", 0L);
        defaults.put("ads_config", 0L);
        defaults.put("ads_random", 50L);
        defaults.put("fb_native_banner", Boolean.FALSE);
        defaults.put("ads_desktop_config", 0L);
        defaults.put("ads_analysis_config", 0L);
        defaults.put("ads_video_player_config", 0L);
        defaults.put("ads_analysis_show_progress", Boolean.FALSE);
        defaults.put("ads_show_when_bottom_menu_height", 590L);
        defaults.put("ads_rewarded_toolbar_after", 10000L);
        defaults.put("ads_rewarded_style", 0L);
        defaults.put("ads_video_player_type", 0L);
        defaults.put("exit_app_ads_type", 2L);
        defaults.put("exit_app_ads_min_time", 1500L);
        defaults.put("ads_desktop_type", 3L);
        defaults.put("ads_desktop_random", 0L);
        defaults.put("show_gdpr_consent", Boolean.FALSE);
        defaults.put("show_ads_settings", Boolean.FALSE);
        defaults.put("show_diagnostics_settings", Boolean.FALSE);
        defaults.put("ui_upgrade_button", 0L);
        defaults.put("ui_analysis_menu", 0L);
        defaults.put("show_desktop_native_ads", Boolean.TRUE);
        defaults.put("show_recyclebin_ads", Boolean.TRUE);
        defaults.put("show_analysis_ads", Boolean.TRUE);
    }

    // Ads need state 1, available Play services and enough days since install; the result is cached.
    private boolean isAdsEnabled() {
        // The state is read on every call before the cache is consulted, so a change of state
        // takes effect at once.
        int state = UserPrefs.getState(appContext);
        if (state != 1) {
            logger.severe("Ads are disabled by night mode bug!!!!!!!!");
            return false;
        }
        if (adsEnabledCache == null) {
            // Starts as TRUE, and either check below can turn it to FALSE. Because the answer is
            // cached, a user who crosses the install-age threshold while the app runs still gets
            // false until restart.
            adsEnabledCache = Boolean.TRUE;

            boolean hasPlayServices = com.google.android.gms.common.GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(appContext) == 0;
            if (!hasPlayServices) {
                adsEnabledCache = Boolean.FALSE;
            }

            long installTime = UserPrefs.getInstallTime();
            // The 24L literal promotes the product to long. With enable_ads_after set to 2, the
            // limit is 172,800,000 ms, so an install 1 day old is refused.
            if (System.currentTimeMillis() - installTime <
                    adsManager.getInt("enable_ads_after") * 24L * 60L * 60L * 1000L) {
                adsEnabledCache = Boolean.FALSE;
            }
        }
        return adsEnabledCache;
    }

    public static AdsConfig getInstance() {
        if (instance == null) {
            instance = new AdsConfig();
        }
        return instance;
    }

    public int getVideoPlayerType() {
        if (!isAdsEnabled()) {
            return 0;
        }
        if (!isIntensiveAdsPeriodOver()) {
            return 0;
        }
        return adsManager.getInt("ads_video_player_type");
    }

    /**
     * The defaults must be filled before they are passed to the helper. A second call puts the
     * same values into the same map and replaces the helper.
     */
    public void init(Context context) {
        appContext = context;
        initDefaultValues();
        adsManager = new RemoteConfigHelper();
        adsManager.init(context, defaults);
    }

    public boolean isAdsSettingsVisible() {
        if (AppConfig.isDevMode()) {
            return true;
        }
        return adsManager.getBoolean("show_ads_settings");
    }

    public boolean isAnalysisAdsAllowed() {
        if (!isAdsEnabled()) {
            return false;
        }
        return adsManager.getBoolean("show_analysis_ads");
    }

    public boolean isAppOpenAdsAllowed() {
        if (!isAdsEnabled()) {
            return false;
        }
        if (!isIntensiveAdsPeriodOver()) {
            return false;
        }
        return adsManager.getBoolean("show_app_open_ads");
    }

    public boolean isDesktopNativeAdsAllowed() {
        if (!isAdsEnabled()) {
            return false;
        }
        return adsManager.getBoolean("show_desktop_native_ads");
    }

    /**
     * Skips isAdsEnabled and looks only at install age, against enable_ads_to_all_after, which
     * defaults to 5 days or 432,000,000 ms.
     */
    public boolean isAdsToAllAllowed() {
        if (AppConfig.isDevMode()) {
            return true;
        }
        long installTime = UserPrefs.getInstallTime();
        if (System.currentTimeMillis() - installTime <
                adsManager.getLong("enable_ads_to_all_after") * 24 * 60 * 60 * 1000) {
            return false;
        }
        return adsManager.getBoolean("show_desktop_ads_to_all_v2");
    }

    public boolean isDiagnosticsSettingsVisible() {
        if (AppConfig.isDevMode()) {
            return true;
        }
        return adsManager.getBoolean("show_diagnostics_settings");
    }

    public boolean isExitAppAdsAllowed() {
        if (!isAdsEnabled()) {
            return false;
        }
        if (!isIntensiveAdsPeriodOver()) {
            return false;
        }
        return adsManager.getBoolean("show_exit_app_ads");
    }

    public boolean isGdprConsentRequired() {
        if (AppConfig.isDevMode()) {
            return true;
        }
        return adsManager.getBoolean("show_gdpr_consent");
    }

    /**
     * The check is >=, so with the default of 8 days the period ends exactly 691,200,000 ms after
     * install. getLong keeps the multiplication in long.
     */
    public boolean isIntensiveAdsPeriodOver() {
        long installTime = UserPrefs.getInstallTime();
        return System.currentTimeMillis() - installTime >=
                adsManager.getLong("show_intensive_ads_after") * 24 * 60 * 60 * 1000;
    }

    public boolean isPremiumDiscountEnabled() {
        return adsManager.getBoolean("show_premium_discount");
    }

    public boolean isRecycleBinAdsAllowed() {
        if (!isAdsEnabled()) {
            return false;
        }
        return adsManager.getBoolean("show_recyclebin_ads");
    }

    public boolean isRewardedAdsAllowed() {
        if (!isAdsEnabled()) {
            return false;
        }
        return adsManager.getBoolean("show_rewarded_ads");
    }

    /**
     * Dev mode returns true even before the ads-enabled check. The default of 10000 days makes
     * this false for any realistic install age.
     */
    public boolean isRewardedToolbarAdsReady() {
        if (AppConfig.isDevMode()) {
            return true;
        }
        if (!isAdsEnabled()) {
            return false;
        }
        long after = adsManager.getLong("ads_rewarded_toolbar_after");
        long installTime = UserPrefs.getInstallTime();
        return System.currentTimeMillis() - installTime >= after * 24 * 60 * 60 * 1000;
    }

    public boolean isFbNativeBannerEnabled() {
        return adsManager.getBoolean("fb_native_banner");
    }

    public int getCtaButtonColor() {
        int remote = adsManager.getInt("ads_cta_button_color");
        return remote;
    }

    /**
     * In dev mode each call draws 0 or 3 anew, so two consecutive calls may disagree.
     * getAnalysisConfig, getDesktopConfig and getVideoPlayerConfig behave the same way.
     */
    public int getAdsConfig() {
        if (AppConfig.isDevMode()) {
            Random rand = new Random();
            return rand.nextBoolean() ? 0 : 3;
        }
        return adsManager.getInt("ads_config");
    }

    public int getAdsRandomPercent() {
        if (AppConfig.isDevMode()) {
            return 50;
        }
        return adsManager.getInt("ads_random");
    }

    public int getAnalysisConfig() {
        if (AppConfig.isDevMode()) {
            Random rand = new Random();
            return rand.nextBoolean() ? 0 : 3;
        }
        return adsManager.getInt("ads_analysis_config");
    }

    public boolean isAnalysisProgressShown() {
        if (AppConfig.isDevMode()) {
            Random rand = new Random();
            return rand.nextBoolean();
        }
        return adsManager.getBoolean("ads_analysis_show_progress");
    }

    public int getDesktopConfig() {
        if (AppConfig.isDevMode()) {
            Random rand = new Random();
            return rand.nextBoolean() ? 0 : 3;
        }
        return adsManager.getInt("ads_desktop_config");
    }

    public boolean isDesktopPreventSurpriseEnabled() {
        return adsManager.getBoolean("desktop_ads_prevent_surprise");
    }

    /** Percent chance that a desktop ad shows when the desktop type is 3. */
    public int getDesktopRandom() {
        return adsManager.getInt("ads_desktop_random");
    }

    /** @return 2 = never show | 3 = show by {@link #getDesktopRandom()} percent | otherwise always show. */
    public int getDesktopType() {
        if (AppConfig.isDevMode()) {
            return 3;
        }
        return adsManager.getInt("ads_desktop_type");
    }

    public int getAnalysisMenuType() {
        return adsManager.getInt("ui_analysis_menu");
    }

    /**
     * The value is in milliseconds, 120000 by default, and AdPolicy.getDesktopRefreshInterval uses
     * it for non-premium users.
     */
    public long getDesktopNativeRefreshTime() {
        return adsManager.getLong("desktop_native_refresh");
    }

    public int getEnableAdsScreenHeight() {
        return adsManager.getInt("enable_ads_screen_height");
    }

    public int getAdsToAllScreenHeight() {
        return adsManager.getInt("ads_to_all_screen_height");
    }

    public long getExitAppAdsMinTime() {
        return adsManager.getLong("exit_app_ads_min_time");
    }

    public int getExitAppAdsType() {
        return adsManager.getInt("exit_app_ads_type");
    }

    public int getExitAppAdsStyle() {
        return adsManager.getInt("exit_app_ads_style");
    }

    public boolean isInAppBillingEnabled() {
        return adsManager.getBoolean("enable_in_app_billing");
    }

    public boolean isFreeTrialEnabled() {
        return adsManager.getBoolean("enable_free_trial_v2");
    }

    public boolean isOnetimePurchaseEnabled() {
        return adsManager.getBoolean("enable_onetime_purchase");
    }

    public int getRewardedStyle() {
        if (AppConfig.isDevMode()) {
            return 1;
        }
        return adsManager.getInt("ads_rewarded_style");
    }

    public int getBottomMenuHeightForAds() {
        return adsManager.getInt("ads_show_when_bottom_menu_height");
    }

    public int getUpgradeButtonType() {
        return adsManager.getInt("ui_upgrade_button");
    }

    public int getVideoPlayerConfig() {
        if (AppConfig.isDevMode()) {
            Random rand = new Random();
            return rand.nextBoolean() ? 0 : 3;
        }
        return adsManager.getInt("ads_video_player_config");
    }
}
