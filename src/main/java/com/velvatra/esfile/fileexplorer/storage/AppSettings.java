package com.velvatra.esfile.fileexplorer.storage;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.widget.CompoundButton;

import androidx.core.widget.CompoundButtonCompat;

import com.velvatra.esfile.fileexplorer.AppConfig;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;

/**
 * Switches that depend on the platform's API level (the app runs from API 21 on).
 */
public class AppSettings {

    private static final int SDK = Build.VERSION.SDK_INT;

    private static boolean atLeast(int level) {
        return SDK >= level;
    }

    // -- level assertions: report a call reached below the level it needs

    public static void checkApiLevel(int level) {
        if (!atLeast(level)) {
            AssertHelper.failWithMessage("API level " + SDK + " < " + level);
        }
    }

    /** Marks code written for this level; debug builds report reaching it below the level. */
    public static void requireApiLevel(int level) {
        if (isStrictMode()) {
            checkApiLevel(level);
        }
    }

    public static void requestCodecSetting(int maxLevel) {
        if (SDK > maxLevel) {
            AssertHelper.failWithMessage("API level " + SDK + " > " + maxLevel);
        }
    }

    /** Reports a level outside [minLevel, maxLevel]. */
    public static void ensureVersion(int maxLevel, int minLevel) {
        if (SDK < minLevel || SDK > maxLevel) {
            AssertHelper.failWithMessage("API level " + SDK + " not in " + minLevel + ".." + maxLevel);
        }
    }

    /** Debug builds check the API-level assumptions of the code paths they reach. */
    public static boolean isStrictMode() {
        return AppConfig.isDebugBuild();
    }

    // -- versions

    public static boolean isAndroid10OrLater() {
        return atLeast(Build.VERSION_CODES.Q);
    }

    public static boolean isAndroid11OrLater() {
        return atLeast(Build.VERSION_CODES.R);
    }

    // -- storage and volumes

    /** Scoped storage is enforced for apps targeting 30 from Android 11 on. */
    public static boolean isScopedStorage() {
        return atLeast(Build.VERSION_CODES.R);
    }

    public static boolean isAndroidDataRestricted() {
        return atLeast(Build.VERSION_CODES.R);
    }

    public static boolean requiresAllFilesAccess() {
        return atLeast(Build.VERSION_CODES.R);
    }

    public static boolean usesAllStorageVolumes() {
        return atLeast(Build.VERSION_CODES.R);
    }

    /** From Android 10 the primary volume is known through the StorageVolume API only. */
    public static boolean hidesPrimaryVolume() {
        return atLeast(Build.VERSION_CODES.Q);
    }

    /** StorageManager.getStorageVolumes and StorageVolume.getDescription. */
    public static boolean supportsStorageVolumes() {
        return atLeast(Build.VERSION_CODES.N);
    }

    public static boolean isStorageApiEnabled() {
        return atLeast(Build.VERSION_CODES.N);
    }

    public static boolean supportsVolumeDescription() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** The volume list of StorageManager.getStorageVolumes (Android 7 on), which getAllVolumes reads. */
    public static boolean supportsVolumeList() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** USB OTG drives mounted as public volumes (Android 6 on). */
    public static boolean supportsUsbVolumes() {
        return atLeast(Build.VERSION_CODES.M);
    }

    public static boolean supportsDiskInfo() {
        return atLeast(Build.VERSION_CODES.M) && SDK < Build.VERSION_CODES.P;
    }

    /** Before Android 6 some devices mount extra volumes under /mnt only. */
    public static boolean scansMntDirectory() {
        return SDK < Build.VERSION_CODES.M;
    }

    /** /proc/mounts no longer lists other apps' views of the volumes from Android 7 on. */
    public static boolean skipsProcMounts() {
        return atLeast(Build.VERSION_CODES.N);
    }

    public static boolean checksSecondaryWritable() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    /** Direct writes to a removable SD card (only before KitKat). */
    public static boolean hasDirectSdcardAccess() {
        return SDK < Build.VERSION_CODES.KITKAT;
    }

    /** KitKat gives no write access to the SD card at all (no document tree yet). */
    public static boolean isKitKatSdCardLimited() {
        return SDK == Build.VERSION_CODES.KITKAT;
    }

    public static boolean supportsHiddenSecondary() {
        return atLeast(Build.VERSION_CODES.M);
    }

    public static boolean isSecondaryStorageAvailable() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    public static boolean isMultiSdcardEnabled() {
        return atLeast(Build.VERSION_CODES.N);
    }

    public static boolean isSdcardFallbackEnabled() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean hasDocumentsDirectory() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    public static boolean useLocalCacheDir() {
        return atLeast(Build.VERSION_CODES.KITKAT);
    }

