/*
 * Lists storage roots from NavigationRoots as rows with an icon, a label and an info line.
 * setViewMode picks both the list (buildRootList for mode 2, buildBasicRootList otherwise) and the
 * row layout (the simple layout for mode 1), so it must be called before the adapter is shown,
 * because items stays null until then. Each row's info text turns to the warning color when the
 * root's progress reaches the storage-full threshold, and SD card rows can be disabled depending
 * on LocalManager's state.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.StorageVolumes;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.local.NavigationRoots;

import java.util.List;

public class DiskListAdapter extends BaseDiskListAdapter {

    /**
     * Read in getView to choose the layout. Recycled rows keep the layout of the mode they were
     * inflated under.
     */
    private int viewMode;
    NavigationRoots diskManager;
    List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> items;
    private Context context;

    private int fullTextColor;
    private int secondaryTextColor;

    public DiskListAdapter(Context context, NavigationRoots manager) {
        this.context = context;
        this.diskManager = manager;

        fullTextColor = ContextCompat.getColor(context, R.color.desktop_disk_full_text_color);
        secondaryTextColor = ContextCompat.getColor(context, R.color.main_secondary_text);
    }

    @Override
    public com.velvatra.esfile.fileexplorer.remote.StorageLocation getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is rebuilt.
        return position;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        if (viewMode == 2) {
            // Reassigns the whole list and then notifies, so getCount and getItem see the new
            // roots on the next pass.
            items = diskManager.buildRootList();
        } else {
            items = diskManager.buildBasicRootList();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            if (viewMode == 1) {
                itemView = inflater.inflate(R.layout.desktop_simple_item, null);
            } else {
                itemView = inflater.inflate(R.layout.desktop_item, null);
            }
        }

        TextView name = (TextView) itemView.findViewById(R.id.name);
        TextView info = (TextView) itemView.findViewById(R.id.info);
        ImageView icon = (ImageView) itemView.findViewById(R.id.icon);

        com.velvatra.esfile.fileexplorer.remote.StorageLocation loc = getItem(position);
        name.setText(loc.getLabel(context));

        StorageLocation type = loc.getType();

        icon.setImageDrawable(LocationIcons.getShapeDrawable(context, type, null));
        // The short form of the label is tried first. If it wraps past one line, the variant built
        // with the flag set to true replaces it.
        info.setText(diskManager.getRootLabel(loc, false));
        if (info.getLineCount() > 1)
            info.setText(diskManager.getRootLabel(loc, true));


        boolean hasFull = false;
        if (diskManager.hasProgress(loc)) {
            // Only locations that report progress can be marked full. They are full once the
            // progress reaches StorageVolumes.getStorageFullThreshold.
            if (diskManager.getProgress(loc) >= StorageVolumes.getStorageFullThreshold(context)) {
                hasFull = true;
            }
        }

        // Use the warning color once the progress reaches the limit
        if (hasFull) {
            info.setTextColor(fullTextColor);
        } else {
            // Set in both branches because rows are recycled; a reused row would otherwise keep
            // the warning color.
            info.setTextColor(secondaryTextColor);
        }
        return itemView;
    }

    @Override
    public boolean isEnabled(int position) {
        // The position may no longer exist after setViewMode swaps in a shorter list.
        com.velvatra.esfile.fileexplorer.remote.StorageLocation loc;
        try {
            loc = getItem(position);
        } catch (IndexOutOfBoundsException e) {
            // Item no longer in the list; treat it as enabled
            return true;
        }
        // An SD card row is disabled only when the recycle bin is unavailable and no SD card
        // fallback is needed. Every other case defers to BaseAdapter, which enables all rows.
        if (loc.getType() == StorageLocation.SDCARD) {
            if (!LocalManager.getInstance().isRecycleBinAvailable()
                    && !LocalManager.getInstance().isSdcardFallbackNeeded())
                return false;
        }
        return super.isEnabled(position);
    }
}
