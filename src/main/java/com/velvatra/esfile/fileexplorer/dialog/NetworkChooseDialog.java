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

import androidx.viewpager.widget.ViewPager;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.cache.DensityBitmapCache;
import com.velvatra.esfile.fileexplorer.widget.LocationListAdapter;
import com.google.android.material.tabs.TabLayout;

/**
 * Two-tab chooser for cloud and remote locations, each tab backed by a list. Picking an item
 * passes its type and extra to MainActivity's location listener.
 */
public class NetworkChooseDialog extends androidx.fragment.app.c_2 {

    private void addTab(TabLayout tabLayout, String id, int textRes, int iconRes) {
        Context context = g0();
        TabLayout.g_2 tab = tabLayout.x();
        tab.r(id);
        tab.s(textRes);
        tab.p(DensityBitmapCache.loadDensityDrawable(context, iconRes));
        tabLayout.d(tab);
    }

    @Override
    public Dialog E2(Bundle savedInstanceState) {
        androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2(Z());

        final Context context = builder.b();
        final LocationListAdapter cloudAdapter
                = LocationListAdapter.createCloudAdapter(context);

        final LocationListAdapter networkAdapter
                = LocationListAdapter.createLocalNetworkAdapter(context);


        View view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_network, null, false);

        ListView cloudList = (ListView) view.findViewById(R.id.list1);
        cloudList.setAdapter(cloudAdapter);
        cloudList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocationListAdapter.LocationItem item = cloudAdapter.getItem(position);
                // The selection is forwarded only while K0() is true and the host is MainActivity.
                // y2() runs in every case.
                if(K0()
                        && (Z() instanceof MainActivity)){
                    ((MainActivity)Z()).getLocationSelectListener().onLocationSelected(item.type,item.extra);
                }
                y2();
            }
        });

        ListView listView2 = (ListView) view.findViewById(R.id.list2);
        listView2.setAdapter(networkAdapter);
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocationListAdapter.LocationItem item = networkAdapter.getItem(position);
                if(K0()
                        && (Z() instanceof MainActivity)){
                    ((MainActivity)Z()).getLocationSelectListener().onLocationSelected(item.type, item.extra);
                }
                y2();
            }
        });

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // Tabs are added in the same order as the pager's pages, list1 then list2, because
        // selecting a tab sets the pager's current item.
        addTab(tabLayout, "CLOUD", R.string.location_cloud, R.drawable.v_shape_cloud);
       addTab(tabLayout, "REMOTE", R.string.location_remote, R.drawable.v_shape_remote);

        builder.u(view);
        builder.d(true);

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        int listItemHeight = 48;
        int listCount = Math.max(cloudAdapter.getCount(), networkAdapter.getCount());
        // The pager is sized to fit the longer list at 48dp per row plus 10dp. For example, 3
        // cloud and 5 remote items give 48*5+10 = 250dp.
        viewPager.getLayoutParams().height = DisplayUtils.dpToPx(context, listItemHeight * listCount + 10);

        final LocationPagerAdapter pagerAdapter = new LocationPagerAdapter();
        // A limit of 2 with only two pages keeps both pages attached. This matters because j()
        // only finds existing views, and a view removed by b() would not be found again.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.c(new TabLayout.h_2(tabLayout));

        tabLayout.c(new TabLayout.d_2() {
            @Override
            public void c(TabLayout.g_2 tab) {
                viewPager.setCurrentItem(tab.f());
            }

            @Override
            public void a(TabLayout.g_2 tab) {

            }

            @Override
            public void b(TabLayout.g_2 tab) {

            }
        });

        Dialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void X0(Activity activity) {
        super.X0(activity);
    }

    @Override
    public void b1(Bundle savedInstanceState) {
        super.b1(savedInstanceState);
    }

    /**
     * The pages are the two ListViews already inflated inside the pager. This adapter looks them
     * up instead of creating views.
     */
    public static class LocationPagerAdapter extends androidx.viewpager.widget.a_2 {

        LocationPagerAdapter(){

        }

        @Override
        public void b(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object j(ViewGroup container, int position) {
            switch (position){
                case 0:
                    return container.findViewById(R.id.list1);
                case 1:
                    return container.findViewById(R.id.list2);
            }
            // Only positions 0 and 1 exist, matching the count of 2 returned by e().
            return null;
        }

        @Override
        public int e() {
            return 2;
        }

        @Override
        public boolean k(View view, Object object) {
            // Each page object is the view itself, so an identity check is enough.
            return view == object;
        }
    }
}
