// Stand-in for ExoPlayer 2.11 (not served here), written from the app's callers: only what the
// media info dialog uses; tracks and duration are read with the platform's MediaExtractor.
package com.google.android.exoplayer2;

/** One track's format. Unknown values are null or -1. */
public final class Format {
    public final String containerMimeType;
    public final String sampleMimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int sampleRate;

    public Format(String containerMimeType, String sampleMimeType, int bitrate, int width, int height,
                  float frameRate, int sampleRate) {
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.sampleRate = sampleRate;
    }
}
