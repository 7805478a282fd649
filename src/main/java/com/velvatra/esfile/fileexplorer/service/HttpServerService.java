package com.velvatra.esfile.fileexplorer.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.velvatra.esfile.fileexplorer.remote.FileItem;

/**
 * Runs while the local HTTP file server (FileServerListener) has clients, so other apps can go on
 * streaming a file the app handed them; builds the addresses of served files.
 */
public class HttpServerService extends Service {

    /** http://127.0.0.1:port/scheme/index/path of a file of any location. */
    public static Uri getFileUri(int port, FileItem item) {
        return buildUri(port, FileServeHandler.buildPath(item));
    }

    public static Uri buildUri(int port, String path) {
        return new Uri.Builder().scheme("http").encodedAuthority("127.0.0.1:" + port).path(path).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
