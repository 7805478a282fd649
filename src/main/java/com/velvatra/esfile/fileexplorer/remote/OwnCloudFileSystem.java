package com.velvatra.esfile.fileexplorer.remote;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.ExplorerActivity;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.callback.ConnectionListener;
import com.velvatra.esfile.fileexplorer.dialog.ServerAddressDialog;
import com.velvatra.esfile.fileexplorer.local.FileRecord;

import java.io.InputStream;

public class OwnCloudFileSystem extends WebDavFileHelper {

    /**
     * Shared by all instances and created lazily on the first getInstance call.
     */
    static OwnCloudSessionManager instance2;

    public OwnCloudFileSystem() {
    }

    @Override
    public InputStream getThumbnail(String rootPath, String path, String mime) {
        // Delegates unchanged to the WebDAV thumbnail lookup.
        return super.getThumbnail(rootPath, path, mime);
    }

    public static OwnCloudSessionManager getInstance(Context context) {
        if (instance2 == null) {
            // The application context is used, so a passed Activity is not kept alive by the
            // static field.
            instance2 = new OwnCloudSessionManager(context.getApplicationContext());
        }
        return instance2;
    }

    public static ServerAddressDialog.ConnectResult getErrorStatus(String path, boolean b) {

        // Returns ERROR for any path and flag.
        return ServerAddressDialog.ConnectResult.ERROR;
    }

    public static class OwnCloudSessionManager extends CloudFileOps {

        public OwnCloudSessionManager(Context context) {

        }

        @Override
        public void onError(int type) {

        }

        @Override
        public void onMessage(int type, String message) {

        }

        /**
         * Opens the server address dialog for OWNCLOUD under the tag "serveraddress"; a dialog
         * already showing under that tag is not checked here.
         */
        public void initSession(ExplorerActivity mFileWrapper) {
            ServerAddressDialog dialog = ServerAddressDialog
                    .newInstance(StorageLocation.OWNCLOUD);
            DisplayUtils.showDialog(mFileWrapper.getDialogFragmentManager(), dialog,
                    "serveraddress", true);
        }

        public void login(ExplorerActivity mFileWrapper, String username,
                          final ConnectionListener connectionListener) {

        }

        @Override
        public FileRecord getFile(int fileId) {
            return null;
        }

    }
}
