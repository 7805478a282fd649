package com.velvatra.esfile.fileexplorer.async;

import com.velvatra.esfile.fileexplorer.errors.TextException;

import java.util.ArrayDeque;

/**
 * Keeps idle resources (such as open channels of one session) for reuse. borrow hands out an idle
 * one or creates a new one; giveBack returns it for the next borrower.
 */
public abstract class ResourcePool<T> {
    private final ArrayDeque<T> idle = new ArrayDeque<>();

    /** Creates a new resource when none is idle. */
    protected abstract T createChannel() throws TextException;

    /** Closes a resource that the pool drops. */
    protected abstract void disposeChannel(T resource);

    public T borrow() throws TextException {
        T resource;
        synchronized (idle) {
            resource = idle.pollFirst();
        }
        return resource != null ? resource : createChannel();
    }

    public void giveBack(T resource) {
        if (resource == null) {
            return;
        }
        synchronized (idle) {
            idle.addFirst(resource);
        }
    }

    /** Closes and drops every idle resource. */
    public void clear() {
        while (true) {
            T resource;
            synchronized (idle) {
                resource = idle.pollFirst();
            }
            if (resource == null) {
                return;
            }
            disposeChannel(resource);
        }
    }
}
