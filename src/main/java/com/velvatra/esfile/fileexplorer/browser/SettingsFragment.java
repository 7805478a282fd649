/*
 * Builds the settings screen from the settings XML, hides entries whose feature or device state is
 * not available, and routes clicks to the about, payment and defaults screens. onResume refreshes
 * the payment entries and the list summaries and registers as a shared-preference listener;
 * onPause unregisters it, so changes are handled only while the screen is resumed.
 * onSharedPreferenceChanged refreshes the changed key's summary and applies side effects. These
 * are applying night mode and recreating the activity, toggling the USB attach component,
 * confirming root mode, and broadcasting a file-size unit change that FileGridFragment listens
 * for.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.DefaultsSettingsActivity;
import com.velvatra.esfile.fileexplorer.activity.PaymentActivity;
import com.velvatra.esfile.fileexplorer.activity.UsbAttachActivity;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.async.LocalBroadcaster;
import com.velvatra.esfile.fileexplorer.async.PreferenceFlags;
import com.velvatra.esfile.fileexplorer.async.UiUtils;
import com.velvatra.esfile.fileexplorer.dialog.ButtonsDialog;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.user.AdsConfig;
import com.velvatra.esfile.fileexplorer.user.ProStatus;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * When neither billing nor a free trial is enabled, the payment entries and night mode are
     * hidden. Otherwise a premium user sees either the premium title or an expiry title, depending
     * on the subscription. Night mode visibility is then set from premium status alone, which
     * overrides the earlier hiding.
     */
    private void updatePaymentPrefs() {
        Preference payment = findPreference("settings_payment");
        Preference paymentScreen = findPreference("payment_screen");
        Preference nightMode = findPreference("night_mode");
        if (!AdsConfig.getInstance().isInAppBillingEnabled() &&
                !AdsConfig.getInstance().isFreeTrialEnabled()) {
            payment.setVisible(false);
            paymentScreen.setVisible(false);
            nightMode.setVisible(false);
        } else {
            if (ProStatus.isPremiumActive() && getContext() != null) {
                if (ProStatus.isSubscriptionActive()) {
                    paymentScreen.setTitle(R.string.title_premium);
                } else {
                    paymentScreen.setTitle(getString(R.string.premium_expires_on,
                            ProStatus.getRemoteString(getContext())));
                }
            }
        }
        if (ProStatus.isPremiumActive()) {
            nightMode.setVisible(true);
        } else {
            nightMode.setVisible(false);
        }
    }

    /**
     * Assumes the key belongs to a ListPreference; the cast fails for any other type.
     */
    private void resetSummary(String preferenceName){
        ListPreference preference = (ListPreference) getPreferenceManager()
                .findPreference(preferenceName);
        preference.setSummary("%s");
    }
    /**
     * A threshold above 100 shows the selected entry; for example, 101 shows the current value
     * while 90 shows the fixed explanation text.
     */
    private void updateStorageThresholdSummary(){
        int value = UserPrefs.getStorageFullThreshold(getContext());
        if (value > 100) {
            resetSummary("storage_full_threshold");
        } else {
            ListPreference timerPreference = (ListPreference) getPreferenceManager()
                    .findPreference("storage_full_threshold");
            timerPreference.setSummary(
                    getString(R.string.storage_full_threshold_explanation));
        }
    }
    /**
     * Keys not named here leave every summary unchanged.
     */
    private void refreshPrefSummaries(String prefKey){
        // the summary displays the current value of the preference, because of the
        // %s placeholder set in resetSummary. Here we update the summaries for all the
        // preferences that need to show their current value in the summary
        if (prefKey.equals("storage_full_threshold") || prefKey.equals("ALL")) {
            updateStorageThresholdSummary();
        }
        if (prefKey.equals("file_size_unit") || prefKey.equals("ALL")) {
            resetSummary("file_size_unit");
        }
        if (prefKey.equals("night_mode") || prefKey.equals("ALL")) {
            resetSummary("night_mode");
        }
    }

    @Override
    public void onCreatePreferences(Bundle preferences, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
        Preference about = findPreference("about_screen");
        // Stays empty if the package lookup fails, so the summary still formats.
        String version = "";
        try {
            version = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        about.setSummary(getString(R.string.version_number, version));
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The about screen replaces the container and goes on the back stack under the
                // preference key, so Back returns to settings.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, new AboutFragment(), preference.getKey());
                ft.addToBackStack(preference.getKey());
                ft.commit();
                return true;
            }
        });
        Preference payment = findPreference("payment_screen");
        if(payment != null) {
            payment.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference paymentPreference) {
                    // Returns false when detached, so the click is not treated as handled.
                    if (getActivity() == null) {
                        return false;
                    }

                    Intent paymentIntent = new Intent(getActivity(), PaymentActivity.class);
                    startActivity(paymentIntent);
                    return true;
                }
            });
        }
        Preference defaults = findPreference("defaults_screen");
        if (defaults != null) {
            defaults.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference defaultsPreference) {
                    if (getActivity() == null) {
                        return false;
                    }
                    Intent defaultsIntent = new Intent(getActivity(), DefaultsSettingsActivity.class);
                    startActivity(defaultsIntent);
                    return true;
                }
            });
        }

        // These entries are hidden by feature flags, and the root entry by whether the device is
        // rooted.
        if (!AppSettings.isFileSizeUnitEnabled()) {
            Preference unit = findPreference("file_size_unit");
            unit.setVisible(false);
        }
        Preference root = findPreference("root_access_mode");
        if (!PreferenceFlags.isRooted()) {
            root.setVisible(false);
        } else {
            root.setVisible(true);
        }
        if (!AppSettings.isInternalVideoPlayerEnabled()) {
            Preference internalVideoPlayer = findPreference("use_internal_video_player");
            internalVideoPlayer.setVisible(false);
        }

        updatePaymentPrefs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences prefs,
            final String key
    ) {
        refreshPrefSummaries(key);
        // The night mode default is set before the theme broadcast and activity recreation, so the
        // recreated activity uses the new mode.
        if ("night_mode".equals(key)) {
            UiUtils.preloadWebView(getActivity());
            AppCompatDelegate.setDefaultNightMode(
                    UserPrefs.getNightMode(getContext()));
            LocalBroadcaster.getInstance().sendBroadcast(
                    "local.intent.action.THEME_CHANGED");
            ActivityCompat.recreate(getActivity());
        } else if ("detect_usb_attached".equals(key)) {
            boolean enabled = UserPrefs.isDetectUsbAttached(getContext());
            // Turning detection off disables UsbAttachActivity as a component, not just a flag.
            DisplayUtils.setComponentEnabled(getContext(), UsbAttachActivity.class,
                    enabled);
        }else if ("root_access_mode".equals(key)) {
            // The explanation dialog appears only when root mode is switched on.
            if (UserPrefs.isRootAccessMode(getContext())){
                if (getFragmentManager() != null) {
                    ButtonsDialog dialog = ButtonsDialog.newInstance(
                            R.string.setting_root_access_mode,
                            R.string.setting_root_access_mode_summary,
                            android.R.string.ok, 0, true);
                    dialog.show(getFragmentManager(), "dialog");
                }
            }
        }else if ("file_size_unit".equals(key)) {
            // FileGridFragment's receiver reacts by refreshing its desktop without clearing
            // caches.
            LocalBroadcaster.getInstance().sendBroadcast(
                    "local.intent.action.FILE_SIZE_UNIT_CHANGED");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so no callbacks arrive while paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePaymentPrefs();
        refreshPrefSummaries("ALL");
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The title is set only when the activity has a support action bar.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_settings);
        }
    }
}
