/*
 * Shows a list of FileItem entries as rows or grid cells, with a layout and binding rules picked
 * by an integer view mode. getView inflates the layout for the current mode and binds through
 * ViewHolder.bind. That runs applyDimensions, then bindIconAsync only when the row's path changes,
 * then bindDetails on every call. When a folder's child count or a quick-access title is not known
 * yet, a DetailLoadTask fetches it off the main thread and writes it back only if the row still
 * shows that path. The list scans, clear and addAll share one lock, and setSuspended(false)
 * triggers a redraw that queues any icon loads held back while suspended.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.cache.DensityBitmapCache;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.network.NetworkMonitor;
import com.velvatra.esfile.fileexplorer.pkginfo.AppInfoHelper;
import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;
import com.velvatra.esfile.fileexplorer.remote.AppCacheScanner;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.IconInfoFactory;
import com.velvatra.esfile.fileexplorer.remote.LocalFileInfo;
import com.velvatra.esfile.fileexplorer.remote.MediaTypeResolver;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.remote.RecycleBin;
import com.velvatra.esfile.fileexplorer.thumbnail.IconLoader;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileItem> {
    /**
     * Tint lists for the playback equalizer sub-icon, held statically so they are resolved only by
     * the first adapter constructed in the process.
     */
    static private ColorStateList notPlayingColors;
    static private ColorStateList playingColors;

    private FileSource fileViewState;
    private IconLoader iconManager;

    /**
     * Chooses the layout in getLayoutRes, the view lookups in initViews and the branches in
     * bindDetails; 0, 1 and 20 use list rows, 2 a grid, 10 a media list, 3 a search row, and 12
     * and 16 a media grid.
     */
    private int viewMode;
    /**
     * Written by setIconSize; ViewHolder compares it with its cachedViewMode, and a value of 4
     * makes isSmallLayout pick the *_large dimension resources.
     */
    private int sortMode;
    /**
     * When true, rows show size bars and, in mode 0, a percentage of totalSize; set by
     * setSizeTotals and cleared by clearSizes.
     */
    private boolean sizeMode;
    private OnItemCheckListener checkListener;
    private int highlightColor;
    private Context context;
    private String searchText;
    /**
     * When true, each row computes sizeValue; markSizeShown can turn this on without turning on
     * sizeMode.
     */
    private boolean sizeShown = false;
    private boolean showPath = false;
    private boolean checkable = false;

    /**
     * While true, bindDetails skips queuing icon loads and pending folder thumbnails.
     */
    private boolean suspended;

    private boolean showHidden;
    private boolean showSdCard;

    /**
     * Padding applied to folder thumbnail views: 1dp in thumbnail modes 10, 12 and 16, otherwise
     * 0.
     */
    private int iconPadding;

    /**
     * Sum of sizes for the whole list; divisor for the second size-bar layer and the mode 0
     * percentage.
     */
    private long totalSize;
    /**
     * Size of the containing folder; divisor for the first size-bar layer.
     */
    private long totalSizeLimit;

    private StorageLocation category;
    private boolean showSectionHeaders;
    /**
     * True only for main storage and library locations; without it no folder-type overlay icon is
     * loaded.
     */
    private boolean showFolderIcons;

    /**
     * Guards the list scans below together with clear and addAll, so a scan does not see the list
     * change between getCount and getItem.
     */
    private Object lock = new Object();

    public FileListAdapter(Context context, List<FileItem> items, FileSource fileViewState,
            IconLoader iconManager, int mode, OnItemCheckListener checkListener, boolean checkable) {
        super(context, 0, items);

        this.context = context;

        this.fileViewState = fileViewState;
        this.iconManager = iconManager;

        this.checkListener = checkListener;
        this.checkable = checkable;

        category = fileViewState.getLocation();
        // Read once here, so a location change on fileViewState after construction does not change
        // which rows get folder overlay icons.
        showFolderIcons = StorageLocation.isMainStorage(category)
                || StorageLocation.isLibraryType(category);

        if (notPlayingColors == null) {
            notPlayingColors = ContextCompat.getColorStateList(context, R.color.music_icon_not_playing);
            playingColors = ContextCompat.getColorStateList(context, R.color.music_icon_playing);
        }

        // Rows of the NEW_FILES location are grouped under date headers; getLayoutRes then picks
        // the list layout with a section header.
        if (category == StorageLocation.NEW_FILES) {
            showSectionHeaders = true;
        } else {
            showSectionHeaders = false;
        }

        ContextCompat.getColor(getContext(), R.color.shape_invert);

        // Runs last because setViewMode reads getContext for the padding and notifies observers,
        // which needs the superclass initialised.
        setViewMode(mode);
    }

    /**
     * Picks the main icon for a row. With loadIcon set, thumbnail modes get a media thumbnail for
     * the item's location, and other modes get the item icon with a flag for a non-empty folder,
     * where any childCount other than 0, including -1, counts as non-empty. Without loadIcon,
     * modes 10, 12 and 16 wrap the item's own icon in a 4dp or 8dp inset.
     */
    private Drawable getIconDrawable(FileItem item, boolean loadIcon, int childCount) {
        Drawable icon;
        if (loadIcon) {
            if (isThumbnailMode(viewMode)) {
                icon = LocationIcons.getMediaThumbnail(getContext(), item.getLocation());
            } else {
                icon = LocationIcons.getItemIcon(getContext(), item, childCount != 0, isGridMode());
            }
        } else {
            if (viewMode == 2) {
                icon = item.getIcon(getContext());
            } else if (viewMode == 10) {
                icon = new InsetDrawable(item.getIcon(getContext()), DisplayUtils.dpToPx(
                        getContext(), 4));
            } else if (viewMode == 12 || viewMode == 16) {
                icon = new InsetDrawable(item.getIcon(getContext()), DisplayUtils.dpToPx(
                        getContext(), 8));
            } else {
                icon = item.getIcon(getContext());
            }
        }
        return icon;
    }

    private boolean isThumbnailMode(int mode) {
        return mode == 10
                || mode == 12
                || mode == 16;
    }

    /**
     * Returns 0 for modes not listed, which getView then passes to the inflater. Mode 3 also turns
     * on showPath here, before getView builds the ViewHolder, so initViews makes the path line
     * visible.
     */
    private int getLayoutRes() {
        int layoutId;
        if (viewMode == 0 || viewMode == 1 || viewMode == 20) {
            if (showSectionHeaders) {
                layoutId = R.layout.filelist_item_with_section;
            } else {
                layoutId = R.layout.filelist_item;
            }
        } else if (viewMode == 2) {
            layoutId = R.layout.filegrid_item;
        } else if (viewMode == 10) {
            layoutId = R.layout.file_media_list_item;
        } else if (viewMode == 3) {
            layoutId = R.layout.searchlist_item;
            setShowPath(true);
        } else if (viewMode == 12 || viewMode == 16) {
            layoutId = R.layout.file_media_grid_item;
        } else {
            layoutId = 0;
        }
        return layoutId;
    }

    /**
     * Turns off both size flags and zeroes the divisors; the next bind then sets both bar levels
     * to 0 and stops computing per-row sizes.
     */
    public void clearSizes() {
        sizeMode = false;
        sizeShown = false;
        totalSize = 0;
        totalSizeLimit = 0;
    }

    /**
     * Case-insensitive prefix search that wraps around: it checks firstPosition to the end, then 0
     * up to firstPosition. With 5 items and firstPosition 3, the order is 3, 4, 0, 1, 2. A
     * negative start is clamped to 0, and -1 means no name matched.
     */
    public int findPosition(int firstPosition, String searchText) {
        if (firstPosition < 0) {
            firstPosition = 0;
        }

        synchronized (lock) {
            for (int i = firstPosition; i < getCount(); i++) {
                String name = getItem(i).getName();
                if (name != null && name.toLowerCase().startsWith(searchText.toLowerCase())) {
                    return i;
                }
            }

            for (int i = 0; i < firstPosition && i < getCount(); i++) {
                String name = getItem(i).getName();
                if (name != null && name.toLowerCase().startsWith(searchText.toLowerCase())) {
                    return i;
                }
            }
        }

        return -1;
    }

    public int getSortMode() {
        return sortMode;
    }

    /**
     * Looks for another item whose path is the given path with its extension replaced by one from
     * MediaTypeResolver.getMediaExtensions. For "/m/clip.srt" the base is "/m/clip", and a list
     * item "/m/clip.mp4" is returned if "mp4" is in that list. The startsWith test skips the
     * extension loop for paths that cannot match.
     */
    public FileItem findSibling(FileItem item) {
        final String itemPath = item.getPath();
        synchronized (lock) {
            String nameBase = PathUtils.stripExtensionInPath(itemPath);

            for (int i = 0; i < getCount(); i++) {
                FileItem testItem = getItem(i);

                if (!testItem.getPath().startsWith(nameBase)) {
                    continue;
                }

                for (String ex : MediaTypeResolver.getMediaExtensions()) {
                    String sibName = nameBase + "." + ex;
                    if (testItem.getPath().equals(sibName)) {
                        return testItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list of items that MediaTypeResolver accepts, in adapter order, built under
     * the lock.
     */
    public ArrayList<FileItem> getMediaItems() {
        ArrayList<FileItem> mediaItems = new ArrayList<>();

        synchronized (lock) {
            for (int i = 0; i < getCount(); i++) {
                FileItem item = getItem(i);
                if (MediaTypeResolver.isMediaItem(item, true)) {
                    mediaItems.add(item);
                }
            }
        }

        return mediaItems;
    }

    /**
     * Snapshot of the current items in a new list, so callers can iterate it while the adapter
     * changes.
     */
    public ArrayList<FileItem> copyItems() {
        synchronized (lock) {
            ArrayList<FileItem> newList = new ArrayList<FileItem>();
            for (int i = 0; i < getCount(); i++) {
                newList.add(getItem(i));
            }
            return newList;
        }
    }

    public IconLoader getIconManager() {
        return iconManager;
    }

    /**
     * Path match per item: case-insensitive for items whose location is searchable, exact
     * otherwise.
     */
    public boolean containsName(String filename) {
        synchronized (lock) {
            for (int i = 0; i < getCount(); i++) {
                String itemPath = getItem(i).getPath();
                if (getItem(i).getLocation().isSearchable()) {
                    if (itemPath.equalsIgnoreCase(filename)) {
                        return true;
                    }
                } else {
                    if (itemPath.equals(filename)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * listSize becomes the divisor for each row's share of the list, and folderSize the divisor
     * for its share of the folder; both are read during the next bind.
     */
    public void setSizeTotals(long listSize, long folderSize) {
        sizeMode = true;
        sizeShown = true;
        totalSize = listSize;
        totalSizeLimit = folderSize;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
    }

    public void setIconSize(int iconSize) {
        this.sortMode = iconSize;
    }

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    /**
     * Changing the mode alters padding and binding at once, but views inflated earlier keep the
     * layout and view lookups they were built with, because initViews runs only when a row is
     * inflated.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;

        if (isThumbnailMode(viewMode)) {
            this.iconPadding = DisplayUtils.dpToPx(getContext(), 1);
        } else {
            this.iconPadding = DisplayUtils.dpToPx(getContext(), 0);
        }

        notifyDataSetChanged();
    }

    public void setShowSdCard(boolean showSdCard) {
        this.showSdCard = showSdCard;
    }

    /**
     * Only resuming notifies, so rows rebound then queue the icon loads that bindDetails skipped
     * while suspended.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (!suspended) {
            notifyDataSetChanged();
        }
    }

    public void markSizeShown() {
        sizeShown = true;
    }

    /**
     * Background fetch for a row: the title of a quick-access entry, and the child count or size
     * of a virtual entry whose count is not known yet. The results stay on the LocalFileInfo, and
     * onPostExecute rebinds the row from it.
     */
    static class DetailLoadTask extends BackgroundTask<Void, Void, Void> {
        ViewHolder holder;
        LocalFileInfo item;
        String label;
        /**
         * Passed to loadChildCount; bindDetails supplies the adapter's showHidden flag here.
         */
        boolean countChildren;
        boolean loadTitle;
        boolean loadDetails;

        DetailLoadTask(ViewHolder holder, StorageLocation location, LocalFileInfo item,
                boolean countChildren, boolean loadTitle, boolean loadDetails) {
            super(BackgroundTask.TaskPriority.HIGH);
            this.holder = holder;
            this.item = item;
            this.countChildren = countChildren;
            this.loadTitle = loadTitle;
            this.loadDetails = loadDetails;
        }

        /**
         * Runs off the main thread. getSize's return value is discarded; bindIcon and bindName
         * later read the item again.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (loadTitle) {
                label = item.getTitle();
            }
            if (loadDetails) {
                if (item.isDirectory()) {
                    item.loadChildCount(countChildren);
                } else {
                    item.getSize();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A recycled holder may now show another path, or unbind may have cleared it, and in
            // either case the result is dropped rather than written into the wrong row.
            if (item.getPath().equals(holder.getBoundPath())) {
                if (loadTitle) {
                    holder.detailsText.setText(label);
                }
                if (loadDetails) {
                    holder.bindIcon(item);
                    holder.bindName(item);
                }
            }
        }
    }

    /**
     * Per-row state kept in the row view's tag. bindIconAsync resets icon loading when the bound
     * path changes, and bindDetails refreshes text and queues icons on every bind.
     */
    public class ViewHolder {
        private View itemView;
        private TextView pathText;
        private TextView detailsText;
        private TextView dateText;
        private TextView sizeText;
        private ImageView iconView;
        private ImageView subIconView;
        private ImageView folderIconView;
        private ImageView maskView;
        /**
         * Child count for a folder; -1 means unknown, which keeps the count out of the name and
         * size text.
         */
        private int mediaCount;
        /**
         * Size used for the bars, percentage and size text; reset to 0 whenever a new path is
         * bound.
         */
        private long sizeValue;
        private TextView dateLabel;
        private TextView nameText;
        private View dateLabelLayout;
        /**
         * Pending background fetch; it is cancelled and cleared only in bindIconAsync, so it stays
         * set after it finishes until the row gets another path.
         */
        private DetailLoadTask loadTask;
        /**
         * Path currently shown; compared by bind to skip reloading icons and by DetailLoadTask to
         * discard stale results.
         */
        private String boundPath;

        /**
         * Last sortMode applied by applyDimensions; -1 makes the first call apply sizes for any
         * sortMode other than -1.
         */
        private int cachedViewMode = -1;
        private int position;
        private boolean boundIsFile;
        private ImageView shortcutView;
        private boolean folderIconShown;
        /**
         * Folder icon keys that no app icon was found for yet in loadFolderIcon; bindDetails
         * retries them with showFolderThumbnail when not suspended, then clears this.
         */
        private IconInfoFactory.IconInfo folderIconInfo;

        private View backgroundLayer;
        private View iconContainer;
        private View selectedDescription;

        public ViewHolder(View itemView, final ViewGroup group) {
            initViews(itemView, group);
        }

        /**
         * Starts an icon load for the app matching pathKey into the overlay view, clearing the old
         * image first; does nothing if no app is found. Each key found starts its own load into
         * the same view.
         */
        private void showFolderThumbnail(String pathKey) {
            AppInfoHelper helper = AppInfoHelper.getInstance(context);
            AppItem app = helper.getAppItem(pathKey);
            if (app != null) {
                folderIconView.setImageDrawable(null);
                getIconManager().loadIcon(app, folderIconView);
                folderIconView.setVisibility(View.VISIBLE);
                folderIconView.setBackgroundDrawable(null);
                folderIconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                folderIconShown = true;
            }
        }

        /**
         * Like showFolderThumbnail, but shows the overlay only when tryLoadIcon reports success;
         * the boolean lets loadFolderIcon stop at the first key that works.
         */
        private boolean tryShowFolderThumbnail(String pathKey) {
            AppInfoHelper helper = AppInfoHelper.getInstance(context);
            AppItem app = helper.getAppItem(pathKey);
            if (app != null) {
                if (getIconManager().tryLoadIcon(app, folderIconView)) {
                    folderIconView.setBackgroundDrawable(null);
                    folderIconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    folderIconView.setVisibility(View.VISIBLE);
                    folderIconShown = true;
                    return true;
                }
            }
            return false;
        }

        /**
         * Resizes icon views only when sortMode has changed since this holder last did so, because
         * layout changes are costly on every bind. Mode 2 sizes the grid icon and overlay, modes 0
         * and 1 also set the row minimum height and file name size, and mode 10 sizes only the
         * icon container.
         */
        private void applyDimensions() {
            if (cachedViewMode != sortMode) {
                Resources res = itemView.getResources();
                cachedViewMode = sortMode;

                if (viewMode == 2) {
                    if (iconContainer != null) {
                        setViewSize(res, iconContainer, R.dimen.file_grid_icon_size_medium,
                                R.dimen.file_grid_icon_size_large);
                    }
                    if (folderIconView != null) {
                        setViewSize(res, folderIconView, R.dimen.file_grid_folder_icon_size_medium,
                                R.dimen.file_grid_folder_icon_size_large);
                        setViewTopMargin(res, folderIconView,
                                R.dimen.file_grid_folder_icon_margintop_medium,
                                R.dimen.file_grid_folder_icon_margintop_large);
                    }
                } else if (viewMode == 0 || viewMode == 1) {
                    if (iconContainer != null) {
                        setViewSize(res, iconContainer, R.dimen.file_list_icon_size_medium,
                                R.dimen.file_list_icon_size_large);
                        int minHeight;
                        float filenameSize;
                        if (isSmallLayout()) {
                            minHeight = res.getDimensionPixelSize(R.dimen.file_list_min_height_large);
                            filenameSize = res.getDimension(R.dimen.file_list_filename_size_large);
                        } else {
                            minHeight = res.getDimensionPixelSize(R.dimen.file_list_min_height_medium);
                            filenameSize = res.getDimension(R.dimen.file_list_filename_size_normal);
                        }
                        itemView.setMinimumHeight(minHeight);
                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, filenameSize);
                    }
                    if (folderIconView != null) {
                        setViewSize(res, folderIconView, R.dimen.file_list_folder_icon_size_medium,
                                R.dimen.file_list_folder_icon_size_large);
                        setViewTopMargin(res, folderIconView,
                                R.dimen.file_list_folder_icon_margintop_medium,
                                R.dimen.file_list_folder_icon_margintop_large);
                    }
                } else if (viewMode == 10) {
                    if (iconContainer != null) {
                        setViewSize(res, iconContainer,
                                R.dimen.file_media_list_icon_size_medium,
                                R.dimen.file_media_list_icon_size_large);
                    }
                }
            }
        }

        /**
         * Sets two layer levels on the row background, each in the 0 to 10000 range Drawable
         * levels use. Layer 0 is size relative to the folder and layer 1 relative to the list; for
         * size 250 and totalSizeLimit 1000, layer 0 gets 250 * 10000 / 1000 = 2500. A zero divisor
         * gives level 0. Multiplication in long happens before the int cast.
         */
        private void updateSizeLevels(long size) {
            if (backgroundLayer != null) {
                // The background is mutated so level changes do not leak to other rows that share
                // the same drawable state.
                LayerDrawable drawable = (LayerDrawable) backgroundLayer.getBackground().mutate();
                if (sizeMode) {
                    if (totalSizeLimit > 0) {
                        int level0 = (int) (size * 10000 / totalSizeLimit);
                        drawable.getDrawable(0).mutate().setLevel(level0);
                    } else {
                        drawable.getDrawable(0).setLevel(0);
                    }

                    if (totalSize > 0) {
                        int level1 = (int) (size * 10000 / totalSize);
                        drawable.getDrawable(1).setLevel(level1);
                    } else {
                        drawable.getDrawable(1).setLevel(0);
                    }
                } else {
                    drawable.getDrawable(0).setLevel(0);
                    drawable.getDrawable(1).setLevel(0);
                }
            }
        }

        /**
         * Redraws a folder's icon from its current child count, and only when the icon view has no
         * tag. A virtual entry with a count of 0 but a hidden child passes 1, so getIconDrawable
         * treats it as non-empty.
         */
        private void bindIcon(FileItem item) {
            if (item.isDirectory()) {
                mediaCount = item.getChildCount(showHidden);
                if (iconView.getTag() == null) {
                    if (mediaCount == 0 && FileUtils.isVirtualEntry(item)) {
                        if (((LocalFileInfo) item).hasHiddenChild()) {
                            iconView.setImageDrawable(getIconDrawable(item, true, 1));
                        } else {
                            iconView.setImageDrawable(getIconDrawable(item, true, mediaCount));
                        }
                    } else {
                        iconView.setImageDrawable(getIconDrawable(item, true, mediaCount));
                    }
                }
            }
        }

        /**
         * Mode 12 puts the count into the folder name, through getDisplayName. Otherwise the size
         * line gets "(n)" in mode 10, for example "(3)", or the item's size text, followed in
         * other modes by the computed folder size in parentheses when sizes are shown.
         */
        private void bindName(FileItem item) {
            if (viewMode == 12) {
                if (item.isDirectory()) {
                    nameText.setText(getHighlightedName(item));
                }
            } else if (sizeText != null) {
                if (item.isDirectory()) {
                    if (viewMode == 10) {
                        if (mediaCount >= 0) {
                            SpannableString text = new SpannableString("(" + mediaCount + ")");
                            sizeText.setText(text);
                        } else {
                            sizeText.setText("");
                        }
                    } else {
                        if (sizeShown) {
                            sizeText.setText(item.getSizeText(showHidden)
                                    + String.format(" (%s)",
                                            FileUtils.formatFileSize(getContext(), sizeValue)));
                        } else {
                            sizeText.setText(item.getSizeText(showHidden));
                        }
                    }
                } else {
                    sizeText.setText(item.getSizeText(showHidden));
                }
            }
        }

        /**
         * Called only when the bound path changes. It clears the previous row's overlay, pending
         * icon loads, background task and tag, then tries a thumbnail. Files always try one;
         * media-category folders try one and an overlay; app-cache folders try one only for cache
         * items; other folders get just the overlay. mediaCount is set to -1 until bindDetails
         * learns a count.
         */
        private void bindIconAsync(FileItem item, boolean isDirectory) {
            boundPath = item.getPath();
            boundIsFile = MediaTypeResolver.isFileItem(item);
            maskView.setVisibility(View.GONE);

            folderIconInfo = null;
            if (folderIconShown && folderIconView != null) {
                folderIconView.setVisibility(View.GONE);
                getIconManager().cancel(folderIconView);
                folderIconShown = false;
            }

            getIconManager().cancel(iconView);
            if (loadTask != null) {
                loadTask.cancel();
                loadTask = null;
            }
            iconView.setTag(null);
            sizeValue = 0;

            boolean hasThumbnail = false;
            if (!isDirectory) {
                hasThumbnail = getIconManager().loadFileIcon(item, iconView, maskView);
            } else if (StorageLocation.isMediaType(category)) {
                hasThumbnail = getIconManager().loadFileIcon(item, iconView, maskView);
                if (folderIconView != null && showFolderIcons) {
                    loadFolderIcon(item, true);
                }
            } else if (category == StorageLocation.APP_CACHES) {
                if (AppCacheScanner.isCacheItem(item)) {
                    hasThumbnail = getIconManager().loadFileIcon(item, iconView, maskView);
                }
            } else {
                if (folderIconView != null && showFolderIcons) {
                    loadFolderIcon(item, false);
                }
            }

            mediaCount = -1;

            // Without a thumbnail the row shows a type icon; folders go through the loading branch
            // with count -1, which counts as non-empty.
            if (!hasThumbnail) {
                iconView.setImageDrawable(getIconDrawable(item, isDirectory, -1));
            }

            if (item.isSymbolicLink()) {
                shortcutView.setVisibility(View.VISIBLE);
            } else {
                shortcutView.setVisibility(View.INVISIBLE);
            }

            // Hidden items are drawn at half opacity.
            setIconDimmed(iconView, item.isHidden());
        }

        /**
         * Refreshes everything except the base icon on every bind, in order: size and bars,
         * sub-icon, child count, size text, name, date header, path, mode-specific text, icon
         * queuing, and finally the background fetch. remoteLoad marks a virtual entry with an
         * unknown count whose icon and name are filled in later by DetailLoadTask.
         */
        private void bindDetails(FileItem item, int position, boolean isDirectory) {
            boolean remoteLoad = false;

            if (sizeShown) {
                if (isDirectory) {
                    // Recycled items take their own size; other folders get theirs from the
                    // CardDataSource for the item.
                    if (RecycleBin.isRecycledItem(item)) {
                        sizeValue = item.getSize();
                    } else {
                        sizeValue = CardDataSource.forItem(item).getSizeOf(item);
                    }
                } else {
                    sizeValue = item.getSize();
                }
            }
            updateSizeLevels(sizeValue);

            if (subIconView != null) {
                bindSubIcon(item, isDirectory);
            }

            boolean updateTitle = false;
            if (FileUtils.isVirtualEntry(item) && !((LocalFileInfo) item).isCountKnown()) {
                remoteLoad = true;
            } else {
                if (isDirectory) {
                    mediaCount = item.getChildCount(showHidden);
                }
            }

            // App caches and recycled items show the raw computed size instead of the item's size
            // text and never start a background count, so bindIcon and bindName are skipped for
            // them.
            if (sizeShown && item.getLocation() == StorageLocation.APP_CACHES) {
                if (sizeText != null) {
                    sizeText.setText(FileUtils.formatFileSize(getContext(), sizeValue));
                }
                remoteLoad = false;
            } else if (sizeShown && RecycleBin.isRecycledItem(item)) {
                if (sizeText != null) {
                    sizeText.setText(FileUtils.formatFileSize(getContext(), sizeValue));
                }
                remoteLoad = false;
            } else {
                if (!remoteLoad) {
                    bindIcon(item);
                    bindName(item);
                }
            }

            // Set after bindName so the name reflects the current search highlight and, in mode
            // 12, the count bindName just used.
            nameText.setText(getHighlightedName(item));

            if (showSectionHeaders && dateLabelLayout != null) {
                // A header appears on the first row and wherever the day differs from the row
                // above, so items are expected to arrive sorted by date.
                if (position == 0
                        || !isSameDay(new Date(item.getLastModified()),
                                new Date(getItem(position - 1).getLastModified()))) {
                    dateLabelLayout.setVisibility(View.VISIBLE);
                    dateLabel.setText(item.getSectionLabel());
                } else {
                    dateLabelLayout.setVisibility(View.GONE);
                }
            }

            if (showPath) {
                setPathText(getFolderPath(item));
            }

            switch (viewMode) {
                case 0:
                    // Shows the row's share of the list as a percentage: sizeValue 250 with
                    // totalSize 1000 gives "25.00%", and a totalSize of 0 gives "0.00%".
                    if (sizeMode) {
                        dateText.setText(String.format("%.2f%%",
                                (totalSize > 0 ? sizeValue * 100.0 / totalSize : 0.0)));
                    } else {
                        dateText.setText(item.getDateText());
                    }
                    break;
                case 1:
                    if (StorageLocation.isMediaType(fileViewState.getLocation())) {
                        dateText.setText(item.getDateText());
                    } else {
                        dateText.setText(item.getDateText());
                    }
                    // Quick-access virtual entries that are not special get a blank details line
                    // and a background title fetch, but only when no task is held; since loadTask
                    // stays set until the path changes, the title is requested once per bound
                    // path.
                    if (StorageLocation.isQuickAccess(item.getLocation())) {
                        if (FileUtils.isVirtualEntry(item)) {
                            if (loadTask == null) {
                                LocalFileInfo localItem = (LocalFileInfo) item;
                                if (!localItem.isSpecialEntry()) {
                                    detailsText.setText("");
                                    updateTitle = true;
                                } else {
                                    detailsText.setText(localItem.getTitle());
                                }
                            }
                        } else {
                            detailsText.setText(item.getSizeText(showHidden));
                        }
                    } else {
                        detailsText.setText("");
                    }
                    break;
                case 3:
                    dateText.setText(item.getDateText());
                    setPathText(getFolderPath(item));
                    break;
                case 10:
                    // Mode 10 shows the count line only for folders; sizeText must exist in that
                    // layout, as initViews looks it up for this mode.
                    if (isDirectory) {
                        sizeText.setVisibility(View.VISIBLE);
                    } else {
                        sizeText.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 20:
                    dateText.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            if (!isSuspended()) {
                // Icons are queued only when the tag does not already hold this item's path.
                // Folders outside media locations are queued only for app-cache items; everything
                // else is queued unless it is a media or document item and there is no network, in
                // which case the default icon is set.
                if (iconView.getTag() == null || !iconView.getTag().equals(item.getPath())) {
                    if (isDirectory
                            && !StorageLocation.isMediaType(fileViewState.getLocation())) {
                        if (fileViewState.getLocation() == StorageLocation.APP_CACHES
                                && AppCacheScanner.isCacheItem(item)) {
                            getIconManager().queueIcon(item, iconView, maskView);
                        }
                    } else {
                        if (isIconLoadable(item)) {
                            getIconManager().queueIcon(item, iconView, maskView);
                        } else {
                            getIconManager().setDefaultIcon(item, iconView, maskView);
                        }
                    }
                }

                // Folders still without a tag get the count-based icon, except virtual entries,
                // which bindIcon handles once the count is known.
                if (iconView.getTag() == null && isDirectory) {
                    if (!FileUtils.isVirtualEntry(item)) {
                        iconView.setImageDrawable(getIconDrawable(item, true, mediaCount));
                    }
                }

                // Keys that tryShowFolderThumbnail could not resolve during bindIconAsync are
                // retried with a full load now, and the list is dropped so it runs once.
                if (folderIconInfo != null && folderIconInfo.keys != null
                        && folderIconView != null) {
                    for (String pathKey : folderIconInfo.keys) {
                        showFolderThumbnail(pathKey);
                    }
                    folderIconInfo = null;
                }
            }

            // Both flags are set only for virtual entries, which this method already treats as
            // LocalFileInfo, so the cast holds for them.
            if (remoteLoad || updateTitle) {
                StorageLocation loc = fileViewState.getLocation();
                loadTask = new DetailLoadTask(this, loc, (LocalFileInfo) item, showHidden,
                        updateTitle, remoteLoad);
                loadTask.execute();
            }
        }

        /**
         * Media and document items load their icons only while the network is connected; other
         * items always can.
         */
        private boolean isIconLoadable(FileItem item) {
            return !StorageLocation.isMediaOrDocument(item.getLocation())
                    || NetworkMonitor.getInstance().isConnected();
        }

        /**
         * Compares year, month and day of month through Date's deprecated getters, which work in
         * the default time zone.
         */
        private boolean isSameDay(Date d1, Date d2) {
            return (d1.getYear() == d2.getYear()
                    && d1.getMonth() == d2.getMonth() && d1.getDate() == d2
                        .getDate());
        }

        /**
         * Mode 20 folders on an app path show the app's label, or the package name if no app is
         * found. Mode 12 folders with a known count use the media_thumbnail_name string with name
         * and count; everything else shows the plain name.
         */
        private String getDisplayName(FileItem item) {
            if (viewMode == 20 && item.isDirectory()) {
                final String absPath = PathUtils.resolvePath(item.getStorageLocation(), item.getPath(), true);
                if (AppInfoHelper.isAppPath(absPath)) {
                    String name = AppInfoHelper.extractPackageName(absPath);
                    AppInfoHelper helper = AppInfoHelper.getInstance(getContext());
                    AppItem app = helper.getAppItem(name);
                    if (app != null) {
                        name = app.getLabel();
                    }
                    return name;
                } else {
                    return item.getName();
                }
            } else if (viewMode == 12 && item.isDirectory()) {
                if (mediaCount >= 0) {
                    return getContext().getString(R.string.media_thumbnail_name, item.getName(),
                            mediaCount);
                } else {
                    return item.getName();
                }
            } else {
                return item.getName();
            }
        }

        /**
         * Marks the first case-insensitive match of searchText in the display name with a
         * background span as long as searchText. The highlight colour is resolved once, with 0
         * meaning not resolved yet.
         */
        private CharSequence getHighlightedName(FileItem item) {
            String name = getDisplayName(item);
            if (searchText != null && name != null) {
                int i = name.toLowerCase().indexOf(
                        searchText.toLowerCase());
                if (i >= 0) {
                    if (highlightColor == 0) {
                        highlightColor = ContextCompat.getColor(getContext(),
                                R.color.search_highlight_color);
                    }
                    SpannableString ss = new SpannableString(name);
                    ss.setSpan(new BackgroundColorSpan(highlightColor), i,
                            i + searchText.length(), 0);
                    return ss;
                }
            }
            return name;
        }

        /**
         * Runs once per inflated row, so every lookup reflects the viewMode, showPath and
         * checkable values current at inflation. Views missing from a layout stay null, which is
         * why later code checks sizeText, pathText and the others before use.
         */
        private void initViews(View itemView, final ViewGroup group) {
            if (showSectionHeaders) {
                dateLabelLayout = itemView.findViewById(R.id.date_label_layout);
                dateLabel = (TextView) itemView.findViewById(R.id.date_label);
            }

            this.itemView = itemView;
            this.selectedDescription = itemView.findViewById(R.id.selected_description);
            this.nameText = (TextView) itemView.findViewById(R.id.filename);

            this.iconContainer = itemView.findViewById(R.id.icon_container);
            this.iconView = (ImageView) itemView.findViewById(R.id.icon);
            this.maskView = (ImageView) itemView.findViewById(R.id.mask);
            this.folderIconView = (ImageView) itemView.findViewById(R.id.folder_icon);
            this.shortcutView = (ImageView) itemView.findViewById(R.id.shortcut);
            this.subIconView = (ImageView) itemView.findViewById(R.id.subicon);

            // Rows built on ActivatableLinearLayout show the selected description only while
            // activated.
            if(this.itemView instanceof  ActivatableLinearLayout){
                ((ActivatableLinearLayout) this.itemView).setOnActivatedListener(new ActivatableLinearLayout.OnActivatedListener() {
                    @Override
                    public void onActivated(boolean activated) {
                        if (selectedDescription != null) {
                            if (activated) {
                                selectedDescription.setVisibility(View.VISIBLE);
                            } else {
                                selectedDescription.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
            // The click listeners below read the holder's position field, which bind updates, so a
            // recycled row reports the item it shows now.
            if (checkListener != null) {
                // Only checkable adapters in modes 0 and 20 inflate the checkbox stub; the end
                // padding is hidden then, to leave room for it.
                boolean multiSelectCheckBoxMode = checkable && (viewMode == 0 || viewMode == 20);

                if (multiSelectCheckBoxMode) {
                    ViewStub stub = (ViewStub) itemView.findViewById(R.id.stub_checkbox);
                    if (stub != null) {
                        stub.inflate().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkListener.onItemCheck(position);
                            }
                        });
                    }
                    View p = itemView.findViewById(R.id.end_padding);
                    if (p != null) {
                        p.setVisibility(View.GONE);
                    }
                }

                // With the long-press preference on and outside mode 10, tapping the icon toggles
                // the check, and a long press first tells the parent FileListView before toggling.
                if (UserPrefs.isLongPressEnabled() && viewMode != 10) {
                    iconView.setContentDescription(context.getString(R.string.menu_select));
                    iconView.setOnClickListener(new ClickListener() {
                        @Override
                        public void onSingleClick(View v) {
                            checkListener.onItemCheck(position);
                        }
                    });
                    iconView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (group instanceof FileListView) {
                                ((FileListView) group).onIconLongClick();
                            }
                            checkListener.onItemCheck(position);
                            return true;
                        }
                    });
                }
            }

            // Modes 12 and 16 look up no text views besides the name, so date, details, size and
            // path stay null there and the binding code skips them.
            switch (viewMode) {
                case 0:
                case 1:
                case 20:
                    this.backgroundLayer = itemView.findViewById(R.id.background_layer);
                    this.dateText = (TextView) itemView.findViewById(R.id.file_date);
                    this.detailsText = (TextView) itemView.findViewById(R.id.file_details);
                    this.sizeText = (TextView) itemView.findViewById(R.id.file_size);
                    this.pathText = (TextView) itemView.findViewById(R.id.file_path);
                    break;
                case 10:
                    this.backgroundLayer = itemView.findViewById(R.id.background_layer);
                    this.sizeText = (TextView) itemView.findViewById(R.id.file_size);
                    break;
                case 12:
                    this.nameText.setMinLines(1);
                    this.nameText.setMaxLines(1);
                    break;
                case 16:
                    this.nameText.setMinLines(2);
                    this.nameText.setMaxLines(2);
                    break;
                case 3:
                    this.backgroundLayer = itemView.findViewById(R.id.background_layer);
                    this.dateText = (TextView) itemView.findViewById(R.id.file_date);
                    this.detailsText = (TextView) itemView.findViewById(R.id.file_details);
                    this.sizeText = (TextView) itemView.findViewById(R.id.file_size);
                    this.pathText = (TextView) itemView.findViewById(R.id.file_path);
                    break;
                default:
                    break;
            }

            if (pathText != null) {
                if (showPath) {
                    pathText.setVisibility(View.VISIBLE);
                } else {
                    pathText.setVisibility(View.GONE);
                }
            }

            if (detailsText != null) {
                if (viewMode == 1) {
                    detailsText.setVisibility(View.VISIBLE);
                } else {
                    detailsText.setVisibility(View.GONE);
                }
            }
        }

        /**
         * True only when the last applied sortMode is 4; both resize helpers then take their
         * second, *_large, resource.
         */
        private boolean isSmallLayout() {
            return cachedViewMode == 4;
        }

        private void setPathText(String string) {
            if (pathText != null) {
                pathText.setText(string);
            }
        }

        private void setIconDimmed(ImageView aIconView, boolean dimmed) {
            aIconView.setAlpha(dimmed ? 0.5f : 1f);
        }

        /**
         * Sets width and height to the same pixel size, so the view stays square.
         */
        private void setViewSize(Resources res, View view, int dimen1, int dimen2) {
            int size;
            if (isSmallLayout()) {
                size = res.getDimensionPixelSize(dimen2);
            } else {
                size = res.getDimensionPixelSize(dimen1);
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = size;
            params.width = size;
            view.setLayoutParams(params);
        }

        /**
         * Requires the view's layout params to be MarginLayoutParams, which the cast assumes.
         */
        private void setViewTopMargin(Resources res, View view, int dimen1, int dimen2) {
            int topMargin;
            if (isSmallLayout()) {
                topMargin = res.getDimensionPixelSize(dimen2);
            } else {
                topMargin = res.getDimensionPixelSize(dimen1);
            }
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
                    .getLayoutParams();
            params.topMargin = topMargin;
            view.setLayoutParams(params);
        }

        /**
         * The flag picks getFolderIcon when true and getFileIcon when false. A resource id shows
         * at once; otherwise each key is tried in order and the first that loads clears
         * folderIconInfo, and if none loads, the keys stay for bindDetails to retry.
         */
        private void loadFolderIcon(FileItem item, boolean isDirectory) {
            IconInfoFactory.IconInfo info;
            if (isDirectory) {
                info = IconInfoFactory.getFolderIcon(item);
            } else {
                info = IconInfoFactory.getFileIcon(item);
            }
            if (info != null) {
                if (info.iconRes != 0) {
                    showFolderIconRes(info.iconRes);
                } else if (info.keys != null) {
                    folderIconInfo = info;
                    for (String key : info.keys) {
                        if (tryShowFolderThumbnail(key)) {
                            folderIconInfo = null;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Sets the small badge in three steps, each able to overwrite the last. First an SD card
         * badge when showSdCard is on; then, for regular non-virtual files, a saved badge or
         * hidden; then, for media files, an equalizer for paused or playing. NONE hides the badge
         * only if neither earlier step showed one.
         */
        private void bindSubIcon(FileItem item, boolean isDirectory) {
            boolean shown = false;
            if (showSdCard) {
                if (((LocalFileInfo) item).isSdcard()) {
                    subIconView.setImageResource(R.drawable.ic_sd_card);
                    subIconView.setVisibility(View.VISIBLE);
                    shown = true;
                } else {
                    subIconView.setVisibility(View.GONE);
                }
            } else {
                subIconView.setVisibility(View.GONE);
            }
            if (!isDirectory && !FileUtils.isVirtualEntry(item)) {
                if (FileUtils.isFileUpToDate(item.getFile(), item)) {
                    subIconView.setImageResource(R.drawable.ic_save_black);
                    subIconView.setVisibility(View.VISIBLE);
                    shown = true;
                } else {
                    subIconView.setVisibility(View.GONE);
                }
            }

            if (boundIsFile) {
                com.example.android.uamp.utils.PlaybackStateHelper.PlayState playbackState = com.example.android.uamp.utils.PlaybackStateHelper.getPlayState(
                        getContext(),
                        item.getPath());
                Drawable equalizer;
                AnimationDrawable animation;
                switch (playbackState) {
                    case NONE:
                        if (!shown) {
                            subIconView.setVisibility(View.GONE);
                        }
                        break;
                    case PAUSED:
                        equalizer = DensityBitmapCache.loadDensityDrawable(getContext(),
                                R.drawable.ic_equalizer1_white_36dp);
                        equalizer = DrawableCompat.wrap(equalizer);
                        DrawableCompat.setTintList(equalizer, notPlayingColors);
                        subIconView.setVisibility(View.VISIBLE);
                        subIconView.setImageDrawable(equalizer);
                        break;
                    case PLAYING:
                        equalizer = DensityBitmapCache.loadDensityDrawable(getContext(),
                                R.drawable.ic_equalizer_white_36dp);
                        // The playing drawable must be an AnimationDrawable; the cast keeps a
                        // handle so the animation can start after wrapping for tint.
                        animation = (AnimationDrawable) equalizer;
                        equalizer = DrawableCompat.wrap(equalizer);
                        DrawableCompat.setTintList(equalizer, playingColors);
                        animation.start();
                        subIconView.setVisibility(View.VISIBLE);
                        subIconView.setImageDrawable(equalizer);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Grid mode uses the large folder-type background shape, other modes the small one.
         */
        private void showFolderIconRes(int res) {
            folderIconView.setImageResource(res);
            if (isGridMode()) {
                folderIconView.setBackgroundResource(R.drawable.bg_folder_type_shape);
            } else {
                folderIconView.setBackgroundResource(R.drawable.bg_folder_type_s_shape);
            }
            folderIconView.setVisibility(View.VISIBLE);
            folderIconShown = true;
        }

        /**
         * Clearing the path makes a running DetailLoadTask drop its result and makes the next bind
         * reload icons even for the same item.
         */
        public void unbind() {
            boundPath = null;
        }

        /**
         * The position is stored before the null check so click listeners keep the right index
         * even when there is no item to show.
         */
        public void bind(FileItem item, int position) {
            this.position = position;

            if (item == null) {
                return;
            }

            applyDimensions();

            final boolean isDirectory = item.isDirectory();

            if (boundPath == null || !boundPath.equals(item.getPath())) {
                bindIconAsync(item, isDirectory);
            }

            bindDetails(item, position, isDirectory);
        }

        public String getBoundPath() {
            return boundPath;
        }

        /**
         * Adds a trailing slash to the path PathUtils.getFilePath returns unless it is already the
         * root "/"; for example "/sdcard/Music" becomes "/sdcard/Music/".
         */
        String getFolderPath(FileItem item) {
            final String path;
            path = PathUtils.getFilePath(item);
            if ("/".equals(path)) {
                return "/";
            } else {
                return path + "/";
            }
        }
    }

    private boolean isGridMode() {
        return viewMode == 2;
    }

    /**
     * Synchronised on the same lock as the scans, so findPosition and the others never see a
     * half-cleared list.
     */
    @Override
    public void clear() {
        synchronized (lock) {
            super.clear();
        }
    }

    @Override
    public void addAll(Collection<? extends FileItem> collection) {
        synchronized (lock) {
            super.addAll(collection);
        }
    }

    /**
     * Reuses the holder stored in the view's tag when a view is recycled. An
     * IndexOutOfBoundsException during binding is reported and swallowed, so the row is returned
     * with whatever it showed before.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(getLayoutRes(), parent, false);
            holder = new ViewHolder(convertView, parent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            holder.bind(getItem(position), position);
        } catch (IndexOutOfBoundsException e) {
            ErrorReport report = Reporter.getInstance();
            report.clear();
            report.addMessage("!! INDEX OUT OF BOUND !!");
            report.attach(e);
            report.send();
        }
        return convertView;
    }

    public interface OnItemCheckListener {
        void onItemCheck(int index);
    }
}
