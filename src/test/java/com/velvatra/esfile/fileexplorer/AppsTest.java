/*
 * Robolectric tests of the apps screen. Before each test four sample packages are installed
 * through the shadow package manager: three downloaded and one flagged as a system app, each with
 * an APK file whose text sets its size and a distinct update time. The tests open the apps
 * location from the home grid and read the sample labels of the Downloaded tab (page 0) and the
 * All tab (page 1). They check rows, press bottom menu items, and then inspect the started
 * intents, the files written and the messages shown.
 */
package com.velvatra.esfile.fileexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.viewpager.widget.ViewPager;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.browser.AppTabsFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.browser.LocationSettingsFragment;
import com.velvatra.esfile.fileexplorer.pkginfo.AppInfoHelper;
import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;
import com.velvatra.esfile.fileexplorer.provider.MyFileProvider;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.service.CommandService;
import com.velvatra.esfile.fileexplorer.widget.AppPagerAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    @Rule
    public TemporaryFolder apks = new TemporaryFolder();

    private MainActivity activity;
    private AppTabsFragment fragment;

    /** Installs a package whose APK is a file of the given text; system apps carry FLAG_SYSTEM. */
    private File install(String pkg, String label, boolean system, String apkText, long updated) throws Exception {
        // Each package gets its own folder in the temporary folder holding base.apk, so the APK
        // size the app reports is the length of apkText.
        File apk = TestApp.write(apks.newFolder(pkg + "-1"), "base.apk", apkText);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.lastUpdateTime = updated;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // Registers the package so the package manager lists it to the app.
        shadowOf(TestApp.app().getPackageManager()).installPackage(info);
        return apk;
    }

    /**
     * The app list and the file helpers keep the first test's Application in static state: they
     * are dropped. Robolectric binds services only to what it is given: the app's CommandService.
     * Package names are in another order than labels.
     */
    @Before
    public void installSamples() throws Exception {
        TestApp.forgetEarlierApplications(AppInfoHelper.class);
        TestApp.bindCommandService();
        // APK sizes come to Zeta 14 bytes, alpha 20 and Mid 1, with update times 2000, 1000 and
        // 3000; these drive the size and date sort checks.
        install("org.sample.notes", "Zeta Notes", false, "zeta-apk-bytes", 2000);
        install("org.sample.maps", "alpha Maps", false, "alpha-apk-bytes-long", 1000);
        install("org.sample.player", "Mid Player", false, "m", 3000);
        install("org.sample.core", "Core Service", true, "core", 500);
    }

    private int homeIndex(StorageLocation type) {
        GridView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((com.velvatra.esfile.fileexplorer.remote.StorageLocation) grid.getAdapter().getItem(i)).getType() == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " on the home grid");
    }

    private View homeCard(StorageLocation type) {
        GridView grid = activity.findViewById(R.id.grid);
        // The card is built fresh with no recycled view, so its text shows the adapter's current
        // data.
        return grid.getAdapter().getView(homeIndex(type), null, grid);
    }

    /** The apps location opened from the home grid's "Apps" item. */
    private void openApps() throws Exception {
        activity = TestApp.startMain();
        int i = homeIndex(StorageLocation.APP);
        ((GridView) activity.findViewById(R.id.grid)).performItemClick(null, i, i);
        TestApp.idle();
        fragment = (AppTabsFragment) activity.getCurrentFragment();
        // Waits for both tabs to load: the three downloaded samples, and all four on the All tab.
        TestApp.waitFor(() -> labels(0).size() >= 3 && labels(1).size() >= 4);
    }

    private AppPagerAdapter pages() {
        return (AppPagerAdapter) ((ViewPager) fragment.getView().findViewById(R.id.app_tabs_vp_pager)).getAdapter();
    }

    private ListView list(int page) {
        return pages().getPageView(page).getListView();
    }

    /** The labels of a page, only the sample apps. */
    private List<String> labels(int page) {
        List<String> out = new ArrayList<>();
        ListView list = list(page);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppItem item = (AppItem) list.getAdapter().getItem(i);
            // Other installed packages are left out, so counts and orders refer to the samples
            // only.
            if (item.getPackageName().startsWith("org.sample.")) {
                out.add(item.getLabel());
            }
        }
        return out;
    }

    private int position(int page, String label) {
        ListView list = list(page);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AppItem) list.getAdapter().getItem(i)).getLabel().equals(label)) {
                return i;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    /** Checks the apps (action mode) and presses a bottom menu item. */
    private void press(int page, int id, String... labels) {
        // Ending any earlier action mode clears checks left over from a previous press.
        pages().getPageView(page).finishActionMode();
        for (String label : labels) {
            // Checking an item starts the selection that the bottom menu items then act on.
            list(page).setItemChecked(position(page, label), true);
        }
        TestApp.idle();
        // the bottom menu ignores a second press within half a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View item = fragment.getView().findViewById(id);
        // The bottom item must be visible and enabled, or clicking it would prove nothing.
        assertTrue("bottom item shown", item.isShown() && item.isEnabled());
        item.performClick();
        TestApp.idle();
    }

    private static boolean hasText(View v, String text) {
        // Depth-first search over the view tree; a text matches when it starts with the given
        // string.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void homeAppsListsDownloadedAndAllTabsSortedByLabel() throws Exception {
        openApps();
        assertEquals(Arrays.asList(activity.getString(R.string.apps_downloaded), activity.getString(R.string.apps_all)),
                Arrays.asList(pages().getPageTitle(0).toString(), pages().getPageTitle(1).toString()));
        // Labels sort ignoring case, so alpha Maps comes before Mid Player; the system app Core
        // Service appears only on the All tab.
        assertEquals(Arrays.asList("alpha Maps", "Mid Player", "Zeta Notes"), labels(0));
        assertEquals(Arrays.asList("alpha Maps", "Core Service", "Mid Player", "Zeta Notes"), labels(1));
        // a row shows the label and the APK's real size
        ListView list = list(0);
        View row = list.getAdapter().getView(position(0, "Zeta Notes"), null, list);
        assertEquals("Zeta Notes", ((TextView) row.findViewById(R.id.filename)).getText().toString());
        // The APK text zeta-apk-bytes is 14 characters long, hence 14 B.
        assertEquals("14 B", ((TextView) row.findViewById(R.id.file_size)).getText().toString());
    }

    @Test
    public void homeAppsCardCountsDownloadedAppsWithTheirApkSizes() throws Exception {
        activity = TestApp.startMain();
        long total = 0;
        int count = 0;
        for (PackageInfo p : activity.getPackageManager().getInstalledPackages(0)) {
            // The expected value is computed from every non-system package the package manager
            // lists, not only the samples.
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                total += new File(p.applicationInfo.sourceDir).length();
                count++;
            }
        }
        // the first card load starts the app scan; the card then shows the downloaded apps' APK bytes
        String expected = FileUtils.formatMediumFileSize(activity, total) + " (" + count + ")";
        // The card's info text is the formatted byte total followed by the count in parentheses.
        TestApp.waitFor(() -> expected.equals(((TextView) homeCard(StorageLocation.APP).findViewById(R.id.info)).getText().toString()));
    }

    @Test
    public void searchNarrowsTheAllAppsList() throws Exception {
        openApps();
        EditText search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView()
                .findViewById(R.id.edit);
        // The search matches labels regardless of case; clearing it brings back all four.
        search.setText("PLAY");
        TestApp.waitFor(() -> labels(1).equals(Arrays.asList("Mid Player")));
        search.setText("");
        TestApp.waitFor(() -> labels(1).size() == 4);
    }

    @Test
    public void tapLaunchesTheApp() throws Exception {
        ComponentName main = new ComponentName("org.sample.player", "org.sample.player.Main");
        // Gives the player a launcher activity so tapping its row has something to start.
        shadowOf(TestApp.app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(TestApp.app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        openApps();
        int i = position(0, "Mid Player");
        list(0).performItemClick(null, i, i);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, next.getComponent());
    }

    @Test
    public void backupCopiesTheApkAndOpenShowsTheBackups() throws Exception {
        openApps();
        File apk = new File(apks.getRoot(), "org.sample.notes-1/base.apk");
        // An older backup of another length is already there; the test waits until it has been
        // overwritten with the APK's bytes.
        File backup = TestApp.write(new File(TestApp.mainStorage(), "backups/apps"), "org.sample.notes.apk", "older");
        press(0, R.id.bottom_menu_backup, "Zeta Notes");
        TestApp.waitFor(() -> backup.length() == apk.length());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(backup.toPath()));
        View content = activity.findViewById(android.R.id.content);
        TestApp.waitFor(() -> hasText(content, activity.getString(R.string.menu_open)));
        // The snackbar's Open action must show the backups folder, the parent of apps.
        View open = content.findViewById(com.google.android.material.R.id.snackbar_action);
        open.performClick();
        TestApp.idle();
        FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        TestApp.waitFor(() -> f.getContextFile() != null);
        assertEquals(new File(TestApp.mainStorage(), "backups").getAbsolutePath(), f.getContextFile().getPath());
    }

    @Test
    public void uninstallSendsOneDeleteIntentPerUserApp() throws Exception {
        openApps();
        press(0, R.id.bottom_menu_uninstall, "alpha Maps", "Mid Player");
        List<String> deleted = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            assertEquals(Intent.ACTION_DELETE, next.getAction());
            // The data is a package URI whose scheme-specific part is the package name; sorting
            // makes the check independent of the order the intents were started in.
            deleted.add(next.getData().getSchemeSpecificPart());
        }
        Collections.sort(deleted);
        assertEquals(Arrays.asList("org.sample.maps", "org.sample.player"), deleted);
        // the system removes one: the lists and the home card follow
        shadowOf(TestApp.app().getPackageManager()).removePackage("org.sample.maps");
        // Removing the package and sending the removal broadcast, as the system would, must update
        // both tabs.
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.sample.maps")));
        TestApp.waitFor(() -> labels(0).equals(Arrays.asList("Mid Player", "Zeta Notes")) && labels(1).size() == 3);
        activity.onBackPressed();
        // Back on home, the apps card's count must reflect the removal.
        TestApp.waitFor(() -> ((TextView) homeCard(StorageLocation.APP).findViewById(R.id.info)).getText().toString().endsWith("(3)"));
    }

    @Test
    public void uninstallWithASystemAppIsRefused() throws Exception {
        // Opens the apps, then switches to the All tab, where the system app can be selected.
        openApps();
        ((ViewPager) fragment.getView().findViewById(R.id.app_tabs_vp_pager)).setCurrentItem(1);
        TestApp.idle();
        press(1, R.id.bottom_menu_uninstall, "Mid Player", "Core Service");
        // A system app in the selection stops the whole uninstall: no intent starts for either
        // app, and the include_system_apps message appears.
        assertNull(shadowOf(activity).getNextStartedActivity());
        View content = activity.findViewById(android.R.id.content);
        TestApp.waitFor(() -> hasText(content, activity.getString(R.string.include_system_apps)));
    }

    /** The view settings popup of the toolbar. */
    private LocationSettingsFragment openViewSettings() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_view_settings));
        TestApp.idle();
        // The popup is the fragment tagged settings; its first child fragment holds the
        // preferences.
        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
        return (LocationSettingsFragment) popup.getChildFragmentManager().getFragments().get(0);
    }

    private void sortBy(String sort) {
        ListPreference pref = openViewSettings().findPreference("sort_type");
        // Goes through the change listener as a user's pick would, storing the value only when the
        // listener accepts it.
        if (pref.callChangeListener(sort)) {
            pref.setValue(sort);
        }
        TestApp.idle();
    }

    @Test
    public void sortByNameSizeOrDateAndGridView() throws Exception {
        openApps();
        sortBy("NameDown");
        // NameDown gives Zeta, Mid, alpha; SizeDown follows APK bytes 20, 14, 1; DateDown follows
        // update times 3000, 2000, 1000.
        TestApp.waitFor(() -> labels(0).equals(Arrays.asList("Zeta Notes", "Mid Player", "alpha Maps")));
        sortBy("SizeDown");
        TestApp.waitFor(() -> labels(0).equals(Arrays.asList("alpha Maps", "Zeta Notes", "Mid Player")));
        sortBy("DateDown");
        TestApp.waitFor(() -> labels(0).equals(Arrays.asList("Mid Player", "Zeta Notes", "alpha Maps")));
        RadioGroupPreference viewType = openViewSettings().findPreference("view_type");
        viewType.getRadioGroup().check(R.id.view_grid);
        GridView grid = pages().getPageView(0).getGridView();
        // Switching to grid shows the grid with the same number of items and hides the list.
        TestApp.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == list(0).getAdapter().getCount());
        assertEquals(View.GONE, list(0).getVisibility());
    }

    @Test
    public void infoAndStoreOpenTheSystemPages() throws Exception {
        openApps();
        press(0, R.id.bottom_menu_info, "Mid Player");
        Intent info = shadowOf(activity).getNextStartedActivity();
        // Info opens the system app details page for the package, Store a market details URI for
        // it.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:org.sample.player"), info.getData());
        press(0, R.id.bottom_menu_store, "Mid Player");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=org.sample.player"), store.getData());
    }

    @Test
    public void backupWithAMissingApkReportsFailureAndKeepsTheOthers() throws Exception {
        openApps();
        // Deleting the player's APK makes its backup fail while Zeta's still goes through.
        assertTrue(new File(apks.getRoot(), "org.sample.player-1/base.apk").delete());
        press(0, R.id.bottom_menu_backup, "Zeta Notes", "Mid Player");
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The failure dialog names the app that failed; Zeta's 14-byte backup exists and no file
        // is left for the player.
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Mid Player"));
        assertEquals(14, new File(TestApp.mainStorage(), "backups/apps/org.sample.notes.apk").length());
        assertTrue(!new File(TestApp.mainStorage(), "backups/apps/org.sample.player.apk").exists());
    }

    @Test
    public void shareSendsTheApkThroughTheFileProvider() throws Exception {
        openApps();
        File apk = new File(apks.getRoot(), "org.sample.maps-1/base.apk");
        press(0, R.id.bottom_menu_share, "alpha Maps");
        // Share starts a chooser wrapping an ACTION_SEND with the APK MIME type and a content URI
        // from the app's file provider.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.velvatra.esfile.fileexplorer.fileprovider", uri.getAuthority());
        // the provider serves the installed APK itself
        assertEquals(apk.getCanonicalPath(), MyFileProvider.getFileLocation(uri).getPath());
    }
}
