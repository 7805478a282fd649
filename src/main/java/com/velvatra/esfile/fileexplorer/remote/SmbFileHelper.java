/*
 * Gives the file browser access to SMB network shares: each file operation goes to a jcifs-based
 * SMB1 client or an smbj-based SMB2 client, chosen by the protocol of the current session. Saved
 * server accounts live in the "SMBPrefs" shared preferences, with encrypted passwords. Connecting
 * runs on a background task that resolves the host, picks a protocol, tries one or more logons and
 * hands the session and initial path to the helper. init must run before setSession, which
 * configures the SMB1 client, and a session must be set before any routed call, because routing
 * reads its protocol.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.dialog.ServerDialogFragment;
import com.velvatra.esfile.fileexplorer.errors.ErrorClassifier;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.MessageOnlyException;
import com.velvatra.esfile.fileexplorer.errors.NetworkException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.listener.SearchResultListener;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import common.debug.Assert;
import util.check.Preconditions;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

public class SmbFileHelper extends FileHelperBase {
  private static final Logger log = Logger.getLogger("FileManager.SmbFileHelper");

  /**
   * Starting folder for browsing; resolvePath caches the info of exactly this path in cachedInfo.
   */
  private String rootPath;
  /**
   * Set true by setSession, false by disconnect and by runOperation after an account's settings
   * are saved.
   */
  private boolean connected;
  /**
   * Installed by ConnectTask through setSession; its protocol decides which client serves each
   * operation.
   */
  private SmbSession session;
  /**
   * File info for rootPath, served without a server round trip; setRootPath clears it.
   */
  SmbFileInfo cachedInfo;
  /**
   * When true, a session marked SMB1AND2 is routed to the SMB2 client instead of the SMB1 client
   * by usesSmb1.
   */
  private boolean legacyOnly;
  /**
   * Always created in init.
   */
  Smb1Client smb1Client;
  /**
   * Created in init only when the SMB2 setting is on, so it stays null otherwise.
   */
  SmbClient smb2Client;

  /**
   * Returns true only when both items are on SMB, neither is the root "/", and their first path
   * segments match; for example "/share/a/b" and "/share/c" both give "share", so the result is
   * true.
   */
  public static boolean isSameServer(FileItem fileItem, FileItem target) {
    if (fileItem.getLocation() != StorageLocation.SMB
            || target.getLocation() != StorageLocation.SMB) {
      return false;
    }

    String path1 = fileItem.getPath();
    String path2 = target.getPath();

    if ("/".equals(path1) || "/".equals(path2)) {
      return false;
    }

    String share1 = extractShareName(path1);
    String share2 = extractShareName(path2);

    return share1.equals(share2);
  }
  /**
   * Walks the cause chain; a TimeoutException anywhere in it turns the failure into a
   * NetworkException, otherwise the general classifier decides.
   */
  private FileSystemException toSmbException(String path, IOException e) {
    Throwable cause = e.getCause();
    while (cause != null) {
      if (cause instanceof TimeoutException) {
        return new NetworkException(path, e);
      }
      Throwable next = cause.getCause();
      // Ends the walk when a throwable reports itself as its own cause, which would otherwise loop
      // forever.
      cause = (next != cause) ? next : null;
    }
    return ErrorClassifier.mapFallback(path, e);
  }
  /**
   * Only the SMB2 client holds a connection to drop here; it may be null when SMB2 was off at
   * init.
   */
  private void closeSmb2() {
    if (smb2Client != null) {
      smb2Client.disconnect();
    }
  }

  /**
   * Keeps one record per account index under keys such as "host_3". The "count" key is one past
   * the highest index ever written, and removed slots leave gaps in that range.
   */
  public static class SmbAccountStore extends AbstractRenameOperation {
    Context context;
    CipherHelper cipher;

    SmbAccountStore(Context context) {
      this.context = context;
      // The same fixed label is used for every encrypt and decrypt call, so changing it makes
      // stored passwords unreadable.
      this.cipher = new CipherHelper("File Manager SFTPHelper Cipher");
    }

    @Override
    public void removeAccount(int index) {
      SharedPreferences sp = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
      // Removes every key of the slot but leaves "count" unchanged, so the other accounts keep
      // their indexes; commit writes synchronously.
      sp.edit().remove("version_" + index)
              .remove("name_" + index)
              .remove("domain_" + index)
              .remove("host_" + index)
              .remove("port_" + index)
              .remove("username_" + index)
              .remove("password_" + index)
              .remove("initialPath_" + index)
              .remove("created_" + index)
              .remove("protocol_" + index)
              .remove("lastResolvedIp_" + index)
              .commit();
    }

    @Override
    public FileRecord getAccount(int index) {
      SharedPreferences sp = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
      String displayName = sp.getString("name_" + index, null);
      String username = sp.getString("username_" + index, "anonymous");
      String rootPath = sp.getString("initialPath_" + index, null);
      long createdOn = sp.getLong("created_" + index, 0);
      return new FileRecord(StorageLocation.SMB, index, displayName,
              username, rootPath, createdOn);
    }

    @Override
    public com.velvatra.esfile.fileexplorer.local.FileItem createOperation(int index) {
      // FileItem fields are reused as slots: the path holds the host, the index the port, the
      // parent the user name, the extension the decrypted password, the subtitle the initial path
      // and the summary the protocol.
      com.velvatra.esfile.fileexplorer.local.FileItem fileItem = new com.velvatra.esfile.fileexplorer.local.FileItem();
      SharedPreferences sp = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
      int version = sp.getInt("version_" + index, 0);
      fileItem.setDomain(sp.getString("domain_" + index, ""));
      String host = sp.getString("host_" + index, "");
      fileItem.setPath(host);
      fileItem.setIndex(sp.getInt("port_" + index, 0));
      fileItem.setParent(sp.getString("username_" + index, "anonymous"));
      String passwd = sp.getString("password_" + index, "");
      // writeAccount always stores version 2, with the host as an input to encryption, so the
      // stored host must be passed back here. Any other version, including a missing key read as
      // 0, goes through the DES routine.
      if (version == 2) {
        fileItem.setExtension(cipher.decrypt(host, passwd));
      } else {
        fileItem.setExtension(cipher.decryptDes(passwd));
      }
      fileItem.setSubtitle(sp.getString("initialPath_" + index, null));
      fileItem.setName(sp.getString("name_" + index, ""));
      fileItem.setSummary(sp.getString("protocol_" + index, null));
      return fileItem;
    }

    @Override
    public void runOperation(int index, com.velvatra.esfile.fileexplorer.local.FileItem fileItem, ConnectionListener listener, boolean save) {
      // NEW_INDEX stands for a new account, stored after the existing ones
      if (index == ServerDialogFragment.NEW_INDEX) {
        // getCount returns the current "count", so with three slots the new account gets index 3
        // and writeAccount raises "count" to 4.
        index = getCount();
      }
      // With save false the settings are written and reported as connected without contacting the
      // server; otherwise they are written only after a test connection succeeds.
      if (!save) {
        writeAccount(index, fileItem);
        listener.onConnected(StorageLocation.SMB, index);
        return;
      }
      // Final copy of the possibly replaced index, needed by the anonymous callback.
      final int accountIndex = index;
      ConnectTask task = new ConnectTask(context, fileItem, new FileSystem.Callback() {
        @Override
        public void onCancelled() {
          listener.onCancelled(StorageLocation.SMB);
        }

        @Override
        public void onResult(boolean result, Object data) {
          if (result) {
            // After the new settings are stored, the live helper for this index is marked
            // disconnected and its SMB2 link closed, so its next use reconnects with them.
            writeAccount(accountIndex, fileItem);
            FileSource fileSource = FileHelperFactory.getHelper(StorageLocation.SMB, accountIndex);
            if (fileSource.getFileHelper() instanceof SmbFileHelper) {
              ((SmbFileHelper) fileSource.getFileHelper()).setConnected(false);
              ((SmbFileHelper) fileSource.getFileHelper()).closeSmb2();
            }
            listener.onConnected(StorageLocation.SMB, accountIndex);
          } else {
            // ConnectTask passes its comma-joined error text here, or null when none was
            // collected.
            String errorMessage = (data instanceof String) ? (String) data : null;
            listener.onError(StorageLocation.SMB, fileItem.getPath(), fileItem.getIndex(), fileItem.getParent(), errorMessage);
          }
        }
      });
      task.execute();
    }

    int getCount() {
      return context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE).getInt("count", 0);
    }

    @Override
    public List<FileRecord> getAccounts() {
      List<FileRecord> list = new ArrayList<FileRecord>();
      SharedPreferences sp = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
      int count = sp.getInt("count", 0);
      for (int i = 0; i < count; i++) {
        if (sp.getString("host_" + i, null) == null) {
          continue;
        }
        FileRecord ai = getAccount(i);
        list.add(ai);
      }
      return list;
    }

    void writeAccount(int index, com.velvatra.esfile.fileexplorer.local.FileItem fileItem) {
      SharedPreferences sp = context.getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
      // Any index at or past "count" is a new account; a lower index overwrites an existing slot.
      boolean add = index >= sp.getInt("count", 0);
      SharedPreferences.Editor editor = sp.edit();
      // The password is always re-encrypted in the version 2 format, with the host as an input, so
      // editing an old account upgrades its entry.
      editor.putInt("version_" + index, 2)
              .putString("domain_" + index, fileItem.getDomain())
              .putString("host_" + index, fileItem.getPath())
              .putString("username_" + index, fileItem.getParent())
              .putString("password_" + index, cipher.encrypt(fileItem.getPath(), fileItem.getExtension()))
              .putString("initialPath_" + index, fileItem.getSubtitle())
              .putString("protocol_" + index, fileItem.getSummary())
              .putString("name_" + index, fileItem.getName());
      // A port of 0 or less removes the key, so createOperation reads 0 and ConnectTask uses the
      // default port.
      if (fileItem.getIndex() > 0) {
        editor.putInt("port_" + index, fileItem.getIndex());
      } else {
        editor.remove("port_" + index);
      }
      // The creation time is set only for new accounts, so edits keep the original value.
      if (add) {
        editor.putLong("created_" + index, System.currentTimeMillis());
      }
      if (add) {
        editor.putInt("count", index + 1);
      }
      editor.commit();
    }
  }

  private static SmbAccountStore accountStore;

  public static SmbAccountStore getStore(Context context) {
    // Created on first use with the application context, so the store never holds on to an
    // activity.
    if (accountStore == null) {
      accountStore = new SmbAccountStore(context.getApplicationContext());
    }
    return accountStore;
  }

  @Override
  public String getRootPath() {
    return rootPath;
  }

  @Override
  public boolean isLocal() {
    return false;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public int compareNames(String name1, String name2) {
    return -1;
  }

  /**
   * The last IP this account's host resolved to, or null; ConnectTask uses it when name lookup
   * fails.
   */
  private String getLastResolvedIp() {
    SharedPreferences sp = getContext().getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
    return sp.getString("lastResolvedIp_" + getStorageIndex(), null);
  }

  private void saveLastResolvedIp(String ip) {
    SharedPreferences prefs = getContext().getSharedPreferences("SMBPrefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("lastResolvedIp_" + getStorageIndex(), ip);
    // apply writes in the background, unlike the account store, which commits synchronously.
    editor.apply();
  }

  @Override
  public void init(Context context, com.velvatra.esfile.fileexplorer.remote.StorageLocation location) {
    super.init(context, location);
    smb1Client = new Smb1Client(this);
    if (AppSettings.isSmb2Enabled()) {
      smb2Client = new SmbClient(this);
    }
  }

  /**
   * Visible means non-null and not the root item.
   */
  public boolean isVisible(FileItem fileItem) {
    return fileItem != null && !PathUtils.isRoot(fileItem);
  }

  /**
   * Only media files get a URI; every other item gives null.
   */
  public String getUrl(FileItem fileItem) {
    return MediaTypeResolver.isMediaFile(fileItem) ? FileUtils.toEntryUri(fileItem) : null;
  }

  @Override
  public boolean exists(FileItem fileItem) {
    return usesSmb1() ? smb1Client.exists(fileItem) : smb2Client.exists(fileItem);
  }

  @Override
  public boolean isDirectory(FileItem fileItem) {
    return usesSmb1() ? smb1Client.isDirectory(fileItem) : smb2Client.isDirectory(fileItem);
  }

  /**
   * SMB1 sessions always use the SMB1 client. SMB1AND2 sessions use it too unless legacyOnly is
   * set, and SMB2 sessions never do.
   */
  private boolean usesSmb1() {
    if (legacyOnly) {
      return session.protocol == SmbProtocol.SMB1;
    } else {
      return session.protocol == SmbProtocol.SMB1 || session.protocol == SmbProtocol.SMB1AND2;
    }
  }

  /**
   * Used by getInputStream to try SMB2 first on sessions that speak both protocols.
   */
  private boolean usesSmb2() {
    return session.protocol == SmbProtocol.SMB2 || session.protocol == SmbProtocol.SMB1AND2;
  }

  @Override
  public boolean canRead(FileItem fileItem) {
    return true;
  }

  @Override
  public SmbFileInfo resolvePath(String path) throws FileSystemException {
    // A null path triggers an error report that names the session's protocol.
    if (path == null) {
      ErrorReport er = Reporter.newReport();
      er.setTitle("SMBGFI!!!:");
      er.addStackTrace();
      er.addDetail("smbtype:" + session.protocol.name());
      er.send();
    }
    boolean isRoot = path.equals(rootPath);
    // The root's info is returned from the cache when present; any other path always asks the
    // server.
    if (isRoot && cachedInfo != null) {
      return cachedInfo;
    } else if (getSession() != null) {
      SmbFileInfo fileInfo;
      if (usesSmb1()) {
        fileInfo = smb1Client.getFileInfo(path);
      } else {
        fileInfo = smb2Client.getFileInfo(path);
      }
      // Only the root's info is stored, since setRootPath clears the cache when the root changes.
      if (isRoot) {
        cachedInfo = fileInfo;
      }
      return fileInfo;
    }

    // Reached only when no session exists: a fatal report is sent and the caller gets a plain
    // message exception.
    ErrorReport er = Reporter.newReport();
    er.setFatal();
    er.setMessage("NOT CONNECT CALL GET FILE INFO");
    er.addStackTrace();
    er.send();
    throw new MessageOnlyException("Not connected to server");
  }

  void setConnected(boolean connected) {
    this.connected = connected;
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  @Override
  public void disconnect() {
    // The session object stays in place; only the flag and the SMB2 connection are reset.
    setConnected(false);
    closeSmb2();
  }

  @Override
  public void createDirectory(FileItem fileItem) throws FileSystemException {
    if (usesSmb1()) {
      smb1Client.mkdir(fileItem);
    } else {
      smb2Client.mkdir(fileItem);
    }
  }

  /**
   * Deletes a file, or a folder with its contents (the SMB clients remove folders whole).
   */
  @Override
  public void deleteFile(FileItem fileItem) throws FileSystemException {
    if (usesSmb1()) {
      smb1Client.remove(fileItem);
    } else {
      smb2Client.remove(fileItem);
    }
  }

  @Override
  public void deleteRecursively(FileItem fileItem) throws FileSystemException {
    // Not supported here, because deleteFile already removes folders whole.
    AssertHelper.failWithMessage("not support delete file recursively");
  }

  @Override
  public List<FileItem> listFiles(FileItem fileItem) throws FileSystemException {
    // Listing a non-directory fails with UnspecifiedException before any server call.
    if (!fileItem.isDirectory()) {
      throw new UnspecifiedException();
    }
    Assert.assertNotNull(fileItem.getLocation());
    if (usesSmb1()) {
      return smb1Client.listFiles(fileItem);
    } else {
      return smb2Client.listFiles(fileItem);
    }
  }

  @Override
  public void moveFile(FileItem fromFile, FileItem toFolder, CancelCheck cancelCheck, OverwritePolicy overwritePolicy) throws FileSystemException {
    Preconditions.assertFalse(toFolder.isDirectory());

    // The size is read before the move, because the source item no longer describes a live file
    // afterwards.
    long fileSize = fromFile.getSize();
    if (usesSmb1()) {
      smb1Client.move(fromFile, toFolder);
    } else {
      smb2Client.move(fromFile, toFolder);
    }
    // The client move takes no progress callback, so progress is reported once, as complete, after
    // it returns.
    if (overwritePolicy != null) {
      overwritePolicy.onProgress(fileSize, fileSize);
    }
  }

  @Override
  public void writeFile(FileItem toFile, InputStreamSource src, String srcName, long size, Long modified, boolean append, CancelCheck cancelCheck, OverwritePolicy overwritePolicy) throws FileSystemException, UnknownFailureException {
    Preconditions.assertFalse(toFile.isDirectory());
    OutputStream outputStream = null;
    InputStream inputStream = null;

    try {
      if (usesSmb1()) {
        outputStream = smb1Client.getOutputStream(toFile);
      } else {
        outputStream = smb2Client.getOutputStream(toFile);
      }
      inputStream = src.openStream();
      StreamUtils.copyStream(inputStream, outputStream, size, cancelCheck, overwritePolicy);
      outputStream.close();
      // Cleared after an explicit close, so finally does not close it a second time; a failing
      // close inside try still goes through the error mapping.
      outputStream = null;
    } catch (IOException e) {
      if (e instanceof jcifs.smb.SmbException) {
        // The jcifs error is mapped first, but only a mapping to a more specific subclass is
        // thrown; the generic type falls through to the checks below.
        FileSystemException fse = Smb1Client.mapError("smb1 writeFile", (jcifs.smb.SmbException) e);
        // only a specific mapping is rethrown, the generic type falls through
        if (!FileSystemException.class.equals(fse.getClass())) {
          throw fse;
        }
      }
      // An smbj API failure wrapped in the IOException is converted by the SMB2 client's own
      // mapping.
      if (!usesSmb1() && e.getCause() instanceof com.hierynomus.mssmb2.SMBApiException) {
        throw SmbClient.wrapException(e);
      }
      // Everything else is classified through the cause chain, where a timeout becomes a
      // NetworkException.
      throw toSmbException("smb write file", e);
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
        }
      }
    }
    try {
      // A null or negative time leaves the server's own timestamp in place.
      if (modified != null && modified >= 0) {
        if (usesSmb1()) {
          smb1Client.setLastModified(toFile, modified);
        } else {
          smb2Client.setLastModified(toFile, modified);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void copyFile(FileItem fileItem, FileItem toFolder, CancelCheck cancelCheck, OverwritePolicy overwritePolicy) throws FileSystemException, UnknownFailureException {
    // Streams the source through this helper's own input source into writeFile, carrying its name,
    // size and modification time, and never appends.
    writeFile(toFolder, getInputSource(fileItem), fileItem.getName(),
            fileItem.getSize(), fileItem.getLastModified(), false, cancelCheck, overwritePolicy);
  }

  @Override
  public InputStream getInputStream(FileItem fileItem, long seekPoint) throws FileSystemException {
    // Without a session, fails at once with a message exception.
    if (getSession() == null) {
      throw new MessageOnlyException("Not connected to server");
    }
    // Sessions without SMB2 read through SMB1 directly.
    if (!usesSmb2()) {
      return smb1Client.getInputStream(fileItem, seekPoint);
    }
    try {
      return smb2Client.getInputStream(fileItem, seekPoint);
    } catch (FileSystemException e) {
      // A pure SMB2 session rethrows the failure; a session that also speaks SMB1 retries the read
      // through the SMB1 client.
      if (!usesSmb1()) {
        throw e;
      }
    }
    return smb1Client.getInputStream(fileItem, seekPoint);
  }

  @Override
  synchronized void search(FileItem fileItem, String search, boolean subdirectory, SearchResultListener resultListener, CancelCheck cancelCheck) {
    super.search(fileItem, search, subdirectory, resultListener, cancelCheck);
  }

  String resolvePath2(String path) {
    // Plain concatenation with no separator: host "nas" and path "/share" give "nas/share".
    return joinPath(getHostName(), path);
  }

  String getHostName() {
    return session.host;
  }

  @Override
  public void requestAccess(Activity activity, Fragment context, FileSystem.Callback callback) {
    try {
      new ConnectTask(getContext(), this, callback, getStorageIndex()).execute();
    } catch (Exception e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onCancelled();
        callback.onResult(false, e.getMessage());
      }
    }
  }

  public void setRootPath(String path) {
    // An empty path falls back to the base class root; in both branches the cached root info is
    // dropped, because it belongs to the previous root.
    if (TextUtils.isEmpty(path)) {
      this.rootPath = super.getRootPath();
      cachedInfo = null;
    } else {
      this.rootPath = path;
      cachedInfo = null;
    }
  }

  /**
   * Runs a connection attempt off the main thread. With an owner it installs the session on
   * success; without one it only tests the settings. The callback receives the normalized initial
   * path, or the collected error text.
   */
  private static class ConnectTask extends BackgroundTask<String, Void, Boolean> {
    String protocol;
    SmbFileHelper owner;
    WifiManager wifiManager;
    String initialPath;
    FileSystem.Callback callback;

    String host;
    String domain;
    String username;
    String password;
    int port;
    String errorMessage;

    /**
     * Reads the account's SMB settings: domain, host, port, user name, password, initial path and
     * protocol.
     */
    public ConnectTask(Context context, com.velvatra.esfile.fileexplorer.local.FileItem fileItem, FileSystem.Callback callback) {
      super(TaskPriority.HIGHER);
      domain = fileItem.getDomain();
      host = fileItem.getHost();
      port = fileItem.getPort();
      username = fileItem.getUsername();
      password = fileItem.getPassword();
      initialPath = fileItem.getInitialPath();
      protocol = fileItem.getProtocol();
      this.callback = callback;
      // Taken from the application context and used only to read the DHCP-provided DNS server.
      this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public ConnectTask(Context context, SmbFileHelper owner, FileSystem.Callback callback, int index) {
      // Loads the stored account for the index; the owner lets a successful attempt install its
      // session and record the resolved IP.
      this(context, getStore(context).createOperation(index), callback);
      this.owner = owner;
    }

    /**
     * Tries SMB2 first when asked for, then SMB1 when an address is known, collecting each failure
     * in errorMessage. It returns a session covering both protocols, SMB1 alone, SMB2 alone, or
     * null when every attempt failed.
     */
    private SmbSession tryLogon(SmbProtocol smbProtocol,
                                com.hierynomus.smbj.SMBClient smbContext,
                                jcifs.UniAddress url2,
                                String targetHost,
                                int port,
                                String domain,
                                String username,
                                String password) {
      jcifs.smb.NtlmPasswordAuthentication auth;
      // Empty domain, user name and password together select the jcifs anonymous identity.
      if (TextUtils.isEmpty(domain) && TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
        auth = jcifs.smb.NtlmPasswordAuthentication.ANONYMOUS;
      } else {
        auth = new jcifs.smb.NtlmPasswordAuthentication(domain, username, password);
      }

      boolean smb2Connected = false;
      com.hierynomus.smbj.auth.AuthenticationContext smb2Creds = null;
      if (smbProtocol == SmbProtocol.SMB1AND2 || smbProtocol == SmbProtocol.SMB2) {
        // A "?" domain marks the guest attempts made by doInBackground; for SMB2 the domain
        // becomes empty and the user name "GUEST" is replaced by a fixed account name.
        if ("?".equals(domain)) {
          String smb2Username = "GUEST".equals(username) ? "SMB2GUESTTESTACCOUNT" : username;
          smb2Creds = SmbClient.createCredentials("", smb2Username, password);
        } else {
          smb2Creds = SmbClient.createCredentials(domain, username, password);
        }
        try {
          SmbClient.connect(smbContext, targetHost, port, smb2Creds);
          smb2Connected = true;
          // A pure SMB2 request returns here on success, so SMB1 is not tried.
          if (smbProtocol == SmbProtocol.SMB2) {
            SmbSession session = new SmbSession(smb2Creds, targetHost, port);
            session.credentials = auth;
            return session;
          }
        } catch (com.hierynomus.smbj.common.SMBRuntimeException | IOException e) {
          appendError("SMB2 : " + e.getMessage());
          e.printStackTrace();
        }
      }

      if (url2 != null) {
        try {
          // A port of 0 or less uses the jcifs default port.
          if (port > 0) {
            jcifs.smb.SmbSession.logon(url2, port, auth);
          } else {
            jcifs.smb.SmbSession.logon(url2, auth);
          }
          if (smb2Connected) {
            return new SmbSession(smb2Creds, targetHost, port, auth);
          } else {
            return new SmbSession(auth);
          }
        } catch (jcifs.smb.SmbException ex) {
          appendError("SMB1 : " + ex.getMessage());
          ex.printStackTrace();
        } catch (RuntimeException e) {
          ErrorReport er = Reporter.newReport();
          er.setTitle("SMB1 LOGON!!");
          er.setException(e);
          er.send();
        }
      }
      // Reached when SMB1 failed or had no address; a successful SMB2 connection alone still
      // yields a session.
      if (smb2Connected) {
        SmbSession session = new SmbSession(smb2Creds, targetHost, port);
        session.credentials = auth;
        return session;
      }
      return null;
    }

    private void appendError(String e) {
      // Failures are joined with commas, for example "SMB2 : a,SMB1 : b".
      if (errorMessage == null) {
        errorMessage = e;
      } else {
        errorMessage = errorMessage + "," + e;
      }
    }

    @Override
    protected void onCancelled(Boolean result) {
      if (callback != null) {
        callback.onCancelled();
      }
    }

    @Override
    protected Boolean doInBackground(String... params) {
      boolean containsLocal = true;
      boolean anonymous = false;
      String targetHost = host;

      // This is a process-wide jcifs setting, so it also applies to every later jcifs connection.
      jcifs.Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");
      // Anonymous mode needs the exact user name "anonymous" and an empty password.
      if ("anonymous".equals(username) && TextUtils.isEmpty(password)) {
        anonymous = true;
      }

      String userDnsAddress = null;
      if (owner != null) {
        // The previously saved IP is the fallback when name resolution fails below.
        userDnsAddress = owner.getLastResolvedIp();
      }
      jcifs.UniAddress url2 = null;
      try {
        WifiManager wm = wifiManager;
        // Only with Wi-Fi enabled and a DHCP lease is the DNS server checked; any other state
        // keeps containsLocal true.
        if (wm != null &&
                wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
          DhcpInfo dhcpInfo = wm.getDhcpInfo();
          if (dhcpInfo != null && dhcpInfo.ipAddress != 0) {
            if (!isLocalAddress(dhcpInfo.dns1)) {
              containsLocal = false;
            }
          }
        }
        // Stock jcifs 1.3.17 has no switch for NetBIOS lookups per call: when the DNS server is
        // not local, the host is resolved through DNS alone.
        url2 = containsLocal ? jcifs.UniAddress.getByName(targetHost, true)
                : new jcifs.UniAddress(InetAddress.getByName(targetHost));
        String address = url2.getHostAddress();
        if (!TextUtils.isEmpty(address)) {
          // The new address is saved only when it differs from the stored one, which avoids
          // needless writes.
          if (owner != null && !address.equals(userDnsAddress)) {
            owner.saveLastResolvedIp(address);
          }
          userDnsAddress = address;
        } else {
          if (!TextUtils.isEmpty(address)) {
            userDnsAddress = address;
          }
        }
      } catch (UnknownHostException e) {
        // A lookup failure ends the attempt only when no saved IP exists to fall back on.
        if (TextUtils.isEmpty(userDnsAddress)) {
          e.printStackTrace();
          appendError("Unknown Host : " + e.getMessage());
          return false;
        }
      }

      // Logon uses the IP address when one is known, otherwise the configured host name.
      String serverAddress = !TextUtils.isEmpty(userDnsAddress)
              && DisplayUtils.isIpAddress(userDnsAddress) ? userDnsAddress : targetHost;

      if (TextUtils.isEmpty(userDnsAddress) || !DisplayUtils.isIpAddress(userDnsAddress)) {
        serverAddress = targetHost;
      } else {
        // The address object is rebuilt from the IP so that SMB1 connects to the same address SMB2
        // uses.
        try {
          url2 = jcifs.UniAddress.getByName(userDnsAddress);
        } catch (UnknownHostException e) {

        }
      }

      // If resolution still fails, url2 stays null and tryLogon skips SMB1 entirely.
      if (url2 == null) {
        try {
          url2 = jcifs.UniAddress.getByName(userDnsAddress);
        } catch (UnknownHostException e) {

        }
      }
      SmbProtocol smbProtocol = SmbProtocol.SMB1;
      com.hierynomus.smbj.SMBClient smbContext = null;
      com.hierynomus.smbj.connection.Connection smbSession = null;

      // No stored protocol means auto-detect: SMB2 is used when the setting is on, an IP is known
      // and a probe session opens; otherwise SMB1.
      if (protocol == null) {
        if (!AppSettings.isSmb2Enabled() || TextUtils.isEmpty(userDnsAddress)) {
          smbProtocol = SmbProtocol.SMB1;
          log.fine("SMB1 used");
        } else {
          try {
            smbContext = SmbClient.createClient();
            smbSession = SmbClient.openSession(smbContext, userDnsAddress, port);
            smbProtocol = SmbProtocol.SMB2;
            log.fine("SMB2 detected");
          } catch (com.hierynomus.smbj.common.SMBRuntimeException | IOException | IllegalArgumentException e) {
            e.printStackTrace();
            smbProtocol = SmbProtocol.SMB1;
            log.fine("Fallback to SMB1");
          }
        }
      } else if ("SMB1".equals(protocol)) {
        smbProtocol = SmbProtocol.SMB1;
        log.fine("SMB1 selected");
      } else if ("SMB2".equals(protocol) && AppSettings.isSmb2Enabled() && !TextUtils.isEmpty(userDnsAddress)) {
        smbProtocol = SmbProtocol.SMB2;
        log.fine("SMB2 selected");
        try {
          smbContext = SmbClient.createClient();
          smbSession = SmbClient.openSession(smbContext, userDnsAddress, port);
        } catch (com.hierynomus.smbj.common.SMBRuntimeException | IOException | IllegalArgumentException e) {
          smbProtocol = SmbProtocol.SMB1;
          log.fine("Fallback to SMB1");
        }
      } else {
        smbProtocol = SmbProtocol.SMB1;
        log.fine("Fallback to SMB1");
      }

      SmbSession session = null;
      if (anonymous) {
        // guest account in the usual spellings, then a plain anonymous logon
        session = tryLogon(smbProtocol, smbContext, url2, userDnsAddress, port, "?", "GUEST", "");
        if (session == null) {
          session = tryLogon(smbProtocol, smbContext, url2, userDnsAddress, port, "?", "Guest", "");
          if (session == null) {
            session = tryLogon(smbProtocol, smbContext, url2, userDnsAddress, port, "?", "guest", "");
            if (session == null) {
              session = tryLogon(smbProtocol, smbContext, url2, userDnsAddress, port, "", "", "");
            }
          }
        }
      } else {
        // Empty credentials become null, and an empty domain is first replaced by the server
        // address; if that fails, one more try is made with a null domain.
        String u = username.length() > 0 ? username : null;
        String p = password.length() > 0 ? password : null;
        String d;
        boolean hint = false;
        if (domain.length() > 0) {
          d = domain;
        } else {
          hint = true;
          d = serverAddress;
        }
        session = tryLogon(smbProtocol, smbContext, url2, userDnsAddress, port, d, u, p);
        if (session == null && hint) {
          session = tryLogon(smbProtocol, smbContext, url2, userDnsAddress, port, null, u, p);
        }
      }

      // The probe connection only served protocol detection and is closed whatever the logon
      // result.
      if (smbSession != null) {
        try {
          smbSession.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      if (session != null) {
        // SMB1 sessions test that the server root exists at the chosen address; if the test fails
        // or throws, the URL falls back to the configured host name.
        if (session.protocol == SmbProtocol.SMB1) {
          Boolean ok = null;
          try {
            jcifs.smb.SmbFile smb = port > 0
                    ? new jcifs.smb.SmbFile("smb://" + serverAddress + ":" + port + "/", session.credentials)
                    : new jcifs.smb.SmbFile("smb://" + serverAddress + "/", session.credentials);
            ok = smb.exists();
          } catch (Exception e) {
            serverAddress = null;
          }
          // fall back to the configured host when the server cannot be reached by address
          if (ok == null || !ok) {
            serverAddress = targetHost;
          }
        }
        if (port > 0) {
          session.setUrl(String.format(Locale.US, "smb://%s:%s", serverAddress, port));
        } else {
          session.setUrl(String.format(Locale.US, "smb://%s", serverAddress));
        }

        if (owner != null) {
          // The session must be installed before the root path, since setSession configures the
          // SMB1 client used for later lookups.
          owner.setSession(session);
          owner.setRootPath(initialPath);
        }
        return true;
      }

      return false;
    }

    boolean isLocalAddress(int addr) {
      boolean containsLocal = false;
      // DhcpInfo holds the address with its lowest byte first
      byte[] addrArray = new byte[4];
      // For example, 0x0100007F unpacks to the bytes 127, 0, 0, 1, a loopback address, so it
      // counts as local.
      addrArray[0] = (byte) (addr & 0xFF);
      addrArray[1] = (byte) ((addr >> 8) & 0xFF);
      addrArray[2] = (byte) ((addr >> 16) & 0xFF);
      addrArray[3] = (byte) ((addr >> 24) & 0xFF);
      try {
        InetAddress dnsAddress = InetAddress.getByAddress(addrArray);
        // Private, wildcard and loopback addresses count as local; any other address, or a failed
        // conversion, does not.
        if (dnsAddress.isSiteLocalAddress() || dnsAddress.isAnyLocalAddress()
                || dnsAddress.isLoopbackAddress()) {
          containsLocal = true;
        }
      } catch (UnknownHostException e) {
      }
      return containsLocal;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (callback != null) {
        if (result) {
          // Success hands the normalized initial path to the callback; failure hands the joined
          // error text, which may be null.
          if (!TextUtils.isEmpty(initialPath)) {
            initialPath = PathUtils.normalizePath(initialPath);
          }
          callback.onResult(true, initialPath);
        } else {
          callback.onResult(false, errorMessage);
        }
      }
    }
  }

  SmbSession getSession() {
    return session;
  }

  void setSession(SmbSession session) {
    // Marks the helper connected. Sessions that speak SMB1 also pass their credentials and host to
    // the SMB1 client, so init must already have created it.
    setConnected(true);
    this.session = session;
    if (session.protocol == SmbProtocol.SMB1 || session.protocol == SmbProtocol.SMB1AND2) {
      smb1Client.configure(session.credentials, session.host);
    }
  }

  @Override
  public InputStream openStream(String path, String mimetype, String etag) {
    // The MIME type and etag are not used beyond the thumbnail lookup.
    return getThumbnailStream(path, mimetype);
  }

  static String joinPath(String path1, String path2) {
    // No separator is inserted, so callers must supply paths that start with "/".
    return path1 + path2;
  }

  /**
   * Routing table: SMB1 and SMB2 pick one client; SMB1AND2 uses SMB1 for most calls and tries SMB2
   * first when reading files.
   */
  public static enum SmbProtocol {
    SMB1, SMB1AND2, SMB2
  }

  private static String extractShareName(String path) {
    // The search starts after the leading slash: "/music/a.mp3" gives "music", and "/music" with
    // no later slash also gives "music".
    int nextSlash = path.indexOf("/", 1);
    if (nextSlash == -1) {
      return path.substring(1);
    } else {
      return path.substring(1, nextSlash);
    }
  }
}
