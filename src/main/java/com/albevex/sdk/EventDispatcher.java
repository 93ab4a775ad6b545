/*
 * Buffers tracked events in memory and uploads them to the manager's host in size-limited batches.
 * The paused, uploading, flushOnEnqueue and retryScheduled flags are guarded by the instance lock.
 * An upload starts when the queue reaches flushQueueSize, on the periodic timer, on resume, or
 * when the released open event arrives. Each start submits a loop to the network executor that
 * sends batch after batch until the queue is empty or a send fails. Only batches the server
 * accepted or rejected leave the queue, and only accepted events are reported back through the
 * manager.
 */
package com.albevex.sdk;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The default integration. Tracked events wait in memory and go to the manager's host in batches,
 * posted with the app's Basic credentials as {"userId":"...","events":[...]}. Uploads and
 * remote-config fetches run on the manager's network executor, one upload at a time; the queue is
 * shared with the main thread, which hands in the events.
 */
public class EventDispatcher extends Integration {
    /**
     * Builds a dispatcher bound to the given manager; it holds no other state.
     */
    public static final Integration.Factory SDK_FACTORY = new Integration.Factory() {
        @Override
        public Integration create(AlbevexSDKManager manager) {
            return new EventDispatcher(manager);
        }
    };

    /**
     * Events arriving while this many wait are dropped.
     */
    public static final int MAX_QUEUE_SIZE = 5000;

    /**
     * Results of send: UPLOADED and REJECTED both remove the batch from the queue, while FAILED
     * leaves it queued.
     */
    public static final int UPLOADED = 0;
    public static final int REJECTED = 1;
    public static final int FAILED = 2;

    @NonNull
    public final AlbevexSDKManager manager;
    public final ArrayList<TrackedEvent> queue = new ArrayList<TrackedEvent>();
    public boolean paused = false;
    /**
     * True from the flush that submits the upload loop until uploadBatch returns false, so at most
     * one loop runs at a time.
     */
    public boolean uploading = false;
    /**
     * Set when isReadyToFlush released the held open event. That event reaches enqueue a moment
     * later and is sent at once.
     */
    public boolean flushOnEnqueue = false;
    /**
     * Keeps scheduleRetry from stacking several pending retries.
     */
    public boolean retryScheduled = false;
    /**
     * Volatile because the timer task reads it on the scheduler thread to cancel itself.
     */
    @Nullable
    public volatile ScheduledFuture<?> flushTimer = null;

    /**
     * This runs inside the manager's constructor, so only the manager reference is kept here.
     */
    public EventDispatcher(@NonNull AlbevexSDKManager manager) {
        this.manager = manager;
    }

