package com.velvatra.esfile.fileexplorer.widget;

import android.widget.BaseAdapter;

import com.velvatra.esfile.fileexplorer.remote.StorageLocation;

/**
 * Narrows getItem to StorageLocation so callers need no cast.
 */
public abstract class BaseDiskListAdapter extends BaseAdapter {
    @Override
    public abstract StorageLocation getItem(int position);
}
