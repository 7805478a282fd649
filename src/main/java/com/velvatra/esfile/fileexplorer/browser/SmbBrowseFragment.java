/*
 * Browses an SMB account chosen by layout id, with the header titled by the account name.
 * Connection results are handled only while attached, and a successful String result replaces the
 * current path before handleConnectState runs. onCreate and onDetach only call the base class.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.content.Context;
import android.os.Bundle;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.SmbFileHelper;

public class SmbBrowseFragment extends FileListFragment {

    @Override
    protected String getHeaderTitle() {
        Context context = getAppContext();
        return SmbFileHelper.getStore(context).getAccount(getLayoutId()).getName();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public StorageLocation getLocation(){
        return StorageLocation.SMB;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void onStateChanged(boolean connected, Object result) {
        if(!isAdded()) return;
        // handleConnectState receives the stored account path, even when the current path was just
        // replaced.
        String account=SmbFileHelper.getStore(getAppContext()).getAccount(getLayoutId()).getPath();
        // On success the result is the account's initial path (a share, which SMB2 cannot list above)
        if (connected && result instanceof String) {
            getCurrentLocation().setPath((String) result);
        }
        handleConnectState(connected, result, account);
    }
}
