/*
 * Shows the developer preferences from R.xml.dev_settings, stored in the "USER_SETTINGS"
 * preferences file. It listens for changes only between onResume and onPause. Each change calls
 * UserPrefs.onSettingsChanged(), and a change to navigation_type also refreshes that list's
 * summary.
 */
package com.velvatra.esfile.fileexplorer.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.velvatra.esfile.fileexplorer.R;

import java.util.UnknownFormatConversionException;

public class DevSettingsFragment
        extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The getSummary call right after setSummary is there so any formatting error is raised inside
     * the try. ListPreference formats its summary with the current entry, so a stray '%' in the
     * entry text can throw. The fallback "%s" makes the summary show the current entry.
     */
    private void refreshSummary(String key) {
        ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
        try {
            pref.setSummary(pref.getEntry());
            pref.getSummary();
        } catch (UnknownFormatConversionException e) {
            pref.setSummary("%s");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must run before addPreferencesFromResource so the inflated preferences bind to this file
        // rather than the default one.
        getPreferenceManager().setSharedPreferencesName("USER_SETTINGS");
        addPreferencesFromResource(R.xml.dev_settings);
        refreshSummary("navigation_type");
    }

    @Override
    public void onPause() {
        // Unregisters the listener that onResume registered, keeping the two calls paired.
        super.onPause();
        getPreferenceScreen()
                .getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen()
                .getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        UserPrefs.onSettingsChanged();
        if (key.equals("navigation_type")) {
            refreshSummary(key);
        }
    }
}
