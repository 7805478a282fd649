/*
 * Runs an Apache FtpServer over the external storage root for as long as a client stays bound.
 * onBind reads the port and passcode from the binding intent and starts the server once; onUnbind
 * and onDestroy stop it. PasscodeUserManager makes a user with write permission for any accepted
 * login. StorageView and VisibleFile can list hidden files like any others. The static running
 * flag and the FtpServiceListener callbacks tell the screen about start, stop and errors, and a
 * start error is kept for a listener set later.
 */
package com.velvatra.esfile.fileexplorer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFileSystemView;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The FTP server of the server screen (Apache FtpServer) over main storage. It runs while bound:
 * the binding intent carries the port (extra_port_number) and the passcode (extra_password; an
 * empty one lets anyone in), and unbinding stops it.
 */
public class FtpServerService extends Service {
    public static final String EXTRA_IP_ADDRESS = "extra_ip_address";
    public static final String EXTRA_PORT_NUMBER = "extra_port_number";
    public static final String EXTRA_PASSWORD = "extra_password";

    /**
     * Static, so isRunning answers without binding; volatile for readers on other threads.
     */
    private static volatile boolean running;

    /**
     * Callbacks come from startServer, stopServer and setListener, on the thread that called them.
     */
    public interface FtpServiceListener {
        void onMessage(String desc);

        void onStopped();

        void onStarted();
    }

    public class FtpServiceBinder extends Binder {
        public FtpServerService getService() {
            return FtpServerService.this;
        }
    }

    private final IBinder binder = new FtpServiceBinder();
    private FtpServer server;
    private FtpServiceListener listener;
    /**
     * Read each time a file system view is created, so a change affects only views made
     * afterwards.
     */
    private volatile boolean showHiddenFiles;
    /**
     * Replaced on every onBind; null or empty leaves the server open.
     */
    private String passcode;
    // why the last start failed, for a listener set afterwards
    private String startError;

    public static boolean isRunning() {
        return running;
    }

    public static String formatAddress(String ip, int port) {
        return "ftp://" + ip + ":" + port;
    }

    public void setShowHiddenFiles(boolean show) {
        showHiddenFiles = show;
    }

