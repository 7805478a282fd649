// Stand-in for the music sample the app included (com.example.android.uamp; no registry serves
// it), written from the app's callers: a service that plays a queue of media through MediaPlayer
// and reports the current item with the "local.intent.action.LOCAL_PLAYBACK_SAVE" broadcast.
package com.example.android.uamp;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.android.uamp.media.MusicPlayback;

import java.io.IOException;
import java.util.ArrayList;

public class MusicService extends Service {
    public static final String ACTION_PLAY = "com.example.android.uamp.PLAY";
    public static final String ACTION_PAUSE = "com.example.android.uamp.PAUSE";
    /** Playable uris of the queue. */
    public static final String EXTRA_URIS = "uris";
    /** The media id (location uri) of each queue item. */
    public static final String EXTRA_MEDIA_IDS = "media_ids";
    public static final String EXTRA_FOLDER_URI = "folder_uri";
    public static final String EXTRA_POSITION = "position";
    /** false: the queue is restored but not started. */
    public static final String EXTRA_START = "start";

    private static volatile MusicService running;

    private MediaPlayer player;
    private ArrayList<String> uris = new ArrayList<>();
    private ArrayList<String> mediaIds = new ArrayList<>();
    private String folderUri;
    private int position;

    public static boolean isPlaying() {
        MusicService service = running;
        return service != null && service.player != null && service.player.isPlaying();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            uris = intent.getStringArrayListExtra(EXTRA_URIS);
            mediaIds = intent.getStringArrayListExtra(EXTRA_MEDIA_IDS);
            folderUri = intent.getStringExtra(EXTRA_FOLDER_URI);
            MusicPlayback.setQueue(mediaIds);
            play(intent.getIntExtra(EXTRA_POSITION, 0), intent.getBooleanExtra(EXTRA_START, true));
        } else if (intent != null && ACTION_PAUSE.equals(intent.getAction()) && player != null && player.isPlaying()) {
            player.pause();
        }
        return START_NOT_STICKY;
    }

    void play(int index, boolean start) {
        if (index < 0 || index >= uris.size()) {
            stopSelf();
            return;
        }
        position = index;
        MusicPlayback.setCurrent(mediaIds.get(index));
        release();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play(position + 1, true);
            }
        });
        try {
            player.setDataSource(this, Uri.parse(uris.get(index)));
            player.prepare();
            if (start) {
                player.start();
            }
        } catch (IOException | RuntimeException e) {
            play(index + 1, start);
            return;
        }
        Intent saved = new Intent("local.intent.action.LOCAL_PLAYBACK_SAVE");
        saved.putExtra("folder_uri", folderUri);
        saved.putExtra("current_position", index);
        saved.putExtra("media_id", mediaIds.get(index));
        LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        MusicPlayback.setCurrent(null);
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
