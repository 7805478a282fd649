/*
 * Drives the file browser's main screen end to end under Robolectric, from opening a location on
 * the home grid through listings, sort and view settings, opening, sharing, shortcuts, properties
 * and error handling. Most tests first build a small "Docs" folder with docs(), then open main
 * storage with openFromHome and tap down into it. The activity field is set by openFromHome, or
 * reassigned in the shortcut test, and every helper that reads it must run after that. Loads
 * finish asynchronously, so results are awaited with TestApp.waitFor or TestApp.idle before they
 * are asserted.
 */
package com.velvatra.esfile.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.view.View;
import android.widget.GridView;
import androidx.appcompat.widget.PopupMenu;
import android.widget.ListView;
import android.widget.TextView;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.activity.ShortcutActivity;
import com.velvatra.esfile.fileexplorer.local.IntentResolver;
import com.velvatra.esfile.fileexplorer.user.SettingsStore;
import com.velvatra.esfile.fileexplorer.browser.FileGridFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.browser.LocationSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Set by openFromHome and reassigned to a fresh MainActivity in the shortcut test; current,
     * clickMenu, openViewSettings, more and started all read it, so none of them works before
     * openFromHome has run.
     */
    private MainActivity activity;

    /**
     * Row names in display order, read through TestApp from the fragment's list view; tests
     * compare them against exact lists, so order matters as much as content.
     */
    private static List<String> names(FileListFragment f) {
        return TestApp.names(f.getListView());
    }

    /** Taps the home grid's item of that location and waits for its first listing. */
    private FileListFragment openFromHome(StorageLocation type) {
        // Starts a new main activity each call, so every test begins on the home grid.
        activity = TestApp.startMain();
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // Scans the adapter for the first item whose type matches and clicks it with position and
        // id both set to its index; if nothing matches, the loop ends and the AssertionError below
        // names the missing type.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((com.velvatra.esfile.fileexplorer.remote.StorageLocation) grid.getAdapter().getItem(i)).getType() == type) {
                grid.performItemClick(null, i, i);
                // Waits for any folder (null path), because the test does not know in advance
                // which folder the location opens on.
                return current(null);
            }
        }
        throw new AssertionError("no " + type + " on the home grid");
    }

    /** The shown list fragment once it lists the folder (path null: any folder). */
    private FileListFragment current(final String path) {
        // The fragment is captured before waiting. Tests keep reusing the fragment returned here
        // after tapping into sub-folders or pressing back, which relies on one fragment switching
        // its context file rather than being replaced.
        final FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        // Ready once the fragment has a context file and, when a path is given, that file's path
        // equals it exactly (absolute-path strings are compared as-is).
        TestApp.waitFor(() -> f.getContextFile() != null && (path == null || path.equals(f.getContextFile().getPath())));
        return f;
    }

    private int position(FileListFragment f, String name) {
        int i = names(f).indexOf(name);
        // Fails with the full current listing in the message, so a missing row shows what was
        // listed instead.
        assertTrue(name + " in " + names(f), i >= 0);
        return i;
    }

    /**
     * Only clicks the row; it does not wait, so callers follow it with current(...) or idle before
     * reading the result.
     */
    private FileListFragment tap(FileListFragment f, String name) {
        int i = position(f, name);
        f.getListView().performItemClick(null, i, i);
        return f;
    }

    /**
     * Builds main storage's "Docs" with three files of 40 (a-big.bmp), 10 (c-mid.jpg) and 1
     * (b-small.txt) bytes, a 1-byte ".hidden" and an empty "sub" folder. The names, sizes,
     * extensions and times all order differently, so each sort is distinguishable.
     */
    private File docs() throws Exception {
        File dir = new File(TestApp.mainStorage(), "Docs");
        File small = TestApp.write(dir, "b-small.txt", "x");
        File big = TestApp.write(dir, "a-big.bmp", "0123456789012345678901234567890123456789");
        File mid = TestApp.write(dir, "c-mid.jpg", "0123456789");
        TestApp.write(dir, ".hidden", "h");
        new File(dir, "sub").mkdirs();
        // A fixed base time keeps modification times deterministic: a-big is oldest (base minus 30
        // s), b-small is next (minus 20 s), c-mid is newest (minus 10 s).
        long now = 1_700_000_000_000L;
        big.setLastModified(now - 30_000);
        small.setLastModified(now - 20_000);
        mid.setLastModified(now - 10_000);
        return dir;
    }

    @Test
    public void homeOpensMainStorageGoesIntoFolderAndBackUp() throws Exception {
        File dir = docs();
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        assertTrue(names(f).contains("Docs"));
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        // Default listing: the folder "sub" comes before the files, files follow by ascending
        // name, and ".hidden" is left out.
        assertEquals(Arrays.asList("sub", "a-big.bmp", "b-small.txt", "c-mid.jpg"), names(f));
        activity.onBackPressed();
        current(TestApp.mainStorage().getAbsolutePath());
        assertTrue(names(f).contains("Docs"));
        // A second back leaves the root of main storage and returns to the home grid fragment.
        activity.onBackPressed();
        assertTrue(activity.getCurrentFragment() instanceof FileGridFragment);
    }

    @Test
    public void downloadAndSystemRootList() throws Exception {
        // The exact single-item listing below requires the download folder to hold nothing but the
        // file written here.
        File download = new File(com.velvatra.esfile.fileexplorer.remote.StorageLocation.DOWNLOAD_LOCATION.getPath());
        TestApp.write(download, "fetched.pdf", "pdf");
        FileListFragment f = openFromHome(StorageLocation.DOWNLOAD);
        current(download.getAbsolutePath());
        assertEquals(Arrays.asList("fetched.pdf"), names(f));
        // the system root lists "/"; main storage's top folder is one of its entries
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.SYSTEM_LOCATION, null, true, false);
        FileListFragment system = current("/");
        assertEquals(StorageLocation.SYSTEM, system.getLocation());
        // Element 1 of the split is the first path segment, because the leading "/" makes element
        // 0 empty; for "/storage/emulated/0" this gives "storage".
        String top = TestApp.mainStorage().getAbsolutePath().split("/")[1];
        tap(system, top);
        current("/" + top);
    }

    /** Picks an item of the toolbar's menu. */
    private void clickMenu(int id) {
        // Checks visibility first so that a hidden menu item fails the test instead of being
        // clicked anyway; clickMenuItem returns true only when the click was handled.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(id).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(id));
        TestApp.idle();
    }

    private LocationSettingsFragment openViewSettings(FileListFragment f) {
        clickMenu(R.id.menu_view_settings);
        TestApp.idle();
        // The view settings open as a DialogFragment tagged "location_settings", and the
        // preference screen is the first fragment in its child manager.
        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("location_settings");
        assertNotNull(popup);
        return (LocationSettingsFragment) popup.getChildFragmentManager().getFragments().get(0);
    }

    private void choose(FileListFragment f, String sort) {
        // The key is built from "sort_type", the folder's path and false, so this selects the sort
        // for this one folder.
        ListPreference pref = openViewSettings(f).findPreference(
                SettingsStore.buildSettingKey("sort_type", f.getContextFile().getPath(), false));
        // Mirrors a user pick: the value is stored only if the change listener accepts it, as a
        // ListPreference itself does.
        if (pref.callChangeListener(sort)) {
            pref.setValue(sort);
        }
        TestApp.idle();
    }

    @Test
    public void sortBySizeDateNameAndTypeBothWays() throws Exception {
        File dir = docs();
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        // With sizes 40, 10 and 1 bytes: SizeDown gives a-big, c-mid, b-small and SizeUp the
        // reverse; "sub" stays first in every order.
        choose(f, "SizeDown");
        TestApp.waitFor(() -> names(f).equals(Arrays.asList("sub", "a-big.bmp", "c-mid.jpg", "b-small.txt")));
        choose(f, "SizeUp");
        TestApp.waitFor(() -> names(f).equals(Arrays.asList("sub", "b-small.txt", "c-mid.jpg", "a-big.bmp")));
        // Newest first: c-mid (base minus 10 s), b-small (minus 20 s), a-big (minus 30 s); DateUp
        // reverses that.
        choose(f, "DateDown");
        TestApp.waitFor(() -> names(f).equals(Arrays.asList("sub", "c-mid.jpg", "b-small.txt", "a-big.bmp")));
        choose(f, "DateUp");
        TestApp.waitFor(() -> names(f).equals(Arrays.asList("sub", "a-big.bmp", "b-small.txt", "c-mid.jpg")));
        choose(f, "TypeUp"); // bmp, jpg, txt
        TestApp.waitFor(() -> names(f).equals(Arrays.asList("sub", "a-big.bmp", "c-mid.jpg", "b-small.txt")));
        // Descending names: c, b, a; the folder still leads.
        choose(f, "NameDown");
        TestApp.waitFor(() -> names(f).equals(Arrays.asList("sub", "c-mid.jpg", "b-small.txt", "a-big.bmp")));
    }

    @Test
    public void hiddenFilesShowOnlyWhenSettingIsOn() throws Exception {
        File dir = docs();
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        // ".hidden" is left out until the per-folder show_hidden preference is turned on.
        assertTrue(!names(f).contains(".hidden"));
        CheckBoxPreference pref = openViewSettings(f).findPreference(
                SettingsStore.buildSettingKey("show_hidden", dir.getAbsolutePath(), false));
        pref.performClick();
        TestApp.waitFor(() -> names(f).contains(".hidden"));
    }

    @Test
    public void openTextFileSendsViewIntentWithContentUri() throws Exception {
        File dir = docs();
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        // A .txt file opens directly: a VIEW intent of type text/plain carrying a content URI from
        // the app's fileprovider authority, never a file path.
        tap(f, "b-small.txt");
        TestApp.idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.velvatra.esfile.fileexplorer.fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/Docs/b-small.txt"));
    }

    /** Long-presses the item (selection) and picks an entry of the bottom "more" popup. */
    private void more(FileListFragment f, String name, int itemId) {
        int i = position(f, name);
        // Calls the long-click listener directly with a null view to enter selection mode on that
        // row, which is what makes the bottom menu act on it.
        f.getListView().getOnItemLongClickListener().onItemLongClick(f.getListView(), null, i, i);
        f.getView().findViewById(R.id.bottom_menu_more).performClick();
        // The popup is read from the bottom menu's "popupMenu" field by reflection, so renaming
        // that field breaks this helper.
        PopupMenu popup = ReflectionHelpers.getField(f.getBottomMenu(), "popupMenu");
        assertNotNull(popup.getMenu().findItem(itemId));
        // Runs the item's action with flags 0, as if it had been tapped, then idles so any dialog
        // it opens is shown.
        popup.getMenu().performIdentifierAction(itemId, 0);
        TestApp.idle();
    }

    /**
     * Registers a fake exported activity named pkg + ".View" in the shadow package manager that
     * handles VIEW with the DEFAULT category for the given MIME type. Both the activity info and
     * the filter are added, so intent resolution can find it.
     */
    private static void addViewer(String pkg, String type) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // A bad MIME string is a mistake in the test itself, so it fails the test rather than
            // being declared.
            throw new AssertionError(e);
        }
        ComponentName viewer = new ComponentName(pkg, pkg + ".View");
        android.content.pm.ActivityInfo info = new android.content.pm.ActivityInfo();
        info.packageName = pkg;
        info.name = viewer.getClassName();
        info.exported = true;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(TestApp.app().getPackageManager()).addOrUpdateActivity(info);
        shadowOf(TestApp.app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private void openAsText(FileListFragment f, String name) {
        more(f, name, R.id.menu_open_as);
        AlertDialog openAs = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first row of the "open as" list is the text type.
        openAs.getListView().performItemClick(null, 0, 0); // Text
        TestApp.idle();
    }

    /** The shown app chooser's rows; the row of pkg is tapped unless it is checked already. */
    private AlertDialog chooser(String pkg) {
        AlertDialog resolver = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(resolver.isShowing());
        // Each adapter item is an IntentResolver.ResolvedIntent whose component names the app.
        ListView rows = (ListView) resolver.findViewById(R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (pkg.equals(((IntentResolver.ResolvedIntent) rows.getAdapter().getItem(i)).component.getPackageName())
                    && rows.getCheckedItemPosition() != i) {
                rows.performItemClick(null, i, i);
            }
        }
        return resolver;
    }

    /** The one app started since the last call. */
    private Intent started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        // A second pending start must be null, so exactly one activity was started since the
        // previous read.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        return intent;
    }

    @Test
    public void openAsTextAsksForAnAppOnceOrAlways() throws Exception {
        File dir = docs();
        addViewer("org.example.notes", "text/*");
        addViewer("org.example.reader", "text/*");
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        openAsText(f, "c-mid.jpg");
        chooser("org.example.notes").getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // just once
        TestApp.idle();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/*", view.getType());
        assertEquals("org.example.notes", view.getComponent().getPackageName());
        assertEquals("content", view.getData().getScheme());
        // "once" asks again, with that app checked
        activity.onBackPressed();
        openAsText(f, "a-big.bmp");
        // POSITIVE remembers the app, so the next "open as text" starts it with no dialog.
        chooser("org.example.notes").getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // always
        TestApp.idle();
        assertEquals("org.example.notes", started().getComponent().getPackageName());
        // "always" does not ask
        activity.onBackPressed();
        openAsText(f, "c-mid.jpg");
        assertEquals("org.example.notes", started().getComponent().getPackageName());
        // On the third open the last dialog is no longer showing, which proves no chooser
        // appeared.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareSendsContentUri() throws Exception {
        File dir = docs();
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        int i = position(f, "c-mid.jpg");
        f.getListView().getOnItemLongClickListener().onItemLongClick(f.getListView(), null, i, i);
        f.getView().findViewById(R.id.bottom_menu_share).performClick();
        // Sharing starts its chooser asynchronously, so the test polls until a started intent is
        // pending.
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent whose type comes from the .jpg extension and whose
        // stream is a fileprovider content URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.velvatra.esfile.fileexplorer.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Docs/c-mid.jpg"));
    }

    @Test
    public void homeScreenShortcutOpensTheFileAndTheFolder() throws Exception {
        File dir = docs();
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        // The Docs shortcut is made from the main storage listing; then back is pressed before the
        // folder is entered to make the second shortcut.
        more(f, "Docs", R.id.menu_shortcut);
        activity.onBackPressed();
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        more(f, "b-small.txt", R.id.menu_shortcut);
        List<ShortcutInfo> pinned = new ArrayList<>(TestApp.app().getSystemService(ShortcutManager.class).getPinnedShortcuts());
        // Sorting by label makes the order stable: "Docs" comes before "b-small.txt" because
        // compareTo places uppercase letters before lowercase.
        pinned.sort((a, b) -> a.getShortLabel().toString().compareTo(b.getShortLabel().toString()));
        assertEquals(2, pinned.size());
        assertEquals("Docs", pinned.get(0).getShortLabel().toString());
        assertEquals("b-small.txt", pinned.get(1).getShortLabel().toString());
        // the file's shortcut opens it with an app
        Intent fileShortcut = pinned.get(1).getIntent();
        // The file shortcut starts its viewer asynchronously, so the test waits for the started
        // intent.
        ShortcutActivity opener = Robolectric.buildActivity(ShortcutActivity.class, fileShortcut).setup().get();
        TestApp.waitFor(() -> shadowOf(opener).peekNextStartedActivity() != null);
        Intent view = shadowOf(opener).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // the folder's shortcut lists the folder in the main screen
        ShortcutActivity folderOpener = Robolectric.buildActivity(ShortcutActivity.class, pinned.get(0).getIntent()).setup().get();
        // The folder shortcut's started intent is passed to a new MainActivity, which replaces the
        // activity field; current then waits for Docs to be listed there.
        Intent main = shadowOf(folderOpener).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(Arrays.asList("sub", "a-big.bmp", "b-small.txt", "c-mid.jpg"), names(current(dir.getAbsolutePath())));
    }

    /**
     * Reads a TextView's text from the dialog by id; used inside waitFor conditions, since dialog
     * fields fill in later.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void propertiesCountFolderAndChecksumHashesBytes() throws Exception {
        File dir = docs();
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        more(f, "Docs", R.id.menu_properties);
        Dialog props = ShadowDialog.getLatestDialog();
        // the folder itself and "sub"; four files (the hidden one too) of 40+1+10+1 bytes
        TestApp.waitFor(() -> text(props, R.id.file_contents).equals("2 folders, 4 files")
                && text(props, R.id.file_size).equals("52 B (52 bytes)"));
        props.dismiss();
        activity.onBackPressed();
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        more(f, "a-big.bmp", R.id.menu_properties);
        // The checksum button opens a second dialog, which becomes the latest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_checksum).performClick();
        TestApp.idle();
        Dialog sums = ShadowDialog.getLatestDialog();
        byte[] bytes = java.nio.file.Files.readAllBytes(new File(dir, "a-big.bmp").toPath());
        // The test waits on SHA-256 and then reads MD5 and SHA-1 straight away, which assumes all
        // three are filled by the time SHA-256 appears.
        TestApp.waitFor(() -> text(sums, R.id.checksum_sha256).equals(hex("SHA-256", bytes)));
        assertEquals(hex("MD5", bytes), text(sums, R.id.checksum_md5));
        assertEquals(hex("SHA-1", bytes), text(sums, R.id.checksum_sha1));
    }

    /**
     * Lowercase hex with two digits per digest byte; the formatter treats a Byte as unsigned, so
     * -1 gives "ff" and 10 gives "0a".
     */
    private static String hex(String algorithm, byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    @Test
    public void viewModeAndIconSizeKeptPerFolder() throws Exception {
        File dir = docs();
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        String docsPath = dir.getAbsolutePath();
        LocationSettingsFragment settings = openViewSettings(f);
        RadioGroupPreference iconSize = settings.findPreference(SettingsStore.buildSettingKey("icon_size", docsPath, false));
        // Checking a radio button in the group is how these preferences take a new value; both
        // settings are stored under keys built from the Docs path.
        iconSize.getRadioGroup().check(R.id.icon_large);
        RadioGroupPreference viewType = settings.findPreference(SettingsStore.buildSettingKey("view_type", docsPath, false));
        viewType.getRadioGroup().check(R.id.view_grid);
        TestApp.waitFor(() -> isGridRow(f));
        activity.onBackPressed();
        current(TestApp.mainStorage().getAbsolutePath());
        // The root was never changed, so after going back it lists rows again rather than grid
        // cells.
        TestApp.waitFor(() -> f.getListView().getChildCount() > 0 && !isGridRow(f));
        // the popup of the root shows the root's own values
        settings = openViewSettings(f);
        String root = TestApp.mainStorage().getAbsolutePath();
        RadioGroupPreference rootSize = settings.findPreference(SettingsStore.buildSettingKey("icon_size", root, false));
        // The root still has the medium icon size, so Docs' large setting did not leak to other
        // folders.
        assertEquals(R.id.icon_medium, rootSize.getRadioGroup().getCheckedRadioButtonId());
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("location_settings")).dismiss();
        TestApp.idle();
        tap(f, "Docs");
        current(docsPath);
        // Re-entering Docs restores its grid mode and large icons from its own keys.
        TestApp.waitFor(() -> isGridRow(f));
        settings = openViewSettings(f);
        iconSize = settings.findPreference(SettingsStore.buildSettingKey("icon_size", docsPath, false));
        assertEquals(R.id.icon_large, iconSize.getRadioGroup().getCheckedRadioButtonId());
    }

    /** The grid mode shows its cells (filegrid_item: no date line) several to a row in the grid. */
    private static boolean isGridRow(FileListFragment f) {
        GridView grid = f.getView().findViewById(R.id.grid);
        return grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 1 && grid.getNumColumns() > 1
                && grid.getChildAt(0).findViewById(R.id.file_date) == null;
    }

    @Test
    public void largeIconSizeEnlargesTheRowIcons() throws Exception {
        File dir = docs();
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        // Target width read from the large-size dimension; the first row's icon must start below
        // it and reach it exactly after the setting changes.
        int large = activity.getResources().getDimensionPixelSize(R.dimen.file_list_icon_size_large);
        TestApp.waitFor(() -> f.getListView().getChildCount() > 0);
        assertTrue(iconWidth(f) < large);
        RadioGroupPreference iconSize = openViewSettings(f).findPreference(
                SettingsStore.buildSettingKey("icon_size", dir.getAbsolutePath(), false));
        iconSize.getRadioGroup().check(R.id.icon_large);
        TestApp.waitFor(() -> f.getListView().getChildCount() > 0 && iconWidth(f) == large);
    }

    private static int iconWidth(FileListFragment f) {
        // Checks the requested layout width of the first row's icon container, not a measured
        // size.
        return f.getListView().getChildAt(0).findViewById(R.id.icon_container).getLayoutParams().width;
    }

    @Test
    public void refreshShowsNewFile() throws Exception {
        File dir = docs();
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        // A file written after the listing loaded is not shown until the refresh item reloads it.
        TestApp.write(dir, "new.txt", "n");
        clickMenu(R.id.menu_refresh);
        TestApp.waitFor(() -> names(f).contains("new.txt"));
    }

    @Test
    public void sortAppliedToAllFoldersReplacesFolderSorts() throws Exception {
        File dir = docs();
        TestApp.write(TestApp.mainStorage(), "aa-small.bin", "0");
        // Main storage gets 1-byte "aa-small.bin" and 50-byte "zz-large.bin", so a name sort and a
        // size-descending sort put them in opposite orders.
        TestApp.write(TestApp.mainStorage(), "zz-large.bin", "01234567890123456789012345678901234567890123456789");
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        choose(f, "NameDown");
        TestApp.waitFor(() -> names(f).equals(Arrays.asList("sub", "c-mid.jpg", "b-small.txt", "a-big.bmp")));
        LocationSettingsFragment settings = openViewSettings(f);
        ((CheckBoxPreference) settings.findPreference("apply_to_all")).performClick();
        // with "apply to all" the rows read and write the location-wide keys
        ListPreference sort = settings.findPreference("sort_type");
        if (sort.callChangeListener("SizeDown")) {
            sort.setValue("SizeDown");
        }
        // SizeDown replaces Docs' own NameDown: a-big (40), c-mid (10), b-small (1).
        TestApp.waitFor(() -> names(f).equals(Arrays.asList("sub", "a-big.bmp", "c-mid.jpg", "b-small.txt")));
        activity.onBackPressed();
        current(TestApp.mainStorage().getAbsolutePath());
        // Back at the root, the location-wide SizeDown places zz-large (50 bytes) before aa-small
        // (1 byte), the reverse of name order.
        TestApp.waitFor(() -> names(f).indexOf("zz-large.bin") < names(f).indexOf("aa-small.bin"));
    }

    @Test
    public void missingOrVanishedFolderShowsTheError() throws Exception {
        File dir = docs();
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        // Files must be deleted first because File.delete only removes an empty directory; "sub"
        // is empty, so it goes too.
        for (File child : dir.listFiles()) {
            child.delete();
        }
        dir.delete();
        clickMenu(R.id.menu_refresh);
        // A refresh of the vanished folder reports "not found: " plus its path in a toast, and the
        // list's empty view shows error_loading.
        TestApp.waitFor(() -> ("not found: " + dir.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.error_loading),
                ((TextView) f.getView().findViewById(R.id.empty)).getText().toString());
        // back still goes up
        activity.onBackPressed();
        current(TestApp.mainStorage().getAbsolutePath());
        // a folder that is not there, opened by path (a bookmark, a shortcut, another app)
        File missing = new File(TestApp.mainStorage(), "gone");
        // Opening a path that never existed gives the same toast, and the fragment keeps a view
        // rather than failing to show.
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.SYSTEM_LOCATION, missing.getAbsolutePath(), true, false);
        TestApp.waitFor(() -> ("not found: " + missing.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(activity.getCurrentFragment().getView());
    }

    @Test
    public void fileNoAppOpensSaysSo() throws Exception {
        File dir = docs();
        // The .qqq extension has no viewer registered in this test, so tapping the file yields the
        // no_application toast instead of a started intent.
        TestApp.write(dir, "data.qqq", "?");
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f, "Docs");
        current(dir.getAbsolutePath());
        tap(f, "data.qqq");
        TestApp.idle();
        assertEquals(activity.getString(R.string.no_application), ShadowToast.getTextOfLatestToast());
    }
}
