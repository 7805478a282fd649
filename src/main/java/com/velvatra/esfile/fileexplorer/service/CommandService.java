/*
 * Keeps the app's running file operations in one bound and started service and passes their state
 * on to screens and to a notification. A screen calls execute, which lists the operation, starts
 * the service so it outlives the binding, and launches the work. The operation then calls back
 * onOperationStarted, onOperationProgress and onOperationFinished or onOperationCancelled. These
 * update a progress dialog, the list screen and the notification, and stop the service once no
 * operation is left. Dialogs go to the most recently attached live screen; those that find no
 * screen wait in pendingDialogs until attach or a tap shows them.
 */
package com.velvatra.esfile.fileexplorer.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velvatra.esfile.fileexplorer.activity.FileProgressActivity;
import com.velvatra.esfile.fileexplorer.cache.NotificationChannelHelper;
import com.velvatra.esfile.fileexplorer.dialog.ProgressDialog2;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.task.FileOperation;
import com.velvatra.esfile.fileexplorer.task.OperationStats;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs the file operations (FileOperation) outside any screen. Screens bind it, hand an operation
 * to execute, and attach themselves to host its dialogs; the operations report their state back
 * through the onOperation* callbacks. While operations run it stays in the foreground with a
 * progress notification that opens FileProgressActivity.
 */
public class CommandService extends Service {
    /**
     * Registered as a channel in onCreate and used by every notification builder, so both must
     * keep the same id.
     */
    public static final String CHANNEL_ID = "file_operation";
    /**
     * One fixed id, so startForeground, notify and cancel all replace or remove the same single
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x4f50;
    /**
     * Minimum gap in milliseconds between unforced notification and list updates; for example, an
     * update 400 ms after the last one is skipped, while one 1000 ms after it goes through.
     */
    private static final long NOTIFY_INTERVAL = 1000;
    /**
     * Milliseconds after a start command before stopIfIdle checks; if no operation has arrived by
     * then, the service stops.
     */
    private static final long IDLE_TIMEOUT = 5000;
    /**
     * Set in onCreate and cleared in onDestroy, so the static checks see null and answer false
     * while no service exists.
     */
    private static CommandService instance;

