/*
 * Builds the About settings screen from a preference XML resource, shows the app version and sets
 * up its entries. A hidden tap counter on the version entry builds a plain-text storage
 * diagnostics report and hands it to an email app. A consent dialog entry and a diagnostics entry
 * take their visibility from GdprConsentHelper and AdsConfig, and a further entry opens the
 * license screen. buildStorageReport assembles the report by calling appendStorageInfo for each
 * candidate directory. While the screen is resumed, changes to the usage_diagnostics preference
 * are passed on to Analytics and Reporter.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.ads.ConsentDialogFragment;
import com.velvatra.esfile.fileexplorer.ads.GdprConsentHelper;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.oss.OssLicenseActivity;
import com.velvatra.esfile.fileexplorer.storage.StorageStatus;
import com.velvatra.esfile.fileexplorer.storage.VolumeHelper;
import com.velvatra.esfile.fileexplorer.user.AdsConfig;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

/**
 * About screen. It listens for shared preference changes only between the register call in onResume and
 * the unregister call in onPause.
 */
public class AboutFragment extends PreferenceFragmentCompat
        implements
        ConsentDialogFragment.ConsentListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tap state shared by the version entry's click listener. lastClickTime is the time of the
     * previous tap in milliseconds, and is 0 before any tap. clickCount counts quick taps and is
     * set negative after a report is sent.
     */
    private long lastClickTime;
    private int clickCount;


    /**
     * Assembles the report in fixed sections: device build fields, primary external storage, each
     * entry under /storage (and under /mnt below Lollipop), storage volumes from M on,
     * app-specific external dirs from KitKat on, an environment variable, then the raw text of
     * /proc/mounts and vold.fstab. API-level and null checks leave out sections that do not apply,
     * so they do not fail.
     */
    private String buildStorageReport() {
        StringBuffer buff = new StringBuffer();
        buff.append("----Device----\n");
        buff.append("BRAND : " + Build.BRAND + "\n");
        buff.append("MODEL : " + Build.MODEL + "\n");
        buff.append("DEVICE : " + Build.DEVICE + "\n");
        buff.append("VERSION : " + Build.VERSION.SDK_INT + "\n");
        buff.append("APP VERSION : 2.6.3\n");
        buff.append("\n----MainStorage----\n");
        File mainDir = Environment.getExternalStorageDirectory();
        appendStorageInfo(buff, mainDir);
        buff.append("Total Space : " + mainDir.getTotalSpace());
        buff.append("\n----Storages----\n");
        appendStorageInfo(buff, new File("/storage/emulated/0"));
        File storageDir = new File("/storage");
        // listFiles returns null when /storage cannot be listed, and the loop is then skipped.
        File[] list = storageDir.listFiles();
        if (list != null) {
            for (File d : list) {
                if (d != null) {
                    appendStorageInfo(buff, d);
                }
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            File mntDir = new File("/mnt");
            File[] mntList = mntDir.listFiles();
            if (mntList != null) {
                for (File d : mntList) {
                    if (d != null) {
                        appendStorageInfo(buff, d);
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            buff.append("\n----Storage Volumes----\n");
            StorageManager storageManager = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
            for (StorageStatus v : VolumeHelper.getVolumes(storageManager)) {
                buff.append("VOLUME STRING:" + v.toString() + "\n");
                buff.append("VOLUME DESC:" + v.getDescription(getContext()) + "\n");
                buff.append("VOLUME STATE:" + v.getState() + "\n");
                buff.append("VOLUME ID:" + v.getId() + "\n");
                buff.append("VOLUME PATH:" + v.getPath() + "\n");
                buff.append("DISK FLAGS:" + v.getDiskFlags(storageManager) + "\n");
                buff.append("VOLUME INFO: primary=" + v.isPrimary() + ",removable="
                        + v.isRemovable() + ",uuid=" + v.getUuid() + "\n");
                buff.append("\n");

            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            buff.append("\n----ExternalFilesDirs----\n");
            // getExternalFilesDirs can hold null for a volume that is not currently available.
            // Such slots are written as the word null, so each entry's position in the array still
            // shows in the report.
            File[] externalFilesDirs = getContext().getExternalFilesDirs(null);
            if (externalFilesDirs != null) {
                for (File d : externalFilesDirs) {
                    if (d == null) {
                        buff.append("null\n");
                    } else {
                        appendStorageInfo(buff, d);
                    }
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            buff.append("\n----Environment----\n");
            buff.append("SECONDARY_STORAGE:" + System.getenv("SECONDARY_STORAGE") + "\n");
        }

        buff.append("\n----Mounts----\n");
        // A missing or unreadable file throws FileNotFoundException, which is an IOException. Its
        // message is written in place of the contents, so the later sections are still produced.
        try {
            Scanner sc = new Scanner(new File("/proc/mounts"));
            while (sc.hasNext()) {
                buff.append(sc.nextLine() + "\n");
            }
            sc.close();
        } catch (IOException e) {
            buff.append(e.getMessage() + "\n");
        }

        buff.append("\n----vold.fstab----\n");
        try {
            Scanner sc = new Scanner(new File("/system/etc/vold.fstab"));
            while (sc.hasNext()) {
                buff.append(sc.nextLine() + "\n");
            }
            sc.close();
        } catch (IOException e) {
            buff.append(e.getMessage() + "\n");
        }

        return buff.toString();
    }

    /**
     * Writes one block per directory: the absolute path, then lines for existence, type,
     * permissions, timestamp and storage state, then a blank line. Any exception from these checks
     * is caught and written as an EXCEPTION line, so one bad path ends only its own block and the
     * caller carries on.
     */
    private void appendStorageInfo(StringBuffer buff, File mainDir) {
        String path = mainDir.getAbsolutePath();
        buff.append(path + "\n");
        try {
            buff.append("EXIST : " + mainDir.exists() + "\n");
            buff.append("DIR : " + mainDir.isDirectory() + "\n");
            buff.append("WRITABLE : " + mainDir.canWrite() + "\n");
            buff.append("READABLE : " + mainDir.canRead() + "\n");
            buff.append("MODIFIED : " + mainDir.lastModified() + "\n");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buff.append("REMOVABLE : " + Environment.isExternalStorageRemovable(mainDir) + "\n");
                buff.append("STATE : " + Environment.getExternalStorageState(mainDir) + "\n");
                // For a path inside an app-specific directory, the text before /Android is taken
                // as the volume root and that root's state is reported too. For example,
                // /storage/emulated/0/Android/data/x/files gives the root /storage/emulated/0.
                int pos = path.indexOf("/Android");
                if (pos != -1) {
                    String root = path.substring(0, pos);
                    buff.append("ROOT STATE : " + Environment.getExternalStorageState(new File(root)) + "\n");
                }
            } else {
                // Below Lollipop, EnvironmentCompat supplies the state lines, and no REMOVABLE
                // line is written.
                buff.append("STATE : " + androidx.core.os.EnvironmentCompat.getStorageState(new File(path)) + "\n");
                int pos = path.indexOf("/Android");
                if (pos != -1) {
                    String root = path.substring(0, pos);
                    buff.append("ROOT STATE : " + androidx.core.os.EnvironmentCompat.getStorageState(new File(root)) + "\n");
                }
            }
        } catch (Exception e) {
            buff.append("EXCEPTION : " + e.getMessage() + "\n");
        }
        buff.append("\n");
    }


    /**
     * ACTION_SENDTO with a bare mailto: URI limits handlers to apps that accept mailto links. The
     * recipient, subject and report travel as extras. The whole report is built synchronously
     * before the chooser opens.
     */
    private void sendStorageReport() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"app.support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "STORAGE INFORMATION");
        String report = buildStorageReport();
        intent.putExtra(Intent.EXTRA_TEXT, report);
        startActivity(Intent.createChooser(intent, "Send email..."));

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_about, rootKey);

        // If the package lookup fails, version stays empty and the summary is still formatted,
        // only without a version name.
        String version = "";
        Preference appVersionPref = findPreference("app_version");
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        appVersionPref.setSummary(getString(R.string.version_number, version));
        // more than eight quick taps on the version send the storage report
        appVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // From a fresh start, the first tap finds lastClickTime too old and sets
                // clickCount to 0. Each later tap within 2000 ms of the one before adds 1, so the
                // tenth quick tap brings the count to 9 and sends the report. The reset to -10
                // then calls for 19 more quick taps before the next report, and any pause over two
                // seconds sets the count back to 0.
                if (lastClickTime + 2000L > System.currentTimeMillis()) {
                    clickCount++;
                    if (clickCount > 8) {
                        sendStorageReport();
                        clickCount = -10;
                    }
                } else {
                    clickCount = 0;
                }
                lastClickTime = System.currentTimeMillis();

                return true;
            }
        });

        Preference gdprPref = findPreference("gdpr_consent");
        // The consent entry is shown when either condition holds, and hidden only when both are
        // false.
        if (GdprConsentHelper.getInstance().isEeaRequired() || AdsConfig.getInstance().isAdsSettingsVisible()) {
            gdprPref.setVisible(true);
        } else {
            gdprPref.setVisible(false);
        }
        gdprPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // When the fragment is detached, returning false marks the click as unhandled and
                // no dialog is created.
                if (getActivity() == null || getFragmentManager() == null) {
                    return false;
                }
                ConsentDialogFragment dialog = new ConsentDialogFragment();
                // Targeting this fragment routes the dialog's result to onConsentChosen, which
                // takes no action here.
                dialog.setTargetFragment(AboutFragment.this, 0);
                dialog.setCancelable(true);
                DisplayUtils.showDialog(getFragmentManager(), dialog, "GDPR", true);
                return true;
            }
        });

        Preference diagnosticsPref = findPreference("usage_diagnostics");
        if (AdsConfig.getInstance().isDiagnosticsSettingsVisible()) {
            diagnosticsPref.setVisible(true);
        } else {
            diagnosticsPref.setVisible(false);
        }

        Preference pref = findPreference("open_source_licenses");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() == null || getFragmentManager() == null) {
                    return false;
                }

                Intent intent = new Intent(getActivity(), OssLicenseActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the usage_diagnostics key is handled. The value is read back through UserPrefs
        // rather than from the passed preferences, and the same flag goes to both Analytics and
        // Reporter.
        if ("usage_diagnostics".equals(key)) {
            boolean send = UserPrefs.isUsageDiagnosticsEnabled(getContext());
            Analytics.getInstance().setUsageDiagnosticsEnabled(send);
            Reporter.setReportingEnabled(send);
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the listener is never registered twice.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The cast requires the host activity to be an AppCompatActivity. The title is set only
        // when that activity has a support action bar.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                    R.string.about_preference);
        }
    }

    // ConsentListener
    @Override
    public void onConsentChosen(boolean choice) {
    }
}
