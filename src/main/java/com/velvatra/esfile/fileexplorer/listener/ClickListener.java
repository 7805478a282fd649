package com.velvatra.esfile.fileexplorer.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores clicks coming sooner than the minimum interval after the last
 * accepted one (double taps that would open a screen or run a command twice).
 */
public abstract class ClickListener implements View.OnClickListener {

    private static final long DEFAULT_INTERVAL = 500;

    private final long minInterval;
    private long lastClickTime;

    public ClickListener() {
        this(DEFAULT_INTERVAL);
    }

    public ClickListener(long minInterval) {
        this.minInterval = minInterval;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < minInterval) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
