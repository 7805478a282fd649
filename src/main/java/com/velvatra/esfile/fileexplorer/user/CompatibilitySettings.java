/*
 * Keeps per-app launch choices in private SharedPreferences files, one per kind of data. The saved
 * launch targets are string sets keyed by resolver key. The resolver's preselected components are
 * keyed by resolver key, open mime type and scheme. Usage counts are keyed by flattened component,
 * and the compatibility flag lives in the default preferences. Callers first derive a key with
 * getResolverKey and pass it to the save, get and remove methods. saveLaunchTarget reads the
 * current list, replaces matching entries through put and writes the whole list back through
 * storeTargets. The two removal methods also clear matching component entries, so both stores lose
 * the same app together.
 */
package com.velvatra.esfile.fileexplorer.user;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.velvatra.esfile.fileexplorer.local.LaunchTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The default apps chosen in the resolver ("always"), the apps' usage counts that order the
 * resolver's list, and the compatibility mode (file uris through the file uri plugin).
 * Launch targets are stored per resolver key as serialized LaunchTargets.
 */
public class CompatibilitySettings {

    /**
     * Names of the private preferences files for launch targets, preselected components and usage
     * counts.
     */
    private static final String TARGETS = "DEFAULT_APPS";
    private static final String COMPONENTS = "DEFAULT_COMPONENTS";
    private static final String USAGE = "APP_USAGE";

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The key saved handlers are found by: the mime type, or the extension where the type is unknown. */
    public static String getResolverKey(String mimeType, String extension) {
        // A missing or generic mime type falls back to the extension, so
        // ("application/octet-stream", "xyz") gives ".xyz" and a null extension gives ".".
        if (TextUtils.isEmpty(mimeType) || "*/*".equals(mimeType) || "application/octet-stream".equals(mimeType)) {
            return "." + (extension == null ? "" : extension);
        }
        return mimeType;
    }

    // -- launch targets ("always")

    public static List<LaunchTarget> getLaunchTargets(Context context, String resolverKey) {
        List<LaunchTarget> targets = new ArrayList<>();
        // The stored set has no order, so the returned list does not keep the order in which
        // targets were saved.
        Set<String> saved = prefs(context, TARGETS).getStringSet(resolverKey, null);
        if (saved != null) {
            for (String s : saved) {
                try {
                    // Entries that fail to parse are dropped here and vanish from storage the next
                    // time storeTargets rewrites this key.
                    targets.add(LaunchTarget.parse(s));
                } catch (IllegalArgumentException e) {
                    // skip an entry that does not parse
                }
            }
        }
        return targets;
    }

    /** Replaces the target of the same launch type and scheme; an HTML file's is kept for http too. */
    public static void saveLaunchTarget(Context context, String resolverKey, LaunchTarget target, boolean isHtmlMime) {
        List<LaunchTarget> targets = getLaunchTargets(context, resolverKey);
        put(targets, target);
        // For an HTML type saved with a scheme such as "file", a second copy with scheme "http" is
        // stored as well; a target that is already http is not duplicated.
        if (isHtmlMime && !"http".equals(target.scheme)) {
            put(targets, LaunchTarget.create(target.launchType, "http", target.mimeType, target.extension,
                    target.componentName, false));
        }
        storeTargets(context, resolverKey, targets);
    }

    private static void put(List<LaunchTarget> targets, LaunchTarget target) {
        // Walks backwards so removing an index does not shift entries not yet visited; after put,
        // at most one target per launch type and scheme remains.
        for (int i = targets.size() - 1; i >= 0; i--) {
            LaunchTarget t = targets.get(i);
            if (t.launchType == target.launchType && TextUtils.equals(t.scheme, target.scheme)) {
                targets.remove(i);
            }
        }
        targets.add(target);
    }

