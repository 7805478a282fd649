/*
 * Browse screen for the NEXTCLOUD location. Its header shows the name of the stored account whose
 * id equals this fragment's layout id, and its location label comes from the current location.
 */
package com.velvatra.esfile.fileexplorer.browser;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.NextCloudFileHelper;

public class NextcloudFragment extends RemoteBrowseBaseFragment {
    @Override
    public StorageLocation getLocation() {
        return StorageLocation.NEXTCLOUD;
    }

    @Override
    protected String getHeaderTitle() {
        return NextCloudFileHelper.getAccountStore(getAppContext())
                .getAccount(getLayoutId()).getName();
    }

    @Override
    String getLocationLabel() {
        return getCurrentLocation().getLabel(getContext());
    }
}
