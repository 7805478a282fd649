// Stand-in for ExoPlayer 2.11 (not served here), written from the app's callers: only what the
// media info dialog uses; tracks and duration are read with the platform's MediaExtractor.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
