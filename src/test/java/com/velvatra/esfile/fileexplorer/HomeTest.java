package com.velvatra.esfile.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.browser.FileGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static View cardOf(MainActivity activity, StorageLocation type) {
        GridView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            com.velvatra.esfile.fileexplorer.remote.StorageLocation loc =
                    (com.velvatra.esfile.fileexplorer.remote.StorageLocation) grid.getAdapter().getItem(i);
            if (loc.getType() == type) {
                return grid.getAdapter().getView(i, null, grid);
            }
        }
        return null;
    }

    @org.junit.Before
    public void log() { org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("EXT " + android.os.Environment.getExternalStorageDirectory() + " " + android.os.Environment.getExternalStorageState(android.os.Environment.getExternalStorageDirectory()) + " sec=" + com.velvatra.esfile.fileexplorer.storage.StorageUtils.getStorageRoot().name + " prim=" + com.velvatra.esfile.fileexplorer.storage.StorageUtils.getPrimaryStorageDir());
        org.robolectric.shadows.ShadowStatFs.registerStats(TestApp.mainStorage(), 262144, 65536, 65536);
    }

    @Test
    public void homeGridShowsMainStorageUsedAndTotal() throws Exception {
        MainActivity activity = TestApp.startMain();
        for (int k = 0; k < 50; k++) { TestApp.idle(); Thread.sleep(100); }
        GridView g = activity.findViewById(R.id.grid);
        for (int i = 0; i < g.getAdapter().getCount(); i++) { View v = g.getAdapter().getView(i, null, g); System.out.println("ITEM " + g.getAdapter().getItem(i) + " " + ((TextView) v.findViewById(R.id.name)).getText() + " | " + ((TextView) v.findViewById(R.id.info)).getText()); }
        assertTrue(activity.getCurrentFragment() instanceof FileGridFragment);
        TestApp.waitFor(() -> ((TextView) cardOf(activity, StorageLocation.MAINSTORAGE).findViewById(R.id.info)).getText().length() > 0);
        View card = cardOf(activity, StorageLocation.MAINSTORAGE);
        String info = ((TextView) card.findViewById(R.id.info)).getText().toString();
        System.out.println("CARD " + ((TextView) card.findViewById(R.id.name)).getText() + " / " + info);
        assertTrue(info, info.contains("/"));
    }

    private MainActivity activity;

    private static java.util.List<String> names(com.velvatra.esfile.fileexplorer.browser.FileListFragment f) {
        java.util.List<String> out = new java.util.ArrayList<>();
        android.widget.ListView list = f.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((com.velvatra.esfile.fileexplorer.remote.FileItem) list.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    private com.velvatra.esfile.fileexplorer.browser.FileListFragment openFromHome(StorageLocation type) {
        activity = TestApp.startMain();
        GridView grid = (GridView) activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((com.velvatra.esfile.fileexplorer.remote.StorageLocation) grid.getAdapter().getItem(i)).getType() == type) {
                grid.performItemClick(null, i, i);
                com.velvatra.esfile.fileexplorer.browser.FileListFragment f = (com.velvatra.esfile.fileexplorer.browser.FileListFragment) activity.getCurrentFragment();
                TestApp.waitFor(() -> f.getContextFile() != null);
                return f;
            }
        }
        throw new AssertionError("no " + type);
    }

    @Test
    public void imagesLibrary() throws Exception {
        java.io.File pics = new java.io.File(TestApp.mainStorage(), "Pictures");
        TestApp.write(pics, "a.jpg", "jpg1");
        TestApp.write(pics, "note.txt", "text");
        TestApp.write(new java.io.File(TestApp.mainStorage(), "DCIM/Cam"), "c.jpg", "jpg2");
        com.velvatra.esfile.fileexplorer.browser.FileListFragment f = openFromHome(StorageLocation.IMAGE);
        for (int k = 0; k < 30; k++) { TestApp.idle(); Thread.sleep(100); }
        System.out.println("LIB " + f.getClass() + " " + f.getContextFile().getPath() + " " + names(f));
        int i = names(f).indexOf("Pictures");
        f.getListView().performItemClick(null, i, i);
        TestApp.waitFor(() -> f.getContextFile().getPath().endsWith("Pictures"));
        for (int k = 0; k < 10; k++) { TestApp.idle(); Thread.sleep(100); }
        System.out.println("LIB2 " + f.getContextFile().getPath() + " " + names(f));
    }

    @Test
    public void newFilesNewestFirst() throws Exception {
        java.io.File pics = new java.io.File(TestApp.mainStorage(), "Pictures");
        long now = System.currentTimeMillis();
        TestApp.write(pics, "old.jpg", "o").setLastModified(now - 20 * 86400000L);
        TestApp.write(pics, "first.jpg", "1").setLastModified(now - 3 * 3600000L);
        TestApp.write(pics, "third.png", "3").setLastModified(now - 3600000L);
        TestApp.write(new java.io.File(TestApp.mainStorage(), "Music"), "second.mp3", "2").setLastModified(now - 2 * 3600000L);
        com.velvatra.esfile.fileexplorer.browser.FileListFragment f = openFromHome(StorageLocation.NEW_FILES);
        for (int k = 0; k < 30; k++) { TestApp.idle(); Thread.sleep(100); }
        System.out.println("NEW " + f.getClass() + " " + f.getContextFile().getPath() + " " + names(f));
    }
}
