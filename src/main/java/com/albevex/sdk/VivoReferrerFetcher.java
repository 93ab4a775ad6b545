/*
 * Fetches the vivo store's install referrer on a private background thread. fetchReferrer uses the
 * fetching flag to prevent overlapping lookups, and the task queries the store's content provider.
 * Any result becomes a ReferrerDetails that is passed to the listener with the vivo source name.
 * Nothing is delivered when the provider is missing, returns nothing or throws.
 */
package com.albevex.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.albevex.sdk.internal.NamedSingleThreadExecutor;
import com.albevex.sdk.internal.TaskExecutor;

/**
 * Reads the install referrer that the vivo app store offers through its provider's
 * "read_referrer" call.
 */
public class VivoReferrerFetcher {
    public static final String PROVIDER_URI = "content://com.vivo.appstore.provider.referrer";

    public Context context;
    public final ReferrerListener callback;
    public final SdkLogger logger;

    public TaskExecutor executor = null;
    /**
     * Volatile because the background task clears it while fetchReferrer reads it under the
     * object's lock.
     */
    public volatile boolean fetching;

    /**
     * The vivo app store, and with it its provider, ships only on vivo devices.
     */
    public static boolean isAvailable() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public VivoReferrerFetcher(Context context, ReferrerListener callback, SdkLogger logger) {
        this.logger = logger;
        this.context = context;
        this.callback = callback;
        this.executor = new NamedSingleThreadExecutor("InstallReferrerVivo");
        this.fetching = false;
    }

    /**
     * Synchronized so that checking and setting fetching happen as one step when callers race.
     */
    public synchronized void fetchReferrer() {
        // Ignores calls while a lookup is in flight, so repeated calls queue at most one task.
        if (fetching) return;
        fetching = true;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ReferrerDetails referrerDetails = null;
                try {
                    // ContentResolver.call with the method name and no argument or extras; a null
                    // Bundle means the provider gave no answer.
                    Bundle result = context.getContentResolver().call(Uri.parse(PROVIDER_URI), "read_referrer", null, null);
                    if (result != null) {
                        // Bundle.getLong returns 0 for a missing key, so an absent timestamp
                        // arrives as 0 rather than null.
                        referrerDetails = new ReferrerDetails(result.getString("install_referrer"),
                                result.getLong("referrer_click_timestamp_seconds"),
                                result.getLong("download_begin_timestamp_seconds"));
                        referrerDetails.installVersion = result.getString("install_version");
                    }
                } catch (Exception e) {
                    logger.logError("read vivo install referrer : " + e.getMessage());
                }

                if (referrerDetails != null) {
                    // The listener runs on the InstallReferrerVivo thread, not on the thread that
                    // called fetchReferrer.
                    callback.onReferrerDetails(referrerDetails, InstallSourceNames.SOURCE_VIVO);
                }
                // Cleared even after failure or a null result, so a later call can retry.
                fetching = false;
            }
        });
    }
}
