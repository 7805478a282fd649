/*
 * Builds, fills and manages the life cycle of ad views for several screens. Each native-ad entry
 * point first asks selectAdUnitOrder, using a per-screen value from AdsConfig, which of two unit
 * ids to try first and whether a second one may be tried at all. It then has loadNativeAd build an
 * SDK loader and sends it a request from buildAdRequest. When a native ad arrives, a layout is
 * inflated, filled by populateNativeAdView and handed to the caller's callback. A no-fill failure
 * triggers one retry on the other unit. Banner views are built directly, and pauseAd, resumeAd and
 * destroyAd dispatch on the runtime type of whatever ad object the caller kept. State shared
 * across calls lives in static fields: the rotation counters, the cached package check and the
 * init flag.
 */
package com.velvatra.esfile.fileexplorer.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.velvatra.esfile.fileexplorer.AppConfig;
import com.velvatra.esfile.fileexplorer.EventBus;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.async.UiUtils;
import com.velvatra.esfile.fileexplorer.user.AdsConfig;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.VideoController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Utility class for loading and managing ads.
 */
public class AdLoader {

    private static final Logger LOGGER = FileLog.logFor(AdLoader.class);

    /**
     * Guards initAds so that its body runs at most once per process; it is set before any other
     * work is done.
     */
    private static boolean adInitialized = false;

    /**
     * The states of a requested ad.
     */
    public enum AdState {
        /**
         * Lifecycle labels a caller can keep for a requested ad; nothing in this class reads or
         * sets them.
         */
        NOT_LOADED, REQUESTED, DISABLED, LOADED, SWIPED, REMOVED, SKIPPED, FAILED, AD_ERROR_NO_FILL, AD_ERROR
    }

    /**
     * Callback for the native-ad entry points. Every method is invoked from SDK listener
     * callbacks, not from the load call itself.
     */
    public interface NativeAdCallback {
        void onAdClicked();

        /**
         * Receives the inflated layout view after populateNativeAdView has bound the ad's assets
         * into it.
         */
        void onAdLoaded(View adView);

        /**
         * Called only when no fallback request is made, so after a no-fill on the primary unit it
         * reports the secondary unit's failure code instead.
         */
        void onAdFailed(int errorCode);
    }

    /**
     * Callback for the banner factories. Unlike NativeAdCallback, each method also receives the
     * AdView that produced the event.
     */
    public interface BannerListener {
        void onAdLoaded(View adView);

        void onAdFailed(View adView, int errorCode);

        void onAdClicked(View adView);
    }

    /**
     * Result of selectAdUnitOrder: the unit to request first and the unit to fall back to on
     * no-fill.
     */
    private static class AdUnitPair {

        String primaryUnitId;

        /**
         * Null means no fallback; loadNativeAd then reports the first failure straight to the
         * listener.
         */
        String secondaryUnitId;

        AdUnitPair(String primaryUnitId, String secondaryUnitId) {
            this.primaryUnitId = primaryUnitId;
            this.secondaryUnitId = secondaryUnitId;
        }
    }

    /**
     * Order for the desktop screen, driven by the desktop config value; chooseAnalysisUnits below
     * is the same for the analysis screen.
     */
    private static AdUnitPair chooseDesktopUnits(String primaryUnitId, String secondaryUnitId) {
        return selectAdUnitOrder(AdsConfig.getInstance().getDesktopConfig(), primaryUnitId, secondaryUnitId);
    }

    private static AdUnitPair chooseAnalysisUnits(String primaryUnitId, String secondaryUnitId) {
        return selectAdUnitOrder(AdsConfig.getInstance().getAnalysisConfig(), primaryUnitId, secondaryUnitId);
    }

