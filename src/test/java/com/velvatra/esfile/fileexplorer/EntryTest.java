/*
 * Tests the app's entry points from the system under Robolectric. Intents are resolved through the
 * package manager to LaunchActivity and forwarded to MainActivity. Other tests cover the open-as
 * flow (which ends in a viewer, the music service or a chooser), USB attach, file shortcuts, the
 * boot and storage-check receivers, and connectivity broadcasts. Each test builds its own
 * activities and reads back what they started or posted through Robolectric shadows. The @Before
 * step resets the app's static Application state and grants storage permission before any test
 * body runs. The activity field holds the MainActivity the current test built last, and the listed
 * and openAs helpers read it.
 */
package com.velvatra.esfile.fileexplorer;

import static com.velvatra.esfile.fileexplorer.TestApp.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.activity.LaunchActivity;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.activity.ShortcutActivity;
import com.velvatra.esfile.fileexplorer.activity.UsbAttachActivity;
import com.velvatra.esfile.fileexplorer.browser.FileGridFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.local.IntentResolver;
import com.velvatra.esfile.fileexplorer.navigation.NavigationListener;
import com.velvatra.esfile.fileexplorer.network.NetworkMonitor;
import com.velvatra.esfile.fileexplorer.receiver.BootReceiver;
import com.velvatra.esfile.fileexplorer.receiver.StorageCheckReceiver;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.storage.DeviceCapabilities;
import com.velvatra.esfile.fileexplorer.viewer.ImageViewerActivity;
import com.velvatra.esfile.fileexplorer.viewer.VideoPlayerActivity;
import com.velvatra.esfile.fileexplorer.viewer.ViewerCache;
import com.example.android.uamp.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The app's entries from the system: VIEW/open_ui, open as, USB attach, file shortcut, receivers. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    /**
     * Each test sets this before it calls listed or openAs, because both helpers read its current
     * fragment.
     */
    private MainActivity activity;
    private final File root = TestApp.mainStorage();

    /** The app keeps its first Application in these statics; each test has a new one. */
    @Before
    public void forgetEarlierApplications() throws Exception {
        TestApp.forgetEarlierApplications();
        // The grant is made afresh for each test, before any MainActivity of that test is built.
        TestApp.grantStoragePermission();
    }

    /** The shown list fragment once it lists the folder. */
    private FileListFragment listed(String path) {
        // The cast expects the current fragment to list a folder. If a grid or other fragment is
        // showing, this fails with ClassCastException.
        FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        // Listing is asynchronous: the context file stays null until the fragment has loaded. The
        // path must equal the absolute path passed in, so callers pass getAbsolutePath().
        TestApp.waitFor(() -> f.getContextFile() != null && path.equals(f.getContextFile().getPath()));
        return f;
    }

    /** The system's start of the intent: the one activity of the app it resolves to, then what that starts. */
    private static Intent forwarded(Intent intent) {
        // This asks the package manager which activities accept the intent, as the system would
        // before starting one. Flags 0 adds no extra matching.
        List<ResolveInfo> found = TestApp.app().getPackageManager().queryIntentActivities(intent, 0);
        // Exactly one match is required, so the system would start it directly with no chooser.
        assertEquals(1, found.size());
        assertEquals(LaunchActivity.class.getName(), found.get(0).activityInfo.name);
        // setup() runs create, start and resume. LaunchActivity must have started its target and
        // finished within those calls.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        assertTrue(launch.isFinishing());
        // getNextStartedActivity consumes the recorded start, so each call of forwarded returns
        // only what its own launch started.
        return shadowOf(launch).getNextStartedActivity();
    }

    /**
     * A folder uri opens MainActivity listing that folder. A file uri delivered to the running
     * screen lists the file's parent folder. The open_ui action opens the home grid.
     */
    @Test
    public void viewOfAFolderOrFileOpensItsFolderAndOpenUiTheHome() throws Exception {
        File docs = new File(root, "Docs");
        TestApp.write(docs, "note.txt", "n");
        // The subfolder makes the expected order show folders first: "sub" is listed before
        // "note.txt", although 'n' sorts before 's'.
        TestApp.write(new File(docs, "sub"), "deep.txt", "d");
        // The filter match depends on both the file uri and the resource/folder type.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(docs), "resource/folder");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, forwarded(view)).setup();
        activity = main.get();
        assertEquals(Arrays.asList("sub", "note.txt"), names(listed(docs.getAbsolutePath()).getListView()));
        // a file's uri: its folder, in the same (single top) screen
        Intent file = forwarded(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(docs, "sub/deep.txt")), "resource/folder"));
        // newIntent delivers the intent to the existing activity instead of creating another one.
        main.newIntent(file);
        assertEquals(Arrays.asList("deep.txt"), names(listed(new File(docs, "sub").getAbsolutePath()).getListView()));
        // the music player's "open ui": the main screen, with the extras
        Intent openUi = forwarded(new Intent("com.example.android.uamp.open_ui").putExtra("media", "x"));
        // The forwarded intent keeps the caller's extras: media=x arrives unchanged.
        assertEquals("x", openUi.getStringExtra("media"));
        activity = Robolectric.buildActivity(MainActivity.class, openUi).setup().get();
        // With no folder in the intent, the home fragment shown is the grid.
        assertTrue(activity.getCurrentFragment() instanceof FileGridFragment);
    }

    /** An exported activity of another app that views type. */
    private static void addApp(String pkg, String type) throws Exception {
        // This registers a fake activity of another package in the shadow package manager, so that
        // queries and choosers find it.
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = pkg + ".View";
        info.exported = true;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit starts only match filters that carry CATEGORY_DEFAULT. Without it, the fake app
        // would not be found for VIEW.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(TestApp.app().getPackageManager()).addOrUpdateActivity(info);
        // The filter is keyed by component name, which must equal the ActivityInfo added just
        // above.
        shadowOf(TestApp.app().getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, info.name), filter);
    }

    /** Long-press on the file, "more", "Open as", then the row of the kind. */
    private void openAs(FileListFragment f, String name, int row) {
        // This is the row position found by name. It is -1 if the name is absent, and the listener
        // would then be given -1.
        int i = names(f.getListView()).indexOf(name);
        // The long-press starts selection mode with this item, which brings up the bottom menu
        // used next.
        f.getListView().getOnItemLongClickListener().onItemLongClick(f.getListView(), null, i, i);
        f.getView().findViewById(R.id.bottom_menu_more).performClick();
        // The popup is a private field of the bottom menu. It is read by reflection so its menu
        // action can run without showing the popup.
        androidx.appcompat.widget.PopupMenu popup = ReflectionHelpers.getField(f.getBottomMenu(), "popupMenu");
        popup.getMenu().performIdentifierAction(R.id.menu_open_as, 0);
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        TestApp.idle();
        // Each call ends with back, so the next openAs call on the same fragment starts from a new
        // long-press.
        activity.onBackPressed();
    }

    /**
     * This opens the non-media clip.dat as each kind in turn and checks what each choice starts.
     */
    @Test
    public void openAsImageAudioVideoOrOtherStartsThatViewer() throws Exception {
        File docs = new File(root, "Docs");
        TestApp.write(docs, "clip.dat", "bytes");
        TestApp.write(docs, "photo.jpg", "jpg");
        TestApp.write(docs, "song.mp3", "mp3");
        // This adds a catch-all app, so the chooser for "other" has this entry to pick.
        addApp("org.example.any", "*/*");
        // This is a VIEW intent straight at MainActivity, with a file uri and no type, which opens
        // the Docs folder.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(docs))).setup().get();
        FileListFragment f = listed(docs.getAbsolutePath());
        // All three files must be listed before openAs can find a row by name.
        TestApp.waitFor(() -> f.getListView().getAdapter().getCount() == 3);
        // image: the app's viewer, over the folder's pictures and this file
        openAs(f, "clip.dat", 1);
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), image.getComponent().getClassName());
        // The viewer is given a key into ViewerCache rather than the items. The entry holds the
        // item list and the start position.
        ViewerCache.Entry pictures = ViewerCache.getInstance().get(image.getStringExtra(ImageViewerActivity.EXTRA_VIEWER_KEY));
        // clip.dat is included because it was opened as an image, and photo.jpg is the folder's
        // other picture. In name order clip.dat comes first, so the position is 0.
        assertEquals("[clip.dat, photo.jpg]", pictures.items.stream().map(FileItem::getName).collect(Collectors.toList()).toString());
        assertEquals(0, pictures.position);
        // audio: the music service plays it with the folder's songs
        openAs(f, "clip.dat", 2);
        // Audio starts a service, not an activity, so it is read from the service side of the
        // shadow.
        Intent audio = shadowOf(activity).getNextStartedService();
        assertEquals(MusicService.ACTION_PLAY, audio.getAction());
        // For audio, the list holds the opened file first, then the folder's mp3, both as file
        // uris.
        assertEquals(Arrays.asList(Uri.fromFile(new File(docs, "clip.dat")).toString(), Uri.fromFile(new File(docs, "song.mp3")).toString()),
                audio.getStringArrayListExtra(MusicService.EXTRA_URIS));
        // video: the app's player (its default setting)
        openAs(f, "clip.dat", 3);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(docs, "clip.dat")), video.getData());
        // other: any app, picked in the chooser
        openAs(f, "clip.dat", 4);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser's rows are ResolvedIntent items, so the loop can compare each row's
        // component package.
        ListView rows = chooser.findViewById(R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Only the row of org.example.any is clicked, whatever its position among the apps
            // found.
            if ("org.example.any".equals(((IntentResolver.ResolvedIntent) rows.getAdapter().getItem(i)).component.getPackageName())) {
                rows.performItemClick(null, i, i);
            }
        }
        chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // just once
        TestApp.idle();
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.any", other.getComponent().getPackageName());
        // The started intent carries the type from the fake app's filter.
        assertEquals("*/*", other.getType());
        assertEquals("content", other.getData().getScheme());
    }

    /** The system starts the app on a plugged-in device (after boot), but not on a Chromebook, which shows USB drives itself. */
    @Test
    public void usbAttachedOpensTheHomeButNotOnAChromebook() throws Exception {
        // The query uses GET_META_DATA so the activity's USB device filter XML can be loaded from
        // its meta-data below.
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        PackageManager pm = TestApp.app().getPackageManager();
        // get(0) takes the first match, and the assertion on the next line pins it to
        // UsbAttachActivity.
        ActivityInfo entry = pm.queryIntentActivities(attached, PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(UsbAttachActivity.class.getName(), entry.name);
        // the system starts only activities whose device filter matches: mass storage, bulk-only
        XmlResourceParser filter = entry.loadXmlMetaData(pm, UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // The loop skips parser events until the first usb-device start tag. Its body is empty on
        // purpose, because next() does the advancing.
        while (filter.next() != XmlResourceParser.START_TAG || !"usb-device".equals(filter.getName())) {
        }
        // The filter's three attributes are joined with slashes and compared in one string.
        assertEquals("8/6/80", filter.getAttributeValue(null, "class") + "/" + filter.getAttributeValue(null, "subclass")
                + "/" + filter.getAttributeValue(null, "protocol"));
        // Six minutes of uptime pass before either start. This is the "after boot" case named in
        // the doc comment.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        // Clearing the cached static makes DeviceCapabilities read the system feature again when
        // the next activity is built.
        ReflectionHelpers.setStaticField(DeviceCapabilities.class, "chromeOs", null); // known once a process
        shadowOf(TestApp.app().getPackageManager()).setSystemFeature("org.chromium.arc", true);
        UsbAttachActivity chromebook = Robolectric.buildActivity(UsbAttachActivity.class, attached).setup().get();
        assertTrue(chromebook.isFinishing());
        // On a device with the feature, the activity finishes without starting anything.
        assertNull(shadowOf(chromebook).getNextStartedActivity());
        // The static is cleared again, because the value cached by the previous start would
        // otherwise be reused.
        ReflectionHelpers.setStaticField(DeviceCapabilities.class, "chromeOs", null);
        shadowOf(TestApp.app().getPackageManager()).setSystemFeature("org.chromium.arc", false);
        UsbAttachActivity phone = Robolectric.buildActivity(UsbAttachActivity.class, attached).setup().get();
        // On a device without the feature, the activity forwards to MainActivity, and building
        // MainActivity from that intent shows the home grid.
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(phone).getNextStartedActivity()).setup().get();
        assertTrue(activity.getCurrentFragment() instanceof FileGridFragment);
    }

    @Test
    public void fileShortcutOpensTheFileWithItsAppOrTellsItIsGone() throws Exception {
        File photo = TestApp.write(new File(root, "Pictures"), "photo.jpg", "jpg");
        addApp("org.example.gallery", "image/jpeg");
        // The FileItem for the photo comes from the main-storage helper, and the shortcut intent
        // is built from it.
        FileItem item = FileHelperFactory.getOrCreateHelper(com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION)
                .getFile(photo.getAbsolutePath());
        Intent shortcut = FileIntents.createShortcutIntent(TestApp.app(), item);
        ShortcutActivity opener = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
        // Opening runs asynchronously. peek waits without consuming the start that the next line
        // reads.
        TestApp.waitFor(() -> shadowOf(opener).peekNextStartedActivity() != null);
        Intent view = shadowOf(opener).getNextStartedActivity();
        assertEquals("org.example.gallery", view.getComponent().getPackageName());
        assertEquals("image/jpeg", view.getType());
        assertEquals("content", view.getData().getScheme());
        // This flag grants the receiving app read access to the content uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(opener.isFinishing());
        // deleted since the shortcut was made
        photo.delete();
        // After the delete, the same shortcut intent reaches the file-not-found path: the activity
        // finishes, starts nothing and shows a toast.
        ShortcutActivity gone = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
        assertTrue(gone.isFinishing());
        assertNull(shadowOf(gone).getNextStartedActivity());
        assertEquals(TestApp.app().getString(R.string.error_file_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootSchedulesTheDailyStorageCheckWhichNotifiesAFullStorage() {
        // setPackage limits the receiver query to this app's receivers.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(TestApp.app().getPackageName());
        List<ResolveInfo> found = TestApp.app().getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(BootReceiver.class.getName(), found.get(0).activityInfo.name);
        // The stats are 1000 blocks with 50 free and 50 available, so (1000 - 50) / 1000 = 95 % is
        // used, which this check treats as full.
        ShadowStatFs.registerStats(root, 1000, 50, 50); // 95 % used
        // The receiver is called directly, because the query above only proved it is registered.
        // One onReceive call both schedules the alarm and runs a first check, since the
        // notification is asserted without the alarm firing.
        new BootReceiver().onReceive(TestApp.app(), boot);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(TestApp.app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The alarm's PendingIntent wraps the broadcast to StorageCheckReceiver. It is reused
        // below to run the next daily check by hand.
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(StorageCheckReceiver.class.getName(), check.getComponent().getClassName());
        NotificationManager notifications = TestApp.app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        Notification full = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(TestApp.app().getString(R.string.noti_storage_full), shadowOf(full).getContentTitle());
        // The percentage in the text is the 95 derived from the registered stats.
        assertEquals("Main storage is 95% full", shadowOf(full).getContentText().toString());
        Intent open = shadowOf(full.contentIntent).getSavedIntent();
        assertEquals("com.velvatra.esfile.fileexplorer.OPEN_ANALYSIS", open.getAction());
        // the next daily check, with space freed: taken away
        ShadowStatFs.registerStats(root, 1000, 500, 500);
        new StorageCheckReceiver().onReceive(TestApp.app(), check);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void networkChangeReachesTheMonitorAndItsListeners() {
        ConnectivityManager connectivity = TestApp.app().getSystemService(ConnectivityManager.class);
        // With no active network, the monitor must report disconnected once the broadcast is
        // handled.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestApp.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so idling runs the receivers.
        TestApp.idle();
        assertFalse(NetworkMonitor.getInstance().isConnected());
        List<String> heard = new ArrayList<>();
        // This anonymous listener records each onNetworkChanged call.
        NavigationListener ftp = new NavigationListener() {
            public String getName() {
                return "ftp";
            }

            public void onNetworkChanged() {
                heard.add("changed");
            }
        };
        // The listener is added after the first broadcast, so it only hears the change to Wi-Fi.
        NetworkMonitor.getInstance().addListener(ftp);
        // The arguments are the detailed state, network type, subtype, availability and state of a
        // connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestApp.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
        // The listener is removed before the asserts, so the singleton monitor does not keep it if
        // an assertion fails.
        NetworkMonitor.getInstance().removeListener(ftp);
        assertTrue(NetworkMonitor.getInstance().isConnected());
        // Exactly one change is heard, from the second broadcast.
        assertEquals(Arrays.asList("changed"), heard);
    }
}
