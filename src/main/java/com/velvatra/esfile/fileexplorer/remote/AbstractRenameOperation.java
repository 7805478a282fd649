package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.Location;
import com.velvatra.esfile.fileexplorer.connection.ConnectionListener;
import com.velvatra.esfile.fileexplorer.local.FileOperation;

public abstract class AbstractRenameOperation extends CloudFileOps {

	public abstract void runOperation(int actionId, FileOperation param, ConnectionListener after, boolean key);
	
	public abstract FileOperation createOperation(int actionId);

	/**
	 * Builds the operation, passes param through setThumbnail and runs it. The listener ignores
	 * progress, errors and connection events, so no outcome is reported back to the caller.
	 */
	@Override
	public void rename(int actionId,String param) {

		ConnectionListener l = new ConnectionListener() {
			
			@Override
			public void onProgress(Location location, int progress) {
				
			}
			
			@Override
			public void onError(Location location, String path, int messageId, String message, String title) {
				
			}
			
			@Override
			public void onConnected(Location location) {
				
			}
		};
		FileOperation operation = createOperation(actionId);
		operation.setThumbnail(param);
		runOperation(actionId, operation, l, false);	
		
	}
	
}
