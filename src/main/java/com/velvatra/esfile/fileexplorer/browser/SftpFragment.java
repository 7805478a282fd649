/*
 * Lists an SFTP location and listens to NetworkMonitor between onStart and onStop. It takes the
 * header title and the connect path from the SftpFileHelper account looked up by getLayoutId, and
 * it clears its cache through a background task.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.os.Bundle;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.network.NetworkMonitor;
import com.velvatra.esfile.fileexplorer.remote.SftpFileHelper;

public class SftpFragment extends FileListFragment {

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.SFTP;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        NetworkMonitor.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        NetworkMonitor.getInstance().removeListener(this);
    }

    @Override
    public void clearCache() {
        new ClearCacheTask().execute();
    }

    @Override
    protected String getHeaderTitle() {
        return SftpFileHelper.getInstance(getAppContext()).getAccount(getLayoutId()).getName();
    }

    @Override
    protected void onStateChanged(boolean state, Object obj) {
        // The listener is removed by name before the isAdded check, so it is dropped even when the
        // fragment has already detached.
        NetworkMonitor.getInstance().removeListenerName(getListenerName());
        if (!isAdded()) {
            return;
        }
        handleConnectState(state, obj, SftpFileHelper.getInstance(getAppContext()).getAccount(getLayoutId()).getPath());
    }

}
