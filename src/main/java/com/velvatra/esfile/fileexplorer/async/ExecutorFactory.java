/*
 * Lazily creates and caches thread pools: one per BackgroundTask.TaskPriority, sized and
 * prioritised from that enum, plus one 16-thread parallel pool. Both getters are synchronized on
 * the class, so concurrent first calls share a single pool.
 */
package com.velvatra.esfile.fileexplorer.async;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One thread pool per task priority; higher priorities get more threads and a higher thread
 * priority, so quick UI loads are not queued behind long file operations.
 */
public class ExecutorFactory {

    /**
     * Indexed by priority ordinal; a slot stays null until its priority is first requested.
     */
    private static final Executor[] executors = new Executor[BackgroundTask.TaskPriority.values().length];
    private static Executor parallelExecutor;

    public static synchronized Executor getExecutor(BackgroundTask.TaskPriority priority) {
        int index = priority.ordinal();
        if (executors[index] == null) {
            executors[index] = newPool(priority.name(), priority.threads, priority.threadPriority);
        }
        return executors[index];
    }

    public static synchronized Executor getParallelExecutor() {
        if (parallelExecutor == null) {
            parallelExecutor = newPool("PARALLEL", 16, Process.THREAD_PRIORITY_BACKGROUND);
        }
        return parallelExecutor;
    }

    private static Executor newPool(final String name, int threads, final int threadPriority) {
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never exceeds
        // threads workers and extra tasks wait in order.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Set inside the new thread because Process.setThreadPriority changes the
                        // calling thread.
                        Process.setThreadPriority(threadPriority);
                        r.run();
                    }
                }, "Task-" + name + "-" + count.getAndIncrement());
            }
        });
        // Lets even core threads exit after 10 idle seconds, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
