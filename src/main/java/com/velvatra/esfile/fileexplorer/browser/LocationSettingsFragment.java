/*
 * Shows and edits per-location display settings (view type, icon size, sort order, hidden files)
 * on a preference screen whose SharedPreferences file is named from the fragment arguments.
 * setupPreferences reads those arguments, inflates the XML, and either points the four settings at
 * folder-specific keys or hides the apply-to-all checkbox. The two radio-group settings are wired
 * only when their views bind. Each save path writes either one folder's value or, with
 * apply-to-all checked, clears the matching keys and writes a location-wide value. The shared
 * suppressChanges flag stops onSharedPreferenceChanged, registered only between onResume and
 * onPause, from reacting to those bulk writes.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.RadioGroupPreference;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.dialog.PopupDialogFragment;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.user.SettingsStore;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.UnknownFormatConversionException;

public class LocationSettingsFragment extends androidx.preference.PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private StorageLocation locationType;
    /**
     * Index derived by StorageLocation.indexFor from the location and the "locationKey" argument;
     * used with locationType to pick the preferences file and keys.
     */
    private int locationKey;
    /**
     * Null means location-wide settings; otherwise the folder whose own settings are edited.
     */
    private String folderPath;
    /**
     * Analysis mode; part of every preferences name and key, and it removes the view category from
     * the screen.
     */
    private boolean showAnalysis;

    private RadioGroupPreference viewTypePreference;
    private RadioGroup viewTypeGroup;
    /**
     * Id of the button last checked or clicked, compared on each click to detect a click on the
     * button that is already checked.
     */
    private int viewTypeCheckedId;

    private RadioGroupPreference iconSizePreference;
    private RadioGroup iconSizeGroup;
    private int iconSizeCheckedId;

    private ListPreference sortTypePreference;
    private CheckBoxPreference showHiddenPreference;

    private CheckBoxPreference applyToAllPreference;

    /**
     * True only while this fragment does its own bulk clear-and-write, so
     * onSharedPreferenceChanged ignores the resulting change events.
     */
    private boolean suppressChanges;

    /**
     * Maps a radio id to the stored icon size: medium gives 2 and large gives 4; any other id
     * calls AssertHelper.fail and falls back to 2.
     */
    private int iconSizeFromId(int id) {
        if (id == R.id.icon_medium) {
            return 2;
        } else if (id == R.id.icon_large) {
            return 4;
        } else {
            AssertHelper.fail();
            return 2;
        }
    }

    /**
     * Maps a radio id to the stored view type: list 0, details 1, grid 2; any other id calls
     * AssertHelper.fail and falls back to 0.
     */
    private int viewTypeFromId(int id) {
        if (id == R.id.view_list) {
            return 0;
        } else if (id == R.id.view_details) {
            return 1;
        } else if (id == R.id.view_grid) {
            return 2;
        } else {
            AssertHelper.fail();
            return 0;
        }
    }

    /**
     * A folder path alone is not enough: in analysis mode the settings are always edited
     * location-wide.
     */
    private boolean isFolderSpecific() {
        return folderPath != null && !showAnalysis;
    }

    /**
     * Renames the four preferences' keys through SettingsStore.buildSettingKey so their persisted
     * values go to that folder; applyToAllChanged passes null for the location-wide keys.
     */
    private void bindFolderPreferences(String folderPath) {
        viewTypePreference.setKey(SettingsStore.buildSettingKey("view_type", folderPath, showAnalysis));
        iconSizePreference.setKey(SettingsStore.buildSettingKey("icon_size", folderPath, showAnalysis));
        sortTypePreference.setKey(SettingsStore.buildSettingKey("sort_type", folderPath, showAnalysis));
        showHiddenPreference.setKey(SettingsStore.buildSettingKey("show_hidden", folderPath, showAnalysis));
    }

    private void setupPreferences() {
        Bundle args = getArguments();
        // Without arguments there is nothing to edit, so the host activity is closed and no
        // preference is set up.
        if (args == null) {
            getActivity().finish();
            return;
        }
        locationType = (StorageLocation) args.getSerializable("location");
        locationKey = StorageLocation.indexFor(locationType, args.getInt("locationKey"));
        folderPath = args.getString("folderPath");
        showAnalysis = args.getBoolean("show_analysis", false);
        // The preferences file name must be set before addPreferencesFromResource, so the inflated
        // preferences read and write this location's file.
        getPreferenceManager().setSharedPreferencesName(SettingsStore.buildPrefsName(locationType, locationKey, showAnalysis));
        addPreferencesFromResource(R.xml.location_settings);
        applyToAllPreference = (CheckBoxPreference)findPreference("apply_to_all");
        viewTypePreference = (RadioGroupPreference)findPreference("view_type");
        iconSizePreference = (RadioGroupPreference)findPreference("icon_size");
        sortTypePreference = (ListPreference)findPreference("sort_type");
        showHiddenPreference = (CheckBoxPreference)findPreference("show_hidden");

        // Rekeying happens before the bind calls below, so later persistence by these preferences
        // uses the folder keys.
        if (isFolderSpecific()) {
            // folder specific
            bindFolderPreferences(folderPath);
        } else {
            applyToAllPreference.setVisible(false);
        }

        // Both bind calls read isApplyToAll, so applyToAllPreference has to be looked up above
        // first.
        bindSortPreference();
        bindShowHiddenPreference();
        // The RadioGroup exists only once the preference's view is bound, so wiring waits for this
        // callback, which can run again on every rebind.
        viewTypePreference.setOnGroupBoundListener(new RadioGroupPreference.OnGroupBoundListener() {
            @Override
            public void onGroupBound(androidx.preference.PreferenceViewHolder holder) {
                bindViewTypeGroup(holder);
            }
        });
        iconSizePreference.setOnGroupBoundListener(new RadioGroupPreference.OnGroupBoundListener() {
            @Override
            public void onGroupBound(androidx.preference.PreferenceViewHolder holder) {
                bindIconSizeGroup(holder);
            }
        });
        // Non-Boolean values are ignored, and returning true lets the checkbox persist its new
        // state.
        applyToAllPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue_) {
                if (newValue_ instanceof Boolean) {
                    if ((boolean)(Boolean) newValue_ == true) {
                        applyToAllChanged(true);
                    } else {
                        applyToAllChanged(false);
                    }
                }
                return true;
            }
        });

        // Runs after iconSizePreference is assigned, because it may remove that preference.
        hideAppSettings();
        hideViewCategory();
    }

    /**
     * Making the row itself non-focusable and non-clickable leaves the radio buttons as the only
     * touch targets.
     */
    private void bindIconSizeGroup(androidx.preference.PreferenceViewHolder holder) {
        final Context appContext = getActivity().getApplicationContext();
        holder.itemView.setFocusable(false);
        holder.itemView.setClickable(false);

        int iconSize = SettingsStore.getIconSize(appContext, locationType, locationKey, folderPath, showAnalysis);
        iconSizeGroup = iconSizePreference.getRadioGroup();
        // If the group is not available, a critical report is sent and the buttons stay unwired.
        if (iconSizeGroup == null) {
            ErrorReport r = Reporter.create();
            r.markCritical();
            r.message("CRITICAL: onBindRadioGroup 2");
            r.send();
            return;
        }
        // Only a stored 4 checks large; every other value, including unset ones, shows medium.
        if (iconSize == 4) {
            iconSizeGroup.check(R.id.icon_large);
            iconSizeCheckedId = R.id.icon_large;
        } else {
            iconSizeGroup.check(R.id.icon_medium);
            iconSizeCheckedId = R.id.icon_medium;
        }
        RadioButton a = (RadioButton) iconSizeGroup.findViewById(R.id.icon_medium);
        RadioButton b = (RadioButton) iconSizeGroup.findViewById(R.id.icon_large);
        AppSettings.applyStyle(a);
        AppSettings.applyStyle(b);
        // clicking the already checked button re-applies it to all folders
        ClickListener listener = new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A click on a different button only records its id, because the change itself is
                // saved by the checked-change listener below. A second click on the checked button
                // saves again only with apply-to-all on. For example, with large checked and
                // apply-to-all on, clicking large again calls saveIconSize(4), which clears the
                // icon_size keys and writes 4 location-wide.
                if (iconSizeCheckedId != v.getId()) {
                    iconSizeCheckedId = v.getId();
                    return;
                }
                if (isApplyToAll() == false) {
                    return;
                }
                saveIconSize(appContext, iconSizeFromId(v.getId()));
            }
        };
        a.setOnClickListener(listener);
        b.setOnClickListener(listener);
        // Every change of selection is saved through saveIconSize, which chooses between the
        // folder value and a location-wide value.
        iconSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                saveIconSize(appContext, iconSizeFromId(checkedId));
            }
        });
    }

    /**
     * Apply-to-all is expected to be unchecked at bind time; if it is checked, AssertHelper.fail
     * is called and the location-wide value (null folder) is shown instead.
     */
    private void bindShowHiddenPreference() {
        if (isApplyToAll() == false) {
            showHiddenPreference.setChecked(SettingsStore.getShowHidden(getActivity(), locationType, locationKey, folderPath, showAnalysis));
        } else {
            AssertHelper.fail();
            showHiddenPreference.setChecked(SettingsStore.getShowHidden(getActivity(), locationType, locationKey, null, showAnalysis));
        }
        showHiddenPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue_) {
                // With no context nothing can be written here, so the preference is left to
                // persist the value itself.
                if (getContext() == null) {
                    return true;
                }
                if (newValue_ instanceof Boolean == false) {
                    return true;
                }
                // For apply-to-all, every show_hidden key is cleared and the value is written once
                // location-wide. Returning false stops the preference from also persisting under
                // its own key, and the parent popup is refreshed to pick up the new value.
                if (isApplyToAll()) {
                    // Set around the bulk write so onSharedPreferenceChanged skips the per-key
                    // events it raises.
                    suppressChanges = true;
                    SettingsStore.clearPrefixedSettings(getContext(), locationType, locationKey, showAnalysis, "show_hidden");
                    SettingsStore.setShowHidden(getContext(), locationType, locationKey, null, showAnalysis, (Boolean)newValue_);
                    suppressChanges = false;
                    // refresh fragment
                    Fragment fragment = getParentFragment();
                    if (fragment instanceof PopupDialogFragment) {
                        ((PopupDialogFragment) fragment).refresh();
                    }
                    return false;
                }
                // Without apply-to-all, the preference persists the value under its current key,
                // which is the folder key after bindFolderPreferences.
                return true;
            }
        });
    }

    /**
     * Like bindShowHiddenPreference, but for the sort value; the listener accepts only String
     * values.
     */
    private void bindSortPreference() {
        String sortType;
        if (isApplyToAll() == false) {
            sortType = SettingsStore.getSortType(getActivity(), locationType, locationKey, folderPath, showAnalysis);
        } else {
            AssertHelper.fail();
            sortType = SettingsStore.getSortType(getActivity(), locationType, locationKey, null, showAnalysis);
        }
        sortTypePreference.setValue(sortType);
        sortTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue_) {
                if (getContext() == null) {
                    return true;
                }
                if (newValue_ instanceof String == false) {
                    return true;
                }
                // Same clear-then-write-location-wide sequence as for show_hidden; returning false
                // keeps the ListPreference from persisting under its own key.
                if (isApplyToAll()) {
                    suppressChanges = true;
                    SettingsStore.clearPrefixedSettings(getContext(), locationType, locationKey, showAnalysis, "sort_type");
                    SettingsStore.setSortType(getContext(), locationType, locationKey, null, showAnalysis, (String) newValue_);
                    suppressChanges = false;
                    // refresh fragment
                    Fragment fragment = getParentFragment();
                    if (fragment instanceof PopupDialogFragment) {
                        ((PopupDialogFragment) fragment).refresh();
                    }
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Same wiring as bindIconSizeGroup, for three view-type buttons.
     */
    private void bindViewTypeGroup(androidx.preference.PreferenceViewHolder holder) {
        final Context appContext = getActivity().getApplicationContext();
        holder.itemView.setFocusable(false);
        holder.itemView.setClickable(false);

        int viewType = SettingsStore.getViewType(appContext, locationType, locationKey, folderPath, showAnalysis);
        viewTypeGroup = viewTypePreference.getRadioGroup();
        if (viewTypeGroup == null) {
            ErrorReport r = Reporter.create();
            r.markCritical();
            r.message("CRITICAL: onBindRadioGroup");
            r.send();
            return;
        }
        // A stored value other than 0, 1 or 2 leaves the group unchecked and viewTypeCheckedId
        // unchanged.
        if (viewType == 0) {
            viewTypeGroup.check(R.id.view_list);
            viewTypeCheckedId = R.id.view_list;
        } else if (viewType == 2) {
            viewTypeGroup.check(R.id.view_grid);
            viewTypeCheckedId = R.id.view_grid;
        } else if (viewType == 1) {
            viewTypeGroup.check(R.id.view_details);
            viewTypeCheckedId = R.id.view_details;
        }
        RadioButton a = (RadioButton) viewTypeGroup.findViewById(R.id.view_list);
        RadioButton b = (RadioButton) viewTypeGroup.findViewById(R.id.view_grid);
        RadioButton c = (RadioButton) viewTypeGroup.findViewById(R.id.view_details);
        AppSettings.applyStyle(a);
        AppSettings.applyStyle(b);
        AppSettings.applyStyle(c);
        // clicking the already checked button re-applies it to all folders
        ClickListener listener = new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The first click on a new button only records it; only a repeat click with
                // apply-to-all on re-saves, through saveViewType, so that all folders get this
                // view type.
                if (viewTypeCheckedId != v.getId()) {
                    viewTypeCheckedId = v.getId();
                    return;
                }
                if (isApplyToAll() == false) {
                    return;
                }
                saveViewType(appContext, viewTypeFromId(v.getId()));
            }
        };
        a.setOnClickListener(listener);
        b.setOnClickListener(listener);
        c.setOnClickListener(listener);
        viewTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                saveViewType(appContext, viewTypeFromId(checkedId));
            }
        });
    }

    /**
     * Depends on applyToAllPreference having been found in setupPreferences; the checkbox state is
     * the single source for apply-to-all.
     */
    private boolean isApplyToAll() {
        return applyToAllPreference.isChecked();
    }

    /**
     * For the APP location, removes the "settings_etc" category and the icon size preference; the
     * null checks let this run when either is absent.
     */
    private void hideAppSettings() {
        if (locationType == StorageLocation.APP) {
            PreferenceGroup screen = getPreferenceScreen();
            Preference category = getPreferenceManager().findPreference("settings_etc");
            if (category != null) {
                screen.removePreference(category);
            }
            PreferenceCategory viewCategory = (PreferenceCategory) getPreferenceManager().findPreference("settings_view");
            if (viewCategory != null && iconSizePreference != null) {
                viewCategory.removePreference(iconSizePreference);
            }
        }
    }

    /**
     * In analysis mode the whole "settings_view" category is removed from the screen.
     */
    private void hideViewCategory() {
        if (showAnalysis) {
            Preference category = getPreferenceManager().findPreference("settings_view");
            getPreferenceScreen().removePreference(category);
        }
    }

    /**
     * Switches the preferences' keys when the checkbox changes. For example, with folder "/a" and
     * the box checked, the keys become location-wide; unchecking it points them back at "/a". If
     * the screen is not folder-specific, the checkbox should not have been shown, so it is hidden
     * again.
     */
    private void applyToAllChanged(boolean applyToAll) {
        if (isFolderSpecific() == false) {
            AssertHelper.fail();
            // use location-wide settings
            bindFolderPreferences(null);
            applyToAllPreference.setVisible(false);
        } else if (applyToAll == true) {
            // use location-wide settings
            bindFolderPreferences(null);
        } else {
            // use folder settings
            bindFolderPreferences(folderPath);
        }
    }

    /**
     * With apply-to-all, clears every icon_size key and then writes the location-wide size under
     * suppressChanges, and refreshes a PopupDialogFragment parent. Otherwise only this folder's
     * size is written.
     */
    private void saveIconSize(Context appContext, int iconSize) {
        if (isApplyToAll()) {
            suppressChanges = true;
            SettingsStore.clearPrefixedSettings(getContext(), locationType, locationKey, showAnalysis, "icon_size");
            SettingsStore.setIconSize(appContext, locationType, locationKey, null, showAnalysis, iconSize);
            suppressChanges = false;
            // refresh fragment
            Fragment fragment = getParentFragment();
            if (fragment instanceof PopupDialogFragment) {
                ((PopupDialogFragment) fragment).refresh();
            }
        } else {
            SettingsStore.setIconSize(appContext, locationType, locationKey, folderPath, showAnalysis, iconSize);
        }
    }

    /**
     * Same two branches as saveIconSize, for the "view_type" keys.
     */
    private void saveViewType(Context context, int viewType) {
        if (isApplyToAll()) {
            suppressChanges = true;
            SettingsStore.clearPrefixedSettings(getContext(), locationType, locationKey, showAnalysis, "view_type");
            SettingsStore.setViewType(context, locationType, locationKey, null, showAnalysis, viewType);
            suppressChanges = false;
            // refresh fragment
            Fragment fragment = getParentFragment();
            if (fragment instanceof PopupDialogFragment) {
                ((PopupDialogFragment) fragment).refresh();
            }
        } else {
            SettingsStore.setViewType(context, locationType, locationKey, folderPath, showAnalysis, viewType);
        }
    }

    /**
     * Shows the label of the selected sort entry as the summary.
     */
    private void refreshSortSummary() {
        try {
            sortTypePreference.setSummary(sortTypePreference.getEntry());
        } catch (UnknownFormatConversionException e) {
            // summary could not be formatted; keep the old one
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedState_, String rootKey_) {
        setupPreferences();
    }

    @Override
    public void onCreate(Bundle savedState_) {
        super.onCreate(savedState_);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences_, String key_) {
        // Events caused by this fragment's own bulk writes are ignored.
        if (suppressChanges) {
            return;
        }
        refreshSortSummary();
        Fragment fragment = getParentFragment();
        if (fragment instanceof PopupDialogFragment) {
            // With apply-to-all, the changed key is passed as the prefix to clearPrefixedSettings
            // under suppressChanges, so the removals do not re-enter this listener.
            if (isApplyToAll()) {
                suppressChanges = true;
                SettingsStore.clearPrefixedSettings(getContext(), locationType, locationKey, showAnalysis, key_);
                suppressChanges = false;
            }
            // refresh fragment
            ((PopupDialogFragment) fragment).refresh();
        }
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with registering in onResume, so no change events reach a
        // paused fragment.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is refreshed before registering, so it reflects any value that changed while
        // the fragment was paused.
        refreshSortSummary();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

}
