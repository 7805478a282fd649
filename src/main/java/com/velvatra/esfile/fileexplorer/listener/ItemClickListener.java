package com.velvatra.esfile.fileexplorer.listener;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * A list item click listener that ignores a second click coming too soon after the first.
 */
public abstract class ItemClickListener implements AdapterView.OnItemClickListener {

    private static final long MIN_INTERVAL = 500;

    private long lastClickTime;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onItemClicked(parent, view, position, id);
    }

    public abstract void onItemClicked(AdapterView<?> parent, View view, int position, long id);
}
