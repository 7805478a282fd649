package com.velvatra.esfile.fileexplorer.widget;

import android.widget.BaseAdapter;

import com.velvatra.esfile.fileexplorer.remote.RootLocation;

/**
 * Narrows getItem to RootLocation so callers need no cast.
 */
public abstract class BaseDiskListAdapter extends BaseAdapter {
    @Override
    public abstract RootLocation getItem(int position);
}
