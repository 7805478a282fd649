package com.velvatra.esfile.fileexplorer.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvatra.esfile.fileexplorer.StorageLocation;

import java.util.HashSet;

/** Reads and writes per-view user settings (view type, icon size, sort order, hidden files) via SharedPreferences, scoped by storage location, index, and optional sub-path. */
public class SettingsStore {

    /** Returns the stored view mode for this view, falling back to the unscoped key. */
    public static int getViewType(Context context, StorageLocation storageLocation, int index,
            String subPath, boolean isAnalysisMode) {
        // IMAGE and VIDEO default to view type 2; every other location defaults to 0.
        int defaultType = 0;
        switch (storageLocation) {
            case IMAGE:
            case VIDEO:
                defaultType = 2;
        }
        SharedPreferences prefs = getPrefs(context, storageLocation, index, isAnalysisMode);
        String key = buildSettingKey("view_type", subPath, isAnalysisMode);
        // A sub-path-scoped value overrides the location-wide key. The default applies only when
        // neither key exists.
        return prefs.contains(key) ? prefs.getInt(key, defaultType)
                : prefs.getInt("view_type", defaultType);
    }

    /** Returns whether hidden files are shown, preferring the sub-path-scoped key over the unscoped one. */
    public static boolean getShowHidden(Context context, StorageLocation storageLocation, int index,
            String subPath, boolean isAnalysisMode) {
        SharedPreferences prefs = getPrefs(context, storageLocation, index, isAnalysisMode);
        String key = buildSettingKey("show_hidden", subPath, isAnalysisMode);
        return prefs.contains(key) ? prefs.getBoolean(key, false)
                : prefs.getBoolean("show_hidden", false);
    }

    /** Resolves the sort order for this view, defaulting to SizeDown in analysis mode and the enum-specific fallback otherwise. */
    public static String getSortType(Context context, StorageLocation storageLocation, int index,
            String subPath, boolean isAnalysisMode) {
        // Analysis mode ignores the location's own sort order.
        String defaultOrder = isAnalysisMode ? "SizeDown" : storageLocation.getSortOrder();
        SharedPreferences prefs = getPrefs(context, storageLocation, index, isAnalysisMode);
        String key = buildSettingKey("sort_type", subPath, isAnalysisMode);
        return prefs.contains(key) ? prefs.getString(key, defaultOrder)
                : prefs.getString("sort_type", defaultOrder);
    }

    /** Returns the stored icon size for the view, defaulting to 2. */
    public static int getIconSize(Context context, StorageLocation storageLocation, int index,
            String subPath, boolean isAnalysisMode) {
        int defaultSize = 2;
        SharedPreferences prefs = getPrefs(context, storageLocation, index, isAnalysisMode);
        String key = buildSettingKey("icon_size", subPath, isAnalysisMode);
        return prefs.contains(key) ? prefs.getInt(key, defaultSize)
                : prefs.getInt("icon_size", defaultSize);
    }

    /**
     * Writes under the scoped key. With a null sub-path, or in analysis mode, this is the
     * location-wide key that the getters fall back to.
     */
    public static void setViewType(Context context, StorageLocation storageLocation, int index,
            String subPath, boolean isAnalysisMode, int type) {
        SharedPreferences prefs = getPrefs(context, storageLocation, index, isAnalysisMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(buildSettingKey("view_type", subPath, isAnalysisMode), type);
        editor.apply();
    }

    /** Writes the sort order under a sub-path-scoped key. */
    public static void setSortType(Context context, StorageLocation storageLocation, int index,
            String subPath, boolean isAnalysisMode, String sort) {
        SharedPreferences prefs = getPrefs(context, storageLocation, index, isAnalysisMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(buildSettingKey("sort_type", subPath, isAnalysisMode), sort);
        editor.apply();
    }

    /** Writes the hidden-files toggle under a sub-path-scoped key. */
    public static void setShowHidden(Context context, StorageLocation storageLocation, int index,
            String subPath, boolean isAnalysisMode, boolean showHidden) {
        SharedPreferences prefs = getPrefs(context, storageLocation, index, isAnalysisMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(buildSettingKey("show_hidden", subPath, isAnalysisMode), showHidden);
        editor.apply();
    }

    public static void setIconSize(Context context, StorageLocation storageLocation, int index,
            String subPath, boolean isAnalysisMode, int iconSize) {
        SharedPreferences prefs = getPrefs(context, storageLocation, index, isAnalysisMode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(buildSettingKey("icon_size", subPath, isAnalysisMode), iconSize);
        editor.apply();
    }

    /** Opens the SharedPreferences file for this location and its resolved index. */
    private static SharedPreferences getPrefs(Context context, StorageLocation storageLocation, int index,
            boolean isAnalysisMode) {
        // The file name uses the index returned by StorageLocation.indexFor, not the raw index.
        String name = buildPrefsName(storageLocation, StorageLocation.indexFor(storageLocation, index),
                isAnalysisMode);
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Builds the preferences file name from the storage location enum, resolved index, and optional analysis suffix. */
    public static String buildPrefsName(StorageLocation storageLocation, int index,
            boolean isAnalysisMode) {
        if (!isAnalysisMode) {
            // Example: for a location named "main" with index 1, this gives "settings_main_1", or
            // "settings_main_1_analysis" in analysis mode.
            return "settings_" + storageLocation.getName() + "_" + index;
        }
        return "settings_" + storageLocation.getName() + "_" + index + "_analysis";
    }

    /** Appends the sub-path to the base key when one is provided; analysis mode always uses the base key. */
    public static String buildSettingKey(String prefKey, String subPath, boolean isAnalysisMode) {
        // Example: ("sort_type", "/DCIM", false) gives "sort_type:/DCIM", while a null sub-path or
        // analysis mode gives plain "sort_type".
        if (subPath != null && !isAnalysisMode) {
            return prefKey + ":" + subPath;
        }
        return prefKey;
    }

    /** Returns 0 for every storage location. */
    public static int getDefaultViewFlag(StorageLocation storageLocation) {
        return 0;
    }

    /** Removes all preference keys containing the given prefix followed by ":" without touching other keys. */
    public static void clearPrefixedSettings(Context context, StorageLocation storageLocation, int index,
            boolean isAnalysisMode, String prefix) {
        SharedPreferences prefs = getPrefs(context, storageLocation, index, isAnalysisMode);
        SharedPreferences.Editor editor = prefs.edit();
        // The key set is copied before iterating. Removals collect in the editor and are applied
        // together.
        HashSet<String> keys = new HashSet<>(prefs.getAll().keySet());
        for (String key : keys) {
            // Matching is by substring. Prefix "view_type" removes "view_type:/a" but keeps the
            // unscoped "view_type"; a key whose sub-path contains "view_type:" is removed as well.
            if (key != null && key.contains(prefix + ":")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