    /**
     * The first timed flush comes DEFAULT_FLUSH_DELAY_MS after the first start, then one every
     * flushIntervalMs. The timer ends with the manager's shutdown.
     */
    @Override
    public synchronized void start() {
        // A second call to start keeps the existing timer.
        if (flushTimer != null) {
            return;
        }
        flushTimer = manager.scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (manager.shutDown) {
                    flushTimer.cancel(false);
                    return;
                }
                // Hands a FLUSH to the manager instead of calling flush on the scheduler thread.
                manager.submitTask(PendingEvent.FLUSH);
            }
        }, AlbevexSDKManager.DEFAULT_FLUSH_DELAY_MS, manager.flushIntervalMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void enqueue(@NonNull TrackedEvent event) {
        boolean flush;
        synchronized (this) {
            // With 5000 events waiting, the new event is discarded with a warning and the older
            // ones are kept.
            if (queue.size() >= MAX_QUEUE_SIZE) {
                manager.logger.warn("Event queue is full, dropped %s.", event.getEventName());
                return;
            }
            queue.add(event);
            // For example, with flushQueueSize 20 the 20th queued event starts an upload;
            // flushOnEnqueue forces one for the next event whatever the size.
            flush = flushOnEnqueue || queue.size() >= manager.flushQueueSize;
            // Cleared under the lock, so only one event uses the forced flush.
            flushOnEnqueue = false;
        }
        if (flush) {
            // Called outside the lock because flush consults the manager before it locks again.
            flush();
        }
    }

    /**
     * Nothing is sent while paused or before the manager is ready. A flush that finds the manager
     * not ready while something waits is tried again DEFAULT_FLUSH_DELAY_MS later.
     */
    @Override
    public void flush() {
        synchronized (this) {
            if (paused) {
                return;
            }
        }
        // Read before isReadyToFlush, which may release the held open event; the earlier value
        // tells whether this call released it.
        boolean openEventHeld = manager.openEventPending;
        if (!manager.isReadyToFlush()) {
            scheduleRetry();
            return;
        }
        synchronized (this) {
            if (openEventHeld) {
                flushOnEnqueue = true;
            }
            // A running upload loop picks up newly queued events, so a second loop is never
            // started.
            if (uploading || queue.isEmpty()) {
                return;
            }
            uploading = true;
        }
        manager.networkExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The loop body is empty: uploadBatch does the work and returns false to stop.
                while (uploadBatch()) {
                }
            }
        });
    }

    public synchronized void scheduleRetry() {
        // No retry is needed when nothing waits and no open event is held.
        if (retryScheduled || (queue.isEmpty() && !manager.openEventPending)) {
            return;
        }
        retryScheduled = true;
        manager.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (EventDispatcher.this) {
                    // Cleared before the FLUSH is submitted, so a flush that again finds the
                    // manager not ready can schedule the next retry.
                    retryScheduled = false;
                }
                manager.submitTask(PendingEvent.FLUSH);
            }
        }, AlbevexSDKManager.DEFAULT_FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends the oldest events, as many as fit in MAX_BUFFER_BYTES (at least one). Returns true
     * while more may be sent; false when the queue is empty, uploads are paused, or the batch
     * failed and stays queued for a later flush.
     */
    public boolean uploadBatch() {
        final List<TrackedEvent> batch = new ArrayList<TrackedEvent>();
        final List<String> eventJsons = new ArrayList<String>();
        synchronized (this) {
            if (paused || queue.isEmpty()) {
                uploading = false;
                return false;
            }
            int size = 0;
            for (TrackedEvent event : queue) {
                String eventJson = manager.serializer.toJson(event);
                // The first event always goes in, even when it is over the limit, so one large
                // event can't stall the queue. The size counts JSON characters: with a limit of
                // 1000, events of 400 characters go two per batch, since a third would make 1200.
                if (!batch.isEmpty() && size + eventJson.length() > AlbevexSDKManager.MAX_BUFFER_BYTES) {
                    break;
                }
                batch.add(event);
                eventJsons.add(eventJson);
                size += eventJson.length();
            }
        }

        // LinkedHashMap keeps userId ahead of events in the order the serializer sees.
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("userId", manager.getUserId());
        // The batch is a copy, so events queued while the request runs are not part of it.
        body.put("events", batch);
        // The request runs without the lock, so enqueue and flush can go on during it.
        int result = send(manager.serializer.toJson(body));

        synchronized (this) {
            // The failed batch stays queued and uploading is cleared, so a later flush or the
            // timer sends it again.
            if (result == FAILED) {
                uploading = false;
                return false;
            }
            // Removed by identity: a reset meanwhile may have emptied the queue already.
            for (TrackedEvent event : batch) {
                for (int i = 0; i < queue.size(); i++) {
                    if (queue.get(i) == event) {
                        queue.remove(i);
                        break;
                    }
                }
            }
        }

        // Only accepted events are reported; rejected ones are dropped with just the log entry
        // from send.
        if (result == UPLOADED) {
            // Passes the per-event texts measured above to the manager, in queue order.
            manager.post(new Runnable() {
                @Override
                public void run() {
                    for (String eventJson : eventJsons) {
                        manager.sendEventJson(eventJson);
                    }
                }
            });
        }
        // Also returns true after REJECTED, so the loop goes on with the next batch.
        return true;
    }

    /**
     * A 4xx other than 429 rejects the batch for good. Any other failure is retried up to
     * MAX_UPLOAD_RETRIES times, RETRY_DELAY_MS apart, unless uploads were paused meanwhile.
     */
    public int send(@NonNull String body) {
        int attempt = 0;
        while (true) {
            try {
                post(body);
                return UPLOADED;
            } catch (HttpClient.HttpStatusException e) {
                // 429 counts as a retryable failure, like other status errors and I/O errors.
                if (e.isClientError() && e.statusCode != 429) {
                    manager.logger.error(e, "Events were rejected by server. Marked for removal.");
                    return REJECTED;
                }
                manager.logger.error(e, "Error while uploading events");
            } catch (IOException e) {
                manager.logger.error(e, "Error while uploading events");
            }
            // attempt counts failures: if MAX_UPLOAD_RETRIES were 3, a request that keeps failing
            // would be made 4 times before FAILED.
            attempt += 1;
            synchronized (this) {
                // paused is checked under the lock, so pause stops the retries after the current
                // attempt.
                if (attempt > AlbevexSDKManager.MAX_UPLOAD_RETRIES || paused) {
                    return FAILED;
                }
            }
            try {
                Thread.sleep(AlbevexSDKManager.RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the retries, and the batch stays queued.
                return FAILED;
            }
        }
    }

    public void post(@NonNull String body) throws IOException {
        // Status failures reach send from here as HttpStatusException, which send sorts into
        // rejected or retryable.
        HttpClient.ConnectionStream connection = manager.httpClient.postRequest(manager.host, true, null, false);
        try {
            OutputStream output = manager.streamWrapper.wrapOutput(connection.outputStream);
            output.write(body.getBytes(StandardCharsets.UTF_8));
            // Closed before the response is read, so a wrapping stream writes its end.
            output.close();
        } finally {
            // Closed in finally, so the connection is released even when the write fails.
            connection.close();
        }
    }

    @Override
    public synchronized void reset() {
        // Drops every waiting event; an upload in flight still finishes, and its removal by
        // identity then finds nothing.
        queue.clear();
        flushOnEnqueue = false;
    }

    @Override
    public synchronized void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        synchronized (this) {
            paused = false;
        }
        // Flushes at once, so events held during the pause go out.
        flush();
    }

    @Override
    public synchronized int queueSize() {
        return queue.size();
    }

    /**
     * Asks remoteConfigUrl with the app's credentials and the user ID. The answer is
     * {"config":{...},"path":"..."}; its config is stored for the next launch and handed to the
     * listener on the main thread.
     */
    @Override
    public void fetchRemoteConfig(@NonNull final RemoteConfigListener listener) {
        manager.networkExecutor.submit(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = requestRemoteConfig();
                // A failed or malformed answer gives a null config and path, and these are still
                // passed to setRemoteConfig and the listener.
                final JSONObject config = answer == null ? null : answer.optJSONObject("config");
                // With null as the default, path stays null when the key is absent.
                final String path = answer == null ? null : answer.optString("path", null);
                manager.setRemoteConfig(config, path);
                manager.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRemoteConfig(config, path);
                    }
                });
            }
        });
    }

    @Nullable
    public JSONObject requestRemoteConfig() {
        // buildUpon keeps any query already in remoteConfigUrl and appends user_id, encoded.
        String url = Uri.parse(manager.remoteConfigUrl).buildUpon()
                .appendQueryParameter("user_id", manager.getUserId())
                .build().toString();
        try {
            HttpClient.ConnectionStream connection = manager.httpClient.getRequest(url, true, null, true);
            connection.close();
            String body = connection.getBody();
            // A missing body gives null, the same result as an error.
            return body == null ? null : new JSONObject(body);
        } catch (IOException | JSONException e) {
            manager.logger.error(e, "Error while fetching the remote config");
            return null;
        }
    }
}
