/*
 * Shows the default-app choices stored in CompatibilitySettings as a list with one row per MIME
 * type, plus a switch for compatibility mode. loadDefaultApps turns the stored map into AppGroup
 * entries sorted by AppComparator. DefaultAppAdapter renders each group's components with an icon
 * and labels, and removes stored entries whose component no longer resolves. Clearing an entry
 * goes through applyDefaultApp, which edits the stored settings and reloads the adapter. Turning
 * compatibility mode on requires the plugin checked by FileIntents.isFileUriPluginInstalled;
 * without it, the switch is turned back off and a dialog offers to install it.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.dialog.ButtonsDialog;
import com.velvatra.esfile.fileexplorer.local.LaunchTarget;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.user.CompatibilitySettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultAppsFragment extends Fragment implements ButtonsDialog.ButtonListener {

    /**
     * These fields are set in onViewCreated. getView relies on packageManager and the switch
     * listener relies on compatibilitySwitch, so both must be assigned before rows are drawn or
     * the switch fires.
     */
    PackageManager packageManager;
    ListView applicationList;
    Switch compatibilitySwitch;

    /**
     * Called from both onViewCreated and onStart. setChecked runs before the new listener is attached,
     * so it notifies the previous listener only if the shown state differs from the stored one.
     */
    private void setupCompatibilitySwitch() {
        boolean compatibility = CompatibilitySettings.isCompatibilityModeEnabled(getContext());
        compatibilitySwitch.setChecked(compatibility);
        compatibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {



            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stops callbacks that arrive after the fragment has detached, when getContext is
                // null and no settings can be written.
                if (getContext() == null) {
                    return;
                }
                if (isChecked) {
                    // Turning the switch on without the plugin shows the install dialog and flips
                    // the switch back off. That setChecked(false) runs this listener again with
                    // isChecked false, which stores false. If the fragment is not active, the
                    // listener returns without showing the dialog and without saving anything.
                    if (!FileIntents.isFileUriPluginInstalled(getContext())) {
                        if (DisplayUtils.isFragmentActive(DefaultAppsFragment.this, true)) {
                            showFileUriPluginDialog();
                            compatibilitySwitch.setChecked(false);
                        } else {
                            return;
                        }
                    } else {
                        // isChecked is true on this path, so compatibility mode is stored as
                        // enabled only when the plugin is present.
                        CompatibilitySettings.setCompatibilityModeEnabled(getContext(), isChecked);
                    }
                } else {
                    CompatibilitySettings.setCompatibilityModeEnabled(getContext(), false);
                }

            }
        });
    }

    private void showFileUriPluginDialog() {
        ButtonsDialog d = ButtonsDialog.newInstance(0, R.string.msg_need_file_uri_plugin,
                R.string.menu_install, android.R.string.cancel, true);
        // Targeting this fragment routes the dialog's button presses to onPositive and onNegative
        // below.
        d.setTargetFragment(DefaultAppsFragment.this, 0);
        DisplayUtils.showDialog(getFragmentManager(), d, "fileuri", true);
    }

    @Override
    public void onPositive(ButtonsDialog dialog) {
        // Opens a store listing through a market: URI. When no installed app handles that scheme,
        // startActivity throws and a toast is shown instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alphainventor.plugin.fileuri"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNegative(ButtonsDialog dialog) {

    }

    /**
     * One list row: a MIME type with the set of components stored for it. Duplicate component
     * names collapse in the set. extension ends up as the extension of the last LaunchTarget in
     * the list, or null when the list is empty.
     */
    class AppGroup {
        String mimeType;
        String extension;
        Set<ComponentName> components;

        AppGroup(String mimetype, List<LaunchTarget> components) {
            this.mimeType = mimetype;
            this.components = new HashSet<>();
            for (LaunchTarget component : components) {
                this.components.add(component.componentName);
                this.extension = component.extension;
            }
        }
    }

    /**
     * Orders groups by MIME type, and by extension when the MIME types compare equal, both through
     * DisplayUtils.compareStrings.
     */
    class AppComparator implements Comparator<AppGroup> {

        @Override
        public int compare(AppGroup a1, AppGroup a2) {
            int c = DisplayUtils.compareStrings(a1.mimeType, a2.mimeType);
            if (c != 0) {
                return c;
            }
            return DisplayUtils.compareStrings(a1.extension, a2.extension);

        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    class AppItemHolder {
        TextView mimeTypeView;
        TextView extensionView;
        LinearLayout containerView;

        AppItemHolder(View v) {
            mimeTypeView = (TextView) v.findViewById(R.id.mimetype);
            extensionView = (TextView) v.findViewById(R.id.extension);
            containerView = (LinearLayout) v.findViewById(R.id.component_container);
        }
    }

    /**
     * Only removes settings: a null component deletes every default for the MIME type, and
     * otherwise just that one component is removed. The adapter is then reloaded so the list
     * matches storage. Does nothing once the fragment has detached.
     */
    private void applyDefaultApp(DefaultAppAdapter da, String mimeType, ComponentName com) {
        if (getContext() == null) {
            return;
        }
        if (com == null) {
            CompatibilitySettings.removeDefaultApps(getContext(), mimeType);
        } else {
            CompatibilitySettings.removeDefaultApp(getContext(), mimeType, com);
        }
        da.reload();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_defaults, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs again on every start, so the switch shows the stored setting even if it changed
        // while the fragment was stopped.
        setupCompatibilitySwitch();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        packageManager = getContext().getPackageManager();

        final Context context = getContext();

        applicationList = (ListView) view.findViewById(R.id.list);
        View empty = view.findViewById(R.id.empty);
        applicationList.setEmptyView(empty);

        compatibilitySwitch = (Switch) view.findViewById(R.id.compatibility_mode);

        // When compatibility mode is unsupported, the switch is only hidden; it is still set up
        // below.
        if (!AppSettings.isCompatibilityModeSupported()) {
            compatibilitySwitch.setVisibility(View.GONE);
        }

        DefaultAppAdapter da = new DefaultAppAdapter(context);
        applicationList.setAdapter(da);

        setupCompatibilitySwitch();

    }


    class DefaultAppAdapter extends ArrayAdapter<AppGroup> {

        /**
         * Resource id 0 is passed because getView inflates its own layouts. The constructor fills
         * the list at once through reload.
         */
        DefaultAppAdapter(Context context) {
            super(context, 0);
            reload();
        }

        /**
         * Rebuilds the whole list from storage: clear, load the map, add every group, then notify
         * the ListView. getContext here resolves to the adapter's own context, not the fragment's.
         */
        void reload() {
            clear();
            List<AppGroup> groups = loadDefaultApps(getContext());
            addAll(groups);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Context context = getContext();

            View v;
            AppItemHolder holder;
            LayoutInflater li = LayoutInflater.from(context);

            if (convertView == null) {
                v = li.inflate(R.layout.item_default_app_list, parent, false);
                holder = new AppItemHolder(v);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (AppItemHolder) v.getTag();
            }

            final AppGroup appGroup = getItem(position);

            holder.mimeTypeView.setText(appGroup.mimeType);
            if (!TextUtils.isEmpty(appGroup.extension)) {
                holder.extensionView.setText("." + appGroup.extension);
            } else {
                holder.extensionView.setText("");
            }

            // Recycled rows still hold the previous group's component views, so those are removed
            // before this group's views are added.
            holder.containerView.removeAllViews();

            // An empty group is reported through AssertHelper and its whole MIME-type entry is
            // removed. The removal is posted to the main looper rather than run inline, because
            // applyDefaultApp reloads this adapter while getView is still building a row.
            if (appGroup.components.size() == 0) {
                AssertHelper.releaseFail("no component default mimetype : " + appGroup.mimeType);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyDefaultApp(DefaultAppAdapter.this, appGroup.mimeType, null);
                    }
                });
            } else {

                for (final ComponentName component : appGroup.components) {
                    try {

                        final View part = li.inflate(R.layout.item_default_app_list_part, holder.containerView, false);

                        ImageView icon = (ImageView) part.findViewById(R.id.icon);
                        TextView appName = (TextView) part.findViewById(R.id.app_name);
                        TextView activityName = (TextView) part.findViewById(R.id.activity_name);

                        // Throws NameNotFoundException when the component no longer exists.
                        // Control then goes to the catch below, and no part is added for it.
                        ActivityInfo activityInfo = packageManager.getActivityInfo(component, 0);

                        CharSequence an = null;
                        if (activityInfo.applicationInfo != null) {
                            an = activityInfo.applicationInfo.loadLabel(packageManager);
                        }
                        CharSequence aName = activityInfo.loadLabel(packageManager);

                        icon.setImageDrawable(activityInfo.loadIcon(packageManager));

                        // show the app label only if it differs from the activity label
                        activityName.setText(aName);
                        // an is null when there is no applicationInfo. equals then returns false,
                        // so the app-name line is made visible with no text.
                        if (!aName.equals(an)) {
                            appName.setText(an);
                            appName.setVisibility(View.VISIBLE);
                        } else {
                            appName.setText("");
                            appName.setVisibility(View.GONE);
                        }

                        // The clear button removes only this component from the group's MIME type.
                        part.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                applyDefaultApp(DefaultAppAdapter.this, appGroup.mimeType, component);
                            }
                        });

                        part.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if (getActivity() == null) {
                                    return false;
                                }
                                // A long press opens the system details screen for the component's
                                // package. A toast covers the case where no activity handles that
                                // intent.
                                Intent intent = FileIntents.createAppDetailsIntent(component.getPackageName());
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), R.string.no_application, Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        });

                        holder.containerView.addView(part);

                    } catch (PackageManager.NameNotFoundException e) {
                        // As with empty groups, the removal is posted rather than run inline, so
                        // the adapter is not reloaded in the middle of getView.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // the component is gone, so drop it from the defaults
                                applyDefaultApp(DefaultAppAdapter.this, appGroup.mimeType, component);
                            }
                        });
                    }
                }

            }
            return v;
        }

    }

    /**
     * Each map key becomes one AppGroup built from its LaunchTarget list. The result is sorted, so
     * row order does not depend on the map's iteration order.
     */
    private List<AppGroup> loadDefaultApps(Context context) {
        List<AppGroup> groups = new ArrayList<>();
        Map<String, List<LaunchTarget>> mimeGroups = CompatibilitySettings.getDefaultApps(context);
        Iterator<String> i = mimeGroups.keySet().iterator();

        while (i.hasNext()) {
            String mimeType = i.next();
            List<LaunchTarget> components = mimeGroups.get(mimeType);
            groups.add(new AppGroup(mimeType, components));
        }

        Collections.sort(groups, new AppComparator());
        return groups;
    }
}
