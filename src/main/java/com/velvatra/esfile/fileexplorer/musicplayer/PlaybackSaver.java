/*
 * Holds the last played media URI, its folder URI, track position and save time in one shared
 * instance, mirrored into a private SharedPreferences file. Updates arrive through a local
 * broadcast. Its receiver maps the media id to a URI and saves it when valid, or otherwise clears
 * all saved state. restore reloads the fields from preferences and should run before hasMedia,
 * isExpired or getCurrentFile are relied on. getCurrentFile parses the media URI into a
 * FileLocation once and caches it until the URI changes.
 */
package com.velvatra.esfile.fileexplorer.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.android.uamp.media.MusicPlayback;
import com.velvatra.esfile.fileexplorer.local.FileLocation;

/**
 * Save the current playlist and media file to storage
 *
 * 存储当前的播放列表和媒体文件到存储中
 */
public class PlaybackSaver {
    private static final String BROADCAST_ACTION_NAME = "local.intent.action.LOCAL_PLAYBACK_SAVE";

    private static final String PLAYER_NAME = "music_playlist";
    private static final String MEDIA_LOCATION_URI = "media_location_uri";
    private static final String MEDIA_POSITION = "media_position";
    private static final String FOLDER_LOCATION_URI = "folder_location_uri";
    private static final String SAVE_TIME = "save_time_millis";

    /**
     * Created lazily by getInstance on first use.
     */
    private static PlaybackSaver instance;

    private Context context;

    public String mediaUri;
    public String folderUri;
    public int mediaPosition;
    public long saveTime;
    public FileLocation currentFile;

    private PlaybackSaver(Context context) {
        // Keeps the application context so the long-lived instance does not hold the caller's
        // activity.
        this.context = context.getApplicationContext();

        IntentFilter filter = new IntentFilter(BROADCAST_ACTION_NAME);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static PlaybackSaver getInstance(Context context) {
        if (instance == null) {
            instance = new PlaybackSaver(context);
        }

        return instance;
    }

    /**
     * expiredTime is in milliseconds and 0 disables expiry. A zero saveTime counts as expired. For
     * example, a save 600000 ms old with expiredTime 300000 is expired.
     */
    public boolean isExpired(long expiredTime) {
        if (!hasMedia()) {
            return true;
        }

        if (expiredTime == 0) {
            return false;
        }

        long saveTime = getSaveTime();
        if (saveTime == 0) {
            return true;
        }
        return (System.currentTimeMillis() - saveTime) > expiredTime;
    }

    // 恢复播放列表
    public void restore() {
        SharedPreferences preferences = context.getSharedPreferences(PLAYER_NAME, Context.MODE_PRIVATE);
        // Goes through setMediaUri so a cached FileLocation from an earlier URI is dropped.
        setMediaUri(preferences.getString(MEDIA_LOCATION_URI, null));
        folderUri = preferences.getString(FOLDER_LOCATION_URI, null);
        mediaPosition = preferences.getInt(MEDIA_POSITION, 0);
        saveTime = preferences.getLong(SAVE_TIME, 0);
    }

    public void saveState(String folderUri, String selectedUri, int position) {
        setMediaUri(selectedUri);
        this.folderUri = folderUri;
        mediaPosition = position;
        // Stamps the current time, which isExpired later compares against.
        saveTime = System.currentTimeMillis();

        persist();
    }

    /**
     * Resets the fields and wipes every key in the preferences file.
     */
    public void clear2() {
        setMediaUri(null);
        folderUri = null;
        mediaPosition = 0;
        saveTime = 0;

        SharedPreferences preferences = context.getSharedPreferences(PLAYER_NAME, Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
    }

    public boolean hasMedia() {
        return mediaUri != null;
    }

    /**
     * A parse failure returns null without caching, so the next call tries again.
     */
    public FileLocation getCurrentFile() {
        if (currentFile != null) {
            return currentFile;
        }

        if (mediaUri == null) {
            return null;
        }

        try {
            currentFile = FileLocation.fromUri(Uri.parse(mediaUri));
            return currentFile;
        } catch (Exception e) {
            return null;
        }
    }

    public long getSaveTime() {
        return saveTime;
    }

    private void setMediaUri(String mediaUri) {
        this.mediaUri = mediaUri;
        // Any change of URI invalidates the cached FileLocation.
        currentFile = null;
    }

    private void persist() {
        SharedPreferences preferences = context.getSharedPreferences(PLAYER_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FOLDER_LOCATION_URI, folderUri);
        editor.putString(MEDIA_LOCATION_URI, mediaUri);
        editor.putInt(MEDIA_POSITION, mediaPosition);
        editor.putLong(SAVE_TIME, saveTime);
        // apply writes asynchronously, so the in-memory fields are updated before the file is.
        editor.apply();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String folderUri = intent.getStringExtra("folder_uri");
            // The position defaults to 0 when the extra is absent.
            int position = intent.getIntExtra("current_position", 0);

            boolean found = false;
            String mediaId = intent.getStringExtra("media_id");
            if (mediaId != null) {
                String path = MusicPlayback.getMediaUri(mediaId);
                // Saves only when the media id maps to a URI that FileLocation accepts.
                if (path != null && FileLocation.isValidUri(Uri.parse(path))) {
                    found = true;
                    saveState(folderUri, path, position);
                }
            }

            // Any broadcast without such a media id erases the saved session.
            if (!found) {
                clear2();
            }
        }
    };

}
