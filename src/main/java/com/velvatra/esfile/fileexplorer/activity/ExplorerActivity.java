package com.velvatra.esfile.fileexplorer.activity;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.browser.BaseFileFragment;
import com.velvatra.esfile.fileexplorer.dialog.PopupDialogFragment;
import com.velvatra.esfile.fileexplorer.remote.DocumentFileOps;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;

/**
 * A file screen that also asks for document-tree access and shows a location's view settings.
 */
public abstract class ExplorerActivity extends FileActivity {
    static final int REQUEST_OPEN_TREE = 42;

    private StorageLocation accessLocation;

    /**
     * Opens the location, then its view settings popup.
     */
    public void openSettings(StorageLocation storage) {
        navigateTo(3, storage, null, true, false);
        getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFileFragment) {
            PopupDialogFragment.newInstance((BaseFileFragment) fragment, null, false)
                    .show(getSupportFragmentManager(), "location_settings");
        }
    }

    public boolean isRequestingAccess() {
        return accessLocation != null;
    }

    public void cancelAccessRequest() {
        accessLocation = null;
    }

    /**
     * The user agreed to pick the volume's root (treePath) in the system's tree picker.
     */
    public void onTreeSelected(StorageLocation location, String treePath) {
        accessLocation = location;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(intent, REQUEST_OPEN_TREE);
        } catch (android.content.ActivityNotFoundException e) {
            cancelAccessRequest();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_OPEN_TREE) {
            return;
        }
        StorageLocation location = accessLocation;
        cancelAccessRequest();
        Uri treeUri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || treeUri == null || location == null) {
            return;
        }
        getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        DocumentFileOps.saveTreeUri(this, location, treeUri);
        navigateTo(3, location, null, true, false);
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFileFragment) {
            // the location's fragment may have been refused before the grant: it connects again
            ((BaseFileFragment) fragment).onRefresh();
        }
    }
}
