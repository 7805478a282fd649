/*
 * Browses USB storage in the shared file list. While attached, it listens for local storage status
 * broadcasts and closes itself through FileActivity when its location is no longer available. Each
 * resume first closes the USB device, single-selection menus disable bookmarking, and a failed
 * connection shows a toast and closes the fragment.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.UsbStorageManager;
import com.velvatra.esfile.fileexplorer.activity.FileActivity;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.async.LocalBroadcaster;

public class UsbStorageBrowseFragment extends FileListFragment {

    @Override
    protected String getHeaderTitle(){
        return getCurrentLocation().getLabel(getContext());
    }
    
    @Override
    public StorageLocation getLocation() {
        return StorageLocation.USBSTORAGE;
    }

	/**
	 * Non-null only between onAttach and onDetach; onDetach checks for null before unregistering.
	 */
	BroadcastReceiver localStorageReceiver;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A new receiver is created and registered on each attach. onDetach() unregisters it and clears
		// the field.
		localStorageReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				//leave this location when its storage is no longer available
				if(!LocalManager.getInstance().isStatusAvailable(getCurrentLocation())) {
					// Availability is checked first. isAdded() is then checked before the activity is
					// cast, since the broadcast can arrive at any time.
					if (!isAdded()) return;
					finishActionMode();
					((FileActivity) getActivity()).closeWith(getLocation(), getLayoutId(), "usb_storage");
				}
			}
		};
		// Only broadcasts with this action sent through LocalBroadcaster reach the receiver.
		LocalBroadcaster.getInstance().registerReceiver("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", localStorageReceiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(localStorageReceiver!=null) {
			LocalBroadcaster.getInstance().unregisterReceiver(localStorageReceiver);
			localStorageReceiver = null;
		}
	}

	@Override
	public void onResume() {
		UsbStorageManager.getInstance().closeDevice();
		super.onResume();
	}

	@Override
	protected void showSingleSelectMenu(FileItem f) {
		super.showSingleSelectMenu(f);
		// Bookmarking is disabled when a single item is selected on USB storage.
		getBottomMenu().setItemEnabled(R.id.menu_bookmark, false);
	}

	@Override
	protected void onStateChanged(boolean connected, Object result) {
		if(!isAdded()) return;
		if(connected) {
			restoreListing();
		} else {
			String msg;
			// A String result is used as the message; any other result, a Throwable included,
			// gives the generic connection-failed text with the location label.
			if(result instanceof String) {
				msg = (String)result;
			} else {
				msg = getString(R.string.msg_connection_failed, getCurrentLocation().getLabel(getActivity()));
			}
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			// A failed connection always closes the fragment, tagged on_connect_result.
			finishSelf("on_connect_result");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
