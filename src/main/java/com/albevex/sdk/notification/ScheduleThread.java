/*
 * Runs notification work on one background daemon thread. Each public method only wraps a manager
 * call in a Runnable and appends it to the queue, so callers return at once. run() takes the
 * requests off that queue and executes them on this thread, so the manager's internal methods are
 * never run two at a time from here.
 */
package com.albevex.sdk.notification;

import android.app.Notification;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the schedule and cancel requests of a NotificationManager one at a time, in the order they
 * were made. Requests made before start() wait in the queue and run once the thread starts. After
 * each request that changed the scheduled set, the manager saves its id set (purgeStaleIds), which
 * is what rescheduling after a restart reads.
 */
public class ScheduleThread extends Thread {
    public final NotificationManager manager;
    /**
     * The queue is unbounded, so add() does not block the calling thread while a slow request is
     * running.
     */
    public final LinkedBlockingQueue<Runnable> requests = new LinkedBlockingQueue<>();

    public ScheduleThread(NotificationManager manager) {
        super("AlbevexNotificationSchedule");
        // As a daemon, a thread waiting in take() does not keep the process alive.
        setDaemon(true);
        this.manager = manager;
    }

    public void schedule(final int id, final Notification.Builder builder, final boolean rich, final boolean firstEntry) {
        requests.add(() -> {
            // The id set is saved only when registerWithAlarm reports true; a false result leaves
            // the stored set untouched.
            if (manager.registerWithAlarm(id, builder, rich, firstEntry))
                manager.purgeStaleIds(false);
        });
    }

    public void cancel(final int id) {
        requests.add(() -> {
            if (manager.cancelNotificationInternal(id))
                manager.purgeStaleIds(false);
        });
    }

    public void cancelAll() {
        requests.add(() -> {
            if (manager.cancelAllInternal())
                manager.purgeStaleIds(false);
        });
    }

    /**
     * Sets the alarms of the stored notifications again and drops the ids that are left without
     * one.
     */
    public void requestRescheduleExpired() {
        requests.add(() -> {
            manager.rescheduleExpired();
            // Unlike the other requests, the save here always runs, and runs with true, whatever
            // rescheduleExpired did.
            manager.purgeStaleIds(true);
        });
    }

    @Override
    public void run() {
        while (true) {
            Runnable request;
            try {
                // take() blocks while the queue is empty; an interrupt is the only exit, and any
                // requests still queued then never run.
                request = requests.take();
            } catch (InterruptedException e) {
                return;
            }

            // A failed request is logged; the ones after it still run.
            try {
                request.run();
            } catch (Exception e) {
                NotificationManager.LOGGER.severe("Notification request failed: " + e);
            }
        }
    }
}
