package com.base.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs background work on a cached pool of daemon threads.
 */
public class TaskExecutor {
    private final ExecutorService pool;

    public TaskExecutor() {
        final AtomicInteger count = new AtomicInteger();
        // The cached pool has no thread limit, and a thread that stays idle long enough is
        // discarded.
        this.pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // The counter belongs to this executor, so its threads are named evlarex-task-1,
                // evlarex-task-2 and so on.
                Thread thread = new Thread(r, "evlarex-task-" + count.incrementAndGet());
                // Daemon threads do not keep the process's JVM running.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
