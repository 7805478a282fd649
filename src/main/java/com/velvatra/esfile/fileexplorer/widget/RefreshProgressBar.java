/*
 * A ProgressBar that starts out indeterminate whichever constructor builds it.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The indeterminate progress shown while a screen loads or refreshes.
 */
public class RefreshProgressBar extends ProgressBar {

    public RefreshProgressBar(Context context) {
        this(context, null);
    }

    public RefreshProgressBar(Context context, AttributeSet attrs) {
        // The shorter constructors chain to the three-argument one with the platform's default
        // progress style, so each ends in setIndeterminate(true).
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public RefreshProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}
