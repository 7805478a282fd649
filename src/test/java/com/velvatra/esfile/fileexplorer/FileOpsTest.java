package com.velvatra.esfile.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.service.CommandService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {
    private MainActivity activity;

    /** Robolectric binds services only to what it is given: the app's CommandService. */
    @Before
    public void bindCommandService() {
        CommandService service = Robolectric.setupService(CommandService.class);
        shadowOf(TestApp.app()).setComponentNameAndServiceForBindService(
                new ComponentName(TestApp.app(), CommandService.class), service.onBind(null));
    }

    /** Opens a folder of main storage and waits for its listing. */
    private FileListFragment open(File dir) {
        if (activity == null) {
            activity = TestApp.startMain();
        }
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION,
                dir.getAbsolutePath(), true, false);
        TestApp.idle();
        final FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        f.openPath(dir.getAbsolutePath());
        TestApp.waitFor(() -> f.getContextFile() != null && f.getContextFile().getPath().equals(dir.getAbsolutePath())
                && f.getListView().getAdapter().getCount() == dir.list().length);
        return f;
    }

    /** Long-presses the first named item, taps the others. */
    private static void select(FileListFragment f, String... names) {
        ListView list = f.getListView();
        boolean first = true;
        for (String name : names) {
            int pos = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((FileItem) list.getAdapter().getItem(i)).getName().equals(name)) pos = i;
            }
            assertTrue(name, pos >= 0);
            if (first) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
                first = false;
            } else {
                list.performItemClick(null, pos, pos);
            }
        }
    }

    private static void press(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("view " + id, v != null && v.isEnabled() && v.isShown());
        v.performClick();
        TestApp.idle();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void copyTwoFilesIntoAnotherFolder() throws Exception {
        File src = new File(TestApp.mainStorage(), "src");
        File dst = new File(TestApp.mainStorage(), "dst");
        TestApp.write(src, "a.txt", "alpha");
        TestApp.write(src, "b.txt", "beta");
        dst.mkdirs();
        FileListFragment f = open(src);
        select(f, "a.txt", "b.txt");
        press(f.getView(), R.id.bottom_menu_copy);
        open(dst);
        press(activity.getWindow().getDecorView(), R.id.bottom_menu_paste);
        TestApp.waitFor(() -> new File(dst, "a.txt").exists() && new File(dst, "b.txt").exists());
        assertEquals("alpha", read(new File(dst, "a.txt")));
        assertEquals("beta", read(new File(dst, "b.txt")));
        assertTrue(new File(src, "a.txt").exists());
    }

    @Test
    public void newFolder() throws Exception {
        File dir = new File(TestApp.mainStorage(), "nf");
        dir.mkdirs();
        FileListFragment f = open(dir);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_folder));
        TestApp.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.file_name)).setText("made");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> new File(dir, "made").isDirectory());
    }
}
