package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;

public abstract class AbstractRenameOperation extends CloudFileOps {

	public abstract void runOperation(int actionId, com.velvatra.esfile.fileexplorer.local.FileItem param, ConnectionListener after, boolean key);
	
	public abstract com.velvatra.esfile.fileexplorer.local.FileItem createOperation(int actionId);

	/**
	 * Builds the operation, passes param through setName and runs it. The listener ignores
	 * progress, errors and connection events, so no outcome is reported back to the caller.
	 */
	@Override
	public void rename(int actionId,String param) {

		ConnectionListener l = new ConnectionListener() {
			
			@Override
			public void onConnecting(StorageLocation location) {
				
			}
			
			@Override
			public void onError(StorageLocation location, String host, int port, String user, String message) {
				
			}
			
			@Override
			public void onConnected(StorageLocation location, int index) {
				
			}

			@Override
			public void onCancelled(StorageLocation location) {

			}
		};
		com.velvatra.esfile.fileexplorer.local.FileItem operation = createOperation(actionId);
		operation.setName(param);
		runOperation(actionId, operation, l, false);	
		
	}
	
}
