/*
 * Builds a preference screen from the selection settings XML and hides the recycle-bin entries
 * when the location argument is not browsable. While the screen is resumed, it listens to the
 * shared preferences and asks a Refreshable parent fragment to refresh on each change. Once the
 * view is created, it puts a toolbar with a close button at the top of a LinearLayout root. The
 * close button dismisses a dialog-fragment parent.
 */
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

public class SelectionSettingsFragment extends androidx.preference.PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.selection_settings);

        // The "location" argument must be present; without an arguments bundle, this call throws.
        Bundle args = getArguments();
        StorageLocation location = (StorageLocation) args.getSerializable("location");
        // A location that is not browsable hides all three recycle-bin preferences.
        if (!StorageLocation.isBrowsable(location)) {
            findPreference("settings_recycle_bin").setVisible(false);
            findPreference("use_recycle_bin").setVisible(false);
            findPreference("recycle_bin_confirmation_2").setVisible(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key change triggers a refresh, but only when getParentFragment() implements Refreshable.
        Fragment refreshable = getParentFragment();
        if (refreshable instanceof Refreshable) {
            ((Refreshable)refreshable).refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed here and registered in onResume, so changes are heard only between those two calls.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the listener is registered once per resume and never left behind
        // after a pause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Add a toolbar
        View listView = getView();
        // The toolbar is added only when the root view is a LinearLayout; any other root gets no
        // toolbar and calls AssertHelper.fail().
        if (listView instanceof LinearLayout) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            LinearLayout parent = (LinearLayout) listView;
            // Inflated against the parent for its layout params but not attached; addView at index
            // 0 then puts it above the preference list.
            ViewGroup inset = (ViewGroup) inflater.inflate(R.layout.view_selection_settings_title_dark, parent ,false);
            Toolbar toolbar = (Toolbar) inset.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.menu_settings);
            toolbar.setNavigationIcon(R.drawable.ic_close);
            toolbar.setNavigationContentDescription(R.string.close_button_text);
            toolbar.setNavigationOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View view) {
                    Fragment refreshable = getParentFragment();
                    // The close button does nothing unless getParentFragment() is an AppCompatDialogFragment.
                    if (refreshable instanceof androidx.appcompat.app.AppCompatDialogFragment) {
                        ((androidx.appcompat.app.AppCompatDialogFragment)refreshable).dismissAllowingStateLoss();
                    }
                }
            });
            parent.addView(inset, 0);
        } else {
            AssertHelper.fail();
        }
    }

}
