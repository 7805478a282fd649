/*
 * Runs doInBackground inside a FutureTask queued on an executor, then reports back through a
 * lazily created main-looper Handler. The callable marks invoked and posts a finish runnable from
 * its finally block; done() posts one only if the callable never ran. That runnable picks
 * onCancelled or onPostExecute from the shared cancelled flag at the moment it runs, then sets
 * FINISHED. The same flag is what doInBackground polls and what gates publishProgress.
 */
package com.velvatra.esfile.fileexplorer.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An AsyncTask-like task that runs on the pool of its priority. doInBackground runs on a worker
 * thread; onPreExecute, onProgressUpdate and onPostExecute (or onCancelled when cancelled) run on
 * the main thread. A task runs once.
 */
public abstract class BackgroundTask<Params, Progress, Result> implements CancelCheck {

    /**
     * threads sizes the pool; threadPriority is an Android nice value where lower is more
     * favoured, giving LOW 11, NORMAL 10, HIGH 9 and HIGHER 0.
     */
    public enum TaskPriority {
        LOW(1, Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_LESS_FAVORABLE),
        NORMAL(3, Process.THREAD_PRIORITY_BACKGROUND),
        HIGH(3, Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE),
        HIGHER(4, Process.THREAD_PRIORITY_DEFAULT);

        final int threads;
        final int threadPriority;

        TaskPriority(int threads, int threadPriority) {
            this.threads = threads;
            this.threadPriority = threadPriority;
        }
    }

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    private static Handler mainHandler;

    private final TaskPriority priority;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set once call() starts, so done() can tell a task cancelled before running from one whose
     * callable posts its own finish.
     */
    private final AtomicBoolean invoked = new AtomicBoolean();
    private volatile TaskStatus status = TaskStatus.PENDING;
    /**
     * Written in executeOnExecutor before the future is handed to the executor, then read by the
     * worker.
     */
    private Params[] params;
    private final FutureTask<Result> future;

    public BackgroundTask(TaskPriority priority) {
        this.priority = priority;
        this.future = new FutureTask<Result>(new java.util.concurrent.Callable<Result>() {
            @Override
            public Result call() {
                invoked.set(true);
                Result result = null;
                try {
                    result = doInBackground(params);
                } catch (Throwable t) {
                    // An exception is reported as a cancellation: the main thread gets
                    // onCancelled(null) instead of onPostExecute.
                    cancelled.set(true);
                    throw t;
                } finally {
                    postFinish(result);
                }
                return result;
            }
        }) {
            @Override
            protected void done() {
                // A task cancelled before it started still gets its onCancelled.
                if (!invoked.get()) {
                    postFinish(null);
                }
            }
        };
    }

    public static boolean isRunning(BackgroundTask<?, ?, ?> task) {
        return task != null && task.getStatus() == TaskStatus.RUNNING;
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }


    public final TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(ExecutorFactory.getExecutor(priority), params);
    }

    /** Runs without queueing behind other tasks of the same priority. */
    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> executeParallel(Params... params) {
        return executeOnExecutor(ExecutorFactory.getParallelExecutor(), params);
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        // A second call throws, even after the task has finished.
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + status);
        }
        status = TaskStatus.RUNNING;
        // onPreExecute runs on the calling thread, before params are set and before any work is
        // queued.
        onPreExecute();
        this.params = params;
        executor.execute(future);
        return this;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
    }

    @Override
    public final boolean isCancelled() {
        return cancelled.get();
    }

    /** Cancels without interrupting the running work; it stops at its next isCancelled(). */
    public final boolean cancel() {
        cancelled.set(true);
        // Passing false leaves a running doInBackground uninterrupted, and the result is false
        // once the future has completed. The flag is set regardless, so a result that is finished
        // but not yet delivered still goes to onCancelled.
        return future.cancel(false);
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        // Checked here and again on delivery, so updates queued before a cancel are dropped rather
        // than shown.
        if (!isCancelled()) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        onProgressUpdate(values);
                    }
                }
            });
        }
    }

    private void postFinish(final Result result) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
                // Set after the callback, so getStatus still reports RUNNING inside onPostExecute
                // and onCancelled.
                status = TaskStatus.FINISHED;
            }
        });
    }
}
