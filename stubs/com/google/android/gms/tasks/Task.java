// Stand-in of the outside library Google Play services tasks (com.google.android.gms.tasks),
// written from the callers.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of an asynchronous call, completed once. Listeners added before or after the
 * completion are told on the main thread.
 */
public class Task<TResult> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final java.util.List<OnCompleteListener<TResult>> listeners =
            new java.util.ArrayList<OnCompleteListener<TResult>>();

    /** A task that has already failed with the given exception. */
    public static <T> Task<T> forException(Exception e) {
        // The library has no static Task.forException. It offers Tasks.forException, which returns
        // an already-failed task as this does.
        Task<T> task = new Task<T>();
        task.setException(e);
        return task;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            // This wraps the failure in a plain RuntimeException. The library throws
            // RuntimeExecutionException, a subclass, so callers that catch only that type will not
            // catch this one.
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        boolean notifyNow;
        synchronized (this) {
            notifyNow = complete;
            if (!notifyNow) {
                listeners.add(listener);
            }
        }
        if (notifyNow) {
            post(listener);
        }
        return this;
    }

    void setResult(TResult value) {
        finish(value, null);
    }

    void setException(Exception e) {
        finish(null, e);
    }

    private void finish(TResult value, Exception e) {
        java.util.List<OnCompleteListener<TResult>> toNotify;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = e;
            toNotify = new java.util.ArrayList<OnCompleteListener<TResult>>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : toNotify) {
            post(listener);
        }
    }

    private void post(final OnCompleteListener<TResult> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }
}
