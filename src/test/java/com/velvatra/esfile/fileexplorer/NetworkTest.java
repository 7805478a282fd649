package com.velvatra.esfile.fileexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.browser.NetworkFragment;
import com.velvatra.esfile.fileexplorer.remote.CloudFileOps;
import com.velvatra.esfile.fileexplorer.remote.FileItem;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Network locations against real servers on 127.0.0.1 that the tests start: added
 * through the network list's add dialog and form, opened, and used for copy, rename and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Credentials accepted by every server started here; submit sends a different password first
     * to get a refusal.
     */
    private static final String USER = "alice";
    private static final String PASSWORD = "secret";

    /**
     * Started lazily by network() or directly by nextcloud(), then reused by every step of the
     * test.
     */
    private MainActivity activity;
    /**
     * Root directory that every server serves, so assertions can check uploads, renames and
     * deletes directly on disk.
     */
    private File serverRoot;
    /**
     * Set by whichever start method ran, and run in tearDown; it stays null in the test that
     * starts no server.
     */
    private Runnable stopServer;
    /** The network list's row of the location under test. */
    private int savedRow;

    @Before
    public void setUp() throws Exception {
        // Must happen before anything is opened, since each test drives file operations that go
        // through the app's services.
        TestApp.bindCommandService();
        serverRoot = Files.createTempDirectory("server").toFile();
    }

    /** The account stores and file sources live in static fields, as in the app: each test starts with none. */
    @After
    public void tearDown() throws Exception {
        // renameAndDeleteSavedLocationWithoutServer starts no server, so stopServer can still be
        // null here.
        if (stopServer != null) {
            stopServer.run();
        }
        // Each entry is "SimpleClassName.staticField" in the remote package; splitting on the dot
        // gives the class to load and the field to null out.
        for (String store : new String[]{"FtpSession.store", "SftpFileHelper.instance", "SmbFileHelper.accountStore",
                "WebDavFileHelper.instance", "NextCloudFileHelper.accountStore"}) {
            java.lang.reflect.Field f = Class.forName("com.velvatra.esfile.fileexplorer.remote." + store.split("\\.")[0])
                    .getDeclaredField(store.split("\\.")[1]);
            f.setAccessible(true);
            // A null receiver is how reflection writes a static field.
            f.set(null, null);
        }
        // The factory caches helpers per location; clearing the map and its stored context means
        // the next test builds fresh helpers.
        java.lang.reflect.Field cache = com.velvatra.esfile.fileexplorer.remote.FileHelperFactory.class.getDeclaredField("helperCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        java.lang.reflect.Field context = com.velvatra.esfile.fileexplorer.remote.FileHelperFactory.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, null);
    }

    // ---- servers ----

    private int startFtp() throws Exception {
        // Port 0 lets the OS pick a free port; the real one is read back from the listener after
        // start.
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // Passive data connections must advertise and bind loopback too, otherwise the client
        // would be told to connect to another address.
        data.setPassiveExternalAddress("127.0.0.1");
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(serverRoot.getAbsolutePath());
        // Without WritePermission the user could list and download but uploads, renames and
        // deletes would be refused.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        final FtpServer server = factory.createServer();
        server.start();
        // Registered right after start so tearDown stops the server even if a later step fails.
        stopServer = server::stop;
        return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
    }

    private int startSftp() throws Exception {
        // Same pattern as startFtp: loopback only, port 0, real port read back after start.
        org.apache.sshd.server.SshServer sshd = org.apache.sshd.server.SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // The host key is generated into a fresh temp file each run, so no key persists between
        // tests.
        sshd.setKeyPairProvider(new org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider(
                Files.createTempDirectory("hostkey").resolve("key")));
        // Accepts only the exact USER and PASSWORD pair, so the wrong password in submit is
        // refused.
        sshd.setPasswordAuthenticator((u, p, session) -> USER.equals(u) && PASSWORD.equals(p));
        sshd.setSubsystemFactories(Collections.singletonList(new org.apache.sshd.sftp.server.SftpSubsystemFactory()));
        // Roots the SFTP view at serverRoot, so paths the client sees are relative to that
        // directory.
        sshd.setFileSystemFactory(new org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory(serverRoot.toPath()));
        sshd.start();
        stopServer = () -> {
            try {
                sshd.stop(true);
            } catch (Exception ignored) {
            }
        };
        return sshd.getPort();
    }

    /**
     * A small WebDAV server over serverRoot (Basic auth; PROPFIND depth 0/1, GET, PUT, DELETE,
     * MKCOL, MOVE, COPY), below prefix; other paths are handed to extra (Nextcloud's status and user calls).
     */
    private int startDav(String prefix, com.sun.net.httpserver.HttpHandler extra) throws Exception {
        // Port 0 picks a free port; the backlog argument 0 leaves the system default.
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" sees every request and routes by prefix itself, so non-DAV paths can
        // reach the extra handler.
        http.createContext("/", ex -> {
            try {
                // URLDecoder turns '+' into a space, so a literal '+' is escaped first:
                // "/dav/a+b.txt" stays "a+b.txt" rather than becoming "a b.txt".
                String path = java.net.URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8");
                if (!path.startsWith(prefix)) {
                    extra.handle(ex);
                    return;
                }
                // The header must equal exactly "Basic " plus base64 of "user:password"; anything
                // else, including no header, gets a 401 with a challenge.
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String want = "Basic " + java.util.Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
                if (!want.equals(auth)) {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"dav\"");
                    ex.sendResponseHeaders(401, -1);
                    return;
                }
                // The decoded path minus the prefix maps onto serverRoot: with prefix "/dav/",
                // "/dav/x.txt" is serverRoot/x.txt and "/dav/" is serverRoot itself.
                File f = new File(serverRoot, path.substring(prefix.length()));
                String method = ex.getRequestMethod();
                // 201 is the answer for PUT, MOVE and COPY when they do not throw; other methods
                // overwrite it.
                int code = 201;
                byte[] body = null;
                if (method.equals("PROPFIND")) {
                    if (!f.exists()) {
                        code = 404;
                    } else {
                        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">");
                        propfindEntry(b, prefix, f);
                        // Depth "0" returns only the entry itself; a missing Depth header or any
                        // other value also lists the direct children.
                        if (f.isDirectory() && !"0".equals(ex.getRequestHeaders().getFirst("Depth"))) {
                            for (File c : f.listFiles()) propfindEntry(b, prefix, c);
                        }
                        body = b.append("</d:multistatus>").toString().getBytes(StandardCharsets.UTF_8);
                        code = 207;
                    }
                } else if (method.equals("GET")) {
                    code = f.isFile() ? 200 : 404;
                    if (f.isFile()) body = Files.readAllBytes(f.toPath());
                } else if (method.equals("PUT")) {
                    Files.copy(ex.getRequestBody(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } else if (method.equals("DELETE")) {
                    // 204 only when the target existed and deleteAll removed it, otherwise 404.
                    code = f.exists() && deleteAll(f) ? 204 : 404;
                } else if (method.equals("MKCOL")) {
                    // mkdir fails for an existing path or a missing parent, which is answered 405.
                    code = f.mkdir() ? 201 : 405;
                } else if (method.equals("MOVE") || method.equals("COPY")) {
                    // Destination is a full URL; only its raw path is decoded and then mapped
                    // under serverRoot the same way as the request path.
                    String dest = java.net.URLDecoder.decode(java.net.URI.create(ex.getRequestHeaders().getFirst("Destination")).getRawPath(), "UTF-8");
                    File to = new File(serverRoot, dest.substring(prefix.length()));
                    // Files.move and Files.copy throw when the target exists, which the catch
                    // below turns into a 500.
                    if (method.equals("MOVE")) Files.move(f.toPath(), to.toPath());
                    else Files.copy(f.toPath(), to.toPath());
                } else {
                    code = 405;
                }
                // A length of -1 tells the HTTP server there is no body; otherwise the exact byte
                // count is sent before the body.
                if (body == null) {
                    ex.sendResponseHeaders(code, -1);
                } else {
                    ex.getResponseHeaders().add("Content-Type", code == 207 ? "application/xml; charset=utf-8" : "application/octet-stream");
                    ex.sendResponseHeaders(code, body.length);
                    ex.getResponseBody().write(body);
                }
            } catch (Exception e) {
                // Any exception becomes a 500 so the client sees a failure rather than a hung
                // request.
                ex.sendResponseHeaders(500, -1);
            } finally {
                // Closing the exchange in finally ends every request, including the 401 and
                // extra-handler paths.
                ex.close();
            }
        });
        http.start();
        // stop(0) closes the server without waiting for open exchanges.
        stopServer = () -> http.stop(0);
        return http.getAddress().getPort();
    }

    /**
     * Appends one DAV response element for f. Its href is prefix plus each URL-encoded path
     * segment followed by '/': with prefix "/dav/", serverRoot/"my file.txt" gives
     * "/dav/my%20file.txt/", and the trailing slash is then dropped because it is a file.
     */
    private void propfindEntry(StringBuilder b, String prefix, File f) throws Exception {
        // For serverRoot itself rel is empty; the empty segment is skipped, leaving href equal to
        // prefix.
        String rel = serverRoot.toPath().relativize(f.toPath()).toString();
        StringBuilder href = new StringBuilder(prefix);
        for (String seg : rel.split("/")) {
            // URLEncoder encodes spaces as '+', which WebDAV paths do not use, hence the swap to
            // %20.
            if (!seg.isEmpty()) href.append(java.net.URLEncoder.encode(seg, "UTF-8").replace("+", "%20")).append('/');
        }
        if (!f.isDirectory() && href.charAt(href.length() - 1) == '/') href.setLength(href.length() - 1);
        // RFC 1123 date in GMT with US locale, the format getlastmodified uses; a new formatter
        // per call because SimpleDateFormat is not thread-safe.
        java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
        date.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        // Directories get a collection resourcetype and no length; files get an empty resourcetype
        // and their byte length.
        b.append("<d:response><d:href>").append(href).append("</d:href><d:propstat><d:prop>")
                .append(f.isDirectory() ? "<d:resourcetype><d:collection/></d:resourcetype>" : "<d:resourcetype/><d:getcontentlength>" + f.length() + "</d:getcontentlength>")
                .append("<d:getlastmodified>").append(date.format(new java.util.Date(f.lastModified()))).append("</d:getlastmodified>")
                .append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }

    /**
     * Deletes children depth-first because File.delete only removes empty directories; the result
     * reports only whether f itself went.
     */
    private static boolean deleteAll(File f) {
        File[] children = f.listFiles();
        // listFiles returns null for a plain file, so files skip straight to delete.
        if (children != null) for (File c : children) deleteAll(c);
        return f.delete();
    }

    /** smbd of Debian's samba on 127.0.0.1:14450 sharing serverRoot as "share" to alice (mapped to root). */
    private int startSamba() throws Exception {
        // Private state directories for this smbd instance, so it needs nothing from the
        // system-wide Samba setup.
        File dir = Files.createTempDirectory("samba").toFile();
        for (String sub : new String[]{"private", "lock", "state", "cache", "pid"}) new File(dir, sub).mkdirs();
        // smbd maps the client to root, so the share directory is opened to all users to make it
        // writable through the share.
        serverRoot.setWritable(true, false);
        // Maps the local "root" account to the login name USER, so the client logs in with USER
        // while smbpasswd registers root.
        TestApp.write(dir, "users.map", "root = " + USER + "\n");
        String d = dir.getAbsolutePath();
        TestApp.write(dir, "smb.conf", "[global]\nsmb ports = 14450\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n"
                + "server min protocol = NT1\nntlm auth = ntlmv1-permitted\ndisable netbios = yes\nload printers = no\n"
                + "printcap name = /dev/null\ndisable spoolss = yes\nmap to guest = never\n"
                + "private dir = " + d + "/private\nlock directory = " + d + "/lock\nstate directory = " + d + "/state\n"
                + "cache directory = " + d + "/cache\npid directory = " + d + "/pid\nlog file = " + d + "/log\n"
                + "passdb backend = tdbsam:" + d + "/private/passdb.tdb\nusername map = " + d + "/users.map\n"
                + "[share]\npath = " + serverRoot.getAbsolutePath() + "\nread only = no\n");
        // Every smbd and smbpasswd call reads this config rather than the system one.
        String conf = d + "/smb.conf";
        // -s reads the new password from stdin, written twice as the password and its
        // confirmation.
        Process pw = new ProcessBuilder("/usr/bin/smbpasswd", "-c", conf, "-a", "-s", "root").redirectErrorStream(true).start();
        pw.getOutputStream().write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        pw.getOutputStream().close();
        // Fails the test unless smbpasswd finishes within 30 seconds with exit code 0.
        assertTrue("smbpasswd", pw.waitFor(30, java.util.concurrent.TimeUnit.SECONDS) && pw.exitValue() == 0);
        // smbd starts a session of its own (so no --no-process-group): it ends by signalling its whole process group
        Process smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "--configfile=" + conf)
                .redirectErrorStream(true).redirectOutput(new File(dir, "out")).start();
        // Asks smbd to stop, allows up to ten seconds, then kills it forcibly if still running.
        stopServer = () -> {
            smbd.destroy();
            try {
                smbd.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            smbd.destroyForcibly();
        };
        // Polls the fixed port until smbd accepts a connection, for at most 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 14450)) {
                return 14450;
            } catch (java.io.IOException e) {
                // Fails early if smbd has already exited, not only when the 20 seconds run out.
                assertTrue("smbd did not start", System.currentTimeMillis() < end && smbd.isAlive());
                Thread.sleep(100);
            }
        }
    }

    // ---- steps ----

    private static void tick() {
        // the app's click listeners take one click in half a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Retries TestApp.waitFor up to three times in all, for slow network steps; after the third
     * failure the error carries the latest toast text, which usually explains the failure.
     */
    private void waitLong(Callable<Boolean> condition) {
        for (int i = 0; ; i++) {
            try {
                TestApp.waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (i == 2) throw new AssertionError("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), e);
            }
        }
    }

    /**
     * Opens the network list, starting MainActivity on first use and navigating again on later
     * calls, so stale fragments are not reused.
     */
    private NetworkFragment network() {
        if (activity == null) {
            activity = TestApp.startMain();
        }
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.of(StorageLocation.REMOTE, 0),
                null, true, false);
        TestApp.idle();
        return (NetworkFragment) activity.getCurrentFragment();
    }

    /**
     * Depth-first search for the first EditText whose hint equals the string resource; returns
     * null if none matches.
     */
    private static EditText field(View root, int hint) {
        if (root instanceof EditText && root.getContext().getString(hint).equals(String.valueOf(((EditText) root).getHint()))) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText e = field(((ViewGroup) root).getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }

    /**
     * Collects each non-EditText TextView's text, one per line, so typed input does not end up in
     * the failure text that submit returns.
     */
    private static String texts(View root) {
        StringBuilder b = new StringBuilder();
        if (root instanceof TextView && !(root instanceof EditText)) b.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) b.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return b.toString();
    }

    /** The network list's add footer, the type's row in the add dialog: the form of a new location. */
    private AlertDialog openAddForm(int row) {
        // The add entry is the list's last row; tick first so the click listener accepts the
        // click.
        NetworkFragment f = network();
        ListView list = (ListView) f.getView().findViewById(R.id.list);
        tick();
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        TestApp.idle();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // row picks the type in the chooser: these tests pass 1 for SMB, 2 for FTP, 3 for SFTP and
        // 4 for WebDAV.
        choose.getListView().performItemClick(null, row, row);
        TestApp.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the form and presses OK; returns once the form is gone or shows a failure. */
    private String submit(AlertDialog form, int port, String password) {
        // Fields are found by hint, not id, so the same code fills every type's form.
        field(form.getWindow().getDecorView(), R.string.server_host).setText("127.0.0.1");
        field(form.getWindow().getDecorView(), R.string.server_port).setText(String.valueOf(port));
        field(form.getWindow().getDecorView(), R.string.server_username).setText(USER);
        field(form.getWindow().getDecorView(), R.string.dialog_entry_password).setText(password);
        tick();
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The failure text includes the host, so it is built with the same host that is typed
        // above.
        String failed = TestApp.app().getString(R.string.msg_connection_failed, "127.0.0.1");
        waitLong(() -> !form.isShowing() || texts(form.getWindow().getDecorView()).contains(failed));
        // Null means the form closed, which the callers treat as the account being saved;
        // otherwise the dialog's visible text comes back.
        return form.isShowing() ? texts(form.getWindow().getDecorView()) : null;
    }

    /**
     * Cloud types open their first account directly; the other types click savedRow in the network
     * list.
     */
    private FileListFragment openSaved(StorageLocation type) {
        if (StorageLocation.isCloud(type)) {
            activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.of(type, 0), null, true, false);
            TestApp.idle();
            FileListFragment remote = (FileListFragment) activity.getCurrentFragment();
            // A non-null context file means the remote listing has loaded.
            waitLong(() -> remote.getContextFile() != null);
            return remote;
        }
        NetworkFragment f = network();
        ListView list = (ListView) f.getView().findViewById(R.id.list);
        tick();
        list.performItemClick(null, savedRow, savedRow);
        TestApp.idle();
        FileListFragment remote = (FileListFragment) activity.getCurrentFragment();
        assertEquals(type, remote.getLocation());
        waitLong(() -> remote.getContextFile() != null);
        return remote;
    }

    /**
     * Linear search of the adapter by file name; -1 when absent, for example before the listing
     * has loaded.
     */
    private static int position(FileListFragment f, String name) {
        AbsListView list = f.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileItem) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        return -1;
    }

    /**
     * Calls the long-click listener directly, which starts selection with that file checked.
     */
    private static void longPress(FileListFragment f, String name) {
        int pos = position(f, name);
        assertTrue(name, pos >= 0);
        f.getListView().getOnItemLongClickListener().onItemLongClick(f.getListView(), null, pos, pos);
        TestApp.idle();
    }

    /**
     * The view must be present, enabled and shown, so an unavailable menu action fails with its id
     * rather than doing nothing.
     */
    private void press(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("view " + id, v != null && v.isEnabled() && v.isShown());
        tick();
        v.performClick();
        TestApp.idle();
    }

    /**
     * Waits for a showing AlertDialog that has a positive button, then confirms it.
     */
    private static void ok() {
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null);
        tick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /**
     * Assumes the latest dialog is a name prompt with a file_name field, as opened by rename.
     */
    private static void typeAndOk(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.file_name)).setText(text);
        tick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /**
     * The whole job on one server: a wrong password is refused and saves nothing, the right one
     * saves; the location lists the server's files; a file goes there and one comes back with the
     * same bytes; rename and delete act on the server.
     */
    private void addBrowseCopyRenameDelete(StorageLocation type, int row, int port,
                                           java.util.function.Consumer<View> form2) throws Exception {
        // Created before the account is added, so the first listing already shows a known server
        // file.
        Files.write(new File(serverRoot, "on-server.txt").toPath(), "remote file".getBytes(StandardCharsets.UTF_8));
        AlertDialog form = openAddForm(row);
        // form2 sets the type-specific fields (WebDAV path and HTTPS, SMB path and protocol)
        // before either submission.
        if (form2 != null) form2.accept(form.getWindow().getDecorView());
        // The account count before saving is the index the new account takes, and openSaved clicks
        // that row.
        savedRow = CloudFileOps.get(TestApp.app(), type).getAccounts().size();
        // The same form is submitted twice: a wrong password must leave it open with a failure and
        // the count unchanged.
        String failure = submit(form, port, "wrong");
        assertTrue(failure, failure != null);
        assertEquals(savedRow, CloudFileOps.get(TestApp.app(), type).getAccounts().size());
        assertEquals(null, submit(form, port, PASSWORD));
        assertEquals(savedRow + 1, CloudFileOps.get(TestApp.app(), type).getAccounts().size());

        FileListFragment remote = openSaved(type);
        waitLong(() -> position(remote, "on-server.txt") >= 0);
        copyRenameDelete(type);
    }

    /** From main storage to the server and back, then rename and delete on the server. */
    private void copyRenameDelete(StorageLocation type) throws Exception {
        // Kept for comparison after the server copy of on-server.txt comes back to main storage.
        byte[] remoteBytes = Files.readAllBytes(new File(serverRoot, "on-server.txt").toPath());
        File local = new File(TestApp.mainStorage(), "net");
        File upload = TestApp.write(local, "upload.txt", "uploaded bytes");
        // main storage -> server
        FileListFragment lf = TestApp.openFolder(activity, local);
        // Copy needs the file selected first, and paste happens from the opened remote location.
        longPress(lf, "upload.txt");
        press(lf.getView(), R.id.bottom_menu_copy);
        openSaved(type);
        press(activity.getWindow().getDecorView(), R.id.bottom_menu_paste);
        File arrived = new File(serverRoot, "upload.txt");
        // The transfer runs asynchronously, so the wait is for full length before the bytes are
        // compared.
        waitLong(() -> arrived.exists() && arrived.length() == upload.length());
        assertArrayEquals(Files.readAllBytes(upload.toPath()), Files.readAllBytes(arrived.toPath()));

        // server -> main storage
        FileListFragment back = openSaved(type);
        // A fresh listing after the upload; the server file must show again before it can be
        // selected.
        waitLong(() -> position(back, "on-server.txt") >= 0);
        longPress(back, "on-server.txt");
        press(back.getView(), R.id.bottom_menu_copy);
        // Opening the local folder makes it the paste target for the server file.
        TestApp.openFolder(activity, local);
        press(activity.getWindow().getDecorView(), R.id.bottom_menu_paste);
        File fetched = new File(local, "on-server.txt");
        // Waits for the full length before comparing, as the download also runs in the background.
        waitLong(() -> fetched.exists() && fetched.length() == remoteBytes.length);
        assertArrayEquals(remoteBytes, Files.readAllBytes(fetched.toPath()));

        // rename and delete on the server
        FileListFragment r = openSaved(type);
        // Waits for the listing to include the uploaded file before renaming it.
        waitLong(() -> position(r, "upload.txt") >= 0);
        longPress(r, "upload.txt");
        press(r.getView(), R.id.bottom_menu_rename);
        typeAndOk("renamed.txt");
        // Both conditions are needed: the new name exists and the old one is gone, so a copy
        // instead of a move would fail.
        waitLong(() -> new File(serverRoot, "renamed.txt").exists() && !arrived.exists());
        waitLong(() -> position(r, "renamed.txt") >= 0);
        longPress(r, "renamed.txt");
        press(r.getView(), R.id.bottom_menu_delete);
        ok();
        // The delete is asked for confirmation, which ok() accepts; the wait ends when the server
        // file is gone.
        waitLong(() -> !new File(serverRoot, "renamed.txt").exists());
    }

    /**
     * Full add, browse, copy, rename and delete run against the FTP server.
     */
    @Test
    public void ftp() throws Exception {
        addBrowseCopyRenameDelete(StorageLocation.FTP, 2, startFtp(), null);
    }

    /**
     * Besides the shared run, checks a symbolic link to a folder and an overwrite of a longer
     * file.
     */
    @Test
    public void sftp() throws Exception {
        new File(serverRoot, "dir").mkdir();
        // The relative target "dir" resolves beside the link, so "linked" points to
        // serverRoot/dir.
        Files.createSymbolicLink(new File(serverRoot, "linked").toPath(), new File("dir").toPath());
        addBrowseCopyRenameDelete(StorageLocation.SFTP, 3, startSftp(), null);
        FileListFragment f = openSaved(StorageLocation.SFTP);
        waitLong(() -> position(f, "linked") >= 0);
        FileItem link = (FileItem) f.getListView().getAdapter().getItem(position(f, "linked"));
        assertTrue(link.isDirectory()); // a link to a folder
        assertEquals("application/x-directory", link.getMimeType());
        assertTrue(link.canWrite()); // the owner may write to the folder (0755)

        // an overwrite of a longer file on the server keeps none of its old bytes
        File upload = new File(TestApp.mainStorage(), "net/upload.txt");
        File old = new File(serverRoot, "upload.txt");
        Files.write(old.toPath(), "older and longer content".getBytes(StandardCharsets.UTF_8));
        FileListFragment lf = TestApp.openFolder(activity, upload.getParentFile());
        longPress(lf, "upload.txt");
        press(lf.getView(), R.id.bottom_menu_copy);
        openSaved(StorageLocation.SFTP);
        press(activity.getWindow().getDecorView(), R.id.bottom_menu_paste);
        // The server already has upload.txt, so paste asks what to do; the run waits for that
        // dialog's overwrite button.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_overwrite) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_overwrite).performClick();
        TestApp.idle();
        // The new file is shorter, so equal lengths show the old content was not left past the new
        // end.
        waitLong(() -> old.length() == upload.length());
        assertArrayEquals(Files.readAllBytes(upload.toPath()), Files.readAllBytes(old.toPath()));
    }

    @Test
    public void webdav() throws Exception {
        // Paths outside "/dav/" get a plain 404.
        int port = startDav("/dav/", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        addBrowseCopyRenameDelete(StorageLocation.WEBDAV, 4, port, form -> {
            // The test server speaks plain HTTP, so HTTPS is turned off and the path points at the
            // DAV prefix.
            checkBox(form, R.string.server_use_https).setChecked(false);
            field(form, R.string.server_initial_path).setText("/dav/");
        });
    }

    /** SMB2 through smbj, then SMB1 through jcifs, on one Samba. */
    @Test
    public void smb() throws Exception {
        // Set both as a system property and in jcifs's own configuration, so name resolution uses
        // DNS only.
        System.setProperty("jcifs.resolveOrder", "DNS");
        jcifs.Config.setProperty("jcifs.resolveOrder", "DNS");
        int port = startSamba();
        // Two runs on the same Samba that differ only in the protocol spinner's position, 2 then
        // 3.
        addBrowseCopyRenameDelete(StorageLocation.SMB, 1, port, form -> {
            field(form, R.string.server_initial_path).setText("/share/");
            spinner(form).setSelection(2);
        });
        // The first run copied on-server.txt into main storage; deleting it lets the second paste
        // land without asking about an existing file.
        Files.delete(new File(TestApp.mainStorage(), "net/on-server.txt").toPath());
        addBrowseCopyRenameDelete(StorageLocation.SMB, 1, port, form -> {
            field(form, R.string.server_initial_path).setText("/share/");
            spinner(form).setSelection(3);
        });
    }

    /** A saved location (stored without trying it: no server runs) is renamed, then deleted, from the network list. */
    @Test
    public void renameAndDeleteSavedLocationWithoutServer() {
        // Stores an SFTP account without connecting; port 1 means no server would answer.
        com.velvatra.esfile.fileexplorer.local.FileItem settings = CloudFileOps.getRenameOperation(TestApp.app(), StorageLocation.SFTP)
                .createOperation(-100);
        settings.setHost("127.0.0.1");
        settings.setPort(1);
        settings.setUsername(USER);
        settings.setName("old name");
        CloudFileOps.getRenameOperation(TestApp.app(), StorageLocation.SFTP).runOperation(-100, settings,
                new com.velvatra.esfile.fileexplorer.listener.ConnectionListener() {
                    public void onConnecting(StorageLocation type) {
                    }

                    public void onConnected(StorageLocation type, int index) {
                    }

                    public void onError(StorageLocation type, String host, int port, String user, String message) {
                    }

                    public void onCancelled(StorageLocation type) {
                    }
                }, false);
        // The network list then shows the stored account at row 0.
        NetworkFragment f = network();
        ListView list = (ListView) f.getView().findViewById(R.id.list);
        // Selection mode is set and row 0 checked directly, so rename and delete act on that row.
        f.setSelectionMode(false);
        list.setItemChecked(0, true);
        TestApp.idle();
        press(f.getView(), R.id.bottom_menu_rename);
        typeAndOk("new name");
        assertEquals("new name", CloudFileOps.get(TestApp.app(), StorageLocation.SFTP).getAccount(0).getName());
        // The list row updates as well as the stored account.
        assertEquals("new name", ((com.velvatra.esfile.fileexplorer.local.FileRecord) list.getAdapter().getItem(0)).getName());

        list.setItemChecked(0, true);
        TestApp.idle();
        press(f.getView(), R.id.bottom_menu_delete);
        ok();
        // With the account gone, only one row is left in the list.
        waitLong(() -> CloudFileOps.get(TestApp.app(), StorageLocation.SFTP).getAccounts().isEmpty()
                && list.getAdapter().getCount() == 1);
    }

    /**
     * Nextcloud: the server address is checked against status.php (a wrong one is refused), the
     * login page's redirect nc://login/... saves the account, which then lists, copies, renames
     * and deletes over WebDAV.
     */
    @Test
    public void nextcloud() throws Exception {
        // The DAV files live under the user's path; the extra handler answers the Nextcloud status
        // and user endpoints.
        int port = startDav("/remote.php/dav/files/" + USER + "/", ex -> {
            String path = ex.getRequestURI().getPath();
            String json = null;
            // status.php answers whatever the credentials, since the address check happens before
            // login.
            if (path.equals("/status.php")) {
                json = "{\"installed\":true,\"maintenance\":false,\"version\":\"25.0.0.0\",\"versionstring\":\"25.0.0\",\"productname\":\"Nextcloud\"}";
            } else if (path.equals("/ocs/v1.php/cloud/user") && ("Basic " + java.util.Base64.getEncoder().encodeToString(
                    (USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8))).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                // The user endpoint needs the same Basic credentials as DAV, and answers 401 with
                // a challenge without them.
                json = "{\"ocs\":{\"meta\":{\"status\":\"ok\"},\"data\":{\"id\":\"" + USER + "\"}}}";
            } else if (path.equals("/ocs/v1.php/cloud/user")) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"nc\"");
                ex.sendResponseHeaders(401, -1);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            // A json body is sent as 200 only when one was chosen; the 401 and 404 branches have
            // already sent their headers.
            if (json != null) {
                byte[] b = json.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        String server = "http://127.0.0.1:" + port;
        Files.write(new File(serverRoot, "on-server.txt").toPath(), "remote file".getBytes(StandardCharsets.UTF_8));
        activity = TestApp.startMain();
        // Opens the Nextcloud address dialog through the location selector, not through the
        // network list.
        activity.getLocationSelectListener().onLocationSelected(StorageLocation.NEXTCLOUD, null);
        TestApp.idle();
        AlertDialog address = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) address.findViewById(R.id.address);
        // Nothing listens on port 1, so the check fails and the dialog stays open with an error.
        field.setText("http://127.0.0.1:1");
        tick();
        address.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView error = (TextView) address.findViewById(R.id.error_message);
        waitLong(() -> error.getText().length() > 0);
        assertTrue(address.isShowing());
        // Cleared so the earlier error does not remain in the dialog during the second attempt.
        error.setText("");
        field.setText(server);
        tick();
        address.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitLong(() -> ShadowDialog.getLatestDialog() instanceof com.velvatra.esfile.fileexplorer.oauth.AuthDialog);
        android.webkit.WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // No account exists until the login page's redirect arrives.
        assertEquals(0, CloudFileOps.get(TestApp.app(), StorageLocation.NEXTCLOUD).getAccounts().size());
        // Feeds the redirect URL straight to the WebView client, carrying server, user and
        // password as a real login page would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "nc://login/server:" + server + "&user:" + USER + "&password:" + PASSWORD);
        waitLong(() -> activity.getCurrentFragment() instanceof FileListFragment);
        // The redirect saves exactly one account and opens its listing.
        assertEquals(1, CloudFileOps.get(TestApp.app(), StorageLocation.NEXTCLOUD).getAccounts().size());
        FileListFragment remote = (FileListFragment) activity.getCurrentFragment();
        assertEquals(StorageLocation.NEXTCLOUD, remote.getLocation());
        waitLong(() -> position(remote, "on-server.txt") >= 0);
        copyRenameDelete(StorageLocation.NEXTCLOUD);
    }

    /**
     * Depth-first search for the first WebView under root, or null.
     */
    private static android.webkit.WebView findWebView(View root) {
        if (root instanceof android.webkit.WebView) return (android.webkit.WebView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.webkit.WebView c = findWebView(((ViewGroup) root).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    /**
     * Finds a CheckBox by its label text, depth-first; returns null if none matches.
     */
    private static android.widget.CheckBox checkBox(View root, int text) {
        if (root instanceof android.widget.CheckBox && root.getContext().getString(text).equals(((TextView) root).getText().toString())) {
            return (android.widget.CheckBox) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.CheckBox c = checkBox(((ViewGroup) root).getChildAt(i), text);
                if (c != null) return c;
            }
        }
        return null;
    }

    /**
     * Returns the first Spinner found depth-first; the SMB form is searched with this for its
     * protocol spinner.
     */
    private static android.widget.Spinner spinner(View root) {
        if (root instanceof android.widget.Spinner) return (android.widget.Spinner) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.Spinner c = spinner(((ViewGroup) root).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }
}
