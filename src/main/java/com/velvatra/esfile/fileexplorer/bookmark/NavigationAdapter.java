/*
 * Supplies the navigation drawer list: fixed storage entries first, then, if there are any recent
 * bookmarks, a separator row followed by those bookmarks from BookmarkManager2. StorageLoadTask
 * computes usage percentages and recycle bin sizes in the background. Its completion rebuilds the
 * fixed entries, prunes unavailable bookmarks and refreshes the rows. onChanged copies the
 * manager's list into recentItems. The row buttons and popup menu call back into the manager to
 * pin, touch or remove a bookmark and then redraw.
 */
package com.velvatra.esfile.fileexplorer.bookmark;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.StorageVolumes;
import com.velvatra.esfile.fileexplorer.activity.ExplorerActivity;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.storage.TintUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As a ChangeListener it rebuilds only the recent part of the list; the fixed part changes when
 * buildFixedItems runs.
 */
public class NavigationAdapter extends BaseAdapter implements BookmarkManager2.ChangeListener
{
    private ExplorerActivity activity;
    private List<Bookmark> fixedItems;
    private List<Bookmark> recentItems;
    /**
     * Usage percent per storage location, cleared and refilled by StorageLoadTask off the main
     * thread, hence the concurrent map; a missing key hides that row's bar and percentage.
     */
    private Map<com.velvatra.esfile.fileexplorer.remote.StorageLocation, Float> storageUsage = new ConcurrentHashMap<>();
    private BookmarkManager2 bookmarkManager;
    /**
     * Both size fields start at zero, so until the first load finishes hasNoUsage is true and the
     * recycle bin card appears only when the preference shows it.
     */
    private long recycleBinSize = 0L;
    private long otherUsage = 0L;
    private boolean showHome;

    public NavigationAdapter(ExplorerActivity activity, BookmarkManager2 bm , boolean showHome) {
        this.activity = activity;
        this.bookmarkManager = bm;
        this.fixedItems = new ArrayList<>();
        this.recentItems = new ArrayList<>();
        this.showHome = showHome;
        buildFixedItems();
        refreshRecent();
        reloadUsage();
    }

    @Override
    public void onChanged() {
        // Copies the manager's bookmarks so the rows change only when the adapter refreshes, not
        // mid-layout.
        refreshRecent();
        notifyDataSetChanged();
    }

    private void refreshRecent() {
        recentItems.clear();
        recentItems.addAll(bookmarkManager.getBookmarks());
    }



