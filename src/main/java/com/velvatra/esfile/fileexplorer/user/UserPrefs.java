/*
 * Reads and writes the user's settings and the app's state across three SharedPreferences files.
 * The default file holds the settings screens' values, USER_SETTINGS the developer switches, and
 * USER_STATE flags, counters and timestamps. List settings are stored as strings and parsed by
 * getIntString, which falls back to the default when a value is missing or unreadable. Two answers
 * are cached in static fields: the navigation mode until onSettingsChanged clears it, and the
 * first-launch result for the life of the process. Methods without a context take one from
 * EventBus.getInstance().
 */
package com.velvatra.esfile.fileexplorer.user;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.velvatra.esfile.fileexplorer.EventBus;

import java.util.Locale;

/**
 * The user's preferences: the settings screens' values (default preferences file), the
 * developer settings (USER_SETTINGS, see DevSettingsFragment) and the app's own state flags.
 * Methods without a context use the application context.
 */
public class UserPrefs {

    /**
     * Package-private so other classes in this package can open the same developer settings file.
     */
    static final String USER_SETTINGS = "USER_SETTINGS";
    private static final String STATE = "USER_STATE";

    /** The navigation type of the developer settings (navigation_type values 0, 1, 2). */
    public enum Mode {
        DRAWER_ALWAYS, TABS, DRAWER_ONLY_HOME
    }

    /**
     * Null means not read yet; getNavigationType fills it in and onSettingsChanged clears it.
     */
    private static Mode navigationMode;
    /**
     * Null until isFirstLaunch first decides; after that it holds the answer for the rest of the
     * process.
     */
    private static Boolean firstLaunch;

    /** Called by the application at start: keeps the install time of the first run. */
    public static void init(Context context) {
        SharedPreferences prefs = state(context);
        // Only the first recorded time is kept; recordInstall also writes it only when absent, so
        // whichever runs first sets it.
        if (!prefs.contains("install_time")) {
            prefs.edit().putLong("install_time", System.currentTimeMillis()).apply();
        }
    }

    private static Context appContext() {
        return EventBus.getInstance().getContext();
    }

    private static SharedPreferences settings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences userSettings(Context context) {
        return context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences(STATE, Context.MODE_PRIVATE);
    }

    private static int getIntString(SharedPreferences prefs, String key, int defValue) {
        try {
            // List preferences store numbers as strings, so "2" gives 2 and "abc" gives the
            // default. A value stored as an int makes getString throw ClassCastException, which
            // also yields the default.
            return Integer.parseInt(prefs.getString(key, String.valueOf(defValue)));
        } catch (NumberFormatException | ClassCastException e) {
            return defValue;
        }
    }

    // -- settings screen

