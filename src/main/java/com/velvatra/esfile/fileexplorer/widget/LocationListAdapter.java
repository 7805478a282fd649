/*
 * Offers fixed lists of storage locations for a selection dialog, one factory for cloud services
 * and one for local-network protocols. Each LocationItem works out its display label once, when it
 * is built, and getView shows that label with a 32dp icon from LocationIcons on its left.
 * Positions act as ids, and the list handed to the constructor is used as given.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.cache.DensityBitmapCache;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends BaseAdapter {

    public static class LocationItem {
        public StorageLocation type;
        public String label;
        /**
         * Carries an option per location type. For FTP it selects between the plain and secure
         * labels.
         */
        public Object extra;

        LocationItem(Context context, StorageLocation type, Object extra) {
            this.type = type;
            this.extra = extra;
            if (type == StorageLocation.FTP) {
                // The check is by identity with Boolean.FALSE. Any other extra, null included,
                // gives the FTPS label, while the local-network factory passes Boolean.FALSE and
                // gets plain FTP.
                if (extra == Boolean.FALSE) {
                    label = context.getString(R.string.location_ftp);
                } else {
                    label = context.getString(R.string.location_ftps);
                }
            } else {
                label = type.getLabel(context);
            }
        }
    }

    private Context context;
    private List<LocationItem> items;

    public LocationListAdapter(Context context, List<LocationItem> list) {
        this.context = context;
        this.items = list;
    }

    /* factory method to create adapters */
    public static LocationListAdapter createCloudAdapter(Context context) {
        List<LocationItem> items = new ArrayList<>();
        items.add(new LocationItem(context, StorageLocation.DROPBOX, null));
        items.add(new LocationItem(context, StorageLocation.GOOGLEDRIVE, null));
        items.add(new LocationItem(context, StorageLocation.ONEDRIVE, null));
        // Box is listed only when AppSettings.isBoxSupported is true, so the cloud list's
        // positions shift by one after it.
        if (AppSettings.isBoxSupported())
            items.add(new LocationItem(context, StorageLocation.BOX, null));
        items.add(new LocationItem(context, StorageLocation.NEXTCLOUD, null));
        items.add(new LocationItem(context, StorageLocation.YANDEX, null));

        return new LocationListAdapter(context, items);
    }

    public static LocationListAdapter createLocalNetworkAdapter(Context context) {
        List<LocationItem> items = new ArrayList<>();
        items.add(new LocationItem(context, StorageLocation.LOCAL_NETWORK, null));
        items.add(new LocationItem(context, StorageLocation.SMB, null));
        items.add(new LocationItem(context, StorageLocation.FTP, Boolean.FALSE));
        items.add(new LocationItem(context, StorageLocation.SFTP, null));
        items.add(new LocationItem(context, StorageLocation.WEBDAV, null));
        return new LocationListAdapter(context, items);
    }

    @Override
    public LocationItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids; both factory lists are fixed once built.
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextView textView;
        // A recycled row is assumed to be the TextView that this method inflated.
        if (convertView != null) {
            textView = (TextView) convertView;
        } else {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            textView = (TextView) inflater.inflate(R.layout.select_dialog_item_material, parent, false);
        }

        LocationItem item = getItem(position);
        textView.setText(item.label);

        Drawable icon = DensityBitmapCache.loadDensityDrawable(context, LocationIcons.getSmallIconRes(item.type, null));
        int size = DisplayUtils.dpToPx(context, 32);
        // setCompoundDrawables draws nothing unless bounds are set, so the icon is sized to 32dp
        // square here instead of keeping its density-dependent size.
        icon.setBounds(0, 0, size, size);

        textView.setCompoundDrawables(icon, null, null, null);
        textView.setCompoundDrawablePadding(DisplayUtils.dpToPx(context, 12));

        return textView;
    }
}
