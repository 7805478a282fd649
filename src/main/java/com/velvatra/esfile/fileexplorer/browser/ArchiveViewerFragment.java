/*
 * Shows the entries of an archive file as a browsable list and lets the user extract them. The
 * archive is reached by path (types 1 and 2), by a raw file descriptor (type 3), or by rejoining
 * an already open archive volume (type 4). onAttach turns the fragment arguments into a uri, name,
 * descriptor and, for path archives, a local file entry. getFileLoader builds and caches a session
 * from those fields. Every exit (back key, load failure, lost selection) goes through finishSelf,
 * which first saves any changes made to the archive in ArchiveUpdateTask and only then closes the
 * fragment; updateState keeps that save from running twice.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.NoSpaceException;
import com.velvatra.esfile.fileexplorer.local.FileLocation;
import com.velvatra.esfile.fileexplorer.provider.MyFileProvider;
import com.velvatra.esfile.fileexplorer.remote.ArchiveViewerSession;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.LocalFileInfo;
import com.velvatra.esfile.fileexplorer.service.CommandService;
import com.velvatra.esfile.fileexplorer.task.ArchiveTaskBuilder;
import com.velvatra.esfile.fileexplorer.task.FileOperation;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.logging.Logger;

public class ArchiveViewerFragment extends FileListFragment {
    /**
     * Used only by onStateChanged, to log a failed reload of a restored descriptor-only archive.
     */
    private static final Logger LOGGER = Logger.getLogger("FileManager.ArchiveFileHelper");

    private Uri archiveUri;

    private String archiveName;
    /**
     * Raw descriptor number for type 3 archives; 0 means there is none, and both getFileLoader and
     * extractFiles test for 0.
     */
    private int fileDescriptor;
    /**
     * Set only for types 1 and 2 from the uri path; it stays null for descriptor archives, which
     * onStateChanged and extractFiles check.
     */
    private String archivePath;

    /**
     * Volume index from the uri or from the reopened session; getLayoutId also returns it.
     */
    private int volumeId;
    /**
     * Local file entry for path archives; it stays null when the lookup throws or when the archive
     * came by descriptor.
     */
    private LocalFileInfo archiveFile;

    /**
     * Session that is acquired in onAttach for type 4 or in getFileLoader, then released and
     * cleared in onStart so that the next getFileLoader call builds a new one.
     */
    private FileSource archiveSession;

    /**
     * True when onCreate received saved state; onStateChanged uses it to only log a failed reload
     * of a descriptor-only archive.
     */
    private boolean restoredFromState;

    private ArchiveTaskBuilder.ArchiveType archiveFormat;
    // 1 and 2: archive opened by path, 3: opened by file descriptor, 4: opened archive volume
    private int archiveFileType;
    /**
     * NOT_STARTED lets finishSelf begin a save, UPDATING makes further exit requests do nothing,
     * and FINISHED only exits.
     */
    private UpdateState updateState = UpdateState.NOT_STARTED;

    /**
     * When the parent reports that selection is off, this starts the same exit path as a hardware
     * back press; the result is true either way.
     */
    @Override
    public boolean isSelectionEnabled() {
        if (!super.isSelectionEnabled()) {
            finishSelf("hw_back");
        }

        return true;
    }

    /**
     * Builds the session on the first call after attach or onStart. Types 1 and 2 need archiveFile
     * and type 3 needs a nonzero descriptor. onAttach rewrites type 4 into its session's type, so
     * reaching type 4 here fails the assertion. The new session is acquired once before it is
     * cached.
     */
    @Override
    public FileSource getFileLoader() {
        if (archiveSession == null) {
            if (archiveFileType == 1
                    || archiveFileType == 2) {
                if (archiveFile == null) {
                    AssertHelper.fail();
                }
                archiveSession = FileHelperFactory.getHelperForUri(getCurrentLocation(), archiveUri, archiveFile, archiveFileType);
            } else if (archiveFileType == 3) {
                if (fileDescriptor == 0) {
                    AssertHelper.fail();
                }
                archiveSession = FileHelperFactory.getHelperForUriAndName(getCurrentLocation(), archiveUri, archiveName, fileDescriptor, archiveFileType);
            } else if (archiveFileType == 4) {
                AssertHelper.fail();
            } else {
                AssertHelper.fail();
            }

            archiveSession.acquire();
        }

        return archiveSession;
    }

    @Override
    protected boolean canShowHomeUp() {
        return false;
    }

    /**
     * With no save started, the viewer exits at once unless the session has unsaved changes; in
     * that case the background save runs and exits by itself when done. While UPDATING, calls are
     * ignored. Once FINISHED, a call made while the activity is still alive is reported and then
     * exits.
     */
    @Override
    protected void finishSelf(String source) {
        if (updateState == UpdateState.NOT_STARTED) {
            if (hasPendingUpdate()) {
                new ArchiveUpdateTask().execute();
            } else {
                exitArchiveSuper(source);
            }
        } else if (updateState == UpdateState.FINISHED) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                ErrorReport report = Reporter.create();
                report.message("!! ARCHIVE FINISH !!");
                report.withStackTrace();
                report.detail("from : " + source);
                report.submit();
                exitArchiveSuper(source);
            }
        }
    }

    @Override
    protected String getHeaderTitle() {
        return archiveName;
    }


    static enum UpdateState {
        NOT_STARTED, UPDATING, FINISHED
    }

    /**
     * Saves pending changes off the UI thread behind a progress dialog that cannot be cancelled.
     * Result codes are 0 for saved or nothing to save, 1 for failure and 2 for concurrent
     * modification.
     */
    class ArchiveUpdateTask extends BackgroundTask<Long, Integer, Integer> {
        ProgressDialog progressDialog;
        /**
         * Exception caught in doInBackground; onPostExecute reads it to choose the toasts.
         */
        Throwable error;

        public ArchiveUpdateTask() {
            super(TaskPriority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            // Set before any background work starts, so exit requests made during the save are
            // ignored.
            updateState = UpdateState.UPDATING;

            // Without an activity no dialog is created; onPostExecute checks for null before
            // dismissing.
            if (getActivity() != null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.dialog_title_zip_update, archiveName));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Long... args) {
            if (hasPendingUpdate()) {
                // Acquires its own hold on the session object, so onStart clearing archiveSession
                // does not change which session this save uses; the finally block releases it.
                FileSource operator = archiveSession;
                operator.acquire();
                // wait until the operations running on this location are done
                int failedTimes = 0;
                // Polls every 500 ms. On the 31st poll (about 15.5 seconds) it reports the
                // operation types still running and goes on to save anyway.
                while (CommandService.isBusy(getCurrentLocation())) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // ignored
                    }
                    failedTimes += 1;
                    if (failedTimes > 30) {
                        String operationTypes = "";
                        CommandService service = CommandService.getInstance();
                        if (service != null) {
                            for (Object operation : service.getOperations(getCurrentLocation())) {
                                operationTypes += "type:" + ((FileOperation) operation).getOperationType() + ";";
                            }
                        }
                        ErrorReport report = Reporter.create();
                        report.fatal();
                        report.title("ARCHIVE WAIT OPERATION TIMEOUT");
                        report.detail(operationTypes);
                        report.submit();
                        break;
                    }
                }
                try {
                    // A false result from saveChanges becomes code 1 and true becomes 0.
                    return !((ArchiveViewerSession) operator.getFileHelper()).saveChanges() ? 1 : 0;
                } catch (NoSpaceException e) {
                    e.printStackTrace();
                    error = e;
                    return 1;
                } catch (FileSystemException e) {
                    e.printStackTrace();
                    ErrorReport report = Reporter.create();
                    report.message("UAERR:");
                    report.exception(e);
                    report.submit();
                    error = e;
                    return 1;
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                    error = e;
                    String state = "using:" + CommandService.isBusy(getCurrentLocation());
                    ErrorReport report = Reporter.create();
                    report.fatal();
                    report.title("ArchiveUpdate ConurrentModification");
                    report.exception(e);
                    report.detail(state);
                    report.submit();
                    return 2;
                } finally {
                    operator.release();
                }
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer returnCode) {
            // Any nonzero code shows the failure toast.
            if (returnCode != 0) {
                Context context = getAppContext();
                if (error instanceof NoSpaceException) {
                    Toast.makeText(context, R.string.failed_to_update_archive, Toast.LENGTH_LONG)
                            .show();
                    Toast
                            .makeText(context, R.string.error_not_enough_storage,
                                    Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.failed_to_update_archive, Toast.LENGTH_LONG)
                            .show();
                }
            }
            // An IllegalArgumentException from dismiss is reported instead of being thrown.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                ErrorReport report = Reporter.create();
                report.message("ILLEGAL STATUS ARCHIVE LIST");
                report.exception(e);
                report.submit();
            }

            // Codes 0 and 1 both close the viewer; only 2 keeps it open.
            if (returnCode != 2) {
                updateState = UpdateState.FINISHED;

                exitArchiveSuper("archive_update");
            } else {
                updateState = UpdateState.NOT_STARTED;
            }
        }
    }

    /**
     * Calls the parent finishSelf directly and skips this class's save check; finishSelf and
     * ArchiveUpdateTask use it once no save is needed or the save is done.
     */
    protected void exitArchiveSuper(String source) {
        super.finishSelf(source);
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.ARCHIVE_VIEWER;
    }

    /**
     * Returns false while archiveSession is null, for example between onStart and the next
     * getFileLoader call; otherwise it asks the session whether it was modified.
     */
    boolean hasPendingUpdate() {
        if (archiveSession == null) {
            return false;
        } else {
            ArchiveViewerSession session = (ArchiveViewerSession) archiveSession.getFileHelper();
            return session.isModified();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_archive);
        setupSearchMenu(menu);
    }

    /**
     * Fills the fields before the parent attach runs. Type 4 joins the existing volume session,
     * acquires it and copies its uri, type, descriptor and name, so later code sees only types 1
     * to 3. Types 1 and 2 then look up the path as a local file.
     */
    @Override
    public void onAttach(Activity activity) {
        archiveUri = (Uri) getArguments().getParcelable("archive_uri");
        archiveFileType = getArguments().getInt("archive_file_type", 0);

        if (archiveFileType == 4) {
            volumeId = FileLocation.fromUri(archiveUri).getIndex();
            archiveSession = FileHelperFactory.getHelper(StorageLocation.ARCHIVE_VIEWER, volumeId);
            archiveSession.acquire();
            ArchiveViewerSession session = (ArchiveViewerSession) archiveSession.getFileHelper();
            archiveUri = session.getArchiveUri();
            archiveFileType = session.getArchiveFileType();
            fileDescriptor = session.getFileDescriptor();
            archiveName = session.getArchiveName();
        } else {
            // For archives that are not reopened volumes, the volume id is derived from the uri.
            volumeId = ArchiveViewerSession.volumeIdOf(archiveUri);
            fileDescriptor = getArguments().getInt("file_descriptor", 0);
            archiveName = getArguments().getString("archive_name");
        }

        // a single .gz or .xz file extracts as one stream, any other archive as ZIP
        archiveFormat = ArchiveTaskBuilder.detectArchiveType(archiveName);
        if (archiveFileType == 1
                || archiveFileType == 2) {
            archivePath = archiveUri.getPath();
            // A uri without a path hits the assertion failure, and archiveFile is left null.
            if (archivePath != null) {
                // A lookup error is swallowed; archiveFile stays null, and getFileLoader later
                // asserts on that.
                try {
                    archiveFile = (LocalFileInfo) FileHelperFactory.getHelperForPath(archivePath)
                            .getFile(archivePath);
                } catch (FileSystemException e) {
                    // noop
                }
            } else {
                AssertHelper.fail();
            }
        } else if (archiveFileType == 3) {
            // NOOP
        } else {
            AssertHelper.failWithMessage("unknown archive file type : " + archiveFileType);
        }

        super.onAttach(activity);
    }

    /**
     * Extract logs an event, extracts a copy of the selected items and then leaves action mode;
     * other ids go to the parent.
     */
    @Override
    protected boolean dispatchMenuAction(int id, List<FileItem> selected, boolean isBottomMenu) {
        if (id == R.id.menu_extract) {
            Analytics.EventBuilder event = Analytics.getInstance().newEvent(
                    "menu_folder",
                    "extract");
            event.addParam("loc", getLocation().getName());
            event.send();
            extractFiles(new ArrayList<FileItem>(selected));
            finishActionMode();
            return true;
        } else {
            return super.dispatchMenuAction(id, selected, isBottomMenu);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restoredFromState = true;
        } else {
            restoredFromState = false;
        }
    }

    /**
     * Returns volumeId, the value set in onAttach.
     */
    @Override
    public int getLayoutId() {
        return volumeId;
    }

    /**
     * Releases the session taken since attach, including the type 4 hold from onAttach, so
     * getFileLoader builds a fresh one.
     */
    @Override
    public void onStart() {
        if (archiveSession != null) {
            archiveSession.release();
            archiveSession = null;
        }
        super.onStart();
    }

    /**
     * Extract all logs an event and passes null to extractFiles instead of a selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_extract_all) {
            Analytics.EventBuilder event = Analytics.getInstance().newEvent(
                    "menu_folder",
                    "extract_all");
            event.addParam("loc", getLocation().getName());
            event.send();
            extractFiles(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the stored descriptor, finds the storage the archive lives on and opens the extract
     * dialog. If the descriptor cannot be wrapped, the error is reported and the method stops
     * after a toast. The source storage comes from archiveFile for type 1, otherwise from the
     * content provider uri when the uri is one, and stays null in other cases.
     */
    private void extractFiles(List<FileItem> files) {
        ParcelFileDescriptor realFileD = null;
        if (fileDescriptor != 0) {
            try {
                realFileD = ParcelFileDescriptor.fromFd(fileDescriptor);
            } catch (IOException e) {
                ErrorReport report = Reporter.create();
                report.fatal();
                report.title("ARCHIVE GET FD ERROR");
                report.exception(e);
                report.detail("haspath:" + (archivePath != null));
                report.submit();

                Context context = getContext();
                Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
                return;
            }
        }

        com.velvatra.esfile.fileexplorer.remote.StorageLocation sourceLocation = null;
        if (archiveFileType == 1 && archiveFile != null) {
            sourceLocation = archiveFile.getBaseLocation();
        } else if (MyFileProvider.isProviderUri(archiveUri) || MyFileProvider.isLegacyProviderUri(archiveUri)) {
            FileLocation location = MyFileProvider.getFileLocation(archiveUri);
            if (location != null) {
                sourceLocation = location.getStorage();
            }
        }

        showExtractDialog(sourceLocation, archiveFormat, archiveName, realFileD, archiveFile, files);
    }

    /**
     * Rename is always disabled for several items; cut and delete are also disabled when files
     * cannot be modified.
     */
    @Override
    protected void showMultiSelectMenu(List<FileItem> selected) {
        if (!canModifyFiles()) {
            hideEditActions();
        } else {
            getBottomMenu().setItemEnabled(R.id.bottom_menu_rename, false);
        }

        getBottomMenu().inflateMenu(R.menu.more_archive_multi);
    }

    /**
     * Disables cut, delete and rename in the bottom menu.
     */
    private void hideEditActions() {
        getBottomMenu().setItemEnabled(R.id.bottom_menu_cut, false);
        // -delete
        getBottomMenu().setItemEnabled(R.id.bottom_menu_delete, false);
        // -rename

        getBottomMenu().setItemEnabled(R.id.bottom_menu_rename, false);
    }

    /**
     * A null item leaves the menu unchanged. Share is hidden for directories and shown for files.
     */
    @Override
    protected void showSingleSelectMenu(FileItem bean) {
        if (bean == null) {
            return;
        }
        if (!canModifyFiles()) {
            hideEditActions();
        } else {
            getBottomMenu().setItemEnabled(R.id.bottom_menu_rename, true);
        }

        getBottomMenu().inflateMenu(R.menu.more_archive_single);

        if (bean.isDirectory()) {
            getBottomMenu().setItemVisible(R.id.menu_share, false);
        } else {
            getBottomMenu().setItemVisible(R.id.menu_share, true);
        }
    }

    /**
     * On success the listing is restored. On failure, an IOException picks a message from its
     * text, anything else fails the assertion, and either way the viewer exits.
     */
    @Override
    protected void onStateChanged(boolean success, Object object) {
        if (!isAdded()) {
            return;
        }

        if (success) {
            restoreListing();
        } else {
            if (object instanceof IOException) {
                IOException e = (IOException) object;
                e.printStackTrace();
                String description = "";
                String message = e.getMessage();
                // A descriptor-only archive that fails to reload after a restore from saved state
                // is only logged, with no toast or report.
                if (restoredFromState && archivePath == null && fileDescriptor != 0) {
                    LOGGER.severe("ArchiveViewer restored from saved state!");
                } else if (message != null && message.startsWith("archive is not a ZIP archive")) {
                    Toast.makeText(getActivity(), R.string.archive_is_damaged, Toast.LENGTH_LONG).show();
                } else if (message != null
                        && (message.contains("ENOENT") || message
                                .contains("No such file or directory"))) {
                    Toast.makeText(getActivity(), R.string.error_file_not_found, Toast.LENGTH_LONG).show();
                } else {
                    // Unrecognised errors are reported with the exception class, its message and
                    // the archive path, or a fixed label when there is no local file.
                    if (archiveFile != null) {
                        description = e.getClass().getSimpleName() + ":" + e.getMessage() + ":"
                                + archiveFile.getPath();
                    } else { // archiveFile == null
                        description = e.getClass().getSimpleName() + ":" + e.getMessage() + ":"
                                + "ParcelFileDescriptor";
                    }
                    Toast.makeText(getActivity(), R.string.error_loading, Toast.LENGTH_LONG).show();
                    ErrorReport report = Reporter.create();
                    report.message("ARCHIVE LOADING");
                    report.detail(description);
                    report.submit();
                }
            } else {
                AssertHelper.fail();
                Toast.makeText(getActivity(), R.string.error_loading, Toast.LENGTH_LONG).show();
            }
            // Exits through finishSelf, so any changes already made are saved first.
            finishSelf("archive_get_operator");
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle state) {
        super.onViewCreated(rootView, state);

        pathBar.setIsArchiveFile(true);
    }

    /** Back out of the archive closes it, saving what was changed in it first. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The parent gets the key first; back closes the archive only if the parent did not
        // consume it.
        if (super.onKeyDown(keyCode, event)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishSelf("hw_back");
            return true;
        }
        return false;
    }

    /**
     * Up navigation and sorting are both turned off for archive listings.
     */
    @Override
    public boolean canGoUp() {
        return false;
    }

    @Override
    protected boolean isSortEnabled() {
        return false;
    }
}
