/*
 * Robolectric tests of the search results screen. Each test searches Docs in main storage for
 * "plan" and waits until the result list holds the expected number of items and the progress bar
 * is gone. The helpers then check results and press items in the bottom menu or its popup, or
 * paste into a folder opened in the list screen. Assertions read the file system, started intents,
 * dialogs and fragment state. The files and the activity are created only on a test's first
 * search, so later searches in the same test reuse them and see what the test changed.
 */
package com.velvatra.esfile.fileexplorer;

import static com.velvatra.esfile.fileexplorer.TestApp.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.browser.SearchResultFragment;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.service.CommandService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The actions on a search's result list (SearchResultFragment). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Docs under main storage is the search root in every test; other folders made under root,
     * such as Dst, stay outside the search.
     */
    private final File root = TestApp.mainStorage();
    private final File docs = new File(root, "Docs");
    /**
     * Stays null until a test's first search, which is the sign to write the fixture files and
     * start the activity once per test.
     */
    private MainActivity activity;
    /**
     * Replaced by each search call, so position, press and more always act on the latest results
     * screen.
     */
    private SearchResultFragment result;
    private ListView list;

    /** Robolectric binds services only to what it is given: the app's CommandService (as FileOpsTest). */
    @Before
    public void bindCommandService() {
        TestApp.bindCommandService();
    }

    /** Docs holds plan.txt and sub/deep/plan-b.txt (written at the start); searches "plan" from Docs and waits for the end. */
    private void search(int found) throws Exception {
        // Only plan.txt and sub/deep/plan-b.txt contain "plan", so a fresh fixture yields 2
        // results; other.txt is there to be left out.
        if (activity == null) {
            TestApp.write(docs, "plan.txt", "one");
            TestApp.write(new File(docs, "sub/deep"), "plan-b.txt", "two");
            TestApp.write(docs, "other.txt", "x");
            activity = TestApp.startMain();
        }
        // Each call pushes a new results fragment, which becomes the current fragment read below.
        activity.openSearch(com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, docs.getAbsolutePath(), "plan");
        TestApp.idle();
        result = (SearchResultFragment) activity.getCurrentFragment();
        list = result.getView().findViewById(R.id.list);
        // Both conditions are needed: the count can match while the search is still running, and
        // the assertions should run only after it has ended.
        TestApp.waitFor(() -> list.getAdapter().getCount() == found
                && result.getView().findViewById(R.id.progressbar).getVisibility() == View.GONE);
    }

    /**
     * Linear scan over the adapter that returns the first index whose FileItem name matches; a
     * missing name fails the test with its name.
     */
    private int position(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileItem) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        throw new AssertionError("no " + name);
    }

    /**
     * The cast fails if the current fragment is not a list screen; the wait ends only when that
     * screen's context file is dir, and the fragment is returned so tests can compare identity.
     */
    private FileListFragment listed(File dir) {
        FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        TestApp.waitFor(() -> f.getContextFile() != null && dir.getAbsolutePath().equals(f.getContextFile().getPath()));
        return f;
    }

    @Test
    public void openFileWithAnAppAndOpenParentFolder() throws Exception {
        search(2);
        int i = position("plan.txt");
        // A plain click on a result should hand the file to another app with ACTION_VIEW and type
        // text/plain.
        list.performItemClick(null, i, i);
        TestApp.idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().toString(), view.getData().getPath().endsWith("/Docs/plan.txt"));
        // Kept so the check after open-parent can show that the same list fragment was reused.
        FileListFragment f = listed(docs);
        // open parent of a result in a subfolder: only with one result checked
        search(2);
        list.setItemChecked(position("plan.txt"), true);
        list.setItemChecked(position("plan-b.txt"), true);
        // With two results checked, open-parent is disabled; it is enabled again once only
        // plan-b.txt stays checked.
        assertTrue(!result.getView().findViewById(R.id.bottom_menu_open_parent).isEnabled());
        list.setItemChecked(position("plan.txt"), false);
        press("plan-b.txt", R.id.bottom_menu_open_parent);
        // The parent of plan-b.txt is Docs/sub/deep, shown in the same fragment and listing only
        // that file.
        assertTrue(f == listed(new File(docs, "sub/deep")));
        assertEquals(Arrays.asList("plan-b.txt"), names(f.getListView()));
    }

    /** Checks the named result (which starts the selection) and presses the bottom menu item. */
    private void press(String name, int id) {
        // Checking an item starts the selection, which shows the bottom menu; the button must be
        // visible and enabled before the click.
        list.setItemChecked(position(name), true);
        View button = result.getView().findViewById(id);
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
        TestApp.idle();
    }

    /** Opens dst in the list screen and pastes there. */
    private void pasteInto(File dst) {
        // Looks for the paste button in the whole window's view tree, not only in the results
        // fragment.
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, dst.getAbsolutePath(), true, false);
        listed(dst);
        activity.getWindow().getDecorView().findViewById(R.id.bottom_menu_paste).performClick();
        TestApp.idle();
    }

    /**
     * Positive button of the most recently shown dialog, which must be an AlertDialog.
     */
    private static View ok() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void copyCutAndDeleteResults() throws Exception {
        File dst = new File(root, "Dst");
        dst.mkdirs();
        search(2);
        // Copy leaves the source in place; the cut below moves it, so plan-b.txt leaves Docs.
        press("plan.txt", R.id.bottom_menu_copy);
        pasteInto(dst);
        TestApp.waitFor(() -> new File(dst, "plan.txt").exists());
        assertEquals("one", new String(Files.readAllBytes(new File(dst, "plan.txt").toPath()), "UTF-8"));
        assertTrue(new File(docs, "plan.txt").exists());
        search(2);
        press("plan-b.txt", R.id.bottom_menu_cut);
        pasteInto(dst);
        TestApp.waitFor(() -> new File(dst, "plan-b.txt").exists() && !new File(docs, "sub/deep/plan-b.txt").exists());
        // delete (to the recycle bin): the file goes and the search runs again without it
        TestApp.write(docs, "plan-c.txt", "three");
        search(2);
        press("plan.txt", R.id.bottom_menu_delete);
        // The delete asks for confirmation first; the wait ends once the dialog's OK button is
        // shown.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ok().isShown());
        ok().performClick();
        // After the delete the search runs again, and only plan-c.txt is left.
        TestApp.waitFor(() -> !new File(docs, "plan.txt").exists() && list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("plan-c.txt"), names(list));
    }

    /** Checks the named result and picks the item of the bottom menu's "more" popup. */
    private void more(String name, int id) {
        press(name, R.id.bottom_menu_more);
        // Reads the private fields bottomMenu and popupMenu by reflection, so renaming either
        // field breaks this helper.
        Object controller = ReflectionHelpers.getField(result, "bottomMenu");
        androidx.appcompat.widget.PopupMenu popup = ReflectionHelpers.getField(controller, "popupMenu");
        assertTrue(popup.getMenu().findItem(id).isEnabled());
        // Runs the menu item's action as if the user had picked it from the popup.
        popup.getMenu().performIdentifierAction(id, 0);
        TestApp.idle();
    }

    @Test
    public void propertiesAndShareOfAResult() throws Exception {
        search(2);
        more("plan-b.txt", R.id.menu_properties);
        Dialog props = ShadowDialog.getLatestDialog();
        // plan-b.txt holds "two", 3 bytes, hence "3 B (3 bytes)"; the wait allows the text to be
        // filled in after the dialog opens.
        TestApp.waitFor(() -> ((TextView) props.findViewById(R.id.file_size)).getText().toString().equals("3 B (3 bytes)"));
        assertEquals(new File(docs, "sub/deep/plan-b.txt").getAbsolutePath(), ((TextView) props.findViewById(R.id.file_path)).getText().toString());
        props.dismiss();
        more("plan.txt", R.id.menu_share);
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT; its stream is a
        // content URI ending in the file's path.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith("/Docs/plan.txt"));
    }

    /** True once a search thread waits to post its results to the main thread. */
    private static boolean searchWaits() {
        // BLOCKED means a thread is waiting for a monitor. In the test below, the monitor is the
        // main message queue, which the test holds.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getState() == Thread.State.BLOCKED && Arrays.toString(t.getStackTrace()).contains("SearchResultFragment.onResults")) return true;
        }
        return false;
    }

    @Test
    public void backStopsARunningSearchAndShowsTheFolder() throws Exception {
        search(2);
        // Opens Docs in the list screen first, so back has a folder to return to.
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, docs.getAbsolutePath(), true, false);
        FileListFragment f = listed(docs);
        // the search's first batch waits to be posted to the main thread's queue, held here
        synchronized (Looper.getMainLooper().getQueue()) {
            activity.openSearch(com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, docs.getAbsolutePath(), "plan");
            result = (SearchResultFragment) activity.getCurrentFragment();
            TestApp.waitFor(SearchTest::searchWaits);
            activity.onBackPressed();
        }
        // Back returns to the same Docs list fragment that was open before the search.
        assertTrue(f == listed(docs));
        // Private field searchTask is read by reflection; the wait lets cancellation finish before
        // the flags are checked.
        BackgroundTask<?, ?, ?> task = ReflectionHelpers.getField(result, "searchTask");
        TestApp.waitFor(() -> task.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // the walk itself was told (it stops at the next folder); the results screen is closed
        assertTrue(task.isCancelled() && ((CancelCheck) ReflectionHelpers.getField(task, "search")).isCancelled());
        assertTrue(!result.isAdded());
    }

    @Test
    public void copyOfAFolderWithItsOwnResultCopiesItOnce() throws Exception {
        // The folder plans and its file plan-x.txt both match "plan", giving 4 results together
        // with plan.txt and plan-b.txt.
        TestApp.write(new File(docs, "plans"), "plan-x.txt", "x");
        File dst = new File(root, "Dst");
        dst.mkdirs();
        search(4);
        // Both the folder and a file inside it are checked; the paste must copy plans once, with
        // plan-x.txt inside it and not again at the top level of Dst.
        list.setItemChecked(position("plans"), true);
        press("plan-x.txt", R.id.bottom_menu_copy);
        pasteInto(dst);
        TestApp.waitFor(() -> new File(dst, "plans/plan-x.txt").exists());
        // Waits until CommandService has no operations left, so the listing of Dst below sees
        // every copy that will happen.
        TestApp.waitFor(() -> CommandService.getInstance().getOperations().isEmpty());
        assertEquals(Arrays.asList("plans"), Arrays.asList(dst.list()));
    }
}
