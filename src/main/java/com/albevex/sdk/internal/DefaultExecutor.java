/*
 * ThreadPoolExecutor with a fixed pair of threads and an unbounded queue. Its thread factory wraps
 * each task so that the thread lowers its own priority before running it.
 */
package com.albevex.sdk.internal;

import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The network executor the manager creates when the configuration gives none, and the only one it
 * shuts down. Threads are daemon threads at background priority and end after a minute idle.
 */
public class DefaultExecutor extends ThreadPoolExecutor {
    public static final int POOL_SIZE = 2;
    public static final long KEEP_ALIVE_SECONDS = 60;

    public DefaultExecutor() {
        // Core and maximum sizes are equal and the queue has no bound, so extra tasks wait in the
        // queue instead of starting a third thread.
        super(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new BackgroundThreadFactory());
        // Lets even the two core threads exit when idle, so an unused pool holds no threads.
        allowCoreThreadTimeOut(true);
    }

    public static class BackgroundThreadFactory implements ThreadFactory {
        /**
         * Numbers the threads AlbevexSDK-1, AlbevexSDK-2 and so on, counting per factory.
         */
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable runnable) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Process.setThreadPriority without a thread id changes the calling thread, so
                    // it has to run inside the new thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    runnable.run();
                }
            }, "AlbevexSDK-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
