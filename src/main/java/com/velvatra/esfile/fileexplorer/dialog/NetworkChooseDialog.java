/*
 * Shows a dialog with two tabbed pages of locations, one of cloud locations and one of local
 * network locations, each page a list fed by its own LocationListAdapter. Tapping a row passes
 * that row's type and extra to the location listener of the hosting MainActivity and then closes
 * the dialog. The tabs and the ViewPager are kept in step in both directions: pager swipes select
 * the matching tab, and tab taps move the pager. The pager does not create its pages;
 * LocationPagerAdapter hands back the two list views already in the inflated layout.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.cache.DensityBitmapCache;
import com.velvatra.esfile.fileexplorer.widget.LocationListAdapter;
import com.google.android.material.tabs.TabLayout;

public class NetworkChooseDialog extends DialogFragment {

    /**
     * Builds one tab and appends it, so the order of calls decides each tab's position, and that
     * position is the page index the pager is moved to. The id is stored as the tab's tag, and the
     * icon is loaded through DensityBitmapCache.
     */
    private void addTab(TabLayout tabLayout, String id, int textRes, int iconRes) {
        Context context = getContext();
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setTag(id);
        tab.setText(textRes);
        tab.setIcon(DensityBitmapCache.loadDensityDrawable(context, iconRes));
        tabLayout.addTab(tab);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The builder's context carries the dialog theme, so the adapters and the inflated layout
        // use the same styling as the dialog itself.
        final Context context = builder.getContext();
        final LocationListAdapter cloudAdapter
                = LocationListAdapter.createCloudAdapter(context);

        final LocationListAdapter networkAdapter
                = LocationListAdapter.createLocalNetworkAdapter(context);


        View view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_network, null, false);

        // list1 holds the cloud entries and is returned by LocationPagerAdapter for page 0, which
        // is why the cloud tab is added first.
        ListView cloudList = (ListView) view.findViewById(R.id.list1);
        cloudList.setAdapter(cloudAdapter);
        cloudList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from cloudAdapter, which is captured as final, rather than from
                // the parent view.
                LocationListAdapter.LocationItem item = cloudAdapter.getItem(position);
                // The selection is forwarded only while isAdded() is true and the host is MainActivity.
                // dismissAllowingStateLoss() runs in every case.
                if(isAdded()
                        && (getActivity() instanceof MainActivity)){
                    ((MainActivity)getActivity()).getLocationSelectListener().onLocationSelected(item.type,item.extra);
                }
                dismissAllowingStateLoss();
            }
        });

        // list2 holds the local network entries and is page 1, which matches the second tab.
        ListView listView2 = (ListView) view.findViewById(R.id.list2);
        listView2.setAdapter(networkAdapter);
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same flow as the cloud list, but the item is read from networkAdapter.
                LocationListAdapter.LocationItem item = networkAdapter.getItem(position);
                if(isAdded()
                        && (getActivity() instanceof MainActivity)){
                    ((MainActivity)getActivity()).getLocationSelectListener().onLocationSelected(item.type, item.extra);
                }
                dismissAllowingStateLoss();
            }
        });

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // Tabs must be added in the same order as the pages in instantiateItem. Swapping these two
        // calls would label the cloud list as remote, and the remote list as cloud.
        addTab(tabLayout, "CLOUD", R.string.location_cloud, R.drawable.v_shape_cloud);
       addTab(tabLayout, "REMOTE", R.string.location_remote, R.drawable.v_shape_remote);

        builder.setView(view);
        builder.setCancelable(true);

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // The pager is sized to fit the longer of the two lists at 48 dp per row plus 10 dp. For
        // example, with 4 cloud items and 3 network items, it is set to 48*4+10 = 202 dp,
        // converted to pixels by dpToPx. If both adapters are empty, the height is only the 10 dp.
        int listItemHeight = 48;
        int listCount = Math.max(cloudAdapter.getCount(), networkAdapter.getCount());
        viewPager.getLayoutParams().height = DisplayUtils.dpToPx(context, listItemHeight * listCount + 10);

        final LocationPagerAdapter pagerAdapter = new LocationPagerAdapter();
        // A limit of 2 with only two pages keeps both pages attached. This matters because instantiateItem()
        // only finds existing views, and a view removed by destroyItem() would not be found again.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        // Swiping the pager updates the selected tab, while the listener added next handles the
        // other direction, from tab taps to the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position is used directly as the page index, so tab order and page order
                // must stay the same.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        Dialog dialog = builder.create();
        // Besides being cancellable with the back key, the dialog also closes on a touch outside
        // its window; no location is reported in either case.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Serves pages that already exist as children of the container instead of creating them, so
     * the page object is the list view itself.
     */
    public static class LocationPagerAdapter extends PagerAdapter {

        LocationPagerAdapter(){

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view from the ViewPager; the pager only calls this for pages
            // beyond the offscreen limit.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The ids list1 and list2 are searched in the container, which is the ViewPager passed
            // in by the framework.
            switch (position){
                case 0:
                    return container.findViewById(R.id.list1);
                case 1:
                    return container.findViewById(R.id.list2);
            }
            // Only positions 0 and 1 exist, matching the count of 2 returned by getCount().
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Compares by identity, because instantiateItem returns the page view itself as the
            // key object.
            return view == object;
        }
    }
}