    public static boolean supportsOsStat() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isLseekSupported() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    // -- storage access framework

    public static boolean supportsDocumentTree() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean supportsDocumentStorage() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean supportsSdcardDocument() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isDocumentAccessEnabled() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isSdcardAccessEnabled() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** DocumentsContract.moveDocument. */
    public static boolean supportsDocumentMove() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** A file's size that java.io reports as 0 is read from its document (Android 11 on). */
    public static boolean isDocumentSizeEnabled() {
        return atLeast(Build.VERSION_CODES.R);
    }

    public static boolean needsMediaAccessCheck() {
        return atLeast(Build.VERSION_CODES.Q);
    }

    public static boolean isMediaAccessAllowed() {
        return atLeast(Build.VERSION_CODES.Q);
    }

    // -- intents, uris and sharing

    /** file:// uris leaving the app throw FileUriExposedException from Android 7 on. */
    public static boolean isFileProviderEnabled() {
        return atLeast(Build.VERSION_CODES.N);
    }

    public static boolean isContentUriPreferred() {
        return atLeast(Build.VERSION_CODES.N);
    }

    public static boolean isFileUriPluginEnabled() {
        return atLeast(Build.VERSION_CODES.N);
    }

    public static boolean supportsPluginIntent() {
        return atLeast(Build.VERSION_CODES.N);
    }

    public static boolean isCompatibilityModeSupported() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /** Raw file paths from other apps are readable only before scoped storage. */
    public static boolean canOpenRawFiles() {
        return SDK < Build.VERSION_CODES.Q;
    }

    public static boolean supportsMultiUri() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isClipDataEnabled() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isMultiClipSupported() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isPrefixGrantRequired() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** PackageManager.MATCH_ALL. */
    public static boolean useMatchAll() {
        return atLeast(Build.VERSION_CODES.M);
    }

    /** Runtime permissions. */
    public static boolean isPermissionCheckEnabled() {
        return atLeast(Build.VERSION_CODES.M);
    }

    // -- display

    /** The platform formats sizes in SI units (1 kB = 1000 B) from Android 8 on. */
    public static boolean useSiUnits() {
        return atLeast(Build.VERSION_CODES.O);
    }

    public static boolean isFileSizeUnitEnabled() {
        return atLeast(Build.VERSION_CODES.O);
    }

    public static boolean isTintEnabled() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isStatusBarTintEnabled() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isWindowTintSupported() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isLightStatusBarEnabled() {
        return atLeast(Build.VERSION_CODES.M);
    }

    /** Density-scaled copies of icons, for the pre-Lollipop bitmap scaling. */
    public static boolean isBitmapCopyEnabled() {
        return SDK < Build.VERSION_CODES.LOLLIPOP;
    }

    /** Tints a compound button with the theme's accent where the platform does not. */
    public static void applyStyle(CompoundButton button) {
        if (SDK < Build.VERSION_CODES.LOLLIPOP) {
            TypedArray a = button.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
            int color = a.getColor(0, 0);
            a.recycle();
            CompoundButtonCompat.setButtonTintList(button, ColorStateList.valueOf(color));
        }
    }

    /** The Wi-Fi name needs the location permission from Android 8.1 on. */
    public static boolean canShowWifiName() {
        return SDK < Build.VERSION_CODES.O_MR1;
    }

    // -- features

    public static boolean isCacheGrowthEnabled() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** MediaMetadataRetriever over a MediaDataSource. */
    public static boolean isVideoThumbnailEnabled() {
        return atLeast(Build.VERSION_CODES.M);
    }

    public static boolean isMediaExtractorEnabled() {
        return atLeast(Build.VERSION_CODES.M);
    }

    /** SimpleDateFormat's ISO zone pattern "XXX". */
    public static boolean supportsIsoZonePattern() {
        return atLeast(Build.VERSION_CODES.N);
    }

    public static boolean isInternalVideoPlayerEnabled() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** Custom codecs are loaded only up to Android 9. */
    public static boolean isLegacyCodecRequired() {
        return SDK <= Build.VERSION_CODES.P;
    }

    public static boolean isServerDiscoveryEnabled() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isSmb2Enabled() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isSmb2Available() {
        return isSmb2Enabled();
    }

    public static boolean isBoxSupported() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    /** The hidden WifiManager.getWifiApState is not reachable from Android 8 on. */
    public static boolean shouldCheckApStateByAddress() {
        return atLeast(Build.VERSION_CODES.O);
    }

    public static boolean shouldDetectHotspotAddress() {
        return atLeast(Build.VERSION_CODES.O);
    }
}
