package com.velvatra.esfile.fileexplorer;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.listener.AppItemListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the application context for code that has none at hand, and the set of registered
 * subscribers. FileManagerApp sets the context before any screen runs.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    private Context context;
    private final Set<Object> subscribers = Collections.synchronizedSet(new HashSet<Object>());

    public static EventBus getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void register(Object subscriber) {
        subscribers.add(subscriber);
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    /** Tells the subscribers that listen for packages that one was installed, changed or removed. */
    public void postPackageChanged(String packageName) {
        for (Object subscriber : subscribers.toArray()) {
            if (subscriber instanceof AppItemListener) {
                ((AppItemListener) subscriber).onPackageChanged(packageName);
            }
        }
    }
}