    /**
     * In-process binding only: getService hands out the service object itself.
     */
    public class LocalBinder extends Binder {
        public CommandService getService() {
            return CommandService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Main-thread handler: runOnMain posts worker-thread callbacks here, and onDestroy removes
     * everything still queued, the idle check included.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // changed on the main thread only
    private final ArrayList<FileOperation> operations = new ArrayList<FileOperation>();
    /**
     * Holds only dialogs that were actually shown; an entry stops handleOperationClick from
     * opening a second progress dialog for the same operation.
     */
    private final Map<FileOperation, ProgressDialog2> progressDialogs = new HashMap<FileOperation, ProgressDialog2>();
    /**
     * Dialogs an operation asked for while no screen could host them; they stay here until attach
     * or a tap shows them, or until the operation ends.
     */
    private final Map<FileOperation, DialogFragment> pendingDialogs = new HashMap<FileOperation, DialogFragment>();
    // attached screens, the last one hosts the dialogs
    private final ArrayList<WeakReference<Activity>> hosts = new ArrayList<WeakReference<Activity>>();
    /**
     * Uptime of the last notification build; onOperationProgress and updateNotification share it
     * as their throttle.
     */
    private long lastNotified;
    /**
     * True after startForeground succeeded; it decides whether stopIfIdle leaves the foreground or
     * cancels a plain notification.
     */
    private boolean foreground;
    /**
     * Set by onStartCommand and cleared when the service stops itself; execute calls startService
     * only while it is false.
     */
    private boolean started;

    public static CommandService getInstance() {
        return instance;
    }

    /** True while an operation of the service works on the given location. */
    public static boolean isBusy(StorageLocation location) {
        // Reads the static once, so a concurrent onDestroy cannot null it between the check and
        // the call.
        CommandService service = instance;
        return service != null && !service.getOperations(location).isEmpty();
    }

    /**
     * Gives the same answer as isBusy.
     */
    public static boolean isStorageInUse(StorageLocation location) {
        return isBusy(location);
    }

    /** True while an operation works on any location of the given type. */
    public static boolean isInUse(com.velvatra.esfile.fileexplorer.StorageLocation type) {
        CommandService service = instance;
        if (service == null) {
            return false;
        }
        // Walks a copy of the list and matches the type of every item, skipping null items,
        // whereas getOperations(location) needs an equal location.
        for (FileOperation operation : service.getOperationsSnapshot()) {
            for (StorageLocation item : operation.getItems()) {
                if (item != null && item.getType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist only from Android O; older versions ignore the builder's
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.ChannelSpec spec = new NotificationChannelHelper.ChannelSpec();
            spec.id = CHANNEL_ID;
            spec.name = "File operations";
            spec.importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannelHelper.syncChannels(this, new NotificationChannelHelper.ChannelSpec[]{spec});
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a start through startForegroundService must be answered with startForeground
        started = true;
        // Forced, so the notification is posted at once, whatever the throttle says.
        updateNotification(true);
        // a start whose operation never arrives ends here
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopIfIdle();
            }
        }, IDLE_TIMEOUT);
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // A newer service may already have replaced the static; only clear it if it still points
        // here.
        if (instance == this) {
            instance = null;
        }
        // Drops the pending idle check and any posted callbacks, so none of them runs on a
        // destroyed service.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Takes over an operation from a screen: it gets this service as its context, is listed, gets a
     * progress dialog on the screen when asked, and starts (FileOperation.launch starts the work).
     */
    public void execute(Activity activity, Fragment fragment, FileOperation operation, boolean showProgress) {
        // With neither a screen nor a fragment given, no host is attached, and any dialog waits
        // for one.
        if (activity == null && fragment != null) {
            activity = fragment.getActivity();
        }
        if (activity != null) {
            attach(activity);
        }
        // Callbacks reach this service, so it must be set before launch.
        operation.setCommandService(this);
        operations.add(operation);
        if (!started) {
            // keeps the service alive when the binding screen goes away
            try {
                startService(new Intent(this, CommandService.class));
            } catch (IllegalStateException e) {
                // not allowed from the background; the operation runs while bound
            }
        }
        // The entry is removed again if no host could show the dialog, so progressDialogs holds
        // only shown dialogs.
        if (showProgress) {
            ProgressDialog2 dialog = ProgressDialog2.newInstance();
            dialog.setTask(operation);
            progressDialogs.put(operation, dialog);
            if (!showOnHost(dialog, "progress")) {
                progressDialogs.remove(operation);
            }
        }
        // The list and the notification show the operation before it starts; launch comes last, so
        // early callbacks find it listed and its dialog registered.
        refresh();
        updateNotification(true);
        operation.launch();
    }

    /** Shows a dialog an operation asks for (conflicts, retry) now, or when a screen attaches. */
    public void showDialog(final FileOperation operation, final DialogFragment dialog) {
        // Callers may be worker threads, while the maps and the host list are touched on the main
        // thread.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A request that arrives after the operation has ended is dropped.
                if (!operations.contains(operation)) {
                    return;
                }
                if (!showOnHost(dialog, "operation")) {
                    // The forced notification update keeps the notification current; its tap opens
                    // the list screen, where tapping the operation shows this dialog.
                    pendingDialogs.put(operation, dialog);
                    updateNotification(true);
                }
            }
        });
    }

