/*
 * Robolectric tests that drive MainActivity by taps, back presses, menu clicks and drawer popups,
 * then check the history dialog, each location's back stack, scroll restore, the drawer's recent
 * locations (pinning, removal, pruning, persistence) and the recycle bin entry. Each step ends by
 * polling until the shown fragment lists the expected folder, because listing is asynchronous and
 * the next tap reads that listing. Every test assigns activity before using the helpers, and
 * freshHistoryStore resets the history singleton before each test.
 */
package com.velvatra.esfile.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.bookmark.Bookmark;
import com.velvatra.esfile.fileexplorer.bookmark.BookmarkManager;
import com.velvatra.esfile.fileexplorer.bookmark.BookmarkProvider;
import com.velvatra.esfile.fileexplorer.browser.FileGridFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.remote.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** History, the back stack of each location, the drawer's recent locations. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Set by each test; listed, back, history and drawerMenu all read it, so it must be assigned
     * before they are called.
     */
    private MainActivity activity;
    private final File root = TestApp.mainStorage();
    /**
     * The remote location constant for Download; the unqualified StorageLocation used elsewhere in
     * this class resolves to this package's own type, not this one.
     */
    private static final com.velvatra.esfile.fileexplorer.remote.StorageLocation DOWNLOAD =
            com.velvatra.esfile.fileexplorer.remote.StorageLocation.DOWNLOAD_LOCATION;

    /** The shown list fragment once it lists the folder. */
    private FileListFragment listed(File dir) {
        // The cast assumes a list fragment is shown; the reference is taken once, before waiting,
        // so the wait watches that same fragment.
        FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        // Compares path strings, so dir must resolve to the same absolute path the fragment
        // reports.
        TestApp.waitFor(() -> f.getContextFile() != null && dir.getAbsolutePath().equals(f.getContextFile().getPath()));
        return f;
    }

    private void tap(FileListFragment f, String name) {
        AbsListView list = f.getListView();
        // Scans rows in adapter order and clicks the first one whose name matches; the click
        // passes a null view, with position and id both set to the row index.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileItem) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no row has that name, for example when the listing has not loaded
        // yet.
        throw new AssertionError("no " + name);
    }

    private void back(File expected) {
        activity.onBackPressed();
        // Blocks until the back press has actually shown the expected folder.
        listed(expected);
    }

    @Before
    public void freshHistoryStore() {
        // the history store keeps the context of the first app of this JVM
        ReflectionHelpers.setStaticField(BookmarkManager.class, "sInstance", null);
    }

    /** The history dialog from the list's menu, once it shows count entries; their paths. */
    private List<String> history(int count) {
        // clickMenuItem returns false when the menu item is not handled, which fails here.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_history));
        TestApp.idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog fills its rows asynchronously, so this waits for exactly count rows before
        // reading them.
        TestApp.waitFor(() -> list.getAdapter().getCount() == count);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Inflates each row fresh and reads its path text; the list comes back in the
            // adapter's order.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.path)).getText().toString());
        }
        return out;
    }

    @Test
    public void visitedFoldersAreInTheHistoryNewestFirstOpenOnTapAndClear() throws Exception {
        File docs = new File(root, "Docs");
        new File(docs, "sub").mkdirs();
        activity = TestApp.startMain();
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, null, true, false);
        tap(listed(root), "Docs");
        tap(listed(docs), "sub");
        listed(new File(docs, "sub"));
        // Newest first: the sub folder was visited last, so it comes before Docs; exactly two
        // entries are expected.
        assertEquals(Arrays.asList(docs + "/sub", docs.getAbsolutePath()), history(2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // one location header for the run of main-storage entries
        assertEquals(View.GONE, dialog.getListView().getAdapter().getView(1, null, null).findViewById(R.id.location_layout).getVisibility());
        // Row 1 is Docs; tapping it must open that folder.
        dialog.getListView().performItemClick(null, 1, 1);
        listed(docs);
        // the visit again makes it the newest
        TestApp.waitFor(() -> history(2).get(0).equals(docs.getAbsolutePath()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestApp.idle();
        // Type 3 selects the history rows in the bookmark provider; zero rows left proves the
        // neutral button cleared them.
        try (android.database.Cursor rows = TestApp.app().getContentResolver().query(BookmarkProvider.CONTENT_URI,
                null, "type = 3", null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void backReturnsThroughEachLocationsOwnFolders() throws Exception {
        File sub = new File(root, "Docs/sub");
        sub.mkdirs();
        File inner = new File(DOWNLOAD.getPath(), "inner");
        inner.mkdirs();
        activity = TestApp.startMain();
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, null, true, false);
        tap(listed(root), "Docs");
        tap(listed(sub.getParentFile()), "sub");
        listed(sub);
        // Switching to Download must not discard the main storage stack built above.
        activity.navigateTo(0, DOWNLOAD, null, true, false);
        tap(listed(inner.getParentFile()), "inner");
        listed(inner);
        // back: up in Download, then main storage where it was left, up there, then home
        back(inner.getParentFile());
        back(sub);
        back(sub.getParentFile());
        back(root);
        // One more back from main storage's root leaves the browser for the home grid.
        activity.onBackPressed();
        assertTrue(activity.getCurrentFragment() instanceof FileGridFragment);
    }

    @Test
    public void backScrollsTheListWhereTheFolderWasLeft() throws Exception {
        // Sixty folders, f00 to f59, give a list long enough to scroll to row 40.
        for (int i = 0; i < 60; i++) {
            new File(root, String.format("f%02d", i)).mkdirs();
        }
        activity = TestApp.startMain();
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, null, true, false);
        AbsListView list = listed(root).getListView();
        list.setSelection(40);
        TestApp.waitFor(() -> list.getFirstVisiblePosition() == 40);
        // f41 sits just below the first visible row, so the tap works on the scrolled list.
        tap(listed(root), "f41");
        listed(new File(root, "f41"));
        // list was taken from the root fragment, so this relies on the same list view being reused
        // for the new folder; a new folder starts at the top.
        TestApp.waitFor(() -> list.getFirstVisiblePosition() == 0);
        back(root);
        TestApp.waitFor(() -> list.getFirstVisiblePosition() == 40);
    }

    /** The drawer's recent locations. */
    private List<StorageLocation> recent(ListView drawer) {
        List<StorageLocation> out = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Rows of view type 2 are the recent entries; their items are bookmarks whose category
            // is the location type.
            if (drawer.getAdapter().getItemViewType(i) == 2) {
                out.add(((Bookmark) drawer.getAdapter().getItem(i)).getCategory());
            }
        }
        return out;
    }

    /** Opens the menu of the recent drawer entry of type and picks the item; false when it is hidden. */
    private boolean drawerMenu(StorageLocation type, int itemId) {
        ListView drawer = activity.findViewById(R.id.navigation_list);
        // Assumes the recent entries are the last rows of the adapter. Example: 10 rows with 3
        // recent entries, and the type at index 1 among them, gives row 10 - 3 + 1 = 8.
        int i = drawer.getAdapter().getCount() - recent(drawer).size() + recent(drawer).indexOf(type);
        // Builds that row's view and clicks its button, which opens the popup menu read below.
        drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.button).performClick();
        PopupWindow popup = shadowOf(TestApp.app()).getLatestPopupWindow();
        ListView items = TestApp.popupList();
        for (int k = 0; k < items.getAdapter().getCount(); k++) {
            android.view.MenuItem item = (android.view.MenuItem) items.getAdapter().getItem(k);
            if (item.getItemId() == itemId) {
                items.performItemClick(null, k, k);
                TestApp.idle();
                return true;
            }
        }
        // Closes the popup when the item is absent, so the next call finds a fresh popup.
        popup.dismiss();
        return false;
    }

    @Test
    public void pinnedRecentStaysFirstAndRemovedStaysGoneAfterRestart() {
        TestApp.grantStoragePermission();
        // Built directly rather than through startMain, so the controller is kept for the pause
        // below.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        activity = first.get();
        ListView drawer = activity.findViewById(R.id.navigation_list);
        activity.navigateTo(0, DOWNLOAD, null, true, false);
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.SYSTEM_LOCATION, null, true, false);
        // The last visited location is first.
        assertEquals(StorageLocation.SYSTEM, recent(drawer).get(0));
        // Download offers no settings item, so the helper reports it hidden.
        assertFalse(drawerMenu(StorageLocation.DOWNLOAD, R.id.menu_settings));
        assertTrue(drawerMenu(StorageLocation.DOWNLOAD, R.id.menu_pin));
        assertEquals(StorageLocation.DOWNLOAD, recent(drawer).get(0));
        // A later visit to main storage must not push the pinned entry down.
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, null, true, false);
        assertEquals(StorageLocation.DOWNLOAD, recent(drawer).get(0));
        assertTrue(drawerMenu(StorageLocation.SYSTEM, R.id.menu_remove));
        assertFalse(recent(drawer).contains(StorageLocation.SYSTEM));
        // settings: only USB and document locations offer it; it opens the location's view settings
        TestApp.waitFor(() -> drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.description).getVisibility() == View.VISIBLE);
        // A USB document location with index 0, one of the kinds that offers settings.
        com.velvatra.esfile.fileexplorer.remote.StorageLocation usb =
                com.velvatra.esfile.fileexplorer.remote.StorageLocation.of(StorageLocation.USBDOCUMENT, 0);
        activity.navigateTo(0, usb, null, true, false);
        // Moving to Download first shows that the settings item switches back to the USB location.
        activity.navigateTo(0, DOWNLOAD, null, true, false);
        assertTrue(drawerMenu(StorageLocation.USBDOCUMENT, R.id.menu_settings));
        assertEquals(StorageLocation.USBDOCUMENT, ((FileListFragment) activity.getCurrentFragment()).getLocation());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("location_settings"));
        // The first activity is paused before a second one is built, and the second must read back
        // the pinned order and the removal.
        first.pause();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<StorageLocation> kept = recent((ListView) activity.findViewById(R.id.navigation_list));
        assertEquals(StorageLocation.DOWNLOAD, kept.get(0));
        assertFalse(kept.contains(StorageLocation.SYSTEM));
    }

    @Test
    public void savedRecentOlderThanAnHourIsDroppedUnlessPinned() {
        Bookmark pinned = Bookmark.forLocation(TestApp.app(), StorageLocation.DOWNLOAD);
        // A negative timestamp is what the test uses for the pinned entry, which must survive
        // however old it looks.
        pinned.setTimestamp(-5L);
        Bookmark old = Bookmark.forLocation(TestApp.app(), StorageLocation.SYSTEM);
        // 2 * 3,600,000 ms is two hours, past the one hour limit, so this entry is dropped.
        old.setTimestamp(System.currentTimeMillis() - 2 * 3600000L);
        Bookmark fresh = Bookmark.forLocation(TestApp.app(), StorageLocation.CAMERA);
        // 60,000 ms is one minute old, so this entry is kept.
        fresh.setTimestamp(System.currentTimeMillis() - 60000L);
        // Marks the store initialized and writes the saved list before the activity starts and
        // reads it.
        TestApp.app().getSharedPreferences("last_visited", 0).edit().putBoolean("INITIALIZED", true)
                .putString("LAST_VISITED_BOOKMARKS", Bookmark.toJson(Arrays.asList(pinned, old, fresh))).commit();
        activity = TestApp.startMain();
        // Saved order is kept with SYSTEM removed: DOWNLOAD, then CAMERA.
        assertEquals(Arrays.asList(StorageLocation.DOWNLOAD, StorageLocation.CAMERA),
                recent((ListView) activity.findViewById(R.id.navigation_list)));
    }

    /** A file deleted to the recycle bin: the drawer, opened after, shows the bin's entry. */
    @Test
    public void drawerOpenedAfterADeleteToTheBinShowsTheBin() throws Exception {
        File file = TestApp.write(new File(root, "Old"), "gone.txt", "0123456789");
        // The command service is bound before the delete, which runs through it.
        TestApp.bindCommandService();
        activity = TestApp.startMain();
        ListView drawer = activity.findViewById(R.id.navigation_list);
        FileListFragment f = TestApp.openFolder(activity, file.getParentFile());
        TestApp.deleteFirst(f, file);
        // Before the drawer is opened, it has no bin entry yet.
        assertFalse(drawerShows(drawer, StorageLocation.RECYCLE_BIN_CARD));
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout))
                .openDrawer(androidx.core.view.GravityCompat.START, false);
        // Opening the drawer without animation is what brings the bin entry in, so this polls for
        // it.
        TestApp.waitFor(() -> drawerShows(drawer, StorageLocation.RECYCLE_BIN_CARD));
    }

    private static boolean drawerShows(ListView drawer, StorageLocation type) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            // The drawer also holds items that are not bookmarks, hence the type check before
            // reading the category.
            if (item instanceof Bookmark && ((Bookmark) item).getCategory() == type) {
                return true;
            }
        }
        return false;
    }
}
