/*
 * A LinearLayout that lets one registered listener hear each change of its activated state,
 * passing it the new value.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A list row that tells a listener when its activated (selected) state changes.
 */
public class ActivatableLinearLayout extends LinearLayout {

    public interface OnActivatedListener {
        void onActivated(boolean activated);
    }

    private OnActivatedListener listener;

    public ActivatableLinearLayout(Context context) {
        super(context);
    }

    public ActivatableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivatableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnActivatedListener(OnActivatedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setActivated(boolean activated) {
        // Compared before the super call, since afterwards isActivated already returns the new
        // value; setting the same state again sends no callback, and with no listener the state
        // still changes.
        boolean changed = activated != isActivated();
        super.setActivated(activated);
        if (changed && listener != null) {
            listener.onActivated(activated);
        }
    }
}