    /** Set on connection; hears the start at once when the server already runs. */
    public void setListener(FtpServiceListener listener) {
        // A listener set after a start hears onStarted at once; otherwise, after a failed start,
        // it hears the error; while idle it hears nothing.
        this.listener = listener;
        if (listener != null && running) {
            listener.onStarted();
        } else if (listener != null && startError != null) {
            listener.onMessage(startError);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Missing extras give port 0 and a null passcode.
        int port = intent.getIntExtra(EXTRA_PORT_NUMBER, 0);
        // Set even when the server already runs; authenticate reads it on every login, so a new
        // passcode applies to later logins.
        passcode = intent.getStringExtra(EXTRA_PASSWORD);
        startServer(port);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopServer();
        // False: no onRebind call is wanted.
        return false;
    }

    @Override
    public void onDestroy() {
        // Also stops the server when the service is destroyed without an unbind.
        stopServer();
        super.onDestroy();
    }

    private synchronized void startServer(int port) {
        // One server at a time; a second call does nothing.
        if (server != null) {
            return;
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(port);
        factory.addListener("default", listenerFactory.createListener());
        factory.setUserManager(new PasscodeUserManager());
        // A view is created per user on demand and reads showHiddenFiles at that moment.
        factory.setFileSystem(new FileSystemFactory() {
            @Override
            public FileSystemView createFileSystemView(User user) throws FtpException {
                return new StorageView(user, showHiddenFiles);
            }
        });
        FtpServer ftpServer = factory.createServer();
        try {
            ftpServer.start();
        } catch (FtpException | RuntimeException e) {
            // The failed server is stopped as well.
            ftpServer.stop();
            // valueOf gives "null" for an exception without a message, so startError is never null
            // after a failure and setListener still reports it.
            startError = String.valueOf(e.getMessage());
            if (listener != null) {
                listener.onMessage(startError);
            }
            return;
        }
        // A success clears the previous error.
        startError = null;
        server = ftpServer;
        running = true;
        if (listener != null) {
            listener.onStarted();
        }
    }

    private synchronized void stopServer() {
        if (server == null) {
            return;
        }
        server.stop();
        server = null;
        running = false;
        if (listener != null) {
            listener.onStopped();
        }
    }

    private static String getHomePath() {
        // Every user's home is the storage root.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Any user name; the password must be the passcode, and without a passcode anyone may log in. */
    private class PasscodeUserManager implements UserManager {

        private User makeUser(String name) {
            // A fresh user is built on each call and nothing is stored, which is why save and
            // delete do nothing.
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setHomeDirectory(getHomePath());
            List<Authority> authorities = new ArrayList<Authority>();
            authorities.add(new WritePermission());
            authorities.add(new ConcurrentLoginPermission(0, 0));
            user.setAuthorities(authorities);
            return user;
        }

        @Override
        public User authenticate(Authentication authentication) throws AuthenticationFailedException {
            // Checked on each login against the current passcode.
            boolean open = TextUtils.isEmpty(passcode);
            if (authentication instanceof UsernamePasswordAuthentication) {
                UsernamePasswordAuthentication auth = (UsernamePasswordAuthentication) authentication;
                // Any user name goes through; with passcode "1234", password "1234" is accepted
                // and "123" is refused.
                if (open || passcode.equals(auth.getPassword())) {
                    return makeUser(auth.getUsername());
                }
            } else if (authentication instanceof AnonymousAuthentication && open) {
                return makeUser("anonymous");
            }
            throw new AuthenticationFailedException("Authentication failed");
        }

        @Override
        public User getUserByName(String name) {
            // Every name resolves to a user, matching doesExist.
            return makeUser(name);
        }

        @Override
        public String[] getAllUserNames() {
            return new String[0];
        }

        @Override
        public void delete(String name) {
        }

        @Override
        public void save(User user) {
        }

        @Override
        public boolean doesExist(String name) {
            return true;
        }

        @Override
        public String getAdminName() {
            return null;
        }

        @Override
        public boolean isAdmin(String name) {
            return false;
        }
    }

    /** Main storage as the server shows it; with showHidden, dot files are listed as well. */
    private static class StorageView extends NativeFileSystemView {
        private final User user;
        private final boolean showHidden;

        StorageView(User user, boolean showHidden) throws FtpException {
            super(user, false);
            this.user = user;
            this.showHidden = showHidden;
        }

        private FtpFile wrap(FtpFile file) {
            // Without showHidden, the native files come back unchanged.
            return showHidden && file != null ? new VisibleFile(file, user) : file;
        }

        @Override
        public FtpFile getHomeDirectory() {
            // The home directory, working directory and path lookups are wrapped; files reached by
            // listing are wrapped in VisibleFile.listFiles.
            return wrap(super.getHomeDirectory());
        }

        @Override
        public FtpFile getWorkingDirectory() {
            return wrap(super.getWorkingDirectory());
        }

        @Override
        public FtpFile getFile(String file) {
            return wrap(super.getFile(file));
        }
    }

    private static class VisibleFile extends NativeFtpFile {
        private final User user;

        VisibleFile(FtpFile file, User user) {
            // Rebuilt from the same absolute path and physical file, now with isHidden overridden.
            super(file.getAbsolutePath(), (File) file.getPhysicalFile(), user);
            this.user = user;
        }

        @Override
        public boolean isHidden() {
            // Never hidden, so listings include dot files.
            return false;
        }

        @Override
        public List<FtpFile> listFiles() {
            List<FtpFile> files = super.listFiles();
            // A null listing passes through unchanged.
            if (files == null) {
                return null;
            }
            List<FtpFile> list = new ArrayList<FtpFile>(files.size());
            for (FtpFile f : files) {
                // Each child is wrapped, so deeper listings keep showing hidden files.
                list.add(new VisibleFile(f, user));
            }
            return list;
        }
    }
}
