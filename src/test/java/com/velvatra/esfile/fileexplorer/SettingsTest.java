package com.velvatra.esfile.fileexplorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.velvatra.esfile.fileexplorer.activity.DefaultsSettingsActivity;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.activity.PaymentActivity;
import com.velvatra.esfile.fileexplorer.activity.SettingsActivity;
import com.velvatra.esfile.fileexplorer.activity.UsbAttachActivity;
import com.velvatra.esfile.fileexplorer.browser.AboutFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.oss.OssLicenseActivity;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.user.ProStatus;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static PreferenceFragmentCompat settings(SettingsActivity a) {
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static SettingsActivity openSettings() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestApp.idle();
        return a;
    }

    /** What a tap on a list entry does: the change listener may refuse, else the value is stored. */
    private static void choose(ListPreference p, String value) {
        if (p.callChangeListener(value)) {
            p.setValue(value);
        }
        TestApp.idle();
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts(list.getAdapter().getView(i, null, list), out);
        }
        return out;
    }

    private static FileListFragment openFolder(MainActivity activity, File dir) {
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION,
                dir.getAbsolutePath(), true, false);
        TestApp.idle();
        final FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        f.openPath(dir.getAbsolutePath());
        TestApp.waitFor(() -> f.getContextFile() != null && f.getContextFile().getPath().equals(dir.getAbsolutePath())
                && f.getListView().getAdapter().getCount() == dir.list().length);
        return f;
    }

    @Test
    public void fileSizeUnitShowsSizesInTheOtherUnit() throws Exception {
        File dir = new File(TestApp.mainStorage(), "Sizes");
        dir.mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "big.bin"), "rw")) {
            f.setLength(1500000);
        }
        MainActivity main = TestApp.startMain();
        FileListFragment list = openFolder(main, dir);
        System.out.println("ROWS1 " + rowTexts(list.getListView()));

        SettingsActivity a = openSettings();
        ListPreference unit = settings(a).findPreference("file_size_unit");
        System.out.println("UNIT " + unit.isVisible() + " " + unit.getSummary());
        choose(unit, "1");
        System.out.println("UNIT " + unit.getSummary());
        list.refreshList();
        TestApp.idle();
        System.out.println("ROWS2 " + rowTexts(list.getListView()));
    }

    @Test
    public void settingsScreen() {
        SettingsActivity a = openSettings();
        PreferenceFragmentCompat p = settings(a);
        assertFalse(p.findPreference("night_mode").isVisible());
        assertFalse(ProStatus.isPremiumActive());
        ListPreference th = p.findPreference("storage_full_threshold");
        System.out.println("TH " + th.getSummary());
        choose(th, "101");
        System.out.println("TH " + th.getSummary() + " " + UserPrefs.getStorageFullThreshold(a));
        TwoStatePreference usb = p.findPreference("detect_usb_attached");
        PackageManager pm = a.getPackageManager();
        ComponentName usbc = new ComponentName(a, UsbAttachActivity.class);
        System.out.println("USB " + usb.isChecked() + " " + pm.getComponentEnabledSetting(usbc));
        usb.performClick();
        TestApp.idle();
        System.out.println("USB " + usb.isChecked() + " " + pm.getComponentEnabledSetting(usbc));
        TwoStatePreference root = p.findPreference("root_access_mode");
        System.out.println("ROOT " + root.isVisible());
        root.performClick();
        TestApp.idle();
        System.out.println("ROOT " + UserPrefs.isRootAccessMode(a) + " " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        p.findPreference("payment_screen").performClick();
        System.out.println("PAY " + shadowOf(a).getNextStartedActivity());
        p.findPreference("defaults_screen").performClick();
        System.out.println("DEF " + shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aboutAndAnalytics() {
        ShadowLog.clear();
        SettingsActivity a = openSettings();
        System.out.println("LOG " + ShadowLog.getLogsForTag("FirebaseAnalytics"));
        settings(a).findPreference("about_screen").performClick();
        TestApp.idle();
        PreferenceFragmentCompat about = settings(a);
        assertTrue(about instanceof AboutFragment);
        about.findPreference("open_source_licenses").performClick();
        Intent oss = shadowOf(a).getNextStartedActivity();
        System.out.println("OSS " + oss);
        OssLicenseActivity o = Robolectric.buildActivity(OssLicenseActivity.class, oss).setup().get();
        ListView lv = o.findViewById(R.id.list);
        System.out.println("OSS " + rowTexts(lv));
        TwoStatePreference diag = about.findPreference("usage_diagnostics");
        System.out.println("DIAG " + diag.isVisible() + " " + diag.isChecked());
        diag.performClick();
        TestApp.idle();
        ShadowLog.clear();
        Robolectric.buildActivity(DefaultsSettingsActivity.class).setup();
        System.out.println("LOG2 " + ShadowLog.getLogsForTag("FirebaseAnalytics") + " " + UserPrefs.isReportingEnabled());
    }

    @Test
    public void paymentOpens() {
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        TestApp.idle();
        TextView snack = a.findViewById(com.google.android.material.R.id.snackbar_text);
        System.out.println("SNACK " + (snack == null ? null : snack.getText()));
        a.onPromoCodeSubmitted("ABCD-1234-EFGH-5678");
        TestApp.waitFor(() -> true);
        TestApp.idle();
        try { Thread.sleep(500); } catch (Exception e) {}
        TestApp.idle();
        snack = a.findViewById(com.google.android.material.R.id.snackbar_text);
        System.out.println("SNACK2 " + (snack == null ? null : snack.getText()) + " " + ProStatus.isPremiumActive());
    }

    @Test
    public void adsAtStart() {
        MainActivity main = TestApp.startMain();
        try { Thread.sleep(1000); } catch (Exception e) {}
        TestApp.idle();
        System.out.println("ADS " + main.getAdView() + " " + main.getAdState());
    }
}
