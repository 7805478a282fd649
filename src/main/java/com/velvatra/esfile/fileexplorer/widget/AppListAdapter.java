/*
 * Shows AppItem entries as list rows (view modes 0 and 1) or grid cells (mode 2). getView inflates
 * a row only when there is no view to reuse, and stores a ViewHolder in the row's tag. The holder
 * wires the info button, the checkbox and the icon clicks once, and bind refills the row for each
 * position. updateData keeps the full list in items and the package map that bind reads.
 * ItemFilter always filters from that full list and replaces the adapter contents with the
 * matches.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.pkginfo.AppInfoHelper;
import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;
import com.velvatra.esfile.fileexplorer.thumbnail.IconLoader;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppListAdapter extends ArrayAdapter<AppItem> {

    /**
     * Tint for subIcon when the data size from the matching PackageInfo is smaller than the item's
     * own data size; normalColor is used in every other case.
     */
    private int oldColor;
    private int normalColor;

    /**
     * Holds the views of one row. position is rewritten on each bind, so the click listeners
     * created once in the constructor report the row's current position, not the one it was built
     * for.
     */
    public class ViewHolder {
        int position;
        ImageView icon;
        TextView fileName;
        LinearLayout infoLayout;
        ImageButton infoButton;
        TextView fileSize;
        TextView fileDate;
        TextView fileDetails;
        private ImageView subIcon;

        ViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.icon);
            fileName = (TextView) v.findViewById(R.id.filename);

            // The holder is built only for a newly inflated row, so each stub is inflated at most
            // once; after inflate the stub is replaced in the hierarchy and would no longer be
            // found.
            ViewStub stub = (ViewStub) v.findViewById(R.id.stub_info);
            if (stub != null) {
                infoLayout = (LinearLayout) stub.inflate();
            }

            // Lookups return null when the inflated layout lacks the view, as the grid cell may;
            // bind touches the size, date and details fields only in modes 0 and 1.
            infoButton = (ImageButton) v.findViewById(R.id.info);
            fileSize = (TextView) v.findViewById(R.id.file_size);
            fileDate = (TextView) v.findViewById(R.id.file_date);
            fileDetails = (TextView) v.findViewById(R.id.file_details);
            subIcon = (ImageView) v.findViewById(R.id.subicon);

            // The info layout and the checkbox never both show: info is visible with the click
            // listener attached only when no checkbox is added, and end padding is hidden in
            // either case.
            if (infoLayout != null) {
                // The same condition under which the block below adds the checkbox.
                if (!(checkboxListener != null && checkboxEnabled
                        && v.findViewById(R.id.stub_checkbox) != null)) {
                    infoLayout.setVisibility(View.VISIBLE);
                    infoButton.setOnClickListener(clickListener);
                    View view = v.findViewById(R.id.end_padding);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    infoLayout.setVisibility(View.GONE);
                }
            }

            if (checkboxListener != null) {
                if (checkboxEnabled) {
                    ViewStub vsCheckbox = (ViewStub) v.findViewById(R.id.stub_checkbox);
                    if (vsCheckbox != null) {
                        View viewCheckbox = vsCheckbox.inflate();
                        viewCheckbox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads the holder's position field at click time, so a recycled
                                // row toggles the item it now shows.
                                checkboxListener.onCheckboxClick(position);
                            }
                        });
                        viewCheckbox.setVisibility(View.VISIBLE);
                    }
                    View view = v.findViewById(R.id.end_padding);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // With info enabled, tapping the icon toggles the row the same way the checkbox
                // does.
                if (UserPrefs.isInfoEnabled()) {
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkboxListener.onCheckboxClick(position);
                        }
                    });
                }
            }
        }

        public void bind(AppItem info, int position) {
            this.position = position;
            // Clear the icon left from the row's previous item before asking iconLoader for this
            // one.
            icon.setImageDrawable(null);
            iconLoader.load(info, icon);

            // setting details
            fileName.setText(info.getLabel());

            // view modes 0 and 1 use the list layout
            if (viewMode == 0 || viewMode == 1) {

                // tag the info button with the item position
                if (infoButton != null) {
                    // AppListView.onClick reads this tag back as an Integer to find the item whose
                    // info was tapped.
                    infoButton.setTag(position);
                }

                fileSize.setText(info.getFormattedSize(getContext()));

                // Mode 0 puts the version name in the date field and leaves details blank. Mode 1
                // shows the formatted date there and moves the version name to details.
                if (viewMode == 0) {
                    fileDate.setText(info.getVersionName());
                    fileDetails.setText("");
                } else {
                    fileDate.setText(info.getFormattedDate(getContext()));
                    fileDetails.setText(info.getVersionName());
                }

                if (subIcon != null) {
                    // A null map or a package with no entry hides subIcon.
                    PackageInfo pkgInfo = packageInfoMap == null ? null : packageInfoMap
                            .get(info.getPackageName());

                    if (pkgInfo != null) {
                        long dataSize = AppInfoHelper.getDataSize(pkgInfo);
                        subIcon.setImageResource(R.drawable.ic_save_black);
                        subIcon.setVisibility(View.VISIBLE);
                        // For example, if the PackageInfo gives 10 MB and the item records 12 MB,
                        // the icon gets oldColor. Equal or larger sizes get normalColor.
                        if (dataSize < info.getDataSize()) {
                            ImageViewCompat.setImageTintList(subIcon, ColorStateList
                                    .valueOf(oldColor));
                        } else {
                            ImageViewCompat.setImageTintList(subIcon, ColorStateList.valueOf(normalColor));
                        }
                    } else {
                        subIcon.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Matches against items, the full list from updateData, rather than what is currently shown.
     * This lets a shorter query widen the results again.
     */
    private class ItemFilter extends android.widget.Filter {

        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // No data yet gives null values, which publishResults treats as "leave the adapter as
            // it is".
            if (items == null) {
                filterResults.values = null;
                filterResults.count = 0;
            } else if (constraint == null || constraint.length() == 0) {
                // An empty or null query restores a copy of the whole list.
                ArrayList<AppItem> newValues = new ArrayList<AppItem>(items);
                filterResults.values = newValues;
                filterResults.count = newValues.size();
            } else {
                // Case-insensitive substring match on the label. For example, "map" keeps "Street
                // Maps" and "Bitmap Tool".
                String filterString = constraint.toString().toLowerCase();
                ArrayList<AppItem> newValues = new ArrayList<AppItem>(items);
                ArrayList<AppItem> resultList = new ArrayList<AppItem>();
                for (AppItem info : newValues) {
                    if (info.getLabel().toLowerCase().contains(filterString)) {
                        resultList.add(info);
                    }
                }

                filterResults.values = resultList;
                filterResults.count = resultList.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown rows with the result; the full list in items is left untouched.
            if (results.values != null) {
                clear();
                addAll((ArrayList<AppItem>) results.values);
            }
        }
    }

    private View.OnClickListener clickListener;
    private OnCheckboxClickListener checkboxListener;
    private boolean checkboxEnabled;

    /**
     * Unfiltered list last passed to updateData; the filter's source.
     */
    List<AppItem> items;
    /**
     * Package name to PackageInfo, read by bind to decide subIcon; may be null.
     */
    Map<String, PackageInfo> packageInfoMap;
    IconLoader iconLoader;
    private int viewMode;
    Filter filter;

    public AppListAdapter(Context context, int viewMode, View.OnClickListener clickListener,
                          OnCheckboxClickListener checkboxListener, boolean checkboxEnable) {
        // Resource id 0 because getView inflates its own layout.
        super(context, 0);
        this.viewMode = viewMode;
        this.iconLoader = new IconLoader(context, null);
        this.clickListener = clickListener;
        this.checkboxListener = checkboxListener;
        this.checkboxEnabled = checkboxEnable;
        oldColor = ContextCompat.getColor(getContext(), R.color.backup_color_old);
        normalColor = ContextCompat.getColor(getContext(),
                R.color.backup_color_normal);
    }

    /**
     * Modes 0 and 1 share the list layout; mode 2 is the grid cell, and any other value returns 0.
     */
    private int getLayoutResId() {
        switch (viewMode) {
            case 0:
            case 1:
                return R.layout.filelist_item;
            case 2:
                return R.layout.filegrid_item;
            default:
                return 0;
        }
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every filter call goes through the same ItemFilter.
        if (filter == null) {
            filter = new ItemFilter();
        }

        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppItem appItem = getItem(position);
        ViewHolder holder;
        if (convertView != null) {
            // A reused view already carries its holder, set in the else branch when it was
            // inflated.
            holder = (ViewHolder) convertView.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(getLayoutResId(), null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        holder.bind(appItem, position);

        return convertView;
    }

    /**
     * Replaces both the shown rows and the filter source; null items leaves the adapter empty. Any
     * active filter is dropped until the query is filtered again.
     */
    public void updateData(List<AppItem> items, Map<String, PackageInfo> packageInfoMap) {
        this.items = items;
        clear();
        if (items != null) {
            addAll(items);
        }

        this.packageInfoMap = packageInfoMap;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        // Rebinds visible rows so their fields follow the new mode.
        notifyDataSetChanged();
    }

    public interface OnCheckboxClickListener {
        void onCheckboxClick(int position);
    }
}
