package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.remote.OneDriveSession;

public class OneDriveFragment extends FileListFragment {

    /**
     * Set when refreshTitle runs while getActivity() is null. onAttach consumes it, so the location update
     * happens once, after attachment.
     */
    boolean pendingRefresh = false;

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.ONEDRIVE;
    }

    @Override
    protected void onStateChanged(boolean b, Object o) {
        // State changes arriving while isAdded() is false are dropped, not queued.
        if (!isAdded()) {
            return;
        }

        onCloudConnected(b, o);
    }

    @Override
    protected String getHeaderTitle() {
        OneDriveSession.OneDriveStore session = OneDriveSession.getInstance(getAppContext());
        return session.getAccount(getLayoutId()).getName();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The flag is cleared before the update, so a later attach does not send it again.
        if (pendingRefresh) {
            pendingRefresh = false;
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.updateLocation(getLocation(), getLayoutId());
        }
    }

    public void refreshTitle() {
        pathBar.setRootTitle(getHeaderTitle());
        if (getActivity() == null) {
            // Not attached yet; update the activity once onAttach runs.
            pendingRefresh = true;
        } else {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.updateLocation(getLocation(), getLayoutId());
        }
    }
}
