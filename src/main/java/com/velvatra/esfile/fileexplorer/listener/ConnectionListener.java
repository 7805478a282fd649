package com.velvatra.esfile.fileexplorer.listener;

import com.velvatra.esfile.fileexplorer.StorageLocation;

/**
 * Outcome of adding, editing or signing in to a saved account (network server or cloud). The
 * account stores call onConnecting when an attempt starts, then one of onConnected, onError or
 * (when their connect task is cancelled) onCancelled.
 */
public interface ConnectionListener {
    void onConnecting(StorageLocation type);

    /** The account was saved at index of type. */
    void onConnected(StorageLocation type, int index);

    /** The server refused or was not reached; message is the reason, or null. */
    void onError(StorageLocation type, String host, int port, String user, String message);

    void onCancelled(StorageLocation type);
}
