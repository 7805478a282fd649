/*
 * Lists FileRecord entries as rows with a storage-type icon, name and path, and reports row
 * selections by position through OnItemSelectedListener. setItems swaps in the given list and
 * notifies observers so the list redraws. The list is held as passed, and getItemId is just the
 * position. Selection is wired only when a listener exists: through the row's checkbox when the
 * adapter is checkable, and through the icon when accessibility mode is on.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class NetworkItemAdapter extends BaseAdapter {
    /**
     * Starts as an empty list, so getCount is 0 until setItems is called.
     */
    private List<FileRecord> items;
    private Context mContext;
    private OnItemSelectedListener listener;
    private boolean checkable;

    public NetworkItemAdapter(Context context, OnItemSelectedListener listener, boolean checkable) {
        mContext = context;
        this.listener = listener;
        items = new ArrayList<>();
        this.checkable = checkable;
    }

    @Override
    public FileRecord getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItems(List<FileRecord> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with no parent, so layout parameters on its root are not
            // applied.
            view = vi.inflate(R.layout.network_item, null);
        }

        FileRecord network = items.get(position);

        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        icon.setImageResource(LocationIcons.getSmallIconRes(network.getStorage().getType(), null));

        TextView name = (TextView)view.findViewById(R.id.name);
        name.setText(network.getName());

        TextView description = (TextView)view.findViewById(R.id.description);
        description.setText(network.getPath());

        // The checkbox is looked up as optional. It is made visible only when a listener is set,
        // the adapter is checkable and the layout contains it.
        View checkbox = view.findViewById(R.id.checkbox);
        if (listener != null) {
            if (checkable && checkbox != null) {
                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemSelected(position);
                    }
                });
                checkbox.setVisibility(View.VISIBLE);
            }
            // In accessibility mode the icon gets a select description and acts as a second way to
            // select the same position.
            if (UserPrefs.isAccessibilityMode()) {
                icon.setContentDescription(mContext.getString(R.string.menu_select));
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemSelected(position);
                    }
                });
            }
        }
        return view;
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(int position);
    }
}
