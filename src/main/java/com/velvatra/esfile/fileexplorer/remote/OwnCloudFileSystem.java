/*
 * Runs on the WebDAV helper and adds a lazily created static session manager. The manager's
 * sign-in only opens the server address dialog. Its account methods keep no state, so lookups
 * return null or an empty list. getErrorStatus ignores its arguments.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.ExplorerActivity;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.dialog.ServerAddressDialog;
import com.velvatra.esfile.fileexplorer.local.FileRecord;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OwnCloudFileSystem extends WebDavFileHelper {

    /**
     * Shared by all instances and built from the application context, so it does not hold on to an
     * activity.
     */
    static OwnCloudSessionManager instance2;

    public OwnCloudFileSystem() {
    }

    @Override
    public InputStream openStream(String rootPath, String path, String mime) {
        return super.openStream(rootPath, path, mime);
    }

    public static OwnCloudSessionManager getInstance(Context context) {
        // Created on the first call; later calls return the same object whatever context is
        // passed.
        if (instance2 == null) {
            instance2 = new OwnCloudSessionManager(context.getApplicationContext());
        }
        return instance2;
    }

    public static ServerAddressDialog.ConnectResult getErrorStatus(String path, boolean b) {

        // Always ERROR, whatever path and flag are given.
        return ServerAddressDialog.ConnectResult.ERROR;
    }

    public static class OwnCloudSessionManager extends CloudFileOps {

        public OwnCloudSessionManager(Context context) {

        }

        public void onError(int type) {

        }

        public void onMessage(int type, String message) {

        }

        public void initSession(ExplorerActivity mFileWrapper) {
            // The dialog is tagged "serveraddress" and shown through the activity's dialog
            // fragment manager.
            ServerAddressDialog dialog = ServerAddressDialog
                    .newInstance(StorageLocation.OWNCLOUD);
            DisplayUtils.showDialog(mFileWrapper.getDialogFragmentManager(), dialog,
                    "serveraddress", true);
        }

        public void login(ExplorerActivity mFileWrapper, String username,
                          final ConnectionListener connectionListener) {

        }

        @Override
        public FileRecord getAccount(int fileId) {
            // Returns null for every id.
            return null;
        }

        /** No ownCloud account is ever saved: the sign-in only opens the server address dialog. */
        @Override
        public List<FileRecord> getAccounts() {
            return new ArrayList<>();
        }

        /**
         * Nothing is stored, so there is nothing to remove at any index.
         */
        @Override
        public void removeAccount(int index) {
        }

    }
}
