/*
 * Publishes this device's FTP server as a DNS-SD service and browses the network for the same
 * service type on other devices. startDiscovery installs a discovery listener. Each found service
 * is queued, and resolveNext resolves the queue one entry at a time, each resolve result starting
 * the next. onResolved reads the id and type attributes, drops its own device and results without
 * a host, records service name to id, and posts onDeviceAdded. A lost service is looked up by name
 * to post onDeviceRemoved. State touched by NSD callback threads and callers is guarded by the
 * instance monitor, while listener calls are posted to the main thread outside it.
 */
package com.velvatra.esfile.fileexplorer.service;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Publishes this device's FTP server and finds the other devices' servers with DNS-SD on the
 * device's own network (NsdManager). Listener and stop callbacks arrive on the main thread.
 */
public class ServerManager {
    /**
     * The same type is both registered and browsed, so devices running this code find one another.
     */
    static final String SERVICE_TYPE = "_ftp._tcp.";
    /**
     * TXT keys: the id lets a receiver tell devices apart even when their model names match, and
     * the type is parsed back as an int.
     */
    private static final String ATTR_ID = "id";
    private static final String ATTR_TYPE = "type";

    public interface ServerManagerListener {
        void onDeviceAdded(RemoteDevice device);

        void onDeviceRemoved(String id);
    }

    public interface StopCallback {
        void onStopped();
    }

    private final Context context;
    private final NsdManager nsd;
    /**
     * Every listener and stop callback goes through this handler, so it runs on the main thread
     * whichever NSD thread reported the event.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String localId;
    /**
     * Non-null while a registration is outstanding, and publishServer returns early while it is
     * set, so a second publish without unpublishServer does nothing.
     */
    private NsdManager.RegistrationListener registration;
    private NsdManager.DiscoveryListener discovery;
    private ServerManagerListener listener;
    private StopCallback stopCallback;
    /**
     * Set only after discoverServices returns without throwing, and read by resolveNext so no
     * resolves start after stopDiscovery.
     */
    private boolean discovering;
    // NsdManager resolves one service at a time
    private final LinkedList<NsdServiceInfo> resolveQueue = new LinkedList<NsdServiceInfo>();
    /**
     * True while one resolveService call is outstanding; cleared in either resolve callback or
     * when the call throws.
     */
    private boolean resolving;
    /**
     * onServiceLost has only the service name to go on, so the id taken from the resolved TXT
     * record is kept here under that name.
     */
    private final Map<String, String> idsByName = new HashMap<String, String>();

