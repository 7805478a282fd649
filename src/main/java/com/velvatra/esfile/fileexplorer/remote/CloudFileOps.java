package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.Context;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.ExplorerActivity;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.local.FileRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the account stores (one per network protocol or cloud service, each kept in its own
 * shared preferences such as "SMBPrefs" or "NextCloudPrefs") and the registry that finds the store
 * of a location type. Accounts are addressed by their index in the store.
 */
public abstract class CloudFileOps {

    /** The saved account at index, as the location lists show it. */
    public abstract FileRecord getAccount(int index);

    /** Removes the account at index; the other accounts keep their indexes. */
    public abstract void removeAccount(int index);

    /** Every saved account, in index order. */
    public abstract List<FileRecord> getAccounts();

    /** Gives the account at index a new display name. Stores without names ignore it. */
    public void rename(int index, String name) {
    }

    /**
     * The store of a network or cloud location type, or null for any other type (local folders,
     * USB, document volumes ...).
     */
    public static CloudFileOps get(Context context, StorageLocation type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case FTP:
                return FtpSession.getStore(context);
            case SFTP:
                return SftpFileHelper.getInstance(context);
            case SMB:
                return SmbFileHelper.getStore(context);
            case WEBDAV:
                return WebDavFileHelper.getStore(context);
            case DROPBOX:
                return DropboxSession.getStore(context);
            case GOOGLEDRIVE:
                return GoogleDriveSession.getStore(context);
            case ONEDRIVE:
                return OneDriveSession.getInstance(context);
            case YANDEX:
                return YandexSession.getAccountStore(context);
            case BOX:
                return BoxSession.getInstance(context);
            case NEXTCLOUD:
                return NextCloudFileHelper.getAccountStore(context);
            case OWNCLOUD:
                return OwnCloudFileSystem.getInstance(context);
            default:
                return null;
        }
    }

    /**
     * The store of a network server type (FTP, SFTP, SMB, WebDAV), whose accounts carry their
     * settings in a local.FileItem; null for any other type.
     */
    public static AbstractRenameOperation getRenameOperation(Context context, StorageLocation type) {
        CloudFileOps store = get(context, type);
        return (store instanceof AbstractRenameOperation) ? (AbstractRenameOperation) store : null;
    }

    /**
     * Starts adding an account of a cloud type: the service's sign-in, then listener.onConnected
     * with the new account's index (or onError / onCancelled). Nextcloud and ownCloud first ask
     * for the server address (their dialog goes on from there). Returns false for a type that is
     * no cloud service.
     */
    public static boolean addAccount(Activity activity, StorageLocation type, ConnectionListener listener) {
        switch (type) {
            case DROPBOX:
                DropboxSession.getStore(activity).addAccount(activity, listener);
                return true;
            case GOOGLEDRIVE:
                GoogleDriveSession.getStore(activity).addAccount(activity, listener);
                return true;
            case ONEDRIVE:
                OneDriveSession.getInstance(activity).addAccount(activity, listener);
                return true;
            case BOX:
                BoxSession.getInstance(activity).addAccount(activity, listener);
                return true;
            case YANDEX:
                YandexSession.getAccountStore(activity).addAccount(activity, listener);
                return true;
            case NEXTCLOUD:
                if (activity instanceof ExplorerActivity) {
                    NextCloudFileHelper.getAccountStore(activity).openServerAddressEditor((ExplorerActivity) activity);
                    return true;
                }
                return false;
            case OWNCLOUD:
                if (activity instanceof ExplorerActivity) {
                    OwnCloudFileSystem.getInstance(activity).initSession((ExplorerActivity) activity);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** To call when the app comes back to the front: ends a sign-in that left the app (Dropbox). */
    public static void onAppResumed(Context context) {
        DropboxSession.getStore(context).finishSignIn();
    }

    /** The saved network server accounts: FTP, SFTP, SMB, then WebDAV. */
    public static List<FileRecord> listRemotes(Context context) {
        return collect(context, StorageLocation.FTP, StorageLocation.SFTP, StorageLocation.SMB,
                StorageLocation.WEBDAV);
    }

    /** The saved cloud accounts, service by service. */
    public static List<FileRecord> listAccounts(Context context) {
        return collect(context, StorageLocation.DROPBOX, StorageLocation.GOOGLEDRIVE,
                StorageLocation.ONEDRIVE, StorageLocation.YANDEX, StorageLocation.BOX,
                StorageLocation.NEXTCLOUD, StorageLocation.OWNCLOUD);
    }

    private static List<FileRecord> collect(Context context, StorageLocation... types) {
        List<FileRecord> records = new ArrayList<>();
        for (StorageLocation type : types) {
            CloudFileOps store = get(context, type);
            if (store != null) {
                records.addAll(store.getAccounts());
            }
        }
        return records;
    }
}
