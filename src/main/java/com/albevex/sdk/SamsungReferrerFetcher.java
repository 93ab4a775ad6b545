/*
 * Fetches install referrer details by reflectively calling a Samsung helper class on a dedicated
 * single-thread executor. It passes only a non-null result to the listener, tagged with the
 * Samsung source name. isSamsungReferrerAvailable checks whether that helper class is present. The
 * fetching flag drops repeat requests until the running fetch finishes.
 */
package com.albevex.sdk;

import android.content.Context;

import com.albevex.sdk.internal.NamedSingleThreadExecutor;
import com.albevex.sdk.internal.ReflectiveInvoker;
import com.albevex.sdk.internal.SdkUtils;
import com.albevex.sdk.internal.TaskExecutor;

public class SamsungReferrerFetcher {
    public Context context;
    public final ReferrerListener callback;
    public final SdkLogger logger;

    public TaskExecutor executor = null;
    /**
     * The flag is set under the object's monitor in fetchReferrer but cleared on the executor
     * thread without locking, so volatile makes the reset visible.
     */
    public volatile boolean fetching;

    public static boolean isSamsungReferrerAvailable() {
        return SdkUtils.isClassAvailable("com.albevex.sdk.referrer.SamsungUtils");
    }

    public SamsungReferrerFetcher(Context context, ReferrerListener callback, SdkLogger logger) {
        this.logger = logger;
        this.context = context;
        this.callback = callback;
        this.executor = new NamedSingleThreadExecutor("InstallReferrerSamsung");
        this.fetching = false;
    }

    public synchronized void fetchReferrer() {
        // A call made while a fetch is in flight returns without queueing another task.
        if (fetching) return;
        fetching = true;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                ReferrerDetails referrerDetails = null;
                try {
                    referrerDetails = (ReferrerDetails) ReflectiveInvoker.invoke(
                        "com.albevex.sdk.referrer.SamsungUtils",
                        "getReferrerDetails",
                        new Class[]{Context.class},
                        new Object[]{context});
                } catch (Exception e) {
                    // The failure is only logged, so referrerDetails stays null and no callback is
                    // made.
                    logger.logError("invoke SamsungUtils.getReferrerDetails : " + e.getMessage());
                }

                if (referrerDetails != null) {
                    callback.onReferrerDetails(referrerDetails, InstallSourceNames.SOURCE_SAMSUNG);
                }
                // The flag is cleared after both success and a caught failure, which lets a later
                // fetchReferrer call run again.
                fetching = false;
            }
        });
    }
}
