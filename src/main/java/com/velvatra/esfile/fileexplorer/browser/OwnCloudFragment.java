/*
 * Browses an ownCloud account through RemoteBrowseBaseFragment. The header shows the name of the
 * account picked by getLayoutId(), and the location label is the current location's own label.
 */
package com.velvatra.esfile.fileexplorer.browser;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.OwnCloudFileSystem;

public class OwnCloudFragment extends RemoteBrowseBaseFragment {

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.OWNCLOUD;
    }

    @Override
    protected String getHeaderTitle() {
        OwnCloudFileSystem.OwnCloudSessionManager fileSystem = OwnCloudFileSystem.getInstance(getAppContext());
        return fileSystem.getAccount(getLayoutId()).getName();
    }

    @Override
    String getLocationLabel() {
        return getCurrentLocation().getLabel(getContext());
    }
}
