/*
 * Runnable that, run on any thread, posts a DeferredCallRunnable to AlbevexSDKManager.mainHandler
 * so the stored event reaches runTask there.
 */
package com.albevex.sdk;

public class DeferredCallPoster implements Runnable {

    public final AlbevexSDKManager mgr;
    public final PendingEvent pendingEvent;

    public DeferredCallPoster(AlbevexSDKManager mgr, PendingEvent pendingEvent) {
        this.mgr = mgr;
        this.pendingEvent = pendingEvent;
    }

    @Override
    public void run() {
        AlbevexSDKManager.mainHandler.post(new DeferredCallRunnable(this));
    }
}
