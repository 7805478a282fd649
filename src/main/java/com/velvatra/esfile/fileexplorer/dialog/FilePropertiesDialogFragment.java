/*
 * Shows a properties dialog for one or more file items taken from a file source. setFileItems must
 * run first: it stores the source and items, picks single or aggregate mode and builds the title.
 * createDialog then inflates the layout, keeps the size and contents views, may add a store button
 * for APK entries, and binds either per-file rows or an aggregate view. Folders and multi-item
 * selections start a FileCountTask whose progress callbacks rewrite the item counts and total size
 * while the dialog is still attached.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.remote.CachedFileEntry;
import com.velvatra.esfile.fileexplorer.remote.FileCategory;
import com.velvatra.esfile.fileexplorer.remote.FileCountTask.ScanListener;
import com.velvatra.esfile.fileexplorer.remote.FileCountTask.ScanStats;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilePropertiesDialogFragment extends BaseDialogFragment {
    /**
     * Application context set in createDialog; permission text, icon sizing and the checksum
     * dialog read it, so they rely on createDialog having run.
     */
    private Context appContext;
    /**
     * Either the single item's name or a plural item count, set by setFileItems and applied as the
     * dialog title.
     */
    private String title;
    private boolean isSingleFile;
    /**
     * Set only in createDialog when an APK entry's package texts load; a non-null value is
     * required for both the store button and the app info row.
     */
    com.velvatra.esfile.fileexplorer.pkginfo.PackageTexts appInfo;
    /**
     * Set only when exactly one item was given; the single-file paths read it without a null
     * check.
     */
    private com.velvatra.esfile.fileexplorer.remote.FileItem fileItem;
    private com.velvatra.esfile.fileexplorer.remote.FileSource fileController;
    private View dialogView;
    private List<com.velvatra.esfile.fileexplorer.remote.FileItem> fileItems;
    /**
     * The size and contents rows are kept as fields because the count task callbacks update them
     * after binding returns.
     */
    private TextView sizeView;
    private TextView contentsView;

    /**
     * Aggregate mode hides the rows that only apply to one file and counts all selected items
     * together. With fileItems null, meaning setFileItems never ran, it shows a load error toast
     * when an activity is present and binds nothing.
     */
    private void bindMultipleFileInfo(AlertDialog dialog) {

        if (this.fileItems == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error_file_load, Toast.LENGTH_LONG).show();
                return;
            }
            return;
        }
        // Both the row setup and the string lookups in the callbacks need a context, so without
        // one nothing is bound.
        if (getContext() == null) {
            return;
        }
        // Paired with the release at the end of the method, which runs right after the count task
        // has been started.
        this.fileController.acquire();
        dialogView.findViewById(R.id.type_container).setVisibility(View.GONE);
        dialogView.findViewById(R.id.date_container).setVisibility(View.GONE);
        dialogView.findViewById(R.id.permission_container).setVisibility(View.GONE);
        dialogView.findViewById(R.id.hidden_container).setVisibility(View.GONE);
        dialogView.findViewById(R.id.path_container).setVisibility(View.GONE);
        dialogView.findViewById(R.id.contents_container).setVisibility(View.VISIBLE);
        new com.velvatra.esfile.fileexplorer.remote.FileCountTask(this.fileController, this.fileItems, false, (new com.velvatra.esfile.fileexplorer.remote.FileCountTask.ScanListener() {
                    @Override
                    public void onProgress(int dirCount, int fileCount,long byteSize) {
                        // Progress can arrive after the dialog is dismissed or the fragment
                        // detached; getString throws on a detached fragment, so updates are
                        // dropped in those states.
                        if (FilePropertiesDialogFragment.this.getDialog() != null && FilePropertiesDialogFragment.this.getContext() != null && FilePropertiesDialogFragment.this.isAdded()) {
                            String countStr = FilePropertiesDialogFragment.this.getString(R.string.file_count, new Object[]{dirCount, fileCount});
                            FilePropertiesDialogFragment.this.contentsView.setText(countStr);
                            TextView textView = sizeView;
                            Fragment fragment = FilePropertiesDialogFragment.this;
                            // The size line shows a readable size plus the exact byte count
                            // grouped by locale, e.g. 1234567 bytes shown as 1,234,567 in English.
                            textView.setText(fragment.getString(R.string.file_size, new Object[]{com.velvatra.esfile.fileexplorer.remote.FileUtils.formatFileSize(fragment.getContext(), byteSize), NumberFormat.getInstance().format(byteSize)}));
                        }
                    }

                    @Override
                    public void onComplete(int dirCount, int fileCount,long byteSize, Map<String, ScanStats> fsGroupStats) {
                    }
                })).execute(new Void[0]);
        this.fileController.release();
    }

    /**
     * Single mode fills the type, date, permissions, hidden and path rows, sets the icon and size,
     * adds rows that depend on the category, a checksum button for eligible files, and a live
     * contents count for folders. It returns early under the same null-list and null-context
     * conditions as the aggregate path.
     */
    private void bindSingleFileInfo(AlertDialog dialog) {

        if (this.fileItems == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error_file_load, Toast.LENGTH_LONG).show();
                return;
            }
            return;
        }
        if (getContext() == null) {
            return;
        }
        this.fileController.acquire();
        ((TextView) dialogView.findViewById(R.id.file_type)).setText(getFileTypeLabel());
        ((TextView) dialogView.findViewById(R.id.file_date)).setText(this.fileItem.getDateText());
        ((TextView) dialogView.findViewById(R.id.file_permissions)).setText(getPermissionsText());
        ((TextView) dialogView.findViewById(R.id.file_hidden)).setText(getHiddenLabel());
        ((TextView) dialogView.findViewById(R.id.file_path)).setText(getPath());
        ((TextView) dialogView.findViewById(R.id.file_path)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Kept so the handler can reinstall itself after the forwarded long click.
                final TextView label = (TextView) v;
                final View.OnLongClickListener listener = this;
                // Select the whole path, then hand the long click on to the default text selection
                label.post(new Runnable() {
                    public void run() {
                        // Removing the listener first stops performLongClick from re-entering this
                        // handler; putting it back afterwards makes later long clicks select the
                        // path again.
                        label.setOnLongClickListener(null);
                        Selection.selectAll((Spannable) label.getText());
                        label.performLongClick();
                        label.setOnLongClickListener(listener);
                    }
                });
                // Consumes the original long click; the posted runnable performs the forwarded one
                // once this event has finished.
                return true;
            }
        });

        int iconSize = com.velvatra.esfile.fileexplorer.async.DisplayUtils.dpToPx(this.appContext, 32);
        Drawable drawable = this.fileItem.getIcon(getContext());
        // Bitmap icons are center-cropped to a 32dp square thumbnail; other drawables are set
        // unchanged.
        if (drawable instanceof BitmapDrawable) {
            Bitmap createScaledBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (createScaledBitmap != null) {
                createScaledBitmap = ThumbnailUtils.extractThumbnail(createScaledBitmap, iconSize, iconSize);
                dialog.setIcon(new BitmapDrawable(getContext().getResources(), createScaledBitmap));
            }
        } else {
            dialog.setIcon(this.fileItem.getIcon(getContext()));
        }
        new com.velvatra.esfile.fileexplorer.thumbnail.IconLoader(this.appContext, this.fileController).loadIcon(this.fileItem, dialog, iconSize);

        // Folders and zero-byte files show only the size text; other files add the exact byte
        // count as in the aggregate view.
        if (this.fileItem.isDirectory()) {
            this.sizeView.setText(this.fileItem.getSizeText(true));
        } else {
            long size = this.fileItem.getSize();
            if (size == 0) {
                this.sizeView.setText(this.fileItem.getSizeText(true));
            } else {
                this.sizeView.setText(getString(R.string.file_size, new Object[]{this.fileItem.getSizeText(true), NumberFormat.getInstance().format(size)}));
            }
        }

        // The cast below relies on special entries being CachedFileEntry instances, and any other
        // type would throw ClassCastException. Images get a resolution row, videos get resolution
        // and duration, audio gets duration, and APKs get an app info row only when appInfo
        // loaded.
        if (!this.fileItem.isDirectory() && com.velvatra.esfile.fileexplorer.remote.FileUtils.isSpecialEntry(this.fileItem)) {
            com.velvatra.esfile.fileexplorer.remote.FileItem cachedEntry = this.fileItem;
            CachedFileEntry cachedFileEntry = (CachedFileEntry) cachedEntry;
            com.velvatra.esfile.fileexplorer.remote.FileCategory category = cachedEntry.getCategory();
            if (category != null) {
                if (category == com.velvatra.esfile.fileexplorer.remote.FileCategory.IMAGE) {
                    dialogView.findViewById(R.id.extra1_container).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.extra1_label)).setText(R.string.dialog_entry_resolution);
                    ((TextView) dialogView.findViewById(R.id.extra1_text)).setText(cachedFileEntry.getCachedImageResolution());
                } else if (category == com.velvatra.esfile.fileexplorer.remote.FileCategory.VIDEO) {
                    dialogView.findViewById(R.id.extra1_container).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.extra1_label)).setText(R.string.dialog_entry_resolution);
                    ((TextView) dialogView.findViewById(R.id.extra1_text)).setText(cachedFileEntry.getCachedVideoResolution());
                    dialogView.findViewById(R.id.extra2_container).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.extra2_label)).setText(R.string.dialog_entry_duration);
                    ((TextView) dialogView.findViewById(R.id.extra2_text)).setText(cachedFileEntry.getCachedDuration());
                } else if (category == FileCategory.AUDIO) {
                    dialogView.findViewById(R.id.extra1_container).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.extra1_label)).setText(R.string.dialog_entry_duration);
                    ((TextView) dialogView.findViewById(R.id.extra1_text)).setText(cachedFileEntry.getCachedDuration());
                } else if (category == FileCategory.APK && this.appInfo != null) {
                    dialogView.findViewById(R.id.extra1_container).setVisibility(View.VISIBLE);
                    ((TextView) dialogView.findViewById(R.id.extra1_label)).setText(R.string.dialog_entry_app_info);
                    // Title and subtitle go on two lines of one text row.
                    String appInfoText = this.appInfo.title + "\n" + this.appInfo.subtitle;
                    ((TextView) dialogView.findViewById(R.id.extra1_text)).setText(appInfoText);
                }
            }

        }
        // Checksums are offered only for files, never folders, and only when the location is
        // external or document storage.
        if (!this.fileItem.isDirectory() && StorageLocation.isExternalOrDocument(this.fileItem.getLocation())) {
            dialogView.findViewById(R.id.checksum_container).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.btn_checksum).setOnClickListener(new ClickListener() {
                @Override
                public void onSingleClick(View view) {
                    FilePropertiesDialogFragment.this.openChecksum();
                }
            });
        }

        // A folder goes through the same count task as a selection, wrapped in a one-element list,
        // so its contents row and size update as the scan runs.
        if (this.fileItem.isDirectory()) {
            dialogView.findViewById(R.id.contents_container).setVisibility(View.VISIBLE);
            List<com.velvatra.esfile.fileexplorer.remote.FileItem> list = new ArrayList<>();
            list.add(this.fileItem);
            new com.velvatra.esfile.fileexplorer.remote.FileCountTask(this.fileController, list, false, (new ScanListener() {

                @Override
                public void onProgress(int dirCount, int fileCount,long byteSize) {
                    if (FilePropertiesDialogFragment.this.getDialog() != null && FilePropertiesDialogFragment.this.getContext() != null && FilePropertiesDialogFragment.this.isAdded()) {
                        String countStr = FilePropertiesDialogFragment.this.getString(R.string.file_count, new Object[]{dirCount, fileCount});
                        FilePropertiesDialogFragment.this.contentsView.setText(countStr);
                        TextView textView = sizeView;
                        Fragment fragment = FilePropertiesDialogFragment.this;
                        textView.setText(fragment.getString(R.string.file_size, new Object[]{com.velvatra.esfile.fileexplorer.remote.FileUtils.formatFileSize(fragment.getContext(), byteSize), NumberFormat.getInstance().format(byteSize)}));
                    }
                }

                @Override
                public void onComplete(int dirCount, int fileCount,long byteSize, Map<String, ScanStats> fsGroupStats) {
                }
            })).execute(new Void[0]);
        }
        this.fileController.release();
    }

    private int getHiddenLabel() {
        return this.fileItem.isHidden() ? R.string.yes : R.string.no;
    }

    private String getPath() {
        return this.fileItem.getPath();
    }

    /**
     * Each granted permission label is followed by a space; an item with neither permission yields
     * an empty string.
     */
    private String getPermissionsText() {
        StringBuilder builder = new StringBuilder();
        if (this.fileItem.canRead()) {
            builder.append(this.appContext.getString(R.string.permission_read)).append(" ");
        }
        if (this.fileItem.canWrite()) {
            builder.append(this.appContext.getString(R.string.permission_write)).append(" ");
        }
        return builder.toString();
    }

    private int getFileTypeLabel() {
        if (this.fileItem.isDirectory()) {
            return R.string.filetype_folder;
        }
        return R.string.filetype_file;
    }

    /**
     * Guarded against a missing single item; otherwise it opens the checksum dialog for that item
     * under the tag checksum.
     */
    private void openChecksum() {
        if (this.fileItem == null) {
            com.velvatra.esfile.fileexplorer.async.AssertHelper.fail();
            return;
        }
        ChecksumDialog fragment = new ChecksumDialog();
        fragment.init(this.appContext, this.fileController, this.fileItem);
        com.velvatra.esfile.fileexplorer.async.DisplayUtils.showDialog(getFragmentManager(), fragment, "checksum", true);
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
    }

    @Override
    public Dialog createDialog() {
        // Must be assigned before binding, because the permission text and icon sizing read it.
        this.appContext = getActivity().getApplicationContext();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the AlertDialog attaches it through setView.
        this.dialogView = inflater.inflate(R.layout.dialog_file_properties, null);
        this.sizeView = (TextView) this.dialogView.findViewById(R.id.file_size);
        this.contentsView = (TextView) this.dialogView.findViewById(R.id.file_contents);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(this.dialogView);
        builder.setTitle(this.title);
        // A null listener makes OK simply dismiss the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(true);
        // The assignment inside the condition loads appInfo only for virtual APK entries that are
        // not folders, and the store button is added only when that load returns non-null.
        if (this.fileItem != null && !this.fileItem.isDirectory() && com.velvatra.esfile.fileexplorer.remote.FileUtils.isVirtualEntry(this.fileItem) && this.fileItem.getCategory() == com.velvatra.esfile.fileexplorer.remote.FileCategory.APK && (this.appInfo = com.velvatra.esfile.fileexplorer.pkginfo.AppInfoHelper.loadPackageTexts(this.appContext, this.fileItem.getPath())) != null) {
            builder.setNeutralButton(R.string.menu_store, new ConfirmOnceListener() {
                @Override
                public void onConfirm(DialogInterface arg1, int arg2) {
                    try {
                        // The intent is built from the path held in the loaded package texts.
                        Intent intent = com.velvatra.esfile.fileexplorer.remote.FileIntents.createStoreIntent(FilePropertiesDialogFragment.this.appInfo.path);
                        FilePropertiesDialogFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(FilePropertiesDialogFragment.this.appContext, R.string.no_application, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Single mode starts with a transparent icon that binding then replaces with the file's
        // own icon.
        if (this.isSingleFile) {
            dialog.setIcon(R.drawable.transparent);
            bindSingleFileInfo(dialog);
        } else {
            bindMultipleFileInfo(dialog);
        }
        return dialog;
    }

    /**
     * Must be called before the dialog is created. One item selects single mode with its name as
     * the title; any other count, zero included, selects aggregate mode with a plural count title.
     * A null list throws on size().
     */
    public void setFileItems(Context context, com.velvatra.esfile.fileexplorer.remote.FileSource fileSource, List<com.velvatra.esfile.fileexplorer.remote.FileItem> fileItems) {
        this.fileController = fileSource;
        this.fileItems = fileItems;
        this.isSingleFile = fileItems.size() == 1;
        if (this.isSingleFile) {
            this.fileItem = this.fileItems.get(0);
            this.title = this.fileItem.getName();
            return;
        }
        this.title = context.getResources().getQuantityString(R.plurals.num_items_plurals, fileItems.size(), fileItems.size());
    }
}
