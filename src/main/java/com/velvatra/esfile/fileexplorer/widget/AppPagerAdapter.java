/*
 * Backs a ViewPager with two fixed pages, keyed "APPS_DOWNLOADED" and "APPS_ALL". Each page has an
 * AppListView built once in addPage. pageKeys, pageTitles and pageViews are parallel lists indexed
 * by page position. instantiateItem attaches the stored view and destroyItem detaches it, so a
 * page keeps its view and data across swipes. setPageData finds a page by its key and hands it new
 * items.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.listener.AppActionCallback;
import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppPagerAdapter extends PagerAdapter {

    private final ArrayList<String> pageKeys;
    private final ArrayList<String> pageTitles;
    private final ArrayList<AppListView> pageViews;
    private final Context context;
    private final AppActionCallback callback;

    public AppPagerAdapter(Activity context, AppActionCallback callback) {
        this.context = context;
        this.callback = callback;
        this.pageKeys = new ArrayList<String>();
        this.pageTitles = new ArrayList<String>();
        this.pageViews = new ArrayList<AppListView>();

        addPage("APPS_DOWNLOADED",
                context.getString(R.string.apps_downloaded));
        addPage("APPS_ALL", context.getString(R.string.apps_all));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pageKeys.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pageViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page view itself, so identity decides.
        return view == object;
    }

    /**
     * Appends to all three lists together to keep them the same length, then notifies the pager of
     * the new count.
     */
    void addPage(String pageKey, String pageTitle) {
        pageKeys.add(pageKey);
        pageTitles.add(pageTitle);
        pageViews.add(new AppListView(context, callback));

        notifyDataSetChanged();
    }

    public AppListView getPageView(int position) {
        return pageViews.get(position);
    }

    public int indexOfPage(String pageKey) {
        return pageKeys.indexOf(pageKey);
    }

    public String getPageKey(int position) {
        return pageKeys.get(position);
    }

    public void setPageData(String pageKey, List<AppItem> items,
                            Map<String, PackageInfo> packageInfoMap) {
        // The key must be one given to addPage; an unknown key gives -1, and get throws
        // IndexOutOfBoundsException.
        int index = pageKeys.indexOf(pageKey);
        pageViews.get(index).setItems(items, packageInfoMap);
    }
}
