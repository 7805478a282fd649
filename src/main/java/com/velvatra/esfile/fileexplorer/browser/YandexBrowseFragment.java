/*
 * Browses a Yandex account through the remote browser base; the header shows the account name for
 * this layout id, while the location label comes from the current location.
 */
package com.velvatra.esfile.fileexplorer.browser;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.YandexSession;

public class YandexBrowseFragment extends RemoteBrowseBaseFragment {

	@Override
	protected String getHeaderTitle(){
		return YandexSession.getAccountStore(getAppContext()).getAccount(getLayoutId()).getName();
	}
	
	@Override
	String getLocationLabel() {
        return getCurrentLocation().getLabel(getContext());
	}
	@Override
	public StorageLocation getLocation(){
		return StorageLocation.YANDEX;
	}
}
