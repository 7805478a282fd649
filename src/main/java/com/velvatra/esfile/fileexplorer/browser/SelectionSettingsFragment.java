package com.velvatra.esfile.fileexplorer.browser;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.dialog.Refreshable;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;

public class SelectionSettingsFragment extends androidx.preference.g_2 implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void E2(Bundle savedInstanceState, String rootKey) {
        v2(R.xml.selection_settings);

        Bundle args = e0();
        StorageLocation location = (StorageLocation) args.getSerializable("location");
        // Only locations that are not browsable reach the three H0(false) calls on the recycle-bin
        // preference keys.
        if (!StorageLocation.isBrowsable(location)) {
            r("settings_recycle_bin").H0(false);
            r("use_recycle_bin").H0(false);
            r("recycle_bin_confirmation_2").H0(false);
        }
    }

    @Override
    public void b1(Bundle savedInstanceState) {
        super.b1(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key change triggers a refresh, but only when s0() implements Refreshable.
        Fragment refreshable = s0();
        if (refreshable instanceof Refreshable) {
            ((Refreshable)refreshable).refresh();
        }
    }

    @Override
    public void r1() {
        super.r1();
        // Removed here and registered in v1, so changes are heard only between those two calls.
        A2().F().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void v1() {
        super.v1();
        A2().F().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void z1(View view, Bundle savedInstanceState) {
        super.z1(view, savedInstanceState);
        // Add a toolbar
        View listView = G0();
        // The toolbar is inserted at index 0 so it sits above the list. A root that is not a
        // LinearLayout gets no toolbar and goes to AssertHelper.fail.
        if (listView instanceof LinearLayout) {
            LayoutInflater inflater = LayoutInflater.from(g0());
            LinearLayout parent = (LinearLayout) listView;
            ViewGroup inset = (ViewGroup) inflater.inflate(R.layout.view_selection_settings_title_dark, parent ,false);
            Toolbar toolbar = (Toolbar) inset.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.menu_settings);
            toolbar.setNavigationIcon(R.drawable.ic_close);
            toolbar.setNavigationContentDescription(R.string.close_button_text);
            toolbar.setNavigationOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View view) {
                    Fragment refreshable = s0();
                    // The close button does nothing unless s0() is a j_2.
                    if (refreshable instanceof androidx.appcompat.app.j_2) {
                        ((androidx.appcompat.app.j_2)refreshable).y2();
                    }
                }
            });
            parent.addView(inset, 0);
        } else {
            AssertHelper.fail();
        }
    }

}