    private static void storeTargets(Context context, String resolverKey, List<LaunchTarget> targets) {
        SharedPreferences.Editor editor = prefs(context, TARGETS).edit();
        // An empty list removes the key rather than storing an empty set.
        if (targets.isEmpty()) {
            editor.remove(resolverKey);
        } else {
            // Entries whose serialized form is identical collapse into one in the set.
            Set<String> set = new HashSet<>();
            for (LaunchTarget t : targets) {
                set.add(t.serialize());
            }
            editor.putStringSet(resolverKey, set);
        }
        editor.apply();
    }

    /** Every resolver key with its saved targets. */
    public static Map<String, List<LaunchTarget>> getDefaultApps(Context context) {
        Map<String, List<LaunchTarget>> apps = new HashMap<>();
        // Each key is parsed again through getLaunchTargets, so a key whose entries all fail to
        // parse is left out of the map.
        for (String key : prefs(context, TARGETS).getAll().keySet()) {
            List<LaunchTarget> targets = getLaunchTargets(context, key);
            if (!targets.isEmpty()) {
                apps.put(key, targets);
            }
        }
        return apps;
    }

    public static void removeDefaultApps(Context context, String resolverKey) {
        prefs(context, TARGETS).edit().remove(resolverKey).apply();
        // A null component clears every preselected component stored under this resolver key.
        removeDefaultComponents(context, resolverKey, null);
    }

    public static void removeDefaultApp(Context context, String resolverKey, ComponentName component) {
        List<LaunchTarget> targets = getLaunchTargets(context, resolverKey);
        for (int i = targets.size() - 1; i >= 0; i--) {
            // The component must be non-null, since equals is called on it.
            if (component.equals(targets.get(i).componentName)) {
                targets.remove(i);
            }
        }
        storeTargets(context, resolverKey, targets);
        removeDefaultComponents(context, resolverKey, component);
    }

    // -- the resolver's preselected component

    private static String componentKey(String resolverKey, String openMimeType, String scheme) {
        // For example (".xyz", "text/plain", "file") gives ".xyz|text/plain|file"; a null part is
        // written as "null".
        return resolverKey + "|" + openMimeType + "|" + scheme;
    }

    public static void saveDefaultComponent(Context context, String resolverKey, String openMimeType, String scheme,
                                            ComponentName component) {
        prefs(context, COMPONENTS).edit()
                .putString(componentKey(resolverKey, openMimeType, scheme), component.flattenToString()).apply();
    }

    public static ComponentName getDefaultComponent(Context context, String resolverKey, String openMimeType, String scheme) {
        String value = prefs(context, COMPONENTS).getString(componentKey(resolverKey, openMimeType, scheme), null);
        // unflattenFromString returns null for a malformed stored string, so callers must handle
        // null either way.
        return value == null ? null : ComponentName.unflattenFromString(value);
    }

    private static void removeDefaultComponents(Context context, String resolverKey, ComponentName component) {
        SharedPreferences prefs = prefs(context, COMPONENTS);
        SharedPreferences.Editor editor = prefs.edit();
        String flat = component == null ? null : component.flattenToString();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // The trailing "|" in the prefix keeps key ".tx" from also matching entries stored
            // under ".txt".
            if (e.getKey().startsWith(resolverKey + "|") && (flat == null || flat.equals(e.getValue()))) {
                editor.remove(e.getKey());
            }
        }
        editor.apply();
    }

    // -- usage counts

    public static void addUsageCount(Context context, ComponentName component, int count) {
        SharedPreferences prefs = prefs(context, USAGE);
        String key = component.flattenToString();
        // Adds to the stored total, which starts at 0; a stored 3 plus count 2 is saved as 5.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + count).apply();
    }

    /** Component (flattened) to usage count. */
    public static Map<String, ?> getUsageCounts(Context context) {
        // Values are the Integers written by addUsageCount; the map comes straight from the
        // preferences file.
        return prefs(context, USAGE).getAll();
    }

    // -- compatibility mode

    public static boolean isCompatibilityModeEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("compatibility_mode", false);
    }

    public static void setCompatibilityModeEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("compatibility_mode", enabled).apply();
    }
}
