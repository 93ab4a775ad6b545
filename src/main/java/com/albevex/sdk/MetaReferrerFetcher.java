/*
 * Queries the Facebook app's install referrer provider for this app and reports any row to a
 * ReferrerListener under the Meta source. fetchReferrer queues one query on the fetcher's own
 * single-thread executor. The volatile fetching flag, set by the caller and cleared on that
 * thread, keeps at most one lookup in flight.
 */
package com.albevex.sdk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.albevex.sdk.internal.NamedSingleThreadExecutor;
import com.albevex.sdk.internal.TaskExecutor;

/**
 * Reads the Meta install referrer that the Facebook app keeps for this app's Facebook app ID. The
 * referrer is the campaign JSON text; is_ct tells a click-through (1) from a view-through, and
 * actual_timestamp is the interaction time in seconds.
 */
public class MetaReferrerFetcher {
    public static final String PROVIDER_URI = "content://com.facebook.katana.provider.InstallReferrerProvider/";

    public Context context;
    public final String facebookAppId;
    public final ReferrerListener callback;
    public final SdkLogger logger;

    public TaskExecutor executor = null;
    public volatile boolean fetching;

    public MetaReferrerFetcher(Context context, String facebookAppId, ReferrerListener callback, SdkLogger logger) {
        this.logger = logger;
        this.context = context;
        this.facebookAppId = facebookAppId;
        this.callback = callback;
        this.executor = new NamedSingleThreadExecutor("InstallReferrerMeta");
        this.fetching = false;
    }

    public synchronized void fetchReferrer() {
        // Ignores calls while a lookup is in flight, so repeated calls queue at most one task.
        if (fetching) return;
        fetching = true;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ReferrerDetails referrerDetails = null;
                Cursor cursor = null;
                try {
                    // A missing Facebook app gives a null cursor.
                    cursor = context.getContentResolver().query(Uri.parse(PROVIDER_URI + facebookAppId),
                            new String[]{"install_referrer", "is_ct", "actual_timestamp"}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // actual_timestamp fills the click-time slot, and the install time is
                        // null, since the row holds only one timestamp.
                        referrerDetails = new ReferrerDetails(
                                cursor.getString(cursor.getColumnIndexOrThrow("install_referrer")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("actual_timestamp")), null);
                        // Any is_ct value other than 1, including 0, marks a view-through.
                        referrerDetails.isClick = cursor.getInt(cursor.getColumnIndexOrThrow("is_ct")) == 1;
                    }
                } catch (Exception e) {
                    logger.logError("read Meta install referrer : " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (referrerDetails != null) {
                    // Runs on the executor thread, not on the thread that called fetchReferrer.
                    callback.onReferrerDetails(referrerDetails, InstallSourceNames.SOURCE_META);
                }
                // Cleared even after failure or a missing row, so a later call can retry.
                fetching = false;
            }
        });
    }
}
