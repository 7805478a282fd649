package com.velvatra.esfile.fileexplorer.browser;

import android.content.Context;
import android.os.Bundle;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.network.NetworkMonitor;
import com.velvatra.esfile.fileexplorer.remote.FtpSession;

public class FtpBrowseFragment extends FileListFragment {

	@Override
	protected String getHeaderTitle() {
		Context context = getAppContext();
		return FtpSession.getStore(context).getAccount(getLayoutId()).getName();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener added here is removed again in onDetach().
		NetworkMonitor.getInstance().addListener(this);
	}

	@Override
	public StorageLocation getLocation(){
		return StorageLocation.FTP;
	}
	
	@Override
	public boolean isNavigable() {
		// Guest FTP entries are never navigable.
		return !FtpSession.isGuest(getLayoutId());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		NetworkMonitor.getInstance().removeListener(this);
	}

	@Override
	public void clearCache() {
		new ClearCacheTask().execute(new String[0]);
	}
	
	@Override
	protected void onStateChanged(boolean connected, Object result) {
		// The listener is removed by name before the isAdded() check. It is therefore dropped even when
		// the result is then ignored.
		NetworkMonitor.getInstance().removeListenerName(getListenerName());
		if(!isAdded()) return;
		String account=FtpSession.getStore(getAppContext()).getAccount(getLayoutId()).getPath();
		handleConnectState(connected, result, account);
	}
}
