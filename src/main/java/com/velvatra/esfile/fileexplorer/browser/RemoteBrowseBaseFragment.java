package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;

public abstract class RemoteBrowseBaseFragment extends FileListFragment {
    /**
     * Set when showAccountAfterDelay runs while getActivity() is null. It is used once on the next onAttach.
     */
    boolean pendingNavigation = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (pendingNavigation) {
            // Cleared before the update, so a later attach does not repeat it.
            pendingNavigation = false;
            ((MainActivity)activity).updateLocation(getLocation(), getLayoutId());
        }
    }

    abstract String getLocationLabel();

    public void showAccountAfterDelay() {
        // The title is set at once; only the location update waits for an attach.
        pathBar.setRootTitle(getHeaderTitle());
        if (getActivity() != null) {
            ((MainActivity)getActivity()).updateLocation(getLocation(), getLayoutId());
        } else {
            pendingNavigation = true;
        }
    }

    @Override
    protected void onStateChanged(boolean success, Object extra) {
        // State results are dropped while isAdded() is false.
        if (!isAdded()) {
            return;
        } else {
            handleConnectState(success, extra, getLocationLabel());
        }
    }
}
