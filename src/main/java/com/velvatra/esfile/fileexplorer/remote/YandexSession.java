/*
 * Connects one Yandex Disk account to its WebDAV server, using settings kept per account index in
 * the shared YandexStore. The connect task reads the token, login and server URL for this
 * session's index and builds a client from them. It then calls the client with the server URL plus
 * "/". Only when that call returns does it set the base paths and the client on this session.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.socialnmobile.dav.gson.ServerType;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;

/**
 * File source for one Yandex Disk account, which speaks WebDAV: the account's login and token go
 * to the Disk's WebDAV server (the "server_" setting of the account, by default Yandex's). The
 * sign-in is the OAuth page in the app's sign-in dialog; it completes only with a redirect that
 * carries the token.
 */
public class YandexSession extends WebDavFileHelper {
    /**
     * Used for any account without a "server_<index>" setting.
     */
    static final String DEFAULT_SERVER = "https://webdav.yandex.ru";
    static final String AUTH_URL = "https://oauth.yandex.ru/authorize?response_type=token&redirect_uri=";
    /**
     * The sign-in dialog opens AUTH_URL followed by this address URL-encoded, and the same address
     * is passed as the redirect to wait for.
     */
    static final String REDIRECT = "https://oauth.yandex.ru/verification_code";

    /**
     * One store per process, created on first use from the application context.
     */
    private static YandexStore store;

    public static YandexStore getAccountStore(Context context) {
        if (store == null) {
            store = new YandexStore(context.getApplicationContext());
        }
        return store;
    }

    public static class YandexStore extends CloudSession.TokenStore {
        YandexStore(Context context) {
            super(context, "YandexPrefs", StorageLocation.YANDEX);
        }

        public void addAccount(Activity activity, ConnectionListener listener) {
            signInWithDialog(activity, AUTH_URL + Uri.encode(REDIRECT), null, REDIRECT, listener);
        }

        /** The WebDAV server of account index. */
        public String getServer(int index) {
            // The key carries the account index, e.g. index 2 reads "server_2".
            return prefs().getString("server_" + index, DEFAULT_SERVER);
        }

        @Override
        public void removeAccount(int index) {
            super.removeAccount(index);
            // Drops the account's server setting with it, written synchronously by commit.
            prefs().edit().remove("server_" + index).commit();
        }
    }

    private static class YandexConnectTask extends BackgroundTask<Object, Void, Boolean> {
        final YandexSession owner;
        final FileSystem.Callback callback;
        Exception error;

        YandexConnectTask(YandexSession owner, FileSystem.Callback callback) {
            super(TaskPriority.HIGHER);
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            YandexStore s = getAccountStore(owner.getContext());
            int index = owner.getStorageIndex();
            String token = s.getToken(index);
            // An account without a saved token fails at once with a null error, before any client
            // is built.
            if (token == null) {
                return false;
            }
            String login = s.getAccountName(index);
            // A missing login is sent as an empty string.
            c.m.b.e.a_2 client = c.m.b.b_2.c(ServerType.TYPE_COMMON, login == null ? "" : login, token, false, 15000L);
            client.h(true);
            String url = s.getServer(index);
            try {
                // When this throws c.m.b.d.a_2, the session's paths and client stay unset, and the
                // exception goes to the callback.
                client.j(url + "/");
                owner.setPaths(url, Uri.parse(url).getPath());
                owner.setClient(client);
                return true;
            } catch (c.m.b.d.a_2 e) {
                error = e;
                return false;
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            if (callback != null) {
                callback.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                callback.onResult(result, error);
            }
        }
    }

    @Override
    protected BackgroundTask createConnectTask(Activity activity, Fragment fragment, WebDavFileHelper helper,
                                               int index, FileSystem.Callback listener) {
        // Only the session and listener are used; the task reads the account index from the
        // session itself.
        return new YandexConnectTask(this, listener);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