    /**
     * Picks the order in which the two ad units are tried, based on the configured ad type.
     */
    private static AdUnitPair selectAdUnitOrder(final int type, String primaryUnitId, String secondaryUnitId) {
        // Type 1 and any unlisted value both request only the primary unit, with no fallback.
        if (type == 1) {
            return new AdUnitPair(primaryUnitId, null);
        }
        if (type == 2) {
            return new AdUnitPair(primaryUnitId, secondaryUnitId);
        }
        // Type 3 swaps the two units, so the secondary id is requested first and the primary
        // serves as the fallback.
        if (type == 3) {
            return new AdUnitPair(secondaryUnitId, primaryUnitId);
        }
        // Random split: with a percent of 30, nextInt(100) returns 0..99, so values 0..29 (30 out
        // of 100) keep the primary unit first, and the other 70 swap the order. A percent of 0
        // always swaps, and 100 or more never does.
        if (type == 10) {
            int percent = AdsConfig.getInstance().getAdsRandomPercent();
            if (new Random().nextInt(100) < percent) {
                return new AdUnitPair(primaryUnitId, secondaryUnitId);
            }
            else {
                return new AdUnitPair(secondaryUnitId, primaryUnitId);
            }
        }
        // Same random split as type 10, but only when one of the packages checked by
        // hasFacebookApp is installed. Otherwise the primary unit is used alone.
        if (type == 11) {
            if (!hasFacebookApp()) {
                return new AdUnitPair(primaryUnitId, null);
            }
            int percent = AdsConfig.getInstance().getAdsRandomPercent();
            if (new Random().nextInt(100) < percent) {
                return new AdUnitPair(primaryUnitId, secondaryUnitId);
            }
            else {
                return new AdUnitPair(secondaryUnitId, primaryUnitId);
            }
        }
        // Type 4 always prefers the secondary unit when such a package is present, and drops it
        // entirely when none is.
        if (type == 4) {
            if (hasFacebookApp()) {
                return new AdUnitPair(secondaryUnitId, primaryUnitId);
            }
            else {
                return new AdUnitPair(primaryUnitId, null);
            }
        }
        // Strict alternation per primary unit id: the first call for an id sees state 0 and keeps
        // the normal order, stores 1, and the next call swaps and stores 0 again.
        if (type == 21) {
            if (!hasFacebookApp()) {
                return new AdUnitPair(primaryUnitId, null);
            }
            // The map is created lazily on the first type-21 call and keeps its counters for the
            // life of the process.
            if (rotationCounters == null) {
                rotationCounters = new HashMap<>();
            }
            Integer state = rotationCounters.get(primaryUnitId);
            if (state == null) {
                state = 0;
            }
            // Storing (state + 1) % 2 keeps each counter at 0 or 1, so it cannot grow without
            // bound.
            rotationCounters.put(primaryUnitId, (state + 1) % 2);
            if (state == 0) {
                return new AdUnitPair(primaryUnitId, secondaryUnitId);
            }
            else {
                return new AdUnitPair(secondaryUnitId, primaryUnitId);
            }
        }
        return new AdUnitPair(primaryUnitId, null);
    }

    /**
     * Keyed by primary unit id, so screens using different primary ids alternate independently of
     * each other.
     */
    private static Map<String, Integer> rotationCounters;
    /**
     * Tri-state cache: null means not yet checked, and after a successful check the result is
     * fixed for the process.
     */
    private static Boolean facebookInstalled;

    private static boolean hasFacebookApp() {
        if (facebookInstalled == null) {
            Context context = EventBus.getInstance().getContext();
            // Without a context the answer is false but is not cached, so a later call with a
            // context available will check again.
            if (context == null) {
                return false;
            }
            // True if any of the four listed packages is installed; the || chain stops at the
            // first match.
            facebookInstalled = DisplayUtils.isPackageInstalled(context, "com.facebook.katana") ||
                    DisplayUtils.isPackageInstalled(context, "com.facebook.orca") ||
                    DisplayUtils.isPackageInstalled(context, "com.facebook.mlite") ||
                    DisplayUtils.isPackageInstalled(context, "com.facebook.lite");
        }
        return facebookInstalled;
    }

    /**
     * Order driven by the general ads config value. It is used by both the exit ad and the
     * recycle-bin ad.
     */
    private static AdUnitPair chooseExitUnits(String primaryUnitId, String secondaryUnitId) {
        return selectAdUnitOrder(AdsConfig.getInstance().getAdsConfig(), primaryUnitId, secondaryUnitId);
    }

