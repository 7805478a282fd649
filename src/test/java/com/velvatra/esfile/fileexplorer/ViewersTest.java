/*
 * Exercises the app's viewers under Robolectric: the text editor, the image viewer with its EXIF
 * dialog, the video player and the music service. Some tests start a viewer directly with a file
 * URI. Others go through the main screen: they tap a folder and then a file, read the recorded
 * start intent or service start, and build that component themselves. The music tests register
 * fake media info with ShadowMediaPlayer so that playback can prepare. The last test restarts the
 * main screen to check that the saved queue comes back.
 */
package com.velvatra.esfile.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import com.example.android.uamp.MusicService;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.dialog.ExifInfoDialogFragment;
import com.velvatra.esfile.fileexplorer.musicplayer.PlaybackSaver;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.texteditor.TextEditorActivity;
import com.velvatra.esfile.fileexplorer.viewer.ImageViewerActivity;
import com.velvatra.esfile.fileexplorer.viewer.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewersTest {

    /**
     * The bitmap compress writes no camera tags, so when a model is given, make, model and date
     * are added afterwards through ExifInterface; a null model leaves the file without them.
     */
    static File jpeg(File dir, String name, int width, int height, String model) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (model != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_MAKE, "acme");
            exif.setAttribute(ExifInterface.TAG_MODEL, model);
            exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
            exif.saveAttributes();
        }
        return file;
    }

    /** Opens main storage, taps the folder, then the named file; returns the started intent. */
    static Intent tap(File folder, String name) {
        MainActivity main = TestApp.startMain();
        // Showing main storage first lets tapItem wait for the root listing, then for the tapped
        // folder's listing, before each click.
        main.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, null, true, false);
        FileListFragment f = (FileListFragment) main.getCurrentFragment();
        tapItem(f, TestApp.mainStorage(), folder.getName());
        tapItem(f, folder, name);
        // The viewer itself is never launched here; callers build the recorded intent's component,
        // or read a started service from the application instead.
        return shadowOf(main).getNextStartedActivity();
    }

    static void tapItem(final FileListFragment f, final File folder, String name) {
        final AbsListView list = f.getListView();
        // The wait requires the list to show this very folder, not just any rows, so a stale
        // listing of the previous folder is never clicked.
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && f.getContextFile() != null && folder.getPath().equals(f.getContextFile().getPath()));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileItem) list.getAdapter().getItem(i)).getName())) {
                // No row view is needed; the position doubles as the id, and idling lets the
                // resulting start be recorded.
                list.performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    static Drawable shownPicture(ImageViewerActivity viewer) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // Pager pages are tagged with their position, so this finds the current page's ImageView;
        // decoding completes later, hence the wait for a drawable.
        final ImageView view = (ImageView) pager.findViewWithTag(pager.getCurrentItem());
        TestApp.waitFor(() -> view.getDrawable() != null);
        return view.getDrawable();
    }

    @Test
    public void textFileOpensInEditorAndIsSavedBack() throws Exception {
        File file = TestApp.write(TestApp.mainStorage(), "note.txt", "first line");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, view).setup().get();
        TextView text = (TextView) editor.findViewById(R.id.text);
        assertEquals("first line", text.getText().toString());
        text.setText("second line");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // The file is read back right after the menu click, so the save must have reached disk by
        // then.
        assertEquals("second line", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void missingFileEndsTheEditorWithTheError() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(TestApp.mainStorage(), "gone.txt")), "text/plain");
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, view).setup().get();
        // A missing file finishes the editor during setup and shows the not-found message as a
        // toast.
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.error_file_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureOpensInImageViewerSwipesAndShowsMediaInfo() throws Exception {
        File folder = new File(TestApp.mainStorage(), "Pics");
        jpeg(folder, "a.jpg", 40, 30, "Model1");
        jpeg(folder, "b.jpg", 20, 10, null);
        // The text file in the same folder must not become a page: three files but only two
        // pictures, hence the pager count of 2.
        TestApp.write(folder, "c.txt", "not a picture");
        Intent intent = tap(folder, "a.jpg");
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        Drawable first = shownPicture(viewer);
        // The drawable keeps the file's own 40x30 size, so the first page is a.jpg shown unscaled.
        assertEquals(40, first.getIntrinsicWidth());
        assertEquals(30, first.getIntrinsicHeight());

        shadowOf(viewer).clickMenuItem(R.id.menu_properties);
        TestApp.idle();
        ExifInfoDialogFragment info = (ExifInfoDialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("exif");
        assertNotNull(info);
        View dialogView = info.getDialog().findViewById(R.id.exif_camera);
        // The make was written as "acme"; the dialog is expected to show it capitalized and joined
        // to the model.
        assertEquals("Acme Model1", ((TextView) dialogView).getText().toString());
        TextView date = (TextView) info.getDialog().findViewById(R.id.exif_datetime);
        assertTrue(date.getText().toString(), date.getText().toString().contains("2020"));

        // Page 1 is b.jpg, so the pictures are paged a then b, and its width of 20 confirms the
        // switch.
        pager.setCurrentItem(1);
        TestApp.idle();
        assertEquals(20, shownPicture(viewer).getIntrinsicWidth());
    }

    @Test
    public void videoOpensInThePlayerWithItsUriAndItsSettings() {
        Uri uri = Uri.fromFile(new File(TestApp.mainStorage(), "clip.mp4"));
        // The subtitle extra is passed along, but the test checks only the URI handed to the
        // VideoView and that the settings dialog opens.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4").putExtra("detect_subtitle", true);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, view).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.video_view);
        assertEquals(uri.toString(), shadowOf(video).getVideoURIString());
        shadowOf(player).clickMenuItem(R.id.menu_settings);
        TestApp.idle();
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag("player_settings"));
    }

    @Test
    public void audioPlaysInTheMusicServiceAndThePlaylistIsRestored() throws Exception {
        File folder = new File(TestApp.mainStorage(), "Music");
        File song = TestApp.write(folder, "song.mp3", "not really audio");
        TestApp.write(folder, "other.mp3", "not really audio");
        // ShadowMediaPlayer prepares only data sources it has info for; each song gets a 1000 ms
        // duration and zero preparation delay, and both are registered because either can be
        // prepared from the folder.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestApp.app(), Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestApp.app(), Uri.fromFile(new File(folder, "other.mp3"))), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(folder, "song.mp3");
        Intent play = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(MusicService.class.getName(), play.getComponent().getClassName());
        // The service is driven by hand with flags 0 and start id 1, using the intent the tap
        // produced.
        Robolectric.buildService(MusicService.class, play).create().startCommand(0, 1);
        TestApp.idle();
        assertTrue(MusicService.isPlaying());

        PlaybackSaver saver = PlaybackSaver.getInstance(TestApp.app());
        // restore reads back the state the service saved, so the saved media must be the tapped
        // song.
        saver.restore();
        assertTrue(saver.hasMedia());
        assertEquals("song.mp3", Uri.parse(saver.mediaUri).getLastPathSegment());
    }

    /** A text file tapped in the list opens through the app's FileProvider; its save says saved. */
    @Test
    public void textFileTappedOpensThroughTheProviderAndItsSaveSaysSaved() throws Exception {
        File folder = new File(TestApp.mainStorage(), "Notes");
        File file = TestApp.write(folder, "n.txt", "first");
        Intent view = tap(folder, "n.txt");
        // A tap from the list hands the editor a content URI, unlike the file URI of the direct
        // test above, so saving goes back through the provider.
        assertEquals("content", view.getData().getScheme());
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, view).setup().get();
        TextView text = (TextView) editor.findViewById(R.id.text);
        assertEquals("first", text.getText().toString());
        text.setText("second");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(editor.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertEquals("second", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The queue resumed after a restart is the played one: the folder's songs, at the same song. */
    @Test
    public void musicQueueResumedAfterARestartIsThePlayedOne() throws Exception {
        File folder = new File(TestApp.mainStorage(), "Album");
        // The text file sorts before the songs; it must stay out of the queue, or b.mp3 would sit
        // at position 2 instead of 1.
        TestApp.write(folder, "00 booklet.txt", "notes");
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            File song = TestApp.write(folder, name, "not really audio");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestApp.app(), Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        tap(folder, "b.mp3");
        Intent played = shadowOf(TestApp.app()).getNextStartedService();
        // All three songs are queued, not only the tapped one.
        assertEquals(3, played.getStringArrayListExtra(MusicService.EXTRA_URIS).size());
        // Destroying the service ends playback, and clearing the recorded starts leaves only those
        // from the restart to be found.
        Robolectric.buildService(MusicService.class, played).create().startCommand(0, 1).destroy();
        TestApp.idle();
        shadowOf(TestApp.app()).clearStartedServices();
        // the app starts again with nothing playing: the home screen restores the queue
        TestApp.startMain();
        // The restored start may arrive after later looper turns, so the test waits for a play
        // action among all recorded starts.
        TestApp.waitFor(() -> shadowOf(TestApp.app()).getAllStartedServices().stream()
                .anyMatch(i -> MusicService.ACTION_PLAY.equals(i.getAction())));
        Intent resumed = shadowOf(TestApp.app()).getAllStartedServices().stream()
                .filter(i -> MusicService.ACTION_PLAY.equals(i.getAction())).findFirst().get();
        assertEquals(played.getStringArrayListExtra(MusicService.EXTRA_URIS), resumed.getStringArrayListExtra(MusicService.EXTRA_URIS));
        // Position 1 is b.mp3 in the list a, b, c, the song that was tapped.
        assertEquals(1, resumed.getIntExtra(MusicService.EXTRA_POSITION, -1));
    }
}
