/*
 * Browses a Dropbox account in the shared file list, with the header titled by the account name
 * for this layout id and the Dropbox session resumed on every resume.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.DropboxSession;

public class DropboxBrowseFragment extends FileListFragment {

	@Override
	public StorageLocation getLocation(){
		return StorageLocation.DROPBOX;
	}

	@Override
	protected String getHeaderTitle(){
		Context context = getAppContext();
		return DropboxSession.getStore(context).getAccount(getLayoutId()).getName();
	}

	@Override
	public void onResume() {
		super.onResume();
		((DropboxSession) getFileLoader().getFileHelper()).resume();
	}

	@Override
	protected void onStateChanged(boolean connected, Object result) {
		// Connection results can arrive after the fragment has left its activity, so they are
		// dropped unless it is still added.
		if(!isAdded()) return;
		onCloudConnected(connected, result);
	}
}
