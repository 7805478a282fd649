// Stand-in for ExoPlayer 2.11 (not served here), written from the app's callers: only what the
// media info dialog uses; tracks and duration are read with the platform's MediaExtractor.
package com.google.android.exoplayer2;

/** A media's single period and its duration. */
public class Timeline {
    private final long durationUs;

    public static final class Period {
        public long durationUs;
    }

    public Timeline(long durationUs) {
        this.durationUs = durationUs;
    }

    public int getPeriodCount() {
        return 1;
    }

    public Period getPeriod(int periodIndex, Period period) {
        period.durationUs = durationUs;
        return period;
    }
}
