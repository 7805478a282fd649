/*
 * Wraps one LocalBroadcastManager in a lazily created singleton; receivers registered through it
 * get only intents sent through the same manager within this process. The string overloads just
 * build an IntentFilter or Intent for a single action.
 */
package com.velvatra.esfile.fileexplorer.async;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvatra.esfile.fileexplorer.EventBus;

/**
 * The app's in-process broadcasts (local.intent.action.*) over LocalBroadcastManager, on the
 * application context that EventBus holds.
 */
public class LocalBroadcaster {

    private static LocalBroadcaster instance;

    private final LocalBroadcastManager manager;

    private LocalBroadcaster(Context context) {
        // The application context keeps the singleton from holding an activity.
        manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static synchronized LocalBroadcaster getInstance() {
        if (instance == null) {
            // EventBus must already hold a context when this first runs.
            instance = new LocalBroadcaster(EventBus.getInstance().getContext());
        }
        return instance;
    }

    public void registerReceiver(String action, BroadcastReceiver receiver) {
        registerReceiver(new IntentFilter(action), receiver);
    }

    public void registerReceiver(IntentFilter filter, BroadcastReceiver receiver) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        // True when at least one registered receiver matched the intent.
        return manager.sendBroadcast(intent);
    }

    public boolean sendBroadcast(String action) {
        return sendBroadcast(new Intent(action));
    }

    public boolean sendAction(String action) {
        return sendBroadcast(new Intent(action));
    }
}
