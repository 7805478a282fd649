/*
 * Browses a WebDAV account through the remote browser base: the header shows the account name and
 * the location label shows the account's stored path, both found by layout id.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.WebDavFileHelper;

public class WebDavBrowseFragment extends RemoteBrowseBaseFragment {

	@Override
	protected String getHeaderTitle(){
		Context context = getAppContext();
		return WebDavFileHelper.getStore(context).getAccount(getLayoutId()).getName();
	}
	
	@Override
	String getLocationLabel() {
		Context context = getAppContext();
		return WebDavFileHelper.getStore(context).getAccount(getLayoutId()).getPath();
	}

	@Override
	public StorageLocation getLocation(){
		return StorageLocation.WEBDAV;
	}
}
