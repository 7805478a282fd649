/*
 * Robolectric tests that drive MainActivity and its entry activities (picker, shortcut) through
 * home, libraries, new files, search, storage analysis, favourites and recents. Before each test,
 * fixed StatFs figures are registered for the main storage root and the analysis card data is
 * cleared, so the storage text on every card is known in advance. Each test starts a screen and
 * stores it in the shared activity field, which all the helpers read. Helpers then find cards or
 * list rows by location type or name and tap them. Most loading finishes later, so tests wait with
 * TestApp.waitFor before asserting on cards, lists, dialogs or snackbars.
 */
package com.velvatra.esfile.fileexplorer;

import static com.velvatra.esfile.fileexplorer.TestApp.names;
import static com.velvatra.esfile.fileexplorer.TestApp.sized;
import static com.velvatra.esfile.fileexplorer.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.activity.PickerActivity;
import com.velvatra.esfile.fileexplorer.activity.ShortcutActivity;
import com.velvatra.esfile.fileexplorer.bookmark.Bookmark;
import com.velvatra.esfile.fileexplorer.browser.FileGridFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.browser.LibraryFragment;
import com.velvatra.esfile.fileexplorer.browser.NewFilesFragment;
import com.velvatra.esfile.fileexplorer.browser.SearchResultFragment;
import com.velvatra.esfile.fileexplorer.browser.StorageAnalysisFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set by each test, either through TestApp.startMain or a built controller, before any helper
     * that reads it is called.
     */
    private MainActivity activity;
    /**
     * The folder whose StatFs figures storageSize registers and under which the tests write their
     * files.
     */
    private final File root = TestApp.mainStorage();

    @Before
    public void storageSize() {
        // 1 GiB of 4 KiB blocks, a quarter of it free
        ShadowStatFs.registerStats(root, 262144, 65536, 65536);
        // earlier tests' screens are never destroyed, so their analysis would stay loaded
        CardDataSource.getDefault().clear();
    }

    /**
     * Asks the adapter for a fresh view with no convertView instead of reading the grid's
     * children, so a card can be read even when it is off screen; each call builds a new view, so
     * it shows the latest data.
     */
    private View homeCard(StorageLocation type) {
        GridView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((com.velvatra.esfile.fileexplorer.remote.StorageLocation) grid.getAdapter().getItem(i)).getType() == type) {
                return grid.getAdapter().getView(i, null, grid);
            }
        }
        // Fails the test outright instead of returning null, so callers never need a null check.
        throw new AssertionError("no " + type + " on the home grid");
    }

    /** Taps the home grid's item of that location and waits for its first listing. */
    private FileListFragment openFromHome(StorageLocation type) {
        // Always starts a new MainActivity, which replaces anything the activity field held
        // before.
        activity = TestApp.startMain();
        GridView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((com.velvatra.esfile.fileexplorer.remote.StorageLocation) grid.getAdapter().getItem(i)).getType() == type) {
                grid.performItemClick(null, i, i);
                // Returns once any folder is listed, because the folder a library or root opens
                // varies by type.
                return listed(null);
            }
        }
        throw new AssertionError("no " + type + " on the home grid");
    }

    /** The shown list fragment once it lists the folder (path null: any folder). */
    private FileListFragment listed(String path) {
        FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        // Compares against the context file's path exactly, so callers must pass the same absolute
        // form, or "/" for a library's top level.
        TestApp.waitFor(() -> f.getContextFile() != null && (path == null || path.equals(f.getContextFile().getPath())));
        return f;
    }

    private void tap(AbsListView list, String name) {
        // The assertion message lists every shown name, which helps when the row is missing.
        int i = names(list).indexOf(name);
        assertTrue(name + " in " + names(list), i >= 0);
        // Passes the position as the id and no view; the list's item click listener is enough to
        // open the entry.
        list.performItemClick(null, i, i);
    }

    @Test
    public void homeGridShowsMainStorageUsedOfTotal() {
        activity = TestApp.startMain();
        assertTrue(activity.getCurrentFragment() instanceof FileGridFragment);
        // The used / total figures arrive after the grid is first shown, so the text is polled
        // until it is filled in.
        TestApp.waitFor(() -> text(homeCard(StorageLocation.MAINSTORAGE), R.id.info).length() > 0);
        // Fetched again after the wait, because homeCard builds a new view on each call and the
        // one from the wait would be stale.
        View card = homeCard(StorageLocation.MAINSTORAGE);
        assertEquals(activity.getString(R.string.location_mainstorage), text(card, R.id.name));
        // used 805,306,368 of 1,073,741,824 bytes
        assertEquals("805 MB / 1.1 GB", text(card, R.id.info));
    }

    @Test
    public void nearlyFullStorageOffersAnalysisOnHome() {
        // 95 % used: over the default threshold of 90 %
        ShadowStatFs.registerStats(root, 1000, 50, 50);
        activity = TestApp.startMain();
        TestApp.waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        String message = text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        assertTrue(message, message.contains(activity.getString(R.string.location_mainstorage)) && message.contains("95"));
        // The snackbar action switches fragments at once, with no idle needed before the check.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(activity.getCurrentFragment() instanceof StorageAnalysisFragment);
    }

    @Test
    public void analysisIntentOpensTheAnalysis() {
        TestApp.grantStoragePermission();
        // The analysis intent is given straight to MainActivity, skipping home, so the analysis
        // must be the first fragment shown.
        Intent intent = com.velvatra.esfile.fileexplorer.remote.FileIntents.createAnalysisIntent(TestApp.app(),
                com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(activity.getCurrentFragment() instanceof StorageAnalysisFragment);
        // size_image only exists once the analysis has loaded, so its appearance marks the end of
        // the scan.
        TestApp.waitFor(() -> activity.findViewById(R.id.size_image) != null);
    }

    @Test
    public void imagesLibraryListsAlbumsOfPicturesOnly() throws Exception {
        // Pictures holds one picture and one text file. DCIM/Cam holds one picture, and Docs holds
        // none, so only two albums should appear, named after their folders.
        TestApp.write(new File(root, "Pictures"), "a.jpg", "jpg1");
        TestApp.write(new File(root, "Pictures"), "note.txt", "text");
        TestApp.write(new File(root, "DCIM/Cam"), "c.png", "png");
        TestApp.write(new File(root, "Docs"), "d.txt", "text");
        // hidden folders and Android/ are left out of the scan
        TestApp.write(new File(root, ".thumbs"), "t.jpg", "t");
        TestApp.write(new File(root, "Android/data/app"), "i.jpg", "i");
        FileListFragment f = openFromHome(StorageLocation.IMAGE);
        assertTrue(f instanceof LibraryFragment);
        TestApp.waitFor(() -> f.getListView().getAdapter().getCount() == 2);
        // Compared as sets, since the order of the albums is not part of what is tested.
        assertEquals(new java.util.HashSet<>(Arrays.asList("Cam", "Pictures")), new java.util.HashSet<>(names(f.getListView())));
        tap(f.getListView(), "Pictures");
        listed(new File(root, "Pictures").getAbsolutePath());
        // note.txt sits in the same folder but is left out, so the album lists pictures only.
        assertEquals(Arrays.asList("a.jpg"), names(f.getListView()));
        // up stops at the albums, then home counts the pictures after the scan
        activity.onBackPressed();
        // The album level of the library reports "/" as its context path.
        listed("/");
        assertEquals(2, f.getListView().getAdapter().getCount());
        activity.onBackPressed();
        // a.jpg is 4 bytes ("jpg1") and c.png is 3 bytes ("png"), giving 7 B for 2 pictures. The
        // hidden and Android/ pictures are not counted.
        TestApp.waitFor(() -> text(homeCard(StorageLocation.IMAGE), R.id.info).startsWith("7 B (2)"));
    }

    @Test
    public void newFilesListsRecentMediaNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        // At 20 days old, this picture is expected to fall outside the window of recent files.
        TestApp.write(new File(root, "Pictures"), "old.jpg", "o").setLastModified(now - 20 * 86400000L);
        TestApp.write(new File(root, "Pictures"), "first.jpg", "1").setLastModified(now - 3 * 3600000L);
        TestApp.write(new File(root, "Pictures"), "third.png", "3").setLastModified(now - 3600000L);
        TestApp.write(new File(root, "Music"), "second.mp3", "2").setLastModified(now - 2 * 3600000L);
        // Newer than all the media but not media itself, so it must not be listed.
        TestApp.write(new File(root, "Pictures"), "recent.txt", "not media").setLastModified(now - 1800000L);
        FileListFragment f = openFromHome(StorageLocation.NEW_FILES);
        assertTrue(f instanceof NewFilesFragment);
        TestApp.waitFor(() -> f.getListView().getAdapter().getCount() == 3);
        // Newest first by age: 1 hour, 2 hours, 3 hours.
        assertEquals(Arrays.asList("third.png", "second.mp3", "first.jpg"), names(f.getListView()));
    }

    private SearchView searchBox() {
        // The toolbar's menu is rebuilt for the current fragment, and the main looper is idled so
        // the search item exists before it is read.
        activity.invalidateOptionsMenu();
        TestApp.idle();
        androidx.appcompat.widget.Toolbar bar = activity.findViewById(R.id.toolbar);
        return (SearchView) bar.getMenu().findItem(R.id.menu_search).getActionView();
    }

    @Test
    public void searchFindsNamesInSubfoldersAndRefusesBlankText() throws Exception {
        File docs = new File(root, "Docs");
        TestApp.write(docs, "Report-2024.pdf", "r");
        TestApp.write(new File(docs, "sub/deeper"), "old report.txt", "r");
        TestApp.write(docs, "notes.txt", "n");
        TestApp.write(new File(root, "Other"), "report-outside.txt", "x");
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f.getListView(), "Docs");
        listed(docs.getAbsolutePath());

        SearchView box = searchBox();
        // A query of spaces only is submitted. The assertion below that the fragment is unchanged
        // shows nothing was pushed for it.
        box.setQuery("   ", true);
        // Called directly as well, to check that an empty query is refused with false.
        assertFalse(f.searchFiles(""));
        TestApp.idle();
        assertTrue(activity.getCurrentFragment() == f);

        // Upper case on purpose: the two matches are "Report" and "report", so matching ignores
        // case.
        box.setQuery("REPORT", true);
        TestApp.idle();
        // A submitted query replaces the folder list with a result fragment.
        SearchResultFragment result = (SearchResultFragment) activity.getCurrentFragment();
        ListView list = result.getView().findViewById(R.id.list);
        // Waits for the hidden progress bar as well as the count, so the search has finished and
        // no more rows can arrive.
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && result.getView().findViewById(R.id.progressbar).getVisibility() == View.GONE);
        List<String> found = names(list);
        // Natural order puts upper case before lower case ('R' before 'o'), which makes
        // "Report-2024.pdf" come first. report-outside.txt lies outside Docs and is not found.
        found.sort(null);
        assertEquals(Arrays.asList("Report-2024.pdf", "old report.txt"), found);
        // The query is shown in quotes, keeping its original case.
        assertEquals("\"REPORT\"", text(result.getView(), R.id.query));
    }

    @Test
    public void searchBelowAFileFailsWithAMessage() throws Exception {
        File file = TestApp.write(new File(root, "Docs"), "plain.txt", "p");
        activity = TestApp.startMain();
        // The search is rooted at a file instead of a folder, which must end in an error message
        // and no results.
        activity.openSearch(com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, file.getAbsolutePath(), "plain");
        TestApp.waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.error_file_search),
                text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text));
        ListView list = activity.getCurrentFragment().getView().findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Collects the non-empty texts in depth-first order. Once a view is not VISIBLE, its whole
     * subtree is skipped, even children that are visible themselves.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Clicks "more" of the card titled title. */
    private static boolean clickMore(View view, String title) {
        // Matches only views with the id title whose text equals the given title. Other TextViews
        // with the same words are ignored.
        if (view.getId() == R.id.title && title.equals(((TextView) view).getText().toString())) {
            View card = view;
            // findViewById also searches the view itself and its descendants, so climbing stops at
            // the nearest ancestor that holds a more button. The title must sit inside such a
            // card.
            while (card.findViewById(R.id.more) == null) {
                card = (View) card.getParent();
            }
            // performClick returns true only when a click listener ran, so a more button without a
            // listener makes the helper report false.
            return card.findViewById(R.id.more).performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickMore(((android.view.ViewGroup) view).getChildAt(i), title)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void storageAnalysisShowsCategorySizesAndLargeFiles() throws Exception {
        TestApp.write(new File(root, "Pictures"), "p.jpg", "0123456789");
        TestApp.write(new File(root, "Music"), "m.mp3", "01234");
        // 12 MiB, 9 MiB and 30 MiB, written with TestApp.sized: two are over the 10 MiB mark, and
        // under.mp4 stays below it.
        sized(new File(root, "Movies/big.mp4"), 12L << 20);
        sized(new File(root, "Movies/under.mp4"), 9L << 20);
        sized(new File(root, "Backup/huge.zip"), 30L << 20);
        activity = TestApp.startMain();
        FileGridFragment home = (FileGridFragment) activity.getCurrentFragment();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_analyze));
        assertTrue(activity.getCurrentFragment() instanceof StorageAnalysisFragment);
        TestApp.waitFor(() -> activity.findViewById(R.id.size_image) != null);
        // Category sizes come from file contents: "0123456789" is 10 bytes and "01234" is 5 bytes.
        assertEquals("10 B", text(activity.getWindow().getDecorView(), R.id.size_image));
        assertEquals("5 B", text(activity.getWindow().getDecorView(), R.id.size_music));
        // the large files card: those over 10 MiB, largest first
        View decor = activity.getWindow().getDecorView();
        List<String> shown = texts(decor, new ArrayList<>());
        int large = shown.indexOf(activity.getString(R.string.large_files));
        assertTrue(shown.toString(), large >= 0);
        // The offsets of 3 and 6 after the card's title assume the same number of visible texts
        // per row. A change to the rows' layout moves them.
        assertEquals(Arrays.asList("huge.zip", "big.mp4"), Arrays.asList(shown.get(large + 3), shown.get(large + 6)));
        assertFalse(shown.contains("under.mp4"));
        // its "more" opens the list of them
        assertTrue(clickMore(decor, activity.getString(R.string.large_files)));
        // The list opened by more has no folder of its own, so any context file is accepted.
        FileListFragment list = listed(null);
        assertEquals(StorageLocation.LARGE_FILES, list.getLocation());
        TestApp.waitFor(() -> list.getListView().getAdapter() != null && list.getListView().getAdapter().getCount() == 2);
        assertEquals(new java.util.HashSet<>(Arrays.asList("huge.zip", "big.mp4")), new java.util.HashSet<>(names(list.getListView())));
    }

    /** Opens the folder (a folder of main storage) from home, adds it to the favourites; the drawer's list of them. */
    private ListView addToFavourites(File folder) {
        FileListFragment f = openFromHome(StorageLocation.MAINSTORAGE);
        tap(f.getListView(), folder.getName());
        listed(folder.getAbsolutePath());
        // Called on the list fragment directly, with a bare menu item, instead of through the
        // toolbar.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bookmark));
        ListView drawer = activity.findViewById(R.id.bookmark_list);
        // Waits for exactly one entry, so the helper expects the favourites drawer to start empty.
        TestApp.waitFor(() -> drawer.getAdapter().getCount() == 1);
        return drawer;
    }

    @Test
    public void favouriteFolderShowsInDrawerAndOpensThere() throws Exception {
        File docs = new File(root, "Docs");
        TestApp.write(docs, "a.txt", "a");
        TestApp.write(docs, "b.txt", "b");
        ListView drawer = addToFavourites(docs);
        // adding it again keeps one entry
        activity.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_bookmark));
        // A wait cannot show that something does not change, so the test sleeps and idles to let
        // any second entry arrive before counting.
        Thread.sleep(300);
        TestApp.idle();
        assertEquals(1, drawer.getAdapter().getCount());
        Bookmark favourite = (Bookmark) drawer.getAdapter().getItem(0);
        assertEquals(docs.getAbsolutePath(), favourite.getPath());
        // The entry is named after the folder's last path part.
        assertEquals("Docs", text(drawer.getAdapter().getView(0, null, drawer), R.id.filename));

        // Two backs leave Docs and then the main storage root, to reach home.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.getCurrentFragment() instanceof FileGridFragment);
        drawer.performItemClick(null, 0, 0);
        FileListFragment opened = listed(docs.getAbsolutePath());
        assertEquals(Arrays.asList("a.txt", "b.txt"), names(opened.getListView()));
        // kept for the next start of the app
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView again = activity.findViewById(R.id.bookmark_list);
        TestApp.waitFor(() -> again.getAdapter().getCount() == 1);
    }

    /** Long-presses the drawer's first favourite and picks the item of its menu. */
    private void favouriteMenu(ListView drawer, int itemId) {
        // The long press gets a freshly built row view for entry 0, not the drawer's laid-out
        // child.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawer.getAdapter().getView(0, null, drawer), 0, 0);
        ListView items = TestApp.popupList();
        for (int k = 0; k < items.getAdapter().getCount(); k++) {
            // Casts every popup item to MenuItem, so this popup must have no header row. Every
            // item with the id is clicked, not just the first.
            if (((android.view.MenuItem) items.getAdapter().getItem(k)).getItemId() == itemId) {
                items.performItemClick(null, k, k);
            }
        }
        TestApp.idle();
    }

    @Test
    public void favouriteIsRenamedAndRemovedFromItsMenu() {
        File docs = new File(root, "Docs");
        docs.mkdirs();
        ListView drawer = addToFavourites(docs);
        favouriteMenu(drawer, R.id.menu_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.text)).setText("  ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("Docs", text(drawer.getAdapter().getView(0, null, drawer), R.id.filename));
        favouriteMenu(drawer, R.id.menu_rename);
        rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.text)).setText("Papers");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> "Papers".equals(text(drawer.getAdapter().getView(0, null, drawer), R.id.filename)));
        favouriteMenu(drawer, R.id.menu_remove);
        TestApp.waitFor(() -> drawer.getAdapter().getCount() == 0);
    }

    private static boolean listsLocation(ListView list, StorageLocation type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are not Bookmarks, such as headers, are skipped. A match needs only the
            // same category, whatever the path.
            if (item instanceof Bookmark && ((Bookmark) item).getCategory() == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void openedLocationIsARecentDrawerEntryAfterARestart() {
        TestApp.grantStoragePermission();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ListView drawer = first.get().findViewById(R.id.navigation_list);
        assertFalse(listsLocation(drawer, StorageLocation.DOWNLOAD));
        first.get().navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.DOWNLOAD_LOCATION, null, true, false);
        // Checked without idling, so the recent entry is added while navigateTo runs.
        assertTrue(listsLocation(drawer, StorageLocation.DOWNLOAD));
        // The first screen is paused, as leaving it would do, before a second MainActivity is
        // built, whose drawer must list Download too.
        first.pause();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(listsLocation((ListView) activity.findViewById(R.id.navigation_list), StorageLocation.DOWNLOAD));
    }

    @Test
    public void pickerReturnsTheChosenFilesUri() throws Exception {
        File pics = new File(root, "Pictures");
        File photo = TestApp.write(pics, "photo.jpg", "jpg");
        TestApp.write(pics, "readme.txt", "text");
        TestApp.grantStoragePermission();
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, get).setup().get();
        // The picker finishes at once after handing the request on.
        assertTrue(picker.isFinishing());
        Intent forwarded = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        // With FLAG_ACTIVITY_FORWARD_RESULT, the result MainActivity sets goes to whoever started
        // the picker.
        assertTrue((forwarded.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        activity = Robolectric.buildActivity(MainActivity.class, forwarded).setup().get();
        FileListFragment f = listed(root.getAbsolutePath());
        tap(f.getListView(), "Pictures");
        listed(pics.getAbsolutePath());
        tap(f.getListView(), "readme.txt");
        assertFalse(activity.isFinishing());
        tap(f.getListView(), "photo.jpg");
        TestApp.idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = shadowOf(activity).getResultIntent().getData();
        assertNotNull(uri);
        // The provider's "external" part stands for the main storage root, followed by the path
        // below it.
        assertEquals(Uri.parse("content://com.velvatra.esfile.fileexplorer.fileprovider/external/Pictures/photo.jpg"), uri);
        // Maps the URI back through the provider to prove it names the same file.
        assertEquals(photo.getAbsolutePath(), com.velvatra.esfile.fileexplorer.provider.MyFileProvider.getFileLocation(uri).getPath());
        // The read grant lets the receiving app open the URI without storage permission of its
        // own.
        assertTrue((shadowOf(activity).getResultIntent().getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void leavingThePickerWithoutAChoiceCancels() {
        TestApp.grantStoragePermission();
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, get).setup().get();
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        listed(root.getAbsolutePath());
        // The first back leaves the root listing for the home grid. The second, on home, ends the
        // pick with no result.
        activity.onBackPressed();
        assertTrue(activity.getCurrentFragment() instanceof FileGridFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void shortcutOpensItsFolder() throws Exception {
        File docs = new File(root, "Docs");
        TestApp.write(docs, "kept.txt", "k");
        TestApp.grantStoragePermission();
        Intent shortcut = com.velvatra.esfile.fileexplorer.remote.FileIntents.createFolderShortcutIntent(TestApp.app(),
                com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, docs.getAbsolutePath());
        ShortcutActivity entry = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
        // Like the picker, the shortcut activity finishes after starting MainActivity, which opens
        // the folder.
        assertTrue(entry.isFinishing());
        Intent main = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        FileListFragment f = listed(docs.getAbsolutePath());
        assertEquals(Arrays.asList("kept.txt"), names(f.getListView()));
    }

    /** Another app's OPEN_DOCUMENT resolves to the picker, and the chosen file goes back. */
    @Test
    public void openDocumentResolvesToThePicker() throws Exception {
        TestApp.write(root, "note.txt", "n");
        TestApp.grantStoragePermission();
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        List<android.content.pm.ResolveInfo> found = TestApp.app().getPackageManager().queryIntentActivities(open, 0);
        // Exactly one activity resolves, so the picker's intent filter matches OPEN_DOCUMENT with
        // CATEGORY_OPENABLE and any type.
        assertEquals(1, found.size());
        assertEquals(PickerActivity.class.getName(), found.get(0).activityInfo.name);
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, open).setup().get();
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        tap(listed(root.getAbsolutePath()).getListView(), "note.txt");
        TestApp.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A file directly in the root maps to external/ followed by its name alone.
        assertEquals(Uri.parse("content://com.velvatra.esfile.fileexplorer.fileprovider/external/note.txt"),
                shadowOf(activity).getResultIntent().getData());
    }
}
