/*
 * Abstract delivery backend that the manager builds through a Factory and drives with PendingEvent
 * tasks; queueSize lets it read the backlog, and fetchRemoteConfig reports back through a
 * RemoteConfigListener.
 */
package com.albevex.sdk;

import androidx.annotation.NonNull;

/**
 * Receives the manager's tracked events and delivers them. The manager hands events, flush, reset,
 * pause and resume on the main thread (pause and resume also straight from finishInit), so an
 * implementation does its network work elsewhere.
 */
public abstract class Integration {
    /**
     * Receives the AlbevexSDKManager, so each integration is built against one manager.
     */
    public interface Factory {
        Integration create(AlbevexSDKManager manager);
    }

    /**
     * Called each time tracking starts.
     */
    public abstract void start();

    public abstract void enqueue(@NonNull TrackedEvent event);

    public abstract void flush();

    /**
     * Drops every event not delivered yet.
     */
    public abstract void reset();

    public abstract void pause();

    public abstract void resume();

    /**
     * Number of events waiting for delivery.
     */
    public abstract int queueSize();

    public abstract void fetchRemoteConfig(@NonNull RemoteConfigListener listener);
}