    /**
     * value is a percentage for a bar whose max is 100. At or above getStorageFullThreshold the bar is
     * red, otherwise blue. It uses tint lists when tinting is enabled and a color filter
     * otherwise.
     */
    static void applyUsageTint(Context context ,ProgressBar barView ,float value ) {
        // The cast truncates, so 87.9 fills 87 of the 100 steps.
        barView.setProgress((int)value);
        barView.setVisibility(View.VISIBLE);
        if (value >= StorageVolumes.getStorageFullThreshold(context)) {
            if (AppSettings.isTintEnabled()) {
                TintUtils.setProgressTint(barView, ColorStateList.valueOf(0xffd32f2f));
                TintUtils.setTrackTint(barView, ColorStateList.valueOf(0xffffcdd2));
            } else {
                barView.getProgressDrawable().setColorFilter(0xffd32f2f, PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (AppSettings.isTintEnabled()) {
                TintUtils.setProgressTint(barView, ColorStateList.valueOf(0xff3c87ee));
                TintUtils.setTrackTint(barView, ColorStateList.valueOf(0xffb1d0f3));
            } else {
                barView.getProgressDrawable().setColorFilter(0xff3c87ee, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    /**
     * Order of entries: optional home, main storage, the SD card entry when the recycle bin is
     * available, each available SD card volume, system when enabled, and the recycle bin card when
     * shown or when either size is non-zero.
     */
    private void buildFixedItems() {
        fixedItems.clear();

        if (showHome) {
            fixedItems.add(Bookmark.forLocation(activity, StorageLocation.HOME));
        }

        fixedItems.add(Bookmark.forLocation(activity, StorageLocation.MAINSTORAGE));

        if (LocalManager.getInstance().isRecycleBinAvailable()) {
            fixedItems.add(Bookmark.forLocation(activity, StorageLocation.SDCARD));
        }

        final List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> sdcardVolumes = LocalManager.getInstance().getAvailableSdcardVolumes();
        if (sdcardVolumes != null) {
            for (com.velvatra.esfile.fileexplorer.remote.StorageLocation sdcardVolume : sdcardVolumes) {
                fixedItems.add(Bookmark.forVolume(activity, sdcardVolume));
            }
        }
        if (UserPrefs.isShowSystem(activity)) {
            fixedItems.add(Bookmark.forLocation(activity, StorageLocation.SYSTEM));
        }
        if (UserPrefs.isShowRecycleBin(activity) || !hasNoUsage()) {
            fixedItems.add(Bookmark.forLocation(activity, StorageLocation.RECYCLE_BIN_CARD));
        }
    }

    @Override
    public int getCount() {
        // With no recent bookmarks the separator is omitted too; otherwise 3 fixed and 2 recent
        // give 6 rows, with the separator at 3 and rows 4 and 5 mapping to recent items 0 and 1.
        if (recentItems.size() == 0) {
            return fixedItems.size();
        }
        return fixedItems.size() + recentItems.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        if (i < fixedItems.size()) {
            return fixedItems.get(i);
        } else if (i == fixedItems.size()) {
            return null;
        } else {
            return recentItems.get(i - fixedItems.size() - 1);
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Type 1 is a fixed storage row, 0 the separator and 2 a recent bookmark; convertView is
        // reused only within its type, so the holder casts in getView match the inflated layout.
        return 3;
    }

    /**
     * Cached in each row's tag so a reused row skips the findViewById lookups.
     */
    public static class OpenedItemHolder {
        ImageView icon;
        TextView name;
        TextView description;
        TextView path;
        ImageView button;
    }

    public static class FixedItemHolder {
        ImageView icon;
        TextView name;
        TextView description;
        ProgressBar progressBar;
        View textContainer;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < fixedItems.size()) {
            return 1;
        } else if (position == fixedItems.size()) {
            return 0;
        } else {
            return 2;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == 2) {
            final OpenedItemHolder holder;
            if (view != null) {
                holder = (OpenedItemHolder) view.getTag();
            } else {
                view = LayoutInflater.from(activity).inflate(R.layout.nav_opened_list_item, parent, false);
                holder = new OpenedItemHolder();

                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.description = (TextView) view.findViewById(R.id.description);
                holder.path = (TextView) view.findViewById(R.id.path);
                holder.button = (ImageView) view.findViewById(R.id.button);

                view.setTag(holder);
            }

            final Bookmark bookmark = (Bookmark) getItem(position);
            holder.icon.setImageResource(LocationIcons.getSmallIconRes(bookmark.getCategory(),null));
            String name = StorageLocation.getStorageDescription(activity,bookmark.getLocation());
            String label = StorageLocation.getStorageLabel(activity,bookmark.getLocation());
            holder.name.setText(name);
            if (label != null) {
                holder.description.setText("(" + label + ")");
                holder.description.setVisibility(View.VISIBLE);
            } else {
                holder.description.setVisibility(View.GONE);
            }

            String path = bookmark.getPath();
            // The path line is hidden for null, empty or root paths.
            if (path == null || "".equals(path) || "/".equals(path)) {
                holder.path.setVisibility(View.GONE);
            } else {
                holder.path.setText(bookmark.getPath());
                holder.path.setVisibility(View.VISIBLE);
            }
            holder.button.setVisibility(View.VISIBLE);
            // For a pinned bookmark the button calls touch, which replaces the pin with the
            // current time; for an unpinned one it opens the context menu.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (bookmarkManager.isPinned(bookmark)) {
                        bookmarkManager.touch(bookmark);
                        NavigationAdapter.this.notifyDataSetChanged();
                    } else {
                        showContextMenu(bookmark,holder.button);
                    }
                }
            });
            if (bookmark.getTimestamp()==-5L){
                holder.button.setImageResource(R.drawable.ic_pin_accent);
            }else {
                holder.button.setImageResource(R.drawable.ic_list_more_vert);
            }
        } else if (viewType == 0) {
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.nav_separator, parent, false);
            }
        } else {
            final FixedItemHolder holder;
            if (view != null) {
                holder = (FixedItemHolder) view.getTag();
            } else {
                view = LayoutInflater.from(activity).inflate(R.layout.nav_fixed_list_item, parent, false);
                holder = new FixedItemHolder();

                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.description = (TextView) view.findViewById(R.id.description);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                holder.textContainer = view.findViewById(R.id.text_container);

                view.setTag(holder);
            }
            Bookmark bookmark = (Bookmark) getItem(position);

            String fileSize;
            // The recycle bin card shows a full or empty icon depending on whether recycleBinSize
            // is above zero, and its description is that size in short form; other rows show the
            // usage percentage when known.
            if (bookmark.getCategory() == StorageLocation.RECYCLE_BIN_CARD) {
                if (recycleBinSize > 0) {
                    holder.icon.setImageResource(R.drawable.icon_recycle_bin_full_s);
                } else {
                    holder.icon.setImageResource(R.drawable.icon_recycle_bin_s);
                }
            }else {
                holder.icon.setImageResource(LocationIcons.getSmallIconRes(bookmark.getCategory(),null));
            }
            String name = StorageLocation.getStorageDescription(activity,bookmark.getLocation());
            holder.name.setText(name);
            holder.progressBar.setMax(100);
            final Float usage = storageUsage.get(bookmark.getLocation());
            if (usage != null) {
                // Recycled rows may still carry the other state, so padding and bar visibility are
                // set on both branches: 5 dp top padding with the bar, none without.
                holder.textContainer.setPadding(0, DisplayUtils.dpToPx(activity, 5), 0, 0);
                applyUsageTint(activity,holder.progressBar,usage);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.textContainer.setPadding(0, 0, 0, 0);
            }
            if (bookmark.getCategory() == StorageLocation.RECYCLE_BIN_CARD) {
                fileSize = FileUtils.formatShortFileSize(activity, recycleBinSize);
            } else {
                if (usage != null) {
                    fileSize = DisplayUtils.formatPercent(usage);
                } else {
                    fileSize = null;
                }
            }
            if (fileSize != null) {
                holder.description.setText(fileSize);
                holder.description.setVisibility(View.VISIBLE);
            } else {
                holder.description.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the separator row is disabled; areAllItemsEnabled returns false so the list asks
        // isEnabled for each row.
        if (position == fixedItems.size()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean hasNoUsage() {
        return recycleBinSize == 0 && otherUsage == 0;
    }

    /**
     * The work in doInBackground runs off the main thread, and onPostExecute applies the results
     * on it, so fixedItems changes only there.
     */
    class StorageLoadTask extends BackgroundTask<Void, Void, Void> {
        StorageLoadTask() {
            super(TaskPriority.NORMAL);
        }

        private void putUsage(com.velvatra.esfile.fileexplorer.remote.StorageLocation location) {
            float usage = LocalManager.getInstance().getUsagePercent(location);
            storageUsage.put(location,usage);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Clearing first drops volumes that are no longer available; a redraw during the load
            // shows those rows without bars.
            storageUsage.clear();

            putUsage(com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION);
            if (LocalManager.getInstance().isRecycleBinAvailable()) {
                putUsage(com.velvatra.esfile.fileexplorer.remote.StorageLocation.SDCARD_LOCATION);
            }

            final List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> sdcardVolumes = LocalManager.getInstance().getAvailableSdcardVolumes();
            if (sdcardVolumes != null) {
                for (com.velvatra.esfile.fileexplorer.remote.StorageLocation sdcardVolume : sdcardVolumes) {
                    putUsage(sdcardVolume);
                }
            }

            // recycleBinSize sets the recycle bin icon and text; both values feed hasNoUsage,
            // which buildFixedItems reads in onPostExecute.
            recycleBinSize = LocalManager.getInstance().getRecycleBinUsedBytes(null);
            otherUsage = LocalManager.getInstance().getRecycleBinSize(null);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Rebuilding here lets the recycle bin card appear once sizes are known; removeInvalid
            // notifies listeners only when it removes something, so the explicit refresh covers
            // the unchanged case.
            buildFixedItems();
            bookmarkManager.removeInvalid();
            refreshRecent();
            notifyDataSetChanged();
        }
    }

    public void reloadUsage() {
        // Each call starts a new task, as the constructor does once.
        new StorageLoadTask().execute();
    }

    public void showContextMenu(final Bookmark bookmark, View anchor) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(anchor.getContext(), R.style.ContextPopupMenu);
        PopupMenu popup = new PopupMenu(contextThemeWrapper, anchor);
        popup.getMenuInflater().inflate(R.menu.context_lastvisited, popup.getMenu());
        // The settings entry shows only for USB-mount or document categories, and it opens
        // settings for the bookmark's location.
        final MenuItem item = popup.getMenu().findItem(R.id.menu_settings);
        if (StorageLocation.isUsbMountOrDocument(bookmark.getCategory())) {
            item.setVisible(true);
        }else{
            item.setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every click is consumed by returning true; remove and pin redraw the rows
                // directly as well as through any manager notification.
                final int i = item.getItemId();
                if (i == R.id.menu_settings) {
                    activity.openSettings(bookmark.getLocation());
                } else if (i == R.id.menu_remove) {
                    bookmarkManager.removeBookmark(bookmark);
                    notifyDataSetChanged();
                } else if (i == R.id.menu_pin) {
                    bookmarkManager.pin(bookmark);
                    notifyDataSetChanged();
                }
                return true;
            }
        });
        popup.show();
    }
}
