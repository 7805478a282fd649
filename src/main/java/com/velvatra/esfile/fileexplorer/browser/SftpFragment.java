package com.velvatra.esfile.fileexplorer.browser;

import android.os.Bundle;

import com.velvatra.esfile.fileexplorer.StorageLocationType;
import com.velvatra.esfile.fileexplorer.network.NetworkMonitor;
import com.velvatra.esfile.fileexplorer.remote.SftpFileHelper;

public class SftpFragment extends FileListFragment {

    @Override
    public StorageLocationType getLocation() {
        return StorageLocationType.SFTP;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Network listener added here and removed in onStop.
        NetworkMonitor.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        NetworkMonitor.getInstance().removeListener(this);
    }

    @Override
    public void onStop2() {
        // Runs ClearCacheTask in the background.
        new ClearCacheTask().execute();
    }

    @Override
    protected String getHeaderTitle() {
        return SftpFileHelper.getInstance(getAppContext()).select(getLayoutId()).getTitle();
    }

    /**
     * The named listener is removed before the isAdded check, so it is dropped even for a detached
     * fragment.
     */
    @Override
    protected void onStateChanged(boolean state, Object obj) {
        NetworkMonitor.getInstance().removeListenerName(getListenerName());
        if (!isAdded()) {
            return;
        }
        handleStateChange(state, obj, SftpFileHelper.getInstance(getAppContext()).select(getLayoutId()).getPath());
    }

}
