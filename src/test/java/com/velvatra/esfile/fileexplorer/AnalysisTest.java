/*
 * Robolectric tests of the storage analysis page and the media libraries. Each analysis test
 * writes files of known sizes under main storage, opens the page from the home menu, finds a card
 * by its title text and compares its rows' name and size texts. A card's more button leads to the
 * full list, and its clear button to a confirmed delete, after which the test waits for the files
 * to go and the page to be scanned again. The library test taps the home grid's audio, video and
 * document items and checks which folders each lists.
 */
package com.velvatra.esfile.fileexplorer;

import static com.velvatra.esfile.fileexplorer.TestApp.names;
import static com.velvatra.esfile.fileexplorer.TestApp.sized;
import static com.velvatra.esfile.fileexplorer.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.browser.AppCacheFragment;
import com.velvatra.esfile.fileexplorer.browser.FileGridFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.browser.LargeFoldersFragment;
import com.velvatra.esfile.fileexplorer.browser.LibraryFragment;
import com.velvatra.esfile.fileexplorer.browser.StorageAnalysisFragment;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.RecycleBin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The analysis page's app-cache, large-folder and recycle-bin screens; the media libraries. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    private MainActivity activity;
    private final File root = TestApp.mainStorage();

    @Before
    public void setUp() {
        // earlier tests' screens are never destroyed, so their analysis would stay loaded
        CardDataSource.getDefault().clear();
        TestApp.bindCommandService();
    }

    /** Opens the analysis page from the home screen's menu and waits for it. */
    private void analysis() {
        activity = TestApp.startMain();
        ((FileGridFragment) activity.getCurrentFragment()).onOptionsItemSelected(new RoboMenuItem(R.id.menu_analyze));
        assertTrue(activity.getCurrentFragment() instanceof StorageAnalysisFragment);
        // Waiting for the image size view makes sure the page's content is laid out before cards
        // are searched.
        TestApp.waitFor(() -> activity.findViewById(R.id.size_image) != null);
    }

    /** The shown analysis card of that title (null when there is none). */
    private View card(int title) {
        return card(activity.getWindow().getDecorView(), activity.getString(title));
    }

    private static View card(View view, String title) {
        // Depth-first search for a title view with exactly that text; from it the climb goes up
        // the parents until one holds a more button, which is taken as the card's root.
        if (view.getId() == R.id.title && title.equals(((TextView) view).getText().toString())) {
            while (view.findViewById(R.id.more) == null) {
                view = (View) view.getParent();
            }
            return view;
        }
        // A view that is not a group ends the loop at once; the first matching card in child order
        // is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = card(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the card's rows (name and size of each). */
    private static List<String> rows(View card) {
        ViewGroup files = card.findViewById(R.id.files_container);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < files.getChildCount(); i++) {
            out.add(text(files.getChildAt(i), R.id.name) + " " + text(files.getChildAt(i), R.id.size));
        }
        return out;
    }

    /** Each row's name and size text. */
    private static List<String> sizes(AbsListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so rows out of sight
            // count too; a row without a size view adds the text null.
            View row = list.getAdapter().getView(i, null, list);
            TextView size = row.findViewById(R.id.file_size);
            out.add(text(row, R.id.filename) + " " + (size == null ? null : size.getText()));
        }
        return out;
    }

    private FileListFragment listed(int count) {
        FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        // Waits for the folder to be set and for the exact row count, since the list fills
        // asynchronously.
        TestApp.waitFor(() -> f.getContextFile() != null && f.getListView().getAdapter() != null
                && f.getListView().getAdapter().getCount() == count);
        return f;
    }

    private static void confirm() {
        // Waits until the newest dialog is an alert with a visible positive button, then presses
        // it and lets the main looper run the resulting work.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    @Test
    public void appCachesCardListsAppsAndClearEmptiesOnlyTheirCaches() throws Exception {
        File data = new File(root, "Android/data");
        // The big app's cache is 3000 plus 1000 bytes in a subfolder, shown as 4.00 kB; the
        // 5000-byte file outside its cache is not counted.
        sized(new File(data, "com.big.app/cache/c1"), 3000);
        sized(new File(data, "com.big.app/cache/sub/c2"), 1000);
        sized(new File(data, "com.small.app/cache/c"), 1000);
        sized(new File(data, "com.big.app/files/kept"), 5000);
        analysis();
        View card = card(R.string.app_caches);
        assertEquals(Arrays.asList("com.big.app 4.00 kB", "com.small.app 1.00 kB"), rows(card));
        // "more" lists the apps with their cache sizes
        card.findViewById(R.id.more).performClick();
        FileListFragment list = listed(2);
        assertTrue(list instanceof AppCacheFragment);
        // Compared as sets, so the list's order is not part of the check.
        assertEquals(new HashSet<>(Arrays.asList("com.big.app 4.00 kB", "com.small.app 1.00 kB")), new HashSet<>(sizes(list.getListView())));
        // deleting an app there empties its cache only
        AbsListView rows = list.getListView();
        int small = names(rows).indexOf("com.small.app");
        // A long press on the row starts the selection that the bottom delete then acts on.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, small, small);
        list.getView().findViewById(R.id.bottom_menu_delete).performClick();
        confirm();
        TestApp.waitFor(() -> new File(data, "com.small.app/cache").list().length == 0);
        // The cache folder itself survives, only its contents go; the big app's cache still has
        // its two entries, c1 and sub.
        assertTrue(new File(data, "com.small.app/cache").isDirectory());
        assertEquals(2, new File(data, "com.big.app/cache").list().length);
        // Back on the analysis page, the card must come to list only the big app once the small
        // app's cache is empty.
        activity.onBackPressed();
        // Clear on the card empties the other caches, the apps' other data stays
        TestApp.waitFor(() -> rows(card(R.string.app_caches)).equals(Arrays.asList("com.big.app 4.00 kB")));
        card(R.string.app_caches).findViewById(R.id.clear).performClick();
        confirm();
        TestApp.waitFor(() -> new File(data, "com.big.app/cache").list().length == 0);
        // Files outside the cache folders are kept.
        assertTrue(new File(data, "com.big.app/files/kept").exists());
        // the page is scanned again: no cache card any more
        TestApp.waitFor(() -> card(R.string.app_caches) == null);
    }

    @Test
    public void largeFoldersListsTheBiggestFirstAndOpensOne() throws Exception {
        sized(new File(root, "Big/b.bin"), 300000);
        sized(new File(root, "Mid/m.bin"), 100000);
        sized(new File(root, "Mid/deep/d.bin"), 60000);
        analysis();
        View card = card(R.string.large_folders);
        // Mid's size includes its subfolder: 100000 plus 60000 bytes gives 160 kB.
        assertEquals(Arrays.asList("Big 300 kB", "Mid 160 kB"), rows(card));
        card.findViewById(R.id.more).performClick();
        TestApp.idle();
        FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        TestApp.waitFor(() -> f.getListView().getAdapter() != null && f.getListView().getAdapter().getCount() >= 3);
        assertTrue(f instanceof LargeFoldersFragment);
        // The full list also shows nested folders with their item counts: Mid holds two entries,
        // m.bin and deep, and deep follows as its own row.
        assertEquals(Arrays.asList("Big 1 item (300 kB)", "Mid 2 items (160 kB)", "deep 1 item (60.00 kB)"),
                sizes(f.getListView()).subList(0, 3));
        // Position 1 is Mid, so the list switches into that folder.
        f.getListView().performItemClick(null, 1, 1);
        TestApp.waitFor(() -> f.getContextFile().getPath().equals(new File(root, "Mid").getAbsolutePath()));
        assertEquals(Arrays.asList("m.bin", "deep"), names(f.getListView()));
    }

    @Test
    public void recycleBinCardListsRecycledFilesAndEmptiesTheBin() throws Exception {
        FileSource main = FileHelperFactory.getOrCreateHelper(
                com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION);
        // Creates the bin's folders on main storage, then moves a 10-byte file into it, which the
        // card shows as 10 B.
        RecycleBin.ensureRecycleBinFolders(main, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, false);
        RecycleBin.moveToRecycleBin(main, main.getFile(TestApp.write(new File(root, "Old"), "gone.txt", "0123456789").getPath()), null);
        analysis();
        assertEquals(Arrays.asList("gone.txt 10 B"), rows(card(R.string.recycle_bin)));
        card(R.string.recycle_bin).findViewById(R.id.more).performClick();
        FileListFragment bin = listed(1);
        // This StorageLocation is the location type of the test's own package, not the remote
        // class used to build the file source.
        assertEquals(StorageLocation.RECYCLE_BIN, bin.getLocation());
        assertEquals(Arrays.asList("gone.txt"), names(bin.getListView()));
        activity.onBackPressed();
        // Empty on the card empties the bin and the page is scanned again
        card(R.string.recycle_bin).findViewById(R.id.clear).performClick();
        confirm();
        // Emptying removes the bin's files; once rescanned the page has no recycle bin card.
        TestApp.waitFor(() -> new File(root, ".$recycle_bin$/files").list().length == 0);
        TestApp.waitFor(() -> card(R.string.recycle_bin) == null);
    }

    /** Taps the home grid's item of that location. */
    private void tapHome(StorageLocation type) {
        GridView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Grid items are remote locations whose type is compared with the one asked for; a
            // type not on the grid fails the test.
            if (((com.velvatra.esfile.fileexplorer.remote.StorageLocation) grid.getAdapter().getItem(i)).getType() == type) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + type + " on the home grid");
    }

    @Test
    public void audioVideoAndDocumentLibrariesListTheirFoldersByType() throws Exception {
        TestApp.write(new File(root, "Music"), "a.mp3", "a");
        TestApp.write(new File(root, "Download/mix"), "b.ogg", "b");
        TestApp.write(new File(root, "Movies"), "v.mp4", "v");
        TestApp.write(new File(root, "Documents"), "d.pdf", "d");
        TestApp.write(new File(root, "Download/mix"), "t.txt", "t");
        TestApp.write(new File(root, "Backup"), "z.zip", "z");
        TestApp.write(new File(root, "Pictures"), "p.jpg", "p");
        activity = TestApp.startMain();
        // Each row pairs with the type at the same index below: mix holds both an audio and a text
        // file, so it is listed under audio and documents, while the zip and the picture belong to
        // none of the three.
        String[][] expected = {{"Music", "mix"}, {"Movies"}, {"Documents", "mix"}};
        StorageLocation[] types = {StorageLocation.AUDIO, StorageLocation.VIDEO, StorageLocation.DOCUMENT};
        for (int t = 0; t < types.length; t++) {
            tapHome(types[t]);
            FileListFragment f = listed(expected[t].length);
            assertTrue(f instanceof LibraryFragment);
            assertEquals(types[t], f.getLocation());
            assertEquals(new HashSet<>(Arrays.asList(expected[t])), new HashSet<>(names(f.getListView())));
            activity.onBackPressed();
        }
        // a folder of a library shows only that library's files
        tapHome(StorageLocation.DOCUMENT);
        FileListFragment f = listed(2);
        // Opening mix from the document library lists only t.txt, not the audio file in the same
        // folder.
        f.getListView().performItemClick(null, names(f.getListView()).indexOf("mix"), 0);
        TestApp.waitFor(() -> names(f.getListView()).equals(Arrays.asList("t.txt")));
    }
}