    /** AppCompatDelegate night modes: MODE_NIGHT_NO, MODE_NIGHT_YES, MODE_NIGHT_FOLLOW_SYSTEM. */
    public static int getNightMode(Context context) {
        return getIntString(settings(context), "night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** 0 the platform's unit, 1 binary units. */
    public static int getSizeUnitMode(Context context) {
        return getIntString(settings(context), "file_size_unit", 0);
    }

    /** Used percent from which a storage counts as full; above 100 never. */
    public static int getStorageFullThreshold(Context context) {
        return getIntString(settings(context), "storage_full_threshold", 90);
    }

    public static boolean isDetectUsbAttached(Context context) {
        return settings(context).getBoolean("detect_usb_attached", true);
    }

    public static boolean isRootAccessMode(Context context) {
        return settings(context).getBoolean("root_access_mode", false);
    }

    public static boolean isSystemAccessEnabled(Context context) {
        // Same answer as the root access setting; no separate key is stored.
        return isRootAccessMode(context);
    }

    /** Videos open in the app's own player (settings switch "use_internal_video_player"). */
    public static boolean isInternalVideoPlayerUsed(Context context) {
        return settings(context).getBoolean("use_internal_video_player", true);
    }

    public static boolean isRecycleBinEnabled(Context context) {
        return settings(context).getBoolean("use_recycle_bin", true);
    }

    public static boolean shouldConfirmRecycle(Context context) {
        return settings(context).getBoolean("recycle_bin_confirmation_2", true);
    }

    public static boolean isUsageDiagnosticsEnabled(Context context) {
        return settings(context).getBoolean("usage_diagnostics", true);
    }

    public static boolean isReportingEnabled() {
        return isUsageDiagnosticsEnabled(appContext());
    }

    public static boolean isShowSystem(Context context) {
        return settings(context).getBoolean("show_system", false);
    }

    public static boolean isShowRecycleBin(Context context) {
        return settings(context).getBoolean("show_recycle_bin", false);
    }

    // -- developer settings

    public static Mode getDrawerMode(Context context) {
        int value = getIntString(userSettings(context), "navigation_type", 0);
        // A stored "1" gives TABS; "5", "-1" or a non-number falls back to DRAWER_ALWAYS.
        return value >= 0 && value < Mode.values().length ? Mode.values()[value] : Mode.DRAWER_ALWAYS;
    }

    public static String getNavigationType() {
        if (navigationMode == null) {
            navigationMode = getDrawerMode(appContext());
        }
        // DRAWER_ONLY_HOME becomes "drawer_only_home"; Locale.US keeps the lowercasing independent
        // of the device language, for example the Turkish dotless i.
        return navigationMode.name().toLowerCase(Locale.US);
    }

    /** DevSettingsFragment calls this on every change: cached values are read again. */
    public static void onSettingsChanged() {
        navigationMode = null;
    }

    public static boolean isDebugMode() {
        // Reads the same "debug_mode" key as isDebugEnabled, but through the application context.
        return userSettings(appContext()).getBoolean("debug_mode", false);
    }

    public static boolean isDebugEnabled(Context context) {
        return userSettings(context).getBoolean("debug_mode", false);
    }

    /** Error details (exception texts) are shown to the user in debug mode. */
    public static boolean showErrorDetails(Context context) {
        return isDebugEnabled(context);
    }

    public static boolean shouldShowDetail(Context context) {
        return isDebugEnabled(context);
    }

    public static boolean isSearchEnabled() {
        return userSettings(appContext()).getBoolean("search_enabled", true);
    }

    public static boolean isInfoEnabled() {
        return userSettings(appContext()).getBoolean("info_enabled", true);
    }

    public static boolean isLongPressEnabled() {
        return userSettings(appContext()).getBoolean("long_press_enabled", true);
    }

    public static boolean isAccessibilityMode() {
        return userSettings(appContext()).getBoolean("accessibility_mode", false);
    }

    public static boolean isCheckboxEnabled() {
        return userSettings(appContext()).getBoolean("checkbox_enabled", true);
    }

    // -- app state

    /** 1 once the install was recorded (see recordInstall), 0 before. */
    public static int getState(Context context) {
        return state(context).getInt("state", 0);
    }

    public static void recordInstall(Context context) {
        SharedPreferences prefs = state(context);
        // The state flag and a missing install time go into one edit, so both are applied
        // together.
        SharedPreferences.Editor editor = prefs.edit().putInt("state", 1);
        if (!prefs.contains("install_time")) {
            editor.putLong("install_time", System.currentTimeMillis());
        }
        editor.apply();
    }

    public static long getInstallTime() {
        // With no time recorded this returns the current time, so the time since install reads as
        // zero.
        return state(appContext()).getLong("install_time", System.currentTimeMillis());
    }

    public static boolean isFeatureEnabled(Context context) {
        // True only after recordInstall has stored state 1.
        return getState(context) == 1;
    }

    public static long getStartTime(Context context) {
        return state(context).getLong("start_time", 0L);
    }

    public static void setStartTime(Context context, long time) {
        state(context).edit().putLong("start_time", time).apply();
    }

    /** Whether this process is the app's first launch; the answer stays the same for the process. */
    public static synchronized boolean isFirstLaunch(Context context) {
        // synchronized lets only one thread make the decision. The stored "launched" flag makes
        // later processes answer false, while this process keeps answering true.
        if (firstLaunch == null) {
            SharedPreferences prefs = state(context);
            firstLaunch = !prefs.getBoolean("launched", false);
            if (firstLaunch) {
                prefs.edit().putBoolean("launched", true).apply();
            }
        }
        return firstLaunch;
    }

    public static boolean isFirstRun() {
        return isFirstLaunch(appContext());
    }

    public static long getLastAdTime() {
        return state(appContext()).getLong("last_ad_time", 0L);
    }

    /** Clears the ad timers. */
    public static void reset() {
        state(appContext()).edit().remove("last_ad_time").apply();
    }

    /** Storage permission: 1 granted, 2 denied, 3 denied for good. */
    public static int getPermissionState(Context context) {
        // 0 when no permission result has been stored yet.
        return state(context).getInt("permission_state", 0);
    }

    public static void setPermissionState(Context context, int state) {
        state(context).edit().putInt("permission_state", state).apply();
    }

    public static int getSdCardAccessCount(Context context) {
        return state(context).getInt("sdcard_access_count", 0);
    }

    public static void setDocumentTreeCancelled(Context context) {
        // resetPrompts removes this flag again.
        state(context).edit().putBoolean("document_tree_cancelled", true).apply();
    }

    /** Lets the one-time prompts show again. */
    public static void resetPrompts() {
        state(appContext()).edit().remove("document_tree_cancelled").apply();
    }

    public static boolean isDefaultBookmarksAdded() {
        return state(appContext()).getBoolean("default_bookmarks_added", false);
    }

    public static void setDefaultBookmarksAdded() {
        state(appContext()).edit().putBoolean("default_bookmarks_added", true).apply();
    }

    public static boolean isPersonalizedAds(Context context) {
        return state(context).getBoolean("personalized_ads", false);
    }

    public static void saveConsent(Context context, boolean consent) {
        // Overwrites any earlier answer; isPersonalizedAds reads false until consent is saved.
        state(context).edit().putBoolean("personalized_ads", consent).apply();
    }
}
