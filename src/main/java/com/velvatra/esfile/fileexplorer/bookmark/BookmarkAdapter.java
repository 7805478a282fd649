/*
 * Feeds a list view with saved bookmark entries, each row showing the entry's icon and path, plus
 * a location header on the first row of each run of entries that share a location. Data arrives
 * asynchronously: the constructor starts a load through the BookmarkManager singleton, and the
 * list stays empty until the listener fires. When the listener fires, the adapter optionally keeps
 * only visible entries and then refreshes the view.
 */
package com.velvatra.esfile.fileexplorer.bookmark;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter {
    private Context context;
    /**
     * Backing list read by getCount, getItem and getView; loadData either refills it in place or
     * replaces it wholesale.
     */
    private List<Bookmark> bookmarks;
    /**
     * When true, loadData copies only bookmarks whose isVisible() is true; when false it adopts
     * the loaded list as is.
     */
    private boolean filterEnabled;
    /**
     * Controls whether a header row shows a category icon or hides that image.
     */
    private boolean showLocationIcon;

    public BookmarkAdapter(Context conext, boolean filterEnable, boolean showLocationIcon) {
        this.context = conext;
        this.bookmarks = new ArrayList<>();
        this.filterEnabled = filterEnable;
        this.showLocationIcon = showLocationIcon;
        // Starts an asynchronous load, so getCount returns 0 until the callback arrives.
        loadData();
    }

    /**
     * Can be called again to reload; each call starts a new task, and whichever callback arrives
     * last decides the final contents.
     */
    public void loadData() {
        BookmarkManager.getInstance(context).loadBookmarks(new BookmarkManager.BookmarksLoadedListener() {
            @Override
            public void onBookmarksLoaded(List<Bookmark> bookmarks2) {
                if (filterEnabled) {
                    // Clearing first keeps a reload from appending duplicates to the previous
                    // results.
                    bookmarks.clear();
                    for (Bookmark bookmark : bookmarks2) {
                        if (bookmark.isVisible()) {
                            bookmarks.add(bookmark);
                        }
                    }
                } else {
                    // Takes the loaded list itself rather than a copy, so the adapter reads
                    // exactly the list the loader handed back.
                    bookmarks = bookmarks2;
                }
                // After either branch, tells the attached list view to re-query the count and
                // rows.
                notifyDataSetChanged();
            }
        });
    }

    public int getCount() {
        return this.bookmarks.size();
    }

    public Object getItem(int position) {
        return this.bookmarks.get(position);
    }

    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across reloads.
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        Bookmark bookmark = (Bookmark) getItem(position);

        // A new row is inflated only when no recycled view is offered; a recycled row keeps its
        // old state, so every branch below sets each view it touches.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.nav_historylist_item, null);
        } else {
            v = convertView;
        }

        ImageView imageView = (ImageView) v.findViewById(R.id.icon);
        imageView.setImageDrawable(bookmark.getIcon(context));

        TextView path = (TextView) v.findViewById(R.id.path);
        path.setText(bookmark.getPath());

        // The location header is shown only where the location changes from the previous item
        if (position == 0 || bookmark.getLocation() != ((Bookmark) getItem(position - 1)).getLocation()) {
            // Example: for entries with locations A, A, B, positions 0 and 2 show a header and
            // position 1 hides it; position 0 is checked first, so getItem(-1) is never reached.
            v.findViewById(R.id.location_layout).setVisibility(View.VISIBLE);
            String locationName = StorageLocation.getStorageDescription(context, bookmark
                    .getLocation());
            String label = StorageLocation.getStorageLabel(context, bookmark.getLocation());
            TextView location = (TextView) v.findViewById(R.id.location);
            location.setText(locationName);

            // The header icon is chosen by the bookmark's category, not by its location.
            if (showLocationIcon) {
                Drawable icon = LocationIcons.getLocationIcon(context, bookmark.getCategory(), false);
                ((ImageView) v.findViewById(R.id.location_icon)).setImageDrawable(icon);
                ((ImageView) v.findViewById(R.id.location_icon)).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) v.findViewById(R.id.location_icon)).setVisibility(View.GONE);
            }

            // A null label clears the text so a recycled row does not keep a previous header's
            // label.
            if (label != null) {
                ((TextView) v.findViewById(R.id.secondary_name)).setText("(" + label + ")");
            } else {
                ((TextView) v.findViewById(R.id.secondary_name)).setText("");
            }
        } else {
            // Hiding the whole header layout resets recycled rows that once showed a header.
            v.findViewById(R.id.location_layout).setVisibility(View.GONE);
        }

        return v;
    }
}
