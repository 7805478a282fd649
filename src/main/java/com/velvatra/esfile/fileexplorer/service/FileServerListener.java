package com.velvatra.esfile.fileexplorer.service;

import android.content.Context;
import android.content.Intent;

import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileSource;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Owns the app's one local HTTP file server (FileServeHandler), started on first use, and hears
 * its requests for locations and its connection count. While clients are connected,
 * HttpServerService keeps the process running.
 */
public class FileServerListener {
    private static final Logger logger = FileLog.logFor(FileServerListener.class);
    private static FileServerListener instance;

    private final Context context;
    private FileServeHandler server;

    private FileServerListener(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FileServerListener getInstance(Context context) {
        if (instance == null) {
            instance = new FileServerListener(context);
        }
        return instance;
    }

    /** The port of the running server; the server is started on a free port when needed. */
    public synchronized int getPort() {
        if (server == null || !server.isAlive()) {
            FileServeHandler handler = new FileServeHandler(this, 0);
            try {
                handler.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            } catch (IOException e) {
                logger.severe("HTTP server start failed: " + e);
                return -1;
            }
            server = handler;
        }
        return server.getListeningPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    FileSource getFileSource(StorageLocation type, int index) {
        try {
            return FileHelperFactory.getOrCreateHelper(com.velvatra.esfile.fileexplorer.remote.StorageLocation.of(type, index));
        } catch (RuntimeException e) {
            logger.warning("File helper for " + type + " " + index + " failed: " + e);
            return null;
        }
    }

    void onConnectionCountChanged(int count) {
        Intent intent = new Intent(context, HttpServerService.class);
        try {
            if (count > 0) {
                context.startService(intent);
            } else {
                context.stopService(intent);
            }
        } catch (IllegalStateException e) {
            // no background service start allowed now; the clients are served all the same
            logger.fine("HTTP server service not started: " + e);
        }
    }
}
