/*
 * Runs the file operations end to end under Robolectric. A test selects items in a MainActivity
 * list fragment, presses a bottom-menu or popup action, and answers the dialogs that follow. It
 * then waits until CommandService has no operations left or the files on disk have changed. open
 * and openSelect reuse one MainActivity per test, select long-presses the first item and taps the
 * rest, press checks a view is enabled and shown before clicking, and the dialog helpers act on
 * ShadowDialog's latest dialog. Results are read from the real files under main storage, the
 * recycle bin folder, zip archives, and snackbar, toast or dialog text.
 */
package com.velvatra.esfile.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.velvatra.esfile.fileexplorer.activity.FileProgressActivity;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.activity.ResultActivity;
import com.velvatra.esfile.fileexplorer.activity.SaveToActivity;
import com.velvatra.esfile.fileexplorer.browser.ArchiveViewerFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.service.CommandService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The file operations, run from the folder browser's menus through CommandService. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {
    private File MAIN;
    /**
     * This stays null until the first open starts MainActivity. Tests that build their own screen
     * assign it before calling open.
     */
    private MainActivity activity;

    /** Robolectric binds services only to what it is given: the app's CommandService. */
    @Before
    public void bindCommandService() {
        MAIN = TestApp.mainStorage();
        // The service is bound before each test, so paste, delete and the other commands have a
        // CommandService to run in.
        TestApp.bindCommandService();
    }

    /** Opens a folder of main storage and waits for its listing. */
    private FileListFragment open(File dir) {
        // MainActivity is started once per test and then reused, so folders opened later show in
        // the same screen.
        if (activity == null) {
            activity = TestApp.startMain();
        }
        return TestApp.openFolder(activity, dir);
    }

    private FileListFragment openSelect(File dir, String... names) {
        FileListFragment f = open(dir);
        select(f, names);
        return f;
    }

    /** Long-presses the first named item, taps the others. */
    private static void select(FileListFragment f, String... names) {
        AbsListView list = f.getListView();
        for (int n = 0; n < names.length; n++) {
            int pos = -1;
            // The loop keeps the last row with the name. Names within one folder are unique, so
            // there is one match.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((FileItem) list.getAdapter().getItem(i)).getName().equals(names[n])) pos = i;
            }
            // If a name is not listed, the assertion fails with that name as its message.
            assertTrue(names[n], pos >= 0);
            // The first long-press starts selection mode, and later taps add items to the
            // selection.
            if (n == 0) list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
            else list.performItemClick(null, pos, pos);
        }
    }

    private static void press(View root, int id) {
        View v = root.findViewById(id);
        // A missing, disabled or hidden view fails here with its id, instead of a click that does
        // nothing.
        assertTrue("view " + id, v != null && v.isEnabled() && v.isShown());
        v.performClick();
        // Idling runs whatever the click posted to the main looper before the caller goes on.
        TestApp.idle();
    }

    /** Copies (or cuts) the named items of src and pastes them in dst with the bottom menus. */
    private void copyPaste(File src, File dst, boolean cut, String... names) {
        FileListFragment f = openSelect(src, names);
        press(f.getView(), cut ? R.id.bottom_menu_cut : R.id.bottom_menu_copy);
        // Opening dst replaces the fragment, but the copied selection is still waiting to be
        // pasted.
        open(dst);
        // Paste is looked up from the activity's decor view, not from the list fragment's view.
        press(activity.getWindow().getDecorView(), R.id.bottom_menu_paste);
    }

    /** Presses "more" of the selection's bottom menu and picks the item from its popup list. */
    private static void more(FileListFragment f, int itemId) {
        press(f.getView(), R.id.bottom_menu_more);
        // This searches the latest popup window's content for its first ListView, whose items are
        // MenuItems.
        ListView list = (ListView) find(shadowOf(TestApp.app()).getLatestPopupWindow().getContentView(), ListView.class, null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        // This is reached only when no row carries the id.
        throw new AssertionError("no popup item " + itemId);
    }

    /** The first view of the class (and starting with the text, when given) under v. */
    private static View find(View v, Class<?> type, String text) {
        // The text is only checked when given, and then the view is cast to TextView. A text
        // filter therefore needs a TextView type.
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().startsWith(text))) return v;
        // The search goes depth-first through ViewGroups, and the first match in child order is
        // returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the latest name dialog and presses OK (which takes one click in half a second). */
    private static AlertDialog typeAndOk(String text) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.file_name)).setText(text);
        // A second of main-looper time passes before OK, so the click is not inside the half
        // second after a previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // The dialog is returned so callers can assert that it stays showing when a name is
        // refused.
        return d;
    }

    /** Waits for the delete dialog's count to finish, then presses OK. */
    private static void confirmDelete(Boolean permanent) {
        // The OK button only shows once the dialog has finished counting the items.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && dialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        CheckBox box = (CheckBox) dialog().findViewById(R.id.check_permanently_delete);
        // Passing null leaves the checkbox as the dialog set it, which is how the tests check the
        // default.
        if (permanent != null) box.setChecked(permanent);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** Waits for the next conflict dialog and presses the button given after the name it names. */
    private static void answerConflict(Object... nameThenButton) {
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_skip) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(R.id.message)).getText().toString();
        // The varargs come in pairs: a name at each even index and a button id after it. The first
        // name found in the message decides which button is pressed.
        for (int i = 0; i < nameThenButton.length; i += 2) {
            if (message.contains((String) nameThenButton[i])) {
                d.findViewById((Integer) nameThenButton[i + 1]).performClick();
                TestApp.idle();
                // Dismissing makes the latest dialog not showing, so the next call waits for a new
                // conflict dialog.
                d.dismiss();
                return;
            }
        }
        // If none of the names appear, the message is reported as the failure.
        throw new AssertionError(message);
    }

    private boolean noRecycledFiles() {
        // This is the recycle bin's files folder. list() returns null when the folder does not
        // exist, which also counts as empty.
        String[] files = new File(MAIN, ".$recycle_bin$/files").list();
        return files == null || files.length == 0;
    }

    private static void waitIdleService() {
        // The service's operation list is empty once every command has ended.
        TestApp.waitFor(() -> CommandService.getInstance().getOperations().isEmpty());
    }

    private static String read(File dir, String name) throws Exception {
        // The whole file is read and decoded as UTF-8.
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    @Test
    public void copyTwoFilesShowsTheResultSnackbar() throws Exception {
        File src = new File(MAIN, "src");
        File dst = new File(MAIN, "dst");
        TestApp.write(src, "a.txt", "alpha");
        TestApp.write(src, "b.txt", "beta");
        dst.mkdirs();
        // The paste is a copy, so the source files stay in place.
        copyPaste(src, dst, false, "a.txt", "b.txt");
        // a snackbar, or a toast when the screen was not ready for one (BaseFileFragment.showCommandResult)
        TestApp.waitFor(() -> find(activity.getCurrentFragment().getView(), TextView.class, "2 items copied to") != null
                || String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("2 items copied to"));
        assertEquals("alpha", read(dst, "a.txt"));
        assertEquals("beta", read(dst, "b.txt"));
        // The source still holds its text after the copy.
        assertEquals("alpha", read(src, "a.txt"));
    }

    @Test
    public void moveRemovesTheSource() throws Exception {
        File src = new File(MAIN, "msrc");
        File dst = new File(MAIN, "mdst");
        TestApp.write(src, "m.txt", "moved");
        dst.mkdirs();
        // With cut=true the cut button is pressed, so the paste moves the file.
        copyPaste(src, dst, true, "m.txt");
        // Both sides are polled, because the move ends asynchronously.
        TestApp.waitFor(() -> new File(dst, "m.txt").exists() && !new File(src, "m.txt").exists());
        assertEquals("moved", read(dst, "m.txt"));
    }

    @Test
    public void conflictsRenameKeepsBothOverwriteReplacesSkipKeeps() throws Exception {
        File src = new File(MAIN, "csrc");
        File dst = new File(MAIN, "cdst");
        for (String name : new String[]{"r.txt", "o.txt", "s.txt"}) {
            TestApp.write(src, name, "new");
            TestApp.write(dst, name, "old");
        }
        // This gives three conflicts, one per file, answered in whatever order the service raises
        // them.
        copyPaste(src, dst, false, "r.txt", "o.txt", "s.txt");
        for (int i = 0; i < 3; i++) {
            // Each round matches the file named in the dialog: o.txt is overwritten, r.txt is
            // renamed and s.txt is skipped.
            answerConflict("o.txt", R.id.btn_overwrite, "r.txt", R.id.btn_rename, "s.txt", R.id.btn_skip);
        }
        waitIdleService();
        // There are four entries: the three originals plus the renamed copy of r.txt.
        assertEquals(4, dst.list().length);
        assertEquals("new", read(dst, "o.txt"));
        assertEquals("old", read(dst, "r.txt"));
        assertEquals("old", read(dst, "s.txt"));
        for (String name : dst.list()) {
            // The renamed copy is the only other name starting with r, and it holds the source
            // text.
            if (name.startsWith("r") && !name.equals("r.txt")) assertEquals("new", read(dst, name));
        }
    }

    @Test
    public void folderIsNotPastedIntoItsOwnSubfolder() throws Exception {
        File self = new File(MAIN, "self");
        File inner = new File(self, "outer/inner");
        inner.mkdirs();
        // This copies outer into self/outer/inner, which is inside outer itself.
        copyPaste(self, inner, false, "outer");
        // The empty name matches any message, so skip is pressed on the first conflict dialog
        // shown.
        answerConflict("", R.id.btn_skip);
        waitIdleService();
        // inner stays empty, because nothing of outer was pasted.
        assertEquals(0, inner.list().length);
    }

    @Test
    public void copyLargerThanFreeSpaceIsRefused() throws Exception {
        File src = new File(MAIN, "ssrc");
        File dst = new File(MAIN, "sdst");
        TestApp.write(src, "big.txt", "data");
        dst.mkdirs();
        // 40 KB free: less than the 2 MB a copy keeps free
        ShadowStatFs.registerStats(MAIN, 1000, 10, 10);
        copyPaste(src, dst, false, "big.txt");
        waitIdleService();
        // The refusal shows as a dialog with the storage message, and the destination stays empty.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && find(dialog().getWindow().getDecorView(), TextView.class, "Not enough storage space") != null);
        assertEquals(0, dst.list().length);
    }

    /** A failure that comes while the screen is stopped is shown by ResultActivity, which closes with it. */
    @Test
    public void failureWhileTheScreenIsStoppedIsShownByResultActivity() throws Exception {
        File src = new File(MAIN, "rsrc");
        File dst = new File(MAIN, "rdst");
        TestApp.write(src, "big.txt", "data");
        dst.mkdirs();
        ShadowStatFs.registerStats(MAIN, 1000, 10, 10);
        TestApp.grantStoragePermission();
        // The screen is built here rather than through open, so the test keeps the controller it
        // needs to stop the activity.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        press(openSelect(src, "big.txt").getView(), R.id.bottom_menu_copy);
        open(dst);
        // The click is made directly rather than through press, which would idle the looper before
        // the screen is stopped.
        activity.findViewById(R.id.bottom_menu_paste).performClick();
        // Because the screen is stopped before the refusal arrives, the failure goes to
        // ResultActivity instead of a dialog on this screen.
        screen.pause().stop();
        // ResultActivity is started from the application context, so its start is read from the
        // application's shadow.
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        Intent result = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        ActivityController<ResultActivity> resultScreen = Robolectric.buildActivity(ResultActivity.class, result).setup();
        Configuration turned = new Configuration(resultScreen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        resultScreen.configurationChange(turned); // the device is turned while it shows
        // After the configuration change, get() returns the recreated activity, whose dialog is
        // checked below.
        ResultActivity shown = resultScreen.get();
        TestApp.idle();
        // The activity survives the rotation while its dialog shows.
        assertFalse(shown.isFinishing());
        assertTrue(find(dialog().getWindow().getDecorView(), TextView.class, "Not enough storage space") != null);
        dialog().dismiss();
        TestApp.idle();
        // Dismissing the dialog finishes ResultActivity.
        assertTrue(shown.isFinishing());
        assertEquals(0, dst.list().length);
    }

    @Test
    public void deleteToRecycleBinThenListRestoreAndEmpty() throws Exception {
        File dir = new File(MAIN, "del");
        File binFiles = new File(MAIN, ".$recycle_bin$/files");
        TestApp.write(dir, "r.txt", "recycled");
        TestApp.write(dir, "e.txt", "emptied");
        FileListFragment f = openSelect(dir, "r.txt", "e.txt");
        press(f.getView(), R.id.bottom_menu_delete);
        // null keeps the dialog's default, which with the bin on moves the files to the recycle
        // bin.
        confirmDelete(null);
        TestApp.waitFor(() -> dir.list().length == 0);
        // Both files now sit in the bin's files folder.
        assertEquals(2, binFiles.list().length);

        // The recycle bin opens as the current fragment.
        activity.openRecycleBin("test");
        TestApp.idle();
        FileListFragment bin = (FileListFragment) activity.getCurrentFragment();
        TestApp.waitFor(() -> bin.getListView().getAdapter().getCount() == 2);
        select(bin, "r.txt");
        // Restore puts r.txt back at its old path with its old text.
        press(bin.getView(), R.id.bottom_menu_restore);
        TestApp.waitFor(() -> new File(dir, "r.txt").exists());
        assertEquals("recycled", read(dir, "r.txt"));

        // The bin is emptied from the options menu and confirmed like a delete.
        bin.onOptionsItemSelected(new RoboMenuItem(R.id.menu_empty));
        confirmDelete(null);
        TestApp.waitFor(() -> binFiles.list().length == 0);
        // e.txt is gone for good: it was never restored and is no longer in the bin.
        assertFalse(new File(dir, "e.txt").exists());
    }

    @Test
    public void restoreOntoAnOccupiedPathRenameKeepsBoth() throws Exception {
        File dir = new File(MAIN, "rconf");
        TestApp.write(dir, "k.txt", "first");
        FileListFragment f = openSelect(dir, "k.txt");
        press(f.getView(), R.id.bottom_menu_delete);
        confirmDelete(null);
        TestApp.waitFor(() -> dir.list().length == 0);
        // A new file now takes the old path, so the restore conflicts with it.
        TestApp.write(dir, "k.txt", "second");
        activity.openRecycleBin("test");
        TestApp.idle();
        FileListFragment bin = (FileListFragment) activity.getCurrentFragment();
        TestApp.waitFor(() -> bin.getListView().getAdapter().getCount() == 1);
        select(bin, "k.txt");
        press(bin.getView(), R.id.bottom_menu_restore);
        // Rename keeps both files. The newer file keeps k.txt, and the restored one gets another
        // name.
        answerConflict("k.txt", R.id.btn_rename);
        TestApp.waitFor(() -> dir.list().length == 2);
        assertEquals("second", read(dir, "k.txt"));
        for (String name : dir.list()) {
            if (!name.equals("k.txt")) assertEquals("first", read(dir, name));
        }
    }

    @Test
    public void deletePermanently() throws Exception {
        File dir = new File(MAIN, "pdel");
        TestApp.write(dir, "p.txt", "gone");
        FileListFragment f = openSelect(dir, "p.txt");
        press(f.getView(), R.id.bottom_menu_delete);
        // true checks the permanent box, so nothing goes to the bin.
        confirmDelete(true);
        TestApp.waitFor(() -> dir.list().length == 0);
        assertTrue(noRecycledFiles());
    }

    @Test
    public void deleteWithRecycleBinTurnedOffIsPermanentByDefault() throws Exception {
        File dir = new File(MAIN, "nobin");
        TestApp.write(dir, "n.txt", "n");
        FileListFragment f = openSelect(dir, "n.txt");
        // the settings of the context the app's file sources hold
        PreferenceManager.getDefaultSharedPreferences(f.getFileLoader().getContext()).edit()
                .putBoolean("use_recycle_bin", false).commit();
        // With the setting off, the dialog's default must give a permanent delete when the
        // checkbox is left alone.
        press(f.getView(), R.id.bottom_menu_delete);
        confirmDelete(null);
        TestApp.waitFor(() -> dir.list().length == 0);
        assertTrue(noRecycledFiles());
    }

    @Test
    public void renameRefusesAnEmptyOrTakenNameThenRenames() throws Exception {
        File dir = new File(MAIN, "ren");
        TestApp.write(dir, "old.txt", "1");
        TestApp.write(dir, "two.txt", "2");
        FileListFragment f = openSelect(dir, "old.txt");
        press(f.getView(), R.id.bottom_menu_rename);
        // A blank name is refused, so the dialog stays showing.
        assertTrue(typeAndOk("  ").isShowing());
        // A name taken by two.txt is refused too, and two.txt keeps its content.
        assertTrue(typeAndOk("two.txt").isShowing());
        assertEquals("2", read(dir, "two.txt"));
        typeAndOk("new.txt");
        TestApp.waitFor(() -> new File(dir, "new.txt").exists() && !new File(dir, "old.txt").exists());
        assertEquals("1", read(dir, "new.txt"));
    }

    @Test
    public void batchRenameThreeFiles() throws Exception {
        File dir = new File(MAIN, "batch");
        for (String name : new String[]{"x.txt", "y.txt", "z.txt"}) TestApp.write(dir, name, name);
        FileListFragment f = openSelect(dir, "x.txt", "y.txt", "z.txt");
        more(f, R.id.menu_batch_rename);
        typeAndOk("doc");
        // The test waits on the last name. The names are numbered from 1 in the order x, y, z: x
        // becomes doc (1).txt and z becomes doc (3).txt.
        TestApp.waitFor(() -> new File(dir, "doc (3).txt").exists());
        assertEquals("x.txt", read(dir, "doc (1).txt"));
        assertEquals("y.txt", read(dir, "doc (2).txt"));
        // There are three entries, because none of the old names remain.
        assertEquals(3, dir.list().length);
    }

    @Test
    public void newFolderAndNewEmptyFileRefuseAnEmptyName() throws Exception {
        File dir = new File(MAIN, "nf");
        dir.mkdirs();
        FileListFragment f = open(dir);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_folder));
        TestApp.idle();
        // An empty name keeps the new-folder dialog open.
        assertTrue(typeAndOk("").isShowing());
        typeAndOk("made");
        TestApp.waitFor(() -> new File(dir, "made").isDirectory());
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_file));
        TestApp.idle();
        assertTrue(typeAndOk(" ").isShowing());
        typeAndOk("empty.txt");
        TestApp.waitFor(() -> new File(dir, "empty.txt").isFile());
        // The new file is created with zero length.
        assertEquals(0, new File(dir, "empty.txt").length());
    }

    @Test
    public void compressListInArchiveViewerAndExtract() throws Exception {
        File dir = new File(MAIN, "zsrc");
        TestApp.write(dir, "a.txt", "alpha");
        TestApp.write(dir, "b.txt", "beta beta");
        FileListFragment f = openSelect(dir, "a.txt", "b.txt");
        more(f, R.id.menu_compress);
        // This accepts the compress dialog as it opens. The archive is named after the folder:
        // zsrc.zip.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three rows: a.txt, b.txt and the new zip.
        TestApp.waitFor(() -> new File(dir, "zsrc.zip").exists() && f.getListView().getAdapter().getCount() == 3);

        AbsListView list = f.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Tapping the zip opens the archive viewer.
            if (((FileItem) list.getAdapter().getItem(i)).getName().equals("zsrc.zip")) list.performItemClick(null, i, i);
        }
        TestApp.idle();
        FileListFragment viewer = (FileListFragment) activity.getCurrentFragment();
        assertTrue(viewer instanceof ArchiveViewerFragment);
        // The zip holds the two compressed files.
        TestApp.waitFor(() -> viewer.getListView().getAdapter().getCount() == 2);

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_extract_all));
        TestApp.idle();
        // "extract to zsrc/"
        dialog().getListView().performItemClick(null, 1, 1);
        // Row 1 extracts into a folder named after the archive, zsrc, next to the archive.
        File out = new File(dir, "zsrc");
        TestApp.waitFor(() -> new File(out, "a.txt").exists() && new File(out, "b.txt").exists());
        assertEquals("alpha", read(out, "a.txt"));
        assertEquals("beta beta", read(out, "b.txt"));
    }

    /** Shares send to SaveToActivity, which hands on to the main screen; saves it into dir there. */
    private void saveInto(File dir, Intent send) {
        // The grant is made before MainActivity is built from the forwarded intent.
        TestApp.grantStoragePermission();
        SaveToActivity saveTo = Robolectric.buildActivity(SaveToActivity.class, send).setup().get();
        // SaveToActivity finishes once it has handed the share on to the main screen.
        TestApp.waitFor(saveTo::isFinishing);
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(saveTo).getNextStartedActivity()).setup().get();
        TestApp.idle();
        open(dir);
        // Save is found from the window, like paste, and writes the shared content into dir.
        press(activity.getWindow().getDecorView(), R.id.bottom_menu_save);
    }

    @Test
    public void saveSharedTextIntoChosenFolder() throws Exception {
        File dir = new File(MAIN, "saved");
        dir.mkdirs();
        // The subject becomes the file name with .txt added: note becomes note.txt.
        saveInto(dir, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared words").putExtra(Intent.EXTRA_SUBJECT, "note"));
        TestApp.waitFor(() -> new File(dir, "note.txt").exists());
        assertEquals("shared words", read(dir, "note.txt"));
    }

    /** A copy of p.txt and q.txt into a folder holding p.txt: it waits on the conflict. */
    private void startWaitingCopy(File src, File dst) throws Exception {
        TestApp.write(src, "p.txt", "new");
        TestApp.write(src, "q.txt", "q");
        TestApp.write(dst, "p.txt", "old");
        // p.txt conflicts, so the copy waits on the dialog before q.txt is copied.
        copyPaste(src, dst, false, "p.txt", "q.txt");
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_rename) != null);
        // Exactly one operation is held waiting on the dialog.
        assertEquals(1, CommandService.getInstance().getOperations().size());
    }

    @Test
    public void progressActivityListsRunningCopyAndCancelStopsIt() throws Exception {
        File src = new File(MAIN, "psrc");
        File dst = new File(MAIN, "pdst");
        startWaitingCopy(src, dst);
        // the service's notification tells of the running copy and opens the list of operations
        android.app.Notification running = shadowOf(CommandService.getInstance()).getLastForegroundNotification();
        // The foreground notification's intent opens FileProgressActivity.
        assertEquals(FileProgressActivity.class.getName(),
                shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());
        FileProgressActivity progress = Robolectric.buildActivity(FileProgressActivity.class).setup().get();
        TestApp.idle();
        ListView list = (ListView) progress.findViewById(R.id.file_progress_lv_list);
        assertEquals(1, list.getAdapter().getCount());
        // The row view is built from the adapter to reach its cancel button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.file_progress_item_ib_cancel).performClick();
        waitIdleService();
        // With no operation left, the service leaves the foreground.
        assertTrue(shadowOf(CommandService.getInstance()).isForegroundStopped());
        // The cancel left p.txt as it was.
        assertEquals("old", read(dst, "p.txt"));
        // q.txt was never copied.
        assertFalse(new File(dst, "q.txt").exists());
    }

    @Test
    public void progressDialogCancelAsksFirstThenStopsTheCopy() throws Exception {
        File src = new File(MAIN, "gsrc");
        File dst = new File(MAIN, "gdst");
        startWaitingCopy(src, dst);
        // The progress dialog fragment is found by its tag.
        DialogFragment progress = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progress");
        ((AlertDialog) progress.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmcancel");
        // The first cancel only asks: the operation stays until the cancel is confirmed.
        assertEquals(1, CommandService.getInstance().getOperations().size());
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdleService();
        assertEquals("old", read(dst, "p.txt"));
        assertFalse(new File(dst, "q.txt").exists());
    }

    @Test
    public void deleteAndRenameInsideArchiveAreSavedOnLeaving() throws Exception {
        File dir = new File(MAIN, "zedit");
        dir.mkdirs();
        // The zip holds two files plus one file in folder d, and each entry's content is its own
        // name.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "e.zip")))) {
            for (String name : new String[]{"keep.txt", "drop.txt", "d/in.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        FileListFragment f = open(dir);
        // Position 0 is e.zip, the folder's only entry.
        f.getListView().performItemClick(null, 0, 0);
        TestApp.idle();
        FileListFragment viewer = (FileListFragment) activity.getCurrentFragment();
        // Three rows: keep.txt, drop.txt and folder d.
        TestApp.waitFor(() -> viewer.getListView().getAdapter().getCount() == 3);
        select(viewer, "drop.txt");
        press(viewer.getView(), R.id.bottom_menu_delete);
        confirmDelete(null);
        TestApp.waitFor(() -> viewer.getListView().getAdapter().getCount() == 2);
        select(viewer, "keep.txt");
        press(viewer.getView(), R.id.bottom_menu_rename);
        typeAndOk("kept.txt");
        TestApp.waitFor(() -> TestApp.names(viewer.getListView()).contains("kept.txt"));
        // a renamed folder keeps its entries
        select(viewer, "d");
        press(viewer.getView(), R.id.bottom_menu_rename);
        typeAndOk("e");
        TestApp.waitFor(() -> TestApp.names(viewer.getListView()).contains("e"));
        // Leaving the viewer writes the changes back into e.zip.
        activity.onBackPressed();
        TestApp.waitFor(() -> activity.getCurrentFragment() == f);
        try (ZipFile zip = new ZipFile(new File(dir, "e.zip"))) {
            assertEquals(3, zip.size()); // kept.txt, e/ and e/in.txt
            assertEquals("keep.txt", new String(zip.getInputStream(zip.getEntry("kept.txt")).readAllBytes(), "UTF-8"));
            // in.txt keeps its content under the new folder name.
            assertEquals("d/in.txt", new String(zip.getInputStream(zip.getEntry("e/in.txt")).readAllBytes(), "UTF-8"));
        }
    }

    /** A folder in the recycle bin: the bin card lists it with a folder icon, and it is restored. */
    @Test
    public void folderDeletedToTheBinIsListedWithAFolderIconAndRestored() throws Exception {
        File dir = new File(MAIN, "fbin");
        TestApp.write(new File(dir, "album"), "a.txt", "inside");
        // false clears the permanent box, so the folder goes to the bin.
        press(openSelect(dir, "album").getView(), R.id.bottom_menu_delete);
        confirmDelete(false);
        TestApp.waitFor(() -> dir.list().length == 0);
        // the bin card, opened as the drawer's entry opens it
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.of(StorageLocation.RECYCLE_BIN_CARD, 0),
                null, true, false);
        // The card's view is filled asynchronously.
        TestApp.waitFor(() -> activity.getCurrentFragment().getView().findViewById(R.id.files_container) != null);
        // This takes the first row of the card's container, the album folder.
        View row = ((ViewGroup) activity.getCurrentFragment().getView().findViewById(R.id.files_container)).getChildAt(0);
        assertEquals("album", TestApp.text(row, R.id.name));
        android.widget.ImageView icon = row.findViewById(R.id.icon);
        // The icon is checked by the resource it was made from.
        assertEquals(R.drawable.icon_folder_full_s, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The card's more button opens the full bin list, where the folder is restored.
        activity.getCurrentFragment().getView().findViewById(R.id.more).performClick();
        TestApp.idle();
        FileListFragment bin = (FileListFragment) activity.getCurrentFragment();
        TestApp.waitFor(() -> bin.getListView().getAdapter() != null && bin.getListView().getAdapter().getCount() == 1);
        select(bin, "album");
        press(bin.getView(), R.id.bottom_menu_restore);
        TestApp.waitFor(() -> new File(dir, "album/a.txt").exists());
        assertEquals("inside", read(new File(dir, "album"), "a.txt"));
    }

    /** A shared file:// stream saved through SaveToActivity: equal bytes, and the save ends and says so. */
    @Test
    public void saveSharedStreamFinishesAndSaysSo() throws Exception {
        File dir = new File(MAIN, "savedstream");
        dir.mkdirs();
        File shared = TestApp.write(new File(MAIN, "outside"), "photo.bin", "stream bytes");
        saveInto(dir, new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(shared)));
        TestApp.waitFor(() -> new File(dir, "photo.bin").exists());
        // The test also waits for the service, so the copy has finished writing before the bytes
        // are read.
        waitIdleService();
        assertEquals("stream bytes", read(dir, "photo.bin"));
        TestApp.waitFor(() -> find(activity.getCurrentFragment().getView(), TextView.class, "photo.bin copied to") != null
                || String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("photo.bin copied to"));
        // a file of the app's own data folder is not handed on
        File own = TestApp.write(new File(TestApp.app().getApplicationInfo().dataDir), "own.bin", "private");
        SaveToActivity refused = Robolectric.buildActivity(SaveToActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(own))).setup().get();
        TestApp.waitFor(refused::isFinishing);
        // The share is refused: SaveToActivity finishes without starting the main screen.
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    /** Another app's provider whose descriptors fail the first time they are closed. */
    public static class FailingCloseProvider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = new File(TestApp.mainStorage(), uri.getPath());
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                // The flag is kept per descriptor, so each opened file fails on its own first
                // close.
                boolean failed;

                @Override
                public void close() throws java.io.IOException {
                    if (!failed) {
                        failed = true;
                        // The exception is unchecked, so it is not the IOException that close
                        // declares.
                        throw new IllegalStateException("descriptor revoked");
                    }
                    // On the second close, the wrapped descriptor is really closed.
                    super.close();
                }
            };
        }

        @Override
        public boolean onCreate() {
            // Only openFile is used by the test, and the remaining members return empty values.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The save's task throws (an unchecked exception on closing the stream): it ends with the error and leaves the operations. */
    @Test
    public void operationWhoseTaskThrowsEndsWithTheErrorAndLeavesTheOperations() throws Exception {
        File dir = new File(MAIN, "savefail");
        dir.mkdirs();
        TestApp.write(new File(MAIN, "other"), "doc.bin", "bytes");
        // The provider is registered under authority org.example.other, so the content uri below
        // resolves to it.
        Robolectric.buildContentProvider(FailingCloseProvider.class).create("org.example.other");
        saveInto(dir, new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://org.example.other/other/doc.bin")));
        // Even though its task throws, the operation still ends and leaves the service's list.
        waitIdleService();
        // The error is shown as a "Copy failed" dialog.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && find(dialog().getWindow().getDecorView(), TextView.class, "Copy failed") != null);
    }

    /** A single .gz and .xz file opens in the archive viewer as its one inner file, and extracts to it. */
    @Test
    public void gzAndXzFilesOpenAndExtractToTheirInnerFile() throws Exception {
        File dir = new File(MAIN, "single");
        dir.mkdirs();
        // Each archive holds one compressed file, whose inner name is the archive name without its
        // last extension.
        try (java.io.OutputStream gz = new java.util.zip.GZIPOutputStream(new FileOutputStream(new File(dir, "table.csv.gz")))) {
            gz.write("a,b\n1,2\n".getBytes("UTF-8"));
        }
        // The xz file is written the same way, with the XZ library.
        try (java.io.OutputStream xz = new org.tukaani.xz.XZOutputStream(new FileOutputStream(new File(dir, "log.txt.xz")),
                new org.tukaani.xz.LZMA2Options())) {
            xz.write("line one\nline two\n".getBytes("UTF-8"));
        }
        // Each row gives the archive name, the expected inner name and the expected content.
        for (String[] archive : new String[][]{{"table.csv.gz", "table.csv", "a,b\n1,2\n"}, {"log.txt.xz", "log.txt", "line one\nline two\n"}}) {
            FileListFragment f = open(dir);
            // The archive is opened by its row position in the listing.
            f.getListView().performItemClick(null, TestApp.names(f.getListView()).indexOf(archive[0]), 0);
            TestApp.idle();
            FileListFragment viewer = (FileListFragment) activity.getCurrentFragment();
            assertTrue(viewer instanceof ArchiveViewerFragment);
            // The viewer lists only the inner name, for example table.csv for table.csv.gz.
            TestApp.waitFor(() -> TestApp.names(viewer.getListView()).equals(java.util.Arrays.asList(archive[1])));
            viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_extract_all));
            TestApp.idle();
            // "extract here"
            dialog().getListView().performItemClick(null, 0, 0);
            // Row 0 writes the inner file next to the archive, and the wait also covers the
            // service finishing.
            TestApp.waitFor(() -> new File(dir, archive[1]).exists() && CommandService.getInstance().getOperations().isEmpty());
            assertEquals(archive[2], read(dir, archive[1]));
            // Back returns to the folder, so the next round can open it again.
            activity.onBackPressed();
            TestApp.idle();
        }
    }
}
