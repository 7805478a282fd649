// Stand-in for ExoPlayer 2.11 (not served here), written from the app's callers: only what the
// media info dialog uses; tracks and duration are read with the platform's MediaExtractor.
package com.google.android.exoplayer2.source;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

/** A media file read whole: one track group per track, and its duration. */
public final class ProgressiveMediaSource implements MediaSource {
    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(dataSourceFactory.getContext(), uri);
        }
    }

    private final Context context;
    private final Uri uri;
    private TrackGroupArray tracks;

    ProgressiveMediaSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    private static int getInt(MediaFormat format, String key) {
        return format.containsKey(key) ? format.getInteger(key) : -1;
    }

    /** Reads the tracks; the caller gets the duration (0 when unknown). */
    @Override
    public void prepareSource(MediaSourceCaller caller, TransferListener mediaTransferListener) {
        // Unlike ExoPlayer, where the media period finds the tracks while it loads, this stub
        // reads every track here with MediaExtractor, on the calling thread.
        MediaExtractor extractor = new MediaExtractor();
        long durationUs = 0;
        try {
            extractor.setDataSource(context, uri, null);
            TrackGroup[] groups = new TrackGroup[extractor.getTrackCount()];
            String container = context.getContentResolver().getType(uri);
            for (int i = 0; i < groups.length; i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = Math.max(durationUs, f.getLong(MediaFormat.KEY_DURATION));
                }
                groups[i] = new TrackGroup(new Format(container, f.getString(MediaFormat.KEY_MIME),
                        getInt(f, MediaFormat.KEY_BIT_RATE), getInt(f, MediaFormat.KEY_WIDTH), getInt(f, MediaFormat.KEY_HEIGHT),
                        getInt(f, MediaFormat.KEY_FRAME_RATE), getInt(f, MediaFormat.KEY_SAMPLE_RATE)));
            }
            tracks = new TrackGroupArray(groups);
        } catch (IOException | RuntimeException e) {
            // A read failure leaves an empty track list rather than an error; ExoPlayer reports it
            // through maybeThrowPrepareError.
            tracks = new TrackGroupArray();
        } finally {
            extractor.release();
        }
        caller.onSourceInfoRefreshed(this, new Timeline(durationUs));
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return new MediaPeriod() {
            @Override
            public void prepare(Callback callback, long positionUs) {
                // onPrepared is called at once, inside prepare; ExoPlayer calls it only after
                // loading has found the tracks.
                callback.onPrepared(this);
            }

            @Override
            public TrackGroupArray getTrackGroups() {
                return tracks;
            }
        };
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
    }

    @Override
    public void releaseSource(MediaSourceCaller caller) {
        tracks = null;
    }
}