    /** The progress dialog's "hide": the operation goes on in the background. */
    public void hide(FileOperation operation, DialogFragment dialog) {
        // Removed before dismissing, so later progress callbacks skip it; the operation stays
        // listed and keeps running.
        progressDialogs.remove(operation);
        if (dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
        updateNotification(true);
    }

    /** A tap on a listed operation shows what it waits for, or its progress. */
    public void handleOperationClick(Activity activity, FileOperation operation, boolean fromNotification) {
        // For an unknown or finished operation, only a tap from a screen refreshes the list.
        if (!operations.contains(operation) || operation.isDone()) {
            if (!fromNotification) {
                refresh();
            }
            return;
        }
        // The tapped screen becomes the host.
        attach(activity);
        // A waiting dialog wins over progress; it is put back if it still cannot be shown.
        DialogFragment pending = pendingDialogs.remove(operation);
        if (pending != null) {
            if (!showOnHost(pending, "operation")) {
                pendingDialogs.put(operation, pending);
            }
            return;
        }
        if (progressDialogs.containsKey(operation)) {
            return;
        }
        ProgressDialog2 dialog = ProgressDialog2.newInstance();
        dialog.setTask(operation);
        // The operation is already past preparing, so the new dialog is told at once, as
        // onOperationStarted would have done.
        if (operation.getState() == FileOperation.TaskState.STARTED) {
            dialog.onTaskPrepared(operation);
        }
        // Registered only when it was actually shown.
        if (showOnHost(dialog, "progress")) {
            progressDialogs.put(operation, dialog);
        }
    }

    public void attach(Activity activity) {
        // Removing first moves a screen that is already attached to the end, which makes it the
        // host, and drops cleared references.
        removeHost(activity);
        hosts.add(new WeakReference<Activity>(activity));
        // dialogs that waited for a screen
        Iterator<Map.Entry<FileOperation, DialogFragment>> it = pendingDialogs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<FileOperation, DialogFragment> entry = it.next();
            // Showing can still fail, for example after the screen saved its state; such entries
            // stay pending.
            if (showOnHost(entry.getValue(), "operation")) {
                it.remove();
            }
        }
    }

    public void detach(Activity activity) {
        removeHost(activity);
    }

    public List<FileOperation> getOperations() {
        // Returns the live list rather than a copy; it changes on the main thread.
        return operations;
    }

    /** The operations that work on the given location. */
    public List<FileOperation> getOperations(StorageLocation location) {
        // Matching uses StorageLocation.equals through contains; the result is empty when nothing
        // matches.
        ArrayList<FileOperation> list = new ArrayList<FileOperation>();
        for (FileOperation operation : getOperationsSnapshot()) {
            if (operation.getItems().contains(location)) {
                list.add(operation);
            }
        }
        return list;
    }

    /** Lets the operation list screen show the current state. */
    public void refresh() {
        // Only a FileProgressActivity host redraws; other hosts are left alone.
        Activity host = getHost();
        if (host instanceof FileProgressActivity) {
            ((FileProgressActivity) host).refreshAdapter();
        }
    }

    public void onOperationPrepared(FileOperation operation) {
        refresh();
    }

