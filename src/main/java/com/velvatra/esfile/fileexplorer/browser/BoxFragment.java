/*
 * Lists files for the BOX storage location, passes connection results to onCloudConnected only
 * while the fragment is added, and titles its header with an account's name.
 */
package com.velvatra.esfile.fileexplorer.browser;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.BoxSession;

public class BoxFragment extends FileListFragment {

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.BOX;
    }

    @Override
    protected void onStateChanged(final boolean success, final Object data) {

        // When isAdded() is false the state change is dropped and onCloudConnected is not called.
        if(!isAdded()){
            return;
        }

        onCloudConnected(success, data);
    }

    @Override
    protected String getHeaderTitle() {
        BoxSession.BoxStore conn = BoxSession.getInstance(getAppContext());
        // The account is looked up with whatever getLayoutId() returns, so that value acts as the
        // account key here.
        return conn.getAccount(getLayoutId()).getName();
    }

}
