/*
 * Second stage of DeferredCallPoster: runs on mainHandler's thread and passes the poster's event
 * to its manager's runTask.
 */
package com.albevex.sdk;

public class DeferredCallRunnable implements Runnable {
    public final DeferredCallPoster poster;

    public DeferredCallRunnable(DeferredCallPoster poster) {
        this.poster = poster;
    }

    @Override
    public void run() {
        this.poster.mgr.runTask(this.poster.pendingEvent);
    }
}