    public void onOperationStarted(final FileOperation operation) {
        // The dialog map is read on the main thread.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ProgressDialog2 dialog = progressDialogs.get(operation);
                if (dialog != null) {
                    dialog.onTaskPrepared(operation);
                }
                refresh();
                updateNotification(true);
            }
        });
    }

    public void onOperationProgress(FileOperation operation, boolean force) {
        // Runs on the calling thread. The dialog gets every update, while the list and the
        // notification are throttled: with lastNotified at 10000 and now at 10400, an unforced
        // call skips them; at 11000 it passes.
        ProgressDialog2 dialog = progressDialogs.get(operation);
        if (dialog != null) {
            dialog.updateProgress(operation, force);
        }
        long now = SystemClock.uptimeMillis();
        if (force || now - lastNotified >= NOTIFY_INTERVAL) {
            refresh();
            updateNotification(force);
        }
    }

    public void onOperationFinished(FileOperation operation) {
        onOperationDone(operation);
    }

    public void onOperationCancelled(FileOperation operation) {
        onOperationDone(operation);
    }

    private void onOperationDone(final FileOperation operation) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Removed first, so stopIfIdle sees the shorter list.
                operations.remove(operation);
                pendingDialogs.remove(operation);
                ProgressDialog2 dialog = progressDialogs.remove(operation);
                if (dialog != null) {
                    // The dialog hears the final state; it is no longer tracked here.
                    dialog.onTaskChanged(operation);
                }
                refresh();
                // When the service stopped, no new notification is posted.
                if (!stopIfIdle()) {
                    updateNotification(true);
                }
            }
        });
    }

    /**
     * Called from the idle timeout and after each finished operation; it returns whether the
     * service stopped.
     */
    private boolean stopIfIdle() {
        if (!operations.isEmpty()) {
            return false;
        }
        if (foreground) {
            // Passing true also removes the notification.
            stopForeground(true);
            foreground = false;
        } else {
            // The notification may have been posted with notify instead of startForeground, so it
            // is cancelled by id.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(NOTIFICATION_ID);
            }
        }
        stopSelf();
        // The next execute will call startService again.
        started = false;
        return true;
    }

    /**
     * Callers iterate their own copy, so the list may change while they walk it.
     */
    private synchronized List<FileOperation> getOperationsSnapshot() {
        return new ArrayList<FileOperation>(operations);
    }

    private Activity getHost() {
        // Newest first, skipping cleared and finishing screens; null when no screen is left.
        for (int i = hosts.size() - 1; i >= 0; i--) {
            Activity activity = hosts.get(i).get();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    private void removeHost(Activity activity) {
        Iterator<WeakReference<Activity>> it = hosts.iterator();
        while (it.hasNext()) {
            Activity a = it.next().get();
            if (a == null || a == activity) {
                it.remove();
            }
        }
    }

    private boolean showOnHost(DialogFragment dialog, String tag) {
        Activity host = getHost();
        // The support fragment manager needs a FragmentActivity; false leaves the dialog with the
        // caller, which keeps it pending.
        if (!(host instanceof FragmentActivity)) {
            return false;
        }
        FragmentManager fm = ((FragmentActivity) host).getSupportFragmentManager();
        // Showing commits a fragment transaction, which is not allowed once the state is saved or
        // the manager is destroyed.
        if (fm.isStateSaved() || fm.isDestroyed()) {
            return false;
        }
        dialog.show(fm, tag);
        return true;
    }

    private void runOnMain(Runnable r) {
        // On the main thread the runnable runs at once, keeping its order with the caller's work;
        // otherwise it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /** One ongoing notification for the first running operation. */
    private void updateNotification(boolean force) {
        long now = SystemClock.uptimeMillis();
        if (!force && now - lastNotified < NOTIFY_INTERVAL) {
            return;
        }
        lastNotified = now;
        List<FileOperation> list = getOperationsSnapshot();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // The tap opens the list screen; NEW_TASK is needed because the start comes from a service
        // context.
        Intent intent = new Intent(this, FileProgressActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require a mutability flag on pending intents.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        // With no operation yet, as right after a start command, the bar is indeterminate and
        // there is no title.
        if (list.isEmpty()) {
            builder.setProgress(0, 0, true);
        } else {
            // Only the first operation is described; the count is set as the number when there are
            // more.
            FileOperation operation = list.get(0);
            OperationStats stats = operation.getProgress();
            builder.setContentTitle(operation.getSummary());
            builder.setContentText(operation.getTitle());
            // The bar is determinate only once the operation has started and its total is known;
            // for example, a total of 200 with 50 done fills a quarter.
            if (operation.getState() == FileOperation.TaskState.STARTED && stats.getTotalDisplay() > 0) {
                builder.setProgress(stats.getTotalDisplay(), stats.getDoneDisplay(), false);
            } else {
                builder.setProgress(0, 0, true);
            }
            if (list.size() > 1) {
                builder.setNumber(list.size());
            }
        }
        // After the first successful startForeground, which already posts the notification, later
        // updates go through notify with the same id.
        if (!foreground) {
            try {
                startForeground(NOTIFICATION_ID, builder.build());
                foreground = true;
                return;
            } catch (RuntimeException e) {
                // not allowed now (background start, missing service type): a plain notification
            }
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