    /**
     * Requests a native ad for the exit layout. The callback fires later from the SDK, and
     * failures while building or sending the request are silently dropped.
     */
    public static void loadExitAd(Activity activity, NativeAdCallback listener) {
        AdUnitPair adUnitPair = chooseExitUnits("ca-app-pub-/EXIT_PRIMARY_AD_UNIT_ID",
                "ca-app-pub-/EXIT_SECONDARY_AD_UNIT_ID");
        // Anything thrown here, Errors included, is swallowed, so the listener hears nothing if
        // the request never goes out.
        try {
            com.google.android.gms.ads.AdLoader adLoader = loadNativeAd(activity,
                    adUnitPair.primaryUnitId, adUnitPair.secondaryUnitId,
                    R.layout.ad_exit_unified, listener, false, false, false);
            com.google.android.gms.ads.AdRequest adRequest = buildAdRequest(activity).build();
            adLoader.loadAd(adRequest);
        } catch (Error | Exception e) {
            // Ignore
        }
    }

    public static void loadDesktopAd(Activity activity, NativeAdCallback listener) {
        AdUnitPair adUnitPair = chooseDesktopUnits("ca-app-pub-/DESKTOP_PRIMARY_AD_UNIT_ID",
                "ca-app-pub-/DESKTOP_SECONDARY_AD_UNIT_ID");
        try {
            // The same config flag that drives showAdLabel is passed into populateNativeAdView,
            // while the last argument true requests center-cropped images.
            boolean showAdLabel = AdsConfig.getInstance().isFbNativeBannerEnabled();
            com.google.android.gms.ads.AdLoader adLoader = loadNativeAd(activity,
                    adUnitPair.primaryUnitId, adUnitPair.secondaryUnitId,
                    R.layout.ad_desktop_unified, listener, false, showAdLabel, true);
            com.google.android.gms.ads.AdRequest adRequest = buildAdRequest(activity).build();
            adLoader.loadAd(adRequest);
        } catch (Error | Exception e) {
            // Ignore
        }
    }

    public static void loadAnalysisAd(Activity activity, NativeAdCallback listener) {
        AdUnitPair adUnitPair = chooseAnalysisUnits("ca-app-pub-/ANALYSIS_PRIMARY_AD_UNIT_ID",
                "ca-app-pub-/ANALYSIS_SECONDARY_AD_UNIT_ID");
        try {
            boolean showAdLabel = AdsConfig.getInstance().isFbNativeBannerEnabled();
            com.google.android.gms.ads.AdLoader adLoader = loadNativeAd(activity,
                    adUnitPair.primaryUnitId, adUnitPair.secondaryUnitId,
                    R.layout.ad_analysis_unified, listener, false, showAdLabel, true);
            com.google.android.gms.ads.AdRequest adRequest = buildAdRequest(activity).build();
            adLoader.loadAd(adRequest);
        } catch (Error | Exception e) {
            // Ignore
        }
    }

    /**
     * Same flow as loadExitAd but with the video-player layout and the video-player config value.
     */
    public static void loadVideoPlayerAd(final Activity activity, NativeAdCallback listener) {
        AdUnitPair adUnitPair = chooseVideoUnits("ca-app-pub-/VIDEO_PRIMARY_AD_UNIT_ID",
                "ca-app-pub-/VIDEO_SECONDARY_AD_UNIT_ID");
        try {
            com.google.android.gms.ads.AdLoader adLoader = loadNativeAd(activity,
                    adUnitPair.primaryUnitId, adUnitPair.secondaryUnitId,
                    R.layout.ad_videoplayer_unified, listener, false, false, false);
            com.google.android.gms.ads.AdRequest adRequest = buildAdRequest(activity).build();
            adLoader.loadAd(adRequest);
        } catch (Error | Exception e) {
            // Ignore
        }
    }

    private static AdUnitPair chooseVideoUnits(String primaryUnitId, String secondaryUnitId) {
        return selectAdUnitOrder(AdsConfig.getInstance().getVideoPlayerConfig(), primaryUnitId, secondaryUnitId);
    }

