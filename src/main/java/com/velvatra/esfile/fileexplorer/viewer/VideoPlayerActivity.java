/*
 * Plays a video URI in a VideoView with a media controller and moves on to the next entry of
 * ViewerModel's list when one ends. The playback position lives in a field: onPause stores it,
 * onSaveInstanceState puts it in the bundle and onCreate reads it back. refreshPlayer then reopens
 * the current URI at that position. Errors only show a toast.
 */
package com.velvatra.esfile.fileexplorer.viewer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.dialog.PopupSettingsDialog2;

import java.util.List;

/**
 * Plays the VIEW intent's video with the platform player, then the next one of the ViewerModel's
 * list. It keeps the system theme (UiUtils leaves it out).
 */
public class VideoPlayerActivity extends AppCompatActivity {
    private VideoView videoView;
    private Uri uri;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_video_player);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNext();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(VideoPlayerActivity.this, R.string.error_file_load, Toast.LENGTH_LONG).show();
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own.
                return true;
            }
        });
        // A recreated activity resumes at the saved position; a fresh one starts at 0.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
        }
        refreshPlayer();
    }

    /** Opens the current video again, keeping the position (after a codec setting changed). */
    public void refreshPlayer() {
        // Only a playing view has a current position worth taking; otherwise the stored value
        // (from onPause, the bundle, or 0) is used.
        if (videoView.isPlaying()) {
            position = videoView.getCurrentPosition();
        }
        videoView.setVideoURI(uri);
        videoView.seekTo(position);
        videoView.start();
    }

    void playNext() {
        List<ViewerModel.ViewerItem> items = ViewerModel.getInstance().getItems();
        // Stops one short of the end, so the last item has no successor and playback simply ends;
        // if the URI is not in the list nothing happens, and with duplicates the first match
        // decides.
        for (int i = 0; i < items.size() - 1; i++) {
            if (uri.equals(items.get(i).uri)) {
                uri = items.get(i + 1).uri;
                // The next video starts from its beginning.
                position = 0;
                refreshPlayer();
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.menu_settings);
        return true;
    }

    /** Settings opens the player's settings popup (custom codec). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            PopupSettingsDialog2.newInstance().show(getSupportFragmentManager(), "player_settings");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored before pausing so a later refreshPlayer and the saved bundle resume from here.
        position = videoView.getCurrentPosition();
        videoView.pause();
    }
}
