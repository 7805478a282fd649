// Stand-in for the music sample the app included (com.example.android.uamp; no registry serves
// it), written from the app's callers: the play state of a file for the file list's icon.
package com.example.android.uamp.utils;

import android.content.Context;
import android.net.Uri;

import com.example.android.uamp.MusicService;
import com.example.android.uamp.media.MusicPlayback;

public class PlaybackStateHelper {
    public enum PlayState {
        NONE, PAUSED, PLAYING
    }

    /** PLAYING or PAUSED when the file at path is the current item, NONE otherwise. */
    public static PlayState getPlayState(Context context, String path) {
        String current = MusicPlayback.getCurrentMediaId();
        if (current == null || path == null || !path.equals(Uri.parse(current).getPath())) {
            return PlayState.NONE;
        }
        return MusicService.isPlaying() ? PlayState.PLAYING : PlayState.PAUSED;
    }
}
