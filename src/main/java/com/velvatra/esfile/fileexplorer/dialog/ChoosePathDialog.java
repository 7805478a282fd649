/*
 * Lets the user pick a destination folder (extract mode) or a file (open mode) by first choosing a
 * storage root from a list and then browsing that root's directories. Choosing a root calls
 * setCurrentRoot and then navigateTo, whose ResolvePathTask turns the path into a FileItem off the
 * UI thread and hands it to openFolder. openFolder's ListDirectoryTask lists, filters and sorts
 * the children, then fills the shared files list and updates the title, path text and OK button.
 * The tasks and handlers share currentRoot, currentLocation, currentFile and currentPath. The
 * choice is reported through PathChooseListener, which must be set before any button or cancel
 * handler runs.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.browser.BaseFileFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;
import com.velvatra.esfile.fileexplorer.errors.AccessDeniedException;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileList;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.remote.SftpFileHelper;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.task.Command;
import com.velvatra.esfile.fileexplorer.task.CreateFileBuilder;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.user.SettingsStore;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;
import util.check.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One ListView swaps between locationAdapter (storage roots) and fileAdapter (folder contents).
 * onItemClick checks currentRoot's type to tell which adapter is showing.
 */
public class ChoosePathDialog extends BaseDialogFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Mode values are stored in the arguments under "dialog_type". A missing value reads as 0,
     * which matches neither mode, so titleRes and the button resources stay 0.
     */
    private static final int DIALOG_EXTRACT = 1;
    private static final int DIALOG_OPEN = 2;
    private int dialogType;

    /**
     * These are filled in createDialog from dialogType. A value of 0 means the matching button is
     * not added at all.
     */
    private int titleRes, okButtonRes, cancelButtonRes;

    /**
     * The handlers dereference this without a null check, so setListener must be called before the
     * dialog is shown.
     */
    private PathChooseListener listener;
    private View currentPathLayout;

    private ListView directoryList;
    private ImageButton upButton;
    private ImageButton newFolderButton;
    private TextView currentPathText;
    private TextView emptyText;
    private ProgressBar progressBar;

    /**
     * Rebuilt in onAttach from the "location" and "key" arguments. buildRoots may append it to the
     * root list.
     */
    private StorageLocation initialRoot;
    /**
     * A type of LOCAL means the root picker is showing rather than a directory; every branch that
     * swaps views keys off this.
     */
    private StorageLocation currentRoot;

    /**
     * The folder that was last resolved and listed. It is null on the root list, and it is the
     * value the OK button hands to the listener.
     */
    private FileItem currentFile;

    /**
     * It is null while the root list is showing. Otherwise it is the helper for currentRoot, and
     * the tasks capture it when they are created.
     */
    private FileSource currentLocation;
    private String currentPath;

    /**
     * fileAdapter wraps this exact list. Clearing or filling it and then calling
     * notifyDataSetChanged is how the folder view changes.
     */
    private List<FileItem> files;
    private FileAdapter fileAdapter;
    private LocationAdapter locationAdapter;
    /**
     * Only the latest task of each kind is tracked. Starting a new one cancels the previous one,
     * and a cancelled task releases its source in onCancelled.
     */
    private ResolvePathTask resolveTask;
    private ListDirectoryTask listTask;

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void setEmptyState(boolean isEmpty) {
        if (isEmpty) {
            directoryList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            directoryList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A LOCAL root resets everything to the root picker. Any other root gets a helper from
     * FileHelperFactory, which is connected if it is not connected yet, plus the file adapter. In
     * the second case nothing is listed here; the caller follows up with navigateTo.
     */
    private void setCurrentRoot(StorageLocation root) {
        currentRoot = root;
        if (currentRoot.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.LOCAL) {
            currentLocation = null;
            directoryList.setAdapter(locationAdapter);
            currentPathLayout.setVisibility(View.GONE);
            currentPathText.setText("");
            files.clear();
            // The title is restored because a successful listing replaces it with the root's
            // label.
            setTitleRes(titleRes);
            setEmptyState(false);
        } else {
            currentLocation = FileHelperFactory.getOrCreateHelper(currentRoot);
            if (!currentLocation.isConnected()) {
                currentLocation.connect(null);
            }
            directoryList.setAdapter(fileAdapter);
            currentPathLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OK is enabled only for a non-null, writable folder. Nothing happens while getDialog() is null or
     * the positive button does not exist yet.
     */
    private void updateOkButton(FileItem currentFile) {
        if (getDialog() == null) {
            return;
        }
        // The cast holds because createDialog returns an androidx AlertDialog.
        Button okButton = ((AlertDialog) getDialog()).getButton(
                DialogInterface.BUTTON_POSITIVE);
        if (okButton == null) {
            return;
        }

        if (currentFile == null) {
            okButton.setEnabled(false);
        } else if (currentFile.canWrite()) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }

    private boolean isExtractMode() {
        return this.dialogType == DIALOG_EXTRACT;
    }

    /**
     * A null path is ignored, for example a root whose getPath is null. The OK and new-folder
     * buttons stay disabled until a listing finishes and ListDirectoryTask.onPostExecute sets them
     * again.
     */
    private void navigateTo(String path) {
        if (path == null) {
            return;
        }

        if (resolveTask != null && !resolveTask.isCancelled()) {
            resolveTask.cancel();
        }

        currentPath = path;
        updateOkButton(null);
        setNewFolderEnabled(false);

        // The task keeps the currentLocation it was given, so a later root change does not
        // redirect a lookup that is already running.
        resolveTask = new ResolvePathTask(currentLocation, path);
        resolveTask.execute();
    }

    /**
     * The root's type and index go into the arguments so that onAttach can rebuild initialRoot
     * with StorageLocation.of. A null location gives no initial root. The target fragment is what
     * showCreateFolderDialog later needs.
     */
    public static ChoosePathDialog newExtractInstance(FileListFragment fragment,
                                               StorageLocation location) {
        ChoosePathDialog fileDialog = new ChoosePathDialog();
        Bundle args = new Bundle();
        args.putInt("dialog_type", DIALOG_EXTRACT);
        if (location != null) {
            args.putSerializable("location", location.getType());
            args.putSerializable("key", location.getIndex());
        }
        fileDialog.setArguments(args);
        fileDialog.setTargetFragment(fragment, 0);
        return fileDialog;
    }

    /**
     * Sets no target fragment and no location, so this mode cannot create folders and adds no
     * extra root.
     */
    public static ChoosePathDialog newFileInstance() {
        ChoosePathDialog fileDialog = new ChoosePathDialog();
        Bundle args = new Bundle();
        args.putInt("dialog_type", DIALOG_OPEN);
        fileDialog.setArguments(args);
        return fileDialog;
    }

    /**
     * Does nothing on the root list. With no resolved folder it sends a non-fatal report carrying
     * currentPath and stops. Otherwise it prepares a directory-creation builder rooted at
     * currentFile, whose callback relists the folder and toasts the result title.
     */
    private void createNewFolder() {
        if (currentLocation == null) {
            return;
        }

        if (currentFile == null) {
            ErrorReport report = Reporter.newReport();
            report.markNonFatal();
            report.setTitle("CREATE NEW FOLDER IN CHOOSEFILE");
            report.setDetail("PATH : " + currentPath);
            report.send();
            return;
        }

        final CreateFileBuilder builder = CreateFileBuilder.create();
        builder.configure(currentLocation, currentFile.getPath(),
                true, new Command.Callback() {
                    @Override
                    public void onStart() {
                        // do nothing
                    }

                    @Override
                    public void onResult(Command.Outcome result, String title,
                                  String message, ArrayList<String> errorPaths) {
                        // After the fragment is detached getContext is null, so the views are left
                        // alone and no toast is shown.
                        if (getContext() == null) {
                            return;
                        }
                        reload();
                        Toast.makeText(getContext(), title, Toast.LENGTH_LONG).show();
                    }
                });
        showCreateFolderDialog(builder, true);
    }

    /**
     * A disabled button is faded to 0.1 alpha rather than hidden.
     */
    private void setNewFolderEnabled(boolean enabled) {
        newFolderButton.setEnabled(enabled);
        if (enabled) {
            newFolderButton.setAlpha(1.0f);
        } else {
            newFolderButton.setAlpha(0.1f);
        }
    }

    /**
     * Roots are ordered as main, then the recycle bin if available, then SD volumes (extract mode
     * with SD access enabled only), then downloads. initialRoot is appended last when it is not
     * already listed, is not the system location, and is either an external volume or, in extract
     * mode, a document type. refreshAll runs first so the availability checks see current volumes.
     */
    private List<StorageLocation> buildRoots() {
        List<StorageLocation> locations = new ArrayList<StorageLocation>();

        locations.add(StorageLocation.MAIN_LOCATION);

        LocalManager.getInstance().refreshAll();

        if (LocalManager.getInstance().isRecycleBinAvailable()) {
            locations.add(StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.RECYCLE_BIN, 0));
        }

        if (isExtractMode() && AppSettings.isSdcardAccessEnabled()) {
            List<StorageLocation> sdcardLocations = LocalManager
                    .getInstance().getAvailableSdcardVolumes();
            if (sdcardLocations != null) {
                locations.addAll(sdcardLocations);
            }
        }

        locations.add(StorageLocation.DOWNLOAD_LOCATION);

        // For example, in open mode an initialRoot that is an external volume and not already in
        // the list is appended last, while a document-type initialRoot is skipped.
        if (initialRoot != null
                && initialRoot != StorageLocation.SYSTEM_LOCATION
                && !locations.contains(initialRoot)) {
            if (com.velvatra.esfile.fileexplorer.StorageLocation.isExternalVolume(initialRoot.getType())) {
                locations.add(initialRoot);
            } else if (isExtractMode()
                    && com.velvatra.esfile.fileexplorer.StorageLocation.isDocumentType(initialRoot.getType())) {
                locations.add(initialRoot);
            }
        }

        return locations;
    }

    /**
     * Inside a folder below the root's path, this navigates to the parent. At the root's own path,
     * with no folder, or with a root path of null, it drops back to the root list. For example,
     * with root path "/storage/x", a currentFile of "/storage/x/a" goes to "/storage/x", and
     * "/storage/x" itself goes to the root list.
     */
    private void goUp() {
        if (currentFile != null
                && currentRoot.getPath() != null
                && !currentRoot.getPath().equals(
                currentFile.getPath())) {
            // A current folder of "/" that is not the root's path has no parent to go to, so the
            // call does nothing.
            if ("/".equals(currentFile.getPath())) {
                return;
            }

            String parent = currentFile.getParentPath();
            navigateTo(parent);
        } else {
            setCurrentRoot(StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.LOCAL, 0));
            currentFile = null;
            updateOkButton(null);
        }
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * This is a reference comparison. It is true only when currentRoot is the very object returned
     * by StorageLocation.of(LOCAL, 0).
     */
    private boolean isAtRoot() {
        return currentRoot == StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.LOCAL, 0);
    }

    /**
     * Re-resolves the current folder's path, so a newly created folder shows up in the list. On
     * the root list it does nothing.
     */
    private void reload() {
        if (currentFile == null) {
            return;
        }

        navigateTo(currentFile.getPath());
    }

    /**
     * Non-directories are ignored. Any listing still in flight is cancelled, and the progress bar
     * stays visible until the new listing's onPostExecute hides it.
     */
    private void openFolder(FileSource helper, FileItem file) {
        if (!file.isDirectory()) {
            return;
        }

        if (listTask != null && !listTask.isCancelled()) {
            listTask.cancel();
        }

        updateOkButton(null);
        showProgress();
        setNewFolderEnabled(false);

        listTask = new ListDirectoryTask(helper, file);
        listTask.execute();
    }

    /**
     * Both title setters do nothing until the dialog exists.
     */
    private void setTitleRes(int resId) {
        if (getDialog() == null) {
            return;
        }
        getDialog().setTitle(resId);
    }

    private void setTitleText(String title) {
        if (getDialog() == null) {
            return;
        }
        getDialog().setTitle(title);
    }

    /**
     * Runs only when getTargetFragment() is a BaseFileFragment. newFileInstance sets no target fragment, so in
     * open mode this always returns early.
     */
    protected void showCreateFolderDialog(final CreateFileBuilder builder,
                                          final boolean isDirectory) {
        if (!isAdded()) {
            return;
        }
        if (getFragmentManager() == null) {
            return;
        }
        // Also returns if the target fragment is not a BaseFileFragment, because that fragment
        // both shows the name dialog and runs the builder.
        if (!(getTargetFragment() instanceof BaseFileFragment)) {
            return;
        }

        final BaseFileFragment fragment = (BaseFileFragment) getTargetFragment();
        NewFileDialog dialog = NewFileDialog.newInstance(isDirectory,
                new NewFileDialog.NameValidator() {
                    @Override
                    public boolean validate(String name) {
                        // A name is rejected when parent plus name equals the path of any listed
                        // entry. For example, with parent "/a" and a listed "/a/b", the name "b"
                        // returns false and the builder is left untouched. An accepted name is set
                        // on the builder, and the builder goes to onFileOperationDone.
                        Preconditions.assertTrue(!TextUtils.isEmpty(name));
                        if (files != null) {
                            String targetPath = PathUtils.joinPath(
                                    builder.getParentPath(), name);
                            for (Iterator<FileItem> ite = files
                                    .iterator(); ite.hasNext(); ) {
                                FileItem file = ite.next();
                                if (targetPath.equals(file.getPath())) {
                                    return false;
                                }
                            }
                        }
                        builder.setNewName(name);
                        fragment.onFileOperationDone(builder, false);
                        return true;
                    }
                });
        // The name dialog is shown through the target fragment with the tag "createFileName".
        fragment.showDialog(dialog,
                "createFileName", true);
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
    }

    /**
     * Inflates the layout, starts on the root list, sets the title and buttons for the mode, and
     * wires the list, up, new-folder, cancel and back-key handlers. The adapter itself is not
     * attached here; onStart does that once getDialog() is non-null.
     */
    @Override
    public Dialog createDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                getActivity());

        RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater
                .from(getActivity()).inflate(R.layout.dialog_choose_extract_path,
                        null);

        currentPathLayout = dialogLayout
                .findViewById(R.id.dialog_choose_extract_path_rl_current_path);
        directoryList = (ListView) dialogLayout
                .findViewById(R.id.dialog_choose_extract_path_lv_directory);
        upButton = (ImageButton) dialogLayout
                .findViewById(R.id.dialog_choose_extract_path_ib_up);
        newFolderButton = (ImageButton) dialogLayout
                .findViewById(R.id.dialog_choose_extract_path_ib_new_folder);
        currentPathText = (TextView) dialogLayout
                .findViewById(R.id.dialog_choose_extract_path_tv_current_path);
        emptyText = (TextView) dialogLayout
                .findViewById(R.id.dialog_choose_extract_path_tv_empty);
        progressBar = (ProgressBar) dialogLayout
                .findViewById(R.id.dialog_choose_extract_path_pb_loading);

        currentRoot = StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.LOCAL, 0);

        // Extract mode gets an "extract here" OK button and no neutral button. Open mode has no OK
        // button, so updateOkButton finds none and returns; it gets a "clear" neutral button and
        // hides the new-folder button.
        if (dialogType == DIALOG_EXTRACT) {
            titleRes = R.string.dialog_title_choose_extract_path;
            okButtonRes = R.string.dialog_button_extract_here;
            cancelButtonRes = 0;
        } else if (dialogType == DIALOG_OPEN) {
            titleRes = R.string.dialog_title_choose_file;
            okButtonRes = 0;
            cancelButtonRes = R.string.menu_clear;
            newFolderButton.setVisibility(View.GONE);
        }

        // Init data for directory list
        files = new ArrayList<FileItem>();
        // The adapter is built over the files list itself, so later edits to files are what it
        // shows.
        fileAdapter = new FileAdapter(getActivity(), files);
        directoryList.setOnItemClickListener(this);

        currentPathLayout.setVisibility(View.GONE);

        // The root list is built once, each time the dialog is created.
        locationAdapter = new LocationAdapter(getActivity(), buildRoots());

        if (okButtonRes != 0) {
            dialogBuilder.setPositiveButton(okButtonRes,
                    new ConfirmOnceListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog,
                                              int id) {
                            // Hands over the current source and folder. The button is only enabled
                            // while currentFile is a writable folder.
                            listener.onChoose(
                                    currentLocation, currentFile);
                            dismissAllowingStateLoss();
                        }
                    });
        }
        if (cancelButtonRes != 0) {
            dialogBuilder.setNeutralButton(cancelButtonRes,
                    new ConfirmOnceListener() {
                        @Override
                        public void onConfirm(DialogInterface dialog,
                                              int which) {
                            // The neutral button reports onClear instead of a choice.
                            listener.onClear();
                            dismissAllowingStateLoss();
                        }
                    });
        }

        upButton.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View arg0) {
                goUp();
            }
        });

        newFolderButton.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View arg0) {
                createNewFolder();
            }
        });

        dialogBuilder.setNegativeButton(android.R.string.cancel,
                null);
        // Cancelling the dialog, as opposed to choosing, reports through onCancel2.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel2();
            }
        });
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // While a folder is being browsed, Back steps up one level and consumes the
                // key-down. On the root list it returns false, so Back keeps its default
                // behaviour.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!isAtRoot()) {
                        goUp();
                        return true;
                    }
                }
                return false;
            }
        });

        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setTitle(titleRes);
        return dialogBuilder.create();
    }

    /**
     * Runs before createDialog, so dialogType and initialRoot are ready when titles and roots are
     * built. The root is rebuilt from its type plus the int stored under "key".
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle arg = getArguments();
        if (arg != null) {
            dialogType = arg.getInt("dialog_type", 0);
            com.velvatra.esfile.fileexplorer.StorageLocation location = (com.velvatra.esfile.fileexplorer.StorageLocation) arg.getSerializable("location");
            if (location != null) {
                initialRoot = StorageLocation.of(location, arg.getInt("key"));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Both tasks are cancelled so neither touches views after destruction. Their onCancelled
        // releases the sources they acquired.
        if (listTask != null && !listTask.isCancelled()) {
            listTask.cancel();
        }

        if (resolveTask != null && !resolveTask.isCancelled()) {
            resolveTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * On the root list, a tap switches to that root and resolves its path. In a folder, a
     * directory tap opens it. A file tap is only handled in open mode: a file that SftpFileHelper
     * accepts as a private key is chosen and the dialog closes, anything else shows a toast with a
     * key-format hint.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (currentRoot.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.LOCAL) {
            StorageLocation location = locationAdapter.getItem(position);
            setCurrentRoot(location);
            navigateTo(location.getPath());
        } else {
            FileItem file = fileAdapter.getItem(position);
            if (file.isDirectory()) {
                openFolder(currentLocation, file);
            } else if (dialogType == DIALOG_OPEN) {
                if (SftpFileHelper.isPrivateKeyFile(currentLocation, file)) {
                    listener.onChoose(currentLocation, file);
                    dismissAllowingStateLoss();
                } else {
                    String msg = getString(R.string.error_invalid_file_format) + "\n\n(e.g. ssh-keygen -t rsa -m PEM)";
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    // DO NOT CLOSE THE DIALOG
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list adapter and OK state are applied here, once getDialog() is non-null, rather than in
        // createDialog. The first pass shows the storage list.
        if (getDialog() != null) {
            setCurrentRoot(currentRoot);
            updateOkButton(null);
        }
    }

    /**
     * Stored as a plain field; nothing else in the class sets it.
     */
    public void setListener(PathChooseListener listener) {
        this.listener = listener;
    }

    /**
     * onChoose receives the chosen folder in extract mode, or the key file in open mode, together
     * with its source.
     */
    public static interface PathChooseListener {
        public void onCancel2();

        public void onChoose(FileSource currentLocation, FileItem currentFile);

        public void onClear();
    }

    /**
     * Rows use choose_path_item, and a holder stored in the view's tag lets recycled rows skip
     * findViewById.
     */
    private class LocationAdapter extends ArrayAdapter<StorageLocation> {
        private Context context;

        public LocationAdapter(Context context, List<StorageLocation> locations) {
            super(context, 0, locations);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LocationViewHolder holder;
            StorageLocation location = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.choose_path_item, parent, false);
                holder = new LocationViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LocationViewHolder) convertView.getTag();
            }

            holder.bind(location);
            return convertView;
        }

        class LocationViewHolder {
            private ImageView icon;
            private TextView pathText;

            public LocationViewHolder(View view) {
                bindViews(view);
            }

            private void bindViews(View view) {
                icon = (ImageView) view.findViewById(R.id.choose_path_item_iv_icon);
                pathText = (TextView) view
                        .findViewById(R.id.choose_path_item_iv_path);
            }

            /**
             * A null item leaves the row as it was. Otherwise the row gets the icon for the
             * location's type and the location's label.
             */
            void bind(StorageLocation location) {
                if (location == null) {
                    return;
                }

                icon.setImageResource(LocationIcons.getSmallIconRes(
                        location.getType(), null));
                pathText.setText(location.getLabel(context));
            }
        }
    }

    /**
     * FileAdapter class for FileItem list data binding
     */
    private class FileAdapter extends ArrayAdapter<FileItem> {
        private Context context;

        public FileAdapter(Context context, List<FileItem> files) {
            super(context, 0, files);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileViewHolder holder;
            FileItem file = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.choose_path_item, parent, false);
                holder = new FileViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (FileViewHolder) convertView.getTag();
            }

            holder.bind(file);
            return convertView;
        }

        /**
         * Hoding views for holding each item
         */
        class FileViewHolder {
            /**
             * The path this row last showed. bind rebinds only when the incoming path differs, so
             * a recycled row asked to show "/a/x" again keeps its icon, while "/a/y" reloads it.
             */
            private String cachedPath;
            private ImageView icon;
            private TextView nameText;

            public FileViewHolder(View view) {
                bindViews(view);
            }

            private void bindViews(View view) {
                icon = (ImageView) view.findViewById(R.id.choose_path_item_iv_icon);
                nameText = (TextView) view
                        .findViewById(R.id.choose_path_item_iv_path);
            }

            /**
             * Hidden files get half alpha on their icon.
             */
            private void setDimmed(ImageView view, boolean value) {
                view.setAlpha(value ? 0.5f : 1.0f);
            }

            void bind(FileItem file) {
                if (file == null) {
                    return;
                }

                boolean update = false;
                if (cachedPath == null) {
                    // if cachedPath is null
                    // this view is just created
                    update = true;
                } else {
                    if (!cachedPath.equals(file.getPath())) {
                        update = true;
                    }
                }

                if (!update) {
                    return;
                }

                cachedPath = file.getPath();
                icon.setImageDrawable(file.getIcon(icon.getContext()));
                nameText.setText(file.getName());
                setDimmed(icon, file.isHidden());
            }
        }
    }

    /**
     * Turns a path string into a FileItem off the UI thread. The source is acquired in
     * onPreExecute and released in either onCancelled or onPostExecute.
     */
    private class ResolvePathTask
            extends BackgroundTask<Void, Void, FileItem> {
        FileSource location;
        private String path;

        public ResolvePathTask(FileSource location, String path) {
            super(TaskPriority.HIGHER);

            this.location = location;
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            location.acquire();
        }

        @Override
        protected FileItem doInBackground(Void... params) {
            try {
                FileItem file = location.getFile(path);
                // If the download root does not exist, it is created as a folder and then looked
                // up again, so the first visit to that root still lists something.
                if (location.getLocation() == com.velvatra.esfile.fileexplorer.StorageLocation.DOWNLOAD
                        && !file.exists() && PathUtils.isRoot(file)) {
                    // DownloadLocation
                    // try to create if root not existed
                    location.createFolder(file, true);
                    file = location.getFile(path);
                }

                return file;
            } catch (FileSystemException e) {
            }
            // A FileSystemException ends up here as null, and onPostExecute handles that case.
            return null;
        }

        @Override
        protected void onCancelled(FileItem folder) {
            location.release();
        }

        /**
         * A found folder becomes currentFile and is listed. A failed lookup with no earlier folder
         * returns to the root list, because goUp sees currentFile as null. A failed lookup with an
         * earlier folder lists that folder again. The release comes after openFolder has started
         * the listing task.
         */
        @Override
        protected void onPostExecute(FileItem folder) {
            if (folder != null) {
                currentFile = folder;
                openFolder(location, folder);
            } else if (currentFile == null) {
                goUp();
            } else {
                openFolder(location, currentFile);
            }
            location.release();
        }
    }

    /**
     * Lists a folder's children off the UI thread. It filters them by the show-hidden setting
     * stored for this root, index and folder, with false as the default, then sorts them with the
     * "NameUp" order.
     */
    private class ListDirectoryTask
            extends BackgroundTask<Void, Void, List<FileItem>> {
        private FileItem folder;
        private FileSource location;
        private Context context;

        private FileSystemException error;

        public ListDirectoryTask(FileSource helper, FileItem folder) {
            super(TaskPriority.HIGHER);

            this.folder = folder;
            this.location = helper;
            this.context = location.getContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            location.acquire();
            // Clearing the ArrayAdapter also empties files, which it wraps, so stale entries
            // vanish as soon as listing starts.
            fileAdapter.clear();
        }

        @Override
        protected List<FileItem> doInBackground(Void... params) {
            try {
                // If the user has gone back to the root list in the meantime, no listing is done
                // and null is returned with no error recorded.
                if (currentRoot.getType() != com.velvatra.esfile.fileexplorer.StorageLocation.LOCAL) {
                    if (folder == null) {
                        return null;
                    }
                    List<FileItem> resultFiles = location
                            .listFiles(folder);
                    resultFiles = FileUtils
                            .filterFiles(
                                    resultFiles,
                                    null,
                                    SettingsStore.getShowHidden(
                                            getActivity(),
                                            currentRoot.getType(),
                                            currentRoot.getIndex(),
                                            folder.getPath(), false),
                                    true);
                    resultFiles = FileUtils.sortFiles(resultFiles,
                            FileList.create("NameUp"));
                    return resultFiles;
                }
            } catch (AccessDeniedException e) {
                e.printStackTrace();
                error = e;
            } catch (FileSystemException e) {
                e.printStackTrace();
                error = e;
            }
            return null;
        }

        @Override
        protected void onCancelled(List<FileItem> result) {
            location.release();
        }

        /**
         * If the root list is showing by now, the folder state is reset and the roots are shown.
         * Otherwise the folder becomes currentFile and the list, title, path and empty view are
         * updated, or an error toast is shown. In both cases the progress bar is hidden and the
         * new-folder button is enabled.
         */
        @Override
        protected void onPostExecute(List<FileItem> result) {
            location.release();
            if (currentRoot.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.LOCAL) {
                currentFile = null;
                currentPath = null;
                directoryList.setAdapter(locationAdapter);

                updateOkButton(null);
            } else {
                currentFile = folder;
                if (result != null) {
                    files.clear();
                    files.addAll(result);
                    fileAdapter.notifyDataSetChanged();
                    // Scrolls back to the top so the new folder's listing starts at its first
                    // entry.
                    directoryList.setSelectionAfterHeaderView();

                    // The displayed path is resolved from the folder's storage location, and the
                    // title switches to the root's label.
                    String realPath = PathUtils.resolvePath(currentFile.getStorageLocation(),
                            currentFile.getPath(), true);
                    String name = currentRoot.getLabel(context);
                    setTitleText(name);
                    currentPathText.setText(realPath);

                    if (files.size() > 0) {
                        setEmptyState(false);
                    } else {
                        setEmptyState(true);
                    }
                } else {
                    setEmptyState(true);
                    if (error instanceof AccessDeniedException) {
                        Toast.makeText(getActivity(),
                                R.string.error_access_denied,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.error,
                                Toast.LENGTH_LONG).show();
                    }
                }
                // Runs even when listing failed, so OK still follows the folder's own writability.
                updateOkButton(folder);
            }
            hideProgress();
            setNewFolderEnabled(true);
        }
    }
}
