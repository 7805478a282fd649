/*
 * Shows a mounted storage location, such as internal storage, an SD card, downloads or USB
 * storage, as a file list. On attach it creates the downloads folder if missing and, for USB
 * locations, registers a storage-status receiver that onDetach unregisters. When storage is
 * reported gone, the fragment leaves action mode and asks the activity to close it.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.FileActivity;
import com.velvatra.esfile.fileexplorer.async.LocalBroadcaster;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.BaseFileProvider;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.LocalFileInfo;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

public class StorageMountFragment extends FileListFragment {
    
	StorageLocation location;
    
    @Override
    protected String getHeaderTitle() {
        return getCurrentLocation().getLabel(getContext());
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// The downloads folder is created on attach if missing; a failure is only printed.
    	if (getLocation() == StorageLocation.DOWNLOAD) {
    		try {
    			FileItem item = getFileLoader().getFile(getCurrentLocation().getPath());
    			if (!item.exists()) {
    				getFileLoader().createFolder(item, true);
    			}
			} catch (FileSystemException e) {
				e.printStackTrace();
			}
    	}
    	
    	// Only USB locations listen for status changes; the flag lets onDetach unregister only
    	// when this ran.
    	if (getLocation() == StorageLocation.USBVOLUME || getLocation() == StorageLocation.USBMOUNT) {
    		LocalBroadcaster.getInstance().registerReceiver("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", storageReceiver);
    		receiverRegistered = true;
    	}
    }
    
    void refreshStorage() {
		// isAdded guards the delayed call, which may run after the fragment has left its activity;
		// while storage stays available nothing happens.
		if (isAdded() && !LocalManager.getInstance().isStatusAvailable(getCurrentLocation())) {
            finishActionMode();
            ((FileActivity) getActivity()).closeWith(getLocation(), getLayoutId(), "usb_storage");
		}
	}
    
    boolean receiverRegistered = false;
    

	@Override
	public StorageLocation getLocation() {
		if (location == null) {
			location = (StorageLocation) getArguments().getSerializable("location");
		}
		return location;
	}
    
    BroadcastReceiver storageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int delay;
			// USB volumes refresh at once; a USB mount, the only other location registering this
			// receiver, waits 1000 ms on the main looper before checking.
			if (getLocation() == StorageLocation.USBVOLUME) {
				delay = 0;
			} else {
				delay = 1000;
			}
			if (delay > 0) {
				Handler handler = new Handler(Looper.getMainLooper());
		        handler.postDelayed(new Runnable() {
					public void run() {
						refreshStorage();
					}
				}, delay);
			} else {
		        refreshStorage();
			}
	    }  
	};
	
   	@Override
   	public void onDetach() {
   		super.onDetach();
   		// unregister receiver
   		if (receiverRegistered) {
   			LocalBroadcaster.getInstance().unregisterReceiver(storageReceiver);
   			receiverRegistered = false;
   		}
   	}

    @Override
    public boolean hasSelection() {
    	if(!super.hasSelection()) {
    		return false;
    	}
        
        // The context file is assumed to be local file info; no context file means nothing is
        // selectable.
        LocalFileInfo info = (LocalFileInfo)getContextFile();
        
        if(info == null) {
        	return false;
        }
        
        // A file without a base location is reported and blocks selection.
        if(info.getBaseLocation() == null) {
        	ErrorReport report = Reporter.newReport();
        	report.setSubject("BASE LOCATION UNIT NULL");
        	report.addDetail("loc:" + info.getLocation().getName() + ",path:" + info.getPath());
        	report.send();
        	return false;
        }

        // Non-system storage, or any writable file, is selectable; read-only system files need
        // both the user preference and the manager flag.
        if (info.getBaseLocation().getType() != StorageLocation.SYSTEM || info.canWrite()) { 
            return true;
        }
        return UserPrefs.isSystemAccessEnabled(getContext())
        	 && LocalManager.getInstance().isFlagEnabled();
    }
    
    
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (StorageLocation.isMainOrSdcard(getLocation())) {
			MenuItem item = menu.findItem(R.id.menu_analyze);
			if (item != null) {
				// The analyze item is hidden when the root location is storage analysis, and shown
				// otherwise for main or SD card storage.
				if (getRootLocation() == StorageLocation.STORAGE_ANALYSIS) {
					item.setVisible(false);
				} else {
					item.setVisible(true);
				}
			}
		}
		
	}

    @Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	checkStorageAvailable();
		}
    
    private void checkStorageAvailable() {
		// Without a path there is nothing to check or open.
		if (getCurrentLocation().getPath() == null) {
			return;
		}

		if (BaseFileProvider.isAccessible(getAppContext(), getCurrentLocation(), null)) {
			if (getLocation() == StorageLocation.SDCARD) {
				int oldValue = UserPrefs.getSdCardAccessCount(getAppContext());
				// For the SD card the folder is not opened once the stored access count reaches 3:
				// a count of 2 opens it, 3 returns.
				if (oldValue >= 3) {
					return;
				}
			}
			openFolder(getCurrentLocation(), true);
		} 
	}
}