    public ServerManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.nsd = (NsdManager) this.context.getSystemService(Context.NSD_SERVICE);
        // Computed once, published as the id attribute and compared in onResolved to skip this
        // device's own service.
        this.localId = RemoteDevice.getLocalDeviceId(this.context);
    }

    /** Announces the server at the given port under this device's name. */
    public synchronized void publishServer(String ipAddress, int port) {
        // Returns without effect when there is no NSD service, a registration is already held, or
        // the port is 0 or negative.
        if (nsd == null || registration != null || port <= 0) {
            return;
        }
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(Build.MODEL);
        info.setServiceType(SERVICE_TYPE);
        info.setPort(port);
        // setAttribute needs API 21; below it only name and port go out, and receivers then fall
        // back to the service name as the id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            info.setAttribute(ATTR_ID, localId);
            info.setAttribute(ATTR_TYPE, String.valueOf(RemoteDevice.getLocalDeviceType(context)));
        }
        // This listener instance is the handle that unregisterService needs later.
        registration = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                synchronized (ServerManager.this) {
                    // Clearing it on failure lets a later publishServer try again.
                    registration = null;
                }
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            }
        };
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
        } catch (RuntimeException e) {
            // A throwing registerService leaves no registration, so the field is reset to allow
            // another attempt.
            registration = null;
        }
    }

    public synchronized void unpublishServer() {
        if (nsd == null || registration == null) {
            return;
        }
        try {
            nsd.unregisterService(registration);
        } catch (RuntimeException ignored) {
        }
        // Cleared even if unregistering threw, so the next publishServer can register anew.
        registration = null;
    }

    public synchronized boolean isDiscovering() {
        return discovering;
    }

    public synchronized void startDiscovery(ServerManagerListener listener) {
        if (nsd == null || discovering) {
            return;
        }
        // Stored before discovery starts, since found and lost services are reported on other
        // threads and read it.
        this.listener = listener;
        discovery = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                synchronized (ServerManager.this) {
                    // Reset so startDiscovery can be called again after a failed start.
                    discovering = false;
                    discovery = null;
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                // A failed stop is handled like a stop, so a pending StopCallback still runs.
                onDiscoveryStopped(serviceType);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                final StopCallback callback;
                synchronized (ServerManager.this) {
                    // Taken and cleared under the lock so the callback runs at most once.
                    callback = stopCallback;
                    stopCallback = null;
                }
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStopped();
                        }
                    });
                }
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                synchronized (ServerManager.this) {
                    resolveQueue.add(serviceInfo);
                }
                // resolveNext starts a resolve only if none is running, otherwise the entry waits
                // in the queue.
                resolveNext();
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                final String id;
                final ServerManagerListener l;
                synchronized (ServerManager.this) {
                    // Returns null for services never recorded, such as this device's own, so no
                    // removal is posted for them.
                    id = idsByName.remove(serviceInfo.getServiceName());
                    l = ServerManager.this.listener;
                }
                if (id != null && l != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            l.onDeviceRemoved(id);
                        }
                    });
                }
            }
        };
        try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
            discovering = true;
        } catch (RuntimeException e) {
            discovery = null;
        }
    }

    /** Ends discovery; the callback (may be null) runs once it has stopped. */
    public void stopDiscovery(final StopCallback callback) {
        synchronized (this) {
            if (discovering && discovery != null) {
                // Stored before the stop call so onDiscoveryStopped can hand it to the main thread
                // when NSD reports the stop.
                stopCallback = callback;
                try {
                    nsd.stopServiceDiscovery(discovery);
                } catch (RuntimeException ignored) {
                    // If the stop call throws, no stop report will come, so the callback is posted
                    // by this method below instead.
                    stopCallback = null;
                }
                discovering = false;
                discovery = null;
                // With the listener, queue and map cleared, later found and lost events post
                // nothing and resolveNext returns at its discovering check.
                listener = null;
                resolveQueue.clear();
                idsByName.clear();
                // A pending stopCallback is left to onDiscoveryStopped; otherwise control falls
                // through to post the callback here.
                if (stopCallback != null) {
                    return;
                }
            }
        }
        // Reached when discovery was not running or the stop call threw; still posted so the
        // callback arrives on the main thread.
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStopped();
                }
            });
        }
    }

    /** Drops the services found but not yet resolved. */
    public synchronized void stopScan() {
        // A resolve already running still completes and can report its device.
        resolveQueue.clear();
    }

    private void resolveNext() {
        NsdServiceInfo next;
        synchronized (this) {
            // Three guards: one resolve at a time, nothing queued, or discovery stopped.
            if (resolving || resolveQueue.isEmpty() || !discovering) {
                return;
            }
            next = resolveQueue.removeFirst();
            // The check and the claim sit under one lock, so two threads cannot both start a
            // resolve.
            resolving = true;
        }
        try {
            nsd.resolveService(next, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    synchronized (ServerManager.this) {
                        // Reset before resolveNext so the next queued service can start; the
                        // failed one is dropped, not retried.
                        resolving = false;
                    }
                    resolveNext();
                }

                @Override
                public void onServiceResolved(NsdServiceInfo info) {
                    synchronized (ServerManager.this) {
                        resolving = false;
                    }
                    onResolved(info);
                    resolveNext();
                }
            });
        } catch (RuntimeException e) {
            synchronized (this) {
                // Only the flag is reset here; entries still queued wait for the next
                // onServiceFound to call resolveNext.
                resolving = false;
            }
        }
    }

    private void onResolved(NsdServiceInfo info) {
        // The service name is the id when no id attribute is present.
        String id = info.getServiceName();
        int type = RemoteDevice.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, byte[]> attrs = info.getAttributes();
            byte[] idBytes = attrs.get(ATTR_ID);
            byte[] typeBytes = attrs.get(ATTR_TYPE);
            if (idBytes != null) {
                id = new String(idBytes, StandardCharsets.UTF_8);
            }
            if (typeBytes != null) {
                try {
                    // A value that does not parse, for example "abc", leaves TYPE_PHONE.
                    type = Integer.parseInt(new String(typeBytes, StandardCharsets.UTF_8));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Skips this device's own service and any result without a resolved host, whose address
        // would be needed for the device.
        if (localId.equals(id) || info.getHost() == null) {
            return;
        }
        final RemoteDevice device = new RemoteDevice(id, info.getServiceName(), type,
                info.getHost().getHostAddress(), info.getPort());
        final ServerManagerListener l;
        synchronized (this) {
            // Recorded before the add is posted, so a later lost event for this name can report
            // the removal.
            idsByName.put(info.getServiceName(), id);
            l = listener;
        }
        if (l != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.onDeviceAdded(device);
                }
            });
        }
    }
}
