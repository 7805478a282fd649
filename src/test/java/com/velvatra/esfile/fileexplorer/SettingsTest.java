/*
 * Robolectric tests that drive the app through its own screens and check that each setting changes
 * what the rest of the code later reads: file lists, the drawer, which activity opens a file,
 * dialogs, the logged analytics events and the payment screen. The tests share on-disk main
 * storage, stored preferences and the billing client's static test state through TestApp and the
 * settings classes. Before each test, earlier application contexts are dropped. After each test,
 * billing is reset and the test also checks that nothing it did granted premium or a subscription.
 * Small helpers find the shown preference fragments, mimic taps and flatten list rows into strings
 * for comparison.
 */
package com.velvatra.esfile.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.velvatra.esfile.fileexplorer.activity.DefaultsSettingsActivity;
import com.velvatra.esfile.fileexplorer.activity.DevSettingsActivity;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.activity.PaymentActivity;
import com.velvatra.esfile.fileexplorer.activity.SettingsActivity;
import com.velvatra.esfile.fileexplorer.activity.UsbAttachActivity;
import com.velvatra.esfile.fileexplorer.ads.AdLoader;
import com.velvatra.esfile.fileexplorer.bookmark.Bookmark;
import com.velvatra.esfile.fileexplorer.browser.AboutFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.dialog.PopupSettingsDialog2;
import com.velvatra.esfile.fileexplorer.oss.License;
import com.velvatra.esfile.fileexplorer.oss.OssLicenseActivity;
import com.velvatra.esfile.fileexplorer.user.PlayerSettings;
import com.velvatra.esfile.fileexplorer.user.ProStatus;
import com.velvatra.esfile.fileexplorer.user.SettingsStore;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.viewer.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Settings, about, default apps, premium, ads and analytics, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The app's file sources keep the context of the first test's application (one per process on a device). */
    @Before
    public void forgetEarlierApplications() throws Exception {
        TestApp.forgetEarlierApplications();
    }

    /**
     * JUnit runs this after every test. Billing is reset first so that purchases seeded by one
     * test do not reach the next. The two asserts then make each test prove that premium and
     * subscription stay off.
     */
    @After
    public void premiumStaysInactive() {
        BillingClient.resetTestState();
        assertFalse(ProStatus.isPremiumActive());
        assertFalse(ProStatus.isSubscriptionActive());
    }

    /**
     * Reads whatever sits in fragment_container at call time. After a nested screen such as about
     * is opened, this returns that screen, so callers re-read it rather than keep an earlier
     * result.
     */
    private static PreferenceFragmentCompat shown(FragmentActivity a) {
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Popups are dialog fragments found by tag, and their preferences live in a child fragment at
     * R.id.content. If no dialog with that tag is shown, pop is null and the call throws.
     */
    private static PreferenceFragmentCompat popup(FragmentActivity a, String tag) {
        DialogFragment pop = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        return (PreferenceFragmentCompat) pop.getChildFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * setup() runs create, start and resume. The idle call then lets posted work finish so the
     * preference tree is complete when callers look it up.
     */
    private static SettingsActivity openSettings() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestApp.idle();
        return a;
    }

    /** A tap on a list entry: the change listener may refuse it, else the value is stored. */
    private static void choose(ListPreference p, String value) {
        // callChangeListener goes first because a false result means the app refused the value. In
        // that case the stored value and summary stay as they were, whereas setValue alone would
        // skip the listener.
        if (p.callChangeListener(value)) {
            p.setValue(value);
        }
        // Runs any work the listener posted, such as summary updates or stored side effects,
        // before the caller asserts.
        TestApp.idle();
    }

    private static void click(androidx.preference.Preference p) {
        // For a TwoStatePreference, performClick toggles the checked state and persists it, just
        // as a tap would.
        p.performClick();
        TestApp.idle();
    }

    /**
     * Walks the view tree depth-first and collects text from every TextView, buttons included, in
     * layout order. The no-break space and narrow no-break space are turned into plain spaces so
     * formatted sizes such as 1.50 MB match plain literals. Views that are neither text nor groups
     * add nothing.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString().replace('\u00a0', ' ').replace('\u202f', ' '));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static List<String> rowTexts(AbsListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, so rows off screen are included
            // too. The result is flat: a row holding two TextViews adds two entries, which is why
            // the defaults test halves an index.
            texts(list.getAdapter().getView(i, null, list), out);
        }
        return out;
    }

    private static String snackbar(Activity a) {
        // Looks up the Material snackbar text view; the method returns null when no snackbar is on
        // screen.
        TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void fileSizeUnitShowsListedSizesInTheOtherUnit() throws Exception {
        File dir = new File(TestApp.mainStorage(), "Sizes");
        dir.mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "big.bin"), "rw")) {
            // setLength gives the file a size of 1500000 bytes without writing content. In decimal
            // units that is 1500000 / 1000000 = 1.50 MB; in binary units it is 1500000 / 1048576 ≈
            // 1.4305, shown as 1.43 MB.
            f.setLength(1500000);
        }
        FileListFragment list = TestApp.openFolder(TestApp.startMain(), dir);
        assertTrue(rowTexts(list.getListView()).contains("1.50 MB"));

        ListPreference unit = shown(openSettings()).findPreference("file_size_unit");
        assertTrue(unit.isVisible());
        assertEquals("Decimal (1 KB = 1000 bytes)", unit.getSummary().toString());
        // Entry value 1 selects binary units. UserPrefs must then report mode 1, and the summary
        // must switch to the 1024-byte text.
        choose(unit, "1");
        assertEquals("Binary (1 KB = 1024 bytes)", unit.getSummary().toString());
        assertEquals(1, UserPrefs.getSizeUnitMode(TestApp.app()));
        // The list was formatted under decimal units, so it has to be refreshed. The wait allows
        // the new rows to appear after refreshList returns.
        list.refreshList();
        TestApp.waitFor(() -> rowTexts(list.getListView()).contains("1.43 MB"));
    }

    @Test
    public void unpaidUserHasNoNightModeAndTheLinksOpenTheirScreens() {
        SettingsActivity a = openSettings();
        PreferenceFragmentCompat p = shown(a);
        // An unpaid user does not see night mode; the teardown confirms that premium is still
        // inactive.
        assertFalse(p.findPreference("night_mode").isVisible());
        assertTrue(p.findPreference("payment_screen").isVisible());
        click(p.findPreference("payment_screen"));
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // from the click just before it.
        assertEquals(PaymentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(p.findPreference("defaults_screen"));
        assertEquals(DefaultsSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(p.findPreference("about_screen"));
        // About opens in place as a fragment rather than as a new activity. Popping the back stack
        // brings back the main list, where night mode must still be hidden.
        assertTrue(shown(a) instanceof AboutFragment);
        a.getSupportFragmentManager().popBackStackImmediate();
        assertFalse(shown(a).findPreference("night_mode").isVisible());
    }

    @Test
    public void generalSwitchesChangeWhatTheirCodeReads() {
        SettingsActivity a = openSettings();
        PreferenceFragmentCompat p = shown(a);
        ListPreference threshold = p.findPreference("storage_full_threshold");
        // The entry value 101 must be stored as the integer threshold 101, and its entry shows the
        // summary Never.
        choose(threshold, "101");
        assertEquals(101, UserPrefs.getStorageFullThreshold(a));
        assertEquals("Never", threshold.getSummary().toString());

        PackageManager pm = a.getPackageManager();
        ComponentName usb = new ComponentName(a, UsbAttachActivity.class);
        // The switch starts on, so the first click turns it off and disables UsbAttachActivity.
        // The second click re-enables it with an explicit ENABLED state, not the default one.
        click(p.findPreference("detect_usb_attached"));
        assertFalse(UserPrefs.isDetectUsbAttached(a));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(usb));
        click(p.findPreference("detect_usb_attached"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(usb));

        // no su binary here: root mode is offered only on rooted devices; switched on, it is explained
        TwoStatePreference root = p.findPreference("root_access_mode");
        assertFalse(root.isVisible());
        // A click on the hidden preference still toggles it, which reaches the switched-on branch
        // and its explanation dialog.
        click(root);
        assertTrue(UserPrefs.isSystemAccessEnabled(a));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void videoPlayerCodecSettingFallsBackWithoutCodec() throws Exception {
        // The file holds plain text under a video name, so any attempt to decode it fails.
        File v = TestApp.write(new File(TestApp.mainStorage(), "Movies"), "v.mp4", "not a video");
        VideoPlayerActivity a = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(v))).setup().get();
        PopupSettingsDialog2.newInstance().show(a.getSupportFragmentManager(), "video");
        TestApp.idle();
        TwoStatePreference codec = popup(a, "video").findPreference("use_custom_codec");
        click(codec);
        // The switch flips back to unchecked only after the codec load fails, hence the wait. The
        // stored setting must also end up off, and an error toast must be shown.
        TestApp.waitFor(() -> !codec.isChecked());
        assertFalse(PlayerSettings.isCustomCodecEnabled(a));
        assertEquals(a.getString(R.string.error_file_load), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionSettingsDecideRecycleBinUse() throws Exception {
        File dir = new File(TestApp.mainStorage(), "Sel");
        TestApp.write(dir, "a.txt", "x");
        MainActivity main = TestApp.startMain();
        FileListFragment f = TestApp.openFolder(main, dir);
        // from the selection's "more" menu
        AbsListView list = f.getListView();
        // A long click on row 0 starts selection with a.txt selected. This is what makes the
        // bottom menu and its more button available.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        f.getView().findViewById(R.id.bottom_menu_more).performClick();
        ((PopupMenu) ReflectionHelpers.getField(f.getBottomMenu(), "popupMenu")).getMenu()
                .performIdentifierAction(R.id.menu_settings, 0);
        TestApp.idle();
        TwoStatePreference use = popup(main, "selection_settings").findPreference("use_recycle_bin");
        // The recycle bin is visible and on by default. One click stores it as off.
        assertTrue(use.isVisible() && use.isChecked());
        click(use);
        assertFalse(UserPrefs.isRecycleBinEnabled(main));

        f.getView().findViewById(R.id.bottom_menu_delete).performClick();
        // The wait needs both an AlertDialog and the permanently-delete checkbox, so a different
        // dialog shown first does not end it. With the recycle bin off, that box starts checked.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.check_permanently_delete) != null);
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.check_permanently_delete)).isChecked());
    }

    @Test
    public void locationSettingsSwitchTheViewToGrid() throws Exception {
        MainActivity main = TestApp.startMain();
        main.openSettings(com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION);
        TestApp.idle();
        RadioGroupPreference viewType = popup(main, "location_settings").findPreference("view_type");
        // Main storage starts in list view.
        assertEquals(R.id.view_list, viewType.getRadioGroup().getCheckedRadioButtonId());
        viewType.getRadioGroup().findViewById(R.id.view_grid).performClick();
        TestApp.idle();
        // Choosing the grid button stores view type 2 for main storage. The popup must close by
        // itself after the choice.
        assertEquals(2, SettingsStore.getViewType(main, StorageLocation.MAINSTORAGE, 0, null, false));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("location_settings"));

        // a folder's own settings, from its toolbar: hidden files shown there only
        File dir = new File(TestApp.mainStorage(), "Hid");
        TestApp.write(dir, "a.txt", "x");
        TestApp.write(dir, ".h", "x");
        main.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION,
                dir.getAbsolutePath(), true, false);
        TestApp.idle();
        FileListFragment f = (FileListFragment) main.getCurrentFragment();
        f.openPath(dir.getAbsolutePath());
        TestApp.waitFor(() -> f.getContextFile() != null && f.getContextFile().getPath().equals(dir.getAbsolutePath()));
        // Only a.txt is listed, because the hidden file .h is filtered out under the default
        // settings.
        assertEquals(1, f.getListView().getAdapter().getCount());
        f.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_view_settings));
        TestApp.idle();
        // The preference key carries the folder's absolute path, so this switch applies to that
        // folder only.
        click(popup(main, "location_settings").findPreference("show_hidden:" + dir.getAbsolutePath()));
        TestApp.waitFor(() -> f.getListView().getAdapter().getCount() == 2);
        // After the folder shows both files, the location-wide show-hidden value is still false,
        // which proves the change was stored for the folder alone.
        assertFalse(SettingsStore.getShowHidden(main, StorageLocation.MAINSTORAGE, 0, null, false));
    }

    @Test
    public void devSettingsSetTheNavigationType() {
        DevSettingsActivity a = Robolectric.buildActivity(DevSettingsActivity.class).setup().get();
        // DevSettingsActivity uses the framework preference classes, so the fragment comes from
        // getFragmentManager at android.R.id.content rather than the support manager.
        android.preference.PreferenceFragment p = (android.preference.PreferenceFragment)
                a.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("drawer_always", UserPrefs.getNavigationType());
        ((android.preference.ListPreference) p.findPreference("navigation_type")).setValue("1");
        TestApp.idle();
        assertEquals("tabs", UserPrefs.getNavigationType());
    }

    @Test
    public void aboutListsTheOpenSourceLicences() {
        SettingsActivity a = openSettings();
        click(shown(a).findPreference("about_screen"));
        // outside the EEA, with the ads settings off by config, there is no consent entry
        assertFalse(shown(a).findPreference("gdpr_consent").isVisible());
        click(shown(a).findPreference("open_source_licenses"));
        Intent oss = shadowOf(a).getNextStartedActivity();
        // Building OssLicenseActivity from the started intent gives it the same extras the real
        // launch would carry.
        OssLicenseActivity o = Robolectric.buildActivity(OssLicenseActivity.class, oss).setup().get();
        ListView list = o.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (License l : OssLicenses.getLicenses()) names.add(l.projectName);
        assertTrue(names.contains("JCIFS") && names.contains("smbj"));
        // Each row must hold exactly one text, the project name, in the same order as OssLicenses
        // returns them.
        assertEquals(names, rowTexts(list));
        // Clicking row 0 opens a dialog whose text must be the first licence's url.
        list.performItemClick(null, 0, 0);
        TestApp.idle();
        TextView url = ShadowDialog.getLatestDialog().findViewById(R.id.text);
        assertEquals(OssLicenses.getLicenses().get(0).url, url.getText().toString());

        // the hidden diagnostic e-mail: ten quick taps on the version
        for (int i = 0; i < 10; i++) {
            // The taps come with no idle in between, so they count as quick. Only after the tenth
            // tap is a send intent expected.
            shown(a).findPreference("app_version").performClick();
        }
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The e-mail intent arrives wrapped in a chooser, inside its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The body must carry a MainStorage section header directly followed by the main storage
        // path.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("----MainStorage----\n" + TestApp.mainStorage().getAbsolutePath()));
    }

    @Test
    public void analyticsEventsGoToTheLogUntilDiagnosticsAreOff() {
        // Clearing the log first means only events from this activity's start are counted.
        ShadowLog.clear();
        SettingsActivity a = openSettings();
        // The screen event is logged under the tag FirebaseAnalytics, with the activity's simple
        // name after screen_.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("screen_SettingsActivity"));
        click(shown(a).findPreference("about_screen"));
        TwoStatePreference diagnostics = shown(a).findPreference("usage_diagnostics");
        assertTrue(diagnostics.isChecked());
        // Diagnostics start on, and this click turns reporting off.
        click(diagnostics);
        assertFalse(UserPrefs.isReportingEnabled());
        ShadowLog.clear();
        // A fresh activity start must now log no analytics event at all.
        Robolectric.buildActivity(DefaultsSettingsActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }

    @Test
    public void defaultAppChosenAlwaysIsListedAndRemovedThere() throws Exception {
        File dir = new File(TestApp.mainStorage(), "Notes");
        TestApp.write(dir, "a.txt", "hello");
        // Two fake viewers are registered for text/plain, so the app must let the user choose
        // between them.
        addViewer("org.example.notes", "text/plain");
        addViewer("org.example.pad", "text/plain");
        MainActivity main = TestApp.startMain();
        TestApp.openFolder(main, dir).getListView().performItemClick(null, 0, 0);
        TestApp.idle();
        AlertDialog resolver = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = resolver.findViewById(R.id.list);
        // rowTexts adds two texts per resolver row, so half the flat index gives the row. For
        // example, flat index 3 falls in row 1.
        int pad = rowTexts(choices).indexOf("org.example.pad.View") / 2;
        assertTrue(rowTexts(choices).contains("org.example.notes.View") && pad >= 0);
        choices.performItemClick(null, pad, pad);
        TestApp.idle();
        // Confirming with the positive button launches the chosen viewer and records it as the
        // default listed below.
        resolver.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The package is read from the launched intent, so the defaults check compares against the
        // app that was actually started.
        String chosen = started.getComponent().getPackageName();

        DefaultsSettingsActivity defaults = Robolectric.buildActivity(DefaultsSettingsActivity.class).setup().get();
        ListView apps = defaults.findViewById(R.id.list);
        List<String> rows = rowTexts(apps);
        assertTrue(rows.toString(), rows.contains("text/plain") && rows.contains(chosen + ".View"));
        // The clear button in the only row removes the stored default, which empties the list.
        apps.getAdapter().getView(0, null, apps).findViewById(R.id.clear).performClick();
        TestApp.idle();
        assertEquals(0, apps.getAdapter().getCount());

        // compatibility mode needs the file-URI plugin: without it the switch asks to install it
        android.widget.Switch compatibility = defaults.findViewById(R.id.compatibility_mode);
        // The click tries to turn compatibility mode on. Without the plugin, the switch goes back
        // to unchecked, nothing is stored and a dialog explains why.
        compatibility.performClick();
        TestApp.idle();
        assertFalse(compatibility.isChecked());
        assertFalse(com.velvatra.esfile.fileexplorer.user.CompatibilitySettings.isCompatibilityModeEnabled(defaults));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(defaults.getString(R.string.msg_need_file_uri_plugin), message.getText().toString());
    }

    @Test
    public void paymentShowsBillingUnavailableAndGrantsNothing() {
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        TestApp.idle();
        // With billing unavailable, a snackbar reports it, the title keeps its upgrade text and
        // the payment options stay hidden.
        assertEquals(a.getString(R.string.error_billing_unavailable), snackbar(a));
        assertEquals(a.getString(R.string.upgrade_to_premium), a.getTitle().toString());
        assertEquals(View.GONE, a.findViewById(R.id.payment_container).getVisibility());
        // Lets more than a second pass before the trial click and the promo submit. The same pause
        // comes before the promo submit in the next test.
        SystemClock.sleep(1100);
        a.findViewById(R.id.subscription_free_trial).performClick();
        // The promo code is handed straight to the activity, without the dialog. The title must
        // stay unchanged and no trial window may open.
        a.onPromoCodeSubmitted("FILE-PLUS-DISC-OUNT");
        TestApp.idle();
        assertEquals(a.getString(R.string.upgrade_to_premium), a.getTitle().toString());
        assertFalse(ProStatus.isTrialWindowOpen());
    }

    @Test
    public void promoCodeRefusedByServerAndMalformedOneByTheDialog() {
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        TestApp.idle();
        a.findViewById(R.id.subscription_promo_code).performClick();
        TestApp.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView input = d.findViewById(R.id.promo_text);
        // abc is too short to be a code, so the dialog shows an error on its layout and stays
        // open.
        input.setText("abc");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        com.google.android.material.textfield.TextInputLayout layout = d.findViewById(R.id.promo_layout);
        assertEquals(a.getString(R.string.invalid_promo_code), layout.getError().toString());
        assertTrue(d.isShowing());

        input.setText("");
        // Typing one character at a time runs the formatter on each change. The 16 characters come
        // out upper-cased, in four groups of four, joined by dashes.
        for (char c : "abcd1234efgh5678".toCharArray()) {
            input.append(String.valueOf(c));
        }
        assertEquals("ABCD-1234-EFGH-5678", input.getText().toString());
        SystemClock.sleep(1100);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String notFound = a.getString(R.string.error_promo_code_not_found);
        // The server does not know the well-formed code. The result shows as a snackbar, and by
        // then the dialog has closed.
        TestApp.waitFor(() -> notFound.equals(snackbar(a)));
        assertFalse(d.isShowing());
    }

    @Test
    public void storePurchaseIsRefusedByTheLicenceServer() {
        // The billing client is seeded with one in-app purchase given as its JSON and a signature
        // string. It is reset by the teardown.
        BillingClient.setTestPurchases("inapp", Collections.singletonList(new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"premium_basic_onetime\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "c2ln")));
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        View error = a.findViewById(R.id.error_container);
        // The app's licence server refuses the purchase. The error panel must name code 50300, and
        // premium must stay off.
        TestApp.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.error_payment_ok_but_failed), ((TextView) a.findViewById(R.id.error_message)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.error_submessage)).getText().toString().contains("50300"));
        assertFalse(ProStatus.isPremiumActive());
        a.findViewById(R.id.retry_button).performClick();
        // Retrying must end with the progress view hidden and the same error panel shown again.
        TestApp.waitFor(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void noAdViewShowsAndTheAppRunsOn() {
        MainActivity main = TestApp.startMain();
        // One-element arrays hold the callback results because the anonymous callback can only
        // capture effectively final variables. A value of -1 means no failure has arrived yet.
        final int[] failed = {-1};
        final View[] loaded = {null};
        AdLoader.loadDesktopAd(main, new AdLoader.NativeAdCallback() {
            public void onAdClicked() {
            }

            public void onAdLoaded(View adView) {
                loaded[0] = adView;
            }

            public void onAdFailed(int errorCode) {
                failed[0] = errorCode;
            }
        });
        TestApp.waitFor(() -> failed[0] != -1 || loaded[0] != null);
        assertEquals(3, failed[0]); // no fill
        assertNull(loaded[0]);
        // After the failure, the main screen holds no ad view, keeps running and still shows a
        // fragment.
        assertNull(main.getAdView());
        assertFalse(main.isFinishing());
        assertTrue(main.getCurrentFragment() != null);
    }

    private static void addViewer(String pkg, String mimeType) {
        // Registers an exported activity named pkg.View with a VIEW, DEFAULT intent filter for the
        // given MIME type over content and file URIs. addActivityIfNotPresent keeps a repeated
        // registration from adding a second activity. The checked MalformedMimeTypeException is
        // rethrown as an AssertionError so the test fails with it.
        ShadowPackageManager spm = shadowOf(TestApp.app().getPackageManager());
        ComponentName c = new ComponentName(pkg, pkg + ".View");
        ActivityInfo ai = spm.addActivityIfNotPresent(c);
        ai.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        filter.addDataScheme("content");
        filter.addDataScheme("file");
        spm.addIntentFilterForActivity(c, filter);
    }

    @Test
    public void internalVideoPlayerSettingDecidesWhoPlaysVideos() throws Exception {
        File dir = new File(TestApp.mainStorage(), "Movies");
        TestApp.write(dir, "v.mp4", "not a video");
        addViewer("org.example.player", "video/*");
        MainActivity main = TestApp.startMain();
        FileListFragment f = TestApp.openFolder(main, dir);
        f.getListView().performItemClick(null, 0, 0);
        TestApp.idle();
        Intent play = shadowOf(main).getNextStartedActivity();
        // The internal player is on by default, so even with an external player installed the tap
        // opens VideoPlayerActivity with the file's URI.
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(dir, "v.mp4")), play.getData());

        TwoStatePreference internal = shown(openSettings()).findPreference("use_internal_video_player");
        assertTrue(internal.isVisible() && internal.isChecked());
        // With the internal player off, no activity starts directly. Instead a chooser lists the
        // external player.
        click(internal);
        f.getListView().performItemClick(null, 0, 0);
        TestApp.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertTrue(rowTexts(choices).contains("org.example.player.View"));
    }

    /** Settings, from the main screen's menu. */
    private static SettingsActivity settingsFromMain(MainActivity main) {
        // Checks that the menu item is visible and handled before reading the intent it started.
        // SettingsActivity is then built from that same intent.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_settings).isVisible());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        TestApp.idle();
        return a;
    }

    @Test
    public void mainScreenMenuOpensSettings() {
        SettingsActivity a = settingsFromMain(TestApp.startMain());
        assertTrue(shown(a).findPreference("about_screen").isVisible());
    }

    /** The System switch puts "/" in the drawer of the main screen started next. */
    @Test
    public void systemSwitchShowsTheSystemRootInTheDrawer() throws Exception {
        // The switch is set in settings opened from one main screen, and a second main screen is
        // started so that it reads the new value when it builds its drawer.
        click(shown(settingsFromMain(TestApp.startMain())).findPreference("show_system"));
        MainActivity main = TestApp.startMain();
        ListView drawer = main.findViewById(R.id.navigation_list);
        int system = -1;
        // Stops at the first Bookmark whose category is SYSTEM. Entries that are not Bookmarks are
        // skipped.
        for (int i = 0; system < 0 && i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItem(i) instanceof Bookmark
                    && ((Bookmark) drawer.getAdapter().getItem(i)).getCategory() == StorageLocation.SYSTEM) system = i;
        }
        assertTrue(system >= 0);
        drawer.performItemClick(null, system, system);
        TestApp.idle();
        FileListFragment f = (FileListFragment) main.getCurrentFragment();
        TestApp.waitFor(() -> f.getContextFile() != null && "/".equals(f.getContextFile().getPath()));
        // For a path such as /a/b, splitting on slashes puts a at index 1. That first folder of
        // main storage must be listed once the root is open.
        TestApp.waitFor(() -> TestApp.names(f.getListView()).contains(TestApp.mainStorage().getAbsolutePath().split("/")[1]));
    }
}
