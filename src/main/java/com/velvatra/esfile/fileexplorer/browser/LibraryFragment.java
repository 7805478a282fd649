/*
 * Lists one media library location as files and adapts the shared list fragment's create, select
 * and bulk-operation steps to it. The location is read lazily from the fragment arguments and
 * picks the public folder where new folders go. A created or already existing item is appended to
 * the cached listing of the library root through addToLibrary, and refreshList then shows it. When
 * a selection holds folders, FolderExpandTask swaps them for their contents before the inherited
 * runOperation receives the list.
 */
package com.velvatra.esfile.fileexplorer.browser;

import common.debug.Assert;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.dialog.NewFileDialog;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.local.FileListCache;
import com.velvatra.esfile.fileexplorer.musicplayer.MusicPlayerControl;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.LibraryFileHelper;
import com.velvatra.esfile.fileexplorer.remote.MediaTypeResolver;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.storage.StorageUtils;
import com.velvatra.esfile.fileexplorer.task.Command;
import com.velvatra.esfile.fileexplorer.task.CreateFileBuilder;
import com.velvatra.esfile.fileexplorer.task.TransferState;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LibraryFragment extends FileListFragment {

	static {
		FileLog.logFor(FileListFragment.class);
	}
	
	/**
	 * Cached by getLocation from the "location" argument; null until first read.
	 */
	private StorageLocation location;

	interface ListCallback {
		void onResult(List<FileItem> result);
	}

	/**
	 * Turns a selection into the entries an operation should act on. Each folder is listed twice,
	 * once through the helper for its own path and once through the fragment's loader, and the two
	 * counts decide whether the folder stays or is replaced by the loader's files.
	 */
	private class FolderExpandTask extends BackgroundTask<Void, Integer, List<FileItem>> {
		
		List<FileItem> files;
		ListCallback callback;

		FolderExpandTask(List<FileItem> files, ListCallback callback) {
			super(BackgroundTask.TaskPriority.HIGHER);
			this.files = files;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			showFullProgress(true);
		}

		@Override
		protected List<FileItem> doInBackground(Void... params) {
			List<FileItem> r = new ArrayList<FileItem>();
			for (FileItem i:files) {
				if (i.isDirectory()) {
					try {
						String mounted = i.getPath();
						FileSource fs = FileHelperFactory.getHelperForPath(mounted);
						FileItem mountedItem = fs.getFile(mounted);
						List<FileItem> files = fs.listFiles(mountedItem);
						int fileCount = files.size();
						// This local list shadows the field, whose iterator the loop already
						// holds. Equal counts keep the folder whole: 4 and 4 keeps it, while 4 and
						// 2 adds the 2 loader files and drops the folder from the library list.
						files = getFileLoader().listFiles(i);
						if (files.size() == fileCount) {
							r.add(i);
						} else {
                            r.addAll(files);
                            //Remove Folder
                            LibraryFileHelper.removeFromList(getFileLoader().getFileHelper(), i);
						}
					} catch (FileSystemException e) {
						// A folder that can't be listed is passed on unchanged rather than
						// dropped.
						r.add(i);
					}
				} else {
					r.add(i);
				}
			}
			return r;
		}

		@Override
		protected void onPostExecute(List<FileItem> result) {
			showFullProgress(false);
			callback.onResult(result);
		}
	}
    
    @Override
    protected String getHeaderTitle() {
        return getCurrentLocation().getLabel(getContext());
    }

	@Override
	public StorageLocation getLocation() {
		if (location == null) {
			location = (StorageLocation) getArguments().getSerializable("location");
		}
		return location;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		setTwoDepth(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflateMenu(inflater, menu, R.menu.list_library);
		setupSearchMenu(menu);		
	} 

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_new_folder);
		if (item != null) {
			// New folders can only be made from the library root, so the item shows only when the
			// context file is a root.
			if(getContextFile() != null && PathUtils.isRoot(getContextFile())) {
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}
		}
	}

	
	private String getLibraryPath() {
		File file;
		if (getLocation() == StorageLocation.AUDIO) {
			file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		} else if (getLocation() == StorageLocation.VIDEO) {
			file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		} else if (getLocation() == StorageLocation.IMAGE) {
			file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else if (getLocation() == StorageLocation.DOCUMENT) {
			// Documents falls back to a "Documents" folder in primary storage when the settings
			// report no public documents directory.
			if (AppSettings.hasDocumentsDirectory()) {
				file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			} else {
				file = new File(StorageUtils.getPrimaryStorageDir(), "Documents");
			}
		} else {
			// Any other location falls back to the external-storage root and is reported as
			// unknown.
			file = Environment.getExternalStorageDirectory();
			
			ErrorReport report = Reporter.newReport();
			report.setMessage("UNKNOWN LIBRARY LOCATION!!!!!!");
			report.addDetail(getLocation().getName());
			report.send();
		}
		// Creates the directory if absent so the create command has an existing parent.
		if(!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}
	
	private FileItem getLibraryRoot() {
		if(getContextFile() != null && PathUtils.isRoot(getContextFile())) {
			return getContextFile();
		}
		try {
			return getFileLoader().getFile(getCurrentLocation().getPath());
		} catch (FileSystemException e) {
			ErrorReport report = Reporter.newReport();
			report.setMessage("GET LIBRARY ROOT FAILED");
			report.send();
		}
		// Null after a failed lookup; addToLibrary then queries the cache with null.
		return null;
	}
	
	private boolean addToLibrary(FileItem item) {
		FileItem folder = getLibraryRoot();
		// Works on the cached listing of the root rather than the filesystem, so a root whose
		// listing isn't cached also returns false.
		List<FileItem> items = FileListCache.getInstance().getItems(folder);

		
		if(items==null) {
			return false;
		}
		
		boolean contain = false;
		// Duplicates are matched by exact path string; an item already listed leaves the cache
		// untouched and returns false.
		for(FileItem i: items) {
			if (i.getPath().equals(item.getPath())) {
				contain = true;
				break;
			}
		}
		
		if(contain) {
			return false;
		} else {
			List<FileItem> result = new ArrayList<FileItem>(items);
			result.add(item);
			FileListCache.getInstance().putItems(folder, result);
			return true;
		}
	}

	@Override
	protected void createFile(boolean directory) {
		// Only folders can be created here; a file request is reported with a stack trace and
		// ignored.
		if(!directory) {
			ErrorReport report = Reporter.newReport();
			report.withStackTrace();
			report.setMessage("CREATE NEW FILE IN LIBRARY");
			report.addDetail("location:" + getLocation().getName());
			report.send();
			return;
		}
		// The new name is only known once the command starts, so this holder carries it from
		// onStart to onResult, which both capture it.
		final AtomicReference<String> newName = new AtomicReference<String>();
		final String path = getLibraryPath();

		final CreateFileBuilder builder = CreateFileBuilder.create();
		builder.configure(getFileLoader(), path, directory, new Command.Callback() {
			@Override
			public void onStart() {
				newName.set(builder.getNewName());
			}
			@Override
			public void onResult(Command.Outcome outcome, String title, String message, ArrayList<String> errors) {

				// The folder is looked up under the library path, not the folder being viewed; a
				// failed lookup leaves item null.
				String p = PathUtils.joinPath(path, newName.get());
				FileItem item = null;
				try {
					item = getFileLoader().getFile(p);
				} catch (FileSystemException e) {
				}
				// An existing folder is appended to the cached root listing and the list
				// refreshed; the command result is shown only when nothing was newly added, e.g.
				// the folder was already listed or is missing.
				if (item != null && item.exists()) {
					boolean add = addToLibrary(item);
					refreshList();
					if (add) {
						return;
					}
				}

				showCommandResult(outcome, title, message, errors);
				return;
			}
		});
		showCreateFileDialog(builder, directory);

    }
    
    @Override
    protected void showCreateFileDialog(final CreateFileBuilder builder, boolean directory) {
        final Analytics.EventBuilder e = Analytics.getInstance().newEvent("menu_folder", directory ? "new_folder" : "new_file");
        e.addParam("loc", getLocation().getName());
        e.send();
        NewFileDialog dialog = new NewFileDialog();
        
        Bundle args = new Bundle();
        args.putBoolean("isDirectory", directory);
        dialog.setArguments(args);
        dialog.setCallback(new NewFileDialog.NameValidator() {
			@Override
			public boolean validate(String newName) {
				Assert.assertTrue(!TextUtils.isEmpty(newName));

				String path = PathUtils.joinPath(builder.getParentPath(), newName);
				
                // While a title is set, a name already shown in the adapter is rejected by
                // returning false.
                if (getTitleText() != null) {
                	if (fileAdapter.containsName(path)) {
                		return false;
                	}
                }
                
                FileItem item = null;
				try {
					item = getFileLoader().getFile(path);
				} catch (FileSystemException e) {
				}
                // An item that already exists is only added to the library listing instead of
                // being created again; otherwise the name goes to the builder and the create
                // command runs.
                if (item != null && item.exists()) {
                	addToLibrary(item);
                    refreshList();
                } else {
    				builder.setNewName(newName);
                	onFileOperationDone(builder, false);
                }

                // Every name past the duplicate check is accepted, whether created or merely
                // added.
                return true;
			}});
		showDialog(dialog, "createFileName", true);
	}

	@Override
	protected void onOperationDone(Command.Outcome o) {
		// Success reloads the list; any other outcome only leaves selection mode.
		if (o == Command.Outcome.SUCCESS) {
			refreshList();
        } else {
        	setSelectionMode(false);
        }
    }
    
    @Override
    public boolean hasSelection() {
    	if(!super.hasSelection()) {
    		return false;
    	}
    	
    	// Nothing is selectable at the library root
    	if(getTitleText() != null && getTitleText().equals(getCurrentLocation().getPath())) {
    		return false;
    	}
    	
		// Below the root, selection also depends on whether the pending transfer accepts this
		// location's media type.
		return TransferState.getInstance().canAccept(MediaTypeResolver.forLocation(getLocation()));
    }

	@Override
	protected void onListLoaded() {
		if (getListView() == null) {
			return;
		}
		
		// Only the audio library asks the music player to resume.
		if (getLocation() == StorageLocation.AUDIO) {
			MusicPlayerControl.resumeIfNeeded(this, 0L);
		}
	}
    
    @Override
    protected void runOperation(final List<FileItem> entries, final int operation) {
    	boolean hasFolder = false;    	
    	for (FileItem e:entries) {
    		if (e.isDirectory()) {
    			hasFolder = true;
    		}
    	}
    	
    	if (!hasFolder) {
    		super.runOperation(entries, operation);
    	} else {
    		// Folders are expanded to their files before the operation runs
    		FolderExpandTask task = new FolderExpandTask(entries, new ListCallback() {
				@Override
				public void onResult(List<FileItem> result) {
					// Calls the parent explicitly, since calling runOperation here would route
					// back through this override and expand the list again.
					LibraryFragment.super.runOperation(result, operation);
				}
    		});
    		task.execute(new Void[0]);
    	}
    }

    @Override
    protected void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
    }
}
