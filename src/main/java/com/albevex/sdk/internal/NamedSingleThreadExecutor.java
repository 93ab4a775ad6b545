/*
 * Single-thread executor: one core thread, an unbounded queue, and a factory that gives that
 * thread a fixed name.
 */
package com.albevex.sdk.internal;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one at a time, in order, on one daemon thread with the given name.
 */
public class NamedSingleThreadExecutor extends ThreadPoolExecutor implements TaskExecutor {
    public NamedSingleThreadExecutor(final String threadName) {
        // Core threads are not set to time out, so the zero keep-alive has no effect and the
        // thread stays once started.
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, threadName);
                // Daemon, so queued work does not keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
