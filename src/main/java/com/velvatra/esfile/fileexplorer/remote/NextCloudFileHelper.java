/*
 * Connects the app to a Nextcloud server over WebDAV. A browser login flow returns a user and
 * password, and NextCloudAccountStore keeps them per account index in the NextCloudPrefs
 * preferences. NextCloudLoginTask reads that entry back, queries the OCS user endpoint and
 * configures the helper with the DAV root, client and server address; getStat and thumbnail
 * streams depend on that login having succeeded. Both login paths clear cookies first and open the
 * login dialog only from the cookie-removal callback. A 401 during login sends the same account
 * index back through the browser flow.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.ExplorerActivity;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.browser.NextcloudFragment;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.dialog.ServerAddressDialog;
import com.velvatra.esfile.fileexplorer.errors.ErrorClassifier;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.MessageOnlyException;
import com.velvatra.esfile.fileexplorer.errors.NetworkException;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.network.NetworkMonitor;
import com.velvatra.esfile.fileexplorer.oauth.AuthDialog;
import com.velvatra.esfile.fileexplorer.oauth.AuthException;
import com.velvatra.esfile.fileexplorer.oauth.NextCloudDialog;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;
import com.socialnmobile.dav.gson.ServerType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class NextCloudFileHelper extends WebDavFileHelper {
    private static final Logger LOGGER = Logger.getLogger("FileManager.NextCloudFileHelper");

    /**
     * Edge length used for both dimensions of thumbnail URLs; null until the first thumbnail URL
     * is built, then fixed for this helper's lifetime.
     */
    private Integer thumbnailSize;

    /**
     * Set only by a successful NextCloudLoginTask; getStat and buildThumbnailUrl build their
     * request URLs from it.
     */
    private String serverAddress;

    /**
     * Shared by every helper instance and created once, by getAccountStore.
     */
    static NextCloudAccountStore accountStore;

    static void startLoginFlow(Activity activity, String serverAddress,
                               AuthDialog.AuthCallback listener) {
        String url = buildLoginFlowUrl(serverAddress);
        try {
            NextCloudDialog.createCancelable(activity, url,
                "nc://login/server", listener).show();
        } catch (android.util.AndroidRuntimeException e) {
            Toast.makeText(activity, R.string.error , Toast.LENGTH_LONG).show();
        } catch (java.lang.NullPointerException e) {
            ErrorReport r = Reporter.newReport();
            r.title("WEBVIEW CREATE");
            r.exception(e);
            r.send();
            Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Probes status.php without credentials. SUCCESS needs installed, version and versionstring
     * all present in the JSON root; a parsed reply missing any of them gives ERROR. Any exception,
     * including a body that is not JSON, is classified: a network failure gives NETWORK_ERROR and
     * everything else gives ERROR.
     */
    public static ServerAddressDialog.ConnectResult checkServerStatus(String serverAddress, boolean ignoreCert) {
        c.m.b.e.a_2 client = c.m.b.b_2.a(ignoreCert, 15000L);
        try {
            String contents = fetchServerStatus(client, serverAddress);
            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(contents).getAsJsonObject();
            JsonPrimitive installed = root.getAsJsonPrimitive("installed");
            JsonPrimitive version = root.getAsJsonPrimitive("version");
            JsonPrimitive versionstring = root.getAsJsonPrimitive("versionstring");
            if (installed != null & version != null & versionstring != null) {
                return ServerAddressDialog.ConnectResult.SUCCESS;
            } else {
                return ServerAddressDialog.ConnectResult.ERROR;
            }
        } catch (Exception e) {
            if (ErrorClassifier.mapFallback("test", e) instanceof NetworkException) {
                return ServerAddressDialog.ConnectResult.NETWORK_ERROR;
            } else {
                return ServerAddressDialog.ConnectResult.ERROR;
            }
        }
    }


    private static String buildLoginFlowUrl(String serverAddress) {
        return serverAddress + "/index.php/login/flow";
    }

    public static NextCloudAccountStore getAccountStore(Context context) {
        // Wraps the application context rather than the one passed in, so the long-lived static
        // store holds no activity; later callers get the store built by the first one.
        if (accountStore == null) {
            accountStore = new NextCloudAccountStore(context.getApplicationContext());
        }
        return accountStore;
    }

    /**
     * Both OCS calls send the OCS-APIRequest header, and both decode the reply with the platform
     * default charset.
     */
    private static String fetchUserInfo(c.m.b.a_2 client, String serverAddress)
            throws c.m.b.d.a_2, IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("OCS-APIRequest", "true");
        byte[] data = StreamUtils.readBytes(client.k((buildUserInfoUrl(serverAddress)),
                headers), 2048);
        String response = new String(data);
        return response;
    }

    private static String fetchServerStatus(c.m.b.a_2 client, String serverAddress)
            throws c.m.b.d.a_2, IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("OCS-APIRequest", "true");
        byte[] data = StreamUtils.readBytes(client.k((buildStatusUrl(serverAddress)),
                headers), 2048);
        String response = new String(data);
        return response;
    }

    private static String buildStatusUrl(String serverAddress) {
        return serverAddress + "/status.php";
    }

    private String buildThumbnailUrl(String path) throws FileSystemException {
        // Example: at density 2.0 the size is 256, so path /Photos/a b.jpg gives serverAddress +
        // /apps/files/api/v1/thumbnail/256/256/Photos/a%20b.jpg. No separator is added before the
        // path, so it must start with a slash; the second Uri.encode argument keeps its slashes
        // unencoded.
        if (thumbnailSize == null) {
                thumbnailSize = (int)(getContext().getResources().getDisplayMetrics().density * 128);
        }
        return serverAddress + "/apps/files/api/v1/thumbnail/" + thumbnailSize + "/" + thumbnailSize + Uri.encode(path, "/");
    }

    private static String buildUserInfoUrl(String serverAddress) {
        return serverAddress + "/ocs/v1.php/cloud/user?format=json";
    }

    private static String buildDavUrl(String serverAddress, String userName) {
        return serverAddress + "/remote.php/dav/files/" + userName;
    }

    private void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * The credentials from this flow overwrite account accountIndex rather than adding a new one.
     * The login flow starts only when ReauthCallback hears that cookie removal has finished.
     */
    void startOAuthLogin(Activity activity, Fragment fragment, String serverAddress, int accountIndex, FileSystem.Callback resultCallback) {
        CookieSyncManager.createInstance(activity);
        DisplayUtils.removeAllCookies(new ReauthCallback(this, activity, serverAddress, accountIndex, fragment,
            resultCallback));
    }

    /**
     * Carries the reauthentication context across the asynchronous cookie removal; the Boolean
     * result of the removal is ignored.
     */
    class ReauthCallback implements ValueCallback<Boolean> {
        final NextCloudFileHelper helper;
        final Activity activity;
        final String serverAddress;
        final int accountIndex;
        final Fragment fragment;
        final FileSystem.Callback resultCallback;

        ReauthCallback(NextCloudFileHelper helper,
                       Activity activity,
                       String serverAddress,
                       int accountIndex,
                       Fragment fragment,
                       FileSystem.Callback resultCallback) {
            this.helper = helper;
            this.activity = activity;
            this.serverAddress = serverAddress;
            this.accountIndex = accountIndex;
            this.fragment = fragment;
            this.resultCallback = resultCallback;
        }

        @Override
        public void onReceiveValue(Boolean value) {
            startLoginFlow(activity, serverAddress, new ReauthListener(this));
         }


        class ReauthListener implements AuthDialog.AuthCallback {
            final ReauthCallback callback;

            ReauthListener(ReauthCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onCancelled() {
                // Cancel and error both report failure straight to resultCallback, so it must be
                // non-null on these paths.
                callback.resultCallback.onResult(false, null);
            }

            @Override
            public void onSuccess(Bundle bundle) {
                // The bundle carries user and password. A user containing @ is saved with an empty
                // user_name, which makes the next login task look up the real id from the server;
                // login_name keeps the original value.
                CookieSyncManager.getInstance().sync();
                String userName = bundle.getString("user");
                String password = bundle.getString("password");

                //if userName is email, use empty instead
                String realUserName = (userName != null && userName.contains("@")) ? "" : userName;

                NextCloudAccountStore store = NextCloudFileHelper.getAccountStore(callback.helper.getContext());
                store.saveAccount(callback.accountIndex, callback.serverAddress, password, userName, realUserName);

                if (callback.fragment instanceof NextcloudFragment) {
                    ((NextcloudFragment)callback.fragment).showAccountAfterDelay();
                }
                // Only when a caller is waiting does it reconnect, replacing connectTask with a
                // new task for this helper's own storage index.
                if (callback.resultCallback != null) {
                    callback.helper.connectTask = new NextCloudLoginTask(callback.helper.getContext(),
                        callback.activity, callback.fragment, callback.helper, callback.helper.getStorageIndex(), callback.resultCallback);
                    callback.helper.connectTask.execute();
                }

            }

            @Override
            public void onError(AuthException e) {
                LOGGER.severe("OAUTH ERROR 2:" + e.getMessage());
                callback.resultCallback.onResult(false, null);
            }
        }
    }
    @Override
    public FileStat getStat() throws FileSystemException {

        c.m.b.a_2 client = getClient();
        if (client == null) throw new MessageOnlyException("Not connected : webdav");
        String contents;
        try {
            contents = fetchUserInfo(client, serverAddress);
            JsonParser parser = new JsonParser();
            // /ocs/data/quota = total, used
            JsonObject next = parser.parse(contents).getAsJsonObject().get("ocs").getAsJsonObject().get("data").getAsJsonObject().get("quota").getAsJsonObject();
            long total = next.get("total").getAsJsonPrimitive().getAsLong();
            long used = next.get("used").getAsJsonPrimitive().getAsLong();
            return new FileStat(total, used);
        } catch (Exception e) {
            e.printStackTrace();
            throw new FileSystemException(e);
        }
    }

    @Override
    protected BackgroundTask createConnectTask(Activity activity, Fragment fragment, WebDavFileHelper helper, int mode, FileSystem.Callback resultCallback) {
        return new NextCloudLoginTask(this.getContext(), activity, fragment,  this, getStorageIndex(), resultCallback);
    }

    /**
     * The constructor snapshots one account's preferences. doInBackground connects and configures
     * owner. onPostExecute then passes the outcome to callback or, after a 401, starts the browser
     * login again.
     */
    static class NextCloudLoginTask extends BackgroundTask<Object, Void, Boolean> {

        NextCloudFileHelper owner;
        Context context;
        Activity activity;
        NextcloudFragment fragment;
        FileSystem.Callback callback;
        int accountIndex;
        String loginName;
        String serverAddress;
        String userName;
        String accessToken;

        boolean ignoreCert;
        boolean authFailed;

        public NextCloudLoginTask(Context context,  Activity activity, Fragment fragment, NextCloudFileHelper owner,
                                  int accountIndex, FileSystem.Callback callback) {
            super(BackgroundTask.TaskPriority.HIGHER);
            this.context = context;
            this.activity = activity;
            this.owner = owner;
            this.callback = callback;
            // fragment must be null or a NextcloudFragment, because of this cast.
            this.fragment = (NextcloudFragment) fragment;

            // Missing keys read as empty strings, and ignoreCert reads as false, so an unsaved
            // index still builds a task, which then fails when it connects.
            SharedPreferences prefs = context.getSharedPreferences("NextCloudPrefs", Context.MODE_PRIVATE);
            this.loginName = prefs.getString("login_name_" + accountIndex, "");
            this.accessToken = prefs.getString("access_token_" + accountIndex, "");
            this.ignoreCert = prefs.getBoolean("ignorecert_" + accountIndex, false);
            this.serverAddress = prefs.getString("server_address_" + accountIndex, "");
            this.userName = prefs.getString("user_name_" + accountIndex, "");
            this.accountIndex = accountIndex;
        }

        @Override
        protected void onPreExecute() {
            // The callback is notified through onCancelled before any background work begins.
            if (callback != null) {
                callback.onCancelled();
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            c.m.b.e.a_2 client = c.m.b.b_2.c(ServerType.TYPE_NEXTCLOUD, loginName, accessToken, ignoreCert, 15000L);

            try {
                String contents = fetchUserInfo(client, serverAddress);

                // look up the user id when no user name is stored yet
                if (TextUtils.isEmpty(userName)) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject root = parser.parse(contents).getAsJsonObject();
                        String id = root.get("ocs").getAsJsonObject().get("data").getAsJsonObject().get("id").getAsJsonPrimitive().getAsString();
                        if (id != null) {
                            userName = id;
                            context.getSharedPreferences("NextCloudPrefs", Context.MODE_PRIVATE).edit().putString("user_name_" + accountIndex, userName).apply();
                        } else {
                            ErrorReport r = Reporter.newReport();
                            r.markSevere();
                            r.message("INVALID NEXT JSON FORMAT");
                            r.send();
                            userName = loginName;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        userName = loginName;
                    }
                }

                String davUrl = buildDavUrl(serverAddress, userName);
                if (this.owner != null) {
                    String path = Uri.parse(davUrl).getPath();
                    this.owner.setPaths(davUrl, path);
                    this.owner.setClient(client);
                    this.owner.setServerAddress(serverAddress);
                    this.owner.setServerType(ServerType.TYPE_NEXTCLOUD);
                }
                return true;
            } catch (c.m.b.d.a_2 e) {
                // Only a 401 sets authFailed; other HTTP failures and IO errors just return false.
                if (e.b() == HttpURLConnection.HTTP_UNAUTHORIZED) authFailed = true;
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean value) {
            // After a 401 with owner and activity both present, the browser login restarts for the
            // same account, and callback gets its result from that flow instead. Without them,
            // failure goes to callback directly. Without a 401, a null callback means nothing is
            // reported.
            if (authFailed) {
                if (owner != null && activity != null) {
                    owner.startOAuthLogin(activity, fragment, serverAddress, accountIndex, callback);
                    return;
                }
                callback.onResult(false, null);
            } else if (callback != null) {
                callback.onResult(value, null);
            }
        }
    }

    @Override
    public boolean supportsThumbnails() {
        return true;
    }

    @Override
    public InputStream openStream(String mediaId, String location, String option) {
        // The haspreview=true text matches the query getUrl adds for previewable items. It
        // switches the read to the server thumbnail from offset zero, and a thumbnail URL that
        // cannot be built yields null instead of an exception.
        if (option != null && option.equalsIgnoreCase("haspreview=true")) {
            try {
                return openInputStream(buildThumbnailUrl(location), 0L);
            } catch (FileSystemException e) {
                return null;
            }
        }
        return super.openStream(mediaId, location, option);
    }

    @Override
    public String getUrl(FileItem item) {
        // Non-media items get no URL, and media items must be WebDavFile for the cast below. Items
        // with a server preview carry the haspreview query. The others get the plain entry URI,
        // but only while the network monitor reports a connection.
        if (MediaTypeResolver.isMediaFile(item) == false) {
            return null;
        }
        if (((WebDavFile)item).hasPreview()) {
            return FileUtils.buildUriWithQuery(item, "haspreview=true");
        } else {
            if (NetworkMonitor.getInstance().isConnected()) {
                return FileUtils.toEntryUri(item);
            } else {
                return null;
            }
        }
    }

    /**
     * Each account's keys end in its index, and count holds one past the highest index ever saved.
     */
    public static class NextCloudAccountStore extends CloudFileOps {

        Context context;

        public NextCloudAccountStore(Context context) {
            this.context = context;
        }

        @Override
        public void removeAccount(int idx) {
            // Removes this index's keys but leaves count unchanged, so other accounts keep their
            // indexes and getAccounts skips the emptied slot; commit writes synchronously.
            context.getSharedPreferences("NextCloudPrefs", Context.MODE_PRIVATE).edit()
                .remove("server_address_" + idx)
                .remove("login_name_" + idx)
                .remove("user_name_" + idx)
                .remove("access_token_" + idx)
                .remove("ignorecert_" + idx)
                .remove("location_name_" + idx)
                .remove("created_" + idx)
                .commit();
        }

        @Override
        public FileRecord getAccount(int idx) {
            SharedPreferences prefs = context.getSharedPreferences("NextCloudPrefs", Context.MODE_PRIVATE);
            String loginName = prefs.getString("login_name_" + idx, null);
            String defName = StorageLocation.NEXTCLOUD.getLabel(context);
            // Name falls back to the Nextcloud label and creation time to 0, while loginName may
            // be null; a record is returned even for an index with no stored keys.
            String locationName = prefs.getString("location_name_" + idx, defName);
            long created = prefs.getLong("created_" + idx, 0);
            FileRecord result = new FileRecord(StorageLocation.NEXTCLOUD, idx,locationName, loginName, null, created);
            return result;
        }

        @Override
        public void rename(int idx, String locationName) {
            SharedPreferences prefs = context.getSharedPreferences("NextCloudPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("location_name_" + idx, locationName);
            editor.commit();
        }

        /**
         * The listener hears onConnecting at once. Then it gets onConnected with the new index
         * after a successful login, or onError after a failed one; a cancelled login sends it
         * nothing further.
         */
        public void addAccountWithLogin(ExplorerActivity activity, String serverAddress,
                                        final ConnectionListener listener) {
            listener.onConnecting(StorageLocation.NEXTCLOUD);
            CookieSyncManager.createInstance(activity);
            DisplayUtils.removeAllCookies(new AddAccountCallback(this, activity, serverAddress, listener));
        }

        class AddAccountCallback implements ValueCallback<Boolean> {
            final NextCloudAccountStore store;
            final ExplorerActivity activity;
            final String serverAddress;
            final ConnectionListener listener;

            AddAccountCallback(NextCloudAccountStore store, ExplorerActivity activity,
                               String serverAddress,
                               ConnectionListener listener) {
                this.store = store;
                this.activity = activity;
                this.serverAddress = serverAddress;
                this.listener = listener;
            }

            @Override
            public void onReceiveValue(Boolean value) {
                startLoginFlow(activity, serverAddress, new AddAccountListener(this));
            }

            class AddAccountListener implements AuthDialog.AuthCallback {

                final AddAccountCallback callback;

                AddAccountListener(AddAccountCallback callback) {
                    this.callback = callback;
                }


                @Override
                public void onCancelled() {
                    //do nothing
                }

                @Override
                public void onSuccess(Bundle result) {
                    // As in reauthentication, a user containing @ is saved with an empty user_name
                    // for the login task to fill in later.
                    CookieSyncManager.getInstance().sync();
                    String token = result.getString("user");
                    String password = result.getString("password");

                    //if token is email, use empty instead

                    String realToken = (token != null && token.contains("@")) ? "" : token;

                    // The new account's index equals the current count, so saveAccount treats it
                    // as new; with count 2 it is saved at index 2 and count becomes 3.
                    int accountCount = callback.store.getAccountCount();
                    callback.store.saveAccount(accountCount, callback.serverAddress,
                        password, token, realToken);
                    if (callback.listener != null) {
                        callback.listener.onConnected(StorageLocation.NEXTCLOUD, accountCount);
                    }
                }

                @Override
                public void onError(AuthException e) {
                    LOGGER.severe("NextCloud login error :" + e.getMessage());
                    if (callback.listener != null) {
                        // Failures reach the listener with empty and zero details; the
                        // AuthException is only logged.
                        callback.listener.onError(StorageLocation.NEXTCLOUD, "", 0, "", null);
                    }
                }
            }
        }

        int getAccountCount() {
            return context.getSharedPreferences("NextCloudPrefs", Context.MODE_PRIVATE).getInt("count", 0);
        }

        @Override
        public List<FileRecord> getAccounts() {
            List<FileRecord> result = new ArrayList<>();

            SharedPreferences prefs = context.getSharedPreferences("NextCloudPrefs", Context.MODE_PRIVATE);
            int count = prefs.getInt("count", 0);

            for (int x = 0; x < count; x++) {
                if (prefs.getString("access_token_" + x, null) == null)
                    continue;

                result.add(getAccount(x));
            }
            return result;
        }

        /**
         * An index at or past count is new: it gets a creation time and count becomes idx + 1, so
         * saving idx 5 with count 2 makes count 6. An existing index keeps its creation time.
         * Every save writes ignorecert true and resets location_name to the default label,
         * replacing any earlier rename.
         */
        void saveAccount(int idx, String serverAddress, String accessToken, String loginName, String userName) {
            SharedPreferences prefs = context.getSharedPreferences("NextCloudPrefs", Context.MODE_PRIVATE);
            boolean newone = idx >= prefs.getInt("count", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("access_token_" + idx, accessToken)
                .putBoolean("ignorecert_" + idx, true)
                .putString("server_address_" + idx, serverAddress)
                .putString("login_name_" + idx, loginName)
                .putString("user_name_" + idx, userName)
                .putString("location_name_" + idx, StorageLocation.NEXTCLOUD.getLabel(context));
            if (newone) editor.putLong("created_" + idx, System.currentTimeMillis());
            if (newone) editor.putInt("count", idx + 1);
            editor.commit();
        }

        public void openServerAddressEditor(ExplorerActivity activity) {
            // Shows the Nextcloud server-address dialog under the tag serveraddress.
            ServerAddressDialog dialog = ServerAddressDialog.newInstance(StorageLocation.NEXTCLOUD);
            DisplayUtils.showDialog(activity.getDialogFragmentManager(), dialog, "serveraddress", true);
        }
    }
}
