/*
 * Wraps one Integration call as a named object that the manager can hold and run later. The four
 * constants hold no state and are shared; forEvent builds a new task each time, which captures its
 * event.
 */
package com.albevex.sdk;

import androidx.annotation.NonNull;

/**
 * A task for the integration, run on the main thread by the manager's runTask.
 */
public abstract class PendingEvent {
    public static final PendingEvent FLUSH = new PendingEvent("Flush") {
        @Override
        public void execute(@NonNull Integration integration) {
            integration.flush();
        }
    };

    public static final PendingEvent RESET = new PendingEvent("Reset") {
        @Override
        public void execute(@NonNull Integration integration) {
            integration.reset();
        }
    };

    public static final PendingEvent PAUSE = new PendingEvent("Pause") {
        @Override
        public void execute(@NonNull Integration integration) {
            integration.pause();
        }
    };

    public static final PendingEvent RESUME = new PendingEvent("Resume") {
        @Override
        public void execute(@NonNull Integration integration) {
            integration.resume();
        }
    };

    public final String name;

    public PendingEvent(@NonNull String name) {
        this.name = name;
    }

    public static PendingEvent forEvent(@NonNull final TrackedEvent event) {
        // The name serves toString, so an event named purchase gives "Event purchase"; the event
        // itself is enqueued only when execute runs.
        return new PendingEvent("Event " + event.getEventName()) {
            @Override
            public void execute(@NonNull Integration integration) {
                integration.enqueue(event);
            }
        };
    }

    public abstract void execute(@NonNull Integration integration);

    @Override
    public String toString() {
        return name;
    }
}