    /**
     * Uses chooseExitUnits, so its unit order follows the same config value as the exit ad. Only
     * the unit ids and the layout differ.
     */
    public static void loadRecycleBinAd(Activity activity, NativeAdCallback listener) {
        AdUnitPair adUnitPair = chooseExitUnits("ca-app-pub-/RECYCLE_BIN_PRIMARY_AD_UNIT_ID",
                "ca-app-pub-/RECYCLE_BIN_SECONDARY_AD_UNIT_ID");
        try {
            com.google.android.gms.ads.AdLoader adLoader = loadNativeAd(activity,
                    adUnitPair.primaryUnitId, adUnitPair.secondaryUnitId,
                    R.layout.ad_recyclebin_unified, listener, false, false, false);
            com.google.android.gms.ads.AdRequest adRequest = buildAdRequest(activity).build();
            adLoader.loadAd(adRequest);
        } catch (Error | Exception e) {
            // Ignore
        }
    }

    /**
     * Builds the main banner with an adaptive size, loads it and returns it at once, before the ad
     * arrives. It returns null if building or sending the request throws. The activity must be an
     * AppCompatActivity, or the listener callbacks fail on the cast.
     */
    public static View createMainBannerAd(final Activity activity, final BannerListener listener) {
        final AdView adView = new AdView(activity);
        // Called before getAdSize, which reads the screen width from the activity's display.
        DisplayUtils.applyBannerLayout(activity);
        final com.google.android.gms.ads.AdSize adSize = getAdSize(activity);
        adView.setBackgroundColor(Color.BLACK);
        adView.setAdSize(adSize);
        adView.setAdUnitId("ca-app-pub-/MAIN_BANNER_AD_UNIT_ID");
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClicked() {
                listener.onAdClicked(adView);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // The theme is refreshed before the listener runs, on both failure and success.
                UiUtils.refreshTheme((androidx.appcompat.app.AppCompatActivity) activity);
                listener.onAdFailed(adView, i);
            }

            @Override
            public void onAdLoaded() {
                UiUtils.refreshTheme((androidx.appcompat.app.AppCompatActivity) activity);
                listener.onAdLoaded(adView);
            }
        });
        try {
            com.google.android.gms.ads.AdRequest adRequest = buildAdRequest(activity).build();
            adView.loadAd(adRequest);
        } catch (Error | Exception e) {
            // On null the caller gets no view. The AdView was still created and its listener
            // attached.
            return null;
        }
        return adView;
    }

    /**
     * Fixed-size version of the main banner, using the smart banner size instead of an adaptive
     * width. createTertiaryBannerAd below differs only in its unit id.
     */
    public static View createSecondaryBannerAd(final Activity activity, final BannerListener listener) {
        final AdView adView = new AdView(activity);
        adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-/SECONDARY_BANNER_AD_UNIT_ID");
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClicked() {
                listener.onAdClicked(adView);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                UiUtils.refreshTheme((androidx.appcompat.app.AppCompatActivity) activity);
                listener.onAdFailed(adView, i);
            }

            @Override
            public void onAdLoaded() {
                UiUtils.refreshTheme((androidx.appcompat.app.AppCompatActivity) activity);
                listener.onAdLoaded(adView);
            }
        });
        try {
            com.google.android.gms.ads.AdRequest adRequest = buildAdRequest(activity).build();
            adView.loadAd(adRequest);
        } catch (Error | Exception e) {
            return null;
        }
        return adView;
    }

    public static View createTertiaryBannerAd(final Activity activity, final BannerListener listener) {
        final AdView adView = new AdView(activity);
        adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-/TERTIARY_BANNER_AD_UNIT_ID");
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClicked() {
                listener.onAdClicked(adView);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                UiUtils.refreshTheme((androidx.appcompat.app.AppCompatActivity) activity);
                listener.onAdFailed(adView, i);
            }

            @Override
            public void onAdLoaded() {
                UiUtils.refreshTheme((androidx.appcompat.app.AppCompatActivity) activity);
                listener.onAdLoaded(adView);
            }
        });
        try {
            com.google.android.gms.ads.AdRequest adRequest = buildAdRequest(activity).build();
            adView.loadAd(adRequest);
        } catch (Error | Exception e) {
            return null;
        }
        return adView;
    }

    /**
     * Helper method to build a native ad loader; on no fill it requests the secondary unit.
     */
    private static com.google.android.gms.ads.AdLoader loadNativeAd(
            final Activity activity, final String primaryUnitId,
            final String secondaryUnitId, final int layoutId,
            final NativeAdCallback listener, final boolean showAdMark,
            final boolean showAdLabel, final boolean centerCropImage) {
        // The loader is bound to one unit id, so the fallback needs a whole new loader built by a
        // recursive call.
        com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(activity, primaryUnitId);
        builder.forUnifiedNativeAd(new com.google.android.gms.ads.formats.UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(com.google.android.gms.ads.formats.UnifiedNativeAd unifiedNativeAd) {
                UiUtils.refreshTheme((androidx.appcompat.app.AppCompatActivity) activity);
                // A new view is inflated for each loaded ad. The layout's root must be a
                // UnifiedNativeAdView, or the cast fails.
                UnifiedNativeAdView adView = (UnifiedNativeAdView) activity
                        .getLayoutInflater()
                        .inflate(layoutId, null);
                populateNativeAdView(unifiedNativeAd, adView, showAdMark, showAdLabel, centerCropImage);
                listener.onAdLoaded(adView);
            }
        });
        com.google.android.gms.ads.AdLoader adLoader = builder.withAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClicked() {
                listener.onAdClicked();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                UiUtils.refreshTheme((androidx.appcompat.app.AppCompatActivity) activity);
                LOGGER.severe("Ad failed to load : " + i);
                // Error code 3: no fill
                if (secondaryUnitId != null && i == 3) {
                    LOGGER.severe("Request Secondary Ad");
                    // The fallback passes null as its own secondary, so a no-fill on it goes to
                    // onAdFailed and the chain stops after one retry.
                    com.google.android.gms.ads.AdLoader adLoader = loadNativeAd(activity, secondaryUnitId, null,
                            layoutId, listener, showAdMark, showAdLabel, centerCropImage);
                    try {
                        com.google.android.gms.ads.AdRequest adRequest = buildAdRequest(activity).build();
                        adLoader.loadAd(adRequest);
                    } catch (Error | Exception e) {
                        // Ignore
                    }
                }
                else {
                    // Reached for any error code other than no-fill, or when no secondary unit
                    // remains.
                    listener.onAdFailed(i);
                }
            }
        }).withNativeAdOptions(new com.google.android.gms.ads.formats.NativeAdOptions.Builder().build()).build();
        // The loader is returned unsent; each caller builds the request and calls loadAd itself.
        return adLoader;
    }

    private static void populateNativeAdView(com.google.android.gms.ads.formats.UnifiedNativeAd unifiedNativeAd,
                                             UnifiedNativeAdView adView, boolean showAdMark, boolean showAdLabel,
                                             boolean centerCropImage) {
        // Kept so that the image choices below can check hasVideoContent.
        VideoController mVideoController = unifiedNativeAd.getVideoController();
        mVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.unified_headline));
        // The body and call-to-action views are cast without a null check, so every layout passed
        // in must contain both ids.
        adView.setBodyView(adView.findViewById(R.id.unified_body));
        adView.setCallToActionView(adView.findViewById(R.id.unified_call_to_action));
        unifiedNativeAd.getMediaContent();
        View mIconView = adView.findViewById(R.id.unified_app_icon);
        adView.setIconView(mIconView);
        // The headline is optional: a layout without it is skipped rather than failing.
        if (adView.getHeadlineView() != null) {
            ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        }

        // With showAdMark, the localized marker string is prefixed directly to the body text, with
        // no separator added here.
        if (showAdMark) {
            String adMarker = adView.getContext().getString(R.string.ad_mark_desktop);
            ((TextView) adView.getBodyView()).setText(adMarker + unifiedNativeAd.getBody());
        }
        else {
            ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        }

        ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        int adCTAColor = AdsConfig.getInstance().getCtaButtonColor();
        // A configured color of 0 means no override, so the button keeps the tint from its layout.
        if (adCTAColor != 0) {
            ViewCompat.setBackgroundTintList(adView.getCallToActionView(),
                    ColorStateList.valueOf(adCTAColor));
        }

        // Stays null unless the ad lacks an icon image and the layout provides an icon media view;
        // it drives the second image fallback at the end.
        MediaView iconMediaView = null;
        if (adView.getIconView() != null) {
            if (unifiedNativeAd.getIcon() == null) {
                // No icon image: show the icon media view instead
                View appIconView = adView.findViewById(R.id.unified_app_icon);
                if (appIconView != null) {
                    appIconView.setVisibility(View.GONE);
                }
                // The icon slot is then filled by the ad's media, and this view becomes the
                // registered media view. If unified_media also exists, the later setMediaView call
                // below replaces it.
                iconMediaView = adView.findViewById(R.id.unified_icon_media);
                if (iconMediaView != null) {
                    // Center crop is applied only to still images; video keeps the media view's
                    // default scaling.
                    if (centerCropImage && !mVideoController.hasVideoContent()) {
                        iconMediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    iconMediaView.setVisibility(View.VISIBLE);
                    adView.setMediaView(iconMediaView);
                }
            }
            else {
                if (adView.getIconView() instanceof ImageView) {
                    ((ImageView) adView.getIconView()).setImageDrawable(
                            unifiedNativeAd.getIcon().getDrawable());
                }
            }
        }

        // When present, this view is registered last and so wins over an icon media view set
        // above.
        MediaView mediaView = adView.findViewById(R.id.unified_media);
        if (mediaView != null) {
            adView.setMediaView(mediaView);
            if (centerCropImage && !mVideoController.hasVideoContent()) {
                mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        // INVISIBLE rather than GONE keeps the slot's space, so the layout does not shift when an
        // asset is missing. The store and rating blocks below follow the same rule.
        if (adView.getPriceView() != null) {
            if (unifiedNativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.INVISIBLE);
            }
            else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(unifiedNativeAd.getPrice());
            }
        }

        if (adView.getStoreView() != null) {
            if (unifiedNativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            }
            else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(unifiedNativeAd.getStore());
            }
        }

        if (adView.getStarRatingView() != null) {
            if (unifiedNativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.INVISIBLE);
            }
            else {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(unifiedNativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        // Assets must be bound before this call. The fallbacks after it check whether the media
        // view actually produced child views.
        adView.setNativeAd(unifiedNativeAd);
        // When a media view shows no content, fall back to the first image of the ad
        if (mediaView != null && !mVideoController.hasVideoContent() && mediaView.getChildCount() <= 0) {
            // If the media view rendered nothing, the ad's first image is shown in unified_image
            // instead. For example, with two images and an empty media view, the media view is
            // hidden and image 0 is shown.
            adView.setImageView(adView.findViewById(R.id.unified_image));
            if (adView.getImageView() != null) {
                List<com.google.android.gms.ads.formats.NativeAd.Image> images = unifiedNativeAd.getImages();
                // With an empty image list the empty media view is left as is.
                if (images.size() > 0) {
                    mediaView.setVisibility(View.GONE);
                    adView.getImageView().setVisibility(View.VISIBLE);
                    ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
                }
            }
        }
        // Same fallback for the icon slot: it reuses the app icon view, which was hidden above,
        // and makes it visible again with the first image.
        if (iconMediaView != null && !mVideoController.hasVideoContent() && iconMediaView.getChildCount() <= 0) {
            adView.setImageView(adView.findViewById(R.id.unified_app_icon));
            if (adView.getImageView() != null) {
                List<com.google.android.gms.ads.formats.NativeAd.Image> images = unifiedNativeAd.getImages();
                if (images.size() > 0) {
                    iconMediaView.setVisibility(View.GONE);
                    adView.getImageView().setVisibility(View.VISIBLE);
                    ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
                }
            }
        }

    }

    /**
     * Converts the screen width to density-independent units for the adaptive size. For example,
     * 1080 px at density 3.0 gives 360 dp, and the cast truncates any fraction.
     */
    private static com.google.android.gms.ads.AdSize getAdSize(Activity activity) {
        // Determine the screen width to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Returns an unbuilt builder so callers can call build() themselves. It attaches at most one
     * extras bundle to the AdMob adapter, depending on consent and the user's preference.
     */
    static com.google.android.gms.ads.AdRequest.Builder buildAdRequest(Context context) {
        com.google.android.gms.ads.AdRequest.Builder adRequest = new com.google.android.gms.ads.AdRequest.Builder();

        if (AppConfig.isDebugBuild()) {
            LOGGER.fine("consent status: " + ConsentInformation.getInstance(context).getConsentStatus()
                    + ", personalized ads:" + UserPrefs.isPersonalizedAds(context));
        }

        // When consent allows personalization, the user's own setting decides between an
        // unmodified request and one carrying the rdp extra.
        if (!GdprConsentHelper.getInstance().isNonPersonalized()) {
            if (!UserPrefs.isPersonalizedAds(context)) {
                LOGGER.fine("ads : rdp");
                Bundle bundle = new Bundle();
                bundle.putInt("rdp", 1);
                adRequest.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
            }
            else {
                LOGGER.fine("ads : normal");
            }
        }
        else {
            // The consent helper's non-personalized state takes precedence, and the user's
            // preference is not consulted on this path.
            LOGGER.fine("ads : npa");
            // Request for non-personalized ads.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return adRequest;
    }

    /**
     * Dispatches on runtime type: native views are left running, banners and rewarded video are
     * paused. Null or any other type reaches AssertHelper.fail.
     */
    public static void pauseAd(final Object obj, final Context context) {
        if (obj instanceof UnifiedNativeAdView) {
            // Native ads are not paused.
        }
        else {
            if (obj instanceof AdView) {
                ((AdView) obj).pause();
            }
            else {
                if (obj instanceof com.google.android.gms.ads.reward.RewardedVideoAd) {
                    ((com.google.android.gms.ads.reward.RewardedVideoAd) obj).pause(context);
                }
                else {
                    AssertHelper.fail();
                }
            }
        }
    }

    /**
     * Mirror of pauseAd with the same type rules, so pause and resume stay symmetric for each kind
     * of ad.
     */
    public static void resumeAd(Object obj, final Context context) {
        if (!(obj instanceof UnifiedNativeAdView)) {
            if (obj instanceof AdView) {
                ((AdView) obj).resume();
            }
            else {
                if (obj instanceof com.google.android.gms.ads.reward.RewardedVideoAd) {
                    ((com.google.android.gms.ads.reward.RewardedVideoAd) obj).resume(context);
                }
                else {
                    AssertHelper.fail();
                }
            }
        }
    }

    /**
     * Unlike pause and resume, native views are destroyed here too. Rewarded video needs the
     * context, and anything else, including null, reaches AssertHelper.fail.
     */
    public static void destroyAd(Object adView, Context context) {
        if (adView instanceof UnifiedNativeAdView) {
            ((UnifiedNativeAdView) adView).destroy();
        }
        else {
            if (adView instanceof AdView) {
                ((AdView) adView).destroy();
            }
            else {
                if (adView instanceof com.google.android.gms.ads.reward.RewardedVideoAd) {
                    ((com.google.android.gms.ads.reward.RewardedVideoAd) adView).destroy(context);
                }
                else {
                    AssertHelper.fail();
                }
            }
        }
    }

    /**
     * Only the first call does anything. Later calls return immediately because the flag is never
     * reset.
     */
    public static void initAds(Context context) {
        if (!adInitialized) {
            adInitialized = true;
            AppConfig.isDebugBuild();
        }
    }

    /**
     * The argument must be a RewardedVideoAd, or the cast throws ClassCastException.
     */
    public static void showRewardedAd(Object ad) {
        final com.google.android.gms.ads.reward.RewardedVideoAd rewardedVideoAd = (com.google.android.gms.ads.reward.RewardedVideoAd) ad;
        // If the ad has not finished loading, nothing is shown and nothing is reported back to the
        // caller.
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        }
    }
}
